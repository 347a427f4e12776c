package org.seltanex.comet.httpd.engine;

/**
 * Httpd定義.
 */
public class HttpdDef {
	/**
	 * ディレクトリ指定時のインデックスファイル名(先頭から検索).
	 */
	public static final String[] INDEX_HTML = { "index.html", "index.htm" };

	/**
	 * コンストラクタ.
	 */
	private HttpdDef() {
	}
}
