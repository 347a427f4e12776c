/*
 * Defines the Controller script type: it loads a ".ms" file under "application/" through
 * AbstractScript, puts the standard three header lines in front, and adds a forwardMHTML call
 * whose argument is derived from the file name.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.util.FileUtil;

/**
 * スクリプト情報.
 */
public class ControllerScript extends AbstractScript {
	
	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private ControllerScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 *            スクリプトのパス(拡張子を除いた「パス」@「Controller」まで)を設定します. <br>
	 *            例えば[/test/aController.ms]の場合は、[test/aController]を設定します.
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	public ControllerScript(final String path,
			final String currentDirectory) throws Exception {
		create("Controller", "application/", path, currentDirectory);
	}
	
	/**
	 * スクリプトの種別を取得.
	 * 
	 * @return int スクリプトタイプが各種定数で格納されます.
	 */
	@Override
	public int getScriptType() {
		return ScriptDef.SCRIPT_TYPE_BY_CONTROLLER;
	}
	
	@Override
	protected String addHeaderScript() throws Exception {
		return "scriptMemorys = Bindings() ;\n"
			+ "var params = jmap(_$script$query);\n"
			+ "var sessions = sessionMap();\n";
	}

	@Override
	protected String addFooterScript() throws Exception {
		// スクリプトフッタ追記.
		// Controllerの部分を削除.
		String fname = FileUtil.getFileName(path);
		// dir is the part of path before the file name, found by cutting the file name's length
		// from the end.
		String dir = path.substring(0, path.length() -
			fname.length());
		// lastIndexOf cuts at the last "Controller"; if FileUtil.getFileName gives "aController"
		// for path "test/aController", then dir is "test/", p is 1 and the footer becomes
		// forwardMHTML("test/a"). A name without "Controller" gets no footer.
		int p = fname.lastIndexOf("Controller");
		if (p == -1) {
			return null;
		} else {
			fname = fname.substring(0, p);
		}
		// View項目を強制追加.
		return "\n forwardMHTML(\""+dir+fname+"\");\n";
	}
	
}
