package org.seltanex.comet.httpd.engine.script;

import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.Record;

/**
 * ダミーのベースモデル.
 * <p>
 * リクエストなしでモデルを読み込む時に使います.レコードは取得できません.
 * </p>
 */
public class DummyBaseModel implements BaseModel {

	/**
	 * レコードを保持しているかチェック.
	 *
	 * @return boolean 常にfalse.
	 */
	public boolean isCreate() {
		// No record is ever held, so there is nothing to commit or roll back.
		return false;
	}

	/**
	 * コミット(何もしません).
	 */
	public void commit() {
	}

	/**
	 * ロールバック(何もしません).
	 */
	public void rollback() {
	}

	/**
	 * レコードを取得.
	 *
	 * @return Record 取得できません.
	 * @throws SeltanexDaoException
	 *             常に発生します.
	 */
	public Record getRecord() throws SeltanexDaoException {
		// Any attempt to get a record while a model is loading fails with this exception.
		throw new SeltanexDaoException("モデル読み込み中はレコードを使用できません");
	}
}
