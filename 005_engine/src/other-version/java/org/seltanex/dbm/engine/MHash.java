package org.seltanex.dbm.engine;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.seltanex.util.ConvertParam;
import org.seltanex.util.FileUtil;

/** Hashファイルオブジェクト. **/
public class MHash {
	/** Hash最大数. **/
	public static final int MAX_HASH_SIZE = 65536;

	// Hashファイル情報.
	private RandomAccessFile fp = null;
	/**
	 * The whole file is mapped: 65536 slots of 4 bytes each, with slot i at byte i*4. Each slot
	 * holds a key index, or -1 when empty.
	 */
	private MappedByteBuffer map = null;
	private String filename = null;
	/**
	 * Shared read buffer. get is synchronized, so two reads never use it at once.
	 */
	private final byte[] tmp = new byte[4];

	// コンストラクタ.
	@SuppressWarnings("unused")
	private MHash() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param file ファイル名を設定します.
	 * @exception Exception 例外.
	 */
	public MHash(String file) throws Exception {
		// The name is trimmed, and a blank name is rejected.
		if (file == null || (file = file.trim()).length() <= 0) {
			throw new IllegalArgumentException("ファイル名は不正です");
		}
		// 指定ファイル名のFullPathを取得.
		file = FileUtil.getFullPath(file);

		// 対象のファイルが存在するかチェック.
		boolean isFile = FileUtil.isFileExists(file);

		// ファイルオープン.
		RandomAccessFile fp = new RandomAccessFile(file, "rwd");
		// 存在しない場合は、ファイルを構築.
		if (isFile == false) {
			// Hashファイルを構築.
			// 0xffffffffの状態で、ファイルを構築する.
			initFile(fp);
		}
		// Fileチャンネル取得.
		FileChannel channel = fp.getChannel();
		// ファイル全体を読み書き可能な状態でマッピング.
		MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0L, fp.length());

		// オブジェクト設定.
		this.fp = fp;
		this.map = map;
		this.filename = file;
	}

	/**
	 * デストラクタ.
	 * 
	 * @exception Exception 例外.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		if (map != null) {
			try {
				// Writes through the map reach the file only via force, so force runs before
				// close. Failures are ignored so that close still runs.
				map.force();
			} catch (Exception e) {
			}
		}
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
	 * バッファ内容を強制フラッシュ.
	 * 
	 * @exception Exception 例外.
	 */
	public synchronized void flush() throws Exception {
		if (map != null) {
			map.force();
		}
	}

	/**
	 * Hashの位置情報を登録.
	 * 
	 * @param hash     Hashコードを設定します.
	 * @param position 対象のポジション値を設定します.
	 * @exception Exception 例外.
	 */
	public synchronized void put(final int hash, final int position) throws Exception {
		// dbmの状態確認.
		if (!check()) {
			throw new IOException("既に破棄されています");
		}
		// Keeps hash*4 inside the 262144-byte map. For example, hash 65535 uses bytes 262140 to
		// 262143.
		if (hash <= -1 || hash >= MAX_HASH_SIZE) {
			throw new IllegalArgumentException("指定Hashコード(" + hash + ")は範囲外です");
		}

		// ポジション移動.
		map.position(hash * 4);

		// 値を設定.
		map.put(ConvertParam.convertInt(position));
	}

	/**
	 * Hashの位置情報の削除.
	 * 
	 * @param hash Hashコードを設定します.
	 * @exception Exception 例外.
	 */
	public synchronized void remove(final int hash) throws Exception {
		// -1 is the same empty marker a new file is filled with.
		put(hash, -1);
	}

	/**
	 * Hashの位置情報を取得.
	 * 
	 * @param hash Hashコードを設定します.
	 * @return int 対象のポジション値が設定されます.値が登録されていない場合は[-1]が設定されます.
	 * @exception Exception 例外.
	 */
	public synchronized int get(final int hash) throws Exception {
		// dbmの状態確認.
		if (!check()) {
			throw new IOException("既に破棄されています");
		}
		if (hash <= -1 || hash >= MAX_HASH_SIZE) {
			throw new IllegalArgumentException("指定Hashコード(" + hash + ")は範囲外です");
		}

		// ポジション移動.
		map.position(hash * 4);

		// 値を取得.
		map.get(tmp);
		// -1 means no key chain exists for this code.
		return ConvertParam.convertInt(0, tmp);
	}

	/**
	 * ファイル名取得.
	 * 
	 * @return String ファイル名が設定されます.
	 */
	public synchronized String getFileName() {
		// Returns null after destroy.
		if (!check()) {
			return null;
		}
		return filename;
	}

	/**
	 * 使用可能な状態か取得.
	 * 
	 * @return true の場合、破棄されていません.
	 */
	public synchronized boolean isUse() {
		return check();
	}

	/**
	 * データ内容チェック.
	 * 
	 * @return boolean [true]の場合、正常なデータ内容です.
	 */
	private boolean check() {
		if (fp == null || map == null) {
			return false;
		}
		return true;
	}

	/**
	 * ファイルの初期化処理.
	 * 
	 * @param fp ファイルオブジェクトを設定します.
	 * @exception Exception Exception 例外.
	 */
	private static final void initFile(RandomAccessFile fp) throws Exception {
		// バッファサイズ分のデータを作成.
		byte[] b = new byte[MAX_HASH_SIZE * 4];
		// A slot of four 0xff bytes reads as -1 in either byte order, so every slot starts empty.
		Arrays.fill(b, (byte) 0xff);
		// ファイルにWrite.
		fp.write(b);
	}
}
