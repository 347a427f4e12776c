/*
 * On the first getRecord call, lazily borrows one Record from the RecordFactory registered as
 * DBMS_POOL and reuses it until commit or rollback. Both of these end the transaction, close the
 * Record and clear the field, so the next getRecord borrows a fresh one. isCreate reports whether
 * a Record is currently held.
 */
package org.seltanex.comet.httpd.engine.script;

import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;

/**
 * ベースモデル.
 * <p>
 * スクリプトが最初にレコードを要求した時に、DBMS_POOLからレコードを取得します.<br>
 * コミット・ロールバックでレコードをプールに返却し、次の要求で新しいレコードを取得します.
 * </p>
 */
public class BaseModelImpl implements BaseModel {

	// レコード.
	private Record record = null;

	/**
	 * レコードを保持しているかチェック.
	 *
	 * @return boolean [true]の場合、レコードを保持しています.
	 */
	public boolean isCreate() {
		return record != null;
	}

	/**
	 * コミットしてレコードを返却.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public void commit() throws Exception {
		end(true);
	}

	/**
	 * ロールバックしてレコードを返却.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public void rollback() throws Exception {
		end(false);
	}

	/**
	 * レコードを取得.
	 *
	 * @return Record レコードが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Record getRecord() throws Exception {
		if (record == null) {
			// An absent factory means database use is not enabled, and this is reported as an
			// exception rather than a null Record.
			RecordFactory factory = (RecordFactory) GlobalManager.getValue("DBMS_POOL");
			if (factory == null) {
				throw new SeltanexDaoException("RDBMSは使用できません([dbms] flag)");
			}
			record = factory.getRecord();
		}
		return record;
	}

	// コミット・ロールバックしてレコードを返却.
	private void end(boolean commit) throws Exception {
		// If no Record was ever borrowed, ending does nothing, so commit or rollback may be called
		// unconditionally.
		if (record == null) {
			return;
		}
		// The field is cleared before commit or rollback, so the model no longer refers to the
		// Record even if they throw, and the finally block still closes it.
		Record r = record;
		record = null;
		try {
			if (commit) {
				r.commit();
			} else {
				r.rollback();
			}
		} finally {
			r.close();
		}
	}
}
