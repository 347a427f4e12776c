/*
 * Holds the waiting requests of one comet group and, when a message is sent, runs the group's
 * script once for each waiting request to write its reply. putConnection adds requests under sync.
 * send takes the whole list through getCometConnects, and sendAll drains it by calling oneSend for
 * each live connection. oneSend binds the request data into a fresh script context, runs the
 * script, and then commits or rolls back the model. cleanConnection and getConnectSessionIds prune
 * dead or timed-out entries. After clear, connects is null and most methods return early or report
 * zero.
 */
package org.seltanex.comet.httpd.engine.comet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.engine.HttpdResponseInstance;
import org.seltanex.comet.httpd.engine.script.BaseModel;
import org.seltanex.comet.httpd.engine.script.BaseModelImpl;
import org.seltanex.comet.httpd.engine.script.EndScript;
import org.seltanex.comet.httpd.engine.script.Script;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.WebAppScriptFactory;
import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.manager.GlobalManager;

/**
 * cometオブジェクト.
 *
 */
public class Comet {

	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(Comet.class);

	/**
	 * Query parameter read for each connection in cleanConnection; its parsed value is added to
	 * the connection time and compared with the current millisecond clock.
	 */
	private static final String COMET_TIMEOUT_PARAM = "CometTimeout";

	/** グループID. **/
	private String groupId = null;

	/** スクリプトパス. **/
	private String scriptPath = null;

	/** コネクション情報リスト. **/
	private List<ConnectComet> connects = null;

	/** 作成日時. **/
	private long createTime = -1L;

	/** 更新日時. **/
	private long updateTime = -1L;

	/** 同期制御クラス. **/
	private final Object sync =  new Object();

	/**
	 * コンストラクタ.
	 *
	 */
	private Comet() {
	}

	/**
	 * コンストラクタ.
	 *
	 */
	public Comet(String groupId, String scriptPath)
		throws Exception {
		// Both arguments are trimmed inside the check, so a blank value is rejected and " a " is
		// stored as "a".
		if(groupId == null || (groupId = groupId.trim()).length() <= 0 ||
			scriptPath == null || (scriptPath = scriptPath.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.groupId = groupId;
		this.scriptPath = scriptPath;
		createTime = System.currentTimeMillis();
		updateTime = System.currentTimeMillis();
		// A synchronized list lets cleanConnection and getConnectSessionIds call get and remove
		// one at a time without holding sync.
		connects = Collections.synchronizedList(new ArrayList<ConnectComet>());
	}

	@Override
	protected void finalize()
		throws Exception {
		clear();
	}

	/**
	 * クリア処理.
	 */
	public void clear() {
		// Connections are destroyed before connects is nulled; afterwards putConnection and the
		// pruning methods return at once, getConnectSize returns 0 and send does nothing.
		destroyConnection(connects);
		groupId = null;
		scriptPath = null;
		createTime = -1L;
		updateTime = -1L;
		connects = null;
	}

	/**
	 * connection情報を格納.
	 *
	 * @param request
	 * @throws Exception
	 */
	public void putConnection(HttpdRequest request)
		throws Exception {
		// An unused request, or a Comet already cleared, is dropped silently rather than raising
		// an error.
		if(request == null || request.isUse() == false) {
			return;
		} else if(connects == null) {
			return;
		}

		// コネクションを追加.
		ConnectComet conn = new ConnectComet(request);
		// updateTime is always written and read under sync; the add takes the same lock as the
		// list swap in getCometConnects, so it never lands in a list already taken by a send.
		synchronized(sync) {
			connects.add(conn);
			updateTime = System.currentTimeMillis();
		}

	}

	/**
	 * 古いConnectionを破棄.
	 */
	protected void cleanConnection() {
		if(connects == null) {
			return;
		}
		ConnectComet conn;
		// The loop walks from the end so that remove(i) never shifts an index still to be visited.
		int len = connects.size();
		// 古いConnectionを破棄.
		for(int i = len - 1;i >= 0;i --) {
			try {
				// connectionがnull、または切断されてた場合は破棄
				conn = connects.get(i);
				if(conn == null || conn.isConnection() == false) {
					if(conn != null) {
						conn.destroy();
					}
					connects.remove(i);
					continue;
				}
				// A connection without this parameter never times out here; it stays until it
				// drops or a send takes it.
				String timeout = conn.getRequest().getQuery().getParam(COMET_TIMEOUT_PARAM);
				if(timeout != null) {
					long tm = ConvIniParam.getLong(timeout);
					timeout = null;
					// A value of zero or less disables the timeout. Example: connected at 1000
					// with a timeout of 5000, it is destroyed and removed on the first call made
					// at or after 6000.
					if(tm > 0) {
						if((conn.getConnectionTime() + tm) <= System.currentTimeMillis()) {
							conn.destroy();
							connects.remove(i);
							continue;
						}
					}
				}
			}catch(Exception e) {}
		}
	}

	/**
	 * メッセージを送信.
	 * @param args
	 * @param groupId
	 * @throws Exception
	 */
	public void send(Object args, String groupId)
		throws Exception {

		try {

			// connectionがなければ終了.
			List<ConnectComet> conns = getCometConnects();
			// Even an empty list has already been swapped out and has updated updateTime.
			if(conns == null || conns.size() <= 0) {
				return;
			}

			// コネクションに対して、送信処理.
			sendAll(conns, scriptPath, args, groupId);

			if(LOG.isDebugEnabled()) {
				LOG.debug("... exit - comet:" + groupId);
			}

		} catch(Exception e) {
			throw e;
		}
	}

	/**
	 * connect中のセッションIDを取得.
	 *
	 * @return
	 */
	public ArrayList<String> getConnectSessionIds() {
		if(connects == null) {
			return null;
		}
		ArrayList<String> ret = new ArrayList<String>();
		ConnectComet conn;
		HttpdSession session;
		int len = connects.size();
		// セッション情報が存在する場合は、取得.
		for(int i = len - 1;i >= 0;i --) {
			try {
				// connectionがnull、または切断されてた場合は破棄
				conn = connects.get(i);
				if(conn == null || conn.isConnection() == false) {
					if(conn != null) {
						conn.destroy();
					}
					connects.remove(i);
					continue;
				}
				session = conn.getRequest().getSession();
				if(session != null && session.getSessionId() != null) {
					ret.add(session.getSessionId());
				}
			}catch(Exception e) {}
		}
		// Returns null rather than an empty list when no connection has a session id.
		if(ret.size() <= 0) {
			return null;
		}
		return ret;
	}

	/**
	 * コネクションサイズを取得.
	 *
	 * @return
	 */
	public int getConnectSize() {
		if(connects != null) {
			return connects.size();
		}
		return 0;
	}

	/**
	 * グループIDを取得.
	 *
	 * @return String groupIdが返されます.
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * スクリプトパスを取得.
	 *
	 * @return String スクリプトパスが返されます.
	 */
	public String getScriptPath() {
		return scriptPath;
	}

	/**
	 * 作成日時を取得.
	 *
	 * @return long 作成時間が返されます.
	 */
	public long getCreateTime() {
		return createTime;
	}

	/**
	 * 更新日時を取得.
	 *
	 * @return long 更新時間が返されます.
	 */
	public long getUpdateTime() {
		long ret = -1L;
		// Read under the same lock that guards every write to updateTime.
		synchronized(sync) {
			ret = updateTime;
		}
		return ret;
	}

	/**
	 * Cometの１つ送信.
	 *
	 * @param res
	 * @param baseModel
	 * @param request
	 * @param scriptPath
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	public static final Object oneSend(
		HttpdResponse res, BaseModel baseModel, HttpdRequest request,
		String scriptPath, String groupId
	) throws Exception {
		// Same as the full form with no comet arguments, so the script sees null for them.
		return oneSend(res, baseModel, request, scriptPath, null, groupId);
	}

	/**
	 * Cometの１つ送信.
	 *
	 * @param res
	 * @param baseModel
	 * @param request
	 * @param scriptPath
	 * @param args
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	public static final Object oneSend(
		HttpdResponse res, BaseModel baseModel, HttpdRequest request,
		String scriptPath, Object args, String groupId
	) throws Exception {
		// The script factory comes from the global registry; if it or the named script is missing,
		// an IOException is thrown before any context is built.
		WebAppScriptFactory webapp = (WebAppScriptFactory)GlobalManager.getValue("WEBAPP_FACTORY");
		if(webapp == null) {
			throw new IOException("WebAppScriptFactoryの取得に失敗しました");
		}
		Script comet = webapp.getApplication(scriptPath);
		if(comet == null) {
			throw new IOException("[" + scriptPath + "]の取得に失敗しました");
		}

		Object ret = null;
		boolean libFlag = false;
		SimpleScriptContext ctx = null;
		boolean errorFlag = false;
		Exception commitError = null;
		try {
			ctx = new SimpleScriptContext();
			CacheScriptManager.getInstance().script(ctx);
			// Set only after the library setup succeeds, so the finally block releases library
			// state only when it was actually created.
			libFlag = true;
			ScriptDef.setDirectoryByBindings(ctx);

			Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
			// These binding names are what the comet script reads its query, model, path, header,
			// arguments and group id from.
			bindings.put("_$script$query", ScriptDef.getQuery(request.getQuery()));
			bindings.put("__$type$script", "comet");
			bindings.put("_$script$base_model", baseModel);
			bindings.put("_$script$path", scriptPath);
			bindings.put("_$script$header", request.getHeader());
			bindings.put("_$script$comet_args", args);
			bindings.put("_$script$group_id", groupId);

			HttpdSession session = request.getSession();
			if(session != null) {
				bindings.put("_$script$session", session);
			}

			// With a null response the script runs without request and response bindings and
			// nothing is flushed; otherwise the response is kept open and typed as UTF-8 XML
			// before the script writes to it.
			if(res != null) {
				res.setHttpCache(true);
				res.setHttpClose(false);
				res.setCookieSession(request);
				res.getHeader().setHeader("Content-Type", "text/xml; charset=utf-8");
				res.setHttpCache(true);

				bindings.put("_$script$request", request);
				bindings.put("_$script$response", res);
			}

			comet.getScript().execution(ctx, null);
			if(res != null) {
				res.flush();
			}

		}catch(ScriptException sc) {
			// An end-script exception counts as a normal finish: its result becomes the return
			// value and the model is committed. Any other failure rolls the model back and is
			// rethrown.
			if(ctx != null && EndScript.isEndScript(sc)) {
				ret = EndScript.getEndByResult(ctx);
			}else {
				errorFlag = true;
				throw sc;
			}
		}catch(Exception e) {
			errorFlag = true;
			throw e;
		}finally {
			// モデルマネージャを切断.
			if(baseModel.isCreate() == true) {
				try {
					if(errorFlag == true) {
						baseModel.rollback();
					}else {
						baseModel.commit();
					}
				}catch(Exception e) {
					// コミットの失敗は、lib情報の破棄の後で返す.
					if(errorFlag == false) {
						commitError = e;
					}
				}
			}
			// lib情報を破棄.
			if(libFlag == true) {
				try {
					CacheScriptManager.getInstance().executionByExitRequest();
				}catch(Exception e) {}
			}
		}
		if(commitError != null) {
			throw commitError;
		}

		return ret;
	}

	/**
	 * Cometコネクションを取得.
	 *
	 * @return
	 */
	private List<ConnectComet> getCometConnects() {
		// The list is swapped, not copied, under sync: each send takes a list of its own, and
		// connections added during a send go into the fresh list and wait for the next send.
		synchronized(sync) {
			if(connects != null) {
				List<ConnectComet> ret = connects;
				connects = Collections.synchronizedList(new ArrayList<ConnectComet>());
				updateTime = System.currentTimeMillis();
				return ret;
			}
		}
		return null;
	}

	/**
	 * メッセージを送信.
	 *
	 * @param conns
	 * @param scriptPath
	 * @param args
	 * @param groupId
	 * @throws Exception
	 */
	private void sendAll(List<ConnectComet> conns, String scriptPath,
		Object args, String groupId)
		throws Exception {

		ConnectComet conn;
		HttpdResponse res;
		// One model is shared by every connection in this send, and each oneSend commits or rolls
		// it back in its own finally block.
		BaseModel baseModel = new BaseModelImpl();

		int len = conns.size();
		for(int i = 0;i < len;i ++) {
			// Taking the head each time, with len fixed before the loop, empties the list. Dead
			// entries are destroyed and skipped.
			conn = conns.remove(0);
			if(conn == null || conn.isConnection() == false) {
				if(conn != null) {
					conn.destroy();
				}
				continue;
			}

			try {
				// 実行.
				res = HttpdResponseInstance.createResponse(
					conn.getRequest(), conn.getRequest().getUrlPath(),
					200, conn.getRequest().getKeepAliveTimeout(), conn.getRequest().getKeepAliveCount());
				oneSend(res, baseModel, conn.getRequest(), scriptPath, args, groupId);
				res.flush();
				res.destroy();
				// A live connection is detached by cancel(), so the conn.destroy() below leaves it
				// open: the response is still queued for the receive thread, which closes the
				// connection after writing it when the close flag is set.
				ConnectionInfo info = conn.getConnectionInfo();
				try {
					// getConnectionInfo returns null once the connection is no longer in use, so
					// this branch only tidies up.
					if(info == null || info.isUse() == false) {
						if(info != null) {
							info.destroy();
						}
					}
					// 切断フラグを取得.
					else if(info.isCloseFlag() == true) {
						conn.cancel();
					}
					// リサイクル可能な場合.
					else if(info.getCount() > 0 && info.recyclingConnection() == true) {
						conn.cancel();
					}
					// 送信後に閉じる.
					else {
						// Otherwise the connection is flagged to close once the queued response
						// has been written.
						info.setCloseFlag(true);
						conn.cancel();
					}
				}catch(Exception ee) {
					ee.printStackTrace();
				}
				conn.destroy();
			}catch(Exception e) {
				// Any failure destroys the connection together with its connection info, so it is
				// closed; the error is logged and the loop goes on to the next entry.
				if(conn != null) {
					conn.destroy();
				}
				LOG.error("comet-error", e);
			}
		}
	}

	/**
	 * Destroys every entry and then empties the list; clear uses it before nulling connects.
	 */
	private static final void destroyConnection(List<ConnectComet> conns) {
		if(conns != null) {
			ConnectComet con;
			int len = conns.size();
			for(int i = 0;i < len;i ++) {
				con = conns.get(i);
				if(con != null) {
					con.destroy();
				}
			}
			conns.clear();
		}
	}
}
