/*
 * Defines the Filter script type, loaded from "application/" through AbstractScript with the
 * standard three header lines and no footer.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.ScriptDef;

/**
 * スクリプト情報.
 */
public class FilterScript extends AbstractScript {

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private FilterScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 *            対象のパスを設定します.
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	public FilterScript(final String path,
			final String currentDirectory) throws Exception {
		// Errors from create carry the type name "Filter" and use status 404.
		create("Filter", "application/", path, currentDirectory);
	}
	
	/**
	 * スクリプトの種別を取得.
	 * 
	 * @return int スクリプトタイプが各種定数で格納されます.
	 */
	@Override
	public int getScriptType() {
		return ScriptDef.SCRIPT_TYPE_BY_FILTER;
	}
	
	@Override
	protected String addHeaderScript() throws Exception {
		return "scriptMemorys = Bindings() ;\n"
			+ "var params = jmap(_$script$query);\n"
			+ "var sessions = sessionMap();\n";
	}

	@Override
	protected String addFooterScript() throws Exception {
		return null;
	}
	
}
