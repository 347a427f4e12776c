/*
 * Writes an HTTP response header to a connection's output stream, then hands that stream to the
 * caller for the body. baseHeader starts a buffer with the status, Server, Date and Connection
 * lines, pushHeader and pushHeaders append to it, and Content-Length is held apart. The first
 * getOutputStream call picks a Content-Type, chooses chunked transfer or Content-Length, adds
 * no-cache lines if requested and sends the buffer once. Headers pushed before baseHeader or after
 * that send are dropped, and closeOn or closeOff only matter before baseHeader.
 */
package org.seltanex.comet.net;

import java.io.IOException;
import java.io.OutputStream;

import org.seltanex.comet.conf.MimeConfig;
import org.seltanex.comet.httpd.HttpdErrorDef;
import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdVersionDef;
import org.seltanex.comet.httpd.engine.HttpdTimestamp;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * Httpdレスポンス処理.
 */
public class NetWriteHttpd {
	// UTF8.
	private static final String CHARSET = "UTF8";

	// 改行送信.
	private static final String ENTER = "\r\n";

	// URL.
	private String url = null;

	// ソケット出力.
	private OutputStream outputStream = null;

	// ヘッダ情報.
	private StringBuilder cacheHeader = null;

	// コンテントレングス文字.
	private String contentLength = null;

	// 送信データをgzipにする場合は、[true]が設定されます.
	private boolean gzipFlag = false;

	// キャッシュ無効.
	// true: キャッシュ無効.
	// false: キャッシュ有効.
	private boolean notCacheFlag = false;

	// レスポンス完了強制クローズ.
	// true: コネクション切断.
	// false: 引き続き利用可能.
	private boolean closeFlag = true;

	// KeepAliveの場合は[true]が設定されます.
	private boolean keepAliveFlag = false;

	// チャンクド送信フラグ.
	private boolean chunkedFlag = true;

	// バージョン.
	private String version = null;

	// 状態.
	private int state = 200;

	/**
	 * コンストラクタ.
	 */
	private NetWriteHttpd() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param connectinoInfo
	 * @param url
	 * @param state
	 * @throws Exception
	 */
	public NetWriteHttpd(final ConnectionInfo connectinoInfo, String url,
			final int state) throws Exception {
		this(connectinoInfo, url, state, null, false);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param connectinoInfo
	 * @param url
	 * @param state
	 * @param version
	 * @throws Exception
	 */
	public NetWriteHttpd(final ConnectionInfo connectinoInfo, String url,
			final int state, String version) throws Exception {
		this(connectinoInfo, url, state, version, false);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param connectinoInfo
	 * @param url
	 * @param state
	 * @param version
	 * @param keepAliveFlag
	 * @throws Exception
	 */
	public NetWriteHttpd(final ConnectionInfo connectinoInfo, String url,
			final int state, String version, final boolean keepAliveFlag)
			throws Exception {
		// The connection must be in use and the URL non-empty; its extension later chooses the
		// Content-Type.
		if (connectinoInfo == null || connectinoInfo.isUse() == false) {
			throw new IOException("コネクションオブジェクトは無効です");
		} else if (url == null || (url = url.trim()).length() <= 0) {
			throw new IOException("URLは不正です");
		}
		if (version == null || (version = version.trim()).length() <= 0) {
			// The version is the bare number, defaulting to "1.1", because the status line adds
			// "HTTP/" itself.
			version = "1.1";
		}
		this.version = version;
		this.keepAliveFlag = keepAliveFlag;
		this.state = state;
		this.outputStream = connectinoInfo.getOutputStream();
		this.url = url;
	}

	/**
	 * クローズ処理.
	 */
	public void close() {
		// Flush and close failures are swallowed so the fields are always cleared.
		if (outputStream != null) {
			try {
				outputStream.flush();
			} catch (Exception e) {
			}
			try {
				outputStream.close();
			} catch (Exception e) {
			}
		}
		outputStream = null;
		url = null;
		outputStream = null;
		cacheHeader = null;
		contentLength = null;
		version = null;
	}

	/**
	 * ベースヘッダを送信.
	 */
	public void baseHeader() {
		// Starts a fresh buffer, discarding any header lines buffered earlier.
		outputHttp(version, state);
	}

	/**
	 * ヘッダを出力.
	 *
	 * @param key
	 * @param value
	 */
	public void pushHeader(final String key, final String value) {
		outputHeader(key, value);
	}

	/**
	 * ヘッダを一括出力.
	 *
	 * @param header
	 */
	public void pushHeaders(final HttpdHeaders header) {
		if (header == null) {
			return;
		}
		final String[] key = header.getKeys();
		if (key == null || key.length <= 0) {
			return;
		}
		final int len = key.length;
		for (int i = 0; i < len; i++) {
			int lenJ = header.size(key[i]);
			for (int j = 0; j < lenJ; j++) {
				outputHeader(key[i], header.getHeader(key[i], j));
			}
		}
	}

	/**
	 * キャッシュを許可しない設定へ.
	 */
	public void cacheOff() {
		notCacheFlag = true;
	}

	/**
	 * close指定.
	 */
	public void closeOn() {
		this.closeFlag = true;
	}

	/**
	 * keep-alive指定.
	 */
	public void closeOff() {
		this.closeFlag = false;
	}

	/**
	 * Gzip圧縮送信設定.
	 *
	 * @param mode
	 *            [true]の場合、Gzip圧縮送信になります.
	 */
	public void setGzip(final boolean mode) {
		gzipFlag = mode;
	}

	/**
	 * クローズ指定されているかチェック.
	 *
	 * @return boolean closeの場合は、trueが設定されます.
	 */
	public boolean isClose() {
		return this.closeFlag;
	}

	/**
	 * チャンクド送信されるかチェック.
	 *
	 * @return boolean [true]の場合、チャンクド送信の準備が完了します.
	 */
	public boolean isChunked() {
		return chunkedFlag;
	}

	/**
	 * ストリーム中身を取得.
	 *
	 * @return 取得されるOutputStreamはヘッダが設定出力されていない場合、ヘッダが送信されます.
	 */
	public OutputStream getOutputStream() throws Exception {
		// ヘッダが出力されていない場合.
		if (cacheHeader != null) {
			// writeHeader nulls the buffer after sending, so later calls return the stream
			// directly.
			writeHeader();
		}
		return outputStream;
	}

	/**
	 * ヘッダ情報が未送信で保持されているかチェック.
	 *
	 * @return boolean ヘッダ情報が送信前で保持されている場合は、[true]が返されます.
	 */
	public boolean isWriteHeader() {
		return cacheHeader != null;
	}

	/**
	 * 指定のヘッダが設定済みかチェック.
	 *
	 * @param key
	 * @return boolean [true]の場合、ヘッダが設定済みです.
	 */
	public boolean isHeader(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return false;
		}
		// Matches "Key: " in the buffered text, so it is false once the header is sent;
		// Content-Length lives outside the buffer and needs isContentLength.
		if (cacheHeader != null && cacheHeader.indexOf(key + ": ") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * コンテントレングスが設定されているかチェック.
	 *
	 * @return boolean [true]の場合、コンテントレングスが設定されています.
	 */
	public boolean isContentLength() {
		return contentLength != null;
	}

	/**
	 * httpヘッダのベースを設定.
	 *
	 * @param version
	 * @param state
	 */
	private void outputHttp(final String version, final int state) {
		cacheHeader = new StringBuilder();
		// With version "1.1" and state 200 the first line is "HTTP/1.1 200 ", the message for 200,
		// a space and CRLF.
		cacheHeader.append("HTTP/").append(version).append(" ").append(state)
				.append(" ").append(HttpdErrorDef.convertErrorMessage(state))
				.append(" ").append(ENTER);
		// Connection is then close for any version but "1.1"; for "1.1" it follows closeFlag as it
		// stands now, true by default.
		outputHeader("Server", HttpdVersionDef
				.getPrintServerName());
		outputHeader("Date", HttpdTimestamp.getNowTimestamp());

		// KeepAlive項目を出力します.
		if ("1.1".equals(version) == false) {
			// Connection: close [HTTP/1.1以外で受信].
			outputHeader("Connection", "close");
		} else if (closeFlag) {
			// Connection: close [HTTP/1.1で受信].
			outputHeader("Connection", "close");
		} else {
			// Connection: Keep-Alive [HTTP/1.1で受信].
			outputHeader("Connection", "Keep-Alive");
		}

	}

	/**
	 * キャッシュを許可しないヘッダを設定.
	 */
	private void notCache() {
		// キャッシュ不可情報を送信.
		if (cacheHeader != null && isHeader("Expires") == false
				&& isHeader("Pragma") == false) {
			outputHeader("Expires", HttpdTimestamp.getTimestamp(0L));
			outputHeader("Pragma", "no-cache");
			if (isHeader("Last-Modified") == false) {
				// 最終編集日時を出力.
				outputHeader("Last-Modified", HttpdTimestamp
						.getNowTimestamp());
			}
			outputHeader("Cache-Control", "private");
			outputHeader("Cache-Control", "no-cache");
			outputHeader("Cache-Control", "no-store");
			// キャッシュ期限をの指定をします.
			outputHeader("Cache-Control", "max-age=0");
		}
	}

	/**
	 * 出力.
	 *
	 * @param key
	 * @param value
	 */
	private void outputHeader(String key, String value) {
		// Key and value are trimmed; null or empty ones, and anything pushed before baseHeader,
		// are dropped.
		if (key == null || (key = key.trim()).length() <= 0 || value == null
				|| (value = value.trim()).length() <= 0) {
			return;
		}

		if (cacheHeader != null) {
			if (key.equals("Content-Length")) {
				// Only the last Content-Length pushed is kept, and it is sent only outside the
				// gzip branch.
				contentLength = key + ": " + value;
			} else {
				cacheHeader.append(key).append(": ").append(value).append(ENTER);
			}
		}
	}

	/**
	 * ヘッダ転送.
	 *
	 * @throws Exception
	 */
	private void writeHeader() throws Exception {
		try {
			// Content-Type is settled first, then the transfer mode: for "1.1" with gzip on,
			// chunking is forced and a held Content-Length is not written.
			if (cacheHeader != null) {
				// コンテントタイプが設定されていない場合.
				if (!isContentType(cacheHeader)) {
					// 400以上の場合は、text/htmlで処理します.
					if (state >= 400) {
						// Statuses of 400 and up without a Content-Type are sent as HTML; lower
						// ones get a type from the URL.
						cacheHeader.append("Content-Type").append(
								": ").append("text/html; charset=utf-8")
								.append(ENTER);
					} else {
						// コンテントタイプが無い場合は、拡張子からコンテントタイプを取得.
						noSetByContentType(cacheHeader, url);
					}
				}

				// アクション種別.
				if ("1.1".equals(version) &&
						gzipFlag) {
					// バージョンが"HTTP1.1"でgzipOutputStreamの場合.
					// (チャンクド送信に変更)
					chunkedFlag = true;
					// まだ設定されていない場合.
					if (cacheHeader.indexOf(
								"Transfer-Encoding:") == -1) {
						// "Transfer-Encoding: chunked"を追加.
						cacheHeader.append("Transfer-Encoding: chunked")
									.append(ENTER);
					}
				}else{
					// keepAliveFlagがtrueの場合.
					if(keepAliveFlag){
						// チャンクド送信に設定.
						chunkedFlag = true;
					}
					// コンテントレングスが設定されている場合.
					if(contentLength != null){
						// Content-Lenghを追加.
						cacheHeader
							.append(contentLength)
							.append(ENTER);
						// チャンクド送信なし.
						chunkedFlag = false;
					}
					// 「HTTP/1.1」以外の場合は、keepalive処理は行わない.
					if ("1.1".equals(version)
							== false) {
						// Without gzip, keep-alive asks for chunking, a held Content-Length turns
						// it off, and a version other than "1.1" disables both. For "1.1" with no
						// length and keep-alive off, chunkedFlag keeps its initial true, so
						// chunked encoding is still declared.
						keepAliveFlag = false;
						// チャンクド送信なし.
						chunkedFlag = false;
					}

					// チャンクド送信の場合.
					if (chunkedFlag) {
						// まだ設定されていない場合.
						if (cacheHeader.indexOf("Transfer-Encoding:") == -1) {
							// "Transfer-Encoding: chunked"を追加.
							cacheHeader.append("Transfer-Encoding: chunked")
										.append(ENTER);
						}
					}
				}

				// キャッシュ無視指定の場合.
				if (notCacheFlag) {
					// Appended before the blank line below, so these lines stay inside the header
					// block.
					notCache();
				}
				// The blank line ends the header; the buffer is nulled before the write so the
				// header is never sent twice.
				cacheHeader.append(ENTER);
				String hd = cacheHeader.toString();
				cacheHeader = null;
				byte[] writeHd = hd.getBytes(CHARSET);
				hd = null;
				outputStream.write(writeHd, 0, writeHd.length);
				writeHd = null;
			}
		} catch (Exception e) {
			// The stream is flushed and dropped from this writer before the exception is rethrown.
			if (outputStream != null) {
				try {
					outputStream.flush();
				} catch (Exception ee) {
				}
				outputStream = null;
			}
			throw e;
		}
	}

	// コンテントタイプの設定が無い場合.
	private static final void noSetByContentType(final StringBuilder buf,
			final String url) {
		final String path = FileUtil.getFileName(url);
		// These suffix tests are case-sensitive: no dot or ".ms" gives XML, ".mhtml" gives HTML,
		// anything else uses the global MIME configuration.
		if (path.indexOf(".") == -1 || path.endsWith(".ms")) {
			// 拡張子が存在しない場合は、強制的にxmlとする.
			buf.append("Content-Type").append(": ").append(
					"text/xml; charset=utf-8").append(ENTER);
		} else if (path.endsWith(".mhtml")) {
			// 拡張子が.mhtmlの場合は、text/htmlとする.
			buf.append("Content-Type").append(": ").append(
					"text/html; charset=utf-8").append(ENTER);
		} else {
			MimeConfig conf = (MimeConfig) GlobalManager
					.getValue("MIME_TYPE");
			String mime = conf.getNameByMimeType(path);
			// XML and HTML types get a UTF-8 charset parameter; other types are sent without one.
			if (mime.indexOf("xml") != -1 || mime.indexOf("html") != -1) {
				buf.append("Content-Type").append(": ").append(mime)
						.append("; charset=utf-8").append(ENTER);
			} else {
				buf.append("Content-Type").append(": ").append(mime)
						.append(ENTER);
			}
		}
	}

	// 送信ヘッダにコンテントタイプが設定してあるかチェック.
	private static final boolean isContentType(final StringBuilder buf) {
		// The search includes the colon and space that outputHeader writes, so a caller's
		// Content-Type is detected and kept.
		return buf.indexOf("Content-Type: ") == -1 ? false
				: true;
	}
}
