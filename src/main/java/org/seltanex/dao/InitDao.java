package org.seltanex.dao;

import org.seltanex.conf.Config;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.dao.dbms.RecordFactory;

/**
 * Daoの初期化.
 * <pre>
 * [dbms]
 *   driver = org.mariadb.jdbc.Driver
 *   url = jdbc:mariadb://127.0.0.1:3306/test
 *   user = root
 *   passwd =
 *   max = 10
 *   checksql = SELECT 1
 *   autoCommit = false
 *   debug = false
 * </pre>
 */
public class InitDao {

	// セクション名.
	private static final String SECTION = "dbms";

	/**
	 * コンストラクタ.
	 */
	private InitDao() {
	}

	/**
	 * [dbms]セクションからコネクションプールを生成し、{@link DaoSessionFactory}に設定.
	 *
	 * @param config
	 *            設定情報.
	 * @throws Exception
	 *             例外.
	 */
	public static final void init(Config config) throws Exception {
		// A missing key yields null text, -1 for max (which keeps the pool default) and false for
		// both flags. Only the first value of each key is read.
		RecordFactory factory = new RecordFactory(
			config.get(SECTION, "driver", 0),
			config.get(SECTION, "url", 0),
			config.get(SECTION, "user", 0),
			config.get(SECTION, "passwd", 0),
			ConvIniParam.getInt(config.get(SECTION, "max", 0)),
			config.get(SECTION, "checksql", 0),
			config.getBoolean(SECTION, "autoCommit", 0),
			config.getBoolean(SECTION, "debug", 0));
		// Set only after construction succeeds; if the constructor throws, the previous factory
		// stays in place.
		DaoSessionFactory.getInstance().setRecordFactory(factory);
	}
}
