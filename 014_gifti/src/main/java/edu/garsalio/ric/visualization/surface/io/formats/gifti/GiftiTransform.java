package edu.garsalio.ric.visualization.surface.io.formats.gifti;

/**
 * A GIFTI CoordinateSystemTransformMatrix: the 4x4 matrix, held row by row, that takes the
 * coordinates of a DataArray from its DataSpace to its TransformedSpace.
 * 
 */
public class GiftiTransform
{
    static final String XFORM_UNKNOWN = "NIFTI_XFORM_UNKNOWN";

    private final String dataSpace;
    private final String transformedSpace;
    private final double[] matrix;

    /**
     * @param matrix
     *            the 16 values of the matrix, row by row
     */
    GiftiTransform(String dataSpace, String transformedSpace, double[] matrix)
    {
        this.dataSpace = dataSpace;
        this.transformedSpace = transformedSpace;
        this.matrix = matrix;
    }

    /**
     * The identity, between spaces that are not named (NIFTI_XFORM_UNKNOWN): the coordinates are
     * stored as they are.
     */
    public static GiftiTransform buildDefaultTransform()
    {
        double[] identity = new double[16];
        identity[0] = identity[5] = identity[10] = identity[15] = 1;

        return new GiftiTransform(XFORM_UNKNOWN, XFORM_UNKNOWN, identity);
    }

    String getDataSpace()
    {
        return dataSpace;
    }

    String getTransformedSpace()
    {
        return transformedSpace;
    }

    double[] getMatrix()
    {
        return matrix;
    }
}
