/*
 * Command-line entry that asks a running server to shut down by sending a shutdown notice to its
 * shutdown port. It then exits the JVM with status 0 if the notice is acknowledged and -1
 * otherwise.
 */
package org.seltanex.dbm.service;

import org.seltanex.dbm.service.down.SendShutdown;

/**
 * サーバプロセスをシャットダウン処理する.
 */
public class MDbmShutdownServerProcess {

	// タイムアウト.
	private static final int TIMEOUT = 5000;

	// リトライ回数.
	private static final int RETRY = 12;

	/**
	 * コンストラクタ.
	 */
	private MDbmShutdownServerProcess() {
	}

	/**
	 * シャットダウン通知を送ります.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		new MDbmShutdownServerProcess().execution(args);
	}

	/**
	 * 実行.
	 * 
	 * @param args
	 * @throws Exception
	 */
	private void execution(String[] args) throws Exception {

		int port = MDbmServerProcess.getShutdownPort(null);
		// A first argument overrides the default port only if it parses to 1..65535, so "abc", "0"
		// or "70000" leave the default in place.
		if (args != null && args.length >= 1) {
			int ports = -1;
			try {
				ports = Integer.parseInt(args[0]);
			} catch (Exception e) {
				ports = -1;
			}
			if (ports > 0 && ports <= 65535) {
				port = ports;
			}
		}

		System.out.println("# シャットダウン処理を実施:" + port);

		boolean flag = false;
		int rtn = 0;

		try {
			// リトライ＋タイムアウトを有効にして切断通知を送る.
			for (int i = 0; i < RETRY; i++) {
				// Makes up to 12 attempts, each with timeout value 5000, and stops at the first
				// true result; an exception from send ends all the attempts at once.
				flag = new SendShutdown().send(port, TIMEOUT);
				if (flag) {
					System.out.println("# シャットダウン処理終了");
					break;
				}
			}
			
			// 終了通知無し.
			if (!flag) {
				System.out.println("# シャットダウン終了通知がありません");
				rtn = -1;
			}
		} catch (Exception e) {
			System.out.println("# シャットダウン処理でエラー");
			rtn = -1;
			e.printStackTrace();
		}
		// The exit status is 0 after an acknowledged send, and -1 if every attempt returned false
		// or one of them threw.
		System.exit(rtn);
	}
}
