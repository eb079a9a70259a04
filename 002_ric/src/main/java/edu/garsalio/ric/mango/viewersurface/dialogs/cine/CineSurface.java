/*
 * Records a surface-view cine as 360 frames, rotating the renderer's position once per frame.
 * animate locks the viewer, stores the recording parameters, disables the record button and runs
 * doAnimate on a new thread. animateSilently does the same locking but runs doAnimate on the
 * calling thread. doAnimate fills a vector with captured images and then, on the Swing event
 * thread, clears the animating flag, re-enables painting and navigation and refreshes the viewer.
 * It then passes the frames to stopSilently or stop. The renderer is read from the viewer once, at
 * construction, and is also what getRecordable returns.
 */
package edu.garsalio.ric.mango.viewersurface.dialogs.cine;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.dialogs.cine.AbstractCine;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * 
 * @see AbstractCine
 * @see SurfaceViewer
 */
public class CineSurface extends AbstractCine {
    /**
     * Fixed at construction; doAnimate captures from it and rotates it, and getRecordable exposes
     * it.
     */
    private final SurfaceViewer renderer;
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs this with the specified viewer and video capture manager, not silent.
     * 
     * @param viewer
     * @param videoCaptureManager
     */
    public CineSurface(SliceViewer viewer, VideoCaptureManager videoCaptureManager) {
        this(viewer, videoCaptureManager, false);
    }
    
    /**
     * Constructs this with the specified viewer, video capture manager and silent flag,
     * and takes the surface renderer from the viewer.
     * 
     * @param viewer
     * @param videoCaptureManager
     * @param silent
     */
    public CineSurface(SliceViewer viewer, VideoCaptureManager videoCaptureManager, 
            boolean silent) {
        super(viewer, videoCaptureManager, silent);
        this.renderer = viewer.getSurfaceRender();
    }

    /**
     * Navigation and painting are switched off before the thread starts, so user input and
     * repaints cannot change the view mid-capture; doAnimate turns both back on when it finishes.
     */
    @Override
    public void animate() {
        viewer.setNavigationDisabled(true);
        viewer.setStopPaintingState(true);
        storeRecordingParameters();
        recordButton.setEnabled(false);
        recordButton.setText("Animating");
        // The 360 captures run off the calling thread; the wrap-up in doAnimate hands all UI
        // changes back to the Swing event thread.
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doAnimate();
            }
        });
        workThread.start();
    }
    
    @Override
    public Recordable getRecordable() {
        return this.renderer;
    }
    
    /**
     * Called by the animate work thread to animate. See {@link #animate()}.
     * <p>
     * Also called directly from {@link #animateSilently()}.
     */
    private void doAnimate() {
        final Vector<BufferedImage> frames = new Vector<>();
        final ProgressMeter progressBar = viewer.makeProgressMeter();
        progressBar.setDescription("Recording Animation");
        // The loop sets values only up to 359, so the wrap-up sets the meter to getMax to show it
        // as complete.
        progressBar.start(0, 0, 360);
        renderer.setAnimating(true);
        viewer.updateSurfaceTextures(true);
        //*** Main 360 degree angle animation loop ***
        for (int ctr = 0; ctr < 360; ctr++) {
            // The image is taken before each rotateX call, so frame 0 shows the starting position
            // and exactly 360 frames are collected.
            frames.add(renderer.captureImage());
            renderer.getPosition().rotateX();
            progressBar.setValue(ctr);
        }
        // Silent path: invokeAndWait blocks until the viewer is restored and then calls
        // stopSilently on this thread. invokeAndWait throws an Error when called on the event
        // dispatch thread, so animateSilently must be called from another thread.
        if (isSilent()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setValue(progressBar.getMax());
                        renderer.setAnimating(false);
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
            stopSilently(frames);
        } else {
            // Non-silent path: restoring the viewer and calling stop both happen later on the
            // event thread, so this method returns before the frames are handed on.
            SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                @Override
                public void run() {
                    progressBar.setValue(progressBar.getMax());
                    renderer.setAnimating(false);
                    viewer.setStopPaintingState(false);
                    viewer.setNavigationDisabled(false);
                    viewer.updateViewer();
                    if (isSilent()) {
                        stopSilently(frames);
                    } else {
                        stop(frames);
                    }
                }
            });
        }
    }

    @Override
    public void updateLabels() {
        autoSlicesLabel.setText("surface view");
        recorderLabel.setText("Record surface view ");
        infoLabel.setText("<html><center>Creates a video of the surface view either as an automated<br>" +
                "animation or a freeform recording.</center></html>");
    }
    
    /**
     * When video capture ends, the no-argument stop is called and no captured frames are passed.
     */
    @Override
    public void videoCaptureEnded() {
        stop();
    }
    
    /**
     * Returns 2 for the automated animation and 1 for freeform recording.
     */
    @Override
    public double getFrameRateAdjuster(boolean isAnimate) {
        return isAnimate ? 2 : 1;
    }
    
    @Override
    public void animateSilently() {
        viewer.setNavigationDisabled(true);
        viewer.setStopPaintingState(true);
        doAnimate();
    }
}
