/*
 * Shows a fixed-size strip of cluster-filter controls for one overlay volume in the slice viewer,
 * and runs cluster search, filtering and reporting from it. updatePanel rebuilds every child
 * component from the overlay's ClusterRejectionData and picks one of three states: a start hint, a
 * no-clusters hint, or the rank and size filter controls with an options menu. User actions reach
 * actionPerformed as command strings. Slow work (search, stats, ROI creation, next-cluster lookup)
 * runs on new threads and hands UI updates back to the event thread. The rank and size fields are
 * two views of one filter: setting either one recomputes the per-cluster contains flags, rewrites
 * the other field and asks the viewer to redraw.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay;

import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.operations.ClusterOperations;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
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
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Used to display cluster analysis controls in the overlay panel.
 */
public class ClusterAnalysisPanel extends JPanel implements ActionListener, PopupMenuListener {
    
    private JButton optionsButton;
    
    private JMenuItem hideItem;
    
    private JPopupMenu popup;
    
    private JSlider countSlider;
    
    private MangoTextField countText;
    
    private MangoTextField sizeText;
    
    /**
     * Written by the search worker thread and read on the event thread, hence volatile; while
     * true, further findClusters calls return at once.
     */
    private volatile boolean findingClusters;
    
    /**
     * Last slider value the change listener applied; the listener skips events whose value equals
     * it.
     */
    private int countSliderLastValue;
    
    /**
     * Wall-clock milliseconds of the last popup cancel, compared in showPopup.
     */
    private long popupTimeCanceled;
    
    private final ImageIcon icon;
    
    /**
     * Formats the size field, which is always shown in mm³ and never in voxels.
     */
    private final MangoNumberFormatter formatter = new MangoNumberFormatter();
    
    private final SliceViewer viewer;
    
    private final ScreenVolume screenVol;
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Panel background while the filter is enabled; HIDDEN_BACKGROUND marks it disabled.
     */
    public static final Color ACTIVE_BACKGROUND = new Color(225, 225, 225);
    
    public static final Color HIDDEN_BACKGROUND = new Color(175, 175, 175);
    
    /**
     * These ACTION_ strings serve both as menu labels and as the action commands matched literally
     * in actionPerformed, so changing one text changes the command.
     */
    public static final String ACTION_FIND = "Find next cluster";
    
    public static final String ACTION_REMOVE = "Remove this filter";
    
    public static final String ACTION_ROI = "Create ROIs of clusters";
    
    public static final String ACTION_STATS = "Create stats of clusters";
    
    public static final String NO_CLUSTERS_LABEL = "No clusters found. Click to try again...";
    
    public static final String START_LABEL = "Click button to search for clusters...";
    
    /**
     * Upper bound on the rank applied automatically after each search.
     */
    public static final int DEFAULT_CLUSTER_COUNT = 8;
    
    /**
     * WIDTH and HEIGHT fix the preferred, minimum and maximum size, so layouts cannot stretch the
     * panel.
     */
    public static final int HEIGHT = 60;
    
    public static final int WIDTH = 380;
    
    /**
     * updatePanel has to run here, because it creates every widget field the other methods
     * dereference.
     */
    protected ClusterAnalysisPanel(SliceViewer viewer, ScreenVolume screenVol, ImageIcon icon) {
        this.viewer = viewer;
        this.screenVol = screenVol;
        this.icon = icon;
        updatePanel();
    }
    
    /**
     * "Find Clusters", "Size", "Count" and "show popup" are set on widgets in updatePanel;
     * "Enable" and "Disable" come from hideItem and swap on each toggle.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        
        if (command.equals("Find Clusters")) {
            findClusters(null);
        } else if (command.equals("Size")) {
            // Volume of one voxel in mm³, taken from the per-axis voxel sizes; for example, 2 × 2
            // × 2 mm gives 8.
            double mmVol = viewer.getVolume().getXSize() *
                           viewer.getVolume().getYSize() *
                           viewer.getVolume().getZSize();
            
            try {
                double filterValue = Double.parseDouble(sizeText.getText());
                // Converts the typed mm³ into a whole voxel count, for example 100 / 8 = 12.5,
                // which rounds to 13 voxels.
                updateClustersBySize((int) Math.round(filterValue / mmVol), mmVol);
            } catch(Exception ex) {
                AppLogger.warn(ex);
                
                // On bad input the fields reset; JSlider clamps the 0 to its minimum, and a real
                // value change fires the slider listener, which reapplies the filter by count.
                sizeText.setText("0");
                countSlider.setValue(0);
            }
        } else if (command.equals("Count")) {
            try {
                int clusterCount = Integer.parseInt(countText.getText());
                updateClustersByCount(clusterCount);
            } catch(Exception ex) {
                AppLogger.warn(ex);
                
                sizeText.setText("0");
                countSlider.setValue(0);
            }
        } else if (command.equals("show popup")) {
            showPopup();
        } else if (command.equals("Create stats of clusters")) {
            analyzeClusters(true);
        } else if (command.equals("Find next cluster")) {
            findNextCluster();
        } else if (command.equals("Create ROIs of clusters")) {
            makeROIs();
        } else if (command.equals("Disable")) {
            disableClusterFilter();
        } else if (command.equals("Enable")) {
            enableClusterFilter();
        } else if (command.equals("Remove this filter")) {
            removeClusterFilter();
        }
    }
    
    public ScreenVolume getScreenVolume() {
        return screenVol;
    }
    
    @Override
    public void popupMenuCanceled(PopupMenuEvent pme) {
        if (pme.getSource() == popup) {
            popupTimeCanceled = new Date().getTime();
        }
    }
    
    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
        //Do nothing
    }
    
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
        //Do nothing
    }
    
    /**
     * The boolean argument is not read. Work runs on a new thread, and the results are posted back
     * through printClusters.
     */
    protected void analyzeClusters(boolean analyzeAll) {
        Thread workThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                int numClustersToDisplay = 0;

                try {
                    // If the rank text does not parse, the count stays 0 and printClusters adds no
                    // statistics.
                    numClustersToDisplay = Integer.parseInt(countText.getText());
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }

                Vector<ClusterStat> clusterVec = ClusterOperations.analyzeClusters(viewer, screenVol.getVolume(), screenVol.getClusterData());
                
                printClusters(viewer,screenVol,numClustersToDisplay,clusterVec);            
            }
        }, "ClusterAnalysisPanel.analyzeClusters() Thread");
        
        workThread.start();
    }
    
    /**
     * Blocks the caller until the event thread has added the results, so it must not be called
     * from the event thread, where invokeAndWait throws. A null vector does nothing.
     */
    public static void printClusters(final SliceViewer viewer,final ScreenVolume overlay, int numClustersToDisplay, final Vector<ClusterStat> clusterVec) {
        final int numClustersToDisplayF = numClustersToDisplay;
        if(clusterVec!= null) {                
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        Iterator<ClusterStat> it = clusterVec.iterator();
                        int count = 0;
                        while (it.hasNext()) {
                            ClusterStat cluster = it.next();
                            
                            // Only the first numClustersToDisplay entries, in vector order, become
                            // results. For example, a request for 3 from 5 clusters adds "Cluster
                            // 1 of 3" to "Cluster 3 of 3", and the rest are iterated but skipped.
                            if(count<numClustersToDisplayF) {
                                AnalysisImpl analysis = cluster.makeAnalysis(overlay);
                                // Stats are scaled by the viewer volume's voxel volume, so sizes
                                // are reported in physical units.
                                analysis.setUnitSize(viewer.getVolume().getVoxelVolume());
                                analysis.setDescription("Cluster "+(count+1)+" of "+numClustersToDisplayF);

                                viewer.getMango().getResultsManager().addStatistic(viewer, overlay.getVolume(), analysis);
                                count++;
                            }
                        }
                    }
                });
            } catch(InterruptedException ex) {
                AppLogger.error(ex);
            } catch(InvocationTargetException ex) {
                AppLogger.error(ex);
            }            
        }
    }
    
    /**
     * Sets the hiding flag the renderer reads, flips the menu item to offer "Enable", greys the
     * panel and forces a redraw. It does nothing when no cluster data exists.
     */
    protected void disableClusterFilter() {
        ClusterRejectionData crd = screenVol.getClusterData();
        if (crd != null) {
            crd.hiding = true;
 
            hideItem.setText("Enable");
            hideItem.setActionCommand("Enable");

            SwingWidgetUtilities.colorBackgroundOfAllComponents(this, HIDDEN_BACKGROUND, new Class[]{JTextField.class});

            viewer.forceImageUpdate();
            viewer.updateScreenSlices();
        }
    }
    
    /**
     * Mirror of disableClusterFilter: clears hiding, offers "Disable" again and restores the
     * active background.
     */
    protected void enableClusterFilter() {
        ClusterRejectionData crd = screenVol.getClusterData();
        if (crd != null) {
            crd.hiding = false;
 
            hideItem.setText("Disable");
            hideItem.setActionCommand("Disable");

            SwingWidgetUtilities.colorBackgroundOfAllComponents(this, ACTIVE_BACKGROUND, new Class[]{JTextField.class});

            viewer.forceImageUpdate();
            viewer.updateScreenSlices();    
        }
    }
    
    /**
     * cm may be null, as it is from the button. The guard stops a second search from starting
     * while one is running on the worker thread.
     */
    protected void findClusters(final ClusterManager cm) {        
        if (findingClusters) {
            return;
        }
        findingClusters = true;
        
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The search stores its result in screenVol's cluster data, which the posted UI
                // update then reads.
                ClusterOperations.findCluster(viewer, screenVol, screenVol.getDynamicScreenMin());

                SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                    @Override
                    public void run() {
                        // The panel is rebuilt first so that the widgets match the new cluster
                        // data before the default rank is applied to them.
                        updatePanel();
                        updateClustersByCount();
                        
                        if(cm!=null) {
                            cm.finishedFindingClusters(screenVol.getClusterData().clusters.getNumNonZeroClusters());
                        }
                    }
                });

                // Cleared on the worker right after posting, so a new search can start before the
                // posted update has run.
                findingClusters = false;
            }
        }, "ClusterAnalysisPanel.findClusters() Thread");
        
        workThread.start();
    }
    
    protected boolean hasClusterData() {
        return screenVol.getClusterData() != null;
    }
    
    /**
     * Releases the cluster data, detaches it from the overlay and rebuilds the panel, which then
     * shows the start hint.
     */
    protected void removeClusterFilter() {
        ClusterRejectionData crd = screenVol.getClusterData();
        if (crd != null) {
            crd.cleanup();
            screenVol.setClusterData(null);
            updatePanel();
            viewer.forceImageUpdate();
            viewer.updateScreenSlices();
        }
    }
    
    /**
     * Requires cluster data. Caps the rank at DEFAULT_CLUSTER_COUNT, so 20 clusters give 8 and 5
     * clusters give 5.
     */
    protected void updateClustersByCount() {
        ClusterRejectionData crd = screenVol.getClusterData();
        updateClustersByCount(Math.min(DEFAULT_CLUSTER_COUNT, crd.clusters.getNumNonZeroClusters()));
    }
    
    /**
     * Reads the size field on the worker thread and converts it to voxels the same way as the
     * "Size" command. Unlike makeROIs, it has no fallback for text that does not parse.
     */
    private void findNextCluster() {
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                double filterValue = Double.parseDouble(sizeText.getText());
                
                final double mmVol = viewer.getVolume().getXSize() *
                               viewer.getVolume().getYSize() *
                               viewer.getVolume().getZSize();
                
                // The search starts from the viewer's current index and uses the voxel-count
                // threshold. A null result leaves the view where it was.
                final Coordinate coord = ClusterOperations.findNextCluster(viewer, screenVol, screenVol.getClusterData(), viewer.getCurrentIndex(null), (int) Math.round(filterValue / mmVol));

                if(coord != null) {
                    SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                        @Override
                        public void run() {
                            viewer.setCurrentCoordinate(coord, true, 0);
                        }
                    });
                }
            }
        }, "ClusterAnalysisPanel.findNextCluster() Thread");
        
        workThread.start();
    }
    
    /**
     * Rebuilt on every updatePanel. hideItem is the fresh item made there, and only its label and
     * command are set here.
     */
    private void makePopupMenu() {
        popup = new JPopupMenu();
        popup.addPopupMenuListener(this);
        

        JMenuItem findItem = new JMenuItem(ACTION_FIND);
        findItem.addActionListener(this);
        popup.add(findItem);

        JMenuItem analyzeAllItem = new JMenuItem(ACTION_STATS);
        analyzeAllItem.addActionListener(this);
        popup.add(analyzeAllItem);
        
        JMenuItem roiItem = new JMenuItem(ACTION_ROI);
        roiItem.addActionListener(this);
        popup.add(roiItem);
        
        popup.add(new JToolBar.Separator(new Dimension(0, 8)));

        ClusterRejectionData crd = screenVol.getClusterData();
        // The toggle offers "Enable" only when data exists and is hidden; otherwise it offers
        // "Disable".
        String hideCommand = (crd != null && crd.hiding) ? "Enable" : "Disable";
        hideItem.setText(hideCommand);
        hideItem.setActionCommand(hideCommand);
        hideItem.addActionListener(this);
        popup.add(hideItem);

        JMenuItem removeItem = new JMenuItem(ACTION_REMOVE);
        removeItem.addActionListener(this);
        popup.add(removeItem);
    }
    
    /**
     * A size that does not parse falls back to 0 mm³, which is 0 voxels.
     */
    private void makeROIs() {     
        double filterValue = 0;
        
        try {
            filterValue = Double.parseDouble(sizeText.getText());
        } catch(Exception ex) {
            AppLogger.info(ex);
        }
                
        double mmVol = viewer.getVolume().getXSize() *
                       viewer.getVolume().getYSize() *
                       viewer.getVolume().getZSize();
        
        final int size = (int) Math.round(filterValue / mmVol);
        
        // Records the action under this name with a null first argument and the voxel threshold as
        // text, before the work starts.
        viewer.recordAction("runGenerateClusterROI", new String[]{null, String.valueOf(size)});

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The ROIs are built off the event thread from the overlay's current cluster data,
                // using the same voxel threshold.
                ClusterOperations.makeROIOfCluster(viewer.getROIManager(), screenVol.getClusterData(), size, 0L, null);
            }
        }, "ClusterAnalysisPanel.makeROIs() Thread");

        workThread.start();
    }
    
    private void showPopup() {
        long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
        
        // Within 250 ms of a cancel the click is ignored, so the button toggles the menu closed
        // rather than reopening it.
        if (timeSinceCancel > 250) {
            popup.show(optionsButton, optionsButton.getPreferredSize().width, 0);
        }
    }
    
    /**
     * Applies a filter by rank: keeps the numClusters largest clusters and shows the resulting
     * size threshold in mm³.
     */
    private void updateClustersByCount(int numClusters) {
        double mmVol = viewer.getVolume().getXSize() *
                       viewer.getVolume().getYSize() *
                       viewer.getVolume().getZSize();
        
        countText.setText(String.valueOf(numClusters));

        ClusterRejectionData crd = screenVol.getClusterData();
        // A fresh flag array, one entry per cluster count plus one, so no flags from an earlier
        // filter carry over.
        crd.contains = new boolean[crd.clusters.getNumClusters() + 1];

        // This overload takes a count and returns a size in voxels; the size overload used in
        // updateClustersBySize takes a double and returns a count.
        double clusterSize = ROIManager.rejectSmallClusters(crd.contains, crd.clusters, numClusters);
        // If the value changes, the slider listener runs and calls this method again with the same
        // value; the inner setValue then fires nothing because the value is unchanged.
        countSlider.setValue(numClusters);        
        sizeText.setText(formatter.format(clusterSize * mmVol));
                
        // The redraw is posted to the event thread, because this method is also reached from the
        // search's posted update and from the slider listener.
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
           @Override
            public void run() {
                viewer.forceImageUpdate();
                viewer.updateScreenSlices();
            }
        });
    }
    
    /**
     * Applies a filter by minimum size in voxels and reports how many clusters remain.
     */
    private void updateClustersBySize(int numVoxels, double voxelVolume) {        
        // Echoes the rounded threshold back in mm³. For example, 13 voxels × 8 mm³ shows 104, not
        // the typed 100.
        sizeText.setText(formatter.format(numVoxels * voxelVolume));

        ClusterRejectionData crd = screenVol.getClusterData();
        crd.contains = new boolean[crd.clusters.getNumClusters() + 1];

        int numClusters = ROIManager.rejectSmallClusters(crd.contains, crd.clusters, (double) numVoxels);
        // The kept count is stored on the cluster data, and updatePanel later restores the slider
        // and rank field from it.
        crd.numClusters = numClusters;

        countText.setText(String.valueOf(numClusters));
        // JSlider clamps to its range, and a change fires the listener, which reapplies the filter
        // by rank.
        countSlider.setValue(numClusters);
                
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                viewer.forceImageUpdate();
                viewer.updateScreenSlices();
            }
        });
    }
    
    /**
     * Discards and recreates all children and widget fields. The controls are built even when they
     * are not added, so the fields used by actionPerformed are never left unset.
     */
    private void updatePanel() {        
        removeAll();
        
        ClusterRejectionData crd = screenVol.getClusterData();        
        boolean hasClusterData = crd != null;
        // Three states: no data shows the start hint, data with zero non-empty clusters shows the
        // no-clusters hint, and otherwise the filter controls and options button are shown.
        boolean hasClusters = hasClusterData && crd.clusters.getNumNonZeroClusters() > 0;

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
        JButton goButton = new JButton(icon);
        goButton.setActionCommand("Find Clusters");
        goButton.addActionListener(this);
        // Makes the search button square, with its width equal to its natural height, and pins
        // that size.
        goButton.setPreferredSize(new Dimension(goButton.getPreferredSize().height, goButton.getPreferredSize().height));
        goButton.setMaximumSize(goButton.getPreferredSize());
        goButton.setMinimumSize(goButton.getPreferredSize());

        // Created before makePopupMenu, which configures it and adds it to the new popup.
        hideItem = new JMenuItem();

        JLabel startLabel = new JLabel();
        startLabel.setForeground(Color.GRAY);

        add(Box.createHorizontalStrut(6));
        add(goButton);
        add(Box.createHorizontalGlue());

        if (!hasClusterData) {
            startLabel.setText(START_LABEL);
            add(startLabel);
        } else if (!hasClusters) {
            startLabel.setText(NO_CLUSTERS_LABEL);
            add(startLabel);
        }

        JLabel clusterLabel = new JLabel("<html>Cluster Filter<sup> </sup></html>", SwingConstants.CENTER);
        JPanel clusterLabelPanel = new JPanel();
        clusterLabelPanel.setLayout(new BoxLayout(clusterLabelPanel, BoxLayout.X_AXIS));
        clusterLabelPanel.add(Box.createHorizontalGlue());
        clusterLabelPanel.add(clusterLabel);
        clusterLabelPanel.add(Box.createHorizontalGlue());

        // Default range 1–100. With data, the maximum becomes the non-empty cluster count and the
        // value becomes the stored rank.
        countSlider = new JSlider(1, 100, 1);
        countSlider.setFocusable(false);

        if (Platform.WINDOWS) {
            countSlider.setPaintTicks(true);
        }

        // The listener is attached only after these values are set, so building the panel does not
        // run the filter.
        if (screenVol.getClusterData() != null) {
            countSlider.setMaximum(crd.clusters.getNumNonZeroClusters());
            countSlider.setValue(crd.numClusters);
        }

       countSlider.addChangeListener(new ChangeListener() {
           @Override
            public void stateChanged(ChangeEvent ce) {
                int countSliderNewValue = countSlider.getValue();

                // Skips events whose value was already applied, such as the echo of setValue from
                // updateClustersByCount.
                if (countSliderNewValue != countSliderLastValue) {
                    countText.setText(String.valueOf(countSliderNewValue));
                    updateClustersByCount(countSliderNewValue);
                    countSliderLastValue = countSliderNewValue;
                }
            }
        });

        JPanel sizeSliderPanel = new JPanel();
        sizeSliderPanel.setLayout(new BoxLayout(sizeSliderPanel, BoxLayout.X_AXIS));
        sizeSliderPanel.add(Box.createHorizontalGlue());
        sizeSliderPanel.add(countSlider);
        sizeSliderPanel.add(Box.createHorizontalGlue());

        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.Y_AXIS));

        if (Platform.WINDOWS) {
            filterPanel.add(Box.createVerticalGlue());
        }

        filterPanel.add(clusterLabelPanel);
        filterPanel.add(sizeSliderPanel);

        JLabel sizeLabel = new JLabel("<html>Size (mm<sup>3</sup>)</html>", SwingConstants.CENTER);

        JPanel sizeLabelPanel = new JPanel();
        sizeLabelPanel.setLayout(new BoxLayout(sizeLabelPanel, BoxLayout.X_AXIS));
        sizeLabelPanel.add(Box.createHorizontalGlue());
        sizeLabelPanel.add(sizeLabel);
        sizeLabelPanel.add(Box.createHorizontalGlue());

        // The size field starts empty and is filled only when a filter is applied.
        sizeText = new MangoTextField("", 6);
        sizeText.setMinimumSize(sizeText.getPreferredSize());
        sizeText.setMaximumSize(sizeText.getPreferredSize());
        sizeText.addActionListener(this);
        sizeText.setActionCommand("Size");

        JPanel sizeTextPanel = new JPanel();
        sizeTextPanel.setLayout(new BoxLayout(sizeTextPanel, BoxLayout.X_AXIS));
        sizeTextPanel.add(Box.createHorizontalGlue());
        sizeTextPanel.add(sizeText);
        sizeTextPanel.add(Box.createHorizontalGlue());

        JPanel sizePanel = new JPanel();
        sizePanel.setLayout(new BoxLayout(sizePanel, BoxLayout.Y_AXIS));
        sizePanel.add(sizeLabelPanel);
        sizePanel.add(Box.createVerticalStrut(2));
        sizePanel.add(sizeTextPanel);

        JLabel countLabel = new JLabel("<html>Rank<sup> </sup></html>", SwingConstants.CENTER);

        JPanel countLabelPanel = new JPanel();
        countLabelPanel.setLayout(new BoxLayout(countLabelPanel, BoxLayout.X_AXIS));
        countLabelPanel.add(Box.createHorizontalGlue());
        countLabelPanel.add(countLabel);
        countLabelPanel.add(Box.createHorizontalGlue());

        // The rank field starts from the stored rank when data exists, and is empty otherwise.
        countText = new MangoTextField(crd != null ? String.valueOf(crd.numClusters) : "", 4);
        countText.setMinimumSize(countText.getPreferredSize());
        countText.setMaximumSize(countText.getPreferredSize());
        countText.addActionListener(this);
        countText.setActionCommand("Count");

        JPanel countTextPanel = new JPanel();
        countTextPanel.setLayout(new BoxLayout(countTextPanel, BoxLayout.X_AXIS));
        countTextPanel.add(Box.createHorizontalGlue());
        countTextPanel.add(countText);
        countTextPanel.add(Box.createHorizontalGlue());

        JPanel countPanel = new JPanel();
        countPanel.setLayout(new BoxLayout(countPanel, BoxLayout.Y_AXIS));
        countPanel.add(countLabelPanel);
        countPanel.add(Box.createVerticalStrut(2));
        countPanel.add(countTextPanel);

        JPanel filterControlsPanel = new JPanel();
        filterControlsPanel.setLayout(new BoxLayout(filterControlsPanel, BoxLayout.X_AXIS));
        filterControlsPanel.add(Box.createHorizontalGlue());
        filterControlsPanel.add(Box.createHorizontalStrut(2));
        filterControlsPanel.add(filterPanel);
        filterControlsPanel.add(Box.createHorizontalStrut(2));
        filterControlsPanel.add(countPanel);
        filterControlsPanel.add(Box.createHorizontalStrut(2));
        filterControlsPanel.add(sizePanel);
        filterControlsPanel.add(Box.createHorizontalStrut(2));
        filterControlsPanel.add(Box.createHorizontalGlue());
        
        if(hasClusterData && hasClusters) {
            add(filterControlsPanel);
        }

        optionsButton = new JButton(MangoStyle.ICON_OPTIONS);
        optionsButton.setMinimumSize(optionsButton.getPreferredSize());
        optionsButton.setMaximumSize(optionsButton.getPreferredSize());
        optionsButton.setActionCommand("show popup");
        optionsButton.addActionListener(this);

        // Must run after optionsButton and hideItem exist; the popup is anchored to the button in
        // showPopup.
        makePopupMenu();

        add(Box.createHorizontalGlue());
        
        if(hasClusterData && hasClusters) {
            add(optionsButton);
            add(Box.createHorizontalStrut(4));
        }

        setBorder(BorderFactory.createLoweredBevelBorder());
        setPreferredSize(new Dimension(WIDTH, HEIGHT));
        setMinimumSize(new Dimension(WIDTH, HEIGHT));
        setMaximumSize(new Dimension(WIDTH, HEIGHT));

        // Resets the background to the active colour, so a rebuilt panel does not show the hidden
        // colour even if the data's hiding flag is set.
        SwingWidgetUtilities.colorBackgroundOfAllComponents(this, ACTIVE_BACKGROUND, new Class[]{JTextField.class});

        validate();
        repaint();
    }
}
