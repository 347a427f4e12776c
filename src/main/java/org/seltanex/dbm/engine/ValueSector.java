package org.seltanex.dbm.engine;

import java.io.IOException;
import java.util.Arrays;

import org.seltanex.util.ConvertParam;

/**
 * 値セクタ情報.
 * 
 * <p>
 * 容量が１セクタ以内の場合、セクタの内容として格納する.
 * </p>
 * 
 * <p>
 * ヘッダ(２＋４＋２＋４)＝12byte＋長さ情報<br>
 *    空き情報のバックリンク先(2byte+4byte)+
 *    空き情報のネクストリンク先(2byte+4byte)+
 *    空き情報の長さ(2byte)
 * </p>
 * 
 */
class ValueSector {

	/** ヘッダ長. **/
	public static final int HEADER_LENGTH = MDbmDefine.SECTOR_HEADER + 2;

	/**
	 * 空き情報のバックリンクファイル番号.
	 */
	private int beforeFileNo = -1;
	/**
	 * 空き情報のバックリングファイル位置.
	 */
	private int beforeFilePos = -1;
	/**
	 * 空き情報のネクストリンクファイル番号.
	 */
	private int nextFileNo = -1;
	/**
	 * 空き情報のネクストリンクファイル位置.
	 */
	private int nextFilePos = -1;
	/**
	 * 格納されている内容長.
	 */
	private int length = -1;
	/** 格納データ. **/
	private byte[] data = null;
	
	/**
	 * このポジション情報.
	 */
	private int position = -1;
	/**
	 * ファイル番号.
	 */
	private int fileNo = -1;
	
	/**
	 * コンストラクタ.
	 */
	public ValueSector() {
		// length starts at 0 here, while clear sets it to -1. read() treats both as empty.
		this.length = 0;
		this.data = null;
	}
	
	/**
	 * バックリンクのファイル番号を設定.
	 * 
	 * @param num
	 *            セットするファイル番号.
	 */
	public void setBeforeFileNo(int num) {
		this.beforeFileNo = num;
	}

	/**
	 * バックリンクのファイル番号を取得.
	 * 
	 * @return int ファイル番号.
	 */
	public int getBeforeFileNo() {
		return this.beforeFileNo;
	}

	/**
	 * バックリンクのファイル位置を設定.
	 * 
	 * @param desc
	 *            セットするファイル位置.
	 */
	public void setBeforeFilePos(int desc) {
		this.beforeFilePos = desc;
	}

	/**
	 * バックリンクのファイル位置を取得.
	 * 
	 * @return int セットするファイル位置.
	 */
	public int getBeforeFilePos() {
		return this.beforeFilePos;
	}

	/**
	 * ネクストリンクのファイル番号を設定.
	 * 
	 * @param num
	 *            セットするファイル番号.
	 */
	public void setNextFileNo(int num) {
		this.nextFileNo = num;
	}

	/**
	 * ネクストリンクのファイル番号を取得.
	 * 
	 * @return int ファイル番号.
	 */
	public int getNextFileNo() {
		return this.nextFileNo;
	}

	/**
	 * ネクストリンクのファイル位置を設定.
	 * 
	 * @param desc
	 *            セットするファイル位置.
	 */
	public void setNextFilePos(int desc) {
		this.nextFilePos = desc;
	}

	/**
	 * ネクストリンクのファイル位置を取得.
	 * 
	 * @return int セットするファイル位置.
	 */
	public int getNextFilePos() {
		return this.nextFilePos;
	}

	/**
	 * 格納されているデータの長さを設定.
	 * 
	 * 実際はこのあとにデータが存在する.
	 * 
	 * @param len
	 */
	public void setLength(int len) {
		// A length outside 0 to ONE_DATA is ignored, and the previous length stays.
		if(len < 0 || len > MSector.ONE_DATA) {
			return;
		}
		this.length = len;
	}

	/**
	 * 格納されているデータの長さを取得.
	 * 
	 * @return int 格納されているデータ長.
	 */
	public int getLength() {
		return this.length;
	}
	
	/**
	 * 格納されているデータを取得.
	 * 
	 * @return byte[] 格納されているデータを取得.
	 */
	public byte[] getData() {
		// Allocates a full ONE_DATA array on first use so callers can fill it directly.
		if(this.data == null) {
			this.data = new byte[MSector.ONE_DATA];
		}
		return this.data;
	}
	
	/**
	 * 格納されているデータを読み込む.
	 * 
	 * @return byte[] 読み込みデータ.
	 * @exception Excpetion
	 *                I/O例外.
	 */
	public byte[] read() throws Exception {
		// Returns null rather than an empty array when nothing is stored.
		if (this.length <= 0) {
			return null;
		}
		final byte[] ret = new byte[this.length];
		System.arraycopy(this.data, 0, ret, 0, this.length);
		return ret;
	}

	/**
	 * 格納されているデータを読み込む.
	 * 
	 * @param out
	 *            読み込みデータを格納するbyte配列.
	 * @param pos
	 *            読み込み開始ポジションを設定.
	 * @return int 格納されたbyte長.
	 * @exception Excpetion
	 *                I/O例外.
	 */
	public int read(final byte[] out, int pos) throws Exception {
		return read(out, pos, 0, out.length);
	}

	/**
	 * 格納されているデータを読み込む.
	 * 
	 * @param out
	 *            読み込みデータを格納するbyte配列.
	 * @param pos
	 *            読み込み開始ポジションを設定.
	 * @param offset
	 *            書き込みバッファのオフセット値.
	 * @param length
	 *            読み込みデータ長.
	 * @return int 格納されたbyte長.
	 * @exception Excpetion
	 *                I/O例外.
	 */
	public int read(final byte[] out, int pos, int offset, int length) throws Exception {
		// With length 100, pos 90 and length 20, only 10 bytes are copied.
		if (pos + length >= this.length) { // 最後に来ている場合は、自動的に長さを補正.
			length = this.length - pos;
		}
		System.arraycopy(this.data, pos, out, offset, length);
		return length;
	}

	/**
	 * 書き込みを行う.
	 * 
	 * @param in
	 *            書き込みするデータ.
	 * @param pos
	 *            書き込み開始位置.
	 * @exception Excpetion
	 *                I/O例外.
	 */
	public void write(final byte[] in, int pos) throws Exception {
		write(in, pos, 0, in.length);
	}

	/**
	 * 書き込みを行う.
	 * 
	 * @param in
	 *            書き込みするデータ.
	 * @param pos
	 *            書き込み開始位置.
	 * @param off
	 *            書き込み開始時のオフセット.
	 * @param len
	 *            書き込み長.
	 * @exception Excpetion
	 *                I/O例外.
	 */
	public void write(final byte[] in, int pos, int off, int len) throws Exception {
		// pos plus len may equal ONE_DATA but not exceed it.
		if (pos + len > MSector.ONE_DATA) {
			throw new IllegalArgumentException("指定条件(pos:" + pos + " len:" + len
					+ ")は１セクタ範囲を超しています");
		}
		if(this.data == null) {
			this.data = new byte[MSector.ONE_DATA];
		}
		System.arraycopy(in, off, data, pos, len);
		// The length only grows. With length 50, a write at pos 10 of 5 bytes keeps 50.
		if (this.length <= pos + len) {
			this.length = pos + len;
		}
	}
	
	/**
	 * 自分のポジション情報を設定.
	 */
	public void setPosition(int n) {
		this.position = n;
	}
	
	/**
	 * 自分のポジション情報を取得.
	 * @return int ポジション情報.
	 */
	public int getPosition() {
		return this.position;
	}
	
	/**
	 * ファイル番号を設定.
	 * @param no ファイル番号を設定.
	 */
	public void setFileNo(int no) {
		this.fileNo = no;
	}
	
	/**
	 * ファイル番号を取得.
	 * @return int ファイル番号を取得.
	 */
	public int getFileNo() {
		return this.fileNo;
	}
	
	/**
	 * コピー処理.
	 * 
	 * @return ValueSector コピー後のオブジェクト返す.
	 */
	protected ValueSector copy() {
		final ValueSector ret = new ValueSector();
		ret.beforeFileNo = this.beforeFileNo;
		ret.beforeFilePos = this.beforeFilePos;
		ret.nextFileNo = this.nextFileNo;
		ret.nextFilePos = this.nextFilePos;
		ret.length = this.length;
		ret.position = this.position;
		ret.fileNo = this.fileNo;
		// The copy always gets its own full-size array, even when the source has none.
		ret.data = new byte[MSector.ONE_DATA];
		// データ未設定(新規やヘッダのみの読み込み)の場合は、空のデータとする.
		if(this.data != null && this.length > 0) {
			System.arraycopy(this.data, 0, ret.data, 0, this.length);
		}
		return ret;
	}

	/**
	 * クリア処理.
	 */
	protected void clear() {
		this.beforeFileNo = -1;
		this.beforeFilePos = -1;
		this.nextFileNo = -1;
		this.nextFilePos = -1;
		this.length = -1;
		this.position = -1;
		this.fileNo = -1;
		if(this.data != null) {
			Arrays.fill(this.data, (byte)0);
		}
	}
	
	/** バイナリーからオブジェクト変換. **/
	protected static final ValueSector load(final byte[] binary)
		throws Exception {
		
		// Accepts either a full sector image or a header-only image.
		if(binary == null || (binary.length != MSector.ONE_SECTOR &&
			binary.length != HEADER_LENGTH)) {
			throw new IllegalArgumentException("対象バイナリは不正です");
		}
		
		final ValueSector ret = new ValueSector();
		int pnt = 0;
		
		// The file number is read as unsigned 16 bits. Any bit outside 0x0bff loads as -1, so a
		// saved -1 (0xffff) reads back as -1.
		ret.beforeFileNo = ConvertParam.convertShort(pnt, binary) & 0x0000ffff;
		ret.beforeFileNo = (ret.beforeFileNo
			& (~0x0bff)) != 0 ? -1 : ret.beforeFileNo;
		pnt += 2;
		ret.beforeFilePos = ConvertParam.convertInt(pnt, binary);
		pnt += 4;
		
		ret.nextFileNo = ConvertParam.convertShort(pnt, binary) & 0x0000ffff;
		ret.nextFileNo = (ret.nextFileNo
			& (~0x0bff)) != 0 ? -1 : ret.nextFileNo;
		pnt += 2;
		ret.nextFilePos = ConvertParam.convertInt(pnt, binary);
		pnt += 4;
		
		// The length is read as unsigned 16 bits.
		ret.length = ConvertParam.convertShort(pnt, binary) & 0x0000ffff;
		pnt += 2;
		
		// A header-only image leaves data null. getData or write allocate it later.
		if(binary.length == ValueSector.HEADER_LENGTH) {
			// データ変換しない場合.
			return ret;
		}
		
		ret.data = new byte[MSector.ONE_DATA];
		System.arraycopy(binary, pnt, ret.data, 0, ret.length);
		
		return ret;
	}
	
	/** オブジェクトのバイナリー変換. **/
	protected byte[] save()
		throws Exception {
		// Empty sectors, with length 0 or no data set, are refused.
		if(this.data == null || this.length <= 0) {
			throw new IOException("保存対象の情報は存在しません");
		}
		// The output is always ONE_SECTOR long, and bytes past the data stay zero.
		final byte[] ret = new byte[MSector.ONE_SECTOR];
		
		int pnt = 0;
		ConvertParam.convertShort(ret, pnt,
			(short)(this.beforeFileNo & 0x0000ffff));
		pnt += 2;
		ConvertParam.convertInt(ret, pnt, this.beforeFilePos);
		pnt += 4;
		ConvertParam.convertShort(ret, pnt,
			(short)(this.nextFileNo & 0x0000ffff));
		pnt += 2;
		ConvertParam.convertInt(ret, pnt, this.nextFilePos);
		pnt += 4;
		ConvertParam.convertShort(ret, pnt,
			(short)(this.length & 0x0000ffff));
		pnt += 2;
		
		System.arraycopy(this.data, 0, ret, pnt, this.length);
		
		return ret;
	}
}
