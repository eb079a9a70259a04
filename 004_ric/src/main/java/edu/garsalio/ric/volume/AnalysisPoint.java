package edu.garsalio.ric.volume;

import java.awt.Color;

/**
 * The value sampled at one point of an image, with what describes where and how it was taken.
 */
public interface AnalysisPoint {

	public Color getColor();

	/**
	 * Index coordinate of the point, with its series point.
	 */
	public Coordinate4D getCoordinate();

	public String getDescription();

	/**
	 * Atlas labels at the point, or null when no atlas was used.
	 */
	public String[] getLabels();

	/**
	 * Name of the sampled volume in its viewer, or null when no volume was given.
	 */
	public String getName();

	/**
	 * Index of the ROI the point belongs to, or -1 for none.
	 */
	public int getROI();

	public String getType();

	public double getValue();

	public String getViewerName();
}
