package org.seltanex.dbm;

import java.util.Enumeration;

/**
 * MDBMハンドル.
 *
 * 1つのハンドルが1つのトランザクションです.
 */
public interface MDbm {

	/**
	 * クローズ.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public void close() throws Exception;

	/**
	 * コミット.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public void commit() throws Exception;

	/**
	 * ロールバック.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public void rollback() throws Exception;

	/**
	 * 現在の変更内容が格納可能かチェック.
	 *
	 * @exception Exception
	 *                格納できない場合.
	 */
	public void check() throws Exception;

	/**
	 * データを格納.
	 *
	 * @param key
	 *            キーを設定します.
	 * @param value
	 *            値を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void put(byte[] key, byte[] value) throws Exception;

	/**
	 * データを削除.
	 *
	 * @param key
	 *            キーを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void remove(byte[] key) throws Exception;

	/**
	 * データを取得.
	 *
	 * @param key
	 *            キーを設定します.
	 * @return byte[] 値が返されます. 存在しない場合はnull.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] get(byte[] key) throws Exception;

	/**
	 * キーが存在するかチェック.
	 *
	 * @param key
	 *            キーを設定します.
	 * @return boolean [true]の場合、存在します.
	 * @exception Exception
	 *                例外.
	 */
	public boolean containsKey(byte[] key) throws Exception;

	/**
	 * 格納数を取得.
	 *
	 * @return int 格納数が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public int size() throws Exception;

	/**
	 * ディレクトリ名を取得.
	 *
	 * @return String ディレクトリ名が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public String getDirectory() throws Exception;

	/**
	 * キー一覧を取得.
	 *
	 * @return Enumeration<byte[]> キー一覧が返されます. 最後の次はnullが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public Enumeration<byte[]> elements() throws Exception;

	/**
	 * シーケンスIDを取得.
	 *
	 * @param no
	 *            シーケンス番号(0～63)を設定します.
	 * @return long シーケンスIDが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public long sequenceId(int no) throws Exception;

	/**
	 * 使用可能かチェック.
	 *
	 * @return boolean [true]の場合、使用可能です.
	 */
	public boolean isUse();
}
