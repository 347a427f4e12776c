/*
 * Wraps one .ms file in the model/ folder of the current directory as a model-type script and
 * keeps a compiled ExecutionScriptImpl for it. The constructor validates the name and checks the
 * file. getScript throws status 500 when the file is gone, and otherwise rebuilds when nothing is
 * cached, the file's modification time changed, or JsDef's default package id changed. readScript
 * places the file text right after the default-package prelude, with no template analysis and no
 * variable prelude. getPath returns the model name with its extension.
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
 * モデルスクリプト.
 *
 */
public class ModelScript implements Script {

	/** モデル名. **/
	private String name = null;

	/** モデルスクリプトファイル名. **/
	private String modelFileName = null;

	/** 最終更新時間. **/
	private long updateTime = -1L;

	/** スクリプトソース. **/
	private SrcScript srcScript = null;

	/** 呼び出しスクリプト. **/
	private ExecutionScriptImpl executionScript = null;

	/** パッケージId. **/
	private int packageId = -1;

	/**
	 * コンストラクタ.
	 */
	private ModelScript() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 * @param currentDirectory
	 * @throws Exception
	 */
	public ModelScript(final String name, final String currentDirectory) throws Exception {
		// A null or blank name fails with status 500; surrounding spaces are trimmed before the
		// check.
		if (name == null) {
			throw new HttpdStateException(500, "モデル名は不正です");
		}
		String modelName = name.trim();
		if (modelName.length() <= 0) {
			throw new HttpdStateException(500, "モデル名は不正です");
		}
		if (modelName.endsWith(".ms") == false) {
			modelName = modelName + ".ms";
		}
		String cd = ScriptDef.trimCurrentDirectory(currentDirectory);
		// No leading slash is removed here: "user" resolves to cd + "model/user.ms", and the
		// stored name is "user.ms".
		String fileName = cd + "model/" + modelName;
		if (FileUtil.isFileExists(fileName) == false) {
			throw new HttpdStateException(500, "Modelファイル[" + modelName + "]は存在しません");
		}
		this.name = modelName;
		this.modelFileName = fileName;
	}

	@Override
	public synchronized ExecutionScript getScript() throws Exception {
		// A missing file is an error here, and the cache is left as it was.
		if (FileUtil.isFileExists(modelFileName) == false) {
			throw new HttpdStateException(500, "Modelファイル[" + name + "]は存在しません");
		} else if (executionScript == null || updateTime != FileUtil.getLastTime(modelFileName)
				|| packageId != JsDef.getDefaultPackageId()) {
			readScript();
		}
		return executionScript;
	}

	@Override
	public synchronized String getPath() {
		return name;
	}

	@Override
	public synchronized String getScriptName() {
		return modelFileName;
	}

	/**
	 * モデルタイプを取得.
	 *
	 * @return int [タイプ]が返されます.
	 */
	@Override
	public int getScriptType() {
		// This must stay equal to the type passed in readScript.
		return ScriptDef.SCRIPT_TYPE_BY_MODEL;
	}


	/**
	 * ソーススクリプトを取得.
	 *
	 * @return SrcScript [ソーススクリプト]が返されます.
	 */
	@Override
	public synchronized SrcScript getSrcScript() {
		return srcScript;
	}

	/**
	 * スクリプトが読み込まれているかチェック.
	 *
	 * @return boolean [true]の場合、スクリプトが読み込まれています.
	 */
	@Override
	public synchronized boolean isScript() {
		return executionScript != null;
	}

	/**
	 * スクリプトを読み込む.
	 *
	 * @throws Exception
	 */
	private void readScript() throws Exception {
		StringBuilder buf = new StringBuilder();
		// The package id is kept so that a later change of the default package triggers a rebuild.
		packageId = JsDef.pushDefaultPackage(buf);
		buf.append(FileUtil.getFileByString(modelFileName, "UTF8"));

		String script = buf.toString();
		buf = null;
		srcScript = new SrcScript(script);
		// The type must match getScriptType.
		executionScript = new ExecutionScriptImpl("js", ScriptDef.SCRIPT_TYPE_BY_MODEL, getPath(), script);
		buf = null;

		// 最終更新時間を取得.
		updateTime = FileUtil.getLastTime(modelFileName);
	}
}
