package org.seltanex.dbm.engine;

import java.io.IOException;
import java.util.Enumeration;

/**
 * MDBMエンジン.
 *
 * Javaバージョンの[mdbm.hash]を指定すれば、キーサイズを変更出来ます.
 * 「18～26」の値が設定出来ます.
 * java起動時に設定しないとダメです. ※初期キーファイルを作成する前の段階で設定してください.
 * 26＝約64Mキー = 256Mバイト.
 * 18＝約262Kキー = 1Mバイト.
 */
public class MDbmEngine {
	/** 最大キー長. **/
	public static final int MAX_KEY_LENGTH = MKey.MAX_KEY_LENGTH;

	// MDbmEngine.
	private MKey key = null;
	private MValue value = null;

	// 排他制御用ロックインスタンス..
	private final KeyLock nsync = new KeyLock();
	// 排他制御用.
	private final Object sync = new Object();

	/**
	 * コンストラクタ.
	 */
	private MDbmEngine() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param key
	 *            MKeyを設定します.
	 * @param value
	 *            MValueを設定します.
	 * @exception IOException
	 *                IO例外.
	 */
	public MDbmEngine(final MKey key, final MValue value) throws Exception {
		// The engine starts only with a key store and a value store that are both in use.
		// Otherwise every later call would fail its own check.
		if (key == null || key.isUse() == false || value == null || value.isUse() == false) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.key = key;
		this.value = value;
	}

	/**
	 * 破棄.
	 *
	 * @exception Exception
	 *                IO例外.
	 */
	protected void finalize() throws Exception {
		// destroy can run more than once: it checks for null first and clears both fields.
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		// After destroy, check() returns false, so every operation that checks throws IOException
		// and size() returns -1.
		synchronized (sync) {
			if (key != null) {
				key.destroy();
			}
			if (value != null) {
				value.destroy();
			}
			key = null;
			value = null;
		}
	}

	/**
	 * フラッシュ.
	 *
	 * @exception IOException
	 *                IO例外.
	 */
	public void flush() throws Exception {
		synchronized (sync) {
			if (!check()) {
				throw new IOException("既に破棄されています");
			}
			key.flush();
			value.flush();
		}
	}

	/**
	 * binaryデータを格納.
	 *
	 * @param key
	 *            キーデータが格納されています.
	 * @param value
	 *            valueデータが格納されています.
	 * @exception Exception
	 *                例外.
	 */
	public void put(final byte[] key, final byte[] value) throws Exception {
		// Validation happens inside putValue, after the per-key lock is taken. addLast calls
		// putValue while it already holds the same lock.
		nsync.lock(key);
		try {
			putValue(key, value);
		} finally {
			nsync.unlock(key);
		}
	}

	/**
	 * binaryデータを格納.
	 *
	 * @param key
	 *            キーデータが格納されています.
	 * @param value
	 *            valueデータが格納されています.
	 * @exception Exception
	 *                例外.
	 */
	private void putValue(final byte[] key, final byte[] value) throws Exception {
		if (key == null || key.length <= 0 || value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (key.length > MKey.MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MKey.MAX_KEY_LENGTH + "]を越しています");
		}
		// sync is held only for the liveness check. The store calls below run under the per-key
		// lock alone.
		synchronized (sync) {
			if (!check()) {
				throw new IOException("既に破棄されています");
			}
		}
		// 対象ハッシュコードを取得.
		final int code = getHash(key);
		// キーセクタを確認.
		if (this.key.get(code, key) == null) {
			// 存在しない可能性が高い.
			if (!this.key.putCheck(1)) {
				throw new IOException("格納最大数[" + MKey.MAX_LENGTH + "]を越しているため、put処理はできません");
			}
		}
		// 対象データが格納出来るか確認.
		if (!this.value.putCheck(MSctArray.sectorLength(value.length))) {
			throw new IOException("容量が足りないためput処理はできません");
		}
		// データを格納.
		final int[] putPos = this.value.put(value);
		// キーセクタを作成.
		final int[] befPos = this.key.put(code, key, putPos[0], putPos[1], putPos[2], putPos[3], value.length);
		// A non-null result means an existing key was overwritten. Elements 0 and 1 locate the
		// sectors that are no longer referenced.
		if (befPos != null) {
			// 更新の場合は事前のデータ情報を削除該当セクタを開放.
			this.value.remove(befPos[0], befPos[1]);
		}
	}

	/**
	 * binaryデータを削除.
	 *
	 * @param key
	 *            binary情報が設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public void remove(final byte[] key) throws Exception {
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (key.length > MKey.MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MKey.MAX_KEY_LENGTH + "]を越しています");
		}
		nsync.lock(key);
		try {
			synchronized (sync) {
				if (!check()) {
					throw new IOException("既に破棄されています");
				}
			}
			// 対象ハッシュコードを取得.
			final int code = getHash(key);
			// キーセクタを所得.
			final int[] valPos = this.key.remove(code, key);
			// The key entry is removed first. Its returned position is what frees the value
			// sectors, and null means the key was absent.
			if (valPos != null) {
				// キーセクタにデータが存在する場合は、データ情報を削除.
				value.remove(valPos[0], valPos[1]);
			}
		} finally {
			nsync.unlock(key);
		}
	}

	/**
	 * binaryデータを取得.
	 *
	 * @param key
	 *            binary情報が設定されます.
	 * @return byte[] binary情報が設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] get(final byte[] key) throws Exception {
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (key.length > MKey.MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MKey.MAX_KEY_LENGTH + "]を越しています");
		}
		nsync.lock(key);
		try {
			byte[] ret = null;
			synchronized (sync) {
				if (!check()) {
					throw new IOException("既に破棄されています");
				}
			}
			// 対象ハッシュコードを取得.
			final int code = getHash(key);
			// キーセクタを所得.
			final int[] valPos = this.key.get(code, key);
			if (valPos != null) {
				// キーセクタにデータが存在する場合は、データ読み込み処理.
				ret = value.get(valPos[0], valPos[1], valPos[4]);
			}
			return ret;
		} finally {
			nsync.unlock(key);
		}
	}

	/**
	 * binaryデータの情報サイズを取得.
	 *
	 * @param key
	 *            binary情報が設定されます.
	 * @return int binaryデータのサイズを取得.
	 * @exception Exception
	 *                例外.
	 */
	public int getLength(final byte[] key) throws Exception {
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (key.length > MKey.MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MKey.MAX_KEY_LENGTH + "]を越しています");
		}
		nsync.lock(key);
		try {
			int ret = 0;
			synchronized (sync) {
				if (!check()) {
					throw new IOException("既に破棄されています");
				}
			}
			// 対象ハッシュコードを取得.
			final int code = getHash(key);
			// キーセクタを所得.
			final int[] valPos = this.key.get(code, key);
			if (valPos != null) {
				// The length comes from the key record alone, without touching the value store. An
				// absent key gives 0, which no stored value can have, since put rejects empty
				// values.
				ret = valPos[4];
			}
			return ret;
		} finally {
			nsync.unlock(key);
		}
	}

	/**
	 * binaryデータが存在するかチェック.
	 *
	 * @param key
	 *            binary情報が設定されます.
	 * @return boolean [true]の場合、対象データが存在します.
	 * @exception Exception
	 *                例外.
	 */
	public boolean containsKey(final byte[] key) throws Exception {
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (key.length > MKey.MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MKey.MAX_KEY_LENGTH + "]を越しています");
		}
		nsync.lock(key);
		try {
			boolean ret = false;
			synchronized (sync) {
				if (!check()) {
					throw new IOException("既に破棄されています");
				}
			}
			// 対象ハッシュコードを取得.
			final int code = getHash(key);
			// キーセクタを所得.
			if (this.key.get(code, key) != null) {
				ret = true;
			}
			return ret;
		} finally {
			nsync.unlock(key);
		}
	}

	/**
	 * 追記した最後にバイナリデータを追加する.
	 *
	 * @param key
	 *            対象キー情報が設定されます.
	 * @param value
	 *            対象バイナリ情報が設定されます.
	 * @param off
	 *            対象value[offset]を設定します.
	 * @param length
	 *            value[length]を設定します.
	 * @exception Exception
	 *                I/O例外.
	 */
	public void addLast(final byte[] key, final byte[] value, final int off, final int length) throws Exception {
		if (key == null || key.length <= 0 || value == null || value.length <= 0 || off < 0 || length <= 0
				|| off + length > value.length) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (key.length > MKey.MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MKey.MAX_KEY_LENGTH + "]を越しています");
		}
		nsync.lock(key);
		try {
			synchronized (sync) {
				if (!check()) {
					throw new IOException("既に破棄されています");
				}
			}
			// 対象ハッシュコードを取得.
			final int code = getHash(key);
			// 追記追加バイナリを格納できる容量が存在するか判別.
			if (!this.value.putCheck(MSctArray.sectorLength(length))) {
				throw new IOException("容量が足りないためput処理はできません");
			}
			// keyの子情報を取得.
			final MKeyChild ch = this.key.getChild(code, key);
			if (ch == null) {
				// 存在しない場合.
				byte[] b = new byte[length];
				System.arraycopy(value, off, b, 0, length);
				// 新規に追加.
				putValue(key, b);
				b = null;
			} else {
				// 存在する場合.
				// keyの子情報からvalueの情報を初めに取得して、データを新規に追加.
				this.value.addLast(ch, value, off, length);
				// 書き込んだので、keyデータを更新.
				// なお、該当keyは削除しない(addだからね)。
				this.key.saveChild(ch);
			}
		} finally {
			nsync.unlock(key);
		}
	}

	/**
	 * バイナリデータを追記.
	 *
	 * @param key
	 *            対象キーが設定されます.
	 * @param value
	 *            追記対象バイナリ情報が設定されます.
	 * @param pos
	 *            対象バイナリ(value)の読み込み開始位置が設定されます.
	 * @param off
	 *            valueのoffsetが設定されます.
	 * @param length
	 *            valueのlengthが設定されます.
	 * @return int 書き込んだ情報のサイズが返されます.
	 * @exception IOException
	 *                入出力時例外.
	 */
	public int write(final byte[] key, final byte[] value, final int pos, final int off, final int length)
			throws Exception {
		if (key == null || key.length <= 0 || value == null || value.length <= 0 || off < 0 || length <= 0
				|| off + length > value.length) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (key.length > MKey.MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MKey.MAX_KEY_LENGTH + "]を越しています");
		}
		nsync.lock(key);
		try {
			synchronized (sync) {
				if (!check()) {
					throw new IOException("既に破棄されています");
				}
			}
			// 対象ハッシュコードを取得.
			final int code = getHash(key);
			// keyの子情報を取得.
			final MKeyChild ch = this.key.getChild(code, key);
			// 対象keyが存在しない場合エラー.
			if (ch == null) {
				// Unlike addLast, write never creates a key; a missing key is an error.
				throw new IOException("指定キーの内容は存在しません");
			}
			// valueにデータを追記.
			return this.value.write(ch, value, pos, off, length);
		} finally {
			nsync.unlock(key);
		}
	}

	/**
	 * バイナリデータを読み込み.
	 *
	 * @param key
	 *            対象キーが設定されます.
	 * @param value
	 *            読み込み対象バイナリ情報が設定されます.
	 * @param pos
	 *            対象バイナリ(value)の読み込み開始位置が設定されます.
	 * @param off
	 *            valueのoffsetが設定されます.
	 * @param length
	 *            valueのlengthが設定されます.
	 * @return int 読み込んだ情報のサイズが返されます.
	 * @exception IOException
	 *                入出力時例外.
	 */
	public int read(final byte[] key, final byte[] value, final int pos, final int off, final int length)
			throws Exception {
		if (key == null || key.length <= 0 || value == null || value.length <= 0 || off < 0 || length <= 0
				|| off + length > value.length) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (key.length > MKey.MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MKey.MAX_KEY_LENGTH + "]を越しています");
		}
		nsync.lock(key);
		try {
			synchronized (sync) {
				if (!check()) {
					throw new IOException("既に破棄されています");
				}
			}
			// 対象ハッシュコードを取得.
			final int code = getHash(key);
			// keyの子情報を取得.
			final MKeyChild ch = this.key.getChild(code, key);
			// 対象keyが存在しない場合エラー.
			if (ch == null) {
				throw new IOException("指定キーの内容は存在しません");
			}
			// valueからデータを読み込み.
			return this.value.read(ch, value, pos, off, length);
		} finally {
			nsync.unlock(key);
		}
	}

	/**
	 * 次のキーの順番を取得.
	 *
	 * @param nextKey
	 *            これまで取得したキー情報が設定されます. nullを設定した場合は頭から取得されます.
	 * @return NextKey 次のキーインスタンスを取得します. nullの場合は存在しません.
	 * @exception Exception
	 *                例外.
	 */
	public NextKey next(final NextKey nextKey) throws Exception {
		final MKey k;
		synchronized (sync) {
			if (!check()) {
				throw new IOException("既に破棄されています");
			}
			k = key;
		}
		// Iteration takes no per-key lock, and nextKey runs after sync has been released.
		return k.nextKey(nextKey);
	}

	/**
	 * シーケンスキーをもとに取得.
	 *
	 * 既存のkeyは利用できない、独自のキーを生成するます.
	 *
	 * @param no
	 *            対象の番号を設定します.
	 * @return long 成功した場合、連番が取得されます.
	 * @exception Exception
	 *                例外.
	 */
	public long sequenceId(final int no) throws Exception {
		long ret = -1L;
		synchronized (sync) {
			if (!check()) {
				throw new IOException("既に破棄されています");
			}
			// The counter update runs under sync, so this engine never hands out the same number
			// twice.
			ret = key.getMHash().sequenceId(no);
		}
		return ret;
	}

	/**
	 * enumerationを取得します.
	 *
	 * @return Enumeration このインスタンスのキー情報を順に取得するEnumerationが返されます.
	 */
	public Enumeration<byte[]> elements() {
		return new MDbmEnumeration(this);
	}

	/**
	 * ele数を取得.
	 *
	 * @return int ele数を取得.
	 */
	public int size() {
		// -1 means destroyed, which keeps it apart from an empty store (0).
		int ret = -1;
		synchronized (sync) {
			if (check()) {
				ret = key.size();
			}
		}
		return ret;
	}

	/**
	 * MKeyを取得.
	 *
	 * @return MKey [MKey]を取得.
	 */
	public MKey getMKey() {
		MKey ret = null;
		synchronized (sync) {
			if (check()) {
				ret = key;
			}
		}
		return ret;
	}

	/**
	 * MValueを取得.
	 *
	 * @return MValue [MValue]を取得.
	 */
	public MValue getMValue() {
		MValue ret = null;
		synchronized (sync) {
			if (check()) {
				ret = value;
			}
		}
		return ret;
	}

	/**
	 * データベースが使用可能かチェック.
	 *
	 * @return boolean [true]の場合、使用可能.
	 */
	public boolean isUse() {
		boolean ret = false;
		synchronized (sync) {
			ret = check();
		}
		return ret;
	}

	/**
	 * synchronizedに使用するObjectを取得.
	 *
	 * @return Object [sync]を取得.
	 */
	public Object sync() {
		// This is the same monitor that destroy and every liveness check use, so callers can hold
		// it to keep the engine from being destroyed mid-sequence.
		return sync;
	}

	/**
	 * Keyを追加する可能性のあるデータを、実際にKey追加を行わずに チェックして、問題ある場合は例外を発行する。
	 *
	 * @param addKeyLength
	 *            現在存在するKey数に対して、追加する可能性のあるkey長を設定します. 可能性が無い場合は0を設定します.
	 * @param addSectorLength
	 *            現在存在するデータ数に対して、追加する可能性のあるデータ長を設定します.
	 * @exception IOException
	 * @exception IllegalArgumentException
	 */
	public void addChecks(final int addKeyLength, final int addSectorLength) throws Exception {
		synchronized (sync) {
			if (!check()) {
				throw new IOException("既に破棄されています");
			}
		}
		// A zero or negative amount skips that check entirely.
		if (addKeyLength > 0 && !key.putCheck(addKeyLength)) {
			throw new IOException("格納最大数[" + MKey.MAX_LENGTH + "]を越しています");
		}
		if (addSectorLength > 0 && !value.putCheck(addSectorLength)) {
			throw new IOException("データ追加に対して、容量が足りません[" + addSectorLength + "]");
		}
	}

	/**
	 * データ長を、sector配列で扱われる長さに変換.
	 *
	 * @param length
	 *            対象のデータ長が設定されます.
	 * @return int 変換後のデータ長が返されます.
	 */
	public static final int convertLengthBySectorLength(final int length) {
		return MSctArray.sectorLength(length);
	}

	/**
	 * 対象バイナリデータからハッシュコードを取得.
	 *
	 * @param binary
	 *            対象のバイナリ情報を設定します.
	 * @return int hash-codeが生成されます.
	 * @exception Exception
	 *            例外.
	 */
	public static final int getBinaryHash(final byte[] binary) throws Exception {
		if (binary == null || binary.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (binary.length > MKey.MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MKey.MAX_KEY_LENGTH + "]を越しています");
		}
		// This uses the same hash and the same key rules as getHash, so outside callers get the
		// code the engine stores under.
		return FnvHash.fnv32a(binary);
	}

	/**
	 * 使用可能かチェック.
	 *
	 * @return boolean [true]の場合、使用可能.
	 */
	private boolean check() {
		if (key == null || key.isUse() == false || value == null || value.isUse() == false) {
			return false;
		}
		return true;
	}

	/**
	 * HashCodeを取得.
	 *
	 * @return int HashCodeが返されます.
	 */
	private int getHash(final byte[] key) {
		return FnvHash.fnv32a(key);
	}

}
