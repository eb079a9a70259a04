/*
 * Maps points given in voxel-index, millimetre or world coordinates through a 4x4 affine matrix
 * into a volume's index grid, and reads or writes voxel data there. The constructor builds the
 * voxel-size scaling matrices and takes the orientation matrix and strides from an Orientation.
 * updateTransform then multiplies these with the user matrix into indexMat, mmMat and worldMat,
 * which the sampling methods read without rebuilding them. Each getValueAt, getValueAtMM and
 * getValueAtCoordinate overload converts its input with one of those matrices, snaps near-integer
 * round-off, and returns the volume intercept outside the grid. Inside the grid it picks
 * nearest-neighbour, trilinear or sinc reading from VoxelValue. The class also decomposes the
 * inverse matrix into translation, rotation, scale and skew for an HTML summary, keeps a list of
 * matrix steps, and tells registered users when it is removed.
 */
package edu.garsalio.ric.volume;

import Jama.Matrix;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;

import java.util.Enumeration;
import java.util.Vector;

/* The class that represents a transformation that acts on a Volume. Transform is initialized with a Volume, the Transformation matrix, the type of Transform, and a VoxelValue. */
public class Transform implements ImageTransform {
    /**
     * The volume's origin feeds worldMat, and its listeners are told about matrix changes. Set in
     * the constructor and nulled by clear.
     */
    protected Volume volume;
    /**
     * Supplies voxel reads and writes, either by flat offset or by fractional index. Replaced
     * whenever updateOrientationContingentInfo runs.
     */
    protected VoxelValue voxelValue;

    /**
     * User matrix as last passed to updateTransform. matParams is its backing array, taken through
     * Jama's getArray, so writing into one changes the other.
     */
    protected Matrix mat;
    /**
     * Diagonal voxel-size matrix and its inverse as Jama matrices. getAsText uses them to express
     * the inverse user matrix in millimetre terms.
     */
    protected Matrix sizeMatrix;
    protected Matrix sizeMatrixInverse;

    protected String title;

    /**
     * Objects that receive transformRemoved from notifyUsersOfRemove. Only clear empties this
     * list; notifying does not.
     */
    private Vector<TransformUser> users = new Vector<TransformUser>();

    /**
     * getMatrixCopy and getMatrixCopySingle return separate arrays, so callers that edit those
     * arrays leave this one, and mat, unchanged.
     */
    protected double[][] matParams;//transform matrix
    /**
     * Set from the Orientation in updateOrientationContingentInfo. It must be set before
     * updateTransform multiplies it.
     */
    protected double[][] orientMat;//orientation matrix to get from world coordinates to index coordinates
    /**
     * orientMat times matParams. getValueAt and putValueAt use it for TYPE_INDEX, and
     * transform(Coordinate) always uses it.
     */
    protected double[][] indexMat;
    protected double[][] sizeMat;
    /**
     * Reciprocal voxel sizes, so a 2 mm voxel gives 0.5. Multiplying a millimetre position by it
     * gives a count of voxels.
     */
    protected double[][] sizeMatInverse;
    /**
     * indexMat times sizeMatInverse: a millimetre position is divided by the voxel size and then
     * mapped by matParams and orientMat. Read by getValueAtMM and transformMMToOffset.
     */
    protected double[][] mmMat;
    /**
     * Scratch product inside updateWorldMat; the same array is reused on every update.
     */
    protected double[][] tempMat;
    /**
     * Inverse of matParams, refreshed only when updateTransform receives a non-null matrix. Read
     * by the inverse copies, getAsText and the MNI/Talairach checks.
     */
    protected double[][] matParamsInverse;
    /**
     * Product indexMat * originMat * sizeMatInverse, read by getValueAtCoordinate. updateWorldMat
     * shows the steps with numbers.
     */
    protected double[][] worldMat;
    /**
     * Identity with y and z negated and the volume origin in the translation column. Rebuilt on
     * every updateWorldMat call.
     */
    protected double[][] originMat;

    /**
     * Voxel sizes from VoxelDimensions. They fill the diagonals of sizeMat and sizeMatInverse.
     */
    protected double xSize;
    protected double ySize;
    protected double zSize;

    /**
     * Grid extents. Every sampler treats a coordinate as inside only when 0 <= value < extent on
     * each axis.
     */
    protected int xDim;
    protected int yDim;
    protected int zDim;
    protected int volumeSize;

    /**
     * Flat-offset strides from the Orientation: index (i, j, k) maps to i*xIncrement +
     * j*yIncrement + k*zIncrement. With strides 1, 64 and 4096, index (2, 3, 1) gives 2 + 192 +
     * 4096 = 4290.
     */
    protected int xIncrement;
    protected int yIncrement;
    protected int zIncrement;
    
    /**
     * TYPE_INDEX makes getValueAt and putValueAt go through indexMat. Any other value makes them
     * apply matParams alone, and getAsText treats TYPE_WORLD specially.
     */
    protected int type;
    /**
     * preferredLabelType and preferredPointOfRotation are only stored and returned by their
     * accessors in this class.
     */
    protected int preferredLabelType;
    /**
     * Voxels in one 3D volume. The double-time overloads multiply the rounded time index by this
     * count to reach that volume's block of data.
     */
    protected int numVoxelsVolume;
    protected int preferredPointOfRotation;

    /**
     * While set, every sampler uses nearest neighbour whatever flags it gets, and updateTransform
     * skips the transform-change notice.
     */
    private boolean temporaryForceNN;
    /**
     * While set, updateTransform skips the transform-change notice but still calls
     * notifyAllListeners(true).
     */
    private boolean temporaryDisableNotify;

    /**
     * Value returned for any point outside the grid. It is read from the volume once, at the end
     * of the constructor.
     */
    private float volIntercept;

    /**
     * Null until setPreferredPointOfRotationCoordinate builds it.
     */
    private Coordinate preferredPointOfRotationCoordinate;

    /**
     * Ordered matrices managed by the step methods. stepIndex is stored separately, and no method
     * here keeps it within the size of this list.
     */
    private Vector<Matrix> steps = new Vector<Matrix>();

    private int stepIndex;

    //Transform constant:
    public static final int TYPE_INDEX = 0;
    /**
     * TYPE_INDEX (0) sends index inputs through the orientation. TYPE_WORLD (1) applies the user
     * matrix alone and leaves the parameter table out of getAsText.
     */
    public static final int TYPE_WORLD = 1;

    /**
     * Intended values for preferredPointOfRotation. No method in this class compares against them.
     */
    public static final int PREFERRED_ROTATION_CENTER = 0;
    public static final int PREFERRED_ROTATION_ORIGIN = 1; 
    public static final int PREFERRED_ROTATION_CURRENT = 2;

    /**
     * EPSILON stands in for a zero y rotation so that tan(yRot) is not zero. It is also the
     * tolerance for zeroing display values and for the MNI/Talairach comparisons.
     */
    private static final double EPSILON = 0.00001;
    /**
     * Distance from an integer within which checkRoundOffError snaps an out-of-range coordinate.
     */
    private static final double EPSILON_ROUND_OFF = 0.000000001;

    //Common Transform file types:
    public static final String COMMON_EXTENSIONS[] = {"mat", "txt"};
    /**
     * Matched by index with COMMON_EXTENSIONS, so both arrays must keep the same length and order.
     */
    public static final String COMMON_EXTENSIONS_DESCRIPTIONS[] = {"MAT", "Text"};

    //Identity:
    public static final Matrix IDENTITY = 
        new Matrix(new double[][]{{1, 0, 0, 0},
                                  {0, 1, 0, 0},
                                  {0, 0, 1, 0},
                                  {0, 0, 0, 1}});

    //MNI to Talairach:
    public static final Matrix mni2tal = new Matrix(new double[][]{{ 0.9357, 0.0029,-0.0072, 0.0},
                                                                   {-0.0065, 0.9396,-0.0726, 0.0},
                                                                   { 0.0103, 0.0752, 0.8967, 0.0},
                                                                   { 0.0000, 0.0000, 0.0000, 1.0}});

    //Default interpolation method:
    protected static boolean isNearestNeighbor;

    /**
     * The order of the steps matters. sizeMatInverse must exist before
     * updateOrientationContingentInfo calls updateWorldMat, and orientMat must be set before
     * updateTransform multiplies it. aMat must be non-null, because updateTransform fills
     * matParams only from a non-null matrix.
     */
    public Transform(Volume aVolume, Matrix aMat, String aTitle, int aType, 
                                                     VoxelValue aVoxelValue,
                                                     Orientation orientation,
                                                     VoxelDimensions voxelDims,
                                                     ImageDimensions imageDims) {
                                                     
        volume = aVolume;
        type = aType;
        title = aTitle;
        xDim = imageDims.getX();
        yDim = imageDims.getY();
        zDim = imageDims.getZ();
        // Product of the three extents in int arithmetic; for example 64*64*32 gives 131072.
        numVoxelsVolume = xDim*yDim*zDim;
        xSize = voxelDims.getXSize();
        ySize = voxelDims.getYSize();
        zSize = voxelDims.getZSize();

        indexMat = new double[4][4];
        sizeMat = new double[4][4];
        sizeMatInverse = new double[4][4];
        mmMat = new double[4][4];
        worldMat = new double[4][4];
        originMat = new double[4][4];
        tempMat = new double[4][4];

        sizeMat[0][0] = xSize;
        sizeMat[1][1] = ySize;
        sizeMat[2][2] = zSize;

        sizeMat[3][3] = 1;

        // A zero voxel size gives an infinite entry here, which then spreads into mmMat and
        // worldMat.
        sizeMatInverse[0][0] = 1/xSize;
        sizeMatInverse[1][1] = 1/ySize;
        sizeMatInverse[2][2] = 1/zSize;

        sizeMatInverse[3][3] = 1;

        sizeMatrix = new Matrix(sizeMat);
        sizeMatrixInverse = new Matrix(sizeMatInverse);

        // Also builds worldMat once while indexMat is still all zeros. updateTransform below
        // rebuilds it with the real matrix.
        updateOrientationContingentInfo(orientation, aVoxelValue);

        // Fills matParams, its inverse and all derived matrices, and fires the volume's listeners.
        // This happens before volIntercept is read below.
        updateTransform(aMat);

        volumeSize = imageDims.getNumVoxelsVolume();
        volIntercept = volume.getVolumeIntercept();
    }

    /**
     * Drops references. Afterwards updateTransform dereferences a null volume, the samplers a null
     * voxelValue, and addUser or removeUser a null list, so the object must not be used again.
     */
    public void clear() {
        volume = null;

        voxelValue = null;
      
        mat = null;

        sizeMatrix = null;
        sizeMatrixInverse = null;

        title = null;

        users.clear();
        users = null;
    }

    public void updateTransform(double[][] matNew) {
        updateTransform(new Matrix(matNew));
    }

    /**
     * A null matrix keeps the previous one and only recomputes. Jama's inverse throws for a
     * singular matrix. Because mat and matParams are assigned first, they then hold the new matrix
     * while the cached inverse and the derived matrices stay as they were.
     */
    public void updateTransform(Matrix matNew) {
        if (matNew != null) {
            mat = matNew;
            matParams = matNew.getArray();
            matParamsInverse = matNew.inverse().getArray();
        }

        updateTransform();
    }

    /**
     * Rebuilds indexMat, mmMat and worldMat from the current matParams, orientMat and volume
     * origin, then notifies listeners. Call it after any of those inputs change.
     */
    public void updateTransform() {
        //Set up the affine transformation matrices
        //Multiply out the orientation matrix with the transformation matrix:
        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            // indexMat = orientMat * matParams, written out for 4x4. Applied to a column vector,
            // it runs matParams first and orientMat second.
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                indexMat[ctrOut][ctrIn] = orientMat[ctrOut][0] * matParams[0][ctrIn] +
                                          orientMat[ctrOut][1] * matParams[1][ctrIn] +
                                          orientMat[ctrOut][2] * matParams[2][ctrIn] +
                                          orientMat[ctrOut][3] * matParams[3][ctrIn];
            }
        }
        //Multiply out the index matrix with the inverse size matrix to get the real-world (mm) to index transform.
        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            // mmMat = indexMat * sizeMatInverse. With 2 mm voxels, a position of 10 mm becomes 5
            // voxels before indexMat is applied.
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                mmMat[ctrOut][ctrIn] = indexMat[ctrOut][0] * sizeMatInverse[0][ctrIn] +
                                       indexMat[ctrOut][1] * sizeMatInverse[1][ctrIn] +
                                       indexMat[ctrOut][2] * sizeMatInverse[2][ctrIn] +
                                       indexMat[ctrOut][3] * sizeMatInverse[3][ctrIn];
            }
        }
        // worldMat is built from indexMat, so it must be rebuilt after the product above.
        updateWorldMat();

        //Notify volume listeners:
        volume.notifyAllListeners(true);
        
        // Either temporary flag suppresses the transform-change notice. The
        // notifyAllListeners(true) call above runs in every case.
        if (!temporaryForceNN && !temporaryDisableNotify) {
            volume.notifyAllListenersOfTransformChange();
        }
    }

    /**
     * Builds worldMat = indexMat * originMat * sizeMatInverse. A world point is divided by the
     * voxel size, has y and z negated, is shifted by the volume origin, and then goes through
     * matParams and orientMat. With 2 mm voxels and origin (45, 63, 36), world (10, 10, 10)
     * becomes (5, 5, 5) and then (50, 58, 31) before indexMat is applied.
     */
    public void updateWorldMat() {
        Coordinate origin = volume.getOrigin();
        // The array is reused, and only the diagonal and the translation column are set below, so
        // stale entries must be cleared first.
        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                originMat[ctrOut][ctrIn] = 0;
            }
        }
        originMat[0][0] = 1;
        originMat[1][1] = -1;
        originMat[2][2] = -1;
        originMat[3][3] = 1;
        
        // The volume origin fills the translation column. It is added after the size division, so
        // it acts in voxel index units.
        originMat[0][3] = origin.xInt*1;
        originMat[1][3] = origin.yInt*1;
        originMat[2][3] = origin.zInt*1;

        // tempMat = indexMat * originMat.
        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                tempMat[ctrOut][ctrIn] = indexMat[ctrOut][0] * originMat[0][ctrIn] +
                                         indexMat[ctrOut][1] * originMat[1][ctrIn] +
                                         indexMat[ctrOut][2] * originMat[2][ctrIn] +
                                         indexMat[ctrOut][3] * originMat[3][ctrIn];
            }
        }

        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                // Multiplying by sizeMatInverse on the right makes the size division the first
                // step applied to an input point.
                worldMat[ctrOut][ctrIn] = tempMat[ctrOut][0] * sizeMatInverse[0][ctrIn] +
                                          tempMat[ctrOut][1] * sizeMatInverse[1][ctrIn] +
                                          tempMat[ctrOut][2] * sizeMatInverse[2][ctrIn] +
                                          tempMat[ctrOut][3] * sizeMatInverse[3][ctrIn];
            }
        }
    }

    /**
     * updateTransform reads orientMat, so this must run before it for a new orientation. This
     * method rebuilds worldMat from the current indexMat but leaves indexMat and mmMat alone, so
     * call updateTransform afterwards to apply a new orientation fully.
     */
    public void updateOrientationContingentInfo(Orientation orientation,
                                                VoxelValue aVoxelValue) {
        //Set up volume increments:
        xIncrement = orientation.getXIncrement();
        yIncrement = orientation.getYIncrement();
        zIncrement = orientation.getZIncrement();

        orientMat = orientation.getOrientMat();

        voxelValue = aVoxelValue;

        updateWorldMat();
    }

    /**
     * Sets the static default interpolation for every Transform instance at once. The per-call
     * force flags and temporaryForceNN still override it.
     */
    public static void setNearestNeighborState(boolean bool) {
        isNearestNeighbor = bool;
    }

    /**
     * Returns a fresh 4x4 array, so callers can edit it without touching matParams or mat.
     */
    public double[][] getMatrixCopy() {
        double matrixVals[][] = new double[4][4];
        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                matrixVals[ctrOut][ctrIn] = matParams[ctrOut][ctrIn];
            }
        }
        return matrixVals;
    }

    /**
     * Copy of the cached inverse, which reflects the last non-null matrix passed to
     * updateTransform.
     */
    public double[][] getMatrixCopyInverse() {
        double matrixVals[][] = new double[4][4];
        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                matrixVals[ctrOut][ctrIn] = matParamsInverse[ctrOut][ctrIn];
            }
        }
        return matrixVals;
    }

    /**
     * Row-major flattening: entry [r][c] lands at r*4 + c, so [1][3] goes to index 7.
     */
    public double[] getMatrixCopySingle() {
        double matrixVals[] = new double[16];
        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                matrixVals[ctrOut * 4 + ctrIn] = matParams[ctrOut][ctrIn];
            }
        }
        return matrixVals;
    }

    /**
     * Same row-major layout as getMatrixCopySingle, taken from the cached inverse.
     */
    public double[] getMatrixCopySingleInverse() {
        double matrixVals[] = new double[16];
        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                matrixVals[ctrOut * 4 + ctrIn] = matParamsInverse[ctrOut][ctrIn];
            }
        }
        return matrixVals;
    }

    public void setTemporaryForceNearestNeighbor(boolean bool) {
        temporaryForceNN = bool;
    }

    public int getPreferredLabelType() {
        return preferredLabelType;
    }

    public void setPreferredLabelType(int val) {
        preferredLabelType = val;
    }

    public int getType() {
        return type;
    }

    /**
     * Checks the user matrix mat, not indexMat, so the orientation has no effect on the result.
     */
    public boolean isIdentity() {
        return isIdentity(mat);
    }

    /**
     * Uses exact comparisons with no tolerance, so a value of 1e-17 off the diagonal already
     * fails. The break leaves only the inner loop, but isIdent never turns back to true.
     */
    public static boolean isIdentity(Matrix aMat) {
        boolean isIdent = true;

        double[][] aMatParams = aMat.getArray();

        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                if (ctrOut == ctrIn &&
                    Math.abs(aMatParams[ctrOut][ctrIn]) != 1.0) {
                    isIdent = false;
                    break;
                } else if (ctrOut != ctrIn &&
                           aMatParams[ctrOut][ctrIn] != 0.0) {
                    isIdent = false;
                    break;
                }
            }
        }

        return isIdent;
    }

    public boolean isSingular() {
        return isSingular(mat);
    }

    /**
     * Jama's inverse throws when the matrix is singular. Any exception from the call is reported
     * as singular, and the computed inverse is thrown away.
     */
    public static boolean isSingular(Matrix aMat) {
        boolean isSingular = false;
        try {
            aMat.inverse();
        } catch (Exception ex) {
            isSingular = true;
        }
        return isSingular;
    }

    /**
     * Snaps a value to the nearest integer when it lies within EPSILON_ROUND_OFF of it. For
     * example, -3e-10 becomes -0.0, which passes the >= 0 bounds test, while -0.001 is left as it
     * is and stays outside.
     */
    public double checkRoundOffError(double val) {
        double roundedVal = Math.rint(val);
        
        if (Math.abs(roundedVal-val) < EPSILON_ROUND_OFF) {
            return roundedVal;
        } else {
            return val;
        }
    }

    /**
     * Changes coor in place through indexMat whatever type holds, without rounding, and returns
     * the same object.
     */
    public Coordinate transform(Coordinate coor) {
        return transform(coor, indexMat, false);
    }

    /**
     * Applies the top three rows of xform to coor's xInt, yInt and zInt and writes the results
     * back into coor. The bottom row is never read, so xform is treated as affine.
     */
    public static Coordinate transform(Coordinate coor, double[][] xform,
                                       boolean round) {
        double xTrans = coor.xInt * xform[0][0] +
                        coor.yInt * xform[0][1] +
                        coor.zInt * xform[0][2] + 
                        xform[0][3];
        double yTrans = coor.xInt * xform[1][0] +
                        coor.yInt * xform[1][1] +
                        coor.zInt * xform[1][2] + 
                        xform[1][3];
        double zTrans = coor.xInt * xform[2][0] +
                        coor.yInt * xform[2][1] +
                        coor.zInt * xform[2][2] +
                        xform[2][3];
        // round chooses setValuesRound over setValues on the Coordinate.
        if (round) {
            coor.setValuesRound(xTrans, yTrans, zTrans);
        } else {
            coor.setValues(xTrans, yTrans, zTrans);
        }
  
        return coor;
    }

    //Converts the specified MM location to a voxel offset. Returns -1 if not inside the 
    //transformed volume.
    public int transformMMToOffset(double locX, double locY, double locZ) {
        // Same mapping as getValueAtMM, but without round-off snapping, interpolation or a time
        // offset.
        double xTrans = locX * mmMat[0][0] +
                        locY * mmMat[0][1] +
                        locZ * mmMat[0][2] + 
                        mmMat[0][3];
        double yTrans = locX * mmMat[1][0] +
                        locY * mmMat[1][1] +
                        locZ * mmMat[1][2] + 
                        mmMat[1][3];
        double zTrans = locX * mmMat[2][0] +
                        locY * mmMat[2][1] +
                        locZ * mmMat[2][2] +
                        mmMat[2][3];

        // The (int) cast acts as floor here because negative values are rejected first. Index
        // (3.7, 0.2, 5.9) with strides 1, 64 and 4096 gives 3 + 0 + 20480 = 20483.
        if (!(xTrans >= 0 && yTrans >= 0 && zTrans >= 0 &&
              xTrans < xDim && yTrans < yDim && zTrans < zDim)) {
            return -1;
        } else {
            return (int)xTrans * xIncrement+
                   (int)yTrans * yIncrement+
                   (int)zTrans * zIncrement;
        }
    }

    /**
     * Convenience overloads fill in defaults: data scaling on, no forced interpolation and no temp
     * buffer.
     */
    public double getValueAt(double xLoc, double yLoc, double zLoc, int timeOffset) {
        return getValueAt(xLoc, yLoc, zLoc, timeOffset, true);
    }

    public double getValueAt(double xLoc, double yLoc, double zLoc, int timeOffset, 
                             boolean useDataScale) {
        return getValueAt(xLoc, yLoc, zLoc, timeOffset, useDataScale, false, 
                          false, false, false);
    }

    public double getValueAt(double xLoc, double yLoc, double zLoc, int timeOffset, 
                             boolean useDataScale, boolean forceNN,
                             boolean forceTrilinear, boolean forceSinc) {
        return getValueAt(xLoc, yLoc, zLoc, timeOffset, useDataScale, forceNN,
                          forceTrilinear, forceSinc, false);
    }

    /**
     * Main index-space sampler. timeOffset is added to the flat offset as given, so it must
     * already be a voxel offset, not a time index.
     */
    public double getValueAt(double xLoc, double yLoc, double zLoc, int timeOffset, 
                             boolean useDataScale, boolean forceNN,
                             boolean forceTrilinear, boolean forceSinc,
                             boolean useTemp) {
        double xTrans;
        double yTrans;
        double zTrans;

        // For TYPE_INDEX the input also gets the orientation step; with an identity user matrix,
        // indexMat equals orientMat.
        if (type == TYPE_INDEX) {
            xTrans = xLoc * indexMat[0][0] +
                     yLoc * indexMat[0][1] +
                     zLoc * indexMat[0][2] +
                     indexMat[0][3];
            yTrans = xLoc * indexMat[1][0] +
                     yLoc * indexMat[1][1] +
                     zLoc * indexMat[1][2] +
                     indexMat[1][3];
            zTrans = xLoc * indexMat[2][0] +
                     yLoc * indexMat[2][1] +
                     zLoc * indexMat[2][2] +
                     indexMat[2][3];
        } else {
            xTrans = xLoc * matParams[0][0] +
                     yLoc * matParams[0][1] +
                     zLoc * matParams[0][2] +
                     matParams[0][3];
            yTrans = xLoc * matParams[1][0] +
                     yLoc * matParams[1][1] +
                     zLoc * matParams[1][2] +
                     matParams[1][3];
            zTrans = xLoc * matParams[2][0] +
                     yLoc * matParams[2][1] +
                     zLoc * matParams[2][2] +
                     matParams[2][3];
        }

        //Check for roundoff error:
        if (xTrans < 0 || xTrans >= xDim) {
            // Snapping runs only for a coordinate that is already outside the grid, so in-range
            // values keep their fractions for interpolation.
            xTrans = checkRoundOffError(xTrans);
        }
        if (yTrans < 0 || yTrans >= yDim) {
            yTrans = checkRoundOffError(yTrans);
        }
        if (zTrans < 0 || zTrans >= zDim) {
            zTrans = checkRoundOffError(zTrans);
        }

        // If any axis falls outside [0, extent), the method returns volIntercept without reading
        // data.
        if (!(xTrans >= 0 && yTrans >= 0 && zTrans >= 0 &&
              xTrans < xDim && yTrans < yDim && zTrans < zDim)) {
            return volIntercept;
        }

        // forceNN or temporaryForceNN wins over every other flag. The static default selects
        // nearest neighbour only when neither trilinear nor sinc is forced.
        if (forceNN || temporaryForceNN ||
            (isNearestNeighbor && !forceTrilinear && !forceSinc)) {
            // Adding 0.5 and then truncating rounds to the nearest voxel: 2.6 becomes 3.1 and is
            // read as voxel 3.
            xTrans = xTrans + 0.5;
            yTrans = yTrans + 0.5;
            zTrans = zTrans + 0.5;

            // A point in the last half voxel, such as 63.6 on a 64-wide axis, rounds to 64 and
            // returns volIntercept instead of reading voxel 63.
            if (xTrans >= xDim || 
                yTrans >= yDim || 
                zTrans >= zDim) {

                return volIntercept;
            } else {
                // useTemp reads VoxelValue's temp accessors with an offset summed in int
                // arithmetic.
                if (useTemp) {
                    if (useDataScale) {
                        return voxelValue.getValueAtOffsetTemp((int)xTrans*xIncrement+
                                                              (int)yTrans*yIncrement+
                                                              (int)zTrans*zIncrement+
                                                              timeOffset);
                    } else {
                        return voxelValue.getRawValueAtOffsetTemp((int)xTrans*xIncrement+
                                                                 (int)yTrans*yIncrement+
                                                                 (int)zTrans*zIncrement+
                                                                 timeOffset);
                    }
                } else {
                    if (useDataScale) {
                        // The long casts keep the summed offset in 64-bit arithmetic.
                        return voxelValue.getValueForOffset((long)xTrans*xIncrement+
                                                           (long)yTrans*yIncrement+
                                                           (long)zTrans*zIncrement+
                                                           timeOffset);
                    } else {
                        return voxelValue.getRawValueForOffset((long)xTrans*xIncrement+
                                                              (long)yTrans*yIncrement+
                                                              (long)zTrans*zIncrement+
                                                              timeOffset);
                    }
                }
            }
        } else {
            // Trilinear when forced, or when neither sinc is forced nor nearest neighbour is the
            // static default; otherwise sinc if it is forced.
            if (forceTrilinear || !(forceSinc || isNearestNeighbor)) {
                if (useTemp) {
                    if (useDataScale) {
                        return voxelValue.getTempValueAt(xTrans, yTrans, zTrans, 
                                                         timeOffset);
                    } else {
                        return voxelValue.getTempRawValueAt(xTrans, yTrans, zTrans,
                                                            timeOffset);
                    }
                } else {
                    if (useDataScale) {
                        return voxelValue.getValueAt(xTrans, yTrans, zTrans, 
                                                     timeOffset);
                    } else {
                        return voxelValue.getRawValueAt(xTrans, yTrans, zTrans,
                                                        timeOffset);
                    }
                }
            } else if (forceSinc) {
                // The sinc call takes useDataScale as a flag and has no temp variant, so useTemp
                // has no effect on this path.
                return voxelValue.getSincValueAt(xTrans, yTrans, zTrans,
                                                 timeOffset, useDataScale);
            } else {
                return volIntercept;
            }
        }
    }

    /**
     * Works like the int-time sampler, but tLoc is a time index. Nearest neighbour rounds it with
     * (long)(tLoc+0.5) and multiplies by numVoxelsVolume, while the other paths pass tLoc on to
     * VoxelValue. There is no useTemp option.
     */
    public double getValueAt(double xLoc, double yLoc, double zLoc, double tLoc, 
                             boolean useDataScale, boolean forceNN, 
                             boolean forceTrilinear, boolean forceSinc) {

        double xTrans;
        double yTrans;
        double zTrans;

        if (type == TYPE_INDEX) {
            xTrans = xLoc * indexMat[0][0] +
                     yLoc * indexMat[0][1] +
                     zLoc * indexMat[0][2] +
                     indexMat[0][3];
            yTrans = xLoc * indexMat[1][0] +
                     yLoc * indexMat[1][1] +
                     zLoc * indexMat[1][2] +
                     indexMat[1][3];
            zTrans = xLoc * indexMat[2][0] +
                     yLoc * indexMat[2][1] +
                     zLoc * indexMat[2][2] +
                     indexMat[2][3];
        } else {
            xTrans = xLoc * matParams[0][0] +
                     yLoc * matParams[0][1] +
                     zLoc * matParams[0][2] +
                     matParams[0][3];
            yTrans = xLoc * matParams[1][0] +
                     yLoc * matParams[1][1] +
                     zLoc * matParams[1][2] +
                     matParams[1][3];
            zTrans = xLoc * matParams[2][0] +
                     yLoc * matParams[2][1] +
                     zLoc * matParams[2][2] +
                     matParams[2][3];
        }

        //Check for roundoff error:
        if (xTrans < 0 || xTrans >= xDim) {
            xTrans = checkRoundOffError(xTrans);
        }
        if (yTrans < 0 || yTrans >= yDim) {
            yTrans = checkRoundOffError(yTrans);
        }
        if (zTrans < 0 || zTrans >= zDim) {
            zTrans = checkRoundOffError(zTrans);
        }

        if (!(xTrans >= 0 && yTrans >= 0 && zTrans >= 0 &&
              xTrans < xDim && yTrans < yDim && zTrans < zDim)) {
            return volIntercept;
        }

        if (forceNN || temporaryForceNN ||
            (isNearestNeighbor && !forceTrilinear && !forceSinc)) {
            xTrans = xTrans + 0.5;
            yTrans = yTrans + 0.5;
            zTrans = zTrans + 0.5;

            if (xTrans >= xDim || 
                yTrans >= yDim || 
                zTrans >= zDim) {

                return volIntercept;
            } else {
                if (useDataScale) {
                    // With tLoc 2.4 and 131072 voxels per volume, the time term is 2 * 131072 =
                    // 262144.
                    return voxelValue.getValueForOffset((long)xTrans*xIncrement+
                                                       (long)yTrans*yIncrement+
                                                       (long)zTrans*zIncrement+
                                                       (long)(tLoc+0.5)*
                                                             numVoxelsVolume);
                } else {
                    return voxelValue.getRawValueForOffset((long)xTrans*xIncrement+
                                                           (long)yTrans*yIncrement+
                                                           (long)zTrans*zIncrement+
                                                           (long)(tLoc+0.5)*
                                                                 numVoxelsVolume);
                }
            }
        } else {
            if (forceTrilinear || !(forceSinc || isNearestNeighbor)) {
                if (useDataScale) {
                    return voxelValue.getValueAt(xTrans, yTrans, zTrans, 
                                                 tLoc);
                } else {
                    return voxelValue.getRawValueAt(xTrans, yTrans, zTrans,
                                                    tLoc);
                }
            } else if (forceSinc) {
                return voxelValue.getSincValueAt(xTrans, yTrans, zTrans,
                                                 tLoc, useDataScale);
            } else {
                return volIntercept;
            }
        }
    }

    /**
     * Millimetre sampling always goes through mmMat, whatever type holds.
     */
    public double getValueAtMM(double xLoc, double yLoc, double zLoc, int timeOffset) {
        return getValueAtMM(xLoc, yLoc, zLoc, timeOffset, true);
    }

    public double getValueAtMM(double xLoc, double yLoc, double zLoc, int timeOffset, 
                               boolean useDataScale) {
        return getValueAtMM(xLoc, yLoc, zLoc, timeOffset, useDataScale, false,
                            false, false);
    }

    public double getValueAtMM(double xLoc, double yLoc, double zLoc, int timeOffset, 
                               boolean useDataScale, boolean forceNN, 
                               boolean forceTrilinear, boolean forceSync) {
        return getValueAtMM(xLoc, yLoc, zLoc, timeOffset, useDataScale, forceNN,
                            forceTrilinear, forceSync, false);
    }

    /**
     * A millimetre point goes through mmMat, then follows the same snapping, bounds test and
     * interpolation choice as the index sampler. forceSync is the sinc flag here.
     */
    public double getValueAtMM(double xLoc, double yLoc, double zLoc, int timeOffset, 
                               boolean useDataScale, boolean forceNN, 
                               boolean forceTrilinear, boolean forceSync,
                               boolean useTemp) {
        double xTrans = xLoc * mmMat[0][0] +
                        yLoc * mmMat[0][1] +
                        zLoc * mmMat[0][2] +
                        mmMat[0][3];
        double yTrans = xLoc * mmMat[1][0] +
                        yLoc * mmMat[1][1] +
                        zLoc * mmMat[1][2] +
                        mmMat[1][3];
        double zTrans = xLoc * mmMat[2][0] +
                        yLoc * mmMat[2][1] +
                        zLoc * mmMat[2][2] +
                        mmMat[2][3];

        //Check for roundoff error:
        if (xTrans < 0 || xTrans >= xDim) {
            xTrans = checkRoundOffError(xTrans);
        }
        if (yTrans < 0 || yTrans >= yDim) {
            yTrans = checkRoundOffError(yTrans);
        }
        if (zTrans < 0 || zTrans >= zDim) {
            zTrans = checkRoundOffError(zTrans);
        }

        if (!(xTrans >= 0 && yTrans >= 0 && zTrans >= 0 &&
              xTrans < xDim && yTrans < yDim && zTrans < zDim)) {

            return volIntercept;
        }

        if (forceNN || temporaryForceNN ||
            (isNearestNeighbor && !forceTrilinear && !forceSync)) {
            xTrans = xTrans + 0.5;
            yTrans = yTrans + 0.5;
            zTrans = zTrans + 0.5;

            if (xTrans >= xDim || 
                yTrans >= yDim || 
                zTrans >= zDim) {

                return volIntercept;
            } else {
                if (useTemp) {
                    if (useDataScale) {
                        return voxelValue.getValueAtOffsetTemp((int)xTrans*xIncrement+
                                                              (int)yTrans*yIncrement+
                                                              (int)zTrans*zIncrement+
                                                              timeOffset);
                    } else {
                        return voxelValue.getRawValueAtOffsetTemp((int)xTrans*xIncrement+
                                                                 (int)yTrans*yIncrement+
                                                                 (int)zTrans*zIncrement+
                                                                 timeOffset);
                    }
                } else {
                    if (useDataScale) {
                        return voxelValue.getValueForOffset((long)xTrans*xIncrement+
                                                           (long)yTrans*yIncrement+
                                                           (long)zTrans*zIncrement+
                                                           timeOffset);
                    } else {
                        return voxelValue.getRawValueForOffset((long)xTrans*xIncrement+
                                                              (long)yTrans*yIncrement+
                                                              (long)zTrans*zIncrement+
                                                              timeOffset);
                    }
                }
            }
        } else {
            if (forceTrilinear || !(forceSync || isNearestNeighbor)) {
                if (useTemp) {
                    if (useDataScale) {
                        return voxelValue.getTempValueAt(xTrans, yTrans, zTrans, 
                                                         timeOffset);
                    } else {
                        return voxelValue.getTempRawValueAt(xTrans, yTrans, zTrans,
                                                            timeOffset);
                    }
                } else {
                    if (useDataScale) {
                        return voxelValue.getValueAt(xTrans, yTrans, zTrans, 
                                                     timeOffset);
                    } else {
                        return voxelValue.getRawValueAt(xTrans, yTrans, zTrans,
                                                        timeOffset);
                    }
                }
            } else if (forceSync) {
                return voxelValue.getSincValueAt(xTrans, yTrans, zTrans,
                                                 timeOffset, useDataScale);
            } else {
                return volIntercept;
            }
        }
    }

    /**
     * Millimetre sampler with a fractional time index, handled as in the double-time index
     * sampler.
     */
    public double getValueAtMM(double xLoc, double yLoc, double zLoc, double tLoc, 
                               boolean useDataScale, boolean forceNN, 
                               boolean forceTrilinear, boolean forceSync) {
        double xTrans = xLoc * mmMat[0][0] +
                        yLoc * mmMat[0][1] +
                        zLoc * mmMat[0][2] +
                        mmMat[0][3];
        double yTrans = xLoc * mmMat[1][0] +
                        yLoc * mmMat[1][1] +
                        zLoc * mmMat[1][2] +
                        mmMat[1][3];
        double zTrans = xLoc * mmMat[2][0] +
                        yLoc * mmMat[2][1] +
                        zLoc * mmMat[2][2] +
                        mmMat[2][3];

        //Check for roundoff error:
        if (xTrans < 0 || xTrans >= xDim) {
            xTrans = checkRoundOffError(xTrans);
        }
        if (yTrans < 0 || yTrans >= yDim) {
            yTrans = checkRoundOffError(yTrans);
        }
        if (zTrans < 0 || zTrans >= zDim) {
            zTrans = checkRoundOffError(zTrans);
        }

        if (!(xTrans >= 0 && yTrans >= 0 && zTrans >= 0 &&
              xTrans < xDim && yTrans < yDim && zTrans < zDim)) {

            return volIntercept;
        }

        if (forceNN || temporaryForceNN ||
            (isNearestNeighbor && !forceTrilinear && !forceSync)) {
            xTrans = xTrans + 0.5;
            yTrans = yTrans + 0.5;
            zTrans = zTrans + 0.5;

            if (xTrans >= xDim || 
                yTrans >= yDim || 
                zTrans >= zDim) {

                return volIntercept;
            } else {
                if (useDataScale) {
                    // Time rounding is half-up: tLoc 0.5 reads volume 1, and tLoc 0.49 reads
                    // volume 0.
                    return voxelValue.getValueForOffset((long)xTrans*xIncrement+
                                                       (long)yTrans*yIncrement+
                                                       (long)zTrans*zIncrement+
                                                       (long)(tLoc+0.5)*
                                                             numVoxelsVolume);
                } else {
                    return voxelValue.getRawValueForOffset((long)xTrans*xIncrement+
                                                           (long)yTrans*yIncrement+
                                                           (long)zTrans*zIncrement+
                                                           (long)(tLoc+0.5)*
                                                                 numVoxelsVolume);
                }
            }
        } else {
            if (forceTrilinear || !(forceSync || isNearestNeighbor)) {
                if (useDataScale) {
                    return voxelValue.getValueAt(xTrans, yTrans, zTrans, 
                                                 tLoc);
                } else {
                    return voxelValue.getRawValueAt(xTrans, yTrans, zTrans,
                                                    tLoc);
                }
            } else if (forceSync) {
                return voxelValue.getSincValueAt(xTrans, yTrans, zTrans,
                                                 tLoc, useDataScale);
            } else {
                return volIntercept;
            }
        }
    }

    //Gets the value at the specified world coordinates 
    public double getValueAtCoordinate(double xLoc, double yLoc, double zLoc, int timeOffset) {
        return getValueAtCoordinate(xLoc, yLoc, zLoc, timeOffset, true);
    }

    public double getValueAtCoordinate(double xLoc, double yLoc, double zLoc, int timeOffset, 
                                       boolean useDataScale) {
        return getValueAtCoordinate(xLoc, yLoc, zLoc, timeOffset, useDataScale,
                                    false, false, false);
    }

    public double getValueAtCoordinate(double xLoc, double yLoc, double zLoc, 
                                       int timeOffset, boolean useDataScale,
                                       boolean forceNN, boolean forceTrilinear, 
                                       boolean forceSync) {
        return getValueAtCoordinate(xLoc, yLoc, zLoc, timeOffset, useDataScale,
                                    forceNN, forceTrilinear, forceSync, false);
    }

    /**
     * World-coordinate sampler. worldMat applies the voxel-size division, the y/z flip and the
     * origin shift before the user matrix and orientation; the rest follows the index sampler.
     */
    public double getValueAtCoordinate(double xLoc, double yLoc, double zLoc, 
                                       int timeOffset, boolean useDataScale,
                                       boolean forceNN, boolean forceTrilinear, 
                                       boolean forceSync, boolean useTemp) {
        double xTrans = xLoc * worldMat[0][0] +
                        yLoc * worldMat[0][1] +
                        zLoc * worldMat[0][2] +
                        worldMat[0][3];
        double yTrans = xLoc * worldMat[1][0] +
                        yLoc * worldMat[1][1] +
                        zLoc * worldMat[1][2] +
                        worldMat[1][3];
        double zTrans = xLoc * worldMat[2][0] +
                        yLoc * worldMat[2][1] +
                        zLoc * worldMat[2][2] +
                        worldMat[2][3];

        //Roundoff error:
        if (xTrans < 0 || xTrans >= xDim) {
            xTrans = checkRoundOffError(xTrans);
        }
        if (yTrans < 0 || yTrans >= yDim) {
            yTrans = checkRoundOffError(yTrans);
        }
        if (zTrans < 0 || zTrans >= zDim) {
            zTrans = checkRoundOffError(zTrans);
        }

        // With identity matParams and orientMat and the numbers from updateWorldMat, world y of
        // 130 mm gives index y 63 - 65 = -2, so the method returns volIntercept.
        if (!(xTrans >= 0 && yTrans >= 0 && zTrans >= 0 &&
              xTrans < xDim && yTrans < yDim && zTrans < zDim)) {
            return volIntercept;
        }

        if (forceNN || temporaryForceNN ||
            (isNearestNeighbor && !forceTrilinear && !forceSync)) {
            xTrans = xTrans + 0.5;
            yTrans = yTrans + 0.5;
            zTrans = zTrans + 0.5;

            if (xTrans >= xDim || 
                yTrans >= yDim || 
                zTrans >= zDim) {

                return volIntercept;
            } else {
                if (useTemp) {
                    if (useDataScale) {
                        return voxelValue.getValueAtOffsetTemp((int)xTrans*xIncrement+
                                                              (int)yTrans*yIncrement+
                                                              (int)zTrans*zIncrement+
                                                              timeOffset);
                    } else {
                        return voxelValue.getRawValueAtOffsetTemp((int)xTrans*xIncrement+
                                                                 (int)yTrans*yIncrement+
                                                                 (int)zTrans*zIncrement+
                                                                 timeOffset);
                    }
                } else {
                    if (useDataScale) {
                        return voxelValue.getValueForOffset((long)xTrans*xIncrement+
                                                           (long)yTrans*yIncrement+
                                                           (long)zTrans*zIncrement+
                                                           timeOffset);
                    } else {
                        return voxelValue.getRawValueForOffset((long)xTrans*xIncrement+
                                                              (long)yTrans*yIncrement+
                                                              (long)zTrans*zIncrement+
                                                              timeOffset);
                    }
                }

            
            }
        } else {
            if (forceTrilinear || !(forceSync || isNearestNeighbor)) {
                if (useTemp) {
                    if (useDataScale) {
                        return voxelValue.getTempValueAt(xTrans, yTrans, zTrans, 
                                                         timeOffset);
                    } else {
                        return voxelValue.getTempRawValueAt(xTrans, yTrans, zTrans,
                                                            timeOffset);
                    }
                } else {
                    if (useDataScale) {
                        return voxelValue.getValueAt(xTrans, yTrans, zTrans, 
                                                     timeOffset);
                    } else {
                        return voxelValue.getRawValueAt(xTrans, yTrans, zTrans,
                                                        timeOffset);
                    }
                }
            } else if (forceSync) {
                return voxelValue.getSincValueAt(xTrans, yTrans, zTrans,
                                                 timeOffset, useDataScale);
            } else {
                return volIntercept;
            }
        }
    }

    /**
     * World sampler with a fractional time index. Nearest neighbour rounds tLoc to a volume block,
     * and the other paths pass it on.
     */
    public double getValueAtCoordinate(double xLoc, double yLoc, double zLoc, 
                                       double tLoc, boolean useDataScale,
                                       boolean forceNN, boolean forceTrilinear, 
                                       boolean forceSync) {
        double xTrans = xLoc * worldMat[0][0] +
                        yLoc * worldMat[0][1] +
                        zLoc * worldMat[0][2] +
                        worldMat[0][3];
        double yTrans = xLoc * worldMat[1][0] +
                        yLoc * worldMat[1][1] +
                        zLoc * worldMat[1][2] +
                        worldMat[1][3];
        double zTrans = xLoc * worldMat[2][0] +
                        yLoc * worldMat[2][1] +
                        zLoc * worldMat[2][2] +
                        worldMat[2][3];

        //Roundoff error:
        if (xTrans < 0 || xTrans >= xDim) {
            xTrans = checkRoundOffError(xTrans);
        }
        if (yTrans < 0 || yTrans >= yDim) {
            yTrans = checkRoundOffError(yTrans);
        }
        if (zTrans < 0 || zTrans >= zDim) {
            zTrans = checkRoundOffError(zTrans);
        }

        if (!(xTrans >= 0 && yTrans >= 0 && zTrans >= 0 &&
              xTrans < xDim && yTrans < yDim && zTrans < zDim)) {
            return volIntercept;
        }

        if (forceNN || temporaryForceNN ||
            (isNearestNeighbor && !forceTrilinear && !forceSync)) {
            xTrans = xTrans + 0.5;
            yTrans = yTrans + 0.5;
            zTrans = zTrans + 0.5;

            if (xTrans >= xDim || 
                yTrans >= yDim || 
                zTrans >= zDim) {

                return volIntercept;
            } else {
                if (useDataScale) {
                    return voxelValue.getValueForOffset((long)xTrans*xIncrement+
                                                       (long)yTrans*yIncrement+
                                                       (long)zTrans*zIncrement+
                                                       (long)(tLoc+0.5)*
                                                             numVoxelsVolume);
                } else {
                    return voxelValue.getRawValueForOffset((long)xTrans*xIncrement+
                                                           (long)yTrans*yIncrement+
                                                           (long)zTrans*zIncrement+
                                                           (long)(tLoc+0.5)*
                                                                 numVoxelsVolume);
                }

            
            }
        } else {
            if (forceTrilinear || !(forceSync || isNearestNeighbor)) {
                if (useDataScale) {
                    return voxelValue.getValueAt(xTrans, yTrans, zTrans, 
                                                 tLoc);
                } else {
                    return voxelValue.getRawValueAt(xTrans, yTrans, zTrans,
                                                    tLoc);
                }
            } else if (forceSync) {
                return voxelValue.getSincValueAt(xTrans, yTrans, zTrans,
                                                 tLoc, useDataScale);
            } else {
                return volIntercept;
            }
        }
    }

    //Writes to the nearest voxel only; voxels on the volume border are not written:
    public void putValueAt(double xLoc, double yLoc, double zLoc, int timeOffset, 
                           double value) {
        double xTrans;
        double yTrans;
        double zTrans;

        // Maps the point the same way as getValueAt: indexMat for TYPE_INDEX, matParams otherwise.
        // No round-off snapping is done here.
        if (type == TYPE_INDEX) {
            xTrans = xLoc * indexMat[0][0] +
                     yLoc * indexMat[0][1] +
                     zLoc * indexMat[0][2] +
                     indexMat[0][3];
            yTrans = xLoc * indexMat[1][0] +
                     yLoc * indexMat[1][1] +
                     zLoc * indexMat[1][2] +
                     indexMat[1][3];
            zTrans = xLoc * indexMat[2][0] +
                     yLoc * indexMat[2][1] +
                     zLoc * indexMat[2][2] +
                     indexMat[2][3];
        } else {
            xTrans = xLoc * matParams[0][0] +
                     yLoc * matParams[0][1] +
                     zLoc * matParams[0][2] +
                     matParams[0][3];
            yTrans = xLoc * matParams[1][0] +
                     yLoc * matParams[1][1] +
                     zLoc * matParams[1][2] +
                     matParams[1][3];
            zTrans = xLoc * matParams[2][0] +
                     yLoc * matParams[2][1] +
                     zLoc * matParams[2][2] +
                     matParams[2][3];
        }

        // The window 1 <= value < extent-1 keeps the +0.5 rounding at or below extent-1. With xDim
        // 64, 62.9 passes and rounds to 63, while 63.0 is skipped. timeOffset is added as a flat
        // offset.
        if (xTrans >= 1 && yTrans >= 1 && zTrans >= 1 && 
            xTrans < xDim-1 && yTrans < yDim-1 && zTrans < zDim-1) {
            voxelValue.putValueAtOffset((int)(xTrans+0.5)*xIncrement+
                                        (int)(yTrans+0.5)*yIncrement+
                                        (int)(zTrans+0.5)*zIncrement+
                                        timeOffset, value);
        }
    }

    //Adds an object that wishes to be notified when this transform is removed.
    public void addUser(TransformUser aUser) {
        // Duplicates are allowed. A user added twice gets two transformRemoved calls, and
        // Vector.remove takes out one occurrence per removeUser call.
        users.add(aUser);
    }

    public void removeUser(TransformUser aUser) {
        users.remove(aUser);
    }

    /**
     * Calls transformRemoved on each user in insertion order; the list stays populated afterwards.
     */
    public void notifyUsersOfRemove() {
        Enumeration<TransformUser> en = users.elements();
        while (en.hasMoreElements()) {
            en.nextElement().transformRemoved();
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Decomposes a matrix into 12 values: translation x, y, z from column 3, then rotations in
     * degrees, scales and skews. They are solved in that order because each later formula uses
     * earlier results. validateNum turns non-finite intermediates into 0 and validateScale turns
     * them into 1. Any exception, such as one from an array smaller than 3x4, prints its message
     * and yields null.
     */
    public double[] calculateParameters(double[][] matTemp) {
        double[] decomposedParams = new double[12];
        try {
            double xTrans = validateNum(matTemp[0][3]);
            double yTrans = validateNum(matTemp[1][3]);
            double zTrans = validateNum(matTemp[2][3]);
                    
            // atan returns only -90 to 90 degrees, so larger rotations come back folded into that
            // range. A zero denominator gives an infinity whose atan is finite, and 0/0 gives NaN,
            // which validateNum turns into 0.
            double xRot = validateNum(Math.atan(matTemp[2][1]/matTemp[2][2]));
            double yRot = 0;
            // sin(0) would zero out the other formula, so the cosine form is used when xRot is 0.
            if (xRot == 0) {
                yRot = validateNum(Math.atan(-1*Math.cos(xRot)*(matTemp[2][0]/matTemp[2][2])));
            } else {
                yRot = validateNum(Math.atan(-1*Math.sin(xRot)*(matTemp[2][0]/matTemp[2][1])));
            }
            // Several terms below divide by tan(yRot), so a zero y rotation is nudged to EPSILON
            // and set back to 0 after the skews are solved.
            if (yRot == 0) {
                yRot = EPSILON;
            }
                    
            // zScale divides row 2, entry 2 by cos(yRot)cos(xRot). For a pure scale matrix diag(2,
            // 3, 4, 1), xRot is 0, yRot is nudged to EPSILON, and this gives about 4.
            double zScale = validateScale(matTemp[2][2]/(Math.cos(yRot) * Math.cos(xRot)));
                    
            // tempK1 to tempK6 combine row 1 entries with the x and y rotations, and zRot below
            // comes from their ratio.
            double tempK1 =  Math.cos(xRot);
            double tempK2 =  Math.sin(xRot) * Math.sin(yRot) + Math.sin(xRot)*(Math.cos(yRot)/Math.tan(yRot));
            double tempK3 =  matTemp[1][0]*(Math.sin(xRot)/Math.tan(yRot)) + matTemp[1][1];
            double tempK4 = -1*Math.sin(xRot);
            double tempK5 =  Math.cos(xRot)*Math.sin(yRot) + Math.cos(xRot)*(Math.cos(yRot)/Math.tan(yRot));
            double tempK6 =  matTemp[1][0]*(Math.cos(xRot)/Math.tan(yRot)) + matTemp[1][2];
                    
            double zRot = validateNum(Math.atan((tempK1 * tempK6 - tempK3*tempK4)/(tempK3*tempK5 - tempK2*tempK6)));
                    
            // yScale and xSkew use zRot and zScale, so they must come after both.
            double yScale = validateScale(tempK3/(Math.cos(zRot)*tempK1+ Math.sin(zRot)*tempK2));
            double xSkew = validateNum((yScale * Math.sin(zRot) * Math.cos(yRot) - matTemp[1][0])/(zScale * Math.sin(yRot)));  
                    
            // tempM1 to tempM9 rebuild rotation and scale terms from the angles found so far. The
            // tempN values form two linear equations in zSkew and ySkew from row 0, which are
            // solved below as ratios of 2x2 determinants.
            double tempM1 = Math.cos(yRot) * Math.cos(zRot);
            double tempM2 = yScale * Math.cos(yRot) * Math.sin(zRot);
            double tempM3 = -1*zScale * Math.sin(yRot);
            double tempM4 = Math.sin(xRot)*Math.sin(yRot)*Math.cos(zRot) - Math.cos(xRot)*Math.sin(zRot);
            double tempM5 = Math.sin(xRot)*Math.sin(yRot)*Math.sin(zRot) + Math.cos(xRot)*Math.cos(zRot);
            double tempM6 = zScale*Math.sin(xRot)*Math.cos(yRot);
            double tempM7 = Math.cos(xRot)*Math.sin(yRot)*Math.cos(zRot) + Math.sin(xRot)*Math.sin(zRot);
            double tempM8 = Math.cos(xRot)*Math.sin(yRot)*Math.sin(zRot) - Math.sin(xRot)*Math.cos(zRot);
            double tempM9 = zScale*Math.cos(xRot)*Math.cos(yRot);
                    
            double tempN1 = tempM2*tempM4 - tempM1*tempM5;
            double tempN2 = tempM3*tempM4 - tempM1*tempM6;
            double tempN3 = tempM4*matTemp[0][0] - tempM1*matTemp[0][1];
            double tempN4 = tempM2*tempM7 - tempM1*tempM8;
            double tempN5 = tempM3*tempM7 - tempM1*tempM9;
            double tempN6 = tempM7*matTemp[0][0] - tempM1*matTemp[0][2];
                    
                    
            double ySkew = validateNum((tempN4*tempN3-tempN6*tempN1)/(tempN2*tempN4-tempN1*tempN5));
            double zSkew = validateNum((tempN3*tempN5-tempN2*tempN6)/(tempN1*tempN5-tempN2*tempN4));
            double xScale = validateScale((matTemp[0][0] - zSkew * tempM2 - ySkew * tempM3) / tempM1);
                    
            // Restores the exact zero replaced earlier, so the reported y rotation is 0 rather
            // than about 0.00057 degrees.
            if (yRot == EPSILON) {
                yRot = 0;
            }
                    
            // The angles are converted from radians to degrees only after every formula has used
            // them in radians.
            xRot = xRot * (180/Math.PI);
            yRot = yRot * (180/Math.PI);
            zRot = zRot * (180/Math.PI);
            

            // Values within EPSILON of zero are stored as 0; scales are stored as computed.
            decomposedParams[0] =  validateZero(xTrans);
            decomposedParams[1] =  validateZero(yTrans);
            decomposedParams[2] =  validateZero(zTrans);
            decomposedParams[3] =  validateZero(xRot);
            decomposedParams[4] =  validateZero(yRot);
            decomposedParams[5] =  validateZero(zRot);
            decomposedParams[6] =  xScale;
            decomposedParams[7] =  yScale;
            decomposedParams[8] =  zScale;
            decomposedParams[9] =  validateZero(xSkew);
            decomposedParams[10] = validateZero(ySkew);
            decomposedParams[11] = validateZero(zSkew);
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            decomposedParams = null;
        }
        return decomposedParams;
    }

        
    /**
     * Shows sizeMatrix * inverse(matParams) * sizeMatrixInverse, which maps millimetres to
     * millimetres: divide by voxel size, apply the inverse, multiply back. For non-world types the
     * HTML also shows its decomposition.
     */
    public String getAsText() {
        double[][] matTemp = sizeMatrix.times(new Matrix(matParamsInverse)).times(sizeMatrixInverse).getArray();
        DisplayNumberFormatter valueFormat = new DisplayNumberFormatter(0, false);
        String html;
        String typeDescription = (type == TYPE_WORLD) ? " (World)" : " (Image)";
        // Decomposed for both types, though only the non-world branch displays the result.
        double[] dec = calculateParameters(matTemp);
                
        html  = "<html>"+
                "<p>" + title + typeDescription+
                "<p><center>Matrix</center>"+
                "<table>"+
                "<tr><td align=right>"+valueFormat.format(matTemp[0][0])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[0][1])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[0][2])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[0][3])+"</td></tr><p>"+
                "<tr><td align=right>"+valueFormat.format(matTemp[1][0])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[1][1])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[1][2])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[1][3])+"</td></tr><p>"+
                "<tr><td align=right>"+valueFormat.format(matTemp[2][0])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[2][1])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[2][2])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[2][3])+"</td></tr><p>"+
                "<tr><td align=right>"+valueFormat.format(matTemp[3][0])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[3][1])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[3][2])+"</td>"+
                "<td align=right>"+valueFormat.format(matTemp[3][3])+"</td></tr>"+
                "</table>"+
                "";

        // World-type transforms end after the matrix table. Others add the parameter table from
        // dec in the order translation, rotation, scale, skew.
        if (type == TYPE_WORLD) {
            html += "</html>";
        } else {
            html +=
                "<p><center>Parameters</center>"+
                "<table>"+
                "<tr><td align=right></td><td align=right>X</td>"+
                "<td align=right>Y</td><td align=right>Z</td></tr>"+
                "<tr><td align=right>Trans</td><td align=right>"+valueFormat.format(dec[0])+"</td>"+
                "<td align=right>"+valueFormat.format(dec[1])+"</td>"+
                "<td align=right>"+valueFormat.format(dec[2])+"</td></tr><p>"+
                "<tr><td align=right>Rot</td>"+
                "<td align=right>"+valueFormat.format(dec[3])+"</td>"+
                "<td align=right>"+valueFormat.format(dec[4])+"</td>"+
                "<td align=right>"+valueFormat.format(dec[5])+"</td></tr><p>"+
                "<tr><td align=right>Scale</td>"+
                "<td align=right>"+valueFormat.format(dec[6])+"</td>"+
                "<td align=right>"+valueFormat.format(dec[7])+"</td>"+
                "<td align=right>"+valueFormat.format(dec[8])+"</td></tr><p>"+
                "<tr><td align=right>Skew</td>"+
                "<td align=right>"+valueFormat.format(dec[9])+"</td>"+
                "<td align=right>"+valueFormat.format(dec[10])+"</td>"+
                "<td align=right>"+valueFormat.format(dec[11])+"</td></tr>"+
                "</table> </html>";
        }

        return html;
    }

    /**
     * Turns infinities and NaN from zero denominators into 0. The -0 test matches both signed
     * zeros, so values passed through here never come back as -0.0.
     */
    private double validateNum(double num) {
        if (Double.isInfinite(num)) {
            return 0;
        } else if (Double.isNaN(num)) { 
            return 0; 
        } else if (num == -0) {
            return 0;
        } else {
            return num;
        }
    }

    /**
     * Falls back to 1, the neutral scale, for non-finite results.
     */
    private double validateScale(double num) {
        if (Double.isInfinite(num)) {
            return 1;
        } else if (Double.isNaN(num)) {
            return 1;
        } else { 
            return num;
        }
    }

    /**
     * Display tolerance: 3e-6 becomes 0, while 2e-5 is kept.
     */
    private double validateZero(double num) {
        if (Math.abs(num) < EPSILON) {
            return 0;
        } else {
            return num;
        }
    }

    /**
     * Vector's index methods throw ArrayIndexOutOfBoundsException outside 0..size-1. stepIndex is
     * not adjusted when steps are removed.
     */
    public void removeStepAt(int index) {
        steps.removeElementAt(index);
    }

    public Matrix getStepAt(int index) {
        return steps.elementAt(index);
    }

    public int getNumSteps() {
        return steps.size();
    }

    public void removeAllSteps() {
        steps.removeAllElements();
    }

    /**
     * Appends the Matrix reference itself, so later changes to that Matrix show up in the stored
     * step.
     */
    public void addStep(Matrix tempMat) {
        steps.add(tempMat);
    }

    public int getStepsIndex() {
        return stepIndex;
    }

    /**
     * Stores any integer; nothing here checks it against getNumSteps.
     */
    public void setStepsIndex(int index) {
        stepIndex = index;
    }

    public int getPreferredPointOfRotation() {
        return preferredPointOfRotation;
    }

    public void setPreferredPointOfRotation(int val) {
        preferredPointOfRotation = val;
    }

    public Coordinate getPreferredPointOfRotationCoordinate() {
        return preferredPointOfRotationCoordinate;
    }

    /**
     * Replaces the stored coordinate with a new object, so a Coordinate returned earlier by the
     * getter keeps its old values.
     */
    public void setPreferredPointOfRotationCoordinate(double xVal, double yVal,
                                                      double zVal) {
        preferredPointOfRotationCoordinate = new Coordinate(xVal, yVal, zVal);
    }

    /**
     * True when each diagonal entry of matParamsInverse lies within EPSILON of the matching entry
     * of the inverse of mni2tal. Off-diagonal entries are not compared.
     */
    public boolean isTalairachToMNI() {
        boolean isTTMNI = true;

        double[][] mni2talArray = mni2tal.inverse().getArray();

        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                if (ctrOut == ctrIn) {
                    if (Math.abs(mni2talArray[ctrOut][ctrIn] - 
                                 (double)matParamsInverse[ctrOut][ctrIn]) 
                        > EPSILON) {

                        isTTMNI = false;
                        break;
                    }
                }
            }
        }

        return isTTMNI;
    }

    /**
     * True when each diagonal entry of matParamsInverse lies within EPSILON of the matching
     * diagonal entry of mni2tal itself. As in isTalairachToMNI, only the diagonal is compared.
     */
    public boolean isMNIToTalairach() {
        boolean isMNITT = true;

        double[][] mni2talArray = mni2tal.getArray();

        for (int ctrOut=0; ctrOut<4; ctrOut++) {
            for (int ctrIn=0; ctrIn<4; ctrIn++) {
                if (ctrOut == ctrIn) {
                    if (Math.abs(mni2talArray[ctrOut][ctrIn] - 
                                 (double)matParamsInverse[ctrOut][ctrIn]) 
                        > EPSILON) {

                        isMNITT = false;
                        break;
                    }
                }
            }
        }

        return isMNITT;
    }

    public boolean isTemporaryDisableNotify() {
        return temporaryDisableNotify;
    }

    /**
     * While true, updateTransform skips notifyAllListenersOfTransformChange. The flag stays set
     * until it is set back to false.
     */
    public void setTemporaryDisableNotify(boolean temporaryDisableNotify) {
        this.temporaryDisableNotify = temporaryDisableNotify;
    }
}
