/*
 * Holds the shared names of the script layer (binding keys, script file suffixes, type codes and
 * result words) along with static helpers built on them. Some helpers classify a script by the end
 * of its file name, turn a type code into a lowercase label, and normalise a directory into a full
 * path with slashes at both ends. One resolves a requested name against a base path and rejects
 * names that leave the working directory. Others read a class path resource as UTF8 text,
 * fingerprint a set of scripts by name and file time with SHA1, list the script names in a
 * directory and put directory paths into script bindings.
 */
package org.seltanex.comet.httpd.engine.script;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.script.Bindings;
import javax.script.ScriptContext;

import org.seltanex.comet.httpd.HttpdParams;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.util.Digest;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * Script関連の定義.
 *
 */
public class ScriptDef {

	/** ログスクリプト. **/
	public static final String SCRIPT_BY_LOG = "log";

	/** スクリプトモード. **/
	public static final String SCRIPT_MODE = "__$type$script";

	/** スクリプト詳細. **/
	public static final String SCRIPT_DETAIL = "__$detail$script";

	/** カレントのスクリプト名. **/
	public static final String CURRENT_SCRIPT = "_$current$name";

	/** CometMode. **/
	public static final String MODE_COMET = "comet";

	/** NotCometMode. **/
	public static final String MODE_NOT_COMET = "script";

	/** SystemConsoleMode. **/
	public static final String MODE_CONSOLE = "console";

	/** Managerオブジェクト. **/
	public static final String MANAGER = "_$$seltanex_comet_manager";

	/** スクリプトベースモデルパスオブジェクト. **/
	public static final String SCRIPT_BY_MODEL = "_$script$base_model";

	/** スクリプトエンジンの名前が設定されます. **/
	public static final String SCRIPT_BY_ENGINE = "_$script$engine";

	/** スクリプトコンテキスト.. **/
	public static final String SCRIPT_BY_CTX = "_$script$context";

	/** セッション情報. **/
	public static final String SCRIPT_BY_SESSION = "_$script$session";

	/** ヘッダ情報. **/
	public static final String SCRIPT_BY_HEADER = "_$script$header";

	/** パス情報. **/
	public static final String SCRIPT_BY_PATH = "_$script$path";

	/** グループID情報. **/
	public static final String SCRIPT_BY_GROUP_ID = "_$script$group_id";

	/** 引数情報. **/
	public static final String SCRIPT_BY_COMET_ARGS = "_$script$comet_args";

	/** レスポンスオブジェクト. **/
	public static final String SCRIPT_BY_RESPONSE = "_$script$response";

	/** リクエストオブジェクト. **/
	public static final String SCRIPT_BY_REQUEST = "_$script$request";

	/** クエリ情報. **/
	public static final String SCRIPT_BY_QUERY = "_$script$query";

	/** スタートアップデータ情報. **/
	public static final String SCRIPT_STARTUP = "_$startup$params";

	/**
	 * 対象エンジン(JavaScript).
	 */
	public static final String ENGINE_JAVASCRIPT = "js";

	/** スクリプト定義. **/
	public static final String SCRIPT_PLUS = ".ms";

	/** HTMLスクリプト定義. **/
	public static final String SCRIPT_HTML_PLUS = ".mhtml";

	/** Cometタイプ. **/
	public static final String SCRIPT_BY_COMET = "Comet";

	/** JComet. **/
	public static final String SCRIPT_BY_JCOMET = "JComet";

	/** Triggerタイプ. **/
	public static final String SCRIPT_BY_TRIGGER = "Trigger";

	/** Ajaxタイプ. **/
	public static final String SCRIPT_BY_AJAX = "Ajax";

	/** Controllerタイプ. **/
	public static final String SCRIPT_BY_CONTROLLER = "Controller";

	/** Jsonpタイプ. **/
	public static final String SCRIPT_BY_JSONP = "Jsonp";

	/** RPCタイプ. **/
	public static final String SCRIPT_BY_RPC = "Rpc";

	/** Innerタイプ. **/
	public static final String SCRIPT_BY_INNER = "Inner";

	/** フィルタタイプ. **/
	public static final String SCRIPT_BY_FILTER = "Filter";

	/**
	 * スクリプト種別(実行タイプによる). しない時.
	 */
	public static final int SCRIPT_TYPE_BY_NOT = -1;

	/**
	 * スクリプト種別(実行タイプによる). デフォルトタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_DEFAULT = 0;

	/**
	 * スクリプト種別(実行タイプによる). Cometタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_COMET = 1;

	/**
	 * スクリプト種別(実行タイプによる). Ajaxタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_AJAX = 2;

	/**
	 * スクリプト種別(実行タイプによる). Controllerタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_CONTROLLER = 3;

	/**
	 * スクリプト種別(実行タイプによる). Jsonpタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_JSONP = 4;

	/**
	 * スクリプト種別(実行タイプによる). RPCタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_RPC = 5;

	/**
	 * スクリプト種別(実行タイプによる). HTMLタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_HTML = 10;

	/**
	 * スクリプト種別(実行タイプによる). モデルタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_MODEL = 20;

	/**
	 * スクリプト種別(実行タイプによる). スクリプトライブラリタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_LIB = 30;

	/**
	 * スクリプト種別(実行タイプによる). Triggerスクリプトタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_COMET_TRIGGER = 31;

	/**
	 * スクリプト種別(実行タイプによる). Innerスクリプトタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_INNER = 32;

	/**
	 * スクリプト種別(実行タイプによる). Filterスクリプトタイプ.
	 */
	public static final int SCRIPT_TYPE_BY_FILTER = 98;

	/**
	 * スクリプト種別(実行タイプによる). その他タイプ.
	 */
	public static final int SCRIPT_TYPE_BY_ETC = 99;

	/**
	 * フィルタ名称.
	 */
	public static final String FILTER_NAME = "filter";

	/** JSにより、リダイレクト発行. **/
	public static final String SCRIPT_RESULT_REDIRECT = "redirect";

	/** JSにより、フォーワード発行. **/
	public static final String SCRIPT_RESULT_FORWARD = "forward";

	/** JSにより、エラーなどで止まるを発行. **/
	public static final String SCRIPT_RESULT_ERROR = "error";

	/**
	 * デフォルト追加スクリプト.
	 */
	public static final String ADD_SCRIPT = "scriptMemorys = Bindings() ;" + "\n"
			+ "var params = jmap(_$script$query);" + "\n"
			+ "var sessions = sessionMap();" + "\n";

	/**
	 * Private, so the class is used only through its static members.
	 */
	private ScriptDef() {
	}

	/**
	 * 相対ディレクトリ情報をフルパスに変換し、必要に応じて最初と最後に/をつける.
	 *
	 * @param v
	 * @return
	 * @throws Exception
	 */
	public static final String trimCurrentDirectory(String v) throws Exception {
		// Null or blank input throws IllegalArgumentException.
		if (v == null || (v = v.trim()).length() <= 0) {
			throw new IllegalArgumentException("対象ディレクトリ名は不正です");
		}

		// フルパスを取得する.
		v = FileUtil.getFullPath(v);
		// Backslashes become "/" and a slash is added at each end where missing; a full path of
		// C:\work becomes /C:/work/.
		v = StringUtil.changeString(v, "\\", "/");

		if (v.startsWith("/") == false) {
			v = "/" + v;
		}
		if (v.endsWith("/") == false) {
			v = v + "/";
		}

		return v;
	}

	/**
	 * スクリプトのタイプを取得する.
	 *
	 * @param name
	 * @return
	 */
	public static final int getScriptByAllTyep(String name) {

		// Names ending in ".mhtml" are HTML type at once. name must not be null here, since
		// endsWith is called on it before any check.
		if (name.endsWith(SCRIPT_HTML_PLUS)) {
			return SCRIPT_TYPE_BY_HTML;
		}

		// A bare name gets ".ms" added, so "chatComet" is classified as "chatComet.ms" and gives
		// SCRIPT_TYPE_BY_COMET (1).
		if (name.endsWith(SCRIPT_PLUS) == false) {
			name = name + SCRIPT_PLUS;
		}

		return getScriptFileType(name);
	}

	/**
	 * スクリプトファイルのタイプを取得する. ここではファイル名以外の情報は見ず、xxxComet.msかどうかの判別だけ行う.
	 *
	 * @param name
	 * @return
	 */
	public static final int getScriptFileType(String name) {
		// Null, blank and non-".ms" names give SCRIPT_TYPE_BY_NOT (-1); ".mhtml" names are among
		// them here.
		if (name == null || (name = name.trim()).length() <= 0) {
			return SCRIPT_TYPE_BY_NOT;
		}
		// 名前チェック.
		String check = null;
		if (name.endsWith(SCRIPT_PLUS) == false) {
			return SCRIPT_TYPE_BY_NOT;
		} else {
			// The text before ".ms" is matched case-sensitively against the suffixes in a fixed
			// order, and the first match wins; "userAjax.ms" gives 2 and "nightTrigger.ms" gives
			// 31.
			check = name.substring(0, name.length() - SCRIPT_PLUS.length());
			if (check.endsWith(SCRIPT_BY_COMET)) {
				return SCRIPT_TYPE_BY_COMET;
			}
			if (check.endsWith(SCRIPT_BY_JCOMET)) {
				return SCRIPT_TYPE_BY_COMET;
			}
			if (check.endsWith(SCRIPT_BY_AJAX)) {
				return SCRIPT_TYPE_BY_AJAX;
			}
			if (check.endsWith(SCRIPT_BY_CONTROLLER)) {
				return SCRIPT_TYPE_BY_CONTROLLER;
			}
			if (check.endsWith(SCRIPT_BY_JSONP)) {
				return SCRIPT_TYPE_BY_JSONP;
			}
			if (check.endsWith(SCRIPT_BY_RPC)) {
				return SCRIPT_TYPE_BY_RPC;
			}
			if (check.endsWith(SCRIPT_BY_TRIGGER)) {
				return SCRIPT_TYPE_BY_COMET_TRIGGER;
			}
			if (check.endsWith(SCRIPT_BY_INNER)) {
				return SCRIPT_TYPE_BY_INNER;
			}
			if (check.endsWith(SCRIPT_BY_FILTER)) {
				return SCRIPT_TYPE_BY_FILTER;
			}
			// A name with no known suffix, such as "index.ms", counts as no typed script.
			return SCRIPT_TYPE_BY_NOT;
		}
	}

	/**
	 * タイプ別文字列を取得する.
	 *
	 * @param type
	 * @return
	 */
	public static final String getTypeByString(int type) {
		// Codes with no case here, such as SCRIPT_TYPE_BY_FILTER (98), SCRIPT_TYPE_BY_DEFAULT (0)
		// or SCRIPT_TYPE_BY_NOT (-1), give "etc".
		switch (type) {
		case ScriptDef.SCRIPT_TYPE_BY_COMET:
			return "comet";
		case ScriptDef.SCRIPT_TYPE_BY_AJAX:
			return "ajax";
		case ScriptDef.SCRIPT_TYPE_BY_CONTROLLER:
			return "controller";
		case ScriptDef.SCRIPT_TYPE_BY_RPC:
			return "rpc";
		case ScriptDef.SCRIPT_TYPE_BY_JSONP:
			return "jsonp";
		case ScriptDef.SCRIPT_TYPE_BY_HTML:
			return "html";
		case ScriptDef.SCRIPT_TYPE_BY_MODEL:
			return "model";
		case ScriptDef.SCRIPT_TYPE_BY_LIB:
			return "lib";
		case ScriptDef.SCRIPT_TYPE_BY_COMET_TRIGGER:
			return "trigger";
		case ScriptDef.SCRIPT_TYPE_BY_INNER:
			return "inner";
		case ScriptDef.SCRIPT_TYPE_BY_ETC:
			return "etc";
		}
		return "etc";
	}

	/**
	 * スクリプトかチェック.
	 *
	 * @param name
	 * @return
	 */
	public static final boolean isScript(String name) {
		if (name == null || (name = name.trim()).length() <= 0) {
			return false;
		}

		// 名前チェック.
		name = name.toLowerCase();
		// The name is lowercased first, so "Main.MS" and "page.MHTML" both count as scripts.
		if (name.endsWith(".ms") || name.endsWith(".mhtml")) {
			return true;
		}
		return false;
	}

	/**
	 * アプリケーション名称を変換する. パスは完全パスになります.
	 *
	 * 動作概要:
	 * 対象のパスまたは相対パスから求められるファイルが指定されているパスを比較し、存在する場合は問題なく変換が行われる。
	 *
	 * 例:
	 * [スクリプトパス] = /temp/scripts/system.test.ms
	 *
	 * [結果]
	 * if [リクエストパス] = /temp/scripts/system.test.msの場合
	 * if [リクエストパラメータ]= ?...の場合
	 * → /system.test.ms?...
	 *
	 * @param path
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static final String convertApplicationName(String path, String name)
			throws Exception {
		// A null or blank path or name is reported as HTTP 404 through HttpdStateException.
		if (path == null || (path = path.trim()).length() <= 0 || name == null
				|| (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(404, "引数は不正です");
		}

		// A name starting with "/" is returned unchanged, and one starting with "\" only has its
		// backslashes turned into "/"; neither goes through the directory check below.
		if (name.startsWith("/")) {
			return name;
		} else if (name.startsWith("\\")) {
			return StringUtil.changeString(name, "\\", "/");
		}

		// ./は不要.
		if (path.startsWith("\\") || path.startsWith("/")) {
			// The path loses one leading separator and gains a trailing "/", so "/scripts" becomes
			// "scripts/".
			path = path.substring(1, path.length());
		}
		// /で終わってない場合は、/を追加する.
		if (path.endsWith("/") == false && path.endsWith("\\") == false) {
			path = path + "/";
		}

		// ./は不要.
		if (name.startsWith("\\") || name.startsWith("/")) {
			name = name.substring(1, name.length());
		}

		if (path.startsWith("\\") || path.startsWith("/")) {
			path = "." + path;
		}

		// ベースのディレクトリパスを求める.
		String fullPath = FileUtil.getFullPath(".");

		// パラメータは後ろに連結.
		String params = "";
		// Text from the first "?" on is held back and appended unchanged to the result.
		int p = name.indexOf("?");
		if (p != -1) {
			params = name.substring(p);
			name = name.substring(0, p);
		}

		// ファイル名を取得.
		String file = FileUtil.getFileName(name);

		String target = FileUtil.getFullPath(path + name);
		// A target outside the base directory is rejected. Otherwise the base directory's full
		// path is cut off, leaving the part below it.
		if (!Paths.get(target).startsWith(fullPath)) {
			throw new HttpdStateException(404, "指定名[" + name + "]の条件は不正です");
		}
		// Only the part below the base directory remains. If the base is /srv and path is
		// "scripts", "a.ms?x=1" resolves to /srv/scripts/a.ms and yields "/scripts/a.ms?x=1".
		target = target.substring(fullPath.length(), target.length());
		fullPath = null;

		// ターゲット名の最後のファイル名が異なる場合は存在しない.
		if (target.endsWith(file) == false) {
			throw new HttpdStateException(404, "指定名[" + name + "]の条件は不正です");
		}
		return StringUtil.changeString(target, "\\", "/") + params;
	}

	/**
	 * 指定パスのリソースのデータを取得. 変換を行いたい場合は、src,destを指定する方を利用すること.
	 *
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static String getScriptByResource(String path) throws Exception {
		// Reads the resource with no text replacement.
		return getScriptByResource(path, null, null);
	}

	/**
	 * 指定パスのリソースのデータを取得.
	 *
	 * @param path
	 * @param src
	 * @param dest
	 * @return
	 * @throws Exception
	 */
	public static String getScriptByResource(String path, String src,
			String dest) throws Exception {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		BufferedReader br = null;
		try {
			StringBuilder buf = new StringBuilder();
			String s;
			// The resource is looked up through the thread's context class loader and read as
			// UTF8. A missing resource gives a null stream, which the InputStreamReader
			// constructor rejects with NullPointerException.
			br = new BufferedReader(new InputStreamReader(
					cl.getResourceAsStream(path), Script.CHARSET));
			// Replacement runs only when both src and dest are given, and one line at a time, so a
			// src spanning a line break is not matched.
			if (src != null && dest != null) {
				while (true) {
					if ((s = br.readLine()) == null) {
						break;
					}
					s = StringUtil.changeString(s, src, dest);
					// readLine drops line endings, so every line, the last one too, is written
					// back ending in "\r\n".
					buf.append(s).append("\r\n");
				}
			} else {
				while (true) {
					if ((s = br.readLine()) == null) {
						break;
					}
					buf.append(s).append("\r\n");
				}
			}
			s = null;
			br.close();
			// Clearing br after a normal close keeps the finally block from closing it again;
			// after a failure the finally block closes it and ignores close errors.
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
			br = null;
		}
	}

	/**
	 * スクリプトマネージャー実行コードを取得する.
	 *
	 * @param scripts
	 * @param currentDirectory
	 * @return
	 * @throws Exception
	 */
	public static final String getScriptManagerCode(String[] scripts,
			String currentDirectory) throws Exception {

		// No scripts gives null rather than a digest.
		if (scripts == null || scripts.length <= 0) {
			return null;
		}

		// 生データを作成.
		byte[] bin;
		StringBuilder buf = new StringBuilder();
		final int len = scripts.length;
		long time;
		// Builds "name-time" entries joined by ":". Each time is read from currentDirectory plus
		// the name plus ".ms", joined with no separator, so currentDirectory must end in one.
		// Example: scripts a and b with times 10 and 20 give "a-10:b-20".
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append(":");
			}
			buf.append(scripts[i]);
			// タイムスタンプを作成.
			time = FileUtil.getLastTime(currentDirectory + scripts[i] + SCRIPT_PLUS);
			buf.append("-").append(time);
		}

		// バイナリデータを取得.
		bin = buf.toString().getBytes("UTF8");
		buf = null;

		// SHA1のハッシュ値を求める.
		return Digest.convert("SHA1", bin);
	}

	/**
	 * 使用するスクリプト一覧を取得.
	 *
	 * @param currentDirectory
	 * @return
	 */
	public static final String[] getUseScript(final String currentDirectory) {
		// Names are counted first so the array has exactly that size, then it is filled with each
		// name minus ".ms". No files, or no names ending in ".ms", give null. Example: "aComet.ms"
		// and "x.txt" give just "aComet".
		String[] names = FileUtil.getFileList(currentDirectory);
		if (names == null || names.length <= 0) {
			return null;
		}
		int i;
		int cnt = 0;
		final int len = names.length;
		for (i = 0; i < len; i++) {
			if (names[i] != null && names[i].endsWith(ScriptDef.SCRIPT_PLUS)) {
				cnt++;
			}
		}
		if (cnt <= 0) {
			return null;
		}
		String[] ret = new String[cnt];
		cnt = 0;
		for (i = 0; i < len; i++) {
			if (names[i] != null && names[i].endsWith(ScriptDef.SCRIPT_PLUS)) {
				ret[cnt++] = names[i].substring(0, names[i].length()
						- ScriptDef.SCRIPT_PLUS.length());
			}
		}
		return ret;
	}

	/**
	 * 実行バインド情報用に、アプリケーション名などのディレクトリパスを設定する.
	 *
	 * @param ctx
	 * @throws Exception
	 */
	public static final void setDirectoryByBindings(ScriptContext ctx)
			throws Exception {
		if (ctx == null) {
			return;
		}
		// Writes into the engine-scope bindings of ctx; a null ctx does nothing.
		setDirectoryByBindings(ctx.getBindings(ScriptContext.ENGINE_SCOPE));
	}

	/**
	 * 実行バインド情報用に、アプリケーション名などのディレクトリパスを設定する.
	 *
	 * @param bindings
	 * @throws Exception
	 */
	public static final void setDirectoryByBindings(Bindings bindings)
			throws Exception {
		if (bindings == null) {
			return;
		}
		// The base is recomputed from the working directory on every call. If it is /srv/app/, the
		// script and model paths become /srv/app/application/ and /srv/app/model/.
		String current = ScriptDef.trimCurrentDirectory(".");
		// 各ディレクトリパスを設定する.
		bindings.put("_$path$currentPath", current);
		bindings.put("_$path$scriptPath", current + "application/");
		bindings.put("_$path$modelPath", current + "model/");
	}

	/**
	 * httpパラメータからクエリ情報を取得する.
	 *
	 * @param params
	 * @return
	 */
	public static final HashMap<String, Object> getQuery(HttpdParams params) {
		// Null params give a new empty map; otherwise the map from getPrivateMap is returned.
		if (params == null) {
			return new HashMap<String, Object>();
		} else {
			return params.getPrivateMap();
		}
	}

}
