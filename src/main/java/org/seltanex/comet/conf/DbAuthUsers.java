package org.seltanex.comet.conf;

import org.seltanex.conf.Config;
import org.seltanex.conf.ConvIniParam;

/**
 * 認証ユーザ(DBテーブル)の設定.
 * <pre>
 * [dbusers]
 *   table = users
 *   user-column = user_id
 *   passwd-column = passwd
 *   reload-time = 60000
 * </pre>
 */
public class DbAuthUsers extends Config {

	// セクション名.
	private static final String SECTION = "dbusers";

	/**
	 * テーブル名を取得.
	 *
	 * @return String テーブル名が返されます.
	 */
	public String getTable() {
		return get(SECTION, "table", 0);
	}

	/**
	 * ユーザ名のカラム名を取得.
	 *
	 * @return String カラム名が返されます.
	 */
	public String getUserColumn() {
		return get(SECTION, "user-column", 0);
	}

	/**
	 * パスワードのカラム名を取得.
	 *
	 * @return String カラム名が返されます.
	 */
	public String getPasswdColumn() {
		return get(SECTION, "passwd-column", 0);
	}

	/**
	 * 再読み込み間隔を取得.
	 *
	 * @return long 再読み込み間隔(ミリ秒)が返されます.未定義、または不正な場合は-1L.
	 */
	public long getReloadTime() {
		// A missing or unparsable reload-time comes back as -1L, so a caller must check for a
		// negative value before using it as an interval.
		return ConvIniParam.getLong(get(SECTION, "reload-time", 0));
	}
}
