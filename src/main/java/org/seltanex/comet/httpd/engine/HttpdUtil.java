/*
 * Splits a request URL at its first '?' into path and query, and decodes a query string of
 * '&'-separated key=value pairs into an HttpdParams. getReadName and getQueryValue complement each
 * other: for "/a/b?x=1" they return "/a/b" and "x=1", and with no '?' the path is the whole URL
 * and the query is null.
 */
package org.seltanex.comet.httpd.engine;

import java.net.URLDecoder;

import org.seltanex.comet.httpd.HttpdParams;

/**
 * Httpdユーティリティ.
 */
public class HttpdUtil {
	/**
	 * コンストラクタ.
	 */
	private HttpdUtil() {
	}

	/**
	 * URLからクエリ部分("?"以降)を取得.
	 *
	 * @param url
	 * @return String クエリ部分が返されます.存在しない場合はnull.
	 */
	public static final String getQueryValue(String url) {
		if (url == null) {
			return null;
		}
		// Only the first '?' splits, so "a?b?c" gives the query "b?c".
		int p = url.indexOf("?");
		if (p <= -1) {
			return null;
		}
		return url.substring(p + 1);
	}

	/**
	 * URLからパス部分("?"より前)を取得.
	 *
	 * @param url
	 * @return String パス部分が返されます.
	 */
	public static final String getReadName(String url) {
		if (url == null) {
			return null;
		}
		int p = url.indexOf("?");
		if (p <= -1) {
			return url;
		}
		return url.substring(0, p);
	}

	/**
	 * "key=value&key2=value2"形式の内容をデコードしてパラメータに追加.
	 *
	 * @param out
	 *            追加先のパラメータを設定します.
	 * @param query
	 *            対象の内容を設定します.
	 * @param charset
	 *            文字コードを設定します.
	 */
	public static final void convertQueryByParams(HttpdParams out, String query, String charset) {
		if (out == null || query == null) {
			return;
		}
		// Empty pieces from "&&" or a trailing '&' are skipped, and a piece without '=' becomes a
		// key with an empty value, so "a&b=2" adds a="" and b="2".
		String[] list = query.split("&");
		for (int i = 0; i < list.length; i++) {
			String one = list[i];
			if (one.length() <= 0) {
				continue;
			}
			String key;
			String value;
			int p = one.indexOf("=");
			if (p <= -1) {
				key = one;
				value = "";
			} else {
				key = one.substring(0, p);
				value = one.substring(p + 1);
			}
			// If decoding the value fails, the key keeps its decoded form and the value stays raw.
			// If the key fails, both stay raw.
			try {
				key = URLDecoder.decode(key, charset);
				value = URLDecoder.decode(value, charset);
			} catch (Exception e) {
				// デコードできない場合は、そのまま扱う.
			}
			// A pair whose key is empty after decoding, such as "=x", is dropped.
			if (key.length() > 0) {
				out.addParam(key, value);
			}
		}
	}
}
