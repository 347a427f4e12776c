package org.seltanex.comet.httpd.engine.script;

/**
 * 変換後のスクリプトソース.
 */
public class SrcScript {

	/** スクリプトソース. **/
	private final String script;

	/**
	 * コンストラクタ.
	 *
	 * @param script
	 *            変換後のスクリプトソースを設定します.
	 */
	public SrcScript(String script) {
		// The field is final, so an instance always returns the source it was built with.
		this.script = script;
	}

	/**
	 * スクリプトソースを取得.
	 *
	 * @return String スクリプトソースが返されます.
	 */
	public String getScript() {
		return script;
	}
}
