/*
 * Records a video of the projection view by stepping it through its frames and capturing each one
 * as an image. animate locks navigation and painting on the slice viewer, resets the frame index
 * and runs doAnimate on a new thread; animateSilently runs doAnimate on the calling thread
 * instead. doAnimate captures on the Swing event thread, then restores the viewer and hands the
 * captured frames to stop or stopSilently.
 */
package edu.garsalio.ric.mango.viewerprojection.dialogs.cine;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.dialogs.cine.AbstractCine;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerprojection.ProjectionViewer;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class CineProjection extends AbstractCine {
    private final ProjectionViewer projection;
    
    private static final long serialVersionUID = 1L;

    public CineProjection(SliceViewer viewer, VideoCaptureManager videoCaptureManager) {
        this(viewer, videoCaptureManager, false);
    }

    public CineProjection(SliceViewer viewer, VideoCaptureManager videoCaptureManager, boolean silent) {
        super(viewer, videoCaptureManager, silent);
        projection = viewer.getProjection().getProjectionView();
    }

    public void animate() {
        viewer.setNavigationDisabled(true);
        viewer.setStopPaintingState(true);
        projection.resetFrameIndex();
        storeRecordingParameters();
        recordButton.setEnabled(false);
        recordButton.setText("Animating");
        // doAnimate blocks in SwingUtilities.invokeAndWait, which throws an Error when called on
        // the event thread. The work therefore runs on its own thread, and the event thread stays
        // free to run each capture.
        Thread workThread = new Thread(new Runnable() {
            public void run() {
                doAnimate();                
            }
        });
        workThread.start();
    }

    private void doAnimate() {
        final Vector<BufferedImage> frames = new Vector<BufferedImage>();
        // The frame count is doubled, so 36 frames gives 72 captures and a progress range of 0 to
        // 72.
        final int numFrames = projection.getNumFrames() * 2;
        final ProgressMeter progressBar = viewer.makeProgressMeter();
        progressBar.setDescription("Recording Animation");
        progressBar.start(0, 0, numFrames);
        for(int ctr = 0; ctr < numFrames; ctr++){
            final int index = ctr;
            try {
                // Capture, progress update and frame advance run together on the event thread.
                // invokeAndWait holds the loop until they finish, so images are appended in frame
                // order.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        frames.add(projection.captureImage(true));
                        progressBar.setValue(index);
                        projection.incrementFrameIndex();
                    }
                });
            } catch (InterruptedException ex) {
                // A failed or interrupted step is logged and the loop goes on, so the list can end
                // with fewer than numFrames images.
                AppLogger.error(ex);
            } catch (InvocationTargetException ex) {
                AppLogger.error(ex);
            }

        }

        // silent mode: restore the viewer on the event thread and wait for it before finishing

        if(isSilent()){
            try{
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        progressBar.setValue(progressBar.getMax());
                        projection.resetFrameIndex();
                        viewer.setStopPaintingState(false);
                        viewer.setNavigationDisabled(false);
                        viewer.updateViewer();
                    }
                });
            } catch (InterruptedException ex) {
                AppLogger.error(ex);
            } catch (InvocationTargetException ex) {
                AppLogger.error(ex);
            }

            // Runs on the working thread, and only after the viewer has been restored.
            stopSilently(frames);

        } else {

            // otherwise restore the viewer and finish later on the event thread

            SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                public void run() {
                    progressBar.setValue(progressBar.getMax());
                    projection.resetFrameIndex();
                    viewer.setStopPaintingState(false);
                    viewer.setNavigationDisabled(false);
                    viewer.updateViewer();

                    if(isSilent()){
                        stopSilently(frames);
                    } else {
                        stop(frames);
                    }

                }
            });
        }
    }

    /**
     * Returns 1 whether or not isAnimate is set, so recorded frame timing is left unscaled.
     */
    public double getFrameRateAdjuster(boolean isAnimate) {
        return 1d;
    }

    public void updateLabels() {
        autoSlicesLabel.setText("projection view");
        recorderLabel.setText("Record projection view ");
        infoLabel.setText("<html><center>Creates a video of the projection view either as an automated<br>" +
                "animation or a freeform recording.</center></html>");
    }

    /**
     * Unlike animate, this neither resets the frame index nor stores the recording parameters. It
     * blocks the caller while frames are captured, so it must not be called on the event thread.
     */
    @Override
    public void animateSilently() {
        viewer.setNavigationDisabled(true);
        viewer.setStopPaintingState(true);
        doAnimate();        
    }

    @Override
    public Recordable getRecordable() {
        return projection;
    }
}
