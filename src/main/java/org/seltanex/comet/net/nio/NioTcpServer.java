/*
 * Accepts plain TCP connections on the given ServerSocketChannel in a loop thread and passes each
 * one, as an NioElement, to a pool of RECV_THREAD_SIZE receive threads. The constructor registers
 * the channel for accept events on a new selector and then starts the thread. execution waits in
 * select and accepts and configures each connection. clear stops the receive threads and closes
 * the selector's channels, the selector and the server socket.
 */
package org.seltanex.comet.net.nio;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.seltanex.util.thread.LoopThread;

/**
 * TCPサーバ.
 *
 */
class NioTcpServer extends LoopThread {
	
	/** 受付用のサーバーソケット. **/
	private ServerSocket serverSocket = null;
	
	/** サーバーソケットのチャンネルオブジェクト.  **/
	private ServerSocketChannel server = null;
	
	/** 通信用のセレクター.  **/
	private Selector selector = null;
	
	/** 受信用のスレッドサーバ. **/
	private NioReceiveServerArray recvServer = null;
	
	/** NioReceiveServerArrayのThread数を設定.  **/
	private static final int RECV_THREAD_SIZE = 5; 
	
	/** バッファ（送信/受信）のサイズを設定.  **/
	private static final int BUFFER = 128 * 1024;
	/**
	 * Linger timeout in seconds for setSoLinger: closing an accepted socket waits up to 5 seconds
	 * for unsent data.
	 */
	private static final int LINGER = 5;
	
	/**
	 * コンストラクタ.
	 */
	private NioTcpServer() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param channel
	 * @param queue
	 * @throws Exception
	 */
	public NioTcpServer(final ServerSocketChannel channel,
		final ReceiveLinkQueue queue) throws Exception {
		if(channel == null || queue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		serverSocket = channel.socket();
		serverSocket.setReuseAddress(true);
		this.server = channel;
		selector = Selector.open();
		server.register(selector, SelectionKey.OP_ACCEPT);
		recvServer = new NioReceiveServerArray(queue, RECV_THREAD_SIZE);
		// Started only after every field is set.
		startThread();
	}
	
	/**
	 * 破棄.
	 * 
	 * @throws Exception
	 */
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * 破棄.
	 */
	public void destroy() {
		super.stopThread();
	}
	
	/**
	 * クリアー処理.
	 */
	protected void clear() {
		if(recvServer != null) {
			recvServer.destroy();
		}
		recvServer = null;

		if(selector != null) {
			try {
				Iterator<SelectionKey> itr = selector.keys().iterator();
				while(itr.hasNext()) {
					try {
						SelectionKey key = itr.next();
						Channel c = key.channel();
						c.close();
					} catch(Exception e) {}
				}
			} catch(Exception e) {}
			// The selector is closed after the channels registered with it.
			try { selector.close(); } catch(Exception e) {}
		}
		selector = null;
		
		if(server != null) {
			try { server.close(); } catch(Exception e) {}
		}
		if(serverSocket != null) {
			try { serverSocket.close(); } catch(Exception e) {}
		}
		
		serverSocket = null;
		server = null;
	}
	
	/**
	 * ループ実行用.
	 * 
	 * @return boolean [true]の場合、処理を実行し続ける.
	 */
	protected boolean execution() throws Exception {
		// select blocks until at least one key is ready; a return of 0, for example after a
		// wakeup, ends this pass and execution returns true.
		while(selector.select() > 0) {
			Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
			while(itr.hasNext()) {
				SelectionKey key = itr.next();
				// Without this removal the key would stay selected and be processed again.
				itr.remove();
				if(key.isAcceptable()) {
					SocketChannel sc = null;
					try {
						ServerSocketChannel ssc =
							(ServerSocketChannel)key.channel();
						
						sc = ssc.accept();
						if(sc != null) {
							// ソケットオプションを設定.
							setOption(sc);
							// 受信用タスクサーバに追加.
							recvServer.setElement(new NioElement(sc));
						}
						
					} catch(Exception e) {
						// A failed setup closes just this connection; the server keeps accepting.
						if(sc != null) {
							try { sc.close(); } catch(Exception e1) {}
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * オプション設定.
	 * 
	 * @param channel
	 * @throws Exception
	 */
	private void setOption(final SocketChannel channel) throws Exception {
		// ノンブロッキング.
		channel.configureBlocking(false);
		// バッファを設定.
		Socket soc = channel.socket();
		soc.setSendBufferSize(BUFFER);
		soc.setReceiveBufferSize(BUFFER);
		soc.setKeepAlive(true);
		// false keeps Nagle's algorithm on, so small writes may be merged into fewer packets.
		soc.setTcpNoDelay(false);
		soc.setReuseAddress(true);
		soc.setSoLinger(true, LINGER);
		
	}
	
}
