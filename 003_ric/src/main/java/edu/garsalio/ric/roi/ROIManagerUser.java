package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import javax.swing.JFrame;

/**
 * Callback interface for the user of the ROI manager.
 */
public interface ROIManagerUser {
    /**
     * The notification type is a free-form String, so callers and implementers must agree on its
     * values.
     */
    public void roiHasChanged(ROI roi, String notificationType);

    public void roiSelectionHasChanged();

    public void resetAllClipboardsUndo();

    public boolean makeROIFileBuffer();

    /**
     * Returns if ROIs are being shown
     */
    public boolean isShowingROI();

    public boolean isShowingROIEdge();

    public boolean isShowingROIMask();

    public boolean isViewerHideROI();

    public void setViewerHideROI(boolean selected);

    public void setShowROIEdge(boolean selected);

    public Volume getBaseVolume();

    public Volume getCurrentVolume();

    /**
     * Displays an error to the user
     * 
     * @param title
     * @param message
     */
    public void showErrorDialog(String title, String message);

    /**
     * Displays a warning to the user
     * 
     * @param title
     * @param message
     */
    public void showWarningDialog(String title, String message);

    public boolean isWorldMode();

    public boolean isCurrentIndexTransformMode();

    public boolean isCurrentWorldTransformMode();

    public Coordinate getWorldOrigin();

    /**
     * Nothing is returned, so the converted world position is written back into c.
     */
    public void convertIndexToWorldCoordinate(Coordinate c);

    public boolean isVOIMode();

    public int getMainSliceDirection();

    public int getMainSliceNumber();

    public void updateSelectedBoundsAndHandles();

    public void importROICompleted(Volume volume);

    public JFrame getFrame();

    public boolean isClosing();

    public void setClipboardUser();
}
