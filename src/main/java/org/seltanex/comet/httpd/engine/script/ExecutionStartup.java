/*
 * Connects the server's start and stop to StartupScript. Both methods take the cache wrapper from
 * the CacheScriptManager singleton and the IniFile stored in GlobalManager under "CONFIG_MANAGER",
 * then call startup or shutdown with them. init lets any exception reach its caller, while destroy
 * discards every exception, so a failed shutdown does not propagate.
 */
package org.seltanex.comet.httpd.engine.script;

import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.comet.httpd.engine.script.cache.CacheTableWrapper;
import org.seltanex.comet.httpd.engine.script.cache.StartupScript;
import org.seltanex.manager.GlobalManager;

/**
 * Httpd自体のLifeCycle処理.
 */
public class ExecutionStartup {

	/**
	 * 起動時.
	 *
	 * @throws Exception
	 */
	public static final void init() throws Exception {
		CacheTableWrapper w = CacheScriptManager
				.getInstance().getWrapper();
		IniFile ini = (IniFile) GlobalManager.getValue("CONFIG_MANAGER");
		StartupScript.startup(ini, w);
	}

	/**
	 * 終了時.
	 */
	public static final void destroy() {
		try {
			CacheTableWrapper w = CacheScriptManager
					.getInstance().getWrapper();
			IniFile ini = (IniFile) GlobalManager.getValue("CONFIG_MANAGER");
			StartupScript.shutdown(ini, w);
		} catch (Exception e) {
		}
	}

}
