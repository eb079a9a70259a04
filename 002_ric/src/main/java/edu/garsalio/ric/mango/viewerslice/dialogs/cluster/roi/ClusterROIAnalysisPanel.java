/*
 * Builds and drives the cluster-filter controls of a cluster dialog: a rank slider, a rank field
 * and a size field in cubic millimetres, all bound to the cluster data that the ROI manager stores
 * for one ROI colour. Typing a rank or moving the slider keeps the N largest clusters, while
 * typing a size keeps clusters at least that large; each path writes its result back into the
 * other controls and then refreshes the viewer. Searching, measuring, splitting, deleting and
 * jumping to the next cluster run on worker threads, and their UI updates are posted back to the
 * Swing event thread. Finished work is reported to the ClusterROIManager given at construction.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.operations.ClusterOperations;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.Color;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** This class represents the bottom chunk of the Cluster Dialog, the stuff after
    the "FIND CLUSTERS" button is pressed. */
public final class ClusterROIAnalysisPanel extends JPanel implements ActionListener
{
    private JLabel countLabel;
    private JLabel sizeLabel;
    private JSlider countSlider;
    private MangoTextField countText;
    private MangoTextField sizeText;

    /**
     * Set and tested inside a synchronized block, but cleared by the worker thread outside it, so
     * it is volatile to make that reset visible to the next caller.
     */
    private volatile boolean findingClusters;
    /**
     * Slider value last acted on; the change listener compares against it so that a setValue
     * repeating the current value does not rerun the count filter.
     */
    private int countSliderLastValue;
    /**
     * Index of the ROI colour whose cluster data this panel edits; -1 until setROIColor is called,
     * and it must be a valid index before makeROIs, which uses it to pick from MASKS.
     */
    private int roiColor;

    private final ClusterROIManager clusterManager;
    private final MangoNumberFormatter formatter = new MangoNumberFormatter();
    private final SliceViewer viewer;
    private final ROIManager roiManager;

    private static final long serialVersionUID = 1L;
    /**
     * Background used while the filter is shown; HIDDEN_BACKGROUND marks the panel while the
     * filter is hidden.
     */
    public static final Color ACTIVE_BACKGROUND = new Color(225, 225, 225);
    public static final Color HIDDEN_BACKGROUND = new Color(175, 175, 175);
    /**
     * These command strings are compared in actionPerformed, so a button must use exactly the same
     * text to reach its handler.
     */
    public static final String ACTION_CREATE = "Create stats of clusters";
    public static final String ACTION_DELETE = "Delete filtered clusters";
    public static final String ACTION_FIND = "Find next cluster";
    public static final String ACTION_REMOVE = "Remove filter";
    public static final String ACTION_SPLIT = "Split clusters into ROIs";
    public static final int DEFAULT_CLUSTER_COUNT = 8;
    public static final int HEIGHT = 85;
    public static final int WIDTH = 390;
    //Convenience variables
    private static final long [] MASKS = AbstractROIBuffer.getMasks();

    /**
     * The ROI manager is read once from the viewer, so this panel always works with the manager
     * the viewer had when it was built.
     */
    protected ClusterROIAnalysisPanel(SliceViewer viewer, ClusterROIManager clusterManager)
    {
        this.viewer = viewer;
        roiManager = viewer.getROIManager();
        this.clusterManager = clusterManager;
        roiColor = -1;
        createUI();
    }

    /**
     * Sends each action command to its handler; "Find Clusters", "Size", "Count", "Disable" and
     * "Enable" are plain literals, and the rest are the ACTION_ constants.
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        //Find Clusters
        String command = ae.getActionCommand();
        if(command.equals("Find Clusters"))
            findClusters(null);
        //
        //Size Changed
        else
        if(command.equals("Size"))
            updateClusterBySize();
        //
        //Rank Changed
        else
        if(command.equals("Count"))
        {
            // A rank that will not parse as an int resets the size field to "0" and sets the
            // slider to 0, which the slider clamps to its minimum.
            try
            {
                int clusterCount = Integer.parseInt(countText.getText());
                updateClustersByCount(clusterCount);
            }
            catch(Exception ex)
            {
                AppLogger.warn(ex);
                sizeText.setText("0");
                countSlider.setValue(0);
            }
        }
        //
        //Measure
        else
        if(command.equals(ACTION_CREATE))
            analyzeClusters(true);
        //
        //Find Next Cluster
        else
        if(command.equals(ACTION_FIND))
            findNextCluster();
        //
        //Disable Filter
        else
        if(command.equals("Disable"))
            disableClusterFilter();
        //
        //Enable Filter
        else
        if(command.equals("Enable"))
            enableClusterFilter();
        //
        //Remove Filter
        else
        if(command.equals(ACTION_REMOVE))
            removeClusterFilter();
        //
        //Filter Screen to ROI
        else
        if(command.equals(ACTION_DELETE))
            filterROI();
        else
        if(command.equals(ACTION_SPLIT))
            makeROIs();
    }

    /**
     * The slider value is the rank, meaning the number of largest clusters currently kept.
     */
    public int getNumVisibleComponents()
    {
        return countSlider.getValue();
    }

    /**
     * The slider maximum is set to the number of non-empty clusters, so any value below it means
     * some clusters are being hidden.
     */
    public boolean isFiltering()
    {
        return countSlider.getValue() < countSlider.getMaximum();
    }

    public int getROIColor()
    {
        return roiColor;
    }

    public void setROIColor(int roiColor)
    {
        this.roiColor = roiColor;
    }

    /**
     * Runs on a worker thread: computes statistics for the stored clusters of roiColor, then
     * prints as many as the rank field asks for; a rank that will not parse leaves the limit at 0,
     * so nothing is added.
     */
    protected void analyzeClusters(boolean analyzeAll)
    {
        Thread workThread = new Thread(new Runnable()
        {
            public void run()
            {
                ScreenVolume screenVol = viewer.getCurrentScreenVolume();
                Vector<ClusterStat> clusterVec = ClusterOperations.analyzeClusters(viewer,
                    screenVol.getVolume(), roiManager.getClusterData(roiColor));
                int numClustersToDisplay = 0;
                try
                {
                    numClustersToDisplay = Integer.parseInt(countText.getText());
                }
                catch(Exception ex){AppLogger.info(ex);}

                //Print if not null
                printClusters(viewer, screenVol, numClustersToDisplay, roiColor, clusterVec);
            }
        }, "ClusterAnalysisPanel.analyzeClusters() Thread");
        workThread.start();
    }

    /**
     * Must be called off the event thread, because SwingUtilities.invokeAndWait throws an Error
     * when called from it; a null vector is skipped silently.
     */
    public static void printClusters(final SliceViewer viewer, final ScreenVolume overlay,
        final int numClustersToDisplay, final int roiColor, final Vector<ClusterStat> clusterVec)
    {
        final int numClustersToDisplayF = numClustersToDisplay;
        if(clusterVec != null)
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        // Walks the whole vector but adds only the first numClustersToDisplay
                        // entries, so with a limit of 3 and ten stats the last seven are passed
                        // over.
                        Iterator<ClusterStat> it = clusterVec.iterator();
                        int count = 0;
                        while(it.hasNext())
                        {
                            ClusterStat cluster = it.next();
                            if(count < numClustersToDisplayF)
                            {
                                AnalysisImpl analysis = cluster.makeAnalysis(overlay);
                                analysis.setColor(ROIColor.getColor(roiColor));
                                analysis.setUnitSize(viewer.getVolume().getVoxelVolume());
                                // The label is trimmed so that an empty ROI label still gives
                                // "Cluster 2 of 8" rather than a leading space.
                                analysis.setDescription((
                                	viewer.getROIManager().getLabel(roiColor, "") + " " +
                                    "Cluster" + " " + (count + 1) + " of " + numClustersToDisplayF).trim());
                                viewer.getMango().getResultsManager().addStatistic(
                                    viewer, overlay.getVolume(), analysis);
                                ++count;
                            }
                        }
                    }
                });
            }
            catch(InterruptedException ex){AppLogger.error(ex);}
            catch(InvocationTargetException ex){AppLogger.error(ex);}
        }
    }

    /**
     * Only one search runs at a time: a second call while the flag is set returns at once, and
     * actionPerformed passes a null manager so no finished callback is sent.
     */
    protected void findClusters(final ClusterROIManager cm)
    {
        synchronized(this)
        {
            if(findingClusters)
                return;
            findingClusters = true;
        }
        Thread workThread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    ClusterRejectionData crd = ClusterOperations.findClusterROI(viewer, roiColor);
                    updateClusterUI(cm, crd);
                }
                finally
                {
                    // Cleared in finally so that a failing search does not block every later one.
                    findingClusters = false;
                }
            }
        }, "ClusterROIAnalysisPanel.findClusters() Thread");
        workThread.start();
    }

    /**
     * Posted to the event thread because it changes Swing widgets; a null result leaves the
     * controls as they were.
     */
    protected void updateClusterUI(final ClusterROIManager cm, final ClusterRejectionData crd)
    {
        SwingWidgetUtilities.invokeLaterSafely(new Runnable()
        {
            public void run()
            {
                if(crd != null)
                {
                    int numClusters = crd.clusters.getNumNonZeroClusters();
                    countSlider.setMaximum(numClusters);
                    // One tick per tenth of the range, at least one: 45 clusters give spacing 4,
                    // and 5 clusters give spacing 1.
                    countSlider.setMajorTickSpacing(Math.max(numClusters/10, 1));
                    // The slider clamps 8 to its maximum when fewer clusters exist, and the value
                    // change also fires the slider's change listener.
                    countSlider.setValue(DEFAULT_CLUSTER_COUNT);
                    updateClustersByCount();
                    if(cm != null)
                        cm.finishedFindingClusters(numClusters);
                }
            }
        });
    }

    /**
     * Converts the size field from cubic millimetres to a voxel count before splitting: 100 mm³
     * with 2×2×2 sizes (8 per voxel) gives 12.5, rounded to 13 voxels; an unparsable field gives
     * 0.
     */
    protected void makeROIs()
    {
        Thread workThread = new Thread(new Runnable()
        {
            public void run()
            {
                double filterValue = 0;
                try
                {
                    filterValue = Double.parseDouble(sizeText.getText());
                }
                catch(Exception ex) {AppLogger.info(ex);}
                // The product of the volume's three size values is used throughout this class as
                // the volume of one voxel.
                double mmVol = (viewer.getVolume().getXSize() * viewer.getVolume().getYSize() *
                    viewer.getVolume().getZSize());

                String label = (viewer.getROIManager().getLabel(roiColor, "") + " " + "Cluster").trim();
                int size = (int)Math.round(filterValue / mmVol);
                // The split is recorded with its colour and voxel threshold as strings before it
                // runs.
                viewer.recordAction("runComponentSplitROI",
                    new String[]{String.valueOf(roiColor), String.valueOf(size)}, true);
                ClusterOperations.makeROIOfCluster(viewer.getROIManager(),
                    roiManager.getClusterData(roiColor), size, MASKS[roiColor], label);
                clusterManager.finishedSplittingClusters();
            }
        }, "ClusterAnalysisPanel.makeROIs() Thread");
        workThread.start();
    }

    /**
     * Releases the stored cluster data for this colour and clears it from the manager, then
     * redraws both ROI and screen slices so the filter disappears.
     */
    protected void removeClusterFilter()
    {
        ClusterRejectionData crd = roiManager.getClusterData(roiColor);
        if(crd != null)
        {
            crd.cleanup();
            roiManager.setClusterData(null, roiColor);
            viewer.updateROISlices();
            viewer.updateScreenSlices();
        }
    }

    /**
     * Enabled only when not forced off, cluster data exists, and there are at least two non-empty
     * clusters; a single cluster leaves the controls greyed out.
     */
    protected void updateEnabledState(boolean forceDisable)
    {
        //Depending on the state of Cluster stuff, enable or disable this panel
        ClusterRejectionData crd = roiManager.getClusterData(roiColor);
        boolean enabled = !forceDisable && crd != null;
        if(crd != null)
            enabled  &= crd.clusters.getNumNonZeroClusters() > 1;
        countSlider.setEnabled(enabled);
        countText.setEnabled(enabled);
        sizeText.setEnabled(enabled);
        Color c = enabled? SystemColor.textText : SystemColor.textInactiveText;
        sizeLabel.setForeground(c);
        countLabel.setForeground(c);
    }

    /** Method to create the UI of this panel */
    private void createUI()
    {
        // Panel layout, left to right: the slider, then the rank label and field stacked, then the
        // size label and field stacked, with glue on both sides to centre the group.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        //Initialize the components first
        countSlider = new JSlider(1, 100, 1);
        countSlider.setFocusable(false);
        countSlider.setPaintTicks(true);
        countSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent ce)
            {
                int countSliderNewValue = countSlider.getValue();
                if(countSliderNewValue != countSliderLastValue)
                {
                    countText.setText(String.valueOf(countSliderNewValue));
                    updateClustersByCount(countSliderNewValue);
                    countSliderLastValue = countSliderNewValue;
                }
            }
        });
        // On release the size now shown is applied again through the size path, so a drag ends
        // with count, slider and size set by that path.
        countSlider.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent me)
            {
                updateClusterBySize();
            }
        });

        // Both text fields fire their action when focus is lost as well as on Enter, so leaving a
        // field applies what was typed.
        countText = new MangoTextField("", 4);
        countText.setFireActionWhenFocusLost(true);
        // Minimum and maximum are pinned to the preferred size so BoxLayout does not stretch the
        // field.
        countText.setMinimumSize(countText.getPreferredSize());
        countText.setMaximumSize(countText.getPreferredSize());
        countText.addActionListener(this);
        countText.setActionCommand("Count");

        JPanel countTextPanel = new JPanel();
        countTextPanel.setLayout(new BoxLayout(countTextPanel, BoxLayout.X_AXIS));
        countTextPanel.add(Box.createHorizontalGlue());
        countTextPanel.add(countText);
        countTextPanel.add(Box.createHorizontalGlue());

        // The empty superscript gives this label the same line height as the "mm³" size label
        // beside it.
        countLabel = new JLabel("<html>Rank<sup> </sup></html>", SwingConstants.CENTER);
        JPanel countLabelPanel = new JPanel();
        countLabelPanel.setLayout(new BoxLayout(countLabelPanel, BoxLayout.X_AXIS));
        countLabelPanel.add(Box.createHorizontalGlue());
        countLabelPanel.add(countLabel);
        countLabelPanel.add(Box.createHorizontalGlue());

        JPanel countPanel = new JPanel();
        countPanel.setLayout(new BoxLayout(countPanel, BoxLayout.Y_AXIS));
        countPanel.add(Box.createVerticalGlue());
        countPanel.add(countLabelPanel);
        countPanel.add(countTextPanel);
        countPanel.add(Box.createVerticalGlue());

        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.Y_AXIS));
        filterPanel.add(Box.createVerticalGlue());
        filterPanel.add(countSlider);
        filterPanel.add(Box.createVerticalGlue());

        sizeLabel = new JLabel("<html>Size (mm<sup>3</sup>)</html>", SwingConstants.CENTER);
        JPanel sizeLabelPanel = new JPanel();
        sizeLabelPanel.setLayout(new BoxLayout(sizeLabelPanel, BoxLayout.X_AXIS));
        sizeLabelPanel.add(Box.createHorizontalGlue());
        sizeLabelPanel.add(sizeLabel);
        sizeLabelPanel.add(Box.createHorizontalGlue());

        sizeText = new MangoTextField("", 6);
        sizeText.setFireActionWhenFocusLost(true);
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

        //Now add the components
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

        add(filterControlsPanel);
        add(Box.createHorizontalGlue());

        //So that it gets properly grayed out
        updateEnabledState();
    }

    /** Hides the cluster filter. This is only used by the Enable / Disable buttons */
    private void disableClusterFilter()
    {
        // Sets the hiding flag rather than deleting data, so enableClusterFilter can show the same
        // filter again; the panel is recoloured so the hidden state can be seen.
        ClusterRejectionData crd = roiManager.getClusterData(roiColor);
        if(crd != null)
        {
            crd.hiding = true;
            SwingWidgetUtilities.colorBackgroundOfAllComponents(this, HIDDEN_BACKGROUND, new Class[]{JTextField.class});
            viewer.updateScreenSlices();
        }
    }

    /** Shows the cluster filter. This is only used by the Enable / Disable buttons */
    private void enableClusterFilter()
    {
        ClusterRejectionData crd = roiManager.getClusterData(roiColor);
        if(crd != null)
        {
            crd.hiding = false;
            SwingWidgetUtilities.colorBackgroundOfAllComponents(this, ACTIVE_BACKGROUND, new Class[]{JTextField.class});
            viewer.updateScreenSlices();
        }
    }

    /** Delete the ROI of this color that is hidden */
    public void filterROI()
    {
        // Deletes, on a worker thread, the clusters of this colour that the filter rejects, then
        // tells the cluster manager that filtering is finished.
        Thread workThread = new Thread(new Runnable()
        {
            public void run()
            {
                roiManager.doFilterClusterROI(roiManager.getClusterData(roiColor), roiColor);
                clusterManager.finishedFilteringClusters();
            }
        }, "ClusterROIAnalysisPanel.filterROI() Thread");
        workThread.start();
    }

    /**
     * Searches from the viewer's current position for the next cluster meeting the size threshold,
     * converted to voxels as in makeROIs, and moves the cursor there on the event thread only when
     * one is found.
     */
    private void findNextCluster()
    {
        Thread workThread = new Thread(new Runnable()
        {
            public void run()
            {
                double filterValue = Double.parseDouble(sizeText.getText());
                double mmVol = (viewer.getVolume().getXSize() *
                    viewer.getVolume().getYSize() * viewer.getVolume().getZSize());

                Coordinate coord = ClusterOperations.findNextCluster(viewer, null,
                    roiManager.getClusterData(roiColor), viewer.getCurrentIndex(null), (int)Math.round(filterValue / mmVol));
                if(coord != null)
                {
                    SwingWidgetUtilities.invokeLaterSafely(new Runnable()
                    {
                        public void run()
                        {
                            viewer.setCurrentCoordinate(coord, true, 0);
                        }
                    });
                }
            }
        }, "ClusterAnalysisPanel.findNextCluster() Thread");
        workThread.start();
    }

    /**
     * A size that will not parse resets the field to "0" and sets the slider to 0, which the
     * slider clamps to its minimum.
     */
    private void updateClusterBySize()
    {
        double mmVol = (viewer.getVolume().getXSize() * viewer.getVolume().getYSize() *
            viewer.getVolume().getZSize());
        try
        {
            double filterValue = Double.parseDouble(sizeText.getText());
            updateClustersBySize((int)Math.round(filterValue / mmVol), mmVol);
        }
        catch(Exception ex)
        {
            AppLogger.warn(ex);
            sizeText.setText("0");
            countSlider.setValue(0);
        }
    }

    /**
     * Expects cluster data to be stored for roiColor, since it is read without a null check; picks
     * the default rank capped by the cluster count, so 5 clusters give 5.
     */
    private void updateClustersByCount()
    {
        ClusterRejectionData crd = roiManager.getClusterData(roiColor);
        updateClustersByCount(Math.min(DEFAULT_CLUSTER_COUNT, crd.clusters.getNumNonZeroClusters()));
    }

    /**
     * Keeps the numClusters largest clusters: rejectSmallClusters fills a fresh keep-mask and
     * returns the size threshold in voxels, which is shown in cubic millimetres, e.g. 13 voxels at
     * 8 per voxel shows 104.
     */
    private void updateClustersByCount(int numClusters)
    {
        double mmVol = (viewer.getVolume().getXSize() * viewer.getVolume().getYSize() *
            viewer.getVolume().getZSize());
        countText.setText(String.valueOf(numClusters));
        ClusterRejectionData crd = roiManager.getClusterData(roiColor);
        if(crd != null && crd.clusters != null)
        {
            // Allocated anew on each call, one slot per cluster number plus one, so marks from an
            // earlier filter never carry over.
            crd.contains = new boolean[crd.clusters.getNumClusters() + 1];
            double clusterSize = ROIManager.rejectSmallClusters(crd.contains, crd.clusters, numClusters);
            countSlider.setValue(numClusters);
            sizeText.setText(formatter.format(clusterSize * mmVol));

            //Update must be run later
            SwingWidgetUtilities.invokeLaterSafely(new Runnable()
            {
                public void run()
                {
                    if(crd != null && crd.clusters != null)
                        clusterManager.numberOfVisibleClustersHasChanged(numClusters,
                            crd.clusters.getNumNonZeroClusters());
                    viewer.updateROISlices();
                    viewer.updateScreenSlices();
                }
            });
        }
    }

    /**
     * Keeps clusters of at least numVoxels voxels and shows the rounded threshold back in the
     * field, so typing 100 with 8 per voxel becomes 13 voxels, shown as 104.
     */
    private void updateClustersBySize(int numVoxels, double voxelVolume)
    {
        sizeText.setText(formatter.format(numVoxels * voxelVolume));
        ClusterRejectionData crd = roiManager.getClusterData(roiColor);
        if(crd != null)
        {
            crd.contains = new boolean[crd.clusters.getNumClusters() + 1];
            // Here rejectSmallClusters takes a voxel threshold and returns how many clusters pass
            // it, which is stored as the data's cluster count.
            int numClusters = ROIManager.rejectSmallClusters(crd.contains, crd.clusters, (double)numVoxels);
            crd.numClusters = numClusters;
            countText.setText(String.valueOf(numClusters));
            // If this differs from the last slider value, the change listener runs the count path,
            // which rewrites the size field with that rank's cluster size.
            countSlider.setValue(numClusters);

            //Update must be run later
            SwingWidgetUtilities.invokeLaterSafely(new Runnable()
            {
                public void run()
                {
                    viewer.updateScreenSlices();
                }
            });
        }
    }

    /**
     * The usual entry point: the enabled state then depends only on the stored cluster data.
     */
    protected void updateEnabledState()
    {
        updateEnabledState(false);
    }
}
