package org.seltanex.conf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 設定情報.
 * <p>
 * ini形式のファイル(UTF-8)を読み込み、セクション単位でキーと値を保持します.<br>
 * 同じキーは複数定義でき、値は定義順に保持されます.
 * </p>
 * <pre>
 * # コメント.
 * [section]
 *   key = value
 *   key = value2
 * </pre>
 */
public class Config {

	// ファイル名に拡張子がない場合に付与する拡張子.
	private static final String CONF = ".conf";

	// セクション名 → (キー名 → 値リスト).
	private final Map<String, Map<String, List<String>>> sections = new HashMap<String, Map<String, List<String>>>();

	/**
	 * ファイルを読み込み、現在の内容に追加.
	 * <p>
	 * 既存のセクションとキーには値を後ろに追加します.<br>
	 * セクションより前の行と、"="のない行は無視します.
	 * </p>
	 *
	 * @param name
	 *            ファイル名(".conf"は省略可能).
	 * @throws Exception
	 *             読み込みに失敗した場合.
	 */
	public final void open(String name) throws Exception {
		// "app" is read as "app.conf", and "app.conf" is used as given.
		if (!name.endsWith(CONF)) {
			name = name + CONF;
		}
		Map<String, List<String>> section = null;
		int p;
		for (String line : Files.readAllLines(Paths.get(name), StandardCharsets.UTF_8)) {
			line = line.trim();
			// Only a leading "#" marks a comment; a "#" later in the line stays in the value.
			if (line.length() <= 0 || line.startsWith("#")) {
				continue;
			}
			// "[ dbms ]" opens section "dbms". A repeated header reuses the same map, so values
			// add up across headers and files.
			if (line.startsWith("[") && line.endsWith("]")) {
				section = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(),
					k -> new HashMap<String, List<String>>());
			} else if (section != null && (p = line.indexOf("=")) > 0) {
				// Because p > 0, a line needs a non-empty key before its first "=". Later "="
				// signs stay in the value, so "a=b=c" stores "b=c" under "a". "passwd =" stores an
				// empty string. Lines that come before any section are dropped.
				section.computeIfAbsent(line.substring(0, p).trim(), k -> new ArrayList<String>())
					.add(line.substring(p + 1).trim());
			}
		}
	}

	/**
	 * セクションが存在するかチェック.
	 *
	 * @param section
	 *            セクション名.
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean isSection(String section) {
		return sections.containsKey(section);
	}

	/**
	 * 値を取得.
	 *
	 * @param section
	 *            セクション名.
	 * @param key
	 *            キー名.
	 * @param no
	 *            定義順の項番(0から).
	 * @return String 値が返されます.存在しない場合はnull.
	 */
	public String get(String section, String key, int no) {
		List<String> list = getList(section, key);
		// A negative or too-large index returns null instead of throwing.
		if (list == null || no < 0 || no >= list.size()) {
			return null;
		}
		return list.get(no);
	}

	/**
	 * 数値を取得.
	 *
	 * @param section
	 *            セクション名.
	 * @param key
	 *            キー名.
	 * @param no
	 *            定義順の項番(0から).
	 * @return Integer 数値が返されます.存在しない、または数値でない場合はnull.
	 */
	public Integer getIntObject(String section, String key, int no) {
		String value = get(section, key, no);
		if (value == null) {
			return null;
		}
		try {
			// Non-numeric or out-of-int-range text yields null, not an exception.
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * boolean値を取得.
	 *
	 * @param section
	 *            セクション名.
	 * @param key
	 *            キー名.
	 * @param no
	 *            定義順の項番(0から).
	 * @return boolean 値が"true"の場合のみtrue.
	 */
	public boolean getBoolean(String section, String key, int no) {
		return ConvIniParam.getBoolean(get(section, key, no));
	}

	/**
	 * キーの全ての値を取得.
	 *
	 * @param section
	 *            セクション名.
	 * @param key
	 *            キー名.
	 * @return String[] 定義順の値が返されます.存在しない場合はnull.
	 */
	public String[] getAll(String section, String key) {
		List<String> list = getList(section, key);
		if (list == null) {
			return null;
		}
		// Returns a new array, so changing it does not alter the stored values.
		return list.toArray(new String[list.size()]);
	}

	/**
	 * キーの値の数を取得.
	 *
	 * @param section
	 *            セクション名.
	 * @param key
	 *            キー名.
	 * @return int 値の数が返されます.存在しない場合は0.
	 */
	public int size(String section, String key) {
		List<String> list = getList(section, key);
		return list == null ? 0 : list.size();
	}

	// 値リストを取得.
	private List<String> getList(String section, String key) {
		Map<String, List<String>> keys = sections.get(section);
		return keys == null ? null : keys.get(key);
	}
}
