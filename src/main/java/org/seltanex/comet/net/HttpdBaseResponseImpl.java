/*
 * Builds and writes the HTTP response for one request. The constructor decides three things. Gzip
 * is allowed when the client lists gzip and MimeConfig marks "gzip.<extension>" true. Keep-alive
 * is allowed only for version "1.1" with a keep-alive header and a positive timeout and count. It
 * also notes whether the client is 127.0.0.1. getOutput creates a NetWriteHttpd on first use,
 * sends the status and headers, and wraps its stream as gzip over chunked, chunked or buffered
 * output, and getPrint adds a UTF-8 writer on top. destroy flushes and closes these, first sending
 * an empty Content-Length 0 response if no output was ever taken.
 */
package org.seltanex.comet.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import org.seltanex.comet.conf.MimeConfig;
import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.engine.HttpdCookie;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.comet.httpd.engine.session.HttpdSessionManager;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.manager.GlobalManager;

/**
 * httpレスポンス情報.
 */
public class HttpdBaseResponseImpl implements HttpdResponse {
	// ステータス.
	protected int state = 200;

	// バージョン.
	protected String version = "1.1";

	// 処理対象のホスト情報.
	private ConnectionInfo connectionInfo = null;

	// ヘッダ情報.
	protected HttpdHeaders header = null;

	// キャッシュモード.
	protected boolean cacheMode = false;

	// gzip対応.
	protected boolean gzipFlag = true;

	// gzip名.
	protected String gzipName = null;

	// リクエストURL.
	private String requestURL = null;

	// 出力アウトストリーム(ネット用).
	private NetWriteHttpd output = null;

	// 出力アウトストリーム.
	private OutputStream outputStream = null;

	// 出力プリントライター.
	private PrintWriter printWriter = null;

	// クローズします(初期値は[true]).
	// request/responseされるたびに、keep-aliveの
	// 判定を行い、falseの場合は、Keep-Aliveします.
	private boolean closeFlag = true;

	// request時のkeepAliveリクエストの場合は[true].
	private boolean requestKeepAlive = false;

	// localhost(127.0.0.1)からのリクエストの場合は[true].
	private boolean localhostFlag = false;

	// リクエスト情報(requestKeepAliveがtrue時に使用).
	private HttpdRequest request = null;

	/**
	 * Private, so every instance is built from a request through the constructors below.
	 */
	private HttpdBaseResponseImpl() { }

	/**
	 * コンストラクタ.
	 * 
	 * @param request
	 * @param url
	 * @param timeout
	 * @param count
	 * @throws Exception
	 */
	public HttpdBaseResponseImpl(HttpdRequest request, String url, long timeout,
			int count) throws Exception {
		this(request, url, 200, timeout, count);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param request
	 * @param url
	 * @param state
	 * @param timeout
	 * @param count
	 * @throws Exception
	 */
	public HttpdBaseResponseImpl(HttpdRequest request, String url, int state,
			long timeout, int count) throws Exception {
		// The request must have a connection that reports isUse, or an IOException is thrown.
		if (request == null
				|| request.getConnectionInfo() == null
				|| request.getConnectionInfo().isUse() == false) {
			throw new IOException("引数は不正です");
		}
		this.requestURL = url;
		this.state = state;
		this.connectionInfo = request.getConnectionInfo();
		this.header = new HttpdHeaders();

		// gzip環境かチェックする.
		if (request.getHeader().getHeader("Accept-Encoding") != null) {
			HttpdHeaders requestHeader = request.getHeader();
			int len = requestHeader.size("Accept-Encoding");

			// gzip対応環境が存在する場合.
			boolean chkFlag = false;
			// Only when the request's gzip flag is on. The first Accept-Encoding value containing
			// "gzip" is kept whole after trimming as gzipName and is later sent as
			// Content-Encoding.
			if (request.isGzip()) {
				String encode;
				for (int i = 0; i < len; i++) {
					encode = requestHeader.getHeader("Accept-Encoding", i);
					if (encode != null && encode.indexOf("gzip") != -1) {
						if ((encode = encode.trim()).length() <= 0) {
							gzipName = null;
							chkFlag = false;
						} else {
							gzipName = encode;
							chkFlag = true;
						}
						break;
					}
				}
			}

			// gzip非対応の場合.
			if (chkFlag == false) {
				gzipName = null;
			}
			// 対応拡張子のチェック.
			else {
				// MimeTypeを取得.
				MimeConfig mimeType = (MimeConfig) GlobalManager
						.getValue("MIME_TYPE");

				// 対象のURLに対するピリオドを検出.
				int p = url.lastIndexOf(".");
				String plus = null;
				if (p != -1) {
					plus = url.substring(p + 1);
				}
				if (plus == null || (plus = plus.trim()).length() <= 0) {
					plus = "";
				}
				String type = mimeType.get("gzip." + plus);
				// 対応gzip拡張子でない場合.
				if (ConvIniParam.getBoolean(type) == false) {
					gzipName = null;
				}
			}
		} else {
			gzipName = null;
		}

		this.version = request.getVersion();
		// HTTP1.1で、Keep-Aliveの場合.
		if ("1.1".equals(this.version) && request.getHeader().isKeepAlive()) {
			// Keep-Aliveの場合.
			if (timeout > 0 && count > 0) {
				this.request = request;
				this.requestKeepAlive = true;
			} else {
				this.request = null;
				this.requestKeepAlive = false;
			}
		} else {
			this.requestKeepAlive = false;
		}

		// localhostからの通信の場合は、Keep-Aliveしない.
		if ("127.0.0.1".equals(connectionInfo.getInetAddress().getHostAddress()) == true) {
			localhostFlag = true;
		} else {
			localhostFlag = false;
		}

		// closeFlag starts as true in every case. A caller must call setHttpClose(false) later for
		// keep-alive to take effect.
		setHttpClose(true);
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		// Flushes first so buffered writer data reaches the stream. If destroyByNoOutputStream
		// sends the empty response it has already closed its output, so the closes below are
		// skipped. Otherwise the writer, the wrapped stream and the NetWriteHttpd are closed
		// outermost first, and each failure is ignored.
		flush();
		if (destroyByNoOutputStream() == false) {
			if (printWriter != null) {
				try {
					printWriter.close();
				} catch (Exception e) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
		// state, version and localhostFlag are not reset here. The other fields return to their
		// starting values.
		this.header = null;
		this.cacheMode = false;
		this.gzipFlag = true;
		this.gzipName = null;
		this.connectionInfo = null;
		this.requestURL = null;
		this.output = null;
		this.outputStream = null;
		this.printWriter = null;
		this.closeFlag = true;
		this.requestKeepAlive = false;
		this.request = null;
	}

	/**
	 * キャンセル.
	 */
	public void cancel() {
		// Only drops references and resets flags. Nothing is flushed, closed or written.
		this.connectionInfo = null;
		this.header = null;
		this.cacheMode = false;
		this.gzipFlag = true;
		this.gzipName = null;
		this.requestURL = null;
		this.output = null;
		this.outputStream = null;
		this.printWriter = null;
		this.closeFlag = true;
		this.requestKeepAlive = false;
		this.request = null;
	}

	/**
	 * データのフラッシュを行う.
	 */
	public void flush() {
		// Flush failures are ignored so destroy can go on.
		if (printWriter != null) {
			try {
				printWriter.flush();
			} catch (Exception e) {
			}
		}
		if (outputStream != null) {
			try {
				outputStream.flush();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * ステータス情報.
	 * 
	 * @param state
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * ステータス情報.
	 * 
	 * @return
	 */
	public int getState() {
		return state;
	}

	/**
	 * バージョン情報を設定.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * バージョン情報を取得.
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * Gzipフラグを設定.
	 * 
	 * @param flag
	 */
	public void setGzip(boolean flag) {
		this.gzipFlag = flag;
	}

	/**
	 * Gzipフラグを取得.
	 * 
	 * @return
	 */
	public boolean getGzip() {
		// Returns true only when the constructor chose a gzipName and setGzip(false) has not been
		// called.
		if (gzipName == null) {
			return false;
		}
		return this.gzipFlag;
	}

	/**
	 * HTTPキャッシュ機能を設定を行う.
	 * 
	 * @param cache
	 */
	public void setHttpCache(boolean cache) {
		this.cacheMode = cache;
	}

	/**
	 * HTTPキャッシュ機能が常に行われないように抑制されているかチェック.
	 * 
	 * @return boolean [true]の場合、キャッシュ機能は抑制されます.
	 */
	public boolean getHttpCache() {
		return cacheMode;
	}

	/**
	 * セッション処理.
	 * 
	 * @param request
	 * @throws Exception
	 */
	public void setCookieSession(HttpdRequest request) throws Exception {
		if(request == null) {
			return;
		}
		HttpdSession session = request.getSession();
		if (session != null) {
			// 既にSet-Cookieにセッションが存在する場合.
			int len = 0;
			if ((len = header.size("Set-Cookie")) > 0) {
				String value;
				// Walks backward so removing entry i does not shift the entries still to be
				// checked. Every Set-Cookie containing "seltanex-session=" is removed before the
				// new one is added.
				for (int i = len - 1; i >= 0; i--) {
					// １つのSetCookieでセッション情報が登録されている場合.
					value = header.getHeader("Set-Cookie", i);
					if (value != null
							&& value.indexOf("seltanex-session=") != -1) {
						header.removeHeader("Set-Cookie", i);
					}
				}
			}

			// セッション管理を取得.
			HttpdSessionManager sessionManager = (HttpdSessionManager) GlobalManager
					.getValue("SESSION_MANAGER");

			// cookieに対してセッションIDを設定する.
			long time = System.currentTimeMillis()
					+ sessionManager.getDeleteTime();
			String value = HttpdCookie.createCookie("seltanex-session",
					session.getSessionId(), "/", time);
			header.addHeader("Set-Cookie", value);
		}
	}

	/**
	 * ヘッダ情報を取得.
	 * 
	 * @return
	 */
	public HttpdHeaders getHeader() {
		return header;
	}

	/**
	 * destroyByClose情報を設定.
	 * 
	 * @param mode
	 */
	public void setDestroyByClose(boolean mode) {
		// Any failure is ignored.
		try {
			connectionInfo.setCloseFlag(mode);
		} catch (Exception e) {
		}
	}

	/**
	 * リクエストがKeep-Aliveかチェック.
	 * 
	 * @return
	 */
	public boolean isRequestKeepAlive() {
		return requestKeepAlive;
	}

	/**
	 * クローズ状態を設定.
	 * 
	 * @param closeFlag
	 */
	public void setHttpClose(boolean closeFlag) {
		// closeFlag can be false only for a keep-alive request that did not come from localhost.
		// In every other case it is forced to true.
		if (requestKeepAlive && localhostFlag == false) {
			this.closeFlag = closeFlag;
		} else {
			this.closeFlag = true;
		}
	}

	/**
	 * クローズ状態を取得.
	 * 
	 * @return
	 */
	public boolean getHttpClose() {
		return this.closeFlag;
	}

	/**
	 * OutputStreamを取得.
	 * 
	 * @return
	 */
	public OutputStream getOutput() throws Exception {
		// Returns null once getPrint has been used, so raw bytes and writer output are never
		// mixed.
		if (printWriter != null) {
			return null;
		}
		if (outputStream == null) {
			// NetWriteHttpd takes a keep flag, which is the inverse of closeFlag.
			boolean keepFlag = !closeFlag;
			boolean chkFlag = false;

			// NetWriteHttpdを作成.
			if (output == null) {
				output = new NetWriteHttpd(connectionInfo, requestURL, state,
						version, keepFlag);

				// closeFlagが設定されている場合.
				if (closeFlag) {
					// 即座にクローズする.
					output.closeOn();
					setDestroyByClose(true);
				}
				// closeFlagが設定されていないが、keep-aliveではない場合.
				else if (requestKeepAlive == false) {
					// 即座にクローズする.
					output.closeOn();
					setDestroyByClose(true);
				}
				// Keep-Aliveの場合.
				else {
					// closeしない.
					output.closeOff();
					// The timeout is converted from milliseconds to whole seconds, so 15000 gives
					// "timeout=15", and the remaining count gives "max=". request is non-null here
					// because requestKeepAlive is true only when it was stored.
					header.addHeader("Keep-Alive",
							"timeout=" + (request.getKeepAliveTimeout() / 1000L));
					header.addHeader("Keep-Alive",
							"max=" + request.getKeepAliveCount());
					setDestroyByClose(false);
				}
				// Order of output: the base header first, then the caller's headers, then the
				// cache-off headers, then Content-Encoding when gzip applies.
				output.baseHeader();
				if (header != null) {
					output.pushHeaders(header);
				}
				if (cacheMode) {
					output.cacheOff();
				}
				// gzip対象の場合.
				if ("1.1".equals(version) && getGzip()) {
					output.pushHeader("Content-Encoding", gzipName);
					output.setGzip(true);
				}
			}
			// 出力ストリームを取得.
			OutputStream os = output.getOutputStream();
			chkFlag = output.isChunked();
			// GZIP圧縮の場合(Content-Encodingを送信するHTTP/1.1のみ).
			if ("1.1".equals(version) && getGzip()) {
				// Gzip output always goes through ChunkedOutputStream, whatever isChunked reports,
				// and only for version "1.1".
				outputStream = new GZIPOutputStream(new ChunkedOutputStream(os));
			}
			// 通常の場合.
			else if (chkFlag) {
				outputStream = new ChunkedOutputStream(os);
			} else {
				outputStream = new BufferedOutputStream(os);
			}
		}
		return outputStream;
	}

	/**
	 * Printを取得.
	 * 
	 * @return
	 */
	public PrintWriter getPrint()throws Exception {
		if (printWriter == null) {
			OutputStream os = getOutput();
			// Wraps the stream from getOutput in UTF-8. printWriter is still null at this point,
			// so getOutput does not return null because of it.
			printWriter = new PrintWriter(new OutputStreamWriter(os,
					"UTF8"));
		}
		return printWriter;
	}

	/**
	 * OutputStreamが取得済みかチェック.
	 * 
	 * @return
	 */
	public boolean isOutputStream() {
		// True once a NetWriteHttpd exists, whether getOutput or the empty-response path created
		// it.
		return output != null;
	}
	
	/**
	 * OutputStream取得していない場合の破棄処理.
	 * 
	 * @return boolean [true]の場合は、ここで空のレスポンスを出力しました.
	 */
	private boolean destroyByNoOutputStream() {
		// getOutputStreamを経由で出力されていない場合は処理.
		if (isOutputStream() == false) {
			// Sends a response with no body. It makes the same close or keep-alive choice as
			// getOutput and sets Content-Length 0 before the headers are pushed, but adds no gzip
			// encoding.
			try {
				boolean keepFlag = !closeFlag;
				output = new NetWriteHttpd(connectionInfo, requestURL, state,
						version, keepFlag);
				// closeFlagが設定されている場合.
				if (closeFlag) {
					// 即座にクローズする.
					output.closeOn();
					setDestroyByClose(true);
				}
				// closeFlagが設定されていないが、keep-aliveではない場合.
				else if (requestKeepAlive == false) {
					// 即座にクローズする.
					output.closeOn();
					setDestroyByClose(true);
				}
				// Keep-Aliveの場合.
				else {
					// closeしない.
					output.closeOff();
					header.addHeader("Keep-Alive",
							"timeout=" + (request.getKeepAliveTimeout() / 1000L));
					header.addHeader("Keep-Alive",
							"max=" + request.getKeepAliveCount());
					setDestroyByClose(false);
				}
				header.setHeader("Content-Length", "0");
				output.baseHeader();
				if (header != null) {
					output.pushHeaders(header);
				}
				if (cacheMode) {
					output.cacheOff();
				}
				OutputStream out = output.getOutputStream();
				out.flush();
				out.close();
				// This return is reached only when writing the empty response failed, so destroy
				// goes on to close the fields that are set.
				output.close();
			} catch(Exception e) {
				// 出力に失敗した場合は、destroyでクローズする.
				return false;
			}
			return true;
		}
		return false;
	}
}
