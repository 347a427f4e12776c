/*
 * Wraps one .ms file under the application/ folder of the current directory as a comet-type script
 * and hands out a compiled ExecutionScriptImpl for it. The constructor validates the name and
 * checks the file. getScript throws status 500 once the file is gone, and otherwise rebuilds when
 * nothing is cached, the modification time changed, or JsDef's default package id changed.
 * readScript uses the file text as written, with no template analysis, placed after a prelude of
 * the default package and the scriptMemorys, params and sessions variables. The instance lock
 * guards the cached state.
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
 * 
 */
public class JCometScript implements Script {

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
	private JCometScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @param currentDirectory
	 * @throws Exception
	 */
	public JCometScript(String name, String currentDirectory) throws Exception {
		// Names that are null, or empty after trimming, fail with status 500.
		if (name == null)
			throw new HttpdStateException(500, "JSONPコメット指定パスは不正です");
		name = name.trim();
		if (name.length() <= 0)
			throw new HttpdStateException(500, "JSONPコメット指定パスは不正です");
		if (name.endsWith(".ms") == false) {
			name = name + ".ms";
		}
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		// Only the lookup drops a leading slash: "/chat" becomes cd + "application/chat.ms", while
		// path stays "/chat.ms".
		String fileName = currentDirectory + "application/"
				+ (name.startsWith("/") ? name.substring(1, name.length())
						: name);
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500, "対象JSONPコメットファイル[" + name
					+ "]は存在しません");
		}
		this.path = name;
		this.fileName = fileName;
	}

	@Override
	public synchronized ExecutionScript getScript() throws Exception {
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500, "対象JSONPコメットファイル[" + path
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
		return ScriptDef.SCRIPT_TYPE_BY_COMET;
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
	 * @throws Exception
	 */
	protected void readScript() throws Exception {
		String script = FileUtil.getFileByString(fileName, "UTF8");
		// A null read leaves executionScript null, so isScript is false and the next getScript
		// reads the file again.
		if (script == null) {
			this.executionScript = null;
			return;
		}
		StringBuilder buf = new StringBuilder();
		// The returned id is stored so that getScript can detect a change of the default package.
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
		// This is recorded after the build, and it is the time getScript compares with the file.
		updateTime = FileUtil.getLastTime(fileName);
	}
}
