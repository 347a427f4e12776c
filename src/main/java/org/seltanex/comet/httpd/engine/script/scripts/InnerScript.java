/*
 * Loads a .ms file from the application folder, runs it through template analysis, adds a package
 * prologue and a fixed variable preamble, and keeps the result as an executable JavaScript script.
 * The constructor only resolves the file and checks that it exists. getScript builds the script
 * lazily through readScript, and rebuilds it when nothing is cached, when the file's last-modified
 * time differs from the stored one, or when JsDef's default package ID has changed since the last
 * build. The methods that touch this state are synchronized on the instance, so a rebuild and the
 * getters never interleave.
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
 * 内部スクリプト定義.
 * 
 * applicationフォルダ配下のファイルをテンプレート解析し、スクリプトとして内部に保持します.
 * ファイルが更新された場合は再読み込みされます.
 */
public class InnerScript implements Script {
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
	private InnerScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * 指定のファイルはapplicationのフォルダ内のファイルのみ有効です.
	 * 
	 * @param path
	 *            対象パス名:/inner.ms -> [サーバ配置ファイル]/application/inner.ms
	 *            inner.ms -> [サーバ配置ファイル]/application/inner.ms
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	public InnerScript(String path, String currentDirectory)
			throws Exception {
		// 内部ファイルのインクルード定義が不正の場合.
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new HttpdStateException(500,
					"指定パスは不正です");
		}

		// The extension is appended when missing, so "inner" and "inner.ms" name the same file.
		if (path.endsWith(".ms") == false) {
			path += ".ms";
		}

		// A leading slash is dropped when the name is joined: for path "/inner" the file becomes
		// the trimmed current directory + "application/inner.ms", while the stored path keeps the
		// slash as "/inner.ms".
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);

		// ファイル名を作成.
		final String fileName = currentDirectory + "application/"
				+ ((path.startsWith("/") == false) ? path : path.substring(1, path
						.length()));

		// ファイルチェック.
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500,
					"対象インナーファイル[" + path + "]は存在しません");
		}

		// The fields are set only after the existence check passes, so a constructed instance
		// refers to a file that existed at that moment.
		this.path = path;
		this.fileName = fileName;
	}

	public synchronized ExecutionScript getScript() throws Exception {

		// ファイル存在チェック.
		if (FileUtil.isFileExists(fileName) == false) {
			// The file is checked again on every call because it may be removed after
			// construction. A missing file raises a 500 error rather than returning the cached
			// script.
			throw new HttpdStateException(500,
					"対象インナーファイル[" + path + "]は存在しません");
		}

		// スクリプトが未読込、ファイルが更新、またはパッケージIDが変更された場合は再読み込み.
		if (executionScript == null
				|| updateTime != FileUtil.getLastTime(fileName)
				|| packageId != JsDef.getDefaultPackageId()) {
			// readScript runs inside this synchronized method, so concurrent callers wait for a
			// single rebuild.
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
		return ScriptDef.SCRIPT_TYPE_BY_INNER;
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
		// When the content cannot be read, the cache is cleared, getScript returns null and
		// isScript reports false. The null cache makes the next getScript call try again.
		if (script == null) {
			executionScript = null;
			return;
		}

		// スクリプト解析.
		script = TemplateScriptAnalysis.analysis(script);

		// Template analysis has already run on the file body only, so the prologue and preamble
		// added below are not passed through it.
		StringBuilder buf = new StringBuilder();

		// パッケージID登録.
		packageId = JsDef.pushDefaultPackage(buf);

		// The preamble goes after whatever pushDefaultPackage put into buf and before the body, so
		// the body can use scriptMemorys, params (built from _$script$query) and sessions.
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
		// The timestamp is stored only after the script has been built, so a build that throws
		// does not record this file version as loaded.
		updateTime = FileUtil.getLastTime(fileName);
	}
}
