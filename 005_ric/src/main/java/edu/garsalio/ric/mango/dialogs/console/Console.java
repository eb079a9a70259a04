/*
 * Shows log text in a black, read-only, line-wrapped text area, with buttons to copy all of it to
 * the clipboard, clear it, or reveal the log file, plus a row of memory meters. The frame listens
 * to its own show and hide events. Showing it starts a daemon timer that samples both memory
 * panels on the Swing event thread every 2500 ms. Hiding it cancels that timer. The direct memory
 * meter is laid out only when the platform can report direct memory use.
 */
package edu.garsalio.ric.mango.dialogs.console;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ConsoleLogger;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class Console extends JFrame implements ActionListener, ConsoleLogger, ComponentListener {

	private Timer timer;
	private final JTextArea textArea = new JTextArea();
	/**
	 * Both panels are always built and sampled by the timer, but the direct one is only added to
	 * the layout when direct memory can be measured.
	 */
	private final MemoryMonitorPanel directMemoryPanel, javaMemoryPanel;
	private static Console instance;
	private static final Dimension START_SIZE = new Dimension(600, 200);
	/**
	 * Milliseconds between memory samples; the first sample runs at once because the timer is
	 * scheduled with a delay of 0.
	 */
	private static final int SCAN_PERIOD = 2500;
	private static final long serialVersionUID = 1L;

	/**
	 * Create and return an object of type Console.
	 * 
	 * @return An object of type Console
	 */
	public static Console createConsole() {
		// Each call builds a new, hidden frame and replaces the previously stored one.
		instance = new Console();
		return instance;
	}

	/**
	 * Private constructor for the object of type Console.
	 */
	private Console() {
		textArea.setForeground(Color.WHITE);
		textArea.setBackground(Color.BLACK);
		textArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
		textArea.setLineWrap(true);
		textArea.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		textArea.setEditable(false);
		JScrollPane scroller = new JScrollPane(textArea);

		JButton clearButton = new JButton("Clear");
		clearButton.setActionCommand("Clear");
		clearButton.addActionListener(this);
		// Not focusable, so clicking a button does not take keyboard focus.
		clearButton.setFocusable(false);
		JButton copyButton = new JButton("Copy");
		copyButton.setActionCommand("Copy");
		copyButton.addActionListener(this);
		copyButton.setFocusable(false);
		JButton logsButton = new JButton("Show Logs");
		logsButton.setActionCommand("Show");
		logsButton.addActionListener(this);
		logsButton.setFocusable(false);

		javaMemoryPanel = new MemoryMonitorPanel(false);
		directMemoryPanel = new MemoryMonitorPanel(true);

		// A result of -1 means direct memory use cannot be read on this platform.
		boolean canMeasureDirect = Platform.getUsedDirectMemory() != -1;

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(copyButton);
		buttonPanel.add(clearButton);
		buttonPanel.add(logsButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JLabel("Memory:"));
		buttonPanel.add(Box.createHorizontalStrut(8));
		buttonPanel.add(javaMemoryPanel);
		if (canMeasureDirect) {
			buttonPanel.add(Box.createHorizontalStrut(8));
			buttonPanel.add(directMemoryPanel);
		} else {
			AppLogger.warn("Cannot measure direct memory!  Memory usage meter represent only Java memory.");
		}
		buttonPanel.add(Box.createHorizontalStrut(8));

		getContentPane().add(scroller, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		validate();

		setTitle("Console");
		setSize(START_SIZE);
		setIconImage(MangoStyle.ICON_APP.getImage());
		addComponentListener(this);
		setBackground(Color.LIGHT_GRAY);
		// Starts hidden; the memory timer only runs once componentShown fires.
		setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Matches the action command strings set on the three buttons in the constructor.
		if (ae.getActionCommand().equals("Copy")) {
			StringSelection clipboardString = new StringSelection(textArea
					.getText());
			// The null owner means no callback is made when other content later replaces this text
			// on the clipboard.
			Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(clipboardString, null);
		} else if (ae.getActionCommand().equals("Clear")) {
			textArea.setText("");
		} else if (ae.getActionCommand().equals("Show")) {
			DesktopUtilities.revealAndSelect(AppLogger.getLogFile());
		}
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		// Pairs with componentShown: each hide cancels the timer that the preceding show created.
		stopMemoryMonitor();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
		startMemoryMonitor();
	}

	@Override
	public Dimension getMinimumSize() {
		// Keeps the frame from shrinking below its 600 x 200 starting size.
		return START_SIZE;
	}

	/**
	 * Prints the contents of the specified <code>String</code> followed by a new line character.
	 * 
	 * @param string The <code>String</code> whose contents is to be written to the console
	 */
	public void println(String string) {
		// Each call adds exactly one line, so an empty string gives a blank line and a null
		// argument appends the text "null".
		textArea.append(string + "\n");
	}

	public void printPlatformInfo() {
		Mango mango = Mango.getInstance();

		// Goes through AppLogger rather than the text area, giving a line such as "Mango:
		// <version>-b<build> (64-bit) [Vanilla]"; the empty message at the end logs a blank
		// separator line.
		AppLogger.info("Mango: " + mango.getVersion() + "-b" + mango.getBuildNumber() + " ("
				+ (Platform.MODE_64_BIT ? "64-bit" : "32-bit") + ") " + (Platform.VANILLA ? "[Vanilla]" : ""));

		AppLogger.info("Java: " + Platform.JAVA_VERSION + " ("
				+ (Platform.JAVA64BIT_DETECTED ? "64-bit" : "32-bit") + ") " + Platform.JAVA_VENDOR + " [" + Platform.getJavaHome() + "]");

		AppLogger.info("OS: " + Platform.OS + " " + Platform.VERSION);

		AppLogger.info("Platform: " + Platform.getArchOS());

		AppLogger.info("");
	}

	private void startMemoryMonitor() {
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// The TimerTask runs on the timer's own thread, so the measuring and repainting of
				// the Swing panels is handed to the event thread.
				SwingWidgetUtilities.invokeLaterSafely(new Runnable() {

					@Override
					public void run() {
						javaMemoryPanel.measure();
						javaMemoryPanel.repaint();
						directMemoryPanel.measure();
						directMemoryPanel.repaint();
					}
				});
			}
		};
		// A daemon timer does not keep the JVM running; a new one is created on every show,
		// because a cancelled Timer cannot be rescheduled.
		timer = new Timer(true);
		timer.schedule(task, 0L, SCAN_PERIOD);
	}

	private void stopMemoryMonitor() {
		// Cancelling stops future runs, but a sample already queued on the event thread may still
		// execute once.
		timer.cancel();
		timer = null;
	}

	/**
	 * Returns the text area of the console.
	 * 
	 * @return The text area of the console
	 */
	public JTextArea getTextArea() {
		return textArea;
	}
}
