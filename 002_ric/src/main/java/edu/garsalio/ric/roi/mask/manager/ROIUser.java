package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;

/**
 * Used for anything that will be showing ROIs.
 *
 */
public interface ROIUser extends VolumeManager {

	/**
	 * @return True if should show ROI, false otherwise.
	 */
	boolean isShowingROI();

	/**
	 * @param bool True if the ROI should be showed, false otherwise.
	 */
	void setShowROI(boolean bool);

}
