/*
 * Loads a .ms file from the application folder and keeps it as an executable JavaScript script of
 * the comet type, without template analysis. The constructor resolves the file name and checks
 * that it exists. getScript rebuilds through readScript when no script is cached, when the file's
 * last-modified time has moved, or when JsDef's default package ID no longer matches the one
 * recorded at the last build. Access to the cached fields is synchronized on the instance.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.ExecutionScript;
import org.seltanex.comet.httpd.engine.script.Script;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.comet.httpd.engine.script.js.JsDef;
import org.seltanex.util.FileUtil;

/**
 * JSONPコメットスクリプト.
 * 
 * applicationフォルダ配下のファイルをスクリプトとして内部に保持します.
 */
public class JCometScript implements Script {
	// パス.
	protected String path = null;

	// スクリプトファイル名.
	protected String fileName = null;

	// アップデート時間.
	protected long updateTime = -1L;

	// Jsスクリプト.
	protected ExecutionScriptImpl executionScript = null;

	// 解析後のスクリプト.
	private SrcScript srcScript = null;

	// パッケージID.
	private int packageId = -1;

	// コンストラクタ.
	private JCometScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * 指定のファイルはapplicationのフォルダ内のファイルのみ有効です.
	 * 
	 * @param path
	 *            対象パス名:/comet.ms -> [サーバ配置ファイル]/application/comet.ms
	 *            comet.ms -> [サーバ配置ファイル]/application/comet.ms
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	public JCometScript(String path, String currentDirectory)
			throws Exception {
		// 指定パスが不正の場合.
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new HttpdStateException(500,
					"JSONPコメット指定パスは不正です");
		}

		// A missing ".ms" suffix is added, so "comet" and "comet.ms" resolve to the same file.
		if (path.endsWith(".ms") == false) {
			path += ".ms";
		}

		// A leading slash is removed before joining: "/comet" gives the trimmed current directory
		// + "application/comet.ms", while this.path keeps "/comet.ms".
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);

		// ファイル名を作成.
		final String fileName = currentDirectory + "application/"
				+ ((path.startsWith("/") == false) ? path : path.substring(1, path
						.length()));

		// ファイルチェック.
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500,
					"対象JSONPコメットファイル[" + path + "]は存在しません");
		}

		// Fields are assigned only after the existence check succeeds.
		this.path = path;
		this.fileName = fileName;
	}

	public synchronized ExecutionScript getScript() throws Exception {

		// ファイル存在チェック.
		if (FileUtil.isFileExists(fileName) == false) {
			// Existence is rechecked on each call, so a file deleted after construction yields a
			// 500 error, not the stale cached script.
			throw new HttpdStateException(500,
					"対象JSONPコメットファイル[" + path + "]は存在しません");
		}

		// スクリプトが未読込、ファイルが更新、またはパッケージIDが変更された場合は再読み込み.
		if (executionScript == null
				|| updateTime != FileUtil.getLastTime(fileName)
				|| packageId != JsDef.getDefaultPackageId()) {
			// The rebuild happens under the instance lock, so concurrent callers do not build the
			// script twice.
			readScript();
		}

		// スクリプトを返す.
		return executionScript;

	}

	public synchronized String getPath() {
		return path;
	}

	public synchronized String getScriptName() {
		return fileName;
	}

	public int getScriptType() {
		return ScriptDef.SCRIPT_TYPE_BY_COMET;
	}

	public synchronized SrcScript getSrcScript() {
		return srcScript;
	}

	public synchronized boolean isScript() {
		return executionScript != null;
	}

	/**
	 * スクリプトを読み込む.
	 * 
	 * ファイル内容が取得できない場合は、実行スクリプトはnullとなる.
	 */
	protected void readScript() throws Exception {
		// まずファイル内容を取得.
		String script = FileUtil.getFileByString(fileName, "UTF8");
		// Unreadable content leaves no cached script: getScript returns null and isScript is false
		// until a later call reads the file again.
		if (script == null) {
			executionScript = null;
			return;
		}

		// Unlike the inner and mhtml scripts, the file body is used without template analysis.
		StringBuilder buf = new StringBuilder();

		// パッケージID登録.
		packageId = JsDef.pushDefaultPackage(buf);

		// Anything pushDefaultPackage wrote into buf comes first, then the fixed preamble defining
		// scriptMemorys, params from _$script$query and sessions, then the file body.
		buf
				.append(
						"scriptMemorys = Bindings() ;\nvar params = jmap(_$script$query);\nvar sessions = sessionMap();\n")
				.append(script);

		script = buf.toString();

		buf = null;

		// スクリプトを変換.
		script = ReadScriptPlus.convert(true, script);

		// 解析後のスクリプトを保持.
		srcScript = new SrcScript(script);

		// 実行スクリプトを生成.
		executionScript = new ExecutionScriptImpl("js", getScriptType(),
				getPath(), script);
		script = null;
		// updateTime is written last, after the new script exists, so a build that throws does not
		// record the file version as loaded.
		updateTime = FileUtil.getLastTime(fileName);
	}
}
