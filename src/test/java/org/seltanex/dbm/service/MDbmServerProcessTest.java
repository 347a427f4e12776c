package org.seltanex.dbm.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.dbm.MDbm;
import org.seltanex.dbm.service.client.MDbmDriverManager;

/**
 * 単体のMDBMサーバプロセスとシャットダウンコマンドの起動クラスのテスト.
 */
public class MDbmServerProcessTest {

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	// 起動したサーバプロセス.
	private Process server;

	@After
	public void stop() {
		if (server != null) {
			server.destroyForcibly();
		}
	}

	/** 引数のシャットダウンポートで停止し、コマンドは0で終わり、再起動後もデータが残る. サーバが無い場合は-1で終わる. **/
	@Test
	public void shutdownCommandStopsServerAndRestartKeepsData() throws Exception {
		String dir = tmp.newFolder("store").getPath();
		String down;
		try (ServerSocket s = new ServerSocket(0)) {
			down = String.valueOf(s.getLocalPort());
		}
		server = start(MDbmServerProcess.class, dir, down);
		MDbm db = MDbmDriverManager.getConnection("127.0.0.1");
		db.put("a".getBytes(), "1".getBytes());
		db.commit();
		db.close();
		assertEquals(0, start(MDbmShutdownServerProcess.class, down).waitFor());
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(255, start(MDbmShutdownServerProcess.class, down).waitFor());

		server = start(MDbmServerProcess.class, dir, down);
		db = MDbmDriverManager.getConnection("127.0.0.1");
		assertArrayEquals("1".getBytes(), db.get("a".getBytes()));
		db.close();
		assertEquals(0, start(MDbmShutdownServerProcess.class, down).waitFor());
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
	}

	// テストのクラスパスで起動クラスを子JVMで実行する. サーバの場合は接続できるまで待つ.
	private Process start(Class<?> main, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(tmp.getRoot(), main.getSimpleName() + ".log")).start();
		for (int i = 0; main == MDbmServerProcess.class; i++) {
			try (Socket s = new Socket("127.0.0.1", ProtocolDef.BIND_PORT)) {
				break;
			} catch (Exception e) {
				assertTrue("server did not start", i < 300 && p.isAlive());
				Thread.sleep(100);
			}
		}
		return p;
	}
}
