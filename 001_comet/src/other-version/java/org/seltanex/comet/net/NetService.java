/*
 * Starts and stops the HTTP service. open clamps the pool size and closes any previous run. It
 * then builds a plain server and an optional SSL server sharing one socket manager, an accept
 * thread for each, a receive thread with a keep-alive timer, and the worker pool. All workers
 * share the receive thread's queue and one sequence. If anything fails while building, what was
 * created is closed and the exception is rethrown.
 */
package org.seltanex.comet.net;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.SequenceSync;

/**
 * ネットワーク機能のサービス化.
 * 
 */
public class NetService {
	// ロガー.
	private static final Log LOG = LogFactory.getLog(NetService.class);

	/** 最小のスレッドプール. */
	private static final int MIN_POOL = 5;

	/** 最大のスレッドプール. */
	private static final int MAX_POOL = 500;

	// SSLサーバファクトリ.
	private SslServerFactory sslFactory = null;

	// accept連携.
	private HttpAcceptThread accept = null;

	// ssl-accept連携.
	private HttpAcceptThread sslAccept = null;

	// サーバーレシーブ.
	private NetReceiveThread server = null;

	// プールスレッド.
	private NetPoolThread[] pool = null;

	// シーケンス.
	private SequenceSync sequence = null;

	@Override
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * サービス実行.
	 * 
	 * @param executionObject
	 *            対象の処理コールバックオプションを設定します.
	 * @param opt
	 *            SSLを使用する場合は、設定します. これがnullの場合は、SSLは実行されません.
	 * @param maxConnect
	 *            対象の最大接続数を設定します.
	 * @param length
	 *            対象の処理スレッド数(処理接続数)を設定します.
	 * @param port
	 *            対象のポートを設定します.
	 */
	public void open(final HttpCallbackReceive executionObject, final SslOption opt, int maxConnect, final int length,
			final int port) throws Exception {
		open(executionObject, opt, maxConnect, length, null, port);
	}

	/**
	 * サービス実行.
	 * 
	 * @param executionObject
	 *            対象の処理コールバックオプションを設定します.
	 * @param opt
	 *            SSLを使用する場合は、設定します. これがnullの場合は、SSLは実行されません.
	 * @param maxConnect
	 *            対象の最大接続数を設定します.
	 * @param length
	 *            対象の処理スレッド数(処理接続数)を設定します.
	 * @param addr
	 *            対象のインターネットアドレスを設定します.
	 * @param port
	 *            対象のポートを設定します.
	 */
	public void open(final HttpCallbackReceive executionObject, final SslOption opt, int maxConnect, int length,
			final InetAddress addr, final int port) throws Exception {
		if (executionObject == null) {
			throw new IllegalArgumentException("対象条件は不正です");
		}
		int i;
		// A pool size of 3 becomes 5, and 1000 becomes 500.
		if (length <= MIN_POOL) {
			length = MIN_POOL;
		} else if (length >= MAX_POOL) {
			length = MAX_POOL;
		}

		// Any earlier run is shut down before its port is bound again.
		close();

		try {
			// sslCon stays -1 without an SslOption, so no SSL server is built.
			int sslCon = -1;

			if (opt != null) {
				// A quarter of the connections go to SSL, with at least one. For example, 100
				// splits into 25 SSL and 75 plain, and 2 splits into 1 and 1.
				sslCon = maxConnect / 4;
				if (sslCon <= 0) {
					sslCon = 1;
				}
				maxConnect -= sslCon;
			}

			// 通常のaccept系設定.
			HttpServer server = new NetServerImpl(addr, port, maxConnect);

			// httpマネージャ.
			HttpSocketManager manager = new HttpSocketManager();

			// accept連携.
			accept = new HttpAcceptThread(server, manager);

			// ssl用acceptを作成.
			if (sslCon > 0) {
				// SSLファクトリを作成.
				this.sslFactory = new SslServerFactory(opt);
				// The SSL server uses its own address and port from the option, not addr and port.
				server = new NetSslServerImpl(sslFactory, opt.getSslAddress(), opt.getSslPort(), sslCon);
				sslAccept = new HttpAcceptThread(server, manager);
			} else {
				sslFactory = null;
				sslAccept = null;
			}

			// シーケンス生成.
			sequence = new SequenceSync();

			// キープアライブ用のタイムアウト機能.
			KeepAliveTimerManager timerMan = new KeepAliveTimerManager();

			// サーバースレッド.
			this.server = new NetReceiveThread(timerMan, manager);

			// プールスレッド.
			pool = new NetPoolThread[length];
			for (i = 0; i < length; i++) {
				// Every worker takes from the same receive-thread queue and draws ids from one
				// sequence.
				pool[i] = new NetPoolThread(this.server.getUseQueue(), executionObject, sequence);
			}
		} catch (Exception e) {
			LOG.error("## error", e);
			close();
			throw e;
		}
	}

	/**
	 * 実行中のサービスを終了させる.
	 */
	public void close() {
		// Accepting stops first, then the receive thread, then the workers.
		if (accept != null) {
			accept.destroy();
		}
		if (sslAccept != null) {
			sslAccept.destroy();
		}
		if (server != null) {
			server.destroy();
		}
		if (pool != null) {
			int len = pool.length;
			for (int i = 0; i < len; i++) {
				if (pool[i] != null) {
					pool[i].destroy();
				}
				pool[i] = null;
			}
		}
		accept = null;
		server = null;
		pool = null;
		sslFactory = null;
	}

	/**
	 * サーバSSLファクトリを取得.
	 * 
	 * @return SslServerFactory ファクトリが返されます.
	 *         指定なしの場合は、nullが返されます.
	 */
	public SslServerFactory getSslServerFactory() {
		return sslFactory;
	}
}
