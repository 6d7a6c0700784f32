/*
 * Swing window for editing the server settings and switching the server on and off, and the
 * command-line entry point. init builds an OpenSaveServer, fills three text fields from its loaded
 * settings and wires a single button that either stops the server or validates, saves and starts
 * it, depending on getStatus. A timer then copies the converter status into the bottom label every
 * second. main chooses between the window and a headless start.
 */
package cn.norvavio.tools;

import cn.norvavio.tools.helper.Utiles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGui extends JFrame {

	private JTextField textPort;
	private JTextField textMax;
	private JTextField textTimeout;
	private JButton bStart;
	private OpenSaveServer server;
	private Timer timer;
	private JLabel lstatus;
	/**
	 * Background the button had before it turned green; it is set only after a successful start
	 * and restored on stop.
	 */
	private Color color;

	static {
		// Set before the logger field below is initialised, since static initialisers run in
		// textual order.
		System.setProperty("logfile.name", Utiles.getCurrentPath() + File.separator
				+ "server.log");
		System.setProperty("error.name", Utiles.getCurrentPath() + File.separator
				+ "error.log");
	}
	private static Logger log = LoggerFactory.getLogger(ServerGui.class);
	
	public ServerGui() {
		super();
		init();
		setTitle("wps转换工具服务端");
		setSize(400, 230);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		try {
			setIconImage(ImageIO.read(ServerGui.class.getResource("img/icon.png")));
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		pack();
		setVisible(true);
	}

	public static void main(String[] args) {
		log.info("配置文件所在路径="+Utiles.getCurrentPath()+ File.separator);
		// No arguments opens the window. With one argument an OpenSaveServer is built first,
		// loading and rewriting the properties file; "gui" then opens the window, which makes its
		// own separate OpenSaveServer, and "nogui" starts from the stored settings. Any other
		// single argument does nothing.
		if (args.length == 0) {
			new ServerGui();
		} else if(args.length == 1){
			OpenSaveServer server = new OpenSaveServer();
			if(args[0].equals("gui")){
				new ServerGui();
			}else if(args[0].equals("nogui")){
				server.start();
			}
		}else{
			log.info("用法：java -jar WpsConvertTool.jar  [gui|nogui]");
		}
	}

	public void init() {
		server = new OpenSaveServer();
		JLabel lMax = new JLabel("最大线程", JLabel.RIGHT);
		textMax = new JTextField("", 5);
		JLabel lTimeout = new JLabel("超时时间", JLabel.RIGHT);
		textTimeout = new JTextField("", 5);
		JLabel lPort = new JLabel("端　　口", JLabel.RIGHT);
		textPort = new JTextField("", 5);
		bStart = new JButton("启动服务");
		bStart.setPreferredSize(new Dimension(350, 30));
		bStart.setFocusPainted(false);
		lstatus=new JLabel("暂无状态信息");
		lstatus.setPreferredSize(new Dimension(350, 20));
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		add(lMax);
		add(textMax);
		add(lTimeout);
		add(textTimeout);
		add(lPort);
		add(textPort);
		add(bStart);
		add(lstatus);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(5, 15, 5, 15);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		layout.setConstraints(lMax, constraints);
		// REMAINDER closes the row after each text field, so each label shares a row with its
		// field while the button and status label each take a full row.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(textMax, constraints);
		constraints.gridwidth = 1;
		layout.setConstraints(lTimeout, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(textTimeout, constraints);
		constraints.gridwidth = 1;
		layout.setConstraints(lPort, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(textPort, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(bStart, constraints);
		layout.setConstraints(lstatus, constraints);

		textPort.setText(server.getPort());
		textMax.setText(String.valueOf(server.getMax()));
		textTimeout.setText(String.valueOf(server.getTimeout()));
		
		bStart.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Status 1 means running, so a click stops the server and re-enables editing;
				// status 0 leads to validation and start.
				if(server.getStatus()==1){
					server.stop();
					textPort.setEnabled(true);
					textMax.setEnabled(true);
					textTimeout.setEnabled(true);
					bStart.setText("启动服务");
					bStart.setBackground(color);
				}else if(server.getStatus()==0){
					String port = textPort.getText();
					String max = textMax.getText();
					String timeout = textTimeout.getText();
					// The port must be 0-65535, the thread count a positive integer and the timeout
					// digits, each short enough for an int: "8080" passes, while "65536", "80a" or a
					// thread count of "0" shows a warning and returns without touching the server.
					if(!port.matches("^\\d{1,5}$") || Integer.valueOf(port) >65535){
						JOptionPane.showMessageDialog(null, "端口号必须为0-65535之间的正整数！", "警告！", JOptionPane.ERROR_MESSAGE);
						return ;
					}
					if(!max.matches("^[1-9]\\d{0,8}$")){
						JOptionPane.showMessageDialog(null, "并发数量必须为正整数！", "警告！", JOptionPane.ERROR_MESSAGE);
						return ;
					}
					if(!timeout.matches("^\\d{1,9}$")){
						JOptionPane.showMessageDialog(null, "超时时间必须为正整数！", "警告！", JOptionPane.ERROR_MESSAGE);
						return ;
					}
					// Each setter saves a changed value to the properties file before start, so
					// the new settings stay saved even if start then fails.
					server.setPort(textPort.getText());
					server.setMax(Integer.valueOf(textMax.getText()));
					server.setTimeout(Integer.valueOf(textTimeout.getText()));
					
					if(server.start()){
						textPort.setEnabled(false);
						textMax.setEnabled(false);
						textTimeout.setEnabled(false);
						bStart.setText("停止服务");
						// Saved before switching to green so the stop branch can put back the
						// original look.
						color = bStart.getBackground();
						bStart.setBackground(Color.green);
					}else{
						JOptionPane.showMessageDialog(null, "启动失败！", "警告！", JOptionPane.ERROR_MESSAGE);
					}
				}
			}

		});
		
		timer = new Timer();
		// First run after one second, then every second; the status is read on the timer's own
		// thread and the label is set on the Swing event thread.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				final String status = WpsConvertorHandler.getConvertorStatus();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						lstatus.setText(status);
					}
				});
			}

		}, 1000, 1000);
	}
}
