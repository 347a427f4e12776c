/*
 * Reads bytes that collect in the element's shared buffer, with its own read position. When no
 * unread byte is present, it polls every millisecond until data appears, the element is no longer
 * in use, the timeout passes or the thread is interrupted. The wait restarts on each read call.
 */
package org.seltanex.comet.net.nio;

import java.io.IOException;
import java.io.InputStream;

import org.seltanex.util.ArrayBinary;

/**
 * NIO通信用インプットストリーム.
 * <p>
 * 受信スレッドが要素のバッファに書き込んだデータを、先頭から順に読み込みます.<br>
 * データが無い場合はタイムアウトまで待ち、タイムアウトまたは切断の場合は-1を返します.
 * </p>
 */
class NioInputStream extends InputStream {
	// 待機間隔(ミリ秒).
	private static final long WAIT = 1L;

	// エレメント要素.
	private NioElement element = null;

	// タイムアウト(ミリ秒).
	private long timeout = 0L;

	// 読み込み位置.
	private int position = 0;

	/**
	 * コンストラクタ.
	 *
	 * @param element
	 * @param timeout
	 *            1バイトを待つ最大時間(ミリ秒)を設定します.
	 */
	public NioInputStream(NioElement element, long timeout) {
		this.element = element;
		this.timeout = timeout;
		this.position = 0;
	}

	/**
	 * 1バイト読み込み.
	 *
	 * @return int 読み込んだデータが返されます.タイムアウトまたは切断の場合は-1.
	 */
	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// Masking gives 0 to 255, so a 0xFF byte returns 255 and is not mistaken for the -1 end
		// signal.
		return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0x000000ff);
	}

	/**
	 * 読み込み.
	 *
	 * @param b
	 * @param off
	 * @param len
	 * @return int 読み込んだ長さが返されます.タイムアウトまたは切断の場合は-1.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero or negative length returns 0 at once, without waiting.
		if (len <= 0) {
			return 0;
		}
		if (!waitData()) {
			return -1;
		}
		// The buffer is fetched again because it may have become null after the wait.
		ArrayBinary buf = element.getBuffer();
		if (buf == null) {
			return -1;
		}
		synchronized (buf) {
			// Buffer length 10, position 4 and len 100 give n = 6.
			int n = Math.min(len, buf.getLength() - position);
			if (n <= 0) {
				return -1;
			}
			System.arraycopy(buf.getBinary(), position, b, off, n);
			position += n;
			return n;
		}
	}

	/**
	 * 読み込み可能な長さを取得.
	 *
	 * @return int 受信済みで未読の長さが返されます.
	 */
	@Override
	public int available() throws IOException {
		ArrayBinary buf = element.getBuffer();
		if (buf == null) {
			return 0;
		}
		synchronized (buf) {
			// Math.max keeps the result at 0 or above even when position has passed the buffer
			// length.
			return Math.max(0, buf.getLength() - position);
		}
	}

	// データが受信されるまで待つ.
	private boolean waitData() {
		// The deadline is fixed once, at the start of the call.
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			ArrayBinary buf = element.getBuffer();
			if (buf == null) {
				return false;
			}
			synchronized (buf) {
				if (position < buf.getLength()) {
					return true;
				}
			}
			// This check comes after the data check, so bytes already received can still be read
			// once the element is out of use.
			if (!element.isUse() || System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(WAIT);
			} catch (InterruptedException e) {
				// Restores the interrupt status so callers can still see the interrupt.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
