/*
 * Runs application scripts end to end without a real HTTP server. setUp writes the .ms and .mhtml
 * scripts and the config into a temporary folder, registers the managers in GlobalManager and
 * builds one HttpdScriptManager that every test shares. Each request is parsed from a raw HTTP/1.0
 * string and bound to an in-memory Conn, then passed to manager.get; the bytes written to that
 * Conn are read back as the full response. Error replies surface as HttpdStateException, which
 * state turns into a status code. The Comet tests park Conn-backed requests and wait on each
 * Conn's close latch, while engineRoutes drives a real HttpdEngine over loopback sockets.
 */
package org.seltanex.comet.httpd.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.conf.PackagesConfig;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.comet.CometManager;
import org.seltanex.comet.httpd.engine.errors.HttpdErrorPageManager;
import org.seltanex.comet.httpd.engine.script.ExecutionStartup;
import org.seltanex.comet.httpd.engine.script.WebAppScriptFactory;
import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.comet.httpd.engine.script.cache.StartupScript;
import org.seltanex.comet.httpd.engine.script.dao.DaoFactory;
import org.seltanex.comet.httpd.engine.session.HttpdSessionManager;
import org.seltanex.comet.net.HttpdRequestImpl;
import org.seltanex.comet.net.ReadHttpdRequest;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.comet.net.nio.NioElement;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;

/**
 * applicationスクリプトの実行(HttpdScriptManager, TargetScript, JavaScriptライブラリ, Comet)のテスト.
 */
public class HttpdScriptManagerTest {

	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	private static HttpdScriptManager manager;

	private static CometManager comet;

	// 接続情報が持つ要素(SSLでない接続).
	private static ServerSocketChannel server;

	private static SocketChannel client;

	/**
	 * Server side of the loopback connection opened in setUp; every Conn returns it from
	 * getElement.
	 */
	private static NioElement element;

	@BeforeClass
	public static void setUp() throws Exception {
		File work = TMP.getRoot();
		// Scripts under application/d answer the path /d/<name>; filter.ms stores 'F' in
		// scriptMemorys for echoAjax to read.
		file("application/d/filter.ms", "scriptMemorys.put('filter', 'F');");
		file("application/d/echoAjax.ms", "write('hello ' + params.name + ' ' + scriptMemorys.get('filter'));");
		file("application/d/pageController.ms", "scriptMemorys.put('title', 'T-' + params.id);");
		file("application/d/page.mhtml",
			"<p><% var t = scriptMemorys.get('title'); %><b><%= t %></b>"
				+ "<% for (var i = 0; i < 2; i++) { %>[<%= i %>]<% } %><% @write \"!\" %></p>\n");
		file("application/d/upper.mhtml", "<% function fmt(n) { return '#' + n; } %><% @write fmt(1) %>"
			+ "<% @write String(params.v).toUpperCase() %>");
		file("application/d/listJsonp.ms", "jsonp({ name: params.name, n: params.n.length });");
		file("application/d/calcRpc.ms", "rpc({ add: function(a, b) { return a + b; } });");
		file("application/d/exitAjax.ms", "try { forwardMHTML('d/page'); } catch (e) { write('caught'); }");
		file("application/d/brokenAjax.ms", "noSuchFunction();");
		file("application/d/countAjax.ms",
			"var n = (sessions.get('n') == null) ? 1 : Number(sessions.get('n')) + 1; sessions.put('n', n); write(n);");
		file("application/d/startAjax.ms", "write(startupValue);");
		file("application/d/keysAjax.ms",
			"var ks = []; for (var k in this) ks.push(k); write(ks.indexOf('jmap') >= 0 && ks.indexOf('ks') >= 0);");
		file("application/d/listAjax.ms", "write(new ArrayList().size() + String(new File('x').getName()));");
		file("application/d/itemAjax.ms", "var Item = baseModel('ScriptItem');\n"
			+ "Item.update('insert into script_item (item_id, name) values (:itemId, :name)', "
			+ "{ itemId: params.id, name: params.name });\n"
			+ "if (params.fail) { noSuchFunction(); }\n"
			+ "write(Item.query('select name from script_item where item_id = :itemId', { itemId: params.id }).get(0).get('name'));");
		file("conf/packages.conf", "[packages]\n  class = java.util.ArrayList\n  class = java.io.File\n");
		// chatComet prints whatever the comet manager's execution call was given, so a trigger
		// text of 3 reaches the waiter as 'msg=hi 3'.
		file("application/d/chatComet.ms", "msg=<%= _$script$comet_args %>");
		file("application/d/chatTrigger.ms",
			"_$$seltanex_comet_manager.get('COMET_MANAGER').execution('hi ' + params.text, params.groupId); write('sent');");
		file("app/Startup.ms", "var startupValue = 'S'; _$startup$params.put('up', 'yes');");
		file("app/Shutdown.ms", "_$startup$params.put('down', startupValue);");
		// 起動スクリプトは作業ディレクトリの startup/ からの相対名で指定する.
		String prefix = Paths.get("startup").toAbsolutePath().relativize(Paths.get(work.getPath(), "app")) + "/";
		file("conf/test.conf", "[startup]\n  script = " + prefix + "\n");
		IniFile ini = new IniFile();
		ini.addOpen(new File(work, "conf/test.conf").getPath());

		GlobalManager g = GlobalManager.getInstance();
		g.put("SCRIPT_CACHE_MANAGER", new CacheScriptManager());
		g.put("WEBAPP_FACTORY", new WebAppScriptFactory(work.getPath()));
		g.put("SESSION_MANAGER", new HttpdSessionManager());
		g.put("CONFIG_MANAGER", ini);
		comet = new CometManager(2);
		g.put("COMET_MANAGER", comet);
		manager = new HttpdScriptManager(work.getPath());

		// Port 0 lets the system pick a free loopback port; the client connects first, so accept
		// returns the pending connection at once instead of blocking.
		server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		client = SocketChannel.open(server.getLocalAddress());
		element = new NioElement(server.accept());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		element.getChannel().close();
		client.close();
		server.close();
		comet.destroy();
	}

	/** Ajax: クエリから作った値を返し、フォルダのfilterがスクリプトより先に動く. **/
	@Test
	public void ajaxWithFilter() throws Exception {
		// Traced: name=abc gives 'hello ' + 'abc' + ' ' + the 'F' stored by filter.ms, so the body
		// is "hello abc F".
		String res = get("/d/echoAjax?name=abc", null);
		assertTrue(res, res.startsWith("HTTP/1.0 200"));
		assertEquals("hello abc F", body(res));
		assertTrue(res, res.contains("Content-Type: text/xml; charset=utf-8"));
		// グローバルスコープ(ライブラリとスクリプトの変数)を列挙できる.
		assertEquals("true", body(get("/d/keysAjax", null)));
	}

	/** modelのbaseModelで、リクエストのトランザクションでSQLを実行し、正常終了はコミット、エラーはロールバック。起動スクリプトのコミットの失敗は起動の失敗(MariaDB). **/
	@Test
	public void baseModel() throws Exception {
		RecordFactory pool = new RecordFactory(null, "jdbc:mariadb://127.0.0.1:3306/test?sslMode=disable", "root", "",
			2, null, false, false);
		Record record = pool.getRecord();
		try {
			exec(record, "drop table if exists script_item");
			exec(record, "create table script_item (item_id int, name varchar(20))");
			// Both entries are registered just before the first itemAjax request, whose script
			// calls baseModel.
			GlobalManager.getInstance().put("DBMS_POOL", pool);
			GlobalManager.getInstance().put("DAO_FACTORY", new DaoFactory());
			assertEquals("a", body(get("/d/itemAjax?id=1&name=a", null)));
			// The failing request inserts id 2 before its error, so the count of 1 below shows
			// that insert was rolled back while the id 1 row stayed.
			assertEquals(500, state("/d/itemAjax?id=2&name=b&fail=1"));
			try (PreparedStatement pre = record.prepareStatement("select count(*) from script_item");
				ResultSet rs = pre.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
			}
			// This startup script closes the base model's record, so the commit at the end of
			// startup fails and startup has to throw.
			file("fail/Startup.ms", "_$script$base_model.getRecord().close();");
			file("conf/fail.conf", "[startup]\n  script = "
				+ Paths.get("startup").toAbsolutePath().relativize(TMP.getRoot().toPath().resolve("fail")) + "/\n");
			IniFile ini = new IniFile();
			ini.addOpen(new File(TMP.getRoot(), "conf/fail.conf").getPath());
			try {
				StartupScript.startup(ini, CacheScriptManager.getInstance().getWrapper());
				// fail throws AssertionError, an Error, so the catch of Exception below does not
				// hide a startup that returned normally.
				fail("commit failure not reported");
			} catch (Exception e) {
			}
			exec(record, "drop table script_item");
		} finally {
			record.close();
			pool.clear();
		}
	}

	// SQLを実行.
	private static void exec(Record record, String sql) throws Exception {
		try (PreparedStatement pre = record.prepareStatement(sql)) {
			pre.execute();
		}
	}

	/** パッケージ設定のクラスを、スクリプトが最後の名前で使える. **/
	@Test
	public void defaultPackages() throws Exception {
		PackagesConfig packages = new PackagesConfig();
		// The config lists java.util.ArrayList and java.io.File, so listAjax evaluates 0 + 'x' and
		// the body is "0x".
		packages.open(new File(TMP.getRoot(), "conf/packages.conf").getPath());
		GlobalManager.getInstance().put("PACKAGES_MANAGER", packages);
		assertEquals("0x", body(get("/d/listAjax", null)));
	}

	/** Controllerが画面(mhtml)に転送し、mhtmlのテンプレートがスクリプトメモリの値を出力する. try内の転送はcatchに止められない. **/
	@Test
	public void controllerForwardsToMhtml() throws Exception {
		// pageController stores 'T-5'; the page prints it in <b>, the loop as [0][1] and the
		// @write as "!".
		String res = get("/d/pageController?id=5", null);
		assertEquals("<p><b>T-5</b>[0][1]!</p>\n", body(res));
		assertTrue(res, res.contains("Content-Type: text/html; charset=utf-8"));
		// exitAjax forwards without setting title, so t prints as null even though the previous
		// request set it; the absent 'caught' shows the catch never ran.
		assertEquals("<p><b>null</b>[0][1]!</p>\n", body(get("/d/exitAjax", null)));
	}

	/** テンプレートの@name argsで、引数が「)」で終わる、又は呼び出しを含む. **/
	@Test
	public void templateCallArgsWithParentheses() throws Exception {
		// fmt(1) yields '#1' and String('ab').toUpperCase() yields 'AB'; both @write arguments end
		// with ')'.
		assertEquals("#1AB", body(get("/d/upper.mhtml?v=ab", null)));
	}

	/** JSONPとRPCの返信. **/
	@Test
	public void jsonpAndRpc() throws Exception {
		// The repeated n parameter reaches the script as two values, so params.n.length is 2;
		// callback=cb names the wrapping function.
		String res = get("/d/listJsonp?callback=cb&name=x&n=1&n=2", null);
		assertEquals("cb({\"name\":\"x\",\"n\":2});", body(res));
		assertTrue(res, res.contains("Content-Type: text/javascript; charset=utf-8"));

		// params is the URL-encoded JSON array [1,2], so add returns 3; the id comes back as the
		// string "7".
		assertEquals("{\"id\":\"7\",\"result\":3,\"error\":null}",
			body(get("/d/calcRpc?method=add&params=%5B1%2C2%5D&id=7", null)));
		assertEquals("{\"id\":null,\"result\":null,\"error\":\"method not found: sub\"}",
			body(get("/d/calcRpc?method=sub", null)));
	}

	/** スクリプトのエラーは500、ないスクリプトやapplication外の名前は404. **/
	@Test
	public void errors() throws Exception {
		assertEquals(500, state("/d/brokenAjax"));
		assertEquals(404, state("/d/missingAjax"));
		assertEquals(404, state("/conf/test"));
	}

	/** セッションの値が2つのリクエストの間で保たれる. **/
	@Test
	public void session() throws Exception {
		// No cookie is sent, so a new session starts with n at 1 and the reply sets the session
		// cookie.
		String res = get("/d/countAjax", null);
		assertEquals("1", body(res));
		Matcher m = Pattern.compile("seltanex-session=([0-9a-f]{48})").matcher(res);
		assertTrue(res, m.find());
		// Sending the cookie back reuses the session and n becomes 2; a request without it starts
		// a new session at 1.
		assertEquals("2", body(get("/d/countAjax", "seltanex-session=" + m.group(1))));
		assertEquals("1", body(get("/d/countAjax", null)));
	}

	/** 起動スクリプトの変数をリクエストのスクリプトが使え、終了スクリプトが動く. **/
	@Test
	public void startupAndShutdown() throws Exception {
		// init runs Startup.ms, defining startupValue in the scope request scripts see; destroy
		// runs Shutdown.ms, which stores that value as 'down'.
		ExecutionStartup.init();
		assertEquals("S", body(get("/d/startAjax", null)));
		ExecutionStartup.destroy();
		Map<?, ?> startup = (Map<?, ?>) CacheScriptManager.getInstance().getWrapper().get("_$startup$params");
		assertEquals("yes", startup.get("up"));
		assertEquals("S", String.valueOf(startup.get("down")));
	}

	/** 新しいグループに同時に来た待機中のCometリクエストが、すべてトリガーのスクリプトの実行で返信される. **/
	@Test
	public void cometWaitersArrivingTogether() throws Exception {
		for (int round = 0; round < 5; round++) {
			String group = "t" + round;
			Conn[] parked = new Conn[8];
			Thread[] threads = new Thread[parked.length];
			// The barrier releases all eight threads together, so their cometRequest calls on a
			// group that has no waiters yet overlap.
			CyclicBarrier barrier = new CyclicBarrier(parked.length);
			for (int i = 0; i < parked.length; i++) {
				Conn conn = parked[i] = new Conn();
				HttpdRequestImpl req = request("/d/chatComet?groupId=" + group, null, conn);
				threads[i] = new Thread(() -> {
					try {
						barrier.await();
						comet.cometRequest(req);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				});
				threads[i].start();
			}
			// Joining waits until every cometRequest call has returned, so the trigger below is
			// sent only after all eight requests reached the manager.
			for (Thread t : threads) {
				t.join();
			}
			assertEquals("sent", body(get("/d/chatTrigger?groupId=" + group + "&text=" + round, null)));
			for (Conn conn : parked) {
				// A Conn counts its latch down when its output is closed, so this waits up to ten
				// seconds per connection for a finished reply carrying "msg=hi " and the round
				// number.
				assertTrue(group, conn.closed.await(10, TimeUnit.SECONDS));
				assertEquals("msg=hi " + round, body(new String(conn.out.toByteArray(), StandardCharsets.UTF_8)));
			}
		}
	}

	/** HttpdEngine: applicationのスクリプトと、待機したCometリクエストへのトリガーからの返信、ないCometスクリプトの404(ループバック). **/
	@Test
	public void engineRoutes() throws Exception {
		GlobalManager g = GlobalManager.getInstance();
		g.put("PUBLIC_PAGE_MANAGER", new HttpdPublicManager(TMP.getRoot().getPath()));
		g.put("APPLICATION_PAGE_MANAGER", manager);
		g.put("ERROR_PAGE_MANAGER", new HttpdErrorPageManager(TMP.getRoot().getPath()));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		HttpdEngine engine = new HttpdEngine(null, 10, 4, port, InetAddress.getLoopbackAddress());
		try (Socket parked = send(port, "/d/chatComet?groupId=g2")) {
			long end = System.currentTimeMillis() + 10000L;
			// Polls every 10 ms for up to ten seconds until the parked request is counted in group
			// g2, so the trigger cannot run before the waiter exists.
			while (comet.getConnectSize("g2") <= 0 && System.currentTimeMillis() < end) {
				Thread.sleep(10L);
			}
			assertEquals("sent", receive(send(port, "/d/chatTrigger?groupId=g2&text=net")));
			assertEquals("msg=hi net", receive(parked));
			// ないCometスクリプトは待機させずに404.
			try (Socket none = send(port, "/d/noneComet?groupId=zz")) {
				// readAllBytes returns only when the server closes the connection, so the 404 also
				// shows the request was answered rather than parked.
				assertTrue(new String(none.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.0 404"));
			}
		} finally {
			engine.destroy();
		}
	}

	// ループバックでリクエストを送信.
	private static Socket send(int port, String path) throws Exception {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
		s.setSoTimeout(10000);
		s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		return s;
	}

	// 接続が閉じるまで受信して、ボディを取得.
	private static String receive(Socket s) throws Exception {
		try {
			return body(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			s.close();
		}
	}

	// ファイルを作成.
	private static void file(String name, String text) throws Exception {
		File f = new File(TMP.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	// リクエストを解析.
	private static HttpdRequestImpl request(String path, String cookie, Conn conn) throws Exception {
		String raw = "GET " + path + " HTTP/1.0\r\nHost: localhost\r\n"
			+ (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n";
		HttpdRequestImpl req = ReadHttpdRequest.receiveHttpRequest(
			new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)), 1);
		req.setConnectionInfo(conn);
		return req;
	}

	// リクエストを実行して、送信内容を取得.
	private static String get(String path, String cookie) throws Exception {
		Conn conn = new Conn();
		HttpdResponse res = manager.get(request(path, cookie, conn));
		// The buffer is read after res.destroy; the text includes the status line and headers,
		// which callers strip with body.
		res.destroy();
		return new String(conn.out.toByteArray(), StandardCharsets.UTF_8);
	}

	// リクエストを実行して、エラーのステータスを取得.
	private static int state(String path) throws Exception {
		// An error reply arrives as HttpdStateException and its status is returned; a request that
		// completes normally fails the test, and the return after fail is never reached.
		try {
			get(path, null);
		} catch (HttpdStateException e) {
			return e.getState();
		}
		fail(path);
		return -1;
	}

	// レスポンスのボディ.
	private static String body(String res) {
		// Skips past the first blank line; if there is none, indexOf gives -1 and the result
		// starts at index 3.
		return res.substring(res.indexOf("\r\n\r\n") + 4);
	}

	/** 送信内容を保持する接続. **/
	private static class Conn implements ConnectionInfo {
		/**
		 * Counted down when the output stream is closed, which is how the Comet tests learn that a
		 * reply is finished.
		 */
		final CountDownLatch closed = new CountDownLatch(1);
		final ByteArrayOutputStream out = new ByteArrayOutputStream() {
			@Override
			public void close() {
				closed.countDown();
			}
		};
		volatile boolean use = true;
		volatile boolean close = false;

		public void destroy() {
			use = false;
		}

		public NioElement getElement() {
			return element;
		}

		public void setTimeout(int no) {
		}

		public long getTimeout() {
			return 0L;
		}

		public int getCount() {
			return 0;
		}

		public OutputStream getOutputStream() {
			return out;
		}

		public InputStream getInputStream() {
			return null;
		}

		public InputStream getInputStream(long timeout) {
			return null;
		}

		public InetAddress getInetAddress() {
			return InetAddress.getLoopbackAddress();
		}

		public int getPort() {
			return 0;
		}

		public void setCloseFlag(boolean mode) {
			close = mode;
		}

		public boolean recyclingConnection() {
			return false;
		}

		public boolean isCloseFlag() {
			return close;
		}

		public boolean isUse() {
			return use;
		}
	}
}
