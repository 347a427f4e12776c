package org.seltanex.comet.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;

/**
 * DBテーブルの認証ユーザのテスト(127.0.0.1:3306 の MariaDB を使う).
 */
public class AuthUserByDatabaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RecordFactory factory;

	@Before
	public void setUp() throws Exception {
		factory = new RecordFactory(null, "jdbc:mariadb://127.0.0.1:3306/test?sslMode=disable", "root", "", 2,
			null, false, false);
		exec("drop table if exists auth_users_t", "create table auth_users_t (user_id varchar(20), passwd varchar(20))",
			"insert into auth_users_t values ('alice', 'a1'), ('bob', 'b1'), (null, 'x')");
	}

	@After
	public void tearDown() throws Exception {
		try {
			exec("drop table if exists auth_users_t");
		} finally {
			// finally clears the factory even when the drop fails, so the next test starts with a
			// new one.
			factory.clear();
		}
	}

	private void exec(String... sqls) throws Exception {
		Record record = factory.getRecord();
		try {
			for (String sql : sqls) {
				try (PreparedStatement pre = record.prepareStatement(sql)) {
					pre.execute();
				}
			}
			// All statements run on one Record and are committed together; the Record is closed
			// even if a statement throws.
			record.commit();
		} finally {
			record.close();
		}
	}

	// dbusersの設定ファイルどおりにテーブルを読み、間隔を過ぎたら読み直す.
	@Test
	public void usersFromTable() throws Exception {
		File f = tmp.newFile("dbusers.conf");
		Files.write(f.toPath(), ("[dbusers]\n  table = auth_users_t\n  user-column = user_id\n"
			+ "  passwd-column = passwd\n  reload-time = 1\n").getBytes(StandardCharsets.UTF_8));
		DbAuthUsers dbauth = new DbAuthUsers();
		dbauth.open(f.getPath());
		AuthUserByDatabase users = new AuthUserByDatabase(factory, dbauth.getTable(), dbauth.getUserColumn(),
			dbauth.getPasswdColumn(), dbauth.getReloadTime());
		assertEquals("a1", users.get("users", "alice", 0));
		assertEquals("b1", users.get("users", "bob", 0));
		assertNull(users.get("users", "carol", 0));
		// An existing user under any name other than "users" still yields null.
		assertNull(users.get("other", "alice", 0));

		exec("update auth_users_t set passwd = 'a2' where user_id = 'alice'");
		long end = System.currentTimeMillis() + 10000;
		// Reload happens on an interval (reload-time = 1), so the test polls for up to 10 seconds;
		// the assertion after the loop fails if the new password never appears.
		while (!"a2".equals(users.get("users", "alice", 0)) && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertEquals("a2", users.get("users", "alice", 0));

		// 再読み込みしない設定(未定義).
		AuthUserByDatabase fixed = new AuthUserByDatabase(factory, "auth_users_t", "user_id", "passwd", -1L);
		exec("delete from auth_users_t");
		// The delete runs before the first lookup on fixed, yet bob still resolves to b1, so this
		// instance holds values read no later than its construction.
		assertEquals("b1", fixed.get("users", "bob", 0));
	}
}
