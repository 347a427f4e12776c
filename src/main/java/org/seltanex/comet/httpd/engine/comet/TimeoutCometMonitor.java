/*
 * Daemon thread, started by its own constructor, that wakes every second to sweep a shared map of
 * group id to Comet. For each group it calls cleanConnection, then removes the group if it has no
 * connections and was last updated at least five minutes ago. clear sets the stop flag and
 * interrupts the sleep so the loop ends promptly.
 */
package org.seltanex.comet.httpd.engine.comet;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cometのタイムアウト監視.
 *
 * 定期的に各グループの切断済み・タイムアウト(CometTimeout)の接続を破棄し、接続がなく一定時間更新のないグループを削除します.
 */
class TimeoutCometMonitor extends Thread {

	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(TimeoutCometMonitor.class);

	/** 監視間隔(ミリ秒). **/
	private static final long CHECK_TIME = 1000L;

	/** 接続のないグループを削除するまでの時間(ミリ秒). **/
	private static final long IDLE_TIME = 300000L;

	/** 監視対象(グループID → Comet). **/
	private final Map<String, Comet> manager;

	/** スレッド停止フラグ. **/
	private volatile boolean stopFlag = false;

	/**
	 * コンストラクタ.
	 *
	 * @param manager
	 *            監視対象を設定します.
	 */
	public TimeoutCometMonitor(Map<String, Comet> manager) {
		this.manager = manager;
		this.setDaemon(true);
		this.start();
	}

	/**
	 * 監視を停止.
	 */
	public void clear() {
		stopFlag = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!stopFlag) {
			try {
				Thread.sleep(CHECK_TIME);
			} catch (InterruptedException e) {
				// An interrupt only sends the loop back to the stopFlag check, so the thread ends
				// only once clear has set the flag.
				continue;
			}
			try {
				// Keys are copied to an array first so groups can be removed during the sweep. A
				// group that disappears in the meantime reads as null and is skipped.
				for (Object groupId : manager.keySet().toArray()) {
					Comet comet = manager.get(groupId);
					if (comet == null) {
						continue;
					}
					comet.cleanConnection();
					// 接続の格納(CometManager.cometRequest)と同じ同期で確認して削除する.
					synchronized (manager) {
						// Equality counts as idle. For example, updateTime 0 with the current time
						// at 300000 qualifies.
						if (comet.getConnectSize() <= 0
								&& comet.getUpdateTime() + IDLE_TIME <= System.currentTimeMillis()) {
							manager.remove(groupId);
						}
					}
				}
			} catch (Exception e) {
				// The exception is logged and the loop continues, so one failed sweep does not
				// stop monitoring.
				LOG.error("error", e);
			}
		}
	}
}
