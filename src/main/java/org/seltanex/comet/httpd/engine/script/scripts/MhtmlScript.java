/*
 * Loads a .mhtml template from the application folder, turns it into JavaScript through template
 * analysis, and wraps it so that it sets an HTML content type first and calls _exit last. The
 * constructor resolves the file and checks that it exists. getScript rebuilds through readScript
 * when nothing is cached, when the file's modification time changes, or when JsDef's default
 * package ID differs from the one recorded at the last build. The cached fields are read and
 * written under the instance lock.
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
 * mhtmlスクリプト.
 * 
 * applicationフォルダ配下のmhtmlファイルをテンプレート解析し、スクリプトとして内部に保持します.
 * ファイルが更新された場合は再読み込みされます.
 */
public class MhtmlScript implements Script {
	// パス.
	protected String path = null;

	// スクリプトファイル名.
	protected String fileName = null;

	// アップデート時間.
	protected long updateTime = -1L;

	// 解析後のスクリプト.
	private SrcScript srcScript = null;

	// Jsスクリプト.
	protected ExecutionScriptImpl executionScript = null;

	// パッケージID.
	private int packageId = -1;

	// コンストラクタ.
	private MhtmlScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 *            対象パス名を設定します. 拡張子が無い場合は.mhtmlが付加されます.
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	public MhtmlScript(String path, String currentDirectory)
			throws Exception {
		// 指定パスが不正の場合.
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new HttpdStateException(500,
					"mhtmlの指定パスは不正です");
		}

		// Only ".mhtml" counts as the extension, so "page" and "page.html" become "page.mhtml" and
		// "page.html.mhtml".
		if (path.endsWith(".mhtml") == false) {
			path += ".mhtml";
		}

		// For path "/page" the file is the trimmed current directory + "application/page.mhtml";
		// the leading slash is dropped only in the file name, not in this.path.
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);

		// ファイル名を作成.
		final String fileName = currentDirectory + "application/"
				+ ((path.startsWith("/") == false) ? path : path.substring(1, path
						.length()));

		// ファイルチェック.
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500,
					"対象mhtmlファイル[" + path + "]は存在しません");
		}

		// The fields are set only once the file has been found.
		this.path = path;
		this.fileName = fileName;
	}

	public synchronized ExecutionScript getScript() throws Exception {

		// ファイル存在チェック.
		if (FileUtil.isFileExists(fileName) == false) {
			// The file is checked again on every call; a removed file gives a 500 error even if a
			// script is cached.
			throw new HttpdStateException(500,
					"対象mhtmlファイル[" + path + "]は存在しません");
		}

		// スクリプトが未読込、ファイルが更新、またはパッケージIDが変更された場合は再読み込み.
		if (executionScript == null
				|| updateTime != FileUtil.getLastTime(fileName)
				|| packageId != JsDef.getDefaultPackageId()) {
			// readScript runs while the lock is held, so only one caller rebuilds at a time.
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
		return ScriptDef.SCRIPT_TYPE_BY_HTML;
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
		// If the file content cannot be read, the cache becomes null, getScript returns null, and
		// the next call tries the read again.
		if (script == null) {
			executionScript = null;
			return;
		}

		// スクリプト解析.
		script = TemplateScriptAnalysis.analysis(script);

		// Template analysis has already turned the markup into script text; the lines added below
		// are not analysed.
		StringBuilder buf = new StringBuilder();

		// パッケージID登録.
		packageId = JsDef.pushDefaultPackage(buf);

		// The content-type call comes right after whatever pushDefaultPackage wrote, ahead of the
		// preamble and the template body.
		buf.append("setContentType(\"").append("text/html; charset=utf-8")
				.append("\");").append("\n");

		buf
				.append(
						"scriptMemorys = Bindings() ;\nvar params = jmap(_$script$query);\nvar sessions = sessionMap();\n")
				.append(script);

		// _exit("exit-script") is appended after the body, so it is the last statement of the
		// built script.
		buf.append("_exit(").append("\"exit-script\"").append(") ;")
				.append("\n");

		script = buf.toString();
		buf = null;

		// スクリプトを変換.
		script = ReadScriptPlus.convert(false, script);

		// 解析後のスクリプトを保持.
		srcScript = new SrcScript(script);

		// 実行スクリプトを生成.
		executionScript = new ExecutionScriptImpl("js", getScriptType(),
				getPath(), script);
		script = null;
		// The timestamp is recorded only after the build completes, so a build that throws does
		// not mark this version as loaded.
		updateTime = FileUtil.getLastTime(fileName);
	}
}
