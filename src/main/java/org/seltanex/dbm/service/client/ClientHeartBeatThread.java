/*
 * Client-side daemon thread, started by its constructor, that every 5 ms scans the connection
 * manager's sessions from the last index down. It removes missing or unusable sessions and reads
 * incoming bytes into each session's result queue. The lock object passed in guards both the
 * lookup and the claim of a session for receiving. Only destroy or a ThreadDeath ends the loop,
 * because interrupts and all other exceptions are ignored.
 */
package org.seltanex.dbm.service.client;

/**
 * クライアント側のハートビートスレッド.
 */
class ClientHeartBeatThread extends Thread {
	// スレッド停止の判別用.
	private volatile boolean stopFlag = true;

	// 受信対象となるセッション管理.
	private ClientConnectManager man = null;

	// 同期子.
	private Object sync = null;

	/**
	 * コンストラクタ.
	 */
	private ClientHeartBeatThread() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param sync
	 * @param man
	 * @throws Exception
	 */
	public ClientHeartBeatThread(final Object sync, final ClientConnectManager man) throws Exception {
		if (sync == null || man == null || !man.isUse()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.man = man;
		this.sync = sync;
		stopFlag = false;
		this.setDaemon(true);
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
				Thread.sleep(5L);

				int len = man.size();
				for (int i = len - 1; i >= 0; i--) {

					ClientSession s = null;
					boolean rcvFlag = false;
					try {
						// synchronized(sync) {} は必ずおこなう.
						synchronized (sync) {
							s = man.get(i);
							// sessionオブジェクトがなくなっている場合は除去.
							if (s == null || !s.isUse()) {
								// Removing by index during the downward walk leaves the lower
								// indices unchanged. The continue skips the receive step, and
								// because rcvFlag is still false, the exitReceive in finally does
								// not run.
								man.remove(i);
								continue;
							}

							// 受信フラグが設定されている場合は受信処理を行う.
							// また別処理で実行されている場合は実行しない.
							rcvFlag = !s.isReceiveMethod() && s.isReceive();
							// startReceive is called only when isReceiveMethod is false and
							// isReceive is true, and both checks and the call happen while the
							// lock is held.
							if (rcvFlag) {
								s.startReceive();
							}
						}

						// 受信処理.
						if (rcvFlag) {
							// The read happens outside the lock, so other code that synchronizes
							// on the same object is not held up while bytes arrive; a null result
							// adds nothing to the queue.
							ResultClientQueue q = s.getQueue();
							byte[] b = s.receive();
							if(b != null) {
								// 内部保存キューに登録する.
								q.putQueue(b);
							}
						}

					} catch (Exception ee) {
						// 例外の場合はセッションを破棄.
						if (s != null) {
							// A failure on one session destroys only that session, and the scan
							// moves on to the next index.
							s.destroy();
						}
					} finally {
						// 受信フラグを設定した場合は、解除する.
						if (rcvFlag) {
							try {
								// exitReceive runs whenever startReceive was called, even after a
								// failure, so the session is not left marked as receiving; any
								// error it throws is ignored.
								s.exitReceive();
							} catch (Exception ee) {
							}
						}
					}

				}

			} catch (InterruptedException ie) {
				// InterruptedExceptionは無視.
			} catch (NullPointerException ne) {
				// nullポインタ関連例外に関しては無視.
			} catch (OutOfMemoryError | Exception e) {
				// メモリ不足＋例外は無視.
			} catch (ThreadDeath td) {
				// スレッドの死は続けることもできないため終了.
				endFlag = true;
				threadDeach = td;
			}
		}

		man = null;
		setStop(true);

		// スレッドの死は続けることもできないため throw.
		if (threadDeach != null) {
			throw threadDeach;
		}
	}

}
