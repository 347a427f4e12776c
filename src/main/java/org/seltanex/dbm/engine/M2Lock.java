/*
 * Keeps a set of held codes so that work on one code is serialised. lock polls every 5 ms until
 * the code is absent and then adds it; unlock removes it.
 */
package org.seltanex.dbm.engine;

import java.util.HashSet;

/**
 * 指定コード中のロック処理.
 */
class M2Lock {
	private static final long SLEEP_TIME = 5L;
	private HashSet<Integer> manager = null;
	
	/**
	 * コンストラクタ.
	 */
	public M2Lock() {
		manager = new HashSet<Integer>();
	}
	
	/**
	 * ロック.
	 * 
	 * @param code
	 * @throws InterruptedException
	 */
	public void lock(int code) throws InterruptedException {
		Integer key = new Integer(code & MDbmEnv.HASH);
		while(true) {
			synchronized(this) {
				if(!manager.contains(key)) {
					manager.add(key);
					break;
				}
			}
			// Sleeping outside the monitor lets unlock run in the meantime.
			Thread.sleep(SLEEP_TIME);
		}
	}
	
	/**
	 * アンロック.
	 * 
	 * @param code
	 */
	public void unlock(int code) {
		Integer key = new Integer(code & MDbmEnv.HASH);
		synchronized(this) {
			manager.remove(key);
		}
	}
}
