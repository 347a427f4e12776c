/*
 * Receives parsed HTTP requests from the network service it opens and chooses a response, fetching
 * each manager by key from GlobalManager. The public-file manager is tried first; then, for
 * application paths, come optional authentication, comet registration or script execution. A
 * status exception becomes an error page with that status. Any other failure marks the connection
 * to close and is rethrown, and any response that was created is destroyed at the end.
 */
package org.seltanex.comet.httpd.engine;

import java.io.PrintWriter;
import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.auth.HttpdAuthManager;
import org.seltanex.comet.httpd.engine.comet.CometManager;
import org.seltanex.comet.httpd.engine.errors.HttpdErrorPageManager;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.WebAppScriptFactory;
import org.seltanex.comet.net.NetService;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.comet.net.nio.HttpReceiveCallback;
import org.seltanex.comet.net.ssl.SslOption;
import org.seltanex.manager.GlobalManager;

/**
 * Httpdエンジン.
 * <p>
 * 受信したHTTPリクエストを、各管理マネージャに振り分けて実行します.
 * </p>
 */
public class HttpdEngine implements HttpReceiveCallback {
	private static final Log LOG = LogFactory.getLog(HttpdEngine.class);

	// ネットワークサービス.
	private NetService service = null;

	/**
	 * コンストラクタ.
	 *
	 * @param sslOpt
	 *            SSL情報を設定します.nullの場合はSSLを使いません.
	 * @param max
	 *            最大接続数を設定します.
	 * @param poolLen
	 *            プールスレッド数を設定します.
	 * @param port
	 *            サーバポート番号を設定します.
	 * @param addr
	 *            サーバIPアドレスを設定します.
	 * @throws Exception
	 */
	public HttpdEngine(SslOption sslOpt, int max, int poolLen, int port, InetAddress addr) throws Exception {
		// The field is set only after open returns, so destroy never closes a service that failed
		// to open.
		NetService s = new NetService();
		s.open(this, sslOpt, max, poolLen, addr, port);
		service = s;
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		if (service != null) {
			service.close();
		}
		// Clearing the field makes a second destroy call do nothing.
		service = null;
	}

	/**
	 * リクエスト要求.
	 *
	 * @param info
	 * @param id
	 * @param request
	 * @throws Exception
	 */
	public void execution(ConnectionInfo info, int id, HttpdRequest request) throws Exception {
		HttpdResponse res = null;
		try {
			// 条件が合えばgzip圧縮で送信する.
			request.setGzip(true);
			try {
				// publicディレクトリのファイル.
				HttpdPublicManager pub = (HttpdPublicManager) GlobalManager.getValue("PUBLIC_PAGE_MANAGER");
				res = pub.get(request);
				// Authentication is checked only when the public manager has no answer, so public
				// files are served without credentials. With no AUTH_MANAGER registered, every
				// request passes.
				if (res == null) {
					String path = request.getUrlPath();
					// 認証マネージャが登録されている場合は、applicationへのリクエストを認証する.
					HttpdAuthManager auth = (HttpdAuthManager) GlobalManager.getValue("AUTH_MANAGER");
					if (auth != null && !auth.isAuth(request)) {
						throw new HttpdStateException(401, "指定パス[" + path + "]は認証が必要です");
					}
					// applicationのスクリプト.
					if (((WebAppScriptFactory) GlobalManager.getValue("WEBAPP_FACTORY")).isApplication(path)) {
						// コメットスクリプト: トリガーの送信まで待機させるため、ここでは返信しない.
						if (ScriptDef.getScriptByAllTyep(path) == ScriptDef.SCRIPT_TYPE_BY_COMET) {
							((CometManager) GlobalManager.getValue("COMET_MANAGER")).cometRequest(request);
							// Returning here leaves res null, so the finally block destroys
							// nothing and this call sends no reply.
							return;
						}
						res = ((HttpdScriptManager) GlobalManager.getValue("APPLICATION_PAGE_MANAGER")).get(request);
					}
				}
				// This branch is also reached when the path is not an application path, which
				// gives a 404.
				if (res == null) {
					throw new HttpdStateException(404, "指定パス[" + request.getUrlPath() + "]は存在しません");
				}
			} catch (HttpdStateException se) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("state(" + id + ") - " + se.getState() + " " + se.getMessage());
				}
				HttpdErrorPageManager errors = (HttpdErrorPageManager) GlobalManager
						.getValue("ERROR_PAGE_MANAGER");
				res = HttpdResponseInstance.createResponse(request, request.getUrlPath(), se.getState(),
						request.getKeepAliveTimeout(), request.getKeepAliveCount());
				// A 401 adds a Basic challenge so the client can retry with credentials.
				if (se.getState() == 401) {
					res.getHeader().setHeader("WWW-Authenticate", "Basic realm=\"application\"");
				}
				PrintWriter out = res.getPrint();
				out.print(errors.getPage(se.getState()));
			}
		} catch (Exception e) {
			// 送信途中の可能性があるので、コネクションを閉じる.
			info.setCloseFlag(true);
			// This also covers failures while building the error page itself, since that code runs
			// inside the outer try.
			throw e;
		} finally {
			if (res != null) {
				res.destroy();
			}
		}
	}
}
