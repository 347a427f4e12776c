/*
 * Daemon thread, started by its own constructor, that wakes every 30 ms and takes each session out
 * of the socket manager. For each session it runs the heartbeat and then routes it: closed
 * sessions are destroyed, sessions with data to read go to the receive queue, and all others go
 * back to the manager. It runs until destroy sets the stop flag, an interrupt arrives or a
 * ThreadDeath occurs, and then it drops its references.
 */
package org.seltanex.dbm.service;

/**
 * 受信管理スレッド.
 * 
 * 各ソケットオブジェクトに対して受信可能な通信がないかチェックを行い、あれば受信キューに
 * DbmSessionオブジェクトを渡します.
 */
class ReceiveThread extends Thread {

	// スレッド停止の判別用.
	private volatile boolean stopFlag = true;

	// 受信キュー管理.
	private ReceiveQueue queue = null;

	// 受信対象となるセッション管理.
	private SocketManager man = null;

	/** ウェイトタイム. **/
	private static final long WAIT = 30L;

	/**
	 * コンストラクタ.
	 */
	private ReceiveThread() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param man
	 * @param queue
	 * @throws Exception
	 */
	public ReceiveThread(final SocketManager man, final ReceiveQueue queue) throws Exception {
		if (man == null || man.isClosed()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (queue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.man = man;
		this.queue = queue;
		stopFlag = false;
		this.setDaemon(true);
		// The fields and the stop flag must be set before this call, because the thread begins
		// running as soon as start is called.
		this.start();
	}

	/**
	 * 廃棄処理.
	 */
	public void destroy() {
		setStop(true);
	}

	/**
	 * スレッド処理停止要求がされているか判別.
	 * 
	 * @return trueの場合停止要求されています.
	 */
	public synchronized boolean isStop() {
		return stopFlag;
	}

	/**
	 * スレッド処理停止の設定.
	 * 
	 * @param mode
	 *            trueの場合停止.
	 */
	private synchronized void setStop(final boolean mode) {
		stopFlag = mode;
	}

	/**
	 * スレッド実行.
	 */
	public void run() {
		boolean endFlag = false;
		ThreadDeath threadDeach = null;
		while (!endFlag && !isStop()) {
			try {
				Thread.sleep(WAIT);
			} catch (InterruptedException ie) {
				endFlag = true;
				continue;
			}

			DbmSession s;
			int len;
			try {
				len = man.size();
				if (len <= 0) {
					// データ無しの場合.
				} else {
					// データがある場合.
					for (int i = len - 1; i >= 0 && !isStop(); i--) {
						s = null;
						try {
							s = man.getToRemove(i);
							if (s != null) {
								// ハートビート処理.
								s.heartBeat();

								// closeの場合.
								if (s.isClosed()) {
									// セッション破棄.
									s.destroy();
								} else if (s.isReceive()) {
									// 受信する場合は、キューに登録.
									queue.append(s);
								} else {
									// 受信しない場合はリストに返す.
									man.append(s);
								}
							}
						} catch (InterruptedException iee) {
							// Rethrown so that the outer handler ends the loop instead of this
							// session being destroyed.
							throw iee;
						} catch (Exception ee) {
							// Any other failure destroys only this one session, and the pass goes
							// on with the next index.
							if (s != null) {
								s.destroy();
							}
							s = null;
						}
					}
				}
			} catch (InterruptedException ie) {
				// 割り込みの場合は終了.
				endFlag = true;
			} catch (OutOfMemoryError | Exception e) {
				// メモリ不足＋例外は無視.
			} catch (ThreadDeath td) {
				// スレッドの死は続けることもできないため終了.
				endFlag = true;
				// The ThreadDeath is kept and rethrown only after the references are cleared and
				// the stop flag is set.
				threadDeach = td;
			}
		}
		man = null;
		queue = null;
		setStop(true);
		// スレッドの死は続けることもできないため throw.
		if (threadDeach != null) {
			throw threadDeach;
		}
	}

}
