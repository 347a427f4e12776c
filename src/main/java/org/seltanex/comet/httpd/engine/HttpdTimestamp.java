package org.seltanex.comet.httpd.engine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP用日付文字列(RFC 1123).
 */
public class HttpdTimestamp {
	// 日付フォーマット.
	private static final String FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

	/**
	 * コンストラクタ.
	 */
	private HttpdTimestamp() {
	}

	/**
	 * 指定時間の日付文字列を取得.
	 *
	 * @param time
	 *            ミリ秒の時間を設定します.
	 * @return String "Sun, 06 Nov 1994 08:49:37 GMT"形式の文字列が返されます.
	 */
	public static final String getTimestamp(long time) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps day and month names in English whatever the default locale is.
		SimpleDateFormat fmt = new SimpleDateFormat(FORMAT, Locale.US);
		// GMT must match the literal 'GMT' suffix in FORMAT.
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fmt.format(new Date(time));
	}

	/**
	 * 現在時間の日付文字列を取得.
	 *
	 * @return String "Sun, 06 Nov 1994 08:49:37 GMT"形式の文字列が返されます.
	 */
	public static final String getNowTimestamp() {
		return getTimestamp(System.currentTimeMillis());
	}
}
