/*
 * Launches MDbmServerProcess and MDbmShutdownServerProcess as child JVMs on the test classpath.
 * The test reaches the server through MDbmDriverManager on the fixed ProtocolDef.BIND_PORT and
 * passes a free port for shutdown. The shutdown command must exit 0 while a server is listening
 * and 255 when none is. Data committed before shutdown must still be readable after a restart on
 * the same directory. A second test checks that AcceptThread stops once the server socket of its
 * SocketManager is closed.
 */
package org.seltanex.dbm.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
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
		// Binding port 0 and then closing the socket obtains a port that is free at that moment
		// for the shutdown listener.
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
		// Process exit codes are reported modulo 256, so an exit of -1 appears as 255.
		assertEquals(255, start(MDbmShutdownServerProcess.class, down).waitFor());

		server = start(MDbmServerProcess.class, dir, down);
		db = MDbmDriverManager.getConnection("127.0.0.1");
		assertArrayEquals("1".getBytes(), db.get("a".getBytes()));
		db.close();
		assertEquals(0, start(MDbmShutdownServerProcess.class, down).waitFor());
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
	}

	/** サーバソケットがクローズされると、受付スレッドは終了する. **/
	@Test
	public void acceptThreadEndsWhenServerSocketCloses() throws Exception {
		SocketManager man = new SocketManager(null, 0, 5);
		AcceptThread accept = new AcceptThread(man);
		man.getServerSocket().close();
		// Closing the socket must end the thread; join waits up to 5 s before isStop() is checked.
		accept.join(5000);
		assertTrue(accept.isStop());
	}

	// テストのクラスパスで起動クラスを子JVMで実行する. サーバの場合は接続できるまで待つ.
	private Process start(Class<?> main, String... args) throws Exception {
		// Uses the java launcher from java.home, the same classpath and the main class name,
		// followed by the given arguments.
		List<String> cmd = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java")
				.toString(), "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		// stdout and stderr go to one log per class in the temp folder, so the child never blocks
		// on an unread pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(tmp.getRoot(), main.getSimpleName() + ".log")).start();
		// Only the server needs a readiness wait; the shutdown command is returned at once so the
		// caller can wait for its exit code.
		if (main != MDbmServerProcess.class) {
			return p;
		}
		for (int i = 0;; i++) {
			// Retries the connection every 100 ms for up to 300 attempts (about 30 s), and fails
			// early if the child has already exited.
			try (Socket s = new Socket("127.0.0.1", ProtocolDef.BIND_PORT)) {
				return p;
			} catch (Exception e) {
				assertTrue("server did not start", i < 300 && p.isAlive());
				Thread.sleep(100);
			}
		}
	}
}
