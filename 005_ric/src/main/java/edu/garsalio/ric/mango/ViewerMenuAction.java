/*
 * Turns a command string from a viewer or program menu into work on the program, on one viewer or
 * on a window. Each instance is built with the program object and, optionally, a viewer, a window,
 * a file URI and a menu item, all fixed at construction. actionPerformed tests the command against
 * one long if-else chain and either calls into the viewer and the program's singleton managers or
 * builds a modal option pane whose custom buttons set the pane's value and hide it. Branch order
 * matters: once the file or window field is set, later commands that reach those checks are
 * handled by them instead. Helper methods pick open and save choosers per platform, load images,
 * overlays and ROIs from web addresses, and show the preferences and plugin dialogs.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.ImageStats;
import edu.garsalio.ric.dicom.DCMTK;
import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.filter.FilterRankSlice;
import edu.garsalio.ric.filter.FilterRankTime;
import edu.garsalio.ric.filter.FilterRankVolume;
import edu.garsalio.ric.mango.dialogs.modal.FilterManagerDialog;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.utilities.BrowserLauncher;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FileChooserOpen;
import edu.garsalio.ric.utilities.FileChooserSave;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.visualization.projection.ProjectionFrame;
import edu.garsalio.ric.visualization.projection.building.ProjectionBuildPanel;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.visualization.surface.building.BuildSurfacePanel;
import edu.garsalio.ric.visualization.surface.io.SurfaceReader;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.operations.filter.AbstractFilter;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.net.URI;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * ViewerMenuAction represents an action performed from a viewer menu.
 *
 */
public class ViewerMenuAction extends AbstractAction {

    /**
     * AbstractAction is Serializable, so a fixed version id is declared for this action.
     */
    private static final long serialVersionUID = 1L;

    /**
     * private Mango object.
     */
    private final Mango mango;

    /**
     * private Image viewer.
     */
    private final OrthogonalViewer viewer;

    /**
     * private menu item.
     */
    private final JMenuItem menuItem;

    /**
     * private Frame.
     */
    private final Window frame;

    /**
     * private file.
     */
    private final URI file;

    /**
     * Array of menu actions options for file.
     */
    public static String[] FILE_MENU_ACTIONS = { "Overlay Onto...", "Load ROI...", "Import ROI...",
            "Remove All Overlays", "Save ROI...", "Export ROI...", "Reload" };

    /**
     * Array of menu actions options for edit.
     */
    public static String[] EDIT_MENU_ACTIONS = { "Flip Left-Right", "Flip Anterior-Posterior",
            "Flip Superior-Inferior", "Origin...", "Voxel...", "Notes...", "Update to Image Range",
            "Update to Time-series Range" };

    /**
     * Array of menu actions options for view.
     */
    public static String[] VIEW_MENU_ACTIONS = { "Orientation", "Main Crosshairs", "Lower Crosshairs",
            "ROI Edge", "ROI Mask", "ROI Slice Stats", "Ruler", "Angle", "Current Overlay", "All Overlays",
            "Orthogonal (Tall)", "Orthogonal (Wide)", "Data Order",
            "Cycle Main Slice" };

    /**
     * Array of menu actions options for analysis.
     */
    public static String[] ANALYSIS_MENU_ACTIONS = { "Volume Stats", "Volume ROI Stats", "Current Slice Stats",
            "Current Slice ROI Stats", "All Slices Stats", "All Slices ROI Stats", "Histogram", "Cross-section",
            "Time-series",
            "Navigate ROIs", "Create Overlay Logicals", "Find Overlay Clusters" };

    /**
     * Array of menu actions options for operations.
     */
    public static String[] OPERATIONS_MENU_ACTIONS = { "Image Calculator...", "Rank Filter...", "Transform...",
            "Make Statistical Image from Time-series...", "ROI Logic Calculator...", "Threshold to ROI...",
            "Reflect About Vertical", "Reflect About Horizontal", "Shrink Wrap...", "Propagate...", "Close...",
            "Open...", "Dilate...", "Erode...", "Build Surface...", "Build Projection...", "Use Explicit Range",

            "Add ROI...", "Convex Hull"

    };

    /**
     * Array of menu actions names for function key.
     */
    public static String[] FUNCTION_KEY_NAMES = { "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12",
            "F13", "F14", "F15", "F16", "F17", "F18", "F19", "F20", "F21", "F22", "F23", "F24" };

    /**
     * Number formatter for values shown in dialogs.
     */
    public static DisplayNumberFormatter formatter = new DisplayNumberFormatter(1, false);

    /**
     * Instantiate ViewerMenuAction.
     * 
     * @param parent
     *            the parent.
     */
    public ViewerMenuAction(Mango parent) {
        // No viewer, window, file or menu item is attached, so this form suits commands that touch
        // only the program object, such as opening files or quitting.
        this(null, parent, null, null, null, null, null);
    }

    /**
     * Instantiate ViewerMenuAction.
     * 
     * @param parent
     *            the parent.
     * @param aViewer
     *            the aViewer.
     */
    public ViewerMenuAction(Mango parent, OrthogonalViewer aViewer) {
        // Binds the action to one viewer without a label, so most viewer commands in
        // actionPerformed have a target while menuItem stays null.
        this(null, parent, aViewer, null, null, null, null);
    }

    /**
     * Instantiate ViewerMenuAction.
     * 
     * @param text
     *            the text.
     * @param parent
     *            the parent.
     */
    public ViewerMenuAction(String text, Mango parent) {
        // A labelled action with no viewer; only commands that do not dereference viewer or
        // menuItem can run from it.
        this(text, parent, null, null, null, null, null);
    }

    /**
     * Instantiate ViewerMenuAction.
     * 
     * @param text
     *            the text.
     * @param parent
     *            the parent.
     * @param aViewer
     *            the aViewer.
     */
    public ViewerMenuAction(String text, Mango parent, OrthogonalViewer aViewer) {
        // Labelled action bound to a viewer; toggle commands that call menuItem.setSelected or
        // setText still need a menu item, which this form leaves null.
        this(text, parent, aViewer, null, null, null, null);
    }

    /**
     * Instantiate ViewerMenuAction.
     * 
     * @param text
     *            the text.
     * @param parent
     *            the parent.
     * @param aFile
     *            the aFile.
     */
    public ViewerMenuAction(String text, Mango parent, URI aFile) {
        // With a file URI set, any command string not matched before the file check is treated as
        // a request to open that URI, so this form backs recent-file style items.
        this(text, parent, null, null, aFile, null, null);
    }

    /**
     * Instantiate ViewerMenuAction.
     * 
     * @param text
     *            the text.
     * @param parent
     *            the parent.
     * @param aFrame
     *            the aFrame.
     */
    public ViewerMenuAction(String text, Mango parent, Window aFrame) {
        // With a window set, any command not matched before the window check only brings that
        // window to the front.
        this(text, parent, null, aFrame, null, null, null);
    }

    /**
     * Instantiate ViewerMenuAction.
     * 
     * @param text
     *            the text.
     * @param parent
     *            the parent.
     * @param aViewer
     *            the aViewer.
     * @param aFrame
     *            the aFrame.
     */
    public ViewerMenuAction(String text, Mango parent, OrthogonalViewer aViewer, Window aFrame) {
        // Carries both a viewer and a window; the window check still applies to commands not
        // matched earlier.
        this(text, parent, aViewer, aFrame, null, null, null);
    }

    /**
     * Instantiate ViewerMenuAction.
     * 
     * @param text
     *            the text.
     * @param parent
     *            the parent.
     * @param aViewer
     *            the aViewer.
     * @param aMenuItem
     *            the aMenuItem.
     */
    public ViewerMenuAction(String text, Mango parent, OrthogonalViewer aViewer, JMenuItem aMenuItem) {
        // The menu item lets toggle commands mirror the new state in its check mark or rewrite its
        // label.
        this(text, parent, aViewer, null, null, aMenuItem, null);
    }

    /**
     * Instantiate ViewerMenuAction.
     * 
     * @param text
     *            the text.
     * @param parent
     *            the parent.
     * @param aViewer
     *            the aViewer.
     * @param aMenuItem
     *            the aMenuItem.
     * @param aPairedMenuItem
     *            the aPairedMenuItem.
     */
    public ViewerMenuAction(String text, Mango parent, OrthogonalViewer aViewer, JMenuItem aMenuItem,
            JMenuItem aPairedMenuItem) {
        // Same as the previous form, with a second menu item passed through to the full
        // constructor.
        this(text, parent, aViewer, null, null, aMenuItem, aPairedMenuItem);
    }

    /**
     * Instantiate ViewerMenuAction.
     * 
     * @param text
     *            the text.
     * @param parent
     *            the parent.
     * @param aViewer
     *            the aViewer.
     * @param aFrame
     *            the aFrame.
     * @param aFile
     *            the aFile.
     * @param aMenuItem
     *            the aMenuItem.
     * @param aPairedMenuItem
     *            the aPairedMenuItem.
     */
    public ViewerMenuAction(String text, Mango parent, OrthogonalViewer aViewer, Window aFrame, URI aFile,
            JMenuItem aMenuItem, JMenuItem aPairedMenuItem) {
        // The label becomes the action's name, which Swing components built from the action show
        // as their text.
        super(text);
        // Every reference is stored once here and never reassigned; actionPerformed reads them to
        // choose a branch and a target.
        mango = parent;
        viewer = aViewer;
        frame = aFrame;
        file = aFile;
        menuItem = aMenuItem;
    }

    /**
     * action performed.
     * 
     * @param ae
     *            the ae.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Routes by the event's action command string, so the string form below can also be called
        // directly with a command.
        actionPerformed(ae.getActionCommand());
    }

    /**
     * Action performed.
     * 
     * @param string
     *            the string.
     */
    public void actionPerformed(String string) {
        // Bringing the viewer's frame forward first means any dialog or change that follows is
        // seen on top of the viewer it affects.
        if (viewer != null && !viewer.isActive())
            viewer.getFrame().toFront();

        // Each branch compares the exact command text; the same text appears in the public label
        // arrays, so renaming one without the other leaves the command unhandled.
        if (string.equals("Volume Stats")) {
            viewer.doVolumeStats();
        } else if (string.equals("Time-series Stats")) {
            viewer.doTimeseriesStats();
        } else if (string.equals("Time-series ROI Stats")) {
            viewer.doROITimeseriesStats();
        } else if (string.equals("Volume ROI Stats")) {
            viewer.doROIVolumeStats(true);
        } else if (string.equals("Current Slice Stats")) {
            viewer.doSliceStats();
        } else if (string.equals("Current Slice ROI Stats")) {
            viewer.doROISliceStats();
        } else if (string.equals("All Slices Stats")) {
            viewer.doAllSliceStats();
        } else if (string.equals("All Volumes Stats")) {
            viewer.doAllVolumeStats();
        } else if (string.equals("All Slices ROI Stats")) {
            viewer.doAllROISliceStats();
        } else if (string.equals("All Volumes ROI Stats")) {
            viewer.doAllROIVolumeStats();
        } else if (string.equals("Current Overlay")) {
            // Flips display of the current overlay and passes false for the all-overlays flag, so
            // showing the current overlay turns all-overlays display off.
            viewer.setShowOverlay(!viewer.isShowingCurrentOverlay(), false);
            // Rendered surfaces take their textures from the slice display, so they are refreshed
            // after overlay visibility changes.
            Mango.getInstance().getToolBox().updateSurfaceTextures();
        } else if (string.equals("All Overlays")) {
            // The current-overlay flag is forced false while the all-overlays flag is inverted, so
            // the two modes stay exclusive.
            viewer.setShowOverlay(false, !viewer.isShowingAllOverlay());
            Mango.getInstance().getToolBox().updateSurfaceTextures();
        } else if (string.equals("Hide Statistics") || string.equals("Show Statistics")) {
            // One action serves both labels: it reads the results window's visibility, flips it
            // and rewrites menuItem's text to the opposite command.
            if (Mango.getInstance().getResultsManager().isVisible()) {
                Mango.getInstance().getResultsManager().setVisible(false);
                menuItem.setText("Show Statistics");
            } else {
                // getState is a bit mask; when the iconified bit is set the window is restored
                // first, otherwise setVisible alone would leave it minimized.
                if ((Mango.getInstance().getResultsManager().getState() & Frame.ICONIFIED) != 0)
                    Mango.getInstance().getResultsManager().setState(Frame.NORMAL);
                Mango.getInstance().getResultsManager().setVisible(true);
                menuItem.setText("Hide Statistics");
            }
        } else if (string.equals("ROI Edge")) {
            // Edge display is switched off only when it is on and the viewer is not hiding ROIs;
            // in every other case it is set on, so for example an edge shown under a hide-ROI
            // state is kept on rather than removed.
            if (viewer.isShowingROIEdge() && !viewer.isViewerHideROI())
                viewer.setShowROIEdge(false);
            else
                viewer.setShowROIEdge(true);
            // The check mark is read back from the viewer instead of assumed, so it matches
            // whatever state the setter produced.
            menuItem.setSelected(viewer.isShowingROIEdge());

            // ROI slice images are rebuilt before repainting, otherwise the repaint would reuse
            // the old edge or mask rendering.
            viewer.updateROISlices();
            viewer.paintAllSlices();
        } else if (string.equals("ROI Mask")) {
            // Same rule as the edge toggle above, applied to the filled ROI mask.
            if (viewer.isShowingROIMask() && !viewer.isViewerHideROI())
                viewer.setShowROIMask(false);
            else
                viewer.setShowROIMask(true);
            menuItem.setSelected(viewer.isShowingROIMask());

            viewer.updateROISlices();
            viewer.paintAllSlices();
        } else if (string.equals("Build Projection...")) {
            // The panel collects the build parameters; nothing is built unless the pane returns
            // OK.
            ProjectionBuildPanel dialog = new ProjectionBuildPanel(viewer);
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getFrame(), dialog, "Build Options",
                    JOptionPane.DEFAULT_OPTION);
            int selection = jopf.show();
            if (selection == JOptionPane.OK_OPTION) {
                // An existing projection is cleared and detached before the new frame is created,
                // so only one projection stays attached to the viewer.
                if (viewer.getProjection() != null) {
                    viewer.getProjection().getProjectionView().clear();
                    viewer.setProjection(null);
                }
                // The new frame is built from the panel's parameters, attached to the viewer, and
                // only then started, so the viewer already knows its projection while the build
                // runs.
                ProjectionFrame pd = new ProjectionFrame(viewer.getMangoExecutive(), viewer, dialog.getParameters());
                viewer.setProjection(pd);
                pd.startBuild();
            }
        } else if (string.equals("Build Surface...")) {
            // An existing surface window is shown again before the build options appear, so the
            // user sees what a new build would replace.
            SurfaceRenderer renderer = viewer.getSurfaceRender();
            if (renderer != null)
                renderer.getFrame().setVisible(true);
            BuildSurfacePanel dialog = new BuildSurfacePanel(viewer);
            // The panel's contents are created before it is wrapped in the option pane.
            dialog.createSurfacePanel();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getFrame(), dialog, "Build Options",
                    JOptionPane.DEFAULT_OPTION);
            // Giving the panel the pane lets it reach the dialog it sits in.
            dialog.setDialog(jopf);

            // Build dialog and listeners
            final JOptionPane jop = jopf.getJOptionPane();
            // The OK button replaces the pane's stock buttons so it can refuse to close when the
            // panel's zero-threshold check fails.
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    // Only a passing check sets OK and hides the pane; a failing check leaves the
                    // dialog open for correction.
                    if (dialog.passZeroThresholdCheck()) {
                        jop.setValue(JOptionPane.OK_OPTION);
                        jop.setVisible(false);
                    }
                }
            });
            // Cancel records CANCEL_OPTION so the build below is skipped.
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.CANCEL_OPTION);
                    jop.setVisible(false);
                }
            });
            // Load reads an existing surface file instead of building one.
            JButton buttonLoad = new JButton("Load...");
            buttonLoad.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    File selectedFile = null;
                    // The chooser depends on the platform flags; on a platform matching none of
                    // them selectedFile stays null and nothing is loaded.
                    if (PlatformSpecificSafe.isMac) {
                        selectedFile = FileChooserOpen.makeMacintoshOpenFileChooser(jopf.getJDialog(),
                                mango.getLoadFileDirectory(), SurfaceReader.getFormatExtensions());
                    } else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) {
                        selectedFile = FileChooserOpen.makeWindowsOpenFileChooser(mango.getLoadFileDirectory(),
                                SurfaceReader.getFormatExtensions(), "All Surface Files");
                    }

                    if (selectedFile != null) {
                        // The build panel is hidden and the chosen file read into the viewer,
                        // which is passed for both viewer arguments of readFile.
                        dialog.setVisible(false);
                        SurfaceReader sr = new SurfaceReader();
                        sr.readFile(selectedFile, viewer, viewer, true);

                        // Closing with CANCEL_OPTION stops the OK branch below from also building
                        // a surface after a file was loaded.
                        jop.setValue(JOptionPane.CANCEL_OPTION);
                        jop.setVisible(false);
                    }
                }
            });
            // These buttons replace the pane's options; their array order is the order they appear
            // in.
            Object[] options = { buttonOk, buttonCancel, buttonLoad };
            jopf.setOptions(options);
            // OK starts as the pane's initial value.
            jopf.setInitialValue(buttonOk);

            // show
            int selection = jopf.show();

            // Build errors are caught and only their message printed to standard error, so a
            // failed build leaves the viewer open without a dialog.
            if (selection == JOptionPane.OK_OPTION) {
                try {
                    viewer.buildSurface(dialog.getBuildParameters());
                } catch (Exception ex) {
                    System.err.println(ex.getMessage());
                }
            }
        } else if (string.equals("Orthogonal (Tall)")) {
            // Each layout change is followed by updateViewer so the frame is laid out again in the
            // new mode.
            viewer.setToOrthoSliceMode();
            viewer.updateViewer();
        } else if (string.equals("Orthogonal (Wide)")) {
            viewer.setToOrthoWideMode();
            viewer.updateViewer();
        } else if (string.equals("Slice")) {
            // The plain Slice command sets single-slice mode without looking at a menu item,
            // unlike the Single Slice command further down.
            viewer.setToSingleSliceMode();
            viewer.updateViewer();
        } else if (string.equals("Image Info")) {
            // The info dialog is created once and kept on the viewer; later requests only make it
            // visible again.
            if (viewer.imageInfo != null) {
                viewer.imageInfo.setVisible(true);
            } else {
                viewer.imageInfo = new ImageInfoDialog(viewer, viewer.getScreenVolume());
            }
        } else if (string.equals("Show File")) {
            // Only URIs that refer to local files are revealed in the desktop file manager;
            // web-loaded images are skipped.
            URI uri = viewer.getCurrentScreenVol().getURI();
            if (Utilities.URIisFile(uri))
                DesktopUtilities.revealAndSelect(new File(uri));
        } else if (string.equals("User Guide")) {
            openUserGuide();
        } else if (string.equals("Video Tutorials")) {
            // Opens the tutorial web page in the system browser.
            BrowserLauncher.openURL("http://imaging-lab.example/viewer//videos.html");
        } else if (string.equals("Quit")) {
            // Program shutdown is left to the program object.
            mango.exitProgram();
        } else if (string.equals("About Mango")) {
            mango.showAbout();
        } else if (string.equals("Preferences...")) {
            // Preferences are built statically, so this works even when no viewer is bound.
            showPreferences();
        } else if (string.equals("Main Crosshairs")) {
            // Each branch sets the flag, repaints every slice and then updates the check mark, so
            // the menu reflects the drawn state.
            if (viewer.isShowingMainCrosshairs()) {
                viewer.setShowMainCrosshairs(false);
                viewer.paintAllSlices();
                menuItem.setSelected(false);
            } else {
                viewer.setShowMainCrosshairs(true);
                viewer.paintAllSlices();
                menuItem.setSelected(true);
            }
        } else if (string.equals("Lower Crosshairs")) {
            // Same toggle pattern as the main crosshairs, for the lower crosshairs.
            if (viewer.isShowingLowerCrosshairs()) {
                viewer.setShowLowerCrosshairs(false);
                viewer.paintAllSlices();
                menuItem.setSelected(false);
            } else {
                viewer.setShowLowerCrosshairs(true);
                viewer.paintAllSlices();
                menuItem.setSelected(true);
            }
        } else if (string.equals("Close")) {
            // Closes only the bound viewer.
            viewer.close();
        } else if (string.equals("Close All")) {
            // After all viewers close, the toolbox also disposes the windows associated with it.
            mango.closeAllViewers();
            Mango.getInstance().getToolBox().disposeAssociatedWindows();
        } else if (string.equals("Save")) {
            viewer.saveImage();
        } else if (string.equals("Save As...")) {
            // The save-as chooser gathers every output option; its getters are read below.
            FileSaveAsChooser fileChooser = new FileSaveAsChooser(mango, viewer);
            int value = fileChooser.showFileChooser();
            // clear the preview
            viewer.setShowPreview(false);

            // The preview is already turned off above whatever the user chose; the rest runs only
            // when the chooser was approved.
            if (value == JFileChooser.APPROVE_OPTION) {
                // clear the histograms
                Histogram hist = viewer.getHistogram();
                // An open histogram window is detached from its histogram before being disposed,
                // so the histogram no longer points at a dead frame.
                if (hist != null) {
                    JFrame histogramWindow = hist.getHistogramDialog();
                    hist.setParentFrame(null);
                    if (histogramWindow != null)
                        histogramWindow.dispose();
                }

                // Without fit precision or thresholding the save runs at once with all chooser
                // options.
                if (!fileChooser.isUsingFitPrecision() && !fileChooser.isThreshold()) {
                    File selectedFile = fileChooser.getSaveAsFile();
                    viewer.saveImageAs(selectedFile, fileChooser.getSelectedTransform(),
                            fileChooser.getSelectedOverlay(), fileChooser.getOrientation(),
                            fileChooser.getSelectedFileImageType(), fileChooser.getSelectedFileHeaderType(),
                            fileChooser.getOtherFormatName(), fileChooser.isApplyDataScales(),
                            fileChooser.isNearestNeighbor(), fileChooser.isTrilinear(), fileChooser.isSinc(),
                            fileChooser.isThreshold(), fileChooser.isMix(), fileChooser.isCompress(),
                            fileChooser.isUsingFitPrecision(), fileChooser.isMaintainZero(),
                            fileChooser.getSelectedImageBounds(), fileChooser.getSelectedSizeX(),
                            fileChooser.getSelectedSizeY(), fileChooser.getSelectedSizeZ(),
                            fileChooser.getSelectedSizeT());
                } else {
                    // Otherwise the chooser is handed to the viewer and a fast range search is
                    // started on the base volume within the chosen bounds.
                    viewer.setSaveAsAfterRangeUpdate(fileChooser);
                    ImageStats.getImageStats(viewer.getToolBoxState().baseVol.getVolume()).findMaxMinFast(viewer.getToolBoxState().baseVol, fileChooser.getSelectedImageBounds());

                    // the save happens once the range update has finished
                }

            }
        } else if (string.equals("Save All")) {
            // Saves every open viewer; a null list leaves the loop without a step.
            OrthogonalViewer allViewers[] = OrthogonalViewer.getAllOrthogonalViewers();
            for (int index = 0; allViewers != null && index < allViewers.length; index++)
                allViewers[index].saveImage();
        } else if (string.equals("Reload")) {
            // Reloads the bound viewer's image.
            viewer.reloadImage();
        } else if (string.equals("Left-Right") || string.equals("Flip Left-Right")) {
            // Comparing instances decides the target: when the screen volume is the base volume
            // the whole image flips, otherwise only the overlay or ROI volume on screen flips.
            Volume screenVolume = viewer.getToolBoxState().screenVol.getVolume();
            Volume baseVolume = viewer.getToolBoxState().baseVol.getVolume();
            if (screenVolume == baseVolume)
                viewer.flipAlongAxis(0); // screen is base
            else
                viewer.flipAlongAxis(screenVolume, 0); // screen is overlay or
                                                       // ROI
        } else if (string.equals("Anterior-Posterior") || string.equals("Flip Anterior-Posterior")) {
            // Same instance test as the left-right flip; index 1 pairs with the anterior-posterior
            // command.
            Volume screenVolume = viewer.getToolBoxState().screenVol.getVolume();
            Volume baseVolume = viewer.getToolBoxState().baseVol.getVolume();
            if (screenVolume == baseVolume)
                viewer.flipAlongAxis(1); // screen is base
            else
                viewer.flipAlongAxis(screenVolume, 1); // screen is overlay or
                                                       // ROI
        } else if (string.equals("Superior-Inferior") || string.equals("Flip Superior-Inferior")) {
            // Same instance test; index 2 pairs with the superior-inferior command.
            Volume screenVolume = viewer.getToolBoxState().screenVol.getVolume();
            Volume baseVolume = viewer.getToolBoxState().baseVol.getVolume();
            if (screenVolume == baseVolume)
                viewer.flipAlongAxis(2); // screen is base
            else
                viewer.flipAlongAxis(screenVolume, 2); // screen is overlay or
                                                       // ROI
        } else if (string.equals("Origin...")) {
            // Origin, voxel and notes edits each open an editor on the viewer.
            viewer.editOrigin();
        } else if (string.equals("Voxel...")) {
            viewer.editPixel();
        } else if (string.equals("Notes...")) {
            viewer.editNotes();
        } else if (string.equals("Update to Image Range")) {
            // Recomputes the display range from the image.
            viewer.updateImageRange();
        } else if (string.equals("Update to Time-series Range")) {
            // In global range mode a base image updates the toolbox's shared range, while an
            // overlay or ROI on screen still gets only its own range scanned.
            if (Mango.getInstance().getToolBox().isGlobal()) {
                if (viewer.getToolBoxState().screenVol.isBaseImage())
                    Mango.getInstance().getToolBox().updateGlobalRange();
                else
                    ImageStats.getImageStats(viewer.getToolBoxState().screenVol.getVolume()).findMaxMinFast(viewer.getToolBoxState().screenVol, true);
            } else {
                // Outside global mode the on-screen volume's range is scanned with the same flag
                // as the overlay case above.
                ImageStats.getImageStats(viewer.getToolBoxState().screenVol.getVolume()).findMaxMinFast(viewer.getToolBoxState().screenVol, true);
            }
        } else if (string.equals("Cut")) {
            // Edit commands null-check the viewer because the edit menu can be bound without one;
            // the program's menus are refreshed afterwards either way.
            if (viewer != null)
                viewer.doCut();

            mango.updateMenus();
        } else if (string.equals("Copy")) {
            // When the results window is active, Copy acts on its table instead of the image.
            if (viewer != null && viewer.getMangoExecutive().getResultsManager().isActive()) {
                viewer.getMangoExecutive().getResultsManager().copy();
            } else {
                if (viewer != null)
                    viewer.doCopy();
            }
            mango.updateMenus();
        } else if (string.equals("Paste")) {
            // Paste always targets the viewer, never the results window.
            if (viewer != null)
                viewer.doPaste();

            mango.updateMenus();
        } else if (string.equals("Select All")) {
            // Select All follows the same results-first rule as Copy.
            if (viewer != null && viewer.getMangoExecutive().getResultsManager().isActive()) {
                viewer.getMangoExecutive().getResultsManager().selectAll();
            } else {
                if (viewer != null)
                    viewer.doSelectAll();
            }
            mango.updateMenus();
        } else if (string.equals("Deselect All")) {
            // Deselect All has no results-window case.
            if (viewer != null)
                viewer.doDeselectAll();

            mango.updateMenus();
        } else if (string.equals("Open Image...")) {
            // Opens a chooser in the program's load directory.
            openFile();
        } else if (string.equals("Open Online Image...")) {
            // The mode argument selects what the address is loaded as: 0 image, 1 overlay, 2 ROI.
            openFromURL(0);
        } else if (string.equals("Open Sample Image")) {
            // The bundled standard image is unpacked to a file and opened in a new viewer.
            File samplefile = Mango.unpackStandardImage();
            mango.addViewer(samplefile);
        } else if (string.equals("Load Online Overlay...")) {
            openFromURL(1);
        } else if (string.equals("Load Online ROI...")) {
            openFromURL(2);
        } else if (string.equals("Open DICOM Folder...")) {
            // Opens a folder chooser and reads the chosen folder as a DICOM series.
            openDICOMFolder();
        } else if (string.equals("Open Raw Image...")) {
            // The raw image panel parses the user's layout settings and opens the image itself.
            final RawImageDialog dialog = new RawImageDialog(mango);

            // Show DialogPane
            Frame frame = Mango.getInstance().getDialogParentFrame();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Open Raw Image",
                    JOptionPane.DEFAULT_OPTION, null);

            // Build dialog and listeners
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOpen = new JButton("Open");
            buttonOpen.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    // Only a successful open closes the pane; a failure keeps it up so settings
                    // can be corrected.
                    boolean success = dialog.openImage();
                    if (success) {
                        jop.setValue(JOptionPane.OK_OPTION);
                        jop.setVisible(false);
                    }
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.CANCEL_OPTION);
                    jop.setVisible(false);
                }
            });
            // Open gets initial focus; the dialog has no OK branch after it because the button
            // already did the work.
            Object[] options = { buttonOpen, buttonCancel };
            jopf.setOptions(options);
            jopf.setInitialValue(buttonOpen);

            // show
            jopf.show(true);
        } else if (string.equals("Add New Image...")) {
            // The add-image panel creates the new image itself when Add is pressed.
            final AddImageDialog dialog = new AddImageDialog(viewer.getMangoExecutive());

            // Show DialogPane
            Frame frame = Mango.getInstance().getDialogParentFrame();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Add New Image",
                    JOptionPane.DEFAULT_OPTION, null);

            // Build dialog and listeners
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOpen = new JButton("Add");
            buttonOpen.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    // As with the raw image dialog, only success closes the pane.
                    boolean success = dialog.addImage();
                    if (success) {
                        jop.setValue(JOptionPane.OK_OPTION);
                        jop.setVisible(false);
                    }
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.CANCEL_OPTION);
                    jop.setVisible(false);
                }
            });
            Object[] options = { buttonOpen, buttonCancel };
            jopf.setOptions(options);
            jopf.setInitialValue(buttonOpen);

            // show
            jopf.show(true);
        } else if (string.equals("Load ROI...")) {
            // Null extensions with the All Files description mean no extension filter.
            File selectedFile = makeOpenFileChooser(null, "All Files");
            if (selectedFile != null) {
                viewer.loadROI(selectedFile.toURI());
                // The chosen file's folder becomes the program's last used directory.
                mango.setLastAccessedDirectory(selectedFile.getParent());
            }
        } else if (string.equals("Add Overlay...")) {
            // The toolbox selection mode is reset before the cancel check, so it changes even when
            // no file is chosen.
            File selectedFile = makeOpenFileChooser(null, "All Files");
            mango.getToolBox().setSelectionMode(0);
            if (selectedFile != null) {
                // The overlay gets the next color table from the overlay manager; the third
                // argument is false here and true for parametric overlays.
                viewer.loadOverlay(selectedFile.toURI(), viewer.getOverlayManager().getNextLUTType(), false, false);
                mango.setLastAccessedDirectory(selectedFile.getParent());
            }
        } else if (string.equals("Add Parametric Overlay...")) {
            File selectedFile = makeOpenFileChooser(null, "All Files");
            if (selectedFile != null) {
                // Same load as a plain overlay but with the parametric flag set.
                viewer.loadOverlay(selectedFile.toURI(), viewer.getOverlayManager().getNextLUTType(), true, false);
                mango.setLastAccessedDirectory(selectedFile.getParent());
            }
        } else if (file != null) {

            // Reached for any command not matched above when a file URI is attached, so its label
            // text does not matter.
            if (Utilities.URIisFile(file)) { // File
                File aFile = null;
                // File(URI) accepts only absolute URIs, so a relative one is turned into a path
                // from its string form instead.
                if (file.isAbsolute()) {
                    aFile = new File(file);
                } else {
                    aFile = new File(file.toString());
                }

                // A folder is read as a DICOM series and a regular file opens in a new viewer.
                if (aFile.exists()) {
                    if (aFile.isDirectory()) {
                        makeDICOMChooser(aFile);
                    } else {
                        mango.addViewer(aFile);
                    }
                } else {
                    // When the file no longer exists a chooser opens in its parent folder so the
                    // user can pick it again.
                    openFile(aFile.getParent());
                }
            } else { // URL
                // Non-file URIs are opened as web images with the public flag set, so error
                // messages show the address.
                openImageURL(file.toString(), true);
            }
        } else if (string.equals("Overlay Onto...")) {
            // Lists the other open viewers this image can be overlaid onto.
            OrthogonalViewer compatible[] = OrthogonalViewer.getAllOrthogonalViewers(viewer, false);
            OverlayDialogPanel dialog = new OverlayDialogPanel(viewer, compatible);
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Overlay Onto",
                    JOptionPane.DEFAULT_OPTION, null);

            int selection = jopf.show();

            if (selection == JOptionPane.OK_OPTION) {
                // The chosen base viewer is brought forward and receives this viewer's volume and
                // source URI as an overlay.
                OrthogonalViewer baseViewer = dialog.getViewer();
                if (baseViewer != null) {
                    baseViewer.getFrame().toFront();
                    // This viewer is passed as the close argument only when the dialog's close
                    // option is ticked; otherwise null is passed.
                    baseViewer.loadOverlay(viewer.getVolume(), viewer.getLoadedURI(), dialog.getLookupTable(),
                            (dialog.isCloseViewerSelected() ? viewer : null), dialog.isWorldMode(),
                            dialog.getTransformIndex(), false);
                }
            }
        } else if (string.equals("Minimize")) {
            // Minimize iconifies the frame, while Maximize and Zoom go through the viewer frame's
            // own sizing methods.
            viewer.getFrame().setState(Frame.ICONIFIED);
        } else if (string.equals("Maximize")) {
            viewer.getViewerFrame().maximize();
        } else if (string.equals("Zoom In")) {
            viewer.getViewerFrame().incrementFrameSize();
        } else if (string.equals("Zoom Out")) {
            viewer.getViewerFrame().decrementFrameSize();
        } else if (string.equals("Minimize All")) {
            // Each open orthogonal viewer and every window tied to it is iconified.
            OrthogonalViewer allViewers[] = OrthogonalViewer.getAllOrthogonalViewers();

            // Each viewer is iconified with its associated windows; a null viewer list skips the
            // loop.
            for (int index = 0; allViewers != null && index < allViewers.length; index++) {
                OrthogonalViewer current = allViewers[index];
                current.getFrame().setState(Frame.ICONIFIED);

                // minimize any associated windows (projections, surfaces etc.)
                // of the viewer as well
                ViewerAssociated otherWindows[] = current.getAllAssociatedWindows();
                // A viewer with no associated windows may return null, which is skipped.
                if (otherWindows != null) {
                    for (int ctr = 0; ctr < otherWindows.length; ctr++) {
                        otherWindows[ctr].getWindow().setState(Frame.ICONIFIED);
                    }
                }
            }
            // Program-wide windows are iconified only when visible.
            if (Mango.getInstance().getImageBrowser().isVisible()) {
                Mango.getInstance().getImageBrowser().setState(Frame.ICONIFIED);
            }
            if (Mango.getInstance().getResultsManager().isVisible()) {
                Mango.getInstance().getResultsManager().setState(Frame.ICONIFIED);
            }
            if (Mango.getInstance().getConsole().isVisible()) {
                Mango.getInstance().getConsole().setState(Frame.ICONIFIED);
            }
            // Windows associated with the toolbox itself are minimized too.
            Mango.getInstance().getToolBox().minimizeAllAssociatedWindows();
            // The toolbox window is iconified only on the Windows or Unix branch.
            if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)
                Mango.getInstance().getToolBox().setState(Frame.ICONIFIED);
        } else if (string.equals("Bring All to Front")) {
            // Program-wide windows are restored and raised first so the viewers raised later end
            // up above them.
            Mango.getInstance().getImageBrowser().setState(Frame.NORMAL);
            Mango.getInstance().getResultsManager().setState(Frame.NORMAL);
            Mango.getInstance().getConsole().setState(Frame.NORMAL);
            Mango.getInstance().getConsole().toFront();
            Mango.getInstance().getResultsManager().toFront();
            Mango.getInstance().getImageBrowser().toFront();

            // Toolbox-associated windows come forward next.
            Mango.getInstance().getToolBox().bringToFrontAllAssociatedWindows();

            // remember the current viewer so it ends up in front of the others
            ToolBoxState aState = ((ToolBox) viewer.getToolBox()).getCurrentState();
            // The toolbox's current viewer is looked up first so it can be raised last and end up
            // topmost.
            OrthogonalViewer aViewer = null;
            if (aState != null)
                aViewer = (OrthogonalViewer) aState.viewer;

            OrthogonalViewer allViewers[] = OrthogonalViewer.getAllOrthogonalViewers();

            // Each viewer's associated windows are raised before the viewer frame, so a viewer
            // sits just above its own windows.
            for (int index = 0; allViewers != null && index < allViewers.length; index++) {
                OrthogonalViewer current = allViewers[index];
                ViewerAssociated otherWindows[] = current.getAllAssociatedWindows();
                if (otherWindows != null) {
                    for (int ctr = 0; ctr < otherWindows.length; ctr++) {
                        otherWindows[ctr].getWindow().setState(Frame.NORMAL);
                        otherWindows[ctr].getWindow().toFront();
                    }
                }
                current.getFrame().setState(Frame.NORMAL);
                current.getFrame().toFront();
            }

            // Raising the current viewer and its windows a second time puts them above every other
            // viewer.
            if (aViewer != null && aViewer.getFrame() != null) {
                // restore any associated windows (projections, surfaces etc.)
                // of the viewer as well
                ViewerAssociated otherWindows[] = aViewer.getAllAssociatedWindows();
                if (otherWindows != null) {
                    for (int ctr = 0; ctr < otherWindows.length; ctr++) {
                        otherWindows[ctr].getWindow().setState(Frame.NORMAL);
                        otherWindows[ctr].getWindow().toFront();
                    }
                }
                aViewer.getFrame().setState(Frame.NORMAL);
                aViewer.getFrame().toFront();
            }
        } else if (frame != null) {
            // Any command not handled above, with a window attached, only raises that window; the
            // commands below run only when no window is set.
            frame.toFront();
        } else if (string.equals("Install Utilities...")) {
            // The panel supplies its own show and install buttons, added after Done.
            final InstallUtilitiesPanel dialog = new InstallUtilitiesPanel(mango);

            // Show DialogPane
            Frame frame = Mango.getInstance().getDialogParentFrame();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Install Utilities",
                    JOptionPane.DEFAULT_OPTION, null);

            // Build dialog and listeners
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonDone = new JButton("Done");
            buttonDone.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.OK_OPTION);
                    jop.setVisible(false);
                }
            });
            Object[] options = { buttonDone, dialog.getShowButton(), dialog.getInstallButton() };
            jopf.setOptions(options);
            jopf.setInitialValue(buttonDone);

            // show
            jopf.show(true);
        } else if (string.equals("Associate File Types...")) {
            // The panel edits the file-type table; the association is applied only on OK.
            final PlatformTools dialog = new PlatformTools(mango);

            // Show DialogPane
            Frame frame = Mango.getInstance().getDialogParentFrame();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "File Type Associations",
                    JOptionPane.DEFAULT_OPTION, null);

            // Build dialog and listeners
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.OK_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.CANCEL_OPTION);
                    jop.setVisible(false);
                }
            });
            // Add Row grows the table without closing the pane.
            JButton buttonAdd = new JButton("Add Row");
            buttonAdd.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    dialog.addRow();
                }
            });
            Object[] options = { buttonOk, buttonCancel, buttonAdd };
            jopf.setOptions(options);
            jopf.setInitialValue(buttonOk);

            // show
            int selection = jopf.show(true);
            // Associations are written only when the pane returns OK.
            if (selection == JOptionPane.OK_OPTION)
                dialog.doAssociate();
        } else if (string.equals("Plugin Manager...")) {
            // Opens the plugin manager dialog.
            openPluginManager();
        } else if (string.equals("Dilate...")) {
            // The field starts with the ROI manager's current kernel size.
            InputDialogPanel dialog = new InputDialogPanel("Size", "" + viewer.roiManager.getKernelSize());
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Dilate ROI", 3);
            int selection = jopf.show();
            if (selection == JOptionPane.OK_OPTION) {
                try {
                    // Parse errors and operation errors fall into the empty catch, so bad input
                    // cancels the dilation with no message.
                    int kernel = Integer.parseInt(dialog.getResult());
                    // Integer division forces an odd size: 4 gives 4/2*2+1 = 5, 5 stays 5, 0
                    // becomes 1 and -4 becomes -3.
                    kernel = kernel / 2 * 2 + 1;
                    // The rounded size is stored so the next morphology dialog starts from it.
                    viewer.roiManager.setKernelSize(kernel);
                    // In volume ROI mode the operation is 3D; otherwise it runs on the main slice
                    // in its direction.
                    if (viewer.isVOIMode()) {
                        viewer.doDilate3D(kernel);
                    } else {
                        viewer.doDilate2D(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), kernel);
                    }
                } catch (Exception ex) {
                }
            }
        } else if (string.equals("Erode...")) {
            // Same parsing, odd-size rounding and mode choice as Dilate, calling erosion.
            InputDialogPanel dialog = new InputDialogPanel("Size", "" + viewer.roiManager.getKernelSize());
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Erode ROI", 3);
            int selection = jopf.show();
            if (selection == JOptionPane.OK_OPTION) {
                try {
                    int kernel = Integer.parseInt(dialog.getResult());
                    kernel = kernel / 2 * 2 + 1;
                    viewer.roiManager.setKernelSize(kernel);
                    if (viewer.isVOIMode()) {
                        viewer.doErode3D(kernel);
                    } else {
                        viewer.doErode2D(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), kernel);
                    }
                } catch (Exception ex) {
                }
            }
        } else if (string.equals("Open...")) {
            // Same pattern as Dilate, calling the opening operation.
            InputDialogPanel dialog = new InputDialogPanel("Size", "" + viewer.roiManager.getKernelSize());
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Open ROI", 3);
            int selection = jopf.show();
            if (selection == JOptionPane.OK_OPTION) {
                try {
                    int kernel = Integer.parseInt(dialog.getResult());
                    kernel = kernel / 2 * 2 + 1;
                    viewer.roiManager.setKernelSize(kernel);
                    if (viewer.isVOIMode()) {
                        viewer.doOpen3D(kernel);
                    } else {
                        viewer.doOpen2D(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), kernel);
                    }
                } catch (Exception ex) {
                }
            }
        } else if (string.equals("Close...")) {
            // Same pattern as Dilate, calling the closing operation.
            InputDialogPanel dialog = new InputDialogPanel("Size", "" + viewer.roiManager.getKernelSize());
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Close ROI", 3);
            int selection = jopf.show();
            if (selection == JOptionPane.OK_OPTION) {
                try {
                    int kernel = Integer.parseInt(dialog.getResult());
                    kernel = kernel / 2 * 2 + 1;
                    viewer.roiManager.setKernelSize(kernel);
                    if (viewer.isVOIMode()) {
                        viewer.doClose3D(kernel);
                    } else {
                        viewer.doClose2D(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), kernel);
                    }
                } catch (Exception ex) {
                }
            }
        } else if (string.equals("Convex Hull")) {
            // Runs the convex hull with zero bounds; the threshold dialog below calls the same
            // method with its own values.
            viewer.doConvexHull(0.0, 0.0, false, true, false);
        } else if (string.equals("Threshold to ROI...")) {
            // Dialog defaults come from the current color table window mapped back to image
            // values.
            ScreenVolume screenVol = viewer.getToolBoxState().screenVol;
            // A lookup position is divided by the screen ratio and offset by the screen minimum:
            // minLUT 128, ratio 2 and screen minimum 10 give 128/2+10 = 74.
            double min = screenVol.getMinLUT() / screenVol.getScreenRatio() + screenVol.getScreenMin();
            double max = screenVol.getMaxLUT() / screenVol.getScreenRatio() + screenVol.getScreenMin();
            final AddROIDialogPanel dialog = new AddROIDialogPanel(viewer, formatter.format(min),
                    formatter.format(max), true, true);
            JOptionPaneFocusable optionPane = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog,
                    "Threshold to ROI", JOptionPane.DEFAULT_OPTION);
            int selection = optionPane.show();
            if (selection == JOptionPane.OK_OPTION) {
                try {
                    // Any parse failure or later error lands in the empty catch, so nothing
                    // happens on bad input.
                    double minResult = Double.parseDouble(dialog.getMin());
                    double maxResult = Double.parseDouble(dialog.getMax());
                    boolean isRange = dialog.isRange();
                    boolean isShrinkWrap = dialog.isShrinkWrap();
                    boolean isConvexHull = dialog.isConvexHull();
                    boolean isMinPercent = dialog.isMinPercent();
                    boolean isMaxPercent = dialog.isMaxPercent();
                    boolean isExcludeZero = dialog.isExcludeZero();
                    double imageMax = viewer.getVolume().getImageMax();
                    // Percent bounds are taken of the image maximum: with a maximum of 200,
                    // entering 25 percent gives 200*25/100 = 50.
                    if (isMinPercent)
                        minResult = imageMax * (minResult / 100.0);
                    if (isMaxPercent)
                        maxResult = imageMax * (maxResult / 100.0);
                    // Convex hull wins over the other options and receives both bounds and the
                    // range flag.
                    if (isConvexHull) {
                        viewer.doConvexHull(minResult, maxResult, isExcludeZero, false, isRange);
                    } else if (isRange) {
                        // With a range, shrink wrap or a plain range ROI is made from both bounds.
                        if (isShrinkWrap) {
                            int direction = dialog.getSliceDirection();
                            if (viewer.isVOIMode()) {
                                // In volume mode directions 0, 1 and 2 shrink-wrap slice by slice
                                // along that axis; any other direction does a 3D shrink wrap.
                                if (direction == 0)
                                    viewer.doShrinkWrap2DAllSlices(0, minResult,
                                            maxResult, false, isExcludeZero);
                                else if (direction == 1)
                                    viewer.doShrinkWrap2DAllSlices(1, minResult,
                                            maxResult, false, isExcludeZero);
                                else if (direction == 2)
                                    viewer.doShrinkWrap2DAllSlices(2, minResult,
                                            maxResult, false, isExcludeZero);
                                else
                                    viewer.doShrinkWrap3D(minResult, maxResult, false, isExcludeZero);
                            } else {
                                // Outside volume mode the 2D shrink wrap gets the dialog's
                                // direction directly.
                                viewer.doShrinkWrap2D(direction, minResult, maxResult, false, isExcludeZero);
                            }
                        } else {
                            if (viewer.isVOIMode()) {
                                // In volume mode the whole volume is thresholded; otherwise only
                                // the main slice.
                                viewer.doRangeROI(minResult, maxResult, isExcludeZero);
                            } else {
                                viewer.doRangeROI(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), minResult,
                                        maxResult, isExcludeZero);
                            }
                        }
                    } else { // single value
                        // Without a range only the minimum counts; Double.MAX_VALUE stands in as
                        // an upper bound no value exceeds.
                        if (isShrinkWrap) {
                            int direction = dialog.getSliceDirection();
                            if (viewer.isVOIMode()) {
                                if (direction == 0)
                                    viewer.doShrinkWrap2DAllSlices(0, minResult,
                                            Double.MAX_VALUE, false, isExcludeZero);
                                else if (direction == 1)
                                    viewer.doShrinkWrap2DAllSlices(1, minResult,
                                            Double.MAX_VALUE, false, isExcludeZero);
                                else if (direction == 2)
                                    viewer.doShrinkWrap2DAllSlices(2, minResult,
                                            Double.MAX_VALUE, false, isExcludeZero);
                                else
                                    viewer.doShrinkWrap3D(minResult, Double.MAX_VALUE, false, isExcludeZero);
                            } else {
                                viewer.doShrinkWrap2D(direction, minResult, Double.MAX_VALUE, false, isExcludeZero);
                            }
                        } else {
                            if (viewer.isVOIMode()) {
                                // Single-value thresholding, volume-wide or on the main slice like
                                // the range case.
                                viewer.doThresholdROI(minResult, isExcludeZero);
                            } else {
                                viewer.doThresholdROI(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(),
                                        minResult, isExcludeZero);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        } else if (string.equals("Reflect About Vertical")) {
            // In volume mode the whole ROI is reflected; otherwise only the main slice's ROI; true
            // selects the vertical axis and false the horizontal.
            if (viewer != null) {
                if (viewer.isVOIMode())
                    viewer.doReflection(true);
                else
                    viewer.doReflection(viewer.getMainSliceNumber(), true);
            }
        } else if (string.equals("Reflect About Horizontal")) {
            if (viewer != null) {
                if (viewer.isVOIMode())
                    viewer.doReflection(false);
                else
                    viewer.doReflection(viewer.getMainSliceNumber(), false);
            }
        } else if (string.equals("Image Calculator...")) {
            // Up to 64 volumes can be named in an expression, with this viewer's own volume in
            // slot 0.
            Volume openVolumesList[] = getCompatibleOpenVolumes(64, viewer);
            final ImageCalculatorDialogPanel dialog = new ImageCalculatorDialogPanel(viewer, viewer.getMangoExecutive(), openVolumesList);
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Image Calculator",
                    JOptionPane.DEFAULT_OPTION, null);
            // The panel keeps a reference to its own option pane.
            dialog.setDialog(jopf);

            // Build dialog and listeners
            final JOptionPane jop = jopf.getJOptionPane();
            // Done only closes; all work happens in Calculate, so the pane can run several
            // calculations before closing.
            JButton buttonOk = new JButton("Done");
            buttonOk.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.OK_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCalculate = new JButton("Calculate");
            buttonCalculate.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    // only process if not already working
                    if (viewer.isInWorkingState())
                        return;

                    // Empty or null input is ignored without a message.
                    String input = dialog.getResults();
                    if (input != null && input.length() > 0) {
                        // Unbalanced parentheses are rejected before any parsing.
                        if (!ImageOperationTreeNode.hasValidParentheses(input)) {
                            viewer.showErrorDialog("Not all parentheses close in that expression!",
                                    "Image Operation Failed");
                        } else {

                            // makeReplacements edits the buffer in place and returns the numbers
                            // it pulled out, and the tree is built from the edited text, those
                            // numbers and the open volume list.
                            StringBuffer operationString = new StringBuffer(input);
                            double parsedValues[] = ImageOperationTreeNode.makeReplacements(operationString);

                            ImageOperationTreeNode startNode = ImageOperationTreeNode
                                    .makeOperationTree(operationString.toString(), parsedValues, openVolumesList);
                            // The tree must be non-null and valid for this viewer, or the error
                            // dialog below is shown.
                            boolean isValid = ImageOperationTreeNode.isValidStartNode(startNode, viewer);
                            if (startNode != null && isValid) {
                                // Only accepted expressions go into the program's calculator
                                // history.
                                mango.addToCalculatorList(input);
                                boolean isOutputToNewImage = dialog.isOutputToNewImage();
                                // 1 = slice, 2 = inside ROI, 3 = outside ROI,
                                // anything else = volume
                                int selection = dialog.getImageAreaSelection();

                                // The data scale flag is passed as true to every operation this
                                // branch builds.
                                boolean useDataScale = true;
                                String areaText = "";
                                // The area label is prefixed to the stored expression: selection 2
                                // with all timepoints gives "(Inside ROI, All Timepoints) "
                                // followed by the input.
                                if (selection == 1) { // Slice Only
                                    areaText = "Slice";
                                } else if (selection == 2) { // Inside ROI
                                    areaText = "Inside ROI";
                                } else if (selection == 3) { // Outside ROI
                                    areaText = "Outside ROI";
                                } else {
                                    areaText = "Volume";
                                }
                                if (dialog.isAllTimepoints())
                                    areaText = areaText + ", All Timepoints";
                                startNode.setOriginalOperation("(" + areaText + ") " + input);
                                if (isOutputToNewImage) {
                                    // The new file name drops everything from the first dot:
                                    // "brain.nii.gz" becomes "brain-new.img" in the source folder.
                                    String filename = viewer.getLoadedFile().getName();
                                    if (filename.indexOf(".") != -1)
                                        filename = filename.substring(0, filename.indexOf("."));
                                    filename = filename + "-new";
                                    File selectedFile = new File(viewer.getLoadedFile().getParent(), filename + ".img");
                                    int ctr = 2;
                                    // Existing names are skipped by counting from 2:
                                    // "brain-new.img" taken means "brain-new_2.img" is tried, then
                                    // "brain-new_3.img".
                                    while (selectedFile.exists()) {
                                        selectedFile = new File(viewer.getLoadedFile().getParent(),
                                                filename + "_" + ctr + ".img");
                                        ctr++;
                                    }

                                    // Unless all timepoints are chosen, the new image keeps the
                                    // source's columns, rows and slices but only one timepoint.
                                    ImageDimensions id = viewer.getVolume().getImageDimensions();
                                    if (!dialog.isAllTimepoints()) // force to
                                                                   // single
                                                                   // timepoint
                                        id = new ImageDimensions(id.getCols(), id.getRows(), id.getSlices(), 1);

                                    // The header uses the working buffer type with the source's
                                    // voxel size, range, orientation and origin.
                                    Header header = new Header(ImageType.getWorkBufferImageType(), id,
                                            viewer.getVolume().getVoxelDimensions(), viewer.getVolume().getImageRange());
                                    header.setOrientation(viewer.getVolume().getOrientationString());
                                    header.setOrigin(viewer.getVolume().getOriginNative());
                                    header.setImageFile(selectedFile);
                                    header.setOrientationCertainty(2);

                                    // make operation new volume
                                    if (selection == 1) // Slice Only
                                    {
                                        // Each area builds an Operation with a different pair of
                                        // leading flags: slice only sets the first, inside ROI
                                        // sets the second and third, outside ROI sets only the
                                        // second and also passes the ROI-slice-only choice.
                                        addViewer(header, selectedFile,
                                                new Operation(startNode, true, false, false, useDataScale, false,
                                                        dialog.isAllTimepoints(), viewer.getMainSliceDirection(),
                                                        viewer.getROIManager(), viewer.getVolume()));
                                    } else if (selection == 2) // inside ROI
                                    {
                                        addViewer(header, selectedFile,
                                                new Operation(startNode, false, true, true, useDataScale, false,
                                                        dialog.isAllTimepoints(), viewer.getMainSliceDirection(),
                                                        viewer.getROIManager(), viewer.getVolume()));
                                    } else if (selection == 3) // Outside ROI
                                    {
                                        addViewer(header, selectedFile,
                                                new Operation(startNode, false, true, false, useDataScale,
                                                        dialog.isROISliceOnly(), dialog.isAllTimepoints(),
                                                        viewer.getMainSliceDirection(), viewer.getROIManager(),
                                                        viewer.getVolume()));
                                    } else {
                                        addViewer(header, selectedFile,
                                                new Operation(startNode, false, false, false,
                                                        useDataScale, false, dialog.isAllTimepoints(),
                                                        viewer.getMainSliceDirection(), viewer.getROIManager(),
                                                        viewer.getVolume()));
                                    }
                                } else {
                                    // Without a new image the same area flags drive the operation
                                    // on the viewer's own image.
                                    if (selection == 1) // Slice Only
                                    {
                                        viewer.doOperationImage(startNode, true, false, false, useDataScale, false,
                                                dialog.isAllTimepoints());

                                    } else if (selection == 2) // inside ROI
                                    {
                                        viewer.doOperationImage(startNode, false, true, true, useDataScale, false,
                                                dialog.isAllTimepoints());

                                    } else if (selection == 3) // Outside ROI
                                    {
                                        viewer.doOperationImage(startNode, false, true, false, useDataScale,
                                                dialog.isROISliceOnly(), dialog.isAllTimepoints());

                                    } else {
                                        viewer.doOperationImage(startNode, false, false, false, useDataScale, false,
                                                dialog.isAllTimepoints());

                                    }
                                }

                            } else {
                                // A tree that could not be built or failed validation ends here.
                                viewer.showErrorDialog("Could not process that expression!", "Image Operation Failed");
                            }
                        }
                    }
                }
            });
            // The panel's history button sits after Done and Calculate.
            Object[] options = { buttonOk, buttonCalculate, dialog.getHistoryButton() };
            jopf.setOptions(options);
            // Calculate is the initial value, so it starts with focus.
            jopf.setInitialValue(buttonCalculate);

            // show
            jopf.show(true);
        } else if (string.equals("ROI Logic Calculator...")) {
            // The ROI calculator uses the same Done-plus-Calculate layout as the image calculator.
            final ROICalculatorDialogPanel dialog = new ROICalculatorDialogPanel(viewer, viewer.getMangoExecutive());
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "ROI Logic Calculator",
                    JOptionPane.DEFAULT_OPTION, null);

            // Build dialog and listeners
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("Done");
            buttonOk.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.OK_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCalculate = new JButton("Calculate");
            buttonCalculate.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    // A calculation already running in the viewer makes Calculate do nothing.
                    if (viewer.isInWorkingState())
                        return;

                    String input = dialog.getResults();
                    if (input != null && input.length() > 0) {
                        String operationString = input;
                        // The older viewer's ROI manager is not the program's, so no [label] is looked up.
                        operationString = ROIOperationTreeNode.makeReplacements(operationString, null);
                        // A positive code means an operator is missing and a negative one an
                        // operand; zero passes on to the character check.
                        int operatorCountCode = ROIOperationTreeNode.hasValidNumOperators(operationString);
                        if (operatorCountCode > 0) {
                            viewer.showErrorDialog("An operator is missing in that expression!",
                                    "ROI Operation Failed");
                        } else if (operatorCountCode < 0) {
                            viewer.showErrorDialog("An operand is missing in that expression!",
                                    "ROI Operation Failed");
                        } else if (!ROIOperationTreeNode.isValidString(operationString)) {
                            viewer.showErrorDialog("Invalid characters found in expression!", "ROI Operation Failed");

                        } else if (!ROIOperationTreeNode.hasValidParentheses(operationString)) {
                            viewer.showErrorDialog("Not all parentheses close in that expression!",
                                    "ROI Operation Failed");
                        } else {
                            // The tree is built only after every text check has passed.
                            ROIOperationTreeNode startNode = ROIOperationTreeNode.makeOperationTree(operationString);
                            boolean isValid = ROIOperationTreeNode.isValidStartNode(startNode);
                            if (startNode != null && isValid) {
                                // The stored operation is the user's text as typed, before
                                // replacements.
                                startNode.setOriginalOperation(input);
                                // In volume mode the result covers the volume; otherwise only the
                                // main slice in its direction.
                                if (viewer.isVOIMode())
                                    viewer.doOperationROI(startNode, dialog.getROIColor());
                                else
                                    viewer.doOperationROI(startNode, dialog.getROIColor(), viewer.getMainSliceNumber(),
                                            viewer.getMainSliceDirection());
                            } else {
                                viewer.showErrorDialog("Could not process that expression!", "ROI Operation Failed");
                            }
                        }
                    }
                }
            });
            Object[] options = { buttonOk, buttonCalculate };
            jopf.setOptions(options);
            jopf.setInitialValue(buttonCalculate);

            // show
            jopf.show(true);
        } else if (string.equals("Shrink Wrap...")) {
            // Unlike the threshold dialog, these defaults are rounded to whole values:
            // (int)(74.6+0.5) gives 75 and (int)(74.4+0.5) gives 74.
            ScreenVolume screenVol = viewer.getToolBoxState().screenVol;
            double min = (int) ((screenVol.getMinLUT() / screenVol.getScreenRatio() + screenVol.getScreenMin()) + 0.5);
            double max = (int) ((screenVol.getMaxLUT() / screenVol.getScreenRatio() + screenVol.getScreenMin()) + 0.5);
            final AddROIDialogPanel dialog = new AddROIDialogPanel(viewer, formatter.format(min),
                    formatter.format(max), false, true);
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Shrink Wrap ROI",
                    JOptionPane.DEFAULT_OPTION);
            // Parse or operation errors fall into the empty catch below.
            int selection = jopf.show();
            if (selection == JOptionPane.OK_OPTION) {
                try {
                    double minResult = Double.parseDouble(dialog.getMin());
                    double maxResult = Double.parseDouble(dialog.getMax());
                    boolean isMinPercent = dialog.isMinPercent();
                    boolean isMaxPercent = dialog.isMaxPercent();
                    boolean isRange = dialog.isRange();
                    boolean isExcludeZero = dialog.isExcludeZero();
                    double imageMax = viewer.getVolume().getImageMax();
                    if (isMinPercent)
                        minResult = imageMax * (minResult / 100.0);
                    if (isMaxPercent)
                        maxResult = imageMax * (maxResult / 100.0);
                    // Direction dispatch matches Threshold to ROI, but the fourth argument here is
                    // true where that dialog passes false.
                    if (isRange) {
                        int direction = dialog.getSliceDirection();
                        if (viewer.isVOIMode()) {
                            if (direction == 0)
                                viewer.doShrinkWrap2DAllSlices(0, minResult, maxResult,
                                        true, isExcludeZero);
                            else if (direction == 1)
                                viewer.doShrinkWrap2DAllSlices(1, minResult, maxResult,
                                        true, isExcludeZero);
                            else if (direction == 2)
                                viewer.doShrinkWrap2DAllSlices(2, minResult, maxResult,
                                        true, isExcludeZero);
                            else
                                viewer.doShrinkWrap3D(minResult, maxResult, true, isExcludeZero);
                        } else {
                            viewer.doShrinkWrap2D(direction, minResult, maxResult, true, isExcludeZero);
                        }
                    } else { // single value
                        // With a single value the upper bound is Double.MAX_VALUE again.
                        int direction = dialog.getSliceDirection();
                        if (viewer.isVOIMode()) {
                            if (direction == 0)
                                viewer.doShrinkWrap2DAllSlices(0, minResult,
                                        Double.MAX_VALUE, true, isExcludeZero);
                            else if (direction == 1)
                                viewer.doShrinkWrap2DAllSlices(1, minResult,
                                        Double.MAX_VALUE, true, isExcludeZero);
                            else if (direction == 2)
                                viewer.doShrinkWrap2DAllSlices(2, minResult,
                                        Double.MAX_VALUE, true, isExcludeZero);
                            else
                                viewer.doShrinkWrap3D(minResult, Double.MAX_VALUE, true, isExcludeZero);
                        } else {
                            viewer.doShrinkWrap2D(direction, minResult, Double.MAX_VALUE, true, isExcludeZero);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        } else if (string.equals("Delete")) { // clear
            // Delete goes to the first match in order: the active results window, an active
            // polyline, an LOI being edited, and only then the image selection.
            if (viewer != null) {
                if (viewer.getMangoExecutive().getResultsManager().isActive()) {
                    viewer.getMangoExecutive().getResultsManager().delete();
                } else if (viewer.hasActivePolyLine()) {
                    viewer.clearPolyLine();
                } else if (viewer.isEditingLOI()) {
                    viewer.deleteLOIPoint();
                } else {
                    viewer.doClear();
                }
            }
        } else if (string.equals("Undo")) {
            // Undo and redo act on the viewer only when one is bound.
            if (viewer != null)
                viewer.doUndo();
        } else if (string.equals("Redo")) {
            if (viewer != null)
                viewer.doRedo();
        } else if (string.equals("Propagate...")) {
            // The slice count is taken along the axis the main slice cuts: direction 0 counts Z, 1
            // counts Y and 2 counts X.
            int sliceDirection = viewer.getMainSliceDirection();
            int sliceIndex = viewer.getMainSlicePosition();
            int slices = 0;

            if (sliceDirection == 0) {
                slices = viewer.getVolume().getImageDimensions().getZ();
            } else if (sliceDirection == 1) {
                slices = viewer.getVolume().getImageDimensions().getY();
            } else if (sliceDirection == 2) {
                slices = viewer.getVolume().getImageDimensions().getX();
            }

            // Any other direction leaves the slice count at 0 for the panel.
            PropagatePanel dialog = new PropagatePanel(slices, sliceIndex, sliceDirection);
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Propagate ROI", 3);
            int selection = jopf.show();
            if (selection == JOptionPane.OK_OPTION && viewer != null) {
                // The ROI is copied from the chosen start slice to the end slice.
                viewer.doPropogateROI(dialog.getStartSlice(), dialog.getEndSlice());
            }
        } else if (string.equals("Add ROI...")) {
            // The panel picks a size and whether the shape is a cube or sphere.
            AddROIShapePanel dialog = new AddROIShapePanel(viewer);
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Add ROI",
                    JOptionPane.DEFAULT_OPTION);
            int selection = jopf.show();
            if (selection == JOptionPane.OK_OPTION) {
                viewer.doAddShapeROI(dialog.getShapeSize(), dialog.isCube(), dialog.isSphere());
            }
        } else if (string.equals("Set Tool Slice Range...")) {
            // The toolbox's current viewer gives the slice direction; without one direction 0 is
            // used.
            OrthogonalViewer aViewer = ((ToolBox) viewer.getToolBox()).currentViewer;
            int mainSliceDirection = 0;
            if (aViewer != null)
                mainSliceDirection = aViewer.getMainSliceDirection();

            // The panel is filled from the program's stored below and above ranges.
            SliceRangePanel dialog = new SliceRangePanel(mango.getToolSliceRangeBelow(), mango.getToolSliceRangeAbove(),
                    mainSliceDirection);
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog,
                    "Set Tool Slice Range", 3);
            int selection = jopf.show();
            if (selection == JOptionPane.OK_OPTION) {
                // The new range is stored only on OK.
                mango.setToolSliceRange(dialog.getAbove(), dialog.getBelow());
            }
        } else if (string.equals("Make Statistical Image from Time-series...")) {

            // A single-timepoint image has no series to summarize, so the command does nothing.
            if (viewer.getVolume().getNumTimepoints() == 1)
                return;

            TimeseriesStatsPanel dialog = new TimeseriesStatsPanel(viewer);

            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog,
                    "Make Statistical Image from Time-series", JOptionPane.DEFAULT_OPTION);
            int selection = jopf.show();
            if (selection == JOptionPane.OK_OPTION) {
                boolean isSum = dialog.isSum();
                boolean isMean = dialog.isMean();
                boolean isMax = dialog.isMax();
                boolean isMin = dialog.isMin();
                boolean isStdev = dialog.isStdev();
                int start = 0;
                int end = 0;
                int group = 0;

                // Each of start, end and group must parse as an integer; the first failure ends
                // the command with no message.
                try {
                    start = Integer.parseInt(dialog.getStart());
                } catch (Exception ex) {
                    return;
                }
                try {
                    end = Integer.parseInt(dialog.getEnd());
                } catch (Exception ex) {
                    return;
                }
                try {
                    group = Integer.parseInt(dialog.getGroup());
                } catch (Exception ex) {
                    return;
                }
                // A group of zero or less would produce no output timepoints, so it also ends the
                // command.
                if (group <= 0)
                    return;

                // Start is raised to at least 1 and end capped at the timepoint count, both
                // 1-based as the user typed them.
                if (start <= 0)
                    start = 1;
                if (end > viewer.getVolume().getNumTimepoints())
                    end = viewer.getVolume().getNumTimepoints();

                // Both are shifted to 0-based: start 1 and end 10 become 0 and 9.
                start--; // compensate for not 0-indexed
                end--;

                // The suffix comes from the first set flag in the order sum, mean, max, min, sd:
                // "run.nii" with mean becomes "run-mean".
                String filename = viewer.getLoadedFile().getName();
                if (filename.indexOf(".") != -1)
                    filename = filename.substring(0, filename.indexOf("."));
                if (isSum)
                    filename = filename + "-sum";
                else if (isMean)
                    filename = filename + "-mean";
                else if (isMax)
                    filename = filename + "-max";
                else if (isMin)
                    filename = filename + "-min";
                else if (isStdev)
                    filename = filename + "-sd";

                // The output goes to the program's temporary folder, numbered from 2 when the name
                // is taken.
                File selectedFile = new File(Mango.getInstance().getTemporaryDirectory(), filename + ".img");
                int ctr = 2;

                while (selectedFile.exists()) {
                    selectedFile = new File(Mango.getInstance().getTemporaryDirectory(), filename + "_" + ctr + ".img");
                    ctr++;
                }

                ImageDimensions id = viewer.getVolume().getImageDimensions();
                VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();

                // Output timepoints are whole groups only: start 0, end 9 and group 3 give
                // (9-0+1)/3 = 3, dropping the leftover tenth point.
                int numTimepoints = ((end - start) + 1) / group;

                // The new repetition time is the old one times the group size, since each output
                // point spans one group.
                double TRnew = vd.getTR() * group;
                id = new ImageDimensions(id.getCols(), id.getRows(), id.getSlices(), numTimepoints);
                vd = new VoxelDimensions(vd.getColSize(true), vd.getRowSize(true), vd.getSliceThickness(true), TRnew);

                // This header has no image range argument, unlike the calculator header above.
                Header header = new Header(ImageType.getWorkBufferImageType(), id, vd);
                header.setOrientation(viewer.getVolume().getOrientationString());
                header.setOrigin(viewer.getVolume().getOriginNative());
                header.setImageFile(selectedFile);
                header.setOrientationCertainty(2);

                // The operation reads the source volume over the chosen range in groups, with the
                // chosen statistic flags.
                Operation operation = new Operation(viewer.getVolume(), start, end, group, isSum, isMean, isMax, isMin,
                        isStdev);
                addViewer(header, selectedFile, operation);
            }
        } else if (string.equals("Remove All Overlays")) {
            // Removes every overlay from the bound viewer.
            if (viewer != null)
                viewer.removeAllOverlays();
        } else if (string.equals("Stack Viewers")) {
            // Arranges the open viewers in a stack.
            mango.arrangeViewersToStack();
        } else if (string.equals("Add/Edit Filter...")) {
            final FilterManagerDialog dialog = new FilterManagerDialog();
            // The panel enables or disables a delete button whenever a filter is chosen. This
            // dialog offers no delete, so the panel is given a button that is never shown.
            dialog.setDeleteButton(new JButton());
            // The filter dialog is parented to the program's dialog frame.
            Frame frame = Mango.getInstance().getDialogParentFrame();
            final JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Add/Edit Filter",
                    JOptionPane.DEFAULT_OPTION, null);

            // Build dialog and listeners
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.OK_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.CANCEL_OPTION);
                    jop.setVisible(false);
                }
            });
            // Import reads a filter file with the .flt extension and loads it into the panel
            // without closing.
            JButton buttonImport = new JButton("Import...");
            buttonImport.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    File selectedFile = null;
                    if (PlatformSpecificSafe.isMac) {
                        selectedFile = FileChooserOpen.makeMacintoshOpenFileChooser(jopf.getJDialog(),
                                mango.getLoadFileDirectory(), new String[] { ".flt" });
                    } else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) {
                        selectedFile = FileChooserOpen.makeWindowsOpenFileChooser(mango.getLoadFileDirectory(),
                                new String[] { ".flt" }, "Filter Files");
                    }

                    if (selectedFile != null) {
                        // A file that cannot be read as a filter returns null and leaves the panel
                        // unchanged.
                        AbstractFilter filter = edu.garsalio.ric.volume.operations.filter.FilterManager.readFilter(selectedFile);
                        if (filter != null) {
                            dialog.setFilter(filter);
                        }
                    }
                }
            });
            // Export proposes the filter's name plus .flt in the load folder.
            JButton buttonExport = new JButton("Export...");
            buttonExport.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    File selectedFile = null;
                    String fileName = dialog.getName() + ".flt";
                    if (PlatformSpecificSafe.isMac) {
                        selectedFile = FileChooserSave.makeMacintoshSaveFileChooser(jopf.getJDialog(),
                                mango.getLoadFileDirectory(), fileName);
                    } else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) {
                        selectedFile = FileChooserSave.makeWindowsSaveFileChooser(mango.getLoadFileDirectory(), fileName);
                    }

                    if (selectedFile != null) {
                        Filter filter = null;
                        try {
                            // The panel's data is passed as kernel data or formula data depending
                            // on its mode, with the other argument null.
                            filter = FilterManager.makeFilter(dialog.getName(),
                                    dialog.getDimensionsString(), (dialog.isNormalize() ? "true" : "false"),
                                    "" + dialog.getKernelSize(), (dialog.isKernel() ? dialog.getFilterData() : null),
                                    (dialog.isFormula() ? dialog.getFilterData() : null));
                            if (filter != null)
                                FilterManager.saveUserFilter(filter, selectedFile);
                        } catch (Exception ex) {
                            // An invalid filter is reported both on standard error and in a
                            // dialog.
                            System.err.println(ex.getMessage());
                            Mango.showErrorDialogStatic("Not a valid filter!", "Add Filter Error");
                        }
                    }
                }
            });
            Object[] options = { buttonOk, buttonCancel, buttonExport, buttonImport };
            jopf.setOptions(options);
            jopf.setInitialValue(buttonOk);

            // show
            int selection = jopf.show(true);
            // On OK the same values build a filter that is added to the program's filters.
            if (selection == JOptionPane.OK_OPTION) {
                Filter filter = null;
                try {
                    filter = FilterManager.makeFilter(dialog.getName(), dialog.getDimensionsString(),
                            (dialog.isNormalize() ? "true" : "false"), "" + dialog.getKernelSize(),
                            (dialog.isKernel() ? dialog.getFilterData() : null),
                            (dialog.isFormula() ? dialog.getFilterData() : null));
                    // Menu items are added to the open viewers only when the filter is new.
                    OrthogonalViewer allViewers[] = OrthogonalViewer.getAllOrthogonalViewers();
                    // addFilter's result gates the menu update, so only a new filter gets a menu
                    // item in every open viewer.
                    if (new FilterManager().addFilter(filter))
                        for (int index = 0; allViewers != null && index < allViewers.length; index++)
                            allViewers[index].getViewerFrame().getViewerMenu().addFilterMenuItem(filter.getName());
                } catch (Exception ex) {
                    System.err.println(ex.getMessage());
                    Mango.showErrorDialogStatic("Not a valid filter!", "Add Filter Error");
                }
            }
        } else if (string.equals("Add/Edit Color Table...")) {
            // The color table dialog mirrors the filter dialog: OK, Cancel, Export and Import.
            final AddLookupTableDialogPanel dialog = new AddLookupTableDialogPanel(viewer.getMangoExecutive());
            Frame frame = Mango.getInstance().getDialogParentFrame();
            final JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Add/Edit Color Table",
                    JOptionPane.DEFAULT_OPTION, null);

            // Build dialog and listeners
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.OK_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.CANCEL_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonImport = new JButton("Import...");
            buttonImport.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    File selectedFile = null;
                    if (PlatformSpecificSafe.isMac) {
                        selectedFile = FileChooserOpen.makeMacintoshOpenFileChooser(jopf.getJDialog(),
                                mango.getLoadFileDirectory(), new String[] { ".lut" });
                    } else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) {
                        selectedFile = FileChooserOpen.makeWindowsOpenFileChooser(mango.getLoadFileDirectory(),
                                new String[] { ".lut" }, "Color Table Files");
                    }

                    if (selectedFile != null) {
                        // An unreadable file gives null and leaves the dialog unchanged.
                        LookupTableManager lut = LookupTableManager.readLUT(selectedFile.toURI());
                        if (lut != null) {
                            dialog.setLUT(lut);
                        }
                    }
                }
            });
            JButton buttonExport = new JButton("Export...");
            buttonExport.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    File selectedFile = null;
                    // Export suggests the table's name plus .lut.
                    String fileName = dialog.getLookupTableManager().getName() + ".lut";
                    if (PlatformSpecificSafe.isMac) {
                        selectedFile = FileChooserSave.makeMacintoshSaveFileChooser(jopf.getJDialog(),
                                mango.getLoadFileDirectory(), fileName);
                    } else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) {
                        selectedFile = FileChooserSave.makeWindowsSaveFileChooser(mango.getLoadFileDirectory(), fileName);
                    }

                    if (selectedFile != null) {
                        LookupTableManager lut = dialog.getLUT();
                        // The name written into the file is the chosen file name up to its first
                        // dot: "warm.lut" becomes "warm".
                        String name = selectedFile.getName();
                        if (name.indexOf(".") != -1)
                            name = name.substring(0, name.indexOf("."));
                        // A fresh table is built from the edited knots and expression, named after
                        // the dialog's table.
                        LUT lutTemp = new LUT(lut.getKnots(),
                                dialog.getLookupTableManager().getName(), lut.getExpression());
                        LookupTableManager.writeLUT(name, lutTemp, selectedFile);
                    }
                }
            });
            Object[] options = { buttonOk, buttonCancel, buttonExport, buttonImport };
            jopf.setOptions(options);
            jopf.setInitialValue(buttonOk);

            // show
            int selection = jopf.show(true);
            // The table is registered only on OK.
            if (selection == JOptionPane.OK_OPTION) {
                LookupTableManager lutNew = dialog.getLookupTableManager();
                String name = lutNew.getName();
                // A name equal to a built-in table name gets " New" appended, so "Gray" would be
                // added as "Gray New".
                for (int ctr = 0; ctr < LookupTableManager.typeNames.length; ctr++) {
                    if (name.equals(LookupTableManager.typeNames[ctr]))
                        name = name + " New";
                }
                // The table is added to the program's list of color tables, which the toolbox's
                // color table menu shows, with its knots copied into the program's knot type.
                LookupTableKnot knots[] = lutNew.getKnots();
                edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableKnot knotsNew[] =
                        new edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableKnot[knots.length];
                // Each knot's value, color components and gradation flag are copied into the
                // viewer-side knot class.
                for (int ctr = 0; ctr < knots.length; ctr++) {
                    knotsNew[ctr] = new edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableKnot(knots[ctr].val,
                            knots[ctr].rVal, knots[ctr].gVal, knots[ctr].bVal);
                    knotsNew[ctr].useGradation = knots[ctr].useGradation;
                }
                edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager.addLUT(name, lutNew.getExpression(), knotsNew);
                // The new table is applied through the toolbox only when it has a current viewer.
                OrthogonalViewer currentViewer = ((ToolBox) viewer.getToolBox()).currentViewer;
                if (currentViewer != null)
                    ((ToolBox) viewer.getToolBox()).setLUT(name);
            }
        } else if (string.equals("Show Labels")) {
            // Label display is a toolbox-wide flag, and the check mark is set to the new value.
            boolean currentShowing = Mango.getInstance().getToolBox().isShowingLabels();
            Mango.getInstance().getToolBox().setShowLabels(!currentShowing);
            menuItem.setSelected(!currentShowing);
        } else if (string.equals("Transform...")) {
            // Opens the viewer's manual transform panel.
            viewer.showTransformManualPanel();
        } else if (string.equals("Histogram")) {
            // A missing histogram does nothing; an existing window is raised, otherwise a new
            // dialog is created.
            Histogram histogram = viewer.getHistogram();
            if (histogram != null) {
                JFrame dialog = histogram.getParentFrame();
                if (dialog == null)
                    new HistogramDialog(viewer.getMangoExecutive(), viewer);
                else
                    dialog.toFront();
            }
        } else if (string.equals("Cross-section")) {
            // Same create-or-raise rule for the cross-section window.
            Crosssection crosssection = viewer.getCrosssection();
            if (crosssection != null) {
                JFrame dialog = crosssection.getParentFrame();
                if (dialog == null)
                    new CrosssectionDialog(viewer.getMangoExecutive(), viewer);
                else
                    dialog.toFront();
            }
        } else if (string.equals("Time-series")) {
            // Same create-or-raise rule for the time-series window.
            Timeseries timeseries = viewer.getTimeseries();
            if (timeseries != null) {
                JFrame dialog = timeseries.getParentFrame();
                if (dialog == null)
                    new TimeseriesDialog(viewer.getMangoExecutive(), viewer);
                else
                    dialog.toFront();
            }
        } else if (string.equals("Navigate ROIs")) {
            // The ROI count window is created on first use and kept on the viewer.
            ROICounts roiCounts = viewer.getROICounts();
            if (roiCounts == null)
                roiCounts = viewer.makeROICounts();
            roiCounts.setVisible(true);
            roiCounts.toFront();
        } else if (string.equals("Find Overlay Clusters")) {
            // The cluster window is created lazily the same way.
            ClusterAnalysis ca = viewer.getClusterAnalysis();
            if (ca == null)
                ca = viewer.makeClusterAnalysis();
            ca.setVisible(true);
            ca.toFront();
        } else if (string.equals("Create Overlay Logicals")) {
            // Shows the overlay logical manager.
            viewer.showLogicalManager();
        } else if (string.equals("Save ROI...")) {
            // The suggested ROI name drops everything from the first dot and adds "_roi":
            // "brain.nii.gz" becomes "brain_roi".
            File oldFile = viewer.getLoadedFile();
            String fileName = oldFile.getName();
            File newFile = null;
            if (fileName.indexOf(".") != -1) { // Contains . (suffix)
                newFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf(".")) + "_roi");

            } else {
                newFile = new File(oldFile.getParent(), fileName + "_roi");
            }
            // The chooser starts in the viewer's save folder; only a chosen file is written.
            File selectedFile = makeSaveFileChooser(viewer.getSaveDirectory(), newFile.getName());
            if (selectedFile != null) {
                viewer.writeROI(selectedFile);
                mango.setLastAccessedDirectory(selectedFile.getParent());
            }
        } else if (string.equals("Import As an Image...")) {
            // The filter lists the common header extensions, and the ROI is imported with the
            // world-space flag false.
            File selectedFile = makeOpenFileChooser(Header.COMMON_EXTENSIONS.toArray(new String[0]), "All Header Files");
            if (selectedFile != null) {
                viewer.importROI(selectedFile.toURI(), false);
                mango.setLastAccessedDirectory(selectedFile.getParent());
            }
        } else if (string.equals("Orientation")) {
            // The check mark is read back from the viewer after the toggle.
            viewer.setShowOrientation(!viewer.isShowingOrientation());
            menuItem.setSelected(viewer.isShowingOrientation());
        } else if (string.equals("Cycle Main Slice")) {
            // Moves the main view to the next slice orientation.
            viewer.toggleSliceViews(false);
        } else if (string.equals("ROI Slice Stats")) {
            // The ROI stats flag is toggled, mirrored in the menu and the viewer redrawn.
            viewer.setShowROIStats(!viewer.isShowingROIStats());
            menuItem.setSelected(viewer.isShowingROIStats());
            viewer.updateViewer();
        } else if (string.startsWith("Plugin|")) {
            // The text after the first bar names the plugin; only a MangoPlugin result is run, on
            // the viewer's data.
            Object plugin = Mango.findPlugin(string.substring(string.indexOf("|") + 1));
            if (plugin instanceof MangoPlugin)
                ((MangoPlugin) plugin).doOperation(viewer.getMangoData(), viewer);
        } else if (string.equals("Show Console") || string.equals("Hide Console")) {
            // One action serves both console labels by inverting the current state.
            mango.setShowConsole(!mango.isShowingConsole());
        } else if (string.equals("Single Slice")) {
            // These three act only when their menu item is selected, so a deselection event
            // changes nothing.
            if (menuItem.isSelected())
                viewer.setToSingleSliceMode();
        } else if (string.equals("Multiple Slices")) {
            if (menuItem.isSelected())
                viewer.setToMultiSliceMode();
        } else if (string.equals("Orthogonal Slices")) {
            if (menuItem.isSelected())
                viewer.setToOrthoSliceMode();
        } else if (string.startsWith("Filter|")) {
            // The text after the first bar is the filter name; an unknown name returns null and is
            // ignored.
            Filter myFilter = FilterManager
                    .getFilter(string.substring(string.indexOf("|") + 1));
            if (myFilter != null)
                viewer.doOperationFilterImage(myFilter);
        } else if (string.startsWith("Rank Filter...")) {
            // The rank dialog gives a rank type, a dimension type and a size.
            RankFilterDialog dialog = new RankFilterDialog();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getFrame(), dialog, "Rank Filter",
                    JOptionPane.DEFAULT_OPTION, null);
            int selection = jopf.show(true);
            if (selection == JOptionPane.OK_OPTION) {
                int rankType = dialog.getRankType();
                int dimType = dialog.getDimensionType();
                String sizeText = dialog.getSizeString();
                int size = 0;
                try {
                    // The size is made positive and odd: -4 becomes 4 then 5, 2 becomes 3; text
                    // that does not parse leaves 0.
                    size = Integer.parseInt(sizeText);
                    if (size < 0)
                        size = size * -1;
                    if (size % 2 == 0)
                        size++;
                } catch (Exception ex) { // not an integer
                }
                // Sizes below 3, including the default 0 and a typed 1, skip the filter.
                if (size >= 3) {
                    FilterRank filter = null;
                    // Dimension type 1 filters along time, 2 within each slice and 4 over the
                    // volume.
                    if (dimType == 1)
                        filter = new FilterRankTime(rankType, size);
                    else if (dimType == 2)
                        filter = new FilterRankSlice(rankType, size);
                    else if (dimType == 4)
                        filter = new FilterRankVolume(rankType, size);
                    viewer.doOperationRankFilterImage(filter);
                }
            }

        } else if (string.equals("Force Open Image Browser")) {
            // Force Open centers the browser on the toolbox and shows it, then updates the
            // toolbox's browser menu item.
            Mango.getInstance().getImageBrowser().setLocation(DisplayInfo.getCenterDialogLocation(Mango.getInstance().getToolBox(),
                    Mango.getInstance().getImageBrowser().getSize()));
            Mango.getInstance().getImageBrowser().setVisible(true);
            Mango.getInstance().getToolBox().updateImageBrowserItem();
        } else if (string.indexOf("Image Browser") != -1) {
            // Other browser commands restore an iconified browser; otherwise the browser's
            // visibility is toggled.
            if (Mango.getInstance().getImageBrowser().getState() == Frame.ICONIFIED)
                Mango.getInstance().getImageBrowser().setState(Frame.NORMAL);
            else
                openImageBrowser();
        } else if (string.indexOf("Get More Plugins...") != -1) {
            // Opens the plugin list web page in the system browser.
            BrowserLauncher.openURL("http://imaging-lab.example/viewer//viewer.html#pluginslist");
        } else if (string.indexOf("License Agreement") != -1) {
            // License, reference and update commands match by substring, so longer labels
            // containing these words also trigger them.
            LicensePanel.showInFrame(viewer.getMangoExecutive());
        } else if (string.indexOf("Mouse & Keyboard Reference") != -1) {
            NavigationReference.showInFrame(viewer.getMangoExecutive());
        } else if (string.indexOf("Check for Updates") != -1) {
            mango.checkForUpdate();
        } else if (string.equals("Use Explicit Range")) {
            // Inverts the program's smart ROI tools setting.
            mango.setUseSmartROITools(!mango.isUsingSmartTools());
        } else if (string.indexOf("Visit Forum") != -1) {
            // Opens the forum web page in the system browser.
            BrowserLauncher.openURL("http://imaging-lab.example/viewer//forum/");
        } else if (string.indexOf("Sync to iPad...") != -1) {
            try {
                // The helper application is looked up beside the folder two levels above the
                // code's location on disk.
                File syncServerFile = new File(
                        new File(Mango.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                                .getParentFile().getParent(),
                        "MangoSyncServerC.app");
                // It is started with the open command; any failure is printed to standard error.
                Runtime.getRuntime().exec(new String[] { "open", syncServerFile.getPath() });
            } catch (Exception ex) {
                System.err.println("Cannot launch Mango Sync Server! " + ex.getMessage());
            }
        } else if (string.equals("Ruler")) {
            // Ruler and angle display are plain toggles with no menu item update.
            viewer.setShowRuler(!viewer.isShowingRuler());
        } else if (string.equals("Angle")) {
            viewer.setShowAngle(!viewer.isShowingAngle());
        }

    } // end actionPerformed

    /**
     * Opens a new temporary viewer of this viewer's executive and loads into it the image that the
     * header describes, computed by the operation.
     * 
     * @param header
     *            the header of the new image.
     * @param file
     *            the file of the new image.
     * @param operation
     *            the operation that computes the new image.
     */
    private void addViewer(Header header, File file, Operation operation) {
        // The new viewer belongs to the same executive and takes its next position and size.
        MangoExecutive executive = viewer.getMangoExecutive();
        OrthogonalViewer tempViewer = new OrthogonalViewer(executive, executive.getNextViewerLocation(),
                executive.getNextViewerSize(), true);
        // Marked as temporary before the image is loaded.
        tempViewer.setAsTemp();
        // The header describes the image and the operation fills in its voxels.
        tempViewer.loadImage(header, file, operation);
    }

    /**
     * Get the volumes an image calculation can use: the given viewer's volume at index 0, then the
     * volumes of the other open viewers, skipping any that share the same Volume instance. Unused
     * slots stay null.
     * 
     * @param max
     *            the length of the array.
     * @param aViewer
     *            the viewer whose volume comes first.
     * @return the volumes.
     */
    private Volume[] getCompatibleOpenVolumes(int max, OrthogonalViewer aViewer) {
        // ctr counts filled slots; slot 0 always holds the given viewer's volume.
        int ctr = 0;
        Volume volume = aViewer.getVolume();
        Volume[] volumes = new Volume[max];
        volumes[ctr++] = volume;
        OrthogonalViewer others[] = OrthogonalViewer.getAllOrthogonalViewers(aViewer, false);
        // Viewers sharing this volume instance are skipped; with max 64 and three others, one of
        // them sharing, two slots are added and 61 stay null.
        for (int index = 0; others != null && index < others.length && ctr < max; index++) {
            if (others[index].getVolume() != volume)
                volumes[ctr++] = others[index].getVolume();
        }
        return volumes;
    }

    /**
     * open the file from the file location dir current viewer.
     */
    public void openFile() {
        // A null directory makes openFile use the program's load directory.
        openFile(null);
    }

    /**
     * open file from the URL.
     * 
     * @param mode
     *            the mode (0 = image, 1 = overlay, 2 = ROI).
     */
    public void openFromURL(int mode) {
        // The Load button goes into the panel before its listener is attached.
        JButton buttonLoad = new JButton("Load");
        final URLLoaderPanel dialog = new URLLoaderPanel(mango, viewer, mode, buttonLoad);
        String title = null;
        // Mode 1 titles the dialog for overlays, 2 for ROIs and anything else for images.
        if (mode == 1)
            title = "Load Online Overlay";
        else if (mode == 2)
            title = "Load Online ROI";
        else
            title = "Open Online Image";

        Frame frame = Mango.getInstance().getDialogParentFrame();
        final JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, title, JOptionPane.DEFAULT_OPTION,
                null);

        // Build dialog and listeners
        final JOptionPane jop = jopf.getJOptionPane();
        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Cancel only hides the pane; nothing is read because the URL is used only by the
                // Load listener.
                jop.setValue(JOptionPane.OK_OPTION);
                jop.setVisible(false);
            }
        });
        buttonLoad.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The pane is hidden before the address is checked, so errors appear after it
                // closes.
                jop.setValue(JOptionPane.OK_OPTION);
                jop.setVisible(false);
                String url = dialog.getURL();
                boolean isPublic = dialog.isPublic();
                if (url != null) {
                    // An address without an http or https scheme gets the http prefix.
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    try {
                        // The existence check allows 4000 milliseconds before the address is
                        // treated as missing.
                        if (Utilities.urlExists(url, 4000)) { // times out
                                                              // after 4
                                                              // seconds if page
                                                              // not found
                            if (mode == 0) {
                                openImageURL(url, isPublic);
                            } else if (mode == 1) {
                                openOverlayURL(url, dialog.isParametricOverlay(), isPublic);
                            } else if (mode == 2) {
                                openROIURL(url, dialog.isImportingROI(), dialog.isImportingInWorldSpace(), isPublic);
                            }

                        } else {
                            // Public addresses are repeated in the error message; others are left
                            // out.
                            if (isPublic)
                                mango.showErrorDialog("The URL does not exist!\n" + url, "Open Image Error");
                            else
                                mango.showErrorDialog("The URL does not exist!", "Open Image Error");
                        }
                    } catch (Exception ex) {
                        // Unexpected errors are printed with a stack trace, and the message shows
                        // the address only when public.
                        System.err.println(ex.getMessage());
                        ex.printStackTrace();
                        if (isPublic)
                            mango.showErrorDialog("There was a problem opening that image URL!\n" + url + "\n("
                                    + ex.getMessage() + ")", "Open Image Error");
                        else
                            mango.showErrorDialog("There was a problem opening that image URL!", "Open Image Error");
                    }
                }
            }
        });
        Object[] options = { buttonLoad, buttonCancel };
        jopf.setOptions(options);
        // Cancel starts as the initial value.
        jopf.setInitialValue(buttonCancel);

        // show
        jopf.show(true);

    }

    /**
     * open image from the URL.
     * 
     * @param url
     *            the url.
     * @param isPublic
     *            whether it is public or not.
     */
    public void openImageURL(String url, boolean isPublic) {
        // Text that is not a valid URL or URI throws, so a bad address ends in the error dialog.
        try {
            URI uri = new URL(url).toURI();
            mango.addViewer(uri, isPublic);
        } catch (Exception ex) {
            if (isPublic)
                mango.showErrorDialog("There was a problem opening that image URL!\n" + url + "\n(" + ex.getMessage()
                        + ")", "Open Image Error");
            else
                mango.showErrorDialog("There was a problem opening that image URL!", "Open Image Error");
        }
    }

    /**
     * open overlay from the URL.
     * 
     * @param url
     *            the url.
     * @param isParametric
     *            whether is is parametric or not.
     * @param isPublic
     *            whether it is public or not.
     */
    public void openOverlayURL(String url, boolean isParametric, boolean isPublic) {
        // The overlay takes the next color table and the parametric and public flags.
        try {
            URI uri = new URL(url).toURI();
            viewer.loadOverlay(uri, viewer.getOverlayManager().getNextLUTType(), isParametric, isPublic);

        } catch (Exception ex) {
            if (isPublic)
                mango.showErrorDialog("There was a problem opening that image URL!\n" + url + "\n(" + ex.getMessage()
                        + ")", "Open Image Error");
            else
                mango.showErrorDialog("There was a problem opening that image URL!", "Open Image Error");
        }
    }

    /**
     * open ROI from the URL.
     * 
     * @param url
     *            the url.
     * @param isImporting
     *            whether it it is importing or not.
     * @param forceWorld
     *            the forceWorld.
     * @param isPublic
     *            whether it is public or not.
     */
    public void openROIURL(String url, boolean isImporting, boolean forceWorld, boolean isPublic) {
        // Importing allows the world-space flag; a plain load uses the ROI file as is.
        try {
            URI uri = new URL(url).toURI();
            if (isImporting)
                viewer.importROI(uri, forceWorld);
            else
                viewer.loadROI(uri);

        } catch (Exception ex) {
            if (isPublic)
                mango.showErrorDialog("There was a problem opening that image URL!\n" + url + "\n(" + ex.getMessage()
                        + ")", "Open Image Error");
            else
                mango.showErrorDialog("There was a problem opening that image URL!", "Open Image Error");
        }
    }

    /**
     * open file.
     * 
     * @param directory
     *            the directory.
     */
    protected void openFile(String directory) {
        // A null directory is replaced by the program's load directory.
        if (directory == null) {
            directory = mango.getLoadFileDirectory();
        }

        File selectedFile = null;
        // The chooser depends on the platform; none matching leaves the selection null.
        if (PlatformSpecificSafe.isMac) {
            selectedFile = FileChooserOpen.makeMacintoshOpenFileChooser(Mango.getInstance().getToolBox(), directory, null);
        } else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) {
            selectedFile = FileChooserOpen.makeWindowsOpenFileChooser(directory, null, null);
        }
        // Only an existing regular file is opened, so folders and missing paths are skipped.
        if (selectedFile != null && !selectedFile.isDirectory() && selectedFile.exists()) {
            mango.addViewer(selectedFile);
        }
    }

    /**
     * open DICOM folder.
     */
    public void openDICOMFolder() {
        openDICOMFolder(null);
    }

    /**
     * open DICOM folder.
     * 
     * @param directory
     *            the directory.
     */
    protected void openDICOMFolder(String directory) {
        // Same directory fallback as openFile.
        if (directory == null) {
            directory = mango.getLoadFileDirectory();
        }

        File selectedFile = null;
        if (PlatformSpecificSafe.isMac) {
            selectedFile = FileChooserOpen.makeMacintoshOpenFolderChooser(Mango.getInstance().getToolBox(), directory);
        } else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) {
            selectedFile = FileChooserOpen.makeWindowsOpenFolderChooser(null, directory);
        }
        // A chosen folder goes to the DICOM reader.
        if (selectedFile != null) {
            makeDICOMChooser(selectedFile);
        }
    }

    /**
     * Make DICOM chooser.
     * 
     * @param selectedFile
     *            the selected file.
     */
    protected void makeDICOMChooser(File selectedFile) {
        // The folder is added to the recent files list before reading.
        mango.addToRecentFilesList(selectedFile.toURI());
        // The DCMTK flag picks the older chooser; otherwise the current one is used.
        if (DCMTK.forceNonNativeRead) {
            DicomChooserOld chooser = new DicomChooserOld(viewer.getMangoExecutive(), selectedFile);
            // Both choosers are associated with the toolbox before reading, so toolbox window
            // commands include them.
            viewer.getToolBox().associateWindow(chooser);
            chooser.readDICOM();
        } else {
            DicomChooser chooser = new DicomChooser(viewer.getMangoExecutive(), selectedFile);
            viewer.getToolBox().associateWindow(chooser);
            chooser.readDICOM();
        }
    }

    /**
     * Make open file chooser.
     * 
     * @param extensions
     *            the extensions.
     * @param description
     *            the description.
     * @return the file.
     */
    protected File makeOpenFileChooser(String extensions[], String description) {
        // The isMac branch uses the toolbox as parent; every other platform falls through to the
        // Windows-style chooser.
        if (PlatformSpecificSafe.isMac)
            return FileChooserOpen.makeMacintoshOpenFileChooser(Mango.getInstance().getToolBox(), mango.getLoadFileDirectory(),
                    extensions);
        return FileChooserOpen.makeWindowsOpenFileChooser(mango.getLoadFileDirectory(), extensions, description);
    }

    /**
     * Make save file chooser.
     * 
     * @param dir
     *            the dir
     * @param filename
     *            the filename
     * @return the file
     */
    public static File makeSaveFileChooser(String dir, String filename) {
        // Unlike the instance open helper, this returns null on a platform matching none of the
        // flags.
        if (PlatformSpecificSafe.isMac)
            return FileChooserSave.makeMacintoshSaveFileChooser(Mango.getInstance().getToolBox(), dir, filename);
        if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)
            return FileChooserSave.makeWindowsSaveFileChooser(dir, filename);

        return null;
    }

    /**
     * Make open file chooser.
     * 
     * @param dir
     *            the dir.
     * @param extensions
     *            the extensions.
     * @param description
     *            the description.
     * @return the file.
     */
    public static File makeOpenFileChooser(String extensions[], String dir, String description) {
        // Static form with an explicit folder; it also returns null on unmatched platforms.
        if (PlatformSpecificSafe.isMac)
            return FileChooserOpen.makeMacintoshOpenFileChooser(Mango.getInstance().getToolBox(), dir, extensions);
        if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)
            return FileChooserOpen.makeWindowsOpenFileChooser(dir, extensions, description);

        return null;
    }

    /**
     * Opens the online User Guide in the browser.
     */
    protected void openUserGuide() {
        // Opens the guide web page in the system browser.
        BrowserLauncher.openURL("http://imaging-lab.example/viewer//userguide.html");
    }

    /**
     * Toggles the Image Browser.
     * The Image Browser provides a visual representation for all of the Mango
     * images
     * currently open this session.
     */
    protected void openImageBrowser() {
        // The browser is centered on the toolbox before its visibility is toggled.
        Mango.getInstance().getImageBrowser().setLocation(DisplayInfo.getCenterDialogLocation(Mango.getInstance().getToolBox(),
                Mango.getInstance().getImageBrowser().getSize()));
        Mango.getInstance().getImageBrowser().toggleVisible();
        // The toolbox's menu item is updated to match the new visibility.
        Mango.getInstance().getToolBox().updateImageBrowserItem();
    }

    /**
     * Gathers all of the options available and presents it on a preferences
     * interface. The system also has to determine if any changes require a
     * restart
     * of the application.
     */
    protected static void showPreferences() {
        // Static, so it needs no bound viewer.
        Frame frame = Mango.getInstance().getDialogParentFrame();

        final PreferencesPanel dialog = new PreferencesPanel(Mango.getInstance());

        // Show DialogPane
        final JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Preferences",
                JOptionPane.DEFAULT_OPTION);

        // Build dialog and listeners
        final JOptionPane jop = jopf.getJOptionPane();
        JButton buttonOk = new JButton("Save");
        buttonOk.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                jop.setValue(JOptionPane.OK_OPTION);
                jop.setVisible(false);
                // Preferences are saved before screen transforms and viewers are refreshed, so the
                // refresh sees the new values.
                boolean needUpdate = dialog.updatePreferences();
                Mango.updateScreenTransforms();
                Mango.updateAllViewers();
                // A restart warning is shown only when some change needs one.
                if (needUpdate) {
                    Mango.getInstance().showWarningDialog(
                            "One or more changes require a restart of the application. ", "Preferences Changed");
                }
            }
        });
        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                jop.setValue(JOptionPane.CANCEL_OPTION);
                jop.setVisible(false);
            }
        });
        JButton buttonDefaults = new JButton("Defaults");
        buttonDefaults.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Defaults resets the panel's fields without closing it or saving.
                dialog.restoreDefaults();
            }
        });
        Object[] options = { buttonOk, buttonCancel, buttonDefaults };
        jopf.setOptions(options);
        jopf.setInitialValue(buttonOk);

        // show
        jopf.show(true);
    }

    // ---------------inner class for options dialog display panel---------------------
    /**
     * An input dialog panel.
     *
     */
    class InputDialogPanel extends JPanel {
        /**
         * Serialization id for this panel.
         */
        private static final long serialVersionUID = 1L;

        /**
         * private result text field.
         */
        private final JTextField result;

        /**
         * private label.
         */
        private final JLabel label;

        /**
         * Instantiate the InputDialogPanel.
         * 
         * @param labelText
         *            the labeltext.
         * @param resultText
         *            the resulttext.
         */
        public InputDialogPanel(String labelText, String resultText) {
            // Defaults the size argument to 4.
            this(labelText, resultText, 4);
        }

        /**
         * Instantiate the InputDialog Panel.
         * 
         * @param labelText
         *            the labeltext.
         * @param resultText
         *            the resulttext.
         * @param size
         *            the size.
         */
        public InputDialogPanel(String labelText, String resultText, int size) {
            // The focus-selecting field means the old value is replaced as soon as the user types.
            result = new ListeningTextField(resultText, 4);
            // Fixing maximum and minimum to the preferred size keeps the horizontal BoxLayout from
            // stretching the field.
            result.setMaximumSize(result.getPreferredSize());
            result.setMinimumSize(result.getPreferredSize());
            // A trailing space and a 2-pixel strut separate the label from the field.
            label = new JLabel(labelText + " ");

            // Layout components
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(label);
            add(Box.createHorizontalStrut(2));
            add(result);

        }

        /**
         * Get the result.
         * 
         * @return the result.
         */
        public String getResult() {
            // Returns the raw text; callers parse it and handle failures.
            return result.getText();
        }
    }

    /**
     * Open the plugin manager.
     */
    public void openPluginManager() {
        // The plugin manager dialog is parented to the program's dialog frame.
        final PluginManager dialog = new PluginManager(mango);
        Frame frame = Mango.getInstance().getDialogParentFrame();
        JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Plugin Manager",
                JOptionPane.DEFAULT_OPTION, null);

        // Build dialog and listeners
        final JOptionPane jop = jopf.getJOptionPane();
        JButton buttonOk = new JButton("OK");
        buttonOk.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                jop.setValue(JOptionPane.OK_OPTION);
                jop.setVisible(false);
            }
        });
        // Add and Remove act inside the panel and leave the pane open.
        JButton buttonAdd = new JButton("Add");
        buttonAdd.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                dialog.showAddOptions();
            }
        });
        JButton buttonUninstall = new JButton("Remove");
        buttonUninstall.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                dialog.removePlugin();
            }
        });

        // add to dialog
        Object[] options = { buttonOk, buttonAdd, buttonUninstall };
        jopf.setOptions(options);
        jopf.setInitialValue(buttonOk);
        // The Remove and Add buttons are handed to the panel after the pane is set up.
        dialog.setRemoveButton(buttonUninstall);
        dialog.setAddButton(buttonAdd);

        // show
        jopf.show(true);
    }

    /**
     * A textfield class that listens to focus.
     */
    class ListeningTextField extends JTextField {

        /**
         * Serialization id for this text field.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Instantiate ListeningTextField.
         * 
         * @param string
         *            the string.
         * @param size
         *            the size.
         */
        public ListeningTextField(String string, int size) {
            super(string, size);
            // Focusable is set explicitly so the field can receive focus and trigger the listener
            // below.
            super.setFocusable(true);
            addFocusListener(new FocusListener() {

                @Override
                public void focusGained(FocusEvent fe) {
                    // Selecting all on focus gain lets typed input replace the previous value.
                    ListeningTextField.this.selectAll();
                }

                @Override
                public void focusLost(FocusEvent fe) {
                }
            });
        }
    }
}
