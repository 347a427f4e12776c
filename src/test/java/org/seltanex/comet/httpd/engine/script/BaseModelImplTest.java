package org.seltanex.comet.httpd.engine.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;

/**
 * ベースモデルのテスト(127.0.0.1:3306 の MariaDB を使う).
 */
public class BaseModelImplTest {

	private static void exec(Record record, String sql) throws Exception {
		try (PreparedStatement pre = record.prepareStatement(sql)) {
			pre.execute();
		}
	}

	private static int count(Record record) throws Exception {
		try (PreparedStatement pre = record.prepareStatement("select count(*) from base_model_t");
			ResultSet rs = pre.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	// DBMS_POOLからレコードを取得し、ロールバック・コミットでプールに返却する.
	@Test
	public void commitAndRollback() throws Exception {
		// 1本だけのプール: 返却されなければ次の取得で待ち続ける.
		RecordFactory factory = new RecordFactory(null, "jdbc:mariadb://127.0.0.1:3306/test?sslMode=disable",
			"root", "", 1, "select 1", false, false);
		GlobalManager.getInstance().put("DBMS_POOL", factory);
		try {
			BaseModel model = new BaseModelImpl();
			assertFalse(model.isCreate());
			model.rollback();
			Record record = model.getRecord();
			assertTrue(model.isCreate());
			assertSame(record, model.getRecord());
			exec(record, "drop table if exists base_model_t");
			exec(record, "create table base_model_t (id int)");

			exec(record, "insert into base_model_t values (1)");
			model.rollback();
			assertFalse(model.isCreate());
			record = model.getRecord();
			assertEquals(0, count(record));
			exec(record, "insert into base_model_t values (2)");
			model.commit();

			BaseModel other = new BaseModelImpl();
			assertNotSame(record, other.getRecord());
			assertEquals(1, count(other.getRecord()));
			exec(other.getRecord(), "drop table base_model_t");
			other.commit();
			assertFalse(other.isCreate());
		} finally {
			factory.clear();
		}
	}
}
