/*
 * Finds the PickData for a screen point on a SurfaceRender canvas within a branch group.
 */
package edu.garsalio.ric.visualization;

import java.awt.Point;

import javax.media.j3d.BranchGroup;

public interface SurfacePicker {

	public PickData getPickData(SurfaceRender canvas, BranchGroup bg, Point point);
	
}
