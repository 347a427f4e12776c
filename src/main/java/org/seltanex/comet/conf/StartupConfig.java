/*
 * Builds the server's startup state from a base directory. It resolves the conf/ folder and reads
 * base.conf, then loads the mime, mail and package files and every extra config that base.conf
 * lists. Each result is registered in the GlobalManager singleton under a fixed key. The merged
 * IniFile then drives the optional RDBMS record factory, the mdbm directory and its optional
 * network service, and the cache script list. Users come from a file or else from a database
 * table, and an HttpdAuthManager is built only once a users manager is registered. destroy()
 * closes mdbm and clears the record factory it reads back from the DBMS_POOL key that init stores.
 */
package org.seltanex.comet.conf;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.engine.auth.HttpdAuthManager;
import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.dao.DaoSessionFactory;
import org.seltanex.dao.InitDao;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.dbm.MDbmManager;
import org.seltanex.dbm.service.MDbmServerService;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * 起動時の設定読み込み.
 */
public class StartupConfig {

	// ログ出力
    private static final Log LOG = LogFactory.getLog(StartupConfig.class);
	
    // レコードのセクション.
	private static final String RECORD_SECTION = "dbms";
	
	
	// mdbmのセクション.
	private static final String MDBM_SECTION = "mdbm";
	
	// 個別定義ファイル名が省略された場合に付与する拡張子.
	private static final String CONF = ".conf";
	
	/**
	 * コンストラクタ.
	 */
	private StartupConfig() {}
	
	/**
	 * 初期情報をセットアップ.
	 * 
	 * @param path
	 * @throws Exception
	 */
	public static final void init(String path)throws Exception {
		// The path is trimmed inside the condition itself, so every later step uses the trimmed
		// value, and null or blank input fails before any file is opened.
		if(path == null || 
			(path = path.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// 動作パスを生成＆取得.
		String basePath = getPath(path);
		
		// 設定ファイルが格納されたルート配下を取得.
		path = basePath + "conf/";
		// The folder is turned into a full path ending in FileUtil.FILE_SPACE, so the file names
		// below are appended directly.
		path = FileUtil.getFullPath(path) + FileUtil.FILE_SPACE;
		
		// ベース設定を取得.
		BaseConfig conf = getBaseConfig(path);
		
		// グローバルマネージャを取得.
		GlobalManager nm = GlobalManager.getInstance();
		
		// mime情報.
		LOG.info("@@@ MimeType ... [START]");
		// A name of "mime" becomes conf-path + "mime.conf", while a name already ending in ".conf"
		// is kept as is; the mail, packages and users entries follow the same rule.
		String mime = path + conf.getMimes();
		if(!mime.endsWith(CONF)) {
			mime = mime + CONF;
		}
		MimeConfig mimeType = new MimeConfig();
		// The file is opened before it is registered, so an exception here stops init and leaves
		// every later key unset.
		mimeType.open(mime);
		nm.put("MIME_TYPE", mimeType);
		LOG.info("@@@ MimeType ... [END]");
		
		// mail情報.
		LOG.info("@@@ Mail-Config ... [START]");
		String mail = path + conf.getMail();
		if(!mail.endsWith(CONF)) {
			mail = mail + CONF;
		}
		MailConfig mailConfig = new MailConfig();
		mailConfig.open(mail);
		nm.put("MAIL_CONFIG", mailConfig);
		LOG.info("@@@ Mail-Config ... [END]");
		
		// パッケージ情報.
		LOG.info("@@@ packages ... [START]");
		String packages = path + conf.getPackages();
		if(!packages.endsWith(CONF)) {
			packages = packages + CONF;
		}
		PackagesConfig packagesConf = new PackagesConfig();
		packagesConf.open(packages);
		nm.put("PACKAGES_MANAGER", packagesConf);
		LOG.info("@@@ packages ... [END]");
		
		// 各種コンフィグ読み込み.
		LOG.info("@@@ read-Conf ... [START]");
		// Every config file named in base.conf is merged into one IniFile, and the dbms, mdbm and
		// cacheScript sections are read from this object.
		IniFile config = getEnhancingConfigs(conf, path);
		nm.put("CONFIG_MANAGER", config);
		LOG.info("@@@ read-Conf ... [END]");
		
		// Dbms[RDBMS]読み込み.
		LOG.info("@@@ Record ... [START]");
		// Passing true sends the connection report to LOG instead of System.out; the result is
		// null when the dbms flag is off.
		RecordFactory recordFactory = getRecordFactory(true, config);
		// mdbm初期化.
		LOG.info("@@@ mdbm ... [START]");
		// The mdbm directory is opened here even when its network service is disabled.
		createMDbm(true, config);
		LOG.info("@@@ mdbm ... [END]");
		// DBMS_POOL is registered only when the dbms flag produced a factory, and destroy() relies
		// on this key.
		if(recordFactory != null) {
			nm.put("DBMS_POOL", recordFactory);
		}
		LOG.info("@@@ Record ... [END]");
		
		// キャッシュスクリプト.
		LOG.info("@@@ cacheScript ... [START]");
		CacheScriptManager cacheScriptManager = getCacheScriptManager(config);
		if(cacheScriptManager != null) {
			nm.put("SCRIPT_CACHE_MANAGER", cacheScriptManager);
		}
		LOG.info("@@@ cacheScript ... [END]");
		
		
		// 認証ユーザ情報.
		LOG.info("@@@ AuthUsers ... [START]");
		// File-based users win; the database entry is consulted only when the users entry is null
		// or blank.
		String auth;
		// ファイルベースの認証情報.
		if((auth = conf.getUsers()) != null &&
			(auth = auth.trim()).length() > 0) {
			if(!auth.endsWith(CONF)) {
				auth = auth + CONF;
			}
			AuthUsersByConfig authUser = new AuthUsersByConfig();
			authUser.open(path + auth);
			nm.put("USERS_MANAGER", authUser);
			LOG.info("@@@ AuthUsers ... [ByFile]");
			
		// データベースベースの認証情報.
		} else if((auth = conf.getDbUsers()) != null &&
			(auth = auth.trim()).length() > 0) {
			if(!auth.endsWith(CONF)) {
				auth = auth + CONF;
			}
			DbAuthUsers dbauth = new DbAuthUsers();
			// The database auth file supplies the table, the user and password columns, and the
			// reload time.
			dbauth.open(path + auth);
			
			// recordFactory is null when the dbms section's flag is off, and it is passed here
			// unchanged.
			AuthUserByDatabase authUser = new AuthUserByDatabase(recordFactory,
				dbauth.getTable(), dbauth.getUserColumn(), dbauth.getPasswdColumn(),
				dbauth.getReloadTime());
			nm.put("USERS_MANAGER", authUser);
			LOG.info("@@@ AuthUsers ... [ByDB]");
		}
		// 認証情報がない場合.
		if(nm.get("USERS_MANAGER") == null) {
			LOG.info("@@@ AuthUsers ... [NOT]");
		}
		LOG.info("@@@ AuthUsers ... [END]");

		// 認証情報が正しく設定された場合のみ、認証マネージャを使用可能にする.
		LOG.info("@@@ AuthManager ... [START]");
		// The auth resources live in application/ under the base path, not in conf/.
		if(nm.get("USERS_MANAGER") != null) {
			// 認証情報が設定された場合は、認証リソースを読み込む.
			path = basePath + "application/";
			path = FileUtil.getFullPath(path) + FileUtil.FILE_SPACE;
			
			HttpdAuthManager authManager = new HttpdAuthManager();
			authManager.create(path);
			nm.put("AUTH_MANAGER", authManager);
			LOG.info("@@@ AuthManager ... [END]");
		}else {
			LOG.info("@@@ AuthManager ... [NOT]");
		}
	}
	
	/**
	 * アプリケーション終了に含まれる設定情報の削除.
	 * 
	 */
	public static final void destroy() {
		// グローバルマネージャを取得.
		GlobalManager nm = GlobalManager.getInstance();
		
		// mdbm終了.
		LOG.info("@@@ (Destroy) mdbm ... [START]");
		// mdbm is closed before the database pool is cleared, the reverse of the order in which
		// init opened them.
		MDbmManager.getInstance().close();
		LOG.info("@@@ (Destroy) mdbm ... [END]");
		
		// dbms接続終了.
		LOG.info("@@@ (Destroy) Record ... [START]");
		RecordFactory recordFactory = (RecordFactory)nm.get("DBMS_POOL");
		// The factory is absent when the dbms flag was off or init never stored it, and that case
		// is skipped.
		if(recordFactory != null) {
			try {
				recordFactory.clear();
			} catch(Exception oe) {
				// A failure while clearing is logged and swallowed, so destroy() still finishes.
				LOG.error("error", oe);
			}
		}
		LOG.info("@@@ (Destroy) Record ... [END]");
	}
	
	/**
	 * パス取得.
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static final String getPath(String path) throws Exception {
		// ファイルパスの生成.
		if(!path.endsWith("\\") && !path.endsWith("/")) {
			// A separator is added only when missing, so "/opt/app" and "/opt/app/" both end up as
			// "/opt/app/" before the full path is taken.
			path = path + "/";
		}
		path = FileUtil.getFullPath(path) + FileUtil.FILE_SPACE;
		return path;
	}
	
	/**
	 * ベース設定関連を取得.
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static final BaseConfig getBaseConfig(String path)throws Exception {
		BaseConfig conf = new BaseConfig();
		// The base file name is fixed; the other file names come from inside it.
		conf.open(path + "base.conf");
		return conf;
	}
	
	/**
	 * 設定ファイルを読み込む.
	 * 
	 * @param out
	 * @param path
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static final boolean readConfig(IniFile out, String path, String name)
		throws Exception {
		// config名称が有効な場合.
		if(name != null && (name = name.trim()).length() > 0) {
			// confの拡張子が省略されている場合は付与.
			if(!name.endsWith(CONF)) {
				// For example, "  db " is trimmed to "db" and read as path + "db.conf"; a null or
				// blank name reads nothing and returns false.
				name = name + CONF;
			}
			// addOpen adds the file to the IniFile passed in, so repeated calls collect every file
			// into one object.
			out.addOpen(path + name);
			return true;
		}
		return false;
	}
	
	/**
	 * 機能拡張で使われる設定ファイルの情報を取得.
	 * 
	 * @param base
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static final IniFile getEnhancingConfigs(BaseConfig base, String path)
		throws Exception {
		// Indexes run from 0 to size-1, and blank names are skipped before readConfig, which trims
		// them again.
		int i;
		int len = base.size();
		String name;
		IniFile ret = new IniFile();
		for(i = 0; i < len; i ++){
			name = base.getConfig(i);
			// config名称が有効な場合.
			if(name != null && (name = name.trim()).length() > 0) {
				// ファイルを読み込む.
				readConfig(ret, path, name);
			}
		}
		return ret;
	}
	
	/**
	 * レコードファクトリ設定を取得.
	 */
	public static final RecordFactory getRecordFactory(boolean mode, IniFile config)
		throws Exception {
		// dbms接続が有効の場合のみ.
		if(ConvIniParam.getBoolean(config.get(RECORD_SECTION, "flag", 0))) {
			// レコードファクトリオプションを取得.
			boolean debug = ConvIniParam.getBoolean(config.get(RECORD_SECTION, "debug", 0));
			// Each setting is the first value (index 0) of its key in the dbms section, taken as a
			// raw string; only debug is turned into a boolean.
			String adapter = config.get(RECORD_SECTION, "adapter", 0);
			String driver = config.get(RECORD_SECTION, "driver", 0);
			String url = config.get(RECORD_SECTION, "url", 0);
			String max = config.get(RECORD_SECTION, "max", 0);
			String checksql = config.get(RECORD_SECTION, "checksql", 0);
			String user = config.get(RECORD_SECTION, "user", 0);
			String autoCommit = config.get(RECORD_SECTION, "autoCommit", 0);

			// When mode is true the details go to the log, and only if info level is enabled;
			// otherwise they go to standard output.
			if(mode) {
				if(LOG.isInfoEnabled()) {
					LOG.info("*** connect database [START]");
					LOG.info("debug:" + debug);
					LOG.info("adapter:" + adapter);
					LOG.info("driver:" + driver);
					LOG.info("url:" + url);
					LOG.info("max:" + max);
					LOG.info("checksql:" + checksql);
					// The user line is printed only when the user is non-blank.
					if(user != null && user.trim().length() > 0) {
						LOG.info("user:" + user);
					}
					LOG.info("autoCommit:" + autoCommit);
					LOG.info("*** connect database [END]");
				}
			} else {
				System.out.println("*** connect database [START]");
				System.out.println("debug:" + debug);
				System.out.println("adapter:" + adapter);
				System.out.println("driver:" + driver);
				System.out.println("url:" + url);
				System.out.println("max:" + max);
				System.out.println("checksql:" + checksql);
				if(user != null && user.trim().length() > 0) {
					System.out.println("user:" + user);
				}
				System.out.println("autoCommit:" + autoCommit);
				System.out.println("*** connect database [END]");
			}
			// DAOを初期化.
			InitDao.init(config.getConfig());
			// レコードファクトリーを返す.
			return DaoSessionFactory.getInstance().getRecordFactory();
		}
		// The disabled case still reports itself through the channel that mode selects, then
		// returns null.
		if(mode) {
			LOG.info("*** RDBMSコネクションは無効設定です...");
		} else {
			System.out.println("*** RDBMSコネクションは無効設定です...");
		}
		return null;
	}
	
	/**
	 * MDbmを生成.
	 * @param config
	 */
	public static final void createMDbm(boolean mode, IniFile config)
		throws Exception {
		// The service flag stays false unless a non-blank directory is configured.
		boolean flag = false;
		// mdbmディレクトリ.
		String name = config.get(MDBM_SECTION, "directory", 0);
		if(name != null && (name = name.trim()).length() > 0) {
			flag = ConvIniParam.getBoolean(config.get(MDBM_SECTION, "flag", 0));
		} else {
			// A blank or missing directory falls back to "mdbm", and the service flag is forced
			// off whatever its key says.
			name = "mdbm";
			flag = false;
		}
		// mdbmディレクトリを割り当て.
		MDbmManager.getInstance().open(name);
		// mdbmサービスの設定.
		if(mode && flag) {
			// These bind settings are read only when the service is enabled and mode is true.
			InetAddress addr = ConvIniParam.getInetAddress(config.get(MDBM_SECTION, "bind-addr", 0));
			int port = ConvIniParam.getInt(config.get(MDBM_SECTION, "bind-port", 0));
			int max = ConvIniParam.getInt(config.get(MDBM_SECTION, "max", 0));
			int pool = ConvIniParam.getInt(config.get(MDBM_SECTION, "pool", 0));
			// Any negative port is clamped to -1; for example, -5 becomes -1.
			if(port <= -1) {
				port = -1;
			}
			// mdbmサービスを起動.
			MDbmServerService server = new MDbmServerService(addr, port, max, pool);
			// The started service is attached to the same MDbmManager singleton whose close()
			// destroy() calls.
			MDbmManager.getInstance().setServer(server);
			
			if(mode) {
				LOG.info("*** MDBM Option ***");
				LOG.info(" bindAddr :" + server.getInetAddress().getHostAddress());
				LOG.info(" bindPort :" + server.getLocalPort());
			} else {
				System.out.println("*** MDBM Option ***");
				System.out.println(" bindAddr :" + server.getInetAddress().getHostAddress());
				System.out.println(" bindPort :" + server.getLocalPort());
			}
		} else if(mode) {
			// This branch covers a disabled service when mode is true; the next covers any case
			// with mode false.
			LOG.info("*** MDBMサーバ接続は無効設定です...");
		} else {
			System.out.println("*** MDBMサーバ接続は無効設定です...");
		}
	}
	
	/**
	 * CacheScriptManagerを生成.
	 * 
	 * @param config
	 * @return
	 * @throws Exception
	 */
	public static final CacheScriptManager getCacheScriptManager(
		IniFile config) throws Exception {
		// A manager is always returned, and it is empty when no script entries exist.
		CacheScriptManager cman = new CacheScriptManager();
		// Every value of the "script" key in the cacheScript section is collected, not only the
		// first.
		String[] names = config.getAll("cacheScript", "script");
		if(names == null || names.length <= 0) {
			return cman;
		}
		String name;
		int len = names.length;
		for(int i = 0; i < len; i ++) {
			if((name = names[i]) != null &&
				(name = name.trim()).length() > 0) {
				// Entries are trimmed before they are added, and null or blank entries are
				// dropped.
				cman.add(name);
			}
		}
		return cman;
	}
}
