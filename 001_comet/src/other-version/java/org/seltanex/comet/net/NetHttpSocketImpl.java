/*
 * Wraps an accepted java.net.Socket. It sets socket options at construction, hands out lazily
 * fetched input and output streams, and tracks a last-use time, a close-when-done flag and a
 * receive start time. isClosed counts a null reference, a closed socket or an error as closed, and
 * several getters return null or -1 in that state. destroy closes the streams and the socket, then
 * destroys the linked connection record.
 */
package org.seltanex.comet.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.seltanex.comet.httpd.HttpConnectionInfo;
import org.seltanex.comet.httpd.HttpSocket;

/**
 * ネットワーク用Httpソケットの実装.
 * 
 */
public class NetHttpSocketImpl implements HttpSocket {

	/**
	 * データ受信用のタイムアウト秒数(ms).
	 */
	public static final int RECEIVE_TIMEOUT = 1000 * 30;

	/** 使用していないsocketの無効タイム時間. */
	private static final long DELETE_SOCKET_TIME = 60 * 1000;

	/** データバッファ. */
	private static final int BUFFER = 1024 * 128;

	/** ソケットのlinger. */
	private static final int LINGER = 15;

	/** ソケット. */
	private Socket socket = null;

	// インプットストリーム.
	private InputStream inputStream = null;

	// アウトプットストリーム.
	private OutputStream outputStream = null;

	// コネクションインフォメーション.
	private HttpConnectionInfo connectionInfo = null;

	// 未使用の最終時間.
	private long time = -1L;

	// クローズフラグ.
	private boolean isCloseSocket = false;

	// 入出力のロックオブジェクト.
	private Object ioSync = new Object();

	// 受信処理開始時間.
	private long startReceiveTime = -1L;

	/**
	 * コンストラクタ.
	 */
	private NetHttpSocketImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param socket
	 *            対象の接続コネクション情報を設定します.
	 */
	protected NetHttpSocketImpl(final Socket socket) throws Exception {
		// Only an open socket is accepted. Every later method relies on that, or on isClosed,
		// before touching it.
		if (socket == null || socket.isClosed() == true) {
			throw new IllegalArgumentException("コネクションは不正です");
		}
		this.socket = socket;
		this.inputStream = null;
		this.outputStream = null;
		// The send and receive buffers are each 128 KiB.
		this.socket.setSendBufferSize(BUFFER);
		this.socket.setReceiveBufferSize(BUFFER);
		this.socket.setKeepAlive(true);
		this.socket.setTcpNoDelay(true);
		this.socket.setReuseAddress(true);
		// With the first argument false, linger is turned off and the value 15 is not applied.
		this.socket.setSoLinger(false, LINGER);
		// A read blocks for at most 30 s before it throws SocketTimeoutException.
		this.socket.setSoTimeout(RECEIVE_TIMEOUT);
		// A new socket counts as used now, so the 60 s idle limit in isReceive starts here.
		this.time = System.currentTimeMillis();
		this.connectionInfo = null;
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * インスタンス削除.
	 */
	public void destroy() {
		// Each close step swallows its own failure, so the later steps still run.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				// 処理なし.
			}
		}
		if (outputStream != null) {
			try {
				outputStream.flush();
			} catch (Exception e) {
				// 処理なし.
			}
			try {
				outputStream.close();
			} catch (Exception e) {
				// 処理なし.
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
				// 処理なし.
			}
		}
		// NetHttpConnectionInfoImpl.destroy only cancels its wrapper and clears its fields, so
		// this does not call back into this method.
		if (connectionInfo != null) {
			connectionInfo.destroy();
		}
		this.socket = null;
		this.inputStream = null;
		this.outputStream = null;
		this.time = -1L;
	}

	/**
	 * コネクションインフォメーションを設定.
	 * 
	 * @param connectionInfo
	 *            対象のコネクションインフォメーションを設定します.
	 */
	public synchronized void setConnectionInfo(final HttpConnectionInfo connectionInfo) {
		// A null argument is ignored, and any previous link is kept.
		if (connectionInfo == null) {
			return;
		}
		this.connectionInfo = connectionInfo;
	}

	/**
	 * コネクションインフォメーションを取得.
	 * 
	 * @return HttpConnectionInfo コネクションインフォメーションが取得されます.
	 */
	public synchronized HttpConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * 最終更新時間を更新.
	 */
	public void update() throws Exception {
		if (isClosed() == true) {
			// A closed socket gets -1, which time() also reports.
			time = -1L;
		} else {
			time = System.currentTimeMillis();
		}
	}

	/**
	 * 通信処理がされたかチェック.
	 * 
	 * @return boolean true の場合、未使用以外です.
	 */
	public boolean isReceive() throws Exception {
		// This throws when the socket is closed or has been idle for 60 s or more. For example, a
		// last use at 10000 fails from 70000 on. Otherwise it returns true only when bytes can be
		// read without blocking.
		if (isClosed() == true) {
			throw new IOException("既にクローズされています");
		}
		// 未使用時間が一定時間を超えてる場合は、無効.
		if (time + DELETE_SOCKET_TIME <= System.currentTimeMillis()) {
			throw new IOException("コネクション未使用時間が一定時間を超しました");
		}
		boolean ret = false;
		if (inputStream().available() > 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * ソケット情報を取得.
	 * 
	 * @return Socket ソケット情報が返されます.
	 */
	public Socket socket() {
		if (isClosed() == true) {
			return null;
		}
		return socket;
	}

	/**
	 * インプットストリームを取得.
	 * 
	 * @return InputStream インプットストリームが返されます.
	 */
	public InputStream inputStream() throws Exception {
		if (isClosed() == true) {
			return null;
		}
		InputStream ret = null;
		// The lock makes concurrent callers share one stream instance instead of each fetching
		// their own.
		synchronized (ioSync) {
			if (inputStream == null) {
				inputStream = socket.getInputStream();
			}
			ret = inputStream;
		}
		return ret;
	}

	/**
	 * アウトプットストリームを取得.
	 * 
	 * @return OutputStream アウトプットストリームが返されます.
	 */
	public OutputStream outputStream() throws Exception {
		if (isClosed() == true) {
			return null;
		}
		OutputStream ret = null;
		synchronized (ioSync) {
			if (outputStream == null) {
				outputStream = socket.getOutputStream();
			}
			ret = outputStream;
		}
		return ret;
	}

	/**
	 * 未使用の最終時間を取得.
	 * 
	 * @return long 未使用の最終時間が返されます.
	 */
	public long time() {
		// A closed socket reports -1, so callers adding a timeout to this value see an early time.
		if (isClosed() == true) {
			return -1L;
		}
		return time;
	}

	/**
	 * 強制的にクローズするかフラグを設定.
	 * 
	 * @param flag
	 *            強制的にクローズするかモードを設定します.
	 */
	public void setCloseFlag(final boolean flag) {
		isCloseSocket = flag;
	}

	/**
	 * 強制的にクローズするかフラグを取得.
	 * 
	 * @return boolean
	 *         true の場合、強制的にクローズするようになります(通信が完了時にクローズするか).
	 */
	public boolean isCloseFlag() {
		return isCloseSocket;
	}

	/**
	 * ソケットがクローズされているかチェック.
	 * 
	 * @return true の場合、クローズ済みです.
	 */
	public boolean isClosed() {
		// An exception while checking is treated as closed.
		boolean ret = false;
		try {
			if (socket == null || socket.isClosed()) {
				ret = true;
			}
		} catch (Exception e) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 受信開始処理開始.
	 */
	public void startReceive() {
		// Only the first call before endReceive records the time. Later calls keep the original
		// start.
		if (startReceiveTime == -1L) {
			startReceiveTime = System.currentTimeMillis();
		}
	}

	/**
	 * 受信完了処理.
	 */
	public void endReceive() {
		startReceiveTime = -1L;
	}

	/**
	 * 受信開始時間から現在までの時間を取得.
	 * 
	 * @return long
	 *         受信開始してない場合は、-1が返されます。それ以外の場合、ミリ秒時間が返されます.
	 */
	public long getReceiveStartTimeToNow() {
		if (startReceiveTime == -1L) {
			return -1L;
		}
		// For example, a start at 1000 read at 1250 gives 250.
		return System.currentTimeMillis() - startReceiveTime;
	}
}
