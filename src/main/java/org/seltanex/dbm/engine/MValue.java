/*
 * MValue stores byte values as chains of ValueSector nodes, each holding up to MSector.ONE_DATA
 * bytes, spread over the MSector files of one MSctArray. The put method splits data into chunks,
 * places one node per chunk through addSector, then links each node to its neighbours and stores
 * it. The get, getLength, remove, write and read methods start from a head position and follow
 * next links until a link is negative. The addLast method appends to the tail recorded in an
 * MKeyChild and updates that key's tail and length. The sync lock guards only the sectors
 * reference, so each chain walk runs outside the lock.
 */
package org.seltanex.dbm.engine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 値を扱う実体.
 * 
 * 供給は、セクターに沿っています.
 */
public class MValue {
	/**
	 * Null once destroy has run; check() treats null as unusable, and every public operation then
	 * throws IOException or returns null.
	 */
	private MSctArray sectors = null;
	/**
	 * Held only while reading or clearing sectors, so destroy can run while another thread is
	 * still walking a chain it already took.
	 */
	private final Object sync = new Object();

	/* コンストラクタ */
	private MValue() {
	}

	/* コンストラクタ */
	public MValue(MSctArray s) throws Exception {
		// Only a non-null array that reports isUse() is accepted.
		if (s == null || s.isUse() == false) {
			throw new IllegalArgumentException("引数は不正です");
		}
		sectors = s;
	}
	
	/**
	 * Calling destroy here is harmless after an explicit destroy, because sectors is already null
	 * and the array is not destroyed a second time.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄⇒closeと同じ.
	 */
	public void destroy() {
		synchronized (sync) {
			if (sectors != null) {
				sectors.destroy();
			}
			sectors = null;
		}
	}

	/**
	 * 強制フラッシュ.
	 * 
	 * @exception Exception
	 *                IO例外.
	 */
	public void flush() throws Exception {
		synchronized (sync) {
			if (check() == false) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			sectors.flush();
		}
	}
	
	/**
	 * putを使用して、データが十分に追加できるかチェック.
	 * 
	 * @param len
	 *            追加するデータ長を設定します.
	 * @return boolean [true]の場合、追加可能です.
	 * @throws Exception
	 *                例外.
	 */
	protected boolean putCheck(int len) throws Exception {
		// A zero or negative length reports false before the object state is checked.
		if(len <= 0) {
			return false;
		}
		synchronized (sync) {
			if (check() == false) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// rem is negative when useSector() is greater than len. For example, len 10 with 20
			// usable gives -10 and returns true at once, while equal values give 0 and go on to
			// the limit checks.
			int rem = len - sectors.useSector();
			if(rem <= -1) {
				return true;
			}
			// 追加が必要なセクター数を算出(0x10000単位で切り上げ).
			int sec = ((rem & ~0xffff) >> 16) + ((rem & 0xffff) != 0 ? 1 : 0);
			// rem is rounded up to whole 0x10000 units, so 70000 gives 1 + 1 = 2. Reaching
			// MAX_VALUE_FILE_SIZE files, counting the existing ones, reports "cannot add". This
			// limit is applied only here, not in put().
			if((sec + sectors.size()) >= MKey.MAX_VALUE_FILE_SIZE) {
				return false;
			}
			// Bytes needed for sec new sector files, compared with the free space of the partition
			// that holds the directory.
			long all = (MSector.oneSectorFileSize() * sec);
			long sz = new File(sectors.getDirectory()).getFreeSpace();
			// Free space equal to the need still counts as too little.
			if(all >= sz) {
				return false;
			}
			return true;
		}
	}

	/**
	 * 値を格納.
	 * 
	 * 格納に成功した場合は、[fileNo, filePos, lastFileNo, lastFilePos]を返す.
	 * 
	 * @param b
	 *            設定値.
	 * @exception Exception
	 *                IO例外.
	 */
	public int[] put(byte[] b) throws Exception {
		// Empty data is rejected, so every stored value has at least one node and the head is
		// always set.
		if(b == null || b.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		MSctArray ary = null;
		synchronized (sync) {
			if (check() == false) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// The reference is copied under the lock and used afterwards without it.
			ary = sectors;
		}

		// データが長いので複数登録します.
		// 最初にセクターバランスを見て、１回追加するようかチェックします.
		int binLen = b.length;
		int secLen = MSctArray.sectorLength(binLen);
		// When twice the needed node count reaches the usable count, one file is added first. For
		// example, 3 nodes needed with 6 usable gives 6 >= 6, so add() runs.
		if(secLen * 2 >= ary.useSector()) {
			// 必要セクター数の２倍が使用可能セクター数以上の場合、事前に１つ追加します.
			ary.add();
		}

		// 追加処理が発生.
		MSector sector = null;
		// Keeps the new nodes in chain order for the linking pass below.
		ArrayList<ValueSector> cache = new ArrayList<ValueSector>();
		ValueSector value;
		// Counts down so each addSector call asks for room for the nodes still to place. A value
		// of 3 nodes passes 3, then 2, then 1.
		int secCnt = secLen;
		for (int i = 0; i < secLen; i++) {
			// 新しいValueSectorを作成し、
			// 空いているMSectorを取得して登録を行う.
			value = new ValueSector();
			// The returned sector is reused for the next node while it keeps accepting nodes.
			sector = addSector(ary, sector, value, secCnt--);
			cache.add(value);
			
			// 使用可能なセクターを減らす.
			ary.removeUseSector();
		}

		// 各設定内容を更新して返却する値を生成.
		// [fileNo, filePos, lastFileNo, lastFilePos].
		int[] ret = new int[4];
		// Second pass: fills data and links neighbours now that every node has a file number and
		// position.
		int len = cache.size();
		int offset = 0;
		ValueSector bef = null;
		for (int idx = 0; idx < len; idx++) {
			ValueSector now = cache.get(idx);
			if (bef == null) {
				// Only the first node sets the head pair.
				ret[0] = now.getFileNo();
				ret[1] = now.getPosition();
			}
			// Overwritten on every node, so the last iteration leaves the tail pair.
			ret[2] = now.getFileNo();
			ret[3] = now.getPosition();

			// 書き込む実データのサイズを取得.
			int oneLen = binLen >= MSector.ONE_DATA ?
							 MSector.ONE_DATA : binLen;

			// 準備したvalueSectorに対して書き込む.
			now.write(b, 0, offset, oneLen);
			// Each chunk is at most ONE_DATA bytes, so a length of 2*ONE_DATA+5 fills nodes with
			// ONE_DATA, ONE_DATA and 5 bytes.
			offset += oneLen;
			binLen -= oneLen;

			// 連結処理.
			if (bef != null) {
				// Links both ways: now points back to bef, and bef points forward to now.
				now.setBeforeFileNo(bef.getFileNo());
				now.setBeforeFilePos(bef.getPosition());
				bef.setNextFileNo(now.getFileNo());
				bef.setNextFilePos(now.getPosition());
				// 書き込む.
				sector = ary.get(bef.getFileNo());
				// bef is stored only once its next link is final, one iteration behind the node
				// being filled.
				sector.put(bef.getPosition(), bef);
			}

			bef = now;
			now = null;
		}

		// 最後のデータを設定.
		sector = ary.get(bef.getFileNo());
		// The tail is stored after the loop; no next link is assigned to it here.
		sector.put(bef.getPosition(), bef);

		return ret;
	}

	/**
	 * 値を削除.
	 * 
	 * @param fileNo
	 *            対象のファイル番号.
	 * @param filePos
	 *            対象のファイル位置.
	 * @exception Exception
	 *                IO例外.
	 */
	public void remove(int fileNo, int filePos) throws Exception {
		// Removes the whole chain that starts at the given position.
		MSctArray ary = null;
		synchronized (sync) {
			if (check() == false) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}
		ValueSector val;
		MSector sector = null;
		while (true) {
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException("指定セクター[fileNo:" + fileNo + " filePos:" +
						filePos + "]は存在しません");
				}
			}
			// Each node is removed before the next is visited, so a failure partway leaves the
			// earlier nodes removed and their sectors returned.
			val = sector.remove(filePos);
			if (val == null || val.getLength() <= 0) {
				throw new IOException("指定条件(fileNo:" + fileNo + " filePos:" + filePos +
					")は不正な条件です");
			}

			// 使用可能なセクターを増やす.
			ary.addUseSector();

			// 次のオフセット取得.
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();
			// Either link being negative marks the end of the chain.
			if (fileNo <= -1 || filePos <= -1) {
				break;
			}
			// ファイル番号が変わる場合は、セクターを再取得.
			if (val.getFileNo() != fileNo) {
				// The sector is kept while the chain stays in the same file and fetched again only
				// when the file number changes.
				sector = null;
			}
		}
	}

	/**
	 * 値を取得.
	 * 
	 * @param fileNo
	 *            対象のファイル番号.
	 * @param filePos
	 *            対象のファイル位置.
	 * @param max
	 *            取得するデータ長.
	 * @return byte[] 取得バイナリー.
	 * @exception Exception
	 *                IO例外.
	 */
	public byte[] get(int fileNo, int filePos, int max) throws Exception {
		MSctArray ary = null;
		synchronized (sync) {
			if (check() == false) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}
		ValueSector val;
		MSector sector = null;
		// The result has exactly max bytes; a shorter chain leaves trailing zeros, and a longer
		// one makes arraycopy throw.
		byte[] ret = new byte[max];
		byte[] b;
		int pnt = 0;
		while (true) {
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException("指定セクター[fileNo:" + fileNo + " filePos:" +
						filePos + "]は存在しません");
				}
			}
			val = sector.get(filePos);
			if (val == null || val.getLength() <= 0) {
				throw new IOException("指定条件(fileNo:" + fileNo + " filePos:" + filePos +
					")は不正な条件です");
			}
			b = val.read();
			if (b == null) {
				throw new IOException("指定条件(fileNo:" + fileNo + " filePos:" + filePos +
					")には、データが存在しません");
			}
			System.arraycopy(b, 0, ret, pnt, b.length);
			pnt += b.length;
			// 次のオフセット取得.
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();
			if (fileNo <= -1 || filePos <= -1) {
				break;
			}
			// ファイル番号が変わる場合は、セクターを再取得.
			if (val.getFileNo() != fileNo) {
				sector = null;
			}
		}
		return ret;
	}

	/**
	 * 値のサイズを取得.
	 * 
	 * @param fileNo
	 *            対象のファイル番号.
	 * @param filePos
	 *            対象のファイル位置.
	 * @return int サイズ.
	 * @exception Exception
	 *                IO例外.
	 */
	public int getLength(int fileNo, int filePos) throws Exception {
		MSctArray ary = null;
		synchronized (sync) {
			if (check() == false) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}
		ValueSector val;
		MSector sector = null;
		int ret = 0;
		while (true) {
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException("指定セクター[fileNo:" + fileNo + " filePos:" +
						filePos + "]は存在しません");
				}
			}
			// Only the lengths are summed here; write and read call get instead when they need the
			// data.
			val = sector.getHeader(filePos);
			if (val == null || val.getLength() <= 0) {
				throw new IOException("指定条件(fileNo:" + fileNo + " filePos:" + filePos +
					")は不正な条件です");
			}
			ret += val.getLength();
			// 次のオフセット取得.
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();
			if (fileNo <= -1 || filePos <= -1) {
				break;
			}
			// ファイル番号が変わる場合は、セクターを再取得.
			if (val.getFileNo() != fileNo) {
				sector = null;
			}
		}
		return ret;
	}
	
	/**
	 * 指定キーの最後の情報に追加で値を書き込む.
	 * 
	 * @param ch
	 *            MKeyChild を設定します.
	 * @param src
	 *            対象のバイナリーを設定します.
	 * @param off
	 *            対象のオフセット値を設定します.
	 * @param len
	 *            対象の長さを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void addLast(MKeyChild ch, byte[] src, int off, int len)
		throws Exception {
		// Bounds check: off and len must fit inside src.
		if(ch == null || src == null || src.length <= 0 ||
			off < 0 || len <= 0 || (off + len) > src.length) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// 最後の位置情報を取得.
		int fileNo = ch.getLastValueFileNo();
		// Appending starts at the tail node recorded in the key.
		int filePos = ch.getLastValueFilePos();
		
		// 現時点の情報を取得.
		MSctArray ary = null;
		MSector sector = null;
		ValueSector nextVal = null;
		synchronized (sync) {
			if (check() == false) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}
		
		// データ追加.
		int dataLen = 0;
		for(;;) {
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException("指定セクター[fileNo:" + fileNo + " filePos:" +
						filePos + "]は存在しません");
				}
			}
			// 対象位置の情報を取得してみる.
			ValueSector val = null;
			// A node created in the previous iteration is used directly instead of being read back
			// from its sector.
			if(nextVal == null) {
				val = sector.get(filePos);
			} else {
				val = nextVal;
				nextVal = null;
			}
			
			// 格納.
			int sectorLen = val.getLength();
			int cnt = 0;
			byte[] b = val.getData();
			// Fills the free space after the node's current length. For example, a tail holding
			// ONE_DATA-3 bytes with len 5 takes 3 bytes here, and a new node takes the other 2.
			for(int i = sectorLen; i < MSector.ONE_DATA; i ++) {
				if(dataLen >= len) {
					break;
				}
				b[i] = src[off + dataLen];
				dataLen ++;
				cnt ++;
			}
			// データの書き込み実行.
			if(cnt > 0) {
				// セクターデータを更新.
				val.setLength(sectorLen + cnt);
				// データ長の確認.
				if(dataLen >= len) {
					// このセクターだけで終了します.
					sector.put(filePos, val);
					// 指定キー情報を更新.
					ch.setValueLength(ch.getValueLength() + len);
					// The value length grows by len only when all bytes are placed.
					break;
				}
			} else {
				if(dataLen >= len) {
					// このセクターだけで終了します.
					// 指定キー情報を更新.
					ch.setValueLength(ch.getValueLength() + len);
					break;
				}
			}
			
			// 次のセクターを作成.
			nextVal = new ValueSector();
			// addSector may return a different sector, so the tail's own sector is kept to store
			// it.
			MSector befSector = sector;
			sector = addSector(ary, sector, nextVal, 1);
			// 使用可能なセクターを減らす.
			ary.removeUseSector();
			nextVal.setBeforeFileNo(val.getFileNo());
			nextVal.setBeforeFilePos(val.getPosition());
			val.setNextFileNo(nextVal.getFileNo());
			// The old tail is stored with its forward link set, and the new node is stored after
			// it is filled in the next iteration.
			val.setNextFilePos(nextVal.getPosition());
			
			// データ更新.
			befSector.put(filePos, val);
			befSector = null;
			
			// 連結情報更新.
			fileNo = nextVal.getFileNo();
			filePos = nextVal.getPosition();
			
			// 指定キー情報を更新.
			ch.setLastValueFileNo(fileNo);
			// The key's tail moves as soon as a node is added, before the value length is updated.
			ch.setLastValueFilePos(filePos);
		}
	}
	
	/**
	 * 指定位置の情報に値を書き込む.
	 * 
	 * @param ch
	 *            MKeyChild を設定します.
	 * @param src
	 *            対象のバイナリーを設定します.
	 * @param pos
	 *            書き込み位置を設定します.
	 * @param off
	 *            対象のオフセット値を設定します.
	 * @param len
	 *            対象の長さを設定します.
	 * @return int 処理サイズ.
	 * @exception Exception
	 *                例外.
	 */
	public int write(MKeyChild ch, byte[] src, int pos, int off, int len)
		throws Exception {
		// pos+len must lie within the current value length, so write never extends the value.
		if(ch == null || src == null || src.length <= 0 ||
			off < 0 || len <= 0 || (off + len) > src.length ||
			(pos + len) > ch.getValueLength()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		MSctArray ary = null;
		synchronized (sync) {
			if (check() == false) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}
		
		// 先頭の位置情報を取得.
		int fileNo = ch.getValueFileNo();
		int filePos = ch.getValueFilePos();
		
		// 現時点の情報を取得.
		MSector sector = null;
		ValueSector val;
		boolean bodyFlag;
		// pnt is the byte offset within the value where the current node starts.
		int pnt = 0;
		int dataLen = 0;
		for(;;) {
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException("指定セクター[fileNo:" + fileNo + " filePos:" +
						filePos + "]は存在しません");
				}
			}
			bodyFlag = false;
			val = null;
			// Nodes starting at or before pos are loaded with data; later ones are read as headers
			// first and loaded in full only when written.
			if(pnt <= pos) {
				val = sector.get(filePos);
				bodyFlag = true;
			} else {
				val = sector.getHeader(filePos);
			}
			if (val == null || val.getLength() <= 0) {
				throw new IOException("指定条件(fileNo:" + fileNo + " filePos:" + filePos +
					")は不正な条件です");
			}

			// このセクター情報に、対象データが存在する場合(データ情報も読み込まれている場合).
			int sectorLen = val.getLength();
			// When pnt + sectorLen equals pos, startPos equals sectorLen, so this node is written
			// back unchanged.
			if((pnt + sectorLen) >= pos) {
				if(bodyFlag == false) {
					val = sector.get(filePos);
				}
				// 開始位置を算出.
				int startPos = pos - pnt;
				// Nodes after the one that holds pos start at 0. For example, pos 10 gives
				// startPos 10 in a first node at pnt 0, and a negative startPos, clamped to 0, in
				// the next node.
				if(startPos <= 0) {
					startPos = 0;
				}
				// 設定.
				byte[] b = val.getData();
				for(int i = startPos; i < sectorLen; i ++) {
					if(dataLen >= len) {
						// The node is stored before returning, so bytes already changed are not
						// lost.
						sector.put(filePos, val);
						return len;
					}
					b[i] = src[dataLen + off];
					dataLen ++;
				}
				sector.put(filePos, val);
				// セクターが満杯でない場合は、最後のセクターなので終了します.
				if(sectorLen != MSector.ONE_DATA) {
					// A node shorter than ONE_DATA is taken as the tail, so the walk stops there.
					break;
				}
			}
			
			// 次のセクターへ.
			pnt += sectorLen;
			// 次のオフセット取得.
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();
			if (fileNo <= -1 || filePos <= -1) {
				break;
			}
			// ファイル番号が変わる場合は、セクターを再取得.
			if (val.getFileNo() != fileNo) {
				sector = null;
			}
		}
		// Reached when the chain ends before len bytes are written, so the result can be smaller
		// than len.
		return dataLen;
	}
	
	/**
	 * 指定位置のデータ読み込み.
	 * 
	 * @param ch
	 *            MKeyChild を設定します.
	 * @param dest
	 *            対象バイナリーを設定します.
	 * @param pos
	 *            読み込み位置を設定します.
	 * @param off
	 *            対象のオフセット値を設定します.
	 * @param len
	 *            対象の長さを設定します.
	 * @return int 処理サイズ.
	 * @exception Exception
	 *                例外.
	 */
	public int read(MKeyChild ch, byte[] dest, int pos, int off, int len)
			throws Exception {
		if (ch == null || dest == null || dest.length <= 0 || off < 0 ||
			len <= 0 || (off + len) > dest.length || (pos + len) > ch.getValueLength()) {
			throw new IllegalArgumentException("引数は不正です");
		}

		MSctArray ary = null;
		synchronized (sync) {
			if (check() == false) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}

		// 先頭の位置情報を取得.
		int fileNo = ch.getValueFileNo();
		int filePos = ch.getValueFilePos();

		// 現時点の情報を取得.
		MSector sector = null;
		ValueSector val;
		boolean bodyFlag;
		int pnt = 0;
		int dataLen = 0;
		for (;;) {
			if (sector == null) {
				sector = ary.get(fileNo);
				if (sector == null) {
					throw new IOException("指定セクター[fileNo:" + fileNo + " filePos:" +
						filePos + "]は存在しません");
				}
			}
			bodyFlag = false;
			val = null;
			if (pnt <= pos) {
				val = sector.get(filePos);
				bodyFlag = true;
			} else {
				val = sector.getHeader(filePos);
			}
			if (val == null || val.getLength() <= 0) {
				throw new IOException("指定条件(fileNo:" + fileNo + " filePos:" + filePos +
					")は不正な条件です");
			}

			// このセクター情報に、対象データが存在する場合(データ情報も読み込まれている場合).
			int sectorLen = val.getLength();
			// Uses the same offset tracking as write, but copies bytes out and stores nothing.
			if ((pnt + sectorLen) >= pos) {
				if (bodyFlag == false) {
					val = sector.get(filePos);
				}
				// 開始位置を算出.
				int startPos = pos - pnt;
				if (startPos <= 0) {
					startPos = 0;
				}
				// 設定.
				byte[] b = val.getData();
				for (int i = startPos; i < sectorLen; i++) {
					if (dataLen >= len) {
						// All requested bytes have been copied.
						return len;
					}
					dest[dataLen + off] = b[i];
					dataLen++;
				}
				// セクターが満杯でない場合は、最後のセクターなので終了します.
				if (sectorLen != MSector.ONE_DATA) {
					break;
				}
			}

			// 次のセクターへ.
			pnt += sectorLen;
			// 次のオフセット取得.
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();
			if (fileNo <= -1 || filePos <= -1) {
				break;
			}
			// ファイル番号が変わる場合は、セクターを再取得.
			if (val.getFileNo() != fileNo) {
				sector = null;
			}
		}
		// Bytes actually copied, which can be fewer than len if the chain ends first.
		return dataLen;
	}

	/**
	 * 保持しているMSctArrayを取得.
	 * 
	 * @return MSctArray MSctArrayが取得されます.
	 */
	public MSctArray getArray() {
		// Null after destroy, instead of throwing.
		MSctArray ret;
		synchronized (sync) {
			if (check() == false) {
				ret = null;
			} else {
				ret = sectors;
			}
		}
		return ret;
	}

	/**
	 * 正常にアクセス可能かチェック.
	 * 
	 * @return boolean [true]の場合、正常です.
	 */
	public boolean isUse() {
		boolean ret;
		synchronized (sync) {
			ret = check();
		}
		return ret;
	}

	/**
	 * 利用可能チェック.
	 * 
	 * @return boolean 利用可能な場合は[true].
	 */
	private boolean check() {
		// Callers hold sync when they call this.
		if (sectors == null) {
			return false;
		}
		return true;
	}

	///////////////////////////////////////////////////////////
	// セクター関連.
	///////////////////////////////////////////////////////////

	/**
	 * 利用可能な[MSector]を取得.
	 * 
	 * @param ary
	 *            [MSctArray]を設定します.
	 * @param secLen
	 *            必要なセクター数を設定します.
	 * @return MSector MSectorが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	private final static MSector getUseObject(
		MSctArray ary, int secLen) throws Exception {
		MSector ret = null;
		for (;;) {
			// When no sector has room for secLen nodes, a file is added and the search is
			// repeated; any exception from add() ends the loop.
			ret = ary.getMaxUseObject(secLen);
			if (ret == null) {
				ary.add();
			} else {
				break;
			}
		}
		return ret;
	}

	/**
	 * 指定条件で、ValueSectorをMSectorに追加.
	 * 
	 * @param ary
	 *            [MSctArray]を設定します.
	 * @param sector
	 *            対象のMSectorを設定します.
	 * @param value
	 *            対象のValueSectorを設定します.
	 * @param secLen
	 *            対象の次のセクター数を設定します.
	 * @return MSectorが新しく生成される場合があるので、それを返します.
	 * @exception Exception
	 *                例外.
	 */
	private final static MSector addSector(
		MSctArray ary, MSector sector, ValueSector value, int secLen) throws Exception {
		// The current sector is tried first; if it is null or rejects the node, another is
		// obtained and the add is retried.
		for (;;) {
			if (sector != null) {
				if (sector.add(value) == true) {
					return sector;
				}
			}
			sector = getUseObject(ary, secLen);
		}
	}
}
