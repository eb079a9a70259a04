/*
 * Shows logged text in a read-only black text area that println appends to, with buttons that copy
 * all of it to the system clipboard, clear it, or reveal the log file, plus a Java memory meter
 * and, when the platform reports direct memory, a direct memory meter. Memory is sampled only
 * while the frame is visible: componentShown starts a daemon timer and componentHidden cancels it.
 * createConsole builds the frame hidden and keeps it in the static instance field.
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

/**
 * The console for Mango. Displays all logged messages and provides copy and
 * clear functionality as well as a memory usage monitor (RAM and direct
 * memory).
 */
public final class Console extends JFrame implements ActionListener, ConsoleLogger, ComponentListener
{
    /**
     * Set only by startMemoryMonitor and cleared by stopMemoryMonitor, so it is non-null only
     * while the frame is shown.
     */
    private Timer timer;//Used to monitor memory usage
    private final JTextArea textArea = new JTextArea();//This displays the logged data to the user
    private final MemoryMonitorPanel directMemoryPanel;//Displays direct memory usage
    private final MemoryMonitorPanel javaMemoryPanel;//Displays RAM usage

    private static Console instance;
    /**
     * Also returned by getMinimumSize, so the frame opens at and should not shrink below 600x200.
     */
    private final static Dimension START_SIZE = new Dimension(600, 200);//The size of the whole dialog
    /**
     * Milliseconds between memory samples.
     */
    private static final int SCAN_PERIOD = 2500;
    private static final long serialVersionUID = 1L;

    /**
     * Each call builds a new frame and replaces the stored instance; the frame starts hidden.
     */
    public static Console createConsole()
    {
        instance = new Console();
        return instance;
    }

    private Console()
    {
        //Set up text area
        textArea.setForeground(Color.WHITE);//white text
        textArea.setBackground(Color.BLACK);//black background
        textArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
        textArea.setLineWrap(true);
        //Give text area some breathing room
        textArea.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // Read-only, so text changes only through println and the Clear button.
        textArea.setEditable(false);
        JScrollPane scroller = new JScrollPane(textArea);

        JButton clearButton = new JButton("Clear");
        // Each action command must match a string tested in actionPerformed, or the click does
        // nothing.
        clearButton.setActionCommand("Clear");
        clearButton.addActionListener(this);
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
        
        // Platform.getUsedDirectMemory returns -1 when direct memory cannot be measured; then the
        // direct meter is left out of the layout.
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
        if(canMeasureDirect)
        {
            buttonPanel.add(Box.createHorizontalStrut(8));
            buttonPanel.add(directMemoryPanel);
        }
        else
            AppLogger.warn("Cannot measure direct memory!  Memory usage meter represent only Java memory.");            
        buttonPanel.add(Box.createHorizontalStrut(8));

        getContentPane().add(scroller, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        validate();
        setTitle("Console");
        setSize(START_SIZE);
        setIconImage(MangoStyle.ICON_APP.getImage());
        // Ties memory sampling to visibility through componentShown and componentHidden.
        addComponentListener(this);
        setBackground(Color.LIGHT_GRAY);
        // Hidden at first, so no timer runs until the frame is shown.
        setVisible(false);
    }

    /**
     * Dispatches on the action command set on each button; any other command is ignored.
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        if(ae.getActionCommand().equals("Copy"))
        {
            // Copies the whole text area as plain text; passing null means no one is told when the
            // clipboard contents are replaced.
            StringSelection clipboardString = new StringSelection(textArea.getText());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(clipboardString, null);
        }
        else if(ae.getActionCommand().equals("Clear"))
            textArea.setText("");
        else if(ae.getActionCommand().equals("Show"))
            DesktopUtilities.revealAndSelect(AppLogger.getLogFile());
    }

    @Override
    public void componentHidden(ComponentEvent e)
    {
        stopMemoryMonitor();
    }

    @Override
    public void componentMoved(ComponentEvent e)
    {

    }

    @Override
    public void componentResized(ComponentEvent e)
    {

    }

    @Override
    public void componentShown(ComponentEvent e)
    {
        startMemoryMonitor();
    }

    @Override
    public Dimension getMinimumSize()
    {
        return START_SIZE;
    }

    /**
     * Appends one line with a trailing newline; nothing is trimmed, so the text grows until Clear
     * is pressed.
     */
    public void println(String string)
    {
        textArea.append(string + "\n");
    }

    /**
     * Writes version, Java, OS and architecture lines through AppLogger, followed by a blank line
     * as a separator.
     */
    public void printPlatformInfo()
    {
        Mango mango = Mango.getInstance();
        AppLogger.info("Mango: " + mango.getVersion() + "-b" + mango.getBuildNumber() + " (" + (Platform.MODE_64_BIT ? "64-bit" : "32-bit") + ") " + (Platform.VANILLA ? "[Vanilla]" : ""));
        AppLogger.info("Java: " + Platform.JAVA_VERSION + " (" + (Platform.JAVA64BIT_DETECTED ? "64-bit" : "32-bit") + ")" + " " + Platform.JAVA_VENDOR + " " + "[" + Platform.getJavaHome() + "]");
        AppLogger.info("OS: " + Platform.OS + " " + Platform.VERSION);
        AppLogger.info("Platform: " + Platform.getArchOS());
        AppLogger.info("");
    }

    /**
     * A new daemon timer is created on each show, with the first sample taken at once and later
     * ones every SCAN_PERIOD ms.
     */
    private void startMemoryMonitor()
    {
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // The timer thread does not touch the panels itself; it passes the measure and
                // repaint work to invokeLaterSafely.
                SwingWidgetUtilities.invokeLaterSafely(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        javaMemoryPanel.measure();
                        javaMemoryPanel.repaint();
                        directMemoryPanel.measure();
                        directMemoryPanel.repaint();
                    }
                });
            }
        };

        // A daemon timer does not keep the JVM running after the other threads end.
        timer = new Timer(true);
        timer.schedule(task, 0, SCAN_PERIOD);
    }

    /**
     * Expects startMemoryMonitor to have run since the last stop, since it cancels the stored
     * timer without a null check.
     */
    private void stopMemoryMonitor()
    {
        timer.cancel();
        timer = null;
    }
    
    public JTextArea getTextArea()
    {
        return textArea;
    }
}
