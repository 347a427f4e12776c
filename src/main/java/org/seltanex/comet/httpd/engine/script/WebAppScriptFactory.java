/*
 * Creates and caches one Script per application name, keyed by the name with any trailing ".ms"
 * removed. The concrete Script class is picked from the name suffix ("/filter", ".mhtml") or,
 * otherwise, from the file type ScriptDef reports for key + ".ms". Lookup, creation and
 * registration happen inside one lock on the map, so concurrent callers for the same key share a
 * single instance. isApplication reuses the same lookup to test a name.
 */
package org.seltanex.comet.httpd.engine.script;

import java.util.HashMap;

import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.scripts.AjaxScript;
import org.seltanex.comet.httpd.engine.script.scripts.CometScript;
import org.seltanex.comet.httpd.engine.script.scripts.CometTriggerScript;
import org.seltanex.comet.httpd.engine.script.scripts.ControllerScript;
import org.seltanex.comet.httpd.engine.script.scripts.EtcScript;
import org.seltanex.comet.httpd.engine.script.scripts.FilterScript;
import org.seltanex.comet.httpd.engine.script.scripts.InnerScript;
import org.seltanex.comet.httpd.engine.script.scripts.JCometScript;
import org.seltanex.comet.httpd.engine.script.scripts.JsonpScript;
import org.seltanex.comet.httpd.engine.script.scripts.MhtmlScript;
import org.seltanex.comet.httpd.engine.script.scripts.RpcScript;

/**
 * webサービス用のスクリプト工場.
 * 
 */
public class WebAppScriptFactory {

	// currentDirectory.
	private String currentDirectory = null;

	// アプリケーションスクリプトマップ.
	private HashMap<String, Script> applications = null;

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private WebAppScriptFactory() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param currentDirectory
	 *            カレントディレクトリを設定します.
	 */
	public WebAppScriptFactory(String currentDirectory) throws Exception {
		// The directory is normalised once and the same value is handed to every script this
		// factory creates.
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		this.currentDirectory = currentDirectory;
		applications = new HashMap<String, Script>();
	}

	/**
	 * アプリケーションスクリプトを取得.
	 * 
	 * @param name
	 *            アプリケーション名を設定します. <br>
	 *            スクリプトファイル名が設定されます. また末尾に.msがある場合は除外されます.
	 * @return Script Script返されます.
	 * @exception Exception
	 */
	public Script getApplication(String name) throws Exception {
		// 引数チェック.
		if (name == null || (name = name.trim()).length() <= 0) {
			// Null, empty or whitespace-only names fail with 500 before any cache access.
			throw new HttpdStateException(500, "対象アプリケーション名は不正です");
		}

		String key = null;
		Script ret = null;

		// アプリケーションキーを取得.
		if (name.endsWith(".ms")) {
			// "/app/list.ms" and "/app/list" both map to key "/app/list", so they resolve to the
			// same cached instance.
			key = name.substring(0, name.length() - ".ms".length());
		} else {
			key = name;
		}

		// 取得・生成・登録は同じmapの同期で行う.
		synchronized (applications) {
			// キャッシュ上に存在する場合は、そのscriptを返す.
			ret = applications.get(key);

			// 存在しない場合、新しく登録する.
			if (ret == null) {
				// アプリケーションタイプを取得して作成.

				// フィルタの場合.
				if (name.endsWith("/filter")) {
					// The suffix test uses the name as given: "/app/filter" lands here, while
					// "/app/filter.ms" falls through to the type lookup, which has its own filter
					// case.
					ret = new FilterScript(key, currentDirectory);
				}
				// mhtmlの場合.
				else if (name.endsWith(".mhtml")) {
					// The full name is passed here; because it ends in ".mhtml" rather than ".ms",
					// it equals the key.
					ret = new MhtmlScript(name, currentDirectory);
				}
				// 上記以外の場合.
				else {
					// 返却タイプを取得.
					int type = ScriptDef.getScriptFileType(key + ".ms");
					// The type is read from key + ".ms", so it does not depend on whether the
					// caller included the extension.
					switch (type) {
					case ScriptDef.SCRIPT_TYPE_BY_COMET:
						// Comet.
						if(key.endsWith("JComet")) {
							// Among Comet-typed scripts, a key ending in "JComet" selects the
							// JComet variant.
							ret = new JCometScript(key, currentDirectory);
						} else {
							ret = new CometScript(key, currentDirectory);
						}
						break;
					case ScriptDef.SCRIPT_TYPE_BY_AJAX:
						// ajax.
						ret = new AjaxScript(key, currentDirectory);
						break;
					case ScriptDef.SCRIPT_TYPE_BY_CONTROLLER:
						// コントローラ.
						ret = new ControllerScript(key, currentDirectory);
						break;
					case ScriptDef.SCRIPT_TYPE_BY_JSONP:
						// jsonp.
						ret = new JsonpScript(key, currentDirectory);
						break;
					case ScriptDef.SCRIPT_TYPE_BY_RPC:
						// rpc.
						ret = new RpcScript(key, currentDirectory);
						break;
					case ScriptDef.SCRIPT_TYPE_BY_COMET_TRIGGER:
						// CometTrigger.
						ret = new CometTriggerScript(key, currentDirectory);
						break;
					case ScriptDef.SCRIPT_TYPE_BY_INNER:
						// 内部スクリプト.
						ret = new InnerScript(key, currentDirectory);
						break;
					case ScriptDef.SCRIPT_TYPE_BY_FILTER:
						// フィルタ.
						ret = new FilterScript(key, currentDirectory);
						break;
					default:
						// その他.
						ret = new EtcScript(key, currentDirectory);
						break;
					}
				}

				// scriptを設定.
				if(ret != null) {
					// Entries are only ever added in this class, so a script stays cached for the
					// life of the factory.
					applications.put(key, ret);
				}
			}
		}

		// お探しのScriptは存在しません.
		if(ret == null) {
			throw new HttpdStateException(500, "対象アプリケーション名[" + name + "]"
					+ "は存在しません");
		}

		// 正常返却.
		return ret;
	}

	/**
	 * 対象アプリケーション名が有効かチェック.
	 * 
	 * @param name
	 *            チェック対象のアプリケーション名を設定します.
	 * @return boolean [true]の場合、有効です.
	 */
	public boolean isApplication(String name) {
		boolean ret = false;
		try {
			// Any exception, including one thrown while constructing a script, counts as "not an
			// application"; a successful check also leaves the script cached.
			getApplication(name);
			ret = true;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * カレントディレクトリを取得.
	 * 
	 * @return String ディレクトリが返されます.
	 */
	public String getCurrentDirectory() {
		// The value as normalised by the constructor.
		return currentDirectory;
	}
}
