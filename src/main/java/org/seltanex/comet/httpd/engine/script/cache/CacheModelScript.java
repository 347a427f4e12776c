/*
 * Builds one combined JavaScript source from the model scripts in the "model/" directory,
 * evaluates it, and registers the result in a CacheTable under the parent name "model". script()
 * reloads only when a DBMS pool is registered, and then either when the default package id has
 * changed or, at most every 30 seconds, when the parent is missing or the model listing differs
 * from the one last loaded. reload() forces a rebuild regardless of those conditions. All state is
 * guarded by sync, and any failure clears it so the next check reloads.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.engine.script.DummyBaseModel;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.comet.httpd.engine.script.js.JsDef;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * ModelCacheのスクリプト管理. <br>
 * <br>
 * 各種ModelのExtentions関連も含める.
 */
public class CacheModelScript {

	/** キャッシュテーブル名. **/
	private static final String CACHE_TABLE_NAME = "model";

	/** エンジン名.  **/
	protected static final String ENGINE_NAME = "js";

	/** スクリプト名.  **/
	protected static final String SCRIPT_NAME = "[models]";

	/** Modelの共通カスタマイズ名.  **/
	protected static final String MODEL_CUSTOM = "Custom.ms";

	/** モデルファイルの読み込み先ディレクトリ. **/
	private static final String READ_DIR = baseDir();

	/** モデル変更チェックタイミング.  **/
	private static final long CHECK_TIME = 30000L;

	/** ロガー.  **/
	private static final Log LOG = LogFactory.getLog(CacheModelScript.class);

	/** キャッシュ読み込み時間. **/
	private long beforeTime = -1L;

	/** モデル管理拡張スクリプト内容. **/
	private String modelCode = null;

	/**　ソーススクリプト.  **/
	private SrcScript srcScript = null;

	/** ModelManagerパッケージID.  **/
	private int packageId = -1;

	/** 同期オブジェクト. **/
	private final Object sync = new Object();

	/**
	 * コンストラクタ.
	 */
	public CacheModelScript() {
	}

	/** ファイナライズ. **/
	@Override
	protected void finalize() throws Exception {
		// Resets the load state.
		clear();
	}

	/**
	 * クリア.
	 */
	protected void clear() {
		synchronized(sync) {
			// With -1, the next timed check passes at once, because -1 + 30000 is below any
			// current time.
			beforeTime = -1L;
			modelCode = null;
			srcScript = null;
			packageId = -1;
		}
	}

	/**
	 * Modelを再読み込み.
	 * 
	 * @param wrapper
	 * @return
	 * @throws Exception
	 */
	public CacheTableWrapper reload(CacheTableWrapper wrapper)
		throws Exception {
		// A null wrapper is rejected before any locking.
		if(wrapper == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// The rebuild skips the database, package and timing checks that script() applies.
		try {
			synchronized(sync) {
				// 強制的にmodel読み込みを行う.
				readScript(wrapper);
			}
			return wrapper;
		}catch(Exception e) {
			// A failed rebuild resets the state, so the next script() call tries again.
			clear();
			throw e;
		}
	}

	/**
	 * スクリプトロード.
	 * 
	 * @param wrapper
	 * @return
	 * @throws Exception
	 */
	public CacheTableWrapper script(CacheTableWrapper wrapper)
		throws Exception {
		// 引数チェック.
		if(wrapper == null) {
			// A null wrapper is rejected before any locking.
			throw new IllegalArgumentException("引数は不正です");
		}

		// Example: after a load at t=100000, calls at t=120000 do nothing, while a call at
		// t=130000 re-checks the table and the listing.
		try {
			synchronized(sync) {
				// データベースが接続済みの場合のみ、model系を動作させる.
				if(GlobalManager.getValue("DBMS_POOL") != null) {
					// パッケージIDが変更されている場合は読み込み.
					if(packageId != -1 && packageId != JsDef.getDefaultPackageId()) {
						readScript(wrapper);
					}
					// 前回読み込みからチェック時間を経過した場合は、差分チェック処理.
					else if(beforeTime + CHECK_TIME <= System.currentTimeMillis()) {
						// テーブルからmodel関連の存在が無いかチェック.
						if(!wrapper.getCacheTable().isParent(CACHE_TABLE_NAME)) {
							// スクリプトを読み込み.
							readScript(wrapper);
						} else if(modelCode == null) {
							// スクリプトを読み込み.
							readScript(wrapper);
						} else if(!modelCode.equals(createModelMonitor())) {
							// modelに更新があったので読み込み.
							// スクリプトを読み込み.
							readScript(wrapper);
						}
					}
				}
			}
			// The same wrapper is returned whether or not a reload happened.
			return wrapper;
		}catch(Exception e) {
			// Any failure resets the state so the next call reloads from scratch.
			clear();
			throw e;
		}
	}

	/**
	 * ソーススクリプトを取得.
	 * 
	 * @return
	 */
	public SrcScript getSrcScript() {
		// Null until models have been loaded, and again after clear.
		SrcScript ret = null;
		synchronized(sync) {
			ret = srcScript;
		}
		return ret;
	}

	/**
	 * キャッシュ対象かチェック.
	 * 
	 * @param path
	 * @return
	 */
	public boolean isCache(String path) {
		// Only the exact name "[models]" (after trimming) counts as cached.
		if(path != null && (path = path.trim()).length() > 0 &&
			path.equals(SCRIPT_NAME)) {
			return true;
		}
		return false;		
	}

	/**
	 * modelの変更状態を監視するためのソースコードを生成.
	 * 
	 * @return
	 * @throws Exception
	 */
	private String createModelMonitor()
		throws Exception {
		// The listing string is rebuilt from the current directory contents on each check, and any
		// difference from the stored string triggers a reload.
		String[] models = ScriptDef.getUseScript(READ_DIR);
		return ScriptDef.getScriptManagerCode(models, READ_DIR + "/");
	}

	/**
	 * modelを書き込み.
	 * 
	 * @param model
	 * @param buf
	 * @throws Exception
	 */
	private void putModel(String model, StringBuilder buf)
		throws Exception {
		// モデルファイルを読み込み.
		buf.append("\n\n");
		// For model "User" this emits var User = baseModel("User"); followed by model/User.ms and
		// then model/UserCustom.ms if that file exists.
		buf.append("var ")
			.append(model)
			.append(" = baseModel(\"")
			.append(model)
			.append("\");\n");
		String modelScript = FileUtil.getFileByString(
			READ_DIR + "/" + model + ".ms", "UTF8");
		// A missing or whitespace-only model file adds only the declaration line.
		if(modelScript != null && (modelScript = modelScript.trim()).length() > 0) {
			buf.append(modelScript).append("\n");
		}
		modelScript = null;

		// 存在すれば独自カスタム拡張を読み込み.
		String custom = READ_DIR + "/" + model + MODEL_CUSTOM;
		// The per-model custom file is optional and is appended after the model's own source.
		if(FileUtil.isFileExists(custom)) {
			modelScript = 
				FileUtil.getFileByString(
					custom, "UTF8");
			if(modelScript != null && (modelScript = modelScript.trim()).length() > 0) {
				buf.append("\n")
					.append(modelScript)
					.append("\n");
			}
		}
	}

	/**
	 * スクリプトを読み込む.
	 * 
	 * @param wrapper
	 * @throws Exception
	 */
	private void readScript(CacheTableWrapper wrapper)
		throws Exception {

		// 対象読み込み対象のmodelを取得.
		String[] models = ScriptDef.getUseScript(READ_DIR);
		// 読み込み対象数があれば処理.
		if(models != null && models.length > 0) {
			// Modelの監視用コードを作成.
			String managerCode = ScriptDef.getScriptManagerCode(models, READ_DIR + "/");

			// Modelマネージャ内のすべてのmodelを読み込む.
			StringBuilder buf = new StringBuilder();
			// The package code is written first, and its id is kept so script() can detect a later
			// change.
			packageId = JsDef.pushDefaultPackage(buf);
			int len = models.length;
			// Every listed entry becomes a model except the custom files skipped below.
			for(int i = 0; i < len; i ++) {
				// Entries ending in "Custom" ("XCustom.ms") are not emitted as models on their own.
				if((models[i] + ScriptDef.SCRIPT_PLUS).endsWith(MODEL_CUSTOM)) {
					// 独自共通カスタマイズファイルは、出力しない.
					continue;
				}
				if(LOG.isDebugEnabled()) {
					LOG.debug(">read[model] - " + models[i]);
				}
				// Models are appended in the order the listing returns them.
				putModel(models[i], buf);
			}
			// スクリプトソースに追加.
			String script = buf.toString();
			buf = null;
			// The source is replaced before evaluation; if evaluation fails, clear() in the caller
			// resets it to null.
			srcScript = new SrcScript(script);

			// スクリプトエンジンを作成.
			ScriptEngineManager manager = new ScriptEngineManager();
			// A new engine is created for each rebuild.
			ScriptEngine engine = manager.getEngineByName(ENGINE_NAME);
			CacheTable cacheTable = wrapper.getCacheTable();

			// キャッシュ情報更新開始.
			cacheTable.waitByStartUpdate();
			// The update lock and append mode are released in finally even when evaluation fails.
			try {
				// 再読み込みの定義がすべて新しいbindingsに入るよう、前回の読み込み分を空の親に置き換える.
				cacheTable.putParent(CACHE_TABLE_NAME, new SimpleBindings());
				// キャッシュテーブルに追加するモードを変更.
				wrapper.setCacheAppend(true);

				// コンテキストを作成.
				Bindings bindings = new SimpleBindings(wrapper);
				// The model code is evaluated with a DummyBaseModel rather than a request's model.
				bindings.put("_$script$base_model", new DummyBaseModel());
	
				// スクリプトファイル名を設定.
				engine.put(ScriptEngine.FILENAME, SCRIPT_NAME);

				// スクリプトを評価.
				engine.eval(script, bindings);

				// バインディングオブジェクトを設定.
				bindings = cacheTable.getBindings();
				// The table's bindings after evaluation replace the empty placeholder under
				// "model".
				cacheTable.putParent(CACHE_TABLE_NAME, bindings);
			}
			finally {
				// キャッシュテーブルに追加するモードを変更.
				wrapper.setCacheAppend(false);
				// キャッシュ情報更新終了.
				cacheTable.exitUpdate();
			}
			// The listing is recorded only after evaluation succeeds, so the next timed check
			// compares against what was actually loaded.
			modelCode = managerCode;
			if(LOG.isDebugEnabled()) {
				LOG.debug("** model-cacheを読み込み");
			}
		} else {
			// With no models, the state is reset, and the null listing makes each later timed
			// check call readScript again.
			modelCode = null;
			packageId = -1;
		}
		// 読み込み準備完了.
		beforeTime = System.currentTimeMillis();
	}

	/**
	 * model格納先ディレクトリを取得.
	 * 
	 * @return
	 */
	private static final String baseDir() {
		// Resolved once when the class loads; a resolution failure leaves the directory null.
		try {
			return FileUtil.getFullPath("model/");
		} catch(Exception e) {
			return null;
		}
	}
}
