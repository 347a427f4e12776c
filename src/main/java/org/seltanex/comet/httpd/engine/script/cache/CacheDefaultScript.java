/*
 * Loads a fixed, ordered list of bundled JavaScript resources once into a shared CacheTable,
 * registered under the parent name "default". Each source is also kept as a SrcScript under a
 * "*"-prefixed name so it can be fetched later by that name. script() performs the load only when
 * the "default" parent is missing, and any failure clears everything so the next call starts again
 * from scratch. All mutable state is guarded by the sync object.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import java.util.Collections;
import java.util.HashMap;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.manager.GlobalManager;

/**
 * デフォルトスクリプトキャッシュ.
 */
public class CacheDefaultScript {
	/** ロガー.  **/
	private static final Log LOG = LogFactory.getLog(CacheDefaultScript.class);

	/** キャッシュテーブル名. **/
	private static final String CACHE_TABLE_NAME = "default";

	/** エンジン名.  **/
	protected static final String ENGINE_NAME = "js";

	/** デフォルトリスト要素名群.  **/
	private static final String[] LIST = new String[] {
		"org/seltanex/comet/httpd/engine/script/js/default.js",						// base_script.
		"org/seltanex/comet/httpd/engine/script/js/log.js",							// log.
		"org/seltanex/comet/httpd/engine/script/js/exception.js",					// exception.
		"org/seltanex/comet/httpd/engine/script/js/io.js",							// io.
		"org/seltanex/comet/httpd/engine/script/js/html.js",						// html.
		"org/seltanex/comet/httpd/engine/script/js/validate.js",					// validate.
		"org/seltanex/comet/httpd/engine/script/js/tag.js",							// tag.
		"org/seltanex/comet/httpd/engine/script/js/record.js",						// record.
		"org/seltanex/comet/httpd/engine/script/js/base_model.js",					// base_model.
		"org/seltanex/comet/httpd/engine/script/js/image.js",						// image.
		"org/seltanex/comet/httpd/engine/script/js/mdbm.js",						// mdbm.
		"org/seltanex/comet/httpd/engine/script/js/http_client.js",					// http_client.
		"org/seltanex/comet/httpd/engine/script/js/mail.js",						// mail.
		"org/seltanex/comet/httpd/engine/script/js/template.js",					// template.
		"org/seltanex/comet/httpd/engine/script/js/custom_object.js",				// custom_object.
		"org/seltanex/comet/httpd/engine/script/js/rpc.js",							// rpc.
		"org/seltanex/comet/httpd/engine/script/js/startup.js"						// startup.
	};

	/** デフォルトリスト要素が実際読み込まれる名前群.  **/
	private static final String[] LIST_NAME = new String[] {
		"*base_script",
		"*log",
		"*exception",
		"*io",
		"*html",
		"*validate",
		"*tag",
		"*record",
		"*base_model",
		"*image",
		"*mdbm",
		"*http_client",
		"*mail",
		"*template",
		"*custom_object",
		"*rpc",
		"*startup"
	};

	/** ヘッド文字列.  **/
	private static final String HEAD = "*";

	/** スクリプトキャッシュ. **/
	private final CacheTableWrapper wrapper = new CacheTableWrapper();

	/**　ソーススクリプト.  **/
	private HashMap<String, SrcScript> srcScripts = null;

	/** 同期オブジェクト. **/
	private final Object sync = new Object();

	/**
	 * コンストラクタ.
	 */
	public CacheDefaultScript() {
	}

	/** ファイナライズ. **/
	@Override
	protected void finalize() throws Exception {
		// Clears the cache table and the source map.
		clear();
	}

	/**
	 * クリア.
	 */
	protected void clear() {
		synchronized(sync) {
			// clearAll empties the whole table rather than only the "default" parent, so the next
			// script() call reloads.
			wrapper.getCacheTable().clearAll();
			// After this, getSrcScript returns null until the next load.
			srcScripts = null;
		}
	}

	/**
	 * スクリプトキャッシュロックラッパーを取得.
	 * 
	 * @return
	 */
	public CacheTableWrapper getCacheTableWrapper() {
		// Returns the shared wrapper without locking; it is the same object that script() returns.
		return wrapper;
	}

	/**
	 * スクリプトロード.
	 * 
	 * @return
	 * @throws Exception
	 */
	public CacheTableWrapper script()
		throws Exception {
		// Loading happens inside the lock, so concurrent first callers trigger only one load.
		try {
			CacheTableWrapper ret = null;
			synchronized(sync) {
				// スクリプトを読み込み.
				if(!wrapper.getCacheTable().isParent(CACHE_TABLE_NAME)) {
					// The "default" parent only goes missing before the first load or after clear,
					// which is what makes the load lazy.
					loadScripts();
				}
				ret = wrapper;
			}
			return ret;
		}catch(Exception e) {
			// A failed load clears both the table and the sources, so a half-filled cache is never
			// reused.
			clear();
			throw e;
		}
	}

	/**
	 * スクリプトファイル名からソーススクリプトを取得.
	 * 
	 * @param path
	 * @return
	 */
	public SrcScript getSrcScript(String path) {
		// キャッシュ対象で無い場合は処理しない.
		if(!isCache(path)) {
			// Names without the "*" prefix are never looked up, so "log" returns null while "*log"
			// can match.
			return null;
		}
		synchronized(sync) {
			if(srcScripts != null) {
				// Null before the first load or after clear.
				return srcScripts.get(path);
			}
			return null;
		}
	}

	/**
	 * キャッシュ対象かチェック.
	 * 
	 * @param path
	 * @return
	 */
	public boolean isCache(String path) {
		// The trim applies only to this check; getSrcScript still looks up the untrimmed string.
		if(path != null && (path = path.trim()).length() > 0 &&
			path.startsWith(HEAD)) {
			return true;
		}
		return false;		
	}

	/**
	 * スクリプトを読み込む.
	 * 
	 * @throws Exception
	 */
	private void loadScripts()
		throws Exception {
		// LIST and LIST_NAME are parallel arrays matched by index, so both must keep the same
		// length and order.
		int len = LIST.length;
		int i;
		// スクリプトエンジンを作成.
		ScriptEngineManager manager = new ScriptEngineManager();
		// A new engine is created for each load.
		ScriptEngine engine = manager.getEngineByName(ENGINE_NAME);
		CacheTable cacheTable = wrapper.getCacheTable();

		// キャッシュ情報更新開始.
		cacheTable.waitByStartUpdate();
		// Append mode and the update started above are both undone in finally, even when
		// evaluation fails.
		try {
			// キャッシュテーブルに追加するモードを変更.
			wrapper.setCacheAppend(true);

			// コンテキストを作成.
			Bindings bindings = new SimpleBindings(wrapper);
			// Every script is evaluated against this one bindings object, which is built over the
			// wrapper, so later scripts can use what earlier ones defined.
			bindings.put("_$script$context", null);
			bindings.put("_$$seltanex_comet_manager", GlobalManager.getInstance());
			bindings.put("_$startup$params", Collections.synchronizedMap(new HashMap<String, Object>()));

			// スクリプトを作成.
			srcScripts = new HashMap<String, SrcScript>();
			// The scripts are evaluated in array order, from base_script through to startup.
			for(i = 0; i < len; i ++) {
				if(LOG.isDebugEnabled()) {
					LOG.debug(">read[default] - " + LIST_NAME[i]);
				}
				// The source is stored before it is evaluated, so a script that fails to evaluate
				// still leaves its source in the map until clear runs.
				String script = ScriptDef.getScriptByResource(LIST[i]);
				srcScripts.put(LIST_NAME[i], new SrcScript(script));
				// スクリプトファイル名を設定.
				engine.put(ScriptEngine.FILENAME, LIST_NAME[i]);
				engine.eval(script, bindings);
			}

			// バインディングオブジェクトを設定.
			bindings = cacheTable.getBindings();
			// After all evaluations, the table's bindings are registered under "default", which is
			// the marker script() checks.
			cacheTable.putParent(CACHE_TABLE_NAME, bindings);
		}
		finally {
			// キャッシュテーブルに追加するモードを変更.
			wrapper.setCacheAppend(false);
			// キャッシュ情報更新終了.
			cacheTable.exitUpdate();
		}
		// Logged only after a successful load.
		if(LOG.isDebugEnabled()) {
			LOG.debug("** default-cacheを読み込み");
		}
	}
}
