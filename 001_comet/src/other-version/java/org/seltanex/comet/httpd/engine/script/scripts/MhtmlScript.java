/*
 * Turns one .mhtml template under the application/ folder of the current directory into an
 * HTML-type ExecutionScriptImpl and caches it. The constructor validates the name and the file.
 * getScript throws status 500 once the file is gone, and rebuilds when nothing is cached, the
 * modification time changed, or JsDef's default package id changed. readScript converts the
 * template with TemplateScriptAnalysis, then wraps it in order: the default package, a
 * content-type call, the scriptMemorys, params and sessions variables, the body, and finally an
 * _exit call. All cached state is read and written under the instance lock.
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
 * OUTPUTスクリプト.
 * 
 * 
 */
public class MhtmlScript implements Script {

	/** ルートパス名. **/
	protected String path = null;

	/** スクリプトファイル名. **/
	protected String fileName = null;

	/** 最終更新時間. **/
	protected long updateTime = -1L;

	/** ソーススクリプト. **/
	private SrcScript srcScript = null;

	/** 呼び出しスクリプト. **/
	protected ExecutionScriptImpl executionScript = null;

	/** パッケージId. **/
	private int packageId = -1;

	/**
	 * コンストラクタ.
	 */
	private MhtmlScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @param currentDirectory
	 * @throws Exception
	 */
	public MhtmlScript(String name, String currentDirectory) throws Exception {
		if (name == null)
			throw new HttpdStateException(500, "mhtmlの指定パスは不正です");
		name = name.trim();
		if (name.length() <= 0)
			throw new HttpdStateException(500, "mhtmlの指定パスは不正です");
		// The extension here is .mhtml, so "page" and "page.mhtml" both name the file
		// "page.mhtml".
		if (name.endsWith(".mhtml") == false) {
			name = name + ".mhtml";
		}
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		// With the name "/top", the file is cd + "application/top.mhtml" and path keeps
		// "/top.mhtml".
		String fileName = currentDirectory + "application/"
				+ (name.startsWith("/") ? name.substring(1, name.length())
						: name);
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500, "対象mhtmlファイル[" + name
					+ "]は存在しません");
		}
		this.path = name;
		this.fileName = fileName;
	}

	@Override
	public synchronized ExecutionScript getScript() throws Exception {
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500, "対象mhtmlファイル[" + path
					+ "]は存在しません");
		} else if (executionScript == null
				|| updateTime != FileUtil.getLastTime(fileName)
				|| packageId != JsDef.getDefaultPackageId()) {
			readScript();
		}
		return executionScript;
	}

	@Override
	public synchronized String getPath() {
		return path;
	}

	@Override
	public synchronized String getScriptName() {
		return fileName;
	}

	@Override
	public int getScriptType() {
		return ScriptDef.SCRIPT_TYPE_BY_HTML;
	}

	@Override
	public synchronized SrcScript getSrcScript() {
		return srcScript;
	}

	@Override
	public synchronized boolean isScript() {
		return executionScript != null;
	}

	/**
	 * スクリプトを読み込む.
	 * 
	 * @throws Exception
	 */
	protected void readScript() throws Exception {
		String script = FileUtil.getFileByString(fileName, "UTF8");
		if (script == null) {
			executionScript = null;
			return;
		}
		// The template is converted before the prelude is added, so the generated lines are not
		// analysed.
		script = TemplateScriptAnalysis.analysis(script);
		StringBuilder buf = new StringBuilder();
		packageId = JsDef.pushDefaultPackage(buf);

		// [情報].
		buf.append("setContentType(\"")
				.append("text/html; charset=utf-8").append("\");")
				.append("\n");

		// [変数]
		buf.append("scriptMemorys = Bindings() ;" + "\n");
		buf.append("var params = jmap(_$script$query); "
				+ "var sessions = sessionMap();" + "\n");

		buf.append(script);
		// The _exit call is appended after the body, so it comes after the body's own statements.
		buf.append("_exit(").append("\"exit-script\"").append(") ;")
				.append("\n");

		script = buf.toString();
		buf = null;
		srcScript = new SrcScript(script);
		executionScript = new ExecutionScriptImpl("js",
				getScriptType(), getPath(), script);
		script = null;
		updateTime = FileUtil.getLastTime(fileName);
	}
}
