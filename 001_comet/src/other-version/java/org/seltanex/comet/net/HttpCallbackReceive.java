package org.seltanex.comet.net;

import org.seltanex.comet.httpd.HttpConnectionInfo;
import org.seltanex.comet.httpd.HttpdRequest;

/**
 * callback受信処理.
 */
public interface HttpCallbackReceive {
    /**
     * 受信HTTPに対するcallback実行.
     *
     * @param conn 対象の接続状態が渡されます.
     * @param method メソッド区分.
     * @param info リクエスト情報.
     * @throws Exception
     */
    public void execution(
        HttpConnectionInfo conn, int method, HttpdRequest info)
        throws Exception;
}
