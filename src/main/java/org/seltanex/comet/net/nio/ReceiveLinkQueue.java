package org.seltanex.comet.net.nio;

/**
 * 受信済み要素の実行キュー.
 * <p>
 * 受信スレッドが追加し、プールスレッドが取り出します.
 * </p>
 */
class ReceiveLinkQueue extends IsReadQueue {
	// 取得時の最大待機時間(ミリ秒).
	private static final long WAIT_TIME = 500L;

	/**
	 * 要素を追加.
	 *
	 * @param element
	 */
	public synchronized void append(NioElement element) {
		super.append(element);
		// Each append wakes at most one waiting pool thread, matching the one element added.
		notify();
	}

	/**
	 * 要素を取得.
	 * <p>
	 * キューが空の場合は、少しの間追加を待ちます.
	 * </p>
	 *
	 * @return NioElement 要素が返されます.空の場合はnull.
	 */
	public synchronized NioElement getQueue() {
		if (size() <= 0) {
			try {
				// Waits at most 500 ms. The queue can still be empty after a timeout or an early
				// wakeup, so callers must handle null.
				wait(WAIT_TIME);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, so the pool thread can see it after this
				// returns.
				Thread.currentThread().interrupt();
			}
		}
		return super.getQueue();
	}
}
