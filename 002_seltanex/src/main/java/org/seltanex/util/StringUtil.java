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
		final ArrayList<String> ret = new ArrayList<String>();
		if (src == null) {
			return ret;
		}
		int start = 0;
		final int len = src.length();
		for (int i = 0; i <= len; i++) {
			if (i == len || delimChars.indexOf(src.charAt(i)) != -1) {
				if (i > start) {
					ret.add(src.substring(start, i));
				}
				start = i + 1;
			}
		}
		return ret;
	}
}
