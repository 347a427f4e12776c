package org.seltanex.dbm.engine;

import java.util.Enumeration;

/**
 * エレメント.
 *
 */
class M2Enumeration implements Enumeration<byte[]> {

	// エンジン.
	private M2Engine engine = null;

	// 次の情報.
	private M2NextKey next = null;
	/**
	 * next2 holds a key already fetched by hasMoreElements() and not yet returned, so that a
	 * repeated check does not skip keys.
	 */
	private M2NextKey next2 = null;

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private M2Enumeration() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param engine
	 */
	protected M2Enumeration(final M2Engine engine) {
		this.engine = engine;
	}

	/**
	 * クローズ.
	 */
	@Override
	protected void finalize() throws Exception {
		engine = null;
		next = null;
		next2 = null;
	}

	/**
	 * 次の要素があるかチェック.
	 *
	 */
	public boolean hasMoreElements() {
		if(next2 == null) {
			try {
				// The cursor is advanced from next, the last key returned; a failure is treated as
				// the end of the enumeration.
				next2 = engine.next(next);
			} catch(Exception e) {
				next2 = null;
				return false;
			}
		}
		if(next2 != null) {
			return true;
		}
		return false;
	}

	/**
	 * 次のエレメントを取得.
	 *
	 */
	public byte[] nextElement() {
		byte[] ret = null;
		// Without a prior hasMoreElements(), the cursor is advanced here; null is returned at the
		// end instead of throwing NoSuchElementException.
		if(next2 == null) {
			try {
				next = engine.next(next);
				if(next != null) {
					ret = next.getKey();
				}
			} catch(Exception e) {
				ret = null;
			}
			next2 = null;
			return ret;
		}
		next = next2;
		next2 = null;
		if(next != null) {
			ret = next.getKey();
		}
		return ret;
	}
}
