/*
 * Worker that takes one session at a time from the receive queue, reads exactly one
 * length-prefixed frame, runs it or records a heartbeat reply, and hands the session back to the
 * SocketManager for its next request. Any exception destroys that session. The thread starts
 * itself as a daemon in the constructor.
 */
package org.seltanex.dbm.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.seltanex.util.ConvertParam;

/**
 * 受信キューのセッションから1リクエストを受信して実行する、プールスレッド.
 */
class PoolThread extends Thread {
	/** ウェイトタイム. **/
	private static final long WAIT = 5L;

	/** 受信最大長. **/
	private static final int MAX_LENGTH = 0x10000000;

	// スレッド停止の判別用.
	private volatile boolean stopFlag = true;

	// 受信対象となるセッション管理.
	private SocketManager man = null;

	// 受信キュー.
	private ReceiveQueue queue = null;

	/**
	 * コンストラクタ.
	 *
	 * @param man
	 *            セッション管理を設定します.
	 * @param queue
	 *            受信キューを設定します.
	 */
	public PoolThread(final SocketManager man, final ReceiveQueue queue) {
		if (man == null || man.isClosed() || queue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.man = man;
		this.queue = queue;
		// Cleared before start so run does not exit straight away.
		stopFlag = false;
		this.setDaemon(true);
		this.start();
	}

	/**
	 * 廃棄処理.
	 */
	public void destroy() {
		// Only sets the flag; the thread ends after its current request or sleep.
		stopFlag = true;
	}

	/**
	 * スレッド実行.
	 */
	public void run() {
		while (!stopFlag) {
			final DbmSession s = queue.getQueue();
			// With nothing queued the thread sleeps 5 ms; an interrupt ends the thread.
			if (s == null) {
				try {
					Thread.sleep(WAIT);
				} catch (InterruptedException ie) {
					break;
				}
				continue;
			}
			try {
				final byte[] frame = receive(s.inputStream());
				if (frame == null) {
					// ハートビートの応答.
					s.successHeartBeat();
				} else {
					ExecutionMDbm.execution(frame, s);
				}
				if (!s.isClosed()) {
					man.append(s);
				}
			} catch (Exception e) {
				s.destroy();
			}
		}
	}

	/**
	 * 1リクエストを受信.
	 *
	 * @param in
	 *            受信ストリームを設定します.
	 * @return byte[] 長さ情報を含むリクエストが返されます. ハートビートの応答の場合はnull.
	 * @exception Exception
	 *                例外.
	 */
	private static final byte[] receive(final InputStream in) throws Exception {
		final DataInputStream din = new DataInputStream(in);
		final byte[] head = new byte[4];
		din.readFully(head);
		final int len = ConvertParam.convertInt(0, head);
		// The length includes its own 4 bytes: 0 is a heartbeat reply, 1 to 3 are invalid, and a
		// length of 12 reads 8 more bytes after the header.
		if (len == 0) {
			return null;
		} else if (len < 4 || len > MAX_LENGTH) {
			throw new IOException("不正な長さ情報です(" + len + ")");
		}
		final byte[] ret = new byte[len];
		System.arraycopy(head, 0, ret, 0, 4);
		din.readFully(ret, 4, len - 4);
		return ret;
	}
}
