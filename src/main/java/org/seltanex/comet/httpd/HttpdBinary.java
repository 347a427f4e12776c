package org.seltanex.comet.httpd;

/**
 * アップロードされたファイル情報.
 */
public class HttpdBinary {
	// ファイル名.
	private String fileName = null;

	// MIMEタイプ.
	private String mimeType = null;

	// バイナリ.
	private byte[] binary = null;

	/**
	 * コンストラクタ.
	 *
	 * @param fileName
	 *            ファイル名を設定します.
	 * @param mimeType
	 *            MIMEタイプを設定します.
	 * @param binary
	 *            バイナリを設定します.
	 */
	public HttpdBinary(String fileName, String mimeType, byte[] binary) {
		this.fileName = fileName;
		this.mimeType = mimeType;
		// The array is stored as given, not copied, so a caller's later changes show through
		// getBinary.
		this.binary = binary;
	}

	/**
	 * ファイル名を取得.
	 *
	 * @return String ファイル名が返されます.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * MIMEタイプを取得.
	 *
	 * @return String MIMEタイプが返されます.
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * バイナリを取得.
	 *
	 * @return byte[] バイナリが返されます.
	 */
	public byte[] getBinary() {
		// This returns the held array itself. A caller that modifies it changes this object, and
		// it may be null.
		return binary;
	}
}
