/*
 * Holds one process-wide keep-alive setting, a time and a count that start at 3 and 100. set()
 * overwrites the shared bean under the lock, and getBean() copies its values into a new bean, so
 * callers never hold or change the shared instance.
 */
package org.seltanex.comet.net.nio;

/**
 * KeepAliveの設定情報.
 */
public class KeepAliveFactory {
	private static final int DEF_TIME = 3;
	private static final int DEF_COUNT = 100;
	private static final KeepAliveFactory SNGL;
	static {
		SNGL = new KeepAliveFactory();
	}

	/**
	 * インスタンス取得.
	 */
	public static final KeepAliveFactory getInstance() {
		return SNGL;
	}

	private KeepAliveBean base = null;

	/**
	 * コンストラクタ.
	 */
	private KeepAliveFactory() {
		base = new KeepAliveBean();
		base.setTime(DEF_TIME);
		base.setCount(DEF_COUNT);
	}

	/**
	 * Timeout & Count設定.
	 * 
	 * @param time
	 * @param count
	 */
	public synchronized void set(int time, int count) {
		base.setTime(time);
		base.setCount(count);
	}

	/**
	 * KeepAliveBeanを取得.
	 * 
	 * @return
	 */
	public synchronized KeepAliveBean getBean() {
		KeepAliveBean ret = new KeepAliveBean();
		ret.setTime(base.getTime());
		ret.setCount(base.getCount());
		return ret;
	}
}
