/*
 * Stores, in one memory-mapped file, a fixed table of 4-byte int slots indexed by hash code,
 * followed by 64 long sequence counters of 8 bytes each. The table length, MAX_HASH_SIZE, is fixed
 * once at class load from a system property, so a file written under one setting is laid out for
 * that size only. A new file gets every byte set to 0xff and then all counters zeroed. put, get
 * and remove address a slot at hash * 4, while sequenceId does a read, increment and write-back on
 * one counter. Every public method is synchronized on the instance because all of them move the
 * single shared buffer position before reading or writing.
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
 * 単純なキーcode配列.
 *
 * java起動時に[mdbm.hash]を設定すれば、キーサイズを変更出来ます.
 * 「18～26」の値が設定出来ます.
 * java起動時に設定しないとダメです. ※初期キーファイルを作成する前の段階で設定してください.
 * 26＝約64Mキー = 256Mバイト.
 * 18＝約262Kキー = 1Mバイト.
 */
public class MHash {

	// 最大ハッシュサイズ.
	public static final int MAX_HASH_SIZE;
	static {
		// Without the property the default bit count is used; a value at or above the maximum is
		// clamped down, one at or below 18 becomes 18, and an unparsable value falls back to the
		// default.
		int n = MDbmDefine.DEF_HASH;
		if (System.getProperty(MDbmDefine.HASH_PROPERTY) != null) {
			try {
				n = Integer.parseInt(System.getProperty(MDbmDefine.HASH_PROPERTY));
				if (n >= MDbmDefine.MAX_HASH) {
					n = MDbmDefine.MAX_HASH;
				} else if (n <= 18) {
					n = 18;
				}
			} catch (Exception e) {
				n = MDbmDefine.DEF_HASH;
			}
		}
		int bn;
		switch (n) {
		case 16:
			bn = 65536 - 1;
			break;
		case 17:
			bn = 131072 - 1;
			break;
		case 18:
			bn = 262144 - 1;
			break;
		case 19:
			bn = 524288 - 1;
			break;
		case 20:
			bn = 1048576 - 1;
			break;
		case 21:
			bn = 2097152 - 1;
			break;
		case 22:
			bn = 4194304 - 1;
			break;
		case 23:
			bn = 8388608 - 1;
			break;
		case 24:
			bn = 16777216 - 1;
			break;
		case 25:
			bn = 33554432 - 1;
			break;
		case 26:
			bn = 67108864 - 1;
			break;
		case 27:
			bn = 134217728 - 1;
			break;
		case 28:
			bn = 268435456 - 1;
			break;
		case 29:
			bn = 536870912 - 1;
			break;
		case 30:
			bn = 1073741824 - 1;
			break;
		case 31:
			bn = 2147483647;
			break;
		default:
			bn = 1048576 - 1;
			break;
		}
		// The table has 2^n slots, for example n = 18 gives 262143 + 1 = 262144 slots and 1048576
		// bytes of table.
		MAX_HASH_SIZE = bn + 1;
	}

	/**
	 * コンストラクタ.
	 */
	private MHash() {
	}

	// ハッシュファイル.
	private RandomAccessFile fp = null;
	private MappedByteBuffer map = null;
	private String filename = null;
	private final byte[] tmp = new byte[4];

	/**
	 * コンストラクタ.
	 *
	 * @param filename
	 *            対象のファイル名.
	 * @exception IOException
	 *                IO例外.
	 */
	public MHash(String filename) throws Exception {
		// The trimmed name is assigned back to filename, so later steps see it without surrounding
		// spaces.
		if (filename == null || (filename = filename.trim()).length() <= 0) {
			throw new IllegalArgumentException("ファイル名は不正です");
		}

		// ファイル名を通常パスに変換.
		final String name = FileUtil.getFullPath(filename);
		// ファイルの存在確認.
		final boolean isFile = FileUtil.isFileExists(name);

		// 読み書き可能な形で、ファイルを開く.
		// rwd=ファイルの内容を同期書き込み.
		final RandomAccessFile fp = new RandomAccessFile(name, "rwd");

		final MappedByteBuffer map;
		try {
			// ファイルが存在しない場合は、初期化処理を行う.
			if (!isFile) {
				// The table must be written before mapping, because the mapping covers exactly
				// fp.length() bytes, and an empty file would map nothing.
				initFile(fp);
			}

			// ファイルチャンネルを作成.
			final FileChannel channel = fp.getChannel();
			// マッピングバッファを作成.
			map = channel.map(FileChannel.MapMode.READ_WRITE, 0L, fp.length());
		} catch (Exception e) {
			// 失敗した場合は、開いたファイルを閉じる.
			fp.close();
			throw e;
		}

		// 各種情報を設定.
		this.fp = fp;
		this.map = map;
		this.filename = name;
	}

	/**
	 * 破棄.
	 *
	 * @exception Exception
	 *                I/O例外.
	 */
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		// マッピング内容をフラッシュ.
		if (map != null) {
			try {
				map.force();
			} catch (Exception e) {
			}
		}
		// ファイルクローズ.
		if (fp != null) {
			try {
				fp.close();
			} catch (Exception e) {
			}
		}
		fp = null;
		map = null;
		filename = null;
	}

	/**
	 * フラッシュ.
	 *
	 * @exception IOException
	 *             IO例外.
	 */
	public synchronized void flush() throws Exception {
		if (map != null) {
			map.force();
		}
	}

	/**
	 * HASHコードのデータ位置を設定.
	 *
	 * @param hash
	 *            設定するhash値を設定します.
	 * @param pos
	 *            対象のサイズを設定します.
	 * @exception Exception
	 *                IO例外.
	 */
	public synchronized void put(final int hash, final int pos) throws Exception {
		if (!check()) {
			throw new IOException("既に破棄されています");
		}
		if (hash <= -1 || hash >= MAX_HASH_SIZE) {
			throw new IllegalArgumentException("指定Hashコード(" + hash + ")は範囲外です");
		}
		// Slot hash starts at byte hash * 4; hash 10 occupies bytes 40 to 43.
		map.position(hash * 4);
		map.put(ConvertParam.convertInt(pos));
	}

	/**
	 * HASHコードのデータを削除.
	 *
	 * @param hash
	 *            削除対象のHashコードを設定します.
	 * @exception IOException
	 *                IO例外.
	 */
	public synchronized void remove(final int hash) throws Exception {
		// Writing -1 marks the slot as erased, the value get reports for a removed hash.
		put(hash, -1);
	}

	/**
	 * HASHコードの位置を取得.
	 *
	 * @param hash
	 *            検索するhash値を設定します.
	 * @return int 対象のサイズを取得します.(-1の場合、対象hashが消されています).
	 * @exception Exception
	 *                IO例外.
	 */
	public synchronized int get(final int hash) throws Exception {
		if (!check()) {
			throw new IOException("既に破棄されています");
		}
		if (hash <= -1 || hash >= MAX_HASH_SIZE) {
			throw new IllegalArgumentException("指定Hashコード(" + hash + ")は範囲外です");
		}
		map.position(hash * 4);
		map.get(tmp);
		return ConvertParam.convertInt(0, tmp);
	}

	/**
	 * Hash情報を格納するFileNameを取得.
	 *
	 * @return String hash情報を格納するファイル名が返されます. 処理中にクローズされた可能性があるため、 nullの場合があります.
	 */
	public synchronized String getFileName() {
		if (!check()) {
			return null;
		}
		return filename;
	}

	// シーケンスキーの最大数.
	private static final int MAX_SEQUENCE_ID = 64;

	/**
	 * シーケンスキーをもとに取得.
	 *
	 * 既存のkeyは利用できない、独自のキーを生成するます.
	 *
	 * @param no
	 *            対象の番号を設定します. シーケンスキーの格納最大数は64までです.
	 * @return long 成功した場合、連番が取得されます.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized long sequenceId(final int no) throws Exception {
		if (!check()) {
			throw new IOException("既に破棄されています");
		}
		if (no < 0 || no >= MAX_SEQUENCE_ID) {
			return -1L;
		}
		// 現在のシーケンスキーを取得.
		byte[] b = new byte[8];
		// Counters start right after the table; with MAX_HASH_SIZE 262144, counter 2 lives at
		// 1048576 + 16.
		final int off = MAX_HASH_SIZE * 4 + (no * 8);
		map.position(off);
		map.get(b);
		// データ変換.
		long ret = ConvertParam.convertLong(0, b);
		b = null;

		// Long.MAX_VALUE以上の場合は0から..
		// それ以外の場合は、普通に+1.
		if (ret >= Long.MAX_VALUE) {
			ret = 0L;
		} else {
			ret++;
		}
		// 再格納.
		map.position(off);
		// Writing the incremented value back under the same lock makes each call return a distinct
		// number until the wrap.
		map.put(ConvertParam.convertLong(ret));

		// 現在取得中の番号を返す.
		return ret;
	}

	/**
	 * データベースが使用可能かチェック.
	 *
	 * @return boolean [true]の場合、使用可能.
	 */
	public synchronized boolean isUse() {
		return check();
	}

	/**
	 * 使用可能かチェック.
	 *
	 * @return boolean [true]の場合、使用可能.
	 */
	private boolean check() {
		if (fp == null || map == null) {
			return false;
		}
		return true;
	}

	/**
	 * ファイルの初期化.
	 *
	 * @param fp
	 *            設定される対象のファイルポインタ.
	 * @exception IOException
	 *                IO例外.
	 */
	private static final void initFile(final RandomAccessFile fp) throws Exception {
		// hashテーブルの[-1]を設定するファイルバイナリを作成.
		final int max = MAX_HASH_SIZE * 4;
		// The extra 512 bytes are exactly the 64 counters of 8 bytes; the 0xff fill is what the
		// slots hold as their empty value.
		final byte[] b = new byte[max + 512];
		Arrays.fill(b, (byte) 0xff);
		// シーケンス情報を設定.
		int off = max;
		for (int i = 0; i < MAX_SEQUENCE_ID; i++) {
			// 0L設定.
			b[off + 0] = 0;
			b[off + 1] = 0;
			b[off + 2] = 0;
			b[off + 3] = 0;
			b[off + 4] = 0;
			b[off + 5] = 0;
			b[off + 6] = 0;
			b[off + 7] = 0;
			off += 8;
		}
		// hashのファイルに書き込み.
		fp.write(b);
	}
}
