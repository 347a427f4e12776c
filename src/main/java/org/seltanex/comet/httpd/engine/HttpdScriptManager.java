/*
 * Runs an application script request. It creates the response and attaches the cookie session,
 * then runs the folder filter if one exists, then the requested script, then each forward target
 * named by the previous result. Every step receives the same params map, so the request, the
 * response and one SimpleBindings memory are shared across the chain. On failure the response is
 * cancelled, and a script error becomes a 500 only if nothing has been output yet.
 */
package org.seltanex.comet.httpd.engine;

import java.util.HashMap;

import javax.script.SimpleBindings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.HttpdExecutionManager;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.BaseScriptException;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.TargetScript;
import org.seltanex.comet.httpd.engine.script.WebAppScriptFactory;
import org.seltanex.manager.GlobalManager;

/**
 * applicationスクリプトのリクエストを実行するマネージャ.
 * <p>
 * リクエストパスのフォルダのfilterを実行した後、スクリプトを実行し、転送(forwardMHTML)の結果があれば転送先を実行します.<br>
 * スクリプトのエラーは、まだ出力していない場合は500のステータスで返します.
 * </p>
 */
public class HttpdScriptManager implements HttpdExecutionManager {

	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(HttpdScriptManager.class);

	/** スクリプトメモリのBindings名(フィルタ、スクリプト、転送先で共有します). **/
	private static final String SCRIPT_MEMORYS = "scriptMemorys";

	/**
	 * コンストラクタ.
	 *
	 * @param workPath
	 *            ワークディレクトリを設定します(スクリプトの場所はWEBAPP_FACTORYが持ちます).
	 */
	public HttpdScriptManager(String workPath) {
	}

	/**
	 * HTTPリクエストに対するスクリプトを実行し、レスポンスを取得.
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public HttpdResponse get(HttpdRequest request) throws Exception {
		String path = request.getUrlPath();
		// application外の.ms(その他スクリプト)は公開しない.
		if (ScriptDef.getScriptByAllTyep(path) == ScriptDef.SCRIPT_TYPE_BY_NOT) {
			throw new HttpdStateException(404, "指定パス[" + path + "]は存在しません");
		}
		HttpdResponse ret = HttpdResponseInstance.createResponse(request, path,
			request.getKeepAliveTimeout(), request.getKeepAliveCount());
		try {
			ret.setCookieSession(request);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(ScriptDef.SCRIPT_BY_REQUEST, request);
			params.put(ScriptDef.SCRIPT_BY_RESPONSE, ret);
			params.put(SCRIPT_MEMORYS, new SimpleBindings());

			// フォルダのfilterを実行.
			Object result = null;
			// Example: "/app/user/list" gives "/app/user/" followed by FILTER_NAME. That filter
			// runs only when WEBAPP_FACTORY recognises the path as an application path.
			String filter = path.substring(0, path.lastIndexOf("/") + 1) + ScriptDef.FILTER_NAME;
			if (((WebAppScriptFactory) GlobalManager.getValue("WEBAPP_FACTORY")).isApplication(filter)) {
				result = new TargetScript(filter, request).execution(params);
			}
			// filterが転送しない場合はスクリプトを実行.
			if (getForward(result) == null) {
				result = new TargetScript(path, request).execution(params);
			}
			// 転送先を実行.
			String forward;
			while ((forward = getForward(result)) != null) {
				result = new TargetScript(forward, request).execution(params);
			}
			ret.flush();
			return ret;
		} catch (Exception e) {
			// Whether output has started is read before cancel. That value decides between a 500
			// page and rethrowing so the connection is closed.
			boolean output = ret.isOutputStream();
			ret.cancel();
			if (e instanceof BaseScriptException) {
				LOG.error("script error:" + path, e);
				// 出力前の場合は500で返す(出力後の場合は、そのまま例外として接続を閉じる).
				if (!output) {
					throw new HttpdStateException(500, e.getMessage());
				}
			}
			throw e;
		}
	}

	/**
	 * スクリプトの結果から転送先を取得.
	 *
	 * @param result
	 *            スクリプトの結果を設定します.
	 * @return String 転送先が返されます. 転送しない場合はnull.
	 */
	private static String getForward(Object result) {
		// A forward is a two-element String array whose first element equals
		// SCRIPT_RESULT_FORWARD. Anything else, including null, ends the chain.
		if (result instanceof String[] && ((String[]) result).length == 2
				&& ScriptDef.SCRIPT_RESULT_FORWARD.equals(((String[]) result)[0])) {
			return ((String[]) result)[1];
		}
		return null;
	}
}
