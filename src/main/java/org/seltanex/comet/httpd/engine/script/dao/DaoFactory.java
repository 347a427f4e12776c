package org.seltanex.comet.httpd.engine.script.dao;

import java.util.HashMap;

import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.Record;

/**
 * Daoファクトリ.
 */
public class DaoFactory {
	/** モデル管理情報. **/
	private HashMap<String, Dao> man = null;

	/**
	 * コンストラクタ.
	 */
	public DaoFactory() {
		this.man = new HashMap<String, Dao>();
	}

	/**
	 * ガーベージコレクション.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	@Override
	protected void finalize() throws Exception {
		this.man = null;
	}

	/**
	 * クリア処理.
	 */
	public synchronized void clear() {
		// The map is replaced, not emptied; Dao objects already handed out stay usable, and the
		// next getDao per name builds a new one.
		man = new HashMap<String, Dao>();
	}

	/**
	 * Daoを取得.
	 * 
	 * @param record
	 *            レコード情報.
	 * @param model
	 *            モデル名.
	 * @return Dao Daoが返されます.
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public synchronized Dao getDao(final Record record, String model) throws SeltanexDaoException {
		try {
			// 引数チェック.
			if (record == null || model == null || (model = model.trim()).length() <= 0) {
				throw new SeltanexDaoException("引数は不正です");
			}

			// 登録情報存在チェック.
			Dao ret = null;
			// Daos are cached per trimmed model name, so " user " and "user" share one entry; the
			// table meta is read only on the first request.
			if ((ret = man.get(model)) == null) {
				// メタカラムを取得.
				MetaColumn meta = record.getMetaColumn(DbUtil.convertJavaNameByDBName(model));
				if (meta == null) {
					throw new SeltanexDaoException("指定モデル名[" + model + "]のテーブルは存在しません");
				}

				// Jsonメタカラムを生成.
				MetaJson json = new MetaJson(meta);

				// 参照登録.
				ret = new Dao(model, json);
				man.put(model, ret);
			}
			return ret;
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			// Any other exception is wrapped so callers handle only SeltanexDaoException.
			throw new SeltanexDaoException(e);
		}
	}
}
