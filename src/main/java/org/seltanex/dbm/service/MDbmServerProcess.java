/*
 * Runs the database as a standalone process: opens the manager on a directory, starts a server on
 * the fixed bind port, and waits for a shutdown notice on a separate port. The main thread polls
 * the shutdown flag every 100 ms, and the finally block then stops the listener, the server and
 * the manager in that order.
 */
package org.seltanex.dbm.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dbm.MDbmManager;
import org.seltanex.dbm.service.down.ShutdownListener;

/**
 * 単体で起動するMDBMサーバプロセス.
 *
 * 引数[0]にディレクトリ名(省略時は[mdbm])、引数[1]にシャットダウンポート(省略時は[3963])を設定します.
 * [MDbmShutdownServerProcess]のシャットダウン通知で終了します.
 */
public class MDbmServerProcess {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(MDbmServerProcess.class);

	/** デフォルトディレクトリ. **/
	private static final String DEFAULT_DIRECTORY = "mdbm";

	/** シャットダウン確認間隔. **/
	private static final long WAIT = 100L;

	/**
	 * コンストラクタ.
	 */
	private MDbmServerProcess() {
	}

	/**
	 * シャットダウンポートを取得.
	 *
	 * @param args
	 *            起動引数を設定します. [1]が1から65535の整数の場合はそのポート、それ以外はデフォルトのポートです.
	 * @return int シャットダウンポートが返されます.
	 */
	public static final int getShutdownPort(final String[] args) {
		// Example: {"db", "70000"} or {"db", "abc"} both yield the default port, while {"db",
		// "4000"} yields 4000.
		if (args != null && args.length >= 2) {
			try {
				final int port = Integer.parseInt(args[1]);
				if (port > 0 && port <= 65535) {
					return port;
				}
			} catch (NumberFormatException e) {
			}
		}
		return ProtocolDef.SHUTDOWN_PORT;
	}

	/**
	 * サーバプロセスを起動.
	 *
	 * @param args
	 *            [0]にディレクトリ名、[1]にシャットダウンポートを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final void main(final String[] args) throws Exception {
		final String dir = (args != null && args.length >= 1) ? args[0] : DEFAULT_DIRECTORY;
		// Opened before the try, so if open fails the finally block does not run.
		MDbmManager.getInstance().open(dir);
		MDbmServer server = null;
		ShutdownListener listener = null;
		try {
			server = new MDbmServer(null, ProtocolDef.BIND_PORT, -1, -1);
			final MDbmShutdown down = new MDbmShutdown(server);
			final int shutdownPort = getShutdownPort(args);
			listener = new ShutdownListener(shutdownPort, down);
			LOG.info("*** start seltanex DBM. bindPort:" + server.getLocalPort() + " shutdownPort:" + shutdownPort);
			while (!down.isShutdown()) {
				Thread.sleep(WAIT);
			}
		} finally {
			if (listener != null) {
				listener.destroy();
			}
			if (server != null) {
				server.destroy();
			}
			// The manager is closed even if the server or listener failed to start.
			MDbmManager.getInstance().close();
		}
	}
}
