package org.seltanex.comet.net;

import java.net.ServerSocket;

import org.seltanex.comet.httpd.HttpSocket;

/**
 * ソケットサーバ.
 *
 */
public interface HttpServer {
    /** 破棄処理. **/
    public void destroy();

    /** 通信待機を受け付け. **/
    public HttpSocket accept() throws Exception;

    /** サーバーソケット情報を取得. **/
    public ServerSocket serverSocket();

    /** Closeされているかチェック. **/
    public boolean isClosed();
}
