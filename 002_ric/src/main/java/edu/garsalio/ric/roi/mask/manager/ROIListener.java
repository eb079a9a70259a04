package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import java.io.File;

/**
 *
 * Receives information regarding when ROIS are changed, so proper updating can be performed.
 *
 */
public interface ROIListener {

    /**
     * Notifies the listener that importing an ROI is completed.
     *
     * @param mask the imported mask.
     * @param autoThreshold the automatic threshold used.
     */
    void importROICompleted(Volume mask, Coordinate autoThreshold);

    /**
     * Notifies the listener that loading an ROI is completed.
     *
     * @param mask the loaded mask.
     * @param autoThreshold the automatic threshold used.
     * @param filePath the file path of the loaded mask.
     * @param isTransparent true if the mask is transparent, false otherwise.
     * @param canShow true if the mask can be shown, false otherwise.
     * @param requiresRefresh true if the mask requires a refresh.
     */
    void loadROICompleted(Volume mask, Coordinate autoThreshold, String filePath, boolean isTransparent, boolean canShow, boolean requiresRefresh);

    /**
     * Notifies the listener an ROI has changed.
     *
     * @param aROI the changed ROI.
     * @param propertyChangeName the property change name.
     * @param maskPath the mask path.
     * @param newValue the new property value.
     */
    void roiHasChanged(ROI aROI, String propertyChangeName, long maskPath, int newValue);

    /**
     * Notifies the listener the selection under the ROIs has changed.
     */
    void roiSelectionHasChanged();

    /**
     * Notifies the listener that more ROI colors will be added.
     *
     * @param numberColors the number colors.
     */
    void willAddMoreROIColors(int numberColors);

    /**
     * Notifies that the ROI series status has changed.
     */
    void roiSeriesStatusChanged();

    /**
     * Shows an error dialog.
     */
    void showErrorDialog(String errorTitle, String errorMessage);

    /**
     * Shows a warning dialog.
     */
    void showWarningDialog(String warningTitle, String warningMessage);

    /**
     * Resets all clipboards and undo operations.
     */
    void resetAllClipboardsUndo();

    /**
     * Indicates whether a roi was saved.
     *
     * @param success A boolean indicating whether the file was successfully saved.
     * @param savedFile A {@link File} pointing to the saved file.
     */
    void roiSaved(boolean success, File savedFile);

}
