package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.util.FileUtil;

/**
 * スクリプト読み込み処理.
 * 
 * <XMP> スクリプト内の[catch]ブロックの先頭に、下記の処理を追加して例外処理に対応する.
 * 
 * [catch] {
 *   _isExitTo();
 * }
 * </XMP>
 */
public class ReadScriptPlus {

	/** コンストラクタ. **/
	private ReadScriptPlus() {
	}

	/** catch処理. **/
	private static final String[] CATCH_BY_EXIT = new String[] { "catch", "{",
			"_isExitTo();" };

	/**
	 * スクリプト変換.
	 * 
	 * @param comment
	 *            trueの場合、コメント削除などを行います.
	 * @param script
	 *            対象のスクリプトを設定します.
	 * @return String 変換後のスクリプトが返されます. 空の場合は 空文字列が返されます.
	 */
	public static final String convert(final boolean comment,
			final String script) throws Exception {
		// スクリプトが未定義の場合.
		if (script == null || script.trim().length() <= 0) {
			// Null or whitespace-only input returns "" before any scanning.
			return "";
		}

		// 文字列解析.
		String ret;
		if (comment) {
			ret = cutComment(script);
		} else {
			ret = script;
		}

		// Example: "try{a()}catch(e){b()}" becomes "try{a()}catch(e){_isExitTo();b()}".
		ret = add(ret, CATCH_BY_EXIT[0], CATCH_BY_EXIT[1], CATCH_BY_EXIT[2]);

		return ret;
	}

	/**
	 * コメント削除.
	 * 
	 * @param script
	 *            対象のスクリプトを設定します.
	 * @return String 変換後のスクリプトが返されます. 空の場合は 空文字列が返されます.
	 */
	protected static final String cutComment(String script)
			throws Exception {
		// スクリプトが未定義の場合.
		if (script == null || (script = script.trim()).length() <= 0) {
			return "";
		}

		StringBuffer buf = new StringBuffer();

		// コメント解析を行う.
		int len = script.length();
		int cote = -1;
		int commentType = -1;
		boolean esc = false; // 引用中で直前が[\\]によるエスケープの場合.
		for (int i = 0; i < len; i++) {
			// Quotes are tested only outside comments, so a quote inside a comment does not start
			// a string.
			char c = script.charAt(i);

			// 文字列引用中の場合.
			if (cote != -1) {
				// A backslash escapes only the character right after it, so "a\\" closes at its
				// final quote.
				if (c == cote && !esc) {
					cote = -1;
				}
				esc = !esc && c == '\\';
				buf.append(c);
			}
			// コメント中の場合.
			else if (commentType != -1) {
				// // コメントタイプの場合.
				if (commentType == 1) {
					// A // comment drops everything up to the line break, but the break itself is
					// kept, with "\r\n" copied as a pair, so line structure survives.
					if (c == '\n' || c == '\r') {
						if (c == '\r') {
							if (len > (i + 1) && script.charAt(i + 1) == '\n') {
								i++;
								buf.append("\r\n");
							} else {
								buf.append(c);
							}
						} else {
							buf.append(c);
						}
						commentType = -1;
					}
				}
				// /* [対象文字列] */型のコメントの場合.
				else if (commentType == 2) {
					if (c == '*' && len > (i + 1) && script.charAt(i + 1) == '/') {
						i++;
						commentType = -1;
					}
				}
			} else {
				// /*又は//のコメントチェック.
				if (c == '/') {
					// A '/' that is the last character cannot start a comment and is copied.
					if (len <= (i + 1)) {
						buf.append(c);
						continue;
					}
					char c2 = script.charAt(i + 1);
					// コメントタイプ2の場合.
					if (c2 == '*') {
						// The opening '/' is skipped by continue and is never copied. The next
						// character is then read while already in comment state.
						commentType = 2;
						continue;
					}
					// コメントタイプ1の場合.
					else if (c2 == '/') {
						commentType = 1;
						continue;
					}
				}
				// 文字の引用チェック.
				else if (c == '\'' || c == '"') {
					// A '/' not followed by '*' or '/', such as a division sign, falls through to
					// the append below.
					cote = c & 0xffff;
				}
				buf.append(c);
				continue;
			}
		}

		return buf.toString();
	}

	/**
	 * 文字列引用外で[main]の後に続く[sub]を見つけた位置の直後に[inc]を追記します.
	 * 
	 * @param script
	 *            対象の変換スクリプトを設定します.
	 * @param main
	 *            メインとなる文字列を設定します.
	 * @param sub
	 *            メインの後に続くキーとなる文字列を設定します. nullの場合、メインの直後に追記されます.
	 * @param inc
	 *            追記文字を設定します.
	 * @return String 変換後のスクリプトが返されます. 空の場合は 空文字列が返されます.
	 */
	private static final String add(String script, final String main,
			final String sub, final String inc) throws Exception {
		// スクリプトが未定義の場合.
		if (script == null || (script = script.trim()).length() <= 0) {
			return "";
		}

		StringBuffer buf = new StringBuffer();

		int len = script.length();
		// startPos counts how many characters of main (or, once target is set, of sub) have
		// matched so far, or is -1 when no match is in progress.
		int cote = -1; // 引用中のクォーテーション文字.
		int startPos = -1; // 解析中の先頭の場合の位置.
		boolean target = false; // メインターゲットを見つけた場合.

		final char[] mainChars = main.toCharArray();
		char[] subChars = null;
		// An empty sub is treated like null, so inc is placed right after main.
		if (sub != null && sub.length() > 0) {
			subChars = sub.toCharArray();
		}

		int bef = -1;
		boolean esc = false; // 引用中で直前が[\\]によるエスケープの場合.
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				// Before index 0 bef stays -1, and its char cast is not an identifier character,
				// so main can match at the very start of the script.
				bef = script.charAt(i - 1);
			}
			char c = script.charAt(i);

			// 文字列引用中の場合.
			if (cote != -1) {
				if (c == cote && !esc) {
					cote = -1;
				}
				esc = !esc && c == '\\';
				buf.append(c);
				// Any quoted character resets the partial match, so a keyword inside a string
				// never matches.
				startPos = -1;
				continue;
			}
			// 対象のキーを見つけた場合.
			else if (target) {

				// サブが存在しない場合は、inc で閉じる.
				if (subChars == null) {
					// With no sub, inc goes in before the character that follows main.
					buf.append(inc);
					buf.append(c);
					startPos = -1;
					target = false;
					continue;

				}
				// クォーテーションの場合は文字列引用開始.
				else if (c == '\'' || c == '"') {
					// While waiting for sub, quoted text is still skipped, so a "{" inside a
					// string does not receive inc.
					cote = c & 0xffff;
					buf.append(c);
					startPos = -1;
					continue;
				} else if (startPos == -1) {
					if (subChars[0] == c) {
						startPos = 1;
						if (startPos >= subChars.length) {
							buf.append(c);
							// For the one-character sub "{", the first brace after catch matches
							// here: the brace is copied and inc is written right after it.
							buf.append(inc);
							startPos = -1;
							target = false;
							continue;
						}
					}
				} else if (subChars[startPos] == c) {
					startPos++;
					if (startPos >= subChars.length) {
						buf.append(c);
						buf.append(inc);
						startPos = -1;
						target = false;
						continue;
					}
				} else {
					// A mismatch resets the partial match without testing the current character as
					// a new start.
					startPos = -1;
				}
				buf.append(c);
				continue;

			}
			// クォーテーションチェック.
			else if (c == '\'' || c == '"') {
				cote = c & 0xffff;
				buf.append(c);
				startPos = -1;
				continue;
			} else if (startPos == -1) {
				// Matching starts only at a word boundary, so an identifier such as "mycatch"
				// does not arm the insertion.
				if (mainChars[0] == c && !Character.isJavaIdentifierPart((char) bef)) {
					startPos = 1;
					if (startPos >= mainChars.length) {
						startPos = -1;
						target = true;
					}
				}
			} else if (mainChars[startPos] == c) {
				startPos++;
				if (startPos >= mainChars.length) {
					startPos = -1;
					// A full match arms the insertion only if the next character is not an
					// identifier part, so "catchAll" does not arm it while "catch(" does. After
					// one insertion target returns to false, and the next catch must be found
					// again.
					target = i + 1 >= len || !Character.isJavaIdentifierPart(script.charAt(i + 1));
				}
			} else {
				startPos = -1;
			}
			buf.append(c);
		}

		return buf.toString();
	}

	public static final void main(String[] args) throws Exception {
		// args[0] names the input file, and the converted text is written to the same name with
		// ".next" appended.
		String c = FileUtil.getFileByString(args[0], "UTF8");
		c = convert(true, c);
		FileUtil.setFileByString(args[0] + ".next", true, c, "UTF8");
	}
}
