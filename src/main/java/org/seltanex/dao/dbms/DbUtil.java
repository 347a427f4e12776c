package org.seltanex.dao.dbms;

/**
 * DB関連ユーティリティ.
 */
public class DbUtil {

	/**
	 * コンストラクタ.
	 */
	private DbUtil() {
	}

	/**
	 * Java名(キャメルケース)をDB名(小文字と"_")に変換.
	 * <p>
	 * 例: "userId" → "user_id"、"UserItem" → "user_item".
	 * </p>
	 *
	 * @param name
	 *            Java名.
	 * @return String DB名が返されます.
	 */
	public static String convertJavaNameByDBName(String name) {
		int len = name.length();
		StringBuilder buf = new StringBuilder(len + 8);
		char c;
		for (int i = 0; i < len; i++) {
			c = name.charAt(i);
			// Only ASCII A to Z start a new word, so "userID" becomes "user_i_d". Digits and other
			// characters are copied unchanged.
			if (c >= 'A' && c <= 'Z') {
				// A leading capital gets no underscore: "UserItem" becomes "user_item".
				if (i != 0) {
					buf.append('_');
				}
				buf.append((char) (c + ('a' - 'A')));
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
