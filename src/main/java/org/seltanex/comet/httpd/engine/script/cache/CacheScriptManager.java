/*
 * Merges three layers of cached scripts into one shared cache table and uses it as a script's
 * engine scope: the default library, the model scripts and any directories added with add. script
 * takes the CacheTableWrapper from the default library and asks the model layer, then each
 * directory, to script into it. The result becomes the context's bindings. executionByExitRequest
 * runs when a script ends, and reload refreshes the model and directory layers. The shared
 * instance is the one registered under SCRIPT_CACHE_MANAGER.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import java.util.ArrayList;

import javax.script.ScriptContext;
import javax.script.SimpleBindings;

import org.mozilla.javascript.Wrapper;
import org.seltanex.dbm.MDbm;
import org.seltanex.manager.GlobalManager;

/**
 * スクリプトキャッシュ管理.
 * <p>
 * デフォルトライブラリ(js)、model、[cacheScript] scriptのディレクトリのキャッシュを1つのキャッシュテーブルにまとめ、
 * 実行するスクリプトのグローバルスコープとして渡します.
 * </p>
 */
public class CacheScriptManager {

	/** デフォルトライブラリのキャッシュ. **/
	private final CacheDefaultScript defaultScript = new CacheDefaultScript();

	/** modelのキャッシュ. **/
	private final CacheModelScript modelScript = new CacheModelScript();

	/** ディレクトリ単位のキャッシュ群. **/
	private final ArrayList<CacheScriptByDirectorys> directorys = new ArrayList<CacheScriptByDirectorys>();

	/**
	 * コンストラクタ.
	 */
	public CacheScriptManager() {
	}

	/**
	 * オブジェクトを取得.
	 *
	 * @return CacheScriptManager 登録(SCRIPT_CACHE_MANAGER)されているオブジェクトが返されます.
	 */
	public static CacheScriptManager getInstance() {
		return (CacheScriptManager) GlobalManager.getValue("SCRIPT_CACHE_MANAGER");
	}

	/**
	 * キャッシュディレクトリを追加.
	 *
	 * @param name
	 *            カレントディレクトリ直下のディレクトリ名を設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void add(String name) throws Exception {
		// Directories are applied in the order they are added, so a later directory writes into
		// the table after the earlier ones.
		directorys.add(new CacheScriptByDirectorys(name));
	}

	/**
	 * キャッシュテーブルのラッパーを取得.
	 *
	 * @return CacheTableWrapper キャッシュテーブルのラッパーが返されます.
	 */
	public CacheTableWrapper getWrapper() {
		return defaultScript.getCacheTableWrapper();
	}

	/**
	 * キャッシュを読み込み(必要な場合は読み直し)、スクリプトコンテキストのグローバルスコープに設定.
	 *
	 * @param ctx
	 *            対象のスクリプトコンテキストを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void script(ScriptContext ctx) throws Exception {
		CacheTableWrapper w = defaultScript.script();
		modelScript.script(w);
		for (CacheScriptByDirectorys d : directorys) {
			d.script(w);
		}
		// The engine scope becomes a SimpleBindings over the wrapper, so script globals read and
		// write the shared cache table rather than a map owned by one context.
		ctx.setBindings(new SimpleBindings(w), ScriptContext.ENGINE_SCOPE);
	}

	/**
	 * スクリプト終了時の処理. 実行スレッドの変数を破棄し、スクリプトが開いたままのmdbmを閉じます.
	 */
	public void executionByExitRequest() {
		CacheTableWrapper w = getWrapper();
		// Values are copied to an array first so that closing cannot disturb iteration. Rhino
		// Wrapper objects are unwrapped so that an MDbm held through a JavaScript wrapper is also
		// found.
		for (Object o : w.getTable().values().toArray()) {
			if (o instanceof Wrapper) {
				o = ((Wrapper) o).unwrap();
			}
			if (o instanceof MDbm) {
				// A failed close is ignored so the remaining MDbm objects are still closed and
				// clearThread still runs.
				try {
					((MDbm) o).close();
				} catch (Exception e) {
				}
			}
		}
		w.clearThread();
	}

	/**
	 * modelとディレクトリのキャッシュを読み直し(デフォルトライブラリは未読み込みの場合のみ読み込み).
	 *
	 * @throws Exception
	 *             例外.
	 */
	public void reload() throws Exception {
		// modelやディレクトリのスクリプトはデフォルトライブラリを使うため、先に読み込む.
		CacheTableWrapper w = defaultScript.script();
		modelScript.reload(w);
		for (CacheScriptByDirectorys d : directorys) {
			d.reload(w);
		}
	}
}
