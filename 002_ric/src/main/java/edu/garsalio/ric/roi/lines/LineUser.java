package edu.garsalio.ric.roi.lines;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.roi.mask.manager.ROIManager;

/**
 * Supplies the per-view image dimensions, pixel sizes, ROI manager and active flag that lines
 * need. Every dimension and size getter takes the view direction, so one user can answer for all
 * three orientations.
 */
public interface LineUser extends VolumeManager {

    /**
     * Get the ROIs.
     *
     * @return The current ROI mask
     */
    public abstract ROIManager getROIManager();

    /**
     * Get the X dimension.
     *
     * @param direction The direction this view is facing
     * @return the X dimension
     */
    public abstract int getXDim(final int direction);

    /**
     * Get the X size.
     *
     * @param direction The direction this view is facing
     * @return The X size
     */
    public abstract double getXSize(final int direction);

    /**
     * Get the Y pixels.
     *
     * @param direction The direction this view is facing
     * @return the Y pixels
     */
    public abstract int getYDim(final int direction);

    /**
     * Get the Y size.
     *
     * @param direction The direction this view is facing
     * @return The Y size
     */
    public abstract double getYSize(final int direction);

    /**
     * Is the panel active?
     * 
     * @return If this panel is active or not.
     */
    public abstract boolean isActive();

    /**
     * Update all LOIs.
     */
    public abstract void updateAllLines();
}
