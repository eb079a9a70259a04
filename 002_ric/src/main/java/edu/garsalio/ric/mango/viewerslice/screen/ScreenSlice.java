package edu.garsalio.ric.mango.viewerslice.screen;

import com.davekoelle.AlphanumComparator;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.mango.viewerslice.menus.context.ImageContextMenu;
import edu.garsalio.ric.mango.viewerslice.menus.context.LineContextMenu;
import edu.garsalio.ric.mango.viewerslice.menus.context.PointContextMenu;
import edu.garsalio.ric.mango.viewerslice.menus.context.ROIContextMenu;
import edu.garsalio.ric.mango.viewerslice.operations.ShrinkWrapOperations;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.lines.manager.LOISpecialManager;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.roi.points.manager.POISpecialManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.SeriesDefaultLabels;
import edu.garsalio.ric.volume.Volume;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import org.apache.commons.lang3.StringUtils;


/**
 * Fields marked transient are left out when this component is serialized, so after deserialization
 * they stay at their defaults until set again.
 *
 * Screen component that draws one slice of a volume together with its overlays and shapes.
 *
 * Renders one slice of the viewer's volume into packed ARGB int buffers for the screen, surface
 * texture, histogram highlighting and overlays.
 *
 * Screen view of a slice: selection bounds, structure element,
 * transforms, point labels, overlay drawing and video capture.
 *
 * Swing component that draws one image slice and maps mouse input to picking and adjusting ROI
 * handles, lines (LOIs) and points (POIs). It can also capture video on a timer.
 */
@SuppressWarnings("serial")
public class ScreenSlice extends JComponent implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager{                
	/**
	 * Codes stored in currentCursorType and draggingCursorType so setCursor runs only when the
	 * kind changes; updateCursor compares against the same numbers written as literals, e.g. 20
	 * for the closed hand and 544 for the NW-SE resize. Every resize code carries bit 1 << 5
	 * (0x20), so one mask test tells whether any resize cursor is showing: vertical is 64 + 32 =
	 * 96, horizontal 128 + 32 = 160, NE-SW 256 + 32 = 288, NW-SE 512 + 32 = 544.
	 */
	private final static int 
		CURSOR_TYPE_CROSSHAIRS = 2,
		CURSOR_TYPE_EMPTY = 0,
		CURSOR_TYPE_HAND_CLOSED = 20,
		CURSOR_TYPE_HAND_OPEN = 12,
		CURSOR_TYPE_MAGIC_WAND = 1 << 10,
		CURSOR_TYPE_RESIZE = 1 << 5,
		CURSOR_TYPE_RESIZE_HORIZONTAL = (1 << 7) + (1 << 5),
		CURSOR_TYPE_RESIZE_NESW = (1 << 8) + (1 << 5),
		CURSOR_TYPE_RESIZE_NWSE = (1 << 9) + (1 << 5),
		CURSOR_TYPE_RESIZE_VERTICAL = (1 << 6)  + (1 << 5),
		CURSOR_TYPE_SYSTEM = 1;
	
	/**
	 * Handle bit flags matching the grabLocation values: findProximalHandle returns 1, 2, 4 or 8
	 * for the edge handles and the sums 3, 6, 12 and 9 for the corners, and mousePressed uses 16
	 * for a grab inside the bounds, which mouseDragged treats as a pure move. Because corners are
	 * sums, mouseDragged can test the east/west bit and the north/south bit independently, so a
	 * corner handle resizes both axes at once.
	 */
	private final static int 	
		DIR_NORTH = 1,
		DIR_EAST = 2,
		DIR_SOUTH = 4,
		DIR_WEST = 8,
		INSIDE = 16,
		NORTH_EAST = DIR_NORTH + DIR_EAST,
		SOUTH_EAST = DIR_SOUTH + DIR_EAST,
		SOUTH_WEST = DIR_SOUTH + DIR_WEST,
		NORTH_WEST = DIR_NORTH + DIR_WEST;	

	/**
	 * Per-gesture mode flags: mousePressed copies most of the viewer's modes into these on each
	 * press and clears the adjusting and changed flags, mouseDragged reads them for live feedback
	 * and mouseReleased commits and resets them. The needUpdateScaled flags mark which cached
	 * scaled images must be rebuilt before the next interpolated draw; needsImageUpdate sets all
	 * four.
	 */
	private boolean
		isZoomMode,
		isConnectingLOI,			
		isWindowMode, 
		isMetaDown, 
		isGrabMode, 
		isShiftDown,
		isROIPolyLineMode,
		isROIMode,
		isROIToolMode,
		isROIMagicWandMode,
		isROIRealShapeMode,							
		isLOIMode,
		isPOIMode,									
		isMainImage,
		polyLineCloseArmed,
		isPressed, 											
		isPanning,													
		isDragging,						
		mouseDragged, 
		mouseWheelStarted,
		containsMouse,
		incrementShapeFlag,
		isAdjusting,	
		isAdjustingLOI,
		isAdjustingPOI,
		isAdjustingRealShape,		
		isAdjustingSelectionShape,
		realShapeAdjusted,
		selectionShapeAdjusted,
		isEditingLOI,
		loiSelectionChanged,
		roiSelectionChanged,
		poiSelectionChanged,
		angleShapeChanged,
		rulerShapeChanged,
		shapeAdjusted,
		shapeLOIAdjusted,
		shapePOIAdjusted,
		needUpdateScaledSlice,
		needUpdateScaledDicomOverlaySlice, 
		needUpdateScaledOverlaySlices,
		needUpdateScaledHistogramSlice,
		previewOutOfBoundsMaxX,
		previewOutOfBoundsMaxY,
		previewOutOfBoundsMinX,
		previewOutOfBoundsMinY,	
		roiFill,
		showCrosshairs,
		showCrosssectionMarker,
		showEdge,
		showHistogram,
		showOrientation,													
		showingContextMenu,
		useHistogram,
		usePreview;
			
	/**
	 * State kept across gestures: roiExists and roiCurrentExists are refreshed on each press or by
	 * setROIState, the show flags come from the view options, and isUpdatingPolyLine stays true
	 * from the first polyline point until the path is closed, turned into a line or cleared.
	 */
	private boolean 
		roiExists,
		roiCurrentExists,
		initializedSliceListeners,								
		showLineAngle, 			
		showLineLength, 		
		showMask,		
		isUpdatingLOI, 		
		isUpdatingPolyLine,			
		capturingVideo; 	

	/**
	 * hasOverlay has one entry per overlay slot (8) and is set by updateOverlays;
	 * selectedHasBounds is sized to the ROI color count and marks ROIs whose bounds have positive
	 * width and height, so only those get a dashed box and handles.
	 */
	private boolean[] 
		hasOverlay, 
		selectedHasBounds; 

	/**
	 * currentCursorX/Y are component pixels, while current and currentX/Y (the crosshair) are
	 * slice pixels; targetSize is the hit radius used by the proximity searches. mouseWheelPrimed
	 * adds up wheel rotation and wheel zooming starts once it exceeds 5; any move, exit or release
	 * resets it to 0.
	 */
	private int
		mouseWheelPrimed,						
		originalMouseY,
		previousMouseX, 
		previousMouseY,							
		crosssectionDirection,													
		draggingCursorType,
		maxColors, 
		currentSlice,
		numSlices, 
		previewEndX,
		previewEndY,
		previewStartX,
		previewStartY,						
		sliceDirection,
		textureXdim,
		xDim, 
		yDim, 				
		longestDim, 		
		grabLocation,
		adjustingNum,										
		clickCount,	
		currentCursorType,					
		currentCursorX,
		currentCursorY,
		currentROI,	
		currentToolSize,
		currentX, 
		currentY, 
		histogramAlpha,
		roiMode,		
		targetSize,	
		adjustingPOIGrabDiffX,
		adjustingPOIGrabDiffY,
		videoCaptureFps; 

	/**
	 * Pixel arrays that are the live backing storage of the matching images (rgbData of
	 * screenSlice, textureData of textureImage, overlayMixerData of overlayMixer, dicomOverlayData
	 * of dicomOverlay, histogramData of histogramOverlay), so a write shows up in the image
	 * without a copy. They are indexed row by row as y * width + x, where textureData uses
	 * textureXdim as its row width. histogramFirsts and histogramSeconds hold a bin index per ROI
	 * color, with -1 for none.
	 */
	private int[]
	    shrinkWrapper,				
		rgbData, 
		textureData,
    	overlayMixerData,
		dicomOverlayData, 
		histogramData, 
		histogramFirsts,
		histogramSeconds;   

	/**
	 * Backing arrays of overlayScreenSlice, one per overlay slot, set lazily by updateOverlays.
	 */
	private int[][] overlayRGBData;
	
	/**
	 * xSize, ySize and sliceSize are voxel sizes along screen x, screen y and the slice axis. The
	 * calc and centroid fields are running sums filled by updateScreenSlice for the pixels inside
	 * the current ROI and read by drawShapes for the mean, SD and centroid labels, so they
	 * describe the slice rendered last.
	 */
	private double  
		sliceSize, 
		longestDimSize,	
		xSize,
		ySize,
		calcSum,
		centroidCount,
		centroidSumABS,
		centroidSumOfSquares,
		centroidXSum,
		centroidYSum, 
		previewSliceSize;   
	
	/**
	 * Per-bin value bounds copied from the histogram panel by updateHistogram; a voxel falls in
	 * bin b when it lies between histogramMins[b] and histogramMaxs[b].
	 */
	private double[] 
		histogramMaxs,
		histogramMins; 

	//Transient:
	private transient BufferedImage 
		textureImage,
		screenSlice, //Display contents
		screenSliceFiltered, //Display contents
		screenSliceFilteredRetina,
		radiologicalFiltered, //Left/right flipped copy used in radiological mode
		screenSliceFilteredScaled, //Display contents
		currentVideoFrame,	
		dicomOverlay,
		dicomOverlayScaled,
		histogramOverlay,
		histogramOverlayScaled,
		overlayMixer,
		overlayMixerScaled;
	
	/**
	 * Per-overlay images for the 8 slots: raw grey/alpha values, the same after the overlay's
	 * lookup table, and the scaled copy used when interpolating.
	 */
	private transient BufferedImage[] 
		overlayScreenSlice,
		overlayScreenSliceFiltered,
		overlayScreenSliceFilteredScaled	
	;
			
	/**
	 * Drawn after the DICOM layer and before the shapes; clear sets the list to null.
	 */
	private transient List<BufferedImage> pluginOverlays; //Additional images drawn over the slice
	
	/**
	 * ANGLE_COLOR_INDEX and RULER_COLOR_INDEX match the ROIColor indices 4 and 5 passed literally
	 * in drawShapes.
	 */
	public final static int CROSSSECTION_MARKER_SIZE = 7, 
		ANGLE_COLOR_INDEX = 4, 	RULER_COLOR_INDEX = 5; 
	
	/**
	 * Scratch coordinates reused by drawShapes to convert the centroid and center from slice
	 * pixels into the viewer's coordinate type.
	 */
	private transient Coordinate centroidCoor, centroidCoorType;
	/**
	 * Shapes reused on every paint instead of being allocated per frame; handle is reset and
	 * appended eight times per ROI in updateBoundsAndHandles.
	 */
	private Ellipse2D.Double crosssectionMarker, centroidMarker, centroidMarkerOutter, handle;		
	
	/**
	 * Notified at the start of each updateScreenSlice once addSliceListener has run; clear sets
	 * this to null.
	 */
	private transient Vector<SliceListener> sliceListeners = new Vector<SliceListener>();
	/**
	 * Volume sampled per pixel by updateScreenSlice.
	 */
	private transient Volume volume;	
	private transient Mango mango; 		
	/**
	 * Owning viewer; set to null by clear and clearForReload, which is what the handlers' early
	 * null checks look for.
	 */
	private SliceViewer viewer;
	private Toolbox toolBox;
		
	/**
	 * Overlay screen volumes indexed by slot 0-7; a null entry means the slot is empty.
	 */
	private transient ScreenVolume [] overlays;

	//Line of Interest
	private transient LOIManager managerLOI;
	/**
	 * Special lines are drawn with their own color and stroke; the mouse handlers here pick only
	 * lines from managerLOI.
	 */
	private transient LOISpecialManager managerSpecialLOI;	
	/**
	 * editingLOI is the line whose point is being moved or connected, with editingPoint that
	 * point; adjustingLOI is the line being moved as a whole; angleShape and rulerShape are the
	 * measurement tools.
	 */
	private transient LOIShape editingLOI, angleShape, rulerShape, adjustingLOI;

	//Point of Interest
	private transient POIManager managerPOI;
	/**
	 * Special points are drawn per slice direction and can be grabbed unless immutable, but no
	 * undo copy is taken for them.
	 */
	private transient POISpecialManager managerSpecialPOI;	
	/**
	 * Point being dragged; drawPOIs leaves out its label while it moves.
	 */
	private transient POI adjustingPOI;
	
	//Region of Interest
	private transient ROIShape [] roi; //same as viewer roi, but transformed
	/**
	 * ROI currently resized or moved; shapeTransform is set on it for the live preview and reset
	 * by clearShapeTransform.
	 */
	private transient ROIShape adjustingShape;
	
	/**
	 * Shapes shown while dragging: the moved line, the rectangle or oval being drawn and the
	 * shift-drag selection box; each starts from a fixed shape and only its transform changes
	 * during the drag.
	 */
	private transient TransformableShape adjustingLOITransformableShape, adjustingRealShape, selectionShape;
	
	//Video Capture
	private transient VideoCaptureListener videoCaptureListener;
	
	/**
	 * boundingBox is the component's own layout rectangle, and once it exists setBounds ignores
	 * the values it is given and uses it instead. The other three hold the start bounds of the
	 * shape being stretched.
	 */
	private Rectangle selectionShapeBounds, adjustingRealShapeBounds, adjustingShapeBounds, boundingBox;		
	/**
	 * Component-pixel bounds of each selected ROI, indexed by ROI color and refreshed by
	 * updateBoundsAndHandles.
	 */
	private Rectangle[] bounds;
	/**
	 * Mostly allocated once in setInitData and then updated with setLocation, so mouse and paint
	 * code don't allocate per event; polyLineStart is made anew for each polyline. orientL/R/A/P
	 * hold the component positions of the orientation letters.
	 */
	private Point polyLineStart, polyLineLast, current, calcLabel, tempPOIPoint, checkBoundsPoint, adjustingLOIShapeGrabPoint, adjustingShapeGrabPoint, adjustingRealShapeStartPoint, selectionShapeStartPoint, editingPoint, orientL, orientR, orientA, orientP;	
	//Screen locations of each ROI's resize handles.
	private Point[] northHandle, northEastHandle, eastHandle, southEastHandle, southHandle, southWestHandle, westHandle, northWestHandle;
	/**
	 * polyLinePath is built in component pixels while drawing and converted to slice pixels only
	 * when finished; allSelectedBoundsPath joins the bounds of every selected ROI for the
	 * hand-cursor hover test.
	 */
	private GeneralPath polyLinePath, allSelectedBoundsPath;
	/**
	 * One path per ROI color holding its eight 4 by 4 handle circles.
	 */
	private GeneralPath[] handlesPath;
	/**
	 * Outline of the ROI brush in component pixels, an ellipse or a rectangle depending on the
	 * viewer's ellipse mode.
	 */
	private RectangularShape structureElement;
				
	//Scratch point for inverse-transformed handle locations.
	private Point2D.Double centroidImage, centroidTransformed, crosssectionPoint, verticalTop, verticalBottom, horizontalLeft, horizontalRight, tempTransformedPoint;
		
	//shapeTransform is used to hold the value that shape is transformed by (via adjustingShape.setShapeTransform())
	//Transform for unscaled images
	//Transform for scaled images
	/** The transform used to draw this slice's image. */
	private AffineTransform finalTransform, scaleFinalTransform, screenTransform, screenTransformNoScale, zoomTransform, scaleFinalTransformRetina, scaleFinalTransformImage, zoomTransformImage, finalTransformImage, finalTransformRetina, finalTransformNoScale, finalNoRadioTransform, radiologicalTransform, shapeTransform, scaleTransform, polyLineScreenTransform;
	/**
	 * Scaled-image transforms without the radiological mirror, used for the DICOM layer.
	 */
	private AffineTransform scaleFileNoRadioTransform, scaleFinalNoRadioTransformImage, scaleFinalNoRadioTransformRetina;
	
	/**
	 * Fires captureVideo at the capture rate; replaced on each start and cancelled on end.
	 */
	private transient Timer videoCaptureTimer;
				
	/**
	 * Custom cursors are built once when the class loads, from images found next to the Mango
	 * class; the Point is the hotspot, (15, 15) here and (11, 11) for the magic wand.
	 */
	public final static Cursor CUSTOM_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor((new ImageIcon(Mango.class.getResource("images/cursor_orange.gif"))).getImage(), new Point(15,15), "Custom Cursor");
	public final static Cursor CUSTOM_CURSOR_EMPTY = Toolkit.getDefaultToolkit().createCustomCursor((new ImageIcon(Mango.class.getResource("images/cursor_empty.gif"))).getImage(), new Point(15,15), "Custom Cursor Empty");		
	public final static Cursor CUSTOM_CURSOR_HAND_CLOSED = Toolkit.getDefaultToolkit().createCustomCursor((new ImageIcon(Mango.class.getResource("images/cursor_hand_closed.gif"))).getImage(), new Point(15,15), "Custom Cursor Hand Closed");
	public final static Cursor CUSTOM_CURSOR_HAND_OPEN = Toolkit.getDefaultToolkit().createCustomCursor((new ImageIcon(Mango.class.getResource("images/cursor_hand_open.gif"))).getImage(), new Point(15,15), "Custom Cursor Hand Open");
	public final static Cursor CUSTOM_CURSOR_MAGIC_WAND = Toolkit.getDefaultToolkit().createCustomCursor((new ImageIcon(Mango.class.getResource("images/cursor_magic_wand.gif"))).getImage(), new Point(11,11), "Custom Cursor Magic Wand");
	public final static Cursor CUSTOM_CURSOR_RESIZE_HORIZONTAL = Toolkit.getDefaultToolkit().createCustomCursor((new ImageIcon(Mango.class.getResource("images/cursor_resize_horizontal.gif"))).getImage(), new Point(15,15), "Custom Cursor Resize Horizontal");
	public final static Cursor CUSTOM_CURSOR_RESIZE_NESW = Toolkit.getDefaultToolkit().createCustomCursor((new ImageIcon(Mango.class.getResource("images/cursor_resize_nesw.gif"))).getImage(), new Point(15,15), "Custom Cursor Resize NESW");
	public final static Cursor CUSTOM_CURSOR_RESIZE_NWSE = Toolkit.getDefaultToolkit().createCustomCursor((new ImageIcon(Mango.class.getResource("images/cursor_resize_nwse.gif"))).getImage(), new Point(15,15), "Custom Cursor Resize NWSE");
	public final static Cursor CUSTOM_CURSOR_RESIZE_VERTICAL = Toolkit.getDefaultToolkit().createCustomCursor((new ImageIcon(Mango.class.getResource("images/cursor_resize_vertical.gif"))).getImage(), new Point(15,15), "Custom Cursor Resize Vertical");
	
	public final static Font LABEL_FONT = new Font("SanSerif", Font.BOLD, 16);
	public final static Font ORIENTATION_FONT = new Font("SanSerif", Font.BOLD, 14);
	public final static Font ZOOM_FONT = new Font("SanSerif", Font.BOLD, 42);
	public final static Image CURSOR_WHITE = (new ImageIcon(Mango.class.getResource("images/cursor_white.gif"))).getImage();
	public final static String TEXT_SELECT = "select";
	
	private final static Color COLOR_CROSSHAIRS = new Color(28, 134, 238);
	/**
	 * Indexed by viewer.getOrientationCertainty(); index 0 goes with the '?' letters. The stronger
	 * set (alpha 200) is used when orientation labels are on, the fainter set (alpha 128) when
	 * only radiological mode brings up R and L.
	 */
	private final static Color[] ORIENTATION_CERTAINTY_COLORS = new Color[] {  new Color(255, 0, 0, 200),  new Color(255, 255, 0, 200),  new Color(255, 255, 255, 200) };
	private final static Color[] ORIENTATION_CERTAINTY_COLORS_BACKGROUND = new Color[] {  new Color(255, 0, 0, 128),  new Color(255, 255, 0, 128),  new Color(255, 255, 255, 128) };
	public static final Color COLOR_WHITE_ALPHA = new Color(255, 255, 255, 128);
	
	/**
	 * FOMATTER_LONG formats the mean and SD labels, FORMATTER the area, centroid and center
	 * values.
	 */
	private final static MangoNumberFormatter FOMATTER_LONG = new MangoNumberFormatter(1);
	private final static MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
	/**
	 * Two-pixel stroke for the ruler, the angle tool, the cross-section marker and the brush
	 * outline.
	 */
	private final static Stroke STOKE_TOOL = new BasicStroke(2);

	/**
	 * This stroke is 1 pixel wide and alternates 5 units drawn with 5 units skipped, starting with
	 * a drawn dash.
	 *
	 * One-pixel dashes, 5 px on and 5 px off.
	 */
	private final static Stroke STROKE_DASH = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[]{5,5}, 0);
	
	/**
	 * Scale by one half and by two, used to move between the doubled retina pixel grid and the
	 * normal one.
	 */
	public final static AffineTransform RETINA_INVERSE_XFORM = new AffineTransform(.5, 0, 0, .5, 0, 0);
	public final static AffineTransform RETINA_XFORM = new AffineTransform(2F, 0, 0, 2F, 0, 0);

	public static final double ROI_TOOL_SIZE_MULTIPLIER_NORMAL = 1.0;
	public static final double ROI_TOOL_SIZE_MULTIPLIER_SMALL = 0.25;
	/**
	 * Same count makeROILabels compares against before cutting the list and adding the '...'
	 * entry.
	 */
	public static final int MAX_LABELS_DRAWN = 8;
	/**
	 * Same 5 that mouseWheelMoved compares mouseWheelPrimed against.
	 */
	public static final int MOUSE_SCROLL_THRESHLD = 5;
	public static final int OVERLAY_SLICE_MAX = -1;
	public static final int OVERLAY_SLICE_MIN = 0;
	public static final int PADDING = 8;	
	public static final int SCREEN_SLICE_MAX = -1;
	/**
	 * Opaque black as a packed ARGB int.
	 */
	public static final int SCREEN_SLICE_MIN = 0xFF000000;
	/**
	 * Same 3 that calculateScreenTouchRatio uses as its floor and multiplier.
	 */
	public static final int TOUCH_TARGET_DEFAULT_SIZE = 3;
		
	private static final long serialVersionUID = 1L;

	/**
	 * Frames collected since startVideoCapture; endVideoCapture hands back this same list.
	 */
	private transient Vector<BufferedImage> videoFrames;
	
	private final AffineTransform finalTransform2 = new AffineTransform(); //Transform for radiological images
	private final AffineTransform zoomTransform2 = new AffineTransform(); //mirrored horizontally in radiological mode

	/**
	 * Registers the component as its own mouse, motion and wheel listener and takes the toolbox
	 * and Mango from the viewer. Buffers, transforms and scratch points stay null until
	 * setInitData runs, so that call must come before painting or mouse input.
	 */
	public ScreenSlice(SliceViewer viewer){							
		this.viewer = viewer;
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);		
		setDoubleBuffered(true);		
		setOpaque(true);
		toolBox = viewer.getToolBox();
		mango = viewer.getMango();
		
		// Outside an applet, drops onto the slice are handed to the viewer, copy action only.
		if(!mango.isApplet())
			new DropTarget (this, DnDConstants.ACTION_COPY, viewer, true);

		pluginOverlays = new ArrayList<BufferedImage>();
		// Marks every scaled cache stale so the first interpolated paint builds them.
		needsImageUpdate();
	}
	
	/**
	 * Adding the first listener turns on notification in updateScreenSlice; nothing here ever
	 * turns it off again, including removeSliceListener.
	 */
	public void addSliceListener(SliceListener sl) {
		sliceListeners.add(sl);
		initializedSliceListeners = true;
	}
	
	/**
	 * A nudge is refused while an earlier incrementShape is still pending, that is until
	 * updateROIShape clears incrementShapeFlag, or when the viewer disables editing.
	 */
	public boolean canTranslate(){
		return (!incrementShapeFlag && !viewer.isEditingDisabled());
	}

    /**
     * Releases everything for disposal: flushes each cached image, drops listeners and nulls
     * buffers, shapes, managers and the viewer. Most handlers and paintComponent start with a
     * viewer null check and return, so events arriving afterwards do nothing.
     */
    public void clear() {
        removeAllSliceListeners();

        // flush frees the image's cached resources before the reference is dropped.
        if (screenSlice != null) {
            screenSlice.flush();
            screenSlice = null;
        }
        if (screenSliceFiltered != null) {
            screenSliceFiltered.flush();
            screenSliceFiltered = null;
        }
        if (radiologicalFiltered != null) {
            radiologicalFiltered.flush();
            radiologicalFiltered = null;
        }
        if (screenSliceFilteredRetina != null) {
            screenSliceFilteredRetina.flush();
            screenSliceFilteredRetina = null;
        }
        if (overlayMixer != null) {
            overlayMixer.flush();
            overlayMixer = null;
        }
        if (overlayMixerScaled != null) {
            overlayMixerScaled.flush();
            overlayMixerScaled = null;
        }
        if (histogramOverlay != null) {
            histogramOverlay.flush();
            histogramOverlay = null;
        }
        if (histogramOverlayScaled != null) {
            histogramOverlayScaled.flush();
            histogramOverlayScaled = null;
        }
        if (dicomOverlay != null) {
            dicomOverlay.flush();
            dicomOverlay = null;
        }
        if (dicomOverlayScaled != null) {
            dicomOverlayScaled.flush();
            dicomOverlayScaled = null;
        }
        if (textureImage != null) {
            textureImage.flush();
            textureImage = null;
        }
        if (pluginOverlays != null) {
            pluginOverlays.clear();
            pluginOverlays = null;
        }
        // Each slot of the per-overlay arrays is checked on its own because any of the 8 may be
        // null.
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
        if (overlayScreenSliceFilteredScaled != null) {
            for (int ctr = 0; ctr < overlayScreenSliceFilteredScaled.length; ctr++) {
                if (overlayScreenSliceFilteredScaled[ctr] != null) {
                    overlayScreenSliceFilteredScaled[ctr].flush();
                    overlayScreenSliceFilteredScaled[ctr] = null;
                }
            }
        }
        overlayScreenSliceFiltered = null;
        overlayScreenSliceFilteredScaled = null;

        if (sliceListeners != null) {
            sliceListeners.clear();
            sliceListeners = null;
        }

        // Drops the transforms and scratch objects setInitData allocated; setInitData has to run
        // again before the component is reused.
        screenTransform = null;
        radiologicalTransform = null;
        radiologicalFiltered = null;
        screenSliceFilteredRetina = null;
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
        viewer = null;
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

    /**
     * Zeroes every pixel, which in ARGB is fully transparent, so the DICOM layer shows nothing
     * until updateScreenSlice writes it again; does nothing when the layer was never created.
     */
    public void clearDicomOverlay() {
        if (dicomOverlayData != null) {
            for (int ctr = 0; ctr < dicomOverlayData.length; ctr++) {
                dicomOverlayData[ctr] = 0;
            }
        }
    }

    /**
     * Lighter reset than clear, for a reload: drops listeners, transforms, base buffers, ROI
     * shapes and the viewer link but keeps the overlay images, managers and Mango. With the viewer
     * null the handlers that check it return early.
     */
    public void clearForReload() {
        removeAllSliceListeners();
        sliceListeners = null;

        screenTransform = null;
        radiologicalTransform = null;
        radiologicalFiltered = null;
        screenSliceFilteredRetina = null;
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
        viewer = null;
        volume = null;
        toolBox = null;
    }

    /**
     * Zeroes the histogram/preview layer to transparent. histogramData must exist, i.e.
     * initializeHistogram must have run; setShowPreview checks for the overlay before calling
     * this.
     */
    public void clearHistogram() {
        for (int ctr = 0; ctr < histogramData.length; ctr++) {
            histogramData[ctr] = 0;
        }
    }

    /**
     * Zeroes the pixels of each active overlay slot; empty slots are skipped because their array
     * may be null.
     */
    public void clearOverlayData() {
        int offset;
        int offsetY;

        for (int ctrY = 0; ctrY < yDim; ctrY++) {
            offsetY = xDim * ctrY;
            for (int ctrX = 0; ctrX < xDim; ctrX++) {
                offset = offsetY + ctrX;
                for (int ctr = 0; ctr < 8; ctr++) {
                    if (hasOverlay[ctr]) {
                        overlayRGBData[ctr][offset] = 0;
                    }
                }
            }
        }
    }

    /**
     * Takes the same image instance addPluginOverlay returned; BufferedImage keeps Object identity
     * for equals, so a copy won't match.
     */
    public void removePluginOverlay(final BufferedImage pluginOverlay) {
        pluginOverlays.remove(pluginOverlay);
    }

    /**
     * Abandons the polyline in progress and repaints to erase the rubber band.
     */
    public void clearPolyLine() {
        polyLinePath = null;
        polyLineStart = null;
        isUpdatingPolyLine = false;
        isUpdatingLOI = false;
        polyLineCloseArmed = false;

        repaint();
    }

    /**
     * Scaled images are sized from the current screen scale, so they are dropped whenever the
     * transform changes; the updateScaled methods recreate each at its new size the next time it
     * is drawn.
     */
    public void clearScaledImages() {
        screenSliceFilteredScaled = null;
        radiologicalFiltered = null;
        histogramOverlayScaled = null;
        dicomOverlayScaled = null;
        overlayMixerScaled = null;
        // Needs the per-overlay scaled array that setInitData creates.
        for (int ctr = 0; ctr < overlayScreenSliceFilteredScaled.length; ctr++) {
            overlayScreenSliceFilteredScaled[ctr] = null;
        }
    }

    /**
     * Release the cached texture image and its pixel array.
     */
    public void clearTextureData() {
        // With textureData null, updateScreenSlice skips the texture writes, the texture lookup
        // filter and the shrink wrap.
        textureImage = null;
        textureData = null;
    }

    public boolean containsMouse() {
        return containsMouse;
    }

    /**
     * Called when a popup item is picked; otherwise the next press would be spent only closing the
     * menu.
     */
    @Override
    public void contextMenuItemSelected() {
        showingContextMenu = false;
    }

    /**
     * Returns false and changes nothing at slice 0. Otherwise it rebuilds the slice pixels and ROI
     * shapes before repainting, since paint only draws what updateScreenSlice already wrote.
     */
    public boolean decrementCurrentSlice() {
        if (currentSlice > 0) {
            currentSlice--;
            needsImageUpdate();
            updateScreenSlice();
            updateROIShape();
            repaint();

            return true;
        }

        return false;
    }

    /**
     * Removes the point being edited from its line; a line left with fewer than 2 points is
     * removed from the manager. Editing state is cleared whether or not anything was deleted.
     */
    public void deleteLOIPoint() {
        if (editingLOI != null) {
            if (editingPoint != null) {
                editingLOI.deletePoint(editingPoint);

                int numPoints = editingLOI.getNumPoints();
                if (numPoints < 2) {
                    managerLOI.removeShape(editingLOI);
                }
            }
        }

        editingLOI = null;
        editingPoint = null;
        isEditingLOI = false;
        isConnectingLOI = false;
        repaint();
    }

    public void doROIFill() {
        // Recomputes the current ROI's component bounds and handles before the click changes it.
        updateBoundsAndHandles(currentROI);

        // Mode bits: 8 fill, 0x10 erase, 0x20 auto fill; 2 selects the circular tool shape
        if ((roiMode & 8) != 0) {
            // roiMode bit 2 picks the circular brush over the square one in each branch. For the 8
            // bit the ROI's own click result decides roiFill, which later drag steps pass on; the
            // 0x10 branch forces it false and the 0x20 branch true.
            if ((roiMode & 2) != 0) {
                roiFill = roi[currentROI].doClickCircle(current, currentToolSize);
            }
            else {
                roiFill = roi[currentROI].doClick(current, currentToolSize);
            }
        }
        else if ((roiMode & 0x10) != 0) {
            if ((roiMode & 2) != 0) {
                roi[currentROI].doClickCircle(current, currentToolSize, false);
            }
            else {
                roi[currentROI].doClick(current, currentToolSize, false);
            }
            roiFill = false;
        }
        else if ((roiMode & 0x20) != 0) {
            if ((roiMode & 2) != 0) {
                roi[currentROI].doClickCircle(current, currentToolSize, true);
            }
            else {
                roi[currentROI].doClick(current, currentToolSize, true);
            }
            roiFill = true;
        }
    }

    /**
     * Synchronized on this component like captureVideo, so no frame is appended while the list is
     * handed back. The timer is stopped first so no more frames arrive, then the list built since
     * startVideoCapture is returned.
     */
    @Override
    public synchronized Vector<BufferedImage> endVideoCapture() {
        stopVideoCaptureTimer();
        setCapturingVideo(false);

        return videoFrames;
    }

    /**
     * New Point on each call, in component pixels, so callers may change it freely.
     */
    public Point getCurrentCursorPosition() {
        return (new Point(currentCursorX, currentCursorY));
    }

    public int getCurrentSlice() {
        return currentSlice;
    }

    public int getCurrentX() {
        return currentX;
    }

    public int getCurrentY() {
        return currentY;
    }

    public AffineTransform getFinalTransform() {
        return finalTransform;
    }

    /**
     * Renders the current slice at component size into a new ARGB image, shapes and labels
     * included; the slice pixels are recomputed first.
     */
    public BufferedImage getImage() {
        // Prepare the image
        BufferedImage bi = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_ARGB);
        return (getImage(bi, currentSlice, true, false, false));
    }

    public BufferedImage getImage(final boolean excludeExtras) {
        // Prepare the image
        BufferedImage bi = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_ARGB);
        return (getImage(bi, currentSlice, true, excludeExtras, false));
    }

    public BufferedImage getImage(BufferedImage bi, int aSlice) {
        return (getImage(bi, aSlice, true, false, false));
    }

    public BufferedImage getImage(BufferedImage bi, int aSlice, boolean excludeExtras) {
        return (getImage(bi, aSlice, true, excludeExtras, false));
    }

    /**
     * Draws one slice into bi the same way paintComponent draws the screen. With copyCurrentSlice
     * false the pixels and ROI shapes are rebuilt for slice, which overwrites the shared
     * screenSlice buffer and roi array while currentSlice stays as it was. A slice outside
     * 0..numSlices-1 leaves bi with only the optional black background.
     */
    public BufferedImage getImage(BufferedImage bi, int slice, boolean fillBackground, boolean excludeExtras, boolean copyCurrentSlice) {
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

        // Fill an opaque rectangle as the background.
        if (fillBackground) {
            // Clip to component size so the black fill covers only the visible area even when bi
            // is larger.
            g2d.setClip(0, 0, getSize().width, getSize().height);
            g2d.setColor(Color.BLACK);
            g2d.fill(g2d.getClipBounds());
        }

        if (slice >= numSlices || slice < 0) {
            return bi;
        }

        //Update screenslice (base layer)
        if (!copyCurrentSlice) {
            updateScreenSlice(slice, false);
            updateROIShape(slice, null);
            // After rebuilding the pixels every scaled cache is stale.
            needsImageUpdate();
        }

        // Applies the base lookup table from screenSlice into screenSliceFiltered; unlike
        // paintComponent there is no ARGB bypass here.
        viewer.getBaseScreenVolume().getLookupTableManager().getOp().filter(screenSlice, screenSliceFiltered);
        // Mirroring applies only to slice directions 0 and 1.
        boolean useRadiological = mango.isRadiologicalMode() && isRadiologicalSensitive();
        boolean useInterpolation = useInterpolation();

        // Draw base image.
        if (useInterpolation) {
            // The scaled copy is rebuilt only when marked stale, so repeated draws of an unchanged
            // slice reuse it.
            if (needUpdateScaledSlice) {
                needUpdateScaledSlice = false;
                updateScaledBaseImage();
            }

            g2d.drawImage(screenSliceFilteredScaled, finalTransformImage, this);
        }
        else if (useRadiological) {
            // Mirrors into the shared radiologicalFiltered buffer, which has to be drawn before
            // the next mirror call reuses it.
            updateRadiologicalImage(screenSliceFiltered);
            g2d.drawImage(radiologicalFiltered, finalTransform2, this);
        }
        else {
            g2d.drawImage(screenSliceFiltered, finalTransform, this);
        }

        // Draw overlays onto base image.
        if (useInterpolation) {
            drawOverlays(g2d, true);
        }
        else {
            drawOverlays(g2d, false);
        }

        // Draw additional overlays onto base image.
        if (useHistogram || usePreview) {
            // Draw histogram
            if (useInterpolation) {
                if (needUpdateScaledHistogramSlice) {
                    needUpdateScaledHistogramSlice = false;
                    updateScaledHistogramImage();
                }

                g2d.drawImage(histogramOverlayScaled, finalTransformImage, this);
            }
            else if (useRadiological) {
                updateRadiologicalImage(histogramOverlay);
                g2d.drawImage(radiologicalFiltered, finalTransform2, this);
            }
            else {
                g2d.drawImage(histogramOverlay, finalTransform, this);
            }
        }

        // Draw DICOM overlay onto base image.
        if (dicomOverlayData != null) {
            if (useInterpolation) {
                if (needUpdateScaledDicomOverlaySlice) {
                    needUpdateScaledDicomOverlaySlice = false;
                    updateScaledDicomOverlayImage();
                }

                g2d.drawImage(dicomOverlayScaled, finalTransformImage, this);
            }
            else if (useRadiological) {
                updateRadiologicalImage(dicomOverlay);
                g2d.drawImage(radiologicalFiltered, finalTransform2, this);
            }
            else {
                g2d.drawImage(dicomOverlay, finalTransform, this);
            }
        }

        // Plugin overlays are never pre-scaled: they go through finalTransform or the mirrored
        // buffer, even when interpolating.
        if (pluginOverlays.size() > 0) {
            for (BufferedImage pluginOverlay : pluginOverlays) {
                if (useRadiological) {
                    updateRadiologicalImage(pluginOverlay);
                    g2d.drawImage(radiologicalFiltered, finalTransform2, this);
                }
                else {
                    // Paint the additional Image
                    g2d.drawImage(pluginOverlay, finalTransform, this);
                }
            }
        }

        // excludeExtras leaves out lines, points, ROIs, labels, orientation letters and
        // crosshairs.
        if (!excludeExtras) {
            // Draw shapes
            drawShapes(g2d, slice);
        }

        // Cleanup
        g2d.dispose();

        // Output the result
        return (bi);
    }

    public LOIManager getLOIManager() {
        return managerLOI;
    }

    public int getNumSlices() {
        return numSlices;
    }

	public BufferedImage getScreenSlice() {
		return screenSlice;
	}

	public boolean isShowCrosshairs() {
		return showCrosshairs;
	}

	public int getSliceDirection() {
		return sliceDirection;
	}

	public BufferedImage getTextureImage() {
		return textureImage;
	}

	// ****************************************Video Capture - VideoCaptureManager implementation
	@Override
	public Dimension getVideoFrameDimensions() {
		// Video frames match the component's current size.
		return getSize();
	}

	public BufferedImage getVideoImage() {
		// RGB without alpha, and copyCurrentSlice true, so capture reuses the pixels already built
		// for the current slice instead of recomputing them.
		return getImage(new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_RGB), currentSlice, true, false, true);
	}

	public int getXdim() {
		return xDim;
	}

	/**
	 * Slice width in mm, e.g. 256 pixels at 0.9 mm gives 230.4.
	 */
	public double getXmm() {
		return xDim * xSize;
	}

	public double getXSize() {
		return xSize;
	}

	/**
	 * @return ratio of the x voxel size to the y voxel size
	 */
	public double getXYratio() {
		// E.g. 1.0 mm by 0.5 mm voxels give 2.0; getYXratio gives the inverse, 0.5.
		return xSize / ySize;
	}

	public int getYdim() {
		return yDim;
	}

	public double getYmm() {
		return yDim * ySize;
	}

	public double getYSize() {
		return ySize;
	}

	/**
	 * @return ratio of the y voxel size to the x voxel size
	 */
	public double getYXratio() {
		return ySize / xSize;
	}

	public boolean hasActivePolyLine() {
		return isUpdatingPolyLine;
	}

	/**
	 * Returns false at the last slice (numSlices - 1) and changes nothing.
	 */
	public boolean incrementCurrentSlice() {
		if (currentSlice < numSlices - 1) {
			currentSlice++;
			needsImageUpdate();
			updateScreenSlice();
			updateROIShape();
			repaint();
			return true;
		}
		return false;
	}

	/**
	 * Moves a selected ROI by (xTrans, yTrans) without a drag. Returns true when the move was
	 * applied, false when translation is blocked or roiNum isn't selected. incrementShapeFlag
	 * stays set until updateROIShape clears it, so a second call before the shapes are rebuilt is
	 * refused by canTranslate.
	 */
	public boolean incrementShape(double xTrans, double yTrans, int roiNum) {
		boolean didOperation = false;
		if (canTranslate() && viewer.getROIManager().isSelected(roiNum)) {
			incrementShapeFlag = true;
			// Scale stays 1 so only the offset applies; this also makes roi[roiNum] the adjusting
			// shape.
			setShapeTransform(1, 1, xTrans, yTrans, roiNum);
			didOperation = true;
			if (viewer.isMultiSliceMode()) {
				// A clone is passed because clearShapeTransform on the next line resets
				// shapeTransform in place.
				viewer.getROIManager().propagateSetShape(sliceDirection, (AffineTransform) shapeTransform.clone(), screenTransform, roiNum, false);
				clearShapeTransform();
			} else {
				// Single-slice mode passes adjustingShape, carrying the preview transform, for the
				// current slice only.
				viewer.getROIManager().setShape(currentSlice, sliceDirection, adjustingShape, roiNum, false);
				clearShapeTransform();
				viewer.updateROISlices();
				updateSelectedBoundsAndHandles();
				viewer.repaint();
			}
		}
		return didOperation;
	}

	public boolean isCapturingVideo() {
		return capturingVideo;
	}

	public boolean isDragging() {
		return isDragging;
	}

	public boolean isEditingLOI() {
		return isEditingLOI;
	}

	public boolean isPressed() {
		return isPressed;
	}

	/**
	 * @return true if the slice direction is affected by radiological orientation.
	 */
	public boolean isRadiologicalSensitive() {
		// Directions 0 and 1 show left and right along screen x, which is why drawShapes puts R
		// and L letters on them; direction 2 is never mirrored.
		return (sliceDirection == 0 || sliceDirection == 1);
	}

	/**
	 * @return true if the preview is in use.
	 */
	public boolean isShowingPreview() {
		return usePreview;
	}

	public boolean isUpdatingPolyline() {
		return isUpdatingPolyLine;
	}

	/**
	 * Turns the finished polyline into a line of interest. The path is in component pixels, so it
	 * is mapped back through the inverse of finalTransform. When a point of an existing line was
	 * being edited, the new path is connected to it at editingPoint instead of being added as a
	 * new line. Does nothing unless isUpdatingLOI is set.
	 */
	public void makeLOI(){
		if(isUpdatingLOI) {
			// Undo state is reset and a line undo copy taken before the change, so undo restores
			// the lines as they were.
			viewer.resetAllClipboardsUndo();
			managerLOI.storeUndoCopy();

			AffineTransform inverseTrans = null;
			try {
				inverseTrans = finalTransform.createInverse();
			} catch (Exception ex) {
				AppLogger.warn(ex);
			}

			PathIterator it = polyLinePath.getPathIterator(inverseTrans);
			LOIShape shapeLOI = new LOIShape(it, currentSlice, viewer.getRoiColor(), viewer, viewer);
			if(isEditingLOI) {
				managerLOI.updateStateLOIChanged();
				editingLOI.connect(shapeLOI, editingPoint);
			} else
				managerLOI.addLOI(shapeLOI, true, true);

			// Editing and polyline state are reset together so the next press starts fresh.
			isEditingLOI=false;
			editingPoint=null;
			editingLOI=null;
			isConnectingLOI=false;

			polyLinePath=null;
			polyLineStart=null;
			isUpdatingPolyLine=false;
			isUpdatingLOI=false;
			polyLineCloseArmed=false;

			viewer.repaint();
		}
	}

	/**
	 * Returns a new transparent image in slice pixels (xDim by yDim) for the caller to draw into;
	 * it is painted on every repaint with the slice transform until removed.
	 */
	public BufferedImage addPluginOverlay() {
		BufferedImage pluginOverlay = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		pluginOverlays.add(pluginOverlay);
		return pluginOverlay;
	}

	// **************************************************MouseListener
	@Override
	public void mouseClicked(MouseEvent me) {}

	/**
	 * Update the current mouse location and handle the drag for the active mode, unless the viewer is working.
	 */
	@Override
	public void mouseDragged(MouseEvent me) {
		// Ignored while the viewer is busy or after clear.
		if (viewer == null || viewer.isInWorkingState()) {
			return;
		}

		// mouseDragged tells mouseReleased that this press moved, which suppresses the context
		// menu and changes the release crosshair rule; draggingCursorType lets updateCursor keep
		// the cursor chosen before the drag.
		mouseDragged = true;
		isDragging = true;
		draggingCursorType = currentCursorType;

		Point point = me.getPoint();
		// Panning updates only the pan location and returns, skipping every other mode below.
		if (isPanning) {
			needsImageUpdate();
			// Converts the point in place to slice pixels; the pan is set along this slice's
			// direction.
			convertScreenToImageLocation(point);
			viewer.setCurrentPanLocation(point.x, point.y, sliceDirection);
			return; // Short Circuit so no further updates needed during Pan ops.
		}

		// Refreshes both the component-pixel cursor and current, the slice-pixel point all later
		// branches use.
		updateCurrentLocation(point);

		// We are in zoom mode
		if (isZoomMode && !isWindowMode && containsMouse) {
			// update the zoom based on current and original position.
			double zoomFactorCurrent = (double) (originalMouseY - currentCursorY) * 0.05D;
			// Zoom follows vertical drag distance from the press at 0.05 per pixel, subtracted
			// from the zoom at press time: starting at 2.0, dragging 20 pixels down gives
			// (original - current) * 0.05 = -1.0, so zoom becomes 3.0; dragging up zooms out.
			viewer.setZoomFactor(viewer.getZoomFactorPrevious() - zoomFactorCurrent, true);
			// Transforms and ROI shapes depend on the zoom, so both are rebuilt before repainting.
			updateTransforms();
			updateROIShape();
			repaint();
		}

		if (isWindowMode && !isZoomMode) {
			if (previousMouseX != -1 && previousMouseY != -1) {// No jump on transition
				// Sends the cursor's movement since the last event, positive when moving left or
				// up; e.g. from (100, 50) to (95, 52) it passes (5, -2). Because mousePressed sets
				// the previous values to -1, the first drag event only records the position.
				viewer.windowLevelChanged(previousMouseX - currentCursorX, previousMouseY - currentCursorY);
			}

			previousMouseX = currentCursorX;
			previousMouseY = currentCursorY;
		}

		// Moves a grabbed point on a single click. The offset saved on press keeps the point where
		// it was relative to the cursor instead of jumping under it; special points also notify
		// the viewer on each move.
		if (!isZoomMode && !isWindowMode && isMainImage && isGrabMode && isAdjustingPOI && clickCount == 1) {
			adjustingPOI.updatePOI(new Point(current.x + adjustingPOIGrabDiffX, current.y + adjustingPOIGrabDiffY), currentSlice, sliceDirection);
			shapePOIAdjusted = true;
			if (adjustingPOI.isSpecial())
				viewer.pointChanged(adjustingPOI);
			repaint();
		}

		// While editing a line point (not connecting), the point follows the cursor in slice
		// pixels.
		if (!isZoomMode && !isWindowMode && isMainImage && !isGrabMode && isEditingLOI && !isConnectingLOI) {
			editingPoint.setLocation(current);
			repaint();
		}

		if (!isZoomMode && !isWindowMode && isMainImage && isGrabMode && isAdjustingLOI && clickCount == 1) {
			// Moves a whole line by the drag distance from the grab point; the line itself changes
			// only on release.
			int xTrans = current.x - adjustingLOIShapeGrabPoint.x;
			int yTrans = current.y - adjustingLOIShapeGrabPoint.y;

			adjustingLOITransformableShape.setTransform(1, 0, 0, 1, xTrans, yTrans);
			shapeLOIAdjusted = true;

			repaint();
		}

		// Resizes or moves a grabbed ROI. For each axis the scale stretches the bounds by the drag
		// distance and the translation keeps the opposite edge fixed. E.g. bounds x = 100, width
		// 50, right handle dragged 10 pixels: xScale = 60 / 50 = 1.2 and xTrans = 100 - 120 = -20,
		// so x = 100 maps to 100 and the right edge 150 to 160.
		if (!isZoomMode && !isWindowMode && isMainImage && isGrabMode && isAdjusting && clickCount == 1) {

			double yScale = 1.0, xScale = 1.0;
			double yTrans = 0.0, xTrans = 0.0;

			if ((grabLocation & 2) == 2) { // grab right side
				xScale = (adjustingShapeBounds.getWidth() + (current.x - adjustingShapeGrabPoint.x)) / adjustingShapeBounds.getWidth();
				xTrans = adjustingShapeBounds.getX() - (adjustingShapeBounds.getX() * xScale);
			} else if ((grabLocation & 8) == 8) { // grab left side
				xScale = (adjustingShapeBounds.getWidth() + (adjustingShapeGrabPoint.x - current.x)) / adjustingShapeBounds.getWidth();
				// Left grab: the right edge, x + width, is the fixed point instead.
				xTrans = (adjustingShapeBounds.getX() + adjustingShapeBounds.getWidth()) - ((adjustingShapeBounds.getX() + adjustingShapeBounds.getWidth()) * xScale);
			}

			if ((grabLocation & 4) == 4) { // grab bottom
				yScale = (adjustingShapeBounds.getHeight() + (current.y - adjustingShapeGrabPoint.y)) / adjustingShapeBounds.getHeight();
				yTrans = adjustingShapeBounds.getY() - (adjustingShapeBounds.getY() * yScale);
			} else if ((grabLocation & 1) == 1) { // grab top
				yScale = (adjustingShapeBounds.getHeight() + (adjustingShapeGrabPoint.y - current.y)) / adjustingShapeBounds.getHeight();
				yTrans = (adjustingShapeBounds.getY() + adjustingShapeBounds.getHeight()) - ((adjustingShapeBounds.getY() + adjustingShapeBounds.getHeight()) * yScale);
			}

			// A move grab (16) sets no edge bit, so both scales stay 1 and only the translation
			// remains.
			if ((grabLocation & 16) == 16) { // grab center
				xTrans = current.x - adjustingShapeGrabPoint.x; // translation only
				yTrans = current.y - adjustingShapeGrabPoint.y;
			}
			// The transform is only previewed on the shape here; mouseReleased hands it to the ROI
			// manager.
			shapeTransform.setTransform(xScale, 0, 0, yScale, xTrans, yTrans);
			adjustingShape.setShapeTransform(shapeTransform);
			repaint();
		}

		// Each drag event in polyline mode appends the cursor to the path, so a freehand stroke
		// adds one point per event.
		if (isMainImage && !isGrabMode && isROIPolyLineMode && !isZoomMode && !isWindowMode) {
			updatePolyLine(false, point);
			repaint();
		}

		// If we are adjusting a real shape
		if (!isZoomMode && !isWindowMode && isMainImage && !isGrabMode && isAdjustingRealShape) {
			// Stretches the rectangle or oval being drawn.
			updateAdjustingRealShapePoint();// update real shape properties.
		}

		// Draw ROI shape
		if (!isZoomMode && !isWindowMode && isMainImage && !isGrabMode && isROIToolMode && !isROIRealShapeMode && !isROIPolyLineMode && !isROIMagicWandMode && containsMouse) {

			// Brush diameter in component pixels is toolSize * 2 voxels times the screen scale, at
			// least one voxel: tool size 3 at scale 2.5 gives 15 pixels, tool size 0 gives 2.5.
			double screenToolSizeX = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleX()), Math.abs(finalTransform.getScaleX()));// min width is 1 pixel
			double screenToolSizeY = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleY()), Math.abs(finalTransform.getScaleY()));// min height is 1 pixel
			structureElement.setFrame(currentCursorX - (screenToolSizeX / 2), currentCursorY - (screenToolSizeY / 2), screenToolSizeX, screenToolSizeY);

			// Painting happens only when the current ROI exists; mousePressed creates it in draw
			// mode.
			if (roiCurrentExists) {
				updateBoundsAndHandles(currentROI);
				if (containsMouse) {
					// bit 2 of the ROI mode selects circular dragging
					if ((roiMode & 2) != 0) {
						// roiFill, set on press, is passed to every drag step so the whole stroke
						// keeps the same fill setting.
						roi[currentROI].doDragCircle(current, currentToolSize, roiFill);
					} else {
						roi[currentROI].doDrag(current, currentToolSize, roiFill);
					}
				}
			}

			repaint();
		}

		// With no zoom, window, ruler or angle edit under way, a drag on a side view, or on the
		// main image with no grab, ROI mode or adjustment, moves the crosshair or stretches the
		// selection box.
		if (!isZoomMode && !isWindowMode && !rulerShapeChanged && !angleShapeChanged) {

			if (!isMainImage || (!isGrabMode && !isROIMode && !isAdjusting)) {

				// Shift on a drag that started a selection box stretches that box instead of
				// moving the crosshair.
				if (isAdjustingSelectionShape && isMainImage && isShiftDown) {
					updateSelectionBox();
				} else if (setCrosshairPosition(current.x, current.y)) {
					// Other views are told only when the crosshair actually moved;
					// setCrosshairPosition returns false for an unchanged position.
					viewer.updateCrosshairSelection(this);
				}

				repaint();
			}
		}

		// Refreshes the toolbox readout for the slice pixel under the cursor.
		checkToolBoxMouseLabels();
	}

	/**
	 * Update the current mouse location, tool box and cursor when the mouse enters.
	 */
	@Override
	public void mouseEntered(MouseEvent me) {
		if (viewer == null) {
			return;
		}
		// Refreshes the cursor positions before anything reads them.
		updateCurrentLocation(me.getPoint());

		// When the cursor enters a tool size is not likely to be set in the structure element until the mouse moves
		// so update it here also
		if (viewer.isROIToolMode()) {
			updateStructureElement();
		}

		// Commits edits made in the toolbox min/max fields when the mouse comes back to the image.
		checkToolBoxTextFields();
		containsMouse = true;
		viewer.setContainsMouse(true);

		// Only the active viewer writes the toolbox mouse labels.
		if (mango.isCurrentActiveViewer(viewer)) {
			checkToolBoxMouseLabels();
		}

		updateCursor();

		// No repaint while the viewer is busy.
		if (!viewer.isInWorkingState()) {
			repaint();
		}
	}

	/**
	 * Reset the mouse labels, cursor and mouse modes when the mouse leaves.
	 */
	@Override
	public void mouseExited(MouseEvent me) {
		if (viewer == null) {
			return;
		}
		// Clears the toolbox readout.
		toolBox.updateMouseLabelOutOfBounds();
		containsMouse = false;
		viewer.setContainsMouse(false);

		updateCursor();

		if (!viewer.isInWorkingState()) {
			repaint();
		}

		// check if zoom mouse mode is active and reset if the mouse leaves the window
		isZoomMode = false;
		// check if mouse wheel primed is set and reset if the mouse leaves the window
		mouseWheelPrimed = 0;
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		if (viewer == null) {
			return;
		}

		// After a mouse wheel event, reset the selection mode.
		if (mouseWheelStarted) {
			// The toolbox mode set by wheel zooming (2) goes back to 0 on the first move
			// afterwards, unless a special navigation function is primed.
			if (!viewer.isSpecialNavFunctionPrimed()) {
				toolBox.setSelectionMode(0);
			}
			mouseWheelStarted = false;
		}

		updateCurrentLocation(me.getPoint());
		// The brush outline tracks the cursor in ROI tool mode.
		if (viewer.isROIToolMode()) {
			updateStructureElement();
		}

		if (mango.isCurrentActiveViewer(viewer)) {
			checkToolBoxMouseLabels();
		}

		updateCursor();

		// Repaints only when something follows the cursor: the zoom text, the polyline rubber band
		// or the brush outline.
		if (isZoomMode || (isMainImage && (isUpdatingPolyLine || viewer.isROIToolMode()) && !viewer.isInWorkingState())) {
			repaint();
		}
		// check if zoom mouse mode is active and reset
		isZoomMode = false;
		// reset the mouse wheel primed state
		mouseWheelPrimed = 0;
	}

	/**
	 * Handles a mouse press: panning, zooming, grabbing handles of lines, points and regions,
	 * magic wand operations, drawing, double-click selection and crosshair placement.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// The whole handler is wrapped so an exception is logged and the rest of the press is
		// dropped.
		try {
			if (viewer.isInWorkingState()) {
				return;
			}

			checkToolBoxTextFields();

			Point point = e.getPoint();
			updateCurrentLocation(point);
			// Window-level drags start at -1 so the first drag event sends no change;
			// originalMouseY is the reference for drag zooming.
			this.previousMouseX = -1;
			this.previousMouseY = -1;
			this.originalMouseY = currentCursorY;
			this.clickCount = e.getClickCount();
			this.isShiftDown = e.isShiftDown();
			this.isMetaDown = e.isMetaDown();
			// Alt means zoom; meta on a single click means window level, while a meta double click
			// is neither.
			this.isZoomMode = e.isAltDown();
			this.isWindowMode = (isMetaDown && clickCount == 1);

			// Snapshot of the viewer's ROI state and modes for this gesture; drag and release read
			// these copies.
			this.roiExists = viewer.getROIManager().hasROI();
			this.currentROI = viewer.getROIManager().getCurrentROI();
			this.roiCurrentExists = viewer.getROIManager().hasROI(currentROI);
			this.roiMode = viewer.getROIMode();
			this.isROIMode = viewer.isROIMode();
			this.isROIToolMode = viewer.isROIToolMode();
			this.isROIRealShapeMode = viewer.isROIRealShapeMode();
			this.isROIPolyLineMode = viewer.isROIPolyLineMode();
			this.isLOIMode = viewer.isLOIMode();
			this.isPOIMode = viewer.isPOIMode();
			this.isROIMagicWandMode = viewer.isROIMagicWandMode();

			// Clears the outcome flags of the previous gesture; the release logic depends on which
			// of them this press sets.
			this.isPressed = true;
			this.isAdjusting = false;
			this.isAdjustingRealShape = false;
			this.isAdjustingLOI = false;
			this.isAdjustingPOI = false;

			this.realShapeAdjusted = false;
			this.selectionShapeAdjusted = false;
			this.roiSelectionChanged = false;
			this.loiSelectionChanged = false;
			this.poiSelectionChanged = false;
			this.mouseDragged = false;
			this.shapeAdjusted = false;
			this.shapeLOIAdjusted = false;
			this.isGrabMode = false;
			this.rulerShapeChanged = false;
			this.angleShapeChanged = false;
			this.grabLocation = 0;

			// The press that dismisses a popup does nothing else; contextMenuItemSelected clears
			// the flag when an item is chosen instead.
			if (showingContextMenu) {
				// Stop processing any event so the context menu can get
				// closed without any side effects
				showingContextMenu = false;
				return;
			}

			// Alt+shift while zoomed starts a pan, sets toolbox mode 3 and skips all other
			// handling.
			if (viewer.isZooming() && isZoomMode && isShiftDown && !isWindowMode) {
				// Pan around the image when zooming in
				isPanning = true;
				convertScreenToImageLocation(point);
				viewer.setStartPanLocation(point.x, point.y, sliceDirection);
				toolBox.setSelectionMode(3);
				// no other actions are performed while panning
				return;
			}

			boolean isShowingROI = viewer.isShowingROI();
			// Drawing with ROIs hidden would be invisible, so an active ROI mode turns on edge
			// display and unhides ROIs, then rereads the showing state.
			if (!isShowingROI && roiMode != 0) {
				if (!viewer.isShowingROIEdge() && !viewer.isShowingROIMask()) {
					viewer.setViewOptionROIEdge(true);
				}
				if (viewer.isViewerHideROI()) {
					viewer.setViewerHideROI(false);
				}
				isShowingROI = viewer.isShowingROI();
			}
			if (isZoomMode) {
				// Alt double click resets zoom to 1.0; a single alt click sets the zoom center to
				// the crosshair position.
				if (clickCount == 2) {
					viewer.setZoomFactor(1.0, true);
				} else {
					viewer.setZoomLocation(currentX, currentY, sliceDirection);
				}
			} else if (!isMetaDown) {
				// Grab search on the main image with ROIs shown, in this order: line handles,
				// points, special points, handles of selected ROIs, then the inside of selected
				// ROIs. Hits set isGrabMode, which the drawing, polyline and selection branches
				// below check so they stay out of the way.
				if (isMainImage && isShowingROI) {
					// Check to see if we hit any LOI handles
					LOIShape grabLOIShape = findProximalLOIHandle(true, isROIPolyLineMode);
					if (grabLOIShape != null) {
						isAdjustingLOI = true;
						adjustingLOI = grabLOIShape;
						// Track the point we hit to move the whole shape
						adjustingLOIShapeGrabPoint.setLocation(current);
						// Create a transformable shape
						adjustingLOITransformableShape = new TransformableShape(adjustingLOI);
						isGrabMode = true;
					}

					// Check for POI grab, selected points only unless in point delete mode
					POI grabPOI = findProximalPOI(viewer.getROIMode() != 512);
					// A grabbed point gets an undo copy first, except special points.
					if (grabPOI != null) {
						viewer.resetAllClipboardsUndo();
						if (!grabPOI.isSpecial()) {
							managerPOI.storeUndoCopy();
						}
						isAdjustingPOI = true;
						adjustingPOI = grabPOI;
						// get offset
						int[] grabPOIOffset = findProximalPOIOffset();
						// The offset is the point's position minus the cursor; when none is found
						// it stays as the last release left it, 0.
						if (grabPOIOffset.length > 0) {
							adjustingPOIGrabDiffX = grabPOIOffset[0];
							adjustingPOIGrabDiffY = grabPOIOffset[1];
						}
						isGrabMode = true;
					}

					// Special points are searched only if no normal point was hit, and immutable
					// ones can't be grabbed; the offset lookup below searches the normal point
					// list.
					if (grabPOI == null) {
						grabPOI = findProximalSpecialPOI();
						if (grabPOI != null) {
							if (!grabPOI.isImmutable()) {
								isAdjustingPOI = true;
								adjustingPOI = grabPOI;
								int[] grabPOIOffset = findProximalPOIOffset();
								if (grabPOIOffset.length > 0) {
									adjustingPOIGrabDiffX = grabPOIOffset[0];
									adjustingPOIGrabDiffY = grabPOIOffset[1];
								}
								isGrabMode = true;
							}
						}
					}

					// Handles are tested only for ROIs selected on this slice, stopping at the
					// first ROI whose handle is hit.
					Vector<Integer> selectedIndices = viewer.getROIManager().getSelectedIndices(false, true);
					for (int ctr : selectedIndices) {
						if (viewer.isSelected(this, currentSlice, sliceDirection, ctr)) {
							grabLocation = findProximalHandle(ctr);
							if (grabLocation != 0) {
								// We hit the handle. Update the adjusting shape
								updateAdjustingShape(roi[ctr], grabLocation, ctr);
								isGrabMode = true;
							}
						}
						if (isGrabMode) {
							break;
						}
					}

					// No handle hit: a press inside a selected ROI's component bounds grabs it for
					// moving (16) and shows the closed hand at once.
					if (grabLocation == 0) {
						for (int ctr : selectedIndices) {
							if (viewer.isSelected(this, currentSlice, sliceDirection, ctr)
							        && bounds[ctr].contains(currentCursorX, currentCursorY)) {
								// We clicked in the middle of the bounds
								setCursor(CUSTOM_CURSOR_HAND_CLOSED);
								currentCursorType = 20;
								grabLocation = 16;
								updateAdjustingShape(roi[ctr], grabLocation, ctr);
								isGrabMode = true;
							}
							if (isGrabMode) {
								break;
							}
						}
					}
				}

				// Read once for the magic wand branch below.
				boolean isROIMagicWandModeDelete = viewer.isROIMagicWandModeDelete();
				boolean isROIMagicWandModePreserve = viewer.isROIMagicWandModePreserve();
				boolean isROIMagicWandModeCopy = viewer.isROIMagicWandModeCopy();
				boolean isROIMagicWandModeDilate = viewer.isROIMagicWandModeDilate();
				boolean isROIMagicWandModeErode = viewer.isROIMagicWandModeErode();
				// Magic wand on the main image: with a current ROI the wand mode chooses delete,
				// keep (preserve), erode/dilate or copy of the clicked component, in 3D in
				// multi-slice mode and 2D otherwise; the default selects by value.
				if (isMainImage && isROIMagicWandMode && isShowingROI) {
					if (roiCurrentExists) {
						if (isROIMagicWandModeDelete) {
							if (viewer.isMultiSliceMode()) {
								viewer.doSelectedComponentRemove3D(current, true);
							} else {
								viewer.doSelectedComponentRemove2D(current, true);
							}
						} else if (isROIMagicWandModePreserve) {
							if (viewer.isMultiSliceMode()) {
								viewer.doSelectedComponentRemove3D(current, false);
							} else {
								viewer.doSelectedComponentRemove2D(current, false);
							}
						} else if (isROIMagicWandModeErode) {
							if (viewer.isMultiSliceMode()) {
								// shift reverses the operation for erode/dilate
								if (isShiftDown) {
									// Shift turns the default dilate into erode.
									viewer.doSelectedComponentErode3D(current, false, mango.getSmartToolsRangeMin(),
									        mango.getSmartToolsRangeMax());
								} else {
									viewer.doSelectedComponentDilate3D(current, false, mango.getSmartToolsRangeMin(),
									        mango.getSmartToolsRangeMax());
								}
							} else {
								// shift reverses the operation for erode/dilate
								if (isShiftDown) {
									viewer.doSelectedComponentErode2D(current, false, mango.getSmartToolsRangeMin(),
									        mango.getSmartToolsRangeMax());
								} else {
									viewer.doSelectedComponentDilate2D(current, false, mango.getSmartToolsRangeMin(),
									        mango.getSmartToolsRangeMax());
								}
							}
						} else if (isROIMagicWandModeCopy) {
							if (viewer.isMultiSliceMode()) {
								viewer.doSelectedComponentCopy3D(current);
							} else {
								viewer.doSelectedComponentCopy2D(current);
							}
						} else {
							// selection mode
							if (viewer.isMultiSliceMode()) {
								// Value selection passes the smart-tool range; useSmartTools is
								// true only with smart tools on and, in toggle mode, shift held.
								viewer.doSelectedComponentValues3D(current, useSmartTools(),
								        mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
							} else {
								viewer.doSelectedComponentValues2D(current, useSmartTools(),
								        mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
							}
						}
					} else {
						// there is no roi but select mode uses autoseg and not
						// connected components
						if (!isROIMagicWandModeDelete && !isROIMagicWandModePreserve && !isROIMagicWandModeDilate
						        && !isROIMagicWandModeErode && !isROIMagicWandModeCopy) {
							// Without a current ROI only the plain select mode does anything, and
							// it still works by value.
							if (viewer.isMultiSliceMode()) {
								viewer.doSelectedComponentValues3D(current, useSmartTools(),
								        mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
							} else {
								viewer.doSelectedComponentValues2D(current, useSmartTools(),
								        mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
							}
						}
					}
				}
				// Check to see if we editing the line length tool
				if (isMainImage && !isGrabMode && showLineLength) {
					// A press on a ruler point starts moving it; rulerShapeChanged then blocks the
					// crosshair and selection branches.
					editingPoint = rulerShape.editLineAt(current, targetSize, false);
					isEditingLOI = editingPoint != null;
					editingLOI = rulerShape;
					rulerShapeChanged = isEditingLOI;
				}
				// The angle tool is checked only when the ruler wasn't hit, so one press edits at
				// most one tool.
				if (isMainImage && !isGrabMode && !rulerShapeChanged) {
					if (showLineAngle) {
						editingPoint = angleShape.editLineAt(current, targetSize, false);
						isEditingLOI = editingPoint != null;
						editingLOI = angleShape;
						angleShapeChanged = isEditingLOI;
					}
				}
				// Determine if we are connecting an end point on another
				// ROIShape that has the same ROI color
				boolean brokeLOI = false;

				// Polyline mode. When not already drawing and roiMode has a 0x180 bit, lines of
				// the current color on this slice are searched for a point under the cursor to
				// edit. A double click on a closed line breaks it at that point; a double click on
				// an end of an open line starts connecting from there. The search stops at the
				// first hit.
				if (isMainImage && !isGrabMode && isROIPolyLineMode) {
					if (!isConnectingLOI && !isUpdatingPolyLine && ((roiMode & 0x180) != 0)) {
						LOIShape loi = managerLOI.getShape(currentSlice);
						while (loi != null && !isEditingLOI) {
							// Immutable lines and lines of other colors are skipped.
							if (!loi.isImmutable() && loi.getColor() == currentROI) {
								editingPoint = loi.editLineAt(current, targetSize);
								isEditingLOI = editingPoint != null;
								editingLOI = loi;
								// An undo copy is taken as soon as a point is picked, before it
								// moves.
								if (isEditingLOI) {
									viewer.resetAllClipboardsUndo();
									managerLOI.storeUndoCopy();
									managerLOI.updateStateLOIChanged();
								}
								// Break the line
								if (clickCount > 1 && isEditingLOI && editingLOI.isClosed()) {
									// disconnect the closed line on a double
									// click instead of moving the point
									editingLOI.breakClosedShape(editingPoint);
									// We broke the line. Now NULL out editing
									// vars
									editingPoint = null;
									isEditingLOI = false;
									editingLOI = null;
									isConnectingLOI = false;
									brokeLOI = true;
								} else if (clickCount > 1 && isEditingLOI && !editingLOI.isClosed()
								        && ((editingPoint.equals(editingLOI.getStartPoint())
								                || editingPoint.equals(editingLOI.getEndPoint())))) {
									// Connecting starts a polyline at the clicked end; makeLOI
									// later joins the new path to this line.
									isConnectingLOI = true;
									updatePolyLine(true, point);
								}
							}
							loi = loi.getNext();
						}
					}
					// Starts or extends the polyline, except after breaking a line or while moving
					// a point that isn't being connected.
					if ((!brokeLOI) && (!isEditingLOI || (isEditingLOI && isConnectingLOI))) {
						updatePolyLine(true, point);
					}
				}

				if (isMainImage && !isGrabMode && isROIRealShapeMode) {
					// Records the start of a rectangle or oval drag.
					updateAdjustingRealShape();
				}

				boolean isROIDrawMode = viewer.isROIDrawMode();

				// Draw mode with no current ROI creates it so the brush has something to paint
				// into.
				if (isMainImage && !isGrabMode && isROIDrawMode && !isLOIMode && !roiCurrentExists) {
					// If there is no current ROI, initialize the current ROI
					viewer.initializeCurrentROI();
				}

				// Brush, shape or polyline press on the main image with the current ROI present.
				// roiMode 69 and 70 start a 1 by 1 rectangle or oval at the cursor in component
				// pixels, which the drag stretches; other modes paint the first brush dab.
				if (isMainImage && (isROIToolMode || isROIRealShapeMode || isROIPolyLineMode) && !isZoomMode && !isGrabMode && isROIMode
						      && roiCurrentExists && (isROIDrawMode || viewer.isShowingROI()) && containsMouse && !isROIMagicWandMode) {
					if (!isShowingROI) {
						// Make sure we are showing ROI.
						viewer.setViewOptionROIEdge(true);
						isShowingROI = true;
					}

					if (roiMode == 69) {
						// rectangle
						adjustingRealShape = new TransformableShape(new Rectangle(currentCursorX, currentCursorY, 1, 1));
						// The start bounds are the reference for the drag's scale factors.
						adjustingRealShapeBounds = adjustingRealShape.getBounds();
						isAdjustingRealShape = true;
					} else if (roiMode == 70) {
						// oval
						adjustingRealShape = new TransformableShape(new Ellipse2D.Double(currentCursorX, currentCursorY, 1.0, 1.0));
						adjustingRealShapeBounds = adjustingRealShape.getBounds();
						isAdjustingRealShape = true;
					} else {
						updateStructureElement();
						draggingCursorType = 0;
						// Same bit rules as doROIFill: bit 2 for the circle, 8 lets the ROI's
						// result decide roiFill, 0x10 clears and 0x20 fills.
						if ((roiMode & 8) != 0) {
							if ((roiMode & 2) != 0) {
								roiFill = roi[currentROI].doClickCircle(current, currentToolSize);
							} else {
								roiFill = roi[currentROI].doClick(current, currentToolSize);
							}
						} else if ((roiMode & 0x10) != 0) {
							if ((roiMode & 2) != 0) {
								roi[currentROI].doClickCircle(current, currentToolSize, false);
							} else {
								roi[currentROI].doClick(current, currentToolSize, false);
							}
							roiFill = false;
						} else if ((roiMode & 0x20) != 0) {
							if ((roiMode & 2) != 0) {
								roi[currentROI].doClickCircle(current, currentToolSize, true);
							} else {
								roi[currentROI].doClick(current, currentToolSize, true);
							}
							roiFill = true;
						}
					}
				}

				// A double click outside ROI mode toggles lines and points near the click, and
				// ROIs only when no line or point changed.
				boolean loiExists = managerLOI.hasShapes(currentSlice);

				// Determine which of the LOIs we clicked on and toggle their
				// selection

				if (isMainImage && !isZoomMode && !isROIMode && loiExists && isShowingROI) {
					// A double click toggles the selection

					if (clickCount == 2) {
						LOIShape loi;
						// First, determine if there are any LOIShapes matching
						// the current ROIShape color being drawn on top of the
						// point we clicked
						loi = managerLOI.getShape(currentSlice);

						// First pass: does any line end within 5 pixels of current belong to the
						// current ROI color? If so, only lines of that color are toggled below.
						int color = -1;
						boolean containsOfCurrentColor = false;
						while (loi != null) {
							color = loi.getColor();
							// Get both the start and end points and see if
							// either match the location of the mouse.
							Point startPoint = loi.getStartPoint();
							Point endPoint = loi.getEndPoint();
							// Open lines match at either end; endPoint may be null.
							if (((endPoint != null) && (endPoint.distance(current) < 5))
							        || startPoint.distance(current) < 5) {
								if (color == currentROI) {
									containsOfCurrentColor = true;
									break;
								}
							}
							loi = loi.getNext();
						}

						// Now, loop through the LOIShaphes again marking them
						// selected/not selected with the following rule:
						// 1. If there are no LOIshapes matching the current
						// ROIShape color being drawn, then toggle any open
						// LOIshape near the point.
						// 2. If there are LOIShapes matching the current
						// ROIShape color being drawn, then toggle only the
						// close points that match the current ROIShape color.
						// Closed shapes are toggled when they contain the point.
						loi = managerLOI.getShape(currentSlice);
						// Second pass toggles closed non-point lines when the click is inside them
						// and open ones when an end lies within 5 pixels, recording each toggle
						// for scripting.
						while (loi != null) {
							color = loi.getColor();
							if (loi.isClosed() && !loi.isPOI())
							// Closed shapes
							{
								if (loi.contains(current)) {
									loi.toggleSelectedState();
									viewer.recordAction("select", new String[] {
									        viewer.getScriptObjectName() + ".roiData.allROIs",
									        ScriptUtils.convertBoolean(loi.isSelected()) }, true);
									loiSelectionChanged = true;
								}
							} else
							// Open shapes
							{
								Point startPoint = loi.getStartPoint();
								Point endPoint = loi.getEndPoint();
								if (startPoint.distance(current) < 5
								        && (!containsOfCurrentColor || (color == currentROI))) {
									// Start point matches
									loi.toggleSelectedState();
									viewer.recordAction("select", new String[] {
									        viewer.getScriptObjectName() + ".roiData.allROIs",
									        ScriptUtils.convertBoolean(loi.isSelected()) }, true);
									loiSelectionChanged = true;
								} else if (!loi.isPOI() && (endPoint.distance(current) < 5)
								        && (!containsOfCurrentColor || (color == currentROI))) {
									// End point matches
									loi.toggleSelectedState();
									viewer.recordAction("select", new String[] {
									        viewer.getScriptObjectName() + ".roiData.allROIs",
									        ScriptUtils.convertBoolean(loi.isSelected()) }, true);
									loiSelectionChanged = true;
								}
							}
							loi = loi.getNext();
						}
					}

					if (loiSelectionChanged) {
						managerLOI.notifySelectionChanged();
					}
				}

				boolean poiExists = managerPOI.hasPoints(currentSlice, sliceDirection);
				if (isMainImage && !isZoomMode && !isROIMode && poiExists && isShowingROI) {
					// A double click toggles the selection

					if (clickCount == 2) {
						POI poi;
						// First, determine if there are any POIs matching the
						// current ROIShape color being drawn on top of the
						// point we clicked
						poi = managerPOI.getPOIs(currentSlice, sliceDirection);

						int color = -1;
						boolean containsOfCurrentColor = false;
						while (poi != null) {
							color = poi.getColor();
							// The point's two on-screen coordinates by direction: 0 uses (x, y), 1
							// uses (x, z), 2 uses (y, z).
							if (sliceDirection == 0) {
								tempPOIPoint.setLocation(poi.getX(), poi.getY());
							} else if (sliceDirection == 1) {
								tempPOIPoint.setLocation(poi.getX(), poi.getZ());
							} else {
								tempPOIPoint.setLocation(poi.getY(), poi.getZ());
							}

							// See if the point matches the location of the mouse.
							Point startPoint = tempPOIPoint;
							if ((startPoint.distance(current) < 5)) {
								if (color == currentROI) {
									containsOfCurrentColor = true;
									break;
								}
							}
							poi = poi.getNext(sliceDirection);
						}

						// Now, loop through the POIs again marking them
						// the following rule:
						// If there are no POIs matching the current
						// ROIShape color being drawn, then select any point
						// near the point.
						// If there are POIs matching the current ROIShape
						// color being drawn, then toggle only the close points
						// where the points match the current ROIShape color
						// being drawn.
						poi = managerPOI.getPOIs(currentSlice, sliceDirection);
						// Each point within 5 pixels is toggled, limited to the current color when
						// the first pass found one, and the viewer is told after each toggle.
						while (poi != null) {
							color = poi.getColor();
							if (sliceDirection == 0) {
								tempPOIPoint.setLocation(poi.getX(), poi.getY());
							} else if (sliceDirection == 1) {
								tempPOIPoint.setLocation(poi.getX(), poi.getZ());
							} else {
								tempPOIPoint.setLocation(poi.getY(), poi.getZ());
							}

							Point startPoint = tempPOIPoint;
							if (startPoint.distance(current) < 5) {
								// Start point matches
								if (!containsOfCurrentColor || (color == currentROI)) {
									poi.toggleSelectedState();
									viewer.recordAction("select", new String[] { viewer.getScriptObjectName()
									        + ".roiData.allROIs", ScriptUtils.convertBoolean(poi.isSelected()) }, true);
									poiSelectionChanged = true;
									viewer.pointSelectionChanged();
								}
							}
							poi = poi.getNext(sliceDirection);
						}
					}
				}

				// Determine which of the ROIShapes we clicked on and toggle the ROIShape
				if (!loiSelectionChanged && !poiSelectionChanged) {
					if (isMainImage && !isZoomMode && !isROIMode && roiExists && isShowingROI) {
						if (clickCount == 2) {
							// Used ROIShape indices with the current ROIShape in the first position
							Vector<Integer> used = viewer.getROIManager().getUsedIndicesCurrentFirst();
							// The current ROI comes first, so if it contains the click it alone is
							// toggled.
							for (int ctr : used) {
								boolean currentROI = (ctr == viewer.getROIManager().getCurrentROI());
								if (viewer.getROIManager().hasROI(ctr) && roi[ctr].contains(current)) {
									// Multi-slice mode toggles the ROI on every slice; otherwise
									// only on this slice and direction.
									if (viewer.isMultiSliceMode())
									// Multi-slice
									{
										viewer.getROIManager().toggleSelectedState(ctr);
										viewer.recordAction("select", new String[] {
										        viewer.getScriptObjectName() + ".roiData.allROIs",
										        ScriptUtils.convertBoolean(viewer.getROIManager().isSelected(ctr)) },
										        true);
										roiSelectionChanged = true;
										if (currentROI) {
											break;
										}
									} else
									// Single slice
									{
										viewer.getROIManager().toggleSelectedState(ctr, currentSlice, sliceDirection);
										viewer.recordAction("select", new String[] {
										        viewer.getScriptObjectName() + ".roiData.allROIs",
										        ScriptUtils.convertBoolean(viewer.getROIManager().isSelected(ctr)) },
										        true);
										roiSelectionChanged = true;
										if (currentROI) {
											// break because this ROIShape is
											// the current one being drawn.
											break;
										}
									}
								}
							}
						}
						// Selected bounds and handles follow the selection.
						updateSelectedBoundsAndHandles();
					}
					if (clickCount == 2) {
						// A double click that toggled nothing clears the whole selection.
						if (!loiSelectionChanged && !poiSelectionChanged && !roiSelectionChanged && isMainImage && !isZoomMode && !isROIMode) {
							viewer.deselectAll();
							roiSelectionChanged = true;
							viewer.recordAction("selectMenuOption", new String[] { ScriptUtils.convertString("Deselect All") });
							updateSelectedBoundsAndHandles();
						}

					}
				}

				if (isMainImage && isPOIMode && !isGrabMode) {
					// Adds a point at the click in the current ROI color.
					makePOI(current);
				}

				// If nothing else was hit, start a selection rectangle or move the crosshair
				if (!(isZoomMode || rulerShapeChanged || angleShapeChanged || isMetaDown) && 
					(viewer.getZoomFactor() == 1.0) && 
						( (!isMainImage) || (!(isGrabMode || roiSelectionChanged || loiSelectionChanged || poiSelectionChanged || (grabLocation != 0)) && !isROIMode) )) {
					// Reached only at zoom 1.0 when nothing else claimed the press: shift on the
					// main image starts a selection box at the cursor, otherwise the crosshair
					// jumps to the click.
					if (isMainImage && isShiftDown) {
						updateAdjustingSelectionShape();
						// The box starts as 1 by 1 in component pixels and updateSelectionBox
						// stretches it.
						selectionShape = new TransformableShape(new Rectangle(currentCursorX, currentCursorY, 1, 1));
						selectionShapeBounds = selectionShape.getBounds();
						isAdjustingSelectionShape = true;
					} else {
						if (setCrosshairPosition(current.x, current.y)) {
							viewer.updateCrosshairSelection(this);
						}
					}
				}
			}
			updateCursor();
			// Transforms are rebuilt because the zoom may have changed.
			updateTransforms();
			viewer.repaint();
			// Meta presses show toolbox mode 3 when combined with alt, else mode 1.
			if (isMetaDown) {
				if (isZoomMode) {
					toolBox.setSelectionMode(3);
				} else {
					toolBox.setSelectionMode(1);
				}
			}
		} catch (Exception ex) {
			AppLogger.error(ex);
		}
	}

    /**
     * Ends the gesture begun in mousePressed: it may show a context menu, commits ROI, line and
     * point changes to their managers and resets the gesture state.
     */
    @Override
    public void mouseReleased(MouseEvent me) {
        try {
            isZoomMode = false;
            mouseWheelPrimed = 0;
            isPressed = false;
            // Drag and grab state are captured before being cleared, since the rules below still
            // need them.
            boolean wasDragging = isDragging;
            boolean wasGrabMode = isGrabMode;
            isDragging = false;
            isAdjustingRealShape = false;
            isAdjustingSelectionShape = false;
            isGrabMode = false;
            if (viewer == null) {
                return;
            } else if (viewer.isInWorkingState()) {
                return;
            }
            // A drag, or any release in ROI mode, records a script pause for user input.
            if (!isMetaDown && (wasDragging || isROIMode)) {
                viewer.recordAction("pauseScriptForUserInput");
            }
            Point point = me.getPoint();
            boolean separateThreadProcess = false;
            // A meta click without a drag opens context menus for what lies under the cursor: the
            // current ROI, else the first other ROI containing it, plus line and point menus when
            // their handles are hit, and the image menu only if nothing else opened.
            if (!mouseDragged && isMetaDown) {
                int currentROI = viewer.getROIManager().getCurrentROI();
                if (viewer.getROIManager().hasROI(currentROI) && roi[currentROI].contains(current)) {
                    showingContextMenu = true;
                    ROIContextMenu.doPop(viewer, this, currentROI, this, point);
                } else {
                    Vector<Integer> usedROIs = viewer.getROIManager().getUsedIndices();
                    boolean run = true;
                    for (int ctr : usedROIs) {
                        // run keeps the loop from opening a second ROI menu.
                        if (run && ctr != currentROI && viewer.getROIManager().hasROI(ctr) && roi[ctr].contains(current)) {
                            run = false;
                            showingContextMenu = true;
                            ROIContextMenu.doPop(viewer, this, ctr, this, point);
                        }
                    }
                }
                LOIShape proximalLOIHandle = findProximalLOIHandle(false, false);
                if (proximalLOIHandle != null) {
                    showingContextMenu = true;
                    LineContextMenu.doPop(viewer, this, proximalLOIHandle, this, point);
                }
                POI proximalPOIHandle = findProximalPOI(false);
                if (proximalPOIHandle != null) {
                    showingContextMenu = true;
                    PointContextMenu.doPop(viewer, this, proximalPOIHandle, this, point);
                }
                if (!showingContextMenu) {
                    showingContextMenu = true;
                    if (sliceDirection == 0) {
                        // The 4D coordinate puts the click's slice pixels and the slice number on
                        // the axes of this direction, at the current time point.
                        ImageContextMenu.doPop(viewer, this, this, new Coordinate4D(current.x, current.y, currentSlice, viewer.getCurrentTimepoint()), point);
                    } else if (sliceDirection == 1) {
                        ImageContextMenu.doPop(viewer, this, this, new Coordinate4D(current.x, currentSlice, current.y, viewer.getCurrentTimepoint()), point);
                    } else {
                        ImageContextMenu.doPop(viewer, this, this, new Coordinate4D(currentSlice, current.x, current.y, viewer.getCurrentTimepoint()), point);
                    }
                }
            }
            // The edited line's user is told about the change.
            if (editingLOI != null) {
                editingLOI.getUser().shapeChanged(editingLOI);
            }
            // When zoomed in, a plain click that changed nothing else moves the crosshair on
            // release instead, since presses above zoom 1 skip that step.
            if (!isZoomMode && !isPanning && viewer.getZoomFactor() > 1 && !isPOIMode && !shapeAdjusted && !realShapeAdjusted && !roiSelectionChanged && !loiSelectionChanged && !poiSelectionChanged && !wasGrabMode && (!mouseDragged || !isROIMode) && !isROIPolyLineMode && !isROIMagicWandMode && setCrosshairPosition(current.x, current.y)) {
                viewer.updateCrosshairSelection(this);
            }
            // Commits the gesture to the ROI manager, on the main image with ROIs shown and
            // outside magic wand mode.
            if (!isZoomMode && isMainImage && !isROIMagicWandMode && (isROIMode || isAdjusting || isAdjustingPOI || isAdjustingLOI) && viewer.isShowingROI()) {
                if (shapeAdjusted) {
                    // An identity transform means the handle was clicked without moving, so
                    // nothing is stored.
                    if (!shapeTransform.isIdentity()) {
                        if (viewer.isMultiSliceMode()) {
                            // Multi-slice mode hands a clone to propagateSetShape, since
                            // clearShapeTransform resets shapeTransform right after; the final
                            // refresh at the end is then skipped.
                            viewer.getROIManager().propagateSetShape(sliceDirection, (AffineTransform) shapeTransform.clone(), screenTransform, adjustingNum);
                            separateThreadProcess = true;
                        } else {
                            viewer.getROIManager().setShape(currentSlice, sliceDirection, adjustingShape, adjustingNum);
                        }
                    }
                    clearShapeTransform();
                } else if (realShapeAdjusted) {
                    Shape adjustingRealShapeTransformed = null;
                    try {
                        // The rectangle or oval is in component pixels; the inverse of
                        // finalTransform maps it to slice pixels before it is stored.
                        adjustingRealShapeTransformed = finalTransform.createInverse().createTransformedShape(adjustingRealShape.createTransformedShape());
                    } catch (Exception ex) {
                        AppLogger.error(ex);
                    }
                    viewer.getROIManager().setShape(currentSlice, sliceDirection, adjustingRealShapeTransformed, true, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                    updateROIShape();
                } else if (roiCurrentExists && !isROIPolyLineMode) {
                    // A brush stroke is committed with the smart-tool range, the fill flag and
                    // Mango's slice range above and below.
                    viewer.getROIManager().setShape(currentSlice, sliceDirection, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax(), roiFill, mango.getToolSliceRangeAbove(), mango.getToolSliceRangeBelow(), false);
                }
            }
            if (selectionShapeAdjusted) {
                // Selects what lies fully inside the dragged selection box.
                selectAllROIsWithinBounds(selectionShape);
            }
            // A moved line gets an undo copy, then its path is replaced by the transformed shape.
            if (!isZoomMode && isMainImage && shapeLOIAdjusted) {
                viewer.resetAllClipboardsUndo();
                managerLOI.storeUndoCopy();
                managerLOI.updateStateLOIChanged();
                adjustingLOI.setPath(adjustingLOITransformableShape.createTransformedShape().getPathIterator(null));
            }
            if (loiSelectionChanged) {
                managerLOI.notifySelectionChanged();
            }
            // A moved point is stored in its manager, special or normal, and the viewer is told
            // the move stopped.
            if (!isZoomMode && isMainImage && shapePOIAdjusted) {
                if (adjustingPOI.isSpecial()) {
                    managerSpecialPOI.updatePOI(adjustingPOI);
                } else {
                    managerPOI.updatePOI(adjustingPOI);
                }
                shapePOIAdjusted = true;
                viewer.pointChangingStopped(adjustingPOI);
            }
            // Gesture state reset, so the next press starts clean.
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
            isMetaDown = false;
            mouseWheelPrimed = 0;
            isWindowMode = false;
            isPanning = false;
            isPressed = false;
            // The next drag zoom starts from the zoom now in effect.
            viewer.setZoomFactorPrevious(viewer.getZoomFactor());
            // Editing state survives only while connecting a line, so the next press can extend
            // it.
            if (!isConnectingLOI) {
                editingLOI = null;
                editingPoint = null;
                isEditingLOI = false;
            }
            updateCursor();
            // With a syncer type other than 0 all surfaces update, otherwise only this viewer's.
            if (mango.getViewerSyncer().getType() != 0) {
                mango.updateSurfaces();
            } else {
                viewer.updateSurface();
            }
            // Skipped after a multi-slice propagation.
            if (!separateThreadProcess) {
                viewer.updateROISlices();
                updateSelectedBoundsAndHandles();
                viewer.repaint();
            }
            // Toolbox mode returns to 0 unless a special navigation function is primed.
            if (!viewer.isSpecialNavFunctionPrimed()) {
                toolBox.setSelectionMode(0);
            }
            checkToolBoxMouseLabels();
            viewer.updateWindowTitle();
        } catch (Exception ex) {
            // Exceptions are logged, not rethrown.
            AppLogger.error(ex);
        }
    }

    /**
     * In scroll-wheel slice mode each event moves one slice in the wheel's direction, whatever the
     * rotation amount. Otherwise the wheel zooms once primed: rotation adds to mouseWheelPrimed
     * and zoom starts when it already exceeds 5, e.g. on the 7th single-step event, or at once
     * while alt zoom mode is on. Each rotation unit changes zoom by 0.05, negated when the scroll
     * direction is flipped.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent mwe) {
        if (viewer.isScrollwheelSlices()) {
            int diff = (int) Math.signum(mwe.getWheelRotation());
            if (viewer.setMainSliceNumber(viewer.getMainSliceNumber() + diff)) {
                // The toolbox slice changes only if the viewer accepted the new slice.
                viewer.updateToolBoxSlice(sliceDirection, diff);
            }
        } else {
            if (isZoomMode || mouseWheelPrimed > 5) {
                // Once zooming, later wheel events zoom at once until a move, exit or release
                // clears the mode.
                isZoomMode = true;
                viewer.setZoomLocation(currentX, currentY, sliceDirection);
                double zoomFactorCurrent = mwe.getWheelRotation() * 0.05;
                if (viewer.isScrollwheelDirectionFlip()) {
                    zoomFactorCurrent *= -1;
                }
                viewer.setZoomFactor(viewer.getZoomFactorPrevious() + zoomFactorCurrent, true);
                // Stored as the new base so successive wheel steps add up.
                viewer.setZoomFactorPrevious(viewer.getZoomFactor());
                updateTransforms();
                updateROIShape();
                repaint();
                if (!mouseWheelStarted) {
                    // Toolbox mode 2 makes drawShapes show the zoom percentage; the next mouse
                    // move resets it.
                    toolBox.setSelectionMode(2);
                    mouseWheelStarted = true;
                }
            }
            mouseWheelPrimed += Math.abs(mwe.getWheelRotation());
        }
    }
    
    public void needsHistogramUpdate() {
        needUpdateScaledHistogramSlice = true;
    }

    /**
     * Called from the constructor; being final, no override can run there.
     */
    public final void needsImageUpdate() {
        needUpdateScaledSlice = true;
        needUpdateScaledOverlaySlices = true;
        needUpdateScaledHistogramSlice = true;
        needUpdateScaledDicomOverlaySlice = true;
    }

    /**
     * Side views paint only in ortho or wide mode; nothing is painted while the viewer is stopped,
     * not ready or cleared.
     */
    @Override
    public void paintComponent(Graphics g) {
        if (viewer == null) {
            return;
        } else if (!viewer.isOrthoSliceMode() && !viewer.isOrthoWide() && !isMainImage) {
            return;
        } else if (viewer.isStopPainting() || !viewer.isReady()) {
            return;
        }
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        boolean useInterpolation = useInterpolation();
        boolean useRadiological = mango.isRadiologicalMode() && isRadiologicalSensitive();
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        // clear screen
        g2d.setColor(Color.BLACK);
        // Fills the clip with black so areas outside the image stay dark.
        g2d.fill(g2d.getClip());
        // For ARGB volumes the raw slice is drawn without the lookup table by pointing
        // screenSliceFiltered at screenSlice for the base draw.
        BufferedImage tempImage = screenSliceFiltered;
        if (viewer.isARGB()) {
            screenSliceFiltered = screenSlice;
        } else {
            viewer.getBaseScreenVolume().getLookupTableManager().getOp().filter(screenSlice, screenSliceFiltered);
        }
        if (useInterpolation) {
            if (needUpdateScaledSlice) {
                needUpdateScaledSlice = false;
                updateScaledBaseImage();
            }
            g2d.drawImage(screenSliceFilteredScaled, finalTransformImage, this);
        } else if (useRadiological) {
            updateRadiologicalImage(screenSliceFiltered);
            g2d.drawImage(radiologicalFiltered, finalTransform2, this);
        } else {
            g2d.drawImage(screenSliceFiltered, finalTransform, this);
        }
        // Restored so later lookup filtering writes into the real filtered buffer again.
        screenSliceFiltered = tempImage;
        if (useInterpolation) {
            drawOverlays(g2d, true);
        } else {
            drawOverlays(g2d, false);
        }
        if (useHistogram || usePreview) {
            if (useInterpolation) {
                if (needUpdateScaledHistogramSlice) {
                    needUpdateScaledHistogramSlice = false;
                    updateScaledHistogramImage();
                }
                g2d.drawImage(histogramOverlayScaled, finalTransformImage, this);
            } else if (useRadiological) {
                updateRadiologicalImage(histogramOverlay);
                g2d.drawImage(radiologicalFiltered, finalTransform2, this);
            } else {
                g2d.drawImage(histogramOverlay, finalTransform, this);
            }
        }
        if (dicomOverlayData != null) {
            if (useInterpolation) {
                if (needUpdateScaledDicomOverlaySlice) {
                    needUpdateScaledDicomOverlaySlice = false;
                    updateScaledDicomOverlayImage();
                }
                g2d.drawImage(dicomOverlayScaled, finalTransformImage, this);
            } else {
                // Without interpolation the DICOM layer is drawn with finalNoRadioTransform, which
                // carries zoom but not the radiological mirror.
                g2d.drawImage(dicomOverlay, finalNoRadioTransform, this);
            }
        }
        if (pluginOverlays.size() > 0) {
            for (BufferedImage po : pluginOverlays) {
                if (useRadiological) {
                    updateRadiologicalImage(po);
                    g2d.drawImage(radiologicalFiltered, finalTransform2, this);
                } else {
                    g2d.drawImage(po, finalTransform, this);
                }
            }
        }
        // Shapes, labels and crosshairs of the current slice go on top of all image layers.
        drawShapes(g2d, currentSlice);
        // While capturing, each paint renders a fresh frame; the assignment is made under the same
        // lock captureVideo holds while reading it.
        if (isCapturingVideo()) {
            synchronized(this) {
                currentVideoFrame = getVideoImage();
            }
        }
    }
    
    public void removeSliceListener(SliceListener sl) {
        sliceListeners.remove(sl);
    }

    public void setAngleShape(LOIShape angleShape) {
        this.angleShape = angleShape;
    }

    /**
     * Sets the layout rectangle, applies it with rounding (+0.5 then truncate) and recomputes the
     * hit radius for the new width.
     */
    public void setBoundingBox(int x, int y, int w, int h) {
        boundingBox.setRect(x, y, w, h);
        setBounds((int) (boundingBox.getX() + 0.5), (int) (boundingBox.getY() + 0.5), (int) (boundingBox.getWidth() + 0.5), (int) (boundingBox.getHeight() + 0.5));
        calculateScreenTouchRatio();
    }
    
    @Override
    public void setBounds(int x, int y, int w, int h) {
        // Once setInitData has made boundingBox, the layout manager's values are ignored in favor
        // of it, so only setBoundingBox moves or resizes the component.
        if (boundingBox != null) {
            super.setBounds((int) (boundingBox.getX() + 0.5), (int) (boundingBox.getY() + 0.5), (int) (boundingBox.getWidth() + 0.5), (int) (boundingBox.getHeight() + 0.5));
        } else {
            super.setBounds(x, y, w, h);
        }
    }

    public void setCapturingVideo(boolean capturingVideo) {
        this.capturingVideo = capturingVideo;
    }
    
    /**
     * No repaint, no force and no transform update.
     */
    public boolean setCrosshairPosition(int aX, int aY) {
        return setCrosshairPosition(aX, aY, false, false, false);
    }

    /**
     * Returns false only when the position is unchanged and force is off; it returns true for a
     * point outside the slice too, in which case nothing changes. Line ends sit on pixel centers
     * and span the whole slice, e.g. x = 10 gives a vertical line at 10.5 from y = 0 to yDim.
     */
    public boolean setCrosshairPosition(int aX, int aY, boolean repaint, boolean force, boolean updateTransform) {
        if (aX == currentX && aY == currentY && !force) {
            return false;
        } else if (aX < xDim && aX >= 0 && aY < yDim && aY >= 0) {
            currentX = aX;
            currentY = aY;
            horizontalLeft.setLocation(0.0, currentY + 0.5);
            horizontalRight.setLocation(xDim, currentY + 0.5);
            verticalTop.setLocation(currentX + 0.5, 0.0);
            verticalBottom.setLocation(currentX + 0.5, yDim);
            if (updateTransform) {
                updateTransforms();
                updateROIShape();
            }
            if (repaint) {
                repaint();
            }
        }
        return true;
    }

    /**
     * In range, pixels and ROIs are rebuilt only when the slice actually changes but the component
     * repaints either way; out of range returns false.
     */
    public boolean setCurrentSlice(int slice) {
        if (slice < numSlices && slice >= 0) {
            if (currentSlice != slice) {
                currentSlice = slice;
                needsImageUpdate();
                updateScreenSlice();
                updateROIShape();
            }
            repaint();
            return true;
        }
        return false;
    }

    public void setHistogramAlpha(int val) {
        // Moves the 0-255 alpha into the top byte, e.g. 128 becomes 0x80000000, which is ORed into
        // each highlight color.
        histogramAlpha = val << 24;
    }

    public void setHistogramState(boolean on) {
    	useHistogram = on;
    	// The layer is created on first use, along with the bin data.
    	if (useHistogram && histogramOverlay == null) initializeHistogram();
    }
	
	/**
	 * Must be called before painting or mouse handling: stores the geometry, allocates every
	 * buffer, transform and scratch object the other methods reuse, and starts on the middle slice
	 * (40 slices give 20). The base and mixer arrays are taken from their images' rasters so
	 * updateScreenSlice writes straight into them.
	 */
	public void setInitData(Volume volume, ScreenVolume[] overlays, int xDim, int yDim, int longestDim, int numSlices,  double xSize, double ySize, double sliceSize, double longestDimSize, int sliceDirection){
		this.volume=volume;
		this.overlays=overlays;
		crosssectionMarker=new Ellipse2D.Double();
		centroidMarker=new Ellipse2D.Double();
		centroidMarkerOutter=new Ellipse2D.Double();
		horizontalLeft=new Point2D.Double();
		horizontalRight=new Point2D.Double();
		verticalTop=new Point2D.Double();
		verticalBottom=new Point2D.Double();
		tempTransformedPoint=new Point2D.Double();
		current=new Point();
		centroidImage=new Point2D.Double();
		centroidTransformed=new Point2D.Double();
		centroidCoor=new Coordinate();
		centroidCoorType=new Coordinate();
		adjustingShapeGrabPoint=new Point();
		handle=new Ellipse2D.Double();
		allSelectedBoundsPath=new GeneralPath();
		adjustingRealShapeStartPoint=new Point();
		selectionShapeStartPoint=new Point();
		checkBoundsPoint=new Point();
		adjustingLOIShapeGrabPoint=new Point();
		crosssectionPoint=new Point2D.Double();
    	// Handle arrays for 8 ROI colors.
    	updateROIMaxColors(8);
		polyLineLast=new Point();
		tempPOIPoint=new Point();
		
		this.xDim=xDim;
		this.yDim=yDim;
		this.longestDim=longestDim;
		this.numSlices=numSlices;
		this.xSize=xSize;
		this.ySize=ySize;
		this.sliceSize=sliceSize;
		this.longestDimSize=longestDimSize;
		currentSlice=numSlices / 2;
		this.sliceDirection=sliceDirection;
		showCrosshairs=true;
		screenSlice=new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		screenSliceFiltered=new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		// Double-size buffer for retina displays.
		screenSliceFilteredRetina=new BufferedImage(xDim * 2, yDim * 2, BufferedImage.TYPE_INT_ARGB);
		screenTransform=new AffineTransform();
		screenTransformNoScale=new AffineTransform();
		// Mirror across the slice width: x maps to xDim - x, e.g. 0 to 256 and 256 to 0 for xDim
		// 256.
		radiologicalTransform=new AffineTransform(-1, 0, 0, 1, xDim, 0);
		finalTransform=new AffineTransform();
		finalNoRadioTransform=new AffineTransform();
		finalTransformNoScale=new AffineTransform();
		finalTransformRetina=new AffineTransform();
		scaleTransform=new AffineTransform();
		scaleFinalTransform=new AffineTransform();
		scaleFileNoRadioTransform=new AffineTransform();
		scaleFinalTransformRetina=new AffineTransform();
		scaleFinalNoRadioTransformRetina=new AffineTransform();
		shapeTransform=new AffineTransform();
    	zoomTransform=new AffineTransform();
    	zoomTransformImage=new AffineTransform();
    	polyLineScreenTransform=new AffineTransform();
		// A longestDim square until setBoundingBox sets the real layout rectangle.
		boundingBox=new Rectangle(longestDim, longestDim);
		rgbData=((DataBufferInt)screenSlice.getRaster().getDataBuffer()).getData();
		overlayScreenSlice=new BufferedImage[8];
		overlayScreenSliceFiltered=new BufferedImage[8];
		overlayScreenSliceFilteredScaled=new BufferedImage[8];
		hasOverlay=new boolean[8];
		overlayRGBData=new int[8][];
		overlayMixer=new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		overlayMixerData=((DataBufferInt)overlayMixer.getRaster().getDataBuffer()).getData();
		orientL=new Point();
		orientR=new Point();
		orientA=new Point();
		orientP=new Point();
		calcLabel=new Point();
	}
	
	/**
	 * Only the first manager is kept; aManagerA and aManagerB are not stored.
	 */
	public void setLOIManager(LOIManager managerLOI, LOIManager aManagerA, LOIManager aManagerB){
		this.managerLOI=managerLOI;
	}
		
	public void setLOISpecialManager(LOISpecialManager aManager){
		this.managerSpecialLOI=aManager;
	}

	/**
	 * Only mainImage is used.
	 */
	public void setMainImageState(boolean mainImage, boolean lowerLeft, boolean lowerRight){
		isMainImage=mainImage;
	}
	
	public void setPOIManager(POIManager managerPOI, POISpecialManager special){
		this.managerPOI=managerPOI;
		managerSpecialPOI=special;
	}
	
	/**
	 * Stores the preview box in slice pixels. An end past the slice or a start below 0 makes
	 * updateScreenSlice paint the box's 3 pixels at that slice edge white.
	 */
	public void setPreviewPosition(int xStart, int xEnd, int yStart, int yEnd, double sliceSize){
        previewStartX = xStart;
        previewEndX = xEnd;
        previewStartY = yStart;
        previewEndY = yEnd;
        
        previewOutOfBoundsMaxX = xEnd > xDim;
        previewOutOfBoundsMaxY = yEnd > yDim;
        previewOutOfBoundsMinX = xStart < 0;
        previewOutOfBoundsMinY = yStart < 0;
        
        // Spacing of the colored preview stripes in mm.
        previewSliceSize = sliceSize;
	}
	
	public void setROIState(boolean exists, boolean currentExists){
		roiExists=exists;
		roiCurrentExists=currentExists;
	}
	
	public void setRulerShape(LOIShape rulerShape){
		this.rulerShape=rulerShape;
	}

	public void setShowCrosshairs(boolean crosshairs){
		showCrosshairs=crosshairs;
	    repaint();
	}
	
	public void setShowCrosssectionMarker(boolean crosssection){
		showCrosssectionMarker=crosssection;
	}
	
	public void setShowHistogram(boolean histogram){
		showHistogram=histogram;
	}
	
	public void setShowLineAngle(boolean angle){
		showLineAngle=angle;
	}
	
	public void setShowLineLength(boolean length){
		showLineLength=length;
	}
		
	public void setShowLinesGuide(boolean linesGuide){
		//intentionally does nothing;
	}
	
	public void setShowOrientation(boolean orientation){
		showOrientation=orientation;
	}
	
	public void setShowPreview(boolean preview){
		usePreview=preview;

		// Turning the preview on creates the shared histogram layer if needed; turning it off
		// blanks an existing one.
		if (preview && histogramOverlay == null) initializeHistogram();
		else if (!preview && histogramOverlay != null) clearHistogram();
	}
	
	/**
	 * Takes the surface texture and refills it from the current slice. The texture may be wider
	 * than the slice, so its rows are addressed with its own width; shrinkWrapper is scratch space
	 * for the shrink-wrap pass.
	 */
	public void setTextureImage(BufferedImage textureImage){
		shrinkWrapper=new int[xDim * yDim];
		this.textureImage=textureImage;
		textureXdim=textureImage.getWidth();
		textureData=((DataBufferInt)this.textureImage.getRaster().getDataBuffer()).getData();
		updateScreenSlice();
	}
	
	/**
	 * Applies a new screen scale and offset. The last polyline point is converted to slice pixels
	 * with the old transform and back with the new one, so it stays on the same voxel, and the
	 * path in progress is rescaled by the scale ratio. Cached scaled images are dropped and the
	 * slice rebuilt, since their size depends on the scale.
	 */
	public void setTransform(double m11, double m12, double m21, double m22, double dx, double dy){
		if(polyLineLast!=null){
			try {
				//rewind to orig screen coordinates then apply new screen transform to keep at same location;
				AffineTransform temp=screenTransform.createInverse();
				temp.transform(polyLineLast, tempTransformedPoint);
			} catch (Exception e) {
				AppLogger.warn(e);
			}
		}
		if(isUpdatingPolyLine) updatePolyLinePath(screenTransform.getScaleX(), m11, screenTransform.getScaleY(), m22);
		screenTransform.setTransform(m11, m12, m21, m22, dx, dy);
		screenTransformNoScale.setTransform(1, 0, 0, 1, dx, dy);
		scaleTransform.setToScale(m11, m22);
		// Orientation letters depend on the screen transform.
		updateLabelPositions();
		updateTransforms();
		if(polyLineLast!=null){
			screenTransform.transform(tempTransformedPoint, polyLineLast);
		}
		clearScaledImages();
        needsImageUpdate();
		updateScreenSlice();
		repaint();
	}
	
	@Override
	public synchronized void startVideoCapture(int fps, VideoCaptureListener videoCaptureListener){
		// Fresh frame list, capture flag on, a repaint so a first frame exists, then the timer.
		this.videoCaptureListener=videoCaptureListener;
		videoCaptureFps=fps;
		videoFrames=new Vector<BufferedImage>();
		setCapturingVideo(true);
		repaint();
		startVideoCaptureTimer();
	}
	
	/**
	 * With scale the point is in mm and is divided by the voxel sizes, e.g. (45, 30) mm with 0.9
	 * by 1.5 mm voxels becomes (50, 20) pixels; the marker is drawn only when direction matches
	 * this slice's.
	 */
	public void updateCrosssectionMarker(Point2D point, boolean scale, int direction){
		crosssectionDirection=direction;
		
		if(scale)crosssectionPoint.setLocation(point.getX()/xSize,point.getY()/ySize);
		else crosssectionPoint.setLocation(point.getX(),point.getY());
	}
	
	/**
	 * Picks the cursor in priority order: outside the component or inactive viewer, magic wand,
	 * brush, polyline drawing, shape drawing, an active drag, ROI handles, then selected shapes or
	 * measurement tools, else the crosshair cursor. setCursor runs only when the stored code
	 * differs, except during a drag. Side views always keep the custom crosshair cursor.
	 */
	public void updateCursor(){
		if(viewer==null) return;
		
		//if not main image, never change the cursor, just make sure it is a custom one;
		if(!isMainImage) {
			if(currentCursorType!=2){
				setCursor(CUSTOM_CURSOR);
				currentCursorType=2;
			}
		}else{
			int proximalHandleType=findProximalHandle();
			boolean isNearHandle=proximalHandleType!=0;

    		//check measurements too, so they can be selected and moved;
    		boolean isNearROIMeasureTool=findProximalMeasurementLOIHandle()!=null;
			
			//checks if cursor is within currently selected POIs, LOIs and ROIs;
			boolean isOverVectorROIOrSelectedROIBoundingBox=allSelectedBoundsPath.contains(currentCursorX, currentCursorY) || findProximalLOIHandle(true, false)!=null || findProximalPOI(true)!=null || findProximalSpecialPOI()!=null;
			
			//if mouse not in component, set to default cursor;
			if(!containsMouse || !mango.isCurrentActiveViewer(viewer)){
				if(currentCursorType!=1){
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					currentCursorType=1;
				}
			//in magic mode;
			}else if(viewer.isROIMagicWandMode()){
				if(currentCursorType!=1024){
					setCursor(CUSTOM_CURSOR_MAGIC_WAND);
					currentCursorType=1024;
				}
			//in ROI tool mode;
			}else if(viewer.isROIToolMode()){
				if(currentCursorType!=0){
					setCursor(CUSTOM_CURSOR_EMPTY);
					currentCursorType=0;
				}
			//drawing ROI polyline;
			}else if(isUpdatingPolyLine && (viewer.isROIPolyLineMode() || viewer.isLOIMode())){
				if(currentCursorType!=0){
					setCursor(CUSTOM_CURSOR_EMPTY);
					currentCursorType=0;
				}
			//drawing real ROI;
			}else if(isAdjustingRealShape && viewer.isROIRealShapeMode()){
				if(currentCursorType!=0){
					setCursor(CUSTOM_CURSOR_EMPTY);
					currentCursorType=0;
				}
			//dragging with button pressed;
			}else if(isDragging){
				// During a drag the cursor chosen before it is restored from its code.
				if(draggingCursorType==2) setCursor(CUSTOM_CURSOR);
				else if(draggingCursorType==20) setCursor(CUSTOM_CURSOR_HAND_CLOSED);
				else if(draggingCursorType==96) setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
				else if(draggingCursorType==160) setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
				else if(draggingCursorType==544) setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
				else if(draggingCursorType==288) setCursor(CUSTOM_CURSOR_RESIZE_NESW);
				currentCursorType=draggingCursorType;
			//near vector ROI handle, need to select;
			}else if(!viewer.isROIMode() && isNearHandle){
				//only change if not already showing a resize cursor;
				if((currentCursorType & 0x20) == 0){
					// A code with 0x20 set is a resize cursor, so a resize cursor already showing
					// isn't replaced while hovering handles. Handles map to cursors: 1 and 4
					// vertical, 2 and 8 horizontal, 3 and 12 NE-SW, 6 and 9 NW-SE.
					if(proximalHandleType==1) {
						setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
						currentCursorType=96;	
					}else if(proximalHandleType==3) {
						setCursor(CUSTOM_CURSOR_RESIZE_NESW);
						currentCursorType=288;	
					}else if(proximalHandleType==2) {
						setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
						currentCursorType=160;	
					}else if(proximalHandleType==6) {
						setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
						currentCursorType=544;	
					}else if(proximalHandleType==4) {
						setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
						currentCursorType=96;
					}else if(proximalHandleType==12) {
						setCursor(CUSTOM_CURSOR_RESIZE_NESW);
						currentCursorType=288;
					}else if(proximalHandleType==8) {
						setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
						currentCursorType=160;
					}else if(proximalHandleType==9){
						setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
						currentCursorType=544;
					}
				}
			//over vector ROI, but not yet selected, or near ROI measure tool
			}else if(!viewer.isROIMode() && (isOverVectorROIOrSelectedROIBoundingBox || isNearROIMeasureTool)){
				//not in grab mode AND
				// (not near ROI measure tool OR user is not pressing the mouse)
				if(isGrabMode==false && (!isNearROIMeasureTool || !isPressed)){
					// Closed hand while grabbing, or while pressing on a measurement tool; open
					// hand otherwise.
					if(currentCursorType!=12){
						setCursor(CUSTOM_CURSOR_HAND_OPEN);
						currentCursorType=12;
					}
				}else {
					if(currentCursorType!=20){
						setCursor(CUSTOM_CURSOR_HAND_CLOSED);
						currentCursorType=20;
					}
				}
			//everything else;
			}else{
				if(currentCursorType!=2){
					setCursor(CUSTOM_CURSOR);
					currentCursorType=2;
				}
			}
		}
	}

	/**
	 * Composes the drawing transforms. AffineTransform.concatenate applies the added transform to
	 * points first, so finalTransform maps a slice pixel through zoom, then the radiological
	 * mirror, then the screen transform. finalTransform2 pairs the screen transform with
	 * zoomTransform2 for images already flipped by updateRadiologicalImage, and
	 * finalNoRadioTransform skips the mirror. The Image, scale and Retina variants are the same
	 * chain for the pre-scaled cached images.
	 */
	public void updateFinalTransform() {

		finalTransform.setTransform(screenTransform);
		finalNoRadioTransform.setTransform(screenTransform);
		finalTransform2.setTransform(screenTransform);
		finalTransformNoScale.setTransform(screenTransformNoScale);
		scaleFinalTransform.setTransform(scaleTransform);
		scaleFileNoRadioTransform.setTransform(scaleTransform);

		if (mango.isRadiologicalMode() && isRadiologicalSensitive()) {
			radiologicalTransform.setTransform(-1, 0, 0, 1, xDim, 0);
			finalTransform.concatenate(radiologicalTransform);
			// With retina and interpolation the scaled chain doubles coordinates before this
			// mirror, so it mirrors across 2 * xDim.
			radiologicalTransform.setTransform(-1, 0, 0, 1, viewer.isRetinaDisplay() && useInterpolation() ? xDim * 2 : xDim, 0);
			scaleFinalTransform.concatenate(radiologicalTransform);
		}

		finalTransform.concatenate(zoomTransform);
		finalNoRadioTransform.concatenate(zoomTransform);
		finalTransform2.concatenate(zoomTransform2);
		finalTransformNoScale.concatenate(zoomTransformImage);
		scaleFinalTransformRetina.setTransform(scaleFinalTransform);
		scaleFinalTransformRetina.concatenate(ScreenSlice.RETINA_XFORM);
		scaleFinalNoRadioTransformRetina.setTransform(scaleFileNoRadioTransform);
		scaleFinalNoRadioTransformRetina.concatenate(ScreenSlice.RETINA_XFORM);
		finalTransformRetina.setTransform(finalTransformNoScale);
		finalTransformRetina.concatenate(ScreenSlice.RETINA_INVERSE_XFORM);
		// Retina displays draw the doubled cached images with the half-scale transform.
		if (viewer.isRetinaDisplay()) {
			finalTransformImage = finalTransformRetina;
			scaleFinalTransformImage = scaleFinalTransformRetina;
			scaleFinalNoRadioTransformImage = scaleFinalNoRadioTransformRetina;
		} else {
			finalTransformImage = finalTransformNoScale;
			scaleFinalTransformImage = scaleFinalTransform;
			scaleFinalNoRadioTransformImage = scaleFileNoRadioTransform;
		}
	}

	/**
	 * Copies bin bounds and per-ROI selected bins from the histogram panel; updateScreenSlice
	 * reads these when it colors the histogram layer.
	 */
	public void updateHistogram() {

		HistogramPanel hist = viewer.getHistogram();

		histogramMins = hist.getBinMins();
		histogramMaxs = hist.getBinMaxs();
		histogramFirsts = hist.getSelectedFirsts();
		histogramSeconds = hist.getSelectedSeconds();
	}

	/**
	 * Places the orientation letters at the edges of a square of longestDim * longestDimSize mm
	 * centered on the slice, converted back to slice pixels. E.g. xDim 200 at 1 mm with a 256 mm
	 * longest side puts L at x = round((200 - 256) / 2) = -28 and R at 200 + 28 = 228, both at mid
	 * height. They are then mapped to component pixels and nudged so the text sits inside.
	 */
	public void updateLabelPositions() {

		orientL.setLocation(Math.round((xDim * xSize - longestDim * longestDimSize) / 2 / xSize), yDim / 2 + 1);
		orientR.setLocation(Math.round(xDim + (longestDim * longestDimSize - xDim * xSize) / 2 / xSize), yDim / 2 + 1);
		orientA.setLocation(xDim / 2 + 1, Math.round((yDim * ySize - longestDim * longestDimSize) / 2 / ySize));
		orientP.setLocation(xDim / 2 + 1, Math.round(yDim + (longestDim * longestDimSize - yDim * ySize) / 2 / ySize));

		screenTransform.transform(orientL, orientL);
		screenTransform.transform(orientR, orientR);
		screenTransform.transform(orientA, orientA);
		screenTransform.transform(orientP, orientP);

		orientL.setLocation(orientL.x + 8, orientL.y + 4);
		orientR.setLocation(orientR.x - 16, orientR.y + 4);
		orientA.setLocation(orientA.x - 4, orientA.y + 16);
		orientP.setLocation(orientP.x - 4, orientP.y - 8);

		// Radiological mode mirrors x, so L and R swap.
		if (mango.isRadiologicalMode() && isRadiologicalSensitive()) {
			Point temp = orientL;
			orientL = orientR;
			orientR = temp;
		}
	}

	/**
	 * Marks which of the 8 slots hold an overlay and creates the raw and filtered images for a
	 * slot the first time it is used. Buffers of a slot that becomes empty are kept.
	 */
	public void updateOverlays() {

		for (int ctr = 0; ctr < 8; ctr++) {

			if (overlays[ctr] != null) {
				if (overlayScreenSlice[ctr] == null) {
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

	/**
	 * Reallocates the per-ROI handle arrays only when the color count changes; every entry is
	 * filled so handle code never meets a null element.
	 */
	public void updateROIMaxColors(int newMaxColors) {

		if (newMaxColors != maxColors) {
			maxColors = newMaxColors;

			selectedHasBounds = new boolean[newMaxColors];

			northHandle = new Point[maxColors];
			northEastHandle = new Point[maxColors];
			eastHandle = new Point[maxColors];
			southEastHandle = new Point[maxColors];
			southHandle = new Point[maxColors];
			southWestHandle = new Point[maxColors];
			westHandle = new Point[maxColors];
			northWestHandle = new Point[maxColors];
			bounds = new Rectangle[maxColors];

			handlesPath = new GeneralPath[maxColors];

			for (int ctr = 0; ctr < maxColors; ctr++) {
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
		}
	}

	/**
	 * Updates the shape of the ROI.
	 */
	public void updateROIShape() {
		// Uses finalTransform.
		updateROIShape(currentSlice, null);
	}

	public void updateScreenSlice() {
		// Rebuilds the current slice including the surface texture.
		updateScreenSlice(currentSlice, true);
	}

	/**
	 * Updates the image of the current slice.
	 * 
	 * @param updateTexture whether the texture is updated as well
	 */
	public void updateScreenSlice(boolean updateTexture) {
		updateScreenSlice(currentSlice, null, updateTexture);
	}

    /**
     * Recomputes every pixel of slice updateSlice in one pass and writes the results straight into
     * the image buffers: grey values into rgbData, the surface texture, the DICOM layer, the
     * histogram or preview highlight, and the ROI statistics sums. A second pass per visible
     * overlay fills its grey/alpha buffer or, for logical overlays, the mixer. xform, when given,
     * resamples the volume through that transform. Listeners are notified first and the texture
     * gets its lookup table, shrink wrap and overlays last.
     */
    public void updateScreenSlice(int updateSlice, ImageTransform xform, boolean updateTexture) {
        if (viewer == null) return;

        if (initializedSliceListeners) {
            notifyAllSliceListeners();
        }

        // Display window: values at or below black become opaque black, above white opaque white;
        // screenRatio scales the range in between.
        double surfaceThreshold = viewer.getSurfaceThreshold();
        double screenImageRatio = viewer.getScreenRatio();
        double screenImageBlack = viewer.getScreenSliceMin();
        double screenImageWhite = viewer.getScreenSliceMax();


        // Cache conditionals
        boolean usingTransform = viewer.getScreenVolume().isUsingTransform();
        Coordinate origin = viewer.getOrigin();
        Vector<Integer> usedROIIndicesHistogram = viewer.getHistogram().getUsedIndices(true);
        boolean doSurfaceShrinkWrap = viewer.doSurfaceCutPlaneShrinkWrap();
        boolean drawDicomOverlay = viewer.isShowingDicomOverlay();
        boolean hasCurrentROI = viewer.getROIManager().hasROI(viewer.getRoiColor());
        boolean hasOverlays = viewer.hasOverlays();
        // Histogram overlay code 0 means the base volume; n > 0 means overlay slot n - 1.
        boolean isHistogramOverlaySelected = (viewer.getHistogramOverlayCode() > 0);
        boolean isHistogramUsingROI = viewer.isHistogramUsingROI();
        boolean isRGB = viewer.isRGB();
        boolean isARGB = viewer.isARGB();
        boolean isShowingStats = viewer.isShowingROIStats();
        boolean isWorldMode = toolBox.isWorldMode();
        int histogramOverlayIndex = viewer.getHistogramOverlayCode() - 1;

        int offsetY;
        int textureOffsetY;
        int offset;
        int textureOffset;

        int tempRGB = 0;
        double tempTexture = 0;
        double temp = 0;
        int ctrX;
        int ctrY;
        int ctrH;

        boolean hasROIs = viewer.getROIManager().hasROI();
        boolean hasSelectedROIs = viewer.getROIManager().hasSelected();
        boolean isNegative = viewer.getBaseScreenVolume().isNegative();

        LogicalAnalysisTool logicalManager = viewer.getLogicalManager();

        // Reset the centroid calculation stats
        centroidSumOfSquares = (centroidCount = calcSum = centroidSumABS = (int)(centroidYSum = centroidXSum = 0));

        // If DICOM Overlay drawing then retrieve correct DICOM overlay slice
        short[] dicomOverlayMask = null;

        // The DICOM annotation mask exists only in the volume's native slice direction and is
        // looked up for the viewer's native slice and time point.
        if (drawDicomOverlay) {
            if ((viewer.getNativeSliceDirection() == sliceDirection)) {
                int timepoint = viewer.getCurrentTimepoint();
                int slice = viewer.getCurrentSliceNativeOrder();
                dicomOverlayMask = volume.getSliceAnnotation(slice, timepoint);
            }
        }

        boolean drawDicomOverlayMask = CollectionUtilities.isNotEmpty(dicomOverlayMask);

        // The DICOM layer image is created the first time a non-empty mask appears.
        if (drawDicomOverlayMask && (dicomOverlay == null)) {
            initializeDicomOverlay();
        }

        // Update RGB and Texture image(s)
        for (ctrY = 0; ctrY < yDim; ctrY++) {
            // Rows are xDim wide in the slice buffers but textureXdim wide in the texture.
            offsetY = xDim * ctrY;
            textureOffsetY = textureXdim * ctrY;

            for (ctrX = 0; ctrX < xDim; ctrX++) {
                offset = offsetY + ctrX;
                textureOffset = textureOffsetY + ctrX;

                // RGB volumes give packed color ints per voxel rather than intensities.
                if (isRGB) {
                    if (sliceDirection == 0) {
                        tempRGB = (int) volume.getNativeIntegerValueAtIndex(ctrX, ctrY, updateSlice, volume.getCurrentTimepoint());
                    } else if (sliceDirection == 1) {
                        tempRGB = (int) volume.getNativeIntegerValueAtIndex(ctrX, updateSlice, ctrY, volume.getCurrentTimepoint());
                    } else {
                        tempRGB = (int) volume.getNativeIntegerValueAtIndex(updateSlice, ctrX, ctrY, volume.getCurrentTimepoint());
                    }
                } else {
                    // World mode samples by mm coordinate relative to the origin, with y and z
                    // running opposite to the pixel index; e.g. in direction 0 pixel x = 100 with
                    // origin 128 and 1 mm voxels samples at -28 mm.
                    if (isWorldMode) {
                        if (sliceDirection == 0) {
                            temp = volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - ctrY) * ySize, (origin.zInt - updateSlice) * sliceSize, usingTransform);
                        } else if (sliceDirection == 1) {
                            temp = volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - updateSlice) * sliceSize, (origin.zInt - ctrY) * ySize, usingTransform);
                        } else if (sliceDirection == 2) {
                            temp = volume.getVoxelValueAtCoordinate((updateSlice - origin.xInt) * sliceSize, (origin.yInt - ctrX) * xSize, (origin.zInt - ctrY) * ySize, usingTransform);
                        }
                    } else {
                        // With an explicit xform the sample is taken at the current time point
                        // through it; otherwise the volume's own transform flag decides.
                        if (xform != null) {
                            if (sliceDirection == 0) {
                                temp = volume.getVoxelValueAtIndex(ctrX, ctrY, updateSlice, volume.getCurrentTimepoint(), xform);
                            } else if (sliceDirection == 1) {
                                temp = volume.getVoxelValueAtIndex(ctrX, updateSlice, ctrY, volume.getCurrentTimepoint(), xform);
                            } else {
                                temp = volume.getVoxelValueAtIndex(updateSlice, ctrX, ctrY, volume.getCurrentTimepoint(), xform);
                            }
                        } else {
                            if (sliceDirection == 0) {
                                temp = volume.getVoxelValueAtIndex(ctrX, ctrY, updateSlice, usingTransform);
                            } else if (sliceDirection == 1) {
                                temp = volume.getVoxelValueAtIndex(ctrX, updateSlice, ctrY, usingTransform);
                            } else {
                                temp = volume.getVoxelValueAtIndex(updateSlice, ctrX, ctrY, usingTransform);
                            }
                        }
                    }
                }

                //Update Centroid-------------------------------------------------------
                boolean isInsideMask = true;

                // Statistics cover pixels inside the current ROI color, or all pixels when no
                // current ROI exists.
                if (isShowingStats) {
                    if (hasCurrentROI) {
                        if (sliceDirection == 0) {
                            isInsideMask = viewer.getROIManager().isInside(ctrX, ctrY, updateSlice, viewer.getRoiColor());
                        } else if (sliceDirection == 1) {
                            isInsideMask = viewer.getROIManager().isInside(ctrX, updateSlice, ctrY, viewer.getRoiColor());
                        } else {
                            isInsideMask = viewer.getROIManager().isInside(updateSlice, ctrX, ctrY, viewer.getRoiColor());
                        }
                    } else {
                        isInsideMask = !hasCurrentROI;
                    }

                    if (isInsideMask) {
                        // Centroid sums weight by absolute value; calcSum and the sum of squares
                        // use the signed value for the mean and SD.
                        double tempABS = Math.abs(temp);
                        centroidXSum += tempABS * ctrX;
                        centroidYSum += tempABS * ctrY;
                        calcSum += temp;
                        centroidSumABS += tempABS;
                        centroidCount++;
                        centroidSumOfSquares += temp * temp;
                    }
                }
                //----------------------------------------------------------------------

                // Surface Viewer mode
                if (isWorldMode && !usingTransform) {
                    // In world mode without a transform the texture is sampled by index, apart
                    // from the mm-based display value.
                    if (xform != null) {
                        if (sliceDirection == 0) {
                            tempTexture = volume.getVoxelValueAtIndex(ctrX, ctrY, updateSlice, volume.getCurrentTimepoint(), xform);
                        } else if (sliceDirection == 1) {
                            tempTexture = volume.getVoxelValueAtIndex(ctrX, updateSlice, ctrY, volume.getCurrentTimepoint(), xform);
                        } else {
                            tempTexture = volume.getVoxelValueAtIndex(updateSlice, ctrX, ctrY, volume.getCurrentTimepoint(), xform);
                        }
                    } else {
                        if (sliceDirection == 0) {
                            tempTexture = volume.getVoxelValueAtIndex(ctrX, ctrY, updateSlice, false);
                        } else if (sliceDirection == 1) {
                            tempTexture = volume.getVoxelValueAtIndex(ctrX, updateSlice, ctrY, false);
                        } else {
                            tempTexture = volume.getVoxelValueAtIndex(updateSlice, ctrX, ctrY, false);
                        }
                    }
                }

                //Update the rgbData image--------------------------------------------------------
                if (isARGB) {
                    // ARGB values are copied as they are, RGB get full alpha, and intensities use
                    // the display window, reversed for negative volumes. E.g. black 0, ratio
                    // 0.255, value 500: (int)(500 * 0.255 + 0.5) = 128, written as 0xFF808080.
                    rgbData[offset] = tempRGB;
                } else if (isRGB) {
                    rgbData[offset] = tempRGB | 0xFF000000;
                } else if (((!isNegative) && (temp <= screenImageBlack)) || (isNegative && (temp >= screenImageBlack))) {
                    rgbData[offset] = 0xFF000000;
                } else if (((!isNegative) && (temp > screenImageWhite)) || (isNegative && (temp < screenImageWhite))) {
                    rgbData[offset] = 0xFFFFFFFF;
                } else {
                    // downcasting to int rounds towards 0
                    // + 0.5 rounds up when converted to double and cast to int
                    int num = ((int) ((temp - screenImageBlack) * screenImageRatio + 0.5));
                    rgbData[offset] = num | (num << 8) | (num << 16) | 0xFF000000;
                }
                //--------------------------------------------------------------------------------

                //Update the textureData image----------------------------------------------------
                if (updateTexture) {
                    // The texture uses the same mapping plus, with shrink wrap on, black for
                    // values at or below the surface threshold.
                    if (isWorldMode && !usingTransform) {
                        if (textureData != null) {
                            if (((!isNegative) && ((doSurfaceShrinkWrap && (tempTexture <= surfaceThreshold)) || (tempTexture <= screenImageBlack))) || (isNegative && ((tempTexture >= surfaceThreshold) || (tempTexture >= screenImageBlack)))) {
                                textureData[textureOffset] = 0xFF000000;
                            } else if (((!isNegative) && (tempTexture > screenImageWhite)) || (isNegative && (tempTexture < screenImageWhite))) {
                                textureData[textureOffset] = 0xFFFFFFFF;
                            } else {
                                // + 0.5 rounds up when converted to double and cast to int
                                int num = ((int) ((tempTexture - screenImageBlack) * screenImageRatio + 0.5));
                                textureData[textureOffset] = num | (num << 8) | (num << 16) | 0xFF000000;
                            }
                        }
                    } else {
                        if (textureData != null) {
                            if (((!isNegative) && ((doSurfaceShrinkWrap && (temp <= surfaceThreshold)) || (temp <= screenImageBlack))) || (isNegative && ((temp >= surfaceThreshold) || (temp >= screenImageBlack)))) {
                                textureData[textureOffset] = 0xFF000000;
                            } else if (((!isNegative) && (temp > screenImageWhite)) || (isNegative && (temp < screenImageWhite))) {
                                textureData[textureOffset] = 0xFFFFFFFF;
                            } else {
                                // + 0.5 rounds up when converted to double and cast to int
                                int num = ((int) ((temp - screenImageBlack) * screenImageRatio + 0.5));
                                textureData[textureOffset] = num | (num << 8) | (num << 16) | 0xFF000000;
                            }
                        }
                    }
                }
                //--------------------------------------------------------------------------------

                // Update DICOM overlay if relevant
                if (drawDicomOverlayMask) {
                    // Nonzero mask values are drawn opaque in the ROI color chosen by their
                    // highest set bit; zero is transparent.
                    if (dicomOverlayMask[offset] != 0) {
                        dicomOverlayData[offset] = (ROIColor.getColor(BitUtilities.findHighestOneBitIndex(dicomOverlayMask[offset])).getRGB() & 0xFFFFFF) | 0xFF000000;
                    } else {
                        dicomOverlayData[offset] = 0;
                    }
                } else if (dicomOverlayData != null) {
                    // Without a mask an existing DICOM layer is cleared pixel by pixel.
                    dicomOverlayData[offset] = 0;
                }

                //Update the histogram data image-------------------------------------------------
                if (useHistogram == true &&
                        showHistogram == true &&
                        isHistogramOverlaySelected == false &&
                        usePreview == false) {

                    // Base-volume histogram highlighting, when the histogram is shown and no
                    // overlay or preview owns the layer. A pixel in range for a ROI color's
                    // selected bins gets that color with histogramAlpha; the first matching color
                    // wins and unmatched pixels are transparent.
                    boolean added = false;

                    // With the histogram limited to ROIs and ROIs present, only pixels inside the
                    // selected ROIs, or inside any ROI when none is selected, qualify.
                    boolean insideROI = !isHistogramUsingROI || !hasROIs;

                    if (!insideROI) {
                        if (hasSelectedROIs) {
                            if (sliceDirection == 0) {
                                insideROI = viewer.getROIManager().isInsideSelected(ctrX, ctrY, updateSlice);
                            } else if (sliceDirection == 1) {
                                insideROI = viewer.getROIManager().isInsideSelected(ctrX, updateSlice, ctrY);
                            } else {
                                insideROI = viewer.getROIManager().isInsideSelected(updateSlice, ctrX, ctrY);
                            }
                        } else {
                            if (sliceDirection == 0) {
                                insideROI = viewer.getROIManager().isInside(ctrX, ctrY, updateSlice);
                            } else if (sliceDirection == 1) {
                                insideROI = viewer.getROIManager().isInside(ctrX, updateSlice, ctrY);
                            } else {
                                insideROI = viewer.getROIManager().isInside(updateSlice, ctrX, ctrY);
                            }
                        }
                    }

                    if (insideROI) {
                        Iterator<Integer> it = usedROIIndicesHistogram.iterator();
                        while (it.hasNext()) {
                            ctrH = it.next();
                            // Both bins set: the range runs from the lower bin's minimum to the
                            // higher bin's maximum, in either click order, maximum excluded; e.g.
                            // bins 3 and 7 match values in [mins[3], maxs[7]). Only the first bin
                            // set: that single bin.
                            if (histogramFirsts[ctrH] != -1 && histogramSeconds[ctrH] != -1) {
                                if (histogramSeconds[ctrH] > histogramFirsts[ctrH]) {
                                    if (temp >= histogramMins[histogramFirsts[ctrH]] &&
                                            temp < histogramMaxs[histogramSeconds[ctrH]]) {
                                        added = true;
                                        histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) |
                                                histogramAlpha;
                                    }
                                } else {
                                    if (temp >= histogramMins[histogramSeconds[ctrH]] &&
                                            temp < histogramMaxs[histogramFirsts[ctrH]]) {
                                        added = true;
                                        histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) |
                                                histogramAlpha;
                                    }
                                }
                            } else if (histogramFirsts[ctrH] != -1) {
                                if ((temp >= histogramMins[histogramFirsts[ctrH]]) && (temp < histogramMaxs[histogramFirsts[ctrH]])) {
                                    added = true;
                                    histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) | histogramAlpha;
                                }
                            }
                            if (added) {
                                break;
                            }
                        }
                    }
                    if (!added) {
                        histogramData[offset] = 0;
                    }
                }
                //--------------------------------------------------------------------------------


                //Update the preview data image-----------------------------------------------------
                if (usePreview) {
                    // Preview stripes inside the box: the distance from the box start in mm
                    // divided by the preview spacing, mod 3, picks red, green or blue. E.g. 1 mm
                    // pixels, 5 mm spacing, 12 pixels in: 12 / 5 = 2.4, truncated to 2, blue.
                    // Directions 0 and 2 stripe along x, direction 1 along y.
                    if (ctrX >= previewStartX && ctrX < previewEndX && ctrY >= previewStartY && ctrY < previewEndY) {
                        if (sliceDirection == 0) {
                            int tempVal = ((int) (((ctrX - previewStartX) * xSize) / previewSliceSize)) % 3;
                            // A 3-pixel white band marks a slice edge the box runs past.
                            if (previewOutOfBoundsMaxX && ctrX >= (xDim - 3)) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (previewOutOfBoundsMinX && ctrX < 3) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (tempVal == 0) {
                                histogramData[offset] = 0x80FF0000; //half-transparent red
                            } else if (tempVal == 1) {
                                histogramData[offset] = 0x8000FF00; //half-transparent green
                            } else {
                                histogramData[offset] = 0x800000FF; //half-transparent blue
                            }
                        } else if (sliceDirection == 1) {
                            int tempVal = ((int) (((ctrY - previewStartY) * ySize) / previewSliceSize)) % 3;
                            if (previewOutOfBoundsMaxY && ctrY >= (yDim - 3)) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (previewOutOfBoundsMinY && ctrY < 3) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (tempVal == 0) {
                                histogramData[offset] = 0x80FF0000; //half-transparent red
                            } else if (tempVal == 1) {
                                histogramData[offset] = 0x8000FF00; //half-transparent green
                            } else {
                                histogramData[offset] = 0x800000FF; //half-transparent blue
                            }
                        } else if (sliceDirection == 2) {
                            int tempVal = ((int) (((ctrX - previewStartX) * xSize) / previewSliceSize)) % 3;

                            if (previewOutOfBoundsMaxX && ctrX >= (xDim - 3)) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (previewOutOfBoundsMinX && ctrX < 3) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (tempVal == 0) {
                                histogramData[offset] = 0x80FF0000; //half-transparent red
                            } else if (tempVal == 1) {
                                histogramData[offset] = 0x8000FF00; //half-transparent green
                            } else {
                                histogramData[offset] = 0x800000FF; //half-transparent blue
                            }
                        }
                    } else {
                        // Outside the box the layer is transparent.
                        histogramData[offset] = 0;
                    }
                }
                //----------------------------------------------------------------------------------

                overlayMixerData[offset] = 0;
            }
        }

        // Overlay pass, one full scan per visible overlay slot.
        if (hasOverlays) {
            boolean hasLogicalOverlays = false;
            boolean allLogicalsHidden = (logicalManager != null) && logicalManager.allLogicalHidden();

            for (int ctr = 0; ctr < 8; ctr++) {

                // Logical overlays are processed even when hidden, unless the logical manager
                // hides them all.
                boolean isLogical = hasOverlay[ctr] && overlays[ctr].isLogical() && !allLogicalsHidden;

                if (hasOverlay[ctr] && (!overlays[ctr].isHidden() || isLogical)) {

                    double overlayScreenMin = overlays[ctr].getScreenMin();
                    double overlayScreenMax = overlays[ctr].getScreenMax();
                    double overlayScreenRatio = overlays[ctr].getScreenRatio();

                    hasLogicalOverlays |= isLogical;

                    // isNegative and usingTransform are reused for this overlay; the base pass no
                    // longer needs them.
                    int alpha = overlays[ctr].getAlphaInteger();
                    isNegative = overlays[ctr].isNegative();
                    usingTransform = overlays[ctr].isUsingTransform();

                    // xform.transformNative returns the coordinate to use, which replaces
                    // tempCoor.
                    Coordinate tempCoor = new Coordinate();

                    for (ctrY = 0; ctrY < yDim; ctrY++) {
                        offsetY = xDim * ctrY;

                        for (ctrX = 0; ctrX < xDim; ctrX++) {
                            offset = offsetY + ctrX;


                            if (isWorldMode) {
                                if (xform != null) {
                                    if (sliceDirection == 0) {
                                        tempCoor.setValues(ctrX, ctrY, updateSlice);
                                        tempCoor = xform.transformNative(tempCoor);
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * xSize, (origin.yInt - tempCoor.yDbl) * ySize, (origin.zInt - tempCoor.zDbl) * sliceSize, 0);
                                    } else if (sliceDirection == 1) {
                                        tempCoor.setValues(ctrX, updateSlice, ctrY);
                                        tempCoor = xform.transformNative(tempCoor);
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * xSize, (origin.yInt - tempCoor.yDbl) * sliceSize, (origin.zInt - tempCoor.zDbl) * ySize, 0);
                                    } else if (sliceDirection == 2) {
                                        tempCoor.setValues(updateSlice, ctrX, ctrY);
                                        tempCoor = xform.transformNative(tempCoor);
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * sliceSize, (origin.yInt - tempCoor.yDbl) * xSize, (origin.zInt - tempCoor.zDbl) * ySize, 0);
                                    }
                                } else {
                                    if (sliceDirection == 0) {
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - ctrY) * ySize, (origin.zInt - updateSlice) * sliceSize, usingTransform);
                                    } else if (sliceDirection == 1) {
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - updateSlice) * sliceSize, (origin.zInt - ctrY) * ySize, usingTransform);
                                    } else if (sliceDirection == 2) {
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((updateSlice - origin.xInt) * sliceSize, (origin.yInt - ctrX) * xSize, (origin.zInt - ctrY) * ySize, usingTransform);
                                    }
                                }
                            } else {
                                if (xform != null) {
                                    if (sliceDirection == 0) {
                                        tempCoor.setValues(ctrX, ctrY, updateSlice);
                                        tempCoor = xform.transformNative(tempCoor);

                                        // Outside world mode overlays are sampled by mm from the
                                        // slice corner, so overlays on other voxel grids line up
                                        // by physical position.
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * xSize, tempCoor.yDbl * ySize, tempCoor.zDbl * sliceSize, 0);
                                    } else if (sliceDirection == 1) {

                                        tempCoor.setValues(ctrX, updateSlice, ctrY);
                                        tempCoor = xform.transformNative(tempCoor);

                                        temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * xSize, tempCoor.yDbl * sliceSize, tempCoor.zDbl * ySize, 0);
                                    } else if (sliceDirection == 2) {

                                        tempCoor.setValues(updateSlice, ctrX, ctrY);
                                        tempCoor = xform.transformNative(tempCoor);

                                        temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * sliceSize, tempCoor.yDbl * xSize, tempCoor.zDbl * ySize, 0);
                                    }
                                } else {
                                    if (sliceDirection == 0) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, updateSlice * sliceSize, usingTransform, 0);
                                    } else if (sliceDirection == 1) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(ctrX * xSize, updateSlice * sliceSize, ctrY * ySize, usingTransform, 0);
                                    } else if (sliceDirection == 2) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(updateSlice * sliceSize, ctrX * xSize, ctrY * ySize, usingTransform, 0);
                                    }
                                }
                            }

                            // Logical overlays add their volume's hash code into the mixer where
                            // the value passes the minimum, cluster rejection allows it and alpha
                            // is 255; the summed code of all passing overlays is later turned into
                            // one color.
                            if (isLogical) {
                                if (viewer.passesClusterRejection(ctr, ctrX, ctrY, updateSlice, sliceDirection) && (((!isNegative) && (temp > overlayScreenMin)) || (isNegative && (temp < overlayScreenMin))) && (alpha == 255)) {
                                    overlayMixerData[offset] += overlays[ctr].getVolume().hashCode();
                                }
                            } else if (((!isNegative) && (temp < overlayScreenMin)) || (isNegative && (temp > overlayScreenMin))) {
                                // Below the overlay minimum the pixel is transparent.
                                overlayRGBData[ctr][offset] = 0x00;
                            } else {
                                if (viewer.passesClusterRejection(ctr, ctrX, ctrY, updateSlice, sliceDirection)) {
                                    // Above the maximum is opaque white; in between the level goes
                                    // into all four bytes, so dim values are also more
                                    // transparent. E.g. level 64 gives 0x40404040.
                                    if (((!isNegative) && (temp > overlayScreenMax)) || (isNegative && (temp < overlayScreenMax))) {
                                        overlayRGBData[ctr][offset] = 0xFFFFFFFF;
                                    } else {
                                        // + 0.5 rounds up when converted to double and cast to int
                                        int num = ((int) ((temp - overlayScreenMin) * overlayScreenRatio + 0.5));
                                        overlayRGBData[ctr][offset] = num | (num << 8) | (num << 16) | (num << 24);
                                    }
                                } else {
                                    overlayRGBData[ctr][offset] = 0x00;
                                }
                            }

                            //Update the histogram data image-------------------------------------------------
                            if (useHistogram == true &&
                                    showHistogram == true &&
                                    isHistogramOverlaySelected == true &&
                                    histogramOverlayIndex == ctr) {

                                // Overlay histogram highlighting, as in the base pass except both
                                // range ends are inclusive and the loop doesn't stop at a match,
                                // so a later matching ROI color replaces an earlier one.
                                boolean added = false;
                                boolean insideROI = !isHistogramUsingROI || !hasROIs;

                                if (!insideROI) {
                                    if (hasSelectedROIs) {
                                        if (sliceDirection == 0) {
                                            insideROI = viewer.getROIManager().isInsideSelected(ctrX, ctrY, updateSlice);
                                        } else if (sliceDirection == 1) {
                                            insideROI = viewer.getROIManager().isInsideSelected(ctrX, updateSlice, ctrY);
                                        } else {
                                            insideROI = viewer.getROIManager().isInsideSelected(updateSlice, ctrX, ctrY);
                                        }
                                    } else {
                                        if (sliceDirection == 0) {
                                            insideROI = viewer.getROIManager().isInside(ctrX, ctrY, updateSlice);
                                        } else if (sliceDirection == 1) {
                                            insideROI = viewer.getROIManager().isInside(ctrX, updateSlice, ctrY);
                                        } else {
                                            insideROI = viewer.getROIManager().isInside(updateSlice, ctrX, ctrY);
                                        }
                                    }
                                }

                                if (insideROI) {
                                    Iterator<Integer> it = usedROIIndicesHistogram.iterator();
                                    while (it.hasNext()) {
                                        ctrH = it.next();
                                        if (histogramFirsts[ctrH] != -1 && histogramSeconds[ctrH] != -1) {
                                            if (histogramSeconds[ctrH] > histogramFirsts[ctrH]) {
                                                if (temp >= histogramMins[histogramFirsts[ctrH]] &&
                                                        temp <= histogramMaxs[histogramSeconds[ctrH]]) {
                                                    added = true;
                                                    histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) |
                                                            histogramAlpha;
                                                }
                                            } else {
                                                if (temp >= histogramMins[histogramSeconds[ctrH]] &&
                                                        temp <= histogramMaxs[histogramFirsts[ctrH]]) {
                                                    added = true;
                                                    histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) |
                                                            histogramAlpha;
                                                }
                                            }
                                        } else if (histogramFirsts[ctrH] != -1) {
                                            if ((temp >= histogramMins[histogramFirsts[ctrH]]) && (temp <= histogramMaxs[histogramFirsts[ctrH]])) {
                                                added = true;
                                                histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) | histogramAlpha;
                                            }
                                        }
                                    }
                                }

                                if (!added) {
                                    histogramData[offset] = 0;
                                }
                            }
                            //--------------------------------------------------------------------------------

                        }
                    }
                }
            }

            // Replaces each summed hash code with the color the logical manager assigns to that
            // combination.
            if (hasLogicalOverlays && (logicalManager != null)) {
                for (ctrY = 0; ctrY < yDim; ctrY++) {
                    offsetY = xDim * ctrY;
                    for (ctrX = 0; ctrX < xDim; ctrX++) {
                        offset = offsetY + ctrX;
                        int hashCode = overlayMixerData[offset];
                        if (hashCode != 0) {
                            overlayMixerData[offset] = logicalManager.getColorOfVoxel(hashCode);
                        }
                    }
                }
            }
        }

        if (updateTexture) {
            if (textureData != null) {
                // Texture finishing: the lookup table is applied in place, shrink wrap fills with
                // the table's minimum color, and overlays are drawn onto it at slice pixel scale.
                viewer.getBaseScreenVolume().getLookupTableManager().getOp().filter(textureImage, textureImage);
                if (doSurfaceShrinkWrap) {
                    ShrinkWrapOperations.doShrinkWrap(
                            textureData,
                            shrinkWrapper,
                            xDim,
                            yDim,
                            (viewer.getBaseScreenVolume().getLookupTableManager().getMinimumColor().getRGB()) | 0xFF000000,
                            textureXdim);
                }

                Graphics g = textureImage.getGraphics();
                drawOverlaysSurface((Graphics2D) g, false);
                g.dispose();
            }
        }
    }

    public void updateSelectedBoundsAndHandles() {
        updateSelectedBoundsAndHandles(null);
    }

    /**
     * Commits a brush stroke mid-drag, outside polyline mode, when the current ROI exists.
     */
    public void updateSetShape() {
        if (isDragging && roiCurrentExists && !isROIPolyLineMode) {
            viewer.getROIManager().setShape(currentSlice, sliceDirection, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax(), roiFill);
        }
    }

    /**
     * Reads the tool size, rebuilds the brush shape when its kind no longer matches ellipse mode,
     * and centers it on the cursor with the same size rule as mouseDragged.
     */
    public void updateStructureElement() {

        if (viewer == null) {
            return;
        }

        currentToolSize = viewer.getROIToolSize();

        double screenToolSizeX = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleX()), Math.abs(finalTransform.getScaleX()));
        double screenToolSizeY = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleY()), Math.abs(finalTransform.getScaleY()));

        if (structureElement == null) {

            makeStructureElement();

        } else if (structureElement instanceof Ellipse2D.Double && !viewer.isROIEllipseMode()) {

            makeStructureElement();

        } else if (structureElement instanceof Rectangle2D.Double && viewer.isROIEllipseMode()) {

            makeStructureElement();

        }

        structureElement.setFrame(currentCursorX - (screenToolSizeX / 2.0), currentCursorY - (screenToolSizeY / 2.0), screenToolSizeX, screenToolSizeY);
    }

    public void updateTransforms() {

        updateZoomTransform();
        updateFinalTransform();

    }

    /**
     * Hit radius in slice pixels for a 3-pixel screen target, never below 3: xDim 512 shown 256
     * wide gives ratio 2 and ceil(6) = 6; at or above full size it stays 3.
     */
    private void calculateScreenTouchRatio() {

        double ratio = (float) xDim / boundingBox.width;

        targetSize = Math.max(3, (int) Math.ceil((float) 3 * ratio));

    }

    /**
     * Timer tick: appends the frame last painted, so the same image is added on several ticks if
     * no repaint happened in between. At 1200 frames the listener is told capture has ended.
     */
    private synchronized void captureVideo() {

        if (currentVideoFrame != null) {

            videoFrames.add(currentVideoFrame);

            // stop capturing once the frame limit is reached
            if (videoFrames.size() >= 1200) {

                videoCaptureListener.videoCaptureEnded();

            }
        }
    }

    /**
     * Clamps the cursor to the component, 2 pixels inside the right and bottom edges, so box drags
     * stop at the edge.
     */
    private void checkBoundsCurrentLocation() {

        if (boundingBox != null) {

            checkBoundsPoint.x = Math.min(boundingBox.width - 2, Math.max(currentCursorX, 0));
            checkBoundsPoint.y = Math.min(boundingBox.height - 2, Math.max(currentCursorY, 0));

        }
    }

    private void checkToolBoxMouseLabels() {

        // Outside the slice the readout switches to out-of-bounds.
        if ((containsMouse) && (current.x >= 0) && (current.x < xDim) && (current.y >= 0) && (current.y < yDim)) {

            toolBox.updateMouseLabelInfo(this, current, true);

        } else {

            toolBox.updateMouseLabelOutOfBounds();

        }
    }

    /**
     * Only the toolbox's current viewer, and only when its frame isn't iconified, commits touched
     * min/max fields.
     */
    private void checkToolBoxTextFields() {

        if ((toolBox.isTextFieldMinTouched() || toolBox.isTextFieldMaxTouched()) && (toolBox.getCurrentViewer() == viewer && (viewer.getFrameState() & Frame.ICONIFIED) == 0)) {

            toolBox.updateTextFields();

        }
    }

    /**
     * Resets the preview transform on the adjusting ROI to identity and ends the adjusting state.
     */
    private void clearShapeTransform() {

        if (shapeTransform != null && adjustingShape != null) {

            shapeTransform.setTransform(new AffineTransform());

            adjustingShape.setShapeTransform(shapeTransform);

        }

        isAdjusting = false;

    }

    /**
     * Maps a component point to slice pixels in place, truncating toward zero; a non-invertible
     * transform is logged and the point left as it was.
     */
    private void convertScreenToImageLocation(Point point) {

        try {

            finalTransform.inverseTransform(point, tempTransformedPoint);

            point.x = (int) tempTransformedPoint.getX();
            point.y = (int) tempTransformedPoint.getY();

        } catch (Exception ex) {

            AppLogger.warn(ex);

        }
    }

    /**
     * Draws the visible overlays in slot order. All logical overlays share the one mixer image,
     * drawn once at the first logical slot; the others are lookup-filtered and drawn scaled,
     * mirrored or plain like the base image. The scaled-overlay flag is cleared after a scaled
     * pass.
     */
    private void drawOverlays(Graphics2D g2d, boolean drawScaled) {
        boolean rgbOverlayDrawn = false;
        boolean hasOverlays = viewer.hasOverlays();
        boolean allLogicalsHidden = viewer.getLogicalManager() != null && viewer.getLogicalManager().allLogicalHidden();
        boolean useInterpolation = useInterpolation();
        boolean isRadiological = mango.isRadiologicalMode() && isRadiologicalSensitive();

        if (hasOverlays) {
            for (int ctr = 0; ctr < 8; ctr++) {
                if (hasOverlay[ctr] && !overlays[ctr].isHidden()) {
                    boolean interpolate = useInterpolation && overlays[ctr].getVolume().isAllowsLinearInterpolation();
                    if (overlays[ctr].isLogical() && !allLogicalsHidden) {
                        if (!rgbOverlayDrawn) {
                            if (drawScaled) {
                                if (interpolate) {
                                    if (needUpdateScaledOverlaySlices) {
                                        updateScaledOverlayMixerImage();
                                    }
                                    g2d.drawImage(overlayMixerScaled, finalTransformImage, this);
                                } else {
                                    g2d.drawImage(overlayMixer, finalTransform, this);
                                }
                            } else if (isRadiological) {
                                updateRadiologicalImage(overlayMixer);
                                g2d.drawImage(radiologicalFiltered, finalTransform2, this);
                            } else {
                                g2d.drawImage(overlayMixer, finalTransform, this);
                            }
                            rgbOverlayDrawn = true;
                        }
                    } else {
                        overlays[ctr].lutManager.getOp().filter(overlayScreenSlice[ctr], overlayScreenSliceFiltered[ctr]);
                        if (drawScaled) {
                            if (interpolate) {
                                if (needUpdateScaledOverlaySlices) {
                                    updateScaledOverlayImage(ctr);
                                }
                                g2d.drawImage(overlayScreenSliceFilteredScaled[ctr], finalTransformImage, this);
                            } else {
                                g2d.drawImage(overlayScreenSliceFiltered[ctr], finalTransform, this);
                            }
                        } else if (isRadiological) {
                            updateRadiologicalImage(overlayScreenSliceFiltered[ctr]);
                            g2d.drawImage(radiologicalFiltered, finalTransform2, this);
                        } else {
                            g2d.drawImage(overlayScreenSliceFiltered[ctr], finalTransform, this);
                        }
                    }
                }
            }
        }

        if (drawScaled) {
            needUpdateScaledOverlaySlices = false;
        }
    }

    /**
     * Same as drawOverlays but onto the texture at its own pixel scale (null transform).
     */
    private void drawOverlaysSurface(Graphics2D g2d, boolean drawScaled) {
        boolean rgbOverlayDrawn = false;
        boolean hasOverlays = viewer.hasOverlays();
        boolean allLogicalsHidden = viewer.getLogicalManager() != null && viewer.getLogicalManager().allLogicalHidden();

        if (hasOverlays) {

            for (int ctr = 0; ctr < 8; ctr++) {

                if (hasOverlay[ctr] && !overlays[ctr].isHidden()) {

                    if (overlays[ctr].isLogical() && !allLogicalsHidden) {

                        if (!rgbOverlayDrawn) {

                            if (drawScaled) {

                                if (needUpdateScaledOverlaySlices) {

                                    updateScaledOverlayMixerImage();

                                }

                                g2d.drawImage(overlayMixerScaled, finalTransformImage, this);

                            } else {

                                g2d.drawImage(overlayMixer, null, this);

                            }

                            rgbOverlayDrawn = true;

                        }

                    } else {

                        overlays[ctr].lutManager.getOp().filter(overlayScreenSlice[ctr], overlayScreenSliceFiltered[ctr]);

                        if (drawScaled) {

                            if (needUpdateScaledOverlaySlices) {

                                updateScaledOverlayImage(ctr);

                            }

                            g2d.drawImage(overlayScreenSliceFilteredScaled[ctr], finalTransformImage, this);

                        } else {

                            g2d.drawImage(overlayScreenSliceFiltered[ctr], null, this);
                        }
                    }
                }
            }
        }

        if (drawScaled) {

            needUpdateScaledOverlaySlices = false;

        }
    }

    /**
     * Draws each point of the slice in its ROI color; on the main image with labels on, its name
     * is centered below it, with a white copy one pixel left as a highlight when selected. The
     * point being dragged gets no label.
     */
    private void drawPOIs(Graphics2D g2d, int slice, AffineTransform useTransform) {

        for (POI current = managerPOI.getPOIs(slice, sliceDirection); current != null; current = current.getNext(sliceDirection)) {

            int color = current.getColor();

            g2d.setColor(ROIColor.getColor(color));
            current.setGraphics(g2d);

            Shape currentShape = useTransform.createTransformedShape(current.getShape(sliceDirection));

            g2d.draw(currentShape);

            if (isMainImage && viewer.isShowingLabels() && StringUtils.isNotBlank(current.getName()) && current != adjustingPOI) {

                Rectangle bounds = currentShape.getBounds();

                TextLayout textLayout = new TextLayout(current.getName(), LABEL_FONT, g2d.getFontRenderContext());
                int textLayoutWidth = (int) textLayout.getBounds().getWidth();
                int startX = (int) Math.round((double) bounds.x + (double) bounds.width / 2.0 - (double) textLayoutWidth / 2.0);

                g2d.setFont(LABEL_FONT);

                if (current.isSelected()) {

                    g2d.setColor(Color.WHITE);

                    g2d.drawString(current.getName(), startX - 1, bounds.y + 25);

                }

                g2d.setColor(ROIColor.getColor(color));

                g2d.drawString(current.getName(), startX, bounds.y + 25);

            }
        }
    }

    private void drawShapes(Graphics2D g2d, int aSlice) {

        drawShapes(g2d, aSlice, finalTransform, false);

    }

  /**
   * Draws all vector graphics and text over the image layers with useTransform: measurement tools,
   * special and normal lines, points, the cross-section marker, the polyline in progress, ROI
   * masks, edges and stats, selection boxes and handles, ROI and series labels, the zoom text, the
   * brush outline, orientation letters and crosshairs, in that order, so later items are on top.
   */
  private void drawShapes(Graphics2D g2d, int aSlice, AffineTransform useTransform,
      boolean isCapture) {
    if (viewer == null) {
      return;
    }

    // The graphics transform is reset to this after each ROI fill and outline.
    AffineTransform originalTransform = g2d.getTransform();
    Stroke defaultStroke = g2d.getStroke();

    Font originalFont = g2d.getFont();

    int height = this.getHeight();

    // ROI labels stack upward from the bottom edge.
    int lastLabelY = height;

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    if (viewer != null && viewer.isShowingROI()) {
      // ruler and angle tool shapes, with their length and angle labels
      if (showLineLength && isMainImage && rulerShape != null) {

        // Color index 5 is the ruler's, 4 the angle tool's.
        g2d.setColor(ROIColor.getColor(5));
        g2d.setStroke(STOKE_TOOL);
        rulerShape.setSliceDirection(sliceDirection);
        rulerShape.setGraphics(g2d);
        rulerShape.setShowLength(true);
        g2d.draw(useTransform.createTransformedShape(rulerShape));
        rulerShape.drawLabels();
        g2d.setStroke(defaultStroke);
      }

      if (showLineAngle && isMainImage && angleShape != null) {

        g2d.setColor(ROIColor.getColor(4));
        g2d.setStroke(STOKE_TOOL);
        angleShape.setSliceDirection(sliceDirection);
        angleShape.setGraphics(g2d);
        angleShape.setShowAngle(true);
        g2d.draw(useTransform.createTransformedShape(angleShape));
        angleShape.drawLabels();
        g2d.setStroke(defaultStroke);
      }

      // Paint Special LOIs
      if (managerSpecialLOI.hasShapes()) {
        // Highlighted special lines are white; others use their own color and, when set, their own
        // stroke.
        LOIShape currentLOI = managerSpecialLOI.getShape(aSlice);

        while (currentLOI != null) {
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

          currentLOI = currentLOI.getNext();
        }
      }
      // Paint Static Special LOIs
      if (managerSpecialLOI.hasStaticShapes()) {
        LOIShape currentLOI = managerSpecialLOI.getStaticShape();

        while (currentLOI != null) {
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

          currentLOI = currentLOI.getNext();
        }
      }

      // Paint LOIs
      if (managerLOI.hasShapes() && managerLOI.hasShapes(aSlice)) {
        LOIShape currentLOI = managerLOI.getShape(aSlice);

        while (currentLOI != null) {
          int color = currentLOI.getColor();

          // The line being moved is drawn from its transformed copy in a brighter color during the
          // drag; names and measurements are drawn only for other lines on the main image.
          if (currentLOI != adjustingLOI) {
            if (currentLOI.isHighlighted()) {
              g2d.setColor(Color.WHITE);
            } else {
              g2d.setColor(ROIColor.getColor(color));
            }

            currentLOI.setGraphics(g2d);

            g2d.draw(useTransform.createTransformedShape(currentLOI));

            if (isMainImage) {
              if (viewer.isShowingLabels()) {
                currentLOI.drawName();
              }

              if (showLineLength || showLineAngle) {
                currentLOI.drawLabels();
              }
            }
          } else if (isDragging) {
            g2d.setColor(ROIColor.getBrighterColor(color));
            g2d.draw(useTransform.createTransformedShape(
                adjustingLOITransformableShape.createTransformedShape()));
          } else {
            g2d.setColor(ROIColor.getColor(color));

            currentLOI.setGraphics(g2d);

            g2d.draw(useTransform.createTransformedShape(currentLOI));
          }

          currentLOI = currentLOI.getNext();
        }
      }
      // Paint POIs
      if (managerPOI.hasPoints(aSlice, sliceDirection)) {
        drawPOIs(g2d, aSlice, useTransform);
      }

      // Paint "Special" POIs (0 = axial, 1 = coronal, 2 = sagittal)
      if (managerSpecialPOI.hasPoints(aSlice, sliceDirection)) {
        if (sliceDirection == 0) {
          POI current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
          while (current != null) {
            current.setGraphics(g2d);
            g2d.draw(useTransform.createTransformedShape(current.getAxialShape()));
            current = current.getNextAxial();
          }
        } else if (sliceDirection == 1) {
          POI current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
          while (current != null) {
            current.setGraphics(g2d);
            g2d.draw(useTransform.createTransformedShape(current.getCoronalShape()));
            current = current.getNextCoronal();
          }
        } else if (sliceDirection == 2) {
          POI current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
          while (current != null) {
            current.setGraphics(g2d);
            g2d.draw(useTransform.createTransformedShape(current.getSagittalShape()));
            current = current.getNextSagittal();
          }
        }
      }

      // Cross-section marker: a 7-pixel circle around the transformed point, drawn in XOR mode
      // unless the platform is retina-capable.
      if (showCrosssectionMarker && (sliceDirection == crosssectionDirection)) {
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(STOKE_TOOL);
        g2d.setColor(Color.WHITE);
        Point2D aPoint = useTransform.transform(crosssectionPoint, null);
        crosssectionMarker.setFrame(aPoint.getX() - 3, aPoint.getY() - 3, 7, 7);
        if (Platform.isRetinaCapable()) {
          g2d.draw(crosssectionMarker);
          g2d.setStroke(oldStroke);
        } else {
          g2d.setXORMode(Color.BLACK);
          g2d.draw(crosssectionMarker);
          g2d.setStroke(oldStroke);
          g2d.setPaintMode();
        }
      }
      if (isMainImage) {
        // Rubber band from the last polyline point to the cursor.
        if (isUpdatingPolyLine) {
          g2d.setColor(ROIColor.getBrighterColor(currentROI));
          g2d.draw(polyLinePath);

          g2d.drawLine((int) (polyLineLast.getX() + 0.5), (int) (polyLineLast.getY() + 0.5),
              currentCursorX, currentCursorY);
        }
      }
      if (roiExists) {
        if (roi != null) {
          // Mask fill and edge settings are read from the viewer on each paint.
          showMask = viewer.isShowingROIMask();
          showEdge = viewer.isShowingROIEdge();

          int current = viewer.getROIManager().getCurrentROI();

          // The current ROI comes last, so it is drawn on top.
          Vector<Integer> usedROIs = viewer.getROIManager().getUsedIndicesCurrentLast();
          Iterator<Integer> it = usedROIs.iterator();

          while (it.hasNext()) {
            int ctr = it.next();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);

            // With both mask and edge on, the fill uses a transparent color so the edge stays
            // visible; highlighted ROIs use white.
            if (showMask) {
              if (viewer.getROIManager().isHighlighted(ctr)) {
                if (showEdge) {
                  g2d.setColor(COLOR_WHITE_ALPHA);
                } else {
                  g2d.setColor(Color.WHITE);
                }
              } else {
                if (showEdge) {
                  g2d.setColor(ROIColor.getTransparentColor(ctr));
                } else {
                  g2d.setColor(ROIColor.getColor(ctr));
                }
              }

              g2d.fill(roi[ctr]);

              if (originalTransform != null) {
                g2d.setTransform(originalTransform);
              }
            }

            if (showEdge || showMask) {
              if (viewer.getROIManager().isHighlighted(ctr)) {
                g2d.setColor(Color.WHITE);
              } else {
                g2d.setColor(ROIColor.getColor(ctr));
              }

              g2d.draw(roi[ctr]);

              if (originalTransform != null) {
                g2d.setTransform(originalTransform);
              }
            }

            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

            if (viewer.getROIManager().isHighlighted(ctr)) {
              g2d.setColor(Color.WHITE);
            } else {
              g2d.setColor(ROIColor.getColor(ctr));
            }

            // Statistics labels for the current ROI on the main image.
            if (isMainImage && (current == ctr) && viewer.isShowingROIStats()) {
              g2d.setFont(originalFont);

              int coorType = viewer.getCoordinateType();

              Color oldColor = g2d.getColor();

              double areaCalc;

              areaCalc = roi[ctr].getArea();

              // Area is a voxel count for coordinate type 0, otherwise mm² via xSize * ySize.
              if (coorType != 0) {
                areaCalc *= xSize * ySize;
              }

              // Intensity-weighted centroid in slice pixels; its text and marker below are drawn
              // only when the weight sum is nonzero.
              double centroidX = centroidXSum / centroidSumABS;
              double centroidY = centroidYSum / centroidSumABS;

              if (sliceDirection == 0) {
                centroidCoor.setValues(centroidX, centroidY, currentSlice);
              } else if (sliceDirection == 1) {
                centroidCoor.setValues(centroidX, currentSlice, centroidY);
              } else if (sliceDirection == 2) {
                centroidCoor.setValues(currentSlice, centroidX, centroidY);
              }

              // Converted to the viewer's coordinate type, then the two axes of this direction are
              // picked.
              viewer.getCurrentCoordinate(viewer.getScreenVolume(), centroidCoor, centroidCoorType,
                  true);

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

              // The center is the ROI's geometric centroid, converted the same way.
              double centerX = roi[ctr].getCentroidX();
              double centerY = roi[ctr].getCentroidY();

              if (sliceDirection == 0) {
                centroidCoor.setValues(centerX, centerY, currentSlice);
              } else if (sliceDirection == 1) {
                centroidCoor.setValues(centerX, currentSlice, centerY);
              } else if (sliceDirection == 2) {
                centroidCoor.setValues(currentSlice, centerX, centerY);
              }

              viewer.getCurrentCoordinate(viewer.getScreenVolume(), centroidCoor, centroidCoorType,
                  true);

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

              if (areaCalc > 0) {
                String areaString =
                    ((coorType == 0) ? "Voxels = " : "Area = ")
                        + FORMATTER.format(areaCalc);

                // Left-hand label x comes from the left edge of the square around the slice,
                // mapped to component pixels; the text lines sit at fixed y 16, 36 and 56.
                calcLabel.setLocation(
                    Math.round(((xDim * xSize) - (longestDim * longestDimSize)) / 2.0 / xSize),
                    Math.round(yDim + (((longestDim * longestDimSize) - (yDim * ySize)) / 2.0)
                        / ySize));
                screenTransform.transform(calcLabel, calcLabel);

                g2d.drawString(areaString, calcLabel.x + 8, 16);

                if (centroidSumABS != 0) {
                  // Mean = calcSum / centroidCount.
                  String meanString = "Mean = " + FOMATTER_LONG.format(calcSum / centroidCount);

                  calcLabel.setLocation(
                      Math.round(((xDim * xSize) - (longestDim * longestDimSize)) / 2.0 / xSize),
                      Math
                          .round(yDim + (((longestDim * longestDimSize) - (yDim * ySize)) / 2.0)
                              / ySize));
                  screenTransform.transform(calcLabel, calcLabel);

                  g2d.drawString(meanString, calcLabel.x + 8, 36);

                  // Unbiased SD from the sums: sqrt((n * sum of squares - sum²) / (n(n - 1))).
                  // Values 2, 4, 6: n 3, sum 12, squares 56, (168 - 144) / 6 = 4, SD 2.
                  if (centroidCount > 1) {
                    String stdevString =
                        "SD = " + FOMATTER_LONG.format(Math.sqrt(
                            ((centroidCount * centroidSumOfSquares
                                - MathUtilities.pow(calcSum, 2.0))
                                / (centroidCount * (centroidCount - 1))))); // unbiased standard
                                                                            // deviation

                    calcLabel
                        .setLocation(
                            Math.round(
                                ((xDim * xSize) - (longestDim * longestDimSize)) / 2.0 / xSize),
                            Math
                                .round(yDim + (((longestDim * longestDimSize) - (yDim * ySize))
                                    / 2.0) / ySize));
                    screenTransform.transform(calcLabel, calcLabel);

                    g2d.drawString(stdevString, calcLabel.x + 8, 56);
                  }
                }

                String centroidString =
                    "Centroid = ("
                        + FORMATTER.format(viewer.convertCoordinateOriginMainX(centroidX)) + ", "
                        + FORMATTER.format(viewer.convertCoordinateOriginMainY(centroidY)) + ")";

                TextLayout tl =
                    new TextLayout(centroidString, g2d.getFont(), g2d.getFontRenderContext());
                Rectangle2D bounds = tl.getBounds();

                int textLayoutWidth = (int) bounds.getWidth();

                // Right-hand labels end 8 pixels inside the right edge of the square.
                calcLabel.setLocation(
                    Math.round(xDim + (((longestDim * longestDimSize) - (xDim * xSize)) / 2.0)
                        / xSize),
                    Math.round(yDim + (((longestDim * longestDimSize) - (yDim * ySize)) / 2.0)
                        / ySize));
                screenTransform.transform(calcLabel, calcLabel);

                if (centroidSumABS != 0) {
                  g2d.setColor(oldColor);
                  g2d.drawString(centroidString, calcLabel.x - textLayoutWidth - 8, 36);

                  // Draw white background centroid marker
                  centroidMarkerOutter.setFrame((calcLabel.x - textLayoutWidth - 8) - 12, 30 - 3, 7,
                      7);
                  // White dot as the centroid's legend beside its label.
                  g2d.setColor(Color.WHITE);
                  g2d.fill(centroidMarkerOutter);

                  // Draw centroid marker
                  centroidImage.setLocation(centroidXSum / centroidSumABS,
                      centroidYSum / centroidSumABS);
                  // Centroid marker placed on the image through useTransform.
                  useTransform.transform(centroidImage, centroidTransformed);
                  centroidMarker.setFrame(centroidTransformed.getX(), centroidTransformed.getY(), 5,
                      5);
                  centroidMarkerOutter.setFrame(centroidTransformed.getX() - 1,
                      centroidTransformed.getY() - 1, 7, 7);

                  if (originalTransform != null) {
                    g2d.setTransform(originalTransform);
                  }
                  g2d.setColor(Color.WHITE);
                  g2d.fill(centroidMarkerOutter);

                }

                String centerString =
                    "Center = (" + FORMATTER.format(viewer.convertCoordinateOriginMainX(centerX))
                        + ", " + FORMATTER.format(viewer.convertCoordinateOriginMainY(centerY))
                        + ")";

                tl = new TextLayout(centerString, g2d.getFont(), g2d.getFontRenderContext());
                bounds = tl.getBounds();

                textLayoutWidth = (int) bounds.getWidth();

                calcLabel.setLocation(
                    Math.round(xDim + (((longestDim * longestDimSize) - (xDim * xSize)) / 2.0)
                        / xSize),
                    Math.round(yDim + (((longestDim * longestDimSize) - (yDim * ySize)) / 2.0)
                        / ySize));
                screenTransform.transform(calcLabel, calcLabel);

                g2d.setColor(oldColor);
                g2d.drawString(centerString, calcLabel.x - textLayoutWidth - 8, 16);

                // Draw Center Marker

                centroidImage.setLocation(roi[ctr].getCentroidX(), roi[ctr].getCentroidY());
                // Center marker in the ROI color, plus a legend dot beside the center label.
                useTransform.transform(centroidImage, centroidTransformed);
                centroidMarker.setFrame(centroidTransformed.getX(), centroidTransformed.getY(), 7,
                    7);

                if (originalTransform != null) {
                  g2d.setTransform(originalTransform);
                }
                g2d.setColor(oldColor);
                g2d.fill(centroidMarker);

                centroidMarker.setFrame((calcLabel.x - textLayoutWidth - 8) - 12,
                    10 - 3, 7, 7);
                g2d.fill(centroidMarker);
              }
            }

            if (originalTransform != null) {
              g2d.setTransform(originalTransform);
            }

            // A selected ROI shows its brighter preview while being dragged, otherwise a dashed
            // box and handles: all white when highlighted, a white box with brighter handles when
            // the viewer is active, gray when inactive.
            if (viewer.isSelected(this, aSlice, sliceDirection, ctr)) {
              if (isAdjusting && isDragging) {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
                g2d.setColor(ROIColor.getBrighterColor(adjustingShape.getID()));

                g2d.draw(adjustingShape);

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

                if (originalTransform != null) {
                  g2d.setTransform(originalTransform);
                }
              } else if (selectedHasBounds[ctr]) {
                if (viewer.getROIManager().isHighlighted(ctr)) {
                  Color strokeColor = Color.WHITE;

                  g2d.setColor(strokeColor);
                  g2d.setStroke(STROKE_DASH);
                  g2d.draw(bounds[ctr]);
                  g2d.setStroke(defaultStroke);
                  g2d.draw(handlesPath[ctr]);
                } else if (viewer.isActive()) {
                  Color strokeColor = Color.WHITE;

                  g2d.setColor(strokeColor);
                  g2d.setStroke(STROKE_DASH);
                  g2d.draw(bounds[ctr]);
                  g2d.setStroke(defaultStroke);
                  g2d.setColor(ROIColor.getBrighterColor(ctr));
                  g2d.draw(handlesPath[ctr]);
                } else {
                  Color strokeColor = Color.GRAY;

                  g2d.setColor(strokeColor);
                  g2d.setStroke(STROKE_DASH);
                  g2d.draw(bounds[ctr]);
                  g2d.setStroke(defaultStroke);
                  g2d.draw(handlesPath[ctr]);
                }
              }
            }

            // The rectangle or oval being drawn, in component pixels.
            if (isMainImage && isAdjustingRealShape) {
              g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_OFF);
              g2d.setColor(ROIColor.getBrighterColor(ctr));

              g2d.draw(adjustingRealShape.createTransformedShape());

              g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_ON);
            }
          }
        }
      }
    }
    // Text overlays for the main image only.
    if (isMainImage) {
      // Paint ROI labels
      List<Annotation> labels = makeROILabels();

      if (labels.size() > 0) {
        Iterator<Annotation> itLabels = labels.iterator();

        while (itLabels.hasNext()) {
          Annotation annotation = itLabels.next();

          g2d.setFont(LABEL_FONT);

          TextLayout tl =
              new TextLayout(annotation.getText(), g2d.getFont(), g2d.getFontRenderContext());
          Rectangle2D bounds = tl.getBounds();

          int roiLabelHeight = (int) bounds.getHeight();

          // Selected ROI labels get a white copy one pixel left as a highlight.
          if (viewer.isSelected(this, currentSlice, sliceDirection, annotation.getCode())) {
            g2d.setColor(Color.WHITE);

            g2d.drawString(annotation.getText(), 7, lastLabelY - 8);
          }

          g2d.setColor(annotation.getColor());

          g2d.drawString(annotation.getText(), 8, lastLabelY - 8);

          // The next label goes above by this one's height plus 8.
          lastLabelY -= roiLabelHeight + 8;

          g2d.setFont(originalFont);
        }
      }

      // Draw series label on the right hand side of the image
      Annotation seriesLabel = makeSeriesLabel();

      // Series label at the bottom right.
      if (seriesLabel != null) {
        g2d.setFont(LABEL_FONT);

        TextLayout tl =
            new TextLayout(seriesLabel.getText(), g2d.getFont(), g2d.getFontRenderContext());
        Rectangle2D bounds = tl.getBounds();

        int labelWidth = (int) bounds.getWidth();

        g2d.setColor(Color.WHITE);
        g2d.drawString(seriesLabel.getText(), this.getWidth() - labelWidth - 16,
            this.getHeight() - 8);
      }

      // Toolbox mode 2, set by wheel zoom, shows the zoom percentage centered on the slice in XOR
      // mode.
      if (viewer.getToolBox().getSelectionMode() == 2) {
        String str = viewer.getZoomString() + "%";
        Font oldFont = g2d.getFont();

        g2d.setFont(ZOOM_FONT);

        TextLayout tl = new TextLayout(str, g2d.getFont(), g2d.getFontRenderContext());
        Rectangle2D bounds = tl.getBounds();

        int textLayoutWidth = (int) bounds.getWidth();
        int textLayoutHeight = (int) bounds.getHeight();
        Point pt = new Point((int) Math.round(xDim / 2.0), (int) Math.round(yDim / 2.0));

        screenTransform.transform(pt, pt);

        g2d.setXORMode(Color.WHITE);
        g2d.setColor(Color.BLACK);
        g2d.drawString(str, pt.x - textLayoutWidth / 2, pt.y + textLayoutHeight / 2);
        g2d.setPaintMode();

        g2d.setFont(oldFont);
      }
    }

    // Dashed selection box while shift-dragging outside ROI mode.
    if (isMainImage && selectionShapeAdjusted && !viewer.isROIMode() && viewer.isActive()
        && !isGrabMode && !isZoomMode) {
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g2d.setColor(Color.WHITE);
      g2d.setStroke(STROKE_DASH);
      g2d.draw(selectionShape.createTransformedShape());
      g2d.setStroke(defaultStroke);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    // Brush outline follows the cursor, brighter while hovering and plain while painting;
    // antialiasing is switched on around it on Mac only.
    if (isMainImage && containsMouse && viewer.isROIToolMode() && viewer.isActive() && !isGrabMode
        && !isZoomMode) {
      if (mango.isMac()) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }

      if (!isDragging && !isPressed) {
        g2d.setColor(ROIColor.getBrighterColor(viewer.getRoiColor()));
      } else {
        g2d.setColor(ROIColor.getColor(viewer.getRoiColor()));
      }

      g2d.setStroke(STOKE_TOOL);
      g2d.draw(structureElement);
      g2d.setStroke(defaultStroke);

      if (mango.isMac()) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      }
    }
    // Orientation letters: with orientation on, all four in the strong colors; in radiological
    // mode alone (and not a capture) only R and L for directions 0 and 1, in the faint colors.
    // Certainty 0 shows '?', and the bottom letter is left out while labels are shown.
    if (isMainImage && (showOrientation || (mango.isRadiologicalMode() && !isCapture))) {
      int orientationCertainty = viewer.getOrientationCertainty();

      if (showOrientation) {
        g2d.setColor(ORIENTATION_CERTAINTY_COLORS[orientationCertainty]);
      } else {
        g2d.setColor(ORIENTATION_CERTAINTY_COLORS_BACKGROUND[orientationCertainty]);
      }

      g2d.setFont(ORIENTATION_FONT);

      if (sliceDirection == 0) {
        if (showOrientation || mango.isRadiologicalMode()) {
          g2d.drawString((orientationCertainty > 0) ? "R" : "?", orientR.x, orientR.y);
          g2d.drawString((orientationCertainty > 0) ? "L" : "?", orientL.x, orientL.y);
        }
        if (showOrientation) {
          g2d.drawString((orientationCertainty > 0) ? "A" : "?", orientA.x, orientA.y);
          if (!viewer.isShowingLabels()) {
            g2d.drawString((orientationCertainty > 0) ? "P" : "?", orientP.x, orientP.y);
          }
        }
      } else if (sliceDirection == 1) {
        if (showOrientation || mango.isRadiologicalMode()) {
          g2d.drawString((orientationCertainty > 0) ? "R" : "?", orientR.x, orientR.y);
          g2d.drawString((orientationCertainty > 0) ? "L" : "?", orientL.x, orientL.y);
        }
        if (showOrientation) {
          g2d.drawString((orientationCertainty > 0) ? "S" : "?", orientA.x, orientA.y);
          if (!viewer.isShowingLabels()) {
            g2d.drawString((orientationCertainty > 0) ? "I" : "?", orientP.x, orientP.y);
          }
        }

      } else if (sliceDirection == 2) {
        if (showOrientation) {
          g2d.drawString((orientationCertainty > 0) ? "P" : "?", orientR.x, orientR.y);
          g2d.drawString((orientationCertainty > 0) ? "A" : "?", orientL.x, orientL.y);
          g2d.drawString((orientationCertainty > 0) ? "S" : "?", orientA.x, orientA.y);
          if (!viewer.isShowingLabels()) {
            g2d.drawString((orientationCertainty > 0) ? "I" : "?", orientP.x, orientP.y);
          }
        }
      }

    }

    // Crosshair lines through the pixel centers stored by setCrosshairPosition, mapped with
    // useTransform and rounded.
    if (showCrosshairs) {
      g2d.setColor(COLOR_CROSSHAIRS);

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
	 * Checks selected ROIs in used-index order and returns the first nonzero handle code, or 0.
	 */
	private int findProximalHandle() {
	    int proximalHandle = 0;
	    Vector<Integer> usedIndices = viewer.getROIManager().getUsedIndices();
        Iterator<Integer> it = usedIndices.iterator();
        while (it.hasNext()) {
            int ctr = it.next();
            if (viewer.getROIManager().isSelected(ctr)) {
                proximalHandle = findProximalHandle(ctr);
            }
            if (proximalHandle != 0) {
                break;
            }
        }
        return proximalHandle;
	}
       
	/**
	 * Returns the code of the nearest of ROI ctr's eight handles within targetSize, or 0.
	 * Distances are truncated to ints and ties go to the first tested: N, NW, NE, E, SE, S, SW, W.
	 * E.g. targetSize 3, north at 5 and north-east at 2 gives 3.
	 */
	private int findProximalHandle(int ctr) {
		int nt = (int)northHandle[ctr].distance (currentCursorX, currentCursorY);
		int ne = (int)northEastHandle[ctr].distance (currentCursorX, currentCursorY);
		int et = (int)eastHandle[ctr].distance (currentCursorX, currentCursorY);
		int se = (int)southEastHandle[ctr].distance (currentCursorX, currentCursorY);
		int st = (int)southHandle[ctr].distance (currentCursorX, currentCursorY);
		int sw = (int)southWestHandle[ctr].distance (currentCursorX, currentCursorY);
		int wt = (int)westHandle[ctr].distance (currentCursorX, currentCursorY);
		int nw = (int)northWestHandle[ctr].distance (currentCursorX, currentCursorY);
		if ((nt < targetSize) && (nt <= ne) && (nt <= et) && (nt <= se) && (nt <= st) && (nt <= sw) && (nt <= wt) && (nt <= nw)) {
			return 1;
		} else if ((nw < targetSize) && (nw <= ne) && (nw <= et) && (nw <= se) && (nw <= st) && (nw <= sw) && (nw <= wt) && (nw <= nt)) {
			return 9;
		} else if ((ne < targetSize) && (ne <= nw) && (ne <= et) && (ne <= se) && (ne <= st) && (ne <= sw) && (ne <= wt) && (ne <= nt)) {
			return 3;
		} else if ((et < targetSize) && (et <= nw) && (et <= ne) && (et <= se) && (et <= st) && (et <= sw) && (et <= wt) && (et <= nt)) {
			return 2;
		} else if ((se < targetSize) && (se <= nw) && (se <= ne) && (se <= et) && (se <= st) && (se <= sw) && (se <= wt) && (se <= nt)) {
			return 6; 
		} else if ((st < targetSize) && (st <= nw) && (st <= ne) && (st <= et) && (st <= se) && (st <= sw) && (st <= wt) && (st <= nt)) {
			return 4;
		} else if ((sw < targetSize) && (sw <= nw) && (sw <= ne) && (sw <= et) && (sw <= se) && (sw <= st) && (sw <= wt) && (sw <= nt)) {
			return 12;
		} else if ((wt < targetSize) && (wt <= nw) && (wt <= ne) && (wt <= et) && (wt <= se) && (wt <= st) && (wt <= sw) && (wt <= nt)) {
			return 8;
		} else {
			return 0;
		}
	}
	
	/**
	 * First mutable line on this slice with its start, or an open line's end, within targetSize of
	 * current. selectedOnly limits the search to selected lines; with ignoreSelected also set no
	 * line qualifies.
	 */
	private LOIShape findProximalLOIHandle(boolean selectedOnly, boolean ignoreSelected) {
		for (LOIShape currentShape = managerLOI.getShape(currentSlice); currentShape != null; currentShape = currentShape.getNext()) {
			if ((!selectedOnly || ((currentShape.isSelected() && !ignoreSelected)))) {
				if (!currentShape.isImmutable()) {
					if (currentShape.getStartPoint().distance(current) < targetSize) {
						return currentShape;
					} else if (!currentShape.isClosed() && currentShape.getEndPoint().distance(current) < targetSize) {
						return currentShape;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Hit test on the ruler's two ends and the angle tool's three points, index 1 being its middle
	 * one, for each tool that is shown.
	 */
	private LOIShape findProximalMeasurementLOIHandle() {
		if (showLineLength) {
			if (rulerShape.getStartPoint().distance(current) < targetSize) {
				return rulerShape;
			} else if (rulerShape.getEndPoint().distance(current) < targetSize) {
				return rulerShape;
			}
		}
		if (showLineAngle) {
			if (angleShape.getStartPoint().distance(current) < targetSize) {
				return angleShape;
			} else if (angleShape.getPoints().get(1).distance(current) < targetSize) {
				return angleShape;
			} else if (angleShape.getEndPoint().distance(current) < targetSize) {
				return angleShape;
			}
		}
		return null;
	}
	/**
	 * First point of this slice within targetSize of current, optionally among selected points
	 * only.
	 */
	private POI findProximalPOI(boolean selectedOnly) {
		for (POI currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection); currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
			if (!selectedOnly || currentPOI.isSelected()) {
				if (sliceDirection == 0) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
				} else if (sliceDirection == 1) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
				} else {
					tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());
				}
				if (tempPOIPoint.distance(current) < targetSize) {
					return currentPOI;
				}
			}
		}
		return null;
	}
	
	/**
	 * Offset from the cursor to the first selected point within reach, e.g. point (50, 40) and
	 * cursor (52, 41) give {-2, -1}; empty when none is in reach.
	 */
	private int[] findProximalPOIOffset() {
		for (POI currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection); currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
			if (currentPOI.isSelected()) {
				if (sliceDirection == 0) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
				} else if (sliceDirection == 1) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
				} else {
					tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());
				}
				if (tempPOIPoint.distance(current) < targetSize) {
					return new int[] {tempPOIPoint.x - current.x, tempPOIPoint.y - current.y};
				}
			}
		}
		return CollectionUtilities.EMPTY_INT_ARRAY;
	}
	/**
	 * First mutable special point within reach.
	 */
	private POI findProximalSpecialPOI() {
		for (POI currentPOI = managerSpecialPOI.getPOIs(currentSlice, sliceDirection); currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
			if (!currentPOI.isImmutable()) {
				if (sliceDirection == 0) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
				} else if (sliceDirection == 1) {
					tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
				} else {
					tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());
				}
				if (tempPOIPoint.distance(current) < targetSize) {
					return currentPOI;
				}
			}
		}
		return null;
	}
	
	/**
	 * Screen scale per slice pixel, doubled on retina displays so cached images match the doubled
	 * grid.
	 */
	private double getImageScaleX() {
		if (viewer.isRetinaDisplay()) {
			return scaleTransform.getScaleX() * 2;
		} else {
			return scaleTransform.getScaleX();
		}
	}
	private double getImageScaleY() {
		if (viewer.isRetinaDisplay()) {
			return scaleTransform.getScaleY() * 2;
		} else {
			return scaleTransform.getScaleY();
		}
	}
	/**
	 * Created lazily; once dicomOverlayData is non-null, paint draws the DICOM layer.
	 */
	private void initializeDicomOverlay() {
		dicomOverlay = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		dicomOverlayData = ((DataBufferInt)dicomOverlay.getRaster().getDataBuffer()).getData();
	}
	/**
	 * Shared by histogram and preview; loads the bin data so the first fill can use it.
	 */
	private void initializeHistogram() {
		histogramOverlay = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		histogramData = ((DataBufferInt)histogramOverlay.getRaster().getDataBuffer()).getData();
		updateHistogram();
	}
	/**
	 * Creates a point at the given slice pixels, or at the crosshair when null, on the current
	 * slice with axes placed by direction, adds it to the manager and repaints.
	 */
	private POI makePOI(Point pointVal) {
		Point point = pointVal;
		if (point == null) {
			point = new Point(currentX, currentY);
		}
		viewer.resetAllClipboardsUndo();
		POI poi = null;
		if (sliceDirection == 0) {
			poi = new POI(point.x, point.y, currentSlice, viewer.getRoiColor());
		} else if (sliceDirection == 1) {
			poi = new POI(point.x, currentSlice, point.y, viewer.getRoiColor());
		} else {
			poi = new POI(currentSlice, point.x, point.y, viewer.getRoiColor());
		}
		managerPOI.addPOI(poi, true, true);
		viewer.repaint();
		return poi;
	}
	
	/**
	 * Builds the ROI label list for drawShapes: one entry per ROI with positive area on this
	 * slice, named by the label manager, sorted, with the current ROI moved to the front. More
	 * than 8 entries are cut to 9 and the ninth becomes a white '...'. The final reverse puts
	 * '...' first, drawn lowest, and the current ROI last, drawn on top.
	 */
	private List<Annotation> makeROILabels() {
		int ctr;
		LabelManager labelManager = viewer.getROIManager();
		List<Integer> usedROIs;
		List<Annotation> labels = new Vector<Annotation>();
		// The list stays empty when labels are off or no ROI shapes exist.
		if (viewer.isShowingLabels() & roi != null) {
			int current = viewer.getROIManager().getCurrentROI();
			double areaCalc;
			String label = null, labelString;
			usedROIs = viewer.getROIManager().getUsedIndicesCurrentLast();
			Iterator<Integer> it = usedROIs.iterator();
			while (it.hasNext()) {
				ctr = it.next();
				if (roi[ctr] == null) {
					continue;
				}
				areaCalc = roi[ctr].getArea();
				if (areaCalc > 0) {
					labelString = labelManager.getLabel(ctr, ROIDefaultLabels.getDefaultLabelBitPlaneOrder(ctr, viewer.getROIManager().getMaximumColors()));
					if (ctr == current) {
						label = labelString;
						continue;
					}
					Annotation annotation = new Annotation(ROIColor.getColor(ctr), labelString);
					annotation.setCode(ctr);
					labels.add(annotation);
				}
			}
			//Make sure the current ROI is the first in the list.
			Collections.sort(labels, new AlphanumComparator());
			if (label != null) {
				Annotation annotation = new Annotation(ROIColor.getColor(current), label);
				annotation.setCode(current);
				labels.add(0, annotation);
			}
			if (labels.size() > 8) {
				labels = labels.subList(0, 9);
				labels.get(labels.size()-1).setText("...");
				labels.get(labels.size()-1).setColor(Color.WHITE);
			}
		}
		//Reverse order so the current ROI ends up last.
		Collections.reverse(labels);
		return labels; 
	}
	
	/**
	 * Only for multi-timepoint volumes with labels on: the label of the current time point,
	 * falling back to SeriesDefaultLabels.
	 */
	private Annotation makeSeriesLabel() {
		Annotation seriesLabel = null;
		int numTimepoints = viewer.getCurrentVolume().getNumTimepoints();
		if (viewer.isShowingLabels() && (numTimepoints > 1)) {
			int seriesPoint = viewer.getCurrentTimepoint();
			seriesLabel = new Annotation(Color.WHITE, viewer.getCurrentSeriesLabelManager().getLabel(seriesPoint, SeriesDefaultLabels.getDefaultLabel(seriesPoint, viewer.getCurrentVolume())));
		}
		return seriesLabel;
	}
	
	private void makeStructureElement() {
		if (viewer.isROIEllipseMode()) {
			structureElement = new Ellipse2D.Double();
		} else {
			structureElement = new Rectangle2D.Double();
		}
	}
	/**
	 * Passes the current slice, direction and main-image flag, even when a different slice is
	 * being rendered.
	 */
	private void notifyAllSliceListeners() {
		Enumeration<SliceListener> en = sliceListeners.elements();
		while (en.hasMoreElements()) {
			en.nextElement().sliceChanged(currentSlice, sliceDirection, isMainImage);
		}
	}
	
	private void removeAllSliceListeners() {
		sliceListeners.removeAllElements();
	}
		
	//Selects the POIs, LOIs and ROIs that lie within the given shape.
	private void selectAllROIsWithinBounds(TransformableShape shape) {
		try {
			// The box is mapped back to slice pixels and clamped at 0 and at the slice size.
			Rectangle bounds = finalTransform.createInverse().createTransformedShape(shape.createTransformedShape()).getBounds();
			bounds.x = Math.max(0, bounds.x);
			bounds.y = Math.max(0, bounds.y);
			bounds.width = Math.min(xDim, bounds.width);
			bounds.height = Math.min(yDim, bounds.height);
			Vector<POI> allPOIs;
			Iterator<POI> allPOIsIt;
			POI poi;
			Vector<LOIShape> allLOIs;
			Iterator<LOIShape> allLOIsIt;
			LOIShape loi;
			//Only select when the selection is at least 2x2.
			if (bounds.width > 1 && bounds.height > 1) {
				// Points are matched on the viewer's main slice and direction, lines on this
				// slice.
				allPOIs = managerPOI.findAllPOIsWithinBounds(bounds, viewer.getMainSliceNumber(), viewer.getMainSliceDirection());
				allPOIsIt = allPOIs.iterator();
				while (allPOIsIt.hasNext()) {
					poi = allPOIsIt.next();
					poi.setSelectedState(true);
				}
				allLOIs = managerLOI.findAllLOIsWithinBounds(bounds, currentSlice);
				allLOIsIt = allLOIs.iterator();
				while (allLOIsIt.hasNext()) {
					loi = allLOIsIt.next();
					loi.setSelectedState(true);
				}
				int ctr;
				// Bit n of selectMask selects ROI n when its whole bounds lie in the box, e.g.
				// ROIs 1 and 3 give 0b1010; ORing in the buffer's current selection keeps what was
				// already selected.
				long selectMask = 0;
				if (roi != null) {
				    Vector<Integer> usedIndices = viewer.getROIManager().getUsedIndices();
                    Iterator<Integer> it = usedIndices.iterator();
                    while (it.hasNext()) {
                        ctr = it.next();
						if (roi[ctr] != null) {
						    if (bounds.contains(roi[ctr].getBounds())) {
						        selectMask |= (1L << ctr);
				            }
						}
					}
				}
				selectMask |= viewer.getROIManager().getBuffer().getSelected();
				viewer.getROIManager().selectSome(selectMask);
			}
		} catch (NoninvertibleTransformException ex) {
			AppLogger.error(ex);
		}
	}
	
	/**
	 * Puts a scale and translation on roi[roiNum] as its preview transform and marks it as
	 * adjusting.
	 */
	private void setShapeTransform(double xScale, double yScale, double xTrans, double yTrans, int roiNum) {
		shapeTransform.setTransform(xScale, 0, 0, yScale, xTrans, yTrans);
		adjustingShape = roi[roiNum];
		adjustingShape.setShapeTransform(shapeTransform);
		isAdjusting = true;
	}
		
	/**
	 * Restarts the timer with a period of 1000 / fps ms in integer division: 30 fps gives 33 ms.
	 * fps must be positive; 0 throws ArithmeticException.
	 */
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
	
	/**
	 * Cancelling stops future ticks; the field is cleared so the next start makes a new timer.
	 */
	private synchronized void stopVideoCaptureTimer() {
		if (videoCaptureTimer != null) {
			videoCaptureTimer.cancel();
			videoCaptureTimer = null;
		}
	}
	
	private void updateAdjustingRealShape() {
		// Marks a shape as being drawn and stores its start in component pixels.
		realShapeAdjusted = true;
		adjustingRealShapeStartPoint.setLocation(currentCursorX, currentCursorY);
	}
	
	//Scales the real shape about the origin of its bounds by the cursor's drag offset.
	private void updateAdjustingRealShapePoint() {
			checkBoundsCurrentLocation();
		// Scale from the clamped drag distance, translation keeps the top-left fixed. A 1 by 1
		// rectangle started at x 100 and dragged to 140: xScale = (1 + 40) / 1 = 41, xTrans = 100
		// - 4100 = -4000, so 100 stays and 101 goes to 141.
		final double xScale = (adjustingRealShapeBounds.width + (checkBoundsPoint.x - adjustingRealShapeStartPoint.x)) / (double)adjustingRealShapeBounds.width;
		final double yScale = (adjustingRealShapeBounds.height + (checkBoundsPoint.y - adjustingRealShapeStartPoint.y)) / (double)adjustingRealShapeBounds.height;
		
		final double xTrans = adjustingRealShapeBounds.x - (adjustingRealShapeBounds.x * xScale);
		final double yTrans = adjustingRealShapeBounds.y - (adjustingRealShapeBounds.y * yScale);
		
		adjustingRealShape.setTransform(xScale, 0, 0, yScale, xTrans, yTrans);
		repaint();
	}

	private void updateAdjustingSelectionShape() {
		selectionShapeAdjusted = true;
		selectionShapeStartPoint.setLocation(currentCursorX, currentCursorY);
	}
		
	//Grab locations: 1 north, 2 east, 4 south, 8 west, corners combine them; 16 moves the shape.
	private void updateAdjustingShape(ROIShape shape, int grabLocation, int num) {
		shapeAdjusted = true;
		isAdjusting = true;
		adjustingNum = num;
		adjustingShape = shape;
		// Start bounds and the grabbed handle, converted to slice pixels, are the references for
		// mouseDragged's scale math; a move grab (16) uses the cursor itself.
		adjustingShapeBounds = shape.getBounds();
		try {
			if (grabLocation == 6) {
				finalTransform.inverseTransform(southEastHandle[num], tempTransformedPoint);
			} else if (grabLocation == 4) {
				finalTransform.inverseTransform(southHandle[num], tempTransformedPoint);
			} else if (grabLocation == 12) {
				finalTransform.inverseTransform(southWestHandle[num], tempTransformedPoint);
			} else if (grabLocation == 8) {
				finalTransform.inverseTransform(westHandle[num], tempTransformedPoint);
			} else if (grabLocation == 9) {
				finalTransform.inverseTransform(northWestHandle[num], tempTransformedPoint);
			} else if (grabLocation == 1) {
				finalTransform.inverseTransform(northHandle[num], tempTransformedPoint);
			} else if (grabLocation == 3) {
				finalTransform.inverseTransform(northEastHandle[num], tempTransformedPoint);
			} else if (grabLocation == 2) {
				finalTransform.inverseTransform(eastHandle[num], tempTransformedPoint);
			} else if (grabLocation == 16) {
				tempTransformedPoint.setLocation(current.x, current.y);
			}
		} catch (NoninvertibleTransformException ex) {
			AppLogger.warn(ex);
		}
		adjustingShapeGrabPoint.setLocation(tempTransformedPoint);
	}

    
    private void updateBoundsAndHandles(int ctr) {
		updateBoundsAndHandles(ctr, null);
	}

	/**
	 * Maps ROI ctr's slice-pixel bounds to component pixels, records whether they are non-empty
	 * and places the eight handles around them, each drawn as a 4 by 4 circle appended to the
	 * ROI's handle path.
	 */
	private void updateBoundsAndHandles(int ctr, AffineTransform useTransformVal) {
		AffineTransform useTransform = useTransformVal;
		if(useTransform == null) {
			useTransform = finalTransform;
		}
		
        Rectangle currentBounds = roi[ctr].getBounds();
        selectedHasBounds[ctr] = currentBounds.width > 0 && currentBounds.height > 0;
        bounds[ctr] = useTransform.createTransformedShape(currentBounds).getBounds();

        //compute the current location for the handles to the control points
        //it is assumed that the origin of all handles is the top-left corner of their bounds
        northHandle[ctr].setLocation(bounds[ctr].x+bounds[ctr].width/2-1,bounds[ctr].y-2);
        northEastHandle[ctr].setLocation(bounds[ctr].x+bounds[ctr].width-1,bounds[ctr].y-2);
        eastHandle[ctr].setLocation(bounds[ctr].x+bounds[ctr].width-1,bounds[ctr].y+bounds[ctr].height/2-2);
        southEastHandle[ctr].setLocation(bounds[ctr].x+bounds[ctr].width-1,bounds[ctr].y+bounds[ctr].height-2);
        southHandle[ctr].setLocation(bounds[ctr].x+bounds[ctr].width/2-1,bounds[ctr].y+bounds[ctr].height-2);
        southWestHandle[ctr].setLocation(bounds[ctr].x-1,bounds[ctr].y+bounds[ctr].height-2);
        westHandle[ctr].setLocation(bounds[ctr].x-1,bounds[ctr].y+bounds[ctr].height/2-2);
        northWestHandle[ctr].setLocation(bounds[ctr].x-1,bounds[ctr].y-2);
        
        //assemble the actual handles into a GeneralPath
        handlesPath[ctr].reset();
        handle.setFrame(northHandle[ctr].x-1,northHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(northEastHandle[ctr].x-1,northEastHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(eastHandle[ctr].x-1,eastHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(southEastHandle[ctr].x-1,southEastHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(southHandle[ctr].x-1,southHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(southWestHandle[ctr].x-1,southWestHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(westHandle[ctr].x-1,westHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(northWestHandle[ctr].x-1,northWestHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
	}

	/**
	 * Stores the component point and its slice-pixel image in current, truncated toward zero; when
	 * the inverse fails current keeps its old value.
	 */
	private void updateCurrentLocation(Point point) {
        currentCursorX = point.x; currentCursorY = point.y;
        
		try {
			finalTransform.inverseTransform(point,tempTransformedPoint);
		    current.setLocation((int)tempTransformedPoint.getX(),(int)tempTransformedPoint.getY());
		} catch(Exception ex) {
			AppLogger.warn(ex);
		}
	}
	
	/**
	 * Builds the polyline in component pixels. A press when idle starts a new path and later calls
	 * append points. Closing needs the path to have gone at least 4 pixels from the start and then
	 * come back within 4: in line mode it becomes a line via makeLOI, otherwise the closed path,
	 * mapped to slice pixels, becomes the current ROI's shape.
	 */
	private void updatePolyLine(boolean mousePressed, Point point) {
		if(viewer == null) {
			return;
		}
		
		int polyCursorX = (int) (point.x + 0.5);
		int polyCursorY = (int) (point.y + 0.5);
		if(isUpdatingPolyLine) {
			polyLinePath.lineTo(polyCursorX,polyCursorY);
            
            // Line mode marks the path as a line so makeLOI accepts it.
            if(isLOIMode) {
				isUpdatingLOI = true;
			}
			
			if(polyLineStart.distance(polyCursorX,polyCursorY) >= 4) {
				polyLineCloseArmed = true;
			}
			
			//once the cursor has moved away and returns near the start point, complete the polyline shape
			if(isLOIMode) {
				if(polyLineCloseArmed && polyLineStart.distance(polyCursorX,polyCursorY) < 4) {
					polyLinePath.closePath();
					makeLOI();
				}
			} else {
				if(polyLineCloseArmed && polyLineStart.distance(polyCursorX,polyCursorY) < 4) {
					polyLinePath.closePath();
					Shape shapeTransformed = null;
					
					try {
						shapeTransformed = finalTransform.createInverse().createTransformedShape(polyLinePath);
					} catch(Exception ex) {
						AppLogger.warn(ex);
					}
					
					if(shapeTransformed != null) {
						viewer.getROIManager().setShape(currentSlice, sliceDirection, shapeTransformed, true, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
					}
					
					polyLinePath = null; polyLineStart = null;
					
					viewer.updateROISlices();
					viewer.repaint();
					updateROIShape();
					
					isUpdatingPolyLine = false;    
					polyLineCloseArmed = false;
				}
			}
			
			// The rubber band starts from the last appended point.
			polyLineLast.setLocation(polyCursorX, polyCursorY);
		} else {
			if(mousePressed) {
				polyLinePath = new GeneralPath();
				polyLinePath.moveTo(polyCursorX, polyCursorY);
				polyLineStart = new Point(polyCursorX, polyCursorY);
				isUpdatingPolyLine = true;
            
				polyLineLast.setLocation(polyCursorX, polyCursorY);
			}
        }	
	}
	
	/**
	 * Scales the path and its start about the component origin by the new over the old scale, e.g.
	 * 2 to 3 gives 1.5; only scale is applied here, not offset.
	 */
	private void updatePolyLinePath(double scaleXOld, double scaleXNew, double scaleYOld, double scaleYNew) {
        //rescale the polyline
        polyLineScreenTransform.setTransform(scaleXNew/scaleXOld,0,0,scaleYNew/scaleYOld,0,0);
        polyLinePath.transform(polyLineScreenTransform);
        polyLineScreenTransform.transform(polyLineStart,polyLineStart);
	}
	
	/**
	 * Mirrors image into the one shared buffer with nearest-neighbor sampling, so each result has
	 * to be drawn before the next call overwrites it.
	 */
	private void updateRadiologicalImage(BufferedImage image) {
		//apply the radiological transform
		if(radiologicalFiltered == null) {
			radiologicalFiltered = new BufferedImage(xDim,yDim,BufferedImage.TYPE_INT_ARGB);
		}
		
		AffineTransformOp scaleOp = new AffineTransformOp(radiologicalTransform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		scaleOp.filter(image,radiologicalFiltered);
	}

    /**
     * Fetches this slice's ROI shapes from the manager under useTransform, refreshes selected
     * bounds and lets canTranslate accept nudges again. roi keeps its old contents when no ROI
     * exists.
     */
    private void updateROIShape(int updateSlice, AffineTransform useTransformVal) {
    	if(viewer == null) {
    		return;
    	}
    	
    	AffineTransform useTransform = useTransformVal;
		if(useTransform == null) {
			useTransform = finalTransform;
		}
		
        if(viewer.getROIManager().hasROI()) {
            roi = viewer.getROIManager().getShape(updateSlice, sliceDirection, useTransform);
        }
        
        updateSelectedBoundsAndHandles(useTransform);
        
        incrementShapeFlag = false;
    }
    
    /**
     * Scaled copy at screen size, e.g. 256 pixels at scale 2.5 gives 640, or 1280 on retina;
     * created once per scale and refilled from the filtered image, bilinear when interpolating.
     */
    private void updateScaledBaseImage() {
    	if(screenSliceFilteredScaled == null) {
    		int w = (int) (xDim*getImageScaleX());
    		int h = (int) (yDim*getImageScaleY());
			screenSliceFilteredScaled = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		}
		
		AffineTransformOp scaleOp = null;
		if(useInterpolation()) {
			scaleOp = new AffineTransformOp(scaleFinalTransformImage,AffineTransformOp.TYPE_BILINEAR);
		} else {
			scaleOp = new AffineTransformOp(scaleFinalTransformImage, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		}
		
		scaleOp.filter(screenSliceFiltered,screenSliceFilteredScaled);
	}
    
    private void updateScaledDicomOverlayImage() {
	    if(dicomOverlayScaled == null) {
    		int w = (int) (xDim*getImageScaleX());
    		int h = (int) (yDim*getImageScaleY());
    		dicomOverlayScaled = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		}

        // Always nearest-neighbor and without the mirror.
        AffineTransformOp scaleOp = new AffineTransformOp(scaleFinalNoRadioTransformImage,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        scaleOp.filter(dicomOverlay,dicomOverlayScaled);
	}
	
	private void updateScaledHistogramImage() {
	    if(histogramOverlayScaled == null) {
    		int w = (int) (xDim*getImageScaleX());
    		int h = (int) (yDim*getImageScaleY());
    		histogramOverlayScaled = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		}

        AffineTransformOp scaleOp = new AffineTransformOp(scaleFinalTransformImage,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        scaleOp.filter(histogramOverlay,histogramOverlayScaled);
	}
	
	private void updateScaledOverlayImage(int index) {
        if(overlayScreenSliceFilteredScaled[index] == null) {
            int w = (int) (xDim*getImageScaleX());
            int h = (int) (yDim*getImageScaleY());
            overlayScreenSliceFilteredScaled[index] = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
        }

        AffineTransformOp scaleOp = null;
        // Bilinear only when the overlay's volume allows linear interpolation; otherwise
        // nearest-neighbor keeps the stored values.
        if(useInterpolation() && overlays[index].getVolume().isAllowsLinearInterpolation()) {
            scaleOp = new AffineTransformOp(scaleFinalTransformImage,AffineTransformOp.TYPE_BILINEAR);
        } else {
            scaleOp = new AffineTransformOp(scaleFinalTransformImage,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        }

        scaleOp.filter(overlayScreenSliceFiltered[index],overlayScreenSliceFilteredScaled[index]);
	}
	
	private void updateScaledOverlayMixerImage() {
	    if(overlayMixerScaled == null) {
    		int w = (int) (xDim*getImageScaleX());
    		int h = (int) (yDim*getImageScaleY());
    		overlayMixerScaled = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		}

        // Mixer colors are scaled nearest-neighbor only.
        AffineTransformOp scaleOp = new AffineTransformOp(scaleFinalTransformImage,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        scaleOp.filter(overlayMixer,overlayMixerScaled);
	}

    private void updateScreenSlice(int updateSlice, boolean updateTexture) {
        updateScreenSlice(updateSlice,null,updateTexture);
    }

    /**
     * Recomputes bounds and handles for each ROI selected on this slice and joins their bounds
     * into allSelectedBoundsPath for the hover test.
     */
    private void updateSelectedBoundsAndHandles(AffineTransform useTransformVal) {
		if(viewer == null) {
    		return;
    	}
    	
    	AffineTransform useTransform = useTransformVal;
		if(useTransform == null) {
			useTransform = finalTransform;
		}

        allSelectedBoundsPath.reset();
        Vector<Integer> selectedIndices = viewer.getROIManager().getSelectedIndices(false,false);
		Iterator<Integer> it = selectedIndices.iterator();

        while(it.hasNext()) {
            int ctr = it.next();
            if(viewer.isShowingROI() && viewer.isSelected(this,currentSlice,sliceDirection,ctr)) {
                updateBoundsAndHandles(ctr, useTransform);
                allSelectedBoundsPath.append(bounds[ctr], false);
            }
        }
	}
	
	/**
	 * Stretches the selection box by the clamped drag from its start, keeping the top-left fixed,
	 * as updateAdjustingRealShapePoint does.
	 */
	private void updateSelectionBox() {
    	checkBoundsCurrentLocation();
    	double xScale = (double)(selectionShapeBounds.width+(checkBoundsPoint.x-selectionShapeStartPoint.x))/(double)selectionShapeBounds.width;
    	double yScale = (double)(selectionShapeBounds.height+(checkBoundsPoint.y-selectionShapeStartPoint.y))/(double)selectionShapeBounds.height;
    	double xTrans = selectionShapeBounds.x-selectionShapeBounds.x*xScale;
        double yTrans = selectionShapeBounds.y-selectionShapeBounds.y*yScale;
    	selectionShape.setTransform(xScale,0,0,yScale,xTrans,yTrans);
    	repaint();
	}

    /**
     * Builds the zoom transform that magnifies about the zoom location's pixel center plus the
     * pan, then clamps it so the image fills the view. Translation -(p + 0.5)(z - 1) keeps p + 0.5
     * fixed: zoom 2 at pixel 100 gives -100.5, and 2 * 100.5 - 100.5 = 100.5. The clamp range is
     * [-(z - 1) * size, 0], e.g. [-256, 0] for 256 pixels at zoom 2.
     */
    private void updateZoomTransform() {
		double zoomFactor = viewer.getZoomFactor();
		double xZoomTrans=0,yZoomTrans=0;
		double xPanTrans=0,yPanTrans=0;

		if(sliceDirection == 0) {
			xZoomTrans = (viewer.getZoomLocationX()+0.5)*(zoomFactor-1)*-1;
			yZoomTrans = (viewer.getZoomLocationY()+0.5)*(zoomFactor-1)*-1;
			xPanTrans = viewer.getPanAmountX()*(zoomFactor-1);
			yPanTrans = viewer.getPanAmountY()*(zoomFactor-1);
		} else if(sliceDirection == 1) {
			xZoomTrans = (viewer.getZoomLocationX()+0.5)*(zoomFactor-1)*-1;
			yZoomTrans = (viewer.getZoomLocationZ()+0.5)*(zoomFactor-1)*-1;
			xPanTrans = viewer.getPanAmountX()*(zoomFactor-1);
			yPanTrans = viewer.getPanAmountZ()*(zoomFactor-1);
		} else if(sliceDirection == 2) {
			xZoomTrans = (viewer.getZoomLocationY()+0.5)*(zoomFactor-1)*-1;
			yZoomTrans = (viewer.getZoomLocationZ()+0.5)*(zoomFactor-1)*-1;
			xPanTrans = viewer.getPanAmountY()*(zoomFactor-1);
			yPanTrans = viewer.getPanAmountZ()*(zoomFactor-1);
		}

		double xTrans = xZoomTrans+xPanTrans;
		double yTrans = yZoomTrans+yPanTrans;

		//clamp the translation so the image always fills the viewer
		double maxTranslateX = -1*(zoomFactor-1)*xDim;
		if(xTrans > 0) {
			xTrans = 0;
		} else if(xTrans < maxTranslateX) {
			xTrans = maxTranslateX;
		}

		double maxTranslateY = -1*(zoomFactor-1)*yDim;
		if(yTrans > 0) {
			yTrans = 0;
		} else if(yTrans < maxTranslateY) {
			yTrans = maxTranslateY;
		}

		// Pan is recomputed from the clamped translation so it can't drift past the edge. At zoom
		// 1 this is 0 / 0, NaN, which Math.round turns into 0, so the pan resets.
		if(sliceDirection == 0) {
			viewer.setPanAmountX((int)Math.round((xTrans-xZoomTrans)/(zoomFactor-1)));
			viewer.setPanAmountY((int)Math.round((yTrans-yZoomTrans)/(zoomFactor-1)));
		} else if(sliceDirection == 1) {
			viewer.setPanAmountX((int)Math.round((xTrans-xZoomTrans)/(zoomFactor-1)));
			viewer.setPanAmountZ((int)Math.round((yTrans-yZoomTrans)/(zoomFactor-1)));
		} else if(sliceDirection == 2) {
			viewer.setPanAmountY((int)Math.round((xTrans-xZoomTrans)/(zoomFactor-1)));
			viewer.setPanAmountZ((int)Math.round((yTrans-yZoomTrans)/(zoomFactor-1)));
		}

        zoomTransform.setTransform(zoomFactor,0,0,zoomFactor,xTrans,yTrans);
        
		// Mirrored images shift from the other side: maxTranslateX - xTrans.
		if(mango.isRadiologicalMode() && isRadiologicalSensitive()) {
			zoomTransform2.setTransform(zoomFactor,0,0,zoomFactor,maxTranslateX-xTrans,yTrans);
		} else {
			zoomTransform2.setTransform(zoomFactor,0,0,zoomFactor,xTrans,yTrans);
		}

		// The cached images are pre-scaled, so their translation is multiplied by the screen
		// scale.
		if(mango.isRadiologicalMode() && isRadiologicalSensitive()) {
			zoomTransformImage.setTransform(zoomFactor,0,0,zoomFactor,(maxTranslateX-xTrans)*scaleTransform.getScaleX(),yTrans*scaleTransform.getScaleY());
		} else {
			zoomTransformImage.setTransform(zoomFactor,0,0,zoomFactor,xTrans*scaleTransform.getScaleX(),yTrans*scaleTransform.getScaleY());
		}
    }
    	
    	/**
    	 * Interpolate unless voxel display is on globally or in this viewer.
    	 */
    	private boolean useInterpolation() {
		return !Mango.isVoxelDisplay()  && !viewer.isVoxelDisplayMode();
	}

	/**
	 * Smart tools apply when enabled and, in toggle mode, only while shift was held at the press.
	 */
	private boolean useSmartTools() {
		return mango.isUsingSmartTools() && (!mango.isUsingSmartToolsToggle() || isShiftDown);
	}

}
