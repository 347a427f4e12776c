package org.seltanex.comet.net.ssl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.seltanex.comet.net.nio.NioElement;
import org.seltanex.util.ArrayBinary;

/**
 * SSL処理を管理.
 *
 */
public class SslElement {
	/** super元のNioElementを設定. **/
	private NioElement element = null;
	
	/** sslEngine. **/
	private SSLEngine sslEngine = null;
	
	/** 内部バッファのデフォルトサイズ. **/
	private int defaultSize = -1;
	
	/** sslEngine用の内部バッファ. **/
	private ByteBuffer netInBuffer = null;
	/**
	 * Holds wrapped outgoing bytes. A limit of 0 means nothing is pending.
	 */
	private ByteBuffer netOutBuffer = null;
	
	/** 一度、内部バッファから読み込むbuffer.  **/
	private ByteBuffer recvBuffer = null;
	
	/** ハンドシェイク処理のステータス. **/
	private HandshakeStatus handShakeState = null;
	
	/** ハンドシェイクが終了しているかチェック. **/
	private volatile boolean isHandShakeFinish = false;
	
	/** close処理が行われているかチェック. **/
	private volatile boolean isClose = false;
	
	/** ハンドシェイク完了後の準備処理が行われたかチェック. **/
	private volatile boolean isExitHandShakeSend = false;
	
	/**
	 * コンストラクタ.
	 */
	private SslElement() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param element
	 * @param sslEngine
	 * @throws Exception
	 */
	public SslElement(NioElement element, SSLEngine sslEngine) throws Exception {
		if(sslEngine == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// バッファを設定.
		final int recvBufferSize = sslEngine.getSession().getApplicationBufferSize();
		// Room for two network packets. For example, a packet buffer size of 16709 gives 33418
		// bytes each.
		defaultSize = sslEngine.getSession().getPacketBufferSize() * 2;
		
		// 受信バッファ(一度、内部バッファから読み込むbuffer).
		this.recvBuffer = ByteBuffer.allocate(recvBufferSize);
		
		// 内部バッファを設定.
		netInBuffer = ByteBuffer.allocate(defaultSize);
		netOutBuffer = ByteBuffer.allocate(defaultSize);
		
		// 送信データは、事前に書き込むことはないので、リミットは[0].
		netOutBuffer.limit(0);
		
		// sslエンジンを設定.
		this.sslEngine = sslEngine;
		
		// elementを設定.
		this.element = element;
		
		// ハンドシェイク処理を初期化.
		isHandShakeFinish = false;
		isExitHandShakeSend = false;
		isClose = false;
		
		// ハンドシェイク処理を開始.
		this.sslEngine.beginHandshake();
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
	 * リソース解放.
	 */
	public synchronized void destroy() {
		if(sslEngine != null) {
			try {
				sslEngine.closeOutbound();
			} catch(Exception e) {}
		}
		this.netInBuffer = null;
		this.netOutBuffer = null;
		this.sslEngine = null;
		this.element = null;
		this.recvBuffer = null;
		// After this, handShake, read and write throw IOException. No close_notify is queued here,
		// unlike close().
		this.isClose = true;
	}
	
	/**
	 * クローズ.
	 * @throws Exception
	 */
	public synchronized void close() throws Exception {
		if(element != null && element.isUse() && sslEngine != null) {
			element.startWrite();
			sslEngine.closeOutbound();
			// 書き込み処理を行う.
			SSLEngineResult res = SslUtil.wrap(sslEngine, SslUtil.EMPTY_BUFFER, netOutBuffer);
			if(res.getStatus() == SSLEngineResult.Status.CLOSED) {
				writeQueue(netOutBuffer);
			}
		}
	}
	
	/**
	 * クローズチェック.
	 * 
	 * @return boolean クローズしている場合は[true].
	 */
	public synchronized boolean isClosed() {
		return isClose;
	}
	
	/**
	 * ハンドシェイクが完了している場合は、[true]
	 * 返されます.
	 * 
	 * @return
	 */
	public synchronized boolean isHandShake() {
		return isHandShakeFinish;
	}
	
	/**
	 * ハンドシェイク完了できたぜの準備処理.
	 */
	public synchronized void sendEndHandShake() {
		if(isHandShakeFinish) {
			// ハンドシェイクの送信処理が完了したことを設定.
			isExitHandShakeSend = true;
			
			// 内部バッファを再作成.
			netInBuffer = ByteBuffer.allocate(defaultSize);
			netOutBuffer = ByteBuffer.allocate(defaultSize);
			
			// 送信データは、事前に書き込むことはないので、リミットは[0].
			netOutBuffer.limit(0);
		}
	}
	
	/**
	 * ハンドシェイクが完了完了できていたかチェック.
	 * 
	 * @return
	 */
	public synchronized boolean isSendEndHandShake() {
		return isExitHandShakeSend;
	}
	
	/**
	 * 受信バッファを取得.
	 * 
	 * @return ByteBuffer 受信バッファを設定します.
	 */
	public synchronized ByteBuffer getRecvBuffer() {
		return recvBuffer;
	}
	
	/**
	 * ハンドシェイク処理で処理したいバイナリを通過させる
	 * 
	 * @param recvBuf 受信バッファ.
	 * @throws Exception
	 */
	public synchronized void handShake(ByteBuffer recvBuf)
		throws Exception {
		// close処理をしている場合.
		if(isClose) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		SSLEngineResult result = null;
		
		// 初回アクセス処理(レコードの途中で受信待ちにした後も同じ).
		if(handShakeState == null) {
			// The first call, and the call after a partial record, treats the engine as waiting
			// for peer data, which isUseReadData requires.
			handShakeState = HandshakeStatus.NEED_UNWRAP;
		}
		
		// 対象のバイナリがある場合.
		if(isUseReadData(recvBuf)) {
			// 既にハンドシェイクが終わっている場合.
			if(isHandShakeFinish) {
				throw new IOException("ハンドシェイク処理は完了しています");
			}
			// 受信処理を行います.
			result = SslUtil.unwrap(sslEngine, recvBuf, netInBuffer);
			
			// 復元したstatusを取得.
			handShakeState = result.getHandshakeStatus();
			
			// OK以外の場合.
			while(result.getStatus() != SSLEngineResult.Status.OK) {
				// 書き込むバイナリが足りない場合.
				if(result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					// バッファを再構築.
					netInBuffer = SslUtil.reallocate(netInBuffer);
					// 再度復元.
					result = SslUtil.unwrap(sslEngine, recvBuf, netInBuffer);
					// 復元したstatusを取得.
					handShakeState = result.getHandshakeStatus();
				} else if(result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
					// レコードが途中までしか届いていない場合は、残りの受信を待つ.
					handShakeState = null;
					return;
				} else {
					// BUFFER_OVERFLOW is retried with a larger netInBuffer and BUFFER_UNDERFLOW
					// waits for more data. Any other non-OK status throws.
					throw new IOException("不明なステータス[" +
						handShakeState +"/"+
						result.getStatus() +
						"]が返されました");
				}
			}
			
			// ハンドシェイクステータスの状態.
			outside: for(boolean roopEnd = true; roopEnd;) {
				// The loop runs until FINISHED, until a wrap leaves the engine waiting for the
				// peer, or until there is no data left to unwrap or only part of a record.
				switch(handShakeState) {
					
					// タスク処理.
					case NEED_TASK:
						// タスクを取得して返す.
						handShakeState = tasks();
						// Delegated tasks run on the calling thread, and their resulting status
						// drives the next pass.
						break;
					
					// 他者からの応答が必要な場合.
					case NEED_UNWRAP:
						// 読み込んだデータが存在する場合.
						if(isUseReadData(recvBuf)) {
							while(true) {
								// Unwraps again with a grown netInBuffer until the output fits.
								result = SslUtil.unwrap(sslEngine, recvBuf, netInBuffer);
								// 復元したstatusを取得.
								handShakeState = result.getHandshakeStatus();
								// 復元先のバッファが不足している場合.
								if(result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
									// バッファを再構築.
									netInBuffer = SslUtil.reallocate(netInBuffer);
								} else if(result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
									// レコードが途中までしか届いていない場合は、残りの受信を待つ.
									handShakeState = null;
									return;
								} else {
									break;
								}
							}
						} else {
							// アンラップ待ちの場合は終了.
							if(handShakeState == HandshakeStatus.NEED_UNWRAP && !isUseReadData(recvBuf)) {
								// データが無ければ終了.
								roopEnd = false;
							}
						}
						break;
					
					// 他者へ応答を返す必要がある場合.
					case NEED_WRAP:
						// 一度だけ処理.
						result = SslUtil.wrap(sslEngine, SslUtil.EMPTY_BUFFER, netOutBuffer);
						
						// 暗号化ステータスの取得.
						handShakeState = result.getHandshakeStatus();
						
						// 処理がOKの場合.
						if(result.getStatus() == SSLEngineResult.Status.OK) {
							// 書き込み処理.
							writeQueue(netOutBuffer);
							// ラップ処理が終わって受信待ちの場合は終了.
							if(handShakeState == HandshakeStatus.NEED_UNWRAP) {
								// The peer must answer before the handshake can go on, so control
								// returns to the caller.
								roopEnd = false;
							}
							
						} else {
							throw new IOException("不明なステータス[" +
								handShakeState +"/"+
								result.getStatus() +
								"]が返されました");
						}
						
						break;
						
					// 処理が完了した場合.
					case FINISHED:
						// ハンドシェイク処理の完了.
						isHandShakeFinish = true;
						roopEnd = false;
						// read and write still need sendEndHandShake() before they accept data.
						break outside;
					default:
						// Any other state, such as NOT_HANDSHAKING, ends the handshake with an
						// exception.
						throw new IOException("不明なステータス[" +
							handShakeState +
							"]が返されました");
				}
			}
		}
	}
	
	/**
	 * 対象受信バッファに、制御対象のバイナリがあるかチェック.
	 * 
	 * @return boolean [true]の場合、対象の読み込みデータあり.
	 */
	public synchronized boolean isUseReadData(ByteBuffer recvBuf) {
		// True when bytes were read in (position > 0), room remains, and the engine waits for peer
		// data. A full buffer counts in any state. For example, with capacity 100, position 40 is
		// true only in NEED_UNWRAP, while position 100 is always true.
		boolean ret = recvBuf.position() != 0 &&
			recvBuf.hasRemaining() &&
			handShakeState == HandshakeStatus.NEED_UNWRAP;
		if(!ret) {
			if(recvBuf.position() == recvBuf.capacity()) {
				return true;
			}
			return false;
		}
		return ret;
	}
	
	/**
	 * 読み込み処理を行う.
	 * 
	 * @param recvBuf
	 * @return boolean データ読み込みに成功した場合は[true].
	 */
	public synchronized boolean read(ByteBuffer recvBuf) throws Exception {
		// close処理をしている場合.
		if(isClose) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		if(!isExitHandShakeSend) {
			throw new IOException("ハンドシェイク処理が終了していません");
		}
		ArrayBinary emtBuf = element.getBuffer();
		SocketChannel channel = element.getChannel();
		int len = 0;
		boolean flg = false;
		
		// ループ（SSLで暗号化されたメッセージを読み込む）.
		while(true) {
			// 通常のソケット同様に読み込む.
			len = channel.read(recvBuf);
			// A return of 0 means no more data for now. A return of -1 means the peer closed, so
			// false is returned at once without update().
			if(len <= 0) {
				// データなし.
				if(len <= -1) {
					// 切断処理.
					return false;
				}
				break;
			}
			// 読み込んだデータを復元.
			readToSslConvert(emtBuf, recvBuf);
			// データあり.
			flg = true;
		}
		if(flg) {
			element.update();
		}
		return flg;
	}
	
	/**
	 * 残っているデータの復号処理を行う.
	 * 
	 * @param recvBuf
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean readTo(ByteBuffer recvBuf) throws Exception {
		boolean ret = false;
		// Decodes encrypted bytes already in recvBuf without reading from the channel.
		if(recvBuf.position() != 0 && recvBuf.hasRemaining()) {
			ArrayBinary emtBuf = element.getBuffer();
			// 完全なレコードは全てreadToSslConvertで復号され、途中までのレコードは次の受信まで残す.
			if(recvBuf.position() != 0 && recvBuf.hasRemaining()) {
				// 読み込んだデータを復元.
				readToSslConvert(emtBuf, recvBuf);
				// データあり.
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * 書き込み.
	 * 
	 * @param buf
	 * @throws Exception
	 */
	public synchronized void write(ByteBuffer buf)
		throws Exception {
		// close処理をしている場合.
		if(isClose) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		if(!isExitHandShakeSend) {
			throw new IOException("ハンドシェイク処理が終了していません");
		}
		
		// 前回送信しきれなかった暗号データがある場合は、それを先に送信.
		if(!flush()) {
			element.getWriteBuffer().appendHead(buf);
			return;
		}
		
		int written = 0;
		// A single wrap call. bytesConsumed() is how much plaintext went in.
		SSLEngineResult result = SslUtil.wrap(sslEngine, buf, netOutBuffer);
		
		// 書き込んだバイトのサイズを取得.
		written = result.bytesConsumed();
		
		// 処理結果の状態をチェック.
		if(result.getStatus() == SSLEngineResult.Status.OK) {
			
			// ステータスがタスクの場合.
			if(result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
				tasks();
			}
			
			// 通常通りに送信.
			element.getChannel().write(netOutBuffer);
			
			// 1バイトでも、書き込めなかった場合は、残りを書き込みバッファの先頭に追加.
			if(buf.limit() != written) {
				// Expects buf to start at position 0. For example, with limit 1000 and 600
				// consumed, compact moves the other 400 bytes to the front, and they are queued
				// ahead of later writes.
				buf.position(written);
				buf.compact();
				element.getWriteBuffer().appendHead(buf);
			}
			return;
		}
		
		// Any status other than OK, including BUFFER_OVERFLOW and CLOSED, throws with no retry.
		throw new IOException("不正なステータス[" +
			result.getStatus() +
			"]を検知しました");
	}
	
	/**
	 * 送信しきれていない暗号データを送信.
	 * 
	 * @return boolean 全て送信済みの場合は[true].
	 * @throws Exception
	 */
	public synchronized boolean flush() throws Exception {
		if(netOutBuffer.hasRemaining()) {
			element.getChannel().write(netOutBuffer);
		}
		return !netOutBuffer.hasRemaining();
	}
	
	/**
	 * タスク処理を行う.
	 */
	private SSLEngineResult.HandshakeStatus tasks() {
		Runnable r = null;
		// Runs every delegated task on the current thread before reading the new status.
		while((r = sslEngine.getDelegatedTask()) != null) {
			r.run();
		}
		return sslEngine.getHandshakeStatus();
	}
	
	/**
	 * 現在の送信バッファを取得してNioElementに設定.
	 * 
	 * @param buf
	 */
	private void writeQueue(ByteBuffer buf) {
		// Always copies the netOutBuffer field, whatever buf is passed. Nothing is queued once the
		// element is no longer in use.
		if(element != null && element.isUse()) {
			element.getWriteBuffer()
				.append(SslUtil.copy(netOutBuffer));
		}
	}
			
	/**
	 * 読み込んだデータを復号します.
	 * 
	 * @param emtBuf
	 * @param recvBuf
	 * @throws Exception
	 */
	private void readToSslConvert(ArrayBinary emtBuf,
		final ByteBuffer recvBuf) throws Exception {
		
		// クリアー.
		netInBuffer.clear();
		
		// ループ.
		while(true) {
			// 暗号化解除.
			SSLEngineResult unwrap = SslUtil.unwrap(sslEngine, recvBuf, netInBuffer);
			
			// 復号ステータスチェック.
			if(unwrap.getStatus() == SSLEngineResult.Status.OK ||
				unwrap.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
				// 復号処理がタスクの場合.
				if(unwrap.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
					// タスク処理を行う.
					tasks();
				}
				// データがある場合.
				if(unwrap.getStatus() == SSLEngineResult.Status.OK) {
					// 書き込み処理.
					netInBuffer.flip();
					// Appends one record's plaintext to the element buffer, then clears
					// netInBuffer for the next record.
					emtBuf.write(netInBuffer);
					netInBuffer.clear();
				} else if(unwrap.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
					// レコードが途中までしか届いていない場合は、受信バッファに残して次の受信を待つ.
					// 受信バッファが一杯の場合は、従来通り異常.
					if(recvBuf.hasRemaining()) {
						return;
					}
					throw new IOException("SSLアプリケーションデータ解析に失敗しました[" +unwrap +"]");
				}
			} else if(unwrap.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
				// 足りない場合は再構築.
				netInBuffer = SslUtil.reallocate(netInBuffer);
			} else if(unwrap.getStatus() == SSLEngineResult.Status.CLOSED) {
				// クローズ処理.
				// 完了処理をする.
				return;
			} else {
				throw new IOException("不正なステータス[" +
					unwrap.getStatus() +
					"]を検知しました");
			}
			// Decoding stops when recvBuf's position is back at 0 (or, above, at a partial record).
			if(recvBuf.position() == 0) {
				break;
			}
		}
	}
}
