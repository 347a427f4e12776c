/*
 * Defines the Ajax script type, which loads ".ms" files under "application/" through
 * AbstractScript, puts three lines in front of each that set up scriptMemorys, params from the
 * query and sessions, and adds no footer.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.ScriptDef;

/**
 * スクリプト情報.
 */
public class AjaxScript extends AbstractScript {

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private AjaxScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 *            対象のパスを設定します.
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	public AjaxScript(final String path,
			final String currentDirectory) throws Exception {
		create("Ajax", "application/", path, currentDirectory);
	}

	/**
	 * コンストラクタ(同じヘッダを使うスクリプト用).
	 * 
	 * @param type
	 *            スクリプトの種別名を設定します.
	 * @param path
	 *            対象のパスを設定します.
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	protected AjaxScript(final String type, final String path,
			final String currentDirectory) throws Exception {
		// Lets a subclass reuse the Ajax base directory and header while its own type name appears
		// in error messages.
		create(type, "application/", path, currentDirectory);
	}
	
	/**
	 * スクリプトの種別を取得.
	 * 
	 * @return int スクリプトタイプが各種定数で格納されます.
	 */
	@Override
	public int getScriptType() {
		return ScriptDef.SCRIPT_TYPE_BY_AJAX;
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
