/*
 * Makes each public ArrayBinary method synchronized on the instance by overriding it to call super
 * under the lock, so that appends and buffer growth from several threads cannot interleave.
 */
package org.seltanex.util;

import java.nio.ByteBuffer;

/**
 * 可変長バイナリ(同期).
 */
public class SyncArrayBinary extends ArrayBinary {

	/**
	 * コンストラクタ.
	 *
	 * @param size
	 *            初期サイズ.
	 */
	public SyncArrayBinary(int size) {
		super(size);
	}

	@Override
	public synchronized void write(int b) {
		super.write(b);
	}

	@Override
	public synchronized void write(ByteBuffer buf) {
		super.write(buf);
	}

	@Override
	public synchronized int getLength() {
		return super.getLength();
	}

	@Override
	public synchronized byte[] getBinary() {
		// This returns the internal array itself, so the lock covers only fetching the reference,
		// not later reads of the array.
		return super.getBinary();
	}

	@Override
	public synchronized byte[] getBinary(int len) {
		return super.getBinary(len);
	}

	@Override
	public synchronized void reset() {
		super.reset();
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
	}
}
