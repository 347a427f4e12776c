/*
 * Holds a Comet script file, resolving it under "application/" at construction and compiling it on
 * demand for the script engine. getScript calls readScript when no compiled script exists, when
 * the file's modification time changes or when the default package id from JsDef changes. Unlike
 * the AbstractScript types, the source first goes through TemplateScriptAnalysis before the fixed
 * header lines are put in front. The stored path also keeps its ".ms" extension.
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
public class CometScript implements Script {
	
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
	private CometScript() {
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
	public CometScript(String path,
			String currentDirectory) throws Exception {
		// A blank or null path fails with status 500 here, where AbstractScript.create uses 404.
		if(path == null || (path = path.trim()).length() <= 0) {
			throw new HttpdStateException(500,
					"コメット指定パスは不正です");			
		}
		if(!path.endsWith(".ms")) {
			path = path + ".ms";
		}
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		// A leading "/" is removed only for the file name: "/test/a" gives path "/test/a.ms" and
		// file name currentDirectory + "application/test/a.ms", while the field keeps
		// "/test/a.ms".
		String fname = currentDirectory +
			"application/" + (path.startsWith("/") ? 
				path.substring(1, path.length()) : path);
		// スクリプトが存在しない場合.
		if (FileUtil.isFileExists(fname) == false) {
			throw new HttpdStateException(500,
					"対象コメットファイル[" + path + "]は存在しません");
		}
		this.path = path;
		this.fileName = fname;
	}
	
	@Override
	public synchronized ExecutionScript getScript() throws Exception {
		// 対象ファイルの存在をチェック.
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500,
					"対象コメットファイル[" + path + "]は存在しません");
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
	 * スクリプト読み込み.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected void readScript() throws Exception {
		// スクリプト読み込み.
		String script = FileUtil.getFileByString(fileName, "UTF8");
		// When the read gives null, the cached script is cleared, so isScript returns false and
		// getScript returns null; updateTime is not touched, so the next call reads the file
		// again.
		if (script == null) {
			executionScript = null;
			return;
		}
		// テンプレート解析.
		script = TemplateScriptAnalysis.analysis(script);
		// デフォルト変数をStringBuilderに格納.
		StringBuilder buf = new StringBuilder();
		// The package id is recorded so that a later change of the default package causes a
		// reload.
		packageId = JsDef.pushDefaultPackage(buf);
		buf.append("scriptMemorys = Bindings() ;\n");
		buf.append("var params = jmap(_$script$query);\n");
		buf.append("var sessions = sessionMap();\n");
		buf.append(script);
		script = buf.toString();
		buf = null;
		script = ReadScriptPlus.convert(false, script);
		// スクリプト保持インスタンス生成.
		srcScript = new SrcScript(script);
		// スクリプト情報を設定.
		executionScript = new ExecutionScriptImpl(
			"js", getScriptType(), getPath(), script);
		script = null;
		// Recorded last, after compiling succeeds, so a failed compile leaves a time mismatch and
		// the next getScript retries.
		updateTime = FileUtil.getLastTime(fileName);
	}
}
