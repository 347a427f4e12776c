/*
 * Serves as the script engine's Map, layering bindings for each thread over a shared CacheTable.
 * Outside append mode, reads check the calling thread's bindings first and then the table, and put
 * and clear touch only the thread's bindings. This keeps values set by one thread out of the
 * shared cache. In append mode, which the script loader switches on during an update, reads and
 * writes go straight to the table, so evaluated definitions become cached. Most calls first wait
 * out an update held by another thread.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.SimpleBindings;

/**
 * キャッシュMapWrapperクラス.
 * 
 */
public class CacheTableWrapper implements Map<String, Object> {

	/** マネージャ先. **/
	private Map<String, Bindings> manager = null;
	/** 保持ののキャッシュテーブル. **/
	private CacheTable cacheTable = null;

	/** キャッシュ追記モード. **/
	private volatile boolean cacheAppend = false;

	/** 同期用. **/
	private final Object sync = new Object();

	/**
	 * コンストラクタ.
	 * 
	 */
	public CacheTableWrapper() {
		// The bindings for each thread are keyed by thread name in a synchronized map, and each
		// stays until clearThread removes it.
		this.manager = Collections.synchronizedMap(new HashMap<String, Bindings>());
		this.cacheTable = new CacheTable();
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param cacheTable
	 *            対象のキャッシュテーブルを設定します.
	 */
	public CacheTableWrapper(CacheTable cacheTable) throws Exception {
		if (cacheTable == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.manager = Collections.synchronizedMap(new HashMap<String, Bindings>());
		// The given table is used as is, so several wrappers can share one cache.
		this.cacheTable = cacheTable;
	}

	/**
	 * キャッシュテーブルを取得.
	 * 
	 * @return CacheTable キャッシュテーブルが返されます.
	 */
	public CacheTable getCacheTable() {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();
		return cacheTable;
	}

	/**
	 * スレッドクリア.
	 * 
	 */
	public void clearThread() {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();

		// Discards this thread's bindings. Without this, a later task running on a thread with the
		// same name would see the values left behind.
		manager.remove(Thread.currentThread().getName());
	}

	/**
	 * キャッシュ追記モード設定.
	 * 
	 * @param mode
	 *            キャッシュモードを設定します.
	 */
	public void setCacheAppend(boolean mode) {
		synchronized (sync) {
			// The flag belongs to the wrapper, not to a thread, so while it is on every thread's
			// calls go straight to the table.
			this.cacheAppend = mode;
		}
	}

	/**
	 * キャッシュ追記モードかチェック.
	 * 
	 * @return boolean [true]の場合、追記モードです.
	 */
	public boolean isCacheAppend() {
		boolean ret = false;
		synchronized (sync) {
			ret = this.cacheAppend;
		}
		return ret;
	}

	/**
	 * 全てのKey値を取得.
	 * 
	 * @return Object[] キーテーブルが返されます.
	 */
	public Object[] getAllKey() {
		// Combines the table's keys, collected without waiting for an update, with this thread's
		// keys. getTable creates empty bindings for the thread if none exist.
		HashSet<String> keys = cacheTable.getAllKey();
		Bindings bin = getTable();
		if (bin == null || bin.size() <= 0) {
			return keys.toArray();
		}
		Object[] o = bin.keySet().toArray();
		int len = o.length;
		for (int i = 0; i < len; i++) {
			keys.add((String) o[i]);
		}
		return keys.toArray();
	}

	// Mapによる対応...

	@Override
	public void clear() {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();
		// Only this thread's bindings are cleared; the shared table is untouched.
		getTable().clear();
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
	}

	@Override
	public int size() {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();
		if (isCacheAppend()) {
			return cacheTable.size();
		}
		// Adds both sizes, so a key set both locally and in the table is counted twice.
		return getTable().size() + cacheTable.size();
	}

	@Override
	public boolean isEmpty() {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();
		if (isCacheAppend()) {
			return cacheTable.isEmpty();
		}
		if (getTable().isEmpty()) {
			return cacheTable.isEmpty();
		}
		return false;
	}

	@Override
	public boolean containsKey(Object key) {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();
		if (isCacheAppend()) {
			return cacheTable.containsKey(key);
		}
		if (getTable().containsKey(key)) {
			return true;
		}
		if (cacheTable.containsKey(key)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();
		if (isCacheAppend()) {
			return cacheTable.containsValue(value);
		}
		if (getTable().containsValue(value)) {
			return true;
		}
		if (cacheTable.containsValue(value)) {
			return true;
		}
		return false;
	}

	@Override
	public Object get(Object key) {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();
		if (isCacheAppend()) {
			return cacheTable.get(key);
		}
		// A thread-local value shadows the table's value. A missing or null local value falls
		// through to the table.
		Object o = getTable().get(key);
		if (o != null) {
			return o;
		}
		return cacheTable.get(key);
	}

	@Override
	public Object put(String key, Object value) {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();
		if (isCacheAppend()) {
			return cacheTable.put(key, value);
		}
		// Outside append mode the value stays local to the thread and shadows any table value with
		// the same key for that thread only.
		return getTable().put(key, value);
	}

	@Override
	public Object remove(Object key) {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();
		// Always removes from this thread's bindings, even in append mode. Table entries are never
		// removed through the wrapper.
		return getTable().remove(key);
	}

	@Override
	public Set<String> keySet() {
		// 一応スレッドは[update]品チェック対象とする.
		cacheTable.waitUpdate();
		if (isCacheAppend()) {
			return cacheTable.keySet();
		}
		// cacheTable.keySet returns a new set, so adding the local keys to it leaves the table
		// unchanged.
		Set<String> ret = cacheTable.keySet();
		ret.addAll(getTable().keySet());
		return ret;
	}

	@Override
	public Collection<Object> values() {
		return CacheTable.toMap(this).values();
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return CacheTable.toMap(this).entrySet();
	}

	public boolean equals(Map<String, Object> o) {
		return false;
	}

	@Override
	public int hashCode() {
		return 1;
	}

	// スレッド単位でテーブル管理.
	synchronized Bindings getTable() {
		// Synchronized on the wrapper, so two first calls from the same thread name cannot create
		// two bindings.
		String name = Thread.currentThread().getName();
		Bindings ret = manager.get(name);
		if (ret == null) {
			ret = new SimpleBindings();
			manager.put(name, ret);
		}
		return ret;
	}
}
