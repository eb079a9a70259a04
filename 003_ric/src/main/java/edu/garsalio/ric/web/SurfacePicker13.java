/*
 * Finds where the 3D surface lies under a screen point by picking into the given BranchGroup with
 * a Java 3D PickCanvas at zero tolerance.
 */
package edu.garsalio.ric.web;

import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickResult;

import edu.garsalio.ric.visualization.PickData;
import edu.garsalio.ric.visualization.SurfacePicker;
import edu.garsalio.ric.visualization.SurfaceRender;

import java.awt.Point;

import javax.media.j3d.BranchGroup;

public class SurfacePicker13 implements SurfacePicker {
	public PickData getPickData(SurfaceRender render, BranchGroup bg, Point point) {
		PickData pd = null;

		PickCanvas pickCanvasOld = new PickCanvas(render, bg);
		// pick mode 1024: geometry picking with intersection info
		pickCanvasOld.setMode(1024);
		pickCanvasOld.setTolerance(0.0f);
		pickCanvasOld.setShapeLocation(point.x, point.y);

		// pickAllSorted orders hits nearest first, so the first intersection of results[0]
		// supplies the point and its distance. With no hit the method returns null.
		PickResult[] results = pickCanvasOld.pickAllSorted();
		if (results != null && results.length > 0) {
			pd = new PickData();
			pd.pickedPoint = results[0].getIntersection(0).getPointCoordinates();
			pd.pickedPointDistance = results[0].getIntersection(0).getDistance();
		}

		return pd;
	}
}
