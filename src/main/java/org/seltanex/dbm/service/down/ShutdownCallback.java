/*
 * Base for shutdown hooks: a subclass does its work in execution and calls exitShutdown when
 * finished, after which isShutdown reports true to any thread.
 */
package org.seltanex.dbm.service.down;

/**
 * シャットダウンコールバック.
 */
public abstract class ShutdownCallback {

	protected volatile boolean isShutdown = false;
	protected final Object sync = new Object();

	/**
	 * シャットダウンが実行されたか.
	 *
	 * @return boolean trueの場合、終了処理が実行されています.
	 */
	public boolean isShutdown() {
		boolean ret = false;
		synchronized (sync) {
			ret = isShutdown;
		}
		return ret;
	}

	/**
	 * シャットダウン処理の終了通知.
	 *
	 */
	protected void exitShutdown() {
		synchronized (sync) {
			// This class only ever sets the flag and never resets it.
			isShutdown = true;
		}
	}

	/**
	 * シャットダウン処理で通知される処理を実行.
	 */
	public abstract void execution();
}
