package org.seltanex.comet.net;

import java.net.ServerSocket;

/**
 * ソケットサーバ.
 *
 */
public interface HttpServer {
    /** 破棄処理. **/
    public void destroy();

    /** サーバーソケット情報を取得. **/
    public ServerSocket serverSocket();

    /** Closeされているかチェック. **/
    public boolean isClosed();
}
