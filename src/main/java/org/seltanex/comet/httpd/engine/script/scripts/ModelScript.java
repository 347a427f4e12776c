/*
 * Manages a script file from the model directory and keeps it as an executable JavaScript script
 * of the model type. The constructor turns the model name into a file name under "model/" and
 * checks that it exists. getScript rebuilds through readScript when nothing is cached, when the
 * file's last-modified time changes, or when JsDef's default package ID differs from the one
 * recorded at the last build. Unlike the application scripts, no template analysis and no variable
 * preamble are applied. The file body only follows the package prologue and then goes through
 * comment stripping and catch insertion.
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
 * モデルディレクトリ配下に配置されたJavaScriptを管理します.
 */
public class ModelScript implements Script {
	// Model名.
	private String name = null;

	// Modelファイル名.
	private String modelFileName = null;

	// アップデート時間.
	private long updateTime = -1L;

	// 解析後のスクリプト.
	private SrcScript srcScript = null;

	// Jsスクリプト.
	private ExecutionScriptImpl executionScript = null;

	// パッケージID.
	private int packageId = -1;

	// コンストラクタ.
	private ModelScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 *            model名を設定します.
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	public ModelScript(String name, String currentDirectory)
			throws Exception {
		// モデル名が不正の場合.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(500,
					"モデル名は不正です");
		}
		// The suffix is added when missing, so the name "user" becomes "user.ms".
		if (name.endsWith(".ms") == false) {
			name += ".ms";
		}

		// The name is appended to "model/" unchanged: "user" resolves to the trimmed current
		// directory + "model/user.ms", and a leading slash is not removed here.
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);

		// ファイル名を作成.
		final String modelFileName = currentDirectory + "model/" + name;

		// ファイルチェック.
		if (FileUtil.isFileExists(modelFileName) == false) {
			throw new HttpdStateException(500,
					"Modelファイル[" + name + "]は存在しません");
		}

		// name keeps the added suffix, and getPath returns it as the script path.
		this.name = name;
		this.modelFileName = modelFileName;
	}

	public synchronized ExecutionScript getScript() throws Exception {

		// ファイル存在チェック.
		if (FileUtil.isFileExists(modelFileName) == false) {
			// The existence check is repeated on each call; a model file removed later gives a 500
			// error.
			throw new HttpdStateException(500,
					"Modelファイル[" + name + "]は存在しません");
		}

		// スクリプトが未読込、ファイルが更新、またはパッケージIDが変更された場合は再読み込み.
		if (executionScript == null
				|| updateTime != FileUtil.getLastTime(modelFileName)
				|| packageId != JsDef.getDefaultPackageId()) {
			// The rebuild runs under the instance lock, so concurrent callers share one rebuild.
			readScript();
		}

		// スクリプトを返す.
		return executionScript;

	}

	public synchronized String getPath() {
		return name;
	}

	public synchronized String getScriptName() {
		return modelFileName;
	}

	public int getScriptType() {
		return ScriptDef.SCRIPT_TYPE_BY_MODEL;
	}

	public synchronized SrcScript getSrcScript() {
		return srcScript;
	}

	public synchronized boolean isScript() {
		return executionScript != null;
	}

	/**
	 * スクリプトを読み込む.
	 */
	private void readScript() throws Exception {
		// readScript is private and is only reached from getScript, which holds the lock.
		StringBuilder buf = new StringBuilder();

		// パッケージID登録.
		packageId = JsDef.pushDefaultPackage(buf);

		// The file body follows directly after whatever pushDefaultPackage wrote into buf.
		buf.append(FileUtil.getFileByString(modelFileName, "UTF8"));

		// スクリプトを取得.
		String script = buf.toString();
		buf = null;

		// Comments are stripped, and "_isExitTo();" is inserted at the start of each catch block.
		script = ReadScriptPlus.convert(true, script);

		// 解析後のスクリプトを保持.
		srcScript = new SrcScript(script);

		// 実行スクリプトを生成.
		executionScript = new ExecutionScriptImpl("js", ScriptDef.SCRIPT_TYPE_BY_MODEL,
				getPath(), script);
		buf = null;

		// 更新時間.
		updateTime = FileUtil.getLastTime(modelFileName);
	}
}
