package edu.garsalio.ric.volume;

import Jama.Matrix;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.MathUtilities;

import java.util.List;

/**
 * Holds one 4x4 affine for a volume and keeps the index, mm and world-to-index matrices derived
 * from it in step. Every voxel read or write maps through one of those matrices, checks bounds,
 * then builds an offset from the orientation increments.
 */
public final class Transform implements ImageTransform {
    private Coordinate preferredPointOfRotationCoordinate;
    private boolean disableAllNotifications;
    private boolean temporaryDisableNotify;
    private boolean temporaryForceNN;
    private boolean isNearestNeighbor;
    /**
     * This value is returned for out-of-volume raw reads. Scaled reads return 0 instead.
     */
    private final double volIntercept;

    Matrix mat;
    String title;
    Volume volume;
    VoxelValue voxelValue;

    double xSize;
    double ySize;
    double zSize;

    /**
     * indexMat, mmMat and worldMat are allocated once in the constructor and overwritten in place
     * by updateTransform and updateWorldMat.
     */
    double[][] indexMat;
    double[][] matParams;
    double[][] matParamsInverse;
    double[][] mmMat;
    double[][] orientMat;
    double[][] originMat;
    double[][] sizeMat;
    double[][] sizeMatInverse;
    /**
     * These scratch buffers are shared by every updateWorldMat call on this instance, so
     * overlapping calls would corrupt each other's intermediates.
     */
    double[][] tempMat2;
    double[][] tempMat;
    double[][] worldMat;
    double[][] worldMatFixed;

    /**
     * This is the number of voxels per 3D volume. The tLoc samplers multiply the rounded time
     * index by it.
     */
    int numVoxelsVolume;
    int preferredLabelType;
    int preferredPointOfRotation;
    /**
     * TYPE_INDEX selects indexMat in getValueAt, and any other value samples through matParams.
     */
    int type;
    int xDim;
    /**
     * These are the offsets per unit step along each index axis, taken from the Orientation. Every
     * flat offset is x*xIncrement + y*yIncrement + z*zIncrement, plus time.
     */
    int xIncrement;
    int yDim;
    int yIncrement;
    int zDim;
    int zIncrement;


    /**
     * identity matrix (1,1,1).
     */
    public static final Matrix IDENTITY = new Matrix(
            new double[][]{
                    {1, 0, 0, 0},
                    {0, 1, 0, 0},
                    {0, 0, 1, 0},
                    {0, 0, 0, 1}
            }
    );

    /**
     * MNI to talairach conversion matrix.Operates on coordinates in MNI space
     * to create equivalent coordinates in talairach space.
     */
    public static final Matrix MNI2TAL = new Matrix(
            new double[][]{
                    {0.9357, 0.0029, -0.0072, 0},
                    {-0.0065, 0.9396, -0.0726, 0},
                    {0.0103, 0.0752, 0.8967, 0},
                    {0.0, 0.0, 0.0, 1}
            });

    /**
     * suggested file extension for save.
     */
    public static final String PREFERRED_EXTENSION = "xform";

    /**
     * common extensions for reading.
     */
    public static final List<String> COMMON_EXTENSIONS = CollectionUtilities.immutable(new String[]{"xform",
            "mat", "txt"});

    /**
     * epsilon value for rounding.
     */
    public static final double EPSILON = 1e-5;

    /**
     * index type.
     */
    public static final int TYPE_INDEX = 0;

    /**
     * world mm type.
     */
    public static final int TYPE_WORLD = 1;

    /**
     * This flag is shared by every Transform. It selects nearest neighbor unless a call forces
     * trilinear or sinc, or the instance flags already force nearest neighbor.
     */
    static boolean isGlobalNearestNeighbor;


    /**
     * this method is used to check whether the rotations of a transform are
     * non-orthogonal (not essentially multiples of 90 degrees).
     *
     * @param affine transform
     */
    public static boolean isNonOrthogonal(double[][] affine)
    {
        // A null matrix counts as orthogonal.
        if (affine != null)
        {
            double[] decomp = decompose(affine);
            double epsilon = 0.01;
            // The result is 0 when the angle is a multiple of 90°. At 90°, |1 − 1| % 1 = 0. At
            // 180°, |1 − 2| % 1 = 0. At 45°, |1 − 0.5| % 1 = 0.5, which exceeds epsilon and makes
            // the transform non-orthogonal.
            double rotX = Math.abs(1 - Math.abs(decomp[3]) / 90.0) % 1;
            double rotY = Math.abs(1 - Math.abs(decomp[4]) / 90.0) % 1;
            double rotZ = Math.abs(1 - Math.abs(decomp[5]) / 90.0) % 1;
            return rotX > epsilon || rotY > epsilon || rotZ > epsilon;
        } else
        {
            return false;
        }
    }

    /**
     * Sets the global nearest neighbor interpolation state.
     *
     * @param value The flag
     */
    public static void setGlobalNearestNeighborState(boolean value)
    {
        isGlobalNearestNeighbor = value;
    }

    /**
     * decompose method decomposes transformation matrix into 3 rotation angles
     * 3 translations, 3 scale factors and 3 skew factors
     */
    public static double[] decompose(double[][] matTemp)
    {
        double xTrans;
        double yTrans;
        double zTrans;
        double xRot;
        double yRot = 0.0;
        double zRot;
        double xSkew;
        double ySkew;
        double zSkew;
        double xScale;
        double yScale;
        double zScale;
        double tempK1;
        double tempK2;
        double tempK3;
        double tempK4;
        double tempK5;
        double tempK6;
        double tempM1;
        double tempM2;
        double tempM3;
        double tempM4;
        double tempM5;
        double tempM6;
        double tempM7;
        double tempM8;
        double tempM9;
        double tempN1;
        double tempN2;
        double tempN3;
        double tempN4;
        double tempN5;
        double tempN6;
        double[] decomposedParams = new double[12];

        //*******translation******//
        xTrans = matTemp[0][3];
        // The translation is read from column 3. Only rows 0–2 of matTemp are used, so a 3x4 array
        // suffices.
        yTrans = matTemp[1][3];
        zTrans = matTemp[2][3];

        //validate translations
        xTrans = validateNum(xTrans);
        yTrans = validateNum(yTrans);
        zTrans = validateNum(zTrans);


        //*****rotations*********//
        //xRot = tan-1(k2/k6)
        xRot = validateNum(Math.atan(matTemp[2][1] / matTemp[2][2]));

        //yRot = tan-1({C[xRot]*(k1/k6)}/-1)
        if (xRot == 0)
        {
            // When xRot is 0, sin(xRot) would zero the product, so the cosine form over
            // matTemp[2][2] is used instead.
            yRot = validateNum(Math.atan((-1 * Math.cos(xRot) * (
                    matTemp[2][0] / matTemp[2][2]))));
        } else
        {
            yRot = validateNum(Math.atan((-1 * Math.sin(xRot) * (
                    matTemp[2][0] / matTemp[2][1]))));
        }
        // Several terms below divide by tan(yRot) or sin(yRot). A zero angle is replaced by 1e-5
        // and restored after the skews are computed.
        if (yRot == 0)
        {
            //do not divide by 0, set to low number
            yRot = 1e-5;
        }
        //zScale = k6/(cos(yRot)*cos(xRot))
        zScale = validateScale(matTemp[2][2] /
                (Math.cos(yRot) * Math.cos(xRot)));

        //intermediate terms for zRot and yScale
        tempK1 = Math.cos(xRot);
        // tempK1 to tempK6 are the coefficients of two linear equations in cos(zRot) and
        // sin(zRot). zRot is the arctangent of their ratio.
        tempK2 = Math.sin(xRot) * Math.sin(yRot) +
                (Math.sin(xRot) * (Math.cos(yRot) / Math.tan(yRot)));

        tempK3 = (matTemp[1][0] * (Math.sin(xRot) / Math.tan(yRot))) +
                matTemp[1][1];

        tempK4 = -1 * Math.sin(xRot);
        tempK5 = Math.cos(xRot) * Math.sin(yRot) +
                (Math.cos(xRot) * (Math.cos(yRot) / Math
                        .tan(yRot)));

        tempK6 = (matTemp[1][0] *
                (Math.cos(xRot) / Math.tan(yRot))) +
                matTemp[1][2];

        //compute zRot
        zRot = validateNum((Math.atan(((tempK1 * tempK6) - (tempK3 * tempK4))
                / ((tempK3 * tempK5) - (tempK2 * tempK6)))));

        //and compute yScale
        yScale = validateScale(tempK3 / ((Math.cos(zRot) * tempK1) + (Math
                .sin(zRot) * tempK2)));

        //compute xSkew
        xSkew = validateNum(((yScale * Math.sin(zRot) * Math.cos(yRot)) -
                matTemp[1][0]) / (zScale * Math.sin(yRot)));


        //intermediate terms for ySkew and zSkew
        tempM1 = Math.cos(yRot) * Math.cos(zRot);
        tempM2 = yScale * Math.cos(yRot) * Math.sin(zRot);
        tempM3 = -1 * zScale * Math.sin(yRot);
        tempM4 = (Math.sin(xRot) * Math.sin(yRot) * Math.cos(zRot)) -
                (Math.cos(xRot) * Math.sin(zRot));
        tempM5 = (Math.sin(xRot) * Math.sin(yRot) * Math.sin(zRot)) +
                (Math.cos(xRot) * Math.cos(zRot));

        tempM6 = zScale * Math.sin(xRot) * Math.cos(yRot);
        tempM7 = (Math.cos(xRot) * Math.sin(yRot) * Math.cos(zRot))
                + (Math.sin(xRot) * Math.sin(zRot));
        tempM8 = (Math.cos(xRot) * Math.sin(yRot) * Math.sin(zRot)) -
                (Math.sin(xRot) * Math.cos(zRot));
        tempM9 = zScale * Math.cos(xRot) * Math.cos(yRot);

        //regenerate ySkew and zSkew
        tempN1 = (tempM2 * tempM4) - (tempM1 * tempM5);
        tempN2 = (tempM3 * tempM4) - (tempM1 * tempM6);
        tempN3 = (tempM4 * matTemp[0][0]) - (tempM1 * matTemp[0][1]);
        tempN4 = (tempM2 * tempM7) - (tempM1 * tempM8);
        tempN5 = (tempM3 * tempM7) - (tempM1 * tempM9);
        tempN6 = (tempM7 * matTemp[0][0]) - (tempM1 * matTemp[0][2]);

        ySkew = validateNum(((tempN4 * tempN3) - (tempN6 * tempN1))
                / ((tempN2 * tempN4) - (tempN1 * tempN5)));
        zSkew = validateNum(((tempN3 * tempN5) - (tempN2 * tempN6))
                / ((tempN1 * tempN5) - (tempN2 * tempN4)));

        //undo the low number set to avoid division by 0
        if (MathUtilities.essentiallyEqual(yRot, 1e-5))
        {
            //truncate yRot to 0
            yRot = 0;
        }

        //back into xScale and re-validate
        xScale = validateScale((matTemp[0][0] - (zSkew * tempM2)
                - (ySkew * tempM3)) / tempM1);

        //have to convert to degrees before we set the return
        xRot *= 180 / Math.PI;
        // The angles come from Math.atan, so each lies in [−90°, 90°] after conversion.
        yRot *= 180 / Math.PI;
        zRot *= 180 / Math.PI;

        //load the array and send return
        decomposedParams[0] = validateZero(xTrans);
        // The layout is [0–2] translation, [3–5] rotation in degrees, [6–8] scale and [9–11] skew.
        // Entries with magnitude below 1e-5 are stored as 0, except scales, which keep their
        // value.
        decomposedParams[1] = validateZero(yTrans);
        decomposedParams[2] = validateZero(zTrans);
        decomposedParams[3] = validateZero(xRot);
        decomposedParams[4] = validateZero(yRot);
        decomposedParams[5] = validateZero(zRot);
        decomposedParams[6] = xScale;
        decomposedParams[7] = yScale;
        decomposedParams[8] = zScale;
        decomposedParams[9] = validateZero(xSkew);
        decomposedParams[10] = validateZero(ySkew);
        decomposedParams[11] = validateZero(zSkew);

        return decomposedParams;
    }

    /**
     * is matrix identity.
     *
     * @param aMatParams matrix param
     * @return is identity
     */
    public static boolean isIdentity(double[][] aMatParams) {
        // Each diagonal entry may be +1 or −1, so pure axis flips also count as identity. All
        // comparisons are exact, with no epsilon.
        boolean result = true;

        //test 4x4 on diagonals for +/-1, off-diagonals for 0
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                if (ctrOut == ctrIn) {
                    if (Math.abs(aMatParams[ctrOut][ctrIn]) != 1.0) {
                        result = false;
                        break;
                    }
                } else {
                    if (aMatParams[ctrOut][ctrIn] != 0) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * is transform identity.
     *
     * @param aMat transform
     * @return is identity
     */
    private static boolean isIdentity(Matrix aMat) {
        return isIdentity(aMat.getArray());
    }

    /**
     * is transform singular.
     *
     * @param aMat transform
     * @return is singular
     */
    private static boolean isSingular(Matrix aMat) {
        boolean isSingular = false;

        // Any exception from Jama's inverse is logged and taken to mean singular.
        try {
            aMat.inverse();
        } catch (Exception ex) {
            AppLogger.info(ex);
            isSingular = true;
        }

        return isSingular;
    }

    /**
     * transform a coordinate by the given matrix.
     *
     * @param coor   coordinate
     * @param xform  transform
     * @param round  round
     * @return coordinate
     */
    private static Coordinate transform(Coordinate coor, double[][] xform,
                                        boolean round) {
        double xTrans, yTrans, zTrans;

        // Only the integer fields xInt, yInt and zInt are transformed. The passed Coordinate is
        // overwritten and returned, not copied.
        xTrans = coor.xInt * xform[0][0] + coor.yInt * xform[0][1] + coor.zInt
                * xform[0][2] + xform[0][3];

        yTrans = coor.xInt * xform[1][0] + coor.yInt * xform[1][1] + coor.zInt
                * xform[1][2] + xform[1][3];

        zTrans = coor.xInt * xform[2][0] + coor.yInt * xform[2][1] + coor.zInt
                * xform[2][2] + xform[2][3];

        if (round) {
            coor.setValuesRound(xTrans, yTrans, zTrans);
        } else {
            coor.setValues(xTrans, yTrans, zTrans);
        }

        return coor;
    }

    /**
     * validate numbers.
     *
     * @param num number to validate
     * @return number
     */
    private static double validateNum(double num)
    {
        //here we check for Infinity, NAN and limit it to 0 if it is found
        if (Double.isInfinite(num))
        {
            // Infinite or NaN values become 0, so a failed division yields a zero angle or skew
            // instead of propagating.
            return 0.0;
        } else if (Double.isNaN(num))
        {
            return 0.0;
        } else if (num == 0)
        {
            return 0.0;
        } else
        {
            return num;
        }
    }

    /**
     * validate numbers.
     *
     * @param num number to validate
     * @return number
     */
    private static double validateScale(double num)
    {
        //here we check for Infinity, NAN and set to a default of 1
        if (Double.isInfinite(num))
        {
            // Infinite or NaN scales fall back to 1, meaning no scaling.
            return 1.0;
        } else if (Double.isNaN(num))
        {
            return 1.0;
        } else
        {
            return num;
        }
    }

    /**
     * validate zero.
     *
     * @param num number to validate
     * @return number
     */
    private static double validateZero(double num)
    {
        // Values whose magnitude is below 1e-5 (for example 3e-6°) become 0.0.
        if (Math.abs(num) < 1e-5)
        {
            return 0.0;
        } else
        {
            return num;
        }
    }

    /**
     * Creates a new instance of Transform.
     *
     * @param volume                Volume
     * @param mat                   mat
     * @param title                 transform title
     * @param type                  transform type
     * @param voxelValue            voxelData
     * @param orientation           orientation
     * @param voxelDims             voxel dimensions
     * @param imageDims             image dimensions
     */
    protected Transform(Volume volume, Matrix mat, String title, int type,
                        VoxelValue voxelValue,
                        Orientation orientation,
                        VoxelDimensions voxelDims,
                        ImageDimensions imageDims) {

        this.volume = volume;
        this.title = title;
        this.type = type;

        xDim = imageDims.getX();
        yDim = imageDims.getY();
        zDim = imageDims.getZ();
        numVoxelsVolume = xDim * yDim * zDim;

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
        tempMat2 = new double[4][4];

        //set up our voxel size matrix
        sizeMat[0][0] = xSize;
        sizeMat[1][1] = ySize;
        sizeMat[2][2] = zSize;
        sizeMat[3][3] = 1.0;

        //now set up voxel size inverse matrix
        sizeMatInverse[0][0] = 1.0 / xSize;
        sizeMatInverse[1][1] = 1.0 / ySize;
        sizeMatInverse[2][2] = 1.0 / zSize;
        sizeMatInverse[3][3] = 1.0;

        // The order matters. This call reads volume and sizeMatInverse, which are set above. It
        // builds a provisional worldMat from the still-zero indexMat, and updateTransform then
        // replaces that worldMat.
        updateOrientationContingentInfo(orientation, voxelValue);
        // mat must be non-null here. With null, matParams stays unset and the product loops in
        // updateTransform fail. This call also sends listener notifications during construction.
        updateTransform(mat);
        // volIntercept is read once. Later intercept changes on the volume are not seen by this
        // instance.
        volIntercept = volume.getVolumeIntercept();
    }

    @Override
    public double[][] getMatrixCopy() {
        // This is a deep copy, so callers cannot change matParams through it.
        double[][] matrixVals = new double[4][4];

        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                matrixVals[ctrOut][ctrIn] = matParams[ctrOut][ctrIn];
            }
        }

        return matrixVals;
    }

    public double[][] getMatrixCopyInverse() {
        double[][] matrixVals = new double[4][4];

        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                matrixVals[ctrOut][ctrIn] = matParamsInverse[ctrOut][ctrIn];
            }
        }

        return matrixVals;
    }

    public double[] getMatrixCopySingle() {
        double[] matrixVals = new double[16];

        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                // The layout is row-major: entry [r][c] lands at r*4 + c. For example, the y
                // translation [1][3] lands at index 7.
                matrixVals[(ctrOut * 4) + ctrIn] = matParams[ctrOut][ctrIn];
            }
        }

        return matrixVals;
    }

    public double[] getMatrixCopySingleInverse() {
        double[] matrixVals = new double[16];

        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                matrixVals[(ctrOut * 4) + ctrIn] = matParamsInverse[ctrOut][ctrIn];
            }
        }

        return matrixVals;
    }

    public int getPreferredLabelType() {
        return preferredLabelType;
    }

    public int getPreferredPointOfRotation() {
        return preferredPointOfRotation;
    }

    /**
     * get preferred point of rotation coordinate.
     *
     * @return Coordinate
     */
    public Coordinate getPreferredPointOfRotationCoordinate() {
        return preferredPointOfRotationCoordinate;
    }

    public String getTitle() {
        return title;
    }

    public boolean isIdentity() {
        return isIdentity(mat);
    }

    public boolean isMNIToTalairach() {
        boolean result = true;

        // Only the diagonal of this transform's inverse is compared to MNI2TAL, within EPSILON.
        // Off-diagonal entries are ignored.
        double[][] mni2talArray = MNI2TAL.getArray();

        //compare diagonals of the inverse against MNI2TAL

        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                if (ctrOut == ctrIn) {
                    if (Math.abs(mni2talArray[ctrOut][ctrIn] - matParamsInverse[ctrOut][ctrIn])
                        > EPSILON) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public boolean isSingular() {
        return isSingular(mat);
    }

    public boolean isTalairachToMNI() {
        boolean result = true;

        // MNI2TAL is inverted on every call. Only diagonal entries are compared, within EPSILON.
        double[][] mni2talArray = MNI2TAL.inverse().getArray();

        //compare diagonals of the inverse against the inverse of MNI2TAL
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                if (ctrOut == ctrIn) {
                    if (Math.abs(mni2talArray[ctrOut][ctrIn] - matParamsInverse[ctrOut][ctrIn])
                        > EPSILON) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public boolean isTemporaryDisableNotify() {
        return temporaryDisableNotify;
    }

    public void loadTransform(double[][] matNew, int preferredOrigin, Coordinate coor) {
        // The volume performs the load. The array is wrapped in a Matrix without being copied.
        volume.loadTransform(new Matrix(matNew), preferredOrigin, coor);
    }


    /**
     * set preferred label type.
     *
     * @param val type
     */
    public void setPreferredLabelType(int val) {
        preferredLabelType = val;
    }

    public void setPreferredPointOfRotation(int val) {
        preferredPointOfRotation = val;
    }

    public void setPreferredPointOfRotationCoordinate(double xVal, double yVal, double zVal) {
        preferredPointOfRotationCoordinate = new Coordinate(xVal, yVal, zVal);
    }

    public void setTemporaryDisableNotify(boolean temporaryDisableNotify) {
        this.temporaryDisableNotify = temporaryDisableNotify;
    }

    /**
     * set to temporarily force nearest neighbor interpolation.
     *
     * @param value value
     */
    public void setTemporaryForceNearestNeighbor(boolean value) {
        temporaryForceNN = value;
    }

    /**
     * set the fixed world matrix and update the world matrix.
     *
     * @param temp transformation matrix
     */
    public void setWorldMatFixed(double[][] temp) {
        // The array is kept by reference and not copied. Passing null returns to the default world
        // matrix, and no listeners are notified.
        worldMatFixed = temp;
        updateWorldMat();
    }

    /**
     * The type passed to the constructor, TYPE_INDEX or TYPE_WORLD.
     */
    @Override
    public int getType() {
        return type;
    }

    public Coordinate transform(Coordinate coor) {
        // Maps through indexMat, so orientation is included. The argument is changed in place.
        return transform(coor, indexMat, false);
    }

    @Override
    public Coordinate transformNative(Coordinate coor) {
        // Maps through matParams alone, without orientation.
        return transform(coor, matParams, false);
    }

    /**
     * update transform.
     *
     * @param matNew matrix
     */
    @Override
    public void updateTransform(double[][] matNew) {
        updateTransform(new Matrix(matNew));
    }

    /**
     * clear.
     */
    protected void clear() {
        // After this call, sampling, isIdentity or updateTransform would dereference these null
        // fields.
        volume = null;
        voxelValue = null;
        mat = null;
        title = null;
    }

    /**
     * Get raw value at native coordinate.
     *
     * @param xLoc        xLoc
     * @param yLoc        yLoc
     * @param zLoc        zLoc
     * @param seriesIndex series index
     * @return value
     */
    protected long getNativeIntegerValueAtCoordinate(double xLoc,
                                                     double yLoc,
                                                     double zLoc,
                                                     int seriesIndex) {
        //do the transform as a 4x4 matrix operation
        double xTrans = (xLoc * worldMat[0][0])
                + (yLoc * worldMat[0][1])
                + (zLoc * worldMat[0][2]) + worldMat[0][3];

        double yTrans = (xLoc * worldMat[1][0])
                + (yLoc * worldMat[1][1])
                + (zLoc * worldMat[1][2]) + worldMat[1][3];

        double zTrans = (xLoc * worldMat[2][0])
                + (yLoc * worldMat[2][1])
                + (zLoc * worldMat[2][2]) + worldMat[2][3];

        //bounds check with rounding
        if ((xTrans < 0) || (xTrans >= xDim)) {
            // Snapping applies only to coordinates already outside [0, dim). −0.000003 rounds to
            // −0.0, which is not < 0 and so passes. 256.000004 with xDim 256 snaps to 256 and
            // stays outside.
            xTrans = checkRoundOffError(xTrans);
        }

        if ((yTrans < 0) || (yTrans >= yDim)) {
            yTrans = checkRoundOffError(yTrans);
        }

        if ((zTrans < 0) || (zTrans >= zDim)) {
            zTrans = checkRoundOffError(zTrans);
        }

        if ((xTrans < 0) || (yTrans < 0) || (zTrans < 0)
                || (xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
            return 0;
        }

        //point sampling
        xTrans += 0.5;
        yTrans += 0.5;
        zTrans += 0.5;

        //rounding may push past the upper bound
        if ((xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
            return 0;
        }

        // This offset is built in int, unlike the long offsets in the getValueAt family. Any
        // out-of-volume sample returns 0 rather than an intercept.
        return voxelValue.getNativeIntegerValueAt(((int) xTrans * xIncrement)
                + ((int) yTrans * yIncrement) + ((int) zTrans * zIncrement),
                seriesIndex);
    }

    /**
     * Get raw value at native MM coordinate.
     *
     * @param xLoc        xLoc
     * @param yLoc        yLoc
     * @param zLoc        zLoc
     * @param seriesIndex series index
     * @return value
     */
    protected long getNativeIntegerValueAtMM(double xLoc, double yLoc, double zLoc, int seriesIndex) {
        //do the transform as a 4x4 matrix operation
        double xTrans = (xLoc * mmMat[0][0])
                + (yLoc * mmMat[0][1])
                + (zLoc * mmMat[0][2]) + mmMat[0][3];

        double yTrans = (xLoc * mmMat[1][0])
                + (yLoc * mmMat[1][1])
                + (zLoc * mmMat[1][2]) + mmMat[1][3];

        double zTrans = (xLoc * mmMat[2][0])
                + (yLoc * mmMat[2][1])
                + (zLoc * mmMat[2][2]) + mmMat[2][3];

        //bounds check with rounding
        if ((xTrans < 0) || (xTrans >= xDim)) {
            xTrans = checkRoundOffError(xTrans);
        }

        if ((yTrans < 0) || (yTrans >= yDim)) {
            yTrans = checkRoundOffError(yTrans);
        }

        if ((zTrans < 0) || (zTrans >= zDim)) {
            zTrans = checkRoundOffError(zTrans);
        }

        if ((xTrans < 0) || (yTrans < 0) || (zTrans < 0)
                || (xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
            return 0;
        }

        //point sampling
        xTrans += 0.5;
        yTrans += 0.5;
        zTrans += 0.5;

        //rounding may push past the upper bound
        if ((xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
            return 0;
        }

        return voxelValue.getNativeIntegerValueAt(((int) xTrans * xIncrement)
                + ((int) yTrans * yIncrement) + ((int) zTrans * zIncrement),
                seriesIndex);
    }

    /**
     * Get scaled value.
     *
     * @param xLoc       xLoc
     * @param yLoc       yLoc
     * @param zLoc       zLoc
     * @param timeOffset time offset (not applicable to non-multi-volume)
     * @return value
     */
    protected double getValueAt(double xLoc,
                                double yLoc,
                                double zLoc,
                                int timeOffset,
                                boolean useDataScale) {
        // Delegates with no interpolation forced and useTemp false. The sampling matrix depends on
        // type.
        return getValueAt(
                xLoc,
                yLoc,
                zLoc,
                timeOffset,
                useDataScale,
                false,
                false,
                false,
                false);
    }

    /**
     * Get value at a world coordinate.
     *
     * @param xLoc         xLoc
     * @param yLoc         yLoc
     * @param zLoc         zLoc
     * @param tLoc         time loc (not applicable to non-multi-volume)
     * @param useDataScale Whether to return data-scaled
     * @param forceNN      Whether to force to Nearest Neighbor interpolation
     * @param forceTrilinear       Whether to force trilinear interpolation
     * @param forceSync    Whether to force Sinc interpolation
     * @return value
     */
    protected double getValueAtCoordinate(double xLoc,
                                          double yLoc,
                                          double zLoc,
                                          double tLoc,
                                          boolean useDataScale,
                                          boolean forceNN,
                                          boolean forceTrilinear,
                                          boolean forceSync) {
        /*
        do the transform as a 4x4 matrix operation
         */
        double xTrans = (xLoc * worldMat[0][0])
                + (yLoc * worldMat[0][1])
                + (zLoc * worldMat[0][2]) + worldMat[0][3];

        double yTrans = (xLoc * worldMat[1][0])
                + (yLoc * worldMat[1][1])
                + (zLoc * worldMat[1][2]) + worldMat[1][3];

        double zTrans = (xLoc * worldMat[2][0])
                + (yLoc * worldMat[2][1])
                + (zLoc * worldMat[2][2]) + worldMat[2][3];

        //bounds check with rounding
        if ((xTrans < 0) || (xTrans >= xDim)) {
            xTrans = checkRoundOffError(xTrans);
        }

        if ((yTrans < 0) || (yTrans >= yDim)) {
            yTrans = checkRoundOffError(yTrans);
        }

        if ((zTrans < 0) || (zTrans >= zDim)) {
            zTrans = checkRoundOffError(zTrans);
        }

        // Outside the volume, scaled reads return 0 and raw reads return volIntercept, so a raw
        // sample never yields an unscaled 0 for empty space.
        if ((xTrans < 0) || (yTrans < 0) || (zTrans < 0)
                || (xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
            if (useDataScale) {
                return 0;
            } else {
                return volIntercept;
            }
        }

        /*
        interpolate unless nearest neighbor is forced or set locally, or set
        globally without any other interpolation being forced.
         */
        if (!(forceNN || temporaryForceNN || isNearestNeighbor) &&
                (forceNN || forceTrilinear || forceSync ||
                        (!isGlobalNearestNeighbor && !isNearestNeighbor))) {
            /* trilinear if forced or nothing else applies,
               otherwise sinc.
             */
            if (forceTrilinear || !(forceNN || forceSync
                    || isGlobalNearestNeighbor || isNearestNeighbor)) {
                // This branch sets the interpolation order for every sampler in this class.
                // Nearest neighbor wins whenever forceNN, temporaryForceNN or the local
                // isNearestNeighbor flag is set, even if trilinear or sinc is also forced.
                // Otherwise trilinear is used when forceTrilinear is set, or when neither sinc nor
                // the global nearest neighbor flag is in play. Otherwise sinc is used when
                // forceSync is set. The global flag alone falls through to point sampling. If
                // trilinear and sinc are both forced, trilinear is used.
                if (useDataScale) {
                    return voxelValue.getValueAt(
                            xTrans,
                            yTrans,
                            zTrans,
                            tLoc);
                } else {
                    return voxelValue.getRawValueAt(
                            xTrans,
                            yTrans,
                            zTrans,
                            tLoc);
                }
            } else {
                if (forceSync) {
                    return voxelValue.getSincValueAt(
                            xTrans,
                            yTrans,
                            zTrans,
                            tLoc,
                            useDataScale);
                } else {
                    if (useDataScale) {
                        return 0;
                    } else {
                        return volIntercept;
                    }
                }
            }
        } else {
            //use point sampling for NN
            xTrans += 0.5;
            // +0.5 followed by truncation rounds to the nearest index; the coordinates are known
            // to be non-negative here, so 3.6 becomes 4.1 and then 4.
            yTrans += 0.5;
            zTrans += 0.5;

            //rounding may push past the upper bound
            if ((xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
                // A coordinate that passed the bounds check can still round up to the dimension.
                // For example, 255.7 with xDim 256 becomes 256.2 and is treated as outside.
                if (useDataScale) {
                    return 0;
                } else {
                    return volIntercept;
                }
            }

            // tLoc is rounded to the nearest volume index and scaled by the voxels per volume. For
            // a 64×64×30 volume (122880 voxels), tLoc = 2.4 adds 2 × 122880 = 245760. The sum is
            // formed in long so that large series do not wrap int.
            if (useDataScale) {
                return voxelValue.getValueForOffset(((long) xTrans * (long) xIncrement)
                        + ((long) yTrans * (long) yIncrement) + ((long) zTrans * (long) zIncrement)
                        + ((long) (tLoc + 0.5) * (long) numVoxelsVolume));
            } else {
                return voxelValue.getRawValueForOffset(((long) xTrans * (long) xIncrement)
                        + ((long) yTrans * (long) yIncrement) + ((long) zTrans * (long) zIncrement)
                        + ((long) (tLoc + 0.5) * (long) numVoxelsVolume));
            }
        }
    }

    /**
     * Get value at a world coordinate.
     *
     * @param xLoc         xLoc
     * @param yLoc         yLoc
     * @param zLoc         zLoc
     * @param timeOffset   time offset (not applicable to non-multi-volume)
     * @param useDataScale Whether to return data-scaled
     * @return value
     */
    protected double getValueAtCoordinate(double xLoc,
                                          double yLoc,
                                          double zLoc,
                                          int timeOffset,
                                          boolean useDataScale) {
        // These arguments resolve to the int timeOffset overload below, not the double tLoc one.
        // In point sampling, timeOffset is therefore added as a raw voxel offset, not scaled by
        // numVoxelsVolume.
        return getValueAtCoordinate(
                xLoc,
                yLoc,
                zLoc,
                timeOffset,
                useDataScale,
                false,
                false,
                false);
    }

    /**
     * Get value at a world coordinate.
     *
     * @param xLoc         xLoc
     * @param yLoc         yLoc
     * @param zLoc         zLoc
     * @param timeOffset   time offset (not applicable to non-multi-volume)
     * @param useDataScale Whether to return data-scaled
     * @param forceNN      Whether to force to Nearest Neighbor interpolation
     * @param forceTrilinear       Whether to force trilinear interpolation
     * @param forceSync    Whether to force Sinc interpolation
     * @return value
     */
    protected double getValueAtCoordinate(double xLoc,
                                          double yLoc,
                                          double zLoc,
                                          int timeOffset,
                                          boolean useDataScale,
                                          boolean forceNN,
                                          boolean forceTrilinear,
                                          boolean forceSync) {
        return getValueAtCoordinate(
                xLoc,
                yLoc,
                zLoc,
                timeOffset,
                useDataScale,
                forceNN,
                forceTrilinear,
                forceSync,
                false);
    }

    /**
     * Get value at a world coordinate.
     *
     * @param xLoc         xLoc
     * @param yLoc         yLoc
     * @param zLoc         zLoc
     * @param timeOffset   time offset (not applicable to non-multi-volume)
     * @param useDataScale Whether to return data-scaled
     * @param forceNN      Whether to force Nearest Neighbor interpolation
     * @param forceTrilinear       Whether to force trilinear interpolation
     * @param forceSync    Whether to force Sinc interpolation
     * @param useTemp      Whether to read the temp values
     * @return value
     */
    protected double getValueAtCoordinate(double xLoc,
                                          double yLoc,
                                          double zLoc,
                                          int timeOffset,
                                          boolean useDataScale,
                                          boolean forceNN,
                                          boolean forceTrilinear,
                                          boolean forceSync,
                                          boolean useTemp) {
        /* do the transform as a 4x4 matrix operation
         */
        double xTrans = (xLoc * worldMat[0][0])
                + (yLoc * worldMat[0][1])
                + (zLoc * worldMat[0][2]) + worldMat[0][3];

        double yTrans = (xLoc * worldMat[1][0])
                + (yLoc * worldMat[1][1])
                + (zLoc * worldMat[1][2]) + worldMat[1][3];

        double zTrans = (xLoc * worldMat[2][0])
                + (yLoc * worldMat[2][1])
                + (zLoc * worldMat[2][2]) + worldMat[2][3];

        //bounds check with rounding
        if ((xTrans < 0) || (xTrans >= xDim)) {
            xTrans = checkRoundOffError(xTrans);
        }

        if ((yTrans < 0) || (yTrans >= yDim)) {
            yTrans = checkRoundOffError(yTrans);
        }

        if ((zTrans < 0) || (zTrans >= zDim)) {
            zTrans = checkRoundOffError(zTrans);
        }

        if ((xTrans < 0) || (yTrans < 0) || (zTrans < 0)
                || (xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
            if (useDataScale) {
                return 0;
            } else {
                return volIntercept;
            }
        }

        /*
        interpolate unless nearest neighbor is forced or set locally, or set
        globally without any other interpolation being forced.
         */
        if (!(forceNN || temporaryForceNN || isNearestNeighbor)
                && (forceNN || forceTrilinear || forceSync
                || (!isGlobalNearestNeighbor && !isNearestNeighbor))) {
        /* trilinear if forced or nothing else applies, otherwise sinc.
         */
            if (forceTrilinear || !(forceNN || forceSync || isGlobalNearestNeighbor || isNearestNeighbor)) {
                if (useTemp) {
                    if (useDataScale) {
                        return voxelValue.getTempValueAt(
                                xTrans,
                                yTrans,
                                zTrans,
                                timeOffset);
                    } else {
                        return voxelValue.getTempRawValueAt(
                                xTrans,
                                yTrans,
                                zTrans,
                                timeOffset);
                    }
                } else {
                    if (useDataScale) {
                        return voxelValue.getValueAt(
                                xTrans,
                                yTrans,
                                zTrans,
                                timeOffset);
                    } else {
                        return voxelValue.getRawValueAt(
                                xTrans,
                                yTrans,
                                zTrans,
                                timeOffset);
                    }
                }
            } else {
                if (forceSync) {
                    return voxelValue.getSincValueAt(
                            xTrans,
                            yTrans,
                            zTrans,
                            timeOffset,
                            useDataScale);
                } else {
                    if (useDataScale) {
                        return 0;
                    } else {
                        return volIntercept;
                    }
                }
            }
        } else {
            //use point sampling for NN
            xTrans += 0.5;
            yTrans += 0.5;
            zTrans += 0.5;

            //rounding may push past the upper bound
            if ((xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
                if (useDataScale) {
                    return 0;
                } else {
                    return volIntercept;
                }
            }

            // The temp reads build the offset in int, while the non-temp reads below build it in
            // long. In both cases timeOffset is added unchanged as a voxel offset.
            if (useTemp) {
                if (useDataScale) {
                    return voxelValue.getValueAtOffsetTemp(((int) xTrans * xIncrement)
                            + ((int) yTrans * yIncrement)
                            + ((int) zTrans * zIncrement)
                            + timeOffset);
                } else {
                    return voxelValue.getRawValueAtOffsetTemp(((int) xTrans * xIncrement)
                            + ((int) yTrans * yIncrement)
                            + ((int) zTrans * zIncrement) + timeOffset);
                }
            } else {
                if (useDataScale) {
                    return voxelValue.getValueForOffset(((long) xTrans * (long) xIncrement) +
                            ((long) yTrans * (long) yIncrement) +
                            ((long) zTrans * (long) zIncrement) +
                            (long) timeOffset);
                } else {
                    return voxelValue.getRawValueForOffset(((long) xTrans * (long) xIncrement) +
                            ((long) yTrans * (long) yIncrement) +
                            ((long) zTrans * (long) zIncrement) +
                            (long) timeOffset);
                }
            }
        }
    }

    /**
     * Get value at mm coordinate.
     *
     * @param xLoc         xLoc
     * @param yLoc         yLoc
     * @param zLoc         zLoc
     * @param tLoc         time loc (not applicable to non-multi-volume)
     * @param useDataScale Whether to return data-scaled
     * @param forceNN      Whether to force to Nearest Neighbor interpolation
     * @param forceTrilinear       Whether to force to trilinear interpolation
     * @param forceSync    Whether to force to Sinc interpolation
     * @return value
     */
    protected double getValueAtMM(double xLoc,
                                  double yLoc,
                                  double zLoc,
                                  double tLoc,
                                  boolean useDataScale,
                                  boolean forceNN,
                                  boolean forceTrilinear,
                                  boolean forceSync) {
        /*
         do the transform as a 4x4 matrix operation
         */
        double xTrans = (xLoc * mmMat[0][0])
                + (yLoc * mmMat[0][1])
                + (zLoc * mmMat[0][2]) + mmMat[0][3];

        double yTrans = (xLoc * mmMat[1][0])
                + (yLoc * mmMat[1][1])
                + (zLoc * mmMat[1][2]) + mmMat[1][3];

        double zTrans = (xLoc * mmMat[2][0])
                + (yLoc * mmMat[2][1])
                + (zLoc * mmMat[2][2]) + mmMat[2][3];

        //bounds check with rounding
        if ((xTrans < 0) || (xTrans >= xDim)) {
            xTrans = checkRoundOffError(xTrans);
        }

        if ((yTrans < 0) || (yTrans >= yDim)) {
            yTrans = checkRoundOffError(yTrans);
        }

        if ((zTrans < 0) || (zTrans >= zDim)) {
            zTrans = checkRoundOffError(zTrans);
        }

        if ((xTrans < 0) || (yTrans < 0) || (zTrans < 0)
                || (xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
            if (useDataScale) {
                return 0;
            } else {
                return volIntercept;
            }
        }

        /*
        interpolate unless nearest neighbor is forced or set locally, or set
        globally without any other interpolation being forced.
         */
        if (!(forceNN || temporaryForceNN || isNearestNeighbor)
                && (forceNN || forceTrilinear || forceSync
                || (!isGlobalNearestNeighbor && !isNearestNeighbor))) {
            /* trilinear if forced or nothing else applies,
               otherwise sinc.
             */
            if (forceTrilinear || !(forceNN || forceSync
                    || isGlobalNearestNeighbor || isNearestNeighbor)) {
                if (useDataScale) {
                    return voxelValue.getValueAt(xTrans, yTrans, zTrans, tLoc);
                } else {
                    return voxelValue.getRawValueAt(xTrans, yTrans, zTrans,
                            tLoc);
                }
            } else {
                if (forceSync) {
                    return voxelValue.getSincValueAt(xTrans, yTrans, zTrans,
                            tLoc, useDataScale);
                } else {
                    if (useDataScale) {
                        return 0;
                    } else {
                        return volIntercept;
                    }
                }
            }
        } else {
            //use point sampling for NN
            xTrans += 0.5;
            yTrans += 0.5;
            zTrans += 0.5;

            //rounding may push past the upper bound
            if ((xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
                if (useDataScale) {
                    return 0;
                } else {
                    return volIntercept;
                }
            }

            if (useDataScale) {
                return voxelValue.getValueForOffset(((long) xTrans * (long) xIncrement) +
                        ((long) yTrans * (long) yIncrement) +
                        ((long) zTrans * (long) zIncrement) +
                        ((long) (tLoc + 0.5) * (long) numVoxelsVolume));
            } else {
                return voxelValue.getRawValueForOffset(((long) xTrans * (long) xIncrement) +
                        ((long) yTrans * (long) yIncrement) +
                        ((long) zTrans * (long) zIncrement) +
                        ((long) (tLoc + 0.5) * (long) numVoxelsVolume));
            }
        }
    }

    /**
     * Get value at mm coordinate.
     *
     * @param xLoc         xLoc
     * @param yLoc         yLoc
     * @param zLoc         zLoc
     * @param timeOffset   time offset (not applicable to non-multi-volume)
     * @param useDataScale Whether to return data-scaled
     * @return value
     */
    protected double getValueAtMM(double xLoc,
                                  double yLoc,
                                  double zLoc,
                                  int timeOffset,
                                  boolean useDataScale) {
        // This call resolves to the int timeOffset overload, which samples with useTemp = false.
        return getValueAtMM(
                xLoc,
                yLoc,
                zLoc,
                timeOffset,
                useDataScale,
                false,
                false,
                false);
    }

    /**
     * Get value at mm coordinate.
     *
     * @param xLoc         xLoc
     * @param yLoc         yLoc
     * @param zLoc         zLoc
     * @param timeOffset   time offset (not applicable to non-multi-volume)
     * @param useDataScale Whether to return data-scaled
     * @param forceNN      Whether to force to Nearest Neighbor interpolation
     * @param forceTrilinear       Whether to force to trilinear interpolation
     * @param forceSync    Whether to force to Sinc interpolation
     * @return value
     */
    protected double getValueAtMM(double xLoc,
                                  double yLoc,
                                  double zLoc,
                                  int timeOffset,
                                  boolean useDataScale,
                                  boolean forceNN,
                                  boolean forceTrilinear,
                                  boolean forceSync) {
        return getValueAtMM(
                xLoc,
                yLoc,
                zLoc,
                timeOffset,
                useDataScale,
                forceNN,
                forceTrilinear,
                forceSync,
                false);
    }

    /**
     * Get value at mm coordinate.
     *
     * @param xLoc         xLoc
     * @param yLoc         yLoc
     * @param zLoc         zLoc
     * @param timeOffset   time offset (not applicable to non-multi-volume)
     * @param useDataScale Whether to return data-scaled
     * @param forceNN      Whether to force Nearest Neighbor interpolation
     * @param forceTrilinear       Whether to force trilinear interpolation
     * @param forceSync    Whether to force Sinc interpolation
     * @param useTemp      Whether to read the temp values
     * @return value
     */
    protected double getValueAtMM(double xLoc,
                                  double yLoc,
                                  double zLoc,
                                  int timeOffset,
                                  boolean useDataScale,
                                  boolean forceNN,
                                  boolean forceTrilinear,
                                  boolean forceSync,
                                  boolean useTemp) {
        /* do the transform as a 4x4 matrix operation
         */
        double xTrans = (xLoc * mmMat[0][0])
                + (yLoc * mmMat[0][1]) + (zLoc * mmMat[0][2]) + mmMat[0][3];

        double yTrans = (xLoc * mmMat[1][0])
                + (yLoc * mmMat[1][1]) + (zLoc * mmMat[1][2]) + mmMat[1][3];

        double zTrans = (xLoc * mmMat[2][0])
                + (yLoc * mmMat[2][1]) + (zLoc * mmMat[2][2]) + mmMat[2][3];

        //bounds check with rounding
        if ((xTrans < 0) || (xTrans >= xDim)) {
            xTrans = checkRoundOffError(xTrans);
        }

        if ((yTrans < 0) || (yTrans >= yDim)) {
            yTrans = checkRoundOffError(yTrans);
        }

        if ((zTrans < 0) || (zTrans >= zDim)) {
            zTrans = checkRoundOffError(zTrans);
        }

        if ((xTrans < 0) || (yTrans < 0) || (zTrans < 0)
                || (xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
            if (useDataScale) {
                return 0;
            } else {
                return volIntercept;
            }
        }

        /*
        interpolate unless nearest neighbor is forced or set locally, or set
        globally without any other interpolation being forced.
         */
        if (!(forceNN || temporaryForceNN || isNearestNeighbor)
                && (forceNN || forceTrilinear || forceSync
                || (!isGlobalNearestNeighbor && !isNearestNeighbor))) {
        /* trilinear if forced or nothing else applies,
           otherwise sinc.
         */
            if (forceTrilinear || !(forceNN || forceSync
                    || isGlobalNearestNeighbor || isNearestNeighbor)) {
                if (useTemp) {
                    if (useDataScale) {
                        return voxelValue.getTempValueAt(xTrans, yTrans,
                                zTrans, timeOffset);
                    } else {
                        return voxelValue.getTempRawValueAt(xTrans, yTrans,
                                zTrans, timeOffset);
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
            } else {
                if (forceSync) {
                    return voxelValue.getSincValueAt(xTrans, yTrans, zTrans,
                            timeOffset, useDataScale);
                } else {
                    if (useDataScale) {
                        return 0;
                    } else {
                        return volIntercept;
                    }
                }
            }
        } else {
            //use point sampling for NN
            xTrans += 0.5;
            yTrans += 0.5;
            zTrans += 0.5;

            //rounding may push past the upper bound
            if ((xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
                if (useDataScale) {
                    return 0;
                } else {
                    return volIntercept;
                }
            }

            if (useTemp) {
                if (useDataScale) {
                    return voxelValue.getValueAtOffsetTemp(((int) xTrans * xIncrement) +
                            ((int) yTrans * yIncrement) +
                            ((int) zTrans * zIncrement) + timeOffset);
                } else {
                    return voxelValue.getRawValueAtOffsetTemp(((int) xTrans * xIncrement) +
                            ((int) yTrans * yIncrement) +
                            ((int) zTrans * zIncrement) + timeOffset);
                }
            } else {
                if (useDataScale) {
                    return voxelValue.getValueForOffset(((long) xTrans * (long) xIncrement) +
                            ((long) yTrans * (long) yIncrement) +
                            ((long) zTrans * (long) zIncrement) +
                            (long) timeOffset);
                } else {
                    return voxelValue.getRawValueForOffset(((long) xTrans * (long) xIncrement) +
                            ((long) yTrans * (long) yIncrement) +
                            ((long) zTrans * (long) zIncrement) +
                            (long) timeOffset);
                }
            }
        }
    }

    /**
     * Put value at a coordinate based on volume index coordinates.
     *
     * @param xLoc       xLoc
     * @param yLoc       yLoc
     * @param zLoc       zLoc
     * @param timeOffset time offset (not applicable to non-multi-volume)
     * @param value      value
     */
    protected void putValueAt(double xLoc,
                              double yLoc,
                              double zLoc,
                              int timeOffset,
                              double value) {
        double xTrans = (xLoc * indexMat[0][0])
                + (yLoc * indexMat[0][1])
                + (zLoc * indexMat[0][2]) + indexMat[0][3];

        double yTrans = (xLoc * indexMat[1][0])
                + (yLoc * indexMat[1][1])
                + (zLoc * indexMat[1][2]) + indexMat[1][3];

        double zTrans = (xLoc * indexMat[2][0])
                + (yLoc * indexMat[2][1])
                + (zLoc * indexMat[2][2]) + indexMat[2][3];

        //point sampling
        int xInt = (int) Math.floor(xTrans + 0.5);
        // Unlike the readers, this method rounds before the bounds check. An index that rounds
        // onto the volume is written, and anything else is dropped without notice.
        int yInt = (int) Math.floor(yTrans + 0.5);
        int zInt = (int) Math.floor(zTrans + 0.5);

        //bounds check
        if ((xInt < 0) || (yInt < 0) || (zInt < 0)
                || (xInt >= xDim) || (yInt >= yDim) || (zInt >= zDim)) {
            return;
        }

        // The offset is built in int, and timeOffset is added unchanged as a voxel offset.
        voxelValue.putValueAtOffset(((xInt * xIncrement) +
                (yInt * yIncrement) + (zInt * zIncrement) +
                (timeOffset)), value);
    }

    /**
     * Put value at a coordinate based on world coordinates.
     *
     * @param xLoc       xLoc
     * @param yLoc       yLoc
     * @param zLoc       zLoc
     * @param timeOffset time offset (not applicable to non-multi-volume)
     * @param value      value
     */
    protected void putValueAtCoordinate(double xLoc,
                                        double yLoc,
                                        double zLoc,
                                        int timeOffset,
                                        double value) {
        /*
        do the transform as a 4x4 matrix operation
         */
        double xTrans = (xLoc * worldMat[0][0])
                + (yLoc * worldMat[0][1])
                + (zLoc * worldMat[0][2]) + worldMat[0][3];

        double yTrans = (xLoc * worldMat[1][0])
                + (yLoc * worldMat[1][1])
                + (zLoc * worldMat[1][2]) + worldMat[1][3];

        double zTrans = (xLoc * worldMat[2][0])
                + (yLoc * worldMat[2][1])
                + (zLoc * worldMat[2][2]) + worldMat[2][3];

        /*
        point sampling
         */
        int xInt = (int) Math.floor(xTrans + 0.5);
        // World coordinates go through worldMat. The write rule is otherwise the same as in
        // putValueAt, including dropping out-of-bounds writes.
        int yInt = (int) Math.floor(yTrans + 0.5);
        int zInt = (int) Math.floor(zTrans + 0.5);

        /*
        bounds check
         */
        if ((xInt < 0) || (yInt < 0) || (zInt < 0)
                || (xInt >= xDim) || (yInt >= yDim) || (zInt >= zDim)) {
            return;
        }

        voxelValue.putValueAtOffset((xInt * xIncrement) +
                (yInt * yIncrement) + (zInt * zIncrement) + timeOffset, value);
    }

    /**
     * set disable all notifications.
     */
    protected void setDisableAllNotifications() {
        // This is one-way: no shown method clears the flag, and it suppresses both kinds of
        // notification in updateTransform.
        disableAllNotifications = true;
    }

    /**
     * construct indexMat (orientation applied first, then the transform) and
     * mmMat, update the world matrix and notify listeners.
     */
    protected void updateTransform() {
        // indexMat = orientMat × matParams. It must be rebuilt before updateWorldMat runs, because
        // the default branch there reads indexMat.
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                indexMat[ctrOut][ctrIn] = (orientMat[ctrOut][0] *
                        matParams[0][ctrIn]) + (orientMat[ctrOut][1] *
                        matParams[1][ctrIn]) + (orientMat[ctrOut][2] *
                        matParams[2][ctrIn]) + (orientMat[ctrOut][3] *
                        matParams[3][ctrIn]);
            }
        }

        // mmMat = indexMat × sizeMatInverse, so an mm input is divided by voxel size before
        // indexMat applies. For example, x = 10 mm with 2 mm voxels becomes index 5.
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                mmMat[ctrOut][ctrIn] = (indexMat[ctrOut][0] *
                        sizeMatInverse[0][ctrIn]) + (indexMat[ctrOut][1] *
                        sizeMatInverse[1][ctrIn]) + (indexMat[ctrOut][2] *
                        sizeMatInverse[2][ctrIn]) + (indexMat[ctrOut][3] *
                        sizeMatInverse[3][ctrIn]);
            }
        }

        // This call must follow the two loops above, because the default world matrix is built
        // from the fresh indexMat.
        updateWorldMat();

        // After setDisableAllNotifications nothing shown here re-enables notifications. While
        // temporaryForceNN or temporaryDisableNotify is set, only the volume-change notice is
        // sent.
        if (!disableAllNotifications) {
            volume.notifyListenersVolumeChange(true);

            if (!temporaryForceNN && !temporaryDisableNotify) {
                volume.notifyListenersTransformChange();
            }
        }
    }

    /**
     * update transform.
     *
     * @param matNew matrix
     */
    protected void updateTransform(Matrix matNew) {
        // A null matrix keeps the current one but still rebuilds every derived matrix and
        // notifies. This refreshes them after an origin or orientation change.
        if (matNew != null) {
            mat = matNew;
            // Jama's getArray returns the Matrix's internal array. Later edits through mat
            // therefore show up in matParams, but the derived matrices only change on the next
            // updateTransform.
            matParams = matNew.getArray();
            // Jama's inverse throws on a singular matrix. In that case mat and matParams already
            // hold the new matrix, while matParamsInverse and the derived matrices keep their
            // previous contents.
            matParamsInverse = matNew.inverse().getArray();
        }

        updateTransform();
    }

    /**
     * check for roundoff error, correct if within epsilon.
     *
     * @param val value
     * @return value
     */
    private double checkRoundOffError(double val) {
        // Math.rint rounds halves to the even integer. Only values within EPSILON (1e-5) of an
        // integer are changed.
        double roundedVal = Math.rint(val);

        if (Math.abs(roundedVal - val) < EPSILON) {
            val = roundedVal;
        }

        return val;
    }

    /**
     * Get scaled value.
     *
     * @param xLoc xLoc
     * @param yLoc yLoc
     * @param zLoc zLoc
     * @param timeOffset time offset (not applicable to non-multi-volume)
     * @param useDataScale Whether to return data-scaled
     * @param forceNN Whether to force to Nearest Neighbor interpolation
     * @param forceTrilinear Whether to force trilinear interpolation
     * @param forceSinc Whether to force Sinc interpolation
     * @param useTemp Whether to read the temp values
     * @return value
     */
    private double getValueAt(double xLoc,
                              double yLoc,
                              double zLoc,
                              int timeOffset,
                              boolean useDataScale,
                              boolean forceNN,
                              boolean forceTrilinear,
                              boolean forceSinc,
                              boolean useTemp) {
        /*
        do the transform as a 4x4 matrix operation
         */
        double xTrans;
        double yTrans;
        double zTrans;

        // TYPE_INDEX samples through indexMat, which includes orientation. Every other type
        // samples through matParams alone.
        if (type == TYPE_INDEX) {
            xTrans = (xLoc * indexMat[0][0])
                    + (yLoc * indexMat[0][1])
                    + (zLoc * indexMat[0][2])
                    + indexMat[0][3];

            yTrans = (xLoc * indexMat[1][0])
                    + (yLoc * indexMat[1][1])
                    + (zLoc * indexMat[1][2])
                    + indexMat[1][3];

            zTrans = (xLoc * indexMat[2][0])
                    + (yLoc * indexMat[2][1])
                    + (zLoc * indexMat[2][2])
                    + indexMat[2][3];
        } else {
            xTrans = (xLoc * matParams[0][0])
                    + (yLoc * matParams[0][1])
                    + (zLoc * matParams[0][2])
                    + matParams[0][3];

            yTrans = (xLoc * matParams[1][0])
                    + (yLoc * matParams[1][1])
                    + (zLoc * matParams[1][2]) +
                    matParams[1][3];

            zTrans = (xLoc * matParams[2][0])
                    + (yLoc * matParams[2][1])
                    + (zLoc * matParams[2][2])
                    + matParams[2][3];
        }

        //bounds check with rounding
        if ((xTrans < 0) || (xTrans >= xDim)) {
            xTrans = checkRoundOffError(xTrans);
        }

        if ((yTrans < 0) || (yTrans >= yDim)) {
            yTrans = checkRoundOffError(yTrans);
        }

        if ((zTrans < 0) || (zTrans >= zDim)) {
            zTrans = checkRoundOffError(zTrans);
        }

        if ((xTrans < 0) || (yTrans < 0) || (zTrans < 0)
                || (xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
            if (useDataScale) {
                return 0;
            } else {
                return volIntercept;
            }
        }

        /*
        interpolate unless nearest neighbor is forced or set locally, or set
        globally without any other interpolation being forced.
         */
        if (!(forceNN || temporaryForceNN || isNearestNeighbor)
                && (forceNN || forceTrilinear || forceSinc
                || (!isGlobalNearestNeighbor && !isNearestNeighbor))) {
        /* trilinear if forced or nothing else applies, otherwise sinc.
         */
        if ((forceTrilinear) || !(forceNN || forceSinc || isGlobalNearestNeighbor || isNearestNeighbor)) {
                if (useTemp) {
                    if (useDataScale) {
                        return voxelValue.getTempValueAt(xTrans, yTrans, zTrans, timeOffset);
                    } else {
                        return voxelValue.getTempRawValueAt(xTrans, yTrans, zTrans, timeOffset);
                    }
                } else {
                    if (useDataScale) {
                        return voxelValue.getValueAt(xTrans, yTrans, zTrans, timeOffset);
                    } else {
                        return voxelValue.getRawValueAt(xTrans, yTrans, zTrans, timeOffset);
                    }
                }
            } else {
                if (forceSinc) {
                    return voxelValue.getSincValueAt(xTrans, yTrans, zTrans, timeOffset, useDataScale);
                } else {
                    if (useDataScale) {
                        return 0;
                    } else {
                        return volIntercept;
                    }
                }
            }
        } else {
            //use point sampling for NN
            xTrans += 0.5;
            yTrans += 0.5;
            zTrans += 0.5;

            //rounding may push past the upper bound
            if ((xTrans >= xDim) || (yTrans >= yDim) || (zTrans >= zDim)) {
                if (useDataScale) {
                    return 0;
                } else {
                    return volIntercept;
                }
            }

            if (useTemp) {
                if (useDataScale) {
                    return voxelValue.getValueAtOffsetTemp(((int) xTrans * xIncrement)
                            + ((int) yTrans * yIncrement)
                            + ((int) zTrans * zIncrement) + timeOffset);
                } else {
                    return voxelValue.getRawValueAtOffsetTemp(((int) xTrans * xIncrement)
                            + ((int) yTrans *
                            yIncrement) + ((int) zTrans * zIncrement) + timeOffset);
                }
            } else {
                if (useDataScale) {
                    return voxelValue.getValueForOffset(((long) xTrans * (long) xIncrement)
                            + ((long) yTrans *
                            (long) yIncrement) + ((long) zTrans * (long) zIncrement) + (long) timeOffset);
                } else {
                    return voxelValue.getRawValueForOffset(((long) xTrans * (long) xIncrement)
                            + ((long) yTrans *
                            (long) yIncrement) + ((long) zTrans * (long) zIncrement) + (long) timeOffset);
                }
            }
        }
    }

    /**
     * update orientation contingent info.
     *
     * @param orientation orientation
     * @param aVoxelValue voxelValue
     */
    private void updateOrientationContingentInfo(Orientation orientation,
                                                 VoxelValue aVoxelValue) {
        xIncrement = orientation.getXIncrement();
        yIncrement = orientation.getYIncrement();
        zIncrement = orientation.getZIncrement();
        orientMat = orientation.getOrientMat();
        voxelValue = aVoxelValue;

        // voxelValue and the increments must be assigned before any sampler runs. At construction,
        // the worldMat built here is replaced once updateTransform runs.
        updateWorldMat();
    }

    /**
     * this method constructs worldMat, which transforms world coordinates to
     * index coordinates. It is built from worldMatFixed if that is set,
     * otherwise from indexMat.
     */
    private void updateWorldMat() {
        // With a fixed world matrix, worldMat = worldMatFixed × (S·O·F) × matParams × (S·O·F)⁻¹.
        // Here S is sizeMat, O is originMat and F is flipMat. O and F are each their own inverse,
        // so the right-hand run F·O·S⁻¹ undoes the left-hand run. matParams is therefore applied
        // in that shifted, flipped and scaled frame.
        if (worldMatFixed != null) {
            //fixed world matrix
            Coordinate origin = volume.getOrigin();

            /*
            matrix to flip the x index
             */
            double[][] flipMat = {
                    {-1, 0, 0, xDim - 1},
                    {0, 1, 0, 0},
                    {0, 0, 1, 0},
                    {0, 0, 0, 1}
            };

            /*
            set up our origin
             */
            originMat[0][0] = -1;
            // This originMat is its own inverse. With origin.xDbl = 128, x = 130 maps to −130 +
            // 128 = −2, and −2 maps back to 130. This branch leaves the off-diagonal entries
            // untouched, so they must stay 0. Only diagonal and column 3 entries are ever written
            // here.
            originMat[1][1] = -1;
            originMat[2][2] = -1;
            originMat[3][3] = 1;
            originMat[0][3] = origin.xDbl;
            originMat[1][3] = origin.yDbl;
            originMat[2][3] = origin.zDbl;

            // The product chain starts here. The steps must keep this order, because tempMat and
            // tempMat2 alternate as source and destination and each step reads the previous
            // result. flipMat mirrors the x index: with xDim = 256, index 0 maps to 255 and 255
            // maps to 0, and applying it twice gives the identity.
            for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    //size mat by origin mat
                    tempMat[ctrOut][ctrIn] = (sizeMat[ctrOut][0] * originMat[0]
                            [ctrIn]) + (sizeMat[ctrOut][1] * originMat[1]
                            [ctrIn]) + (sizeMat[ctrOut][2] * originMat[2]
                            [ctrIn]) + (sizeMat[ctrOut][3] * originMat[3]
                            [ctrIn]);
                }
            }

            for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    //by flip mat
                    tempMat2[ctrOut][ctrIn] = (tempMat[ctrOut][0] *
                            flipMat[0][ctrIn]) +
                            (tempMat[ctrOut][1] * flipMat[1][ctrIn]) +
                            (tempMat[ctrOut][2] * flipMat[2][ctrIn]) +
                            (tempMat[ctrOut][3] * flipMat[3][ctrIn]);
                }
            }

            for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    //by transform
                    tempMat[ctrOut][ctrIn] = (tempMat2[ctrOut][0] *
                            matParams[0][ctrIn]) +
                            (tempMat2[ctrOut][1] * matParams[1][ctrIn]) +
                            (tempMat2[ctrOut][2] * matParams[2][ctrIn]) +
                            (tempMat2[ctrOut][3] * matParams[3][ctrIn]);
                }
            }

            for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    //by flip mat
                    tempMat2[ctrOut][ctrIn] = (tempMat[ctrOut][0] *
                            flipMat[0][ctrIn]) +
                            (tempMat[ctrOut][1] * flipMat[1][ctrIn]) +
                            (tempMat[ctrOut][2] * flipMat[2][ctrIn]) +
                            (tempMat[ctrOut][3] * flipMat[3][ctrIn]);
                }
            }

            for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    //by origin mat
                    tempMat[ctrOut][ctrIn] = (tempMat2[ctrOut][0] *
                            originMat[0][ctrIn]) +
                            (tempMat2[ctrOut][1] * originMat[1][ctrIn]) +
                            (tempMat2[ctrOut][2] * originMat[2][ctrIn]) +
                            (tempMat2[ctrOut][3] * originMat[3][ctrIn]);
                }
            }

            for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    //by size inverse
                    tempMat2[ctrOut][ctrIn] = (tempMat[ctrOut][0] *
                            sizeMatInverse[0][ctrIn]) +
                            (tempMat[ctrOut][1] * sizeMatInverse[1][ctrIn]) +
                            (tempMat[ctrOut][2] * sizeMatInverse[2][ctrIn]) +
                            (tempMat[ctrOut][3] * sizeMatInverse[3][ctrIn]);
                }
            }

            // worldMatFixed is multiplied on the left, so it acts last on the world point, after
            // the conjugated transform.
            for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    /*
                      worldMatFixed by the result gives the world to index
                      matrix
                    */
                    worldMat[ctrOut][ctrIn] = (worldMatFixed[ctrOut][0] *
                            tempMat2[0][ctrIn]) +
                            (worldMatFixed[ctrOut][1] * tempMat2[1][ctrIn]) +
                            (worldMatFixed[ctrOut][2] * tempMat2[2][ctrIn]) +
                            (worldMatFixed[ctrOut][3] * tempMat2[3][ctrIn]);
                }
            }
        } else {
            //DEFAULT
            //get current origin coordinate relative to the image
            //and put in local origin mat
            Coordinate origin = volume.getOrigin();

            /*
            set up origin mat
             */
            for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    originMat[ctrOut][ctrIn] = 0;
                }
            }

            // The default origin matrix keeps x and negates y and z, and it uses the integer
            // origin (xInt) rather than the xDbl used in the fixed branch.
            originMat[0][0] = 1;
            originMat[1][1] = -1;
            originMat[2][2] = -1;
            originMat[3][3] = 1;
            originMat[0][3] = origin.xInt * 1;
            originMat[1][3] = origin.yInt * 1;
            originMat[2][3] = origin.zInt * 1;

            // worldMat = indexMat × originMat × sizeMatInverse. A world point is divided by voxel
            // size first, then shifted by the origin, then passed through indexMat. With 2 mm
            // voxels, origin (128, 128, 60) and world point (10, 10, 10), the steps give (5, 5,
            // 5), then (133, 123, 55), then indexMat.
            for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    //index mat by origin mat
                    tempMat[ctrOut][ctrIn] = (indexMat[ctrOut][0] *
                            originMat[0][ctrIn]) +
                            (indexMat[ctrOut][1] * originMat[1][ctrIn]) +
                            (indexMat[ctrOut][2] * originMat[2][ctrIn]) +
                            (indexMat[ctrOut][3] * originMat[3][ctrIn]);
                }
            }

            for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    /*
                      by size inverse gives the world to index matrix
                    */
                    worldMat[ctrOut][ctrIn] = (tempMat[ctrOut][0] *
                            sizeMatInverse[0][ctrIn]) +
                            (tempMat[ctrOut][1] * sizeMatInverse[1][ctrIn]) +
                            (tempMat[ctrOut][2] * sizeMatInverse[2][ctrIn]) +
                            (tempMat[ctrOut][3] * sizeMatInverse[3][ctrIn]);
                }
            }
        }
    }

    public boolean isNearestNeighbor() {
        return isNearestNeighbor;
    }

    public void setNearestNeighbor(boolean isNearestNeighbor) {
        this.isNearestNeighbor = isNearestNeighbor;
    }
}
