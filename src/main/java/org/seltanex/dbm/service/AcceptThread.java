/*
 * Runs a daemon thread that loops on the server socket held by a SocketManager and hands each
 * accepted connection back to that manager with append. The loop ends when the stop flag is set,
 * or when accept fails after the server socket has been closed; other accept failures are logged
 * and the loop tries again.
 */
package org.seltanex.dbm.service;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 接続要求を受け付ける、スレッド.
 */
class AcceptThread extends Thread {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(AcceptThread.class);
	
	// 停止フラグ.
	private volatile boolean stopFlag = true;
	
	// ソケットコネクタマネージャー.
	private SocketManager man = null;
	
	/**
	 * コンストラクタ.
	 */
	private AcceptThread() {}
			
	/**
	 * コンストラクタ.
	 * @param man SocketManager.
	 * @exception Exception
	 *            初期化に失敗.
	 */
	public AcceptThread(SocketManager man)  throws Exception {
		if(man == null || man.isClosed()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.man = man;
		// The flag starts true, so it must be cleared before start or run would exit at once.
		stopFlag = false;
		this.setDaemon(true);
		start();
	}
		
	/**
	 * 破棄処理.
	 */
	public void destroy() {
		// 動作停止.
		setStop(true);
	}
	
	/**
	 * 停止しているかチェック.
	 * @return
	 *         true の場合、停止しているか停止中.
	 */
	public synchronized boolean isStop() {
		return stopFlag;
	}
	
	/**
	 * 停止フラグを設定.
	 * @param mode 停止する場合はtrueを設定.
	 */
	private synchronized void setStop(boolean mode) {
		this.stopFlag = mode;
	}
		
	/**
	 * スレッド処理.
	 */
	@Override
	public void run() {
		boolean endFlag = false;
		ThreadDeath threadDeach = null;
		// The flag is only checked between accepts, so destroy takes effect once a blocked accept
		// returns or throws, for instance when the server socket is closed.
		while(!endFlag && !isStop()) {
			
			// サーバソケットを取得.
			final ServerSocket ss = man.getServerSocket();
			Socket s = null;
			try {
				if((s = ss.accept()) != null) {
					if(LOG.isDebugEnabled()) {
						LOG.debug("## MDBM:["+System.currentTimeMillis()+"]:accept:" + 
							s.getInetAddress().getHostName() + "/" + s.getPort());
					}
					man.append(s);
				}
			
			}catch(OutOfMemoryError | Exception e) {
				// サーバソケットがクローズされた場合は終了、それ以外は報告する.
				if(ss.isClosed()) {
					endFlag = true;
				} else {
					LOG.error("## MDBM:accept error", e);
				}
			}catch(ThreadDeath td) {
				endFlag = true;
				threadDeach = td;
			}
		}
		man = null;
		
		setStop(true);
		
		// ThreadDeath is rethrown only after cleanup, so isStop already reports true.
		if(threadDeach != null) {
			throw threadDeach;
		}
	}
	
}
