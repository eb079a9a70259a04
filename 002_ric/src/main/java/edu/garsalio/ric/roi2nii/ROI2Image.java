package edu.garsalio.ric.roi2nii;

/**
 * ROI2Image class instantiates CLI and creates NIfTI image from MANGO ROI.
 */
public class ROI2Image {
	/**
	 * Main. Calls
	 * {@link edu.garsalio.ric.cli.roi2nii.ROI2Image#main(String[] aArgs)}.
	 * 
	 * @param aArgs
	 *            Command line arguments.
	 */
	public static void main(String[] aArgs)
	{
		edu.garsalio.ric.cli.roi2nii.ROI2Image.main(aArgs);
	}
}
