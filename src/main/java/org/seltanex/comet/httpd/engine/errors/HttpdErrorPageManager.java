/*
 * Builds the HTML error page for an HTTP status. getPage returns errors/<status>.html under the
 * work directory, read as UTF-8, when that file exists, and otherwise a minimal page built from
 * the status and its message.
 */
package org.seltanex.comet.httpd.engine.errors;

import org.seltanex.comet.httpd.HttpdErrorDef;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.util.FileUtil;

/**
 * エラーページ管理.
 * <p>
 * ステータスごとのページは[ワークディレクトリ]/errors/[ステータス].htmlです.<br>
 * ファイルが無い場合は、ステータスとメッセージだけのページになります.
 * </p>
 */
public class HttpdErrorPageManager {
	// エラーページのディレクトリ.
	private String errorDirectory = null;

	/**
	 * コンストラクタ.
	 *
	 * @param workPath
	 *            ワークディレクトリを設定します.
	 * @throws Exception
	 */
	public HttpdErrorPageManager(String workPath) throws Exception {
		// The work path goes through ScriptDef.trimCurrentDirectory before "errors/" is appended;
		// getPage later adds, for example, "404.html".
		errorDirectory = ScriptDef.trimCurrentDirectory(workPath) + "errors/";
	}

	/**
	 * ステータスのエラーページを取得.
	 *
	 * @param state
	 *            HTTPステータスを設定します.
	 * @return String エラーページ(HTML)が返されます.
	 * @throws Exception
	 */
	public String getPage(int state) throws Exception {
		String name = errorDirectory + state + ".html";
		if (FileUtil.isFileExists(name)) {
			return FileUtil.getFileByString(name, "UTF8");
		}
		// For 404 the title is "404 " followed by convertErrorMessage(404), and it is used in both
		// <title> and <h1>.
		String title = state + " " + HttpdErrorDef.convertErrorMessage(state);
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>";
	}
}
