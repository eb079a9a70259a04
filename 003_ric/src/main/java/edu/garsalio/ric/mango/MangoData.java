package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.ROIData;

/*
* This is a data transfer class for passing around the 'data' of a Mango field
* of the viewer GUI.
*/
public class MangoData {
	
	private MangoImage baseImage;
	private MangoImage[] overlays;
	private MangoROI roi;
	private ScreenImage[] screenImages;
	private ROIData roiData;
	
	
	/**
	 * The arrays are stored and returned as given, with no copy made.
	 */
	protected MangoData(MangoImage bi, MangoImage[] ol, MangoROI ro) {
		baseImage = bi;
		overlays = ol;
		roi = ro;
		roiData = ro;
	}
	
	/**
	 * The screen images list the base image's first, then the overlays' in order. The arrays are
	 * stored and returned as given, with no copy made.
	 */
	public MangoData(MangoImage bi, MangoImage[] ol, ScreenImage[] si, ROIData rd) {
		baseImage = bi;
		overlays = ol;
		screenImages = si;
		roiData = rd;
		// Plugins written for the older form read the ROI through getROI.
		if (rd instanceof MangoROI) {
			roi = (MangoROI) rd;
		}
	}
	
	public MangoImage getBaseImage() {
		return baseImage;
	}
	
	public MangoImage[] getOverlayImages() {
		return overlays;
	}
	
	public MangoROI getROI() {
		return roi;
	}
	
	public ScreenImage getBaseScreenImage() {
		if (screenImages == null) {
			return null;
		}
		return screenImages[0];
	}
	
	public ROIData getROIData() {
		return roiData;
	}
}
