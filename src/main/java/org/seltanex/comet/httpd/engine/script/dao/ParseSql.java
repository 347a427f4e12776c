/*
 * Splits SQL text into tokens and derives information from the token list. parseSQL walks the
 * characters once, tracking an open quote and whether the current token is word-like or
 * symbol-like. It emits quoted literals, words, placeholders starting with ':' or '$', and runs of
 * other characters as separate strings, and drops whitespace. srcSQL joins the tokens with single
 * spaces, renaming placeholders and mapping "&&" and "||" to and/or; getValues lists placeholder
 * names and isValues tests whether there are any. Each public method throws
 * IllegalArgumentException on null or empty input.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.util.ArrayList;

import org.seltanex.dao.dbms.DbUtil;

/**
 * SQLパース.
 * 
 */
public class ParseSql {
	private ParseSql() {
	}

	/** 値ヘッダーキャラクタ. **/
	private static final char[] VALUE_HEAD = { ':', '$' };

	/** [使用キャラクタなし]識別ID. **/
	private static final int USE_NON = -1;

	/** [通常文字]識別ID. **/
	private static final int USE_STRING = 1;

	/** [その他]識別ID. **/
	private static final int USE_OTHER = 2;

	/**
	 * SQLをパース.
	 * 
	 * @param sql
	 *            対象のSQLを設定します.
	 * @return ArrayList<String> SQLがパースされたリストが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final ArrayList<String> parseSQL(String sql) throws Exception {
		// 引数チェック.
		if (sql == null || (sql = sql.trim()).length() <= 0) {
			// The text is trimmed first, so whitespace-only SQL is rejected too.
			throw new IllegalArgumentException("引数は不正です");
		}

		// 変数定義.
		int len = sql.length();
		char c;
		int st;
		// cote holds the opening quote character while inside a literal, else -1; st is the start
		// of the pending token, or -1 when none is pending.
		int cote;
		int before = USE_NON;
		ArrayList<String> ret = new ArrayList<String>();

		// 初期値設定.
		st = cote = -1;

		// 分解開始.
		for (int i = 0; i < len; i++) {
			// キャラクタ取得.
			c = sql.charAt(i);

			// 前の処理でコーテーションが定義されている場合の処理.
			if (cote != -1) {
				// Inside a literal, a doubled quote is skipped as an escaped quote, so 'it''s'
				// stays one token; all other characters are absorbed.
				if (cote == c && i + 1 < len && sql.charAt(i + 1) == c) {
					// 2つ続くコーテーションは、文字列内のコーテーション.
					i++;
				} else if (cote == c) {
					cote = -1;
					if (st != -1) {
						// The literal token includes both of its quote characters.
						ret.add(sql.substring(st, i + 1));
						st = -1;
					}
					before = USE_NON;
				}
				// コーテーションの開始チェック.
			} else if (c == '\'' || c == '"') {
				if (st != -1) {
					// Any pending word or symbol run is flushed before the literal starts.
					ret.add(sql.substring(st, i));
					st = -1;
				}
				cote = c;
				st = i;
				before = USE_NON;
				// 制御文字の場合.
			} else if (c == '\r' || c == '\n' || c == ' ' || c == '\t' || c == '\u3000') {
				// Whitespace, including the full-width space, ends a token and is never emitted.
				if (st != -1) {
					ret.add(sql.substring(st, i));
					st = -1;
				}
				before = USE_NON;
				// 英数字の場合.
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
				// Name characters extend a word; after a symbol run they flush it and start a new
				// token.
				if (before == USE_NON) {
					st = i;
					before = USE_STRING;
				} else if (before != USE_STRING) {
					if (st != -1) {
						ret.add(sql.substring(st, i));
					}
					st = i;
					before = USE_STRING;
				}
				// 値の場合.
			} else if (isValue(c)) {
				// Example: "a:b" gives "a", ":", "b", because a marker right after a word starts a
				// symbol token; only a marker after whitespace, a quote or a symbol starts a
				// placeholder.
				if (before == USE_STRING) {
					if (st != -1) {
						ret.add(sql.substring(st, i));
					}
					st = i;
					before = USE_OTHER;
				} else if (before == USE_NON) {
					if (st != -1) {
						ret.add(sql.substring(st, i));
					}
					st = i;
					// Marking the state as STRING lets the following name characters join the
					// marker, giving one token such as ":id".
					before = USE_STRING;
				} else if (before != USE_STRING) {
					if (st != -1) {
						ret.add(sql.substring(st, i));
					}
					st = i;
					before = USE_STRING;
				}
				// その他のキャラクタ.
			} else {
				// A symbol after a word flushes the word; when the previous state is OTHER no
				// branch runs, so ">=" stays one token.
				if (before == USE_STRING) {
					if (st != -1) {
						ret.add(sql.substring(st, i));
					}
					st = i;
					before = USE_OTHER;
				} else if (before == USE_NON) {
					if (st != -1) {
						ret.add(sql.substring(st, i));
					}
					st = i;
					before = USE_OTHER;
				}
			}
		}

		// Flushes the last token; an unclosed literal runs to the end of the text.
		if (st != -1) {
			ret.add(sql.substring(st, sql.length()));
		}

		// パースされた情報を返す.
		return ret;
	}

	/**
	 * 解析済みSQLの、SRCの分解取得.
	 * 
	 * @param parse
	 *            解析済みのリストが設定されます.
	 * @return String SQLが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final String srcSQL(final ArrayList<String> parse) throws Exception {
		// 引数チェック.
		if (parse == null || parse.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// 変数定義.
		int len = parse.size();
		String code;
		StringBuilder buf = new StringBuilder();

		// コードを文字として取得.
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				// Original spacing is lost: tokens "a", "=", ":b" join as "a = " plus the
				// converted "b".
				buf.append(" ");
			}

			// コードを取得.
			code = parse.get(i);

			// 値の場合は、JAVAのコード変換をして処理.
			if (isValue(code)) {
				// The marker is dropped and only the name is converted.
				buf.append(DbUtil.convertJavaNameByDBName(code.substring(1)));
				// SQL反映.
			} else if ("&&".equals(code)) {
				buf.append("and");
			} else if ("||".equals(code)) {
				buf.append("or");
				// その他.
			} else {
				buf.append(code);
			}
		}
		String ret = buf.toString();
		buf = null;

		// 「;」で終わっている場合.
		if (ret.endsWith(";")) {
			// Only one trailing ";" is removed, and only when it ends the joined text.
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	/**
	 * 解析済みSQLの、値の取得.
	 * 
	 * @param parse
	 *            解析済みのリストが設定されます.
	 * @return ArrayList<String> 値情報が設定されます. 無い場合は[null]が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final ArrayList<String> getValues(final ArrayList<String> parse) throws Exception {
		// 引数チェック.
		if (parse == null || parse.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// 変数定義.
		ArrayList<String> ret = new ArrayList<String>();
		int len = parse.size();
		String code;

		// コードを文字として取得.
		for (int i = 0; i < len; i++) {
			// コードを取得.
			code = parse.get(i);

			// 値の場合は、一覧に登録する.
			if (isValue(code)) {
				// Names are added without the marker, in order, with duplicates kept.
				ret.add(code.substring(1, code.length()));
			}
		}
		// 取得された場合は、それを返す.
		if (ret.size() > 0) {
			// An empty result is never returned; callers get null when there are no placeholders.
			return ret;
		}
		// 情報がない場合は[null]を返す.
		return null;
	}

	/**
	 * 値が存在するか調べる.
	 * 
	 * @param parse
	 *            解析済みのリストが設定されます.
	 * @return boolean [true]の場合、値が存在します.
	 * @throws Exception
	 *             例外.
	 */
	public static final boolean isValues(final ArrayList<String> parse) throws Exception {
		// 引数チェック.
		if (parse == null || parse.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// 変数定義.
		int len = parse.size();
		String code;

		// コードを文字として取得.
		for (int i = 0; i < len; i++) {
			// コードを取得.
			code = parse.get(i);

			// 値の場合は、trueを返す.
			if (isValue(code)) {
				return true;
			}
		}
		// 存在しない.
		return false;
	}

	// 値情報が存在するかチェック.
	private static final boolean isValue(final char c) {
		int len = VALUE_HEAD.length;
		for (int i = 0; i < len; i++) {
			if (c == VALUE_HEAD[i]) {
				return true;
			}
		}
		return false;
	}

	// 値情報が存在するかチェック.
	static final boolean isValue(final String code) {
		// Only a marker followed by a name character counts, so ":" or ":=" alone is not a
		// placeholder.
		if (isValue(code.charAt(0)) && code.length() > 1) {
			char c = code.charAt(1);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
				return true;
			}
		}
		return false;
	}
}
