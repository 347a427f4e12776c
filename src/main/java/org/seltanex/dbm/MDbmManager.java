/*
 * Holds one process-wide engine opened on one directory and hands out transaction handles that all
 * share it and one commit lock. open builds the hash file, key file and sector files under the
 * directory and must run before getMDbm. close stops a registered server before destroying the
 * engine.
 */
package org.seltanex.dbm;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dbm.engine.MDbmEngine;
import org.seltanex.dbm.engine.MHash;
import org.seltanex.dbm.engine.MKey;
import org.seltanex.dbm.engine.MSctArray;
import org.seltanex.dbm.engine.MValue;
import org.seltanex.dbm.service.MDbmServerService;
import org.seltanex.util.FileUtil;

/**
 * MDBMマネージャ.
 */
public class MDbmManager {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(MDbmManager.class);

	/** Hashファイル名. **/
	private static final String HASH_FILE = "mdbm.hash";

	/** Keyファイル名. **/
	private static final String KEY_FILE = "mdbm.key";

	/** シングルトン. **/
	private static final MDbmManager SNGL = new MDbmManager();

	// エンジン.
	private MDbmEngine engine = null;

	// ディレクトリ名.
	private String directory = null;

	// MDBMサーバ.
	private MDbmServerService server = null;

	// コミット排他用.
	private final Object commitSync = new Object();

	/**
	 * コンストラクタ.
	 */
	private MDbmManager() {
	}

	/**
	 * オブジェクトを取得.
	 *
	 * @return MDbmManager オブジェクトが返されます.
	 */
	public static final MDbmManager getInstance() {
		return SNGL;
	}

	/**
	 * オープン.
	 *
	 * ディレクトリ内に既存のファイルがある場合は、その内容で開きます.
	 *
	 * @param dir
	 *            ディレクトリ名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void open(String dir) throws Exception {
		// The directory name is trimmed; null or blank is rejected.
		if (dir == null || (dir = dir.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Reopening is allowed once the engine is null or no longer usable.
		if (!isClose()) {
			throw new IOException("MDbmは既にオープンされています");
		}
		// The returned path is joined directly with the file names below.
		dir = FileUtil.mkdirs(dir);
		MHash hash = new MHash(dir + HASH_FILE);
		MKey key = new MKey(hash, dir + KEY_FILE);
		engine = new MDbmEngine(key, new MValue(new MSctArray(dir)));
		directory = dir;
		LOG.info("*** MDBM open:" + dir);
	}

	/**
	 * クローズ.
	 *
	 * サーバが設定されている場合は、先にサーバを停止します.
	 */
	public void close() {
		MDbmServerService s;
		MDbmEngine e;
		// Fields are swapped out under the lock and teardown runs outside it, so isClose reports
		// closed at once and other synchronized calls are not held while the server and engine
		// stop.
		synchronized (this) {
			s = server;
			e = engine;
			server = null;
			engine = null;
		}
		if (s != null) {
			s.destroy();
		}
		if (e != null) {
			e.destroy();
			// directory is not cleared, so the log shows the last opened directory.
			LOG.info("*** MDBM close:" + directory);
		}
	}

	/**
	 * クローズしているかチェック.
	 *
	 * @return boolean [true]の場合、クローズしています.
	 */
	public synchronized boolean isClose() {
		return engine == null || !engine.isUse();
	}

	/**
	 * MDBMハンドルを取得.
	 *
	 * @param write
	 *            [true]の場合、書き込み可能なハンドルを取得します.
	 * @return MDbm MDBMハンドルが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized MDbm getMDbm(final boolean write) throws Exception {
		if (isClose()) {
			throw new IOException("MDbmマネージャは停止しています");
		}
		// Every handle receives the same commitSync, so commits from different handles run one at
		// a time.
		return new MDbmImpl(engine, directory, write, commitSync);
	}

	/**
	 * MDBMサーバを設定.
	 *
	 * @param server
	 *            MDBMサーバを設定します.
	 */
	public synchronized void setServer(final MDbmServerService server) {
		this.server = server;
	}
}
