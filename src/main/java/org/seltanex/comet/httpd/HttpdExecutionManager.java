package org.seltanex.comet.httpd;

/**
 * HTTPリクエスト実行管理.
 */
public interface HttpdExecutionManager {
	/**
	 * HTTPリクエストに対するレスポンスを取得.
	 *
	 * @param request
	 * @return HttpdResponse レスポンスが返されます.
	 * @throws Exception
	 */
	public HttpdResponse get(HttpdRequest request) throws Exception;
}
