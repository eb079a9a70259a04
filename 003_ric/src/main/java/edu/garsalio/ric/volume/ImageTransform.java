package edu.garsalio.ric.volume;

/** An interface for transforming coordinates.
 */
public interface ImageTransform
{
   /**
    * getType returns one of these two values; no other type is defined.
    */
   public final static int TYPE_IMAGE=0;
   public final static int TYPE_WORLD=1;

   /** Returns a copy of the matrix used for this transformation.
    * @return a copy of the matrix used for this transformation
    */
   public double[][] getMatrixCopy();

    /** Modifies this transform with <code>newMatrix</code>.
    */
   public void updateTransform(double[][] newMatrix);

   /** Returns the type of transformation, either <code>TYPE_IMAGE</code>
    *  or <code>TYPE_WORLD</code>.
    @return the type of transformation, either <code>TYPE_IMAGE</code>
    * or <code>TYPE_WORLD</code>
   */
   public int getType();

   /** Transforms the given coordinate.
    * @param coordinate the coordinate to be transformed
    * @return the transformed coordinate
    */
    public Coordinate transform(Coordinate coordinate);

}
