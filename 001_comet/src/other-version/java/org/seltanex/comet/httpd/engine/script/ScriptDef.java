/*
 * Holds the constants and static helpers the script engine shares: binding key names, file
 * suffixes, numeric script types, and the results a script can return. The type of a script file
 * comes from the end of its base name. getScriptByAllTyep sends .mhtml names to the HTML type and
 * passes everything else, with .ms added, to getScriptFileType. Other helpers normalise directory
 * and application paths, load classpath resources as text, digest a list of files with their
 * modification times, copy the current directories into script bindings, and convert request
 * parameters into a map. The class cannot be instantiated and keeps no mutable state, so its
 * methods can be called in any order.
 */
package org.seltanex.comet.httpd.engine.script;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import javax.script.Bindings;
import javax.script.ScriptContext;

import org.seltanex.comet.httpd.HttpdParams;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.util.Digest;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

public class ScriptDef {

	// コンストラクタ.
	private ScriptDef() {
	}

	/** スクリプトリスト出力. **/
	public static final String SCRIPT_BY_LOG = "log";

	/** スクリプト種別. **/
	public static final String SCRIPT_MODE = "__$type$script";

	/** スクリプト詳細種別. **/
	public static final String SCRIPT_DETAIL = "__$detail$script";

	/** カレントスクリプト. **/
	public static final String CURRENT_SCRIPT = "_$current$name";

	/** スクリプト種別：Comet. **/
	public static final String MODE_COMET = "comet";

	/** スクリプト種別：Script. **/
	public static final String MODE_NOT_COMET = "script";

	/** スクリプト種別：コンソール. **/
	public static final String MODE_CONSOLE = "console";

	/** アプリケーションマネージャー. **/
	public static final String MANAGER = "_$$seltanex_comet_manager";

	/** ScriptのBaseModelキー情報. **/
	public static final String SCRIPT_BY_MODEL = "_$script$base_model";

	/** ScriptのEngine情報.. **/
	public static final String SCRIPT_BY_ENGINE = "_$script$engine";

	/** ScriptのCtxオブジェクト情報. **/
	public static final String SCRIPT_BY_CTX = "_$script$context";

	/** Scriptのsessionオブジェクト情報. **/
	public static final String SCRIPT_BY_SESSION = "_$script$session";

	/** Scriptのheaderオブジェクト情報. **/
	public static final String SCRIPT_BY_HEADER = "_$script$header";

	/** Scriptのpathオブジェクト情報. **/
	public static final String SCRIPT_BY_PATH = "_$script$path";

	/** Scriptのgroup_idオブジェクト情報. **/
	public static final String SCRIPT_BY_GROUP_ID = "_$script$group_id";

	/** Scriptのcomet_argsオブジェクト情報. **/
	public static final String SCRIPT_BY_COMET_ARGS = "_$script$comet_args";

	/** Scriptのresponseオブジェクト情報. **/
	public static final String SCRIPT_BY_RESPONSE = "_$script$response";

	/** Scriptのrequestオブジェクト情報. **/
	public static final String SCRIPT_BY_REQUEST = "_$script$request";

	/** Scriptのqueryオブジェクト情報. **/
	public static final String SCRIPT_BY_QUERY = "_$script$query";

	/** 起動時のパラメータ. **/
	public static final String SCRIPT_STARTUP = "_$startup$params";

	/** Javascriptデフォルトのエンジン名.. **/
	public static final String ENGINE_JAVASCRIPT = "js";

	/** スクリプトファイル拡張子. **/
	public static final String SCRIPT_PLUS = ".ms";

	/** HTML＋スクリプトファイル拡張子. **/
	public static final String SCRIPT_HTML_PLUS = ".mhtml";

	/** スクリプトファイル種別：コメット .*.msから.ms. **/
	public static final String SCRIPT_BY_COMET = "Comet";

	/** スクリプトファイル種別：JCometコメット.*.msから.ms. **/
	public static final String SCRIPT_BY_JCOMET = "JComet";

	/** スクリプトファイル種別：コメットトリガー .*.msから.ms. **/
	public static final String SCRIPT_BY_TRIGGER = "Trigger";

	/** スクリプトファイル種別：Ajax(json応答を行う) .*.msから.ms. **/
	public static final String SCRIPT_BY_AJAX = "Ajax";

	/** スクリプトファイル種別：Controller（コントローラ） .*.msから.ms. **/
	public static final String SCRIPT_BY_CONTROLLER = "Controller";

	/** スクリプトファイル種別：Inner（プログラム内部処理） .*.msから.ms. **/
	public static final String SCRIPT_BY_INNER = "Inner";

	/** スクリプトファイル種別：Filter. **/
	public static final String SCRIPT_BY_FILTER = "Filter";

	/** スクリプトファイル種別：その他のスクリプト(詳細を把握しない). **/
	public static final int SCRIPT_TYPE_BY_NOT = -1;

	/**
	 * スクリプトファイル種別：デフォルト(コンソールのEvalと詳細を把握しないが、 通常処理は行わないモード).
	 **/
	public static final int SCRIPT_TYPE_BY_DEFAULT = 0;

	/** スクリプトファイル種別：コメット処理 .*.msから.msの処理を呼び出す. **/
	public static final int SCRIPT_TYPE_BY_COMET = 1;

	/** スクリプトファイル種別：Ajax(json応答を行う) .*.msから.msの処理を呼び出す. **/
	public static final int SCRIPT_TYPE_BY_AJAX = 2;

	/** スクリプトファイル種別：Controller(コントローラ) .*.msから.msの処理を呼び出す. **/
	public static final int SCRIPT_TYPE_BY_CONTROLLER = 3;

	/** スクリプトファイル種別：html . **/
	public static final int SCRIPT_TYPE_BY_HTML = 10;

	/** スクリプトファイル種別：model(model内部でmodelの処理を呼び出す場合のみ.). **/
	public static final int SCRIPT_TYPE_BY_MODEL = 20;

	/** スクリプトファイル種別：lib(library目的のみ). **/
	public static final int SCRIPT_TYPE_BY_LIB = 30;

	/** スクリプトファイル種別：コメットトリガー処理. **/
	public static final int SCRIPT_TYPE_BY_COMET_TRIGGER = 31;

	/** スクリプトファイル種別：内部で呼び出すスクリプト. **/
	public static final int SCRIPT_TYPE_BY_INNER = 32;

	/** スクリプトファイル種別：フィルタ. **/
	public static final int SCRIPT_TYPE_BY_FILTER = 98;

	/** スクリプトファイル種別：その他. **/
	public static final int SCRIPT_TYPE_BY_ETC = 99;

	/** フィルター名. **/
	public static final String FILTER_NAME = "filter";

	/**
	 * スクリプト結果.リダイレクト押し出しの場合.
	 */
	public static final String SCRIPT_RESULT_REDIRECT = "redirect";

	/**
	 * スクリプト結果.フォワードの場合.
	 */
	public static final String SCRIPT_RESULT_FORWARD = "forward";

	/**
	 * スクリプト結果.エラーの場合.
	 */
	public static final String SCRIPT_RESULT_ERROR = "error";

	/** デフォルトの基本のスクリプト. **/
	public static final String ADD_SCRIPT = ""
			+ "scriptMemorys = Bindings() ;" + "\n"
			+ "var params = jmap(_$script$query); var sessions = sessionMap();"
			+ "\n";

	/**
	 * カレントディレクトリを取得.
	 * 
	 * @param path
	 * @return
	 * @exception Exception
	 */
	public static final String trimCurrentDirectory(String path)
			throws Exception {
		// Null or blank input is rejected rather than falling back to the working directory; the
		// trimmed value is what gets resolved.
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new IllegalArgumentException("対象ディレクトリ名は不正です");
		}
		// Backslashes become slashes, and a leading and trailing slash are forced, so a full path
		// such as C:\work comes back as /C:/work/. Callers can then append a subdirectory name
		// such as application/ directly.
		String ret = FileUtil.getFullPath(path);
		ret = StringUtil.changeString(ret, "\\", "/");
		if (ret.startsWith("/") == false) {
			ret = "/" + ret;
		}
		if (ret.endsWith("/") == false) {
			ret = ret + "/";
		}
		return ret;
	}

	/**
	 * スクリプトタイプ取得.
	 * 
	 * @param path
	 * @return
	 */
	public static final int getScriptByAllTyep(final String path) {
		// The .mhtml test comes first. Any other name is treated as a script, with .ms added if it
		// is missing, so "userAjax" is checked as "userAjax.ms" and maps to the Ajax type.
		if (path.endsWith(SCRIPT_HTML_PLUS)) {
			return SCRIPT_TYPE_BY_HTML;
		}
		String p;
		if (path.endsWith(SCRIPT_PLUS)) {
			p = path;
		} else {
			p = path + SCRIPT_PLUS;
		}
		return getScriptFileType(p);
	}

	/**
	 * ファイルの種別を取得. 
	 * ・スクリプト系は".*.ms"でファイルが指定されている必要があります.
	 * 
	 * @param path
	 * @return
	 */
	public static final int getScriptFileType(String path) {
		// Unlike isScript, the .ms suffix test here is case-sensitive. A name ending in .MS is
		// reported as SCRIPT_TYPE_BY_NOT.
		if (path == null || (path = path.trim()).length() <= 0) {
			return SCRIPT_TYPE_BY_NOT;
		} else if (path.endsWith(SCRIPT_PLUS) == false) {
			return SCRIPT_TYPE_BY_NOT;
		}
		String check = null;
		// The type depends only on how the base name ends, and the first matching suffix wins. For
		// example, "/app/userController.ms" strips to "/app/userController" and yields
		// SCRIPT_TYPE_BY_CONTROLLER. Names with no known suffix fall through to
		// SCRIPT_TYPE_BY_NOT.
		check = path.substring(0, path.length() - SCRIPT_PLUS.length());
		if (check.endsWith(SCRIPT_BY_COMET)) {
			return SCRIPT_TYPE_BY_COMET;
		} else if (check.endsWith(SCRIPT_BY_JCOMET)) {
			return SCRIPT_TYPE_BY_COMET;
		} else if (check.endsWith(SCRIPT_BY_AJAX)) {
			return SCRIPT_TYPE_BY_AJAX;
		} else if (check.endsWith(SCRIPT_BY_CONTROLLER)) {
			return SCRIPT_TYPE_BY_CONTROLLER;
		} else if (check.endsWith(SCRIPT_BY_TRIGGER)) {
			return SCRIPT_TYPE_BY_COMET_TRIGGER;
		} else if (check.endsWith(SCRIPT_BY_INNER)) {
			return SCRIPT_TYPE_BY_INNER;
		} else if (check.endsWith(SCRIPT_BY_FILTER)) {
			return SCRIPT_TYPE_BY_FILTER;
		}
		return SCRIPT_TYPE_BY_NOT;
	}

	/**
	 * スクリプトの条件判定. 
	 * スクリプトの条件 
	 * ・拡張子は.ms .mhtmlのみ(大文字小文字は区別しない).
	 * 
	 * @param path
	 * @return boolean [true]の場合、スクリプトファイル.
	 */
	public static final boolean isScript(String path) {
		if (path == null || (path = path.trim()).length() <= 0) {
			return false;
		} else {
			// Lowercasing makes the extension check case-insensitive. Only the extension is
			// tested, not the base name.
			path = path.toLowerCase();
			if (path.endsWith(SCRIPT_PLUS) == false
					&& path.endsWith(SCRIPT_HTML_PLUS) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 指定された名前の条件を適切な条件に変換.
	 * 
	 * @param path
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static final String convertApplicationName(String path, String name)
			throws Exception {
		// Bad input raises HttpdStateException with status 404, so it can reach the client as
		// not-found.
		if (path == null || (path = path.trim()).length() <= 0 || name == null
				|| (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(404, "引数は不正です");
		} else if (name.startsWith("/")) {
			return name;
		} else if (name.startsWith("\\")) {
			return StringUtil.changeString(name, "\\", "/");
		}

		// カレントディレクトリが＼＼もしくは／／で始まる場合.
		if (path.startsWith("\\") || path.startsWith("/")) {
			path = path.substring(1, path.length());
		}

		// カレントディレクトリパスが／で終了していない場合.
		if (path.endsWith("/") == false && path.endsWith("\\") == false) {
			path = path + "/";
		}

		// nameが＼＼もしくは／／で始まる場合.
		if (name.startsWith("\\") || name.startsWith("/")) {
			name = name.substring(1, name.length());
		}

		// カレントディレクトリが＼＼もしくは／／で始まる場合.
		if (path.startsWith("\\") || path.startsWith("/")) {
			path = "." + path;
		}

		// カレントディレクトリ名を作成.
		String now = FileUtil.getFullPath(".");

		// GETオプション項目を分離.
		int p;
		String s, o = "";
		// A query string is cut off before resolving and appended unchanged at the end. For
		// "sub/x.ms?a=1", s is "sub/x.ms" and o is "?a=1".
		if ((p = name.indexOf("?")) != -1) {
			o = name.substring(p);
			s = name.substring(0, p);
		} else {
			s = name;
		}

		// 特定名を取得.
		String n = FileUtil.getFileName(s);

		// カレントディレクトリ＋指定されたディレクトリ名を取得.
		String ret = path + s;
		ret = FileUtil.getFullPath(ret);

		// カレントディレクトリ以下でない場合エラー.
		if (!Paths.get(ret).startsWith(now)) {
			throw new HttpdStateException(404, "指定名[" + s + "]の条件は不正です");
		}

		// カレントディレクトリ以下の相対位置を取得.
		ret = ret.substring(now.length(), ret.length());
		now = null;

		// 特定名で終わらない場合エラー.
		if (ret.endsWith(n) == false) {
			throw new HttpdStateException(404, "指定名[" + s + "]の条件は不正です");
		}

		// /区切りで設定.
		ret = StringUtil.changeString(ret, "\\", "/");

		// GETオプション項目を加算.
		return ret + o;
	}

	/**
	 * リソースファイルを取得.
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static String getScriptByResource(String path) throws Exception {
		// Reads the resource without any text substitution.
		return getScriptByResource(path, null, null);
	}

	/**
	 * リソースファイルを取得.
	 * 
	 * @param path
	 * @param src
	 * @param dest
	 * @return
	 * @throws Exception
	 */
	public static String getScriptByResource(final String path,
			final String src, final String dest) throws Exception {
		// The resource is looked up through the thread's context class loader. If it is missing,
		// getResourceAsStream returns null and building the reader throws.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		BufferedReader br = null;
		try {
			StringBuilder buf = new StringBuilder();
			br = new BufferedReader(new InputStreamReader(cl
					.getResourceAsStream(path), "UTF8"));
			String s;
			// Replacement happens only when both src and dest are given, and each line is
			// processed separately, so a src spanning a line break is never matched.
			if (src != null && dest != null) {
				while ((s = br.readLine()) != null) {
					s = StringUtil.changeString(s, src, dest);
					buf.append(s);
					// Every line, including the last, is followed by CRLF whatever the resource's
					// own line endings are.
					buf.append("\r\n");
				}
			} else {
				while ((s = br.readLine()) != null) {
					buf.append(s);
					buf.append("\r\n");
				}
			}
			// The reader is set to null after a normal close so the finally block does not close
			// it a second time.
			br.close();
			br = null;
			return buf.toString();
		} catch (Exception e) {
			throw e;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * スクリプトファイルから、スクリプトマネージャー用のコードを取得.
	 * 
	 * @param list
	 * @param currentDirectory
	 * @return
	 * @throws Exception
	 */
	public static final String getScriptManagerCode(final String[] list,
			final String currentDirectory) throws Exception {
		// Builds "name-time" pairs joined by colons, for example "a-100:b-200", and returns their
		// SHA1 digest via Digest.convert. The digest changes whenever a file is added, removed,
		// reordered or modified. A null or empty list returns null.
		if (list != null && list.length > 0) {
			StringBuilder buf = new StringBuilder();
			int len = list.length;
			for (int i = 0; i < len; i++) {
				if (i != 0) {
					buf.append(":");
				}
				buf.append(list[i]);
				// ファイルの最終更新を取得.
				long time = FileUtil.getLastTime(currentDirectory + list[i]);
				buf.append("-").append(time);
			}
			byte[] bin = buf.toString().getBytes("UTF8");
			buf = null;
			return Digest.convert("SHA1", bin);
		}
		return null;
	}

	/**
	 * アプリケーションを使用するスクリプトを取得.
	 * 
	 * @param path
	 * @return
	 */
	public static final String[] getUseScript(final String path) {
		// Only names ending in ".ms" (case-sensitive) are kept. A null or empty listing, or one
		// with no such names, returns null rather than an empty array.
		String[] list = FileUtil.getFileList(path);

		if (list == null || list.length <= 0) {
			return null;
		}

		// The first pass counts the matching names so the result array can be sized exactly. The
		// second pass fills it with the ".ms" suffix removed, so "xAjax.ms" becomes "xAjax".
		int cnt = 0;
		int len = list.length;
		for (int i = 0; i < len; i++) {
			if (list[i] != null && list[i].endsWith(SCRIPT_PLUS)) {
				cnt++;
			}
		}

		if (cnt <= 0) {
			return null;
		}
		String[] ret = new String[cnt];

		cnt = 0;
		for (int i = 0; i < len; i++) {
			if (list[i] != null && list[i].endsWith(SCRIPT_PLUS)) {
				ret[cnt] = list[i].substring(0, list[i].length()
						- SCRIPT_PLUS.length());
				cnt++;
			}
		}

		return ret;
	}

	/**
	 * スクリプトタイプを数値から文字変換.
	 * 
	 * @param type
	 * @return
	 */
	public static final String getTypeByString(int type) {
		// Codes with no case of their own, such as SCRIPT_TYPE_BY_FILTER and
		// SCRIPT_TYPE_BY_DEFAULT, fall to the default and print as "etc", as do SCRIPT_TYPE_BY_NOT
		// and SCRIPT_TYPE_BY_ETC.
		switch (type) {
		case SCRIPT_TYPE_BY_AJAX:
			return "ajax";
		case SCRIPT_TYPE_BY_COMET:
			return "comet";
		case SCRIPT_TYPE_BY_NOT:
			return "etc";
		case SCRIPT_TYPE_BY_CONTROLLER:
			return "controller";
		case SCRIPT_TYPE_BY_HTML:
			return "html";
		case SCRIPT_TYPE_BY_LIB:
			return "lib";
		case SCRIPT_TYPE_BY_MODEL:
			return "model";
		case SCRIPT_TYPE_BY_COMET_TRIGGER:
			return "trigger";
		case SCRIPT_TYPE_BY_INNER:
			return "inner";
		case SCRIPT_TYPE_BY_ETC:
			return "etc";
		default:
			return "etc";
		}
	}

	/**
	 * カレントパスをバインディングに設定. 
	 * _$path$currentPath 
	 * _$path$scriptPath 
	 * _$path$modelPath
	 * 
	 * @param ctx
	 * @exception Exception
	 */
	public static final void setDirectoryByBindings(final ScriptContext ctx)
			throws Exception {
		// A null context is ignored. Otherwise only the engine-scope bindings are updated.
		if (ctx == null) {
			return;
		}
		setDirectoryByBindings(ctx.getBindings(ScriptContext.ENGINE_SCOPE));
	}

	/**
	 * カレントパスをバインディングに設定. 
	 * _$path$currentPath 
	 * _$path$scriptPath 
	 * _$path$modelPath
	 * 
	 * @param bindings
	 * @exception Exception
	 */
	public static final void setDirectoryByBindings(final Bindings bindings)
			throws Exception {
		if (bindings == null) {
			return;
		}
		// All three paths derive from the working directory as normalised by trimCurrentDirectory.
		// If that is /srv/app/, the script path is /srv/app/application/ and the model path is
		// /srv/app/model/.
		String current = trimCurrentDirectory(".");
		bindings.put("_$path$currentPath", current);
		bindings.put("_$path$scriptPath", current + "application/");
		bindings.put("_$path$modelPath", current + "model/");
	}

	/**
	 * HttpdParamsを[HashMap:ArrayList:String:byte[]]に変換したデータで設定.
	 * 
	 * @param params
	 * @return
	 */
	public static final HashMap<String, Object> getQuery(HttpdParams params) {
		HashMap<String, Object> ret = new HashMap<String, Object>();

		String[] keys = params.getKeys();
		if (keys != null && keys.length > 0) {
			Object o;
			int len = keys.length;
			int lenJ;
			for (int i = 0; i < len; i++) {
				// A key with exactly one value is stored directly. Any other count, including
				// zero, is stored as an ArrayList so scripts can tell repeated parameters apart.
				if ((lenJ = params.size(keys[i])) != 1) {
					ArrayList<Object> lst = new ArrayList<Object>();
					for (int j = 0; j < lenJ; j++) {
						o = null;
						// Each value is fetched as binary or as a string according to its
						// parameter type, and a null value is stored as an empty string.
						if (params.getParamType(keys[i], j) == true) {
							o = params.getParamByBinary(keys[i], j);
						} else {
							o = params.getParam(keys[i], j);
						}
						if (o == null) {
							o = "";
						}
						lst.add(o);
					}
					ret.put(keys[i], lst);
				} else {
					o = null;
					if (params.getParamType(keys[i]) == true) {
						o = params.getParamByBinary(keys[i]);
					} else {
						o = params.getParam(keys[i]);
					}
					if (o == null) {
						o = "";
					}
					ret.put(keys[i], o);
				}
			}
			return ret;
		}

		return ret;
	}
}
