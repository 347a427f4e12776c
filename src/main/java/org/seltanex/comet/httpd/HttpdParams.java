/*
 * Holds request parameters as an insertion-ordered map from key to a list of values, each a
 * String, an HttpdBinary or null. addParam appends, setParam replaces, getParam reads the first
 * value as text, and getPrivateMap flattens everything into plain Java values. All of these
 * methods are synchronized on the instance.
 */
package org.seltanex.comet.httpd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTPパラメータ(クエリ、フォーム、マルチパート)情報.
 * <p>
 * 1つのキーに複数の値(StringまたはHttpdBinary)を設定順に保持します.
 * </p>
 */
public class HttpdParams {
	// キー名 → 値リスト.
	private final LinkedHashMap<String, ArrayList<Object>> map = new LinkedHashMap<String, ArrayList<Object>>();

	/**
	 * コンストラクタ.
	 */
	public HttpdParams() {
	}

	/**
	 * パラメータの先頭の文字列値を取得.
	 *
	 * @param key
	 *            キー名を設定します.
	 * @return String 文字列値が返されます.存在しない場合、またはバイナリの場合はnull.
	 */
	public synchronized String getParam(String key) {
		ArrayList<Object> lst = map.get(key);
		if (lst == null || lst.size() <= 0) {
			return null;
		}
		// Only the first value is examined: if it is binary or null the result is null, even when
		// later values are strings.
		Object o = lst.get(0);
		return (o instanceof String) ? (String) o : null;
	}

	/**
	 * パラメータを設定(既存の値は置き換えられます).
	 *
	 * @param key
	 *            キー名を設定します.
	 * @param value
	 *            値を設定します.
	 */
	public synchronized void setParam(String key, String value) {
		if (key == null) {
			return;
		}
		// Removing before adding moves the key to the end of the iteration order.
		map.remove(key);
		addParam(key, value);
	}

	/**
	 * パラメータを追加.
	 *
	 * @param key
	 *            キー名を設定します.
	 * @param value
	 *            値(StringまたはHttpdBinary)を設定します.
	 */
	public synchronized void addParam(String key, Object value) {
		if (key == null) {
			return;
		}
		ArrayList<Object> lst = map.get(key);
		if (lst == null) {
			lst = new ArrayList<Object>();
			map.put(key, lst);
		}
		// A null value is stored as is. An entry is only ever created together with its first
		// value, so lists are never empty.
		lst.add(value);
	}

	/**
	 * パラメータを[HashMap:ArrayList:String:byte[]]に変換して取得.
	 * <p>
	 * 値が1つの場合はその値、複数の場合はArrayList、バイナリはbyte[]、nullは""になります.
	 * </p>
	 *
	 * @return HashMap<String, Object> 変換結果が返されます.
	 */
	public synchronized HashMap<String, Object> getPrivateMap() {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		Iterator<Map.Entry<String, ArrayList<Object>>> itr = map.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, ArrayList<Object>> e = itr.next();
			ArrayList<Object> lst = e.getValue();
			// Example: a=["x"] yields "x", while b=["1", binary] yields a new list ["1", byte
			// array]; null becomes "" in both forms.
			if (lst.size() == 1) {
				ret.put(e.getKey(), convertValue(lst.get(0)));
			} else {
				ArrayList<Object> out = new ArrayList<Object>();
				int len = lst.size();
				for (int i = 0; i < len; i++) {
					out.add(convertValue(lst.get(i)));
				}
				ret.put(e.getKey(), out);
			}
		}
		return ret;
	}

	// 値を変換.
	private static final Object convertValue(Object o) {
		if (o == null) {
			return "";
		} else if (o instanceof HttpdBinary) {
			byte[] b = ((HttpdBinary) o).getBinary();
			return b == null ? "" : b;
		}
		return o;
	}
}
