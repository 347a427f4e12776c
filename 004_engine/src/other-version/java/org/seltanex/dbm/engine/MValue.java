/*
 * Stores byte values in an MSctArray as chains of ValueSector records, each holding up to
 * MSector.ONE_DATA bytes and linked to its neighbours by file number and position. put splits a
 * value across newly allocated sectors and returns where the chain starts and ends. get,
 * getLength, remove, write and read all walk that chain from a given start until a next link is
 * negative. addLast extends a key's chain from its last sector and keeps the MKeyChild pointers
 * and length up to date. The sync lock guards only the sectors reference; each method copies it
 * under the lock and walks the chain outside it, and once destroy clears it every operation fails.
 */
package org.seltanex.dbm.engine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 値主体クラス.
 */
public class MValue {
	/** セクター配列. **/
	private MSctArray sectors = null;

	/** 同期オブジェクト. **/
	private final Object sync = new Object();

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private MValue() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param sectors
	 *            セクター配列を設定します.
	 */
	public MValue(final MSctArray sectors) throws Exception {
		// The array must be non-null and report itself in use; otherwise construction fails with
		// IllegalArgumentException.
		if(sectors == null || sectors.isUse() == false) {
			throw new IllegalArgumentException(
				"引数は不正です");
		}
		this.sectors = sectors;
	}

	/**
	 * インスタンス破棄.
	 * 
	 */
	protected void finalize() throws Exception {
		// Relies on destroy being repeatable, since destroy may already have been called
		// explicitly.
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		synchronized (sync) {
			if (sectors != null) {
				sectors.destroy();
			}
			// Clearing the reference under sync makes check fail afterwards, so later calls throw
			// or return null instead of touching a destroyed array.
			sectors = null;
		}
	}

	/**
	 * フラッシュ.
	 */
	public void flush() throws Exception {
		synchronized (sync) {
			if (!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			sectors.flush();
		}
	}

	/**
	 * データ配置チェック.
	 * 
	 * @param length
	 *            設定予定の長さを設定します.
	 * @return boolean [true]の場合、データが追加可能なので設定しても問題ない. [false]の場合、データの設定が行なえなので、設定してはなりません.
	 */
	protected boolean putCheck(int length) throws Exception {
		// A zero or negative length is refused before the lock is taken, so the call never throws
		// for a destroyed object in that case.
		if (length <= 0) {
			return false;
		}
		synchronized (sync) {
			if (!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}

			// 最大セクターサイズをオーバーしている.
			int rem = (length - sectors.useSector());
			// When the free sector count exceeds the requested length, no new files are needed and
			// the data fits.
			if (rem <= -1) {
				return true;
			}
			// This is a ceiling division of rem by 65536; for example, rem 70000 gives 65536 >> 16
			// = 1, plus 1 for the 4464 left over, so sec is 2.
			int sec = (((rem & ~0xffff) >> 16) + ((rem & 0xffff) != 0 ? 1 : 0));
			// Refuses when the added files would reach the MKey.MAX_VALUE_FILE_SIZE limit on the
			// number of files in the array.
			if (sec + sectors.size() >= MKey.MAX_VALUE_FILE_SIZE) {
				return false;
			}

			// ディスク容量をオーバーしている.
			long all = MSector.oneSectorFileSize() * sec;
			// all is the bytes the new files would take; it must stay below the free space of the
			// array's directory.
			long sz = (new File(sectors.getDirectory())).getFreeSpace();

			if (all >= sz) {
				return false;
			}

			return true;
		}
	}

	/**
	 * 値の追加.
	 * 
	 * @param binary
	 *            値を設定します.
	 * @return int[] 登録された場所が設定されます. [0]開始ファイルNO. [1]開始ファイルポジション. [2]終了ファイルNo. [3]終了ファイルポジションの長さが設定されます.
	 */
	public int[] put(byte[] binary) throws Exception {
		if (binary == null || binary.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		MSctArray ary = null;
		synchronized (sync) {
			if (!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// Only the check and this reference copy run under the lock; the allocation and writes
			// below run without it.
			ary = sectors;
		}

		// バイナリのサイズと、必要セクター数を取得.
		int binLen = binary.length;
		int secLen = MSector.sectorLength(binLen);

		// 登録に必要なセクターサイズに追加を行う.
		if ((secLen * 2) >= ary.useSector()) {
			// One file is added up front when free sectors are not more than twice the need;
			// addSector still adds more through getUseObject if allocation runs short.
			ary.add();
		}

		// セクタ情報を登録.
		MSector sector = null;
		ArrayList<ValueSector> cache = new ArrayList<ValueSector>();
		// secCnt counts the sectors still to allocate, so each search asks for room for the
		// remainder of the value.
		for (int i = 0, secCnt = secLen; i < secLen; i++, secCnt--) {

			// セクターに登録.
			ValueSector value = new ValueSector();
			sector = addSector(ary, sector, value, secCnt);
			cache.add(value);
			// Each allocated sector lowers the array's free sector count, which remove raises
			// again.
			ary.removeUseSector();
		}

		// セクター単位でデータを登録.
		int[] ret = new int[4];
		int offset = 0;
		ValueSector bef = null;
		// Second pass: all sectors already have file numbers and positions, so each one's links
		// can be set before it is stored.
		for (int i = 0, len = cache.size(); i < len; i++) {
			ValueSector now = cache.get(i);

			// 返却値を設定.
			if (bef == null) {
				// 始めのセクター.
				ret[0] = now.getFileNo();
				ret[1] = now.getPosition();
			}
			// ret[2] and ret[3] are overwritten on every pass, so they end up holding the last
			// sector of the chain.
			ret[2] = now.getFileNo();
			ret[3] = now.getPosition();

			// セクターにデータを設定.
			int oneLen = (binLen >= MSector.ONE_DATA) ? MSector.ONE_DATA : binLen;
			// Each sector takes at most ONE_DATA bytes; a value of 2 * ONE_DATA + 1 bytes is
			// written as ONE_DATA, ONE_DATA and 1.
			now.write(binary, 0, offset, oneLen);
			offset += oneLen;
			binLen -= oneLen;

			// 次のセクター情報を設定.
			if (bef != null) {
				// The previous sector is stored only here, once its next link is known, so no
				// sector is written with an unset forward link.
				now.setBeforeFileNo(bef.getFileNo());
				now.setBeforeFilePos(bef.getPosition());
				bef.setNextFileNo(now.getFileNo());
				bef.setNextFilePos(now.getPosition());
				sector = ary.get(bef.getFileNo());
				sector.put(bef.getPosition(), bef);
			}
			bef = now;
			now = null;
		}
		// 最後のセクターを登録.
		sector = ary.get(bef.getFileNo());
		// The loop stores only previous sectors, so the final one is stored here, with no next
		// link set.
		sector.put(bef.getPosition(), bef);

		// 正常終了.
		return ret;
	}

	/**
	 * 値の削除.
	 * 
	 * @param fileNo
	 *            ファイルNoを設定します.
	 * @param filePos
	 *            ファイルポジションを設定します.
	 */
	public void remove(int fileNo, int filePos) throws Exception {
		MSector sector = null;
		MSctArray ary = null;
		synchronized(sync) {
			if(! check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
			sector = null;
		}
		
		ValueSector val;
		while(true) {
			// セクター情報を取得.
			if(sector == null) {
				// The MSector is looked up only when needed; consecutive links in the same file
				// reuse it.
				sector = ary.get(fileNo);
				if(sector == null) {
					throw new IOException(
						"指定セクター[fileNo:" + fileNo + " filePos:" + filePos + "]は存在しません");
				}
			}
			// 指定キー情報を削除.
			val = sector.remove(filePos);
			// A missing or empty record throws; sectors earlier in the chain are already removed
			// and counted free by then.
			if(val == null || val.getLength() <= 0) {
				throw new IOException(
					"指定条件(fileNo:" + fileNo + " filePos:" + filePos + ")は不正な条件です");
			}
			// 空きセクター数を加算.
			ary.addUseSector();
			// 次のセクター情報を取得.
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();
			// A negative next file number or position marks the end of the chain.
			if(fileNo <= -1 || filePos <= -1) {
				break;
			}
			// The MSector is dropped only when the next link points into a different file.
			if(val.getFileNo() != fileNo) {
				sector = null;
			}
		}
	}

	/**
	 * 値を取得.
	 * 
	 * @param fileNo
	 *            ファイルNoを設定します.
	 * @param filePos
	 *            ファイルポジションを設定します.
	 * @param length
	 *            読み込むバイナリ情報の長さを設定します.
	 * @return byte[] 対象のバイナリ情報が設定されます.
	 */
	public byte[] get(int fileNo, int filePos, int length) throws Exception {

		MSctArray ary = null;
		synchronized (sync) {
			if (!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}

		MSector sector = null;
		// The result is sized by the caller's length; if the chain holds less, the tail stays
		// zero, and if it holds more, arraycopy throws.
		byte[] ret = new byte[length];
		int pnt = 0;
		while (true) {
			// セクター情報を取得.
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException(
						"指定セクター[fileNo:" + fileNo + " filePos:" + filePos + "]は存在しません");
				}
			}

			// 値セクター情報を取得.
			ValueSector val = sector.get(filePos);
			if (val == null || val.getLength() <= 0) {
				throw new IOException(
					"指定条件(fileNo:" + fileNo + " filePos:" + filePos + ")は不正な条件です");
			}

			// バイナリ情報を取得.
			byte[] b = val.read();
			if (b == null) {
				throw new IOException(
					"指定条件(fileNo:" + fileNo + " filePos:" + filePos + ")には、データが存在しません");
			}
			System.arraycopy(b, 0, ret, pnt, b.length);
			pnt += b.length;

			// 次のセクター情報を取得.
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();

			if (fileNo <= -1 || filePos <= -1) {
				break;
			}

			// セクター情報をリロード.
			if (val.getFileNo() != fileNo) {
				sector = null;
			}
		}

		return ret;
	}

	/**
	 * 値の長さを取得.
	 * 
	 * @param fileNo
	 *            ファイルNoを設定します.
	 * @param filePos
	 *            ファイルポジションを設定します.
	 * @return int 対象の値の長さが設定されます.
	 */
	public int getLength(int fileNo, int filePos) throws Exception {

		MSctArray ary = null;
		MSector sector = null;
		int ret = 0;
		synchronized (sync) {
			if (!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
			sector = null;
			ret = 0;
		}

		ValueSector val;
		while (true) {
			// セクター情報を取得.
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException(
						"指定セクター[fileNo:" + fileNo + " filePos:" + filePos + "]は存在しません");
				}
			}

			// ヘッダ情報を取得.
			val = sector.getHeader(filePos);
			// Only the header is fetched here through getHeader, since the length is all that is
			// summed.
			if (val == null || val.getLength() <= 0) {
				throw new IOException(
					"指定条件(fileNo:" + fileNo + " filePos:" + filePos + ")は不正な条件です");
			}

			// 長さを取得.
			ret += val.getLength();

			// 次のセクター情報を取得.
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();

			if (fileNo <= -1 || filePos <= -1) {
				break;
			}

			// セクター情報をリロード.
			if (val.getFileNo() != fileNo) {
				sector = null;
			}
		}
		// 値の長さを設定.
		return ret;
	}

	/**
	 * 値を追加.
	 * 
	 * @param ch
	 *            キー情報を設定します.
	 * @param binary
	 *            値を設定します.
	 * @param off
	 *            対象のオフセット値を設定します.
	 * @param length
	 *            対象の長さを設定します.
	 */
	public void addLast(MKeyChild ch, byte[] binary, int off, int length) throws Exception {
		if (ch == null || binary == null || binary.length <= 0 || off < 0 || length <= 0
			|| off + length > binary.length) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Appending starts from the key's recorded last sector, not from the chain's head.
		int fileNo = ch.getLastValueFileNo();
		int filePos = ch.getLastValueFilePos();

		MSctArray ary = null;
		MSector sector = null;
		ValueSector nextVal = null;
		int dataLen = 0;
		synchronized (sync) {
			if (!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
			sector = null;
			nextVal = null;
			dataLen = 0;
		}

		// 最終セクターから順に値を設定.
		MSector befSector;
		ValueSector val;
		int cnt, sectorLen;
		byte[] b;
		while (true) {
			// セクター情報を取得.
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException(
						"指定セクター[fileNo:" + fileNo + " filePos:" + filePos + "]は存在しません");
				}
			}

			val = null;
			// セクタ情報を復元.
			if (nextVal == null) {
				// On the first pass the last sector is loaded from the store; on later passes
				// sector is the freshly allocated one and nextVal is used directly.
				val = sector.get(filePos);
			} else {
				val = nextVal;
				nextVal = null;
			}

			// セクタに既に値が設定されている場合は、次の空き領域に値を設定。
			sectorLen = val.getLength();

			cnt = 0;
			b = val.getData();
			// Fills the unused tail from index sectorLen to ONE_DATA; with ONE_DATA - 10 bytes
			// used and length 25, 10 bytes go here and 15 into a new sector.
			for (int i = sectorLen; i < MSector.ONE_DATA; i++) {
				if (dataLen >= length) {
					break;
				}
				b[i] = binary[off + dataLen];
				dataLen++;
				cnt++;
			}

			// 終了なら、長さを設定して終わり.
			if (cnt > 0) {
				// The grown length is stored; the record is put now only if all bytes are placed,
				// otherwise it is put below after its next link is set.
				val.setLength(sectorLen + cnt);
				if (dataLen >= length) {
					sector.put(filePos, val);
					ch.setValueLength(ch.getValueLength() + length);
					return;
				}
			} else if (dataLen >= length) {
				// 最後のセクタまで、データを設定完了.
				ch.setValueLength(ch.getValueLength() + length);
				// Reached when the tail was already full and nothing remained, so only the key's
				// value length changes.
				return;
			}

			// 新しいセクタを追加し、前のセクタと連結する.
			nextVal = new ValueSector();
			befSector = sector;
			// Asking for one sector lets addSector try the current MSector first before searching
			// the array.
			sector = addSector(ary, sector, nextVal, 1);
			// 使用可能なセクターを減らす.
			ary.removeUseSector();
			nextVal.setBeforeFileNo(val.getFileNo());
			nextVal.setBeforeFilePos(val.getPosition());
			val.setNextFileNo(nextVal.getFileNo());
			val.setNextFilePos(nextVal.getPosition());
			// The filled record is stored in the MSector that holds it, which may differ from the
			// one the new sector landed in.
			befSector.put(filePos, val);
			befSector = null;
			// 次のセクタ情報に同期.
			fileNo = nextVal.getFileNo();
			filePos = nextVal.getPosition();
			// The key's last pointers follow the chain so the next addLast resumes from the new
			// tail.
			ch.setLastValueFileNo(fileNo);
			ch.setLastValueFilePos(filePos);
		}
	}

	/**
	 * 値を上書き.
	 * 
	 * @param ch
	 *            キー情報を設定します.
	 * @param binary
	 *            対象のバイナリ情報を設定します.
	 * @param pos
	 *            対象の位置を設定します.
	 * @param off
	 *            バイナリ情報のオフセット値を設定します.
	 * @param length
	 *            Ｗｒｉｔｅする対象の長さを設定します.
	 * @return int Ｗｒｉｔｅ出来た長さが設定されます.
	 */
	public int write(MKeyChild ch, byte[] binary, int pos, int off, int length) throws Exception {
		if (ch == null || binary == null || binary.length <= 0 || off < 0 || length <= 0
			|| off + length > binary.length || pos + length > ch.getValueLength()) {
			throw new IllegalArgumentException("引数は不正です");
		}

		MSctArray ary = null;
		synchronized (sync) {
			if (!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}

		// Overwriting starts at the key's first sector; pnt tracks the value offset at which the
		// current sector begins.
		int fileNo = ch.getValueFileNo();
		int filePos = ch.getValueFilePos();
		MSector sector = null;
		int pnt = 0;
		int dataLen = 0;
		while (true) {
			// セクター情報を取得.
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException(
						"指定セクター[fileNo:" + fileNo + " filePos:" + filePos + "]は存在しません");
				}
			}

			// ヘッダ情報を取得.
			ValueSector val = null;
			boolean bodyFlag = false;
			// While the sector may still precede or contain pos, the full record is loaded; past
			// pos only the header is read first.
			if (pnt <= pos) {
				val = sector.get(filePos);
				bodyFlag = true;
			} else {
				val = sector.getHeader(filePos);
			}
			if (val == null || val.getLength() <= 0) {
				throw new IOException(
					"指定条件(fileNo:" + fileNo + " filePos:" + filePos + ")は不正な条件です");
			}

			// セクター情報はあるか.
			final int len = val.getLength();
			// True when the sector reaches pos; for example, with pos 5 and a first sector of
			// length ONE_DATA, bytes 5 to ONE_DATA - 1 are overwritten.
			if ((pnt + len) >= pos) {
				if (bodyFlag == false) {
					val = sector.get(filePos);
				}
				// Sectors after the one holding pos start at index 0, since pos - pnt is then
				// negative.
				int startPos = (pos - pnt);
				if (startPos <= 0) {
					startPos = 0;
				}
				byte[] b = val.getData();
				for (int i = startPos; i < len; i++) {
					if (dataLen >= length) {
						sector.put(filePos, val);
						// All requested bytes were written, so the partly changed record is stored
						// before returning.
						return length;
					}
					b[i] = binary[(dataLen + off)];
					dataLen++;
				}
				sector.put(filePos, val);
				// 終了処理.
				if (len != MSector.ONE_DATA) {
					// A sector shorter than ONE_DATA is the end of the value, so writing stops
					// there; existing lengths are never extended.
					return dataLen;
				}
			}
			// セクター情報はない.
			pnt += len;

			// 次のセクター情報を取得.
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();
			if (fileNo <= -1 || filePos <= -1) {
				break;
			}
			if (val.getFileNo() != fileNo) {
				sector = null;
			}
		}
		// Reached when the chain ends before length bytes were written; the count written is
		// returned.
		return dataLen;
	}

	/**
	 * 値を読み込み.
	 * 
	 * @param ch
	 *            キー情報を設定します.
	 * @param binary
	 *            対象のバイナリ情報を設定します.
	 * @param pos
	 *            対象の位置を設定します.
	 * @param off
	 *            バイナリ情報のオフセット値を設定します.
	 * @param length
	 *            Reａｄする対象の長さを設定します.
	 * @return int Ｒｅａｄ出来た長さが設定されます.
	 */
	public int read(MKeyChild ch, byte[] binary, int pos, int off, int length) throws Exception {
		// The same bounds as write apply, so a read never asks for bytes past the key's value
		// length.
		if (ch == null || binary == null || binary.length <= 0 || off < 0 || length <= 0
			|| off + length > binary.length || pos + length > ch.getValueLength()) {
			throw new IllegalArgumentException("引数は不正です");
		}

		MSctArray ary = null;
		synchronized (sync) {
			if (!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}

		int fileNo = ch.getValueFileNo();
		int filePos = ch.getValueFilePos();

		MSector sector = null;
		int pnt = 0;
		int dataLen = 0;
		while (true) {
			// セクター情報を取得.
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException(
						"指定セクター[fileNo:" + fileNo + " filePos:" + filePos + "]は存在しません");
				}
			}

			// ヘッダ情報を取得.
			ValueSector val = null;
			boolean bodyFlag = false;
			if (pnt <= pos) {
				val = sector.get(filePos);
				bodyFlag = true;
			} else {
				val = sector.getHeader(filePos);
			}
			if (val == null || val.getLength() <= 0) {
				throw new IOException(
					"指定条件(fileNo:" + fileNo + " filePos:" + filePos + ")は不正な条件です");
			}

			// セクター情報はあるか.
			final int len = val.getLength();
			if ((pnt + len) >= pos) {
				if (bodyFlag == false) {
					val = sector.get(filePos);
				}
				int startPos = (pos - pnt);
				if (startPos <= 0) {
					startPos = 0;
				}
				byte[] b = val.getData();
				for (int i = startPos; i < len; i++) {
					if (dataLen >= length) {
						// The caller's buffer is full, so the requested length is returned.
						return length;
					}
					binary[(dataLen + off)] = b[i];
					dataLen++;
				}
				// 終了処理.
				if (len != MSector.ONE_DATA) {
					// As in write, a sector shorter than ONE_DATA ends the value and the bytes
					// copied so far are returned.
					return dataLen;
				}
			}
			// セクター情報はない.
			pnt += len;

			// 次のセクター情報を取得.
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();
			if (fileNo <= -1 || filePos <= -1) {
				break;
			}
			if (val.getFileNo() != fileNo) {
				sector = null;
			}
		}
		return dataLen;
	}

	/**
	 * セクター配列を取得.
	 * 
	 * @return MSctArray セクター配列が設定されます.
	 */
	public MSctArray getArray() {
		synchronized (sync) {
			if (!check()) {
				// A destroyed object yields null here rather than an exception.
				return null;
			}
			return sectors;
		}
	}

	/**
	 * 使用状態を取得.
	 * 
	 * @return boolean [true]の場合、使用状態です.
	 */
	public boolean isUse() {
		synchronized (sync) {
			return check();
		}
	}

	/**
	 * セクター情報をチェック.
	 * 
	 * @return boolean [true]の場合、使用中です.
	 */
	private boolean check() {
		// Callers hold sync while calling this, so the result matches the reference they copy
		// next.
		if (sectors == null) {
			return false;
		}
		return true;
	}

	/**
	 * 使用可能なセクターを取得.
	 * 
	 * @param ary
	 *            セクター配列が設定されます.
	 * @param secLen
	 *            検査するセクター群数を設定します.
	 * @return MSector 対象のセクターが返されます.
	 */
	private static final MSector getUseObject(MSctArray ary, int secLen) throws Exception {
		MSector ret = null;
		// Adds files to the array until one can take secLen sectors; there is no limit on how many
		// are added.
		while ((ret = ary.getMaxUseObject(secLen)) == null) {
			ary.add();
		}
		return ret;
	}

	/**
	 * 使用可能セクターを取得し、セクターを割り当てる.
	 * 
	 * @param ary
	 *            セクター配列が設定されます.
	 * @param sector
	 *            現在のセクターを設定します.
	 * @param value
	 *            割り当てる値セクターを設定します.
	 * @param secLen
	 *            検査するセクター群数を設定します.
	 * @return MSector 対象のセクターが返されます.
	 */
	private static final MSector addSector(MSctArray ary, MSector sector, ValueSector value, int secLen)
		throws Exception {
		// 指定のセクターに追加が出来ない場合は、また次のセクターを取得.
		while (sector == null || !sector.add(value)) {
			// The given sector is tried first; when it is null or full, another with room is
			// fetched, and the loop repeats until add succeeds.
			sector = getUseObject(ary, secLen);
		}
		return sector;
	}
}
