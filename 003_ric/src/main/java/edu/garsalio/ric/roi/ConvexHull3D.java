package edu.garsalio.ric.roi;

import Jama.Matrix;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.util.Vector;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;

/**
 * Creates a convex hull roi from either the current slice or the entire volume.
 */
public class ConvexHull3D {

    /** The user of the ROIManager. */
    private ROIManagerUser user;

    /** The original Volume data. */
    private Volume volume;

    /** The Volume data of the current result window. */
    private Volume currentVolume;

    /** The ROIManager. */
    private ROIManager roi;

    /** The array of planes that define the convex hull. */
    private Vector4d[] planes;

    /** Used to reduce object creation. */
    private Coordinate tempCoor = new Coordinate();

    /** The minimum threshold. */
    private double min;

    /** The maximum threshold. */
    private double max;

    /** xSize */
    private double xSize;

    /** ySize */
    private double ySize;

    /** zSize */
    private double zSize;

    /** Whether to use the threshold boundaries. */
    boolean doRange;

    /** Whether to exclude all zeros. */
    boolean excludeZero;

    /** Whether to use only the current slice. */
    boolean isSliceOnly;

    /** Whether to operate in ROI mode or Image mode. */
    boolean doROIMode;

    /** Whether we are in world coordinate mode. */
    boolean isWorldMode;

    /** Whether we are in world transform mode. */
    boolean isWorldTransformMode;

    /** Whether we are in index transform mode. */
    boolean isIndexTransformMode;

    /** The color of the current ROI. */
    private int currentColor;

    /** The dimensionality of the volume. */
    private int xDim, yDim, zDim;

    /** The pseudo-bounding box. */
    private int xMin, xMax, yMin, yMax, zMin, zMax;

    /** The current slice direction. */
    private int sliceDir;

    /** The current slice number. */
    private int sliceNum;

    /** The mask used to check if a neighbor is in the ROI, for use with ROI-based hulls.
     * All selected ROIs. */
    private byte inputMask;

    /** The ROI being filled.
     * The current ROI. */
    private byte outputMask;

    /**
     * Tolerance used when testing a point against the hull planes.
     */
    public static final double EPSILON = 1e-6;

    /**
     * Creates a new instance of ConvexHull3D.
     *
     * @param roiManager The ROIManager used to access image data.
     */
    public ConvexHull3D(ROIManager roiManager) {

        super();

        roi = roiManager;

        user = roi.getUser();

        // Both volumes are fetched once, here; a later change of the base or current volume is not
        // seen by this instance.
        volume = user.getBaseVolume();

        currentVolume = user.getCurrentVolume();

    }

    /**
     * Makes a convex hull ROI from the selected ROIs.
     *
     * @param isSliceOnly Whether to operate only within the current slice.
     */
    public void makeConvexHullROI(boolean isSliceOnly) {

        this.doROIMode = true;

        makeConvexHull(0.0, 0.0, false, false, isSliceOnly);

    }

    /**
     * Makes a convex hull around an image slice or entire volume.
     *
     * @param min               Minimum threshold.
     * @param max               Maximum threshold.
     * @param doRange           Whether to use a threshold.
     * @param excludeZeroValues Whether to exclude all zeros.
     * @param doSliceOnly       Whether to operate only within the current slice.
     */
    public void makeConvexHull(double min, double max, boolean doRange, boolean excludeZeroValues, boolean doSliceOnly) {

        isSliceOnly = doSliceOnly;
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

            //index of the current colour
            currentColor = roi.getCurrentROI();

            //get ALL ROIs that are selected
            inputMask = roi.getSelectedROIs();

            //current colour only
            outputMask = (byte) (1 << currentColor);

            this.min = min;
            this.max = max;
            this.doRange = doRange;
            this.excludeZero = excludeZeroValues;

            int zMinSearch = 0;
            int yMinSearch = 0;
            int xMinSearch = 0;

            int xMaxSearch = xDim - 1;
            int yMaxSearch = yDim - 1;
            int zMaxSearch = zDim - 1;

            // above initialized to search entire volume

            //if slice only, just get the points within the slice, but must test an extra slice
            //for planes on each extent
            if (isSliceOnly) {
                // In slice-only mode every read replaces the slice coordinate with sliceNum, so
                // the searched slices hold copies of the same points and give the hull depth along
                // the slice axis. Clamping leaves only two slices when sliceNum is the first or
                // last slice.
                if (sliceDir == 0) {
                    zMinSearch = Math.max(sliceNum - 1, 0);
                    zMaxSearch = Math.min(sliceNum + 1, zDim - 1);
                }
                else if (sliceDir == 1) {
                    yMinSearch = Math.max(sliceNum - 1, 0);
                    yMaxSearch = Math.min(sliceNum + 1, yDim - 1);
                }
                else {
                    xMinSearch = Math.max(sliceNum - 1, 0);
                    xMaxSearch = Math.min(sliceNum + 1, xDim - 1);
                }
            }

            //Find all points on the edge of the select image
            Vector<Point3d> pointsVec = findPoints(xMinSearch, xMaxSearch,
                                                   yMinSearch, yMaxSearch,
                                                   zMinSearch, zMaxSearch);

            boolean isValidBounds = true;

            // test to see if only one slice is needed, edges are incremented b/c of extra testing
            if (!isSliceOnly) {
                // findPoints has set xMin..zMax to the extent of the edge points. If that extent
                // is flat along the first axis tested, the search is redone as slice-only through
                // that plane. These bounds are not clamped; reads are redirected to sliceNum, so a
                // search slice outside the volume still reads the plane.
                if (zMin == zMax) {
                    isValidBounds = false;
                    sliceDir = 0;
                    sliceNum = zMin;
                    zMinSearch = sliceNum - 1;
                    zMaxSearch = sliceNum + 1;
                }
                else if (yMin == yMax) {
                    isValidBounds = false;
                    sliceDir = 1;
                    sliceNum = yMin;
                    yMinSearch = sliceNum - 1;
                    yMaxSearch = sliceNum + 1;
                }
                else if (xMin == xMax) {
                    isValidBounds = false;
                    sliceDir = 2;
                    sliceNum = xMin;
                    xMinSearch = sliceNum - 1;
                    xMaxSearch = sliceNum + 1;
                }
            }

            if (!isValidBounds) {
                isSliceOnly = true;
                // This second search overwrites xMin..zMax again.
                pointsVec = findPoints(xMinSearch, xMaxSearch,
                                       yMinSearch, yMaxSearch,
                                       zMinSearch, zMaxSearch);
            }

            // correct the extent
            if (isSliceOnly) {
                // The extent along the slice axis collapses to sliceNum, so the fill below writes
                // only that slice even though points were gathered from its neighbours.
                if (sliceDir == 0) {
                    zMin = zMax = sliceNum;
                }
                else if (sliceDir == 1) {
                    yMin = yMax = sliceNum;
                }
                else {
                    xMin = xMax = sliceNum;
                }
            }

            //Get the required points for the quickhull algorithm.
            Point3d[] allPoints = new Point3d[pointsVec.size()];
            // Fewer than four points, or points all in one plane, make the hull build throw. That
            // ends in the catch below before any mask value is written.
            pointsVec.toArray(allPoints);

            //Perform the quickhull.
            QuickHull3D qh = new QuickHull3D();
            qh.build(allPoints);

            //Find the points and faces for the convex hull.
            Point3d[] pointsProcessed = qh.getVertices();
            // Each face lists indices into the vertex array. Only its first three vertices are
            // used, which is enough to fix the plane of a face with more vertices.
            int[][] faces = qh.getFaces();

            //Get the planes and data required for the convex hull.
            planes = new Vector4d[faces.length];
            // One matrix serves every determinant; createPlane writes into its backing array
            // through getArray.
            Matrix matrix = new Matrix(new double[3][3]);

            // The plane sign relies on QuickHull3D listing face vertices counter-clockwise as seen
            // from outside. Each normal then points out of the hull, and inside points evaluate to
            // zero or less.
            for (int ctr = 0; ctr < faces.length; ctr++) {
                planes[ctr] = createPlane(pointsProcessed[faces[ctr][0]],
                                          pointsProcessed[faces[ctr][1]],
                                          pointsProcessed[faces[ctr][2]], matrix);
            }

            //Test every point to see if it is within the convex hull and if so fill it with a value.
            Point3d testPoint = new Point3d();

            // use the xMin, etc. extrema of the edge points
            roi.setUndoDimensions(xMin, xMax, yMin, yMax, zMin, zMax, 0);

            //set all the values
            ROIClipboard clipboard = roi.getClipboard();
            // Old mask values are stored in z, y, x order over the same extent given to
            // setUndoDimensions, and each one before its voxel changes, so the region can be
            // restored.
            if (clipboard != null) clipboard.initializePutting();

            for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
                for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
                    for (int ctrX = xMin; ctrX <= xMax; ctrX++) {

                        if (clipboard != null) {
                            byte oldMaskData = roi.getROIMaskValue(ctrX, ctrY, ctrZ);
                            clipboard.put(oldMaskData);
                        }

                        // A voxel that meets the threshold itself, or already lies in a selected
                        // ROI, is marked without the plane test.
                        if (doROIMode == false) {
                            double value = getValue(ctrX, ctrY, ctrZ);
                            // min always applies; max applies only when doRange is set. Example:
                            // with min 10 and doRange false, a value of 500 passes.
                            if (value >= min && (!doRange || value <= max) && (!excludeZeroValues || value != 0)) {
                                roi.addROIMaskValue(ctrX, ctrY, ctrZ, outputMask);
                                continue;
                            }
                        }
                        else if ((roi.getROIMaskValue(ctrX, ctrY, ctrZ) & inputMask) != 0) {
                            roi.addROIMaskValue(ctrX, ctrY, ctrZ, outputMask);
                            continue;
                        }

                        // The hull was built from voxel indices, so the test point uses indices
                        // too, not millimetres or world coordinates.
                        testPoint.x = ctrX;
                        testPoint.y = ctrY;
                        testPoint.z = ctrZ;

                        if (intersects(testPoint) == true) {
                            roi.addROIMaskValue(ctrX, ctrY, ctrZ, outputMask);
                        }
                    }
                }
            }

            if (clipboard != null) clipboard.finishPutting();
        }
        catch (Exception ex) {
            // Any failure is reported only by message and dialog; nothing is rethrown.
            System.err.println("ConvexHull3D: " + ex.getMessage());
            if (user != null) user.showErrorDialog("Could not make convex hull!", "ROI Error");
        }
    }

    /**
     * Find all edge points to use for the convex hull algorithm.
     *
     * @param xMinSearch The minimum x index to search.
     * @param xMaxSearch The maximum x index to search.
     * @param yMinSearch The minimum y index to search.
     * @param yMaxSearch The maximum y index to search.
     * @param zMinSearch The minimum z index to search.
     * @param zMaxSearch The maximum z index to search.
     * @return The points on the edges.
     */
    private Vector<Point3d> findPoints(int xMinSearch, int xMaxSearch, int yMinSearch,
                                       int yMaxSearch, int zMinSearch, int zMaxSearch) {
        //Find all points on the edges of the object.
        Vector<Point3d> pointsVec = new Vector<Point3d>();
        // Until the first edge point is found, xMin..zMax keep their earlier values; a search with
        // no edge points leaves them unchanged.
        boolean boundsInitialized = false;

        for (int ctrZ = zMinSearch; ctrZ <= zMaxSearch; ctrZ++) {
            for (int ctrY = yMinSearch; ctrY <= yMaxSearch; ctrY++) {
                for (int ctrX = xMinSearch; ctrX <= xMaxSearch; ctrX++) {
                    // Only boundary voxels are gathered. Interior voxels cannot be hull vertices,
                    // so skipping them keeps the point set small.
                    if (testForEdge(ctrX, ctrY, ctrZ) == true) {

                        //Add the new edge point.
                        Point3d toAdd = new Point3d(ctrX, ctrY, ctrZ);
                        pointsVec.add(toAdd);

                        //If this is the first point on the edge.
                        if (boundsInitialized == false) {
                            xMax = ctrX;
                            xMin = ctrX;
                            yMax = ctrY;
                            yMin = ctrY;
                            zMax = ctrZ;
                            zMin = ctrZ;
                            boundsInitialized = true;
                        }
                        else { //Update the max and min edges of the object.
                            // else-if is enough because the first point sets min and max together,
                            // so a later coordinate cannot be both below min and above max.
                            if (xMin > ctrX) {
                                xMin = ctrX;
                            }
                            else if (xMax < ctrX) {
                                xMax = ctrX;
                            }

                            if (yMin > ctrY) {
                                yMin = ctrY;
                            }
                            else if (yMax < ctrY) {
                                yMax = ctrY;
                            }

                            if (zMin > ctrZ) {
                                zMin = ctrZ;
                            }
                            else if (zMax < ctrZ) {
                                zMax = ctrZ;
                            }
                        }
                    }
                }
            }
        }

        return pointsVec;
    }

    /**
     * Gets the value at a voxel location.
     *
     * @param ctrX The x coordinate.
     * @param ctrY The y coordinate.
     * @param ctrZ The z coordinate.
     * @return The value at the passed in location.
     */
    private double getValue(int ctrX, int ctrY, int ctrZ) {

        double current = 0.0;

        // In slice-only mode the slice coordinate is replaced by sliceNum, so neighbouring search
        // slices and neighbour offsets along that axis all read the current slice.
        if (isSliceOnly) {
            if (sliceDir == 0) {
                ctrZ = sliceNum;
            }
            else if (sliceDir == 1) {
                ctrY = sliceNum;
            }
            else {
                ctrX = sliceNum;
            }
        }


        // World mode samples the current volume at the world position of the index. Otherwise the
        // index is scaled to millimetres by the base volume's voxel size; for example, x index 10
        // with xSize 0.5 reads at 5.0 mm.
        if (isWorldMode) {
            tempCoor.setValues(ctrX, ctrY, ctrZ);
            user.convertIndexToWorldCoordinate(tempCoor);

            if (isWorldTransformMode) {
                current = currentVolume.getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, true);
            }
            else {
                current = currentVolume.getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, false);
            }
        }
        else if (isIndexTransformMode) {
            current = currentVolume.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, ctrZ * zSize, true, true);
        }
        else {
            current = currentVolume.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, ctrZ * zSize, false, true);
        }

        return current;

    }

    /**
     * Tests to see if the passed in voxel coordinates are part of the edge of the object.
     *
     * @param xLoc The x location.
     * @param yLoc The y location.
     * @param zLoc The z location.
     * @return True if the point passed in is on the edge, false otherwise.
     */
    public boolean testForEdge(int xLoc, int yLoc, int zLoc) {

        if (doROIMode == false) {
            return testForEdgeImage(xLoc, yLoc, zLoc);
        }
        else {
            return testForEdgeROI(xLoc, yLoc, zLoc);
        }

    }

    /**
     * Tests to see if the passed in voxel coordinates are part of the edge of an Image.
     *
     * @param xLoc The x location.
     * @param yLoc The y location.
     * @param zLoc The z location.
     * @return True if the point passed in is on the edge, false otherwise.
     */
    public boolean testForEdgeImage(int xLoc, int yLoc, int zLoc) {
        //Find out what the current value at the given location is.
        double value = getValue(xLoc, yLoc, zLoc);

        // do not bother searching if it does not match
        if (!(value >= min && (!doRange || value <= max) && (!excludeZero || value != 0))) {
            // A voxel that fails the threshold is never an edge point.
            return false;
        }

        //Look at every combination around it and see if they all have the same value.
        for (int ctrZ = -1; ctrZ <= 1; ++ctrZ) {
            for (int ctrY = -1; ctrY <= 1; ++ctrY) {
                for (int ctrX = -1; ctrX <= 1; ++ctrX) {

                    int xLocCurrent = xLoc + ctrX;
                    int yLocCurrent = yLoc + ctrY;
                    int zLocCurrent = zLoc + ctrZ;

                    // A neighbour outside the volume makes the voxel an edge. The check uses
                    // unredirected coordinates, so in slice-only mode a voxel on the first or last
                    // slice of the volume also counts as an edge.
                    if (xLocCurrent < 0 || xLocCurrent >= xDim
                            || yLocCurrent < 0 || yLocCurrent >= yDim
                            || zLocCurrent < 0 || zLocCurrent >= zDim) {
                        return true;
                    }

                    double edgeValue = getValue(xLocCurrent, yLocCurrent, zLocCurrent);

                    //If the value is different then this point is part of the edge.
                    if (edgeValue < min || (doRange && edgeValue > max) || (excludeZero && edgeValue == 0)) {
                        return true;
                    }
                }
            }
        }

        // All 27 voxels qualify, so this is an interior voxel.
        return false;
    }

    /**
     * Gets the ROI mask value at a location, restricted to the current slice in slice-only mode.
     *
     * @param xLoc x-coordinate.
     * @param yLoc y-coordinate.
     * @param zLoc z-coordinate.
     * @return The ROI mask value at the location.
     */
    private byte getROIValue(int xLoc, int yLoc, int zLoc) {

        // Same slice redirection as getValue, so ROI edges in slice-only mode come from the
        // current slice alone.
        if (isSliceOnly) {
            if (sliceDir == 0) {
                zLoc = sliceNum;
            }
            else if (sliceDir == 1) {
                yLoc = sliceNum;
            }
            else {
                xLoc = sliceNum;
            }
        }

        return roi.getROIMaskValue(xLoc, yLoc, zLoc);
    }

    /**
     * Tests to see if the passed in voxel coordinates are part of the edge of an ROI.
     *
     * @param xLoc The x location.
     * @param yLoc The y location.
     * @param zLoc The z location.
     * @return True if the point passed in is on the edge, false otherwise.
     */
    public boolean testForEdgeROI(int xLoc, int yLoc, int zLoc) {

        //Check to see if we only care about the edges with specific colors.
        if ((getROIValue(xLoc, yLoc, zLoc) & inputMask) != 0) {

            //Look at every combination around it and see if they all have the same value.
            for (int ctrZ = -1; ctrZ <= 1; ++ctrZ) {
                for (int ctrY = -1; ctrY <= 1; ++ctrY) {
                    for (int ctrX = -1; ctrX <= 1; ++ctrX) {

                        int xLocCurrent = xLoc + ctrX;
                        int yLocCurrent = yLoc + ctrY;
                        int zLocCurrent = zLoc + ctrZ;

                        if (xLocCurrent < 0 || xLocCurrent >= xDim
                                || yLocCurrent < 0 || yLocCurrent >= yDim
                                || zLocCurrent < 0 || zLocCurrent >= zDim) {
                            return true;
                        }

                        //If the value is different then this point is part of the edge.
                        if ((getROIValue(xLocCurrent, yLocCurrent, zLocCurrent) & inputMask) == 0) {
                            // Membership in any one selected ROI counts as inside; a neighbour in
                            // none of them makes the voxel an edge.
                            return true;
                        }
                    }
                }
            }
        }
        // Voxels outside every selected ROI are never edges.
        return false;
    }

    /**
     * Given three points, computes the plane through them.
     *
     * @param p1     The first point.
     * @param p2     The second point.
     * @param p3     The third point.
     * @param matrix A 3x3 matrix reused for the determinants.
     * @return The Vector4d representing the plane that goes through those three points.
     */
    public Vector4d createPlane(Point3d p1, Point3d p2, Point3d p3, Matrix matrix) {

        // The coefficients are cofactor determinants. (a, b, c) equals the cross product (p2 - p1)
        // x (p3 - p1), and d = -(normal . p1). Example: (0,0,0), (1,0,0), (0,1,0) give (0, 0, 1,
        // 0), the plane z = 0 with normal +z.
        double[][] mat = matrix.getArray();

        mat[0][0] = 1.0;
        mat[0][1] = p1.y;
        mat[0][2] = p1.z;
        mat[1][0] = 1.0;
        mat[1][1] = p2.y;
        mat[1][2] = p2.z;
        mat[2][0] = 1.0;
        mat[2][1] = p3.y;
        mat[2][2] = p3.z;
        double aCoef = matrix.det();

        mat[0][0] = p1.x;
        mat[0][1] = 1.0;
        mat[0][2] = p1.z;
        mat[1][0] = p2.x;
        mat[1][1] = 1.0;
        mat[1][2] = p2.z;
        mat[2][0] = p3.x;
        mat[2][1] = 1.0;
        mat[2][2] = p3.z;
        double bCoef = matrix.det();

        mat[0][0] = p1.x;
        mat[0][1] = p1.y;
        mat[0][2] = 1.0;
        mat[1][0] = p2.x;
        mat[1][1] = p2.y;
        mat[1][2] = 1.0;
        mat[2][0] = p3.x;
        mat[2][1] = p3.y;
        mat[2][2] = 1.0;
        double cCoef = matrix.det();

        mat[0][0] = p1.x;
        mat[0][1] = p1.y;
        mat[0][2] = p1.z;
        mat[1][0] = p2.x;
        mat[1][1] = p2.y;
        mat[1][2] = p2.z;
        mat[2][0] = p3.x;
        mat[2][1] = p3.y;
        mat[2][2] = p3.z;
        double dCoef = -1.0 * matrix.det();

        return new Vector4d(aCoef, bCoef, cCoef, dCoef);

    }

    /**
     * Tests whether a point is within all planes.
     *
     * @param point The point to test.
     * @return True if the point is in the hull.
     */
    public boolean intersects(Point3d point) {

        // A point is inside when it lies on or behind every plane. Values up to EPSILON count as
        // on the plane, so voxels on a face survive rounding. With plane (0,0,1,0), point (0,0,1)
        // gives 1 and is outside, while (0,0,0) gives 0 and is inside.
        for (int ctr = 0; ctr < planes.length; ctr++) {
            if (point.x * planes[ctr].x + point.y * planes[ctr].y + point.z * planes[ctr].z + planes[ctr].w > EPSILON) {
                return false;
            }
        }
        return true;
    }

    /** This class defines a 4D vector. */
    class Vector4d {
        /**
         * x, y and z hold the plane normal and w the offset, so a point p evaluates to x*px + y*py
         * + z*pz + w.
         */
        public double x;
        public double y;
        public double z;
        public double w;

        /**
         * Creates a new vector4d.
         *
         * @param x The first component.
         * @param y The second component.
         * @param z The third component.
         * @param w The fourth component.
         */
        public Vector4d(double x, double y, double z, double w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }
    }
}
