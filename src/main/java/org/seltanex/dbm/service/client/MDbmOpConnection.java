/*
 * Implements MDbmOp over an MDbm connection that the constructor stores as its only state.
 */
package org.seltanex.dbm.service.client;

import org.seltanex.dbm.MDbm;
import org.seltanex.dbm.MDbmOp;

/**
 * MDBMオペレーション接続.
 */
class MDbmOpConnection implements MDbmOp {

	// 接続.
	private MDbm conn = null;

	/**
	 * コンストラクタ.
	 *
	 * @param conn
	 *            接続を設定します.
	 */
	public MDbmOpConnection(final MDbm conn) {
		this.conn = conn;
	}
}
