package org.seltanex.comet.httpd.engine.comet;

/**
 * コメットパラメータプラス情報.
 *
 */
class CometParamPlus {
	/** groupId. **/
	public String groupId = null;
	/** 引数データ. **/
	public Object args = null;
	/** Cometオブジェクト. **/
	public Comet comet = null;
}
