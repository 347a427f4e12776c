/*
 * Base for worker threads that call execution() repeatedly while a volatile run flag is set, and
 * call clear() once when the loop ends. Threads must be started with startThread; a plain start()
 * leaves the flag false, so run skips the loop and goes straight to clear().
 */
package org.seltanex.util.thread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ループ実行スレッド.
 * <p>
 * 停止されるまでexecution()を繰り返し呼び出し、停止後にclear()を呼び出します.<br>
 * execution()がfalseを返した場合、または例外の場合は少し待機します.
 * </p>
 */
public abstract class LoopThread extends Thread {

	// ログ出力.
	private static final Log LOG = LogFactory.getLog(LoopThread.class);

	// 処理なしの場合の待機時間(ミリ秒).
	private static final long WAIT_TIME = 5L;

	// 実行中フラグ.
	private volatile boolean runFlag = false;

	/**
	 * スレッド開始.
	 */
	public void startThread() {
		// The flag is set before start(), so the new thread sees true on its first check and does
		// not exit immediately.
		runFlag = true;
		start();
	}

	/**
	 * スレッド停止.
	 * <p>
	 * セレクタなどで待機中のスレッドは割り込みで起こします.<br>
	 * 自スレッド(clear()内など)から呼び出された場合は割り込みしません.
	 * </p>
	 */
	public void stopThread() {
		runFlag = false;
		if (Thread.currentThread() != this) {
			// The interrupt wakes the sleep in run, or a blocking wait inside execution, so the
			// cleared flag is seen promptly. A call from the worker's own thread skips it, leaving
			// no pending interrupt for clear().
			interrupt();
		}
	}

	/**
	 * スレッド実行.
	 */
	@Override
	public void run() {
		try {
			while (runFlag) {
				boolean ret = false;
				try {
					ret = execution();
				} catch (Exception e) {
					// Exceptions raised after stopThread are expected results of the interrupt and
					// are not logged.
					if (runFlag) {
						LOG.error("error", e);
					}
				}
				if (!ret && runFlag) {
					try {
						Thread.sleep(WAIT_TIME);
					} catch (InterruptedException e) {
						// 停止時の割り込み.
					}
				}
			}
		} finally {
			// finally makes clear() run even when an Error escapes execution and ends the loop.
			clear();
		}
	}

	/**
	 * 停止後のクリア処理.
	 */
	protected abstract void clear();

	/**
	 * 1回分の処理.
	 *
	 * @return boolean [false]の場合、処理対象がなかったため少し待機します.
	 * @throws Exception
	 *             例外(ログ出力後、処理を継続します).
	 */
	protected abstract boolean execution() throws Exception;
}
