/*
 * Tests MDbmEngine assembled directly from its storage layers: an MHash file and an MKey file hold
 * the keys, and an MValue over an MSctArray holds the values in the test directory. The static
 * open() builds the same stack, so a test can destroy the engine and reopen it over the same files
 * to check persistence. free() reads useSector() from the sector array; the tests use it as a
 * count that falls as values take sectors and comes back when they are freed. The other tests
 * cover appending, ranged reads and writes across sector boundaries, enumeration, sequence
 * counters, argument checks, concurrent writers, FlagMapFile position allocation and ValueSector
 * copies.
 */
package org.seltanex.dbm.engine;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MDbmEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;
	private MDbmEngine engine;

	@Before
	public void open() throws Exception {
		dir = tmp.getRoot().getPath();
		engine = open(dir);
	}

	@After
	public void close() {
		engine.destroy();
	}

	static MDbmEngine open(String dir) throws Exception {
		MHash hash = new MHash(dir + "/mdbm.hash");
		MKey key = new MKey(hash, dir + "/mdbm.key");
		return new MDbmEngine(key, new MValue(new MSctArray(dir)));
	}

	static byte[] b(String s) {
		return s.getBytes();
	}

	/**
	 * Gives a repeatable byte pattern that depends on both length and seed, so different writes
	 * can be told apart.
	 */
	static byte[] data(int len, int seed) {
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++) {
			ret[i] = (byte) (i * 7 + seed);
		}
		return ret;
	}

	private int free() {
		return engine.getMValue().getArray().useSector();
	}

	@Test
	public void putGetOverwriteRemove() throws Exception {
		final int free = free();
		// The lengths sit around one sector's payload, ONE_DATA. The values of 1 and ONE_DATA
		// bytes take one sector each, ONE_DATA + 1 takes 2 and ONE_DATA * 7 + 3 takes 8. That is
		// 12 sectors in total, as the next assertion expects.
		int[] lens = { 1, MSector.ONE_DATA, MSector.ONE_DATA + 1, MSector.ONE_DATA * 7 + 3 };
		for (int len : lens) {
			engine.put(b("k" + len), data(len, len));
		}
		for (int len : lens) {
			assertArrayEquals(data(len, len), engine.get(b("k" + len)));
			assertEquals(len, engine.getLength(b("k" + len)));
		}
		assertEquals(free - 1 - 1 - 2 - 8, free());
		// 上書きで古いセクタは解放される.
		engine.put(b("k1"), data(3000, 9));
		assertArrayEquals(data(3000, 9), engine.get(b("k1")));
		assertEquals(free - 6 - 1 - 2 - 8, free());
		assertEquals(4, engine.size());

		engine.remove(b("k1"));
		assertFalse(engine.containsKey(b("k1")));
		assertTrue(engine.containsKey(b("k512")));
		assertNull(engine.get(b("k1")));
		assertEquals(0, engine.getLength(b("k1")));
		// Removing a key that is already gone does not throw and does not change size.
		engine.remove(b("k1"));
		assertEquals(3, engine.size());
		for (int len : lens) {
			engine.remove(b("k" + len));
		}
		// After every key is removed, each sector is back in the free count.
		assertEquals(free, free());
		assertEquals(0, engine.size());
	}

	@Test
	public void addLastReadWrite() throws Exception {
		final int free = free();
		final int one = MSector.ONE_DATA;
		// 存在しないキーは新規作成.
		engine.addLast(b("a"), data(10, 0), 0, 10);
		byte[] all = data(10, 0);
		// 最後のセクタ内に追記、さらに新しいセクタをまたいで追記.
		byte[] more = data(one * 2 + 50, 3);
		// The first 100 bytes still fit in the sector after the first 10. The second call, with
		// offset 100, crosses into new sectors and checks that the source offset is honoured.
		engine.addLast(b("a"), more, 0, 100);
		engine.addLast(b("a"), more, 100, more.length - 100);
		byte[] expect = new byte[10 + more.length];
		System.arraycopy(all, 0, expect, 0, 10);
		System.arraycopy(more, 0, expect, 10, more.length);
		assertArrayEquals(expect, engine.get(b("a")));
		assertEquals(expect.length, engine.getLength(b("a")));

		// セクタ境界をまたいだ読み込み.
		byte[] buf = new byte[30];
		// The arguments are key, buffer, position in the value, buffer offset and length. The call
		// reads 20 bytes starting 10 before the first sector boundary into buf[5..25] and returns
		// the byte count.
		assertEquals(20, engine.read(b("a"), buf, one - 10, 5, 20));
		assertArrayEquals(Arrays.copyOfRange(expect, one - 10, one + 10), Arrays.copyOfRange(buf, 5, 25));
		// セクタ境界をまたいだ書き込み.
		byte[] w = data(20, 99);
		// For write the arguments are key, source, position in the value, source offset and
		// length. The 20 bytes straddle the second sector boundary, and the assertions check that
		// existing bytes are overwritten in place.
		assertEquals(20, engine.write(b("a"), w, one * 2 - 10, 0, 20));
		System.arraycopy(w, 0, expect, one * 2 - 10, 20);
		assertArrayEquals(expect, engine.get(b("a")));
		assertEquals(1, engine.write(b("a"), w, expect.length - 1, 0, 1));

		try {
			// A range running past the value's end gives IllegalArgumentException; a missing key
			// gives IOException for both write and read.
			engine.read(b("a"), buf, expect.length - 5, 0, 10);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			engine.write(b("none"), w, 0, 0, 1);
			fail();
		} catch (IOException e) {
		}
		try {
			engine.read(b("none"), buf, 0, 0, 1);
			fail();
		} catch (IOException e) {
		}
		// addLastで追加したセクタも、削除で空き数に戻る.
		engine.remove(b("a"));
		assertEquals(free, free());
	}

	@Test
	public void elementsSequenceAndReopen() throws Exception {
		HashSet<String> keys = new HashSet<String>();
		for (int i = 0; i < 50; i++) {
			engine.put(b("key" + i), data(i + 1, i));
			keys.add("key" + i);
		}
		engine.remove(b("key7"));
		keys.remove("key7");
		assertEquals(49, engine.size());

		HashSet<String> seen = new HashSet<String>();
		Enumeration<byte[]> e = engine.elements();
		while (e.hasMoreElements()) {
			assertTrue(seen.add(new String(e.nextElement())));
		}
		assertEquals(keys, seen);
		// Once enumeration is exhausted, nextElement() returns null instead of throwing
		// NoSuchElementException.
		assertNull(e.nextElement());

		NextKey n = null;
		int cnt = 0;
		// Passing null starts the walk, passing the previous NextKey continues it, and null marks
		// the end.
		while ((n = engine.next(n)) != null) {
			cnt++;
		}
		assertEquals(49, cnt);

		// Each id has its own counter starting at 1. Ids 0 to 63 are accepted; 64 gives -1.
		assertEquals(1L, engine.sequenceId(0));
		assertEquals(2L, engine.sequenceId(0));
		assertEquals(1L, engine.sequenceId(63));
		assertEquals(-1L, engine.sequenceId(64));
		// Recorded before destroy so the test can check that the reopened engine has the same free
		// count.
		final int free = free();

		engine.destroy();
		assertFalse(engine.isUse());
		// After destroy, size() reports -1 and reads throw IOException.
		assertEquals(-1, engine.size());
		try {
			engine.get(b("key1"));
			fail();
		} catch (IOException ex) {
		}

		// The reopen over the same directory must restore the 49 values, sequence 0 (next value 3)
		// and the free count.
		engine = open(dir);
		assertEquals(49, engine.size());
		for (String k : keys) {
			int i = Integer.parseInt(k.substring(3));
			assertArrayEquals(data(i + 1, i), engine.get(b(k)));
		}
		assertEquals(3L, engine.sequenceId(0));
		assertEquals(free, free());
	}

	@Test
	public void argumentChecks() throws Exception {
		// An empty key, an empty value, a null key and a key one byte over MAX_KEY_LENGTH each
		// give IllegalArgumentException; a key of exactly MAX_KEY_LENGTH bytes is accepted.
		byte[][][] bad = { { new byte[0], b("v") }, { b("k"), new byte[0] }, { null, b("v") },
				{ new byte[MDbmEngine.MAX_KEY_LENGTH + 1], b("v") } };
		for (byte[][] kv : bad) {
			try {
				engine.put(kv[0], kv[1]);
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			engine.get(new byte[MDbmEngine.MAX_KEY_LENGTH + 1]);
			fail();
		} catch (IllegalArgumentException e) {
		}
		byte[] max = data(MDbmEngine.MAX_KEY_LENGTH, 1);
		engine.put(max, b("v"));
		assertArrayEquals(b("v"), engine.get(max));
	}

	@Test
	public void parallelPutsOnSharedLocks() throws Exception {
		// Four threads share one engine, each on its own key prefix. Every third put removes key
		// i/2 of the same thread, which was already written: i=0 removes ":0" and i=6 removes
		// ":3". Only the last exception is kept in err[0].
		Thread[] th = new Thread[4];
		final Exception[] err = new Exception[1];
		for (int t = 0; t < th.length; t++) {
			final int no = t;
			th[t] = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 100; i++) {
							engine.put(b(no + ":" + i), data(600, i));
							if (i % 3 == 0) {
								engine.remove(b(no + ":" + (i / 2)));
							}
						}
					} catch (Exception e) {
						err[0] = e;
					}
				}
			};
			th[t].start();
		}
		for (Thread t : th) {
			t.join();
		}
		assertNull(err[0]);
		// The survivors are counted by reading back, not predicted, and then compared with size().
		// This checks that the count stays right under concurrent puts and removes.
		int cnt = 0;
		for (int t = 0; t < th.length; t++) {
			for (int i = 0; i < 100; i++) {
				byte[] v = engine.get(b(t + ":" + i));
				if (v != null) {
					assertArrayEquals(data(600, i), v);
					cnt++;
				}
			}
		}
		assertEquals(cnt, engine.size());
	}

	@Test
	public void flagMapNeverPassesItsSize() throws Exception {
		RandomAccessFile fp = new RandomAccessFile(new File(dir, "flag"), "rw");
		fp.setLength(100);
		// A map over a 100-byte file whose maxSize() reports 10 positions.
		FlagMapFile f = new FlagMapFile(true, fp, 0, 10);
		for (int i = 0; i < 10; i++) {
			// usePos(0) only finds the lowest free position and does not mark it; setPos marks it.
			// Once all 10 are marked, usePos gives -1.
			int p = f.usePos(0);
			assertEquals(i, p);
			f.setPos(p);
		}
		assertEquals(-1, f.usePos(0));
		assertEquals(10, f.maxSize());
		assertEquals(10, f.size());
		f.removePos(4);
		// The freed position 4 is found again from hint 0.
		assertEquals(4, f.usePos(0));
		assertEquals(5, f.useNextPos(3));
		f.clear();
		fp.close();
	}

	@Test
	public void flagMapFindsFreeBelowTheHint() throws Exception {
		RandomAccessFile fp = new RandomAccessFile(new File(dir, "flag"), "rw");
		fp.setLength(100);
		FlagMapFile f = new FlagMapFile(true, fp, 0, 64);
		f.setPos(63);
		// With only the last of 64 positions set, a search from hint 0 must still return 0.
		assertEquals(0, f.usePosBySet(0));
		f.clear();
		fp.close();
	}

	@Test
	public void valueSectorCopyAndClearWithoutData() throws Exception {
		// Uses one sector built by the constructor and one loaded from a header-sized byte array.
		// copy() must keep the length, and clear() sets it to -1.
		ValueSector[] vs = { new ValueSector(), ValueSector.load(new byte[ValueSector.HEADER_LENGTH]) };
		for (ValueSector v : vs) {
			assertEquals(v.getLength(), v.copy().getLength());
			v.clear();
			assertEquals(-1, v.getLength());
		}
	}
}
