package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import javax.swing.JFrame;

/*
 * Interface that defines the requirements of the ROIManager's user.
 */

public interface ROIManagerUser
{
    /**
     * Call when an ROI has changed state.
     * @param roi the changed ROI.
     * @param roiChange a string describing the change that occurred in the ROI.
     */
    void roiHasChanged(ROI roi, String roiChange);

    /**
     * Call when the selected ROI has changed.
     */
    void roiSelectionHasChanged();

    /**
     * Let the ROI User know that the ROIs Undo and Clipboard has been reset.
     */
    void resetAllClipboardsUndo();

    /**
     * Have the current user create a file for the ROI buffer.
     * @return true if creation of the file succeeded; false otherwise.
     */
    boolean makeROIFileBuffer();

    /**
     * Call to determine whether held ROIs should be shown or hidden.
     * @return true if held ROIs should be shown; false otherwise.
     */
    boolean isShowingROI();

    /**
     * Call to determine whether held ROIs should be outlined.
     * @return true if held ROIs should be outlined; false otherwise.
     */
    boolean isShowingROIEdge();

    /**
     * Call to determine whether held ROIs should be masked.
     * @return true if held ROIs should be masked; false otherwise.
     */
    boolean isShowingROIMask();

    /**
     * Call to determine whether held ROIs are hidden in the viewer.
     * @return true if held ROIs are hidden in the viewer; false otherwise.
     */
    boolean isViewerHideROI();

    /**
     * Call to set whether held ROIs are hidden in the viewer.
     */
    void setViewerHideROI(boolean hideROI);

    /**
     * Call to set whether held ROIs should be outlined.
     * @param showROIEdge true if held ROIs should be outlined; false otherwise.
     */
    void setShowROIEdge(boolean showROIEdge);

    /**
     * Get the original, raw volume.
     * @return the original, raw volume.
     */
    Volume getBaseVolume();

    /**
     * Get current volume.
     * @return current volume.
     */
    Volume getCurrentVolume();

    /**
     * Show an error dialog to the User.
     * @param message the message to show.
     * @param title the title for the dialog window.
     */
    void showErrorDialog(String message, String title);
    
    /**
     * Show a warning dialog to the User.
     * @param message the message to show.
     * @param title the title for the dialog window.
     */
    void showWarningDialog(String message, String title);

    /**
     * Call to determine whether clipboard buffers are in world mode.
     * @return true if clipboard buffer is in world mode; false if it's in index mode.
     */
    boolean isWorldMode();

    /**
     * Call to determine whether the current IO mode is index mode.
     * @return true if the current IO mode is index mode; false otherwise.
     */
    boolean isCurrentIndexTransformMode();
    
    /**
     * Call to determine whether the current IO mode is world mode.
     * @return true if the current IO mode is world mode; false otherwise.
     */
    boolean isCurrentWorldTransformMode();

    /**
     * Call to determine the world origin coordinates of the current volume. If the current volume has no world origins, null can be returned.
     * @return the world coordinates of the current volume, if applicable.
     */
    Coordinate getWorldOrigin();

    /**
     * Call to convert index coordinates to world coordinates.
     * @param coordinate the coordinate in index coordinates that will get replaced by world coordinates.
     */
    void convertIndexToWorldCoordinate(Coordinate coordinate);

    /**
     * Call to determine whether the Viewer User Interface is in VOI Mode.
     * @return true if the viewer is in VOI Mode; false otherwise.
     */
    boolean isVOIMode();

    /**
     * Call to determine the current slice direction for which the viewer has been set.
     * @return the slice direction for which the viewer has been set.
     */
    int getMainSliceDirection();

    /**
     * Call to determine the current slice number.
     * @return the current slice number.
     */
    int getMainSliceNumber();

    /**
     * Call when the selected ROI bounds have changed.
     * The interface can update any visuals indicating ROI handles.
     */
    void updateSelectedBoundsAndHandles();

    /**
     * Call after an import ROI has completed.
     * @param theVolume the volume that was imported.
     * @param coorOffset the coordinate where the volume was imported.
     */
    void importROICompleted(Volume theVolume, Coordinate coorOffset);

    /**
     * Call to get the frame associated with the calling class.
     * @return the frame associated with the calling class.
     */
    JFrame getFrame();

    /**
     * Return whether the frame from which the ROI is called is actually closing.
     * @return whether the frame from which the ROI is called is actually closing.
     */
    boolean isClosing();

    /**
     * Set the interface's calling user to this class.
     */
    void setClipboardUser();
}
