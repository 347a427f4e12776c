package org.seltanex.dao.dbms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * テーブルのカラム情報.
 */
public class MetaColumn {

	// カラム名(定義順).
	private final ArrayList<String> names;

	// カラムの型(java.sql.Types).
	private final ArrayList<Integer> types;

	// カラム名(小文字) → 項番.
	private final HashMap<String, Integer> numbers = new HashMap<String, Integer>();

	/**
	 * コンストラクタ.
	 *
	 * @param names
	 *            カラム名(定義順).
	 * @param types
	 *            カラムの型(java.sql.Types).
	 */
	MetaColumn(ArrayList<String> names, ArrayList<Integer> types) {
		// The lists are kept by reference. Changing them later would put names out of step with
		// the number index.
		this.names = names;
		this.types = types;
		int len = names.size();
		for (int i = 0; i < len; i++) {
			// Locale.ENGLISH keeps lowercasing independent of the default locale. Names that
			// differ only in case map to the last index.
			numbers.put(names.get(i).toLowerCase(Locale.ENGLISH), i);
		}
	}

	/**
	 * カラム数を取得.
	 *
	 * @return int カラム数が返されます.
	 */
	public int size() {
		return names.size();
	}

	/**
	 * カラム名を取得.
	 *
	 * @param no
	 *            項番.
	 * @return String カラム名が返されます.
	 */
	public String getColumnName(int no) {
		// An index outside 0 to size()-1 throws IndexOutOfBoundsException.
		return names.get(no);
	}

	/**
	 * カラム名から項番を取得(大文字小文字は区別しない).
	 *
	 * @param column
	 *            カラム名.
	 * @return int 項番が返されます.存在しない場合は-1.
	 */
	public int getColumnNameByNumber(String column) {
		// column must not be null.
		Integer ret = numbers.get(column.toLowerCase(Locale.ENGLISH));
		return ret == null ? -1 : ret;
	}

	/**
	 * カラムの型を取得.
	 *
	 * @param no
	 *            項番.
	 * @return int java.sql.Typesの値が返されます.
	 */
	public int getColumnType(int no) {
		return types.get(no);
	}
}
