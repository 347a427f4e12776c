package org.seltanex.dbm.engine;

/**
 * MDBMエンジンユーティリティ.
 */
class MDbmEngineUtil {

	/**
	 * セクタサイズから、マスク値とシフト値を取得.
	 *
	 * 指定サイズ以上の最小の2のべき乗(2^n)を1セクタのデータ長とします.
	 * [500]の場合は{511, 9}.
	 *
	 * @param size
	 *            セクタサイズを設定します.
	 * @return int[] [0]にマスク値(2^n-1), [1]にシフト値(n)が返されます.
	 */
	public static final int[] getSector(final int size) {
		int shift = 0;
		// A size of 0 or 1 ends the loop at once and gives {0, 0}.
		while ((1 << shift) < size) {
			shift++;
		}
		return new int[] { (1 << shift) - 1, shift };
	}
}
