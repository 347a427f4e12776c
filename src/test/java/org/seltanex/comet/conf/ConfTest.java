/*
 * Tests the configuration readers against real files. One test reads the shipped work/conf set in
 * StartupConfig's order. The others use temporary files written by file() to pin down IniFile
 * parsing, the error for a missing file, and MimeConfig lookups.
 */
package org.seltanex.comet.conf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 設定ファイルのテスト.
 */
public class ConfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// ファイルを作成し、パスを返す.
	private String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	// 出荷するワークディレクトリの設定一式を、StartupConfigと同じ順で読み込む.
	@Test
	public void shippedWorkDirectory() throws Exception {
		// The path is relative, so this test needs the project root as its working directory.
		String dir = "work/conf/";
		BaseConfig base = new BaseConfig();
		base.open(dir + "base.conf");
		assertNull(base.getUsers());
		assertNull(base.getDbUsers());
		new MailConfig().open(dir + base.getMail());
		new PackagesConfig().open(dir + base.getPackages());
		MimeConfig mime = new MimeConfig();
		mime.open(dir + base.getMimes());
		assertEquals("text/html", mime.getNameByMimeType("index.html"));

		IniFile ini = new IniFile();
		// Every file listed in base.conf is added to one IniFile, so keys from all of them can be
		// queried together.
		for (int i = 0; i < base.size(); i++) {
			ini.addOpen(dir + base.getConfig(i));
		}
		assertEquals(3333, ini.getIntObject("net", "server-port", 0).intValue());
		assertEquals("mdbm", ini.get("mdbm", "directory", 0));
		assertFalse(ini.getBoolean("dbms", "flag", 0));
		assertFalse(ini.isSection("ssl"));
		assertTrue(new File("work/public").isDirectory());
		assertTrue(new File("work/application").isDirectory());
	}

	// セクション、繰り返しキー、コメント、複数ファイルの統合、".conf"の省略.
	@Test
	public void iniFileRules() throws Exception {
		// The text is built to hit edge cases: a key before any section, a commented section
		// header, a commented key, a line without '=', a non-numeric value and an empty value.
		file("a.conf", "key = before-section\n# [x]\n[startup]\n  script = one\n"
			+ "  #script = comment\n  script = two\n  no-equals\n[dbms]\n"
			+ "  url = jdbc:mariadb://h/test?a=b\n  max = ten\n  empty =\n");
		String b = file("b.conf", "[startup]\nscript = three\n[ssl]\n  port = 3443\n  ssl = TRUE\n");
		IniFile ini = new IniFile();
		// The bare path "a" must still open a.conf.
		ini.addOpen(new File(tmp.getRoot(), "a").getPath());
		ini.addOpen(b);

		// Repeated script keys from both files are kept in file order: one and two from a.conf,
		// then three from b.conf. The commented line is skipped.
		assertArrayEquals(new String[] {"one", "two", "three"}, ini.getAll("startup", "script"));
		assertEquals(3, ini.size("startup", "script"));
		assertEquals("two", ini.get("startup", "script", 1));
		assertNull(ini.get("startup", "script", 3));
		// A line without '=' defines no key, and the key written before the first section cannot
		// be reached under the empty section name.
		assertNull(ini.get("startup", "no-equals", 0));
		assertFalse(ini.isSection("x"));
		assertNull(ini.get("", "key", 0));
		assertEquals("jdbc:mariadb://h/test?a=b", ini.get("dbms", "url", 0));
		assertEquals("", ini.get("dbms", "empty", 0));
		// A non-numeric value and a missing key both give null from getIntObject, not 0 and not an
		// exception.
		assertNull(ini.getIntObject("dbms", "max", 0));
		assertNull(ini.getIntObject("dbms", "none", 0));
		assertEquals(3443, ini.getIntObject("ssl", "port", 0).intValue());
		// Upper-case TRUE still reads as true.
		assertTrue(ini.getBoolean("ssl", "ssl", 0));
		assertNull(ini.getAll("none", "script"));
		assertEquals(0, ini.size("startup", "none"));
	}

	@Test(expected = NoSuchFileException.class)
	public void missingFile() throws Exception {
		// A missing file surfaces as java.nio's NoSuchFileException rather than as an empty
		// configuration.
		new IniFile().addOpen(new File(tmp.getRoot(), "none").getPath());
	}

	@Test
	public void mimeTypes() throws Exception {
		MimeConfig mime = new MimeConfig();
		mime.open(file("mime.conf", "[mime]\n  png = image/png\n  gzip.html = true\n  gzip.png = false\n"));
		// The text after the last dot selects the type, ignoring case. An unknown extension, or a
		// name with no dot, falls back to application/octet-stream.
		assertEquals("image/png", mime.getNameByMimeType("a.b.png"));
		assertEquals("image/png", mime.getNameByMimeType("LOGO.PNG"));
		assertEquals("application/octet-stream", mime.getNameByMimeType("a.unknown"));
		assertEquals("application/octet-stream", mime.getNameByMimeType("README"));
		// gzip.* keys are ordinary entries: get returns their text, or null when the key is
		// absent.
		assertEquals("true", mime.get("gzip.html"));
		assertEquals("false", mime.get("gzip.png"));
		assertNull(mime.get("gzip.css"));
	}
}
