package org.seltanex.dbm.engine;

/**
 * 次のキー情報.
 */
public class NextKey {
	// キーファイル上の位置(-1の場合は先頭から).
	private int pos = -1;

	// キー情報.
	private byte[] key = null;

	/**
	 * 位置を取得.
	 *
	 * @return int 位置が返されます.
	 */
	public int getPos() {
		return pos;
	}

	/**
	 * 位置を設定.
	 *
	 * @param pos
	 *            位置を設定します.
	 */
	public void setPos(final int pos) {
		this.pos = pos;
	}

	/**
	 * キーを取得.
	 *
	 * @return byte[] キーが返されます.
	 */
	public byte[] getKey() {
		return key;
	}

	/**
	 * キーを設定.
	 *
	 * @param key
	 *            キーを設定します.
	 */
	public void setKey(final byte[] key) {
		// The array is kept as passed, not copied, so later changes by the caller show through
		// getKey.
		this.key = key;
	}
}
