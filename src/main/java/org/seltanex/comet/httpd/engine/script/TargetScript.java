/*
 * Resolves a request path to a cached Script and runs it once per call to execution against a
 * fresh SimpleScriptContext. The constructor splits the trimmed path into a directory part and a
 * script name, strips a trailing ".ms", and asks the WebAppScriptFactory registered in
 * GlobalManager for the script. execution then attaches the cached scripts, binds the BaseModel,
 * path, header, session and query, and runs the script. It commits or rolls back the BaseModel
 * depending on the outcome, treating an EndScript exception as normal completion. getScriptContext
 * and getResult return what the last execution left behind.
 */
package org.seltanex.comet.httpd.engine.script;

import java.util.HashMap;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.HttpdParams;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * ターゲットとなるスクリプト処理.
 */
public class TargetScript {
	// ロガー.
	private static final Log LOG =
		LogFactory.getLog(TargetScript.class);

	// ScriptContext.
	private ScriptContext context = null;

	// スクリプト本体.
	private Script script = null;

	// httpdRequest.
	private HttpdRequest request = null;

	// パス.
	private String path = null;

	// アクセス名.
	private String accessName = null;

	// 実行結果.
	private Object result = null;

	// アクセス開始時間.
	private long accessTime = -1L;

	// コンストラクタ.
	@SuppressWarnings("unused")
	private TargetScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param path 対象パスを設定します.
	 * @param request リクエストを設定します.
	 * @exception Exception 例外.
	 */
	public TargetScript(String path, HttpdRequest request) throws Exception {
		// 必ず有効なhttpRequestが指定されていること.
		if(request == null) {
			// A missing request is rejected with status 400 before the clock starts or any script
			// is looked up.
			throw new HttpdStateException(400, "不正なリクエストを受信しました");
		}

		// 開始時間.
		accessTime = System.currentTimeMillis();

		// ウェブアプリケーション用のスクリプトManagerを取得.
		WebAppScriptFactory factory = getFactory();

		// pathをトリムして、ファイル名と、ファイルのみのpathを取得する.
		// またファイル名の最後が「.ms」の場合は除外する.
		path = path.trim();
		// If getFileName returns "list.ms" for "/app/user/list.ms", path becomes "/app/user/",
		// name becomes "list", and accessName becomes "/app/user/list".
		String name = FileUtil.getFileName(path);
		// This relies on the file name being the tail of the trimmed path, so cutting its length
		// off leaves the directory part with its trailing separator.
		path = path.substring(0, path.length() - name.length());

		// スクリプトファイルの最後が「.ms」の場合は除外.
		if (name.indexOf(".") != -1 && name.endsWith(".ms")) {
			// The extension is dropped so the lookup key has the same form whether or not the
			// caller wrote ".ms".
			name = name.substring(0, name.length() - ".ms".length());
		}

		// アプリケーション情報を取得.
		Script script = factory.getApplication(path + name);
		// A null lookup becomes a 500 error that names the combined path.
		if (script == null) {
			throw new HttpdStateException(500, "対象パス[" + path + name + "]"
					+ "スクリプトの読み込みに失敗しました");
		}

		// 値を設定.
		this.context = null;
		// Fields are assigned only after the lookup succeeded, and the context stays null until
		// execution creates one.
		this.script = script;
		this.request = request;
		this.path = path;
		this.accessName = path + name;
	}

	/** ファイナライズ. **/
	@Override
	protected void finalize() throws Exception {
		// Clears every reference the instance holds.
		accessTime = -1L;
		context = null;
		script = null;
		request = null;
		path = null;
		result = null;
		accessName = null;
	}

	/**
	 * スクリプトを実行.
	 * 
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Object execution(HashMap<String, Object> params) throws Exception {
		// A new BaseModelImpl is built on each call, and its isCreate flag decides whether commit,
		// rollback and close apply at all.
		Object ret = null;
		BaseModel baseModel = new BaseModelImpl();

		// パラメータが設定されていない場合は作成する.
		if(params == null) {
			// A null params becomes an empty map so the type marker can always be added; a map
			// passed in by the caller is changed in place.
			params = new HashMap<String, Object>();
		}

		// scriptタイプを設定.
		params.put("__$type$script", "script");

		// The order is fixed: cached scripts go into the new context first, then the request
		// bindings, then the directory bindings, and only then does the script run against that
		// context.
		try {
			// スクリプトコンテキストを作成.
			context = new SimpleScriptContext();

			// スクリプトをロードする.
			CacheScriptManager.getInstance().script(context);

			// コンテキストを作成.
			createContext(context, baseModel);

			// ディレクトリ情報をBindingsに設定.
			ScriptDef.setDirectoryByBindings(context);

			// スクリプトを実行.
			ret = script.getScript().execution(context, params);

			// commit.
			if(baseModel.isCreate()) {
				// Commits only when the script actually created the model's underlying state.
				baseModel.commit();
			}
		}
		catch(ScriptException sc) {
			// 例外発生字の処理.
			// ScriptExceptionがEndScriptの例外の場合は、正常処理とする.
			if (EndScript.isEndScript(sc) == false) {
				// 例外発生の場合は、ロールバック実行.
				if(baseModel.isCreate()) {
					// A failed rollback is swallowed, so the caller sees the original
					// ScriptException wrapped in BaseScriptException.
					try{baseModel.rollback();}catch(Exception ee){}
				}

				// スクリプト例外.
				throw new BaseScriptException(sc);
			} else {
				// 実行内容を復元.
				ret = EndScript.getEndByResult(context);
				// commit.
				if(baseModel.isCreate()) {
					baseModel.commit();
				}
			}
		}
		catch(Exception e) {
			// 例外発生の場合は、ロールバック実行.
			if(baseModel.isCreate()) {
				// Any other failure also rolls back, then is rethrown unchanged.
				try{baseModel.rollback();}catch(Exception ee){}
			}

			// 例外返却.
			throw e;
		}
		finally {
			// Runs on success, on EndScript and on every failure; close errors are ignored so they
			// cannot hide the original outcome.
			if(baseModel.isCreate()) {
				// baseModelをクローズ.
				try{baseModel.getRecord().close();}catch(Exception e){}
			}

			// Called after every execution whatever the result, with its errors ignored.
			try {
				// dbm系が開いている場合は強制クローズ.
				CacheScriptManager.getInstance().executionByExitRequest();
			}catch(Exception e) {}

			// baseModelを空にする.
			baseModel = null;

			// 処理時間.
			if(LOG.isDebugEnabled()) {
				// Elapsed time is measured from construction, so it includes the factory lookup
				// and any delay before execution was called.
				LOG.debug("... readScript:" + accessName +
						" - [" + (System.currentTimeMillis() - accessTime) + "ms]");
			}
		}

		// 実行結果を設定.
		result = ret;

		// 正常終了.
		return ret;
	}

	/**
	 * スクリプトコンテキストを取得.
	 * 
	 * @return ScriptContextが返却されます.
	 */
	public ScriptContext getScriptContext() {
		// Null until execution has run; afterwards it holds the last context, even if that run
		// threw.
		return context;
	}

	/**
	 * リクエストのセッションを取得.
	 * 
	 * @return HttpdSessionが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public HttpdSession getSession() throws Exception {
		// Delegates to the request captured at construction.
		return request.getSession();
	}

	/**
	 * 対象ファイルのベースとなるパスを取得.
	 * 
	 * @return String パスが返されます.
	 */
	public String getPath() {
		// The directory part of the trimmed path, ending where the script name began.
		return path;
	}

	/**
	 * 実行結果を取得.
	 * 
	 * @return
	 */
	public Object getResult() {
		// Set only on normal return or EndScript completion, so it stays at its previous value
		// when execution throws.
		return result;
	}

	/**
	 * スクリプトコンテキストを生成.
	 * 
	 * @param ctx
	 *            対応するスクリプトコンテキストを設定します.
	 * @param baseModel
	 *            baseModelを設定します.
	 * @throws Exception
	 *             例外.
	 */
	private void createContext(ScriptContext ctx, BaseModel baseModel) throws Exception {
		// bindingObjectを取得.
		Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);

		// baseModel.
		bindings.put("_$script$base_model", baseModel);

		// 操作ファイルの基点となるpath情報.
		bindings.put("_$script$path", path);

		// header.
		bindings.put("_$script$header", request.getHeader());

		// セッションマップ.
		HttpdSession session = request.getSession();
		// The session binding is added only when present, so scripts may find it absent rather
		// than null.
		if(session != null) {
			bindings.put("_$script$session", session);
		}

		// リクエストのクエリ情報をマッピング.
		pushRequestParams(bindings, request.getQuery());
	}

	/** ウェブアプリ用のスクリプトFactoryを取得. **/
	private static final WebAppScriptFactory getFactory() {
		// A WebAppScriptFactory must be registered under "WEBAPP_FACTORY" before any TargetScript
		// is constructed.
		return (WebAppScriptFactory) GlobalManager.getValue("WEBAPP_FACTORY");
	}

	/** パラメータ情報を設定. **/
	private static final void pushRequestParams(
		Bindings bindings,
		HttpdParams params) {
		// The query parameters are converted by ScriptDef.getQuery before being bound.
		bindings.put("_$script$query", ScriptDef.getQuery(params));
	}

}
