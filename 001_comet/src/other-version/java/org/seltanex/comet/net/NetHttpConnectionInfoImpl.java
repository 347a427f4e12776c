/*
 * Keeps the keep-alive state of one connection around its socket. The timeout and remaining
 * request count are copied from the timer manager at creation, and the count goes down on each
 * update. The socket's output stream is wrapped lazily, and cancel discards the wrapper.
 * recyclingConnection hands the record back to the sweep thread and the socket back to the socket
 * manager for its next request. All state methods synchronize on the instance.
 */
package org.seltanex.comet.net;

import java.io.OutputStream;

import org.seltanex.comet.httpd.HttpConnectionInfo;
import org.seltanex.comet.httpd.HttpSocket;

/**
 * http[s]コネクションを管理.
 * 
 */
public class NetHttpConnectionInfoImpl implements HttpConnectionInfo {

	// マネージャ.
	private HttpSocketManager manager = null;

	// キープアライブ用タイマー.
	private KeepAliveTimerManager timerMan = null;

	// httpソケット.
	private HttpSocket socket = null;

	// アウトプットストリーム.
	private HttpOutputStream outputStream = null;

	// キープアライブによるタイムアウト値.
	private long timeout = -1L;

	// キープアライブによる設定回数.
	private int count = -1;

	/**
	 * コンストラクタ.
	 */
	private NetHttpConnectionInfoImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param socket
	 *            対象のhttpソケットを設定します.
	 * @param manager
	 *            対象のhttpマネージャを設定します.
	 * @param timerMan
	 *            対象のタイムアウト管理用のクラスを設定します.
	 */
	protected NetHttpConnectionInfoImpl(final HttpSocket socket, final HttpSocketManager manager,
			final KeepAliveTimerManager timerMan) {
		this.manager = manager;
		this.timerMan = timerMan;
		this.socket = socket;
		// These are starting values only. setTimeout and setCount change this connection without
		// touching the shared manager.
		this.timeout = timerMan.getTimeout();
		this.count = timerMan.getKeepAliveCount();
		this.outputStream = null;
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	@Override
	public synchronized void destroy() {
		// The output wrapper is destroyed before the references are dropped. Afterwards isUse is
		// false because the socket is null, so the sweep and pool threads discard this record.
		cancel();
		this.manager = null;
		this.timerMan = null;
		this.socket = null;
		this.outputStream = null;
		this.timeout = -1L;
		this.count = -1;
	}

	@Override
	public synchronized void cancel() {
		if (outputStream != null) {
			try {
				outputStream.destroy();
			} catch (Exception e) {
				// 処理なし.
			}
			outputStream = null;
		}
	}

	@Override
	public synchronized HttpSocket getSocket() {
		return socket;
	}

	@Override
	public synchronized void setTimeout(final long timeout) {
		this.timeout = timeout;
	}

	@Override
	public synchronized void setCount(final int count) {
		this.count = count;
	}

	@Override
	public synchronized long getTimeout() {
		return timeout;
	}

	@Override
	public synchronized int getCount() {
		return count;
	}

	@Override
	public synchronized void update() throws Exception {
		// This refreshes the socket's last-use time, drops the output wrapper so the next response
		// gets a fresh one, and spends one request. Starting from 100, the count reaches 0 after
		// the hundredth request.
		socket.update();
		cancel();
		count--;
	}

	@Override
	public synchronized boolean recyclingConnection() {
		// After destroy, both managers are null, so the record is not queued again and false is
		// returned.
		if (timerMan == null || manager == null) {
			return false;
		}
		cancel();
		// Registering with the sweep bounds the idle time. Handing the socket back lets the next
		// request on it be picked up.
		timerMan.append(this);
		manager.append(socket);
		return true;
	}

	@Override
	public synchronized void resetTimer() {
		if (timerMan == null || manager == null) {
			return;
		}
		// Only the timeout is restored. The remaining count and the socket's last-use time are
		// left as they are.
		timeout = timerMan.getTimeout();
	}
	

	@Override
	public synchronized long getTimer() {
		// For a NetHttpSocketImpl, this is its last-use time, and it is -1 once the socket is
		// closed.
		return socket.time();
	}

	@Override
	public synchronized OutputStream getOutputStream() throws Exception {
		if (outputStream == null) {
			// One wrapper is reused until cancel clears it.
			outputStream = new HttpOutputStream(this.socket.outputStream());
		}
		return outputStream;
	}

	@Override
	public synchronized void setCloseFlag(final boolean mode) {
		socket.setCloseFlag(mode);
	}

	@Override
	public synchronized boolean isCloseFlag() {
		return socket.isCloseFlag();
	}

	@Override
	public synchronized boolean isOutputStream() {
		return outputStream != null;
	}

	@Override
	public synchronized boolean isUse() {
		return (socket != null && socket.isClosed() == false);
	}
}
