package org.seltanex.comet.httpd.engine.script;

import java.util.HashMap;

import javax.script.ScriptContext;

/**
 * スクリプト実行保持.
 */
public interface ExecutionScript {
	/**
	 * スクリプトの実行タイプを取得する.
	 *
	 * @return int スクリプトの実行種別情報を取得します.
	 */
	public int getScriptDataType();

	/**
	 * スクリプト用コマンドを取得する.
	 *
	 * @return String スクリプトのバインド文字列を出力します.
	 */
	public String getCommand();

	/**
	 * スクリプト名を取得する.
	 *
	 * @return String スクリプト名を出力します.
	 */
	public String getScriptName();

	/**
	 * 評価処理.
	 *
	 * @param ctx 評価を行う時のコンテキスト情報を設定します.
	 * @return Object 評価結果を取得します.
	 * @throws Exception
	 */
	public Object eval(ScriptContext ctx)
			throws Exception;

	/**
	 * 実行処理.
	 *
	 * @param arg 実行時の引数を設定します.
	 * @return Object 実行後の結果が取得されます.
	 * @throws Exception
	 */
	public Object execution(HashMap<String, Object> arg)
			throws Exception;

	/**
	 * 実行処理.
	 *
	 * @param ctx 実行時のコンテキスト情報を設定します.
	 * @param arg 実行時の引数を設定します.
	 * @return Object 実行後の結果が取得されます.
	 * @throws Exception
	 */
	public Object execution(ScriptContext ctx, HashMap<String, Object> arg)
			throws Exception;

	/**
	 * 初期デフォルトパラメータを出力.
	 * 
	 * @param key
	 * @param value
	 */
	public void putDefault(String key, Object value);
}
