/*
 * First-in first-out hand-off of sessions between threads. Every method locks the queue object,
 * append silently drops null or closed sessions, and getQueue never waits but returns null when
 * the queue is empty.
 */
package org.seltanex.dbm.service;

import java.util.LinkedList;

/**
 * 受信キュー.
 */
class ReceiveQueue {
	// 受信するキュー.
	private LinkedList<DbmSession> queue = null;

	/**
	 * コンストラクタ.
	 * 
	 */
	public ReceiveQueue() {
		queue = new LinkedList<DbmSession>();
	}

	/**
	 * 廃棄処理.
	 */
	public synchronized void destroy() {
		if (queue != null) {
			queue.clear();
		}
	}

	/**
	 * 追加.
	 * 
	 * @param s
	 */
	public synchronized void append(final DbmSession s) {
		if (queue == null)
			return;
		else if (s == null) {
			return;
		} else if (!s.isClosed()) {
			queue.add(s);
		} else {
			return;
		}
	}

	/**
	 * キューを取得.
	 * 
	 * @return 先頭のセッション. 存在しない場合はnull.
	 */
	public synchronized DbmSession getQueue() {
		if (queue == null || queue.size() <= 0)
			return null;
		// Removes the oldest session as it is returned, so each session goes to exactly one
		// caller.
		return queue.removeFirst();
	}
}
