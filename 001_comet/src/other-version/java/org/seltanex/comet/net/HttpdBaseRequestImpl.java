/*
 * Holds one parsed HTTP request: its method, version string, path, query parameters, headers,
 * optional body and the connection it arrived on. getSession resolves the session lazily: it tries
 * a session id from the cookie first, then one from a query parameter, and otherwise asks the
 * session manager stored in GlobalManager under "SESSION_MANAGER" for a new session. The
 * keep-alive setters and toIpPort read the connection directly, so setConnectionInfo must be
 * called before them. The SSL flag is set from the socket type at that point.
 */
package org.seltanex.comet.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;

import org.seltanex.comet.httpd.HttpConnectionInfo;
import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdParams;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.engine.HttpdCookie;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.comet.httpd.engine.session.HttpdSessionManager;
import org.seltanex.manager.GlobalManager;

/**
 * httpリクエスト情報.
 */
public class HttpdBaseRequestImpl implements HttpdRequest {
	private String method = null;
	private String httpVersion = null;
	private String urlPath = null;
	private HttpdParams query = null;
	private HttpdHeaders header = null;
	private HttpdSession session = null;
	private byte[] httpBody = null;
	private HttpConnectionInfo conn = null;
	private boolean gzipFlag = false;
	private boolean cookieFlag = false;
	private boolean sslFlag = false;

	/**
	 * コンストラクタ.
	 */
	public HttpdBaseRequestImpl() {
		query = new HttpdParams();
		header = new HttpdHeaders();
		this.sslFlag = false;
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param method
	 * @param version
	 * @param url
	 * @param header
	 * @param query
	 */
	public HttpdBaseRequestImpl(String method, String version, String url,
			HttpdHeaders header, HttpdParams query) throws Exception {
		// Each string is trimmed inside the condition and the trimmed value is what gets stored. A
		// null or blank method, version or url, or a null or empty header set, is rejected. A null
		// query is replaced with an empty one.
		if (method == null || (method = method.trim()).length() <= 0 ||
			version == null || (version = version.trim()).length() <= 0 ||
			url == null || (url = url.trim()).length() <= 0 ||
			header == null || header.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.method = method;
		this.httpVersion = version;
		this.urlPath = url;
		this.header = header;
		this.query = (query == null) ? new HttpdParams() : query;
		this.sslFlag = false;
	}

	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize() throws Exception {
		this.method = null;
		this.httpVersion = null;
		this.urlPath = null;
		this.query = null;
		this.header = null;
		this.session = null;
		this.httpBody = null;
		this.conn = null;
	}

	/**
	 * メソッド情報を設定.
	 * 
	 * @param method
	 */
	@Override
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * メソッド情報を取得.
	 * 
	 * @return
	 */
	@Override
	public String getMethod() {
		return method;
	}

	/**
	 * HTTPバージョン情報を設定.
	 * 
	 * @param httpVersion
	 */
	@Override
	public void setHttpVersion(String httpVersion) {
		this.httpVersion = httpVersion;
	}

	/**
	 * HTTPバージョン情報を取得.
	 * 
	 * @return
	 */
	@Override
	public String getHttpVersion() {
		return httpVersion;
	}

	/**
	 * HTTPバージョン情報を取得.
	 * 
	 * @return
	 */
	@Override
	public String getVersion() {
		// Removes a prefix by its length alone, so "HTTP/1.1" gives "1.1". httpVersion must
		// already be set and be at least five characters long, or this throws.
		return httpVersion.substring("HTTP/".length());
	}

	/**
	 * URLのパス情報を設定.
	 * 
	 * @param urlPath
	 */
	@Override
	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	/**
	 * URLのパス情報を取得.
	 * 
	 * @return
	 */
	@Override
	public String getUrlPath() {
		return urlPath;
	}

	/**
	 * URLのクエリ情報を取得.
	 * 
	 * @return
	 */
	@Override
	public HttpdParams getQuery() {
		return query;
	}

	/**
	 * URLのヘッダ情報を取得.
	 * 
	 * @return
	 */
	@Override
	public HttpdHeaders getHeader() {
		return header;
	}

	/**
	 * セッション処理.
	 * 
	 * @return
	 * @throws Exception
	 */
	public HttpdSession getSession()throws Exception {
		// The session found or created on the first call is cached, so later calls return it
		// without asking the manager again.
		if(session == null) {

			HttpdSessionManager sessionManager = (HttpdSessionManager) GlobalManager
					.getValue("SESSION_MANAGER");

			String v = HttpdCookie.getCookie(this);
			String id = null;
			if (v != null) {
				HashMap<String, String> ana = HttpdCookie.analysisCookie(v);
				id = ana.get("seltanex-session");
				// An id is looked up only when it is exactly 48 characters long. Any other value
				// is ignored.
				if (id != null && id.length() == 48) {
					session = sessionManager.getSession(id);
				}
				// This is set to true whenever a cookie value exists, but the block below sets it
				// back to false if the cookie gave no session.
				this.cookieFlag = true;
			}
			if (session == null) {
				// Fallback to a query parameter with the same length rule. If no existing session
				// matches, a new session is requested from the manager.
				id = query.getParam("_seltanex-session");
				if (id != null && id.length() == 48
						&& sessionManager.getSession(id) != null) {
					session = sessionManager.getSession(id);
				} else {
					session = sessionManager.getNewSession();
				}
				this.cookieFlag = false;
			}
		}
		return session;
	}

	/**
	 * 受信データのbodyの検知.
	 * 
	 * @return
	 */
	@Override
	public InputStream getBody() {
		if (httpBody == null) {
			return null;
		}
		// Each call returns a new stream over the same array, so the body can be read more than
		// once. getBodyByBinary returns the stored array itself.
		return new ByteArrayInputStream(httpBody);
	}

	/**
	 * bodyのバイナリデータを取得.
	 * 
	 * @return
	 */
	@Override
	public byte[] getBodyByBinary() {
		if (httpBody == null) {
			return null;
		}
		return httpBody;
	}

	/**
	 * bodyのデータを設定.
	 * 
	 * @param body
	 */
	@Override
	public void setBody(byte[] body) {
		// A zero-length array is stored as null, so getBody and getBodyByBinary return null for an
		// empty body.
		if (body == null || body.length <= 0) {
			this.httpBody = null;
		} else {
			this.httpBody = body;
		}
	}

	/**
	 * 接続通信方式情報を設定.
	 * 
	 * @param conn
	 */
	@Override
	public void setConnectionInfo(HttpConnectionInfo conn) {
		// conn must not be null. The SSL flag depends only on whether its socket is an SSLSocket.
		if(conn.getSocket().socket() instanceof SSLSocket) {
			this.sslFlag = true;
		} else {
			this.sslFlag = false;
		}
		this.conn = conn;
	}

	/**
	 * 接続通信方式情報を取得.
	 * 
	 * @return
	 */
	@Override
	public HttpConnectionInfo getConnectionInfo() {
		return conn;
	}

	/**
	 * Keep-Aliveタイムアウトの間隔を設定（ミリ秒）.
	 * 
	 * @param timeout
	 */
	@Override
	public void setKeepAliveTimeout(long timeout) {
		// Any negative timeout is passed on as -1. Otherwise the header's Keep-Alive value is read
		// as seconds and used when it is not larger. For example, timeout 30000 with header 15
		// becomes 15000, while header 60 gives 60000, so 30000 is kept. A header value of 0 or
		// less leaves the timeout unchanged.
		if (timeout <= -1) {
			conn.setTimeout(-1);
		} else {
			long tm = header.getKeepAlive();
			if (tm > 0) {
				tm = tm * 1000L;
				if (tm <= timeout) {
					timeout = tm;
				}
			}
			conn.setTimeout(timeout);
		}
	}

	/**
	 * timeout情報を取得（ミリ秒）.
	 * 
	 * @return
	 */
	@Override
	public long getKeepAliveTimeout() {
		// Returns -1 when no connection has been set, and so does getKeepAliveCount.
		if (conn == null) {
			return -1;
		}
		return conn.getTimeout();
	}

	/**
	 * Keep-Alive残リクエスト回数を設定.
	 * 
	 * @param count
	 */
	@Override
	public void setKeepAliveCount(int count) {
		conn.setCount(count);
	}

	/**
	 * Keep-Alive残リクエスト回数を取得.
	 * 
	 * @return
	 */
	@Override
	public int getKeepAliveCount() {
		if (conn == null) {
			return -1;
		}
		return conn.getCount();
	}

	/**
	 * Gzip対応フラグを設定.
	 * 
	 * @param flag
	 */
	@Override
	public void setGzip(boolean flag) {
		this.gzipFlag = flag;
	}

	/**
	 * Gzip対応フラグを取得.
	 * 
	 * @return
	 */
	@Override
	public boolean isGzip() {
		return this.gzipFlag;
	}

	/**
	 * Cookie対応フラグを返す.
	 * 
	 * @return
	 */
	@Override
	public boolean isCookie() {
		return cookieFlag;
	}

	/**
	 * SSL通信対応フラグを返す.
	 * 
	 * @return
	 */
	@Override
	public boolean isSsl() {
		return this.sslFlag;
	}
	
	
	/**
	 * リクエスト状態を確認する.
	 * 
	 * @return boolean [true]の場合は、利用可能です.
	 */
	@Override
	public boolean isUse() {
		return conn != null && conn.isUse();
	}

	/**
	 * ip:port情報を取得.
	 */
	@Override
	public String toIpPort() {
		Socket soc = conn.getSocket().socket();
		return soc.getInetAddress().getHostAddress() + "/" + soc.getPort();
	}
	
	/**
	 * 文字列変換.
	 * 
	 * @return
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Each step of the chain is checked for null here, so toString works before
		// setConnectionInfo has been called.
		if (conn != null && conn.getSocket() != null && conn.getSocket().socket() != null) {
			Socket soc = conn.getSocket().socket();
			buf.append(" ip:[").append(soc.getInetAddress().getHostAddress())
				.append("] port:")
				.append(soc.getPort());
		}
		buf.append(" method:")
				.append(method)
				.append(" httpVersion:")
				.append(httpVersion)
				.append(" urlPath:")
				.append(urlPath)
				.append(" keepAliveTimeout:")
				.append(getKeepAliveTimeout())
				.append(" keepAliveCount:")
				.append(getKeepAliveCount())
				.append(" header:{")
				.append(header)
				.append(" }")
				.append(" query:{")
				.append(query)
				.append(" }");
		return buf.toString();
	}
}
