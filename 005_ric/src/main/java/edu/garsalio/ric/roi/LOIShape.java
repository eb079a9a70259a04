/*
 * Holds a user-drawn polyline on one image slice as integer vertices and turns it into pixel
 * samples, lengths, hit tests and edits. Most geometric work rasterizes each segment between
 * consecutive vertices by stepping one pixel along its longer axis and rounding the other axis;
 * getStats, intersects, editLineAt, populate and calculateAllPoints each repeat that walk.
 * getStats and getLabel map the 2-D vertices into 3-D volume indices through sliceDirection and
 * sliceNum, and they read values through the LOIShapeUser, which many edits also notify via
 * shapeChanged. getPathIterator hands a snapshot of the vertices, the display flags and the two
 * label lists to a LOIPathIterator. drawLabels later paints those lists with the Graphics2D passed
 * to setGraphics, so setGraphics must come first.
 */
package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;

/**
 * LOIShape is a Shape that can be placed on an image by the user. This class is
 * used to create lines of intensity (LOI) across a given image so a user can
 * view a series of data points.
 * 
 */
public class LOIShape implements Line, Shape {

	/**
	 * Vertices of the path in drawing order, in slice pixel coordinates. getPoints returns this
	 * live vector, so callers that edit it change the shape directly. Closure is recorded by the
	 * closed flag, and the edge from the last vertex back to the first is implied.
	 */
	private final Vector<Point> points = new Vector<Point>();
	/**
	 * Last position passed to editLineAt, kept in a field and overwritten on each call.
	 */
	private final Point touchPoint = new Point();
	/**
	 * Shared output buffer of calculateAllPoints and calculateAllPointsMM. Both clear, refill and
	 * return this same vector, so a result a caller still holds changes on the next call to either
	 * method.
	 */
	private final Vector<Point2D> allPoints = new Vector<Point2D>();
	/**
	 * getPathIterator clears both label lists and hands them to each new LOIPathIterator;
	 * drawLabels paints whatever they then hold.
	 */
	private final Vector<LOIPathLabel> lengthLabels = new Vector<LOIPathLabel>();
	private final Vector<LOIPathLabel> angleLabels = new Vector<LOIPathLabel>();
	/**
	 * sliceDirection picks how the 2-D vertices map into volume indices: 0 gives x,y on slice z; 1
	 * gives x,z on slice y; any other value gives y,z on slice x. color indexes
	 * ROIManager.roiColors in drawLabels.
	 */
	private int sliceNum, color, sliceDirection;
	/**
	 * Link to another shape, so shapes can form a singly linked chain through getNext and setNext;
	 * copies start unlinked.
	 */
	private LOIShape next;
	private LOIShapeUser user;
	private final static Font font = new Font("Arial", Font.BOLD, 12);

	private boolean closed, selected, isPOI, isSpecial, isImmutable,
			isPermanent, isHighlighted, showAngle, showLength;
	/**
	 * Scratch coordinate that getStats reuses for every world-mode sample instead of allocating
	 * one per sample.
	 */
	private final Coordinate coor = new Coordinate();
	private Color specialColor = null;
	private Stroke specialStroke = null;

	private Graphics2D g2d;

	/**
	 * Static, so setHighlightColor changes the highlight for every LOIShape at once.
	 */
	private static Color highlightColor = new Color(0xD9D919);

	private final static DisplayNumberFormatter formatter = new DisplayNumberFormatter();

	/**
	 * Creates a new LOIShape
	 * 
	 * @param it
	 *            a PathIterator that lays out the boundary of this LOIShape
	 * @param aSliceNum
	 *            the slice number that the LOIShape is displayed on
	 * @param aColor
	 *            the color used when displaying the LOIShape
	 * @param aUser
	 *            the LOIShapeUser that manages this shape; contains a reference
	 *            to the volume viewing information
	 */
	public LOIShape(PathIterator it, int aSliceNum, int aColor,
			LOIShapeUser aUser) {
		// The user is assigned before setPath because setPath ends in decimate, which calls
		// user.shapeChanged(this) on the new shape.
		sliceNum = aSliceNum;
		color = aColor;
		user = aUser;
		setPath(it);
	}

	/**
	 * Creates a copy of the LOIShape.
	 * 
	 * @param aLOI
	 *            the LOIShape to clone
	 */
	protected LOIShape(LOIShape aLOI) {
		// Each vertex is cloned, so the copy and the source can be edited independently. Special
		// color and stroke, highlight, permanent and special state, label switches and the
		// graphics context are not copied and keep their defaults.
		int size = aLOI.points.size();
		for (int ctr = 0; ctr < size; ctr++) {
			points.add((Point) aLOI.points.elementAt(ctr).clone());
		}
		sliceNum = aLOI.sliceNum;
		sliceDirection = aLOI.sliceDirection;
		color = aLOI.color;
		isPOI = aLOI.isPOI;
		user = aLOI.user;
		closed = aLOI.closed;
		isImmutable = aLOI.isImmutable;
		// A copy always starts unselected and outside any chain.
		selected = false;
		next = null;
	}

	/**
	 * Creates a version of the given LOIShape and changes the shape to fit
	 * within the bounds of the image being processed
	 * 
	 * @param aLOI
	 *            the original LOIShape
	 * @param ratioX
	 *            the X dimension ratio for fitting the LOIShape within a
	 *            different sized image
	 * @param ratioY
	 *            the Y dimension ratio for fitting the LOIShape within a
	 *            different sized image
	 */
	public LOIShape(LOIShape aLOI, double ratioX, double ratioY) {
		int size = aLOI.points.size();
		for (int ctr = 0; ctr < size; ctr++) {
			Point aPoint = (Point) aLOI.points.elementAt(ctr).clone();
			// Compound assignment casts the scaled double back to int, truncating toward zero: x =
			// 7 with ratioX = 0.5 becomes 3.
			aPoint.x *= ratioX;
			aPoint.y *= ratioY;
			points.add(aPoint);
		}
		sliceNum = aLOI.sliceNum;
		sliceDirection = aLOI.sliceDirection;
		color = aLOI.color;
		isPOI = aLOI.isPOI;
		user = aLOI.user;
		closed = aLOI.closed;
		isImmutable = aLOI.isImmutable;
		selected = false;
		next = null;
	}

	/**
	 * Get the statistics of the LOI at the first time point
	 * 
	 * @return the statistics of the LOI at the first time point
	 */
	public Analysis getStats() {
		return getStats(0);
	}

	/**
	 * Get the statistics of the LOI at the given time point
	 * 
	 * @param timepoint
	 *            the timepoint 4D volumes to use when calculating stats
	 * @return the statistics from the LOI for the given time point
	 */
	public Analysis getStats(int timepoint) {
		// Samples the volume at each raster pixel along the path the iterator yields. The pass
		// reads the first vertex, then each segment's interior pixels and its end vertex, and
		// accumulates sum, sum of squares, min, max and count as it goes.
		PathIterator it = null;
		// The mode flags and voxel sizes are read once, so they stay fixed for the whole walk.
		boolean isWorldMode = user.isWorldMode();
		boolean isIndexTransformMode = user.isCurrentIndexTransformMode();
		boolean isWorldTransformMode = user.isCurrentWorldTransformMode();
		Volume volume = user.getCurrentVolume();
		// In index mode the voxel sizes turn the first vertex's indices into a millimetre position
		// for getVoxelValueAtMM.
		VoxelDimensions vd = user.getBaseVolume().getVoxelDimensions();
		double xSize = vd.getXSize();
		double ySize = vd.getYSize();
		double zSize = vd.getZSize();

		double segment[] = new double[4];
		Point destination = new Point(), previous = new Point(), current = new Point();
		int ctrX, ctrY, ctrZ = ctrX = ctrY = 0, distanceX, distanceY;
		double slopeX, slopeY, sum = 0, mean = 0, min = 0, max = 0, stdev = 0, sumSquared = 0, currentValue = 0;
		int numPoints = 0;
		int incrementX, incrementY, slice = sliceNum;
		try {
			// Creating the iterator also empties lengthLabels and angleLabels (see
			// getPathIterator).
			it = getPathIterator(null);
			// The first segment supplies the starting vertex, which is sampled once here. The loop
			// below starts at the next segment, so each later vertex is sampled as a segment end.
			it.currentSegment(segment);
			previous.setLocation((int) segment[0], (int) segment[1]);
			it.next();
			current.setLocation(previous);
			// Slice-to-volume mapping shared by every sample below: with direction 1, slice 12 and
			// vertex (30, 40), the index is (30, 12, 40).
			if (sliceDirection == 0) {
				ctrX = current.x;
				ctrY = current.y;
				ctrZ = slice;
			} else if (sliceDirection == 1) {
				ctrX = current.x;
				ctrY = slice;
				ctrZ = current.y;
			} else {
				ctrX = slice;
				ctrY = current.x;
				ctrZ = current.y;
			}
			// World mode converts the index to world coordinates through the user and samples
			// there; the boolean selects the world-transform variant.
			if (isWorldMode) {
				coor.setValues(ctrX, ctrY, ctrZ);
				user.convertIndexToWorldCoordinate(coor);
				if (isWorldTransformMode)
					currentValue = volume.getVoxelValueAtCoordinate(coor.xDbl,
							coor.yDbl, coor.zDbl, timepoint, true);
				else
					currentValue = volume.getVoxelValueAtCoordinate(coor.xDbl,
							coor.yDbl, coor.zDbl, timepoint, false);
			} else {
				if (isIndexTransformMode) {
					currentValue = volume.getVoxelValueAtMM(ctrX * xSize, ctrY
							* ySize, ctrZ * zSize, timepoint, true, true);
				} else {
					currentValue = volume.getVoxelValueAtMM(ctrX * xSize, ctrY
							* ySize, ctrZ * zSize, timepoint, false, true);
				}
			}
			sum += currentValue;
			// The first sample seeds both min and max, so the else-if updates later are enough:
			// once min <= max, a value below min cannot also exceed max.
			max = min = currentValue;
			sumSquared += currentValue * currentValue;
			numPoints++;
			while (!it.isDone()) {
				it.currentSegment(segment);
				destination.setLocation((int) segment[0], (int) segment[1]);
				// Rasterize the segment by stepping one pixel at a time along its longer axis. The
				// other axis is rounded by adding 0.5 before truncation.
				distanceX = Math.abs(destination.x - previous.x);
				distanceY = Math.abs(destination.y - previous.y);
				// if distanceY is 0, then slopeX doesn't matter
				slopeX = (distanceY == 0) ? 0 : (double) distanceX / distanceY;
				// if distanceX is 0, then slopeY doesn't matter
				slopeY = (distanceX == 0) ? 0 : (double) distanceY / distanceX;
				// A zero difference gets -1 here, which does no harm: that axis then has either no
				// steps or a zero slope.
				incrementX = ((destination.x - previous.x) > 0) ? 1 : -1;
				incrementY = ((destination.y - previous.y) > 0) ? 1 : -1;

				// Ties (|dx| == |dy|) take this branch with slope 1, giving a 45-degree diagonal.
				// ctr runs from 1 to distance-1, so only interior pixels are read. For (0,0) to
				// (5,2), slopeY is 0.4 and the samples are (1,0), (2,1), (3,1), (4,2).
				if ((distanceX > 0) && (distanceX >= distanceY)) {
					for (int ctr = 1; ctr < distanceX; ctr++) {
						current.setLocation(ctr * incrementX + previous.x,
								(int) (previous.y + ctr * slopeY * incrementY
										+ 0.5));
						if (sliceDirection == 0) {
							ctrX = current.x;
							ctrY = current.y;
							ctrZ = slice;
						} else if (sliceDirection == 1) {
							ctrX = current.x;
							ctrY = slice;
							ctrZ = current.y;
						} else {
							ctrX = slice;
							ctrY = current.x;
							ctrZ = current.y;
						}
						if (isWorldMode) {
							coor.setValues(ctrX, ctrY, ctrZ);
							user.convertIndexToWorldCoordinate(coor);
							if (isWorldTransformMode)
								currentValue = volume.getVoxelValueAtCoordinate(
										coor.xDbl, coor.yDbl, coor.zDbl,
										timepoint, true);
							else
								currentValue = volume.getVoxelValueAtCoordinate(
										coor.xDbl, coor.yDbl, coor.zDbl,
										timepoint, false);
						} else {
							if (isIndexTransformMode) {
								currentValue = volume.getVoxelValueAtIndex(ctrX,
										ctrY, ctrZ, timepoint, true);
							} else {
								currentValue = volume.getVoxelValueAtIndex(ctrX,
										ctrY, ctrZ, timepoint, false);
							}
						}
						sum += currentValue;
						if (currentValue < min)
							min = currentValue;
						else if (currentValue > max)
							max = currentValue;
						sumSquared += currentValue * currentValue;
						numPoints++;
					}
				} else if ((distanceY > 0) && (distanceY > distanceX)) {
					for (int ctr = 1; ctr < distanceY; ctr++) {
						current.setLocation((int) (previous.x + ctr * slopeX
								* incrementX + 0.5), ctr * incrementY
								+ previous.y);
						if (sliceDirection == 0) {
							ctrX = current.x;
							ctrY = current.y;
							ctrZ = slice;
						} else if (sliceDirection == 1) {
							ctrX = current.x;
							ctrY = slice;
							ctrZ = current.y;
						} else {
							ctrX = slice;
							ctrY = current.x;
							ctrZ = current.y;
						}
						if (isWorldMode) {
							coor.setValues(ctrX, ctrY, ctrZ);
							user.convertIndexToWorldCoordinate(coor);
							if (isWorldTransformMode)
								currentValue = volume.getVoxelValueAtCoordinate(
										coor.xDbl, coor.yDbl, coor.zDbl,
										timepoint, true);
							else
								currentValue = volume.getVoxelValueAtCoordinate(
										coor.xDbl, coor.yDbl, coor.zDbl,
										timepoint, false);
						} else {
							if (isIndexTransformMode)
								currentValue = volume.getVoxelValueAtIndex(ctrX,
										ctrY, ctrZ, timepoint, true);
							else
								currentValue = volume.getVoxelValueAtIndex(ctrX,
										ctrY, ctrZ, timepoint, false);
						}
						sum += currentValue;
						if (currentValue < min)
							min = currentValue;
						else if (currentValue > max)
							max = currentValue;
						sumSquared += currentValue * currentValue;
						numPoints++;
					}
				}
				// The destination is sampled here and becomes the next segment's start. Interior
				// loops begin at ctr = 1, so a shared vertex is read only once.
				current.setLocation(destination);
				if (sliceDirection == 0) {
					ctrX = current.x;
					ctrY = current.y;
					ctrZ = slice;
				} else if (sliceDirection == 1) {
					ctrX = current.x;
					ctrY = slice;
					ctrZ = current.y;
				} else {
					ctrX = slice;
					ctrY = current.x;
					ctrZ = current.y;
				}
				if (isWorldMode) {
					coor.setValues(ctrX, ctrY, ctrZ);
					user.convertIndexToWorldCoordinate(coor);
					if (isWorldTransformMode)
						currentValue = volume.getVoxelValueAtCoordinate(
								coor.xDbl, coor.yDbl, coor.zDbl, timepoint, true);
					else
						currentValue = volume.getVoxelValueAtCoordinate(
								coor.xDbl, coor.yDbl, coor.zDbl, timepoint,
								false);
				} else {
					if (isIndexTransformMode)
						currentValue = volume.getVoxelValueAtIndex(ctrX, ctrY,
								ctrZ, timepoint, true);
					else
						currentValue = volume.getVoxelValueAtIndex(ctrX, ctrY,
								ctrZ, timepoint, false);
				}
				sum += currentValue;
				if (currentValue < min)
					min = currentValue;
				else if (currentValue > max)
					max = currentValue;
				sumSquared += currentValue * currentValue;
				numPoints++;
				previous.setLocation(destination);
				it.next();
			}
			// mean stays 0 when nothing was sampled.
			if (numPoints > 0)
				mean = sum / numPoints;
			// Sample standard deviation from the running sums: sqrt((n·Σx² − (Σx)²) / (n(n−1))).
			// For values 2, 4 and 6: n = 3, Σx = 12, Σx² = 56, and (168 − 144) / 6 = 4, so stdev =
			// 2.
			stdev = Math.sqrt(((double) numPoints * sumSquared - Math.pow(sum,
					2))
					/ (numPoints * (numPoints - 1)));
		} catch (Exception ex) {
			// A failure while sampling is printed and swallowed. The result then carries the
			// partial sum, min, max and count gathered so far, with mean and stdev left at 0.
			System.err.println(ex.getMessage());
		}
		return new AnalysisImpl(mean, min, max, sum, stdev, numPoints);
	}

	/**
	 * The verbosity flag is ignored; both forms give the same text.
	 */
	public String getLabel(boolean isVerbose) {
		return getLabel();
	}

	public String getLabel() {
		// The label names the first vertex, mapped to volume indices by the same slice-direction
		// rule as getStats and converted to world coordinates in world mode. An empty path makes
		// firstElement throw.
		Coordinate aCoor = new Coordinate();
		boolean isWorldMode = user.isWorldMode();
		int xLoc, yLoc, zLoc;
		Point currentPoint = points.firstElement();
		if (sliceDirection == 0) {
			xLoc = currentPoint.x;
			yLoc = currentPoint.y;
			zLoc = sliceNum;
		} else if (sliceDirection == 1) {
			xLoc = currentPoint.x;
			yLoc = sliceNum;
			zLoc = currentPoint.y;
		} else {
			xLoc = sliceNum;
			yLoc = currentPoint.x;
			zLoc = currentPoint.y;
		}
		aCoor.setValues(xLoc, yLoc, zLoc);

		if (isWorldMode)
			user.convertIndexToWorldCoordinate(aCoor);
		return "Line (" + formatter.format(aCoor.xDbl) + ", "
				+ formatter.format(aCoor.yDbl) + ", "
				+ formatter.format(aCoor.zDbl) + ")";
	}

	public void setUser(LOIShapeUser aUser) {
		user = aUser;
	}

	/**
	 * Sets the special stroke that gets used
	 * 
	 * @param aStroke
	 *            the special stroke that gets used
	 */
	public void setSpecialStroke(Stroke aStroke) {
		specialStroke = aStroke;
	}

	/**
	 * 
	 * @return the special stroke that is used
	 */
	public Stroke getSpecialStroke() {
		return specialStroke;
	}

	/**
	 * Sets the special color that gets used
	 * 
	 * @param aColor
	 *            the special color that gets used
	 */
	public void setSpecialColor(Color aColor) {
		specialColor = aColor;
	}

	/**
	 * 
	 * @return the special color
	 */
	public Color getSpecialColor() {
		return specialColor;
	}

	/**
	 * Determines if the length of the LOI will be shown
	 * 
	 * @param bool
	 *            true if the length of the LOI will be shown
	 */
	public void setShowLength(boolean bool) {
		showLength = bool;
	}

	/**
	 * Determines if the LOI will show the angle the line has created on the
	 * image
	 * 
	 * @param bool
	 *            true if the LOI will show the angle the line has created on
	 *            the image
	 */
	public void setShowAngle(boolean bool) {
		showAngle = bool;
	}

	/**
	 * Sets the highlight color to use when displaying the LOI
	 * 
	 * @param aColor
	 *            the Color to highlight the LOI with
	 */
	public static void setHighlightColor(Color aColor) {
		highlightColor = aColor;
	}

	/**
	 * 
	 * @return the Color that is used when Highlighting a LOI
	 */
	public static Color getHighlightColor() {
		return highlightColor;
	}

	/**
	 * Moves the first vertex in place to the given point, leaves the other vertices untouched, and
	 * notifies the user.
	 */
	public void updatePOI(Point aPoint) {
		points.elementAt(0).setLocation(aPoint);
		if (user != null)
			user.shapeChanged(this);
	}

	/**
	 * Connect two LOIShapes
	 * 
	 * @param connectingShape
	 *            the second LOIShape to connect to this one
	 * @param connectionPoint
	 *            the point on this LOIShape that is used for connecting
	 */
	public void connect(LOIShape connectingShape, Point connectionPoint) {
		// Only an open shape can grow. A closed one is left unchanged, but the user is still
		// notified.
		if (!closed) {
			double segment[] = new double[4];
			// Joining at the end point appends the other shape's vertices in order. Its first
			// vertex is skipped by the initial it.next(), and vertices that repeat the previous
			// pixel are dropped.
			if (connectionPoint.equals(getEndPoint())) {
				int lastSegX = getEndPoint().x, lastSegY = getEndPoint().y, currentSegX, currentSegY;
				PathIterator it = connectingShape.getPathIterator(null);
				it.next();
				while (!it.isDone()) {
					it.currentSegment(segment);
					currentSegX = (int) segment[0];
					currentSegY = (int) segment[1];
					if ((lastSegX != currentSegX) || (lastSegY != currentSegY)) {
						points.add(new Point(currentSegX, currentSegY));
					}
					lastSegX = currentSegX;
					lastSegY = currentSegY;
					it.next();
				}
				// ends closer than this distance close the shape
				if (points.lastElement().distance(points.firstElement()) < 4.0) {
					closed = true;
				}
			} else if (connectionPoint.equals(getStartPoint())) {
				// Joining at the start inserts each vertex at index 0, so the other path lands
				// reversed in front of this one. A path P0, P1, P2, P3 joined to start A gives P3,
				// P2, P1, A, and so on, with P0 skipped.
				int lastSegX = getStartPoint().x, lastSegY = getStartPoint().y, currentSegX, currentSegY;
				PathIterator it = connectingShape.getPathIterator(null);
				it.next();
				while (!it.isDone()) {
					it.currentSegment(segment);
					currentSegX = (int) segment[0];
					currentSegY = (int) segment[1];
					if ((lastSegX != currentSegX) || (lastSegY != currentSegY)) {
						points.insertElementAt(
								new Point(currentSegX, currentSegY), 0);
					}
					lastSegX = currentSegX;
					lastSegY = currentSegY;
					it.next();
				}
				if (points.lastElement().distance(points.firstElement()) < 4.0) {
					closed = true;
				}
			}
			// decimate removes collinear and duplicate vertices created by the join and notifies
			// the user itself, so on this path the user hears of the change twice.
			decimate();
		}
		if (user != null)
			user.shapeChanged(this);
	}

	/**
	 * Sets the LOI path from the PathIterator passed in
	 * 
	 * @param it
	 *            the PathIterator used to set this LOIShape's path
	 */
	public void setPath(PathIterator it) {
		// All vertices are replaced, and the shape is reopened before the new path is read.
		points.clear();
		closed = false;
		boolean close;
		// Six slots are needed because currentSegment may write up to three coordinate pairs. Only
		// the first pair is used, so a curve segment contributes only its first point.
		double segment[] = new double[6];
		// The last-seen pixel starts at (-1, -1), and consecutive vertices that truncate to the
		// same pixel are stored once.
		int lastSegY = -1, lastSegX = lastSegY, currentSegY = lastSegX, currentSegX = currentSegY;
		// A SEG_CLOSE marks the shape closed and stops reading, so any segments after it are
		// ignored.
		while (!it.isDone() && !closed) {
			close = (it.currentSegment(segment) == PathIterator.SEG_CLOSE);
			currentSegX = (int) segment[0];
			currentSegY = (int) segment[1];
			if (close) {
				closed = true;
			} else {
				if ((lastSegX != currentSegX) || (lastSegY != currentSegY)) {
					points.add(new Point(currentSegX, currentSegY));
				}
			}
			lastSegX = currentSegX;
			lastSegY = currentSegY;
			it.next();
		}
		decimate();
	}

	/**
	 * Translates the LOIShape
	 * 
	 * @param transX
	 *            the translated X
	 * @param transY
	 *            the translated Y
	 */
	public void translate(int transX, int transY) {
		// Moves every vertex in place; it does not call user.shapeChanged.
		Enumeration<Point> en = points.elements();
		Point aPoint;
		while (en.hasMoreElements()) {
			aPoint = en.nextElement();
			aPoint.setLocation(aPoint.x + transX, aPoint.y + transY);
		}
	}

	/**
	 * Decimate this Shape by removing points that lie on a straight line
	 * between their neighbours and removing duplicate points
	 */
	public void decimate() {
		// Two passes. The first drops any vertex whose incoming and outgoing segments have equal
		// slope. The second drops a vertex equal to its neighbour, wrapping from the last vertex
		// to the first.
		double slope = 0;
		double previousSlope = 0;
		boolean slopeInitialized = false;
		Point currentPoint = null;
		Point previousPoint = null;
		// For a closed shape the walk is seeded with the slope of the last edge, so the first
		// vertex is tested against the wrap-around. This needs at least two vertices.
		if (closed) {
			previousPoint = points.elementAt(points.size() - 1);
			Point previousPreviousPoint = points.elementAt(points.size() - 2);
			previousSlope = (double) (previousPoint.y - previousPreviousPoint.y)
					/ (previousPoint.x - previousPreviousPoint.x);
		}
		for (int ctr = 0; ctr < points.size(); ctr++) {
			currentPoint = points.elementAt(ctr);
			if (previousPoint != null) {
				// Slopes are plain dy/dx doubles. A vertical segment gives an infinity, so two
				// vertical runs in the same direction compare equal. A repeated vertex gives 0/0 =
				// NaN, which never matches.
				slope = (double) (currentPoint.y - previousPoint.y)
						/ (currentPoint.x - previousPoint.x);
				// The very first slope only seeds previousSlope; a vertex can be removed only once
				// a slope on each side of it is known.
				if (slopeInitialized) {
					if (slope == previousSlope) {
						// Removing previousPoint shifts the list left, so ctr steps back to keep
						// currentPoint's index. The merged segment keeps the same slope, so (0,0),
						// (1,1), (2,2), (3,3) collapses to (0,0), (3,3).
						points.remove(previousPoint);
						ctr--;
					}
				} else {
					slopeInitialized = true;
				}
			}
			previousPoint = currentPoint;
			previousSlope = slope;
		}
		// Closed shapes re-check the first two vertices against the wrap-around edge, so a
		// straight run through the seam collapses too.
		if (closed) {
			for (int ctr = 0; ctr < 2; ctr++) {
				currentPoint = points.elementAt(ctr);
				slope = (double) (currentPoint.y - previousPoint.y)
						/ (currentPoint.x - previousPoint.x);
				if (slope == previousSlope) {
					points.remove(previousPoint);
					ctr--;
				}
				previousPoint = currentPoint;
				previousSlope = slope;
			}
		}

		// Vector.remove(Object) drops the first equal element, so one copy of each adjacent equal
		// pair goes. With more than two vertices the comparison wraps, so a last vertex equal to
		// the first also loses one of the pair.
		int pointsSize = points.size();
		if (pointsSize > 2) {
			previousPoint = points.elementAt(points.size() - 1);
			for (int ctr = 0; ctr < points.size(); ctr++) {
				currentPoint = points.elementAt(ctr);
				if ((previousPoint.x == currentPoint.x)
						&& (previousPoint.y == currentPoint.y)) {
					points.remove(previousPoint);
					ctr--;
				}
				previousPoint = currentPoint;
			}
		} else {
			// Two equal vertices leave a single point.
			if (pointsSize == 2) {
				previousPoint = points.elementAt(0);
				currentPoint = points.elementAt(1);
				if ((previousPoint.x == currentPoint.x)
						&& (previousPoint.y == currentPoint.y)) {
					points.remove(previousPoint);
				}
			}
		}
		if (user != null)
			user.shapeChanged(this);
	}

	/**
	 * Smooth the right angles of the current LOIShape
	 */
	public void smoothRightAngles() {
		// Cuts the corner off single-pixel stair steps. Where a horizontal and a vertical segment
		// meet and either is one pixel long, the corner vertex is removed. For (0,0), (1,0),
		// (1,1), the slopes are 0 then infinity and the first edge has length 1, so (1,0) goes and
		// the diagonal remains.
		Point twoBack = null, oneBack = null, currentPoint = null;
		double previousSlope = 0;
		double slope = 0;
		boolean removed = false;
		int size = points.size();

		// For a closed shape the last two vertices seed the neighbours, so the corner test also
		// runs at the seam.
		if (closed) {
			twoBack = points.elementAt(size - 2);
			oneBack = points.elementAt(size - 1);
		}
		for (int ctr = 0; ctr < points.size(); ctr++) {
			currentPoint = points.elementAt(ctr);
			removed = false;
			if (oneBack != null) {
				slope = (double) (currentPoint.y - oneBack.y)
						/ (currentPoint.x - oneBack.x);
				if (twoBack != null) {
					if ((((slope == 0) && Double.isInfinite(previousSlope))
							|| ((previousSlope == 0) && Double
									.isInfinite(slope)))
							&& (twoBack != null)
							&& ((Math.abs(twoBack.x - oneBack.x) + Math
									.abs(twoBack.y - oneBack.y) == 1) || (Math
									.abs(currentPoint.x - oneBack.x)
									+ Math.abs(currentPoint.y - oneBack.y) == 1))) {
						// indexOf locates currentPoint by equality, and the vertex just before it
						// is removed. The bounds check covers a failed lookup, where the index
						// would be -2.
						int index = points.indexOf(currentPoint) - 1;
						if ((index >= 0) && (index < points.size())) {
							points.remove(index);
							ctr--;
							removed = true;
							// A slope of 1 is neither 0 nor infinite, so the next step cannot see
							// a right angle through the vertex just removed.
							slope = 1;
						}
					}
				}
			}
			// After a removal twoBack stays on the vertex before the removed one, which is again
			// the predecessor of the new oneBack.
			if (!removed) {
				twoBack = oneBack;
			}
			oneBack = currentPoint;
			previousSlope = slope;
		}
	}

	/**
	 * Returns the live vector; changes made through it reach this shape directly and trigger no
	 * shapeChanged call.
	 */
	public Vector<Point> getPoints() {
		return points;
	}

	/**
	 * Each Point is cloned, so changes to the result never reach this shape.
	 */
	public Vector<Point> getPointsCopy() {
		Vector<Point> pointsCopy = new Vector<Point>();
		int size = points.size();
		for (int ctr = 0; ctr < size; ctr++) {
			pointsCopy.add((Point) points.elementAt(ctr).clone());
		}
		return pointsCopy;
	}

	/**
	 * Reopens a closed shape at breakPoint, dropping that vertex and starting the path right after
	 * it. A, B, C, D, E broken at C becomes D, E, A, B.
	 */
	public void breakClosedShape(Point breakPoint) {
		if (closed) {
			Vector<Point> pointsCopy = new Vector<Point>();
			int size = points.size();
			for (int ctr = 0; ctr < size; ctr++) {
				pointsCopy.add((Point) points.elementAt(ctr).clone());
			}

			// Removing one element leaves exactly size-1 slots, which the two loops below
			// overwrite in place from the snapshot.
			points.remove(points.firstElement());

			int ctr = 0;
			// The break point's index in the snapshot is found by equality.
			for (; (ctr < size) && !pointsCopy.elementAt(ctr).equals(breakPoint); ctr++) {
			}
			int ctr2 = 0;
			for (int pointsCtr = ctr + 1; pointsCtr < size; pointsCtr++) {
				points.elementAt(ctr2++).setLocation(
						pointsCopy.elementAt(pointsCtr));
			}
			for (int pointsCtr = 0; pointsCtr < ctr; pointsCtr++) {
				points.elementAt(ctr2++).setLocation(
						pointsCopy.elementAt(pointsCtr));
			}
		}
		// This runs for an open shape too, so the user is notified either way.
		closed = false;
		if (user != null)
			user.shapeChanged(this);
	}

	/**
	 * Smooth the current LOI
	 */
	public void smooth() {
		// Right-angle stair steps are removed first; size is read afterwards, so it matches the
		// shortened list.
		smoothRightAngles();
		// New positions go into a copy, so every average uses the original neighbours rather than
		// ones already smoothed.
		Vector<Point> pointsCopy = new Vector<Point>();
		int size = points.size();
		for (int ctr = 0; ctr < size; ctr++) {
			pointsCopy.add((Point) points.elementAt(ctr).clone());
		}
		Point current, oneBack = null, twoBack = null;
		int avgX, avgY;
		current = null;
		// Closed shapes seed the window with the last two vertices, so every vertex is averaged.
		// In an open shape the first and last vertices never sit in the middle of the window and
		// stay put.
		if (closed) {
			twoBack = points.elementAt(size - 2);
			oneBack = points.elementAt(size - 1);
		}
		for (int ctr = 0; ctr < size; ctr++) {
			current = points.elementAt(ctr);
			if ((twoBack != null) && (oneBack != null)) {
				// A 1-2-1 weighted average centred on oneBack: for (0,0), (4,0), (4,4), the middle
				// vertex moves to (round(12/4), round(4/4)) = (3, 1).
				avgX = (int) Math.round((twoBack.x + 2 * oneBack.x + current.x) / 4.0);
				avgY = (int) Math.round((twoBack.y + 2 * oneBack.y + current.y) / 4.0);
				pointsCopy.elementAt(points.indexOf(oneBack)).setLocation(
						avgX, avgY);
			}
			twoBack = oneBack;
			oneBack = current;
		}
		Point copyPoint = null;
		// Positions are written back into the existing Point objects, so references already handed
		// out by getPoints or editLineAt see the moved vertices.
		for (int ctr = 0; ctr < size; ctr++) {
			copyPoint = pointsCopy.elementAt(ctr);
			points.elementAt(ctr).setLocation(copyPoint);
		}
		if (user != null) {
			user.shapeChanged(this);
		}
	}

	/**
	 * Delegates to the copy constructor, so vertices are deep-copied but display state is not.
	 */
	@Override
	public LOIShape clone() {
		return new LOIShape(this);
	}

	public LOIShape getNext() {
		return next;
	}

	public void setNext(LOIShape aShape) {
		next = aShape;
	}

	public int getSliceNum() {
		return sliceNum;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Returns the live first vertex; an empty path makes elementAt(0) throw.
	 */
	public Point getStartPoint() {
		return points.elementAt(0);
	}

	public boolean isSpecial() {
		return isSpecial;
	}

	public boolean isHighlighted() {
		return isHighlighted;
	}

	public void setHighlighted(boolean bool) {
		isHighlighted = bool;
	}

	public boolean isImmutable() {
		return isImmutable;
	}

	public void setImmutable(boolean bool) {
		isImmutable = bool;
	}

	public boolean isPermanent() {
		return isPermanent;
	}

	public void setPermanent(boolean bool) {
		isPermanent = bool;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isPOI() {
		return isPOI;
	}

	public Point getEndPoint() {
		// A closed shape has no end point and yields null.
		if (closed) {
			return null;
		}
		return points.elementAt(points.size() - 1);
	}

	public void setSelectedState(boolean bool) {
		selected = bool;
	}

	public void toggleSelectedState() {
		selected = !selected;
	}

	protected void setSlice(int num) {
		sliceNum = num;
	}

	public void setSpecialState(boolean bool) {
		isSpecial = bool;
	}

	public void setSliceDirection(int val) {
		sliceDirection = val;
	}

	public int getSliceDirection() {
		return sliceDirection;
	}

	public void setColor(int aColor) {
		color = aColor;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getNumPoints() {
		return points.size();
	}

	/**
	 * @param xSize
	 *            size of the voxel in the x-direction
	 * @param ySize
	 *            size of the voxel in the y-direction
	 * @return the length of the line
	 */
	public double getLength(double xSize, double ySize) {
		// Sums the straight-line distances between consecutive vertices after scaling x and y by
		// the voxel sizes, plus the closing edge when the shape is closed. For (0,0), (3,0), (3,4)
		// with unit sizes, the open length is 3 + 4 = 7, and closing adds 5 for a total of 12.
		Enumeration<Point> en = points.elements();
		Point tempPoint = null;
		Point currentPoint = new Point(-1, -1);
		Point previousPoint = new Point(-1, -1);
		double distance = 0;
		while (en.hasMoreElements()) {
			tempPoint = en.nextElement();
			// Point.setLocation(double, double) rounds the scaled values to integers, so distances
			// are measured between rounded positions.
			currentPoint.setLocation(tempPoint.x * xSize, tempPoint.y * ySize);
			// (-1, -1) marks that there is no previous point yet, so the first vertex adds
			// nothing.
			if ((previousPoint.x != -1) || (previousPoint.y != -1)) {
				distance += currentPoint.distance(previousPoint);
			}
			previousPoint.setLocation(currentPoint);
		}
		if (closed) {
			tempPoint = points.firstElement();
			currentPoint.setLocation(tempPoint.x * xSize, tempPoint.y * ySize);
			tempPoint = points.lastElement();
			previousPoint.setLocation(tempPoint.x * xSize, tempPoint.y * ySize);
			distance += currentPoint.distance(previousPoint);
		}
		return distance;
	}

	/**
	 * Even-odd test: a ray is cast from (x, y) toward smaller y and the edges it crosses are
	 * counted. The vertex list is treated as a ring whether or not the shape is closed.
	 */
	public boolean contains(double x, double y) {
		int crossings = 0;
		int size = points.size();
		Point previous = null, current = null;
		boolean isIntersection;
		double slope = 0;

		previous = points.elementAt(size - 1);
		for (int ctr = 0; ctr < size; ctr++) {
			isIntersection = true;
			current = points.elementAt(ctr);

			// Edges with neither end above the point (smaller y) are skipped.
			if ((previous.y < y) || (current.y < y)) {
				// Half-open x spans, with one end <= x and the other > x, keep a vertex shared by
				// two edges from being counted twice.
				if ((previous.x <= x) && (current.x > x)) {
					// When the edge starts exactly at x, walk back to the nearest earlier vertex
					// off that column and count only if the path arrived from the left. A path
					// that touches x and turns back then counts zero times, and one that passes
					// through counts once.
					if (previous.x == x) {
						Point direction = previous;
						int dirIndex = ctr - 2;
						while (direction.x == x) {
							if (dirIndex < 0) {
								dirIndex = size - 1;
							}
							direction = points.elementAt(dirIndex);
							if (direction.x != x) {
								isIntersection = direction.x < previous.x;
							}
							dirIndex--;
						}
					}
					if (isIntersection) {
						// Edge height at column x: start from the end with smaller y and add
						// |slope| times the horizontal distance from that end. A height above the
						// point is a crossing.
						slope = Math.abs((double) (previous.y - current.y)
								/ (previous.x - current.x));
						int lowerY = (previous.y < current.y) ? previous.y
								: current.y;
						double xDiff = Math
								.abs((previous.y < current.y) ? previous.x - x
										: current.x - x);
						if (lowerY + slope * xDiff < y) {
							crossings++;
						}
					}
				} else if ((previous.x > x) && (current.x <= x)) {
					// Mirror case for an edge ending exactly at x: look ahead to the next vertex
					// off the column and count only if the path continues to the left.
					if (current.x == x) {
						Point direction = current;
						int dirIndex = ctr + 1;
						while (direction.x == x) {
							if (dirIndex >= size) {
								dirIndex = 0;
							}
							direction = points.elementAt(dirIndex);
							if (direction.x != x) {
								isIntersection = direction.x < current.x;
							}
							dirIndex++;
						}
					}
					if (isIntersection) {
						slope = Math.abs((double) (previous.y - current.y)
								/ (previous.x - current.x));
						int lowerY = (previous.y < current.y) ? previous.y
								: current.y;
						double xDiff = Math
								.abs((previous.y < current.y) ? previous.x - x
										: current.x - x);
						if (lowerY + slope * xDiff < y) {
							crossings++;
						}
					}
				}
			}
			previous = current;
		}
		return (crossings % 2 != 0);
	}

	public boolean contains(double x, double y, double w, double h) {
		return false;
	}

	public boolean contains(Rectangle2D r) {
		return false;
	}

	public boolean contains(Point2D p) {
		return contains(p.getX(), p.getY());
	}

	/**
	 * Integer bounding box of the vertices. Width and height add 1, so a single vertex yields a 1
	 * x 1 rectangle.
	 */
	public Rectangle getBounds() {
		int xMin, yMin, xMax, yMax;
		xMin = yMin = Integer.MAX_VALUE;
		xMax = yMax = 0;
		Enumeration<Point> en = points.elements();
		Point aPoint;
		while (en.hasMoreElements()) {
			aPoint = en.nextElement();
			if (yMin > aPoint.y) {
				yMin = aPoint.y;
			}
			if (yMax < aPoint.y) {
				yMax = aPoint.y;
			}
			if (xMin > aPoint.x) {
				xMin = aPoint.x;
			}
			if (xMax < aPoint.x) {
				xMax = aPoint.x;
			}
		}
		return new Rectangle(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
	}

	public ImageBounds getROIBounds(boolean is3D) {
		return getROIBounds();
	}

	/**
	 * Only the slice axis is pinned, matching the axis getStats fixes. sliceNum goes into the
	 * fifth and sixth arguments for direction 0, the third and fourth for 1, and the first two
	 * otherwise; every other argument is -1.
	 */
	public ImageBounds getROIBounds() {
		if (sliceDirection == 0) {
			return new ImageBounds(-1, -1, -1, -1, sliceNum, sliceNum);
		} else if (sliceDirection == 1) {
			return new ImageBounds(-1, -1, sliceNum, sliceNum, -1, -1);
		} else {
			return new ImageBounds(sliceNum, sliceNum, -1, -1, -1, -1);
		}
	}

	public PathIterator getPathIterator(AffineTransform at) {
		// The iterator gets an array snapshot of the vertex list, so later additions or removals
		// do not change a path already being iterated; the Point objects themselves are shared.
		Point[] copyPoints = new Point[points.size()];
		points.copyInto(copyPoints);
		// Both label lists are emptied on every call and passed to the new iterator. Any call
		// here, including those inside getStats and the calculateAllPoints methods, resets what
		// drawLabels will paint.
		lengthLabels.clear();
		angleLabels.clear();
		// Without a user, the iterator is told the shape is inactive and uses unit voxel sizes.
		if (user != null) {
			return new LOIPathIterator(copyPoints, at, closed, selected,
					isSpecial, isHighlighted, isImmutable, isPermanent,
					specialColor, specialStroke, user.isActive(true),
					user.getXSize(sliceDirection), user.getYSize(sliceDirection),
					showLength, showAngle, lengthLabels, angleLabels, g2d);
		}
		return new LOIPathIterator(copyPoints, at, closed, selected, isSpecial,
				isHighlighted, isImmutable, isPermanent, specialColor,
				specialStroke, false, 1, 1, showLength, showAngle, lengthLabels,
				angleLabels, g2d);
	}

	/**
	 * drawLabels draws with this context.
	 */
	public void setGraphics(Graphics2D ag2d) {
		g2d = ag2d;
	}

	public Rectangle2D getBounds2D() {
		return getBounds();
	}

	/**
	 * Flatness is ignored, and the same iterator as getPathIterator(at) is returned.
	 */
	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return getPathIterator(at);
	}

	public void drawLabels() {
		// Each label gets a rounded background in this shape's ROI color, padded 2 pixels around a
		// box that rises ySize above the text baseline. Dark gray text is then drawn on top.
		Enumeration<?> en = lengthLabels.elements();
		LOIPathLabel pl;
		while (en.hasMoreElements()) {
			pl = (LOIPathLabel) en.nextElement();
			g2d.setFont(font);
			g2d.setColor(ROIManager.roiColors[color]);
			g2d.fillRoundRect(pl.xLoc - 2, pl.yLoc - pl.ySize - 2,
					pl.xSize + 4, pl.ySize + 4, 8, 8);
			g2d.setColor(Color.DARK_GRAY);
			g2d.drawString(pl.label, pl.xLoc, pl.yLoc);
		}

		en = angleLabels.elements();
		while (en.hasMoreElements()) {
			pl = (LOIPathLabel) en.nextElement();
			g2d.setFont(font);
			g2d.setColor(ROIManager.roiColors[color]);
			// Angle labels are drawn 8 pixels lower than their stored location, background and
			// text together.
			g2d.fillRoundRect(pl.xLoc - 2, pl.yLoc - pl.ySize - 2 + 8,
					pl.xSize + 4, pl.ySize + 4, 8, 8);
			g2d.setColor(Color.DARK_GRAY);
			g2d.drawString(pl.label, pl.xLoc, pl.yLoc + 8);
		}
	}

	/**
	 * True when any raster pixel of the path, walked vertex to vertex as in getStats, lies inside
	 * the rectangle with both edges inclusive. x + w and y + h are truncated to int.
	 */
	public boolean intersects(double x, double y, double w, double h) {
		int xMin = (int) x, yMin = (int) y, xMax = (int) (x + w), yMax = (int) (y + h), distanceX, distanceY, incrementX, incrementY;
		double slopeX, slopeY;
		Point destination = new Point(), previous = new Point(), current = new Point();

		Enumeration<Point> en = points.elements();
		// The first vertex is tested on its own, because each segment below checks only its
		// interior and its end.
		previous.setLocation(en.nextElement());
		if ((previous.x >= xMin) && (previous.x <= xMax)
				&& (previous.y >= yMin) && (previous.y <= yMax)) {
			return true;
		}
		while (en.hasMoreElements()) {
			destination.setLocation(en.nextElement());
			distanceX = Math.abs(destination.x - previous.x);
			distanceY = Math.abs(destination.y - previous.y);
			// if distanceY is 0, then slopeX doesn't matter
			slopeX = (distanceY == 0) ? 0 : (double) distanceX / distanceY;
			// if distanceX is 0, then slopeY doesn't matter
			slopeY = (distanceX == 0) ? 0 : (double) distanceY / distanceX;
			incrementX = ((destination.x - previous.x) > 0) ? 1 : -1;
			incrementY = ((destination.y - previous.y) > 0) ? 1 : -1;

			if ((distanceX > 0) && (distanceX >= distanceY)) {
				for (int ctr = 1; ctr < distanceX; ctr++) {
					current.setLocation(ctr * incrementX + previous.x,
							(int) (previous.y + ctr * slopeY * incrementY + 0.5));
					if ((current.x >= xMin) && (current.x <= xMax)
							&& (current.y >= yMin) && (current.y <= yMax)) {
						return true;
					}
				}
			} else if ((distanceY > 0) && (distanceY > distanceX)) {
				for (int ctr = 1; ctr < distanceY; ctr++) {
					current.setLocation((int) (previous.x + ctr * slopeX
							* incrementX + 0.5), ctr * incrementY + previous.y);
					if ((current.x >= xMin) && (current.x <= xMax)
							&& (current.y >= yMin) && (current.y <= yMax)) {
						return true;
					}
				}
			}
			current.setLocation(destination);
			if ((current.x >= xMin) && (current.x <= xMax)
					&& (current.y >= yMin) && (current.y <= yMax)) {
				return true;
			}
			previous.setLocation(destination);
		}
		return false;
	}

	public boolean intersects(Rectangle2D r) {
		return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/**
	 * Removes the first vertex equal to aPoint. With fewer than three vertices the shape cannot
	 * enclose an area, so it is reopened.
	 */
	public void deletePoint(Point aPoint) {
		points.remove(aPoint);
		if (getNumPoints() < 3) {
			closed = false;
		}
		if (user != null)
			user.shapeChanged(this);
	}

	/**
	 * Both interpolation methods return the shared allPoints vector.
	 */
	public Vector<Point2D> makeInterpolatedPoints() {
		return calculateAllPoints();
	}

	public Vector<Point2D> makeInterpolatedPointsMM(double vs) {
		return calculateAllPointsMM(vs);
	}

	/**
	 * Lists every raster pixel along the path: the first vertex, then each segment's interior
	 * pixels and end vertex. Segment (0,0) to (5,2) steps along x and rounds y with (int)(0.4·ctr
	 * + 0.5), adding (1,0), (2,1), (3,1), (4,2) and then (5,2).
	 */
	public Vector<Point2D> calculateAllPoints() {
		allPoints.clear();
		Point destination = new Point(), previous = new Point(), current = new Point();
		double segment[] = new double[4];
		int distanceX, distanceY, incrementX, incrementY;
		double slopeX, slopeY;
		PathIterator it = getPathIterator(null);
		it.currentSegment(segment);
		previous.setLocation((int) segment[0], (int) segment[1]);
		it.next();
		current.setLocation(previous);
		allPoints.add(new Point(current));
		while (!it.isDone()) {
			it.currentSegment(segment);
			destination.setLocation((int) segment[0], (int) segment[1]);
			distanceX = Math.abs(destination.x - previous.x);
			distanceY = Math.abs(destination.y - previous.y);
			// if distanceY is 0, then slopeX doesn't matter
			slopeX = (distanceY == 0) ? 0 : (double) distanceX / distanceY;
			// if distanceX is 0, then slopeY doesn't matter
			slopeY = (distanceX == 0) ? 0 : (double) distanceY / distanceX;
			incrementX = ((destination.x - previous.x) > 0) ? 1 : -1;
			incrementY = ((destination.y - previous.y) > 0) ? 1 : -1;

			if ((distanceX > 0) && (distanceX >= distanceY)) {
				for (int ctr = 1; ctr < distanceX; ctr++) {
					current.setLocation(ctr * incrementX + previous.x,
							(int) (previous.y + ctr * slopeY * incrementY + 0.5));
					allPoints.add(new Point(current));
				}
			} else if ((distanceY > 0) && (distanceY > distanceX)) {
				for (int ctr = 1; ctr < distanceY; ctr++) {
					current.setLocation((int) (previous.x + ctr * slopeX
							* incrementX + 0.5), ctr * incrementY + previous.y);
					allPoints.add(new Point(current));
				}
			}
			current.setLocation(destination);
			allPoints.add(new Point(current));
			previous.setLocation(destination);
			it.next();
		}
		return allPoints;
	}

	/**
	 * Calculate all of the points along the LOI that are millimeters apart
	 * 
	 * @param multiplier
	 *            a modifier on how many millimeters are separating the points
	 * @return a Vector of Point2D's that make up this LOIShape
	 */
	public Vector<Point2D> calculateAllPointsMM(double multiplier) {
		// Scales each vertex by the user's voxel sizes and walks each segment in steps of length
		// multiplier. Consecutive points are that far apart, except the last gap of a segment,
		// which is at most multiplier.
		allPoints.clear();
		Point2D.Double destination = new Point2D.Double(), previous = new Point2D.Double(), current = new Point2D.Double();
		double segment[] = new double[4], distanceX, distanceY, slopeY, xSize, ySize, disAlongY, disAlongX;
		int incrementX, incrementY;
		xSize = user.getXSize(sliceDirection);
		ySize = user.getYSize(sliceDirection);
		PathIterator it = getPathIterator(null);
		it.currentSegment(segment);
		previous.setLocation(segment[0] * xSize, segment[1] * ySize);
		it.next();
		current.setLocation(previous);
		allPoints.add(new Point2D.Double(current.getX(), current.getY()));
		while (!it.isDone()) {
			it.currentSegment(segment);
			destination.setLocation(segment[0] * xSize, segment[1] * ySize);
			distanceX = Math.abs(destination.x - previous.x);
			distanceY = Math.abs(destination.y - previous.y);
			// Function Y = Function X * slopeY
			slopeY = (distanceX == 0) ? 0 : distanceY / distanceX;
			incrementX = ((destination.x - previous.x) > 0) ? 1 : -1;
			incrementY = ((destination.y - previous.y) > 0) ? 1 : -1;
			if (distanceY == 0) { // horizontal
				// multiplier must be positive for these stepping loops to end.
				while (current.distance(destination) > multiplier) {
					current.setLocation(current.x + multiplier * incrementX,
							current.y);
					allPoints.add(new Point2D.Double(current.getX(), current
							.getY()));
				}
			} else if (distanceX == 0) { // vertical
				while (current.distance(destination) > multiplier) {
					current.setLocation(current.x, current.y + multiplier
							* incrementY);
					allPoints.add(new Point2D.Double(current.getX(), current
							.getY()));
				}
			} else {
				// theta = asin(s / sqrt(1 + s²)) is the segment's angle from the x axis, so each
				// step moves cos(theta)·multiplier in x and sin(theta)·multiplier in y. For (0,0)
				// to (3,4) with multiplier 1, the step is (0.6, 0.8), giving (0.6,0.8), (1.2,1.6),
				// (1.8,2.4), (2.4,3.2) and then (3,4).
				double hyp = Math.sqrt(1 + Math.pow(slopeY, 2));
				double theta = Math.asin(slopeY / hyp);
				disAlongX = (Math.cos(theta)) * multiplier;
				disAlongY = (Math.sin(theta)) * multiplier;
				while (current.distance(destination) > multiplier) {
					current.setLocation(
							current.x + (disAlongX * incrementX), current.y
									+ (disAlongY * incrementY));
					allPoints.add(new Point2D.Double(current.getX(), current
							.getY()));
				}
			}
			// Each segment ends exactly on its scaled vertex, which then starts the next segment.
			current.setLocation(destination);
			allPoints.add(new Point2D.Double(current.getX(), current.getY()));
			previous.setLocation(destination);
			it.next();
		}
		return allPoints;
	}

	public LOIShapeUser getUser() {
		return user;
	}

	public Point editLineAt(Point aPoint) {
		// Insertion is allowed by default.
		return editLineAt(aPoint, true);
	}

	public Point editLineAt(Point aPoint, boolean allowInsert) {
		// If the vertex nearest the touch is under 2 pixels away, that live Point is returned for
		// the caller to move. Otherwise, when insertion is allowed, the first segment with an
		// interior raster pixel under 2 pixels from the touch gets a new vertex at the touch,
		// which is returned. null means nothing was hit.
		touchPoint.x = aPoint.x;
		touchPoint.y = aPoint.y;
		Point destination = null, previous = null, current = new Point(), temp = null, closest = null;
		double closestDistance = 0, distance = 0;
		int distanceX, distanceY, incrementX, incrementY;
		double slopeX, slopeY;

		// For a closed shape, previous starts at the last vertex, so the closing edge is searched
		// first.
		if (closed) {
			previous = points.elementAt(points.size() - 1);
		}
		Enumeration<Point> en = points.elements();
		while (en.hasMoreElements()) {
			temp = en.nextElement();
			distance = touchPoint.distance(temp);
			// closest == null forces the first vertex to be taken. With no vertices,
			// closestDistance stays 0 and the test below returns null.
			if ((closest == null) || (distance < closestDistance)) {
				closest = temp;
				closestDistance = distance;
			}
		}
		// touches closer than this distance select an existing point
		if (closestDistance < 2.0) {
			return closest;
		}

		if (!allowInsert) {
			return null;
		}

		en = points.elements();
		while (en.hasMoreElements()) {
			destination = en.nextElement();
			if (previous != null) {
				distanceX = Math.abs(destination.x - previous.x);
				distanceY = Math.abs(destination.y - previous.y);
				// if distanceY is 0, then slopeX doesn't matter
				slopeX = (distanceY == 0) ? 0 : (double) distanceX / distanceY;
				// if distanceX is 0, then slopeY doesn't matter
				slopeY = (distanceX == 0) ? 0 : (double) distanceY / distanceX;
				incrementX = ((destination.x - previous.x) > 0) ? 1 : -1;
				incrementY = ((destination.y - previous.y) > 0) ? 1 : -1;

				if ((distanceX > 0) && (distanceX >= distanceY)) {
					for (int ctr = 1; ctr < distanceX; ctr++) {
						current.setLocation(
								ctr * incrementX + previous.x,
								(int) (previous.y + ctr * slopeY * incrementY + 0.5));
						// Only interior raster pixels are tested; a touch near a vertex was
						// already handled above.
						if (touchPoint.distance(current) < 2.0) {
							Point editingPoint = new Point(touchPoint);
							// indexOf finds the segment's end vertex by equality, and the new
							// point goes in front of it, splitting the segment.
							points.insertElementAt(editingPoint,
									points.indexOf(destination));
							return editingPoint;
						}
					}
				} else if ((distanceY > 0) && (distanceY > distanceX)) {
					for (int ctr = 1; ctr < distanceY; ctr++) {
						current.setLocation(
								(int) (previous.x + ctr * slopeX * incrementX + 0.5),
								ctr * incrementY + previous.y);
						if (touchPoint.distance(current) < 2.0) {
							Point editingPoint = new Point(touchPoint);
							points.insertElementAt(editingPoint,
									points.indexOf(destination));
							return editingPoint;
						}
					}
				}
			}
			previous = destination;
		}
		// Only this no-hit path notifies the user; returning an existing or inserted point does
		// not.
		if (user != null)
			user.shapeChanged(this);
		return null;
	}

	public void populate() {
		// Densifies the path by inserting every interior raster pixel of each segment as a real
		// vertex, so (0,0), (3,0) becomes (0,0), (1,0), (2,0), (3,0). No shapeChanged call is
		// made.
		Point destination = null, previous = null, current = new Point();
		int distanceX, distanceY, incrementX, incrementY;
		double slopeX, slopeY;
		// For a closed shape the closing edge is filled too; its pixels land before the first
		// vertex, at the front of the list.
		if (closed) {
			previous = points.elementAt(points.size() - 1);
		}
		Enumeration<Point> en = points.elements();
		// Insertions go into a copy because the enumeration walks the original.
		Vector<Point> pointsCopy = new Vector<Point>();
		int size = points.size();
		for (int ctr = 0; ctr < size; ctr++) {
			pointsCopy.add((Point) points.elementAt(ctr).clone());
		}
		while (en.hasMoreElements()) {
			destination = en.nextElement();
			if (previous != null) {
				distanceX = Math.abs(destination.x - previous.x);
				distanceY = Math.abs(destination.y - previous.y);
				// if distanceY is 0, then slopeX doesn't matter
				slopeX = (distanceY == 0) ? 0 : (double) distanceX / distanceY;
				// if distanceX is 0, then slopeY doesn't matter
				slopeY = (distanceX == 0) ? 0 : (double) distanceY / distanceX;
				incrementX = ((destination.x - previous.x) > 0) ? 1 : -1;
				incrementY = ((destination.y - previous.y) > 0) ? 1 : -1;

				if ((distanceX > 0) && (distanceX >= distanceY)) {
					for (int ctr = 1; ctr < distanceX; ctr++) {
						current.setLocation(
								ctr * incrementX + previous.x,
								(int) (previous.y + ctr * slopeY * incrementY + 0.5));
						// Inserting at indexOf(destination) each time keeps the order: the
						// destination shifts right after each insert, so the next pixel lands
						// after the one before it.
						pointsCopy.insertElementAt(new Point(current),
								pointsCopy.indexOf(destination));
					}
				} else if ((distanceY > 0) && (distanceY > distanceX)) {
					for (int ctr = 1; ctr < distanceY; ctr++) {
						current.setLocation(
								(int) (previous.x + ctr * slopeX * incrementX + 0.5),
								ctr * incrementY + previous.y);
						pointsCopy.insertElementAt(new Point(current),
								pointsCopy.indexOf(destination));
					}
				}
			}
			previous = destination;
		}
		// The contents are replaced rather than the vector, because points is final and may be
		// held by callers of getPoints.
		points.clear();
		points.addAll(pointsCopy);
	}
}
