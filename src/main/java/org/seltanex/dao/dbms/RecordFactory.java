package org.seltanex.dao.dbms;

import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * レコードファクトリ(コネクションプール).
 */
public class RecordFactory {

	// コネクションプール.
	private final BasicDataSource pool;

	// SQLをログ出力する場合はtrue.
	private final boolean debug;

	/**
	 * コンストラクタ.
	 *
	 * @param driver
	 *            JDBCドライバ名(空の場合はURLから判別).
	 * @param url
	 *            JDBCのURL.
	 * @param user
	 *            ユーザ名.
	 * @param passwd
	 *            パスワード.
	 * @param max
	 *            最大コネクション数(0以下の場合はデフォルト).
	 * @param checksql
	 *            コネクションの確認SQL(空の場合は確認なし).
	 * @param autoCommit
	 *            オートコミットの場合はtrue.
	 * @param debug
	 *            SQLをログ出力する場合はtrue.
	 */
	public RecordFactory(String driver, String url, String user, String passwd, int max,
		String checksql, boolean autoCommit, boolean debug) {
		pool = new BasicDataSource();
		// A blank driver leaves the class name unset, and the pool then picks the driver from the
		// URL.
		if (driver != null && driver.trim().length() > 0) {
			pool.setDriverClassName(driver.trim());
		}
		pool.setUrl(url);
		pool.setUsername(user);
		pool.setPassword(passwd);
		// When max is 0 or less, including the -1 from a missing setting, the pool limits stay at
		// their defaults. Max idle equals max total so that returned connections stay in the pool
		// up to the limit.
		if (max > 0) {
			pool.setMaxTotal(max);
			pool.setMaxIdle(max);
		}
		if (checksql != null && checksql.trim().length() > 0) {
			// When the SQL is blank, no validation query is set.
			pool.setValidationQuery(checksql.trim());
		}
		pool.setDefaultAutoCommit(autoCommit);
		this.debug = debug;
	}

	/**
	 * プールからレコードを取得.
	 *
	 * @return Record レコードが返されます.
	 * @throws SQLException
	 *             例外.
	 */
	public Record getRecord() throws SQLException {
		// Each call borrows a pooled connection, and the caller must close the Record to return
		// it.
		return new Record(pool.getConnection(), debug);
	}

	/**
	 * コネクションプールをクローズ.
	 *
	 * @throws SQLException
	 *             例外.
	 */
	public void clear() throws SQLException {
		// Once closed, the pool cannot hand out connections, so getRecord fails afterwards.
		pool.close();
	}
}
