/*
 * Buffers written bytes, up to 4096, and sends each buffer as one HTTP chunk: hex length, CRLF,
 * data, CRLF. A chunk goes out when a write finds the buffer full, on flush and on close. close
 * then adds the zero-length final chunk and closes the target. After close, writes throw while
 * flush and close do nothing.
 */
package org.seltanex.comet.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * チャンクド送信用アウトプットストリーム.
 * <p>
 * 書き込んだデータはバッファされ、flush時にチャンク(16進数の長さ + CRLF + データ + CRLF)で送信されます.<br>
 * closeで終端チャンク(0 + CRLF + CRLF)を送信します.
 * </p>
 */
public class ChunkedOutputStream extends OutputStream {
	// バッファサイズ.
	private static final int BUFFER_LENGTH = 4096;

	// 改行.
	private static final byte[] ENTER = new byte[] { 13, 10 };

	// 終端チャンク.
	private static final byte[] END_CHUNK = new byte[] { '0', 13, 10, 13, 10 };

	// 出力先.
	private OutputStream outputStream = null;

	// バッファ.
	private byte[] buffer = new byte[BUFFER_LENGTH];

	// バッファ長.
	private int length = 0;

	/**
	 * コンストラクタ.
	 *
	 * @param outputStream
	 */
	public ChunkedOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	@Override
	public void write(int b) throws IOException {
		check();
		// A full buffer is sent only when the next byte arrives, so it can sit full until then.
		if (length >= buffer.length) {
			writeChunk();
		}
		buffer[length++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		check();
		while (len > 0) {
			if (length >= buffer.length) {
				writeChunk();
			}
			// Writing 5000 bytes into an empty buffer copies 4096, sends a "1000" chunk on the
			// next pass, and leaves 904 bytes buffered.
			int n = Math.min(len, buffer.length - length);
			System.arraycopy(b, off, buffer, length, n);
			length += n;
			off += n;
			len -= n;
		}
	}

	@Override
	public void flush() throws IOException {
		if (outputStream == null) {
			return;
		}
		// An empty buffer sends nothing here, because a zero-length chunk would end the body.
		writeChunk();
		outputStream.flush();
	}

	@Override
	public void close() throws IOException {
		if (outputStream == null) {
			return;
		}
		try {
			writeChunk();
			outputStream.write(END_CHUNK);
			outputStream.flush();
		} finally {
			// The target is cleared before it is closed, so even a failed close leaves the stream
			// closed and makes a second close do nothing.
			OutputStream o = outputStream;
			outputStream = null;
			buffer = null;
			o.close();
		}
	}

	// クローズチェック.
	private void check() throws IOException {
		if (outputStream == null) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
	}

	// バッファをチャンクで送信.
	private void writeChunk() throws IOException {
		if (length <= 0) {
			return;
		}
		// For example, a length of 4096 becomes "1000" and 10 becomes "a".
		outputStream.write(Integer.toHexString(length).getBytes("UTF8"));
		outputStream.write(ENTER);
		outputStream.write(buffer, 0, length);
		outputStream.write(ENTER);
		length = 0;
	}
}
