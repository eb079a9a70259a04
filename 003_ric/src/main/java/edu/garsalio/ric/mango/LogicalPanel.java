/*
 * Shows one logical, a set of overlay volumes, as a strip of gradient icons between braces
 * followed by an editable colour swatch, and routes its popup menu and colour dialog to a
 * LogicalListener. Eight fixed gradient images are built once in the constructor. updateDisplay
 * runs each overlay's lookup-table op over them and rebuilds the strip, so it must be called after
 * the logical's overlays or LUTs change. The options button given through setOptionsButton anchors
 * the popup, and popupMenuCanceled stamps a time that showPopup uses to ignore a reopen request
 * arriving just after a cancel.
 */
package edu.garsalio.ric.mango;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Date;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class LogicalPanel extends JPanel implements ActionListener, PopupMenuListener {
	
	private Logical logical;
	private LogicalListener listener;
	private JPanel colorSwatchPanel;
	private JPanel colorSwatchPanelOut;
	private JMenuItem hideItem;
	private JColorChooser colorChooser;
	private JButton optionsButton;
	private JPopupMenu popup;
	/**
	 * Eight slots each: raw gradient images, their LUT-filtered copies, and the icons wrapping the
	 * filtered copies; slot i belongs to the i-th overlay in the logical's iteration order.
	 */
	private BufferedImage[] overlayImages;
	private BufferedImage[] overlayImagesFiltered;
	private ImageIcon[] overlayImageIcons;
	/**
	 * The int arrays backing the raw images' rasters, so writing an element here changes the
	 * matching overlayImages pixel directly.
	 */
	private int[][] overlayData;
	/**
	 * Millis of the last popup cancel; it starts at 0, so the first showPopup always passes the
	 * 250 ms check.
	 */
	private long popupTimeCanceled;
	
	
	public static final int HEIGHT = 50;
	public static final int SWATCH_SIZE = 26;
	public static final int ICON_SIZE = 30;
	public static final Color ACTIVE_BACKGROUND = new Color(200, 200, 200);
	public static final Color HIDDEN_BACKGROUND = new Color(175, 175, 175);
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Starts with an empty Logical and only the drop hint label; the braces, icons and swatch
	 * appear once updateDisplay is called.
	 */
	public LogicalPanel(TransferHandler th, LogicalListener aListener) {
		// initialize data
		listener = aListener;
		logical = new Logical();
		
		// initialize overlay button icons' images
		overlayImages = new BufferedImage[8];
		overlayImagesFiltered = new BufferedImage[8];
		overlayData = new int[8][];
		overlayImageIcons = new ImageIcon[8];
		
		for (int ctr = 0; ctr < 8; ctr++) {
			overlayImages[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			overlayImagesFiltered[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			// Taken from the freshly created image so initializeOverlayImageLUTImages can fill
			// pixels by array index.
			overlayData[ctr] = ((DataBufferInt) overlayImages[ctr].getRaster().getDataBuffer()).getData();
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}
		
		initializeOverlayImageLUTImages();
		
		// build current GUI and add next GUI pieces
		JLabel label = new JLabel("Drop overlays here...");
		label.setFont(label.getFont().deriveFont(Font.ITALIC));
		
		// build popup menu
		popup = new JPopupMenu();
		popup.addPopupMenuListener(this);
		
		// Each item's text is its action command, so actionPerformed matches on these exact
		// strings; renaming an item means changing the matching branch too.
		JMenuItem findItem = new JMenuItem("Find Next");
		findItem.addActionListener(this);
		popup.add(findItem);
		
		JMenuItem analyzeItem = new JMenuItem("Analyze");
		analyzeItem.addActionListener(this);
		popup.add(analyzeItem);
		
		JMenuItem roiItem = new JMenuItem("Create ROI");
		roiItem.addActionListener(this);
		popup.add(roiItem);
		
		popup.add(new JToolBar.Separator(new Dimension(0, 8)));
		
		hideItem = new JMenuItem("Hide");
		hideItem.addActionListener(this);
		popup.add(hideItem);
		
		JMenuItem removeItem = new JMenuItem("Remove");
		removeItem.addActionListener(this);
		popup.add(removeItem);
		
		// add pieces
		setBackground(ACTIVE_BACKGROUND);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(Box.createHorizontalGlue());
		add(label);
		add(Box.createHorizontalGlue());
		setBorder(BorderFactory.createLoweredBevelBorder());
		setPreferredSize(new Dimension(315, HEIGHT));
		setMinimumSize(getPreferredSize());
		setMaximumSize(getPreferredSize());
		
		// attach transfer handler
		setTransferHandler(th);
	}
	
	/**
	 * Rebuilds every child from scratch; the icons are refreshed first so the labels created below
	 * pick up the current LUT colours.
	 */
	public void updateDisplay() {
		updateOverlayButtonIcons();
		removeAll();
		
		JLabel label = new JLabel(" = ");
		label.setFont(label.getFont().deriveFont(20f).deriveFont(Font.BOLD));
		
		colorSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// The colour is rebuilt from its RGB parts only, so any alpha in the logical's
				// colour is dropped and the swatch is painted opaque.
				g.setColor(new Color(logical.getColor().getRed(), logical.getColor().getGreen(), logical.getColor().getBlue()));
				g.fillRect(0, 0, SWATCH_SIZE, SWATCH_SIZE);
			}
		};
		
		colorSwatchPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		colorSwatchPanel.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
		colorSwatchPanel.setMaximumSize(colorSwatchPanel.getPreferredSize());
		colorSwatchPanel.setMinimumSize(colorSwatchPanel.getPreferredSize());
		
		colorSwatchPanelOut = new JPanel(new BorderLayout());
		colorSwatchPanelOut.add(colorSwatchPanel, BorderLayout.CENTER);
		colorSwatchPanelOut.setBorder(BorderFactory.createEtchedBorder());
		colorSwatchPanelOut.setPreferredSize(new Dimension(SWATCH_SIZE + 5, SWATCH_SIZE + 5));
		colorSwatchPanelOut.setMaximumSize(colorSwatchPanelOut.getPreferredSize());
		colorSwatchPanelOut.setMinimumSize(colorSwatchPanelOut.getPreferredSize());
		
		colorSwatchPanelOut.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				colorSwatchPanelOut.setBorder(BorderFactory.createLoweredBevelBorder());
			}
			
			@Override
			public void mouseReleased(MouseEvent me) {
				colorSwatchPanelOut.setBorder(BorderFactory.createEtchedBorder());
				showColorChooser();
			}
		});
		
		add(Box.createHorizontalStrut(6));
		add(Box.createHorizontalGlue());
		
		JLabel startLabel = new JLabel("{ ");
		startLabel.setFont(startLabel.getFont().deriveFont(20f).deriveFont(Font.BOLD));
		add(startLabel);
		
		Iterator<ScreenVolume> it = logical.getIterator();
		int index = 0;
		
		while (it.hasNext()) {
			if (index != 0) {
				add(Box.createHorizontalStrut(4));
			}
			
			ScreenVolume sv = it.next();
			
			// Icons are taken by position, pairing the n-th overlay with gradient slot n filtered
			// through that overlay's LUT.
			JLabel logicalLabel = new JLabel(overlayImageIcons[index]);
			logicalLabel.setToolTipText(sv.getName());
			add(logicalLabel);
			index++;
		}
		
		JLabel endLabel = new JLabel(" }");
		endLabel.setFont(endLabel.getFont().deriveFont(20f).deriveFont(Font.BOLD));
		add(endLabel);
		
		add(Box.createHorizontalGlue());
		
		add(label);
		add(colorSwatchPanelOut);
		add(Box.createHorizontalStrut(6));
		
		// optionsButton must have been set through setOptionsButton before the first call, as it
		// is dereferenced here.
		optionsButton.setEnabled(logical.getNumOverlays() > 0);
		validate();
		repaint();
	}
	
	public void initializeOverlayImageLUTImages() {
		// ratio is 255/30 = 8.5, so column c gets round(8.5*c): column 0 is 0, column 10 is 85 and
		// column 29 is 247.
		double ratio = 255 / (double) ICON_SIZE;
		int value = 0;
		
		for (int ctrOvly = 0; ctrOvly < 8; ctrOvly++) {
			for (int ctr = 0; ctr < ICON_SIZE; ctr++) {
				for (int ctrIn = 0; ctrIn < ICON_SIZE; ctrIn++) {
					value = (int) (ratio * ((double) ctrIn) + 0.5);
					// The same byte goes into alpha, red, green and blue, e.g. 85 gives
					// 0x55555555, so all rows match and the gradient runs from fully transparent
					// at the left to nearly opaque grey at the right.
					overlayData[ctrOvly][ctr * ICON_SIZE + ctrIn] = value | value << 8 | value << 16 | value << 24;
				}
			}
		}
	}
	
	/**
	 * Filters only as many slots as the logical has overlays; slots past that keep whatever they
	 * last held.
	 */
	public void updateOverlayImageIconLUTImages() {
		Iterator<ScreenVolume> it  = logical.getIterator();
		int index = 0;
		
		while (it.hasNext()) {
			ScreenVolume sv = it.next();
			// Reads the raw gradient and writes the filtered copy, so repeated LUT changes are
			// applied to the original gradient rather than compounding.
			sv.lutManager.lutOp.filter(overlayImages[index], overlayImagesFiltered[index]);
			index++;
		}
	}
	
	/**
	 * Wraps all eight filtered images in fresh ImageIcon objects after refiltering; updateDisplay
	 * then hands these to its labels.
	 */
	public void updateOverlayButtonIcons() {
		updateOverlayImageIconLUTImages();
		
		for (int ctr = 0; ctr < 8; ctr++) {
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}
	}
	
	
	// set/get methods
	
	public void setLogical(Logical aLogical) {
		// Only swaps the reference; the strip, swatch, hide item and options button stay as they
		// were until updateDisplay and updateHideButton are called.
		logical = aLogical;
	}
	
	public Logical getLogical() {
		return logical;
	}
	
	
	// color chooser handler methods
	
	private void showColorChooser() {
		colorChooser = new JColorChooser(logical.getColor());
		// This panel is both the OK and the cancel listener; only the "OK" command changes
		// anything in actionPerformed, and the chooser is kept in a field so that branch can read
		// the picked colour.
		JDialog dialog = JColorChooser.createDialog(this, "Colors", true, colorChooser, this, this);
		
		// The dialog is modal, so this call blocks until the dialog closes.
		dialog.setVisible(true);
		dialog.dispose();
	}
	
	
	// ActionListener interface implementation
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		
		
		// color chooser commands
		if (actionCommand.equals("OK")) {
			logical.setColor(colorChooser.getColor());
			colorSwatchPanel.repaint();
			listener.logicalColorChanged(logical);
		}
		
		// popup menu actions
		
		// displays the popup menu
		else if (actionCommand.equals("show popup")) {
			showPopup();
		}
		
		// remove this logical
		else if (actionCommand.equals("Remove")) {
			// The removing flag is raised around the removal and the refresh so the listener can
			// tell these calls come from a removal, and it is lowered again afterwards.
			listener.setRemoving(true);
			listener.logicalRemoved(logical);
			listener.updateAllLogicals();
			listener.setRemoving(false);
		}
		
		// hide this logical
		else if (actionCommand.equals("Hide") || (actionCommand.equals("Show"))) {
			// Hide and Show share one branch because the item's text flips with the state; the
			// text and background are then set from the new state.
			logical.setHidden(!logical.isHidden());
			
			if (logical.isHidden()) {
				hideItem.setText("Show");
				setBackground(HIDDEN_BACKGROUND);
			} else {
				hideItem.setText("Hide");
				setBackground(ACTIVE_BACKGROUND);
			}
			
			listener.updateAllLogicals();
		}
		
		// find next
		else if (actionCommand.equals("Find Next")) {
			listener.findLogical(logical);
		}
		
		// analyze
		else if (actionCommand.equals("Analyze")) {
			listener.analyzeLogical(logical);
		}
		
		// create ROI
		else if (actionCommand.equals("Create ROI")) {
			listener.createROILogical(logical);
		}
	}
	
	
	// OtherMethods
	
	public void updateHideButton() {
		// Syncs the menu text and background to the logical's current hidden flag without toggling
		// it, e.g. after setLogical has installed a logical that is already hidden.
		if (logical.isHidden()) {
			hideItem.setText("Show");
			setBackground(HIDDEN_BACKGROUND);
		} else {
			hideItem.setText("Hide");
			setBackground(ACTIVE_BACKGROUND);
		}
	}
	
	public void showPopup() {
		// only show the popup again if more than 250 milliseconds have passed
		// since it was last canceled
		long timeSinceCancel = (new Date()).getTime() - popupTimeCanceled;
		
		// A show request within 250 ms of a cancel is ignored, so a click that cancels the open
		// popup and then asks to show it again leaves the menu closed.
		if (timeSinceCancel > 250) {
			// Shown 15 pixels right of the options button's top-left corner.
			popup.show(optionsButton, 15, 0);
		}
	}
	
	public void setOptionsButton(JButton optionsButton) {
		this.optionsButton = optionsButton;
		// Enabled only when the current logical has at least one overlay; updateDisplay reapplies
		// this after each rebuild.
		optionsButton.setEnabled(logical.getNumOverlays() > 0);
	}
	
	public JButton getOptionsButton() {
		return optionsButton;
	}
	
	
	// PopupMenuListener interface implementation
	
	@Override
	public void popupMenuCanceled(PopupMenuEvent pme) {
		// remember when the popup was canceled, see showPopup
		if (pme.getSource() == popup) {
			// Only cancels of this panel's own popup are recorded, and each one overwrites the
			// previous time.
			popupTimeCanceled = (new Date()).getTime();
		}
	}
	
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {}
	
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {}
	
	
	// additional get methods
	
	public boolean isEmptyLogical() {
		return logical.getNumOverlays() == 0;
	}
	
	public boolean contains(ScreenVolume sv) {
		return logical.contains(sv);
	}
}
