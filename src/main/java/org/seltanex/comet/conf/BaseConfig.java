package org.seltanex.comet.conf;

import org.seltanex.conf.Config;

/**
 * ベース設定(base.conf).
 * <p>
 * 各設定ファイルの名前を保持します.
 * </p>
 * <pre>
 * [base]
 *   mimes = mime
 *   mail = mail
 *   packages = packages
 *   # 認証ユーザ(ファイル)、または認証ユーザ(DBテーブル)の設定ファイル(省略可能).
 *   users = users
 *   dbusers = dbusers
 *   # 読み込む設定ファイル(複数定義可能).
 *   config = seltanex
 * </pre>
 */
public class BaseConfig extends Config {

	// セクション名.
	private static final String SECTION = "base";

	/**
	 * mime設定ファイル名を取得.
	 *
	 * @return String ファイル名が返されます.
	 */
	public String getMimes() {
		// Every single-value getter here reads index 0, the first value defined for its key in the
		// "base" section.
		return get(SECTION, "mimes", 0);
	}

	/**
	 * mail設定ファイル名を取得.
	 *
	 * @return String ファイル名が返されます.
	 */
	public String getMail() {
		return get(SECTION, "mail", 0);
	}

	/**
	 * パッケージ設定ファイル名を取得.
	 *
	 * @return String ファイル名が返されます.
	 */
	public String getPackages() {
		return get(SECTION, "packages", 0);
	}

	/**
	 * 認証ユーザ(ファイル)設定ファイル名を取得.
	 *
	 * @return String ファイル名が返されます.未定義の場合はnull.
	 */
	public String getUsers() {
		return get(SECTION, "users", 0);
	}

	/**
	 * 認証ユーザ(DBテーブル)設定ファイル名を取得.
	 *
	 * @return String ファイル名が返されます.未定義の場合はnull.
	 */
	public String getDbUsers() {
		return get(SECTION, "dbusers", 0);
	}

	/**
	 * 設定ファイル数を取得.
	 *
	 * @return int 設定ファイル数が返されます.
	 */
	public int size() {
		// size() and getConfig(no) together enumerate the repeated "config" entries; valid indices
		// run from 0 to size() - 1.
		return size(SECTION, "config");
	}

	/**
	 * 設定ファイル名を取得.
	 *
	 * @param no
	 *            項番(0から).
	 * @return String ファイル名が返されます.
	 */
	public String getConfig(int no) {
		return get(SECTION, "config", no);
	}
}
