package org.seltanex.comet.httpd.engine.script;

import org.seltanex.dao.dbms.Record;

/**
 * ベースモデル(スクリプト1回分のDBトランザクション).
 */
public interface BaseModel {

	/**
	 * レコードを保持しているかチェック.
	 *
	 * @return boolean [true]の場合、レコードを保持しています.
	 */
	public boolean isCreate();

	/**
	 * コミットしてレコードを返却.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public void commit() throws Exception;

	/**
	 * ロールバックしてレコードを返却.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public void rollback() throws Exception;

	/**
	 * レコードを取得.
	 *
	 * @return Record レコードが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Record getRecord() throws Exception;
}
