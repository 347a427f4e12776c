/*
 * Builds and owns the server side of the DBM service: a socket manager, a receive queue, an accept
 * thread, a receive thread and an array of pool threads. All the threads share the one socket
 * manager, and the receive and pool threads also share the one queue. Construction fails unless
 * MDbmManager is already open, and a failure part way through tears down whatever was already
 * built before the exception is rethrown. destroy checks each part for null before stopping it, so
 * it can run on a partly built server and can be called again.
 */
package org.seltanex.dbm.service;

import java.io.IOException;
import java.net.InetAddress;

import org.seltanex.dbm.MDbmManager;

/**
 * サーバ処理.
 */
public class MDbmServer {
	// 最低プールスレッド数.
	private static final int MIN_POOL = 1;
	// 最大プールスレッド数.
	private static final int MAX_POOL = 127;

	// 接続情報管理.
	private SocketManager conns = null;

	// 受信キュー.
	private ReceiveQueue queue = null;

	// 受付スレッド.
	private AcceptThread accepts = null;

	// 受信スレッド.
	private ReceiveThread receives = null;

	// プール（実行スレッド）.
	private PoolThread[] pools = null;

	// コンストラクタ.
	private MDbmServer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param addr
	 * @param port
	 * @param backlog
	 * @param pool
	 *            実際に受信時の処理を実行する Pool Thread の数を設定します(MIN_POOL～MAX_POOL).
	 * @throws Exception
	 */
	public MDbmServer(final InetAddress addr, final int port, final int backlog, int pool) throws Exception {
		// 開始されていない場合は例外.
		if(MDbmManager.getInstance().isClose()) {
			throw new IOException("SeltanexDbmは開始していません");
		}

		// poolの数を制限.
		if (pool <= MIN_POOL)
			pool = MIN_POOL;
		if (pool >= MAX_POOL)
			pool = MAX_POOL;

		try {
			// 接続情報管理を生成.
			conns = new SocketManager(addr, port, backlog);

			// 受信キュー生成.
			queue = new ReceiveQueue();

			// 受付スレッド.
			accepts = new AcceptThread(conns);

			// 受信スレッドを生成.
			receives = new ReceiveThread(conns, queue);

			// プール(実行スレッド)を生成.
			pools = new PoolThread[pool];
			// Every pool thread is given the same manager and queue as the receive thread, so
			// sessions queued by the receive thread are shared among all of them.
			for (int i = 0; i < pool; i++) {
				pools[i] = new PoolThread(conns, queue);
			}

		} catch (final Exception ee) {
			// 例外の場合は切断.
			destroy();

			// 例外を発生させる.
			throw ee;
		}
	}

	/**
	 * ファイナルライザ.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 廃棄処理.
	 * 
	 */
	public void destroy() {
		// The socket manager is destroyed first, and the queue is cleared only after every thread
		// has been told to stop.
		if (conns != null)
			conns.destroy();

		if (accepts != null)
			accepts.destroy();

		if (receives != null)
			receives.destroy();

		// プールの各スレッドを停止.
		if (pools != null) {
			final int len = pools.length;
			for (int i = 0; i < len; i++) {
				if (pools[i] != null)
					pools[i].destroy();
			}
		}

		// 受信キューを廃棄.
		if (queue != null)
			queue.destroy();

	}

	/**
	 * サーバー側のInetAddressを取得します.
	 *
	 * @return InetAddress サーバー側のInetAddressを取得します.
	 */
	public InetAddress getInetAddress() {
		// Returns null, and getLocalPort and size return -1, when no socket manager was built.
		if (conns != null) {
			return conns.getServerSocket().getInetAddress();
		}
		return null;
	}

	/**
	 * サーバー側のポート番号を取得します.
	 * 
	 * @return int ポート番号を取得します .
	 */
	public int getLocalPort() {
		if (conns != null) {
			return conns.getServerSocket().getLocalPort();
		}
		return -1;
	}

	/**
	 * 現在の接続数.
	 * 
	 * @return 接続数が返されます.
	 */
	public int size() {
		if (conns != null) {
			return conns.size();
		}
		return -1;
	}

	/**
	 * 利用可能か判別.
	 * 
	 * @return boolean [true]の場合、利用可能です.
	 */
	public boolean isUse() {
		// いずれかの処理がnullの場合はfalseを返す.
		if (conns != null && queue != null && accepts != null && receives != null && pools != null) {
			// Even with all five parts present, this reports false once the socket manager is
			// closed.
			if (conns.isClosed())
				return false;
		} else {
			return false;
		}
		return true;
	}
}
