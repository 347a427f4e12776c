package org.seltanex.comet.httpd;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * HTTPレスポンス.
 */
public interface HttpdResponse {
	/**
	 * 破棄.
	 */
	public void destroy();

	/**
	 * キャンセル.
	 */
	public void cancel();

	/**
	 * データのフラッシュを行う.
	 */
	public void flush();

	/**
	 * ステータス情報を設定.
	 *
	 * @param state
	 */
	public void setState(int state);

	/**
	 * ステータス情報を取得.
	 *
	 * @return int ステータスが返されます.
	 */
	public int getState();

	/**
	 * バージョン情報を設定.
	 *
	 * @param version
	 */
	public void setVersion(String version);

	/**
	 * バージョン情報を取得.
	 *
	 * @return String バージョンが返されます.
	 */
	public String getVersion();

	/**
	 * Gzipフラグを設定.
	 *
	 * @param flag
	 */
	public void setGzip(boolean flag);

	/**
	 * Gzipフラグを取得.
	 *
	 * @return boolean [true]の場合、Gzip圧縮で送信します.
	 */
	public boolean getGzip();

	/**
	 * HTTPキャッシュ機能を設定を行う.
	 *
	 * @param cache
	 */
	public void setHttpCache(boolean cache);

	/**
	 * HTTPキャッシュ機能が抑制されているかチェック.
	 *
	 * @return boolean [true]の場合、キャッシュ機能は抑制されます.
	 */
	public boolean getHttpCache();

	/**
	 * セッション処理.
	 *
	 * @param request
	 * @throws Exception
	 */
	public void setCookieSession(HttpdRequest request) throws Exception;

	/**
	 * ヘッダ情報を取得.
	 *
	 * @return HttpdHeaders ヘッダ情報が返されます.
	 */
	public HttpdHeaders getHeader();

	/**
	 * destroyByClose情報を設定.
	 *
	 * @param mode
	 */
	public void setDestroyByClose(boolean mode);

	/**
	 * リクエストがKeep-Aliveかチェック.
	 *
	 * @return boolean [true]の場合、Keep-Aliveです.
	 */
	public boolean isRequestKeepAlive();

	/**
	 * クローズ状態を設定.
	 *
	 * @param closeFlag
	 */
	public void setHttpClose(boolean closeFlag);

	/**
	 * クローズ状態を取得.
	 *
	 * @return boolean [true]の場合、レスポンス後にクローズします.
	 */
	public boolean getHttpClose();

	/**
	 * OutputStreamを取得.
	 *
	 * @return OutputStream 出力先が返されます.
	 * @throws Exception
	 */
	public OutputStream getOutput() throws Exception;

	/**
	 * Printを取得.
	 *
	 * @return PrintWriter 出力先が返されます.
	 * @throws Exception
	 */
	public PrintWriter getPrint() throws Exception;

	/**
	 * OutputStreamが取得済みかチェック.
	 *
	 * @return boolean [true]の場合、取得済みです.
	 */
	public boolean isOutputStream();
}
