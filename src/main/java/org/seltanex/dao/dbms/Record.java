package org.seltanex.dao.dbms;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * レコード(プールから取得した1つのコネクションとそのトランザクション).
 */
public class Record {

	private static final Log LOG = LogFactory.getLog(Record.class);

	// コネクション(クローズ後はnull).
	private Connection conn;

	// SQLをログ出力する場合はtrue.
	private final boolean debug;

	/**
	 * コンストラクタ.
	 *
	 * @param conn
	 *            コネクション.
	 * @param debug
	 *            SQLをログ出力する場合はtrue.
	 */
	Record(Connection conn, boolean debug) {
		this.conn = conn;
		this.debug = debug;
	}

	/**
	 * テーブルのカラム情報を取得.
	 *
	 * @param table
	 *            テーブル名.
	 * @return MetaColumn カラム情報が返されます.テーブルが存在しない場合はnull.
	 * @throws SQLException
	 *             例外.
	 */
	public MetaColumn getMetaColumn(String table) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		// テーブル名の"_"と"%"はパターン文字のためエスケープする.
		String esc = meta.getSearchStringEscape();
		// The escape character is doubled first, so the escapes added for "_" and "%" are not
		// doubled afterwards. With "\", "a_b" becomes "a\_b".
		String pattern = table.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		// Uses the connection's current catalog. A null schema does not narrow the search, so
		// same-named tables in several schemas contribute all their columns.
		try (ResultSet rs = meta.getColumns(conn.getCatalog(), null, pattern, null)) {
			while (rs.next()) {
				names.add(rs.getString("COLUMN_NAME"));
				types.add(rs.getInt("DATA_TYPE"));
			}
		}
		// Finding no rows is treated as "table does not exist".
		if (names.size() <= 0) {
			return null;
		}
		return new MetaColumn(names, types);
	}

	/**
	 * ステートメントを生成.
	 *
	 * @param sql
	 *            SQL(値は"?").
	 * @return PreparedStatement ステートメントが返されます.
	 * @throws SQLException
	 *             例外.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (debug) {
			// Logs only the SQL text with its "?" placeholders, never the bound values.
			LOG.info("sql:" + sql);
		}
		return conn.prepareStatement(sql);
	}

	/**
	 * コミット.
	 *
	 * @throws SQLException
	 *             例外.
	 */
	public void commit() throws SQLException {
		// Must not be called after close(), because conn is then null.
		conn.commit();
	}

	/**
	 * ロールバック.
	 *
	 * @throws SQLException
	 *             例外.
	 */
	public void rollback() throws SQLException {
		conn.rollback();
	}

	/**
	 * コネクションをプールに返却.
	 * <p>
	 * 2回目以降の呼び出しは何もしません.
	 * </p>
	 *
	 * @throws SQLException
	 *             例外.
	 */
	public void close() throws SQLException {
		if (conn != null) {
			Connection c = conn;
			// The field is cleared before closing, so even if close throws, a second call does
			// nothing.
			conn = null;
			c.close();
		}
	}
}
