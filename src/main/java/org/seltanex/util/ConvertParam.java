package org.seltanex.util;

import java.math.BigDecimal;

/**
 * 独自正規化.
 *
 * 文字コード：ＵＴＦ８
 * データ格納（byte）：小さい桁からlittle-endianで出力
 * boolean：[1バイト]
 * byte：[1バイト]そのまま
 * char：[2バイト]小さい桁順
 * short：[2バイト]小さい桁順
 * int：[4バイト]小さい桁順
 * long：[8バイト]小さい桁順
 * float：[可変長]先頭２バイトはデータ長（小さい桁順）.
 *        以降は文字列表現の１文字を４ビットで格納（0:1～9:10、+:11、-:12、.:13）.
 *        １バイトに２文字を格納し、先の文字を下位４ビットに格納する.
 * double：[可変長]floatと同様.
 * BigDecimal：[可変長]floatと同様.
 * chars: [可変長] 1文字２バイトで正規化されます.
 * String：[可変長]データ格納は「UTF8」で一旦正規化を行い、ByteArrayにより正規化(終端は無し)
 */
public class ConvertParam {
	/**
	 * 文字コード.
	 */
	public static final String CHARSET = "UTF8";

	/**
	 * 終端文字.
	 */
	private static final char ENDCHAR = (char) 0x00;

	/**
	 * BOOLEANのTRUE値.
	 */
	private static final int BOOLEAN_TRUE_CD = 1;

	/**
	 * BOOLEANのFALSE値.
	 */
	private static final int BOOLEAN_FALSE_CD = 0;

	/**
	 * boolean長.
	 */
	public static final int LENGTH_BOOLEAN = 1;

	/**
	 * byte長.
	 */
	public static final int LENGTH_BYTE = 1;

	/**
	 * char長.
	 */
	public static final int LENGTH_CHAR = 2;

	/**
	 * short長.
	 */
	public static final int LENGTH_SHORT = 2;

	/**
	 * int長.
	 */
	public static final int LENGTH_INT = 4;

	/**
	 * long長.
	 */
	public static final int LENGTH_LONG = 8;

	/**
	 * コンストラクタ.
	 */
	private ConvertParam() {
	}

	/**
	 * オーダ変換.
	 *
	 * @param value
	 * @return short
	 */
	public static final short swap(short value) {
		// Swaps the two bytes, e.g. 0x1234 becomes 0x3412; the mask of the high byte keeps sign
		// extension out.
		return (short) (((value & 0xff) << 8) | ((value & 0xff00) >> 8));
	}

	/**
	 * オーダ変換.
	 *
	 * @param value
	 * @return char
	 */
	public static final char swap(char value) {
		return (char) (((value & 0xff) << 8) | ((value & (char) 0xff00) >> 8));
	}

	/**
	 * オーダ変換.
	 *
	 * @param value
	 * @return int
	 */
	public static final int swap(int value) {
		// The top byte is moved with an unsigned shift, so a negative input does not fill the
		// result with sign bits; e.g. 0x12345678 becomes 0x78563412.
		return (((value & 0xff) << 24) | ((value & 0xff00) << 8)
				| ((value & 0xff0000) >> 8) | ((value & 0xff000000) >>> 24));
	}

	/**
	 * オーダ変換.
	 *
	 * @param value
	 * @return long
	 */
	public static final long swap(long value) {
		// Full byte reversal of a long; only the last term needs an unsigned shift, because every
		// other mask already clears the sign bit before its right shift.
		return (((value & (long) 0xff) << 56) | //
				((value & (long) 0xff00) << 40) | //
				((value & (long) 0xff0000) << 24) | //
				((value & 0xff000000L) << 8) | //
				((value & 0xff00000000L) >> 8) | //
				((value & 0xff0000000000L) >> 24) | //
				((value & 0xff000000000000L) >> 40) | //
				((value & 0xff00000000000000L) >>> 56));
	}

	/**
	 * boolean値変換.
	 *
	 * @param value
	 * @return byte[]
	 */
	public static final byte[] convertBoolean(boolean value) {
		byte[] ret = null;
		ret = new byte[LENGTH_BOOLEAN];
		ret[0] = (byte) (value == true ? BOOLEAN_TRUE_CD : BOOLEAN_FALSE_CD);
		return ret;
	}

	/**
	 * boolean値変換.
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 */
	public static final void convertBoolean(final byte[] out, final int offset,
			final boolean value) {
		out[offset] = (byte) (value == true ? BOOLEAN_TRUE_CD : BOOLEAN_FALSE_CD);
	}

	/**
	 * boolean値を取得.
	 *
	 * @param off
	 * @param binary
	 * @return boolean
	 * @throws Exception
	 */
	public static final boolean convertBoolean(int off, final byte[] binary)
			throws Exception {
		// Only the exact byte 1 reads back as true; any other nonzero byte reads as false.
		return (binary[off] & 0xff) == BOOLEAN_TRUE_CD ? true : false;
	}

	/**
	 * byte値変換.
	 *
	 * @param value
	 * @return byte[]
	 */
	public static final byte[] convertByte(byte value) {
		byte[] ret = null;
		ret = new byte[LENGTH_BYTE];
		ret[0] = value;
		return ret;
	}

	/**
	 * byte値変換.
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 */
	public static final void convertByte(final byte[] out, final int offset,
			final byte value) {
		out[offset] = value;
	}

	/**
	 * byte値を取得.
	 *
	 * @param off
	 * @param binary
	 * @return byte
	 * @throws Exception
	 */
	public static final byte convertByte(int off, final byte[] binary)
			throws Exception {
		return binary[off];
	}

	/**
	 * char値変換.
	 *
	 * @param value
	 * @return byte[]
	 */
	public static final byte[] convertChar(char value) {
		byte[] ret = null;
		ret = new byte[LENGTH_CHAR];
		ret[0] = (byte) (value & 0xff);
		ret[1] = (byte) ((value & 0xff00) >> 8);
		return ret;
	}

	/**
	 * char値変換.
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 */
	public static final void convertChar(final byte[] out, final int offset,
			final char value) {
		out[offset] = (byte) (value & 0xff);
		out[offset + 1] = (byte) ((value & 0xff00) >> 8);
	}

	/**
	 * char値を取得.
	 *
	 * @param off
	 * @param binary
	 * @return char
	 * @throws Exception
	 */
	public static final char convertChar(int off, final byte[] binary)
			throws Exception {
		// Little-endian read: the low byte comes first, matching convertChar on the write side.
		return (char) ((binary[off] & 0xff) | ((binary[off + 1] & 0xff) << 8));
	}

	/**
	 * short値変換.
	 *
	 * @param value
	 * @return byte[]
	 */
	public static final byte[] convertShort(short value) {
		byte[] ret = null;
		ret = new byte[LENGTH_SHORT];
		ret[0] = (byte) (value & (short) 0xff);
		ret[1] = (byte) ((value & (short) 0xff00) >> 8);
		return ret;
	}

	/**
	 * short値変換.
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 */
	public static final void convertShort(final byte[] out, final int offset,
			final short value) {
		out[offset] = (byte) (value & (short) 0xff);
		out[offset + 1] = (byte) ((value & (short) 0xff00) >> 8);
	}

	/**
	 * short値を取得.
	 *
	 * @param off
	 * @param binary
	 * @return short
	 * @throws Exception
	 */
	public static final short convertShort(int off, final byte[] binary)
			throws Exception {
		// Each byte is masked to 0xff before the OR, so a negative low byte cannot sign-extend
		// over the high byte.
		return (short) ((binary[off] & (short) 0xff) //
				| ((binary[off + 1] & (short) 0xff) << 8));
	}

	/**
	 * int値変換.
	 *
	 * @param value
	 * @return byte[]
	 */
	public static final byte[] convertInt(int value) {
		byte[] ret = null;
		ret = new byte[LENGTH_INT];
		ret[0] = (byte) (value & 0xff);
		ret[1] = (byte) ((value & 0xff00) >> 8);
		ret[2] = (byte) ((value & 0xff0000) >> 16);
		ret[3] = (byte) ((value & 0xff000000) >> 24);
		return ret;
	}

	/**
	 * int値変換.
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 */
	public static final void convertInt(final byte[] out, final int offset,
			final int value) {
		out[offset] = (byte) (value & 0xff);
		out[offset + 1] = (byte) ((value & 0xff00) >> 8);
		out[offset + 2] = (byte) ((value & 0xff0000) >> 16);
		out[offset + 3] = (byte) ((value & 0xff000000) >> 24);
	}

	/**
	 * int値を取得.
	 *
	 * @param off
	 * @param binary
	 * @return int
	 * @throws Exception
	 */
	public static final int convertInt(int off, final byte[] binary)
			throws Exception {
		// Reads 4 little-endian bytes; e.g. bytes 78 56 34 12 give 0x12345678.
		return ((binary[off] & 0xff) //
				| ((binary[off + 1] & 0xff) << 8) //
				| ((binary[off + 2] & 0xff) << 16) //
				| ((binary[off + 3] & 0xff) << 24));
	}

	/**
	 * long値変換.
	 *
	 * @param value
	 * @return byte[]
	 */
	public static final byte[] convertLong(long value) {
		byte[] ret = null;
		ret = new byte[LENGTH_LONG];
		ret[0] = (byte) ((int) (value & (long) 0xff));
		ret[1] = (byte) ((int) ((value & (long) 0xff00) >> 8));
		ret[2] = (byte) ((int) ((value & (long) 0xff0000) >> 16));
		ret[3] = (byte) ((int) ((value & (long) 0xff000000) >> 24));
		ret[4] = (byte) ((int) ((value & 0xff00000000L) >> 32));
		ret[5] = (byte) ((int) ((value & 0xff0000000000L) >> 40));
		ret[6] = (byte) ((int) ((value & 0xff000000000000L) >> 48));
		ret[7] = (byte) ((int) ((value & 0xff00000000000000L) >> 56));
		return ret;
	}

	/**
	 * long値変換.
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 */
	public static final void convertLong(final byte[] out, final int offset,
			final long value) {
		out[offset] = (byte) ((int) (value & (long) 0xff));
		out[offset + 1] = (byte) ((int) ((value & (long) 0xff00) >> 8));
		out[offset + 2] = (byte) ((int) ((value & (long) 0xff0000) >> 16));
		out[offset + 3] = (byte) ((int) ((value & (long) 0xff000000) >> 24));
		out[offset + 4] = (byte) ((int) ((value & 0xff00000000L) >> 32));
		out[offset + 5] = (byte) ((int) ((value & 0xff0000000000L) >> 40));
		out[offset + 6] = (byte) ((int) ((value & 0xff000000000000L) >> 48));
		out[offset + 7] = (byte) ((int) ((value & 0xff00000000000000L) >> 56));
	}

	/**
	 * long値を取得.
	 *
	 * @param off
	 * @param binary
	 * @return long
	 * @throws Exception
	 */
	public static final long convertLong(int off, final byte[] binary)
			throws Exception {
		// Each byte is widened to long before its shift; shifting an int by 32 or more would wrap
		// the shift count instead.
		return ((binary[off] & (long) 0xff) //
				| ((binary[off + 1] & (long) 0xff) << 8) //
				| ((binary[off + 2] & (long) 0xff) << 16) //
				| ((binary[off + 3] & (long) 0xff) << 24) //
				| ((binary[off + 4] & (long) 0xff) << 32) //
				| ((binary[off + 5] & (long) 0xff) << 40) //
				| ((binary[off + 6] & (long) 0xff) << 48) //
				| ((binary[off + 7] & (long) 0xff) << 56));
	}

	/**
	 * float値変換.
	 *
	 * @param value
	 * @return byte[]
	 */
	public static final byte[] convertFloat(float value) {
		byte[] ret = null;
		String str = null;
		str = String.valueOf(value);
		int len = str.length();
		// Two characters are packed per byte and the 2-byte length header is added; e.g. "1.5" has
		// 3 characters, giving (3+1)/2 + 2 = 4 bytes.
		len = ((len + 1) / 2) + 2;
		ret = new byte[len];
		convertFloatStringByBinary(ret, 0, str);
		str = null;
		return ret;
	}

	/**
	 * float値変換.
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 * @return int float長が戻されます.
	 */
	public static final int convertFloat(final byte[] out, final int offset,
			final float value) {
		// The return value counts the packed bytes only, not the 2-byte header, so a caller
		// advancing an offset has to add 2 itself.
		return convertFloatStringByBinary(out, offset, String.valueOf(value));
	}

	/**
	 * float値を取得.
	 *
	 * @param off
	 * @param binary
	 * @return float
	 * @throws Exception
	 */
	public static final float convertFloat(int off, final byte[] binary)
			throws Exception {
		// Decoding stops at a zero nibble, so an odd-length string ends cleanly at its unused high
		// half.
		return Float.parseFloat(convertFloatBinaryByString(off, binary));
	}

	/**
	 * double値変換.
	 *
	 * @param value
	 * @return byte[]
	 */
	public static final byte[] convertDouble(double value) {
		byte[] ret = null;
		String str = null;
		str = String.valueOf(value);
		int len = str.length();
		len = ((len + 1) / 2) + 2;
		ret = new byte[len];
		convertFloatStringByBinary(ret, 0, str);
		str = null;
		return ret;
	}

	/**
	 * double値変換.
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 * @return int double長が戻されます.
	 */
	public static final int convertDouble(final byte[] out, final int offset,
			final double value) {
		return convertFloatStringByBinary(out, offset, String.valueOf(value));
	}

	/**
	 * double値を取得.
	 *
	 * @param off
	 * @param binary
	 * @return double
	 * @throws Exception
	 */
	public static final double convertDouble(int off, final byte[] binary)
			throws Exception {
		return Double.parseDouble(convertFloatBinaryByString(off, binary));
	}

	/**
	 * BigDecimal値変換.
	 *
	 * @param value
	 * @return byte[]
	 */
	public static final byte[] convertDecimal(BigDecimal value) {
		byte[] ret = null;
		String str = null;
		// toString can give exponent notation such as "1E+10"; 'E' has its own code 0x0e.
		str = value.toString();
		int len = str.length();
		len = ((len + 1) / 2) + 2;
		ret = new byte[len];
		convertFloatStringByBinary(ret, 0, str);
		str = null;
		return ret;
	}

	/**
	 * BigDecimal値変換.
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 * @return int BigDecimal長が戻されます.
	 */
	public static final int convertDecimal(final byte[] out,
			final int offset, final BigDecimal value) {
		return convertFloatStringByBinary(out, offset, value.toString());
	}

	/**
	 * BigDecimal値を取得.
	 *
	 * @param off
	 * @param binary
	 * @return BigDecimal
	 * @throws Exception
	 */
	public static final BigDecimal convertDecimal(int off, final byte[] binary)
			throws Exception {
		return new BigDecimal(convertFloatBinaryByString(off, binary));
	}

	/**
	 * char[]の値を変換.
	 *
	 * 1文字＝２バイトで取り扱う
	 *
	 * @param value
	 * @return byte[]
	 */
	public static final byte[] convertChars(char[] value) {
		byte[] ret = null;
		int len = value.length;
		// Each char takes 2 bytes, low byte first; an empty array gives an empty result.
		ret = new byte[len * 2];
		for (int i = 0, j = 0; i < len; i++, j += 2) {
			ret[j] = (byte) (value[i] & 0xff);
			ret[j + 1] = (byte) ((value[i] & 0xff00) >> 8);
		}
		return ret;
	}

	/**
	 * char[]の値を変換.
	 *
	 * 1文字＝２バイトで取り扱う
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 */
	public static final void convertChars(final byte[] out, final int offset,
			final char[] value) {
		int len = value.length;
		for (int i = 0, j = offset; i < len; i++, j += 2) {
			out[j] = (byte) (value[i] & 0xff);
			out[j + 1] = (byte) ((value[i] & 0xff00) >> 8);
		}
	}

	/**
	 * char[]の値を取得.
	 *
	 * 1文字＝２バイトで取り扱う
	 *
	 * @param off
	 *            オフセット位置を設定します.
	 * @param length
	 *            バイト長を設定します.
	 * @param binary
	 *            対象のbyte配列を設定します.
	 * @return char[] char[]の値が返されます.
	 * @throws Exception
	 */
	public static final char[] convertChars(int off, int length, final byte[] binary)
			throws Exception {
		char[] ret = null;
		// An odd length cannot hold whole chars, so it gets its own error message before the
		// general null or negative check.
		if (binary == null || length < 0
				|| (length & 1) == 1) {
			if ((length & 1) == 1) {
				throw new IllegalArgumentException("length長は不正です");
			}
			throw new IllegalArgumentException("引数は不正です");
		}
		ret = new char[length / 2];
		// The loop ends at off + length, so the caller must make sure that many bytes exist after
		// off.
		for (int i = off, j = 0, len = length + off; i < len; i += 2, j++) {
			ret[j] = (char) ((binary[i] & 0xff)
					| ((binary[i + 1] & 0xff) << 8));
		}
		return ret;
	}

	/**
	 * String値を変換.
	 *
	 * @param value
	 * @return byte[]
	 * @throws Exception
	 */
	public static final byte[] convertString(String value) throws Exception {
		return value.getBytes(CHARSET);
	}

	/**
	 * String値を変換.
	 *
	 * @param out
	 *            展開先のBinary情報が設定されます.
	 * @param offset
	 *            展開先Binaryオフセット値を設定します.
	 * @param value
	 * @return int String長が戻されます.
	 * @throws Exception
	 */
	public static final int convertString(final byte[] out, final int offset,
			final String value) throws Exception {
		byte[] bin = null;
		bin = value.getBytes(CHARSET);
		int ret = bin.length;
		// The caller must size out to fit the UTF-8 bytes; no terminator is written, so the
		// returned length has to be stored to read the string back.
		System.arraycopy(bin, 0, out, offset, ret);
		return ret;
	}

	/**
	 * String値を取得.
	 *
	 * @param off
	 *            オフセット位置を設定します.
	 * @param length
	 *            バイト長を設定します.
	 * @param binary
	 *            対象のbyte配列を設定します.
	 * @return String Stringの値が返されます.
	 * @throws Exception
	 */
	public static final String convertString(int off, int length,
			final byte[] binary) throws Exception {
		byte[] bin = null;
		// A zero length gives an empty string, the same as convertString writes for it.
		if (binary == null || length < 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		bin = new byte[length];
		System.arraycopy(binary, off, bin, 0, length);
		return new String(bin, CHARSET);
	}

	/**
	 * float or double & BigDecimalの値を１６進変換して設定.
	 *
	 * @param out
	 * @param off
	 * @param data
	 * @return int 格納したデータ長（先頭２バイトを除く）.
	 */
	private static final int convertFloatStringByBinary(byte[] out,
			int off, String data) {
		// １文字を４ビットに変換し、１バイトに２文字ずつ格納する.
		int len = data.length();
		// This is the count of packed bytes; the header keeps only its low 16 bits, so strings
		// over 131070 characters would get a truncated length.
		int ret = (len + 1) / 2;
		byte dat;
		// The length header is little-endian, the same byte order as the fixed-width types.
		out[off] = (byte) (ret & 0xff);
		out[off + 1] = (byte) ((ret & 0xff00) >> 8);
		off = off + 2;
		// The first character of each pair goes in the low nibble. The target must start at zero,
		// since odd positions are ORed in.
		for (int i = 0, j = off; i < len; i++) {
			dat = cnvCharByNumBin(data.charAt(i));
			if ((i & 1) == 0) {
				// 偶数.
				out[j] = (byte) (dat & 0x0f);
			} else {
				// 奇数.
				out[j] |= (byte) ((dat & 0x0f) << 4);
				// j only moves on after the high nibble is filled, so an odd-length string leaves
				// its last high nibble at 0, which is the end marker when decoding.
				j++;
			}
		}
		return ret;
	}

	/**
	 * float or double & BigDecimalの値を１６進変換して取得.
	 *
	 * @param off
	 *            オフセット位置を設定します.
	 * @param binary
	 *            対象のbyte配列を設定します.
	 * @return String Stringの値が返されます.
	 * @throws Exception
	 */
	public static final String convertFloatBinaryByString(int off,
			final byte[] binary) throws Exception {
		StringBuilder buf = null;
		char dat;
		if (binary == null || binary.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		buf = new StringBuilder();
		// 最初の２バイトがデータ長.
		int len = (binary[off] & 0xff) | ((binary[off + 1] & 0xff) << 8);
		for (int i = 0, j = off + 2; i < len; i++) {
			dat = cnvNumBinByChar((byte) (binary[j] & 0x0f));
			// Nibble code 0 is never produced by encoding, which starts its codes at 1, so 0 can
			// serve as the end marker.
			if (dat == ENDCHAR) {
				break;
			}
			buf.append(dat);
			dat = cnvNumBinByChar((byte) ((binary[j] & 0xf0) >> 4));
			if (dat == ENDCHAR) {
				break;
			}
			buf.append(dat);
			j++;
		}
		return buf.toString();
	}

	/**
	 * Javaの文字列を数値＋符号を１６進化して変換.
	 *
	 * @param cd
	 * @return
	 */
	private static final byte cnvCharByNumBin(char cd) {
		byte ret;
		switch (cd) {
		default:
			// Any character outside digits, sign, point and 'E' becomes 0x0f, which decodes as '?';
			// such values do not round-trip.
			ret = (byte) 0x0f;
			break;
		case '0':
			// Codes start at 1 so that 0 stays free as the end-of-data nibble.
			ret = (byte) 0x01;
			break;
		case '1':
			ret = (byte) 0x02;
			break;
		case '2':
			ret = (byte) 0x03;
			break;
		case '3':
			ret = (byte) 0x04;
			break;
		case '4':
			ret = (byte) 0x05;
			break;
		case '5':
			ret = (byte) 0x06;
			break;
		case '6':
			ret = (byte) 0x07;
			break;
		case '7':
			ret = (byte) 0x08;
			break;
		case '8':
			ret = (byte) 0x09;
			break;
		case '9':
			ret = (byte) 0x0a;
			break;
		case '+':
			ret = (byte) 0x0b;
			break;
		case '-':
			ret = (byte) 0x0c;
			break;
		case '.':
			ret = (byte) 0x0d;
			break;
		case 'E':
			// 指数表記.
			ret = (byte) 0x0e;
			break;
		}
		return ret;
	}

	/**
	 * 数値＋符号コードを１６進化からJavaの文字コード変換.
	 *
	 * @param cd
	 * @return
	 */
	private static final char cnvNumBinByChar(byte cd) {
		char ret;
		switch (cd) {
		default:
			ret = '?';
			break;
		case 0x00:
			ret = ENDCHAR;
			break;
		case 0x01:
			ret = '0';
			break;
		case 0x02:
			ret = '1';
			break;
		case 0x03:
			ret = '2';
			break;
		case 0x04:
			ret = '3';
			break;
		case 0x05:
			ret = '4';
			break;
		case 0x06:
			ret = '5';
			break;
		case 0x07:
			ret = '6';
			break;
		case 0x08:
			ret = '7';
			break;
		case 0x09:
			ret = '8';
			break;
		case 0x0a:
			ret = '9';
			break;
		case 0x0b:
			ret = '+';
			break;
		case 0x0c:
			ret = '-';
			break;
		case 0x0d:
			ret = '.';
			break;
		case 0x0e:
			ret = 'E';
			break;
		}
		return ret;
	}
}
