/*
 * Builds a connection pool from a [dbms] section that IniFile reads, passing it through
 * InitDao.init. The test then takes Records from the RecordFactory held by
 * DaoSessionFactory.getInstance() and runs real SQL with them. It checks column metadata lookup,
 * that autoCommit=false makes rollback and commit matter, and that the factory refuses new records
 * after clear(). A separate test covers converting Java camel-case names to underscore DB names.
 */
package org.seltanex.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;

/**
 * Daoの初期化とレコードのテスト(127.0.0.1:3306 の MariaDB を使う).
 */
public class InitDaoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// SQLを実行.
	private static void exec(Record record, String sql) throws Exception {
		// try-with-resources closes only the statement; the Record stays open so the same
		// connection can be used again.
		try (PreparedStatement pre = record.prepareStatement(sql)) {
			pre.execute();
		}
	}

	// 件数を取得.
	private static int count(Record record, String table) throws Exception {
		try (PreparedStatement pre = record.prepareStatement("select count(*) from " + table);
			ResultSet rs = pre.executeQuery()) {
			// count(*) always returns exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		}
	}

	// [dbms]セクションからプールを生成し、カラム情報の読み込み、コミット・ロールバック、クローズ.
	@Test
	public void poolFromDbmsSection() throws Exception {
		File f = tmp.newFile("db.conf");
		Files.write(f.toPath(), ("[dbms]\n  flag = true\n  driver = org.mariadb.jdbc.Driver\n"
			+ "  url = jdbc:mariadb://127.0.0.1:3306/test?sslMode=disable\n  user = root\n  passwd =\n  max = 2\n"
			+ "  checksql = SELECT 1\n  autoCommit = false\n  debug = true\n").getBytes(StandardCharsets.UTF_8));
		IniFile ini = new IniFile();
		ini.addOpen(f.getPath());
		// init must run before the factory is fetched; otherwise getRecordFactory() would not be
		// the pool built from this file.
		InitDao.init(ini.getConfig());
		RecordFactory factory = DaoSessionFactory.getInstance().getRecordFactory();

		Record record = factory.getRecord();
		try {
			exec(record, "drop table if exists init_dao_t");
			exec(record, "drop table if exists initXdaoXt");
			exec(record, "create table init_dao_t (item_id int, name varchar(20), created datetime)");
			// "_"がパターン文字として扱われないこと.
			exec(record, "create table initXdaoXt (other int)");
			// "initDaoT" converts to "init_dao_t". Its three columns are numbered from 0: item_id
			// is 0, name is 1 and created is 2.
			MetaColumn meta = record.getMetaColumn(DbUtil.convertJavaNameByDBName("initDaoT"));
			assertEquals(3, meta.size());
			// Name lookup ignores case, so "NAME" gives 1; a column the table lacks gives -1.
			assertEquals(1, meta.getColumnNameByNumber("NAME"));
			assertEquals(-1, meta.getColumnNameByNumber("other"));
			assertEquals(Types.INTEGER, meta.getColumnType(meta.getColumnNameByNumber("item_id")));
			assertEquals(Types.VARCHAR, meta.getColumnType(1));
			assertEquals(Types.TIMESTAMP, meta.getColumnType(2));
			// A table that does not exist gives null rather than an exception.
			assertNull(record.getMetaColumn("init_dao_none"));

			// autoCommit = false: ロールバックで消え、コミットで残る.
			exec(record, "insert into init_dao_t (item_id) values (1)");
			record.rollback();
			assertEquals(0, count(record, "init_dao_t"));
			exec(record, "insert into init_dao_t (item_id) values (2)");
			record.commit();
			// A second record from the pool (max = 2) sees only the committed row; the rolled-back
			// insert is gone.
			Record other = factory.getRecord();
			try {
				assertEquals(1, count(other, "init_dao_t"));
			} finally {
				other.close();
			}
		} finally {
			exec(record, "drop table if exists init_dao_t");
			exec(record, "drop table initXdaoXt");
			record.close();
			// Closing the same record a second time must not throw.
			record.close();
		}
		factory.clear();
		try {
			factory.getRecord();
			fail();
		} catch (SQLException e) {
			// クローズ後は取得できない.
		}
	}

	// Java名からDB名への変換.
	@Test
	public void javaNameToDbName() {
		assertEquals("user_item", DbUtil.convertJavaNameByDBName("UserItem"));
		// A digit stays attached to the word before it ("userId2" becomes "user_id2"), and a name
		// already in underscore form is unchanged.
		assertEquals("user_id2", DbUtil.convertJavaNameByDBName("userId2"));
		assertEquals("user_id", DbUtil.convertJavaNameByDBName("user_id"));
	}
}
