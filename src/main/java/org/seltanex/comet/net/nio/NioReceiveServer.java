/*
 * Selector thread for plain connections. It registers new elements for reading, copies arriving
 * bytes into each element's buffer, queues the element for a worker when data arrives, and sends
 * each element's outgoing buffers when the socket can take them. Elements reach it only through
 * setElement(), which links the element to this thread's write queue and parks it until the loop
 * registers it. Registration and interest changes therefore all happen on the selector thread.
 */
package org.seltanex.comet.net.nio;

import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.seltanex.util.ArrayBinary;
import org.seltanex.util.thread.LoopThread;

/**
 * Nio接続用受信サーバ.
 *
 */
class NioReceiveServer extends LoopThread {
	// セレクタタイムアウト.
	private static final int SELECTOR_TIMEOUT = 5;
	/**
	 * A single direct 512-byte buffer is reused for every read on this thread; recv() copies each
	 * chunk into the element's own buffer.
	 */
	private static final int BUFFER_LENGTH = 512;

	// セレクタ.
	private Selector selector = null;

	// 読み込み待ちキュー.
	private IsReadQueue isRecvQueue = null;

	// 書き込み待ちキュー.
	private IsWriteQueue isWriteQueue = null;

	// 実行キュー.
	private ReceiveLinkQueue executionQueue = null;

	// バッファ.
	private ByteBuffer buffer = null;

	/**
	 * コンストラクタ.
	 *
	 */
	@SuppressWarnings("unused")
	private NioReceiveServer() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param executionQueue
	 * @throws Exception
	 */
	public NioReceiveServer(ReceiveLinkQueue executionQueue) throws Exception {
		if (executionQueue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.selector = Selector.open();
		this.isRecvQueue = new IsReadQueue();
		this.isWriteQueue = new IsWriteQueue();
		this.executionQueue = executionQueue;
		this.buffer = ByteBuffer.allocateDirect(BUFFER_LENGTH);
		startThread();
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
	public void destroy() {
		super.stopThread();
	}

	/**
	 * 要素を設定します.
	 *
	 * @param element
	 * @throws Exception
	 */
	public synchronized void setElement(NioElement element) throws Exception {
		element.setIsWriteQueue(isWriteQueue);
		isRecvQueue.append(element);
	}

	/**
	 * スレッドクローズ処理.
	 */
	@Override
	protected void clear() {
		if (selector != null) {
			try {
				Iterator<SelectionKey> itr = selector.keys().iterator();
				while (itr.hasNext()) {
					try {
						SelectionKey key = itr.next();
						Channel c = key.channel();
						c.close();
					} catch (Exception e) {
					}
				}
			} catch (Exception se) {
			}
			try {
				selector.close();
			} catch (Exception se) {
			}
		}
		selector = null;
		isRecvQueue = null;
		isWriteQueue = null;
		executionQueue = null;
		buffer = null;
	}

	/**
	 * スレッドの実行.
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	protected boolean execution() throws Exception {
		// 一度新規登録書き込み選択状態を反映.
		setSendRecv();
		// セレクタ選択.
		while (selector.select(SELECTOR_TIMEOUT) > 0) {
			// 事に新規登録書き込み選択状態を反映.
			setSendRecv();
			// 選択されているセレクションキーリスト.
			Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
			while (itr.hasNext()) {
				// 選択キーを取得.
				SelectionKey key = itr.next();
				// The key must leave the selected set here, otherwise select() would hand it back
				// again on the next pass.
				itr.remove();
				// 情報が有効な場合.
				if (key.isValid()) {
					// 各種フラグ情報を取得.
					boolean isReadable = key.isReadable();
					boolean isWritable = key.isWritable();
					// 受信データがあるかチェック.
					if (isReadable) {
						NioElement em = null;
						try {
							// 対象のバッファ情報を取得して読み込み.
							em = (NioElement) key.attachment();
							// recv() returns false on end of stream and also when the first read
							// yields no bytes, so a readable key that gives zero bytes closes the
							// connection too.
							if (!recv(em)) {
								// 受信に失敗した場合は切断.
								em.destroy();
								continue;
							} else {
								if (em.startExecution()) {
									// スレッドで読み込み実行.
									executionQueue.append(em);
								}
								// 読み込み待ちを追加して更新(送信待ちのデータがある場合の書き込み待ちは残す).
								key.interestOps(key.interestOps() | SelectionKey.OP_READ);
							}
						} catch (Exception e) {
							// 異常が発生した場合は切断.
							if (em != null) {
								em.destroy();
							}
							continue;
						}
					}
					// 書き込み許可ができた場合.
					if (isWritable) {
						NioElement em = null;
						try {
							em = (NioElement) key.attachment();
							ByteBuffer buf = em.getWriteBuffer().getQueue();
							if (buf != null) {
								// Only the end marker queued by the output stream's close() has
								// limit zero; flush() appends data buffers only when at least one
								// byte was written.
								if (buf.limit() == 0) {
									// 以下クローズにさせる場合は実行.
									if (em.isCloseFlag()) {
										// 書き込み要求が無ければクローズする.
										em.destroy();
										continue;
									} else {
										// 読み込み待ちを新しい要求待ちにして更新.
										key.interestOps(SelectionKey.OP_READ);
										continue;
									}
								} else {
									// 書き込み.
									SocketChannel ch = em.getChannel();
									// A partial write puts the rest of buf back at the head of the
									// queue for the next writable pass.
									ch.write(buf);
									if (buf.hasRemaining()) {
										em.getWriteBuffer().appendHead(buf);
									}
								}
							}
						} catch (Exception e) {
							if (em != null) {
								em.destroy();
							}
							continue;
						}
					}
					// 次へいく.
					continue;
				}
				// 情報が無効な場合は切断.
				try {
					((NioElement) key.attachment()).destroy();
				} catch (Exception e) {
				}
			}
		}
		// Reached once select() times out with no ready keys.
		return false;
	}

	/**
	 * キューに設定されている要素を新しく読み込み待ち.
	 * セレクターに登録.
	 *
	 * @throws Exception
	 */
	private void setSendRecv() throws Exception {
		// 受信待ちの要素を読み込み待ちで登録.
		if (isRecvQueue.size() > 0) {
			// Registering on the selector thread matters because register() blocks while another
			// thread is inside select() on the same selector.
			while (isRecvQueue.size() > 0) {
				NioElement element = isRecvQueue.getQueue();
				// コネクションが死んでいないなら.
				if (element != null && element.isUse()) {
					// キーを取得.
					SelectionKey key = element.getChannel().register(selector, SelectionKey.OP_READ, element);
					if (key != null) {
						// キーを設定.
						element.setKey(key);
					} else {
						// 無ければ構築失敗.
						element.destroy();
					}
				}
			}
		}
		// 書き込み要求があれば.
		if (isWriteQueue.size() > 0) {
			while (isWriteQueue.size() > 0) {
				NioElement element = isWriteQueue.getQueue();
				// An element destroyed after it was queued has no key and is skipped, so a
				// cancelled key is never touched here.
				if (element.isUse() && element.getKey() != null) {
					// ＯＰ設定.
					element.getKey().interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
				}
			}
		}
	}

	/**
	 * 受信処理.
	 *
	 * @param emt
	 * @return
	 * @throws Exception
	 */
	private boolean recv(NioElement emt) throws Exception {
		// 接続が無効の場合.
		if (!emt.isUse()) {
			return false;
		}
		// バッファを取得.
		ArrayBinary emtBuf = emt.getBuffer();
		// チャネルを取得.
		SocketChannel channel = emt.getChannel();

		// データを読み込み続ける.
		boolean flg = false;
		// Reads until the non-blocking channel has nothing more. Example: with 1300 bytes waiting,
		// the reads return 512, 512 and 276 and then 0, so flg is true, the time is updated, and
		// true is returned.
		while (true) {
			// 読み込み.
			buffer.clear();
			int len = channel.read(buffer);
			// 読み込みに失敗.
			if (len <= 0) {
				// -1 means the peer closed, so the caller destroys the element even if bytes were
				// read earlier in this call.
				if (len <= -1) {
					return false;
				} else if (flg) {
					// 現在時刻更新.
					emt.update();
				}
				return flg;
			}
			// バッファ追加.
			buffer.flip();
			emtBuf.write(buffer);
			flg = true;
		}
	}

}
