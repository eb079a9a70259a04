/*
 * Contract for views saved as images: each supplies the image, a directory, a name and a type, and
 * records actions; the capture extension is ".png".
 */
package edu.garsalio.ric.mango.core;

import java.awt.image.BufferedImage;
import java.io.File;

public interface Capturable
{
	public static final String CAPTURE_FORMAT = "png";
	
	public static final String CAPTURE_FORMAT_EXT = "." + CAPTURE_FORMAT;
	
	public BufferedImage captureImage();
	
	public void recordAction(String actionName, String[] params, boolean uiCall);
	
	public File getCaptureDir();
	
	public String getCaptureName();
	
	public String getCaptureType();
}
