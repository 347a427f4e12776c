package org.seltanex.util;

/**
 * Base64.
 */
public class Base64 {

	/**
	 * コンストラクタ.
	 */
	private Base64() {
	}

	/**
	 * Base64文字列をデコード.
	 *
	 * @param value
	 *            Base64文字列.
	 * @return byte[] デコード結果が返されます.
	 * @throws IllegalArgumentException
	 *             Base64として不正な場合.
	 */
	public static final byte[] decode(String value) {
		// The basic decoder rejects line breaks and URL-safe characters with
		// IllegalArgumentException. A null value throws NullPointerException.
		return java.util.Base64.getDecoder().decode(value);
	}
}
