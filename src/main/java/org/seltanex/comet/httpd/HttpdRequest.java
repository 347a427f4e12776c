package org.seltanex.comet.httpd;

import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.comet.net.nio.ConnectionInfo;

/**
 * HTTPリクエスト.
 */
public interface HttpdRequest {
	/**
	 * メソッドをセット.
	 *
	 * @param method
	 *            [GET|POST]などが設定されます.
	 */
	public void setMethod(String method);

	/**
	 * メソッドを取得.
	 *
	 * @return String メソッドが取得されます.
	 */
	public String getMethod();

	/**
	 * httpのバージョンを設定.
	 *
	 * @param httpVersion
	 *            httpバージョンを設定します.
	 */
	public void setHttpVersion(String httpVersion);

	/**
	 * httpのバージョン番号を取得.
	 *
	 * @return String "1.1"などが取得されます.
	 */
	public String getVersion();

	/**
	 * URLパスを設定.
	 *
	 * @param urlPath
	 */
	public void setUrlPath(String urlPath);

	/**
	 * URLパスを取得.
	 *
	 * @return String URLパスが取得されます.
	 */
	public String getUrlPath();

	/**
	 * クエリ情報を取得.
	 *
	 * @return HttpdParams クエリ情報が取得されます.
	 */
	public HttpdParams getQuery();

	/**
	 * ヘッダ情報を取得.
	 *
	 * @return HttpdHeaders ヘッダ情報が取得されます.
	 */
	public HttpdHeaders getHeader();

	/**
	 * セッション情報を取得.
	 *
	 * @return HttpdSession セッション情報が取得されます.
	 * @throws Exception
	 */
	public HttpdSession getSession() throws Exception;

	/**
	 * データ情報を取得.
	 *
	 * @return byte[] データ情報を取得します.
	 */
	public byte[] getBodyByBinary();

	/**
	 * データ情報を設定.
	 *
	 * @param body
	 *            データ情報を設定します.
	 */
	public void setBody(byte[] body);

	/**
	 * コネクション情報を取得.
	 *
	 * @return ConnectionInfo ネットワーク間の統合情報が取得されます.
	 */
	public ConnectionInfo getConnectionInfo();

	/**
	 * KeepAlive用のタイムアウトを取得.
	 *
	 * @return long 取得できない場合は-1が取得されます.
	 */
	public long getKeepAliveTimeout();

	/**
	 * KeepAlive用のカウントを取得.
	 *
	 * @return int 取得できない場合は-1が取得されます.
	 */
	public int getKeepAliveCount();

	/**
	 * Gzip設定.
	 *
	 * @param flag
	 */
	public void setGzip(boolean flag);

	/**
	 * Gzipチェック.
	 *
	 * @return boolean [true]の場合、Gzip圧縮にします.
	 */
	public boolean isGzip();

	/**
	 * 使用可能かどうかチェック.
	 *
	 * @return boolean [true]の場合、使用可能になります.
	 */
	public boolean isUse();
}
