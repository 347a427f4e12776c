/*
 * Wraps an NioElement and exposes its streams, peer address and close flag. Keep-alive state sits
 * in a KeepAliveBean stored on the element, so every wrapper built over the same element shares
 * one count and one timeout.
 */
package org.seltanex.comet.net.nio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.channels.SocketChannel;

/**
 * NIO用コネクション情報.
 * <p>
 * KeepAliveの情報は、コネクション(NioElement)ごとに保持されます.
 * </p>
 */
class ConnectionInfoImpl implements ConnectionInfo {
	// デフォルトの受信タイムアウト(ミリ秒).
	private static final long DEF_TIMEOUT = 5000L;

	// エレメント要素.
	private NioElement element = null;

	// KeepAlive情報.
	private KeepAliveBean bean = null;

	/**
	 * コンストラクタ.
	 *
	 * @param element
	 */
	public ConnectionInfoImpl(NioElement element) {
		this.element = element;
		// An element that already carries a bean keeps it; otherwise a bean from the factory is
		// attached for later wrappers.
		Object o = element.getObject();
		if (o instanceof KeepAliveBean) {
			bean = (KeepAliveBean) o;
		} else {
			bean = KeepAliveFactory.getInstance().getBean();
			element.setObject(bean);
		}
	}

	public void destroy() {
		element.destroy();
	}

	public NioElement getElement() {
		return element;
	}

	public void setTimeout(int no) {
		bean.setTime(no);
	}

	public long getTimeout() {
		// Seconds become milliseconds: 15 gives 15000, and the bean's initial -1 gives -1000.
		return bean.getTime() * 1000L;
	}

	public int getCount() {
		return bean.getCount();
	}

	public OutputStream getOutputStream() throws Exception {
		return new NioOutputStream(element);
	}

	public InputStream getInputStream() throws Exception {
		// Each read waits up to 5000 ms for data.
		return getInputStream(DEF_TIMEOUT);
	}

	public InputStream getInputStream(long timeout) throws Exception {
		return new NioInputStream(element, timeout);
	}

	public InetAddress getInetAddress() {
		SocketChannel ch = element.getChannel();
		// With no channel the address is null and the port below is -1.
		return ch == null ? null : ch.socket().getInetAddress();
	}

	public int getPort() {
		SocketChannel ch = element.getChannel();
		return ch == null ? -1 : ch.socket().getPort();
	}

	public void setCloseFlag(boolean mode) {
		element.setCloseFlag(mode);
	}

	public boolean recyclingConnection() {
		// Locking the bean, the same monitor its synchronized accessors use, keeps the check and
		// the decrement together. Count 3 with time 15 becomes count 2 and returns true; a count
		// of 0 or a time of 0 or less, including the initial -1, returns false.
		synchronized (bean) {
			int count = bean.getCount();
			if (count > 0 && bean.getTime() > 0) {
				// 1回分を消費して、次のリクエストを受け付ける.
				bean.setCount(count - 1);
				element.setExecutionFlag(false);
				return true;
			}
		}
		return false;
	}

	public boolean isCloseFlag() {
		return element.isCloseFlag();
	}

	public boolean isUse() {
		return element.isUse();
	}
}
