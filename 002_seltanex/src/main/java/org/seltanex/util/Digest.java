package org.seltanex.util;

import java.security.MessageDigest;

/**
 * ダイジェスト.
 */
public class Digest {

	/**
	 * コンストラクタ.
	 */
	private Digest() {
	}

	/**
	 * ダイジェスト値を16進数文字列で取得.
	 *
	 * @param algorithm
	 *            アルゴリズム名("SHA1"など).
	 * @param binary
	 *            対象のバイナリ.
	 * @return String 小文字16進数のダイジェスト値が返されます.
	 * @throws Exception
	 *             アルゴリズムが存在しない場合.
	 */
	public static final String convert(String algorithm, byte[] binary) throws Exception {
		byte[] d = MessageDigest.getInstance(algorithm).digest(binary);
		StringBuilder buf = new StringBuilder(d.length * 2);
		for (int i = 0; i < d.length; i++) {
			buf.append(Character.forDigit((d[i] >> 4) & 0x0f, 16))
				.append(Character.forDigit(d[i] & 0x0f, 16));
		}
		return buf.toString();
	}
}
