/*
 * Client side of a loopback shutdown handshake. send connects to the given local port and writes
 * ShutdownListener's 4-byte REQUEST code. It then blocks for a 4-byte reply and returns true only
 * when that reply equals RESPONSE. readInt is shared with ShutdownListener to read each code.
 */
package org.seltanex.dbm.service.down;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.seltanex.util.ConvertParam;

/**
 * シャットダウン通知を送信.
 */
public class SendShutdown {

	/** 受信タイムアウト. **/
	static final int TIMEOUT = 30000;

	/**
	 * シャットダウン通知を送信して、終了通知を待ちます.
	 *
	 * @param port
	 *            シャットダウンポートを設定します.
	 * @param timeout
	 *            タイムアウト(ミリ秒)を設定します.
	 * @return boolean [true]の場合、終了通知を受けました.
	 * @exception Exception
	 *                例外.
	 */
	public boolean send(final int port, final int timeout) throws Exception {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout);
			// One timeout bounds both the connect and each read, so a listener that never answers
			// ends in SocketTimeoutException rather than a hang.
			s.setSoTimeout(timeout);
			final OutputStream out = s.getOutputStream();
			out.write(ConvertParam.convertInt(ShutdownListener.REQUEST));
			out.flush();
			return readInt(s.getInputStream()) == ShutdownListener.RESPONSE;
		} catch (ConnectException | SocketTimeoutException e) {
			// No listener on the port, or no reply in time, is reported as false; other I/O errors
			// still propagate to the caller.
			return false;
		}
	}

	/**
	 * int値を受信.
	 */
	static final int readInt(final InputStream in) throws Exception {
		final byte[] b = new byte[4];
		// readFully blocks until all four bytes arrive and throws EOFException if the stream ends
		// first, so a short reply never becomes a partial int.
		new DataInputStream(in).readFully(b);
		return ConvertParam.convertInt(0, b);
	}
}
