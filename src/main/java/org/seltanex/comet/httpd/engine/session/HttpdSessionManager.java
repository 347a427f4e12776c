/*
 * Keeps sessions in a concurrent map keyed by a random hex ID, and treats a session as expired
 * once its last access time plus the timeout is earlier than now. getSession checks expiry lazily
 * on each lookup, while getNewSession and saveSession first run a sweep limited to once per
 * minute. saveSession writes a session count and then the ID, last time and value map of each
 * session, and loadSession reads that same layout back, dropping entries that have already
 * expired.
 */
package org.seltanex.comet.httpd.engine.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTPセッション管理.
 * <p>
 * 最終アクセスからタイムアウト時間(ミリ秒)を過ぎたセッションは破棄されます.
 * </p>
 */
public class HttpdSessionManager {
	/**
	 * Used only by isSerializable, to log values it rejects.
	 */
	private static final Log LOG = LogFactory.getLog(HttpdSessionManager.class);

	// デフォルトタイムアウト(30分).
	private static final long DEF_TIMEOUT = 30L * 60L * 1000L;

	// セッションIDのバイト長(16進数で48文字).
	private static final int ID_LENGTH = 24;

	// タイムアウト(ミリ秒).
	private final long timeout;

	// セッション一覧.
	private final ConcurrentHashMap<String, HttpdSession> sessions = new ConcurrentHashMap<String, HttpdSession>();

	// 乱数.
	private final SecureRandom random = new SecureRandom();

	// 最後に期限切れセッションを削除した時間.
	private volatile long cleanTime = System.currentTimeMillis();

	/**
	 * コンストラクタ.
	 */
	public HttpdSessionManager() {
		// 30 * 60 * 1000 gives 1,800,000 ms.
		this(DEF_TIMEOUT);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param timeout
	 *            セッションタイムアウト(ミリ秒)を設定します.
	 */
	public HttpdSessionManager(long timeout) {
		// A zero or negative timeout falls back to the default, so 0 becomes 1,800,000 ms.
		this.timeout = timeout <= 0L ? DEF_TIMEOUT : timeout;
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		sessions.clear();
	}

	/**
	 * セッションを取得.
	 *
	 * @param id
	 *            セッションIDを設定します.
	 * @return HttpdSession セッションが返されます.存在しない、または期限切れの場合はnull.
	 */
	public HttpdSession getSession(String id) {
		if (id == null) {
			return null;
		}
		HttpdSession ret = sessions.get(id);
		if (ret == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		// The comparison is strict, so a session is still valid at exactly the timeout: last 1000,
		// timeout 500, now 1500 gives 1500 < 1500, which is false.
		if (ret.getLastTime() + timeout < now) {
			// The two-argument remove drops the entry only while it still maps to this instance,
			// so a session stored under the same ID in the meantime is kept.
			sessions.remove(id, ret);
			return null;
		}
		// update is reached only on a hit that passed the expiry check.
		ret.update();
		return ret;
	}

	/**
	 * 新しいセッションを取得.
	 *
	 * @return HttpdSession 新しいセッションが返されます.
	 */
	public HttpdSession getNewSession() {
		cleanSession();
		// 24 random bytes give a 48-character lowercase hex ID.
		byte[] b = new byte[ID_LENGTH];
		while (true) {
			random.nextBytes(b);
			HttpdSession ret = new HttpdSession(HexFormat.of().formatHex(b), System.currentTimeMillis());
			// putIfAbsent never replaces an existing session; on a collision the loop draws fresh
			// bytes and tries again.
			if (sessions.putIfAbsent(ret.getSessionId(), ret) == null) {
				return ret;
			}
		}
	}

	/**
	 * セッションの有効時間を取得.
	 *
	 * @return long セッションの有効時間(ミリ秒)が返されます.
	 */
	public long getDeleteTime() {
		return timeout;
	}

	/**
	 * セッションをファイルに保存.
	 * <p>
	 * シリアライズできない値は保存されません.
	 * </p>
	 *
	 * @param name
	 *            ファイル名を設定します.
	 * @throws Exception
	 */
	public void saveSession(String name) throws Exception {
		cleanSession();
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(name)));
		try {
			// Taking an array snapshot keeps the written count equal to the number of records that
			// follow, even if the map changes during the save.
			HttpdSession[] list = sessions.values().toArray(new HttpdSession[0]);
			out.writeInt(list.length);
			for (int i = 0; i < list.length; i++) {
				Map<String, Object> values = list[i].getValues();
				// Values that fail a trial serialization are removed so that writeObject does not
				// fail on them.
				values.values().removeIf(v -> !isSerializable(v));
				out.writeUTF(list[i].getSessionId());
				out.writeLong(list[i].getLastTime());
				out.writeObject(values);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * ファイルからセッションを読み込み.
	 * <p>
	 * ファイルが存在しない場合は、何もしません.
	 * </p>
	 *
	 * @param name
	 *            ファイル名を設定します.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void loadSession(String name) throws Exception {
		// A missing path or a directory leaves the sessions unchanged.
		if (!new File(name).isFile()) {
			return;
		}
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(name)));
		try {
			long now = System.currentTimeMillis();
			// Reads must follow the save order: an int count, then for each session a UTF ID, a
			// long time and a map.
			int len = in.readInt();
			for (int i = 0; i < len; i++) {
				String id = in.readUTF();
				long time = in.readLong();
				HashMap<String, Object> values = (HashMap<String, Object>) in.readObject();
				// The skip comes after all three fields are read, so the next record still starts
				// at the right place in the stream.
				if (time + timeout < now) {
					continue;
				}
				HttpdSession s = new HttpdSession(id, time);
				Iterator<Map.Entry<String, Object>> itr = values.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<String, Object> e = itr.next();
					s.put(e.getKey(), e.getValue());
				}
				// A loaded session replaces any live session with the same ID.
				sessions.put(id, s);
			}
		} finally {
			in.close();
		}
	}

	// 期限切れセッションを削除(1分に1回まで).
	private void cleanSession() {
		long now = System.currentTimeMillis();
		// The sweep runs at most once per minute: with cleanTime 0, now 59,999 returns early and
		// 60,000 runs it. cleanTime starts at construction, so the first sweep happens at least a
		// minute later.
		if (cleanTime + 60000L > now) {
			return;
		}
		// cleanTime is set before the scan, so other callers in the same minute return early while
		// this one iterates.
		cleanTime = now;
		Iterator<HttpdSession> itr = sessions.values().iterator();
		while (itr.hasNext()) {
			if (itr.next().getLastTime() + timeout < now) {
				// Removing through the iterator of a ConcurrentHashMap view is allowed while other
				// threads change the map.
				itr.remove();
			}
		}
	}

	// シリアライズできるかチェック.
	private static final boolean isSerializable(Object o) {
		try {
			// The object is written to a throwaway memory buffer, and any exception, such as
			// NotSerializableException, makes the result false.
			ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
			out.writeObject(o);
			out.close();
			return true;
		} catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("not serializable: " + o);
			}
			return false;
		}
	}
}
