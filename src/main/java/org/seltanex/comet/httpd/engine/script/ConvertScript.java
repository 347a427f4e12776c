package org.seltanex.comet.httpd.engine.script;

import java.util.ArrayList;

import org.seltanex.util.StringUtil;

/**
 * スクリプト変換処理.
 */
public class ConvertScript {

	/** メソッド変換処理. **/
	public static final String convertMethod(String v) {
		// Uses mode true and scope 0, so a rewritten statement ends with ";". Text not starting
		// with "@" and a letter comes back unchanged.
		return convertMethod(true, 0, v);
	}

	/**
	 * 文字列の変換を行う.
	 *
	 * @param v
	 * @return
	 * @throws Exception
	 */
	public static final String convert(String v) throws Exception {
		// Works at the outermost scope, where statements closed by a line end or by the end of
		// input get a trailing ";".
		return convert(true, 0, v);
	}

	/**
	 * 文字列の変換を行う.
	 *
	 * @param mode
	 * @param scope
	 * @param v
	 * @return
	 * @throws Exception
	 */
	private static final String convert(boolean mode, int scope, String v)
			throws Exception {
		// Input that is null, empty or free of "@" is returned as is, with no scan.
		if (v != null && v.length() > 0 && v.indexOf("@") != -1) {
			final int len = v.length();
			StringBuilder buf = new StringBuilder((int) (len * 1.25f));
			// cote holds the quote character of the open string or -1. b is the previous
			// character, used to spot a backslash escape. st is the index of the "@" of the open
			// statement, or -1.
			int cote = -1;
			char b = 0;
			int st = -1;
			int parenthesesCnt = 0;
			boolean lineComment = false;
			boolean blockComment = false;
			boolean scopeFlag = false;
			for (int i = 0; i < len; i++) {
				final char c = v.charAt(i);
				if (lineComment != true && blockComment != true) {
					if (cote != -1) {
						if (st == -1) {
							// Characters of an open statement are not copied one by one; the whole
							// statement is cut out of v from st later.
							buf.append(c);
						}
						if ((c == cote)
								&& ((i != 0 && b != '\\') || (i == 0))) {
							cote = -1;
						}
					} else if ((c == '\'' || c == '"')
							&& (i == 0 || b != '\\')) {
						if (st == -1) {
							buf.append(c);
						}
						cote = c;
					} else if (st == -1 && c == '/') {
						buf.append(c);
						if (len > i + 1 && v.charAt(i + 1) == '/') {
							lineComment = true;
						} else if (len > i + 1 && v.charAt(i + 1) == '*') {
							blockComment = true;
						}
					} else if (scopeFlag == false && scope > 0
							&& (c == '(' || c == ')')) {
						if (c == '(') {
							parenthesesCnt++;
						} else {
							parenthesesCnt--;
						}
						if (parenthesesCnt <= 0 && st != -1) {
							scopeFlag = true;
							// Stepping back makes the next pass read the same parenthesis with
							// scopeFlag set, so the end-of-statement branch closes the statement
							// before it. Example at scope 1: in "@f x)" the ")" drops the count to
							// -1, "@f x" is converted, and the ")" is written after it.
							i--;
						}
						if (st == -1) {
							buf.append(c);
						}
					} else if (c == '@' && st == -1 && check(v, i)) {
						// スクリプト行の開始観点.
						st = i;
						parenthesesCnt = 0;
					} else if (st != -1 && (c == ';' || c == '\r' || c == '\n'
							|| i + 1 == len || scopeFlag || (c == '%' && len > i + 1 && v.charAt(i + 1) == '>'))) {
						// スクリプト行の終了観点.
						String one = null;
						// At the last character the statement runs to the end of v; otherwise the
						// terminator at i is left out.
						if (scopeFlag == false && i + 1 == len) {
							one = v.substring(st, len);
						} else {
							one = v.substring(st, i);
						}
						// A ";", a scope-closing parenthesis or "%>" is written by this code
						// itself, so the statement is converted with mode false to avoid a second
						// ";".
						if (c == ';' || scopeFlag == true
								|| (c == '%' && len > i + 1 && v.charAt(i + 1) == '>')) {
							one = convertMethod(false, scope, one);
							if (one.indexOf("@") != -1) {
								one = convert(false, (scope + 1), one);
							}
							if (scopeFlag == true && i + 1 != len) {
								buf.append(one);
								// The parenthesis is written back, and the count reset, only when
								// the count went to -1.
								if (parenthesesCnt <= -1) {
									buf.append(c);
									parenthesesCnt = 0;
								}

							} else {
								buf.append(one).append(c);
							}
						} else {
							// A line end or the end of input uses the caller's mode, so at the top
							// level such statements get ";".
							one = convertMethod(mode, scope, one);
							if (one.indexOf("@") != -1) {
								one = convert(mode, (scope + 1), one);
							}
							buf.append(one);
						}
						// The line break itself is kept after the converted statement.
						if (c == '\r' || c == '\n') {
							buf.append(c);
						}
						st = -1;
						scopeFlag = false;
					} else if (st == -1) {
						buf.append(c);
					}
					b = c;
				} else {
					// Comment text is copied verbatim until its end marker.
					buf.append(c);
					if (lineComment == true && (c == '\r' || c == '\n')) {
						lineComment = false;
					} else if (blockComment == true && c == '*' && len > i + 1
							&& v.charAt(i + 1) == '/') {
						// The closing "/" is read on the next pass, outside the comment, and
						// copied by the "/" branch.
						blockComment = false;
					}
					b = c;
				}
			}
			// 中途半端に途中で切れてた場合.
			if (st != -1) {
				// Handles a statement still open after the loop, for example when input ends
				// inside a quote. It is converted from "@" up to and including the last character.
				v = convertMethod(mode, scope, v.substring(st, len));
				if (v.indexOf("@") != -1) {
					v = convert(mode, (scope + 1), v);
				}
				buf.append(v);
			}
			return buf.toString();
		}
		return v;
	}

	/**
	 * メソッドの変換処理.
	 *
	 * @param mode
	 * @param scope
	 * @param v
	 * @return
	 */
	private static final String convertMethod(boolean mode, int scope, String v) {
		// Only text starting with "@" and a letter is rewritten; anything else is returned
		// unchanged.
		if (v.startsWith("@")) {
			if (check(v, 0) == false) {
				return v;
			}
			v = v.substring("@".length(), v.length());
			v = pushSpace(v);
			final int scnt = StringUtil.getCount(v, '(');
			final int ecnt = StringUtil.getCount(v, ')');
			// The parenthesis passes run only when the statement holds "(" or ")", with the "("
			// pass first.
			if (scnt != 0 || ecnt != 0) {
				v = cutParentheses(true, scope, v);
				v = cutParentheses(false, scope, v);
			}
			// Tokens are split on space, full-width space, tab and ";". The first token is the
			// name and the rest become its arguments. Example: if "print a b" splits into print, a
			// and b, the result is "print ( a b )", plus ";" when mode is true.
			ArrayList<String> lst = StringUtil.cutString(true, true, v,
					" 　\t;");
			// With no tokens, the text is returned without its "@".
			if (lst == null || lst.size() <= 0) {
				return v;
			}
			final int len = lst.size();
			StringBuilder buf = new StringBuilder();
			buf.append(lst.get(0));
			buf.append(" (");
			for (int i = 1; i < len; i++) {
				if (i != 1) {
					buf.append(" ");
				}
				buf.append(lst.get(i));
			}
			buf.append(" )");
			if (mode) {
				buf.append(";");
			}
			return buf.toString();
		}
		return v;
	}

	/**
	 * パーレンの分割処理.
	 *
	 * @param mode
	 * @param scope
	 * @param s
	 * @return
	 */
	private static final String cutParentheses(boolean mode, int scope, String s) {
		// Mode true reshapes around "(" and mode false around ")". Text with neither is returned
		// unchanged.
		if (s.indexOf("(") == -1 && s.indexOf(")") == -1) {
			return s;
		}
		ArrayList<String> lst = null;
		if (mode) {
			lst = StringUtil.parseString(s, "(");
		} else {
			lst = StringUtil.parseString(s, ")");
		}
		if (lst.size() <= 0) {
			// リストが存在しない.
			return s;
		}
		final int len = lst.size();
		// With one piece, only a trailing "(" (mode true) or a leading ")" (mode false) is
		// removed.
		if (len == 1) {
			// 区分けが存在しない.
			if (mode && s.endsWith("(")) {
				s = s.substring(0, s.length() - 1);
			}
			if (mode == false && s.startsWith(")")) {
				s = s.substring(1, s.length());
			}
			return s;
		}
		if (mode) {
			char c;
			boolean notFirst = false;

			// 先頭についてる.
			String start = lst.get(0);
			final int startLen = start.length();
			for (int i = 0; i < startLen; i++) {
				c = start.charAt(i);
				// Whitespace in the text before the first "(" selects the rejoin branch that keeps
				// every "(".
				if (c == ' ' || c == '　' || c == '\r' || c == '\n' || c == '\t') {
					// スペースがあった場合は、string1 ( ... ); の形になる.
					notFirst = true;
					break;
				}
			}
			if (notFirst) {
				// string1 ( ... ; の形.
				StringBuilder buf = new StringBuilder();
				// 連結を行う.
				if (len > 1) {
					for (int i = 0; i < len; i++) {
						if (i != 0) {
							buf.append("(");
						}
						buf.append(lst.get(i));
					}
				} else if (len == 1) {
					buf.append(lst.get(0));
				}
				s = buf.toString().trim();
			} else {
				// string1( ... ; の形.
				StringBuilder buf = new StringBuilder();
				// 連結を行う.
				buf.append(lst.get(0)).append(" ");
				// The first "(" is replaced by the space added after the first piece, and later
				// pieces are rejoined with "(". Example: pieces f and "x )" give "f x )".
				if (len > 2) {
					for (int i = 1; i < len; i++) {
						if (i != 1) {
							buf.append("(");
						}
						buf.append(lst.get(i));
					}
				} else if (len == 2) {
					buf.append(lst.get(1));
				}
				s = buf.toString().trim();
			}
		} else {
			int vlen;

			// ;区切り処理.
			if (lst.get((len - 1)).length() <= 0
					|| ";".equals(lst.get((len - 1)))) {
				// A last piece that is empty or just ";" is dropped, so no ")" is added for it.
				vlen = len - 1;
			} else {
				vlen = len;
			}

			// 最後に分割する.
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < vlen; i++) {
				// Each kept piece is followed by ")", a non-empty last piece included.
				buf.append(lst.get(i)).append(")");
			}
			s = buf.toString().trim();
			// At the outermost scope a final ")" that closes no "(" of the statement is replaced
			// by " ;".
			if (scope == 0 && s.endsWith(")")
					&& StringUtil.getCount(s, ')') > StringUtil.getCount(s, '(')) {
				s = s.substring(0, s.length() - 1) + " ;";
			}
		}
		return s;
	}

	/**
	 * @指定が正しいかチェックする.
	 *
	 * @param v
	 * @param no
	 * @return
	 */
	private static final boolean check(String v, int no) {
		// Returns true only when a character follows position no and it is an ASCII letter: "@a"
		// gives true, while "@1" and a final "@" give false.
		final int len = v.length();
		if (len <= (no + 1)) {
			return false;
		}
		final char c = v.charAt(no + 1);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return true;
		}
		return false;
	}

	/**
	 * ( や ) の直前がスペースでない場合にスペースを挿入する.
	 *
	 * @param v
	 * @return
	 */
	private static final String pushSpace(String v) {
		// Null or blank input gives "". Otherwise the trimmed text is copied with a space put
		// before each "(" or ")" outside quotes whose previous character is not a plain space, so
		// "f(x)" becomes "f (x )".
		if (v == null || (v = v.trim()).length() <= 0) {
			return "";
		}
		int cote = -1;
		char c;
		char b = 0;
		final int len = v.length();
		StringBuilder buf = new StringBuilder((int) (v.length() * 1.25f));
		for (int i = 0; i < len; i++) {
			c = v.charAt(i);
			if (cote != -1) {
				if (c == cote && (i != 0 && b != '\\' || i == 0)) {
					cote = -1;
				}
				buf.append(c);
			} else if ((c == '\'' || c == '"')
					&& (i == 0 || b != '\\')) {
				cote = c;
				buf.append(c);
			} else if (c == '(' || c == ')') {
				if (b != ' ') {
					buf.append(" ").append(c);
				} else {
					buf.append(c);
				}
			} else {
				buf.append(c);
			}
			b = c;
		}
		return buf.toString();
	}

}
