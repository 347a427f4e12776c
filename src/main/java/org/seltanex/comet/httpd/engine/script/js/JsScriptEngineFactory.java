/*
 * Exposes Rhino under the names "js" and "JS". It delegates to a RhinoScriptEngineFactory for
 * everything except the engine name, the name list and the ENGINE and NAME parameters, which all
 * report "js". getScriptEngine returns Rhino's engine only after evaluating an empty script on it
 * once, and a failure there is thrown as an IllegalStateException wrapping the ScriptException.
 */
package org.seltanex.comet.httpd.engine.script.js;

import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import org.mozilla.javascript.engine.RhinoScriptEngineFactory;

/**
 * スクリプトエンジン名"js"で利用するJavaScriptエンジン(Rhino)の工場.
 * <p>
 * RhinoはJavaScriptを"rhino","javascript"などの名前で登録するため、"js"の名前で同じエンジンを返します.<br>
 * ScriptEngineManagerは工場をエンジン名で区別するので、エンジン名はRhinoと異なる名前を返します.
 * </p>
 */
public class JsScriptEngineFactory implements ScriptEngineFactory {

	/** エンジン名. **/
	private static final String ENGINE_NAME = "js";

	/** 利用名. **/
	private static final List<String> NAMES = List.of("js", "JS");

	/** 委譲先のRhinoの工場. **/
	private final RhinoScriptEngineFactory rhino = new RhinoScriptEngineFactory();

	@Override
	public String getEngineName() {
		return ENGINE_NAME;
	}

	@Override
	public String getEngineVersion() {
		return rhino.getEngineVersion();
	}

	@Override
	public List<String> getExtensions() {
		return rhino.getExtensions();
	}

	@Override
	public List<String> getMimeTypes() {
		return rhino.getMimeTypes();
	}

	@Override
	public List<String> getNames() {
		// NAMES comes from List.of, so it is immutable and callers cannot change the names this
		// factory reports.
		return NAMES;
	}

	@Override
	public String getLanguageName() {
		return rhino.getLanguageName();
	}

	@Override
	public String getLanguageVersion() {
		return rhino.getLanguageVersion();
	}

	@Override
	public Object getParameter(String key) {
		// ENGINE and NAME are overridden so that getParameter agrees with getEngineName. All other
		// keys are answered by Rhino.
		if (ScriptEngine.ENGINE.equals(key) || ScriptEngine.NAME.equals(key)) {
			return ENGINE_NAME;
		}
		return rhino.getParameter(key);
	}

	@Override
	public String getMethodCallSyntax(String obj, String m, String... args) {
		return rhino.getMethodCallSyntax(obj, m, args);
	}

	@Override
	public String getOutputStatement(String toDisplay) {
		return rhino.getOutputStatement(toDisplay);
	}

	@Override
	public String getProgram(String... statements) {
		return rhino.getProgram(statements);
	}

	@Override
	public ScriptEngine getScriptEngine() {
		ScriptEngine engine = rhino.getScriptEngine();
		// Rhinoはトップレベルスコープを同期なしで初回実行時に作るため、複数スレッドで使う前に一度作らせる.
		try {
			engine.eval("");
		} catch (ScriptException e) {
			// The checked ScriptException is wrapped because the getScriptEngine signature cannot
			// throw it.
			throw new IllegalStateException(e);
		}
		return engine;
	}
}
