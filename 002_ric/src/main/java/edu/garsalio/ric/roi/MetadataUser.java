package edu.garsalio.ric.roi;

import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.points.manager.POIManager;

/**
 * Class that can use metadata about an atlas.
 */
public interface MetadataUser
{
	/** @return The axial manager. */
	public LOIManager getLOIManagerAxial();
	
	/** @return The coronal manager. */
	public LOIManager getLOIManagerCoronal();
	
	/** @return The sagittal manager. */
	public LOIManager getLOIManagerSagittal();
	
	/** @return A string representing the version number of this app. */
	public String getMangoVersion();
	
	/** @return The point of interest manager. */
	public POIManager getPOIManager();
	
	/** @return The ROI manager. */
	public ROIManager getROIManager();
}
