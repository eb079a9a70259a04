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

/**
 * The console, used to print and view messages, warnings, and errors for debugging
 * 
 */
public class Console extends JFrame implements ActionListener {

    private static final long serialVersionUID = 1L;
    /**
     * The console size defaults
     */
    private static final Dimension START_SIZE = new Dimension(600, 200), MINIMUM_SIZE = new Dimension(600, 200);
    public static final String LOG_NAME = "current_session_log.txt";
    private MangoExecutive mango;
    private JTextArea message;
    private JScrollPane scroller;
    private PrintWriter logWriter;
    private boolean isResizing;

    /**
     * Create a new Console
     * @param aMango a MangoExecutive, the main MANGO execution class, which owns this Console
     */
    public Console(MangoExecutive aMango) {
        // The owner supplies the temporary directory and version shown in the header.
        mango = aMango;

        message = new JTextArea();
        message.setForeground(Color.WHITE);
        message.setBackground(Color.BLACK);
        message.setFont(new Font(Constants.FONT_TYPE, Font.PLAIN, 12));
        message.setLineWrap(true);
        message.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        message.setEditable(false);
        scroller = new JScrollPane(message);
        
        try {
            File tempDir = mango.getTemporaryDirectory();
            // The log file is opened only when the temp directory exists. Otherwise logWriter
            // stays null and output goes only to the text area.
            if (tempDir != null && tempDir.exists()) {
                File logFile = new File(tempDir.toString(), LOG_NAME);
                // FileWriter without append truncates any log left by the previous session.
                // Autoflush (true) flushes on println, so println needs no explicit flush.
                logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile)),true);
            }
            
            println("Mango: "+mango.getVersion()+" ("+(PlatformSpecific.isMode64Bit?"64-bit mode":"32-bit mode")+")");
            println("Java: "+PlatformSpecificSafe.JAVA_VERSION+" ("+(PlatformSpecificSafe.isJava64Bit?"64-bit":"32-bit")+")");
            println("OS: "+PlatformSpecificSafe.OS+" "+PlatformSpecificSafe.VERSION);
            println("Platform: "+PlatformSpecificSafe.ARCH_OS);
            println("");
        } catch (Exception ex) {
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
        validate();

        setTitle("Console");
        setSize(START_SIZE);
        setIconImage(Constants.APP_ICON.getImage());
        setBackground(Color.LIGHT_GRAY);
        setVisible(false);

    }

    /**
     * Set whether this component is being resized
     * @param resizing whether this component is currently being resized 
     */
    public void setResizingState(boolean resizing) {
        isResizing = resizing;
        // Hides the content while resizing so the text area is not laid out again on each step.
        getContentPane().setVisible(!isResizing);
    }

    /**
     * Called when the header panel is double-clicked. Does nothing. 
     */
    public void headerPanelDoubleClicked() {
    }

    /**
     * Called when the header panel is clicked. Moves this Console to the front. 
     */
    public void headerPanelClicked() {
        toFront();
    }

    /**
     * Called when the header panel is shift+clicked. Does nothing. 
     */
    public void headerPanelShiftClicked() {
    }

    /**
     * Get the minimum dimensions of this Console
     * @return the minimum dimensions
     */
    @Override
    public Dimension getMinimumSize() {
        return MINIMUM_SIZE;
    }

    /**
     * Print a string to the console
     * @param string the String to print
     */
    public void print(String string) {
        message.append(string);
        
        if (logWriter!=null) {
            logWriter.print(string);
            // print() does not trigger autoflush, so it flushes by hand to keep the file current.
            logWriter.flush();
        }
    }

    /**
     * Print a String to the console on a new line
     * @param string the String to print
     */
    public void println(String string) {
        message.append(string + "\n");
        
        if (logWriter!=null) logWriter.println(string);
    }

    /**
     * Perform actions 
     * @param ae the ActionEvent to process
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getActionCommand().equals("Copy")) {
            StringSelection clipboardString = new StringSelection(message.getText());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(clipboardString, null);
        } else if (ae.getActionCommand().equals("Clear")) {
            // Clears only the on-screen text; the log file keeps everything written.
            message.setText("");
        }
    }

    /**
     * Close this console. Closes log files.
     */
    public void close() {
        try {
            // Any exception is ignored, including when no log file was opened.
            logWriter.close();
        } catch (Exception ex) {
        }
    }
}
