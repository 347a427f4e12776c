/*
 * Wraps an MDbmClientConnection that the constructor creates, and forwards each MDbm operation to
 * it unchanged. The one exception is elements(), which builds an enumeration over that same client
 * connection. The wrapped connection is the only state, and clientConnection() exposes it to
 * package code that needs the underlying connection directly.
 */
package org.seltanex.dbm.service.client;

import java.net.InetAddress;
import java.util.Enumeration;

import org.seltanex.dbm.MDbm;

/**
 * MDBMサーバ接続.
 *
 * [MDbmDriverManager]の接続で返されるハンドルです.
 */
class MDbmConnection implements MDbm {

	// クライアント接続.
	private MDbmClientConnection conn = null;

	/**
	 * コンストラクタ.
	 *
	 * @param sync
	 *            ドライバ同期オブジェクトを設定します.
	 * @param addr
	 *            接続先アドレスを設定します.
	 * @param port
	 *            接続先ポートを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public MDbmConnection(final Object sync, final InetAddress addr, final int port) throws Exception {
		// Opening happens here, so a failure in MDbmClientConnection propagates from the
		// constructor and no handle is created.
		conn = new MDbmClientConnection(sync, addr, port);
	}

	/**
	 * クライアント接続を取得.
	 *
	 * @return MDbmClientConnection クライアント接続が返されます.
	 */
	public MDbmClientConnection clientConnection() {
		return conn;
	}

	public void close() throws Exception {
		conn.close();
	}

	public void commit() throws Exception {
		conn.commit();
	}

	public void rollback() throws Exception {
		conn.rollback();
	}

	public void check() throws Exception {
		conn.check();
	}

	public void put(final byte[] key, final byte[] value) throws Exception {
		conn.put(key, value);
	}

	public void remove(final byte[] key) throws Exception {
		conn.remove(key);
	}

	public byte[] get(final byte[] key) throws Exception {
		return conn.get(key);
	}

	public boolean containsKey(final byte[] key) throws Exception {
		return conn.containsKey(key);
	}

	public int size() throws Exception {
		return conn.size();
	}

	public String getDirectory() throws Exception {
		return conn.getDirectory();
	}

	public Enumeration<byte[]> elements() throws Exception {
		// Each call creates a new MDbmEnumConnection over the shared client connection rather than
		// returning a cached one.
		return new MDbmEnumConnection(conn);
	}

	public long sequenceId(final int no) throws Exception {
		return conn.sequenceId(no);
	}

	public boolean isUse() {
		return conn.isUse();
	}
}
