package org.seltanex.dbm.engine;

import java.io.IOException;

import org.seltanex.util.ConvertParam;

/**
 * Mapのキー情報（子）.
 *
 */
class MKeyChild {
	
	// 無効なのか.
	private boolean useKey = true;
	
	// 前のハッシュのポジションを設定.
	private int beforeHashPos = -1;
	
	// 後ろのハッシュのポジションを設定.
	private int nextHashPos = -1;
	
	// 値のファイル番号.
	private int valueFileNo = -1;
	
	// 値のセクター(1バイト目の)ポジション.
	private int valueFilePos = -1;
	
	// 値の最後のファイル番号.
	private int lastValueFileNo = -1;
	
	// 値の最後のセクターのポジション.
	private int lastValueFilePos = -1;
	
	// 値の長さ.
	private int valueLength = 0;
	
	// キー情報.
	private int keyLength = -1;
	private byte[] key = null;
	
	/**
	 * セクタポジション.
	 */
	// このオブジェクトのファイル上のファイルポジション(ファイルナンバーと繋がっている).
	private int position = -1;

	/**
	 * コンストラクタ.
	 */
	public MKeyChild() {
	
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param beforeHashPos
	 * @param nextHashPos
	 * @param valueFileNo
	 * @param valueFilePos
	 * @param key
	 */
	public MKeyChild(final int beforeHashPos, 
		final int nextHashPos, 
		final int valueFileNo, 
		final int valueFilePos, byte[] key) {
		this.useKey = true;
		this.beforeHashPos = beforeHashPos;
		this.nextHashPos = nextHashPos;
		this.valueFileNo = valueFileNo;
		this.valueFilePos = valueFilePos;
		// The array is kept by reference, and a null key throws NullPointerException on the next
		// line.
		this.key = key;
		this.keyLength = key.length;
	}
	
	/**
	 * このオブジェクトの利用可否を設定.
	 * 
	 * @param flag
	 */
	public void setUseKey(boolean flag) {
		useKey = flag;
	}
	
	/**
	 * このオブジェクトが利用可能かチェック.
	 * 
	 * @return
	 */
	public boolean isUseKey() {
		return useKey;
	}

	/**
	 * 前のハッシュ番地を設定.
	 * 
	 * @param pos
	 */
	public void setBeforeHashPos(final int pos) {
		beforeHashPos = pos;
	}
	
	/**
	 * 前のハッシュ番地を取得.
	 * 
	 * @return
	 */
	public int getBeforeHashPos() {
		return beforeHashPos;
	}
	
	/**
	 * 次のハッシュ番地を設定.
	 * 
	 * @param pos
	 */
	public void setNextHashPos(final int pos) {
		nextHashPos = pos;
	}
	
	/**
	 * 次のハッシュ番地を取得.
	 * 
	 * @return
	 */
	public int getNextHashPos() {
		return nextHashPos;
	}
	
	/**
	 * バリューのファイル番号を設定.
	 * 
	 * @param no
	 */
	public void setValueFileNo(final int no) {
		valueFileNo = no;
	}
	
	/**
	 * バリューのファイル番号を取得.
	 * 
	 * @return
	 */
	public int getValueFileNo() {
		return valueFileNo;
	}
	
	/**
	 * バリューのファイルポジションを設定.
	 * 
	 * @param pos
	 */
	public void setValueFilePos(final int pos) {
		valueFilePos = pos;
	}
	
	/**
	 * バリューのファイルポジションを取得.
	 * 
	 * @return
	 */
	public int getValueFilePos() {
		return valueFilePos;
	}
	
	/**
	 * バリューの最後のファイル番号を設定.
	 * 
	 * @param no
	 */
	public void setLastValueFileNo(final int no) {
		lastValueFileNo = no;
	}
	
	/**
	 * バリューの最後のファイル番号を取得.
	 * 
	 * @return
	 */
	public int getLastValueFileNo() {
		return lastValueFileNo;
	}
	
	/**
	 * バリューの最後のファイルポジションを設定.
	 * 
	 * @param pos
	 */
	public void setLastValueFilePos(final int pos) {
		lastValueFilePos = pos;
	}
	
	/**
	 * バリューの最後のファイルポジションを取得.
	 * 
	 * @return
	 */
	public int getLastValueFilePos() {
		return lastValueFilePos;
	}
	
	/**
	 * バリューの長さを設定.
	 * 
	 * @param length
	 */
	public void setValueLength(final int length) {
		valueLength = length;
	}
	
	/**
	 * バリューの長さを取得.
	 * 
	 * @return
	 */
	public int getValueLength() {
		return valueLength;
	}
	
	/**
	 * キーの長さを取得.
	 * 
	 * @return
	 */
	public int getKeyLength() {
		return keyLength;
	}
	
	/**
	 * キーを設定.
	 * 
	 * @param key
	 */
	public void setKey(byte[] key) {
		// A null or empty key is ignored, and the previous key and length are kept.
		if(key != null && key.length > 0) {
			this.key = key;
			keyLength = key.length;
		}
	}
	
	/**
	 * キーを取得.
	 * 
	 * @return
	 */
	public byte[] getKey() {
		return key;
	}
	
	/**
	 * タイトポジションを設定.
	 * @param position
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * タイトポジションを取得.
	 * @return
	 */
	public int getPosition() {
		return position;
	}
	
	/**
	 * バイナリ変換.
	 * 
	 * @return
	 * @throws Exception
	 */
	public byte[] save() throws Exception {
		if(key == null || key.length <= 0) {
			throw new IOException("Key情報は不正です");
		}
		// The fixed 27-byte header holds 1 flag byte, two 4-byte hash links, a 2-byte file number,
		// a 4-byte value position, a 2-byte last file number, a 4-byte last position, a 4-byte
		// value length and a 2-byte key length, followed by the key. A 10-byte key gives 37 bytes.
		byte[] ret = new byte[ 27 + keyLength ];
		int pnt = 0;
		ConvertParam.convertBoolean(ret, pnt, useKey);
		pnt ++;
		ConvertParam.convertInt(ret, pnt, beforeHashPos);
		pnt += 4;
		ConvertParam.convertInt(ret, pnt, nextHashPos);
		pnt += 4;
		// Only the low 16 bits are kept, so -1 is written as 0xffff.
		ConvertParam.convertShort(ret, pnt, (short)(valueFileNo & 0x0000ffff));
		pnt += 2;
		ConvertParam.convertInt(ret, pnt, valueFilePos);
		pnt += 4;
		ConvertParam.convertShort(ret, pnt, (short)(lastValueFileNo & 0x0000ffff));
		pnt += 2;
		ConvertParam.convertInt(ret, pnt, lastValueFilePos);
		pnt += 4;
		ConvertParam.convertInt(ret, pnt, valueLength);
		pnt += 4;
		// The length is kept in 16 bits and must match the key bytes copied after it.
		ConvertParam.convertShort(ret, pnt, (short)(keyLength & 0x0000ffff));
		pnt += 2;
		System.arraycopy(key, 0, ret, pnt, keyLength);
		return ret;
	}
	
	/**
	 * バイナリ変換.
	 * 
	 * @param binary
	 * @return
	 * @throws Exception
	 */
	public static final MKeyChild load(byte[] binary) throws Exception {
		// Records are read as fixed 539-byte slots, leaving at most 512 key bytes after the
		// 27-byte header. The position is not part of the record and stays -1 until set.
		if(binary == null ||
			binary.length != MKey.KEY_LENGTH) {
			throw new IOException("指定バイナリは不正です");
		}
		int pnt = 0;
		MKeyChild ret = new MKeyChild();
		ret.useKey = ConvertParam.convertBoolean(pnt, binary);
		pnt ++;
		ret.beforeHashPos = ConvertParam.convertInt(pnt, binary);
		pnt += 4;
		ret.nextHashPos = ConvertParam.convertInt(pnt, binary);
		pnt += 4;
		ret.valueFileNo = ConvertParam.convertShort(pnt, binary) & 0x0000ffff;
		// Any bit outside 0xbff turns the file number into -1, so a number saved as -1 (0xffff)
		// loads back as -1.
		ret.valueFileNo = ((ret.valueFileNo & ~0xbff) != 0) ? -1 : ret.valueFileNo;
		pnt += 2;
		ret.valueFilePos = ConvertParam.convertInt(pnt, binary);
		pnt += 4;
		ret.lastValueFileNo = ConvertParam.convertShort(pnt, binary) & 0x0000ffff;
		ret.lastValueFileNo = ((ret.lastValueFileNo & ~0xbff) != 0) ? -1 : ret.lastValueFileNo;
		pnt += 2;
		ret.lastValueFilePos = ConvertParam.convertInt(pnt, binary);
		pnt += 4;
		ret.valueLength = ConvertParam.convertInt(pnt, binary);
		pnt += 4;
		ret.keyLength = ConvertParam.convertShort(pnt, binary) & 0x0000ffff;
		pnt += 2;
		ret.key = new byte[ ret.keyLength ];
		// A stored key length over 512 makes this copy throw IndexOutOfBoundsException.
		System.arraycopy(binary, pnt, ret.key, 0, ret.keyLength);
		return ret;
	}
	
}
