/*
 * Drives the shared MDbmManager returned by getInstance() over a temporary directory: open, hand
 * out handles in write or read-only mode, run per-handle transactions, then close and reopen. Each
 * test opens the manager, and @After closes it so the next test starts from a closed manager. The
 * tests check several rules: uncommitted puts and removes are seen only by their own handle, and
 * commits become visible to other handles. Sequence counters survive a reopen. check() and
 * commit() refuse pending data that exceeds the storage limit.
 */
package org.seltanex.dbm;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.dbm.engine.MDbmEngine;

public class MDbmManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final MDbmManager man = MDbmManager.getInstance();

	@After
	public void close() {
		man.close();
	}

	static byte[] b(String s) {
		return s.getBytes();
	}

	/**
	 * Reads keys until nextElement() returns null rather than calling hasMoreElements(); the
	 * assertTrue on add fails if any key comes back twice.
	 */
	static HashSet<String> keys(MDbm db) throws Exception {
		HashSet<String> ret = new HashSet<String>();
		Enumeration<byte[]> e = db.elements();
		byte[] k;
		while ((k = e.nextElement()) != null) {
			assertTrue(ret.add(new String(k)));
		}
		return ret;
	}

	@Test
	public void transactionThroughHandles() throws Exception {
		assertTrue(man.isClose());
		String dir = tmp.getRoot().getPath();
		man.open(dir);
		assertFalse(man.isClose());

		MDbm db = man.getMDbm(true);
		// getDirectory() is compared against the canonical path, so the handle reports a resolved
		// directory, not the string passed to open().
		assertTrue(db.getDirectory().startsWith(tmp.getRoot().getCanonicalPath()));
		db.put(b("a"), b("1"));
		db.put(b("b"), b("2"));
		db.commit();
		// 未コミットの変更はこのハンドルだけに見える.
		db.put(b("c"), b("3"));
		db.remove(b("a"));
		db.put(b("b"), b("22"));
		assertArrayEquals(b("22"), db.get(b("b")));
		assertNull(db.get(b("a")));
		assertFalse(db.containsKey(b("a")));
		assertTrue(db.containsKey(b("c")));
		// size() counts this handle's own view: "a" is removed, "b" kept and "c" added, which
		// gives 2.
		assertEquals(2, db.size());
		assertEquals(new HashSet<String>(Arrays.asList("b", "c")), keys(db));

		MDbm other = man.getMDbm(true);
		assertArrayEquals(b("1"), other.get(b("a")));
		assertArrayEquals(b("2"), other.get(b("b")));
		assertNull(other.get(b("c")));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), keys(other));

		db.commit();
		assertNull(other.get(b("a")));
		assertArrayEquals(b("22"), other.get(b("b")));
		assertArrayEquals(b("3"), other.get(b("c")));

		other.put(b("d"), b("4"));
		other.rollback();
		assertNull(other.get(b("d")));
		assertEquals(2, other.size());
		// Sequence 0 is one counter shared by all handles: other gets 1, then db gets 2. After the
		// reopen below the next value is 3, so the counter is persisted.
		assertEquals(1L, other.sequenceId(0));
		assertEquals(2L, db.sequenceId(0));

		// 書き込みモードでないハンドル、不正なキー.
		try {
			// A handle obtained with false rejects writes with IOException.
			man.getMDbm(false).put(b("x"), b("1"));
			fail();
		} catch (IOException e) {
		}
		try {
			db.put(new byte[MDbmEngine.MAX_KEY_LENGTH + 1], b("1"));
			fail();
		} catch (IllegalArgumentException e) {
		}

		// closeしたハンドルの変更は破棄され、以降は使えない.
		other.put(b("e"), b("5"));
		other.close();
		assertFalse(other.isUse());
		try {
			other.commit();
			fail();
		} catch (IOException e) {
		}

		// Closing the manager also invalidates handles that are still open, such as db.
		man.close();
		assertTrue(man.isClose());
		assertFalse(db.isUse());
		man.open(dir);
		MDbm again = man.getMDbm(true);
		assertEquals(new HashSet<String>(Arrays.asList("b", "c")), keys(again));
		assertArrayEquals(b("22"), again.get(b("b")));
		assertEquals(3L, again.sequenceId(0));
	}

	@Test
	public void checkRefusesWhatNoLongerFits() throws Exception {
		man.open(tmp.getRoot().getPath());
		MDbm db = man.getMDbm(true);
		db.put(b("big"), new byte[1]);
		db.check();
		// セクタファイル数の上限(1024)に届くセクタ数は格納できない.
		byte[] v = new byte[1 << 22];
		for (int i = 0; i < 8400; i++) {
			db.put(b("huge" + i), v);
		}
		try {
			db.check();
			fail();
		} catch (IOException e) {
		}
		try {
			db.commit();
			fail();
		} catch (IOException e) {
		}
		db.rollback();
		db.check();
		assertEquals(0, db.size());
	}
}
