package edu.garsalio.ric.volume;

/**
 * TYPE_IMAGE and TYPE_WORLD are the values compared against getType.
 */
public interface ImageTransform {

    public final static int TYPE_IMAGE = 0;

    public final static int TYPE_WORLD = 1;

    public double[][] getMatrixCopy();

    public void updateTransform(double[][] m);

    public int getType();

    public Coordinate transform(Coordinate imageCoordinates);

    public Coordinate transformNative(Coordinate imageCoordinates);

    /**
     * Replaces the matrix with the given one. preferredOrigin and origin choose the point of
     * rotation, as the volume's loadTransform does.
     */
    public void loadTransform(double[][] matrix, int preferredOrigin, Coordinate origin);

}
