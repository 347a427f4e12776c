/*
 * Compiles a script source once with a javax.script engine and evaluates the compiled form on each
 * call. The constructor looks up the engine by name and requires it to be both Invocable and
 * Compilable before compiling. execution fills the context's engine-scope bindings first with the
 * caller's parameters, then with fixed entries, then with defaults registered through putDefault,
 * so a later entry replaces an earlier one that has the same key. eval runs the compiled script
 * against a context the caller prepared, without adding any bindings.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import java.io.IOException;
import java.util.HashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.engine.script.ExecutionScript;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.manager.GlobalManager;

/**
 * スクリプト情報.
 */
class ExecutionScriptImpl implements ExecutionScript {
	
	// マネージャ.
	private static final String MANAGER = "_$$seltanex_comet_manager";
	
	// スクリプト内LOG項目.
	private static final String KEY_LOG = "log";
	
	// スクリプト内エンジン項目.
	private static final String ENGINE = "_$script$engine";
	
	// スクリプト内コンテキスト項目.
	private static final String CTX = "_$script$context";
	
	/** ログインスタンス. **/
	private static final Log LOG=LogFactory.getLog(ExecutionScript.class);
	
	/** スクリプトコマンド. **/
	private String command = null;
	
	/** コンパイルスクリプト. **/
	private CompiledScript comp = null;
	
	/** スクリプト種別. **/
	private int scriptDataType = -1;
	
	/** スクリプト名. **/
	private String scriptName = null;
	
	/** デフォルトパラメータ. **/
	private HashMap<String, Object> defaultParams = null;
	
	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private ExecutionScriptImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param command
	 *            command名を設定します.
	 * @param scriptDataType
	 *            スクリプトデータのタイプ.
	 * @param name
	 *            スクリプト名を設定します(Traceバックに記録されます).
	 * @param script
	 *            ロード対象のスクリプトを設定します.
	 */
	public ExecutionScriptImpl(final String command, final int scriptDataType,
			final String name, final String script) throws Exception {
		// Each instance builds its own manager and engine; the compiled script keeps that engine,
		// which execution passes on through comp.getEngine.
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName(command);
		// コマンドが存在しない場合.
		if (engine == null) {
			throw new IOException("指定スクリプト識別子["
					+ command + "]は存在しません");
		// Invocableがサポートされていない場合.
		} else if (!(engine instanceof Invocable)) {
			throw new IOException("指定スクリプト識別子["
					+ command + "]は、Invocableがサポートしていません");
		// Compilableがサポートされていない場合.
		} else if(!(engine instanceof Compilable)) {
			throw new IOException("指定スクリプト識別子["
					+ command + "]は、Compilableがサポートしていません");
		}
		// スクリプトエンジンの情報を登録.
		Compilable compilable = (Compilable) engine;
		// TraceBackのファイル名を設定.
		engine.put("javax.script.filename", name);
		this.comp = compilable.compile(script);
		this.command = command;
		this.scriptName = name;
		this.scriptDataType = scriptDataType;
	}
	
	@Override
	protected void finalize() throws Exception {
	}
	
	/**
	 * スクリプトの実行.
	 * 
	 * @param ctx
	 *            スクリプトコンテキストを設定します.
	 * @return Object 実行結果が格納されます.
	 */
	public Object eval(final ScriptContext ctx) throws Exception {
		// A null context is rejected here, while execution creates one instead.
		if(ctx == null) {
			throw new IllegalArgumentException("ScriptContextが未設定です");
		}
		return comp.eval(ctx);
	}

	/**
	 * スクリプトの実行.
	 * 
	 * @param params
	 *            入力パラメータを設定します(不要な場合はnullを設定する).
	 * @return Object 実行結果が格納されます.
	 */
	public Object execution(final HashMap<String, Object> params)
			throws Exception {
		return execution(null, params);
	}
	
	/**
	 * スクリプトの実行.
	 * 
	 * @param ctx
	 *            スクリプトコンテキストを設定します.
	 * @param params
	 *            入力パラメータを設定します(不要な場合はnullを設定する).
	 * @return Object 実行結果が格納されます.
	 */
	public Object execution(ScriptContext ctx, final HashMap<String, Object> params)
			throws Exception {
		if(ctx == null) {
			// A fresh SimpleScriptContext starts with empty engine-scope bindings, so the script
			// sees only the values put in below.
			ctx = new SimpleScriptContext();
		}
		// Values are written straight into the context's bindings, so with a caller context they
		// stay there after the call.
		Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
		putParams(params, bindings);
		putObject(scriptDataType, command, scriptName, comp.getEngine(), defaultParams, ctx, bindings);
		return comp.eval(ctx);
	}

	public String getCommand() {
		return command;
	}

	public int getScriptDataType() {
		return scriptDataType;
	}

	public String getScriptName() {
		return scriptName;
	}
	
	/**
	 * 追加Objectを設定.
	 * 
	 * @param key
	 *            キーを設定します.
	 * @param value
	 *            Objectを設定します.
	 */
	public void putDefault(String key, Object value) {
		// Null keys or values are skipped; the map is only created on the first valid put, and a
		// repeated key replaces the earlier value.
		if(key == null || value == null) {
			return;
		}
		if(defaultParams == null) {
			defaultParams = new HashMap<String, Object>();
		}
		defaultParams.put(key, value);
	}
	
	/**
	 * パラメータ情報を格納.
	 * 
	 * @param scriptDataType
	 *            スクリプトデータの種別を設定します.
	 * @param command
	 *            スクリプトコマンドを設定します(js等).
	 * @param name
	 *            スクリプトの名前を設定します.
	 * @param engine
	 *            スクリプトエンジンを設定します.
	 * @param defaultParams
	 *            デフォルトパラメータを設定します.
	 * @param ctx
	 *            スクリプトコンテキストを設定します.
	 * @param bindings
	 *            スクリプトバインディングを設定します.
	 */
	private static final void putObject(final int scriptDataType, final String command,
			final String name, final ScriptEngine engine, final HashMap<String, Object> defaultParams,
			final ScriptContext ctx, final Bindings bindings) {
		// The fixed names are written after the request parameters, so a parameter with one of
		// these keys is replaced.
		bindings.put("_$current$name", name);
		bindings.put("__$detail$script", ScriptDef.getTypeByString(scriptDataType));
		bindings.put(MANAGER, GlobalManager.getInstance());
		bindings.put(KEY_LOG, LOG);
		bindings.put(CTX, ctx);
		bindings.put(ENGINE, engine);
		// デフォルトパラメータを格納.
		if(defaultParams != null) {
			// Defaults come last, so a default with the same key as a fixed entry or a request
			// parameter wins.
			Object[] objs = defaultParams.keySet().toArray();
			if(objs != null && objs.length > 0) {
				for(int i = 0; i < objs.length; i ++) {
					String k = (String)objs[i];
					bindings.put(k, defaultParams.get(k));
				}
				objs = null;
			}
		}
	}
	
	/**
	 * リクエストパラメータを格納.
	 * 
	 * @param params
	 *            対象のリクエストパラメータを設定します.
	 * @param bindings
	 *            javascriptのBindingsを設定します.
	 */
	private static final void putParams(final HashMap<String, Object> params,
			final Bindings bindings) {
		int len;
		// len is taken once from the map; null or empty input adds nothing.
		if (params == null || (len = params.size()) <= 0) {
			return;
		}
		Object[] objs = params.keySet().toArray();
		for (int i = 0; i < len; i++) {
			// Each key is cast to String and its value is copied into the bindings as it is.
			bindings.put((String) objs[i], params.get(objs[i]));
		}
		objs = null;
	}

}
