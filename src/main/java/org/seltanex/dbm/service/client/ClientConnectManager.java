package org.seltanex.dbm.service.client;

import java.util.ArrayList;

/**
 * クライアントセッション管理.
 */
class ClientConnectManager {

	// セッション一覧.
	private final ArrayList<ClientSession> list = new ArrayList<ClientSession>();

	/**
	 * 使用中かチェック.
	 *
	 * @return boolean [true]の場合、使用中です.
	 */
	public boolean isUse() {
		// Always returns true; the sessions are not inspected.
		return true;
	}

	/**
	 * セッション数を取得.
	 *
	 * @return int セッション数が返されます.
	 */
	public synchronized int size() {
		return list.size();
	}

	/**
	 * セッションを取得.
	 *
	 * @param no
	 *            項番を設定します.
	 * @return ClientSession セッションが返されます. 範囲外の場合はnull.
	 */
	public synchronized ClientSession get(final int no) {
		// An out-of-range index returns null instead of throwing.
		if (no < 0 || no >= list.size()) {
			return null;
		}
		return list.get(no);
	}

	/**
	 * セッションを除去.
	 *
	 * @param no
	 *            項番を設定します.
	 */
	public synchronized void remove(final int no) {
		// An out-of-range index is ignored.
		if (no >= 0 && no < list.size()) {
			list.remove(no);
		}
	}

	/**
	 * セッションを登録.
	 *
	 * @param session
	 *            セッションを設定します.
	 */
	public synchronized void put(final ClientSession session) {
		// null sessions are never stored.
		if (session != null) {
			list.add(session);
		}
	}
}
