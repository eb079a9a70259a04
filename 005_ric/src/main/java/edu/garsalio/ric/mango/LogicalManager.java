/*
 * Lets the user build logical overlays from the viewer's loaded overlays and shows them as a list
 * of panels in a window. The top row holds one draggable icon per overlay, drawn by filtering a
 * gray ramp through that overlay's LUT; dragging an icon onto a LogicalPanel adds the overlay to
 * that panel's logical. The Vector of panels is the shared state: nearly every change edits it and
 * then calls updateLogicalPanels, which rebuilds the scroll list, resets overlay logical flags and
 * refreshes the allLogicals snapshot that getColorOfVoxel reads. The window also listens to the
 * overlay manager, its overlays and the logicals, so that added or removed overlays and removed
 * logicals rebuild the buttons and panels.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.CombinationGenerator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

/**
 * Allows the user to create, manage, and view logical overlays.
 */
public class LogicalManager extends JFrame implements ViewerAssociated, LogicalListener, OverlayManagerListener, OverlayListener, ActionListener {
	
	private final MangoExecutive mango;
	private final MangoSliceViewer viewer;
	
	/**
	 * Icon slots are indexed by overlay stack position and sized for eight overlays, the same size
	 * as the image, data and filtered arrays.
	 */
	private final ImageIcon[] overlayImageIcons;
	private final JPanel buttonPanel, mainPanel, controlPanel, mainLogicalPanel;
	private final JScrollPane scroller;
	private final JButton hideAllButton;	
	/**
	 * Ordered list of panels; it is the source for allLogicals, the scroll list and all bulk
	 * enable, disable, remove and generate actions.
	 */
	private final Vector<LogicalPanel> logicalPanels = new Vector<>(); 
	/**
	 * Snapshot of every panel's logical, rebuilt on each updateLogicalPanels; read by
	 * getColorOfVoxel.
	 */
	private Logical[] allLogicals;
	/**
	 * overlayImages holds the unfiltered gray ramps and overlayImagesFiltered receives their
	 * LUT-filtered copies, which back the icons.
	 */
	private final BufferedImage[] overlayImages, overlayImagesFiltered;
	/**
	 * Window size captured on first display; componentResized uses it to lock the width and set a
	 * minimum height.
	 */
	private Dimension startSize;
	/**
	 * Each row aliases the int pixel array of the matching overlayImages entry, so writes here
	 * change those images directly.
	 */
	private final int[][] overlayData;
	/**
	 * draggingIndex holds the stack position of the icon last pressed and is exposed through
	 * getDraggingIndex.
	 */
	private int numOverlays, draggingIndex;
	/**
	 * isGeneratingAll and isRemoving suppress pack() in updateLogicalPanels during bulk changes,
	 * so the window is not resized once per panel.
	 */
	private boolean hasBeenDisplayed, isGeneratingAll, isRemoving;
	
	public static final int WIDTH = 350;
	public static final int RESET_HEIGHT = 450;
	/**
	 * Panel count above which setRemoving first tries resetSize instead of rebuilding and packing.
	 */
	public static final int NUM_MAX_DISPLAY_PORT = 5;
	public static final int ICON_SIZE = 30;
	public static final int GAP = 2;
	public static final Color BACKGROUND = Color.LIGHT_GRAY;
	public static final String NAME = "Create Logicals";
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor that initializes the panels.
	 * 
	 * @param parent
	 * @param aViewer
	 */
	public LogicalManager(MangoExecutive parent, MangoSliceViewer aViewer) {
		// The ramps are written before any LUT filtering, and one empty panel is added before
		// updateLogicals so the user has a drop target.
		mango = parent;
		viewer = aViewer; viewer.getOverlayManager().addListener(this);
		overlayImages = new BufferedImage[8];
		overlayImagesFiltered = new BufferedImage[8];
		overlayData = new int[8][];
		overlayImageIcons = new ImageIcon[8];
		for (int ctr = 0; ctr < 8; ctr++) {
			overlayImages[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			overlayImagesFiltered[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			// The cast holds because TYPE_INT_ARGB images store their pixels in a DataBufferInt.
			overlayData[ctr] = ((DataBufferInt) overlayImages[ctr].getRaster().getDataBuffer()).getData();
			// The icon wraps the filtered image, so later filtering into that image changes what
			// the icon shows.
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}
		initializeOverlayImageLUTImages();
		buttonPanel = new JPanel(); buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setPreferredSize(new Dimension(WIDTH, 70));
		buttonPanel.setMinimumSize(buttonPanel.getPreferredSize()); 
		buttonPanel.setMaximumSize(buttonPanel.getPreferredSize());
		buttonPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Drag and drop to create a logical overlay"));
		controlPanel = new JPanel(); controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		JButton addAllButton = new JButton("Generate All"); addAllButton.addActionListener(this); addAllButton.setFocusable(false);
		hideAllButton = new JButton("Disable All"); hideAllButton.addActionListener(this); hideAllButton.setFocusable(false);
		JButton clearAllButton = new JButton("Remove All"); clearAllButton.addActionListener(this); clearAllButton.setFocusable(false);
		controlPanel.add(Box.createHorizontalGlue()); controlPanel.add(addAllButton); 
		controlPanel.add(Box.createHorizontalGlue()); controlPanel.add(clearAllButton); 
		controlPanel.add(Box.createHorizontalGlue()); 
		mainLogicalPanel = new JPanel(); mainLogicalPanel.setLayout(new BoxLayout(mainLogicalPanel, BoxLayout.Y_AXIS));
		scroller = new JScrollPane(mainLogicalPanel); scroller.setBorder(null);
		// Each logical row is 50 pixels high plus GAP, so the scroller starts sized for exactly
		// one row.
		scroller.setMaximumSize(new Dimension(WIDTH, 50+GAP)); 
		scroller.setMinimumSize(new Dimension(WIDTH, 50+GAP)); 
		mainPanel = new JPanel(); mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(buttonPanel); mainPanel.add(Box.createVerticalStrut(8)); mainPanel.add(scroller); mainPanel.add(Box.createVerticalStrut(8)); 
		mainPanel.add(Box.createVerticalGlue()); mainPanel.add(controlPanel);
		JPanel mainPanelOut = new JPanel(new BorderLayout()); mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		mainPanelOut.add(mainPanel, BorderLayout.CENTER);
		setTitle("Create Logicals: "+viewer.getImageTitle());
		setBackground(mango.getPanelOutsideColor()); setResizable(true);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE); setIconImage(Constants.APP_ICON.getImage()); setVisible(false);
		KeyEventManager.addSource(this);
		addLogicalPanel(); updateLogicals();
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent ce) {
				// Width is held at startSize and height never drops below it. The list is rebuilt
				// once the scroller reaches 90% of its maximum; with five panels the maximum is
				// 5*52=260, so the rebuild starts at 234.
				if (startSize != null) {
					setSize(startSize.width, Math.max(startSize.height, getSize().height));
					if (scroller.getSize().height >= scroller.getMaximumSize().height-(scroller.getMaximumSize().height*.1)) updateLogicalPanels();
				}
			}
		});		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent we) {
				repaint();
			}
		});		
		getContentPane().add(mainPanelOut, BorderLayout.CENTER);
	}
	
	/**
	 * Adds a logical panel to the set of panels.
	 * 
	 * @return
	 */
	public LogicalPanel addLogicalPanel() {
		// The options button uses the "show popup" command and sends it to the new panel itself,
		// not to this window.
		LogicalPanel logicalPanel = new LogicalPanel(new LogicalTransferHandler(this), this);
		JButton optionsButton = new JButton("\u27A7"); optionsButton.setFocusable(false);
		optionsButton.setPreferredSize(new Dimension(17, 50)); optionsButton.setMargin(new Insets(0, 0, 0, 0));
		optionsButton.setMinimumSize(optionsButton.getPreferredSize()); optionsButton.setMaximumSize(optionsButton.getPreferredSize());
		optionsButton.setActionCommand("show popup"); optionsButton.addActionListener(logicalPanel);
		logicalPanel.setOptionsButton(optionsButton);
		logicalPanels.add(logicalPanel);
		// Every add rebuilds the whole list and resets the hide button text, so bulk adds repeat
		// this work once per panel.
		updateLogicalPanels();
		updateHideButton();
		return logicalPanel;
	}
	
	private void updateLogicalPanels() {
		int numPanels = logicalPanels.size();
		// Flags are cleared on all overlays before each logical sets its own, so overlays no
		// longer in any logical end up unflagged; reversing the order would wipe the new flags.
		mainLogicalPanel.removeAll(); clearOverlayLogicalFlags();
		allLogicals = new Logical[numPanels];
		for (int ctr = 0; ctr < numPanels; ctr++) {
			JPanel addLogicalPanel = new JPanel(); 
			addLogicalPanel.setLayout(new BoxLayout(addLogicalPanel, BoxLayout.X_AXIS));
			LogicalPanel logicalPanel = logicalPanels.get(ctr);
			allLogicals[ctr] = logicalPanel.getLogical(); allLogicals[ctr].setLogicalFlags();
			addLogicalPanel.add(logicalPanel); addLogicalPanel.add(Box.createHorizontalStrut(GAP)); addLogicalPanel.add(logicalPanel.getOptionsButton()); 
			mainLogicalPanel.add(addLogicalPanel);
		}
		// Maximum height grows with the row count, e.g. 3 panels give 3*52=156 pixels; the minimum
		// stays one row.
		scroller.setMaximumSize(new Dimension(WIDTH, numPanels*(50+GAP)));
		scroller.setMinimumSize(new Dimension(WIDTH, 50+GAP));
		// pack() is skipped during generate-all and removal, leaving the size to the code that
		// finishes those actions.
		validate(); if (!isGeneratingAll && !isRemoving) pack(); repaint();
	}
	
	private void clearOverlayLogicalFlags() {
		ScreenVolume[] allOverlays = viewer.getOverlayManager().getAllOverlays();
		for (int ctr = 0; ctr < allOverlays.length; ctr++) {
			if (allOverlays[ctr] != null) allOverlays[ctr].setLogical(false);
		}
	}
	
	/**
	 * Updates the entire logical manager - use this method after major changes like new overlays being added.
	 */
	public void updateLogicals() {
		updateOverlayButtons();
		updateLogicalPanels();
	}
	
	/**
	 * Checks to see if there is an empty logical panel already present. If not, we may want to add another when finishing editing a panel.
	 * 
	 * @return boolean - True if has at least one empty logical.
	 */
	public boolean hasEmptyLogical() {
		// Returns on the first empty panel found; an empty list gives false.
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			if (logicalPanels.get(ctr).isEmptyLogical()) return true;
		}
		return false;
	}
	
	/**
	 * Indicates whether any logical panel contains a logical.
	 * 
	 * @return boolean - True if at least one logical panel is not empty.
	 */
	public boolean hasLogicals() {
		// Returns on the first non-empty panel; with no panels it returns false.
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			if (!logicalPanels.get(ctr).isEmptyLogical()) return true;
		}
		return false;
	}
	
	private void updateOverlayButtons() {
		// Icons are refreshed before labels are built, so each new label takes the freshly created
		// ImageIcon for its slot.
		updateOverlayButtonIcons(); buttonPanel.removeAll(); 
		numOverlays = viewer.getOverlayManager().getNumInStack();
		buttonPanel.add(Box.createHorizontalGlue());
		for (int ctr = 0; ctr < numOverlays; ctr++) {
			// Spacers of 6 pixels go only between icons, never before the first.
			if (ctr != 0) buttonPanel.add(Box.createHorizontalStrut(6));
			// Copies the loop index into a local the listener can capture, since the counter
			// itself changes.
			int ctrF = ctr;
			ScreenVolume sv = viewer.getOverlayManager().getOverlay(ctr);
			// The check keeps this window from being registered twice on the same overlay when
			// buttons are rebuilt.
			if (!sv.hasOverlayListener(this)) sv.addOverlayListener(this);
			JLabel label = new JLabel(overlayImageIcons[ctr]); label.setToolTipText(sv.getName());
			label.setTransferHandler(new LogicalTransferHandler(this));
			MouseListener listener = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					// Records which overlay is being dragged before the drag starts, so the drop
					// side can look up the source through getDraggingIndex.
					draggingIndex = ctrF;
					JComponent comp = (JComponent) me.getSource();
					TransferHandler handler = comp.getTransferHandler();
					handler.exportAsDrag(comp, me, TransferHandler.COPY);
				}
			};
			label.addMouseListener(listener); buttonPanel.add(label);			
		}
		// With no overlays loaded only a hint label sits between the two glue boxes.
		if (viewer.getOverlayManager().getNumInStack() == 0) {
			JLabel label = new JLabel("Load overlays to begin."); label.setFont(label.getFont().deriveFont(Font.ITALIC));
			buttonPanel.add(label);
		}
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.validate(); buttonPanel.repaint();
	}
	
	/**
	 * Fills the overlay icon images with a grayscale ramp.  These images are filtered through 
	 * each overlay's LUT to build the icons shown on the overlay buttons.
	 */
	public void initializeOverlayImageLUTImages() {
		// With ICON_SIZE 30 the step is 8.5, so column 0 gets 0 and column 29 gets
		// (int)(246.5+0.5)=247; each row repeats the same horizontal ramp.
		double ratio = (double) 255 / ICON_SIZE;
		int value=0;
		for (int ctrOvly = 0; ctrOvly < 8; ctrOvly++) {
			for (int ctr = 0; ctr < ICON_SIZE; ctr++) {
				for (int ctrIn = 0; ctrIn < ICON_SIZE; ctrIn++) {
					value = (int) (ratio * ctrIn + 0.5);
					// Alpha, red, green and blue all get the same value, so the ramp fades from
					// transparent on the left to nearly opaque white on the right.
					overlayData[ctrOvly][ctr*ICON_SIZE+ctrIn] = (value | (value << 8) | (value << 16) | (value << 24));
				}
			}
		}
	}
	
	/**
	 * Filters the icon images through the current LUT of each loaded overlay.
	 */
	public void updateOverlayImageIconLUTImages() {
		ScreenVolume[] allOverlays = viewer.getOverlayManager().getAllOverlays();
		for (int ctr = 0; ctr < 8; ctr++) {
			// Reads slots 0 to 7 of the overlay array and filters only loaded slots; the
			// unfiltered ramps are kept so each refresh starts from the same source.
			if (allOverlays[ctr] != null) allOverlays[ctr].lutManager.lutOp.filter(overlayImages[ctr], overlayImagesFiltered[ctr]);
		}		
	}
	
	/**
	 * Updates the image icons - synchronizes the icons in the logical manager with the current 
	 * LUT of the image. 
	 */
	public void updateOverlayButtonIcons() {
		updateOverlayImageIconLUTImages();
		// New ImageIcon objects are made for all eight slots; labels built earlier keep their old
		// icon objects until updateOverlayButtons runs.
		for (int ctr = 0; ctr < 8; ctr++) overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
	}
	
	private void updateLogicalManager() {
        boolean hasActiveLogicals = false;
		Iterator<LogicalPanel> it = logicalPanels.iterator();
		while (it.hasNext()) {
			LogicalPanel lp = it.next();
			// The loop ORs over every panel, so one active logical is enough to prevent
			// regeneration.
			hasActiveLogicals |= lp.hasActiveLogical();
		}
		// When no panel holds an active logical, showing the window fills it with every overlay
		// combination.
		if (!hasActiveLogicals) generateAllLogicals();
	}
	
	@Override
	public void setVisible(boolean bool) {
		if (bool) {
			// Only the first showing places the window, next to the viewer frame if there is one,
			// or centered on the applet otherwise.
			if (!hasBeenDisplayed) {
				Frame frame = viewer.getFrame();
				if (frame != null) setLocation(DisplayInfo.getNextWindowLocation(frame, getSize(), null));
				else if (mango.isApplet()) setLocation(DisplayInfo.getCenterDialogLocation((Component) mango, getSize()));
				hasBeenDisplayed = true;
			}
			enableAllLogicals(); updateLogicals();
		} else disableAllLogicals();
		super.setVisible(bool);
		if (bool) {
			// startSize is taken after super.setVisible so it reflects the laid-out window, and
			// only once.
			if (startSize == null) startSize = getSize();
			updateLogicalManager();
		}
	}
	
	@Override
	public String getDescription() {
		return NAME;
	}
	
	@Override
	public MangoSliceViewer getViewer() {
		return viewer;
	}
	
	/**
	 * Returns the frame of the logical manager.
	 * 
	 * @return JFrame - The frame of the manager.
	 */
	public JFrame getWindow() {
		return this;
	}
	
	/**
	 * Returns the vector of the logical panels.
	 * 
	 * @return Vector<LogicalPanel> - The logical panels of the manager.
	 */
	public Vector<LogicalPanel> getLogicalPanels() {
		return logicalPanels;
	}
	
	/**
	 * Returns the index of the dragging target.
	 * 
	 * @return int - The index.
	 */
	public int getDraggingIndex() {
		return draggingIndex;
	}
	
	@Override
	public void logicalRemoved(Logical log) {
		// Compares by identity and keeps the last matching index; if no panel holds this logical
		// nothing changes.
		int foundIndex = -1;
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			if (logicalPanels.get(ctr).getLogical() == log) foundIndex = ctr;
		}
		if (foundIndex != -1) {
			logicalPanels.remove(foundIndex); updateLogicals();
			viewer.updateScreenSlices(); viewer.getToolBox().updateSlider();
		}
	}	
	
	@Override
	public void logicalColorChanged(Logical log) {
		viewer.updateScreenSlices();
	}
	
	/**
	 * Finds the color of the logical whose hash code matches the given hash.
	 * 
	 * @param int hash - The hash code of the logical.
	 * 
	 * @return int - The color of the matching logical, or 0 if none matches or it is hidden.
	 */
	public int getColorOfVoxel(int hash) {
        // Matches against the allLogicals snapshot by hashCode; the last match wins, and a hidden
        // match, no match or a null snapshot all give 0.
        int color = 0;
		if (allLogicals != null) {
			for (int ctr = 0; ctr < allLogicals.length; ctr++) {
				Logical log = allLogicals[ctr];
				if (log.hashCode() == hash) {
					if (log.isHidden()) color = 0;
					else color = log.getColor().getRGB();
				}
			}
		}
		return color;
	}
	
	@Override
	public void overlayAdded(ScreenVolume vol) {
		updateOverlayButtons();
	}
	
	@Override
	public void overlayChanged(Object overlay, boolean overlaySelected) {
	}
	
	@Override
	public void overlayRemoved(Object overlay) {
		// Panels are collected first and removed afterwards, so the index loop never runs over a
		// list that shrinks under it.
		Vector<LogicalPanel> panelsToRemove = new Vector<>();
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			LogicalPanel lp = logicalPanels.get(ctr);
			// Only the list is edited here; the display is rebuilt when updateLogicals runs, as in
			// the ScreenVolume overload below.
			if (lp.contains((ScreenVolume) overlay)) panelsToRemove.add(lp);
		}
		for (int ctr = 0; ctr < panelsToRemove.size(); ctr++) {
			logicalPanels.remove(panelsToRemove.get(ctr));
		}
	}
	
	@Override
	public void overlayRemoved(ScreenVolume vol) {
		updateLogicals();
	}
	
	/**
	 * Sets an overlay to the red color.
	 * 
	 * @param sv - The overlay to set to red.
	 */
	public void setAsRed(ScreenVolume sv) {
		// Callers use index 0 for red, 1 for green and 2 for blue.
		setAsRGB(sv, 0);
	}
	
	/**
	 * Sets an overlay to the green color.
	 * 
	 * @param sv - The overlay to set to green.
	 */
	public void setAsGreen(ScreenVolume sv) {
		setAsRGB(sv, 1);
	}
	
	/**
	 * Sets an overlay to the blue color.
	 * 
	 * @param sv - The overlay to set to blue.
	 */
	public void setAsBlue(ScreenVolume sv) {
		setAsRGB(sv, 2);
	}
	
	private void setAsRGB(ScreenVolume sv, int rgbIndex) {
		Vector<LogicalPanel> panelsToRemove = new Vector<>();
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			LogicalPanel lp = logicalPanels.get(ctr);
			// Any panel already holding this color channel is dropped, so each channel belongs to
			// at most one panel.
			if (lp.getLogical().isRGB(rgbIndex)) panelsToRemove.add(lp);
		}
		for (int ctr = 0; ctr < panelsToRemove.size(); ctr++) {
			logicalPanels.remove(panelsToRemove.get(ctr));
		}
        LogicalPanel emptyPanel = null;
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			LogicalPanel lp = logicalPanels.get(ctr);
			// The overlay goes into the first empty panel; if there is none, nothing is assigned
			// and no intersections are made.
			if (lp.isEmptyLogical()) {
				emptyPanel = lp; break;
			}
		}
		if (emptyPanel != null) {
			Logical logical = emptyPanel.getLogical();
			logical.setRGB(rgbIndex); logical.addOverlay(sv);
			emptyPanel.updateDisplay();
			viewer.updateScreenSlices(); viewer.getToolBox().updateSlider();
			makeRGBIntersections();
		}
	}
	
	private void makeRGBIntersections() {
		Vector<LogicalPanel> panelsToRemove = new Vector<>();
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			LogicalPanel lp = logicalPanels.get(ctr);
			// Existing panels for which isCYMW is true are removed first, so rebuilding the mixes
			// does not leave duplicates.
			if (lp.getLogical().isCYMW()) panelsToRemove.add(lp);
		}
		for (int ctr = 0; ctr < panelsToRemove.size(); ctr++) {
			logicalPanels.remove(panelsToRemove.get(ctr));
		}
        LogicalPanel redPanel = null, greenPanel = null, bluePanel = null;
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			LogicalPanel lp = logicalPanels.get(ctr);
			// If several panels share a channel, the last one in the list is used.
			if (lp.getLogical().isRed()) redPanel = lp;
			else if (lp.getLogical().isGreen()) greenPanel = lp;
			else if (lp.getLogical().isBlue()) bluePanel = lp;
		}
		// Each mix needs both channels: red and green give yellow, green and blue give cyan, red
		// and blue give magenta, and all three give white. With only red and green set, one yellow
		// panel is added.
		if (redPanel != null && greenPanel != null) {
			LogicalPanel lp = addLogicalPanel();
			Logical logical = lp.getLogical(); logical.setAsYellow();
			// Each channel panel holds one overlay, so the first item from its iterator is the
			// overlay to combine.
			logical.addOverlay((ScreenVolume) redPanel.getLogical().getIterator().next());
			logical.addOverlay((ScreenVolume) greenPanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}
		if (bluePanel != null && greenPanel != null) {
			LogicalPanel lp = addLogicalPanel();
			Logical logical = lp.getLogical(); logical.setAsCyan();
			logical.addOverlay((ScreenVolume) greenPanel.getLogical().getIterator().next());
			logical.addOverlay((ScreenVolume) bluePanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}
		if (redPanel != null && bluePanel != null) {
			LogicalPanel lp = addLogicalPanel();
			Logical logical = lp.getLogical(); logical.setAsMagenta();
			logical.addOverlay((ScreenVolume) redPanel.getLogical().getIterator().next());
			logical.addOverlay((ScreenVolume) bluePanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}
		if (bluePanel != null && redPanel != null && greenPanel != null) {
			LogicalPanel lp = addLogicalPanel();
			Logical logical = lp.getLogical(); logical.setAsWhite();
			logical.addOverlay((ScreenVolume) redPanel.getLogical().getIterator().next());
			logical.addOverlay((ScreenVolume) bluePanel.getLogical().getIterator().next());
			logical.addOverlay((ScreenVolume) greenPanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}
		// A trailing empty panel is always kept as a drop target.
		if (!hasEmptyLogical()) addLogicalPanel();
		updateLogicals(); viewer.updateScreenSlices(); viewer.getToolBox().updateSlider();
	}
	
	private void generateAll() {
		int numCombiniationElements = 1;
		int numOverlays  = viewer.getOverlayManager().getNumInStack();
		if (numOverlays > 0) {
			ScreenVolume[] allOverlaysNulls = viewer.getOverlayManager().getAllOverlays();
			// Copies the first numOverlays slots of the overlay array, which are taken to hold the
			// loaded overlays.
			ScreenVolume[] allOverlays = new ScreenVolume[numOverlays];
			for (int ctr = 0; ctr < numOverlays; ctr++) {
				allOverlays[ctr] = allOverlaysNulls[ctr];
			}
			// Builds one panel per non-empty subset, from size 1 up to all overlays; three
			// overlays give 3+3+1=7 panels, then the empty drop target.
			for (int ctrC = numCombiniationElements; ctrC <= numOverlays; ctrC++) {
				CombinationGenerator cg = new CombinationGenerator(allOverlays.length, ctrC);
				while (cg.hasMore()) {
					int[] indices = cg.getNext();
					LogicalPanel lp = addLogicalPanel();
					Logical logical = lp.getLogical();
					for (int ctr = 0; ctr < indices.length; ctr++) logical.addOverlay(allOverlays[indices[ctr]]);
					// Each generated logical gets the color from its own deriveBestColor rather
					// than a user choice.
					logical.setColor(logical.deriveBestColor());
					lp.updateDisplay();
				}
			}
		}
		if (!hasEmptyLogical()) addLogicalPanel();
	}
	
	/**
	 * Resets the logical manager window's size.
	 * 
	 * @return boolean - True if reset is possible, which occurs only if the size is large enough.
	 */
	public boolean resetSize() {
		// Only shrinks: a window shorter than RESET_HEIGHT is left alone and false is returned.
		if (getSize().height >= RESET_HEIGHT) {
			setSize(getSize().width, RESET_HEIGHT);
			return true;
		} else return false;
	}
	
	/**
	 * Controls if we are removing.
	 * 
	 * @param bool
	 */
	public void setRemoving(boolean bool) {
		isRemoving = bool;
		if (!isRemoving) {
			// Up to five panels the list is rebuilt and packed; with more, the window is cut to
			// 450 pixels if tall enough, and is rebuilt only when it is not.
			if (logicalPanels.size() <= NUM_MAX_DISPLAY_PORT) updateLogicalPanels();
			else if (!resetSize()) updateLogicalPanels();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		// Commands are the button labels; the hide button's text switches between "Disable All"
		// and "Enable All", so the same button sends both commands.
		if (command.equals("Remove All")) removeAllLogicals();
		else if (command.equals("Generate All")) generateAllLogicals();
		else if (command.equals("Disable All")) disableAllLogicals();
		else if (command.equals("Enable All")) enableAllLogicals();
	}
	
	private void removeAllLogicals() {
		// After clearing, one empty panel is added back so a drop target always remains.
		logicalPanels.removeAllElements(); addLogicalPanel(); 
		updateLogicals(); updateAllLogicals(); viewer.getToolBox().updateSlider();
		updateHideButton();
	}
	
	private void generateAllLogicals() {
		isGeneratingAll = true;
		// Panels are cleared before generating so earlier logicals are replaced, not kept beside
		// the new ones.
		logicalPanels.removeAllElements(); generateAll(); updateAllLogicals();
		analyzeAllLogicalCombos(); viewer.getToolBox().updateSlider();
		// Setting the height to 500 first makes resetSize always succeed, leaving the window 450
		// pixels high.
		setSize(getSize().width, 500); resetSize();
		isGeneratingAll = false;
	}
	
	private void enableAllLogicals() {
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			LogicalPanel lp = logicalPanels.get(ctr);
			// The button text is only set inside the loop, so with no panels it keeps its current
			// label.
			lp.getLogical().setHidden(false); hideAllButton.setText("Disable All");
			lp.updateHideButton();
		}
		updateAllLogicals();
	}
	
	private void disableAllLogicals() {
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			LogicalPanel lp = logicalPanels.get(ctr);
			lp.getLogical().setHidden(true); hideAllButton.setText("Enable All");
			lp.updateHideButton();
		}
		updateAllLogicals();
	}
	
	private void updateHideButton() {
		boolean hasNonHidden = false, found = false;
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			// Panels with no overlays are skipped; "Enable All" is shown only when at least one
			// logical has overlays and every such logical is hidden.
			if (logicalPanels.get(ctr).getLogical().getNumOverlays() > 0) {
				found = true;
				if (!logicalPanels.get(ctr).getLogical().isHidden()) {
					hasNonHidden = true; break;
				}
			}
		}
		if (!hasNonHidden && found) hideAllButton.setText("Enable All");
		else hideAllButton.setText("Disable All");
	}
	
	/**
	 * Finds the next occurrence of a logical.
	 * 
	 * @param Logical log - The logical to find.
	 */
	public void findLogical(Logical log) {
        // A new LogicalOperations is made on each call, so no search position is kept in this
        // class between calls.
        LogicalOperations ops = new LogicalOperations(viewer);
		ops.findNext(log);
	}	
	
	/**
	 * Analyzes the logical.
	 * 
	 * @param Logical log - The logical to check.
	 */
	public void analyzeLogical(Logical log) {
		LogicalOperations ops = new LogicalOperations(viewer);
		ops.analyze(log);
	}	
	
	/**
	 * Generates an ROI from a logical.
	 * 
	 * @param Logical log - The logical to use to generate the ROI.
	 */
	public void createROILogical(Logical log) {
		// In VOI mode the ROI is made without a slice; otherwise it uses the viewer's current main
		// slice and direction.
		if (viewer.isVOIMode()) viewer.getROIManager().makeLogicalROI(log);
		else viewer.getROIManager().makeLogicalROI(log, viewer.getMainSliceNumber(), viewer.getMainSliceDirection());
	}
	
	/**
	 * Updates the viewer's slices, surface and surface menu for all logicals, then the hide button.
	 */
	public void updateAllLogicals() {
		viewer.updateScreenSlices(); viewer.updateSurface();
		viewer.updateSurfaceColors(); viewer.updateSurfaceMenu();
		// The hide button is updated last so its label matches the hidden state set by the caller.
		viewer.repaint(); updateHideButton();
	}
	
	/**
	 * Analyzes all logical combinations.
	 */
	public void analyzeAllLogicalCombos() {
		Vector<Logical> logicalsToAnalyze = new Vector<>();
		Iterator<LogicalPanel> it = logicalPanels.iterator();
		while (it.hasNext()) {
			LogicalPanel lp = it.next();
			// Only logicals combining more than one overlay are analyzed; single-overlay and empty
			// logicals are skipped.
			if (lp.getLogical().getNumOverlays() > 1) logicalsToAnalyze.add(lp.getLogical());
		}
		LogicalOperations ops = new LogicalOperations(viewer);
		ops.analyzeAll(logicalsToAnalyze);
	}
	
	/**
	 * Returns true if there are no displayed logicals for all panels, even if logicals are created but hidden.
	 * 
	 * @return boolean - True if no displayed logicals found.
	 */
	public boolean allLogicalHidden() {
		for (int ctr = 0; ctr < logicalPanels.size(); ctr++) {
			LogicalPanel lp = logicalPanels.get(ctr);
			// Empty logicals are ignored, so a list of only empty panels, or no panels at all,
			// gives true.
			if (lp.getLogical().getNumOverlays() > 0 && !lp.getLogical().isHidden()) return false;
		}
		return true;
	}
	
}
