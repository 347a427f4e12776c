/*
 * Turns a template into JavaScript by scanning left to right for "<%" … "%>" pairs. Text between
 * pairs goes through pushText into write("...") calls, "<%=" bodies become write(expr);, and other
 * bodies pass through ConvertScript.convert followed by a newline. Each newline in the text ends a
 * write call with a real newline, so the script's line count follows the template's.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.ConvertScript;

/**
 * テンプレート解析.
 * <p>
 * テンプレート(HTMLなど)をJavaScriptに変換します.
 * </p>
 * <XMP>
 * テキスト           → write("テキスト");  (改行は位置を保つため改行のまま残します)
 * <%= 式 %>          → write(式);
 * <% スクリプト %>   → スクリプト(@name args は name ( args ); に変換)
 * </XMP>
 */
class TemplateScriptAnalysis {

	/** スクリプト開始. **/
	private static final String START = "<%";

	/** スクリプト終了. **/
	private static final String END = "%>";

	/** 出力処理名. **/
	private static final String WRITE = "write";

	/**
	 * コンストラクタ.
	 */
	private TemplateScriptAnalysis() {
	}

	/**
	 * テンプレートをスクリプトに変換.
	 *
	 * @param template
	 *            対象のテンプレートを設定します.
	 * @return String 変換後のスクリプトが返されます.
	 * @throws Exception
	 *             閉じられていないスクリプトがある場合.
	 */
	static String analysis(String template) throws Exception {
		StringBuilder buf = new StringBuilder(template.length() * 2);
		int pos = 0;
		int st;
		while ((st = template.indexOf(START, pos)) != -1) {
			pushText(buf, template.substring(pos, st));
			// The end marker is searched only after the start marker, so "<%>" is not closed by
			// its own '%'. There is no nesting: the first "%>" ends the block, even inside a
			// string in the code.
			int ed = template.indexOf(END, st + START.length());
			if (ed == -1) {
				throw new IllegalArgumentException("テンプレートの" + START + "が閉じられていません");
			}
			String code = template.substring(st + START.length(), ed);
			// Output mode needs '=' immediately after "<%"; "<% =x %>" is treated as script, not
			// as an expression.
			if (code.startsWith("=")) {
				buf.append(WRITE).append("(").append(code.substring(1)).append(");");
			} else {
				buf.append(ConvertScript.convert(code)).append("\n");
			}
			pos = ed + END.length();
		}
		pushText(buf, template.substring(pos));
		return buf.toString();
	}

	/**
	 * テキストを出力処理に変換.
	 *
	 * @param buf
	 *            出力先を設定します.
	 * @param text
	 *            対象のテキストを設定します.
	 */
	private static void pushText(StringBuilder buf, String text) {
		if (text.length() <= 0) {
			return;
		}
		buf.append(WRITE).append("(\"");
		final int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			// For example, text a, newline, b becomes write("a\n"); then a line break, then
			// write("b");. A newline at the very end of the text opens no new call.
			if (c == '\n') {
				// 改行は行位置を保つため、スクリプト上も改行する.
				buf.append("\\n\");\n");
				if (i + 1 < len) {
					buf.append(WRITE).append("(\"");
				}
				continue;
			} else if (c == '\\' || c == '"' || c == '\'' || c == '\r' || c == '\u2028' || c == '\u2029') {
				// 引用符と\は、ReadScriptPlusの引用判定に影響しないよう\\uXXXXで表す.
				buf.append(String.format("\\u%04x", (int) c));
				continue;
			}
			buf.append(c);
		}
		// When the text ends with a newline the newline branch has already closed the call, so
		// only other endings need the closing quote and parenthesis. len is at least 1 because
		// empty text returned early.
		if (text.charAt(len - 1) != '\n') {
			buf.append("\");");
		}
	}
}
