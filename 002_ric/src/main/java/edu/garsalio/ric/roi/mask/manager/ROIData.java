/*
 * Presents an ROI manager's per-voxel mask values as image data, keeping only the bits selected by
 * a fixed mask.
 */
package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.volume.ImageData;

public class ROIData implements ImageData {
	private final ROIManager roiManager;
	private final long mask;

	public ROIData(ROIManager roiManager, long mask) {
		this.roiManager = roiManager;
		this.mask = mask;
	}

	@Override
	public double getValue(int ctrX, int ctrY, int ctrZ) {
		// For example, a mask value of 6 with mask 4 gives 4.0, and 0 means none of the selected
		// bits are set.
		return roiManager.getMaskValue(ctrX, ctrY, ctrZ) & mask;
	}

	@Override
	public double getValue(int ctrX, int ctrY, int ctrZ, int ctrT) {
		return roiManager.getMaskValue(ctrX, ctrY, ctrZ, ctrT) & mask;
	}
}
