/*
 * A non-resizable window walks the user through three numbered steps for breaking one ROI color
 * into connected components: pick a color and find components, adjust the component count in an
 * embedded ClusterROIAnalysisPanel, then run the stats, split or delete actions. Button clicks
 * arrive in actionPerformed and are forwarded to the panel, and completion is reported back
 * through the ClusterROIManager callbacks so the window can update its labels and buttons. Which
 * buttons are enabled depends on two flags, hasRunSearch and hasConverted, and on whether the
 * viewer holds cluster data for the chosen color. Color picks, finished filtering, timepoint
 * changes, Reset and Done all go through reset, which clears both flags, removes the panel's
 * filter and rebuilds the first and second sections.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi;

import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.utilities.BitUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The window also acts as the ClusterROIManager, and it hands itself to the panel and to
 * findClusters.
 */
public class ClusterROIAnalysisTool extends JFrame implements ActionListener, MangoColorSelectedListener, ViewerAssociated, ClusterROIManager {
	private ClusterROIAnalysisPanel filterPanel;
	private JButton convertButton;
	private JButton filterButton;
	private JButton searchButton;
	private JButton statsButton;
	
	private JLabel resultLabel;
	private JLabel infoLabel;
	
	private JPanel buttonPanel;
	private JPanel firstPanel;
	private JPanel thirdPanel;
	
	private MangoColorButton roiButton;
	
	/**
	 * Set once Split is clicked, after which stats, split and filter stay disabled until reset
	 * clears it.
	 */
	private boolean hasConverted;
	/**
	 * Set by Find and by setROIColor; it switches the search button off and is required before any
	 * component action is enabled.
	 */
	private boolean hasRunSearch;

	private final SliceViewer viewer;
	
	private static final long serialVersionUID = 1L;

	public static final String ACTION_DONE = "Done";
	public static final String ACTION_FIND = "Find components";
	public static final String ACTION_RESET = "Reset";
	public static final String ACTION_SPLIT = "Split components into multiple colors";
	public static final String ACTION_STATS = "Create stats of components";
	public static final String ACTION_FILTER = "Delete filtered components";
	
	public static final String BORDER_TITLE_FIRST = "1. Select ROI color";
	public static final String BORDER_TITLE_SECOND = "2. Select number of components";
	public static final String BORDER_TITLE_THIRD = "3. Component actions";
	
	public static final String LABEL_INFO = "Changes will be reflected dynamically in the viewer";
	public static final String NAME = "Find ROI Components";
	public static final String RESULT_NO_ROI = "Add an ROI and click Reset to begin...";
	
	public ClusterROIAnalysisTool(final SliceViewer viewer) {
		this.viewer = viewer;
		createUI();
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		
		// The picked color is pushed to the panel before searching so findClusters works on the
		// current choice, and the count returns through finishedFindingClusters.
		if(command.equals(ACTION_FIND)) {
			hasRunSearch = true;
			filterPanel.setROIColor(roiButton.getColor());
			filterPanel.findClusters(this);
		} else if(command.equals(ACTION_SPLIT)) {
			hasConverted = true;
			filterPanel.makeROIs();
		} else if(command.equals(ACTION_STATS)) {
			filterPanel.analyzeClusters(true);
		} else if(command.equals(ACTION_RESET)) {
			reset();
		} else if(command.equals(ACTION_DONE)) {
			reset();
			setVisible(false);
		} else if (command.equals(ACTION_FILTER)) {
			filterPanel.filterROI();
		}
	}

	/**
	 * Selects a color from outside and loads whatever cluster data the viewer already stores for
	 * it, treating that as a completed search; if no data exists, crd is null and the action
	 * buttons stay off.
	 */
	public void setROIColor(int roiColor) {
		roiButton.setColor(roiColor);
		filterPanel.setROIColor(roiButton.getColor());
		filterPanel.updateClusterUI(this, viewer.getROIManager().getClusterData(roiButton.getColor()));
		hasRunSearch = true;
		filterPanel.updateEnabledState();
		updateEnabledState();
	}
	
	@Override
	public void colorSelected(int color) {
		reset();
	}
	
	@Override
	public void finishedFilteringClusters() {
		reset();
	}
	
	@Override
	public void finishedFindingClusters(int numClusters) {
		// For example, 1 gives "1 component found" and 0 gives "0 components found".
		resultLabel.setText(numClusters + " " + (numClusters == 1 ? "component found" : "components found"));
		updateEnabledState();
	}
	
	@Override
	public void finishedSplittingClusters() {
		updateEnabledState();
	}

	@Override
	public String getDescription() {
		return NAME;
	}
	
	@Override
	public SliceViewer getViewer() {
		return viewer;
	}
	
	@Override
	public JFrame getWindow() {
		return this;
	}
	
	@Override
	public void numberOfVisibleClustersHasChanged(int numVisibleClusters, int numTotalClusters) {
		// Free colors are the zero bits of the used mask: ~ flips them to ones and bitCount counts
		// them, so a mask with 3 bits set leaves 61 of 64.
		int numAvailableColors = Long.bitCount(~viewer.getROIManager().getUsedMask());
		
		// Splitting needs one free color per visible component, so when there are too few, split
		// is blocked and a red warning replaces the info text.
		if(numAvailableColors < numVisibleClusters) {
			infoLabel.setText("Warning: components (" + numVisibleClusters + ") exceed available colors (" + numAvailableColors + ")");
			infoLabel.setForeground(Color.RED);
			convertButton.setEnabled(false);
		} else {
			ClusterRejectionData crd = viewer.getROIManager().getClusterData(filterPanel.getROIColor());
			// A null crd makes enabled false, and && short-circuits before crd.clusters is read.
			boolean enabled = hasRunSearch && crd != null;
			infoLabel.setText(LABEL_INFO);
			infoLabel.setForeground(Color.GRAY);
			// Split needs more than one non-empty component in the data and more than one
			// currently visible.
			convertButton.setEnabled(enabled && !hasConverted && crd.clusters.getNumNonZeroClusters() > 1 && numVisibleClusters > 1);
			filterButton.setEnabled(enabled && !hasConverted && filterPanel.isFiltering());
		}
	}
	
	public void roiTimepointChanged() {
		reset();
	}
	
	/**
	 * A new panel is created on every call and the whole content pane is replaced. firstPanel,
	 * thirdPanel, buttonPanel and infoLabel must already exist. pack then sizes the window around
	 * the fixed 390-pixel-wide sections.
	 */
	private void buildFilterPanel() {
		
		filterPanel = new ClusterROIAnalysisPanel(viewer, this);
		
		//Label
		JPanel infoLabelPanel = new JPanel();
		infoLabelPanel.setLayout(new BoxLayout(infoLabelPanel, BoxLayout.X_AXIS));
		infoLabelPanel.add(Box.createHorizontalGlue());
		infoLabelPanel.add(infoLabel);
		infoLabelPanel.add(Box.createHorizontalGlue());
		
		JPanel secondPanel = new JPanel();
		secondPanel.setLayout(new BoxLayout(secondPanel, BoxLayout.Y_AXIS));
		secondPanel.add(Box.createVerticalGlue());
		secondPanel.add(filterPanel);
		secondPanel.add(Box.createVerticalGlue());
		secondPanel.add(infoLabelPanel);
		secondPanel.add(Box.createVerticalGlue());
		secondPanel.setPreferredSize(new Dimension(390, 100));
		secondPanel.setMinimumSize(new Dimension(390, 100));
		secondPanel.setMaximumSize(new Dimension(390, 100));
		secondPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), BORDER_TITLE_SECOND));
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(firstPanel);
		mainPanel.add(secondPanel);
		mainPanel.add(thirdPanel);
		mainPanel.add(Box.createVerticalStrut(8));
		mainPanel.add(buttonPanel);
		
		JPanel mainPanelOut = new JPanel(new BorderLayout());
		mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		mainPanelOut.add(mainPanel, BorderLayout.CENTER);
		
		Container contentPane = getContentPane();
		contentPane.removeAll();
		contentPane.add(mainPanelOut, BorderLayout.CENTER);
		validate();
		pack();
		
		// The viewer redraws its image and ROI slices after the rebuild.
		viewer.updateViewer();
		viewer.updateROISlices();
	}
	
	/**
	 * The color and search buttons are added only when the viewer has an ROI; otherwise only the
	 * prompt to add one and press Reset is shown.
	 */
	private void buildFirstPanel() {
		boolean hasROIs = viewer.getROIManager().hasROI();
		
		firstPanel = new JPanel();
		firstPanel.setLayout(new BoxLayout(firstPanel, BoxLayout.X_AXIS));
		firstPanel.add(Box.createHorizontalGlue());
		
		if(hasROIs) {
			firstPanel.add(roiButton);
			firstPanel.add(Box.createHorizontalGlue());
			firstPanel.add(searchButton);
			firstPanel.add(Box.createHorizontalGlue());
			// The count goes back to zero because any earlier result belonged to the discarded
			// panel.
			resultLabel.setText("0 components found");
		} else {
			resultLabel.setText(RESULT_NO_ROI);
		}
		
		firstPanel.add(resultLabel);
		firstPanel.add(Box.createHorizontalGlue());
		firstPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), BORDER_TITLE_FIRST));
		firstPanel.setPreferredSize(new Dimension(390, 85));
		firstPanel.setMinimumSize(new Dimension(390, 85));
		firstPanel.setMaximumSize(new Dimension(390, 85));
	}

	/**
	 * Builds the widgets that survive resets, then calls reset to build the rebuilt sections.
	 * Title, location and visibility come last; getSize is used for placement, so the window must
	 * already have been packed by reset.
	 */
	private void createUI() {
		//First panel, which includes the preliminary search button
		roiButton = (MangoColorButton) viewer.createColorPickerButton(this, true);
		roiButton.setColor(BitUtilities.findNextSetBitIndex(viewer.getROIManager().getUsedMask(), 0));
		
		searchButton = new JButton(ACTION_FIND);
		searchButton.addActionListener(this);
		
		resultLabel = new JLabel("0 components found");
		infoLabel = new JLabel(LABEL_INFO, SwingConstants.CENTER);
		infoLabel.setForeground(Color.GRAY);
		
		//Filter button
		filterButton = new JButton(ACTION_FILTER);
		filterButton.addActionListener(this);
		
		JPanel filterButtonPanel = new JPanel();
		filterButtonPanel.setLayout(new BoxLayout(filterButtonPanel, BoxLayout.X_AXIS));
		filterButtonPanel.add(Box.createHorizontalGlue());
		filterButtonPanel.add(filterButton);
		filterButtonPanel.add(Box.createHorizontalGlue());
		
		//Third panel
		convertButton = new JButton(ACTION_SPLIT);
		convertButton.addActionListener(this);
		
		JPanel convertButtonPanel = new JPanel();
		convertButtonPanel.setLayout(new BoxLayout(convertButtonPanel, BoxLayout.X_AXIS));
		convertButtonPanel.add(Box.createHorizontalGlue());
		convertButtonPanel.add(convertButton);
		convertButtonPanel.add(Box.createHorizontalGlue());
		
		statsButton = new JButton(ACTION_STATS);
		statsButton.addActionListener(this);
		
		JPanel statsButtonPanel = new JPanel();
		statsButtonPanel.setLayout(new BoxLayout(statsButtonPanel, BoxLayout.X_AXIS));
		statsButtonPanel.add(Box.createHorizontalGlue());
		statsButtonPanel.add(statsButton);
		statsButtonPanel.add(Box.createHorizontalGlue());
		
		thirdPanel = new JPanel();
		thirdPanel.setLayout(new BoxLayout(thirdPanel, BoxLayout.Y_AXIS));
		thirdPanel.add(Box.createVerticalGlue());
		thirdPanel.add(statsButtonPanel);
		thirdPanel.add(Box.createVerticalGlue());
		thirdPanel.add(convertButtonPanel);
		thirdPanel.add(Box.createVerticalGlue());
		thirdPanel.add(filterButtonPanel);
		thirdPanel.add(Box.createVerticalGlue());
		thirdPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), BORDER_TITLE_THIRD));
		
		//Reset and done button panel
		JButton resetButton = new JButton(ACTION_RESET);
		resetButton.addActionListener(this);
		JButton doneButton = new JButton(ACTION_DONE);
		doneButton.addActionListener(this);
		
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(resetButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(doneButton);
		buttonPanel.add(Box.createHorizontalGlue());
		
		// Must run before sizing and placement, since it creates firstPanel and the filter panel
		// and packs the window.
		reset();
		
		setTitle(NAME + ": " + viewer.getImageTitle());
		setResizable(false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setIconImage(MangoStyle.ICON_APP.getImage());
		setLocation(DisplayUtils.getNextWindowLocation(viewer.getViewerContainer(), getSize(), null, viewer.getMango().isApplet()));
		setVisible(true);
	}
	
	/**
	 * Being final, it cannot be overridden, which matters because the constructor reaches it
	 * through createUI.
	 */
	public final void reset() {
		hasRunSearch = false;
		hasConverted = false;
		// The old panel's filter is removed before the panel is dropped. On the first call from
		// createUI there is no panel yet.
		if(filterPanel != null) {
			filterPanel.removeClusterFilter();
			filterPanel = null;
		}
		
		// The first panel must be built before buildFilterPanel, which places it in the layout.
		buildFirstPanel();
		buildFilterPanel();
		
		updateEnabledState();
	}
	
	/**
	 * Needs a non-null filterPanel, which reset always builds before calling here. Search is on
	 * only until a search runs; every other control needs a search, cluster data for the panel's
	 * color and no split yet.
	 */
	private void updateEnabledState() {
		ClusterRejectionData crd = viewer.getROIManager().getClusterData(filterPanel.getROIColor());
		boolean enabled = hasRunSearch && crd != null;
		searchButton.setEnabled(!hasRunSearch);
		filterPanel.updateEnabledState(hasConverted);
		// Same short-circuit as above: a null crd is never dereferenced because enabled is already
		// false.
		convertButton.setEnabled(enabled && !hasConverted && crd.clusters.getNumNonZeroClusters() > 1 && filterPanel.getNumVisibleComponents() > 1);
		filterButton.setEnabled(enabled && !hasConverted && filterPanel.isFiltering());
		resultLabel.setEnabled(enabled && !hasConverted);
		statsButton.setEnabled(enabled && !hasConverted);
	}
}
