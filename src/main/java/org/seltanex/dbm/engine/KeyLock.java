package org.seltanex.dbm.engine;

import java.util.HashSet;

/**
 * キー単位の排他制御.
 *
 * 同じHash位置になるキーは、1スレッドずつ処理されます.
 * 再入はできません.
 */
class KeyLock {
	// ロック中のHash位置.
	private final HashSet<Integer> manager = new HashSet<Integer>();

	/**
	 * ロック.
	 *
	 * @param key
	 *            対象のキーを設定します.
	 * @exception InterruptedException
	 *                割り込み例外.
	 */
	public void lock(final byte[] key) throws InterruptedException {
		final Integer code = code(key);
		synchronized (manager) {
			// Locking is per bucket, so different keys in one bucket also wait for each other. A
			// thread that locks its own bucket twice waits forever.
			while (manager.contains(code)) {
				manager.wait();
			}
			manager.add(code);
		}
	}

	/**
	 * アンロック.
	 *
	 * @param key
	 *            対象のキーを設定します.
	 */
	public void unlock(final byte[] key) {
		final Integer code = code(key);
		synchronized (manager) {
			manager.remove(code);
			// notifyAll is used because waiters may be waiting on other buckets.
			manager.notifyAll();
		}
	}

	/**
	 * キーのHash位置を取得.
	 *
	 * @param key
	 *            対象のキーを設定します.
	 * @return Integer Hash位置(MKeyと同じ位置)が返されます.
	 */
	private static final Integer code(final byte[] key) {
		// nullの引数チェックはロック後に呼び出し元で行う.
		if (key == null) {
			// A null key maps to bucket 0, so lock and unlock still pair up.
			return 0;
		}
		return FnvHash.fnv32a(key) & (MHash.MAX_HASH_SIZE - 1);
	}
}
