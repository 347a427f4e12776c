/*
 * Holds byte-array results in first-in, first-out order; every method locks the instance, so
 * threads calling putQueue and threads polling getQueue can share one queue.
 */
package org.seltanex.dbm.service.client;

import java.util.LinkedList;

/**
 * 実行結果にかかわるキュー.
 */
class ResultClientQueue {

	// 実行結果キュー.
	private LinkedList<byte[]> queue = null;

	// コンストラクタ.
	public ResultClientQueue() {
		queue = new LinkedList<byte[]>();
	}

	/**
	 * 解放.
	 */
	public synchronized void destroy() {
		if (queue != null) {
			queue.clear();
		}
	}

	/**
	 * キューにぶち込む.
	 *
	 * @param result
	 */
	public synchronized void putQueue(final byte[] result) {
		// Null and zero-length results are dropped, so a null from getQueue means the queue held
		// nothing.
		if (queue != null && result != null && result.length > 0) {
			queue.add(result);
		}
	}

	/**
	 * キューを取り出す.
	 *
	 * @return byte[] 値が取り出される。
	 */
	public synchronized byte[] getQueue() {
		if (queue != null && queue.size() > 0) {
			return queue.removeFirst();
		}
		return null;
	}

	/**
	 * このキューが使用中か取得.
	 *
	 * @return boolean [true]の場合、キューが使用中です.
	 */
	public synchronized boolean isUse() {
		return queue != null;
	}

}
