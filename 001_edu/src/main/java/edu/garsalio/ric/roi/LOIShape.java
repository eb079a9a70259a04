/*
 * Keeps a polyline of integer vertices that lies on one slice of a volume, either open or closed,
 * and exposes it as a java.awt.Shape so it can be drawn and hit-tested. Vertices arrive through
 * setPath and are pruned by decimate. They are then edited in place by connect, editLineAt,
 * editPoint, deletePoint, smooth and translate, and most of these edits report back through
 * user.shapeChanged. getStats, calculateAllPoints and populate fill in the pixels between vertices
 * by stepping along each edge's longer axis; getStats then maps each pixel to a 3D index using
 * sliceDirection and samples the current volume. getPathIterator clears the two label vectors and
 * hands them, with the graphics context from setGraphics, to LOIPathIterator; drawLabels later
 * paints whatever those vectors hold, so setGraphics must be called before drawLabels.
 */
package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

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
 * Line-of-interest shape
 */
public class LOIShape implements ROI, Shape {
	/**
	 * Vertex list in slice pixel coordinates, in path order. Every geometric method reads and
	 * edits this vector in place, and getPoints returns it directly, so callers share the same
	 * Point objects.
	 */
	private Vector<Point> points;
	/**
	 * Reused holder for the position last passed to editLineAt.
	 */
	private Point touchPoint;
	/**
	 * Output buffer shared by calculateAllPoints and calculateAllPointsMM. Each call clears it and
	 * returns this same vector, so a result held by a caller is overwritten by the next call to
	 * either method.
	 */
	private Vector<Point2D> allPoints;

	/**
	 * Both label vectors are cleared on every getPathIterator call and passed to the iterator;
	 * drawLabels paints what they contain at that time.
	 */
	private Vector<LOIPathLabel> lengthLabels;
	private Vector<LOIPathLabel> angleLabels;

	/**
	 * Source of world-mode flags, volumes and voxel sizes, and receiver of shapeChanged. When
	 * null, getPathIterator falls back to unit sizes and edits skip the notification, but
	 * getStats, getLabel and calculateAllPointsMM dereference it unconditionally.
	 */
	private LOIShapeUser user;
	/**
	 * Index of the slice along the axis chosen by sliceDirection.
	 */
	private int sliceNum;
	/**
	 * Index into ROIManager.roiColors, used for the label backgrounds in drawLabels.
	 */
	private int color;
	/**
	 * 0 means an XY slice, 1 an XZ slice, and any other value a YZ slice; getStats, getLabel and
	 * getROIBounds all branch on it this way.
	 */
	private int sliceDirection;

	/**
	 * Link used to chain shapes; both copy constructors reset it to null.
	 */
	private LOIShape next;

	private static final Font font; //Font for label
	private static final Font fontAngle; //Font for label

	/**
	 * closed means the last vertex joins back to the first, and several methods read an extra
	 * wrap-around edge when it is set.
	 */
	private boolean
			closed,
			selected,
			isPOI,
			isSpecial,
			isImmutable,
			isPermanent,
			isHighlighted,
			showAngle,
			showLength;

	/**
	 * Scratch coordinate reused by getStats for index-to-world conversion; getLabel allocates its
	 * own instead.
	 */
	private Coordinate coor;
	private Color specialColor;
	private Stroke specialStroke;
	/**
	 * Graphics context handed to the path iterator and used by drawLabels; it is only assigned
	 * through setGraphics.
	 */
	private Graphics2D g2d;
	/**
	 * Static, so changing it through setHighlightColor affects every shape.
	 */
	private static Color highlightColor; //the highlight color
	private static final DisplayNumberFormatter formatter;

	static {
		// All shapes share these fonts: length labels use bold, angle labels use bold italic.
		font = new Font("Arial", Font.BOLD, 12);
		fontAngle = new Font("Arial", Font.BOLD | Font.ITALIC, 12);
		highlightColor = new Color(0xd9d919);
		formatter = new DisplayNumberFormatter();
	}

	/**
	 * The user must be assigned before setPath runs, because setPath ends in decimate, which
	 * notifies the user. setPath also sets closed.
	 */
	public LOIShape(PathIterator p, int slice, int color, LOIShapeUser user) {
		//Initialize defaults
		points = new Vector<>();
		touchPoint = new Point();
		coor = new Coordinate();
		specialColor = null;
		specialStroke = null;
		allPoints = new Vector<>();
		lengthLabels = new Vector<>();
		angleLabels = new Vector<>();

		//Initialize props
		this.sliceNum = slice;
		this.color = color;
		this.user = user;
		setPath(p);
	}

	/**
	 * Deep copy. Each vertex is cloned so that moving a point in the copy leaves the source
	 * unchanged. Slice, direction, color, closed, POI and immutable flags are carried over.
	 * Selection, next, special, highlighted, permanent, the show flags, the special color and
	 * stroke, and g2d keep their defaults, and the label and allPoints vectors are new and empty.
	 */
	protected LOIShape(LOIShape src) {
		int size;
		points = new Vector<>();
		touchPoint = new Point();
		coor = new Coordinate();
		specialColor = null;
		specialStroke = null;
		allPoints = new Vector<>();
		lengthLabels = new Vector<>();
		angleLabels = new Vector<>();

		size = src.points.size();
		for (int i = 0; i < size; i++)
			points.add((Point) src.points.elementAt(i).clone());
		sliceNum = src.sliceNum;
		sliceDirection = src.sliceDirection;
		color = src.color;
		isPOI = src.isPOI;
		user = src.user;
		closed = src.closed;
		isImmutable = src.isImmutable;

		selected = false;
		next = null;
	}

	/**
	 * Same as above but change all point coordinates by the factor specified.
	 */
	public LOIShape(LOIShape src, double xfactor, double yfactor) {
		int size;
		points = new Vector<>();
		touchPoint = new Point();
		coor = new Coordinate();
		specialColor = null;
		specialStroke = null;
		allPoints = new Vector<>();
		lengthLabels = new Vector<>();
		angleLabels = new Vector<>();

		size = src.points.size();
		for (int i = 0; i < size; i++) {
			// Each coordinate is scaled and then truncated toward zero, so x = 7 with xfactor 0.5
			// becomes 3, and x = -7 becomes -3.
			Point p = (Point) src.points.elementAt(i).clone();
			p.x = (int) (p.x * xfactor);
			p.y = (int) (p.y * yfactor);
			points.add(p);
		}
		sliceNum = src.sliceNum;
		sliceDirection = src.sliceDirection;
		color = src.color;
		isPOI = src.isPOI;
		user = src.user;
		closed = src.closed;
		isImmutable = src.isImmutable;
		selected = false;
		next = null;
	}

	/**
	 * Shortcut for the statistics at time index 0.
	 */
	public StatsHolder getStats() {
		return getStats(0);
	}

	/**
	 * Samples every pixel along the path: the first vertex once, then for each following segment
	 * its interior pixels and its end vertex. Shared vertices are therefore counted once. Returns
	 * the mean, min, max, total, sample standard deviation and count. Any exception is printed to
	 * stderr, and whatever was accumulated up to that point is returned.
	 */
	public StatsHolder getStats(int time) {
		PathIterator pi = null;
		// These flags are read once per call and pick which volume lookup is used for every sample
		// below.
		boolean worldMode = user.isWorldMode();
		boolean idm = user.isCurrentIndexTransformMode();
		boolean wtm = user.isCurrentWorldTransformMode();
		int x, y, z;
		int lastX, lastY, lastZ;
		int currX, currY, currZ;
		int minX, maxX, minY, maxY, minZ, maxZ;
		int dx, dy;
		double yGrad, xGrad; //yGradient, xGradient
		int xDir, yDir;
		double value;
		double total;
		double mean, median, min, max, sumSquares, stdDev;
		int count;
		Volume activeVolume;
		int slice = sliceNum;
		VoxelDimensions voxDims;
		double xSize, ySize, zSize;

		activeVolume = user.getCurrentVolume();
		// Voxel sizes come from the base volume and turn the first vertex's index into millimetres
		// for the non-world lookup.
		voxDims = user.getBaseVolume().getVoxelDimensions();
		xSize = voxDims.getXSize();
		ySize = voxDims.getYSize();
		zSize = voxDims.getZSize();

		double[] coor = new double[4];
		Point currPoint = new Point();
		Point lastPoint = new Point();
		Point fillPoint = new Point();

		minX = minY = minZ = maxX = maxY = maxZ = 0;
		minX = maxX = lastX = currX = x = 0;
		minY = maxY = lastY = currY = y = 0;
		minZ = maxZ = lastZ = currZ = z = 0;
		xGrad = yGrad = 0.0;
		xDir = yDir = 1;
		value = total = mean = median = min = max = 0.0;
		sumSquares = stdDev = 0.0;
		count = 0;
		try {
			pi = getPathIterator(null); //Obtain the PathIterator of the overlying shape
			// The first segment supplies the start vertex. Each later segment's coordinates are
			// treated as the next vertex to join to.
			pi.currentSegment(coor);
			lastPoint.setLocation((int) coor[0], (int) coor[1]);
			pi.next();
			fillPoint.setLocation(lastPoint);
			// slice direction 0 = XY, 1 = XZ, otherwise YZ
			if (sliceDirection == 0) {
				lastX = fillPoint.x;
				lastY = fillPoint.y;
				lastZ = slice;
			} else if (sliceDirection == 1) {
				lastX = fillPoint.x;
				lastY = slice;
				lastZ = fillPoint.y;
			} else {
				lastX = slice;
				lastY = fillPoint.x;
				lastZ = fillPoint.y;
			}
			// In world mode the user converts the index to a world coordinate and the volume is
			// sampled there. wtm only selects the boolean passed through.
			if (worldMode) {
				currX = lastX;
				currY = lastY;
				currZ = lastZ;
				//Convert to world coordinate
				this.coor.setValues(lastX, lastY, lastZ);
				user.convertIndexToWorldCoordinate(this.coor);
				if (wtm)
					value = activeVolume.getVoxelValueAtCoordinate(this.coor.xDbl, this.coor.yDbl, this.coor.zDbl, time, true);
				else
					value = activeVolume.getVoxelValueAtCoordinate(this.coor.xDbl, this.coor.yDbl, this.coor.zDbl, time, false);
			} else {
				// Only this first sample goes through getVoxelValueAtMM with index times voxel
				// size; every later non-world sample uses getVoxelValueAtIndex.
				if (idm)
					value = activeVolume.getVoxelValueAtMM(lastX * xSize, lastY * ySize, lastZ * zSize, time, true, true);
				else
					value = activeVolume.getVoxelValueAtMM(lastX * xSize, lastY * ySize, lastZ * zSize, time, false, true);
			}
			total += value;
			// Seeding min and max with the first sample lets the comparisons below work for values
			// of any sign.
			min = value;
			max = value;
			sumSquares += (value * value);
			count++;
			while (!pi.isDone()) {
				pi.currentSegment(coor);

				currPoint.setLocation((int) coor[0], (int) coor[1]);
				// dx and dy are absolute; xDir and yDir carry the sign. Each gradient is the
				// change along the other axis per unit step along this one.
				dx = Math.abs(currPoint.x - lastPoint.x);
				dy = Math.abs(currPoint.y - lastPoint.y);
				yGrad = (dx == 0 ? 0.0 : ((double) dy / (double) dx));
				xGrad = (dy == 0 ? 0.0 : ((double) dx / (double) dy));
				xDir = (currPoint.x - lastPoint.x) > 0 ? 1 : -1;
				yDir = (currPoint.y - lastPoint.y) > 0 ? 1 : -1;
				// Shallow edge: step x one pixel at a time and round y. From (0,0) to (4,2), yGrad
				// is 0.5 and i = 1..3 gives (1,1), (2,1), (3,2); the end pixel (4,2) is sampled
				// after the loop. i starts at 1 and stops before dx because both ends are sampled
				// elsewhere.
				if (dx > 0 && dx >= dy) {
					//Fill horizontally
					for (int i = 1; i < dx; i++) {
						fillPoint.setLocation(i * xDir + lastPoint.x, (int) (lastPoint.y + i * yGrad * yDir + 0.5));
						if (sliceDirection == 0) {
							currX = fillPoint.x;
							currY = fillPoint.y;
							currZ = slice;
						} else if (sliceDirection == 1) {
							currX = fillPoint.x;
							currY = slice;
							currZ = fillPoint.y;
						} else {
							currX = slice;
							currY = fillPoint.x;
							currZ = fillPoint.y;
						}
						if (worldMode) {
							this.coor.setValues(currX, currY, currZ);
							user.convertIndexToWorldCoordinate(this.coor);
							if (wtm)
								value = activeVolume.getVoxelValueAtCoordinate(this.coor.xDbl, this.coor.yDbl, this.coor.zDbl, time, true);
							else
								value = activeVolume.getVoxelValueAtCoordinate(this.coor.xDbl, this.coor.yDbl, this.coor.zDbl, time, false);
						} else {
							if (idm)
								value = activeVolume.getVoxelValueAtIndex(currX, currY, currZ, time, true);
							else
								value = activeVolume.getVoxelValueAtIndex(currX, currY, currZ, time, false);
						}
						total += value;
						// Because min and max both start at the first sample, no value can be
						// below min and above max at once, so else-if is enough.
						if (value < min) min = value;
						else if (value > max) max = value;
						sumSquares += (value * value);
						count++;
					}
				} else if (dy > 0 && dy > dx) {
					//Fill vertically
					for (int i = 1; i < dy; i++) {
						fillPoint.setLocation((int) (lastPoint.x + i * xGrad * xDir + 0.5), i * yDir + lastPoint.y);
						if (sliceDirection == 0) {
							currX = fillPoint.x;
							currY = fillPoint.y;
							currZ = slice;
						} else if (sliceDirection == 1) {
							currX = fillPoint.x;
							currY = slice;
							currZ = fillPoint.y;
						} else {
							currX = slice;
							currY = fillPoint.x;
							currZ = fillPoint.y;
						}
						if (worldMode) {
							this.coor.setValues(currX, currY, currZ);
							user.convertIndexToWorldCoordinate(this.coor);
							if (wtm)
								value = activeVolume.getVoxelValueAtCoordinate(this.coor.xDbl, this.coor.yDbl, this.coor.zDbl, time, true);
							else
								value = activeVolume.getVoxelValueAtCoordinate(this.coor.xDbl, this.coor.yDbl, this.coor.zDbl, time, false);
						} else {
							if (idm)
								value = activeVolume.getVoxelValueAtIndex(currX, currY, currZ, time, true);
							else
								value = activeVolume.getVoxelValueAtIndex(currX, currY, currZ, time, false);
						}
						total += value;
						if (value < min) min = value;
						else if (value > max) max = value;
						sumSquares += (value * value);
						count++;
					}
				}
				// The end vertex is sampled here exactly once and then becomes the start of the
				// next segment.
				fillPoint.setLocation(currPoint);

				if (sliceDirection == 0) {
					currX = fillPoint.x;
					currY = fillPoint.y;
					currZ = slice;
				} else if (sliceDirection == 1) {
					currX = fillPoint.x;
					currY = slice;
					currZ = fillPoint.y;
				} else {
					currX = slice;
					currY = fillPoint.x;
					currZ = fillPoint.y;
				}
				if (worldMode) {
					this.coor.setValues(currX, currY, currZ);
					user.convertIndexToWorldCoordinate(this.coor);
					if (wtm)
						value = activeVolume.getVoxelValueAtCoordinate(this.coor.xDbl, this.coor.yDbl, this.coor.zDbl, time, true);
					else
						value = activeVolume.getVoxelValueAtCoordinate(this.coor.xDbl, this.coor.yDbl, this.coor.zDbl, time, false);
				} else {
					if (idm)
						value = activeVolume.getVoxelValueAtIndex(currX, currY, currZ, time, true);
					else
						value = activeVolume.getVoxelValueAtIndex(currX, currY, currZ, time, false);
				}
				total += value;
				if (value < min) min = value;
				else if (value > max) max = value;
				sumSquares += (value * value);
				count++;
				lastPoint.setLocation(currPoint);
				pi.next();
			}
			// The mean is only computed when at least one sample exists.
			if (count > 0)
				mean = total / (double) count;
			// Sample standard deviation from the running sums, using (n * sum of squares -
			// total^2) / (n(n-1)). For samples 1, 2, 3: (3 * 14 - 36) / 6 = 1, so stdDev is 1.
			stdDev = Math.sqrt(((count * sumSquares) - Math.pow(total, 2)) / (count * (count - 1)));
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return new StatsHolder(mean, min, max, total, stdDev, count);
	}

	/**
	 * Builds the label from the first vertex only, mapped to 3D by sliceDirection and converted to
	 * world coordinates in world mode. firstElement throws NoSuchElementException when there are
	 * no vertices.
	 */
	public String getLabel() {
		Coordinate coor = new Coordinate();
		boolean worldMode = user.isWorldMode();
		int x,y,z;
		Point p = points.firstElement();

		if (sliceDirection == 0) {
			x = p.x; y = p.y; z = sliceNum;
		} else if (sliceDirection == 1) {
			x = p.x; y = sliceNum; z = p.y;
		} else {
			x = sliceNum; y = p.x; z = p.y;
		}

		coor.setValues(x, y, z);
		if (worldMode) {
			user.convertIndexToWorldCoordinate(coor);
		}

		return "Line (" + formatter.format(coor.xDbl) + ", " + formatter.format(coor.yDbl)
				+ ", " + formatter.format(coor.zDbl) + ")";
	}

	public void setUser(LOIShapeUser user) {
		this.user = user;
	}

	public void setSpecialStroke(Stroke s) {
		specialStroke = s;
	}

	public Stroke getSpecialStroke() {
		return specialStroke;
	}

	public void setSpecialColor(Color c) {
		specialColor = c;
	}

	public Color getSpecialColor() {
		return specialColor;
	}

	public void setShowLength(boolean val) {
		showLength = val;
	}

	public void setShowAngle(boolean val) {
		showAngle = val;
	}

	public static void setHighlightColor(Color c) {
		highlightColor = c;
	}

	public static Color getHighlightColor() {
		return highlightColor;
	}

	public void updatePOI(Point p) {
		// Moves the first vertex in place; the caller must ensure the shape has at least one
		// point.
		points.elementAt(0).setLocation(p);
		if (user != null) user.shapeChanged(this); //Notify user
	}

	/**
	 * Joins another shape's path onto whichever end of this open shape equals sp. The other path's
	 * first segment is skipped, and a vertex identical to the one before it is not added. Joining
	 * at the start inserts each vertex at index 0, so the other path is reversed: joining P0, P1,
	 * P2 gives [P2, P1, existing...]. decimate and the notification run even when sp matches
	 * neither end.
	 */
	public void connect(LOIShape shape, Point sp) {
		if (!this.closed) {
			PathIterator pi;
			double[] coor = new double[4];
			int x, y, x2, y2;

			// getEndPoint returns null only for closed shapes, and that case is excluded above.
			if (sp.equals(this.getEndPoint())) {
				x = this.getEndPoint().x;
				y = this.getEndPoint().y;

				pi = shape.getPathIterator(null);
				pi.next();
				while (!pi.isDone()) { //Build our shape on end of existing shape
					pi.currentSegment(coor);
					x2 = (int) coor[0];
					y2 = (int) coor[1];

					if (x == x2 && y == y2);    //This point is already a part of the shape
					else points.add(new Point(x2, y2));

					x = x2;
					y = y2;
					pi.next();
				}
				// The ends count as meeting when they are under 4 pixels apart. End (10,10) and
				// start (12,13) are about 3.6 apart, so the shape becomes closed.
				if (points.lastElement().distance(points.firstElement()) < 4.0) closed = true;
			} else if (sp.equals(this.getStartPoint())) {
				x = this.getStartPoint().x;
				y = this.getStartPoint().y;

				pi = shape.getPathIterator(null);
				pi.next();
				while (!pi.isDone()) { //Build our shape on beginning of existing shape
					pi.currentSegment(coor);
					x2 = (int) coor[0];
					y2 = (int) coor[1];

					if (x == x2 && y == y2); //This point is already a part of the shape
					else points.insertElementAt(new Point(x2, y2), 0);

					x = x2;
					y = y2;
					pi.next();
				}
				if (points.lastElement().distance(points.firstElement()) < 4.0) closed = true;
			}
			decimate();
		}
		if (user != null) user.shapeChanged(this); //Notify user
	}

	/**
	 * Replaces all vertices from a path. Coordinates are truncated to int, only the first
	 * coordinate pair of each segment is read, consecutive identical positions are dropped, and
	 * reading stops at the first SEG_CLOSE, which marks the shape closed.
	 */
	public void setPath(PathIterator pi) {
		int segType;
		int lastX, lastY, currX, currY;
		double[] coor = new double[4];

		points.clear();
		closed = false;
		lastX = lastY = -1;
		currX = currY = -1;
		while (!pi.isDone() && closed == false) {
			segType = pi.currentSegment(coor);
			currX = (int) coor[0];
			currY = (int) coor[1];
			if (segType == PathIterator.SEG_CLOSE) {
				closed = true;
			} else if (lastX != currX || lastY != currY) {
				//Must be a new vertex point
				points.add(new Point(currX, currY));
			}
			lastX = currX;
			lastY = currY;
			pi.next();
		}
		//Reduce excess points
		decimate();
	}

	/**
	 * Moves every vertex in place. No decimate or user notification follows.
	 */
	public void translate(int dx, int dy) {
		Enumeration<Point> points;
		Point p;
		points = this.points.elements();
		while (points.hasMoreElements()) {
			p = points.nextElement();
			p.setLocation(p.x + dx, p.y + dy);
		}
	}

	/**
	 * Removes the middle vertex of each collinear run by comparing the slope dy/dx of consecutive
	 * edges. Vertical edges give an infinite slope, and a zero-length edge gives NaN, which never
	 * compares equal. The pass then removes consecutive identical vertices, including a last
	 * vertex equal to the first. A closed shape needs at least two vertices or elementAt throws.
	 */
	public void decimate() {
		Point lastPoint, currPoint;
		boolean beg;
		double xGrad, yGrad;
		lastPoint = null;
		currPoint = null;
		beg = false;
		xGrad = yGrad = 0.0;
		if (closed) {
			//Compute gradient between the last two points
			lastPoint = points.elementAt(points.size() - 1);
			currPoint = points.elementAt(points.size() - 2);
			xGrad = (double) (lastPoint.y - currPoint.y) / (double) (lastPoint.x - currPoint.x);
		}
		for (int x = 0; x < points.size(); x++) {
			currPoint = points.elementAt(x);
			if (lastPoint != null) {
				yGrad = (double) (currPoint.y - lastPoint.y) / (double) (currPoint.x - lastPoint.x);
				if (beg) {
					// For (0,0), (1,1), (2,2), both edges have slope 1, so (1,1) is removed.
					// Decrementing x keeps the index on the vertex that followed the removed one.
					if (yGrad == xGrad) {
						//Collinear points
						//Decimate last point, forget current point
						this.points.remove(lastPoint);
						x--;
					}
				} else {
					//This is the first gradient
					beg = true;
				}
			}
			lastPoint = currPoint;
			xGrad = yGrad;
		}
		if (closed) {
			// Repeats the slope test across the seam, from the last vertex through the first two,
			// so closed shapes lose collinear vertices there too.
			for (int x = 0; x < 2; x++) {
				currPoint = points.elementAt(x);
				yGrad = (double) (currPoint.y - lastPoint.y) / (double) (currPoint.x - lastPoint.x);
				if (yGrad == xGrad) {
					//Collinear points
					//Decimate last point, forget current point
					this.points.remove(lastPoint);
					x--;
				}
				lastPoint = currPoint;
				xGrad = yGrad;
			}
		}
		//Remove sequential points that are identical
		int size;
		size = this.points.size();
		// The scan starts with the last vertex as its predecessor, so a last vertex that repeats
		// the first is also removed.
		if (size > 2) {
			lastPoint = points.elementAt(points.size() - 1); //last point

			for (int x = 0; x < this.points.size(); x++) {
				currPoint = this.points.elementAt(x);
				if (lastPoint.x == currPoint.x && lastPoint.y == currPoint.y) {
					this.points.remove(lastPoint);
					x--;
				}
				lastPoint = currPoint;
			}
		} else if (size == 2) {
			lastPoint = this.points.elementAt(0);    //first point
			currPoint = this.points.elementAt(1);    //next point
			if (lastPoint.x == currPoint.x && lastPoint.y == currPoint.y) this.points.remove(lastPoint);
		}
		if (user != null) user.shapeChanged(this); //Notify user
	}

	/**
	 * Removes staircase corners: where a horizontal edge meets a vertical one (one slope 0, the
	 * other infinite) and either edge is one pixel long, the corner vertex is dropped. For (0,0),
	 * (0,1), (5,1), the corner (0,1) goes and a single edge (0,0) to (5,1) remains. There is no
	 * user notification.
	 */
	public void smoothRightAngles() {
		Point lastPoint, currPoint, point3;
		boolean beg, vertDisc;
		double xGrad, yGrad;
		lastPoint = null;
		currPoint = null;
		point3 = null;
		beg = false;
		vertDisc = false;
		xGrad = yGrad = 0.0;
		int prevRefX, prevRefY;
		int nextRefX, nextRefY;
		int targetPointIdx;
		int size = points.size();
		if (closed) {
			//Start with the last two points as predecessors
			currPoint = points.elementAt(size - 2);
			lastPoint = points.elementAt(size - 1);
		}
		for (int x = 0; x < points.size(); x++) {
			point3 = points.elementAt(x);
			vertDisc = false;
			if (lastPoint != null) {
				yGrad = (double) (point3.y - lastPoint.y) / (double) (point3.x - lastPoint.x);
				if (currPoint != null &&
						((yGrad == 0.0 && Double.isInfinite(xGrad)) ||
								(xGrad == 0 && Double.isInfinite(yGrad)))) {
					if (currPoint != null) {
						prevRefX = Math.abs(currPoint.x - lastPoint.x);
						prevRefY = Math.abs(currPoint.y - lastPoint.y);
						nextRefX = Math.abs(point3.x - lastPoint.x);
						nextRefY = Math.abs(point3.y - lastPoint.y);
						if (prevRefX + prevRefY == 1 || nextRefX + nextRefY == 1) {
							//We have a discontinuity around lastPoint; remove the point just before point3
							targetPointIdx = points.indexOf(point3) - 1;
							if (targetPointIdx >= 0 && targetPointIdx < points.size()) {
								//We have a valid target point in range
								points.remove(targetPointIdx); //Remove the target point
								vertDisc = true;
								// Setting the slope to 1.0, which is neither 0 nor infinite,
								// prevents the next vertex from matching against an edge that no
								// longer exists.
								yGrad = 1.0; //Make a note that we removed the point
								x--; //Decrement index
							}
						}
					}
				}
			}
			// After a removal, currPoint stays on the vertex before the removed corner, because
			// that vertex is now the new predecessor.
			if (!vertDisc) {
				currPoint = lastPoint;
			}
			lastPoint = point3;
			xGrad = yGrad;
		}
	}

	/**
	 * Returns the live vector; changes made through it skip decimate and the user notification.
	 */
	public Vector<Point> getPoints() {
		return points;
	}

	/**
	 * Returns a vector containing deep copies of this LOIShape's points
	 */
	public Vector<Point> getPointsCopy() {
		Vector<Point> p = new Vector<>();
		int size = points.size();
		for (int x = 0; x < size; x++) {
			p.add((Point) points.elementAt(x).clone());
		}
		return p;
	}

	/**
	 * Opens a closed shape at vertex p and removes p: the vertex after p becomes first and the
	 * vertex before p becomes last. For [A, B, C, D] with p = C, the result is [D, A, B]. closed
	 * is cleared and the user is notified even if the shape was already open.
	 */
	public void breakClosedShape(Point p) {
		if (closed) {
			Vector<Point> p2 = new Vector<>();
			int size = points.size();
			for (int x = 0; x < size; x++) {
				p2.add((Point) points.elementAt(x).clone());
			}
			// Shrinking the list by one first lets the two loops below overwrite the remaining
			// Point objects in the rotated order.
			points.remove(points.firstElement()); //drop one point
			int pointer = 0;
			while ((pointer < size) && !(p2.elementAt(pointer)).equals(p))
				pointer++;

			int pos = 0;
			for (int x = pointer + 1; x < size; x++)
				points.elementAt(pos++).setLocation(p2.elementAt(x));
			for (int x = 0; x < pointer; x++)
				points.elementAt(pos++).setLocation(p2.elementAt(x));
		}
		closed = false;
		if (user != null) user.shapeChanged(this); //Notify user
	}

	/**
	 * Removes staircase corners first, then replaces each vertex with a 1-2-1 weighted average of
	 * its neighbours. Neighbours (0,0), (4,4), (8,0) move the middle vertex to (4, 2). Averages
	 * read the unchanged points and are written into the copy p, so every vertex uses its original
	 * neighbours. Open shapes keep their first and last vertices; closed shapes average all of
	 * them.
	 */
	public void smooth() {
		smoothRightAngles();
		Vector<Point> p;
		p = new Vector<>();
		int size = points.size();
		for (int x = 0; x < size; x++) {
			p.add((Point) points.elementAt(x).clone());
		}

		Point lastPoint, currPoint, point3;
		lastPoint = null;
		currPoint = null;
		point3 = null;
		int ax, ay;
		int size2 = size;

		size = points.size();
		// Seeding with the last two vertices makes the first iteration average the last vertex and
		// the second average vertex 0, so the seam is smoothed too.
		if (closed) {
			//Start with the last two points as predecessors
			lastPoint = points.elementAt(size - 2);
			currPoint = points.elementAt(size - 1);
		}

		for (int x = 0; x < size2; x++) {
			point3 = points.elementAt(x);
			if (lastPoint != null && currPoint != null) {
				//Compute average components
				ax = (int) Math.round((double) (lastPoint.x + 2 * currPoint.x + point3.x) / 4.0);
				ay = (int) Math.round((double) (lastPoint.y + 2 * currPoint.y + point3.y) / 4.0);
				// indexOf finds the first vertex equal to currPoint, which is this vertex unless
				// an earlier vertex has the same position.
				p.elementAt(points.indexOf(currPoint)).setLocation(ax, ay);
			}
			lastPoint = currPoint;
			currPoint = point3;
		}
		point3 = currPoint = lastPoint = null;
		for (int x = 0; x < size2; x++) {
			point3 = p.elementAt(x);
			points.elementAt(x).setLocation(point3);
		}

		if (user != null) user.shapeChanged(this); //Notify user
	}

	@Override
	public LOIShape clone() {
		// Uses the copy constructor, so the clone starts unselected and unlinked and does not
		// carry the special, highlight or permanent settings.
		return new LOIShape(this);
	}

	public LOIShape getNext() {
		return next;
	}

	public void setNext(LOIShape next) {
		this.next = next;
	}

	public int getSliceNum() {
		return sliceNum;
	}

	public int getColor() {
		return color;
	}

	public Point getStartPoint() {
		// Returns the live first vertex; throws when there are no points.
		return points.elementAt(0);
	}

	public boolean isSpecial() {
		return isSpecial;
	}

	public boolean isHighlighted() {
		return isHighlighted;
	}

	public void setHighlighted(boolean isHighlighted) {
		this.isHighlighted = isHighlighted;
	}

	public boolean isImmutable() {
		return isImmutable;
	}

	public void setImmutable(boolean isImmutable) {
		this.isImmutable = isImmutable;
	}

	public boolean isPermanent() {
		return isPermanent;
	}

	public void setPermanent(boolean isPermanent) {
		this.isPermanent = isPermanent;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isPOI() {
		return isPOI;
	}

	public Point getEndPoint() {
		// Closed shapes have no end; connect relies on this null.
		if (closed) return null;
		return points.elementAt(points.size() - 1);
	}

	public void setSelectedState(boolean b) {
		selected = b;
	}

	public void toggleSelectedState() {
		selected = !selected;
	}

	protected void setSlice(int slice) {
		sliceNum = slice;
	}

	public void setSpecialState(boolean b) {
		isSpecial = b;
	}

	public void setSliceDirection(int dir) {
		sliceDirection = dir;
	}

	public int getSliceDirection() {
		return sliceDirection;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getNumPoints() {
		return points.size();
	}

	/**
	 * Sums the edge lengths after scaling x by xS and y by yS, adding the closing edge when
	 * closed. Scaled coordinates are stored in Points, so they are rounded to whole numbers. For
	 * (0,0), (3,0), (3,4) with unit scale: 3 + 4 = 7, and 12 when closed.
	 */
	public double getLength(double xS, double yS) {
		Enumeration<Point> e = points.elements();
		Point probePoint = null, probePoint2 = new Point(-1, -1), outPoint = new Point(-1, -1);
		double length = 0.0;

		while (e.hasMoreElements()) {
			probePoint = e.nextElement();
			outPoint.setLocation(probePoint.x * xS, probePoint.y * yS);
			// (-1, -1) marks that no previous point exists yet.
			if (probePoint2.x == -1 && probePoint2.y == -1) {
				//First element
			} else {
				length += outPoint.distance(probePoint2);
			}
			probePoint2.setLocation(outPoint);
		}

		if (closed) {
			probePoint = points.firstElement();
			outPoint.setLocation(probePoint.x * xS, probePoint.y * yS);
			probePoint = points.lastElement();
			probePoint2.setLocation(probePoint.x * xS, probePoint.y * yS);
			length += outPoint.distance(probePoint2);
		}
		return length;
	}

	/**
	 * This routine uses the Jordan curve theorem rather than the specified winding rule.
	 */
	public boolean contains(double x, double y) {
		int crossings;
		int size;
		int i, j;
		boolean b;
		Point firstPoint = null, probePoint = null, prevPoint = null;
		double slope;

		crossings = 0;
		size = points.size();
		//Scan line at y
		firstPoint = null;
		//Use last point as first
		prevPoint = points.elementAt(size - 1);
		for (int k = 0; k < size; k++) {
			probePoint = points.elementAt(k);
			b = true;
			if (!(prevPoint.y < y || probePoint.y < y)) {
				firstPoint = null;
				prevPoint = probePoint;
				continue;
			}

			//Crossing lies between top of scan line and bottom of scan line
			//Determine intersection point
			if (prevPoint.x <= x && probePoint.x > x) {
				i = k - 2; //Index to scan back from
				j = k;
				if (prevPoint.x == x) {
					int pointerIdx = i;
					Point p = prevPoint;
					while (p.x == x) {
						if (pointerIdx < 0) pointerIdx = size - 1;
						p = points.elementAt(pointerIdx);
						if (p.x == x) b = true;
						else b = p.x < prevPoint.x;
						pointerIdx--;
					}
				}

				if (b) {
					slope = Math.abs((double) (prevPoint.y - probePoint.y) / (double) (prevPoint.x - probePoint.x));
					// The intersection's y is taken as the lower end plus slope times the
					// horizontal distance from that end, and a crossing counts only if this lies
					// below y.
					if ((prevPoint.y < probePoint.y ? prevPoint.y : probePoint.y)
							+ slope * Math.abs(prevPoint.y < probePoint.y ? prevPoint.x - x : probePoint.x - x) < y)
						crossings++;
				}
			}

			else if (prevPoint.x > x && probePoint.x <= x) {
				i = k;
				j = k + 1; //Index to scan forward from
				if (probePoint.x == x) {
					int pointerIdx = j;
					Point p = probePoint;
					while (p.x == x) {
						if (pointerIdx >= size) pointerIdx = 0;
						p = points.elementAt(pointerIdx);
						if (p.x == x) b = true;
						else b = p.x < probePoint.x;
						pointerIdx++;
					}
				}

				if (b) {
					slope = Math.abs((double) (prevPoint.y - probePoint.y) / (double) (prevPoint.x - probePoint.x));
					if ((prevPoint.y < probePoint.y ? prevPoint.y : probePoint.y)
							+ slope * Math.abs(prevPoint.y < probePoint.y ? prevPoint.x - x : probePoint.x - x) < y)
						crossings++;
				}
			}

			prevPoint = probePoint;
		}

		return (crossings % 2) != 0;
	}

	/**
	 * Rectangle containment is not supported; it always reports false.
	 */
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
	 * Inclusive pixel bounds: vertices (2,3) and (5,7) give Rectangle(2, 3, 4, 5).
	 */
	public Rectangle getBounds() {
		int t, b, l, ri;
		l = b = Integer.MAX_VALUE;
		t = ri = 0;
		Enumeration<Point> points = this.points.elements();
		Point p;
		while (points.hasMoreElements()) {
			p = points.nextElement();
			if (b > p.y) b = p.y;
			if (t < p.y) t = p.y;
			if (l > p.x) l = p.x;
			if (ri < p.x) ri = p.x;
		}
		return new Rectangle(l, b, ri - l + 1, t - b + 1);
	}

	/**
	 * Only the slice axis is pinned to sliceNum; -1 fills the other two axes.
	 */
	public ImageBounds getROIBounds() {
		if (sliceDirection == 0)
			return new ImageBounds(-1, -1, -1, -1, sliceNum, sliceNum);
		else if (sliceDirection == 1)
			return new ImageBounds(-1, -1, sliceNum, sliceNum, -1, -1);
		return new ImageBounds(sliceNum, sliceNum, -1, -1, -1, -1);
	}

	public Rectangle2D getBounds2D() {
		return getBounds();
	}

	/**
	 * The iterator gets an array holding the same Point objects, the transform t, and the current
	 * flags. Both label vectors are cleared first so that this pass can refill them. Without a
	 * user, the shape is treated as inactive with unit voxel sizes.
	 */
	public PathIterator getPathIterator(AffineTransform t) {
		Point[] points = new Point[this.points.size()];
		this.points.copyInto(points);
		lengthLabels.clear();
		angleLabels.clear();
		if (user != null) {
			return new LOIPathIterator(points, t, closed, selected,
					isSpecial, isHighlighted, isImmutable, isPermanent, specialColor, specialStroke,
					user.isActive(true), user.getXSize(sliceDirection), user.getYSize(sliceDirection),
					showLength, showAngle,
					lengthLabels, angleLabels,
					g2d);
		}
		return new LOIPathIterator(points, t, closed, selected,
				isSpecial, isHighlighted, isImmutable, isPermanent, specialColor, specialStroke,
				false, 1.0, 1.0,
				showLength, showAngle,
				lengthLabels, angleLabels, g2d);
	}

	public void setGraphics(Graphics2D g2d) {
		this.g2d = g2d;
	}

	/**
	 * Flatness is ignored and the straight-segment iterator is returned.
	 */
	public PathIterator getPathIterator(AffineTransform t, double flatness) {
		return getPathIterator(t);
	}

	/**
	 * Paints each collected label over a rounded box padded 2 pixels on each side in the shape's
	 * color. Length labels use white bold text and angle labels use black italic text. g2d must
	 * have been set.
	 */
	public void drawLabels() { //Draw overlying labels
		Enumeration<LOIPathLabel> labels;
		LOIPathLabel l;
		labels = lengthLabels.elements();
		while (labels.hasMoreElements()) {
			l = labels.nextElement();
			g2d.setFont(font);
			g2d.setColor(ROIManager.roiColors[color]);
			g2d.fillRoundRect(l.xLoc - 2, l.yLoc - l.ySize - 2, l.xSize + 4, l.ySize + 4, 8, 8);
			g2d.setColor(Color.WHITE);
			g2d.drawString(l.label, l.xLoc, l.yLoc);
		}
		labels = angleLabels.elements();
		while (labels.hasMoreElements()) {
			l = labels.nextElement();
			g2d.setFont(fontAngle);
			g2d.setColor(ROIManager.roiColors[color]);
			g2d.fillRoundRect(l.xLoc - 2, l.yLoc - l.ySize - 2, l.xSize + 4, l.ySize + 4, 8, 8);
			g2d.setColor(Color.BLACK);
			g2d.drawString(l.label, l.xLoc, l.yLoc);
		}
	}

	/**
	 * True if the first vertex, or any rasterized pixel of the edges between consecutive vertices,
	 * falls inside the inclusive integer rectangle. The closing edge of a closed shape is not
	 * walked. The bounds are truncated, so x = 1.7 with w = 2 gives a range of 1 to 3.
	 */
	public boolean intersects(double x, double y, double w, double h) {
		int xmin, xmax, ymin, ymax;
		xmin = (int) x;
		ymin = (int) y;
		xmax = (int) (x + w);
		ymax = (int) (y + h);
		Point probePoint, lastPoint, startPoint;
		Enumeration<Point> dots;
		int xDir, yDir, dx, dy;
		double xGrad, yGrad;

		probePoint = new Point();
		lastPoint = new Point();
		startPoint = new Point();
		dots = points.elements();
		//Check first point
		lastPoint.setLocation(dots.nextElement());
		if (lastPoint.x >= xmin && lastPoint.x <= xmax &&
				lastPoint.y >= ymin && lastPoint.y <= ymax) {
			return true;
		}

		while (dots.hasMoreElements()) {
			//Examine vertex point and go down to next vertex point
			probePoint.setLocation(dots.nextElement());
			dx = Math.abs(probePoint.x - lastPoint.x);
			dy = Math.abs(probePoint.y - lastPoint.y);
			yGrad = (dx == 0 ? 0.0 : ((double) dy / (double) dx));
			xGrad = (dy == 0 ? 0.0 : ((double) dx / (double) dy));
			xDir = (probePoint.x - lastPoint.x) > 0 ? 1 : -1;
			yDir = (probePoint.y - lastPoint.y) > 0 ? 1 : -1;
			if (dx > 0 && dx >= dy) {
				//Fill horizontally
				for (int i = 1; i < dx; i++) {
					startPoint.setLocation(i * xDir + lastPoint.x, (int) (lastPoint.y + i * yGrad * yDir + 0.5));
					if (startPoint.x >= xmin && startPoint.x <= xmax &&
						startPoint.y >= ymin && startPoint.y <= ymax) {
						return true;
					}
				}
			} else if (dy > 0 && dy > dx) {
				//Fill vertically
				for (int i = 1; i < dy; i++) {
					startPoint.setLocation((int) (lastPoint.x + i * xGrad * xDir + 0.5), i * yDir + lastPoint.y);
					if (startPoint.x >= xmin && startPoint.x <= xmax &&
						startPoint.y >= ymin && startPoint.y <= ymax) {
						return true;
					}
				}
			}
			startPoint.setLocation(probePoint);
			if (startPoint.x >= xmin && startPoint.x <= xmax &&
				startPoint.y >= ymin && startPoint.y <= ymax) {
				return true;
			}

			lastPoint.setLocation(probePoint);
		}
		return false;
	}

	public boolean intersects(Rectangle2D r) {
		return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/**
	 * Removes the first vertex equal to p. With fewer than 3 vertices a shape cannot enclose an
	 * area, so it is reopened.
	 */
	public void deletePoint(Point p) {
		points.remove(p);
		if (getNumPoints() < 3) closed = false;
		if (user != null) user.shapeChanged(this); //Notify user
	}

	/**
	 * Rasterizes the path the same way getStats does: the first vertex, then each edge's interior
	 * pixels, then its end vertex. The result is the shared allPoints vector.
	 */
	public Vector<Point2D> calculateAllPoints() {
		//Scanline the line
		Point probePoint, prevPoint, startPoint;
		Vector<Point2D> allPoints;
		int xDir, yDir, dx, dy;
		double xGrad, yGrad;
		double[] coor = new double[4];
		PathIterator pi;

		this.allPoints.clear();
		allPoints = this.allPoints;

		prevPoint = new Point();
		startPoint = new Point();
		probePoint = new Point();

		//Obtain the PathIterator of the overlying shape
		pi = getPathIterator(null);
		pi.currentSegment(coor);
		prevPoint.setLocation((int) coor[0], (int) coor[1]);
		pi.next();
		startPoint.setLocation(prevPoint);
		allPoints.add(new Point(startPoint));

		while (!pi.isDone()) { //While we have more segments to scan
			pi.currentSegment(coor); //Obtain upcoming segment

			probePoint.setLocation((int) coor[0], (int) coor[1]);
			dx = Math.abs(probePoint.x - prevPoint.x);
			dy = Math.abs(probePoint.y - prevPoint.y);
			yGrad = (dx == 0 ? 0.0 : ((double) dy / (double) dx));
			xGrad = (dy == 0 ? 0.0 : ((double) dx / (double) dy));
			xDir = (probePoint.x - prevPoint.x) > 0 ? 1 : -1;
			yDir = (probePoint.y - prevPoint.y) > 0 ? 1 : -1;
			if (dx > 0 && dx >= dy) {
				//Fill horizontally
				for (int i = 1; i < dx; i++) {
					startPoint.setLocation(i * xDir + prevPoint.x, (int) (prevPoint.y + i * yGrad * yDir + 0.5));
					allPoints.add(new Point(startPoint));
				}
			}
			else if (dy > 0 && dy > dx) {
				//Fill vertically
				for (int i = 1; i < dy; i++) {
					startPoint.setLocation((int) (prevPoint.x + i * xGrad * xDir + 0.5), i * yDir + prevPoint.y);
					allPoints.add(new Point(startPoint));
				}
			}
			startPoint.setLocation(probePoint);
			allPoints.add(new Point(startPoint));
			prevPoint.setLocation(probePoint);
			pi.next();
		}
		return allPoints;
	}

	/**
	 * Scales vertices to millimetres using the user's voxel sizes, then walks each edge in steps
	 * of spacing, adding each sample and finally the exact end vertex. spacing must be positive,
	 * otherwise the loops never advance.
	 */
	public Vector<Point2D> calculateAllPointsMM(double spacing) {
		//Sample the line at the given spacing in mm
		Point2D.Double probePoint, prevPoint, startPoint;
		Vector<Point2D> allPoints;
		int xDir, yDir;
		double yGrad,
				dx, dy;
		double[] coor = new double[4];
		PathIterator pi;
		double xSize, ySize;
		xSize = user.getXSize(sliceDirection);
		ySize = user.getYSize(sliceDirection);

		this.allPoints.clear();
		allPoints = this.allPoints;

		prevPoint = new Point2D.Double();
		startPoint = new Point2D.Double();
		probePoint = new Point2D.Double();

		//Obtain the PathIterator of the overlying shape
		pi = getPathIterator(null);
		pi.currentSegment(coor);
		prevPoint.setLocation(coor[0] * xSize, coor[1] * ySize);
		pi.next();
		startPoint.setLocation(prevPoint);
		allPoints.add(new Point2D.Double(startPoint.getX(), startPoint.getY()));

		while (!pi.isDone()) { //While we have more segments to scan
			pi.currentSegment(coor); //Obtain upcoming segment

			probePoint.setLocation(coor[0] * xSize, coor[1] * ySize);
			//Compute orthogonal triangle
			dx = Math.abs(probePoint.x - prevPoint.x);
			dy = Math.abs(probePoint.y - prevPoint.y);
			yGrad = (dx == 0 ? 0.0 : dy / dx);
			xDir = (probePoint.x - prevPoint.x) > 0 ? 1 : -1;
			yDir = (probePoint.y - prevPoint.y) > 0 ? 1 : -1;
			// Axis-aligned edges step along one axis only, avoiding the angle computation.
			if (dy == 0.0) {
				while (startPoint.distance(probePoint) > spacing) {
					startPoint.setLocation(startPoint.x + spacing * xDir, startPoint.y);
					allPoints.add(new Point2D.Double(startPoint.getX(), startPoint.getY()));
				}
			} else if (dx == 0.0) {
				while (startPoint.distance(probePoint) > spacing) {
					startPoint.setLocation(startPoint.x, startPoint.y + spacing * yDir);
					allPoints.add(new Point2D.Double(startPoint.getX(), startPoint.getY()));
				}
			} else {
				double ang;
				//Compute the angle
				ang = Math.asin(yGrad / (Math.sqrt(1.0 + Math.pow(yGrad, 2.0))));
				//Compute orthogonal point distances
				dx = Math.cos(ang) * spacing;
				dy = Math.sin(ang) * spacing;
				while (startPoint.distance(probePoint) > spacing) {
					startPoint.setLocation(startPoint.x + dx * xDir, startPoint.y + dy * yDir);
					allPoints.add(new Point2D.Double(startPoint.getX(), startPoint.getY()));
				}
			}
			// Restarting from the exact vertex keeps stepping error from carrying into the next
			// edge, so the last gap on each edge can be anywhere up to spacing.
			startPoint.setLocation(probePoint);
			allPoints.add(new Point2D.Double(startPoint.getX(), startPoint.getY()));
			prevPoint.setLocation(probePoint);
			pi.next();
		}
		return allPoints;
	}

	/**
	 * Pushes the first vertex found inside the inclusive rectangle one pixel past the nearest edge
	 * and returns true, so at most one vertex moves per call. Ties go to left, then right, then
	 * bottom, then top: with x and y spanning 10 to 20, vertex (12,18) is 2 from both left and
	 * bottom and moves to (9,18).
	 */
	public boolean editPoint(double x, double y, double w, double h) {
		int xmin, xmax, ymin, ymax;
		xmin = (int) x;
		ymin = (int) y;
		xmax = (int) (x + w);
		ymax = (int) (y + h);
		int left, right, top, bottom;
		left = right = bottom = top = 0;
		Point points;
		Enumeration<Point> dots = this.points.elements();
		while (dots.hasMoreElements()) {
			points = dots.nextElement();
			if (points.x >= xmin && points.x <= xmax &&
				points.y >= ymin && points.y <= ymax) {
				//We are in range
				//Determine what side of the rectangle we are closest to
				//Move the point just outside the closest edge
				left = points.x - xmin;
				right = xmax - points.x;
				bottom = ymax - points.y;
				top = points.y - ymin;

				if (left <= right && left <= bottom && left <= top) {
					//Left side closest
					points.setLocation(xmin - 1, points.y);
				} else if (right <= left && right <= bottom && right <= top) {
					//Right side closest
					points.setLocation(xmax + 1, points.y);
				} else if (bottom <= right && bottom <= left && bottom <= top) {
					//Bottom side closest
					points.setLocation(points.x, ymax + 1);
				} else if (top <= right && top <= left && top <= bottom) {
					//Top side closest
					points.setLocation(points.x, ymin - 1);
				}
				return true;
			}
		}
		if (user != null) user.shapeChanged(this); //Notify user
		return false;
	}

	public LOIShapeUser getUser() {
		return user;
	}

	//Inserts a point, if user is touching line
	public Point editLineAt(Point p) {
		Point editPoint = null;
		double distance;

		touchPoint.x = p.x;
		touchPoint.y = p.y;

		Point startPoint, probePoint;
		Enumeration<Point> dots;
		int xDir, yDir, dx, dy;
		double xGrad, yGrad;

		startPoint = null;
		probePoint = new Point();
		distance = 0.0;
		if (closed) {
			//Check against last point
			startPoint = points.elementAt(points.size() - 1);
		}
		dots = points.elements();
		double tempDist;
		Point p2;
		while (dots.hasMoreElements()) {
			//Scan vertices for existing editPoint
			p2 = dots.nextElement();
			tempDist = touchPoint.distance(p2);
			if (editPoint == null || tempDist < distance) {
				editPoint = p2;
				distance = tempDist;
			}
		}
		// Touch (10,10) against vertex (11,11) gives about 1.41, so that vertex is returned.
		if (distance < 2.0) {
			//This is the point, user is editing existing point
			return editPoint;
		}

		dots = points.elements();
		//Scan for a line we want to insert a point at
		while (dots.hasMoreElements()) {
			//Examine vertex point and go down to next vertex point
			p2 = dots.nextElement();
			if (startPoint != null) {
				dx = Math.abs(p2.x - startPoint.x);
				dy = Math.abs(p2.y - startPoint.y);
				yGrad = (dx == 0 ? 0.0 : ((double) dy / (double) dx));
				xGrad = (dy == 0 ? 0.0 : ((double) dx / (double) dy));
				xDir = (p2.x - startPoint.x) > 0 ? 1 : -1;
				yDir = (p2.y - startPoint.y) > 0 ? 1 : -1;
				if (dx > 0 && dx >= dy) {
					//Fill horizontally
					for (int i = 1; i < dx; i++) {
						probePoint.setLocation(i * xDir + startPoint.x, (int) (startPoint.y + i * yGrad * yDir + 0.5));
						if (touchPoint.distance(probePoint) < 2.0) {
							//If we want to edit this point
							Point p3 = new Point(touchPoint);
							// indexOf matches by coordinates, so the insertion goes before the
							// first vertex at p2's position.
							points.insertElementAt(p3, points.indexOf(p2));
							return p3;
						}
					}
				} else if (dy > 0 && dy > dx) {
					//Fill vertically
					for (int i = 1; i < dy; i++) {
						probePoint.setLocation((int) (startPoint.x + i * xGrad * xDir + 0.5), i * yDir + startPoint.y);
						if (touchPoint.distance(probePoint) < 2.0) {
							//If we want to edit this point
							Point p3 = new Point(touchPoint);
							points.insertElementAt(p3, points.indexOf(p2));
							return p3;
						}
					}
				}
			}
			startPoint = p2;
		}
		if (user != null) user.shapeChanged(this); //Notify user
		return null;
	}

	//Scanconverts the polygon
	public void populate() {
		Point lastPoint, probePoint;
		Enumeration<Point> dots;
		Vector<Point> pointsVec;

		lastPoint = null;
		probePoint = new Point();
		if (closed) {
			//Start from the last point
			lastPoint = points.elementAt(points.size() - 1);
		}
		dots = points.elements();

		//Make a copy of points
		pointsVec = new Vector<>();
		int size = points.size();
		for (int x = 0; x < size; x++) {
			pointsVec.add((Point) points.elementAt(x).clone());
		}
		double xGrad, yGrad;

		xGrad = yGrad = 0.0;
		Point p2;
		int xDir, yDir, dx, dy;
		while (dots.hasMoreElements()) {
			//Examine vertex point and go down to next vertex point
			p2 = dots.nextElement();
			if (lastPoint != null) {
				dx = Math.abs(p2.x - lastPoint.x);
				dy = Math.abs(p2.y - lastPoint.y);
				yGrad = (dx == 0 ? 0.0 : ((double) dy / (double) dx));
				xGrad = (dy == 0 ? 0.0 : ((double) dx / (double) dy));
				xDir = (p2.x - lastPoint.x) > 0 ? 1 : -1;
				yDir = (p2.y - lastPoint.y) > 0 ? 1 : -1;
				if (dx > 0 && dx >= dy) {
					//Fill horizontally
					for (int i = 1; i < dx; i++) {
						probePoint.setLocation(i * xDir + lastPoint.x, (int) (lastPoint.y + i * yGrad * yDir + 0.5));
						//Map over to pointsVec
						pointsVec.insertElementAt(new Point(probePoint), pointsVec.indexOf(p2));
					}
				} else if (dy > 0 && dy > dx) {
					//Fill vertically
					for (int i = 1; i < dy; i++) {
						probePoint.setLocation((int) (lastPoint.x + i * xGrad * xDir + 0.5), i * yDir + lastPoint.y);
						pointsVec.insertElementAt(new Point(probePoint), pointsVec.indexOf(p2));
					}
				}
			}
			lastPoint = p2;
		}
		//Map pointsVec over to points
		points.clear();
		// The list now holds new Point objects, so references obtained earlier from getPoints or
		// getStartPoint no longer belong to the shape.
		points.addAll(pointsVec);
	}
}
