package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.ScriptDef;

/**
 * スクリプト情報(RPC).
 */
public class RpcScript extends AjaxScript {

	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 *            対象のパスを設定します.
	 * @param currentDirectory
	 *            カレントディレクトリパスを設定します.
	 */
	public RpcScript(final String path,
			final String currentDirectory) throws Exception {
		super("Rpc", path, currentDirectory);
	}
	
	/**
	 * スクリプトの種別を取得.
	 * 
	 * @return int スクリプトタイプが各種定数で格納されます.
	 */
	@Override
	public int getScriptType() {
		return ScriptDef.SCRIPT_TYPE_BY_RPC;
	}
}
