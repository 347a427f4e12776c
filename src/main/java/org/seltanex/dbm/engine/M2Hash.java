/*
 * Persists the key store's bucket table in one memory-mapped file. The file holds, in order, a
 * bitmap of used buckets, one 8-byte slot per bucket with a position and a file number, 64
 * sequence counters of 8 bytes, and a 4-byte key count. Slot writes go through put, which keeps
 * the bitmap in step via M2HashFlag, so bucket enumeration with useHash sees only occupied slots.
 * Every public method is synchronized because they all move the one shared buffer position and
 * reuse scratch arrays. After destroy, the state-checking methods throw IOException, or return
 * null in getFileName.
 */
package org.seltanex.dbm.engine;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.seltanex.util.ConvertParam;
import org.seltanex.util.FileUtil;

/**
 * hash値を管理.
 * 
 * 先頭にHash値ごとの使用中フラグ領域が存在します.
 * このフラグは対応するHash値が、記録中(存在している)かの
 * フラグです.
 * 以下の情報で１Hash分を保存しています.
 *   Address(file position)    ... Key情報の保存を行っている位置情報を保持します.
 *   fileNo                    ... Key情報の保存を行っているファイルNoを保持します.
 * その後にシーケンス情報とデータ数が続きます.
 */
public class M2Hash {
	
	/** 最大Hash保存数. **/
	public static final int MAX_HASH_SIZE  = MDbmEnv.HASH;
	
	/** Hash情報の格納開始位置. **/
	private static final int FLAG_POS_OFFSET = M2HashFlag.convertRect(MDbmEnv.HASH);
	
	/** hash値の範囲内に応じた検出マスク. **/
	public static final int MASK_HASH = MAX_HASH_SIZE - 1;
	
	/** シーケンス管理数(64). **/
	public static final int MAX_SEQUENCE_ID = 64;
	
	/** １つのHash情報定義のバイナリサイズ(８[Byte]). **/
	public static final int ONE_HASH = 8;
	
	private RandomAccessFile fp = null;
	private MappedByteBuffer map = null;
	private String filename = null;
	/**
	 * Cached key count. The value -1 means it has not yet been loaded, and the first count method
	 * reads it from the file.
	 */
	private int size = -1;
	private M2HashFlag posMan = null;
	/**
	 * Scratch buffer reused by put and get across calls; the synchronized methods keep those uses
	 * from overlapping.
	 */
	private final byte[] tmp = new byte[8];
	private final byte[] tmpSize = new byte[4];
	
	/**
	 * コンストラクタ.
	 */
	private M2Hash() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param filename
	 * @throws Exception
	 */
	public M2Hash(String filename) throws Exception {
		// The name is trimmed and must not be empty. It is then resolved to a full path, which
		// getFileName reports.
		if(filename == null || (filename = filename.trim()).length() <= 0) {
			throw new IllegalArgumentException("ファイル名は不正です");
		}
		
		filename = FileUtil.getFullPath(filename);
		boolean isFile = FileUtil.isFileExists(filename);
		// With "rwd", writes made through the RandomAccessFile, such as initFile, reach storage
		// synchronously. Writes through the map are pushed out by force in flush and destroy.
		RandomAccessFile fp = new RandomAccessFile(filename, "rwd");
		MappedByteBuffer map;
		try {
			// A new file gets its full layout written before mapping, because the map is sized to
			// the file's length at this moment and must cover every region.
			if(!isFile) {
				initFile(fp);
			}
			FileChannel channel = fp.getChannel();
			map = channel.map(
				FileChannel.MapMode.READ_WRITE, 0L, fp.length());
		} catch(Exception e) {
			// 失敗した場合は、開いたファイルを閉じる.
			fp.close();
			// The file is closed before rethrowing, so a failed constructor leaves no open handle.
			throw e;
		}
		
		M2HashFlag pflg = new M2HashFlag(map, MAX_HASH_SIZE);
		this.fp = fp;
		this.map = map;
		this.filename = filename;
		this.posMan = pflg;
	}
	
	/**
	 * ファイナライズ.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		// Errors from force and close are swallowed, so destroy always clears its fields and can
		// be called more than once.
		if(map != null) {
			try {
				map.force();
			} catch(Exception e) {}
		}
		if(fp != null) {
			try {
				fp.close();
			} catch(Exception e) {}
		}
		this.fp = null;
		this.map = null;
		this.filename = null;
		this.posMan = null;
	}
	
	/**
	 * 同期.
	 * 
	 * @throws Exception
	 */
	public synchronized void flush() throws Exception {
		if(map != null) {
			map.force();
		}
	}
	
	/**
	 * データ追加.
	 * 
	 * @param hash
	 * @param pos
	 * @param fileNo
	 * @throws Exception
	 */
	public synchronized void put(int hash, int pos, int fileNo) throws Exception {
		if(!check()) {
			throw new IOException("既に破棄されています");
		} else
		if(hash <= -1 || hash >= MAX_HASH_SIZE) {
			throw new IllegalArgumentException("指定Hashコード(" + hash + ")は範囲外です");
		}
		
		// A slot's address is the bitmap size plus 8 bytes per bucket. For example, bucket 5
		// starts at FLAG_POS_OFFSET + 40, with the position in bytes 0-3 and the file number in
		// bytes 4-7.
		map.position(FLAG_POS_OFFSET + (hash * ONE_HASH));
		ConvertParam.convertInt(tmp, 0, pos);
		ConvertParam.convertInt(tmp, 4, fileNo);
		map.put(tmp);
		// A slot counts as used only when both halves differ from -1. The bitmap bit is set or
		// cleared to match.
		if(pos != -1 && fileNo != -1) {
			posMan.setPos(hash);
		} else {
			posMan.removePos(hash);
		}
	}
	
	/**
	 * データ削除.
	 * 
	 * @param hash
	 * @throws Exception
	 */
	public synchronized void remove(int hash) throws Exception {
		// Clearing writes -1/-1, the same bytes a fresh file holds, so get then returns -1L.
		put(hash, -1, -1);
	}
	
	/**
	 * データ取得.
	 * 
	 * @param hash
	 * @return
	 * @throws Exception
	 */
	public synchronized long get(int hash) throws Exception {
		if(!check()) {
			throw new IOException("既に破棄されています");
		} else
		if(hash <= -1 || hash >= MAX_HASH_SIZE) {
			throw new IllegalArgumentException("指定Hashコード(" + hash + ")は範囲外です");
		}
		
		map.position(FLAG_POS_OFFSET + (hash * ONE_HASH));
		map.get(tmp);
		return ConvertParam.convertLong(0, tmp);
	}
	
	/**
	 * 次のHash値を取得.
	 * 
	 * @param pos
	 * @return
	 * @throws Exception
	 */
	public synchronized int useHash(int pos) throws Exception {
		if(!check()) {
			throw new IOException("既に破棄されています");
		}
		// Returns the next used bucket after pos, or -1 when there is none.
		return posMan.useNextPos(pos);
	}
	
	/**
	 * このhashが使用しているファイル名を取得.
	 * 
	 * @return
	 */
	public synchronized String getFileName() {
		if(!check()) {
			return null;
		}
		return filename;
	}
	
	/** シーケンス管理位置. **/
	private static final int SEQUENCE_OFFSET = FLAG_POS_OFFSET + (MAX_HASH_SIZE * ONE_HASH);
	
	/**
	 * シーケンスIDの取得(1～)
	 * 
	 * @param no
	 * @return
	 * @throws Exception
	 */
	public synchronized long sequenceId(int no) throws Exception {
		if(!check()) {
			throw new IOException("既に破棄されています");
		} else if(no < 0 || no >= MAX_SEQUENCE_ID) {
			return -1L;
		}
		
		byte[] b = new byte[8];
		// Counter no sits at SEQUENCE_OFFSET + no*8. A fresh file holds 0 there, so the first call
		// returns 1.
		int off = SEQUENCE_OFFSET + (no * 8);
		map.position(off);
		map.get(b);
		long ret = ConvertParam.convertLong(0, b);
		b = null;
		// At Long.MAX_VALUE the counter wraps to 0 instead of overflowing to a negative value.
		if(ret >= Long.MAX_VALUE) {
			ret = 0L;
		} else {
			ret ++;
		}
		map.position(off);
		map.put(ConvertParam.convertLong(ret));
		return ret;
	}
	
	// ====================================================================
	// データ数管理.
	// ====================================================================
	
	/** データ格納位置. **/
	private static final int DATA_SIZE_OFFSET = FLAG_POS_OFFSET + (MAX_HASH_SIZE * ONE_HASH)
		+ (MAX_SEQUENCE_ID * 8);
	
	/**
	 * データをひとつ追加.
	 * 
	 * @throws Exception
	 */
	public synchronized void addOne() throws Exception {
		if(size <= -1) {
			readSize();
		}
		size ++;
		writeSize();
	}
	
	/**
	 * データをひとつ削除.
	 * 
	 * @throws Exception
	 */
	public synchronized void deleteOne() throws Exception {
		if(size <= -1) {
			readSize();
		}
		size --;
		// The count is clamped so it never goes below 0.
		if(size <= 0) {
			size = 0;
		}
		writeSize();
	}
	
	/**
	 * 現在のサイズを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public synchronized int getSize() throws Exception {
		if(size <= -1) {
			readSize();
		}
		return size;
	}
	
	/**
	 * 使用中かチェック.
	 * 
	 * @return
	 */
	public synchronized boolean isUse() {
		return check();
	}
	
	/**
	 * チェック処理.
	 * 
	 * @return
	 */
	private boolean check() {
		if(fp == null || map == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * ファイル初期化.
	 * 
	 * @throws Exception
	 */
	private static final void initFile(RandomAccessFile fp) throws Exception {
		// 初期化.
		int off = (MAX_HASH_SIZE * ONE_HASH) + FLAG_POS_OFFSET;
		// The buffer covers the bitmap, slots, sequence counters and the 4-byte count. It is
		// filled with 0xff so every slot reads -1 (empty) and the count reads -1, which readSize
		// turns into 0.
		byte[] b = new byte[off + (MAX_SEQUENCE_ID * ONE_HASH) + 4];
		Arrays.fill(b, (byte)0xff);
		
		// フラグ領域初期化.
		for(int i = 0; i < FLAG_POS_OFFSET; i ++) {
			// All bitmap bits start clear, matching the empty slots.
			b[i] = 0;
		}
		
		// シーケンス領域を０設定.
		for(int i = 0; i < MAX_SEQUENCE_ID; i ++) {
			b[off] = 0;
			b[off + 1] = 0;
			b[off + 2] = 0;
			b[off + 3] = 0;
			b[off + 4] = 0;
			b[off + 5] = 0;
			b[off + 6] = 0;
			b[off + 7] = 0;
			off += ONE_HASH;
		}
		
		fp.seek(0L);
		fp.write(b);
	}
	
	/** データ取得サイズ. **/
	private void readSize() throws Exception {
		map.position(DATA_SIZE_OFFSET);
		map.get(tmpSize);
		this.size = ConvertParam.convertInt(0, tmpSize);
		// A stored -1, as left by initFile, is read as 0.
		if(size <= -1) {
			size = 0;
		}
	}
	
	/** データ保存サイズ. **/
	private void writeSize() throws Exception {
		ConvertParam.convertInt(tmpSize, 0, size);
		map.position(DATA_SIZE_OFFSET);
		map.put(tmpSize);
	}
}
