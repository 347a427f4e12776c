/*
 * Holds one parsed HTTP request: method, version, path, query parameters, headers, an optional
 * body and the connection it arrived on. getSession resolves the session lazily, first from the
 * session cookie and then, for paths accepted by isSessionId, from a query parameter, creating one
 * through the global session manager when neither works. The SSL flag comes from the connection
 * when it is attached, and the keep-alive setter writes through to that connection, so
 * setConnectionInfo must run first.
 */
package org.seltanex.comet.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdParams;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.engine.HttpdCookie;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.comet.httpd.engine.session.HttpdSessionManager;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.manager.GlobalManager;

/**
 * HttpdRequest実装.
 */
public class HttpdRequestImpl implements HttpdRequest {
	// HTTPメソッド.
	private String method = null;

	// httpバージョン.
	private String httpVersion = null;

	// URLパス.
	private String urlPath = null;

	// クエリ.
	private HttpdParams query = null;

	// ヘッダ.
	private HttpdHeaders header = null;

	// セッション.
	private HttpdSession session = null;

	// httpボディ.
	private byte[] httpBody = null;

	// コネクション情報.
	private ConnectionInfo conn = null;

	// gzip使用可能.
	private boolean gzipFlag = false;

	// Cookieを使用可能な場合は、true変換されます.
	private boolean cookieFlag = false;

	// SSL通信の場合は、trueが設定されます.
	private boolean sslFlag = false;

	/**
	 * コンストラクタ.
	 *
	 */
	public HttpdRequestImpl() {
		// Only the query and header containers are created here; method, version and path stay
		// null until their setters run.
		query = new HttpdParams();
		header = new HttpdHeaders();
		sslFlag = false;
	}

	/**
	 * コンストラクタ.
	 *
	 * @param method
	 * @param version
	 * @param url
	 * @param header
	 * @param query
	 * @throws Exception
	 */
	public HttpdRequestImpl(String method, String version,
			String url, final HttpdHeaders header, final HttpdParams query)
			throws Exception {
		// Method, version and path are stored trimmed, and a null or empty header set is rejected;
		// a null query is accepted and replaced by an empty one.
		if (method == null || (method = method.trim()).length() <= 0
				|| version == null || (version = version.trim()).length() <= 0
				|| url == null || (url = url.trim()).length() <= 0
				|| header == null || header.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.method = method;
		this.httpVersion = version;
		this.urlPath = url;
		this.header = header;
		this.query = query == null ? new HttpdParams() : query;
		this.sslFlag = false;
	}

	/**
	 * ファイナライズ.
	 */
	protected void finalize() throws Exception {
		method = null;
		httpVersion = null;
		urlPath = null;
		query = null;
		header = null;
		session = null;
		httpBody = null;
		conn = null;
	}

	/**
	 * メソッドをセット.
	 *
	 * @param method
	 *            [GET|POST]などが設定されます.
	 */
	public void setMethod(final String method) {
		this.method = method;
	}

	/**
	 * メソッドを取得.
	 *
	 * @return String メソッドが取得されます.
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * httpのバージョンを設定.
	 *
	 * @param httpVersion
	 *            httpバージョンを設定します.
	 */
	public void setHttpVersion(final String httpVersion) {
		this.httpVersion = httpVersion;
	}

	/**
	 * httpのバージョンを取得.
	 *
	 * @return String HTTP/1.1などが取得されます.
	 */
	public String getHttpVersion() {
		return httpVersion;
	}

	/**
	 * httpのバージョン番号を取得.
	 *
	 * @return String "1.1"などが取得されます.
	 */
	public String getVersion() {
		// Drops the five-character prefix, so "HTTP/1.1" yields "1.1"; the stored version must
		// carry that prefix.
		return httpVersion.substring("HTTP/".length());
	}

	/**
	 * URLパスを設定.
	 *
	 * @param urlPath
	 */
	public void setUrlPath(final String urlPath) {
		this.urlPath = urlPath;
	}

	/**
	 * URLパスを取得.
	 *
	 * @return String URLパスが取得されます.
	 */
	public String getUrlPath() {
		return urlPath;
	}

	/**
	 * クエリ情報を取得.
	 *
	 * @return HttpdParams クエリ情報が取得されます.
	 */
	public HttpdParams getQuery() {
		return query;
	}

	/**
	 * ヘッダ情報を取得.
	 *
	 * @return HttpdHeaders ヘッダ情報が取得されます.
	 */
	public HttpdHeaders getHeader() {
		return header;
	}

	/**
	 * セッション情報を取得.
	 *
	 * @return HttpdSession セッション情報が取得されます.
	 */
	public HttpdSession getSession() throws Exception {
		// The session is cached in the field once found; a request with no usable cookie whose
		// path fails isSessionId gets null on every call.
		if (session == null) {
			final HttpdSessionManager sessionManager = (HttpdSessionManager) GlobalManager
					.getValue("SESSION_MANAGER");

			// Cookieからセッション情報を復帰.
			String id = null;
			final String cookie = HttpdCookie.getCookie(this);
			if (cookie != null) {
				final HashMap<String, String> ana = HttpdCookie
						.analysisCookie(cookie);
				id = ana.get("seltanex-session");
				// Only an id of exactly 48 characters is looked up; any other length is ignored
				// and the query path below is tried.
				if (id != null && id.length() == 48) {
					session = sessionManager.getSession(id);
				}
				// Set whenever a cookie header exists, but reset to false below if that cookie did
				// not yield a session.
				cookieFlag = true;
			}

			// 存在しない場合.
			if (session == null) {
				if (isSessionId(urlPath)) {
					// クエリ情報からセッションを取得します.
					id = query.getParam("_seltanex-session");
					// A missing, wrongly sized or unknown id falls back to getNewSession, so the
					// session is non-null after this branch.
					if (id == null ||
							id.length() != 48 ||
							sessionManager.getSession(id) == null) {
						session = sessionManager.getNewSession();
					} else {
						session = sessionManager.getSession(id);
					}
					// Writes the id in use back into the query, including a newly created one.
					query.setParam("_seltanex-session", session
							.getSessionId());
				}
				// Cookieは使用不可として扱う.
				cookieFlag = false;
			}
		}
		return session;
	}

	/**
	 * データ情報を取得.
	 *
	 * @return InputStream データ情報が取得されます.
	 */
	public InputStream getBody() {
		// Each call wraps the same stored array in a new stream, so the body can be read
		// repeatedly.
		if (httpBody == null) {
			return null;
		}
		return new ByteArrayInputStream(httpBody);
	}

	/**
	 * データ情報を取得.
	 *
	 * @return byte[]: データ情報を取得します.
	 */
	public byte[] getBodyByBinary() {
		if (httpBody == null) {
			return null;
		}
		return httpBody;
	}

	/**
	 * データ情報を設定.
	 *
	 * @param body
	 *            データ情報を設定します.
	 */
	public void setBody(final byte[] body) {
		// Empty bodies are stored as null, so both getters report them as null.
		if (body == null || body.length <= 0) {
			this.httpBody = null;
		} else {
			this.httpBody = body;
		}
	}

	/**
	 * コネクション情報を設定.
	 *
	 * @param conn
	 */
	public void setConnectionInfo(final ConnectionInfo conn) {
		// conn must not be null; the SSL flag is true exactly when its element carries an SSL
		// element.
		if (conn.getElement().getSslElement() != null) {
			sslFlag = true;
		} else {
			sslFlag = false;
		}
		this.conn = conn;
	}

	/**
	 * コネクション情報を取得.
	 *
	 * @return ConnectionInfo ネットワーク間の統合情報が取得されます.
	 */
	public ConnectionInfo getConnectionInfo() {
		return conn;
	}

	/**
	 * KeepAlive用のタイムアウトをセット.
	 *
	 * @param timeout
	 */
	public void setKeepAliveTimeout(final int timeout) {
		// Zero or negative values leave the connection's timeout unchanged.
		if (timeout > 0) {
			conn.setTimeout(timeout);
		}
	}

	/**
	 * KeepAlive用のタイムアウトを取得.
	 *
	 * @return 取得できない場合.
	 *         -1が取得される.
	 */
	public long getKeepAliveTimeout() {
		if (conn == null) {
			return -1L;
		}
		return conn.getTimeout();
	}

	/**
	 * KeepAlive用のカウントを取得.
	 *
	 * @return 取得できない場合.
	 *         -1が取得される.
	 */
	public int getKeepAliveCount() {
		if (conn == null) {
			return -1;
		}
		return conn.getCount();
	}

	/**
	 * Gzip設定.
	 *
	 * @param flag
	 */
	public void setGzip(final boolean flag) {
		gzipFlag = flag;
	}

	/**
	 * Gzipチェック.
	 *
	 * @return boolean [true]の場合、Gzip圧縮にします.
	 */
	public boolean isGzip() {
		return gzipFlag;
	}

	/**
	 * Cookies情報のチェック.
	 *
	 * @return boolean [true]の場合Cookieが使用可能な場合です.
	 */
	public boolean isCookie() {
		return cookieFlag;
	}

	/**
	 * SSLのチェック.
	 *
	 * @return boolean [true]の場合、SSL通信で処理されます.
	 */
	public boolean isSsl() {
		return sslFlag;
	}

	/**
	 * 使用可能かどうかチェック.
	 *
	 * @return boolean [true]の場合、使用可能になります.
	 */
	public boolean isUse() {
		return this.conn != null && this.conn.isUse();
	}

	/**
	 * ipアドレスとポート番号を取得.
	 *
	 * @return String aaa.aaa.aaa.aaa/yyyyなどが取得されます.
	 */
	public String toIpPort() {
		return conn.getInetAddress().getHostAddress() + "/" + conn.getPort();
	}


	// セッション使用を許可する拡張子リスト.
	private static final String[] SESSION_LIST = { ".ms", ".mhtml", ".js",
			".html", ".htm" };

	/**
	 * セッションIDを設定処理が実行可能かどうかチェック.
	 *
	 * @param path
	 * @return boolean [true]の場合、処理可能.
	 */
	public static final boolean isSessionId(String path) {

		// ファイル名部分を取得.
		int x = path.lastIndexOf("/");
		// Keeps the leading slash, so "/a/index.HTML" becomes "/index.HTML"; a path without a
		// slash is examined whole.
		if (x >= 0) {
			path = path.substring(x);
		}

		// .の項目がない場合.
		if (path.lastIndexOf(".") <= -1) {
			// A name without a dot, such as "/dir.v2/list" reduced to "/list", always allows a
			// session.
			return true;
		}

		// 限定リストのチェック.
		final int len = SESSION_LIST.length;
		// Lowercasing makes "/index.HTML" match ".html" and return true, while "/logo.png" matches
		// nothing and returns false.
		path = path.trim().toLowerCase();
		for (int i = 0; i < len; i++) {
			if (path.endsWith(SESSION_LIST[i])) {
				return true;
			}
		}
		return false;
	}
}
