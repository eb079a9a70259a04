package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.FileSaveAsChooser;
import edu.garsalio.ric.mango.viewerslice.dialogs.transform.EditTransformTool;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIOrthogonal;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.range.Range;
import edu.garsalio.ric.volume.operations.range.VolumeRangeOp;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import javax.swing.JPanel;

public class SliceViewer extends JPanel
    implements Capturable,
    DropTargetListener,
    KeyListener,
    LabelListener,
    LineListener,
    LineUser,
    MetadataUser,
    OperationListener,
    PointListener,
    PointUser,
    ROIClipboardUser,
    ROILabelUser,
    ROIListener,
    ROIUser,
    Recordable,
    SeriesLabelEditorUser,
    LogicalOpListener,
    SurfaceIOListener,
    ViewerController,
    VolumeListener,
    VolumeManager,
    VolumeUser {

  private Dimension startSize;

  private EditTransformTool transformManualPanel;

  private File roiFileGZIP;

  private FileSaveAsChooser saveAsAfterRangeUpdate;

  private LOIOrthogonal angleShape;

  private LOIOrthogonal rulerShape;

  private Mango mango;

  private Object scriptResult;

  private OverlayManager overlayManager;

  private Point startLocation;

  private ROIManager roiManager;

  private ScreenSlice axialImage;

  private ScreenSlice coronalImage;

  private ScreenSlice sagittalImage;

  private ScreenVolume baseScreenVolume;

  private String recordableName;

  private Toolbox toolBox;

  private ViewerFrame frame;

  private Volume volume;

  private boolean hideROI;

  private boolean scrollwheelDirectionFlip;

  private boolean scrollwheelSlices;

  private boolean showAllOverlay;

  private boolean showCurrentOverlay;

  private boolean showDicomOverlay;

  private boolean showLabels;

  private boolean showLineAngle;

  private boolean showLineLength;

  private boolean showLowerCrosshairs;

  private boolean showMainCrosshairs;

  private boolean showOrientation;

  private boolean showROIEdge;

  private boolean showROIMask;

  private boolean showROISliceStats;

  private boolean specialNavFunctionPrimed;

  private boolean stopPainting;

  private double zoomFactor;

  private int panLocX;

  private int panLocY;

  private int panLocZ;

  protected boolean singleSliceMode;

  protected boolean orthoSliceMode;

  protected boolean orthoWide;

  protected ScreenSlice lowerImageLeft;

  protected ScreenSlice lowerImageRight;

  protected ScreenSlice mainImage;

  /**
   * An out-of-range color index is ignored, but the toolbox color button is refreshed either way.
   */
  public void setROIColor(final int num) {
    if (num >= 0 && num < this.roiManager.getMaximumColors()) {
      this.roiManager.setCurrentROI(num);
      this.updateViewer();
    }
    this.toolBox.updateMangoColorButton();
  }

  /**
   * Sets the ROI file, if the given URI points to a file.
   */
  public void setROIFile(final URI aFile) {
    // Non-file URIs are ignored and the previous ROI file is kept.
    if (FileUtilities.uriIsFile(aFile)) {
      this.roiFileGZIP = new File(aFile);
    }
  }

  public void setROITool(final int num) {
    this.toolBox.setROIEditMode(num);
  }

  /**
   * Crosshairs are positioned from getCurrentSlice() read back after the set, not from sliceNum.
   * The axial view takes (sagittal, coronal) and the coronal view takes (sagittal, axial).
   */
  public void setSagittalSliceNumber(final int sliceNum) {
    this.sagittalImage.setCurrentSlice(sliceNum);
    this.axialImage.setCrosshairPosition(this.sagittalImage.getCurrentSlice(), this.coronalImage.getCurrentSlice());
    this.coronalImage.setCrosshairPosition(this.sagittalImage.getCurrentSlice(), this.axialImage.getCurrentSlice());
  }

  public void setSaveAsAfterRangeUpdate(final FileSaveAsChooser anFSAC) {
    this.saveAsAfterRangeUpdate = anFSAC;
  }

  public void setScriptObjectName(final String name) {
    this.recordableName = name;
  }

  public void setScriptResult(final Object result) {
    this.scriptResult = result;
  }

  public void setScrollwheelDirectionFlip(final boolean bool) {
    this.scrollwheelDirectionFlip = bool;
  }

  public void setScrollwheelslices(final boolean bool) {
    this.scrollwheelSlices = bool;
  }

  /**
   * iv must be a Volume, or the cast throws. If iv is neither the base volume nor a displayed
   * overlay, only the transform selection changes.
   */
  public void setSelectedCoordinateSpaceTransform(final ImageVolume iv,
                                                  final int val) {
    ((Volume) iv).setSelectedCoordinateSpaceTransform(val);

    if (iv == this.volume) {
      this.getBaseScreenVolume().getOrigin().setValues(this.volume.getOrigin());
    } else {
      final ScreenVolume sv = this.findOverlay((Volume) iv);
      if (sv != null) {
        sv.getOrigin().setValues(this.volume.getOrigin());
      }
    }
  }

  /**
   * Pressing shift does nothing while in ROI mode; releasing it always clears the keyboard mode.
   */
  public void setShiftKeyMode(final boolean on) {
    if (on) {
      if (!this.isROIMode()) {
        this.toolBox.setSelectionMode(4);
        this.setSpecialNavFunctionPrimed(true);
      }
    } else {
      this.clearKeyboardMode();
    }
  }

  public void setShowAllOverlay(final boolean bool) {
    this.showAllOverlay = bool;
  }

  public void setShowCrosssectionMarker(final boolean bool) {
    this.axialImage.setShowCrosssectionMarker(bool);
    this.coronalImage.setShowCrosssectionMarker(bool);
    this.sagittalImage.setShowCrosssectionMarker(bool);
    // Only the main image is repainted here.
    this.mainImage.repaint();
  }

  public void setShowCurrentOverlay(final boolean bool) {
    this.showCurrentOverlay = bool;
  }

  public void setShowDicomOverlay(final boolean bool) {
    this.setViewOptionDicomOverlay(bool);
  }

  public void setShowHistogram(final boolean bool) {
    this.axialImage.setShowHistogram(bool);
    this.coronalImage.setShowHistogram(bool);
    this.sagittalImage.setShowHistogram(bool);
  }

  @Override
  public void setShowLabels(final boolean bool) {
    this.setViewOptionLabels(bool);
  }

  public void setShowLowerCrosshairs(final boolean bool) {
    this.setViewOptionLowerCrosshairs(bool);
  }

  public void setShowMainCrosshairs(final boolean bool) {
    this.setViewOptionMainCrosshairs(bool);
  }

  public void setShowPreview(final boolean bool) {
    this.axialImage.setShowPreview(bool);
    this.coronalImage.setShowPreview(bool);
    this.sagittalImage.setShowPreview(bool);
  }

  @Override
  public void setShowROI(final boolean bool) {
    this.setViewOptionROIEdge(bool);
  }

  public void setSliceDirection(final int sliceType) {
    // Routed through invokeAndWaitSafely, like the other setters that take a Runnable.
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        SliceViewer.this.setMainSliceDirection(sliceType);
      }
    };

    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

  /**
   * The one-element array lets the anonymous Runnable, which can only capture final locals, hand
   * its result back. If it has not written the array by the time the call returns, false is
   * returned.
   */
  public boolean setSliceNumber(final int sliceNum) {
    final boolean[] changed = new boolean[1];

    SwingWidgetUtilities.invokeAndWaitSafely(
        new Runnable() {

          @Override
          public void run() {
            changed[0] = SliceViewer.this.setMainSliceNumber(sliceNum);
          }
        });

    return changed[0];
  }

  public void setSmallROIToolSize(final boolean on) {
    // The multiplier is set and the structure element rebuilt before any refill, so a stroke in
    // progress is redrawn at the new size.
    if (on) {
      this.mango.setRoiToolSizeMultiplier(0.25);
      this.mainImage.updateStructureElement();
      if (this.mainImage.isPressed()) {
        this.mainImage.doROIFill();
      }
      this.mainImage.repaint();
    } else {
      this.mango.setRoiToolSizeMultiplier(1.0);
      this.mainImage.updateStructureElement();
      if (this.mainImage.isPressed()) {
        this.mainImage.doROIFill();
      }
      this.mainImage.repaint();
    }
  }

  public void setSpecialNavFunctionPrimed(final boolean bool) {
    this.specialNavFunctionPrimed = bool;
  }

  public final void setStartLocation(final Point aPoint) {
    this.startLocation = aPoint;
  }

  /**
   * Maps a 2D click on the given slice direction to a 3D pan anchor, only while zoomed in past 1.
   * The missing axis is filled from the current slice. For example, direction 1 with xLoc 40, yLoc
   * 70 and coronal slice 12 gives (40, 12, 70). Directions other than 0, 1 and 2 leave the anchor
   * unchanged.
   */
  public void setStartPanLocation(final int xLoc,
                                  final int yLoc,
                                  final int sliceDirection) {
    if (this.zoomFactor > 1) {
      if (sliceDirection == 0) {
        this.panLocX = xLoc;
        this.panLocY = yLoc;
        this.panLocZ = this.getAxialSliceNumber();
      } else if (sliceDirection == 1) {
        this.panLocX = xLoc;
        this.panLocY = this.getCoronalSliceNumber();
        this.panLocZ = yLoc;
      } else if (sliceDirection == 2) {
        this.panLocX = this.getSagittalSliceNumber();
        this.panLocY = xLoc;
        this.panLocZ = yLoc;
      }
    }
  }

  public final void setStartSize(final Dimension aSize) {
    this.startSize = aSize;
  }

  public void setStopPaintingState(final boolean bool) {
    this.stopPainting = bool;
  }

  public void setSurfaceTextureImage(final BufferedImage bia,
                                     final BufferedImage bic,
                                     final BufferedImage bis) {
    this.axialImage.setTextureImage(bia);
    this.coronalImage.setTextureImage(bic);
    this.sagittalImage.setTextureImage(bis);
  }

  /**
   * Clearing all three layout flags is what selects multi-slice mode; main crosshairs are switched
   * off both in the option and on the main image.
   */
  public void setToMultiSliceMode() {
    this.singleSliceMode = false;
    this.orthoSliceMode = false;
    this.orthoWide = false;
    // Also records the crosshair option as off, through setViewOptionMainCrosshairs.
    this.setShowMainCrosshairs(false);
    this.mainImage.setShowCrosshairs(false);
    this.frame.changeSize(this.frame.getWidth());

    // Transforms are recalculated only after the mode flags and frame size are set, so they
    // describe the new layout.
    this.calculateScreenSliceTransforms();
    this.updateViewer();
  }

  public void setTransformManualPanel(final EditTransformTool aPanel) {
    this.transformManualPanel = aPanel;
  }

  public void setTransformMode(final boolean transform) {
    // Toolbox controls are refreshed after the base volume switches transform use, so they show
    // the new mode.
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        SliceViewer.this.getBaseScreenVolume().setUsingTransform(transform);
        SliceViewer.this.mango.getToolBox().updateAfterTransformModeChange();
      }
    };

    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

  public void setViewerHideROI(final boolean bool) {
    this.hideROI = bool;
  }

  public void setViewerLocation(final Point aPoint) {
    this.frame.setLocation(aPoint.x, aPoint.y);
  }

  public void setViewerSize(final int val) {
    this.frame.changeSize(val);
  }

  public void setViewOptionAngle(final boolean show) {
    // Each view option is recorded for scripting before it is applied, with its name and value
    // converted through ScriptUtils.
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Angle"), ScriptUtils.convertBoolean(show)});

    if (show) {
      // The angle shape is created once and shared by all three slice views; later calls only
      // update its slice direction.
      if (this.angleShape == null) {
        final Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
        this.angleShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 4, this, this);
        // The start line gives two points; this adds the third vertex the angle needs.
        this.angleShape.getPoints().add(new Point(2, 2));
        this.initializeAngle();
        this.axialImage.setAngleShape(this.angleShape);
        this.coronalImage.setAngleShape(this.angleShape);
        this.sagittalImage.setAngleShape(this.angleShape);
      }
      this.angleShape.setSliceDirection(this.getMainSliceDirection());
    }

    this.showLineAngle = show;
    this.axialImage.setShowLineAngle(this.showLineAngle);
    this.coronalImage.setShowLineAngle(this.showLineAngle);
    this.sagittalImage.setShowLineAngle(this.showLineAngle);
    this.repaint();
  }

  public void setViewOptionDicomOverlay(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Annotations"), ScriptUtils.convertBoolean(bool)});
    this.showDicomOverlay = bool;
    this.mango.setViewDicomOverlay(bool);
    this.clearDicomOverlay();
    this.updateViewer();
  }

  public void setViewOptionDisplayOrthoTall() {
    // Display layout choices are recorded with a literal "True" because they only turn a layout
    // on.
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Orthogonal (Tall)"), "True"});

    // Reads orthoWide before it is reset below; the new frame size depends on the layout being
    // left.
    int size = 0;
    if (this.orthoWide) {
      size = this.getHeight();
    } else {
      size = this.getWidth();
    }

    this.singleSliceMode = false;
    this.orthoSliceMode = true;
    this.orthoWide = false;
    // View modes passed to mango: 0 orthogonal tall, 1 orthogonal wide, 2 single slice.
    this.mango.setViewMode(0);
    this.frame.changeSize(size);

    // Transforms are recalculated only after the mode flags and frame size are set, so they
    // describe the new layout.
    this.calculateScreenSliceTransforms();
    this.updateViewer();
  }

  public void setViewOptionDisplayOrthoWide() {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Orthogonal (Wide)"), "True"});

    this.singleSliceMode = false;
    this.orthoSliceMode = false;
    this.orthoWide = true;
    this.mango.setViewMode(1);
    this.frame.changeSize(this.frame.getWidth());

    this.calculateScreenSliceTransforms();
    this.updateViewer();
  }

  public void setViewOptionDisplaySlice() {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Slice"), "True"});

    // Reads orthoWide before it is reset below; the new frame size depends on the layout being
    // left.
    int size = 0;
    if (this.orthoWide) {
      size = this.getHeight();
    } else {
      size = this.getWidth();
    }

    this.singleSliceMode = true;
    this.orthoSliceMode = false;
    this.orthoWide = false;
    this.mango.setViewMode(2);
    this.frame.changeSize(size);

    this.calculateScreenSliceTransforms();
    this.updateViewer();
  }

  public void setViewOptionLabels(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Labels"), ScriptUtils.convertBoolean(bool)});
    this.showLabels = bool;
    this.mango.setViewLabels(bool);
    this.updateViewer();
  }

  public void setViewOptionLowerCrosshairs(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Lower Crosshairs"), ScriptUtils.convertBoolean(bool)});
    this.showLowerCrosshairs = bool;
    this.lowerImageLeft.setShowCrosshairs(bool);
    this.lowerImageRight.setShowCrosshairs(bool);
    this.mango.setViewLowerCrosshairs(bool);
    this.repaint();
  }

  public void setViewOptionMainCrosshairs(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Main Crosshairs"), ScriptUtils.convertBoolean(bool)});
    this.showMainCrosshairs = bool;
    this.mainImage.setShowCrosshairs(bool);
    this.mango.setViewMainCrosshairs(bool);
    this.repaint();
  }

  public void setViewOptionOrientation(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Orientation"), ScriptUtils.convertBoolean(bool)});
    this.showOrientation = bool;
    this.axialImage.setShowOrientation(bool);
    this.coronalImage.setShowOrientation(bool);
    this.sagittalImage.setShowOrientation(bool);
    this.mango.setViewOrientation(bool);
    this.repaint();
  }

  public void setViewOptionROIEdge(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("ROI Edge"), ScriptUtils.convertBoolean(bool)});
    this.showROIEdge = bool;
    this.mango.setViewROIEdge(bool);
    // Turning the edge on un-hides ROIs; turning it off does not hide them again.
    if (bool) {
      this.hideROI = false;
    }
    this.updateViewer();
    this.updateSurface();
  }

  public void setViewOptionROIMask(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("ROI Mask"), ScriptUtils.convertBoolean(bool)});
    this.showROIMask = bool;
    this.mango.setViewROIMask(bool);
    // Turning the mask on un-hides ROIs; turning it off does not hide them again.
    if (bool) {
      this.hideROI = false;
    }
    this.updateViewer();
    this.updateSurface();
  }

  public void setViewOptionROIStats(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("ROI Slice Stats"), ScriptUtils.convertBoolean(bool)});

    this.showROISliceStats = bool;
    this.mango.setViewROIStats(bool);
    this.updateViewer();
  }

  public void setViewOptionRuler(final boolean show) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Ruler"), ScriptUtils.convertBoolean(show)});

    if (show) {
      // Created once and shared by all three slice views; later calls only update its slice
      // direction.
      if (this.rulerShape == null) {
        final Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
        this.rulerShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 5, this, this);
        this.initializeRuler();
        this.axialImage.setRulerShape(this.rulerShape);
        this.coronalImage.setRulerShape(this.rulerShape);
        this.sagittalImage.setRulerShape(this.rulerShape);
      }
      this.rulerShape.setSliceDirection(this.getMainSliceDirection());
    }

    this.showLineLength = show;
    this.axialImage.setShowLineLength(this.showLineLength);
    this.coronalImage.setShowLineLength(this.showLineLength);
    this.sagittalImage.setShowLineLength(this.showLineLength);
    this.repaint();
  }

  public void setViewOptionShowAllOverlays(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("All Overlays"), ScriptUtils.convertBoolean(bool)});
    // The current-overlay flag is always passed as false here.
    this.setShowOverlay(false, bool);
  }

  public void setViewOptionShowCurrentOverlay(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Current Overlay"), ScriptUtils.convertBoolean(bool)});
    // The all-overlays flag is always passed as false here.
    this.setShowOverlay(bool, false);
  }

  /**
   * Only the first call takes effect; a later call logs an error and leaves the current volume,
   * listeners and screen volumes untouched.
   */
  public void setVolume(final Volume aVol) {
    if (this.volume == null) {
      this.volume = aVol;
      this.volume.setUser(this);
      this.volume.addListener(this);
      this.volume.setLabelListener(this);

      // A temporary file serves as the loaded URI.
      URI loadingURI = null;
      try {
        loadingURI = File.createTempFile("temp", null, Platform.getTempDir()).toURI();
      } catch (final IOException exception) {
        AppLogger.error(exception);
      }

      // A label read failure is logged and loading continues without stopping setup.
      try {
        this.volume.readLabelData();
      } catch (final UnsupportedEncodingException exception) {
        AppLogger.error(exception);
      }

      this.setLoadedURI(loadingURI);
      this.volume.setProgressBarListener(this.toolBox);
      this.setOrientationCertainty(this.volume.getOrientationCertainty());
      this.setLongestDim();
      // Must follow setLoadedURI, since the base ScreenVolume is built with getLoadedURI().
      this.baseScreenVolume = new ScreenVolume(this.volume, this.getLoadedURI(), "Grayscale", true);

      final VolumeRangeOp rangeOp = new VolumeRangeOp(this, this.volume);
      final OperationBuilder<Range> builder = new OperationBuilder<Range>(this, rangeOp);

      // The range is computed synchronously so updateMaxMin below receives a finished Range before
      // initializeViewer runs.
      final Range range = builder.runSynchronously();

      this.volume.updateMaxMin(range.getMax(), range.getMin());

      this.initializeViewer(true);
    } else {
      AppLogger.error("volume already exists!");
    }
  }

  public void setVolumeDisplayAlpha(final ImageVolume volume,
                                    final double alpha) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        SliceViewer.this.toolBox.setAlpha(SliceViewer.this.findOverlay((Volume) volume), alpha);
        SliceViewer.this.updateViewer();
      }
    };
    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

  public void setVolumeDisplayColorTable(final ImageVolume volume, final String colorTable) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ScreenVolume screenVol = SliceViewer.this.findOverlay((Volume) volume);
        // A volume that is not a displayed overlay falls back to the base volume.
        if (screenVol == null) {
          screenVol = SliceViewer.this.getBaseScreenVolume();
        }

        /*
         * If the volume is the base ScreenVolume, go ahead and chose the Main button. Otherwise,
         * find the index that the overlay is stored at.
         */
        if (screenVol == SliceViewer.this.getBaseScreenVolume()) {
          SliceViewer.this.mango.getToolBox().doOverlayButtonChosen(0);
        } else {
          SliceViewer.this.mango.getToolBox().doOverlayButtonChosen(
              SliceViewer.this.overlayManager.getIndex(screenVol) + 1);
        }

        // Apply the color table through the toolbox.
        SliceViewer.this.toolBox.setLUT(colorTable);

        SliceViewer.this.updateViewer();
      }
    };

    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

  public void setVolumeDisplayHidden(final ImageVolume volume,
                                     final boolean hidden) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Acts only on volumes found by findOverlay.
        final ScreenVolume screenVol = SliceViewer.this.findOverlay((Volume) volume);
        screenVol.setHidden(hidden);
        SliceViewer.this.toolBox.updateHidden();
        SliceViewer.this.updateViewer();
      }
    };

    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

}
