/*
 * Keeps a synchronized list of HttpSocket objects that callers can add to, look up or remove by
 * index, and destroy together. Every method locks on the manager instance. After destroy sets the
 * list to null the manager counts as closed, and from then on append does nothing, get returns
 * null, remove does nothing and size returns 0. Sockets that are already closed are never added.
 */
package org.seltanex.comet.net;

import java.util.ArrayList;
import java.util.List;

import org.seltanex.comet.httpd.HttpSocket;

/**
 * Httpスレッド管理(再利用されているHttpSocketの管理).
 */
public class HttpSocketManager {
    private List<HttpSocket> manager = null;

    /**
     * コンストラクタ.
     */
    public HttpSocketManager() {
        manager = new ArrayList<HttpSocket>();
    }

    /**
     * デストラクタ.
     */
    @Override
    protected void finalize() throws Exception {
        destroy();
    }

    /**
     * 破棄.
     */
    public synchronized void destroy() {
        // Destroys each non-null socket and then drops the list, so a second call does nothing and
        // isClosed returns true from here on.
        if (manager != null) {
            HttpSocket v;
            int len = manager.size();
            for (int i = 0; i < len; i++) {
                v = manager.get(i);
                if (v != null) {
                    v.destroy();
                }
            }
            manager = null;
        }
    }

    /**
     * 追加.
     */
    public synchronized void append(HttpSocket v) {
        if (!isClosed() && v != null) {
            if (!v.isClosed()) {
                manager.add(v);
            }
        }
    }

    /**
     * 参照取得.
     */
    public synchronized HttpSocket get(int no) {
        // A negative or too-large index returns null instead of throwing.
        if (!isClosed() && no >= 0 && no < manager.size()) {
            return manager.get(no);
        }
        return null;
    }

    /**
     * 除去.
     */
    public synchronized void remove(int no) {
        if (!isClosed() && no >= 0 && no < manager.size()) {
            // Removing shifts every later entry down by one, so an index read earlier may now
            // point at a different socket.
            manager.remove(no);
        }
    }

    /**
     * サイズ取得.
     */
    public synchronized int size() {
        if (isClosed()) {
            return 0;
        }
        return manager.size();
    }

    /**
     * クローズされているかチェック.
     */
    public synchronized boolean isClosed() {
        if (manager == null)
            return true;
        return false;
    }

}
