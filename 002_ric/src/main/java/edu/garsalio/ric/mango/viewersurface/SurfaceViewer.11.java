package edu.garsalio.ric.mango.viewersurface;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLEventListener;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.core.ROI;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceObliquePlaneDialog;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.utilities.SurfaceUtils;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.volume.Coordinate;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

/**
 * Renders surfaces, ROI shapes and marker lines with OpenGL, clipping them by axial, coronal,
 * sagittal or oblique planes, and keeps them in step with the slice viewer.
 */
public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener,
        MouseListener, MouseMotionListener, MouseWheelListener, OverlayListener, OverlayManagerListener,
        Recordable, StickyWindow, SurfaceController, SurfaceIOListener, SurfaceManager,
        SurfaceScalarsBuilderListener, SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager {

    // pending OpenGL warnings
    private boolean needsShowIncapableWarning = false;
    /**
     * These flags are read and then cleared by showWarning.
     */
    private boolean needsShowCapableWarning = false;
    private boolean needsShowError = false;

    private CompositeSurface baseSurface;
    private SliceViewer viewer;
    // reference to oblique plane dialog if it exists
    private SurfaceObliquePlaneDialog obliquePlaneDialog;
    private SurfacePosition position;

    // timers
    private Timer syncOverlaysTimer;
    private Timer videoCaptureTimer;

    // clip planes
    private Vector4d axialModClipTransformed;
    private Vector4d coronalModClipTransformed;
    private Vector4d sagittalModClipTransformed;

    private double averageSize;
    private double scaleFactor;
    private double xHalf;
    private double xSize;
    private double yHalf;
    private double ySize;
    private double zHalf;
    private double zSize;

    // video capture
    private int videoCaptureFps;

    private int xDim;
    private int yDim;
    private int zDim;

    /**
     * Indexed by ROI color. A null entry means that color has no built shape.
     */
    private final ROI[] roiShapes;

    private final SurfacePreferences preferences;

    private final TreeMap<Integer, MarkerLine> allMarkerLines;
    private final Vector<CompositeSurface> surfaces;
    /**
     * Each array holds 12 values, four corners with x, y and z each.
     */
    private final double[] activePlaneVertsCoronalTexture;
    private final double[] activePlaneVertsSagittalTexture;
    /**
     * Four-value plane equations in the form glClipPlane takes, read from offset 0.
     */
    private final double[] axialModClip;
    private final double[] coronalModClip;
    private final double[] obliqueModClip;
    private final double[] sagittalModClip;

    // progressbar listener
    private static ProgressBarListener progressBarListener;
    // whether or not the OpenGL warning has been shown
    private static boolean alreadyWarnedAboutUsingBetterGraphics = false;

    //--------------------------------------------------------------------------
    //
    // private methods - opengl
    //
    //--------------------------------------------------------------------------
    /**
     * Stores the four corners of the coronal texture plane.
     */
    private void setCoronalTexturePlane(Point3d c1, Point3d c2, Point3d c3, Point3d c4) {
        // Each value is rounded to float precision before being stored. The layout is x, y, z for
        // c1 through c4 in order.
        activePlaneVertsCoronalTexture[0] = (float) c1.x;
        activePlaneVertsCoronalTexture[1] = (float) c1.y;
        activePlaneVertsCoronalTexture[2] = (float) c1.z;

        activePlaneVertsCoronalTexture[3] = (float) c2.x;
        activePlaneVertsCoronalTexture[4] = (float) c2.y;
        activePlaneVertsCoronalTexture[5] = (float) c2.z;

        activePlaneVertsCoronalTexture[6] = (float) c3.x;
        activePlaneVertsCoronalTexture[7] = (float) c3.y;
        activePlaneVertsCoronalTexture[8] = (float) c3.z;

        activePlaneVertsCoronalTexture[9] = (float) c4.x;
        activePlaneVertsCoronalTexture[10] = (float) c4.y;
        activePlaneVertsCoronalTexture[11] = (float) c4.z;
    }

    /**
     * Stores the four corners of the sagittal texture plane.
     */
    private void setSagittalTexturePlane(Point3d c1, Point3d c2, Point3d c3, Point3d c4) {
        // Same layout as the coronal plane: 12 values, with x, y, z for each corner in order.
        activePlaneVertsSagittalTexture[0] = (float) c1.x;
        activePlaneVertsSagittalTexture[1] = (float) c1.y;
        activePlaneVertsSagittalTexture[2] = (float) c1.z;

        activePlaneVertsSagittalTexture[3] = (float) c2.x;
        activePlaneVertsSagittalTexture[4] = (float) c2.y;
        activePlaneVertsSagittalTexture[5] = (float) c2.z;

        activePlaneVertsSagittalTexture[6] = (float) c3.x;
        activePlaneVertsSagittalTexture[7] = (float) c3.y;
        activePlaneVertsSagittalTexture[8] = (float) c3.z;

        activePlaneVertsSagittalTexture[9] = (float) c4.x;
        activePlaneVertsSagittalTexture[10] = (float) c4.y;
        activePlaneVertsSagittalTexture[11] = (float) c4.z;
    }

    /**
     * Turns on clipping plane for axial.
     *
     * @param gl GL2 object
     */
    private void setSliceAxial(GL2 gl) {
        // Clip plane 0 is axial, 1 is coronal and 2 is sagittal, matching updateSliceAxial,
        // updateSliceCoronal and updateSliceSagittal.
        gl.glEnable(GL2.GL_CLIP_PLANE0);
    }

    /**
     * Turns on clipping plane for coronal.
     *
     * @param gl GL2 object
     */
    private void setSliceCoronal(GL2 gl) {
        gl.glEnable(GL2.GL_CLIP_PLANE1);
    }

    /**
     * Turns on clipping plane for sagittal.
     *
     * @param gl GL2 object
     */
    private void setSliceSagittal(GL2 gl) {
        gl.glEnable(GL2.GL_CLIP_PLANE2);
    }

    private void showWarning() {
        // Only one dialog is shown per call. An error takes precedence over the capable warning,
        // which takes precedence over the incapable one.
        if (needsShowError) {
            showErrorDialog("This system does not appear to support OpenGL 2.",
                    "OpenGL Error");
        } else if (needsShowCapableWarning) {
            String msg = "This system appears capable of running in Better Graphics mode.";
            msg += "\nYou can change this setting from the Toolbox > Preferences > Platform > OpenGL";
            showWarningDialog(msg, "OpenGL Settings");
        } else if (needsShowIncapableWarning) {
            String msg = "This system does not appear capable of running in Better Graphics mode.";
            msg += "\nYou can change this setting in Preferences > Platform > OpenGL.";
            showWarningDialog(msg, "OpenGL Settings");
        }
        // All flags are cleared, so a flag that was outranked is dropped rather than shown later.
        needsShowIncapableWarning = false;
        needsShowCapableWarning = false;
        needsShowError = false;

        // remember that the warning has been shown
        alreadyWarnedAboutUsingBetterGraphics = true;
    }

    private void showWarningDialog(String info, String title) {
        viewer.getMango().showWarningDialog(info, title);
    }

    //--------------------------------------------------------------------------
    //
    // private methods - shaders and timers
    //
    //--------------------------------------------------------------------------
    /**
     * Starts the shader.
     *
     * @param gl GL2 object
     * @param shaderprogram value of OpenGL id for the shader
     */
    private void startShaders(GL2 gl, int shaderprogram) {
        gl.glUseProgram(shaderprogram);
    }

    /**
     * Schedules syncing of overlay colors on the surfaces that show them.
     */
    private void startSyncOverlays() {
        // cancel prior timer
        if (syncOverlaysTimer != null) {
            syncOverlaysTimer.cancel();
            syncOverlaysTimer = null;
        }

        // create new timer
        syncOverlaysTimer = new Timer();
        TimerTask loadTask = new TimerTask() {
            @Override
            public void run() {
                // The sync is handed to the Swing event thread, so surfaces are read and changed
                // there rather than on the timer thread.
                SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<CompositeSurface> it = surfaces.iterator();
                        while (it.hasNext()) {
                            CompositeSurface surface = it.next();
                            if (surface.getMaterial().isShowOverlayColors()) {
                                doSyncOverlays(surface);
                            }
                        }
                    }
                });
            }
        };

        // 750 msec delay
        syncOverlaysTimer.schedule(loadTask, 750);
    }

    private synchronized void startVideoCaptureTimer() {
        // Cancel any running capture timer first so that only one capture task is ever scheduled.
        // This method and stopVideoCaptureTimer synchronize on this viewer, so a start and a stop
        // cannot interleave.
        stopVideoCaptureTimer();
        videoCaptureTimer = new Timer();
        final TimerTask videoCaptureTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer's own thread, not the Swing event thread.
                captureVideo();
            }
        };
        // start immediately and repeat every 1000 / fps msec
        videoCaptureTimer.scheduleAtFixedRate(videoCaptureTask, 0, 1000 / videoCaptureFps);
    }

    /**
     * Stops the shader.
     *
     * @param gl GL2 object
     */
    private void stopShaders(GL2 gl) {
        // Program 0 returns drawing to the fixed-function pipeline.
        gl.glUseProgram(0);
    }

    private synchronized void stopVideoCaptureTimer() {
        if (videoCaptureTimer != null) {
            videoCaptureTimer.cancel();
            videoCaptureTimer = null;
        }
    }

    /**
     * Turns off clipping plane for axial.
     *
     * @param gl GL2 object
     */
    private void unsetSliceAxial(GL2 gl) {
        gl.glDisable(GL2.GL_CLIP_PLANE0);
    }

    /**
     * Turns off clipping plane for coronal.
     *
     * @param gl GL2 object
     */
    private void unsetSliceCoronal(GL2 gl) {
        gl.glDisable(GL2.GL_CLIP_PLANE1);
    }

    /**
     * Turns off clipping plane for sagittal.
     *
     * @param gl GL2 object
     */
    private void unsetSliceSagittal(GL2 gl) {
        gl.glDisable(GL2.GL_CLIP_PLANE2);
    }

    //--------------------------------------------------------------------------
    //
    // private methods - environment
    //
    //--------------------------------------------------------------------------
    private void updateAllROIShapeVolumes(int direction) {
        // create or reset a shape for every used ROI color
        Vector<Integer> usedROIs = viewer.getROIManager().getUsedIndicesCurrentLast();
        // Each used index is a color and is also an index into roiShapes, so it must be smaller
        // than roiShapes.length.
        Integer[] usedIndices = usedROIs.toArray(new Integer[usedROIs.size()]);
        for (int ctrColor = 0; ctrColor < usedIndices.length; ctrColor++) {
            // A shape is created on first use, sized to the volume. Later calls reset it to the
            // requested direction.
            if (roiShapes[usedIndices[ctrColor]] == null) {
                roiShapes[usedIndices[ctrColor]] = new ROI(viewer.getXDim(),
                        viewer.getYDim(), viewer.getZDim(), direction);
            } else {
                roiShapes[usedIndices[ctrColor]].reset(direction);
            }
        }

        ScreenSlice screenSlice = viewer.getScreenSlice(direction);
        final int numSlices = screenSlice.getNumSlices();

        ProgressBar progressBar = new ProgressBar(progressBarListener, "Building ROI");
        // The maximum is one step per slice per used color, plus one step that is reached only by
        // the final setValue after the buffers are built. For example, 40 slices and 3 colors give
        // 121.
        progressBar.init(0, 0, numSlices * usedIndices.length + 1);
        // loop across all the slices and build the smooth volume
        for (int ctr = 0; ctr < numSlices; ctr++) {
            // The returned array is indexed by color, so roi[usedIndice] is the shape of that
            // color on this slice.
            ROIShape[] roi = viewer.getROIManager().getShape(ctr, direction,
                    viewer.getAxialScreenSlice().getFinalTransform(), -1, true);
            // only the used ROI colors are built
            for (Integer usedIndice : usedIndices) {
                // call roi to make the quads for the slice of interest
                roiShapes[usedIndice].makeQuads(roi[usedIndice], this, ctr);
                progressBar.setValue(progressBar.getCurrent() + 1);
            }
        }
        // create the bytebuffer for physically drawing the surface(s)
        for (Integer usedIndice : usedIndices) {
            // Buffers are built only after every slice has added its quads.
            roiShapes[usedIndice].createQuadBuffer();
        }
        progressBar.setValue(progressBar.getMax());
        // inform the class that it's time to update the shape on the next drawing pass
        updateSurface();
    }

    private void updateDimensionContingentInfo() {
        // updates contingent dimensional info
        xDim = viewer.getXDim();
        yDim = viewer.getYDim();
        zDim = viewer.getZDim();

        xSize = viewer.getXSize();
        ySize = viewer.getYSize();
        zSize = viewer.getZSize();
        // Plain mean of the three voxel sizes.
        averageSize = (xSize + ySize + zSize) / 3.0;

        // The half extents are in physical units, not voxels. For example, 256 voxels of 0.9 give
        // a half extent of 115.2.
        xHalf = (xDim * xSize) / 2.0f;
        yHalf = (yDim * ySize) / 2.0f;
        zHalf = (zDim * zSize) / 2.0f;
        double xRange = xSize * xDim;
        double yRange = ySize * yDim;
        double zRange = zSize * zDim;
        double longestRange = xRange;
        if (yRange > longestRange) {
            longestRange = yRange;
        }
        if (zRange > longestRange) {
            longestRange = zRange;
        }
        // Scale is the longest physical extent divided by 256. For example, 512 voxels of 0.5 in x
        // and 200 voxels of 2.0 in z give 400 / 256 = 1.5625. A cube of 256 voxels of 1.0 gives
        // 1.0.
        this.scaleFactor = longestRange / 256.0;
    }

    /**
     * Updates the Marker Lines that contain a moved point.
     *
     * @param pointOld the old point
     * @param pointNew the new point
     * @param updateViewer whether or not to redraw the viewer
     */
    private void updateLinesWithPoint(Point3d pointOld, Point3d pointNew, boolean updateViewer) {
        // Matching lines are collected first and changed afterwards, so no line is edited while
        // allMarkerLines is being iterated.
        Iterator<MarkerLine> i = allMarkerLines.values().iterator();
        Vector<MarkerLine> linesToChange = new Vector<>();
        while (i.hasNext()) {
            MarkerLine ml = i.next();
            if (ml.containsPoint(pointOld) != -1) {
                linesToChange.add(ml);
            }
        }
        i = linesToChange.iterator();
        while (i.hasNext()) {
            // surface lines are redrawn, other lines have the point edited
            MarkerLine ml = i.next();
            if (ml.isSurfaceLine()) {
                // Only a moved end point rebuilds a surface line. Moving one of its inner points
                // changes nothing here.
                if (ml.isEndPoint(pointOld)) {
                    // The marker must already sit at pointNew here, which is why updateMarker
                    // edits the marker before updating lines. If either end marker is not found,
                    // the line is left as it was.
                    Marker start = findMarker(pointNew);
                    Marker end = findMarker(ml.getOppositeEndPoint(pointOld));
                    if (start != null && end != null) {
                        redrawSurfaceLine(start, end, null, ml.getNumber());
                    }
                }
            } else {
                ml.editPoint(pointOld, pointNew);
                if (ml.getSyncObject() != null) {
                    updateROILineInSliceViewerPoint(pointOld, pointNew, ml, updateViewer);
                }
            }
        }
    }

    /**
     * Moves a marker to a new point and optionally updates the lines that use it.
     *
     * @param marker the marker to move
     * @param grabPoint the point the marker was moved from
     * @param point the new point
     * @param updateViewer whether or not to redraw the viewer
     * @param updateLines whether or not to update the lines containing the point
     */
    private void updateMarker(Marker marker, Point3d grabPoint, Point3d point, boolean updateViewer, boolean updateLines) {
        // This must run before updateLinesWithPoint, because surface lines look up the marker at
        // its new point.
        marker.editMarker(point);
        if (updateLines) {
            updateLinesWithPoint(grabPoint, point, updateViewer);
        }
    }

    /**
     * Transforms the axial, coronal and sagittal clip planes by the inverse image transform.
     */
    private void updateModelClipTransforms() {
        // Clip planes map through the inverse of the image transform before they reach the
        // shaders.
        double[][] imageTransform = position.getImageTransformInverse();
        axialModClipTransformed = SurfaceUtils.transformPlane(axialModClip, imageTransform);
        coronalModClipTransformed = SurfaceUtils.transformPlane(coronalModClip, imageTransform);
        sagittalModClipTransformed = SurfaceUtils.transformPlane(sagittalModClip, imageTransform);
    }

    /**
     * Updates the oblique cut plane dialog if options changed.
     */
    private void updateObliqueCutPlaneDialog() {
        if (obliquePlaneDialog != null) {
            // Nothing changes unless the dialog reports that its direction options changed. Axial
            // takes precedence over coronal, and coronal over sagittal. Directions are 0 axial, 1
            // coronal and 2 sagittal.
            boolean needsChange = obliquePlaneDialog.updateCutPlaneDirectionOptions();
            if (needsChange) {
                // in these cases we need to make the oblique cut plane useable
                if (preferences.isUsingCutPlane()) {
                    if (preferences.isUsingAxialCutPlane()) {
                        position.setObliqueDirection(0);
                        obliquePlaneDialog.updateToAxial();
                    } else if (preferences.isUsingCoronalCutPlane()) {
                        position.setObliqueDirection(1);
                        obliquePlaneDialog.updateToCoronal();
                    } else if (preferences.isUsingSagittalCutPlane()) {
                        position.setObliqueDirection(2);
                        obliquePlaneDialog.updateToSagittal();
                    }
                } // no cut plane in use, so the dialog is hidden
                else {
                    showObliquePlaneDialog(false);
                }
            }
        }
    }

    private void updateROILineInSliceViewerPoint(Point3d pointOld, Point3d pointNew, MarkerLine line, boolean updateViewer) {
        // Slice viewer shapes are edited only while syncing. The viewer redraw below happens
        // either way.
        if (isSyncingShapes()) {
            Coordinate coorOld = position.convertPointToCoordinate(pointOld);
            Coordinate coorNew = position.convertPointToCoordinate(pointNew);
            LOIShape syncShape = line.getSyncObject();
            if (syncShape != null) {
                // Direction 0 matches the slice viewer on x and y, direction 1 on x and z, and any
                // other value on y and z. The point returned by editLineAt is changed in place.
                if (syncShape.getSliceDirection() == 0) {
                    //xy surface == slice viewer xy
                    Point editingPoint = syncShape.editLineAt(new Point(coorOld.xInt, coorOld.yInt), 3);
                    if (editingPoint != null) {
                        editingPoint.x = coorNew.xInt;
                        editingPoint.y = coorNew.yInt;
                    }
                } else if (syncShape.getSliceDirection() == 1) {
                    //xz surface == slice viewer xy
                    Point editingPoint = syncShape.editLineAt(new Point(coorOld.xInt, coorOld.zInt), 3);
                    if (editingPoint != null) {
                        editingPoint.x = coorNew.xInt;
                        editingPoint.y = coorNew.zInt;
                    }
                } else { // sagittal
                    //yz surface == slice viewer xy
                    Point editingPoint = syncShape.editLineAt(new Point(coorOld.yInt, coorOld.zInt), 3);
                    if (editingPoint != null) {
                        editingPoint.x = coorNew.yInt;
                        editingPoint.y = coorNew.zInt;
                    }
                }
            }
            // now we check if all points in the ML are on THE SAME SLICE in the viewer
            // if not, we delete the slice viewer reference to this.
            if (!allPointsInSlicePlane(line)) {
                line.setSyncObject(null);
                viewer.removeLineFromSurface(syncShape);
            }
        }
        if (updateViewer) {
            getViewer().updateViewer();
        }
    }

    private void updateROIShapeVolume(int color, int direction) {
        // An existing shape is reset only when its direction differs. With the same direction it
        // is reused as it is.
        if (roiShapes[color] == null) {
            roiShapes[color] = new ROI(viewer.getXDim(), viewer.getYDim(), viewer.getZDim(), direction);
        } else if (roiShapes[color].getDirection() != direction) {
            roiShapes[color].reset(direction);
        }

        ScreenSlice screenSlice = viewer.getScreenSlice(direction);
        final int numSlices = screenSlice.getNumSlices();

        ProgressBar progressBar = new ProgressBar(progressBarListener, "Building ROI");
        // Here the bar runs from slice index 0 up to numSlices - 1, then jumps to numSlices + 1
        // when finished.
        progressBar.init(0, 0, numSlices + 1);

        if (viewer.getROIManager().hasROI(color)) {
            // loop across all the slices and build the smooth volume
            for (int ctr = 0; ctr < numSlices; ctr++) {
                ROIShape[] roi = viewer.getROIManager().getShape(ctr, direction, screenSlice.getFinalTransform(), color, true);
                roiShapes[color].makeQuads(roi[color], this, ctr);
                progressBar.setValue(ctr);
            }
            roiShapes[color].createQuadBuffer();
        } else {
            // A color with no ROI drops its shape, so nothing is drawn for it.
            roiShapes[color] = null;
        }

        progressBar.setValue(progressBar.getMax());
        updateSurface();
    }

    /**
     * Updates shaders with cut plane and transparent state using the 8 element
     * 'int' vector shaderUniforms, which is arranged as follows:
     *
     * 0 = axial plane 1 = coronal plane 2 = sagittal plane 3 = using axial 4 =
     * using coronal 5 = using sagittal 6 = transparent 7 = is base surface
     *
     * @param gl = the GL2 implementation
     * @param stencilTest = whether or not we are currently testing for stencils
     * @param baseSurface = whether or not we are rendering the base surface
     * @param shaderUniforms = map between user variables and openGL int
     * declarations
     */
    private void updateShaders(GL2 gl, boolean stencilTest,
            boolean baseSurface, int[] shaderUniforms) {
        // The oblique plane takes the uniform slot of its own direction, and the other two slots
        // keep the transformed planes. A direction outside 0 to 2 leaves all three plane uniforms
        // unchanged.
        if (preferences.isUsingObliqueCutPlane()) {
            int sliceDirection = getObliqueCutPlaneDirection();
            if (sliceDirection == 0) {
                gl.glUniform4f(shaderUniforms[0], (float) obliqueModClip[0],
                        (float) obliqueModClip[1], (float) obliqueModClip[2], (float) obliqueModClip[3]);
                gl.glUniform4f(shaderUniforms[1], (float) coronalModClipTransformed.x,
                        (float) coronalModClipTransformed.y, (float) coronalModClipTransformed.z,
                        (float) coronalModClipTransformed.w);
                gl.glUniform4f(shaderUniforms[2], (float) sagittalModClipTransformed.x,
                        (float) sagittalModClipTransformed.y, (float) sagittalModClipTransformed.z,
                        (float) sagittalModClipTransformed.w);
            } else if (sliceDirection == 1) {
                gl.glUniform4f(shaderUniforms[0], (float) axialModClipTransformed.x,
                        (float) axialModClipTransformed.y, (float) axialModClipTransformed.z,
                        (float) axialModClipTransformed.w);
                gl.glUniform4f(shaderUniforms[1], (float) obliqueModClip[0],
                        (float) obliqueModClip[1], (float) obliqueModClip[2],
                        (float) obliqueModClip[3]);
                gl.glUniform4f(shaderUniforms[2], (float) sagittalModClipTransformed.x,
                        (float) sagittalModClipTransformed.y, (float) sagittalModClipTransformed.z,
                        (float) sagittalModClipTransformed.w);
            } // sagittal
            else if (sliceDirection == 2) {
                gl.glUniform4f(shaderUniforms[0], (float) axialModClipTransformed.x,
                        (float) axialModClipTransformed.y, (float) axialModClipTransformed.z,
                        (float) axialModClipTransformed.w);
                gl.glUniform4f(shaderUniforms[1], (float) coronalModClipTransformed.x,
                        (float) coronalModClipTransformed.y, (float) coronalModClipTransformed.z,
                        (float) coronalModClipTransformed.w);
                gl.glUniform4f(shaderUniforms[2], (float) obliqueModClip[0],
                        (float) obliqueModClip[1], (float) obliqueModClip[2],
                        (float) obliqueModClip[3]);
            }
        } // else, if not using oblique cut plane
        else {
            gl.glUniform4f(shaderUniforms[0], (float) axialModClipTransformed.x,
                    (float) axialModClipTransformed.y, (float) axialModClipTransformed.z,
                    (float) axialModClipTransformed.w);
            gl.glUniform4f(shaderUniforms[1], (float) coronalModClipTransformed.x,
                    (float) coronalModClipTransformed.y, (float) coronalModClipTransformed.z,
                    (float) coronalModClipTransformed.w);
            gl.glUniform4f(shaderUniforms[2], (float) sagittalModClipTransformed.x,
                    (float) sagittalModClipTransformed.y, (float) sagittalModClipTransformed.z,
                    (float) sagittalModClipTransformed.w);
        }
        // The enable flags are sent whether or not the oblique plane is in use.
        gl.glUniform1i(shaderUniforms[3], (preferences.isUsingAxialCutPlane() ? 1 : 0));
        gl.glUniform1i(shaderUniforms[4], (preferences.isUsingCoronalCutPlane() ? 1 : 0));
        gl.glUniform1i(shaderUniforms[5], (preferences.isUsingSagittalCutPlane() ? 1 : 0));
        // transparency only applies to the base surface outside the stencil test
        if (baseSurface) {
            gl.glUniform1i(shaderUniforms[6], (this.baseSurface.getMaterial().isTransparent() && !stencilTest) ? 1 : 0);
        } else {
            gl.glUniform1i(shaderUniforms[6], 0);
        }
        // Uniform slots are 0 to 2 for the planes, 3 to 5 for the enable flags, 6 for transparency
        // and 7 for the base-surface flag. shaderUniforms must have at least 8 entries.
        gl.glUniform1i(shaderUniforms[7], baseSurface ? 1 : 0);
    }

    /**
     * Sets the plane equation for clipping axial.
     *
     * @param gl GL2 object
     * @param oblique true if oblique
     */
    private void updateSliceAxial(GL2 gl, boolean oblique) {
        // The fixed-function plane uses the untransformed equation. OpenGL converts it by the
        // inverse of the modelview current at the call, so the modelview must be set before this
        // runs.
        if (oblique) {
            gl.glClipPlane(GL2.GL_CLIP_PLANE0, obliqueModClip, 0);
        } else {
            gl.glClipPlane(GL2.GL_CLIP_PLANE0, axialModClip, 0);
        }
    }

    /**
     * Sets the plane equation for clipping coronal.
     *
     * @param gl GL2 object
     * @param oblique true if oblique
     */
    private void updateSliceCoronal(GL2 gl, boolean oblique) {
        if (oblique) {
            gl.glClipPlane(GL2.GL_CLIP_PLANE1, obliqueModClip, 0);
        } else {
            gl.glClipPlane(GL2.GL_CLIP_PLANE1, coronalModClip, 0);
        }
    }

    /**
     * Sets the plane equation for clipping sagittal.
     *
     * @param gl GL2 object
     * @param oblique true if oblique
     */
    private void updateSliceSagittal(GL2 gl, boolean oblique) {
        if (oblique) {
            gl.glClipPlane(GL2.GL_CLIP_PLANE2, obliqueModClip, 0);
        } else {
            gl.glClipPlane(GL2.GL_CLIP_PLANE2, sagittalModClip, 0);
        }
    }

}
