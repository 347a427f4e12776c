package org.seltanex.comet.net.nio;

import org.seltanex.comet.httpd.HttpdRequest;

/**
 * Csp用HTTPリクエスト受信コールバック.
 */
public interface HttpReceiveCallback {
	/**
	 * リクエスト要求.
	 *
	 * @param connectionInfo
	 * @param id
	 * @param httpdRequest
	 * @throws Exception
	 */
	public void execution(ConnectionInfo connectionInfo, int id,
			HttpdRequest httpdRequest) throws Exception;
}
