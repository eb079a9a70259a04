/*
 * Shows a stack of precomputed projection frames, held as float arrays in ProjectionData, as an
 * animated image that can be scrubbed and window/levelled with the mouse. setData stores the
 * frames and starts a timer that turns elapsed time into projectionIndex. Mouse drags, scripts or
 * the frame-step methods can also set that index. updateData maps the chosen frame through the
 * min/max window into sliceImage's pixel array and rebuilds finalTransform, and paintComponent
 * filters that image through the lookup table and draws it scaled. While video capture runs, each
 * paint stores a full-quality render in currentVideoFrame, and a second timer appends it to
 * videoFrames at the requested rate. Script actions are forwarded to the slice viewer, and
 * replayed calls are resolved against the ProjectionManager interface.
 */
package edu.garsalio.ric.mango.viewerprojection;

import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.dialogs.snapshot.Snapshot;
import edu.garsalio.ric.mango.viewerprojection.core.Projection;
import edu.garsalio.ric.mango.viewerprojection.dialogs.cine.CineProjection;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

public class ProjectionViewer extends JComponent implements Capturable, MouseListener, MouseMotionListener,
    ProjectionManager, Recordable, StickyWindow, VideoCaptureManager {

  private CineProjection cine;

  /**
   * Latest full-quality render made by paintComponent during capture; written and read under the
   * lock on this, shared with captureVideo.
   */
  private BufferedImage currentVideoFrame;
  /**
   * Cached screen-sized buffer for the scaled image; updateScreenTransform sets it to null so the
   * next paint rebuilds it at the new size.
   */
  private BufferedImage screenSliceFilteredScaled;

  private boolean capturingVideo;
  private VideoCaptureListener videoCaptureListener;
  private Timer videoCaptureTimer;
  private int videoCaptureFps;
  /**
   * The same image object is appended again on every capture tick that passes without a repaint in
   * between.
   */
  private Vector<BufferedImage> videoFrames;

  private LookupTableManager lookupTable;

  /**
   * Null until setData and after clear; paint skips drawing while null, but the drag, timer and
   * frame-count paths read it directly.
   */
  private ProjectionData data;
  private Timer timer;

  /**
   * True on odd passes through the frame list, where the frame is drawn through flipTransform.
   */
  private boolean flipping;
  private boolean sticky;
  /**
   * Chosen at each mouse press from the meta button; it decides whether the following drag adjusts
   * the window or scrubs frames.
   */
  private boolean windowMode;

  private double defaultMax;
  private double defaultMin;

  /**
   * Voxel size along the axis with the greatest physical extent, paired with longestDim, the voxel
   * count along that axis.
   */
  private double longestDimSize;

  private int longestDim;

  private int mouseX;
  private int previousMouseX;
  private int previousMouseY;
  /**
   * Last index the animation task drew; it skips redrawing while the time-derived index has not
   * moved.
   */
  private int previousProjectionIndex;
  private int projectionIndex;
  private int startAnimationIndex;
  /**
   * Index and cursor x captured at mouse press; a drag measures its offset from these, not from
   * the previous drag event.
   */
  private int startProjectionIndex;

  private long startTime;

  /**
   * Set to screenTransform, followed by flipTransform on flipped passes; it is rebuilt by
   * updateFinalTransform after each data update.
   */
  private final AffineTransform finalTransform;

  /**
   * For the Y axis this maps x to xDim - x (a left-right mirror); otherwise it maps y to yDim - y
   * (an up-down mirror).
   */
  private final AffineTransform flipTransform;
  private final AffineTransform screenTransform;
  private final BufferedImage sliceImage;

  private final BufferedImage sliceImageFiltered;
  private final ProjectionFrame frame;
  private final SliceViewer viewer;
  private final Projection options;
  private final double xSize;

  private final double ySize;

  private final int xDim;

  private final int yDim;

  /**
   * The live int array behind sliceImage, of length xDim * yDim; writing it changes the image
   * directly, and each frame must supply at least that many floats.
   */
  private final int[] rgbData;

  private static final long serialVersionUID = 1L;
  public static final int SPEED = 10; // ms per frame -- 100 fps max

  /**
   * One pass through all frames lasts about this many milliseconds, whatever the frame count.
   */
  public static final long ANIMATION_DURATION = 5000;

  public static final List<String> OPTION_QUALITY = CollectionUtilities.immutable(new String[]{"Fastest", "Fast",
      "Default", "High", "Best"});

  public ProjectionViewer(SliceViewer viewer, int xDim, int yDim,
      double xSize, double ySize, boolean isYaxis, ProjectionFrame frame) {
    this.xDim = xDim;
    this.yDim = yDim;
    this.xSize = xSize;
    this.ySize = ySize;
    this.viewer = viewer;
    this.frame = frame;

    // Must run before updateScreenTransform, which divides by longestDim and longestDimSize.
    setLongestDim();

    sliceImage = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);

    sliceImageFiltered = new BufferedImage(xDim, yDim,
        BufferedImage.TYPE_INT_ARGB);
    DataBufferInt dbi = (DataBufferInt) sliceImage.getRaster().getDataBuffer();
    rgbData = dbi.getData();

    screenTransform = new AffineTransform();
    flipTransform = new AffineTransform(isYaxis ? -1 : 1, 0, 0, isYaxis ? 1 : -1, isYaxis ? xDim : 0, isYaxis ? 0 : yDim);
    finalTransform = new AffineTransform();

    // The initial window is the slice viewer's dynamic screen range, with animation on.
    options = new Projection("Spectrum",
        viewer.getScreenVolume().getDynamicScreenMin(),
        viewer.getScreenVolume().getDynamicScreenMax(), true);
    updateColorTable(options.getColorTable());
    // The first layout uses the slice viewer's width as the side of the square drawing area.
    updateScreenTransform(viewer.getSize().width);

    addMouseListener(this);
    addMouseMotionListener(this);

  }

  /**
   * @see #captureImage(boolean)
   */
  @Override
  public BufferedImage captureImage() {
    return captureImage(false);
  }

  /**
   * Renders at component size with quality hints, drawing the unscaled filtered image through
   * finalTransform rather than reusing the cached scaled buffer. Video frames use RGB without
   * alpha, and snapshots keep ARGB.
   */
  public BufferedImage captureImage(boolean video) {
    BufferedImage bi = null;
    if (video) {
      bi = new BufferedImage(getSize().width, getSize().height,
          BufferedImage.TYPE_INT_RGB);
    } else {
      bi = new BufferedImage(getSize().width, getSize().height,
          BufferedImage.TYPE_INT_ARGB);
    }
    Graphics2D g2d = (Graphics2D) bi.getGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
        RenderingHints.VALUE_RENDER_QUALITY);
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
        RenderingHints.VALUE_DITHER_ENABLE);
    g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
        RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
        RenderingHints.VALUE_COLOR_RENDER_QUALITY);

    super.paintComponent(g2d);
    g2d.setColor(Color.BLACK);

    if (data != null) {
      lookupTable.getOp().filter(sliceImage, sliceImageFiltered);
      g2d.drawImage(sliceImageFiltered, finalTransform, null);
    }
    return bi;
  }

  /**
   * Stops the animation timer first, since its task reads data; then empties and drops the frames
   * and disposes the window. It always returns true.
   */
  public boolean clear() {
    stopAnimating();

    if (data != null) {
      data.getData().clear();
      data = null;
    }
    if (frame != null) {
      frame.setVisible(false);
      frame.dispose();
    }
    return true;
  }

  @Override
  public File getCaptureDir() {
    return viewer.getLoadedFile().getParentFile();
  }

  /**
   * Cuts at the first dot, so "scan.nii.gz" gives "scan"; a name without a dot is returned whole.
   */
  @Override
  public String getCaptureName() {
    String name = viewer.getLoadedFile().getName();
    if (name.indexOf('.') != -1) {
      name = name.substring(0, name.indexOf('.'));
    }
    return name;
  }

  public ProjectionData getData() {
    return data;
  }

  public double getDefaultMax() {
    return defaultMax;
  }

  public double getDefaultMin() {
    return defaultMin;
  }

  @Override
  public JFrame getFrame() {
    return frame;
  }

  public Projection getOptions() {
    return options;
  }

  public SliceViewer getViewer() {
    return viewer;
  }

  public Dimension getViewerSize() {
    return new Dimension(getSize().width, getSize().height);
  }

  @Override
  public boolean isSticky() {
    return sticky;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
  }

  @Override
  public void mouseDragged(MouseEvent me) {
    int currentCursorX = me.getPoint().x;
    int currentCursorY = me.getPoint().y;

    // Only the larger cursor movement counts: moving from (100,50) to (90,52) gives changeX 10 and
    // changeY 0, so only contrast changes.
    if (windowMode) {

      int changeX = 0;
      int changeY = 0;

      if (Math.abs(previousMouseX - currentCursorX) > Math.abs(previousMouseY
          - currentCursorY)) {
        changeX = previousMouseX - currentCursorX;
      } else {
        changeY = previousMouseY - currentCursorY;
      }

      windowLevelChanged(changeX, changeY);

      previousMouseX = currentCursorX;
      previousMouseY = currentCursorY;

    } else {

      // determine how far the user wants to have advanced
      // create percentage so
      // that different framerates in projection slices affect it uniformly
      int mouseDiff = me.getPoint().x - mouseX;
      // The drag is taken as a fraction of the component width, spread over frames - 1. With width
      // 400, a 100-pixel drag and 36 frames: 0.25 * 35 = 8.75, which rounds to 9 frames ahead. The
      // index is not wrapped here.
      double percent = (float) mouseDiff / (float) getSize().width;
      int frames = data.getData().size();
      int frameDiff = (int) Math.round((frames - 1) * percent);
      projectionIndex = startProjectionIndex + frameDiff;
      flipping = Math.abs(Math.floorDiv(projectionIndex, frames) % 2) == 1;

    }

    updateData();
    repaint();

  }

  public int getProjectionIndex() {
    return projectionIndex;
  }

  @Override
  public void mouseEntered(MouseEvent e) {
  }

  @Override
  public void mouseExited(MouseEvent e) {
  }

  @Override
  public void mouseMoved(MouseEvent e) {
  }

  /**
   * Stops animation and clears the animating option so that the drag owns the index; it then
   * records the cursor and index anchors for the drag.
   */
  @Override
  public void mousePressed(MouseEvent me) {
    // pause the script if the GUI is being interacted with
    recordAction("pauseScriptForUserInput");

    windowMode = me.isMetaDown();

    previousMouseX = me.getPoint().x;
    previousMouseY = me.getPoint().y;

    stopAnimating();
    options.setAnimating(false);

    mouseX = me.getPoint().x;
    startProjectionIndex = projectionIndex;
  }

  public void pauseScriptForUserInput() {
    viewer.pauseScriptForUserInput();
  }

  @Override
  public void mouseReleased(MouseEvent e) {
  }

  private void updateScaledImage() {
    if (screenSliceFilteredScaled == null) {
      // updateScreenTransform centres the projection in a width-by-width square, whose side is
      // 2 * transX + xDim * scaleX.
      int size = (int) Math.round(2 * screenTransform.getTranslateX() + xDim * screenTransform.getScaleX());
      screenSliceFilteredScaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    }
    // finalTransform already contains the screen scale and any flip, so this one op produces the
    // final screen pixels.
    AffineTransformOp scaleOp = new AffineTransformOp(finalTransform, AffineTransformOp.TYPE_BILINEAR);
    scaleOp.filter(sliceImageFiltered, screenSliceFilteredScaled);
  }

  /**
   * Fills the clip with black and reapplies the lookup table on every paint, so colour-table or
   * window changes show without a separate step. The scaled image is drawn at the origin, with the
   * centring offsets coming from the transform.
   */
  @Override
  public void paintComponent(Graphics g) {

    Graphics2D g2d = (Graphics2D) g;
    super.paintComponent(g);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
        RenderingHints.VALUE_RENDER_SPEED);
    g2d.setColor(Color.BLACK);
    g2d.fill(g2d.getClip());

    if (data != null) {
      lookupTable.getOp().filter(sliceImage, sliceImageFiltered);
      updateScaledImage();
      g2d.drawImage(screenSliceFilteredScaled, null, null);
    }

    if (isCapturingVideo()) {
      // Locks on this so captureVideo never appends a half-replaced frame.
      synchronized (this) {
        currentVideoFrame = captureImage(true);
      }
    }
  }

  /**
   * Animation begins immediately from the current projectionIndex.
   */
  public void setData(ProjectionData data) {
    this.data = data;
    startAnimating();
  }

  public void setDefaultMax(double defaultMax) {
    this.defaultMax = defaultMax;
  }

  public void setDefaultMin(double defaultMin) {
    this.defaultMin = defaultMin;
  }

  public void setSticky(boolean bool) {
    this.sticky = bool;
  }

  /**
   * Replaces the lookup table by name; the new colours show at the next paint.
   */
  public final void updateColorTable(String colorTableName) {
    lookupTable = LookupTableManager.createLookupTableManager(LookupTableManager.findIndex(colorTableName), true);
    lookupTable.initLUT();
  }

  public void updateDisplay() {
    updateData();
    repaint();
  }

  public void resetFrameIndex() {
    projectionIndex = 0;
    flipping = false;
    updateData();
    repaint();
  }

  public int getNumFrames() {
    return data.getData().size();
  }

  /**
   * The index grows without bound; updateData wraps it, and the flip state follows from how many
   * full passes it has made.
   */
  public void incrementFrameIndex() {
    projectionIndex++;
    flipping = Math.abs(Math.floorDiv(projectionIndex, getNumFrames()) % 2) == 1;
    updateData();
    repaint();
  }

  public void setProjectionIndex(int index) {
    projectionIndex = index;
    flipping = Math.abs(Math.floorDiv(projectionIndex, getNumFrames()) % 2) == 1;
    updateData();
    repaint();
  }

  /**
   * Records the action, then cancels any earlier timer so only one animation task runs. The task
   * runs on the java.util.Timer thread, not the Swing event thread.
   */
  public void startAnimating() {
    recordAction("setMenuOption", new String[]{ScriptUtils.convertString("Animate"), ScriptUtils.convertBoolean(true)});
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    timer = new Timer();
    TimerTask timerTask = new TimerTask() {

      @Override
      public void run() {
        long currentTime = System.currentTimeMillis();
        int numFrames = data.getData().size();
        // The frame is derived from elapsed time, not tick count, so late ticks skip frames
        // instead of slowing down. With 36 frames, frameLength is round(138.9) = 139 ms, and after
        // 1000 ms frameIndex is round(7.19) = 7.
        long frameLength = Math.round((double) ANIMATION_DURATION / numFrames);
        int frameIndex = (int) Math.round((currentTime - startTime) / (double) frameLength);
        projectionIndex = startAnimationIndex + frameIndex;
        // Every other pass through the frame list is drawn mirrored. With 36 frames, indices
        // 36..71 and -36..-1 are flipped and 72..107 are not.
        flipping = (Math.abs(Math.floorDiv(projectionIndex, numFrames) % 2) == 1);
        if (projectionIndex != previousProjectionIndex) {
          updateData();
          repaint();
          previousProjectionIndex = projectionIndex;
        }
      }
    };

    // The animation resumes from the current index. A previous index of -1 makes the first tick
    // redraw unless the index itself is -1.
    startAnimationIndex = projectionIndex;
    previousProjectionIndex = -1;
    startTime = System.currentTimeMillis();
    timer.scheduleAtFixedRate(timerTask, 0, SPEED);
  }

  /**
   * Records the change for scripts; stopAnimatingQuietly cancels the timer without recording but
   * also clears the options' animating flag.
   */
  public void stopAnimating() {
    recordAction("setMenuOption", new String[]{ScriptUtils.convertString("Animate"), ScriptUtils.convertBoolean(false)});
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  public void stopAnimatingQuietly() {
    options.setAnimating(false);
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Scales both axes by physical size so that the longest physical axis fills width, then centres
   * the result. Example: xDim 200, yDim 100, voxel sizes 1 and width 400 give scale 2 on both
   * axes, transX 0 and transY 100.
   */
  public final void updateScreenTransform(double width) {

    double scaleX, scaleY;
    double totalX = xDim * xSize;
    double totalY = yDim * ySize;

    // Handle when X or Y is the longer direction
    if (totalX > totalY) {
      scaleX = (width / longestDim) * (xSize / longestDimSize);
      scaleY = (width / longestDim) * getYXratio() * (xSize / longestDimSize);
    } else {
      scaleX = (width / longestDim) * getXYratio() * (ySize / longestDimSize);
      scaleY = (width / longestDim) * (ySize / longestDimSize);
    }

    double transX = (width - (xDim * scaleX)) / 2.0;
    double transY = (width - (yDim * scaleY)) / 2.0;

    screenTransform.setTransform(scaleX, 0.0, 0.0, scaleY, transX, transY);

    // Invalidates the cached scaled buffer, whose size depends on this transform.
    screenSliceFilteredScaled = null;
  }

  private double getXYratio() {
    return xSize / ySize;
  }

  private double getYXratio() {
    return ySize / xSize;
  }

  /**
   * On equal physical extents X is kept as the longest axis.
   */
  private void setLongestDim() {
    longestDim = xDim;
    longestDimSize = xSize;

    if (yDim * ySize > longestDim * longestDimSize) {
      longestDim = yDim;
      longestDimSize = ySize;
    }
  }

  private void updateData() {
    // Maps min..max linearly onto 0..255 grey: with min 0 and max 100, the value 50 becomes int(50
    // * 2.55 + 0.5) = 128. Values at or below min become 0, which includes zero alpha, and values
    // above max become opaque white. When min equals max no value reaches the middle branch, so
    // the infinite ratio is never used.
    double screenRatio = 255.0D / (options.getMax() - options.getMin());
    // Negative indices from dragging left wrap round to the last frames: with 36 frames, -1
    // becomes frame 35.
    int index = Math.floorMod(projectionIndex, data.getData().size());
    float[] dat = data.getData().get(index);
    for (int ctr = 0; ctr < rgbData.length; ctr++) {
      double val = dat[ctr];
      if (val <= options.getMin()) {
        rgbData[ctr] = 0;
      } else if (val > options.getMax()) {
        rgbData[ctr] = 0xFFFFFFFF;
      } else {
        int num = (int) (((val - options.getMin()) * screenRatio) + 0.5d);
        rgbData[ctr] = num | (num << 8) | (num << 16) | (0xFF << 24);
      }
    }
    // The frame is notified after the pixels are written; the flip for the current pass is then
    // folded into finalTransform.
    frame.updateProjectionManager();
    updateFinalTransform();
  }

  private void updateFinalTransform() {
    finalTransform.setTransform(screenTransform);
    if (flipping) {
      finalTransform.concatenate(flipTransform);
    }
  }

  /**
   * Only the sign of the change is used: each call moves by 1% of the image's intensity range. If
   * both changes are 0, the brightness branch runs with a sign of 0 and nothing moves.
   */
  private void windowLevelChanged(int contrastChange, int brightnessChange) {

    ScreenVolume baseVol = viewer.getScreenVolume();
    double range = (baseVol.getImageMax() - baseVol.getImageMin());
    double step = range * 0.01;

    double minFinal, maxFinal;

    // Contrast: a leftward drag (positive change) raises min and lowers max. With step 10, a
    // window of 0..100 becomes 10..90; if the window would close, both ends collapse onto the old
    // min.
    if (Math.abs(contrastChange) > Math.abs(brightnessChange)) {
      minFinal = options.getMin() + (step * Math.signum(contrastChange));
      maxFinal = options.getMax() + (-1 * step) * Math.signum(contrastChange);

      if (maxFinal <= minFinal) {
        minFinal = options.getMin();
        maxFinal = options.getMin();
      }

    } else {
      // Brightness: an upward drag (positive change) shifts both ends up by one step, keeping the
      // width.
      minFinal = options.getMin() + (step * Math.signum(brightnessChange));
      maxFinal = options.getMax() + (step * Math.signum(brightnessChange));
    }

    options.setMin(minFinal);
    options.setMax(maxFinal);

    updateData();
    repaint();
  }

  /**
   * The repaint produces a first currentVideoFrame, which the timer then samples every 1000 / fps
   * ms, for example 33 ms at 30 fps. fps must be positive, since 1000 / 0 throws
   * ArithmeticException.
   */
  @Override
  public synchronized void startVideoCapture(int fps, VideoCaptureListener videoCaptureListener) {
    this.videoCaptureListener = videoCaptureListener;
    videoCaptureFps = fps;
    videoFrames = new Vector<BufferedImage>();
    currentVideoFrame = null;
    setCapturingVideo(true);
    repaint();
    startVideoCaptureTimer();
  }

  private synchronized void startVideoCaptureTimer() {
    stopVideoCaptureTimer();
    videoCaptureTimer = new Timer();
    TimerTask videoCaptureTask = new TimerTask() {
      @Override
      public void run() {
        captureVideo();
      }
    };
    videoCaptureTimer.scheduleAtFixedRate(videoCaptureTask, 0, (1000 / videoCaptureFps));
  }

  public void setCapturingVideo(boolean capturingVideo) {
    this.capturingVideo = capturingVideo;
  }

  public boolean isCapturingVideo() {
    return this.capturingVideo;
  }

  private synchronized void stopVideoCaptureTimer() {
    if (videoCaptureTimer != null) {
      videoCaptureTimer.cancel();
      videoCaptureTimer = null;
    }
  }

  /**
   * Returns the collected list itself after stopping the timer; later paints stop storing frames
   * because the capture flag is cleared.
   */
  @Override
  public Vector<BufferedImage> endVideoCapture() {
    stopVideoCaptureTimer();
    setCapturingVideo(false);
    return videoFrames;
  }

  /**
   * Captures the current video frame
   */
  private synchronized void captureVideo() {
    if (currentVideoFrame != null) {
      videoFrames.add(currentVideoFrame);
      // Once 1200 frames are held, the listener is told on every tick; frames keep being appended
      // until endVideoCapture runs.
      if (videoFrames.size() >= 10 * 120) {
        videoCaptureListener.videoCaptureEnded();
      }
    }
  }

  @Override
  public Dimension getVideoFrameDimensions() {
    return getSize();
  }

  @Override
  public String getCaptureType() {
    return "projection";
  }

  ////////////////////////////////////////////////////////////////////////
  // RECORDABLE INTERFACE METHODS                          //
  ////////////////////////////////////////////////////////////////////////
  @Override
  public void recordAction(String name) {
    recordAction(name, null);
  }

  @Override
  public void recordAction(String name, String[] argValues) {
    recordAction(name, argValues, false, this);
  }

  @Override
  public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput) {
    recordAction(name, argValues, forceNeedsUserInput, this);
  }

  @Override
  public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput, Recordable recordable) {
    viewer.recordAction(name, argValues, forceNeedsUserInput, recordable);
  }

  @Override
  public Method findRecordableMethod(String name, int numArgs) {
    try {
      // Only methods declared on or inherited by ProjectionManager can be replayed; the first
      // match by name and argument count wins among overloads.
      Method[] methods = ProjectionManager.class.getMethods();
      for (Method method : methods) {
        if (method.getName().equals(name) && numArgs == method.getParameterTypes().length) {
          return method;
        }
      }
      return null;
    } catch (SecurityException ex) {
      AppLogger.error(ex);
      return null;
    }
  }

  @Override
  public String getScriptObjectName() {
    // A viewer named "viewer" yields "viewer.projectionManager", the name recorded scripts use for
    // this object.
    return viewer.getScriptObjectName() + ".projectionManager";
  }

  /**
   * Runs on the Swing thread and waits for it. The four window options go through methods that
   * record themselves; other names click this frame's menu item or fall back to the slice
   * viewer's.
   */
  public void selectMenuOption(final String name) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if (name.equals("Maximize")) {
          selectWindowMenuOptionMaximize();
        } else if (name.equals("Minimize")) {
          selectWindowMenuOptionMinimize();
        } else if (name.equals("Zoom In")) {
          selectWindowMenuOptionZoomIn();
        } else if (name.equals("Zoom Out")) {
          selectWindowMenuOptionZoomOut();
        } else {
          JMenuItem mi = frame.getMenuItem(name);
          if (mi != null) {
            mi.doClick();
          } else {
            viewer.doClickMenuItem(name);
          }
        }
      }
    };
    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

  public void selectWindowMenuOptionMaximize() {
    recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Maximize")});
    frame.maximize();
    updateDisplay();
  }

  public void selectWindowMenuOptionMinimize() {
    recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Minimize")});
    frame.setState(JFrame.ICONIFIED);
  }

  public void selectWindowMenuOptionZoomIn() {
    recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Zoom In")});
    frame.incrementSize();
  }

  public void selectWindowMenuOptionZoomOut() {
    recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Zoom Out")});
    frame.decrementSize();
  }

  /**
   * Records the choice before applying it; the slice viewer is asked to re-stick only when
   * sticking is turned on.
   */
  public void setWindowMenuOptionStick(boolean sticky) {
    recordAction("setMenuOption", new String[]{ScriptUtils.convertString("Stick to Slice Viewer"), ScriptUtils.convertBoolean(sticky)});
    setSticky(sticky);
    if (isSticky()) {
      viewer.doSticky();
    }
  }

  /**
   * Handles the sticky and animate options directly; any other name falls through to a menu click,
   * as in selectMenuOption.
   */
  public void setMenuOption(final String name, final boolean value) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if (name.equals("Stick to Slice Viewer")) {
          setWindowMenuOptionStick(value);
        } else if (name.equals("Animate")) {
          if (value) {
            startAnimating();
          } else {
            stopAnimating();
          }
        } else {
          JMenuItem mi = frame.getMenuItem(name);
          if (mi != null) {
            mi.doClick();
          } else {
            viewer.doClickMenuItem(name);
          }

        }
      }
    };
    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

  public void captureSnapshot(String saveLocation) {
    Snapshot.takeSnapshot(saveLocation, this);
  }

  /**
   * Each call creates a new CineProjection recording this viewer to the given file.
   */
  public void captureVideoStart(String saveLocation, int videoFormat, int videoQuality, int fps, boolean animate) {
    cine = new CineProjection(viewer, this, true);
    cine.startSilentFreeRecording(fps, videoQuality, videoFormat, new File(saveLocation), animate);
  }

  public void captureVideoStop() {
    if (cine != null) {
      cine.stopSilentRecording();
      cine = null;
    }
  }

  /**
   * Keeps the current animating flag, copies in the new colour table and window, rebuilds the
   * lookup table and redraws.
   */
  public void setOptions(String colorTable, double thresholdMin, double thresholdMax) {

    Projection proj = new Projection(colorTable, thresholdMin, thresholdMax, getOptions().isAnimating());
    getOptions().setOptions(proj);

    updateColorTable(proj.getColorTable());
    updateDisplay();
  }
}
