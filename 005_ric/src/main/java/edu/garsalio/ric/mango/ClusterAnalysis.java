package edu.garsalio.ric.mango;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClusterAnalysis extends JFrame implements ViewerAssociated,
	ActionListener, OverlayListener, OverlayManagerListener, ClusterManager {
	
	private final MangoExecutive mango;
	private final MangoSliceViewer viewer;
	
	/** Main panel */
	private JPanel mainPanel;
	
	/** All cluster filter panels */
	private final Vector<ClusterAnalysisPanel> allPanels = new Vector<ClusterAnalysisPanel>();
	
	private final BufferedImage[] overlayImages;
	private final BufferedImage[] overlayImagesFiltered;
	private final ImageIcon[] overlayImageIcons;
	
	private boolean hasBeenDisplayed;
	
	private final int xDim;
	private final int yDim;
	
	private final int[][] overlayData;
	
	private int findClustersIndex;
	
	public final static String DEFAULT_MESSAGE =
		"Add an overlay to begin.";
	public final static String NAME = "Find Clusters";
	public final static int ICON_SIZE = 30;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 */
	public ClusterAnalysis(MangoExecutive parent, MangoSliceViewer aViewer) {
		mango = parent;
		viewer = aViewer;
		
		// Row and slice strides for the buffer index in isVoxelValid; they are one more than the
		// volume dimensions and must match how that buffer was laid out.
		xDim = viewer.getVolume().getXDim() + 1;
		yDim = viewer.getVolume().getYDim() + 1;
		
		viewer.getOverlayManager().addListener(this);
		// All per-overlay arrays are indexed by overlay slot, so getAllOverlays must return at
		// most 8 entries.
		overlayImages = new BufferedImage[8];
		overlayImagesFiltered = new BufferedImage[8];
		overlayData = new int[8][];
		overlayImageIcons = new ImageIcon[8];
		
		// Create the overlay image icons.
		for (int ctr = 0; ctr < 8; ctr++) {
			overlayImages[ctr] =
				new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			overlayImagesFiltered[ctr] =
				new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			// This is the raster's own int array, so writing to overlayData changes overlayImages
			// directly.
			overlayData[ctr] =
				((DataBufferInt) overlayImages[ctr].getRaster().getDataBuffer())
					.getData();
			// Icons wrap the filtered copies, which the LUT filter rewrites.
			overlayImageIcons[ctr] =
				new ImageIcon(overlayImagesFiltered[ctr]);
		}
		
		initializeOverlayImageLUTImages();
		
		createPanel();
	}
	
	/**
	 * Creates the main panel window
	 */
	public void createPanel() {
		// Create main panel
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		// Create the panel for everything except border
		JPanel mainPanelOut = new JPanel(new BorderLayout());
		mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		mainPanelOut.add(mainPanel, BorderLayout.CENTER);
		
		// Create the control panel
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		
		// Add and Clear All buttons
		JButton addAllButton = new JButton("Generate All");
		addAllButton.addActionListener(this);
		addAllButton.setFocusable(false);

		JButton clearAllButton = new JButton("Remove All");
		clearAllButton.addActionListener(this);
		clearAllButton.setFocusable(false);
		
		// Center Add and Clear buttons on control panel
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(addAllButton);
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(clearAllButton);
		controlPanel.add(Box.createHorizontalGlue());
		
		// Add a 10 pixel border above the Add and Clear buttons
		controlPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		
		// Add control panel to border panel
		mainPanelOut.add(controlPanel, BorderLayout.SOUTH);
		
		// Set up the window
		setTitle("Find Clusters: " + viewer.getImageTitle());
		getContentPane().add(mainPanelOut, BorderLayout.CENTER);
		setBackground(mango.getPanelOutsideColor());
		
		pack();
		setResizable(false);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setIconImage(Constants.APP_ICON.getImage());
		
		// This calls the override below; with allPanels still empty it disables nothing and just
		// hides the frame.
		setVisible(false);
	}
	
	/**
	 * Creates the default panel to show when no overlays are loaded
	 */
	private JPanel createDefaultPanel() {
		JPanel defaultPanel = new JPanel();
		// Horizontal layout so the label can be centered with glue
		defaultPanel.setLayout(new BoxLayout(defaultPanel, BoxLayout.X_AXIS));

		// Create the label
		JLabel label = new JLabel(DEFAULT_MESSAGE);

		// Center the label by adding glue around it
		defaultPanel.add(Box.createHorizontalGlue());
		defaultPanel.add(label);
		defaultPanel.add(Box.createHorizontalGlue());
		
		// Style border
		defaultPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		
		// Fixed size
		defaultPanel.setPreferredSize(new Dimension(350, 60));
		defaultPanel.setMinimumSize(new Dimension(350, 60));
		defaultPanel.setMaximumSize(new Dimension(350, 60));
		
		return defaultPanel;
	}
	
	/**
	 * Updates the ClusterAnalysisPanel to contain clusters analysis panels for all current overlays. If there are no overlays,
	 * adds the default no overlays loaded panel.
	 */
	private void updateClusterPanels() {
		// Remove all existing panels
		mainPanel.removeAll();
		allPanels.removeAllElements();
		
		// Update overlay icons
		updateOverlayButtonIcons();
		
		// Create new panels from the new overlays
		ScreenVolume[] overlays = viewer.getOverlayManager().getAllOverlays();
		
		// Icons were refreshed above before this loop, so each new panel gets the current icon for
		// its slot.
		for (int ctr = 0; ctr < overlays.length; ctr++) {
			if (overlays[ctr] != null) {
				// Ensure the listener is only added once.
				overlays[ctr].removeOverlayListener(this);
				overlays[ctr].addOverlayListener(this);
				
				ClusterAnalysisPanel panel = new ClusterAnalysisPanel(viewer, overlays[ctr],
					overlayImageIcons[ctr]);
				
				// A panel whose overlay already has cluster data re-applies its count filter
				// instead of starting empty.
				if (panel.hasClusterData()) {
					panel.updateClustersByCount();
				}
				
				allPanels.add(panel);
				mainPanel.add(panel);
			}
		}
		
		// If there are not overlays, add the default panel
		if (allPanels.size() == 0) {
			mainPanel.add(createDefaultPanel());
		}
		
		// Resize frame to fit components
		pack();
	}
	
	/**
	 * Shows or hides the window, enabling the cluster filters while it is shown.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// First time window has been set visible
			if (!hasBeenDisplayed) {
				// Only the first showing positions the window; later showings keep it where it was
				// left.
				Frame frame = viewer.getFrame();
				if (frame != null) {
					setLocation(DisplayInfo.getNextWindowLocation(frame,
						getSize(), null));
				} else if (mango.isApplet()) {
					setLocation(DisplayInfo.getCenterDialogLocation((Component) mango, getSize()));
				}
				hasBeenDisplayed = true;
			}
			
			// Update cluster filters
			enableAllClusterFilters();
			updateClusterPanels();
			// Runs after the panels are rebuilt so it sees their current cluster data.
			updateClusterWindow();
		} else {
			disableAllClusterFilters();
		}
		// The frame becomes visible only after the panels are rebuilt and packed.
		super.setVisible(visible);
	}
	
	public String getDescription() {
		return NAME;
	}
	
	/** Returns the attached slice viewer. */
	public MangoSliceViewer getViewer() {
		return viewer;
	}
	
	public JFrame getWindow() {
		return this;
	}
	
	public boolean isVoxelValid(int xLoc, int yLoc, int zLoc, int overlayIndex) {
		ScreenVolume sv = viewer.getOverlayManager().getOverlay(overlayIndex);
		ClusterRejectionData crd = sv.getClusterData();
		
		if (crd != null) {
			// A hiding filter, or one with no contains table, lets every voxel through.
			if (crd.hiding || (crd.contains == null)) {
				return true;
			} else {
				// Row-major index; e.g. strides 11 and 11 with voxel (2,3,1) give 1*121 + 3*11 + 2
				// = 156.
				int index = (zLoc * xDim * yDim) + (yLoc * xDim) + xLoc;
				int value = crd.buffer.get(index);
				// The buffer holds a cluster label that indexes contains.
				return crd.contains[value];
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Notifies Cluster Analysis that a new overlay has been added.
	 */
	public void overlayAdded(ScreenVolume vol) {
		if (isVisible()) {
			updateClusterPanels();
		}
	}
	
	/**
	 * Notifies Cluster Analysis that an existing overlay has been removed.
	 */
	public void overlayRemoved(ScreenVolume vol) {
		if (isVisible()) {
			updateClusterPanels();
		}
	}
	
	public void initializeOverlayImageLUTImages() {
		// 255/30 = 8.5, so column 29 gets (int)(246.5 + 0.5) = 247; the ramp never reaches 255.
		double ratio = 255.0 / ICON_SIZE;
		int value = 0;
		
		// Fill the icon images with a horizontal ramp.
		for (int ctrOvly = 0; ctrOvly < 8; ctrOvly++) {
			for (int ctr = 0; ctr < ICON_SIZE; ctr++) {
				for (int ctrIn = 0; ctrIn < ICON_SIZE; ctrIn++) {
					// Adding 0.5 before the cast rounds to nearest for these non-negative values.
					value = (int) (ratio * ctrIn + 0.5);
					
					// Same value in every byte: a gray ramp with matching alpha.
					overlayData[ctrOvly][(ctr * ICON_SIZE) + ctrIn]
						= (value) | (value << 8) | (value << 16) | (value << 24);
				}
			}
		}
	}
	
	public void updateOverlayImageIconLUTImages() {
		ScreenVolume[] overlays = viewer.getOverlayManager().getAllOverlays();
		
		// Apply the filters.
		for (int ctr = 0; ctr < overlays.length; ctr++) {
			if (overlays[ctr] != null) {
				// Only occupied slots are refiltered; empty slots keep their last filtered image.
				overlays[ctr].lutManager.lutOp.filter(
					overlayImages[ctr], overlayImagesFiltered[ctr]);
			}
		}
	}
	
	public void updateOverlayButtonIcons() {
		updateOverlayImageIconLUTImages();
		
		for (int ctr = 0; ctr < 8; ctr++) {
			// New icon objects are made each time, so only panels built afterwards see them.
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}
	}
	
	public void overlayChanged(Object overlay, boolean overlaySelected) {
		// Cluster data is discarded only when the overlay is deselected; other changes leave it in
		// place.
		if (!overlaySelected) {
			ScreenVolume screenVol = (ScreenVolume) overlay;
			if (screenVol.getClusterData() != null) {
				screenVol.getClusterData().cleanup();
				screenVol.setClusterData(null);
			}
			updateClusterPanels();
		}
	}
	
	public void overlayRemoved(Object overlay) {
		// No action necessary
	}
	
	/**
	 * Used as ActionListener for Add and Clear all buttons.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		
		// Commands match button labels, since JButton uses its text as the default action command.
		if (command.equals("Generate All")) {
			generateAllClusterFilters();
		} else if (command.equals("Disable All")) {
			disableAllClusterFilters();
		} else if (command.equals("Enable All")) {
			enableAllClusterFilters();
		} else if (command.equals("Remove All")) {
			removeAllClusterFilters();
		}
	}
	
	/**
	 * Disable all ClusterFilters.
	 */
	private void disableAllClusterFilters() {
		Iterator<ClusterAnalysisPanel> it = allPanels.iterator();
		
		while (it.hasNext()) {
			it.next().disableClusterFilter();
		}
	}
	
	/**
	 * Enable all ClusterFilters.
	 */
	private void enableAllClusterFilters() {
		Iterator<ClusterAnalysisPanel> it = allPanels.iterator();
		
		while (it.hasNext()) {
			it.next().enableClusterFilter();
		}
	}
	
	/**
	 * Remove all ClusterFilters.
	 */
	private void removeAllClusterFilters() {
		Iterator<ClusterAnalysisPanel> it = allPanels.iterator();
		
		while (it.hasNext()) {
			it.next().removeClusterFilter();
		}
	}
	
	/**
	 * Find clusters for the next overlay on the list; once all are done, analyze them.
	 */
	private void findNextClusters() {
		// Panels are processed one at a time: findClusters calls back finishedFindingClusters,
		// which advances the index and re-enters here.
		if (findClustersIndex < allPanels.size()) {
			ClusterAnalysisPanel panel = allPanels.get(findClustersIndex);
			panel.findClusters(this);
		} else if (findClustersIndex > 0) {
			// Reached only after at least one panel has finished; with no panels the index stays 0
			// and nothing is analyzed.
			analyzeAll();
		}
	}
	
	private void analyzeAll() {
		Iterator<ClusterAnalysisPanel> it = allPanels.iterator();
		
		while (it.hasNext()) {
			ClusterAnalysisPanel cap = it.next();
			cap.analyzeClusters(true);
		}
	}
	
	/**
	 * Notifies Cluster Analysis that finding clusters for one overlay has finished.
	 */
	public void finishedFindingClusters() {
		findClustersIndex++;
		findNextClusters();
	}
	
	/**
	 * Notifies Cluster Analysis that the overlay timepoint has changed.
	 */
	public void overlayTimepointChanged() {
		removeAllClusterFilters();
	}
	
	private void updateClusterWindow() {
		boolean hasClusters = false;
		Iterator<ClusterAnalysisPanel> it = allPanels.iterator();
		ClusterAnalysisPanel cap;
		
		while (it.hasNext()) {
			cap = it.next();
			hasClusters |= cap.hasClusterData();
		}
		
		// Clusters are generated automatically only when no panel has any, so reopening the window
		// keeps existing results.
		if (!hasClusters) generateAllClusterFilters();
	}
	
	private void generateAllClusterFilters() {
		// Every run restarts from the first panel.
		findClustersIndex = 0;
		findNextClusters();
	}
}
