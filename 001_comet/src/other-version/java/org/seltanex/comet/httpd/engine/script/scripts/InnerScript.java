/*
 * Wraps one .ms file under the application/ folder of the current directory and hands out a
 * compiled ExecutionScriptImpl for it. The constructor checks the name and the file. getScript
 * throws status 500 if the file has gone, and otherwise reloads when nothing is cached, the file's
 * modification time changed, or JsDef's default package id changed. readScript runs the file text
 * through TemplateScriptAnalysis, then puts it after a prelude of the default package and the
 * scriptMemorys, params and sessions variables. Accessors and getScript share the instance lock.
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
 * インナースクリプト.
 * 
 * 
 */
public class InnerScript implements Script {

	/** ルートパス名. **/
	protected String path = null;

	/** スクリプトファイル名. **/
	protected String fileName = null;

	/** 最終更新時間. **/
	protected long updateTime = -1L;

	/** 呼び出しスクリプト. **/
	protected ExecutionScriptImpl executionScript = null;

	/** ソーススクリプト. **/
	private SrcScript srcScript = null;

	/** パッケージId. **/
	private int packageId = -1;

	/**
	 * コンストラクタ.
	 */
	private InnerScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @param currentDirectory
	 * @throws Exception
	 */
	public InnerScript(String name, String currentDirectory) throws Exception {
		if (name == null)
			throw new HttpdStateException(500, "指定パスは不正です");
		name = name.trim();
		if (name.length() <= 0)
			throw new HttpdStateException(500, "指定パスは不正です");

		if (name.endsWith(".ms") == false) {
			name = name + ".ms";
		}
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		// A leading slash is dropped only for the file lookup: "/x/y" gives cd +
		// "application/x/y.ms", while path keeps "/x/y.ms".
		String fileName = currentDirectory + "application/"
				+ (name.startsWith("/") ? name.substring(1, name.length())
						: name);
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500, "対象インナーファイル[" + name
					+ "]は存在しません");
		}
		this.path = name;
		this.fileName = fileName;
	}

	@Override
	public synchronized ExecutionScript getScript() throws Exception {
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500, "対象インナーファイル[" + path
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
		return ScriptDef.SCRIPT_TYPE_BY_INNER;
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
	 * スクリプトファイルを読み込む.
	 * 
	 * @throws Exception
	 */
	protected void readScript() throws Exception {
		String script = FileUtil.getFileByString(fileName, "UTF8");
		// Null content leaves the script unloaded and returns early without touching srcScript or
		// updateTime, so the next getScript tries again.
		if (script == null) {
			this.executionScript = null;
			return;
		}
		// Only the file body is analysed; the prelude added below stays plain script.
		script = TemplateScriptAnalysis.analysis(script);
		StringBuilder buf = new StringBuilder();
		packageId = JsDef.pushDefaultPackage(buf);

		// [変数]
		buf.append("scriptMemorys = Bindings() ;" + "\n");
		buf.append("var params = jmap(_$script$query); "
				+ "var sessions = sessionMap();" + "\n");

		buf.append(script);
		script = buf.toString();
		buf = null;
		srcScript = new SrcScript(script);
		executionScript = new ExecutionScriptImpl("js",
				getScriptType(), getPath(), script);
		script = null;
		// This is set last, so it reflects the file version that was just built.
		updateTime = FileUtil.getLastTime(fileName);
	}
}
