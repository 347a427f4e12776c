package org.seltanex.dbm.engine;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.seltanex.util.FileUtil;

/**
 * ランダムアクセス用ＩＯ読み書きクラス.
 * 
 */
class RandIO {
	private static final int DEFAULT_BUFFER = 512;

	/** 現在のファイル名. **/
	private String name = null;

	/** ランダムアクセスファイルポインタ. **/
	private RandomAccessFile rfp = null;

	/** ファイルチャンネル. **/
	private FileChannel channel = null;

	/** ＩＯバッファ. **/
	private ByteBuffer buffer = null;

	/** 現在のファイルの長さ. **/
	private long length = -1L;

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private RandIO() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param buf
	 *            使用するバッファサイズを設定します.
	 * @param name
	 *            ランダムアクセスファイル名を設定します.
	 */
	public RandIO(int buf, String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (FileUtil.isFileExists(name) == false) {
			throw new IOException("指定ファイル名[" + name + "]は存在しません");
		}
		if (buf <= 0) {
			buf = DEFAULT_BUFFER;
		}
		// ランダムアクセスファイル.
		rfp = new RandomAccessFile(name, "rwd");
		channel = rfp.getChannel();
		this.name = name;
		this.buffer = ByteBuffer.allocateDirect(buf);
		// The length is kept as a long, so files of 2 GB or more keep their length.
		this.length = rfp.length();
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param buffer
	 *            ＩＯバッファを使用するバッファサイズが設定されます.
	 * @param name
	 *            ランダムアクセスファイル名を設定します.
	 * @param size
	 *            新規作成ファイルのファイルサイズを設定します.
	 */
	public RandIO(int buffer, String name, long size) throws Exception {
		if (size <= 0L || name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		rfp = new RandomAccessFile(name, "rwd");
		// The file is opened first, which creates it, so this check always passes. The file is
		// truncated to zero and then set to size, so any old content is dropped.
		if (FileUtil.isFileExists(name)) {
			rfp.setLength(0L);
		}
		// Buffer sizes at or below 512 are raised to 512. The other constructor applies 512 only
		// when the size is zero or negative.
		if (buffer <= DEFAULT_BUFFER) {
			buffer = DEFAULT_BUFFER;
		}
		// ランダムアクセスファイル.
		rfp.setLength(size);
		channel = rfp.getChannel();
		this.name = name;
		this.buffer = ByteBuffer.allocateDirect(buffer);
		length = rfp.length();
	}

	/**
	 * インスタンス破棄.
	 */
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		if (rfp != null) {
			try {
				channel.close();
			} catch (Exception e) {
			}
			try {
				rfp.close();
			} catch (Exception e) {
			}
		}
		rfp = null;
		channel = null;
		name = null;
		buffer = null;
		length = -1L;
	}

	/**
	 * ファイルサイズの拡張.
	 * 
	 * @param size
	 *            拡張するサイズを設定します.
	 */
	public synchronized void expansion(final long size) throws Exception {
		if (size <= 0L) {
			return;
		}
		// The new size is computed from the cached length, not from the file on disk, so growth
		// only works through this method.
		final long newLen = this.length + size;
		rfp.setLength(newLen);
		length = newLen;
	}

	/**
	 * 指定位置からファイルデータを読み込み.
	 * 
	 * @param out
	 *            読み込み先のバイナリを指定します. outのlengthが読み込みサイズとなります.
	 * @param seek
	 *            読み込み位置を設定します.
	 * @return int 読み込んだバイトサイズが返されます.
	 */
	public synchronized int read(byte[] out, long seek) throws Exception {
		return read(out, seek, 0, out.length);
	}

	/**
	 * 指定位置からファイルデータを読み込み.
	 * 
	 * @param out
	 *            読み込み先のバイナリを指定します.
	 * @param seek
	 *            読み込み位置を設定します.
	 * @param offset
	 *            設定位置を設定します.
	 * @param length
	 *            データの長さを設定します.
	 * @return int 読み込んだバイトサイズが返されます.
	 */
	public synchronized int read(byte[] out, long seek, int offset, final int length) throws Exception {
		buffer.clear();
		// length must not exceed the buffer capacity, or limit throws. At most that many bytes are
		// read in one call.
		buffer.limit(length);
		// At end of file read returns -1, flip leaves the limit at zero, and nothing is copied.
		final int ret = channel.read(buffer, seek);
		buffer.flip();
		// After flip, the limit is the number of bytes actually read. A short read copies fewer
		// bytes, and the return value reports that count.
		buffer.get(out, offset, buffer.limit());
		return ret;
	}

	/**
	 * 指定位置からファイルデータを書き込み.
	 * 
	 * @param in
	 *            書き込み用のバイナリを設定します. inのlengthが書き込みサイズとなります.
	 * @param seek
	 *            書き込み位置を設定します.
	 */
	public synchronized void write(byte[] in, long seek) throws Exception {
		write(in, seek, 0, in.length);
	}

	/**
	 * 指定位置からファイルデータを書き込み.
	 * 
	 * @param in
	 *            書き込み用のバイナリを設定します.
	 * @param seek
	 *            書き込み位置を設定します.
	 * @param offset
	 *            設定位置を設定します.
	 * @param length
	 *            データの長さを設定します.
	 */
	public synchronized void write(final byte[] in, long seek, int offset, final int length) throws Exception {
		buffer.clear();
		// The write must fit the buffer capacity, or put overflows. The positional channel write
		// leaves the file pointer unchanged.
		buffer.put(in, offset, length);
		buffer.flip();
		channel.write(buffer, seek);
	}

	/**
	 * ファイル名を取得.
	 * 
	 * @return String ファイル名が返されます.
	 */
	public synchronized String getName() {
		return name;
	}

	/**
	 * ファイルの長さを取得.
	 * 
	 * @return long
	 */
	public synchronized long getLength() {
		return length;
	}

	/**
	 * ＲａｎｄｏｍＡｃｃｅｓｓＦｉｌｅを取得.
	 * 
	 * @return RandomAccessFile ＲａｎｄｏｍＡｃｃｅｓｓＦｉｌｅが返されます.
	 */
	public synchronized RandomAccessFile getRandomAccessFile() {
		return rfp;
	}
}
