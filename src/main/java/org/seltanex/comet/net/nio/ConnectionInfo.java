package org.seltanex.comet.net.nio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * コネクション情報をnio用
 */
public interface ConnectionInfo {
	/**
	 * 破棄.
	 */
	public void destroy();

	/**
	 * NioElementを取得.
	 */
	public NioElement getElement();

	/**
	 * タイムアウト閾値を設定.
	 *
	 * @param no
	 */
	public void setTimeout(int no);
	/**
	 * タイムアウト時間を取得.
	 *
	 * @return
	 */
	public long getTimeout();

	/**
	 * １コネクションのHTTPリクエスト回数を返す.
	 *
	 * @return ０以下の場合は、処理なし.
	 */
	public int getCount();

	/**
	 * アウトプットストリームを取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public OutputStream getOutputStream() throws Exception;

	/**
	 * インプットストリームを取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public InputStream getInputStream() throws Exception;

	/**
	 * インプットストリームを取得.
	 *
	 * @param timeout
	 * @return
	 * @throws Exception
	 */
	public InputStream getInputStream(long timeout) throws Exception;

	/**
	 * InetAddressを取得.
	 *
	 * @return
	 */
	public InetAddress getInetAddress();

	/**
	 * Portを取得.
	 *
	 * @return
	 */
	public int getPort();

	/**
	 * クローズモードを強制設定します.
	 */
	public void setCloseFlag(boolean mode);

	/**
	 * 再利用可能か？.
	 * 
	 * @return
	 */
	public boolean recyclingConnection();

	/**
	 * クローズモード情報を取得します.
	 */
	public boolean isCloseFlag();

	/**
	 * コネクションを通して利用しているかチェック.
	 *
	 * @return
	 */
	public boolean isUse();
}
