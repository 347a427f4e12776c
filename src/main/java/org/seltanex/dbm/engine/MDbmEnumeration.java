package org.seltanex.dbm.engine;

import java.util.Enumeration;

/**
 * MDBM用のenumerationオブジェクト.
 */
class MDbmEnumeration implements Enumeration<byte[]> {
	// MDbmEngine.
	private MDbmEngine engine = null;

	// 次のkey情報.
	private NextKey next = null;

	/**
	 * コンストラクタ.
	 */
	private MDbmEnumeration() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param engine
	 *            このオブジェクトが設定されます.
	 */
	protected MDbmEnumeration(MDbmEngine engine) {
		this.engine = engine;
	}

	/**
	 * 破棄.
	 *
	 * @exception Exception
	 *                例外.
	 */
	protected void finalize() throws Exception {
		engine = null;
		next = null;
	}

	/**
	 * 対象があるかチェック.
	 *
	 * @return boolean true の場合、対象があります.
	 */
	public boolean hasMoreElements() {
		boolean ret = false;
		try {
			// This peeks without storing the result, so the position does not advance. Any
			// exception is reported as no more elements.
			ret = engine.next(next) != null;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * 対象を取得.
	 *
	 * @return byte[] 対象のbyte情報が返されます. 対応が存在しない場合はnullが返されます.
	 */
	public byte[] nextElement() {
		byte[] ret = null;
		try {
			// An exception leaves next unchanged. At the end, next becomes null, so a further call
			// starts again from the head.
			if ((next = engine.next(next)) != null) {
				ret = next.getKey();
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
}
