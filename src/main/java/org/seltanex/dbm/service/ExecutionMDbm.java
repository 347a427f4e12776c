/*
 * Decodes one request frame received on a DbmSession, runs the matching MDbm operation and writes
 * a typed reply frame to the session's output stream. Requests carry a 4-byte type at offset 4 and
 * their arguments from offset 8, each variable field as a 4-byte length followed by its bytes.
 * Every reply starts with a 4-byte total length that counts itself, then a 4-byte result type and
 * the payload, and it is written while holding the output stream's lock. Failures inside an
 * operation become an error reply; if even that cannot be sent, the session is destroyed.
 */
package org.seltanex.dbm.service;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import org.seltanex.dbm.MDbmManager;
import org.seltanex.util.ConvertParam;

/**
 * MDBMの接続要求を実行.
 */
class ExecutionMDbm {

	/** 一度のキー定義処理限界数. **/
	private static final int ONE_SEND_KEY = 48;

	/** 基本ヘッダ長. **/
	private static final int BASE_HEAD_LENGTH = 12;

	/** 実行. **/
	public static final void execution(final byte[] bin, final DbmSession session)
		throws Exception {
		// A closed session gets no reply at all.
		if (session == null || session.isClosed()) {
			return;
		}
		// Eight bytes are the least that still holds the type field at offsets 4 to 7.
		if (bin == null || bin.length < 8) {
			// These early error replies are outside the try below, so a failure while sending them
			// propagates to the caller.
			returnError(session, "不明なプロトコルです");
			return;
		}
		if (MDbmManager.getInstance().isClose()) {
			returnError(session, "MDbmマネージャは停止しています");
			return;
		}
		try {
			final int type = getSendType(bin);
			switch (type) {
			case ProtocolDef.SEND_CLOSE:
				resultClose(session);
				break;
			case ProtocolDef.SEND_COMMIT:
				resultCommit(session);
				break;
			case ProtocolDef.SEND_ROLLBACK:
				resultRollback(session);
				break;
			case ProtocolDef.SEND_TRANSACTOIN:
				resultCheck(session);
				break;
			case ProtocolDef.SEND_PUT:
				resultPut(bin, session);
				break;
			case ProtocolDef.SEND_REMOVE:
				resultRemove(bin, session);
				break;
			case ProtocolDef.SEND_GET:
				resultGet(bin, session);
				break;
			case ProtocolDef.SEND_CONTAINS:
				resultContains(bin, session);
				break;
			case ProtocolDef.SEND_SIZE:
				resulSize(session);
				break;
			case ProtocolDef.SEND_DIRECTORY:
				resultDirectory(session);
				break;
			case ProtocolDef.SEND_INIT_KEY:
				resulInitKey(session);
				break;
			case ProtocolDef.SEND_HAS_KEY:
				resulHasKey(session);
				break;
			case ProtocolDef.SEND_GET_KEY:
				resulGetKey(session);
				break;
			case ProtocolDef.SEND_SEQUENCE_ID:
				resultSequenceId(bin, session);
				break;
			default:
				returnError(session, "不明なプロトコルです");
				break;
			}
		} catch (Exception e) {
			try {
				returnError(session, e.getLocalizedMessage());
			} catch (Exception ee) {
				// When the error reply itself fails, the connection is treated as broken and
				// released.
				if(session != null) {
					session.destroy();
				}
			}
		}
	}

	/** 送信タイプを取得. **/
	private static final int getSendType(final byte[] bin)
		throws Exception {
		return ConvertParam.convertInt(4, bin);
	}

	/** 長さ情報を取得. **/
	private static final int getLength(final byte[] bin, final int pnt)
		throws Exception {
		final int len = ConvertParam.convertInt(pnt, bin);
		// The declared length must fit in the bytes after its own 4-byte field. Example: a 20-byte
		// request with the field at offset 8 allows at most 20 - 8 - 4 = 8 bytes, and a negative
		// or larger value is rejected.
		if (len < 0 || len > bin.length - pnt - 4) {
			throw new IllegalArgumentException("不正な長さ情報です");
		}
		return len;
	}

	/**
	 * closeの結果返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resultClose(final DbmSession session)
		throws Exception {
		out("close");
		// Close sends no reply frame; the MDbm is closed and the session destroyed.
		session.mdbm().close();
		session.destroy();
	}

	/**
	 * commitの結果返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resultCommit(final DbmSession session)
		throws Exception {
		out("commit");
		session.mdbm().commit();
		// Commit and rollback drop the stored key enumeration, so the next hasKey or getKey starts
		// a fresh one.
		session.clearKeys();
		returnSuccess(session);
	}

	/**
	 * rollbackの結果返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resultRollback(final DbmSession session)
		throws Exception {
		out("rollback");
		session.mdbm().rollback();
		session.clearKeys();
		returnSuccess(session);
	}

	/**
	 * checkの結果返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resultCheck(final DbmSession session)
		throws Exception {
		out("check");
		session.mdbm().check();
		returnSuccess(session);
	}

	/**
	 * putの結果返す.
	 * 
	 * @param bin
	 *            対象のバイナリーデータを設定します.
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resultPut(final byte[] bin, final DbmSession session)
		throws Exception {
		out("put");
		// Layout after the type: the key length at offset 8, key bytes from 12, then the value
		// length and the value bytes. Example: keyLen 3 puts the key at 12 to 14, the value length
		// at 15 and the value from 19.
		int pnt = BASE_HEAD_LENGTH - 4;
		int keyLen = getLength(bin, pnt);
		pnt += 4;
		byte[] key = new byte[keyLen];
		System.arraycopy(bin, pnt, key, 0, keyLen);
		pnt += keyLen;
		int valLen = getLength(bin, pnt);
		pnt += 4;
		byte[] value = new byte[valLen];
		System.arraycopy(bin, pnt, value, 0, valLen);
		session.mdbm().put(key, value);
		key = null;
		value = null;
		returnSuccess(session);
	}

	/**
	 * removeの結果返す.
	 * 
	 * @param bin
	 *            対象のバイナリーデータを設定します.
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resultRemove(final byte[] bin, final DbmSession session)
		throws Exception {
		out("remove");
		int pnt = BASE_HEAD_LENGTH - 4;
		// Same key layout as put; no value follows.
		int keyLen = getLength(bin, pnt);
		pnt += 4;
		byte[] key = new byte[keyLen];
		System.arraycopy(bin, pnt, key, 0, keyLen);
		session.mdbm().remove(key);
		key = null;
		returnSuccess(session);
	}

	/**
	 * getの結果返す.
	 * 
	 * @param bin
	 *            対象のバイナリーデータを設定します.
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resultGet(final byte[] bin, final DbmSession session)
		throws Exception {
		out("get");
		int pnt = BASE_HEAD_LENGTH - 4;
		int keyLen = getLength(bin, pnt);
		pnt += 4;
		byte[] key = new byte[keyLen];
		System.arraycopy(bin, pnt, key, 0, keyLen);
		// The result of get goes to returnData unchanged, and a null becomes a data reply with
		// length 0.
		byte[] ret = session.mdbm().get(key);
		key = null;
		returnData(session, ret);
	}

	/**
	 * containsの結果返す.
	 * 
	 * @param bin
	 *            対象のバイナリーデータを設定します.
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resultContains(final byte[] bin, final DbmSession session)
		throws Exception {
		out("contains");
		int pnt = BASE_HEAD_LENGTH - 4;
		int keyLen = getLength(bin, pnt);
		pnt += 4;
		byte[] key = new byte[keyLen];
		System.arraycopy(bin, pnt, key, 0, keyLen);
		boolean ret = session.mdbm().containsKey(key);
		key = null;
		returnBool(session, ret);
	}

	/**
	 * sizeの結果返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resulSize(final DbmSession session)
		throws Exception {
		out("size");
		int ret = session.mdbm().size();
		returnSize(session, ret);
	}

	/**
	 * directoryの結果返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resultDirectory(final DbmSession session)
		throws Exception {
		out("directory");
		String ret = session.mdbm().getDirectory();
		// A null or empty directory string is sent as a zero-length data reply; otherwise its
		// UTF-8 bytes are sent.
		if (ret != null && ret.length() > 0) {
			returnData(session, ret.getBytes("UTF8"));
		} else {
			returnData(session, null);
		}
	}

	/**
	 * initKeyの結果返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resulInitKey(final DbmSession session)
		throws Exception {
		out("initKey");
		// Discards the current key enumeration so the next hasKey or getKey creates a new one from
		// elements.
		session.clearKeys();
		returnSuccess(session);
	}

	/**
	 * hasKeyの結果返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resulHasKey(final DbmSession session)
		throws Exception {
		out("hasKey");
		Enumeration<byte[]> keys = session.getKeys();
		// The enumeration is created lazily and kept on the session, so successive hasKey and
		// getKey calls walk the same sequence.
		if (keys == null) {
			keys = session.mdbm().elements();
			session.setKeys(keys);
		}
		boolean ret = keys.hasMoreElements();
		returnBool(session, ret);
	}

	/**
	 * getKeyの結果返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resulGetKey(final DbmSession session)
		throws Exception {
		out("getKey");
		Enumeration<byte[]> keys = session.getKeys();
		if (keys == null) {
			keys = session.mdbm().elements();
			session.setKeys(keys);
		}
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		// At most 48 keys go in one reply; the loop stops early when the enumeration yields null,
		// so a reply may carry fewer.
		for (int i = 0; i < ONE_SEND_KEY; i ++) {
			byte[] b = keys.nextElement();
			if(b == null) {
				break;
			}
			ret.add(b);
		}
		returnKey(session, ret);
	}

	/**
	 * sequenceIdの結果返す.
	 * 
	 * @param bin
	 *            対象のバイナリーデータを設定します.
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void resultSequenceId(final byte[] bin, final DbmSession session)
		throws Exception {
		out("sequenceId");
		// The sequence number is read directly from offset 8, with no length field in front of it.
		int no = ConvertParam.convertInt(8, bin);
		long ret = session.mdbm().sequenceId(no);
		returnId(session, ret);
	}
	
	/**
	 * 処理成功.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 */
	private static final void returnSuccess(final DbmSession session)
		throws Exception {
		out("return success");
		OutputStream o = session.outputStream();
		synchronized(o) {
			// 8 is the frame's own length field plus the 4-byte result type; no payload follows.
			o.write(ConvertParam.convertInt(8));
			o.write(ConvertParam.convertInt(ProtocolDef.RESULT_SUCCESS)); // 成功タイプ.
			o.flush();
		}
	}
	
	/**
	 * 処理エラーを返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 * @param message
	 *            エラーメッセージを設定します.
	 */
	private static final void returnError(final DbmSession session, String message)
		throws Exception {
		out("return error");
		// A null or blank message is replaced so the reply always carries non-empty text;
		// otherwise the trimmed text is sent.
		if(message == null || (message = message.trim()).length() <= 0) {
			message = "error";
		};
		OutputStream o = session.outputStream();
		synchronized(o) {
			final byte[] b = message.getBytes("UTF8");
			// The total is 12 for the length, type and message-length fields plus the UTF-8 byte
			// count, so a 5-byte message gives 17.
			o.write(ConvertParam.convertInt(BASE_HEAD_LENGTH + b.length));
			o.write(ConvertParam.convertInt(ProtocolDef.RESULT_ERROR));
			o.write(ConvertParam.convertInt(b.length));
			o.write(b);
			o.flush();
		}
	}

	/**
	 * 処理結果をbooleanで返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 * @param bool
	 *            値を設定します.
	 */
	private static final void returnBool(final DbmSession session, final boolean bool)
		throws Exception {
		out("return bool");
		OutputStream o = session.outputStream();
		synchronized(o) {
			// 9 leaves one byte for the boolean after the 8 bytes of length and type.
			o.write(ConvertParam.convertInt(9));
			o.write(ConvertParam.convertInt(ProtocolDef.RESULT_BOOL)); // booleanタイプ.
			o.write(ConvertParam.convertBoolean(bool));
			o.flush();
		}
	}

	/**
	 * 処理結果をbyte配列で返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 * @param data
	 *            値を設定します.
	 */
	private static final void returnData(final DbmSession session, final byte[] data)
		throws Exception {
		out("return data");
		int len = 0;
		if (data != null) {
			len = data.length;
		}
		OutputStream o = session.outputStream();
		synchronized(o) {
			// For a 10-byte value the length field reads 22; a null value sends 12 and a zero
			// count with no bytes after it.
			o.write(ConvertParam.convertInt(BASE_HEAD_LENGTH + len));
			o.write(ConvertParam.convertInt(ProtocolDef.RESULT_DATA)); // バイナリータイプ.
			o.write(ConvertParam.convertInt(len));
			if (len > 0) {
				o.write(data);
			}
			o.flush();
		}
	}
	
	/**
	 * 処理結果をArrayList<byte[]>(キーデータ）の形式で返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 * @param data
	 *            値を設定します.
	 */
	private static final void returnKey(final DbmSession session, final ArrayList<byte[]> data)
		throws Exception {
		out("return key");
		int len = 0;
		if (data != null) {
			len = data.size();
		}
		int next = 0;
		for (int i = 0; i < len; i ++) {
			byte[] b = data.get(i);
			// Each key takes its own 4-byte length plus its bytes. Example: keys of 3 and 5 bytes
			// give next = 7 + 9 = 16, so the frame length written is 28.
			next += b.length + 4;
		}
		OutputStream o = session.outputStream();
		synchronized(o) {
			o.write(ConvertParam.convertInt(BASE_HEAD_LENGTH + next));
			o.write(ConvertParam.convertInt(ProtocolDef.RESULT_KEY));
			// The count written here is the number of keys, not a byte length; each key then
			// follows as its length and its bytes.
			o.write(ConvertParam.convertInt(len));
			for (int i = 0; i < len; i ++) {
				byte[] b = data.get(i);
				o.write(ConvertParam.convertInt(b.length));
				o.write(b);
			}
			o.flush();
		}
	}

	/**
	 * 処理結果を数値で返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 * @param size
	 *            数値を設定します.
	 */
	private static final void returnSize(final DbmSession session, final int size)
		throws Exception {
		out("return size");
		OutputStream o = session.outputStream();
		synchronized(o) {
			// 12 covers the length, the type and the 4-byte size value.
			o.write(ConvertParam.convertInt(BASE_HEAD_LENGTH));
			o.write(ConvertParam.convertInt(ProtocolDef.RESULT_SIZE));
			o.write(ConvertParam.convertInt(size));
			o.flush();
		}
	}
	
	/**
	 * 処理結果をidで返す.
	 * 
	 * @param session
	 *            セッション情報を設定します.
	 * @param id
	 *            数値を設定します.
	 */
	private static final void returnId(final DbmSession session, final long id)
		throws Exception {
		out("return id");
		OutputStream o = session.outputStream();
		synchronized(o) {
			// 16 leaves 8 bytes for the long id after the length and type fields.
			o.write(ConvertParam.convertInt(BASE_HEAD_LENGTH + 4));
			o.write(ConvertParam.convertInt(ProtocolDef.RESULT_ID));
			o.write(ConvertParam.convertLong(id));
			o.flush();
		}
	}
	
	/**
	 * テスト出力.
	 * @param msg
	 *          メッセージを設定します.
	 */
	private static final void out(final String msg) {
	}

}
