/*
 * Shows one Logical as a row of "{ icons } = swatch" inside a fixed-size bevelled panel, with a
 * popup menu and a colour chooser for acting on it. Each icon is a grey ramp drawn once into an
 * ARGB image. On every updateDisplay, that ramp is pushed through the matching overlay's
 * lookup-table filter, so the icon shows that overlay's colour map. Menu choices, colour changes
 * and removal go to a LogicalListener, and drops are handled by the supplied TransferHandler. The
 * options button is assigned after construction, and both updateDisplay and showPopup use it.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.logical;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.volume.Volume;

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

@SuppressWarnings("serial")
public class LogicalPanel extends JPanel implements ActionListener,PopupMenuListener
{
	// Fields
	private JButton optionsButton;
	private JColorChooser colorChooser;
	private JPanel colorSwatchPanel;
	private JPanel colorSwatchPanelOut;
	private Logical logical;
	/**
	 * Time of the last popup cancel, in milliseconds; showPopup uses it to ignore a reopen request
	 * arriving within 250 ms.
	 */
	private long popupTimeCanceled;
	private final SliceViewer viewer;
	private final BufferedImage[] overlayImagesFiltered;
	private final BufferedImage[] overlayImages;
	private final ImageIcon[] overlayImageIcons;
	private final JMenuItem hideItem;
	private final JPopupMenu popup;
	private final LogicalListener listener;
	/**
	 * Each entry is the live backing int array of the matching overlayImages entry, so writing
	 * pixels here changes the unfiltered image directly.
	 */
	private final int[][] overlayData;
	private static final long serialVersionUID = 1L;
	public static final Color ACTIVE_BACKGROUND = new Color(200, 200, 200);
	public static final Color HIDDEN_BACKGROUND = new Color(175, 175, 175);
	public static final String ACTION_FIND = "Find next region";
	public static final String ACTION_REMOVE = "Remove this logical";
	public static final String ACTION_ROI = "Create ROI of region";
	public static final String ACTION_STATS = "Create stats of region";
	public static final int HEIGHT = 50;
	public static final int ICON_SIZE = 30;
	/**
	 * 50 - 24 = 26 pixels per side for the colour square.
	 */
	public static final int SWATCH_SIZE = HEIGHT - 8 * 3;
	
	// Constructors
	protected LogicalPanel(SliceViewer viewer, TransferHandler th,
			LogicalListener aListener) {
		super();
		this.listener = aListener;
		this.logical = new Logical(viewer);
		this.viewer = viewer;
		// Eight slots each hold an unfiltered ramp, a filtered copy and its icon. They are indexed
		// by the overlay's position in the logical's sorted order.
		overlayImages = new BufferedImage[8];
		overlayImagesFiltered = new BufferedImage[8];
		overlayData = new int[8][];
		overlayImageIcons = new ImageIcon[8];
		for(int ctr = 0; ctr < 8; ctr++) {
			overlayImages[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE,
					BufferedImage.TYPE_INT_ARGB);
			overlayImagesFiltered[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE,
					BufferedImage.TYPE_INT_ARGB);
			overlayData[ctr] =
					((DataBufferInt)overlayImages[ctr].getRaster().getDataBuffer()).getData();
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		} // end for
		// Must follow the buffer loop, since it writes into overlayData.
		initializeOverlayImageLUTImages();
		final JLabel label = new JLabel("Drop overlays here...");
		label.setFont(label.getFont().deriveFont(Font.ITALIC));
		popup = new JPopupMenu();
		popup.addPopupMenuListener(this);
		JMenuItem item = new JMenuItem(ACTION_FIND);
		item.addActionListener(this);
		popup.add(item);
		item = new JMenuItem(ACTION_STATS);
		item.addActionListener(this);
		popup.add(item);
		item = new JMenuItem(ACTION_ROI);
		item.addActionListener(this);
		popup.add(item);
		hideItem = new JMenuItem();
		// A fresh Logical is not hidden, so this starts as "Disable"; actionPerformed matches on
		// this text.
		hideItem.setText(logical.isHidden() ? "Enable" : "Disable");
		hideItem.addActionListener(this);
		popup.add(hideItem);
		popup.add(new JToolBar.Separator(new Dimension(0, 8)));
		item = new JMenuItem(ACTION_REMOVE);
		item.addActionListener(this);
		popup.add(item);
		// initialize the panel
		setBackground(ACTIVE_BACKGROUND);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(Box.createHorizontalGlue());
		add(label);
		add(Box.createHorizontalGlue());
		setBorder(BorderFactory.createLoweredBevelBorder());
		// Setting preferred, minimum and maximum sizes all to 340 x 50 keeps layout managers from
		// resizing the panel.
		setPreferredSize(new Dimension(340, HEIGHT));
		setMinimumSize(getPreferredSize());
		setMaximumSize(getPreferredSize());
		setTransferHandler(th);
	}
	
	// Getters
	public Logical getLogical() {
		return logical;
	}
	
	public JButton getOptionsButton() {
		return optionsButton;
	}
	
	public boolean isEmptyLogical() {
		return logical.getNumOverlays() == 0;
	}
	
	// Overrides
	@Override
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		// "OK" comes from the colour chooser dialog, which registers this panel as both its OK and
		// cancel listener. A command no branch matches, such as a cancel, leaves the state
		// untouched.
		if(actionCommand.equals("OK")) {
			// change to new color
			logical.setColor(colorChooser.getColor());
			colorSwatchPanel.repaint();
			listener.logicalColorChanged(logical);
		} else if(actionCommand.equals("show popup"))
			showPopup();
		else if(actionCommand.equals(ACTION_REMOVE)) {
			// The removing flag brackets both the removal and the refresh, so the listener can
			// tell these updates come from a removal.
			listener.setRemoving(true);
			listener.logicalRemoved(logical);
			listener.updateAllLogicals();
			listener.setRemoving(false);
		} else if(actionCommand.equals("Disable") ||
					actionCommand.equals("Enable")) {
			// toggles
			logical.setHidden(!logical.isHidden());
			if(logical.isHidden()) {
				hideItem.setText("Enable");
				this.setBackground(HIDDEN_BACKGROUND);
			} else {
				hideItem.setText("Disable");
				this.setBackground(ACTIVE_BACKGROUND);
			} // end if/else
			listener.updateAllLogicals();
		} else if(actionCommand.equals(ACTION_FIND))
			listener.findLogical(logical);
		else if(actionCommand.equals(ACTION_STATS))
			listener.analyzeLogical(logical);
		else if(actionCommand.equals(ACTION_ROI))
			listener.createROILogical(logical);
	}
	
	@Override
	public void popupMenuCanceled(PopupMenuEvent pme) {
		// Only this panel's own menu counts. The recorded time lets showPopup suppress a reopen
		// when the click that cancelled the menu also fires the options button.
		if(pme.getSource() == popup)
			popupTimeCanceled = (new Date()).getTime();
	}
	
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {}
	
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {}
	
	// Setters
	public void setLogical(Logical aLogical) {
		// Does not rebuild the icons, swatch or hide item; updateDisplay and updateHideButton
		// refresh those.
		this.logical = aLogical;
	}
	
	public void setOptionsButton(JButton optionsButton) {
		this.optionsButton = optionsButton;
		// Requires a non-null button, which stays disabled while the logical has no overlays.
		optionsButton.setEnabled(logical.getNumOverlays() > 0);
	}
	
	// Other Methods
	protected boolean contains(Volume sv) {
		return logical.contains(sv);
	}
	
	protected boolean hasActiveLogical() {
		return logical.getNumOverlays() > 0;
	}
	
	/**
	 * Rebuilds every child from scratch, so it can follow any change to the logical. The icons are
	 * refiltered first so the labels built below receive the new ImageIcon objects.
	 */
	protected void updateDisplay() {
		updateOverlayButtonIcons();
		removeAll();
		// creates label to separate logical from swatch
		JLabel label = new JLabel(" = ");
		label.setFont(label.getFont().deriveFont(20.0F).deriveFont(Font.BOLD));
		// panel with background color same as logical color
		colorSwatchPanel = new JPanel() {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Rebuilding from red, green and blue drops any alpha in the chosen colour, so the
				// swatch is always painted opaque.
				g.setColor(new Color(logical.getColor().getRed(), logical.getColor().getGreen(),
						logical.getColor().getBlue()));
				g.fillRect(0, 0, SWATCH_SIZE, SWATCH_SIZE);
			} // end paintComponent(Graphics)
		};// end colorSwatchPanel
		colorSwatchPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		colorSwatchPanel.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
		colorSwatchPanel.setMaximumSize(colorSwatchPanel.getPreferredSize());
		colorSwatchPanel.setMinimumSize(colorSwatchPanel.getPreferredSize());
		// panel for color swatch with border
		colorSwatchPanelOut = new JPanel(new BorderLayout());
		colorSwatchPanelOut.add(colorSwatchPanel, BorderLayout.CENTER);
		colorSwatchPanelOut.setBorder(BorderFactory.createEtchedBorder());
		colorSwatchPanelOut.setPreferredSize(new Dimension(SWATCH_SIZE + 5, SWATCH_SIZE + 5));
		colorSwatchPanelOut.setMaximumSize(colorSwatchPanelOut.getPreferredSize());
		colorSwatchPanelOut.setMinimumSize(colorSwatchPanelOut.getPreferredSize());
		// The pressed and released handlers give the swatch a button-like bevel, and the chooser
		// opens on release.
		colorSwatchPanelOut.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				colorSwatchPanelOut.setBorder(BorderFactory.createLoweredBevelBorder());
			} // end mousePressed(MouseEvent)
			
			@Override
			public void mouseReleased(MouseEvent me) {
				colorSwatchPanelOut.setBorder(BorderFactory.createEtchedBorder());
				showColorChooser();
			} // end mouseReleased(MouseEvent)
		}); // end addMouseListener(MouseAdapter)
		// add all the components with spacers
		add(Box.createHorizontalStrut(6));
		add(Box.createHorizontalGlue());
		JLabel startLabel = new JLabel("{ ");
		startLabel.setFont(startLabel.getFont().deriveFont(20.0F).deriveFont(Font.BOLD));
		add(startLabel);
		Iterator<Volume> it = logical.getIterator();
		// adds all the overlays in the logical panel
		for(int index = 0; it.hasNext();) {
			if(index != 0)
				add(Box.createHorizontalStrut(4));
			Volume sv = it.next();
			JLabel logicalLabel = new JLabel(overlayImageIcons[index]);
			logicalLabel.setToolTipText(sv.toString());
			// add label to the logical panel
			add(logicalLabel);
			index++;
		} // end for
			// ends brace
		JLabel endLabel = new JLabel(" }");
		endLabel.setFont(endLabel.getFont().deriveFont(20.0F).deriveFont(Font.BOLD));
		add(endLabel);
		add(Box.createHorizontalGlue());
		add(label);
		add(colorSwatchPanelOut);
		add(Box.createHorizontalStrut(6));
		// Uses optionsButton, so setOptionsButton must have run before the first update.
		optionsButton.setEnabled(logical.getNumOverlays() > 0);
		validate();
		repaint();
	}
	
	protected void updateHideButton() {
		if(logical.isHidden()) {
			hideItem.setText("Enable");
			this.setBackground(HIDDEN_BACKGROUND);
		} else {
			hideItem.setText("Disable");
			this.setBackground(ACTIVE_BACKGROUND);
		} // end if/else
	}
	
	private void initializeOverlayImageLUTImages() {
		// Each column x gets grey level round(x * 255 / 30) in all four bytes, alpha included, so
		// the ramp fades from transparent to nearly opaque. For example, x = 10 gives 85 and the
		// pixel 0x55555555, and the last column, x = 29, reaches 247 rather than 255.
		double ratio = 255.0 / ICON_SIZE;
		int value = 0;
		for(int ctrOvly = 0; ctrOvly < 8; ctrOvly++)
			for(int ctr = 0; ctr < ICON_SIZE; ctr++)
				for(int ctrIn = 0; ctrIn < ICON_SIZE; ctrIn++) {
					value = (int)(ctrIn * ratio + 0.5);
					overlayData[ctrOvly][ctr * ICON_SIZE + ctrIn] =
							value | (value << 8) | (value << 16) | (value << 24);
				} // end for for for
	}
	
	private void showColorChooser() {
		colorChooser = new JColorChooser(logical.getColor());
		// builds a new dialog
		JDialog dialog = JColorChooser.createDialog(this, "Colors", true, colorChooser, this, this);
		dialog.setVisible(true);
		dialog.dispose();
	}
	
	private void showPopup() {
		// Skips opening when the menu was cancelled less than 250 ms ago, so clicking the options
		// button while the menu is open closes it instead of reopening it. The menu appears at the
		// button's right edge.
		long timeSinceCancel = (new Date()).getTime() - popupTimeCanceled;
		// only show if the popup was not canceled within the last quarter second
		if(timeSinceCancel > 250)
			popup.show(optionsButton, optionsButton.getPreferredSize().width, 0);
	}
	
	private void updateOverlayButtonIcons() {
		updateOverlayImageIconLUTImages();
		// New ImageIcon wrappers are made for all eight slots after filtering, and updateDisplay
		// hands these to fresh labels.
		for(int ctr = 0; ctr < 8; ctr++)
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
	}
	
	private void updateOverlayImageIconLUTImages() {
		Iterator<Volume> it = logical.getIterator();
		ScreenVolume sv;
		for(int index = 0; it.hasNext();) {
			// Looks up the viewer's screen overlay for each volume and runs its lookup-table op
			// from the grey ramp into the filtered image at the same position. Slots past the
			// overlay count keep their previous contents.
			sv = viewer.findOverlay(it.next());
			sv.getLookupTableManager().getOp().filter(overlayImages[index],
					overlayImagesFiltered[index]);
			index++;
		} // end for
	}
}
