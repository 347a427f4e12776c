package org.seltanex.dbm.engine;

/**
 * FNVハッシュ.
 */
class FnvHash {
	/** FNV 32bit オフセット基底. **/
	private static final int FNV_32_OFFSET = 0x811c9dc5;

	/** FNV 32bit 素数. **/
	private static final int FNV_32_PRIME = 0x01000193;

	/**
	 * FNV-1a 32bitハッシュを取得.
	 *
	 * @param binary
	 *            対象のバイナリを設定します.
	 * @return int ハッシュコードが返されます.
	 */
	public static final int fnv32a(final byte[] binary) {
		int ret = FNV_32_OFFSET;
		final int len = binary.length;
		for (int i = 0; i < len; i++) {
			// FNV-1a: xor the unsigned byte, then multiply. Int overflow wraps modulo 2^32, as the
			// algorithm expects.
			ret ^= (binary[i] & 0xff);
			ret *= FNV_32_PRIME;
		}
		return ret;
	}
}
