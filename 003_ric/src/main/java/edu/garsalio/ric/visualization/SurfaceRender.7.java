package edu.garsalio.ric.visualization;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.volume.Coordinate;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class SurfaceRender extends Canvas3D implements MouseListener,
		MouseMotionListener, MouseWheelListener, ViewerAssociated,
		SurfaceController, OverlayListener, SurfaceBuilder, MangoViewer,
		Capturable, SurfaceScalarsBuilderListener, CoordinateConverter {

	private MangoSurfaceViewer viewer;

	private SurfaceViewerFrame frame;

	private Transform3D userTransform;

	private BranchGroup pickingBranchGroup;

	private SurfacePicker picker;

	private TreeMap<String, SurfaceShape> addedShapes = new TreeMap<String, SurfaceShape>();

	private TreeMap<Integer, Marker> allMarkers = new TreeMap<Integer, Marker>();
	private TreeMap<Integer, MarkerLine> allMarkerLines = new TreeMap<Integer, MarkerLine>();

	private Marker grabbedMarker;
	private Point3d grabPoint;

	private BranchGroup planesGroupAxial, planesGroupCoronal,
			planesGroupSagittal;

	private Point3d axialP1, axialP2, axialP3, coronalP1, coronalP2,
			coronalP3, sagittalP1, sagittalP2, sagittalP3;
	private Vector3d p3p1Vec, p3p2Vec, crossVec;

	private String[] currentLabels;

	private double xSize, ySize, zSize;

	private float[] activePlaneVertsAxial, activePlaneVertsCoronal,
			activePlaneVertsSagittal;

	private float xHalf, yHalf, zHalf;

	private int pickedOctant;

	private boolean isPressed, isUsingAxialCutPlane, isUsingCoronalCutPlane,
			isUsingSagittalCutPlane, isShowingShapes, isShowingSurface;

	private boolean isSyncingShapes = true;

	private static boolean is3_1;

	@Override
	public void mouseExited(MouseEvent me) {
		viewer.getMangoExecutive().getToolBox().updateMouseLabelOutOfBounds();
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		// The cursor reflects the drag state: an empty cursor while a marker is grabbed, a closed
		// hand while pressed, and an open hand otherwise.
		if (grabbedMarker != null) {
			setCursor(ScreenSlice.CUSTOM_CURSOR_EMPTY);
		} else if (isPressed) {
			setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_CLOSED);
		} else {
			setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_OPEN);
		}
	}

	private void updateMarker(Point3d pickedPoint, Point3d grabPoint,
			Marker marker, boolean updateLines) {
		// A miss (null pick) leaves the marker where it is.
		if (pickedPoint != null) {
			if (isSyncingShapes) {
				// When syncing with the slice viewer, the picked point is snapped to the nearest
				// voxel centre before the marker moves, so the marker and its POI stay on the same
				// grid position.
				Coordinate coor = new Coordinate(
						Math.round((pickedPoint.x - xHalf) / -xSize),
						Math.round((pickedPoint.y + yHalf) / ySize),
						Math.round((pickedPoint.z - zHalf) / -zSize));
				pickedPoint = convertCoordinateToPoint(coor);
			}
			updateMarker(marker, grabPoint, pickedPoint, false, updateLines);
		}
	}

	private void updatePOI(Marker marker) {
		// Only markers linked to a POI push their position back to the slice viewer. The position
		// is converted without rounding.
		if (marker.getSyncObject() != null) {
			POI poi = marker.getSyncObject();
			Coordinate coor = convertPointToCoordinate(marker.getPoint());
			poi.updatePOI(new Point(coor.xInt, coor.yInt), coor.zInt, 0);
			viewer.getPOIManager().updatePOI(poi);
			viewer.updateViewer();
		}
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		// While a marker is grabbed it follows the cursor without updating lines. With shift held,
		// the nearest cut-plane point on each line tracks the cursor instead.
		if (grabbedMarker != null) {
			Point3d pickedPoint = pickPoint(false, true, me.getPoint());
			updateMarker(pickedPoint, grabPoint, grabbedMarker, false);
		} else if (frame.isShiftDown()) {
			Point3d pickedPoint = pickPoint(false, true, me.getPoint());
			updateCutPlanePoints(pickedPoint);
		}
	}

	/**
	 * Only lines that have a cut-plane marker are updated; a null cursor point is passed on
	 * unchanged.
	 */
	public void updateCutPlanePoints(Point3d cursorPoint) {
		Marker marker;
		Collection<MarkerLine> markers = getMarkerLines();
		Iterator<MarkerLine> it = markers.iterator();
		while (it.hasNext()) {
			MarkerLine line = it.next();
			marker = line.getCutPlanePoint();
			if (marker != null) {
				line.setNearestCutPlanePoint(cursorPoint);
			}
		}

	}

	@Override
	public void mousePressed(MouseEvent me) {
		isPressed = true;

		boolean isShiftDown = me.isShiftDown();
		int clickCount = me.getClickCount();

		// A press while a marker is grabbed drops it. A marker on a surface line redraws that line
		// between its first and last markers, through the grabbed one.
		if (grabbedMarker != null) {
			if (grabbedMarker.getSurfaceLine() != null) {
				MarkerLine line = grabbedMarker.getSurfaceLine();
				
				Point3d[] points = line.getPoints();
				Marker start = findMarker(points[0]);
				Marker end = findMarker(points[points.length - 1]);
				Marker third = grabbedMarker;
				
				if (start != null && end != null) {
					redrawSurfaceLine(start, end, third, line.getNumber());
				}
			} else {
				Point3d pickedPoint = pickPoint(false, true, me.getPoint());
				if(usesDummyViewer()) {
					updateLinesWithPoint(grabPoint, pickedPoint, false);
				} else {
					updateMarker(pickedPoint, grabPoint, grabbedMarker, true);
					updatePOI(grabbedMarker);					
				}
			}
			// The grab state is cleared and cut-plane points are hidden after every drop, even
			// when the line could not be redrawn because an end marker was not found.
			grabbedMarker = null;
			grabPoint = null;
			setAllCutPlanePointsVisible(false);
		} else if (isShiftDown) {
			// A shift double-click adds a point. A single shift-click only picks, which updates
			// the coordinate and atlas labels.
			boolean addPoint = clickCount == 2;
			pickPoint(addPoint, false, me.getPoint());
		} else {
			setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_CLOSED);
			// A double-click without shift changes which octant is cut away.
			if (clickCount == 2) {
				updatePickedOctant(me);
			}
		}
	}

	@Override
	public void setCursor(Cursor cursor) {
		// The cursor is also set on the frame so both show the same cursor; frame can be null
		// before it is assigned.
		super.setCursor(cursor);
		if (frame != null) {
			frame.setCursor(cursor);
		}
	}

	public static boolean isJava3D_3_1() {
		return is3_1;
	}

	PickData getPickData(BranchGroup bg, Point point) {
		return picker.getPickData(this, bg, point);
	}

	public Point3d pickPoint(boolean addPoint, boolean editPoint, Point point) {
		Point3d surfacePoint = null, shapePoint = null, axialPoint = null, coronalPoint = null, sagittalPoint = null;
		Marker selectedMarker = null;

		double surfaceDistance = 0;
		double shapeDistance = 0;
		double axialDistance = 0;
		double coronalDistance = 0;
		double sagittalDistance = 0;
		double markerDistance = 0;

		boolean isClippedAxial = false;
		boolean isClippedCoronal = false;
		boolean isClippedSagittal = false;
		boolean initializedShapes = false;
		boolean initializedMarkers = false;

		if (isShowingSurface) {
			PickData surfacePickData = getPickData(pickingBranchGroup, point);
			if (surfacePickData != null) {
				surfacePoint = surfacePickData.pickedPoint;
				surfaceDistance = surfacePickData.pickedPointDistance;
			}
		}

		SurfaceShape selectedShape = null, ss;
		if (isShowingShapes) {
			Collection<SurfaceShape> values = addedShapes.values();
			Iterator<SurfaceShape> it = values.iterator();
			while (it.hasNext()) {
				ss = it.next();
				BranchGroup group = ss.getBranch();
				PickData surfacePickData = getPickData(group, point);
				if (surfacePickData != null) {
					double tempDistance = surfacePickData.pickedPointDistance;
					if ((tempDistance < shapeDistance)
							|| !initializedShapes) {
						initializedShapes = true;
						shapePoint = surfacePickData.pickedPoint;
						shapeDistance = tempDistance;
						selectedShape = ss;
					}
				}
			}
		}

		Marker marker;
		// Markers and, in the next loop, cut-plane points share one nearest-hit search, so
		// selectedMarker is whichever of them is closest. The initialized flag lets the first hit
		// replace the starting distance of 0.
		Iterator<Marker> markersIt = allMarkers.values().iterator();
		while (markersIt.hasNext()) {
			marker = markersIt.next();
			BranchGroup group = marker.getBranchGroup();
			PickData surfacePickData = getPickData(group, point);
			if (surfacePickData != null) {
				double tempDistance = surfacePickData.pickedPointDistance;
				if ((tempDistance < markerDistance) || !initializedMarkers) {
					initializedMarkers = true;
					markerDistance = tempDistance;
					selectedMarker = marker;
				}
			}
		}
		
		MarkerLine ml;
		Iterator<MarkerLine> linesIt = allMarkerLines.values().iterator();
		while (linesIt.hasNext()) {
			ml = linesIt.next();
			Marker cutPlanePoint = ml.getCutPlanePoint();
			if (cutPlanePoint == null) {
				continue;
			}
			
			BranchGroup group = cutPlanePoint.getBranchGroup();
			PickData surfacePickData = getPickData(group, point);
			if (surfacePickData != null) {
				double tempDistance = surfacePickData.pickedPointDistance;
				if ((tempDistance < markerDistance) || !initializedMarkers) {
					initializedMarkers = true;
					markerDistance = tempDistance;
					selectedMarker = cutPlanePoint;
				}
			}
		}

		axialP1.set(activePlaneVertsAxial[0], activePlaneVertsAxial[1],
				activePlaneVertsAxial[2]);
		axialP2.set(activePlaneVertsAxial[3], activePlaneVertsAxial[4],
				activePlaneVertsAxial[5]);
		axialP3.set(activePlaneVertsAxial[6], activePlaneVertsAxial[7],
				activePlaneVertsAxial[8]);

		p3p1Vec.set(axialP3.x - axialP1.x, axialP3.y - axialP1.y, axialP3.z
				- axialP1.z);
		p3p2Vec.set(axialP3.x - axialP2.x, axialP3.y - axialP2.y, axialP3.z
				- axialP2.z);
		crossVec.cross(p3p1Vec, p3p2Vec);
		crossVec.normalize();

		if (surfacePoint != null) {
			// p3p1Vec is reused as the point-to-plane vector; this is only valid because crossVec
			// has already been computed from it.
			Vector3d pointToPlane = p3p1Vec;
			pointToPlane.set(surfacePoint.x - axialP1.x, surfacePoint.y
					- axialP1.y, surfacePoint.z - axialP1.z);
			// Bit 4 of pickedOctant flips which side of the axial plane counts as clipped; bits 2
			// and 1 do the same for coronal and sagittal below.
			if ((pickedOctant & 4) != 0) {
				isClippedAxial = pointToPlane.dot(crossVec) < 0;
			} else {
				isClippedAxial = pointToPlane.dot(crossVec) > 0;
			}
		} else {
			// With no surface hit, every plane counts as clipped, so a cut plane can still be
			// picked through empty space.
			isClippedAxial = true;
		}

		PickData axialPickData = getPickData(planesGroupAxial, point);
		if (axialPickData != null) {
			axialPoint = axialPickData.pickedPoint;
			axialDistance = axialPickData.pickedPointDistance;
		}

		coronalP1.set(activePlaneVertsCoronal[0], activePlaneVertsCoronal[1],
				activePlaneVertsCoronal[2]);
		coronalP2.set(activePlaneVertsCoronal[3], activePlaneVertsCoronal[4],
				activePlaneVertsCoronal[5]);
		coronalP3.set(activePlaneVertsCoronal[6], activePlaneVertsCoronal[7],
				activePlaneVertsCoronal[8]);

		p3p1Vec.set(coronalP3.x - coronalP1.x, coronalP3.y - coronalP1.y,
				coronalP3.z - coronalP1.z);
		p3p2Vec.set(coronalP3.x - coronalP2.x, coronalP3.y - coronalP2.y,
				coronalP3.z - coronalP2.z);
		crossVec.cross(p3p1Vec, p3p2Vec);
		crossVec.normalize();

		if (surfacePoint != null) {
			Vector3d pointToPlane = p3p1Vec;
			pointToPlane.set(surfacePoint.x - coronalP1.x, surfacePoint.y
					- coronalP1.y, surfacePoint.z - coronalP1.z);
			if ((pickedOctant & 2) != 0) {
				isClippedCoronal = pointToPlane.dot(crossVec) < 0;
			} else {
				isClippedCoronal = pointToPlane.dot(crossVec) > 0;
			}
		} else {
			isClippedCoronal = true;
		}

		PickData coronalPickData = getPickData(planesGroupCoronal, point);
		if (coronalPickData != null) {
			coronalPoint = coronalPickData.pickedPoint;
			coronalDistance = coronalPickData.pickedPointDistance;
		}

		sagittalP1.set(activePlaneVertsSagittal[0],
				activePlaneVertsSagittal[1], activePlaneVertsSagittal[2]);
		sagittalP2.set(activePlaneVertsSagittal[3],
				activePlaneVertsSagittal[4], activePlaneVertsSagittal[5]);
		sagittalP3.set(activePlaneVertsSagittal[6],
				activePlaneVertsSagittal[7], activePlaneVertsSagittal[8]);

		p3p1Vec.set(sagittalP3.x - sagittalP1.x, sagittalP3.y - sagittalP1.y,
				sagittalP3.z - sagittalP1.z);
		p3p2Vec.set(sagittalP3.x - sagittalP2.x, sagittalP3.y - sagittalP2.y,
				sagittalP3.z - sagittalP2.z);
		crossVec.cross(p3p1Vec, p3p2Vec);
		crossVec.normalize();

		if (surfacePoint != null) {
			Vector3d pointToPlane = p3p1Vec;
			pointToPlane.set(surfacePoint.x - sagittalP1.x, surfacePoint.y
					- sagittalP1.y, surfacePoint.z - sagittalP1.z);
			if ((pickedOctant & 1) != 0) {
				isClippedSagittal = pointToPlane.dot(crossVec) < 0;
			} else {
				isClippedSagittal = pointToPlane.dot(crossVec) > 0;
			}
		} else {
			isClippedSagittal = true;
		}

		PickData sagittalPickData = getPickData(planesGroupSagittal, point);
		if (sagittalPickData != null) {
			sagittalPoint = sagittalPickData.pickedPoint;
			sagittalDistance = sagittalPickData.pickedPointDistance;
		}

		boolean validAxial = false, validCoronal = false, validSagittal = false;
		boolean validSurface = (surfacePoint != null);
		boolean validShape = (shapePoint != null);

		// A cut-plane hit is only considered when the surface point lies on the clipped side of
		// every active plane; otherwise the surface itself stays the candidate.
		if (isClippedAxial || isClippedCoronal || isClippedSagittal) {
			if (isUsingAxialCutPlane && isUsingCoronalCutPlane
					&& isUsingSagittalCutPlane) {
				if (isClippedAxial && isClippedCoronal && isClippedSagittal) {
					validAxial = (axialPoint != null);
					validCoronal = (coronalPoint != null);
					validSagittal = (sagittalPoint != null);
					validSurface = false;
				}
			} else if (isUsingAxialCutPlane && isUsingCoronalCutPlane) {
				if (isClippedAxial && isClippedCoronal) {
					validAxial = (axialPoint != null);
					validCoronal = (coronalPoint != null);
					validSurface = false;
				}
			} else if (isUsingAxialCutPlane && isUsingSagittalCutPlane) {
				if (isClippedAxial && isClippedSagittal) {
					validAxial = (axialPoint != null);
					validSagittal = (sagittalPoint != null);
					validSurface = false;
				}
			} else if (isUsingCoronalCutPlane && isUsingSagittalCutPlane) {
				if (isClippedCoronal && isClippedSagittal) {
					validCoronal = (coronalPoint != null);
					validSagittal = (sagittalPoint != null);
					validSurface = false;
				}
			} else if (isUsingAxialCutPlane) {
				if (isClippedAxial) {
					validAxial = (axialPoint != null);
					validSurface = false;
				}
			} else if (isUsingCoronalCutPlane) {
				if (isClippedCoronal) {
					validCoronal = (coronalPoint != null);
					validSurface = false;
				}
			} else if (isUsingSagittalCutPlane) {
				if (isClippedSagittal) {
					validSagittal = (sagittalPoint != null);
					validSurface = false;
				}
			}

			if (validAxial) {
				Coordinate axialLoc = new Coordinate(Math.round((axialPoint.x
						- xHalf) / -xSize), Math.round((axialPoint.y + yHalf)
						/ ySize), Math.round((axialPoint.z - zHalf) / -zSize));
				double value = viewer.getVolume().getVoxelValueAtIndex(
						axialLoc.xInt, axialLoc.yInt, axialLoc.zInt,
						viewer.isIndexTransformMode());
				double min = viewer.getScreenSliceMin();
				// Plane hits on voxels at or below the slice display minimum are treated as
				// see-through and rejected.
				if (value <= min) {
					validAxial = false;
				}
			}

			if (validCoronal) {
				Coordinate coronalLoc = new Coordinate(Math
						.round((coronalPoint.x - xHalf) / -xSize), Math
						.round((coronalPoint.y + yHalf) / ySize), Math
						.round((coronalPoint.z - zHalf) / -zSize));
				double value = viewer.getVolume().getVoxelValueAtIndex(
						coronalLoc.xInt, coronalLoc.yInt, coronalLoc.zInt,
						viewer.isIndexTransformMode());
				double min = viewer.getScreenSliceMin();
				if (value <= min) {
					validCoronal = false;
				}
			}

			if (validSagittal) {
				Coordinate sagittalLoc = new Coordinate(Math
						.round((sagittalPoint.x - xHalf) / -xSize), Math
						.round((sagittalPoint.y + yHalf) / ySize), Math
						.round((sagittalPoint.z - zHalf) / -zSize));
				double value = viewer.getVolume().getVoxelValueAtIndex(
						sagittalLoc.xInt, sagittalLoc.yInt, sagittalLoc.zInt,
						viewer.isIndexTransformMode());
				double min = viewer.getScreenSliceMin();
				if (value <= min) {
					validSagittal = false;
				}
			}

			// Only the nearest plane survives. On equal distances sagittal wins over the others,
			// and coronal wins over axial.
			if (validAxial && validCoronal && validSagittal) {
				if ((axialDistance < coronalDistance)
						&& (axialDistance < sagittalDistance)) {
					validSagittal = validCoronal = false;
				} else if ((coronalDistance < axialDistance)
						&& (coronalDistance < sagittalDistance)) {
					validSagittal = validAxial = false;
				} else {
					validCoronal = validAxial = false;
				}
			} else if (validAxial && validCoronal) {
				if (axialDistance < coronalDistance) {
					validCoronal = false;
				} else {
					validAxial = false;
				}
			} else if (validAxial && validSagittal) {
				if (axialDistance < sagittalDistance) {
					validSagittal = false;
				} else {
					validAxial = false;
				}
			} else if (validCoronal && validSagittal) {
				if (coronalDistance < sagittalDistance) {
					validSagittal = false;
				} else {
					validCoronal = false;
				}
			}

		}

		// A shape hit that is strictly nearer than any remaining candidate removes that candidate.
		if (validShape) {
			if (validAxial) {
				if (shapeDistance < axialDistance) {
					validAxial = false;
				}
			}
			if (validCoronal) {
				if (shapeDistance < coronalDistance) {
					validCoronal = false;
				}
			}
			if (validSagittal) {
				if (shapeDistance < sagittalDistance) {
					validSagittal = false;
				}
			}
			if (validSurface) {
				if (shapeDistance < surfaceDistance) {
					validSurface = false;
				}
			}
		}

		Point3d finalPoint = null;

		// The order here only matters for the plane hits, since at most one plane is left valid;
		// shapes are used only when nothing else is.
		if (validAxial) {
			finalPoint = axialPoint;
		} else if (validCoronal) {
			finalPoint = coronalPoint;
		} else if (validSagittal) {
			finalPoint = sagittalPoint;
		} else if (validSurface) {
			finalPoint = surfacePoint;
		} else if (validShape) {
			finalPoint = shapePoint;
		}

		// The user transform is applied only to surface hits, and it changes finalPoint in place.
		if (validSurface && getUserTransform() != null) {
			getUserTransform().transform(finalPoint);
		}

		// With editPoint true (used while dragging or hovering), this method only returns the
		// point and has no side effects.
		if (!editPoint) {
			// Adding on top of an existing marker grabs it for dragging instead of creating a new
			// one; grabPoint is a copy, so it keeps the start position.
			if (addPoint && selectedMarker != null) {
				grabbedMarker = selectedMarker;
				grabPoint = new Point3d(grabbedMarker.getPoint());
			} else if (finalPoint != null) {
				Coordinate current = convertPointToCoordinate(finalPoint, true);

				if (addPoint) {
					marker = addMarker(current, viewer.getMangoExecutive()
							.getToolBox().getROIColor(), null, userTransform,
							validSurface || validShape);
					// Markers placed on a cut plane are not flagged as from the surface, even if
					// the surface was also hit.
					if (!validAxial && !validCoronal && !validSagittal) {
						if (validSurface) {
							marker.setFromSurface(true);
						} else if (validShape) {
							marker.setFromSurface(true);
							marker.setSurfaceShape(selectedShape);
						}
					}
					addROIPointInSliceViewer(marker);
				} else {
					Coordinate imageOrigin = viewer.getOrigin();
					// For a non-zero coordinate type, indices are turned into distances from the
					// image origin; y and z are measured origin minus current, so their sign is
					// reversed relative to x.
					if (imageOrigin != null
							&& viewer.getMangoExecutive().getToolBox()
									.getCoordinateType() != 0) {
						current.setValues((current.xInt - imageOrigin.xInt)
								* xSize, (imageOrigin.yInt - current.yInt)
								* ySize, (imageOrigin.zInt - current.zInt)
								* zSize);
					}

					if (viewer.getMangoExecutive().getToolBox()
							.getCurrentAtlas() != null) {
						currentLabels = viewer.getMangoExecutive().getToolBox()
								.getCurrentAtlas().getLabel(current.xDbl,
										current.yDbl, current.zDbl);
					} else {
						currentLabels = null;
					}

					viewer.getMangoExecutive().getToolBox()
							.formatAtlasLabels(currentLabels);
					viewer.getMangoExecutive().getToolBox()
							.formatLabels(current.xDbl, current.yDbl,
									current.zDbl);
				}
			}
		}

		return finalPoint;
	}

	public Coordinate convertPointToCoordinate(Point3d point) {
		return convertPointToCoordinate(point, false);
	}

	/**
	 * Maps a scene point to voxel indices; x and z are negated about their half-extent and y is
	 * shifted up by yHalf. Example: xHalf 128, xSize 1, point.x 28 gives (28 - 128) / -1 = 100.
	 * With round false the fractional index is kept.
	 */
	public Coordinate convertPointToCoordinate(Point3d point, boolean round) {
		if (round) {
			return new Coordinate(Math.round((point.x - xHalf) / -xSize),
					Math.round((point.y + yHalf) / ySize),
					Math.round((point.z - zHalf) / -zSize));
		} else {
			return new Coordinate((point.x - xHalf) / -xSize,
					(point.y + yHalf) / ySize, (point.z - zHalf) / -zSize);
		}
	}
}
