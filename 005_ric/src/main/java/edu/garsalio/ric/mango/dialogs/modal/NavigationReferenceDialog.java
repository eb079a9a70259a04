/*
 * Builds a fixed reference window that lists the viewer's mouse and keyboard commands in four
 * titled sections. It also has a button that copies every section as plain text to the system
 * clipboard. showInFrame is the only entry point: it creates a new frame and builds the panel with
 * the private constructor, which keeps that frame so its Done button can close it. The frame is
 * then sized to the panel's preferred size and centered on the toolbox. Each call opens a separate
 * window, and none is reused; the texts are fixed except for the platform meta key name and one
 * Mac-only mouse line.
 */
package edu.garsalio.ric.mango.dialogs.modal;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

/**
 * Static frame displaying keyboard/mouse navigation key commands.
 */
public final class NavigationReferenceDialog extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Column count given to every section's text area. With line wrapping on, it sets each area's
	 * preferred width, and so the width pack gives the whole frame.
	 */
	public static final int NUM_COLS = 40;
	
	/**
	 * Show navigation reference frame. 
	 */
	public static void showInFrame(Mango mango) {
		JFrame licenseFrame = new JFrame();
		// The frame is created first and handed to the constructor so the Done button's listener
		// can hide and dispose this same frame.
		NavigationReferenceDialog navRef = new NavigationReferenceDialog(licenseFrame);
		
		licenseFrame.setResizable(false);
		licenseFrame.setBackground(Color.WHITE);
		licenseFrame.setContentPane(navRef);
		licenseFrame.setIconImage(MangoStyle.ICON_APP.getImage());	
		// Closing from the title bar disposes the frame, the same end state the Done button
		// reaches.
		licenseFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		licenseFrame.setTitle("Mouse & Keyboard Reference");
		licenseFrame.validate();
		// pack sizes the window from the panel's preferred sizes, so it must run after the content
		// pane is set and before getSize is read for positioning.
		licenseFrame.pack();
		// Centers the frame relative to the toolbox; the size passed here is only correct because
		// pack has already run.
		licenseFrame.setLocation(DisplayUtils.getCenterDialogLocation(mango.getToolBox(), licenseFrame.getSize()));
		licenseFrame.setVisible(true);
	}
	
	/*******************************************************************************************
	* PRIVATE METHODS
	*******************************************************************************************/
	
	private NavigationReferenceDialog(JFrame frame) {
		// Platform-specific meta key name, spliced into the bracketed shortcuts of the Other
		// Commands section.
		String meta = Platform.getDefaultMetaKeyName();
		
		JLabel navLabel = new JLabel("Keyboard Navigation");
		navLabel.setFont(new Font("SansSerif",Font.BOLD,14));
		navLabel.setBackground(Color.WHITE);
		
		JPanel navLabelPanel = new JPanel();
		// An X-axis box with trailing horizontal glue keeps the heading flush left instead of
		// letting BoxLayout center it; the same pattern is repeated for each section heading.
		navLabelPanel.setLayout(new BoxLayout(navLabelPanel,BoxLayout.X_AXIS));
		navLabelPanel.add(navLabel);
		navLabelPanel.add(Box.createHorizontalGlue());
		navLabelPanel.setBackground(Color.WHITE);
		
		String navNotes = "[Spacebar] Cycle the main slice view in a clockwise rotation."
						+ "\n[Page Up] or ['] Increment the axial slice."
						+ "\n[Page Down] or [/] Decrement the axial slice."
						+ "\n[Arrow Up] and [Arrow Down] Increment/decrement the coronal slice."
						+ "\n[Arrow Right] and [Arrow Left] Increment/decrement the sagittal slice."
						+ "\n[g] and [v] Increment/decrement main slice, regardless of slice direction."
						+ "\n[<] or [,] Decrement the series point."
						+ "\n[>] or [.] Increment the series point."
						+ "\n[Esc] Navigate to exact coordinate."
						+ "\n[Tab] Moves cursor to same location in next viewer."
						+ "\n[o] Navigate viewer to the image origin."
						+ "\n[c] Navigate viewer to the center of the image."
						+ "\n[z] Toggle zoom.";
		// Each section's text area is read-only and wraps at word boundaries, with the same font,
		// background and column settings copied in all four sections, so a change to the look must
		// be made in each one.
		JTextArea navText = new JTextArea(navNotes);
		navText.setFont(new Font("SansSerif",Font.PLAIN,12));
		navText.setBackground(Color.WHITE);
		navText.setLineWrap(true);
		navText.setWrapStyleWord(true);
		navText.setEditable(false);
		navText.setColumns(NUM_COLS);
		
		JPanel navPanel = new JPanel();
		navPanel.setLayout(new BoxLayout(navPanel,BoxLayout.Y_AXIS));
		navPanel.add(navLabelPanel);
		navPanel.add(navText);
		
		JLabel fastLabel = new JLabel("Quick Toggle Keys");
		fastLabel.setFont(new Font("SansSerif",Font.BOLD,14));
		fastLabel.setBackground(Color.WHITE);
		
		JPanel fastLabelPanel = new JPanel();
		fastLabelPanel.setLayout(new BoxLayout(fastLabelPanel,BoxLayout.X_AXIS));
		fastLabelPanel.add(fastLabel);
		fastLabelPanel.add(Box.createHorizontalGlue());
		fastLabelPanel.setBackground(Color.WHITE);
		
		String fastNotes = "[f] Toggle between two specified ROI tools set in Preferences."
						+ "\n[Shift][f] Cycle through recently selected tools."
						+ "\n[d] Cycle through used ROI mask colors."
						+ "\n[s] Toggle ROI display on/off."
						+ "\n[a] Toggle main crosshairs on/off.";
		JTextArea fastText = new JTextArea(fastNotes);
		fastText.setFont(new Font("SansSerif",Font.PLAIN,12));
		fastText.setBackground(Color.WHITE);
		fastText.setLineWrap(true);
		fastText.setWrapStyleWord(true);
		fastText.setEditable(false);
		fastText.setColumns(NUM_COLS);
		
		JPanel fastPanel = new JPanel();
		fastPanel.setLayout(new BoxLayout(fastPanel,BoxLayout.Y_AXIS));
		fastPanel.add(fastLabelPanel);
		fastPanel.add(fastText);
		
		JLabel mouseLabel = new JLabel("Mouse Navigation");
		mouseLabel.setFont(new Font("SansSerif",Font.BOLD,14));
		mouseLabel.setBackground(Color.WHITE);
		
		JPanel mouseLabelPanel = new JPanel();
		mouseLabelPanel.setLayout(new BoxLayout(mouseLabelPanel,BoxLayout.X_AXIS));
		mouseLabelPanel.add(mouseLabel);
		mouseLabelPanel.add(Box.createHorizontalGlue());
        mouseLabelPanel.setBackground(Color.WHITE);
                
		String mouseNotes = "(Left-click and drag) Change current coordinate."
                          +   "\n[Shift](Left-click and drag) ROI selection box."
						+ "\n[Alt](Left-click and drag) Zoom in and out."
						+ "\n[Alt](Double left-click) Reset zoom."
						+ "\n[Alt][Shift](Left-click and drag) Pan zoomed image."
						+ "\n(Right-click and drag) Window level controls.";
		// On Mac one extra mouse line is appended, so this section shows seven lines instead of
		// six.
		if (Platform.MAC) {
			mouseNotes += "\n[Command](Left-click and drag) Window level controls.";
		}
		// mouseNotes is reassigned just above, so it is not effectively final and cannot be
		// captured by the Copy All listener; this final copy is captured instead, including the
		// Mac line when present. navNotes, fastNotes and otherNotes are never reassigned and are
		// captured directly.
		final String mouseNotesF = mouseNotes;
		JTextArea mouseText = new JTextArea(mouseNotes);
		mouseText.setFont(new Font("SansSerif",Font.PLAIN,12));
		mouseText.setBackground(Color.WHITE);
		mouseText.setLineWrap(true);
		mouseText.setWrapStyleWord(true);
		mouseText.setEditable(false);
		mouseText.setColumns(NUM_COLS);
		
		JPanel mousePanel = new JPanel();
		mousePanel.setLayout(new BoxLayout(mousePanel,BoxLayout.Y_AXIS));
		mousePanel.add(mouseLabelPanel);
		mousePanel.add(mouseText);
		
		JLabel otherLabel = new JLabel("Other Commands");
		otherLabel.setFont(new Font("SansSerif",Font.BOLD,14));
		otherLabel.setBackground(Color.WHITE);
		
		JPanel otherLabelPanel = new JPanel();
		otherLabelPanel.setLayout(new BoxLayout(otherLabelPanel,BoxLayout.X_AXIS));
		otherLabelPanel.add(otherLabel);
		otherLabelPanel.add(Box.createHorizontalGlue());
		otherLabelPanel.setBackground(Color.WHITE);
		
		// Each "[" + meta + "]" prefix puts the meta key name in brackets before the key, matching
		// the bracket style used for the other keys.
		final String otherNotes = "[" + meta + "][0] Fill outside of the union of all selected ROIs with 0."
						+ "\n[" + meta + "][Shift][0] Fill inside of the union of all selected ROIs with 0."
						+ "\n[Shift]+[Arrow Keys] Move ROIs one voxel in any direction in main slice."
						+ "\n[" + meta + "][p] Save a snapshot of the main view."
						+ "\n[" + meta + "][Shift][p] Open a file dialog before saving snapshot."
						+ "\n[Minus] Decrease the size of the ROI tool."
						+ "\n[Plus] Increase the size of the ROI tool."
						+ "\n[r] While being pressed, reduces the size of the ROI tool by 75%."
						+ "\n[t] Bring the toolbox to the top of the window stack.";
		JTextArea otherText = new JTextArea(otherNotes);
		otherText.setFont(new Font("SansSerif",Font.PLAIN,12));
		otherText.setBackground(Color.WHITE);
		otherText.setLineWrap(true);
		otherText.setWrapStyleWord(true);
		otherText.setEditable(false);
		otherText.setColumns(NUM_COLS);
		
		JPanel otherPanel = new JPanel();
		otherPanel.setLayout(new BoxLayout(otherPanel,BoxLayout.Y_AXIS));
		otherPanel.add(otherLabelPanel);
		otherPanel.add(otherText);
		
		// Sections stack top to bottom as mouse, keyboard, quick toggle, then other, with 8-pixel
		// vertical struts between them.
		JPanel mainPanelIn = new JPanel();
		mainPanelIn.setLayout(new BoxLayout(mainPanelIn,BoxLayout.Y_AXIS));
		mainPanelIn.add(mousePanel);
		mainPanelIn.add(Box.createVerticalStrut(8));
		mainPanelIn.add(navPanel);
		mainPanelIn.add(Box.createVerticalStrut(8));
		mainPanelIn.add(fastPanel);
		mainPanelIn.add(Box.createVerticalStrut(8));
		mainPanelIn.add(otherPanel);
		mainPanelIn.setBackground(Color.WHITE);
		mainPanelIn.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));			
		
		// The white content panel with 8-pixel padding is wrapped in a lowered bevel border. That
		// bevel then sits on this component's light grey background, which has its own 8-pixel
		// margin.
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(mainPanelIn);
		mainPanel.setBackground(Color.WHITE);
		mainPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.LIGHT_GRAY, Color.GRAY));
		
		this.setLayout(new BorderLayout());
		this.add(mainPanel,BorderLayout.CENTER);
		this.setBackground(new Color(0xeeeeee));
		this.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		
		// Hides and then disposes the frame given to the constructor, releasing the window.
		JButton buttonCancel = new JButton("Done");
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				frame.setVisible(false);
				frame.dispose();
			}
		});
		
		JButton buttonDefaults = new JButton("Copy All");
		buttonDefaults.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Builds the copied text in the order keyboard, quick toggle, mouse, other, each
				// under its heading and separated by a blank line. This differs from the on-screen
				// order, so both must be kept in mind when adding a section.
				String myString = "Keyboard Navigation\n"+navNotes+"\n\nQuick Toggle Keys\n"+fastNotes+"\n\nMouse Navigation\n"+mouseNotesF+"\n\nOther Commands\n"+otherNotes;
				StringSelection stringSelection = new StringSelection(myString);
				Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
				// Passing null as the owner means no callback is made when another program later
				// replaces the clipboard contents.
				clpbrd.setContents(stringSelection, null);
			}
		});
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel,BoxLayout.X_AXIS));
		// Leading glue pushes both buttons to the right edge, with Copy All placed before Done.
		buttonsPanel.add(Box.createHorizontalGlue());
		buttonsPanel.add(buttonDefaults);
		buttonsPanel.add(buttonCancel);
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		
		// The buttons sit in the SOUTH region of this component, outside the bevelled content
		// border, with a 6-pixel gap above them.
		this.add(buttonsPanel,BorderLayout.SOUTH);
	}
}
