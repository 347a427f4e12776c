package org.seltanex.comet.httpd.engine;

import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.net.HttpdBaseResponseImpl;

/**
 * HttpdResponseの生成.
 */
public class HttpdResponseInstance {
	/**
	 * コンストラクタ.
	 */
	private HttpdResponseInstance() {
	}

	/**
	 * レスポンス(ステータス200)を生成.
	 *
	 * @param request
	 * @param url
	 * @param timeout
	 * @param count
	 * @return HttpdResponse レスポンスが返されます.
	 * @throws Exception
	 */
	public static final HttpdResponse createResponse(HttpdRequest request, String url, long timeout, int count)
			throws Exception {
		// No status is passed here. Comet.sendAll uses the other overload when it needs an
		// explicit 200.
		return new HttpdBaseResponseImpl(request, url, timeout, count);
	}

	/**
	 * レスポンスを生成.
	 *
	 * @param request
	 * @param url
	 * @param state
	 * @param timeout
	 * @param count
	 * @return HttpdResponse レスポンスが返されます.
	 * @throws Exception
	 */
	public static final HttpdResponse createResponse(HttpdRequest request, String url, int state, long timeout,
			int count) throws Exception {
		// The status is passed through unchanged, together with the request's keep-alive timeout
		// and count.
		return new HttpdBaseResponseImpl(request, url, state, timeout, count);
	}
}
