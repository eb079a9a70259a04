/*
 * Builds a read-only help panel listing the mouse and keyboard commands in four titled sections:
 * mouse, keyboard navigation, quick toggles and other commands. Each section is made the same way,
 * as a bold heading row over a wrapped, non-editable text area, and the sections are then stacked
 * inside a bevelled white frame. The text depends on PlatformSpecificSafe.isMac, which adds a
 * Command-drag line and picks the "Command" or "Control" modifier label. showInFrame puts a fresh
 * instance in a fixed-size window and centres it over the applet component or the toolbox.
 */
package edu.garsalio.ric.mango;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

/**
 * A panel showing the mouse and keyboard commands.
 */
public class NavigationReference extends JPanel {
    /**
     * Preferred width of every notes area, in columns; setColumns turns this into pixels from the
     * font's column width, so changing it widens or narrows the packed window.
     */
    public static final int NUM_COLS = 40;
    private static final long serialVersionUID = 1L;

    public NavigationReference() {
        // Keyboard heading
        JLabel navLabel = new JLabel("Keyboard Navigation");
        navLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        navLabel.setBackground(Color.WHITE);
        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new BoxLayout(navLabelPanel, BoxLayout.X_AXIS));
        navLabelPanel.add(navLabel);
        // The glue takes up the spare width in the horizontal box, which keeps the heading pushed
        // to the left edge instead of centred.
        navLabelPanel.add(Box.createHorizontalGlue());
        navLabelPanel.setBackground(Color.WHITE);

        // Keyboard notes
        String navNotes;
        // Each command is one line of a single string joined by "\n"; the text area shows each as
        // its own line and word-wraps any that are longer than NUM_COLS.
        navNotes = "[Spacebar] Cycle the main slice view in a clockwise rotation.";
        navNotes = navNotes + "\n[Page Up] or ['] Increment the axial slice.";
        navNotes = navNotes + "\n[Page Down] or [/] Decrement the axial slice.";
        navNotes = navNotes
                + "\n[Arrow Up] and [Arrow Down] Increment/decrement the coronal slice.";
        navNotes = navNotes
                + "\n[Arrow Right] and [Arrow Left] Increment/decrement the sagittal slice.";
        navNotes = navNotes
                + "\n[g] and [v] Increment/decrement main slice, regardless of slice direction.";
        navNotes = navNotes + "\n[<] or [,] Decrement the timepoint.";
        navNotes = navNotes + "\n[>] or [.] Increment the timepoint.";
        navNotes = navNotes + "\n[Esc] Navigate to exact coordinate.";
        navNotes = navNotes + "\n[Tab] Cycles through multiple viewer windows.";
        navNotes = navNotes
                + "\n[o] Navigate viewer to the image origin.";
        navNotes = navNotes+ "\n[c] Navigate viewer to the center of the image.";
        // The same text-area setup is repeated for all four sections, so a change of font or width
        // must be made in each of them to keep the sections matching.
        JTextArea navText = new JTextArea(navNotes);
        navText.setFont(new Font("SansSerif", Font.PLAIN, 12));
        navText.setBackground(Color.WHITE);
        // Word-style wrapping breaks long lines between words, so a wrapped command never splits a
        // key name such as "[Arrow Right]".
        navText.setLineWrap(true);
        navText.setWrapStyleWord(true);
        // Read-only keeps the reference text fixed; Swing still lets the user select and copy it.
        navText.setEditable(false);
        navText.setColumns(NUM_COLS);

        JPanel navPanel = new JPanel();
        navPanel.setLayout(new BoxLayout(navPanel, BoxLayout.Y_AXIS));
        navPanel.add(navLabelPanel);
        navPanel.add(navText);

        // Quick toggle heading
        JLabel fastLabel = new JLabel("Quick Toggle Keys");
        fastLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        fastLabel.setBackground(Color.WHITE);
        JPanel fastLabelPanel = new JPanel();
        fastLabelPanel
                .setLayout(new BoxLayout(fastLabelPanel, BoxLayout.X_AXIS));
        fastLabelPanel.add(fastLabel);
        fastLabelPanel.add(Box.createHorizontalGlue());
        fastLabelPanel.setBackground(Color.WHITE);

        // Quick toggle notes
        String fastNotes;
        fastNotes = "[f] Toggle between two specified ROI tools set in Preferences.";
        fastNotes = fastNotes
                + "\n[Shift][f] Cycle through recently selected tools.";
        fastNotes = fastNotes + "\n[d] Cycle through used ROI mask colors.";
        fastNotes = fastNotes + "\n[s] Toggle ROI display on/off.";
        fastNotes = fastNotes + "\n[a] Toggle main crosshairs on/off.";
        JTextArea fastText = new JTextArea(fastNotes);
        fastText.setFont(new Font("SansSerif", Font.PLAIN, 12));
        fastText.setBackground(Color.WHITE);
        fastText.setLineWrap(true);
        fastText.setWrapStyleWord(true);
        fastText.setEditable(false);
        fastText.setColumns(NUM_COLS);

        JPanel fastPanel = new JPanel();
        fastPanel.setLayout(new BoxLayout(fastPanel, BoxLayout.Y_AXIS));
        fastPanel.add(fastLabelPanel);
        fastPanel.add(fastText);

        // Mouse heading
        JLabel mouseLabel = new JLabel("Mouse Navigation");
        mouseLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        mouseLabel.setBackground(Color.WHITE);
        JPanel mouseLabelPanel = new JPanel();
        mouseLabelPanel.setLayout(new BoxLayout(mouseLabelPanel,
                BoxLayout.X_AXIS));
        mouseLabelPanel.add(mouseLabel);
        mouseLabelPanel.add(Box.createHorizontalGlue());
        mouseLabelPanel.setBackground(Color.WHITE);

        // Mouse notes
        String mouseNotes;
        mouseNotes = "(Left-click and drag) Change current coordinate.";
        mouseNotes = mouseNotes + "\n[Shift](Left-click and drag) ROI selection box.";
        mouseNotes = mouseNotes + "\n[Alt](Left-click and drag) Zoom in and out.";
        mouseNotes = mouseNotes + "\n[Alt](Double left-click) Reset zoom.";
        mouseNotes = mouseNotes + "\n[Alt][Shift](Left-click and drag) Pan zoomed image.";
        mouseNotes = mouseNotes
                + "\n(Right-click and drag) Window level controls.";
        // The Command-drag alternative for window levelling is only listed on Mac, so other
        // platforms see one fewer mouse line.
        if (PlatformSpecificSafe.isMac)
            mouseNotes = mouseNotes
                    + "\n[Command](Left-click and drag) Window level controls.";
        JTextArea mouseText = new JTextArea(mouseNotes);
        mouseText.setFont(new Font("SansSerif", Font.PLAIN, 12));
        mouseText.setBackground(Color.WHITE);
        mouseText.setLineWrap(true);
        mouseText.setWrapStyleWord(true);
        mouseText.setEditable(false);
        mouseText.setColumns(NUM_COLS);

        JPanel mousePanel = new JPanel();
        mousePanel.setLayout(new BoxLayout(mousePanel, BoxLayout.Y_AXIS));
        mousePanel.add(mouseLabelPanel);
        mousePanel.add(mouseText);

        // Other commands heading
        JLabel otherLabel = new JLabel("Other Commands");
        otherLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        otherLabel.setBackground(Color.WHITE);
        JPanel otherLabelPanel = new JPanel();
        otherLabelPanel.setLayout(new BoxLayout(otherLabelPanel,
                BoxLayout.X_AXIS));
        otherLabelPanel.add(otherLabel);
        otherLabelPanel.add(Box.createHorizontalGlue());
        otherLabelPanel.setBackground(Color.WHITE);

        // Other notes
        String otherNotes;
        // Each of the four lines below repeats the same platform test, so on a Mac all four show
        // "Command" and elsewhere all four show "Control".
        otherNotes = "[" + (PlatformSpecificSafe.isMac ? "Command" : "Control")
                + "][0] Fill outside of the union of all selected ROIs with 0.";
        otherNotes = otherNotes + "\n[" + (PlatformSpecificSafe.isMac ? "Command" : "Control")
                + "][Shift][0] Fill inside of the union of all selected ROIs with 0.";
        otherNotes = otherNotes + "\n[" + (PlatformSpecificSafe.isMac ? "Command" : "Control")
                + "][p] Save a screenshot.";
        otherNotes = otherNotes + "\n[" + (PlatformSpecificSafe.isMac ? "Command" : "Control")
                + "][Shift][p] Open a file dialog before saving screenshot.";
        otherNotes = otherNotes + "\n[Minus] Decrease the size of the ROI tool.";
        otherNotes = otherNotes + "\n[Plus] Increase the size of the ROI tool.";
        otherNotes = otherNotes + "\n[r] While being pressed, reduces the size of the ROI tool by 75%.";
        otherNotes = otherNotes + "\n[t] Bring the toolbox to the top of the window stack.";
        JTextArea otherText = new JTextArea(otherNotes);
        otherText.setFont(new Font("SansSerif", Font.PLAIN, 12));
        otherText.setBackground(Color.WHITE);
        otherText.setLineWrap(true);
        otherText.setWrapStyleWord(true);
        otherText.setEditable(false);
        otherText.setColumns(NUM_COLS);

        JPanel otherPanel = new JPanel();
        otherPanel.setLayout(new BoxLayout(otherPanel, BoxLayout.Y_AXIS));
        otherPanel.add(otherLabelPanel);
        otherPanel.add(otherText);

        // *** Main panels ***

        // Inner panel holding all sections
        JPanel mainPanelIn = new JPanel();
        // Sections are stacked top to bottom as mouse, keyboard, quick toggle, other, which
        // differs from the order they are built in; 8-pixel struts separate them.
        mainPanelIn.setLayout(new BoxLayout(mainPanelIn, BoxLayout.Y_AXIS));
        mainPanelIn.add(mousePanel);
        mainPanelIn.add(Box.createVerticalStrut(8));
        mainPanelIn.add(navPanel);
        mainPanelIn.add(Box.createVerticalStrut(8));
        mainPanelIn.add(fastPanel);
        mainPanelIn.add(Box.createVerticalStrut(8));
        mainPanelIn.add(otherPanel);
        mainPanelIn.setBackground(Color.WHITE);
        // The inner 8-pixel empty border pads the text away from the bevel drawn by the outer
        // panel.
        mainPanelIn.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // Outer panel with bevel border
        JPanel mainPanel = new JPanel(new BorderLayout());
        // With no constraint, BorderLayout places the inner panel in CENTER, so it fills the
        // bevelled panel.
        mainPanel.add(mainPanelIn);
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setBorder(BorderFactory.createBevelBorder(
                BevelBorder.LOWERED, Color.LIGHT_GRAY, Color.GRAY));

        // GUI
        this.setLayout(new BorderLayout());
        this.add(mainPanel, BorderLayout.CENTER);
        // The light grey shows only in the 8-pixel outer margin around the white bevelled area.
        this.setBackground(new Color(0xEEEEEE));
        this.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }

    /**
     * Each call builds a new panel and window, so calling it twice opens two separate reference
     * windows.
     */
    public static void showInFrame(MangoExecutive mango) {
        NavigationReference navRef = new NavigationReference();

        JFrame frame = new JFrame();

        frame.setResizable(false);
        frame.setBackground(Color.WHITE);
        frame.setContentPane(navRef);
        frame.setIconImage(Constants.APP_ICON.getImage());
        // Closing disposes only this window and leaves the application running.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setTitle("Mouse & Keyboard Reference");

        frame.validate();
        // Packing sizes the window to the panel's preferred size, which comes from NUM_COLS and
        // the line count; because the window is not resizable, this size is final.
        frame.pack();

        // Centring needs the packed size, so it must come after pack(); in applet mode mango
        // itself is cast to Component, otherwise the window is centred over the toolbox.
        if (mango.isApplet())
            frame.setLocation(DisplayInfo.getCenterDialogLocation((Component) mango,
                    frame.getSize()));
        else
            frame.setLocation(DisplayInfo.getCenterDialogLocation(
                    (Component) mango.getToolBox(), frame.getSize()));

        // The window is shown only after it is positioned, so it does not first appear at the
        // default location.
        frame.setVisible(true);
    }
}
