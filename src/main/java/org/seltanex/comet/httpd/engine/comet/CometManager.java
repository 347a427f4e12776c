/*
 * Keeps one Comet per group id and hands sends for a group to an execution pool. cometRequest
 * reads groupId from the query, creates the group's Comet on first use with the request's URL path
 * as its script path, and adds the request to it. execution looks up the Comet and queues a send
 * on ExecutionPoolComet. The same synchronized map is handed to TimeoutCometMonitor. destroy
 * releases the pool, every Comet and the monitor, and nulls the fields; after that, lookups return
 * null.
 */
package org.seltanex.comet.httpd.engine.comet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.seltanex.comet.httpd.HttpdRequest;

/**
 * cometManager.
 *
 */
public class CometManager {
	// コメットマネージャ.
	private Map<String, Comet> manager = null;

	// コメットプール.
	private ExecutionPoolComet pool = null;

	// Cometのtimeout監視用モニタ機能.
	private TimeoutCometMonitor monitor = null;

	/**
	 * コンストラクタ.
	 *
	 */
	public CometManager() {
		// A synchronized map, shared with the timeout monitor; cometRequest also locks it to make
		// its get-then-put atomic.
		manager = Collections.synchronizedMap(new HashMap<String, Comet>());
		pool = new ExecutionPoolComet();
		monitor = new TimeoutCometMonitor(manager);
	}

	/**
	 * コンストラクタ.
	 *
	 */
	public CometManager(int length) {
		manager = Collections.synchronizedMap(new HashMap<String, Comet>());
		// A length of zero or less falls back to the pool's default size.
		if(length > 0) {
			pool = new ExecutionPoolComet(length);
		} else {
			pool = new ExecutionPoolComet();
		}
		monitor = new TimeoutCometMonitor(manager);
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 開放.
	 */
	public void destroy() {
		if(pool != null) {
			pool.clear();
		}
		if(manager != null && manager.size() > 0) {
			// The loop iterates over a snapshot of the keys, so it does not walk the live key set.
			Object[] gps = manager.keySet().toArray();
			int len = gps.length;
			Comet cmt;
			for(int i = 0;i < len;i ++) {
				cmt = manager.get(gps[i]);
				if(cmt != null) {
					cmt.clear();
				}
			}
			manager.clear();
		}
		if(monitor != null) {
			monitor.clear();
		}
		manager = null;
		pool = null;
		monitor = null;
	}

	/**
	 * コネクション取得.
	 *
	 * @param request
	 */
	public void cometRequest(HttpdRequest request)
		throws Exception {
		// Unlike Comet.putConnection, an unusable request here raises an error.
		if(request == null || request.isUse() == false) {
			throw new IllegalArgumentException("引数は不正です");
		}
		Comet comet = null;

		// クエリ情報からグループIDを取得.
		String groupId = request.getQuery().getParam("groupId");
		// A request with no groupId query parameter is rejected with an IOException.
		if(groupId == null) {
			throw new IOException("groupIdが設定されていません");
		}

		// パスを取得.
		String path = request.getUrlPath();

		// cometオブジェクトを取得(同時に来た最初の要求が同じcometを使うよう、取得と生成はmapの同期で行う).
		synchronized(manager) {
			comet = manager.get(groupId);
			// コメットオブジェクトが存在しない場合は、生成.
			if(comet == null) {
				comet = new Comet(groupId, path);
				manager.put(groupId, comet);
			}
			// コメットを格納(監視が接続のないグループを削除する前に格納するため、同期内で行う).
			comet.putConnection(request);
		}
	}

	/**
	 * 指定のグループのコメットを送信.
	 *
	 * @param args
	 * @param groupId
	 */
	public void execution(Object args, String groupId) {
		Comet comet = comet(groupId);
		if(comet != null) {
			// An unknown group is ignored; otherwise the send runs asynchronously in the pool.
			pool.executionComet(comet, args, groupId);
		}
	}

	/**
	 * Cometオブジェクトを取得.
	 *
	 * @return
	 */
	public Comet getComet(String groupId) {
		return comet(groupId);
	}

	/**
	 * セッションIDのList情報を取得.
	 *
	 * @param groupId
	 * @return
	 */
	public ArrayList<String> getSessionIds(String groupId) {
		Comet comet = comet(groupId);
		if(comet != null) {
			return comet.getConnectSessionIds();
		}
		return null;
	}

	/**
	 * コネクションサイズ取得.
	 *
	 * @param groupId
	 * @return
	 */
	public int getConnectSize(String groupId) {
		Comet comet = comet(groupId);
		if(comet != null) {
			return comet.getConnectSize();
		}
		return 0;
	}

	/**
	 * コネクションカウントを取得.
	 *
	 * @return
	 */
	public int getConnectCount() {
		int ret = 0;
		if(manager == null || manager.size() <= 0) {
			return 0;
		}
		// Sums the connection counts of all groups found in a snapshot of the keys.
		Object[] gps = manager.keySet().toArray();
		int len = gps.length;
		Comet cmt;
		for(int i = 0;i < len;i ++) {
			cmt = manager.get(gps[i]);
			if(cmt != null) {
				ret += cmt.getConnectSize();
			}
		}
		return ret;
	}

	/**
	 * グループIDのリストを取得.
	 *
	 * @return
	 */
	public Object[] getGroupIds() {
		Object[] ret = null;
		// Returns null after destroy.
		if(manager != null) {
			ret = manager.keySet().toArray();
		}
		return ret;
	}

	/**
	 * サイズを取得.
	 *
	 * @return
	 */
	public int size() {
		int ret = 0;
		if(manager != null) {
			ret = manager.size();
		}
		return ret;
	}

	/**
	 * プールサイズを取得.
	 *
	 * @return
	 */
	public int getPoolSize() {
		return pool.size();
	}

	/**
	 * Cometオブジェクトが存在するかチェック.
	 *
	 * @param groupId
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean isComet(String groupId) {
		return comet(groupId) != null;
	}

	/**
	 * 使用中かチェック.
	 *
	 * @return boolean [true]の場合使用中.
	 */
	public boolean isUse() {
		if(manager != null && pool != null && pool.isUse()) {
			return true;
		}
		return false;
	}

	/**
	 * コメットオブジェクトを取得.
	 *
	 * @param groupId
	 * @return
	 */
	private synchronized Comet comet(String groupId) {
		// Locks this manager, not the map; the map is synchronized on its own.
		Comet ret = null;
		if(manager != null) {
			ret = manager.get(groupId);
		}
		return ret;
	}
}
