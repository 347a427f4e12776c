package org.seltanex.comet.net.nio;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * 送信データキュー.
 * <p>
 * 読み込み可能な状態(flip済み)のByteBufferを保持します.<br>
 * limitが0のByteBufferは送信終端を表します.
 * </p>
 */
public class WriteDataQueue {
	// キュー.
	private final LinkedList<ByteBuffer> list = new LinkedList<ByteBuffer>();

	/**
	 * 末尾に追加.
	 *
	 * @param buf
	 */
	public synchronized void append(ByteBuffer buf) {
		// The caller must pass a flipped buffer. A buffer with limit 0 queues the end marker.
		list.addLast(buf);
	}

	/**
	 * 先頭に追加.
	 *
	 * @param buf
	 */
	public synchronized void appendHead(ByteBuffer buf) {
		// Used to put back a partly sent buffer or the end marker, so they go out before anything
		// appended later.
		list.addFirst(buf);
	}

	/**
	 * 先頭を取得.
	 *
	 * @return ByteBuffer 先頭のデータが返されます.空の場合はnull.
	 */
	public synchronized ByteBuffer getQueue() {
		// Returns null instead of throwing when the queue is empty.
		return list.isEmpty() ? null : list.removeFirst();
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
	 * 破棄.
	 */
	public synchronized void destroy() {
		list.clear();
	}
}
