/*
 * Runs the configured startup or shutdown scripts with the "js" script engine against the cache
 * table. Both public entry points delegate to executionStartup with a mode flag. That method reads
 * the script entries from the ini section, waits for running scripts and reloads the script
 * manager, then takes the cache table's update lock. Under the lock it switches the wrapper to
 * append mode and evaluates each entry's file with one shared Bindings built over the wrapper,
 * then registers the table's bindings under the cache name. The finally block restores non-append
 * mode and releases the lock.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.httpd.engine.script.BaseModel;
import org.seltanex.comet.httpd.engine.script.BaseModelImpl;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * スタートアップ/終了スクリプトを管理.
 */
public class StartupScript {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(StartupScript.class);

	/** スクリプトエンジンの名前. **/
	protected static final String ENGINE_NAME = "js";

	/** キャッシュ名. **/
	protected static final String CACHE_NAME = "startup";

	/** 詳細名. **/
	protected static final String DETAIL_NAME = "startup";

	/** Startupファイル名. **/
	protected static final String STARTUP_NAME = "Startup.ms";

	/** Shutdownファイル名. **/
	protected static final String SHUTDOWN_NAME = "Shutdown.ms";

	/**
	 * コンストラクタ.
	 */
	private StartupScript() {
	}

	/**
	 * Startup処理.
	 * 
	 * @param ini
	 *            ini情報.
	 * @param wrapper
	 *            キャッシュ情報.
	 * @throws Exception
	 *             例外.
	 */
	public static void startup(final IniFile ini, final CacheTableWrapper wrapper) throws Exception {
		// Passing true makes the loop read entries first to last and append Startup.ms to each;
		// shutdown passes false for reverse order and Shutdown.ms.
		executionStartup(true, ini, wrapper);
	}

	/**
	 * Shutdown処理.
	 * 
	 * @param ini
	 *            ini情報.
	 * @param wrapper
	 *            キャッシュ情報.
	 * @throws Exception
	 *             例外.
	 */
	public static void shutdown(final IniFile ini, final CacheTableWrapper wrapper) throws Exception {
		executionStartup(false, ini, wrapper);
	}

	/**
	 * Startup処理.
	 * 
	 * @param mode
	 *            [true]の場合、スタートアップ処理. [false]の場合、シャットダウン処理.
	 * @param ini
	 *            ini情報.
	 * @param wrapper
	 *            キャッシュ情報.
	 * @throws Exception
	 *             例外.
	 */
	@SuppressWarnings("unchecked")
	private static final void executionStartup(final boolean mode, final IniFile ini,
			final CacheTableWrapper wrapper) throws Exception {
		// 読み込み情報の存在チェック.
		int len = ini.size(DETAIL_NAME, "script");
		// A count of zero or less returns before any waiting, reloading or locking, so nothing is
		// changed.
		if (len <= 0) {
			return;
		}

		// 全てのスクリプトの実行を待ち.
		// リロードを行って、スクリプトを最新化する.
		CacheScriptManager.getInstance().executionByExitRequest();
		CacheScriptManager.getInstance().reload();

		// 更新ロック.
		CacheTable cacheTable = wrapper.getCacheTable();
		// The lock is taken before the try, so if waitByStartUpdate itself throws, the finally
		// block with exitUpdate is not run.
		cacheTable.waitByStartUpdate();

		try {
			// スクリプトエンジン.
			ScriptEngine engine = getScriptEngine();

			// 追記出力モード.
			wrapper.setCacheAppend(true);

			// スクリプトバインディングを取得.
			Bindings bindings = getBindings(wrapper);

			// 実行.
			String scriptName;
			// The same engine and Bindings object are passed to every script evaluated in this
			// loop.
			for (int i = 0; i < len; i++) {

				// スクリプトを取得.
				scriptName = null;
				if (mode) {
					scriptName = ini.get(DETAIL_NAME, "script", i);
				} else {
					// Example: with len 3, i = 0, 1, 2 reads indexes 2, 1, 0, so shutdown runs the
					// entries in the reverse of startup order.
					scriptName = ini.get(DETAIL_NAME, "script", len - (i + 1));
				}

				// スクリプトが存在する場合は実行.
				if (scriptName != null && (scriptName = scriptName.trim()).length() > 0) {
					if (mode) {
						scriptName = scriptName + STARTUP_NAME;
					} else {
						scriptName = scriptName + SHUTDOWN_NAME;
					}
					LOG.info("## [" + getExecName(mode) + "] - (" + scriptName + ")を実行 - 開始");
					// A missing or unreadable file returns false and only logs a warning, so the
					// loop continues; a script that throws leaves the loop for the catch block.
					if (!executionScript(engine, bindings, scriptName)) {
						LOG.warn("## [" + getExecName(mode) + "] - (" + scriptName + ")を実行 - [NG]");
					} else {
						LOG.info("## [" + getExecName(mode) + "] - (" + scriptName + ")を実行 - [OK]");
					}
				}
			}

			// startup処理のBindingsを設定.
			bindings = cacheTable.getBindings();
			// This runs for shutdown as well as startup, since CACHE_NAME does not depend on mode.
			cacheTable.putParent(CACHE_NAME, bindings);

			LOG.info("## [" + getExecName(mode) + "] - 正常終了");
		} catch (Exception e) {
			// The failure is logged and rethrown unchanged, and the finally block still restores
			// the wrapper and unlocks the table.
			LOG.info("## [" + getExecName(mode) + "] - 異常終了", e);
			throw e;
		} finally {
			// 通常のキャッシュに戻す.
			wrapper.setCacheAppend(false);
			// 更新ロック解除.
			cacheTable.exitUpdate();
		}
	}

	/**
	 * 指定スクリプトの実行.
	 * 
	 * @param engine
	 *            スクリプトエンジン.
	 * @param bindings
	 *            バインディング情報.
	 * @param fileName
	 *            ファイル名.
	 * @return boolean [true]の場合、処理成功.
	 * @throws Exception
	 *             例外.
	 */
	@SuppressWarnings("unchecked")
	private static final boolean executionScript(final ScriptEngine engine, final Bindings bindings, String fileName)
			throws Exception {

		// ファイル名が存在しない場合.
		if (fileName == null || (fileName = fileName.trim()).length() <= 0) {
			// A null or blank name yields false rather than an exception.
			return false;
		}

		// ファイル名の正当性を調べて正確に直す.
		if (fileName.startsWith("/") || fileName.startsWith("\\")) {
			// Only one leading separator is removed; the name is then placed under "/startup/" and
			// resolved relative to "." by FileUtil.getFullPath.
			fileName = fileName.substring(1);
		}
		fileName = StringUtil.changeString(fileName, "\\", "/");

		// /startup/filename
		fileName = "/" + DETAIL_NAME + "/" + fileName;

		// ファイル名変換.
		final String file = FileUtil.getFullPath("." + fileName);

		// 読み込みチェック.
		if (!FileUtil.isFileExists(file) || !FileUtil.isRead(file)) {
			return false;
		}

		// 指定スクリプトを取得.
		final String script = FileUtil.getFileByString(file, "UTF8");

		// スクリプトを実行.
		engine.put("javax.script.filename", fileName);

		// ベースモデルを生成して仕込む.
		BaseModel baseModel = null;
		// Set only when eval throws; the finally block uses it to choose rollback over commit.
		boolean errorFlag = false;
		try {
			// ベースモデルを生成.
			baseModel = new BaseModelImpl();

			// スクリプト開始.
			final SimpleScriptContext ctx = new SimpleScriptContext();
			ctx.setBindings(bindings, SimpleScriptContext.ENGINE_SCOPE);
			// These keys go into the shared bindings before eval; only the base model key is
			// removed afterward, so the context and engine entries stay for later scripts.
			bindings.put("_$script$base_model", baseModel);
			bindings.put("_$script$context", ctx);
			bindings.put("_$script$engine", engine);

			// スクリプト実行.
			engine.eval(script, bindings);

		} catch (Exception e) {
			errorFlag = true;
			throw e;
		} finally {
			// ベースモデルを削除.
			bindings.remove("_$script$base_model");

			// ベースモデルが生成されている場合.
			if (baseModel != null && baseModel.isCreate()) {
				// A failed commit is thrown like a script error; a failed rollback is swallowed so
				// that it never replaces the script's exception.
				if (errorFlag) {
					try {
						baseModel.rollback();
					} catch (Exception e) {
					}
				} else {
					baseModel.commit();
				}
			}
		}

		// True means the file was found, read and evaluated without an exception.
		return true;
	}

	/**
	 * スクリプトエンジンを取得.
	 * 
	 * @return ScriptEngine スクリプトエンジンが返されます.
	 */
	private static final ScriptEngine getScriptEngine() {
		ScriptEngineManager manager = new ScriptEngineManager();
		// A new manager is built on each call; getEngineByName returns null when no engine is
		// registered under "js".
		return manager.getEngineByName(ENGINE_NAME);
	}

	/**
	 * Bindingsを生成.
	 * 
	 * @param wrapper
	 *            キャッシュ管理情報が設定されます.
	 * @return Bindings キャッシュ情報が設定されて返されます.
	 * @throws Exception
	 *             例外.
	 */
	@SuppressWarnings("unchecked")
	private static final Bindings getBindings(final CacheTableWrapper wrapper) throws Exception {
		// SimpleBindings uses the wrapper as its backing map, so the puts below and any script
		// variables go into the wrapper, which is already in append mode here.
		Bindings bindings = new SimpleBindings(wrapper);

		bindings.put("_$current$name", CACHE_NAME);
		bindings.put("__$type$script", "script");
		bindings.put("__$detail$script", DETAIL_NAME);
		bindings.put("_$$seltanex_comet_manager", GlobalManager.getInstance());

		bindings.put("log", LOG);
		return bindings;
	}

	/**
	 * 実行名の取得.
	 * 
	 * @param mode
	 *            [true]の場合、スタートアップ処理. [false]の場合、シャットダウン処理.
	 * @return String 実行名が返されます.
	 */
	private static final String getExecName(final boolean mode) {
		// Used only to label log lines.
		return (mode) ? "startup" : "shutdown";
	}
}
