package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.lines.manager.LOISpecialManager;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.roi.points.manager.POISpecialManager;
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
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Fields marked transient are left out when this component is serialized, so after deserialization
 * they stay at their defaults until set again.
 */
@SuppressWarnings("serial")
public class ScreenSlice extends JComponent implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager{                
	/**
	 * Every resize variant adds its own bit to CURSOR_TYPE_RESIZE (32), so testing the 32 bit
	 * matches any resize cursor. For example, HORIZONTAL is 128 + 32 = 160. None of the other
	 * values here has that bit set.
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
	 * The four compass directions are single bits, so the corners are their sums. For example,
	 * NORTH_EAST is 1 + 2 = 3. INSIDE (16) is a bit of its own and never overlaps a direction.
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

	private boolean[] 
		hasOverlay, 
		selectedHasBounds; 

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

	private int[]
	    shrinkWrapper,				
		rgbData, 
		textureData,
    	overlayMixerData,
		dicomOverlayData, 
		histogramData, 
		histogramFirsts,
		histogramSeconds;   

	private int[][] overlayRGBData;
	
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
	
	private double[] 
		histogramMaxs,
		histogramMins; 

	private transient BufferedImage 
		textureImage,
		screenSlice,
		screenSliceFiltered, 
		screenSliceFilteredRetina,
		radiologicalFiltered,
		screenSliceFilteredScaled, 	
		currentVideoFrame,	
		dicomOverlay,
		dicomOverlayScaled,
		histogramOverlay,
		histogramOverlayScaled,
		overlayMixer,
		overlayMixerScaled;
	
	private transient BufferedImage[] 
		overlayScreenSlice,
		overlayScreenSliceFiltered,
		overlayScreenSliceFilteredScaled	
	;
			
	private transient List<BufferedImage> pluginOverlays;
	
	public final static int CROSSSECTION_MARKER_SIZE = 7, 
		ANGLE_COLOR_INDEX = 4, 	RULER_COLOR_INDEX = 5; 
	
	private transient Coordinate centroidCoor, centroidCoorType;
	private Ellipse2D.Double crosssectionMarker, centroidMarker, centroidMarkerOutter, handle;		
	
	private transient Vector<SliceListener> sliceListeners = new Vector<SliceListener>();
	private transient Volume volume;	
	private transient Mango mango; 		
	private SliceViewer viewer;
	private Toolbox toolBox;
		
	private transient ScreenVolume [] overlays;

	//Line of Interest
	private transient LOIManager managerLOI;
	private transient LOISpecialManager managerSpecialLOI;	
	private transient LOIShape editingLOI, angleShape, rulerShape, adjustingLOI;

	//Point of Interest
	private transient POIManager managerPOI;
	private transient POISpecialManager managerSpecialPOI;	
	private transient POI adjustingPOI;
	
	//Region of Interest
	private transient ROIShape [] roi;
	private transient ROIShape adjustingShape;
	
	private transient TransformableShape adjustingLOITransformableShape, adjustingRealShape, selectionShape;
	
	//Video Capture
	private transient VideoCaptureListener videoCaptureListener;
	
	private Rectangle selectionShapeBounds, adjustingRealShapeBounds, adjustingShapeBounds, boundingBox;		
	private Rectangle[] bounds;
	private Point polyLineStart, polyLineLast, current, calcLabel, tempPOIPoint, checkBoundsPoint, adjustingLOIShapeGrabPoint, adjustingShapeGrabPoint, adjustingRealShapeStartPoint, selectionShapeStartPoint, editingPoint, orientL, orientR, orientA, orientP;	
	private Point[] northHandle, northEastHandle, eastHandle, southEastHandle, southHandle, southWestHandle, westHandle, northWestHandle;
	private GeneralPath polyLinePath, allSelectedBoundsPath;
	private GeneralPath[] handlesPath;
	private RectangularShape structureElement;
				
	private Point2D.Double centroidImage, centroidTransformed, crosssectionPoint, verticalTop, verticalBottom, horizontalLeft, horizontalRight, tempTransformedPoint;
		
	private AffineTransform finalTransform, scaleFinalTransform, screenTransform, screenTransformNoScale, zoomTransform, scaleFinalTransformRetina, scaleFinalTransformImage, zoomTransformImage, finalTransformImage, finalTransformRetina, finalTransformNoScale, finalNoRadioTransform, radiologicalTransform, shapeTransform, scaleTransform, polyLineScreenTransform;
	private AffineTransform scaleFileNoRadioTransform, scaleFinalNoRadioTransformImage, scaleFinalNoRadioTransformRetina;
	
	private transient Timer videoCaptureTimer;
				
	/**
	 * These images are resolved relative to the Mango class at class load. If one of them is
	 * missing, the null URL makes ImageIcon fail and this class cannot initialize. The hotspot is
	 * (15,15) for every cursor except the magic wand, which uses (11,11).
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
	private final static Color[] ORIENTATION_CERTAINTY_COLORS = new Color[] {  new Color(255, 0, 0, 200),  new Color(255, 255, 0, 200),  new Color(255, 255, 255, 200) };
	private final static Color[] ORIENTATION_CERTAINTY_COLORS_BACKGROUND = new Color[] {  new Color(255, 0, 0, 128),  new Color(255, 255, 0, 128),  new Color(255, 255, 255, 128) };
	public static final Color COLOR_WHITE_ALPHA = new Color(255, 255, 255, 128);
	
	private final static MangoNumberFormatter FOMATTER_LONG = new MangoNumberFormatter(1);
	private final static MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
	private final static Stroke STOKE_TOOL = new BasicStroke(2);

	/**
	 * This stroke is 1 pixel wide and alternates 5 units drawn with 5 units skipped, starting with
	 * a drawn dash.
	 */
	private final static Stroke STROKE_DASH = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[]{5,5}, 0);
	
	/**
	 * This transform and RETINA_XFORM undo each other. For example, the point (10,20) maps to
	 * (20,40) under RETINA_XFORM, and RETINA_INVERSE_XFORM maps it back to (10,20).
	 */
	public final static AffineTransform RETINA_INVERSE_XFORM = new AffineTransform(.5, 0, 0, .5, 0, 0);
	public final static AffineTransform RETINA_XFORM = new AffineTransform(2F, 0, 0, 2F, 0, 0);

	public static final double ROI_TOOL_SIZE_MULTIPLIER_NORMAL = 1.0;
	public static final double ROI_TOOL_SIZE_MULTIPLIER_SMALL = 0.25;
	public static final int MAX_LABELS_DRAWN = 8;
	public static final int MOUSE_SCROLL_THRESHLD = 5;
	public static final int OVERLAY_SLICE_MAX = -1;
	public static final int OVERLAY_SLICE_MIN = 0;
	public static final int PADDING = 8;	
	/**
	 * In ARGB ints, -1 is 0xFFFFFFFF (opaque white) and 0xFF000000 is opaque black. The overlay
	 * minimum of 0 is fully transparent.
	 */
	public static final int SCREEN_SLICE_MAX = -1;
	public static final int SCREEN_SLICE_MIN = 0xFF000000;
	public static final int TOUCH_TARGET_DEFAULT_SIZE = 3;
		
	private static final long serialVersionUID = 1L;

	private transient Vector<BufferedImage> videoFrames;
	
	/**
	 * These two transforms are final, so the same instances are kept for the life of the component
	 * and can only be changed in place.
	 */
	private final AffineTransform finalTransform2 = new AffineTransform();
	private final AffineTransform zoomTransform2 = new AffineTransform();

	/**
	 * The component registers itself for its own mouse, motion and wheel events, so the handlers
	 * in this class receive input without outside wiring.
	 */
	public ScreenSlice(SliceViewer viewer){							
		this.viewer = viewer;
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);		
		setDoubleBuffered(true);		
		setOpaque(true);
		// mango has to be assigned before the isApplet check below reads it.
		toolBox = viewer.getToolBox();
		mango = viewer.getMango();
		
		// A drop target is created only outside an applet. Drops are handed to the viewer as the
		// listener, and the target is active at once.
		if(!mango.isApplet())
			new DropTarget (this, DnDConstants.ACTION_COPY, viewer, true);

		pluginOverlays = new ArrayList<BufferedImage>();
		// This call comes last, after every field set in the constructor has been assigned.
		needsImageUpdate();
	}
	
	/**
	 * The Vector permits duplicates, so a listener added twice is stored twice. The flag becomes
	 * true on the first add, and nothing in this method clears it.
	 */
	public void addSliceListener(SliceListener sl) {
		sliceListeners.add(sl);
		initializedSliceListeners = true;
	}
	
	/**
	 * Translation is refused while incrementShapeFlag is set or while the viewer has editing
	 * disabled.
	 */
	public boolean canTranslate(){
		return (!incrementShapeFlag && !viewer.isEditingDisabled());
	}

}
