package org.seltanex.dbm.engine;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.seltanex.util.FileUtil;

/**
 * ランダムIO.
 * 
 * 読み取り書き込みが、頻繁な前提とする設計です. 
 *
 */
class RandIO {
	
	/**
	 * デフォルトバッファサイズ.
	 */
	private static final int DEFAULT_BUFFER = 512;
	
	/**
	 * ファイル名.
	 */
	private String name = null;
	
	/**
	 * ファイル情報.
	 */
	private RandomAccessFile rfp = null;
	
	/**
	 * ファイルチャンネル.
	 */
	private FileChannel channel = null;
	
	/**
	 * バッファ情報.
	 */
	private ByteBuffer buffer = null;
	
	/**
	 * ファイルサイズ.
	 */
	private long length = -1L;

	/**
	 * コンストラクタ.
	 */
	private RandIO() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param buffer
	 *            バッファサイズを設定します.
	 * @param name
	 *            対象のオープンするファイル名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public RandIO(int buffer, String name) throws Exception {
		super();
		// The name is trimmed before the existence check and before opening.
		if(name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 対象ファイルが存在しない.
		if(FileUtil.isFileExists(name) == false) {
			throw new IOException("指定ファイル名["+name+"]は存在しません");
		}
		// 最小サイズは５１２以上.
		if(buffer <= DEFAULT_BUFFER) {
			buffer = DEFAULT_BUFFER;
		}
		// [read/write]/with data を使用してオープン.
		rfp = new RandomAccessFile(name, "rwd");
		channel = rfp.getChannel();
		this.name = name;
		this.buffer = ByteBuffer.allocateDirect(buffer);
		// The size is kept as a long, so files of 2 GB or more keep their length.
		this.length = rfp.length();
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * 指定ファイル名を新規作成します.
	 * 
	 * @param buffer
	 *            バッファサイズを設定します.
	 * @param size
	 *            対象のファイルサイズを設定します.
	 * @param name
	 *            対象のオープンするファイル名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public RandIO(int buffer, long size, String name) throws Exception {
		super();
		if(size <= 0L || name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		rfp = new RandomAccessFile(name, "rwd");
		// Opening in "rwd" mode creates a missing file. Truncating first drops old content before
		// the new size is set.
		if(FileUtil.isFileExists(name) == true) {
			rfp.setLength(0L);
		}
		// 最小サイズは５１２以上.
		if(buffer <= DEFAULT_BUFFER) {
			buffer = DEFAULT_BUFFER;
		}
		rfp.setLength(size);
		channel = rfp.getChannel();
		this.name = name;
		this.buffer = ByteBuffer.allocateDirect(buffer);
		this.length = rfp.length();
	}
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		// After this, read and write would dereference a null channel, so they must not be called.
		if(rfp != null){
			try{ channel.close(); }catch(Exception e){}
			try{ rfp.close(); }catch(Exception e){}
		}
		rfp = null;
		channel = null;
		name = null;
		buffer = null;
		length = -1;
	}
	
	/**
	 * 拡張処理.
	 * 
	 * @param len
	 *            拡張するサイズを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void expansion(int len) throws Exception {
		if(len <= 0){
			return;
		}
		// Example: length 1000 with len 512 sets the file to 1512 bytes.
		long newLen = length + len;
		rfp.setLength(newLen);
		length = newLen;
	}
	
	/**
	 * データ読み込み.
	 * 
	 * @param dest
	 *            読み込むバイナリーを設定します.
	 * @param pos
	 *            読み込み開始位置を設定します.
	 * @return int 読み込んだサイズが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized int read(byte[] dest, long pos) throws Exception {
		return this.read(dest, pos, 0, dest.length);
	}
	
	/**
	 * データ読み込み.
	 * 
	 * @param dest
	 *            読み込むバイナリーを設定します.
	 * @param pos
	 *            読み込み開始位置を設定します.
	 * @param off
	 *            対象のオフセット位置を設定します.
	 * @param len
	 *            対象の読み込みバイナリ長を設定します.
	 * @return int 読み込んだサイズが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized int read(byte[] dest, long pos, int off, int len)
		throws Exception {
		channel.position(pos);
		int ret = 0;
		int l;
		while(len > 0) {
			buffer.clear();
			// The limit keeps the last chunk from reading past the requested len.
			if (len < buffer.capacity()) {
				buffer.limit(len);
			}
			// Stops at end of file, so the result can be shorter than len.
			if ((l = channel.read(buffer)) <= 0) {
				break;
			}
			buffer.flip();
			buffer.get(dest, off, buffer.limit());
			off += l;
			len -= l;
			ret += l;
		}
		return ret;
	}
	
	/**
	 * データ書き込み.
	 * 
	 * @param src
	 *            書き込むバイナリーを設定します.
	 * @param pos
	 *            書き込み開始位置を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void write(byte[] src, long pos) throws Exception {
		this.write(src, pos, 0, src.length);
	}

	/**
	 * データ書き込み.
	 * 
	 * @param src
	 *            書き込むバイナリーを設定します.
	 * @param pos
	 *            書き込み開始位置を設定します.
	 * @param off
	 *            対象のオフセット位置を設定します.
	 * @param len
	 *            対象の書き込みバイナリ長を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void write(byte[] src, long pos, int off, int len)
		throws Exception {
		channel.position(pos);
		// Writes are clipped to the current length and never extend the file. With length 1000,
		// pos 990 and len 20, only 10 bytes are written. A start at or beyond the length writes
		// nothing.
		if((pos + len) >= this.length) {
			if(pos >= this.length) {
				return;
			}
			len = (int)(this.length - pos);
		}
		int l;
		while(len > 0) {
			buffer.clear();
			l = buffer.capacity();
			if (len < buffer.capacity()) {
				l = len;
			}
			buffer.put(src, off, l);
			buffer.flip();
			channel.write(buffer);
			off += l;
			len -= l;
		}
	}
	
	/**
	 * ファイル名を取得.
	 * 
	 * @return String ファイル名が取得されます.
	 */
	public synchronized String getName() {
		return name;
	}
	
	/**
	 * ファイルサイズを取得.
	 * 
	 * @return long 値が設定されます.
	 */
	public synchronized long getLength() {
		return this.length;
	}
	
	/**
	 * RandomAccessFileを取得.
	 * 
	 * @return RandomAccessFile RandomAccessFileが設定されます.
	 */
	public synchronized RandomAccessFile getRandomAccessFile() {
		// The returned file shares its position with the channel. Direct use can interleave with
		// read and write unless it synchronizes on this object.
		return rfp;
	}
}
