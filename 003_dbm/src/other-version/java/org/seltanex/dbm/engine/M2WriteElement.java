/*
 * Holds one queued write: the target sector object, a header, the data bytes, the entry number and
 * the offset into the data, all set by the constructor and read through getters.
 */
package org.seltanex.dbm.engine;

/**
 * 書き込み要素.
 */
class M2WriteElement {
	private M2OneFileSector sectorObject = null;
	private M2SectorHeader header = null;
	private byte[] data = null;
	private int no = -1;
	private int offset = -1;

	@SuppressWarnings("unused")
	private M2WriteElement() {
	}

	public M2WriteElement(M2OneFileSector sectorObject, M2SectorHeader header, byte[] data, int no, int offset) {
		this.sectorObject = sectorObject;
		this.header = header;
		this.data = data;
		this.no = no;
		this.offset = offset;
	}

	/**
	 * クリア.
	 */
	public void clear() {
		// Drops the three references but keeps no and offset.
		sectorObject = null;
		header = null;
		data = null;
	}

	public byte[] getData() {
		return data;
	}

	public M2SectorHeader getHeader() {
		return header;
	}

	public int getNo() {
		return no;
	}

	public int getOffset() {
		return offset;
	}

	public M2OneFileSector getSectorObject() {
		return sectorObject;
	}
}
