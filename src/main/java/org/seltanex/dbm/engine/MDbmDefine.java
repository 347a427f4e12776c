package org.seltanex.dbm.engine;

/**
 * 定義.
 */
public class MDbmDefine {

	// バージョン.
	public static final String VERSION = "b1.13";

	/**
	 * シーケンスID取得の最大値.
	 */
	public static final int MAX_SEQUENCE_ID = 64;

	/**
	 * セクタヘッダ長.
	 */
	public static final int SECTOR_HEADER = 12;

	/**
	 * ログ出力モード.
	 */
	public static boolean OUT_MODE = true;

	/**
	 * ハッシュビット数を定義したプロパティ名.
	 */
	public static final String HASH_PROPERTY = "mdbm.hash";

	/**
	 * ハッシュビット数のデフォルト値.
	 */
	public static final int DEF_HASH = 20;

	/**
	 * ハッシュビット数の最小値.
	 */
	public static final int MIN_HASH = 8;

	/**
	 * ハッシュビット数の最大値.
	 */
	public static final int MAX_HASH = 26;

	/**
	 * 1ファイルあたりのセクタ数を定義したプロパティ名.
	 */
	public static final String ONE_FILE_SECTOR_PROPERTY = "mdbm.sector.file";

	/**
	 * 1ファイルあたりのセクタ数のデフォルト値.
	 */
	public static final int DEF_ONE_FILE_SECTOR = ((300000 + 200000));

	/**
	 * 1ファイルあたりのセクタ数の最小値.
	 */
	public static final int MIN_ONE_FILE_SECTOR = ((1000 + 9000));

	/**
	 * 1ファイルあたりのセクタ数の最大値.
	 */
	public static final int MAX_ONE_FILE_SECTOR = ((1500000 + 2000000));

	/**
	 * セクタサイズを定義したプロパティ名.
	 */
	public static final String ONE_SECTOR_PROPERTY = "mdbm.sector";

	/**
	 * セクタサイズのデフォルト値.
	 */
	public static final int DEF_ONE_SECTOR = 500;

	/**
	 * セクタサイズの最小値.
	 */
	public static final int MIN_ONE_SECTOR = ((30 * 8) + 3);

	/**
	 * セクタサイズの最大値.
	 */
	public static final int MAX_ONE_SECTOR = ((510 * 8) + 4);

	/**
	 * 非同期書き込みスレッド数のプロパティを定義した項目.
	 */
	public static final String ASYNC_WRITE_THREAD_PROPERTY = "mdbm.async";

	/**
	 * 非同期処理デフォルトサイズ.
	 */
	public static final int DEF_ASYNC_WRITE = 15;

	/**
	 * 非同期処理最小値.
	 */
	public static final int MIN_ASYNC_WRITE = 3;

	/**
	 * 非同期最大値.
	 */
	public static final int MAX_ASYNC_WRITE = 50;

	/**
	 * 非同期書き込みで強制的にFullSyncを実行する件数を定義したプロパティ名.
	 */
	public static final String FULL_SYNC_SIZE_PROPERTY = "mdbm.async.full";

	/**
	 * FullSync件数のデフォルト値.
	 */
	public static final int DEF_FULL_SYNC_SIZE = 1024;

	/**
	 * FullSync件数の最小値.
	 */
	public static final int MIN_FULL_SYNC_SIZE = 64;

	/**
	 * FullSync件数の最大値.
	 */
	public static final int MAX_FULL_SYNC_SIZE = 32767;

	/**
	 * バッファを定義した項目.
	 */
	public static final String BUFFERS_SIZE_PROPERTY = "mdbm.buffers";

	/**
	 * デフォルトサイズ.
	 */
	public static final int DEF_BUFFERS_SIZE = 15;

	/**
	 * 最小数.
	 */
	public static final int MIN_BUFFERS_SIZE = 5;

	/**
	 * 最大数.
	 */
	public static final int MAX_BUFFERS_SIZE = 50;

}
