package org.seltanex.comet.httpd.engine.script.image;

/**
 * イメージデータ.
 */
public class ImageData {

	// イメージのタイプ(ImageOp.TYPE_xxxx).
	private final int type;

	// イメージデータ.
	private final byte[] data;

	/**
	 * コンストラクタ.
	 *
	 * @param type
	 *            イメージのタイプ( ImageOp.TYPE_xxxx ).
	 * @param data
	 *            イメージデータ.
	 */
	public ImageData(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	/**
	 * イメージのタイプを取得.
	 *
	 * @return int イメージのタイプ( ImageOp.TYPE_xxxx )が返されます.
	 */
	public int getType() {
		return type;
	}

	/**
	 * イメージデータを取得.
	 *
	 * @return byte[] イメージデータが返されます.
	 */
	public byte[] getData() {
		return data;
	}
}
