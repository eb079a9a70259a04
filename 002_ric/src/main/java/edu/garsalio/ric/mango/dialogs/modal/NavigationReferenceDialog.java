/*
 * Builds a read-only reference of mouse and keyboard shortcuts in four titled sections: mouse
 * navigation, keyboard navigation, quick toggle keys and other commands. The sections are stacked
 * vertically on white inside a bevelled border with a grey margin. Each section pairs a bold,
 * left-aligned heading with a word-wrapped, non-editable text area, and every text area uses the
 * same column count, so all sections share one width. showInFrame is the only public way to get
 * the panel; on every call it builds a new instance in a non-resizable window and gets its
 * location from DisplayUtils using the toolbox and the window size. Two parts of the text depend
 * on the platform: the meta-key name in the other-commands section and an extra Mac-only mouse
 * line.
 */
package edu.garsalio.ric.mango.dialogs.modal;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

public final class NavigationReferenceDialog extends JPanel {
    
    private static final long serialVersionUID = 1;
    /**
     * Column count for every section's text area; the panel sets no preferred size, so this value
     * fixes the window width, and long entries wrap onto extra lines that add height rather than
     * width.
     */
    public static final int NUM_COLS = 40;
    
    //--------------------------------------------------------------------------
    public static void showInFrame(Mango mango) {
        NavigationReferenceDialog navRef = new NavigationReferenceDialog();
        JFrame licenseFrame = new JFrame();            
        licenseFrame.setResizable(false);
        licenseFrame.setBackground(Color.WHITE);
        licenseFrame.setContentPane(navRef);      
        licenseFrame.setIconImage(MangoStyle.ICON_APP.getImage());
        licenseFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);        
        licenseFrame.setTitle("Mouse & Keyboard Reference");
        licenseFrame.validate();
        // pack takes the window size from the text areas' column width and their wrapped line
        // counts, so it has to run before getSize is used for the location.
        licenseFrame.pack();
        licenseFrame.setLocation(DisplayUtils.getCenterDialogLocation(mango.getToolBox(), licenseFrame.getSize()));
        licenseFrame.setVisible(true);
    }
    
    //--------------------------------------------------------------------------
    private NavigationReferenceDialog() {
        // The meta-key name is read once and inserted into several lines of the other-commands
        // section, so that section names the modifier key of the platform it runs on.
        String meta = Platform.getDefaultMetaKeyName();
        
        // Navigation panel.
        JLabel navLabel = new JLabel("Keyboard Navigation");
        navLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        navLabel.setBackground(Color.WHITE);
        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new BoxLayout(navLabelPanel, BoxLayout.X_AXIS));
        navLabelPanel.add(navLabel);
        // The glue takes up the spare width of the row, which keeps the heading at the left edge
        // instead of letting it float.
        navLabelPanel.add(Box.createHorizontalGlue());
        navLabelPanel.setBackground(Color.WHITE);

        // Every entry ends in a newline except the last one, so no blank line is left under the
        // section.
        String navNotes = "";
        navNotes += "[Spacebar] Cycle the main slice view in a clockwise rotation.\n";
        navNotes += "[Page Up] or ['] Increment the axial slice.\n";
        navNotes += "[Page Down] or [/] Decrement the axial slice.\n";
        navNotes += "[Arrow Up] and [Arrow Down] Increment/decrement the coronal slice.\n";
        navNotes += "[Arrow Right] and [Arrow Left] Increment/decrement the sagittal slice.\n";
        navNotes += "[g] and [v] Increment/decrement main slice, regardless of slice direction.\n";
        navNotes += "[<] or [,] Decrement the series point.\n";
        navNotes += "[>] or [.] Increment the series point.\n";
        navNotes += "[Esc] Navigate to exact coordinate.\n";
        navNotes += "[Tab] Moves cursor to same location in next viewer.\n";        
        navNotes += "[o] Navigate viewer to the image origin.\n";
        navNotes += "[c] Navigate viewer to the center of the image.\n";
        navNotes += "[z] Toggle zoom.";

        JTextArea navText = new JTextArea(navNotes);
        navText.setFont(new Font("SansSerif", Font.PLAIN, 12));
        navText.setBackground(Color.WHITE);
        navText.setLineWrap(true);
        navText.setWrapStyleWord(true);
        navText.setEditable(false);
        // With line wrap on, the 40-column setting fixes the preferred width, and an entry longer
        // than that wraps at a word boundary.
        navText.setColumns(NUM_COLS);
        
        JPanel navPanel = new JPanel();
        navPanel.setLayout(new BoxLayout(navPanel, BoxLayout.Y_AXIS));
        navPanel.add(navLabelPanel);
        navPanel.add(navText);
        
        // Fast toggle panel.
        JLabel fastLabel = new JLabel("Quick Toggle Keys");
        fastLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        fastLabel.setBackground(Color.WHITE);
        JPanel fastLabelPanel = new JPanel();
        fastLabelPanel.setLayout(new BoxLayout(fastLabelPanel, BoxLayout.X_AXIS));
        fastLabelPanel.add(fastLabel);
        fastLabelPanel.add(Box.createHorizontalGlue());
        fastLabelPanel.setBackground(Color.WHITE);

        String fastNotes = "";
        fastNotes += "[f] Toggle between two specified ROI tools set in Preferences.\n";
        fastNotes += "[Shift][f] Cycle through recently selected tools.\n";
        fastNotes += "[d] Cycle through used ROI mask colors.\n";
        fastNotes += "[s] Toggle ROI display on/off.\n";
        fastNotes += "[a] Toggle main crosshairs on/off.";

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

        // Mouse panel.
        JLabel mouseLabel = new JLabel("Mouse Navigation");
        mouseLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        mouseLabel.setBackground(Color.WHITE);
        JPanel mouseLabelPanel = new JPanel();
        mouseLabelPanel.setLayout(new BoxLayout(mouseLabelPanel, BoxLayout.X_AXIS));
        mouseLabelPanel.add(mouseLabel);
        mouseLabelPanel.add(Box.createHorizontalGlue());
        mouseLabelPanel.setBackground(Color.WHITE);

        String mouseNotes = "";
        mouseNotes += "(Left-click and drag) Change current coordinate.\n";
        mouseNotes += "[Shift](Left-click and drag) ROI selection box.\n";
        // The first three entries end without a newline and the later ones begin with one, so the
        // text still shows one entry per line with no blank line at the end.
        mouseNotes += "[Alt](Left-click and drag) Zoom in and out.";
        mouseNotes += "\n[Alt](Double left-click) Reset zoom.";            
        mouseNotes += "\n[Alt][Shift](Left-click and drag) Pan zoomed image.";        
        mouseNotes += "\n(Right-click and drag) Window level controls.";   
        // Only on a Mac does this section gain the Command-drag window-level line, which makes the
        // panel one line taller there.
        if (Platform.MAC) {
            mouseNotes += "\n[Command](Left-click and drag) Window level controls.";
        }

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
        
        // Other panel.
        JLabel otherLabel = new JLabel("Other Commands");
        otherLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        otherLabel.setBackground(Color.WHITE);
        JPanel otherLabelPanel = new JPanel();
        otherLabelPanel.setLayout(new BoxLayout(otherLabelPanel, BoxLayout.X_AXIS));
        otherLabelPanel.add(otherLabel);
        otherLabelPanel.add(Box.createHorizontalGlue());
        otherLabelPanel.setBackground(Color.WHITE);

        // For example, if the meta-key name were Ctrl, the first entry would read "[Ctrl][0] Fill
        // outside of the union of all selected ROIs with 0."
        String otherNotes = ""
            + "[" + meta + "][0] Fill outside of the union of all selected ROIs with 0.\n"
            + "[" + meta + "][Shift][0] Fill inside of the union of all selected ROIs with 0.\n"
            + "[Shift]+[Arrow Keys] Move ROIs one voxel in any direction in main slice.\n"
            + "[" + meta + "][p] Save a snapshot of the main view.\n"
            + "[" + meta + "][Shift][p] Open a file dialog before saving snapshot.\n"            
            + "[Minus] Decrease the size of the ROI tool.\n"
            + "[Plus] Increase the size of the ROI tool.\n"
            + "[r] While being pressed, reduces the size of the ROI tool by 75%.\n"
            + "[t] Bring the toolbox to the top of the window stack.";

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
        
        // Main panel.
        JPanel mainPanelIn = new JPanel();
        mainPanelIn.setLayout(new BoxLayout(mainPanelIn, BoxLayout.Y_AXIS));
        // Sections are added in the display order mouse, keyboard, quick toggle, other, which is
        // not the order they are built above; three 8-pixel struts separate the four sections.
        mainPanelIn.add(mousePanel);
        mainPanelIn.add(Box.createVerticalStrut(8));
        mainPanelIn.add(navPanel);       
        mainPanelIn.add(Box.createVerticalStrut(8));
        mainPanelIn.add(fastPanel);     
        mainPanelIn.add(Box.createVerticalStrut(8));
        mainPanelIn.add(otherPanel);        
        mainPanelIn.setBackground(Color.WHITE);
        // The inner 8-pixel padding keeps the text away from the bevel, and the outer 8-pixel
        // border set on this panel below lets the grey background show around the bevel.
        mainPanelIn.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(mainPanelIn);
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setBorder(BorderFactory.createBevelBorder(
            BevelBorder.LOWERED, Color.LIGHT_GRAY, Color.GRAY));

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
        setBackground(new Color(0xEEEEEE));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));         
    }
}
