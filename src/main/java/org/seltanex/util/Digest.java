package org.seltanex.util;

import java.security.MessageDigest;
import java.util.HexFormat;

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
		// Each digest byte becomes two lowercase hex digits, so a 20-byte SHA-1 digest gives 40
		// characters.
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(binary));
	}
}
