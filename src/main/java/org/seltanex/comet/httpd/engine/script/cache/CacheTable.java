/*
 * Presents one Map view over several named parent Bindings plus one output Bindings, and guards it
 * with an update lock owned by thread name. Reads search the parents in sorted name order, then
 * the output bindings. put writes into the first parent that already holds the key, otherwise into
 * output bindings created on demand. While one thread holds the update lock, every other thread's
 * Map call spins in waitUpdate, but the owner passes through. Both exitUpdate and getBindings drop
 * the output bindings, so an updater must collect them with getBindings before it calls
 * exitUpdate.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.SimpleBindings;

/**
 * 複数のBindingsを連結させるキャッシュテーブル.
 */
public class CacheTable implements Map<String, Object> {
	/** 連結先のキャッシュ群. **/
	private HashMap<String, Bindings> marge = null;
	/** 新規出力用のバインディング. **/
	private Bindings bindings = null;

	/** 同期用. **/
	private final Object sync = new Object();

	/** 更新中かチェック. **/
	private volatile boolean updateTo = false;

	/** 更新中のスレッド名. **/
	private String updateThreadName = null;

	/** 同期用. **/
	private final Object updateSync = new Object();

	/**
	 * コンストラクタ.
	 * 
	 */
	public CacheTable() {

	}

	/**
	 * 更新ロックが解除されるまで待機待ち.
	 * 
	 */
	public void waitByStartUpdate() {
		try {
			// Tries to take the lock, and between attempts sleeps 30 ms and then waits while
			// another thread is updating.
			for (; startUpdate() == false;) {
				Thread.sleep(30L);
				waitUpdate();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 更新開始処理.
	 * 
	 */
	public boolean startUpdate() {
		synchronized (updateSync) {
			// Ownership is the current thread's name. The call returns false without any change
			// while any name is recorded.
			if (updateThreadName != null) {
				return false;
			}
			updateTo = true;
			updateThreadName = Thread.currentThread().getName();
			return true;
		}
	}

	/**
	 * 更新終了処理.
	 * 
	 */
	public void exitUpdate() {
		synchronized (updateSync) {
			// Only the thread whose name was recorded releases the lock, and releasing it also
			// discards the output bindings. Calls from other threads do nothing.
			if (updateThreadName != null && updateThreadName.equals(Thread.currentThread().getName())) {
				updateTo = false;
				updateThreadName = null;
				synchronized (sync) {
					bindings = null;
				}
			}
		}
	}

	/**
	 * 更新中の場合.
	 * 
	 * @return boolean [true]の場合、更新中です.
	 */
	public boolean isUpdate() {
		boolean ret = false;
		synchronized (updateSync) {
			if (updateThreadName != null && updateThreadName.equals(Thread.currentThread().getName())) {
				// The owner sees false, so its own calls to putParent, getBindings and the Map
				// methods do not block during its update.
				return false;
			}
			ret = updateTo;
		}
		return ret;
	}

	/**
	 * 更新ロックが解除されるまで待機待ち.
	 * 
	 */
	public void waitUpdate() {
		try {
			// Polls every 30 ms until no other thread holds the update lock.
			for (; isUpdate();) {
				Thread.sleep(30L);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 全てオブジェクトを破棄.
	 * 
	 */
	public void clearAll() {
		// 更新中はロック.
		waitUpdate();
		synchronized (sync) {
			// Drops all parents and the output bindings, so the table is empty until putParent or
			// put adds entries again.
			this.marge = null;
			this.bindings = null;
		}
	}

	/**
	 * bindingsを破棄.
	 * 
	 */
	public void clearBindings() {
		// 更新中はロック.
		waitUpdate();
		synchronized (sync) {
			this.bindings = null;
		}
	}

	/**
	 * bindingsを取得.
	 * 
	 * @return Bindings bindingsが返されます.
	 */
	public Bindings getBindings() {
		// 更新中はロック.
		waitUpdate();
		Bindings ret = null;
		synchronized (sync) {
			// Hands over the output bindings and detaches them. A second call returns null until a
			// put creates new ones.
			ret = this.bindings;
			bindings = null;
		}
		return ret;
	}

	/**
	 * 添え字付きのbindingsを登録.
	 * 
	 * @param name
	 *            対象のキャッシュ名を設定します.
	 * @param value
	 *            対象のbindingsを設定します.
	 */
	public void putParent(String name, Bindings value) {
		// 更新中はロック.
		waitUpdate();
		// 引数チェック.
		if (name == null || value == null || (name = name.trim()).length() <= 0) {
			// A null value or a null or blank name is silently ignored.
			return;
		}
		synchronized (sync) {
			if (marge == null) {
				marge = new HashMap<String, Bindings>();
			}
			// Names are trimmed and lower-cased, so "Lib" and "lib" share one entry, and a second
			// put under the same name replaces the first.
			name = name.toLowerCase();
			marge.put(name, value);
		}
	}

	/**
	 * 対象の親がキャッシュ済かチェック.
	 * 
	 * @param name
	 *            対象のキャッシュ名を設定します.
	 * @return boolean [true]の場合、キャッシュ済です.
	 */
	public boolean isParent(String name) {
		// 更新中はロック.
		waitUpdate();
		// 引数チェック.
		if (name == null || (name = name.trim()).length() <= 0) {
			// マージ対象がNULLの場合、キャッシュ済みとする.
			return true;
		}
		boolean ret = false;
		synchronized (sync) {
			if (marge == null) {
				marge = new HashMap<String, Bindings>();
			}
			name = name.toLowerCase();
			// An entry counts as cached only if its bindings are non-null. The name is normalised
			// the same way as in putParent.
			if (marge.get(name) == null) {
				ret = false;
			} else {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * このキャッシュテーブル全てのキー名を取得.
	 * 
	 * @return HashSet<String> キーリストが返されます.
	 */
	protected HashSet<String> getAllKey() {
		HashSet<String> ret = new HashSet<String>();
		// Does not wait for an update. Collects the keys of every parent and of the output
		// bindings into a new set.
		synchronized (sync) {
			Object[] names = getNames();
			if (names != null) {
				int len = names.length;
				for (int i = 0; i < len; i++) {
					Bindings m = marge.get(names[i]);
					if (m != null && m.size() > 0) {
						int lenJ = m.size();
						Object[] nms = m.keySet().toArray();
						for (int j = 0; j < lenJ; j++) {
							ret.add((String) nms[j]);
						}
					}
				}
			}
			if (bindings != null) {
				ret.addAll(bindings.keySet());
			}
		}
		return ret;
	}

	// Mapによる対応...

	@Override
	public void clear() {
		// Only the output bindings are dropped; the parents remain.
		clearBindings();
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
	}

	@Override
	public int size() {
		// 更新中はロック.
		waitUpdate();
		// Sums the parent sizes and the output size. A key present in two parents is counted
		// twice.
		int ret = 0;
		synchronized (sync) {
			Object[] names = getNames();
			if (names != null) {
				int len = names.length;
				for (int i = 0; i < len; i++) {
					Bindings b = marge.get(names[i]);
					if (b != null) {
						ret += b.size();
					}
				}
			}
			if (bindings != null) {
				ret += bindings.size();
			}
		}
		return ret;
	}

	@Override
	public boolean isEmpty() {
		// 親や出力用のbindingsがあっても、値がなければ空(sizeで更新中はロック).
		return size() <= 0;
	}

	@Override
	public boolean containsKey(Object key) {
		// 更新中はロック.
		waitUpdate();
		synchronized (sync) {
			Object[] names = getNames();
			if (names != null) {
				int len = names.length;
				for (int i = 0; i < len; i++) {
					Bindings b = marge.get(names[i]);
					if (b != null && b.containsKey(key)) {
						return true;
					}
				}
			}
			if (bindings != null && bindings.containsKey(key)) {
				return true;
			}
			return false;
		}
	}

	@Override
	public boolean containsValue(Object value) {
		// 更新中はロック.
		waitUpdate();
		synchronized (sync) {
			Object[] names = getNames();
			if (names != null) {
				int len = names.length;
				for (int i = 0; i < len; i++) {
					Bindings b = marge.get(names[i]);
					if (b != null && b.containsValue(value)) {
						return true;
					}
				}
			}
			if (bindings != null && bindings.containsValue(value)) {
				return true;
			}
			return false;
		}
	}

	@Override
	public Object get(Object key) {
		// 更新中はロック.
		waitUpdate();
		// The first non-null value in sorted parent order wins: if parents "a" and "b" both define
		// f, the value from "a" is returned. Parent entries holding null are skipped, and the
		// output bindings are consulted last.
		synchronized (sync) {
			Object[] names = getNames();
			if (names != null) {
				int len = names.length;
				for (int i = 0; i < len; i++) {
					Bindings b = marge.get(names[i]);
					if (b != null) {
						Object o = b.get(key);
						if (o != null) {
							return o;
						}
					}
				}
			}
			if (bindings != null) {
				return bindings.get(key);
			}
			return null;
		}
	}

	@Override
	public Object put(String key, Object value) {
		// 更新中はロック.
		waitUpdate();
		// Overwrites the value in the first parent that contains the key. Otherwise the value goes
		// into the output bindings, which are created lazily, and the previous value is returned.
		synchronized (sync) {
			Object[] names = getNames();
			if (names != null) {
				int len = names.length;
				for (int i = 0; i < len; i++) {
					Bindings b = marge.get(names[i]);
					if (b != null && b.containsKey(key)) {
						return b.put(key, value);
					}
				}
			}
			if (bindings != null) {
				return bindings.put(key, value);
			}
			this.bindings = new SimpleBindings();
			return this.bindings.put(key, value);
		}
	}

	@Override
	public Object remove(Object key) {
		// 更新中はロック.
		waitUpdate();
		// Removes from the first parent, in sorted order, that contains the key, otherwise from
		// the output bindings.
		synchronized (sync) {
			Object[] names = getNames();
			if (names != null) {
				int len = names.length;
				for (int i = 0; i < len; i++) {
					Bindings b = marge.get(names[i]);
					if (b != null && b.containsKey(key)) {
						return b.remove(key);
					}
				}
			}
			if (bindings != null && bindings.containsKey(key)) {
				return bindings.remove(key);
			}
			return null;
		}
	}

	@Override
	public Set<String> keySet() {
		// 更新中はロック.
		waitUpdate();
		// Returns a new set, so changes to it do not affect the table.
		HashSet<String> ret = getAllKey();
		synchronized (sync) {
			if (bindings != null) {
				ret.addAll(bindings.keySet());
			}
		}
		return ret;
	}

	@Override
	public Collection<Object> values() {
		// values and entrySet are snapshots built by toMap, not live views.
		return toMap(this).values();
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return toMap(this).entrySet();
	}

	// 全ての値をコピーしたMapを取得.
	static HashMap<String, Object> toMap(Map<String, Object> map) {
		// Copies through keySet and get, so a key found in several parents takes the first
		// parent's value.
		HashMap<String, Object> ret = new HashMap<String, Object>();
		for (String key : map.keySet()) {
			ret.put(key, map.get(key));
		}
		return ret;
	}

	public boolean equals(Map<String, Object> o) {
		return false;
	}

	@Override
	public int hashCode() {
		return 1;
	}

	// 接続先のキーリストを取得.
	private Object[] getNames() {
		// Returns the parent names sorted, which gives a fixed search order, or null when there
		// are no parents. Callers hold sync while they use the result.
		if (marge == null || marge.size() <= 0) {
			return null;
		}
		Object[] names = marge.keySet().toArray();
		Arrays.sort(names);
		return names;
	}
}
