/*
 * Client side of a key-value store wire protocol: each public operation checks that the session is
 * live, writes one framed request to the session's output stream, waits for the reply frame and
 * decodes it. Every frame starts with a 4-byte total length and a 4-byte type, followed by fields
 * for that operation, so a bare request such as commit is 8 bytes. A request and its reply are
 * paired by holding the output stream's lock from the first write until the reply is decoded.
 * Replies come from receive, which takes a frame from the session's queue or reads one itself,
 * polling until a 15-second deadline. Key enumeration keeps state here: initKey empties the local
 * key buffer, then hasKey and getKey consume keys batch by batch.
 */
package org.seltanex.dbm.service.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.LinkedList;

import org.seltanex.dbm.service.ProtocolDef;
import org.seltanex.util.ConvertParam;

/**
 * クライアント接続.
 */
class MDbmClientConnection {

	// 切断メッセージ.
	private static final String NOT_ACCESS = "コネクション接続が確立していません";

	// タイムアウト.
	private static final long TIMEOUT = 15000L;

	// セッション.
	private ClientSession session = null;

	// 受信済みのキー情報.
	private final LinkedList<byte[]> keys = new LinkedList<byte[]>();

	/**
	 * private生成.
	 */
	private MDbmClientConnection() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param sync
	 * @param addr
	 * @param port
	 * @throws Exception
	 */
	public MDbmClientConnection(final Object sync, final InetAddress addr, final int port) throws Exception {
		// The session is the connection's only link to the server; close destroys it and every
		// other method checks it through isUse first.
		this.session = new ClientSession(sync, addr, port);
	}

	// ファイナライズ.
	@Override
	protected void finalize() throws Exception {
		// An unclosed connection collected by the garbage collector attempts the close request
		// through destroy.
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		// Any failure from close is dropped here, including the IOException for an already closed
		// session, so destroy can be called repeatedly, as finalize and receive do.
		try {
			close();
		} catch (Exception e) {
		}
	}

	/**
	 * コネクション接続クローズ.
	 *
	 * @throws Exception
	 */
	public void close() throws Exception {
		// A closed or failed session throws before anything is written, and in that case the
		// session is not destroyed again.
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}
		final OutputStream output = session.output();
		try {
			synchronized (output) {
				// The close frame is the 8-byte header alone, and unlike the other requests no
				// reply is awaited.
				output.write(ConvertParam.convertInt(8));
				output.write(ConvertParam.convertInt(ProtocolDef.SEND_CLOSE));
				output.flush();
			}
		} finally {
			// 送信に失敗した場合もセッションを破棄.
			if (session != null) {
				session.destroy();
			}
		}
	}

	/**
	 * セッションを取得.
	 *
	 * @return
	 */
	public ClientSession getSession() {
		return session;
	}

	/**
	 * コミットのリクエスト.
	 *
	 * @throws Exception
	 */
	public void commit() throws Exception {
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		// Holding the stream lock until the reply is decoded keeps another thread's request from
		// being interleaved on this session, so the reply read here answers this commit.
		synchronized (output) {
			output.write(ConvertParam.convertInt(8));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_COMMIT));
			output.flush();
			byte[] bin = receive();
			// An error reply already throws inside resultType with the server's message; this
			// comparison also rejects any other known type, such as a boolean reply.
			if (resultType(bin) != ProtocolDef.RESULT_SUCCESS) {
				throw new IOException("[commit]結果プロトコルは不正です");
			}
		}
	}

	/**
	 * ロールバックのリクエスト.
	 *
	 * @throws Exception
	 */
	public void rollback() throws Exception {
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			output.write(ConvertParam.convertInt(8));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_ROLLBACK));
			output.flush();
			// Same request and reply pattern as commit, differing only in the request type and the
			// exception text.
			byte[] bin = receive();
			if (resultType(bin) != ProtocolDef.RESULT_SUCCESS) {
				throw new IOException("[rollback]結果プロトコルは不正です");
			}
		}
	}

	/**
	 * チェックリクエスト.
	 *
	 * @throws Exception
	 */
	public void check() throws Exception {
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			output.write(ConvertParam.convertInt(8));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_TRANSACTOIN));
			output.flush();
			byte[] bin = receive();
			if (resultType(bin) != ProtocolDef.RESULT_SUCCESS) {
				throw new IOException("[check]結果プロトコルは不正です");
			}
		}
	}

	/**
	 * データ登録.
	 *
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public void put(final byte[] key, final byte[] value) throws Exception {
		// Keys must be 1 to 512 bytes; the same check is repeated in remove, get and containsKey
		// and runs before the session check, so bad arguments fail even on a closed connection.
		if (key == null || key.length <= 0 || key.length > 512) {
			if (key == null || key.length <= 0) {
				throw new IllegalArgumentException("指定キーは不正です");
			} else {
				throw new IllegalArgumentException("指定キーは最大長[512を越しています");
			}
		} else if (value == null || value.length <= 0) {
			// Null or empty values are refused; on the read side dataResult turns a zero-length
			// payload into null.
			throw new IllegalArgumentException("指定要素は不正です");
		}
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			// The length field counts the whole frame: four 4-byte ints (length, type, key length,
			// value length) plus both payloads, so a 3-byte key with a 5-byte value gives 16 + 3 +
			// 5 = 24.
			output.write(ConvertParam.convertInt(16 + key.length + value.length));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_PUT));
			output.write(ConvertParam.convertInt(key.length));
			output.write(key);
			output.write(ConvertParam.convertInt(value.length));
			output.write(value);
			output.flush();
			byte[] bin = receive();
			if (resultType(bin) != ProtocolDef.RESULT_SUCCESS) {
				throw new IOException("[put]結果プロトコルは不正です");
			}
		}
	}

	/**
	 * データ削除.
	 *
	 * @param key
	 * @throws Exception
	 */
	public void remove(final byte[] key) throws Exception {
		if (key == null || key.length <= 0 || key.length > 512) {
			if (key == null || key.length <= 0) {
				throw new IllegalArgumentException("指定キーは不正です");
			} else {
				throw new IllegalArgumentException("指定キーは最大長[512を越しています");
			}
		}
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			// Three 4-byte ints plus the key, so a 10-byte key gives a 22-byte frame.
			output.write(ConvertParam.convertInt(12 + key.length));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_REMOVE));
			output.write(ConvertParam.convertInt(key.length));
			output.write(key);
			output.flush();
			byte[] bin = receive();
			if (resultType(bin) != ProtocolDef.RESULT_SUCCESS) {
				throw new IOException("[remove]結果プロトコルは不正です");
			}
		}
	}

	/**
	 * データ取得.
	 *
	 * @param key
	 * @throws Exception
	 */
	public byte[] get(final byte[] key) throws Exception {
		if (key == null || key.length <= 0 || key.length > 512) {
			if (key == null || key.length <= 0) {
				throw new IllegalArgumentException("指定キーは不正です");
			} else {
				throw new IllegalArgumentException("指定キーは最大長[512を越しています");
			}
		}
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			output.write(ConvertParam.convertInt(12 + key.length));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_GET));
			output.write(ConvertParam.convertInt(key.length));
			output.write(key);
			output.flush();
			byte[] bin = receive();
			// get accepts only a data reply; a zero-length payload comes back from dataResult as
			// null.
			if (resultType(bin) != ProtocolDef.RESULT_DATA) {
				throw new IOException("[get]結果プロトコルは不正です");
			}
			return dataResult(bin);
		}
	}

	/**
	 * キー存在チェック.
	 *
	 * @param key
	 * @throws Exception
	 */
	public boolean containsKey(final byte[] key) throws Exception {
		if (key == null || key.length <= 0 || key.length > 512) {
			if (key == null || key.length <= 0) {
				throw new IllegalArgumentException("指定キーは不正です");
			} else {
				throw new IllegalArgumentException("指定キーは最大長[512を越しています");
			}
		}
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			output.write(ConvertParam.convertInt(12 + key.length));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_CONTAINS));
			output.write(ConvertParam.convertInt(key.length));
			output.write(key);
			output.flush();
			byte[] bin = receive();
			// The boolean reply must be exactly 9 bytes, which booleanResult enforces.
			if (resultType(bin) != ProtocolDef.RESULT_BOOL) {
				throw new IOException("[containsKey]結果プロトコルは不正です");
			}
			return booleanResult(bin);
		}
	}

	/**
	 * マッピングサイズ取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public int size() throws Exception {
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			output.write(ConvertParam.convertInt(8));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_SIZE));
			output.flush();
			byte[] bin = receive();
			// Expects an int reply (type 19) of exactly 12 bytes.
			if (resultType(bin) != ProtocolDef.RESULT_SIZE) {
				throw new IOException("[size]結果プロトコルは不正です");
			}
			return sizeResult(bin);
		}
	}

	/**
	 * ディレクトリ情報を取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public String getDirectory() throws Exception {
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			output.write(ConvertParam.convertInt(8));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_DIRECTORY));
			output.flush();
			byte[] bin = receive();
			if (resultType(bin) != ProtocolDef.RESULT_DATA) {
				throw new IOException("[getDirectory]結果プロトコルは不正です");
			}
			final byte[] res = dataResult(bin);
			// A zero-length payload is returned as null rather than an empty string; otherwise the
			// bytes are decoded as UTF-8.
			if (res == null) {
				return null;
			}
			return new String(res, "UTF8");
		}
	}

	/**
	 * 初期キー情報（実行時点の内部キー情報）をセット.
	 *
	 * @throws Exception
	 */
	public void initKey() throws Exception {
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			// Must be sent before hasKey and getKey; MDbmEnumConnection does this in its
			// constructor.
			// 受信済みのキーは破棄する.
			keys.clear();
			output.write(ConvertParam.convertInt(8));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_INIT_KEY));
			output.flush();
			byte[] bin = receive();
			if (resultType(bin) != ProtocolDef.RESULT_SUCCESS) {
				throw new IOException("[initKey]結果プロトコルは不正です");
			}
		}
	}

	/**
	 * 次のキー情報を検知.
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean hasKey() throws Exception {
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			// 受信済みで未取得のキーがあれば、それを先に返す.
			if (!keys.isEmpty()) {
				return true;
			}
			// The server is asked only when the buffer is empty, and a true reply does not fill
			// the buffer, so the following getKey still sends its own request.
			output.write(ConvertParam.convertInt(8));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_HAS_KEY));
			output.flush();
			byte[] bin = receive();
			if (resultType(bin) != ProtocolDef.RESULT_BOOL) {
				throw new IOException("[hasKey]結果プロトコルは不正です");
			}
			return booleanResult(bin);
		}
	}

	/**
	 * 次のキー情報を取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public byte[] getKey() throws Exception {
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			// サーバは一度に最大48件のキーを返す(type 18). 1件ずつ返し、使い切ったら次を要求する.
			// 受信したキーが0件の場合はnullを返す.
			if (keys.isEmpty()) {
				output.write(ConvertParam.convertInt(8));
				output.write(ConvertParam.convertInt(ProtocolDef.SEND_GET_KEY));
				output.flush();
				byte[] bin = receive();
				if (resultType(bin) != ProtocolDef.RESULT_KEY) {
					throw new IOException("[getKey]結果プロトコルは不正です");
				}
				// keyResult appends the decoded keys to the buffer; every access to keys happens
				// inside a block locked on the output stream, so that lock also guards the buffer.
				keyResult(bin, keys);
			}
			return keys.isEmpty() ? null : keys.removeFirst();
		}
	}

	/**
	 * シーケンスIDを取得.
	 *
	 * @param no
	 * @return
	 * @throws Exception
	 */
	public long sequenceId(int no) throws Exception {
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}

		final OutputStream output = session.output();
		synchronized (output) {
			// Fixed 12-byte frame: the header plus the 4-byte number no. The reply must be type 20
			// and carry a long.
			output.write(ConvertParam.convertInt(12));
			output.write(ConvertParam.convertInt(ProtocolDef.SEND_SEQUENCE_ID));
			output.write(ConvertParam.convertInt(no));
			output.flush();
			byte[] bin = receive();
			if (resultType(bin) != ProtocolDef.RESULT_ID) {
				throw new IOException("[sequenceId]結果プロトコルは不正です");
			}
			return idResult(bin);
		}
	}

	/**
	 * 使用中かチェック.
	 *
	 * @return
	 */
	public boolean isUse() {
		// Any exception from the session's own check counts as not in use, so this method never
		// throws.
		boolean ret = true;
		try {
			if (session == null || session.isUse() == false) {
				ret = false;
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * プロトコルからタイプを取得.
	 *
	 * @param bin
	 * @return
	 * @throws Exception
	 */
	private static final int getType(final byte[] bin) throws Exception {
		// A reply must hold at least the 8-byte header, with the type as the int at offset 4; a
		// null frame from receive, returned after the session was found unusable, also fails here.
		if (bin == null || bin.length < 8) {
			throw new IOException("不正なプロトコルです");
		}
		return ConvertParam.convertInt(4, bin);
	}

	/**
	 * 戻り値のタイプチェック.
	 *
	 * @param bin
	 * @return
	 * @throws Exception
	 */
	private static final int resultType(final byte[] bin) throws Exception {
		final int type = getType(bin);
		// Known types are returned unchanged for the caller to compare with the one it expects; an
		// error reply becomes an IOException carrying the server's text, and an unknown type
		// raises an IOException naming its number.
		switch (type) {
		// 実行のみ.
		case ProtocolDef.RESULT_SUCCESS:
			return ProtocolDef.RESULT_SUCCESS;
		// エラーの場合.
		case ProtocolDef.RESULT_ERROR:
			throw new IOException(errorResult(bin));
		// BOOLEAN.
		case ProtocolDef.RESULT_BOOL:
			return ProtocolDef.RESULT_BOOL;
		// バイト配列取得.
		case ProtocolDef.RESULT_DATA:
			return ProtocolDef.RESULT_DATA;
		// キー情報取得.
		case ProtocolDef.RESULT_KEY:
			return ProtocolDef.RESULT_KEY;
		// サイズ情報取得.
		case ProtocolDef.RESULT_SIZE:
			return ProtocolDef.RESULT_SIZE;
		// シーケンスIDの取得.
		case ProtocolDef.RESULT_ID:
			return ProtocolDef.RESULT_ID;
		}
		throw new IOException(new StringBuilder("不正な条件(").append(type).append(")が返されました").toString());
	}

	/**
	 * エラー結果を取得.
	 *
	 * @param bin
	 * @return
	 * @throws Exception
	 */
	private static final String errorResult(final byte[] bin) throws Exception {
		// Error frames carry the message length at offset 8 and the UTF-8 message from offset 12,
		// and the frame must end exactly there, so a 5-byte message needs a 17-byte frame.
		final int len = ConvertParam.convertInt(8, bin);
		final int all = 12 + len;
		if (all != bin.length) {
			throw new IOException(
					new StringBuilder("[error]プロトコル内容は不正です(").append(all).append("/").append(bin.length).append(")").toString());
		}
		final byte[] b = new byte[len];
		System.arraycopy(bin, 12, b, 0, len);
		return new String(b, "UTF8");
	}

	/**
	 * BOOLEANのレスポンス結果を取得.
	 *
	 * @param bin
	 * @return
	 * @throws Exception
	 */
	private static final boolean booleanResult(final byte[] bin) throws Exception {
		// A boolean reply is the 8-byte header plus one byte at offset 8.
		final int all = 9;
		if (all != bin.length) {
			throw new IOException(
					new StringBuilder("[boolean]プロトコル内容は不正です(").append(all).append("/").append(bin.length).append(")").toString());
		}
		return ConvertParam.convertBoolean(8, bin);
	}

	/**
	 * int型のレスポンス結果を取得.
	 *
	 * @param bin
	 * @return
	 * @throws Exception
	 */
	private static final int sizeResult(final byte[] bin) throws Exception {
		// An int reply is the header plus one 4-byte int at offset 8.
		final int all = 12;
		if (all != bin.length) {
			throw new IOException(
					new StringBuilder("[int]プロトコル内容は不正です(").append(all).append("/").append(bin.length).append(")").toString());
		}
		return ConvertParam.convertInt(8, bin);
	}

	/**
	 * long型のレスポンス結果を取得.
	 *
	 * @param bin
	 * @return
	 * @throws Exception
	 */
	private static final long idResult(final byte[] bin) throws Exception {
		// A sequence ID reply is the header plus an 8-byte long at offset 8, 16 bytes in all.
		final int all = 16;
		if (all != bin.length) {
			throw new IOException(
					new StringBuilder("[long]プロトコル内容は不正です(").append(all).append("/").append(bin.length).append(")").toString());
		}
		return ConvertParam.convertLong(8, bin);
	}

	/**
	 * byte[]のレスポンス結果を取得.
	 *
	 * @param bin
	 * @return
	 * @throws Exception
	 */
	private static final byte[] dataResult(final byte[] bin) throws Exception {
		// Same layout as an error frame: payload length at offset 8, payload from offset 12, and
		// the total must equal 12 plus that length.
		final int len = ConvertParam.convertInt(8, bin);
		final int all = 12 + len;
		if (all != bin.length) {
			throw new IOException(
					new StringBuilder("[data]プロトコル内容は不正です(").append(all).append("/").append(bin.length).append(")").toString());
		}
		// A zero-length payload returns null instead of an empty array.
		if (len <= 0) {
			return null;
		}
		final byte[] ret = new byte[len];
		System.arraycopy(bin, 12, ret, 0, len);
		return ret;
	}

	/**
	 * キー情報のレスポンス結果を取得.
	 *
	 * @param bin
	 * @param out
	 * @throws Exception
	 */
	private static final void keyResult(final byte[] bin, final LinkedList<byte[]> out) throws Exception {
		// 位置8に4バイトのキー数、その後に各キーの4バイトの長さとその内容が続く.
		// フレームは最後のキーでちょうど終わらなければならない.
		final int n = ConvertParam.convertInt(8, bin);
		// For two keys of 3 and 1 bytes, pnt moves 12 → 19 → 24, so the frame must be exactly 24
		// bytes long.
		int pnt = 12;
		for (int i = 0; i < n; i++) {
			// When fewer than 4 bytes remain for the next length field, -1 is used so the check
			// below rejects the frame instead of reading past the end.
			final int len = pnt + 4 <= bin.length ? ConvertParam.convertInt(pnt, bin) : -1;
			// Comparing with the bytes remaining after the length field avoids adding len to pnt,
			// which could overflow for a very large length.
			if (len < 0 || len > bin.length - pnt - 4) {
				throw new IOException("[key]プロトコル内容は不正です");
			}
			final byte[] b = new byte[len];
			System.arraycopy(bin, pnt + 4, b, 0, len);
			out.add(b);
			pnt += 4 + len;
		}
		// A negative count skips the loop and is rejected here; keys appended to out before a
		// later failure remain in it.
		if (n < 0 || pnt != bin.length) {
			throw new IOException(
					new StringBuilder("[key]プロトコル内容は不正です(").append(pnt).append("/").append(bin.length).append(")").toString());
		}
	}

	/**
	 * プロトコル待機.
	 *
	 * @return
	 * @throws Exception
	 */
	private byte[] receive() throws Exception {
		if (!isUse()) {
			throw new IOException(NOT_ACCESS);
		}
		// The deadline covers the whole wait, not each polling pass.
		final long time = System.currentTimeMillis() + TIMEOUT;

		// キューから取得.
		final ResultClientQueue queue = session.getQueue();
		byte[] ret = null;
		boolean rcvFlag = false;

		// プロトコルを受信.
		for (;;) {
			// キューからバイナリを取得.
			if ((ret = queue.getQueue()) != null) {
				break;
			}

			// ドライバ同期処理.
			final Object driverSync = session.getDriverSync();
			rcvFlag = false;
			try {
				// The usability test, the receive-state test and startReceive all run under the
				// driver lock, and the finally below calls exitReceive whenever this pass claimed
				// receiving, even if session.receive throws.
				synchronized (driverSync) {
					// もし、使用されていない場合は処理中止.
					if (!isUse()) {
						// An unusable session is destroyed and null returned; the caller's
						// resultType then throws because the frame is null.
						destroy();
						return null;
					}
					rcvFlag = session.isReceiveMethod() == false && session.isReceive();
					if (rcvFlag == true) {
						session.startReceive();
					}
				}
				if (rcvFlag == true) {
					if ((ret = session.receive()) != null) {
						break;
					}
				}
			} finally {
				if (rcvFlag == true) {
					try {
						session.exitReceive();
					} catch (Exception e) {
					}
				}
			}

			// タイムアウトチェック.
			if (isUse() == false) {
				throw new IOException(NOT_ACCESS);
			} else if (time <= System.currentTimeMillis()) {
				throw new IOException("受信タイムアウト");
			}
			// Between passes the thread sleeps 5 ms, so the timeout is noticed on the first check
			// after the 15 seconds pass.
			Thread.sleep(5L);
		}
		return ret;
	}

}
