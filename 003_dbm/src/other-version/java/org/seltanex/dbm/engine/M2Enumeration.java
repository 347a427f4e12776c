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
	 * peeked holds a key already fetched by hasMoreElements() and not yet returned, so that a
	 * repeated check does not skip keys.
	 */
	private M2NextKey peeked = null;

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
		peeked = null;
	}

	/**
	 * 次の要素があるかチェック.
	 *
	 */
	public boolean hasMoreElements() {
		if(peeked == null) {
			try {
				// The cursor is advanced from next, the last key returned; a failure is treated as
				// the end of the enumeration.
				peeked = engine.next(next);
			} catch(Exception e) {
				peeked = null;
				return false;
			}
		}
		if(peeked != null) {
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
		if(peeked == null) {
			try {
				next = engine.next(next);
				if(next != null) {
					ret = next.getKey();
				}
			} catch(Exception e) {
				ret = null;
			}
			peeked = null;
			return ret;
		}
		next = peeked;
		peeked = null;
		if(next != null) {
			ret = next.getKey();
		}
		return ret;
	}
}
