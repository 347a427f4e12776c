/*
 * Tests the static ConvIniParam converters with setting strings that are padded, negative,
 * overflowing or malformed. Good values are read after the surrounding spaces are trimmed. Bad
 * input never throws; it gives a fallback: false for booleans, -1 for int and long, and null for
 * addresses.
 */
package org.seltanex.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 設定値変換のテスト.
 */
public class ConvIniParamTest {

	@Test
	public void goodValues() throws Exception {
		assertTrue(ConvIniParam.getBoolean(" True "));
		assertEquals(3333, ConvIniParam.getInt(" 3333 "));
		assertEquals(-5, ConvIniParam.getInt("-5"));
		assertEquals(86400000L, ConvIniParam.getLong("86400000"));
		assertEquals("127.0.0.1", ConvIniParam.getInetAddress(" 127.0.0.1 ").getHostAddress());
	}

	@Test
	public void badValues() {
		assertFalse(ConvIniParam.getBoolean(null));
		// Only the word true, in any case, counts as true; "yes" gives false.
		assertFalse(ConvIniParam.getBoolean("yes"));
		assertEquals(-1, ConvIniParam.getInt(null));
		assertEquals(-1, ConvIniParam.getInt("12a"));
		// 99999999999 is larger than Integer.MAX_VALUE (2147483647), so the result is -1 rather
		// than a wrapped number.
		assertEquals(-1, ConvIniParam.getInt("99999999999"));
		assertEquals(-1L, ConvIniParam.getLong(null));
		assertEquals(-1L, ConvIniParam.getLong("1.5"));
		assertNull(ConvIniParam.getInetAddress(null));
		assertNull(ConvIniParam.getInetAddress("  "));
		// A blank string and an IPv6 literal with no closing bracket both give null instead of an
		// exception.
		assertNull(ConvIniParam.getInetAddress("[::1"));
	}
}
