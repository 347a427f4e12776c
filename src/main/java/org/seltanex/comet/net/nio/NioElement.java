/*
 * Carries the per-connection state shared by the selector threads and the worker threads: the
 * socket channel and its selection key, a receive buffer the selector fills, a queue of outgoing
 * buffers, a timestamp, an execution flag and a close flag. Every accessor is synchronized on the
 * element because reader, writer and worker threads reach it at the same time. startExecution() is
 * the gate that lets one thread at a time own a request. destroy() releases the SSL state, the
 * key, the channel and both buffers, after which isUse() reports false.
 */
package org.seltanex.comet.net.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.seltanex.comet.net.ssl.SslElement;
import org.seltanex.util.ArrayBinary;
import org.seltanex.util.SyncArrayBinary;

/**
 * NIO通信用エレメント要素.
 */
public class NioElement {
	// 受信バッファ初期サイズ.
	private static final int RECV_BUF = 1024;

	// セレクションキー.
	private SelectionKey key = null;

	// ソケットチャネル.
	private SocketChannel channel = null;

	// バッファ.
	private ArrayBinary buffer = null;

	// ライトバッファ.
	private WriteDataQueue writeBuffer = null;

	// ライトキュー.
	private IsWriteQueue isWriteQueue = null;

	// 通過時間.
	private long time = -1L;

	// 定義されている場合は実行中.
	private boolean isExecutionFlg = false;

	// クローズフラグ.
	private boolean closeFlag = false;

	// 付帯情報.
	private Object object = null;

	// sslElement.
	private SslElement sslElement = null;

	@SuppressWarnings("unused")
	private NioElement() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param channel
	 * @throws Exception
	 */
	public NioElement(SocketChannel channel) throws Exception {
		// A channel that is not yet connected is rejected, so isUse() holds from construction
		// until destroy() or a peer close.
		if (channel == null || !channel.isConnected()) {
			throw new IOException("ソケットチャネルは不正です");
		}
		this.channel = channel;
		this.writeBuffer = new WriteDataQueue();
		// Starting capacity is 1024 bytes; the selector thread appends every received chunk here,
		// and the worker resets it after each parsed request.
		this.buffer = new SyncArrayBinary(RECV_BUF);
		this.time = System.currentTimeMillis();
		this.isExecutionFlg = false;
		this.closeFlag = false;
		this.object = null;
	}

	/**
	 * オブジェクト開放.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		if (sslElement != null) {
			sslElement.destroy();
		}
		sslElement = null;
		// Cancelling the key removes the channel from its selector, so the select loop stops
		// reporting it.
		if (key != null) {
			try {
				key.cancel();
			} catch (Exception e) {
			}
		}
		key = null;
		if (channel != null) {
			try {
				channel.finishConnect();
			} catch (Exception e) {
			}
			try {
				channel.close();
			} catch (Exception e) {
			}
		}
		this.channel = null;
		if (this.buffer != null) {
			this.buffer.destroy();
		}
		if (this.writeBuffer != null) {
			this.writeBuffer.destroy();
		}
		// Dropping the write-queue link makes any later startWrite() on this element do nothing.
		this.isWriteQueue = null;
		this.buffer = null;
		this.object = null;
		this.writeBuffer = null;
		this.isExecutionFlg = false;
		this.closeFlag = false;
	}

	/**
	 * オブジェクトの書き込み対象キューを設定.
	 *
	 * @param isWriteQueue
	 */
	protected synchronized void setIsWriteQueue(IsWriteQueue isWriteQueue) {
		this.isWriteQueue = isWriteQueue;
	}
	
	/**
	 * SslElementを設定します.
	 */
	protected synchronized void setSslElement(SslElement sslElement) {
		this.sslElement = sslElement;
	}
	
	/**
	 * SslElementを取得します.
	 */
	public synchronized SslElement getSslElement() {
		return sslElement;
	}

	/**
	 * セレクションキーを設定.
	 *
	 * @param key
	 */
	public synchronized void setKey(SelectionKey key) {
		this.key = key;
	}

	/**
	 * セレクションキーを取得.
	 *
	 * @return
	 */
	public synchronized SelectionKey getKey() {
		return key;
	}

	/**
	 * ソケットチャネルを取得.
	 *
	 * @return
	 */
	public synchronized SocketChannel getChannel() {
		return channel;
	}

	/**
	 * バッファを取得.
	 *
	 * @return
	 */
	public synchronized ArrayBinary getBuffer() {
		return buffer;
	}

	/**
	 * 書き込みキューに自身を登録.
	 */
	public synchronized void startWrite() {
		if (isWriteQueue != null) {
			// The selector thread drains this queue on its next pass and adds OP_WRITE to the
			// element's key, so queued output gets sent.
			isWriteQueue.append(this);
		}
	}

	/**
	 * 出力用バッファを取得.
	 *
	 * @return
	 */
	public synchronized WriteDataQueue getWriteBuffer() {
		return writeBuffer;
	}

	/**
	 * クローズモードを強制設定します.
	 */
	public synchronized void setCloseFlag(boolean mode) {
		closeFlag = mode;
	}

	/**
	 * クローズモード情報を取得します.
	 */
	public synchronized boolean isCloseFlag() {
		return closeFlag;
	}

	/**
	 * 時間更新.
	 */
	public synchronized void update() {
		time = System.currentTimeMillis();
	}

	/**
	 * 時間を取得.
	 *
	 * @return
	 */
	public synchronized long getTime() {
		return time;
	}

	/**
	 * HTTP通信を受け取った状態を設定.
	 */
	protected synchronized void setExecutionFlag(boolean flg) {
		// update() runs only when the flag is cleared, so the timestamp marks the end of the last
		// request rather than its arrival.
		isExecutionFlg = flg;
		// リクエスト受信中は時間更新しない.
		if (flg == false) {
			update();
		}
	}

	/**
	 * HTTP通信を受け取った状態情報を取得.
	 *
	 * @return
	 */
	protected synchronized boolean isExecutionFlag() {
		return isExecutionFlg;
	}

	/**
	 * HTTP通信を受け取った状態に変更.
	 *
	 * @return boolean [true]の場合、変更しました(実行キューに追加します).既に受け取った状態の場合は[false].
	 */
	protected synchronized boolean startExecution() {
		// Example: the selector reads data and calls this, gets true and queues the element; more
		// bytes arrive before the worker finishes, this returns false, and the element is not
		// queued a second time.
		if (isExecutionFlg) {
			return false;
		}
		setExecutionFlag(true);
		return true;
	}

	/**
	 * 付帯情報を定義.
	 *
	 * @param o
	 */
	public synchronized void setObject(Object o) {
		object = o;
	}

	/**
	 * 付帯情報を取得.
	 *
	 * @return
	 */
	public synchronized Object getObject() {
		return object;
	}

	/**
	 * コネクションを通して利用しているかチェック.
	 *
	 * @return
	 */
	public synchronized boolean isUse() {
		// Becomes false after destroy() because the channel is then null, and also when the peer
		// side has been closed.
		if (channel != null && channel.isConnected() && channel.isOpen()) {
			return true;
		}
		return false;
	}

}
