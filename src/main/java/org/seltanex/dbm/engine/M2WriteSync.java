/*
 * Keeps one on/off bit per entry number in a long array, 64 numbers per element, and counts how
 * many bits are on. on() sets a bit and throws if it is already set. off() clears a bit and
 * ignores one that is already clear. flag() reads a bit. Each of these works under this object's
 * lock. After destroy() the array is null, so all of them must be called before it.
 */
package org.seltanex.dbm.engine;

import java.io.IOException;

/**
 * スレッド用の同期処理.
 */
class M2WriteSync {
	// ETCマスクビット.
	private static final int ETC_MASK = 0x0000003f;

	// ETCマスクビット(long型).
	private static final long LETC_MASK = 0x0000003f;

	// FFSマスクビット.
	private static final int FSS_MASK = 0xffffffc0;

	// ６ビット右シフト.
	private static final int RIGHT_SHIFT = 6;

	// 利用情報(64件単位のビットフラグ).
	private long[] sync = null;

	// 未処理のタスク数.
	private int waitSize = 0;

	// 内部生成不可.
	private M2WriteSync() {
	}

	/**
	 * コンストラクタ.
	 */
	public M2WriteSync(int size) {
		// 指定サイズに変換.
		sync = new long[convert(size)];
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄処理.
	 */
	public synchronized void destroy() {
		sync = null;
	}

	// サイズ変換.
	private static final int convert(int size) {
		// Rounds size up to whole longs: 130 gives (128 >> 6) + 1 = 3 elements holding 192 bits,
		// while 128 gives exactly 2.
		return ((size & FSS_MASK) >> RIGHT_SHIFT) + (((size & ETC_MASK) != 0) ? 1 : 0);
	}

	/**
	 * 指定番地をオン状態にします.
	 * 
	 * @param no
	 * @throws Exception
	 */
	public void on(final int no) throws Exception {
		final long pos = no & 0xffffffffL;
		// For no = 70, thisPos is 64 >> 6 = 1 and innerPos is 6, which selects bit 1L << 6 of
		// sync[1]; no must stay below 64 times the array length.
		final int thisPos = (no & FSS_MASK) >> RIGHT_SHIFT;
		final long innerPos = pos & LETC_MASK;

		synchronized (this) {
			long target = sync[thisPos];

			// 既にその位置が有効な場合は例外.
			if ((target & (((long) 1) << (int) innerPos)) != 0) {
				throw new IOException("指定項番[" + pos + "]は既にONです");
			}

			// 有効化.
			sync[thisPos] = target | (((long) 1) << (int) innerPos);

			// 未処理数を加算.
			waitSize++;
		}
	}

	/**
	 * 指定番地をオフ状態にします.
	 * 
	 * @param no
	 */
	public void off(final int no) {
		final long pos = no & 0xffffffffL;
		final int thisPos = (no & FSS_MASK) >> RIGHT_SHIFT;
		final long innerPos = pos & LETC_MASK;

		synchronized (this) {
			long target = sync[thisPos];

			// 既にその位置が無効な場合は返す.
			if ((target & (((long) 1) << (int) innerPos)) == 0) {
				return;
			}

			// 無効化.
			sync[thisPos] = target & (~(((long) 1) << (int) innerPos));

			// 未処理数を減算.
			waitSize--;
			// waitSize falls only when a set bit is cleared, and it is floored at 0.
			if (waitSize <= 0) {
				waitSize = 0;
			}
		}
	}

	/**
	 * 指定番地のフラグ情報を取得します.
	 * 
	 * @param no
	 * @return
	 */
	public boolean flag(final int no) {
		final long pos = no & 0xffffffffL;
		final int thisPos = (no & FSS_MASK) >> RIGHT_SHIFT;
		final long innerPos = pos & LETC_MASK;
		synchronized (this) {
			long target = sync[thisPos];
			return (target & (((long) 1) << (int) innerPos)) != 0;
		}
	}

	/**
	 * 未処理のタスク数を取得.
	 * 
	 * @return
	 */
	public synchronized int size() {
		return waitSize;
	}
}
