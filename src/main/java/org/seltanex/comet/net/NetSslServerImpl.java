package org.seltanex.comet.net;

import java.net.InetAddress;

import org.seltanex.comet.net.ssl.SslOption;

/**
 * SSL(HTTPS)で使用するサーバコネクション.
 */
public class NetSslServerImpl extends NetServerImpl {
	// SSL情報.
	private SslOption option = null;

	/**
	 * コンストラクタ.
	 *
	 * @param option
	 *            SSL情報を設定します.
	 * @param addr
	 *            対象のサーバIPアドレスを設定します.
	 * @param port
	 *            対象のサーバポート番号を設定します.
	 * @param backlog
	 *            対象のサーバ接続数(バックログ)を設定します.
	 */
	public NetSslServerImpl(final SslOption option, final InetAddress addr, int port, int backlog)
			throws Exception {
		// Binding is exactly the plain TCP one from the parent; this class only keeps the SSL
		// option next to the socket.
		super(addr, port, backlog);
		this.option = option;
	}

	/**
	 * SSL情報を取得.
	 *
	 * @return SslOption SSL情報が返されます.
	 */
	public SslOption getSslOption() {
		return option;
	}
}
