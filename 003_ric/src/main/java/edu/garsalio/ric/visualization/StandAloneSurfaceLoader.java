/*
 * Loads a surface file into a surface viewer on a background thread, and builds framed viewers for
 * such renderers. The first data entry in the file supplies the view transforms, the viewer's
 * dimensions and the main surface, and each later entry is added as an extra shape on the same
 * renderer. Problems with the file's contents are reported through the executive's dialogs, while
 * exceptions are only printed, and the progress bar is driven to its maximum at the end.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.MangoExecutive;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.ToolBoxAssociated;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.Vector;

import javax.media.j3d.J3DBuffer;

/**
 * Loads surface files into stand-alone surface viewers, separate from the
 * MangoExecutive class.
 */
public class StandAloneSurfaceLoader {
    /**
     * The renderer and progress bar are created on the calling thread, and the method returns
     * right after starting the worker, so the surface appears later.
     */
    public static void addStandAloneSurfaceViewer(final MangoExecutive mango, final File selectedFile, final MangoSurfaceViewer msv) {
        final SurfaceRender surfaceRender = new SurfaceRender(msv);
        final ProgressBar pb = new ProgressBar((ProgressBarListener)mango.getToolBox(), "");
        pb.start(0, 0, 1);

        Thread workThread = new Thread(new Runnable() {
            public void run() {
                try {
                    pb.setIndeterminateMode(true);
                    msv.setLoadedFile(selectedFile);

                    SurfaceReader sr = new SurfaceReader();
                    boolean success = sr.readFile(selectedFile, null);

                    if (success) {
                        // A successful read puts the file on the recent files list even if later
                        // checks find no points or indices.
                        mango.addToRecentFilesList(selectedFile.toURI());

                        // These stay null, and asIndices stays true, when the file yields no
                        // entries, which leads to the "no points" dialog below.
                        float[] rotation = null;
                        float[] zoom = null;
                        float[] zoomScroll = null;
                        float[] translation = null;
                        J3DBuffer allPoints = null;
                        J3DBuffer allNormals = null;
                        Vector<SurfaceOverlay> overlays = null;
                        int[] triangles = null;
                        ShapeData[] shapes = null;
                        boolean asIndices = true;
                        String name = null;

                        /* they will be returned in the order they were added */
                        SurfaceData[] data = sr.getData();

                        /* if there is data there */
                        if (data != null && data.length > 0) {

                            rotation = data[0].getRotationTransform();
                            zoom = data[0].getZoomTransform();
                            zoomScroll = data[0].getZoomScrollTransform();
                            translation = data[0].getTranslationTransform();
                            allPoints = data[0].getPointsBuffer();
                            allNormals = data[0].getNormalsBuffer();
                            overlays = data[0].getSurfaceOverlays();
                            triangles = data[0].getTriangles();
                            asIndices = data[0].isIndices();
                            shapes = data[0].getShapeData();
                            name = data[0].getName();
                            msv.setImageDimensions(data[0].getImageDims());
                            msv.setVoxelDimensions(data[0].getVoxelDims());
                            msv.setOrigin(data[0].getOrigin());
                        }

                        /* if we have points */
                        if (allPoints != null
                                && allPoints.getBuffer().limit() != 0) {

                            /* if we have no triangles */
                            if (triangles == null || triangles.length == 0) {
                                mango.showErrorDialog("Error importing file!  No indices were found in this file.", "File Error");
                            } else {
                                // Rendering libraries are prepared only once a file has both
                                // points and indices.
                                if (!mango.surfaceRenderLibrariesLoaded()) {
                                    mango.prepLibraries();
                                }

                                // Runs after the viewer has been given the image dimensions, voxel
                                // dimensions and origin from the first entry.
                                surfaceRender.updateDimensionContingentInfo();

                                // Reaching here means allPoints came from data[0], so data is
                                // non-null and can be indexed.
                                surfaceRender.setSurfaceFromFile(rotation, zoom, zoomScroll, translation, allPoints, allNormals, triangles, asIndices, overlays, data[0].getFormat());
                                surfaceRender.setShapeData(shapes);

                                // The renderer is named after the file, not after the entry's name
                                // read above.
                                surfaceRender.setName(selectedFile.getName());
                            }
                        } else {
                            mango.showErrorDialog("Error importing file!  No points were found in this file.", "File Error");
                        }

                        /*
                         * grab any subsequent shape frames (we start at index 1
                         * to go to length - 1)
                         */
                        for (int ctr = 1; data != null && ctr < data.length; ctr++) {
                            // Cleared on each pass so that, if the reader's data comes back null
                            // or empty, the checks below see no points rather than the previous
                            // entry's.
                            allPoints = null;
                            allNormals = null;
                            triangles = null;
                            name = null;
                            float[] color = null;

                            /*
                             * they will be returned in the order they were added
                             */
                            data = sr.getData();

                            /* if there is data there */
                            if (data != null && data.length > 0) {
                                // For a file with three entries the loop visits indices 1 and 2,
                                // and the shape number shown in any error message is that index.
                                allPoints = data[ctr].getPointsBuffer();
                                allNormals = data[ctr].getNormalsBuffer();
                                overlays = data[ctr].getSurfaceOverlays();
                                triangles = data[ctr].getTriangles();
                                asIndices = data[ctr].isIndices();
                                name = data[ctr].getName();
                                color = data[ctr].getColor();
                            }

                            /* if we have points */
                            if (allPoints == null) {
                                mango.showErrorDialog("Error importing file!  No points were found for shape #" + ctr + ".", "File Error");
                            } else {
                                /* if we have no triangles */
                                if (triangles == null || triangles.length == 0) {
                                    mango.showErrorDialog("Error importing file!  No indices were found for shape #" + ctr + ".", "File Error");
                                } else {
                                    // Shapes without points or indices are skipped with a dialog,
                                    // and the loop goes on to the next entry.
                                    surfaceRender.addShapeFromFile(allPoints, allNormals, triangles, name, color, asIndices, overlays);
                                }
                            }
                        }
                        /* make sure function keys are updated */
                        mango.updateAllFunctionHotKeys();
                    }
                } catch (Exception ex) {
                    // Any exception ends the load with only its message printed to standard error,
                    // and no dialog is shown.
                    System.err.println("addStandAloneSurfaceViewer(): " + ex.getMessage());
                } finally {
                    // Runs whether the load succeeded, failed or threw, so the progress bar
                    // reaches its end in every case.
                    pb.setValue(pb.getMax());
                }
            }
        });

        workThread.start();
    }

    /**
     * Create a Surface Viewer in its own frame
     */
    public static SurfaceViewerFrame makeStandAloneSurfaceFrame(MangoExecutive me, SurfaceRender render, Point startPoint, Dimension startDim) {
        SurfaceViewerFrame frame;

        // The renderer is registered with the executive before its frame is created.
        me.addMangoViewerToList(render);
        frame = new SurfaceRenderFrame(render, startPoint, startDim, render.getName());
        // The cast requires the frame to implement ToolBoxAssociated, otherwise a
        // ClassCastException is thrown here.
        me.getToolBox().associateWindow((ToolBoxAssociated) frame);

        return frame;
    }
}
