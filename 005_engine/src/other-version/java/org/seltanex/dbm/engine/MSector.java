/*
 * Manages one data file as a table of 65536 sector slots of 8206 bytes each, which start after an
 * OFFSET of 8204 bytes, with a FlagMapFile on the same file recording which slots are in use. add
 * reserves a free slot and stamps its number and this file's number on the caller's ValueSector.
 * put then writes that reserved slot, get reads a used slot, and remove reads it and frees it.
 * Every public operation locks one private monitor. Once destroy has released the file and flags,
 * these operations throw IOException or return -1 or null.
 */
package org.seltanex.dbm.engine;

import java.io.IOException;

import org.seltanex.util.FileUtil;

/**
 * マップオブジェクトセクタ.
 * 
 */
public class MSector {

	/**
	 * セクタの単位数.
	 */
	protected static final int ONE_SECTOR = 8206;
	
	/**
	 * セクタのデータ数.
	 */
	protected static final int ONE_DATA = 8192;
	
	/**
	 * セクタの最大数.
	 */
	protected static final int MAX_SECTOR = 65536;
	
	/**
	 * オフセット.
	 */
	private static final int OFFSET = 8204;
	
	// file.
	private RandIO fp = null;
	/**
	 * Tracks which of the MAX_SECTOR slots are taken; it is built on the same RandomAccessFile as
	 * fp from byte 0, while slot data begins at OFFSET.
	 */
	private FlagMapFile space = null;
	
	// fileNo.
	private int fileNo = -1;
	
	// synchronized.
	private final Object sync = new Object();
	
	/**
	 * コンストラクタ.
	 */
	private MSector() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param fileNo
	 * @param filename
	 * @throws Exception
	 */
	public MSector(int fileNo, String filename) throws Exception {
		// A fileNo outside 0 to MKey.MAX_VALUE_FILE_SIZE - 1, a null name, or a name that is blank
		// after trimming is rejected before any file is touched.
		if(fileNo <= -1 || fileNo >= MKey.MAX_VALUE_FILE_SIZE || filename == null || (filename = filename.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		filename = FileUtil.getFullPath(filename);
		// Whether the file already exists decides how RandIO opens it and whether FlagMapFile is
		// told it is new, through !isFile.
		boolean isFile = FileUtil.isFileExists(filename);
		RandIO fp = null;
		// ファイルが存在しない場合は、ファイルを１つ作成.
		if(!isFile) {
			// BSS分、ファイルサイズ初期化.
			fp = new RandIO(ONE_SECTOR, oneSectorFileSize(), filename);
		} else {
			// 既存のファイルを読み込み.
			fp = new RandIO(ONE_SECTOR, filename);
		}
		// Space情報や１セクタ情報を初期化.
		try {
			space = initSpace(isFile, fp);
		} catch(Exception e) {
			// 失敗した場合は、開いたファイルを破棄.
			fp.destroy();
			// fp and fileNo are assigned only after this point, and the opened RandIO is released
			// here before the exception propagates.
			throw e;
		}
		
		this.fp = fp;
		this.fileNo = fileNo;
	}
	
	/**
	 * finalize.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * オブジェクトを破棄.
	 */
	public void destroy() {
		// A second call finds both fields null, so it only resets fileNo again.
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
	 * mapオブジェクトをファイルに書き込み.
	 * 
	 * @throws Exception
	 */
	public void flush() throws Exception {
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			space.flush();
		}
	}
	
	/**
	 * １セクタファイル別情報初期化.
	 * 
	 * @param isFile
	 * @param fp
	 * @return
	 * @throws Exception
	 */
	private static final FlagMapFile initSpace(boolean isFile, RandIO fp) throws Exception {
		// 最大セクタ数分のデータを設定.
		return new FlagMapFile(!isFile, fp.getRandomAccessFile(), 0, MAX_SECTOR);
	}
	
	/**
	 * 項目を追加(空き領域があれば、１に設定される).
	 * 
	 * @param sector
	 * @return セクタが満杯の場合はfalseが返ります.
	 * @throws Exception
	 */
	public boolean add(ValueSector sector) throws Exception {
		if(sector == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// usePos(0) yields a free slot index, or a negative value when none is free; returning
			// false lets MValue try another MSector.
			int pos = space.usePos(0);
			if(pos <= -1) {
				return false;
			}
			// Nothing is written to disk here, so the slot must later be filled through put, which
			// accepts it because setPos marks it used.
			sector.setPosition(pos);
			sector.setFileNo(fileNo);
			
			// 現在のセクタ状況を登録.
			space.setPos(pos);
			
			return true;
		}
	}
	
	/**
	 * この位置に格納されているセクタ情報を更新.
	 * 
	 * @param no
	 * @param sector
	 * @throws Exception
	 */
	public void put(int no, ValueSector sector) throws Exception {
		if(sector == null || sector.getLength() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// put only overwrites slots already reserved by add; an unmarked slot raises
			// IOException instead of claiming space.
			if(!space.getPos(no)) {
				throw new IOException("指定セクター(" + no + ")は[OFF]利用されていません");
			}
			saveBySector(no, sector);
		}
	}
	
	/**
	 * 指定ポジションの項目を削除.
	 * 
	 * @param no
	 * @return
	 * @throws Exception
	 */
	public ValueSector remove(int no) throws Exception {
		ValueSector ret = null;
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// An unused slot yields null without any file read; the flag is cleared only after the
			// slot loaded, and the bytes on disk are left as they are.
			if(space.getPos(no)) {
				ret = posBySector(no);
				if(ret != null) {
					space.removePos(no);
				}
			}
		}
		return ret;
	}
	
	/**
	 * 指定ポジションの項目を取得.
	 * 
	 * @param no
	 * @return
	 * @throws Exception
	 */
	public ValueSector get(int no) throws Exception {
		ValueSector ret = null;
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			if(space.getPos(no)) {
				ret = posBySector(no);
			}
		}
		return ret;
	}
	
	/**
	 * fileNoを取得.
	 * 
	 * @return
	 */
	public int getFileNo() {
		int ret = -1;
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
	 * 
	 * @return
	 */
	public String getFileName() {
		String ret = null;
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
	 * 使用されているセクタ数を取得.
	 * 
	 * @return.
	 */
	public int size() {
		int ret = 0;
		synchronized(sync) {
			if(!check()) {
				ret = -1;
			} else {
				// Count of used slots, or -1 once destroyed.
				ret = space.size();
			}
		}
		return ret;
	}
	
	/**
	 * 残りセクタ数を取得.
	 * 
	 * @return
	 */
	public int useSector() {
		int ret = 0;
		synchronized(sync) {
			if(!check()) {
				ret = -1;
			} else {
				// The number of free slots, e.g. 65536 - 100 used = 65436.
				ret = space.maxSize() - space.size();
			}
		}
		return ret;
	}
	
	/**
	 * 利用状態を取得.
	 * 
	 * @return [true]の場合、利用可能です.
	 */
	public boolean isUse() {
		boolean ret = false;
		synchronized(sync) {
			ret = check();
		}
		return ret;
	}
	
	/**
	 * １ファイルあたりのファイルサイズを取得.
	 * 
	 * @return
	 */
	protected static final long oneSectorFileSize() {
		// セクター領域＋オフセット.
		return ((long)ONE_SECTOR * MAX_SECTOR) + OFFSET;
	}
	
	/**
	 * チェック.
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
	 * セクタポジションに対して、アドレスを取得.
	 * 
	 * @param pos
	 * @return
	 */
	private static final int getPosByAddress(int pos) {
		// Slot 2 starts at 8204 + 2 * 8206 = 24616; the last slot ends at 8204 + 65536 * 8206 =
		// 537796620, the size oneSectorFileSize gives a new file, so the int arithmetic stays in
		// range.
		return OFFSET + (pos * ONE_SECTOR);
	}
	
	/**
	 * 指定ポジションから格納されているセクタ情報を取得.
	 * 
	 * @param pos
	 * @return
	 * @throws Exception
	 */
	private ValueSector posBySector(int pos) throws Exception {
		byte[] b = new byte[ONE_SECTOR];
		int addr = getPosByAddress(pos);
		// Java monitors are reentrant, so this works when get and remove already hold sync.
		synchronized(sync) {
			fp.read(b, addr);
		}
		// Position and file number are set from the slot just read, so MValue can follow chain
		// links and compare files.
		ValueSector ret = ValueSector.load(b);
		ret.setPosition(pos);
		ret.setFileNo(fileNo);
		return ret;
	}

	/**
	 * 指定ポジションの１セクタ情報を保存.
	 * 
	 * @param pos
	 * @param sector
	 * @throws Exception
	 */
	private void saveBySector(int pos, ValueSector sector) throws Exception {
		if(sector == null) {
			throw new IOException("不正なセクタ[" + getPosByAddress(pos) +
				"]保存を行おうとしました");
		}
		// The serialized sector is written at the slot start, and the object is stamped with its
		// location, as posBySector does on reads.
		byte[] b = sector.save();
		int addr = getPosByAddress(pos);
		synchronized(sync) {
			fp.write(b, addr);
		}
		sector.setPosition(pos);
		sector.setFileNo(fileNo);
	}
}
