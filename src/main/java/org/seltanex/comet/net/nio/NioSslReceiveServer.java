/*
 * Selector thread for TLS connections that routes every byte through the element's SslElement.
 * Until the handshake end step has been sent, readable keys feed incoming records to
 * SslElement.handShake, and writable keys send whatever handshake output sits in the write queue.
 * Once that queue is empty and the handshake is done, sendEndHandShake() runs and the key returns
 * to read interest. After that, reads go through SslElement.read and queue the element for a
 * worker. Writes hand queued buffers to SslElement.write, and the zero-length end marker leads to
 * flush, then either close or read-only interest.
 */
package org.seltanex.comet.net.nio;

import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.seltanex.util.thread.LoopThread;

/**
 * Nio接続用SSL受信サーバ.
 *
 */
class NioSslReceiveServer extends LoopThread {
	// セレクタタイムアウト.
	private static final int SELECTOR_TIMEOUT = 5;

	// セレクタ.
	private Selector selector = null;

	// 読み込み待ちキュー.
	private IsReadQueue isRecvQueue = null;

	// 書き込み待ちキュー.
	private IsWriteQueue isWriteQueue = null;

	// 実行キュー.
	private ReceiveLinkQueue executionQueue = null;

	/**
	 * コンストラクタ.
	 *
	 */
	@SuppressWarnings("unused")
	private NioSslReceiveServer() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param executionQueue
	 * @throws Exception
	 */
	public NioSslReceiveServer(ReceiveLinkQueue executionQueue) throws Exception {
		if (executionQueue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.selector = Selector.open();
		this.isRecvQueue = new IsReadQueue();
		this.isWriteQueue = new IsWriteQueue();
		this.executionQueue = executionQueue;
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
		}
		selector = null;
		isRecvQueue = null;
		isWriteQueue = null;
		executionQueue = null;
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
				// The key leaves the selected set here, so it is reported again only when it
				// becomes ready again.
				itr.remove();
				// 情報が有効な場合.
				if (key.isValid()) {
					// 各種フラグ情報を取得.
					boolean isReadable = key.isReadable();
					boolean isWritable = key.isWritable();
					// 受信データがあるかチェック.
					if (isReadable) {
						NioElement em = null;
						ByteBuffer buffer = null;
						try {
							// 対象のバッファ情報を取得して読み込み.
							em = (NioElement) key.attachment();
							// The same per-element receive buffer from SslElement serves both
							// handshake and application data, and it is cleared if an exception
							// destroys the connection.
							buffer = em.getSslElement().getRecvBuffer();
							// ハンドシェイクが終わっていない場合.
							if (!em.getSslElement().isSendEndHandShake()) {
								// データ読み込み.
								int len = em.getChannel().read(buffer);
								// A read of zero bytes leaves interest unchanged and waits for the
								// next readable event; only -1 closes. After the first handShake
								// call, the loop keeps calling it while isUseReadData(buffer)
								// returns true.
								if (len > 0) {
									// データを元にハンドシェイク実行.
									em.getSslElement().handShake(buffer);
									// 事にもう一度データ取得する必要がある場合.
									while (em.getSslElement().isUseReadData(buffer)) {
										// ハンドシェイク処理.
										em.getSslElement().handShake(buffer);
									}
									// 書き込み・読み込み待ちに登録.
									key.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
								} else if (len <= -1) {
									// 受信に失敗した場合は切断.
									em.destroy();
									continue;
								}
							} else {
								// データ読み込み実行.
								if (!em.getSslElement().read(buffer)) {
									// 受信に失敗した場合は切断.
									em.destroy();
									continue;
								} else {
									// Returns false while a worker already owns the element, so
									// the element is not queued twice.
									if (em.startExecution()) {
										// スレッドで読み込み実行.
										executionQueue.append(em);
									}
								}
								// 読み込み待ちを追加して更新(送信待ちのデータがある場合の書き込み待ちは残す).
								key.interestOps(key.interestOps() | SelectionKey.OP_READ);
							}
						} catch (Exception e) {
							// 異常が発生した場合は切断.
							if (em != null) {
								em.destroy();
							}
							if (buffer != null) {
								buffer.clear();
							}
							continue;
						}
					}
					// 書き込み許可ができた場合.
					if (isWritable) {
						NioElement em = null;
						ByteBuffer buffer = null;
						try {
							// 対象のバッファ情報を取得して書き込み.
							em = (NioElement) key.attachment();
							buffer = em.getSslElement().getRecvBuffer();
							// ハンドシェイクが終わっていない場合.
							if (!em.getSslElement().isSendEndHandShake()) {
								// During the handshake the write queue holds handshake output; a
								// partial write puts the rest back at the head for the next
								// writable pass.
								ByteBuffer buf = em.getWriteBuffer().getQueue();
								if (buf != null) {
									em.getChannel().write(buf);
									if (buf.hasRemaining()) {
										em.getWriteBuffer().appendHead(buf);
									}
								}
								// 送信完了時点でハンドシェークの場合は、ハンドシェークを完了.
								if (em.getWriteBuffer().size() <= 0 && em.getSslElement().isHandShake()) {
									// ハンドシェーク終了のデータを送信する.
									em.getSslElement().sendEndHandShake();
									// 再度読み込み待ちに登録.
									key.interestOps(SelectionKey.OP_READ);
									// 事に受信データが残っているとヤバイので受信する.
									if (em.getSslElement().readTo(buffer)) {
										// A true result from readTo means request bytes are
										// already available, so the element is queued just as
										// after a normal read.
										if (em.startExecution()) {
											// スレッドで読み込み実行.
											executionQueue.append(em);
										}
									}
								}
							} else {
								// データ書き込み実行.
								ByteBuffer buf = em.getWriteBuffer().getQueue();
								if (buf != null) {
									// Example: the last response chunk was handed to write() but
									// not fully sent; flush() returns false, the marker goes back
									// to the head, and close or read-only interest waits for a
									// later pass where flush() returns true.
									if (buf.limit() == 0) {
										// 暗号データが送信しきれていない場合は、終端を戻して次の書き込みを待つ.
										if (!em.getSslElement().flush()) {
											em.getWriteBuffer().appendHead(buf);
											continue;
										}
										// 以下クローズにさせる場合は実行.
										if (em.isCloseFlag()) {
											// 書き込み要求が無ければクローズする.
											em.getSslElement().close();
											// SslElement.close() runs before destroy(), which then
											// destroys the SslElement as well.
											em.destroy();
											continue;
										} else {
											// 読み込み待ちを新しい要求待ちにして更新.
											key.interestOps(SelectionKey.OP_READ);
											continue;
										}
									} else {
										// 書き込み.
										em.getSslElement().write(buf);
									}
								}
							}
						} catch (Exception e) {
							if (em != null) {
								em.destroy();
							}
							// Clearing the receive buffer drops any partial records left by the
							// failed connection.
							if (buffer != null) {
								buffer.clear();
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
			// Registering on the selector thread matters because register() blocks while select()
			// runs on the same selector in another thread.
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
				// A destroyed element has no key and is skipped, so only live, registered
				// connections gain write interest.
				if (element.isUse() && element.getKey() != null) {
					// ＯＰ設定.
					element.getKey().interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
				}
			}
		}
	}

}
