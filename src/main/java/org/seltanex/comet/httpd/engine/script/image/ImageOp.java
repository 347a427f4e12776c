package org.seltanex.comet.httpd.engine.script.image;

import org.seltanex.dao.DeleteJoinPlugin;
import org.seltanex.dbm.MDbm;

/**
 * イメージ操作用オペ.
 */
public interface ImageOp extends DeleteJoinPlugin {
	
	/** JPEG形式. **/
	public static final int TYPE_JPEG = 1;
	/** GIF形式. **/
	public static final int TYPE_GIF = 2;
	/** PNG形式. **/
	public static final int TYPE_PNG = 3;
	/** BMP形式. **/
	public static final int TYPE_BMP = 4;
	/** FLASH(SWF)形式. **/
	public static final int TYPE_FLASH = 5;
	
	/**
	 * コミット.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void commit() throws Exception;

	/**
	 * ロールバック.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void rollback() throws Exception;
	
	/**
	 * イメージデータを追加.
	 * 
	 * @param type
	 *            追加するイメージのタイプ( TYPE_xxxx ).
	 * @param data
	 *            追加するイメージデータ.
	 * @return long イメージデータが登録されたid値が格納されます.
	 * @throws Exception
	 *             例外.
	 */
	public long add(int type, byte[] data) throws Exception;

	/**
	 * イメージデータをセット.
	 * 
	 * @param type
	 *            追加するイメージのタイプ( TYPE_xxxx ).
	 * @param data
	 *            追加するイメージデータ.
	 * @param id
	 *            追加するイメージの【id】.
	 * @throws Exception
	 *             例外.
	 */
	public void set(int type, byte[] data, long id) throws Exception;
	
	/**
	 * イメージデータを取得.
	 * 
	 * @param id
	 *            取得するid値を設定します.
	 * @return ImageData [null の場合、取得出来ません].
	 * @throws Exception
	 *             例外.
	 */
	public ImageData get(long id) throws Exception;
	
	/**
	 * MDbmの取得.
	 * 
	 * @return MDbm MDbmが格納されます.
	 */
	public MDbm getMDbm();
	
	/**
	 * 対象のidが存在するかチェック.
	 * 
	 * @param id
	 *            対象のIDを設定します.
	 * @return boolean [true]の場合、対象のidは存在します.
	 */
	public boolean isImageId(long id);

	/**
	 * イメージ保存用のディレクトリパスを取得.
	 * 
	 * @return String ディレクトリパスが格納されます.
	 */
	public String getDirectory();
	
	/**
	 * ライトモードかチェック.
	 * 
	 * @return boolean [true]の場合、ライトモードで作成されています.
	 */
	public boolean isWrite();
	
}
