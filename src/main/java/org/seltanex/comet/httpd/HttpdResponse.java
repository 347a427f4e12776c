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
	 * HTTPキャッシュ機能を設定を行う.
	 *
	 * @param cache
	 */
	public void setHttpCache(boolean cache);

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
	 * クローズ状態を設定.
	 *
	 * @param closeFlag
	 */
	public void setHttpClose(boolean closeFlag);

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
