/*
 * Serves user-name to password lookups for the "users" section from a database table. The whole
 * table is loaded into a map at construction, and get swaps in a fresh map once the reload
 * interval has passed since the last successful load. get is synchronized, so a reload never
 * interleaves with lookups, and a failed reload keeps the previous map.
 */
package org.seltanex.comet.conf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;

/**
 * 認証ユーザ(DBテーブル).
 * <p>
 * {@link AuthUsersByConfig}と同じく、セクション"users"のキーにユーザ名、値にパスワードを返します.<br>
 * テーブルは再読み込み間隔(ミリ秒)を過ぎてから次に参照された時に読み直します(0以下の場合は読み直しません).
 * </p>
 */
public class AuthUserByDatabase extends Config {

	private static final Log LOG = LogFactory.getLog(AuthUserByDatabase.class);

	// セクション名.
	private static final String SECTION = "users";

	// レコードファクトリ.
	private final RecordFactory factory;

	// ユーザを読み込むSQL.
	private final String sql;

	// 再読み込み間隔(ミリ秒).
	private final long reloadTime;

	// ユーザ名 → パスワード.
	private HashMap<String, String> users;

	// 読み込んだ時間.
	private long loadTime;

	/**
	 * コンストラクタ.
	 *
	 * @param factory
	 *            レコードファクトリ.
	 * @param table
	 *            テーブル名.
	 * @param userColumn
	 *            ユーザ名のカラム名.
	 * @param passwdColumn
	 *            パスワードのカラム名.
	 * @param reloadTime
	 *            再読み込み間隔(ミリ秒).
	 * @throws Exception
	 *             読み込みに失敗した場合.
	 */
	public AuthUserByDatabase(RecordFactory factory, String table, String userColumn, String passwdColumn,
		long reloadTime) throws Exception {
		// A missing factory fails at once, before any query is built or run.
		if (factory == null) {
			throw new IllegalArgumentException("RDBMSが無効です([dbms] flag)");
		}
		this.factory = factory;
		this.sql = "select " + userColumn + ", " + passwdColumn + " from " + table;
		this.reloadTime = reloadTime;
		// Loading here means a bad table or column name makes construction throw rather than
		// failing on the first lookup.
		this.users = load();
	}

	/**
	 * 値を取得.
	 *
	 * @param section
	 *            セクション名("users").
	 * @param key
	 *            ユーザ名.
	 * @param no
	 *            項番(0のみ).
	 * @return String パスワードが返されます.存在しない場合はnull.
	 */
	@Override
	public synchronized String get(String section, String key, int no) {
		if (!SECTION.equals(section) || no != 0) {
			return null;
		}
		// Example: with reloadTime 60000 and the last load at 1000, a call at 61000 gives 60000 >=
		// 60000 and reloads, while zero or a negative interval never reloads. Only a successful
		// load advances loadTime, so after a failure the next call tries again.
		if (reloadTime > 0 && System.currentTimeMillis() - loadTime >= reloadTime) {
			try {
				users = load();
			} catch (Exception e) {
				// 読み込みに失敗した場合は、前回の内容を使う.
				LOG.error("error", e);
			}
		}
		return users.get(key);
	}

	// テーブルからユーザを読み込む.
	private HashMap<String, String> load() throws Exception {
		HashMap<String, String> ret = new HashMap<String, String>();
		Record record = factory.getRecord();
		try (PreparedStatement pre = record.prepareStatement(sql); ResultSet rs = pre.executeQuery()) {
			while (rs.next()) {
				// Rows whose user column is null are skipped. For a repeated user name the later
				// row wins, and a null password is stored as null.
				if (rs.getString(1) != null) {
					ret.put(rs.getString(1), rs.getString(2));
				}
			}
			record.commit();
		} finally {
			// The record is closed even when the query or commit throws, and in that case loadTime
			// is left unchanged.
			record.close();
		}
		loadTime = System.currentTimeMillis();
		return ret;
	}
}
