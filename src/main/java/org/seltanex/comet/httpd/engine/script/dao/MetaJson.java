package org.seltanex.comet.httpd.engine.script.dao;

import org.seltanex.dao.dbms.MetaColumn;

/**
 * カラム情報のJSON表現.
 * <p>
 * {@link #toString()}は、カラム名 → 型(java.sql.Types)のJSONオブジェクトを定義順で返します.<br>
 * 例: {"user_id":4,"name":12}
 * </p>
 */
public class MetaJson {

	// カラム情報.
	private final MetaColumn meta;

	// JSON.
	private final String json;

	/**
	 * コンストラクタ.
	 *
	 * @param meta
	 *            カラム情報.
	 */
	public MetaJson(MetaColumn meta) {
		// The JSON is built once here; toString returns that stored text.
		this.meta = meta;
		StringBuilder buf = new StringBuilder("{");
		int len = meta.size();
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append(",");
			}
			// Backslashes are escaped before quotes; the other order would double the backslash
			// added in front of each quote.
			buf.append("\"")
				.append(meta.getColumnName(i).replace("\\", "\\\\").replace("\"", "\\\""))
				.append("\":")
				.append(meta.getColumnType(i));
		}
		json = buf.append("}").toString();
	}

	/**
	 * カラム情報を取得.
	 *
	 * @return MetaColumn カラム情報が返されます.
	 */
	public MetaColumn getMetaColumn() {
		return meta;
	}

	/**
	 * JSONを取得.
	 *
	 * @return String JSONが返されます.
	 */
	@Override
	public String toString() {
		return json;
	}
}
