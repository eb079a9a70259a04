/*
 * A fixed-size panel that shows the usage license as read-only, word-wrapped text. The text sits
 * on white, inside an 8-pixel padding and a lowered bevel border, which in turn sits inside an
 * outer padded panel with its own background. showInFrame builds a non-resizable frame around a
 * new panel and sizes it with pack. It then centres the frame on the executive itself when running
 * as an applet, or on its toolbox otherwise.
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

public class LicensePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * These are static and non-final, so changing them alters the preferred size of every panel
	 * constructed afterwards.
	 */
	protected static int ABOUT_WIDTH = 420;
	protected static int ABOUT_HEIGHT = 370;

	public LicensePanel()
	{
	    // The no-argument form delegates with isModal set to false.
	    this(false);
	}

	public LicensePanel(boolean isModal)
	{
		String license =
		"Mango software is copyrighted by the Example College.  Mango is available for " +
		"use, as is, free of charge, for educational and scientific, non-commercial purposes.  " +
		"The software and data derived from Mango software may be used only for research " +
		"and may not be used for clinical purposes. If Mango software or data " +
		"derived from Mango software is used in scientific publications, we request that " +
		"the 'Northwind Lab, Example College' be cited as a reference.  Use or incorporation " +
		"of this software or data derived from this software in commercial applications " +
		"or commercial publications requires a written consent from the NL-EC.\n\n" +

		"NL-EC makes no representations or warranties about the suitability of the " +
		"software, either express or implied, including but not limited to the implied warranties " +
		"of merchantability, fitness for a particular purpose, non-infringement, or conformance " +
		"to a specification or standard. NL-EC shall not be liable for any damages suffered " +
		"by licensee as a result of using or modifying this software or its derivatives.\n\n" +

		"By using this software, you are accepting and agreeing to the above terms of use.\n\n";

		// The license string ends in two newlines, which leave blank space below the last
		// paragraph.
		JTextArea text = new JTextArea(license);
		text.setFont(new Font("SansSerif", Font.PLAIN, 12));
		text.setBackground(Color.WHITE);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		// Word wrap is on and editing is off, so the text reflows to the panel width and cannot be
		// altered by the user.
		text.setEditable(false);

		JPanel mainPanelIn = new JPanel();
		mainPanelIn.setLayout(new BoxLayout(mainPanelIn, BoxLayout.Y_AXIS));
		mainPanelIn.add(text);

		mainPanelIn.setBackground(Color.WHITE);
		mainPanelIn.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// BorderLayout lets the white inner panel fill the bevelled panel completely.
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(mainPanelIn);
		mainPanel.setBackground(Color.WHITE);
		mainPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,
			Color.LIGHT_GRAY, Color.GRAY));

		this.setLayout(new BorderLayout());
		this.add(mainPanel, BorderLayout.CENTER);
		this.setBackground(new Color(15658734));
		// The preferred size fixes the frame's dimensions once showInFrame calls pack.
		this.setPreferredSize(new Dimension(ABOUT_WIDTH, ABOUT_HEIGHT));
		this.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	}

	/**
	 * DISPOSE_ON_CLOSE frees the frame when it is closed, so every call builds a fresh window.
	 */
	public static void showInFrame(final MangoExecutive mango)
	{
		LicensePanel license = new LicensePanel();
		final JFrame licenseFrame = new JFrame();
		licenseFrame.setResizable(false);
		licenseFrame.setBackground(Color.WHITE);
		licenseFrame.setContentPane(license);
		licenseFrame.setIconImage(Constants.APP_ICON.getImage());
		licenseFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		licenseFrame.setTitle("License Agreement");

		licenseFrame.validate();
		// pack must run before setLocation, because centring uses the packed frame size.
		licenseFrame.pack();

		if (mango.isApplet())
		{
			// In applet mode the executive object itself is cast to Component and used as the
			// centring anchor.
			licenseFrame.setLocation(DisplayInfo.getCenterDialogLocation((Component)mango, licenseFrame.getSize()));
		}
		else
		{
			// Outside applet mode the toolbox window is used as the anchor instead.
			licenseFrame.setLocation(DisplayInfo.getCenterDialogLocation((Component)mango.getToolBox(), licenseFrame.getSize()));
		}
		licenseFrame.setVisible(true);
	}
}
