package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPaneUser;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.imagebrowser.FileNode;
import edu.garsalio.ric.mango.dialogs.imagebrowser.NodesTransferable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.EditOriginDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.transform.EditTransformTool;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.lang.reflect.Method;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.lang3.StringUtils;

/**
 * Panel that holds the slice views of one volume. It routes clicks, undo, drag and drop, flips and
 * edit dialogs to the ROI, LOI and POI managers, and records script actions through recordAction.
 */
@SuppressWarnings("serial")
public class SliceViewer extends JPanel implements Capturable, DropTargetListener,
        KeyListener, LabelListener, LineListener, LineUser, MetadataUser,
        OperationListener, PointListener, PointUser, ROIClipboardUser,
        ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser,
        LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener,
        VolumeManager, VolumeUser {

    /**
     * Parent frame for this object.
     */
    private ViewerFrame frame;

    private ScreenSlice axialImage, coronalImage, sagittalImage;
    /**
     * This is the panel whose slice direction and current slice are used by the single-click
     * component actions.
     */
    protected ScreenSlice mainImage;

    private SurfaceViewer surfaceRender;

    private Mango mango;

    private Volume volume;

    /**
     * The progress bar used by the viewer for indeterminate progress
     */
    private ProgressBar pbIndeterminate;

    private OverlayManager overlayManager;

    private ScreenVolume baseScreenVolume;

    // ROI MANAGERS
    private ROIManager roiManager;
    /**
     * There is one LOI manager per slice orientation, and undo visits each one of them.
     */
    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;

    private POIManager poiManager;

    private EditTransformTool transformManualPanel;

    /**
     * One static formatter is shared by all viewers for the coordinate text in dialogs.
     */
    public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter();
    /**
     * Performs single copy actions of a ROI selected by single clicking a point in the ROI.
     * The original ROI is not edited.
     * @param p The point in the current slice that you clicked on.
     */
    public void doSelectedComponentCopy2D(Point p) {
        roiManager.selectedComponenCopy2D(p, mainImage.getSliceDirection(), mainImage.getCurrentSlice());
    }

    /**
     * Performs single copy actions of a ROI selected by single clicking a point in the ROI.
     * The original ROI is not edited.
     * @param p The point in the current slice that you clicked on.
     */
    public void doSelectedComponentCopy3D(Point p) {
        // Direction 0 puts the slice index in z, direction 1 puts it in y, and any other value
        // puts it in x. For example, direction 1 with point (10, 20) on slice 5 gives (10, 5, 20).
        int sliceDirection = mainImage.getSliceDirection();
        Coordinate coor = null;
        if (sliceDirection == 0)
            coor = new Coordinate(p.x, p.y, mainImage.getCurrentSlice());
        else if (sliceDirection == 1)
            coor = new Coordinate(p.x, mainImage.getCurrentSlice(), p.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), p.x, p.y);
        roiManager.selectedComponentCopy3D(coor);
    }


    /**
     * Perform single dilation actions of a ROI selected by single clicking a point in the ROI.
     * This action is only performed on the given slice view.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param isSmart True if the dilation is confined to an intensity range.
     * @param min The min allowed intensity.
     * @param max The max allowed intensity.
     */
    public void doSelectedComponentDilate2D(Point p, boolean isSmart, double min, double max) {
        roiManager.selectedComponenDilate2D(p, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), isSmart, min, max);
    }

    /**
     * Perform single dilation actions of a ROI selected by single clicking a point in the ROI.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param isSmart True if the dilation is confined to an intensity range.
     * @param min The min allowed intensity.
     * @param max The max allowed intensity.
     */
    public void doSelectedComponentDilate3D(Point p, boolean isSmart, double min, double max) {
        int sliceDirection = mainImage.getSliceDirection();
        Coordinate coor = null;
        if (sliceDirection == 0)
            coor = new Coordinate(p.x, p.y, mainImage.getCurrentSlice());
        else if (sliceDirection == 1)
            coor = new Coordinate(p.x, mainImage.getCurrentSlice(), p.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), p.x, p.y);
        roiManager.selectedComponentDilate3D(coor, isSmart, min, max);
    }

    /**
     * Perform single erode actions of a ROI selected by single clicking a point in the ROI.
     * This action is only performed on the given slice view.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param isSmart True if the erosion is confined to an intensity range.
     * @param min The min allowed intensity.
     * @param max The max allowed intensity.
     */
    public void doSelectedComponentErode2D(Point p, boolean isSmart, double min, double max) {
        roiManager.selectedComponenErode2D(p, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), isSmart, min, max);
    }

    /**
     * Perform single erode actions of a ROI selected by single clicking a point in the ROI.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param isSmart True if the erosion is confined to an intensity range.
     * @param min The min allowed intensity.
     * @param max The max allowed intensity.
     */
    public void doSelectedComponentErode3D(Point p, boolean isSmart, double min, double max) {
        int sliceDirection = mainImage.getSliceDirection();
        Coordinate coor = null;
        if (sliceDirection == 0)
            coor = new Coordinate(p.x, p.y, mainImage.getCurrentSlice());
        else if (sliceDirection == 1)
            coor = new Coordinate(p.x, mainImage.getCurrentSlice(), p.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), p.x, p.y);
        roiManager.selectedComponentErode3D(coor, isSmart, min, max);
    }

    /**
     * Perform single remove actions of a ROI selected by single clicking a point in the ROI.
     * This action is only performed on the given slice view.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param removeThis True if you want to remove the selected component.
     */
    public void doSelectedComponentRemove2D(Point p, boolean removeThis) {
        roiManager.selectedComponentRemove2D(p, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), removeThis);
    }

    /**
     * Perform single remove actions of a ROI selected by single clicking a point in the ROI.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param removeThis True if you want to remove the selected component.
     */
    public void doSelectedComponentRemove3D(Point p, boolean removeThis) {
        int sliceDirection = mainImage.getSliceDirection();
        Coordinate coor = null;
        if (sliceDirection == 0)
            coor = new Coordinate(p.x, p.y, mainImage.getCurrentSlice());
        else if (sliceDirection == 1)
            coor = new Coordinate(p.x, mainImage.getCurrentSlice(), p.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), p.x, p.y);
        roiManager.selectedComponentRemove3D(coor, removeThis);
    }

    /**
     * Perform a copy action on a selected component using only the slider values to select a region
     * @param loc Location of the point being clicked
     * @param isSmartVal Is the selection smart or looking at intensities (or is it lookin at everything)
     * @param minVal Min of the intensity range
     * @param maxVal Max of the intensity range
     */
    public void doSelectedComponentValues2D(Point loc, boolean isSmartVal, double minVal, double maxVal) {
        // Local copies of the parameters, which may be changed below
        boolean isSmart = isSmartVal;
        double min = minVal;
        double max = maxVal;
        // Gets the current coordinate
        Coordinate coor = null;
        if (mainImage.getSliceDirection() == 0)
            coor = new Coordinate(loc.x, loc.y, mainImage.getCurrentSlice());
        else if (mainImage.getSliceDirection() == 1)
            coor = new Coordinate(loc.x, mainImage.getCurrentSlice(), loc.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), loc.x, loc.y);

        // If this is not an intensity dependent selection, uses the magic wand range around the clicked value
        VolumeData volData = new VolumeData(this);
        // The value is read at the clicked voxel. It is only used when isSmart is false.
        double current = volData.getValue(coor.xInt, coor.yInt, coor.zInt);
        // A non-smart request is turned into a smart one around the clicked value. For example, a
        // value of 100 with a magic wand range of 10 selects from 90 to 110, so the ROI manager
        // always receives a range.
        if (!isSmart) {
            isSmart = true;
            min = current - mango.getMagicWandRange();
            max = current + mango.getMagicWandRange();
        }

        roiManager.selectedComponentValues2D(loc, mainImage.getSliceDirection(), mainImage.getCurrentSlice(),
                isSmart, min, max);
    }

    /**
     * Perform a copy action on a selected component using only the slider values to select a region
     * @param loc Location of the point being clicked
     * @param isSmartVal Is the selection smart or looking at intensities (or is it looking at everything)
     * @param minVal Min of the intensity range
     * @param maxVal Max of the intensity range
     */
    public void doSelectedComponentValues3D(Point loc, boolean isSmartVal, double minVal, double maxVal) {
        // Local copies of the parameters, which may be changed below
        boolean isSmart = isSmartVal;
        double min = minVal;
        double max = maxVal;
        // Gets the current coordinate
        int sliceDirection = mainImage.getSliceDirection();
        Coordinate coor = null;
        if (sliceDirection == 0)
            coor = new Coordinate(loc.x, loc.y, mainImage.getCurrentSlice());
        else if (sliceDirection == 1)
            coor = new Coordinate(loc.x, mainImage.getCurrentSlice(), loc.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), loc.x, loc.y);

        // If this is not an intensity dependent selection, uses the magic wand range around the clicked value
        VolumeData volData = new VolumeData(this);
        // The value is read at the clicked voxel. It is only used when isSmart is false.
        double current = volData.getValue(coor.xInt, coor.yInt, coor.zInt);
        // This uses the same magic wand widening as the 2D version. Clicking 100 with a range of
        // 10 gives the range 90 to 110.
        if (!isSmart) {
            isSmart = true;
            min = current - mango.getMagicWandRange();
            max = current + mango.getMagicWandRange();
        }

        roiManager.selectedComponentValues3D(coor, isSmart, min, max);
    }

    /**
     * Record and perform a shrink wrap action on a slice.
     */
    public void doShrinkWrap2D(int sliceDirection, int slice, double threshMin, long mask, int output, boolean isDynamicThreshold) {
        recordAction("runShrinkWrapROISlice", new String[] {
                getScriptSliceDirection(sliceDirection), getScriptSliceNumber(slice),
                String.valueOf(mask), String.valueOf(output)
        }, true);
        // The upper threshold is Double.MAX_VALUE, so only threshMin bounds the region.
        roiManager.shrinkWrap2D(slice, sliceDirection, threshMin, Double.MAX_VALUE, true, mask, output, true, false, isDynamicThreshold, false);
    }

    /**
     * Record and perform a shrink wrap action.
     */
    public void doShrinkWrap3D(double threshMin, long mask, int output, boolean isDynamicThreshold) {
        recordAction("runShrinkWrapROI", new String[] {
                String.valueOf(mask), String.valueOf(output)
        }, true);
        // The upper threshold is Double.MAX_VALUE, so only threshMin bounds the region.
        roiManager.runShrinkWrap3D(threshMin, Double.MAX_VALUE, getCurrentVolume(), true, mask, output, true, false, isDynamicThreshold);
    }

    /**
     * Performs all sticky actions of the frame.
     */
    public void doSticky() {
        frame.doAllStickies();
    }


    /**
     * Determines if cut plane shrinkwrap can be performed.
     *
     * @return True if cut plane can be performed, otherwise false.
     */
    public boolean doSurfaceCutPlaneShrinkWrap() {
        // This is false when there is no surface render. When shaders are used, the base surface
        // must also be transparent.
        return surfaceRender != null && (!surfaceRender.isUsingShaders() || surfaceRender.isBaseSurfaceTransparent());
    }


    /**
     * This will undo the last ROI, LOI, or POI change. If there has been a change in
     * more than one of those managers, it undoes all of them.
     */
    public void doUndo(boolean sameThread) {
        // The undo is recorded before any manager changes, so the script entry comes first.
        recordAction("selectMenuOption", new String[] {
                ScriptUtils.convertString("Undo")
        });
        if (hasUndoPOI())
            poiManager.undo();

        // LOI undo state is kept per slice panel. Each manager is checked on its own, because only
        // some of them may hold a change.
        if (hasUndoLOI()) {
            if (loiManagerAxial.hasUndo())
                loiManagerAxial.undoLOI();
            if (loiManagerCoronal.hasUndo())
                loiManagerCoronal.undoLOI();
            if (loiManagerSagittal.hasUndo())
                loiManagerSagittal.undoLOI();
        }

        if (roiManager.hasUndo())
            doUndoROI(sameThread);

        // Selections are cleared and the viewer is refreshed once, after every manager has undone,
        // so partial states are never drawn.
        deselectAll();
        updateViewer(); // update after everything in undone
    }

    /**
     * If the object being dragged over the viewer is not a header or surface the viewer will not accept the drag.
     */
    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        try {
            // The dragged data must be FileNode nodes. A drag is accepted as soon as one node has
            // either header or surface info.
            FileNode[] nodes = (FileNode[]) dtde.getTransferable().getTransferData(NodesTransferable.getDataFlavor());
            if (nodes == null) {
                dtde.rejectDrag();
                return;
            }
            boolean foundImage = false;
            for (FileNode node : nodes) {
                if (node.getHeaderInfo() != null) {
                    foundImage = true;
                    break;
                }
                else if (node.getSurfaceInfo() != null) {
                    foundImage = true;
                    break;
                }
            }
            if (!foundImage)
                dtde.rejectDrag();
        } catch (UnsupportedFlavorException ex) {
            AppLogger.error(ex);
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * If the file loader object or other drop source leaves this component, nothing is done
     */
    @Override
    public void dragExit(DropTargetEvent dte) {
    }

    /**
     * Nothing is done while a drop source is dragged over this component.
     */
    @Override
    public void dragOver(DropTargetDragEvent dtde) {
    }

    /**
     * If the file loader object is dropped over this component, and accepted via the dragEnter function, then it is
     * loaded as a new volume.
     */
    @Override
    public void drop(DropTargetDropEvent dtde) {
        try {
            FileNode[] nodes = (FileNode[]) dtde.getTransferable().getTransferData(NodesTransferable.getDataFlavor());
            // The drop set is created before the drop is accepted.
            createDropSet(nodes);
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
        } catch (UnsupportedFlavorException ex) {
            AppLogger.error(ex);
        } catch (IOException ex) {
            AppLogger.error(ex);
        } finally {
            // The drop is always reported complete, including when reading the transferable
            // throws.
            dtde.dropComplete(true);
        }
    }

    /**
     * Nothing is done when the drop action changes.
     */
    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }
    public void editNotes() {

        String currentNotes = "";

        String temp;

        // The notes come from the image description of the current slice. A null description
        // counts as empty, and the text is trimmed before it is shown.
        temp = volume.getImageDescription(getSliceNumberInSliceDirection());
        if (temp != null)
            currentNotes +=  temp;

        currentNotes = currentNotes.trim();

        JTextArea text = new JTextArea(4, 40);
        text.setText(currentNotes);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);

        JScrollPane scroller = new JScrollPane(text);
        
        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.add(scroller, BorderLayout.CENTER);

        MangoFocusableOptionPane jopf
                = new MangoFocusableOptionPane(getViewerFrame(), textPanel, "Edit Notes", JOptionPane.DEFAULT_OPTION);
        int selection = jopf.show();


        // Notes are only recorded and set when OK is chosen. Any other choice discards the edits.
        if (selection == JOptionPane.OK_OPTION) {
            // record the action
            String notes = text.getText();
            recordAction("setNotes", new String[] { ScriptUtils.convertString(notes) }, true);

            setNotes(notes);
        }
    }

    public void editOrigin() {
        // Defines the current coordinate and origin
        Coordinate coor = getCurrentCoordinate(baseScreenVolume, null, null, false, true, false);
        Coordinate oldImageOrigin = getCurrentCoordinate(baseScreenVolume, baseScreenVolume.getOrigin(), null, false, true, false);
        Coordinate oldWorldOrigin = getCurrentCoordinate(baseScreenVolume, baseScreenVolume.getOrigin(), null, false, true, false);

        // The dialog receives the origins as whole voxel indices. The current position is passed
        // as formatted decimals.
        EditOriginDialog dialog = new EditOriginDialog(isWorldMode(),
                new String[]{
                        String.valueOf(oldImageOrigin.xInt),
                        String.valueOf(oldImageOrigin.yInt),
                        String.valueOf(oldImageOrigin.zInt)
                },
                new String[]{
                        String.valueOf(oldWorldOrigin.xInt),
                        String.valueOf(oldWorldOrigin.yInt),
                        String.valueOf(oldWorldOrigin.zInt)
                },
                new String[] {
                        FORMATTER.format(coor.xDbl),
                        FORMATTER.format(coor.yDbl),
                        FORMATTER.format(coor.zDbl)
                });


        // Handles applet or application display of the dialog
        boolean isApplet = mango.isApplet();
        MangoFocusableOptionPane jopf = null;
        // In applet mode the applet is the dialog owner. Otherwise the frame is the owner.
        if (isApplet) {
            jopf = new MangoFocusableOptionPane((MangoFocusableOptionPaneUser) Mango.getMangoApplet(), dialog, "Edit Origin", JOptionPane.DEFAULT_OPTION);
        }
        else {
            jopf = new MangoFocusableOptionPane(getFrame(), dialog, "Edit Origin", JOptionPane.DEFAULT_OPTION);
        }
        int selection = jopf.show();

        // If they choose 0, then the new origin needs to be grabbed
        if (selection == JOptionPane.OK_OPTION) {
            String[] input = dialog.getResult();
            if (input != null) {
                recordAction("setOrigin", new String[] { getScriptObjectName() + ".currentPosition" }, true);
                // Create a volume coordinate if the user input is valid
                Coordinate result = null;
                try {
                    // All three fields must parse as doubles. If any one fails, the error is
                    // logged and the origin stays unchanged.
                    result = new Coordinate(Double.parseDouble(input[0]), Double.parseDouble(input[1]), Double.parseDouble(input[2]));
                } catch (NumberFormatException ex) {
                    AppLogger.error(ex);
                    result = null;
                }
                if (result != null) {
                    setOrigin(result);
                }
            }
        }
    }



    /**
     * Opens a dialog window asking the user what the value of a voxel should be.
     * Based on the current position.
     */
    public void editPixel() {
        ScreenVolume screenVol = getBaseScreenVolume();
        Volume vol = screenVol.getVolume();
        Coordinate currentCoor = this.getCurrentCoordinate(screenVol, null, null, false, true, false);
        int tVal = vol.getCurrentTimepoint();
        // The voxel value is read at the current timepoint, and that same timepoint is used when
        // the new value is written.
        double currentVal = vol.getRawVoxelValueAtIndex(currentCoor.xInt, currentCoor.yInt, currentCoor.zInt, tVal);
        String answer = (String) JOptionPane.showInputDialog(this, "Value of voxel = ", "Edit Voxel", JOptionPane.PLAIN_MESSAGE, null, null, String.valueOf(currentVal));
        // A cancelled dialog returns null and a blank answer is empty. Both are ignored by
        // isNotBlank.
        if (StringUtils.isNotBlank(answer)) {
            try {
                double newVal = Double.parseDouble(answer);
                // The parsed double is what gets recorded, so an input of "5" is recorded as
                // "5.0".
                recordAction("setVoxelValue", new String[] {
                    getScriptObjectName() + ".currentPosition", getScriptObjectName() + ".baseVolume.currentSeriesPoint", String.valueOf(newVal)
                }, true);

                setVoxelValue(currentCoor, tVal, newVal);
            } catch (NumberFormatException ex) {
                // Non-numeric input is logged as a warning. Nothing is then recorded or changed.
                AppLogger.warn(ex);
            }
        }
    }


    public void endIndeterminateProgressBar() {
        // The progress bar is changed on the Swing event thread. The field is read when the
        // runnable runs, so a bar cleared in the meantime is skipped.
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                // Setting the value to 100 marks the indeterminate task as finished.
                if (pbIndeterminate != null)
                    pbIndeterminate.setValue(100);
            }
        };
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }



    /**
     * Finds a centered location at which a dialog can be placed.
     * Based on the dimensions that are given as an argument.
     */
    public Point findCenterRelativeToScreen(Dimension size) {
        return DisplayUtils.getCenterDialogLocation(frame, size);
    }

    /**
     * Find a location centered on the viewer that a subwindow can be placed.
     * @return Location that is centered on the viewer window.
     */
    public Point findCenterRelativeToViewer(Dimension size) {
        return DisplayUtils.getCenterDialogLocationRelative(frame, size);
    }



    /**
     * Gets the current display bounds of the display that is currentlly being used by the
     * viewer window.
     * @return Rectangle with the current display bounds.
     */
    public Rectangle findCurrentDisplayBounds() {
        // The display index is taken from the frame's current position, so the result follows the
        // window across monitors.
        return DisplayUtils.findBoundsOfDisplay(DisplayUtils.findCurrentDisplayIndex(frame));
    }


    /**
     * Gets the current display insets of the display that is currentlly being used by the
     * viewer window.
     * @return Insets with the insets of the current display bounds.
     */
    public Insets findCurrentDisplayInsets() {
        return DisplayUtils.findInsetsOfDisplay(DisplayUtils.findCurrentDisplayIndex(frame));
    }



    /**
     * Gets the current display size of the display that is currentlly being used by the
     * viewer window.
     * @return Dimension with width and height of the current display.
     */
    public Dimension findCurrentDisplaySize() {
        return DisplayUtils.findSizeOfDisplay(DisplayUtils.findCurrentDisplayIndex(frame));
    }

    /**
     * Finds a location for a new instance of a plugin window to appear, based on the viewer
     * window and the size of the new window.
     */
    @Override
    public Point findGoodPluginWindowLocation(Dimension nextSize) {
        // No third argument is passed, so the location depends only on the frame and the requested
        // size.
        return DisplayUtils.getNextWindowLocation(frame, nextSize, null);
    }

    /**
     * Finds the overlay associated with the volume.
     * @return The overlay, or null if none is found.
     */
    public ScreenVolume findOverlay(Volume vol) {
        ScreenVolume[] overlays = overlayManager.getAllOverlays();
        if (overlays != null) {
            for (ScreenVolume overlay : overlays) {
                // Volumes are matched by identity, not by equals. Null overlay entries are
                // skipped.
                if ((overlay != null) && (overlay.getVolume() == vol)) {
                    return overlay;
                }
            }
        }
        return null;
    }

    /**
     * Finds the {@link VolumeManager} method with the given name and number of arguments.
     *
     * @return The method, or null if none matches.
     */
    @Override
    public Method findRecordableMethod(String name, int numArgs) {
        try {
            // Matching uses only the name and the parameter count, never the parameter types. Two
            // overloads with the same name and arity cannot be told apart here, so the one that
            // getMethods lists first is returned, and that order is unspecified.
            Method[] methods = VolumeManager.class.getMethods();
            for (Method method : methods) {
                Class<?>[] paramTypes = method.getParameterTypes();
                int numParamTypes = paramTypes.length;
                if (method.getName().equals(name) && numArgs == numParamTypes) {
                    return method;
                }
            }
        } catch (SecurityException ex) {
            AppLogger.error(ex);
        }
        return null;
    }

    /**
     * Flips the orientation of the volume along an axis.
     * @param sliceDirection The axis along which you want to flip the orientation of the volume.
     */
    public void flipAlongAxis(int sliceDirection) {
        recordAction("flipOrientation", new String[] {
                getScriptObjectName() + ".currentVolume", String.valueOf(sliceDirection)
        });

        // Direction 2 flips LR, 1 flips AP and 0 flips SI. Any other value flips nothing, but it
        // is still recorded and the display is still refreshed.
        if (sliceDirection == 2)
            volume.flipLR();
        else if (sliceDirection == 1)
            volume.flipAP();
        else if (sliceDirection == 0) {
            volume.flipSI();
        }

        // Updates the values in the transformation if the transformation panel is on
        if (transformManualPanel != null) {
            if (transformManualPanel.isVisible())
                showTransformManualPanel();
        }
        forceImageUpdate();
        updateScreenSlices();
        repaint();
    }

    /**
     * Flips the orientation of the volume along an axis.
     * @param sliceDirection The axis along which you want to flip the orientation of the volume.
     */
    public void flipAlongAxis(Volume vol, int sliceDirection) {
        recordAction("flipOrientation", new String[] {
                getScriptObjectName() + ".currentVolume", String.valueOf(sliceDirection)
        });

        if (vol != null) {
            // Direction 2 flips LR, 1 flips AP and 0 flips SI. A null volume is still recorded and
            // the screen is still refreshed.
            if (sliceDirection == 2)
                vol.flipLR();
            else if (sliceDirection == 1)
                vol.flipAP();
            else if (sliceDirection == 0) {
                vol.flipSI();
            }
        }


        updateScreenSlices();
        repaint();
    }




    /**
     * Flips the orientation of the volume along an axis.
     * @param sliceDirection The axis along which you want to flip the orientation of the volume.
     */
    public void flipOrientation(ImageVolume volume, int sliceDirection) {
        // The volume is compared by identity. Only this viewer's own volume goes through the
        // variant that also refreshes the transform panel and forces an image update.
        if (volume == this.volume) {
            flipAlongAxis(sliceDirection);
        } else {
            flipAlongAxis((Volume)volume, sliceDirection);
        }
    }



    /**
     * Does the cleanup needed to get rid of all the references that make it hard to release this viewer window.
     */
    public void forceDispose() {
        // The viewer is marked as closing before cleanUp runs, so the cleanup sees the closing
        // state.
        setClosing(true);
        cleanUp(true);
    }


    /**
     * Marks the histograms of the slice panels as needing an update.
     */
    public void forceHistogramUpdate() {
        // These calls only flag the histograms. Missing panels are skipped.
        if (axialImage != null) axialImage.needsHistogramUpdate();
        if (coronalImage != null) coronalImage.needsHistogramUpdate();
        if (sagittalImage != null) sagittalImage.needsHistogramUpdate();
    }



    /**
     * Forces the images to be updated in the panels.
     */
    public void forceImageUpdate() {
        // These calls only flag the images. Missing panels are skipped.
        if (axialImage != null) axialImage.needsImageUpdate();
        if (coronalImage != null) coronalImage.needsImageUpdate();
        if (sagittalImage != null) sagittalImage.needsImageUpdate();
    }

}
