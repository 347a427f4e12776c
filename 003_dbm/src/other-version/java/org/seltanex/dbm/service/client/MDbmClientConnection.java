/*
 * Wraps a ClientConnector as a session-based key/value store client. The constructor asks the
 * server for a session id and keeps the connector only if that id is positive. Each public
 * operation first checks isUse, then builds a request in a new in-memory buffer: a 4-byte command
 * code, the 8-byte session id, then any operands. It sends the request through sendRecv as one
 * exchange. The reply's type is checked by resultType, and one typed parser reads the payload,
 * which starts at byte 12. close sends a close request and then closes the shared connector, after
 * which every request fails the isUse check.
 */
package org.seltanex.dbm.service.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.seltanex.connector.ClientConnector;
import org.seltanex.dbm.service.ProtocolDef;
import org.seltanex.util.ConvertParam;

/**
 * DbmConnection.
 */
class MDbmClientConnection {

	// コネクタ要示しない例外.
	private static final String NOT_ACCESS = "コネクション接続が確立していません";

	// コネクタ.
	private ClientConnector conns = null;

	// セッションID.
	private long sessionId = -1L;

	// 初期化無効.
	@SuppressWarnings("unused")
	private MDbmClientConnection() {
	}

	/**
	 * Construction needs a working connector. If the session reply is not an id reply, or the id
	 * is zero or below, construction throws and this object keeps no reference to the connector,
	 * so closing it is left to the caller.
	 */
	public MDbmClientConnection(ClientConnector conns) throws Exception {
		if (conns == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// セッションIDを取得します.
		long ss = readSessionId(conns);
		if (ss <= 0L) {
			throw new IOException("セッションIDの取得に失敗しました");
		}
		// Both fields are set only after a valid session id arrives, so a constructed instance
		// always has a positive sessionId.
		this.conns = conns;
		sessionId = ss;
	}

	@Override
	protected void finalize() throws Exception {
		// Lets garbage collection release a connection that is still open; destroy swallows every
		// exception, including the one close throws on an already-closed connector.
		destroy();
	}

	/** 破棄. **/
	public void destroy() {
		try {
			// close throws when the connector is already closed or missing, so calling destroy
			// twice has no effect the second time.
			close();
		} catch (Exception e) {
		}
	}

	/**
	 * クローズ処理.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public void close() throws Exception {
		// Every public request method starts with this guard, so a closed connection fails with
		// the same message before any bytes are built.
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		// The close request carries only the command code and session id: 4 + 8 = 12 bytes.
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_CLOSE));
		o.write(ConvertParam.convertLong(sessionId));
		// The reply to the close request is not passed to resultType, so a server error here does
		// not stop the connector from being closed. If the send itself throws, the connector is
		// closed as well.
		try {
			sendRecv(conns, o);
		} finally {
			o = null;

			if (conns != null) {
				// The field is not cleared, so after close isUse depends on the connector's
				// isClosed returning true.
				conns.close();
			}
		}
	}

	/**
	 * コネクタを取得.
	 *
	 * @return ClientConnector コネクタが返されます.
	 */
	public ClientConnector getConnector() {
		return conns;
	}

	/**
	 * コミット処理.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public void commit() throws Exception {
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_COMMIT));
		o.write(ConvertParam.convertLong(sessionId));
		// An error reply never reaches this comparison, because resultType throws an IOException
		// carrying the server's message. The check here only rejects a valid reply of another
		// type, such as a data reply.
		byte[] b = sendRecv(conns, o);
		o = null;
		if (resultType(b) != ProtocolDef.RESULT_SUCCESS) {
			throw new IOException("[commit]結果プロトコルは不正です");
		}
	}

	/**
	 * ロールバック処理.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public void rollback() throws Exception {
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_ROLLBACK));
		o.write(ConvertParam.convertLong(sessionId));
		byte[] b = sendRecv(conns, o);
		o = null;
		if (resultType(b) != ProtocolDef.RESULT_SUCCESS) {
			throw new IOException("[rollback]結果プロトコルは不正です");
		}
	}

	/**
	 * 確認処理.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public void check() throws Exception {
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_TRANSACTOIN));
		o.write(ConvertParam.convertLong(sessionId));
		byte[] b = sendRecv(conns, o);
		o = null;
		if (resultType(b) != ProtocolDef.RESULT_SUCCESS) {
			throw new IOException("[check]結果プロトコルは不正です");
		}
	}

	/**
	 * DBMデータを登録する.
	 *
	 * @param key
	 *            登録するデータを判別するキーを設定します.
	 * @param value
	 *            実際のデータ情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void put(final byte[] key, final byte[] value) throws Exception {
		// Arguments are validated before the connection check, so an empty key or value is
		// reported as IllegalArgumentException even on a closed connection.
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("指定キーは不正です");
		} else if (value == null || value.length <= 0) {
			throw new IllegalArgumentException("指定要素は不正です");
		}
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_PUT));
		o.write(ConvertParam.convertLong(sessionId));
		// Key and value each get a 4-byte length prefix. For a 3-byte key and a 5-byte value the
		// request is 4 + 8 + 4 + 3 + 4 + 5 = 28 bytes.
		o.write(ConvertParam.convertInt(key.length));
		o.write(key);
		o.write(ConvertParam.convertInt(value.length));
		o.write(value);
		byte[] b = sendRecv(conns, o);
		o = null;
		if (resultType(b) != ProtocolDef.RESULT_SUCCESS) {
			throw new IOException("[put]結果プロトコルは不正です");
		}
	}

	/**
	 * 指定のデータを削除する.
	 *
	 * @param key
	 *            削除するデータのキーを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void remove(final byte[] key) throws Exception {
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("指定キーは不正です");
		}
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_REMOVE));
		o.write(ConvertParam.convertLong(sessionId));
		o.write(ConvertParam.convertInt(key.length));
		o.write(key);
		byte[] b = sendRecv(conns, o);
		o = null;
		if (resultType(b) != ProtocolDef.RESULT_SUCCESS) {
			throw new IOException("[remove]結果プロトコルは不正です");
		}
	}

	/**
	 * 指定のデータを取得.
	 *
	 * @param key
	 *            検索するデータのキーを設定します.
	 * @return byte[] 要素が返されます. 存在しない場合は、nullが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] get(final byte[] key) throws Exception {
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("指定キーは不正です");
		}
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_GET));
		o.write(ConvertParam.convertLong(sessionId));
		o.write(ConvertParam.convertInt(key.length));
		o.write(key);
		byte[] b = sendRecv(conns, o);
		o = null;
		// A missing key is still a data reply. dataResult turns a payload length of zero or less
		// into null, which is how get returns null.
		if (resultType(b) != ProtocolDef.RESULT_DATA) {
			throw new IOException("[get]結果プロトコルは不正です");
		}
		return dataResult(b);
	}

	/**
	 * キーが存在するかチェック.
	 *
	 * @param key
	 *            検索するデータのキーを設定します.
	 * @return boolean [true]の場合、kye条件の要素が存在します.
	 * @exception Exception
	 *                例外.
	 */
	public boolean containsKey(final byte[] key) throws Exception {
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("指定キーは不正です");
		}
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_CONTAINS));
		o.write(ConvertParam.convertLong(sessionId));
		o.write(ConvertParam.convertInt(key.length));
		o.write(key);
		byte[] b = sendRecv(conns, o);
		o = null;
		// booleanResult accepts only a reply of exactly 13 bytes: the 12-byte header plus one byte
		// for the flag.
		if (resultType(b) != ProtocolDef.RESULT_BOOL) {
			throw new IOException("[containsKey]結果プロトコルは不正です");
		}
		return booleanResult(b);
	}

	/**
	 * 現在の要素数を取得.
	 *
	 * @return int 要素数が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public int size() throws Exception {
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_SIZE));
		o.write(ConvertParam.convertLong(sessionId));
		byte[] b = sendRecv(conns, o);
		o = null;
		// sizeResult requires exactly 16 bytes: the header plus a 4-byte int.
		if (resultType(b) != ProtocolDef.RESULT_SIZE) {
			throw new IOException("[size]結果プロトコルは不正です");
		}
		return sizeResult(b);
	}

	/**
	 * DBM格納先ディレクトリを取得.
	 *
	 * @return String DBMの格納先ディレクトリが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public String getDirectory() throws Exception {
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_DIRECTORY));
		o.write(ConvertParam.convertLong(sessionId));
		byte[] b = sendRecv(conns, o);
		o = null;
		if (resultType(b) != ProtocolDef.RESULT_DATA) {
			throw new IOException("[getDirectory]結果プロトコルは不正です");
		}
		byte[] res = dataResult(b);
		// An empty payload yields null rather than an empty string. Otherwise the bytes are
		// decoded with the "UTF8" charset name.
		if (res == null) {
			return null;
		}
		return new String(res, "UTF8");
	}

	/**
	 * DBMキー情報を初期化する.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public void initKey() throws Exception {
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_INIT_KEY));
		o.write(ConvertParam.convertLong(sessionId));
		byte[] b = sendRecv(conns, o);
		o = null;
		if (resultType(b) != ProtocolDef.RESULT_SUCCESS) {
			throw new IOException("[initKey]結果プロトコルは不正です");
		}
	}

	/**
	 * 初期キー情報が存在するか確認.
	 *
	 * @return boolean [true]の場合、初期キー情報が存在します.
	 * @exception Exception
	 *                例外.
	 */
	public boolean hasKey() throws Exception {
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_HAS_KEY));
		o.write(ConvertParam.convertLong(sessionId));
		byte[] b = sendRecv(conns, o);
		o = null;
		if (resultType(b) != ProtocolDef.RESULT_BOOL) {
			throw new IOException("[hasKey]結果プロトコルは不正です");
		}
		return booleanResult(b);
	}

	/**
	 * 現在のDBMキー情報を取得.
	 *
	 * @return ArrayList<byte[]> キー情報の byte[] の配列が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public ArrayList<byte[]> getKey() throws Exception {
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_GET_KEY));
		o.write(ConvertParam.convertLong(sessionId));
		byte[] b = sendRecv(conns, o);
		o = null;
		// The key list uses its own reply type and a count-prefixed layout, parsed by
		// dataResultKey.
		if (resultType(b) != ProtocolDef.RESULT_KEY) {
			throw new IOException("[getKey]結果プロトコルは不正です");
		}
		return dataResultKey(b);
	}

	/**
	 * シーケンスIDを取得.
	 *
	 * @param no
	 *            発行するシーケンスIDの番号を指定します.
	 * @return long シーケンスIDが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public long sequenceId(int no) throws Exception {
		if (isUse() == false) {
			throw new IOException(NOT_ACCESS);
		}
		OutputStream o = getOutputStream();
		o.write(ConvertParam.convertInt(ProtocolDef.SEND_SEQUENCE_ID));
		o.write(ConvertParam.convertLong(sessionId));
		// The requested number follows the session id as a 4-byte int, and the reply is read by
		// idResult as an 8-byte long.
		o.write(ConvertParam.convertInt(no));
		byte[] b = sendRecv(conns, o);
		o = null;
		if (resultType(b) != ProtocolDef.RESULT_ID) {
			throw new IOException("[sequenceId]結果プロトコルは不正です");
		}
		return idResult(b);
	}

	/**
	 * セッションIDを取得.
	 *
	 * @param conns
	 *            コネクタが設定されます.
	 * @return long セッションIDが返されます.
	 * @exception Exception
	 *                例外.
	 */
	private long readSessionId(ClientConnector conns) throws Exception {
		OutputStream o = getOutputStream();
		// No session id is sent here because none exists yet; the request is only the 4-byte code.
		// The reply must be an id reply, which the constructor then checks for being positive.
		o.write(ConvertParam.convertInt(514));
		byte[] b = sendRecv(conns, o);
		o = null;
		if (resultType(b) != ProtocolDef.RESULT_ID) {
			throw new IOException("[sessionId]結果プロトコルは不正です");
		}
		return idResult(b);
	}

	/**
	 * コネクションが使用可能な状態かチェック.
	 *
	 * @return boolean [true]の場合、接続しています.
	 */
	public boolean isUse() {
		boolean ret = true;
		try {
			// Any exception thrown while asking the connector whether it is closed also counts as
			// unusable, so isUse never throws.
			if (conns == null || conns.isClosed()) {
				ret = false;
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * プロトコル種別を取得.
	 */
	private static final int getType(byte[] bin) throws Exception {
		// Every reply has a 12-byte header with the type at offset 8. A null or shorter array is
		// rejected before any field is read; bytes 0–7 are not read here.
		if (bin == null ||
			bin.length < 12) {
			throw new IOException("不正なプロトコルです");
		}
		return ConvertParam.convertInt(8, bin);
	}

	/**
	 * プロトコルを参照.
	 *
	 * @param bin
	 *            参照するブイナリデータを設定します.
	 * @exception Exception
	 *                例外.
	 */
	private static final int resultType(byte[] bin) throws Exception {
		final int type = getType(bin);
		// Each known success type is returned unchanged, so callers compare it with the type they
		// expect. An error reply is converted into an exception here, and any other type value
		// throws with the number in the message.
		switch (type) {
		case ProtocolDef.RESULT_SUCCESS:
			return ProtocolDef.RESULT_SUCCESS;
		case ProtocolDef.RESULT_ERROR:
			throw new IOException(errorResult(bin));
		case ProtocolDef.RESULT_BOOL:
			return ProtocolDef.RESULT_BOOL;
		case ProtocolDef.RESULT_DATA:
			return ProtocolDef.RESULT_DATA;
		case ProtocolDef.RESULT_KEY:
			return ProtocolDef.RESULT_KEY;
		case ProtocolDef.RESULT_SIZE:
			return ProtocolDef.RESULT_SIZE;
		case ProtocolDef.RESULT_ID:
			return ProtocolDef.RESULT_ID;
		}
		throw new IOException("不正な条件(" + type + ")が返されました");
	}

	/**
	 * エラーメッセージをプロトコルから取得.
	 *
	 * @param bin
	 *            メッセージが格納されている情報を設定します.
	 * @return String エラーメッセージが返されます.
	 * @exception Exception
	 *                例外.
	 */
	private static final String errorResult(byte[] bin) throws Exception {
		// Layout: 12-byte header, 4-byte message length at offset 12, message from offset 16. A
		// 5-byte message must arrive as exactly 4 + 12 + 5 = 21 bytes, or the reply is rejected.
		int len = ConvertParam.convertInt(12, bin);
		int all = 4 + 12 + len;
		if (all != bin.length) {
			throw new IOException("[error]プロトコル内容は不正です(" + all + "/" + bin.length + ")");
		}
		byte[] b = new byte[len];
		System.arraycopy(bin, 16, b, 0, len);
		return new String(b, "UTF8");
	}

	/**
	 * booleanプロトコルからbooleanを取得.
	 *
	 * @return boolean booleanが返されます.
	 * @exception Exception
	 *                例外.
	 */
	private static final boolean booleanResult(byte[] bin) throws Exception {
		// The total must match exactly, so trailing bytes are rejected just as missing ones are.
		int all = 13;
		if (all != bin.length) {
			throw new IOException("[boolean]プロトコル内容は不正です(" + all + "/" + bin.length + ")");
		}
		return ConvertParam.convertBoolean(12, bin);
	}

	/**
	 * sizeプロトコルからintデータを取得.
	 *
	 * @param bin
	 *            プロトコルを設定します.
	 * @exception Exception
	 *                例外.
	 */
	private static final int sizeResult(byte[] bin) throws Exception {
		int all = 16;
		if (all != bin.length) {
			throw new IOException("[int]プロトコル内容は不正です(" + all + "/" + bin.length + ")");
		}
		return ConvertParam.convertInt(12, bin);
	}

	/**
	 * longプロトコルからlongデータを取得.
	 *
	 * @param bin
	 *            プロトコルを設定します.
	 * @return long データが返されます.
	 * @exception Exception
	 *                例外.
	 */
	private static final long idResult(byte[] bin) throws Exception {
		// 20 bytes is the 12-byte header plus an 8-byte long, which is both the session id and
		// sequence id format.
		int all = 20;
		if (all != bin.length) {
			throw new IOException("[long]プロトコル内容は不正です(" + all + "/" + bin.length + ")");
		}
		return ConvertParam.convertLong(12, bin);
	}

	/**
	 * dataプロトコルから要素データを取得.
	 *
	 * @param bin
	 *            プロトコルを設定します.
	 * @exception Exception
	 *                例外.
	 */
	private static final byte[] dataResult(byte[] bin) throws Exception {
		// The layout matches the error reply, but the length is checked before it is used. A
		// 4-byte payload needs a 20-byte reply; a length of 0 gives a 16-byte reply and returns
		// null.
		int len = ConvertParam.convertInt(12, bin);
		int all = 4 + 12 + len;
		if (all != bin.length) {
			throw new IOException("[data]プロトコル内容は不正です(" + all + "/" + bin.length + ")");
		} else if (len <= 0) {
			return null;
		}
		byte[] ret = new byte[len];
		System.arraycopy(bin, 16, ret, 0, len);
		return ret;
	}

	/**
	 * listData-keyプロトコルから要素データを取得.
	 *
	 * @param bin
	 *            プロトコルを設定します.
	 * @exception Exception
	 *                例外.
	 */
	private static final ArrayList<byte[]> dataResultKey(byte[] bin) throws Exception {
		// The int at offset 12 is the number of keys, not a byte length. Entries follow from
		// offset 16, each a 4-byte length and then the bytes. For keys of 2 and 3 bytes the reply
		// is 16 + (4 + 2) + (4 + 3) = 29 bytes. The total length is not compared with the array
		// size.
		int len = ConvertParam.convertInt(12, bin);
		int pos = 16;
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		byte[] b;
		int bLen;
		for (int i = 0; i < len; i++) {
			bLen = ConvertParam.convertInt(pos, bin);
			pos += 4;
			b = new byte[bLen];
			System.arraycopy(bin, pos, b, 0, bLen);
			pos += bLen;
			ret.add(b);
		}
		return ret;
	}

	/**
	 * ByteArrayOutputStreamを生成.
	 *
	 * @return ByteArrayOutputStream ByteArrayOutputStream
	 *         が返されます.
	 */
	private static final OutputStream getOutputStream() throws Exception {
		// A new buffer per request means no bytes from an earlier request can be carried into the
		// next one.
		return new ByteArrayOutputStream();
	}

	/**
	 * 送受信処理.
	 */
	private static final byte[] sendRecv(ClientConnector conns, OutputStream data) throws Exception {
		// The cast relies on every buffer coming from getOutputStream. The whole request goes out
		// in a single sendReceive call, and the reply array is returned unparsed for resultType to
		// inspect.
		byte[] b = ((ByteArrayOutputStream) data).toByteArray();
		return conns.sendReceive(b);
	}
}
