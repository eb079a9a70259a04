package edu.garsalio.ric.roi;

import java.awt.Shape;
import java.util.List;

/** The interface used to manage lines on a per volume and per slice basis */
public interface ShapesManager
{
	public List<Line> getSelectedLines();
	public List<Line> getUsedLines();
	
	/**
	 * Shapes are looked up per slice and palette color index.
	 */
	public Shape[] getShapes(int slice, int index);
	public Shape addShape(Shape shape, int slice, int index);
	public void removeShape(Shape shape);

	/**
	 * The slice direction and slice number the user's main view shows.
	 */
	public int getMainSliceDirection();
	public int getMainSliceNumber();

	/**
	 * The number of slices whose shapes this manager keeps.
	 */
	public int getSlices();
}
