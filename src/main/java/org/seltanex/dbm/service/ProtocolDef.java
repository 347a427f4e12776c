/*
 * Holds the shared numeric constants of the DBM wire protocol: the default service and shutdown
 * ports, two header offsets, the request kind codes and the result kind codes. The class cannot be
 * instantiated.
 */
package org.seltanex.dbm.service;

/**
 * プロトコル定義.
 */
@SuppressWarnings("unused")
public class ProtocolDef {
	
	/** サービスポート番号. **/
	public static final int BIND_PORT = 3953;
	
	/** シャットダウンポート番号. **/
	public static final int SHUTDOWN_PORT = 3963;

	/**
	 * 送信時のヘッダオフセット.
	 */
	public static final int OFFSET = 4;

	/**
	 * 送信時のオフセット.
	 */
	public static final int SEND_OFFSET = 8;

	// 処理方式.
	// [通常処理].
	public static final int SEND_CLOSE = 0x01;
	public static final int SEND_COMMIT = 0x02;
	public static final int SEND_ROLLBACK = 0x03;
	public static final int SEND_TRANSACTOIN = 0x04;

	// [メイン処理]
	public static final int SEND_PUT = 0x11;
	/**
	 * Single-entry operations use one-byte codes 0x11 to 0x14, apart from the general codes 0x01
	 * to 0x04 above.
	 */
	public static final int SEND_REMOVE = 0x12;
	public static final int SEND_GET = 0x13;
	public static final int SEND_CONTAINS = 0x14;

	/**
	 * The two-byte codes in the 0x01xx range cover size, directory and key queries, and 0x0201
	 * starts a separate utility range.
	 */
	public static final int SEND_SIZE = 0x0101;
	public static final int SEND_DIRECTORY = 0x0102;

	/**
	 * Result codes reuse values that some request codes also use: RESULT_SUCCESS and SEND_CLOSE
	 * are both 0x01, and RESULT_DATA and SEND_PUT are both 0x11. A code therefore has meaning only
	 * once it is known to be a request or a result.
	 */
	public static final int SEND_INIT_KEY = 0x0103;
	public static final int SEND_HAS_KEY = 0x0104;
	public static final int SEND_GET_KEY = 0x0105;

	// [ユーティリティ]
	public static final int SEND_SEQUENCE_ID = 0x0201;

	// 結果が成功であることを意味する.
	public static final int RESULT_SUCCESS = 0x01;

	// 結果がエラーを意味する.
	public static final int RESULT_ERROR = 0x02;

	// 結果がBool値であることを意味する.
	public static final int RESULT_BOOL = 0x10;

	// 結果が通常データであることを意味する
	public static final int RESULT_DATA = 0x11;

	// 結果がKey情報であることを意味する.
	public static final int RESULT_KEY = 0x12;

	// 結果がサイズであることを意味する( size, directory ).
	public static final int RESULT_SIZE = 0x13;

	// 結果ID情報であることを意味する.
	public static final int RESULT_ID = 0x14;

	/**
	 * コンストラクタ.
	 */
	private ProtocolDef() {
	}
}
