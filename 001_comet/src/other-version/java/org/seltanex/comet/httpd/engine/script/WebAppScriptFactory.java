/*
 * Caches one Script object per application name and creates it on first request. getApplication
 * strips a trailing .ms to form the cache key, then, while holding the map's lock, returns the
 * cached entry or builds the right Script subclass. The subclass is chosen by suffix, with help
 * from ScriptDef.getScriptFileType. isApplication is getApplication with every exception turned
 * into false. The working directory is normalised once in the constructor and handed to every
 * Script created.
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
import org.seltanex.comet.httpd.engine.script.scripts.MhtmlScript;

/**
 * Webアプリケーションファクトリ管理.
 */
public class WebAppScriptFactory {
	/** カレントパス. **/
	private String currentDirectory = null;

	/** アプリケーションリスト. **/
	private HashMap<String, Script> applications = null;

	/**
	 * コンストラクタ.
	 */
	private WebAppScriptFactory() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param currentDir
	 * @throws Exception
	 */
	public WebAppScriptFactory(String currentDir) throws Exception {
		// The directory is stored in normalised form, with forward slashes and a trailing slash,
		// before any Script receives it.
		currentDir = ScriptDef.trimCurrentDirectory(currentDir);
		this.currentDirectory = currentDir;
		applications = new HashMap<String, Script>();
	}

	/**
	 * 対象のアプリケーションを取得.
	 * 
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public Script getApplication(String name) throws Exception {
		// A blank or null name is reported with status 500, not 404.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(500, "対象アプリケーション名は不正です");
		}

		String key = null;
		Script ret = null;

		// "userAjax.ms" and "userAjax" share the key "userAjax", so both requests reach the same
		// cached Script.
		if (name.endsWith(ScriptDef.SCRIPT_PLUS)) {
			key = name.substring(0, name.length()
					- ScriptDef.SCRIPT_PLUS.length());
		} else {
			key = name;
		}
		// 同期して対象名の処理を取得・生成・登録.
		synchronized (applications) {
			// 登録されている対象名で処理を取得する.
			ret = applications.get(key);

			// Lookup, creation and registration all happen under the same lock, so concurrent
			// requests for one key get a single shared instance.
			if (ret == null) {
				// The suffix is tested on the raw name, so only names ending exactly in "/filter"
				// take this branch. A name such as "appFilter" reaches FilterScript through the
				// type switch instead.
				if (name.endsWith("/filter")) {
					ret = new FilterScript(key, currentDirectory);
				} else if (name.endsWith(ScriptDef.SCRIPT_HTML_PLUS)) {
					// An .mhtml name keeps its extension, so the full name is passed on and also
					// used as the cache key.
					ret = new MhtmlScript(name, currentDirectory);
				} else {
					int type = ScriptDef
							.getScriptFileType(key + ScriptDef.SCRIPT_PLUS);
					switch (type) {
					case ScriptDef.SCRIPT_TYPE_BY_COMET:
						// getScriptFileType maps both Comet and JComet suffixes to
						// SCRIPT_TYPE_BY_COMET, so the key is checked again here to choose
						// JCometScript.
						if (key.endsWith(ScriptDef.SCRIPT_BY_JCOMET)) {
							ret = new JCometScript(key, currentDirectory);
						} else {
							ret = new CometScript(key, currentDirectory);
						}
						break;
					case ScriptDef.SCRIPT_TYPE_BY_AJAX:
						ret = new AjaxScript(key, currentDirectory);
						break;
					case ScriptDef.SCRIPT_TYPE_BY_CONTROLLER:
						ret = new ControllerScript(key, currentDirectory);
						break;
					case ScriptDef.SCRIPT_TYPE_BY_COMET_TRIGGER:
						ret = new CometTriggerScript(key, currentDirectory);
						break;
					case ScriptDef.SCRIPT_TYPE_BY_INNER:
						ret = new InnerScript(key, currentDirectory);
						break;
					case ScriptDef.SCRIPT_TYPE_BY_FILTER:
						ret = new FilterScript(key, currentDirectory);
						break;
					default:
						// Names with no recognised suffix still get an EtcScript, so the switch
						// never leaves ret null.
						ret = new EtcScript(key, currentDirectory);
						break;
					}
				}

				if (ret != null) {
					applications.put(key, ret);
				}
			}
		}

		// アプリケーション名の対象が存在しない場合はサポートしない例外.
		if (ret == null) {
			throw new HttpdStateException(500, "対象アプリケーション名[" + name
					+ "]は存在しません");
		}

		return ret;
	}

	/**
	 * 指定されたアプリケーション名が存在するかチェック.
	 * 
	 * @param name
	 * @return
	 */
	public boolean isApplication(String name) {
		boolean ret = false;
		try {
			// The check has a side effect: a Script is built and cached for the name. Any
			// exception, including one from a script constructor, produces false.
			this.getApplication(name);
			ret = true;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * カレントディレクトリ.
	 * 
	 * @return
	 */
	public String getCurrentDirectory() {
		return currentDirectory;
	}

}
