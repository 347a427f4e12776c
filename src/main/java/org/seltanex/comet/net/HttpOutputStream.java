package org.seltanex.comet.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream情報.
 */
public class HttpOutputStream extends OutputStream {
	private OutputStream outputStream = null;

	@SuppressWarnings("unused")
	private HttpOutputStream() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param o
	 *            OutputStreamを設定します.
	 */
	public HttpOutputStream(OutputStream o) {
		outputStream = o;
	}

	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		// Detaches without flushing, unlike close, so anything buffered in the wrapped stream is
		// not flushed by this call.
		outputStream = null;
	}

	/**
	 * 通信終了.
	 * 
	 * @exception IOException
	 *                XXXExceptionが発生した場合.
	 */
	@Override
	public void close() throws IOException {
		if (isClosed() == false) {
			// Flush must come before detaching, because flush does nothing once the reference is
			// null. The wrapped stream is not closed.
			flush();
			outputStream = null;
		}
	}

	/**
	 * フラッシュ処理.
	 */
	@Override
	public void flush() throws IOException {
		if (isClosed() == false) {
			outputStream.flush();
		}
	}

	/**
	 * １バイトのデータ出力.
	 * 
	 * @param b
	 *            バイトを設定します.
	 * @exception IOException
	 */
	@Override
	public void write(int b) throws IOException {
		// After close or destroy, writes are silently discarded.
		if (isClosed() == false) {
			outputStream.write(b);
		}
	}

	/**
	 * 指定バイト存在を出力.
	 * 
	 * @param b
	 *            出力データを設定します.
	 * @exception IOException
	 */
	@Override
	public void write(byte[] b) throws IOException {
		if (isClosed() == false) {
			outputStream.write(b);
		}
	}

	/**
	 * 指定バイト存在を指定オフセット分と出力するサイズを出力.
	 * 
	 * @param b
	 *            出力データを設定します.
	 * @param off
	 *            オフセット値を設定します.
	 * @param len
	 *            レングス値を設定します.
	 * @exception IOException
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (isClosed() == false) {
			outputStream.write(b, off, len);
		}
	}

	/**
	 * 元のOutputStreamを取得.
	 * 
	 * @return OutputStream 切断されている場合はnull.
	 */
	public OutputStream outputStream() {
		// Returns null once closed or destroyed.
		if (isClosed() == false) {
			return outputStream;
		}
		return null;
	}

	/**
	 * 切断されているかチェック.
	 * 
	 * @return boolean [true]の場合、切断されています.
	 */
	public boolean isClosed() {
		if (outputStream == null) {
			return true;
		}
		return false;
	}
}
