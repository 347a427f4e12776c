package org.seltanex.comet.net.nio;

/**
 * KeepAliveの情報.
 */
public class KeepAliveBean {
	// タイムアウト(秒).
	private int time = -1;

	// 残りリクエスト回数.
	private int count = -1;

	/**
	 * コンストラクタ.
	 */
	public KeepAliveBean() {
	}

	/**
	 * タイムアウト(秒)を設定.
	 *
	 * @param time
	 */
	public synchronized void setTime(int time) {
		// Both fields start at -1, which recyclingConnection treats as no keep-alive until real
		// values are set.
		this.time = time;
	}

	/**
	 * タイムアウト(秒)を取得.
	 *
	 * @return int タイムアウト(秒)が返されます.
	 */
	public synchronized int getTime() {
		return time;
	}

	/**
	 * 残りリクエスト回数を設定.
	 *
	 * @param count
	 */
	public synchronized void setCount(int count) {
		this.count = count;
	}

	/**
	 * 残りリクエスト回数を取得.
	 *
	 * @return int 残りリクエスト回数が返されます.
	 */
	public synchronized int getCount() {
		return count;
	}
}
