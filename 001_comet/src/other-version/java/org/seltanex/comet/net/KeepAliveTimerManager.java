/*
 * Holds the keep-alive timeout and the per-connection request count, both clamped to fixed ranges.
 * It also owns one sweep thread, created together with it. append and remove pass connection
 * records straight to that thread.
 */
package org.seltanex.comet.net;

import org.seltanex.comet.httpd.HttpConnectionInfo;

/**
 * キープアライバタイマ管理.
 * 
 */
class KeepAliveTimerManager {
	/** タイムアウト最小値. */
	private static final long MIN_TIMEOUT = 1000;

	/** タイムアウト最大値. */
	private static final long MAX_TIMEOUT = (60 * 1000 * 2);

	/** タイムアウトデフォルト値. */
	private static final long DEF_TIMEOUT = 3000;

	/** キープアライバ回数最小値. */
	private static final int MIN_KEEP_ALIVE_COUNT = 5;

	/** キープアライバ回数最大値. */
	private static final int MAX_KEEP_ALIVE_COUNT = 999;

	/** キープアライバ回数デフォルト値. */
	private static final int DEF_KEEP_ALIVE_COUNT = 100;

	/** ソケット機能のタイムアウト時間(ms). */
	private long timeout = -1L;

	/** キープアライバ回数. */
	private int keepAliveCount = -1;
	
	/** キープアライブタイムアウト管理用スレッド. */
	private KeepAliveTimeoutThread timeoutThread = null;

	/**
	 * コンストラクタ.
	 */
	public KeepAliveTimerManager() {
		// The defaults are a 3000 ms timeout and 100 requests per connection.
		this(DEF_TIMEOUT);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param timeout
	 *            キープアライブタイムアウト時間を設定します.
	 */
	public KeepAliveTimerManager(final long timeout) {
		this(timeout, DEF_KEEP_ALIVE_COUNT);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param timeout
	 *            キープアライブタイムアウト時間を設定します.
	 * @param keepAliveCount
	 *            キープアライブのループ実行回数を設定します.
	 */
	public KeepAliveTimerManager(long timeout, int keepAliveCount) {
		// Values outside the range are pinned to its ends. A timeout of 500 becomes 1000 and
		// 200000 becomes 120000. A count of 3 becomes 5 and 5000 becomes 999.
		if (timeout <= MIN_TIMEOUT) {
			timeout = MIN_TIMEOUT;
		} else if (timeout >= MAX_TIMEOUT) {
			timeout = MAX_TIMEOUT;
		}
		if (keepAliveCount <= MIN_KEEP_ALIVE_COUNT) {
			keepAliveCount = MIN_KEEP_ALIVE_COUNT;
		} else if (keepAliveCount >= MAX_KEEP_ALIVE_COUNT) {
			keepAliveCount = MAX_KEEP_ALIVE_COUNT;
		}
		this.timeout = timeout;
		this.keepAliveCount = keepAliveCount;
		// The thread starts running as soon as it is constructed, so every manager instance has a
		// live sweep.
		timeoutThread = new KeepAliveTimeoutThread();
	}
	
	/**
	 * 対象コネクション情報を追加.
	 * 
	 * @param conn
	 *            対象のコネクション情報を設定します.
	 */
	public void append(final HttpConnectionInfo conn) {
		timeoutThread.append(conn);
	}
	
	/**
	 * 対象コネクション情報を削除.
	 * @param conn
	 */
	public void remove(final HttpConnectionInfo conn) {
		timeoutThread.remove(conn);
	}

	/**
	 * キープアライブのタイムアウト値を取得.
	 * 
	 * @return long keepalive時間.
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * キープアライブのカウント値を取得.
	 * 
	 * @return int keepalive回数.
	 */
	public int getKeepAliveCount() {
		return keepAliveCount;
	}

}
