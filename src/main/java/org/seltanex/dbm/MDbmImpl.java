/*
 * Buffers one transaction's puts and removes in an insertion-ordered map keyed by byte content,
 * and answers reads by checking that buffer before the shared engine, so a handle sees its own
 * uncommitted changes. A null value in the buffer marks a removal. commit first runs check, then
 * replays the buffer into the engine while holding the commitSync object given by the creator, so
 * commits that share that object never interleave their writes. close drops the buffer and the
 * engine reference, and every method guarded by use then throws IOException.
 */
package org.seltanex.dbm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.seltanex.dbm.engine.MDbmEngine;

/**
 * MDBMエンジンに対するハンドル.
 *
 * put, removeはcommitまで、このハンドル内に保持されます.
 * get, containsKey, size, elementsは、このハンドルの未コミットの変更を含めた内容を返します.
 */
class MDbmImpl implements MDbm {
	// エンジン.
	private MDbmEngine engine = null;

	// ディレクトリ名.
	private final String directory;

	// 書き込みモード.
	private final boolean write;

	// コミット排他用.
	private final Object commitSync;

	// 未コミットの変更(値がnullの場合は削除).
	private final LinkedHashMap<Key, byte[]> pending = new LinkedHashMap<Key, byte[]>();

	/**
	 * コンストラクタ.
	 *
	 * @param engine
	 *            エンジンを設定します.
	 * @param directory
	 *            ディレクトリ名を設定します.
	 * @param write
	 *            書き込みモードを設定します.
	 * @param commitSync
	 *            コミット排他用オブジェクトを設定します.
	 */
	MDbmImpl(final MDbmEngine engine, final String directory, final boolean write, final Object commitSync) {
		this.engine = engine;
		this.directory = directory;
		this.write = write;
		this.commitSync = commitSync;
	}

	/**
	 * クローズ. 未コミットの変更は破棄されます.
	 */
	public synchronized void close() {
		pending.clear();
		engine = null;
	}

	/**
	 * コミット.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void commit() throws Exception {
		// check runs before any engine write; if it throws, nothing has been written and pending
		// is left as it was.
		check();
		synchronized (commitSync) {
			// LinkedHashMap keeps the position of a key's first change, so a key that is put,
			// removed and put again is written once, at its first position, with its last value.
			for (Map.Entry<Key, byte[]> e : pending.entrySet()) {
				if (e.getValue() == null) {
					engine.remove(e.getKey().key);
				} else {
					engine.put(e.getKey().key, e.getValue());
				}
			}
		}
		// Cleared only after every entry is written; if an engine call throws partway, the earlier
		// entries are already in the engine and pending still holds all of them.
		pending.clear();
	}

	/**
	 * ロールバック.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void rollback() throws Exception {
		use();
		pending.clear();
	}

	/**
	 * 現在の変更内容が格納可能かチェック.
	 *
	 * @exception Exception
	 *                格納できない場合.
	 */
	public synchronized void check() throws Exception {
		use();
		// keys counts only stored keys that are new to the engine; sectors adds up the sector
		// count of every stored value, overwrites included; removals add to neither.
		int keys = 0;
		int sectors = 0;
		for (Map.Entry<Key, byte[]> e : pending.entrySet()) {
			if (e.getValue() != null) {
				if (!engine.containsKey(e.getKey().key)) {
					keys++;
				}
				sectors += MDbmEngine.convertLengthBySectorLength(e.getValue().length);
			}
		}
		// use() is checked again after the engine's lock is taken, because the engine may have
		// become unusable while the counts were being computed.
		synchronized (engine.sync()) {
			use();
			engine.addChecks(keys, sectors);
		}
	}

	/**
	 * データを格納.
	 */
	public synchronized void put(final byte[] key, final byte[] value) throws Exception {
		final Key k = writeKey(key);
		// writeKey runs first, so a closed or read-only handle reports that error before a bad
		// value; null and empty values are rejected because null in pending means removal.
		if (value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		pending.put(k, value);
	}

	/**
	 * データを削除.
	 */
	public synchronized void remove(final byte[] key) throws Exception {
		// A removal is recorded even for a key the engine does not hold; commit still calls
		// engine.remove for it.
		pending.put(writeKey(key), null);
	}

	/**
	 * データを取得.
	 */
	public synchronized byte[] get(final byte[] key) throws Exception {
		use();
		final Key k = new Key(key);
		// containsKey is used rather than get so that a buffered removal, whose value is null,
		// returns null without falling through to the engine.
		if (pending.containsKey(k)) {
			return pending.get(k);
		}
		return engine.get(key);
	}

	/**
	 * キーが存在するかチェック.
	 */
	public synchronized boolean containsKey(final byte[] key) throws Exception {
		use();
		final Key k = new Key(key);
		if (pending.containsKey(k)) {
			return pending.get(k) != null;
		}
		return engine.containsKey(key);
	}

	/**
	 * 格納数を取得.
	 */
	public synchronized int size() throws Exception {
		use();
		// Example: engine holds 10 keys; pending adds new key A, removes existing B and overwrites
		// existing C, giving 10 + 1 - 1 = 10.
		int ret = engine.size();
		for (Map.Entry<Key, byte[]> e : pending.entrySet()) {
			final boolean now = engine.containsKey(e.getKey().key);
			if (e.getValue() == null && now) {
				ret--;
			} else if (e.getValue() != null && !now) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * ディレクトリ名を取得.
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * キー一覧を取得.
	 */
	public synchronized Enumeration<byte[]> elements() throws Exception {
		use();
		final Enumeration<byte[]> base = engine.elements();
		// The copy freezes this handle's changes for the enumeration, so later put or remove calls
		// do not alter it; base still reads the live engine.
		final LinkedHashMap<Key, byte[]> change = new LinkedHashMap<Key, byte[]>(pending);
		final ArrayList<byte[]> add = new ArrayList<byte[]>();
		for (Map.Entry<Key, byte[]> e : change.entrySet()) {
			if (e.getValue() != null) {
				add.add(e.getKey().key);
			}
		}
		return new Enumeration<byte[]>() {
			private byte[] next = null;
			private boolean baseEnd = false;

			public boolean hasMoreElements() {
				if (next == null) {
					next = fetch();
				}
				return next != null;
			}

			public byte[] nextElement() {
				// nextElement past the end returns null rather than throwing, as the interface
				// describes.
				hasMoreElements();
				final byte[] ret = next;
				next = null;
				return ret;
			}

			// エンジンのキー(変更のあるキーを除く)の後に、追加されたキーを返す.
			private byte[] fetch() {
				// Engine keys found in the change snapshot are skipped, whether removed or
				// overwritten; stored keys are then returned from add, so an overwritten existing
				// key appears once, after all untouched engine keys.
				while (!baseEnd) {
					final byte[] b = base.nextElement();
					if (b == null) {
						baseEnd = true;
					} else if (!change.containsKey(new Key(b))) {
						return b;
					}
				}
				return add.isEmpty() ? null : add.remove(0);
			}
		};
	}

	/**
	 * シーケンスIDを取得.
	 */
	public synchronized long sequenceId(final int no) throws Exception {
		use();
		return engine.sequenceId(no);
	}

	/**
	 * 使用可能かチェック.
	 */
	public synchronized boolean isUse() {
		return engine != null && engine.isUse();
	}

	/**
	 * 使用可能でない場合は例外.
	 *
	 * @exception IOException
	 *                使用できない場合.
	 */
	private void use() throws IOException {
		if (!isUse()) {
			throw new IOException("MDbmはクローズされています");
		}
	}

	/**
	 * 書き込み用のキーを生成.
	 *
	 * @param key
	 *            キーを設定します.
	 * @return Key キーが返されます.
	 * @exception Exception
	 *                キーが不正な場合.
	 */
	private Key writeKey(final byte[] key) throws Exception {
		use();
		// Checked after use(), so a closed handle reports being closed even in read-only mode.
		if (!write) {
			throw new IOException("書き込みモードではありません");
		}
		return new Key(key);
	}

	/**
	 * 変更を保持するキー.
	 */
	private static final class Key {
		/**
		 * Wraps the byte array so it works as a map key by content: hashCode is the engine's
		 * binary hash and equals compares with Arrays.equals.
		 */
		private final byte[] key;
		private final int code;

		Key(final byte[] key) throws IllegalArgumentException {
			try {
				this.code = MDbmEngine.getBinaryHash(key);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (Exception e) {
				// Checked exceptions from the hash are wrapped so the constructor only throws
				// IllegalArgumentException.
				throw new IllegalArgumentException(e);
			}
			this.key = key;
		}

		@Override
		public int hashCode() {
			return code;
		}

		@Override
		public boolean equals(final Object o) {
			return o instanceof Key && Arrays.equals(key, ((Key) o).key);
		}
	}
}
