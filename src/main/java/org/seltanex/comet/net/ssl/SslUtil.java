package org.seltanex.comet.net.ssl;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * SSL処理のユーティリティ.
 */
class SslUtil {
	/**
	 * 空のバッファ.
	 */
	public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

	/**
	 * コンストラクタ.
	 */
	private SslUtil() {
	}

	/**
	 * 暗号化.
	 * <p>
	 * 送信先バッファはクリアされ、暗号化後は読み込み可能な状態(flip済み)になります.
	 * </p>
	 *
	 * @param engine
	 * @param src
	 *            読み込み可能な状態の平文を設定します.
	 * @param dst
	 *            暗号化データの出力先を設定します.
	 * @return SSLEngineResult 処理結果が返されます.
	 * @throws Exception
	 */
	public static final SSLEngineResult wrap(SSLEngine engine, ByteBuffer src, ByteBuffer dst) throws Exception {
		// Clearing first drops any encrypted bytes still in dst, so the caller must have sent them
		// before the next wrap.
		dst.clear();
		SSLEngineResult ret = engine.wrap(src, dst);
		// Flipped so the caller can write the encrypted bytes straight out without touching
		// position or limit.
		dst.flip();
		return ret;
	}

	/**
	 * 復号.
	 * <p>
	 * 受信バッファは書き込み状態で渡され、処理後は未処理のデータを先頭に詰めた書き込み状態に戻ります.
	 * </p>
	 *
	 * @param engine
	 * @param src
	 *            書き込み状態の受信バッファを設定します.
	 * @param dst
	 *            復号データの出力先を設定します.
	 * @return SSLEngineResult 処理結果が返されます.
	 * @throws Exception
	 */
	public static final SSLEngineResult unwrap(SSLEngine engine, ByteBuffer src, ByteBuffer dst) throws Exception {
		// Switches the receive buffer to read mode so the engine sees everything received so far,
		// from position 0.
		src.flip();
		try {
			return engine.unwrap(src, dst);
		} finally {
			// Compacts even when unwrap throws, so unconsumed bytes stay at the front and the
			// buffer is back in write mode for the next read.
			src.compact();
		}
	}

	/**
	 * 2倍のサイズのバッファに書き込み済みのデータをコピー.
	 *
	 * @param buf
	 *            書き込み状態のバッファを設定します.
	 * @return ByteBuffer 書き込み状態の新しいバッファが返されます.
	 */
	public static final ByteBuffer reallocate(ByteBuffer buf) {
		// Capacity doubles, so 16384 becomes 32768; the old buffer is left flipped and should no
		// longer be used.
		ByteBuffer ret = ByteBuffer.allocate(buf.capacity() * 2);
		buf.flip();
		ret.put(buf);
		return ret;
	}

	/**
	 * 読み込み可能な内容のコピーを取得.
	 *
	 * @param buf
	 *            読み込み可能な状態のバッファを設定します.
	 * @return ByteBuffer 読み込み可能な状態のコピーが返されます.
	 */
	public static final ByteBuffer copy(ByteBuffer buf) {
		ByteBuffer ret = ByteBuffer.allocate(buf.remaining());
		// duplicate() leaves buf's position unchanged, so the caller can still read the same
		// bytes.
		ret.put(buf.duplicate());
		ret.flip();
		return ret;
	}
}
