/*
 * Loads every ".ms" file under one named directory into a shared CacheTable by evaluating them
 * with the "js" script engine, and reloads them when the files change. script() is the entry point
 * for each request. It reloads when the recorded package id differs from the current default,
 * skips all checks within 30 seconds of the last check, and reloads when the table has no parent
 * entry for this name. Otherwise it compares a SHA1 digest of file names and modification times
 * with the stored one. loadScripts runs only under sync and holds the table's update lock while
 * evaluating. A failure in reload or script calls clear(), which forces a reload on the next call.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.comet.httpd.engine.script.js.JsDef;
import org.seltanex.util.Digest;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * ディレクトリ単位でのファイルキャッシュ管理.
 */
public class CacheScriptByDirectorys {
	// ログ.
	private static final Log LOG = LogFactory.getLog(CacheScriptByDirectorys.class);

	/** エンジン名. **/
	protected static final String ENGINE_NAME = "js";

	/** キャッシュ再読み込み確認時間. **/
	private static final long CHECK_TIME = 30000L;

	// キャッシュスクリプト名.
	private String name = null;

	// キャッシュスクリプトのディレクトリ名.
	private String cacheDir = null;

	// パッケージID.
	protected int packageId = -1;

	// キャッシュ開始時間.
	private long checkTime = -1L;

	// キャッシュチェック用文字列.
	private String check = null;

	// 同期用.
	private final Object sync = new Object();

	/**
	 * コンストラクタ.
	 * 
	 */
	private CacheScriptByDirectorys() {}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 *            キャッシュスクリプト名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public CacheScriptByDirectorys(String name) throws Exception {
		// The name is trimmed before it is checked and stored, so "  lib " becomes "lib". A null
		// or blank name is rejected.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 指定条件は、ディレクトリ階層設定を行えません.
		if (name.indexOf("/") != -1 || name.indexOf("\\") != -1) {
			// The name must be a single path entry because it is also the parent key in the table
			// and the prefix that isCache tests.
			throw new IllegalArgumentException("指定条件は、ディレクトリ階層設定を行えません");
		}
		this.name = name;
		// cacheDir is the resolved path used for directory listing and timestamps, while name
		// stays relative and is used to read the files and as the parent key.
		this.cacheDir = FileUtil.getFullPath(name);
	}

	@Override
	protected void finalize() throws Exception {
		// 解放処理を実行.
		clear();
	}

	/**
	 * 解放処理.
	 * 
	 */
	protected void clear() {
		// With checkTime at -1 the 30-second window has always expired, and with check at null no
		// digest can match. The next script() call therefore always reloads.
		synchronized (sync) {
			this.checkTime = -1L;
			this.check = null;
			this.packageId = -1;
		}
	}

	/**
	 * スクリプトのリロード処理.
	 * 
	 * @param wrapper
	 *            対象のwrapperを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void reload(CacheTableWrapper wrapper) throws Exception {
		if (wrapper == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			synchronized (sync) {
				// Forces a load regardless of the time window or the digest. On failure the state
				// is reset and the exception is rethrown to the caller.
				loadScripts(wrapper);
			}
		} catch (Exception e) {
			clear();
			throw e;
		}
	}

	/**
	 * スクリプトの取得.
	 * 
	 * @param wrapper
	 *            対象のwrapperを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void script(CacheTableWrapper wrapper) throws Exception {
		if (wrapper == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			synchronized (sync) {

				// 定義済みスクリプトが、他と同じではない場合は、
				// キャッシュ変更とする.
				if (packageId != -1 && packageId != JsDef.getDefaultPackageId()) {
					// Reloads at once, even inside the 30-second window, when a load has set
					// packageId and it no longer equals what JsDef.getDefaultPackageId() returns
					// now.
					loadScripts(wrapper);
					return;
				}

				// 前回のスクリプトチェック時点から[設定時間]経っていない場合.
				if ((checkTime + CHECK_TIME) > System.currentTimeMillis()) {
					return;
				}

				// キャッシュ検知したテーブル中に、キャッシュが存在しない場合
				// キャッシュ変更とする.
				if (wrapper.getCacheTable().isParent(name) == false) {
					loadScripts(wrapper);
					return;
				}
				// ファイルチェックをおこなう.
				String chk = createCheckLib(getLibFileNames(cacheDir));
				if (chk != null && chk.equals(this.check)) {
					// 無変更の場合.
					return;
				}
				// 更新ありの場合.
				loadScripts(wrapper);
			}
		} catch (Exception e) {
			clear();
			throw e;
		}
	}

	/**
	 * スクリプトから直接ソースを取得する.
	 * 
	 * @param path
	 *            対象のパスを設定します.
	 * @return SrcScript ライブラリスクリプトを取得します.
	 */
	public SrcScript getSrcScript(final String path) {
		// Only paths that pass the prefix test are read. A read error and a missing file both
		// yield null.
		if (isCache(path) == false) {
			return null;
		}
		try {
			String script = FileUtil.getFileByString(path);
			if (script != null) {
				return new SrcScript(script);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * ファイルパス名を取得.
	 * 
	 * @return String ファイルパス名が返されます.
	 */
	public String getName() {
		return name;
	}

	/**
	 * 指定ファイルからキャッシュ対象かチェック.
	 * 
	 * @param fname
	 *            キャッシュ対象のファイル名を設定します.
	 * @return boolean [true]の場合、キャッシュ対象です.
	 */
	public boolean isCache(String fname) {
		// The path is trimmed before the prefix test. A null or blank path is never a cache
		// target.
		if (fname == null || (fname = fname.trim()).length() <= 0) {
			return false;
		}
		// 指定されたファイル名の前方一致チェック.
		if (fname.startsWith(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Scriptの初期ロード処理.
	 * 
	 * @param wrapper
	 *            対象のwrapperを設定します.
	 * @exception Exception
	 *                例外.
	 */
	private void loadScripts(CacheTableWrapper wrapper) throws Exception {
		// Callers hold sync. When no files exist, the table is left as it is, and only the check,
		// packageId and checkTime fields are reset.
		String[] libNames = getLibFileNames(cacheDir);
		if (libNames == null || libNames.length <= 0) {
			this.check = null;
			this.packageId = -1;
			this.checkTime = System.currentTimeMillis();
			return;
		}

		// スクリプト解析.
		int len = libNames.length;
		// A new manager and engine are created on every load.
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName(ENGINE_NAME);

		// スクリプトの更新スタートン.
		CacheTable cacheTable = wrapper.getCacheTable();
		// Blocks until this thread owns the table's update lock. Other threads reading through the
		// table or the wrapper wait until exitUpdate in the finally block.
		cacheTable.waitByStartUpdate();
		try {
			// 再読み込みの定義がすべて新しいbindingsに入るよう、前回の読み込み分を空の親に置き換える.
			cacheTable.putParent(name, new SimpleBindings());
			// キャッシュ追記モード.
			wrapper.setCacheAppend(true);

			// グローバルスコープ取得.
			Bindings bindings = new SimpleBindings(wrapper);

			// スクリプトのeval実行.
			for (int i = 0; i < len; i++) {
				// スクリプト読み込み.
				String script = FileUtil.getFileByString(name + libNames[i], "UTF8");
				// スクリプトが存在する場合.
				if (script != null) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(">read[" + name + "] - " + name + libNames[i]);
					}
					// javascriptの場合は、いったんカレントディレクトリの
					// 実行階層の共通の名前空間にして、その後読み込みファイル用の
					// 名前空間を作成する.
					StringBuilder buf = new StringBuilder();
					// カレントパッケージを作成.
					packageId = JsDef.pushDefaultPackage(buf);
					// 読み込みライブラリソース作成.
					buf.append(script);
					// Each file's source follows the package prefix that JsDef.pushDefaultPackage
					// wrote into buf. packageId is overwritten for each file, so the last file's
					// value is kept.
					script = buf.toString();
					buf = null;
					// スクリプトを直接評価.
					engine.put(ScriptEngine.FILENAME, name + libNames[i]);
					// bindings is backed by the wrapper, which is in append mode, so script
					// definitions go through CacheTable.put. Files run in sorted order, so later
					// files see names that earlier ones defined.
					engine.eval(script, bindings);
				}
			}

			// グローバルスコープなどを生成したキャッシュ書き込み用.
			bindings = cacheTable.getBindings();
			// スクリプトの保存.
			cacheTable.putParent(name, bindings);

		} finally {
			// 増分モード解除
			wrapper.setCacheAppend(false);
			// キャッシュテーブルを終了.
			cacheTable.exitUpdate();
		}

		// チェック情報を取得.
		this.check = createCheckLib(libNames);
		// The digest and check time are recorded only after every file has evaluated. An exception
		// from eval skips them, and the finally block has already released the lock and append
		// mode.
		this.checkTime = System.currentTimeMillis();
		if (LOG.isDebugEnabled()) {
			LOG.debug("** " + name + "-cacheを読み込み");
		}
	}

	/**
	 * 指定条件で変更読み込みチェックを行う為の、文字列を生成.
	 * 
	 * @param libNames
	 *            対象のライブラリ一覧を設定します.
	 * @return String チェック対象の文字列が返されます.
	 * @exception Exception
	 *                例外.
	 */
	private final String createCheckLib(String[] libNames) throws Exception {
		// Builds the string "count*name*time*name*time..." and hashes it. For example, a.ms
		// modified at 1000 and a missing b.ms give "2*a.ms*1000*b.ms*-1". Adding, removing or
		// renaming a file, or changing its modification time, changes the digest.
		if (libNames == null || libNames.length <= 0) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		int len = libNames.length;
		buf.append(len);
		for (int i = 0; i < len; i++) {
			buf.append("*");
			long time = -1L;
			String fname = cacheDir + libNames[i];
			// Backslashes are turned into forward slashes before the existence and time lookups.
			fname = StringUtil.changeString(fname, "\\", "/");
			if (FileUtil.isFileExists(fname)) {
				time = FileUtil.getLastTime(fname);
			}
			buf.append(libNames[i]).append("*").append(time);
		}
		byte[] bin = buf.toString().getBytes("UTF8");
		buf = null;
		// The string is hashed as UTF8 bytes with Digest.convert using "SHA1".
		return Digest.convert("SHA1", bin);
	}

	/**
	 * スクリプトのライブラリファイル群を取得.
	 * 
	 * @param dir
	 *            対象のディレクトリを設定します.
	 * @return String[] ライブラリファイルが返されます.
	 * @exception Exception
	 *                例外.
	 */
	private final String[] getLibFileNames(String dir) throws Exception {
		ArrayList<String> lst = new ArrayList<String>();
		// Walks the directory tree recursively, using dir as the base. The result is null when
		// nothing is found.
		list(lst, dir, dir);
		if (lst.size() <= 0) {
			return null;
		}
		int len = lst.size();
		String[] ret = new String[len];
		for (int i = 0; i < len; i++) {
			ret[i] = lst.get(i);
		}
		lst = null;
		// Sorting fixes the load order and the digest input regardless of the order File.list
		// returns, so "b/x.ms" and "a.ms" become "a.ms", "b/x.ms".
		Arrays.sort(ret);
		return ret;
	}

	/**
	 * スクリプトのライブラリファイル群を取得.
	 * 
	 * @param out
	 *            出力先のリストを設定します.
	 * @param base
	 *            ベースとなるワークディレクトリを設定します.
	 * @param dir
	 *            対象のディレクトリを設定します.
	 * @exception Exception
	 *                例外.
	 */
	private final void list(ArrayList<String> out, String base, String dir) throws Exception {
		// ディレクトリ群を取得.
		File fp = new File(dir);
		// File.list returns null for a path that is missing or not a directory, and that case is
		// treated like an empty directory.
		String[] names = fp.list();
		fp = null;
		// 対象が存在しない場合.
		if (names == null || names.length <= 0) {
			return;
		}
		int len = names.length;
		for (int i = 0; i < len; i++) {
			if (names[i] == null || (names[i] = names[i].trim()).length() <= 0) {
				continue;
			}
			String name = dir + FileUtil.FILE_SPACE + names[i];
			if (FileUtil.isDirExists(name)) {
				// Recursion keeps the same base, so names found deeper keep their subdirectory
				// part.
				list(out, base, name);
			} else if (name.toLowerCase().endsWith(".ms")) {
				// msファイルの場合のみ追加する.
				name = name.substring(base.length(), name.length());
				if (name.indexOf("\\") != -1) {
					name = StringUtil.changeString(name, "\\", "/");
				}
				if (name.startsWith("/")) {
					name.substring(1, name.length());
				}
				out.add(name);
			}
		}
	}
}
