/*
 * Builds a convex hull around the boundary voxels of a region and tests points against it. A build
 * picks voxels in one of two ways: by an intensity rule on the base volume, or by overlap with a
 * bit mask in the ROI manager. It keeps those that touch an out-of-volume or non-qualifying
 * neighbour, passes them to QuickHull3D, and turns each hull face into a plane. intersects and
 * getBounds read the planes and bounds left by the last make call, so a build must come first.
 */
package edu.garsalio.ric.roi;

import Jama.Matrix;

import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;

import java.util.Vector;

import javax.vecmath.Vector4d;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;

public class ConvexHull3D {
	private final ROIManager roi;
	private final ROIUser user;
	private final Volume volume;

	private int xDim;
	private int yDim;
	private int zDim;
	private int tLoc;

	private int xMin;
	private int xMax;
	private int yMin;
	private int yMax;
	private int zMin;
	private int zMax;

	private int sliceNum;
	private int sliceDir;

	private double min;
	private double max;

	private long inputMask;

	private boolean doRange;
	private boolean excludeZero;
	private boolean isSliceOnly;
	private boolean doROIMode;
	private boolean isSeries;

	/**
	 * One plane per hull face as (a, b, c, d); a point where a x + b y + c z + d exceeds EPSILON
	 * lies outside that face.
	 */
	private Vector4d[] planes;

	private final VolumeData volData;

	public final static double EPSILON = 0.000001;

	public ConvexHull3D(ROIManager roi, ROIUser user) {
		this.roi = roi;
		this.user = user;

		volume = (Volume) user.getBaseVolume();
		volData = new VolumeData(user);
	}

	public ImageBounds getBounds() {
		return new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax);
	}

	/**
	 * A point counts as inside when no plane puts it more than EPSILON on the positive side, so
	 * points lying on a face count as inside.
	 */
	public boolean intersects(double xLoc, double yLoc, double zLoc) {
		for (Vector4d plane : planes) {
			if (xLoc * plane.x + yLoc * plane.y + zLoc * plane.z + plane.w > EPSILON) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A tLoc of -1 means the volume's current timepoint; doMakeConvexHull resolves it again from
	 * the raw argument.
	 */
	public void makeConvexHull(double min, double max, boolean doRange, boolean excludeZero, boolean doSliceOnly, int tLoc, long mask) {
		inputMask = mask;
		this.tLoc = tLoc == -1 ? volume.getCurrentTimepoint() : tLoc;

		doMakeConvexHull(min, max, doRange, excludeZero, doSliceOnly, tLoc);
	}

	/**
	 * Switches testForEdge to the mask test, in which the intensity arguments are unused; with
	 * isSeries set, mask values are read at tLoc.
	 */
	public void makeConvexHullROI(boolean isSliceOnlyVal, boolean isSeries, int tLoc, long mask) {
		doROIMode = true;
		inputMask = mask;
		this.isSeries = isSeries;

		boolean isSliceOnly = isSliceOnlyVal;

		this.tLoc = isSeries ? tLoc : 0;

		doMakeConvexHull(0, 0, false, false, isSliceOnly, tLoc);
	}

	public boolean testForEdge(int xLoc, int yLoc, int zLoc) {
		if (!doROIMode) {
			return testForEdgeImage(xLoc, yLoc, zLoc);
		}

		return testForEdgeROI(xLoc, yLoc, zLoc);
	}

	public boolean testForEdgeImage(int xLoc, int yLoc, int zLoc) {
		double value = getValue(xLoc, yLoc, zLoc);

		// A voxel qualifies when it passes the intensity rule, and it is an edge when any of its
		// 26 neighbours lies outside the volume or fails the rule. E.g. a qualifying voxel at x 0
		// is always an edge, because its neighbour at x -1 is out of bounds. The loop also checks
		// the centre voxel, which always passes.
		if (value >= min && (!doRange || value <= max) && (!excludeZero || value != 0)) {
			for (int ctrZ = -1; ctrZ <= 1; ctrZ++) {
				for (int ctrY = -1; ctrY <= 1; ctrY++) {
					for (int ctrX = -1; ctrX <= 1; ctrX++) {
						int xLocCurrent = xLoc + ctrX;
						int yLocCurrent = yLoc + ctrY;
						int zLocCurrent = zLoc + ctrZ;

						if (xLocCurrent < 0 || xLocCurrent >= xDim || yLocCurrent < 0 || yLocCurrent >= yDim || zLocCurrent < 0 || zLocCurrent >= zDim) {
							return true;
						}

						double edgeValue = getValue(xLocCurrent, yLocCurrent, zLocCurrent);

						if (edgeValue < min || (doRange && edgeValue > max) || (excludeZero && edgeValue == 0)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	public boolean testForEdgeROI(int xLoc, int yLoc, int zLoc) {
		// Uses the same neighbourhood test, but a voxel qualifies when its mask value shares any
		// bit with inputMask.
		if ((getROIValue(xLoc, yLoc, zLoc) & inputMask) != 0) {
			for (int ctrZ = -1; ctrZ <= 1; ctrZ++) {
				for (int ctrY = -1; ctrY <= 1; ctrY++) {
					for (int ctrX = -1; ctrX <= 1; ctrX++) {
						int xLocCurrent = xLoc + ctrX;
						int yLocCurrent = yLoc + ctrY;
						int zLocCurrent = zLoc + ctrZ;

						if (xLocCurrent < 0 || xLocCurrent >= xDim || yLocCurrent < 0 || yLocCurrent >= yDim || zLocCurrent < 0 || zLocCurrent >= zDim) {
							return true;
						}

						if ((getROIValue(xLocCurrent, yLocCurrent, zLocCurrent) & inputMask) == 0) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Finds the plane a x + b y + c z + d = 0 through three points by cofactor determinants. One
	 * 3x3 matrix is refilled in place; the second fill changes only the first two columns and
	 * relies on the third still holding the z values from the first. E.g. (0,0,0), (1,0,0),
	 * (0,1,0) give a 0, b 0, c 1, d 0: the plane z = 0 with its positive side above. The face's
	 * vertex order decides which side is positive.
	 */
	private Vector4d createPlane(Point3d p1, Point3d p2, Point3d p3, Matrix matrix) {
		double[][] mat = matrix.getArray();

		mat[0][0] = 1;
		mat[0][1] = p1.y;
		mat[0][2] = p1.z;
		mat[1][0] = 1;
		mat[1][1] = p2.y;
		mat[1][2] = p2.z;
		mat[2][0] = 1;
		mat[2][1] = p3.y;
		mat[2][2] = p3.z;

		double a = matrix.det();

		mat[0][0] = p1.x;
		mat[0][1] = 1;
		mat[1][0] = p2.x;
		mat[1][1] = 1;
		mat[2][0] = p3.x;
		mat[2][1] = 1;

		double b = matrix.det();

		mat[0][0] = p1.x;
		mat[0][1] = p1.y;
		mat[0][2] = 1;
		mat[1][0] = p2.x;
		mat[1][1] = p2.y;
		mat[1][2] = 1;
		mat[2][0] = p3.x;
		mat[2][1] = p3.y;
		mat[2][2] = 1;

		double c = matrix.det();

		// These should be negative, as the center of the original points will
		// be on
		// the "negative" side of the planes here, and positive (as positive is
		// "outside").
		mat[0][0] = p1.x;
		mat[0][1] = p1.y;
		mat[0][2] = p1.z;
		mat[1][0] = p2.x;
		mat[1][1] = p2.y;
		mat[1][2] = p2.z;
		mat[2][0] = p3.x;
		mat[2][1] = p3.y;
		mat[2][2] = p3.z;

		double d = -1 * matrix.det();

		return new Vector4d(a, b, c, d);
	}

	private void doMakeConvexHull(double min, double max, boolean doRange, boolean excludeZero, boolean doSliceOnly, int tLoc) {
		isSliceOnly = doSliceOnly;
		sliceDir = user.getSliceDirection();
		sliceNum = user.getSliceNumber();
		this.tLoc = tLoc == -1 ? volume.getCurrentTimepoint() : tLoc;

		ImageDimensions id = volume.getImageDimensions();

		xDim = id.getX();
		yDim = id.getY();
		zDim = id.getZ();

		this.min = min;
		this.max = max;
		this.doRange = doRange;
		this.excludeZero = excludeZero;

		int zMinSearch = 0;
		int yMinSearch = 0;
		int xMinSearch = 0;
		int xMaxSearch = xDim - 1;
		int yMaxSearch = yDim - 1;
		int zMaxSearch = zDim - 1;

		// The slice-only search spans the slice plus one layer on each side, clamped to the
		// volume. getValue and getROIValue read the chosen slice for all three layers, which gives
		// a slab three voxels thick so the hull points are not coplanar.
		if (isSliceOnly) {
			if (sliceDir == 0) {
				zMinSearch = Math.max(sliceNum - 1, 0);
				zMaxSearch = Math.min(sliceNum + 1, zDim - 1);
			} else if (sliceDir == 1) {
				yMinSearch = Math.max(sliceNum - 1, 0);
				yMaxSearch = Math.min(sliceNum + 1, yDim - 1);
			} else {
				xMinSearch = Math.max(sliceNum - 1, 0);
				xMaxSearch = Math.min(sliceNum + 1, xDim - 1);
			}
		}

		Vector<Point3d> pointsVec = findPoints(xMinSearch, xMaxSearch, yMinSearch, yMaxSearch, zMinSearch, zMaxSearch);

		/*
		 * If all found points lie within a single slice, redo the search
		 * restricted to that slice.
		 */
		boolean isValidBounds = true;

		// Axes are tried in z, y, x order, so only the first flat axis found is used.
		if (!isSliceOnly) {
			if (zMin == zMax) {
				isValidBounds = false;
				sliceDir = 0;
				sliceNum = zMin;
				zMinSearch = sliceNum - 1;
				zMaxSearch = sliceNum + 1;
			} else if (yMin == yMax) {
				isValidBounds = false;
				sliceDir = 1;
				sliceNum = yMin;
				yMinSearch = sliceNum - 1;
				yMaxSearch = sliceNum + 1;
			} else if (xMin == xMax) {
				isValidBounds = false;
				sliceDir = 2;
				sliceNum = xMin;
				xMinSearch = sliceNum - 1;
				xMaxSearch = sliceNum + 1;
			}
		}

		if (!isValidBounds) {
			isSliceOnly = true;
			pointsVec = findPoints(xMinSearch, xMaxSearch, yMinSearch, yMaxSearch, zMinSearch, zMaxSearch);
		}

		// isSliceOnly and isValidBounds both must now be set correctly.
		if (isSliceOnly) {
			// The stored bounds collapse to the slice itself, dropping the three-layer thickness
			// on the slice axis.
			if (sliceDir == 0) {
				zMin = zMax = sliceNum;
			} else if (sliceDir == 1) {
				yMin = yMax = sliceNum;
			} else {
				xMin = xMax = sliceNum;
			}
		}

		Point3d[] allPoints = new Point3d[pointsVec.size()];
		pointsVec.toArray(allPoints);

		QuickHull3D qh = new QuickHull3D();
		qh.build(allPoints);

		Point3d[] pointsProcessed = qh.getVertices();
		int[][] faces = qh.getFaces();

		planes = new Vector4d[faces.length];

		Matrix matrix = new Matrix(new double[3][3]);

		// A face can list more than three vertices; its first three fix the plane, since all
		// vertices of a face lie on one plane.
		for (int ctr = 0; ctr < faces.length; ctr++) {
			planes[ctr] = createPlane(pointsProcessed[faces[ctr][0]], pointsProcessed[faces[ctr][1]], pointsProcessed[faces[ctr][2]], matrix);
		}
	}

	/**
	 * Scans the box in z, y, x order, collecting edge voxels and widening the min and max fields
	 * to their extent; if none are found, those fields keep their earlier values.
	 */
	private Vector<Point3d> findPoints(int xMinSearch, int xMaxSearch, int yMinSearch, int yMaxSearch, int zMinSearch, int zMaxSearch) {
		Vector<Point3d> pointsVec = new Vector<>();
		boolean boundsInitialized = false;

		for (int ctrZ = zMinSearch; ctrZ <= zMaxSearch; ctrZ++) {
			for (int ctrY = yMinSearch; ctrY <= yMaxSearch; ctrY++) {
				for (int ctrX = xMinSearch; ctrX <= xMaxSearch; ctrX++) {
					if (testForEdge(ctrX, ctrY, ctrZ)) {
						pointsVec.add(new Point3d(ctrX, ctrY, ctrZ));

						if (!boundsInitialized) {
							xMax = ctrX;
							xMin = ctrX;
							yMax = ctrY;
							yMin = ctrY;
							zMax = ctrZ;
							zMin = ctrZ;
							boundsInitialized = true;
						} else {
							// The else-if holds because, once bounds exist, a value cannot be both
							// below the minimum and above the maximum.
							if (xMin > ctrX) {
								xMin = ctrX;
							} else if (xMax < ctrX) {
								xMax = ctrX;
							}

							if (yMin > ctrY) {
								yMin = ctrY;
							} else if (yMax < ctrY) {
								yMax = ctrY;
							}

							if (zMin > ctrZ) {
								zMin = ctrZ;
							} else if (zMax < ctrZ) {
								zMax = ctrZ;
							}
						}
					}
				}
			}
		}

		return pointsVec;
	}

	private long getROIValue(int xLocVal, int yLocVal, int zLocVal) {
		int xLoc = xLocVal;
		int yLoc = yLocVal;
		int zLoc = zLocVal;

		// In slice-only mode the coordinate on the slice axis is replaced by sliceNum, so every
		// layer of the slab reads the same slice; sliceDir 0 means z, 1 means y, and anything else
		// means x.
		if (isSliceOnly) {
			if (sliceDir == 0) {
				zLoc = sliceNum;
			} else if (sliceDir == 1) {
				yLoc = sliceNum;
			} else {
				xLoc = sliceNum;
			}
		}

		if (isSeries) {
			return roi.getMaskValue(xLoc, yLoc, zLoc, tLoc);
		}

		return roi.getMaskValue(xLoc, yLoc, zLoc);
	}

	private double getValue(int ctrXVal, int ctrYVal, int ctrZVal) {
		int ctrX = ctrXVal;
		int ctrY = ctrYVal;
		int ctrZ = ctrZVal;

		if (isSliceOnly) {
			if (sliceDir == 0) {
				ctrZ = sliceNum;
			} else if (sliceDir == 1) {
				ctrY = sliceNum;
			} else {
				ctrX = sliceNum;
			}
		}

		// Uses the same slice substitution as getROIValue, then reads at the build's timepoint.
		return volData.getValue(ctrX, ctrY, ctrZ, tLoc);
	}
}
