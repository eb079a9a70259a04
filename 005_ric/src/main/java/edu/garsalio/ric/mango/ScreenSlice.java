package edu.garsalio.ric.mango;

import edu.garsalio.ric.mango.viewerslice.screen.TransformableShape;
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
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.DataBufferInt;
import java.awt.font.TextLayout;
import java.awt.Graphics;
import edu.garsalio.ric.roi.LOIShapeUser;
import java.awt.Frame;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.event.MouseWheelEvent;
import java.util.Enumeration;
import java.util.Iterator;
import edu.garsalio.ric.volume.ImageTransform;

/**
 * Swing component that paints one slice and acts as its own mouse, motion and wheel listener; the
 * constructor taking a viewer does the wiring.
 *
 * This class represents a single "slice" of a 3D volume in Mango.
 */
public class ScreenSlice extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener {

  private static final long serialVersionUID = 1L;

  /**
   * The parent viewer associated with this <code>ScreenSlice</code>.
   */
  private MangoSliceViewer parentViewer; // the viewer that owns this slice
  /**
   * Volume sampled for the base slice pixels; the overlays carry their own volumes, and both
   * references are set by setInitData.
   */
  private Volume volume;
  /**
   * The toolbox associated with this <code>ScreenSlice</code>.
   */
  private MangoToolBox toolBox;
  /**
   * Reference to the top-level <code>Mango</code> object.
   */
  private MangoExecutive mango;
  /**
   * Maps image pixel coordinates to component coordinates before any zoom; it is the first factor
   * of finalTransform, is replaced by setTransform, and on its own places the orientation and
   * statistics labels, which therefore do not move with zoom or pan.
   */
  private AffineTransform screenTransform;
  // this is the transformation that is currently being made and should reflect screen coordinates directly
  private AffineTransform finalTransform; // combined
  // this transform is used to transform the points of the shape being adjusted
  private AffineTransform shapeTransform;
  /**
   * Rebuilt by updateZoomTransform as a uniform scale by the zoom factor plus a clamped
   * translation; because it is concatenated last into finalTransform, it is the first step applied
   * to an image point.
   */
  private AffineTransform zoomTransform; // zooms and pans
  /**
   * Scratch scale used only by updatePolyLinePath to rescale the in-progress screen-space poly
   * line when the screen scale changes.
   */
  private AffineTransform polyLineScreenTransform;
  /**
   * Mirror that sends x to xDim - x, built in setInitData, so pixel 0 lands on xDim;
   * updateFinalTransform inserts it only in radiological mode and only for slice directions 0 and
   * 1.
   */
  private AffineTransform radiologicalTransform;
  // raster screen slice without any
  // transforms or zooms applied
  private BufferedImage screenSlice, screenSliceFiltered;
  /** Mixed image of various logical overlay. */
  /** Overlay drawn on top of the slice when set. */
  private BufferedImage overlayMixer, histogramOverlay, pluginOverlay;
  /**
   * Its int raster is the same array as textureData, so the per-pixel writes in updateScreenSlice
   * change this image directly without any copy.
   */
  private BufferedImage textureImage; // image backed by the texture data, filtered and drawn into on texture updates
  /**
   * Rectangle the component bounds are pinned to once it exists; it starts as a longestDim square,
   * is moved by setBoundingBox, and also limits the cursor in checkBoundsCurrentLocation.
   */
  private Rectangle boundingBox;
  /**
   * Screen-space bounding rectangle of each of the eight ROI shapes, filled by
   * updateBoundsAndHandles and used both for the dashed selection frame and for grabbing a shape
   * by its body.
   */
  private Rectangle[] bounds; // point bounds (handles to adjust the
  /**
   * Image-space bounds of the ROI being resized, taken when it is grabbed; the drag scale factors
   * divide by its width and height, so they stay relative to the size at grab time.
   */
  private Rectangle adjustingShapeBounds;
  /**
   * Screen bounds of the rectangle or ellipse being drawn, a 1x1 box at the press point, used as
   * the fixed reference for its scaling during the drag.
   */
  private Rectangle adjustingRealShapeBounds;
  /**
   * Screen bounds of the shift-drag selection rectangle at press time, again a 1x1 box, so scaling
   * it by the cursor offset grows it from the press point.
   */
  private Rectangle selectionShapeBounds;
  // for cross
  // sectional lines
  // in the MPR slice
  // preview
  private Point2D.Double horizontalLeft, horizontalRight, verticalTop, verticalBottom;
  // used in the transformation functions to prevent having to create a new one each time
  private Point2D.Double tempTransformedPoint; // used to convert points from
  // real coordinates to
  // screen coordinates (double)
  private Point2D.Double crosssectionPoint; // where the focal point center
  // lines of this slice cross
  // each other
  private Point2D.Double centroidImage;
  /**
   * Screen position of centroidImage, where the centroid and centre markers are placed.
   */
  private Point2D.Double centroidTransformed;
  /**
   * Cursor position in image pixels, obtained by inverting finalTransform and truncating; hit
   * tests and shape edits use this point, while currentCursorX and currentCursorY keep the raw
   * screen coordinates.
   */
  private Point current;
  // selectionShape)
  private Point[] northHandle, northEastHandle, eastHandle, southEastHandle, southHandle, southWestHandle, westHandle, northWestHandle; // handle
  // locations
  private Point adjustingRealShapeStartPoint;
  /**
   * Screen positions of the four orientation letters, computed by updateLabelPositions; L and R
   * are swapped in radiological mode for directions 0 and 1.
   */
  private Point orientL, orientR, orientA, orientP;
  /**
   * Scratch point recomputed before each statistics string is drawn.
   */
  private Point calcLabel;
  /**
   * Image-space points where a ROI handle or body, and an LOI, were grabbed; drag displacements
   * and scale factors are measured from them.
   */
  private Point adjustingShapeGrabPoint, adjustingLOIShapeGrabPoint;
  /**
   * Screen-space start and last vertex of the poly line being drawn; the start is used for the
   * close test and the last vertex for the rubber-band segment drawn to the cursor.
   */
  private Point polyLineStart, polyLineLast;
  /**
   * Vertex of the edited line returned by editLineAt; mouseDragged moves this same point object to
   * the cursor, which edits the line in place.
   */
  private Point editingPoint;
  /**
   * Scratch holding a POI's two in-plane coordinates for distance tests against current.
   */
  private Point tempPOIPoint;
  /**
   * Screen point where the selection rectangle drag began.
   */
  private Point selectionShapeStartPoint;
  /**
   * Cursor clamped inside the bounding box by checkBoundsCurrentLocation; the shape-scaling
   * methods read this point rather than the raw cursor.
   */
  private Point checkBoundsPoint;
  /**
   * Brush outline in screen coordinates, an ellipse or a rectangle to match the ROI tool shape,
   * centred on the cursor.
   */
  private RectangularShape structureElement;
  // shape encompassing all
  private GeneralPath allSelectedBoundsPath, polyLinePath;
  // selected shapes
  private GeneralPath[] handlesPath; // the wireframe around each point bounds
  /**
   * Circles reused for the cross-section and centroid markers; their frames are reset before every
   * draw.
   */
  private Ellipse2D.Double crosssectionMarker;
  private Ellipse2D.Double centroidMarker;
  private Ellipse2D.Double centroidMarkerOutter;
  /**
   * Single ellipse that is re-framed and appended eight times to build each handlesPath entry.
   */
  private Ellipse2D.Double handle;
  /**
   * Listeners told at the start of each updateScreenSlice call, but only once addSliceListener has
   * been called at least once.
   */
  private Vector<SliceListener> sliceListeners = new Vector<SliceListener>();
  private Coordinate centroidCoor; // transformed centroid coordinate
  private Coordinate centroidCoorType; // centroid coordinate based on
  /**
   * ROI shape being resized or moved; shapeTransform is installed on it during the drag and reset
   * to the identity on release.
   */
  private ROIShape adjustingShape;
  /**
   * The <code>Shape</code> of the region-of-interest.
   */
  private ROIShape[] roi;
  /**
   * Screen-space rectangle or ellipse being drawn, and the wrapper of the LOI being dragged; each
   * carries a transform that the drag updates without touching the stored shape.
   */
  private TransformableShape adjustingRealShape, adjustingLOITransformableShape;
  /**
   * Shift-drag selection rectangle in screen coordinates; on release it is mapped back to image
   * space to select the objects inside it.
   */
  private TransformableShape selectionShape;
  /**
   * Manages <code>LOIShape</code>s.
   */
  private LOIManager managerLOI;
  /**
   * Manager of special lines that draw in their own colour and stroke, both per slice and as
   * static shapes shown on every slice.
   */
  private LOISpecialManager managerSpecialLOI;
  /**
   * Reference to an <code>LOIShape</code> that is currently being edited.
   */
  private LOIShape editingLOI;
  /**
   * Reference to an <code>LOIShape</code> that is being adjusted by the user.
   */
  private LOIShape adjustingLOI;
  /**
   * Drawn and edited only on the main image while the length display is switched on.
   */
  private LOIShape rulerShape; // shape used for ruler measurement tool
  /**
   * Drawn and edited only on the main image while the angle display is on, and edited only when
   * the ruler did not take the press.
   */
  private LOIShape angleShape; // shape used for protractor tool
  /**
   * Manages <code>POI</code>s
   */
  private POIManager managerPOI;
  /**
   * Manager of special points; they can be grabbed without being selected and draw with their own
   * settings instead of a ROI colour.
   */
  private POISpecialManager managerSpecialPOI;
  /**
   * Reference to an <code>POI</code> that is being adjusted by the user.
   */
  private POI adjustingPOI;
  // coorType (real,voxel,centroid)
  /** Volumes of the overlays to display. */
  private ScreenVolume[] overlays; // holds the references to the overlay volumes
  /**
   * Per-overlay raw and lookup-filtered images, created on demand by updateOverlays; drawOverlays
   * filters the first into the second at every paint.
   */
  private BufferedImage[] overlayScreenSlice, overlayScreenSliceFiltered;
  /**
   * Each row aliases the raster of the matching overlayScreenSlice image, so writing a value here
   * changes that image directly.
   */
  private int[][] overlayRGBData; // holds the RGB values for each of the overlays at the current slice
  private boolean[] hasOverlay; // holds whether the corresponding overlay in overlays is defined
  private int[] shrinkWrapper; // work buffer passed to ShrinkWrap.doShrinkWrap
  /**
   * Most of these flags are snapshots of viewer modes taken in mousePressed or progress markers of
   * the current gesture; mouseDragged and mouseReleased read them so the whole gesture follows the
   * mode it started with.
   */
  private boolean showMask, roiExists, isROIDrawMode, isROIMode, isROIToolMode, roiCurrentExists, roiSelectionChanged, isDragging, isZoomMode, isAdjusting, mouseDragged,
          shapeAdjusted, isShiftDown, isGrabMode, isMainImage, isAdjustingRealShape, isROIRealShapeMode, realShapeAdjusted, isUpdatingPolyLine, isROIPolyLineMode,
          // keeps track of whether or not to use histogram
          // whether the histogram colouring is currently shown
          polyLineCloseArmed, isROIMagicWandMode, isShowingROI, useHistogram, showHistogram, isLOIMode, isUpdatingLOI, loiExists, loiSelectionChanged, isAdjustingLOI,
          shapeLOIAdjusted, isPOIMode, isAdjustingPOI, shapePOIAdjusted, isEditingLOI, isConnectingLOI, brokeLOI, showOrientation, showCrosssectionMarker;
  /**
   * Set during mousePressed: whether a double click toggled a POI, and whether the current slice
   * has any POIs in this direction.
   */
  private boolean poiSelectionChanged, poiExists;
  /**
   * Magic-wand sub-modes snapshotted at press, the line length and angle display switches, a latch
   * that blocks translation until the ROI shapes are refreshed, the pressed state and the ROI edge
   * display.
   */
  private boolean isROIMagicWandModeDelete, isROIMagicWandModeCopy, isROIMagicWandModeDilate, isROIMagicWandModeErode, showLineLength, showLineAngle, incrementShapeFlag,
          isROIMagicWandModePreserve, isPressed, showEdge;
  /**
   * Whether each ROI's image bounds have positive width and height; the dashed frame and handles
   * are drawn only when this holds.
   */
  private boolean[] selectedHasBounds;
  private boolean usePreview; // keeps track of whether or not to use preview mode
  // slice listeners are only notified once they have been initialized
  private boolean initializedSliceListeners;
  /**
   * Set by setPreviewPosition when the preview range extends past an edge of the slice; the three
   * pixel columns or rows at that edge are then painted white.
   */
  private boolean previewOutOfBoundsMaxX; // used to keep track of whether or not we are out of bounds on X+ plane
  private boolean previewOutOfBoundsMaxY; // used to keep track of whether or not we are out of bounds on Y+ plane
  private boolean previewOutOfBoundsMinX; // used to keep track of whether or not we are out of bounds on X- plane
  private boolean previewOutOfBoundsMinY; // used to keep track of whether or not we are out of bounds on Y- plane
  /**
   * True between mouseEntered and mouseExited; brush painting, cursor choice, mouse labels and the
   * brush outline all depend on it.
   */
  private boolean containsMouse;
  private boolean showCrosshairs;
  /**
   * Value returned by the brush press call, or forced by the mode bits, and passed on to the drag
   * calls and to setShape for the whole stroke.
   */
  private boolean roiFill;
  private boolean selectionShapeAdjusted;
  private boolean isAdjustingSelectionShape;
  /**
   * True from an alt-shift press on a zoomed view until release; while it holds, drags only move
   * the pan location.
   */
  private boolean isPanning;
  private boolean rulerShapeChanged;
  private boolean angleShapeChanged;
  /**
   * Set by a single meta-click press; drags then report window-level deltas instead of editing
   * anything.
   */
  private boolean isWindowMode;
  /**
   * Set when a wheel zoom switches the toolbox selection mode, so the next mouse move knows to
   * switch it back.
   */
  private boolean mouseWheelStarted;
  // longer x or y dimension
  // number of slices
  // the number of voxels in the base screen vol volume in the X direction
  // the number of voxels in the base screen vol volume in the Y direction
  private int xDim, yDim, longestDim, numSlices;
  // currently viewed slice
  /**
   * Index of the current slice.
   */
  /**
   * The axis of this slice.
   */
  // axis the slice is taken along: 0 = z, 1 = y, 2 = x
  private int currentX, currentY, currentCursorX, currentCursorY, currentSlice, grabLocation, currentToolSize, sliceDirection;
  /**
   * Screen position at press, the zoom drag's reference point, and the ROI index, ROI mode bits,
   * adjusted shape index and cursor codes of the current gesture.
   */
  private int originalMouseX, originalMouseY, currentROI, roiMode, adjustingNum, currentCursorType, draggingCursorType;
  private int histogramAlpha; // the alpha level to use when displaying the portions covered by the histogram
  /**
   * Index into the orientation colour arrays; a value of 0 makes every orientation letter a
   * question mark.
   */
  private int orientationCertainty;
  private int[] rgbData; // rgb values of the current slice for the ScreenVolume volume (BaseScreenVol)
  private int[] overlayMixerData; // used for mixing the overlays into a single overlay
  private int[] histogramData; // holds the RGB data for the rgb histogram
  // keeps track of which histogram REGION contains the lower threshold of the current
  // ROI we are examining
  // keeps track of which histogram REGION contains the upper threshold of the current
  private int[] histogramFirsts, histogramSeconds;
  // ROI we are examining
  private int textureXdim; // the number of voxels to use for textureData in the X direction
  private int[] textureData; // rgb values for the current slice for the texture
  /**
   * Click count of the last press; shape dragging needs a single click, while double clicks toggle
   * selections and break or connect lines.
   */
  private int clickCount;
  // starting position of the preview area in X
  // starting position of the preview area in Y
  // ending position of the preview area in X
  // ending position of the preview area in Y
  private int previewStartX, previewStartY, previewEndX, previewEndY;
  /**
   * Offset from the cursor to the grabbed POI in image pixels, added on each drag so the point
   * keeps its place relative to the cursor instead of jumping to it.
   */
  private int adjustingPOIGrabDiffX, adjustingPOIGrabDiffY;
  /**
   * Slice direction the cross-section marker belongs to; doPaint draws the marker only on a slice
   * with the same direction.
   */
  private int crosssectionDirection;
  /**
   * Screen cursor at the previous drag event; window-level changes are reported as the difference
   * from it.
   */
  private int previousMouseX;
  private int previousMouseY;
  /**
   * Sum of absolute wheel rotations since the last move, release or exit; wheel zoom starts only
   * once it exceeds 5.
   */
  private int mouseWheelPrimed;
  // physical pixel size
  // the size of a voxel in the X direction
  // the size of a voxel in the Y direction
  // the size of a voxel along the direction of traversal ("third" dimension)
  private double xSize, ySize, sliceSize, longestDimSize;
  // the sum of each voxel's x position * absolute voxel value
  // the sum of each voxel's y position * absolute voxel value
  // the sum of each voxel's absolute value (to change negatives into positives)
  // the sum of each voxel's value (added together)
  // the running total of how many voxels we are using in our calculations
  // the sum of each voxel's squared value
  private double centroidXSum, centroidYSum, centroidSumABS, calcSum, centroidCount, centroidSumOfSquares;
  // the lower bound of each histogram region
  // the upper bound of each histogram region
  private double[] histogramMins, histogramMaxs;
  private double previewSliceSize; // the size of a unit for previewing

  /**
   * Formatters for the statistics text: the first for counts and coordinates, the second for sum,
   * mean and SD.
   */
  private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(0);
  private static final DisplayNumberFormatter formatterLong = new DisplayNumberFormatter(1);
  private static final Font orientFont = new Font("SanSerif", Font.BOLD, 14);
  /**
   * Colour of the two crosshair lines.
   */
  private static final Color crosshairColor = new Color(28, 134, 238);
  public static final Color COLOR_WHITE_ALPHA = new Color(255, 255, 255, 128); // transparent 50% white
  /**
   * ROI colours indexed by the colour number 0 to 7 stored in ROIs, LOIs and POIs; the same index
   * is the histogram range number and the bit position in ROI selection masks.
   */
  public static final Color roiColors[] = { new Color(255, 0, 0), new Color(0, 255, 0), new Color(0, 0, 255), new Color(255, 0, 255), new Color(0, 255, 255), // red green blue violet turquoise yellow orange grey
          new Color(255, 255, 0), new Color(255, 127, 0), new Color(173, 198, 222) };
  /**
   * Same hues at alpha 64, used to fill masks while the edge is drawn as well, so the edge stays
   * visible over the fill.
   */
  public static final Color roiColorsAlpha[] = { new Color(255, 0, 0, 64), new Color(0, 255, 0, 64), new Color(0, 0, 255, 64), new Color(255, 0, 255, 64),
          new Color(0, 255, 255, 64), new Color(255, 255, 0, 64), new Color(255, 127, 0, 64), new Color(173, 198, 222, 64) };
  /**
   * Lighter variants used for in-progress outlines, dragged shapes, the brush outline before a
   * press and the handles of an active viewer.
   */
  public static final Color roiColorsPoly[] = { new Color(255, 128, 128), new Color(128, 255, 128), new Color(128, 128, 255), new Color(255, 128, 255), new Color(128, 255, 255), // selected polygon corresponding colors
          new Color(255, 255, 128), new Color(255, 166, 80), new Color(99, 153, 222) };
  /**
   * One letter per colour, in the same order as roiColors.
   */
  protected static final char[] roiColorChars = { 'r', 'g', 'b', 'm', 'c', 'y', 'o', 's' };

  /**
   * Two-pixel stroke for the ruler, protractor, cross-section marker and brush outline.
   */
  private static final Stroke toolStroke = new BasicStroke(2);
  /**
   * Dashed one-pixel stroke, 5 on and 5 off, for selection frames and the selection rectangle.
   */
  private static final Stroke strokePhase1 = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] { 5f, 5f }, 0f);

  /**
   * Values of sliceDirection; the rest of the code tests 0, 1 and 2 literally and maps them to the
   * XY, XZ and YZ planes of the volume.
   */
  public static final int SLICE_DIRECTION_AXIAL = 0;
  public static final int SLICE_DIRECTION_CORONAL = 1;
  public static final int SLICE_DIRECTION_SAGITTAL = 2;
  public static final int SLICE_DIRECTION_TEMPORAL = 3;

  /**
   * Opaque black and opaque white in ARGB, the values updateScreenSlice writes for base pixels at
   * or below the black level and above the white level.
   */
  public static final int SCREEN_SLICE_MIN = 0xFF000000;
  public static final int SCREEN_SLICE_MAX = 0xFFFFFFFF;
  /**
   * Overlay range from fully transparent zero to opaque white.
   */
  public static final int OVERLAY_SLICE_MIN = 0x00000000;
  public static final int OVERLAY_SLICE_MAX = 0xFFFFFFFF;

  /**
   * Cursor codes cached in currentCursorType so that setCursor runs only when the code changes.
   */
  private static final int CURSOR_TYPE_EMPTY = 0;
  private static final int CURSOR_TYPE_SYSTEM = 1;
  private static final int CURSOR_TYPE_CROSSHAIRS = 2;
  private static final int CURSOR_TYPE_HAND_OPEN = 12;
  private static final int CURSOR_TYPE_HAND_CLOSED = 20;
  /**
   * Bit shared by every resize code: 96, 160, 288 and 544 are 64, 128, 256 and 512 each plus 32,
   * so updateCursor tests type & 32 to tell that some resize cursor is already showing.
   */
  private static final int CURSOR_TYPE_RESIZE = 32;
  private static final int CURSOR_TYPE_RESIZE_VERTICAL = 96;
  private static final int CURSOR_TYPE_RESIZE_HORIZONTAL = 160;
  private static final int CURSOR_TYPE_RESIZE_NESW = 288;
  private static final int CURSOR_TYPE_RESIZE_NWSE = 544;
  private static final int CURSOR_TYPE_MAGIC_WAND = 1024;

  /**
   * Direction bits; combined, they give the handle codes returned by findProximalHandle and stored
   * in grabLocation, for example NORTH_WEST = 1 | 8 = 9 and SOUTH_EAST = 2 | 4 = 6.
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
   * Code for grabbing a shape by its body rather than a handle; it shares no bit with the four
   * direction bits.
   */
  private static final int INSIDE = 16;

  /**
   * Cursor images loaded from class resources when the class is first initialised.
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
   * All these cursors use the hotspot (15, 15) except the magic wand, which uses (11, 11).
   */
  public final static Cursor CUSTOM_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_ORANGE, new Point(15, 15), "Custom Cursor");
  public final static Cursor CUSTOM_CURSOR_WHITE = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_WHITE, new Point(15, 15), "Custom Cursor White");
  public final static Cursor CUSTOM_CURSOR_EMPTY = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_EMPTY, new Point(15, 15), "Custom Cursor Empty");
  public final static Cursor CUSTOM_CURSOR_HAND_OPEN = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_HAND_OPEN, new Point(15, 15), "Custom Cursor Hand Open");
  /**
   * Cursor shape used for grabbing shapes in <code>ScreenSlice</code>s.
   */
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
  public final static Cursor CUSTOM_CURSOR_MAGIC_WAND = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_MAGIC_WAND, new Point(11, 11), "Custom Cursor Magic Wand");

  /**
   * Index into roiColors of the ruler colour; doPaint uses the same index literally, as it uses 4
   * for the protractor.
   */
  public static final int RULER_COLOR_INDEX = 5;
  public static final int ANGLE_COLOR_INDEX = 4;
  /**
   * Same value as the wheel priming limit that mouseWheelMoved tests literally.
   */
  public static final int MOUSE_SCROLL_THRESHLD = 5;

    // recomputes the pixel, texture, histogram, preview and overlay data of the given slice
    public void updateScreenSlice(int slice, ImageTransform xform, boolean updateTexture) {
        // do not attempt to update if there is no parent viewer
        if (parentViewer == null) {
            // Without a viewer there is no screen volume, origin or lookup table to read.
            return;
        }
        // Rebuilds every per-pixel buffer for the given slice in one row-major pass: base grey
        // values into rgbData, texture values, ROI statistics sums, and histogram or preview
        // colouring into histogramData; then a second pass per visible overlay, and a remap of
        // logical overlays. Any exception is printed and swallowed, so a failed pass leaves the
        // buffers partly rewritten.
        try {
            // Listeners receive currentSlice rather than the slice argument, and they are told
            // before the buffers change.
            if (initializedSliceListeners) {
                notifyAllSliceListeners();
            }

            int colour;
            double temp = 0;
            double tempTexture = 0;
            double tempABS = 0;
            int offsetY;
            int offset;
            int textureOffsetY;
            int textureOffset;
            double screenImageRatio;
            double screenImageBlack;
            double screenImageWhite;
            boolean isWorldMode;
            // Base-volume transform flags; both are reassigned to each overlay's own flags inside
            // the overlay loop.
            boolean isIndexTransformMode = parentViewer.getScreenVolume().isIndexTransformMode();
            boolean isWorldTransformMode = parentViewer.getScreenVolume().isWorldTransformMode();
            boolean inMaskArea = true;
            // keeps track of whether or not there are any overlays
            boolean hasOverlays = parentViewer.hasOverlays();
            // used to track whether or not there are logical overlays to remap after mixing
            boolean hasLogicalOverlays = false;
            // used to keep track if we are showing ROI stats or not
            boolean isShowingStats = parentViewer.isShowingROIStats();
            boolean hasCurrentROI = parentViewer.getROIManager().hasROI(parentViewer.getCurrentROI());
            // Histogram overlay code 0 means the histogram belongs to the base volume; code n
            // selects overlay n - 1, so code 3 colours by overlays[2].
            boolean isHistogramOverlaySelected = parentViewer.getHistogramOverlayCode() > 0;
            boolean isHistogramUsingROI = parentViewer.isHistogramUsingROI();
            int histogramOverlayIndex = parentViewer.getHistogramOverlayCode() - 1;
            int ctrH;
            boolean added;
            int ctr;
            int tempVal;
            // Texture values at or below this threshold become black.
            double screenSurfaceThresh = parentViewer.getSurfaceThreshold();
            // Offsets added to the slice index when the texture, or an overlay with an explicit
            // transform, is read by index.
            int xDiffOrigin = parentViewer.getOriginDiffX();
            int yDiffOrigin = parentViewer.getOriginDiffY();
            int zDiffOrigin = parentViewer.getOriginDiffZ();
            // Flips every black and white comparison for volumes marked negative; the overlay loop
            // overwrites it with each overlay's own flag.
            boolean isNegative = parentViewer.getBaseScreenVol().isNegative();
            LogicalManager logicalManager = parentViewer.getLogicalManager();
            boolean isLogical;

            // The grey level is (value - black) * ratio + 0.5 truncated; with black 100 and ratio
            // 0.5 a value of 300 gives level 100.
            screenImageRatio = parentViewer.getScreenRatio();
            screenImageBlack = parentViewer.getScreenSliceMin();
            screenImageWhite = parentViewer.getScreenSliceMax();
            isWorldMode = toolBox.isWorldMode();
            Coordinate origin = parentViewer.getOrigin();

            // tell the parent viewer to update the edit menu
            parentViewer.updateFrameEditMenu();

            // tell the parent viewer to update the histogram dialog
            parentViewer.updateHistogramDialog();

            // Statistics sums are rebuilt by every pass and read later by doPaint, so they always
            // describe the last slice rendered, including a slice rendered by getImage.
            centroidXSum = centroidYSum = centroidSumABS = calcSum = centroidCount = centroidSumOfSquares = 0;

            // Both loops cover the slice row by row; offset indexes the xDim-wide buffers and
            // textureOffset the texture, whose row width textureXdim can differ from xDim.
            for (int y = 0; y < yDim; y++) {
                offsetY = xDim * y;
                textureOffsetY = textureXdim * y;
                for (int x = 0; x < xDim; x++) {
                    offset = offsetY + x;
                    textureOffset = textureOffsetY + x;

                    // World mode samples by physical position relative to the origin: the first
                    // screen axis grows with the index while the other axes are flipped as origin
                    // minus index. For an axial slice with origin x 64 and voxel size 2, pixel x
                    // 70 samples at 12.
                    if (isWorldMode) {
                        if (sliceDirection == 0) {
                            temp = volume.getVoxelValueAtCoordinate((x - origin.xInt) * xSize, (origin.yInt - y) * ySize,
                                    (origin.zInt - slice) * sliceSize, isWorldTransformMode);
                        } else if (sliceDirection == 1) {
                            temp = volume.getVoxelValueAtCoordinate((x - origin.xInt) * xSize, (origin.yInt - slice) * sliceSize,
                                    (origin.zInt - y) * ySize, isWorldTransformMode);
                        } else if (sliceDirection == 2) {
                            // Sagittal slices put the slice index on x, the screen x on y and the
                            // screen y on z.
                            temp = volume.getVoxelValueAtCoordinate((slice - origin.xInt) * sliceSize, (origin.yInt - x) * xSize,
                                    (origin.zInt - y) * ySize, isWorldTransformMode);
                        }
                    } else {
                        // Index mode with an explicit transform samples the volume's current
                        // timepoint through it; otherwise the screen volume's index transform flag
                        // decides whether a transform applies.
                        if (xform != null) {
                            if (sliceDirection == 0) {
                                temp = volume.getVoxelValueAtIndex(x, y, slice, volume.getCurrentTimepoint(), xform);
                            } else if (sliceDirection == 1) {
                                temp = volume.getVoxelValueAtIndex(x, slice, y, volume.getCurrentTimepoint(), xform);
                            } else {
                                temp = volume.getVoxelValueAtIndex(slice, x, y, volume.getCurrentTimepoint(), xform);
                            }
                        } else {
                            if (sliceDirection == 0) {
                                temp = volume.getVoxelValueAtIndex(x, y, slice, isIndexTransformMode);
                            } else if (sliceDirection == 1) {
                                temp = volume.getVoxelValueAtIndex(x, slice, y, isIndexTransformMode);
                            } else {
                                temp = volume.getVoxelValueAtIndex(slice, x, y, isIndexTransformMode);
                            }
                        }
                    }

                    // used for calculating stats (when "show stats" is activated)
                    inMaskArea = true;
                    // Statistics are gathered only while stats are shown or the base-volume
                    // histogram is displayed; otherwise inMaskArea stays true for every pixel.
                    if (isShowingStats || (useHistogram && showHistogram && !isHistogramOverlaySelected)) {
                        // With a current ROI only voxels inside it count; the ROI test takes the
                        // volume coordinate in the axis order the slice direction needs.
                        if (hasCurrentROI) {
                            if (sliceDirection == 0) {
                                inMaskArea = parentViewer.getROIManager().isInside(x, y, slice, parentViewer.getCurrentROI());
                            } else if (sliceDirection == 1) {
                                inMaskArea = parentViewer.getROIManager().isInside(x, slice, y, parentViewer.getCurrentROI());
                            } else {
                                inMaskArea = parentViewer.getROIManager().isInside(slice, x, y, parentViewer.getCurrentROI());
                            }
                        } else {
                            // With no current ROI every voxel of the slice counts.
                            inMaskArea = !hasCurrentROI;
                        }

                        // Centroid sums weight positions by the absolute value so negative
                        // intensities still pull the centroid; the plain and squared sums feed the
                        // mean and SD shown by doPaint.
                        if (inMaskArea) {
                            tempABS = Math.abs(temp);
                            centroidXSum += tempABS * x;
                            centroidYSum += tempABS * y;
                            calcSum += temp;
                            centroidSumABS += tempABS;
                            centroidCount++;
                            centroidSumOfSquares += temp * temp;
                        }
                    }
                    // in world mode the texture value is read by index, shifted by the origin difference
                    if (isWorldMode && !isIndexTransformMode) {
                        if (xform != null) {
                            if (sliceDirection == 0) {
                                tempTexture = volume.getVoxelValueAtIndex(x, y, slice + zDiffOrigin, volume.getCurrentTimepoint(), xform);
                            } else if (sliceDirection == 1) {
                                tempTexture = volume.getVoxelValueAtIndex(x, slice + yDiffOrigin, y, volume.getCurrentTimepoint(), xform);
                            } else {
                                tempTexture = volume.getVoxelValueAtIndex(slice + xDiffOrigin, x, y, volume.getCurrentTimepoint(), xform);
                            }
                        } else {
                            if (sliceDirection == 0) {
                                tempTexture = volume.getVoxelValueAtIndex(x, y, slice + zDiffOrigin, false);
                            } else if (sliceDirection == 1) {
                                tempTexture = volume.getVoxelValueAtIndex(x, slice + yDiffOrigin, y, false);
                            } else {
                                tempTexture = volume.getVoxelValueAtIndex(slice + xDiffOrigin, x, y, false);
                            }
                        }
                    }

                    // Values at or below black become opaque black and values above white opaque
                    // white; for negative volumes both comparisons are reversed.
                    if ((!isNegative && temp <= screenImageBlack) || (isNegative && temp >= screenImageBlack)) {
                        // black
                        colour = 0xff000000;
                    } else if ((!isNegative && temp > screenImageWhite) || (isNegative && temp < screenImageWhite)) {
                        // white
                        colour = 0xffffffff;
                    } else {
                        // calculate only for the values between sliceBlack and sliceWhite
                        colour = (int) (((temp - screenImageBlack) * screenImageRatio) + 0.5);
                        // The grey level is copied into the red, green and blue bytes under an
                        // opaque alpha, so level 100 (0x64) gives 0xff646464.
                        colour = colour | colour << 8 | colour << 16 | 0xff000000;
                    }
                    rgbData[offset] = colour;

                    // Texture pixels are written only when asked for and when a texture image is
                    // attached.
                    if (updateTexture) {
                        if (isWorldMode && !isIndexTransformMode) {
                            if (textureData != null) {
                                // values at or below the surface threshold are black, values between the surface threshold
                                // and the black level are marked with DO_NOT_THRESH_INDICATOR
                                if ((!isNegative && tempTexture <= screenSurfaceThresh) || (isNegative && tempTexture >= screenSurfaceThresh)) {
                                    // Three bands: at or below the surface threshold black,
                                    // between the threshold and the black level the marker value
                                    // that ShrinkWrap recognises, and above that the normal grey
                                    // mapping or opaque white.
                                    textureData[textureOffset] = 0xff000000;
                                } else if (tempTexture > screenSurfaceThresh && tempTexture <= screenImageBlack) {
                                    textureData[textureOffset] = ShrinkWrap.DO_NOT_THRESH_INDICATOR;
                                }
                                // otherwise check for pure white
                                else if ((!isNegative && tempTexture > screenImageWhite) || (isNegative && tempTexture < screenImageWhite)) {
                                    textureData[textureOffset] = 0xffffffff;
                                }
                                // otherwise calculate the intensity
                                else {
                                    colour = (int) (((tempTexture - screenImageBlack) * screenImageRatio) + 0.5);
                                    colour = colour | colour << 8 | colour << 16 | 0xff000000;
                                    textureData[textureOffset] = colour;
                                }
                            }
                        } else if (textureData != null) {
                            // values at or below the surface threshold are black, values between the surface threshold and the
                            // black level are marked with DO_NOT_THRESH_INDICATOR, the rest use the slice colour
                            if ((!isNegative && temp <= screenSurfaceThresh) || (isNegative && temp >= screenSurfaceThresh)) {
                                // Outside world mode the texture reuses the slice pixel's colour
                                // once the value clears the black level.
                                textureData[textureOffset] = 0xff000000;
                            } else if (temp > screenSurfaceThresh && temp <= screenImageBlack) {
                                textureData[textureOffset] = ShrinkWrap.DO_NOT_THRESH_INDICATOR;
                            } else {
                                textureData[textureOffset] = rgbData[offset];
                            }
                        }
                    }

                    // calculate the histogram colouring of the base volume (the overlay histogram is handled below)
                    if (useHistogram && showHistogram && !isHistogramOverlaySelected && !usePreview) {
                        // Preview colouring replaces this pass entirely, because the condition
                        // excludes usePreview.
                        added = false;
                        // systematically roll back the roi colors array (from later to earlier arrays) to give priority to later
                        // ROIs
                        for (ctrH = 7; ctrH >= 0 && !added; ctrH--) {
                            // Ranges are tried from colour 7 down and the first match wins, so a
                            // later colour covers an earlier one; outside the ROI with the
                            // histogram restricted to the ROI the pixel ends transparent. A value
                            // of -1 in histogramFirsts or histogramSeconds means no bin chosen;
                            // with both chosen the range spans from the lower bin's minimum to the
                            // higher bin's maximum, so bins 2 and 5 give mins[2] to maxs[5] in
                            // either order.
                            if (!inMaskArea && isHistogramUsingROI) {
                                // if we are not in the mask area and we are displaying the histogram in the ROI, set the color to
                                // transparent
                                histogramData[offset] = 0x00000000;
                            } else {
                                // if both first ans second are selected correctly
                                if (histogramFirsts[ctrH] != -1 && histogramSeconds[ctrH] != -1) {
                                    // if second is greater than first
                                    if (histogramSeconds[ctrH] > histogramFirsts[ctrH]) {
                                        // if the temp voxel value is within the Mins and Maxes at opposite ends
                                        if (temp >= histogramMins[histogramFirsts[ctrH]]
                                                && temp <= histogramMaxs[histogramSeconds[ctrH]]) {
                                            added = true;
                                            // The colour is the ROI hue with its alpha byte
                                            // replaced by histogramAlpha, which setHistogramAlpha
                                            // already shifted into the top byte; alpha 128 on red
                                            // gives 0x80ff0000.
                                            histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff) | histogramAlpha;
                                        }
                                    }
                                    // if first is greater than second
                                    else {
                                        // if the temp voxel value is within the Mins and Maxes at opposite ends
                                        if (temp >= histogramMins[histogramSeconds[ctrH]]
                                                && temp <= histogramMaxs[histogramFirsts[ctrH]]) {
                                            added = true;
                                            histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff) | histogramAlpha;
                                        }
                                    }
                                }
                                // if only first is selected
                                else if (histogramFirsts[ctrH] != -1) {
                                    // if the voxel value is within the range of the min and max value for first
                                    if (temp >= histogramMins[histogramFirsts[ctrH]] && temp <= histogramMaxs[histogramFirsts[ctrH]]) {
                                        added = true;
                                        histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff) | histogramAlpha;
                                    }
                                }
                            }
                        }
                        if (!added) {
                            // the color never got added (no ROI colors were selected) make this pixel transparent (so that we can
                            // see the base volume behind it)
                            histogramData[offset] = 0x00000000;
                        }
                    }

                    // Inside the preview rectangle pixels cycle through red, green and blue at
                    // alpha 0x80 for each previewSliceSize of physical distance from the preview
                    // start; outside it they are transparent.
                    if (usePreview) {
                        // set the histogramData value to be the preview color (assuming we are inside the preview zone)
                        if (x >= previewStartX && x < previewEndX && y >= previewStartY && y < previewEndY) {
                            if (sliceDirection == 0) {
                                // the colour alternates every previewSliceSize units
                                tempVal = ((int)(((x - previewStartX) * xSize) / previewSliceSize)) % 3;
                                // The band number is the physical distance divided by
                                // previewSliceSize, modulo 3: with xSize 1 and previewSliceSize 5,
                                // a pixel 12 from the start is in band 2 and shows blue. When the
                                // range runs past an edge, the three pixels at that edge show
                                // white.
                                if (previewOutOfBoundsMaxX && x >= (xDim - 3)) {
                                    histogramData[offset] = 0xffffffff;
                                } else if (previewOutOfBoundsMinX && x < 3) {
                                    histogramData[offset] = 0xffffffff;
                                } else {
                                    if (tempVal == 0) {
                                        histogramData[offset] = 0x80ff0000;
                                    } else if (tempVal == 1) {
                                        histogramData[offset] = 0x8000ff00;
                                    } else {
                                        histogramData[offset] = 0x800000ff;
                                    }
                                }
                            } else if (sliceDirection == 1) {
                                // the colour alternates every previewSliceSize units
                                tempVal = ((int)(((y - previewStartY) * ySize) / previewSliceSize)) % 3;
                                if (previewOutOfBoundsMaxY && y >= (yDim - 3)) {
                                    histogramData[offset] = 0xffffffff;
                                } else if (previewOutOfBoundsMinY && y < 3) {
                                    histogramData[offset] = 0xffffffff;
                                } else {
                                    if (tempVal == 0) {
                                        histogramData[offset] = 0x80ff0000;
                                    } else if (tempVal == 1) {
                                        histogramData[offset] = 0x8000ff00;
                                    } else {
                                        histogramData[offset] = 0x800000ff;
                                    }
                                }
                            } else if (sliceDirection == 2) {
                                // the colour alternates every previewSliceSize units
                                tempVal = ((int)(((x - previewStartX) * xSize) / previewSliceSize)) % 3;
                                // Sagittal previews band along x like axial ones, while coronal
                                // previews band along y.
                                if (previewOutOfBoundsMaxX && x >= (xDim - 3)) {
                                    histogramData[offset] = 0xffffffff;
                                } else if (previewOutOfBoundsMinX && x < 3) {
                                    histogramData[offset] = 0xffffffff;
                                } else {
                                    if (tempVal == 0) {
                                        histogramData[offset] = 0x80ff0000;
                                    } else if (tempVal == 1) {
                                        histogramData[offset] = 0x8000ff00;
                                    } else {
                                        histogramData[offset] = 0x800000ff;
                                    }
                                }
                            }
                        } else {
                            // make this pixel transparent so we can see underneath it
                            histogramData[offset] = 0x00000000;
                        }
                    } // if use preview

                    // reset the mixed overlay value
                    overlayMixerData[offset] = 0;
                } // for
            } // for

            // Overlay pass: each visible overlay is sampled over the same pixels into its own ARGB
            // row or, for logical overlays, summed into overlayMixerData.
            if (hasOverlays) {
                boolean allLogicalsHidden = parentViewer.getLogicalManager() != null && parentViewer.getLogicalManager().allLogicalHidden();

                // loop through all overlays
                for (ctr = 0; ctr < 8; ctr++) {
                    // A logical overlay is processed even when it is hidden, unless the logical
                    // manager reports that all logicals are hidden.
                    isLogical = hasOverlay[ctr] && overlays[ctr].isLogical() && !allLogicalsHidden;
                    if (hasOverlay[ctr] && (!overlays[ctr].isHidden() || isLogical)) {
                        // get a copy of the values we are going to use against the overlay
                        double overlayScreenMin = overlays[ctr].getScreenMin();
                        double overlayScreenMax = overlays[ctr].getScreenMax();
                        double overlayScreenRatio = overlays[ctr].getScreenRatio();
                        // Records that the remap pass after the loop is needed.
                        hasLogicalOverlays |= isLogical;
                        int alpha = overlays[ctr].getAlpha();
                        // The overlay's flags replace the base ones for the rest of the call,
                        // including the later overlays.
                        isNegative = overlays[ctr].isNegative();
                        boolean isMMmode = overlays[ctr].isMMmode();
                        int transformNumMM = overlays[ctr].getMMmodeTransformIndex();
                        // A transform index of -1 means millimetre sampling without a registration
                        // transform.
                        boolean useMMmodeTransform = transformNumMM != -1;
                        boolean isOverlayWorldMode = isWorldMode;
                        isIndexTransformMode = overlays[ctr].isIndexTransformMode();
                        isWorldTransformMode = overlays[ctr].isWorldTransformMode();
                        boolean usingTransform = overlays[ctr].getVolume().isUsingTransform();
                        // Used to get the original voxel values
                        Coordinate tempCoor = new Coordinate();

                        for (int y = 0; y < yDim; y++) {
                            offsetY = xDim * y;
                            for (int x = 0; x < xDim; x++) {
                                offset = offsetY + x;
                                // World mode or non-millimetre overlays sample by world coordinate
                                // or index like the base volume; millimetre-mode overlays sample
                                // at the voxel's physical position instead.
                                if (isOverlayWorldMode || !isMMmode) {
                                    if (isOverlayWorldMode) {
                                        // With an explicit transform the index is moved by the
                                        // origin difference, mapped through transformNative, then
                                        // converted to a world position, with 0 passed as the last
                                        // sampling argument.
                                        if (xform != null) {
                                            if (sliceDirection == 0) {
                                                tempCoor.setValues(x, y, slice + zDiffOrigin);
                                                tempCoor = xform.transformNative(tempCoor);
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * xSize,
                                                        (origin.yInt - tempCoor.yDbl) * ySize, (origin.zInt - tempCoor.zDbl) * sliceSize, 0);
                                            } else if (sliceDirection == 1) {
                                                tempCoor.setValues(x, slice + yDiffOrigin, y);
                                                tempCoor = xform.transformNative(tempCoor);
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * xSize,
                                                        (origin.yInt - tempCoor.yDbl) * sliceSize, (origin.zInt - tempCoor.zDbl) * ySize, 0);
                                            } else if (sliceDirection == 2) {
                                                tempCoor.setValues(slice + xDiffOrigin, x, y);
                                                tempCoor = xform.transformNative(tempCoor);
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * sliceSize,
                                                        (origin.yInt - tempCoor.yDbl) * xSize, (origin.zInt - tempCoor.zDbl) * ySize, 0);
                                            }
                                        } else {
                                            if (sliceDirection == 0) {
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((x - origin.xInt) * xSize,
                                                        (origin.yInt - y) * ySize, (origin.zInt - slice) * sliceSize,
                                                        usingTransform && isWorldTransformMode);
                                            } else if (sliceDirection == 1) {
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((x - origin.xInt) * xSize,
                                                        (origin.yInt - slice) * sliceSize, (origin.zInt - y) * ySize,
                                                        usingTransform && isWorldTransformMode);
                                            } else if (sliceDirection == 2) {
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((slice - origin.xInt) * sliceSize,
                                                        (origin.yInt - x) * xSize, (origin.zInt - y) * ySize,
                                                        usingTransform && isWorldTransformMode);
                                            }
                                        }
                                    } else {
                                        // Index sampling applies the overlay's own transform only
                                        // when its volume uses one and it is in index transform
                                        // mode; an explicit transform reads timepoint 0.
                                        if (xform != null) {
                                            if (sliceDirection == 0) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(x, y, slice, 0, xform);
                                            } else if (sliceDirection == 1) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(x, slice, y, 0, xform);
                                            } else if (sliceDirection == 2) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(slice, x, y, 0, xform);
                                            }
                                        } else {
                                            if (sliceDirection == 0) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(x, y, slice,
                                                        usingTransform && isIndexTransformMode);
                                            } else if (sliceDirection == 1) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(x, slice, y,
                                                        usingTransform && isIndexTransformMode);
                                            } else if (sliceDirection == 2) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(slice, x, y,
                                                        usingTransform && isIndexTransformMode);
                                            }
                                        }
                                    }
                                } else {
                                    // millimetre mode: the overlay is sampled at the physical position of the voxel
                                    if (xform != null) {
                                        // The physical position is the index times the voxel size
                                        // per axis, with the slice axis scaled by sliceSize.
                                        if (sliceDirection == 0) {
                                            tempCoor.setValues(x, y, slice + zDiffOrigin);
                                            tempCoor = xform.transformNative(tempCoor);
                                            temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * xSize, tempCoor.yDbl * ySize,
                                                    tempCoor.zDbl * sliceSize, 0);
                                        } else if (sliceDirection == 1) {
                                            tempCoor.setValues(x, slice + yDiffOrigin, y);
                                            tempCoor = xform.transformNative(tempCoor);
                                            temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * xSize, tempCoor.yDbl * sliceSize,
                                                    tempCoor.zDbl * ySize, 0);
                                        } else if (sliceDirection == 2) {
                                            tempCoor.setValues(slice + xDiffOrigin, x, y);
                                            tempCoor = xform.transformNative(tempCoor);
                                            temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * sliceSize, tempCoor.yDbl * xSize,
                                                    tempCoor.zDbl * ySize, 0);
                                        }
                                    } else if (sliceDirection == 0) {
                                        // Without an explicit transform the registration transform
                                        // is applied only when the overlay has one and its volume
                                        // uses transforms.
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(x * xSize, y * ySize, slice * sliceSize,
                                                usingTransform && useMMmodeTransform, transformNumMM);
                                    } else if (sliceDirection == 1) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(x * xSize, slice * sliceSize, y * ySize,
                                                usingTransform && useMMmodeTransform, transformNumMM);
                                    } else if (sliceDirection == 2) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(slice * sliceSize, x * xSize, y * ySize,
                                                usingTransform && useMMmodeTransform, transformNumMM);
                                    }
                                }

                                // logicals and ROIs are displayed according to different rules, so let's test for logical masks first
                                if (isLogical) {
                                    // A logical overlay adds its hash code only where cluster
                                    // rejection passes, the value clears the overlay minimum and
                                    // the overlay is fully opaque; the per-pixel sum then stands
                                    // for the set of logical overlays covering that pixel.
                                    if (parentViewer.passesClusterRejection(ctr, x, y, slice, sliceDirection)
                                            && ((!isNegative && temp > overlayScreenMin) || (isNegative && temp < overlayScreenMin))
                                            && alpha == 255) {
                                        // logical overlays add their hash codes, the sum is mapped to a colour below
                                        overlayMixerData[offset] += overlays[ctr].hashCode();
                                    }
                                } else {
                                    // if this ROI is below the threshold, then ignore it
                                    if ((!isNegative && temp < overlayScreenMin) || isNegative && temp > overlayScreenMin) {
                                        overlayRGBData[ctr][offset] = 0x00000000;
                                    }
                                    // pixels rejected by the cluster rejection are transparent
                                    else if (parentViewer.passesClusterRejection(ctr, x, y, slice, sliceDirection)) {
                                        if ((!isNegative && temp > overlayScreenMax) || (isNegative && temp < overlayScreenMax)) {
                                            // white
                                            overlayRGBData[ctr][offset] = 0xffffffff;
                                        } else {
                                            // calculate alpha and intensity
                                            colour = (int) (((temp - overlayScreenMin) * overlayScreenRatio) + 0.5);
                                            // The level fills all four bytes: minimum 10, ratio 2
                                            // and value 60 give (50 * 2 + 0.5) truncated to 100,
                                            // so 0x64646464.
                                            colour = colour | colour << 8 | colour << 16 | colour << 24;
                                            overlayRGBData[ctr][offset] = colour;
                                        }
                                    } else {
                                        overlayRGBData[ctr][offset] = 0x00000000;
                                    }
                                } // non-logical overlay mask

                                // histogram colouring when the histogram is taken from this overlay
                                if (useHistogram && showHistogram && isHistogramOverlaySelected && histogramOverlayIndex == ctr) {
                                    if (hasCurrentROI) {
                                        if (sliceDirection == 0) {
                                            inMaskArea = parentViewer.getROIManager().isInside(x, y, slice,
                                                    parentViewer.getCurrentROI());
                                        } else if (sliceDirection == 1) {
                                            inMaskArea = parentViewer.getROIManager().isInside(x, slice, y,
                                                    parentViewer.getCurrentROI());
                                        } else {
                                            inMaskArea = parentViewer.getROIManager().isInside(slice, x, y,
                                                    parentViewer.getCurrentROI());
                                        }
                                    } else {
                                        inMaskArea = !hasCurrentROI;
                                    }

                                    added = false;
                                    // systematically roll back the roi colors array (from later to earlier arrays) to give priority
                                    // to later ROIs
                                    for (ctrH = 7; ctrH >= 0 && !added; ctrH--) {
                                        if (!inMaskArea && isHistogramUsingROI) {
                                            // if we are not in the mask area and we are displaying the histogram in the ROI, set
                                            // the color to transparent
                                            histogramData[offset] = 0x00000000;
                                        } else {
                                            // if both first ans second are selected correctly
                                            if (histogramFirsts[ctrH] != -1 && histogramSeconds[ctrH] != -1) {
                                                // if second is greater than first
                                                if (histogramSeconds[ctrH] > histogramFirsts[ctrH]) {
                                                    // if the temp voxel value is within the Mins and Maxes at opposite ends
                                                    if (temp >= histogramMins[histogramFirsts[ctrH]]
                                                            && temp <= histogramMaxs[histogramSeconds[ctrH]]) {
                                                        added = true;
                                                        histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff)
                                                                | histogramAlpha;
                                                    }
                                                }
                                                // if first is greater than second
                                                else {
                                                    // if the temp voxel value is within the Mins and Maxes at opposite ends
                                                    if (temp >= histogramMins[histogramSeconds[ctrH]]
                                                            && temp <= histogramMaxs[histogramFirsts[ctrH]]) {
                                                        added = true;
                                                        histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff)
                                                                | histogramAlpha;
                                                    }
                                                }
                                            }
                                            // if only first is selected
                                            else if (histogramFirsts[ctrH] != -1) {
                                                // if the voxel value is within the range of the min and max value for first
                                                if (temp >= histogramMins[histogramFirsts[ctrH]]
                                                        && temp <= histogramMaxs[histogramFirsts[ctrH]]) {
                                                    added = true;
                                                    histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff)
                                                            | histogramAlpha;
                                                }
                                            }
                                        }
                                    }
                                    if (!added) {
                                        // the color never got added (no ROI colors were selected) make this pixel transparent (so
                                        // that we can see the base volume behind it)
                                        histogramData[offset] = 0x00000000;
                                    }
                                } // if overlay histo
                            } // for x
                        } // for y
                    }
                } // for all overlays

                // if we are showing at least one logical overlay, then we will remap our values using the logical manager
                if (hasLogicalOverlays) {
                    // Every pixel with a non-zero hash sum gets the logical manager's colour for
                    // that sum; zero means no logical overlay covered it, so it stays transparent.
                    for (int y = 0; y < yDim; y++) {
                        offsetY = xDim * y;
                        for (int x = 0; x < xDim; x++) {
                            offset = offsetY + x;
                            // we only try to remap a value if we are currently in a masked area
                            int hashCode = overlayMixerData[offset];
                            if (hashCode != 0) {
                                overlayMixerData[offset] = logicalManager.getColorOfVoxel(hashCode);
                            }
                        }
                    }
                }
            }

            // Texture finishing order: the base lookup table filters the image in place,
            // ShrinkWrap post-processes the raw ints using the table's minimum colour made opaque,
            // and then the overlays are drawn on top without a transform.
            if (updateTexture) {
                if (textureData != null) {
                    // apply the lookup table changes to the texture image (native size)
                    parentViewer.getBaseScreenVol().getLookupTableManager().getOp().filter(textureImage, textureImage);

                    // perform the shrink wrap algorithm on texture data for the surface
                    ShrinkWrap.doShrinkWrap(textureData, shrinkWrapper, xDim, yDim,
                            parentViewer.getBaseScreenVol().getLookupTableManager().getMinimumColor().getRGB() | 0xff000000, textureXdim);

                    // draw the overlay layers into the texture image
                    Graphics2D textureGraphics = (Graphics2D) textureImage.getGraphics();
                    drawOverlays(textureGraphics, null);
                    textureGraphics.dispose();
                }
            }
        } catch (Exception ex) {
            System.err.println("updateScreenSlice(): " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Set the ruler shape to be used when using the ruler tool.
     *
     * @param rulerShape the shape that we wish to use.
     */
    public void setRulerShape(LOIShape rulerShape) {
        this.rulerShape = rulerShape;
    }

    /**
     * Set the angle shape to be used when using the protractor tool
     *
     * @param angleShape the shape that we wish to use.
     */
    public void setAngleShape(LOIShape angleShape) {
        this.angleShape = angleShape;
    }
    
    /**
     * Set a visual display to indicate an area on the slice is being selected
     *
     * @param point current mouse location
     */
    private void updateSelectionBox(Point point) {
	// Scales the selection rectangle from its 1x1 press box by the clamped cursor's screen offset
	// from the press point; dragging 50 pixels right from width 1 gives xScale 51.
	checkBoundsCurrentLocation();
	double xScale = (double)(selectionShapeBounds.width + (checkBoundsPoint.x - selectionShapeStartPoint.x))/(double)selectionShapeBounds.width;
	double yScale = (double)(selectionShapeBounds.height + (checkBoundsPoint.y - selectionShapeStartPoint.y))/(double)selectionShapeBounds.height;
	
	// The translation pins the press corner, since x0 * s + (x0 - x0 * s) = x0, so the box grows
	// away from the press point and flips across it when the scale turns negative.
	double xTrans = selectionShapeBounds.x - (selectionShapeBounds.x * xScale);
	double yTrans = selectionShapeBounds.y - (selectionShapeBounds.y * yScale);
	
	selectionShape.setTransform(xScale,0.0,0.0,yScale,xTrans,yTrans);
	
	repaintInternal();
    }
    
    /**
     * Shape has changed during a selection on the slice
     *
     * @param point current mouse location
     */
    private void updateAdjustingRealShape(Point point) {
	// Same scaling as updateSelectionBox, applied to the rectangle or ellipse being drawn.
	checkBoundsCurrentLocation();
	//Calculate change from original bounds and set change to adjusting real shape
	double xScale = (double)(adjustingRealShapeBounds.width + (checkBoundsPoint.x - adjustingRealShapeStartPoint.x))/(double)adjustingRealShapeBounds.width;
	double yScale = (double)(adjustingRealShapeBounds.height + (checkBoundsPoint.y - adjustingRealShapeStartPoint.y))/(double)adjustingRealShapeBounds.height;
	double xTrans = adjustingRealShapeBounds.x - (adjustingRealShapeBounds.x * xScale);
	double yTrans = adjustingRealShapeBounds.y - (adjustingRealShapeBounds.y * yScale);
	
	adjustingRealShape.setTransform(xScale,0.0,0.0,yScale,xTrans,yTrans);
	repaintInternal();
	
    }
    
    /**
     * Coordinates are outside of bounding box so modify coordinates so that they are at the edge of the bounding box
     */
    private void checkBoundsCurrentLocation() {
	// Clamps to [0, width - 2] and [0, height - 2] of the bounding box; without a bounding box the
	// previous clamped point is kept.
	if (boundingBox != null) {
	    checkBoundsPoint.x  = Math.min(boundingBox.width - 2,Math.max(currentCursorX,0));
	    checkBoundsPoint.y = Math.min(boundingBox.height - 2,Math.max(currentCursorY,0));
	}
    }
    
    /**
     * Check to see if the selection made can grab a shape and perform the neccessary action
     *
     * @param shape Shape whose bounds define the selection area
     */
    private void selectAllROIsWithinBounds(TransformableShape shape) {
	try {
	    // The selection is mapped back to image pixels and trimmed at the slice origin; a
	    // transform that cannot be inverted lands in the catch and selects nothing.
	    Rectangle bounds = finalTransform.createInverse().createTransformedShape(shape.createTransformedShape()).getBounds();
	    bounds.x = Math.max(0,bounds.x);
	    bounds.y = Math.max(0,bounds.y);
	    bounds.width = Math.min(xDim,bounds.width);
	    bounds.height = Math.min(yDim, bounds.height);
	    // Boxes one pixel or less wide or high select nothing, so a plain shift-click selects no
	    // objects.
	    if (bounds.width > 1 && bounds.height > 1) {
		// POIs are found on the viewer's main slice number and direction, LOIs on this slice's
		// current slice.
		Vector<POI> allPOIs = managerPOI.findAllPOIsWithinBounds(bounds,
			parentViewer.getMainSliceNumber(),
			parentViewer.getMainSliceDirection());
		Iterator<POI> allPOIsIt = allPOIs.iterator();
		while (allPOIsIt.hasNext()) {
		    POI poi = allPOIsIt.next();
		    poi.setSelectedState(true);
		}
		
		Vector<LOIShape> allLOIs = managerLOI.findAllLOIsWithinBounds(bounds,currentSlice);
		Iterator<LOIShape> allLOIsIt = allLOIs.iterator();
		while (allLOIsIt.hasNext()) {
		    LOIShape loi = allLOIsIt.next();
		    loi.setSelectedState(true);
		}
		
		// Bit n marks ROI colour n when its whole image bounds lie inside the box; ROIs 0 and 2
		// inside give 5, and OR with a current selection mask of 2 gives 7, so the selection only
		// grows.
		byte selectMask = 0;
		for (int ctr = 0; ctr < 8; ctr++) {
		    if (roi != null) {
			if (roi[ctr] != null && bounds.contains(roi[ctr].getBounds())) {
			    selectMask |= (1<<ctr);
			}
		    }
		}
		
		selectMask |= parentViewer.getROIManager().getSelectedROIs();
		parentViewer.getROIManager().selectSome(selectMask);
	    }
	} catch (Exception ex) {
	    System.err.println("ScreenSlice.selectAllROIsWithinBounds(): " + ex.getMessage());
	}
    }
    
    /**
     * Stroke of the shape has changed: set the shape of the ROI control
     */
    public void updateSetShape(){
	// Only an ongoing drag, not in poly-line mode, on an existing current ROI pushes the brush
	// shape to the ROI manager.
	if ((isDragging && roiCurrentExists) && !isROIPolyLineMode) {
	    parentViewer.getROIManager().setShape(currentSlice,
		    sliceDirection,
		    useSmartTools(),
		    mango.getSmartToolsRangeMin(),
		    mango.getSmartToolsRangeMax(),
		    roiFill);
	}
    }
    
    /**
     * Should smart tools be used or not. Combines both preference and keyboard state
     *
     * @return Should smart tools be used
     */
    private boolean useSmartTools() {
	// Smart tools need the preference on, and when the toggle preference is on they also need
	// shift held at the last press.
	return mango.isUsingSmartTools() && (!mango.isUsingSmartToolsToggle() || isShiftDown);
    }
    
    /**
     * Mouse key was released: determine what action was performed and preform necessary actions
     *
     * @param me MouseEvent
     */
    @Override
    public void mouseReleased(MouseEvent me) {
	try {
	    // While the viewer is busy only the gesture flags are reset, so the next gesture starts
	    // clean.
	    if (parentViewer == null || parentViewer.isInWorkingState()) {
		//Reset mouse states
		isZoomMode = false;
		mouseWheelPrimed = 0;
		isPressed = false;
		return;
	    }
	    
	    boolean separateThreadProcess = false;
	    
	    // The grab state is read after it is cleared below, so it is saved first.
	    boolean wasGrabMode = isGrabMode;
	    isDragging = false;
	    isAdjustingRealShape = false;
	    isAdjustingSelectionShape = false;
	    isGrabMode = false;
	    
	    // Tells the line's owner about vertex edits made during the drag.
	    if (editingLOI != null) {
		editingLOI.getUser().shapeChanged(editingLOI);
	    }
	    
	    //If not panning and zoomFactor > 1 then crosshair was clicked
	    if (!isZoomMode && !isPanning && (parentViewer.getZoomFactor() > 1.0) &&
		    !isPOIMode && !shapeAdjusted && !realShapeAdjusted && !roiSelectionChanged &&
		    !loiSelectionChanged && !poiSelectionChanged && !wasGrabMode && !(mouseDragged && isROIMode) &&
		    !isROIPolyLineMode && !isROIMagicWandMode &&
		    setCrosshairPosition(current.x,current.y)) {
		// A release on a zoomed view moves the crosshair only when the press grabbed nothing,
		// changed no selection and drew nothing; setCrosshairPosition returns false for an
		// unchanged point, so no update is sent then.
		parentViewer.updateCrosshairSelection(this);
	    }
	    
	    // Commits ROI edits from this gesture, only on the main image with ROIs shown and outside
	    // magic-wand mode; at most one of the three branches applies.
	    if (!isZoomMode && isMainImage && !isROIMagicWandMode && (isROIMode || isAdjusting || isAdjustingPOI || isAdjustingLOI) &&
		    parentViewer.isShowingROI()) {
		
		//ROI shape has been adjusted
		if (shapeAdjusted) {
			// An identity transform means the shape was not moved. In VOI mode the move spreads
			// over all slices and runs separately, so the synchronous refresh at the end is
			// skipped.
			if (!shapeTransform.isIdentity()) {
				if (parentViewer.isVOIMode()) {
					parentViewer.getROIManager().propogateSetShape(sliceDirection,
							(AffineTransform)shapeTransform.clone(),screenTransform,adjustingNum);
					separateThreadProcess = true;
				} else {
					parentViewer.getROIManager().setShape(currentSlice, sliceDirection, adjustingShape,
							adjustingNum);
				}
			}
			clearShapeTransform();
		} else if (realShapeAdjusted) { //Internal shape was changed
		    // The drawn screen shape is mapped back to image pixels before the ROI manager stores
		    // it.
		    Shape adjustingRealShapeTransformed=null;
		    try {
			adjustingRealShapeTransformed = finalTransform.createInverse().createTransformedShape(adjustingRealShape.createTransformedShape());
		    } catch (Exception ex) {
			
		    }
		    parentViewer.getROIManager().setShape(currentSlice,
			    sliceDirection,
			    adjustingRealShapeTransformed,
			    true,
			    useSmartTools(),
			    mango.getSmartToolsRangeMin(),
			    mango.getSmartToolsRangeMax());
		    // Re-reads the stored shapes so roi holds the newly drawn one.
		    updateROIShape();
		} else if (roiCurrentExists && !isROIPolyLineMode) {
		    // A brush stroke is committed together with the tool's slice range above and below.
		    parentViewer.getROIManager().setShape(currentSlice, sliceDirection,
			    useSmartTools(),
			    mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax(),roiFill, mango.getToolSliceRangeAbove(), mango.getToolSliceRangeBelow(),
			    false);
		}
	    }
	    
	    // Selects every object inside the finished selection rectangle.
	    if (selectionShapeAdjusted) {
		selectAllROIsWithinBounds(selectionShape);
	    }
	    
	    // An undo copy is stored before the dragged LOI's path is replaced by its translated
	    // shape.
	    if (!isZoomMode && isMainImage && shapeLOIAdjusted) {
		parentViewer.resetAllClipboardsUndo();
		managerLOI.storeUndoCopy();
		managerLOI.updateStateLOIChanged();
		adjustingLOI.setPath(adjustingLOITransformableShape.createTransformedShape().getPathIterator(null));
	    }
	    
	    if (loiSelectionChanged) {
		managerLOI.notifySelectionChanged();
	    }
	    
	    // Special and regular points live in different managers, so the update goes to the one
	    // that owns the point.
	    if (!isZoomMode && isMainImage && shapePOIAdjusted) {
		if (adjustingPOI.isSpecial())
		    managerSpecialPOI.updatePOI(adjustingPOI);
		else
		    managerPOI.updatePOI(adjustingPOI);
		shapePOIAdjusted=true;
		parentViewer.pointChangingStopped(adjustingPOI);
	    }
	    
	    // Ends all adjustment state so the next press starts fresh.
	    isAdjusting = false;
	    isAdjustingLOI = false;
	    isAdjustingPOI = false;
	    shapeLOIAdjusted = false;
	    shapePOIAdjusted = false;
	    selectionShapeAdjusted = false;
	    adjustingPOI = null;
	    adjustingPOIGrabDiffY = 0;
	    adjustingPOIGrabDiffX = 0;
	    adjustingLOI = null;
	    adjustingLOITransformableShape = null;
	    isZoomMode = false;
	    mouseWheelPrimed = 0;
	    isWindowMode = false;
	    isPanning = false;
	    isPressed = false;
	    
	    // The next wheel or drag zoom starts from the current factor.
	    parentViewer.setZoomFactorPrevious(parentViewer.getZoomFactor());
	    
	    // While lines are being connected, the editing state survives into the next press.
	    if (!isConnectingLOI) {
		editingLOI = null;
		editingPoint = null;
		isEditingLOI = false;
	    }
	    
	    updateCursor();
	    
	    // Synced viewers refresh every surface, otherwise only this viewer's surface.
	    if (parentViewer.isSynced())
		mango.updateSurfaces();
	    else
		parentViewer.updateSurface();
	    
	    // Skipped while a VOI propagation runs separately.
	    if (!separateThreadProcess) {
		parentViewer.updateFrameMenu();
		parentViewer.updateROISlices();
		updateSelectedBoundsAndHandles();
		parentViewer.paintAllSlices();
	    }
	    
	    // Returns the toolbox to selection mode 0 unless a special navigation function is waiting.
	    if (!parentViewer.isSpecialNavFunctionPrimed()) {
		toolBox.setSelectionMode(0);
	    }
	} catch (Exception ex) {
	    System.err.println("mouseReleased(): " + ex.getMessage());
	    ex.printStackTrace();
	}
    }
    
    /**
     * Something has entered this slice
     *
     * @param me MouseEvent
     */
    public void mouseEntered(MouseEvent me) {
	try {
	    if (parentViewer == null) return;
	    // Refreshes the image location, brush outline, text fields and labels on entry, so the
	    // first paint after entering matches the cursor.
	    updateCurrentLocation(me.getPoint());
	    
	    if (parentViewer.isROIToolMode())
		updateStructureElement();
	    checkToolBoxTextFields();
	    containsMouse=true;
	    parentViewer.setContainsMouse(true);
	    if (mango.isCurrentActiveViewer(parentViewer)) {
		checkToolBoxMouseLabels();
	    }
	    updateCursor();
	    if (!parentViewer.isInWorkingState())
		repaintInternal();
	} catch (Exception ex) {
	    System.err.println("mouseEntered(): " + ex.getMessage());
	}
    }
    
    /**
     * Something has exited this slice
     *
     * @param me MouseEvent
     */
    @Override
    public void mouseExited(MouseEvent me) {
	try {
	    if (parentViewer == null) return;
	    // Clears the mouse labels and the wheel-zoom state, so leaving the slice ends any pending
	    // wheel zoom.
	    toolBox.updateMouseLabelOutOfBounds();
	    containsMouse=false;
	    parentViewer.setContainsMouse(false);
	    updateCursor();
	    if (!parentViewer.isInWorkingState())
		repaintInternal();
	    isZoomMode = false;
	    mouseWheelPrimed = 0;
	} catch (Exception ex) {
	    System.err.println("mouseExited(): " + ex.getMessage());
	}
    }
    
    /**
     * Mouse wheel was moved: determine what action was performed and preform necessary actions
     *
     * @param mwe MouseEvent
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent mwe) {
	// In slice-scroll mode each wheel step changes the main slice by the rotation; the toolbox is
	// told only when the new slice was accepted.
	if (parentViewer.isScrollwheelSlices()) {
	    int diff = mwe.getWheelRotation();
	    if (parentViewer.setMainSliceNumber(parentViewer.getMainSliceNumber() + diff)) {
		parentViewer.updateToolBoxSlice(sliceDirection,diff);
	    }
	} else {
	    // Otherwise the wheel only primes until the absolute rotations exceed 5: with one-step
	    // notches the seventh notch is the first to zoom. Zoom mode then stays on until the mouse
	    // moves, leaves or is released.
	    if (isZoomMode || mouseWheelPrimed > 5) {
		isZoomMode = true;
		parentViewer.setZoomLocation(currentX,currentY,sliceDirection);
		// Each step changes the zoom by 0.05 from the previous factor, so from 2.0 one step of -1
		// gives 1.95.
		double zoomFactorCurrent = (mwe.getWheelRotation()) * 0.05;
		
		//Add the previous zoom to the current
		parentViewer.setZoomFactor(parentViewer.getZoomFactorPrevious() + zoomFactorCurrent,sliceDirection);
		parentViewer.setZoomFactorPrevious(parentViewer.getZoomFactor());
		updateTransforms();
		
		updateROIShape();
		repaintInternal();
		// Switches the toolbox once per wheel zoom; mouseMoved switches it back.
		if (!mouseWheelStarted) {
		    toolBox.setSelectionMode(2);
		    mouseWheelStarted = true;
		}
	    }
	    mouseWheelPrimed += Math.abs(mwe.getWheelRotation());
	}
    }
    
    public void mouseClicked(MouseEvent me) {
    }
    
    
    /**
     * Update all the ROI shapes
     */
    public void updateROIShape() {
	updateROIShape(currentSlice,null);
    }
    
    /**
     * Update a ROI shape
     *
     * @param updateSlice number of the slice to update
     */
    public void updateROIShape(int updateSlice) {
	updateROIShape(updateSlice, null);
    }
    
    /**
     * Update the ROI shape
     *
     * @param updateSlice number of the slice to update
     * @param useTransform transform to apply to the ROI shape
     */
    public void updateROIShape(int updateSlice, AffineTransform useTransform) {
	if (parentViewer == null) return;
	
	// By default the shapes are fetched in screen coordinates through finalTransform.
	if (useTransform == null)
	    useTransform = finalTransform;
	
	// Without any ROI, roi keeps its previous array.
	if (parentViewer.getROIManager().hasROI())
	    roi = parentViewer.getROIManager().getShape(updateSlice,sliceDirection,useTransform);
	updateSelectedBoundsAndHandles(useTransform);
	
	// Unlocks incrementShape, which refuses to translate again until the shapes have been
	// refreshed.
	incrementShapeFlag = false;
    }
    
    /**
     * Clear the temporary data for creating and viewing the overlay data.
     */
    public void clearOverlayData() {
	// Zeroes the rows of active overlays only, which also clears their images because the rows
	// alias the rasters.
	for (int ctrY = 0;ctrY < yDim; ctrY++) {
	    int offsetY = xDim * ctrY;
	    for (int ctrX = 0;ctrX < xDim; ctrX++) {
		int offset = offsetY + ctrX;
		for (int ctr = 0; ctr < 8; ctr++) {
		    if (hasOverlay[ctr]) {
			overlayRGBData[ctr][offset] = 0;
		    }
		}
	    }
	}
    }
    
    /**
     * Set the underlying texture image to be viewed
     *
     * @param bi BufferedImage that is the new texture image  
     */
    public void setTextureImage(BufferedImage bi) {
	// The image must be backed by an int buffer; the work buffer is sized to the slice, while
	// textureData keeps the image's own width as its row stride.
	shrinkWrapper = new int[xDim * yDim];
	textureImage = bi;
	textureXdim = bi.getWidth();
	textureData = ((DataBufferInt)textureImage.getRaster().getDataBuffer()).getData();
	// Fills the new texture at once.
	updateScreenSlice();
    }
    
    /**
     * Clear the texture image data
     */
    public void clearTextureData() {
	// With textureData null, updateScreenSlice skips every texture write.
	textureImage = null;
	textureData = null;
    }
    
    /**
     * Get the underlying texture image that is being viewd
     *
     * @return BufferedImage texture image that is being viewed
     */
    public BufferedImage getTextureImage() {
	return textureImage;
    }
    
    /**
     * Update and repaint the slice image and the overlay image
     */
    public void updateScreenSlice() {
	// Uses the current slice, no explicit transform and a texture rebuild.
	updateScreenSlice(currentSlice,true);
    }
    
    /**
     * Add a new SliceListener
     *
     * @param sl SliceListener that is to be added
     */
    public void addSliceListener(SliceListener sl) {
	// The first listener switches notification on, and it stays on even after listeners are
	// removed.
	sliceListeners.add(sl);
	initializedSliceListeners = true;
    }
    
    /**
     * Remove an existing SliceListener
     *
     * @param sl SliceListener that is to be removed
     */
    public void removeSliceListener(SliceListener sl) {
	sliceListeners.remove(sl);
    }
    
    /**
     * Remove all listeners
     */
    private void removeAllSliceListeners() {
	sliceListeners.removeAllElements();
    }
    
    /**
     * Notify all listeners that the slice has changed
     */
    private void notifyAllSliceListeners() {
	Enumeration<SliceListener> en = sliceListeners.elements();
	while(en.hasMoreElements()) {
	    // Each listener gets the current slice, the direction and whether this is the main image.
	    en.nextElement().sliceChanged(currentSlice,sliceDirection,isMainImage);
	}
    }
    
    /**
     * Update and repaint the slice image
     *
     * @param updateTexture should the texture image be recalculated
     */
    public void updateScreenSlice(boolean updateTexture) {
	updateScreenSlice(currentSlice,null,updateTexture);
    }
    
    /**
     * Update and repaint the slice image
     *
     * @param updateSlice slice number
     * @param updateTexture should the texture image be recalculated
     */
    public void updateScreenSlice(int updateSlice, boolean updateTexture) {
	updateScreenSlice(updateSlice,null,updateTexture);
    }

  /**
   * Returns the handle code of the first selected ROI, in colour order 0 to 7, that has a handle
   * under the cursor, or 0 when none does.
   */
  public int findProximalHandle() {
    int proximalHandle = 0;
    for (int ctr = 0; ctr < 8 && proximalHandle == 0; ctr++) {
      if (parentViewer.getROIManager().isSelected(ctr)) {
        proximalHandle = findProximalHandle(ctr);
      }
    }
    return proximalHandle;
  }

  /**
   * Measures screen distances from the cursor to the eight handles of ROI ctr, truncated to int,
   * and returns the direction code of a handle within 3 pixels that no other handle beats: N 1, NW
   * 9, NE 3, E 2, SE 6, S 4, SW 12, W 8. Ties go to the first in that order, and a cursor 1.5
   * pixels from the east handle and farther from the rest gives 2.
   */
  public int findProximalHandle(int ctr) {
    int nt = (int) northHandle[ctr].distance(currentCursorX, currentCursorY);
    int ne = (int) northEastHandle[ctr].distance(currentCursorX, currentCursorY);
    int et = (int) eastHandle[ctr].distance(currentCursorX, currentCursorY);
    int se = (int) southEastHandle[ctr].distance(currentCursorX, currentCursorY);
    int st = (int) southHandle[ctr].distance(currentCursorX, currentCursorY);
    int sw = (int) southWestHandle[ctr].distance(currentCursorX, currentCursorY);
    int wt = (int) westHandle[ctr].distance(currentCursorX, currentCursorY);
    int nw = (int) northWestHandle[ctr].distance(currentCursorX, currentCursorY);

    if (nt < 3 && nt <= ne && nt <= et && nt <= se && nt <= st && nt <= sw && nt <= wt && nt <= nw) {
      return 1;
    }
    if (nw < 3 && nw <= ne && nw <= et && nw <= se && nw <= st && nw <= sw && nw <= wt && nw <= nt) {
      return 9;
    }
    if (ne < 3 && ne <= nw && ne <= et && ne <= se && ne <= st && ne <= sw && ne <= wt && ne <= nt) {
      return 3;
    }
    if (et < 3 && et <= nw && et <= ne && et <= se && et <= st && et <= sw && et <= wt && et <= nt) {
      return 2;
    }
    if (se < 3 && se <= nw && se <= ne && se <= et && se <= st && se <= sw && se <= wt && se <= nt) {
      return 6;
    }
    if (st < 3 && st <= nw && st <= ne && st <= et && st <= se && st <= sw && st <= wt && st <= nt) {
      return 4;
    }
    if (sw < 3 && sw <= nw && sw <= ne && sw <= et && sw <= se && sw <= st && sw <= wt && sw <= nt) {
      return 12;
    }
    if (wt < 3 && wt <= nw && wt <= ne && wt <= et && wt <= se && wt <= st && wt <= sw && wt <= nt) {
      return 8;
    }
    return 0;
  }

  /**
   * Picks the cursor from the current state in priority order and calls setCursor only when the
   * cached code changes. Sub-slices always use the crosshair cursor; on the main image the order
   * is magic wand, brush, poly line in progress, shape being drawn, drag in progress, near a
   * handle, over a selection or grabbable point, and finally crosshair. Outside the slice or in an
   * inactive viewer the system cursor is used.
   */
  public void updateCursor() {
    if (parentViewer == null) {
      return;
    }
    //Change the cursor if it is a subscreenslice.
    if (!isMainImage) {
      if (currentCursorType != CURSOR_TYPE_CROSSHAIRS) {
        setCursor(CUSTOM_CURSOR);
        currentCursorType = CURSOR_TYPE_CROSSHAIRS;
      }
    } else {
      int proximalHandle = findProximalHandle();
      boolean nearHandle = proximalHandle != 0;
      // Covers the selected ROI frames and any grabbable LOI end, POI or special POI under the
      // cursor.
      boolean selectedBoundsContain
              = (allSelectedBoundsPath.contains(currentCursorX, currentCursorY) || findProximalLOIHandle() != null
              || findProximalPOI() != null || findProximalSpecialPOI() != null);
      if (containsMouse && mango.isCurrentActiveViewer(parentViewer)) {
        if (parentViewer.isROIMagicWandMode()) {
          if (currentCursorType != CURSOR_TYPE_MAGIC_WAND) {
            setCursor(CUSTOM_CURSOR_MAGIC_WAND);
            currentCursorType = CURSOR_TYPE_MAGIC_WAND;
          }
        } else if (parentViewer.isROIToolMode()) {
          // The brush outline is drawn by doPaint instead, so the cursor image is empty.
          if (currentCursorType != CURSOR_TYPE_EMPTY) {
            setCursor(CUSTOM_CURSOR_EMPTY);
            currentCursorType = CURSOR_TYPE_EMPTY;
          }
        } else if (isUpdatingPolyLine && (parentViewer.isROIPolyLineMode() || parentViewer.isLOIMode())) {
          if (currentCursorType != CURSOR_TYPE_EMPTY) {
            setCursor(CUSTOM_CURSOR_EMPTY);
            currentCursorType = CURSOR_TYPE_EMPTY;
          }
        } else if (isAdjustingRealShape && parentViewer.isROIRealShapeMode()) {
          if (currentCursorType != CURSOR_TYPE_EMPTY) {
            setCursor(CUSTOM_CURSOR_EMPTY);
            currentCursorType = CURSOR_TYPE_EMPTY;
          }
        } else if (isDragging) {
          // During a drag the cursor chosen at press is kept.
          if (draggingCursorType == CURSOR_TYPE_RESIZE_VERTICAL) {
            setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
          } else if (draggingCursorType == CURSOR_TYPE_RESIZE_HORIZONTAL) {
            setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
          } else if (draggingCursorType == CURSOR_TYPE_RESIZE_NESW) {
            setCursor(CUSTOM_CURSOR_RESIZE_NESW);
          } else if (draggingCursorType == CURSOR_TYPE_RESIZE_NWSE) {
            setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
          } else if (draggingCursorType == CURSOR_TYPE_CROSSHAIRS) {
            setCursor(CUSTOM_CURSOR);
          } else if (draggingCursorType == CURSOR_TYPE_HAND_CLOSED) {
            setCursor(CUSTOM_CURSOR_HAND_CLOSED);
          }
          currentCursorType = draggingCursorType;
        } else if (!parentViewer.isROIMode() && nearHandle) {
          // A resize cursor already showing stays, since every resize code has bit 32 (96 & 32 is
          // 32); otherwise the handle's code picks the cursor direction.
          if ((currentCursorType & CURSOR_TYPE_RESIZE) == 0) {
            if (proximalHandle == 1) {
              setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
              currentCursorType = CURSOR_TYPE_RESIZE_VERTICAL;
            } else if (proximalHandle == 3) {
              setCursor(CUSTOM_CURSOR_RESIZE_NESW);
              currentCursorType = CURSOR_TYPE_RESIZE_NESW;
            } else if (proximalHandle == 2) {
              setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
              currentCursorType = CURSOR_TYPE_RESIZE_HORIZONTAL;
            } else if (proximalHandle == 6) {
              setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
              currentCursorType = CURSOR_TYPE_RESIZE_NWSE;
            } else if (proximalHandle == 4) {
              setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
              currentCursorType = CURSOR_TYPE_RESIZE_VERTICAL;
            } else if (proximalHandle == 12) {
              setCursor(CUSTOM_CURSOR_RESIZE_NESW);
              currentCursorType = CURSOR_TYPE_RESIZE_NESW;
            } else if (proximalHandle == 8) {
              setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
              currentCursorType = CURSOR_TYPE_RESIZE_HORIZONTAL;
            } else if (proximalHandle == 9) {
              setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
              currentCursorType = CURSOR_TYPE_RESIZE_NWSE;
            }
          }
        } else if (!parentViewer.isROIMode() && selectedBoundsContain) {
          if (isGrabMode) {
            if (currentCursorType != CURSOR_TYPE_HAND_CLOSED) {
              setCursor(CUSTOM_CURSOR_HAND_CLOSED);
              currentCursorType = CURSOR_TYPE_HAND_CLOSED;
            }
          } else if (currentCursorType != CURSOR_TYPE_HAND_OPEN) {
            setCursor(CUSTOM_CURSOR_HAND_OPEN);
            currentCursorType = CURSOR_TYPE_HAND_OPEN;
          }
        } else if (currentCursorType != CURSOR_TYPE_CROSSHAIRS) {
          setCursor(CUSTOM_CURSOR);
          currentCursorType = CURSOR_TYPE_CROSSHAIRS;
        }
      } else if (currentCursorType != CURSOR_TYPE_SYSTEM) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        currentCursorType = CURSOR_TYPE_SYSTEM;
      }
    }
  }

  /**
   * Stores the screen cursor and its image-pixel position; truncation toward zero puts -0.5 at
   * pixel 0. If finalTransform cannot be inverted, current keeps its old value.
   */
  private void updateCurrentLocation(Point point) {
    currentCursorX = point.x;
    currentCursorY = point.y;
    try {
      finalTransform.inverseTransform(point, tempTransformedPoint);
      current.setLocation((int) tempTransformedPoint.getX(), (int) tempTransformedPoint.getY());
    } catch (Exception ex) {
      // catch singular transform
    }
  }

  /**
   * Overwrites the given point with its image-pixel position.
   */
  private void convertScreenToImageLocation(Point point) {
    try {
      finalTransform.inverseTransform(point, tempTransformedPoint);
      point.x = (int) tempTransformedPoint.getX();
      point.y = (int) tempTransformedPoint.getY();
    } catch (Exception ex) {
      // catch singular transform
    }
  }

  public void mouseMoved(MouseEvent me) {
    try {
      if (parentViewer == null) {
        return;
      }
      // Moving after a wheel zoom returns the toolbox to selection mode 0 unless a special
      // navigation function is waiting.
      if (mouseWheelStarted) {
        if (!parentViewer.isSpecialNavFunctionPrimed()) {
          toolBox.setSelectionMode(0);
        }
        mouseWheelStarted = false;
      }

      updateCurrentLocation(me.getPoint());

      if (parentViewer.isROIToolMode()) {
        updateStructureElement();
      }
      if (mango.isCurrentActiveViewer(parentViewer)) {
        checkToolBoxMouseLabels();
      }
      updateCursor();
      // Repaints when in zoom mode, or on the main image while a poly line or the brush follows
      // the cursor and the viewer is not busy.
      if (isZoomMode || (isMainImage && (isUpdatingPolyLine || parentViewer.isROIToolMode())) && !parentViewer.isInWorkingState()) {
        repaintInternal();
      }
      // Any move ends wheel zoom and resets its priming.
      isZoomMode = false;
      mouseWheelPrimed = 0;
    } catch (Exception ex) {
      System.err.println("mouseMoved(): " + ex.getMessage());
    }
  }

  /**
   * The brush outline is an ellipse in ellipse mode and a rectangle otherwise.
   */
  private void makeStructureElement() {
    if (parentViewer.isROIEllipseMode()) {
      structureElement = new Ellipse2D.Double();
    } else {
      structureElement = new Rectangle2D.Double();
    }
  }

  /**
   * Sizes the brush outline to twice the tool size in image pixels, scaled to the screen and never
   * smaller than one scaled pixel: tool size 3 at scale 2.5 gives 15 screen pixels, tool size 0
   * gives 2.5. The shape is rebuilt when its type no longer matches the ellipse mode.
   */
  public void updateStructureElement() {
    if (parentViewer == null) {
      return;
    }
    currentToolSize = parentViewer.getROIToolSize();
    double screenToolSizeX = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleX()), Math.abs(finalTransform.getScaleX()));
    double screenToolSizeY = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleY()), Math.abs(finalTransform.getScaleY()));
    if (structureElement == null) {
      makeStructureElement();
    } else if (structureElement instanceof Ellipse2D.Double && !parentViewer.isROIEllipseMode()) {
      makeStructureElement();
    } else if (structureElement instanceof Rectangle2D.Double && parentViewer.isROIEllipseMode()) {
      makeStructureElement();
    }
    structureElement.setFrame(currentCursorX - screenToolSizeX / 2, currentCursorY - screenToolSizeY / 2, screenToolSizeX, screenToolSizeY);
  }

  /**
   * Runs the brush press on the current ROI by mode bits: bit 8 lets the ROI decide the fill
   * value, bit 16 forces false and bit 32 forces true, and bit 2 selects the circular brush, so
   * mode 10 calls doClickCircle and keeps its result. The shape's bounds and handles are refreshed
   * first.
   */
  public void doROIFill() {
    updateBoundsAndHandles(currentROI);
    if ((roiMode & 8) != 0) {
      if ((roiMode & 2) != 0) {
        roiFill = roi[currentROI].doClickCircle(current, currentToolSize);
      } else {
        roiFill = roi[currentROI].doClick(current, currentToolSize);
      }
    } else if ((roiMode & 16) != 0) {
      if ((roiMode & 2) != 0) {
        roi[currentROI].doClickCircle(current, currentToolSize, false);
      } else {
        roi[currentROI].doClick(current, currentToolSize, false);
      }
      roiFill = false;
    } else if ((roiMode & 32) != 0) {
      if ((roiMode & 2) != 0) {
        roi[currentROI].doClickCircle(current, currentToolSize, true);
      } else {
        roi[currentROI].doClick(current, currentToolSize, true);
      }
      roiFill = true;
    }
  }

  public boolean isUpdatingPolyline() {
    return isUpdatingPolyLine;
  }

  public boolean isDragging() {
    return isDragging;
  }

  public boolean isPressed() {
    return isPressed;
  }

  public void mouseDragged(MouseEvent me) {
    try {

      if (parentViewer == null || parentViewer.isInWorkingState()) {
        return;
      }
      // Marks the gesture as a drag and freezes the cursor chosen at press.
      mouseDragged = true;
      isDragging = true;
      draggingCursorType = currentCursorType;
      Point point = me.getPoint();
      // Panning takes over the whole drag; the pan location is given in image pixels.
      if (isPanning) {
        convertScreenToImageLocation(point);
        parentViewer.setCurrentPanLocation(point.x, point.y, sliceDirection);
        return;
      }
      updateCurrentLocation(point);
      checkToolBoxMouseLabels();

      // Drag zoom uses the vertical distance from the press: dragging down 10 pixels subtracts -10
      // * 0.05, so a previous factor of 2.0 becomes 2.5, and dragging up zooms out.
      if (isZoomMode && !isWindowMode && containsMouse) {
        double zoomFactorCurrent = ((originalMouseY - currentCursorY) * .05);
        parentViewer.setZoomFactor((parentViewer.getZoomFactorPrevious()) - zoomFactorCurrent, sliceDirection);
        updateTransforms();
        updateROIShape();
        repaintInternal();
      }
      // Window-level gets the screen movement since the previous drag event.
      if (isWindowMode && !isZoomMode) {
        parentViewer.windowLevelChanged(previousMouseX - currentCursorX, previousMouseY - currentCursorY);
        previousMouseX = currentCursorX;
        previousMouseY = currentCursorY;
      }
      // Single-click POI drag: the point follows the cursor plus the grab offset, and special
      // points report every change.
      if (!isZoomMode && !isWindowMode && isMainImage && (isGrabMode && isAdjustingPOI && clickCount == 1)) {
        adjustingPOI.updatePOI(new Point(current.x + adjustingPOIGrabDiffX, current.y + adjustingPOIGrabDiffY), currentSlice, sliceDirection);
        shapePOIAdjusted = true;
        if (adjustingPOI.isSpecial()) {
          parentViewer.pointChanged(adjustingPOI);
        }
        repaintInternal();
      }
      // Moves the grabbed line vertex with the cursor unless the press started a line connection.
      if (!isZoomMode && !isWindowMode && isMainImage && ((!isGrabMode && isEditingLOI) && !isConnectingLOI)) {
        editingPoint.setLocation(current);
        repaintInternal();
      }
      // Single-click LOI drag translates the shape by the image-pixel distance from the grab
      // point.
      if (!isZoomMode && !isWindowMode && isMainImage && (isGrabMode && isAdjustingLOI && clickCount == 1)) {
        int xTrans = current.x - adjustingLOIShapeGrabPoint.x;
        int yTrans = current.y - adjustingLOIShapeGrabPoint.y;
        adjustingLOITransformableShape.setTransform(1.0, 0.0, 0.0, 1.0, xTrans, yTrans);
        shapeLOIAdjusted = true;
        repaintInternal();
      }

      // Single-click ROI resize in image pixels: east and south scale about the left or top edge,
      // west and north about the right or bottom edge. With bounds x 10 and width 20, an east drag
      // from 30 to 40 gives scale 1.5 and translation -5, keeping x 10 fixed; a west drag from 10
      // to 5 gives 1.25 and -7.5, keeping x 30 fixed. A body grab only translates.
      if (!isZoomMode && !isWindowMode && isMainImage && (isGrabMode && isAdjusting && clickCount == 1)) {
        double yScale = 1.0, xScale = 1.0;
        double yTrans = 0.0, xTrans = 0.0;
        if ((grabLocation & 2) == 2) {
          xScale = (adjustingShapeBounds.getWidth() + (current.x - adjustingShapeGrabPoint.x)) / adjustingShapeBounds.getWidth();
          xTrans = adjustingShapeBounds.getX() - adjustingShapeBounds.getX() * xScale;
        } else if ((grabLocation & 8) == 8) {
          xScale = (adjustingShapeBounds.getWidth() + (adjustingShapeGrabPoint.x - current.x)) / adjustingShapeBounds.getWidth();
          xTrans = (adjustingShapeBounds.getX() + adjustingShapeBounds.getWidth()) - (adjustingShapeBounds.getX() + adjustingShapeBounds.getWidth()) * xScale;
        }
        if ((grabLocation & 4) == 4) {
          yScale = (adjustingShapeBounds.getHeight() + (current.y - adjustingShapeGrabPoint.y)) / adjustingShapeBounds.getHeight();
          yTrans = adjustingShapeBounds.getY() - adjustingShapeBounds.getY() * yScale;
        } else if ((grabLocation & 1) == 1) {
          yScale = (adjustingShapeBounds.getHeight() + (adjustingShapeGrabPoint.y - current.y)) / adjustingShapeBounds.getHeight();
          yTrans = (adjustingShapeBounds.getY() + adjustingShapeBounds.getHeight()) - (adjustingShapeBounds.getY() + adjustingShapeBounds.getHeight()) * yScale;
        }
        if ((grabLocation & INSIDE) == INSIDE) {
          xTrans = current.x - adjustingShapeGrabPoint.x;
          yTrans = current.y - adjustingShapeGrabPoint.y;
        }
        shapeTransform.setTransform(xScale, 0.0, 0.0, yScale, xTrans, yTrans);
        adjustingShape.setShapeTransform(shapeTransform);
        repaintInternal();
      }

      // Each drag event adds a poly line vertex.
      if (isMainImage && !isGrabMode && isROIPolyLineMode && !isZoomMode && !isWindowMode) {
        updatePolyLine(false, point);
        repaintInternal();
      }
      if (!isZoomMode && !isWindowMode && isMainImage && !isGrabMode && isAdjustingRealShape) {
        updateAdjustingRealShape(current);
      }
      // Brush painting: the outline follows the cursor and the current ROI is painted at the image
      // point, circular when mode bit 2 is set.
      if (!isZoomMode && !isWindowMode && isMainImage && (!isGrabMode && isROIToolMode) && !isROIRealShapeMode && !isROIPolyLineMode && !isROIMagicWandMode && containsMouse) {
        double screenToolSizeX = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleX()), Math.abs(finalTransform.getScaleX()));
        double screenToolSizeY = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleY()), Math.abs(finalTransform.getScaleY()));
        structureElement.setFrame(currentCursorX - screenToolSizeX / 2, currentCursorY - screenToolSizeY / 2, screenToolSizeX, screenToolSizeY);
        if (roiCurrentExists) {
          updateBoundsAndHandles(currentROI);
          if (containsMouse) {
            if ((roiMode & 2) != 0) {
              roi[currentROI].doDragCircle(current, currentToolSize, roiFill);
            } else {
              roi[currentROI].doDrag(current, currentToolSize, roiFill);
            }
          }
        }
        repaintInternal();
      }
      // Any other drag on the main image without a grab, ROI mode or adjustment, and any drag on a
      // sub-slice, moves the crosshair; with shift held on a selection drag it resizes the
      // selection rectangle instead.
      if (!isZoomMode && !isWindowMode && !rulerShapeChanged && !angleShapeChanged
              && (!isMainImage || (!isGrabMode && !isROIMode && !isAdjusting))) {
        if (isAdjustingSelectionShape && isMainImage && isShiftDown) {
          updateSelectionBox(current);
        } else {
          if (setCrosshairPosition(current.x, current.y)) {
            parentViewer.updateCrosshairSelection(this);
          }
        }
        repaintInternal();
      }
    } catch (Exception ex) {
      System.err.println("mouseDragged(): " + ex.getMessage());
    }
  }

    /**
     * Invoked when the mouse button has been pressed on a component.
     */
    public void mousePressed(MouseEvent me)
    {
        try
        {
            // Presses are ignored while the viewer is busy.
            if (parentViewer == null || parentViewer.isInWorkingState()) return;
            checkToolBoxTextFields();
            Point point = me.getPoint();
            updateCurrentLocation(point);
            // The drag reference starts at this press location.
            previousMouseX = currentCursorX;
            previousMouseY = currentCursorY;
            originalMouseY = currentCursorY;
            originalMouseX = currentCursorX;
            // The press snapshots the modifier keys, the existing objects and every tool mode so
            // the rest of the gesture ignores later mode changes.
            clickCount = me.getClickCount();
            isShiftDown = me.isShiftDown();
            boolean isMetaDown = me.isMetaDown();
            // Alt means zoom; meta on a single click means window-level.
            isZoomMode = me.isAltDown();
            isWindowMode = isMetaDown && clickCount == 1;
            roiExists = parentViewer.getROIManager().hasROI();
            loiExists = managerLOI.hasShapes(currentSlice);
            poiExists = managerPOI.hasPoints(currentSlice, sliceDirection);
            currentROI = parentViewer.getROIManager().getCurrentROI();
            roiCurrentExists = parentViewer.getROIManager().hasROI(currentROI);
            roiMode = parentViewer.getROIMode();
            isROIMode = parentViewer.isROIMode();
            isROIToolMode = parentViewer.isROIToolMode();
            isROIDrawMode = parentViewer.isROIDrawMode();
            isROIRealShapeMode = parentViewer.isROIRealShapeMode();
            isROIPolyLineMode = parentViewer.isROIPolyLineMode();
            isLOIMode = parentViewer.isLOIMode();
            isPOIMode = parentViewer.isPOIMode();
            isROIMagicWandMode = parentViewer.isROIMagicWandMode();
            isROIMagicWandModeDelete = parentViewer.isROIMagicWandModeDelete();
            isROIMagicWandModePreserve = parentViewer.isROIMagicWandModePreserve();
            isROIMagicWandModeCopy = parentViewer.isROIMagicWandModeCopy();
            isROIMagicWandModeDilate = parentViewer.isROIMagicWandModeDilate();
            isROIMagicWandModeErode = parentViewer.isROIMagicWandModeErode();
            isShowingROI = parentViewer.isShowingROI();
            // Resets the markers left by the previous gesture.
            isPressed = true;
            isAdjusting = false;
            isAdjustingRealShape = false;
            isAdjustingLOI = false;
            isAdjustingPOI = false;
            realShapeAdjusted = false;
            selectionShapeAdjusted = false;
            roiSelectionChanged = false;
            loiSelectionChanged = false;
            poiSelectionChanged = false;
            mouseDragged = false;
            shapeAdjusted = false;
            shapeLOIAdjusted = false;
            isGrabMode = false;
            brokeLOI = false;
            rulerShapeChanged = false;
            angleShapeChanged = false;
            grabLocation = 0;
            // Alt + shift on a zoomed view starts panning.
            if (parentViewer.isZooming() && isZoomMode && isShiftDown && !isWindowMode)
            {
                // Records the pan start in image pixels; nothing else happens on this press.
                isPanning = true;
                convertScreenToImageLocation(point);
                parentViewer.setStartPanLocation(point.x, point.y, sliceDirection);
                toolBox.setSelectionMode(3);
                return;
            }
            // Using a ROI tool while ROIs are hidden turns on the edge display and unhides the
            // viewer's ROIs.
            if (!isShowingROI && roiMode != 0)
            {
                if (!parentViewer.isShowingROIEdge() && !parentViewer.isShowingROIMask())
                    parentViewer.setShowROIEdge(true);
                if (parentViewer.isViewerHideROI())
                    parentViewer.setViewerHideROI(false);
                isShowingROI = parentViewer.isShowingROI();
            }
            if (isZoomMode)
            {
                // A double click resets the zoom, a single click zooms at the clicked location.
                if (clickCount == 2) parentViewer.setZoomFactor(1d, sliceDirection);
                else parentViewer.setZoomLocation(currentX, currentY, sliceDirection);
            }
            if (!isZoomMode)
            {
                if (isMainImage && isLOIMode && isShowingROI)
                {
                    // A press on an end of a selected, mutable line in line mode smooths that
                    // line, with an undo copy stored first.
                    LOIShape aLOI = findProximalLOIHandle();
                    if (aLOI != null)
                    {
                        parentViewer.resetAllClipboardsUndo();

                        managerLOI.updateStateLOIChanged();
                        managerLOI.storeUndoCopy();
                        aLOI.smooth();
                    }
                }

                // Check to see if we need to grab any of the grabbable objects.
                if (isMainImage && !isROIMode && isShowingROI)
                {
                    // Grab order: a selected LOI end, then a selected POI, then a special point
                    // when no POI was found, then a selected ROI handle, then a selected ROI body.
                    // The ROI loops stop once something is grabbed, but a POI found after an LOI
                    // still takes the POI adjustment.
                    LOIShape proximalLOIHandle = findProximalLOIHandle();

                    if (proximalLOIHandle != null && !proximalLOIHandle.isImmutable())
                    {
                        isAdjustingLOI = true;
                        adjustingLOI = proximalLOIHandle;
                        adjustingLOIShapeGrabPoint.setLocation(current);
                        adjustingLOITransformableShape = new TransformableShape(adjustingLOI);
                        isGrabMode = true;
                    }
                    POI proximalPOI = findProximalPOI();

                    if (proximalPOI != null)
                    {
                        parentViewer.resetAllClipboardsUndo();
                        if (!proximalPOI.isSpecial()) managerPOI.storeUndoCopy();
                        isAdjustingPOI = true;
                        adjustingPOI = proximalPOI;
                        // The offset keeps the point where it was relative to the cursor during
                        // the drag.
                        int[] offset = findProximalPOIOffset();
                        if (offset != null)
                        {
                            adjustingPOIGrabDiffX = offset[0];
                            adjustingPOIGrabDiffY = offset[1];
                        }
                        isGrabMode = true;
                    }
                    if (proximalPOI == null)
                    {
                        POI proximalSpecialPOI = findProximalSpecialPOI();

                        if (proximalSpecialPOI != null && !proximalSpecialPOI.isImmutable())
                        {
                            isAdjustingPOI = true;
                            adjustingPOI = proximalSpecialPOI;
                            int[] offset = findProximalPOIOffset();
                            if (offset != null)
                            {
                                adjustingPOIGrabDiffX = offset[0];
                                adjustingPOIGrabDiffY = offset[1];
                            }
                            isGrabMode = true;
                        }
                    }
                    // Do the handles first.
                    for (int ctr = 0; ctr < 8 && !isGrabMode; ctr++)
                    {
                        // ROIs are visited from the current colour onward, wrapping, so with
                        // current 6 the order is 6, 7, then 0 to 5.
                        int colorIndex = (currentROI + ctr) % 8;
                        if (parentViewer.isSelected(this, currentSlice, sliceDirection, colorIndex))
                        {
                            grabLocation = findProximalHandle(colorIndex);
                            if (grabLocation != 0)
                            {
                                updateAdjustingShape(roi[colorIndex], grabLocation, colorIndex);
                                isGrabMode = true;
                            }
                        }
                    }
                    // Do the bounds next.
                    if (grabLocation == 0)
                        for (int ctr = 0; ctr < 8 && !isGrabMode; ctr++)
                        {
                            int colorIndex = (currentROI + ctr) % 8;
                            if (parentViewer.isSelected(this, currentSlice, sliceDirection, colorIndex) &&
                                    bounds[colorIndex].contains(currentCursorX, currentCursorY))
                            {
                                // A body grab shows the closed hand at once.
                                setCursor(CUSTOM_CURSOR_HAND_CLOSED);
                                currentCursorType = CURSOR_TYPE_HAND_CLOSED;
                                grabLocation = INSIDE;
                                updateAdjustingShape(roi[colorIndex], grabLocation, colorIndex);
                                isGrabMode = true;
                            }
                        }
                }
                // Index the component containing the clicked point.
                if (isMainImage && isROIMagicWandMode && isShowingROI)
                {
                    // Magic wand on an existing ROI: delete removes the clicked component,
                    // preserve passes false to the same call, erode mode erodes with shift and
                    // dilates without it, copy copies, and the plain mode picks the component by
                    // values. VOI mode runs the 3D variant, otherwise the 2D one.
                    if (roiCurrentExists) // If there's already an ROI, figure out what we want to do with it.
                    {
                        if (isROIMagicWandModeDelete)
                        {
                            if (parentViewer.isVOIMode())
                                parentViewer.doSelectedComponentRemove3D(current, true);
                            else parentViewer.doSelectedComponentRemove2D(current, true);
                        }
                        else if (isROIMagicWandModePreserve)
                        {
                            if (parentViewer.isVOIMode())
                                parentViewer.doSelectedComponentRemove3D(current, false);
                            else parentViewer.doSelectedComponentRemove2D(current, false);
                        }
                        else if (isROIMagicWandModeErode)
                        {
                            // Shift erodes, otherwise the component is dilated.
                            if (parentViewer.isVOIMode())
                            {
                                if (isShiftDown)
                                    parentViewer.doSelectedComponentErode3D(
                                            current, false, mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                                else
                                    parentViewer.doSelectedComponentDilate3D(
                                            current, false, mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                            }
                            else
                            {
                                if (isShiftDown)
                                    parentViewer.doSelectedComponentErode2D(
                                            current, false, mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                                else
                                    parentViewer.doSelectedComponentDilate2D(
                                            current, false, mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                            }
                        }
                        else if (isROIMagicWandModeCopy)
                        {
                            if (parentViewer.isVOIMode())
                                parentViewer.doSelectedComponentCopy3D(current);
                            else parentViewer.doSelectedComponentCopy2D(current);
                        }
                        else
                        {
                            if (parentViewer.isVOIMode())
                                parentViewer.doSelectedComponentValues3D(
                                        current, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                            else
                                parentViewer.doSelectedComponentValues2D(
                                        current, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                        }
                    }
                    else // Without an ROI only the plain selection mode applies.
                    {
                        // Without a ROI only the plain selection mode does anything.
                        if (!(isROIMagicWandModeDelete || isROIMagicWandModePreserve
                                || isROIMagicWandModeDilate || isROIMagicWandModeErode || isROIMagicWandModeCopy))
                        {
                            if (parentViewer.isVOIMode())
                                parentViewer.doSelectedComponentValues3D(
                                        current, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                            else
                                parentViewer.doSelectedComponentValues2D(
                                        current, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                        }
                    }
                }
                // A press near a ruler vertex edits the ruler; the angle tool is tried only when
                // the ruler did not take the press.
                if (isMainImage && !isGrabMode && showLineLength)
                {
                    editingPoint = rulerShape.editLineAt(current, false);
                    isEditingLOI = editingPoint != null;
                    editingLOI = rulerShape;
                    rulerShapeChanged = isEditingLOI;
                }
                if (isMainImage && !isGrabMode && !rulerShapeChanged && showLineAngle)
                {
                    editingPoint = angleShape.editLineAt(current, false);
                    isEditingLOI = editingPoint != null;
                    editingLOI = angleShape;
                    angleShapeChanged = isEditingLOI;
                }
                if (isMainImage && !isGrabMode && isROIPolyLineMode)
                {
                    // Check for connecting two lines, or breaking lines.
                    if (!isConnectingLOI && !isUpdatingPolyLine && (roiMode & 0x180) != 0)
                    {
                        // Mode bits 128 and 256 enable editing existing lines of the current
                        // colour: the press picks a vertex on the mutable lines that have one,
                        // storing an undo copy. A double click breaks a closed line there or, on
                        // an end of an open line, starts a connecting poly line from that end.
                        LOIShape currentLOI = managerLOI.getShape(currentSlice);
                        while (currentLOI != null && !isEditingLOI)
                        {
                            if (!currentLOI.isImmutable() && currentLOI.getColor() == currentROI)
                            {
                                editingPoint = currentLOI.editLineAt(current);
                                isEditingLOI = editingPoint != null;
                                editingLOI = currentLOI;
                                if (isEditingLOI)
                                {
                                    parentViewer.resetAllClipboardsUndo();
                                    managerLOI.storeUndoCopy();
                                    managerLOI.updateStateLOIChanged();
                                }
                                // Breaking for closed shapes.
                                if (clickCount > 1 && isEditingLOI && editingLOI.isClosed())
                                {
                                    editingLOI.breakClosedShape(editingPoint);
                                    editingPoint = null;
                                    isEditingLOI = false;
                                    editingLOI = null;
                                    isConnectingLOI = false;
                                    brokeLOI = true;
                                }
                                // Connecting for open shapes.
                                else if (clickCount > 1 && isEditingLOI && !editingLOI.isClosed() &&
                                        (editingPoint.equals(editingLOI.getStartPoint()) || editingPoint.equals(editingLOI.getEndPoint())))
                                {
                                    isConnectingLOI = true;
                                    updatePolyLine(true, point);
                                }
                            }
                            currentLOI = currentLOI.getNext();
                        }
                    }
                    // A new poly line starts unless a line was just broken or a vertex is being
                    // edited without connecting.
                    if (!brokeLOI && (!isEditingLOI || (isEditingLOI && isConnectingLOI)))
                        updatePolyLine(true, point);
                }
                // Starts a rectangle or ellipse drawing at the cursor.
                if (isMainImage && !isGrabMode && isROIRealShapeMode) updateAdjustingRealShape();
                // If the ROI doesn't exist, only actually make it if we are on the main image (i.e., not the template).
                if (isMainImage && !isGrabMode && isROIDrawMode && !isLOIMode && !roiCurrentExists)
                    parentViewer.initializeCurrentROI();
                // Drawing press on the main image: ROI modes 69 and 70 start a 1x1 screen
                // rectangle or ellipse so its scale divisor is non-zero, and other modes apply the
                // brush at the press point.
                if (isMainImage && (isROIToolMode || isROIRealShapeMode || isROIPolyLineMode) && !isZoomMode && !isGrabMode
                        && isROIMode && roiCurrentExists && (isROIDrawMode || parentViewer.isShowingROI()) && containsMouse
                        && !isROIMagicWandMode)
                {
                    if (!isShowingROI)
                    {
                        parentViewer.setShowROIEdge(true);
                        isShowingROI = true;
                    }
                    if (roiMode == 69)
                    {
                        adjustingRealShape = new TransformableShape(new Rectangle(currentCursorX, currentCursorY, 1, 1));
                        adjustingRealShapeBounds = adjustingRealShape.getBounds();
                        isAdjustingRealShape = true;
                    }
                    else if (roiMode == 70)
                    {
                        adjustingRealShape = new TransformableShape(new Ellipse2D.Double(currentCursorX, currentCursorY, 1, 1));
                        adjustingRealShapeBounds = adjustingRealShape.getBounds();
                        isAdjustingRealShape = true;
                    }
                    else
                    {
                        // Brush modes follow the same bit rules as doROIFill; the empty cursor is
                        // kept for the drag.
                        updateStructureElement();
                        draggingCursorType = CURSOR_TYPE_EMPTY;
                        // Bit 2 selects a circular brush instead of a square one.
                        if ((roiMode & 8) != 0)
                        {
                            if ((roiMode & 2) != 0)
                                roiFill = roi[currentROI].doClickCircle(current, currentToolSize);
                            else
                                roiFill = roi[currentROI].doClick(current, currentToolSize);
                        }
                        else if ((roiMode & 0x10) != 0)
                        {
                            if ((roiMode & 2) != 0)
                                roi[currentROI].doClickCircle(current, currentToolSize, false);
                            else
                                roi[currentROI].doClick(current, currentToolSize, false);
                            roiFill = false;
                        }
                        else if ((roiMode & 0x20) != 0)
                        {
                            if ((roiMode & 2) != 0)
                                roi[currentROI].doClickCircle(current, currentToolSize, true);
                            else
                                roi[currentROI].doClick(current, currentToolSize, true);
                            roiFill = true;
                        }
                    }
                }
                // Check for any selected LOIShapes.
                if (isMainImage && !isZoomMode && !isROIMode && loiExists && isShowingROI)
                {
                    // Double click toggles LOI selection. The first pass checks whether an end
                    // within 5 pixels belongs to the current colour; if so only lines of that
                    // colour toggle by their ends. Closed lines that are not points toggle when
                    // they contain the point.
                    if (clickCount == 2)
                    {
                        boolean containsOfCurrentColor = false;
                        LOIShape currentLOI = managerLOI.getShape(currentSlice);
                        while (currentLOI != null)
                        {
                            int currentColor = currentLOI.getColor();
                            Point startPoint = currentLOI.getStartPoint();
                            Point endPoint = currentLOI.getEndPoint();
                            if (((endPoint != null && endPoint.distance(current) < 5.0) ||
                                    startPoint.distance(current) < 5.0) &&
                                    currentColor == currentROI)
                            {
                                containsOfCurrentColor = true;
                                break;
                            }
                            currentLOI = currentLOI.getNext();
                        }
                        currentLOI = managerLOI.getShape(currentSlice);
                        while (currentLOI != null)
                        {
                            int currentColor = currentLOI.getColor();
                            if (currentLOI.isClosed() && !currentLOI.isPOI())
                            {
                                if (currentLOI.contains(current))
                                {
                                    currentLOI.toggleSelectedState();
                                    loiSelectionChanged = true;
                                }
                            }
                            else
                            {
                                Point startPoint = currentLOI.getStartPoint();
                                Point endPoint = currentLOI.getEndPoint();
                                if (startPoint.distance(current) < 5.0 &&
                                        (!containsOfCurrentColor || currentColor == currentROI))
                                {
                                    currentLOI.toggleSelectedState();
                                    loiSelectionChanged = true;
                                }
                                else if (!currentLOI.isPOI() && endPoint.distance(current) < 5.0 &&
                                        (!containsOfCurrentColor || currentColor == currentROI))
                                {
                                    currentLOI.toggleSelectedState();
                                    loiSelectionChanged = true;
                                }
                            }
                            currentLOI = currentLOI.getNext();
                        }
                    }
                    if (loiSelectionChanged) managerLOI.notifySelectionChanged();
                }

                // click for POIs check.
                if (isMainImage && !isZoomMode && !isROIMode && poiExists && isShowingROI && clickCount == 2)
                {
                    // Same two-pass rule for points: when a point of the current colour lies
                    // within 5 pixels, only that colour toggles.
                    boolean containsOfCurrentColor = false;
                    POI currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection);
                    while (currentPOI != null)
                    {
                        int currentColor = currentPOI.getColor();

                        if (sliceDirection == 0) tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
                        else if (sliceDirection == 1)
                            tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
                        else tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());

                        if (tempPOIPoint.distance(current) < 5.0 &&
                                currentColor == currentROI)
                        {
                            containsOfCurrentColor = true;
                            break;
                        }
                        currentPOI = currentPOI.getNext(sliceDirection);
                    }
                    currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection);
                    while (currentPOI != null)
                    {
                        int currentColor = currentPOI.getColor();
                        if (sliceDirection == 0) tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
                        else if (sliceDirection == 1)
                            tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
                        else tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());

                        if (tempPOIPoint.distance(current) < 5.0 &&
                                (!containsOfCurrentColor || currentColor == currentROI))
                        {
                            currentPOI.toggleSelectedState();
                            poiSelectionChanged = true;
                            parentViewer.pointSelectionChanged();
                        }
                        currentPOI = currentPOI.getNext(sliceDirection);
                    }
                }
                if (!loiSelectionChanged && !poiSelectionChanged && isMainImage
                        && !isZoomMode && !isROIMode && roiExists && isShowingROI)
                {
                    // If an ROI was actually double-clicked, toggle its selected state.
                    if (clickCount == 2)
                        for (int ctr = 0; ctr < 8; ctr++)
                        {
                            // Each ROI containing the point toggles, starting from the current
                            // colour; if the current ROI itself contains it, only that one
                            // toggles. VOI mode toggles across all slices, otherwise only this
                            // slice.
                            int colorIndex = (currentROI + ctr) % 8;
                            if (parentViewer.getROIManager().hasROI(colorIndex) && roi[colorIndex].contains(current))
                            {
                                if (parentViewer.isVOIMode())
                                {
                                    parentViewer.getROIManager().toggleSelectedState(colorIndex);
                                    roiSelectionChanged = true;
                                }
                                else
                                {
                                    parentViewer.getROIManager().toggleSelectedState(colorIndex, currentSlice, sliceDirection);
                                    roiSelectionChanged = true;
                                }
                                if (ctr == 0) break;
                            }
                        }
                    updateSelectedBoundsAndHandles();
                }
                // A double click that selected nothing deselects everything.
                if (clickCount == 2 && !loiSelectionChanged && !poiSelectionChanged && !roiSelectionChanged && isMainImage
                        && !isZoomMode && !isROIMode)
                {
                    parentViewer.doDeselectAll();
                    roiSelectionChanged = true;
                    updateSelectedBoundsAndHandles();
                }
                // Point mode adds a point at the press unless something was grabbed.
                if (isMainImage && isPOIMode && !isGrabMode) makePOI(current);

                // A press at zoom exactly 1 that grabbed or selected nothing and is not a ROI tool
                // press moves the crosshair or, with shift held, starts a 1x1 selection rectangle
                // at the cursor.
                if (!isZoomMode && !rulerShapeChanged && !angleShapeChanged &&
                        parentViewer.getZoomFactor() == 1d && (!isMainImage || !(isGrabMode || roiSelectionChanged
                        || loiSelectionChanged || poiSelectionChanged || grabLocation != 0 || isROIMode)))
                {
                    // Shift starts a selection rectangle, otherwise the crosshair moves.
                    if (isMainImage && isShiftDown)
                    {
                        updateAdjustingSelectionShape();
                        selectionShape = new TransformableShape(new Rectangle(currentCursorX, currentCursorY, 1, 1));
                        selectionShapeBounds = selectionShape.getBounds();
                        isAdjustingSelectionShape = true;
                    }
                    else if (setCrosshairPosition(current.x, current.y))
                        parentViewer.updateCrosshairSelection(this);
                }
            }
            // Every handled press refreshes the cursor, transforms, frame menu and all slices.
            updateCursor();
            updateTransforms();
            parentViewer.updateFrameMenu();
            parentViewer.paintAllSlices();
            // Toolbox selection mode shows zoom (3) or window-level (1) for meta presses.
            if (isMetaDown)
            {
                if (isZoomMode)
                    toolBox.setSelectionMode(3);
                else
                    toolBox.setSelectionMode(1);
            }
        }
        catch (Exception mPresssex)
        {
            System.err.println("mousePressed(): " + mPresssex.getMessage());
        }
    }

    /**
     * Recomputes the screen frame and the eight handles of ROI ctr. The image bounds decide
     * selectedHasBounds, the frame is their transformed bounds, and each handle sits on a corner
     * or edge midpoint moved left 1 and up 2, so frame (10, 20, 30, 40) puts the north handle at
     * (24, 18). A 4x4 circle around each handle, offset by -1, is added to handlesPath.
     */
    public void updateBoundsAndHandles(int ctr, AffineTransform useTransform)
    {
        if (useTransform == null)
            useTransform = finalTransform;

        Rectangle currentBounds = roi[ctr].getBounds();
        selectedHasBounds[ctr] = (currentBounds.width > 0) && (currentBounds.height > 0);
        bounds[ctr] = useTransform.createTransformedShape(currentBounds).getBounds();

        northHandle[ctr].setLocation(bounds[ctr].x + bounds[ctr].width / 2 - 1,
                bounds[ctr].y - 2);
        northEastHandle[ctr].setLocation(bounds[ctr].x + bounds[ctr].width - 1,
                bounds[ctr].y - 2);
        eastHandle[ctr].setLocation(
                bounds[ctr].x + bounds[ctr].width - 1,
                bounds[ctr].y + bounds[ctr].height / 2 - 2);
        southEastHandle[ctr].setLocation(bounds[ctr].x + bounds[ctr].width - 1,
                bounds[ctr].y + bounds[ctr].height - 2);
        southHandle[ctr].setLocation(bounds[ctr].x + bounds[ctr].width / 2 - 1,
                bounds[ctr].y + bounds[ctr].height - 2);
        southWestHandle[ctr].setLocation(bounds[ctr].x - 1, bounds[ctr].y
                + bounds[ctr].height - 2);
        westHandle[ctr].setLocation(bounds[ctr].x - 1, bounds[ctr].y
                + bounds[ctr].height / 2 - 2);
        northWestHandle[ctr].setLocation(bounds[ctr].x - 1, bounds[ctr].y - 2);

        handlesPath[ctr].reset();
        handle.setFrame(northHandle[ctr].x - 1, northHandle[ctr].y - 1, 4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(northEastHandle[ctr].x - 1, northEastHandle[ctr].y - 1,
                4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(eastHandle[ctr].x - 1, eastHandle[ctr].y - 1, 4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(southEastHandle[ctr].x - 1, southEastHandle[ctr].y - 1,
                4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(southHandle[ctr].x - 1, southHandle[ctr].y - 1, 4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(southWestHandle[ctr].x - 1, southWestHandle[ctr].y - 1,
                4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(westHandle[ctr].x - 1, westHandle[ctr].y - 1, 4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(northWestHandle[ctr].x - 1, northWestHandle[ctr].y - 1,
                4, 4);
        handlesPath[ctr].append(handle, false);
    }

    public void updateSelectedBoundsAndHandles()
    {
        updateSelectedBoundsAndHandles(null);
    }

    /**
     * Rebuilds allSelectedBoundsPath from the frames of the ROIs selected on this slice; with ROIs
     * hidden the path ends up empty.
     */
    public void updateSelectedBoundsAndHandles(
            AffineTransform useTransform)
    {
        if (parentViewer == null)
            return;

        if (useTransform == null)
            useTransform = finalTransform;

        allSelectedBoundsPath.reset();
        for (int ctr = 0; ctr < 8; ++ctr) {
            if ((parentViewer.isShowingROI() == false)
                    || (parentViewer.isSelected(this, currentSlice,
                    sliceDirection, ctr) == false))
                continue;
            updateBoundsAndHandles(ctr, useTransform);
            allSelectedBoundsPath.append(bounds[ctr], false);
        }
    }

    /**
     * Turns the finished screen-space poly line into an LOI in image coordinates on the current
     * slice, either connected to the edited line at the edited vertex or added as a new line, with
     * an undo copy stored first. All poly line state is reset afterwards.
     */
    public void makeLOI()
    {
        if (isUpdatingLOI) {
            parentViewer.resetAllClipboardsUndo();
            managerLOI.storeUndoCopy();

            AffineTransform inverseTrans = null;
            try {
                inverseTrans = finalTransform.createInverse();
            } catch (Exception ex) {
            }

            PathIterator it = polyLinePath.getPathIterator(inverseTrans);
            LOIShape shapeLOI = new LOIShape(it, currentSlice,
                    parentViewer.getCurrentROI(), (LOIShapeUser) parentViewer);

            if (isEditingLOI) {
                managerLOI.updateStateLOIChanged();
                editingLOI.connect(shapeLOI, editingPoint);
            } else
                managerLOI.addLOI(shapeLOI, true, true);

            isEditingLOI = false;
            editingPoint = null;
            editingLOI = null;
            isConnectingLOI = false;
            polyLinePath = null;
            polyLineStart = null;
            isUpdatingPolyLine = false;
            isUpdatingLOI = false;
            polyLineCloseArmed = false;

            parentViewer.updateFrameMenu();
            parentViewer.repaint();
        }
    }

    /**
     * Adds a point of the current colour at aPoint, or at the crosshair when aPoint is null,
     * placing the in-plane coordinates by slice direction and the current slice on the remaining
     * axis.
     */
    public POI makePOI(Point aPoint)
    {
        if (aPoint == null)
            aPoint = new Point(currentX, currentY);

        parentViewer.resetAllClipboardsUndo();

        POI aPOI = null;
        if (sliceDirection == 0)
            aPOI = new POI(aPoint.x, aPoint.y, currentSlice,
                    parentViewer.getCurrentROI());
        else if (sliceDirection == 1)
            aPOI = new POI(aPoint.x, currentSlice, aPoint.y,
                    parentViewer.getCurrentROI());
        else if (sliceDirection == 2)
            aPOI = new POI(currentSlice, aPoint.x, aPoint.y,
                    parentViewer.getCurrentROI());

        managerPOI.addPOI(aPOI, true, true);

        parentViewer.updateFrameMenu();
        parentViewer.repaint();

        return aPOI;
    }

    public POI makeSpecialPOI(
            Color specialColor)
    {
        return makeSpecialPOI(null, specialColor);
    }

    /**
     * Like makePOI, but creates a special point with colour index -1 and its own colour in the
     * special manager, without resetting the clipboard undo.
     */
    public POI makeSpecialPOI(Point aPoint,
            Color specialColor)
    {
        if (aPoint == null)
            aPoint = new Point(currentX, currentY);

        POI aPOI = null;
        if (sliceDirection == 0)
            aPOI = new POI(aPoint.x, aPoint.y, currentSlice, -1);
        else if (sliceDirection == 1)
            aPOI = new POI(aPoint.x, currentSlice, aPoint.y, -1);
        else if (sliceDirection == 2)
            aPOI = new POI(currentSlice, aPoint.x, aPoint.y, -1);
        aPOI.setSpecialState(true);
        aPOI.setSpecialColor(specialColor);

        managerSpecialPOI.addPOI(aPOI);

        parentViewer.updateFrameMenu();
        parentViewer.repaint();

        return aPOI;
    }

    /**
     * Extends or starts the screen-space poly line at the given point. Once the cursor has been 4
     * pixels or more from the start, coming back within 4 pixels closes it: from start (100, 100),
     * passing (110, 100) arms it and reaching (102, 101), about 2.2 away, closes it. A closed line
     * becomes an LOI in line mode, otherwise the current ROI's shape in image pixels.
     */
    public void updatePolyLine(boolean mousePressed, Point point)
    {
        if (parentViewer == null)
            return;

        int polyCursorX = (int) (point.x + 0.5);
        int polyCursorY = (int) (point.y + 0.5);

        if (isUpdatingPolyLine) {
            polyLinePath.lineTo(polyCursorX, polyCursorY);

            // In line mode any added vertex marks an LOI as pending for makeLOI.
            if (isLOIMode)
                isUpdatingLOI = true;

            // the path may only close once the cursor has moved away from the start
            if (isLOIMode) {
                if (polyLineStart.distance(polyCursorX, polyCursorY) >= 4.0)
                    polyLineCloseArmed = true;
            } else if (polyLineStart.distance(polyCursorX, polyCursorY) >= 4.0)
                polyLineCloseArmed = true;

            if (isLOIMode) {
                if (polyLineCloseArmed
                        && (polyLineStart.distance(polyCursorX, polyCursorY) < 4.0)) {
                    polyLinePath.closePath();
                    makeLOI();
                }
            } else if (polyLineCloseArmed
                    && (polyLineStart.distance(polyCursorX, polyCursorY) < 4.0)) {
                polyLinePath.closePath();

                Shape shapeTransformed = null;
                try {
                    shapeTransformed = finalTransform.createInverse()
                            .createTransformedShape(polyLinePath);
                } catch (Exception ex) {
                }

                parentViewer.getROIManager().setShape(currentSlice,
                        sliceDirection, shapeTransformed, true, useSmartTools(),
                        mango.getSmartToolsRangeMin(),
                        mango.getSmartToolsRangeMax());

                polyLinePath = null;
                polyLineStart = null;

                parentViewer.updateFrameMenu();
                parentViewer.updateROISlices();
                parentViewer.paintAllSlices();
                updateROIShape();

                isUpdatingPolyLine = false;
                polyLineCloseArmed = false;
            }

            polyLineLast.setLocation(polyCursorX, polyCursorY);
        } else if (mousePressed) {
            polyLinePath = new GeneralPath();
            polyLinePath.moveTo(polyCursorX, polyCursorY);
            polyLineStart = new Point(polyCursorX, polyCursorY);
            isUpdatingPolyLine = true;
            polyLineLast.setLocation(polyCursorX, polyCursorY);
        }
    }

    /**
     * Discards the in-progress poly line without storing it.
     */
    public void clearPolyLine()
    {
        polyLinePath = null;
        polyLineStart = null;
        isUpdatingPolyLine = false;
        isUpdatingLOI = false;
        polyLineCloseArmed = false;
        repaintInternal();
    }

    /**
     * Deletes the edited vertex; a line left with fewer than two points is removed from the
     * manager.
     */
    public void deleteLOIPoint()
    {
        if ((editingLOI != null) && (editingPoint != null)) {
            editingLOI.deletePoint(editingPoint);

            // a line needs at least two points to remain
            int numPoints = editingLOI.getNumPoints();
            if (numPoints < 2)
                managerLOI.removeShape(editingLOI);
        }

        editingLOI = null;
        editingPoint = null;
        isEditingLOI = false;
        isConnectingLOI = false;
        repaintInternal();
    }

    /**
     * Marks a shape drawing as started and records the screen point it grows from.
     */
    public void updateAdjustingRealShape()
    {
        realShapeAdjusted = true;
        adjustingRealShapeStartPoint.setLocation(currentCursorX, currentCursorY);
    }

    /**
     * Marks a selection rectangle as started and records the screen point it grows from.
     */
    public void updateAdjustingSelectionShape()
    {
        selectionShapeAdjusted = true;
        selectionShapeStartPoint.setLocation(currentCursorX, currentCursorY);
    }

    /**
     * Starts a resize or move of ROI num and records, in image pixels, the grabbed handle's
     * position, or the cursor position for a body grab; drags measure their displacement from this
     * point.
     */
    public void updateAdjustingShape(ROIShape shape,
            int grabLocation, int num)
    {
        shapeAdjusted = true;
        isAdjusting = true;

        adjustingNum = num;
        adjustingShape = shape;
        adjustingShapeBounds = shape.getBounds();
        try {
            // grabLocation: handle that was grabbed, 16 means the shape body
            if (grabLocation == 6)
                finalTransform.inverseTransform(southEastHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 4)
                finalTransform.inverseTransform(southHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 12)
                finalTransform.inverseTransform(southWestHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 8)
                finalTransform.inverseTransform(westHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 9)
                finalTransform.inverseTransform(northWestHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 1)
                finalTransform.inverseTransform(northHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 3)
                finalTransform.inverseTransform(northEastHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 2)
                finalTransform.inverseTransform(eastHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == INSIDE)
                tempTransformedPoint.setLocation(current.x, current.y);
        } catch (Exception ex) {
        }
        adjustingShapeGrabPoint.setLocation(tempTransformedPoint);
    }

    /**
     * Returns the first selected, mutable line on the slice whose start, or end for an open line,
     * lies within 3 image pixels of the cursor.
     */
    private LOIShape findProximalLOIHandle()
    {
        for (LOIShape currentShape = managerLOI.getShape(currentSlice);
                currentShape != null; currentShape = currentShape.getNext()) {
            if (currentShape.isSelected() && !currentShape.isImmutable()) {
                if (currentShape.getStartPoint().distance(current) < 3.0)
                    return currentShape;
                if (!currentShape.isClosed()
                        && (currentShape.getEndPoint().distance(current) < 3.0))
                    return currentShape;
            }
        }
        return null;
    }

    /**
     * Returns the first selected point within 3 image pixels, comparing in-plane coordinates: x
     * and y axial, x and z coronal, y and z sagittal.
     */
    private POI findProximalPOI()
    {
        for (POI currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection);
                currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
            if (currentPOI.isSelected()) {
                if (sliceDirection == 0)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
                else if (sliceDirection == 1)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
                else
                    tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());

                if (tempPOIPoint.distance(current) < 3.0)
                    return currentPOI;
            }
        }
        return null;
    }

    /**
     * Returns the point minus the cursor for the same point findProximalPOI finds; a point at (50,
     * 40) with the cursor at (49, 41) gives (1, -1).
     */
    private int[] findProximalPOIOffset()
    {
        for (POI currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection);
                currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
            if (currentPOI.isSelected()) {
                if (sliceDirection == 0)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
                else if (sliceDirection == 1)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
                else
                    tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());

                if (tempPOIPoint.distance(current) < 3.0)
                    return new int[] { tempPOIPoint.x - current.x,
                            tempPOIPoint.y - current.y };
            }
        }
        return null;
    }

    /**
     * Special points can be grabbed whenever they are mutable, selected or not.
     */
    private POI findProximalSpecialPOI()
    {
        for (POI currentPOI = managerSpecialPOI.getPOIs(currentSlice, sliceDirection);
                currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
            if (!currentPOI.isImmutable()) {
                if (sliceDirection == 0)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
                else if (sliceDirection == 1)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
                else
                    tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());

                if (tempPOIPoint.distance(current) < 3.0)
                    return currentPOI;
            }
        }
        return null;
    }

    /**
     * Shows the pixel under the cursor only while it lies inside the slice, otherwise marks the
     * labels out of bounds.
     */
    private void checkToolBoxMouseLabels()
    {
        if (containsMouse && (current.x >= 0) && (current.x < xDim)
                && (current.y >= 0) && (current.y < yDim))
            toolBox.setMouseLabelInfo(this, current, true);
        else
            toolBox.updateMouseLabelOutOfBounds();
    }

    /**
     * Applies edited min or max text fields when this viewer owns the toolbox state and its window
     * is not minimised.
     */
    private void checkToolBoxTextFields()
    {
        if ((toolBox.getTextFieldMinTouched()
                || toolBox.getTextFieldMaxTouched())
                && toolBox.isCurrentState(parentViewer.getToolBoxStateObj())
                && ((parentViewer.getFrame().getState()
                & Frame.ICONIFIED) == 0))
            toolBox.updateTextFields();
    }

    public void repaintInternal() {
        repaint();
    }

    /**
     * Paints only with a viewer, only the main image unless an ortho mode shows all slices, and
     * not while painting is stopped. Layers are a black background, the slice through the base
     * lookup table, overlays, histogram or preview colouring, the plugin image, then doPaint; the
     * lookup filter runs at every paint so table changes show without resampling.
     */
    @Override
    public void paintComponent(Graphics g) {
        try {
            // nothing to paint without a parent viewer
            if (parentViewer == null) {
                return;
            }

            // only let the main image paint unless in orthoslice or wide view
            if (!parentViewer.isOrthoSliceMode() && !parentViewer.isOrthoWide() && !isMainImage) {
                return;
            }
            
            if(parentViewer.isStopPainting()){
                return;
            }

            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // change rendering style for nearest neighbor
            if (mango.isNearestNeighbor()) {
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
                g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
                g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            } else {
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            }

            super.paintComponent(g);
            g2d.setColor(Color.BLACK);
            g2d.fill(g2d.getClip());
            
            parentViewer.getBaseScreenVol().getLookupTableManager().getOp().filter(screenSlice, screenSliceFiltered);
            g2d.drawImage(screenSliceFiltered, finalTransform, null);
            
            drawOverlays(g2d, finalTransform);

            if (useHistogram || usePreview) {
                g2d.drawImage(histogramOverlay, finalTransform, null);
            }
            
            if (pluginOverlay != null) {
                g2d.drawImage(pluginOverlay, finalTransform, null);
            }

            doPaint(g2d, currentSlice);

        } catch (Exception ex) {
            System.err.println("paintComponent(): " + ex.getMessage());
        }
    }
    
    /**
     * Draws the loaded overlays (both binary and logical) to the given {@link Graphics2D} canvas.
     * @param g2d The {@link Graphics2D} canvas to draw to.
     * @param at The {@link AffineTransform} for setting position, scale and rotation.
     */
    public void drawOverlays(Graphics2D g2d, AffineTransform at) {
        // Draws each visible overlay with the given transform; all logical overlays share the one
        // mixer image, drawn once at the first visible logical, and plain overlays are filtered
        // through their own lookup table first.
        boolean rgbOverlayDrawn = false;
        boolean hasOverlays = parentViewer.hasOverlays();
        boolean allLogicalsHidden = parentViewer.getLogicalManager() != null && parentViewer.getLogicalManager().allLogicalHidden();
        
        if (hasOverlays) {
            for (int ctr = 0; ctr < 8; ctr++) {
                if (hasOverlay[ctr] && !overlays[ctr].isHidden()) {
                    // logical overlay
                    if (overlays[ctr].isLogical() && !allLogicalsHidden) {
                        // draw overlay mixer if it hasn't been drawn yet
                        if (!rgbOverlayDrawn) {
                            g2d.drawImage(overlayMixer, at, null);
                            rgbOverlayDrawn = true;
                        }
                    // binary overlay
                    } else {
                        overlays[ctr].lutManager.lutOp.filter(overlayScreenSlice[ctr], overlayScreenSliceFiltered[ctr]);
                        g2d.drawImage(overlayScreenSliceFiltered[ctr], at, null);
                    }
                }
            }
        }
    }

    /**
     * Sets whether this slice is the main image; only the first argument is used.
     */
    public void setMainImageState(boolean mainImage, boolean lowerLeft, boolean lowerRight) {
        isMainImage = mainImage;
    }

    /**
     * Sets whether the crosssection marker is shown.
     *
     * @param bool the state to show the marker
     */
    public void setShowCrosssectionMarker(boolean bool) {
        showCrosssectionMarker = bool;
    }

    /**
     * Update the crosssectionMarker position.
     *
     * @param aPoint location of the marker
     * @param isMM whether the location is given in millimeters rather than voxels
     * @param direction direction of the crosssection
     */
    public void updateCrosssectionMarker(Point2D aPoint, boolean isMM, int direction) {
        // Millimetre positions are divided by the voxel size, so 25 mm with xSize 2.5 is pixel 10.
        crosssectionDirection = direction;
        if (isMM) {
            crosssectionPoint.setLocation(aPoint.getX() / xSize, aPoint.getY() / ySize);
        } else {
            crosssectionPoint.setLocation(aPoint.getX(), aPoint.getY());
        }
    }

    public boolean hasActivePolyLine() {
        return isUpdatingPolyLine;
    }

    public boolean isEditingLOI() {
        return isEditingLOI;
    }

    public LOIManager getLOIManager() {
        return managerLOI;
    }

    public void setPOIManager(POIManager aManager, POISpecialManager aSpecialManager) {
        managerPOI = aManager;
        managerSpecialPOI = aSpecialManager;
    }

    public void setLOISpecialManager(LOISpecialManager aManager) {
        managerSpecialLOI = aManager;
    }

    /**
     * Sets the LOI manager; only the first argument is kept.
     */
    public void setLOIManager(LOIManager aManager, LOIManager aManagerA, LOIManager aManagerB) {
        managerLOI = aManager;
    }

    /**
     * Updates the zoom and final transforms.
     */
    public void updateTransforms() {
        // Zoom first, since the final transform is built from it.
        updateZoomTransform();
        updateFinalTransform();
    }

    /**
     * Composes screen, optional mirror and zoom, so an image point is zoomed, then mirrored, then
     * mapped to the screen.
     */
    public void updateFinalTransform() {
        finalTransform.setTransform(screenTransform);

        if (mango.isRadiologicalMode() && isRadiologicalSensitive()) {
            finalTransform.concatenate(radiologicalTransform);
        }

        finalTransform.concatenate(zoomTransform);
    }

    /**
     * Checks whether current direction should be effected by radiological toggle switch.
     *
     * @return boolean <code>true</code> If current directional display is indeed effected.
     */
    public boolean isRadiologicalSensitive() {
        return (sliceDirection == 0) || (sliceDirection == 1);
    }

    /**
     * Builds the zoom transform as a scale about the zoom point plus pan, then clamps the
     * translation and writes the pan back to the viewer so it matches the clamped view.
     */
    public void updateZoomTransform() {

        double zoomFactor = parentViewer.getZoomFactor();
        double xZoomTrans = 0;
        double yZoomTrans = 0;
        double xPanTrans = 0;
        double yPanTrans = 0;

        // slice directions 0, 1 and 2 map to the XY, XZ and YZ planes
        if (sliceDirection == 0) {

            // -(location + 0.5) * (zoom - 1) keeps the zoomed pixel centre in place: at zoom 2 and
            // location 49, centre 49.5 maps to 99 - 49.5 = 49.5.
            xZoomTrans = (parentViewer.getZoomLocationX() + 0.5) * (zoomFactor - 1) * -1.0;
            yZoomTrans = (parentViewer.getZoomLocationY() + 0.5) * (zoomFactor - 1) * -1.0;
            xPanTrans = parentViewer.getPanAmountX() * (zoomFactor - 1);
            yPanTrans = parentViewer.getPanAmountY() * (zoomFactor - 1);

        } else if (sliceDirection == 1) {

            xZoomTrans = (parentViewer.getZoomLocationX() + 0.5) * (zoomFactor - 1) * -1.0;
            yZoomTrans = (parentViewer.getZoomLocationZ() + 0.5) * (zoomFactor - 1) * -1.0;
            xPanTrans = parentViewer.getPanAmountX() * (zoomFactor - 1);
            yPanTrans = parentViewer.getPanAmountZ() * (zoomFactor - 1);

        } else if (sliceDirection == 2) {

            xZoomTrans = (parentViewer.getZoomLocationY() + 0.5) * (zoomFactor - 1) * -1.0;
            yZoomTrans = (parentViewer.getZoomLocationZ() + 0.5) * (zoomFactor - 1) * -1.0;
            xPanTrans = parentViewer.getPanAmountY() * (zoomFactor - 1);
            yPanTrans = parentViewer.getPanAmountZ() * (zoomFactor - 1);
        }

        double xTrans = xZoomTrans + xPanTrans;
        double yTrans = yZoomTrans + yPanTrans;

        // clamp the translation so the zoomed image still covers the view
        double maxTranslateX = -(zoomFactor - 1) * xDim;
        // With xDim 100 at zoom 2 the x translation stays between -100 and 0, so no empty margin
        // appears beside the image.
        if (xTrans > 0) {
            xTrans = 0;
        } else if (xTrans < maxTranslateX) {
            xTrans = maxTranslateX;
        }

        double maxTranslateY = -(zoomFactor - 1) * yDim;
        if (yTrans > 0) {
            yTrans = 0;
        } else if (yTrans < maxTranslateY) {
            yTrans = maxTranslateY;
        }

        // At zoom 1 the divisor is zero, the quotient is NaN and Math.round turns it into 0, so
        // the stored pan resets to 0.
        if (sliceDirection == 0) {
            parentViewer.setPanAmountX((int) Math.round((xTrans - xZoomTrans) / (zoomFactor - 1)));
            parentViewer.setPanAmountY((int) Math.round((yTrans - yZoomTrans) / (zoomFactor - 1)));
        } else if (sliceDirection == 1) {
            parentViewer.setPanAmountX((int) Math.round((xTrans - xZoomTrans) / (zoomFactor - 1)));
            parentViewer.setPanAmountZ((int) Math.round((yTrans - yZoomTrans) / (zoomFactor - 1)));
        } else if (sliceDirection == 2) {
            parentViewer.setPanAmountY((int) Math.round((xTrans - xZoomTrans) / (zoomFactor - 1)));
            parentViewer.setPanAmountZ((int) Math.round((yTrans - yZoomTrans) / (zoomFactor - 1)));
        }

        zoomTransform.setTransform(zoomFactor, 0, 0, zoomFactor, xTrans, yTrans);
    }

    protected AffineTransform getZoomTransform() {
        return zoomTransform;
    }

    /**
     * Rescales the poly line path from the old screen scale to the new one.
     *
     * @param scaleXOld
     * @param scaleXNew
     * @param scaleYOld
     * @param scaleYNew
     */
    public void updatePolyLinePath(double scaleXOld, double scaleXNew, double scaleYOld, double scaleYNew) {
        // Scales the screen-space path and its start by new over old scale, so old 2 and new 3
        // scale by 1.5; the start point is updated in place.
        polyLineScreenTransform.setTransform(scaleXNew / scaleXOld, 0, 0, scaleYNew / scaleYOld, 0, 0);
        polyLinePath.transform(polyLineScreenTransform);
        polyLineScreenTransform.transform(polyLineStart, polyLineStart);
    }

    /**
     * Translation needs the refresh latch clear and editing enabled.
     */
    protected boolean canTranslate() {
        return (!incrementShapeFlag && !parentViewer.isEditingDisabled());
    }

    /**
     * Translates the selected ROI shape by the given amount.
     *
     * @param xTrans
     * @param yTrans
     * @param roiNum
     * @return whether the shape was translated
     */
    public boolean incrementShape(double xTrans, double yTrans, int roiNum) {
        // Moves selected ROI roiNum by the given image-pixel offset and stores it, across slices
        // in VOI mode or on this slice otherwise; the latch then blocks further moves until
        // updateROIShape runs.
        boolean didOperation = false;

        if (canTranslate() && parentViewer.getROIManager().isSelected(roiNum)) {
            incrementShapeFlag = true;
            setShapeTransform(1.0, 1.0, xTrans, yTrans, roiNum);

            didOperation = true;

            // allow voi propogation
            if (parentViewer.isVOIMode()) {
                parentViewer.getROIManager().propogateSetShape(sliceDirection, (AffineTransform) shapeTransform.clone(), screenTransform, roiNum, false);
                clearShapeTransform();
            // store the slice
            } else {
                parentViewer.getROIManager().setShape(currentSlice, sliceDirection, adjustingShape, roiNum, false);
                clearShapeTransform();

                // update everything
                parentViewer.updateFrameMenu();
                parentViewer.updateROISlices();
                updateSelectedBoundsAndHandles();
                parentViewer.paintAllSlices();
            }
        }

        return didOperation;
    }

    /**
     *
     * @param xScale
     * @param yScale
     * @param xTrans
     * @param yTrans
     * @param roiNum
     */
    public void setShapeTransform(double xScale, double yScale, double xTrans, double yTrans, int roiNum) {
        // The scale and translation act in image pixels on ROI roiNum, which becomes the adjusted
        // shape.
        shapeTransform.setTransform(xScale, 0, 0, yScale, xTrans, yTrans);
        adjustingShape = roi[roiNum];
        adjustingShape.setShapeTransform(shapeTransform);
        isAdjusting = true;
    }

    /**
     * Resets the adjusted shape's transform to the identity so it draws at its stored place.
     */
    public void clearShapeTransform() {
        if (null != shapeTransform && adjustingShape != null) {
            shapeTransform.setTransform(new AffineTransform());

            adjustingShape.setShapeTransform(shapeTransform);
        }
        isAdjusting = false;
    }

    /**
     * Replaces the screen transform while keeping drawing in progress in place: the rubber-band
     * point is mapped to image space with the old transform and back with the new one, and the
     * poly line path is rescaled before the old scale is overwritten. Labels, transforms and the
     * slice are then refreshed.
     */
    public void setTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
        if (null != polyLineLast) {
            try {
                AffineTransform temp = screenTransform.createInverse();
                temp.transform(polyLineLast, tempTransformedPoint);
            } catch (Exception ex) {
            }
        }

        if (isUpdatingPolyLine) {
            updatePolyLinePath(screenTransform.getScaleX(), m00, screenTransform.getScaleY(), m11);
        }

        screenTransform.setTransform(m00, m10, m01, m11, m02, m12);
        updateLabelPositions();
        updateTransforms();

        if (null != polyLineLast) {
            screenTransform.transform(tempTransformedPoint, polyLineLast);
        }

        updateScreenSlice();
        repaintInternal();
    }

    /**
     * Places the orientation letters in image pixels at the edges of a square of longestDim *
     * longestDimSize centred on the slice, then maps them to the screen and nudges them. A
     * 100-pixel slice of size 1 with a longest side of 200 at size 1 puts L at x -50, outside the
     * image. Radiological mode swaps L and R.
     */
    public void updateLabelPositions() {
        orientL.setLocation(Math.round(((xDim * xSize - longestDim * longestDimSize) / 2.0) / xSize), Math.round((yDim / 2 + 1)));
        orientR.setLocation(Math.round((xDim + ((longestDim * longestDimSize - xDim * xSize) / 2.0) / xSize)), Math.round((yDim / 2 + 1)));
        orientA.setLocation(Math.round((xDim / 2 + 1)), Math.round(((yDim * ySize - longestDim * longestDimSize) / 2.0) / ySize));
        orientP.setLocation(Math.round((xDim / 2 + 1)), Math.round((yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0) / ySize)));

        screenTransform.transform(orientL, orientL);
        screenTransform.transform(orientR, orientR);
        screenTransform.transform(orientA, orientA);
        screenTransform.transform(orientP, orientP);

        orientL.setLocation(orientL.x + 8, orientL.y + 4);
        orientR.setLocation(orientR.x - 16, orientR.y + 4);
        orientA.setLocation(orientA.x - 4, orientA.y + 16);
        orientP.setLocation(orientP.x - 4, orientP.y - 8);

        if (mango.isRadiologicalMode() && isRadiologicalSensitive()) {
            Point temp = orientL;
            orientL = orientR;
            orientR = temp;
        }
    }

    /**
     *
     * @param x
     * @param y
     * @param w
     * @param h
     */
    public void setBoundingBox(int x, int y, int w, int h) {
        // Rounds to the nearest pixel; setBounds then reads the same box.
        boundingBox.setRect(x, y, w, h);
        setBounds((int) (boundingBox.getX() + 0.5), (int) (boundingBox.getY() + 0.5),
                (int) (boundingBox.getWidth() + 0.5), (int) (boundingBox.getHeight() + 0.5));

    }

    /**
     * Once a bounding box is set, the bounds always follow it and the arguments are ignored. Use
     * setBoundingBox() to resize the ScreenSlice.
     */
    @Override
    public void setBounds(int x, int y, int w, int h) {
        if (boundingBox != null) {
            super.setBounds((int) (boundingBox.getX() + 0.5), (int) (boundingBox.getY() + 0.5),
                    (int) (boundingBox.getWidth() + 0.5), (int) (boundingBox.getHeight() + 0.5));
        } else {
            super.setBounds(x, y, w, h);
        }

    }

    /**
     * Handled as last three arguments as false
     *
     * @param aX
     * @param aY
     *
     * @return
     */
    public boolean setCrosshairPosition(int aX, int aY) {
        return setCrosshairPosition(aX, aY, false, false, false);
    }

    /**
     * Handles last two arguments as false, allow class to only set the crosshair position and repaint
     *
     * @param aX
     * @param aY
     * @param repaint
     *
     * @return
     */
    public boolean setCrosshairPosition(int aX, int aY, boolean repaint) {
        return setCrosshairPosition(aX, aY, repaint, false, false);
    }

    /**
     * Set the Crosshair and optionally repaint.
     *
     * @param aX
     * @param aY
     * @param repaint
     * @param force update even if the position is unchanged
     * @param updateTransform
     *
     * @return <code>false</code> if the position was unchanged and not forced
     */
    public boolean setCrosshairPosition(int aX, int aY, boolean repaint, boolean force, boolean updateTransform) {
        // Returns false only for an unchanged point without force. The crosshair lines span the
        // whole slice through the pixel centre, hence the added 0.5.
        if (aX == currentX && aY == currentY && !force) {
            return false;
        }

        if (aX < xDim && aX >= 0 && aY < yDim && aY >= 0) {
            currentX = aX;
            currentY = aY;

            horizontalLeft.setLocation(0, aY + 0.5);
            horizontalRight.setLocation(xDim, aY + 0.5);
            verticalTop.setLocation(aX + 0.5, 0);
            verticalBottom.setLocation(aX + 0.5, yDim);

            if (updateTransform) {
                updateTransforms();
                updateROIShape();
            }

            if (repaint) {
                repaintInternal();
            }
        }
        return true;
    }

    /**
     * Whether we should show or not show the draggable preview area.
     *
     * @param bool bool If the draggable preview area should be shown or not shown.
     */
    public void setShowPreview(boolean bool) {
        // Turning preview on creates the histogram buffers if missing; turning it off clears their
        // pixels.
        usePreview = bool;
        if (bool && (null == histogramOverlay)) {
            initializeHistogram();
        } else if (!bool && (null != histogramOverlay)) {
            clearHistogram();
        }
    }

    public boolean isShowingPreview() {
        return usePreview;
    }

    /**
     * Updates the preview area by giving the starting x y position and the ending x y position. Note
     * that these are the screenslice (0,0) based.
     *
     * @param startX
     * @param endX
     * @param startY
     * @param endY
     * @param sliceSize
     */
    public void setPreviewPosition(int startX, int endX, int startY, int endY, double sliceSize) {
        // The four flags record which edges the range passes; updateScreenSlice then paints those
        // edges white.
        previewStartX = startX;
        previewEndX = endX;
        previewStartY = startY;
        previewEndY = endY;
        previewOutOfBoundsMaxX = (endX > xDim);
        previewOutOfBoundsMaxY = (endY > yDim);
        previewOutOfBoundsMinX = (startX < 0);
        previewOutOfBoundsMinY = (startY < 0);
        previewSliceSize = sliceSize;
    }

    /**
     * Get whether crosshairs should be displayed.
     *
     * @return boolean<code>True</code> If crosshairs should be showing in ScreenSlice components
     */
    public boolean getShowCrosshairs() {
        return showCrosshairs;
    }

    /**
     * Set whether crosshairs should be displayed.
     *
     * @param show Set whether crosshairs should be displayed
     */
    public void setShowCrosshairs(boolean show) {
        showCrosshairs = show;
        repaintInternal();
    }

    /**
     * Set the amount that the orientation labels should effect the orientation L&R and A&P labels.
     *
     * @param val
     */
    public void setOrientationCertainty(int val) {
        orientationCertainty = val;
    }

    /**
     *
     * @return x dimension
     */
    public int getXdim() {
        return xDim;
    }

    /**
     *
     * @return y dimension
     */
    public int getYdim() {
        return yDim;
    }

    /**
     * Number of slices.
     */
    public int getNumSlices() {
        return numSlices;
    }

    /**
     * The ratio of the resolution in x to y spacing.
     *
     * @return x spacing / y spacing
     */
    public double getXYratio() {
        return xSize / ySize;
    }

    /**
     * The ratio of the resolution in y to x spacing.
     *
     * @return y spacing / x spacing
     */
    public double getYXratio() {
        return ySize / xSize;
    }

    /**
     * X dimension in millimeters.
     *
     * @return mm size of x spacing * the number of x voxels;
     */
    public double getXmm() {
        return xDim * xSize;
    }

    /**
     * Size of x in mm.
     *
     * @return double
     */
    public double getXSize() {
        return xSize;
    }

    /**
     * Size of y in mm.
     *
     * @return double
     */
    public double getYSize() {
        return ySize;
    }

    /**
     * Y dimension in millimeters.
     *
     * @return mm size of y spacing * the number of y voxels;
     */
    public double getYmm() {
        return yDim * ySize;
    }

    public int getCurrentSlice() {
        return currentSlice;
    }

    /**
     *
     * @param aCurrentSlice
     * @return <code>false</code> if the slice is out of range
     */
    public boolean setCurrentSlice(int aCurrentSlice) {
        // Out-of-range slices are refused; the buffers and shapes are rebuilt only on a real
        // change, but the slice repaints either way.
        if (aCurrentSlice >= numSlices || aCurrentSlice < 0) {
            return false;
        }
        if (currentSlice != aCurrentSlice) {
            currentSlice = aCurrentSlice;
            updateScreenSlice();
            updateROIShape();
        }
        repaintInternal();
        return true;
    }

    public boolean decrementCurrentSlice() {
        if (currentSlice > 0) {
            currentSlice--;
            updateScreenSlice();
            updateROIShape();
            repaintInternal();
            return true;
        }
        return false;
    }

    public boolean incrementCurrentSlice() {
        if (currentSlice < (numSlices - 1)) {
            currentSlice++;
            updateScreenSlice();
            updateROIShape();
            repaintInternal();
            return true;
        }
        return false;
    }

    /**
     * Get the point of the cursor in this ScreenSlice.
     *
     * @return java.awt.Point
     */
    public Point getCurrentCursorPosition() {
        // Screen coordinates, returned as a new Point.
        return new Point(currentCursorX, currentCursorY);
    }

    public int getCurrentX() {
        return currentX;
    }

    public int getCurrentY() {
        return currentY;
    }

    /**
     * Whether the mouse is currently over this ScreenSlice.
     *
     * @return containsMouse
     */
    public boolean containsMouse() {
        return containsMouse;
    }

    public int getSliceDirection() {
        return sliceDirection;
    }

    /**
     *
     * @param ctr
     */
    public void updateBoundsAndHandles(int ctr) {
        updateBoundsAndHandles(ctr, null);
    }

	/**
	 * Draws the vector layer for slice aSlice through useTransform: ruler and protractor, special
	 * and normal lines, points, the cross-section marker, the poly line in progress, ROI masks,
	 * edges and statistics, selection frames and handles, the selection box and brush, the
	 * orientation letters and the crosshair. ROI shapes, handles and the poly line are already in
	 * screen coordinates and are drawn untransformed. isCapture hides the radiological-only
	 * letters.
	 */
	public void doPaint(Graphics2D g2d, int aSlice, AffineTransform useTransform, boolean isCapture) {
		if (parentViewer == null) {
			return;
		}

		// Saved so the graphics transform can be put back after each shape is drawn.
		AffineTransform originalTransform = g2d.getTransform();

		Stroke defaultStroke = g2d.getStroke();
		Font originalFont = g2d.getFont();

		// ---------Draw Shape---------
		if (parentViewer != null && parentViewer.isShowingROI()) {
			// The ruler uses colour 5 and the protractor colour 4; the shapes draw their own
			// labels on the graphics just set.
			if (showLineLength && isMainImage && rulerShape != null) {
				g2d.setColor(roiColors[5]); // yellow
				g2d.setStroke(toolStroke);
				rulerShape.setSliceDirection(sliceDirection);
				rulerShape.setGraphics(g2d);
				rulerShape.setShowLength(true);
				g2d.draw(useTransform.createTransformedShape(rulerShape));
				rulerShape.drawLabels();

				g2d.setStroke(defaultStroke);
			}
			if (showLineAngle && isMainImage && angleShape != null) {
				g2d.setColor(roiColors[4]); // turquoise
				g2d.setStroke(toolStroke);
				angleShape.setSliceDirection(sliceDirection);
				angleShape.setGraphics(g2d);
				angleShape.setShowAngle(true);
				g2d.draw(useTransform.createTransformedShape(angleShape));
				angleShape.drawLabels();

				g2d.setStroke(defaultStroke);
			}

			// special lines of interest on this slice
			if (managerSpecialLOI.hasShapes()) {
				for (LOIShape currentLOI = managerSpecialLOI.getShape(aSlice); currentLOI != null; currentLOI = currentLOI
						.getNext()) {
					if (currentLOI.isHighlighted()) {
						g2d.setColor(Color.WHITE);
					} else {
						g2d.setColor(currentLOI.getSpecialColor());
					}
					currentLOI.setGraphics(g2d);
					if (currentLOI.getSpecialStroke() != null) {
						g2d.setStroke(currentLOI.getSpecialStroke());
					}
					g2d.draw(useTransform.createTransformedShape(currentLOI));

					g2d.setStroke(defaultStroke);
				}
			}

			// static special shapes shown on every slice
			if (managerSpecialLOI.hasStaticShapes()) {
				for (LOIShape currentLOI = managerSpecialLOI
						.getStaticShape(); currentLOI != null; currentLOI = currentLOI.getNext()) {
					if (currentLOI.isHighlighted()) {
						g2d.setColor(Color.WHITE);
					} else {
						g2d.setColor(currentLOI.getSpecialColor());
					}
					currentLOI.setGraphics(g2d);
					if (currentLOI.getSpecialStroke() != null) {
						g2d.setStroke(currentLOI.getSpecialStroke());
					}
					g2d.draw(useTransform.createTransformedShape(currentLOI));

					g2d.setStroke(defaultStroke);
				}
			}

			// Normal lines use their colour index; the line being dragged is drawn in the light
			// variant through its moving transform, and labels show on the main image when lengths
			// or angles are shown.
			if (managerLOI.hasShapes() && managerLOI.hasShapes(aSlice)) {
				LOIShape currentLOI = managerLOI.getShape(aSlice);
				while (currentLOI != null) {
					int color = currentLOI.getColor();

					if (currentLOI != adjustingLOI) {
						if (currentLOI.isHighlighted()) {
							g2d.setColor(Color.WHITE);
						} else {
							g2d.setColor(roiColors[color]);
						}
						currentLOI.setGraphics(g2d);
						g2d.draw(useTransform.createTransformedShape(currentLOI));
						if (isMainImage && (showLineLength || showLineAngle)) {
							currentLOI.drawLabels();
						}
					} else {
						if (isDragging) {
							g2d.setColor(roiColorsPoly[color]);

							g2d.draw(useTransform.createTransformedShape(adjustingLOITransformableShape.createTransformedShape()));
						} else {
							g2d.setColor(roiColors[color]);
							currentLOI.setGraphics(g2d);
							g2d.draw(useTransform.createTransformedShape(currentLOI));
						}
					}

					currentLOI = currentLOI.getNext();
				}
			}

			// points of interest (slice direction 0 = axial, 1 = coronal, 2 = sagittal)
			if (managerPOI.hasPoints(aSlice, sliceDirection)) {
				POI current;
				int color;
				if (sliceDirection == 0) {
					current = managerPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						color = current.getColor();
						g2d.setColor(roiColors[color]);
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getAxialShape()));
						current = current.getNextAxial();
					}
				} else if (sliceDirection == 1) {
					current = managerPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						color = current.getColor();
						g2d.setColor(roiColors[color]);
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getCoronalShape()));
						current = current.getNextCoronal();
					}
				} else if (sliceDirection == 2) {
					current = managerPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						color = current.getColor();
						g2d.setColor(roiColors[color]);
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getSagittalShape()));
						current = current.getNextSagittal();
					}
				}
			}

			// Special points draw with their own settings, so no colour is set here.
			if (managerSpecialPOI.hasPoints(aSlice, sliceDirection)) {
				POI current;
				if (sliceDirection == 0) {
					current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getAxialShape()));
						current = current.getNextAxial();
					}
				} else if (sliceDirection == 1) {
					current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getCoronalShape()));
						current = current.getNextCoronal();
					}
				} else if (sliceDirection == 2) {
					current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getSagittalShape()));
						current = current.getNextSagittal();
					}
				}
			}

			// A 5x5 circle around the marker, drawn only on slices of the marker's direction.
			if (showCrosssectionMarker && sliceDirection == crosssectionDirection) {
				Stroke oldStroke = g2d.getStroke();
				g2d.setStroke(toolStroke);

				g2d.setColor(Color.WHITE);
				Point2D aPoint = useTransform.transform(crosssectionPoint, null);
				crosssectionMarker.setFrame(aPoint.getX() - 2, aPoint.getY() - 2, 5, 5);
				g2d.draw(crosssectionMarker);

				g2d.setStroke(oldStroke);
			}
			// The poly line path is already in screen pixels; a segment joins the last vertex to
			// the cursor.
			if (isMainImage && isUpdatingPolyLine) {
				g2d.setColor(roiColorsPoly[currentROI]);
				g2d.draw(polyLinePath);
				g2d.drawLine((int) (polyLineLast.getX() + 0.5), (int) (polyLineLast.getY() + 0.5), currentCursorX,
						currentCursorY);
			}

			// ----------Draw Mask, Edge and Calc----------
			if (roiExists && roi != null) {
				// Mask fills and edges are drawn with antialiasing off, which is switched back on
				// afterwards.
				showMask = parentViewer.isShowingROIMask();
				showEdge = parentViewer.isShowingROIEdge();

				int current = parentViewer.getROIManager().getCurrentROI();
				// The loop draws every other existing ROI for indexes 0 to 7 and at index 8 jumps
				// back to the current one so it is drawn on top; with current 3 the order is 0, 1,
				// 2, 4 to 7, then 3, and the remaining passes draw nothing.
				boolean currentDrawn = false;

				// the current ROI is drawn last, on top of the others
				for (int ctr = 0; ctr <= 8; ctr++) {
					boolean draw = false;

					if (!currentDrawn) {
						if (ctr == 8) {
							if (parentViewer.getROIManager().hasROI(current)) {
								draw = true;
								currentDrawn = true;

								// After this pass the loop continues from current + 1, but
								// currentDrawn stops any further drawing.
								ctr = current;
							}
						} else if (ctr != current && parentViewer.getROIManager().hasROI(ctr)) {
							draw = true;
						}
					}

					if (draw) {
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

						// Masks fill in solid colour, or at alpha 64 when the edge is drawn too;
						// highlighted ROIs use white.
						if (showMask) {
							if (parentViewer.getROIManager().isHighlighted(ctr)) {
								if (showEdge) {
									g2d.setColor(COLOR_WHITE_ALPHA);
								} else {
									g2d.setColor(Color.WHITE);
								}
							} else {
								if (showEdge) {
									g2d.setColor(roiColorsAlpha[ctr]);
								} else {
									g2d.setColor(roiColors[ctr]);
								}
							}
							g2d.fill(roi[ctr]);

							if (originalTransform != null) {
								g2d.setTransform(originalTransform);
							}
						}

						if (showEdge || showMask) {
							if (parentViewer.getROIManager().isHighlighted(ctr)) {
								g2d.setColor(Color.WHITE);
							} else {
								g2d.setColor(roiColors[ctr]);
							}
							g2d.draw(roi[ctr]);

							if (originalTransform != null) {
								g2d.setTransform(originalTransform);
							}
						}

						if (parentViewer.getROIManager().isHighlighted(ctr)) {
							g2d.setColor(Color.WHITE);
						} else {
							g2d.setColor(roiColors[ctr]);
						}

						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

						// Statistics are drawn for the current ROI on the main image only, from
						// the sums of the last updateScreenSlice pass.
						if (isMainImage && current == ctr) {
							if (parentViewer.isShowingROIStats()) {
								g2d.setFont(originalFont);

								// coordinate type 0 counts voxels
								int coorType = parentViewer.getCoordinateType();
								Color oldColor = g2d.getColor();

								// Area is the ROI's count from getArea, multiplied by xSize *
								// ySize for any coordinate type other than 0, so 40 voxels of 0.5
								// by 0.5 give 10.
								double areaCalc = roi[ctr].getArea();
								if (coorType != 0) {
									areaCalc *= xSize * ySize;
								}
								// The intensity centroid divides the |value|-weighted position
								// sums by the |value| sum; it is drawn only when that sum is
								// non-zero.
								double centroidX = centroidXSum / centroidSumABS;
								double centroidY = centroidYSum / centroidSumABS;

								if (sliceDirection == 0) {
									centroidCoor.setValues(centroidX, centroidY, currentSlice);
								} else if (sliceDirection == 1) {
									centroidCoor.setValues(centroidX, currentSlice, centroidY);
								} else if (sliceDirection == 2) {
									centroidCoor.setValues(currentSlice, centroidX, centroidY);
								}

								// Converts the centroid to the viewer's coordinate type and keeps
								// the two in-plane axes.
								parentViewer.getCurrentCoordinate(parentViewer.getScreenVolume(), centroidCoor,
										centroidCoorType, true);

								if (sliceDirection == 0) {
									centroidX = centroidCoorType.xDbl;
									centroidY = centroidCoorType.yDbl;
								} else if (sliceDirection == 1) {
									centroidX = centroidCoorType.xDbl;
									centroidY = centroidCoorType.zDbl;
								} else if (sliceDirection == 2) {
									centroidX = centroidCoorType.yDbl;
									centroidY = centroidCoorType.zDbl;
								}

								// The ROI's geometric centre goes through the same conversion.
								double centerX = roi[ctr].getCentroidX();
								double centerY = roi[ctr].getCentroidY();

								if (sliceDirection == 0) {
									centroidCoor.setValues(centerX, centerY, currentSlice);
								} else if (sliceDirection == 1) {
									centroidCoor.setValues(centerX, currentSlice, centerY);
								} else if (sliceDirection == 2) {
									centroidCoor.setValues(currentSlice, centerX, centerY);
								}

								parentViewer.getCurrentCoordinate(parentViewer.getScreenVolume(), centroidCoor,
										centroidCoorType, true);

								if (sliceDirection == 0) {
									centerX = centroidCoorType.xDbl;
									centerY = centroidCoorType.yDbl;
								} else if (sliceDirection == 1) {
									centerX = centroidCoorType.xDbl;
									centerY = centroidCoorType.zDbl;
								} else if (sliceDirection == 2) {
									centerX = centroidCoorType.yDbl;
									centerY = centroidCoorType.zDbl;
								}

								// Statistics need at least one voxel in the ROI.
								if (areaCalc > 0) { // at least 1 voxel in roi
									String areaString = (coorType == 0 ? "Voxels = " : "Area = ")
											+ formatter.format(areaCalc);
									calcLabel.setLocation(
											Math.round(((xDim * xSize - longestDim * longestDimSize) / 2.0) / xSize),
											Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0)
													/ ySize));
									screenTransform.transform(calcLabel, calcLabel);
									g2d.drawString(areaString, calcLabel.x + 8, calcLabel.y - 8);

									String sumString = "Sum = " + formatterLong.format(calcSum);
									calcLabel.setLocation(
											Math.round(((xDim * xSize - longestDim * longestDimSize) / 2.0) / xSize),
											Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0)
													/ ySize));
									screenTransform.transform(calcLabel, calcLabel);
									g2d.setColor(Color.WHITE);
									// Sum, mean and SD are drawn at fixed heights 16, 36 and 56
									// from the top, while the area sits near the bottom left.
									g2d.drawString(sumString, calcLabel.x + 8, 16);

									if (centroidSumABS != 0) {
										String meanString = "Mean = " + formatterLong.format(calcSum / centroidCount);
										calcLabel.setLocation(Math
												.round(((xDim * xSize - longestDim * longestDimSize) / 2.0) / xSize),
												Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0)
														/ ySize));
										screenTransform.transform(calcLabel, calcLabel);
										g2d.setColor(Color.WHITE);
										g2d.drawString(meanString, calcLabel.x + 8, 36);

										if (centroidCount > 1) {
											// Sample SD: sqrt((n * sum of squares - sum^2) / (n *
											// (n - 1))); values 2 and 4 give sqrt((2 * 20 - 36) /
											// 2) = sqrt 2.
											String stdevString = "SD = "
													+ formatterLong.format(Math.sqrt((centroidCount
															* centroidSumOfSquares - Math.pow(calcSum, 2))
															/ (centroidCount * (centroidCount - 1)))); // standard
																										// deviation
											calcLabel.setLocation(
													Math.round(
															((xDim * xSize - longestDim * longestDimSize) / 2.0)
																	/ xSize),
													Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize)
															/ 2.0) / ySize));
											screenTransform.transform(calcLabel, calcLabel);
											g2d.setColor(Color.WHITE);
											g2d.drawString(stdevString, calcLabel.x + 8, 56);
										}
									}

									// Centre and centroid are right-aligned using the measured
									// text width.
									String centerString = "Center = (" + formatter.format(centerX) + ", "
											+ formatter.format(centerY) + ")";
									TextLayout textLayout = new TextLayout(centerString, g2d.getFont(),
											g2d.getFontRenderContext());
									int textLayoutWidth = (int) textLayout.getBounds().getWidth();
									calcLabel.setLocation(
											Math.round(xDim + ((longestDim * longestDimSize - xDim * xSize) / 2.0)
													/ xSize),
											Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0)
													/ ySize));
									screenTransform.transform(calcLabel, calcLabel);
									g2d.setColor(oldColor);
									g2d.drawString(centerString, calcLabel.x - textLayoutWidth - 8, calcLabel.y - 8);

									// display centroid
									String centroidString = "Centroid = (" + formatter.format(centroidX) + ", "
											+ formatter.format(centroidY) + ")";

									textLayout = new TextLayout(centroidString, g2d.getFont(),
											g2d.getFontRenderContext());
									textLayoutWidth = (int) textLayout.getBounds().getWidth();
									calcLabel.setLocation(
											Math.round(xDim + ((longestDim * longestDimSize - xDim * xSize) / 2.0)
													/ xSize),
											Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0)
													/ ySize));
									screenTransform.transform(calcLabel, calcLabel);
									if (centroidSumABS != 0) {
										g2d.setColor(Color.WHITE);
										g2d.drawString(centroidString, calcLabel.x - textLayoutWidth - 8, 16);

										// Centroid marker: a 7x7 disc in the ROI colour under a
										// 5x5 white one.
										centroidImage.setLocation(centroidXSum / centroidSumABS, centroidYSum / centroidSumABS);

										useTransform.transform(centroidImage, centroidTransformed);
										centroidMarker.setFrame(centroidTransformed.getX(), centroidTransformed.getY(),
												5, 5);
										centroidMarkerOutter.setFrame(centroidTransformed.getX() - 1,
												centroidTransformed.getY() - 1, 7, 7);
										if (originalTransform != null) {
											g2d.setTransform(originalTransform);
										}
										g2d.setColor(oldColor);
										g2d.fill(centroidMarkerOutter); // outer bullet point in ROI color
										g2d.setColor(Color.WHITE);
										g2d.fill(centroidMarker); // white bullet point
									}
									// Geometric centre marker: a 5x5 disc in the ROI colour.
									centroidImage.setLocation(roi[ctr].getCentroidX(), roi[ctr].getCentroidY());

									useTransform.transform(centroidImage, centroidTransformed);
									centroidMarker.setFrame(centroidTransformed.getX(), centroidTransformed.getY(), 5,
											5);
									if (originalTransform != null) {
										g2d.setTransform(originalTransform);
									}
									g2d.setColor(oldColor);
									g2d.fill(centroidMarker); // ROI color bullet point
								}
							}
						}

						if (originalTransform != null) {
							g2d.setTransform(originalTransform);
						}

						// Selected ROIs show the dragged outline while being resized, otherwise a
						// dashed frame and handles: white frame when highlighted or the viewer is
						// active, with light-coloured handles in the active case, and dark grey in
						// an inactive viewer.
						if (parentViewer.isSelected(this, aSlice, sliceDirection, ctr)) {
							if (isAdjusting && isDragging) {
								g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_OFF);
								g2d.setColor(roiColorsPoly[adjustingShape.getID()]);
								g2d.draw(adjustingShape);

								g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_ON);
								if (originalTransform != null) {
									g2d.setTransform(originalTransform);
								}
							} else if (selectedHasBounds[ctr]) {
								Color strokeColor;

								if (parentViewer.getROIManager().isHighlighted(ctr)) {
									strokeColor = Color.WHITE;
									g2d.setColor(strokeColor);
									g2d.setStroke(strokePhase1);

									g2d.draw(bounds[ctr]);
									g2d.setStroke(defaultStroke);

									g2d.draw(handlesPath[ctr]);
								} else {
									if (parentViewer.isActive(true)) {
										strokeColor = Color.WHITE;
										g2d.setColor(strokeColor);
										g2d.setStroke(strokePhase1);

										g2d.draw(bounds[ctr]);
										g2d.setStroke(defaultStroke);

										g2d.setColor(roiColorsPoly[ctr]);
										g2d.draw(handlesPath[ctr]);
									} else {
										strokeColor = Color.DARK_GRAY;
										g2d.setColor(strokeColor);
										g2d.setStroke(strokePhase1);

										g2d.draw(bounds[ctr]);
										g2d.setStroke(defaultStroke);

										g2d.draw(handlesPath[ctr]);
									}
								}
							}
						}

						// The rectangle or ellipse being drawn is outlined in the light colour.
						if (isMainImage && isAdjustingRealShape) {
							g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
							g2d.setColor(roiColorsPoly[ctr]);
							g2d.draw(adjustingRealShape.createTransformedShape());
							g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						}
					}
				}
			}
		}

		// selectionShape
		if (isMainImage) {
			// dashed outline of the current selection
			if (selectionShapeAdjusted) {
				// The selection box shows only outside ROI mode, in an active viewer, and not
				// while grabbing or zooming.
				if (!parentViewer.isROIMode() && parentViewer.isActive() && parentViewer.isActive(true)) {
					if (!isGrabMode && !isZoomMode) {
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
						g2d.setColor(Color.WHITE);
						g2d.setStroke(strokePhase1);
						g2d.draw(selectionShape.createTransformedShape());
						g2d.setStroke(defaultStroke);
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					}
				}
			}

			// draw structure element
			if (containsMouse && parentViewer.isROIToolMode() && parentViewer.isActive() && parentViewer.isActive(true)) {
				if (!isGrabMode && !isZoomMode) {
					if (mango.isMac()) {
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					}

					if (!isDragging && !isPressed) {
						g2d.setColor(roiColorsPoly[parentViewer.getToolBox().getROIColor()]);
					} else {
						g2d.setColor(roiColors[parentViewer.getToolBox().getROIColor()]);
					}

					g2d.setStroke(toolStroke);
					g2d.draw(structureElement);
					g2d.setStroke(defaultStroke);

					if (mango.isMac()) {
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
					}
				}
			}
		}

		// ---------Orientation-----------
		if (isMainImage && (showOrientation || (mango.isRadiologicalMode() && !isCapture))) {
			if (showOrientation) {
				g2d.setColor(Constants.ORIENTATION_CERTAINTY_COLORS[orientationCertainty]);
			} else {
				// only show the R/L marks, and if capture is not in progress
				g2d.setColor(Constants.ORIENTATION_CERTAINTY_COLORS_BACKGROUND[orientationCertainty]);
			}
			g2d.setFont(orientFont);

			if (sliceDirection == 0) {
				if (showOrientation || mango.isRadiologicalMode()) {
					g2d.drawString((orientationCertainty > 0) ? "R" : "?", orientR.x, orientR.y);
					g2d.drawString((orientationCertainty > 0) ? "L" : "?", orientL.x, orientL.y);
				}
				if (showOrientation) {
					g2d.drawString((orientationCertainty > 0) ? "A" : "?", orientA.x, orientA.y);
					g2d.drawString((orientationCertainty > 0) ? "P" : "?", orientP.x, orientP.y);
				}
			} else if (sliceDirection == 1) {
				if (showOrientation || mango.isRadiologicalMode()) {
					g2d.drawString((orientationCertainty > 0) ? "R" : "?", orientR.x, orientR.y);
					g2d.drawString((orientationCertainty > 0) ? "L" : "?", orientL.x, orientL.y);
				}
				if (showOrientation) {
					g2d.drawString((orientationCertainty > 0) ? "S" : "?", orientA.x, orientA.y);
					g2d.drawString((orientationCertainty > 0) ? "I" : "?", orientP.x, orientP.y);
				}
			} else if (sliceDirection == 2) {
				if (showOrientation) {
					g2d.drawString((orientationCertainty > 0) ? "P" : "?", orientR.x, orientR.y);
					g2d.drawString((orientationCertainty > 0) ? "A" : "?", orientL.x, orientL.y);
					g2d.drawString((orientationCertainty > 0) ? "S" : "?", orientA.x, orientA.y);
					g2d.drawString((orientationCertainty > 0) ? "I" : "?", orientP.x, orientP.y);
				}
			}
		}

		// -----Draw Crosshair-------
		if (showCrosshairs) {
			g2d.setColor(crosshairColor);

			// tempTransformedPoint is shared, and Java evaluates arguments left to right, so each
			// Y is read right after its X from the same transform call, before the next call
			// overwrites the point.
			g2d.drawLine((int) (useTransform.transform(horizontalLeft, tempTransformedPoint).getX() + 0.5),
					(int) (tempTransformedPoint.getY() + 0.5),
					(int) (useTransform.transform(horizontalRight, tempTransformedPoint).getX() + 0.5),
					(int) (tempTransformedPoint.getY() + 0.5));
			g2d.drawLine((int) (useTransform.transform(verticalTop, tempTransformedPoint).getX() + 0.5),
					(int) (tempTransformedPoint.getY() + 0.5),
					(int) (useTransform.transform(verticalBottom, tempTransformedPoint).getX() + 0.5),
					(int) (tempTransformedPoint.getY() + 0.5));
		}
	}
	
	/**
	 * Allocates every buffer and scratch object and stores the slice geometry; it must run before
	 * any update, paint or mouse handling. The start slice is the middle one, 22 for 45 slices,
	 * and rgbData aliases the screenSlice raster.
	 */
	public void setInitData(Volume aVolume, ScreenVolume[] allOverlays,
			int dimX, int dimY, int aLongestDim, int aNumSlices, double sizeX,
			double sizeY, double aSliceSize, double aLongestDimSize,
			int aSliceDirection) {

		this.volume = aVolume;

		this.overlays = allOverlays;

		crosssectionMarker = new Ellipse2D.Double();
		centroidMarker = new Ellipse2D.Double();
		centroidMarkerOutter = new Ellipse2D.Double();
		horizontalLeft = new Point2D.Double();
		horizontalRight = new Point2D.Double();
		verticalTop = new Point2D.Double();
		verticalBottom = new Point2D.Double();
		tempTransformedPoint = new Point2D.Double();
		current = new Point();
		centroidImage = new Point2D.Double();
		centroidTransformed = new Point2D.Double();
		centroidCoor = new Coordinate();
		centroidCoorType = new Coordinate();
		northHandle = new Point[8];
		northEastHandle = new Point[8];
		eastHandle = new Point[8];
		southEastHandle = new Point[8];
		southHandle = new Point[8];
		southWestHandle = new Point[8];
		westHandle = new Point[8];
		northWestHandle = new Point[8];
		bounds = new Rectangle[8];
		adjustingShapeGrabPoint = new Point();
		handle = new Ellipse2D.Double();
		handlesPath = new GeneralPath[8];
		allSelectedBoundsPath = new GeneralPath();
		adjustingRealShapeStartPoint = new Point();
		selectionShapeStartPoint = new Point();
		checkBoundsPoint = new Point();
		adjustingLOIShapeGrabPoint = new Point();
		crosssectionPoint = new Point2D.Double();
		selectedHasBounds = new boolean[8];
		for (int ctr = 0; ctr < 8; ctr++) {
			northHandle[ctr] = new Point();
			northEastHandle[ctr] = new Point();
			eastHandle[ctr] = new Point();
			southEastHandle[ctr] = new Point();
			southHandle[ctr] = new Point();
			southWestHandle[ctr] = new Point();
			westHandle[ctr] = new Point();
			northWestHandle[ctr] = new Point();
			bounds[ctr] = new Rectangle();
			handlesPath[ctr] = new GeneralPath();
		}
		polyLineLast = new Point();
		tempPOIPoint = new Point();

		xDim = dimX;
		yDim = dimY;
		longestDim = aLongestDim;
		numSlices = aNumSlices;
		xSize = sizeX;
		ySize = sizeY;
		sliceSize = aSliceSize;
		longestDimSize = aLongestDimSize;

		currentSlice = (aNumSlices / 2); // start in the middle
		sliceDirection = aSliceDirection;

		// default to true
		showCrosshairs = true;

		screenSlice = new BufferedImage(dimX, dimY,
				BufferedImage.TYPE_INT_ARGB);
		screenSliceFiltered = new BufferedImage(dimX, dimY,
				BufferedImage.TYPE_INT_ARGB);

		this.screenTransform = new AffineTransform();
		
		// Mirror x to xDim - x used in radiological mode.
		radiologicalTransform =  new AffineTransform(-1F, 0F, 0F, 1F, xDim, 0F);

		this.finalTransform = new AffineTransform();
		this.shapeTransform = new AffineTransform();
		this.zoomTransform = new AffineTransform();
		this.polyLineScreenTransform = new AffineTransform();

		// The initial bounding box is a longestDim square at the origin.
		this.boundingBox = new Rectangle(longestDim, longestDim);

		rgbData = ((DataBufferInt) screenSlice.getRaster().getDataBuffer()).getData();

		// overlay images are created on demand in updateOverlays()
		overlayScreenSlice = new BufferedImage[8];
		overlayScreenSliceFiltered = new BufferedImage[8];
		
		hasOverlay = new boolean[8];

		overlayRGBData = new int[8][];

		// One mixer image is shared by all logical overlays.
		overlayMixer = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		overlayMixerData = ((DataBufferInt) overlayMixer.getRaster().getDataBuffer()).getData();

		histogramOverlay = null; // created from setHistogramState()

		orientL = new Point();
		orientR = new Point();
		orientA = new Point();
		orientP = new Point();

		calcLabel = new Point();
	}

	/**
	 * Creates a fresh slice-sized ARGB image for callers to draw into; paintComponent draws it
	 * over the slice until clearPluginOverlay.
	 */
	public BufferedImage makePluginOverlay() {
		pluginOverlay = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		return pluginOverlay;
	}

	public void clearPluginOverlay() {
		pluginOverlay = null;
	}

	/**
	 * Creates the colouring image, aliases its raster as histogramData and loads the histogram
	 * ranges.
	 */
	private void initializeHistogram() {
		histogramOverlay = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		histogramData = ((DataBufferInt) histogramOverlay.getRaster().getDataBuffer()).getData();
		updateHistogram();
	}
	
	/**
	 * Keeps the viewer histogram's arrays by reference; updateScreenSlice reads them per pixel.
	 */
	public void updateHistogram() {
		Histogram hist = parentViewer.getHistogram();
		histogramMins = hist.getBinMins();
		histogramMaxs = hist.getBinMaxs();
		histogramFirsts = hist.getSelectedFirsts();
		histogramSeconds = hist.getSelectedSeconds();
	}

	public void resetHistogram() {
		// The next setHistogramState(true) or setShowPreview(true) creates a new image.
		this.histogramOverlay = null; // unset this ensures histogram recreated
	}

	public void setHistogramState(boolean bool) {
		this.useHistogram = bool;
		
		if (useHistogram && histogramOverlay == null) {
			initializeHistogram();
		}
	}

	public void setShowHistogram(boolean bool) {
		this.showHistogram = bool;
	}

	public void clearHistogram() {
		// Zeroes every colouring pixel, making the layer fully transparent.
		for (int ctr = 0; ctr < histogramData.length; ctr++) {
			histogramData[ctr] = 0;
		}
	}

	public void setHistogramAlpha(int val) {
		// range of 0 to 255, but we need to shift it
		histogramAlpha = val << 24;
	}
	
	/**
	* Update the overlay buffers for compositing into the viewer.
	* Buffers are created for newly added overlays, and indexes
	* without an overlay are marked as unused.
	*/
	public void updateOverlays() {
		// Indexes with an overlay get images on first use and are marked active; empty indexes are
		// marked inactive but keep any old images.
		for (int ctr = 0; ctr < 8; ctr++) {
			if (overlays[ctr] != null) {

				if (overlayScreenSlice[ctr] == null) {
					// new layers have been added
					overlayScreenSlice[ctr] = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
					overlayScreenSliceFiltered[ctr] = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
					overlayRGBData[ctr] = ((DataBufferInt) overlayScreenSlice[ctr].getRaster().getDataBuffer()).getData();
				}
				hasOverlay[ctr] = true;
			} else {
				hasOverlay[ctr] = false;
			}
		}
	}

	public void setROIState(boolean has, boolean hasCurrent) {
		roiExists = has;
		roiCurrentExists = hasCurrent;
	}

	public void setShowLinesGuide(boolean bool) {
	}
	
	public void setShowLineLength(boolean bool) {
		this.showLineLength = bool;
	}

	public void setShowLineAngle(boolean bool) {
		this.showLineAngle = bool;
	}

	public void setShowOrientation(boolean bool) {
		this.showOrientation = bool;
	}

	public AffineTransform getFinalTransform() {
		return finalTransform;
	}

	public BufferedImage getScreenSlice() {
		return screenSlice;
	}
	
	/**
	 * Renders the current slice at component size, including the vector layer.
	 */
	public BufferedImage getImage() {
		return getImage(new BufferedImage(getSize().width, getSize().height,
				BufferedImage.TYPE_INT_ARGB), currentSlice,true,false,null);
	}

	public BufferedImage getImage(boolean excludeExtras) {
		return getImage(new BufferedImage(getSize().width, getSize().height,
				BufferedImage.TYPE_INT_ARGB), currentSlice,true,excludeExtras,null);
	}
	
	public BufferedImage getImage(BufferedImage bi, int aSlice) {
		return getImage(bi, aSlice, true, false,null);
	}

	public BufferedImage getImage(BufferedImage bi, int aSlice, boolean excludeExtras) {
		return getImage(bi, aSlice, true, excludeExtras,null);
	}
	
	/**
	 * Renders slice aSlice into bi: black background, slice, overlays, histogram and, unless
	 * extras are excluded, doPaint as a capture. It recomputes the screen buffers and ROI shapes
	 * for aSlice without the texture, so afterwards those buffers and the statistics describe
	 * aSlice until the next update.
	 */
	public BufferedImage getImage(BufferedImage bi, int aSlice, boolean fillBackground,boolean excludeExtras, AffineTransform useTransform) {
		boolean rgbOverlayDrawn = false;
		Graphics2D g2d = (Graphics2D) bi.getGraphics();

		useTransform = finalTransform;
		
		// The background fill uses the component size, not the image size.
		if (fillBackground) {
			g2d.setClip(0, 0, this.getSize().width, this.getSize().height);
			g2d.setColor(Color.BLACK);
			g2d.fill(g2d.getClipBounds());
		}

		// An out-of-range slice returns bi with only the background.
		if ((aSlice < numSlices) && (aSlice >= 0)) {
			// fill screenslice with current base vol slice
			updateScreenSlice(aSlice, false);

			updateROIShape(aSlice, useTransform);

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			if (mango.isNearestNeighbor()) {
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_SPEED);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
						RenderingHints.VALUE_DITHER_DISABLE);
				g2d.setRenderingHint(
						RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
				g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
						RenderingHints.VALUE_COLOR_RENDER_SPEED);
			} else {
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
						RenderingHints.VALUE_DITHER_ENABLE);
				g2d.setRenderingHint(
						RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
						RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			}

			parentViewer.getBaseScreenVol().getLookupTableManager().getOp().filter(screenSlice, screenSliceFiltered);
			g2d.drawImage(screenSliceFiltered, useTransform, null);

			if (parentViewer.hasOverlays()) {
				for (int ctr = 0; ctr < 8; ctr++) {
					if (hasOverlay[ctr]) {
						if (!overlays[ctr].isHidden()) {

							if (!overlays[ctr].isLogical()) {

								// lookup procedures
								overlays[ctr].lutManager.lutOp.filter(overlayScreenSlice[ctr],overlayScreenSliceFiltered[ctr]);					
								
								g2d.drawImage(overlayScreenSliceFiltered[ctr], useTransform, null);

							} else { // if overlay is a mask/logical
								if (!rgbOverlayDrawn) {
									g2d.drawImage(overlayMixer,useTransform,null);
									rgbOverlayDrawn = true;
								}
							}
						}
					}
				}
			}
			
			//Histogram
			if (useHistogram) {
				g2d.drawImage(histogramOverlay, useTransform, null);
			}
			
			if (!excludeExtras) {
				this.doPaint(g2d, aSlice, useTransform, true); 
			}
		}

		return bi;
	}

	/**
	 * Paints the given slice using the final transform, not as a capture.
	 * 
	 * @param g2d  			Graphics2D representing the current Graphics context
	 * @param aSlice 		Slice to appear on screen (may not be current slice)
	 */
	public void doPaint(Graphics2D g2d, int aSlice) {
		doPaint(g2d, aSlice, finalTransform, false);
	}

  /**
   * Builds an unwired component with no listeners and no viewer, so the methods that check
   * parentViewer return early.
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
    // The slice is its own mouse, motion and wheel listener, and takes the toolbox and executive
    // from the viewer.
    addMouseListener(this);
    addMouseMotionListener(this);
    addMouseWheelListener(this);
    setDoubleBuffered(true);
    setOpaque(true);
    parentViewer = aViewer;
    toolBox = parentViewer.getToolBox();
    mango = parentViewer.getMangoExecutive();
  }

  /**
   * Drops the listeners, main buffers, transforms and viewer link without flushing images;
   * overlays and managers are kept.
   */
  public void clearForReload() {
    removeAllSliceListeners();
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
    // Flushes every image and drops all references, including managers and overlays, detaching the
    // slice from its viewer.
    removeAllSliceListeners();

    if (screenSlice != null) {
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
    if (overlayScreenSlice != null) {
      for (int ctr = 0; ctr < overlayScreenSlice.length; ctr++) {
        if (overlayScreenSlice[ctr] != null) {
          overlayScreenSlice[ctr].flush();
          overlayScreenSlice[ctr] = null;
        }
      }
    }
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
    mango = null;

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
    overlays = null;
    overlayRGBData = null;
    hasOverlay = null;
    shrinkWrapper = null;
  }

}
