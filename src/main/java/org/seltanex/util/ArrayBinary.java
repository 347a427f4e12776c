package org.seltanex.util;

import java.nio.ByteBuffer;

/**
 * 可変長バイナリ.
 */
public class ArrayBinary {

	// デフォルトの初期サイズ.
	private static final int DEF_LENGTH = 512;

	// バイナリ.
	private byte[] binary = null;

	// 有効長.
	private int length = 0;

	/**
	 * コンストラクタ.
	 */
	public ArrayBinary() {
		this(DEF_LENGTH);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param size
	 *            初期サイズ.
	 */
	public ArrayBinary(int size) {
		binary = new byte[size];
	}

	/**
	 * 1バイト追加.
	 *
	 * @param b
	 *            追加するバイト(下位8ビット).
	 */
	public void write(int b) {
		ensure(1);
		binary[length++] = (byte) b;
	}

	/**
	 * ByteBufferの残りのデータを追加.
	 *
	 * @param buf
	 *            読み込み可能な状態(flip済み)のByteBuffer.
	 */
	public void write(ByteBuffer buf) {
		int len = buf.remaining();
		ensure(len);
		// Reading advances buf's position to its limit.
		buf.get(binary, length, len);
		length += len;
	}

	/**
	 * 有効長を取得.
	 *
	 * @return int 有効長が返されます.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * 内部バイナリを取得.
	 *
	 * @return byte[] 内部バイナリ(有効長より長い場合があります)が返されます.
	 */
	public byte[] getBinary() {
		// This is the live internal array, not a copy. Later writes change it, and growth replaces
		// it.
		return binary;
	}

	/**
	 * 先頭から指定長のコピーを取得.
	 *
	 * @param len
	 *            取得する長さ.
	 * @return byte[] コピーが返されます.
	 */
	public byte[] getBinary(int len) {
		byte[] ret = new byte[len];
		// len is not checked against the valid length, so bytes past it come back as they stand in
		// the array.
		System.arraycopy(binary, 0, ret, 0, len);
		return ret;
	}

	/**
	 * 有効長を0に戻す.
	 */
	public void reset() {
		// The array is kept, so old bytes stay until overwritten.
		length = 0;
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		binary = null;
		length = 0;
	}

	// 追加分の領域を確保.
	private void ensure(int len) {
		if (length + len > binary.length) {
			// Grows to at least double the capacity. E.g. capacity 512, length 500, adding 100
			// gives max(1024, 600) = 1024. A zero-size start still grows to the exact need.
			byte[] b = new byte[Math.max(binary.length * 2, length + len)];
			System.arraycopy(binary, 0, b, 0, length);
			binary = b;
		}
	}
}
