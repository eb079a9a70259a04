package edu.garsalio.ric.mango.viewersurface;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceObliquePlaneDialog;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.utilities.SurfaceUtils;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.VolumeData;

import java.awt.Color;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

/**
 * Surface viewer window.
 */
public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, OverlayListener, OverlayManagerListener, Recordable, StickyWindow, SurfaceController, SurfaceIOListener, SurfaceManager, SurfaceScalarsBuilderListener, SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager {
	private BufferedImage currentVideoFrame;
	private BufferedImage textureImageAxial;
	private BufferedImage textureImageCoronal;
	private BufferedImage textureImageSagittal;
	private GLCanvas canvas;
	private Marker grabbedMarker;
	private SliceViewer viewer;
	private SurfaceObliquePlaneDialog obliquePlaneDialog;
	private SurfacePosition position;
	private Vector<BufferedImage> videoFrames;
	private Vector<CompositeSurface> surfacesToLoad;
	private Vector<Shape> loadingShapeData;
	private VideoCaptureListener videoCaptureListener;
	private boolean needsVideoCapture;
	private boolean texturesDirty;
	private double xHalf;
	private double xSize;
	private double yHalf;
	private double ySize;
	private double zHalf;
	private double zSize;
	private int lineCounter = 1;
	private int pointCounter = 1;
	private int xSlice;
	private int ySlice;
	private int zSlice;
	private long needROIUpdateMask;
	private final SurfacePreferences preferences;
	private final TreeMap<Integer, Marker> allMarkers;
	private final TreeMap<Integer, MarkerLine> allMarkerLines;
	private final Vector<CompositeSurface> surfaces;
	private final VolumeData volData;
	private final double[] axialModClip;
	private final double[] axialTextureModClip;
	private final double[] axialTextureModClipOblique;
	private final double[] coronalModClip;
	private final double[] coronalTextureModClip;
	private final double[] coronalTextureModClipOblique;
	private final double[] obliqueModClip;
	private final double[] sagittalModClip;
	private final double[] sagittalTextureModClip;
	private final double[] sagittalTextureModClipOblique;

	public void updateAllROILines(LOIShape[] allLOIs) {
		Vector<MarkerLine> syncedMarkers = new Vector<MarkerLine>();
		Vector<MarkerLine> unsyncedMarkers = new Vector<MarkerLine>();
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		
		while(markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			
			if(ml.getSyncObject() != null) {
				syncedMarkers.add(ml);
			} else {
				unsyncedMarkers.add(ml);
			}
		}
		
		markerIt = syncedMarkers.iterator();
		
		while(markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			allMarkerLines.remove(ml.getNumber());
		}
		
		// Unsynced lines are renumbered from 1 in ascending key order. Each new number is never
		// larger than the old one, and the old key is removed just before the put, so no line that
		// has not yet been moved is overwritten. The synced lines are then rebuilt from allLOIs
		// and continue the numbering.
		lineCounter = 1;
		markerIt = unsyncedMarkers.iterator();

		while(markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			allMarkerLines.remove(ml.getNumber());
			ml.setNumber(lineCounter);
			allMarkerLines.put(lineCounter, ml);
			lineCounter++;
		}

		if(allLOIs != null) {
			for (LOIShape allLOI : allLOIs) {
				addMarkerLine(allLOI);
			}
		}
	}

	public void updateAllROIPoints(POI[] allPOIs) {
		Vector<Marker> syncedMarkers = new Vector<Marker>();
		Vector<Marker> unsyncedMarkers = new Vector<Marker>();
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		
		while(markerIt.hasNext()) {
			Marker marker = markerIt.next();
			
			if(marker.getSyncObject() != null) {
				syncedMarkers.add(marker);
			} else {
				unsyncedMarkers.add(marker);
			}
		}
		
		markerIt = syncedMarkers.iterator();
		
		while(markerIt.hasNext()) {
			Marker marker = markerIt.next();
			allMarkers.remove(marker.getNumber());
		}
		
		// Same renumbering as for lines. Points keep their ascending order, and each put lands on
		// a key that has already been vacated. The synced points are then rebuilt from allPOIs.
		pointCounter = 1;
		markerIt = unsyncedMarkers.iterator();

		while(markerIt.hasNext()) {
			Marker marker = markerIt.next();
			allMarkers.remove(marker.getNumber());
			marker.setNumber(pointCounter);
			allMarkers.put(pointCounter, marker);
			pointCounter++;
		}

		if(allPOIs != null) {
			for (POI poi : allPOIs) {
				addMarker(poi);
			}
		}
	}
	
	public void updateCursor() {
		if(grabbedMarker != null) {
			// The empty cursor is shown while a marker is being dragged.
			canvas.setCursor(ScreenSlice.CUSTOM_CURSOR_EMPTY);
		} else {
			canvas.setCursor(ScreenSlice.CUSTOM_CURSOR);
		}
	}
	
	public void updateModelClips() {
		//DO nothing
		if(position.getLastPickedOctant() == -1) {
			return;
		}
		
		if(preferences.isUsingObliqueCutPlane()) {
			obliquePlaneDialog.updateTransform();
		}
		
		if(isUsingShaders()) {
			// Bits 4, 2 and 1 of the picked octant choose which side of the axial, coronal and
			// sagittal planes is clipped. Each plane is stored as (a, b, c, d), and d is the slice
			// offset from the volume centre. For zSlice 10, zSize 2 and zHalf 50, a +z normal
			// gives d = 20 - 50 = -30, and the flipped normal gives d = 30.
			if((position.getLastPickedOctant() & 4) != 0) {
				axialModClip[0] = 0; 
				axialModClip[1] = 0; 
				axialModClip[2] = 1; 
				axialModClip[3] = (float)((zSlice * zSize) - zHalf);
			} else {
				axialModClip[0] = 0; 
				axialModClip[1] = 0; 
				axialModClip[2] = -1; 
				axialModClip[3] = (float)((zSlice * -zSize) + zHalf);
			}

			if((position.getLastPickedOctant() & 2) != 0) {
				coronalModClip[0] = 0; 
				coronalModClip[1] = -1; 
				coronalModClip[2] = 0; 
				coronalModClip[3] = (float)((ySlice * -ySize) + yHalf);
			} else {
				coronalModClip[0] = 0; 
				coronalModClip[1] = 1; 
				coronalModClip[2] = 0; 
				coronalModClip[3] = (float)((ySlice * ySize) - yHalf);		
			}
				
			if((position.getLastPickedOctant() & 1) != 0) {
				sagittalModClip[0] = 1; 
				sagittalModClip[1] = 0; 
				sagittalModClip[2] = 0; 
				sagittalModClip[3] = (float)((xSlice * xSize) - xHalf);
			} else {
				sagittalModClip[0] = -1; 
				sagittalModClip[1] = 0; 
				sagittalModClip[2] = 0; 
				sagittalModClip[3] = (float)((xSlice * -xSize) + xHalf);	
			}
		} else {
			// The fixed-function branch uses the opposite normal for each octant bit to the shader
			// branch, with the same offset magnitudes. Keep both branches in step when changing
			// either.
			if((position.getLastPickedOctant() & 4) == 0) {
				axialModClip[0] = 0; 
				axialModClip[1] = 0; 
				axialModClip[2] = -1; 
				axialModClip[3] = (float)((zSlice * zSize) - zHalf);
			} else {
				axialModClip[0] = 0; 
				axialModClip[1] = 0; 
				axialModClip[2] = 1; 
				axialModClip[3] = (float)((zSlice * -zSize) + zHalf);
			}

			if((position.getLastPickedOctant() & 2) == 0) {
				coronalModClip[0] = 0; 
				coronalModClip[1] = 1; 
				coronalModClip[2] = 0; 
				coronalModClip[3] = (float)((ySlice * -ySize) + yHalf);
			} else {
				coronalModClip[0] = 0; 
				coronalModClip[1] = -1; 
				coronalModClip[2] = 0; 
				coronalModClip[3] = (float)((ySlice * ySize) - yHalf);		
			}
				
			if((position.getLastPickedOctant() & 1) == 0) {
				sagittalModClip[0] = -1; 
				sagittalModClip[1] = 0; 
				sagittalModClip[2] = 0; 
				sagittalModClip[3] = (float)((xSlice * xSize) - xHalf);
			} else {
				sagittalModClip[0] = 1; 
				sagittalModClip[1] = 0; 
				sagittalModClip[2] = 0; 
				sagittalModClip[3] = (float)((xSlice * -xSize) + xHalf);	
			}
		}
				
		// The texture clips are chosen from the octant bits independently of the shader setting.
		// They stay in double precision, while the model clips above are cast to float.
		if((position.getLastPickedOctant() & 4) == 0) {
			axialTextureModClip[0] = 0; 
			axialTextureModClip[1] = 0; 
			axialTextureModClip[2] = 1; 
			axialTextureModClip[3] = (zSlice * -zSize) + zHalf;
		} else {
			axialTextureModClip[0] = 0; 
			axialTextureModClip[1] = 0; 
			axialTextureModClip[2] = -1; 
			axialTextureModClip[3] = (zSlice * zSize) - zHalf;
		}

		if((position.getLastPickedOctant() & 2) != 0) {
			coronalTextureModClip[0] = 0; 
			coronalTextureModClip[1] = 1; 
			coronalTextureModClip[2] = 0; 
			coronalTextureModClip[3] = (ySlice * -ySize) + yHalf;
		} else {
			coronalTextureModClip[0] = 0; 
			coronalTextureModClip[1] = -1; 
			coronalTextureModClip[2] = 0; 
			coronalTextureModClip[3] = (ySlice * ySize) - yHalf;		
		}
			
		if((position.getLastPickedOctant() & 1) != 0) {
			sagittalTextureModClip[0] = -1; 
			sagittalTextureModClip[1] = 0; 
			sagittalTextureModClip[2] = 0; 
			sagittalTextureModClip[3] = (xSlice * xSize) - xHalf;
		} else {
			sagittalTextureModClip[0] = 1; 
			sagittalTextureModClip[1] = 0; 
			sagittalTextureModClip[2] = 0; 
			sagittalTextureModClip[3] = (xSlice * -xSize) + xHalf;	
		}

		updateModelClipTransforms();
	}

	public void updateObliqueCutPlane(Vector4d cutPlane, int direction) {
		position.setObliqueDirection(direction);
		
		obliqueModClip[0] = (float)cutPlane.x;
		obliqueModClip[1] = (float)cutPlane.y;
		obliqueModClip[2] = (float)cutPlane.z;
		obliqueModClip[3] = (float)cutPlane.w;
				
		// The sagittal texture plane always uses the flipped plane. Directions other than 0, 1 and
		// 2 leave the texture clips unchanged but still store obliqueModClip.
		if ( direction == 0 ) {
			Vector4d plane = SurfaceUtils.flipPlane(cutPlane);
			sagittalTextureModClipOblique[0] = plane.x;
			sagittalTextureModClipOblique[1] = plane.y;
			sagittalTextureModClipOblique[2] = plane.z;
			sagittalTextureModClipOblique[3] = plane.w;
				
			coronalTextureModClipOblique[0] = cutPlane.x;
			coronalTextureModClipOblique[1] = cutPlane.y;
			coronalTextureModClipOblique[2] = cutPlane.z;
			coronalTextureModClipOblique[3] = cutPlane.w;
				
			axialTextureModClipOblique[0] = cutPlane.x;
			axialTextureModClipOblique[1] = cutPlane.y;
			axialTextureModClipOblique[2] = cutPlane.z;
			axialTextureModClipOblique[3] = cutPlane.w;
		} else if ( direction == 1 ) {
			Vector4d plane = SurfaceUtils.flipPlane(cutPlane);
			sagittalTextureModClipOblique[0] = plane.x;
			sagittalTextureModClipOblique[1] = plane.y;
			sagittalTextureModClipOblique[2] = plane.z;
			sagittalTextureModClipOblique[3] = plane.w;
				
			coronalTextureModClipOblique[0] = cutPlane.x;
			coronalTextureModClipOblique[1] = cutPlane.y;
			coronalTextureModClipOblique[2] = cutPlane.z;
			coronalTextureModClipOblique[3] = cutPlane.w;
				
			// This negates the y component of the caller's cutPlane in place, so the caller sees
			// the changed vector. Here the axial plane gets y flipped, while coronal keeps the
			// plane as passed.
			cutPlane.y = cutPlane.y * -1;
				
			axialTextureModClipOblique[0] = cutPlane.x;
			axialTextureModClipOblique[1] = cutPlane.y;
			axialTextureModClipOblique[2] = cutPlane.z;
			axialTextureModClipOblique[3] = cutPlane.w;
		} else if ( direction == 2 ) {
			Vector4d plane = SurfaceUtils.flipPlane(cutPlane);
			sagittalTextureModClipOblique[0] = plane.x;
			sagittalTextureModClipOblique[1] = plane.y;
			sagittalTextureModClipOblique[2] = plane.z;
			sagittalTextureModClipOblique[3] = plane.w;
				
			// Axial gets both x and y negated. Then y is negated back, so coronal ends with only x
			// negated. The caller's cutPlane keeps that final state.
			cutPlane.x = cutPlane.x * -1;
			cutPlane.y = cutPlane.y * -1;
			axialTextureModClipOblique[0] = cutPlane.x;
			axialTextureModClipOblique[1] = cutPlane.y;
			axialTextureModClipOblique[2] = cutPlane.z;
			axialTextureModClipOblique[3] = cutPlane.w;
				
			cutPlane.y = cutPlane.y * -1;
			coronalTextureModClipOblique[0] = cutPlane.x;
			coronalTextureModClipOblique[1] = cutPlane.y;
			coronalTextureModClipOblique[2] = cutPlane.z;
			coronalTextureModClipOblique[3] = cutPlane.w;
		}
		
		viewer.updateSurfaceTextures(false);
	}
	
	public void updateROILine(LOIShape loi) {
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();

		while(markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			LOIShape syncedLOI = ml.getSyncObject();
			
			// Only the first marker line synced to this LOI is edited, and only when the LOI has
			// at least two points.
			if(((Object) loi).equals(syncedLOI) && loi.getNumPoints() > 1) {
				Point3d[] points = createPointsForMarkerLine(syncedLOI, syncedLOI.getSliceNum(), syncedLOI.getSliceDirection());
				ml.editLine(points);
				break;
			}
		}
	}
	
	public void updateROILineInSliceViewer(Point3d startPoint, Point3d currentLoc, MarkerLine line) { 
		if(isSyncingShapes()) {
			if(allPointsInSlicePlane(line)) {
				GeneralPath path = new GeneralPath();
				Coordinate start = position.convertPointToCoordinate(startPoint);
				Coordinate end = position.convertPointToCoordinate(currentLoc);
				LOIShape syncShape = line.getSyncObject(); 
			
				// Direction 0 draws in x/y at slice z, direction 1 in x/z at slice y, and any
				// other value in y/z at slice x.
				if (syncShape.getSliceDirection() == 0) { 	
					path.moveTo(start.xInt, start.yInt);
					path.lineTo(end.xInt, end.yInt);
					syncShape.connect(new LOIShape(path.getPathIterator(null), start.zInt, syncShape.getColor(), viewer, viewer), new Point(start.xInt, start.yInt));
				} else if (syncShape.getSliceDirection() == 1) {
					path.moveTo(start.xInt, start.zInt);
					path.lineTo(end.xInt, end.zInt);
					syncShape.connect(new LOIShape(path.getPathIterator(null), start.yInt, syncShape.getColor(), viewer, viewer), new Point(start.xInt, start.zInt));
				} else { 
					path.moveTo(start.yInt, start.zInt);
					path.lineTo(end.yInt, end.zInt);
					syncShape.connect(new LOIShape(path.getPathIterator(null), start.xInt, syncShape.getColor(), viewer, viewer), new Point(start.yInt, start.zInt));
				}
			} else {
				LOIShape syncShape = line.getSyncObject(); 
				line.setSyncObject(null);
				viewer.removeLineFromSurface(syncShape);
			}
		}
		
		getViewer().updateViewer();
	}
	
	public void updateROIPoint(POI poi) {
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		Coordinate coor = new Coordinate();
		
		while(markerIt.hasNext()) {
			Marker marker = markerIt.next();
			POI syncedPOI = marker.getSyncObject();
			
			// Only the first marker synced to this POI is moved.
			if(((Object) poi).equals(syncedPOI)) {
				coor.xDbl = poi.getX();
				coor.yDbl = poi.getY();
				coor.zDbl = poi.getZ();
				
				Point3d point = position.convertCoordinateToPoint(coor);
				updateMarker(marker, marker.getPoint(), point, true, true);
				break;
			}
		}
	}
	
	/**
	 * Bits are OR-ed into the pending mask, which is then cleared before the update runs, so
	 * nothing carries over to the next call. If more than one bit is set, color -1 requests every
	 * color. For example, 0b0110 has two bits and updates all colors.
	 */
	public void updateROIShape(long changedMask, int slice, int direction) { 
		needROIUpdateMask = needROIUpdateMask | changedMask;
		boolean all = (Long.bitCount(needROIUpdateMask) > 1); 
		int color = all ? -1 : BitUtilities.findHighestOneBitIndex(needROIUpdateMask);
		needROIUpdateMask = 0;

		doUpdateROIShape(all, color, slice, direction);
	}

	@Override
	public void updateSurface() {
		// Before the canvas exists, repaint requests are ignored.
		if (canvas != null) {
			canvas.display();
		}
	}

	public void updateSurfaceColorAtTimepoint() {
		startSyncOverlays();
	}

	@Override
	public void updateSurfaceTextures() {
		viewer.updateSurfaceTextures(true);
	}

	public void updateTextures(BufferedImage axialTextureImg, BufferedImage coronalTextureImg, BufferedImage sagittalTextureImg) {
		// The dirty flag is set before the copies, so a draw that runs between them may see partly
		// copied images.
		texturesDirty = true;
		copySrcIntoDstAt(axialTextureImg, textureImageAxial);
		copySrcIntoDstAt(coronalTextureImg, textureImageCoronal);
		copySrcIntoDstAt(sagittalTextureImg, textureImageSagittal);
	}

	public void updateTransform(double[][] xform, boolean forceUpdate) {
		boolean changed = position.updateImageTransform(xform);

		if(changed || forceUpdate) { 
			Iterator<CompositeSurface> it = surfaces.iterator(); 
			CompositeSurface surface;

			while(it.hasNext()) { 
				surface = it.next();

				// startSyncOverlays runs once for every surface that shows overlay colors, so it
				// can run several times in one update.
				if(surface.getMaterial().isShowOverlayColors()) {
					startSyncOverlays();
				}
			}
			
			updateModelClipTransforms();
		}
	}

	/**
	 * Add a marker to the surface scene.
	 *
	 * @param coor Position where the marker is added
	 * @param color Marker post color index
	 * @param syncObj Marker POI
	 * @param setFromSurface If this is from the surface or not
	 * @return Marker added
	 */
	private Marker addMarker(Coordinate coor, int color, POI syncObj, boolean setFromSurface) {
		return addMarker(position.convertCoordinateToPoint(coor), color, syncObj, setFromSurface);
	}

	/**
	 * Add a marker to the surface scene.
	 *
	 * @param point position where the marker is added
	 * @param colorIndex Marker post color index
	 * @param syncObj Marker POI
	 * @param setFromSurface If this is from the surface or not
	 * @return Added Marker
	 */
	private Marker addMarker(Point3d point, int colorIndex, POI syncObj, boolean setFromSurface) {
		Color color = ROIColor.getColor(colorIndex);
		Marker marker;
		Coordinate coor = null;
		
		coor = position.convertPointToCoordinate(point);
		boolean isWorld = viewer.getMango().getToolBox().isWorldMode();

		if(isWorld) {
			volData.convertIndexToWorldCoordinate(coor);
		}

		marker = new Marker(this, point, pointCounter, color);
		marker.setFromSurface(setFromSurface);

		marker.setSyncObject(syncObj);

		// If pointCounter is already a key, the marker is still returned, but it is not stored and
		// the counter does not advance.
		if(!allMarkers.containsKey(pointCounter)) {
			allMarkers.put(pointCounter, marker);
			pointCounter++;
		}

		return marker;
	}

	/**
	 * The first call only sets the flag, because no frame exists yet. Once 1200 or more frames are
	 * held, every further call signals the listener again.
	 */
	private synchronized void captureVideo() {
		needsVideoCapture = true;

		if(currentVideoFrame != null) {
			videoFrames.add(currentVideoFrame);
			
			if (videoFrames.size() >= 1200) {
				videoCaptureListener.videoCaptureEnded();
			}
		}
	}

	private void addROIPointInSliceViewer(Marker marker) {
		Coordinate current = position.convertPointToCoordinate(marker.getPoint(), true);

		// Points outside the slice viewer's volume stay unsynced.
		if(viewer.containsIndex(current)) {
			POI poi = viewer.addPointFromSurface(current, getColorIndex(marker.getColorObj()));
			marker.setSyncObject(poi);
			viewer.updateViewer();
		}
	}

	/**
	 * Add a list of surfaces and loi strings.
	 *
	 * @param surfaces surfaces
	 * @param shapes loi strings
	 */
	private void addSurfaceFromFile(Surface[] surfaces, Vector<Shape> shapes) {
		// With null surfaces, any pending surfacesToLoad and loadingShapeData are left as they
		// were. Otherwise both are replaced.
		if(surfaces != null) {
			loadingShapeData = shapes;
			surfacesToLoad = new Vector<CompositeSurface>();
			CompositeSurface compositeSurface;
	
			for(Surface surface: surfaces) {
				compositeSurface = makeCompositeSurface(surface);
				surfacesToLoad.add(compositeSurface);
			}
		}
	}

	private boolean allPointsInSlicePlane(MarkerLine ml) {
		LOIShape syncObj = ml.getSyncObject();

		if(syncObj != null) {
			int dir = syncObj.getSliceDirection();
			int slice = syncObj.getSliceNum();
			Coordinate coor;
			Point3d[] points = ml.getPoints();
	
			// An empty point array counts as lying in the plane.
			for (Point3d point : points) {
				coor = position.convertPointToCoordinate(point);
				
				if(dir == 0) {
					if (coor.zInt != slice) { 
						return false;
					}
				} else if(dir == 1) {
					if (coor.yInt != slice) { 
						return false;
					}
				} else {
					if (coor.xInt != slice) { 
						return false;
					}	
				} 
			}
	
			return true;		
		} else {
			return false;
		}
	}
}
