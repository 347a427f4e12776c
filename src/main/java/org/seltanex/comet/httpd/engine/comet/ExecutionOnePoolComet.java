/*
 * Daemon worker thread that runs at most one Comet send at a time. executionComet accepts a job
 * only while the thread is idle and marks it busy. run polls every IDLE_TIME milliseconds, takes
 * the queued job, sends it if the Comet still has connections, and clears the busy flag in a
 * finally block. clear requests a stop and empties the queue; the loop exits at its next check.
 */
package org.seltanex.comet.httpd.engine.comet;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Execution実行スレッド.
 *
 * Cometを送信するためのスレッド.
 */
class ExecutionOnePoolComet extends Thread {
	private static final Log LOG = LogFactory.getLog(ExecutionPoolComet.class);

	/**
	 * Sleep in milliseconds between queue polls, so a queued job waits up to about this long
	 * before it starts.
	 */
	private static final long IDLE_TIME = 30L;

	// スレッドキューリスト.
	private ArrayList<CometParamPlus> queue = null;

	// スレッド停止フラグ.
	private volatile boolean stopFlag = false;

	// Cometを実行しているかの状態.
	private volatile boolean executionComet = false;

	// 同期制御オブジェクト.
	private Object sync = new Object();

	/**
	 * コンストラクタ.
	 */
	public ExecutionOnePoolComet() {
		queue = new ArrayList<CometParamPlus>();
		this.setDaemon(true);
		this.start();
	}

	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * 終了要請.
	 */
	public void clear() {
		stopThread();
		clearQueue();
	}

	/**
	 * Cometを実行.
	 *
	 * @param comet
	 * @param args
	 * @param groupId
	 * @return
	 */
	public synchronized boolean executionComet(
		Comet comet,
		Object args,
		String groupId
	) {
		// Returns false while a job is pending or running, and the caller must look elsewhere;
		// because the flag is cleared only after the send, the queue holds at most one job.
		if(isExecutionMode()) {
			return false;
		} else {
			CometParamPlus cometParam = new CometParamPlus();
			cometParam.comet = comet;
			cometParam.args = args;
			cometParam.groupId = groupId;
			this.queue.add(cometParam);
			executionMode();
			return true;
		}
	}

	/**
	 * Threadの停止が要請されているかチェック.
	 *
	 * @return [true]の場合、停止が要請されています.
	 */
	public boolean isStopThread() {
		boolean ret = false;
		synchronized(sync) {
			ret = stopFlag;
		}
		return ret;
	}

	/**
	 * スレッドが使用中かチェック.
	 *
	 * @return
	 */
	public boolean isExecution() {
		return isExecutionMode();
	}

	@Override
	public void run() {
		try {
			// The stop flag is checked once per cycle, so a stop takes effect after the current
			// sleep and send.
			while(isStopThread() == false) {
				try {
					Thread.sleep(IDLE_TIME);
				}catch(Exception e){}
				try {
					CometParamPlus cometParam = get();
					if(cometParam != null) {
						Comet comet = cometParam.comet;
						String groupId = cometParam.groupId;
						Object args = cometParam.args;
						try {
							// 実行.
							if(comet != null && comet.getConnectSize() > 0) {
								comet.send(args, groupId);
							}
						} finally {
							// 終了する.
							endExecutionMode();
						}
					}
				}catch(OutOfMemoryError mm) {
					// Errors, including OutOfMemoryError, are logged and the loop keeps running.
					LOG.error("OutOfMemoryError", mm);
				} catch(Exception e) {
					LOG.error("error", e);
				}
			}
		}finally {
			LOG.warn("## stopThread:"+getClass().getName());
		}
	}

	/**
	 * 登録済みデータを取得.
	 *
	 * @return
	 */
	private synchronized CometParamPlus get() {
		// Takes the oldest job, or null when the queue is empty.
		if(queue != null && queue.size() > 0) {
			return queue.remove(0);
		}
		return null;
	}

	/**
	 * スレッドの停止を要請.
	 */
	private void stopThread() {
		synchronized(sync) {
			stopFlag = true;
		}
	}

	/**
	 * キューのデータを開放.
	 */
	private synchronized void clearQueue() {
		queue.clear();
	}

	/**
	 * Cometを送信.
	 */
	private synchronized void executionMode() {
		executionComet = true;
	}

	/**
	 * Cometの送信状態を停止.
	 */
	private synchronized void endExecutionMode() {
		executionComet = false;
	}

	/**
	 * Cometを送信しているかチェック.
	 *
	 * @return
	 */
	private synchronized boolean isExecutionMode() {
		return executionComet;
	}
}
