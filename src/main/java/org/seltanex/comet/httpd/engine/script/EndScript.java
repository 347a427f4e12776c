package org.seltanex.comet.httpd.engine.script;

import javax.script.ScriptContext;
import javax.script.ScriptException;

/**
 * スクリプトの終了(_exit)処理.
 * <p>
 * JavaScriptの_exit(value)はexitで結果をBindingsに記録し、EndScriptExceptionでスクリプトを止めます.<br>
 * Rhinoのjavax.scriptはScriptExceptionに原因を残さないため、例外のメッセージで終了を判別します.
 * </p>
 */
public class EndScript {

	/** 終了結果を記録するBindings名. **/
	private static final String END_RESULT = "_$script$end_result";

	/** 終了例外の識別文字. **/
	private static final String END_MARK = EndScriptException.class.getName();

	/**
	 * コンストラクタ.
	 */
	private EndScript() {
	}

	/**
	 * スクリプトを終了.
	 *
	 * @param ctx
	 *            対象のスクリプトコンテキストを設定します.
	 * @param result
	 *            終了結果を設定します.
	 * @throws EndScriptException
	 *             スクリプトを止める例外.
	 */
	public static void exit(ScriptContext ctx, Object result) throws EndScriptException {
		// The result is wrapped in a one-element array, so even a null result marks the script as
		// ended for exitTo().
		ctx.getBindings(ScriptContext.ENGINE_SCOPE).put(END_RESULT, new Object[] { result });
		// isEndScript() recognizes this stop by END_MARK in the message of the ScriptException
		// that wraps it.
		throw new EndScriptException();
	}

	/**
	 * 転送・リダイレクトなどの種別付きでスクリプトを終了.
	 *
	 * @param ctx
	 *            対象のスクリプトコンテキストを設定します.
	 * @param type
	 *            種別(ScriptDef.SCRIPT_RESULT_...)を設定します.
	 * @param value
	 *            転送先などを設定します.
	 * @throws EndScriptException
	 *             スクリプトを止める例外.
	 */
	public static void exit(ScriptContext ctx, String type, String value) throws EndScriptException {
		// A typed exit is stored as String[]{type, value}, and getEndByResult returns it as is.
		exit(ctx, new String[] { type, value });
	}

	/**
	 * 終了処理中の場合は、再度スクリプトを止める(catch句の先頭で呼ばれます).
	 *
	 * @param ctx
	 *            対象のスクリプトコンテキストを設定します.
	 * @throws EndScriptException
	 *             終了処理中の場合.
	 */
	public static void exitTo(ScriptContext ctx) throws EndScriptException {
		// The end marker stays in the bindings, so every catch block that calls this rethrows, and
		// a script cannot swallow _exit.
		if (ctx != null && ctx.getBindings(ScriptContext.ENGINE_SCOPE).get(END_RESULT) != null) {
			throw new EndScriptException();
		}
	}

	/**
	 * スクリプト例外が終了処理によるものかチェック.
	 *
	 * @param e
	 *            対象のスクリプト例外を設定します.
	 * @return boolean [true]の場合、終了処理です.
	 */
	public static boolean isEndScript(ScriptException e) {
		// The check is a substring match on the message. A null exception or a null message gives
		// false.
		return e != null && e.getMessage() != null && e.getMessage().indexOf(END_MARK) != -1;
	}

	/**
	 * 終了結果を取得.
	 *
	 * @param ctx
	 *            対象のスクリプトコンテキストを設定します.
	 * @return Object 終了結果が返されます. 種別付きの場合はString[]{種別, 値}が返されます.
	 */
	public static Object getEndByResult(ScriptContext ctx) {
		Object o = ctx.getBindings(ScriptContext.ENGINE_SCOPE).get(END_RESULT);
		if (o instanceof Object[]) {
			// Returns null when the script ended without _exit.
			return ((Object[]) o)[0];
		}
		return null;
	}
}
