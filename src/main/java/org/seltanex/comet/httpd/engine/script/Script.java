package org.seltanex.comet.httpd.engine.script;

/**
 * One script source. CHARSET is the encoding getScriptByResource reads resources with.
 */
public interface Script {
	// スクリプトの文字コード.
	public static final String CHARSET = "UTF8";

	/**
	 * スクリプトかチェック. このチェックは事前にチェックしとく.
	 *
	 * @return
	 */
	public boolean isScript();

	/**
	 * スクリプトのタイプを取得する. ScriptDef.SCRIPT_TYPE_ ....
	 *
	 * @return
	 */
	public int getScriptType();

	/**
	 * コンテンツ情報を取得する. スクリプト情報の場合はスクリプトのパスおよびスクリプト名を取得します.
	 *
	 * @return
	 */
	public String getPath();

	/**
	 * スクリプト名を取得する. ここでは拡張子を含めた値が取得されます.
	 *
	 * @return
	 */
	public String getScriptName();

	/**
	 * スクリプトソースを取得する.
	 *
	 * @return
	 */
	public SrcScript getSrcScript();

	/**
	 * 実行スクリプトを取得する.
	 *
	 * @return
	 */
	public ExecutionScript getScript() throws Exception;

}
