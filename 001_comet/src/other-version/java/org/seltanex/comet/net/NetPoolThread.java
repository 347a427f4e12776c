/*
 * A worker thread that polls a shared queue for sockets, reads one HTTP request from each, and
 * passes it with a sequence id to the callback. It then closes the connection or returns it for
 * keep-alive. Several workers share one queue and one sequence. When an exception or error is
 * caught, the socket being handled is destroyed. The loop ends on the stop flag, an interrupt, or
 * ThreadDeath.
 */
package org.seltanex.comet.net;

import java.io.BufferedInputStream;
import java.nio.channels.CancelledKeyException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.HttpConnectionInfo;
import org.seltanex.comet.httpd.HttpSocket;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.util.SequenceSync;

/**
 * コネクションプールスレッド.
 * 
 */
class NetPoolThread extends Thread {
	// ロガー.
	private static final Log LOG = LogFactory.getLog(NetPoolThread.class);

	// リクエストキュー.
	private HttpUseQueue queue = null;

	// 処理オブジェクト.
	private HttpCallbackReceive receive = null;

	// シーケンス.
	private SequenceSync sequence = null;

	// インナークラスの中止フラグ.
	private volatile boolean stopFlag = true;

	// 待機タイム.
	private static final long WAIT_TIME = 30L;

	/**
	 * コンストラクタ.
	 */
	private NetPoolThread() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param queue
	 *            ソケットキューを設定します.
	 * @param receive
	 *            処理オブジェクトを設定します.
	 * @param sequence
	 *            処理シーケンスを設定します.
	 */
	public NetPoolThread(final HttpUseQueue queue, final HttpCallbackReceive receive, final SequenceSync sequence)
			throws Exception {
		// stopFlag starts true and is cleared before start(), so run does not exit on its first
		// check.
		this.queue = queue;
		this.receive = receive;
		this.sequence = sequence;
		stopFlag = false;
		this.setDaemon(true);
		this.start();
	}

	/**
	 * プールスレッドの解放.
	 */
	@Override
	public void destroy() {
		// Only the flag is set. The worker leaves at the top of its loop, after finishing the
		// current request or sleep.
		setStop(true);
	}

	/**
	 * サーバ停止情報を取得.
	 * 
	 * @return true の場合、サーバは停止しました.
	 */
	public synchronized boolean isStop() {
		return stopFlag;
	}

	/**
	 * サーバ停止を設定.
	 * 
	 * @param mode
	 *            停止フラグを設定します.
	 */
	private synchronized void setStop(final boolean mode) {
		stopFlag = mode;
	}

	@Override
	public void run() {
		ThreadDeath threadDeach = null;
		boolean errorFlag = false;
		boolean endFlag = false;
		while (true) {
			errorFlag = false;
			HttpSocket conn = null;
			try {
				if (endFlag == true || isStop() == true) {
					break;
				}

				// httpデータを取得.
				conn = queue.getQueue();

				// httpデータがない場合は、待機.
				if (conn == null) {
					// An empty queue is polled again every 30 ms.
					sleep(WAIT_TIME);
					// スレッドを解放し、CPU負荷を減らします.
					continue;
				}
				// httpデータがある場合.

				// httpデータのコネクション情報.
				HttpConnectionInfo info = conn.getConnectionInfo();
				// A closed connection is skipped without being destroyed here.
				if (info == null || info.isUse() == false) {
					continue;
				}

				// リクエスト単位でIDを取得.
				int seqId = sequence.getId();

				// リクエスト開始時間取得.
				long executionTime = System.currentTimeMillis();
				if (LOG.isInfoEnabled()) {
					LOG.info("receive(" + seqId + ") - [" + info.getSocket().socket().getInetAddress().getHostAddress()
							+ ":" + info.getSocket().socket().getPort() + "]");
				}

				// 指定のコネクションからリクエスト情報を取得して、
				// リクエストの受信を開始する.
				receive.execution(info, seqId, readHttpdRequest(conn, seqId));

				// 受信した時点からの処理時間取得.
				long receiveEndTime = conn.getReceiveStartTimeToNow();
				// The elapsed time is -1 if receiving was never marked as started. endReceive
				// resets it so the next request records a fresh start.
				conn.endReceive();

				if (LOG.isDebugEnabled()) {
					LOG.debug("receiveTime(" + seqId + ") - [" + info.getSocket().socket().getInetAddress().getHostAddress()
							+ ":" + info.getSocket().socket().getPort() + "]... "
							+ (System.currentTimeMillis() - executionTime) + "ms (all:" + receiveEndTime + ")ms");
				}

				// リクエスト受信完了処理.
				// 処理完了時に強制的にクローズフラグが設定されてる場合、強制クローズ.
				if (conn.isCloseFlag()) {
					// A socket marked close-when-done is destroyed instead of being kept alive.
					conn.destroy();
				}
				// キープアライブが必要な場合で、コネクションがアクティブの場合.
				else {
					// update spends one request from the count first. A count of 1 therefore
					// becomes 0 and the connection closes, so a starting count of 100 allows 100
					// requests. A connection is recycled only while both its count and its timeout
					// stay above zero.
					boolean isCloseFlag = false;
					try {
						if (info.isUse() == false) {
							isCloseFlag = true;
						}
					} catch (Exception ex) {
						// 異常の場合、強制的にクローズ.
						isCloseFlag = true;
					}

					// 正常の場合.
					if (!isCloseFlag) {
						// 最終使用時間を更新.
						info.update();

						// コネクションのキープアライブ回数が、
						// キープアライブ回数の範囲にある場合.
						if (info.getCount() > 0) {

							// コネクションのキープアライブ秒数が、
							// 0よりも大きい場合(この場合は接続コネクションの再利用が可能).
							if (info.getTimeout() > 0L) {
								// コネクションをもとに戻す.
								// タイムアウト時間内に次のリクエストが来ない場合は、強制的に切断.
								info.recyclingConnection();
							} else {
								// キープアライブ秒数が0以下の場合は再利用できないので、処理を完了する.
								isCloseFlag = true;
							}

						} else {
							// キープアライブの上限値に達しているので、処理を完了する.
							isCloseFlag = true;
						}
					}

					// クローズフラグが設定されている場合は、コネクションをクローズ.
					if (isCloseFlag) {
						conn.destroy();
					}
				}
				continue;
			} catch (InterruptedException ie) {
				// An interrupt ends the loop after the current socket is destroyed.
				errorFlag = true;
				endFlag = true;
			} catch (CancelledKeyException ck) {
				// The errorFlag set by each handler makes the finally block destroy the socket
				// that was in progress.
				errorFlag = true;
				LOG.warn("## cancell - key");
			} catch (OutOfMemoryError mem) {
				errorFlag = true;
				LOG.error("## out-of-memory-error", mem);
			} catch (Exception e) {
				errorFlag = true;
				LOG.error("## error", e);
			} catch (ThreadDeath td) {
				errorFlag = true;
				endFlag = true;
				threadDeach = td;
			} finally {
				// A successful request leaves the socket alone here, since it was already recycled
				// or destroyed above.
				if (errorFlag && conn != null) {
					conn.destroy();
				}
			}
		}
		// After the loop ends, the shared queue and callback references are released and the
		// thread reports itself stopped.
		queue = null;
		receive = null;
		setStop(true);
		if (threadDeach != null) {
			throw threadDeach;
		}
	}

	/**
	 * 現在のコネクションのhttpリクエスト情報を取得.
	 * 
	 * @return HttpdRequest HTTPリクエスト情報が返されます.
	 */
	private static final HttpdRequest readHttpdRequest(HttpSocket socket, int seqId) throws Exception {
		// A closed socket yields null, and that null is what the callback receives.
		if (socket == null || socket.isClosed() == true) { 
			return null;
		}
		BufferedInputStream buf = null;
		try {
			buf = new BufferedInputStream(new HttpInputStream(socket.inputStream()));
			HttpdRequest ret = ReadHttpdRequest.receiveHttpRequest(buf, seqId);
			buf.close();
			buf = null;
			// The last-use time is refreshed only after a request has been read successfully.
			socket.update();
			return ret;
		} finally {
			// buf is still set here only when receiving threw, so the stream is closed on that
			// path too.
			if (buf != null) {
				try {
					buf.close();
				} catch (Exception e) {
					// 処理なし.
				}
				buf = null;
			}
		}
	}

}
