/*
 * Checks that reloading a directory library keeps every function. Two scripts are loaded and a
 * third is added, and after the second reload into the same wrapper fa, fb and fc must all be
 * found.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * ディレクトリのライブラリスクリプトのキャッシュ(CacheScriptByDirectorys)のテスト.
 */
public class CacheScriptByDirectorysTest {

	/** ファイルを追加して読み直すと、前からのファイルの定義も新しいファイルの定義も残る. **/
	@Test
	public void reloadAfterFileAddedKeepsAllDefinitions() throws Exception {
		// キャッシュ名はディレクトリ階層を持てず、作業ディレクトリからの相対名になる.
		File dir = Files.createTempDirectory(new File(".").toPath(), "libtest").toFile();
		try {
			write(new File(dir, "a.ms"), "function fa() { return 1; }");
			write(new File(dir, "b.ms"), "function fb() { return 2; }");
			CacheScriptByDirectorys lib = new CacheScriptByDirectorys(dir.getName());
			CacheTableWrapper wrapper = new CacheTableWrapper();
			lib.reload(wrapper);
			// Added between the two reloads, so the second reload must merge it with the
			// definitions already held.
			write(new File(dir, "c.ms"), "function fc() { return 3; }");
			lib.reload(wrapper);
			for (String name : new String[] { "fa", "fb", "fc" }) {
				assertNotNull(name, wrapper.get(name));
			}
		} finally {
			// Files are deleted first because dir.delete succeeds only on an empty directory.
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	// ファイルを作成.
	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
