/*
 * Stores byte arrays as doubly linked chains of ValueSector slots spread over the MSector files of
 * an MSctArray. A chain is reached from a head given as a file number and slot position. put first
 * reserves every slot it needs, then fills the slots in pieces of up to 8192 bytes and saves each
 * one once its neighbours are known. get concatenates the pieces and remove frees each slot; both
 * follow next links until a negative file number or position. The private monitor only guards the
 * sectors reference, and destroy also destroys the MSctArray.
 */
package org.seltanex.dbm.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * マップバリューオブジェクト.
 * 
 */
public class MValue {

	/**
	 * Mapセクター群.
	 */
	private MSctArray sectors = null;
	
	// synchronized.
	private final Object sync = new Object();
	
	/**
	 * コンストラクタ.
	 */
	private MValue() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param sectors
	 * @throws Exception
	 */
	public MValue(MSctArray sectors) throws Exception {
		// The array must be open; this object owns it from now on, since destroy releases it too.
		if(sectors == null || !sectors.isUse()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.sectors = sectors;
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
		synchronized(sync) {
			if(sectors != null) {
				sectors.destroy();
			}
			sectors = null;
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
			sectors.flush();
		}
	}
	
	/**
	 * データ書き込み可能チェック.
	 * 
	 * @param length
	 * @return [true]の場合、書き込み可能です.
	 */
	protected boolean putCheck(int length) throws Exception {
		// 長さが不正な場合は書き込み不可.
		if(length <= 0) {
			return false;
		}
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// 残りセクタ数で足りる場合は書き込み可能.
			int rem = length - sectors.useSector();
			// length is compared directly with the free-sector count, so it is a sector count; a
			// negative remainder means the current files already have room.
			if(rem <= -1) {
				return true;
			}
			
			// 不足分に必要となるファイル数を算出.
			int sec = ((rem & 0xffff0000) >> 16) + ((rem & 0x0000ffff) != 0 ? 1 : 0);
			// The new files plus the count from sectors.size() must stay below
			// MKey.MAX_VALUE_FILE_SIZE.
			if(sec + sectors.size() >= MKey.MAX_VALUE_FILE_SIZE) {
				return false;
			}
			
			// 必要となるファイル数分のファイルサイズを算出.
			long all = MSector.oneSectorFileSize() * sec;
			
			// 保存先の空き領域チェック.
			long sz = new File(sectors.getDirectory()).getFreeSpace();
			// A new MSector file is created at full size, so the disk must hold sec whole files,
			// e.g. 2 * 537796620 = 1075593240 bytes, strictly below the free space.
			if(all >= sz) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * 値を追加.
	 * 
	 * @param binary
	 * @return fileNo, filePosition.
	 */
	public int[] put(byte[] binary) throws Exception {
		if(binary == null || binary.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		MSctArray ary = null;
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// The reference is copied under the lock and used without it afterwards.
			ary = sectors;
		}
		
		// 保存用バイナリ長.
		int binLen = binary.length;
		
		// 必要セクタ数.
		int secCnt;
		final int secLen = MSctArray.sectorLength(binLen);
		
		// アクセスサイズセクタ追加.
		if((secLen * 2) >= ary.useSector()) {
			ary.add();
		}
		
		// 使用するMSectorオブジェクト.
		MSector sector = null;
		
		// 保存データキャッシュ.
		ArrayList<ValueSector> cache = new ArrayList<ValueSector>();
		
		// 割り当てデータを取得.
		secCnt = secLen;
		// This first pass only reserves slots; secCnt counts those still needed and is the size
		// hint when another MSector must be chosen.
		for(int i = 0; i < secLen; i ++, secCnt --) {
			
			// セクタが存在しない場合は、取得を行う.
			if(sector == null) {
				sector = getUseObject(ary, secCnt);
			}
			// セクタにデータを追加.
			ValueSector value = new ValueSector();
			// addSector may switch to another file when the current one is full, so the returned
			// one serves the next slot; each reservation is then subtracted from the array's free
			// counter.
			sector = addSector(ary, sector, value, secCnt);
			
			// このvalueをキャッシュに登録.
			cache.add(value);
			
			// 使用セクタ数を減らす.
			ary.removeUseSector();
		}
		
		// 戻り値.
		int[] ret = new int[2];
		int len = cache.size();
		
		// 各セクタにデータを設定.
		{
			int offset = 0;
			ValueSector bef = null;
			for(int i = 0; i < len; i ++) {
				ValueSector now = cache.get(i);
				if(bef == null) {
					// The head slot's file number and position become the handle that get and
					// remove take.
					ret[0] = now.getFileNo();
					ret[1] = now.getPosition();
				}
				
				// 20000 bytes split into 8192, 8192 and 3616 at offsets 0, 8192 and 16384.
				int oneLen = binLen >= MSector.ONE_DATA ? MSector.ONE_DATA : binLen;
				
				// データを書き込み.
				now.write(binary, 0, offset, oneLen);
				offset += oneLen;
				binLen -= oneLen;
				
				// 前後のセクタの関係をセット.
				if(bef != null) {
					// Links go both ways; the previous slot is saved only now that its next link
					// is known, so each slot is written once.
					now.setBeforeFileNo(bef.getFileNo());
					now.setBeforeFilePos(bef.getPosition());
					bef.setNextFileNo(now.getFileNo());
					bef.setNextFilePos(now.getPosition());
					
					// 更新.
					sector = ary.get(bef.getFileNo());
					sector.put(bef.getPosition(), bef);
				}
				bef = now;
				now = null;
			}
			
			// 末端のオブジェクトを更新.
			sector = ary.get(bef.getFileNo());
			sector.put(bef.getPosition(), bef);
		}
		return ret;
	}
	
	/**
	 * 参照削除.
	 * 
	 * @param fileNo
	 * @param filePos
	 * @throws Exception
	 */
	public void remove(int fileNo, int filePos) throws Exception {
		MSctArray ary = null;
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}
		MSector sector = null;
		
		for(;;) {
			if(sector == null) {
				// On the first step or after a file switch, the MSector is fetched by number; a
				// missing file raises IOException.
				sector = ary.get(fileNo);
				if(sector == null) {
					// 指定されたセクタが存在しない.
					throw new IOException("指定セクター[fileNo:" + fileNo + " filePos:" + filePos + "]は存在しません");
				}
			}
			// remove frees the slot and returns its contents, which carry the next link; a null or
			// empty result means the handle is not a live chain slot.
			ValueSector val = sector.remove(filePos);
			if(val == null || val.getLength() <= 0) {
				throw new IOException("指定条件(fileNo:" + fileNo + " filePos:" + filePos + ")は不正な条件です");
			}
			// セクタを削除.
			ary.addUseSector();
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();
			if(fileNo <= -1 || filePos <= -1) {
				break;
			}
			// 直前のファイル番号と異なる場合は、
			// 再設定処理を行わせる.
			if(val.getFileNo() != fileNo) {
				sector = null;
			}
		}
	}
	
	/**
	 * 項目を取得.
	 * 
	 * @param fileNo
	 * @param filePos
	 * @return
	 * @throws Exception
	 */
	public byte[] get(int fileNo, int filePos) throws Exception {
		MSctArray ary = null;
		synchronized(sync) {
			if(!check()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			ary = sectors;
		}
		MSector sector = null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// データ情報を接続.
		for(;;) {
			if(sector == null) {
				sector = ary.get(fileNo);
				if(sector == null) {
					throw new IOException("指定セクター[fileNo:" + fileNo + " filePos:" + filePos + "]は存在しません");
				}
			}
			// This is the same walk as remove, but the slots stay allocated.
			ValueSector val = sector.get(filePos);
			if(val == null || val.getLength() <= 0) {
				throw new IOException("指定条件(fileNo:" + fileNo + " filePos:" + filePos + ")は不正な条件です");
			}
			byte[] b = val.read();
			if(b == null) {
				throw new IOException("指定条件(fileNo:" + fileNo + " filePos:" + filePos + ")には、データが存在しません");
			}
			// Pieces are appended in chain order, rebuilding the bytes that put split apart.
			bo.write(b, 0, b.length);
			fileNo = val.getNextFileNo();
			filePos = val.getNextFilePos();
			if(fileNo <= -1 || filePos <= -1) {
				break;
			}
			// 直前のファイル番号と異なる場合は、
			// 再設定処理を行わせる.
			if(val.getFileNo() != fileNo) {
				sector = null;
			}
		}
		bo.flush();
		byte[] ret = bo.toByteArray();
		bo.close();
		bo = null;
		return ret;
	}
	
	/**
	 * アレイ群を取得.
	 * 
	 * @return
	 */
	public MSctArray getArray() {
		MSctArray ret = null;
		synchronized(sync) {
			if(!check()) {
				ret = null;
			} else {
				ret = sectors;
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
	 * チェック.
	 * 
	 * @return
	 */
	private boolean check() {
		if(sectors == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * 指定セクタ以上の空き領域を取得.
	 * 
	 * @param ary
	 * @param secLen
	 * @return
	 * @throws Exception
	 */
	private static final MSector getUseObject(MSctArray ary, int secLen) throws Exception {
		MSector ret = null;
		for(;;) {
			// Keeps adding files until getMaxUseObject returns a candidate for secLen slots.
			ret = ary.getMaxUseObject(secLen);
			if(ret != null) {
				break;
			}
			// 空き領域がなければ、セクタを追加.
			ary.add();
		}
		return ret;
	}
	
	/**
	 * セクタを登録.
	 * 
	 * @param ary
	 * @param sector
	 * @param value
	 * @param secLen セクタサイズ.
	 * @return
	 * @throws Exception
	 */
	private static final MSector addSector(MSctArray ary, MSector sector, ValueSector value, int secLen) 
		throws Exception {
		// If the chosen file has no free slot, another is looked up and the attempt is repeated
		// until add stamps value with its location.
		while(!sector.add(value)) {
			sector = getUseObject(ary, secLen);
		}
		return sector;
	
	}
}
