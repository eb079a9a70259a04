package edu.garsalio.ric.visualization;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

public class SurfaceRender extends Canvas3D implements MouseListener, MouseMotionListener, MouseWheelListener, ViewerAssociated, SurfaceController, OverlayListener, SurfaceBuilder, MangoViewer, Capturable, SurfaceScalarsBuilderListener, CoordinateConverter {    
//objects
	private MangoSurfaceViewer viewer;
	private SurfaceViewerFrame frame;
	private OrderedGroup orderedGroup;
	private TreeMap<Integer, Marker> allMarkers = new TreeMap<Integer, Marker>();
	private TreeMap<Integer, MarkerLine> allMarkerLines = new TreeMap<Integer, MarkerLine>();
	
	private Marker grabbedMarker;
	
//other
	private double xSize, ySize, zSize;
	private float xHalf, yHalf, zHalf;
	/**
	 * Counters start at 1 and are the keys of the two maps. Each advances only when a shape is
	 * actually stored.
	 */
	private int pointCounter = 1, lineCounter = 1;
	private boolean isSyncingShapes = true;
	
	public final static DisplayNumberFormatter formatter = new DisplayNumberFormatter(0);
	
	public Point3d convertCoordinateToPoint(Coordinate coor){
		// The x and z axes are flipped and centred on the half extents, while y is not flipped.
		// For example, x index 10 with xSize 1.0 and xHalf 64 gives 54.
		return new Point3d(coor.xDbl * -xSize + xHalf, coor.yDbl * ySize - yHalf, coor.zDbl * -zSize + zHalf);
	}

	public Marker addMarker(POI poi) {
		return addMarker(new Coordinate(poi.getX(), poi.getY(), poi.getZ()), poi.getColor(), poi, null, false);
	}

	public Marker addMarker(Coordinate coor, int color, POI syncObj, Transform3D trans, boolean setFromSurface){
		return addMarker(convertCoordinateToPoint(coor), color, syncObj, trans, setFromSurface);
	}
	
	public Marker addMarker(Point3d point, int colorIndex, POI syncObj, Transform3D trans, boolean setFromSurface){
		// colorIndex must be a valid index into roiColors.
		Color color = ScreenSlice.roiColors[colorIndex];
		
		Coordinate coor = convertPointToCoordinate(point);		
		boolean isWorld = viewer.getMangoExecutive().getToolBox().isWorldMode();
		if (isWorld) {
			viewer.convertIndexToWorldCoordinate(coor);
		}

		Marker marker = new Marker(this, point, pointCounter, color);
		marker.setFromSurface(setFromSurface);
		marker.setSyncObject(syncObj);
		
		// If the number is already taken, the marker is still returned but is neither stored,
		// shown, nor counted.
		if (!allMarkers.containsKey(pointCounter)){
			allMarkers.put(pointCounter, marker);
			orderedGroup.addChild(marker.getBranchGroup());
			frame.updateShapesMenu();
			pointCounter++;
		}
		
		return marker;
	}
	
	public String getPointString(Point3d point){
		Coordinate coor = convertPointToCoordinate(point);
		if (viewer.getToolBox().isWorldMode()) {
			viewer.convertIndexToWorldCoordinate(coor);
		}
		
		String str = "(" + formatter.format(coor.xDbl) + ", " + formatter.format(coor.yDbl) + ", " + formatter.format(coor.zDbl) + ")";

		return str;
	}

	public void addMarkerLine(LOIShape loi) {
		addMarkerLine(createPointsForMarkerLine(loi, loi.getSliceNum(), loi.getSliceDirection()), loi.getColor(), loi, getUserTransform());
	}
	/**
	 * A line segment goes into the scene only. It is not kept in allMarkerLines and takes no
	 * number, so removeAllMarkerLines does not remove it.
	 */
	public void addLineSegment(LineSegment ls, int colorIndex){
		Color color = ScreenSlice.roiColors[colorIndex];
		MarkerLine ml = new MarkerLine(this, ls.getPoints(), lineCounter, color);
		orderedGroup.addChild(ml.getBranchGroup());
	}

	public MarkerLine addMarkerLine(Point3d[] points, int colorIndex, LOIShape syncObj, Transform3D trans){
		Color color = ScreenSlice.roiColors[colorIndex];
		MarkerLine ml = new MarkerLine(this, points, lineCounter, color);
		ml.setSyncObject(syncObj);
		
		// The duplicate check is by value, so it relies on MarkerLine equality rather than on the
		// number.
		if (!allMarkerLines.containsValue(ml)){
			allMarkerLines.put(lineCounter, ml);
			orderedGroup.addChild(ml.getBranchGroup());
			frame.updateShapesMenu();
			lineCounter++;
		}
		
		return ml;
	}
	
	public void removeMarker(int num, boolean fromSliceViewer){
		Marker marker = allMarkers.get(num);
		
		// Only a call with fromSliceViewer true removes the synced POI from the viewer.
		// deleteROIPoint passes false since that POI is already gone.
		if (fromSliceViewer && isSyncingShapes && marker.getSyncObject() != null) {
			viewer.removePointFromSurface(marker.getSyncObject());
			viewer.updateViewer();
		}
		
		Point3d point = marker.getPoint();
		
		//remove all associated line
		Vector<MarkerLine> linesToRemove = new Vector<MarkerLine>();
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();
			
			if (ml.containsPoint(point) != -1){
				linesToRemove.add(ml);
			}
		}
		
		markerIt = linesToRemove.iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();

			removeMarkerLine(ml.getNumber(), true);
		}
		
		BranchGroup group = marker.getBranchGroup();
		orderedGroup.removeChild(group);
		
		allMarkers.remove(num);
		frame.updateShapesMenu();
	}
	
	public void removeMarkerLine(int num, boolean fromSliceViewer){
		MarkerLine marker = allMarkerLines.get(num);
		
		if (fromSliceViewer && isSyncingShapes && marker.getSyncObject() != null) {
			viewer.removeLineFromSurface(marker.getSyncObject());
			viewer.updateViewer();
		}
		
		// The cut-plane point is its own child of the ordered group and must be removed
		// separately.
		if (marker.getCutPlanePoint() != null){
			orderedGroup.removeChild(marker.getCutPlanePoint().getBranchGroup());
		}			
		
		BranchGroup group = marker.getBranchGroup();
		orderedGroup.removeChild(group);
		
		allMarkerLines.remove(num);
		
		frame.updateShapesMenu();
	}
	
	/**
	 * The old number is reused and lineCounter is unchanged. Passing false keeps the synced LOI in
	 * the viewer.
	 */
	public MarkerLine replaceMarkerLine(int oldNum, int colorIndex, Point3d[] points, LOIShape syncObj){
		removeMarkerLine(oldNum, false);
		
		Color color = ScreenSlice.roiColors[colorIndex];
		MarkerLine ml = new MarkerLine(this, points, oldNum, color);
		ml.setSyncObject(syncObj);
		
		if (!allMarkerLines.containsValue(ml)){
			allMarkerLines.put(oldNum, ml);
			orderedGroup.addChild(ml.getBranchGroup());
			frame.updateShapesMenu();
		}
		
		return ml;
	}
	
	public void removeAllMarkers(){		
		Collection<Marker> markers = getMarkers();
		
		Iterator<Marker> it = markers.iterator();
		while (it.hasNext()){
			Marker marker = it.next();
			
			if (isSyncingShapes && marker.getSyncObject() != null) {
				viewer.removePointFromSurface(marker.getSyncObject());
				viewer.updateViewer();
			}
			
			BranchGroup group = marker.getBranchGroup();
			orderedGroup.removeChild(group);
		}		
		
		// Numbering restarts at 1 once every marker is gone.
		pointCounter = 1;
		allMarkers.clear();
		frame.updateShapesMenu();
	}
	
	public void removeAllMarkerLines(){
		Collection<MarkerLine> markers = getMarkerLines();
		
		Iterator<MarkerLine> it = markers.iterator();
		while (it.hasNext()){
			MarkerLine marker = it.next();
			
			if (isSyncingShapes && marker.getSyncObject() != null) {
				viewer.removeLineFromSurface(marker.getSyncObject());
				viewer.updateViewer();
			}
			
			if (marker.getCutPlanePoint() != null){
				orderedGroup.removeChild(marker.getCutPlanePoint().getBranchGroup());
			}
			
			BranchGroup group = marker.getBranchGroup();
			orderedGroup.removeChild(group);
		}		
		
		lineCounter = 1;
		allMarkerLines.clear();
		frame.updateShapesMenu();
	}
	
	public void setAllCutPlanePointsVisible(boolean bool){
		Collection<MarkerLine> markers = getMarkerLines();
		
		Iterator<MarkerLine> it = markers.iterator();
		while (it.hasNext()){
			MarkerLine marker = it.next();
			
			Marker thirdPoint = marker.getCutPlanePoint();
			// The cut-plane point being dragged stays visible whatever the flag is.
			if (thirdPoint != null && thirdPoint == grabbedMarker){
				marker.setCutPlaneVisible(true);
			}
			else{
				marker.setCutPlaneVisible(bool);
			}
			
			marker.updateCutPlaneVisible();
		}	
	}
	
	public void updateROILine(LOIShape loi){		
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();
			LOIShape syncedLOI = ml.getSyncObject();

			// Only the first matching line is rebuilt, and only if the LOI has more than one
			// point.
			if (loi.equals(syncedLOI) && loi.getNumPoints() > 1){
				Point3d[] points = createPointsForMarkerLine(syncedLOI, syncedLOI.getSliceNum(), syncedLOI.getSliceDirection());
				ml.editLine(points);
				break;
			}
		}
	}
	
	public void doSyncShapes(){
		if (usesDummyViewer()){
			return;
		}
		else{			
			// Lines are rebuilt before points.
			removeAllMarkers();
			removeAllMarkerLines();
			
			addAllROILines();
			addAllROIPoints();
		}
	}
	
	/**
	 * Direction 0 fixes z, 1 fixes y, and any other value fixes x. The check uses integer indices,
	 * and a line with no sync object is never in a plane.
	 */
	public boolean allPointsInSlicePlane(MarkerLine ml) {
		LOIShape syncObj = ml.getSyncObject();
		if (syncObj != null) {
			int dir = syncObj.getSliceDirection();
			int slice = syncObj.getSliceNum();
			
			Point3d[] points = ml.getPoints();
			for (int ctr = 0; ctr < points.length; ctr++) {
				Coordinate coor = convertPointToCoordinate(points[ctr]);
				if (dir == 0) {
					if (coor.zInt != slice) {
						return false;
					}
				}
				else if (dir == 1) {
					if (coor.yInt != slice) {
						return false;
					}
				}
				else {
					if (coor.xInt != slice) {
						return false;
					}
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	public void updateROILineInSliceViewerPoint(Point3d pointOld, Point3d pointNew, MarkerLine line, boolean updateViewer) {
		if (isSyncingShapes()) {
			Coordinate coorOld = convertPointToCoordinate(pointOld);
			Coordinate coorNew = convertPointToCoordinate(pointNew);
			
			LOIShape syncShape = line.getSyncObject();
			if (syncShape != null) {
				if (syncShape.getSliceDirection() == 0) {
					// The 2D point depends on the direction: 0 uses (x,y), 1 uses (x,z), otherwise
					// (y,z). The point returned by editLineAt is changed in place, and null means
					// no vertex matched the old position.
					Point editingPoint = syncShape.editLineAt(new Point(coorOld.xInt, coorOld.yInt));
					if (editingPoint != null) {
						editingPoint.x = coorNew.xInt;
						editingPoint.y = coorNew.yInt;
					}
				}
				else if (syncShape.getSliceDirection() == 1) {
					Point editingPoint = syncShape.editLineAt(new Point(coorOld.xInt, coorOld.zInt));
					if (editingPoint != null) {
						editingPoint.x = coorNew.xInt;
						editingPoint.y = coorNew.zInt;
					}
				}
				else {
					Point editingPoint = syncShape.editLineAt(new Point(coorOld.yInt, coorOld.zInt));
					if (editingPoint != null) {
						editingPoint.x = coorNew.yInt;
						editingPoint.y = coorNew.zInt;
					}
				}
			}
			
			// If the edit moved any point off the slice plane, the line is detached and its ROI is
			// removed from the slice viewer.
			if (!allPointsInSlicePlane(line)) {//the point moved out of the slice viewer
				line.setSyncObject(null);
				viewer.removeLineFromSurface(syncShape);
			}
		}
		
		if (updateViewer) {
			getViewer().updateViewer();
		}
	}
	
	public void updateROILineInSliceViewer(Point3d startPoint, Point3d currentLoc, MarkerLine line) {		
		if (isSyncingShapes()) {
			if (allPointsInSlicePlane(line)) {					
  				GeneralPath path = new GeneralPath();
  				Coordinate start = convertPointToCoordinate(startPoint);
				Coordinate end = convertPointToCoordinate(currentLoc);
  				
  				//as soon as this is finished, connect to slice viewer
  				LOIShape syncShape = line.getSyncObject();
  				if (syncShape.getSliceDirection() == 0) {
  					path.moveTo(start.xInt, start.yInt);
  					path.lineTo(end.xInt, end.yInt);
  					
  					syncShape.connect(new LOIShape(path.getPathIterator(null), start.zInt, syncShape.getColor(), null), new Point(start.xInt, start.yInt));
  				}
  				else if (syncShape.getSliceDirection() == 1) {
  					path.moveTo(start.xInt, start.zInt);
  					path.lineTo(end.xInt, end.zInt);
  					
  					syncShape.connect(new LOIShape(path.getPathIterator(null), start.yInt, syncShape.getColor(), null), new Point(start.xInt, start.zInt));
  				}
  				else {
  					path.moveTo(start.yInt, start.zInt);
  					path.lineTo(end.yInt, end.zInt);
  					
  					syncShape.connect(new LOIShape(path.getPathIterator(null), start.xInt, syncShape.getColor(), null), new Point(start.yInt, start.zInt));
  				}
  			}
  			else {//started out with a marker line that did not cover the current slice viewer slice
  				LOIShape syncShape = line.getSyncObject();
  				line.setSyncObject(null);
  				viewer.removeLineFromSurface(syncShape);
  			}
		}
		

		getViewer().updateViewer();
	}
	
	public void addROILineInSliceViewer(MarkerLine ml) {
		Point3d[] points = ml.getPoints();
		boolean contains = true;
		Coordinate current;
		
		// The loop stops at the first point outside the volume. Only points 0 and 1 are used
		// afterwards, so the line needs at least two points.
		for (int ctr = 0; contains && ctr < points.length; ctr++) {
			current = convertPointToCoordinate(points[ctr]);
			contains &= viewer.containsIndex(current);
		}
		
		if (contains) {
			Coordinate start = convertPointToCoordinate(points[0]);
			Coordinate end = convertPointToCoordinate(points[1]);
			
			//determine which plane the whole line is on
			int slicePlane = findLinePlane(start, end);
			if (slicePlane != -1) {
				ml.setSyncObject(viewer.addLineFromSurface(start, end, getColorIndex(ml.getColor()), slicePlane));
				viewer.updateViewer();
			}
			
			viewer.updateViewer();
		}
	}
	
	public void addROIPointInSliceViewer(Marker marker) {
		Coordinate current = convertPointToCoordinate(marker.getPoint(), true);
		
		if (viewer.containsIndex(current)) {
			POI poi = viewer.addPointFromSurface(current, getColorIndex(marker.getColor()));
			marker.setSyncObject(poi);
			viewer.updateViewer();
		}
	}
	
	/**
	 * The result uses the same direction codes as allPointsInSlicePlane: 2 means x is constant, 1
	 * means y, 0 means z. x is checked first, so start (5,3,7) and end (5,3,2) give 2. -1 means no
	 * axis is shared.
	 */
	public int findLinePlane(Coordinate start, Coordinate end) {
		if (start.xInt == end.xInt) {//x
			return 2;
		}
		else if (start.yInt == end.yInt) {
			return 1;
		}
		else if (start.zInt == end.zInt) {
			return 0;
		}
		else {
			return -1;
		}
	}
	
	public void updateROIPoint(POI poi) {
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		Coordinate coor = new Coordinate();
		
		while (markerIt.hasNext()){
			Marker marker = markerIt.next();
			POI syncedPOI = marker.getSyncObject();
			
			if (poi.equals(syncedPOI)){
				coor.xDbl = poi.getX();
				coor.yDbl = poi.getY();
				coor.zDbl = poi.getZ();
				
				Point3d point = convertCoordinateToPoint(coor);
				updateMarker(marker, marker.getPoint(), point, true, true);
				break;
			}
		}
	}
	
	public void updateMarker(Marker marker, Point3d grabPoint, Point3d point, boolean updateViewer, boolean updateLines) {
		// The marker is moved before the lines are updated because updateLinesWithPoint looks up
		// the new end marker with findMarker(pointNew), which only finds it once it sits at the
		// new position.
		marker.editMarker(point);
		
		if (isSyncingShapes && updateLines) {
			updateLinesWithPoint(grabPoint, point, updateViewer);
		}
	}
	
	public void updateAllROIPoints(POI[] allPOIs) {
		Vector<Marker> syncedMarkers = new Vector<Marker>();
		Vector<Marker> unsyncedMarkers = new Vector<Marker>();
		
		//first, separate all markers into tracked and non-tracked
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		while (markerIt.hasNext()){
			Marker marker = markerIt.next();

			if (marker.getSyncObject() != null){
				syncedMarkers.add(marker);
			}
			else {
				unsyncedMarkers.add(marker);
			}
		}
		
		//delete all tracked markers
		markerIt = syncedMarkers.iterator();
		while (markerIt.hasNext()) {
			Marker marker = markerIt.next();
			orderedGroup.removeChild(marker.getBranchGroup());
			allMarkers.remove(marker.getNumber());
		}
		
		//now switch all unsyned markers to start with one
		pointCounter = 1;
		markerIt = unsyncedMarkers.iterator();
		while (markerIt.hasNext()) {
			Marker marker = markerIt.next();
			
			// The marker is taken out of the scene and the map before it is put back under its new
			// number, so its branch group is re-added at the end of the ordered group.
			orderedGroup.removeChild(marker.getBranchGroup());
			allMarkers.remove(marker.getNumber());
			
			marker.setNumber(pointCounter);
			allMarkers.put(pointCounter, marker);
			orderedGroup.addChild(marker.getBranchGroup());
			pointCounter++;
		}
		
		//finally, add new points
		if (allPOIs != null){
			for (int ctr = 0; ctr < allPOIs.length; ctr++){
				addMarker(allPOIs[ctr]);			
			}
		}
	}
	
	public void updateAllROILines(LOIShape[] allLOIs) {
		Vector<MarkerLine> syncedMarkers = new Vector<MarkerLine>();
		Vector<MarkerLine> unsyncedMarkers = new Vector<MarkerLine>();
		
		//first, separate all markers into tracked and non-tracked
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();

			if (ml.getSyncObject() != null){
				syncedMarkers.add(ml);
			}
			else {
				unsyncedMarkers.add(ml);
			}
		}
		
		//delete all tracked markers
		markerIt = syncedMarkers.iterator();
		while (markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			
			orderedGroup.removeChild(ml.getBranchGroup());
			allMarkerLines.remove(ml.getNumber());
		}
		
		//now switch all unsyned markers to start with one
		lineCounter = 1;
		markerIt = unsyncedMarkers.iterator();
		while (markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			
			orderedGroup.removeChild(ml.getBranchGroup());
			allMarkerLines.remove(ml.getNumber());
			
			ml.setNumber(lineCounter);
			allMarkerLines.put(lineCounter, ml);
			orderedGroup.addChild(ml.getBranchGroup());
			lineCounter++;
		}
		
		//finally, add new lines
		if (allLOIs != null) {
			for (int ctr = 0; ctr < allLOIs.length; ctr++) {
				addMarkerLine(allLOIs[ctr]);
			}
		}
	}
	
	public void updateLinesWithPoint(Point3d pointOld, Point3d pointNew, boolean updateViewer){
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		// Matching lines are gathered before any is changed, so allMarkerLines is not walked while
		// lines are edited or redrawn.
		Vector<MarkerLine> linesToChange = new Vector<MarkerLine>();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();
			
			if (ml.containsPoint(pointOld) != -1){
				linesToChange.add(ml);
			}
		}
		
		markerIt = linesToChange.iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();
			
			// A surface line is redrawn only when one of its endpoints moved and markers exist at
			// both ends. Moving an interior point leaves it unchanged.
			if (ml.isSurfaceLine()){//dont mess with surface lines except for...
				if (ml.isEndPoint(pointOld)){//endpoint moved-need to redraw
					Marker start = findMarker(pointNew);
					Marker end = findMarker(ml.getOppositeEndPoint(pointOld));
					
					if (start != null && end != null){
						redrawSurfaceLine(start, end, null, ml.getNumber());
					}
				}
			}
			else{
				ml.editPoint(pointOld, pointNew);
				
				if (ml.getSyncObject() != null){
					updateROILineInSliceViewerPoint(pointOld, pointNew, ml, updateViewer);
				}		
			}			
		}
	}
	
	/**
	 * Only the first marker synced to this POI is removed.
	 */
	public void deleteROIPoint(POI poi){
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		while (markerIt.hasNext()){
			Marker marker = markerIt.next();
			POI syncedPOI = marker.getSyncObject();
			
			if (poi.equals(syncedPOI)){//remove
				removeMarker(marker.getNumber(), false);
				break;
			}
		}
	}
	
	public void deleteROILine(LOIShape loi) {	
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();
			LOIShape syncedLOI = ml.getSyncObject();

			if (loi.equals(syncedLOI)){
				removeMarkerLine(ml.getNumber(), false);
				break;
			}
		}
	}
	
	public void addAllROIPoints() {
		POI[] pois = getViewer().getPOIManager().getAllPOIs();
		Coordinate tempCoor = new Coordinate();
		if (pois != null){
			for (int ctr = 0; ctr < pois.length; ctr++){
				tempCoor.xDbl = pois[ctr].getX();
				tempCoor.yDbl = pois[ctr].getY();
				tempCoor.zDbl = pois[ctr].getZ();
				addMarker(tempCoor, pois[ctr].getColor(), pois[ctr], null, false);
			}
		}
	}
	
	/**
	 * For direction 0 the 2D point is (x,y) at z = slice, for 1 it is (x,z) at y = slice, and
	 * otherwise (y,z) at x = slice.
	 */
	private Point3d createPointForMarkerLine(Point point, int slice, int direction) {
		if (direction == 0) {//z
			return convertCoordinateToPoint(new Coordinate(point.x, point.y, slice));
		}
		else if (direction == 1) {//y
			return convertCoordinateToPoint(new Coordinate(point.x, slice, point.y));
		}
		else {//x
			return convertCoordinateToPoint(new Coordinate(slice, point.x, point.y));
		}
	}
}
