/*
 * Keeps a fixed-size set of on/off flags as a bit array inside a memory-mapped region of a
 * RandomAccessFile, so the flags live in the file itself. The region starts with three 4-byte
 * header ints, the position limit, the count of ON positions and the number of 32-bit words,
 * followed by one int per 32 positions. Position n lives in word n>>5 at bit n&31. Callers find a
 * free position with usePos or usePosBySet, mark and release it with setPos and removePos, and
 * walk ON positions with useNextPos. Every public instance method is synchronized because all
 * share one buffer position and one 4-byte scratch array.
 */
package org.seltanex.dbm.engine;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.seltanex.util.ConvertParam;

/**
 * 32ビットフラグ情報.
 *
 */
public class FlagMapFile {

	// 32ビット内の位置を取得するマスク.
	protected static final int ETC_MASK   = 0X00000001F;

	// INT配列位置を取得するマスク.
	protected static final int FSS_MASK   = 0XFFFFFFE0;

	// 位置番号から、INT配列位置を処理する右シフト数.
	protected static final int RIGHT_SHIFT = 5;

	// 32bitフラグのoffset. 後続のbyte[]で、MappedByteBufferが使用.
	// 全長*4 + offset
	//   [0])max:最大長.
	//   [1])size:現在使用している長さ.
	//   [2])max:最大配列サイズ.
	protected static final int OFFSET= 12;

	// mapファイル.
	private MappedByteBuffer map = null;

	// 一時取得配列.
	private final byte[] tmp = new byte[4];

	// 次に使われるポジション.
	private int useStartPos = 0;

	// キャッシュデータ.
	private int maxBuf = -1;
	/**
	 * Each cache holds a header value read from the map, -1 meaning not yet read; the setters
	 * reset it to -1 so the next getter rereads the map.
	 */
	private int sizeBuf = -1;
	private int maxAryBuf = -1;

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private FlagMapFile() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param fp
	 * @param startPos
	 * @param size
	 * @throws Exception
	 */
	public FlagMapFile(final RandomAccessFile fp, final int startPos, final int size)
		throws Exception {
		this(false, fp, startPos, size);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param mode
	 * @param fp
	 * @param startPos
	 * @param size
	 * @throws Exception
	 */
	public FlagMapFile(final boolean mode, final RandomAccessFile fp, final int startPos, final int size)
		throws Exception {
		// startPos must fall inside the current file, but the mapped region may run past its end;
		// mapping in READ_WRITE mode grows the file to fit.
		if(fp == null || startPos <= -1 || startPos >= fp.length() ||
			size <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 32bitフラグ最大数.
		final int max = ((size & FSS_MASK) >> RIGHT_SHIFT) +
			((size & ETC_MASK) != 0 ? 1 : 0);
		// 全長.
		final int all = (max * 4) + OFFSET;

		// 32bitフラグマップを作成.
		final FileChannel channel = fp.getChannel();
		// Example: size 100 gives 3 full words plus 1 for the 4 leftover positions, so max is 4
		// and all is 4*4+12 = 28 bytes.
		MappedByteBuffer map = channel.map(
			FileChannel.MapMode.READ_WRITE,
			startPos, all);
		// モードがtrueの場合は32bitフラグ情報を初期化.
		if(mode) {
			// 全長分、0でクリアする.
			final byte[] b = new byte[all];
			// Zero-filling clears the ON count and every flag; with mode false they stay as found
			// in the file, while the limit and word count are rewritten from size in either case.
			Arrays.fill(b, (byte)0);
			// mapを0で初期化.
			map.put(b);
		}
		// mapを設定.
		this.map = map;
		// 最大長を設定
		mfMaxSize(size);
		// 配列最大長を設定.
		mfMaxArray(max);
	}

	/**
	 * class破棄.
	 */
	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * クリア.
	 *
	 */
	public synchronized void clear() {
		// force() writes mapped changes back to the file, and a failure is ignored so the fields
		// are still reset; afterwards size() and maxSize() return -1 because reading the null map
		// throws.
		if(map != null) {
			try {
				map.force();
			} catch(Exception e) {
			}
		}
		map = null;
		useStartPos = 0;
		maxBuf = -1;
		sizeBuf = -1;
		maxAryBuf = -1;
	}

	/**
	 * 対象サイズから、32ビットフラグが、いくつ分で使用されているかを取得.
	 *
	 * @param size
	 * @return
	 */
	public static final long convertRect(final int size) {
		// Returns the byte length of the region the constructor maps for size, header included,
		// e.g. 28 for size 100.
		return (((size & FSS_MASK) >> RIGHT_SHIFT) +
			((size & ETC_MASK) != 0 ? 1 : 0)) * 4 + OFFSET;
	}

	/**
	 * ファイルとの同期.
	 *
	 * @throws Exception
	 */
	public synchronized void flush()
		throws Exception {
		if(map != null) {
			map.force();
		}
	}

	/**
	 * 指定ポジションをOnにする.
	 *
	 * @param pos
	 * @throws Exception
	 */
	public synchronized void setPos(int pos)
		throws Exception {
		// 最大ポジのチェック.
		final int maxPos = mfMaxSize();
		if(pos < 0 || pos >= maxPos) {
			throw new IllegalArgumentException("指定ポジションは不正です");
		}
		// 指定ポジションの対象位置を取得.
		final int thisPos = (pos & FSS_MASK) >> RIGHT_SHIFT;
		final int innerPos = pos & ETC_MASK;
		// Example: pos 37 is bit 5 of word 1. After the bit is set, useStartPos moves to pos+1 so
		// a later usePos(0) searches from that word.
		int target = mfArray(thisPos);
		// すでにONの場合は例外.
		if((1 << innerPos & target) != 0) {
			// Refusing to set a bit twice means the ON count only rises for a bit that was off.
			throw new IOException(
				"指定項番[" + pos + "]は既にONです");
		}
		// 対象位置をビットON. 現在の32ビットと対象位置を論理和(OR).
		target = (1 << innerPos | target);
		// 32ビットのmap情報を更新.
		mfArray(thisPos, target);
		// 使用中のサイズを+1.
		mfSize(mfSize() + 1);
		// 次に使用する位置を次の位置に設定.
		useStartPos = pos + 1;
	}

	/**
	 * 指定ポジションをOffにして未使用扱いにする.
	 *
	 * @param pos
	 * @throws Exception
	 */
	public synchronized void removePos(int pos)
		throws Exception {
		// 最大ポジのチェック.
		final int maxPos = mfMaxSize();
		if(pos < 0 || pos >= maxPos) {
			throw new IllegalArgumentException("指定ポジションは不正です");
		}
		// 指定ポジションの対象位置を取得.
		int thisPos = (pos & FSS_MASK) >> RIGHT_SHIFT;
		int innerPos = pos & ETC_MASK;
		int target = mfArray(thisPos);
		// すでにOFFの場合は例外.
		if((1 << innerPos & target) == 0) {
			throw new IOException(
				"指定項番[" + pos + "]は既にOFFです");
		}
		// The bit is cleared by AND with its inverse, and the hint returns to 0 so usePos(0) can
		// find the freed position again.
		target = ~(1 << innerPos) & target;
		// 32ビットのmap情報を更新.
		mfArray(thisPos, target);
		// 現在の登録サイズを-1.
		mfSize(mfSize() - 1);
		// 次の登録位置を初期化.
		useStartPos = 0;
	}

	/**
	 * 指定ポジションの値を取得.
	 *
	 * @param pos
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean getPos(final int pos)
		throws Exception {
		final int maxPos = mfMaxSize();
		if(pos < 0 || pos >= maxPos) {
			throw new IllegalArgumentException(
				"指定ポジション[" + pos + "]は不正です");
		}
		return targetPos(pos);
	}

	/**
	 * 指定ポジションの値を取得.
	 *
	 * @param pos
	 * @return
	 * @throws Exception
	 */
	private boolean targetPos(final int pos)
		throws Exception {
		if((1 << (pos & ETC_MASK) &
			mfArray((pos & FSS_MASK) >> RIGHT_SHIFT)) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 指定ポジションの値を取得.
	 *
	 * @param pos
	 * @param one
	 * @return
	 * @throws Exception
	 */
	private boolean targetPos(final int pos, final int one)
		throws Exception {
		if((1 << (pos & ETC_MASK) & one) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 指定ポジションの次に使用中のポジションを取得.
	 *
	 * @param pos
	 * @return
	 * @throws Exception
	 */
	public synchronized int useNextPos(int pos)
		throws Exception {
		final int maxPos = mfMaxSize();
		// pos -1 is accepted so that the search begins at position 0.
		if(pos < -1 || pos >= maxPos) {
			throw new IllegalArgumentException("指定ポジションは不正です");
		}
		// 一時的にのみ使用.
		int one = 0;
		pos = pos + 1;
		// The loop reloads a word only at word boundaries, so when pos+1 falls mid-word that word
		// is loaded here. Example: pos 36 becomes 37, bit 5 of word 1, so word 1 is read first.
		if((pos & ETC_MASK) != 0) {
			one = mfArray((pos & FSS_MASK) >> RIGHT_SHIFT);
		}
		while(pos < maxPos) {
			if((pos & ETC_MASK) == 0) {
				one = mfArray((pos & FSS_MASK) >> RIGHT_SHIFT);
				// オンの内容がない場合は、次の32を参照する.
				if(one == 0) {
					// A word with no ON bit is skipped whole; pos stays on a word boundary because
					// it was already on one.
					pos += 32;
					continue;
				}
			}
			// ONの場合.
			if(targetPos(pos, one)) {
				// 対象のポジションを返す.
				return pos;
			}
			pos ++;
		}
		// 存在しない場合は、-1を返す.
		return -1;
	}

	/**
	 * 指定ポジションから未使用のポジションを取得.
	 *
	 * @param pos
	 * @return
	 * @throws Exception
	 */
	public synchronized int usePos(int pos)
		throws Exception {
		// ヒント位置から探す場合は、見つからなければ先頭から探し直す.
		final boolean hint = (pos == 0 && useStartPos > 0);
		if(pos < 0) {
			throw new IllegalArgumentException("指定ポジションは不正です");
		} else if(pos == 0) {
			// pos 0 means start from the hint left by setPos.
			pos = useStartPos;
		}
		final int len = mfMaxArray();
		final int maxPos = mfMaxSize();
		int i = (pos & FSS_MASK) >> RIGHT_SHIFT;
		int target;
		for(; i < len; i ++) {
			target = mfArray(i);
			// A word of -1 has all 32 bits on. The search starts at the beginning of the word
			// holding pos, so it can return positions below pos, but never one at or beyond
			// maxSize.
			if(target != -1) {
				for(int j = 0; j < 32; j ++) {
					if((target & (1 << j)) == 0) {
						if(((i * 32) + j) < maxPos) {
							return (i * 32) + j;
						}
						// The first clear bit lies at or beyond maxSize, and so does every later
						// position, so no later word can yield a result. Example: size 100 with
						// 96..99 on: the first clear bit of word 3 is 100, and the search ends.
						break;
					}
				}
			}
		}
		if(hint) {
			useStartPos = 0;
			// The retry starts at word 0 with the hint cleared, so hint is false inside it and the
			// recursion goes at most one level.
			return usePos(0);
		}
		return -1;
	}

	/**
	 * 未使用ポジションを取得して、そのポジションをON状態にする.
	 *
	 * @param pos
	 * @throws Exception
	 */
	public synchronized int usePosBySet(int pos)
		throws Exception {
		int u = usePos(pos);
		if(u == -1) {
			return -1;
		}
		// setPos also moves the hint past u, so the next usePosBySet(0) searches from u's word
		// onward.
		setPos(u);
		return u;
	}

	/**
	 * 存在する領域数を取得.
	 */
	public synchronized int size() {
		try {
			return mfSize();
		} catch(Exception e) {
			return -1;
		}
	}

	/**
	 * 最大保持領域数.
	 *
	 * @return
	 * @throws Exception
	 */
	public synchronized int maxSize() {
		try {
			return mfMaxSize();
		} catch(Exception e) {
			return -1;
		}
	}

	//--------------------------------------------------------------.
	// map[0]の最大長取得.
	private int mfMaxSize()
		throws Exception {
		int ret;
		if(maxBuf <= -1) {
			map.position(0);
			map.get(tmp);
			ret = ConvertParam.convertInt(0, tmp);
			maxBuf = ret;
		} else {
			ret = maxBuf;
		}
		return ret;
	}

	// map[0]の最大長設定.
	private void mfMaxSize(final int n)
		throws Exception {
		map.position(0);
		map.put(ConvertParam.convertInt(n));
		maxBuf = -1;
	}

	// map[1]のサイズ取得.
	private int mfSize()
		throws Exception {
		int ret;
		if(sizeBuf <= -1) {
			map.position(4);
			map.get(tmp);
			ret = ConvertParam.convertInt(0, tmp);
			sizeBuf = ret;
		} else {
			ret = sizeBuf;
		}
		return ret;
	}

	// map[1]のサイズ設定.
	private void mfSize(final int n)
		throws Exception {
		map.position(4);
		map.put(ConvertParam.convertInt(n));
		sizeBuf = -1;
	}

	// map[2]の配列サイズ取得.
	private int mfMaxArray()
		throws Exception {
		int ret;
		if(maxAryBuf <= -1) {
			map.position(8);
			map.get(tmp);
			ret = ConvertParam.convertInt(0, tmp);
			maxAryBuf = ret;
		} else {
			ret = maxAryBuf;
		}
		return ret;
	}

	// map[2]の配列サイズ設定.
	private void mfMaxArray(final int n)
		throws Exception {
		map.position(8);
		map.put(ConvertParam.convertInt(n));
		maxAryBuf = -1;
	}

	//--------------------------------------------------------------.
	// map[3])の先頭以降データ取得.
	private int mfArray(final int no)
		throws Exception {
		// Word no starts at byte OFFSET + no*4, e.g. word 2 at byte 20; unlike the header values,
		// words are read from the map every time.
		map.position(OFFSET + (no* 4));
		map.get(tmp);
		return ConvertParam.convertInt(0, tmp);
	}

	// map[3])の先頭以降データ設定.
	private void mfArray(final int no, final int n)
		throws Exception {
		map.position(OFFSET + (no* 4));
		map.put(ConvertParam.convertInt(n));
	}
}
