package edu.garsalio.ric.mango.viewerslice.screen;

import com.davekoelle.AlphanumComparator;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.roi.points.manager.POISpecialManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.SeriesDefaultLabels;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.swing.JComponent;

/**
 * Swing component that draws one image slice and maps mouse input to picking and adjusting ROI
 * handles, lines (LOIs) and points (POIs). It can also capture video on a timer.
 */
public class ScreenSlice extends JComponent implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager {

	/**
	 * sliceDirection 0 slices along z, 1 along y and anything else along x, so POI (x,y,z) map to
	 * screen (x,y), (x,z) or (y,z) respectively.
	 */
	private int xDim, yDim, sliceDirection, currentSlice, currentX, currentY, currentCursorX, currentCursorY;
	
    private int videoCaptureFps;
	private AffineTransform finalTransform, scaleTransform;
	private Point current;
	
	private boolean isMainImage, isAdjusting;
	/**
	 * roi is indexed by ROI number, the same index used by the handle arrays and the selection bit
	 * mask; entries may be null.
	 */
	private transient ROIShape adjustingShape, roi[];
	private transient TransformableShape adjustingRealShape;
	private transient LOIManager managerLOI;
	
	private int[] histogramData;

	private SliceViewer viewer;
	private boolean shapeAdjusted, realShapeAdjusted, selectionShapeAdjusted;
	private boolean showLineLength, showLineAngle;
	private transient BufferedImage histogramOverlay;
		
	//shapeTransform is used to hold the value that shape is transformed by (via adjustingShape.setShapeTransform())
	private AffineTransform shapeTransform;
	
	//Scratch point for inverse-transformed handle locations.
	private Point2D.Double tempTransformedPoint;
	private transient POIManager managerPOI;
	private transient LOIShape rulerShape, angleShape;
	private transient POISpecialManager managerSpecialPOI;
	private Point tempPOIPoint, selectionShapeStartPoint, adjustingShapeGrabPoint;
	
	//Screen locations of each ROI's resize handles.
	private Point[] eastHandle, northEastHandle, northHandle, northWestHandle, southEastHandle, southHandle, southWestHandle, westHandle;
    /**
     * A handle, line end point or POI counts as hit only when it is strictly closer than
     * targetSize to the cursor.
     */
    private int targetSize;
	private Rectangle adjustingShapeBounds;
	private int adjustingNum;
	
	private RectangularShape structureElement;	
	private Rectangle adjustingRealShapeBounds;
	private Point adjustingRealShapeStartPoint;
	
	private transient Timer videoCaptureTimer;
	
	private transient BufferedImage dicomOverlay;
	private int[] dicomOverlayData;
	
	private Rectangle[] bounds;
	
	private transient Vector<SliceListener> sliceListeners = new Vector<SliceListener>();
	
	
	private int findProximalHandle() {
	    int proximalHandle = 0;
	    Vector<Integer> usedIndices = viewer.getROIManager().getUsedIndices();
        Iterator<Integer> it = usedIndices.iterator();
        while (it.hasNext()) {
            int ctr = it.next();
            if (viewer.getROIManager().isSelected(ctr)) {
                proximalHandle = findProximalHandle(ctr);
            }
            // The first selected ROI with a handle in range wins; later ROIs are not checked.
            if (proximalHandle != 0) {
                break;
            }
        }
        return proximalHandle;
	}
       
	private int findProximalHandle(int ctr) {
		// Distances are cut to whole pixels before comparing, so 4.1 and 4.9 tie.
		int nt = (int)northHandle[ctr].distance (currentCursorX, currentCursorY);
		int ne = (int)northEastHandle[ctr].distance (currentCursorX, currentCursorY);
		int et = (int)eastHandle[ctr].distance (currentCursorX, currentCursorY);
		int se = (int)southEastHandle[ctr].distance (currentCursorX, currentCursorY);
		int st = (int)southHandle[ctr].distance (currentCursorX, currentCursorY);
		int sw = (int)southWestHandle[ctr].distance (currentCursorX, currentCursorY);
		int wt = (int)westHandle[ctr].distance (currentCursorX, currentCursorY);
		int nw = (int)northWestHandle[ctr].distance (currentCursorX, currentCursorY);
		// Returns a grab code (1 N, 2 E, 4 S, 8 W, corners OR'ed: 3 NE, 6 SE, 12 SW, 9 NW) or 0.
		// On a tie the earlier test wins, so north beats every other handle.
		if ((nt < targetSize) && (nt <= ne) && (nt <= et) && (nt <= se) && (nt <= st) && (nt <= sw) && (nt <= wt) && (nt <= nw)) {
			return 1;
		} else if ((nw < targetSize) && (nw <= ne) && (nw <= et) && (nw <= se) && (nw <= st) && (nw <= sw) && (nw <= wt) && (nw <= nt)) {
			return 9;
		} else if ((ne < targetSize) && (ne <= nw) && (ne <= et) && (ne <= se) && (ne <= st) && (ne <= sw) && (ne <= wt) && (ne <= nt)) {
			return 3;
		} else if ((et < targetSize) && (et <= nw) && (et <= ne) && (et <= se) && (et <= st) && (et <= sw) && (et <= wt) && (et <= nt)) {
			return 2;
		} else if ((se < targetSize) && (se <= nw) && (se <= ne) && (se <= et) && (se <= st) && (se <= sw) && (se <= wt) && (se <= nt)) {
			return 6; 
		} else if ((st < targetSize) && (st <= nw) && (st <= ne) && (st <= et) && (st <= se) && (st <= sw) && (st <= wt) && (st <= nt)) {
			return 4;
		} else if ((sw < targetSize) && (sw <= nw) && (sw <= ne) && (sw <= et) && (sw <= se) && (sw <= st) && (sw <= wt) && (sw <= nt)) {
			return 12;
		} else if ((wt < targetSize) && (wt <= nw) && (wt <= ne) && (wt <= et) && (wt <= se) && (wt <= st) && (wt <= sw) && (wt <= nt)) {
			return 8;
		} else {
			return 0;
		}
	}
	
	private LOIShape findProximalLOIHandle(boolean selectedOnly, boolean ignoreSelected) {
		for (LOIShape currentShape = managerLOI.getShape(currentSlice); currentShape != null; currentShape = currentShape.getNext()) {
			// With selectedOnly set, a shape counts only when it is selected and ignoreSelected is
			// false. Otherwise every shape on the slice counts.
			if ((!selectedOnly || ((currentShape.isSelected() && !ignoreSelected)))) {
				if (!currentShape.isImmutable()) {
					if (currentShape.getStartPoint().distance(current) < targetSize) {
						return currentShape;
					} else if (!currentShape.isClosed() && currentShape.getEndPoint().distance(current) < targetSize) {
						return currentShape;
					}
				}
			}
		}
		return null;
	}
	
	private LOIShape findProximalMeasurementLOIHandle() {
		if (showLineLength) {
			// The ruler is tested before the angle. Each shape must exist while its flag is set.
			if (rulerShape.getStartPoint().distance(current) < targetSize) {
				return rulerShape;
			} else if (rulerShape.getEndPoint().distance(current) < targetSize) {
				return rulerShape;
			}
		}
		if (showLineAngle) {
			if (angleShape.getStartPoint().distance(current) < targetSize) {
				return angleShape;
			} else if (((Point) angleShape.getPoints().get(1)).distance(current) < targetSize) {
				return angleShape;
			} else if (angleShape.getEndPoint().distance(current) < targetSize) {
				return angleShape;
			}
		}
		return null;
	}
	private POI findProximalPOI(boolean selectedOnly) {
		for (POI currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection); currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
			if (!selectedOnly || currentPOI.isSelected()) {
				if (sliceDirection == 0) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
				} else if (sliceDirection == 1) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
				} else {
					tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());
				}
				if (tempPOIPoint.distance(current) < targetSize) {
					return currentPOI;
				}
			}
		}
		return null;
	}
	
	private int[] findProximalPOIOffset() {
		for (POI currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection); currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
			if (currentPOI.isSelected()) {
				if (sliceDirection == 0) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
				} else if (sliceDirection == 1) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
				} else {
					tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());
				}
				if (tempPOIPoint.distance(current) < targetSize) {
					// Offset from cursor to POI, e.g. POI (10,12) and cursor (8,15) give {2,-3}.
					return new int[] {tempPOIPoint.x - current.x, tempPOIPoint.y - current.y};
				}
			}
		}
		// An empty array, not null, means no selected POI is in range.
		return CollectionUtilities.EMPTY_INT_ARRAY;
	}
	private POI findProximalSpecialPOI() {
		for (POI currentPOI = managerSpecialPOI.getPOIs(currentSlice, sliceDirection); currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
			if (!currentPOI.isImmutable()) {
				if (sliceDirection == 0) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
				} else if (sliceDirection == 1) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
				} else {
					tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());
				}
				if (tempPOIPoint.distance(current) < targetSize) {
					return currentPOI;
				}
			}
		}
		return null;
	}
	
	private double getImageScaleX() {
		if (viewer.isRetinaDisplay()) {
			// On a retina display the image scale is doubled, e.g. 1.5 becomes 3.0.
			return scaleTransform.getScaleX() * 2;
		} else {
			return scaleTransform.getScaleX();
		}
	}
	private double getImageScaleY() {
		if (viewer.isRetinaDisplay()) {
			return scaleTransform.getScaleY() * 2;
		} else {
			return scaleTransform.getScaleY();
		}
	}
	private void initializeDicomOverlay() {
		// TYPE_INT_ARGB holds one int per pixel in rows of xDim, and writes to the data array show
		// directly in the image. Rebuild this after xDim or yDim change.
		dicomOverlay = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		dicomOverlayData = ((DataBufferInt)dicomOverlay.getRaster().getDataBuffer()).getData();
	}
	private void initializeHistogram() {
		histogramOverlay = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		histogramData = ((DataBufferInt)histogramOverlay.getRaster().getDataBuffer()).getData();
		// Runs only after histogramData points at the new image's pixels.
		updateHistogram();
	}
	private POI makePOI(Point pointVal) {
		Point point = pointVal;
		// A null point means the current cursor location.
		if (point == null) {
			point = new Point(currentX, currentY);
		}
		viewer.resetAllClipboardsUndo();
		POI poi = null;
		// Screen (x,y) is placed on the two axes that are not the slice axis, the inverse of the
		// mapping in findProximalPOI.
		if (sliceDirection == 0) {
			poi = new POI(point.x, point.y, currentSlice, viewer.getRoiColor());
		} else if (sliceDirection == 1) {
			poi = new POI(point.x, currentSlice, point.y, viewer.getRoiColor());
		} else {
			poi = new POI(currentSlice, point.x, point.y, viewer.getRoiColor());
		}
		managerPOI.addPOI(poi, true, true);
		viewer.repaint();
		return poi;
	}
	
	private List<Annotation> makeROILabels() {
		int ctr;
		LabelManager labelManager = viewer.getROIManager();
		List<Integer> usedROIs;
		List<Annotation> labels = new Vector<Annotation>();
		if (viewer.isShowingLabels() & roi != null) {
			int current = viewer.getROIManager().getCurrentROI();
			double areaCalc;
			String label = null, labelString;
			usedROIs = viewer.getROIManager().getUsedIndicesCurrentLast();
			Iterator<Integer> it = usedROIs.iterator();
			while (it.hasNext()) {
				ctr = it.next();
				if (roi[ctr] == null) {
					continue;
				}
				areaCalc = roi[ctr].getArea();
				if (areaCalc > 0) {
					labelString = labelManager.getLabel(ctr, ROIDefaultLabels.getDefaultLabelBitPlaneOrder(ctr, viewer.getROIManager().getMaximumColors()));
					if (ctr == current) {
						label = labelString;
						continue;
					}
					Annotation annotation = new Annotation(ROIColor.getColor(ctr), labelString);
					annotation.setCode(ctr);
					labels.add(annotation);
				}
			}
			//Make sure the current ROI is the first in the list.
			Collections.sort(labels, new AlphanumComparator());
			// The current ROI's label is held aside and put in front after sorting, so the limit
			// below never drops it.
			if (label != null) {
				Annotation annotation = new Annotation(ROIColor.getColor(current), label);
				annotation.setCode(current);
				labels.add(0, annotation);
			}
			if (labels.size() > 8) {
				// With nine or more labels, nine are kept and the ninth becomes a white "..."
				// entry. For example, 12 labels show 8 names and the ellipsis.
				labels = labels.subList(0, 9);
				labels.get(labels.size()-1).setText("...");
				labels.get(labels.size()-1).setColor(Color.WHITE);
			}
		}
		//Reverse order so the current ROI ends up last.
		Collections.reverse(labels);
		return labels; 
	}
	
	private Annotation makeSeriesLabel() {
		Annotation seriesLabel = null;
		int numTimepoints = viewer.getCurrentVolume().getNumTimepoints();
		// null when labels are hidden or the volume has a single timepoint.
		if (viewer.isShowingLabels() && (numTimepoints > 1)) {
			int seriesPoint = viewer.getCurrentTimepoint();
			seriesLabel = new Annotation(Color.WHITE, viewer.getCurrentSeriesLabelManager().getLabel(seriesPoint, SeriesDefaultLabels.getDefaultLabel(seriesPoint, viewer.getCurrentVolume())));
		}
		return seriesLabel;
	}
	
	private void makeStructureElement() {
		// Must be called again when the ellipse mode changes.
		if (viewer.isROIEllipseMode()) {
			structureElement = new Ellipse2D.Double();
		} else {
			structureElement = new Rectangle2D.Double();
		}
	}
	private void notifyAllSliceListeners() {
		Enumeration<SliceListener> en = sliceListeners.elements();
		while (en.hasMoreElements()) {
			// Listeners are called in registration order on the calling thread.
			en.nextElement().sliceChanged(currentSlice, sliceDirection, isMainImage);
		}
	}
	
	private void removeAllSliceListeners() {
		sliceListeners.removeAllElements();
	}
		
	//Selects the POIs, LOIs and ROIs that lie within the given shape.
	private void selectAllROIsWithinBounds(TransformableShape shape) {
		try {
			// The selection is mapped from screen to image pixels and clamped to the image. A
			// non-invertible view transform is only logged, and nothing is selected.
			Rectangle bounds = finalTransform.createInverse().createTransformedShape(shape.createTransformedShape()).getBounds();
			bounds.x = Math.max(0, bounds.x);
			bounds.y = Math.max(0, bounds.y);
			bounds.width = Math.min(xDim, bounds.width);
			bounds.height = Math.min(yDim, bounds.height);
			Vector<POI> allPOIs;
			Iterator<POI> allPOIsIt;
			POI poi;
			Vector<LOIShape> allLOIs;
			Iterator<LOIShape> allLOIsIt;
			LOIShape loi;
			//Only select when the selection is at least 2x2.
			if (bounds.width > 1 && bounds.height > 1) {
				// POIs are matched against the main slice and direction, LOIs against this
				// component's slice.
				allPOIs = managerPOI.findAllPOIsWithinBounds(bounds, viewer.getMainSliceNumber(), viewer.getMainSliceDirection());
				allPOIsIt = allPOIs.iterator();
				while (allPOIsIt.hasNext()) {
					poi = allPOIsIt.next();
					poi.setSelectedState(true);
				}
				allLOIs = managerLOI.findAllLOIsWithinBounds(bounds, currentSlice);
				allLOIsIt = allLOIs.iterator();
				while (allLOIsIt.hasNext()) {
					loi = allLOIsIt.next();
					loi.setSelectedState(true);
				}
				int ctr;
				long selectMask = 0;
				if (roi != null) {
				    Vector<Integer> usedIndices = viewer.getROIManager().getUsedIndices();
                    Iterator<Integer> it = usedIndices.iterator();
                    while (it.hasNext()) {
                        ctr = it.next();
						if (roi[ctr] != null) {
						    if (bounds.contains(roi[ctr].getBounds())) {
						        // Bit ctr marks ROI ctr, so only ROI indices 0 to 63 fit in the
						        // long mask.
						        selectMask |= (1L << ctr);
				            }
						}
					}
				}
				// The existing selection is OR'ed in, so a drag only adds to it.
				selectMask |= viewer.getROIManager().getBuffer().getSelected();
				viewer.getROIManager().selectSome(selectMask);
			}
		} catch (NoninvertibleTransformException ex) {
			AppLogger.error(ex);
		}
	}
	
	private void setShapeTransform(double xScale, double yScale, double xTrans, double yTrans, int roiNum) {
		// shapeTransform is one instance that is reused and handed to the shape. It scales about
		// the translation given.
		shapeTransform.setTransform(xScale, 0, 0, yScale, xTrans, yTrans);
		adjustingShape = roi[roiNum];
		adjustingShape.setShapeTransform(shapeTransform);
		isAdjusting = true;
	}
		
	private synchronized void startVideoCaptureTimer() {
		// A cancelled Timer cannot be restarted, so a new one is created each time, and at most
		// one runs.
		stopVideoCaptureTimer();
		videoCaptureTimer = new Timer();
		TimerTask videoCaptureTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's own thread, not the Swing event thread.
				captureVideo();
			}
		};
		// The period is whole milliseconds, e.g. 30 fps gives 33 ms, about 30.3 fps. An fps of 0
		// throws ArithmeticException, and above 1000 the period of 0 makes scheduleAtFixedRate
		// throw IllegalArgumentException.
		videoCaptureTimer.scheduleAtFixedRate(videoCaptureTask, 0, (1000 / videoCaptureFps));
	}
	
	private synchronized void stopVideoCaptureTimer() {
		if (videoCaptureTimer != null) {
			videoCaptureTimer.cancel();
			videoCaptureTimer = null;
		}
	}
	
	private void updateAdjustingRealShape() {
		realShapeAdjusted = true;
		// Later drag offsets are measured from this cursor position.
		adjustingRealShapeStartPoint.setLocation(currentCursorX, currentCursorY);
	}
	
	//Scales the real shape about the origin of its bounds by the cursor's drag offset.
	private void updateAdjustingRealShapePoint() {
			checkBoundsCurrentLocation();
		// Scale is (width + drag) / width, e.g. width 40 dragged by +10 gives 1.25. Bounds must
		// have nonzero width and height.
		final double xScale = (adjustingRealShapeBounds.width + (currentCursorX - adjustingRealShapeStartPoint.x)) / (double)adjustingRealShapeBounds.width;
		final double yScale = (adjustingRealShapeBounds.height + (currentCursorY - adjustingRealShapeStartPoint.y)) / (double)adjustingRealShapeBounds.height;
		
		// Keeps the bounds origin fixed, e.g. x 100 at scale 1.25 gives a translation of -25, so
		// 100*1.25-25 = 100.
		final double xTrans = adjustingRealShapeBounds.x - (adjustingRealShapeBounds.x * xScale);
		final double yTrans = adjustingRealShapeBounds.y - (adjustingRealShapeBounds.y * yScale);
		
		adjustingRealShape.setTransform(xScale, 0, 0, yScale, xTrans, yTrans);
		repaint();
	}

	private void updateAdjustingSelectionShape() {
		selectionShapeAdjusted = true;
		// Later selection drags are measured from this cursor position.
		selectionShapeStartPoint.setLocation(currentCursorX, currentCursorY);
	}
		
	//Grab locations: 1 north, 2 east, 4 south, 8 west, corners combine them; 16 moves the shape.
	private void updateAdjustingShape(ROIShape shape, int grabLocation, int num) {
		shapeAdjusted = true;
		isAdjusting = true;
		adjustingNum = num;
		adjustingShape = shape;
		adjustingShapeBounds = shape.getBounds();
		try {
			if (grabLocation == 6) {
				// Handle locations are in screen coordinates, and the grab point is kept in image
				// coordinates.
				finalTransform.inverseTransform(southEastHandle[num], tempTransformedPoint);
			} else if (grabLocation == 4) {
				finalTransform.inverseTransform(southHandle[num], tempTransformedPoint);
			} else if (grabLocation == 12) {
				finalTransform.inverseTransform(southWestHandle[num], tempTransformedPoint);
			} else if (grabLocation == 8) {
				finalTransform.inverseTransform(westHandle[num], tempTransformedPoint);
			} else if (grabLocation == 9) {
				finalTransform.inverseTransform(northWestHandle[num], tempTransformedPoint);
			} else if (grabLocation == 1) {
				finalTransform.inverseTransform(northHandle[num], tempTransformedPoint);
			} else if (grabLocation == 3) {
				finalTransform.inverseTransform(northEastHandle[num], tempTransformedPoint);
			} else if (grabLocation == 2) {
				finalTransform.inverseTransform(eastHandle[num], tempTransformedPoint);
			} else if (grabLocation == 16) {
				// A move uses the cursor's image point instead of a handle.
				tempTransformedPoint.setLocation(current.x, current.y);
			}
		} catch (NoninvertibleTransformException ex) {
			// On failure, or with an unknown code, the grab point takes whatever the scratch point
			// last held.
			AppLogger.warn(ex);
		}
		adjustingShapeGrabPoint.setLocation(tempTransformedPoint);
	}
}
