/*
 * Holds the three int fields of a sector header: next entry number, next file number and length.
 * In each field, -1 marks the unset state set by the no-argument constructor and by clear().
 * copyObject writes all three values into another instance.
 */
package org.seltanex.dbm.engine;

/**
 * セクタヘッダ.
 */
class M2SectorHeader {
	protected int nextNo;
	protected int nextFileNo;
	protected int length;

	public M2SectorHeader() {
		nextNo = -1;
		nextFileNo = -1;
		length = -1;
	}

	public M2SectorHeader(int nextNo, int nextFileNo, int length) {
		this.nextNo = nextNo;
		this.nextFileNo = nextFileNo;
		this.length = length;
	}

	/**
	 * クリア.
	 */
	public void clear() {
		nextNo = -1;
		nextFileNo = -1;
		length = -1;
	}

	/**
	 * レングス値を取得します
	 * 
	 * @return
	 */
	public int getLength() {
		return length;
	}

	/**
	 * レングス値を設定します.
	 * 
	 * @param length
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * 次に存在するファイル番を取得します.
	 * 
	 * @return
	 */
	public int getNextFileNo() {
		return nextFileNo;
	}

	/**
	 * 次のファイル番を設定します.
	 * 
	 * @param no
	 */
	public void setNextFileNo(int no) {
		nextFileNo = no;
	}

	/**
	 * 次の登録番情報を取得します.
	 * 
	 * @return
	 */
	public int getNextNo() {
		return nextNo;
	}

	/**
	 * 次の登録番情報を設定します.
	 * 
	 * @param no
	 */
	public void setNextNo(int no) {
		nextNo = no;
	}

	/**
	 * オブジェクトコピー.
	 * 
	 * @param o
	 */
	public void copyObject(M2SectorHeader o) {
		// Copies from this object into o, not the reverse: a.copyObject(b) leaves a unchanged and
		// overwrites b.
		o.nextNo = nextNo;
		o.nextFileNo = nextFileNo;
		o.length = length;
	}

	@Override
	public String toString() {
		return " nextNo:" + nextNo + " nextFileNo:" + nextFileNo + " length:" + length;
	}
}
