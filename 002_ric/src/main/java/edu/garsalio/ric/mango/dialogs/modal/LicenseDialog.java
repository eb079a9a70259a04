/*
 * Shows fixed license terms in a read-only, word-wrapped text area, set inside a white bevelled
 * panel with a light grey outer margin. The panel can be opened in its own non-resizable window
 * through showInFrame, or returned without a window through getDialog. The constructor is private,
 * so these two methods are the only way to get an instance. Each call builds a new instance, and
 * nothing is cached or shared between calls.
 */
package edu.garsalio.ric.mango.dialogs.modal;

import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.platform.DisplayUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

public final class LicenseDialog extends JPanel {
    
    /**
     * Preferred size of the whole panel in pixels, applied in the constructor, so the window width
     * is fixed at 420 and the license text wraps to fit inside the borders.
     */
    public static final int ABOUT_HEIGHT = 370;
    public static final int ABOUT_WIDTH = 420;
    private static final long serialVersionUID = 1;
    
    //--------------------------------------------------------------------------
    public static void showInFrame(Container container) {
        LicenseDialog license = new LicenseDialog();
        JFrame licenseFrame = new JFrame();            
        licenseFrame.setResizable(false);
        licenseFrame.setBackground(Color.WHITE);
        licenseFrame.setContentPane(license);      
        licenseFrame.setIconImage(MangoStyle.ICON_APP.getImage());
        licenseFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);        
        licenseFrame.setTitle("License Agreement");
        licenseFrame.validate();
        // pack sizes the window to the panel's preferred size plus the frame decorations, and must
        // run before the location step because getSize is zero until the window has been sized.
        licenseFrame.pack();
        // The container and the packed size go to DisplayUtils to get the position, which is set
        // before setVisible so the window first appears in place.
        licenseFrame.setLocation(DisplayUtils.getCenterDialogLocation(container, licenseFrame.getSize()));
        licenseFrame.setVisible(true);
    }
    
    //--------------------------------------------------------------------------
    public static JPanel getDialog() {
        return new LicenseDialog();
    }
    
    //--------------------------------------------------------------------------
    private LicenseDialog() {
        // License text.
        String license = ""
            + "Mango software is copyrighted by the Contoso Foundation.  Mango is available "
            + "for use, as is, free of charge, for educational and scientific, "
            + "non-commercial purposes.  The software and data derived from Mango software "
            + "may be used only for research and may not be used for clinical purposes. "
            + "If Mango software or data derived from Mango software is used in scientific "
            + "publications, we request that the 'Northwind Lab, NWL' "
            + "be cited as a reference.  Use or incorporation of this software or data "
            + "derived from this software in commercial applications or commercial publications "
            + "requires a written consent from the NWL.\n\n"
            + "NWL makes no representations or warranties about the suitability of "
            + "the software, either express or implied, including but not limited to the "
            + "implied warranties of merchantability, fitness for a particular purpose, "
            + "non-infringement, or conformance to a specification or standard. NWL shall "
            + "not be liable for any damages suffered by licensee as a result of using or modifying "
            + "this software or its derivatives.\n\n"
            + "By using this software, you are accepting and agreeing to the above terms of use.\n\n";
        
        JTextArea text = new JTextArea(license);
        text.setFont(new Font("SansSerif", Font.PLAIN, 12));
        text.setBackground(Color.WHITE);
        // No column count is set on this text area, so its width comes from the layout; lines
        // break at word boundaries to fit the 420-pixel panel minus both 8-pixel borders and the
        // bevel.
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setEditable(false);

        JPanel mainPanelIn = new JPanel();
        mainPanelIn.setLayout(new BoxLayout(mainPanelIn, BoxLayout.Y_AXIS));
        mainPanelIn.add(text);
        mainPanelIn.setBackground(Color.WHITE);
        mainPanelIn.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(mainPanelIn);
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setBorder(BorderFactory.createBevelBorder(
            BevelBorder.LOWERED, Color.LIGHT_GRAY, Color.GRAY));

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
        // This light grey shows only in the 8-pixel outer margin around the white bevelled panel.
        setBackground(new Color(0xEEEEEE));
        setPreferredSize(new Dimension(ABOUT_WIDTH, ABOUT_HEIGHT));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));         
    }    
}
