/*
 * Holds text output in a hidden frame with a black, read-only, line-wrapping text area, and copies
 * it to a session log file when the executive supplies an existing temporary directory. The
 * constructor opens the log first, then writes a header of Mango, Java, OS and platform details.
 * Only after that does it build the Copy and Clear buttons. Later text comes in through print and
 * println, which both go to the area and, when it is open, the writer. The frame starts invisible
 * and close ends the writer.
 */
package edu.garsalio.ric.mango;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Client output console frame, mirrored to a session log file. */
public class Console extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 1L;
	
	/** Mango executive. */
	private MangoExecutive mango;
	
	/** Console message area. */
	private JTextArea message;
	
	/** Message scroll pane. */
	private JScrollPane scroller;
	
	/** Message print writer. */
	private PrintWriter logWriter;
	
	/** Is the user currently resizing the frame. */
	private boolean isResizing;
	
	/** Constructor. All the Gui components are initialized here. */
	public Console(MangoExecutive aMango)
	{
		mango = aMango;
		
		message = new JTextArea();
		message.setForeground(Color.WHITE);
		message.setBackground(Color.BLACK);
		message.setFont(new Font("SansSerif", Font.PLAIN, 12));
		message.setLineWrap(true);
		message.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
		message.setEditable(false);
		
		scroller = new JScrollPane(message);
		
		//Attempt to open an output writer
		try
		{
			File tempDir = mango.getTemporaryDirectory();
			// When the directory is null or absent, logWriter stays null, and print and println
			// then write only to the text area.
			if(tempDir != null && tempDir.exists())
			{
				File logFile = new File(tempDir.toString(),LOG_NAME);

				// FileWriter without append truncates any earlier log of the same name. Autoflush
				// is on, so println pushes each line to disk at once.
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile)), true);
			}
			
			
			// The header lines sit inside the same try as the file opening, so a failure there
			// also keeps them out of the text area.
			println("Mango: " + mango.getVersion() + " (" + (PlatformSpecific.isMode64Bit ? "64-bit mode" : "32-bit mode") + ")");
			println("Java: " + PlatformSpecificSafe.JAVA_VERSION + " (" + (PlatformSpecific.isJava64Bit ? "64-bit" : "32-bit") + ")");
			println("OS: " + PlatformSpecific.OS + " " + PlatformSpecific.VERSION);
			println("Platform: " + PlatformSpecific.ARCH_OS);
			println("");
		}catch(Exception ex)
		{	
			// The frame is still built after this, just without a log or header.
			System.err.println("Could not make log file!");
		}

		JButton clearButton = new JButton("Clear");
		clearButton.setActionCommand("Clear");
		clearButton.addActionListener(this);
		clearButton.setFocusable(false);

		JButton copyButton = new JButton("Copy");
		copyButton.setActionCommand("Copy");
		copyButton.addActionListener(this);
		copyButton.setFocusable(false);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(copyButton);
		buttonPanel.add(clearButton);

		getContentPane().add(scroller, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Forces layout of the two added regions before size and visibility are set.
		validate();

		setTitle("Console");
		setSize(START_SIZE);
		setIconImage(Constants.APP_ICON.getImage());
		setBackground(Color.LIGHT_GRAY);

		// The frame is built hidden, so some other code must show it.
		setVisible(false);
	}

	/**
	 * Hides the whole content pane while resizing and shows it again once resizing ends.
	 */
	public void setResizingState(boolean resizing) {
		isResizing = resizing;
		getContentPane().setVisible(!isResizing);
	}
	
	public void headerPanelDoubleClicked() {}
	/**
	 * Of the three header panel callbacks, only a single click does anything, bringing this frame
	 * to the front.
	 */
	public void headerPanelClicked() { toFront(); }
	public void headerPanelShiftClicked() {}
	
	/** Get minimum size. */
	public Dimension getMinimumSize()
	{
		// Reports the same 600 by 200 as the starting size.
		return MINIMUM_SIZE;
	}
	
	/** Append text to the console and the log. */
	public void print(String string)
	{
		message.append(string);
		if(logWriter != null)
		{
			logWriter.print(string);
			// PrintWriter autoflush only acts on println, so a print with no newline is flushed
			// here by hand.
			logWriter.flush();
		}
	}
	
	/** Append a line to the console and the log. */
	public void println(String string)
	{
		message.append(string + "\n");
		if(logWriter != null)
			logWriter.println(string);
	}

	/** Handle the Copy and Clear buttons. */
	public void actionPerformed(ActionEvent ae)
	{
		// Matches the command strings set on the two buttons, and any other command is ignored.
		if(ae.getActionCommand().equals("Copy"))
		{
			// Copies whatever the area holds now, so text removed by an earlier Clear is not
			// included.
			StringSelection clipboardString = new StringSelection(message.getText());
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(clipboardString, null);
		}else if(ae.getActionCommand().equals("Clear"))
		{
			// Empties only the on-screen area; the log file keeps everything written before.
			message.setText("");
		}
	}
	
	/** Close the print writer. */
	public void close()
	{
		// When no log was opened, logWriter is null and the resulting exception is swallowed, as
		// is any failure on close.
		try{logWriter.close();}catch(Exception ex){}
	}

	private static final Dimension START_SIZE = new Dimension(600, 200);
	private static final Dimension MINIMUM_SIZE = new Dimension(600, 200);
	/**
	 * Fixed name, so each session's log replaces the last one in the temporary directory.
	 */
	public static final String LOG_NAME = "current_session_log.txt";
	
}
