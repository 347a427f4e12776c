/*
 * Wraps one .ms script file found directly under the current directory and hands out a compiled
 * ExecutionScriptImpl for it, building that object lazily. The constructor checks the name and
 * that the file exists. getScript rereads the file whenever nothing is cached, the file's
 * last-modified time differs from the stored one, or JsDef's default package id has changed.
 * readScript puts the default-package text before the file body and records the package id and the
 * time. The accessors share one instance lock with getScript.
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
 * その他処理用スクリプト.
 * 
 * 
 */
public class EtcScript implements Script {

	/** ルートパス名(拡張子をトリムしたもの). **/
	protected String path = null;

	/** スクリプトファイル名. **/
	protected String fileName = null;

	/** 最終更新時間. **/
	protected long updateTime = -1L;

	/** ソーススクリプト. **/
	private SrcScript srcScript = null;

	/** 呼び出しスクリプト. **/
	protected ExecutionScript executionScript = null;

	/** PackageId. **/
	private int packageId = -1;

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @param currentDirectory
	 * @throws Exception
	 */
	public EtcScript(String name, String currentDirectory) throws Exception {
		// Null, blank or whitespace-only names are rejected with status 500 before any file
		// lookup.
		if (name == null)
			throw new HttpdStateException(500, "スクリプトの指定パスは不正です");
		name = name.trim();
		if (name.length() <= 0)
			throw new HttpdStateException(500, "スクリプトの指定パスは不正です");
		if (name.endsWith(".ms") == false) {
			name = name + ".ms";
		}
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		String fileName = currentDirectory + name;
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500,
					"指定スクリプトファイル[" + name + "]は存在しません");
		}
		// path drops the extension again, so a name of "tools/run" gives a fileName of the trimmed
		// directory followed by "tools/run.ms" and a path of "tools/run".
		this.path = name.substring(0, name.length() - ".ms".length());
		this.fileName = fileName;
	}

	@Override
	public synchronized ExecutionScript getScript() throws Exception {
		// A deleted file clears the cached script, so this returns null and isScript turns false
		// instead of throwing.
		if (FileUtil.isFileExists(fileName) == false) {
			executionScript = null;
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
		return ScriptDef.SCRIPT_TYPE_BY_ETC;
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
		StringBuilder buf = new StringBuilder();
		// The package prelude goes first and the id it returns is kept, so a later change of the
		// default package forces a rebuild.
		packageId = JsDef.pushDefaultPackage(buf);
		buf.append(FileUtil.getFileByString(fileName, "UTF8"));
		String script = buf.toString();
		buf = null;
		srcScript = new SrcScript(script);
		executionScript = new ExecutionScriptImpl("js",
				getScriptType(), getPath(), script);
		script = null;
		// This is stored after both objects are built, and it is what the next getScript compares
		// against the file's time.
		updateTime = FileUtil.getLastTime(fileName);
	}
}
