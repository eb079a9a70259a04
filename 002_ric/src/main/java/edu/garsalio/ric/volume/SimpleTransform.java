/*
 * Holds a 4×4 matrix that maps voxel indices to world coordinates, plus an origin. getMatrixCopy
 * hands out an independent copy, while updateTransform overwrites the stored array element by
 * element.
 */
package edu.garsalio.ric.volume;

public class SimpleTransform implements ImageTransform {

    private Coordinate origin;
    /**
     * Stored by reference from the constructor, so updates also change the caller's array; it must
     * be at least 4×4.
     */
    private final double[][] xform;

    public SimpleTransform(double[][] xform, Coordinate origin) {
        this.xform = xform;
        this.origin = origin;
    }

    @Override
    public double[][] getMatrixCopy() {
        // A fresh array, so callers may modify it without affecting this transform.
        double[][] copy = new double[4][4];
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                copy[ctrOut][ctrIn] = xform[ctrOut][ctrIn];
            }
        }
        return copy;
    }

    /**
     * The matrix maps voxel indices to world (mm) coordinates, as a NIfTI qform or sform does.
     */
    @Override
    public int getType() {
        return TYPE_WORLD;
    }

    public Coordinate getOrigin() {
        return origin;
    }

    /**
     * Changes only the matrix, by delegating to updateTransform.
     */
    public void loadTransform(double[][] matrix, int index, Coordinate newOrigin) {
        updateTransform(matrix);
    }

    public void setOrigin(Coordinate origin) {
        this.origin = origin;
    }

    public Coordinate transform(Coordinate coor) {
        return null;
    }

    @Override
    public Coordinate transformNative(Coordinate coor) {
        return null;
    }

    @Override
    public void updateTransform(double[][] matNew) {
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                this.xform[ctrOut][ctrIn] = matNew[ctrOut][ctrIn];
            }
        }
    }
}
