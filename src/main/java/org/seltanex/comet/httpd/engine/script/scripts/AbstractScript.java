/*
 * Provides the shared loading and reload logic for script types that read a ".ms" file under a
 * base directory and wrap it in optional header and footer text. A subclass constructor calls
 * create to check the path, resolve the file and keep the path without its extension. getScript
 * then calls readScript when needed. readScript asks the subclass for header and footer, puts the
 * default package text from JsDef first, converts the source and compiles it into an
 * ExecutionScriptImpl. The compiled script is rebuilt whenever the file's modification time or the
 * default package id no longer matches the values recorded at the last read.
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
 * 抽象スクリプト.
 */
public abstract class AbstractScript
		implements Script {
	
	/** スクリプトのパス(拡張子除く). **/
	protected String path = null;
	
	/** スクリプトの実体登録ファイル名. **/
	protected String fileName = null;
	
	/** スクリプトファイルの最終更新日. **/
	protected long updateTime = -1;
	
	/** スクリプトタイプ. **/
	protected String type = null;
	
	/** 元ソース. **/
	protected SrcScript srcScript = null;
	
	/** 利用しているscriptのPackageId. **/
	protected int packageId = -1;

	/** 実行しているスクリプトインスタンス. **/
	protected ExecutionScript executionScript = null;

	/**
	 * スクリプト内容を取得.
	 *
	 * @return ExecutionScript スクリプトが格納されます.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized ExecutionScript getScript() throws Exception {
		// 対象ファイルの存在をチェック.
		if (FileUtil.isFileExists(fileName) == false) {
			// The file is checked on every call, so a file deleted after construction fails with
			// status 500 even while a compiled copy is still cached.
			throw new HttpdStateException(500,
					"対象" + type + "ファイル[" + path + "]は存在しません");
		}
		// スクリプトの再読み込み処理.
		if (executionScript == null || updateTime != FileUtil.getLastTime(fileName)
				|| packageId != JsDef.getDefaultPackageId()) {
			// 再読み込み.
			readScript();
		}
		return executionScript;
	}

	/**
	 * 実行されているスクリプトのパスを取得.
	 *
	 * @return String パスが格納されます.
	 */
	public synchronized String getPath() {
		return path;
	}

	/**
	 * スクリプトの名前(直下の定義スクリプトファイル)を取得.
	 *
	 * @return String スクリプトの実行ファイル名が格納されます.
	 */
	public synchronized String getScriptName() {
		return fileName;
	}

	/**
	 * スクリプトの種別を取得.
	 * <br>
	 * <br>
	 * 1 : Comet, 2 : Ajax, 3 : Controller, 31 : CometTrigger,
	 * 98 : Filter, 99 : etc...
	 * <br>
	 *
	 * @return int スクリプトタイプが各種定数で格納されます.
	 */
	public abstract int getScriptType();

	/**
	 * スクリプト内容を取得.
	 *
	 * @return SrcScript スクリプト内容が格納されます.
	 */
	public synchronized SrcScript getSrcScript() {
		return srcScript;
	}

	/**
	 * 指定のパスはスクリプトが存在しているかチェック.
	 *
	 * @return boolean この値が[true]の場合は、スクリプトが存在します.
	 */
	public synchronized boolean isScript() {
		return executionScript != null;
	}
	
	/**
	 * スクリプトヘッダ追記.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected abstract String addHeaderScript() throws Exception;
	
	/**
	 * スクリプトフッタ追記.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected abstract String addFooterScript() throws Exception;
	
	/**
	 * 初期化処理.
	 * 
	 * @param type
	 *            type名を設定します.
	 * @param baseDirectory
	 *            ベースディレクトリ名を設定します.
	 * @param path
	 *            対象のパスを設定します.
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	protected void create(String type, String baseDirectory, String path,
	final String currentDirectory) throws Exception {
		// The trim happens inside the condition, so path holds the trimmed text afterwards; null,
		// empty or blank input fails with status 404.
		if(path == null || (path = path.trim()).length() <= 0) {
			throw new HttpdStateException(404,
					type + "の指定パスは不正です");
		}
		if(!path.endsWith(".ms")) {
			// For example "test/a" becomes "test/a.ms" so the existence check finds the file; a
			// leading "/" is kept as given.
			path = path + ".ms";
		}
		String currDir = ScriptDef.trimCurrentDirectory(currentDirectory);
		// For example a trimmed directory "/srv/", baseDirectory "application/" and path
		// "test/a.ms" give "/srv/application/test/a.ms".
		String fname = currDir + baseDirectory + path;
		// スクリプトが存在しない場合.
		if (FileUtil.isFileExists(fname) == false) {
			throw new HttpdStateException(404,
					"対象" + type + "ファイル[" + path + "]は存在しません");
		}
		// 拡張子を削除.
		if (path.endsWith(".ms")) {
			// The stored path drops the extension again, so "test/a.ms" is kept as "test/a";
			// getPath returns this and readScript uses it as the script name.
			path = path.substring(0, path.length() - ".ms".length());
		}
		this.path = path;
		this.type = type;
		this.fileName = fname;
	}
	
	/**
	 * スクリプト読み込み.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected void readScript() throws Exception {
		String script = null;
		// スクリプトヘッダ追記.
		String header = addHeaderScript();
		// スクリプトフッタ追記.
		String footer = addFooterScript();
		
		// Both branches begin with the default package text; the else branch puts a newline
		// between header, file body and footer so their statements do not run into the first or
		// last line of the file.
		if (header == null && footer == null) {
			// スクリプト読み込み.
			StringBuilder buf = new StringBuilder();
			// The returned id is stored so getScript can see that the default package changed and
			// reload.
			packageId = JsDef.pushDefaultPackage(buf);
			buf.append(FileUtil.getFileByString(fileName, "UTF8"));
			script = buf.toString();
		} else {
			StringBuilder buf = new StringBuilder();
			packageId = JsDef.pushDefaultPackage(buf);
			if (header != null) {
				buf.append(header).append("\n");
			}
			buf.append(FileUtil.getFileByString(fileName, "UTF8"));
			if (footer != null) {
				buf.append("\n").append(footer);
			}
			script = buf.toString();
			buf = null;
		}
		script = ReadScriptPlus.convert(true, script);
		// スクリプト保持インスタンス生成.
		srcScript = new SrcScript(script);
		// スクリプト情報を設定.
		executionScript = new ExecutionScriptImpl("js", getScriptType(),
				getPath(), script);
		script = null;
		// The time is recorded only after compiling succeeds; if compiling throws, updateTime
		// keeps its old value, so the next getScript call still sees a mismatch and tries again.
		updateTime = FileUtil.getLastTime(fileName);
	}

}
