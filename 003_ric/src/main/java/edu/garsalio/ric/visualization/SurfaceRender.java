package edu.garsalio.ric.visualization;
import com.sun.j3d.utils.universe.SimpleUniverse;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.DisplayInfo;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.PlatformSpecificSafe;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.web.SurfacePicker13;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DBuffer;
import javax.media.j3d.Material;
import javax.media.j3d.ModelClip;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A Canvas3D that renders the surface view for Mango inside a
 * SurfaceViewerFrame, using a SimpleUniverse.
 */
public class SurfaceRender extends Canvas3D implements MouseListener,
	MouseMotionListener, MouseWheelListener, ViewerAssociated,
	SurfaceController, OverlayListener, SurfaceBuilder, MangoViewer,
	Capturable, SurfaceScalarsBuilderListener, CoordinateConverter {
    
    private static final long serialVersionUID = 1L;

    // Fields
    private MangoSurfaceViewer viewer;
    private SimpleUniverse universe;
    private SurfaceViewerFrame frame;
    private String name;
    private Object toolBoxState;
    
    private Shape3D axialShape;
    private Shape3D coronalShape;
    private Shape3D sagittalShape;
    
    private BranchGroup bg1;
    private BranchGroup bg2;
    private BranchGroup bg3;
    private TransformGroup coronalTransformGroup;
    private TransformGroup axialTransformGroup;
    private TransformGroup sagittalTransformGroup;
    private Transform3D userTransform;
    private Transform3D userTransformTemp;
    private Transform3D userTransformInverse;
    private BranchGroup pickingBranchGroup;
    
    private TransformGroup tgRotate;
    private OrderedGroup orderedGroup;
    
    private ModelClip axialModClip;
    private ModelClip coronalModClip;
    private ModelClip sagittalModClip;
    
    private Color3f color;
    private Appearance[] surfaceApps;
    private Material material;
    private ColoringAttributes ca;
    private TransparencyAttributes ta; 
    
    private Transform3D rememberedRotation;
    private Transform3D rememberedZoom;
    private Transform3D rememberedZoomScroll;
    private Transform3D rememberedTranslate;
    
    private String buildString;
    private String formatString;
    
    private Vector<SurfaceOverlay> overlays = new Vector<SurfaceOverlay>();
    private Background background;
    private View view;
    
    private SurfaceOverlayLoader rebuildLoader;
    private SurfacePicker picker;
    
    // Add-shapes-related Fields
    private TreeMap<String, SurfaceShape> addedShapes = new TreeMap<String, SurfaceShape>();
    
    // Marker-related Fields
    private TreeMap<Integer, Marker> allMarkers = new TreeMap<Integer, Marker>();
    private TreeMap<Integer, MarkerLine> allMarkerLines = new TreeMap<Integer, MarkerLine>();
    private Vector<Point3d> debuggingMarkers = new Vector<Point3d>();
    private Marker grabbedMarker;
    private Point3d grabPoint;

    // Cut Plane-related Fields
    private BranchGroup planesGroupAxial;
    private BranchGroup planesGroupCoronal;
    private BranchGroup planesGroupSagittal;
    
    private Shape3D activePlanesAxial;
    private Shape3D activePlanesCoronal;
    private Shape3D activePlanesSagittal;
    
    private Shape3D crosshairLineZ;
    private Shape3D crosshairLineY;
    private Shape3D crosshairLineX;
    
    private Point3d currentCoordinate;
    
    private Point3d axialP1;
    private Point3d axialP2;
    private Point3d axialP3;
    
    private Point3d coronalP1;
    private Point3d coronalP2;
    private Point3d coronalP3;
    
    private Point3d sagittalP1;
    private Point3d sagittalP2;
    private Point3d sagittalP3;
    
    private Vector3d p3p1Vec;
    private Vector3d p3p2Vec;
    private Vector3d crossVec;

    private TransformGroup tgOrientationSup;
    private TransformGroup tgOrientationInf;
    private TransformGroup tgOrientationAnt;
    private TransformGroup tgOrientationPost;
    private TransformGroup tgOrientationLeft;
    private TransformGroup tgOrientationRight;
    private Transform3D transformOrientation;

    private OrientedShape3D orientationLeft;
    private OrientedShape3D orientationRight;
    private OrientedShape3D orientationAnt;
    private OrientedShape3D orientationPost;
    private OrientedShape3D orientationSup;
    private OrientedShape3D orientationInf;

    private float[] scaleOrient;

    // Texturing-related Fields
    private Texture2D textureAxial;
    private Texture2D textureCoronal;
    private Texture2D textureSagittal;
    
    private ImageComponent2D textureAxialImage;
    private ImageComponent2D textureCoronalImage;
    private ImageComponent2D textureSagittalImage;
    
    private Shape3D texturePlanesAxial;
    private Shape3D texturePlanesCoronal;
    private Shape3D texturePlanesSagittal;
    
    private ModelClip axialTextureModClip;
    private ModelClip coronalTextureModClip;
    private ModelClip sagittalTextureModClip;
    
    private BufferedImage textureImageAxial;
    private BufferedImage textureImageCoronal;
    private BufferedImage textureImageSagittal;
    
    private TransformGroup axialTextureGroup;
    private TransformGroup coronalTextureGroup;
    private TransformGroup sagittalTextureGroup;
    
    // Local copy of text labels
    private String[] currentLabels;

    // Text labels-related Fields
    public static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 11);

    public static final Color LABEL_COLOR_ORANGE = Constants.MOUSE_LABEL_COLOR_ORANGE;

    // Transform-related Fields
    private TransformGroup tgTranslate;
    private Transform3D transformTranslate;
    /**
     * Scratch storage for a 4x4 matrix as 16 doubles.
     */
    private double[] translateTempMat = new double[16];
    
    private TransformGroup tgZoom;
    private Transform3D transformZoom;
    private double[] zoomTempMat = new double[16];
    
    private TransformGroup tgZoomScroll;
    private Transform3D transformZoomScroll;
    private double[] zoomScrollTempMat = new double[16];
    
    private Transform3D transformRotate;
    private double[] rotateTempMat = new double[16];
    
    private double xSize;
    private double ySize;
    private double zSize;
    private double decimationPercent;
    private double threshold;
    private double[][] preTrans;
    private double[][] postTrans;
    private double[][] tempTrans1;
    private double[] userTrans;
    private double[][] sizeTrans;
    private double[][] sizeInverseTrans;
    
    private double initialZoom;
    
    // boolean Fields
    private boolean initialized;
    private boolean isPressed;
    private boolean isShowingAllPlanes;
    private boolean isShowingMainPlane;
    private boolean isUsingAxialCutPlane;
    private boolean isUsingCoronalCutPlane;
    private boolean isUsingSagittalCutPlane;
    private boolean isSticky;
    private boolean isShowingCutPlanes;
    private boolean fpsInitialized;
    private boolean isCreating;
    private boolean isOrientationVisible;
    private boolean isShowingShapes;
    private boolean isShowingSurface;
    private boolean isNiceShading;
    private boolean isShowingCrosshairs;
    private boolean isKilled;
    private boolean isShowingTextures;
    private boolean ignoreVertexColors;
    private boolean addOverlaysWhenFinishedBuilding;
    private boolean isShowingInfoPanel;
    /**
     * Shape syncing is the only boolean that starts true; all the other flags start false.
     */
    private boolean isSyncingShapes = true;
    private boolean isDead;
    private boolean settingFromFile;
    
    private float[] activePlaneVertsAxial;
    private float[] activePlaneVertsCoronal;
    private float[] activePlaneVertsSagittal;

    private float[] activePlaneVertsAxialTexture;
    private float[] activePlaneVertsCoronalTexture;
    private float[] activePlaneVertsSagittalTexture;
    
    private float[] crosshairLineVertsZ;
    private float[] crosshairLineVertsY;
    private float[] crosshairLineVertsX;
    
    private float xHalf;
    private float yHalf;
    private float zHalf;

    // Plane offsets
    public float x_offset;
    public float y_offset;
    public float z_offset;
    
    // Lighting- and material-related Fields
    private float ambient;
    private float diffuse;
    private float emissive;
    private float specular;
    private float shininess;
    
    private float longestSize;
    private float scale;
    
    private float searchDistance;

    private long[] frameTimes;
    public static final int FPS_COUNT = 10;
    private long buildTime;
    
    private int xDim;
    private int yDim;
    private int zDim;

    private int mainDirection;
    private int xSlice;
    private int ySlice;
    private int zSlice;
    
    // Type of Surface
    private int polygonType;
    
    // Fields relating to texture slices
    private int textureXdim;
    private int textureYdim;
    private int textureZdim;
    private int frameTimeIndex;
    
    private int numberOfTriangles;
    private int numberOfPoints;
    private int pointCounter = 1;
    private int lineCounter = 1;
        
    // Octant states
    private int pickedOctant;
    /**
     * Octant values are bit flags: bit 0 is left, bit 1 anterior and bit 2 superior; a clear bit
     * means right, posterior or inferior. The value indexes OCTANT_LABELS, e.g. LAS = 1|2|4 = 7
     * gives "LAS", and RPI = 0 gives "RPI".
     */
    public static final int OCTANT_LEFT = 1;
    public static final int OCTANT_ANTERIOR = 2;
    public static final int OCTANT_SUPERIOR = 4;
    public static final int OCTANT_LPI = OCTANT_LEFT;
    public static final int OCTANT_RPI = 0;
    public static final int OCTANT_LAI = OCTANT_LEFT | OCTANT_ANTERIOR;
    public static final int OCTANT_RAI = OCTANT_ANTERIOR;
    public static final int OCTANT_LPS = OCTANT_LEFT | OCTANT_SUPERIOR;
    public static final int OCTANT_RPS = OCTANT_SUPERIOR;
    public static final int OCTANT_LAS = OCTANT_LEFT | OCTANT_ANTERIOR | OCTANT_SUPERIOR;
    public static final int OCTANT_RAS = OCTANT_ANTERIOR | OCTANT_SUPERIOR;
    
    // Mapping from octant numbers to labels
    public static final String[] OCTANT_LABELS = new String[]{ "RPI", "LPI",
	    "RAI","LAI","RPS","LPS","RAS","LAS" };

    // Java3D-version-related Fields and methods
    private static String java3dVersion = PlatformSpecificSafe.JAVA3D_VERSION;
    private static String java3dRenderer = PlatformSpecificSafe.JAVA3D_RENDERER;
    
    static {
        // The platform-supplied Java3D version and renderer strings win; only when one is empty is
        // it read from the VirtualUniverse properties. Static initializers run in textual order,
        // so this block runs before is3_1 and isDirectX below are computed from these strings.
        if (java3dVersion.length() == 0) {
          final Map<?,?> vuMap = VirtualUniverse.getProperties();
          java3dVersion = (String) vuMap.get("j3d.version").toString();
        }
        if (java3dRenderer.length() == 0) {
          final Map<?,?> vuMap = VirtualUniverse.getProperties();
          java3dRenderer = (String) vuMap.get("j3d.renderer").toString();
        }
    }
    /**
     * Plain substring test on the version string: any version text containing "1.3" sets this
     * flag.
     */
    private static boolean is3_1 = java3dVersion.indexOf("1.3") != -1;
    /**
     * Case-insensitive match, so renderer names such as "DirectX" or "Direct3D" both set the flag.
     */
    private static boolean isDirectX = java3dRenderer.toLowerCase().indexOf("direct") != -1;
    static {
        System.err.println("\nJava3D Version: " + getVersion()); 
        System.err.println("Render Mode: " + getRendererInfo());
    }
    public static String getVersion() { return java3dVersion; }
    public static String getRendererInfo() { return java3dRenderer; }
    public static boolean isUsingDirectX() { return isDirectX; }
    
    // View-state preferences
    private static boolean viewStateCrosshairs;
    private static boolean viewStateAllPlanes;
    private static boolean viewStateCutPlanes;
    private static boolean viewStateMainPlane;
    
    private static boolean preferencesLoaded;    
        
    // Static Fields
    public static final Color3f CROSSHAIR_COLOR = new Color3f((float) Constants.CROSSHAIRS_COLOR.getRed() / 255f, (float) Constants.CROSSHAIRS_COLOR.getGreen() / 255f, (float) Constants.CROSSHAIRS_COLOR.getBlue() / 255f);
    public static final int WINDOW_PAD = 4;
    public static final int INNER_PAD = 4;
    
    public static final int STICKY_THRESHOLD = 12;
    
    public static final Color3f DEFAULT_BACKGROUND = new Color3f(Color.GRAY);
        
    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(0);
    
    // Description of this Capturable.
    public static final String DESCRIPTION = "Surface";

    // Identity Transform3D (as a double array)
    public static final double[] IDENTITY_TRANSFORM = new double[]{ 1.0,0.0,0.0,0.0,
        0.0,1.0,0.0,0.0,
        0.0,0.0,1.0,0.0,
        0.0,0.0,0.0,1.0 };
    
    /**
     * Row-major 4x4 with a zero translation column and a last row of 0 0 0 1; only the upper 3x3
     * rotation part is non-trivial.
     */
    public static final double[] INITIAL_ROTATE = new double[]{ 0.6198046976692532,
        0.7731783344908192,
        0.13430338722899293,
        0.0,
        -0.45662307201087715,
        0.2161369828098733,
        0.863006474349568,
        
        0.0,0.6382299795955513,-0.5962214921787877,0.4870137835930525,0.0,0.0,0.0,0.0,1.0 };
    
    //*** CONSTRUCTORS *******************************************************
        
    /**
     * Creates and initializes a new SurfaceRender.
     */
    public SurfaceRender(MangoSurfaceViewer aViewer) {
	// The canvas is created with SimpleUniverse's preferred graphics configuration; as the super
	// call it has to come first.
	super(SimpleUniverse.getPreferredConfiguration());

	// Select picker.
	if (isJava3D_3_1())
	    picker = new SurfacePicker13();
	else
	    picker = new SurfacePicker15();
	
	viewer = aViewer;
	// Passes the renderer detection to the executive before any other setup.
	viewer.getMangoExecutive().setUsingDirectX(isDirectX);
	polygonType = PolygonAttributes.POLYGON_FILL;

	// Vertex colors are ignored by default and the single color below is used instead.
	ignoreVertexColors = true;
	color = new Color3f(Color.WHITE);

	// Plane- and showing shape-related booleans:
	if (!preferencesLoaded) {
	    viewStateCrosshairs = viewer.getMangoExecutive().getViewStateCrosshairs();
	    viewStateAllPlanes = viewer.getMangoExecutive().getViewStateAllPlanes();
	    viewStateCutPlanes = viewer.getMangoExecutive().getViewStateCutPlanes();
	    viewStateMainPlane = viewer.getMangoExecutive().getViewStateMainPlane();
	    preferencesLoaded = true;
	}
	// Each instance starts from the shared preferences but keeps its own flags afterwards.
	isShowingCrosshairs = viewStateCrosshairs;
	isShowingMainPlane = viewStateMainPlane;
	isShowingCutPlanes = viewStateCutPlanes;
	isShowingAllPlanes = viewStateAllPlanes;
	isShowingTextures = true;
	isShowingShapes = true;
	isShowingSurface = true;

	mainDirection = viewer.getMainSliceDirection();

	currentCoordinate = new Point3d();
	
	axialP1 = new Point3d();
	axialP2 = new Point3d();
	axialP3 = new Point3d();
	
	coronalP1 = new Point3d();
	coronalP2 = new Point3d();
	coronalP3 = new Point3d();
	
	sagittalP1 = new Point3d();
	sagittalP2 = new Point3d();
	sagittalP3 = new Point3d();
	
	p3p1Vec = new Vector3d();
	p3p2Vec = new Vector3d();
	crossVec = new Vector3d();
	
	// Radiological mode starts on the left-anterior-inferior octant, otherwise
	// left-posterior-superior.
	if (viewer.getMangoExecutive().isRadiologicalMode())
	    pickedOctant = OCTANT_LAI;
	else
	    pickedOctant = OCTANT_LPS;
	
	rememberedZoom = new Transform3D(IDENTITY_TRANSFORM);
	rememberedRotation = new Transform3D(INITIAL_ROTATE);
	rememberedZoomScroll = new Transform3D(IDENTITY_TRANSFORM);
	rememberedTranslate = new Transform3D(IDENTITY_TRANSFORM);

	// With a dummy viewer searchDistance is never set here and stays 0.
	if (!usesDummyViewer())
	    searchDistance = (float) OverlayPanel.getDistanceDefault(this);
	
	// Must run after rememberedZoom is created above, because it overwrites rememberedZoom's
	// matrix; moving this call earlier would throw a NullPointerException.
	updateDimensionContingentInfo();
	
	// Square start size, based on the viewer's width
	Dimension dim = viewer.getViewerSize();
	// Both sides use the viewer's width, giving a square window.
	Dimension startDim = new Dimension(dim.width, dim.width);
	
	// Dummy viewers are placed relative to this canvas, applets are centered on the viewer, and
	// all others are placed relative to the viewer's frame.
	if (usesDummyViewer())
	    frame = viewer.makeSurfaceFrame(this, DisplayInfo.getNextWindowLocation(this, 
		    startDim, viewer.getMangoExecutive().getAllViewerAndToolboxArea()), startDim);
	else if (viewer.getMangoExecutive().isApplet()) {
	    frame = viewer.makeSurfaceFrame(this, DisplayInfo.getCenterDialogLocation((Component) viewer, 
		    startDim), startDim);
	}
	else
	    frame = viewer.makeSurfaceFrame(this, DisplayInfo.getNextWindowLocation(viewer.getFrame(), startDim, 
		    viewer.getMangoExecutive().getAllViewerAndToolboxArea()), startDim);

	addMouseListener(this);
	addMouseMotionListener(this);
	addMouseWheelListener(this);

	// The frame must already exist, so this has to follow makeSurfaceFrame; key events on the
	// canvas go to the frame.
	addKeyListener(frame);
	initializeFPSCounter();
	
	// Focus is requested after the key listener is attached so that the first keystrokes reach the
	// frame.
	requestFocusInWindow();
	
        setBackground(Color.BLACK);
    }


    public void updateDimensionContingentInfo() {
	xDim = viewer.getXDim();
	yDim = viewer.getYDim();
	zDim = viewer.getZDim();
	xSize = viewer.getXSize();
	ySize = viewer.getYSize();
	zSize = viewer.getZSize();
	
	// Half the physical extent on each axis; for example, 256 voxels of 0.5 give 64.
	xHalf = (float)(xDim * xSize) / 2f;
	yHalf = (float)(yDim * ySize) / 2f;
	zHalf = (float)(zDim * zSize) / 2f;
	
	// Offsets are one tenth of a voxel's size on that axis, for example 0.1 for 1.0 voxels.
	x_offset = (float)(xSize * 0.1);
	y_offset = (float)(ySize * 0.1);
	z_offset = (float)(zSize * 0.1);
	
	// Largest voxel size, not the largest extent; the extent comparison is done separately below.
	longestSize = (float) xSize;
	if (ySize > longestSize)
	    longestSize = (float) ySize;
	if (zSize > longestSize)
	    longestSize = (float) zSize;
	
	makeTransforms();
	
	// Scale for plane drawing
	float xRange = (float)(xSize * xDim);
	float yRange = (float)(ySize * yDim);
	float zRange = (float)(zSize * zDim);
	
	float longestRange = xRange;
	if (yRange > longestRange)
	    longestRange = yRange;
	if (zRange > longestRange)
	    longestRange = zRange;
	
	// Scale relative to a 256-unit extent; for example, a longest range of 180 x 1.2 = 216 gives
	// 0.84375, and 256 x 1.0 gives 1.0.
	scale = longestRange / 256f;

	// Negative z offset of one and a half times the y extent; for example, yDim 256 with ySize 1.0
	// gives -384.
	initialZoom = -1.5 * (yDim * ySize);

	// Row-major 4x4, so initialZoom lands in the z translation (index 11). The whole matrix is
	// replaced, discarding any earlier zoom.
	rememberedZoom.set(new double[]{ 1.0,0.0,0.0,0.0,
		0.0,1.0,0.0,0.0,
		0.0,0.0,1.0,initialZoom,
		0.0,0.0,0.0,1.0 });   
    }
    
    
    //*** VIEW-STATE METHODS *************************************************

    
    /**
     * Returns the stored view-state preferences.
     */
    public static boolean getViewStateAllPlanes() { return viewStateAllPlanes; }
    public static boolean getViewStateCutPlanes() { return viewStateCutPlanes; }
    public static boolean getViewStateMainPlane() { return viewStateMainPlane; }
    public static boolean getViewStateCrosshairs() { return viewStateCrosshairs; }
    
    /**
     * Sets whether to show all planes in the
     * viewing panel, for preference saving.
     * 
     * @param bool {@code true} to show the all planes, {@code false} not to
     */
    public void setViewStateAllPlanes(boolean bool) { 
	// Changes only the shared preference and the executive's copy; this view's isShowingAllPlanes
	// flag is left untouched.
	viewStateAllPlanes = bool;
	viewer.getMangoExecutive().setViewStateAllPlanes(bool);
    }

    public void setViewStateCutPlanes(boolean bool) { 
	viewStateCutPlanes = bool;
	viewer.getMangoExecutive().setViewStateCutPlanes(bool);
    }

    public void setViewStateMainPlane(boolean bool) { 
	viewStateMainPlane = bool;
	viewer.getMangoExecutive().setViewStateMainPlane(bool);
    }
    
    public void setViewStateCrosshairs(boolean bool) { 
	viewStateCrosshairs = bool;
	viewer.getMangoExecutive().setViewStateCrosshairs(bool);
    }

    
    //*** BEAN and PROPERTY METHODS ******************************************

    public void setAsKilled() { isKilled = true; }
    
    /**
     * Also counts as killed while the viewer is closing; a null viewer only relies on the explicit
     * flag.
     */
    protected boolean isKilled() { return isKilled || (viewer != null && viewer.isClosing()); }
    
    /**
     * Resets only the explicit flag; a closing viewer still reports killed.
     */
    protected void clearKilledState() { isKilled = false; }
    
    
    //*** FPS-COUNTER METHODS ***********************************************
    
    private void initializeFPSCounter() {
	// Every slot starts at -1, marking no frame time recorded yet; the array holds FPS_COUNT
	// entries.
	frameTimes = new long[FPS_COUNT];
	for (int ctr = 0; ctr < FPS_COUNT; ctr++)
	    frameTimes[ctr] = -1;
    }

    //*** BUILD-TIME METHODS ************************************************
    
    public double getBuildTime() { return (double)buildTime / 1000d; }
    /**
     * getBuildTime divides by 1000, so a stored 2500 reads back as 2.5.
     */
    public void setBuildTime(long val) { buildTime = val; }
    
    
    //*** WINDOW/DIALOG-INITIALIZATION METHODS ***************************

    
    /**
     * Returns {@code true} if this view is initialized.
     * @return {@code true} if this view is initialized, {@code false} otherwise
     */
    public boolean isInitialized() { return initialized; }
    
    
    /**
     * Returns {@code true} if the FPS counter is initialized.
     * 
     * @return {@code true} if the FPS counter is initialized
     */
    public boolean isFPSInitialized() { return fpsInitialized; }
    
    /**
     * Returns the duration of the last rendered frame.
     */
    public long getFrameTime() {
	// universe is not assigned in the constructor, so this must not be called before the universe
	// exists.
	return universe.getViewer().getView().getLastFrameDuration();
    }
    
    
    /**
     * Adds a shape without overlays.
     */
    public void addShape(J3DBuffer allPoints, J3DBuffer allNormals, int[] allIndices, String readName, float[] color, boolean asIndices) {
	// Delegates with null as the last argument.
	addShapeFromFile(allPoints, allNormals, allIndices, readName, color, asIndices, null);
    }
}
