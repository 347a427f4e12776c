package org.seltanex.comet.conf;

import org.seltanex.conf.Config;

/**
 * 設定ファイル.
 * <p>
 * 複数のiniファイルを読み込み、1つの設定情報にまとめます.
 * </p>
 */
public class IniFile extends Config {

	/**
	 * ファイルを読み込み、現在の内容に追加.
	 *
	 * @param name
	 *            ファイル名(".conf"は省略可能).
	 * @throws Exception
	 *             読み込みに失敗した場合.
	 */
	public void addOpen(String name) throws Exception {
		// As the contract above says, each call adds one more file to what this object already
		// holds instead of replacing it.
		open(name);
	}

	/**
	 * 設定情報を取得.
	 *
	 * @return Config このオブジェクトが返されます.
	 */
	public Config getConfig() {
		// This returns this object itself, not a copy.
		return this;
	}
}
