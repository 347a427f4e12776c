/*
 * Fixed-size pool of ExecutionOnePoolComet workers, ten by default, that gives each Comet send to
 * the first worker in array order that accepts it. If none accepts, executionComet sleeps 5 ms and
 * rescans, so the caller blocks until a worker frees up. An interrupt during that sleep ends the
 * call without handing off the send. clear stops every worker, and isUse reports whether any is
 * still executing.
 */
package org.seltanex.comet.httpd.engine.comet;

/**
 * Comet送信スレッドのプール.
 *
 * 送信は空いているスレッドに渡し、送信の終了は待ちません.
 */
class ExecutionPoolComet {

	/** デフォルトのスレッド数. **/
	private static final int DEF_LENGTH = 10;

	/** 空きスレッドを待つ間隔(ミリ秒). **/
	private static final long WAIT_TIME = 5L;

	/** 送信スレッド群. **/
	private ExecutionOnePoolComet[] pool = null;

	/**
	 * コンストラクタ.
	 */
	public ExecutionPoolComet() {
		this(DEF_LENGTH);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param length
	 *            スレッド数を設定します.
	 */
	public ExecutionPoolComet(int length) {
		pool = new ExecutionOnePoolComet[length];
		for (int i = 0; i < length; i++) {
			pool[i] = new ExecutionOnePoolComet();
		}
	}

	/**
	 * 全てのスレッドを停止.
	 */
	public void clear() {
		for (ExecutionOnePoolComet one : pool) {
			one.clear();
		}
	}

	/**
	 * Cometの送信を空いているスレッドに渡す. 空いているスレッドがない場合は空くまで待ちます.
	 *
	 * @param comet
	 * @param args
	 * @param groupId
	 */
	public void executionComet(Comet comet, Object args, String groupId) {
		while (true) {
			for (ExecutionOnePoolComet one : pool) {
				if (one.executionComet(comet, args, groupId)) {
					return;
				}
			}
			try {
				Thread.sleep(WAIT_TIME);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * スレッド数を取得.
	 *
	 * @return int スレッド数が返されます.
	 */
	public int size() {
		return pool.length;
	}

	/**
	 * 送信中のスレッドがあるかチェック.
	 *
	 * @return boolean [true]の場合、送信中です.
	 */
	public boolean isUse() {
		for (ExecutionOnePoolComet one : pool) {
			if (one.isExecution()) {
				return true;
			}
		}
		return false;
	}
}
