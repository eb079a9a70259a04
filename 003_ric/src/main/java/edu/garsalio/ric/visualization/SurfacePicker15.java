/*
 * Picks surface geometry with Java 3D's pickfast PickCanvas by casting from the given screen point
 * into the branch group. It returns the nearest hit's intersection point and distance, or null
 * when nothing is hit.
 */
package edu.garsalio.ric.visualization;

import com.sun.j3d.utils.pickfast.PickCanvas;

import java.awt.Point;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.PickInfo;

public class SurfacePicker15 implements SurfacePicker {
	
	public PickData getPickData(SurfaceRender canvas, BranchGroup bg, Point point){	
		PickData pd=null;
	
		PickCanvas pickCanvas=new PickCanvas(canvas, bg);
		pickCanvas.setMode(PickInfo.PICK_GEOMETRY);
		pickCanvas.setFlags(PickInfo.NODE | PickInfo.CLOSEST_INTERSECTION_POINT | PickInfo.CLOSEST_DISTANCE);
		pickCanvas.setTolerance(0.0f);
		pickCanvas.setShapeLocation(point.x,point.y);
		
		// pickAllSorted orders the hits from nearest to farthest, so index 0 is the closest one.
		PickInfo[] infos=pickCanvas.pickAllSorted();
		if(infos!=null && infos.length>0){
			pd=new PickData();
			pd.pickedPoint=infos[0].getClosestIntersectionPoint();
			pd.pickedPointDistance=infos[0].getClosestDistance();
		}
		
		return pd;
	}
}
