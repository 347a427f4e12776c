/*
 * Checks HTTP Basic credentials. The Base64 part of the Authorization header is decoded as UTF-8
 * into "user:password", and the password is compared with that user's entry in section "users" of
 * the Config registered under USERS_MANAGER. A missing or non-Basic header, Base64 that cannot be
 * decoded, or an unknown user all yield false. create does nothing.
 */
package org.seltanex.comet.httpd.engine.auth;

import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.conf.Config;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.Base64;

/**
 * 認証マネージャ.
 * <p>
 * publicディレクトリのファイル以外(applicationディレクトリのスクリプト)へのリクエストを、
 * BASIC認証で認証ユーザ(USERS_MANAGER)のセクション"users"のユーザ名、パスワードと照合します.
 * </p>
 */
public class HttpdAuthManager {

	// 認証ユーザのセクション名.
	private static final String SECTION = "users";

	// BASIC認証ヘッダの接頭辞.
	private static final String BASIC = "Basic ";

	/**
	 * 認証対象のディレクトリを設定.
	 *
	 * @param applicationDir
	 *            applicationディレクトリのフルパスを設定します(認証はHttpdEngineが振り分けた
	 *            スクリプトのリクエストに行うため、参照しません).
	 */
	public void create(String applicationDir) {
	}

	/**
	 * リクエストのBASIC認証ヘッダを認証ユーザと照合.
	 *
	 * @param request
	 *            対象のリクエストを設定します.
	 * @return boolean [true]の場合、認証されています.
	 */
	public boolean isAuth(HttpdRequest request) {
		String value = request.getHeader().getHeader("Authorization");
		if (value == null || !value.startsWith(BASIC)) {
			return false;
		}
		String userPasswd;
		try {
			userPasswd = new String(Base64.decode(value.substring(BASIC.length()).trim()), "UTF-8");
		} catch (Exception e) {
			return false;
		}
		// The split is at the first ':', so a password may itself contain ':'. The test p <= 0
		// also rejects an empty user name such as ":pw".
		int p = userPasswd.indexOf(':');
		if (p <= 0) {
			return false;
		}
		Config users = (Config) GlobalManager.getValue("USERS_MANAGER");
		// A missing Config or user entry leaves passwd null, which fails the comparison below.
		String passwd = (users == null) ? null : users.get(SECTION, userPasswd.substring(0, p), 0);
		return passwd != null && passwd.equals(userPasswd.substring(p + 1));
	}
}
