package org.seltanex.comet.httpd;

/**
 * HTTPステータス例外.
 */
public class HttpdStateException extends Exception {
	private static final long serialVersionUID = 1L;

	// HTTPステータス.
	private int state = 500;

	/**
	 * コンストラクタ.
	 *
	 * @param state
	 *            HTTPステータスを設定します.
	 * @param message
	 *            メッセージを設定します.
	 */
	public HttpdStateException(int state, String message) {
		super(message);
		// The status is stored unchecked, and this only constructor always replaces the 500
		// default.
		this.state = state;
	}

	/**
	 * HTTPステータスを取得.
	 *
	 * @return int HTTPステータスが返されます.
	 */
	public int getState() {
		return state;
	}
}
