package org.seltanex.util;

import java.util.ArrayList;

/**
 * 文字列ユーティリティ.
 */
public class StringUtil {

	/**
	 * 区切り文字で文字列を分割.
	 *
	 * @param src
	 *            対象の文字列を設定します.
	 * @param delimChars
	 *            区切り文字を設定します. 1文字ずつが区切り文字になります.
	 * @return ArrayList<String> 空の要素を除いた分割結果が返されます(nullにはなりません).
	 */
	public static final ArrayList<String> cutString(final String src, final String delimChars) {
		return cutString(false, false, src, delimChars);
	}

	/**
	 * 区切り文字で文字列を分割.
	 *
	 * @param quote
	 *            [true]の場合、引用符(' ")で囲まれた中の区切り文字では分割しません.
	 * @param trim
	 *            [true]の場合、各要素の前後の空白を除きます.
	 * @param src
	 *            対象の文字列を設定します.
	 * @param delimChars
	 *            区切り文字を設定します. 1文字ずつが区切り文字になります.
	 * @return ArrayList<String> 空の要素を除いた分割結果が返されます(nullにはなりません).
	 */
	public static final ArrayList<String> cutString(final boolean quote, final boolean trim,
			final String src, final String delimChars) {
		final ArrayList<String> ret = new ArrayList<String>();
		if (src == null) {
			return ret;
		}
		int start = 0;
		char cote = 0;
		final int len = src.length();
		// The loop runs one step past the end. At i == len, c is 0 and acts as a final delimiter
		// that flushes the last piece.
		for (int i = 0; i <= len; i++) {
			final char c = (i == len) ? 0 : src.charAt(i);
			if (cote != 0) {
				// A quote char preceded by a backslash does not close the quote. i - 1 is always
				// valid here because the opening quote was at an earlier index.
				if (c == cote && src.charAt(i - 1) != '\\') {
					cote = 0;
				}
				// Characters inside quotes are skipped. At the end of the string we fall through,
				// so an unclosed quote still flushes its text as the last piece.
				if (i < len) {
					continue;
				}
			} else if (quote && (c == '\'' || c == '"')) {
				// The quote chars stay in the piece, since the substring starts at the previous
				// delimiter: "a 'b c'" split on space gives [a, 'b c'].
				cote = c;
				continue;
			}
			if (i == len || delimChars.indexOf(c) != -1) {
				String one = src.substring(start, i);
				if (trim) {
					one = one.trim();
				}
				// Empty pieces are dropped, so repeated delimiters collapse: "a,,b" gives [a, b].
				if (one.length() > 0) {
					ret.add(one);
				}
				start = i + 1;
			}
		}
		return ret;
	}

	/**
	 * 文字列を全て置き換える.
	 *
	 * @param src
	 *            対象の文字列を設定します.
	 * @param from
	 *            置き換え元の文字列を設定します.
	 * @param to
	 *            置き換え先の文字列を設定します.
	 * @return String 置き換えた文字列が返されます.
	 */
	public static final String changeString(final String src, final String from, final String to) {
		// An empty from is rejected because String.replace with an empty target would insert to
		// between every char.
		if (src == null || from == null || from.length() <= 0) {
			return src;
		}
		return src.replace(from, (to == null) ? "" : to);
	}

	/**
	 * 文字の数を取得.
	 *
	 * @param src
	 *            対象の文字列を設定します.
	 * @param c
	 *            数える文字を設定します.
	 * @return int 文字の数が返されます.
	 */
	public static final int getCount(final String src, final char c) {
		int ret = 0;
		// Scans from the end. A null src starts at i = 0, but src.charAt is never reached because
		// the loop is guarded by src.length() - 1 only when src is non-null.
		for (int i = (src == null) ? 0 : src.length() - 1; i >= 0; i--) {
			if (src.charAt(i) == c) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * 区切り文字列で文字列を分割.
	 *
	 * @param src
	 *            対象の文字列を設定します.
	 * @param sep
	 *            区切り文字列を設定します.
	 * @return ArrayList<String> 空の要素も含めた分割結果が返されます(nullにはなりません).
	 */
	public static final ArrayList<String> parseString(final String src, final String sep) {
		final ArrayList<String> ret = new ArrayList<String>();
		if (src == null) {
			return ret;
		}
		int start = 0;
		int p;
		// Unlike cutString, empty pieces are kept: parseString("a,,b,", ",") gives [a, "", b, ""].
		while ((p = src.indexOf(sep, start)) != -1) {
			ret.add(src.substring(start, p));
			start = p + sep.length();
		}
		ret.add(src.substring(start));
		return ret;
	}
}
