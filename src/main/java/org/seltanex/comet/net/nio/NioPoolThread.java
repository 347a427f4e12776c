/*
 * Worker thread that takes elements holding newly arrived data from the shared execution queue,
 * parses one HTTP request from the element's buffer with a 5000 ms read timeout, and passes it to
 * the callback with a sequence id. After the callback returns, it sets whether the connection
 * closes once pending writes finish or stays open for the next request. Any exception destroys the
 * element and is rethrown to the loop base class.
 */
package org.seltanex.comet.net.nio;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.net.HttpdRequestImpl;
import org.seltanex.comet.net.ReadHttpdRequest;
import org.seltanex.util.SequenceSync;
import org.seltanex.util.thread.LoopThread;

/**
 * Nio接続用プールスレッド.
 *
 */
class NioPoolThread extends LoopThread {
	// ログ.
	private static final Log LOG = LogFactory.getLog(NioPoolThread.class);

	// デフォルトタイムアウト.
	private static final long TIMEOUT = 5000L;

	// HttpReceiveCallback.
	private HttpReceiveCallback call = null;

	// ExecutionQueue.
	private ReceiveLinkQueue queue = null;

	// SequenceSync.
	private SequenceSync sequence = null;

	/**
	 * プライベートコンストラクタ.
	 */
	@SuppressWarnings("unused")
	private NioPoolThread() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param call
	 * @param queue
	 * @param sequence
	 * @throws Exception
	 */
	public NioPoolThread(HttpReceiveCallback call, ReceiveLinkQueue queue, SequenceSync sequence) throws Exception {
		if (call == null || queue == null || sequence == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.call = call;
		this.queue = queue;
		this.sequence = sequence;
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
	 *
	 */
	public void destroy() {
		super.stopThread();
	}

	/**
	 * クリア.
	 *
	 */
	@Override
	protected void clear() {
		queue = null;
		call = null;
	}

	/**
	 * スレッド側の実行命令.
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	protected boolean execution() throws Exception {
		NioElement element = null;
		try {
			element = queue.getQueue();
			if (element == null) {
				// Nothing is queued, so no element is touched on this pass.
				return false;
			}
			executionServer(element);
			return true;
		} catch (Exception e) {
			if (element != null) {
				element.destroy();
			}
			element = null;
			throw e;
		}
	}

	/**
	 * サーバー実行.
	 *
	 * @param element
	 * @throws Exception
	 */
	private void executionServer(NioElement element) throws Exception {
		try {

			// 問題なけれリクエスト内容を取得.
			int id = sequence.getId();
			ConnectionInfo info = new ConnectionInfoImpl(element);
			if (LOG.isInfoEnabled()) {
				LOG.info("receive(" + id + ") - [" + info.getInetAddress().getHostAddress() + ":" + info.getPort()
						+ "]");
			}
			HttpdRequestImpl req = readHttpdRequest(info, id);

			// KeepAlive許可設定.
			req.setConnectionInfo(info);

			// リクエスト情報を実行.
			call.execution(info, id, req);

			// コネクションが生きている場合.
			if (info.isUse()) {
				// 強制的にコネクションを閉じるフラグが設定されている場合.
				if (info.isCloseFlag()) {
					// The selector thread reads this flag when it meets the zero-length end
					// marker: true closes the connection there, false returns the key to read-only
					// interest.
					element.setCloseFlag(true);
				} else if (!info.recyclingConnection()) {
					element.setCloseFlag(true);
				} else {
					element.setCloseFlag(false);
					// 応答中に次のリクエストを受信済みの場合は、受信スレッドは実行キューに
					// 追加しないので、ここで追加する.
					if (element.getBuffer() != null && element.getBuffer().getLength() > 0
							&& element.startExecution()) {
						queue.append(element);
					}
				}
			} else {
				// 接続されていない場合は無条件で終了.
				element.destroy();
			}

		} catch (Exception e) {
			if (element != null) {
				element.destroy();
			}
			element = null;
			throw e;
		}
	}

	/**
	 * 受信内容を読み込み.
	 *
	 * @param info
	 * @param seqId
	 * @return
	 * @throws Exception
	 */
	private static final HttpdRequestImpl readHttpdRequest(ConnectionInfo info, int seqId) throws Exception {
		// ソケットが閉じていなければ受信処理.
		if (info != null && info.isUse()) {
			try {
				// The buffer reset in finally runs whether parsing succeeds or throws, so the next
				// read starts from the beginning of the buffer.
				return ReadHttpdRequest.receiveHttpRequest(info.getInputStream(TIMEOUT), seqId);
			} finally {
				// 先頭からバッファ処理.
				info.getElement().getBuffer().reset();
			}
		}
		return null;
	}

}
