/*
 * Checks, in one sequential test, how the settings file next to the code location is handled. When
 * the file is missing, it is created with defaults. When only some keys are present, the missing
 * defaults are merged in and unknown keys are kept. The file is rewritten only when a setter
 * changes a value. If a directory stands in its place, the default port is still returned.
 */
package cn.norvavio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.norvavio.tools.helper.Utiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

public class OpenSaveServerTest {

	static final File FILE = new File(Utiles.getCurrentPath(), "server.properties");

	/**
	 * Reads the file from disk on every call, so each assertion sees what was actually written
	 * rather than an earlier snapshot.
	 */
	static Properties stored() throws IOException {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(FILE);
		p.load(in);
		in.close();
		return p;
	}

	@Test
	public void settingsAreCreatedMergedAndRewrittenOnlyOnChange() throws IOException {
		FILE.delete();
		OpenSaveServer fresh = new OpenSaveServer();
		assertEquals("8888", stored().getProperty("port"));
		assertEquals("100", stored().getProperty("timeout"));
		assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), stored().getProperty("maxcon"));
		assertEquals("8888", fresh.getPort());

		Properties partial = new Properties();
		partial.setProperty("port", "9999");
		partial.setProperty("other", "kept");
		FileOutputStream out = new FileOutputStream(FILE);
		partial.store(out, null);
		out.close();
		OpenSaveServer merged = new OpenSaveServer();
		assertEquals("9999", merged.getPort());
		assertEquals(100, merged.getTimeout());
		assertEquals("100", stored().getProperty("timeout"));
		assertEquals("kept", stored().getProperty("other"));

		// Deleting the file first makes any rewrite visible: setting the values it already holds
		// (9999 and 100) must leave no file, while changing timeout to 5 must recreate it with
		// both values.
		FILE.delete();
		merged.setPort("9999");
		merged.setTimeout(100);
		assertFalse(FILE.exists());
		merged.setTimeout(5);
		assertTrue(FILE.exists());
		assertEquals("5", stored().getProperty("timeout"));
		assertEquals("9999", stored().getProperty("port"));

		FILE.delete();
		// A directory with the settings file's name makes reading it fail, and the constructor
		// must still fall back to port 8888 instead of throwing.
		assertTrue(FILE.mkdir());
		try {
			assertEquals("8888", new OpenSaveServer().getPort());
		} finally {
			FILE.delete();
		}
	}
}
