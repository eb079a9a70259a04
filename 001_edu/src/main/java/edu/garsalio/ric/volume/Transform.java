package edu.garsalio.ric.volume;

import Jama.Matrix;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Linear transform held as a 4x4 matrix. See also: 
 * 		<br><a target="_blank" href="http://en.wikipedia.org/wiki/Homogeneous_coordinates">
 * 			http://en.wikipedia.org/wiki/Homogeneous_coordinates</a>
 * 		<br><a target="_blank" href="http://en.wikipedia.org/wiki/Linear_transformation">
 * 			http://en.wikipedia.org/wiki/Linear_transformation</a>
 * 		<br><a target="_blank" href="http://en.wikipedia.org/wiki/Affine_transformation">
 * 			http://en.wikipedia.org/wiki/Affine_transformation</a>
 * @see Matrix
 */
public class Transform implements ImageTransform
{
	protected Volume volume;
	protected VoxelValue voxelValue;
	
	protected Matrix mat, sizeMatrix, sizeMatrixInverse;
	
	protected String title;
	private Vector<TransformUser> users = new Vector<TransformUser>();
	
	
	protected double[][] matParams, orientMat, indexMat, sizeMat, sizeMatInverse, mmMat;
	protected double[][] tempMat;
	protected double[][] matParamsInverse;
	protected double[][] worldMat, originMat;
	protected double xSize, ySize, zSize;
	protected int xDim, yDim, zDim, volumeSize;
	protected int xIncrement, yIncrement, zIncrement;
	protected int type, preferredLabelType, numVoxelsVolume;
	protected int preferredPointOfRotation;
	/**
	 * While set, every lookup rounds to the nearest voxel and updateTransform skips the
	 * transform-change notification.
	 */
	protected boolean temporaryForceNN;
	private float volIntercept;
	
	private Coordinate preferredPointOfRotationCoordinate;
	
	private Vector<Matrix> steps=new Vector<Matrix>();
	private int stepIndex;
	
	/** Type of coordinates which constitute the transform (specifically the translation) are in image (index) space.  */
	public static final int TYPE_INDEX = 0;
	/** Type of coordinates which constitute the transform (specifically the translation) are in world space. */
	public static final int TYPE_WORLD = 1;
	
	/** Use the center of the volume as the point of rotation. */
	public static final int PREFERRED_ROTATION_CENTER = 0;
	/** If needed allow the user to select a different point of rotation. */
	public static final int PREFERRED_ROTATION_OTHER = 1;
	
	/**
	 * Magnitude below which displayed parameters are reported as 0.
	 */
	private static final double EPSILON = 0.00001;
	/**
	 * Tolerance for snapping near-integer coordinates in checkRoundOffError.
	 */
	private static final double EPSILON_ROUND_OFF = 0.000000001;
	
	/** The common extensions used for transforms. */
	public static final String[] COMMON_EXTENSIONS = {"mat", "txt"};
	/** Useful descriptions of common transform extensions. */
	public static final String[] COMMON_EXTENSIONS_DESCRIPTIONS = {"MAT", "Text"};
	
	/**
	 * Shared by all transforms. When set, lookups with no force flags use rounded indices instead
	 * of VoxelValue.getValueAt.
	 */
	protected static boolean isNearestNeighbor;
	
	/**
	 * Initialize the transform with the correct values.
	 * @param volume The parent volume for this transform. Serves to notify the user that this transform has been updated.
	 * @param matrix The matrix which contains the transform values for this transform.
	 * @param title The title of the transform.
	 * @param type The type of coordinates which constitute the transform are either in world or image space. This should
	 * 		correspond to {@link #TYPE_INDEX} or {@link #TYPE_WORLD}.
	 * @param voxelValue The actual voxel values of the image.
	 * @param orientation The current orientation of the volume.
	 * @param voxelDimensions The volumes voxel dimensions.
	 * @param imageDimensions The volumes dimensions.
	 * @see Volume
	 * @see VoxelValue
	 * @see Orientation
	 * @see VoxelDimensions
	 * @see ImageDimensions
	 */
	public Transform(Volume volume, Matrix matrix, String title, int type, VoxelValue voxelValue, Orientation orientation, VoxelDimensions voxelDimensions, ImageDimensions imageDimensions)
	{
		this.volume = volume;
		this.type = type;
		this.title = title;
		this.xDim = imageDimensions.getX();
		this.yDim = imageDimensions.getY();
		this.zDim = imageDimensions.getZ();
		// int product. It wraps if the voxel count exceeds Integer.MAX_VALUE. The fractional-vol
		// lookups use it as the per-volume stride.
		this.numVoxelsVolume = xDim * yDim * zDim;
		this.xSize = voxelDimensions.getXSize();
		this.ySize = voxelDimensions.getYSize();
		this.zSize = voxelDimensions.getZSize();
		
		this.indexMat = new double[4][4];
		this.sizeMat = new double[4][4];
		this.sizeMatInverse = new double[4][4];
		this.mmMat = new double[4][4];
		this.worldMat = new double[4][4];
		this.originMat = new double[4][4];
		this.tempMat = new double[4][4];
		this.sizeMat[0][0] = this.xSize;
		this.sizeMat[1][1] = this.ySize;
		this.sizeMat[2][2] = this.zSize;
		this.sizeMat[3][3] = 1f;
		// A zero voxel size gives an infinite entry here rather than an exception.
		this.sizeMatInverse[0][0] = 1 / this.xSize;
		this.sizeMatInverse[1][1] = 1 / this.ySize;
		this.sizeMatInverse[2][2] = 1 / this.zSize;
		this.sizeMatInverse[3][3] = 1f;
		this.sizeMatrix = new Matrix(this.sizeMat);
		this.sizeMatrixInverse = new Matrix(this.sizeMatInverse);
		
		// Orientation must be read before updateTransform, which multiplies orientMat into
		// indexMat. The updateWorldMat call inside runs while indexMat is still all zeros, so
		// worldMat only becomes meaningful after the updateTransform call below.
		this.updateOrientationContingentInfo(orientation, voxelValue);
		// matrix must not be null here. With no earlier matrix, matParams stays null and
		// updateTransform() fails on it.
		this.updateTransform(matrix);
		this.volumeSize = imageDimensions.getNumVoxelsVolume();
		
		// The intercept is read last. Any out-of-bounds lookup made by listeners during the
		// notifications in updateTransform therefore returns 0.
		this.volIntercept=this.volume.getVolumeIntercept();
	}
	
	/**
	 * Clean up any allocated resources.
	 */
	public void clear()
	{
		this.volume = null;
		this.voxelValue = null;
		this.mat = null;
		this.sizeMatrix = null;
		this.sizeMatrixInverse = null;
		this.title = null;
		
		this.users.clear();
		// users becomes null, so addUser, removeUser and notifyUsersOfRemove throw
		// NullPointerException after clear().
		this.users = null;
	}
	
	/**
	 * Update the transform with a new 4x4 matrix.
	 * @param mat The new matrix containing the transform parameters.
	 */
	public void updateTransform(double[][] mat)
	{
		this.updateTransform(new Matrix(mat));
	}
	
	/**
	 * Update the transform with a new 4x4 matrix.
	 * @param mat The new matrix containing the transform parameters.
	 */
	public void updateTransform(Matrix mat)
	{
		// A null matrix keeps the current one. The derived matrices are still rebuilt and
		// listeners are still notified, e.g. after an orientation change.
		if(mat != null)
		{
			this.mat = mat;
			// Jama's getArray returns the matrix's own storage, so matParams and mat share data.
			// The getMatrixCopy methods return separate arrays.
			this.matParams = this.mat.getArray();
			// Jama's inverse throws a RuntimeException for a singular matrix, after mat and
			// matParams have already been replaced, so callers can check isSingular first.
			this.matParamsInverse = this.mat.inverse().getArray();
		}
		
		this.updateTransform();
	}
	
	/** Update all required information including raising listener modified flags. */
	public void updateTransform()
	{
		// indexMat = orientMat x matParams: the transform is applied first, then the orientation
		// mapping. Index-type lookups use it, and so do mmMat and worldMat.
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++)
				this.indexMat[i][j] = (this.orientMat[i][0] * this.matParams[0][j]) + (this.orientMat[i][1] * this.matParams[1][j]) + (this.orientMat[i][2] * this.matParams[2][j]) + (this.orientMat[i][3] * this.matParams[3][j]);
		
		// mmMat = indexMat x diag(1/xSize, 1/ySize, 1/zSize, 1), so millimetres are divided by
		// voxel size before indexMat. With xSize 2, x = 10 mm enters indexMat as 5.
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++)
				this.mmMat[i][j] = (this.indexMat[i][0] * this.sizeMatInverse[0][j]) + (this.indexMat[i][1] * this.sizeMatInverse[1][j]) + (this.indexMat[i][2] * this.sizeMatInverse[2][j]) + (this.indexMat[i][3] * this.sizeMatInverse[3][j]);
		
		this.updateWorldMat();
		// notifyAllListeners runs on every update. The transform-change notification is held back
		// while temporaryForceNN is set.
		this.volume.notifyAllListeners(true);
		if(!this.temporaryForceNN)
			this.volume.notifyAllListenersOfTransformChange();
	}
	
	public void updateWorldMat()
	{
		// Only the integer parts of the origin are used.
		Coordinate origin = this.volume.getOrigin();
		
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++)
				this.originMat[i][j] = 0;
		// x is kept while y and z are negated and then offset by the origin, so world y and z run
		// opposite to their indices.
		this.originMat[0][0] = 1;
		this.originMat[1][1] = -1;
		this.originMat[2][2] = -1;
		this.originMat[3][3] = 1;
		this.originMat[0][3] = origin.xInt * 1;
		this.originMat[1][3] = origin.yInt * 1;
		this.originMat[2][3] = origin.zInt * 1;
		
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++)
				this.tempMat[i][j] = (this.indexMat[i][0] * this.originMat[0][j]) + (this.indexMat[i][1] * this.originMat[1][j]) + (this.indexMat[i][2] * this.originMat[2][j]) + (this.indexMat[i][3] * this.originMat[3][j]);
		
		// worldMat = indexMat x originMat x diag(1/size). A world point is scaled to voxels,
		// flipped in y and z, and shifted by the origin before indexMat applies. With sizes 2 and
		// origin (45, 54, 45), world (10, 10, 0) becomes (50, 49, 45).
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++)
				this.worldMat[i][j] = (this.tempMat[i][0] * this.sizeMatInverse[0][j]) + (this.tempMat[i][1] * this.sizeMatInverse[1][j]) + (this.tempMat[i][2] * this.sizeMatInverse[2][j]) + (this.tempMat[i][3] * this.sizeMatInverse[3][j]);
	}
	
	/**
	 * Update any information contingent on the volume's orientation.
	 * @param orientation The new orientation of the volume.
	 * @param voxelValue The voxel values contained in the volume.
	 * @see Orientation
	 */
	public void updateOrientationContingentInfo(Orientation orientation, VoxelValue voxelValue)
	{
		// Increments are the flat-array steps per index, so a voxel's offset is x*xIncrement +
		// y*yIncrement + z*zIncrement.
		this.xIncrement = orientation.getXIncrement();
		this.yIncrement = orientation.getYIncrement();
		this.zIncrement = orientation.getZIncrement();
		this.orientMat = orientation.getOrientMat();
		this.voxelValue = voxelValue;
		
		// Only worldMat is rebuilt here. indexMat and mmMat keep the old orientation until
		// updateTransform() runs again.
		this.updateWorldMat();
	}
	
	/**
	 * Set the nearest neighbor state shared by all transforms.
	 * @param isNearestNeighbor <code>True</code> to use nearest neighbor interpolation, <code>false</code> otherwise.
	 */
	public static void setNearestNeighborState(boolean isNearestNeighbor)
	{
		// Static: the setting applies to every Transform at once.
		Transform.isNearestNeighbor = isNearestNeighbor;
	}
	
	/** Return a copy of this classes transform matrix. */
	public double[][] getMatrixCopy()
	{
		double[][] matCopy = new double[4][4];
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++)
				matCopy[i][j] = this.matParams[i][j];
		return matCopy;
	}
	
	/** Return a copy of this classes inverse transform matrix. */
	public double[][] getMatrixCopyInverse()
	{
		double[][] matCopyInverse = new double[4][4];
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++)
				matCopyInverse[i][j] = this.matParamsInverse[i][j];
		return matCopyInverse;
	}
	
	/** Returns a copy of the matrix parameters in a serialized format. */
	public double[] getMatrixCopySingle()
	{
		// Row-major: element (i, j) lands at i*4 + j, so the x, y and z translations sit at 3, 7
		// and 11.
		double[] matCopy = new double[16];
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++)
				matCopy[(i*4) + j] = this.matParams[i][j];
		return matCopy;
	}
	
	/** Returns a copy of the inverse matrix parameters in a serialized format. */
	public double[] getMatrixCopySingleInverse()
	{
		double[] matCopyInverse = new double[16];
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++)
				matCopyInverse[(i*4) + j] = this.matParamsInverse[i][j];
		return matCopyInverse;
	}
	
	/**
	 * Temporarily force nearest neighbor voxel lookup. Setting this to
	 * <code>false</code> restores the previous interpolation state.
	 */
	public void setTemporaryForceNearestNeighbor(boolean forceNN)
	{
		this.temporaryForceNN = forceNN;
	}
	
	public int getPreferredLabelType()
	{
		return this.preferredLabelType;
	}
	
	public void setPreferredLabelType(int preferredLabelType)
	{
		this.preferredLabelType = preferredLabelType;
	}
	
	/** Return the type<b>*</b> for this class. 
	 * <p>Valid types include:
	 * <ul>
	 * 	<li>{@link #TYPE_INDEX}
	 * 	<li>{@link #TYPE_WORLD}
	 * </ul>
	 * <p><b>* = For example image (index) space compared to world space.</b> */
	public int getType()
	{
		return this.type;
	}
	
	/** 
	 * Check to see if the transform given by this instance of {@link Transform} is an identity
	 * @see #isIdentity(Matrix) 
	 */
	public boolean isIdentity()
	{
		return isIdentity(mat);
	}
	
	public static boolean isIdentity(Matrix mat)
	{
		double[][] matDouble = mat.getArray();
		for(int i=0; i<4; i++)
			for(int j=0; j<4; j++)
			{
				if(i == j)
				{
					// Diagonal entries of -1 are accepted too, so pure axis flips count as
					// identity. Comparisons are exact, with no tolerance.
					if(Math.abs(matDouble[i][j]) != 1.0f)
						return false;
				}
				else
				{
					if(matDouble[i][j] != 0.0d)
						return false;
				}
			}
		return true;
	}
	
	/**
	 * Check to see if the transform is singular, that is to say, if the inverse matrix can be calculated.
	 * @return <code>True</code> if the transformation matrix is singular, otherwise <code>false</code> is returned.
	 */
	public boolean isSingular()
	{
		return isSingular(this.mat);
	}
	
	/**
	 * Check to see if the transform is singular, that is to say, if the inverse matrix can be calculated.
	 * @return <code>True</code> if the transformation matrix is singular, otherwise <code>false</code> is returned.
	 */
	public static boolean isSingular(Matrix mat)
	{
		boolean singular = false;
		
		// Any exception from inverse() counts as singular. The computed inverse is discarded.
		try
		{mat.inverse();}
		catch(Exception exc)
		{singular = true;}
		
		return singular;
	}
	
	/**
	 * Fix round off error in doubles.
	 * @param numDouble The number to check which may have a vary small round off error.
	 * @return Either the passed in number or a close approximation that is the nearest full number.
	 */
	public double checkRoundOffError(double numDouble)
	{
		// Snaps only within 1e-9 of a whole number. Callers use it only on out-of-range values, so
		// -3e-10 becomes -0.0 and passes the >= 0 check, while xDim + 1e-12 becomes xDim and still
		// fails the < xDim check.
		double num = Math.rint(numDouble);
		if(Math.abs(num - numDouble) < Transform.EPSILON_ROUND_OFF)
			return num;
		return numDouble;
	}
	
	/**
	 * Transform the passed in coordinates into a different coordinate space.
	 * <br>For example if you have a coordinate in index space you can transform
	 * this coordinate into world coordinate space.
	 * @param coord The coordinate to transform; its values are replaced.
	 * @return The passed in coordinate.
	 */
	public Coordinate transform(Coordinate coord)
	{
		// Reads the integer fields and always applies indexMat, whatever the type. coord is
		// overwritten in place.
		coord.setValues(
				(coord.xInt * indexMat[0][0]) + (coord.yInt * indexMat[0][1]) + (coord.zInt * indexMat[0][2]) + indexMat[0][3],
				(coord.xInt * indexMat[1][0]) + (coord.yInt * indexMat[1][1]) + (coord.zInt * indexMat[1][2]) + indexMat[1][3],
				(coord.xInt * indexMat[2][0]) + (coord.yInt * indexMat[2][1]) + (coord.zInt * indexMat[2][2]) + indexMat[2][3]
		);
		
		return coord;
	}
	
	/**
	 * Get the scaled voxel value.
	 * <br><b>NOTE:</b> Trilinear interpolation is applied to coordinates where appropriate
	 * unless {@link #temporaryForceNN} is <code>true</code>.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 * @see #getValueAt(double, double, double, int, boolean, boolean, boolean, boolean, boolean)
	 */
	@Override
	public double getValueAt(double x, double y, double z, int vol)
	{
		return this.getValueAt(x, y, z, vol, true);
	}
	
	/**
	 * Get the voxel value such that the voxel values are in either their raw format
	 * as they appeared when the file was first imported or the voxel value format
	 * containing the intercepts and slopes.
	 * <br><b>NOTE:</b> Trilinear interpolation is applied to coordinates where appropriate
	 * unless {@link #temporaryForceNN} is <code>true</code>.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @param scaled <code>True</code> if the scaled value should be used. <code>False</code> if the raw value
	 * 		should be used, forgoing the voxel value manager.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 * @see #getValueAt(double, double, double, int, boolean, boolean, boolean, boolean, boolean)
	 */
	public double getValueAt(double x, double y, double z, int vol, boolean scaled)
	{
		return this.getValueAt(x, y, z, vol, scaled, false, false, false);
	}
	
	/**
	 * Get the voxel value.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @param scaled <code>True</code> if the scaled value should be used. <code>False</code> if the raw value
	 * 		should be used, forgoing the voxel value manager.
	 * @param forceNoInbounds <code>True</code> to force the nearest neighbor voxel lookup.
	 * @param forceNN <code>True</code> to force nearest neighbor, otherwise <code>false</code>.
	 * @param applySinc <code>True</code> to apply sinc interpolation if the interpolation style is trilinear.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 * @see #getValueAt(double, double, double, int, boolean, boolean, boolean, boolean, boolean)
	 */
	public double getValueAt(double x, double y, double z, int vol, boolean scaled, boolean forceNoInbounds, boolean forceNN, boolean applySinc)
	{
		return this.getValueAt(x, y, z, vol, scaled, forceNoInbounds, forceNN, applySinc, false);
	}
	
	/**
	 * Get the voxel value.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @param scaled <code>True</code> if the scaled value should be used. <code>False</code> if the raw value
	 * 		should be used, forgoing the voxel value manager.
	 * @param forceNoInbounds <code>True</code> to force the nearest neighbor voxel lookup.
	 * @param forceNN <code>True</code> to force nearest neighbor, otherwise <code>false</code>.
	 * @param applySinc <code>True</code> to apply sinc interpolation if the interpolation style is trilinear.
	 * @param getTempValue <code>True</code> to get the current temp values (drawn images) stored in the current voxel manager.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 */
	public double getValueAt(double x, double y, double z, int vol, boolean scaled, boolean forceNoInbounds, boolean forceNN, boolean applySinc, boolean getTempValue)
	{
		double transformedX;
		double transformedY;
		double transformedZ;
		
		// Index-type transforms go through indexMat, which includes orientation. World-type
		// transforms use the raw matrix.
		if(this.type == Transform.TYPE_INDEX)
		{
			transformedX = (x * this.indexMat[0][0]) + (y * this.indexMat[0][1]) + (z * this.indexMat[0][2]) + this.indexMat[0][3];
			transformedY = (x * this.indexMat[1][0]) + (y * this.indexMat[1][1]) + (z * this.indexMat[1][2]) + this.indexMat[1][3];
			transformedZ = (x * this.indexMat[2][0]) + (y * this.indexMat[2][1]) + (z * this.indexMat[2][2]) + this.indexMat[2][3];
		}
		else
		{
			transformedX = (x * this.matParams[0][0]) + (y * this.matParams[0][1]) + (z * this.matParams[0][2]) + this.matParams[0][3];
			transformedY = (x * this.matParams[1][0]) + (y * this.matParams[1][1]) + (z * this.matParams[1][2]) + this.matParams[1][3];
			transformedZ = (x * this.matParams[2][0]) + (y * this.matParams[2][1]) + (z * this.matParams[2][2]) + this.matParams[2][3];
		}
		
		// The round-off snap is applied only to out-of-range values, so in-range coordinates are
		// never altered.
		if((transformedX < 0) || (transformedX >= this.xDim))
			transformedX = this.checkRoundOffError(transformedX);
		if((transformedY < 0) || (transformedY >= this.yDim))
			transformedY = this.checkRoundOffError(transformedY);
		if((transformedZ < 0) || (transformedZ >= this.zDim))
			transformedZ = this.checkRoundOffError(transformedZ);
		
		// Points outside the volume return the volume intercept rather than throwing.
		if(!((transformedX >= 0) && (transformedY >= 0) && (transformedZ >= 0)
				&& (transformedX < xDim) && (transformedY < yDim) && (transformedZ < zDim)))
			return this.volIntercept;
		
		else if(forceNoInbounds || this.temporaryForceNN || (!forceNoInbounds && !forceNN && !applySinc && isNearestNeighbor))//use nearest neighbor
		{
			// Reached when forceNoInbounds or temporaryForceNN is set, or when no flag is set and
			// the shared isNearestNeighbor is on. forceNoInbounds takes precedence over forceNN
			// and applySinc. (int)(v + 0.5) rounds halves up for these non-negative values. A
			// value in [xDim - 0.5, xDim) yields xDim, e.g. 63.7 with xDim 64 gives 64, hence the
			// bound check below.
			transformedX = (int) (transformedX + 0.5);
			transformedY = (int) (transformedY + 0.5);
			transformedZ = (int) (transformedZ + 0.5);
			
			if(transformedX >= this.xDim || transformedY >= this.yDim || transformedZ >= this.zDim)//int can round to out of bounds
				return this.volIntercept;
			if(getTempValue)
				return scaled ? this.voxelValue.getValueAtOffsetTemp(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol) : this.voxelValue.getRawValueAtOffsetTemp(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol);
			// In this int overload vol is added to the offset as is, not multiplied by the volume
			// size.
			return scaled ? this.voxelValue.getValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol) : this.voxelValue.getRawValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol);
		}
		
		else if((!forceNoInbounds && !forceNN && !applySinc && !isNearestNeighbor) || forceNN)
		{
			// Reached with no flags set and isNearestNeighbor off, or with forceNN set. Either way
			// the fractional coordinates go to VoxelValue.getValueAt. Sinc is used only when
			// forceNN and forceNoInbounds are both false.
			if(getTempValue)
				return scaled ? this.voxelValue.getTempValueAt(transformedX, transformedY, transformedZ, vol) : this.voxelValue.getTempRawValueAt(transformedX, transformedY, transformedZ, vol);
			return scaled ? this.voxelValue.getValueAt(transformedX, transformedY, transformedZ, vol) : this.voxelValue.getRawValueAt(transformedX, transformedY, transformedZ, vol);
		}
		
		else if(applySinc)
			return this.voxelValue.getSincValueAt(transformedX, transformedY, transformedZ, vol, scaled);
		
		else
			return this.volIntercept;
	}
	
	/**
	 * Same as {@link #getValueAt(double, double, double, int)} but with a fractional volume index.
	 * @see #getValueAt(double, double, double, int)
	 */
	public double getValueAt(double x, double y, double z, double vol, boolean scaled, boolean forceNoInbounds, boolean forceNN, boolean applySinc)
	{
		double transformedX;
		double transformedY;
		double transformedZ;
		
		if(this.type == Transform.TYPE_INDEX)
		{
			transformedX = (x * this.indexMat[0][0]) + (y * this.indexMat[0][1]) + (z * this.indexMat[0][2]) + this.indexMat[0][3];
			transformedY = (x * this.indexMat[1][0]) + (y * this.indexMat[1][1]) + (z * this.indexMat[1][2]) + this.indexMat[1][3];
			transformedZ = (x * this.indexMat[2][0]) + (y * this.indexMat[2][1]) + (z * this.indexMat[2][2]) + this.indexMat[2][3];
		}
		else
		{
			transformedX = (x * this.matParams[0][0]) + (y * this.matParams[0][1]) + (z * this.matParams[0][2]) + this.matParams[0][3];
			transformedY = (x * this.matParams[1][0]) + (y * this.matParams[1][1]) + (z * this.matParams[1][2]) + this.matParams[1][3];
			transformedZ = (x * this.matParams[2][0]) + (y * this.matParams[2][1]) + (z * this.matParams[2][2]) + this.matParams[2][3];
		}
		
		if((transformedX < 0) || (transformedX >= this.xDim))
			transformedX = this.checkRoundOffError(transformedX);
		if((transformedY < 0) || (transformedY >= this.yDim))
			transformedY = this.checkRoundOffError(transformedY);
		if((transformedZ < 0) || (transformedZ >= this.zDim))
			transformedZ = this.checkRoundOffError(transformedZ);
		
		if(!((transformedX >= 0) && (transformedY >= 0) && (transformedZ >= 0)
				&& (transformedX < xDim) && (transformedY < yDim) && (transformedZ < zDim)))
			return this.volIntercept;
		
		else if(forceNoInbounds || this.temporaryForceNN || (!forceNoInbounds && !forceNN && !applySinc && isNearestNeighbor))
		{
			transformedX = (int) (transformedX + 0.5);
			transformedY = (int) (transformedY + 0.5);
			transformedZ = (int) (transformedZ + 0.5);
			// Here vol is a volume index: it is rounded and multiplied by numVoxelsVolume. For a
			// 64x64x30 volume, vol 1.6 becomes 2 and adds 245760 to the offset.
			vol = (int) (vol + 0.5);
			
			if(transformedX >= this.xDim || transformedY >= this.yDim || transformedZ >= this.zDim)
				return this.volIntercept;
			
			return scaled ? this.voxelValue.getValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + ((int) vol * this.numVoxelsVolume)) : this.voxelValue.getRawValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + ((int) vol * this.numVoxelsVolume));
		}
		
		else if((!forceNoInbounds && !forceNN && !applySinc && !isNearestNeighbor) || forceNN)
			return scaled ? this.voxelValue.getValueAt(transformedX, transformedY, transformedZ, vol) : this.voxelValue.getRawValueAt(transformedX, transformedY, transformedZ, vol);
		
		else if(applySinc)
			return this.voxelValue.getSincValueAt(transformedX, transformedY, transformedZ, vol, scaled);
		
		else
			return this.volIntercept;
	}
	
	/**
	 * Get the scaled voxel value at the specified millimetre coordinates.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 * @see #getValueAtMM(double, double, double, int, boolean, boolean, boolean, boolean, boolean)
	 */
	public double getValueAtMM(double x, double y, double z, int vol)
	{
		return this.getValueAtMM(x, y, z, vol, true);
	}
	
	/**
	 * Get the voxel value at the specified millimetre coordinates.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @param scaled <code>True</code> if the scaled value should be used. <code>False</code> if the raw value
	 * 		should be used, forgoing the voxel value manager.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 * @see #getValueAtMM(double, double, double, int, boolean, boolean, boolean, boolean, boolean)
	 */
	public double getValueAtMM(double x, double y, double z, int vol, boolean scaled)
	{
		return this.getValueAtMM(x, y, z, vol, scaled, false, false, false);
	}
	
	/**
	 * Get the voxel value at the specified millimetre coordinates.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @param scaled <code>True</code> if the scaled value should be used. <code>False</code> if the raw value
	 * 		should be used, forgoing the voxel value manager.
	 * @param forceNoInbounds <code>True</code> to force the nearest neighbor voxel lookup.
	 * @param forceNN <code>True</code> to force nearest neighbor, otherwise <code>false</code>.
	 * @param applySinc <code>True</code> to apply sinc interpolation if the interpolation style is trilinear.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 * @see #getValueAtMM(double, double, double, int, boolean, boolean, boolean, boolean, boolean)
	 */
	public double getValueAtMM(double x, double y, double z, int vol, boolean scaled, boolean forceNoInbounds, boolean forceNN, boolean applySinc)
	{
		return this.getValueAtMM(x, y, z, vol, scaled, forceNoInbounds, forceNN, applySinc, false);
	}
	
	/**
	 * Get the voxel value at the specified millimetre coordinates.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @param scaled <code>True</code> if the scaled value should be used. <code>False</code> if the raw value
	 * 		should be used, forgoing the voxel value manager.
	 * @param forceNoInbounds <code>True</code> to force the nearest neighbor voxel lookup.
	 * @param forceNN <code>True</code> to force nearest neighbor, otherwise <code>false</code>.
	 * @param applySinc <code>True</code> to apply sinc interpolation if the interpolation style is trilinear.
	 * @param getTempValue <code>True</code> to get the current temp values (drawn images) stored in the current voxel manager.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 */
	public double getValueAtMM(double x, double y, double z, int vol, boolean scaled, boolean forceNoInbounds, boolean forceNN, boolean applySinc, boolean getTempValue)
	{
		// mmMat is used whatever the transform type.
		double transformedX = (x * this.mmMat[0][0]) + (y * this.mmMat[0][1]) + (z * this.mmMat[0][2]) + this.mmMat[0][3];
		double transformedY = (x * this.mmMat[1][0]) + (y * this.mmMat[1][1]) + (z * this.mmMat[1][2]) + this.mmMat[1][3];
		double transformedZ = (x * this.mmMat[2][0]) + (y * this.mmMat[2][1]) + (z * this.mmMat[2][2]) + this.mmMat[2][3];
		
		if((transformedX < 0) || (transformedX >= this.xDim))
			transformedX = this.checkRoundOffError(transformedX);
		if((transformedY < 0) || (transformedY >= this.yDim))
			transformedY = this.checkRoundOffError(transformedY);
		if((transformedZ < 0) || (transformedZ >= this.zDim))
			transformedZ = this.checkRoundOffError(transformedZ);
		
		if(!((transformedX >= 0) && (transformedY >= 0) && (transformedZ >= 0)
				&& (transformedX < xDim) && (transformedY < yDim) && (transformedZ < zDim)))
			return this.volIntercept;
		
		else if(forceNoInbounds || this.temporaryForceNN || (!forceNoInbounds && !forceNN && !applySinc && isNearestNeighbor))
		{
			transformedX = (int) (transformedX + 0.5);
			transformedY = (int) (transformedY + 0.5);
			transformedZ = (int) (transformedZ + 0.5);
			if(transformedX >= this.xDim || transformedY >= this.yDim || transformedZ >= this.zDim)
				return this.volIntercept;
			
			if(getTempValue)
				return scaled ? this.voxelValue.getValueAtOffsetTemp(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol) : this.voxelValue.getRawValueAtOffsetTemp(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol);
			return scaled ? this.voxelValue.getValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol) : this.voxelValue.getRawValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol);
		}
		
		else if((!forceNoInbounds && !forceNN && !applySinc && !isNearestNeighbor) || forceNN)
		{
			if(getTempValue)
				return scaled ? this.voxelValue.getTempValueAt(transformedX, transformedY, transformedZ, vol) : this.voxelValue.getTempRawValueAt(transformedX, transformedY, transformedZ, vol);
			return scaled ? this.voxelValue.getValueAt(transformedX, transformedY, transformedZ, vol) : this.voxelValue.getRawValueAt(transformedX, transformedY, transformedZ, vol);
		}
		
		else if(applySinc)
			return this.voxelValue.getSincValueAt(transformedX, transformedY, transformedZ, vol, scaled);
		
		else
			return this.volIntercept;
	}
	
	/**
	 * The same as {@link #getValueAtMM(double, double, double, int)} but with a fractional volume index.
	 * @see #getValueAtMM(double, double, double, int)
	 */
	public double getValueAtMM(double x, double y, double z, double vol, boolean scaled, boolean forceNoInbounds, boolean forceNN, boolean applySinc)
	{
		double transformedX = (x * this.mmMat[0][0]) + (y * this.mmMat[0][1]) + (z * this.mmMat[0][2]) + this.mmMat[0][3];
		double transformedY = (x * this.mmMat[1][0]) + (y * this.mmMat[1][1]) + (z * this.mmMat[1][2]) + this.mmMat[1][3];
		double transformedZ = (x * this.mmMat[2][0]) + (y * this.mmMat[2][1]) + (z * this.mmMat[2][2]) + this.mmMat[2][3];
		
		if((transformedX < 0) || (transformedX >= this.xDim))
			transformedX = this.checkRoundOffError(transformedX);
		if((transformedY < 0) || (transformedY >= this.yDim))
			transformedY = this.checkRoundOffError(transformedY);
		if((transformedZ < 0) || (transformedZ >= this.zDim))
			transformedZ = this.checkRoundOffError(transformedZ);
		
		if(!((transformedX >= 0) && (transformedY >= 0) && (transformedZ >= 0)
				&& (transformedX < xDim) && (transformedY < yDim) && (transformedZ < zDim)))
			return this.volIntercept;
		
		else if(forceNoInbounds || this.temporaryForceNN || (!forceNoInbounds && !forceNN && !applySinc && isNearestNeighbor))
		{
			transformedX = (int) (transformedX + 0.5);
			transformedY = (int) (transformedY + 0.5);
			transformedZ = (int) (transformedZ + 0.5);
			vol = (int) (vol + 0.5);
			
			if(transformedX >= this.xDim || transformedY >= this.yDim || transformedZ >= this.zDim)
				return this.volIntercept;
			
			return scaled ? this.voxelValue.getValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + ((int) vol * this.numVoxelsVolume)) : this.voxelValue.getRawValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + ((int) vol * this.numVoxelsVolume));
		}
		
		else if((!forceNoInbounds && !forceNN && !applySinc && !isNearestNeighbor) || forceNN)
			return scaled ? this.voxelValue.getValueAt(transformedX, transformedY, transformedZ, vol) : this.voxelValue.getRawValueAt(transformedX, transformedY, transformedZ, vol);
		
		else if(applySinc)
			return this.voxelValue.getSincValueAt(transformedX, transformedY, transformedZ, vol, scaled);
		
		else
			return this.volIntercept;
	}
	
	/**
	 * Get the scaled voxel value at the specified world coordinates.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 * @see #getValueAtCoordinate(double, double, double, int, boolean, boolean, boolean, boolean, boolean)
	 */
	public double getValueAtCoordinate(double x, double y, double z, int vol)
	{
		return this.getValueAtCoordinate(x, y, z, vol, true);
	}
	
	/**
	 * Get the voxel value at the specified world coordinates.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @param scaled <code>True</code> if the scaled value should be used. <code>False</code> if the raw value
	 * 		should be used, forgoing the voxel value manager.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 * @see #getValueAtCoordinate(double, double, double, int, boolean, boolean, boolean, boolean, boolean)
	 */
	public double getValueAtCoordinate(double x, double y, double z, int vol, boolean scaled)
	{
		return this.getValueAtCoordinate(x, y, z, vol, scaled, false, false, false);
	}
	
	/**
	 * Get the voxel value at the specified world coordinates.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @param scaled <code>True</code> if the scaled value should be used. <code>False</code> if the raw value
	 * 		should be used, forgoing the voxel value manager.
	 * @param forceNoInbounds <code>True</code> to force the nearest neighbor voxel lookup.
	 * @param forceNN <code>True</code> to force nearest neighbor, otherwise <code>false</code>.
	 * @param applySinc <code>True</code> to apply sinc interpolation if the interpolation style is trilinear.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 * @see #getValueAtCoordinate(double, double, double, int, boolean, boolean, boolean, boolean, boolean)
	 */
	public double getValueAtCoordinate(double x, double y, double z, int vol, boolean scaled, boolean forceNoInbounds, boolean forceNN, boolean applySinc)
	{
		return this.getValueAtCoordinate(x, y, z, vol, scaled, forceNoInbounds, forceNN, applySinc, false);
	}
	
	/**
	 * Get the voxel value at the specified world coordinates.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param z z-coordinate
	 * @param vol The volume id of the volume to retrieve the voxel value from.
	 * @param scaled <code>True</code> if the scaled value should be used. <code>False</code> if the raw value
	 * 		should be used, forgoing the voxel value manager.
	 * @param forceNoInbounds <code>True</code> to force the nearest neighbor voxel lookup.
	 * @param forceNN <code>True</code> to force nearest neighbor, otherwise <code>false</code>.
	 * @param applySinc <code>True</code> to apply sinc interpolation if the interpolation style is trilinear.
	 * @param getTempValue <code>True</code> to get the current temp values (drawn images) stored in the current voxel manager.
	 * @return The voxel value or the volume intercept if the specified coordinate is out of image bounds.
	 */
	public double getValueAtCoordinate(double x, double y, double z, int vol, boolean scaled, boolean forceNoInbounds, boolean forceNN, boolean applySinc, boolean getTempValue)
	{
		// worldMat is used whatever the transform type.
		double transformedX = (x * this.worldMat[0][0]) + (y * this.worldMat[0][1]) + (z * this.worldMat[0][2]) + this.worldMat[0][3];
		double transformedY = (x * this.worldMat[1][0]) + (y * this.worldMat[1][1]) + (z * this.worldMat[1][2]) + this.worldMat[1][3];
		double transformedZ = (x * this.worldMat[2][0]) + (y * this.worldMat[2][1]) + (z * this.worldMat[2][2]) + this.worldMat[2][3];
		
		if((transformedX < 0) || (transformedX >= this.xDim))
			transformedX = this.checkRoundOffError(transformedX);
		if((transformedY < 0) || (transformedY >= this.yDim))
			transformedY = this.checkRoundOffError(transformedY);
		if((transformedZ < 0) || (transformedZ >= this.zDim))
			transformedZ = this.checkRoundOffError(transformedZ);
		
		if(!((transformedX >= 0) && (transformedY >= 0) && (transformedZ >= 0)
				&& (transformedX < xDim) && (transformedY < yDim) && (transformedZ < zDim)))
			return this.volIntercept;
		
		else if(forceNoInbounds || this.temporaryForceNN || (!forceNoInbounds && !forceNN && !applySinc && isNearestNeighbor))
		{
			transformedX = (int) (transformedX + 0.5);
			transformedY = (int) (transformedY + 0.5);
			transformedZ = (int) (transformedZ + 0.5);
			if(transformedX >= this.xDim || transformedY >= this.yDim || transformedZ >= this.zDim)
				return this.volIntercept;
			
			if(getTempValue)
				return scaled ? this.voxelValue.getValueAtOffsetTemp(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol) : this.voxelValue.getRawValueAtOffsetTemp(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol);
			return scaled ? this.voxelValue.getValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol) : this.voxelValue.getRawValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + vol);
		}
		
		else if((!forceNoInbounds && !forceNN && !applySinc && !isNearestNeighbor) || forceNN)
		{
			if(getTempValue)
				return scaled ? this.voxelValue.getTempValueAt(transformedX, transformedY, transformedZ, vol) : this.voxelValue.getTempRawValueAt(transformedX, transformedY, transformedZ, vol);
			return scaled ? this.voxelValue.getValueAt(transformedX, transformedY, transformedZ, vol) : this.voxelValue.getRawValueAt(transformedX, transformedY, transformedZ, vol);
		}
		
		else if(applySinc)
			return this.voxelValue.getSincValueAt(transformedX, transformedY, transformedZ, vol, scaled);
		
		else
			return this.volIntercept;
	}
	
	/**
	 * Same functionality as {@link #getValueAtCoordinate(double, double, double, int)} but with a fractional volume index.
	 * @see #getValueAtCoordinate(double, double, double, int)
	 */
	public double getValueAtCoordinate(double x, double y, double z, double vol, boolean scaled, boolean forceNoInbounds, boolean forceNN, boolean applySinc)
	{
		double transformedX = (x * this.worldMat[0][0]) + (y * this.worldMat[0][1]) + (z * this.worldMat[0][2]) + this.worldMat[0][3];
		double transformedY = (x * this.worldMat[1][0]) + (y * this.worldMat[1][1]) + (z * this.worldMat[1][2]) + this.worldMat[1][3];
		double transformedZ = (x * this.worldMat[2][0]) + (y * this.worldMat[2][1]) + (z * this.worldMat[2][2]) + this.worldMat[2][3];
		
		if((transformedX < 0) || (transformedX >= this.xDim))
			transformedX = this.checkRoundOffError(transformedX);
		if((transformedY < 0) || (transformedY >= this.yDim))
			transformedY = this.checkRoundOffError(transformedY);
		if((transformedZ < 0) || (transformedZ >= this.zDim))
			transformedZ = this.checkRoundOffError(transformedZ);
		
		if(!((transformedX >= 0) && (transformedY >= 0) && (transformedZ >= 0)
				&& (transformedX < xDim) && (transformedY < yDim) && (transformedZ < zDim)))
			return this.volIntercept;
		
		else if(forceNoInbounds || this.temporaryForceNN || (!forceNoInbounds && !forceNN && !applySinc && isNearestNeighbor))
		{
			transformedX = (int) (transformedX + 0.5);
			transformedY = (int) (transformedY + 0.5);
			transformedZ = (int) (transformedZ + 0.5);
			vol = (int) (vol + 0.5);
			
			if(transformedX >= this.xDim || transformedY >= this.yDim || transformedZ >= this.zDim)
				return this.volIntercept;
			
			return scaled ? this.voxelValue.getValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + ((int) vol * this.numVoxelsVolume)) : this.voxelValue.getRawValueAtOffset(((int) transformedX * this.xIncrement) + ((int) transformedY * this.yIncrement) + ((int) transformedZ * this.zIncrement) + ((int) vol * this.numVoxelsVolume));
		}
		
		else if((!forceNoInbounds && !forceNN && !applySinc && !isNearestNeighbor) || forceNN)
			return scaled ? this.voxelValue.getValueAt(transformedX, transformedY, transformedZ, vol) : this.voxelValue.getRawValueAt(transformedX, transformedY, transformedZ, vol);
		
		else if(applySinc)
			return this.voxelValue.getSincValueAt(transformedX, transformedY, transformedZ, vol, scaled);
		
		else
			return this.volIntercept;
	}
	
	public void putValueAt(double x, double y, double z, int vol, double value)
	{
		double transformedX;
		double transformedY;
		double transformedZ;
		
		if(this.type == Transform.TYPE_INDEX)
		{
			transformedX = (x * this.indexMat[0][0]) + (y * this.indexMat[0][1]) + (z * this.indexMat[0][2]) + this.indexMat[0][3];
			transformedY = (x * this.indexMat[1][0]) + (y * this.indexMat[1][1]) + (z * this.indexMat[1][2]) + this.indexMat[1][3];
			transformedZ = (x * this.indexMat[2][0]) + (y * this.indexMat[2][1]) + (z * this.indexMat[2][2]) + this.indexMat[2][3];
		}
		else
		{
			transformedX = (x * this.matParams[0][0]) + (y * this.matParams[0][1]) + (z * this.matParams[0][2]) + this.matParams[0][3];
			transformedY = (x * this.matParams[1][0]) + (y * this.matParams[1][1]) + (z * this.matParams[1][2]) + this.matParams[1][3];
			transformedZ = (x * this.matParams[2][0]) + (y * this.matParams[2][1]) + (z * this.matParams[2][2]) + this.matParams[2][3];
		}
		
		// Writes only when each coordinate lies in [0, dim - 0.5). Other points are ignored
		// silently. Rounding yields at most dim - 1, so no second bound check is needed: with
		// xDim 10, x from 0 up to below 9.5 writes indices 0 to 9.
		if(transformedX >= 0 && transformedY >= 0 && transformedZ >= 0
				&& transformedX < (this.xDim - 0.5) && transformedY < (this.yDim - 0.5) && transformedZ < (this.zDim - 0.5))
		{
			// As in the int getValueAt overloads, vol is added to the offset directly.
			this.voxelValue.putValueAtOffset((int) (transformedX + 0.5) * this.xIncrement
						+ (int) (transformedY + 0.5) * this.yIncrement
						+ (int) (transformedZ + 0.5) * this.zIncrement
						+ vol, value);
		}
	}
	
	public void addUser(TransformUser user)
	{
		this.users.add(user);
	}
	
	public void removeUser(TransformUser user)
	{
		this.users.remove(user);
	}
	
	public void notifyUsersOfRemove()
	{
		// Users are notified in the order they were added.
		for(Enumeration<TransformUser> enumerate=users.elements(); enumerate.hasMoreElements(); )
			(enumerate.nextElement()).transformRemoved();
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	/**
	 * Parameterize a 4x4 transformation matrix into its translation, x, y, z rotation (degrees),
	 * X, Y, Z scale and x, y, z skew.
	 * @param matrix The transformation matrix
	 * @return a double array containing results in the following order: Translation, rotation, scale, skew;
	 * 		or <code>null</code> if the calculation fails.
	 */
	public double[] calculateParameters (double[][] matrix)
	{
		double cosRotX; double cosRotY;
		double sinRotX; double sinRotY;
		
		double translationX; double translationY; double translationZ;
		double rotationX; double rotationY; double rotationZ;
		double scaleX; double scaleY; double scaleZ;
		double skewX; double skewY; double skewZ;
		
		double degRotX;
		double degRotY;
		double degRotZ;
		
		// Layout: 0-2 translation, 3-5 rotation in degrees, 6-8 scale, 9-11 skew.
		double[] parameters = new double[12];
		
		// Double division by zero gives infinity or NaN rather than an exception, and the validate
		// helpers absorb those. The catch therefore mainly sees array errors, such as a null
		// matrix or one smaller than 3x4.
		try
		// Bad things can happen however, if the numbers in the transformation matrix do not make sense.
		{
			
			// Translation
			translationX = validateNum (matrix[0][3]);		// TODO: think about how to overload this to have scale optional.
			translationY = validateNum (matrix[1][3]);
			translationZ = validateNum (matrix[2][3]);
			
			// atan of a ratio keeps each angle within -90 to 90 degrees. When both entries are 0
			// the resulting NaN becomes 0 through validateNum.
			rotationX = validateNum ((Math.atan((matrix[2][1])/(matrix[2][2]))));
			if (rotationX == 0)
			{
				rotationY = validateNum ((Math.atan((-1)*Math.cos(rotationX)*(matrix[2][0]/matrix[2][2]))));
			}
			else
			{
				rotationY = validateNum ((Math.atan((-1)*Math.sin(rotationX)*((matrix[2][0])/(matrix[2][1])))));
			}
	
			// A zero Y rotation would break the Z rotation calculation below.
			if (rotationY == 0)
			{
				// Placeholder that keeps the divisions by tan(rotationY) and sin(rotationY) below
				// finite. It is reset after the try block.
				rotationY = .00001;
			}
			
			scaleZ = (matrix[2][2])/(Math.cos(rotationY)*Math.cos(rotationX));
			// A non-finite scale becomes 1 rather than 0.
			scaleZ = validateScale (scaleZ);

			// Helper variables that simplify pretty much all the following equations
			cosRotX = Math.cos(rotationX);
			sinRotX = Math.sin(rotationX);
			cosRotY = Math.cos(rotationY);
			sinRotY = Math.sin(rotationY);
			
			// Which can be used to calculate Z rotation
			double a = sinRotX*sinRotY + sinRotX*(cosRotY/Math.tan(rotationY));
			double b = (matrix[1][0]) * (sinRotX/Math.tan(rotationY)) + matrix[1][1];
			double c = (-1)*Math.sin(rotationX);
			double d = Math.cos(rotationX)*Math.sin(rotationY) + Math.cos(rotationX)*(Math.cos(rotationY)/Math.tan(rotationY));
			double e = (matrix[1][0])*(Math.cos(rotationX)/Math.tan(rotationY)) + matrix[1][2];

			// The arctangent function returns a numeric value between -(pi)/2 and (pi)/2 radians.
			rotationZ = Math.atan( (cosRotX*e - b*c) / ((b*d)-(a*e)));
			rotationZ = validateNum (rotationZ);
			
			// Which in turns can be used to calculate Y scale
			scaleY = b / (cosRotX*Math.cos(rotationZ) + a* Math.sin(rotationZ));
			scaleY = validateScale (scaleY);
			
			// Divides by sin(rotationY), which the placeholder above keeps nonzero.
			skewX = (scaleY*Math.sin(rotationZ)*cosRotY - matrix[1][0])/(scaleZ*Math.sin(rotationY));
			skewX = validateNum (skewX);

			double f = cosRotY*Math.cos(rotationZ);
			double g = scaleY*cosRotY*Math.sin(rotationZ);
			double h = -1*scaleZ*sinRotY;
			double j = sinRotX*Math.sin(rotationY)*Math.cos(rotationZ)-Math.cos(rotationX)*Math.sin(rotationZ);
			double k =sinRotX*Math.sin(rotationY)*Math.sin(rotationZ)+Math.cos(rotationX)*Math.cos(rotationZ);
			double l =scaleZ*sinRotX*cosRotY;
			double m = Math.cos(rotationX)*Math.sin(rotationY)*Math.cos(rotationZ)+sinRotX*Math.sin(rotationZ);
			double n = Math.cos(rotationX)*Math.sin(rotationY)*Math.sin(rotationZ)-sinRotX*Math.cos(rotationZ);
			double o = scaleZ*Math.cos(rotationX)*cosRotY;
			
			double p = g*j-f*k;
			double q = h*j-f*l;
			double r = j*(matrix[0][0])-f*matrix[0][1];
			double s = g*m-f*n;
			double t = h*m-f*o;
			double u = m*matrix[0][0] - f * matrix[0][2];
			
			// skewY and skewZ solve a 2x2 system by Cramer's rule, with determinants of opposite
			// sign. A zero determinant gives NaN or infinity, and validateNum turns that into 0.
			skewY = (s*r-u*p)/(q*s-p*t);
			skewY = validateNum (skewY);
			
			skewZ = (r*t-q*u)/(p*t-q*s);
			skewZ = validateNum (skewZ);

			scaleX = (matrix[0][0]-skewZ*g- skewY*h)/f;
			scaleX = validateScale (scaleX);
			
		}
		
		catch (Exception e)
		{
			// Let the user know what happened and return error.
			System.err.println (e.getMessage());
			parameters = null;
			return (parameters);
		}
		
		// Undoes the placeholder. An angle that comes out as exactly 0.00001 is also reported as
		// 0.
		if (rotationY == .00001)
		{
			rotationY = 0;
		}
		// Radians to degrees: 0.5236 rad gives 30.
		degRotX = 180/Math.PI*rotationX;
		degRotY = 180/Math.PI*rotationY;
		degRotZ = 180/Math.PI*rotationZ;
		
		// Translation, rotation and skew below 1e-5 in magnitude are reported as 0. Scales are not
		// rounded.
		parameters[0] = validateZero(translationX); parameters[1] = validateZero(translationY); parameters[2] = validateZero(translationZ);
		parameters[3] = validateZero(degRotX); parameters[4] = validateZero(degRotY); parameters[5] = validateZero(degRotZ);
		parameters[6] = scaleX; parameters[7] = scaleY; parameters[8] = scaleZ;
		parameters[9] = validateZero(skewX); parameters[10] = validateZero(skewY); parameters[11] = validateZero(skewZ);
		
		return (parameters);
		
	}
	
	public String getAsText()
	{
		String transformAsText = "";
		
		// Matrix multiplication to get the voxel sized transformation
		double[][] voxelSizeTransform;
		
		// Shows S x inverse(matParams) x S^-1, where S is the voxel-size diagonal. Linear entries
		// are rescaled and translations are multiplied by voxel size. With xSize 2, an inverse x
		// translation of -5 voxels prints as -10.
		voxelSizeTransform = (sizeMatrix.times (new Matrix (this.matParamsInverse))).times (sizeMatrixInverse).getArray();
		
		DisplayNumberFormatter num4 = new DisplayNumberFormatter (0, false);
		String typeName;
		if (this.type == this.TYPE_WORLD)
		{
			typeName = " (World)";
		}
		else
		{
			typeName = " (Image)";
		}
		
		// Parameterize the 4x4 into twelve different parameters. For more details see method.
		double[] parameters = calculateParameters (voxelSizeTransform);
		
		// Begin painstaking process of creating printout.
		transformAsText = transformAsText + "<html><p>" + title + typeName + "<p><center>Matrix</center>" + "<table>";
		// title is inserted into the HTML as is.
		transformAsText = transformAsText + "<tr><td align=right>" + num4.format((voxelSizeTransform[0][0]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[0][1]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[0][2]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[0][3]))+"</td></tr><p>";
		transformAsText = transformAsText + "<tr><td align=right>" + num4.format((voxelSizeTransform[1][0]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[1][1]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[1][2]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[1][3]))+"</td></tr><p>";
		transformAsText = transformAsText + "<tr><td align=right>" + num4.format((voxelSizeTransform[2][0]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[2][1]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[2][2]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[2][3]))+"</td></tr><p>";
		transformAsText = transformAsText + "<tr><td align=right>" + num4.format((voxelSizeTransform[3][0]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[3][1]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[3][2]))+"</td>" + "<td align=right>" + num4.format((voxelSizeTransform[3][3]))+"</td></tr>";
		transformAsText = transformAsText + "</table>";
		// The parameter table is shown only for index-type transforms, although the parameters are
		// computed for both types.
		if (this.type == this.TYPE_WORLD) {
			transformAsText = transformAsText + "</html>";
		}
		else {
			transformAsText = transformAsText + "<p><center>Parameters</center><table><tr><td align=right></td><td align=right>X</td><td align=right>Y</td><td align=right>Z</td></tr><tr><td align=right>Trans</td><td align=right>" + num4.format(parameters[0]) + "</td>" + "<td align=right>" + num4.format(parameters[1]) + "</td>" + "<td align=right>" + num4.format(parameters[2]) + "</td></tr><p>";		
			transformAsText = transformAsText + "<tr><td align=right>Rot</td>" + "<td align=right>" + num4.format(parameters[3]) + "</td>" + "<td align=right>" + num4.format(parameters[4]) + "</td>" + "<td align=right>" + num4.format(parameters[5]) + "</td></tr><p>";
			transformAsText = transformAsText + "<tr><td align=right>Scale</td>" + "<td align=right>" + num4.format(parameters[6]) + "</td>" + "<td align=right>" + num4.format(parameters[7]) + "</td>" + "<td align=right>" + num4.format(parameters[8]) + "</td></tr><p>";
			transformAsText = transformAsText + "<tr><td align=right>Skew</td>" + "<td align=right>" + num4.format(parameters[9]) + "</td>" + "<td align=right>" + num4.format(parameters[10]) + "</td>" + "<td align=right>" + num4.format(parameters[11]) + "</td></tr>";
			transformAsText = transformAsText + "</table> </html>";
		}
		
		return(transformAsText);
		
	}
	
	/**
	 * Replaces infinite, NaN or zero values with zero.
	 * @param result Input number that must be checked to make sure that is not infinity or NaN or zero
	 * @return The checked number
	 */
	private double validateNum (double result)
	{
		// Infinity and NaN become 0.
		if (Double.isInfinite(result))
		{
			result = 0;
		}
		else if (Double.isNaN (result))
		{
			result = 0;
		}
		else if (result == 0)
		{
			result = 0;
		}
		return (result);
	}
	
	/**
	 * Validates that the scale is reasonable
	 * @param result Input number that must be checked to make sure that is not infinity or NaN
	 * @return The checked number, or one if it was infinite or NaN
	 */
	private double validateScale (double result)
	{
		if (Double.isInfinite(result))
		{
			result = 1;
		}
		else if (Double.isNaN (result))
		{
			result = 1;
		}
		return (result);
	}
	
	/**
	 * Returns zero if really small
	 * @param result Input number that must be checked to make sure that is not super small
	 * @return The checked number, or zero if it was below the epsilon
	 */
	private double validateZero (double result)
	{
		if (Math.abs(result) < EPSILON)
		{
			result = 0;
		}
		return result;
	}
	
	public void removeStepAt(int i)
	{
		// Vector throws ArrayIndexOutOfBoundsException for an index outside 0 to size - 1.
		// getStepAt behaves the same way.
		steps.removeElementAt(i);
	}

	public Matrix getStepAt(int i)
	{
		return steps.elementAt(i);
	}

	public int getNumSteps()
	{
		return steps.size();
	}

	public void removeAllSteps()
	{
		steps.removeAllElements();
	}

	public void addStep(Matrix step)
	{
		steps.add(step);
	}
	
	public int getStepsIndex()
	{
		return stepIndex;
	}
	
	public void setStepsIndex(int index)
	{
		// Not checked against the number of steps.
		stepIndex = index;
	}
	
	public int getPreferredPointOfRotation()
	{
		return this.preferredPointOfRotation;
	}
	
	public void setPreferredPointOfRotation(int preferredPointOfRotation)
	{
		this.preferredPointOfRotation = preferredPointOfRotation;
	}
	
	public Coordinate getPreferredPointOfRotationCoordinate()
	{
		// null until setPreferredPointOfRotationCoordinate is called.
		return preferredPointOfRotationCoordinate;
	}
	
	public void setPreferredPointOfRotationCoordinate(double x, double y, double z)
	{
		this.preferredPointOfRotationCoordinate = new Coordinate(x, y, z);
	}
	
}
