/*
 * Extends the volume manager with what points query: slice numbers per plane, active state,
 * updating all points, and the ROI manager.
 */
package edu.garsalio.ric.roi.points;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.roi.mask.manager.ROIManager;

public interface PointUser extends VolumeManager {

	public int getAxialSliceNumber();
	public int getCoronalSliceNumber();
	public int getSagittalSliceNumber();
	public boolean isActive();
	public void updateAllPoints();
	public ROIManager getROIManager();

}
