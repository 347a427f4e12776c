package org.seltanex.dbm.service;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * 接続情報管理.
 *
 * サーバソケットと、受信待ちのセッション一覧を管理します.
 */
class SocketManager {

	// サーバソケット.
	private ServerSocket server = null;

	// 受信待ちのセッション.
	private ArrayList<DbmSession> list = new ArrayList<DbmSession>();

	/**
	 * コンストラクタ.
	 *
	 * @param addr
	 *            バインドアドレスを設定します. nullの場合は全てのアドレス.
	 * @param port
	 *            バインドポートを設定します.
	 * @param backlog
	 *            バックログを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public SocketManager(final InetAddress addr, final int port, final int backlog) throws Exception {
		server = new ServerSocket();
		// Address reuse must be set before bind to take effect.
		server.setReuseAddress(true);
		// A null addr binds the wildcard address, which is all local addresses.
		server.bind(new InetSocketAddress(addr, port), backlog);
	}

	/**
	 * 破棄処理.
	 */
	public synchronized void destroy() {
		try {
			// Close errors are ignored so that the waiting sessions are still destroyed.
			server.close();
		} catch (Exception e) {
		}
		if (list != null) {
			for (DbmSession s : list) {
				s.destroy();
			}
		}
		// A null list marks the manager as closed; any later append destroys its session.
		list = null;
	}

	/**
	 * サーバソケットを取得.
	 *
	 * @return ServerSocket サーバソケットが返されます.
	 */
	public ServerSocket getServerSocket() {
		return server;
	}

	/**
	 * クローズしているかチェック.
	 *
	 * @return boolean [true]の場合、クローズしています.
	 */
	public synchronized boolean isClosed() {
		// The manager counts as closed after destroy, or once the server socket has been closed by
		// any path.
		return list == null || server.isClosed();
	}

	/**
	 * 受信待ちのセッション数を取得.
	 *
	 * @return int セッション数が返されます.
	 */
	public synchronized int size() {
		return list == null ? 0 : list.size();
	}

	/**
	 * 新しい接続を追加.
	 *
	 * @param socket
	 *            接続を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void append(final Socket socket) throws Exception {
		append(new DbmSession(socket));
	}

	/**
	 * セッションを追加.
	 *
	 * @param session
	 *            セッションを設定します.
	 */
	public synchronized void append(final DbmSession session) {
		if (list == null) {
			// A session handed back after destroy is closed rather than kept in a dead list.
			session.destroy();
		} else {
			list.add(session);
		}
	}

	/**
	 * 指定位置のセッションを一覧から外して取得.
	 *
	 * @param no
	 *            位置を設定します.
	 * @return DbmSession セッションが返されます. 存在しない場合はnull.
	 */
	public synchronized DbmSession getToRemove(final int no) {
		// Returns null when the index is out of range or the manager is closed, so callers racing
		// with destroy get null, not an exception.
		if (list == null || no < 0 || no >= list.size()) {
			return null;
		}
		return list.remove(no);
	}
}
