/*
 * Manages the numbered sector files value.N in one directory and keeps a running total of usable
 * sectors across them. The constructor opens files from value.0 upward until a number is missing
 * or MKey.MAX_VALUE_FILE_SIZE is reached, and add appends the next number, so the files stay
 * numbered without gaps. The total is seeded from each file's useSector and afterwards changes
 * only through add, removeUseSector and addUseSector. destroy nulls the list, after which isUse is
 * false and the other methods throw or return null or -1.
 */
package org.seltanex.dbm.engine;

import java.io.IOException;
import java.util.ArrayList;

import org.seltanex.util.FileUtil;

/**
 * セクタファイル群.
 *
 * ディレクトリ内の[value.0]～[value.1023]のMSectorを管理します.
 */
public class MSctArray {
	/** セクタファイル名. **/
	private static final String FILE_NAME = "value.";

	// ディレクトリ名.
	private String directory = null;

	// セクタファイル群.
	private ArrayList<MSector> list = null;

	// 使用可能セクタ数.
	private int useSector = 0;

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private MSctArray() {
	}

	/**
	 * コンストラクタ.
	 *
	 * 既存のセクタファイルを開きます. 存在しない場合は[value.0]を作成します.
	 *
	 * @param directory
	 *            ディレクトリ名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public MSctArray(String directory) throws Exception {
		if (directory == null || (directory = directory.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.directory = FileUtil.mkdirs(directory);
		this.list = new ArrayList<MSector>();
		// Stops at the first missing number: with value.0, value.1 and value.3 present, only
		// value.0 and value.1 are opened.
		for (int i = 0; i < MKey.MAX_VALUE_FILE_SIZE && FileUtil.isFileExists(this.directory + FILE_NAME + i); i++) {
			final MSector sector = new MSector(i, this.directory + FILE_NAME + i);
			list.add(sector);
			// 再オープン時は、ファイルから使用可能セクタ数を再構築.
			useSector += sector.useSector();
		}
		// An empty directory gets value.0 so there is always at least one file.
		if (list.size() <= 0) {
			add();
		}
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		if (list != null) {
			final int len = list.size();
			for (int i = 0; i < len; i++) {
				list.get(i).destroy();
			}
		}
		list = null;
	}

	/**
	 * フラッシュ.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void flush() throws Exception {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		final int len = list.size();
		for (int i = 0; i < len; i++) {
			list.get(i).flush();
		}
	}

	/**
	 * 使用可能な状態か取得.
	 *
	 * @return boolean [true]の場合、使用可能です.
	 */
	public synchronized boolean isUse() {
		return list != null;
	}

	/**
	 * 使用可能セクタ数を取得.
	 *
	 * @return int 全ファイルの使用可能セクタ数が返されます.
	 */
	public synchronized int useSector() {
		return useSector;
	}

	/**
	 * 使用可能セクタ数を1つ減らす.
	 */
	public synchronized void removeUseSector() {
		useSector--;
	}

	/**
	 * 使用可能セクタ数を1つ増やす.
	 */
	public synchronized void addUseSector() {
		useSector++;
	}

	/**
	 * セクタファイル数を取得.
	 *
	 * @return int セクタファイル数が返されます.
	 */
	public synchronized int size() {
		// -1 tells a destroyed array apart from one with no files.
		return list == null ? -1 : list.size();
	}

	/**
	 * ディレクトリ名を取得.
	 *
	 * @return String ディレクトリ名が返されます.
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * 新しいセクタファイルを追加.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void add() throws Exception {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		// The new number equals the current count, keeping the numbering gap-free.
		final int no = list.size();
		final MSector sector = new MSector(no, directory + FILE_NAME + no);
		list.add(sector);
		useSector += sector.useSector();
	}

	/**
	 * 指定番号のセクタファイルを取得.
	 *
	 * @param fileNo
	 *            ファイル番号を設定します.
	 * @return MSector セクタファイルが返されます. 存在しない場合はnull.
	 */
	public synchronized MSector get(final int fileNo) {
		if (!isUse() || fileNo < 0 || fileNo >= list.size()) {
			return null;
		}
		return list.get(fileNo);
	}

	/**
	 * 指定セクタ数が格納できる、最も空きの多いセクタファイルを取得.
	 *
	 * @param secLen
	 *            必要なセクタ数を設定します. 1ファイルの最大セクタ数を越す場合は最大セクタ数で判別します.
	 * @return MSector セクタファイルが返されます. 存在しない場合はnull.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized MSector getMaxUseObject(final int secLen) throws Exception {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		// The request is capped at one file's maximum; the file with the most free sectors at or
		// above that wins, and ties keep the lower number because of the strict comparison.
		// Example: free counts 3, 7, 7 with a need of 5 select file 1; with a need of 8 none
		// qualifies and null is returned.
		final int need = Math.min(secLen, MSector.MAX_SECTOR);
		MSector ret = null;
		int max = 0;
		final int len = list.size();
		for (int i = 0; i < len; i++) {
			final int use = list.get(i).useSector();
			if (use >= need && use > max) {
				ret = list.get(i);
				max = use;
			}
		}
		return ret;
	}

	/**
	 * データ長に必要なセクタ数を取得.
	 *
	 * @param len
	 *            データ長を設定します.
	 * @return int セクタ数が返されます.
	 */
	public static final int sectorLength(final int len) {
		return MSector.sectorLength(len);
	}
}
