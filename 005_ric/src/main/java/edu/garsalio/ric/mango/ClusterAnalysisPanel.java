/*
 * Runs cluster detection on the screen volume and lets the user filter which clusters are shown,
 * either by count or by minimum size in cubic millimetres. The ClusterRejectionData held by the
 * ScreenVolume is the shared state. findClusters fills it on a worker thread, the slider and text
 * fields rewrite its contains mask and numClusters, and the popup menu toggles its hiding flag or
 * removes it. updatePanel rebuilds every child component from that data. Each change ends by
 * asking the viewer to redraw its slices on the Swing event thread. Searching, statistics,
 * next-cluster lookup and ROI creation each run on a new thread.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ClusterAnalysisPanel extends JPanel implements ActionListener, PopupMenuListener {

    private JButton goButton;
    private JButton optionsButton;
    private ListeningTextField sizeText;
    private ListeningTextField countText;
    private JSlider countSlider;
    private final MangoSliceViewer viewer;
    private final ScreenVolume screenVol;
    private final ImageIcon icon;
    private JMenuItem hideItem;
    private JPopupMenu popup;
    /**
     * Time in milliseconds of the last popup cancel. showPopup ignores a click that comes within
     * 250 ms of it, so the click on the options button that dismissed the popup does not reopen it
     * at once.
     */
    private long popupTimeCanceled;
    /**
     * Last slider value the change listener acted on; it starts at 0. A change event carrying the
     * same value is ignored, so the filter is only recomputed when the value really moves.
     */
    private int countSliderLastValue;
    /**
     * Guard that allows one detection thread at a time. It is set before the thread starts and
     * cleared when the thread's work ends.
     */
    private boolean findingClusters;

    public static final int WIDTH = 350;
    public static final int HEIGHT = 60;

    /**
     * Count applied after a fresh search, capped by the number of non-zero clusters: if 20 are
     * found, 8 are kept; if 3 are found, all 3 are kept.
     */
    public static final int DEFAULT_CLUSTER_COUNT= 8;
    
    public static final Color ACTIVE_BACKGROUND = new Color(225, 225, 225);
    public static final Color HIDDEN_BACKGROUND = new Color(175, 175, 175);
    
    public static final String START_LABEL = "Click button to search for clusters...";
    public static final String NO_CLUSTERS_LABEL = "No clusters found. Click to try again...";

    private final DisplayNumberFormatter numberFormatter = new DisplayNumberFormatter();
    private static final long serialVersionUID = 1L;

    /**
     * Builds the UI at once from whatever cluster data the screen volume already holds, so a panel
     * created for a volume with earlier results shows its filter controls.
     */
    public ClusterAnalysisPanel(MangoSliceViewer viewer, ScreenVolume screenVol, ImageIcon icon) {
        this.viewer = viewer;
        this.screenVol = screenVol;
        this.icon = icon;
        updatePanel();
    }

    /**
     * Chooses one of three layouts. With no data it shows the go button and START_LABEL. With data
     * but no non-zero clusters it shows NO_CLUSTERS_LABEL. With clusters it shows the filter
     * controls and the options button. The fields are replaced on every call, so later code must
     * use the new components.
     */
    private void updatePanel() {

        // The method is called again after a search or a removal; clearing first stops controls
        // from piling up.
        removeAll();
        
        ClusterRejectionData crd = screenVol.getClusterData();
        boolean hasClusterData = crd != null;
        boolean hasClusters = hasClusterData && crd.clusters.getNumNonZeroClusters()>0;

        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

        goButton = new JButton(icon);
        goButton.setActionCommand("Find Clusters");
        goButton.addActionListener(this);
        // Width is set to the preferred height so the icon button is square.
        goButton.setPreferredSize(new Dimension(goButton.getPreferredSize().height, goButton.getPreferredSize().height));
        goButton.setMaximumSize(goButton.getPreferredSize());
        goButton.setMinimumSize(goButton.getPreferredSize());

        // Created here because makePopupMenu sets its label and adds it to the menu.
        hideItem = new JMenuItem();

        final JLabel startLabel = new JLabel();
        startLabel.setForeground(Color.GRAY);

        add(Box.createHorizontalStrut(6));
        add(goButton);
        add(Box.createHorizontalGlue());

        if(!hasClusterData){
            startLabel.setText(START_LABEL);
            add(startLabel);
        } else if(!hasClusters){
            startLabel.setText(NO_CLUSTERS_LABEL);
            add(startLabel);
        }

        JLabel clusterLabel = new JLabel("<html>Cluster Filter<sup> </sup></html>", JLabel.CENTER);
        JPanel clusterLabelPanel = new JPanel();
        clusterLabelPanel.setLayout(new BoxLayout(clusterLabelPanel, BoxLayout.LINE_AXIS));
        clusterLabelPanel.add(Box.createHorizontalGlue());
        clusterLabelPanel.add(clusterLabel);
        clusterLabelPanel.add(Box.createHorizontalGlue());

        // The 1 to 100 range holds only when there is no cluster data; otherwise the maximum
        // becomes the number of non-zero clusters.
        countSlider = new JSlider(JSlider.HORIZONTAL, 1, 100, 1);
        countSlider.setFocusable(false);
        if(PlatformSpecificSafe.isWindows){
            countSlider.setPaintTicks(true);
        }
        if(screenVol.getClusterData()!=null){
            countSlider.setMaximum(crd.clusters.getNumNonZeroClusters());
            // Set before the change listener is attached below, so restoring the saved count does
            // not trigger a recomputation.
            countSlider.setValue(crd.numClusters);
        }
        countSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                int countSliderNewValue = countSlider.getValue();
                // Compares against the last handled value, because setValue calls made elsewhere
                // in the panel also reach this listener.
                if(countSliderNewValue!=countSliderLastValue){
                    countText.setText(""+countSliderNewValue);
                    updateClustersByCount(countSliderNewValue);
                    countSliderLastValue = countSliderNewValue;
                }
            }
        });
        JPanel sizeSliderPanel = new JPanel();
        sizeSliderPanel.setLayout(new BoxLayout(sizeSliderPanel, BoxLayout.LINE_AXIS));
        sizeSliderPanel.add(Box.createHorizontalGlue());
        sizeSliderPanel.add(countSlider);
        sizeSliderPanel.add(Box.createHorizontalGlue());

        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.PAGE_AXIS));
        if(PlatformSpecificSafe.isWindows){
            filterPanel.add(Box.createVerticalGlue());
        }
        filterPanel.add(clusterLabelPanel);
        filterPanel.add(sizeSliderPanel);

        JLabel sizeLabel = new JLabel("<html>Size (mm<sup>3</sup>)</html>", JLabel.CENTER);
        JPanel sizeLabelPanel = new JPanel();
        sizeLabelPanel.setLayout(new BoxLayout(sizeLabelPanel, BoxLayout.LINE_AXIS));
        sizeLabelPanel.add(Box.createHorizontalGlue());
        sizeLabelPanel.add(sizeLabel);
        sizeLabelPanel.add(Box.createHorizontalGlue());

        sizeText = new ListeningTextField("", 6);
        sizeText.setMinimumSize(sizeText.getPreferredSize());
        sizeText.setMaximumSize(sizeText.getPreferredSize());
        sizeText.addActionListener(this);
        sizeText.setActionCommand("Size");

        JPanel sizeTextPanel = new JPanel();
        sizeTextPanel.setLayout(new BoxLayout(sizeTextPanel, BoxLayout.LINE_AXIS));
        sizeTextPanel.add(Box.createHorizontalGlue());
        sizeTextPanel.add(sizeText);
        sizeTextPanel.add(Box.createHorizontalGlue());

        JPanel sizePanel = new JPanel();
        sizePanel.setLayout(new BoxLayout(sizePanel, BoxLayout.PAGE_AXIS));
        sizePanel.add(sizeLabelPanel);
        sizePanel.add(Box.createVerticalStrut(2));
        sizePanel.add(sizeTextPanel);

        JLabel countLabel = new JLabel("<html>Count<sup> </sup></html>", JLabel.CENTER);
        JPanel countLabelPanel = new JPanel();
        countLabelPanel.setLayout(new BoxLayout(countLabelPanel, BoxLayout.LINE_AXIS));
        countLabelPanel.add(Box.createHorizontalGlue());
        countLabelPanel.add(countLabel);
        countLabelPanel.add(Box.createHorizontalGlue());

        // Shows the stored count when data exists and stays blank otherwise.
        countText = new ListeningTextField((crd != null ? "" + crd.numClusters : ""), 4);
        countText.setMinimumSize(countText.getPreferredSize());
        countText.setMaximumSize(countText.getPreferredSize());
        countText.addActionListener(this);
        countText.setActionCommand("Count");

        JPanel countTextPanel = new JPanel();
        countTextPanel.setLayout(new BoxLayout(countTextPanel, BoxLayout.LINE_AXIS));
        countTextPanel.add(Box.createHorizontalGlue());
        countTextPanel.add(countText);
        countTextPanel.add(Box.createHorizontalGlue());

        JPanel countPanel = new JPanel();
        countPanel.setLayout(new BoxLayout(countPanel, BoxLayout.PAGE_AXIS));
        countPanel.add(countLabelPanel);
        countPanel.add(Box.createVerticalStrut(2));
        countPanel.add(countTextPanel);

        JPanel filterControlsPanel = new JPanel();
        filterControlsPanel.setLayout(new BoxLayout(filterControlsPanel, BoxLayout.LINE_AXIS));
        filterControlsPanel.add(Box.createHorizontalGlue());
        filterControlsPanel.add(Box.createHorizontalStrut(2));
        filterControlsPanel.add(filterPanel);
        filterControlsPanel.add(Box.createHorizontalStrut(2));
        filterControlsPanel.add(sizePanel);
        filterControlsPanel.add(Box.createHorizontalStrut(2));
        filterControlsPanel.add(countPanel);
        filterControlsPanel.add(Box.createHorizontalStrut(2));
        filterControlsPanel.add(Box.createHorizontalGlue());
        
        // Filter controls appear only when at least one non-zero cluster exists; both checks are
        // needed because hasClusters already implies hasClusterData.
        if(hasClusterData && hasClusters){
            add(filterControlsPanel);
        }

        optionsButton = new JButton("\u27A7");
        optionsButton.setFocusable(false);
        // Fixed 17 by 50 size keeps the narrow arrow button from stretching in the box layout.
        optionsButton.setPreferredSize(new Dimension(17, 50));
        optionsButton.setMargin(new Insets(0, 0, 0, 0));
        optionsButton.setMinimumSize(optionsButton.getPreferredSize());
        optionsButton.setMaximumSize(optionsButton.getPreferredSize());
        optionsButton.setActionCommand("show popup");
        optionsButton.addActionListener(this);
        // The popup is built on every rebuild so the hide item's label follows the current hiding
        // flag.
        makePopupMenu();
        add(Box.createHorizontalGlue());
        if(hasClusterData && hasClusters){
            add(optionsButton);
        }
        setBorder(BorderFactory.createLoweredBevelBorder());

        setPreferredSize(new Dimension(WIDTH, HEIGHT));
        setMinimumSize(new Dimension(WIDTH, HEIGHT));
        setMaximumSize(new Dimension(WIDTH, HEIGHT));

        // Gives every child the active colour. disableClusterFilter repaints with
        // HIDDEN_BACKGROUND instead.
        Utilities.colorBackgroundOfAllComponents(this, ACTIVE_BACKGROUND, true);

        // Needed after removeAll and the new adds so the layout is recomputed and the new children
        // appear.
        validate();
        repaint();
    }
    
    /**
     * Returns at once while a search is running. The worker reuses the existing buffer or creates
     * one, fills a fresh EquivalentSetManager through the ROI manager using the screen minimum and
     * sign, then rebuilds the UI on the event thread and notifies cm. If an exception is thrown,
     * cm is not called.
     */
    protected void findClusters(final ClusterManager cm){
        if(findingClusters){
            return;
        }
        findingClusters = true;
        Thread workThread = new Thread(new Runnable(){
            public void run(){
                findingClusters = true;
                
                if (screenVol.getClusterData() == null) {
                    screenVol.setClusterData(createClusterRejectionData());
                } else {
                    // Puts the buffer position back to zero so this pass works from the start
                    // rather than from where the previous pass left it.
                    screenVol.getClusterData().buffer.rewind();
                }
                ClusterRejectionData crd = screenVol.getClusterData();
                try {
                    // A new set manager replaces the previous run's clusters rather than adding to
                    // them.
                    crd.clusters = new EquivalentSetManager(true);
                    double screenMin = screenVol.getDynamicScreenMin();
                    boolean isNegative = screenVol.isNegative();
                    viewer.getROIManager().findComponentMap(screenMin, isNegative, screenVol.getVolume(), crd.buffer, crd.clusters);

                    // UI work is deferred to the event thread. updatePanel must come first because
                    // updateClustersByCount writes to the text fields and slider that updatePanel
                    // replaces.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updatePanel();
                            updateClustersByCount();
                            
                            // Notify the delegate, if any, that the clusters have been found.
                            if(cm!=null)cm.finishedFindingClusters();
                        }
                    });
                } catch (Exception ex) {
                    System.err.println("Problem finding clusters! " + ex.getMessage());
                }                
                
                // Reached on success and after a caught exception, so a failed search does not
                // block later searches.
                findingClusters = false;
            }
        });
        workThread.start();
    }

    /**
     * Creates the per-volume cluster state whose label buffer is the viewer's 3D ROI buffer viewed
     * as ints.
     */
    private ClusterRejectionData createClusterRejectionData() {
        ClusterRejectionData crd = new ClusterRejectionData();

        crd.buffer = viewer.createROIFileBuffer3D().asIntBuffer();
        return crd;
    }

    /**
     * Applies a minimum size of numVoxels. The size field shows numVoxels times voxelVolume, so 10
     * voxels of 8 mm3 display as 80. rejectSmallClusters fills contains and returns how many
     * clusters were kept.
     */
    private void updateClustersBySize(int numVoxels, double voxelVolume) {
        sizeText.setText(numberFormatter.format(numVoxels * voxelVolume));

        ClusterRejectionData crd = screenVol.getClusterData();
        // One slot per cluster label from 0 through getNumClusters, hence the +1.
        crd.contains = new boolean[crd.clusters.getNumClusters() + 1];
        int numClusters = edu.garsalio.ric.roi.mask.manager.ROIManager.rejectSmallClusters(crd.contains, crd.clusters, (double) numVoxels);
        crd.numClusters = numClusters;
        countText.setText("" + numClusters);
        // If this changes the slider value, the slider's listener then reapplies the filter by
        // count and rewrites the size field.
        countSlider.setValue(numClusters);

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                viewer.updateScreenSlices();
            }
        });
    }

    /**
     * Applies the default count, for example min(8, 20) = 8 or min(8, 3) = 3. It needs cluster
     * data to exist.
     */
    protected void updateClustersByCount(){
        ClusterRejectionData crd = screenVol.getClusterData();
        updateClustersByCount(Math.min(DEFAULT_CLUSTER_COUNT, crd.clusters.getNumNonZeroClusters()));
    }
    /**
     * Keeps the largest numClusters clusters. rejectSmallClusters returns a size in voxels, which
     * is shown in mm3 by multiplying by the voxel volume: with 2 x 2 x 2 mm voxels, mmVol is 8,
     * and a 15-voxel result displays as 120.
     */
    protected void updateClustersByCount(int numClusters) {
        double mmVol = viewer.getVolume().getXSize() * viewer.getVolume().getYSize() * viewer.getVolume().getZSize();
        countText.setText("" + numClusters);

        ClusterRejectionData crd = screenVol.getClusterData();
        crd.contains = new boolean[crd.clusters.getNumClusters() + 1];
        double clusterSize = edu.garsalio.ric.roi.mask.manager.ROIManager.rejectSmallClusters(crd.contains, crd.clusters, numClusters);
        countSlider.setValue(numClusters);

        sizeText.setText(numberFormatter.format(clusterSize * mmVol));

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                viewer.updateScreenSlices();
            }
        });
    }

    /**
     * Dispatches on action command strings. The buttons and fields set theirs explicitly; the menu
     * items use their label text as the command, which is why the labels match the strings tested
     * here.
     */
    public void actionPerformed(ActionEvent ae) {

        String command = ae.getActionCommand();
        if (command.equals("Find Clusters")) {
            findClusters(null);
        } else if (command.equals("Size")) {
            double mmVol = viewer.getVolume().getXSize() * viewer.getVolume().getYSize() * viewer.getVolume().getZSize();
            try {
                double filterValue = Double.parseDouble(sizeText.getText());

                // Converts the typed mm3 to a voxel count: 100 mm3 with 8 mm3 voxels gives 12.5,
                // which Math.round makes 13, and the field then shows 13 x 8 = 104.
                updateClustersBySize((int) Math.round(filterValue / mmVol), mmVol);
            } catch (Exception ex) {
                // Any parse or filter failure resets the size field and the slider.
                sizeText.setText("0");
                countSlider.setValue(0);
            }

        } else if (command.equals("Count")) {
            try {
                int clusterCount = Integer.parseInt(countText.getText());
                updateClustersByCount(clusterCount);
            } catch (Exception ex) {
                sizeText.setText("0");
                countSlider.setValue(0);
            }
        } else if (command.equals("show popup")) {
            showPopup();
        } else if (command.equals("Create Stats")) {
            analyzeClusters(true);
        } else if (command.equals("Find Next")) {
            findNextCluster();
        } else if (command.equals("Create ROI")) {
            makeROIs();
        } else if (command.equals("Disable")) {
            disableClusterFilter();
        } else if (command.equals("Enable")) {
            enableClusterFilter();
        } else if (command.equals("Remove")) {
            removeClusterFilter();
        }
    }

    /**
     * Releases the cluster data, detaches it from the volume, rebuilds the panel into its start
     * state, and redraws so that no filter is applied.
     */
    protected void removeClusterFilter(){
        ClusterRejectionData crd = screenVol.getClusterData();
        if (crd != null) {
            crd.cleanup();
            screenVol.setClusterData(null);

            updatePanel();
            viewer.updateScreenSlices();
        }
    }
    
    protected boolean hasClusterData(){
        return screenVol.getClusterData()!=null;
    }
    
    /**
     * Keeps the cluster data but sets hiding, flips the menu item to Enable, and greys the panel
     * so the user can see the filter is off.
     */
    protected void disableClusterFilter(){
        ClusterRejectionData crd = screenVol.getClusterData();
        if (crd != null) {
            crd.hiding = true;
            hideItem.setText("Enable");
            hideItem.setActionCommand("Enable");
            Utilities.colorBackgroundOfAllComponents(this, HIDDEN_BACKGROUND, true);
            viewer.updateScreenSlices();
        }
    }
    
    /**
     * Reverses disableClusterFilter: clears hiding, restores the Disable label and command, and
     * repaints with the active colour.
     */
    protected void enableClusterFilter(){
        ClusterRejectionData crd = screenVol.getClusterData();
        if (crd != null) {
            crd.hiding = false;
            hideItem.setText("Disable");
            hideItem.setActionCommand("Disable");
            Utilities.colorBackgroundOfAllComponents(this, ACTIVE_BACKGROUND, true);
            viewer.updateScreenSlices();
        }
    }
    
    /**
     * Computes cluster statistics on a worker thread. Passing null analyses every cluster;
     * otherwise the viewer's current index is passed. Results are logged on the event thread,
     * limited to the count shown in the count field.
     */
    protected void analyzeClusters(final boolean analyzeAll) {

        Thread workThread = new Thread(new Runnable() {

            public void run() {
                final Vector<Cluster> clusterVec = ClusterOperations.analyzeClusters(viewer, screenVol, screenVol.getClusterData(),
                        (analyzeAll ? null : viewer.getCurrentIndex(null)));

                // Display the clusters, limited by what is shown in the UI.
                int numClustersToDisplay = 0;
                try{
                    // A blank or non-numeric count leaves this at 0, so no result lines are
                    // written.
                    numClustersToDisplay = Integer.parseInt(countText.getText());
                } catch(Exception ex){}
                final int numClustersToDisplayF = numClustersToDisplay;
                
                if(clusterVec!=null){
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {

                            int count =0;
                            // Walks the whole vector but logs only the first numClustersToDisplayF
                            // entries, in the order analyzeClusters returned them.
                            for(Iterator<Cluster> it = clusterVec.iterator();it.hasNext();){
                                Cluster cluster = it.next();

                                if(count<(numClustersToDisplayF)){
                                    // Every line gets the same label and the colour of lookup
                                    // table entry 0.
                                    Object[] desAndColor = new Object[]{"Cluster", new Color(screenVol.getLookupTableManager().lookupRed(0), screenVol.getLookupTableManager().lookupGreen(0), screenVol.getLookupTableManager().lookupBlue(0))};

                                    viewer.getMangoExecutive().getResultsManager().makeLogicalLine(viewer, desAndColor, cluster.count, cluster.maxCoord,
                                            cluster.max, cluster.minCoord, cluster.min, cluster.getCentroid(), cluster.getMean(),
                                            cluster.getStdev(), cluster.sum);

                                    count++;
                                }
                            }
                        }
                    });
                }
            }
        });
        workThread.start();

    }

    /**
     * Converts the size field to a voxel threshold with the same rounding used for the Size
     * command, asks for the next cluster after the current index, and moves the viewer there on
     * the event thread if one is found.
     */
    private void findNextCluster() {
        Thread workThread = new Thread(new Runnable() {

            public void run() {
                double filterValue = Double.parseDouble(sizeText.getText());
                double mmVol = viewer.getVolume().getXSize() * viewer.getVolume().getYSize() * viewer.getVolume().getZSize();
                final Coordinate coord = ClusterOperations.findNextCluster(viewer, screenVol, screenVol.getClusterData(),
                        viewer.getCurrentIndex(null), (int) Math.round(filterValue / mmVol));

                if (coord != null) {
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            viewer.setCurrentCoordinate(coord, true, 0);
                        }
                    });
                }
            }
        });
        workThread.start();
    }

    private void makeROIs() {
        Thread workThread = new Thread(new Runnable() {

            public void run() {
                double filterValue = 0;
                try {
                    filterValue = Double.parseDouble(sizeText.getText());
                } catch (Exception ex) {
                }
                double mmVol = viewer.getVolume().getXSize() * viewer.getVolume().getYSize() * viewer.getVolume().getZSize();
                // An empty or invalid size field gives a threshold of 0 voxels.
                ClusterOperations.makeROIOfCluster(viewer, screenVol, screenVol.getClusterData(),
                        viewer.getCurrentIndex(null), (int) Math.round(filterValue / mmVol));
            }
        });
        workThread.start();
    }

    public ScreenVolume getScreenVolume() {
        return screenVol;
    }

    /**
     * Builds the options popup. Every item reports back to actionPerformed through its label, and
     * the hide item starts as Enable only when the filter is currently hidden.
     */
    private void makePopupMenu() {
        popup = new JPopupMenu();
        popup.addPopupMenuListener(this);
        JMenuItem findItem = new JMenuItem("Find Next");
        findItem.addActionListener(this);
        popup.add(findItem);
        JMenuItem analyzeAllItem = new JMenuItem("Create Stats");
        analyzeAllItem.addActionListener(this);
        popup.add(analyzeAllItem);
        JMenuItem roiItem = new JMenuItem("Create ROI");
        roiItem.addActionListener(this);
        popup.add(roiItem);
        popup.add(new JToolBar.Separator(new Dimension(0, 8)));
        ClusterRejectionData crd = screenVol.getClusterData();
        hideItem.setText((crd != null && crd.hiding) ? "Enable" : "Disable");
        hideItem.addActionListener(this);
        popup.add(hideItem);
        JMenuItem removeItem = new JMenuItem("Remove");
        removeItem.addActionListener(this);
        popup.add(removeItem);
    }

    public void showPopup() {
        final long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
        // Opens the popup only if more than 250 ms have passed since the last cancel.
        if (timeSinceCancel > 250) {
            popup.show(optionsButton, 15, 0);
        }
    }

    public void popupMenuCanceled(PopupMenuEvent pme) {
        // Only this panel's own popup updates the cancel time.
        if (pme.getSource() == popup) {
            popupTimeCanceled = new Date().getTime();
        }
    }

    /**
     * Required by PopupMenuListener; no work is needed before the popup shows or hides.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
    }
}
