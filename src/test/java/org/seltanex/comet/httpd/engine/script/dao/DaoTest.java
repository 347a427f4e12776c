/*
 * Exercises Dao against a local database; each test recreates dao_item with one column per type
 * and asks DaoFactory for the DaoItem model. Named values are bound into SQL with conversion to
 * the column types, and rows come back as maps of converted Java values. Unknown models, unknown
 * columns, unconvertible types and bad SQL raise SeltanexDaoException.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;

/**
 * Daoのテスト(127.0.0.1:3306 の MariaDB を使う).
 */
public class DaoTest {

	private RecordFactory factory;
	private Record record;

	@Before
	public void setUp() throws Exception {
		// A fresh factory and record for each test, cleared in tearDown, so tests never share a
		// connection.
		factory = new RecordFactory(null, "jdbc:mariadb://127.0.0.1:3306/test?sslMode=disable", "root", "", 1,
			null, false, false);
		record = factory.getRecord();
		exec("drop table if exists dao_item");
		exec("create table dao_item (item_id int, name varchar(20), price double, "
			+ "flag tinyint(1), created datetime, data blob, amount decimal(5,2), qty smallint, big bigint, "
			+ "code char(3))");
	}

	@After
	public void tearDown() throws Exception {
		try {
			exec("drop table if exists dao_item");
			record.close();
		} finally {
			// factory.clear runs even if the drop or the close throws.
			factory.clear();
		}
	}

	private void exec(String sql) throws Exception {
		try (PreparedStatement pre = record.prepareStatement(sql)) {
			pre.execute();
		}
	}

	// 名前付きの値で登録し、変換された行を読み込む.
	@Test
	public void namedValuesInAndRowsOut() throws Exception {
		DaoFactory daos = new DaoFactory();
		Dao dao = daos.getDao(record, "DaoItem");
		// Surrounding spaces are ignored, and the same Dao instance is returned for the same
		// record and name.
		assertSame(dao, daos.getDao(record, " DaoItem "));
		// The meta JSON maps each column to its java.sql.Types code: 4 INTEGER for item_id, 12
		// VARCHAR for name, 8 DOUBLE for price.
		assertTrue(dao.getMetaJson().toString().startsWith("{\"item_id\":4,\"name\":12,\"price\":8,"));

		Map<String, Object> v = new HashMap<String, Object>();
		// Values are converted to the column types: "12.9" reads back as 12, 5 as "5", "TRUE" as
		// true and 7.0 as 7.
		v.put("itemId", "12.9");
		v.put("name", 5);
		v.put("price", "1.5");
		v.put("flag", "TRUE");
		v.put("created", new java.util.Date(Timestamp.valueOf("2024-03-05 09:07:03").getTime()));
		v.put("data", "AQID");
		v.put("qty", 7.0d);
		// Both :name and $name forms bind values, and a trailing semicolon is accepted.
		assertEquals(1, dao.executeUpdate(record,
			"insert into dao_item (item_id, name, price, flag, created, data, qty) "
				+ "values (:itemId, $name, :price, :flag, :created, :data, :qty);", v));
		v.put("itemId", 13);
		v.put("name", "it's");
		v.put("flag", false);
		v.put("created", null);
		v.put("data", new byte[] {9});
		dao.executeUpdate(record, "insert into dao_item (item_id,name,price,flag,created,data) "
			+ "values (:itemId,:name,:price,:flag,:created,:data)", v);

		v.clear();
		v.put("itemId", 12);
		v.put("name", ":itemId");
		ArrayList<Map<String, Object>> rows = dao.executeQuery(record,
			"select * from dao_item where item_id>=:itemId && (name <> ':itemId' || name = :name) order by item_id", v);
		assertEquals(2, rows.size());
		Map<String, Object> row = rows.get(0);
		assertEquals(12, row.get("item_id"));
		assertEquals("5", row.get("name"));
		assertEquals(1.5d, row.get("price"));
		assertEquals(Boolean.TRUE, row.get("flag"));
		// The datetime comes back as a "new Date:" string with year, month, day, hour, minute and
		// second, the month as written rather than zero-based.
		assertEquals("new Date:2024,3,5,9,7,3", row.get("created"));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) row.get("data"));
		assertEquals(7, row.get("qty"));
		assertEquals("it's", rows.get(1).get("name"));
		assertEquals(Boolean.FALSE, rows.get(1).get("flag"));
		assertEquals(null, rows.get(1).get("created"));
		record.commit();
	}

	// 1000万以上のDouble(指数表記)を整数列に、文字列をCHAR列に、''を含むリテラルはそのまま.
	@Test
	public void largeDoubleCharAndDoubledQuote() throws Exception {
		Dao dao = new DaoFactory().getDao(record, "DaoItem");
		Map<String, Object> v = new HashMap<String, Object>();
		// 1.0E7 and 2.5E10 print in exponent form, yet must land in the integer columns as
		// 10000000 and 25000000000.
		v.put("itemId", 1.0E7d);
		v.put("big", 2.5E10d);
		v.put("code", "abc");
		// The doubled quote in the SQL literal is left to the database, which stores it's.
		dao.executeUpdate(record,
			"insert into dao_item (item_id, big, code, name) values (:itemId, :big, :code, 'it''s')", v);
		Map<String, Object> row = dao.executeQuery(record, "select * from dao_item", null).get(0);
		assertEquals(10000000, row.get("item_id"));
		assertEquals(25000000000L, row.get("big"));
		assertEquals("abc", row.get("code"));
		assertEquals("it's", row.get("name"));
	}

	// モデル・カラム・型の誤り.
	@Test
	public void errors() throws Exception {
		DaoFactory daos = new DaoFactory();
		try {
			daos.getDao(record, "NoSuchModel");
			fail();
		} catch (SeltanexDaoException e) {
			assertTrue(e.getMessage().contains("NoSuchModel"));
		}
		Dao dao = daos.getDao(record, "DaoItem");
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("other", 1);
		v.put("amount", 1);
		for (String sql : new String[] {"select * from dao_item where item_id = :other",
			"select * from dao_item where amount = :amount", "select * from dao_none"}) {
			try {
				dao.executeQuery(record, sql, v);
				fail(sql);
			} catch (SeltanexDaoException e) {
				// 存在しないカラム、変換できない型(DECIMAL)、SQLの誤り.
			}
		}
	}
}
