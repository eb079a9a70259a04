/*
 * Builds a white, read-only keyboard reference panel with three titled sections: navigation keys,
 * quick toggle keys and other keys. Each section is a bold heading over a wrapped text area.
 * showInFrame puts a new panel in a fixed-size frame titled Keyboard Reference, centres it over
 * the applet or the toolbox according to MangoExecutive.isApplet, and shows it. Nothing here
 * reacts to the listed keys; the text only describes them.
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
import javax.swing.border.BevelBorder;

public class NavigationReference extends JPanel {
  
  /**
   * Preferred column count for all three text areas. With line wrapping on, it sets their
   * preferred width, so pack() sizes the frame to about 40 columns and long entries wrap instead
   * of widening it.
   */
  public static final int NUM_COLS = 40;
  
  private static final long serialVersionUID = 1L;

  /**
   * Each section is built the same way. A heading row uses a horizontal BoxLayout with glue after
   * the label, which pushes the heading to the left edge. Below it, a text area sits in a vertical
   * BoxLayout panel.
   */
  public NavigationReference() {
    JLabel navLabel = new JLabel("Viewer Navigation Keys");
    navLabel.setFont(new Font("SansSerif",Font.BOLD,14));
    navLabel.setBackground(Color.WHITE);
    JPanel navLabelPanel = new JPanel();
    navLabelPanel.setLayout(new BoxLayout(navLabelPanel, BoxLayout.X_AXIS));
    navLabelPanel.add(navLabel);
    navLabelPanel.add(Box.createHorizontalGlue());
    navLabelPanel.setBackground(Color.WHITE);
    // Each entry ends with a newline so every key starts its own line; an entry wider than the
    // columns wraps at word boundaries because of setWrapStyleWord.
    String navNotes = "[Spacebar] Toggle the main slice view in a clockwise rotation.\n"
        +"[Page Up] or ['] Increment the axial slice.\n[Page Down] or [/] Decrement the axial slice.\n"
        + "[Arrow Up] and [Arrow Down] Increment/decrement the coronal slice.\n[Arrow Right] and [Arrow Left] Increment/decrement the sagittal slice.\n"
        +"[g] and [v] Increment/decrement main slice, regardless of slice direction.\n"
        + "[<] or [,] Decrement the timepoint.\n[>] or [.] Increment the timepoint.\n"
        + "[Esc] Navigate to exact coordinate.\n[Tab] Cycles through multiple viewer windows.\n[o] Navigate viewer to the image origin.\n"
        + "[c] Navigate viewer to the center of the image.";
    JTextArea navText = new JTextArea(navNotes);
    navText.setFont(new Font("SansSerif", Font.PLAIN, 12));
    navText.setBackground(Color.WHITE);
    navText.setLineWrap(true);
    navText.setWrapStyleWord(true);
    navText.setEditable(false);
    navText.setColumns(NUM_COLS);
    JPanel navPanel = new JPanel();
    navPanel.setLayout(new BoxLayout(navPanel, BoxLayout.Y_AXIS));
    navPanel.add(navLabelPanel);
    navPanel.add(navText);
            
    JLabel fastLabel = new JLabel("Quick Toggle Keys");
    fastLabel.setFont(new Font("SansSerif",Font.BOLD,14));
    fastLabel.setBackground(Color.WHITE);
    JPanel fastLabelPanel = new JPanel();
    fastLabelPanel.setLayout(new BoxLayout(fastLabelPanel, BoxLayout.X_AXIS));
    fastLabelPanel.add(fastLabel);
    fastLabelPanel.add(Box.createHorizontalGlue());
    fastLabelPanel.setBackground(Color.WHITE);
    String fastNotes = "[f] Toggle between two specified ROI tools set in Preferences.\n[Shift][f] Cycle through recently selected tools.\n"
        + "[d] Cycle through used ROI mask colors.\n[s] Toggle ROI display on/off.\n[a] Toggle main crosshairs on/off.";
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
    
    JLabel otherLabel = new JLabel("Other Keys");
    otherLabel.setFont(new Font("SansSerif",Font.BOLD,14));
    otherLabel.setBackground(Color.WHITE);
    JPanel otherLabelPanel = new JPanel();
    otherLabelPanel.setLayout(new BoxLayout(otherLabelPanel, BoxLayout.X_AXIS));
    otherLabelPanel.add(otherLabel);
    otherLabelPanel.add(Box.createHorizontalGlue());
    otherLabelPanel.setBackground(Color.WHITE);
    // The modifier name is chosen per entry from PlatformSpecificSafe.isMac. On a Mac the first
    // line reads "[Command][0] Fill outside...", elsewhere "[Control][0] Fill outside...".
    String otherNotes = "[" + (PlatformSpecificSafe.isMac ? "Command" : "Control") + "][0] Fill outside of the union of all selected ROIs with 0.\n"
        + "[" + (PlatformSpecificSafe.isMac ? "Command" : "Control") + "][Shift][0] Fill inside of the union of all selected ROIs with 0.\n"
        + "[" + (PlatformSpecificSafe.isMac ? "Command" : "Control") + "][p] Save a screenshot.\n"
        + "[" + (PlatformSpecificSafe.isMac ? "Command" : "Control") + "][Shift][p] Open a file dialog before saving screenshot.\n"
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
    
    JPanel mainPanelIn = new JPanel();
    mainPanelIn.setLayout(new BoxLayout(mainPanelIn, BoxLayout.Y_AXIS));
    mainPanelIn.add(navPanel);
    // Eight-pixel struts separate the sections, and the 8-pixel empty border set below keeps the
    // text off the edges of the white area.
    mainPanelIn.add(Box.createVerticalStrut(8));
    mainPanelIn.add(fastPanel);
    mainPanelIn.add(Box.createVerticalStrut(8));
    mainPanelIn.add(otherPanel);
    mainPanelIn.setBackground(Color.WHITE);
    mainPanelIn.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

    JPanel mainPanel = new JPanel(new BorderLayout());
    // Added without a constraint, mainPanelIn goes to BorderLayout.CENTER and fills the bevelled
    // panel.
    mainPanel.add(mainPanelIn);
    mainPanel.setBackground(Color.WHITE);
    mainPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.LIGHT_GRAY, Color.GRAY));
    
    setLayout(new BorderLayout());
    add(mainPanel, BorderLayout.CENTER);
    // This background shows only in the 8-pixel empty border set next, as a margin around the
    // bevelled white box.
    setBackground(new Color(0xEEEEEE));
    setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
  }

  /**
   * Creates a new panel and frame on every call, so calling it twice opens two reference windows.
   */
  public static void showInFrame(MangoExecutive mango) {
    final NavigationReference navigationReference = new NavigationReference();

    final JFrame licenseFrame = new JFrame();
    licenseFrame.setResizable(false);
    licenseFrame.setBackground(Color.WHITE);
    licenseFrame.setContentPane(navigationReference);
    licenseFrame.setIconImage(Constants.APP_ICON.getImage());
    // DISPOSE_ON_CLOSE releases only this window when it is closed, without ending the
    // application.
    licenseFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    licenseFrame.setTitle("Keyboard Reference");
    licenseFrame.validate();
    // pack() must run before the centring below, because that passes getSize(), which stays zero
    // until the frame is packed.
    licenseFrame.pack();

    // In applet mode the MangoExecutive itself is cast to Component as the centring anchor,
    // otherwise its toolbox is. Either cast throws ClassCastException if that object is not a
    // Component.
    if (mango.isApplet()) {
      licenseFrame.setLocation(DisplayInfo.getCenterDialogLocation((Component) mango, licenseFrame.getSize()));
    } else {
      licenseFrame.setLocation(DisplayInfo.getCenterDialogLocation((Component) mango.getToolBox(), licenseFrame.getSize()));
    }
    // Shown last, so the window appears already sized and placed.
    licenseFrame.setVisible(true);
  }

}
