/*
 * Starts the server from the working directory given in the first argument, or "." when none is
 * given. It initialises configuration, the HTTP engine and the startup scripts, in that order.
 */
package org.seltanex.comet.httpd.engine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.StartupConfig;
import org.seltanex.comet.httpd.engine.script.ExecutionStartup;

/**
 * Webアプリケーションサーバプロセス.
 *
 * 引数[0]に作業ディレクトリ(省略時はカレントディレクトリ)を設定します.
 * プロセス終了時(SIGTERM等)に、起動と逆の順で終了処理を行います.
 */
public class HttpdServerProcess {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(HttpdServerProcess.class);

	/** デフォルト作業ディレクトリ. **/
	private static final String DEFAULT_DIRECTORY = ".";

	/**
	 * コンストラクタ.
	 */
	private HttpdServerProcess() {
	}

	/**
	 * サーバプロセスを起動.
	 *
	 * @param args
	 *            [0]に作業ディレクトリを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final void main(final String[] args) throws Exception {
		final String path = (args != null && args.length >= 1) ? args[0] : DEFAULT_DIRECTORY;
		// The hook is registered before any init, so even a start that fails midway runs the
		// teardown at JVM shutdown. The teardown destroys the three parts in the reverse order of
		// startup.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				LOG.info("*** stop seltanex httpd.");
				ExecutionStartup.destroy();
				StartupHttpdEngine.destroy();
				StartupConfig.destroy();
			}
		});
		StartupConfig.init(path);
		StartupHttpdEngine.init(path);
		ExecutionStartup.init();
		LOG.info("*** start seltanex httpd. path:" + path);
	}
}
