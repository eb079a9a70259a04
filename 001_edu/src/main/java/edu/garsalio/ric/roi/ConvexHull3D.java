/*
 * Sets the current ROI colour on every voxel inside the 3D convex hull of either the voxels that
 * pass a value threshold or the voxels in the selected ROIs. makeConvexHull gathers boundary
 * voxels with findPoints, which also records their bounding box in the xMin..zMax fields. It then
 * builds a hull with QuickHull3D, turns each face into a plane, and walks the bounding box,
 * setting the output bit on voxels that already qualify or that lie inside every plane. Slice-only
 * mode limits all of this to one slice, and so does a point set that turns out to be flat. The
 * flags, bounds and planes are fields set during each call and read by the helper methods.
 */
package edu.garsalio.ric.roi;

import Jama.Matrix;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.util.Vector;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;

public class ConvexHull3D {
	
	private ROIManagerUser user;
	private Volume volume;
	private Volume currentVolume;
	private ROIManager roi;
	
	/**
	 * One plane per hull face, with (x, y, z) the face normal and w the offset; filled by
	 * makeConvexHull and read by intersects.
	 */
	private Vector4d[] planes;
	
	private Coordinate tempCoor = new Coordinate();
	
	private double min;
	private double max;
	private double xSize;
	private double ySize;
	private double zSize;
	
	boolean doRange;
	boolean excludeZero;
	boolean isSliceOnly;
	boolean doROIMode;
	boolean isWorldMode;
	boolean isWorldTransformMode;
	boolean isIndexTransformMode;
	
	private int currentColor;
	private int xDim;
	private int yDim;
	private int zDim;
	/**
	 * Bounding box of the edge voxels found by the last findPoints call; it is reduced to the
	 * slice in slice-only mode and then used as the fill region.
	 */
	private int xMin;
	private int xMax;
	private int yMin;
	private int yMax;
    private int zMin;
	private int zMax;
	
	private int sliceDir;
	private int sliceNum;
	
	/**
	 * inputMask holds the bits of the selected ROIs; outputMask is the single bit of the current
	 * ROI, e.g. colour 3 gives 0x08.
	 */
	private byte inputMask;
	private byte outputMask;
	
	public ConvexHull3D(ROIManager roi) {
		this.roi = roi;
		this.user = this.roi.getUser();
		volume = user.getBaseVolume();
		currentVolume = user.getCurrentVolume();
	}
	
	/**
	 * Builds the hull around the selected ROIs instead of thresholded values; with doROIMode set,
	 * the edge and fill tests never read the zero threshold arguments passed below.
	 */
	public void makeConvexHullROI(boolean isSliceOnly) {
		doROIMode = true;
		makeConvexHull(0, 0, false, false, isSliceOnly);
	}
	
	/**
	 * A voxel passes when its value is >= min, also <= max if doRange, and nonzero if excludeZero;
	 * any exception is printed to standard error and shown in the user's error dialog rather than
	 * rethrown.
	 */
	public void makeConvexHull(double min, double max, boolean doRange, boolean excludeZero, boolean isSliceOnly) {
		this.isSliceOnly = isSliceOnly;
		sliceDir = user.getMainSliceDirection();
		sliceNum = user.getMainSliceNumber();
		try {
			isWorldMode = user.isWorldMode();
			isWorldTransformMode = user.isCurrentWorldTransformMode();
			isIndexTransformMode = user.isCurrentIndexTransformMode();
			
			ImageDimensions id = volume.getImageDimensions();
			xDim = id.getX();
			yDim = id.getY();
			zDim = id.getZ();
			VoxelDimensions vd = volume.getVoxelDimensions();
			xSize = vd.getXSize();
			ySize = vd.getYSize();
			zSize = vd.getZSize();
			currentColor = roi.getCurrentROI();
			inputMask = roi.getSelectedROIs();
			outputMask = (byte)(1 << currentColor);
			
			this.min = min;
			this.max = max;
			this.doRange = doRange;
			this.excludeZero = excludeZero;
			
			int startX = 0;
			int endX = xDim-1;
			int startY = 0;
			int endY = yDim-1;
			int startZ = 0;
			int endZ = zDim-1;
			
			// Slice direction: 0 = z, 1 = y, otherwise x.
			if (this.isSliceOnly) {
				if (sliceDir == 0) {
					startZ = Math.max(sliceNum-1, 0);
					endZ = Math.min(sliceNum+1, zDim-1);
				} else if (sliceDir == 1) {
					startY = Math.max(sliceNum-1, 0);
					endY = Math.min(sliceNum+1, yDim-1);
				} else {
					startX = Math.max(sliceNum-1, 0);
					endX = Math.min(sliceNum+1, xDim-1);
				}
			}
			
			Vector<Point3d> points = findPoints(startX, endX, startY, endY, startZ, endZ);
			
			// If completely flat in z, y, or x directions, then only do this one slice plus neighbors.
			boolean doVolume = true;
			if (!this.isSliceOnly) {
				if (zMin == zMax) {
					doVolume = false;
					sliceDir = 0;
					sliceNum = zMin;
					startZ = sliceNum - 1;
					endZ = sliceNum + 1;
				} else if (yMin == yMax) {
					doVolume = false;
					sliceDir = 1;
					sliceNum = yMin;
					startY = sliceNum - 1;
					endY = sliceNum + 1;
				} else if (xMin == xMax) {
					doVolume = false;
					sliceDir = 2;
					sliceNum = xMin;
					startX = sliceNum - 1;
					endX = sliceNum + 1;
				}
			}
			
			if (!doVolume) {
				this.isSliceOnly = true;
				points = findPoints(startX, endX, startY, endY, startZ, endZ);
			}
			
			// Shrinks the fill region in the slice direction to the slice itself, so only that
			// slice is written.
			if (this.isSliceOnly) {
				if (sliceDir == 0) { zMin = zMax = sliceNum; }
				else if (sliceDir == 1) { yMin = yMax = sliceNum; }
				else { xMin = xMax = sliceNum; }
			}
			
			Point3d[] p = new Point3d[points.size()];
			points.toArray(p);
			
			QuickHull3D qh = new QuickHull3D();
			qh.build(p);
			
			Point3d[] vertices = qh.getVertices();
			int[][] faceIndices = qh.getFaces();
			// Each face becomes a plane through its first three vertices; createPlane reuses the
			// one Matrix as scratch space.
			planes = new Vector4d[faceIndices.length];
			
			Matrix m = new Matrix(new double[3][3]);
			
			for (int i=0; i<faceIndices.length; i++) {
				planes[i] = createPlane(vertices[faceIndices[i][0]], vertices[faceIndices[i][1]], vertices[faceIndices[i][2]], m);
			}
			
			Point3d test = new Point3d();
			
			// The undo region is set before any mask changes, and the clipboard stores each
			// voxel's old mask value before the write in the same iteration.
			roi.setUndoDimensions(xMin, xMax, yMin, yMax, zMin, zMax, 0);
			ROIClipboard clipboard = roi.getClipboard();
			if (clipboard != null)
				clipboard.initializePutting();
			
			for (int z = zMin; z <= zMax; z++) {
				for (int y = yMin; y <= yMax; y++) {
					for (int x = xMin; x <= xMax; x++) {
						
						if (clipboard != null)
							clipboard.put(roi.getROIMaskValue(x, y, z));
						
						// Voxels that already pass the threshold or carry a selected ROI bit are
						// set without the hull test; only the others go through intersects.
						if (!doROIMode) {
							double v = getValue(x, y, z);
							if ((v >= this.min) && (!this.doRange || v <= this.max) && (!this.excludeZero || v != 0.0)) {
								roi.addROIMaskValue(x, y, z, outputMask);
								continue;
							}
						} else {
							if ((roi.getROIMaskValue(x, y, z) & inputMask) != 0) {
								roi.addROIMaskValue(x, y, z, outputMask);
								continue;
							}
						}
						
						test.x = x;
						test.y = y;
						test.z = z;
						
						if (intersects(test)) {
							roi.addROIMaskValue(x, y, z, outputMask);
						}
					}
				}
			}
			
			if (clipboard != null)
				clipboard.finishPutting();
		} catch (Exception e) {
			System.err.println("ConvexHull3D: " + e.getMessage());
			if (user != null)
				user.showErrorDialog("Could not make convex hull!", "ROI Error");
		}
	}
	
	/**
	 * Returns the edge voxels of the given box as hull input; when no voxel is an edge, the
	 * bounding box fields keep their earlier values.
	 */
	private Vector<Point3d> findPoints(int startX, int endX, int startY, int endY, int startZ, int endZ) {
		Vector<Point3d> points = new Vector<Point3d>();
		
		boolean first = true;
		
		for (int z = startZ; z <= endZ; z++) {
			for (int y = startY; y <= endY; y++) {
				for (int x = startX; x <= endX; x++) {
					
					if (testForEdge(x, y, z)) {
						points.add(new Point3d(x, y, z));
						
						// Keep track of min and max x, y, and z.
						if (first) {
							xMax = xMin = x;
							yMax = yMin = y;
							zMax = zMin = z;
							first = false;
						} else {
							if (xMin > x) {
								xMin = x;
							} else if (xMax < x) {
								xMax = x;
							}
							
							if (yMin > y) {
								yMin = y;
							} else if (yMax < y) {
								yMax = y;
							}
							
							if (zMin > z) {
								zMin = z;
							} else if (zMax < z) {
								zMax = z;
							}
						}
						
					}
				}
			}
		}
		
		return points;
	}
	
	/**
	 * Samples currentVolume at an index position, in world mode through the user's index-to-world
	 * conversion, otherwise at index times voxel size, e.g. x = 10 with xSize 0.5 gives 5.0 mm;
	 * the transform-mode flag is passed through.
	 */
	private double getValue(int x, int y, int z) {
		double v = 0.0;
		
		if (isSliceOnly) {
			if (sliceDir == 0) {
				z = sliceNum;
			} else if (sliceDir == 1) {
				y = sliceNum;
			} else {
				x = sliceNum;
			}
		}
		
		if (isWorldMode) {
			tempCoor.setValues(x, y, z);
			user.convertIndexToWorldCoordinate(tempCoor);
			if (isWorldTransformMode) {
				v = currentVolume.getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, true);
			} else {
				v = currentVolume.getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, false);
			}
		} else {
			if (isIndexTransformMode) {
				v = currentVolume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, true, true);
			} else {
				v = currentVolume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, false, true);
			}
		}
		
		return v;
	}
	
	public boolean testForEdge(int x, int y, int z) {
		if (!doROIMode) {
			return testForEdgeImage(x, y, z);
		} else {
			return testForEdgeROI(x, y, z);
		}
	}
	
	/**
	 * A passing voxel is an edge when any of its 26 neighbours lies outside the volume or fails
	 * the threshold, e.g. with min 100 a voxel of 120 next to one of 80; interior voxels cannot be
	 * hull vertices, so skipping them keeps the point set small.
	 */
	public boolean testForEdgeImage(int x, int y, int z) {
		double v = getValue(x, y, z);
		
		if (v >= this.min && (!this.doRange || v <= this.max) && (!this.excludeZero || v != 0.0)) {
			for (int i=-1; i<=1; i++) {
				for (int j=-1; j<=1; j++) {
					for (int k=-1; k<=1; k++) {
						if (x+i < 0 || x+i >= xDim || y+j < 0 || y+j >= yDim
								|| z+k < 0 || z+k >= zDim) {
							return true;
						} else {
							double vNeighbor = getValue(x+i, y+j, z+k);
							if (vNeighbor < this.min || (this.doRange && vNeighbor > this.max) || (this.excludeZero && vNeighbor == 0.0))
								return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	private byte getROIValue(int x, int y, int z) {
		if (isSliceOnly) {
			if (sliceDir == 0) {
				z = sliceNum;
			} else if (sliceDir == 1) {
				y = sliceNum;
			} else {
				x = sliceNum;
			}
		}
		
		return roi.getROIMaskValue(x, y, z);
	}
	
	/**
	 * Same edge rule as testForEdgeImage, with membership meaning that any selected ROI bit is
	 * set.
	 */
	public boolean testForEdgeROI(int x, int y, int z) {
		if ((getROIValue(x, y, z) & inputMask) != 0) {
			for (int i=-1; i<=1; i++) {
				for (int j=-1; j<=1; j++) {
					for (int k=-1; k<=1; k++) {
						if (x+i < 0 || x+i >= xDim || y+j < 0 || y+j >= yDim
								|| z+k < 0 || z+k >= zDim) {
							return true;
						} else {
							if ((getROIValue(x+i, y+j, z+k) & inputMask) == 0)
								return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/** Computes the plane coefficients (A, B, C, D) through three points using determinants. */
	public Vector4d createPlane(Point3d a, Point3d b, Point3d c, Matrix m) {
		// The determinants give (A, B, C) as the cross product (b-a)x(c-a) and D as minus its dot
		// product with a; e.g. a=(0,0,0), b=(1,0,0), c=(0,1,0) give (0, 0, 1, 0).
		double[][] mA = m.getArray();
		
		double A, B, C, D;

		mA[0][0] = 1.0;
		mA[0][1] = a.y;
		mA[0][2] = a.z;
		mA[1][0] = 1.0;
		mA[1][1] = b.y;
		mA[1][2] = b.z;
		mA[2][0] = 1.0;
		mA[2][1] = c.y;
		mA[2][2] = c.z;
		
		A = m.det();
		
		mA[0][0] = a.x;
		mA[0][1] = 1.0;
		mA[0][2] = a.z;
		mA[1][0] = b.x;
		mA[1][1] = 1.0;
		mA[1][2] = b.z;
		mA[2][0] = c.x;
		mA[2][1] = 1.0;
		mA[2][2] = c.z;
		
		B = m.det();
		
		mA[0][0] = a.x;
		mA[0][1] = a.y;
		mA[0][2] = 1.0;
		mA[1][0] = b.x;
		mA[1][1] = b.y;
		mA[1][2] = 1.0;
		mA[2][0] = c.x;
		mA[2][1] = c.y;
		mA[2][2] = 1.0;
		
		C = m.det();
		
		mA[0][0] = a.x;
		mA[0][1] = a.y;
		mA[0][2] = a.z;
		mA[1][0] = b.x;
		mA[1][1] = b.y;
		mA[1][2] = b.z;
		mA[2][0] = c.x;
		mA[2][1] = c.y;
		mA[2][2] = c.z;
		
		D = -1.0 * m.det();
		
		return new Vector4d(A, B, C, D);
	}
	
	/**
	 * A point is inside when it is on or behind every face plane within EPSILON; QuickHull3D
	 * orders face vertices counter-clockwise as seen from outside, so normals point outward and a
	 * positive value means outside, e.g. plane (0,0,1,0) rejects z = 2.
	 */
	public boolean intersects(Point3d b) {
		for (int i=0; i<planes.length; i++) {
			double dot = b.x * planes[i].x + b.y * planes[i].y + b.z * planes[i].z + planes[i].w;
			if (dot > EPSILON) {
				return false;
			}
		}
		return true;
	}
	
	class Vector4d {
		public double x;
		public double y;
		public double z;
		public double w;
		
		public Vector4d(double x, double y, double z, double w) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.w = w;
		}
	}
	
	/**
	 * Tolerance so that voxels lying exactly on a face plane still count as inside.
	 */
	public final static double EPSILON = 0.000001d;
	
}
