package org.seltanex.comet.net.nio;

import java.util.LinkedList;

/**
 * 読み込み待ち登録キュー.
 */
class IsReadQueue {
	// キュー.
	private final LinkedList<NioElement> list = new LinkedList<NioElement>();

	/**
	 * 要素を追加.
	 *
	 * @param element
	 */
	public synchronized void append(NioElement element) {
		list.addLast(element);
	}

	/**
	 * 要素数を取得.
	 *
	 * @return int 要素数が返されます.
	 */
	public synchronized int size() {
		return list.size();
	}

	/**
	 * 要素を取得.
	 *
	 * @return NioElement 要素が返されます.空の場合はnull.
	 */
	public synchronized NioElement getQueue() {
		// An empty queue gives null instead of throwing, so callers can poll without checking the
		// size first.
		return list.isEmpty() ? null : list.removeFirst();
	}
}
