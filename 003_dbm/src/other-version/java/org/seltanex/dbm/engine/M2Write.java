/*
 * Spreads sector writes over a fixed set of M2WriteThread objects that all share one M2WriteQueue.
 * When sectorObject.syncWrite(true, no) returns true, write() copies the header and the data slice
 * and appends them to the queue. Otherwise, or once the queue is gone, it calls
 * sectorObject.writeTo directly. destroy() polls every 30 ms until the queue reports no elements,
 * destroys each thread and then drops both references, after which write() returns without doing
 * anything.
 */
package org.seltanex.dbm.engine;

/**
 * データ書き込み処理.
 */
class M2Write {

	// スレッド数の最小値.
	private static final int MIN = 3;

	// スレッド数の最大値.
	private static final int MAX = 50;

	// 書き込み情報を管理しているキュー.
	private M2WriteQueue queue = null;

	// 書き込み処理スレッド.
	private M2WriteThread[] threads = null;

	private M2Write() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param size
	 * @throws Exception
	 */
	public M2Write(int size) throws Exception {
		// The count is clamped to 3..50 inclusive, so 1 becomes 3 and 80 becomes 50.
		if (size <= MIN) {
			size = MIN;
		} else if (size >= MAX) {
			size = MAX;
		}

		// 複数スレッドで利用する書き込みキューを作成.
		M2WriteQueue w = new M2WriteQueue();
		M2WriteThread[] t = new M2WriteThread[size];
		for (int i = 0; i < size; i++) {
			t[i] = new M2WriteThread(w);
		}
		queue = w;
		threads = t;
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄処理.
	 */
	public synchronized void destroy() {
		if (threads != null) {
			if (queue != null) {
				// This wait holds this object's lock, so write() callers block in isUse() or in
				// its synchronized block until destroy returns.
				while (queue.elementSize() > 0) {
					try {
						Thread.sleep(30);
					} catch (Exception e) {
					}
				}
			}
			int len = threads.length;
			for (int i = 0; i < len; i++) {
				if (threads[i] != null) {
					threads[i].destroy();
				}
				threads[i] = null;
			}
		}
		threads = null;
		queue = null;
	}

	/**
	 * 非同期書き込み処理.
	 * 
	 * @param sectorObject
	 * @param header
	 * @param data
	 * @param no
	 * @throws Exception
	 */
	public void write(M2OneFileSector sectorObject, M2SectorHeader header, byte[] data, int no)
			throws Exception {
		write(sectorObject, header, data, no, 0);
	}

	/**
	 * 非同期書き込み処理.
	 * 
	 * @param sectorObject
	 * @param header
	 * @param data
	 * @param no
	 * @param offset
	 * @throws Exception
	 */
	public void write(M2OneFileSector sectorObject, M2SectorHeader header, byte[] data, int no, int offset)
			throws Exception {
		if (isUse() == false) {
			return;
		} else if (sectorObject == null || header == null) {
			return;
		}

		// 非同期フラグONにして更新を実行します.
		if (sectorObject.syncWrite(true, no)) {

			// 同期オブジェクトをON状態にする.
			sectorObject.onSync(no);

			// ヘッダをコピーしてセットする.
			M2SectorHeader insert = new M2SectorHeader();
			// copyObject copies header into insert, so the queued element keeps its own length and
			// links even if the caller later reuses header.
			header.copyObject(insert);

			// ライトデータのコピーを作成.
			byte[] insertData = new byte[insert.getLength()];
			// Copies length bytes starting at offset; for example, length 200 and offset 1000 take
			// data[1000..1199], and the copy is sized by that length alone.
			System.arraycopy(data, offset, insertData, 0, insert.getLength());

			// 非同期の書き込みキューに書き込みセットを実行します.
			// destroy()と排他し、既に破棄されている場合は同期書き込みを行います.
			synchronized (this) {
				if (queue != null) {
					// The offset is 0 because insertData already starts at the requested offset.
					queue.append(new M2WriteElement(sectorObject, insert, insertData, no, 0));
					return;
				}
			}
			// Reached when destroy() cleared the queue after isUse() passed; nothing was queued,
			// so the original header, data and offset are written directly.
			sectorObject.writeTo(false, header, data, no, offset);

		} else {
			// 同期書き込み.
			sectorObject.writeTo(false, header, data, no, offset);
		}
	}

	// 利用可能なら true.
	private synchronized boolean isUse() {
		if (queue != null) {
			return true;
		}
		return false;
	}
}
