/*
 * Starts a fixed set of TLS receive threads that share one execution queue, and spreads new
 * connections across them in turn. setElement() and destroy() are synchronized, so the cursor and
 * the array stay consistent. Once destroyed, any element handed in is destroyed immediately
 * instead of being registered.
 */
package org.seltanex.comet.net.nio;

/**
 * Nio受信サーバー配列.
 *
 */
class NioSslReceiveServerArray {
	// 受信サーバ設定数.
	private static final int DEF_SIZE = 2;

	/** 受信スレッドリスト. */
	private NioSslReceiveServer[] recvs = null;

	/** 受信スレッドサイズ. */
	private int size = -1;

	/** スレッド選択シーケンス. */
	private volatile int seq = 0;

	/**
	 * コンストラクタ.
	 *
	 */
	@SuppressWarnings("unused")
	private NioSslReceiveServerArray() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param queue
	 * @param size
	 * @throws Exception
	 */
	public NioSslReceiveServerArray(ReceiveLinkQueue queue, int size) throws Exception {
		if (queue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Example: a size of 0 or 2 gives 2 threads, and a size of 4 gives 4.
		if (size <= DEF_SIZE) {
			size = DEF_SIZE;
		}
		NioSslReceiveServer[] rv = new NioSslReceiveServer[size];
		for (int i = 0; i < size; i++) {
			rv[i] = new NioSslReceiveServer(queue);
		}
		recvs = rv;
		this.size = size;
		this.seq = 0;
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
		if (recvs != null) {
			int len = recvs.length;
			for (int i = 0; i < len; i++) {
				if (recvs[i] != null) {
					recvs[i].destroy();
				}
				recvs[i] = null;
			}
			recvs = null;
		}
	}

	/**
	 * エレメント設定.
	 *
	 * @param element
	 * @throws Exception
	 */
	public synchronized void setElement(NioElement element) throws Exception {
		if (element == null) {
			return;
		}
		// 受信スレッドがnullの場合.
		if (recvs == null) {
			element.destroy();
			return;
		}
		// インクリメントし回しながら設定.
		if (seq >= size) {
			seq = 0;
		}
		recvs[seq].setElement(element);
		seq++;
	}

}
