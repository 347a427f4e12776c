/*
 * Static helpers for cookies. getCookie merges every Cookie request header into one string,
 * analysisCookie splits such a string into a name-to-value map, and createCookie builds a
 * Set-Cookie value whose expiry date is formatted by HttpdTimestamp.
 */
package org.seltanex.comet.httpd.engine;

import java.util.HashMap;

import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdRequest;

/**
 * Cookie処理.
 */
public class HttpdCookie {
	/**
	 * コンストラクタ.
	 */
	private HttpdCookie() {
	}

	/**
	 * リクエストのCookieヘッダを取得.
	 *
	 * @param request
	 * @return String Cookieヘッダの内容("; "で連結)が返されます.存在しない場合はnull.
	 */
	public static final String getCookie(HttpdRequest request) {
		HttpdHeaders header = request.getHeader();
		int len = header.size("Cookie");
		StringBuilder buf = null;
		for (int i = 0; i < len; i++) {
			String v = header.getHeader("Cookie", i);
			// Blank or whitespace-only headers are skipped, so the headers "a=1" and " b=2 " join
			// as "a=1; b=2".
			if (v == null || (v = v.trim()).length() <= 0) {
				continue;
			}
			if (buf == null) {
				buf = new StringBuilder(v);
			} else {
				buf.append("; ").append(v);
			}
		}
		return buf == null ? null : buf.toString();
	}

	/**
	 * Cookie内容を解析.
	 *
	 * @param cookie
	 *            "name=value; name2=value2"形式の文字列を設定します.
	 * @return HashMap<String, String> 名前と値が返されます.
	 */
	public static final HashMap<String, String> analysisCookie(String cookie) {
		HashMap<String, String> ret = new HashMap<String, String>();
		if (cookie == null) {
			return ret;
		}
		String[] list = cookie.split(";");
		for (int i = 0; i < list.length; i++) {
			String one = list[i];
			int p = one.indexOf("=");
			// Pieces without '=' are dropped, as are pieces with an empty name (the '=' at index
			// 0). A later duplicate name overwrites an earlier one.
			if (p <= 0) {
				continue;
			}
			String value = one.substring(p + 1).trim();
			// Surrounding double quotes are stripped, so id="abc" gives abc, while a lone quote
			// character is kept as is.
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			ret.put(one.substring(0, p).trim(), value);
		}
		return ret;
	}

	/**
	 * Set-Cookieの値を生成.
	 *
	 * @param name
	 *            名前を設定します.
	 * @param value
	 *            値を設定します.
	 * @param path
	 *            パスを設定します.
	 * @param expires
	 *            有効期限(ミリ秒の時間)を設定します.
	 * @return String Set-Cookieの値が返されます.
	 */
	public static final String createCookie(String name, String value, String path, long expires) {
		StringBuilder buf = new StringBuilder();
		// The name and value are appended as given, with no quoting or escaping.
		buf.append(name).append("=").append(value);
		buf.append("; expires=").append(HttpdTimestamp.getTimestamp(expires));
		if (path != null) {
			buf.append("; path=").append(path);
		}
		return buf.toString();
	}
}
