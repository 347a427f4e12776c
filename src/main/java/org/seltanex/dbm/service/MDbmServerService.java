package org.seltanex.dbm.service;

import java.net.InetAddress;

/**
 * 組み込み用MDBMサーバ.
 */
public class MDbmServerService {

	// サーバ.
	private MDbmServer server = null;

	/**
	 * コンストラクタ.
	 *
	 * @param addr
	 *            バインドアドレスを設定します. nullの場合は全てのアドレス.
	 * @param port
	 *            バインドポートを設定します. 0以下の場合は[ProtocolDef.BIND_PORT].
	 * @param max
	 *            バックログを設定します.
	 * @param pool
	 *            プールスレッド数を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public MDbmServerService(final InetAddress addr, final int port, final int max, final int pool) throws Exception {
		// A port of 0 or less uses the default. addr, max and pool are passed on to MDbmServer
		// unchanged.
		server = new MDbmServer(addr, port <= 0 ? ProtocolDef.BIND_PORT : port, max, pool);
	}

	/**
	 * バインドアドレスを取得.
	 *
	 * @return InetAddress バインドアドレスが返されます.
	 */
	public InetAddress getInetAddress() {
		return server.getInetAddress();
	}

	/**
	 * バインドポートを取得.
	 *
	 * @return int バインドポートが返されます.
	 */
	public int getLocalPort() {
		return server.getLocalPort();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		server.destroy();
	}
}
