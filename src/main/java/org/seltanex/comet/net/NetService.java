/*
 * Starts and stops the listening side: open builds a plain HTTP server, an optional SSL server and
 * an NIO service that drives both with the receive callback, and close tears all three down.
 * Because open calls close first, reopening replaces running services, and a failure part-way
 * releases what was built before rethrowing.
 */
package org.seltanex.comet.net;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.net.nio.HttpReceiveCallback;
import org.seltanex.comet.net.nio.NioService;
import org.seltanex.comet.net.ssl.SslOption;

/**
 * Service.
 */
public class NetService {
	private final static Log LOG = LogFactory.getLog(NetService.class);

	/** Httpサービス. **/
	private NetServerImpl http = null;

	/** Https(SSL)サービス. **/
	private NetSslServerImpl ssl = null;

	// NIOサービス.
	private NioService nioService = null;

	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * オープン.
	 *
	 * @param call
	 * @param opt
	 * @param maxConnect
	 * @param length
	 * @param port
	 * @throws Exception
	 */
	public void open(final HttpReceiveCallback call, final SslOption opt,
			final int maxConnect, final int length, final int port)
			throws Exception {
		open(call, opt, maxConnect, length, null, port);
	}

	/**
	 * オープン.
	 *
	 * @param call
	 * @param opt
	 * @param maxConnect
	 * @param length
	 * @param addr
	 * @param port
	 * @throws Exception
	 */
	public void open(final HttpReceiveCallback call, final SslOption opt,
			int maxConnect, final int length, final InetAddress addr,
			final int port) throws Exception {
		if (call == null) {
			throw new IllegalArgumentException("対象条件は不正です");
		}
		close();
		try {
			// SSL通信を有効にします.
			// (最大接続数の４分の１がSSLの接続数になります)
			int sslCon = -1;
			if (opt != null) {
				// With SSL options a quarter of maxConnect goes to SSL: 100 gives 25 SSL and 75
				// HTTP, while 3 gives 0, raised to 1, leaving 2. Without options sslCon stays -1
				// and HTTP keeps the full count.
				sslCon = maxConnect / 4;
				if (sslCon <= 0) {
					sslCon = 1;
				}
				maxConnect -= sslCon;
			}
			http = new NetServerImpl(addr, port, maxConnect);
			if (sslCon > 0) {
				ssl = new NetSslServerImpl(opt, opt.getSslAddress(), opt
						.getSslPort(), sslCon);
			} else {
				ssl = null;
			}

			nioService = new NioService();
			nioService.open(call, http, ssl, length);

		} catch (Exception e) {
			LOG.error("## error", e);
			close();
			throw e;
		}
	}

	/**
	 * クローズ.
	 */
	public void close() {
		// The NIO service is closed before the servers it drives, and references are nulled so
		// close can run repeatedly.
		if(nioService != null){
			nioService.close();
		}
		if (ssl != null) {
			ssl.destroy();
		}
		if (http != null) {
			http.destroy();
		}
		nioService = null;
		ssl = null;
		http = null;
	}

}
