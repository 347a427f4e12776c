/*
 * Shutdown callback that destroys the given server, if there is one, and logs before and after
 * doing so.
 */
package org.seltanex.dbm.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dbm.MDbmManager;
import org.seltanex.dbm.service.down.ShutdownCallback;

/**
 * シャットダウンコール.
 */
class MDbmShutdown extends ShutdownCallback {
	/** ログ出力. **/
	private static final Log LOG = LogFactory.getLog(MDbmShutdown.class);
	
	// 対象のサーバ.
	private MDbmServer server = null;

	/**
	 * コンストラクタ.
	 *
	 * @param s
	 *            対象のサーバを設定します.
	 */
	public MDbmShutdown(final MDbmServer s) {
		server = s;
	}

	/**
	 * シャットダウンの実処理.
	 */
	@Override
	public void execution() {
		LOG.info("*** start shutdown .... seltanex DBM.");

		// サーバの廃棄処理.
		if (server != null) {
			// The server is destroyed before the MDbmManager singleton is closed, and the manager
			// is closed even when no server was given.
			server.destroy();
		}

		LOG.info("*** exit shutdown .... seltanex DBM.");

		// DBMのクローズ.
		MDbmManager.getInstance().close();
	}
}
