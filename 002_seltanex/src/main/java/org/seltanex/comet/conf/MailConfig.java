package org.seltanex.comet.conf;

import org.seltanex.conf.Config;

/**
 * メール設定.
 */
public class MailConfig extends Config {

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
