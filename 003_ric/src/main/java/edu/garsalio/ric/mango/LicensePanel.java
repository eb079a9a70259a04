/*
 * Shows fixed license text in a white, word-wrapped, read-only text area, framed by padding and a
 * lowered bevel, with a preferred size of 420 by 370. showInFrame wraps a fresh panel in a
 * non-resizable frame that is disposed on close. It centres that frame over either the applet
 * component or the toolbox.
 */
package edu.garsalio.ric.mango;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

public class LicensePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * These are mutable statics, so a change made before construction alters the preferred size of
	 * every later panel.
	 */
	protected static int ABOUT_WIDTH = 420;
	protected static int ABOUT_HEIGHT = 370;

	public LicensePanel() {

		this(false);
	}

	public LicensePanel(boolean isModal) {

		String license = "Mango software is copyrighted by the Sample Foundation.  Mango is available for use, as is, free of charge, for educational and scientific, non-commercial purposes.  The software and data derived from Mango software may be used only for research and may not be used for clinical purposes."
				+ " If Mango software or data derived from Mango software is used in scientific publications, we request that the 'Example Lab, Sample Foundation' be cited as a reference.  Use or incorporation of this software or data derived from this software in commercial applications or commercial publications requires a written consent from the Example Lab.\n\n"
				+ "Example Lab makes no representations or warranties about the suitability of the software, either express or implied, including but not limited to the implied warranties of merchantability, fitness for a particular purpose, non-infringement, or conformance to a specification or standard. Example Lab shall not be liable for any damages suffered by licensee as a result of using or modifying this software or its derivatives.\n\nBy using this software, you are accepting and agreeing to the above terms of use.\n\n";

		
		// Line wrap with word wrapping lets the text reflow to the panel width instead of running
		// as one long line per paragraph.
		JTextArea text = new JTextArea(license);
		text.setFont(new Font("SansSerif", Font.PLAIN, 12));
		text.setBackground(Color.WHITE);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		// From the inside out: the text sits in a white box-layout panel with 8 pixels of padding,
		// then in a panel with a lowered bevel, then in this panel with another 8-pixel empty
		// border.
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
		setBackground(new Color(15658734));
		setPreferredSize(new Dimension(ABOUT_WIDTH, ABOUT_HEIGHT));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	}

	/**
	 * The mango argument must be non-null, since isApplet is called on it. Each call opens a
	 * separate frame.
	 */
	public static void showInFrame(MangoExecutive mango) {

		LicensePanel license = new LicensePanel();
		JFrame licenseFrame = new JFrame();
		
		licenseFrame.setResizable(false);
		licenseFrame.setBackground(Color.WHITE);
		licenseFrame.setContentPane(license);
		licenseFrame.setIconImage(Constants.APP_ICON.getImage());
		licenseFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		licenseFrame.setTitle("License Agreement");
		licenseFrame.validate();
		// pack runs before the location is set, so the centring uses the packed size.
		licenseFrame.pack();
		
		// In applet mode the executive itself is cast to a Component and used as the anchor;
		// otherwise the toolbox is the anchor.
		if(mango.isApplet())
			licenseFrame.setLocation(
				DisplayInfo.getCenterDialogLocation((Component)mango, licenseFrame.getSize()));	
		else
			licenseFrame.setLocation(
				DisplayInfo.getCenterDialogLocation((Component)mango.getToolBox(), licenseFrame.getSize()));
			
		licenseFrame.setVisible(true);
	}
}
