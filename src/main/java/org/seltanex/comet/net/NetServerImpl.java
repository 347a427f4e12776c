/*
 * Opens a listening TCP socket through a ServerSocketChannel, with a clamped backlog and a default
 * port. Its accept timeout is 500 ms. destroy closes the socket. isClosed reports a null, unbound,
 * closed or failing socket as closed.
 */
package org.seltanex.comet.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

/**
 * TCP/IPのネットワークで使用するサーバコネクション.
 * 
 */
public class NetServerImpl implements HttpServer {

	/** acceptのタイムアウト(ms). */
	private static final int TIMEOUT = 500;

	/** デフォルトポート番号. */
	private static final int DEFAULT_PORT = 3333;

	/** 最小接続数. */
	protected static final int MIN_LENGTH = 1;

	/** 最大接続数. */
	protected static final int MAX_LENGTH = 5000;

	// サーバソケット.
	private ServerSocket serverSocket = null;

	/**
	 * コンストラクタ.
	 */
	private NetServerImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param port
	 *            対象のサーバポート番号を設定します.
	 * @param backlog
	 *            対象のサーバ接続数(バックログ)を設定します.
	 */
	public NetServerImpl(final int port, final int backlog) throws Exception {
		this(null, port, backlog);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param addr
	 *            対象のサーバIPアドレスを設定します.
	 * @param port
	 *            対象のサーバポート番号を設定します.
	 * @param backlog
	 *            対象のサーバ接続数(バックログ)を設定します.
	 */
	public NetServerImpl(final InetAddress addr, int port, int backlog) throws Exception {
		// For example, a backlog of 0 becomes 1 and 6000 becomes 5000. A port of 0 or 70000 falls
		// back to 3333.
		if (backlog <= MIN_LENGTH) {
			backlog = MIN_LENGTH;
		} else if (backlog > MAX_LENGTH) {
			backlog = MAX_LENGTH;
		}
		if (port <= 0 || port > 65535) {
			port = DEFAULT_PORT;
		}

		ServerSocket server = ServerSocketChannel.open().socket();
		// アドレスの再利用を許可.
		server.setReuseAddress(true);
		// acceptのタイムアウト(ms).
		server.setSoTimeout(TIMEOUT);
		// A null address binds on all local interfaces. If binding fails, the socket is closed and
		// the exception rethrown, leaving serverSocket null.
		try {
			if (addr == null) {
				server.bind(new InetSocketAddress(port), backlog);
			} else {
				server.bind(new InetSocketAddress(addr, port), backlog);
			}
		} catch (Exception e) {
			// バインドに失敗した場合は、生成したソケットをクローズ.
			server.close();
			throw e;
		}
		serverSocket = server;
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	@Override
	public void destroy() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception e) {
				// 処理なし.
			}
		}
		serverSocket = null;
	}

	@Override
	public ServerSocket serverSocket() {
		// Callers get null once the socket is closed or unbound.
		if (isClosed() == true) {
			return null;
		}
		return serverSocket;
	}

	@Override
	public boolean isClosed() {
		boolean ret = false;
		try {
			// A socket that was created but never bound also counts as closed.
			if (serverSocket == null || serverSocket.isBound() == false || serverSocket.isClosed()) {
				ret = true;
			}
		} catch (Exception e) {
			ret = true;
		}
		return ret;
	}
	
}
