/*
 * Holds the trigger script that belongs to a Comet script. It is resolved and compiled as
 * CometScript does, but without template analysis and with true passed to ReadScriptPlus.convert.
 * getTriggerName maps a Comet script path to its trigger file path and gives null when no such
 * file exists. The compiled script is cached and rebuilt when the file's modification time or the
 * default package id changes. The stored path keeps its ".ms" extension.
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
 * スクリプト情報.
 */
public class CometTriggerScript implements Script {
	
	/** スクリプトのパス. **/
	protected String path = null;

	/** スクリプトの実体登録ファイル名. **/
	protected String fileName = null;

	/** スクリプトファイルの最終更新日. **/
	protected long updateTime = -1;

	/** 実行しているスクリプトインスタンス. **/
	protected ExecutionScriptImpl executionScript = null;

	/** 元ソース. **/
	private SrcScript srcScript = null;
	
	/** 利用しているscriptのPackageId. **/
	private int packageId = -1;

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private CometTriggerScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 *            スクリプトのパス(拡張子を除いたBean名まで)を設定します. <br>
	 *            例えば[/test/a.ms]の場合は、[test/a]を設定します. <br>
	 *            先頭は"/"から始まる文字列の場合は、その文字列を除きます.
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	public CometTriggerScript(String path,
			String currentDirectory) throws Exception {
		// A null or blank path fails with status 500.
		if(path == null || (path = path.trim()).length() <= 0) {
			throw new HttpdStateException(500,
					"コメットトリガーの指定パスは不正です");			
		}
		if(!path.endsWith(".ms")) {
			path = path + ".ms";
		}
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		// For example "/chat/roomTrigger" is stored as "/chat/roomTrigger.ms", and the file is
		// looked up as currentDirectory + "application/chat/roomTrigger.ms".
		String fname = currentDirectory +
			"application/" + (path.startsWith("/") ? 
				path.substring(1, path.length()) : path);
		// スクリプトが存在しない場合.
		if (FileUtil.isFileExists(fname) == false) {
			throw new HttpdStateException(500,
					"対象コメットトリガーファイル[" + path + "]は存在しません");
		}
		this.path = path;
		this.fileName = fname;
	}
	
	@Override
	public synchronized ExecutionScript getScript() throws Exception {
		// 対象ファイルの存在をチェック.
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500,
					"対象コメットトリガーファイル[" + path + "]は存在しません");
		}
		// スクリプトの再読み込み処理.
		if (executionScript == null || updateTime != FileUtil.getLastTime(fileName)
				|| packageId != JsDef.getDefaultPackageId()) {
			// 再読み込み.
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
		return ScriptDef.SCRIPT_TYPE_BY_COMET_TRIGGER;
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
	 * triggerのコメットスクリプトファイル名を取得.
	 *
	 * @param path
	 *            コメットスクリプトのパスを設定します. <br>
	 *            末尾の"JComet" | "Comet"を除いた名前に"Trigger.ms"を付加した
	 *            ファイルを対象とします.
	 * @return String [null]の場合は、コメットトリガースクリプトファイルは存在しません.
	 */
	public static final String getTriggerName(String path) throws Exception {
		// Null, empty or blank input gives null without touching the file system.
		if (path == null || (path = path.trim()).length() <= 0) {
			return null;
		}
		if(path.endsWith(".ms")) {
			path = path.substring(0, path.length() - ".ms".length());
		}
		// Cometの接尾辞分を削除.
		if(path.endsWith("JComet")) {
			path = path.substring(0, path.length() - "JComet".length());
		} else {
			path = path.substring(0, path.length() - "Comet".length());
		}
		// コメットトリガースクリプト名を設定.
		path = path + "Trigger.ms";
		// The directory comes from the process working directory through
		// FileUtil.getFullPath("."), not from a directory passed in as in the constructor.
		String currentDirectory = ScriptDef.trimCurrentDirectory(FileUtil.getFullPath("."));
		String fname = currentDirectory +
			"application/" + (path.startsWith("/") ? 
				path.substring(1, path.length()) : path);
		// スクリプトが存在しない場合.
		if (FileUtil.isFileExists(fname) == false) {
			return null;
		}
		// Gives the relative trigger path with ".ms", not the full file name, in the form the
		// constructor accepts.
		return path;
	}
	
	/**
	 * スクリプト読み込み.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected void readScript() throws Exception {
		// スクリプト読み込み.
		String script = FileUtil.getFileByString(fileName, "UTF8");
		// A null read clears the cached script so isScript returns false, and updateTime stays as
		// it was so the next getScript call retries.
		if (script == null) {
			executionScript = null;
			return;
		}
		// デフォルト変数をStringBuilderに格納.
		StringBuilder buf = new StringBuilder();
		packageId = JsDef.pushDefaultPackage(buf);
		buf.append("scriptMemorys = Bindings() ;\n");
		buf.append("var params = jmap(_$script$query);\n");
		buf.append("var sessions = sessionMap();\n");
		buf.append(script);
		script = buf.toString();
		buf = null;
		script = ReadScriptPlus.convert(true, script);
		// スクリプト保持インスタンス生成.
		srcScript = new SrcScript(script);
		// スクリプト情報を設定.
		executionScript = new ExecutionScriptImpl(
			"js", getScriptType(), getPath(), script);
		script = null;
		// Set only after compiling succeeds, so a failed compile still differs from the file time
		// and triggers a retry.
		updateTime = FileUtil.getLastTime(fileName);
	}
}
