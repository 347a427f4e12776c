/*
 * Holds a script file named relative to the current directory, with no base directory and no
 * header, and compiles it with only the default package text from JsDef in front. Unlike the other
 * script types, getScript gives null instead of throwing when the file has disappeared, and it
 * clears the cached script. The script is compiled again when none is cached or when the
 * modification time or default package id has changed.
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
public class EtcScript implements Script {
	
	/** スクリプトのパス(拡張子除く). **/
	protected String path = null;
	
	/** スクリプトの実体登録ファイル名. **/
	protected String fileName = null;
	
	/** スクリプトファイルの最終更新日. **/
	protected long updateTime = -1;
	
	/** 元ソース. **/
	private SrcScript srcScript = null;
	
	/** 実行しているスクリプトインスタンス. **/
	protected ExecutionScript executionScript = null;
	
	/** 利用しているscriptのPackageId. **/
	private int packageId = -1;
	
	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 *            指定のパスを設定します.
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	public EtcScript(final String path,
	final String currentDirectory) throws Exception {
		String fpath = path;
		String currDir = currentDirectory;
		// The trimmed text is kept in fpath; null, empty or blank input fails with status 500.
		if(fpath == null || (fpath = fpath.trim()).length() <= 0) {
			throw new HttpdStateException(500,
					"スクリプトの指定パスは不正です");
		}
		if(!fpath.endsWith(".ms")) {
			fpath = fpath + ".ms";
		}
		currDir = ScriptDef.trimCurrentDirectory(currDir);
		// For example a trimmed directory "/srv/" and "lib/util" give "/srv/lib/util.ms", with no
		// "application/" part.
		String fname = currDir + fpath;
		// スクリプトが存在しない場合.
		if (FileUtil.isFileExists(fname) == false) {
			throw new HttpdStateException(500,
					"指定スクリプトファイル[" + fpath + "]は存在しません");
		}
		// パスの編集.
		if (fpath.endsWith(".ms")) {
			// The stored path drops the extension, so "lib/util.ms" is kept as "lib/util".
			fpath = fpath.substring(0, fpath.length() -
				".ms".length());
		}
		this.path = fpath;
		this.fileName = fname;
	}
	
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
			// A missing file clears the cache, so isScript turns false until the file comes back
			// and the next call compiles it again.
			executionScript = null;
		} else if (executionScript == null ||
			updateTime != FileUtil.getLastTime(fileName) ||
			packageId != JsDef.getDefaultPackageId()) {
			// スクリプトの再読み込み.
			readScript();
		}
		return executionScript;
	}

	public synchronized String getPath() {
		return path;
	}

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
	 * スクリプト読み込み.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected void readScript() throws Exception {
		StringBuilder buf = new StringBuilder();
		// The id is recorded so getScript can tell when the default package changed.
		packageId = JsDef.pushDefaultPackage(buf);
		// スクリプト読み込み.
		buf.append(FileUtil.getFileByString(fileName, "UTF8"));
		String script = buf.toString();
		buf = null;
		script = ReadScriptPlus.convert(true, script);
		// スクリプト保持インスタンス生成.
		srcScript = new SrcScript(script);
		// スクリプト情報を設定.
		executionScript = new ExecutionScriptImpl("js", getScriptType(),
				getPath(), script);
		script = null;
		// Recorded after compiling, so a failed compile keeps the old time and the next call tries
		// again.
		updateTime = FileUtil.getLastTime(fileName);
	}
}
