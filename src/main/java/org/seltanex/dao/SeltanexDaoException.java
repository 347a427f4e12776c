package org.seltanex.dao;

/**
 * Dao例外.
 */
public class SeltanexDaoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ.
	 *
	 * @param message
	 *            メッセージ.
	 */
	public SeltanexDaoException(String message) {
		super(message);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param e
	 *            原因の例外.
	 */
	public SeltanexDaoException(Exception e) {
		// Without its own message, the exception uses the cause's toString() as its message.
		super(e);
	}
}
