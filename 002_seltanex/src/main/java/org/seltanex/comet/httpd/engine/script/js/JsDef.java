package org.seltanex.comet.httpd.engine.script.js;

import org.seltanex.conf.Config;
import org.seltanex.manager.GlobalManager;

/**
 * JavaScriptのデフォルトパッケージ定義.
 * <p>
 * パッケージ設定(PACKAGES_MANAGER)の[packages] packageに並べたJavaのパッケージ名・クラス名を、
 * 最後の名前でスクリプトから使えるようにする1行をスクリプトの先頭に出力します(指定がない場合は何も出力しません).<br>
 * 例: "java.util.ArrayList" → var ArrayList = Packages.java.util.ArrayList;<br>
 * パッケージ設定が変わった場合はIDが変わり、各スクリプトとキャッシュが読み直されます.
 * </p>
 */
public class JsDef {

	/** パッケージ設定のセクション名. **/
	private static final String SECTION = "packages";

	/** パッケージ設定のキー名. **/
	private static final String KEY = "package";

	/** 同期用. **/
	private static final Object SYNC = new Object();

	/** 現在のパッケージ設定. **/
	private static Object config = null;

	/** 現在のデフォルトパッケージ定義. **/
	private static String prelude = "";

	/** 現在のデフォルトパッケージID. **/
	private static int id = 0;

	/**
	 * コンストラクタ.
	 */
	private JsDef() {
	}

	/**
	 * デフォルトパッケージ定義を出力.
	 *
	 * @param buf
	 *            出力先を設定します.
	 * @return int デフォルトパッケージIDが返されます.
	 */
	public static int pushDefaultPackage(StringBuilder buf) {
		synchronized (SYNC) {
			int ret = getDefaultPackageId();
			buf.append(prelude);
			return ret;
		}
	}

	/**
	 * デフォルトパッケージIDを取得.
	 *
	 * @return int デフォルトパッケージIDが返されます.
	 */
	public static int getDefaultPackageId() {
		synchronized (SYNC) {
			Object conf = GlobalManager.getValue("PACKAGES_MANAGER");
			if (conf != config) {
				config = conf;
				prelude = createPrelude(conf);
				id++;
			}
			return id;
		}
	}

	/**
	 * デフォルトパッケージ定義(1行)を生成.
	 *
	 * @param conf
	 *            パッケージ設定を設定します.
	 * @return String デフォルトパッケージ定義が返されます.
	 */
	private static String createPrelude(Object conf) {
		StringBuilder buf = new StringBuilder();
		String[] names = (conf instanceof Config) ? ((Config) conf).getAll(SECTION, KEY) : null;
		if (names != null) {
			for (String name : names) {
				if ((name = name.trim()).length() > 0) {
					buf.append("var ").append(name.substring(name.lastIndexOf('.') + 1))
						.append(" = Packages.").append(name).append("; ");
				}
			}
		}
		return (buf.length() > 0) ? buf.append("\n").toString() : "";
	}
}
