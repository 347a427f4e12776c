package org.seltanex.comet.httpd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * HTTPヘッダ情報.
 * <p>
 * キー名は大文字小文字を区別せず、最初に設定されたキー名で出力されます.<br>
 * 1つのキーに複数の値を設定順に保持します.
 * </p>
 */
public class HttpdHeaders {
	// 小文字のキー名 → ヘッダ要素.
	private final LinkedHashMap<String, Element> map = new LinkedHashMap<String, Element>();

	/**
	 * ヘッダ要素.
	 */
	private static final class Element {
		/**
		 * name keeps the spelling of the first key added. Later calls with other casing add values
		 * but never rename it.
		 */
		String name;
		final ArrayList<String> values = new ArrayList<String>();
	}

	/**
	 * ヘッダを追加.
	 *
	 * @param key
	 *            キー名を設定します.
	 * @param value
	 *            値を設定します.
	 */
	public synchronized void addHeader(String key, String value) {
		if (key == null) {
			return;
		}
		// Lookup uses the lower-cased key, so "Content-Type" and "content-type" share one element.
		String lower = key.toLowerCase();
		Element em = map.get(lower);
		if (em == null) {
			em = new Element();
			em.name = key;
			map.put(lower, em);
		}
		// A null value is stored as is. getHeader returns null for that index, the same as for a
		// missing one.
		em.values.add(value);
	}

	/**
	 * ヘッダを設定(既存の値は置き換えられます).
	 *
	 * @param key
	 *            キー名を設定します.
	 * @param value
	 *            値を設定します.
	 */
	public synchronized void setHeader(String key, String value) {
		if (key == null) {
			return;
		}
		// Removing first means setHeader also adopts the new key spelling, unlike addHeader.
		map.remove(key.toLowerCase());
		addHeader(key, value);
	}

	/**
	 * ヘッダの先頭の値を取得.
	 *
	 * @param key
	 *            キー名を設定します.
	 * @return String 値が返されます.存在しない場合はnull.
	 */
	public synchronized String getHeader(String key) {
		return getHeader(key, 0);
	}

	/**
	 * ヘッダの値を取得.
	 *
	 * @param key
	 *            キー名を設定します.
	 * @param no
	 *            値の項番を設定します.
	 * @return String 値が返されます.存在しない場合はnull.
	 */
	public synchronized String getHeader(String key, int no) {
		Element em = (key == null) ? null : map.get(key.toLowerCase());
		if (em == null || no < 0 || no >= em.values.size()) {
			return null;
		}
		return em.values.get(no);
	}

	/**
	 * ヘッダの値を削除.
	 *
	 * @param key
	 *            キー名を設定します.
	 * @param no
	 *            値の項番を設定します.
	 */
	public synchronized void removeHeader(String key, int no) {
		Element em = (key == null) ? null : map.get(key.toLowerCase());
		if (em == null || no < 0 || no >= em.values.size()) {
			return;
		}
		em.values.remove(no);
		// Removing the last value drops the key, so size() and getKeys() never report a key with
		// no values.
		if (em.values.size() <= 0) {
			map.remove(key.toLowerCase());
		}
	}

	/**
	 * キー数を取得.
	 *
	 * @return int キー数が返されます.
	 */
	public synchronized int size() {
		return map.size();
	}

	/**
	 * 指定キーの値の数を取得.
	 *
	 * @param key
	 *            キー名を設定します.
	 * @return int 値の数が返されます.
	 */
	public synchronized int size(String key) {
		Element em = (key == null) ? null : map.get(key.toLowerCase());
		return em == null ? 0 : em.values.size();
	}

	/**
	 * キー名一覧を取得.
	 *
	 * @return String[] キー名一覧が返されます.
	 */
	public synchronized String[] getKeys() {
		String[] ret = new String[map.size()];
		Iterator<Element> itr = map.values().iterator();
		// Keys come back in the order they were first added. A key that is removed and added again
		// moves to the end.
		for (int i = 0; itr.hasNext(); i++) {
			ret[i] = itr.next().name;
		}
		return ret;
	}

	/**
	 * Keep-Aliveが要求されているかチェック.
	 *
	 * @return boolean [true]の場合、Connectionヘッダにkeep-aliveが設定されています.
	 */
	public synchronized boolean isKeepAlive() {
		int len = size("Connection");
		for (int i = 0; i < len; i++) {
			// Each Connection value is compared whole after trimming, so "keep-alive, Upgrade"
			// does not match. The nested calls re-enter this object's own lock.
			String v = getHeader("Connection", i);
			if (v != null && "keep-alive".equalsIgnoreCase(v.trim())) {
				return true;
			}
		}
		return false;
	}
}
