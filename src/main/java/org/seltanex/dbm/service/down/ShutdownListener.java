/*
 * Server side of the loopback shutdown handshake. The constructor binds a ServerSocket on the
 * loopback address and starts this object as a daemon thread, whose run loop accepts one
 * connection at a time. A connection whose first 4 bytes equal REQUEST runs callback.execution()
 * and then callback.exitShutdown(). RESPONSE is then written back and the server socket is closed,
 * which ends the loop.
 */
package org.seltanex.dbm.service.down;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.seltanex.util.ConvertParam;

/**
 * シャットダウン通知を受け付けるスレッド.
 *
 * ループバックの指定ポートで[SendShutdown]からの通知を受けて、
 * シャットダウン処理を実行した後に終了通知を返します.
 */
public class ShutdownListener extends Thread {

	/** シャットダウン要求. **/
	static final int REQUEST = 0x5d0d0001;

	/** シャットダウン終了通知. **/
	static final int RESPONSE = 0x5d0d0002;

	// サーバソケット.
	private final ServerSocket server;

	// シャットダウン処理.
	private final ShutdownCallback callback;

	/**
	 * コンストラクタ.
	 *
	 * @param port
	 *            シャットダウンポートを設定します.
	 * @param callback
	 *            シャットダウン処理を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public ShutdownListener(final int port, final ShutdownCallback callback) throws Exception {
		// The callback is checked before anything is bound, so a rejected argument leaves no open
		// port behind.
		if (callback == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.callback = callback;
		this.server = new ServerSocket();
		// Reuse must be set before bind, so that a restart can rebind the port while an earlier
		// socket on it is still in TIME_WAIT.
		this.server.setReuseAddress(true);
		this.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.setDaemon(true);
		// The thread starts inside the constructor, so accepting begins as soon as the object
		// exists; as a daemon, it does not keep the JVM alive.
		this.start();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		try {
			server.close();
		} catch (Exception e) {
		}
	}

	/**
	 * スレッド実行.
	 */
	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(SendShutdown.TIMEOUT);
				final InputStream in = s.getInputStream();
				// Any other code is ignored and the socket is closed by try-with-resources. A peer
				// that sends fewer than 4 bytes, or stalls past TIMEOUT, throws into the empty
				// catch, and accepting continues.
				if (SendShutdown.readInt(in) != REQUEST) {
					continue;
				}
				// If either callback step throws, no RESPONSE is written and the server socket
				// stays open for another request.
				callback.execution();
				callback.exitShutdown();
				final OutputStream out = s.getOutputStream();
				out.write(ConvertParam.convertInt(RESPONSE));
				out.flush();
				// Closing the server socket makes isClosed true, so the while condition stops the
				// loop after this one shutdown.
				destroy();
			} catch (Exception e) {
			}
		}
	}
}
