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
 * User may add/edit logicals. Makes all possible combinations of multiple logicals and preserves
 * as many single overlays as possible. Logical information is stored as objects. Retrieving a voxel color
 * of a slice is the responsibility of the logical manager.
 * 
 * 
 */

public class LogicalManager extends JFrame implements ViewerAssociated, LogicalListener, OverlayManagerListener, OverlayListener, ActionListener{
	
	// dynamic elements
	private MangoExecutive mango;
	private MangoSliceViewer viewer;
	private ImageIcon overlayImageIcons[];
	private JPanel buttonPanel;
	private JPanel mainPanel;
	private JPanel controlPanel;
	private JPanel mainLogicalPanel;
	private JScrollPane scroller;
	private JButton hideAllButton;
	private Vector<LogicalPanel> logicalPanels = new Vector<LogicalPanel>();
	private Logical allLogicals[];
	private BufferedImage overlayImages[];
	private BufferedImage overlayImagesFiltered[];
	private Dimension startSize;
	private int overlayData[][];
	private int numOverlays;
	private int draggingIndex;
	private boolean hasBeenDisplayed;
	private boolean isGeneratingAll;
	private boolean isRemoving;
	
	// final static	
	public final static int WIDTH = 350;  
	public final static int RESET_HEIGHT = 450;
	public final static int NUM_MAX_DISPLAY_PORT = 5;
	public final static int ICON_SIZE = 30; 
	public final static int GAP = 2;
	public final static Color BACKGROUND = Color.LIGHT_GRAY; 
	public static final String NAME = "Logical Overlays";
    private static final long serialVersionUID = 1L;
	
	/**
	 * Basic Constructor.
	 * @param parent the executive
	 * @param aViewer the viewer
	 */
	public LogicalManager(MangoExecutive parent, MangoSliceViewer aViewer){
		
		this.mango = parent;
		viewer = aViewer;
		viewer.getOverlayManager().addListener(this);
		
		// init overlayImages
		overlayImages = new BufferedImage[8];
		// Each of the 8 overlay slots has a raw ramp image and a LUT-filtered copy. The icons show
		// the filtered copy.
		overlayImagesFiltered = new BufferedImage[8];
		overlayData = new int[8][];
		overlayImageIcons = new ImageIcon[8];
		
		for(int ctr=0; ctr<8; ctr++){
			overlayImages[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			overlayImagesFiltered[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			// overlayData is the live backing array of overlayImages, so writing into it changes
			// those image pixels directly. The ramp code depends on this.
			overlayData[ctr] =  ((DataBufferInt) overlayImages[ctr].getRaster().getDataBuffer()).getData();
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}
		
		initializeOverlayImageLUTImages();
		
		// button panel
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		
		buttonPanel.setPreferredSize(new Dimension(WIDTH,70));
		buttonPanel.setMinimumSize(buttonPanel.getPreferredSize());
		buttonPanel.setMaximumSize(buttonPanel.getPreferredSize());
		buttonPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Drag and drop to create a logical overlay"));
		
		controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		
		JButton addAllButton = new JButton("Generate All");
		addAllButton.addActionListener(this);
		addAllButton.setFocusable(false);
		
		hideAllButton = new JButton("Hide All");
		hideAllButton.addActionListener(this);
		hideAllButton.setFocusable(false);
		
		JButton clearAllButton = new JButton("Remove All");
		clearAllButton.addActionListener(this);
		clearAllButton.setFocusable(false);
		
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(addAllButton);
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(hideAllButton);
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(clearAllButton);
		controlPanel.add(Box.createHorizontalGlue());
		
		mainLogicalPanel = new JPanel();
		mainLogicalPanel.setLayout(new BoxLayout(mainLogicalPanel, BoxLayout.Y_AXIS));
		
		scroller = new JScrollPane(mainLogicalPanel);
		scroller.setBorder(null);
		scroller.setMaximumSize(new Dimension(WIDTH, 52));
		scroller.setMinimumSize(new Dimension(WIDTH, 52));
		
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		mainPanel.add(buttonPanel);
		mainPanel.add(Box.createVerticalStrut(8));
		mainPanel.add(scroller);
		mainPanel.add(Box.createVerticalStrut(8));
		mainPanel.add(Box.createVerticalGlue());
		mainPanel.add(controlPanel);
		
		JPanel mainPanelOut = new JPanel(new BorderLayout());
		mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
		mainPanelOut.add(mainPanel, BorderLayout.CENTER);
		
		setTitle(NAME+": "+viewer.getImageTitle());
		setBackground(mango.getPanelOutsideColor());
		setResizable(true);
		// Closing only hides the window, so logicals survive being closed and reopened.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setIconImage(Constants.APP_ICON.getImage());
		setVisible(false);
		
		KeyEventManager.addSource(this);
		
		addLogicalPanel();
		updateLogicals();
		
		addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent ce){
				// startSize stays null until the first show. After that, the width is locked and
				// the height can never drop below the first shown height.
				if(startSize != null){
					setSize(startSize.width, Math.max(startSize.height, getSize().height));
					// Panels are rebuilt once the scroller reaches 90% of its maximum. For
					// example, with 3 panels the maximum is 156 and the threshold is 140.4.
					if(scroller.getSize().height >= scroller.getMaximumSize().height - scroller.getMaximumSize().height*.1) updateLogicalPanels();
				}
			}
		});
		
		addWindowListener(new WindowAdapter(){
			public void windowActivated(WindowEvent we){
				repaint();
			}
		});
		
		getContentPane().add(mainPanelOut, BorderLayout.CENTER);
	}
	
	/**
	 * @return the new logical panel
	 */
	public LogicalPanel addLogicalPanel(){
		
		LogicalPanel logicalPanel = new LogicalPanel(new LogicalTransferHandler(this), this);
		
		JButton optionsButton = new JButton("\u27a7");
		optionsButton.setFocusable(false);
		
		optionsButton.setPreferredSize(new Dimension(15,50));
		optionsButton.setMargin(new Insets(0,0,0,0));
		optionsButton.setMinimumSize(optionsButton.getPreferredSize());
		optionsButton.setMaximumSize(optionsButton.getPreferredSize());
		
		optionsButton.setActionCommand("show popup");
		optionsButton.addActionListener(logicalPanel);
		logicalPanel.setOptionsButton(optionsButton);
		
		logicalPanels.add(logicalPanel);
		updateLogicalPanels();
		updateHideButton();
		
		return logicalPanel;
	}
	
	/**
	 * Updates the panels that display the logicals.
	 */
	private void updateLogicalPanels(){
		
		int numPanels = logicalPanels.size();
		
		mainLogicalPanel.removeAll();
		// Every overlay's logical flag is cleared before the loop below sets it again for each
		// logical. Clearing after the loop would wipe flags that are still valid.
		clearOverlayLogicalFlags();
		
		// getColorOfVoxel reads this array, not logicalPanels. Any change to logicalPanels shows
		// up in voxel colors only after this method runs.
		allLogicals = new Logical[numPanels];
		
		// main
		for(int ctr=0; ctr<numPanels; ctr++){
			
			JPanel addLogicalPanel = new JPanel();
			addLogicalPanel.setLayout(new BoxLayout(addLogicalPanel, BoxLayout.X_AXIS));
			
			LogicalPanel logicalPanel = logicalPanels.get(ctr);
			allLogicals[ctr] = logicalPanel.getLogical();
			allLogicals[ctr].setLogicalFlags();
			addLogicalPanel.add(logicalPanel);
			addLogicalPanel.add(Box.createHorizontalStrut(GAP));
			addLogicalPanel.add(logicalPanel.getOptionsButton());
		
			mainLogicalPanel.add(addLogicalPanel);
		}
		
		// Each logical row gets 52 pixels, so the scroller's maximum height grows with the panel
		// count, while its minimum stays one row.
		scroller.setMaximumSize(new Dimension(WIDTH, 52*numPanels));
		scroller.setMinimumSize(new Dimension(WIDTH, 52));
		
		validate();
		// pack() is skipped during Generate All and during removal so the window does not resize
		// once per added or removed panel. Those paths size the window themselves.
		if(!isGeneratingAll && !isRemoving) pack();
		repaint();
	}
	
	/**
	 * Clears information about the Logical flags in the overlays.
	 */
	private void clearOverlayLogicalFlags(){
		
		ScreenVolume allOverlays[] = viewer.getOverlayManager().getAllOverlays();
		
		for(int ctr=0; ctr<allOverlays.length; ctr++){
			if(allOverlays[ctr] != null) allOverlays[ctr].setLogical(false);
		}
	}
	
	/**
	 * Updates the buttons and the logical panels.
	 */
	public void updateLogicals(){
		updateOverlayButtons();
		updateLogicalPanels();
	}
	
	/**
	 * @return true if there is a logical panel with no Overlay.
	 */
	public boolean hasEmptyLogical(){
		for(int ctr=0; ctr<logicalPanels.size(); ctr++){
			if(logicalPanels.get(ctr).isEmptyLogical()) return true;
		}
		
		return false;
	}
	
	/** 
	 * @return true if there is at least one logical with an Overlay.
	 */
	public boolean hasLogicals(){
		for(int ctr=0; ctr<logicalPanels.size(); ctr++){
			if(!logicalPanels.get(ctr).isEmptyLogical()) return true;
		}
		
		return false;
	}
	
	/**
	 * Update buttons to reflect Overlays in ViewerFrame.
	 */
	private void updateOverlayButtons(){
		
		// Icons are rebuilt first so the labels created below pick up the current LUT-filtered
		// images.
		updateOverlayButtonIcons();
		
		buttonPanel.removeAll();
		numOverlays = viewer.getOverlayManager().getNumInStack();
		buttonPanel.add(Box.createHorizontalGlue());
			
		for(int ctr=0; ctr<numOverlays; ctr++){
			if(ctr != 0) buttonPanel.add(Box.createHorizontalStrut(GAP*3));
			// draggingIndex is set on press, before the drag starts, so the transfer handler can
			// read it through getDraggingIndex.
			final int ctrF = ctr;
			ScreenVolume sv = viewer.getOverlayManager().getOverlay(ctr);
			
			// updateOverlayButtons runs repeatedly, so this check keeps the listener from being
			// registered more than once per overlay.
			if(!sv.hasOverlayListener(this)){
				sv.addOverlayListener(this);
			}
			
			JLabel label = new JLabel(overlayImageIcons[ctr]);
			label.setToolTipText(sv.getName());
			label.setTransferHandler(new LogicalTransferHandler(this));
			
			MouseListener listener = new MouseAdapter() {
	            public void mousePressed(MouseEvent me) {
	            	draggingIndex = ctrF;
	                JComponent comp = (JComponent)me.getSource();
	                TransferHandler handler = comp.getTransferHandler();
	                handler.exportAsDrag(comp, me, TransferHandler.COPY);
	            }
	        };
	        
	        label.addMouseListener(listener);
			buttonPanel.add(label);
		}
		
		// With no overlays loaded, a hint label takes the place of the buttons.
		if(viewer.getOverlayManager().getNumInStack() == 0){
			JLabel label = new JLabel("Load overlays to begin.");
			label.setFont(label.getFont().deriveFont(Font.ITALIC));
			buttonPanel.add(label);
		}
		
		buttonPanel.add(Box.createHorizontalGlue());
		
		buttonPanel.validate();
		buttonPanel.repaint();
	}
	
	/**
	 * Fills the overlay icon images with a grayscale ramp.
	 */
	public void initializeOverlayImageLUTImages() {
		
		// The ramp runs across each icon's width and is packed into all four channels, so alpha
		// equals gray. With ratio 8.5, column 0 gives 0 (fully transparent), column 10 gives 85
		// (0x55555555) and column 29 gives 247. The ramp never reaches 255 because the ratio
		// divides by 30, not by ICON_SIZE.
		double ratio = (255.0/30.0);
		int value = 0;
		
		for (int ctrOvly = 0;ctrOvly < 8;ctrOvly++) {
			for (int ctr = 0;ctr < ICON_SIZE;ctr++) {
				for (int ctrIn = 0;ctrIn < ICON_SIZE;ctrIn++) {
					value = (int) (ratio*ctrIn + 0.5);
					overlayData[ctrOvly][ctr*ICON_SIZE+ctrIn] = value | (value << 8) | (value << 16) | (value << 24);
				}
			}
		}
	}
	
	/**
	 * Applies each overlay's LUT to its icon image.
	 */
	public void updateOverlayImageIconLUTImages() {
		
		ScreenVolume allOverlays[] = viewer.getOverlayManager().getAllOverlays();
	
		// The loop indexes slots 0 to 7, so getAllOverlays must return at least 8 entries. Empty
		// slots are null and are skipped.
		for (int ctr = 0; ctr < 8; ctr++) {
			if(allOverlays[ctr] != null) allOverlays[ctr].lutManager.lutOp.filter(overlayImages[ctr], overlayImagesFiltered[ctr]);
		}
	}
	
	/**
	 * Update Overlay Button Images, including LUTs
	 */
	public void updateOverlayButtonIcons() {
		
		updateOverlayImageIconLUTImages();
	
		for (int ctr = 0; ctr < 8; ctr++) {
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}
	}
	
	/**
	 * Set the visibility
	 * @param aFlag true if visible
	 */
	public void setVisible(boolean aFlag){
		
		if(aFlag){
			
			// set location
			if(!hasBeenDisplayed){
				Frame frame = viewer.getFrame();
					
				if(frame != null){
					setLocation(DisplayInfo.getNextWindowLocation(frame, getSize(), null));
				}else if(mango.isApplet()){
					setLocation(DisplayInfo.getCenterDialogLocation((Component)mango, getSize()));
				}
					
				hasBeenDisplayed = true;
			}
		
			// Buttons and panels are refreshed before showing, because overlays may have changed
			// while the window was hidden.
			updateLogicals();
		}
		
		super.setVisible(aFlag);
		// The size is captured after super.setVisible so the realized size is recorded, and only
		// on the first show.
		if(aFlag && startSize == null) startSize = getSize();
	}
	
	/**
	 * @return the description
	 */ 
	public String getDescription(){
		return NAME;
	}
	
	/**
	 * @return the viewer associate with this tool
	 */
	public MangoSliceViewer getViewer(){ 
		return viewer;
	}
	
	/**
	 * @return the window (this)
	 */
	public JFrame getWindow(){ 
		return this;
	}
	
	/** 
 	 * @return the logical panels
 	 */
	public Vector<LogicalPanel> getLogicalPanels(){
		return logicalPanels;
	}
	
	/**
	 * @return the index of the dragged ScreenVolume
	 */
	public int getDraggingIndex(){
		return draggingIndex;
	}
	
	/**
	 * Notify of a logical removal.
	 */
	public void logicalRemoved(Logical log){
		
		int foundIndex = -1;
		
		for(int ctr=0; ctr<logicalPanels.size(); ctr++){
			// Logicals are compared by identity. If the same logical were in several panels, only
			// the last match would be removed.
			if(logicalPanels.get(ctr).getLogical() == log) foundIndex = ctr;
		}
		
		if(foundIndex != -1){
			
			logicalPanels.remove(foundIndex);
			updateLogicals();
			
			viewer.updateScreenSlices();
			viewer.getToolBox().updateSlider();
		}
	}
	
	/**
	 * Notify of an overlay color change.
	 */
	public void logicalColorChanged(Logical log){
		viewer.updateScreenSlices();
	}
	
	/**
	 * Get a color value for a voxel.
	 * @param hash the hash code of the logical the voxel belongs to
	 * @return the color as an integer
	 */
	public int getColorOfVoxel(int hash){
		
		int color = 0;
		
		if(allLogicals != null){
			
			for(int ctr=0; ctr<allLogicals.length; ctr++){
				
				Logical log = allLogicals[ctr];
				
				// Logicals are matched by hashCode. If several logicals share a hash, the last one
				// wins. A hidden logical, no match, or a null array all give 0.
				if(log.hashCode() == hash){
					if(log.isHidden()) color = 0;
					else color = log.getColor().getRGB();
				}
			}
		}
		
		return color;
	}
	
	/**
	 * Listens for an Overlay to be added.
	 */
	public void overlayAdded(){
		updateOverlayButtons();
	}

	public void overlayAdded(ScreenVolume sender){
		overlayAdded();
	}
	
	/**
	 * Listens for an Overlay change.
	 */
	public void overlayChanged(Object overlay){}

	public void overlayChanged(Object overlay, boolean createTrueColorSlice){
		overlayChanged(overlay);
	}
	
	/**
	 * Removes the logical panels that contain the removed Overlay.
	 * @param overlay the removed Overlay
	 */
	public void overlayRemoved(Object overlay){
		
		// Matches are collected first and removed afterwards, so removing does not shift indices
		// during the scan. This overload only removes panels; the no-argument overlayRemoved
		// performs the refresh.
		Vector<LogicalPanel> panelsToRemove = new Vector<LogicalPanel>();
		
		for(int ctr=0; ctr<logicalPanels.size(); ctr++){
			
			LogicalPanel lp = logicalPanels.get(ctr);
			
			if(lp.contains((ScreenVolume)overlay)){
				panelsToRemove.add(lp);
			}
		}
		
		for(int ctr=0; ctr<panelsToRemove.size(); ctr++){
			logicalPanels.remove(panelsToRemove.get(ctr));
		}
	}
	
	/**
	 * Listens for an Overlay to be removed.
	 */
	public void overlayRemoved(){
		updateLogicals();
	}

	public void overlayRemoved(ScreenVolume sender){
		overlayRemoved();
	}
	
	/**
	 * Sets a red logical with a given Overlay.
	 * @param sv the Overlay
	 */
	public void setAsRed(ScreenVolume sv){
		setAsRGB(sv, 0);
	}
	
	/**
	 * Sets a green logical with a given Overlay. 
	 * @param sv the Overlay
	 */
	public void setAsGreen(ScreenVolume sv){
		setAsRGB(sv, 1);
	}
	
	/**
	 * Sets a blue logical with a given Overlay.
	 * @param sv the Overlay
	 */
	public void setAsBlue(ScreenVolume sv){
		setAsRGB(sv, 2);
	}
	
	/**
	 * Sets a RGB logical based on a rgbIndex with a given Overlay.
	 * @param sv the Overlay
	 * @param rgbIndex the index to set it as
	 */
	private void setAsRGB(ScreenVolume sv, int rgbIndex){
		
		// Any logical already using this channel is dropped first, so each of red, green and blue
		// is held by at most one logical.
		Vector<LogicalPanel> panelsToRemove = new Vector<LogicalPanel>();
		
		for(int ctr=0; ctr<logicalPanels.size(); ctr++){
			
			LogicalPanel lp = logicalPanels.get(ctr);
			
			if(lp.getLogical().isRGB(rgbIndex)){
				panelsToRemove.add(lp);
			}
		}
		
		for(int ctr=0; ctr<panelsToRemove.size(); ctr++){
			logicalPanels.remove(panelsToRemove.get(ctr));
		}
		
		LogicalPanel emptyPanel = null;
		
		for(int ctr=0; ctr<logicalPanels.size(); ctr++){
			
			LogicalPanel lp = logicalPanels.get(ctr);
			
			if(lp.isEmptyLogical()){
				emptyPanel = lp;
				break;
			}
		}
		
		// If no empty panel is left, the overlay is not assigned, but the old logical for this
		// channel has still been removed.
		if(emptyPanel != null){
			
			Logical logical = emptyPanel.getLogical();
			logical.setRGB(rgbIndex);
			logical.addOverlay(sv);
			emptyPanel.updateDisplay();
			
			viewer.updateScreenSlices();
			viewer.getToolBox().updateSlider();
			
			makeRGBIntersections();
		}
	}
	
	/**
	 * Makes CYMW logicals out of RGB logicals. Takes care of colors, new Logical Panels, and updates all of
	 * the slices.
	 */
	private void makeRGBIntersections(){
		
		// All CYMW logicals are dropped and rebuilt from whichever red, green and blue logicals
		// exist now.
		Vector<LogicalPanel> panelsToRemove = new Vector<LogicalPanel>();
		
		for(int ctr=0; ctr<logicalPanels.size(); ctr++){
			
			LogicalPanel lp = logicalPanels.get(ctr);
			
			if(lp.getLogical().isCYMW()){
				panelsToRemove.add(lp);
			}
		}
		
		for(int ctr=0; ctr<panelsToRemove.size(); ctr++){
			logicalPanels.remove(panelsToRemove.get(ctr));
		}
		
		LogicalPanel redPanel = null;
		LogicalPanel greenPanel = null;
		LogicalPanel bluePanel = null;
		
		for(int ctr=0; ctr<logicalPanels.size(); ctr++){
			
			LogicalPanel lp = logicalPanels.get(ctr);
			
			// A logical is tested against one color only. If several logicals had the same color,
			// the last one found is used.
			if(lp.getLogical().isRed()) redPanel = lp;
			else if(lp.getLogical().isGreen()) greenPanel = lp;
			else if(lp.getLogical().isBlue()) bluePanel = lp;
		}
		
		if(redPanel != null && greenPanel != null){
			
			LogicalPanel lp = addLogicalPanel();
			Logical logical = lp.getLogical();
			logical.setAsYellow();
			
			// Only the first overlay of each RGB logical takes part in the intersection.
			logical.addOverlay(redPanel.getLogical().getIterator().next());
			logical.addOverlay(greenPanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}
		
		if(bluePanel != null && greenPanel != null){
			
			LogicalPanel lp = addLogicalPanel();
			Logical logical = lp.getLogical();
			logical.setAsCyan();
			
			logical.addOverlay(greenPanel.getLogical().getIterator().next());
			logical.addOverlay(bluePanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}
		
		if(redPanel != null && bluePanel != null){
			
			LogicalPanel lp = addLogicalPanel();
			Logical logical = lp.getLogical();
			logical.setAsMagenta();
			
			logical.addOverlay(redPanel.getLogical().getIterator().next());
			logical.addOverlay(bluePanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}
		
		if(bluePanel != null && redPanel != null && greenPanel != null){
			
			LogicalPanel lp = addLogicalPanel();
			Logical logical = lp.getLogical();
			logical.setAsWhite();
			
			logical.addOverlay(redPanel.getLogical().getIterator().next());
			logical.addOverlay(bluePanel.getLogical().getIterator().next());
			logical.addOverlay(greenPanel.getLogical().getIterator().next());
			lp.updateDisplay();
		}
		
		// At least one empty panel is always kept as a drop target.
		if(!hasEmptyLogical()) addLogicalPanel();
		
		updateLogicals();
		viewer.updateScreenSlices();
		viewer.getToolBox().updateSlider();
	}
	
	/**
	 * Generate all logicals with all the overlays in the viewer, but making
	 * sure to eliminate double logicals. Single instances of the overlay will
	 * remain in another logical panel outside of a logical set.
	 * 
	 * 
	 */
	private void generateAll(){
		
		int numOverlays = viewer.getOverlayManager().getNumInStack();
			
		if(numOverlays > 0){
			
			// Sizes run from 1 to numOverlays, so singletons are included. Every subset gets a
			// panel, 2^n - 1 in all: 3 overlays give 3 + 3 + 1 = 7 panels, plus one trailing empty
			// panel.
			int numCombiniationElements = 1;
			
			// get all iterator
			ScreenVolume allOverlaysNulls[] = viewer.getOverlayManager().getAllOverlays();
			ScreenVolume allOverlays[] = new ScreenVolume[numOverlays];
			
			// Only the first numOverlays slots of the stack are taken.
			for(int ctr=0; ctr<numOverlays; ctr++) allOverlays[ctr] = allOverlaysNulls[ctr];
			
			for(int ctrC=numCombiniationElements; ctrC<=numOverlays; ctrC++){
				
				CombinationGenerator cg = new CombinationGenerator(allOverlays.length, ctrC);
				
				while(cg.hasMore()){
					
					// get the set
					int indices[] = cg.getNext();
					
					// make a new generated logical
					LogicalPanel lp = addLogicalPanel();
					Logical logical = lp.getLogical();
					
					// add attributes to the logical
					for(int ctr=0; ctr<indices.length; ctr++){
						logical.addOverlay(allOverlays[indices[ctr]]);
					}
					
					// The color is derived only after all overlays are added, since it depends on
					// the full set.
					logical.setColor(logical.deriveBestColor());
					
					lp.updateDisplay();
				}
			}
		}
		
		if(!hasEmptyLogical()) addLogicalPanel();
	}
	
	/**
	 * Resets the size of the window to the generic size.
	 * @return true if the size changed
	 */
	public boolean resetSize(){
		
		// The window only shrinks here. A height below RESET_HEIGHT is left as is.
		if(getSize().height >= RESET_HEIGHT){
			setSize(getSize().width, RESET_HEIGHT);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Notify of a removal.
	 * @param aFlag true if it is removing
	 */
	public void setRemoving(boolean aFlag){
		isRemoving = aFlag;
		if(!isRemoving){
			// With more panels than NUM_MAX_DISPLAY_PORT, the window is shrunk instead. The resize
			// listener then rebuilds panels, so a direct rebuild happens only when no shrink
			// occurred.
			if(logicalPanels.size()<=NUM_MAX_DISPLAY_PORT) updateLogicalPanels();
			else if(!resetSize()) updateLogicalPanels();
		}
	}
	
	/**
 	 * Perform an interface action
 	 */
	public void actionPerformed(ActionEvent ae){
		
		String command = ae.getActionCommand();
		
		if(command.equals("Remove All")){
			logicalPanels.removeAllElements();
			// A fresh empty panel is added so there is still a drop target after clearing.
			addLogicalPanel();
			updateLogicals();
			updateAllLogicals();
			viewer.getToolBox().updateSlider();
			updateHideButton();
		}else if(command.equals("Generate All")){
			// This flag must stay set until sizing is done so updateLogicalPanels skips pack() for
			// every generated panel.
			isGeneratingAll = true;
			logicalPanels.removeAllElements();
			generateAll();
			updateAllLogicals();
			viewer.getToolBox().updateSlider();
			
			// Height is forced to 500 and then clamped by resetSize, so the final height is always
			// RESET_HEIGHT.
			setSize(getSize().width, 500);
			resetSize();
			
			isGeneratingAll = false;
		}else if(command.equals("Hide All")){
			for(int ctr=0; ctr<logicalPanels.size(); ctr++){
				LogicalPanel lp = logicalPanels.get(ctr);
				lp.getLogical().setHidden(true);
				// The command comes from the button text, so this one button toggles between Hide
				// All and Show All.
				hideAllButton.setText("Show All");
				lp.updateHideButton();
			}
			updateAllLogicals();
		}else if(command.equals("Show All")){
			for(int ctr=0; ctr<logicalPanels.size(); ctr++){
				LogicalPanel lp = logicalPanels.get(ctr);
				lp.getLogical().setHidden(false);
				hideAllButton.setText("Hide All");
				lp.updateHideButton();
			}
			updateAllLogicals();
		}
	}
	
	/**
	 * Updates the hideButton text usually by change.
	 */
	private void updateHideButton(){
		
		boolean hasNonHidden = false;
		boolean found = false;
		
		for(int ctr=0; ctr<logicalPanels.size(); ctr++){
			if(logicalPanels.get(ctr).getLogical().getNumOverlays() > 0){
				found = true;
				if(!logicalPanels.get(ctr).getLogical().isHidden()){
					hasNonHidden = true;
					break;
				}
			}
		}
		
		// Empty logicals are ignored. Show All appears only when at least one non-empty logical
		// exists and all of them are hidden.
		if(!hasNonHidden && found) hideAllButton.setText("Show All");
		else hideAllButton.setText("Hide All");
	}
	
	/**
	 * Find a logical combination. 
	 * @param log the logical
	 */
	public void findLogical(Logical log){
		LogicalOperations ops = new LogicalOperations(viewer);
		ops.findNext(log);
	}
	
	/**
	 * Produces a table of statistics for this Logical.
	 * @param log the logical
	 */
	public void analyzeLogical(Logical log){
		LogicalOperations ops = new LogicalOperations(viewer);
		ops.analyze(log);
	}
	
	/**
	 * Make an roi using a logical. 
	 * @param log the logical
	 */
	public void createROILogical(Logical log){
		
		// Outside VOI mode, the ROI is limited to the main slice number and direction.
		if(viewer.isVOIMode()){
			new LogicalOperations(viewer).createROI(log, 0, viewer.getVolume().getXDim()-1, 0, viewer.getVolume().getYDim()-1, 0, viewer.getVolume().getZDim()-1);
		}else{
			int slice = viewer.getMainSliceNumber(), direction = viewer.getMainSliceDirection();
			new LogicalOperations(viewer).createROI(log, direction==2 ? slice : 0, direction==2 ? slice : viewer.getVolume().getXDim()-1,
				direction==1 ? slice : 0, direction==1 ? slice : viewer.getVolume().getYDim()-1, direction==0 ? slice : 0, direction==0 ? slice : viewer.getVolume().getZDim()-1);
		}
	}
	
	/**
	 * Updates all logical at the viewing area.
	 */
	public void updateAllLogicals(){
		viewer.updateScreenSlices();
		if(viewer instanceof MangoSurfaceViewer){}
		viewer.updateSurface();
		viewer.updateSurfaceColors();
		viewer.updateSurfaceMenu();
		viewer.repaint();
		updateHideButton();
	}
	
	/**
	 * @return true if all the logicals are hidden
	 */
	public boolean allLogicalHidden(){
		// This returns true when there are no non-empty logicals at all.
		for(int ctr=0; ctr<logicalPanels.size(); ctr++){
			LogicalPanel lp = logicalPanels.get(ctr);
			if(lp.getLogical().getNumOverlays() > 0 && !lp.getLogical().isHidden()) return false;
		}
		
		return true;
	}
}
