package org.seltanex.dbm.service.client;

import java.net.InetAddress;

import org.seltanex.dbm.MDbm;
import org.seltanex.dbm.MDbmOp;
import org.seltanex.dbm.service.ProtocolDef;

/**
 * DBMドライバーマネージャ.
 *
 * こちらはクライアント側の処理を実行します.
 *
 */
public class MDbmDriverManager {

	/**
	 * 接続.
	 *
	 * @param host
	 * @return
	 * @throws Exception
	 */
	public static final MDbm getConnection(final String host) throws Exception {
		return getConnection(host, -1);
	}

	/**
	 * 接続.
	 *
	 * @param addr
	 * @return
	 * @throws Exception
	 */
	public static final MDbm getConnection(final InetAddress addr) throws Exception {
		return getConnection(addr, -1);
	}

	/**
	 * 接続.
	 *
	 * @param host
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public static final MDbm getConnection(String host, final int port) throws Exception {
		if (host == null) {
			// A null host connects to the loopback address.
			host = "127.0.0.1";
		}
		return getInstance().connection(InetAddress.getByName(host), port);
	}

	/**
	 * 接続.
	 *
	 * @param addr
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public static final MDbm getConnection(final InetAddress addr, final int port) throws Exception {
		return getInstance().connection(addr, port);
	}

	/**
	 * 接続(Op).
	 *
	 * @param host
	 * @return
	 * @throws Exception
	 */
	public static final MDbmOp getConnectionOp(final String host) throws Exception {
		return new MDbmOpConnection(getConnection(host, -1));
	}

	/**
	 * 接続(Op).
	 *
	 * @param addr
	 * @return
	 * @throws Exception
	 */
	public static final MDbmOp getConnectionOp(final InetAddress addr) throws Exception {
		return new MDbmOpConnection(getConnection(addr, -1));
	}

	/**
	 * 接続(Op).
	 *
	 * @param host
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public static final MDbmOp getConnectionOp(final String host, final int port) throws Exception {
		return new MDbmOpConnection(getConnection(host, port));
	}

	/**
	 * 接続(Op).
	 *
	 * @param addr
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public static final MDbmOp getConnectionOp(final InetAddress addr, final int port) throws Exception {
		return new MDbmOpConnection(getConnection(addr, port));
	}

	/** 監視処理用のスレッド数. **/
	private static final int THREAD_LENGTH = 3;
	private int threadLength = THREAD_LENGTH;

	/**
	 * 監視処理用のスレッド数を設定.
	 *
	 * 初期状態は、3個のスレッドが動作されます.
	 *
	 * @param length
	 */
	public synchronized void setThread(int length) {
		// The count is clamped to 3..25: 1 becomes 3 and 40 becomes 25.
		if (length <= THREAD_LENGTH) {
			length = THREAD_LENGTH;
		}
		if (length >= 25) {
			length = 25;
		}
		threadLength = length;
	}

	// シングルトン.
	private static final MDbmDriverManager SNGL =
			new MDbmDriverManager();

	// private生成.
	private MDbmDriverManager() {
	}

	/**
	 * インスタンス生成.
	 *
	 * @return
	 */
	private static final MDbmDriverManager getInstance() {
		return SNGL;
	}

	// コネクションマネージャ.
	private ClientConnectManager man = null;
	// ハートビート制御スレッド.
	private ClientHeartBeatThread[] heartBeat = null;

	// 同期オブジェクト.
	private final Object sync = new Object();

	/**
	 * スレッドクラスの起動.
	 *
	 */
	private synchronized MDbm connection(final InetAddress addr, int port) throws Exception {
		// Out-of-range ports fall back to the server's ProtocolDef.BIND_PORT, including the -1
		// passed by the overloads that take no port.
		if (port < 0 || port > 0xffff) {
			port = ProtocolDef.BIND_PORT;
		}
		MDbmConnection ret = null;
		synchronized (sync) {
			ret = new MDbmConnection(sync, addr, port);

			// The connect manager and heartbeat threads are created once, on the first connection,
			// using the thread count at that moment. Later setThread calls do not change them.
			if (man == null) {
				man = new ClientConnectManager();
				heartBeat = new ClientHeartBeatThread[threadLength];
				for (int i = 0; i < threadLength; i++) {
					heartBeat[i] = new ClientHeartBeatThread(sync, man);
				}
			}

			// マネージャにセッションを登録.
			man.put(ret.clientConnection().getSession());
		}
		return ret;
	}

}
