/*
 * Stores byte-array values under byte-array keys by pairing an M2Key index, which maps a key to a
 * packed long locator, with an M2Sector store that holds the value bytes. Each keyed operation
 * first checks isUse(), hashes the key with FnvHash.fnv32a, takes the M2Lock for that hash code,
 * and releases it in a finally block. A locator packs the file number in its upper 32 bits and the
 * in-file position in its lower 32 bits. write and read follow the chain of sectors from that
 * locator to patch or copy a byte range. destroy() clears both references under the sync monitor,
 * and after that every keyed call throws IOException.
 */
package org.seltanex.dbm.engine;

import java.io.IOException;
import java.util.Enumeration;

import org.seltanex.util.FnvHash;

/**
 * M2エンジン.
 *
 */
public class M2Engine {

	// 診断Keyデータ.
	private M2Key key = null;

	// セクタデータ.
	private M2Sector sector = null;

	// Key単位のロック.
	private final M2Lock nsync = new M2Lock();

	// synchronized sync.
	private final Object sync = new Object();

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private M2Engine() {
	}

	/**
	 * エンジンのインスタンスを作成.
	 *
	 * @param key
	 * @param sector
	 */
	public M2Engine(M2Key key, M2Sector sector) throws Exception {
		if(key == null || sector == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.key = key;
		this.sector = sector;
	}

	/**
	 * class破棄.
	 */
	@Override
	protected void finalize() throws Exception {
		// Releases the sector store if the engine is collected without an explicit destroy(); a
		// repeat call finds sector null and only clears the fields.
		destroy();
	}

	/**
	 * クローズ.
	 */
	public void destroy() {
		// Clearing under the same monitor that isUse() reads makes every later isUse() return
		// false.
		synchronized(sync) {
			if(sector != null) {
				sector.destroy();
			}
			key = null;
			sector = null;
		}
	}

	/**
	 * データ登録.
	 *
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public void put(final byte[] key, final byte[] value)
		throws Exception {
		if(!isUse()) {
			throw new IOException("既に破棄されています");
		} else if(key == null || key.length <= 0 ||
			value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 対象キーのハッシュコード.
		final int code = FnvHash.fnv32a(key);
		// put対象の領域をロック.
		nsync.lock(code);
		try {
			// writeAll returns the locator of the stored value; the int cast keeps its lower 32
			// bits as the position, and the upper 32 bits shifted down become the file number
			// handed to the key index.
			long vp = sector.writeAll(value, 0, value.length);
			this.key.add(code, key,
				// 書き込み位置.
				(int)(vp & 0xffffffff),
				// ファイル番号.
				(int)((vp & 0xffffffff00000000L) >> 32));
		} finally {
			// 対象領域のロックを解除.
			nsync.unlock(code);
		}
	}

	/**
	 * データ削除.
	 *
	 * @param key
	 * @throws Exception
	 */
	public void remove(final byte[] key)
		throws Exception {
		if(!isUse()) {
			throw new IOException("既に破棄されています");
		} else if(key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 対象Keyの削除はキーメモリー領域をロック.
		int code = FnvHash.fnv32a(key);
		nsync.lock(code);
		try {
			this.key.remove(code, key);
		} finally {
			// キーメモリー領域のロックを解除.
			nsync.unlock(code);
		}
	}

	/**
	 * データ取得.
	 *
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public byte[] get(final byte[] key)
		throws Exception {
		if(!isUse()) {
			throw new IOException("既に破棄されています");
		} else if(key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		byte[] ret = null;
		int code = FnvHash.fnv32a(key);
		nsync.lock(code);
		try {
			// A negative locator means the key is not in the index, so get returns null without
			// touching the sectors.
			long vp = this.key.get(code, key);
			if(vp >= 0) {
				ret = sector.readAll(
					// 読み込み位置.
					(int)(vp & 0xffffffff),
					// ファイル番号.
					(int)((vp & 0xffffffff00000000L) >> 32));
			}
		} finally {
			// 対象領域のロックを解除.
			nsync.unlock(code);
		}
		return ret;
	}

	/**
	 * KEY存在確認.
	 *
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public boolean containsKey(final byte[] key)
		throws Exception {
		if(!isUse()) {
			throw new IOException("既に破棄されています");
		} else if(key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		boolean ret = false;
		int code = FnvHash.fnv32a(key);
		nsync.lock(code);
		try {
			long vp = this.key.get(code, key);
			ret = (vp >= 0);
		} finally {
			// 対象領域のロックを解除.
			nsync.unlock(code);
		}
		return ret;
	}

	/**
	 * データ書き込み.
	 *
	 * @param key
	 * @param value
	 * @param pos
	 * @param off
	 * @param length
	 * @throws Exception
	 */
	public int write(final byte[] key, final byte[] value, int pos, int off, int length)
		throws Exception {
		if(!isUse()) {
			throw new IOException("既に破棄されています");
		} else if(key == null || key.length <= 0 ||
			value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 書き込みサイズ調整.
		off = (off <= 0 ? 0 : off);
		// Example: value.length 10, off 3, length 0: length becomes 10, then 3+10 >= 10 cuts it to
		// 7, the room left in value after off.
		length = (length <= 0 ? value.length : length);
		length = ((off + length) >= value.length ?
			value.length-off : length);

		// 書き込み処理.
		int ret = 0;
		int code = FnvHash.fnv32a(key);
		nsync.lock(code);
		try {
			// キー位置取得.
			final long vp = this.key.get(code, key);
			// キーが存在しない場合は-1を返す.
			if(vp <= -1L) {
				// Only bytes already stored are overwritten; the value is never extended, so the
				// return counts bytes changed and can be less than length.
				return -1;
			}
			// 該当セクタから読み込み開始.
			int p = 0;
			int pnt = (int)(vp & 0xffffffff);
			int fileNo = (int)((vp & 0xffffffff00000000L) >> 32);
			final M2SectorData data = new M2SectorData();
			// p is the logical offset of the current sector's first byte within the value, and
			// sectors that end at or before pos are passed over. Example: with 4-byte sectors and
			// pos 6, the first is skipped, p becomes 4, and writing starts at index 2 of the
			// second.
			while(true) {
				// データ読み込み.
				sector.readOne(data, pnt, fileNo);
				// b=セクタデータ, len=セクタデータ長.
				final int len = data.getLength();
				// 範囲内のセクタの場合.
				if(p + len > pos) {
					// st=len内の開始点.
					int st = pos - p;
					// Every sector after the one holding pos is entered at index 0.
					st = (st <= -1 ? 0 : st);
					final byte[] b = data.getData();
					// セクタ範囲内を書き込み.
					for(int i = st; i < len; i ++) {
						// 書き込み完了の場合は処理終了.
						if(ret >= length) {
							// 書き込み内容をセクタに反映.
							sector.writeOne(data, pnt, fileNo);
							return ret;
						}
						// The sector buffer is patched in place and written back with writeOne
						// before the loop leaves it, both on the early return and after the inner
						// loop ends.
						b[i] = value[off];
						off ++;
						ret ++;
					}
					// 書き込み内容をセクタに反映.
					sector.writeOne(data, pnt, fileNo);
				}
				// 次のセクタが無い場合.
				if(data.getNextNo() <= -1 || data.getNextFileNo() <= -1) {
					// A negative next number or next file number ends the chain, so the return is
					// the count handled so far.
					return ret;
				}
				// 次のセクタから読み込み.
				p += len;
				pnt = data.getNextNo();
				fileNo = data.getNextFileNo();
			}
		} finally {
			// 対象領域のロックを解除.
			nsync.unlock(code);
		}
	}

	/**
	 * データ読み込み.
	 *
	 * @param key
	 * @param value
	 * @param pos
	 * @param off
	 * @param length
	 * @return
	 * @throws Exception
	 */
	public int read(final byte[] key, final byte[] value, int pos, int off, int length)
		throws Exception {
		if(!isUse()) {
			throw new IOException("既に破棄されています");
		} else if(key == null || key.length <= 0 ||
			value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 読み込みサイズ調整.
		off = (off <= 0 ? 0 : off);
		length = (length <= 0 ? value.length : length);
		// Same clamping as write, so copying never runs past the end of value.
		length = ((off + length) >= value.length ?
			value.length-off : length);

		// 読み込み処理.
		int ret = 0;
		int code = FnvHash.fnv32a(key);
		nsync.lock(code);
		try {
			// キー位置取得.
			// キーが存在しない場合は-1を返す.
			final long vp = this.key.get(code, key);
			if(vp <= -1L) {
				return -1;
			}
			// 該当セクタから読み込み開始.
			int p = 0;
			int pnt = (int)(vp & 0xffffffff);
			int fileNo = (int)((vp & 0xffffffff00000000L) >> 32);
			final M2SectorData data = new M2SectorData();
			while(true) {
				// データ読み込み.
				sector.readOne(data, pnt, fileNo);
				// b=セクタデータ, len=セクタデータ長.
				final int len = data.getLength();
				// 範囲内のセクタの場合.
				if(p + len > pos) {
					// st=len内の開始点.
					int st = pos - p;
					st = (st <= -1 ? 0 : st);
					final byte[] b = data.getData();
					// セクタ範囲内を読み込み.
					for(int i = st; i < len; i ++) {
						// 読み込み完了の場合は処理終了.
						if(ret >= length) {
							return ret;
						}
						value[off] = b[i];
						off ++;
						ret ++;
					}
				}
				// 次のセクタが無い場合.
				if(data.getNextNo() <= -1 || data.getNextFileNo() <= -1) {
					// If pos lies beyond the stored length, no sector is entered and the walk ends
					// here returning 0; -1 is returned only for an absent key.
					return ret;
				}
				// 次のセクタから読み込み.
				p += len;
				pnt = data.getNextNo();
				fileNo = data.getNextFileNo();
			}
		} finally {
			// 対象領域のロックを解除.
			nsync.unlock(code);
		}
	}

	/**
	 * 次のKEY値を取得.
	 *
	 * @param nextKey
	 * @return
	 * @throws Exception
	 */
	public M2NextKey next(M2NextKey nextKey)
		throws Exception {
		if(!isUse()) {
			throw new IOException("既に破棄されています");
		}
		// M2Enumeration feeds each returned M2NextKey back in here to step through the keys.
		return key.nextKey(nextKey);
	}

	/**
	 * KEYのエレメントを取得.
	 *
	 * @return
	 */
	public Enumeration<byte[]> elements() {
		// The enumeration is not checked against isUse(); after destroy() its hasMoreElements()
		// returns false because next() throws.
		return new M2Enumeration(this);
	}

	/**
	 * 対象の連番IDを生成.
	 *
	 * @param no
	 * @return
	 * @throws Exception
	 */
	public long sequenceId(int no)
		throws Exception {
		if(!isUse()) {
			throw new IOException("既に破棄されています");
		}
		return key.getHash().sequenceId(no);
	}

	/**
	 * セット数を取得.
	 *
	 * @return
	 */
	public int size() {
		// -1 means the engine is destroyed or the key index threw while counting.
		int ret = -1;
		try {
			if(isUse()) {
				ret = key.size();
			}
		} catch(Exception e) {}
		return ret;
	}

	/**
	 * 使用されているかチェック.
	 *
	 * @return
	 */
	public boolean isUse() {
		boolean ret = false;
		synchronized(sync) {
			ret = (key != null && sector != null);
		}
		return ret;
	}

	/**
	 * sync 取得.
	 *
	 * @return object
	 */
	public Object sync() {
		// Holding this monitor blocks destroy(), so outside code can keep the engine live across
		// several calls.
		return sync;
	}

	/** M2Sector情報を取得. **/
	public M2Sector getSector() {
		return sector;
	}

	/** M2Key情報を取得. **/
	public M2Key getKey() {
		return key;
	}
}
