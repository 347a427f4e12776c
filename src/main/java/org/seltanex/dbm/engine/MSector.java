/*
 * Stores fixed-size value slots in one random-access file and tracks which slots are taken in a
 * flag map. A slot is claimed with add, which only sets its flag and stamps the slot position and
 * file number on the sector. put then writes the bytes, and put, get, getHeader and remove each
 * refuse or return null for a slot whose flag is off. Every public operation except the static
 * helpers locks the same sync object, and after destroy has cleared the file and flag map each one
 * throws or returns a marker value.
 */
package org.seltanex.dbm.engine;

import java.io.IOException;

import org.seltanex.util.FileUtil;

/**
 * セクタファイル.
 *
 * 単純なフラグ配列で空き領域を管理し、
 * データを直接読み書きするファイル単位です.
 *
 */
public class MSector {
	/** 1データに対するセクタサイズ. **/
	protected static final int ONE_DATA;

	/** 1セクタ取得の位置保持オフセット値. **/
    private static final int OFFSET;

    /** 1セクタの長さ. **/
    private static final int SECTOR;

    /** 1セクタの割り出しマスク値. **/
    private static final int MASK;

    /** 1セクタの割り出し分シフト値. **/
    private static final int SHIFT;

    /** 1セクタのヘッダ長. **/
    protected static final int ONE_SECTOR_HEADER_LENGTH = ValueSector.HEADER_LENGTH;

    /** 1データ当たりの格納サイズを格納. **/
    protected static final int ONE_SECTOR;

    /** 最大トータルセクタを格納. **/
    protected static final int MAX_SECTOR = MDbmEnv.ONE_SECTOR_BY_SECTOR_SIZE;

	static {
		// ファイル管理サイズを格納.
		int of = MDbmEnv.ONE_SECTOR_BY_SECTOR_SIZE / 32 +
				(MDbmEnv.ONE_SECTOR_BY_SECTOR_SIZE % 32 != 0 ? 1 : 0);

        // The flag count is rounded up to whole 32-flag words and converted to bytes, then fixed
        // extra bytes are added; for 100 slots that is 4 words, 16 bytes, plus 8 and 4, giving an
        // OFFSET of 28.
        of = (of * 4) + 8;
        of += 4;

        // 1セクター当たりのセクタ長.
        int[] vl = MDbmEngineUtil.getSector(MDbmEnv.SECTOR);
        // ONE_DATA is one more than the mask value, and MASK keeps only the bits above it;
        // sectorLength relies on this split.
        ONE_DATA = vl[0] + 1;
        SECTOR = vl[0];
        MASK = ~vl[0];
        SHIFT = vl[1];

        // 管理情報を格納したサイズ.
        OFFSET = of;

        // 1データ当たりの格納サイズ(データ + ヘッダ).
        ONE_SECTOR = (ONE_DATA + ONE_SECTOR_HEADER_LENGTH);
	}

	/** random access. **/
	private RandIO fp = null;

	/** space management. **/
	private FlagMapFile space = null;

	/** File No. **/
	private int fileNo = -1;
	
	/** 同期用. **/
	private final Object sync = new Object();
	
	/**
	 * コンストラクタ用.
	 */
	private MSector() {}

	/**
	 * コンストラクタ.
	 * 
	 * @param fileNo
	 * @param filename
	 */
	public MSector(final int fileNo, String filename)
		throws Exception {
		// The file number must lie between 0 and MKey.MAX_VALUE_FILE_SIZE minus one. The name is
		// trimmed before its length check, so a blank name is rejected.
		if(fileNo <= -1 || fileNo >= MKey.MAX_VALUE_FILE_SIZE ||
			filename == null ||
			(filename = filename.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}


		// フルパスからファイル情報を取得.
		filename = FileUtil.getFullPath(filename);
		RandIO fp;
		boolean isFile = FileUtil.isFileExists(filename);
		// A new file is created at its full size, the header area plus every slot, so a write at
		// any slot address lands inside it. An existing file is opened with the same slot length.
		if(!isFile) {
			fp = new RandIO(ONE_SECTOR, OFFSET +
				(long) ONE_SECTOR * MAX_SECTOR, filename);
		} else {
			fp = new RandIO(ONE_SECTOR, filename);
		}

		// 管理情報を取得.
		try {
			// If building the flag map fails, the opened file is destroyed before the exception is
			// rethrown, so the handle is not left open.
			space = initSpace(isFile, fp);
		} catch(Exception e) {
			// 失敗した場合は、開いたファイルを破棄.
			fp.destroy();
			throw e;
		}
		// セクタを設定.
		this.fp = fp;
		this.fileNo = fileNo;
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		// Can be called more than once: each resource is released only if still present. Nulling
		// the fields makes check fail, so later calls throw or return -1 or null.
		synchronized(sync) {
			if(space != null) {
				space.clear();
			}
			if(fp != null) {
				fp.destroy();
			}
			fp = null;
			space = null;
			fileNo = -1;
		}
	}

	/**
	 * フラッシュ.
	 *
	 * @throws Exception
	 */
	public void flush()
		throws Exception {
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			space.flush();
		}
	}

	/**
	 * スペース情報読み込み.
	 *
	 * @param isFile
	 * @param fp
	 * @throws Exception
	 */
	private static final FlagMapFile initSpace(boolean isFile, RandIO fp)
		throws Exception {
		// The first argument is true only when the file did not exist before. The map is read from
		// byte 0 and holds MAX_SECTOR flags.
		return new FlagMapFile(!isFile, fp.getRandomAccessFile(),
			0, MAX_SECTOR);
	}

	/**
	 * セクタを追加.
	 *
	 * @param sector
	 * @return
	 * @throws Exception
	 */
	public boolean add(final ValueSector sector)
		throws Exception {
		if(sector == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// The flag map is searched from slot 0, and a negative result makes add return false
			// instead of throwing. Only the flag is set here; the sector's bytes reach the file
			// later through put.
			int pos = space.usePos(0);
			if(pos <= -1) {
				return false;
			}
			sector.setPosition(pos);
			sector.setFileNo(fileNo);
			space.setPos(pos);
			return true;
		}
	}

	/**
	 * 指定セクタを登録する.
	 *
	 * @param no
	 * @param sector
	 * @exception Exception
	 */
	public void put(final int no, final ValueSector sector)
		throws Exception {
		// A sector with no data is rejected, and the target slot must already be flagged as used,
		// such as one claimed by add.
		if(sector == null || sector.getLength() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			} else if(!space.getPos(no)) {
				throw new IOException("指定セクター(" + no + ")は[OFF]利用されていません");
			}
			saveBySector(no,sector);
		}
	}

	/**
	 * 指定セクタを削除.
	 *
	 * @param no
	 * @return
	 * @throws Exception
	 */
	public ValueSector remove(final int no) throws Exception {
		final ValueSector ret;
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			} else if(!space.getPos(no)) {
				ret = null;
			} else {
				// The slot is read before its flag is cleared so the removed contents can be
				// returned. Nothing is written to the file, so the old bytes stay in place.
				ret = posBySector(no);
				if(ret != null) {
					// ON/OFFフラグを無効にする.
					space.removePos(no);
				}
			}
		}
		return ret;
	}

	/**
	 * 指定セクタを取得.
	 *
	 * @param no
	 * @return
	 * @throws Exception
	 */
	public ValueSector get(final int no) throws Exception {
		final ValueSector ret;
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			} else if(!space.getPos(no)) {
				ret = null;
			} else {
				ret = posBySector(no);
			}
		}
		return ret;
	}

	/**
	 * ヘッダゾーンのみ取得します.
	 * 
	 * @param no
	 * @return
	 * @throws Exception
	 */
	public ValueSector getHeader(final int no)
		throws Exception {
		final ValueSector ret;
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			} else if(!space.getPos(no)) {
				ret = null;
			} else {
				// Only the header bytes are read, so the result holds just what ValueSector.load
				// decodes from them.
				ret = posByHeaderSector(no);
			}
		}
		return ret;
	}

	/**
	 * ファイルヘッダ番号を取得.
	 *
	 * @return
	 */
	public int getFileNo() {
		final int ret;
		synchronized(sync) {
			if(!check()) {
				ret = -1;
			} else {
				ret = fileNo;
			}
		}
		return ret;
	}

	/**
	 * ファイル名を取得.
	 * @return
	 */
	public String getFileName() {
		final String ret;
		synchronized(sync) {
			if(!check()) {
				ret = null;
			} else {
				ret = fp.getName();
			}
		}
		return ret;
	}

	/**
	 * サイズを取得.
	 *
	 * @return
	 */
	public int size() throws Exception {
		final int ret;
		synchronized(sync) {
			if(!check()) {
				ret = -1;
			} else {
				ret = space.size();
			}
		}
		return ret;
	}
	
	/**
	 * 使用セクタ数を取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public int useSector() throws Exception {
		final int ret;
		synchronized(sync) {
			if(!check()) {
				ret = -1;
			} else {
				// Derived from the flag map rather than from the file: with maxSize 100 and size
				// 30 this reports 70.
				ret = space.maxSize() - space.size();
			}
		}
		return ret;
	}

	/**
	 * 有効かチェック.
	 * @return
	 */
	public boolean isUse() {
		final boolean ret;
		synchronized(sync) {
			ret = check();
		}
		return ret;
	}
	
	/**
	 * 1ファイルのサイズを取得.
	 * 
	 * @return
	 */
	protected static final long oneSectorFileSize() {
		return OFFSET + (long) ONE_SECTOR * MAX_SECTOR;
	}

	/**
	 * セクタの長さを取得.
	 *
	 * @param len
	 * @return
	 */
	protected static final int sectorLength(int len) {
		// The masked high bits shifted down count whole units, and any leftover low bits add one
		// more. With SECTOR 511 and SHIFT 9, a length of 1000 gives 512 >> 9 = 1, plus 1 for the
		// remainder 488, so 2.
		return ((len & MASK) >> SHIFT) +
				((len & SECTOR) != 0 ? 1 : 0);
	}

	/**
	 * チェック処理.
	 *
	 * @return
	 */
	private boolean check() {
		if(fp == null || space == null) {
			return false;
		}
		return true;
	}

	/**
	 * 指定位置のアドレスを取得します.
	 *
	 * @param pos
	 * @return
	 */
	private static final long getPosByAddress(final int pos) {
		// The long cast keeps large slot numbers from overflowing int. With OFFSET 28 and
		// ONE_SECTOR 528, slot 3 starts at 28 + 3 × 528 = 1612.
		return OFFSET + ((long)pos) *
				ONE_SECTOR;
	}

	/**
	 * 指定位置のヘッダのみ取得.
	 * 
	 * @param pos
	 * @return
	 * @throws Exception
	 */
	private ValueSector posByHeaderSector(final int pos)
		throws Exception {
		byte[] b = new byte[ONE_SECTOR_HEADER_LENGTH];
		final long addr = getPosByAddress(pos);
		// Java monitors are reentrant, so this nested lock does not block when a caller such as
		// getHeader already holds sync.
		synchronized(sync) {
			fp.read(b, addr);
		}
		final ValueSector ret = ValueSector.load(b);
		ret.setPosition(pos);
		ret.setFileNo(fileNo);
		return ret;
	}
	
	/**
	 * 指定位置の情報を取得.
	 *
	 * @param pos
	 * @return
	 * @throws Exception
	 */
	private ValueSector posBySector(final int pos)
		throws Exception {
		byte[] b;

		// 1データのサイズが512以下の場合は、1セクタ全体を読み込む.
		if(ONE_DATA <= 512) {
			b = new byte[ONE_SECTOR];
			long addr = getPosByAddress(pos);
			synchronized(sync) {
				fp.read(b, addr);
			}
			final ValueSector ret = ValueSector.load(b);
			ret.setPosition(pos);
			ret.setFileNo(fileNo);
			return ret;
		}

		// ヘッダの読み込み.
		b = new byte[ONE_SECTOR_HEADER_LENGTH];
		long addr = getPosByAddress(pos);
		synchronized(sync) {
			fp.read(b, addr, 0, b.length);
		}
		// ヘッダ部をロード.
		final ValueSector ret = ValueSector.load(b);

		// データ読み込み.
		int len = ret.getLength();
		if(len > 0) {
			b = ret.getData();
			synchronized(sync) {
				// The data is read into the array that ValueSector.load attached, starting right
				// after the header on disk; a length of zero skips this read.
				fp.read(b, addr + ONE_SECTOR_HEADER_LENGTH , 0, len);
			}
		}
		ret.setPosition(pos);
		ret.setFileNo(fileNo);
		return ret;
	}

	/**
	 * 指定位置の情報を保存.
	 *
	 * @param pos
	 * @param sector
	 * @exception Exception
	 */
	private void saveBySector(final int pos, final ValueSector sector)
		throws Exception {
		if(sector == null) {
			throw new IOException("不正なセクタ[" + getPosByAddress(pos)
				+ "]保存を行おうとしました");
		}
		byte[] b = sector.save();
		long addr = getPosByAddress(pos);

		// 有効サイズを取得.
		int len = sector.getLength();
		// Only the header plus the used data length is written, so the rest of the slot keeps
		// whatever bytes it held before. A zero or negative length writes just the header.
		if(len <= 0) {
			len = ONE_SECTOR_HEADER_LENGTH;

		// データ長にヘッダ分をプラスしたサイズを保存.
		} else {
			len += ONE_SECTOR_HEADER_LENGTH;
		}

		// 対象ブロックに保存.
		synchronized(sync) {
			fp.write(b, addr, 0, len);
		}

		// position値を設定.
		sector.setPosition(pos);
		sector.setFileNo(fileNo);
	}
}
