package org.seltanex.dbm.engine;

import java.io.IOException;

import org.seltanex.util.FileUtil;

/**
 * Keyファイル制御.
 *
 * put, remove, getChild, saveChildは、このオブジェクト単位で排他されます.
 */
public class MKey {
	/** Key1件のファイル長. **/
	protected static final int KEY_LENGTH = 4 + 1 + 4 + 4 + 4 + 10 + 512;

	/** Key最大長. **/
	protected static final int MAX_KEY_LENGTH = 512;

	/** 許容Key最大有効数. **/
	protected static final int MAX_LENGTH = 4250000;

	/** Valueファイル最大形成数. **/
	protected static final int MAX_VALUE_FILE_SIZE = 1024;

	/** 位置調整用オフセット値. **/
	private static final int OFFSET = 531264;

	/** Key初期キャパシティ サイズ. **/
	private static final int DEFAULT_SIZE = 64;

	// Hashファイル.
	private MHash hash = null;

	// Keyデータ.
	private RandIO fp = null;

	// 位置管理オブジェクト.
	private FlagMapFile space = null;

	// 同期オブジェクト(put/remove等のsynchronizedメソッドと同じロック).
	private final Object sync = this;

	/** コンストラクタ. **/
	@SuppressWarnings("unused")
	private MKey() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param hash HAshファイルオブジェクトを設定します.
	 * @param file ファイル名を設定します.
	 * @exception Exception 例外.
	 */
	public MKey(MHash hash, String file) throws Exception {
		// Takes over the hash file. destroy closes it too.
		if (hash == null || hash.isUse() == false || file == null || (file = file.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 指定ファイル名のFullPathを取得.
		file = FileUtil.getFullPath(file);

		// 対象のファイルが存在するかチェック.
		boolean isFile = FileUtil.isFileExists(file);

		// RandomAccessFileを設定.
		RandIO fp = null;
		if (isFile == false) {
			// A new file gets room for DEFAULT_SIZE records of 539 bytes: 531264 + 539 * 64 =
			// 565760 bytes.
			fp = new RandIO(KEY_LENGTH, OFFSET + ((long) KEY_LENGTH) * DEFAULT_SIZE, file);
		} else {
			// An existing file keeps its length, and its capacity is derived from that length by
			// nowMaxLength.
			fp = new RandIO(KEY_LENGTH, file);
		}

		// 管理ファイルを取得.
		FlagMapFile space;
		try {
			space = initSpace(isFile, fp);
		} catch (Exception e) {
			// 失敗した場合は、開いたファイルを破棄.
			fp.destroy();
			throw e;
		}

		// オブジェクトを設定.
		this.space = space;
		this.hash = hash;
		this.fp = fp;
	}

	/**
	 * 破棄.
	 * 
	 * @exception Exception 例外.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		synchronized (sync) {
			if (hash != null) {
				hash.destroy();
			}
			if (space != null) {
				space.clear();
			}
			if (fp != null) {
				fp.destroy();
			}
			hash = null;
			fp = null;
			space = null;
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
				throw new IOException("オブジェクトは既に破棄されています");
			}
			hash.flush();
			space.flush();
		}
	}

	/**
	 * Space情報を取得.
	 * 
	 * @param isFile Keyファイルが存在するかチェック.
	 * @param fp     ファイル入出力を設定します.
	 * @exception Exception 例外.
	 */
	private static final FlagMapFile initSpace(boolean isFile, RandIO fp) throws Exception {
		// The flag map is opened on the key file's own RandomAccessFile from offset 0, over
		// MAX_LENGTH positions. It is created fresh only when the key file did not exist. Records
		// begin at OFFSET.
		return new FlagMapFile(!isFile, fp.getRandomAccessFile(), 0, MAX_LENGTH);
	}

	/**
	 * ファイルの可能格納数を取得.
	 * 
	 * @param fp ファイルオブジェクトを設定します.
	 * @return int 格納数が設定されます.
	 * @exception Exception 例外.
	 */
	private static final int nowMaxLength(RandIO fp) throws Exception {
		// For example, 565760 bytes gives (565760 - 531264) / 539 = 64 records.
		return (int) ((fp.getLength() - OFFSET) / KEY_LENGTH);
	}

	/**
	 * 可能な多くKeyファイルの拡張.
	 * 
	 * @exception Exception 例外.
	 */
	private final void expansion() throws Exception {
		// 現在のファイルの格納MAX数を取得.
		final int now = nowMaxLength(fp);
		// The file grows only when every record slot is in use, and then doubles: 64 slots become
		// 128. The last step is cut so the total reaches exactly MAX_LENGTH.
		if (now <= space.size()) {
			// 最大MAX_LENGTHまで拡張可能.
			if (now >= MAX_LENGTH) {
				throw new IOException("格納数は最大件数(" + MAX_LENGTH + ")を越しているため、追加できません");
			}
			// 追加領域.
			int addSpace = now;
			if (addSpace + now >= MAX_LENGTH) {
				addSpace = MAX_LENGTH - now;
			}
			// Key格納数拡張.
			fp.expansion(addSpace * KEY_LENGTH);
		}
	}

	/**
	 * 対象のputデータが可能かチェック.
	 * 
	 * @param length 対象の件数を設定します.
	 * @return boolean [true]の場合は使用可能.
	 * @exception Exception 例外.
	 */
	protected boolean putCheck(int length) throws Exception {
		// A non-positive count returns false, not true. The limit is strict, so at most MAX_LENGTH
		// - 1 entries pass this check.
		if (length <= 0) {
			return false;
		} else if (isUse() == false) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if ((size() + length) >= MAX_LENGTH) {
			return false;
		}
		return true;
	}

	/**
	 * Key情報追加.
	 * 
	 * @param code 対象のHashコードを設定します.
	 * @param key  対象のキーを設定します.
	 * @param fileNo valueのファイル番号を設定します.
	 * @param filePos valueのファイル位置を設定します.
	 * @param lastFileNo valueの最後のファイル番号を設定します.
	 * @param lastFilePos valueの最後のファイル位置を設定します.
	 * @param length valueの長さを設定します.
	 * @return int[] [0]に前のファイル番号, [1]に前のファイル内の位置が設定されます.
	 * @exception Exception 例外.
	 */
	public synchronized int[] put(int code, byte[] key, int fileNo, int filePos, int lastFileNo, int lastFilePos,
			int length) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		code = mask(code);

		// 現在の最大Key数を取得して、KeyファイルExpansion.
		expansion();

		// Keyオブジェクトが存在するかチェック.
		MKeyChild ch = getMKeyChild(true, code, key);

		// 既に同一キーが存在する場合は、値を上書き.
		if (ch != null && equalsKey(key, ch) == true) {
			// 前のファイル番号と位置を取得.
			int befFileNo = ch.getValueFileNo();
			// The key record keeps its slot and only its value pointer changes. The old pointer
			// goes back to the caller, which must free that value.
			int befFilePos = ch.getValueFilePos();
			ch.setValueFileNo(fileNo);
			ch.setValueFilePos(filePos);
			ch.setLastValueFileNo(lastFileNo);
			ch.setLastValueFilePos(lastFilePos);
			ch.setValueLength(length);
			saveByChild(ch.getPosition(), ch);
			// 前のファイル番号, ファイル位置を渡す.
			return new int[] { befFileNo, befFilePos };
		}
		// 新規追加された場合は処理なし.
		MKeyChild newChild = new MKeyChild(-1, -1, fileNo, filePos, key);
		newChild.setLastValueFileNo(lastFileNo);
		newChild.setLastValueFilePos(lastFilePos);
		newChild.setValueLength(length);
		addByChild(code, ch, newChild);
		// Null tells the caller that no earlier value exists to free.
		return null;
	}

	/**
	 * Key情報削除.
	 * 
	 * @param code  対象のHashコードを設定します.
	 * @param key  対象のキーを設定します.
	 * @return int[] 削除された場合のファイル番号とファイル位置を取得.
	 * @exception Exception 例外.
	 */
	public synchronized int[] remove(int code, byte[] key) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		code = mask(code);

		// Keyオブジェクトが存在するかチェック.
		MKeyChild ch = getMKeyChild(false, code, key);
		// nullの場合は null. これ以上処理できない.
		if (ch == null) {
			return null;
		}
		// 存在した場合は、物理削除.
		removeByChild(code, ch);
		// removeByChild changes only the use flag and links of ch, so its value pointer is still
		// the one to free.
		return new int[] { ch.getValueFileNo(), ch.getValueFilePos() };
	}

	/**
	 * Key情報取得.
	 * 
	 * @param code  対象のHashコードを設定します.
	 * @param key  対象のキーを設定します.
	 * @return int[] 位置情報[先頭ファイル番号, 先頭位置, 最後のファイル番号, 最後の位置, valueの長さ]が設定されます.
	 *        null: 情報は存在しません.
	 * @exception Exception 例外.
	 */
	public int[] get(int code, byte[] key) throws Exception {
		// Keyオブジェクトが存在するかチェック.
		MKeyChild ch = getChild(code, key);

		// nullの場合は null. これ以上処理できない.
		if (ch == null) {
			return null;
		}
		return new int[] { ch.getValueFileNo(), ch.getValueFilePos(), ch.getLastValueFileNo(),
				ch.getLastValueFilePos(), ch.getValueLength() };
	}

	/**
	 * キーオブジェクトを取得.
	 * 
	 * @param code  対象のHashコードを設定します.
	 * @param key  対象のキーを設定します.
	 * @return MKeyChild キーオブジェクトが設定されます.
	 *        null: 情報は存在しません.
	 * @exception Exception 例外.
	 */
	protected synchronized MKeyChild getChild(int code, byte[] key) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		return getMKeyChild(false, mask(code), key);
	}

	/**
	 * キーオブジェクトを保存.
	 * 
	 * @param ch  キーオブジェクトを設定します.
	 * @exception Exception 例外.
	 */
	protected synchronized void saveChild(MKeyChild ch) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		saveByChild(ch.getPosition(), ch);
	}

	/**
	 * Hashオブジェクトを取得.
	 * 
	 * @return MHash Hashオブジェクトが設定されます.
	 */
	public MHash getMHash() {
		return hash;
	}

	/**
	 * HashコードをHashテーブルの範囲に変換.
	 * 
	 * @param code 対象のHashコードを設定します.
	 * @return int Hashテーブルの位置が返されます.
	 */
	private static final int mask(int code) {
		return code & (MHash.MAX_HASH_SIZE - 1);
	}

	/**
	 * キーオブジェクトを取得.
	 * 
	 * @param mode mode: [true]の場合、一致するキーが無い時はチェーンの最後のオブジェクトを返します.
	 * @param code 対象のHashコードを設定します.
	 * @param key  対象のキーを設定します.
	 * @return MKeyChild キーオブジェクトが設定されます.
	 * @exception Exception 例外.
	 */
	@SuppressWarnings("null")
	private MKeyChild getMKeyChild(boolean mode, int code, byte[] key) throws Exception {
		// With mode true, this returns the matching record, otherwise the chain tail, or null for
		// an empty bucket. Callers must recheck equalsKey to tell a match from a tail. With mode
		// false, it returns only a match or null.
		MKeyChild ch = null;
		// modeがtrueの場合は、チェーンは全てたどる.
		if (mode) {
			MKeyChild bef = null;
			while (true) {
				// 次のオブジェクトを取得.
				ch = nextChild(bef, code);
				// オブジェクトが存在しない場合は終了.
				if (ch == null) {
					break;
				}
				// キーが一致したらループを抜ける.
				else if (equalsKey(key, ch)) {
					break;
				}
				bef = ch;
			}
			// 一致するキーが無い場合は、チェーンの最後のオブジェクトを返す
			// (何も登録されていない場合はnull).
			if (ch == null) {
				ch = bef;
			}
		} else {
			do {
				// 次のオブジェクトを取得.
				ch = nextChild(ch, code);
				// キー一致、または nullの場合は処理を抜ける.
			} while (ch != null && equalsKey(key, ch) == false);
		}
		// キーオブジェクトが設定されます.
		return ch;
	}

	/**
	 * 次のKeyオブジェクトを取得.
	 * 
	 * @param next ひとつ前の処理を設定します.
	 * @return NextKey 次のキー情報が設定されます.
	 * @exception Exception 例外.
	 */
	public NextKey nextKey(NextKey next) throws Exception {
		synchronized (sync) {
			if (!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}

			// nullの場合は、初期作成.
			if (next == null) {
				next = new NextKey();
			}

			// 対象の次の位置を取得.
			int nextPos = space.useNextPos(next.getPos());
			// Entries are visited in position-flag order, not hash order, and null ends the
			// iteration. A new NextKey is returned each time, and the argument is left unchanged.
			if (nextPos <= -1) {
				next = null;
			} else {
				MKeyChild ch = posByChild(nextPos);
				if (ch == null) {
					next = null;
				} else {
					next = new NextKey();
					next.setKey(ch.getKey());
					next.setPos(nextPos);
				}
			}
		}
		return next;
	}

	/**
	 * ファイル名を取得.
	 * 
	 * @return String ファイル名が設定されます.
	 */
	public String getFileName() {
		String ret = null;
		synchronized (sync) {
			if (!check()) {
				ret = null;
			} else {
				ret = fp.getName();
			}
		}
		return ret;
	}

	/**
	 * 格納されている要素を取得.
	 * 
	 * return int 要素数が取得されます.
	 */
	public int size() {
		int ret = 0;
		synchronized (sync) {
			if (!check()) {
				ret = -1;
			} else {
				ret = space.size();
			}
		}
		return ret;
	}

	/**
	 * 使用可能な状態か取得.
	 * 
	 * @return boolean [true]の場合、正常に動作しています.
	 */
	public boolean isUse() {
		boolean ret = false;
		synchronized (sync) {
			ret = check();
		}
		return ret;
	}

	/**
	 * データ内容チェック.
	 * 
	 * @return boolean [true]の場合、正常なデータ内容です.
	 */
	private boolean check() {
		if (hash == null || hash.isUse() == false || fp == null || space == null) {
			return false;
		}
		return true;
	}

	/**
	 * 指定インデックス位置をポジションに変換.
	 * 
	 * @param pos インデックス位置を設定します.
	 * @return long ファイルポジションが設定されます.
	 */
	private static final long getPosByAddress(int pos) {
		// For example, index 2 is at 531264 + 2 * 539 = 532342.
		return OFFSET + ((long) pos * KEY_LENGTH);
	}

	/**
	 * 開始位置から任意にキーオブジェクトを取得.
	 * 
	 * @param pos 位置を設定します([0]を始めとしたインデックス順).
	 * @return MKeyChild キーオブジェクトが設定されます.
	 * @exception Exception 例外.
	 */
	private final MKeyChild posByChild(int pos) throws Exception {
		// Out-of-range indexes, including the -1 link marker, and unused slots both read as
		// absent. This is how chain ends appear to callers.
		if (pos <= -1 || pos >= MAX_LENGTH) {
			return null;
		}
		synchronized (sync) {
			if (space.getPos(pos) == false) {
				return null;
			}
		}
		// データ読み取り.
		byte[] b = new byte[KEY_LENGTH];
		long addr = getPosByAddress(pos);
		synchronized (sync) {
			fp.read(b, addr);
		}
		MKeyChild ret = MKeyChild.load(b);
		ret.setPosition(pos);
		return ret;
	}

	/**
	 * 開始位置のKeyオブジェクトを取得.
	 * 
	 * @param code 対象のHashコードを設定します.
	 * @return MKeyChild Keyオブジェクトが設定されます.
	 * @exception Exception 例外.
	 */
	private final MKeyChild firstChild(int code) throws Exception {
		// Hashコード位置取得に対応する、Keyファイルのインデックス位置を取得.
		int p = hash.get(code);
		if (p <= -1) {
			return null;
		}
		MKeyChild ret = posByChild(p);
		if (ret == null) {
			return null;
		} else if (ret.isUseKey() == false) {
			// The hash slot must point at an in-use record, and a freed one means the files
			// disagree. The message shows the byte address, not the index.
			throw new IOException("不正なHash構成が存在します([firstChild],pos:" + getPosByAddress(p) + ")");
		}
		return ret;
	}

	/**
	 * 次のKeyオブジェクトを取得.
	 * 
	 * @param ch   ひとつ前のKeyオブジェクトを設定します.
	 * @param code 対象のHashコードを設定します.
	 * @return MKeyChild Keyオブジェクトが設定されます.
	 * @exception Exception 例外.
	 */
	private final MKeyChild nextChild(MKeyChild ch, int code) throws Exception {
		// chの中身が無い場合は、開始位置取得.
		if (ch == null || ch.isUseKey() == false) {
			// A null or unused record restarts the walk at the bucket head.
			return firstChild(code);
		}
		int p = ch.getNextHashPos();
		if (p <= -1) {
			return null;
		}
		MKeyChild ret = posByChild(p);
		if (ret == null) {
			return null;
		} else if (ret.isUseKey() == false || ret.getNextHashPos() == p) {
			throw new IOException(
					"不正なHash構成が存在します([nextChild],pos:" + getPosByAddress(p) + " " + "type:" + (ret.isUseKey() == false ? 1 : 2) + ")");
		}
		return ret;
	}

	/**
	 * 対象のキーとキーオブジェクトが同一かチェック.
	 * 
	 * @param key 対象のキーを設定します.
	 * @param ch  対象のキーオブジェクトを設定します.
	 * @return boolean [true]の場合は同じキー(内容).
	 * @exception Exception 例外.
	 */
	private final boolean equalsKey(byte[] key, MKeyChild ch) throws Exception {
		if (ch == null) {
			return false;
		}
		int len = key.length;
		// Lengths are compared first, and bytes are compared only when the lengths are equal.
		if (len == ch.getKeyLength()) {
			byte[] dest = ch.getKey();
			for (int i = 0; i < len; i++) {
				if (key[i] != dest[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 引数の位置にキーオブジェクトを保存.
	 * 
	 * @param pos 位置を設定します([0]を始めとしたインデックス順).
	 * @param ch  キーオブジェクトを設定します.
	 * @exception Exception 例外.
	 */
	private final void saveByChild(int pos, MKeyChild ch) throws Exception {
		if (ch == null) {
			throw new IOException("不正な要素[" + getPosByAddress(pos) + "]保存を行おうとしました");
		}
		byte[] b = ch.save();
		long addr = getPosByAddress(pos);
		synchronized (sync) {
			fp.write(b, addr);
		}
	}

	/**
	 * 対象のキーオブジェクトに対して削除処理を行う.
	 * 
	 * @param code 対象のHashコードを設定します.
	 * @param ch   削除対象のキーオブジェクトを設定します.
	 * @exception Exception 例外.
	 */
	private final void removeByChild(int code, MKeyChild ch) throws Exception {
		synchronized (sync) {
			// Null leaves the hash slot unchanged, -1 clears it, and any other value becomes the
			// new bucket head.
			Integer hashCodePos = null;
			// 次のオブジェクトを取得.
			MKeyChild nextChild = posByChild(ch.getNextHashPos());
			// 前のオブジェクトを取得.
			MKeyChild beforeChild = posByChild(ch.getBeforeHashPos());

			// chが唯一のエントリの場合.
			// =>次 = -1,前 = -1 の場合.
			if (nextChild == null && beforeChild == null) {
				// hashの構成情報を削除.
				hashCodePos = new Integer(-1);
			} else {
				// 次にChildが存在する場合.
				if (nextChild != null) {
					// Without a predecessor, ch was the bucket head, so its successor becomes the
					// head.
					if (beforeChild == null) {
						// 次のChildのbeforeをなくし、チェーンの先頭にする.
						nextChild.setBeforeHashPos(-1);
						hashCodePos = new Integer(nextChild.getPosition());
					}
					// b => n
					else {
						// 次のChildのbeforeを変更.
						nextChild.setBeforeHashPos(beforeChild.getPosition());
					}
				}
				// 前にChildが存在する場合.
				if (beforeChild != null) {
					// Without a successor, ch was the tail, so its predecessor becomes the tail.
					if (nextChild == null) {
						// 前のChildを末尾にする.
						beforeChild.setNextHashPos(-1);
					} else {
						// b => n
						beforeChild.setNextHashPos(nextChild.getPosition());
					}
				}
			}
			// chを未使用に設定.
			ch.setUseKey(false);

			// [ch]の位置を保存.
			saveByChild(ch.getPosition(), ch);
			// [次のch]の位置を保存.
			if (nextChild != null) {
				saveByChild(nextChild.getPosition(), nextChild);
			}
			// [前のch]の位置を保存.
			if (beforeChild != null) {
				saveByChild(beforeChild.getPosition(), beforeChild);
			}

			// Hash構成の位置が -1の場合は、Hash情報の存在がないので、削除.
			if (hashCodePos != null) {
				// The hash slot is changed only after the neighbours are saved, so it never points
				// to a record whose links are not yet written.
				if (hashCodePos.intValue() == -1) {
					hash.remove(code);
				}
				// Hash構成の位置を再設定.
				else {
					hash.put(code, hashCodePos);
				}
			}

			// 使用フラグを削除.
			space.removePos(ch.getPosition());
		}
	}

	/**
	 * キーファイルにキーを追加.
	 * 
	 * @param code 対象のハッシュ位置を設定します.
	 * @param ch   対象のキーオブジェクトを設定します.
	 * @param newChild 追加するキー情報を設定します.
	 * @exception Exception 例外.
	 */
	private final void addByChild(int code, MKeyChild ch, MKeyChild newChild)
			throws Exception {
		// The new record is appended after the chain tail ch. With no tail, the bucket was empty
		// and the hash slot points straight to it. The position flag is set last, after both
		// records are written.
		synchronized (sync) {
			// 空き領域を取得する.
			int usePos = space.usePos(0);
			// -1 means no free slot is left.
			if (usePos <= -1) {
				throw new IOException("空き条件は存在しません");
			}
			// Key位置を設定.
			newChild.setPosition(usePos);
			// 対象のキー存在する場合.
			if (ch != null) {
				// 次のポジションを設定.
				ch.setNextHashPos(usePos);
				// 前のChildIndexを設定.
				newChild.setBeforeHashPos(ch.getPosition());
				// 登録したオブジェクトを保存.
				saveByChild(ch.getPosition(), ch);
			} else {
				// 存在しない場合、index登録.
				hash.put(code, newChild.getPosition());
			}
			// Keyをファイルに保存.
			saveByChild(newChild.getPosition(), newChild);
			// ファイル位置を設定.
			space.setPos(usePos);
		}
	}
}
