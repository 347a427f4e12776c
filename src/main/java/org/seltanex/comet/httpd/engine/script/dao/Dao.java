/*
 * Runs SQL with named values against one model's table through a Record supplied by the caller.
 * create parses the SQL with ParseSql, replaces each value token with '?', prepares the rebuilt
 * text and binds each named value after DaoUtil.convertByDBObject converts it using the model's
 * column metadata. executeQuery reads each row into an insertion-ordered map of column label to
 * value, passed through DaoUtil.convertResult; executeUpdate returns the update count.
 * try-with-resources closes statements and result sets. A SeltanexDaoException is rethrown as is,
 * and any other exception is wrapped in one.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.Record;

/**
 * モデル(テーブル)に対するDao.
 * <p>
 * SQLの値は":名前"または"$名前"で書き、値は名前 → 値のMapで渡します.<br>
 * 値はモデルの同名カラム(Java名をDB名に変換)の型に変換して、パラメータとして渡されます.
 * </p>
 */
public class Dao {

	// モデル名.
	private final String model;

	// カラム情報.
	private final MetaJson meta;

	/**
	 * コンストラクタ.
	 *
	 * @param model
	 *            モデル名.
	 * @param meta
	 *            カラム情報.
	 */
	public Dao(String model, MetaJson meta) {
		this.model = model;
		this.meta = meta;
	}

	/**
	 * カラム情報を取得.
	 *
	 * @return MetaJson カラム情報が返されます.
	 */
	public MetaJson getMetaJson() {
		return meta;
	}

	/**
	 * 検索SQLを実行.
	 *
	 * @param record
	 *            レコード.
	 * @param sql
	 *            SQL.
	 * @param values
	 *            値(名前 → 値).値がない場合はnull.
	 * @return ArrayList<Map<String, Object>> 行(カラム名 → 変換された値)のリストが返されます.
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public ArrayList<Map<String, Object>> executeQuery(Record record, String sql, Map<String, Object> values)
		throws SeltanexDaoException {
		// Resources close in reverse order, result set before statement, even when converting a
		// row throws.
		try (PreparedStatement pre = create(record, sql, values); ResultSet rs = pre.executeQuery()) {
			ResultSetMetaData rm = rs.getMetaData();
			int len = rm.getColumnCount();
			ArrayList<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
			String column;
			Object value;
			while (rs.next()) {
				// LinkedHashMap keeps each row's keys in the column order of the result set.
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= len; i++) {
					// getColumnLabel gives the AS alias when the query uses one, so
					// DaoUtil.convertResult receives the alias rather than the underlying column
					// name.
					column = rm.getColumnLabel(i);
					switch (rm.getColumnType(i)) {
					// Every binary column type is read as a byte array.
					case Types.LONGVARBINARY:
					case Types.VARBINARY:
					case Types.BINARY:
					case Types.BLOB:
						value = rs.getBytes(i);
						break;
					case Types.SMALLINT:
						// 登録時と同じくIntegerで返す.
						value = rs.getObject(i, Integer.class);
						break;
					default:
						value = rs.getObject(i);
						break;
					}
					row.put(column, DaoUtil.convertResult(model, column, value));
				}
				ret.add(row);
			}
			return ret;
		} catch (SeltanexDaoException de) {
			throw de;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * 更新SQLを実行.
	 *
	 * @param record
	 *            レコード.
	 * @param sql
	 *            SQL.
	 * @param values
	 *            値(名前 → 値).値がない場合はnull.
	 * @return int 更新件数が返されます.
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public int executeUpdate(Record record, String sql, Map<String, Object> values) throws SeltanexDaoException {
		try (PreparedStatement pre = create(record, sql, values)) {
			return pre.executeUpdate();
		} catch (SeltanexDaoException de) {
			throw de;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	// 値を"?"に置き換えたステートメントを生成し、変換した値を設定.
	private PreparedStatement create(Record record, String sql, Map<String, Object> values) throws Exception {
		ArrayList<String> parse = ParseSql.parseSQL(sql);
		// names is taken from the parsed tokens before they are replaced. The i-th name is bound
		// to parameter i+1 below, so it must match the i-th '?'. For example, the token ":id" in
		// "where id = :id" becomes "?" and "id" is bound as parameter 1.
		ArrayList<String> names = ParseSql.getValues(parse);
		int len = parse.size();
		for (int i = 0; i < len; i++) {
			if (ParseSql.isValue(parse.get(i))) {
				parse.set(i, "?");
			}
		}
		PreparedStatement ret = record.prepareStatement(ParseSql.srcSQL(parse));
		try {
			len = names == null ? 0 : names.size();
			String name;
			for (int i = 0; i < len; i++) {
				name = names.get(i);
				// A name missing from values, or a null values map, passes null to
				// convertByDBObject for that parameter.
				ret.setObject(i + 1, DaoUtil.convertByDBObject(meta.getMetaColumn(), model, name,
					values == null ? null : values.get(name)));
			}
		} catch (Exception e) {
			// If binding fails, the statement is closed here because the caller's
			// try-with-resources never receives it.
			ret.close();
			throw e;
		}
		return ret;
	}
}
