package edu.garsalio.ric.mango;

/*
* This is a data transfer class for passing around the 'data' of a Mango field
* of the viewer GUI.
*/
public class MangoData {
	
	private MangoImage baseImage;
	private MangoImage[] overlays;
	private MangoROI roi;
	
	
	/**
	 * The arrays are stored and returned as given, with no copy made.
	 */
	protected MangoData(MangoImage bi, MangoImage[] ol, MangoROI ro) {
		baseImage = bi;
		overlays = ol;
		roi = ro;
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
}
