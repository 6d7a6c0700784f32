/*
 * Before each test, starts the Thrift service on a free local port and connects a binary-protocol
 * client to it. The tests cover the state call, conversion into folders that do not exist yet, the
 * error codes from checks made before converting, and timeouts. Every call also has to show up in
 * the handler's status text, which is polled until it ends with the expected success and failure
 * counts.
 */
package cn.norvavio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kingsoft.APP_MODE_TYPE;
import kingsoft.WPS_ERROR_NO;
import kingsoft.WpsConvertTool;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WpsConvertorHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OpenSaveServer server;
	private TSocket socket;
	private WpsConvertTool.Client client;

	/**
	 * Binding port 0 lets the operating system choose an unused port, which is read and then
	 * released for the server to use.
	 */
	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about ten seconds, then asserts once more so that a
	 * condition which never holds fails with the given message.
	 */
	static void waitFor(String what, java.util.concurrent.Callable<Boolean> ready) throws Exception {
		for (int i = 0; i < 200 && !ready.call(); i++)
			Thread.sleep(50);
		assertTrue(what, ready.call());
	}

	private void startOn(int timeout) throws Exception {
		server = new OpenSaveServer();
		server.setPort(String.valueOf(freePort()));
		server.setTimeout(timeout);
		assertTrue(server.start());
		// The socket is opened only after the status reads 1, so the client does not try to
		// connect before the server reports that it is serving.
		waitFor("serving", () -> server.getStatus() == 1);
		socket = new TSocket("127.0.0.1", Integer.valueOf(server.getPort()));
		socket.open();
		client = new WpsConvertTool.Client(new TBinaryProtocol(socket));
	}

	@Before
	public void setUp() throws Exception {
		startOn(100);
	}

	@After
	public void tearDown() {
		socket.close();
		server.stop();
	}

	private File file(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Whether a live process has the given text in its command line. */
	private static boolean running(String text) {
		// Scans the Linux /proc tree; entries without a readable cmdline, such as plain files,
		// throw and are skipped.
		for (File p : new File("/proc").listFiles())
			try {
				if (new String(Files.readAllBytes(new File(p, "cmdline").toPath()), StandardCharsets.UTF_8).contains(text))
					return true;
			} catch (IOException notAProcess) {
			}
		return false;
	}

	private void statusShows(final String counts) throws Exception {
		// endsWith matches only the trailing success and failure counts and ignores whatever
		// precedes them in the status text.
		waitFor(counts, () -> WpsConvertorHandler.getConvertorStatus().endsWith(counts));
	}

	@Test
	public void answersStateAndStops() throws Exception {
		assertEquals(WPS_ERROR_NO.WPS_ERROR_OK, client.getServerState());
		server.stop();
		assertEquals(0, server.getStatus());
		assertEquals("暂无状态信息", WpsConvertorHandler.getConvertorStatus());
	}

	@Test
	public void convertsIntoNewFolders() throws Exception {
		File source = file("sheet.csv", "name,qty\nalpha,42\n");
		File target = new File(tmp.getRoot(), "a/b/sheet.html");
		assertEquals(WPS_ERROR_NO.WPS_ERROR_OK,
				client.saveAs(source.getPath(), target.getPath(), APP_MODE_TYPE.APP_MODE_TYPE_ET));
		String html = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
		assertTrue(html.contains("<table") && html.contains("alpha"));
		statusShows("成功:1  失败:0");
	}

	@Test
	public void checksBeforeConvertingAreFailures() throws Exception {
		String source = file("doc.txt", "text").getPath();
		// A target whose parent is an existing regular file, so its folder can never be created.
		String parentIsFile = file("plain", "x").getPath() + "/out.pdf";
		String missing = tmp.getRoot() + "/missing.txt";
		// In order, the calls pass a null mode, a missing source, a directory as source, a
		// directory as target and an uncreatable target folder; each counts as one failure, five
		// in all.
		assertEquals(WPS_ERROR_NO.WPS_ERROR_BAD_FILE_TYPE, client.saveAs(source, tmp.getRoot() + "/x.pdf", null));
		assertEquals(WPS_ERROR_NO.WPS_ERROR_FILE_NOT_EXSISTS, client.saveAs(missing, tmp.getRoot() + "/x.pdf", APP_MODE_TYPE.APP_MODE_TYPE_WPS));
		assertEquals(WPS_ERROR_NO.WPS_ERROR_FILE_NOT_EXSISTS, client.saveAs(tmp.getRoot().getPath(), tmp.getRoot() + "/x.pdf", APP_MODE_TYPE.APP_MODE_TYPE_WPS));
		assertEquals(WPS_ERROR_NO.WPS_ERROR_BAD_FILE_TYPE, client.saveAs(source, tmp.getRoot().getPath(), APP_MODE_TYPE.APP_MODE_TYPE_WPS));
		assertEquals(WPS_ERROR_NO.WPS_ERROR_MKDIR_FAILED, client.saveAs(source, parentIsFile, APP_MODE_TYPE.APP_MODE_TYPE_WPS));
		statusShows("成功:0  失败:5");
	}

	@Test
	public void unknownFormatsFailAndSlowConversionsTimeOut() throws Exception {
		String source = file("sheet.csv", "a,b\n").getPath();
		assertEquals(WPS_ERROR_NO.WPS_ERROR_BAD_FILE_TYPE, client.saveAs(source, tmp.getRoot() + "/s.pdf", APP_MODE_TYPE.APP_MODE_TYPE_ET));
		// Restarts with a timeout of 1 so that converting a 400000-row CSV, about 8 MB, cannot
		// finish in time.
		tearDown();
		startOn(1);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 400000; i++)
			rows.append("row").append(i).append(",some text\n");
		String big = file("big.csv", rows.toString()).getPath();
		assertEquals(WPS_ERROR_NO.WPS_ERROR_TIMEOUT, client.saveAs(big, tmp.getRoot() + "/s.html", APP_MODE_TYPE.APP_MODE_TYPE_ET));
		// After the timeout reply, the test waits until no process mentions the big file's path
		// and then requires that no output file was left behind.
		waitFor("converter ended", () -> !running(big));
		assertFalse(new File(tmp.getRoot(), "s.html").exists());
		// The earlier BAD_FILE_TYPE failure belonged to the first server, so after the restart
		// only the timeout is counted.
		statusShows("成功:0  失败:1");
	}
}
