package org.seltanex.dbm.service;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.dbm.MDbm;
import org.seltanex.dbm.MDbmManager;
import org.seltanex.dbm.service.client.MDbmDriverManager;
import org.seltanex.dbm.service.down.SendShutdown;
import org.seltanex.dbm.service.down.ShutdownListener;

public class MDbmShutdownTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final MDbmManager man = MDbmManager.getInstance();

	@After
	public void close() {
		man.close();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void shutdownStopsServerAndRestartKeepsData() throws Exception {
		String dir = tmp.getRoot().getPath();
		int port = freePort();
		int down = freePort();
		// MDbmServerProcessと同じ組み立て(ポートだけ空きポート).
		man.open(dir);
		MDbmServer server = new MDbmServer(null, port, -1, -1);
		MDbmShutdown callback = new MDbmShutdown(server);
		ShutdownListener listener = new ShutdownListener(down, callback);
		try {
			MDbm db = MDbmDriverManager.getConnection("127.0.0.1", port);
			db.put("a".getBytes(), "1".getBytes());
			db.commit();

			assertTrue(new SendShutdown().send(down, 5000));
			assertTrue(callback.isShutdown());
			assertTrue(man.isClose());
			// 停止後はサーバにもシャットダウンポートにも接続できない.
			listener.join(5000L);
			assertFalse(new SendShutdown().send(down, 5000));
			try {
				new Socket(InetAddress.getLoopbackAddress(), port).close();
				fail();
			} catch (ConnectException e) {
			}
		} finally {
			listener.destroy();
			server.destroy();
		}

		man.open(dir);
		MDbm again = man.getMDbm(true);
		assertArrayEquals("1".getBytes(), again.get("a".getBytes()));
		assertEquals(1, again.size());
	}
}
