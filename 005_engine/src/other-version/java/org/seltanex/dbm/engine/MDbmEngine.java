package org.seltanex.dbm.engine;

import java.io.IOException;
import java.util.Enumeration;

/** 単一のdbmエンジン. **/
public class MDbmEngine {
	/** 対応可能な最大キー長. **/
	public static final int MAX_KEY_LENGTH = MKey.MAX_KEY_LENGTH;

	// キーデータ制御.
	private MKey key = null;
	// 値データ制御.
	private MValue value = null;

	/** 同期オブジェクト. **/
	private final Object sync = new Object();

	// コンストラクタ.
	private MDbmEngine() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param key   キーデータを設定します.
	 * @param value 値データを設定します.
	 * @exception Exception 例外.
	 */
	public MDbmEngine(MKey key, MValue value) throws Exception {
		// Both parts must already be open. The engine takes them over and closes them in destroy.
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
	 */
	@Override
	protected void finalize() throws Exception {
		// Releases the files if destroy was never called. Repeated calls are harmless because
		// destroy nulls both fields.
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		// This is the same lock every engine method takes. After the fields are nulled, check()
		// fails, so later calls throw or return their "destroyed" result.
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
	 * バッファ内容を強制フラッシュ.
	 * 
	 * @exception Exception 例外.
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
	 * 追加処理.
	 * 
	 * @param key   キー情報を設定します.
	 * @param value 対象の値を設定します.
	 * @exception Exception 例外.
	 */
	public void put(byte[] key, byte[] value) throws Exception {
		// Empty keys and empty values are rejected, so a stored value always has at least one
		// byte.
		if (key == null || key.length <= 0 || value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (key.length > MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MAX_KEY_LENGTH + "]を越しています");
		}

		synchronized (sync) {
			// dbmの状態確認.
			if (!check()) {
				throw new IOException("既に破棄されています");
			}

			// 対象キーのHashコードを取得.
			final int code = FnvHash.fnv16a(key);

			// Keyファイルの最大格納数チェック.
			if (this.key.get(code, key) == null && this.key.putCheck(1) == false) {
				// The entry limit applies only to a new key. Overwriting an existing key adds no
				// entry, so updates still succeed when the store is full.
				throw new IOException("格納最大数[" + MKey.MAX_LENGTH + "]を越しているため、put処理はできません");
			}

			// Valueファイルの容量チェック.
			if (this.value.putCheck(MSctArray.sectorLength(value.length)) == false) {
				// Space for the whole new value is required even on overwrite, because the old
				// value is freed only after the new one is written.
				throw new IOException("容量が足りないためput処理はできません");
			}

			// [0](ファイルNo), [1](ファイル内の位置) put.
			int[] putPos = null;
			// [0](ファイルNo), [1](ファイル内の位置) 前回のput時のデータ.
			int[] befPos = null;

			// Valueデータ追加.
			putPos = this.value.put(value);
			// Keyデータ追加.
			// 前回追加した場合は、前回追加した位置を取得.
			befPos = this.key.put(code, key, putPos[0], putPos[1]);
			// 前回追加した情報がある場合は、削除処理を行う.
			if (befPos != null) {
				// The old value is freed only after the key points to the new one. If an earlier
				// step fails, the key still refers to data that was never freed.
				this.value.remove(befPos[0], befPos[1]);
			}
		}
	}

	/**
	 * 削除処理.
	 * 
	 * @param key キーを設定します.
	 * @exception Exception 例外.
	 */
	public void remove(byte[] key) throws Exception {
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (key.length > MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MAX_KEY_LENGTH + "]を越しています");
		}

		synchronized (sync) {
			// dbmの状態確認.
			if (!check()) {
				throw new IOException("既に破棄されています");
			}

			// 対象キーのHashコードを取得.
			final int code = FnvHash.fnv16a(key);

			// [0](ファイルNo), [1](ファイル内の位置) 対象のvalue情報を得る.
			int[] valPos = null;

			// Keyファイル情報削除.
			valPos = this.key.remove(code, key);

			// 存在した場合は、削除.
			if (valPos != null) {
				// The value is freed after the key entry is gone, so no key can reach it
				// afterwards.
				value.remove(valPos[0], valPos[1]);
			}
		}
	}

	/**
	 * 取得処理.
	 * 
	 * @param key 取得対象のキーを設定します.
	 * @return byte[] 取得した内容が設定されます.
	 * @exception Exception 例外.
	 */
	public byte[] get(byte[] key) throws Exception {
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (key.length > MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MAX_KEY_LENGTH + "]を越しています");
		}

		// 戻り値取得.
		byte[] ret = null;

		synchronized (sync) {
			// dbmの状態確認.
			if (!check()) {
				throw new IOException("既に破棄されています");
			}

			// 対象キーのHashコードを取得.
			final int code = FnvHash.fnv16a(key);

			// [0](ファイルNo), [1](ファイル内の位置) 対象のvalue情報を得る.
			int[] valPos = null;

			// Keyファイル情報取得.
			valPos = this.key.get(code, key);

			// 存在した場合は、情報を取得.
			if (valPos != null) {
				// Stays null when the key is absent.
				ret = value.get(valPos[0], valPos[1]);
			}
		}
		return ret;
	}

	/**
	 * キーが存在するかチェック.
	 * 
	 * @param key 対象のキーを設定します.
	 * @return boolean [true]の場合、キーが存在します.
	 * @exception Exception 例外.
	 */
	public boolean containsKey(byte[] key) throws Exception {
		if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (key.length > MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MAX_KEY_LENGTH + "]を越しています");
		}

		// 戻り値取得.
		boolean ret = false;

		synchronized (sync) {
			// dbmの状態確認.
			if (!check()) {
				throw new IOException("既に破棄されています");
			}

			// 対象キーのHashコードを取得.
			final int code = FnvHash.fnv16a(key);

			// Keyファイル情報取得.
			if (this.key.get(code, key) != null) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * next処理.
	 * 
	 * @param nextKey 対象のnextKey情報を設定.
	 * @return NextKey 次のNextKey情報が設定されます.
	 * @exception Exception 例外.
	 */
	public NextKey next(NextKey nextKey) throws Exception {
		NextKey ret = null;
		synchronized (sync) {
			// dbmの状態確認.
			if (!check()) {
				throw new IOException("既に破棄されています");
			}
			// A null argument starts from the first entry. Null is returned after the last one.
			ret = key.nextKey(nextKey);
		}
		return ret;
	}

	/**
	 * get/putなどで利用可能な、バイナリキーのみのエニュメレーション.
	 * 
	 * @return Enumeration エニュメレーションが設定されます.
	 */
	public Enumeration<byte[]> elements() {
		return new MDbmEnumeration(this);
	}

	/**
	 * 格納されている要素を取得.
	 * 
	 * return int 要素数が取得されます.
	 */
	public int size() {
		// -1 marks a destroyed engine, as distinct from an empty one (0).
		int ret = -1;
		synchronized (sync) {
			if (check()) {
				ret = key.size();
			}
		}
		return ret;
	}

	/**
	 * キー情報を取得.
	 * 
	 * @return MKey キー情報が設定されます.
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
	 * 値情報を取得
	 * 
	 * @return MValue 値情報が設定されます.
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
	 * DBMが使用可能なのかチェック.
	 * 
	 * @return boolean [true]の場合、使用可能です.
	 */
	public boolean isUse() {
		boolean ret = false;
		synchronized (sync) {
			ret = check();
		}
		return ret;
	}

	/**
	 * 外部共有同期オブジェクトを取得します.
	 * 
	 * @return Object 同期オブジェクトが設定されます.
	 */
	public Object sync() {
		// Callers can hold this lock across several calls to make them atomic, since it is the
		// monitor every engine method uses.
		return sync;
	}

	/**
	 * 指定データをValue登録した場合の、セクター長を取得.
	 * 
	 * @param length 登録対象のデータ長を設定します.
	 * @return int セクター長が設定されます.
	 */
	public static final int convertLengthBySectorLength(int length) {
		return MSctArray.sectorLength(length);
	}

	/**
	 * バイナリHashコードを取得.
	 * 
	 * @param binary 対象のバイナリを設定します.
	 * @return int ハッシュ値が設定されます.
	 * @exception Exception 例外.
	 */
	public static final int getBinaryHash(byte[] binary) throws Exception {
		if (binary == null || binary.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (binary.length > MAX_KEY_LENGTH) {
			throw new IllegalArgumentException("最大キー長[" + MAX_KEY_LENGTH + "]を越しています");
		}
		// This hash is separate from the fnv16a code used to place keys in the hash file. The same
		// key-length rules apply to it.
		return FnvHash.fnv32a(binary);
	}

	/**
	 * チェック解除して、指定長の追加を行う.
	 * 
	 * @param addKeyLength    キーファイルの挿入数を設定します.
	 * @param addSectorLength 値ファイルの挿入データに対するセクター長を設定します.
	 */
	public void addChecks(final int addKeyLength, final int addSectorLength) throws Exception {
		// This only tests capacity and reserves nothing. The > 0 guards matter because
		// MKey.putCheck returns false for a count of zero.
		if (addKeyLength > 0 && key.putCheck(addKeyLength) == false) {
			throw new IOException("格納最大数[" + MKey.MAX_LENGTH + "]を越しています");
		}
		if (addSectorLength > 0 && value.putCheck(addSectorLength) == false) {
			throw new IOException("データ追加に対して、容量が足りません");
		}
	}

	/**
	 * データ状態確認.
	 * 
	 * @return boolean [true]の場合は、使用可能です.
	 */
	private boolean check() {
		if (key == null || key.isUse() == false || value == null || value.isUse() == false) {
			return false;
		}
		return true;
	}
}
