package edu.garsalio.ric.mango.dialogs.imagebrowser;

import java.awt.image.BufferedImage;

/**
 * Holds what was read from one surface file header for the browser.
 */
public class SurfaceInfo {
	private BufferedImage previewImage;
	private String headerTypeDes = "";
	private String otherInfo;
	private String reference;
	private String surfaceName;
	private float threshold;
	private int numOverlays;
	private int numPoints;
	private int numShapes;
	private int numTriangles;

	/**
	 * Returns the name of the surface format that read the file
	 */
	public String getHeaderTypeDes() {
		return headerTypeDes;
	}

	/**
	 * Returns the description the file gives of the surface, or null
	 */
	public String getOtherInfo() {
		return otherInfo;
	}

	/**
	 * Returns the preview image stored in the file, or null
	 */
	public BufferedImage getPreviewImage() {
		return previewImage;
	}

	/**
	 * Returns the name of the first surface in the file, which names the image it was built from
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * Returns the name of the surface file
	 */
	public String getSurfaceName() {
		return surfaceName;
	}

	/**
	 * Returns the threshold the surface was built at, Float.MIN_VALUE if unknown
	 */
	public float getThreshold() {
		return threshold;
	}

	/**
	 * Returns the number of points of the first surface, 0 or less if unknown
	 */
	public int getNumPoints() {
		return numPoints;
	}

	public void setHeaderTypeDes(String headerTypeDes) {
		this.headerTypeDes = headerTypeDes;
	}

	public void setNumOverlays(int numOverlays) {
		this.numOverlays = numOverlays;
	}

	public void setNumPoints(int numPoints) {
		this.numPoints = numPoints;
	}

	public void setNumShapes(int numShapes) {
		this.numShapes = numShapes;
	}

	public void setNumTriangles(int numTriangles) {
		this.numTriangles = numTriangles;
	}

	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}

	public void setPreviewImage(BufferedImage previewImage) {
		this.previewImage = previewImage;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setSurfaceName(String surfaceName) {
		this.surfaceName = surfaceName;
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}
}
