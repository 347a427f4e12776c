package org.seltanex.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * グローバルマネージャ.
 * <p>
 * 各種マネージャを名前で登録・取得します(スレッドセーフ).
 * </p>
 */
public class GlobalManager {

	// シングルトン.
	private static final GlobalManager SNGL = new GlobalManager();

	// 名前 → オブジェクト.
	private final Map<String, Object> map = new ConcurrentHashMap<String, Object>();

	/**
	 * コンストラクタ.
	 */
	private GlobalManager() {
	}

	/**
	 * インスタンスを取得.
	 *
	 * @return GlobalManager インスタンスが返されます.
	 */
	public static final GlobalManager getInstance() {
		return SNGL;
	}

	/**
	 * オブジェクトを取得.
	 *
	 * @param name
	 *            名前.
	 * @return Object オブジェクトが返されます.未登録の場合はnull.
	 */
	public static final Object getValue(String name) {
		return SNGL.get(name);
	}

	/**
	 * オブジェクトを取得.
	 *
	 * @param name
	 *            名前.
	 * @return Object オブジェクトが返されます.未登録の場合はnull.
	 */
	public Object get(String name) {
		// ConcurrentHashMap throws NullPointerException for a null name.
		return map.get(name);
	}

	/**
	 * オブジェクトを登録.
	 *
	 * @param name
	 *            名前.
	 * @param value
	 *            オブジェクト.
	 */
	public void put(String name, Object value) {
		// A second put with the same name replaces the earlier object. A null name or value throws
		// NullPointerException.
		map.put(name, value);
	}
}
