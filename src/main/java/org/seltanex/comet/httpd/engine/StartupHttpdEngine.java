/*
 * Builds the server's components at startup and registers each one in the GlobalManager singleton
 * under a string key, using settings from the IniFile stored under "CONFIG_MANAGER". init creates,
 * in order, the error page, session, comet, public file, webapp script and script managers, then
 * the HTTP engine when the net path is chosen, and finally the DAO factory. destroy shuts down the
 * engine, then saves and destroys the sessions. The static getters read one key from the "server"
 * section or from a named section and convert it with ConvIniParam.
 */
package org.seltanex.comet.httpd.engine;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.httpd.engine.comet.CometManager;
import org.seltanex.comet.httpd.engine.errors.HttpdErrorPageManager;
import org.seltanex.comet.httpd.engine.script.WebAppScriptFactory;
import org.seltanex.comet.httpd.engine.script.dao.DaoFactory;
import org.seltanex.comet.httpd.engine.session.HttpdSessionManager;
import org.seltanex.comet.net.ssl.SslOption;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * 各エンジンの起動.
 */
public class StartupHttpdEngine {
	private static final Log LOG = LogFactory.getLog(StartupHttpdEngine.class);

	/** ベースセクション名. */
	private static final String BASE_SECTION = "server";

	/** NETセクション名. */
	private static final String NET_SECTION = "net";

	/** PROXYセクション名. */
	private static final String PROXY_SECTION = "proxy";

	/**
	 * Only static members are used, so no instance is created.
	 */
	private StartupHttpdEngine() {
	}

	/**
	 * 初期処理.
	 * 
	 * @param path
	 *            ワークディレクトリパスを設定.
	 */
	public static final void init(String path) throws Exception {
		// A null or blank path is rejected; the trimmed value is assigned back before it is
		// resolved to a full path.
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// ワークディレクトリのフルパスを取得.
		path = FileUtil.getFullPath(path);

		final GlobalManager nm = GlobalManager.getInstance();
		// conf is dereferenced in getTime without a null check, so the configuration must be
		// registered before init runs.
		final IniFile conf = (IniFile) nm.get("CONFIG_MANAGER");

		// エラーページ管理.
		LOG.info("$$$ ErrorManager .... [START]");
		HttpdErrorPageManager errors = new HttpdErrorPageManager(path);
		nm.put("ERROR_PAGE_MANAGER", errors);
		LOG.info("$$$ ErrorManager .... [END]");

		// セッションマネージャ.
		LOG.info("$$$ SessionManager .... [START]");
		// A session-timeout of 0 or less selects the no-argument constructor instead of an
		// explicit timeout.
		long time = getTime(conf, "session-timeout");
		HttpdSessionManager sessions = null;
		if (time <= 0L) {
			sessions = new HttpdSessionManager();
		} else {
			sessions = new HttpdSessionManager(time);
		}
		try {
			// Sessions are restored from the same ".session" name that destroy writes; a load
			// failure is only logged and startup continues.
			sessions.loadSession(".session");
		} catch (Exception e) {
			LOG.error(e);
		}
		nm.put("SESSION_MANAGER", sessions);
		LOG.info("$$$ SessionManager .... [END]");

		// コメット管理.
		LOG.info("$$$ CometManager .... [START]");
		// The same rule applies to comet-pool: a value of 0 or less falls back to the no-argument
		// constructor.
		int length = getNumber(conf, "comet-pool");
		CometManager comet = null;
		if (length <= 0) {
			comet = new CometManager();
		} else {
			comet = new CometManager(length);
		}
		nm.put("COMET_MANAGER", comet);
		LOG.info("$$$ CometManager .... [poolSize:" + comet.getPoolSize() + "]");
		LOG.info("$$$ CometManager .... [END]");

		// パブリック管理.
		LOG.info("$$$ PublicManager .... [START]");
		// Given the same full work path, so files are served from its "public/" subfolder.
		HttpdPublicManager pubMan = new HttpdPublicManager(path);
		nm.put("PUBLIC_PAGE_MANAGER", pubMan);
		LOG.info("$$$ PublicManager .... [END]");

		// Webappスクリプト管理実行マネージャ.
		LOG.info("$$$ WebAppScriptFactory .... [START]");
		WebAppScriptFactory webAppFactory = new WebAppScriptFactory(path);
		nm.put("WEBAPP_FACTORY", webAppFactory);
		LOG.info("$$$ WebAppScriptFactory .... [END]");

		// スクリプト管理実行マネージャ.
		LOG.info("$$$ ScriptManager .... [START]");
		HttpdScriptManager scripts = new HttpdScriptManager(path);
		nm.put("APPLICATION_PAGE_MANAGER", scripts);
		LOG.info("$$$ ScriptManager .... [END]");

		// HTTPD(server)起動.

		// サーバ起動実行フラグ.
		boolean netFlag = getBoolean(conf, NET_SECTION, "flag");
		boolean proxyFlag = getBoolean(conf, PROXY_SECTION, "flag");
		// When neither flag is set, the net engine is started. proxyFlag only affects this
		// default; no proxy engine is created in this method.
		if (!netFlag && !proxyFlag) {
			// どちらも指定されていない場合は、NETとする.
			netFlag = true;
		}

		// NETの場合.
		if (netFlag == true) {
			LOG.info("$$$ HttpdEngine(NET) .... [START]");
			int max = getNumber(conf, NET_SECTION, "max-connect");
			int poolLen = getNumber(conf, NET_SECTION, "max-pool");
			int port = getNumber(conf, NET_SECTION, "server-port");
			InetAddress addr = getInetAddress(conf, NET_SECTION,
				"server-address");
			// Missing or non-positive values fall back to fixed defaults, e.g. an unset
			// server-port gives port 3333, max-connect 100 and max-pool 500.
			if (max <= 0) {
				max = 100;
			}
			if (poolLen <= 0) {
				poolLen = 500;
			}
			if (port <= 0) {
				port = 3333;
			}
			// A null SslOption means SSL is off, as the log line below reports.
			SslOption sslOpt = SslOption.create(conf);

			LOG.info("$$$ HttpdEngine(NET) .... [max:" + max + " pool:"
				+ poolLen + " port:" + port + " addr:" + addr + "]");
			if (sslOpt == null) {
				LOG.info("$$$ HttpdEngine(NET) .... SSLは無効.");
			} else {
				LOG.info("$$$ HttpdEngine(NET) .... [SSL={" + sslOpt.toString() + "}]");
			}

			HttpdEngine engine = new HttpdEngine(sslOpt, max, poolLen, port, addr);
			// Stored under "HTTPD", the key destroy looks up to stop the engine.
			nm.put("HTTPD", engine);
			LOG.info("$$$ HttpdEngine(NET) .... [END]");
		}

		// ORマッパー管理実行マネージャ.
		LOG.info("$$$ DaoFactory .... [START]");
		// The DAO factory is created whatever the net flag is.
		DaoFactory daoFactory = new DaoFactory();
		nm.put("DAO_FACTORY", daoFactory);
		LOG.info("$$$ DaoFactory .... [END]");
	}

	/**
	 * 破棄.
	 */
	public static final void destroy() {
		GlobalManager nm = GlobalManager.getInstance();

		// The engine is stopped first, so sessions are saved only after the server has stopped.
		LOG.info("$$$ (Destroy) HttpdEngine .... [START]");
		HttpdEngine engine = (HttpdEngine) nm.get("HTTPD");
		if (engine != null) {
			try {
				// Exceptions from the engine are ignored so the session save below still runs.
				engine.destroy();
			} catch (Exception e) {
			}
		}
		LOG.info("$$$ (Destroy) HttpdEngine .... [END]");

		LOG.info("$$$ (Destroy) SessionManager .... [START]");
		HttpdSessionManager sessions = (HttpdSessionManager) nm
			.get("SESSION_MANAGER");
		if (sessions != null) {
			try {
				// A save failure is logged, and destroy is still attempted afterwards.
				sessions.saveSession(".session");
			} catch (Exception e) {
				LOG.error("error", e);
			}
			try {
				sessions.destroy();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 指定ベースセクション情報から時間を取得.
	 * 
	 * @param conf
	 * @param key
	 * @return
	 */
	protected static final long getTime(IniFile conf, String key) {
		// Reads the key from the "server" section and converts it to a long.
		return ConvIniParam.getLong(conf.get(BASE_SECTION, key, 0));
	}

	/**
	 * 指定セクション情報から時間を取得.
	 * 
	 * @param conf
	 * @param section
	 * @param key
	 * @return
	 */
	protected static final long getTime(IniFile conf, String section, String key) {
		// The same conversion as above, for a caller-chosen section.
		return ConvIniParam.getLong(conf.get(section, key, 0));
	}

	/**
	 * 指定ベースセクション情報からbooleanを取得.
	 * 
	 * @param conf
	 * @param key
	 * @return
	 */
	protected static final boolean getBoolean(IniFile conf, String key) {
		return ConvIniParam.getBoolean(conf.get(BASE_SECTION, key, 0));
	}

	/**
	 * 指定セクション情報からbooleanを取得.
	 * 
	 * @param conf
	 * @param section
	 * @param key
	 * @return
	 */
	protected static final boolean getBoolean(IniFile conf, String section, String key) {
		// Used by init for the "flag" keys of the "net" and "proxy" sections.
		return ConvIniParam.getBoolean(conf.get(section, key, 0));
	}

	/**
	 * 指定ベースセクション情報から数値を取得.
	 * 
	 * @param conf
	 * @param key
	 * @return
	 */
	protected static final int getNumber(IniFile conf, String key) {
		return ConvIniParam.getInt(conf.get(BASE_SECTION, key, 0));
	}

	/**
	 * 指定セクション情報から数値を取得.
	 * 
	 * @param conf
	 * @param section
	 * @param key
	 * @return
	 */
	protected static final int getNumber(IniFile conf, String section, String key) {
		// Used by init for the net section's connection, pool and port settings, whose
		// non-positive results are replaced by defaults.
		return ConvIniParam.getInt(conf.get(section, key, 0));
	}

	/**
	 * 指定ベースセクション情報からアドレスを取得.
	 * 
	 * @param conf
	 * @param key
	 * @return
	 */
	protected static final InetAddress getInetAddress(IniFile conf, String key) {
		return ConvIniParam.getInetAddress(conf.get(BASE_SECTION, key, 0));
	}
	
	/**
	 * 指定セクション情報からアドレスを取得.
	 * 
	 * @param conf
	 * @param section
	 * @param key
	 * @return
	 */
	protected static final InetAddress getInetAddress(IniFile conf, String section, String key) {
		// Supplies the net engine's bind address from "server-address"; init logs the result
		// without any fallback.
		return ConvIniParam.getInetAddress(conf.get(section, key, 0));
	}
}
