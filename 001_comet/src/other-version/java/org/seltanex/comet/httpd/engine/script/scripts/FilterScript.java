/*
 * Defines a filter script on top of AbstractScript. The constructor passes the label "Filter", the
 * "application/" folder, the name and the directory to create, and the two hooks supply the text
 * placed around the script.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.ScriptDef;

/**
 * フィルタースクリプト.
 * 
 * 
 */
public class FilterScript extends AbstractScript {

	/**
	 * コンストラクタ.
	 */
	private FilterScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 *            スクリプト名を設定します.
	 * @param currentDirectory
	 *            カレントディレクトリを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public FilterScript(String name, String currentDirectory) throws Exception {
		create("Filter", "application/", name, currentDirectory);
	}

	@Override
	public int getScriptType() {
		return ScriptDef.SCRIPT_TYPE_BY_FILTER;
	}

	@Override
	protected String addHeaderScript() throws Exception {
		StringBuilder buf = new StringBuilder();

		// [変数]
		buf.append("scriptMemorys = Bindings() ;" + "\n");
		// Declares params and sessions for the script body. No footer text is supplied, since
		// addFooterScript returns null.
		buf.append("var params = jmap(_$script$query); "
				+ "var sessions = sessionMap();" + "\n");

		return buf.toString();
	}

	@Override
	protected String addFooterScript() throws Exception {
		return null;
	}
}
