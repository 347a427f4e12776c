/*
 * Checked exception that copies a ScriptException's message and keeps it as the cause.
 */
package org.seltanex.comet.httpd.engine.script;

import javax.script.ScriptException;

/**
 * スクリプト実行時のエラー例外.
 */
public class BaseScriptException extends Exception {
	private static final long serialVersionUID = -3022371416574620917L;

	/**
	 * コンストラクタ.
	 *
	 * @param e
	 *            スクリプト実行時の例外を設定します.
	 */
	public BaseScriptException(ScriptException e) {
		super(e.getMessage(), e);
	}
}
