/*
 * Adapts a client connection's key enumeration to java.util.Enumeration: the constructor sends
 * initKey, after which hasMoreElements and nextElement delegate to hasKey and getKey.
 */
package org.seltanex.dbm.service.client;

import java.util.Enumeration;

/**
 * Enumration接続.
 */
class MDbmEnumConnection implements Enumeration<byte[]> {

	// クライアント接続情報.
	private MDbmClientConnection conn = null;

	// private生成.
	private MDbmEnumConnection() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param conn
	 * @throws Exception
	 */
	public MDbmEnumConnection(final MDbmClientConnection conn) throws Exception {
		if (conn == null || conn.isUse() == false) {
			throw new IllegalArgumentException("コネクション接続が確立していません");
		}
		conn.initKey();
		this.conn = conn;
	}

	// ファイナライズ.
	@Override
	protected void finalize() throws Exception {
		conn = null;
	}

	// 次のキー情報が存在するかチェック.
	@Override
	public boolean hasMoreElements() {
		if (conn == null || conn.isUse() == false) {
			return false;
		}
		boolean ret = false;
		try {
			// Network and protocol failures are swallowed, so a broken connection ends the
			// enumeration with false, and nextElement likewise returns null.
			ret = conn.hasKey();
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	// 次の要素のキー情報を取得.
	@Override
	public byte[] nextElement() {
		if (conn == null || conn.isUse() == false) {
			return null;
		}
		byte[] ret = null;
		try {
			ret = conn.getKey();
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

}
