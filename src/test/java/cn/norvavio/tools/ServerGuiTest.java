/*
 * Drives the Swing window by reaching into its components and making every change on the event
 * thread. It checks that starting saves the fields to the settings file, toggles the button and
 * locks the fields. It checks that bad input or a busy port raises a warning dialog. It also
 * checks that the command-line entry point serves without a window only when given nogui. Port
 * picking and polling come from the handler test's helpers.
 */
package cn.norvavio.tools;

import static cn.norvavio.tools.WpsConvertorHandlerTest.freePort;
import static cn.norvavio.tools.WpsConvertorHandlerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.norvavio.tools.helper.Utiles;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerGuiTest {

	private ServerGui gui;
	private JTextField textMax, textTimeout, textPort;
	private JButton bStart;
	private JLabel lstatus;

	@Before
	public void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui = new ServerGui());
		// The casts depend on the content pane's child order: text fields at indices 1, 3 and 5,
		// the button at 6 and the status label at 7.
		Component[] c = gui.getContentPane().getComponents();
		textMax = (JTextField) c[1];
		textTimeout = (JTextField) c[3];
		textPort = (JTextField) c[5];
		bStart = (JButton) c[6];
		lstatus = (JLabel) c[7];
	}

	@After
	public void close() throws Exception {
		// Stops the shared server before disposing, so the next test begins with no server
		// running, which its status assertions assume.
		WpsConvertorHandler.stop();
		SwingUtilities.invokeAndWait(() -> gui.dispose());
	}

	/**
	 * Depth-first search through the dialog's component tree for the first JOptionPane; returns
	 * null when there is none.
	 */
	private static JOptionPane find(Container c) {
		for (Component child : c.getComponents()) {
			JOptionPane pane = child instanceof JOptionPane ? (JOptionPane) child
					: child instanceof Container ? find((Container) child) : null;
			if (pane != null)
				return pane;
		}
		return null;
	}

	/** Clicks with the given fields and returns the warning shown, closing it. */
	private String warning(String max, String timeout, String port) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			textMax.setText(max);
			textTimeout.setText(timeout);
			textPort.setText(port);
		});
		// The click is queued with invokeLater because a modal dialog opened by it would keep
		// invokeAndWait from returning until the dialog closed, and only this method closes it.
		SwingUtilities.invokeLater(() -> bStart.doClick());
		// A one-element array lets the lambda hand back the dialog it finds, since captured locals
		// must be effectively final.
		JDialog[] shown = new JDialog[1];
		waitFor("warning", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					shown[0] = (JDialog) w;
			return shown[0] != null;
		});
		String message = (String) find(shown[0]).getMessage();
		SwingUtilities.invokeAndWait(() -> shown[0].dispose());
		return message;
	}

	@Test
	public void buttonSavesStartsAndStopsTheServer() throws Exception {
		OpenSaveServer stored = new OpenSaveServer();
		assertEquals("wps转换工具服务端", gui.getTitle());
		assertEquals(stored.getPort(), textPort.getText());
		assertEquals(String.valueOf(stored.getMax()), textMax.getText());
		String port = String.valueOf(freePort());
		SwingUtilities.invokeAndWait(() -> {
			textPort.setText(port);
			textTimeout.setText("7");
			bStart.doClick();
		});
		// Serving begins asynchronously, so its status is polled for up to about ten seconds (200
		// tries of 50 ms).
		waitFor("serving", () -> WpsConvertorHandler.getServerStatus());
		assertEquals("停止服务", bStart.getText());
		assertEquals(Color.green, bStart.getBackground());
		assertFalse(textPort.isEnabled() || textMax.isEnabled() || textTimeout.isEnabled());
		assertEquals(port, new OpenSaveServer().getPort());
		assertEquals(7, new OpenSaveServer().getTimeout());
		waitFor("status label", () -> lstatus.getText().startsWith("线程数:"));

		// The stop is checked right after the click, with no polling, so it must finish within the
		// click's handling on the event thread.
		SwingUtilities.invokeAndWait(() -> bStart.doClick());
		assertFalse(WpsConvertorHandler.getServerStatus());
		assertEquals("启动服务", bStart.getText());
		assertTrue(textPort.isEnabled() && textMax.isEnabled() && textTimeout.isEnabled());
		waitFor("status label", () -> lstatus.getText().equals("暂无状态信息"));
	}

	@Test
	public void badFieldsAndABusyPortShowWarnings() throws Exception {
		assertEquals("端口号必须为0-65535之间的正整数！", warning("2", "9", "65536"));
		assertEquals("并发数量必须为正整数！", warning("-2", "9", "8080"));
		assertEquals("超时时间必须为正整数！", warning("2", "9s", "8080"));
		// Keeps a port bound here so that starting on it fails with 启动失败！; the socket is released
		// only after the warning has been read.
		ServerSocket busy = new ServerSocket(0);
		assertEquals("启动失败！", warning("2", "9", String.valueOf(busy.getLocalPort())));
		busy.close();
		assertEquals("启动服务", bStart.getText());
	}

	@Test
	public void headlessStartServesTheStoredSettingsAndLogs() throws Exception {
		new OpenSaveServer().setPort(String.valueOf(freePort()));
		// Two arguments should only write the usage line to the log and start nothing; only nogui
		// starts serving without a window.
		ServerGui.main(new String[] { "a", "b" });
		assertFalse(WpsConvertorHandler.getServerStatus());
		ServerGui.main(new String[] { "nogui" });
		waitFor("serving", () -> WpsConvertorHandler.getServerStatus());
		String log = new String(Files.readAllBytes(new File(Utiles.getCurrentPath(), "server.log").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(log.contains("用法：java -jar WpsConvertTool.jar  [gui|nogui]"));
		assertTrue(log.contains("Starting the thrift server..."));
	}
}
