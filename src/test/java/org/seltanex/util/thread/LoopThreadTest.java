/*
 * Checks that LoopThread keeps looping after execution() throws or returns false. It also checks
 * that stopThread() wakes a thread blocked in Selector.select() with no timeout, after which
 * clear() runs and the thread dies. SelectThread signals through latches when it is about to block
 * and when clear() has run.
 */
package org.seltanex.util.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.channels.Selector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ループ実行スレッドのテスト.
 */
public class LoopThreadTest {

	// 例外、処理なし(false)の後も続け、3回目からは時間切れのないselect()で待つ.
	static class SelectThread extends LoopThread {
		final Selector selector;
		final CountDownLatch blocked = new CountDownLatch(1);
		final CountDownLatch cleared = new CountDownLatch(1);
		/**
		 * Counts calls to execution(): the first throws, the second returns false, and every later
		 * call blocks in select().
		 */
		int count = 0;

		SelectThread() throws Exception {
			selector = Selector.open();
			// Started only after selector is assigned, because the loop uses it as soon as the
			// thread runs.
			startThread();
		}

		@Override
		protected void clear() {
			// NioTcpServerと同じく、clear()から再度停止を呼ぶ.
			stopThread();
			cleared.countDown();
		}

		@Override
		protected boolean execution() throws Exception {
			if (++count == 1) {
				throw new IllegalStateException("test");
			} else if (count == 2) {
				return false;
			}
			// Counted down just before select(), so the test stops the thread only once it is
			// blocking or about to block.
			blocked.countDown();
			selector.select();
			return true;
		}
	}

	@Test
	public void stopWakesSelect() throws Exception {
		SelectThread t = new SelectThread();
		assertTrue(t.blocked.await(5, TimeUnit.SECONDS));
		t.stopThread();
		assertTrue(t.cleared.await(5, TimeUnit.SECONDS));
		t.join(5000);
		assertFalse(t.isAlive());
		// The thread never closes the selector, so the test closes it.
		t.selector.close();
	}
}
