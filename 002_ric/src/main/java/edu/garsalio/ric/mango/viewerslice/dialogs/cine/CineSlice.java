/*
 * Records a cine video of a slice viewer's main view by stepping either through the timepoints of
 * a multi-timepoint volume or through the slices along the current direction. Each step captures
 * one image on the Swing event thread, and afterwards the starting position is restored.
 * startSilentFreeRecording does this against a command-line Manager and writes the frames itself
 * to AVI or MOV. doAnimate does it against the viewer, drives a progress meter, and hands the
 * frames to the superclass's stop or stopSilently. animate runs doAnimate on a new worker thread
 * and animateSilently on the calling thread. A slice-direction change stops any recording and
 * refreshes the labels.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.cine;

import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.dialogs.cine.AbstractCine;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.SliceDirectionListener;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Volume;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.monte.media.av.Format;
import org.monte.media.av.FormatKeys;
import org.monte.media.av.MovieWriter;
import org.monte.media.av.codec.video.VideoFormatKeys;
import org.monte.media.avi.AVIWriter;
import org.monte.media.math.Rational;
import org.monte.media.quicktime.QuickTimeWriter;

public class CineSlice extends AbstractCine implements SliceDirectionListener
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Constructor.
   * 
   * @param viewer the viewer
   * @param videoCaptureManager a <code>VideoCaptureManager</code>
   */
  public CineSlice(SliceViewer viewer, VideoCaptureManager videoCaptureManager)
  {
    this(viewer, videoCaptureManager, false);
  }
  
  /**
   * Constructor.
   * 
   * @param viewer the viewer
   * @param videoCaptureManager a <code>VideoCaptureManager</code>
   * @param silent if the UI is set to silent
   */
  public CineSlice(SliceViewer viewer, VideoCaptureManager videoCaptureManager, boolean silent)
  {
    super(viewer, videoCaptureManager, silent);
    
    viewer.addSliceDirectionListener(this);
    
    addWindowListener(
      new WindowAdapter()
      {
        @Override
        public void windowClosed(WindowEvent we)
        {
          // Unregistering here stops the viewer from calling sliceDirectionChanged on a closed
          // dialog; it is skipped while the viewer itself is shutting down.
          if(!CineSlice.this.viewer.isClosing())
          {
            CineSlice.this.viewer.removeSliceDirectionListener(CineSlice.this);
          }
        }
      });
  }
  
  /**
   * Records a video based on the parameters provided.
   * 
   * @param manager the viewer manager
   * @param fps the fps of the video
   * @param quality the quality index of the video
   * @param format the format index of the video
   * @param file the file the video should be saved to (.avi or .mov)
   * @param animate if the video should animate
   */
  public static void startSilentFreeRecording(final Manager manager, 
                                              int fps, int quality, int format, File file, boolean animate)
  {
    // .................................................................................
    // Initialize common variables
    // .................................................................................
    
    final Vector<BufferedImage> frames = new Vector<BufferedImage>();
    Volume animatingSeriesVolume;
    final boolean animatingSeries;
    int animateTotalSlices;
    int animateCurrentSlice, animateStartIndex;
    Format videoFormat;
    MovieWriter writer;
    
    // .................................................................................
    // Determine what kind of video to make
    // .................................................................................
    
    if(manager.getCurrentVolume().getSeriesLength() > 1)
    {
      // Series mode is chosen from getSeriesLength but the frame count comes from
      // getNumTimepoints. For example, a 3-timepoint volume gives 3 frames, while a single volume
      // with 120 slices in the current direction gives 120 frames.
      animatingSeries = true;
      animatingSeriesVolume = (Volume) manager.getCurrentVolume();
      animateTotalSlices = animatingSeriesVolume.getNumTimepoints();
      animateCurrentSlice = animatingSeriesVolume.getCurrentSeriesPoint();
      animateStartIndex = animateCurrentSlice;
    }
    else
    {
      animatingSeries = false;
      animatingSeriesVolume = null;
      animateTotalSlices = manager.getSliceDim(manager.getSliceDirection());
      animateCurrentSlice = manager.getSliceNumber();
      animateStartIndex = animateCurrentSlice;
    }
    
    // .................................................................................
    // Generate images of all frames and wait for completion before continuing.
    // .................................................................................
    
    for( int ctr = 0; ctr < animateTotalSlices; ctr++)
    {
      final int index = ctr;
      
      try
      {
        // invokeAndWait runs each step on the event thread and blocks until its frame is added, so
        // frames stay in step order; the calling thread therefore must not be the event thread,
        // where invokeAndWait throws an Error.
        SwingUtilities.invokeAndWait(new Runnable()
        {
          @Override
          public void run()
          {
            if(animatingSeries)
            {
              manager.setCurrentSeriesPoint(index);
            }
            else
            {
              manager.setSliceNumber(index);
            }
            
            frames.add(manager.getVideoImage());
          }
        });
      }
      catch(InterruptedException ex)
      {
        // A failed or interrupted step is only logged, so that frame is missing and the video is
        // shorter than animateTotalSlices.
        AppLogger.error(ex);
      }
      catch(InvocationTargetException ex)
      {
        AppLogger.error(ex);
      }
    }
    
    // Restore the slice to where it was
    if(animateStartIndex != -1)
    {
      if(animatingSeries)
      {
        manager.setCurrentSeriesPoint(animateStartIndex);
      }
      else
      {
        manager.setSliceNumber(animateStartIndex);
      }
    }
    
    // .................................................................................
    // Write recorded frames to file.
    // .................................................................................
    
    if(frames == null || frames.size() == 0)
    {
      return;
    }
    
    writer = null;
    
    // format and quality are indexes into the superclass's FORMATS and QUALITY tables; fps becomes
    // a whole-number rate, so 15 gives 15/1 frames per second.
    videoFormat = new Format(FormatKeys.EncodingKey, FORMATS.get(format),
                        VideoFormatKeys.DepthKey, 24,
                        VideoFormatKeys.QualityKey, QUALITY.get(quality),
                        FormatKeys.FrameRateKey, new Rational(fps, 1));
    
    try
    {
      // The container is picked from the file name's extension with a case-sensitive match, so a
      // name ending in ".AVI" falls through to the unsupported branch and is only logged.
      if(file.getName().endsWith(".avi"))
      {
        writer = new AVIWriter(file);
      }
      else if(file.getName().endsWith(".mov"))
      {
        writer = new QuickTimeWriter(file);
      }
      else
      {
        throw new UnsupportedOperationException("Only AVI and MOV containers are accepted.");
      }
      
      // Width and height are both the capture size, so the track is always square.
      videoFormat = videoFormat.prepend(FormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO,
                                        VideoFormatKeys.WidthKey, manager.getVideoCaptureSize(),
                                        VideoFormatKeys.HeightKey, manager.getVideoCaptureSize());
      writer.addTrack(videoFormat);
      // The palette comes from the first frame's color model only. Only the AVI writer takes one.
      if(writer instanceof AVIWriter)
        ((AVIWriter) writer).setPalette(0, frames.get(0).getColorModel());
      
      // Each frame is written with a duration of 1, so playback speed comes only from the frame
      // rate in videoFormat.
      for(BufferedImage frame : frames)
      {
        if(writer instanceof AVIWriter)
          ((AVIWriter) writer).write(0, frame, 1);
        else
          ((QuickTimeWriter) writer).write(0, frame, 1);
      }
    }
    catch(IOException ex)
    {
      AppLogger.error(ex);
    }
    catch(UnsupportedOperationException ex)
    {
      AppLogger.error(ex);
    }
    finally
    {
      try
      {
        // The finally block closes the writer even after a write error; writer stays null if the
        // extension check threw, so nothing is closed then.
        if(writer != null)
        {
          writer.close();
        }
      }
      catch(IOException ex)
      {
        AppLogger.error(ex);
      }
    }
    
    // .................................................................................
    // All done
    // .................................................................................
    
    frames.clear();
    
    // Clearing the list and requesting collection releases the captured images, which can be large
    // for long series.
    JVMUtilities.clearGarbage();
  }

  @Override
  public void animate()
  {
    // Navigation stays disabled so the user cannot move the view during capture; doAnimate
    // re-enables it in its final event-thread step.
    viewer.setNavigationDisabled(true);
    storeRecordingParameters();
    
    recordButton.setEnabled(false);
    recordButton.setText("Animating");
    
    // doAnimate runs on its own thread because it calls invokeAndWait, which cannot run on the
    // event thread that triggers animate.
    Thread workThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        doAnimate();
      }
    });
    workThread.start();
  }
  
  @Override
  public void animateSilently()
  {
    viewer.setNavigationDisabled(true);
    // Runs doAnimate on the calling thread, so the caller must not be the event thread.
    doAnimate();
  }

  private void doAnimate()
  {
    // .................................................................................
    // Initialize common variables
    // .................................................................................
    
    final Vector<BufferedImage> frames = new Vector<BufferedImage>();
    
    final boolean animatingSeries;
    final Volume animatingSeriesVolume;
    int animateTotalSlices;
    int animateStartIndex;
    
    // .................................................................................
    // Determine what kind of video to make
    // .................................................................................
    
    if(viewer.getCurrentScreenVolume().getVolume().getNumTimepoints() > 1)
    {
      animatingSeries = true;
      animatingSeriesVolume = viewer.getCurrentScreenVolume().getVolume();
      animateTotalSlices = animatingSeriesVolume.getNumTimepoints();
      animateStartIndex = animatingSeriesVolume.getCurrentSeriesPoint();
    }
    else
    {
      animatingSeries = false;
      animatingSeriesVolume = null;
      animateTotalSlices = viewer.getMainScreenSlice().getNumSlices();
      animateStartIndex = viewer.getMainSliceNumber();
    }
    
    // .................................................................................
    // Start progress bar
    // .................................................................................
    
    final ProgressMeter progressBar = viewer.makeProgressMeter();
    progressBar.setDescription("Recording Animation");
    // The meter spans 0 to the step count; per-step updates reach only count − 1, and the final
    // step sets it to the maximum.
    progressBar.start(0, 0, animateTotalSlices);
    
    // .................................................................................
    // Generate images of all frames and wait for completion before continuing.
    // .................................................................................
    
    for( int ctr = 0; ctr < animateTotalSlices; ctr++)
    {
      final int index = ctr;
      
      try
      {
        SwingUtilities.invokeAndWait(new Runnable()
        {
          @Override
          public void run()
          {
            if(animatingSeries)
            {
              viewer.setCurrentTimepoint(index, animatingSeriesVolume);
            }
            else
            {
              viewer.setMainSliceNumber(index);
            }
            
            frames.add(viewer.getMainScreenSlice().getVideoImage());
            
            progressBar.setValue(index);
          }
        });
      }
      catch(InterruptedException ex)
      {
        AppLogger.error(ex);
      }
      catch(InvocationTargetException ex)
      {
        AppLogger.error(ex);
      }
    }
    
    // Restore the slice to where it was in the viewer
    if(animateStartIndex != -1)
    {
      if(animatingSeries)
      {
        viewer.setCurrentTimepoint(animateStartIndex, animatingSeriesVolume);
      }
      else
      {
        viewer.setMainSliceNumber(animateStartIndex);
      }
    }
    
    // .................................................................................
    // Stop progress bar and kick off the video generation if in the GUI
    // Kick it off in the same thread if it's running as a script.
    // .................................................................................
    
    if(isSilent())
    {
      try
      {
        SwingUtilities.invokeAndWait(new Runnable()
        {
          @Override
          public void run()
          {
            progressBar.setValue(progressBar.getMax());
            viewer.setNavigationDisabled(false);
            viewer.updateViewer();
          }
        });
      }
      catch(InterruptedException ex)
      {
        AppLogger.error(ex);
      }
      catch(InvocationTargetException ex)
      {
        AppLogger.error(ex);
      }
      
      stopSilently(frames);
    }
    else
    {
      SwingWidgetUtilities.invokeLaterSafely(new Runnable()
      {
        @Override
        public void run()
        { 
          progressBar.setValue(progressBar.getMax());
          viewer.setNavigationDisabled(false);
          viewer.updateViewer();
          
          // isSilent is read again when the queued task runs, so the choice between stop and
          // stopSilently follows the state at that time.
          if(isSilent())
          {
            stopSilently(frames);
          }
          else
          {
            stop(frames);
          }
        }
      });
    }
  }

  @Override
  public void updateLabels()
  {
    // The capture source is reset to the current main slice, so after a direction change frames
    // come from the new view.
    setVideoCaptureManager(viewer.getMainScreenSlice());
    
    String dir = DIR_LABELS.get(viewer.getMainSliceDirection());
    
    if(viewer.getCurrentScreenVolume().getVolume().getNumTimepoints() > 1)
    {
      int numSeriesPoints = viewer.getCurrentScreenVolume().getVolume().getNumTimepoints();
      // For example, 10 timepoints give "10 series points of the <dir> slice", where <dir> comes
      // from DIR_LABELS for the main slice direction.
      autoSlicesLabel.setText(numSeriesPoints + " series points of the " + dir + " slice");
    }
    else
    {
      int numSlices = viewer.getMainScreenSlice().getNumSlices();
      autoSlicesLabel.setText(numSlices + " " + dir + " slices");
    }
    
    recorderLabel.setText("Record " + dir + " view ");
    infoLabel.setText("<html><center>Creates a video of the main view either as an automated<br>animation or a " +
    		"freeform recording.</center></html>");
  }

  @Override
  public double getFrameRateAdjuster(boolean isAnimate)
  {
    // No frame-rate scaling is applied for either animated or free recording.
    return 1.0;
  }
  
  @Override
  public void sliceDirectionChanged(int sliceDirection)
  {
    // A recording in progress is stopped first, because the view being captured changes with the
    // direction.
    if(isRecording())
    {
      stop();
    }
    
    updateLabels();
  }
  
  @Override
  public Recordable getRecordable()
  {
    // The viewer itself is what scripts record against.
    return viewer;
  }
}
