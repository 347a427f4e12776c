/*
 * Caches a one-line JavaScript prelude built from the Config registered under PACKAGES_MANAGER,
 * together with an id that callers can compare. getDefaultPackageId compares the registered object
 * with the cached one by reference; when they differ, it rebuilds the prelude and increments the
 * id. pushDefaultPackage appends the prelude and returns the id under the same lock, so the
 * appended text always matches the returned id. All static state is guarded by SYNC.
 */
package org.seltanex.comet.httpd.engine.script.js;

import org.seltanex.conf.Config;
import org.seltanex.manager.GlobalManager;

/**
 * JavaScriptのデフォルトパッケージ定義.
 * <p>
 * パッケージ設定(PACKAGES_MANAGER)の[packages] classに並べたJavaのクラスを、
 * スクリプトからクラス名だけで使えるようにする1行(JavaImporter)をスクリプトの先頭に出力します(指定がない場合は何も出力しません).<br>
 * 例: "java.util.ArrayList" → new ArrayList() が使えます.<br>
 * グローバル変数はBindingsに置かれ、RhinoはBindingsから読んだJavaのクラスを包み直さないため、
 * JavaImporterはグローバルスコープのプロトタイプとして置きます.
 * (パッケージ全体の読み込みは、見つけたクラスをBindingsに書き込むため使えません.)<br>
 * パッケージ設定が変わった場合はIDが変わり、各スクリプトとキャッシュが読み直されます.
 * </p>
 */
public class JsDef {

	/** パッケージ設定のセクション名. **/
	private static final String SECTION = "packages";

	/** パッケージ設定のキー名. **/
	private static final String KEY = "class";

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
			// The comparison is by reference, so replacing the Config with a new object bumps the
			// id even if its contents are the same. With nothing registered, null matches the
			// initial null, so the id stays 0 and the prelude stays empty.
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
		// A value that is not a Config, or has no "class" entries, yields an empty prelude, and
		// empty names are skipped. For example, java.util.ArrayList and java.util.HashMap give
		// "Packages.java.util.ArrayList, Packages.java.util.HashMap".
		String[] names = (conf instanceof Config) ? ((Config) conf).getAll(SECTION, KEY) : null;
		if (names != null) {
			for (String name : names) {
				if (name.length() > 0) {
					buf.append((buf.length() > 0) ? ", " : "").append("Packages.").append(name);
				}
			}
		}
		if (buf.length() <= 0) {
			return "";
		}
		// グローバルスコープ(Bindings)の次に、パッケージを読み込んだJavaImporterを検索させる.
		return "(function(g) { var i = new JavaImporter(" + buf
			+ "); Object.setPrototypeOf(i, Object.getPrototypeOf(g)); Object.setPrototypeOf(g, i); })(this);\n";
	}
}
