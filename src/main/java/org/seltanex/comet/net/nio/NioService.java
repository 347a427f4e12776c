/*
 * Starts the HTTP acceptor and, when one is given, the SSL acceptor, along with a pool of worker
 * threads. open closes any earlier set, limits the pool size to between 5 and 500, and creates one
 * ReceiveLinkQueue and one SequenceSync that all pool threads and both servers share. If
 * construction fails partway, close releases whatever was built and the exception is rethrown.
 */
package org.seltanex.comet.net.nio;

import java.nio.channels.ServerSocketChannel;

import org.seltanex.comet.net.NetServerImpl;
import org.seltanex.comet.net.NetSslServerImpl;
import org.seltanex.util.SequenceSync;

/**
 * NIOサービス.
 * <p>
 * HTTP(と、指定時はSSL)の受付サーバと、リクエストを実行するプールスレッドを起動します.
 * </p>
 */
public class NioService {
	// プールスレッドの最小数.
	private static final int MIN_POOL = 5;

	// プールスレッドの最大数.
	private static final int MAX_POOL = 500;

	// TCPサーバ.
	private NioTcpServer tcp = null;

	// SSLサーバ.
	private NioSslServer ssl = null;

	// プールスレッド.
	private NioPoolThread[] pools = null;

	/**
	 * コンストラクタ.
	 */
	public NioService() {
	}

	/**
	 * オープン.
	 *
	 * @param call
	 *            リクエスト実行コールバックを設定します.
	 * @param http
	 *            HTTPサーバを設定します.
	 * @param sslServer
	 *            SSLサーバを設定します.nullの場合はSSLを使いません.
	 * @param length
	 *            プールスレッド数を設定します.
	 * @throws Exception
	 */
	public synchronized void open(HttpReceiveCallback call, NetServerImpl http, NetSslServerImpl sslServer,
			int length) throws Exception {
		// sslServer may be null, in which case only HTTP is served.
		if (call == null || http == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Reopening shuts down the previous servers and threads first.
		close();
		// For example, 0 becomes 5 and 1000 becomes 500.
		if (length < MIN_POOL) {
			length = MIN_POOL;
		} else if (length > MAX_POOL) {
			length = MAX_POOL;
		}
		try {
			ReceiveLinkQueue queue = new ReceiveLinkQueue();
			SequenceSync seq = new SequenceSync();
			pools = new NioPoolThread[length];
			for (int i = 0; i < length; i++) {
				// Every pool thread gets the same queue and SequenceSync.
				pools[i] = new NioPoolThread(call, queue, seq);
			}
			tcp = new NioTcpServer(getChannel(http), queue);
			if (sslServer != null) {
				ssl = new NioSslServer(getChannel(sslServer), sslServer.getSslOption(), queue);
			}
		} catch (Exception e) {
			// close can tear down a partial setup because it checks each field for null.
			close();
			throw e;
		}
	}

	/**
	 * クローズ.
	 */
	public synchronized void close() {
		if (tcp != null) {
			tcp.destroy();
		}
		tcp = null;
		if (ssl != null) {
			ssl.destroy();
		}
		ssl = null;
		if (pools != null) {
			for (int i = 0; i < pools.length; i++) {
				if (pools[i] != null) {
					// A failure while filling the array leaves null slots at the end, so each one
					// is checked.
					pools[i].destroy();
				}
			}
		}
		pools = null;
	}

	// ノンブロッキングのサーバチャネルを取得.
	private static final ServerSocketChannel getChannel(NetServerImpl server) throws Exception {
		ServerSocketChannel ret = server.serverSocket().getChannel();
		// In non-blocking mode accept() returns null when nothing is waiting, and only a
		// non-blocking channel can be registered with a Selector.
		ret.configureBlocking(false);
		return ret;
	}
}
