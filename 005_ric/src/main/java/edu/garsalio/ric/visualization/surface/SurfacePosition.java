/*
 * Holds the camera and view state of an OpenGL surface viewer for a voxel volume, and converts
 * points between surface space and voxel coordinates. A mouse drag or scroll runs setDynamicStart,
 * then updateDynamic or updateScroll to build a preview that apply(gl) renders, then updateCurrent
 * to fold that preview into mouseRotLast or zoom. apply(gl) must run each frame before picking or
 * decomposing, because it captures the modelview, projection and viewport that pickPoint and
 * decomposeModelTransform read. A user image transform in voxel units is converted to surface
 * space by updateImageTransform and multiplied in by applyUserTransform. Several methods return
 * shared scratch arrays that the next call overwrites.
 */
package edu.garsalio.ric.visualization.surface;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.visualization.surface.primitives.Marker;
import edu.garsalio.ric.visualization.surface.primitives.PickableSurface;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Point;
import java.nio.FloatBuffer;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import javax.vecmath.Point3d;

public class SurfacePosition {
    // Mouse rotation
    public static final double[] DEFAULT_ROTATION =
        { 0.6198046976692532,      0.7731783344908192,      0.13430338722899293,     0.0,
         -0.45662307201087715,     0.2161369828098733,      0.863006474349568,       0.0,
          0.6382299795955513,     -0.5962214921787877,      0.4870137835930525,      0.0,
          0.0,                     0.0,                     0.0,                     1.0};

    /**
     * Row-and-column matrix that updateImageTransform uses in place of a null transform; it is
     * public and shared, so writing into it would change that default.
     */
    public static final double[][] IDENTITY =
        {{1.0, 0.0, 0.0, 0.0},
         {0.0, 1.0, 0.0, 0.0},
         {0.0, 0.0, 1.0, 0.0},
         {0.0, 0.0, 0.0, 1.0}};

    // Mouse
    public static final double DEFAULT_ZOOM_FACTOR = 1.5;
    /**
     * Degrees of rotation, or translation units before scaleFactor, per pixel of drag: a 10 pixel
     * drag gives 3 degrees.
     */
    public static final double DEFAULT_MOUSE_SENSITIVITY = 0.3;
    /**
     * Camera distance units per pixel of vertical drag or per scroll step, before scaleFactor and
     * rounding.
     */
    public static final int DEFAULT_ZOOM_SENSITIVITY = 3;
    // Preset view rotations
    public static final double[] SUPERIOR_ROTATION =
        {-1.0,  0.0,  0.0, 0.0,
          0.0, -1.0,  0.0, 0.0,
          0.0,  0.0,  1.0, 0.0,
          0.0,  0.0,  0.0, 1.0};

    /**
     * Like the other presets, a row-major 4×4 in the form apply(gl, mat) copies into mouseRotLast;
     * every entry is 0 or ±1 and none has a translation.
     */
    public static final double[] INFERIOR_ROTATION =
        {1.0,  0.0,  0.0, 0.0,
         0.0, -1.0,  0.0, 0.0,
         0.0,  0.0, -1.0, 0.0,
         0.0,  0.0,  0.0, 1.0};

    public static final double[] ANTERIOR_ROTATION =
        {1.0, 0.0,  0.0, 0.0,
         0.0, 0.0,  1.0, 0.0,
         0.0, -1.0, 0.0, 0.0,
         0.0, 0.0,  0.0, 1.0};

    public static final double[] POSTERIOR_ROTATION =
        {-1.0, 0.0, 0.0, 0.0,
          0.0, 0.0, 1.0, 0.0,
          0.0, 1.0, 0.0, 0.0,
          0.0, 0.0, 0.0, 1.0};

    public static final double[] LEFT_ROTATION =
        {0.0, 1.0, 0.0, 0.0,
         0.0, 0.0, 1.0, 0.0,
         1.0, 0.0, 0.0, 0.0,
         0.0, 0.0, 0.0, 1.0};

    public static final double[] RIGHT_ROTATION =
        {0.0, -1.0, 0.0, 0.0,
         0.0, 0.0,  1.0, 0.0,
         -1.0, 0.0, 0.0, 0.0,
         0.0, 0.0,  0.0, 1.0};

    // Dynamic modes
    public static final int MODE_ROTATE = 0;
    /**
     * The dynamic mode picks which preview matrix apply(gl) multiplies in and what updateCurrent
     * commits; updateCurrent sets it back to MODE_ROTATE.
     */
    public static final int MODE_TRANSLATE = 1;
    public static final int MODE_ZOOM = 2;
    // Zoom modes
    public static final int ZOOM_IN = -1;
    /**
     * ZOOM_NONE is zero, so storing it in zoomDynamic makes getZoom equal zoom.
     */
    public static final int ZOOM_NONE = 0;
    public static final int ZOOM_OUT = 1;
    // Octants
    public static final int OCTANT_LEFT = 1;
    /**
     * Bit flags OR-ed together by updatePickedOctant, so an octant is a value from 0 to 7; left
     * plus superior gives 5.
     */
    public static final int OCTANT_ANTERIOR = 1 << 1;
    public static final int OCTANT_SUPERIOR = 1 << 2;

    // Frustum
    public static final float DEFAULT_Z_FAR = 100000f;
    /**
     * Near and far clip distances passed to gluPerspective in updateCamera.
     */
    public static final float DEFAULT_Z_NEAR = 10f;

    /**
     * Used both as the nudge that keeps yRot off zero in calculateParameters and as the threshold
     * below which validateZero returns zero.
     */
    private static final double EPSILON = 1e-05;

    /**
     * Supplied by the caller and used for the perspective, the camera placement and the
     * unprojection of picks.
     */
    private final GLU glu;

    // Dynamic rotation vars
    private final Point lastPoint = new Point();
    /**
     * Product of the two drag rotations, built only inside updateCurrent.
     */
    private final double[] mouseRotDrag;
    /**
     * Preview rotations for the current drag: mouseRotDragX turns about the vertical axis from
     * horizontal motion and mouseRotDragY about the horizontal axis from vertical motion. Both are
     * identity outside a rotate drag.
     */
    private final double[] mouseRotDragX;
    private final double[] mouseRotDragY;
    /**
     * The committed view in row-major order, holding rotation and any committed translation;
     * setViewTransform replaces it by reference.
     */
    private double[] mouseRotLast;
    /**
     * Preview translation for a translate drag, with the offsets in row-major entries 3 and 7.
     */
    private final double[] mouseTranslate;
    /**
     * Scratch target for products, so the matrices being multiplied are not overwritten while
     * still read.
     */
    private final double[] mouseTemp;

    /**
     * View restored by goToSaved; starts as a copy of DEFAULT_ROTATION.
     */
    private final double[] saved;

    // Image transform vars
    private final double[] imageTransform;
    /**
     * imageTransform is the row-major 16-entry copy sent to GL, and imageTransformMat the same
     * values as rows and columns for the CPU-side applyImageTransform overloads.
     */
    private double[][] imageTransformMat;
    private double[][] sizeTrans; // Multiply by voxel size
    private double[][] sizeInverseTrans; // Unmultiply by voxel size
    /**
     * Derived in makeImageTransforms: postTrans maps a surface point to millimetres as x to
     * xHalf−x, y to y+yHalf and z to zHalf−z, and preTrans maps millimetres back.
     */
    private double[][] preTrans; // Flip, then center
    private double[][] postTrans; // Uncenter, then flip
    /**
     * Scratch shared by recreateTransform, convertTransform and convertTransformOrientation; each
     * returns one of these two arrays.
     */
    private double[][] tempTrans1;
    private double[][] tempTrans2;
    private double[][] rotX;
    private double[][] rotY;
    private double[][] rotZ;
    private double[][] translation;
    private double[][] scale;
    private double[][] skew;
    /**
     * Captured by apply(gl); modelview and projection are column-major as glGetDoublev returns
     * them, unlike the row-major arrays elsewhere in this class.
     */
    private final int[] viewport;
    private final double[] modelview, projection;
    /**
     * Shared return buffer for applyModelTransform and for applyImageTransform when no target
     * array is given.
     */
    private final double[] coordTemp;
    /**
     * Return buffer for decomposeModelTransform: x, y, z offset then x, y, z rotation in degrees.
     */
    private final double[] decomp;
    // Picking vars
    private final FloatBuffer winZ; // Hold the value for GL.glReadPixels
    private final float[] theZ; // Hold the value from winZ
    /**
     * Last pick on a base surface, read by updatePickedOctant; picks on other surfaces leave it
     * unchanged.
     */
    private final double[] pickedSurfaceCoord;
    /**
     * Raw gluUnProject result for the pick in progress.
     */
    private final double[] pickedSurfaceCoordTemp;
    /**
     * Reference position that updatePickedOctant compares the picked point against.
     */
    private final Point3d currentSurfaceCoord;
    /**
     * Surface with the smallest depth among picks since the last resetPick.
     */
    private PickableSurface pickedSurface;
    private int dynamicMode;
    /**
     * zoom is the committed camera distance along +z, zoomDynamic the uncommitted drag or scroll
     * change, zoomSaved what goToSaved restores and zoomDefault what setDefaultZoom set; all start
     * at 0 until setDefaultZoom runs.
     */
    private int zoom, zoomDynamic, zoomSaved, zoomDefault;
    // Picked octant
    private int pickedOctant;
    // Volume dimensions
    private final int xDim, yDim, zDim;
    private int obliqueDirection;
    private final double xSize, ySize, zSize;
    /**
     * Half the physical extent on each axis, used to centre the volume on the origin.
     */
    private final double xHalf, yHalf, zHalf;
    // Camera must be updated on the next apply
    private boolean resetZoom;
    /**
     * Set by every pickPoint call and cleared only through setPickDirty.
     */
    private boolean pickDirty;

    /**
     * Reads volume dimensions and voxel sizes from the viewer once, so later changes there are not
     * seen here. With xDim 100 and xSize 2, xHalf is 100 and the volume spans −100 to 100 along x.
     */
    public SurfacePosition(MangoSurfaceViewer viewer, GLU glu) {
        this.glu = glu;

        xDim = viewer.getXDim();
        yDim = viewer.getYDim();
        zDim = viewer.getZDim();

        xSize = viewer.getXSize();
        ySize = viewer.getYSize();
        zSize = viewer.getZSize();

        xHalf = xDim * xSize / 2.0;
        yHalf = yDim * ySize / 2.0;
        zHalf = zDim * zSize / 2.0;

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

        // Must follow the size and half-extent assignments, because the image matrices are built
        // from them.
        makeImageTransforms();

        clearTransform(mouseRotDrag);
        clearTransform(mouseRotDragX);
        clearTransform(mouseRotDragY);
        clearTransform(mouseRotLast);
        clearTransform(mouseTemp);
        clearTransform(mouseTranslate);
        clearTransform(saved);
        clearTransform(imageTransform);

        // Copied rather than referenced, so later rotations written into mouseRotLast and saved
        // leave the constant untouched.
        System.arraycopy(DEFAULT_ROTATION, 0, mouseRotLast, 0, DEFAULT_ROTATION.length);
        System.arraycopy(DEFAULT_ROTATION, 0, saved, 0, DEFAULT_ROTATION.length);
    }

    /**
     * Replaces the committed view with a copy of the first 16 entries of mat and drops any drag
     * preview; gl is not used. The zoom reset fires only when mat is the DEFAULT_ROTATION array
     * itself, since == compares references, so an equal copy keeps the current zoom.
     */
    public void apply(GL2 gl, double[] mat) {
        clearTransform(mouseRotDragX);
        clearTransform(mouseRotDragY);
        System.arraycopy(mat, 0, mouseRotLast, 0, DEFAULT_ROTATION.length);
        // Make sure the initial view is centered
        if(mat == DEFAULT_ROTATION) {
            zoom = zoomDefault;
            resetZoom = true;
        }
    }

    /**
     * Rebuilds the modelview for a frame as preview times committed view and captures the GL
     * matrices and viewport that picking, applyModelTransform and decomposeModelTransform use
     * afterwards.
     */
    public void apply(GL2 gl) {
        gl.glLoadIdentity();
        // mouseRotDragY is multiplied before mouseRotDragX, the same Y·X order updateCurrent uses,
        // so committing a drag keeps the last previewed frame.
        if(dynamicMode == MODE_ROTATE) {
            gl.glMultTransposeMatrixd(mouseRotDragY, 0);
            gl.glMultTransposeMatrixd(mouseRotDragX, 0);
        } else if(dynamicMode == MODE_TRANSLATE) {
            gl.glMultTransposeMatrixd(mouseTranslate, 0);
        } else if(dynamicMode == MODE_ZOOM) {
            // updateCamera uses the live zoomDynamic and leaves the modelview at identity, so only
            // mouseRotLast below shapes it.
            updateCamera(gl);
        }

        // Make sure the initial view is centered
        if(resetZoom) {
            updateCamera(gl);
            resetZoom = false;
        }
        gl.glMultTransposeMatrixd(mouseRotLast, 0);
        // Captured after mouseRotLast so these match what is drawn, but before applyUserTransform
        // adds the image transform.
        gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, modelview, 0);
        gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, projection, 0);
        gl.glGetIntegerv(GL2.GL_VIEWPORT, viewport, 0);
    }

    /**
     * Post-multiplies the row-major image transform onto the current GL matrix; called after
     * apply(gl), it acts on vertices before the view does.
     */
    public void applyUserTransform(GL2 gl) {
        gl.glMultTransposeMatrixd(imageTransform, 0);
    }

    /**
     * The anchor is not moved during the drag, so each updateDynamic computes the total motion
     * since the drag began.
     */
    public void setDynamicStart(Point point, int mode) {
        dynamicMode = mode;
        lastPoint.setLocation(point);
    }

    /**
     * Applies a fixed one-degree turn in the x–z plane, about the y axis, straight to the
     * committed view as mouseRotLast = R·mouseRotLast, using mouseRotDragX only as scratch.
     */
    public void rotateX() {
        double theta = Math.PI / 180;
        double cosTheta = Math.cos(theta);
        double sinTheta = Math.sin(theta);

        clearTransform(mouseRotDragX);
        mouseRotDragX[0] = cosTheta;
        mouseRotDragX[2] = sinTheta;
        mouseRotDragX[8] = -1.0 * sinTheta;
        mouseRotDragX[10] = cosTheta;

        // Row-major product: entry (r, c) is the dot of row r of mouseRotDragX with column c of
        // mouseRotLast.
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                mouseTemp[ctrOut * 4 + ctrIn] =
                    mouseRotDragX[ctrOut*4+0] * mouseRotLast[0+ctrIn] +
                    mouseRotDragX[ctrOut*4+1] * mouseRotLast[4+ctrIn] +
                    mouseRotDragX[ctrOut*4+2] * mouseRotLast[8+ctrIn] +
                    mouseRotDragX[ctrOut*4+3] * mouseRotLast[12+ctrIn];
            }
        }
        System.arraycopy(mouseTemp, 0, mouseRotLast, 0, mouseRotLast.length);

        // Reset so apply(gl) does not multiply the one-degree turn in a second time.
        clearTransform(mouseRotDragX);
        clearTransform(mouseTemp);
    }

    /**
     * Rebuilds the preview for the current mouse position from scratch instead of adding to it, so
     * only the total offset from lastPoint counts; scaleFactor scales translation and zoom but not
     * rotation.
     */
    public void updateDynamic(Point point, double scaleFactor) {
        if(dynamicMode == MODE_ROTATE) {
            // Vertical motion turns about the x axis and horizontal motion about the y axis; a 10
            // pixel move right gives rotY 3 degrees.
            double rotX = (point.y - lastPoint.y) * DEFAULT_MOUSE_SENSITIVITY;
            double rotY = (point.x - lastPoint.x) * DEFAULT_MOUSE_SENSITIVITY;

            double theta = rotY * Math.PI / 180.0;
            double cosTheta = Math.cos(theta);
            double sinTheta = Math.sin(theta);
            // Rotation about the y axis in row-major entries 0, 2, 8 and 10.
            clearTransform(mouseRotDragX);
            mouseRotDragX[0] = cosTheta;
            mouseRotDragX[2] = sinTheta;
            mouseRotDragX[8] = -1.0 * sinTheta;
            mouseRotDragX[10] = cosTheta;

            theta = rotX * Math.PI / 180.0;
            cosTheta = Math.cos(theta);
            sinTheta = Math.sin(theta);
            // Rotation about the x axis in row-major entries 5, 6, 9 and 10.
            clearTransform(mouseRotDragY);
            mouseRotDragY[5] = cosTheta;
            mouseRotDragY[6] = -1.0 * sinTheta;
            mouseRotDragY[9] = sinTheta;
            mouseRotDragY[10] = cosTheta;                
        } else if(dynamicMode == MODE_TRANSLATE) {
            double transX = (point.x - lastPoint.x) * DEFAULT_MOUSE_SENSITIVITY;
            double transY = (point.y - lastPoint.y) * DEFAULT_MOUSE_SENSITIVITY;
            clearTransform(mouseTranslate);
            // Screen y grows downward while GL y grows upward, hence the minus on the y offset.
            mouseTranslate[3] = transX * scaleFactor;
            mouseTranslate[7] = -transY * scaleFactor;
        } else if(dynamicMode == MODE_ZOOM) {
            // Dragging up gives a negative y change and so a positive zoomDynamic, moving the
            // camera away: a 20 pixel upward drag at scaleFactor 1 gives +60.
            zoomDynamic = (int)Math.round(-1 * (point.y - lastPoint.y) * DEFAULT_ZOOM_SENSITIVITY * scaleFactor);
            // Keeps the camera distance from going below zero: with zoom 100, a 50 pixel downward
            // drag gives −150, clamped to −100.
            if(zoom + zoomDynamic < 0) {
                zoomDynamic = -zoom;
            }
        }
    }

    /**
     * Sets the mode even when it is not MODE_ZOOM, though only zoom mode changes state here. A
     * scroll value of 2 at scaleFactor 1 gives zoomDynamic −6, moving the camera 6 units closer.
     */
    public void updateScroll(int val, int mode, double scaleFactor) {
        dynamicMode = mode;
        if(dynamicMode == MODE_ZOOM) {
            zoomDynamic = (int)Math.round(-1 * val * DEFAULT_ZOOM_SENSITIVITY * scaleFactor);
            if(zoom + zoomDynamic < 0) {
                zoomDynamic = -zoom;
            }
        }
    }

    /**
     * Commits the preview for the current mode into mouseRotLast or zoom, clears the preview, and
     * returns to rotate mode.
     */
    public void updateCurrent() {
        if(dynamicMode == MODE_ROTATE) {
            clearTransform(mouseTemp);
            clearTransform(mouseRotDrag);
            // mouseRotDrag = mouseRotDragY · mouseRotDragX, matching the order apply(gl) used for
            // the preview.
            for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    mouseRotDrag[ctrOut * 4 + ctrIn] =
                        mouseRotDragY[ctrOut*4+0] * mouseRotDragX[0+ctrIn] +
                        mouseRotDragY[ctrOut*4+1] * mouseRotDragX[4+ctrIn] +
                        mouseRotDragY[ctrOut*4+2] * mouseRotDragX[8+ctrIn] +
                        mouseRotDragY[ctrOut*4+3] * mouseRotDragX[12+ctrIn];
                }
            }
            // Premultiplies the committed view, so the drag turns about the eye-space axes instead
            // of the model's own axes.
            for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    mouseTemp[ctrOut * 4 + ctrIn] =
                        mouseRotDrag[ctrOut*4+0] * mouseRotLast[0+ctrIn] +
                        mouseRotDrag[ctrOut*4+1] * mouseRotLast[4+ctrIn] +
                        mouseRotDrag[ctrOut*4+2] * mouseRotLast[8+ctrIn] +
                        mouseRotDrag[ctrOut*4+3] * mouseRotLast[12+ctrIn];
                }
            }
            System.arraycopy(mouseTemp, 0, mouseRotLast, 0, mouseTemp.length);

            clearTransform(mouseRotDragX);
            clearTransform(mouseRotDragY);
        } else if(dynamicMode == MODE_TRANSLATE) {
            // Premultiplying adds the drag offset to the translation column of mouseRotLast, so
            // later rotations happen after this shift.
            for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
                for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                    mouseTemp[ctrOut * 4 + ctrIn] =
                        mouseTranslate[ctrOut*4+0] * mouseRotLast[0+ctrIn] +
                        mouseTranslate[ctrOut*4+1] * mouseRotLast[4+ctrIn] +
                        mouseTranslate[ctrOut*4+2] * mouseRotLast[8+ctrIn] +
                        mouseTranslate[ctrOut*4+3] * mouseRotLast[12+ctrIn];
                }
            }
            System.arraycopy(mouseTemp, 0, mouseRotLast, 0, mouseTemp.length);
            clearTransform(mouseTranslate);
        } else if(dynamicMode == MODE_ZOOM) {
            // Already clamped in updateDynamic or updateScroll, so zoom stays at zero or above.
            zoom += zoomDynamic;
            zoomDynamic = ZOOM_NONE;
        }
        // Ensures a later apply(gl) without setDynamicStart uses the now identity drag rotations.
        dynamicMode = MODE_ROTATE;
    }

    /**
     * Writes a 4×4 identity into the first 16 entries of a row-major array.
     */
    private static void clearTransform(double[] xform) {
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                if(ctrOut == ctrIn) {
                    xform[ctrOut * 4 + ctrIn] = 1;
                } else {
                    xform[ctrOut * 4 + ctrIn] = 0;
                }
            }
        }
    }

    /**
     * Writes a 4×4 identity into a matrix stored as rows and columns.
     */
    private static void clearTransform(double[][] xform) {
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                if(ctrOut == ctrIn) {
                    xform[ctrOut][ctrIn] = 1;
                } else {
                    xform[ctrOut][ctrIn] = 0;
                }
            }
        }
    }

    /**
     * Sets the committed, saved and default zoom together and clears any pending change, then
     * rebuilds the camera at once; decomposeModelTransform measures z offsets from this value.
     */
    public void setDefaultZoom(GL2 gl, int val) {
        zoom = val;
        zoomSaved = zoom;
        zoomDefault = zoom;
        zoomDynamic = ZOOM_NONE;
        updateCamera(gl);
    }

    /**
     * Effective camera distance, including any drag or scroll not yet committed.
     */
    public int getZoom() {
        return zoom + zoomDynamic;
    }

    /**
     * Rebuilds the projection with a 45 degree field of view and square aspect, and places the eye
     * on +z at the effective zoom looking at the origin with y up.
     */
    private void updateCamera(GL2 gl) {
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        glu.gluPerspective(45.0f, 1.0f, DEFAULT_Z_NEAR, DEFAULT_Z_FAR);
        glu.gluLookAt(0.0f, 0.0f, zoom + zoomDynamic, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        // Leaves GL in modelview mode with identity loaded, which apply(gl) relies on before
        // multiplying its matrices.
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /**
     * Copies the saved view back and flags the camera for rebuilding on the next apply(gl);
     * zoomDynamic is left as it is.
     */
    public void goToSaved() {
        System.arraycopy(saved, 0, mouseRotLast, 0, DEFAULT_ROTATION.length);
        zoom = zoomSaved;
        resetZoom = true;
    }

    /**
     * Stores the committed zoom and view; an uncommitted drag or scroll is not included.
     */
    public void save() {
        zoomSaved = zoom;
        System.arraycopy(mouseRotLast, 0, saved, 0, saved.length);
    }

    /**
     * Returns the live array, so writing into it changes what goToSaved restores.
     */
    public double[] getSaved() {
        return saved;
    }

    /**
     * Transforms a point by the modelview captured in the last apply(gl); indices 0, 4, 8, 12 form
     * the first row because that array is column-major. With only a −500 z translation, (1, 2, 3)
     * becomes (1, 2, −497). The result is the shared coordTemp.
     */
    public double[] applyModelTransform(double xLoc, double yLoc, double zLoc) {
        double xTrans = xLoc * modelview[0] + yLoc * modelview[4] +
            zLoc * modelview[8] + modelview[12];
        double yTrans = xLoc * modelview[1] + yLoc * modelview[5] +
            zLoc * modelview[9] + modelview[13];
        double zTrans = xLoc * modelview[2] + yLoc * modelview[6] +
            zLoc * modelview[10] + modelview[14];

        coordTemp[0] = xTrans;
        coordTemp[1] = yTrans;
        coordTemp[2] = zTrans;

        return coordTemp;
    }

    /**
     * Transforms a point by the surface-space image transform; all three results are computed
     * before coords is written.
     */
    public double[] applyImageTransform(double xLoc, double yLoc, double zLoc, double[] coords) {
        double xTrans = xLoc * imageTransformMat[0][0] + yLoc * imageTransformMat[0][1] +
            zLoc * imageTransformMat[0][2] + imageTransformMat[0][3];
        double yTrans = xLoc * imageTransformMat[1][0] + yLoc * imageTransformMat[1][1] +
            zLoc * imageTransformMat[1][2] + imageTransformMat[1][3];
        double zTrans = xLoc * imageTransformMat[2][0] + yLoc * imageTransformMat[2][1] +
            zLoc * imageTransformMat[2][2] + imageTransformMat[2][3];

        // Without a target the shared coordTemp is used, which applyModelTransform also
        // overwrites.
        if(coords == null) {
            coords = coordTemp;
        }
        coords[0] = xTrans;
        coords[1] = yTrans;
        coords[2] = zTrans;

        return coords;
    }

    /**
     * Same as applyImageTransform for any row-and-column matrix; coords must be non-null and is
     * returned filled.
     */
    public static double[] applyTransform(double[][] xform,
            double xLoc, double yLoc, double zLoc, double[] coords) {
        double xTrans = xLoc * xform[0][0] + yLoc * xform[0][1] +
            zLoc * xform[0][2] + xform[0][3];
        double yTrans = xLoc * xform[1][0] + yLoc * xform[1][1] +
            zLoc * xform[1][2] + xform[1][3];
        double zTrans = xLoc * xform[2][0] + yLoc * xform[2][1] +
            zLoc * xform[2][2] + xform[2][3];

        coords[0] = xTrans;
        coords[1] = yTrans;
        coords[2] = zTrans;

        return coords;
    }

    /**
     * Writes into pointTrans, or back into point when pointTrans is null; the results are computed
     * first so the in-place case reads only original values.
     */
    public void applyImageTransform(Point3d point, Point3d pointTrans) {
        double xTrans = point.x * imageTransformMat[0][0] + point.y * imageTransformMat[0][1] +
            point.z * imageTransformMat[0][2] + imageTransformMat[0][3];
        double yTrans = point.x * imageTransformMat[1][0] + point.y * imageTransformMat[1][1] +
            point.z * imageTransformMat[1][2] + imageTransformMat[1][3];
        double zTrans = point.x * imageTransformMat[2][0] + point.y * imageTransformMat[2][1] +
            point.z * imageTransformMat[2][2] + imageTransformMat[2][3];

        if(pointTrans != null) {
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
     * An updateImageTransform call with null makes this true, since converting an identity gives
     * an exact identity: the flip and centre steps cancel.
     */
    public boolean isImageTransformIdentity() {
        return isIdentity(imageTransform);
    }

    /**
     * Only 1 counts on the diagonal, so pure axis flips are not identity. The comparison is exact,
     * with no tolerance.
     */
    public static boolean isIdentity(double[] xform) {
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                if(ctrOut == ctrIn) {
                    if(xform[ctrOut * 4 + ctrIn] != 1.0) {
                        return false;
                    }
                } else {
                    if(xform[ctrOut * 4 + ctrIn] != 0.0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Finds the surface point under the mouse from the depth buffer, converts it to voxel indices
     * and records it on the surface, keeping the nearest surface across calls until resetPick. It
     * needs the matrices from the last apply(gl) and the depth buffer of the frame that drew the
     * surface.
     */
    public void pickPoint(GL2 gl, Point mouse, PickableSurface surface) {
        double winX = mouse.getX();
        // GL rows count up from the bottom: with a 600 pixel viewport, mouse y 0 reads row 599.
        double winY = viewport[3] - (int)mouse.getY() - 1; // Invert y
        // The buffer is reused across picks, so it is rewound before the read and before copying
        // out.
        winZ.rewind();
        gl.glReadPixels((int)winX, (int)winY, 1, 1, GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT, winZ);
        winZ.get(theZ);
        // Uses the modelview, projection and viewport stored by apply(gl), not the current GL
        // state.
        glu.gluUnProject(winX, winY, theZ[0],
                modelview, 0, projection, 0, viewport, 0, pickedSurfaceCoordTemp, 0);
        // Same mapping as convertPointToCoordinate, written from xDim: with xDim 100 and xSize 2,
        // x = 100 gives 0 and x = −98 gives 99.
        int xSlice = xDim - (int)Math.round((pickedSurfaceCoordTemp[0] + xHalf) / xSize);
        int ySlice = yDim - (int)Math.round((pickedSurfaceCoordTemp[1] - yHalf) / -ySize);
        int zSlice = (int)Math.round((pickedSurfaceCoordTemp[2] - zHalf) / -zSize);
        if(inRange(xSlice, ySlice, zSlice)) {
            Marker marker = null;
            // Exact class comparison, so subclasses of Marker take the other branches.
            if(surface.getClass().equals(Marker.class)) {
                // Markers snap to their own point
                marker = (Marker)surface;
                pickedSurfaceCoordTemp[0] = marker.getPoint().x; 
                pickedSurfaceCoordTemp[1] = marker.getPoint().y; 
                pickedSurfaceCoordTemp[2] = marker.getPoint().z; 
                xSlice = xDim - (int)Math.round((marker.getPoint().x + xHalf) / xSize);
                ySlice = yDim - (int)Math.round((marker.getPoint().y - yHalf) / -ySize);
                zSlice = (int)Math.round((marker.getPoint().z - zHalf) / -zSize);
            } else if(surface.isBaseSurface()) {
                pickedSurfaceCoord[0] = pickedSurfaceCoordTemp[0]; 
                pickedSurfaceCoord[1] = pickedSurfaceCoordTemp[1]; 
                pickedSurfaceCoord[2] = pickedSurfaceCoordTemp[2]; 
                pickedSurfaceCoord[3] = pickedSurfaceCoordTemp[3]; 
            }

            // The window depth is the distance used to choose the nearest surface below; a smaller
            // value is closer.
            surface.setPickDistance(theZ[0]);
            Point3d surfaceCoord = surface.getPickedSurfaceCoordinate();
            surfaceCoord.x = pickedSurfaceCoordTemp[0];
            surfaceCoord.y = pickedSurfaceCoordTemp[1];
            surfaceCoord.z = pickedSurfaceCoordTemp[2];

            // Writes into the coordinate objects the surface returns.
            Coordinate imageCoord = surface.getPickedImageCoordinate();
            imageCoord.setValues(xSlice, ySlice, zSlice);

            // Ties keep the surface picked first.
            if(pickedSurface != null) {
                // Keep the surface that is closest to the viewer
                if(pickedSurface.getPickDistance() > surface.getPickDistance()) {
                    pickedSurface = surface;
                }
            } else {
                pickedSurface = surface;
            }
        } else {
            // Out of range, the surface's image coordinate is set to NaN and the current nearest
            // surface is unchanged.
            Coordinate imageCoord = surface.getPickedImageCoordinate();
            imageCoord.setValues(Double.NaN, Double.NaN, Double.NaN);
        }
        setPickDirty(true);
    }

    /**
     * Clears the nearest surface so a new round of pickPoint calls starts its comparison fresh.
     */
    public void resetPick() {
        pickedSurface = null;
    }

    public boolean foundPickedSurface() {
        return pickedSurface != null;
    }

    public PickableSurface getPickedSurface() {
        return pickedSurface;
    }

    /**
     * Half-open bounds: indices from 0 to dimension−1 on each axis.
     */
    public boolean inRange(int xSlice, int ySlice, int zSlice) {
        return xSlice >= 0 && ySlice >= 0 && zSlice >= 0 &&
            xSlice < xDim && ySlice < yDim && zSlice < zDim;
    }

    /**
     * Splits the captured modelview into x and y offsets, a z offset from the default zoom, and x,
     * y, z rotations in degrees, into the shared decomp array.
     */
    public double[] decomposeModelTransform() {
        decomp[0] = validateNum(modelview[12]);
        decomp[1] = validateNum(modelview[13]);
        // Camera movement from the default distance: default 300 and zoom 250 give 50.
        decomp[2] = validateNum(-1 * (zoom + zoomDynamic - zoomDefault));

        // Column-major entries 6 and 10 are rows 2 and 1, 2 and 2; atan, not atan2, keeps each
        // angle between −90 and 90 degrees.
        double xRot = validateNum(Math.atan(modelview[6] / modelview[10]));
        double yRot = 0;
        double zRot = 0;
        // sin(x) is zero when x is zero, so use cos(x) instead
        if(xRot == 0.0) {
            yRot = validateNum(Math.atan(-1.0 * Math.cos(xRot) * (modelview[2] / modelview[10])));
        } else {
            yRot = validateNum(Math.atan(-1.0 * Math.sin(xRot) * (modelview[2] / modelview[6])));
        }
        // If temp is zero, 1/temp is infinite and atan returns ±90 degrees instead of failing.
        double temp = (modelview[5] / modelview[1] - Math.sin(xRot) *
                Math.tan(yRot)) * (Math.cos(yRot) / Math.cos(xRot));
        zRot = validateNum(Math.atan(1.0 / temp));

        decomp[3] = validateNum(xRot * (180.0 / Math.PI));
        decomp[4] = validateNum(yRot * (180.0 / Math.PI));
        decomp[5] = validateNum(zRot * (180.0 / Math.PI));

        return decomp;
    }

    /**
     * Maps infinite and NaN results to 0, and −0.0 to 0.0 because the equality test also matches
     * negative zero.
     */
    private static double validateNum(double num) {
        if(Double.isInfinite(num)) {
            return 0.0;
        } else if(Double.isNaN(num)) {
            return 0.0;
        } else if(num == 0.0) {
            return 0.0;
        } else {
            return num;
        }
    }

    /**
     * Sets the reference point for updatePickedOctant.
     */
    public void setCurrentCoordinate(double xLoc, double yLoc, double zLoc) {
        currentSurfaceCoord.set(xLoc, yLoc, zLoc);
    }

    /**
     * Returns the live object, so changes by the caller move the reference point.
     */
    public Point3d getCurrentCoordinate() {
        return currentSurfaceCoord;
    }

    public int getLastPickedOctant() {
        return pickedOctant;
    }

    public void setPickedOctant(int val) {
        pickedOctant = val;
    }

    /**
     * Sets one bit per axis by comparing the last base-surface pick with currentSurfaceCoord, and
     * reports whether the octant changed. A pick at (−5, −3, 10) against (0, 0, 0) gives x 5, not
     * left; y 3, anterior; z 10, superior; octant 6.
     */
    public boolean updatePickedOctant() {
        int previousValue = pickedOctant;
        pickedOctant = 0;

        // x and y of the pick are negated before comparing; z is used as is.
        double xLoc = -1 * pickedSurfaceCoord[0];
        double yLoc = -1 * pickedSurfaceCoord[1];
        double zLoc = pickedSurfaceCoord[2];

        if(xLoc < currentSurfaceCoord.x) {
            pickedOctant |= OCTANT_LEFT;
        }
        if(yLoc > currentSurfaceCoord.y) {
            pickedOctant |= OCTANT_ANTERIOR;
        }

        if(zLoc > currentSurfaceCoord.z) {
            pickedOctant |= OCTANT_SUPERIOR;
        }

        return previousValue != pickedOctant;
    }

    /**
     * Converts a voxel-unit transform to surface space, stores it in both imageTransform forms,
     * and returns true only if some entry differs exactly from the previous one.
     */
    public boolean updateImageTransform(double[][] xform) {
        boolean changed = false;
        if(xform == null) {
            xform = IDENTITY;
        }
        // convertTransform leaves the array it is given unchanged. The returned scratch matrix is
        // copied into both imageTransform (row-major, sent with glMultTransposeMatrixd) and
        // imageTransformMat, so later conversions leave them unchanged.
        xform = convertTransform(xform);
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                if(imageTransform[ctrOut * 4 + ctrIn] != xform[ctrOut][ctrIn]) {
                    changed = true;
                }
                imageTransform[ctrOut * 4 + ctrIn] = xform[ctrOut][ctrIn];
            }
        }
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                imageTransformMat[ctrOut][ctrIn] = xform[ctrOut][ctrIn];
            }
        }
        return changed;
    }

    /**
     * params uses the layout calculateParameters returns. The product is rotX * rotY * rotZ *
     * scale * skew * translation, so with column vectors the translation reaches a point first.
     * Skew entries are stored negated. The returned matrix is the shared tempTrans1, which the
     * next conversion replaces, so callers must copy it.
     */
    public double[][] recreateTransform(double[] params) {
        // Initialize the transformation matrix values
        clearTransform(translation);
        // These matrices are reused across calls, so each is reset to identity before only the
        // needed entries are written.
        clearTransform(rotX);
        clearTransform(rotY);
        clearTransform(rotZ);
        clearTransform(scale);
        clearTransform(skew);

        // Calculate the translation parameters
        translation[0][3] = params[0];
        translation[1][3] = params[1];
        translation[2][3] = params[2];
        // Calculate the rotation parameters
        // X-Axis
        double theta = params[3] * Math.PI / 180.0;
        double cosTheta = Math.cos(theta);
        double sinTheta = Math.sin(theta);

        // Each axis puts +sin above the diagonal and −sin below it; rotY is laid out the other way
        // round.
        rotX[1][1] = cosTheta;
        rotX[1][2] = sinTheta;
        rotX[2][1] = -1.0 * sinTheta;
        rotX[2][2] = cosTheta;

        // Y-Axis
        theta = params[4] * Math.PI / 180.0;
        cosTheta = Math.cos(theta);
        sinTheta = Math.sin(theta);

        rotY[0][0] = cosTheta;
        rotY[0][2] = -1.0 * sinTheta;
        rotY[2][0] = sinTheta;
        rotY[2][2] = cosTheta;

        // Z-Axis
        theta = params[5] * Math.PI / 180.0;
        cosTheta = Math.cos(theta);
        sinTheta = Math.sin(theta);

        rotZ[0][0] = cosTheta;
        rotZ[0][1] = sinTheta;
        rotZ[1][0] = -1.0 * sinTheta;
        rotZ[1][1] = cosTheta;

        // Calculate the scale parameters
        scale[0][0] = params[6];
        scale[1][1] = params[7];
        scale[2][2] = params[8];

        // Calculate the skew parameters
        skew[0][1] = -params[9];
        skew[1][2] = -params[10];
        skew[2][0] = -params[11];

        // Perform the transformation
        // rotX * rotY
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                tempTrans1[ctrOut][ctrIn] =
                    rotX[ctrOut][0] * rotY[0][ctrIn] +
                    rotX[ctrOut][1] * rotY[1][ctrIn] +
                    rotX[ctrOut][2] * rotY[2][ctrIn] +
                    rotX[ctrOut][3] * rotY[3][ctrIn];
            }
        }
        // tempTrans1 * rotZ
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                tempTrans2[ctrOut][ctrIn] =
                    tempTrans1[ctrOut][0] * rotZ[0][ctrIn] +
                    tempTrans1[ctrOut][1] * rotZ[1][ctrIn] +
                    tempTrans1[ctrOut][2] * rotZ[2][ctrIn] +
                    tempTrans1[ctrOut][3] * rotZ[3][ctrIn];
            }
        }
        // tempTrans2 * scale
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                tempTrans1[ctrOut][ctrIn] =
                    tempTrans2[ctrOut][0] * scale[0][ctrIn] +
                    tempTrans2[ctrOut][1] * scale[1][ctrIn] +
                    tempTrans2[ctrOut][2] * scale[2][ctrIn] +
                    tempTrans2[ctrOut][3] * scale[3][ctrIn];
            }
        }
        // tempTrans1 * skew
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                tempTrans2[ctrOut][ctrIn] =
                    tempTrans1[ctrOut][0] * skew[0][ctrIn] +
                    tempTrans1[ctrOut][1] * skew[1][ctrIn] +
                    tempTrans1[ctrOut][2] * skew[2][ctrIn] +
                    tempTrans1[ctrOut][3] * skew[3][ctrIn];
            }
        }
        // tempTrans2 * translation
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                tempTrans1[ctrOut][ctrIn] =
                    tempTrans2[ctrOut][0] * translation[0][ctrIn] +
                    tempTrans2[ctrOut][1] * translation[1][ctrIn] +
                    tempTrans2[ctrOut][2] * translation[2][ctrIn] +
                    tempTrans2[ctrOut][3] * translation[3][ctrIn];
            }
        }
        return tempTrans1;
    }

    /**
     * Builds the fixed matrices that move transforms between voxel, millimetre and surface space,
     * and allocates the scratch matrices reused by later conversions.
     */
    private void makeImageTransforms() {
        // Scale by voxel size and its inverse
        sizeTrans = new double[][] {{xSize, 0.0, 0.0, 0.0},
                                    {0.0, ySize, 0.0, 0.0},
                                    {0.0, 0.0, zSize, 0.0},
                                    {0.0, 0.0, 0.0, 1.0}};
        sizeInverseTrans = new double[][] {{1.0 / xSize, 0.0, 0.0, 0.0},
                                           {0.0, 1.0 / ySize, 0.0, 0.0},
                                           {0.0, 0.0, 1.0 / zSize, 0.0},
                                           {0.0, 0.0, 0.0, 1.0}};

        // Pre image translation
        preTrans = new double[4][4];
        // Post image translation
        postTrans = new double[4][4];
        // Flips x and z across the volume: x goes to xSize·xDim − x. Applying it twice gives back
        // x.
        double[][] flipPreTrans = {{-1.0, 0.0, 0.0, xSize * xDim},
                                   {0.0, 1.0, 0.0, 0.0},
                                   {0.0, 0.0, -1.0, zSize * zDim},
                                   {0.0, 0.0, 0.0, 1.0}};
        double[][] flipPostTrans = {{-1.0, 0.0, 0.0, xSize * xDim},
                                    {0.0, 1.0, 0.0, 0.0},
                                    {0.0, 0.0, -1.0, zSize * zDim},
                                    {0.0, 0.0, 0.0, 1.0}};
        // Shifts by the half extents, with y shifted the opposite way from x and z.
        double[][] centerTrans = {{1.0, 0.0, 0.0, xHalf},
                                  {0.0, 1.0, 0.0, -yHalf},
                                  {0.0, 0.0, 1.0, zHalf},
                                  {0.0, 0.0, 0.0, 1.0}};
        double[][] centerInverseTrans = {{1.0, 0.0, 0.0, -xHalf},
                                         {0.0, 1.0, 0.0, yHalf},
                                         {0.0, 0.0, 1.0, -zHalf},
                                         {0.0, 0.0, 0.0, 1.0}};
        // flipPreTrans * centerTrans
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            // preTrans = flip · centre: applied to a point, it shifts first and then flips, taking
            // millimetres to surface space.
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                preTrans[ctrOut][ctrIn] =
                    flipPreTrans[ctrOut][0] * centerTrans[0][ctrIn] +
                    flipPreTrans[ctrOut][1] * centerTrans[1][ctrIn] +
                    flipPreTrans[ctrOut][2] * centerTrans[2][ctrIn] +
                    flipPreTrans[ctrOut][3] * centerTrans[3][ctrIn];
            }
        }
        // centerInverseTrans * flipPostTrans
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            // postTrans = centreInverse · flip: it flips first and then shifts, taking surface
            // space to millimetres, the inverse of preTrans.
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                postTrans[ctrOut][ctrIn] =
                    centerInverseTrans[ctrOut][0] * flipPostTrans[0][ctrIn] +
                    centerInverseTrans[ctrOut][1] * flipPostTrans[1][ctrIn] +
                    centerInverseTrans[ctrOut][2] * flipPostTrans[2][ctrIn] +
                    centerInverseTrans[ctrOut][3] * flipPostTrans[3][ctrIn];
            }
        }

        // Create matrices to reconstruct the total image transformation matrix
        tempTrans1 = new double[4][4];
        // Allocated once and reused, so the results returned by recreateTransform and the
        // conversions are shared.
        tempTrans2 = new double[4][4];
        rotX = new double[4][4];
        rotY = new double[4][4];
        rotZ = new double[4][4];
        translation = new double[4][4];
        scale = new double[4][4];
        skew = new double[4][4];
        imageTransformMat = new double[4][4];
    }

    /**
     * Re-expresses a transform given in voxel units in surface space: surface to millimetres,
     * millimetres to voxels, apply the array, then back. A one-voxel x translation with xSize 2
     * becomes a 2 mm shift, which the x flip turns into -2 along surface x. The passed array is
     * left unchanged. The returned matrix is the shared tempTrans2, which the next conversion
     * replaces, so callers must copy it.
     */
    public double[][] convertTransform(double[][] array) {
        // sizeTrans * passed array
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                // array must not be tempTrans1 or tempTrans2, since this loop writes tempTrans1
                // while still reading array.
                tempTrans1[ctrOut][ctrIn] =
                    sizeTrans[ctrOut][0] * array[0][ctrIn] +
                    sizeTrans[ctrOut][1] * array[1][ctrIn] +
                    sizeTrans[ctrOut][2] * array[2][ctrIn] +
                    sizeTrans[ctrOut][3] * array[3][ctrIn];
            }
        }

        // tempTrans * sizeInverseTrans
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                tempTrans2[ctrOut][ctrIn] =
                    tempTrans1[ctrOut][0] * sizeInverseTrans[0][ctrIn] +
                    tempTrans1[ctrOut][1] * sizeInverseTrans[1][ctrIn] +
                    tempTrans1[ctrOut][2] * sizeInverseTrans[2][ctrIn] +
                    tempTrans1[ctrOut][3] * sizeInverseTrans[3][ctrIn];
            }
        }

        return convertTransformOrientation(tempTrans2);
    }

    /**
     * Conjugates a millimetre-space transform into surface space as preTrans · array · postTrans,
     * returning the shared tempTrans2; array must not be tempTrans1.
     */
    public double[][] convertTransformOrientation(double[][] array) {
        // preTrans * passed array
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                tempTrans1[ctrOut][ctrIn] =
                    preTrans[ctrOut][0] * array[0][ctrIn] +
                    preTrans[ctrOut][1] * array[1][ctrIn] +
                    preTrans[ctrOut][2] * array[2][ctrIn] +
                    preTrans[ctrOut][3] * array[3][ctrIn];
            }
        }

        // previous array * postTrans
        for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
                tempTrans2[ctrOut][ctrIn] =
                    tempTrans1[ctrOut][0] * postTrans[0][ctrIn] +
                    tempTrans1[ctrOut][1] * postTrans[1][ctrIn] +
                    tempTrans1[ctrOut][2] * postTrans[2][ctrIn] +
                    tempTrans1[ctrOut][3] * postTrans[3][ctrIn];
            }
        }

        return tempTrans2;
    }

    public double getSizeX() {
        return xSize;
    }

    public double getSizeY() {
        return ySize;
    }

    public double getSizeZ() {
        return zSize;
    }

    public double getHalfX() {
        return xHalf;
    }

    public double getHalfY() {
        return yHalf;
    }

    public double getHalfZ() {
        return zHalf;
    }

    public int getObliqueDirection() {
        return obliqueDirection;
    }

    public void setObliqueDirection(int obliqueDirection) {
        this.obliqueDirection = obliqueDirection;
    }

    /**
     * Unrounded voxel coordinate for a surface point.
     */
    public Coordinate convertPointToCoordinate(Point3d point) {
        return convertPointToCoordinate(point, false);
    }

    /**
     * Inverts the surface layout: x and z count down from +half and y counts up from −half. With
     * xHalf 100 and xSize 2, x = 100 gives 0 and x = −98 gives 99.
     */
    public Coordinate convertPointToCoordinate(Point3d point, boolean round) {
        if(round) {
            return new Coordinate(
                Math.round((point.x - xHalf) / -xSize),
                Math.round((point.y + yHalf) / ySize),
                Math.round((point.z - zHalf) / -zSize));
        }

        return new Coordinate(
            (point.x - xHalf) / -xSize,
            (point.y + yHalf) / ySize,
            (point.z - zHalf) / -zSize);
    }

    /**
     * Inverse of convertPointToCoordinate: voxel 0 maps to x = xHalf and voxel 99 to x = −98 when
     * xSize is 2.
     */
    public Point3d convertCoordinateToPoint(Coordinate coor) {
        return new Point3d(
            coor.xDbl * -xSize + xHalf,
            coor.yDbl * ySize - yHalf,
            coor.zDbl * -zSize + zHalf);
    }

    /**
     * Splits a transform into 12 values, in the layout recreateTransform reads: translation,
     * rotation in degrees, scale, skew. Translation is read straight from column 3, rotations from
     * atan and the rest by solving the remaining equations, and any exception gives null.
     */
    public double[] calculateParameters(double[][] matTemp) {
        double[] decomposedParams = new double[12]; // Array to hold all of the decomposed parameter values
        try {
            // Calculate translation parameters
            double xTrans = validateNum(matTemp[0][3]);
            double yTrans = validateNum(matTemp[1][3]);
            double zTrans = validateNum(matTemp[2][3]);

            // Calculate rotation parameters
            double xRot = validateNum(Math.atan(matTemp[2][1] / matTemp[2][2]));
            // xRot above comes from atan, so it lies strictly between −90 and 90 degrees; an
            // infinite or NaN ratio becomes 0.
            double yRot = 0;
            // sin(x) is zero when x is zero, so use cos(x) instead
            if(xRot == 0.0) {
                yRot = validateNum(Math.atan(-1.0 * Math.cos(xRot) * (matTemp[2][0] / matTemp[2][2])));
            } else {
                yRot = validateNum(Math.atan(-1.0 * Math.sin(xRot) * (matTemp[2][0] / matTemp[2][1])));
            }
            // Avoid dividing by tan(0) below
            if(yRot == 0.0) {
                // Later terms divide by tan(yRot), so a zero angle is moved to EPSILON (1e−5
                // radians) and set back to zero before output.
                yRot = EPSILON;
            }

            // Calculate scale parameters
            double zScale = validateScale(matTemp[2][2] / (Math.cos(yRot) * Math.cos(xRot)));
            // K1 to K6 form two equations in cos(zRot) and sin(zRot) from row 1; their ratio gives
            // zRot and then yScale.
            double tempK1 = Math.cos(xRot);
            double tempK2 = (Math.sin(xRot) * Math.sin(yRot) + Math.sin(xRot) * (Math.cos(yRot) / Math.tan(yRot)));
            double tempK3 = (matTemp[1][0] * (Math.sin(xRot) / Math.tan(yRot)) + matTemp[1][1]);
            double tempK4 = -1 * Math.sin(xRot);
            double tempK5 = (Math.cos(xRot) * Math.sin(yRot) + Math.cos(xRot) * (Math.cos(yRot) / Math.tan(yRot)));
            double tempK6 = (matTemp[1][0] * (Math.cos(xRot) / Math.tan(yRot)) + matTemp[1][2]);
            double zRot = validateNum(Math.atan((tempK1 * tempK6 - tempK3 * tempK4) / (tempK3 * tempK5 - tempK2 * tempK6)));
            double yScale = validateScale(tempK3 / (Math.cos(zRot) * tempK1 + Math.sin(zRot) * tempK2));

            // Calculate skew parameters
            double xSkew = validateNum((yScale * Math.sin(zRot) * Math.cos(yRot) - matTemp[1][0]) / (zScale * Math.sin(yRot)));
            double ySkew = 0;
            double zSkew = 0;

            // Solve the remaining linear system for the ySkew and zSkew parameters
            double tempM1 = Math.cos(yRot) * Math.cos(zRot);
            double tempM2 = yScale * Math.cos(yRot) * Math.sin(zRot);
            double tempM3 = -1 * zScale * Math.sin(yRot);
            double tempM4 = Math.sin(xRot) * Math.sin(yRot) * Math.cos(zRot) - Math.cos(xRot) * Math.sin(zRot);
            double tempM5 = Math.sin(xRot) * Math.sin(yRot) * Math.sin(zRot) + Math.cos(xRot) * Math.cos(zRot);
            double tempM6 = zScale * Math.sin(xRot) * Math.cos(yRot);
            double tempM7 = Math.cos(xRot) * Math.sin(yRot) * Math.cos(zRot) + Math.sin(xRot) * Math.sin(zRot);
            double tempM8 = Math.cos(xRot) * Math.sin(yRot) * Math.sin(zRot) - Math.sin(xRot) * Math.cos(zRot);
            double tempM9 = zScale * Math.cos(xRot) * Math.cos(yRot);
            // Row 0 is treated as m00 = M1·xScale + M2·zSkew + M3·ySkew, with M4–M6 and M7–M9
            // giving matching equations for m01 and m02; the N terms remove xScale, leaving two
            // equations in ySkew and zSkew.
            double tempN1 = tempM2 * tempM4 - tempM1 * tempM5;
            double tempN2 = tempM3 * tempM4 - tempM1 * tempM6;
            double tempN3 = tempM4 * matTemp[0][0] - tempM1 * matTemp[0][1];
            double tempN4 = tempM2 * tempM7 - tempM1 * tempM8;
            double tempN5 = tempM3 * tempM7 - tempM1 * tempM9;
            double tempN6 = tempM7 * matTemp[0][0] - tempM1 * matTemp[0][2];

            // Cramer's rule on that 2×2 system; a zero determinant gives infinity or NaN, which
            // validateNum turns into 0.
            ySkew = validateNum((tempN4 * tempN3 - tempN6 * tempN1) / (tempN2 * tempN4 - tempN1 * tempN5));
            zSkew = validateNum((tempN3 * tempN5 - tempN2 * tempN6) / (tempN1 * tempN5 - tempN2 * tempN4));
            // Calculate the scale parameter for the x-axis
            double xScale = validateScale((matTemp[0][0] - zSkew * tempM2 - ySkew * tempM3) / tempM1);

            // Only an exact EPSILON is set back to zero, so the nudge from above never reaches the
            // output.
            if(yRot == EPSILON) {
                yRot = 0.0;
            }
            xRot = xRot * (180.0 / Math.PI);
            yRot = yRot * (180.0 / Math.PI);
            zRot = zRot * (180.0 / Math.PI);

            // Store the parameters, converting very small values (round off errors) to zero
            decomposedParams[0] = validateZero(xTrans);
            // Values below 1e−5 in size become zero, including translations.
            decomposedParams[1] = validateZero(yTrans);
            decomposedParams[2] = validateZero(zTrans);
            decomposedParams[3] = validateZero(xRot);
            decomposedParams[4] = validateZero(yRot);
            decomposedParams[5] = validateZero(zRot);
            // Scales are kept as computed, without the small-value zeroing.
            decomposedParams[6] = xScale;
            decomposedParams[7] = yScale;
            decomposedParams[8] = zScale;
            decomposedParams[9] = validateZero(xSkew);
            decomposedParams[10] = validateZero(ySkew);
            decomposedParams[11] = validateZero(zSkew);
        } catch(Exception ex) {
            // Prints the message and returns null instead of a partial result.
            System.err.println(ex.getMessage());
            decomposedParams = null;
        }
        return decomposedParams;
    }

    /**
     * Maps infinite and NaN scales to 1, the neutral scale.
     */
    private double validateScale(double num) {
        if(Double.isInfinite(num)) {
            return 1.0;
        } else if(Double.isNaN(num)) {
            return 1.0;
        } else {
            return num;
        }
    }

    /**
     * Treats anything with magnitude under 1e−5 as zero: 4e−6 becomes 0, and 2e−5 is kept.
     */
    private double validateZero(double num) {
        if(Math.abs(num) < EPSILON) {
            return 0.0;
        } else {
            return num;
        }
    }

    public boolean isPickDirty() {
        return pickDirty;
    }

    public void setPickDirty(boolean pickDirty) {
        this.pickDirty = pickDirty;
    }

    /**
     * Returns the live committed view, so writing into it changes what apply(gl) renders.
     */
    public double[] getViewTransform() {
        return mouseRotLast;
    }

    /**
     * Keeps the given array itself, which needs at least 16 entries; later rotations and commits
     * write into it.
     */
    public void setViewTransform(double[] xform) {
        mouseRotLast = xform;
    }
}
