/*
 * Fixes six engine settings once, when the class is first loaded. For each setting it reads a JVM
 * system property, parses it as an int and clamps it to the MDbmDefine bounds. It falls back to
 * the MDbmDefine default when the property is absent or is not a number. The hash bit count
 * becomes a power-of-two size, and the per-file sector count is also floored to a multiple of
 * 10000. Each value is logged at debug level only when MDbmDefine.OUT_MODE is true and debug
 * logging is on.
 */
package org.seltanex.dbm.engine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 環境情報を定義しているクラス.
 */
public class MDbmEnv {
	/**
	 * ハッシュサイズ.
	 */
	public static final int HASH;

	/**
	 * 1ファイルあたりのセクタ数.
	 */
	public static final int ONE_SECTOR_BY_SECTOR_SIZE;

	/**
	 * 1セクタのサイズ.
	 */
	public static final int SECTOR;

	/**
	 * 非同期対象のスレッド数.
	 */
	public static final int ASYNC_WRITE_SIZE;

	/**
	 * 非同期書き込みで強制的にFullSyncを実行する件数.
	 */
	public static final int FULL_SYNC_SIZE;

	/**
	 * バッファサイズ.
	 */
	public static final int BUFFERS_SIZE;

	static {
		// ログオブジェクトを取得.
		final Log LOG = LogFactory.getLog(MDbmEnv.class);

		// バージョンを出力.
		if (MDbmDefine.OUT_MODE && LOG.isDebugEnabled()) {
			LOG.debug("## MDbm version:" + MDbmDefine.VERSION);
		}

		// ハッシュ対象のビット数
		int hashValue = MDbmDefine.DEF_HASH;

		// -Dmdbm.hash=nでJVMで設定可能.
		if (System.getProperty(MDbmDefine.HASH_PROPERTY) != null) {
			// A value equal to a bound is set to that bound as well, so the result lies in 8..26;
			// for example, 30 becomes 26 and 3 becomes 8.
			try {
				hashValue = Integer.parseInt(System.getProperty(MDbmDefine.HASH_PROPERTY));
				if (hashValue >= MDbmDefine.MAX_HASH) {
					hashValue = MDbmDefine.MAX_HASH;
				} else if (hashValue <= MDbmDefine.MIN_HASH) {
					hashValue = MDbmDefine.MIN_HASH;
				}
			} catch (Exception e) {
				// Integer.parseInt throws NumberFormatException on text such as "abc", which
				// resets the bit count to 20.
				hashValue = MDbmDefine.DEF_HASH;
			}
		}

		// ハッシュマスク変換.
		int hash = 0;
		// Maps n bits to the mask 2^n - 1, so 20 gives 1048575.
		switch (hashValue) {
		case 8:
			hash = 255;
			break;
		case 9:
			hash = 511;
			break;
		case 10:
			hash = 1023;
			break;
		case 11:
			hash = 2047;
			break;
		case 12:
			hash = 4095;
			break;
		case 13:
			hash = 8191;
			break;
		case 14:
			hash = 16383;
			break;
		case 15:
			hash = 32767;
			break;
		case 16:
			hash = 65535;
			break;
		case 17:
			hash = 131071;
			break;
		case 18:
			hash = 262143;
			break;
		case 19:
			hash = 524287;
			break;
		case 20:
			hash = 1048575;
			break;
		case 21:
			hash = 2097151;
			break;
		case 22:
			hash = 4194303;
			break;
		case 23:
			hash = 8388607;
			break;
		case 24:
			hash = 16777215;
			break;
		case 25:
			hash = 33554431;
			break;
		case 26:
			hash = 67108863;
			break;
		case 27:
			hash = 134217727;
			break;
		case 28:
			hash = 268435455;
			break;
		case 29:
			hash = 536870911;
			break;
		case 30:
			hash = 1073741823;
			break;
		case 31:
			hash = 2147483647;
			break;
		default:
			hash = 1048575;
			break;
		}
		// HASH is the mask plus one, that is 2^n, so the default of 20 bits gives 1048576.
		HASH = (hash + 1);
		if (MDbmDefine.OUT_MODE && LOG.isDebugEnabled()) {
			LOG.debug("## MDbmEnv.HASH:" + (hash + 1));
		}

		// 1ファイルあたりのセクタ数.
		int onsectorFilePoolSize = MDbmDefine.DEF_ONE_FILE_SECTOR;

		// -Dmdbm.sector.file=nでJVMで設定可能.
		if (System.getProperty(MDbmDefine.ONE_FILE_SECTOR_PROPERTY) != null) {
			try {
				onsectorFilePoolSize = Integer.parseInt(System.getProperty(MDbmDefine.ONE_FILE_SECTOR_PROPERTY));

				// Clamps to 10000..3500000; both bounds are multiples of 10000 and so survive the
				// flooring below.
				if (onsectorFilePoolSize >= MDbmDefine.MAX_ONE_FILE_SECTOR) {
					onsectorFilePoolSize = MDbmDefine.MAX_ONE_FILE_SECTOR;
				} else if (onsectorFilePoolSize <= MDbmDefine.MIN_ONE_FILE_SECTOR) {
					onsectorFilePoolSize = MDbmDefine.MIN_ONE_FILE_SECTOR;
				}

			} catch (Exception e) {
				onsectorFilePoolSize = MDbmDefine.DEF_ONE_FILE_SECTOR;
			}
		}

		// 10000単位で丸めます.
		onsectorFilePoolSize = (onsectorFilePoolSize / 10000) * 10000;

		// 最低数値を下回る場合は最低数値に設定.
		if (onsectorFilePoolSize <= MDbmDefine.MIN_ONE_FILE_SECTOR) {
			// The line above floors to a multiple of 10000, so 123456 becomes 120000 and the
			// default 500000 stays as it is; this check then holds the result at no less than
			// 10000.
			onsectorFilePoolSize = MDbmDefine.MIN_ONE_FILE_SECTOR;
		}

		// Each value is assigned once here as a static final, so later changes to the system
		// properties have no effect.
		ONE_SECTOR_BY_SECTOR_SIZE = onsectorFilePoolSize;
		if (MDbmDefine.OUT_MODE && LOG.isDebugEnabled()) {
			LOG.debug("## MDbmEnv.ONE_SECTOR_BY_SECTOR_SIZE:" + onsectorFilePoolSize);
		}

		// 1セクタのサイズを取得.
		int sector = MDbmDefine.DEF_ONE_SECTOR;

		// -Dmdbm.sector=nでJVMで設定可能.
		if (System.getProperty(MDbmDefine.ONE_SECTOR_PROPERTY) != null) {
			try {
				sector = Integer.parseInt(System.getProperty(MDbmDefine.ONE_SECTOR_PROPERTY));
				// Clamps the sector size to 243..4084, the values of the MDbmDefine expressions,
				// with 500 as the default.
				if (sector >= MDbmDefine.MAX_ONE_SECTOR) {
					sector = MDbmDefine.MAX_ONE_SECTOR;
				} else if (sector <= MDbmDefine.MIN_ONE_SECTOR) {
					sector = MDbmDefine.MIN_ONE_SECTOR;
				}
			} catch (Exception e) {
				sector = MDbmDefine.DEF_ONE_SECTOR;
			}
		}

		SECTOR = (sector);
		if (MDbmDefine.OUT_MODE && LOG.isDebugEnabled()) {
			LOG.debug("## MDbmEnv.SECTOR:" + sector);
		}

		// 非同期対象のスレッド数.
		int async = MDbmDefine.DEF_ASYNC_WRITE;

		// -Dmdbm.async=nでJVMで設定可能.
		if (System.getProperty(MDbmDefine.ASYNC_WRITE_THREAD_PROPERTY) != null) {
			try {
				async = Integer.parseInt(System.getProperty(MDbmDefine.ASYNC_WRITE_THREAD_PROPERTY));

				// Clamps to 3..50 with a default of 15, the same range M2Write applies to its
				// thread count.
				if (async >= MDbmDefine.MAX_ASYNC_WRITE) {
					async = MDbmDefine.MAX_ASYNC_WRITE;
				} else if (async <= MDbmDefine.MIN_ASYNC_WRITE) {
					async = MDbmDefine.MIN_ASYNC_WRITE;
				}
			} catch (Exception e) {
				async = MDbmDefine.DEF_ASYNC_WRITE;
			}
		}
		ASYNC_WRITE_SIZE = async;
		if (MDbmDefine.OUT_MODE && LOG.isDebugEnabled()) {
			LOG.debug("## MDbmEnv.ASYNC_WRITE_SIZE:" + ASYNC_WRITE_SIZE);
		}

		// FullSyncを実行する件数の定義.
		int fullSync = MDbmDefine.DEF_FULL_SYNC_SIZE;

		// -Dmdbm.async.full=nでJVMで設定可能.
		if (System.getProperty(MDbmDefine.FULL_SYNC_SIZE_PROPERTY) != null) {
			try {
				fullSync = Integer.parseInt(System.getProperty(MDbmDefine.FULL_SYNC_SIZE_PROPERTY));

				// Clamps to 64..32767 with a default of 1024; for example, 10 becomes 64.
				if (fullSync >= MDbmDefine.MAX_FULL_SYNC_SIZE) {
					fullSync = MDbmDefine.MAX_FULL_SYNC_SIZE;
				} else if (fullSync <= MDbmDefine.MIN_FULL_SYNC_SIZE) {
					fullSync = MDbmDefine.MIN_FULL_SYNC_SIZE;
				}
			} catch (Exception e) {
				fullSync = MDbmDefine.DEF_FULL_SYNC_SIZE;
			}
		}

		FULL_SYNC_SIZE = fullSync;
		if (MDbmDefine.OUT_MODE && LOG.isDebugEnabled()) {
			LOG.debug("## MDbmEnv.FULL_SYNC_SIZE:" + FULL_SYNC_SIZE);
		}

		// バッファ数.
		int buffers = MDbmDefine.DEF_BUFFERS_SIZE;

		// -Dmdbm.buffers=nでJVMで設定可能.
		if (System.getProperty(MDbmDefine.BUFFERS_SIZE_PROPERTY) != null) {
			try {
				buffers = Integer.parseInt(System.getProperty(MDbmDefine.BUFFERS_SIZE_PROPERTY));
				// Clamps to 5..50 with a default of 15.
				if (buffers >= MDbmDefine.MAX_BUFFERS_SIZE) {
					buffers = MDbmDefine.MAX_BUFFERS_SIZE;
				} else if (buffers <= MDbmDefine.MIN_BUFFERS_SIZE) {
					buffers = MDbmDefine.MIN_BUFFERS_SIZE;
				}
			} catch (Exception e) {
				buffers = MDbmDefine.DEF_BUFFERS_SIZE;
			}
		}

		BUFFERS_SIZE = buffers;

		if (MDbmDefine.OUT_MODE && LOG.isDebugEnabled()) {
			LOG.debug("## MDbmEnv.BUFFERS_SIZE:" + BUFFERS_SIZE);
		}

	}
}
