package org.seltanex.comet.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream情報.
 */
public class HttpInputStream extends InputStream {
	/**
	 * A null reference means closed. Every method checks it and then returns end-of-stream values
	 * (-1, 0, false) instead of throwing.
	 */
	private InputStream inputStream = null;
	@SuppressWarnings("unused")
	private HttpInputStream() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param i
	 *            インプットストリームを設定します.
	 */
	public HttpInputStream(InputStream i) throws Exception {
		inputStream = i;
	}

	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * 通信終了.
	 *
	 * @exception IOException
	 *                XXXExceptionが発生した場合.
	 */
	@Override
	public void close() throws IOException {
		// Only detaches the wrapped stream; the wrapped stream itself is not closed here. Calling
		// this again does nothing.
		if (isClosed() == false) {
			inputStream = null;
		}
	}

	/**
	 * 送信されてきたバイナリ情報を１バイト、取り込む.
	 *
	 * @return
	 * @exception IOException
	 *                XXXExceptionが発生した場合.
	 */
	@Override
	public int read() throws IOException {
		// After close, reads report -1 as if the stream had ended.
		if (isClosed() == false) {
			return inputStream.read();
		}
		return -1;
	}

	/**
	 * 送信されてきたバイナリ情報を指定データ分サイズを読み込む.
	 *
	 * @param bt
	 *            データの移行先を設定します.
	 * @return int 移行されたサイズが返されます.
	 * @exception IOException
	 *                XXXExceptionが発生した場合.
	 */
	@Override
	public int read(byte[] bt) throws IOException {
		if (isClosed() == false) {
			return inputStream.read(bt);
		}
		return -1;
	}

	/**
	 * 送信されてきたバイナリを取り込む開始／取り込むサイズを設定するを読み込む.
	 *
	 * @param bt
	 *            データの移行先を設定します.
	 * @param offset
	 *            データの移行先のオフセット値を設定します.
	 * @param len
	 *            データの移行先に設定するサイズを設定します.
	 * @return int 移行されたサイズが返されます.
	 * @exception IOException
	 *                XXXExceptionが発生した場合.
	 */
	@Override
	public int read(byte[] bt, int offset, int len)
		throws IOException {
		if (isClosed() == false) {
			return inputStream.read(bt, offset, len);
		}
		return -1;
	}

	/**
	 * 指定分スキップする. （但し受信インプットストリームの実装によっては効果が無い場合があります）
	 *
	 * @param len
	 *            スキップするサイズを設定します.
	 * @return long スキップされたサイズが返されます.
	 * @exception IOException
	 *                XXXExceptionが発生した場合.
	 */
	@Override
	public long skip(long len) throws IOException {
		// After close, nothing is skipped and 0 is returned.
		if (isClosed() == false) {
			return inputStream.skip(len);
		}
		return 0;
	}

	/**
	 * 利用可能なサイズを取得する.
	 *
	 * @return int 利用可能なサイズが返されます.
	 * @exception IOException
	 *                XXXExceptionが発生した場合.
	 */
	@Override
	public int available() throws IOException {
		if (isClosed() == false) {
			return inputStream.available();
		}
		return 0;
	}

	/**
	 * マーク位置を設定する.
	 *
	 * @param readLimit
	 *            マーク位置を保持する読み込み上限を設定します.
	 */
	@Override
	public void mark(int readLimit) {
		// After close, mark and reset do nothing.
		if (isClosed() == false) {
			inputStream.mark(readLimit);
		}
	}

	/**
	 * マーク位置にリセットします.
	 *
	 * @throws IOException
	 */
	@Override
	public void reset() throws IOException {
		if (isClosed() == false) {
			inputStream.reset();
		}
	}

	/**
	 * マーク処理がサポートされているかチェック.
	 *
	 * @return boolean [true]の場合は、サポート.
	 */
	@Override
	public boolean markSupported() {
		if (isClosed() == false) {
			return inputStream.markSupported();
		}
		return false;
	}

	/**
	 * 元のInputStreamを取得.
	 *
	 * @return InputStream 切断されている場合はnull.
	 */
	public InputStream inputStream() {
		if (isClosed() == false) {
			return inputStream;
		}
		return null;
	}

	/**
	 * 切断されているかチェック.
	 *
	 * @return boolean [true]の場合、切断されています.
	 */
	public boolean isClosed() {
		if (inputStream == null)
			return true;
		return false;
	}
}
