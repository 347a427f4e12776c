/*
 * Runs an embedded MDbmServerService on a free loopback port, attached to the MDbmManager opened
 * over a temporary directory, and talks to it through MDbmDriverManager connections. Each
 * connection must act like a local handle: uncommitted changes stay private, commits become
 * visible, rollback restores state and sequence counters are shared. Keys that are too long are
 * rejected, and a closed connection refuses requests. The other tests cover enumeration of many
 * keys and an idle connection surviving the server's heartbeat timeout.
 */
package org.seltanex.dbm.service.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.dbm.MDbm;
import org.seltanex.dbm.MDbmManager;
import org.seltanex.dbm.service.MDbmServerService;

public class MDbmDriverManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final MDbmManager man = MDbmManager.getInstance();
	private int port;

	@Before
	public void start() throws Exception {
		// Binding port 0 and closing the socket gives a free port for the server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// StartupConfigと同じく、マネージャを開いてから組み込みサーバを設定する.
		man.open(tmp.getRoot().getPath());
		man.setServer(new MDbmServerService(InetAddress.getLoopbackAddress(), port, 50, 2));
	}

	@After
	public void close() {
		man.close();
	}

	static byte[] b(String s) {
		return s.getBytes();
	}

	@Test
	public void requestsOverLoopback() throws Exception {
		MDbm db = MDbmDriverManager.getConnection("127.0.0.1", port);
		MDbm other = MDbmDriverManager.getConnection(InetAddress.getLoopbackAddress(), port);
		// The remote directory is compared as a canonical path, since the two spellings of the
		// same folder may differ.
		assertEquals(tmp.getRoot().getCanonicalPath(), new File(db.getDirectory()).getCanonicalPath());
		db.put(b("a"), b("1"));
		db.put(b("b"), b("2"));
		db.check();
		assertArrayEquals(b("1"), db.get(b("a")));
		assertTrue(db.containsKey(b("b")));
		assertEquals(2, db.size());
		// other does not see db's uncommitted puts, so it reads null and a size of 0.
		assertNull(other.get(b("a")));
		assertEquals(0, other.size());
		db.commit();
		assertArrayEquals(b("2"), other.get(b("b")));

		db.remove(b("a"));
		db.put(b("c"), b("3"));
		assertNull(db.get(b("a")));
		assertFalse(db.containsKey(b("a")));
		// The rollback brings back "a" and drops "c", so size returns to 2.
		db.rollback();
		assertArrayEquals(b("1"), db.get(b("a")));
		assertFalse(db.containsKey(b("c")));
		assertEquals(2, db.size());

		// Sequence 0 is shared across connections (1, then 2); id 5 has its own counter starting
		// at 1.
		assertEquals(1L, db.sequenceId(0));
		assertEquals(2L, other.sequenceId(0));
		assertEquals(1L, other.sequenceId(5));

		// クライアント側の引数チェック、クローズ後の要求.
		try {
			// A 513-byte key is rejected with IllegalArgumentException before any request is made.
			db.put(new byte[513], b("1"));
			fail();
		} catch (IllegalArgumentException e) {
		}
		db.close();
		assertFalse(db.isUse());
		try {
			db.get(b("a"));
			fail();
		} catch (IOException e) {
		}
		// Closing db leaves the separate connection other open.
		assertTrue(other.isUse());
		other.close();
	}

	@Test
	public void enumeratesAllKeysInBatches() throws Exception {
		MDbm db = MDbmDriverManager.getConnection("127.0.0.1", port);
		HashSet<String> put = new HashSet<String>();
		for (int i = 0; i < 100; i++) {
			db.put(b("k" + i), b("v"));
			put.add("k" + i);
		}
		db.commit();
		// Enumerating twice checks that each elements() call starts over and returns all 100 keys,
		// each exactly once.
		for (int round = 0; round < 2; round++) {
			Enumeration<byte[]> e = db.elements();
			HashSet<String> got = new HashSet<String>();
			while (e.hasMoreElements()) {
				assertTrue(got.add(new String(e.nextElement())));
			}
			assertEquals(put, got);
			assertNull(e.nextElement());
		}
		db.close();
	}

	@Test
	public void idleConnectionAnswersHeartBeats() throws Exception {
		MDbm db = MDbmDriverManager.getConnection("127.0.0.1", port);
		db.put(b("a"), b("1"));
		// サーバは5秒ごとにハートビートを送り、応答のないセッションを約20秒で切断する.
		Thread.sleep(22000L);
		assertTrue(db.isUse());
		assertArrayEquals(b("1"), db.get(b("a")));
		db.close();
	}
}
