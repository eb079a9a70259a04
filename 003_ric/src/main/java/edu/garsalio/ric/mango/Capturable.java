package edu.garsalio.ric.mango;

import java.awt.image.BufferedImage;
import java.io.File;

/** Something whose image can be captured. */
public interface Capturable
{
	/** Capture format. */
	String CAPTURE_FORMAT = "png";
	/**
	 * Built from CAPTURE_FORMAT, so this gives ".png" and both values change together.
	 */
	String CAPTURE_FORMAT_EXT = "."+CAPTURE_FORMAT;
	
	/** Get capturable image. */
	public abstract BufferedImage captureImage();
	
	/** Get capturable directory. */
	public abstract File getCaptureDir();
	
	/** Get capturable name. */
	public abstract String getCaptureName();
}
