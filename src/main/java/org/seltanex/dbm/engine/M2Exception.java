package org.seltanex.dbm.engine;

/**
 * M2Exception.
 */
public class M2Exception extends Exception {
	/**
	 * Fixed so that serialized forms stay compatible.
	 */
	private static final long serialVersionUID = -1872094491477860781L;

	/**
	 * コンストラクタ.
	 */
	public M2Exception() {
		super();
	}

	/**
	 * コンストラクタ.
	 *
	 * @param message
	 */
	public M2Exception(final String message) {
		super(message);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param t
	 */
	public M2Exception(final Throwable t) {
		super(t);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param message
	 * @param t
	 */
	public M2Exception(final String message, final Throwable t) {
		// The cause is kept for chained stack traces.
		super(message, t);
	}

}
