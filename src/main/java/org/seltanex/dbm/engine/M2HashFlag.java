/*
 * Keeps a used/free bit for each bucket in the first bytes of the shared mapped buffer, packed 32
 * bits per 4-byte frame. A bucket number splits into a frame index (the upper bits shifted right
 * by 5) and a bit index (the lowest 5 bits). setPos and removePos flip one bit after reading its
 * frame. useNextPos scans forward for the next set bit, skipping whole empty frames.
 */
package org.seltanex.dbm.engine;

import java.io.IOException;
import java.nio.MappedByteBuffer;

import org.seltanex.util.ConvertParam;

/**
 * Hash空き情報管理.
 */
class M2HashFlag {
	
	/** 下位５ビット用マスク. **/
	protected static final int ETC_MASK = 0x0000001f; // 31
	
	/** 上位ビット用マスク. **/
	protected static final int FSS_MASK = (0xffffffff ^ ETC_MASK);
	
	/** ５ビット右シフト. **/
	protected static final int RIGHT_SHIFT = 5;
	
	private MappedByteBuffer map = null;
	private int size = -1;
	private final byte[] tmp = new byte[4];
	
	/**
	 * コンストラクタ.
	 */
	private M2HashFlag() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param map
	 * @param size
	 * @throws Exception
	 */
	public M2HashFlag(MappedByteBuffer map, int size) throws Exception {
		this.map = map;
		this.size = size;
	}
	
	/**
	 * 登録数に応じた、必要なバイトサイズを算出.
	 * 
	 * @param size
	 * @return
	 */
	public static final int convertRect(int size) {
		// Bytes needed for size bits, rounded up to whole frames. For 100, 96>>5 gives 3 full
		// frames and the remainder 4 adds one, so 4 frames of 4 bytes make 16.
		return ((((size & FSS_MASK) >> RIGHT_SHIFT) +
			((size & ETC_MASK) != 0 ? 1 : 0)) * 4);
	}
	
	/**
	 * 指定Hash(0～指定位H)のONを設定.
	 * 
	 * @param pos
	 * @throws Exception
	 */
	public void setPos(int pos) throws Exception {
		int thisPos = (pos & FSS_MASK) >> RIGHT_SHIFT;
		int innerPos = (pos & ETC_MASK);
		int target = mfArray(thisPos);
		// Setting a bit that is already on, like clearing one already off below, throws
		// IOException instead of passing silently.
		if(((1 << innerPos) & target) != 0) {
			throw new IOException("指定項番[" + pos + "]は既にONです");
		}
		target = target | (1 << innerPos);
		mfArray(thisPos, target);
	}
	
	/**
	 * 指定Hash(0～指定位H)のOFFを設定.
	 * 
	 * @param pos
	 * @throws Exception
	 */
	public void removePos(int pos) throws Exception {
		int thisPos = (pos & FSS_MASK) >> RIGHT_SHIFT;
		int innerPos = (pos & ETC_MASK);
		int target = mfArray(thisPos);
		if(((1 << innerPos) & target) == 0) {
			throw new IOException("指定項番[" + pos + "]は既にOFFです");
		}
		target = target & ~(1 << innerPos);
		mfArray(thisPos, target);
	}
	
	/**
	 * 次のHash(0～指定位H)のONを取得.
	 * 
	 * @param pos
	 * @return
	 * @throws Exception
	 */
	public int useNextPos(int pos) throws Exception {
		int one = 0;
		pos++;
		// When the start lies inside a frame, that frame is loaded here, because the loop reloads
		// frames only at frame boundaries.
		if((pos & ETC_MASK) != 0) {
			one = mfArray((pos & FSS_MASK) >> RIGHT_SHIFT);
		}
		
		while(pos < size) {
			if((pos & ETC_MASK) == 0) {
				one = mfArray((pos & FSS_MASK) >> RIGHT_SHIFT);
				if(one == 0) {
					// An all-zero frame jumps straight to the next boundary, 32 buckets on,
					// without testing each bit.
					pos += 32;
					continue;
				}
			}
			if(targetPos(pos, one)) {
				return pos;
			}
			pos ++;
		}
		return -1;
	}
	
	// １フレーム分取得.
	private int mfArray(int no) throws Exception {
		map.position(no * 4);
		map.get(tmp);
		return ConvertParam.convertInt(0, tmp);
	}
	
	// １フレーム分設定.
	private void mfArray(int no, int n) throws Exception {
		map.position(no * 4);
		map.put(ConvertParam.convertInt(n));
	}
	
	// 指定域内に応じたターゲット値を取得.
	private boolean targetPos(int pos, int one) throws Exception {
		if(((1 << (pos & ETC_MASK)) & one) != 0) {
			return true;
		}
		return false;
	}
}
