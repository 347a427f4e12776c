/*
 * Starts the real server as a child JVM in a temporary work directory and checks it over HTTP. The
 * bundled work/conf files are copied and patched for a free port and one Basic-auth user. Then a
 * public page and an application script are requested, and stopping the process must leave a saved
 * .session file.
 */
package org.seltanex.comet.httpd.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 起動クラスからのWebアプリケーションサーバの起動と終了のテスト.
 */
public class HttpdServerProcessTest {

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/** 同梱の作業ディレクトリの設定で起動し、公開ファイルと認証付きスクリプトの返信を受け、SIGTERMでセッションを保存して終了する. **/
	@Test
	public void startServeAndStop() throws Exception {
		File work = tmp.getRoot();
		File conf = new File(work, "conf");
		conf.mkdirs();
		// Resolved against the current working directory, so work/conf has to exist there.
		for (File f : new File("work/conf").listFiles()) {
			Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		int port;
		// Closing the probe socket frees the port number for the child server to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		replace(new File(conf, "seltanex.conf"), "server-port = 3333", "server-port = " + port);
		// With users enabled, the script is refused without valid credentials while the public
		// page is still served.
		replace(new File(conf, "base.conf"), "[base]", "[base]\n  users = users");
		write(new File(conf, "users.conf"), "[users]\n  alice = secret\n");
		write(new File(work, "public/index.html"), "<p>top</p>");
		write(new File(work, "application/d/echoAjax.ms"), "write('hello ' + params.name);");

		// Uses the same java binary and class path as the test, runs in the temporary directory,
		// and collects all output in out.log.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), HttpdServerProcess.class.getName())
				.directory(work).redirectErrorStream(true).redirectOutput(new File(work, "out.log")).start();
		try {
			// Requests are sent only once the port accepts connections, since the child needs time
			// to start.
			waitPort(port);
			HttpURLConnection c = open(port, "/index.html", null);
			assertEquals(200, c.getResponseCode());
			assertEquals("<p>top</p>", body(c.getInputStream()));

			c = open(port, "/d/echoAjax?name=bob", null);
			// Without credentials the script gets 401 with a Basic challenge; a wrong password
			// gets 401 as well.
			assertEquals(401, c.getResponseCode());
			assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Basic"));
			assertEquals(401, open(port, "/d/echoAjax?name=bob", "alice:wrong").getResponseCode());
			c = open(port, "/d/echoAjax?name=bob", "alice:secret");
			assertEquals(200, c.getResponseCode());
			assertEquals("hello bob", body(c.getInputStream()));
		} finally {
			// destroy asks the child to stop; waiting up to 30 seconds gives it time to write the
			// session file checked below.
			p.destroy();
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		}
		assertTrue(new File(work, ".session").isFile());
	}

	private static HttpURLConnection open(int port, String path, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (user != null) {
			c.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		return c;
	}

	private static String body(InputStream in) throws Exception {
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void waitPort(int port) throws Exception {
		// Up to 300 tries, 100 ms apart, about 30 seconds in all.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("server did not start on " + port);
	}

	private static void replace(File f, String from, String to) throws Exception {
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// Asserting the text is present makes a changed default config fail here instead of
		// silently keeping the old value.
		assertTrue(s.contains(from));
		write(f, s.replace(from, to));
	}

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
