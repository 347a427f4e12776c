/*
 * Wraps one waiting request together with its connection info and arrival time. destroy drops the
 * request and also destroys the connection info, while cancel drops every reference without
 * touching the connection, so the connection survives. After either call, isConnection is false.
 */
package org.seltanex.comet.httpd.engine.comet;

import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.net.nio.ConnectionInfo;

/**
 * コメット用のコネクション情報.
 *
 *
 */
class ConnectComet {
	/** コネクション情報. **/
	private ConnectionInfo connectionInfo = null;

	/** HTTPDリクエスト情報. **/
	private HttpdRequest request = null;

	/** connectionされた日時. **/
	private long connectionTime = -1L;

	/**
	 * コンストラクタ.
	 *
	 * @param request
	 */
	public ConnectComet(HttpdRequest request) {
		this.request = request;
		// The connection info is captured here so that cancel can detach it, or destroy can still
		// reach it after the request reference is cleared.
		this.connectionInfo = request.getConnectionInfo();
		connectionTime = System.currentTimeMillis();
	}

	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		clear();
		// clear leaves connectionInfo set, which is what lets destroy still close it here.
		if(getConnectionInfo() != null) {
			getConnectionInfo().destroy();
		}
	}

	/**
	 * 開放.
	 */
	public void clear() {
		this.request = null;
		connectionTime = -1L;
	}

	/**
	 * キャンセル処理.
	 *
	 * コネクション情報を切り離してコネクション処理だけ行う。.
	 */
	public void cancel() {
		// With connectionInfo nulled, a later destroy or finalize cannot close the connection.
		connectionInfo = null;
		this.request = null;
		connectionTime = -1L;
	}

	/**
	 * リクエスト情報を取得.
	 *
	 * @return
	 */
	public HttpdRequest getRequest() {
		return this.request;
	}

	/**
	 * リクエストを設定.
	 * @param request
	 */
	public void setRequest(HttpdRequest request) {
		this.request = request;
	}

	/**
	 * コネクションインフォを取得.
	 *
	 * @return ConnectionInfo 取得できない場合は [null]
	 */
	public ConnectionInfo getConnectionInfo() {
		// Connection info that is no longer in use is reported as null.
		if(connectionInfo != null && connectionInfo.isUse()) {
			return connectionInfo;
		}
		return null;
	}

	/**
	 * コネクションタイムを取得.
	 *
	 * @return
	 */
	public long getConnectionTime() {
		return this.connectionTime;
	}

	/**
	 * コネクトしているかチェック.
	 *
	 * @return boolean [true]の場合はコネクトしています.
	 */
	public boolean isConnection() {
		boolean ret = false;
		try {
			// False once the request is cleared or unused, or if checking it throws.
			if(request != null && request.isUse()) {
				ret = true;
			} else {
				ret = false;
			}
		} catch(Exception e) {
			ret = false;
		}
		return ret;
	}
}
