/*
 * Issues thread-safe sequence numbers starting at 1. Masking the sign bit wraps overflow to 0, so
 * after 2147483647 come 0, 1, 2.
 */
package org.seltanex.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 連番発行(スレッドセーフ).
 */
public class SequenceSync {

	// 連番.
	private final AtomicInteger seq = new AtomicInteger();

	/**
	 * 次の連番を取得.
	 *
	 * @return int 1から始まる連番(負にはならない)が返されます.
	 */
	public int getId() {
		return seq.incrementAndGet() & Integer.MAX_VALUE;
	}
}
