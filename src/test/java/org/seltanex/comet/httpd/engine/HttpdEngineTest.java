/*
 * End-to-end tests that start one HttpdEngine for the whole class, with a plain and a TLS listener
 * on free loopback ports, and talk to it over raw sockets. start() writes public files, a MIME
 * config and seltanex.conf into a temporary folder. It also creates a JKS keystore with the JDK's
 * keytool and registers the managers in GlobalManager under fixed names before building the
 * engine. Each test sends literal HTTP bytes and parses the reply with line() and read(). stop()
 * records the engine's nio threads before destroy and requires every recorded thread to end.
 */
package org.seltanex.comet.httpd.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.conf.MimeConfig;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.engine.errors.HttpdErrorPageManager;
import org.seltanex.comet.httpd.engine.script.WebAppScriptFactory;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.comet.httpd.engine.session.HttpdSessionManager;
import org.seltanex.comet.net.NetService;
import org.seltanex.comet.net.ReadHttpdRequest;
import org.seltanex.comet.net.ssl.SslOption;
import org.seltanex.manager.GlobalManager;

/**
 * HttpdEngineを通したHTTP/HTTPS通信のテスト.
 */
public class HttpdEngineTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String work;
	private static int port;
	private static int sslPort;
	private static HttpdEngine engine;
	private static HttpdSessionManager sessions;
	private static byte[] big;

	// ファイルを作成.
	private static File file(String name, String text) throws Exception {
		File f = new File(work, name);
		// mkdirs creates missing folders such as public/sub or errors before the write.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	// 空いているポート番号.
	private static int freePort() throws Exception {
		// Port 0 makes the system choose an unused port; the socket is then closed so that the
		// engine can bind that number.
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	// StartupHttpdEngineと同じ手順で、エンジンと使用するマネージャを起動.
	@BeforeClass
	public static void start() throws Exception {
		// The canonical form gives an absolute, normalised root from which every test path is
		// built.
		work = tmp.getRoot().getCanonicalPath();
		file("public/a.txt", "hello public");
		file("public/index.html", "<html>top page top page top page</html>");
		file("public/sub/index.html", "<html>sub</html>");
		// Seeded random bytes give repeatable content that does not compress. At 300 KB the file
		// needs many socket writes.
		big = new byte[300 * 1024];
		new Random(1).nextBytes(big);
		Files.write(new File(work, "public/big.bin").toPath(), big);
		file("conf/mime.conf", "[mime]\n  txt = text/plain\n  html = text/html\n  gzip.html = true\n");
		String ks = new File(work, "conf/test.jks").getPath();
		// Uses keytool from the running JDK's java.home, so no separate tool is needed. The store
		// and key passwords match key-passwd, written into seltanex.conf below.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "JKS", "-keystore", ks, "-storepass", "changeit", "-keypass",
				"changeit").redirectErrorStream(true).start();
		// Output is drained before waitFor so keytool cannot block on a full pipe; exit code 0
		// confirms the keystore was written.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		port = freePort();
		sslPort = freePort();
		file("conf/seltanex.conf", "[net]\n  server-port = " + port + "\n  server-address = 127.0.0.1\n"
				+ "[ssl]\n  ssl = true\n  address = 127.0.0.1\n  port = " + sslPort + "\n"
				+ "[keystore]\n  key-file = " + ks + "\n  key-passwd = changeit\n");

		MimeConfig mime = new MimeConfig();
		mime.open(work + "/conf/mime.conf");
		IniFile conf = new IniFile();
		conf.addOpen(work + "/conf/seltanex.conf");
		GlobalManager nm = GlobalManager.getInstance();
		nm.put("MIME_TYPE", mime);
		nm.put("ERROR_PAGE_MANAGER", new HttpdErrorPageManager(work));
		sessions = new HttpdSessionManager();
		nm.put("SESSION_MANAGER", sessions);
		nm.put("PUBLIC_PAGE_MANAGER", new HttpdPublicManager(work));
		nm.put("WEBAPP_FACTORY", new WebAppScriptFactory(work));
		// Built only after every GlobalManager entry is in place. The port and address are read
		// back from the parsed conf rather than taken from the local variables.
		engine = new HttpdEngine(SslOption.create(conf), 10, 5, conf.getIntObject("net", "server-port", 0),
				InetAddress.getByName(conf.get("net", "server-address", 0)));
	}

	// 停止すると、受付・受信・プールの全スレッドが終了する.
	@AfterClass
	public static void stop() throws Exception {
		ArrayList<Thread> threads = new ArrayList<Thread>();
		// Threads are collected before destroy, because finished threads drop out of
		// getAllStackTraces.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith("org.seltanex.comet.net.nio.")) {
				threads.add(t);
			}
		}
		engine.destroy();
		// At least 5 + 1 + 5 + 1 + 2 = 14 threads from the nio package must have existed.
		assertTrue(threads.size() >= 5 + 1 + 5 + 1 + 2);
		for (Thread t : threads) {
			// Each join waits up to 5 seconds; a thread still alive after that fails the test,
			// with its name as the message.
			t.join(5000);
			assertFalse(t.getName(), t.isAlive());
		}
	}

	/**
	 * 受信したレスポンス.
	 */
	static final class Res {
		/**
		 * Status code parsed from the status line.
		 */
		int state;
		/**
		 * Names are stored in lower case, and header() lower-cases its key, so lookups ignore
		 * case.
		 */
		HashMap<String, String> headers = new HashMap<String, String>();
		byte[] body;

		String header(String key) {
			return headers.get(key.toLowerCase());
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	// 1行読み込み.
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Reads one byte at a time, so nothing past the '\n' is consumed from the stream; trim
		// then removes the '\r' of CRLF. A stream that ends before a newline is an IOException.
		for (int d; (d = in.read()) != '\n';) {
			if (d == -1) {
				throw new IOException("EOF");
			}
			buf.write(d);
		}
		return buf.toString("UTF-8").trim();
	}

	// レスポンスを1つ読み込み.
	private static Res read(InputStream in) throws IOException {
		Res r = new Res();
		// Takes the second space-separated token, e.g. 200 from "HTTP/1.1 200 OK".
		r.state = Integer.parseInt(line(in).split(" ")[1]);
		// Headers end at the first empty line. Each is split at its first ':', the name
		// lower-cased and the value trimmed, so "Content-Length: 12" becomes content-length -> 12.
		for (String s; (s = line(in)).length() > 0;) {
			int p = s.indexOf(':');
			String k = s.substring(0, p).toLowerCase();
			String v = s.substring(p + 1).trim();
			// A repeated header is joined to the earlier value with a comma.
			r.headers.put(k, r.headers.containsKey(k) ? r.headers.get(k) + "," + v : v);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equals(r.header("Transfer-Encoding"))) {
			// Each size line is hex, e.g. "1f" means 31 bytes. readNBytes takes exactly that many,
			// and the next line() consumes the CRLF after the chunk. Size 0 ends the loop.
			for (int n; (n = Integer.parseInt(line(in), 16)) > 0;) {
				body.write(in.readNBytes(n));
				line(in);
			}
			// Consumes the empty line after the last chunk, leaving the stream at the next
			// response for keep-alive.
			line(in);
		} else if (r.header("Content-Length") != null) {
			body.write(in.readNBytes(Integer.parseInt(r.header("Content-Length"))));
		} else {
			// With neither header, the body runs until the server closes the connection.
			body.write(in.readAllBytes());
		}
		r.body = body.toByteArray();
		return r;
	}

	// 1回のリクエストを送信して、レスポンスを受信.
	private static Res get(String request) throws Exception {
		return get(port, request);
	}

	// 指定ポートに1回のリクエストを送信して、レスポンスを受信.
	private static Res get(int port, String request) throws Exception {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
		try {
			s.setSoTimeout(10000);
			// The request goes out byte for byte; no Host or Connection header is added, so each
			// test controls them.
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			return read(s.getInputStream());
		} finally {
			s.close();
		}
	}

	// publicのファイル: MIMEタイプ、Content-Length、Last-Modified.
	@Test
	public void publicFile() throws Exception {
		Res r = get("GET /a.txt HTTP/1.1\r\nHost: x\r\n\r\n");
		assertEquals(200, r.state);
		assertEquals("text/plain", r.header("Content-Type"));
		// 12 is the byte length of "hello public".
		assertEquals("12", r.header("Content-Length"));
		// The header must match exactly HttpdTimestamp's format of the file's modification time.
		assertEquals(HttpdTimestamp.getTimestamp(new File(work, "public/a.txt").lastModified()),
				r.header("Last-Modified"));
		assertEquals("hello public", r.text());
		assertEquals("close", r.header("Connection"));

		// ディレクトリはインデックスページ.
		r = get("GET /sub/ HTTP/1.1\r\n\r\n");
		// The directory URL is served its index.html, and html carries charset=utf-8.
		assertEquals(200, r.state);
		assertEquals("text/html; charset=utf-8", r.header("Content-Type"));
		assertEquals("<html>sub</html>", r.text());

		// ソケットの送信バッファより大きいファイルも欠けずに届く.
		r = get("GET /big.bin HTTP/1.1\r\n\r\n");
		// bin is absent from mime.conf, so the type falls back to application/octet-stream.
		assertEquals("application/octet-stream", r.header("Content-Type"));
		assertTrue(Arrays.equals(big, r.body));
	}

	// public外は403、存在しないファイルは404(エラーページはチャンクド).
	@Test
	public void forbiddenAndNotFound() throws Exception {
		// The path climbs out of public with '..', and the reply must be 403 rather than the
		// contents of conf/mime.conf.
		Res r = get("GET /../conf/mime.conf HTTP/1.1\r\n\r\n");
		assertEquals(403, r.state);
		assertTrue(r.text().contains("403 Forbidden"));
		r = get("GET /missing.txt HTTP/1.1\r\n\r\n");
		assertEquals(404, r.state);
		// Generated error pages are sent chunked, unlike static files, which carry Content-Length.
		assertEquals("chunked", r.header("Transfer-Encoding"));
		assertEquals("text/html; charset=utf-8", r.header("Content-Type"));
		assertTrue(r.text().contains("404 Not Found"));
		// エラーページのファイルがある場合はそのページ.
		file("errors/404.html", "<html>custom</html>");
		try {
			assertEquals("<html>custom</html>", get("GET /x HTTP/1.1\r\n\r\n").text());
		} finally {
			new File(work, "errors/404.html").delete();
		}
	}

	// 1つのコネクションで2回のリクエスト(127.0.0.1以外のループバックから).
	@Test
	public void keepAlive() throws Exception {
		String req = "GET /a.txt HTTP/1.1\r\nConnection: keep-alive\r\n\r\n";
		Socket s = new Socket();
		try {
			s.bind(new InetSocketAddress("127.0.0.2", 0));
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			out.write(req.getBytes(StandardCharsets.UTF_8));
			Res r = read(in);
			assertEquals("Keep-Alive", r.header("Connection"));
			assertEquals("timeout=3,max=100", r.header("Keep-Alive"));
			out.write(req.getBytes(StandardCharsets.UTF_8));
			r = read(in);
			assertEquals(200, r.state);
			assertEquals("hello public", r.text());
			// The second response on the same connection counts max down from 100 to 99;
			// split(",")[1] picks the max part.
			assertEquals("max=99", r.header("Keep-Alive").split(",")[1]);
		} finally {
			s.close();
		}
		// 127.0.0.1からはKeep-Aliveしない.
		assertEquals("close", get(req).header("Connection"));
	}

	// gzipはHTTP/1.1のみ(チャンクド)、HTTP/1.0は圧縮なし.
	@Test
	public void gzip() throws Exception {
		String html = "<html>top page top page top page</html>";
		// With gzip accepted over HTTP/1.1, html is compressed and sent chunked without
		// Content-Length, and the body is decompressed for comparison.
		Res r = get("GET /index.html HTTP/1.1\r\nAccept-Encoding: gzip, deflate\r\n\r\n");
		assertEquals("gzip", r.header("Content-Encoding"));
		assertEquals("chunked", r.header("Transfer-Encoding"));
		assertNull(r.header("Content-Length"));
		GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(r.body));
		assertEquals(html, new String(gz.readAllBytes(), StandardCharsets.UTF_8));

		// The same request over HTTP/1.0 gets the plain body, with neither gzip nor chunked
		// encoding.
		r = get("GET /index.html HTTP/1.0\r\nAccept-Encoding: gzip\r\n\r\n");
		assertNull(r.header("Content-Encoding"));
		assertNull(r.header("Transfer-Encoding"));
		assertEquals(html, r.text());
		// 対象外の拡張子は圧縮しない.
		assertNull(get("GET /a.txt HTTP/1.1\r\nAccept-Encoding: gzip\r\n\r\n").header("Content-Encoding"));
	}

	// セッションCookieで同じセッションに戻る. 保存と読み込み.
	@Test
	public void session() throws Exception {
		String cookie = get("GET /index.html HTTP/1.1\r\n\r\n").header("Set-Cookie");
		assertTrue(cookie, cookie.startsWith("seltanex-session="));
		// The id lies between "seltanex-session=" and the first ';' of Set-Cookie and must be 48
		// characters long.
		String id = cookie.substring("seltanex-session=".length(), cookie.indexOf(';'));
		assertEquals(48, id.length());
		HttpdSession session = sessions.getSession(id);
		session.put("user", "taro");

		// The session cookie follows another cookie, so it must be picked out of a list; the reply
		// must reuse the same id.
		String again = get("GET /index.html HTTP/1.1\r\nCookie: a=b; seltanex-session=" + id + "\r\n\r\n")
				.header("Set-Cookie");
		assertTrue(again, again.startsWith("seltanex-session=" + id + ";"));
		// .txtはCookieが無ければセッションを作らない.
		assertNull(get("GET /a.txt HTTP/1.1\r\n\r\n").header("Set-Cookie"));

		// The session is written to a file under work, and a new manager reads back the stored
		// value; an unknown id gives null.
		String file = new File(work, ".session").getPath();
		sessions.saveSession(file);
		HttpdSessionManager loaded = new HttpdSessionManager();
		loaded.loadSession(file);
		assertEquals("taro", loaded.getSession(id).get("user"));
		assertNull(loaded.getSession("x"));
		// A manager built with 1L, and loading after a 5 ms sleep, drops the saved session as
		// expired.
		HttpdSessionManager expired = new HttpdSessionManager(1L);
		Thread.sleep(5);
		expired.loadSession(file);
		assertNull(expired.getSession(id));
	}

	// HTTPS.
	@Test
	public void https() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// This trust manager accepts any certificate, so the self-signed key from start() works
		// without importing it.
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), sslPort);
		try {
			s.setSoTimeout(10000);
			s.getOutputStream().write("GET /a.txt HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			Res r = read(s.getInputStream());
			assertEquals(200, r.state);
			assertEquals("hello public", r.text());
		} finally {
			s.close();
		}
		// A second connection fetches the 300 KB file, so large writes through TLS must arrive
		// whole.
		s = (SSLSocket) ctx.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), sslPort);
		try {
			s.setSoTimeout(10000);
			s.getOutputStream().write("GET /big.bin HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			assertTrue(Arrays.equals(big, read(s.getInputStream()).body));
		} finally {
			s.close();
		}
	}

	// リクエストの解析(ヘッダ、クエリ、フォーム、マルチパート). NetServiceで受けた要求をエンジンに渡す.
	@Test(timeout = 60000)
	public void parseRequest() throws Exception {
		final LinkedBlockingQueue<HttpdRequest> queue = new LinkedBlockingQueue<HttpdRequest>();
		NetService service = new NetService();
		int p = freePort();
		// The handler queues each parsed request for the test. It passes each to the engine,
		// except /flush.html, which it answers itself.
		service.open((info, id, req) -> {
			queue.add(req);
			if (!"/flush.html".equals(req.getUrlPath())) {
				engine.execution(info, id, req);
				return;
			}
			// flushの後も書き込めるgzipレスポンス.
			req.setGzip(true);
			// The response is built by hand with gzip on. Flush sends "first,", more text is
			// written, and destroy ends it; the client must read a single gzip stream holding
			// "first,second".
			HttpdResponse res = HttpdResponseInstance.createResponse(req, req.getUrlPath(), 5000L, 10);
			res.getPrint().print("first,");
			res.flush();
			res.getPrint().print("second");
			res.destroy();
		}, null, 10, 5, InetAddress.getLoopbackAddress(), p);
		try {
			// /form has no file under public, so the reply is 404; the test checks the parsed
			// request in the queue.
			assertEquals(404, get(p, "GET /form?x=1&y=%E3%81%82&y=2 HTTP/1.1\r\nX-Test: abc\r\n"
					+ "Accept: text/html, application/xml\r\n\r\n").state);
			// poll gives null after 10 seconds, and the next line then fails the test with
			// NullPointerException.
			HttpdRequest r = queue.poll(10, TimeUnit.SECONDS);
			assertEquals("GET", r.getMethod());
			assertEquals("/form", r.getUrlPath());
			assertEquals("1.1", r.getVersion());
			assertEquals("abc", r.getHeader().getHeader("x-test"));
			assertEquals("application/xml", r.getHeader().getHeader("Accept", 1));
			assertEquals("1", r.getQuery().getParam("x"));
			// y appears twice, so the private map holds a list of both decoded values in query
			// order.
			assertEquals(Arrays.asList("あ", "2"), r.getQuery().getPrivateMap().get("y"));

			// form.length() serves as Content-Length because the text is ASCII, so characters
			// equal bytes; the same holds for the multipart body.
			String form = "a=1&b=hello+world";
			get(p, "POST /form HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
					+ "Content-Length: " + form.length() + "\r\n\r\n" + form);
			r = queue.poll(10, TimeUnit.SECONDS);
			assertEquals("POST", r.getMethod());
			// A '+' in a urlencoded body decodes to a space.
			assertEquals("hello world", r.getQuery().getParam("b"));
			assertEquals(form, new String(r.getBodyByBinary(), StandardCharsets.UTF_8));

			// Two parts: a text field, and a file part whose filename is a Windows path and whose
			// data contains a CRLF.
			String body = "--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\ntaro\r\n"
					+ "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"C:\\tmp\\up.txt\"\r\n"
					+ "Content-Type: text/plain\r\n\r\nfile\r\ndata\r\n--XyZ--\r\n";
			get(p, "POST /up HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
					+ "Content-Length: " + body.length() + "\r\n\r\n" + body);
			r = queue.poll(10, TimeUnit.SECONDS);
			assertEquals("taro", r.getQuery().getParam("name"));
			// A file part is not a text param. Its bytes sit in the private map, keeping the inner
			// CRLF but not the CRLF before the boundary.
			assertNull(r.getQuery().getParam("f"));
			assertEquals("file\r\ndata", new String((byte[]) r.getQuery().getPrivateMap().get("f"),
					StandardCharsets.UTF_8));
			// After multipart parsing, the raw body is not kept.
			assertNull(r.getBodyByBinary());

			// chunkedの最後の改行が届かないまま受信が終わっても、ボディを返す.
			r = ReadHttpdRequest.receiveHttpRequest(new ByteArrayInputStream(
					"POST /c HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n3\r\na=1\r\n0\r\n".getBytes()), 0);
			// With no Content-Type, the 3-byte chunk a=1 still yields param a = 1.
			assertEquals("1", r.getQuery().getParam("a"));

			Res res = get(p, "GET /flush.html HTTP/1.1\r\nAccept-Encoding: gzip\r\n\r\n");
			assertEquals("gzip", res.header("Content-Encoding"));
			GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(res.body));
			assertEquals("first,second", new String(gz.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			service.close();
		}
	}

	// 数MBの応答を遅く読む途中でクライアントが1バイト送っても、応答は止まらず欠けずに届く.
	@Test
	public void largeResponseWhileClientSends() throws Exception {
		// 4 MB is far larger than socket buffers, so the server is still writing when the client
		// sends its extra byte 500 ms later.
		byte[] large = new byte[4 * 1024 * 1024];
		new Random(2).nextBytes(large);
		Files.write(new File(work, "public/large.bin").toPath(), large);
		Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
		try {
			s.setSoTimeout(10000);
			s.getOutputStream().write("GET /large.bin HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			Thread.sleep(500);
			s.getOutputStream().write('x');
			Thread.sleep(100);
			// The stray 'x' must neither cut nor corrupt the body; every byte must match.
			assertTrue(Arrays.equals(large, read(s.getInputStream()).body));
		} finally {
			s.close();
		}
	}

	// 書き込みの最後の1バイトを次の書き込みと一緒に(次が無ければ200ms後に)送るので、TLSのレコードが途中で区切られて届く.
	// それでもハンドシェイクが終わり、リクエストに応答する.
	@Test
	public void httpsSplitRecords() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(work, "conf/test.jks"))) {
			ks.load(in, "changeit".toCharArray());
		}
		// This time the JKS itself is the trust store, so the server certificate is checked
		// against the generated key.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		// An anonymous Socket subclass wraps its output stream once and returns the same wrapper
		// on each call, so TLS writes pass through the splitter.
		Socket raw = new Socket(InetAddress.getLoopbackAddress(), sslPort) {
			private OutputStream split;

			@Override
			public synchronized OutputStream getOutputStream() throws IOException {
				if (split == null) {
					split = new FilterOutputStream(super.getOutputStream()) {
						private byte[] tail = new byte[0];

						@Override
						public synchronized void write(byte[] b, int off, int len) throws IOException {
							// Prepends the byte held from the previous write, sends everything but
							// the last byte, and keeps that byte as the new tail. For example, 1
							// held byte plus a 100-byte write sends 100 bytes and holds 1.
							ByteArrayOutputStream all = new ByteArrayOutputStream();
							all.write(tail);
							all.write(b, off, len);
							byte[] a = all.toByteArray();
							out.write(a, 0, a.length - 1);
							byte[] t = tail = Arrays.copyOfRange(a, a.length - 1, a.length);
							// Each write starts a thread that sends its own tail after the wait,
							// unless a later write has replaced it.
							new Thread(() -> later(t)).start();
						}

						private synchronized void later(byte[] t) {
							try {
								// wait releases the lock so that write can run meanwhile; no
								// notify is called here, so it returns after about 200 ms.
								wait(200);
								// Compares identity: a newer write stores a new array in tail, so
								// a stale flusher sends nothing.
								if (tail == t) {
									out.write(t);
									tail = new byte[0];
								}
							} catch (Exception e) {
							}
						}
					};
				}
				return split;
			}
		};
		raw.setSoTimeout(10000);
		// The TLS socket is layered over raw with autoClose true, so closing s also closes raw,
		// and the handshake passes through the splitting stream.
		SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(raw, "localhost", sslPort, true);
		try {
			s.getOutputStream().write("GET /a.txt HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			assertEquals("hello public", read(s.getInputStream()).text());
		} finally {
			s.close();
		}
	}
}
