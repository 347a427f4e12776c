package org.seltanex.dao;

import org.seltanex.dao.dbms.RecordFactory;

/**
 * Daoセッションファクトリ.
 * <p>
 * {@link InitDao#init(org.seltanex.conf.Config)}で生成されたレコードファクトリを保持します.
 * </p>
 */
public class DaoSessionFactory {

	// シングルトン.
	private static final DaoSessionFactory SNGL = new DaoSessionFactory();

	// レコードファクトリ.
	private volatile RecordFactory recordFactory = null;

	/**
	 * コンストラクタ.
	 */
	private DaoSessionFactory() {
	}

	/**
	 * インスタンスを取得.
	 *
	 * @return DaoSessionFactory インスタンスが返されます.
	 */
	public static final DaoSessionFactory getInstance() {
		// Created once when the class loads, so every caller shares the same factory slot.
		return SNGL;
	}

	/**
	 * レコードファクトリを取得.
	 *
	 * @return RecordFactory レコードファクトリが返されます.初期化されていない場合はnull.
	 */
	public RecordFactory getRecordFactory() {
		// The field is volatile, so a factory set by InitDao on one thread is visible to other
		// threads without locking.
		return recordFactory;
	}

	/**
	 * レコードファクトリを設定.
	 *
	 * @param recordFactory
	 *            レコードファクトリ.
	 */
	void setRecordFactory(RecordFactory recordFactory) {
		// Setting a new factory does not close the previous one's pool.
		this.recordFactory = recordFactory;
	}
}
