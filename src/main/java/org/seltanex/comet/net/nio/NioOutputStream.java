/*
 * Collects bytes written by a request handler into 1024-byte chunks and hands each full or flushed
 * chunk to the element's write queue, where the selector thread sends it. Creating the stream
 * refreshes the element's time and registers the element for write interest. close() flushes, then
 * queues a zero-length buffer that the selector treats as the end of the response.
 */
package org.seltanex.comet.net.nio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * NIO通信用アウトプットストリーム.
 */
class NioOutputStream extends OutputStream {
	private static final int BUFFER_LENGTH = 1024;
	private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

	// エレメント要素.
	private NioElement element = null;

	// 出力用バッファ.
	private ByteBuffer buffer = null;

	// 書き込んだ数.
	private int count = 0;

	/**
	 * コンストラクタ.
	 *
	 */
	@SuppressWarnings("unused")
	private NioOutputStream() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param e
	 */
	public NioOutputStream(NioElement e) {
		element = e;
		buffer = ByteBuffer.allocate(BUFFER_LENGTH);
		buffer.clear();
		// 時間更新.
		element.update();
		// 書き込みキューに登録.
		element.startWrite();
	}

	/**
	 * クローズ.
	 *
	 */
	@Override
	public void close() throws IOException {
		if (element != null && element.isUse()) {
			try {
				flush();
			} catch (Exception fe) {
			}
			element.getWriteBuffer().append(EMPTY_BUFFER);
		}
		element = null;
		buffer = null;
		count = 0;
	}

	/**
	 * フラッシュ.
	 *
	 */
	@Override
	public void flush() throws IOException {
		if (element == null || !element.isUse()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		if (count > 0) {
			// 書き込み要求.
			buffer.flip();
			element.getWriteBuffer().append(buffer);
			// バッファを再生成.
			buffer = ByteBuffer.allocate(BUFFER_LENGTH);
			buffer.clear();
			count = 0;
		}
		element.update();
	}

	/**
	 * 書き込み.
	 *
	 */
	@Override
	public void write(int b) throws IOException {
		if (element == null || !element.isUse()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		if (count >= BUFFER_LENGTH) {
			flush();
		}
		buffer.put((byte) (b & 0xff));
		count++;
	}

}
