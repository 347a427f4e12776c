/*
 * Checks several helpers: Digest hex output, Base64 decoding and its rejection of a bad character,
 * ConvertParam round trips through its encoded forms, and SyncArrayBinary growing past its initial
 * size and being reset.
 */
package org.seltanex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * ユーティリティのテスト.
 */
public class UtilTest {

	@Test
	public void digestAndBase64() throws Exception {
		// Digest.convert returns the digest as lowercase hex for the algorithm named by the
		// string.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
			Digest.convert("SHA1", "abc".getBytes(StandardCharsets.UTF_8)));
		assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), Base64.decode("YWJj"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void badBase64() {
		// '!' is outside the Base64 alphabet, so decode must throw IllegalArgumentException.
		Base64.decode("Y!Jj");
	}

	// 指数表記の数値と空文字列は、書いた値に読み戻せる.
	@Test
	public void convertParamRoundTrip() throws Exception {
		// convertX(value) encodes a value and convertX(0, encoded) decodes it from offset 0. A
		// delta of 0 demands that numbers written in exponent form come back exactly.
		assertEquals(1.0E7d, ConvertParam.convertDouble(0, ConvertParam.convertDouble(1.0E7d)), 0d);
		assertEquals(1.0E-4f, ConvertParam.convertFloat(0, ConvertParam.convertFloat(1.0E-4f)), 0f);
		assertEquals(new BigDecimal("1E+10"), ConvertParam.convertDecimal(0,
			ConvertParam.convertDecimal(new BigDecimal("1E+10"))));
		byte[] out = new byte[4];
		// The result of encoding into out at offset 0 is passed back with out to be decoded; the
		// empty string must come back as "".
		assertEquals("", ConvertParam.convertString(0, ConvertParam.convertString(out, 0, ""), out));
	}

	// 初期サイズを超える書き込み(1バイトとByteBuffer)とリセット.
	@Test
	public void arrayBinaryGrows() {
		// The initial size of 2 forces the buffer to grow on the later writes.
		ArrayBinary buf = new SyncArrayBinary(2);
		// write(int) keeps only the low 8 bits, so 0x141 stores 0x41, the 'A' expected below.
		buf.write(0x141);
		ByteBuffer src = ByteBuffer.allocate(8);
		src.put("BCDEF".getBytes(StandardCharsets.UTF_8)).flip();
		// Only the 5 bytes between position and limit of the flipped buffer are written, not its
		// whole capacity of 8.
		buf.write(src);
		buf.write('G');
		assertEquals(7, buf.getLength());
		// The backing array may be longer than the data, so the content is compared through
		// getBinary(getLength()).
		assertTrue(buf.getBinary().length >= 7);
		assertArrayEquals("ABCDEFG".getBytes(StandardCharsets.UTF_8), buf.getBinary(buf.getLength()));
		// reset() sets the length to 0, so the next write starts at the beginning.
		buf.reset();
		buf.write('Z');
		assertArrayEquals(new byte[] {'Z'}, buf.getBinary(buf.getLength()));
	}
}
