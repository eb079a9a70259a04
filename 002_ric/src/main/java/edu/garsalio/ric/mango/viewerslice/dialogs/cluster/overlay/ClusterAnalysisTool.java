/*
 * Builds a fixed-size window with one ClusterAnalysisPanel per overlay, and up to eight overlay
 * slots, each with a colour-ramp icon. The panels are rebuilt whenever overlays are added, removed
 * or changed, or when the window is shown. Cluster finding runs on one panel at a time.
 * generateAllClusterFilters resets findClustersIndex and starts the first panel, each
 * finishedFindingClusters callback advances to the next, and after the last panel every panel is
 * analysed. Showing the window enables every panel's filter and hiding it disables them. The
 * viewer can ask isVoxelValid whether a voxel survives an overlay's cluster rejection data.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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

public final class ClusterAnalysisTool extends JFrame implements ViewerAssociated, ActionListener, OverlayListener, OverlayManagerListener, ClusterManager {
	private JPanel mainPanel;
	private boolean hasBeenDisplayed;
	/**
	 * Position in allPanels of the panel currently finding clusters during a Generate All run.
	 */
	private int findClustersIndex;
	/**
	 * overlayImages holds the raw grey ramp for each slot, and overlayImagesFiltered holds that
	 * ramp after the overlay's lookup-table operation is applied.
	 */
	private final BufferedImage[] overlayImagesFiltered, overlayImages;
	private final ImageIcon[] overlayImageIcons;
	private final Mango mango;
	private final SliceViewer viewer;
	private final Vector<ClusterAnalysisPanel> allPanels=new Vector<ClusterAnalysisPanel>();
	private final int xDim, yDim;
	/**
	 * Each entry is the raster's int array for the matching overlayImages entry, so writing to it
	 * draws directly into that image.
	 */
	private final int[][] overlayData;
	
	private static final long serialVersionUID=1L;
	public static final String DEFAULT_MESSAGE="Add an overlay to begin.", LABEL_INFO="Changes will be reflected dynamically in the viewer", NAME="Find Clusters";
	public static final int ICON_SIZE=30, PADDING=8;
	
	public ClusterAnalysisTool(Mango mango, SliceViewer viewer){
		this.mango=mango;
		this.viewer=viewer;
		
		// These strides are one larger than the volume's X and Y size, and isVoxelValid uses them
		// to index the cluster buffer.
		xDim=viewer.getVolume().getXDim()+1;
		yDim=viewer.getVolume().getYDim()+1;
		
		viewer.getOverlayManager().addListener(this);
		overlayImages=new BufferedImage[8];
		overlayImagesFiltered=new BufferedImage[8];
		overlayData=new int[8][];
		overlayImageIcons=new ImageIcon[8];
		
		for(int ctr=0; ctr<8; ctr++){
			overlayImages[ctr]=new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			overlayImagesFiltered[ctr]=new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			// DataBufferInt.getData returns the backing array rather than a copy, which lets
			// initializeOverlayImageLUTImages paint the images through overlayData.
			overlayData[ctr]=((DataBufferInt)overlayImages[ctr].getRaster().getDataBuffer()).getData();
			overlayImageIcons[ctr]=new ImageIcon(overlayImagesFiltered[ctr]);
		}
		
		// The ramps must be painted before createUI runs, because any later icon refresh filters
		// these images.
		initializeOverlayImageLUTImages();
		createUI();
	}
	
	@Override
	public void actionPerformed(ActionEvent ae){
		String command=ae.getActionCommand();
		
		if(command.equals("Generate All")){
			generateAllClusterFilters();
		}else if(command.equals("Disable All")){
			disableAllClusterFilters();
		}else if(command.equals("Enable All")){
			enableAllClusterFilters();
		}else if(command.equals("Remove All")){
			removeAllClusterFilters();
		}
	}
	
	@Override
	public void finishedFindingClusters(int numClusters){
		// Advances the chain started by generateAllClusterFilters, and the panel just finished
		// calls this method back.
		findClustersIndex++;
		findNextClusters();
	}
	
	@Override
	public void generateAllClusterFilters(){
		// Restarting at zero makes a new run begin from the first panel. With no panels,
		// findNextClusters does nothing.
		findClustersIndex=0;
		findNextClusters();
	}
	
	@Override
	public String getDescription(){
		return NAME;
	}
	
	@Override
	public SliceViewer getViewer(){
		return viewer;
	}
	
	@Override
	public JFrame getWindow(){
		return this;
	}
	
	/**
	 * Returns true when the overlay has no cluster data, or when that data is hiding or has no
	 * contains table; in those cases every voxel passes.
	 */
	public boolean isVoxelValid(int xLoc, int yLoc, int zLoc, int overlayIndex){
		ScreenVolume sv=viewer.getOverlayManager().getOverlay(overlayIndex);
		ClusterRejectionData crd=sv.getClusterData();
		
		if(crd==null){
			return true;
		}else if(!crd.hiding && crd.contains!=null){
			// The index is laid out row-major with x fastest. For example, with xDim = yDim = 11,
			// voxel (2, 3, 1) maps to 1*121 + 3*11 + 2 = 156.
			int index=(zLoc*xDim*yDim)+(yLoc*xDim)+xLoc;
			int value=crd.buffer.get(index);
			
			// The buffer stores a cluster label for the voxel, and contains says whether that
			// label is kept.
			return crd.contains[value];
		}else{
			return true;
		}
	}
	
	@Override
	public void overlayAdded(ScreenVolume vol){
		if(isVisible()){
			updateClusterPanels();
		}
	}
	
	@Override
	public void overlayChanged(Object overlay, boolean overlaySelected){
		// Deselecting an overlay frees and discards its cluster data and rebuilds the panels,
		// whether or not the window is visible.
		if(!overlaySelected){
			ScreenVolume screenVol=(ScreenVolume)overlay;
			
			if(screenVol.getClusterData()!=null){
				screenVol.getClusterData().cleanup();
				screenVol.setClusterData(null);
			}
			
			updateClusterPanels();
		}
	}

	@Override
	public void overlayRemoved(Object overlay){
		
	}

	@Override
	public void overlayRemoved(ScreenVolume vol){
		if(isVisible()){
			updateClusterPanels();
		}
	}
	
	public void overlayTimepointChanged(){
		// A new timepoint makes existing cluster filters stale, so all of them are dropped.
		removeAllClusterFilters();
	}
	
	@Override
	public void setVisible(boolean visible){
		if(visible){
			// The window is placed only on its first display, and later showings keep wherever it
			// was moved.
			if(!hasBeenDisplayed){
				setLocation(DisplayUtils.getNextWindowLocation(viewer.getViewerContainer(), getSize(), null, mango.isApplet()));
				hasBeenDisplayed=true;
			}
			
			enableAllClusterFilters();
			updateClusterPanels();
			// This runs after the panels are rebuilt so that it sees the current overlays' cluster
			// data.
			updateClusterWindow();
		}else{
			disableAllClusterFilters();
		}
		
		super.setVisible(visible);
	}
	
	/*===================
	 * PRIVATE METHODS
	 * =================*/
	
	private void analyzeAll(){
		Iterator<ClusterAnalysisPanel> it=allPanels.iterator();
		
		while(it.hasNext()){
			ClusterAnalysisPanel cap=it.next();
			// The true argument is passed to each panel once the whole Generate All chain has
			// finished.
			cap.analyzeClusters(true);
		}
	}
	
	private JPanel createDefaultPanel(){
		JPanel defaultPanel=new JPanel();
		defaultPanel.setLayout(new BoxLayout(defaultPanel, BoxLayout.X_AXIS));
		JLabel label=new JLabel(DEFAULT_MESSAGE);
		
		defaultPanel.add(Box.createHorizontalGlue());
		defaultPanel.add(label);
		defaultPanel.add(Box.createHorizontalGlue());
		defaultPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		// Preferred, minimum and maximum sizes are all set the same, which keeps the placeholder
		// fixed at 380 by 60 in the BoxLayout.
		defaultPanel.setPreferredSize(new Dimension(380, 60));
		defaultPanel.setMinimumSize(new Dimension(380, 60));
		defaultPanel.setMaximumSize(new Dimension(380, 60));
		
		return defaultPanel;
	}
	
	private void createUI(){
		mainPanel=new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		JPanel mainPanelOut=new JPanel(new BorderLayout());
		mainPanelOut.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));
		mainPanelOut.add(mainPanel, BorderLayout.CENTER);
		
		JLabel infoLabel=new JLabel(LABEL_INFO, JLabel.CENTER);
		infoLabel.setForeground(Color.GRAY);
		
		JPanel infoLabelPanel=new JPanel();
		infoLabelPanel.setLayout(new BoxLayout(infoLabelPanel, BoxLayout.X_AXIS));
		infoLabelPanel.add(Box.createHorizontalGlue());
		infoLabelPanel.add(infoLabel);
		infoLabelPanel.add(Box.createHorizontalGlue());
		
		JButton addAllButton=new JButton("Generate All");
		addAllButton.addActionListener(this);
		addAllButton.setFocusable(false);
		JButton clearAllButton=new JButton("Remove All");
		clearAllButton.addActionListener(this);
		clearAllButton.setFocusable(false);
		
		JPanel controlPanel=new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(addAllButton);
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(clearAllButton);
		controlPanel.add(Box.createHorizontalGlue());
		
		JPanel controlPanelOut=new JPanel();
		controlPanelOut.setLayout(new BoxLayout(controlPanelOut, BoxLayout.Y_AXIS));
		controlPanelOut.add(Box.createVerticalStrut(PADDING));
		controlPanelOut.add(infoLabelPanel);
		controlPanelOut.add(Box.createVerticalStrut(PADDING));
		controlPanelOut.add(controlPanel);
		mainPanelOut.add(controlPanelOut, BorderLayout.SOUTH);
		
		setTitle(NAME + ": " + viewer.getImageTitle());
		getContentPane().add(mainPanelOut, BorderLayout.CENTER);
		setBackground(mango.getPanelOutsideColor());
		pack();
		setResizable(false);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setIconImage(MangoStyle.ICON_APP.getImage());
		// This also runs disableAllClusterFilters, which has no effect here because allPanels is
		// still empty.
		setVisible(false);
	}
	
	private void disableAllClusterFilters(){
		Iterator<ClusterAnalysisPanel> it=allPanels.iterator();
		
		while(it.hasNext()){
			it.next().disableClusterFilter();
		}
	}
	
	private void enableAllClusterFilters(){
		Iterator<ClusterAnalysisPanel> it=allPanels.iterator();
		
		while(it.hasNext()){
			it.next().enableClusterFilter();
		}
	}
	
	private void findNextClusters(){
		// This starts asynchronous finding on the current panel, and that panel later calls
		// finishedFindingClusters.
		if(findClustersIndex<allPanels.size()){
			ClusterAnalysisPanel panel=allPanels.get(findClustersIndex);
			panel.findClusters(this);
		}else if(findClustersIndex>0){
			analyzeAll();
		}
	}
	
	private void initializeOverlayImageLUTImages(){
		double ratio=8.5;
		int value=0;
		
		for(int ctrOvly=0; ctrOvly<8; ctrOvly++){
			for(int ctr=0; ctr<ICON_SIZE; ctr++){
				for(int ctrIn=0; ctrIn<ICON_SIZE; ctrIn++){
					// Each column gets round(8.5 * column), so columns 0 to 29 give values 0 to
					// 247; for example, column 29 gives 246.5 + 0.5, which is 247.
					value=(int)((ratio*ctrIn)+0.5);
					// The same value goes into the alpha, red, green and blue bytes, so each row
					// is a left-to-right ramp that fades in as it brightens.
					overlayData[ctrOvly][ctr*ICON_SIZE+ctrIn]=value | (value<<8) | (value<<16) | (value<<24);
				}
			}
		}
	}
	
	private void removeAllClusterFilters(){
		Iterator<ClusterAnalysisPanel> it=allPanels.iterator();
		
		while(it.hasNext()){
			it.next().removeClusterFilter();
		}
	}
	
	private void updateClusterPanels(){
		// The whole panel list is discarded and rebuilt from the overlay manager, so panel state
		// lives only in each overlay's cluster data.
		mainPanel.removeAll();
		allPanels.removeAllElements();
		updateOverlayButtonIcons();
		ScreenVolume[] overlays=viewer.getOverlayManager().getAllOverlays();
		
		for(int ctr=0; ctr<overlays.length; ctr++){
			if(overlays[ctr]!=null){
				// Removing the listener before adding it keeps repeated rebuilds from registering
				// this tool more than once on the same overlay.
				overlays[ctr].removeOverlayListener(this);
				overlays[ctr].addOverlayListener(this);
				
				// The overlay's slot index selects its icon, so icon slots follow overlay
				// positions rather than panel order.
				ClusterAnalysisPanel panel=new ClusterAnalysisPanel(viewer, overlays[ctr], overlayImageIcons[ctr]);
				
				if(panel.hasClusterData()){
					// A panel for an overlay that already has cluster data is refreshed from that
					// data instead of starting empty.
					panel.updateClustersByCount();
				}
				
				allPanels.add(panel);
				mainPanel.add(panel);
			}
		}
		
		if(allPanels.size()==0){
			mainPanel.add(createDefaultPanel());
		}
		
		// pack resizes the non-resizable window to fit the new number of panels.
		pack();
	}
	
	private void updateClusterWindow(){
		boolean hasClusters=false;
		Iterator<ClusterAnalysisPanel> it=allPanels.iterator();
		
		while(it.hasNext()){
			ClusterAnalysisPanel cap=it.next();
			// The loop ORs the flags together, so a single panel with cluster data is enough to
			// skip automatic generation.
			hasClusters|=cap.hasClusterData();
		}
		
		if(!hasClusters){
			generateAllClusterFilters();
		}
	}
	
	private void updateOverlayButtonIcons(){
		updateOverlayImageIconLUTImages();
		
		for(int ctr=0; ctr<8; ctr++){
			// New ImageIcon objects are made for each slot, and only panels built after this call
			// use them.
			overlayImageIcons[ctr]=new ImageIcon(overlayImagesFiltered[ctr]);
		}
	}
	
	private void updateOverlayImageIconLUTImages(){
		ScreenVolume[] overlays=viewer.getOverlayManager().getAllOverlays();
		
		for(int ctr=0; ctr<overlays.length; ctr++){
			if(overlays[ctr]!=null){
				// The overlay's lookup-table operation recolours the grey ramp, so each icon shows
				// that overlay's current colour map.
				overlays[ctr].getLookupTableManager().getOp().filter(overlayImages[ctr], overlayImagesFiltered[ctr]);
			}
		}
	}
}
