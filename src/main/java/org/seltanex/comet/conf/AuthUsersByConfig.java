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
}
