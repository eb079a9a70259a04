package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOISpecialManager;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.ROIShape;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Swing component that paints one slice and acts as its own mouse, motion and wheel listener; the
 * constructor taking a viewer does the wiring.
 */
public class ScreenSlice extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener {

  private static final long serialVersionUID = 1L;

  private MangoSliceViewer parentViewer;
  private Volume volume;
  private MangoToolBox toolBox;
  private MangoExecutive mango;
  private AffineTransform screenTransform;
  private AffineTransform finalTransform;
  private AffineTransform shapeTransform;
  private AffineTransform zoomTransform;
  private AffineTransform polyLineScreenTransform;
  private AffineTransform radiologicalTransform;
  private BufferedImage screenSlice, screenSliceFiltered;
  private BufferedImage overlayMixer, histogramOverlay, pluginOverlay;
  private BufferedImage textureImage;
  private Rectangle boundingBox;
  private Rectangle[] bounds;
  private Rectangle adjustingShapeBounds;
  private Rectangle adjustingRealShapeBounds;
  private Rectangle selectionShapeBounds;
  private Point2D.Double horizontalLeft, horizontalRight, verticalTop, verticalBottom;
  private Point2D.Double tempTransformedPoint;
  private Point2D.Double crosssectionPoint;
  private Point2D.Double centroidImage;
  private Point2D.Double centroidTransformed;
  private Point current;
  private Point[] northHandle, northEastHandle, eastHandle, southEastHandle, southHandle, southWestHandle, westHandle, northWestHandle;
  private Point adjustingRealShapeStartPoint;
  private Point orientL, orientR, orientA, orientP;
  private Point calcLabel;
  private Point adjustingShapeGrabPoint, adjustingLOIShapeGrabPoint;
  private Point polyLineStart, polyLineLast;
  private Point editingPoint;
  private Point tempPOIPoint;
  private Point selectionShapeStartPoint;
  private Point checkBoundsPoint;
  private RectangularShape structureElement;
  private GeneralPath allSelectedBoundsPath, polyLinePath;
  private GeneralPath[] handlesPath;
  private Ellipse2D.Double crosssectionMarker;
  private Ellipse2D.Double centroidMarker;
  private Ellipse2D.Double centroidMarkerOutter;
  private Ellipse2D.Double handle;
  private Vector<SliceListener> sliceListeners = new Vector<SliceListener>();
  private Coordinate centroidCoor;
  private Coordinate centroidCoorType;
  private ROIShape adjustingShape;
  private ROIShape[] roi;
  private TransformableShape adjustingRealShape, adjustingLOITransformableShape;
  private TransformableShape selectionShape;
  private LOIManager managerLOI;
  private LOISpecialManager managerSpecialLOI;
  private LOIShape editingLOI;
  private LOIShape adjustingLOI;
  private LOIShape rulerShape;
  private LOIShape angleShape;
  private POIManager managerPOI;
  private POISpecialManager managerSpecialPOI;
  private POI adjustingPOI;
  private ScreenVolume[] overlays;
  private BufferedImage[] overlayScreenSlice, overlayScreenSliceFiltered;
  private int[][] overlayRGBData;
  private boolean[] hasOverlay;
  private int[] shrinkWrapper;
  private boolean showMask, roiExists, isROIDrawMode, isROIMode, isROIToolMode, roiCurrentExists, roiSelectionChanged, isDragging, isZoomMode, isAdjusting, mouseDragged,
          shapeAdjusted, isShiftDown, isGrabMode, isMainImage, isAdjustingRealShape, isROIRealShapeMode, realShapeAdjusted, isUpdatingPolyLine, isROIPolyLineMode,
          polyLineCloseArmed, isROIMagicWandMode, isShowingROI, useHistogram, showHistogram, isLOIMode, isUpdatingLOI, loiExists, loiSelectionChanged, isAdjustingLOI,
          shapeLOIAdjusted, isPOIMode, isAdjustingPOI, shapePOIAdjusted, isEditingLOI, isConnectingLOI, brokeLOI, showOrientation, showCrosssectionMarker;
  private boolean poiSelectionChanged, poiExists;
  private boolean isROIMagicWandModeDelete, isROIMagicWandModeCopy, isROIMagicWandModeDilate, isROIMagicWandModeErode, showLineLength, showLineAngle, incrementShapeFlag,
          isROIMagicWandModePreserve, isPressed, showEdge;
  private boolean[] selectedHasBounds;
  private boolean usePreview;
  private boolean initializedSliceListeners;
  private boolean previewOutOfBoundsMaxX;
  private boolean previewOutOfBoundsMaxY;
  private boolean previewOutOfBoundsMinX;
  private boolean previewOutOfBoundsMinY;
  private boolean containsMouse;
  private boolean showCrosshairs;
  private boolean roiFill;
  private boolean selectionShapeAdjusted;
  private boolean isAdjustingSelectionShape;
  private boolean isPanning;
  private boolean rulerShapeChanged;
  private boolean angleShapeChanged;
  private boolean isWindowMode;
  private boolean mouseWheelStarted;
  private int xDim, yDim, longestDim, numSlices;
  private int currentX, currentY, currentCursorX, currentCursorY, currentSlice, grabLocation, currentToolSize, sliceDirection;
  private int originalMouseX, originalMouseY, currentROI, roiMode, adjustingNum, currentCursorType, draggingCursorType;
  private int histogramAlpha;
  private int orientationCertainty;
  private int[] rgbData;
  private int[] overlayMixerData;
  private int[] histogramData;
  private int[] histogramFirsts, histogramSeconds;
  private int textureXdim;
  private int[] textureData;
  private int clickCount;
  private int previewStartX, previewStartY, previewEndX, previewEndY;
  private int adjustingPOIGrabDiffX, adjustingPOIGrabDiffY;
  private int crosssectionDirection;
  private int previousMouseX;
  private int previousMouseY;
  private int mouseWheelPrimed;
  private double xSize, ySize, sliceSize, longestDimSize;
  private double centroidXSum, centroidYSum, centroidSumABS, calcSum, centroidCount, centroidSumOfSquares;
  private double[] histogramMins, histogramMaxs;
  private double previewSliceSize;

  private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(0);
  private static final DisplayNumberFormatter formatterLong = new DisplayNumberFormatter(1);
  private static final Font orientFont = new Font("SanSerif", Font.BOLD, 14);
  private static final Color crosshairColor = new Color(28, 134, 238);
  /**
   * Alpha 128 of 255 gives white at about half opacity.
   */
  public static final Color COLOR_WHITE_ALPHA = new Color(255, 255, 255, 128);
  /**
   * The three color tables and roiColorChars are parallel, with eight entries indexed by the same
   * ROI color index. Adding or reordering a color means changing all four together.
   */
  public static final Color roiColors[] = { new Color(255, 0, 0), new Color(0, 255, 0), new Color(0, 0, 255), new Color(255, 0, 255), new Color(0, 255, 255),
          new Color(255, 255, 0), new Color(255, 127, 0), new Color(173, 198, 222) };
  /**
   * Same colors as roiColors with alpha 64 of 255, about 25% opaque.
   */
  public static final Color roiColorsAlpha[] = { new Color(255, 0, 0, 64), new Color(0, 255, 0, 64), new Color(0, 0, 255, 64), new Color(255, 0, 255, 64),
          new Color(0, 255, 255, 64), new Color(255, 255, 0, 64), new Color(255, 127, 0, 64), new Color(173, 198, 222, 64) };
  public static final Color roiColorsPoly[] = { new Color(255, 128, 128), new Color(128, 255, 128), new Color(128, 128, 255), new Color(255, 128, 255), new Color(128, 255, 255),
          new Color(255, 255, 128), new Color(255, 166, 80), new Color(99, 153, 222) };
  /**
   * One letter per color index, in the same order as the color tables.
   */
  protected static final char[] roiColorChars = { 'r', 'g', 'b', 'm', 'c', 'y', 'o', 's' };

  private static final Stroke toolStroke = new BasicStroke(2);
  /**
   * Dashed one-pixel line: 5 pixels drawn, then 5 skipped, starting at phase 0.
   */
  private static final Stroke strokePhase1 = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] { 5f, 5f }, 0f);

  public static final int SLICE_DIRECTION_AXIAL = 0;
  public static final int SLICE_DIRECTION_CORONAL = 1;
  public static final int SLICE_DIRECTION_SAGITTAL = 2;
  public static final int SLICE_DIRECTION_TEMPORAL = 3;

  /**
   * ARGB values. The screen slice range has alpha 0xFF, so its minimum is opaque black.
   */
  public static final int SCREEN_SLICE_MIN = 0xFF000000;
  public static final int SCREEN_SLICE_MAX = 0xFFFFFFFF;
  /**
   * The overlay minimum has alpha 0, so the lowest overlay value is fully transparent and the
   * slice below shows through.
   */
  public static final int OVERLAY_SLICE_MIN = 0x00000000;
  public static final int OVERLAY_SLICE_MAX = 0xFFFFFFFF;

  /**
   * Cursor type codes. Every resize variant carries the RESIZE bit (32): 96 = 32 + 64, 160 = 32 +
   * 128, 288 = 32 + 256, 544 = 32 + 512, so masking with 32 matches all of them at once.
   */
  private static final int CURSOR_TYPE_EMPTY = 0;
  private static final int CURSOR_TYPE_SYSTEM = 1;
  private static final int CURSOR_TYPE_CROSSHAIRS = 2;
  /**
   * HAND_OPEN (12 = 8 + 4) and HAND_CLOSED (20 = 16 + 4) share the 4 bit but differ in the other.
   */
  private static final int CURSOR_TYPE_HAND_OPEN = 12;
  private static final int CURSOR_TYPE_HAND_CLOSED = 20;
  private static final int CURSOR_TYPE_RESIZE = 32;
  private static final int CURSOR_TYPE_RESIZE_VERTICAL = 96;
  private static final int CURSOR_TYPE_RESIZE_HORIZONTAL = 160;
  private static final int CURSOR_TYPE_RESIZE_NESW = 288;
  private static final int CURSOR_TYPE_RESIZE_NWSE = 544;
  private static final int CURSOR_TYPE_MAGIC_WAND = 1024;

  /**
   * Edge bits for a resize grab. Each side has its own bit, so a corner is two sides ORed, e.g.
   * NORTH_WEST = 0x01 | 0x08 = 0x09.
   */
  private static final int NORTH = 0x01;
  private static final int EAST = 0x02;
  private static final int SOUTH = 0x04;
  private static final int WEST = 0x08;
  private static final int NORTH_WEST = NORTH | WEST;
  private static final int NORTH_EAST = NORTH | EAST;
  private static final int SOUTH_EAST = EAST | SOUTH;
  private static final int SOUTH_WEST = SOUTH | WEST;
  /**
   * 16 lies above the four side bits, whose largest combination is 0x0F = 15, so INSIDE never
   * equals any edge or corner value.
   */
  private static final int INSIDE = 16;

  /**
   * Resource paths are resolved relative to this class's package, so the images live in an images
   * folder next to ScreenSlice.
   */
  public final static Image CURSOR_ORANGE = new javax.swing.ImageIcon(ScreenSlice.class.getResource("images/cursor_orange.gif")).getImage();
  public final static Image CURSOR_WHITE = new javax.swing.ImageIcon(ScreenSlice.class.getResource("images/cursor_white.gif")).getImage();
  public final static Image CURSOR_EMPTY = new javax.swing.ImageIcon(ScreenSlice.class.getResource("images/cursor_empty.gif")).getImage();
  public final static Image CURSOR_HAND_OPEN = new javax.swing.ImageIcon(ScreenSlice.class.getResource("images/cursor_hand_open.gif")).getImage();
  public final static Image CURSOR_HAND_CLOSED = new javax.swing.ImageIcon(ScreenSlice.class.getResource("images/cursor_hand_closed.gif")).getImage();
  public final static Image CURSOR_RESIZE_VERTICAL = new javax.swing.ImageIcon(ScreenSlice.class.getResource("images/cursor_resize_vertical.gif")).getImage();
  public final static Image CURSOR_RESIZE_HORIZONTAL = new javax.swing.ImageIcon(ScreenSlice.class.getResource("images/cursor_resize_horizontal.gif")).getImage();
  public final static Image CURSOR_RESIZE_NESW = new javax.swing.ImageIcon(ScreenSlice.class.getResource("images/cursor_resize_nesw.gif")).getImage();
  public final static Image CURSOR_RESIZE_NWSE = new javax.swing.ImageIcon(ScreenSlice.class.getResource("images/cursor_resize_nwse.gif")).getImage();
  public final static Image CURSOR_MAGIC_WAND = new javax.swing.ImageIcon(ScreenSlice.class.getResource("images/cursor_magic_wand.gif")).getImage();

  /**
   * Hotspot (15, 15) is the point of each cursor image that marks the mouse position.
   */
  public final static Cursor CUSTOM_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_ORANGE, new Point(15, 15), "Custom Cursor");
  public final static Cursor CUSTOM_CURSOR_WHITE = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_WHITE, new Point(15, 15), "Custom Cursor White");
  public final static Cursor CUSTOM_CURSOR_EMPTY = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_EMPTY, new Point(15, 15), "Custom Cursor Empty");
  public final static Cursor CUSTOM_CURSOR_HAND_OPEN = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_HAND_OPEN, new Point(15, 15), "Custom Cursor Hand Open");
  public final static Cursor CUSTOM_CURSOR_HAND_CLOSED = Toolkit.getDefaultToolkit()
          .createCustomCursor(CURSOR_HAND_CLOSED, new Point(15, 15), "Custom Cursor Hand Closed");
  public final static Cursor CUSTOM_CURSOR_RESIZE_VERTICAL = Toolkit.getDefaultToolkit()
          .createCustomCursor(CURSOR_RESIZE_VERTICAL, new Point(15, 15), "Custom Cursor Resize Vertical");
  public final static Cursor CUSTOM_CURSOR_RESIZE_HORIZONTAL = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_RESIZE_HORIZONTAL, new Point(15, 15),
          "Custom Cursor Resize Horizontal");
  public final static Cursor CUSTOM_CURSOR_RESIZE_NESW = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_RESIZE_NESW, new Point(15, 15),
          "Custom Cursor Resize NESW");
  public final static Cursor CUSTOM_CURSOR_RESIZE_NWSE = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_RESIZE_NWSE, new Point(15, 15),
          "Custom Cursor Resize NWSE");
  /**
   * The magic wand cursor uses its own hotspot (11, 11) rather than (15, 15).
   */
  public final static Cursor CUSTOM_CURSOR_MAGIC_WAND = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_MAGIC_WAND, new Point(11, 11), "Custom Cursor Magic Wand");

  /**
   * Index 5 is yellow (255, 255, 0) in each color table, and ANGLE_COLOR_INDEX 4 is cyan (0, 255,
   * 255). These must stay below the table length of 8.
   */
  public static final int RULER_COLOR_INDEX = 5;
  public static final int ANGLE_COLOR_INDEX = 4;
  public static final int MOUSE_SCROLL_THRESHLD = 5;

  /**
   * Leaves parentViewer, toolBox and mango null and registers no listeners, so mouse events never
   * reach this instance.
   */
  public ScreenSlice() {
    //intentionally do nothing
  }

  /**
   * Construct the panel.
   *
   * @param aViewer the viewer that holds this slice
   */
  public ScreenSlice(MangoSliceViewer aViewer) {
    // The component listens to its own mouse, motion and wheel events.
    addMouseListener(this);
    addMouseMotionListener(this);
    addMouseWheelListener(this);
    setDoubleBuffered(true);
    // Opaque tells Swing this component paints every pixel of its bounds, so nothing behind it is
    // painted first.
    setOpaque(true);
    // aViewer must not be null, because getToolBox is called on it next. The tool box and
    // executive are read once here, so the viewer must already hold them.
    parentViewer = aViewer;
    toolBox = parentViewer.getToolBox();
    mango = parentViewer.getMangoExecutive();
  }

  /**
   * Lighter reset than clear(): images are dropped without flush, and mango, the overlays and the
   * overlay images are left in place.
   */
  public void clearForReload() {
    // Runs while sliceListeners is still set, before the vector is nulled on the next line.
    removeAllSliceListeners();
    // The listener vector is left null, not emptied.
    sliceListeners = null;
    screenTransform = null;
    radiologicalTransform = null;
    screenSliceFiltered = null;
    screenSlice = null;
    rgbData = null;
    boundingBox = null;
    tempTransformedPoint = null;
    verticalBottom = null;
    verticalTop = null;
    horizontalRight = null;
    horizontalLeft = null;
    current = null;
    structureElement = null;
    roi = null;
    parentViewer = null;
    volume = null;
    toolBox = null;
  }

  /**
   * Removes all memory consuming objects and detaches itself from the parents.
   */
  public void clear() {
    // Listeners are removed first, while sliceListeners still exists. The vector is only cleared
    // and nulled further down.
    removeAllSliceListeners();

    if (screenSlice != null) {
      // flush releases resources the image may still cache. The reference is then dropped so the
      // pixel data can be collected.
      screenSlice.flush();
      screenSlice = null;
    }
    if (screenSliceFiltered != null) {
      screenSliceFiltered.flush();
      screenSliceFiltered = null;
    }
    if (overlayMixer != null) {
      overlayMixer.flush();
      overlayMixer = null;
    }
    if (histogramOverlay != null) {
      histogramOverlay.flush();
      histogramOverlay = null;
    }
    if (histogramOverlay != null) {
      histogramOverlay.flush();
      histogramOverlay = null;
    }
    if (textureImage != null) {
      textureImage.flush();
      textureImage = null;
    }
    if (pluginOverlay != null) {
      pluginOverlay.flush();
      pluginOverlay = null;
    }
    // Each overlay image is flushed before its slot is nulled. Null slots are skipped, so partly
    // filled arrays are handled.
    if (overlayScreenSlice != null) {
      for (int ctr = 0; ctr < overlayScreenSlice.length; ctr++) {
        if (overlayScreenSlice[ctr] != null) {
          overlayScreenSlice[ctr].flush();
          overlayScreenSlice[ctr] = null;
        }
      }
    }
    // The array itself is dropped whether or not it held any images.
    overlayScreenSlice = null;
    if (overlayScreenSliceFiltered != null) {
      for (int ctr = 0; ctr < overlayScreenSliceFiltered.length; ctr++) {
        if (overlayScreenSliceFiltered[ctr] != null) {
          overlayScreenSliceFiltered[ctr].flush();
          overlayScreenSliceFiltered[ctr] = null;
        }
      }
    }
    overlayScreenSliceFiltered = null;

    // Emptying the Vector before dropping it means any other holder of the same Vector also sees
    // no listeners.
    if (sliceListeners != null) {
      sliceListeners.clear();
      sliceListeners = null;
    }
    screenTransform = null;
    radiologicalTransform = null;
    screenSliceFiltered = null;
    screenSlice = null;
    rgbData = null;
    boundingBox = null;
    tempTransformedPoint = null;
    verticalBottom = null;
    verticalTop = null;
    horizontalRight = null;
    horizontalLeft = null;
    current = null;
    structureElement = null;
    roi = null;
    parentViewer = null;
    volume = null;
    toolBox = null;
    // Unlike clearForReload, this also detaches from the executive, so the instance cannot be used
    // again without fresh wiring.
    mango = null;

    // Drops every cached geometry object, handle point and path so nothing from the old volume
    // stays reachable from this component.
    bounds = null;
    selectionShapeBounds = null;
    adjustingRealShapeBounds = null;
    adjustingShapeBounds = null;
    boundingBox = null;
    centroidTransformed = null;
    centroidImage = null;
    crosssectionPoint = null;
    tempTransformedPoint = null;
    verticalBottom = null;
    verticalTop = null;
    horizontalRight = null;
    horizontalLeft = null;
    northWestHandle = null;
    westHandle = null;
    southWestHandle = null;
    southHandle = null;
    southEastHandle = null;
    eastHandle = null;
    northEastHandle = null;
    northHandle = null;
    checkBoundsPoint = null;
    selectionShapeStartPoint = null;
    tempPOIPoint = null;
    editingPoint = null;
    polyLineLast = null;
    polyLineStart = null;
    adjustingLOIShapeGrabPoint = null;
    adjustingShapeGrabPoint = null;
    calcLabel = null;
    orientP = null;
    orientA = null;
    orientR = null;
    orientL = null;
    adjustingRealShapeStartPoint = null;
    current = null;
    structureElement = null;
    polyLinePath = null;
    allSelectedBoundsPath = null;
    handlesPath = null;
    handle = null;
    centroidMarkerOutter = null;
    centroidMarker = null;
    crosssectionMarker = null;
    centroidCoorType = null;
    centroidCoor = null;

    // ROI, line and point managers and the shapes being edited are released together, so no edit
    // state survives the clear.
    adjustingShape = null;
    roi = null;
    selectionShape = null;
    adjustingLOITransformableShape = null;
    adjustingRealShape = null;
    managerLOI = null;
    managerSpecialLOI = null;
    editingLOI = null;
    adjustingLOI = null;
    managerPOI = null;
    managerSpecialPOI = null;
    adjustingPOI = null;
    // Overlay data goes last. hasOverlay and overlayRGBData are nulled along with overlays, so
    // they stay in step.
    overlays = null;
    overlayRGBData = null;
    hasOverlay = null;
    shrinkWrapper = null;
  }

}
