package edu.garsalio.ric.mango.viewersurface;

import Jama.Matrix;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewersurface.core.AngleTool;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.PickableSurface;
import edu.garsalio.ric.mango.viewersurface.core.RulerTool;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Point;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import org.apache.commons.lang3.ArrayUtils;

public class SurfacePosition {

	/**
	 * Utility function.
	 * 
	 * The equation for a vector after an affine transform is represented as,
	 * 
	 * newVector = (Matrix)transform * oldVector, or
	 * 
	 * newX = (a00 * oldX) + (a01 * oldY) + (a02 * oldZ) + a03, newY = (a10 *
	 * oldX) + (a11 * oldY) + (a12 * oldZ) + a13, newZ = (a20 * oldX) + (a21 *
	 * oldY) + (a22 * oldZ) + a23.
	 * 
	 * @param xform
	 *            The affine transform (4x4 matrix)
	 * @param xLoc
	 *            The current x location
	 * @param yLoc
	 *            The current y location
	 * @param zLoc
	 *            The current z location
	 * @param coords
	 *            An array of size 3, to hold the output values.
	 * @return The reference to coords.
	 */
	public static double[] applyTransform(double[][] xform, double xLoc,
			double yLoc, double zLoc, double[] coords) {
		double xTrans = xLoc * xform[0][0] + yLoc * xform[0][1] + zLoc
				* xform[0][2] + xform[0][3];
		double yTrans = xLoc * xform[1][0] + yLoc * xform[1][1] + zLoc
				* xform[1][2] + xform[1][3];
		double zTrans = xLoc * xform[2][0] + yLoc * xform[2][1] + zLoc
				* xform[2][2] + xform[2][3];

		coords[0] = xTrans;
		coords[1] = yTrans;
		coords[2] = zTrans;

		return coords;
	}

	/**
	 * Clears a transform matrix, and makes it an identity matrix. The input
	 * array is required to be at least 16 entries in size (4x4 if we consider
	 * it to be a 2d array).
	 * 
	 * @param xform
	 *            matrix to clear
	 */
	private static void clearTransform(double[] xform) {
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				if (ctrOut == ctrIn) {
					// The flat layout is row-major, with entry (row, column) at row * 4 + column.
					xform[ctrOut * 4 + ctrIn] = 1.0;
				} else {
					xform[ctrOut * 4 + ctrIn] = 0.0;
				}
			}
		}
	}

	/**
	 * Utility function to see if the matrix given is an identity matrix.
	 * 
	 * @param xform
	 *            matrix to test
	 * @return Whether the matrix is an identity
	 */
	private static boolean isIdentity(double[] xform) {
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				// A diagonal of -1 does not count, so pure axis flips are not reported as identity.
				if (ctrOut == ctrIn
						&& xform[ctrOut * 4 + ctrIn] != 1.0) {
					return false;
				} else if (ctrOut != ctrIn && xform[ctrOut * 4 + ctrIn] != 0.0) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Utility function to convert special cases of positive/negative infinity,
	 * NaN, and negative zero to zero.
	 * 
	 * @param num
	 *            value to check
	 * @return 0, instead of one of the special cases.
	 */
	private static double validateNum(double num) {
		if (Double.isInfinite(num)) {
			return 0.0;
		} else if (Double.isNaN(num)) {
			return 0.0;
		} else if (num == 0.0) {
			// Handles -0.0
			return 0.0;
		} else {
			return num;
		}
	}

	/* Used to grab the current mouse point for dynamic transforms. */
	private final Point lastPoint = new Point();

	/* The current surface coordinate of the crosshairs. */
	private final Point3d currentSurfaceCoord;

	/* The last picked location on the base surface. */
	private final double[] pickedSurfaceCoord;

	private final double[] pickedSurfaceCoordTemp;

	/** References for display calculations */
	private PickableSurface pickedSurface;

	/* Scaled texture size for views */
	private final double xHalf, xSize, yHalf, ySize, zHalf, zSize;

	private final int xDim, yDim, zDim;

	/* Matrixes used for calculations */
	private final double[] coordTemp;

	private final double[] decomp;

	private boolean pickDirty;

	/* The view matrixes used for the mouse motion */
	private final double[] mouseRotDrag;

	private final double[] mouseRotDragX;
	private final double[] mouseRotDragY;
	private double[] mouseRotLast;
	private final double[] mouseTemp;
	private final double[] mouseTranslate;

	/* The last saved view, used for reseting back */
	private final double[] saved;

	/* Texture and viewport matrix transforms made of user interaction. */
	private double[][] imageTransformMat;

	private double[][] imageTransformMatInverse;
	private double[][] postTrans;
	private double[][] preTrans;
	private double[][] sizeInverseTrans;
	private double[][] sizeTrans;
	/* The oblique direction; -1 when not set. */
	private int obliqueDirection;

	/** The last picked octant. */
	private int pickedOctant;

	private int zoom, zoomDefault, zoomDynamic, zoomSaved;

	/* Whether the camera must be reset on the next apply. */
	private boolean resetZoom;

	private final float[] theZ;

	/** Scratch matrices for transform multiplication. */
	private double[][] tempTrans1;

	private double[][] tempTrans2;

	/* The image transform as a flat array, for OpenGL. */
	private final double[] imageTransform;

	/* Utilities */
	private final GLU glu;

	/* View matrix variables, set by OpenGL */
	private final int[] viewport;

	private final double[] modelview;
	private final double[] projection;
	private final FloatBuffer winZ;

	/** The currently identified direction of motion dragging. */
	private int dynamicMode;

	/** Identity matrix */
	private static final double IDENTITY[][] = {{1.0, 0.0, 0.0, 0.0},
		{0.0, 1.0, 0.0, 0.0}, {0.0, 0.0, 1.0, 0.0}, {0.0, 0.0, 0.0, 1.0}};
	
	/** Set the view to the anterior of the scene. */
	public static final List<Double> ANTERIOR_ROTATION = CollectionUtilities
		.immutable(0.0 - 1.0d, 0.0000000, 0.0000000, 0.0000000, 0.0000000,
			0.0000000, 0.0 - 1.0d, 0.0000000, 0.0000000, 0.0 - 1.0d,
			0.0000000, 0.0000000, 0.0000000, 0.0000000, 0.0000000, 1.0000000);

	/** Default rotation used to start the scene, and reset will return to this. */
	public static final List<Double> DEFAULT_ROTATION = CollectionUtilities
		.immutable(0.0 - 0.6540161112031582d, 0.7404771237240793d, 0.0 - 0.15477905390611574d, 0.000000d,
			0.45373659842363206d, 0.2202656463411315d, 0.0 - 0.8634848836505182d, 0.000000d, 0.0 - 0.6052982946760322d,
			0.0 - 0.6349619471143849d, 0.0 - 0.48003885278074304d, 0.000000d, 0.000000d, 0.000000d,
			0.000000d, 1.000000d);

	/** Set the view to the inferior of the scene. */
	public static final List<Double> INFERIOR_ROTATION = CollectionUtilities
		.immutable(0.0 - 1.0d, 0.0000000, 0.0000000, 0.0000000, 0.0000000,
			0.0 - 1.0d, 0.0000000, 0.0000000, 0.0000000, 0.0000000,
			1.0000000, 0.0000000, 0.0000000, 0.0000000, 0.0000000, 1.0000000);

	/** Set the view to the left of the scene. */
	public static final List<Double> LEFT_ROTATION = CollectionUtilities
		.immutable(0.0000000, 1.0000000, 0.0000000, 0.0000000, 0.0000000,
			0.0000000, 0.0 - 1.0d, 0.0000000, 0.0 - 1.0d, 0.0000000,
			0.0000000, 0.0000000, 0.0000000, 0.0000000, 0.0000000, 1.0000000);

	/** Set the view to the posterior of the scene. */
	public static final List<Double> POSTERIOR_ROTATION = CollectionUtilities
		.immutable(1.0000000, 0.0000000, 0.0000000, 0.0000000, 0.0000000,
			0.0000000, 0.0 - 1.0d, 0.0000000, 0.0000000, 1.0000000,
			0.0000000, 0.0000000, 0.0000000, 0.0000000, 0.0000000, 1.0000000);

	/** Mouse sensitivity for rotating and translating the scene. */
	public static final double DEFAULT_MOUSE_SENSITIVITY = 0.3;
	/** Standard scene zooming magnification. */
	public static final double DEFAULT_ZOOM_FACTOR = 1.5;
	/** Zooming - far distance. */
	public static final float DEFAULT_Z_FAR = 100000.0f;
	/** Zooming - close distance. */
	public static final float DEFAULT_Z_NEAR = 10.0f;
	/** Number of steps for scene animations. */
	public static final int ANIMATE_STEPS = 360;
	/** Mouse sensitivity for zooming the scene. */
	public static final int DEFAULT_ZOOM_SENSITIVITY = 3;

	 /** Rotate the scene. */
	public static final int MODE_ROTATE = 0;
	 /** Translate the scene. */
	public static final int MODE_TRANSLATE = 1;
	 /** Zoom the scene. */
	public static final int MODE_ZOOM = 2;

	/** Octant for left viewer. */
	public static final int OCTANT_LEFT = 1;
	/** Octant for anterior viewer. */
	public static final int OCTANT_ANTERIOR = 2;
	/** Octant for superior viewer. */
	public static final int OCTANT_SUPERIOR = 4;

	/** Set the view to the right of the scene. */
	public static final List<Double> RIGHT_ROTATION = CollectionUtilities
		.immutable(0.0000000, 0.0 - 1.0d, 0.0000000, 0.0000000, 0.0000000,
			0.0000000, 0.0 - 1.0d, 0.0000000, 1.0000000, 0.0000000,
			0.0000000, 0.0000000, 0.0000000, 0.0000000, 0.0000000, 1.0000000);

	/** Set the view to the superior of the scene. */
	public static final List<Double> SUPERIOR_ROTATION = CollectionUtilities
		.immutable(1.0000000, 0.0000000, 0.0000000, 0.0000000, 0.0000000,
			0.0 - 1.0d, 0.0000000, 0.0000000, 0.0000000, 0.0000000,
			0.0 - 1.0d, 0.0000000, 0.0000000, 0.0000000, 0.0000000,
			1.0000000);
			
	protected SurfacePosition(SliceViewer viewer, GLU glu) {
		this.glu = glu;
		xDim = viewer.getXDim();
		yDim = viewer.getYDim();
		zDim = viewer.getZDim();
		xSize = viewer.getXSize();
		ySize = viewer.getYSize();
		zSize = viewer.getZSize();

		// Half of the physical extent. For example, 256 voxels of 0.5 mm give 64 mm, which places
		// the volume centre at the origin.
		xHalf = (xDim * xSize) / 2.0;
		yHalf = (yDim * ySize) / 2.0;
		zHalf = (zDim * zSize) / 2.0;

		viewport = new int[4];
		modelview = new double[16];
		projection = new double[16];
		coordTemp = new double[3];

		mouseRotDrag = new double[16];
		mouseRotDragX = new double[16];
		mouseRotDragY = new double[16];
		mouseRotLast = new double[16];
		mouseTemp = new double[16];
		mouseTranslate = new double[16];
		saved = new double[16];
		imageTransform = new double[16];
		winZ = Buffers.newDirectFloatBuffer(4);
		theZ = new float[4];
		decomp = new double[6];
		obliqueDirection = -1;
		currentSurfaceCoord = new Point3d();
		pickedSurfaceCoordTemp = new double[4];
		pickedSurfaceCoord = new double[4];

		// The matrices must be allocated here before the updateImageTransform call below uses
		// preTrans, postTrans and the scratch arrays.
		makeImageTransforms();

		/*
		 * Initialize the transformation matrices.
		 */
		clearTransform(mouseRotDrag);
		clearTransform(mouseRotDragX);
		clearTransform(mouseRotDragY);
		clearTransform(mouseRotLast);
		clearTransform(mouseTemp);
		clearTransform(mouseTranslate);
		clearTransform(saved);
		clearTransform(imageTransform);

		/*
		 * Start from the default view.
		 */
		System.arraycopy(CollectionUtilities.arrayDoubles(DEFAULT_ROTATION), 0, mouseRotLast, 0, DEFAULT_ROTATION.size());
		// The view and the saved view get separate copies, so later view changes do not alter the
		// reset target.
		System.arraycopy(CollectionUtilities.arrayDoubles(DEFAULT_ROTATION), 0, saved, 0, DEFAULT_ROTATION.size());

		updateImageTransform(null);
	}

	/**
	 * Utility function.
	 * 
	 * The equation for a vector after an affine transform is represented as,
	 * 
	 * newVector = (Matrix)transform * oldVector, or
	 * 
	 * newX = (a00 * oldX) + (a01 * oldY) + (a02 * oldZ) + a03, newY = (a10 *
	 * oldX) + (a11 * oldY) + (a12 * oldZ) + a13, newZ = (a20 * oldX) + (a21 *
	 * oldY) + (a22 * oldZ) + a23.
	 * 
	 * @param xLoc
	 *            The current x location
	 * @param yLoc
	 *            The current y location
	 * @param zLoc
	 *            The current z location
	 * @param coordsIn
	 *            An array of size 3, to hold the output values. The array can
	 *            be null.
	 * @return The reference to coords, or an internal array if coords is
	 *         null.
	 */
	public double[] applyImageTransform(double xLoc, double yLoc, double zLoc, double[] coordsIn) {
		double[] coords = coordsIn;
		double xTrans = xLoc * imageTransformMat[0][0] + yLoc * imageTransformMat[0][1] + zLoc
				* imageTransformMat[0][2] + imageTransformMat[0][3];
		double yTrans = xLoc * imageTransformMat[1][0] + yLoc * imageTransformMat[1][1] + zLoc
				* imageTransformMat[1][2] + imageTransformMat[1][3];
		double zTrans = xLoc * imageTransformMat[2][0] + yLoc * imageTransformMat[2][1] + zLoc
				* imageTransformMat[2][2] + imageTransformMat[2][3];

		if (coords == null) {
			// When no output array is given, the result goes into shared scratch that the next
			// call overwrites.
			coords = coordTemp;
		}

		coords[0] = xTrans;
		coords[1] = yTrans;
		coords[2] = zTrans;

		return coords;
	}

	/**
	 * A version of the above takes a Point3d.
	 * 
	 * @param point
	 *            Input point, to be transformed.
	 * @param pointTrans
	 *            Point3d, to hold the transformed values. The output could be
	 *            null, in which the input point is modified directly.
	 */
	public void applyImageTransform(Point3d point, Point3d pointTrans) {
		double xTrans = point.x * imageTransformMat[0][0]
			+ point.y * imageTransformMat[0][1] + point.z
			* imageTransformMat[0][2] + imageTransformMat[0][3];
		double yTrans = point.x * imageTransformMat[1][0]
			+ point.y * imageTransformMat[1][1] + point.z
			* imageTransformMat[1][2] + imageTransformMat[1][3];
		double zTrans = point.x * imageTransformMat[2][0]
			+ point.y * imageTransformMat[2][1] + point.z
			* imageTransformMat[2][2] + imageTransformMat[2][3];

		if (pointTrans != null) {
			pointTrans.x = xTrans;
			pointTrans.y = yTrans;
			pointTrans.z = zTrans;
		} else {
			point.x = xTrans;
			point.y = yTrans;
			point.z = zTrans;
		}
	}

	/**
	 * Converts the X location on the 3d texture.
	 * 
	 * @param xLoc
	 *            in voxels
	 * @return location in x texture coordinate space
	 */
	public float convertX(double xLoc) {
		// Voxel 0 maps to -xHalf and voxel xDim maps to +xHalf.
		float converted = (float) (xLoc * xSize - xHalf);

		return converted;
	}

	/**
	 * Converts the Y location on the 3d texture.
	 * 
	 * @param yLoc
	 *            in voxels
	 * @return location in y texture coordinate space
	 */
	public float convertY(double yLoc) {
		float converted = (float) (yLoc * ySize - yHalf);

		return converted;
	}

	/**
	 * Converts the Z location on the 3d texture.
	 * 
	 * @param zLoc
	 *            in voxels
	 * @return location in z texture coordinate space
	 */
	public float convertZ(double zLoc) {
		float converted = (float) (zLoc * zSize - zHalf);

		return converted;
	}

	/**
	 * Converts a voxel coordinate to a Point3d. (Can be considered a point in
	 * world space, or "mm" of the current volume.) Takes the voxel size into
	 * account.
	 * 
	 * @param coor
	 *            Voxel coordinate to be converted.
	 * @return coordinate converted to a Point3d.
	 */
	public Point3d convertCoordinateToPoint(Coordinate coor) {
		return new Point3d(coor.xDbl * xSize - xHalf, coor.yDbl * ySize - yHalf,
				coor.zDbl * zSize - zHalf);
	}

	/**
	 * Converts a point in world space to a voxel coordinate. Takes the voxel
	 * size into account.
	 * 
	 * @param point
	 *            to be converted.
	 * @return Coordinate from point.
	 */
	public Coordinate convertPointToCoordinate(Point3d point) {
		return convertPointToCoordinate(point, false);
	}

	public double[][] convertTransformOrientation(double[][] array) {
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				// The result is preTrans × array × postTrans. For an identity input the two
				// translations cancel and the result is identity. It returns the shared
				// tempTrans2, which the next call overwrites.
				tempTrans1[ctrOut][ctrIn] = preTrans[ctrOut][0]
						* array[0][ctrIn] + preTrans[ctrOut][1]
						* array[1][ctrIn] + preTrans[ctrOut][2]
						* array[2][ctrIn] + preTrans[ctrOut][3]
						* array[3][ctrIn];
			}
		}
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				tempTrans2[ctrOut][ctrIn] = tempTrans1[ctrOut][0]
						* postTrans[0][ctrIn] + tempTrans1[ctrOut][1]
						* postTrans[1][ctrIn] + tempTrans1[ctrOut][2]
						* postTrans[2][ctrIn] + tempTrans1[ctrOut][3]
						* postTrans[3][ctrIn];
			}
		}

		return tempTrans2;
	}

	public Point3d getCurrentCoordinate() {
		return currentSurfaceCoord;
	}

	/**
	 * Get the half-size of X, used by other components.
	 */
	public double getHalfX() {
		return xHalf;
	}

	/**
	 * Get the half-size of Y, used by other components.
	 */
	public double getHalfY() {
		return yHalf;
	}

	/**
	 * Get the half-size of Z, used by other components.
	 */
	public double getHalfZ() {
		return zHalf;
	}

	/**
	 * getter for the image transform matrix.
	 */
	public double[][] getImageTransform() {
		return imageTransformMat;
	}

	/**
	 * getter for the inverse image transform matrix.
	 */
	public double[][] getImageTransformInverse() {
		return imageTransformMatInverse;
	}

	/**
	 * getter for last picked octant saved.
	 */
	public int getLastPickedOctant() {
		return pickedOctant;
	}

	public int getObliqueDirection() {
		return obliqueDirection;
	}

	public PickableSurface getPickedSurface() {
		return pickedSurface;
	}

	public double[] getSaved() {
		return saved;
	}

	/**
	 * Get the X size, used by other components.
	 */
	public double getSizeX() {
		return xSize;
	}

	/**
	 * Get the Y size, used by other components.
	 */
	public double getSizeY() {
		return ySize;
	}

	/**
	 * Get the Z size, used by other components.
	 */
	public double getSizeZ() {
		return zSize;
	}

	/**
	 * Get the viewport, used by other components.
	 */
	public int[] getViewport() {
		return viewport;
	}

	/**
	 * Direct reference to the view transform.
	 * 
	 * @return viewTransform matrix
	 */
	public double[] getViewTransform() {
		return mouseRotLast;
	}

	/**
	 * Deep copy of viewTransform.
	 * 
	 * @return copy of viewTransform
	 */
	public double[] getViewerTransformCopy() {
		return Arrays.copyOf(mouseRotLast, mouseRotLast.length);
	}

	/**
	 * Calculated zoom factor
	 * @return the current zoom, including the dynamic part
	 */
	public int getZoom() {
		// This includes the zoom still pending from a drag or scroll that has not been committed.
		return zoom + zoomDynamic;
	}

	public boolean isImageTransformIdentity() {
		return isIdentity(imageTransform);
	}

	/**
	 * @return If picking information is dirty.
	 */
	public boolean isPickDirty() {
		return pickDirty;
	}

	/**
	 * Setter for the oblique direction. No checking done on the value.
	 */
	public void setObliqueDirection(int obliqueDirection) {
		this.obliqueDirection = obliqueDirection;
	}

	public void setPickDirty(boolean pickDirty) {
		this.pickDirty = pickDirty;
	}

	/**
	 * Sets the last picked octant.
	 */
	public void setPickedOctant(int val) {
		pickedOctant = val;
	}

	/**
	 * Setter for the viewTransform, not an "add" operation.
	 * 
	 * @param xform
	 *            Matrix to use as the viewTransform
	 */
	public void setViewTransform(double[] xform) {
		// This stores the caller's array itself, so later rotations and commits write into that
		// array.
		mouseRotLast = xform;
	}

	/**
	 * Copies the given matrix into the view transform.
	 * 
	 * @param xform
	 *            Matrix to set internally.
	 */
	public void copyViewTransform(double[] xform) {
		// This copies xform.length entries, which must be 16 or fewer.
		System.arraycopy(xform, 0, mouseRotLast, 0, xform.length);
	}

	/**
	 * Sets the view transform and stores the model view matrix. Does not affect
	 * mouseRotLast.
	 */
	protected void apply(GL2 gl, double scaleFactor) {
		gl.glLoadIdentity();

		if (dynamicMode == MODE_ROTATE) {
			// The arrays are row-major, hence the transpose variant of the multiply.
			gl.glMultTransposeMatrixd(mouseRotDragY, 0);
			gl.glMultTransposeMatrixd(mouseRotDragX, 0);
		} else if (dynamicMode == MODE_TRANSLATE) {
			gl.glMultTransposeMatrixd(mouseTranslate, 0);
		} else if (dynamicMode == MODE_ZOOM) {
			// updateCamera reloads the projection and resets the modelview to identity. It must
			// run before mouseRotLast is multiplied in, or that product would be lost.
			updateCamera(gl, scaleFactor);
		}

		if (resetZoom) {
			updateCamera(gl, scaleFactor);
			resetZoom = false;
		}

		// The drag matrices are multiplied in before the accumulated view. The in-progress drag
		// therefore acts in eye space on top of mouseRotLast, in the same order updateCurrent
		// later bakes it in.
		gl.glMultTransposeMatrixd(mouseRotLast, 0);

		// These read-backs are what picking, the ruler and angle searches, and applyModelTransform
		// use. They reflect only the most recent call to this method.
		gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, modelview, 0);
		gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, projection, 0);
		gl.glGetIntegerv(GL2.GL_VIEWPORT, viewport, 0);
	}

	protected double[] getModelViewTransform() {
		return modelview;
	}

	/**
	 * Applies the view transform contained in the input array.
	 * 
	 * @param gl
	 *            the GL context
	 * @param mat
	 *            the view transform to use
	 */
	protected void apply(GL2 gl, double[] mat) {
		// Any pending drag is dropped, and the view becomes a copy of the first 16 entries of mat,
		// so mat must hold at least 16.
		clearTransform(mouseRotDragX);
		clearTransform(mouseRotDragY);
		clearTransform(mouseTranslate);
		System
			.arraycopy(mat, 0, mouseRotLast, 0, DEFAULT_ROTATION.size());

		// Only an exact match with the default rotation restores the default zoom. The camera is
		// then rebuilt on the next apply with a scale factor.
		if (ArrayUtils.isEquals(mat, CollectionUtilities
			.arrayDoubles(DEFAULT_ROTATION))) {
			zoom = zoomDefault;
			resetZoom = true;
		}
	}

	/**
	 * Non-OpenGL version to apply the already computed modelview matrix to a
	 * vector. Uses the matrix to generate the vector position as if OpenGL had
	 * performed it.
	 * 
	 * @param xLoc
	 *            x location
	 * @param yLoc
	 *            y location
	 * @param zLoc
	 *            z location
	 * @return The new transformed coordinates
	 */
	protected double[] applyModelTransform(double xLoc, double yLoc, double zLoc) {
		// The modelview read back from OpenGL is column-major, so indices 0, 4, 8 and 12 form its
		// first row. The result lives in the shared coordTemp and is overwritten by the next call
		// here or by applyImageTransform with a null output.
		double xTrans = xLoc * modelview[0] + yLoc * modelview[4] + zLoc
				* modelview[8] + modelview[12];
		double yTrans = xLoc * modelview[1] + yLoc * modelview[5] + zLoc
				* modelview[9] + modelview[13];
		double zTrans = xLoc * modelview[2] + yLoc * modelview[6] + zLoc
				* modelview[10] + modelview[14];

		coordTemp[0] = xTrans;
		coordTemp[1] = yTrans;
		coordTemp[2] = zTrans;

		return coordTemp;
	}

	protected void applyUserTransform(GL2 gl) {
		gl.glMultTransposeMatrixd(imageTransform, 0);
	}

	/**
	 * Converts a point in world space to a voxel coordinate. Takes the voxel
	 * size into account.
	 * 
	 * @param point
	 *            to be converted.
	 * @param round
	 *            During conversion, round to to the nearest voxel size.
	 * @return Coordinate from point.
	 */
	protected Coordinate convertPointToCoordinate(Point3d point, boolean round) {
		if (round) {
			// Math.round rounds halves upward, so a position exactly halfway between voxels goes
			// to the higher index.
			return new Coordinate(Math.round((point.x + xHalf) / xSize),
					Math.round((point.y + yHalf) / ySize), Math.round((point.z + zHalf)
							/ zSize));
		}

		return new Coordinate((point.x + xHalf) / xSize, (point.y + yHalf)
				/ ySize, (point.z + zHalf) / zSize);
	}

	/*
	 * Decomposes the modelview matrix into translations, zoom offset and
	 * rotation angles in degrees.
	 */
	protected double[] decomposeModelTransform() {
		decomp[0] = validateNum(modelview[12]);
		decomp[1] = validateNum(modelview[13]);
		// This is the zoom offset from the default, negated. For example, a zoom of 130 against a
		// default of 100 gives -30.
		decomp[2] = validateNum(-1 * (zoom + zoomDynamic - zoomDefault));

		// Zero denominators produce NaN or infinite ratios. validateNum turns NaN or infinite
		// results into 0 rather than letting them propagate.
		double xRot = validateNum(Math.atan(modelview[6] / modelview[10]));
		double yRot = 0;
		double zRot = 0;
		if (xRot == 0) {
			yRot = validateNum(Math.atan(-1.0 * Math.cos(xRot)
					* (modelview[2] / modelview[10])));
		} else {
			yRot = validateNum(Math.atan(-1.0 * Math.sin(xRot)
					* (modelview[2] / modelview[6])));
		}

		double temp = (modelview[5] / modelview[1] - Math.sin(xRot)
				* Math.tan(yRot))
				* (Math.cos(yRot) / Math.cos(xRot));
		zRot = validateNum(Math.atan(1.0 / temp));

		/* Put the values into the degrees array. */
		decomp[3] = validateNum(xRot * (180.0 / Math.PI));
		decomp[4] = validateNum(yRot * (180.0 / Math.PI));
		decomp[5] = validateNum(zRot * (180.0 / Math.PI));

		// The same array is returned on every call and overwritten by the next one.
		return decomp;
	}

	protected boolean foundPickedSurface() {
		return pickedSurface != null;
	}

	/**
	 * Go to the last saved view transform, and resets the zooming.
	 */
	protected void goToSaved() {
		System.arraycopy(saved, 0, mouseRotLast, 0, DEFAULT_ROTATION.size());
		zoom = zoomSaved;
		// The camera is rebuilt with the restored zoom on the next apply.
		resetZoom = true;
	}

	/**
	 * Takes an already rendered depth buffer and finds the start and ending
	 * locations for the ruler line.
	 * 
	 * @param ruler
	 *            The RulerTool to update the location, and line rendering.
	 * @return Whether the start location was found.
	 */
	protected boolean findRulerStartLocation(GL2 gl, RulerTool ruler) {
		int xScreenDim = viewport[2];
		int yScreenDim = viewport[3];

		FloatBuffer sliceBuf = Buffers
			.newDirectFloatBuffer(4 * xScreenDim * yScreenDim);
		gl.glReadPixels(0, 0, viewport[2], viewport[3], GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT,
			sliceBuf);

		List<Float> depths = new ArrayList<>();
		float max = 0.0f;
		float min = 1.0f;
		int maxX = 0, maxY = 0, minX = 0, minY = 0;

		for (int ctrY = 0; ctrY < yScreenDim; ctrY++) {
			for (int ctrX = 0; ctrX < xScreenDim; ctrX++) {
				float val = sliceBuf.get(ctrY * xScreenDim + ctrX);
				// Depth 1.0 is the cleared background and 0.0 is the near plane, so only pixels
				// strictly between them count as surface.
				if (val < 1.0f && val > 0.0f) {
					depths.add(val);
				}
			}
		}

		if (depths.size() > 0) {
			Collections.sort(depths);

			// The ends are taken at depth percentiles rather than the extremes. For example, with
			// 1000 surface pixels the first end is depths[100] and the second is depths[300]. With
			// a single pixel both are depths[0].
			min = depths.get((int) (depths.size() * 0.1));
			max = depths.get((int) (depths.size() * 0.3));

			// Every pixel is rescanned for an exact depth match. When several pixels share that
			// depth, the last one in row order wins.
			for (int ctrY = 0; ctrY < yScreenDim; ctrY++) {
				for (int ctrX = 0; ctrX < xScreenDim; ctrX++) {
					float val = sliceBuf.get(ctrY * xScreenDim + ctrX);
					if (val == max) {
						maxX = ctrX;
						maxY = ctrY;
					}
					if (val == min) {
						minX = ctrX;
						minY = ctrY;
					}
				}
			}

			double[] coord = new double[4];
			glu.gluUnProject(minX, minY, min, modelview, 0, projection, 0,
				viewport, 0, coord, 0);
			ruler.getFirst().setPoint(new Point3d(coord[0], coord[1], coord[2]));

			glu.gluUnProject(maxX, maxY, max, modelview, 0, projection, 0,
				viewport, 0, coord, 0);
			ruler.getSecond().setPoint(
				new Point3d(coord[0], coord[1], coord[2]));
			ruler.getLine().editLine(
				new Point3d[] {ruler.getFirst().getPoint(),
					ruler.getSecond().getPoint()});

			return true;
		}

		// not finding some surface to glom onto
		return false;
	}

	/**
	 * Takes an already rendered depth buffer and finds the three points for
	 * the angle lines.
	 * 
	 * @param angle
	 *            The AngleTool to update the location, and line rendering.
	 * @return Whether the start location was found.
	 */
	protected boolean findAngleStartLocation(GL2 gl, AngleTool angle) {
		int xScreenDim = viewport[2];
		int yScreenDim = viewport[3];

		FloatBuffer sliceBuf = Buffers
			.newDirectFloatBuffer(4 * xScreenDim * yScreenDim);
		gl.glReadPixels(0, 0, viewport[2], viewport[3], GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT,
			sliceBuf);

		List<Float> depths = new ArrayList<>();
		float max = 0.0f; // second end
		float min = 1.0f; // first end
		float third = 0.0f; // vertex shared by both lines
		int maxX = 0, maxY = 0, minX = 0, minY = 0, thirdX = 0, thirdY = 0;

		for (int ctrY = 0; ctrY < yScreenDim; ctrY++) {
			for (int ctrX = 0; ctrX < xScreenDim; ctrX++) {
				float val = sliceBuf.get(ctrY * xScreenDim + ctrX);
				if (val < 1.0f && val > 0.0f) {
					depths.add(val);
				}
			}
		}

		if (depths.size() > 0) {
			Collections.sort(depths);

			// The first end, the shared vertex and the second end are taken at the 10th, 30th and
			// 50th depth percentiles. For example, 200 surface pixels give indices 20, 60 and 100.
			min = depths.get((int) (depths.size() * 0.1));
			third = depths.get((int) (depths.size() * 0.3));
			max = depths.get((int) (depths.size() * 0.5));

			for (int ctrY = 0; ctrY < yScreenDim; ctrY++) {
				for (int ctrX = 0; ctrX < xScreenDim; ctrX++) {
					float val = sliceBuf.get(ctrY * xScreenDim + ctrX);
					if (val == max) {
						maxX = ctrX;
						maxY = ctrY;
					}
					if (val == min) {
						minX = ctrX;
						minY = ctrY;
					}
					if (val == third) {
						thirdX = ctrX;
						thirdY = ctrY;
					}
				}
			}

			double[] coord = new double[4];
			glu.gluUnProject(minX, minY, min, modelview, 0, projection, 0,
				viewport, 0, coord, 0);
			angle.getFirst().setPoint(new Point3d(coord[0], coord[1], coord[2]));

			glu.gluUnProject(maxX, maxY, max, modelview, 0, projection, 0,
				viewport, 0, coord, 0);
			angle
				.getSecond().setPoint(new Point3d(coord[0], coord[1], coord[2]));

			glu.gluUnProject(thirdX, thirdY, third, modelview, 0, projection, 0,
				viewport, 0, coord, 0);
			angle
				.getThird().setPoint(new Point3d(coord[0], coord[1], coord[2]));

			angle.getFirstLine().editLine(
				new Point3d[] {angle.getFirst().getPoint(),
					angle.getThird().getPoint()});
			angle.getSecondLine().editLine(
				new Point3d[] {angle.getSecond().getPoint(),
					angle.getThird().getPoint()});

			return true;
		}

		// not finding some surface to glom onto
		return false;
	}

	/**
	 * Picks a single point in world coordinates. This method updates the
	 * picked surface, along with the marker information, or base surface
	 * information.
	 * 
	 * @param gl
	 *            The GL context, used to read the depth buffer.
	 * @param mouse
	 *            The last clicked location.
	 * @param surface
	 *            The pickable surface; this could be a rendering, or a marker.
	 */
	protected void pickPoint(GL2 gl, Point mouse,
			PickableSurface surface, boolean measureMode) {
		double winX = mouse.getX();
		// OpenGL window coordinates start at the bottom-left while AWT mouse coordinates start at
		// the top-left, so the row is flipped. For example, with a 600-pixel-high viewport, mouse
		// y 0 reads row 599.
		double winY = viewport[3] - (int) mouse.getY() - 1;

		winZ.rewind();
		gl.glReadPixels((int) winX, (int) winY, 1, 1, GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT, winZ);
		winZ.get(theZ);

		glu.gluUnProject(winX, winY, theZ[0], modelview, 0, projection, 0, viewport, 0, pickedSurfaceCoordTemp, 0);
		// This maps the unprojected world point back to a voxel index. For example, with xDim 256,
		// xSize 1 and xHalf 128, world x 0 gives 256 - round(-128 / -1) = 128. World x equal to
		// xHalf gives 256, which inRange rejects.
		int xSlice = xDim
				- (int) (Math.round((pickedSurfaceCoordTemp[0] - xHalf) / -xSize));
		int ySlice = yDim
				- (int) (Math.round((pickedSurfaceCoordTemp[1] - yHalf) / -ySize));
		int zSlice = zDim
				- (int) (Math.round((pickedSurfaceCoordTemp[2] - zHalf) / -zSize));

		if (inRange(xSlice, ySlice, zSlice)) {
			Marker marker = null;
			// Only the exact Marker class matches here, so subclasses take the other branches. A
			// marker reports its own stored point rather than the depth-buffer hit.
			if (surface.getClass().equals(Marker.class)) {
				marker = (Marker) surface;
				pickedSurfaceCoordTemp[0] = marker.getPoint().x;
				pickedSurfaceCoordTemp[1] = marker.getPoint().y;
				pickedSurfaceCoordTemp[2] = marker.getPoint().z;
				xSlice = xDim
						- (int) (Math.round((marker.getPoint().x - xHalf) / -xSize));
				ySlice = yDim
						- (int) (Math.round((marker.getPoint().y - yHalf) / -ySize));
				zSlice = zDim
						- (int) (Math.round((marker.getPoint().z - zHalf) / -zSize));
			} else if (surface.isBaseSurface()) {
				// Only the base surface updates the remembered picked coordinate. Other non-marker
				// surfaces leave it as it was.
				pickedSurfaceCoord[0] = pickedSurfaceCoordTemp[0];
				pickedSurfaceCoord[1] = pickedSurfaceCoordTemp[1];
				pickedSurfaceCoord[2] = pickedSurfaceCoordTemp[2];
				pickedSurfaceCoord[3] = pickedSurfaceCoordTemp[3];
			}

			surface.setPickDistance(theZ[0]);
			Point3d surfaceCoord = surface.getPickedSurfaceCoordinate();
			surfaceCoord.x = pickedSurfaceCoordTemp[0];
			surfaceCoord.y = pickedSurfaceCoordTemp[1];
			surfaceCoord.z = pickedSurfaceCoordTemp[2];
			Coordinate imageCoord = surface.getPickedImageCoordinate();
			imageCoord.setValues(xSlice, ySlice, zSlice);

			// Among the surfaces picked since the last resetPick, the one with the smallest depth
			// wins. On equal depth the earlier surface is kept.
			if (pickedSurface != null) {
				if (pickedSurface.getPickDistance() > surface.getPickDistance()) {
					pickedSurface = surface;
				}
			} else {
				pickedSurface = surface;
			}
		} else {
			Coordinate imageCoord = surface.getPickedImageCoordinate();
			imageCoord.setValues(Double.NaN, Double.NaN, Double.NaN);
		}
		setPickDirty(true);
	}

	protected void resetPick() {
		pickedSurface = null;
	}

	public double[] getMouseRotateX(){
		return mouseRotDragX;
	}
	public double[] getMouseRotateY(){
		return mouseRotDragY;
	}
	public double[] getMouseTranslate(){
		return mouseTranslate;
	}
	public int getDymamicMode(){
		return dynamicMode;
	}
	
	public void copyTransform(double[] rotX, double[] rotY,double[] trans, int mode){
		dynamicMode = mode;
		// The number of entries copied is each input's own length, and each must be 16 or fewer.
		System.arraycopy(rotX, 0, mouseRotDragX, 0, rotX.length);
		System.arraycopy(rotY, 0, mouseRotDragY, 0, rotY.length);
		System.arraycopy(trans, 0, mouseTranslate, 0, trans.length);
	}
	
	/**
	 * Rotates the view by one degree about the vertical axis.
	 */
	public void rotateX(){
		double theta = Math.PI / 180;
		double c = Math.cos(theta);
		double s = Math.sin(theta);
		clearTransform(mouseRotDragX);
		mouseRotDragX[0] = c;
		mouseRotDragX[2] = s;
		mouseRotDragX[8] = -1.0*s;
		mouseRotDragX[10] = c;
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				// The one-degree rotation pre-multiplies the view, so it turns about the eye-space
				// vertical axis. Afterwards any drag rotation in progress is discarded.
				mouseTemp[ctrOut * 4 + ctrIn] = mouseRotDragX[ctrOut * 4 + 0]
						* mouseRotLast[0 + ctrIn] + mouseRotDragX[ctrOut * 4 + 1]
						* mouseRotLast[4 + ctrIn] + mouseRotDragX[ctrOut * 4 + 2]
						* mouseRotLast[8 + ctrIn] + mouseRotDragX[ctrOut * 4 + 3]
						* mouseRotLast[12 + ctrIn];
			}
		}
		System.arraycopy(mouseTemp, 0, mouseRotLast, 0, mouseRotLast.length);
		clearTransform(mouseRotDragX);
		clearTransform(mouseTemp);
	}
	
	/**
	 * Save the view whether for reset, or return.
	 */
	protected void save() {
		zoomSaved = zoom;
		// Saves the zoom and view together, and goToSaved restores both as a pair.
		System.arraycopy(mouseRotLast, 0, saved, 0, saved.length);
	}

	/**
	 * Set the current surface coordinate.
	 */
	protected void setCurrentCoordinate(double xLoc, double yLoc, double zLoc) {
		currentSurfaceCoord.set(xLoc, yLoc, zLoc);
	}

	/**
	 * @param val
	 *            Set the default and current value, along with resetting the
	 *            camera.
	 */
	protected void setDefaultZoom(GL2 gl, int val, double scaleFactor) {
		zoom = val;
		zoomSaved = zoom;
		zoomDefault = zoom;
		zoomDynamic = 0;
		// Any pending dynamic zoom is dropped, and the current, saved and default zoom all become
		// val.
		updateCamera(gl, scaleFactor);
	}

	/**
	 * Sets the dynamic start point (managed internally). This will rotate in
	 * the dynamic mode set.
	 * 
	 * @param point
	 *            The mouse-pressed point.
	 */
	protected void setDynamicStart(Point point, int mode) {
		dynamicMode = mode;
		lastPoint.setLocation(point);
	}

	/**
	 * Add the currently modified value to the viewTransform.
	 */
	protected void updateCurrent() {
		if (dynamicMode == MODE_ROTATE) {
			clearTransform(mouseTemp);
			clearTransform(mouseRotDrag);

			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					// The composed drag is Y × X, which matches the multiplication order in apply.
					// Changing the order would make the committed view differ from what was shown
					// during the drag.
					mouseRotDrag[ctrOut * 4 + ctrIn] = mouseRotDragY[ctrOut * 4
							+ 0]
							* mouseRotDragX[0 + ctrIn]
							+ mouseRotDragY[ctrOut * 4 + 1]
							* mouseRotDragX[4 + ctrIn]
							+ mouseRotDragY[ctrOut * 4 + 2]
							* mouseRotDragX[8 + ctrIn]
							+ mouseRotDragY[ctrOut * 4 + 3]
							* mouseRotDragX[12 + ctrIn];
				}
			}
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					mouseTemp[ctrOut * 4 + ctrIn] = mouseRotDrag[ctrOut * 4
							+ 0]
							* mouseRotLast[0 + ctrIn]
							+ mouseRotDrag[ctrOut * 4 + 1]
							* mouseRotLast[4 + ctrIn]
							+ mouseRotDrag[ctrOut * 4 + 2]
							* mouseRotLast[8 + ctrIn]
							+ mouseRotDrag[ctrOut * 4 + 3]
							* mouseRotLast[12 + ctrIn];
				}
			}
			System.arraycopy(mouseTemp, 0, mouseRotLast, 0, mouseTemp.length);
			clearTransform(mouseRotDragX);
			clearTransform(mouseRotDragY);
		} else if (dynamicMode == MODE_TRANSLATE) {
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					mouseTemp[ctrOut * 4 + ctrIn] = mouseTranslate[ctrOut * 4
							+ 0]
							* mouseRotLast[0 + ctrIn]
							+ mouseTranslate[ctrOut * 4 + 1]
							* mouseRotLast[4 + ctrIn]
							+ mouseTranslate[ctrOut * 4 + 2]
							* mouseRotLast[8 + ctrIn]
							+ mouseTranslate[ctrOut * 4 + 3]
							* mouseRotLast[12 + ctrIn];
				}
			}
			System.arraycopy(mouseTemp, 0, mouseRotLast, 0, mouseTemp.length);
			clearTransform(mouseTranslate);
		} else if (dynamicMode == MODE_ZOOM) {
			// The pending zoom delta becomes permanent here, and getZoom stays the same across the
			// commit.
			zoom += zoomDynamic;
			zoomDynamic = 0;
		}

		// After committing, the mode always falls back to rotate, so a later apply multiplies the
		// now-cleared drag rotations.
		dynamicMode = MODE_ROTATE;
	}

	/**
	 * Sets the dynamic point and mode (managed internally). This will rotate in
	 * the dynamic mode set.
	 * 
	 * @param point
	 *            The mouse dragged point.
	 */
	protected void updateDynamic(Point point, double scaleFactor) {
		if (dynamicMode == MODE_ROTATE) {
			// The angles come from the total offset since the press point, and lastPoint is not
			// updated. The drag matrices are therefore rebuilt from scratch on each event rather
			// than accumulated. For example, 10 pixels of motion gives 3 degrees.
			double rotX = (point.y - lastPoint.y) * DEFAULT_MOUSE_SENSITIVITY;
			double rotY = (point.x - lastPoint.x) * DEFAULT_MOUSE_SENSITIVITY;

			double theta = (rotY * Math.PI) / 180.0;
			double cosTheta = Math.cos(theta);
			double sinTheta = Math.sin(theta);

			// Horizontal mouse motion fills mouseRotDragX with a rotation about the vertical (y)
			// axis. Vertical motion fills mouseRotDragY with a rotation about the horizontal (x)
			// axis.
			clearTransform(mouseRotDragX);
			mouseRotDragX[0] = cosTheta;
			mouseRotDragX[2] = sinTheta;
			mouseRotDragX[8] = -1.0 * sinTheta;
			mouseRotDragX[10] = cosTheta;

			theta = (rotX * Math.PI) / 180.0;
			cosTheta = Math.cos(theta);
			sinTheta = Math.sin(theta);

			clearTransform(mouseRotDragY);
			mouseRotDragY[5] = cosTheta;
			mouseRotDragY[6] = -1.0 * sinTheta;
			mouseRotDragY[9] = sinTheta;
			mouseRotDragY[10] = cosTheta;
		} else if (dynamicMode == MODE_TRANSLATE) {
			double transX = (point.x - lastPoint.x)
					* DEFAULT_MOUSE_SENSITIVITY;
			double transY = (point.y - lastPoint.y)
					* DEFAULT_MOUSE_SENSITIVITY;

			clearTransform(mouseTranslate);

			// In a row-major 4x4 matrix, entries 3 and 7 are the x and y translation. Y is negated
			// because screen y grows downward.
			mouseTranslate[3] = transX * scaleFactor;
			mouseTranslate[7] = -transY * scaleFactor;
		} else if (dynamicMode == MODE_ZOOM) {
			// Dragging up zooms out. For example, moving 10 pixels up with scaleFactor 1 gives a
			// zoomDynamic of +30.
			zoomDynamic = (int) Math.round(-1 * (point.y - lastPoint.y)
					* DEFAULT_ZOOM_SENSITIVITY * scaleFactor);
			// The eye distance zoom + zoomDynamic is clamped so it never goes below zero.
			if (zoom + zoomDynamic < 0) {
				zoomDynamic = -zoom;
			}
		}
	}

	/**
	 * Updates the image/texture transform with affine transform.
	 * 
	 * @param xformIn
	 *            Transformation matrix to use. If null, the current
	 *            transformation will be reset to an identity transformation.
	 * @return Whether the image will look different or not
	 */
	protected boolean updateImageTransform(double[][] xformIn) {
		boolean changed = false;
		double[][] xform = xformIn;

		if (xform == null) {
			// With a null input the shared static IDENTITY array is what gets passed on to
			// convertTransform.
			xform = IDENTITY;
		}

		/*
		 * These are for transforming the center of the texture before and after
		 * application of the passed in transform.
		 */
		double[][] centerTrans = {{1.0, 0.0, 0.0, -xHalf},
			{0.0, 1.0, 0.0, -yHalf}, {0.0, 0.0, 1.0, -zHalf},
			{0.0, 0.0, 0.0, 1.0}};
		double[][] centerInverseTrans = {{1.0, 0.0, 0.0, xHalf},
			{0.0, 1.0, 0.0, yHalf}, {0.0, 0.0, 1.0, zHalf},
			{0.0, 0.0, 0.0, 1.0}};

		/*
		 * Flip transforms applied around the centering; currently identity.
		 */
		double[][] flipPreTrans = {{1.0, 0.0, 0.0, 0.0},
			{0.0, 1.0, 0.0, 0.0}, {0.0, 0.0, 1.0, 0.0}, {0.0, 0.0, 0.0, 1.0}};

		double[][] flipPostTrans = {{1.0, 0.0, 0.0, 0.0},
			{0.0, 1.0, 0.0, 0.0}, {0.0, 0.0, 1.0, 0.0}, {0.0, 0.0, 0.0, 1.0}};

		/*
		 * Compute pre and post transforms.
		 */
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				preTrans[ctrOut][ctrIn] = flipPreTrans[ctrOut][0]
						* centerTrans[0][ctrIn] + flipPreTrans[ctrOut][1]
						* centerTrans[1][ctrIn] + flipPreTrans[ctrOut][2]
						* centerTrans[2][ctrIn] + flipPreTrans[ctrOut][3]
						* centerTrans[3][ctrIn];
			}
		}
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				postTrans[ctrOut][ctrIn] = centerInverseTrans[ctrOut][0]
						* flipPostTrans[0][ctrIn] + centerInverseTrans[ctrOut][1]
						* flipPostTrans[1][ctrIn] + centerInverseTrans[ctrOut][2]
						* flipPostTrans[2][ctrIn] + centerInverseTrans[ctrOut][3]
						* flipPostTrans[3][ctrIn];
			}
		}

		/*
		 * Convert the transform and save it to the proper variables.
		 */
		xform = convertTransform(xform);
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				// Exact comparison, so any bit-level difference in an entry reports a change.
				if (imageTransform[ctrOut * 4 + ctrIn] != xform[ctrOut][ctrIn]) {
					changed = true;
				}
				imageTransform[ctrOut * 4 + ctrIn] = xform[ctrOut][ctrIn];
			}
		}

		/*
		 * Save the transformation matrix for use in calculations outside of
		 * OpenGL. Invert the transform.
		 */
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				imageTransformMat[ctrOut][ctrIn] = xform[ctrOut][ctrIn];
			}
		}
		// Jama throws a RuntimeException for a singular matrix, so a non-invertible transform
		// fails here. That happens after imageTransform and imageTransformMat have already been
		// updated.
		imageTransformMatInverse = new Matrix(imageTransformMat).inverse()
				.getArrayCopy();

		return changed;
	}

	protected void updateScroll(int val, int mode, double scaleFactor) {
		dynamicMode = mode;

		if (dynamicMode == MODE_ZOOM) {
			// This only sets the pending zoom delta, and it is committed in updateCurrent. For
			// modes other than zoom this call only switches dynamicMode.
			zoomDynamic = (int) Math.round(-1 * val
					* DEFAULT_ZOOM_SENSITIVITY * scaleFactor);
			if (zoom + zoomDynamic < 0) {
				zoomDynamic = -zoom;
			}
		}
	}

	/**
	 * Utility function.
	 * 
	 * This function takes the passed in transformation matrix, applies the
	 * voxel size scaling to it without modifying it, and then the centering orientation
	 * transform.
	 * 
	 * @param array
	 *            Transformation matrix to convert.
	 */
	private double[][] convertTransform(double[][] array) {
		/* Multiply out the size transforms. */
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				// This computes sizeTrans × array × sizeInverseTrans, which re-expresses a
				// voxel-space transform in mm space. A pure voxel translation of 1 in x becomes
				// xSize mm.
				tempTrans1[ctrOut][ctrIn] = sizeTrans[ctrOut][0]
						* array[0][ctrIn] + sizeTrans[ctrOut][1]
						* array[1][ctrIn] + sizeTrans[ctrOut][2]
						* array[2][ctrIn] + sizeTrans[ctrOut][3]
						* array[3][ctrIn];
			}
		}
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				tempTrans2[ctrOut][ctrIn] = tempTrans1[ctrOut][0]
						* sizeInverseTrans[0][ctrIn] + tempTrans1[ctrOut][1]
						* sizeInverseTrans[1][ctrIn] + tempTrans1[ctrOut][2]
						* sizeInverseTrans[2][ctrIn] + tempTrans1[ctrOut][3]
						* sizeInverseTrans[3][ctrIn];
			}
		}

		/* Multiply out the orientation. */
		array = convertTransformOrientation(tempTrans2);

		return array;
	}

	private boolean inRange(int xSlice, int ySlice, int zSlice) {
		// Indices are valid in the half-open range 0 to dim - 1 on each axis.
		return xSlice >= 0 && ySlice >= 0 && zSlice >= 0 && xSlice < xDim
				&& ySlice < yDim && zSlice < zDim;
	}

	/**
	 * Construct the 4x4 transformation matrices used for later joins.
	 */
	private void makeImageTransforms() {
		/*
		 * Size scale used to update a layer texture.
		 */
		sizeTrans = new double[][]{{xSize, 0.0, 0.0, 0.0},
			{0.0, ySize, 0.0, 0.0}, {0.0, 0.0, zSize, 0.0},
			{0.0, 0.0, 0.0, 1.0}};

		/*
		 * Inverse scale used to update a layer texture.
		 */
		sizeInverseTrans = new double[][]{{1.0 / xSize, 0.0, 0.0, 0.0},
			{0.0, 1.0 / ySize, 0.0, 0.0}, {0.0, 0.0, 1.0 / zSize, 0.0},
			{0.0, 0.0, 0.0, 1.0}};
		
		/*
		 * These are for transforming the center of the texture before and after
		 * application of the passed in transform.
		 */
		preTrans = new double[][]{{1.0, 0.0, 0.0, -xHalf},
			{0.0, 1.0, 0.0, -yHalf}, {0.0, 0.0, 1.0, -zHalf},
			{0.0, 0.0, 0.0, 1.0}};

		postTrans = new double[][]{{1.0, 0.0, 0.0, xHalf},
			{0.0, 1.0, 0.0, yHalf}, {0.0, 0.0, 1.0, zHalf},
			{0.0, 0.0, 0.0, 1.0}};

		tempTrans1 = new double[4][4];
		tempTrans2 = new double[4][4];

		/* Dimension the matrices used for internal image transformation. */
		imageTransformMat = new double[4][4];
		imageTransformMatInverse = new double[4][4];
	}

	/**
	 * Sets the projection and camera from the internal zoom value.
	 * 
	 * @param gl
	 *            the GL context
	 */
	private void updateCamera(GL2 gl, double scaleFactor) {
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();

		// The near plane scales with scaleFactor but the far plane does not. The eye sits at (0,
		// 0, zoom) looking at the origin with y up.
		glu.gluPerspective(45.0, 1.0, DEFAULT_Z_NEAR * scaleFactor,
			DEFAULT_Z_FAR);
		glu.gluLookAt(0.0f, 0.0f, zoom + zoomDynamic, 0.0f, 0.0f, 0.0f, 0.0f,
			1.0f, 0.0f);

		// This leaves the modelview matrix mode active with an identity matrix, discarding
		// whatever was on it.
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
}
