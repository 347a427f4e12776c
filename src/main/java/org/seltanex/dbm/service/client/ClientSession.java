/*
 * Wraps one client connection: request bytes written to output collect in memory and reach the
 * socket in one write on flush, under writeSync, which heartbeat replies also take so the two
 * never interleave. receive reads one length-prefixed result, answers a server heartbeat itself,
 * and destroys the session on any failure. The result queue, the receiving flag and driverSync are
 * held for callers.
 */
package org.seltanex.dbm.service.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.seltanex.util.ConvertParam;

/**
 * クライアントセッション.
 *
 * 1つのソケットと、その受信結果キューを管理します.
 */
class ClientSession {

	/** 受信タイムアウト. **/
	private static final int TIMEOUT = 15000;

	/** 受信最大長. **/
	private static final int MAX_LENGTH = 0x10000000;

	// ソケット.
	private Socket socket = null;

	// 受信用ストリーム.
	private InputStream input = null;

	// ソケットの送信用ストリーム.
	private OutputStream socketOutput = null;

	// 1リクエスト分をためて送信するストリーム.
	private OutputStream output = null;

	// 送信同期.
	private final Object writeSync = new Object();

	// 受信結果キュー.
	private final ResultClientQueue queue = new ResultClientQueue();

	// ドライバ同期.
	private Object driverSync = null;

	// 受信処理中フラグ.
	private boolean receiveMethod = false;

	/**
	 * コンストラクタ.
	 *
	 * @param sync
	 *            ドライバ同期オブジェクトを設定します.
	 * @param addr
	 *            接続先アドレスを設定します.
	 * @param port
	 *            接続先ポートを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public ClientSession(final Object sync, final InetAddress addr, final int port) throws Exception {
		if (sync == null || addr == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		driverSync = sync;
		// The socket exists before the try, so a setup failure can close it through destroy.
		socket = new Socket(addr, port);
		try {
			socket.setTcpNoDelay(true);
			// A read that waits more than 15 seconds throws, and receive then destroys the
			// session.
			socket.setSoTimeout(TIMEOUT);
			input = new BufferedInputStream(socket.getInputStream());
			socketOutput = socket.getOutputStream();
		} catch (Exception e) {
			destroy();
			throw e;
		}
		output = new ByteArrayOutputStream() {
			// flushで1リクエスト分をまとめて送信.
			@Override
			public void flush() throws IOException {
				synchronized (writeSync) {
					try {
						// buf and count are the ByteArrayOutputStream's own buffer; reset runs in
						// finally so bytes from a failed write are not sent again with the next
						// request.
						socketOutput.write(buf, 0, count);
						socketOutput.flush();
					} finally {
						reset();
					}
				}
			}
		};
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		socket = null;
		// The result queue is destroyed along with the socket.
		queue.destroy();
	}

	/**
	 * 使用中かチェック.
	 *
	 * @return boolean [true]の場合、使用中です.
	 */
	public synchronized boolean isUse() {
		return socket != null && !socket.isClosed();
	}

	/**
	 * 送信用ストリームを取得.
	 *
	 * 書き込んだ内容はflushで送信されます.
	 *
	 * @return OutputStream 送信用ストリームが返されます.
	 */
	public OutputStream output() {
		return output;
	}

	/**
	 * 受信結果キューを取得.
	 *
	 * @return ResultClientQueue 受信結果キューが返されます.
	 */
	public ResultClientQueue getQueue() {
		return queue;
	}

	/**
	 * ドライバ同期オブジェクトを取得.
	 *
	 * @return Object ドライバ同期オブジェクトが返されます.
	 */
	public Object getDriverSync() {
		return driverSync;
	}

	/**
	 * 受信処理中かチェック.
	 *
	 * @return boolean [true]の場合、受信処理中です.
	 */
	public synchronized boolean isReceiveMethod() {
		return receiveMethod;
	}

	/**
	 * 受信処理開始.
	 */
	public synchronized void startReceive() {
		receiveMethod = true;
	}

	/**
	 * 受信処理終了.
	 */
	public synchronized void exitReceive() {
		receiveMethod = false;
	}

	/**
	 * 受信データが存在するかチェック.
	 *
	 * @return boolean [true]の場合、受信データが存在します.
	 * @exception Exception
	 *                例外.
	 */
	public boolean isReceive() throws Exception {
		if (!isUse()) {
			return false;
		}
		// available also counts bytes already buffered; true does not mean a whole frame has
		// arrived.
		return input.available() > 0;
	}

	/**
	 * 1つの結果を受信.
	 *
	 * ハートビート(長さ0)を受信した場合は応答を返して、nullを返します.
	 *
	 * @return byte[] 長さ情報を含む結果が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] receive() throws Exception {
		try {
			final byte[] head = new byte[4];
			new DataInputStream(input).readFully(head);
			final int len = ConvertParam.convertInt(0, head);
			// A length of 0 is a heartbeat, answered with a 4-byte zero length.
			if (len == 0) {
				// ハートビートの応答.
				synchronized (writeSync) {
					socketOutput.write(ConvertParam.convertInt(0));
					socketOutput.flush();
				}
				return null;
			} else if (len < 8 || len > MAX_LENGTH) {
				throw new IOException("不正な長さ情報です(" + len + ")");
			}
			final byte[] ret = new byte[len];
			System.arraycopy(head, 0, ret, 0, 4);
			new DataInputStream(input).readFully(ret, 4, len - 4);
			return ret;
		} catch (Exception e) {
			// Any failure, timeouts included, closes the socket and destroys the queue before
			// rethrowing.
			destroy();
			throw e;
		}
	}
}
