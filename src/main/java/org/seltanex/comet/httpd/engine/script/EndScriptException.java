/*
 * Package-private checked exception with no message or cause.
 */
package org.seltanex.comet.httpd.engine.script;

/**
 * スクリプト処理を止める時の例外.
 */
class EndScriptException extends Exception {
	private static final long serialVersionUID = 6550218155255562199L;

	public EndScriptException() {
	}
}
