/*
 * Runs the ReadScriptPlus command on a script in a temporary folder and compares the text it
 * writes next to the input, under the same path plus ".next", with the source. The expected text
 * differs from the source in only one place: "_isExitTo();" is added after the "{" of the real
 * catch block.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * スクリプト変換コマンド(ReadScriptPlus)のテスト.
 */
public class ReadScriptPlusTest {

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/** 変換結果を[file].nextに書き、キーワードのcatchの「{」の後にだけ_isExitTo();を追記する. **/
	@Test
	public void insertsExitOnlyAfterCatchKeyword() throws Exception {
		// The script contains look-alikes that must stay unchanged: the identifier "catchers", a
		// string literal holding "catch {", string literals that end in an escaped backslash
		// before their closing quote, and a URL inside quotes.
		String src = "var catchers = { a: 1 };\n"
			+ "var dir = \"C:\\\\\"; var msg = \"no catch {here}\"; write('a\\\\'); write(\" http://x \");\n"
			+ "try { x(); } catch (e) { write(e); }";
		File f = tmp.newFile("a.ms");
		Files.write(f.toPath(), src.getBytes(StandardCharsets.UTF_8));
		ReadScriptPlus.main(new String[] { f.getPath() });
		assertEquals(src.replace("catch (e) {", "catch (e) {_isExitTo();"),
			new String(Files.readAllBytes(new File(f.getPath() + ".next").toPath()), StandardCharsets.UTF_8));
	}
}
