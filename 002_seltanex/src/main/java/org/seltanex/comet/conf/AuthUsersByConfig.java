package org.seltanex.comet.conf;

import org.seltanex.conf.Config;

/**
 * 認証ユーザ(ファイル).
 * <pre>
 * [users]
 *   # ユーザ名 = パスワード.
 *   user = passwd
 * </pre>
 */
public class AuthUsersByConfig extends Config {

	/**
	 * ファイルを読み込む.
	 *
	 * @param name
	 *            ファイル名.
	 * @throws Exception
	 *             読み込みに失敗した場合.
	 */
	public void open(String name) throws Exception {
		read(name);
	}
}
