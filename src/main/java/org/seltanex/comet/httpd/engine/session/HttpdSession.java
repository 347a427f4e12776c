package org.seltanex.comet.httpd.engine.session;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTPセッション.
 * <p>
 * セッションIDに紐づく値を、名前で保持します.
 * </p>
 */
public class HttpdSession {
	// セッションID.
	private final String sessionId;

	// 最終アクセス時間.
	private volatile long lastTime;

	// セッション値.
	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	/**
	 * コンストラクタ.
	 *
	 * @param sessionId
	 *            セッションIDを設定します.
	 * @param lastTime
	 *            最終アクセス時間を設定します.
	 */
	HttpdSession(String sessionId, long lastTime) {
		this.sessionId = sessionId;
		this.lastTime = lastTime;
	}

	/**
	 * セッションIDを取得.
	 *
	 * @return String セッションIDが返されます.
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * 値を取得.
	 *
	 * @param key
	 *            名前を設定します.
	 * @return Object 値が返されます.存在しない場合はnull.
	 */
	public Object get(String key) {
		// ConcurrentHashMap does not accept null keys, so null is answered here with null.
		return key == null ? null : values.get(key);
	}

	/**
	 * 値を設定.
	 *
	 * @param key
	 *            名前を設定します.
	 * @param value
	 *            値を設定します.nullの場合は削除されます.
	 */
	public void put(String key, Object value) {
		if (key == null) {
			return;
		}
		// ConcurrentHashMap cannot hold null values, so a null value means removal.
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/**
	 * 値を削除.
	 *
	 * @param key
	 *            名前を設定します.
	 * @return Object 削除された値が返されます.
	 */
	public Object remove(String key) {
		return key == null ? null : values.remove(key);
	}

	/**
	 * 名前一覧を取得.
	 *
	 * @return String[] 名前一覧が返されます.
	 */
	public String[] getKeys() {
		// Returns a snapshot, so keys added later are not included in the array.
		return values.keySet().toArray(new String[0]);
	}

	/**
	 * 最終アクセス時間を更新.
	 */
	void update() {
		// lastTime is volatile, so a reader on another thread sees the newest access time.
		lastTime = System.currentTimeMillis();
	}

	/**
	 * 最終アクセス時間を取得.
	 *
	 * @return long 最終アクセス時間が返されます.
	 */
	long getLastTime() {
		return lastTime;
	}

	/**
	 * 値の一覧を取得.
	 *
	 * @return Map<String, Object> 値の一覧(コピー)が返されます.
	 */
	Map<String, Object> getValues() {
		// The copy lets a caller filter values without touching the live session.
		return new HashMap<String, Object>(values);
	}
}
