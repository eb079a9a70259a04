package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIOrthogonal;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.nio.ByteBuffer;
import java.util.Vector;
import javax.swing.JPanel;

public abstract class BasicViewer extends JPanel implements MangoSliceViewer, ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener, CoordinateConverter{

	private MangoToolBox toolBox;
	private MangoExecutive mango;
	protected Volume volume;
	protected ScreenSlice axialImage, coronalImage, sagittalImage;
	protected LOIManager loiManagerAxial, loiManagerCoronal, loiManagerSagittal;
	protected ByteBuffer roiBuffer3D;
	//overlay feature
	protected OverlayManager overlayManager;
	protected ClusterAnalysis clusterAnalysis;
	protected LOIOrthogonal rulerShape, angleShape;
	
	private double zoomFactor, zoomFactorPrevious;
	private int zoomLocX, zoomLocY, zoomLocZ, panLocX, panLocY, panLocZ, panAmountX, panAmountY, panAmountZ;
	private boolean showLineLength, showLineAngle;
	
	public void setZoomFactorPrevious(double val){ zoomFactorPrevious = val; }
	/**
	 * Returns a formatted string for the current zoom factor.
	 */
	public String getZoomString(){ return formatter.format(zoomFactor*100); }
	/**
	 * A factor of 1 means no zoom.
	 */
	public boolean isZooming(){ return zoomFactor > 1; }
	/**
	 * Sets the zoom focus location.
	 */
	public void setZoomLocation(int xLoc, int yLoc, int sliceDirection){
		// The zoom focus is fixed only while unzoomed (factor 1), so dragging during a zoom cannot
		// move it. The in-plane point is mapped to x, y, z, and the current slice number of that
		// view fills the missing axis.
		if(zoomFactor == 1){ //only set zoom location if there's currently no zoom
			//slice directions: 0 axial, 1 coronal, 2 sagittal
			if(sliceDirection == 0){ zoomLocX = xLoc; zoomLocY = yLoc; zoomLocZ = getAxialSliceNumber(); }
			else if(sliceDirection == 1){ zoomLocX = xLoc; zoomLocY = getCoronalSliceNumber(); zoomLocZ = yLoc; }
			else if(sliceDirection == 2){ zoomLocX = getSagittalSliceNumber(); zoomLocY = xLoc; zoomLocZ = yLoc; }
			// All three views share the zoom location, so each one recomputes its transforms.
			axialImage.updateTransforms();
			coronalImage.updateTransforms();
			sagittalImage.updateTransforms();
		}
	}
	public int getZoomLocationX(){ return zoomLocX; }
	public int getZoomLocationY(){ return zoomLocY; }
	public int getZoomLocationZ(){ return zoomLocZ; }
	
	/**
	 * If there's currently a zoom, sets the pan starting location. This is the point in
	 * the image from which to calculate the pan amount.
	 */
	public void setStartPanLocation(int xLoc, int yLoc, int sliceDirection){
		if(zoomFactor > 1){
			if(sliceDirection == 0){ panLocX = xLoc; panLocY = yLoc; panLocZ = getAxialSliceNumber(); }
			else if(sliceDirection == 1){ panLocX = xLoc; panLocY = getCoronalSliceNumber(); panLocZ = yLoc; }
			else if(sliceDirection == 2){ panLocX = getSagittalSliceNumber(); panLocY = xLoc; panLocZ = yLoc; }
		}
	}
	/**
	 * If there's currently a zoom, sets the current pan location. Calculates how much
	 * the user is trying to pan in each direction. Updates the viewer when done.
	 */
	public void setCurrentPanLocation(int xLoc, int yLoc, int sliceDirection){
		if(zoomFactor > 1){
			// The axis perpendicular to the slice is reset to 0. The two in-plane axes accumulate
			// the offset from the pan start location, mapped back to x, y, z the same way as the
			// zoom location.
			if(sliceDirection == 0){ panAmountX += xLoc - panLocX; panAmountY += yLoc - panLocY; panAmountZ = 0; }
			else if(sliceDirection == 1){ panAmountX += xLoc - panLocX; panAmountY = 0; panAmountZ += yLoc - panLocZ; }
			else if(sliceDirection == 2){ panAmountX = 0; panAmountY += xLoc - panLocY; panAmountZ += yLoc - panLocZ; }
			axialImage.updateTransforms();
			coronalImage.updateTransforms();
			sagittalImage.updateTransforms();
			updateViewer();
		}
	}
	public int getPanAmountX(){ return panAmountX; }
	public int getPanAmountY(){ return panAmountY; }
	public int getPanAmountZ(){ return panAmountZ; }
	public void setPanAmountX(int val){ panAmountX = val; }
	public void setPanAmountY(int val){ panAmountY = val; }
	public void setPanAmountZ(int val){ panAmountZ = val; }
	
	public void reorderSurfaceOverlays(){}
	// Updates the surface images to use the specified colMin and colMax as their min/max
	// intensity colors, respectively.
	public void updateSurfaceColor( Color colMin, Color colMax ){}
	
	//sums the shape counts of the given color over all slices in all three directions
	public int getShapeCount(int aColor){
		int count = 0;
		for(int ctr = 0; ctr < volume.getZDim(); ctr++){ count += loiManagerAxial.getCount(ctr, aColor); }
		for(int ctr = 0; ctr < volume.getYDim(); ctr++){ count += loiManagerCoronal.getCount(ctr, aColor); }
		for(int ctr = 0; ctr < volume.getXDim(); ctr++){ count += loiManagerSagittal.getCount(ctr, aColor); }
		return count;
	}
	//finds the next shape in the start direction, falling back to the first shape of the other directions
	public LOIShape getNextShape(int startSlice, int startDirection, LOIShape shape, int color){
		LOIShape nextShape = null;
		if(startDirection == 0){
			if(shape != null){ nextShape = loiManagerAxial.getNextShape(startSlice, shape); }
			else{ nextShape = loiManagerAxial.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerCoronal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerSagittal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerAxial.getFirstShape(color); }
		}
		else if(startDirection == 1){
			if(shape != null){ nextShape = loiManagerCoronal.getNextShape(startSlice, shape); }
			else{ nextShape = loiManagerCoronal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerSagittal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerAxial.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerCoronal.getFirstShape(color); }
		}
		else if(startDirection == 2){
			if(shape != null){ nextShape = loiManagerSagittal.getNextShape(startSlice, shape); }
			else{ nextShape = loiManagerSagittal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerAxial.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerCoronal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerSagittal.getFirstShape(color); }
		}
		return nextShape;
	}
	 /* Gets all the LOIShapes that are currently selected in all three directions,
	  * starting with the main viewer's direction at its current slice. Returns null
	  * if no shape is selected.
	  */
	 public LOIShape[] getAllSelectedLOIs(){
		 // Order of the result: the main direction from the current slice to the last slice, then
		 // wrapping from 0 up to the current slice, then the other two directions in cyclic order.
		 // For example, main direction 2 is followed by 0, then 1.
		 Vector<LOIShape> allLOIs = new Vector<LOIShape>();
		 LOIManager[] allManagers = new LOIManager[3];
		 allManagers[0] = loiManagerAxial;
		 allManagers[1] = loiManagerCoronal;
		 allManagers[2] = loiManagerSagittal;
		 int mainSliceDirection = getMainSliceDirection();
		 int mainSlice = getMainSliceNumber();
		 LOIManager firstManager = allManagers[mainSliceDirection];
		 //starting at the current slice and going up to the max, grab the LOIShapes
		 //in the main direction
		 for(int ctr = mainSlice; ctr < firstManager.getSlices(); ctr++){
			 LOIShape shapes[] = firstManager.getAllSelectedInSlice(ctr);
			 if(shapes != null){ for(int ctrS = 0; ctrS < shapes.length; ctrS++){ allLOIs.add(shapes[ctrS]); } }
		 }
		 //next, has us go from 0 to the current slice
		 for(int ctr = 0; ctr < mainSlice; ctr++){
			 LOIShape shapes[] = firstManager.getAllSelectedInSlice(ctr);
			 if(shapes != null){ for(int ctrS = 0; ctrS < shapes.length; ctrS++){ allLOIs.add(shapes[ctrS]); } }
		 }
		 //next, moves to the second direction and goes from 0 to the max for that direction
		 mainSliceDirection++;
		 // Wraps direction 2 back to 0.
		 mainSliceDirection %= 3;
		 LOIManager secondManager = allManagers[mainSliceDirection];
		 for(int ctr = 0; ctr < secondManager.getSlices(); ctr++){
			 LOIShape shapes [] = secondManager.getAllSelectedInSlice(ctr);
			 if(shapes != null){ for(int ctrS = 0; ctrS < shapes.length; ctrS++){ allLOIs.add(shapes[ctrS]); } }
		 }
		 //finally, moves to the third direction and goes from 0 to the max for that direction
		 mainSliceDirection++;
		 mainSliceDirection %= 3;
		 LOIManager thirdManager = allManagers[mainSliceDirection];
		 for(int ctr = 0; ctr < thirdManager.getSlices(); ctr++){
			 LOIShape shapes [] = thirdManager.getAllSelectedInSlice(ctr);
			 if(shapes != null){ for(int ctrS = 0; ctrS < shapes.length; ctrS++){ allLOIs.add(shapes[ctrS]); } }
		 }
		 LOIShape[] allLOIsArray = null;
		 // Returns null rather than an empty array when nothing is selected.
		 if(allLOIs.size() > 0){ allLOIsArray = allLOIs.toArray(new LOIShape[allLOIs.size()]); }
		 return allLOIsArray;
	}
	  
	//Method handles requests of bringing the LogicalManager to the front
	public void showLogicalManager(){
		LogicalManager logicalManager = getLogicalManager();
		// The manager is created lazily on first request.
		if(logicalManager == null){ logicalManager = makeLogicalManager(); }
		logicalManager.setVisible(true);
		logicalManager.toFront();
	}
	
	private void initializeRuler(){
		Vector<Point> axialPoints = rulerShape.getAxialPoints();
		Point point = new Point();
		// The ruler spans each view's diagonal from 25% to 75% of its dimensions, truncated. A 256
		// x 256 view gives (64,64) to (192,192).
		point.x = (int)(getXDim(0) * 0.25); point.y = (int)(getYDim(0) * 0.25);
		axialPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(0) * 0.75); point.y = (int)(getYDim(0) * 0.75);
		axialPoints.add(point);
		Vector<Point> coronalPoints = rulerShape.getCoronalPoints();
		point = new Point();
		point.x = (int)(getXDim(1) * 0.25); point.y = (int)(getYDim(1) * 0.25);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(1) * 0.75); point.y = (int)(getYDim(1) * 0.75);
		coronalPoints.add(point);
		Vector<Point> sagittalPoints = rulerShape.getSagittalPoints();
		point = new Point();
		point.x = (int)(getXDim(2) * 0.25); point.y = (int)(getYDim(2) * 0.25);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(2) * 0.75); point.y = (int)(getYDim(2) * 0.75);
		sagittalPoints.add(point);
	}
	
	private void initializeAngle(){
		Vector<Point> axialPoints = angleShape.getAxialPoints();
		Point point = new Point();
		// The three points are (25%,25%), (75%,50%) and (25%,75%) of each view. For 256 x 256
		// these are (64,64), (192,128) and (64,192).
		point.x = (int)(getXDim(0) * 0.25); point.y = (int)(getYDim(0) * 0.25);
		axialPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(0) * 0.75); point.y = (int)(getYDim(0) * 0.5);
		axialPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(0) * 0.25); point.y = (int)(getYDim(0) * 0.75);
		axialPoints.add(point);
		Vector<Point> coronalPoints = angleShape.getCoronalPoints();
		point = new Point();
		point.x = (int)(getXDim(1) * 0.25); point.y = (int)(getYDim(1) * 0.25);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(1) * 0.75); point.y = (int)(getYDim(1) * 0.5);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(1) * 0.25); point.y = (int)(getYDim(1) * 0.75);
		coronalPoints.add(point);
		Vector<Point> sagittalPoints = angleShape.getSagittalPoints();
		point = new Point();
		point.x = (int)(getXDim(2) * 0.25); point.y = (int)(getYDim(2) * 0.25);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(2) * 0.75); point.y = (int)(getYDim(2) * 0.5);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(2) * 0.25); point.y = (int)(getYDim(2) * 0.75);
		sagittalPoints.add(point);
	}
	  
	/**
	 * Creates rulerShape if necessary and displays the ruler in the viewers.
	 */
	public void setShowRuler(boolean show){
		if(show){
			if(rulerShape == null){
				Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
				rulerShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 5, this);
				initializeRuler();
				//add to viewers
				axialImage.setRulerShape(rulerShape);
				coronalImage.setRulerShape(rulerShape);
				sagittalImage.setRulerShape(rulerShape);
			}
			// Re-applied every time the ruler is shown, so it follows the current main view even
			// though the shape is created only once.
			rulerShape.setSliceDirection(getMainSliceDirection());
		}
		// Hiding keeps the shape and its points, so showing it again restores the last position.
		showLineLength = show;
		axialImage.setShowLineLength(showLineLength);
		coronalImage.setShowLineLength(showLineLength);
		sagittalImage.setShowLineLength(showLineLength);
		//update image
		repaint();
	}
	
	/**
	 * Creates angleShape if necessary and displays the angle in the viewers.
	 */
	public void setShowAngle(boolean show){
		if(show){
			if(angleShape == null){
				Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
				angleShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 4, this);
				// A line has only two endpoints; the angle needs a third point.
				angleShape.getPoints().add(new Point(2, 2));
				initializeAngle();
				//add to viewers
				axialImage.setAngleShape(angleShape);
				coronalImage.setAngleShape(angleShape);
				sagittalImage.setAngleShape(angleShape);
			}
			angleShape.setSliceDirection(getMainSliceDirection());
		}
		showLineAngle = show;
		axialImage.setShowLineAngle(showLineAngle);
		coronalImage.setShowLineAngle(showLineAngle);
		sagittalImage.setShowLineAngle(showLineAngle);
		//update image
		repaint();
	}
	
	//maps the slice axis of the orientation string to a slice direction
	public int getNativeSliceDirection(){ 
		// Needs an orientation string of at least three characters. The third character gives the
		// slice axis: X maps to sagittal (2), Y to coronal (1), and anything else to axial (0).
		char sliceDir = volume.getOrientationString().charAt(2); 
		if(sliceDir == 'X'){ return 2; }
		else if(sliceDir == 'Y'){ return 1; }
		else{ return 0; }
	}
	public void saveFile(String str){}
	
	public void addTransform() {}
	public void updateSurfaceColors() {}
	public void updateSurfaceMenu() {}
	
	public boolean isRadiologicalMode(){ return mango.isRadiologicalMode(); }
	public boolean isShowingRuler(){ return showLineLength; }
	public boolean isShowingAngle(){ return showLineAngle; }
	public ByteBuffer getROIFileBuffer3D(){ return roiBuffer3D; }
	public String getMangoVersion(){ return mango.getVersion(); }
	
	/**
	 * The in-plane coordinates and slice are reordered into x, y, z for each view. Any direction
	 * other than 0 or 1 is treated as sagittal. Without a cluster analysis, every voxel passes.
	 */
	public boolean passesClusterRejection(int overlayIndex, int xLoc, int yLoc, int slice, int sliceDirection) {
		if(clusterAnalysis != null){
			if(sliceDirection == 0){ return clusterAnalysis.isVoxelValid(xLoc, yLoc, slice, overlayIndex); }
			else if(sliceDirection == 1){ return clusterAnalysis.isVoxelValid(xLoc, slice, yLoc, overlayIndex); }
			else{ return clusterAnalysis.isVoxelValid(slice, xLoc, yLoc, overlayIndex); }
		}
		else{ return true; }
	}

	/**
	 * Null entries and single-timepoint overlays are skipped.
	 */
	public boolean hasOverlayTimeseries(){
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				if(overlays[ctr] != null && overlays[ctr].getVolume().getNumTimepoints() > 1){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Stays true when there is no timeseries overlay at all. Only overlays with more than one
	 * timepoint are checked.
	 */
	public boolean allForcedWorldTimeMode(){
		boolean allForced = true;
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				if(overlays[ctr] != null && overlays[ctr].getVolume().getNumTimepoints() > 1){
					allForced &= overlays[ctr].getVolume().isForceDisplayWorld();
				}
			}
		}
		return allForced;
	}
	
	public void setSelectedCoordinateSpaceTransform(int val){ 
		getScreenVolume().getVolume().setSelectedCoordinateSpaceTransform(val); 
		// Runs after the transform selection, so the origin image is refreshed once the new
		// transform is set.
		getScreenVolume().originImage.setValues(volume.getOrigin());
	}
	/**
	 * Screen volume index 1 uses the transform and 0 does not.
	 */
	public void useTransform(boolean use){ getScreenVolume().setIndex(use ? 1 : 0); updateTransformMode(); }
	
	protected void resetOverlayTimeseries(){
		// Calls the int overload, so this sets timepoint index 0.
		setOverlaysTimepoint(0);
	}
	
	protected void reconcileOverlayTimeseries(){
		reconcileOverlayTimeseries(findTopOverlayTimeseries());
	}
	
	/**
	 * Callers must pass a non-null reference whenever an overlay timeseries exists. In world mode
	 * with every timeseries overlay forced to world display, the overlays are set from the product
	 * of the reference's timeframe and current timepoint; otherwise they get the same timepoint
	 * index.
	 */
	protected void reconcileOverlayTimeseries(ScreenVolume refTimeseries){
		if(hasOverlayTimeseries()){
			if(isWorldMode() && allForcedWorldTimeMode()){
				setOverlaysTimepoint(refTimeseries.getVolume().getTimeframe() * refTimeseries.getVolume().getCurrentTimepoint());
			}
			else{
				setOverlaysTimepoint(refTimeseries.getVolume().getCurrentTimepoint());
			}
		}
	}
	
	protected void setOverlaysTimepoint(int index){
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				if(overlays[ctr] != null && overlays[ctr].getVolume().getNumTimepoints() > 1){
					overlays[ctr].getVolume().setCurrentTimepoint(index);
				}
			}
		}
	}
	
	protected void setOverlaysTimepoint(double time){
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				if(overlays[ctr] != null && overlays[ctr].getVolume().getNumTimepoints() > 1){
					overlays[ctr].getVolume().setCurrentTimepoint(time);
				}
			}
		}
	}
	
	/**
	 * Prefers the displayed volume when it is a non-base timeseries. Otherwise it uses the first
	 * overlay timeseries, which may be null.
	 */
	protected ScreenVolume findTopOverlayTimeseries(){
		if(getCurrentScreenVol() == getScreenVolume()){
			return findFirstOverlayTimeseries();
		}
		else{
			if(getCurrentScreenVol().getVolume().getNumTimepoints() > 1){
				return getCurrentScreenVol();
			}
			else{
				return findFirstOverlayTimeseries();
			}
		}
	}
	
	protected ScreenVolume findFirstOverlayTimeseries(){
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				if(overlays[ctr] != null && overlays[ctr].getVolume().getNumTimepoints() > 1){
					return overlays[ctr];
				}
			}
		}
		return null;
	}
	
	private ScreenVolume findScreenVolume(Volume vol){
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				// Matches by identity. The base volume is not among the overlays, so it yields
				// null.
				if(overlays[ctr] != null && overlays[ctr].getVolume() == vol){
					return overlays[ctr];
				}
			}
		}
		return null;
	}

	public void setCurrentTimepoint(int val){ setCurrentTimepoint(val, null); }
	public void setCurrentTimepoint(int val, ImageVolume iv){ 
		// This local shadows the volume field.
		Volume volume = null;
		if(iv == null){ volume = getCurrentScreenVol().getVolume(); }
		else{ volume = (Volume)iv; }
		// A timepoint outside 0 to numTimepoints-1 is ignored without effect.
		if(val >= 0 && val < volume.getNumTimepoints()){
			volume.setCurrentTimepoint(val);
			// Overlays follow the changed volume only when it is not the base volume.
			if(getBaseVolume() != volume){ 
				reconcileOverlayTimeseries(findScreenVolume(volume));
			}
			updateScreenSlices();
			toolBox.setMouseLabelInfoIncrement(3, 0);
		}
	}
	
	/**
	 * Shared by all viewers.
	 */
	public final static DisplayNumberFormatter formatter = new DisplayNumberFormatter();
}
