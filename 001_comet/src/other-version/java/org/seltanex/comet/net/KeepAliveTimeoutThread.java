/*
 * Runs a daemon thread that wakes every 500 ms and walks a shared list of connection records,
 * closing the socket of any record whose last-use time plus keep-alive timeout has passed. Callers
 * register records with append and detach them with remove. Those two methods and the sweep touch
 * the list only inside the sync lock. remove blanks a slot with null instead of shrinking the
 * list, and the sweep drops blanked or unused entries itself. destroy raises the stop flag and
 * drops the list, and the loop ends at its next wake-up.
 */
package org.seltanex.comet.net;

import java.util.ArrayList;
import java.util.List;

import org.seltanex.comet.httpd.HttpConnectionInfo;
import org.seltanex.comet.httpd.HttpSocket;

/**
 * キープアライブチェックタイマ.
 */
class KeepAliveTimeoutThread extends Thread {
	// 管理リスト.
	private List<HttpConnectionInfo> manager = null;

	/** インナークラスの中止フラグ. */
	private volatile boolean stopFlag = false;

	/** 排他ロック用. */
	private final Object sync = new Object();

	/** 待機時間. */
	private static final long WAIT_TIME = 500;

	/**
	 * コンストラクタ.
	 */
	public KeepAliveTimeoutThread() {
		// The list must exist before start() below, because run ends at once if it finds the list
		// null.
		manager = new ArrayList<HttpConnectionInfo>();
		stopFlag = false;
		// As a daemon, the sweep never keeps the JVM alive on its own.
		setDaemon(true);
		start();
	}

	/**
	 * 削除.
	 */
	@Override
	public void destroy() {
		// The stop flag is raised first, so the loop ends at its next check even while it is
		// between lock sections.
		setStop(true);
		synchronized (sync) {
			if (manager != null) {
				manager.clear();
			}
			manager = null;
		}
	}

	/**
	 * 対象コネクション情報を追加.
	 * 
	 * @param conn
	 *            対象コネクション情報を設定します.
	 */
	public void append(final HttpConnectionInfo conn) {
		// Null records and records whose socket is already closed are never tracked.
		if (conn == null || conn.isUse() == false) {
			return;
		}
		synchronized (sync) {
			manager.add(conn);
		}
	}
	
	/**
	 * 対象コネクション情報を削除.
	 * @param conn
	 */
	public void remove(final HttpConnectionInfo conn) {
		if (conn == null || conn.isUse() == false) {
			return;
		}
		synchronized (sync) {
			int len = manager.size();
			// Slots are set to null rather than removed, so the list length and indexes seen by a
			// running sweep do not shift. The sweep deletes the null slot on its next pass. Every
			// slot holding the same object is blanked.
			for (int i = 0; i < len; i++) {
				if (manager.get(i) == conn) {
					manager.set(i, null);
				}
			}
		}
	}
	
	/**
	 * サーバ停止情報を取得.
	 * 
	 * @return true の場合、サーバは停止しました.
	 */
	public synchronized boolean isStop() {
		return stopFlag;
	}

	/**
	 * サーバ停止を設定.
	 * 
	 * @param mode
	 *            停止フラグを設定します.
	 */
	private synchronized void setStop(final boolean mode) {
		stopFlag = mode;
	}

	@Override
	public void run() {
		ThreadDeath threadDeach = null;
		boolean endFlag = false;
		while (true) {
			try {
				while (true) {
					// The thread sleeps before each check, so even a stop request waits out the
					// current 500 ms.
					Thread.sleep(WAIT_TIME);
					synchronized (sync) {
						// Any one of these conditions is latched into endFlag, so the exit also
						// holds after a caught exception restarts the loop.
						if (endFlag == true || isStop() == true || manager == null) {
							endFlag = true;
							break;
						}
					}
					// If destroy nulls the list between these lock sections, the access throws
					// NullPointerException. The catch swallows it, and the next pass sees the null
					// list and ends.
					int len = 0;
					synchronized (sync) {
						len = manager.size();
					}
					if (len > 0) {
						// The walk runs backwards, so removing index i never shifts the lower
						// indexes still to be visited.
						for (int i = len - 1; i >= 0; i--) {
							HttpConnectionInfo conn = null;
							synchronized (sync) {
								conn = manager.get(i);
							}
							if (conn == null || conn.isUse() == false) {
								synchronized (sync) {
									manager.remove(i);
								}
								continue;
							}
							// For example, a last use at 10000 ms with a 3000 ms timeout expires
							// once the clock reaches 13000.
							if (conn.getTimer() + conn.getTimeout() <= System.currentTimeMillis()) {
								HttpSocket socket = conn.getSocket();
								socket.destroy();
								synchronized (sync) {
									manager.remove(i);
								}
							}
						}
					}
				}
			} catch (InterruptedException ie) {
				// endFlag is set, so the thread sleeps one more interval and then leaves through
				// the normal exit.
				endFlag = true;
				continue;
			} catch (NullPointerException e) {
				// 処理なし.
				continue;
			} catch (OutOfMemoryError e) {
				// 処理なし.
				continue;
			} catch (Exception e) {
				// 処理なし.
				continue;
			} catch (ThreadDeath td) {
				// ThreadDeath is kept and rethrown after the stop flag is set, so the thread still
				// dies from it.
				endFlag = true;
				threadDeach = td;
				continue;
			}
			setStop(true);
			if (threadDeach != null) {
				throw threadDeach;
			}
			return;
		}
	}
}
