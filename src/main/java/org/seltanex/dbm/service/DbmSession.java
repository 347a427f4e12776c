/*
 * Wraps one accepted client socket together with buffered streams, an MDbm taken from MDbmManager,
 * the key enumeration being paged to the client, and heartbeat timing. Every public method is
 * synchronized on the session. isClosed, and the accessors that call it, destroy the session as
 * soon as the socket or the MDbm is no longer usable, so after that they return true or null.
 * heartBeat must be called periodically by the owner; it sends keep-alive frames and closes the
 * session when successHeartBeat does not reset the counter in time.
 */
package org.seltanex.dbm.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dbm.MDbm;
import org.seltanex.dbm.MDbmManager;
import org.seltanex.util.ConvertParam;

/**
 * Dbmセッション情報.
 * 
 */
class DbmSession {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(DbmSession.class);
	
	/** タイムアウト値. **/
	public static final int RECEIVE_TIMEOUT = 30000;
	
	/** ハートビート監視タイミング. **/
	private static final long HEAT_BEAT_TIMING = 5000;
	
	/** 最大ハートビート失敗回数. **/
	private static final int MAX_HEART_BEAT = 3;
	
	/** バッファサイズ. **/
	private static final int BUFFER = 131072;
	
	// ソケット.
	private Socket socket = null;
	// 受信用ストリーム.
	private InputStream inputStream = null;
	// 送信用ストリーム.
	private OutputStream outputStream = null;
	// MDBM情報.
	private MDbm mdbm = null;
	
	// 接続先ip＋ポート.
	private String ipPort = null;
	
	// 現在のキーリスト情報.
	private Enumeration<byte[]> keys = null;
	
	// 次回ハートビート時間（ミリ秒）.
	private long heartBeat = -1L;
	// ハートビートエラーフラグ.
	private boolean heartBeatFlag = false;
	// ハートビートエラータイミング.
	private int heartBeatTiming = 0;
	
	/**
	 * コンストラクタ.
	 */
	private DbmSession() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param socket
	 *            Socket情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public DbmSession(final Socket socket)
		throws Exception {
		if(socket == null || socket.isClosed()) {
			throw new IllegalArgumentException("接続は不正です");
		}
		try {
			this.socket = socket;
			this.socket.setSendBufferSize(BUFFER);
			this.socket.setReceiveBufferSize(BUFFER);
			this.socket.setKeepAlive(true);
			this.socket.setTcpNoDelay(true);
			this.socket.setReuseAddress(true);
			this.socket.setSoLinger(false, 0);
			// Blocking reads on the input stream throw a SocketTimeoutException after 30 seconds
			// without data.
			this.socket.setSoTimeout(RECEIVE_TIMEOUT);
			this.inputStream = new BufferedInputStream(this.socket.getInputStream());
			this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
			this.mdbm = MDbmManager.getInstance().getMDbm(true);
			this.ipPort = this.socket.getInetAddress().getHostName() + 
				"/" + this.socket.getPort();
			// The first heartbeat is due five seconds after the session is built.
			this.heartBeat = System.currentTimeMillis() + HEAT_BEAT_TIMING;
			this.heartBeatFlag = false;
			this.heartBeatTiming = 0;
		} catch (Exception e) {
			// On any setup failure the socket is closed before rethrowing, so a failed
			// construction does not leave the connection open.
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ee) {}
			}
			throw e;
		}
	}
	
	/**
	 * ファイナライズ時に破棄します.
	 * @exception Exception
	 *                例外.
	 */
	@Override
	protected void finalize()
		throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		if ((socket != null) && (LOG.isDebugEnabled())) {
			LOG.debug("## MDBM:["+System.currentTimeMillis()+"]:_close:" + this.ipPort);
		}
		// Pending MDbm changes are committed before the streams and socket close; each close step
		// has its own try, so one failure does not skip the rest.
		if (this.mdbm != null) {
			try {
				this.mdbm.commit();
			} catch (Exception e) {}
		}
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (Exception e) {}
		}
		if (this.outputStream != null) {
			try {
				this.outputStream.flush();
			} catch (Exception e) {}
			try {
				this.outputStream.close();
			} catch (Exception e) {}
		}
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (Exception e) {}
		}
		this.socket = null;
		this.inputStream = null;
		this.outputStream = null;
		this.mdbm = null;
		this.keys = null;
		// A heartBeat of -1 makes later heartBeat calls do nothing, and the null fields make
		// isClosed report true.
		this.heartBeat = -1L;
		this.heartBeatFlag =true;
		this.heartBeatTiming = 0;
	}
	
	/**
	 * クローズされたかチェック.
	 * @return boolean
	 *          trueの場合、クローズ.
	 */
	public synchronized boolean isClosed() {
		boolean ret = false;
		try {
			// An unusable socket or MDbm, or an exception while checking, releases the session
			// through destroy.
			if (this.socket == null ||
				!this.socket.isBound() || this.socket.isClosed() ||
				this.mdbm == null || !this.mdbm.isUse()) {
				this.destroy();
				return true;
			} else {
				return false;
			}
		} catch(Exception e) {
			this.destroy();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * ハートビート通知を行う.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void heartBeat() throws Exception {
		try {
			if(this.heartBeat >= 0L) {
				final long nowTime = System.currentTimeMillis();
				// Trace: if the session is built at t, sends happen at t+5000, t+10000 and t+15000
				// with counts 1, 2 and 3, and the flag is set at 3. The first call at or after
				// t+20000 then destroys the session, unless successHeartBeat was called in between
				// and reset the count.
				if(!this.heartBeatFlag && this.heartBeat <= nowTime) {
					// ハートビートを通知します.
					this.sendHeartBeat();
					this.heartBeat = nowTime + HEAT_BEAT_TIMING;
					this.heartBeatTiming ++;
					if(this.heartBeatTiming >= MAX_HEART_BEAT) {
						this.heartBeatFlag = true;
					}
				} else if(this.heartBeatFlag && this.heartBeat <= nowTime) {
					// 停止中チェック.
					this.destroy();
				}
			}
		} catch (Exception e) {
			// A failed send also ends the session.
			this.destroy();
		}
	}
	
	/**
	 * 受信をチェック.
	 * 
	 * @return boolean true の場合は受信する.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized boolean isReceive() throws Exception {
		if (isClosed()) {
			throw new IOException("既にクローズされています");
		}
		boolean ret = false;
		// True only when bytes can be read without blocking; this call itself never waits for
		// data.
		if (inputStream().available() > 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Socket情報.
	 * 
	 * @return Socket Socketを取得します.
	 */
	public synchronized Socket socket() {
		if (isClosed()) {
			return null;
		}
		return this.socket;
	}

	/**
	 * 受信用ストリーム.
	 * 
	 * @return InputStream 入力ストリームを取得.
	 */
	public synchronized InputStream inputStream() {
		if (isClosed()) {
			return null;
		}
		return this.inputStream;
	}

	/**
	 * 送信用ストリーム.
	 * 
	 * @return OutputStream 出力ストリームを取得.
	 */
	public synchronized OutputStream outputStream() {
		if (isClosed()) {
			return null;
		}
		return this.outputStream;
	}
	
	/**
	 * MDBMを取得.
	 * 
	 * @return MDbm MDBM情報を取得.
	 */
	public synchronized MDbm mdbm() {
		return this.mdbm;
	}
	
	/**
	 * キー情報をクリア.
	 */
	public synchronized void clearKeys() {
		this.keys = null;
	}
	
	/**
	 * キー情報を取得.
	 * 
	 * @return Enumeration<byte[]> キー情報列挙を返す.
	 */
	public synchronized Enumeration<byte[]> getKeys() {
		return this.keys;
	}
	
	/**
	 * キー情報を設定.
	 * 
	 * @param e セットするキー情報.
	 */
	public synchronized void setKeys(Enumeration<byte[]> e) {
		this.keys = e;
	}

	/**
	 * ソケットのIPとポート情報を取得.
	 * 
	 * @return String ソケットのIPとポート情報を取得.
	 */
	public synchronized String ipPort() {
		return this.ipPort;
	}
	
	/**
	 * ハートビート成功.
	 */
	public synchronized void successHeartBeat() {
		// Resets the count and the flag and schedules the next send five seconds from now, so the
		// destroy branch of heartBeat is not reached.
		this.heartBeatFlag = false;
		this.heartBeat = System.currentTimeMillis() + HEAT_BEAT_TIMING;
		this.heartBeatTiming = 0;
	}
	
	/**
	 * ハートビート通知を行う.
	 * 失敗最大回数を超えても応答を受けられない場合、
	 * このセッションはクローズされます.
	 * @exception Exception
	 *                Javaの例外.
	 */
	private void sendHeartBeat() throws Exception {
		if (outputStream != null) {
			// Locks the same stream object that the ExecutionMDbm reply methods lock, so the
			// 4-byte zero frame cannot land inside a reply frame.
			synchronized (outputStream) {
				outputStream.write(ConvertParam.convertInt(0));
				outputStream.flush();
			}
		}
	}
	
}
