/*
 * Maps a key, given as a hash code plus its bytes, to the position and file number of its value.
 * Each key is stored as a node in a doubly linked chain for its hash bucket. The bucket head is
 * kept in M2Hash at mask(code), while nodes and value data live in M2Sector, addressed by a 32-bit
 * position and a 32-bit file number packed into one long with the position in the low half. search
 * walks a bucket's chain and leaves the matching or last-read node in an M2KeyChild, which add,
 * remove and get then act on. nextKey steps a cursor bucket by bucket through the chains.
 */
package org.seltanex.dbm.engine;

/**
 * キー情報操作.
 */
public class M2Key {
	
	/** Hash操作クラス. **/
	private M2Hash hash = null;
	
	/** セクター操作クラス. **/
	private M2Sector sector = null;
	
	/**
	 * コンストラクタ.
	 */
	private M2Key() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param hash
	 * @param sector
	 */
	public M2Key(M2Hash hash, M2Sector sector) {
		// Both objects are passed in, not opened here, and M2Key never destroys them, so their
		// lifetime stays with the caller.
		this.hash = hash;
		this.sector = sector;
	}
	
	/**
	 * ファイナライズ.
	 */
	@Override
	protected void finalize() throws Exception {
		hash = null;
		sector = null;
	}
	
	// ====================================================
	// キーの追加・更新.
	// ====================================================
	
	/**
	 * キーの追加・更新.
	 * 
	 * 指定Hashのキーが存在しない場合は、新しくキーを登録します.
	 * 同じHashに対してのキーが既に存在する場合は、そのＨａｓｈ内の
	 * 情報を随時処理します.
	 * 
	 * @param code
	 * @param key
	 * @param no
	 * @param fileNo
	 * @throws Exception
	 */
	public void add(int code, byte[] key, int no, int fileNo) throws Exception {
		// 指定のHashが存在するかチェック.
		M2KeyChild ch = new M2KeyChild();
		// Three cases follow from search. A match updates the existing node in place. If search
		// parsed no node (start position -1), the bucket gets a new head node. Otherwise a node is
		// appended after the last node search read, which ch still holds.
		if(search(ch, code, key)) {
			// キー設定があった場合は更新.
			// とりあえずデータを削除するだけ.
			sector.removeAll(ch.getElementPos(), ch.getElementFileNo());
			// 現在の位置情報・ファイルNoの文字列を書き込む.
			ch.setElementPos(no);
			ch.setElementFileNo(fileNo);
			// 更新ブロックを書き込み.
			M2SectorData data = ch.header();
			// The header block built from ch, now carrying the new element position and file
			// number, is written back over the node's first sector at its start address.
			sector.writeOne(data, ch.getStartPos(), ch.getStartFileNo());
			
		} else if(ch.getStartPos() == -1) {
			// ブランクの場合.
			// とりあえず情報を初期化.
			ch.clear();
			// 現在の位置情報・ファイルNoの文字列を書き込む.
			ch.setElementPos(no);
			ch.setElementFileNo(fileNo);
			// キー情報を設定.
			ch.setHashCode(code);
			ch.setData(key);
			// キー情報を保存.
			byte[] b = ch.save();
			ch = null;
			// writeAll returns where the node landed. For p = 0x0000000300000010 the low half
			// gives position 16 and the high half gives file number 3, and these become the bucket
			// head.
			long p = sector.writeAll(b, 0, b.length);
			// 指定のHash情報のstartポジション情報を設定.
			hash.put(mask(code), (int)(p & 0xffffffffL),
				(int)((p & 0xffffffff00000000L) >> 32));
			
			// データ情報を追加.
			hash.addOne();
			
		} else {
			//  該当するデータが無くて、その先に
			// next情報が存在する場合.
			M2KeyChild newCh = new M2KeyChild();
			// The new node's back link is the tail's address. The tail's next link is pointed at
			// the new node below, so the chain can be walked both ways.
			newCh.setBefPos(ch.getStartPos());
			newCh.setBefFileNo(ch.getStartFileNo());
			newCh.setElementPos(no);
			newCh.setElementFileNo(fileNo);
			newCh.setHashCode(code);
			newCh.setData(key);
			
			// データを保存.
			byte[] b = newCh.save();
			newCh = null;
			long p = sector.writeAll(b, 0, b.length);
			
			// 次の情報を設定.
			ch.setNextPos((int)(p & 0xffffffffL));
			// The same split as for a new head: low 32 bits give the position, high 32 bits the
			// file number.
			ch.setNextFileNo((int)((p & 0xffffffff00000000L) >> 32));
			
			// 次のポイントデータを登録.
			M2SectorData data = ch.header();
			// The tail's header is rewritten only after the new node is stored, so the tail never
			// links to an address not yet written.
			sector.writeOne(data, ch.getStartPos(), ch.getStartFileNo());
			
			// データ情報を追加.
			hash.addOne();
		}
	}
	
	// ====================================================
	// キーの削除.
	// ====================================================
	
	/**
	 * 指定項目を削除.
	 * 
	 * @param code
	 * @param key
	 * @throws Exception
	 */
	public void remove(int code, byte[] key) throws Exception {
		// キーの設定が存在している場合.
		M2KeyChild ch = new M2KeyChild();
		// A match frees both the value data and the key node itself. The node is then unlinked by
		// patching its neighbours' links and, when it was the head, the bucket slot.
		if(search(ch, code, key)) {
			// 現在のnodeを削除.
			sector.removeAll(ch.getElementPos(), ch.getElementFileNo());
			sector.removeAll(ch.getStartPos(), ch.getStartFileNo());
			
			// データ情報を削除.
			hash.deleteOne();
			
			int befPos = ch.getBefPos();
			int befFileNo = ch.getBefFileNo();
			int nextPos = ch.getNextPos();
			int nextFileNo = ch.getNextFileNo();
			// A link counts as present only if both halves are non-negative. A half-set link is
			// normalised to -1/-1, so the tests below see one consistent state.
			if(nextPos <= -1 || nextFileNo <= -1) {
				nextPos = -1;
				nextFileNo = -1;
			}
			if(befPos <= -1 || befFileNo <= -1) {
				befPos = -1;
				befFileNo = -1;
			}
			
			// 削除キーの bef と next に応じて処理を行う.
			if(nextPos <= -1 && nextFileNo <= -1 && befPos <= -1 && befFileNo <= -1) {
				// befもnextも無い.
				// この場合は、hash自体が削除される.
				hash.remove(mask(code));
			} else {
				
				// befが存在する場合は、befのnext情報を変更する.
				if(befPos >= 0 && befFileNo >= 0) {
					// 情報を読み込み.
					M2SectorData data = new M2SectorData();
					// ch is reused to parse the neighbour's header, so only that node's link
					// changes before it is written back at the same address.
					sector.readOne(data, befPos, befFileNo);
					ch.create(data, befPos, befFileNo);
					// next情報の変更.
					ch.setNextPos(nextPos);
					ch.setNextFileNo(nextFileNo);
					// データ更新.
					ch.header(data);
					// 書き込み.
					sector.writeOne(data, befPos, befFileNo);
				}
				// nextが存在する場合は、nextのbef情報を変更する.
				if(nextPos >= 0 && nextFileNo >= 0) {
					// 情報を読み込み.
					M2SectorData data = new M2SectorData();
					sector.readOne(data, nextPos, nextFileNo);
					ch.create(data, nextPos, nextPos);
					// befを変更.
					ch.setBefPos(befPos);
					ch.setBefFileNo(befFileNo);
					// データ更新.
					ch.header(data);
					// 書き込み.
					sector.writeOne(data, nextPos, nextFileNo);
					// このnextの１つ前が無い場合は、新しいstartポイントを変更.
					if(befPos <= -1 || befFileNo <= -1) {
						// With no predecessor the removed node was the head, so the bucket slot
						// now points at its successor.
						hash.put(mask(code), nextPos, nextFileNo);
					}
				}
			}
		}
	}
	
	// ====================================================
	// キーの検索.
	// ====================================================
	
	/**
	 * キーの検索.
	 * 
	 * 取得に成功すると、キーに対応するデータの位置情報(下位32ビット)と
	 * ファイルNo(上位32ビット)が取得できます.
	 * 取得に失敗した場合は-1を返します.
	 * 
	 * @param code
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public long get(int code, byte[] key) throws Exception {
		M2KeyChild ch = new M2KeyChild();
		if(search(ch, code, key)) {
			// Each half is masked to 32 bits before combining, so a negative position cannot
			// sign-extend into the file-number half. A miss returns -1L.
			return (((long)ch.getElementPos()) & 0xffffffffL) | (((long)ch.getElementFileNo() & 0xffffffffL) << 32);
		}
		return -1L;
	}
	
	// ====================================================
	// キー一覧のイテレータ.
	// ====================================================
	
	/**
	 * 次のキーを取得.
	 * 
	 * @param next
	 * @return
	 * @throws Exception
	 */
	public M2NextKey nextKey(M2NextKey next) throws Exception {
		// A null cursor starts a fresh walk. The walk ends once the cursor's count reaches the
		// stored key total, even if more buckets remain.
		if(next == null) {
			next = new M2NextKey();
		}
		
		// 既に終わってるかチェック.
		if(next.getCount() >= hash.getSize()) {
			return null;
		}
		
		int pos = -1;
		int fno = -1;
		boolean result = false;
		while(true) {
			// With no pending chain position, the cursor moves to the next bucket whose flag bit
			// is set. useHash returns -1 when none is left, which ends the walk.
			if(next.getPos() <= -1 && next.getFileNo() <= 0) {
				int code = hash.useHash(next.getHashNo());
				if(code <= -1) {
					return null;
				}
				next.setHashNo(code);
				long pf = hash.get(code);
				// A flagged bucket whose slot reads as empty is skipped, and the loop asks for the
				// bucket after it.
				if(pf <= -1L) {
					continue;
				}
				pos = (int)(pf & 0xffffffffL);
				fno = (int)((pf & 0xffffffff00000000L) >> 32);
				result = true;
			} else {
				// Otherwise the walk continues along the current chain from the node saved on the
				// previous call.
				pos = next.getPos();
				fno = next.getFileNo();
				result = true;
			}
			if(result) {
				break;
			}
		}
		
		byte[] b = sector.readAll(pos, fno);
		M2KeyChild ch = new M2KeyChild(b, pos, fno, -1, -1);
		// The node's next link becomes the cursor position. The following call either continues
		// this chain or, once the link is -1, moves to the next bucket.
		next.setPos(ch.getNextPos());
		next.setFileNo(ch.getNextFileNo());
		next.setKey(ch.getData());
		next.addCount();
		return next;
	}
	
	// ====================================================
	// その他.
	// ====================================================
	
	/**
	 * キー数を取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public int size() throws Exception {
		return hash.getSize();
	}
	
	/**
	 * Hashオブジェクトを取得.
	 * 
	 * @return
	 */
	public M2Hash getHash() {
		return hash;
	}
	
	// ====================================================
	// その他処理.
	// ====================================================
	
	/**
	 * 指定情報のHashの開始位置を取得.
	 * 
	 * @param ch
	 * @param code
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private boolean search(M2KeyChild ch, int code, byte[] key) throws Exception {
		ch.clear();
		// Buckets are indexed by the masked code, but nodes keep the full code, which useChild
		// compares, so different codes sharing one bucket are told apart.
		int hcd = mask(code);
		// 指定のハッシュ情報を取得.
		long startPos = hash.get(hcd);
		// A slot of -1L (all 0xff bytes, as a fresh file is initialised) means the bucket is
		// empty.
		if(startPos <= -1L) {
			return false;
		}
		
		// 対象のポイントから対応するデータを取得.
		int fno = (int)((startPos & 0xffffffff00000000L) >> 32);
		M2SectorData data = new M2SectorData();
		// Each pass reads one node's first sector. The loop advances using the links useChild has
		// just parsed into ch, and stops at a -1 position or file number.
		for(int pos = (int)(startPos & 0xffffffffL);
			pos > -1 && fno > -1; pos = ch.getNextPos(), fno = ch.getNextFileNo()) {
			
			// sectorオブジェクトから情報を取得.
			sector.readOne(data, pos, fno);
			// 領域範囲外の場合.
			if(data.getLength() <= -1) {
				// A negative length from readOne means the address lay outside the stored area, so
				// the search ends as a miss.
				return false;
			}
			
			// Childのデータを使用して、データ情報が一致しているかチェック.
			if(useChild(ch, data, pos, fno, code, key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 検索データの使用.
	 * 
	 * 検索した情報が抽出対象の場合、Child情報を更新します.
	 * 
	 * @param ch
	 * @param data
	 * @param pos
	 * @param fno
	 * @param code
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private boolean useChild(M2KeyChild ch, M2SectorData data,
		int pos, int fno, int code, byte[] key) throws Exception {
		
		// Hashデータと、データ長が一致してるかチェック.
		ch.create(data, pos, fno);
		// Hash code and length are checked from the first sector alone, so a non-matching node
		// costs one read. Continuation sectors are fetched only for candidates.
		if(ch.getHashCode() != code ||
			ch.getLength() != key.length) {
			return false;
		}
		
		// nextが存在するかチェック.
		while(data.getNextNo() > -1 && data.getNextFileNo() > -1) {
			// 次の情報を読み込み.
			sector.readOne(data, data.getNextNo(), data.getNextFileNo());
			// 追加.
			ch.addData(data);
		}
		
		// 文字列が一致してるかチェック.
		int len = key.length;
		byte[] b = ch.getData();
		// The lengths are already known to be equal, so comparing key.length bytes covers the
		// whole stored key.
		for(int i = 0; i < len; i ++) {
			if(key[i] != b[i]) {
				return false;
			}
		}
		
		// ここまで来れば、一致してるのでtrue.
		return true;
	}
	
	/**
	 * mask処理.
	 * 
	 * @param code
	 * @return
	 */
	private static final int mask(int code) {
		// Keeps only the bits in MASK_HASH, giving the bucket index that M2Hash.put and get
		// range-check.
		return code & M2Hash.MASK_HASH;
	}
}
