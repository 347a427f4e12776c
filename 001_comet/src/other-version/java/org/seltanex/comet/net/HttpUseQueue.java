/*
 * Holds reusable HttpSocket objects in first-in, first-out order, with every method synchronized
 * on the instance. append adds only open sockets to the tail, getQueue takes from the head or
 * returns null when empty, and destroy only empties the queue, which stays usable afterwards.
 */
package org.seltanex.comet.net;

import java.util.LinkedList;

import org.seltanex.comet.httpd.HttpSocket;

/**
 * 再利用のソケットを管理します.
 * 
 */
public class HttpUseQueue {
	private LinkedList<HttpSocket> queue = null;

	/**
	 * コンストラクタ.
	 */
	public HttpUseQueue() {
		queue = new LinkedList<HttpSocket>();
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		if (queue != null) {
			queue.clear();
		}
	}

	/**
	 * 再利用のソケット情報を追加.
	 * 
	 * @param accept
	 */
	public synchronized void append(HttpSocket accept) {
		if (queue != null && accept != null && accept.isClosed() == false) {
			queue.add(accept);
		}
	}

	/**
	 * オブジェクト取得.
	 * @return
	 */
	public synchronized HttpSocket getQueue() {
		if (queue != null && queue.size() > 0) {
			return queue.removeFirst();
		}
		return null;
	}
}
