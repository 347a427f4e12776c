package org.seltanex.comet.conf;

import org.seltanex.conf.Config;

/**
 * MIMEタイプ設定.
 * <pre>
 * [mime]
 *   # 拡張子 = MIMEタイプ.
 *   html = text/html
 *   # gzip.拡張子 = true の場合、gzip圧縮で送信できます.
 *   gzip.html = true
 * </pre>
 */
public class MimeConfig extends Config {

	// セクション名.
	private static final String SECTION = "mime";

	// 未定義の拡張子のMIMEタイプ.
	private static final String DEFAULT_MIME = "application/octet-stream";

	/**
	 * 値を取得.
	 *
	 * @param key
	 *            キー名(拡張子、または"gzip.拡張子").
	 * @return String 値が返されます.未定義の場合はnull.
	 */
	public String get(String key) {
		return get(SECTION, key, 0);
	}

	/**
	 * ファイル名からMIMEタイプを取得.
	 *
	 * @param path
	 *            ファイル名.
	 * @return String MIMEタイプが返されます.拡張子がない、または未定義の場合は
	 *         "application/octet-stream".
	 */
	public String getNameByMimeType(String path) {
		int p = path.lastIndexOf(".");
		String ret = null;
		if (p != -1) {
			// Only the text after the last dot is used, lower-cased, so "a.tar.GZ" looks up "gz".
			// A name with no dot gets the default.
			ret = get(path.substring(p + 1).toLowerCase());
		}
		return ret == null ? DEFAULT_MIME : ret;
	}
}
