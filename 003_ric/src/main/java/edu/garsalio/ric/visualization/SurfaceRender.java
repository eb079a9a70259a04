/*
 * Builds and drives the Java 3D scene for one surface viewer. The scene holds a surface mesh drawn
 * as three shapes over one shared geometry, each clipped by its own axial, coronal or sagittal
 * plane, plus translucent active planes, textured slice planes, crosshair lines, orientation
 * labels, added shapes and point and line markers. A surface arrives through setSurfaceFromFile or
 * addSurface, which both hand three shapes to letThereBeLight; that method builds the graph once
 * and later keeps it and swaps in new geometry. Slice positions from the viewer flow into
 * updateActivePlanes and updateModelClips, and mouse picks flow back out as markers, points of
 * interest and line ROIs kept in step with the 2D slice views. Scalar overlays live in one vector,
 * ordered like the 2D overlays and written into vertex colors. Most scene members stay null until
 * the first build, so visibility, appearance and position setters need it to have run.
 */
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
import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseZoom;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;
import com.sun.j3d.utils.image.TextureLoader;
import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.MangoViewerFrame;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Node;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Raster;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Text3D;
import javax.media.j3d.TriangleStripArray;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

/**
 * A Canvas3D that renders the surface view for Mango inside a
 * SurfaceViewerFrame, using a SimpleUniverse.
 *
 * Canvas3D that draws a loaded surface as three shapes over one geometry, plus an active plane, a
 * texture plane and a crosshair line for each direction.
 *
 * Canvas holding the axial, coronal and sagittal surface shapes, which share one user transform.
 * Most members stay null until letThereBeLight has run, so setters called before the first build
 * fail.
 *
 * Java3D canvas that builds and owns the surface scene graph, and turns mouse input into rotate,
 * zoom and translate changes on it.
 *
 * Java 3D canvas that draws the surface, keeps its scalar overlays in the same order as the 2D
 * views, and measures the whole surface or the part cut by the enabled planes.
 *
 * Canvas that renders surfaces in 3D for a MangoSurfaceViewer and also acts as that viewer's
 * surface controller, builder and coordinate converter; coordinate conversions are passed on to
 * the viewer.
 */
@SuppressWarnings("serial")
public class SurfaceRender extends Canvas3D implements MouseListener,
	MouseMotionListener, MouseWheelListener, ViewerAssociated,
	SurfaceController, OverlayListener, SurfaceBuilder, MangoViewer,
	Capturable, SurfaceScalarsBuilderListener, CoordinateConverter {
    
    private static final long serialVersionUID = 1L;

    // Fields
    private MangoSurfaceViewer viewer;
    /**
     * Created in letThereBeLight, so it is null before the first build and again after clear;
     * getFrameTime and the view settings depend on it.
     */
    private SimpleUniverse universe;
    private SurfaceViewerFrame frame;
    private String name;
    /**
     * Opaque value held for the tool box through getToolBoxState and setToolBoxState; nothing in
     * this class reads its contents.
     */
    private Object toolBoxState;
    
    //the actual surface pieces
    private Shape3D axialShape;
    /**
     * The three surface shapes share one geometry and differ only in appearance and in which model
     * clip applies to them, so each can show the same surface cut by a different plane.
     */
    private Shape3D coronalShape;
    private Shape3D sagittalShape;
    
    //Branch groups
    private BranchGroup bg1;
    /**
     * bg1 holds the coronal shape, bg2 the axial shape and bg3 the sagittal shape, each together
     * with its own model clip scoped to that group alone.
     */
    private BranchGroup bg2;
    private BranchGroup bg3;
    //TransformGroup for orientation markers and shapes
    private TransformGroup coronalTransformGroup;
    /**
     * All three shape transform groups receive the same user transform in updateTransform, so the
     * three copies of the surface always move together.
     */
    private TransformGroup axialTransformGroup;
    private TransformGroup sagittalTransformGroup;
    //Transform3D
    private Transform3D userTransform;
    /**
     * Scratch transform that updateTransform fills first, so the new value can be compared with
     * the old userTransform before it is overwritten.
     */
    private Transform3D userTransformTemp;
    /**
     * Recomputed as the inverse of userTransform on every updateTransform call.
     */
    private Transform3D userTransformInverse;
    /**
     * Set to bg1 in letThereBeLight; surface picks in pickPoint and updatePickedOctant test only
     * this group, which holds the coronal shape over the shared geometry.
     */
    private BranchGroup pickingBranchGroup;
    
    /**
     * Innermost transform group and the target of the mouse rotate behavior; it parents the
     * surface groups, planes, labels and every added shape, so addShape needs it to exist.
     */
    private TransformGroup tgRotate;
    // Ordered group containing the crosshair planes
    private OrderedGroup orderedGroup;
    
    //Model clips (sectioning planes)
    private ModelClip axialModClip;
    /**
     * Each surface clip uses a single plane slot: coronal slot 0, axial slot 1 and sagittal slot
     * 2, the same slots updateModelClips and updateShapeVisibility address.
     */
    private ModelClip coronalModClip;
    private ModelClip sagittalModClip;
    
    //appearance and lighting
    private Color3f color;
    /**
     * Appearances of the axial, coronal and sagittal shapes in that order, filled at the first
     * build and read by updateAppearance and setTransparency.
     */
    private Appearance[] surfaceApps;
    //appearance information for our shapes
    private Material material;
    /**
     * Coloring attributes taken from the axial appearance; both build paths give all three
     * appearances this same object, so a change here reaches every shape.
     */
    private ColoringAttributes ca;
    /**
     * Null means no transparency, which is exactly what isUsingTransparency reports.
     */
    private TransparencyAttributes ta; 
    
    /**
     * The four remembered transforms hold the last saved view: updatePosition and savePosition
     * write them, gotoSavedPosition copies them onto the live groups, and getSurfaceData saves
     * them with the surface.
     */
    private Transform3D rememberedRotation;
    private Transform3D rememberedZoom;
    private Transform3D rememberedZoomScroll;
    private Transform3D rememberedTranslate;
    
    //description of the build; cleared when a surface is set from file
    private String buildString;
    //string describing the format of the loaded surface file
    private String formatString;
    
    //overlays found in this surface
    private Vector<SurfaceOverlay> overlays = new Vector<SurfaceOverlay>();
    //Misc
    private Background background;
    /**
     * View of the universe, kept after letThereBeLight sets its clip distances and transparency
     * sorting.
     */
    private View view;
    
    /**
     * Non-null only while searchAllSurfaceOverlays is stepping through every overlay;
     * finishedBuildingSurfaceOverlay uses it to tell a full rebuild from one newly built overlay.
     */
    private SurfaceOverlayLoader rebuildLoader;
    /**
     * Picking strategy chosen in the constructor from the Java 3D version; every pick in this
     * class goes through getPickData and so through this object.
     */
    private SurfacePicker picker;
    
    // Add-shapes-related Fields
    private TreeMap<String, SurfaceShape> addedShapes = new TreeMap<String, SurfaceShape>();
    
    // Marker-related Fields
    private TreeMap<Integer, Marker> allMarkers = new TreeMap<Integer, Marker>();
    /**
     * Markers and lines are keyed by their display numbers from pointCounter and lineCounter; the
     * TreeMap keeps them in number order for menus, saving and searches.
     */
    private TreeMap<Integer, MarkerLine> allMarkerLines = new TreeMap<Integer, MarkerLine>();
    /**
     * Points queued by addDebuggingMarkerToAdd and drawn once letThereBeLight has created
     * orderedGroup.
     */
    private Vector<Point3d> debuggingMarkers = new Vector<Point3d>();
    /**
     * Marker currently carried by the mouse; non-null from the press that grabs it until the press
     * that drops it or doDelete.
     */
    private Marker grabbedMarker;
    /**
     * Copy of the carried marker's position at the time it was grabbed, used to find the lines
     * whose end still sits at that old position.
     */
    private Point3d grabPoint;

    // Cut Plane-related Fields
    private BranchGroup planesGroupAxial;
    /**
     * Each active plane has its own branch group so pickPoint can pick each plane separately.
     */
    private BranchGroup planesGroupCoronal;
    private BranchGroup planesGroupSagittal;
    
    //the active planes we see, one per direction
    private Shape3D activePlanesAxial;
    /**
     * Translucent quads marking the current slice in each direction; updateActivePlaneViews
     * decides which of them are visible.
     */
    private Shape3D activePlanesCoronal;
    private Shape3D activePlanesSagittal;
    
    // The crosshair lines
    private Shape3D crosshairLineZ;
    /**
     * Lines through the current point parallel to each axis: Z runs along z, Y along y and X along
     * x, each fixed at the current slices on the other two axes.
     */
    private Shape3D crosshairLineY;
    private Shape3D crosshairLineX;
    
    //holds information on the current x,y,z location of the active planes, in surface coordinates.
    private Point3d currentCoordinate;
    
    /**
     * Scratch points and vectors reused by every pickPoint call to build each active plane's
     * normal without allocating new objects per pick.
     */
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

    //Orientation markers (L, R, A, P, S, I)
    private TransformGroup tgOrientationSup;
    /**
     * Each orientation label sits in its own transform group carrying the shared scale transform
     * built in makeOrientation.
     */
    private TransformGroup tgOrientationInf;
    private TransformGroup tgOrientationAnt;
    private TransformGroup tgOrientationPost;
    private TransformGroup tgOrientationLeft;
    private TransformGroup tgOrientationRight;
    /**
     * Uniform scale by scale, so label text grows with the volume's extent.
     */
    private Transform3D transformOrientation;

    //OrientedShape3D for orientation
    private OrientedShape3D orientationLeft;
    private OrientedShape3D orientationRight;
    private OrientedShape3D orientationAnt;
    private OrientedShape3D orientationPost;
    private OrientedShape3D orientationSup;
    private OrientedShape3D orientationInf;

    //float array for orientation labels
    private float[] scaleOrient;

    // Texturing-related Fields
    private Texture2D textureAxial;
    /**
     * Textures of the three slice planes, sized with the power-of-two dimensions chosen in
     * makeTextureImages.
     */
    private Texture2D textureCoronal;
    private Texture2D textureSagittal;
    
    /**
     * Image components of the textures; updateTextures replaces their images on the event thread
     * when new slice images arrive.
     */
    private ImageComponent2D textureAxialImage;
    private ImageComponent2D textureCoronalImage;
    private ImageComponent2D textureSagittalImage;
    
    //texture planes for all 3 active slices
    private Shape3D texturePlanesAxial;
    /**
     * Textured quads drawn exactly on each slice, without the active planes' offset;
     * makeTexturePlane never builds them for a dummy viewer.
     */
    private Shape3D texturePlanesCoronal;
    private Shape3D texturePlanesSagittal;
    
    /**
     * Each texture clip holds the other two cut planes, so a slice image is trimmed to the region
     * being cut away rather than filling the whole volume.
     */
    private ModelClip axialTextureModClip;
    private ModelClip coronalTextureModClip;
    private ModelClip sagittalTextureModClip;
    
    /**
     * Buffered images of the padded texture sizes, created in makeTextureImages and handed to the
     * viewer.
     */
    private BufferedImage textureImageAxial;
    private BufferedImage textureImageCoronal;
    private BufferedImage textureImageSagittal;
    
    /**
     * Transform groups that mirror the texture planes: the axial one flips x and y, the coronal
     * one flips x, and the sagittal one stays at identity.
     */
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
    /**
     * Each interactive transform has a Transform3D scratch object and a 16-value array that
     * updateInfoPanel reads it into, so the panel update allocates nothing.
     */
    private Transform3D transformTranslate;
    private double[] translateTempMat = new double[16];
    
    private TransformGroup tgZoom;
    private Transform3D transformZoom;
    private double[] zoomTempMat = new double[16];
    
    private TransformGroup tgZoomScroll;
    private Transform3D transformZoomScroll;
    private double[] zoomScrollTempMat = new double[16];
    
    private Transform3D transformRotate;
    private double[] rotateTempMat = new double[16];
    
    //data for the active planes
    private double xSize;
    /**
     * Voxel sizes from the viewer; a voxel index times its size, offset by the half extent, gives
     * a surface coordinate.
     */
    private double ySize;
    private double zSize;
    /**
     * Held only for its getter and setter.
     */
    private double decimationPercent;
    private double threshold;
    /**
     * Built in makeTransforms; preTrans times the voxel-size scale maps voxel indices to surface
     * points and the inverse scale times postTrans maps back, which lets updateTransform move an
     * index-space matrix into surface space.
     */
    private double[][] preTrans;
    private double[][] postTrans;
    /**
     * Scratch matrix for the intermediate products in updateTransform.
     */
    private double[][] tempTrans1;
    /**
     * Row-major result of updateTransform before it is loaded into userTransformTemp.
     */
    private double[] userTrans;
    private double[][] sizeTrans;
    private double[][] sizeInverseTrans;
    
    /**
     * Z translation of the starting zoom, -1.5 times the volume's y extent; 256 voxels of 1 mm
     * give -384. updateInfoPanel subtracts it so the displayed zoom starts at 0.
     */
    private double initialZoom;
    
    // boolean Fields
    private boolean initialized;
    /**
     * True between mousePressed and mouseReleased; read for the cursor shape.
     */
    private boolean isPressed;
    //which planes are being shown
    private boolean isShowingAllPlanes;
    /**
     * The setShowing methods keep at most one of the three plane modes on; updateActivePlaneViews
     * checks them in the order all planes, main plane, cut planes.
     */
    private boolean isShowingMainPlane;
    //Flags, for which cutting planes are turned on
    private boolean isUsingAxialCutPlane;
    /**
     * Which planes cut the surface; these flags drive updateShapeVisibility, the model clip
     * enables, texture plane visibility and which plane hits pickPoint accepts.
     */
    private boolean isUsingCoronalCutPlane;
    private boolean isUsingSagittalCutPlane;
    private boolean isSticky;
    private boolean isShowingCutPlanes;
    /**
     * Turns true in preRender once more than FPS_COUNT frames have started.
     */
    private boolean fpsInitialized;
    /**
     * True while a surface is being built; buildSurface sets it and the end of letThereBeLight
     * clears it.
     */
    private boolean isCreating;
    private boolean isOrientationVisible;
    private boolean isShowingShapes;
    /**
     * Kept in step with the shapes' visibility by isShowingSurface, which rereads it from the
     * rendering attributes.
     */
    private boolean isShowingSurface;
    private boolean isNiceShading;
    private boolean isShowingCrosshairs;
    /**
     * Set through setAsKilled and cleared by buildSurface and clearKilledState.
     */
    private boolean isKilled;
    private boolean isShowingTextures;
    // Flag indicating whether the shape should ignore vertex colors
    private boolean ignoreVertexColors;
    //if true, when the surface finishes building, surface overlays will be added
    private boolean addOverlaysWhenFinishedBuilding;
    /**
     * When false updateInfoPanel does nothing, so the mouse handlers can call it on every drag.
     */
    private boolean isShowingInfoPanel;
    /**
     * Starts true; while true, markers and lines are mirrored to the slice viewer's POIs and line
     * ROIs, and picked points snap to voxel centres.
     */
    private boolean isSyncingShapes = true;
    /**
     * Flag set by setAsDead and reported by isDead; nothing else here reads it.
     */
    private boolean isDead;
    //set in setSurfaceFromFile()
    private boolean settingFromFile;
    
    //vertex caches for the active planes and the texture planes (4 XYZ points each)
    private float[] activePlaneVertsAxial;
    /**
     * These arrays are the very arrays given to the quads with setCoordRefFloat in
     * makeActivePlane, so updateActivePlanes repositions the planes by writing into them.
     */
    private float[] activePlaneVertsCoronal;
    private float[] activePlaneVertsSagittal;

    // The coordinates of the texture planes
    private float[] activePlaneVertsAxialTexture;
    /**
     * Allocated in makeActivePlane and handed by reference to the texture quads in
     * makeTexturePlane, which is why the active planes are made first.
     */
    private float[] activePlaneVertsCoronalTexture;
    private float[] activePlaneVertsSagittalTexture;
    
    //crosshair verts that run throughout the model, one line per axis.
    private float[] crosshairLineVertsZ;
    /**
     * Two XYZ points each, handed by reference to the line arrays made in makeCrosshairLine.
     */
    private float[] crosshairLineVertsY;
    private float[] crosshairLineVertsX;
    
    //hold half height, width and depth
    private float xHalf;
    /**
     * Half the volume extent on each axis, the shift that centres the surface on the origin; 256
     * voxels of 1 mm give 128.
     */
    private float yHalf;
    private float zHalf;

    // Plane offsets
    public float x_offset;
    /**
     * A tenth of a voxel on each axis; updateActivePlanes shifts each active plane by one offset
     * and each crosshair by five, while texture planes stay exactly on the slice.
     */
    public float y_offset;
    public float z_offset;
    
    // Lighting- and material-related Fields
    private float ambient;
    /**
     * Lighting factors; updateAppearance multiplies each into the surface color to get that
     * material component.
     */
    private float diffuse;
    private float emissive;
    private float specular;
    private float shininess;
    
    /**
     * Largest voxel size, used to space the orientation labels away from the volume.
     */
    private float longestSize;
    /**
     * Longest volume extent divided by 256; it scales the labels, the mouse behavior speeds and
     * the view clip distances with the size of the volume.
     */
    private float scale;
    
    /**
     * Distance given to SurfaceOverlayLoader when overlays are searched again; starts at
     * OverlayPanel's default unless a dummy viewer is used, and is also settable through
     * setLastUsedSearchDistance.
     */
    private float searchDistance;

    /**
     * Filled with -1 by initializeFPSCounter.
     */
    private long[] frameTimes;
    public static final int FPS_COUNT = 10;
    //the time when the surface was created, as millis past midnight, January 1, 1970; -1 if not built
    private long buildTime;
    
    // Dimensions, slice locations, etc.
    private int xDim;
    /**
     * Volume dimensions in voxels, read from the viewer in updateDimensionContingentInfo.
     */
    private int yDim;
    private int zDim;

    //if just one slice is being shown (not a cut map), this contains its direction.
    //0: axial
    //1: coronal
    //2: sagittal
    private int mainDirection;
    //x,y,z slices -- where active/cut planes should be, in terms of slices
    private int xSlice;
    /**
     * Slices last given to updateActivePlanes; updateModelClips places the clip planes from them.
     */
    private int ySlice;
    private int zSlice;
    
    // Type of Surface
    private int polygonType;
    
    // Fields relating to texture slices
    private int textureXdim;
    /**
     * Texture sizes: the power of two at or above each dimension, up to 1024; larger dimensions
     * are used as they are.
     */
    private int textureYdim;
    private int textureZdim;
    /**
     * Counts frames started, incremented in preRender.
     */
    private int frameTimeIndex;
    
    /**
     * Counts for the last surface set from file or given through the setters; a strip of n
     * vertices counts as n minus 2 triangles.
     */
    private int numberOfTriangles;
    private int numberOfPoints;
    /**
     * Next number for a new marker and a new line; both start at 1 and return to 1 when all are
     * removed or when the unsynced ones are renumbered.
     */
    private int pointCounter = 1;
    private int lineCounter = 1;
        
    // Octant states
    private int pickedOctant;
    /**
     * An octant is a bit set of these three flags, so its value 0 to 7 indexes OCTANT_LABELS:
     * OCTANT_LAS is 1|2|4 = 7, label LAS, and OCTANT_RPI is 0, label RPI. Each bit chooses which
     * side of that axis's cut plane is removed.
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
    /**
     * Values come from PlatformSpecificSafe; when either is empty the static block below reads it
     * from Java 3D's VirtualUniverse properties.
     */
    private static String java3dRenderer = PlatformSpecificSafe.JAVA3D_RENDERER;
    
    static {
        // Static initializers run in text order, so these strings are settled before is3_1 and
        // isDirectX are computed from them.
        if (java3dVersion.length() == 0) {
          final Map<?,?> vuMap = VirtualUniverse.getProperties();
          java3dVersion = vuMap.get("j3d.version").toString();
        }
        if (java3dRenderer.length() == 0) {
          final Map<?,?> vuMap = VirtualUniverse.getProperties();
          java3dRenderer = vuMap.get("j3d.renderer").toString();
        }
    }
    /**
     * True when "1.3" appears anywhere in the version string, so "1.3.1" matches and "1.5.2" does
     * not; it chooses the picker and whether geometry is read as float arrays or NIO buffers.
     */
    private static boolean is3_1 = java3dVersion.indexOf("1.3") != -1;
    /**
     * Case-insensitive match, so renderer names such as "DirectX" or "Direct3D" both set the flag.
     *
     * Static, so one platform choice sets the lighting defaults for every instance.
     */
    private static boolean isDirectX = java3dRenderer.toLowerCase().indexOf("direct") != -1;
    static {
        // Printed once per class load, not per instance.
        System.err.println("\nJava3D Version: " + getVersion()); 
        System.err.println("Render Mode: " + getRendererInfo());
    }
    public static String getVersion() { return java3dVersion; }
    public static String getRendererInfo() { return java3dRenderer; }
    public static boolean isUsingDirectX() { return isDirectX; }
    
    // View-state preferences
    private static boolean viewStateCrosshairs;
    /**
     * Plane and crosshair view preferences shared by every instance; the first constructor loads
     * them from the executive and the setViewState methods keep them current.
     */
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
     * Row-major 4x4 rotation used for the first tgRotate transform and the default remembered
     * rotation; resetPosition does not return to it but to a half turn about z.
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
	// Canvas3D needs a graphics configuration at construction; SimpleUniverse's preferred one is
	// used, while the universe itself is only created in letThereBeLight.
	super(SimpleUniverse.getPreferredConfiguration());

	// Select picker.
	if (isJava3D_3_1())
	    picker = new SurfacePicker13();
	else
	    picker = new SurfacePicker15();
	
	viewer = aViewer;
	viewer.getMangoExecutive().setUsingDirectX(isDirectX);
	polygonType = PolygonAttributes.POLYGON_FILL;

	ignoreVertexColors = true;
	color = new Color3f(Color.WHITE);

	// Plane- and showing shape-related booleans:
	if (!preferencesLoaded) {
	    // Only the first instance reads the executive; later instances start from whatever the
	    // shared statics hold by then.
	    viewStateCrosshairs = viewer.getMangoExecutive().getViewStateCrosshairs();
	    viewStateAllPlanes = viewer.getMangoExecutive().getViewStateAllPlanes();
	    viewStateCutPlanes = viewer.getMangoExecutive().getViewStateCutPlanes();
	    viewStateMainPlane = viewer.getMangoExecutive().getViewStateMainPlane();
	    preferencesLoaded = true;
	}
	// Each instance starts from the shared plane preferences, while textures, shapes and the
	// surface always start shown.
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
	
	// Radiological mode starts with octant LAI picked, otherwise LPS; the octant decides which
	// side of each cut plane is removed.
	if (viewer.getMangoExecutive().isRadiologicalMode())
	    pickedOctant = OCTANT_LAI;
	else
	    pickedOctant = OCTANT_LPS;
	
	// The remembered transforms must exist before updateDimensionContingentInfo, which overwrites
	// rememberedZoom with the initial zoom.
	rememberedZoom = new Transform3D(IDENTITY_TRANSFORM);
	rememberedRotation = new Transform3D(INITIAL_ROTATE);
	rememberedZoomScroll = new Transform3D(IDENTITY_TRANSFORM);
	rememberedTranslate = new Transform3D(IDENTITY_TRANSFORM);

	// A dummy viewer leaves searchDistance at 0.
	if (!usesDummyViewer())
	    searchDistance = (float) OverlayPanel.getDistanceDefault(this);
	
	updateDimensionContingentInfo();
	
	// Square start size, based on the viewer's width
	Dimension dim = viewer.getViewerSize();
	// The frame starts square, as wide as the viewer on both sides.
	Dimension startDim = new Dimension(dim.width, dim.width);
	
	// A dummy viewer is placed from this canvas, an applet centres the frame on the viewer, and
	// otherwise it goes to the next free spot beside the viewer's frame.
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

	// The frame listens to this canvas's keys, so shortcuts typed over the 3D view reach it.
	addKeyListener(frame);
	initializeFPSCounter();
	
	requestFocusInWindow();
	
        setBackground(Color.BLACK);
    }


    /**
     * Reads dimensions and voxel sizes from the viewer and derives everything that depends on
     * them. Example: 256 by 256 by 128 voxels of 1, 1 and 2 mm give half extents 128, 128 and 128,
     * offsets 0.1, 0.1 and 0.2, a longest range of 256 so scale 1, and an initial zoom of -384. It
     * overwrites rememberedZoom, so a zoom saved earlier is lost.
     */
    public void updateDimensionContingentInfo() {
	xDim = viewer.getXDim();
	yDim = viewer.getYDim();
	zDim = viewer.getZDim();
	xSize = viewer.getXSize();
	ySize = viewer.getYSize();
	zSize = viewer.getZSize();
	
	xHalf = (float)(xDim * xSize) / 2f;
	yHalf = (float)(yDim * ySize) / 2f;
	zHalf = (float)(zDim * zSize) / 2f;
	
	x_offset = (float)(xSize * 0.1);
	y_offset = (float)(ySize * 0.1);
	z_offset = (float)(zSize * 0.1);
	
	// Longest single voxel size; with 1, 1 and 2 mm voxels it is 2.
	longestSize = (float) xSize;
	if (ySize > longestSize)
	    longestSize = (float) ySize;
	if (zSize > longestSize)
	    longestSize = (float) zSize;
	
	// makeTransforms needs the sizes and half extents set just above.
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
	
	// Dividing by 256 makes scale 1 for a 256 mm volume; a 512 mm volume gives 2.
	scale = longestRange / 256f;

	initialZoom = -1.5 * (yDim * ySize);

	// Index 11 of a row-major 4x4 is the z translation, so the remembered zoom starts moved back
	// by initialZoom.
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
	// Updates the shared preference and persists it through the executive; it does not change this
	// instance's own flag, which setShowingAllPlanes does.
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
     * A closing viewer counts as killed even if setAsKilled was never called.
     */
    protected boolean isKilled() { return isKilled || (viewer != null && viewer.isClosing()); }
    
    protected void clearKilledState() { isKilled = false; }
    
    
    //*** FPS-COUNTER METHODS ***********************************************
    
    private void initializeFPSCounter() {
	frameTimes = new long[FPS_COUNT];
	for (int ctr = 0; ctr < FPS_COUNT; ctr++)
	    frameTimes[ctr] = -1;
    }

    //*** BUILD-TIME METHODS ************************************************
    
    public double getBuildTime() { return (double)buildTime / 1000d; }
    /**
     * buildTime is in milliseconds and getBuildTime reports seconds, so 2500 reads as 2.5 and the
     * -1 of an unbuilt surface reads as -0.001.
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
	// Needs the universe, so it only works between the first build and clear.
	return universe.getViewer().getView().getLastFrameDuration();
    }
    
    
    /**
     * Adds a shape without overlays.
     */
    public void addShape(J3DBuffer allPoints, J3DBuffer allNormals, int[] allIndices, String readName, float[] color, boolean asIndices) {
	// Same as adding a file shape with no overlays.
	addShapeFromFile(allPoints, allNormals, allIndices, readName, color, asIndices, null);
    }

	/**
	 * Turns raw buffers into an added SurfaceShape beside the main surface. With asIndices the
	 * triangle indices go through an indexed array, normals are generated when none are given, and
	 * the result is stripified; otherwise triangles holds strip lengths and the buffers are used
	 * directly. Up to three overlays ride in the color buffer so their values follow the vertices
	 * through the stripifier's reordering.
	 */
	public void addShapeFromFile(J3DBuffer allPoints, J3DBuffer allNormals,
										  int[] triangles, String readName, float[] color, boolean asIndices,
										  Vector<SurfaceOverlay> overlays) {

		TriangleStripArray triArray;
		IndexedTriangleArray indexedTriArray;
		GeometryInfo gi;

		// coordinates, 3-component colors, by-reference data with index-only access
		int bits = 2693;

		// The coordinate buffer holds x, y and z per point, so 300 floats mean 100 points.
		int numPointValues = allPoints.getBuffer().limit();
		int numPoints = numPointValues/3;
		int numTriangles = 0;
		indexedTriArray = null;
		triArray = null;
		gi = null;
		J3DBuffer allColors = null;
		// An empty vector counts as no overlays.
		boolean hasOverlays = overlays != null && overlays.size() > 0;
		SurfaceOverlay[] soRearranged = null;
		int allBits = bits;
		// The normals bit is added only for indexed input that already has normals; indexed input
		// without them gets normals from NormalGenerator instead.
		if ( asIndices && (allNormals != null && allNormals.getBuffer().limit() > 0) ) {
			// normals
			allBits |= 2;
		}

		if (hasOverlays && asIndices) {
			//we are ignoring vertex colors so let's give SurfaceOverlay the place where colors are normally stored
			//in case it wants to save that data later
			ByteBuffer colorsBufferByte = ByteBuffer.allocateDirect(numPointValues*4);
			// Java 3D reads by-reference NIO data directly, which requires direct buffers in the
			// platform's byte order.
			colorsBufferByte.order(ByteOrder.nativeOrder());
			FloatBuffer colorsBufferFloat = colorsBufferByte.asFloatBuffer();
			colorsBufferFloat.position(0);

			//let's put the scalar data into the vertex colors so that we can pick the shape and have those vertices report the correct values
			//we need to decide if there are 1 or more scalar arrays associated with the shape
			soRearranged = new SurfaceOverlay[3];
			int index = 0;
			Enumeration<SurfaceOverlay> en = overlays.elements();
			while (en.hasMoreElements() && index < 3) {
				soRearranged[index++] = en.nextElement();
			}

			//lets put the first scalar set into the vertex colors
			for (int ctr=0; ctr < numPoints; ctr++) {
				// Each point gets one float per slot and zero for an empty slot, so with two
				// overlays a point stores (s0, s1, 0); each overlay's scalars must hold at least
				// numPoints values.
				for (int ctrS=0; ctrS < 3; ctrS++) {
					if (soRearranged[ctrS] != null) {
						colorsBufferFloat.put(soRearranged[ctrS].getScalars().get(ctr));
					} else {
						colorsBufferFloat.put(0f);
					}
				}

			}


			allColors = new J3DBuffer(colorsBufferFloat);

		} else {
			//we'll have to fill this in so that Java3D does not complain about not having enough colors for each point
			ByteBuffer colorsBufferByte = ByteBuffer.allocateDirect(numPointValues*4);
			colorsBufferByte.order(ByteOrder.nativeOrder());
			FloatBuffer colorsBufferFloat = colorsBufferByte.asFloatBuffer();

			allColors = new J3DBuffer(colorsBufferFloat);

		}


		// In the indexed path the triangle count is a third of the index count: 900 indices give
		// 300 triangles.
		if ( asIndices ) {
			numTriangles = triangles.length/3;
			if (allNormals != null && allNormals.getBuffer().limit() > 0) {

				//no need to regenerate normals
				indexedTriArray = new IndexedTriangleArray(numPointValues/3, allBits, triangles.length);
				indexedTriArray.setCoordRefBuffer(allPoints);
				indexedTriArray.setCoordinateIndices(0, triangles);
				indexedTriArray.setNormalRefBuffer(allNormals);
				indexedTriArray.setColorRefBuffer(allColors);
				gi = new GeometryInfo(indexedTriArray);


			} else {

				indexedTriArray = new IndexedTriangleArray(numPointValues/3, allBits, triangles.length);
				indexedTriArray.setCoordRefBuffer(allPoints);
				indexedTriArray.setCoordinateIndices(0, triangles);
				indexedTriArray.setColorRefBuffer(allColors);
				gi = new GeometryInfo(indexedTriArray);

				NormalGenerator ng = new NormalGenerator();
				ng.generateNormals(gi);
			}


			// Stripifying turns the indexed triangles into strips, and the result is asked for by
			// reference and as NIO, the form the rest of this class reads back through
			// getCoordRefBuffer and getColorRefBuffer.
			Stripifier st = new Stripifier();
			st.stripify(gi);
			triArray = (TriangleStripArray)gi.getGeometryArray(true, false, true);
		} else {
			// Each strip of n vertices adds n minus 2 triangles and shorter strips add none, so
			// strip lengths 4, 3 and 2 give 3 triangles.
			numTriangles = 0;
			for (int ctr=0; ctr < triangles.length; ctr++) {
				if ( triangles[ctr] >= 3 ) {
					numTriangles += ( triangles[ctr]-2 );
				}
			}

			// drop index-only access and add normals
			triArray = new TriangleStripArray(numPointValues/3, (allBits & ~0x200) | 2, triangles);
			triArray.setCoordRefBuffer(allPoints);
			triArray.setNormalRefBuffer(allNormals);
			triArray.setColorRefBuffer(allColors);

		}
		// Capabilities are set now because a live scene graph only allows the reads and changes
		// enabled beforehand.
		triArray.setCapability(21);
		triArray.setCapability(19);

		Shape3D shape3d = new Shape3D(triArray, new Appearance());
		shape3d.setCapability(12);
		shape3d.setCapability(13);

		SurfaceShape surfaceShape = new SurfaceShape(shape3d, this, new Color3f(color[0], color[1], color[2]), readName );
		surfaceShape.setNumTriangles(numTriangles);
		// -1 marks a shape that was not built by a surface build, the same convention as
		// buildTime.
		surfaceShape.setBuildTime(-1L);

		if ( hasOverlays ) {

			// The scalars are read back from the stripified color buffer: every third float
			// starting at the slot's channel, giving one value per vertex of the new geometry in
			// its order. That vertex count can differ from numPoints, hence capacity divided by
			// three.
			if ( asIndices ) {
				for (int ctrS=0; ctrS < 3; ctrS++) {
					if (soRearranged[ctrS] != null) {
						//lets put the scalar values into their own buffer so we can chop out just the values we want
						FloatBuffer colorsBufferFloat = (FloatBuffer)triArray.getColorRefBuffer().getBuffer();
						int scalarsNewCount = colorsBufferFloat.capacity()/3;
						ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(scalarsNewCount*4);
						scalarsBufferByte.order(ByteOrder.nativeOrder());
						FloatBuffer scalarsBufferFloat = scalarsBufferByte.asFloatBuffer();
						for (int ctr=0; ctr < scalarsNewCount; ctr++) {
							scalarsBufferFloat.put(ctr, colorsBufferFloat.get(ctr*3+ctrS));
						}
						soRearranged[ctrS].setScalars(scalarsBufferFloat);

						surfaceShape.addSurfaceOverlay(soRearranged[ctrS]);
					}
				}
			} else {
				// Strip input keeps its vertex order, so every overlay is attached unchanged, not
				// just three.
				Enumeration<SurfaceOverlay> en = overlays.elements();
				while ( en.hasMoreElements() ) {
					surfaceShape.addSurfaceOverlay(en.nextElement());
				}
			}

			//the SurfaceOverlay takes control of the vertex colors
			surfaceShape.setIgnoreVertexColors(false);

		} else {
			//we don't have any overlays to keep track of so just set the object to ignore any vertex color info it might have
			surfaceShape.setIgnoreVertexColors(true);
		}

		// The common path names the shape, adds it to the scene and colors it.
		addShape(surfaceShape, null);

	}

	public void addShape(SurfaceShape aShape) {

		addShape(aShape, null);

	}

	/**
	 * Wraps the shape in a branch group and a transform group, attaches it under tgRotate so it
	 * turns with the surface, and registers it under a unique name. Needs the scene to be built.
	 * Repeated names get a counter: adding Skull twice gives Skull and Skull (2), and a third
	 * gives Skull (3).
	 */
	protected void addShape(SurfaceShape aShape, ProgressBar pb) {

		BranchGroup tempGroup = new BranchGroup();
		aShape.setBranch(tempGroup);

		TransformGroup tempTransformGroup = new TransformGroup();
		tempTransformGroup.setCapability(17);
		tempTransformGroup.setCapability(18);
		aShape.setTransformGroup(tempTransformGroup);

		tempGroup.addChild(tempTransformGroup);
		tempTransformGroup.addChild(aShape.getShape());

		// tgRotate was built with the children-extend capability, which is what allows adding to
		// it while the graph is live.
		tgRotate.addChild(tempGroup);

		String overlayName = aShape.getName();
		String name = overlayName;
		int ctr = 2;
		while (addedShapes.get(name) != null) {
			name = overlayName + " (" + ctr + ")";
			ctr++;
		}
		aShape.setName(name);
		addedShapes.put(name, aShape);

		// An optional progress bar is simply completed.
		if (pb != null) {

			pb.setValue(pb.getMax());

		}

		// The order is: restart rendering, recolor the shape from its overlays, then refresh the
		// menus that list shapes.
		updateSurface();
		addedShapeOverlayChanged(aShape, null);
		repaint();
		frame.updateMenu();
		frame.updateShapesMenu();

	}

	/**
	 * Empties the shape's geometry and overlays and drops it from the map; an unknown name does
	 * nothing.
	 */
	public void removeShape(String overlayName) {

		SurfaceShape shape = addedShapes.remove(overlayName);
		if (shape != null) {
			shape.getShape().removeAllGeometries();
			shape.removeAllSurfaceOverlays();
			shape.clear();
		}


	}

	/**
	 * Clears each shape before emptying the map, so no shape keeps its geometry or overlays.
	 */
	public void removeAllShapes() {

		Collection<SurfaceShape> values = addedShapes.values();
		Iterator<SurfaceShape> it = values.iterator();
		SurfaceShape shape;
		while (it.hasNext()) {
			shape = it.next();
			shape.getShape().removeAllGeometries();
			shape.removeAllSurfaceOverlays();
			shape.clear();
		}
		addedShapes.clear();

	}

	/**
	 * Each added shape, marker and line recomputes its own visibility, which the flags here feed.
	 */
	protected void updateAllShapesVisibility() {

		if (addedShapes.size() > 0) {
			Iterator<SurfaceShape> it = addedShapes.values().iterator();
			while (it.hasNext()) {
				it.next().updateVisible();
			}
		}

		if (allMarkers.size() > 0) {
			Iterator<Marker> it = getMarkers().iterator();
			while (it.hasNext()) {
				it.next().updateVisible();
			}
		}

		if (allMarkerLines.size() > 0) {
			Iterator<MarkerLine> it = getMarkerLines().iterator();
			while (it.hasNext()) {
				it.next().updateVisible();
			}
		}

	}

	public TreeMap<String, SurfaceShape> getAddedShapesMap() {

		return addedShapes;

	}

	/**
	 * Refreshes everything tied to the surface flags: texture planes, active planes, clips, slice
	 * images, then the shapes.
	 */
	protected void updateSurfaceVisibility() {

		updateTextureVisibility();
		updateActivePlaneViews();
		updateModelClips();
		updateTextures();
		updateSurface();

		// A hidden surface is applied straight to all three shapes, since updateShapeVisibility
		// would always leave the axial shape shown.
		if (!isShowingSurface) {
			axialShape.getAppearance().getRenderingAttributes().setVisible(
					isShowingSurface);
			coronalShape.getAppearance().getRenderingAttributes().setVisible(
					isShowingSurface);
			sagittalShape.getAppearance().getRenderingAttributes().setVisible(
					isShowingSurface);

		} else {

			updateShapeVisibility();

		}

		updateSurface();

	}

	public void setCreatingState(boolean bool) {
		isCreating = bool;
	}


	/**
	 * Always 0.1, whatever the surface.
	 */
	public double calculateDecimationError() {
		return .1;
	}

	/**
	 * Always reports success after clearing.
	 */
	public boolean close() {

		frame.setTitle("Closing...");
		clear();
		return true;
	}

	public void clear() {

		clear(true);

	}

	/**
	 * Tears the canvas down: stops rendering and the view, empties added shapes and the three
	 * surface shapes, detaches this canvas from the view, clears the frame and drops references.
	 * Afterwards addedShapes, the transforms and the scene are null, so nothing that touches them
	 * can run. Errors are printed and not thrown.
	 */
	public void clear(boolean doPause) {

		try {
			// Rendering and the behavior scheduler stop first so no frame or behavior runs while
			// the geometry is being emptied.
			stopRenderer();

			if (universe != null) {
				universe.getViewer().getView().stopBehaviorScheduler();
				universe.getViewer().getView().stopView();
			}

			Collection<SurfaceShape> values = addedShapes.values();
			if (values != null) {
				Iterator<SurfaceShape> it = values.iterator();
				SurfaceShape shape;
				while (it.hasNext()) {
					shape = it.next();
					shape.clear();
				}
			}
			addedShapes.clear();
			addedShapes = null;

			if (axialShape != null)
				axialShape.removeAllGeometries();
			if (coronalShape != null)
				coronalShape.removeAllGeometries();
			if (sagittalShape != null)
				sagittalShape.removeAllGeometries();
			axialShape = null;
			coronalShape = null;
			sagittalShape = null;
			pickingBranchGroup = null;
			bg3 = null;
			bg2 = null;
			bg1 = null;
			tgRotate = null;
			orderedGroup = null;
			sagittalModClip = null;
			coronalModClip = null;
			axialModClip = null;
			surfaceApps = null;
			material = null;
			ca = null;
			if (universe != null)
				universe.getViewer().getView().removeCanvas3D(this);

			frame.clear();

			// A dummy viewer's canvas is registered with the executive as a viewer itself, so it
			// is removed there; during exit the executive then moves on to the next viewer.
			if (usesDummyViewer()) {
				viewer.getMangoExecutive().removeViewer(this);
				if (viewer.getMangoExecutive().isExiting())
					viewer.getMangoExecutive().closeNextViewer();
			}
			if (universe != null) {
				universe.cleanup();
			}

			// The pause is skipped with doPause false, and an interrupted sleep is ignored.
			if (doPause)
				try {
					//give the surface viewer time to close
					Thread.sleep(750);
				} catch (Exception ex) {
				}

			viewer = null;
			frame = null;
			universe = null;
			name = null;
			toolBoxState = null;

			sagittalTransformGroup = null;
			axialTransformGroup = null;
			coronalTransformGroup = null;
			userTransformInverse = null;
			userTransformTemp = null;
			userTransform = null;
			color = null;

			rememberedTranslate = null;

			rememberedZoomScroll = null;

			rememberedZoom = null;

			rememberedRotation = null;

			if (overlays != null) {
				overlays.clear();
				overlays = null;
			}

			background = null;
			view = null;
			rebuildLoader = null;
			picker = null;

			return;

		} catch (Exception ex) {
			System.err.println("SurfaceRender.clear(): " + ex.getMessage());
		} catch (Error er) {
			System.err.println("SurfaceRender.clear(): " + er.getMessage());
		}

	}

	public void rebuildSurface(SurfaceBuildParameters params) {

		//this method assumes all overlays have been removed!

		buildSurface(params);

	}

	/**
	 * Resets flags and color, then starts a SurfaceFactory on the viewer's volume with this canvas
	 * as both callback arguments.
	 */
	public void buildSurface(SurfaceBuildParameters params) {

		isCreating = true;
		isKilled = false;
		// letThereBeLight checks this flag and loads the viewer's overlays onto whatever surface
		// arrives next.
		addOverlaysWhenFinishedBuilding = true;
		resetColorData();

		SurfaceFactory factory = new SurfaceFactory(this, this, viewer
				.getVolume(), params);

		factory.createSurface();

	}

	/**
	 * Picks the surface color the same way as setColor(Color, Color): the table's minimum color if
	 * it is not gray, else its maximum if that is not gray, else white. A gray-to-red table has
	 * min (0,0,0), which is gray, and max (255,0,0), which is not, so the surface turns red. Only
	 * the field is set, without updateAppearance, so it works before any material exists.
	 */
	public void resetColorData() {

		ignoreVertexColors = true;

		if ((viewer != null) && (viewer.getScreenVolume() != null)) {

			Color colorMin = viewer.getScreenVolume().getLookupTableManager()
					.getMinimumColor();
			Color colorMax = viewer.getScreenVolume().getLookupTableManager()
					.getMaximumColor();

			if ((colorMin.getRed() == colorMin.getGreen())
					&& (colorMin.getGreen() == colorMin.getBlue())) {

				if ((colorMax.getRed() == colorMax.getGreen())
						&& (colorMax.getGreen() == colorMax.getBlue())) {

					color = new Color3f(Color.WHITE);

				} else {

					color = new Color3f(colorMax);

				}

			} else {

				color = new Color3f(colorMin);

			}

		} else {

			color = new Color3f(Color.WHITE);

		}

	}

	public void setBuildString(String string) {
		buildString = string;
	}

	public String getBuildString() {
		return buildString;
	}

	/**
	 * Rebuild path once the scene exists: only the geometry of aShapeAxial is used, set on all
	 * three existing shapes, which keep their appearances, clips and transforms.
	 */
	private void letThereBeLightAgain(float[] rotation, float[] zoom,
			float[] zoomScroll, float[] translation, Shape3D aShapeAxial) {

		// The new surface starts uncut, so clips and shape visibility start from the plain state.
		isUsingCoronalCutPlane = false;
		isUsingAxialCutPlane = false;
		isUsingSagittalCutPlane = false;

		viewer.updateSurface();

		try {

			// During a file load the file's overlays were already added by setSurfaceFromFile, so
			// they must survive here.
			if (!settingFromFile) {
				removeAllSurfaceOverlays();
			}

			axialShape.setGeometry(aShapeAxial.getGeometry());
			coronalShape.setGeometry(aShapeAxial.getGeometry());
			sagittalShape.setGeometry(aShapeAxial.getGeometry());
			initialized = true;
			updateSurface();
			updateAppearance();
			frame.updateMenu();
			repaint();

			// Null arrays keep the saved view.
			updatePosition(rotation, zoom, zoomScroll, translation);

			isCreating = false;

		} catch (Exception ex) {

			System.err.println("letThereBeLightAgain(): " + ex.getMessage());

		}

		// Runs after the try block whether or not it failed, applying the current vertex-color
		// setting to all three shapes.
		axialShape.getAppearance().getRenderingAttributes()
				.setIgnoreVertexColors(ignoreVertexColors);
		coronalShape.getAppearance().getRenderingAttributes()
				.setIgnoreVertexColors(ignoreVertexColors);
		sagittalShape.getAppearance().getRenderingAttributes()
				.setIgnoreVertexColors(ignoreVertexColors);
		viewer.updateSurface();
		updateAppearance();

	}

	/**
	 * The axial shape stands for the surface; all three share its geometry.
	 */
	public Shape3D getShape3D() {

		return axialShape;
	}

	/**
	 * Snapshot of the main surface for saving: geometry from the axial shape, the saved rather
	 * than live view transforms, image title, color and the overlay vector itself.
	 */
	public SurfaceData getSurfaceData() {

		SurfaceData baseSurface = null;

		// Java 3D 1.3 reads geometry as float arrays, other versions as NIO buffers, matching how
		// each version's data is accessed elsewhere.
		if (isJava3D_3_1()) {
			baseSurface = new SurfaceData(getPointsArray(), getNormalsArray(),
					getStripCounts(), getSavedRotation(), getSavedZoom(),
					getSavedZoomScroll(), getSavedTranslation(), viewer
							.getImageTitle(), new float[] { color.x, color.y,
							color.z }, false);
		} else {
			baseSurface = new SurfaceData(getPointsBuffer(),
					getNormalsBuffer(), getStripCounts(), getSavedRotation(),
					getSavedZoom(), getSavedZoomScroll(), getSavedTranslation(),
					viewer.getImageTitle(), new float[] { color.x, color.y,
							color.z }, false);
		}

		baseSurface.setSurfaceOverlays(overlays);

		return baseSurface;

	}

	/**
	 * Main surface first, carrying markers and lines as shape data, then each added shape in name
	 * order, since addedShapes is a TreeMap keyed by name.
	 */
	public SurfaceData[] getAllData() {

		int totalSurfaces = 1 + addedShapes.size();
		SurfaceData[] allSurfaceData = new SurfaceData[totalSurfaces];
		int index = 0;
		SurfaceData baseSurface = getSurfaceData();
		baseSurface.setShapeData(getAllShapeData());
		allSurfaceData[index++] = baseSurface;

		Iterator<SurfaceShape> it;
		SurfaceShape shape;
		SurfaceData surface;

		if (addedShapes.size() > 0) {
			Collection<SurfaceShape> values = addedShapes.values();
			it = values.iterator();
			while (it.hasNext()) {

				shape = it.next();
				surface = shape.getSurfaceData();
				allSurfaceData[index++] = surface;

			}
		}

		return allSurfaceData;

	}

	/**
	 * Markers first, then lines, each with its points, color and on-surface flag; returns null
	 * rather than an empty array when there are none.
	 */
	public ShapeData[] getAllShapeData() {

		ShapeData[] allShapes = null;
		int numShapes = allMarkers.size() + allMarkerLines.size();
		int ctr = 0;

		if (numShapes > 0) {
			allShapes = new ShapeData[numShapes];

			Iterator<Marker> itMarkers = allMarkers.values().iterator();
			Marker marker;
			ShapeData sd;
			while (itMarkers.hasNext()) {
				marker = itMarkers.next();
				sd = new ShapeData(new Point3d[] { marker.getPoint() }, marker.getColorArray() );
				sd.setOnSurface(marker.isFromSurface());
				allShapes[ctr++] = sd;
			}

			Iterator<MarkerLine> itLines = allMarkerLines.values().iterator();
			MarkerLine line;
			while (itLines.hasNext()) {

				line = itLines.next();
				sd = new ShapeData( line.getPoints(), line.getColorArray() );
				sd.setOnSurface(line.isSurfaceLine());
				allShapes[ctr++] = sd;
			}

		}

		return allShapes;

	}

	/**
	 * Rebuilds markers and lines from saved data. One point means a marker, also mirrored as a
	 * POI. Several points mean a line: surface lines get a cut-plane handle at their middle point,
	 * index length/2, so seven points put it at index 3, and other lines are mirrored as
	 * slice-viewer ROIs.
	 */
	public void setShapeData(ShapeData[] data) {

		if (data != null) {

			Color3f col;
			Marker marker;
			MarkerLine markerLine;
			for (int ctr = 0; ctr < data.length; ctr++) {

				if (data[ctr].getPoints().length == 1) {

					col = new Color3f(data[ctr].getColor());
					// Saved colors must be in ScreenSlice.roiColors, since the matching index is
					// what selects the marker color.
					marker = addMarker(data[ctr].getPoints()[0], getColorIndex(col.get()), null, getUserTransform(), data[ctr].isOnSurface() );
					addROIPointInSliceViewer(marker);

				} else {

					col = new Color3f(data[ctr].getColor());
					markerLine = addMarkerLine(data[ctr].getPoints(), getColorIndex(col.get()), null, getUserTransform() );

					if ( data[ctr].isOnSurface() ) {
					Point3d[] points = markerLine.getPoints();
					Marker cutPlanePoint = new Marker(this, points[points.length/2], ScreenSlice.roiColors[getColorIndex(col.get())] );
					markerLine.setCutPlanePoint(cutPlanePoint);
					cutPlanePoint.setSurfaceLine(markerLine);
					orderedGroup.addChild(cutPlanePoint.getBranchGroup());
					}

					if ( !markerLine.isSurfaceLine() ) {
						addROILineInSliceViewer(markerLine);
					}
				}

			}

		}

	}

	/**
	 * Linear search by equals; -1 when the color is not in the palette.
	 */
	public int getColorIndex(Color col) {

		for (int ctr = 0; ctr < ScreenSlice.roiColors.length; ctr++) {
			if (ScreenSlice.roiColors[ctr].equals(col)) { return ctr; }
		}
		return -1;

	}
	
	/**
	 * Puts together triangles with normals and colors to get a surface
	 * 
	 * @param rotation the model's rotation at time of creation
	 * @param zoom the model's zoom at time of creation
	 * @param zoomScroll the model's scroll amount at time of creation
	 * @param translation the model's translation at time of creation
	 * @param allPoints the verts of all the polygons. exactly like xyz xyz xyz...
	 * @param allNormals the normals. exactly like xyz xyz xyz... if asIndices is true and
	 * there are none, the normals are generated.
	 * @param triangles if asIndices is true, the vertex indices of the triangles, 3 per triangle;
	 * otherwise the vertex count of each triangle strip.
	 * @param asIndices whether the triangles parameter holds triangle indices or strip counts
	 * @param overlays the overlays on the surface. can be null.
	 * @param format the format of the surface file
	 */
	public void setSurfaceFromFile(float[] rotation, float[] zoom, float[] zoomScroll, 
			float[] translation, J3DBuffer allPoints, J3DBuffer allNormals, 
			int[] triangles, boolean asIndices, Vector<SurfaceOverlay> overlays, String format)
	{
		try
		{
			// Kept for getFormatString.
			this.formatString = format;
			// Stops letThereBeLightAgain from removing the overlays added below; letThereBeLight
			// clears it at its end.
			settingFromFile = true;
			IndexedTriangleArray indexedTriArray=null;
			GeometryInfo gi = null;
			TriangleStripArray triArray = null;
			resetColorData();
			
			//allocate buffer to hold our colors and set them up
			J3DBuffer colorsBuffer = SurfaceFactory.makeColorBuffer(((FloatBuffer)allPoints.getBuffer()).limit());	

			//compute dimensions
			numberOfPoints = ((FloatBuffer)allPoints.getBuffer()).limit()/3;
			
			//build the geometry
			if(asIndices)
			{
				// A third of the index count: 900 indices give 300 triangles.
				numberOfTriangles = triangles.length/3;
				
				// Indexed triangle creation
				int numPointValues = allPoints.getBuffer().limit();

				// 2695 is 2693 plus the normals bit that addShapeFromFile adds, and the 2183 below
				// equals the strip-path value addShapeFromFile computes, (2693 & ~0x200) | 2.
				if (allNormals != null && allNormals.getBuffer().limit() > 0) {
					// normals are given
					indexedTriArray = new IndexedTriangleArray(numPointValues / 3, 2695, triangles.length);

					indexedTriArray.setCoordRefBuffer(allPoints);
					indexedTriArray.setCoordinateIndices(0, triangles);

					indexedTriArray.setNormalRefBuffer(allNormals);
					indexedTriArray.setColorRefBuffer(colorsBuffer);

					gi = new GeometryInfo(indexedTriArray);
				}
				else {
					// We have to compute the surface normals
					indexedTriArray = new IndexedTriangleArray(numPointValues / 3, 2693, triangles.length);

					indexedTriArray.setCoordRefBuffer(allPoints);
					indexedTriArray.setCoordinateIndices(0, triangles);

					indexedTriArray.setColorRefBuffer(colorsBuffer);

					gi = new GeometryInfo(indexedTriArray);

					NormalGenerator ng = new NormalGenerator();
					ng.generateNormals(gi);
				}

				Stripifier stripifier = new Stripifier();
				stripifier.stripify(gi);

				//create the triangle strip geometry
				triArray = (TriangleStripArray)gi.getGeometryArray(
					true, false, true);
			}
			else
			{
				// Triangle strip creation
				// Determine how many triangles there are...
				numberOfTriangles = 0;
				// Each strip of n vertices adds n minus 2 triangles; lengths 5 and 3 give 4.
				for(int ctr = 0; ctr < triangles.length; ctr++)
				{
					if (triangles[ctr] >= 3)
						numberOfTriangles = numberOfTriangles + triangles[ctr] - 2;
				}
				triArray = new TriangleStripArray(numberOfPoints, 2183, triangles);
				
				triArray.setCoordRefBuffer(allPoints);	
				triArray.setNormalRefBuffer(allNormals);
				triArray.setColorRefBuffer(colorsBuffer);
			}
			// Capabilities are set before the geometry goes live, since a live graph only allows
			// changes enabled beforehand.
			triArray.setCapability(21);
			triArray.setCapability(19);
			
			// create a material
			Material material = new Material();
			material.setCapability(0);
			material.setCapability(1);
			material.setColorTarget(isDirectX?3:2);

			// make an empty coloring attributes so surface shows in the correct colors
			ColoringAttributes ca = new ColoringAttributes();
			ca.setCapability(2);
			ca.setCapability(3);
			
			// set up drawing attributes: filled polygons, no culling
			PolygonAttributes pa = new PolygonAttributes(2, 0, 0.0f);
			pa.setCapability(2);
			pa.setCapability(3);
			// Back faces get flipped normals, so with culling off both sides of the surface are
			// lit.
			pa.setBackFaceNormalFlip(true);
			
			//build appearance object
			Appearance appAxial = new Appearance();
			// Material, coloring and polygon attributes are one object shared by all three
			// appearances; only the rendering attributes are separate, so each shape can be shown
			// or hidden alone.
			appAxial.setMaterial(material);
			appAxial.setColoringAttributes(ca);
			appAxial.setPolygonAttributes(pa);
			appAxial.setCapability(10);
			appAxial.setCapability(11);
			
			// Vertex colors start ignored; they are switched on below when overlays are present.
			RenderingAttributes ra = new RenderingAttributes();
			ra.setCapability(5);
			ra.setCapability(6);
			ra.setIgnoreVertexColors(true);
			ra.setCapability(9);
			ra.setCapability(10);
			appAxial.setRenderingAttributes(ra);
			
			//build the shape 
			Shape3D axialShape = new Shape3D(triArray, appAxial);
			axialShape.setCapability(12);
			axialShape.setCapability(13);
			axialShape.setCapability(14);
			axialShape.setCapability(15);
			axialShape.getAppearance().setCapability(12);
			axialShape.getAppearance().setCapability(13);
			axialShape.getAppearance().setCapability(14);
			axialShape.getAppearance().setCapability(15);
			
			//build the second appearance
			Appearance appCoronal = new Appearance();
			appCoronal.setMaterial(material);
			appCoronal.setColoringAttributes(ca);
			appCoronal.setPolygonAttributes(pa);
			
			ra = new RenderingAttributes();
			ra.setCapability(5);
			ra.setCapability(6);
			ra.setIgnoreVertexColors(true);
			ra.setCapability(9);
			ra.setCapability(10);
			appCoronal.setRenderingAttributes(ra);

			Shape3D coronalShape = new Shape3D(triArray, appCoronal);
			coronalShape.setCapability(12);
			coronalShape.setCapability(13);
			coronalShape.setCapability(14);
			coronalShape.setCapability(15);
			coronalShape.getAppearance().setCapability(12);
			coronalShape.getAppearance().setCapability(13);
			coronalShape.getAppearance().setCapability(14);
			coronalShape.getAppearance().setCapability(15);

			//build the third appearance
			Appearance appSagittal = new Appearance();
			appSagittal.setMaterial(material);
			appSagittal.setColoringAttributes(ca);
			appSagittal.setPolygonAttributes(pa);

			ra = new RenderingAttributes();
			ra.setCapability(5);
			ra.setCapability(6);
			ra.setIgnoreVertexColors(true);
			ra.setCapability(9);
			ra.setCapability(10);
			appSagittal.setRenderingAttributes(ra);
			
			//build the shape 
			Shape3D sagittalShape = new Shape3D(triArray, appSagittal);
			sagittalShape.setCapability(12);
			sagittalShape.setCapability(13);
			sagittalShape.setCapability(14);
			sagittalShape.setCapability(15);
			sagittalShape.getAppearance().setCapability(12);
			sagittalShape.getAppearance().setCapability(13);
			sagittalShape.getAppearance().setCapability(14);
			sagittalShape.getAppearance().setCapability(15);

			//add the overlays, if relevant
			removeAllSurfaceOverlays();
			// Any non-null vector counts, even an empty one, and also turns vertex colors on; each
			// overlay registers this canvas as a listener on its source volume.
			boolean hasOverlays = overlays != null;
			if (hasOverlays) {
				Enumeration<SurfaceOverlay> en = overlays.elements();
				while (en.hasMoreElements()) {
					SurfaceOverlay so = (en.nextElement());
					addSurfaceOverlay(so);
				}
			}
				
			this.ignoreVertexColors = !hasOverlays;
			appAxial.getRenderingAttributes().setIgnoreVertexColors(!hasOverlays);
			appCoronal.getRenderingAttributes().setIgnoreVertexColors(!hasOverlays);
			appSagittal.getRenderingAttributes().setIgnoreVertexColors(!hasOverlays);
			
			//this isn't built yet; hence
			buildTime = -1L;
			// A file surface has no build description.
			buildString = null;
					
			//overlays are added once building finishes
			addOverlaysWhenFinishedBuilding = true;
			
			// Creates the scene with these three shapes, or, if it exists, reuses only their
			// geometry.
			letThereBeLight(rotation, zoom, zoomScroll, 
					translation, axialShape, coronalShape, sagittalShape);
		}
		catch(Exception ex) {
			System.err.println("setSurfaceFromFile(): " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the field itself, which updateActivePlanes overwrites; a caller that keeps it sees
	 * later moves, which is why the measuring thread copies it.
	 */
	public Point3d getCurrentCoordinate() {
		return currentCoordinate;
	}
	
	//updates the active plane, texture plane and crosshair geometry for the given slices and main direction
	public void updateActivePlanes(int sliceX, int sliceY, int sliceZ, int aMainDirection) {
		// Repositions every plane and crosshair for the given slices and stores the main
		// direction. The arrays written here are the geometry's by-reference coordinates, so they
		// exist only after letThereBeLight has made the planes and lines.
		xSlice = sliceX;
		ySlice = sliceY;
		zSlice = sliceZ;
		
		//offsets flip sign depending on the picked octant
		float axialZoffset = z_offset;
		// Each offset flips sign when its octant bit is set, so the active plane moves to the
		// other side of the slice when the cut switches sides.
		float coronalZoffset = -y_offset;
		float sagittalZoffset = x_offset;
		if ((pickedOctant & 4) != 0)
			axialZoffset = axialZoffset * -1;
		if ((pickedOctant & 2) != 0)
			coronalZoffset = coronalZoffset * -1;
		if ((pickedOctant & 1) != 0)
			sagittalZoffset = sagittalZoffset * -1;
		// Its x and y signs are the reverse of convertCoordinateToPoint: x slice 0 gives -xHalf
		// here but +xHalf there. updatePickedOctant and the measuring thread negate x and y to
		// compare the two.
		currentCoordinate.set((float)(xSlice * xSize) - xHalf, 
				(float)(ySlice * -ySize) + yHalf, 
				(float)(zSlice * -zSize) + zHalf);
		
		mainDirection = aMainDirection;
		
			// Each crosshair spans the full extent on its own axis and sits at the slices on the
			// other two, shifted by five offsets.
			crosshairLineVertsZ[0] = (float)(xSlice * -xSize) + xHalf - sagittalZoffset*5;
			crosshairLineVertsZ[1] = (float)(ySlice * ySize) - yHalf - coronalZoffset*5;
			crosshairLineVertsZ[2] = -zHalf;
			crosshairLineVertsZ[3] = (float)(xSlice * -xSize) + xHalf - sagittalZoffset*5;
			crosshairLineVertsZ[4] = (float)(ySlice * ySize) - yHalf - coronalZoffset*5;
			crosshairLineVertsZ[5] = zHalf;
			crosshairLineVertsY[0] = (float)(xSlice * -xSize) + xHalf - sagittalZoffset*5;
			crosshairLineVertsY[1] = -yHalf;
			crosshairLineVertsY[2] = (float)(zSlice * -zSize) + zHalf - axialZoffset*5;
			crosshairLineVertsY[3] = (float)(xSlice * -xSize) + xHalf - sagittalZoffset*5;
			crosshairLineVertsY[4] = yHalf;
			crosshairLineVertsY[5] = (float)(zSlice * -zSize) + zHalf - axialZoffset*5;
			crosshairLineVertsX[0] = -xHalf;
			crosshairLineVertsX[1] = (float)(ySlice * ySize) - yHalf - coronalZoffset*5;
			crosshairLineVertsX[2] = (float)(zSlice * -zSize) + zHalf - axialZoffset*5;
			crosshairLineVertsX[3] = xHalf;
			crosshairLineVertsX[4] = (float)(ySlice * ySize) - yHalf - coronalZoffset*5;
			crosshairLineVertsX[5] = (float)(zSlice * -zSize) + zHalf - axialZoffset*5;
		 
		//axial
		activePlaneVertsAxial[0] = -xHalf - (float)(xSize / 2);
		activePlaneVertsAxial[1] = -yHalf + (float)(ySize / 2);
		activePlaneVertsAxial[2] = (float)(zSlice * -zSize) + zHalf + axialZoffset;
		activePlaneVertsAxial[3] = -xHalf - (float)(xSize / 2);
		activePlaneVertsAxial[4] = yHalf + (float)(ySize / 2);
		activePlaneVertsAxial[5] = (float)(zSlice * -zSize) + zHalf + axialZoffset;
		activePlaneVertsAxial[6] = xHalf - (float)(xSize / 2);
		activePlaneVertsAxial[7] = yHalf + (float)(ySize / 2);
		activePlaneVertsAxial[8] = (float)(zSlice * -zSize) + zHalf + axialZoffset;
		activePlaneVertsAxial[9] = xHalf - (float)(xSize / 2);
		activePlaneVertsAxial[10] = -yHalf + (float)(ySize / 2);
		activePlaneVertsAxial[11] = (float)(zSlice * -zSize) + zHalf + axialZoffset;

		//coronal
		activePlaneVertsCoronal[0] = -xHalf - (float)(xSize / 2);
		activePlaneVertsCoronal[1] = (float)(ySlice * ySize) - yHalf + coronalZoffset;
		activePlaneVertsCoronal[2] = -zHalf + (float)(zSize / 2);
		activePlaneVertsCoronal[3] = -xHalf - (float)(xSize / 2);
		activePlaneVertsCoronal[4] = (float)(ySlice * ySize) - yHalf + coronalZoffset;
		activePlaneVertsCoronal[5] = zHalf + (float)(zSize / 2);
		activePlaneVertsCoronal[6] = xHalf - (float)(xSize / 2);
		activePlaneVertsCoronal[7] = (float)(ySlice * ySize) - yHalf + coronalZoffset;
		activePlaneVertsCoronal[8] = zHalf + (float)(zSize / 2);
		activePlaneVertsCoronal[9] = xHalf - (float)(xSize / 2);
		activePlaneVertsCoronal[10] = (float)(ySlice * ySize) - yHalf + coronalZoffset;
		activePlaneVertsCoronal[11] = -zHalf + (float)(zSize / 2);

		//sagittal
		activePlaneVertsSagittal[0] = (float)(xSlice * -xSize) + xHalf + sagittalZoffset;
		activePlaneVertsSagittal[1] = -yHalf - (float)(ySize / 2);
		activePlaneVertsSagittal[2] = -zHalf + (float)(zSize / 2);
		activePlaneVertsSagittal[3] = (float)(xSlice * -xSize) + xHalf + sagittalZoffset;
		activePlaneVertsSagittal[4] = -yHalf - (float)(ySize / 2);
		activePlaneVertsSagittal[5] = zHalf + (float)(zSize / 2);
		activePlaneVertsSagittal[6] = (float)(xSlice * -xSize) + xHalf + sagittalZoffset;
		activePlaneVertsSagittal[7] = yHalf - (float)(ySize / 2);
		activePlaneVertsSagittal[8] = zHalf + (float)(zSize / 2);
		activePlaneVertsSagittal[9] = (float)(xSlice * -xSize) + xHalf + sagittalZoffset;
		activePlaneVertsSagittal[10] = yHalf - (float)(ySize / 2);
		activePlaneVertsSagittal[11] = -zHalf + (float)(zSize / 2);
		
		//texture planes, without offsets

		//axial
		activePlaneVertsAxialTexture[0] = -xHalf - (float)(xSize / 2);
		activePlaneVertsAxialTexture[1] = -yHalf + (float)(ySize / 2);
		activePlaneVertsAxialTexture[2] = (float)(zSlice * -zSize) + zHalf;
		activePlaneVertsAxialTexture[3] = -xHalf - (float)(xSize / 2);
		activePlaneVertsAxialTexture[4] = yHalf + (float)(ySize / 2);
		activePlaneVertsAxialTexture[5] = (float)(zSlice * -zSize) + zHalf;
		activePlaneVertsAxialTexture[6] = xHalf - (float)(xSize / 2);
		activePlaneVertsAxialTexture[7] = yHalf + (float)(ySize / 2);
		activePlaneVertsAxialTexture[8] = (float)(zSlice * -zSize) + zHalf;
		activePlaneVertsAxialTexture[9] = xHalf - (float)(xSize / 2);
		activePlaneVertsAxialTexture[10] = -yHalf + (float)(ySize / 2);
		activePlaneVertsAxialTexture[11] = (float)(zSlice * -zSize) + zHalf;
		
		//coronal
		activePlaneVertsCoronalTexture[0] = -xHalf - (float)(xSize / 2);
		activePlaneVertsCoronalTexture[1] = (float)(ySlice * ySize) - yHalf;
		activePlaneVertsCoronalTexture[2] = -zHalf + (float)(zSize / 2);
		activePlaneVertsCoronalTexture[3] = -xHalf - (float)(xSize / 2);
		activePlaneVertsCoronalTexture[4] = (float)(ySlice * ySize) - yHalf;
		activePlaneVertsCoronalTexture[5] = zHalf + (float)(zSize / 2);
		activePlaneVertsCoronalTexture[6] = xHalf - (float)(xSize / 2);
		activePlaneVertsCoronalTexture[7] = (float)(ySlice * ySize) - yHalf;
		activePlaneVertsCoronalTexture[8] = zHalf + (float)(zSize / 2);
		activePlaneVertsCoronalTexture[9] = xHalf - (float)(xSize / 2);
		activePlaneVertsCoronalTexture[10] = (float)(ySlice * ySize) - yHalf;
		activePlaneVertsCoronalTexture[11] = -zHalf + (float)(zSize / 2);

		//sagittal
		activePlaneVertsSagittalTexture[0] = (float)(xSlice * -xSize) + xHalf;
		activePlaneVertsSagittalTexture[1] = -yHalf - (float)(ySize / 2);
		activePlaneVertsSagittalTexture[2] = -zHalf + (float)(zSize / 2);
		activePlaneVertsSagittalTexture[3] = (float)(xSlice * -xSize) + xHalf;
		activePlaneVertsSagittalTexture[4] = -yHalf - (float)(ySize / 2);
		activePlaneVertsSagittalTexture[5] = zHalf + (float)(zSize / 2);
		activePlaneVertsSagittalTexture[6] = (float)(xSlice * -xSize) + xHalf;
		activePlaneVertsSagittalTexture[7] = yHalf - (float)(ySize / 2);
		activePlaneVertsSagittalTexture[8] = zHalf + (float)(zSize / 2);
		activePlaneVertsSagittalTexture[9] = (float)(xSlice * -xSize) + xHalf;
		activePlaneVertsSagittalTexture[10] = yHalf - (float)(ySize / 2);
		activePlaneVertsSagittalTexture[11] = -zHalf + (float)(zSize / 2);
		
		//and update the viewer
		updateActivePlaneViews();
	}
	
	//updates active plane views
	public void updateActivePlaneViews() {
		// Priority: all planes, then only the main direction's plane, then only the enabled cut
		// planes, otherwise none. A mainDirection outside 0 to 2 leaves visibility as it was.
		if(isShowingAllPlanes)
		{
			//update active planes
			activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(true);
			activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(true);
			activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(true);
		}
		//single plane activated
		else if(isShowingMainPlane) {
			if (mainDirection == 0) { //axial
				activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(true);
				activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(false);
				activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(false);
			} else if (mainDirection == 1) { //coronal
				activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(false);
				activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(true);
				activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(false);	
			} else if (mainDirection == 2) { //sagittal
				activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(false);
				activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(false);
				activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(true);	
			}
		}
		else if(isShowingCutPlanes)
		{
			//update cut planes
			activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(isUsingAxialCutPlane);
			activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(isUsingCoronalCutPlane);
			activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(isUsingSagittalCutPlane);
		} else {
			//turn all off
			activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(false);
			activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(false);
			activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(false);
		}
	}
	
	//updates the surface textures
	public void updateTextures()
	{
		viewer.updateSurfaceTextures(false);
	}
	
	//updates texture visibility
	public void updateTextureVisibility()
	{
		//do nothing in dummy mode
		if(!usesDummyViewer())
		{
			// A texture plane shows only when its cut plane is on, the surface is shown and
			// textures are on.
			texturePlanesAxial.getAppearance().getRenderingAttributes().setVisible(isUsingAxialCutPlane && isShowingSurface && isShowingTextures);
			texturePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(isUsingCoronalCutPlane && isShowingSurface && isShowingTextures);
			texturePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(isUsingSagittalCutPlane && isShowingSurface && isShowingTextures);
		}
	}
		
	public void updateTextures(BufferedImage biAxial, BufferedImage biCoronal, BufferedImage biSagittal) {
		// Update visibility of the texture planes
		updateTextureVisibility();

		// Update images associated with the texture planes
		SwingUtilities.invokeLater(new Runnable() {
			// Runs later on the event thread and sets only the planes whose cut plane is on at
			// that moment; the other images are dropped.
			public void run() {
				if(isUsingAxialCutPlane)
					textureAxialImage.set(biAxial);
				if(isUsingCoronalCutPlane)
					textureCoronalImage.set(biCoronal);
				if(isUsingSagittalCutPlane)
					textureSagittalImage.set(biSagittal);
			}
		});
	}

	/**
	* For surface view
	*/
	public void updateModelClips() {
		// Places each cut plane at its slice and orients it by the octant bit. Plane constants use
		// the same slice mapping as updateActivePlanes: sagittal slice 0, 1 mm voxels and xHalf
		// 128 give (1,0,0,-128) with bit 1 set and (-1,0,0,128) without.
		if(pickedOctant == -1)
			return;

		if((pickedOctant & 2) != 0)
			coronalModClip.setPlane(0, new Vector4d(0, -1, 0, (float) (ySlice * ySize) - yHalf));
		else
			coronalModClip.setPlane(0, new Vector4d(0, 1, 0, (float) (ySlice * -ySize) + yHalf));

		if((pickedOctant & 4) != 0)
			axialModClip.setPlane(1, new Vector4d(0, 0, 1, (float) (zSlice * zSize) - zHalf));
		else
			axialModClip.setPlane(1, new Vector4d(0, 0, -1, (float) (zSlice * -zSize) + zHalf));

		if((pickedOctant & 1) != 0)
			sagittalModClip.setPlane(2, new Vector4d(1, 0, 0, (float) (xSlice * xSize) - xHalf));
		else
			sagittalModClip.setPlane(2, new Vector4d(-1, 0, 0, (float) (xSlice * -xSize) + xHalf));

		// Each texture clip holds the other two planes, in the same slots as the surface clips.
		if((pickedOctant & 4) != 0) {
			coronalTextureModClip.setPlane(1, new Vector4d(0, 0, -1, (float) (zSlice * -zSize) + zHalf));
			sagittalTextureModClip.setPlane(1, new Vector4d(0, 0, -1, (float) (zSlice * -zSize) + zHalf));
		} else {
			coronalTextureModClip.setPlane(1, new Vector4d(0, 0, 1, (float) (zSlice * zSize) - zHalf));
			sagittalTextureModClip.setPlane(1, new Vector4d(0, 0, 1, (float) (zSlice * zSize) - zHalf));
		}

		if((pickedOctant & 2) != 0) {
			axialTextureModClip.setPlane(0, new Vector4d(0, -1, 0, (float) (ySlice * -ySize) + yHalf));
			sagittalTextureModClip.setPlane(0, new Vector4d(0, 1, 0, (float) (ySlice * -ySize) + yHalf));
		} else {
			axialTextureModClip.setPlane(0, new Vector4d(0, 1, 0, (float) (ySlice * ySize) - yHalf));
			sagittalTextureModClip.setPlane(0, new Vector4d(0, -1, 0, (float) (ySlice * ySize) - yHalf));
		}

		if((pickedOctant & 1) != 0) {
			axialTextureModClip.setPlane(2, new Vector4d(1, 0, 0, (float) (xSlice * -xSize) + xHalf));
			coronalTextureModClip.setPlane(2, new Vector4d(1, 0, 0, (float) (xSlice * -xSize) + xHalf));
		} else {
			axialTextureModClip.setPlane(2, new Vector4d(-1, 0, 0, (float) (xSlice * xSize) - xHalf));
			coronalTextureModClip.setPlane(2, new Vector4d(-1, 0, 0, (float) (xSlice * xSize) - xHalf));
		}

		// Set appropriate modelclip values on the cut planes so that (partial) planes can be displayed as needed
		axialTextureModClip.setEnable(0, isUsingCoronalCutPlane);
		axialTextureModClip.setEnable(1, false);
		axialTextureModClip.setEnable(2, isUsingSagittalCutPlane);
		coronalTextureModClip.setEnable(0, false);
		coronalTextureModClip.setEnable(1, isUsingAxialCutPlane);
		coronalTextureModClip.setEnable(2, isUsingSagittalCutPlane);
		sagittalTextureModClip.setEnable(0, isUsingCoronalCutPlane);
		sagittalTextureModClip.setEnable(1, isUsingAxialCutPlane);
		sagittalTextureModClip.setEnable(2, false);
	}

	/**
	 * Adds a standalone translucent quad through the four points, styled like an active plane,
	 * under orderedGroup; no field keeps it.
	 */
	public void addPlane(Point3d[] points) {
		QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES | QuadArray.BY_REFERENCE);
		float[] coors = new float[12];
		coors[0] = (float) points[0].x;
		coors[1] = (float) points[0].y;
		coors[2] = (float) points[0].z;
		coors[3] = (float) points[1].x;
		coors[4] = (float) points[1].y;
		coors[5] = (float) points[1].z;
		coors[6] = (float) points[2].x;
		coors[7] = (float) points[2].y;
		coors[8] = (float) points[2].z;
		coors[9] = (float) points[3].x;
		coors[10] = (float) points[3].y;
		coors[11] = (float) points[3].z;
		quadArray.setCoordRefFloat(coors);

		Appearance app = new Appearance();
		PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f);
		ColoringAttributes ca = new ColoringAttributes(CROSSHAIR_COLOR, ColoringAttributes.NICEST);
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency(0.75f);
		ta.setTransparencyMode(TransparencyAttributes.FASTEST);

		RenderingAttributes ra = new RenderingAttributes();
		ra.setCapability(5);
		ra.setCapability(6);

		app.setPolygonAttributes(pa);
		app.setTransparencyAttributes(ta);
		app.setColoringAttributes(ca);
		app.setRenderingAttributes(ra);

		Shape3D shape = new Shape3D(quadArray, app);

		shape.setCapability(14);
		shape.setCapability(15);
		shape.getAppearance().setCapability(12);
		shape.getAppearance().setCapability(13);

		BranchGroup bg = new BranchGroup();
		bg.addChild(shape);
		orderedGroup.addChild(bg);
	}

	/**
	 * Creates one active plane on empty by-reference coordinates and also allocates that
	 * direction's texture vertex array, which makeTexturePlane reads. A direction outside 0 to 2
	 * stores nothing.
	 */
	private void makeActivePlane(int direction) {
		QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES | QuadArray.BY_REFERENCE);
		float[] coors = new float[12];
		float[] coorsTexture = new float[12];
		quadArray.setCoordRefFloat(coors);

		quadArray.setCapability(8);
		quadArray.setCapability(17);
		quadArray.setCapability(21);

		Appearance app = new Appearance();
		PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f);
		ColoringAttributes ca = new ColoringAttributes(CROSSHAIR_COLOR, ColoringAttributes.NICEST);
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency(0.75f);
		ta.setTransparencyMode(TransparencyAttributes.FASTEST);

		RenderingAttributes ra = new RenderingAttributes();
		ra.setCapability(5);
		ra.setCapability(6);

		app.setPolygonAttributes(pa);
		app.setTransparencyAttributes(ta);
		app.setColoringAttributes(ca);
		app.setRenderingAttributes(ra);

		if(direction == 0) {
			activePlaneVertsAxial = coors;
			activePlaneVertsAxialTexture = coorsTexture;
			activePlanesAxial = new Shape3D(quadArray, app);
			activePlanesAxial.setCapability(14);
			activePlanesAxial.setCapability(15);
			activePlanesAxial.getAppearance().setCapability(12);
			activePlanesAxial.getAppearance().setCapability(13);
			activePlanesAxial.setCapability(12);
		} else if(direction == 1) {
			activePlaneVertsCoronal = coors;
			activePlaneVertsCoronalTexture = coorsTexture;
			activePlanesCoronal = new Shape3D(quadArray, app);
			activePlanesCoronal.setCapability(14);
			activePlanesCoronal.setCapability(15);
			activePlanesCoronal.getAppearance().setCapability(12);
			activePlanesCoronal.getAppearance().setCapability(13);
			activePlanesCoronal.setCapability(12);
		} else if(direction == 2) {
			activePlaneVertsSagittal = coors;
			activePlaneVertsSagittalTexture = coorsTexture;
			activePlanesSagittal = new Shape3D(quadArray, app);
			activePlanesSagittal.setCapability(14);
			activePlanesSagittal.setCapability(15);
			activePlanesSagittal.getAppearance().setCapability(12);
			activePlanesSagittal.getAppearance().setCapability(13);
			activePlanesSagittal.setCapability(12);
		}
	}

	/**
	 * Direction 0 gives the z line, 1 the y line and 2 the x line, each a two-point by-reference
	 * line.
	 */
	private void makeCrosshairLine(int direction) {
		LineArray lineArray = new LineArray(2, LineArray.COORDINATES | LineArray.BY_REFERENCE);
		float[] coors = new float[6];

		lineArray.setCoordRefFloat(coors);

		Appearance app = new Appearance();

		ColoringAttributes ca = new ColoringAttributes(CROSSHAIR_COLOR, ColoringAttributes.NICEST);
		LineAttributes la = new LineAttributes(1.6f, LineAttributes.PATTERN_SOLID, true);
		RenderingAttributes ra = new RenderingAttributes();

		ra.setCapability(5);
		ra.setCapability(6);

		app.setColoringAttributes(ca);
		app.setRenderingAttributes(ra);
		app.setLineAttributes(la);

		if(direction == 0) {
			crosshairLineVertsZ = coors;
			crosshairLineZ = new Shape3D(lineArray, app);
			crosshairLineZ.setCapability(14);
			crosshairLineZ.setCapability(15);
			crosshairLineZ.getAppearance().setCapability(12);
			crosshairLineZ.getAppearance().setCapability(13);
		} else if(direction == 1) {
			crosshairLineVertsY = coors;
			crosshairLineY = new Shape3D(lineArray, app);
			crosshairLineY.setCapability(14);
			crosshairLineY.setCapability(15);
			crosshairLineY.getAppearance().setCapability(12);
			crosshairLineY.getAppearance().setCapability(13);
		} else if(direction == 2) {
			crosshairLineVertsX = coors;
			crosshairLineX = new Shape3D(lineArray, app);
			crosshairLineX.setCapability(14);
			crosshairLineX.setCapability(15);
			crosshairLineX.getAppearance().setCapability(12);
			crosshairLineX.getAppearance().setCapability(13);
		}
	}

	/**
	 * Builds one direction's textured quad on the texture vertex array from makeActivePlane and on
	 * the image the viewer holds from makeTextureImages. Texture coordinates cover only the filled
	 * part of the power-of-two texture: 181 voxels in a 256 texture map to 181/256, about 0.707.
	 */
	private void makeTexturePlane(int direction) {
		if(usesDummyViewer()) {
			// No texture planes are built for the dummy viewer
			return;
		}
		QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2 | QuadArray.BY_REFERENCE);
		Appearance app = new Appearance();
		PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f);
		pa.setBackFaceNormalFlip(true);
		pa.setCapability(0);
		pa.setCapability(1);
		ColoringAttributes ca = new ColoringAttributes(new Color3f(), ColoringAttributes.NICEST);
		RenderingAttributes ra = new RenderingAttributes();
		ra.setAlphaTestValue(1.0f);
		ra.setAlphaTestFunction(2);
		ra.setCapability(5);
		ra.setCapability(6);
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.NICEST, 1f);
		app.setPolygonAttributes(pa);
		app.setRenderingAttributes(ra);
		app.setTransparencyAttributes(ta);
		app.setColoringAttributes(ca);

		if(direction == 0) {
			quadArray.setCoordRefFloat(activePlaneVertsAxialTexture);
			texturePlanesAxial = new Shape3D(quadArray, app);
			TextureLoader tl = new TextureLoader(viewer.getSurfaceTextureImage(direction), 6, this);
			textureAxialImage = tl.getImage();
			textureAxialImage.setCapability(2);
			textureAxialImage.setCapability(3);
			textureAxial = new Texture2D(1, 6, textureXdim, textureYdim);
			textureAxial.setCapability(4);
			textureAxial.setCapability(7);
			texturePlanesAxial.setCapability(14);
			texturePlanesAxial.setCapability(15);
			texturePlanesAxial.getAppearance().setCapability(12);
			texturePlanesAxial.getAppearance().setCapability(13);
			textureAxial.setMinFilter(0);
			textureAxial.setMagFilter(1);
			textureAxial.setImage(0, textureAxialImage);
			float[] textureCoors = new float[8];
			textureCoors[0] = 0f;
			textureCoors[1] = (float) ((double) yDim / textureYdim);
			textureCoors[2] = 0f;
			textureCoors[3] = 0f;
			textureCoors[4] = (float) ((double) xDim / textureXdim);
			textureCoors[5] = 0f;
			textureCoors[6] = (float) ((double) xDim / textureXdim);
			textureCoors[7] = (float) ((double) yDim / textureYdim);
			quadArray.setTexCoordRefFloat(0, textureCoors);
			app.setTexture(textureAxial);
		} else if(direction == 1) {
			quadArray.setCoordRefFloat(activePlaneVertsCoronalTexture);
			texturePlanesCoronal = new Shape3D(quadArray, app);

			TextureLoader tl = new TextureLoader(viewer.getSurfaceTextureImage(direction), 6, this);
			textureCoronalImage = tl.getImage();
			textureCoronalImage.setCapability(2);
			textureCoronalImage.setCapability(3);
			texturePlanesCoronal.setCapability(14);
			texturePlanesCoronal.setCapability(15);
			texturePlanesCoronal.getAppearance().setCapability(12);
			texturePlanesCoronal.getAppearance().setCapability(13);
			textureCoronal = new Texture2D(1, 6, textureXdim, textureZdim);
			textureCoronal.setCapability(4);
			textureCoronal.setCapability(7);
			textureCoronal.setMinFilter(0);
			textureCoronal.setMagFilter(1);
			textureCoronal.setImage(0, textureCoronalImage);

			float[] textureCoors = new float[8];
			textureCoors[0] = 0f;
			textureCoors[1] = (float) ((double) zDim / textureZdim);
			textureCoors[2] = 0f;
			textureCoors[3] = 0f;
			textureCoors[4] = (float) ((double) xDim / textureXdim);
			textureCoors[5] = 0f;
			textureCoors[6] = (float) ((double) xDim / textureXdim);
			textureCoors[7] = (float) ((double) zDim / textureZdim);
			quadArray.setTexCoordRefFloat(0, textureCoors);
			app.setTexture(textureCoronal);
		} else if(direction == 2) {
			quadArray.setCoordRefFloat(activePlaneVertsSagittalTexture);
			texturePlanesSagittal = new Shape3D(quadArray, app);

			TextureLoader tl = new TextureLoader(viewer.getSurfaceTextureImage(direction), 6, this);
			textureSagittalImage = tl.getImage();
			textureSagittalImage.setCapability(2);
			textureSagittalImage.setCapability(3);
			texturePlanesSagittal.setCapability(14);
			texturePlanesSagittal.setCapability(15);
			texturePlanesSagittal.getAppearance().setCapability(12);
			texturePlanesSagittal.getAppearance().setCapability(13);
			textureSagittal = new Texture2D(1, 6, textureYdim, textureZdim);
			textureSagittal.setCapability(4);
			textureSagittal.setCapability(7);
			textureSagittal.setMinFilter(0);
			textureSagittal.setMagFilter(1);
			textureSagittal.setImage(0, textureSagittalImage);

			float[] textureCoors = new float[8];
			textureCoors[0] = 0f;
			textureCoors[1] = (float) ((double) zDim / textureZdim);
			textureCoors[2] = 0f;
			textureCoors[3] = 0f;
			textureCoors[4] = (float) ((double) yDim / textureYdim);
			textureCoors[5] = 0f;
			textureCoors[6] = (float) ((double) yDim / textureYdim);
			textureCoors[7] = (float) ((double) zDim / textureZdim);
			quadArray.setTexCoordRefFloat(0, textureCoors);
			app.setTexture(textureSagittal);
		}

		// The rendering attributes are the appearance's own, so every texture plane starts hidden
		// until updateTextureVisibility shows it.
		ra.setVisible(false);
	}
	
	

	public int getPickedOctant() {
		return pickedOctant;
	}

	/**
	 * Every geometry reader here assumes the axial shape holds a TriangleStripArray, which each
	 * build path in this class produces.
	 */
	protected int[] getStripCounts() {
		int numStrips = ((TriangleStripArray) axialShape.getGeometry()).getNumStrips();
		int[] allStrips = new int[numStrips];
		((TriangleStripArray) axialShape.getGeometry()).getStripVertexCounts(allStrips);
		return allStrips;
	}

	protected J3DBuffer getPointsBuffer() {
		return ((TriangleStripArray) axialShape.getGeometry()).getCoordRefBuffer();
	}

	protected J3DBuffer getNormalsBuffer() {
		return ((TriangleStripArray) axialShape.getGeometry()).getNormalRefBuffer();
	}

	/**
	 * Float-array readers serve Java 3D 1.3 and buffer readers the other versions; see
	 * getSurfaceData.
	 */
	protected float[] getPointsArray() {
		return ((TriangleStripArray) axialShape.getGeometry()).getCoordRefFloat();
	}

	protected float[] getNormalsArray() {
		return ((TriangleStripArray) axialShape.getGeometry()).getNormalRefFloat();
	}

	public SurfaceShape getAddedShape(String name) {
		SurfaceShape shape = null;
		shape = addedShapes.get(name);
		return shape;
	}

	public Collection<SurfaceShape> getAddedShapes() {
		return addedShapes.values();
	}

	/**
	 * Null rather than an empty array when no shapes were added; entries come in name order.
	 */
	public SurfaceShape[] getAllAddedShapes() {
		SurfaceShape[] allShapes = null;
		if(addedShapes.size() > 0) {
			allShapes = new SurfaceShape[addedShapes.size()];
			Collection<SurfaceShape> values = addedShapes.values();
			Iterator<SurfaceShape> it = values.iterator();
			int index = 0;
			while(it.hasNext())
				allShapes[index++] = it.next();
		}
		return allShapes;
	}

	/**
	 * Six disabled zero planes; callers enable the slots they use and updateModelClips fills in
	 * the planes. Capabilities are set before the clip goes live.
	 */
	private ModelClip makeModelClip() {
		boolean[] enables = new boolean[6];
		Vector4d[] planes = { new Vector4d(), new Vector4d(), new Vector4d(), new Vector4d(), new Vector4d(), new Vector4d() };
		ModelClip m = new ModelClip(planes, enables);

		m.setInfluencingBounds(new BoundingSphere(new Point3d(), 200d));

		m.setCapability(14);
		m.setCapability(15);
		m.setCapability(16);
		m.setCapability(17);

		return m;
	}

	/**
	* @return true if this shape should ignore vertex color data, otherwise
	*         false
	*/
	public boolean isIgnoringVertexColors() {
		return ignoreVertexColors;
	}

	/**
	* Toggle whether the shape should use/ignore vertex colors.
	* 
	* @param ignore
	*            true to ignore vertex colors
	*/
	public void setIgnoreVertexColors(boolean ignore) {
		// Applies to the three main surface shapes through updateAppearance.
		this.ignoreVertexColors = ignore;
		updateAppearance();
	}
	
	
    /**
     * Sets the ambient, diffuse, emissive, and specular material components and the shininess.
     */
	public void setLightingParameters(float valA, float valD, float valE, float valS, float valShine) {
		// Takes effect at once through updateAppearance, so the surface must be built.
		ambient = valA;
		diffuse = valD;
		emissive = valE;
		specular = valS;
		shininess = valShine;
		updateAppearance();
	}
	
	/**
	 * Sets transparency true or false. Currently set to 0.7f.
	 */
	public void setTransparency(boolean doTransparency) {
		//see if they actually want transparency
		if(!doTransparency) {
			//they don't want transparency, so kill it
			surfaceApps[0].setTransparencyAttributes(null);
			// Only the axial appearance gets transparency attributes here; while ta is non-null,
			// updateShapeVisibility shows the axial shape unclipped and hides the other two.
			ta = null;
		} else {
			//they want transparency
			
			//make sure the object isn't null
			if(ta == null) {
				//object null so create it
				ta = new TransparencyAttributes(1, 0);
				ta.setCapability(2);
				ta.setCapability(3);
				surfaceApps[0].setTransparencyAttributes(ta);
			}
			
			//set how much transparency they get
			ta.setTransparency(0.7f);
		}
		// Visibility and clipping change with transparency, so they are recomputed.
		updateShapeVisibility();
	}
	
	/**
	 * Returns true if using transparency
	 */
	public boolean isUsingTransparency() {
		if(ta != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
     * Updates the surface appearance.
     */
	private void updateAppearance() {
		//Take care of the vertex colors.
		surfaceApps[0].getRenderingAttributes().setIgnoreVertexColors(ignoreVertexColors);
		// Needs surfaceApps and material, which exist only after the first build; the material is
		// one object shared by all three shapes, so it is set once.
		surfaceApps[1].getRenderingAttributes().setIgnoreVertexColors(ignoreVertexColors);
		surfaceApps[2].getRenderingAttributes().setIgnoreVertexColors(ignoreVertexColors);
		
		//Set the material components
		material.setAmbientColor(new Color3f(color.x * ambient, color.y * ambient, color.z *
				ambient));

		// Each component is the surface color times its factor: white with diffuse 0.9 gives (0.9,
		// 0.9, 0.9).
		material.setDiffuseColor(new Color3f(color.x * diffuse, color.y * diffuse, color.z * 
				diffuse));

		material.setSpecularColor(new Color3f(color.x * specular, color.y * specular, color.z * 
				specular));

		material.setEmissiveColor(new Color3f(color.x * emissive, color.y * emissive, color.z * 
				emissive));

		material.setShininess(shininess);
	}
	
	/**
	 * Returns the color of the surface.
	 */
	public Color3f getColor() {
		return new Color3f(color);
	}
	
	/**
	 * Sets the surface color from the min and max colors: the first one that isn't gray is used,
	 * otherwise white.
	 */
	public void setColor(Color colorMin, Color colorMax) {
		
		//min color is gray
		if((colorMin.getRed() == colorMin.getGreen()) && (colorMin.getGreen() == 
			colorMin.getBlue())) {
			
			//max color is gray too
			if((colorMax.getRed() == colorMax.getGreen()) && (colorMax.getGreen() == 
				colorMax.getBlue())) {
				//just set it to white
				setColor(new Color3f(Color.WHITE));
			} else {
				//set it to the max color
				setColor(new Color3f(colorMax));
			}
			//min color isn't gray, just use the min color
		} else {
			//set it to the min color
			setColor(new Color3f(colorMin));
		}
	}
	
	/**
	 * Sets the color of the surface.
	 */
	public void setColor(Color3f aColor) {
		color = aColor;
		updateAppearance();
	}
	
	/**
     * Returns the ambient material component. The ambient material color is this
     * component times the surface color.
     */
	public float getAmbient() {
		return ambient;
	}
	
	/**
     * Returns the diffuse material component. The diffuse material color is this
     * component times the surface color.
     */
	public float getDiffuse() {
		return diffuse;
	}
	
	/**
     * Returns the specular material component. The specular material color is this
     * component times the surface color.
     */
	public float getSpecular() {
		return specular;
	}
	
	/**
     * Returns the emissive material component. The emissive material color is this
     * component times the surface color.
     */
	public float getEmissive() {
		return emissive;
	}
	
	/**
     * Returns the shininess for the surface. This value 
     * controls how shiny the surface appears when it is lit.
     */
	public float getShininess() {
		return shininess;
	}
	
	
	/**
	 * Returns whether or not smooth shading is turned on.
	 */
	public boolean isSmoothShading() {
		return isNiceShading;
	}
	
	/**
     * Switches between smooth (Gouraud) and flat shading of the surface.
     */
	public void setUseSmoothShading(boolean bool) {
		// ca is shared by all three appearances, so one call switches every shape.
		isNiceShading = bool;
		if(isNiceShading) {
			ca.setShadeModel(3);
		} else {
			ca.setShadeModel(2);
		}
	}
	
	/**
     * Updates the visibility of the orientation.
     */
	protected void updateOrientationVisibility() {
		// All six labels share one appearance and so one rendering attributes object; setting it
		// through the left label switches every label.
		orientationLeft.getAppearance().getRenderingAttributes().setVisible(isOrientationVisible);
	}
	
	/**
     * Updates the visibility of the crosshairs.
     */
	protected void updateCrosshairsVisibility() {
		// Each crosshair has its own appearance, so all three are set.
		crosshairLineZ.getAppearance().getRenderingAttributes().setVisible(isShowingCrosshairs);
		crosshairLineY.getAppearance().getRenderingAttributes().setVisible(isShowingCrosshairs); 
		crosshairLineX.getAppearance().getRenderingAttributes().setVisible(isShowingCrosshairs);
	}
	
	/**
	 * Initializes all of the transform matrices.
	 */
	private void makeTransforms() {
		//scale
		sizeTrans = new double[][] {{xSize, 0, 0, 0}, {0, ySize, 0, 0}, {0, 0, zSize, 0}, 
				{0, 0, 0, 1.0}};
		
		//scale inverse
		sizeInverseTrans = new double[][] {{1/xSize, 0, 0, 0}, {0, 1/ySize, 0, 0}, {0, 0, 
				1/zSize, 0}, {0, 0, 0, 1.0}};
		
		//initialize for double arrays
		preTrans = new double[4][4];
		// Worked out, preTrans maps (x, y, z) to (xHalf - x, y - yHalf, zHalf - z) and postTrans
		// maps it to (xHalf - x, y + yHalf, zHalf - z). With the voxel-size scale, preTrans times
		// it gives the same point as convertCoordinateToPoint, and the inverse scale times
		// postTrans reproduces convertPointToCoordinate.
		postTrans = new double[4][4];
		
		double[][] flipPreTrans = {{-1, 0, 0, xSize * xDim}, {0, 1, 0, 0}, {0, 0, -1, zSize * zDim}, {0, 
				0, 0, 1}};
		double[][] flipPostTrans = {{-1, 0, 0, xSize * xDim}, {0, 1, 0, 0}, {0, 0, -1, zSize * zDim}, {0, 
				0, 0, 1}};
		double[][] centerTrans = {{1, 0, 0, xHalf}, {0, 1, 0, -yHalf}, {0, 0, 1, zHalf}, {0, 0, 0, 1}};
		double[][] centerInverseTrans = {{1, 0, 0, -xHalf}, {0, 1, 0, yHalf}, {0, 0, 1, -zHalf}, {0, 0, 0, 1}};
		
		//multiply flipPreTrans by centerTrans
		for(int ctrOut=0; ctrOut<4; ctrOut++) {
			// Plain 4x4 product, row by column.
			for(int ctrIn=0; ctrIn<4; ctrIn++) {
				preTrans[ctrOut][ctrIn] = flipPreTrans[ctrOut][0] * centerTrans[0][ctrIn]
				                                                                   + flipPreTrans[ctrOut][1] * centerTrans[1][ctrIn]
				                                                                                                              + flipPreTrans[ctrOut][2] * centerTrans[2][ctrIn]
				                                                                                                              + flipPreTrans[ctrOut][3] * centerTrans[3][ctrIn];
			}
		}
		
		//multiply centerInverseTrans by flipPostTrans
		for(int ctrOut=0; ctrOut<4; ctrOut++) {
			for(int ctrIn=0; ctrIn<4; ctrIn++) {
				postTrans[ctrOut][ctrIn] = centerInverseTrans[ctrOut][0] * flipPostTrans[0][ctrIn] 
				                                                                               + centerInverseTrans[ctrOut][1] * flipPostTrans[1][ctrIn] 
				                                                                                                                                  + centerInverseTrans[ctrOut][2] * flipPostTrans[2][ctrIn] 
				                                                                                                                                  + centerInverseTrans[ctrOut][3] * flipPostTrans[3][ctrIn];
			}
		}
		
		//initialize some more transforms and matrix
		tempTrans1 = new double[4][4];
		userTrans = new double[16];
		
		// New transform objects are made on every call, replacing any earlier ones.
		userTransform = new Transform3D();
		userTransformTemp = new Transform3D();
		userTransformInverse = new Transform3D();
	}
	
	/**
	 * Decomposes the rotation of a row-major 4x4 transform into x, y and z angles in degrees.
	 */
	public static double[] decomposeRotation(double[] aTransform) {	
		// Reads a row-major matrix: index 9 is row 2, column 1, and so on. validateNum turns each
		// infinite or undefined step into 0, so the identity gives (0, 0, 0): x = atan(0/1) = 0,
		// the z term divides 1 by 0 to infinity, and atan(1/infinity) = 0.
		double xRot, yRot, zRot;
		xRot = validateNum(Math.atan(aTransform[9] / aTransform[10]));
		// When xRot is 0 its sine is 0, so the cosine form is used instead.
		if (xRot == 0) {
			yRot = validateNum(Math.atan(-1 * Math.cos(xRot) * (aTransform[8] / aTransform[10])));
		} else {
			yRot = validateNum(Math.atan(-1 * Math.sin(xRot) * (aTransform[8] / aTransform[9])));
		}
		double temp = (aTransform[5] / aTransform[4] - Math.sin(xRot) * Math.tan(yRot)) * (Math.cos(yRot) / 
				Math.cos(xRot));
		zRot = validateNum(Math.atan(1 / temp));
		
		//convert to degrees
		xRot = validateNum(xRot * 57.29577951308232);
		yRot = validateNum(yRot * 57.29577951308232);
		zRot = validateNum(zRot * 57.29577951308232);
		
		return new double[] {xRot, yRot, zRot};
	}
	
	/**
	 * Returns 0 for infinite, NaN or zero values, otherwise the number itself.
	 */
	private static double validateNum(double num) {
		if (Double.isInfinite(num)) {
			return 0;
		} else if (Double.isNaN(num)) {
			return 0;
		} else if (num == 0) {
			return 0;
		} else {
			return num;
		}
	}
	
	/**
     * Returns a copy of the Transform3D that determines the transformations applied by the user.
     */
	public Transform3D getUserTransform() {
		return new Transform3D(userTransform);
	}
	
	/**
     * Returns a copy of the inverse of the Transform3D that determines the transformations
     * applied by the user.
     */
	public Transform3D getUserTransformInverse() {
		return new Transform3D(userTransformInverse);
	}
	
	/**
	 * Updates the transform.
	 */
	public void updateTransform(double[][] array, boolean forceUpdate) {
		
		// Moves the given matrix into surface space: user = preTrans · S · A · S⁻¹ · postTrans,
		// with S the voxel-size scale. From makeTransforms, preTrans · S maps indices to points
		// and S⁻¹ · postTrans maps points back, so A acts on voxel indices. The caller's array is
		// overwritten with S · A · S⁻¹, and null means identity.
		if (array != null) {
			//first scale
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					tempTrans1[ctrOut][ctrIn] = sizeTrans[ctrOut][0] * array[0][ctrIn]
					                                                              + sizeTrans[ctrOut][1] * array[1][ctrIn]
					                                                                                                + sizeTrans[ctrOut][2] * array[2][ctrIn]
					                                                                                                                                  + sizeTrans[ctrOut][3] * array[3][ctrIn];
				}
			}
			//next scale inverse
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					array[ctrOut][ctrIn] = tempTrans1[ctrOut][0] * sizeInverseTrans[0][ctrIn]
					                                                                   + tempTrans1[ctrOut][1] * sizeInverseTrans[1][ctrIn]
					                                                                                                                + tempTrans1[ctrOut][2] * sizeInverseTrans[2][ctrIn]
					                                                                                                                                                              + tempTrans1[ctrOut][3] * sizeInverseTrans[3][ctrIn];
				}
			}
			
			//multiplied pre
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					tempTrans1[ctrOut][ctrIn] = preTrans[ctrOut][0] * array[0][ctrIn]
					                                                              + preTrans[ctrOut][1] * array[1][ctrIn]
					                                                                                               + preTrans[ctrOut][2] * array[2][ctrIn]
					                                                                                                                                 + preTrans[ctrOut][3] * array[3][ctrIn];
				}
			}	
			
			//multiplied post
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					userTrans[ctrOut*4+ctrIn] = tempTrans1[ctrOut][0] * postTrans[0][ctrIn]
					                                               + tempTrans1[ctrOut][1] * postTrans[1][ctrIn]
					                                                               + tempTrans1[ctrOut][2] * postTrans[2][ctrIn]
					                                                                               + tempTrans1[ctrOut][3] * postTrans[3][ctrIn];
				}
			}
			
			userTransformTemp.set(userTrans);
		} else {
			userTransformTemp.set(IDENTITY_TRANSFORM);
		}
		
		// Overlays are searched again only when some entry moved by more than 0.000001, or when
		// forced.
		boolean changed = !userTransformTemp.epsilonEquals(userTransform, 0.000001);
		
		//the transform and its inverse
		userTransform.set(userTransformTemp);
		userTransformInverse.set(userTransform);
		userTransformInverse.invert();
		
		//the axial shape transform
		axialTransformGroup.setTransform(userTransform);
		//the coronal shape transform
		coronalTransformGroup.setTransform(userTransform);
		//the sagittal shape transform
		sagittalTransformGroup.setTransform(userTransform);
		
		if(changed || forceUpdate) {
			// the user transform matrix has changed
			searchAllSurfaceOverlays(searchDistance);
		}
	}
	
	/**
	 * Makes the orientation labels.
	 */
	private void makeOrientation() {
		// Orientation certainty picks the label color; a dummy viewer uses 2.
		int certainty = 2;
		
		if (!usesDummyViewer()) {
			certainty = viewer.getVolume().getOrientationCertainty();
		}
		
		Color3f orientationColor = new Color3f(Constants.ORIENTATION_CERTAINTY_COLORS[certainty]);
		
		Appearance textApp = new Appearance();
		Material material = new Material(orientationColor, orientationColor, orientationColor, 
				orientationColor, 64.0f);
		textApp.setMaterial(material);
		
		RenderingAttributes ra = new RenderingAttributes();
		ra.setCapability(5);
		ra.setCapability(6);
		textApp.setRenderingAttributes(ra);
		
		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(orientationColor);
		textApp.setColoringAttributes(ca);
		
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency(0.25f);
		ta.setTransparencyMode(0);
		textApp.setTransparencyAttributes(ta);
		
		//uniform scale matrix for the labels
		scaleOrient = new float[] {scale, 0, 0, 0, 0, scale, 0, 0, 0, 0, scale, 0, 0, 0, 0, 1};
		
		// Label positions below are divided by scale because each label's group multiplies by
		// scale again; with zHalf 128, voxel size 1 and scale 1 the S label lands at z = 128 + 5 =
		// 133.
		transformOrientation = new Transform3D(scaleOrient);
		
		Font3D font = new Font3D(new Font("SansSerif", Font.BOLD, 12), new FontExtrusion());	
		BoundingBox box = new BoundingBox();	
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();	
		
		Text3D textSup = new Text3D(font, "S");
		// Half the text's upper bound is subtracted to centre the letter on its anchor.
		textSup.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the positive z coordinate (superior of origin)
		textSup.setPosition(new Point3f((float)(upper.x/-2), (float)(upper.y/-2), zHalf/scale + longestSize/scale * 5));
		orientationSup = new OrientedShape3D(textSup, textApp, 2,
				new Point3f(0, 0, zHalf/scale + longestSize/scale * 5));
		tgOrientationSup = new TransformGroup();
		tgOrientationSup.setTransform(transformOrientation);
		tgOrientationSup.addChild(orientationSup);
		
		Text3D textInf = new Text3D(font, "I");
		textInf.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the negative z coordinate (inferior of origin)
		textInf.setPosition(new Point3f((float)(upper.x/-2), (float)(upper.y/-2), -zHalf/scale - longestSize/scale * 5));
		orientationInf = new OrientedShape3D(textInf, textApp, 2,
				new Point3f(0, 0, -zHalf/scale - longestSize/scale * 5));
		tgOrientationInf = new TransformGroup();
		tgOrientationInf.setTransform(transformOrientation);
		tgOrientationInf.addChild(orientationInf);
		
		Text3D textRight = new Text3D(font, "R");
		textRight.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the negative x coordinate (right of origin)
		textRight.setPosition(new Point3f(-xHalf/scale - longestSize/scale * 5 + (float)(upper.x/-2), (float)(upper.y/-2), 0));
		orientationRight = new OrientedShape3D(textRight, textApp, 2,
				new Point3f(-xHalf/scale - longestSize/scale * 5, 0, 0));
		tgOrientationRight = new TransformGroup();
		tgOrientationRight.setTransform(transformOrientation);
		tgOrientationRight.addChild(orientationRight);
		
		Text3D textLeft = new Text3D(font, "L");
		textLeft.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the positive x coordinate (left of origin)
		textLeft.setPosition(new Point3f(xHalf/scale + longestSize/scale * 5 + (float)(upper.x/-2), (float)(upper.y/-2), 0));
		orientationLeft = new OrientedShape3D(textLeft, textApp, 2,
				new Point3f(xHalf/scale + longestSize/scale * 5, 0, 0));
		tgOrientationLeft = new TransformGroup();
		tgOrientationLeft.setTransform(transformOrientation);
		tgOrientationLeft.addChild(orientationLeft);
		
		// Capabilities go only on the left label's appearance, which all six labels share.
		orientationLeft.setCapability(14);
		orientationLeft.setCapability(15);
		orientationLeft.getAppearance().setCapability(12);
		orientationLeft.getAppearance().setCapability(13);
		
		Text3D textPost = new Text3D(font, "P");
		textPost.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the positive y coordinate (posterior of origin)
		textPost.setPosition(new Point3f((float)(upper.x/-2), yHalf/scale + longestSize/scale * 5 + (float)(upper.y/-2), 0));
		orientationPost = new OrientedShape3D(textPost, textApp, 2, 
				new Point3f(0, yHalf/scale + longestSize/scale * 5, 0));
		tgOrientationPost = new TransformGroup();
		tgOrientationPost.setTransform(transformOrientation);
		tgOrientationPost.addChild(orientationPost);
		
		Text3D textAnt = new Text3D(font, "A");
		textAnt.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the negative y coordinate (anterior of origin)
		textAnt.setPosition(new Point3f((float)(upper.x/-2), -yHalf/scale - longestSize/scale * 5 + (float)(upper.y/-2), 0));
		orientationAnt = new OrientedShape3D(textAnt, textApp, 2,
				new Point3f(0, -yHalf/scale - longestSize/scale * 5, 0));
		tgOrientationAnt = new TransformGroup();
		tgOrientationAnt.setTransform(transformOrientation);
		tgOrientationAnt.addChild(orientationAnt);
		
		updateOrientationVisibility();
	}
	
	/**
	 * Method that is called when surface has been built.
	 */
	protected void letThereBeLight(float[] rotation, float[] zoom, float[] zoomScroll, float[] translation, Shape3D aShapeAxial, 
			   Shape3D aShapeCoronal, Shape3D aShapeSagittal) {
		
		//check to see if the scene graph is actually built
		if(initialized) {
			//scene graph already built, so just need to switch objects now
			letThereBeLightAgain(rotation, zoom, zoomScroll, translation, aShapeAxial);
		} else {
			//scene graph not yet built, so need to do some stuff first
			
			//set them to the local objects
			axialShape = aShapeAxial;
			// First build: the given shapes become the scene's surface shapes.
			coronalShape = aShapeCoronal;
			sagittalShape = aShapeSagittal;
			
			axialShape.setCapability(14);
			axialShape.setCapability(15);
			axialShape.getAppearance().setCapability(12);
			axialShape.getAppearance().setCapability(13);
			axialShape.getAppearance().setCapability(14);
			axialShape.getAppearance().setCapability(15);
			
			coronalShape.setCapability(14);
			coronalShape.setCapability(15);
			coronalShape.getAppearance().setCapability(12);
			coronalShape.getAppearance().setCapability(13);
			coronalShape.getAppearance().setCapability(14);
			coronalShape.getAppearance().setCapability(15);
			
			sagittalShape.setCapability(14);
			sagittalShape.setCapability(15);
			sagittalShape.getAppearance().setCapability(12);
			sagittalShape.getAppearance().setCapability(13);
			sagittalShape.getAppearance().setCapability(14);
			sagittalShape.getAppearance().setCapability(15);
			
			//some defaults
			if(isDirectX) {
				// DirectX defaults keep only specular light; other renderers get mostly diffuse
				// light with a little ambient and specular.
				ambient = 0;
				diffuse = 0;
				emissive = 0;
				specular = 1.0f;
				shininess = 0;
			} else {
				ambient = 0.1f;
				diffuse = 0.9f;
				emissive = 0.0f;
				specular = 0.1f;
				shininess = 1.0f;
			}
	        isNiceShading = true;
	        
	        //set the array
	        surfaceApps = new Appearance[3];
	        // Order matches the axial, coronal, sagittal convention used by updateAppearance.
	        surfaceApps[0] = axialShape.getAppearance();
	        surfaceApps[1] = coronalShape.getAppearance();
	        surfaceApps[2] = sagittalShape.getAppearance();
			// Material and coloring attributes come from the axial appearance; the build paths
			// share them across all three shapes.
			material = axialShape.getAppearance().getMaterial();
			ca = axialShape.getAppearance().getColoringAttributes();
			
			//update the values
			updateAppearance();
			
			//now try the version that actually has the scene graph
			letThereBeLight(rotation, zoom, zoomScroll, translation);
		}
		
		//check to see if MANGO overlays need to be loaded
		if (addOverlaysWhenFinishedBuilding && !usesDummyViewer()) {
			//created the surface overlay loader
			SurfaceOverlayLoader sol = new SurfaceOverlayLoader(getViewer().getOverlayManager(), this); 
			// Loads the viewer's overlays once for a build that asked for it; the flag is cleared
			// right after starting.
			sol.doNext();
			addOverlaysWhenFinishedBuilding = false;
		}
		
		// Clearing it here lets later rebuilds drop overlays again in letThereBeLightAgain.
		settingFromFile = false;
	}
	
	/**
	 * Callback from an overlay loader. During a full search the overlays are already in the
	 * vector, so the loader advances until the last one finishes, then colors are remade once;
	 * otherwise the overlay is new and is added before remaking.
	 */
	public void finishedBuildingSurfaceOverlay(SurfaceOverlay so) {
		if (rebuildLoader != null) {
			if (overlays.lastElement().equals(so)) {
				remakeSurfaceOverlays();
				rebuildLoader = null;
			} else {
				rebuildLoader.doNext();
			}
		} else {
			//Not rebuilding all, so we need to re-make it
			addSurfaceOverlay(so);
			remakeSurfaceOverlays();
		}
	}
	
	public void searchAllSurfaceOverlays(float distance) {
		// Starts a rebuild over every overlay with the given distance; a rebuild in progress is
		// replaced.
		rebuildLoader = new SurfaceOverlayLoader(overlays, this, this, distance);
		rebuildLoader.doNext();
	}

	//Builds the scene graph and the view
	public void letThereBeLight(float[] rotation, float[] zoom, float[] zoomScroll, float[] translation) {

		// Builds the whole graph once: root holds a light, background, mouse behaviors and
		// tgTranslate, under which come tgZoomScroll when available, tgZoom, then tgRotate with
		// planes, textures, crosshairs, labels and the three surface groups. Errors are printed
		// and the rest of the method still runs.
		try {
			bg1 = new BranchGroup();
			// Surface picks use the coronal group; all three groups hold the same geometry.
			pickingBranchGroup = bg1;

			coronalTransformGroup = new TransformGroup();
			Transform3D coronalTransformTransform = new Transform3D(new double[] {
					1, 0, 0, 0, 
					0, 1, 0, 0, 
					0, 0, 1, 0, 
					0, 0, 0, 1 });
			coronalTransformGroup.setTransform(coronalTransformTransform);
			coronalTransformGroup.addChild(coronalShape);
			coronalTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			coronalTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			coronalModClip = makeModelClip();

			bg1.addChild(coronalTransformGroup);
			// Scoping to bg1 keeps this clip off the other shapes; updateShapeVisibility later
			// turns its slot on and off.
			coronalModClip.setEnable(0, true);
			coronalModClip.addScope(bg1);
			bg1.addChild(coronalModClip);

			bg2 = new BranchGroup();

			axialTransformGroup = new TransformGroup();
			Transform3D axialTransformTransform = new Transform3D(new double[] {
					1, 0, 0, 0,
					0, 1, 0, 0,
					0, 0, 1, 0, 
					0, 0, 0, 1 });
			axialTransformGroup.setTransform(axialTransformTransform);
			axialTransformGroup.addChild(axialShape);
			axialTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			axialTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			axialModClip = makeModelClip();

			bg2.addChild(axialTransformGroup);
			axialModClip.setEnable(1, true);
			axialModClip.addScope(bg2);
			bg2.addChild(axialModClip);

			bg3 = new BranchGroup();

			sagittalTransformGroup = new TransformGroup();
			Transform3D sagittalTransformTransform = new Transform3D(new double[] {
					1, 0, 0, 0,
					0, 1, 0, 0,
					0, 0, 1, 0,
					0, 0, 0, 1 });
			sagittalTransformGroup.setTransform(sagittalTransformTransform);
			sagittalTransformGroup.addChild(sagittalShape);
			sagittalTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			sagittalTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			sagittalModClip = makeModelClip();

			bg3.addChild(sagittalTransformGroup);
			sagittalModClip.setEnable(2, true);
			sagittalModClip.addScope(bg3);
			bg3.addChild(sagittalModClip);

			//Active planes
			makeActivePlane(0);
			makeActivePlane(1);
			makeActivePlane(2);

			//Crosshair lines
			makeCrosshairLine(0);
			makeCrosshairLine(1);
			makeCrosshairLine(2);

			// Positions the planes now that their vertex arrays exist.
			viewer.updateActivePlanes(true);

			updateCrosshairsVisibility();
			updateShapeVisibility();
			
			//Surface rendered texture images
			makeTextureImages();

			//Render surface texture images
			makeTexturePlane(0);
			// makeTextureImages ran first, so texture sizes and the viewer's images are ready.
			makeTexturePlane(1);
			makeTexturePlane(2);

			//Flip the textures
			axialTextureGroup = new TransformGroup();
			Transform3D axialTextureTransform = new Transform3D(new double[] { 
					-1, 0, 0, 0, 
					0, -1, 0, 0, 
					0, 0, 1, 0, 
					0, 0, 0, 1 });
			axialTextureGroup.setTransform(axialTextureTransform);
			axialTextureGroup.addChild(texturePlanesAxial);
			
			// Each texture clip is scoped to its own texture group, separate from the surface
			// clips.
			axialTextureModClip = makeModelClip();
			axialTextureModClip.addScope(axialTextureGroup);
			axialTextureGroup.addChild(axialTextureModClip);

			coronalTextureGroup = new TransformGroup();
			Transform3D coronalTextureTransform = new Transform3D(new double[] { 
					-1, 0, 0, 0, 
					 0, 1, 0, 0, 
					 0, 0, 1, 0, 
					 0, 0, 0, 1 });
			coronalTextureGroup.setTransform(coronalTextureTransform);
			coronalTextureGroup.addChild(texturePlanesCoronal);
			
			coronalTextureModClip = makeModelClip();
			coronalTextureModClip.addScope(coronalTextureGroup);
			coronalTextureGroup.addChild(coronalTextureModClip);

			sagittalTextureGroup = new TransformGroup();
			Transform3D sagittalTextureTransform = new Transform3D(new double[] { 
					1, 0, 0, 0, 
					0, 1, 0, 0, 
					0, 0, 1, 0, 
					0, 0, 0, 1 });
			sagittalTextureGroup.setTransform(sagittalTextureTransform);
			sagittalTextureGroup.addChild(texturePlanesSagittal);
			
			sagittalTextureModClip = makeModelClip();
			sagittalTextureModClip.addScope(sagittalTextureGroup);
			sagittalTextureGroup.addChild(sagittalTextureModClip);

			//Light source in the -z direction (direct lighting)
			DirectionalLight dl = new DirectionalLight(new Color3f(0.8f, 0.8f, 0.8f), new Vector3f(0, 0, -1f));
			// Light and behavior bounds use a radius of 10000 so they cover the whole scene.
			dl.setInfluencingBounds(new BoundingSphere(new Point3d(0, 0, 0), 10000d));

			//Root of the scene graph
			BranchGroup root = new BranchGroup();
			root.addChild(dl);

			//Add the background to the scene graph
			background = new Background(DEFAULT_BACKGROUND);
			background.setApplicationBounds(new BoundingSphere(new Point3d(0, 0, 0), 10000d));
			background.setCapability(Background.ALLOW_COLOR_WRITE);
			background.setCapability(Background.ALLOW_COLOR_READ);
			root.addChild(background);

			//Orientation labels (S, I, L, R, P, A)
			makeOrientation();
			updateOrientationVisibility();

			//Setup default rotation matrix
			tgRotate = new TransformGroup();
			// Children capabilities let added shapes and planes join tgRotate after the graph is
			// live.
			tgRotate.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
			tgRotate.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			tgRotate.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			transformRotate = new Transform3D(INITIAL_ROTATE);
			tgRotate.setTransform(transformRotate);
			tgRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tgRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			
			//Add rotate behavior to scene graph (click + drag mouse)
			MouseRotate behaviorRotate = new MouseRotate();
			behaviorRotate.setFactor(0.0075);
			behaviorRotate.setTransformGroup(tgRotate);
			root.addChild(behaviorRotate);
			behaviorRotate.setSchedulingBounds(new BoundingSphere(new Point3d(0, 0, 0), 10000d));

			//Setup default zoom matrix
			tgZoom = new TransformGroup();
			// The zoom group starts moved back by initialZoom along z.
			transformZoom = new Transform3D(new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, initialZoom, 0, 0, 0, 1));
			tgZoom.setTransform(transformZoom);
			tgZoom.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tgZoom.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			//Add to scene graph. NBB: object can only be added once in scene graph
			tgZoom.addChild(tgRotate);

			//Add zoom behavior to scene graph (click + drag mouse)
			MouseZoom behaviorZoom = new MouseZoom();
			behaviorZoom.setTransformGroup(tgZoom);
			root.addChild(behaviorZoom);
			behaviorZoom.setSchedulingBounds(new BoundingSphere(new Point3d(0, 0, 0), 10000d));
			// Drag zoom speed grows with scale.
			behaviorZoom.setFactor(scale);

			//Enable mouse-wheel zoom where the behavior class is available
			boolean canMouseWheelZoom = false;
			// MouseWheelZoom is looked up by name so the code runs with Java 3D utilities that
			// lack it; without it tgZoomScroll stays out of the graph.
			try {
				Class.forName("com.sun.j3d.utils.behaviors.mouse.MouseWheelZoom");
				canMouseWheelZoom = true;
			} catch (Exception ex) {
				System.err.println("Warning: no scrolling zoom capability");
			}

			tgZoomScroll = new TransformGroup();
			transformZoomScroll = new Transform3D();
			tgZoomScroll.setTransform(transformZoomScroll);
			tgZoomScroll.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tgZoomScroll.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			if (canMouseWheelZoom) {
				tgZoomScroll.addChild(tgZoom);
				Class<?> mwzClass = Class.forName("com.sun.j3d.utils.behaviors.mouse.MouseWheelZoom");
				Object mwz = mwzClass.newInstance();
				Method setTransformGroupMethod = mwzClass.getMethod("setTransformGroup", new Class[] { TransformGroup.class });
				// The wheel behavior drives tgZoom, the same group the drag zoom moves.
				setTransformGroupMethod.invoke(mwz, new Object[] { tgZoom });
				root.addChild((Node) mwz);
				BoundingSphere bs = new BoundingSphere(new Point3d(0, 0, 0), 10000d);
				Method setSchedulingBoundsMethod = mwzClass.getMethod("setSchedulingBounds", new Class[] { Bounds.class });
				setSchedulingBoundsMethod.invoke(mwz, new Object[] { bs });
				Method setFactorMethod = mwzClass.getMethod("setFactor", new Class[] { Double.TYPE });
				// Wheel zoom speed is twice scale.
				setFactorMethod.invoke(mwz, new Object[] { new Double(scale * 2) });
			}

			//Setup default translation matrix
			tgTranslate = new TransformGroup();
			transformTranslate = new Transform3D();
			tgTranslate.setTransform(transformTranslate);
			tgTranslate.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tgTranslate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			//Add to scene graph. NBB: object can only be added once in scene graph
			if (canMouseWheelZoom) {
				// A group can have only one parent, so tgZoom goes under tgZoomScroll or straight
				// under tgTranslate.
				tgTranslate.addChild(tgZoomScroll);
			} else {
				tgTranslate.addChild(tgZoom);
			}

			//Add the translation group to the scene graph
			root.addChild(tgTranslate);

			//Add translate behavior to scene graph (click + drag mouse)
			MouseTranslate behaviorTranslate = new MouseTranslate();
			behaviorTranslate.setTransformGroup(tgTranslate);
			root.addChild(behaviorTranslate);
			behaviorTranslate.setSchedulingBounds(new BoundingSphere(new Point3d(0, 0, 0), 10000d));
			// Drag translation speed is half of scale.
			behaviorTranslate.setFactor(0.5 * scale);

			//This is the entrypoint for Java3D; use SimpleUniverse API since it's easiest
			universe = new SimpleUniverse(this);

			//Ordered group for the texture planes and crosshair lines
			orderedGroup = new OrderedGroup();
			orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
			orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
			orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
			// OrderedGroup renders children in insertion order: texture planes, then crosshairs,
			// then anything added later such as markers and lines.
			orderedGroup.addChild(axialTextureGroup);
			orderedGroup.addChild(coronalTextureGroup);
			orderedGroup.addChild(sagittalTextureGroup);
			orderedGroup.addChild(crosshairLineZ);
			orderedGroup.addChild(crosshairLineY);
			orderedGroup.addChild(crosshairLineX);

			//These are the branchgroups that contain the active planes
			planesGroupAxial = new BranchGroup();
			planesGroupAxial.addChild(activePlanesAxial);

			planesGroupCoronal = new BranchGroup();
			planesGroupCoronal.addChild(activePlanesCoronal);

			planesGroupSagittal = new BranchGroup();
			planesGroupSagittal.addChild(activePlanesSagittal);

			// Add the shape group to the scene graph. NBB: anything added to the scene
			// graph is rendered
			tgRotate.addChild(planesGroupAxial);
			tgRotate.addChild(planesGroupCoronal);
			tgRotate.addChild(planesGroupSagittal);
			tgRotate.addChild(orderedGroup);
			tgRotate.addChild(tgOrientationLeft);
			tgRotate.addChild(tgOrientationRight);
			tgRotate.addChild(tgOrientationAnt);
			tgRotate.addChild(tgOrientationPost);
			tgRotate.addChild(tgOrientationSup);
			tgRotate.addChild(tgOrientationInf);
			tgRotate.addChild(bg1);
			tgRotate.addChild(bg2);
			tgRotate.addChild(bg3);

			//Compile scene graph, for performance
			root.compile();
			// From here the graph is live, so later changes rely on capabilities set earlier.
			universe.addBranchGraph(root);

			//Set rendering defaults
			view = universe.getViewer().getView();
			// Clip distances grow with scale; with scale 1 the front plane is at 1 and the back at
			// 1000.
			view.setBackClipDistance(1000d * scale);
			view.setFrontClipDistance(1f * scale);
			view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
			view.setDepthBufferFreezeTransparent(true);
			
			// Set only after the graph is live, so letThereBeLight takes the rebuild path next
			// time.
			initialized = true;

			//Recall previously cached view settings
			updatePosition(rotation, zoom, zoomScroll, translation);

			updateSurface();
			overlayChanged(null);

			updateAppearance();

			frame.updateMenu();
			repaint();

			// Queued debugging markers are drawn now that orderedGroup exists.
			Iterator<Point3d> markersIt = debuggingMarkers.iterator();
			while (markersIt.hasNext()) {
				addDebuggingMarker(markersIt.next());
			}
			
			isCreating = false;
		} catch (Exception ex) {
			System.err.println("letThereBeLight(): " + ex.getMessage());
			ex.printStackTrace(System.err);
		}

		updateSurface();

		// Runs after the try block even if the build failed.
		updateSurfaceVisibility();

		if (!usesDummyViewer()) {
			// Brings markers and lines in from the slice viewer's ROIs.
			doSyncShapes();
		}

		viewer.updateSurfaceTransform(true);
		
		//Refresh the frame
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.validate();
				frame.repaint();
			}
		});
	}
	
	/**
	 * All three shapes draw one geometry, each clipped by one plane. With cut planes and no
	 * transparency, each enabled plane's shape shows the surface minus its own side, so their
	 * union removes only the region cut by every enabled plane, an octant when all three are on;
	 * disabled planes' shapes stay hidden. With transparency the axial shape shows unclipped
	 * alone. With no cut planes only the axial shape shows, unclipped.
	 */
	public void updateShapeVisibility() {
		if (isUsingAxialCutPlane || isUsingCoronalCutPlane || isUsingSagittalCutPlane) {
			boolean isUsingTransparency = isUsingTransparency();

			axialShape.getAppearance().getRenderingAttributes().setVisible(isUsingAxialCutPlane || isUsingTransparency);
			axialModClip.setEnable(1, isUsingAxialCutPlane && !isUsingTransparency);

			coronalShape.getAppearance().getRenderingAttributes().setVisible(isUsingCoronalCutPlane && !isUsingTransparency);
			coronalModClip.setEnable(0, isUsingCoronalCutPlane && !isUsingTransparency);

			sagittalShape.getAppearance().getRenderingAttributes().setVisible(isUsingSagittalCutPlane && !isUsingTransparency);
			sagittalModClip.setEnable(2, isUsingSagittalCutPlane && !isUsingTransparency);
		} else {
			axialShape.getAppearance().getRenderingAttributes().setVisible(true);
			axialModClip.setEnable(1, false);
			
			coronalShape.getAppearance().getRenderingAttributes().setVisible(false);
			coronalModClip.setEnable(0, false);
			
			sagittalShape.getAppearance().getRenderingAttributes().setVisible(false);
			sagittalModClip.setEnable(2, false);
		}
	}

	//Finds the octant of the picked surface point relative to the current coordinate
	public void updatePickedOctant(MouseEvent me) {
		// Double-click handler: picks the surface, applies the user transform, and negates x and y
		// to reach currentCoordinate's sign convention, then sets one bit per axis for the side
		// the click fell on. xLoc below and yLoc and zLoc above the current point set all three
		// bits, 7, OCTANT_LAS. A miss keeps the old octant.
		PickData surfacePickData = getPickData(pickingBranchGroup, me.getPoint());
		
		Point3d pickedPoint = null;
		if (surfacePickData != null) {
			pickedPoint = surfacePickData.pickedPoint;
		}

		if(pickedPoint != null) {
			pickedOctant = 0;
			//Apply the user transformation
			userTransform.transform(pickedPoint);

			// Negating x and y matches the signs of currentCoordinate, which are reversed from the
			// surface points.
			double xLoc = -1 * pickedPoint.x;
			double yLoc = -1 * pickedPoint.y;
			double zLoc = pickedPoint.z;

			if(xLoc < currentCoordinate.x) pickedOctant |= 1;
			if(yLoc > currentCoordinate.y) pickedOctant |= 2;
			if(zLoc > currentCoordinate.z) pickedOctant |= 4;
		}

		// The clips and planes follow the new octant right away.
		updateModelClips();

		//Make sure we update the active planes, in case of change in octant
		viewer.updateActivePlanes();
	}

	//Texture sizes are rounded up to powers of 2
	private void makeTextureImages() {
		// Rounds each dimension up to a power of two from 2 to 1024: 181 becomes 256 and 2 stays
		// 2, while 1500 stays 1500.
		if (xDim <= 2) {
			textureXdim = 2;
		} else if (xDim <= 4) {
			textureXdim = 4;
		} else if (xDim <= 8) {
			textureXdim = 8;
		} else if (xDim <= 16) {
			textureXdim = 16;
		} else if (xDim <= 32) {
			textureXdim = 32;
		} else if (xDim <= 64) {
			textureXdim = 64;
		} else if (xDim <= 128) {
			textureXdim = 128;
		} else if (xDim <= 256) {
			textureXdim = 256;
		} else if(xDim <= 512) {
			textureXdim = 512;
		} else if (xDim <= 1024) {
			textureXdim = 1024;
		} else {
			//Too big... no scaling
			textureXdim = xDim;
		}

		if (yDim <= 2) {
			textureYdim = 2;
		} else if (yDim <= 4) {
			textureYdim = 4;
		} else if (yDim <= 8) {
			textureYdim = 8;
		} else if (yDim <= 16) {
			textureYdim = 16;
		} else if (yDim <= 32) {
			textureYdim = 32;
		} else if (yDim <= 64) {
			textureYdim = 64;
		} else if (yDim <= 128) {
			textureYdim = 128;
		} else if (yDim <= 256) {
			textureYdim = 256;
		} else if(yDim  <= 512) {
			textureYdim = 512;
		} else if (yDim  <= 1024) {
			textureYdim = 1024;
		} else {
			//Too big... no scaling
			textureYdim = yDim;
		}

		if (zDim <= 2) {
			textureZdim = 2;
		} else if (zDim <= 4) {
			textureZdim = 4;
		} else if (zDim <= 8) {
			textureZdim = 8;
		} else if (zDim <= 16) {
			textureZdim = 16;
		} else if (zDim <= 32) {
			textureZdim = 32;
		} else if (zDim <= 64) {
			textureZdim = 64;
		} else if (zDim <= 128) {
			textureZdim = 128;
		} else if (zDim <= 256) {
			textureZdim = 256;
		} else if(zDim  <= 512) {
			textureZdim = 512;
		} else if (zDim <= 1024) {
			textureZdim = 1024;
		} else {
			//Too big... no scaling
			textureZdim = zDim;
		}
		
		// Images are ARGB and handed to the viewer, so makeTexturePlane can read them back through
		// it.
		textureImageAxial = new BufferedImage(textureXdim, textureYdim, BufferedImage.TYPE_INT_ARGB);
		textureImageCoronal = new BufferedImage(textureXdim, textureZdim, BufferedImage.TYPE_INT_ARGB);
		textureImageSagittal = new BufferedImage(textureYdim, textureZdim, BufferedImage.TYPE_INT_ARGB);

		viewer.setSurfaceTextureImage(textureImageAxial, textureImageCoronal, textureImageSagittal);
	}
	
	public boolean isPressed() {
		return isPressed;
	}

	@Override
	public void mouseExited(MouseEvent me) {
		// Leaving the canvas marks the tool box mouse label as out of bounds.
		viewer.getMangoExecutive().getToolBox().updateMouseLabelOutOfBounds();
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		// The cursor shows the grab state: empty while a marker is carried, a closed hand while
		// pressed, an open hand otherwise.
		if (grabbedMarker != null) {
			setCursor(ScreenSlice.CUSTOM_CURSOR_EMPTY);
		} else if (isPressed) {
			setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_CLOSED);
		} else {
			setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_OPEN);
		}
	}

	/**
	 * With syncing on, the picked point snaps to the nearest voxel by rounding to an index and
	 * converting back, so markers line up with slice-viewer points. A null pick leaves the marker
	 * where it is.
	 */
	private void updateMarker(Point3d pickedPoint, Point3d grabPoint,
			Marker marker, boolean updateLines) {
		if (pickedPoint != null) {
			if (isSyncingShapes) {
				Coordinate coor = new Coordinate(
						Math.round((pickedPoint.x - xHalf) / -xSize),
						Math.round((pickedPoint.y + yHalf) / ySize),
						Math.round((pickedPoint.z - zHalf) / -zSize));
				pickedPoint = convertCoordinateToPoint(coor);
			}
			updateMarker(marker, grabPoint, pickedPoint, false, updateLines);
		}
	}

	/**
	 * Copies the marker's voxel position into its synced POI and refreshes the POI manager and
	 * viewer; unsynced markers are left alone.
	 */
	private void updatePOI(Marker marker) {
		if (marker.getSyncObject() != null) {
			POI poi = marker.getSyncObject();
			Coordinate coor = convertPointToCoordinate(marker.getPoint());
			poi.updatePOI(new Point(coor.xInt, coor.yInt), coor.zInt, 0);
			viewer.getPOIManager().updatePOI(poi);
			viewer.updateViewer();
		}
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		// A carried marker follows the cursor without moving lines; with shift held, the surface
		// lines' handles move to the spots nearest the cursor.
		if (grabbedMarker != null) {
			Point3d pickedPoint = pickPoint(false, true, me.getPoint());
			updateMarker(pickedPoint, grabPoint, grabbedMarker, false);
		} else if (frame.isShiftDown()) {
			Point3d pickedPoint = pickPoint(false, true, me.getPoint());
			updateCutPlanePoints(pickedPoint);
		}
	}

	/**
	 * Only lines that have a cut-plane handle are moved.
	 */
	public void updateCutPlanePoints(Point3d cursorPoint) {
		Marker marker;
		Collection<MarkerLine> markers = getMarkerLines();
		Iterator<MarkerLine> it = markers.iterator();
		while (it.hasNext()) {
			MarkerLine line = it.next();
			marker = line.getCutPlanePoint();
			if (marker != null) {
				line.setNearestCutPlanePoint(cursorPoint);
			}
		}

	}

	@Override
	public void mousePressed(MouseEvent me) {
		// A press drops a carried marker: a surface-line handle redraws its line through the new
		// spot, and a plain marker moves with its lines and POI, or only its lines for a dummy
		// viewer. Otherwise a shift press picks, a shift double click adds or grabs a marker, and
		// a plain double click chooses the cut octant.
		isPressed = true;

		boolean isShiftDown = me.isShiftDown();
		int clickCount = me.getClickCount();

		// The redraw needs markers at both ends of the line; otherwise nothing is redrawn.
		if (grabbedMarker != null) {
			if (grabbedMarker.getSurfaceLine() != null) {
				MarkerLine line = grabbedMarker.getSurfaceLine();
				
				Point3d[] points = line.getPoints();
				Marker start = findMarker(points[0]);
				Marker end = findMarker(points[points.length - 1]);
				Marker third = grabbedMarker;
				
				if (start != null && end != null) {
					redrawSurfaceLine(start, end, third, line.getNumber());
				}
			} else {
				Point3d pickedPoint = pickPoint(false, true, me.getPoint());
				if(usesDummyViewer()) {
					updateLinesWithPoint(grabPoint, pickedPoint, false);
				} else {
					updateMarker(pickedPoint, grabPoint, grabbedMarker, true);
					updatePOI(grabbedMarker);					
				}
			}
			grabbedMarker = null;
			grabPoint = null;
			setAllCutPlanePointsVisible(false);
		} else if (isShiftDown) {
			// A single shift click only reports the picked position; a double click adds or grabs.
			boolean addPoint = clickCount == 2;
			pickPoint(addPoint, false, me.getPoint());
		} else {
			setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_CLOSED);
			if (clickCount == 2) {
				updatePickedOctant(me);
			}
		}
	}

	@Override
	public void setCursor(Cursor cursor) {
		// frame is null before the constructor assigns it and after clear, and then only the
		// canvas cursor changes.
		super.setCursor(cursor);
		if (frame != null) {
			frame.setCursor(cursor);
		}
	}

	public static boolean isJava3D_3_1() {
		return is3_1;
	}

	PickData getPickData(BranchGroup bg, Point point) {
		return picker.getPickData(this, bg, point);
	}

	/**
	 * Works out what lies under the screen point and returns it in surface space. Candidates are
	 * the surface, the nearest added shape, the nearest marker or line handle, and the three
	 * active planes. A plane counts only where the surface is cut away by every enabled plane and
	 * the voxel there is above the screen minimum; a nearer added shape beats planes and surface.
	 * With editPoint false it also adds or grabs a marker or updates the tool box labels.
	 */
	public Point3d pickPoint(boolean addPoint, boolean editPoint, Point point) {
		Point3d surfacePoint = null, shapePoint = null, axialPoint = null, coronalPoint = null, sagittalPoint = null;
		Marker selectedMarker = null;

		double surfaceDistance = 0;
		double shapeDistance = 0;
		double axialDistance = 0;
		double coronalDistance = 0;
		double sagittalDistance = 0;
		double markerDistance = 0;

		boolean isClippedAxial = false;
		boolean isClippedCoronal = false;
		boolean isClippedSagittal = false;
		boolean initializedShapes = false;
		boolean initializedMarkers = false;

		// The surface is pickable only while it is shown.
		if (isShowingSurface) {
			PickData surfacePickData = getPickData(pickingBranchGroup, point);
			if (surfacePickData != null) {
				surfacePoint = surfacePickData.pickedPoint;
				surfaceDistance = surfacePickData.pickedPointDistance;
			}
		}

		SurfaceShape selectedShape = null, ss;
		if (isShowingShapes) {
			Collection<SurfaceShape> values = addedShapes.values();
			Iterator<SurfaceShape> it = values.iterator();
			while (it.hasNext()) {
				ss = it.next();
				BranchGroup group = ss.getBranch();
				PickData surfacePickData = getPickData(group, point);
				if (surfacePickData != null) {
					double tempDistance = surfacePickData.pickedPointDistance;
					// Keeps the nearest hit among the shapes; the first hit always initialises the
					// choice.
					if ((tempDistance < shapeDistance)
							|| !initializedShapes) {
						initializedShapes = true;
						shapePoint = surfacePickData.pickedPoint;
						shapeDistance = tempDistance;
						selectedShape = ss;
					}
				}
			}
		}

		// Markers and line handles compete together for the nearest hit; only selectedMarker is
		// kept, for grabbing.
		Marker marker;
		Iterator<Marker> markersIt = allMarkers.values().iterator();
		while (markersIt.hasNext()) {
			marker = markersIt.next();
			BranchGroup group = marker.getBranchGroup();
			PickData surfacePickData = getPickData(group, point);
			if (surfacePickData != null) {
				double tempDistance = surfacePickData.pickedPointDistance;
				if ((tempDistance < markerDistance) || !initializedMarkers) {
					initializedMarkers = true;
					markerDistance = tempDistance;
					selectedMarker = marker;
				}
			}
		}
		
		MarkerLine ml;
		Iterator<MarkerLine> linesIt = allMarkerLines.values().iterator();
		while (linesIt.hasNext()) {
			ml = linesIt.next();
			Marker cutPlanePoint = ml.getCutPlanePoint();
			// Lines without a handle have nothing to pick here.
			if (cutPlanePoint == null) {
				continue;
			}
			
			BranchGroup group = cutPlanePoint.getBranchGroup();
			PickData surfacePickData = getPickData(group, point);
			if (surfacePickData != null) {
				double tempDistance = surfacePickData.pickedPointDistance;
				if ((tempDistance < markerDistance) || !initializedMarkers) {
					initializedMarkers = true;
					markerDistance = tempDistance;
					selectedMarker = cutPlanePoint;
				}
			}
		}

		// The plane normal is the cross product of P3 - P1 and P3 - P2 over the plane's first
		// three corners.
		axialP1.set(activePlaneVertsAxial[0], activePlaneVertsAxial[1],
				activePlaneVertsAxial[2]);
		axialP2.set(activePlaneVertsAxial[3], activePlaneVertsAxial[4],
				activePlaneVertsAxial[5]);
		axialP3.set(activePlaneVertsAxial[6], activePlaneVertsAxial[7],
				activePlaneVertsAxial[8]);

		p3p1Vec.set(axialP3.x - axialP1.x, axialP3.y - axialP1.y, axialP3.z
				- axialP1.z);
		p3p2Vec.set(axialP3.x - axialP2.x, axialP3.y - axialP2.y, axialP3.z
				- axialP2.z);
		crossVec.cross(p3p1Vec, p3p2Vec);
		crossVec.normalize();

		if (surfacePoint != null) {
			// p3p1Vec is reused as the point-to-plane vector only after crossVec has been computed
			// from it. The octant bit flips which side counts as clipped, matching the flipped
			// clip planes in updateModelClips.
			Vector3d pointToPlane = p3p1Vec;
			pointToPlane.set(surfacePoint.x - axialP1.x, surfacePoint.y
					- axialP1.y, surfacePoint.z - axialP1.z);
			if ((pickedOctant & 4) != 0) {
				isClippedAxial = pointToPlane.dot(crossVec) < 0;
			} else {
				isClippedAxial = pointToPlane.dot(crossVec) > 0;
			}
		} else {
			// Without a surface hit, the plane counts as clipped so a plane alone can still be
			// picked.
			isClippedAxial = true;
		}

		PickData axialPickData = getPickData(planesGroupAxial, point);
		if (axialPickData != null) {
			axialPoint = axialPickData.pickedPoint;
			axialDistance = axialPickData.pickedPointDistance;
		}

		coronalP1.set(activePlaneVertsCoronal[0], activePlaneVertsCoronal[1],
				activePlaneVertsCoronal[2]);
		coronalP2.set(activePlaneVertsCoronal[3], activePlaneVertsCoronal[4],
				activePlaneVertsCoronal[5]);
		coronalP3.set(activePlaneVertsCoronal[6], activePlaneVertsCoronal[7],
				activePlaneVertsCoronal[8]);

		p3p1Vec.set(coronalP3.x - coronalP1.x, coronalP3.y - coronalP1.y,
				coronalP3.z - coronalP1.z);
		p3p2Vec.set(coronalP3.x - coronalP2.x, coronalP3.y - coronalP2.y,
				coronalP3.z - coronalP2.z);
		crossVec.cross(p3p1Vec, p3p2Vec);
		crossVec.normalize();

		if (surfacePoint != null) {
			Vector3d pointToPlane = p3p1Vec;
			pointToPlane.set(surfacePoint.x - coronalP1.x, surfacePoint.y
					- coronalP1.y, surfacePoint.z - coronalP1.z);
			if ((pickedOctant & 2) != 0) {
				isClippedCoronal = pointToPlane.dot(crossVec) < 0;
			} else {
				isClippedCoronal = pointToPlane.dot(crossVec) > 0;
			}
		} else {
			isClippedCoronal = true;
		}

		PickData coronalPickData = getPickData(planesGroupCoronal, point);
		if (coronalPickData != null) {
			coronalPoint = coronalPickData.pickedPoint;
			coronalDistance = coronalPickData.pickedPointDistance;
		}

		sagittalP1.set(activePlaneVertsSagittal[0],
				activePlaneVertsSagittal[1], activePlaneVertsSagittal[2]);
		sagittalP2.set(activePlaneVertsSagittal[3],
				activePlaneVertsSagittal[4], activePlaneVertsSagittal[5]);
		sagittalP3.set(activePlaneVertsSagittal[6],
				activePlaneVertsSagittal[7], activePlaneVertsSagittal[8]);

		p3p1Vec.set(sagittalP3.x - sagittalP1.x, sagittalP3.y - sagittalP1.y,
				sagittalP3.z - sagittalP1.z);
		p3p2Vec.set(sagittalP3.x - sagittalP2.x, sagittalP3.y - sagittalP2.y,
				sagittalP3.z - sagittalP2.z);
		crossVec.cross(p3p1Vec, p3p2Vec);
		crossVec.normalize();

		if (surfacePoint != null) {
			Vector3d pointToPlane = p3p1Vec;
			pointToPlane.set(surfacePoint.x - sagittalP1.x, surfacePoint.y
					- sagittalP1.y, surfacePoint.z - sagittalP1.z);
			if ((pickedOctant & 1) != 0) {
				isClippedSagittal = pointToPlane.dot(crossVec) < 0;
			} else {
				isClippedSagittal = pointToPlane.dot(crossVec) > 0;
			}
		} else {
			isClippedSagittal = true;
		}

		PickData sagittalPickData = getPickData(planesGroupSagittal, point);
		if (sagittalPickData != null) {
			sagittalPoint = sagittalPickData.pickedPoint;
			sagittalDistance = sagittalPickData.pickedPointDistance;
		}

		boolean validAxial = false, validCoronal = false, validSagittal = false;
		boolean validSurface = (surfacePoint != null);
		boolean validShape = (shapePoint != null);

		// A plane hit replaces the surface only when every enabled cut plane reports the point
		// clipped; with axial and coronal on and only axial clipped, the surface hit stands.
		if (isClippedAxial || isClippedCoronal || isClippedSagittal) {
			if (isUsingAxialCutPlane && isUsingCoronalCutPlane
					&& isUsingSagittalCutPlane) {
				if (isClippedAxial && isClippedCoronal && isClippedSagittal) {
					validAxial = (axialPoint != null);
					validCoronal = (coronalPoint != null);
					validSagittal = (sagittalPoint != null);
					validSurface = false;
				}
			} else if (isUsingAxialCutPlane && isUsingCoronalCutPlane) {
				if (isClippedAxial && isClippedCoronal) {
					validAxial = (axialPoint != null);
					validCoronal = (coronalPoint != null);
					validSurface = false;
				}
			} else if (isUsingAxialCutPlane && isUsingSagittalCutPlane) {
				if (isClippedAxial && isClippedSagittal) {
					validAxial = (axialPoint != null);
					validSagittal = (sagittalPoint != null);
					validSurface = false;
				}
			} else if (isUsingCoronalCutPlane && isUsingSagittalCutPlane) {
				if (isClippedCoronal && isClippedSagittal) {
					validCoronal = (coronalPoint != null);
					validSagittal = (sagittalPoint != null);
					validSurface = false;
				}
			} else if (isUsingAxialCutPlane) {
				if (isClippedAxial) {
					validAxial = (axialPoint != null);
					validSurface = false;
				}
			} else if (isUsingCoronalCutPlane) {
				if (isClippedCoronal) {
					validCoronal = (coronalPoint != null);
					validSurface = false;
				}
			} else if (isUsingSagittalCutPlane) {
				if (isClippedSagittal) {
					validSagittal = (sagittalPoint != null);
					validSurface = false;
				}
			}

			if (validAxial) {
				// The plane hit becomes a rounded voxel index and is rejected where the voxel
				// value is at or below the screen minimum, so hits on voxels shown at the minimum
				// pass through.
				Coordinate axialLoc = new Coordinate(Math.round((axialPoint.x
						- xHalf) / -xSize), Math.round((axialPoint.y + yHalf)
						/ ySize), Math.round((axialPoint.z - zHalf) / -zSize));
				double value = viewer.getVolume().getVoxelValueAtIndex(
						axialLoc.xInt, axialLoc.yInt, axialLoc.zInt,
						viewer.isIndexTransformMode());
				double min = viewer.getScreenSliceMin();
				if (value <= min) {
					validAxial = false;
				}
			}

			if (validCoronal) {
				Coordinate coronalLoc = new Coordinate(Math
						.round((coronalPoint.x - xHalf) / -xSize), Math
						.round((coronalPoint.y + yHalf) / ySize), Math
						.round((coronalPoint.z - zHalf) / -zSize));
				double value = viewer.getVolume().getVoxelValueAtIndex(
						coronalLoc.xInt, coronalLoc.yInt, coronalLoc.zInt,
						viewer.isIndexTransformMode());
				double min = viewer.getScreenSliceMin();
				if (value <= min) {
					validCoronal = false;
				}
			}

			if (validSagittal) {
				Coordinate sagittalLoc = new Coordinate(Math
						.round((sagittalPoint.x - xHalf) / -xSize), Math
						.round((sagittalPoint.y + yHalf) / ySize), Math
						.round((sagittalPoint.z - zHalf) / -zSize));
				double value = viewer.getVolume().getVoxelValueAtIndex(
						sagittalLoc.xInt, sagittalLoc.yInt, sagittalLoc.zInt,
						viewer.isIndexTransformMode());
				double min = viewer.getScreenSliceMin();
				if (value <= min) {
					validSagittal = false;
				}
			}

			// With all three valid the strictly nearest wins and ties go to sagittal; with two
			// valid a tie goes to the second.
			if (validAxial && validCoronal && validSagittal) {
				if ((axialDistance < coronalDistance)
						&& (axialDistance < sagittalDistance)) {
					validSagittal = validCoronal = false;
				} else if ((coronalDistance < axialDistance)
						&& (coronalDistance < sagittalDistance)) {
					validSagittal = validAxial = false;
				} else {
					validCoronal = validAxial = false;
				}
			} else if (validAxial && validCoronal) {
				if (axialDistance < coronalDistance) {
					validCoronal = false;
				} else {
					validAxial = false;
				}
			} else if (validAxial && validSagittal) {
				if (axialDistance < sagittalDistance) {
					validSagittal = false;
				} else {
					validAxial = false;
				}
			} else if (validCoronal && validSagittal) {
				if (coronalDistance < sagittalDistance) {
					validSagittal = false;
				} else {
					validCoronal = false;
				}
			}

		}

		// A nearer added shape beats any plane or surface hit.
		if (validShape) {
			if (validAxial) {
				if (shapeDistance < axialDistance) {
					validAxial = false;
				}
			}
			if (validCoronal) {
				if (shapeDistance < coronalDistance) {
					validCoronal = false;
				}
			}
			if (validSagittal) {
				if (shapeDistance < sagittalDistance) {
					validSagittal = false;
				}
			}
			if (validSurface) {
				if (shapeDistance < surfaceDistance) {
					validSurface = false;
				}
			}
		}

		// Priority when several are still valid: axial, coronal, sagittal, surface, then shape.
		Point3d finalPoint = null;

		if (validAxial) {
			finalPoint = axialPoint;
		} else if (validCoronal) {
			finalPoint = coronalPoint;
		} else if (validSagittal) {
			finalPoint = sagittalPoint;
		} else if (validSurface) {
			finalPoint = surfacePoint;
		} else if (validShape) {
			finalPoint = shapePoint;
		}

		// Only surface hits get the user transform, applied in place to finalPoint through a fresh
		// copy.
		if (validSurface && getUserTransform() != null) {
			getUserTransform().transform(finalPoint);
		}

		// When not editing, a double click on an existing marker grabs it instead of adding; a
		// marker added from the surface or a shape is flagged as from the surface, and a shape hit
		// records its shape for surface lines.
		if (!editPoint) {
			if (addPoint && selectedMarker != null) {
				grabbedMarker = selectedMarker;
				grabPoint = new Point3d(grabbedMarker.getPoint());
			} else if (finalPoint != null) {
				Coordinate current = convertPointToCoordinate(finalPoint, true);

				if (addPoint) {
					marker = addMarker(current, viewer.getMangoExecutive()
							.getToolBox().getROIColor(), null, userTransform,
							validSurface || validShape);
					if (!validAxial && !validCoronal && !validSagittal) {
						if (validSurface) {
							marker.setFromSurface(true);
						} else if (validShape) {
							marker.setFromSurface(true);
							marker.setSurfaceShape(selectedShape);
						}
					}
					addROIPointInSliceViewer(marker);
				} else {
					// Non-index coordinate types report millimetres from the image origin with y
					// and z reversed: index x 100, origin x 90 and 2 mm voxels give 20.
					Coordinate imageOrigin = viewer.getOrigin();
					if (imageOrigin != null
							&& viewer.getMangoExecutive().getToolBox()
									.getCoordinateType() != 0) {
						current.setValues((current.xInt - imageOrigin.xInt)
								* xSize, (imageOrigin.yInt - current.yInt)
								* ySize, (imageOrigin.zInt - current.zInt)
								* zSize);
					}

					if (viewer.getMangoExecutive().getToolBox()
							.getCurrentAtlas() != null) {
						currentLabels = viewer.getMangoExecutive().getToolBox()
								.getCurrentAtlas().getLabel(current.xDbl,
										current.yDbl, current.zDbl);
					} else {
						currentLabels = null;
					}

					viewer.getMangoExecutive().getToolBox()
							.formatAtlasLabels(currentLabels);
					viewer.getMangoExecutive().getToolBox()
							.formatLabels(current.xDbl, current.yDbl,
									current.zDbl);
				}
			}
		}

		return finalPoint;
	}

	public Coordinate convertPointToCoordinate(Point3d point) {
		return convertPointToCoordinate(point, false);
	}

	/**
	 * Inverse of convertCoordinateToPoint: x and z count down from the positive half extent, y up
	 * from the negative one. With xHalf 128 and 1 mm voxels, x = 128 is index 0 and x = -128 is
	 * index 256; round snaps to the nearest voxel.
	 */
	public Coordinate convertPointToCoordinate(Point3d point, boolean round) {
		if (round) {
			return new Coordinate(Math.round((point.x - xHalf) / -xSize),
					Math.round((point.y + yHalf) / ySize),
					Math.round((point.z - zHalf) / -zSize));
		} else {
			return new Coordinate((point.x - xHalf) / -xSize,
					(point.y + yHalf) / ySize, (point.z - zHalf) / -zSize);
		}
	}
	
	public Point3d convertCoordinateToPoint(Coordinate coor){
		return new Point3d(coor.xDbl * -xSize + xHalf, coor.yDbl * ySize - yHalf, coor.zDbl * -zSize + zHalf);
	}

	/**
	 * A POI's marker has no user transform and is not from the surface.
	 */
	public Marker addMarker(POI poi) {
		return addMarker(new Coordinate(poi.getX(), poi.getY(), poi.getZ()), poi.getColor(), poi, null, false);
	}

	public Marker addMarker(Coordinate coor, int color, POI syncObj, Transform3D trans, boolean setFromSurface){
		return addMarker(convertCoordinateToPoint(coor), color, syncObj, trans, setFromSurface);
	}
	
	/**
	 * Takes the next marker number; the marker is registered and drawn, and pointCounter moves on,
	 * only if that number is free.
	 */
	public Marker addMarker(Point3d point, int colorIndex, POI syncObj, Transform3D trans, boolean setFromSurface){
		Color color = ScreenSlice.roiColors[colorIndex];
		
		Coordinate coor = convertPointToCoordinate(point);		
		boolean isWorld = viewer.getMangoExecutive().getToolBox().isWorldMode();
		if (isWorld) {
			viewer.convertIndexToWorldCoordinate(coor);
		}

		Marker marker = new Marker(this, point, pointCounter, color);
		marker.setFromSurface(setFromSurface);
		marker.setSyncObject(syncObj);
		
		// The marker object is returned either way.
		if (!allMarkers.containsKey(pointCounter)){
			allMarkers.put(pointCounter, marker);
			orderedGroup.addChild(marker.getBranchGroup());
			frame.updateShapesMenu();
			pointCounter++;
		}
		
		return marker;
	}
	
	/**
	 * Index or world coordinates, per the tool box mode, formatted as (x, y, z).
	 */
	public String getPointString(Point3d point){
		Coordinate coor = convertPointToCoordinate(point);
		if (viewer.getToolBox().isWorldMode()) {
			viewer.convertIndexToWorldCoordinate(coor);
		}
		
		String str = "(" + formatter.format(coor.xDbl) + ", " + formatter.format(coor.yDbl) + ", " + formatter.format(coor.zDbl) + ")";

		return str;
	}

	public void addMarkerLine(LOIShape loi) {
		addMarkerLine(createPointsForMarkerLine(loi, loi.getSliceNum(), loi.getSliceDirection()), loi.getColor(), loi, getUserTransform());
	}
	/**
	 * Draws a segment with the current line number without storing it or advancing lineCounter.
	 */
	public void addLineSegment(LineSegment ls, int colorIndex){
		Color color = ScreenSlice.roiColors[colorIndex];
		MarkerLine ml = new MarkerLine(this, ls.getPoints(), lineCounter, color);
		orderedGroup.addChild(ml.getBranchGroup());
	}

	/**
	 * lineCounter advances only when the line is registered.
	 */
	public MarkerLine addMarkerLine(Point3d[] points, int colorIndex, LOIShape syncObj, Transform3D trans){
		Color color = ScreenSlice.roiColors[colorIndex];
		MarkerLine ml = new MarkerLine(this, points, lineCounter, color);
		ml.setSyncObject(syncObj);
		
		if (!allMarkerLines.containsValue(ml)){
			allMarkerLines.put(lineCounter, ml);
			orderedGroup.addChild(ml.getBranchGroup());
			frame.updateShapesMenu();
			lineCounter++;
		}
		
		return ml;
	}
	
	/**
	 * Removes the marker and every line through its point. With fromSliceViewer true and syncing
	 * on, its POI is removed from the slice viewer too; deleteROIPoint passes false.
	 */
	public void removeMarker(int num, boolean fromSliceViewer){
		Marker marker = allMarkers.get(num);
		
		if (fromSliceViewer && isSyncingShapes && marker.getSyncObject() != null) {
			viewer.removePointFromSurface(marker.getSyncObject());
			viewer.updateViewer();
		}
		
		Point3d point = marker.getPoint();
		
		//remove all associated line
		Vector<MarkerLine> linesToRemove = new Vector<MarkerLine>();
		// Lines are collected first because removeMarkerLine changes allMarkerLines, which this
		// loop iterates.
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();
			
			if (ml.containsPoint(point) != -1){
				linesToRemove.add(ml);
			}
		}
		
		markerIt = linesToRemove.iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();

			removeMarkerLine(ml.getNumber(), true);
		}
		
		BranchGroup group = marker.getBranchGroup();
		orderedGroup.removeChild(group);
		
		allMarkers.remove(num);
		frame.updateShapesMenu();
	}
	
	/**
	 * Also removes the line's cut-plane handle; with fromSliceViewer true and syncing on, the
	 * synced ROI goes from the slice viewer as well.
	 */
	public void removeMarkerLine(int num, boolean fromSliceViewer){
		MarkerLine marker = allMarkerLines.get(num);
		
		if (fromSliceViewer && isSyncingShapes && marker.getSyncObject() != null) {
			viewer.removeLineFromSurface(marker.getSyncObject());
			viewer.updateViewer();
		}
		
		if (marker.getCutPlanePoint() != null){
			orderedGroup.removeChild(marker.getCutPlanePoint().getBranchGroup());
		}			
		
		BranchGroup group = marker.getBranchGroup();
		orderedGroup.removeChild(group);
		
		allMarkerLines.remove(num);
		
		frame.updateShapesMenu();
	}
	
	/**
	 * Reuses oldNum for the new line; lineCounter is unchanged.
	 */
	public MarkerLine replaceMarkerLine(int oldNum, int colorIndex, Point3d[] points, LOIShape syncObj){
		removeMarkerLine(oldNum, false);
		
		Color color = ScreenSlice.roiColors[colorIndex];
		MarkerLine ml = new MarkerLine(this, points, oldNum, color);
		ml.setSyncObject(syncObj);
		
		if (!allMarkerLines.containsValue(ml)){
			allMarkerLines.put(oldNum, ml);
			orderedGroup.addChild(ml.getBranchGroup());
			frame.updateShapesMenu();
		}
		
		return ml;
	}
	
	/**
	 * With syncing on, each synced POI is also removed from the slice viewer.
	 */
	public void removeAllMarkers(){		
		Collection<Marker> markers = getMarkers();
		
		Iterator<Marker> it = markers.iterator();
		while (it.hasNext()){
			Marker marker = it.next();
			
			if (isSyncingShapes && marker.getSyncObject() != null) {
				viewer.removePointFromSurface(marker.getSyncObject());
				viewer.updateViewer();
			}
			
			BranchGroup group = marker.getBranchGroup();
			orderedGroup.removeChild(group);
		}		
		
		// Numbering restarts at 1 once every marker is gone.
		pointCounter = 1;
		allMarkers.clear();
		frame.updateShapesMenu();
	}
	
	public void removeAllMarkerLines(){
		Collection<MarkerLine> markers = getMarkerLines();
		
		Iterator<MarkerLine> it = markers.iterator();
		while (it.hasNext()){
			MarkerLine marker = it.next();
			
			if (isSyncingShapes && marker.getSyncObject() != null) {
				viewer.removeLineFromSurface(marker.getSyncObject());
				viewer.updateViewer();
			}
			
			if (marker.getCutPlanePoint() != null){
				orderedGroup.removeChild(marker.getCutPlanePoint().getBranchGroup());
			}
			
			BranchGroup group = marker.getBranchGroup();
			orderedGroup.removeChild(group);
		}		
		
		lineCounter = 1;
		allMarkerLines.clear();
		frame.updateShapesMenu();
	}
	
	/**
	 * The handle being carried stays visible whatever bool says.
	 */
	public void setAllCutPlanePointsVisible(boolean bool){
		Collection<MarkerLine> markers = getMarkerLines();
		
		Iterator<MarkerLine> it = markers.iterator();
		while (it.hasNext()){
			MarkerLine marker = it.next();
			
			Marker thirdPoint = marker.getCutPlanePoint();
			if (thirdPoint != null && thirdPoint == grabbedMarker){
				marker.setCutPlaneVisible(true);
			}
			else{
				marker.setCutPlaneVisible(bool);
			}
			
			marker.updateCutPlaneVisible();
		}	
	}
	
	/**
	 * Redraws the first line synced to this ROI from the ROI's points; ROIs of one point are
	 * ignored.
	 */
	public void updateROILine(LOIShape loi){		
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();
			LOIShape syncedLOI = ml.getSyncObject();

			if (loi.equals(syncedLOI) && loi.getNumPoints() > 1){
				Point3d[] points = createPointsForMarkerLine(syncedLOI, syncedLOI.getSliceNum(), syncedLOI.getSliceDirection());
				ml.editLine(points);
				break;
			}
		}
	}
	
	/**
	 * Rebuilds every marker and line from the slice viewer's ROIs: everything is removed first,
	 * then lines are added before points.
	 */
	public void doSyncShapes(){
		if (usesDummyViewer()){
			return;
		}
		else{			
			removeAllMarkers();
			removeAllMarkerLines();
			
			addAllROILines();
			addAllROIPoints();
		}
	}
	
	/**
	 * Direction 0 checks z, 1 checks y and any other x against the ROI's slice; false for unsynced
	 * lines.
	 */
	public boolean allPointsInSlicePlane(MarkerLine ml) {
		LOIShape syncObj = ml.getSyncObject();
		if (syncObj != null) {
			int dir = syncObj.getSliceDirection();
			int slice = syncObj.getSliceNum();
			
			Point3d[] points = ml.getPoints();
			for (int ctr = 0; ctr < points.length; ctr++) {
				Coordinate coor = convertPointToCoordinate(points[ctr]);
				if (dir == 0) {
					if (coor.zInt != slice) {
						return false;
					}
				}
				else if (dir == 1) {
					if (coor.yInt != slice) {
						return false;
					}
				}
				else {
					if (coor.xInt != slice) {
						return false;
					}
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Finds the synced ROI vertex at the old point's 2D position for its slice direction and sets
	 * it to the new one: axial uses (x, y), coronal (x, z), sagittal (y, z).
	 */
	public void updateROILineInSliceViewerPoint(Point3d pointOld, Point3d pointNew, MarkerLine line, boolean updateViewer) {
		if (isSyncingShapes()) {
			Coordinate coorOld = convertPointToCoordinate(pointOld);
			Coordinate coorNew = convertPointToCoordinate(pointNew);
			
			LOIShape syncShape = line.getSyncObject();
			if (syncShape != null) {
				if (syncShape.getSliceDirection() == 0) {
					Point editingPoint = syncShape.editLineAt(new Point(coorOld.xInt, coorOld.yInt));
					if (editingPoint != null) {
						editingPoint.x = coorNew.xInt;
						editingPoint.y = coorNew.yInt;
					}
				}
				else if (syncShape.getSliceDirection() == 1) {
					Point editingPoint = syncShape.editLineAt(new Point(coorOld.xInt, coorOld.zInt));
					if (editingPoint != null) {
						editingPoint.x = coorNew.xInt;
						editingPoint.y = coorNew.zInt;
					}
				}
				else {
					Point editingPoint = syncShape.editLineAt(new Point(coorOld.yInt, coorOld.zInt));
					if (editingPoint != null) {
						editingPoint.x = coorNew.yInt;
						editingPoint.y = coorNew.zInt;
					}
				}
			}
			
			// A point moved off the ROI's slice unsyncs the line and removes its ROI from the
			// viewer.
			if (!allPointsInSlicePlane(line)) {//the point moved out of the slice viewer
				line.setSyncObject(null);
				viewer.removeLineFromSurface(syncShape);
			}
		}
		
		if (updateViewer) {
			getViewer().updateViewer();
		}
	}
	
	/**
	 * Connects a new segment to the synced ROI in its slice's 2D coordinates, or unsyncs the line
	 * when it no longer lies on one slice.
	 */
	public void updateROILineInSliceViewer(Point3d startPoint, Point3d currentLoc, MarkerLine line) {		
		if (isSyncingShapes()) {
			if (allPointsInSlicePlane(line)) {					
  				GeneralPath path = new GeneralPath();
  				Coordinate start = convertPointToCoordinate(startPoint);
				Coordinate end = convertPointToCoordinate(currentLoc);
  				
  				//as soon as this is finished, connect to slice viewer
  				LOIShape syncShape = line.getSyncObject();
  				if (syncShape.getSliceDirection() == 0) {
  					path.moveTo(start.xInt, start.yInt);
  					path.lineTo(end.xInt, end.yInt);
  					
  					syncShape.connect(new LOIShape(path.getPathIterator(null), start.zInt, syncShape.getColor(), null), new Point(start.xInt, start.yInt));
  				}
  				else if (syncShape.getSliceDirection() == 1) {
  					path.moveTo(start.xInt, start.zInt);
  					path.lineTo(end.xInt, end.zInt);
  					
  					syncShape.connect(new LOIShape(path.getPathIterator(null), start.yInt, syncShape.getColor(), null), new Point(start.xInt, start.zInt));
  				}
  				else {
  					path.moveTo(start.yInt, start.zInt);
  					path.lineTo(end.yInt, end.zInt);
  					
  					syncShape.connect(new LOIShape(path.getPathIterator(null), start.xInt, syncShape.getColor(), null), new Point(start.yInt, start.zInt));
  				}
  			}
  			else {//started out with a marker line that did not cover the current slice viewer slice
  				LOIShape syncShape = line.getSyncObject();
  				line.setSyncObject(null);
  				viewer.removeLineFromSurface(syncShape);
  			}
		}
		

		getViewer().updateViewer();
	}
	
	/**
	 * Mirrors a line only when every point lies inside the volume, on the plane shared by its
	 * first two points.
	 */
	public void addROILineInSliceViewer(MarkerLine ml) {
		Point3d[] points = ml.getPoints();
		boolean contains = true;
		Coordinate current;
		
		for (int ctr = 0; contains && ctr < points.length; ctr++) {
			current = convertPointToCoordinate(points[ctr]);
			contains &= viewer.containsIndex(current);
		}
		
		if (contains) {
			Coordinate start = convertPointToCoordinate(points[0]);
			Coordinate end = convertPointToCoordinate(points[1]);
			
			//determine which plane the whole line is on
			int slicePlane = findLinePlane(start, end);
			if (slicePlane != -1) {
				ml.setSyncObject(viewer.addLineFromSurface(start, end, getColorIndex(ml.getColor()), slicePlane));
				viewer.updateViewer();
			}
			
			viewer.updateViewer();
		}
	}
	
	/**
	 * The rounded index must be inside the volume for a POI to be made.
	 */
	public void addROIPointInSliceViewer(Marker marker) {
		Coordinate current = convertPointToCoordinate(marker.getPoint(), true);
		
		if (viewer.containsIndex(current)) {
			POI poi = viewer.addPointFromSurface(current, getColorIndex(marker.getColor()));
			marker.setSyncObject(poi);
			viewer.updateViewer();
		}
	}
	
	/**
	 * Checked x, then y, then z, so a line with equal x and y reports 2.
	 */
	public int findLinePlane(Coordinate start, Coordinate end) {
		if (start.xInt == end.xInt) {//x
			return 2;
		}
		else if (start.yInt == end.yInt) {
			return 1;
		}
		else if (start.zInt == end.zInt) {
			return 0;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Moves the first marker synced to this POI and its lines; only the first match is updated.
	 */
	public void updateROIPoint(POI poi) {
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		Coordinate coor = new Coordinate();
		
		while (markerIt.hasNext()){
			Marker marker = markerIt.next();
			POI syncedPOI = marker.getSyncObject();
			
			if (poi.equals(syncedPOI)){
				coor.xDbl = poi.getX();
				coor.yDbl = poi.getY();
				coor.zDbl = poi.getZ();
				
				Point3d point = convertCoordinateToPoint(coor);
				updateMarker(marker, marker.getPoint(), point, true, true);
				break;
			}
		}
	}
	
	/**
	 * Lines follow only with syncing on and updateLines true.
	 */
	public void updateMarker(Marker marker, Point3d grabPoint, Point3d point, boolean updateViewer, boolean updateLines) {
		marker.editMarker(point);
		
		if (isSyncingShapes && updateLines) {
			updateLinesWithPoint(grabPoint, point, updateViewer);
		}
	}
	
	/**
	 * Drops every synced marker, renumbers the rest from 1 in key order and re-adds the POIs after
	 * them: unsynced markers 2 and 5 become 1 and 2, and the POIs take 3 onwards.
	 */
	public void updateAllROIPoints(POI[] allPOIs) {
		Vector<Marker> syncedMarkers = new Vector<Marker>();
		Vector<Marker> unsyncedMarkers = new Vector<Marker>();
		
		//first, separate all markers into tracked and non-tracked
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		while (markerIt.hasNext()){
			Marker marker = markerIt.next();

			if (marker.getSyncObject() != null){
				syncedMarkers.add(marker);
			}
			else {
				unsyncedMarkers.add(marker);
			}
		}
		
		//delete all tracked markers
		markerIt = syncedMarkers.iterator();
		while (markerIt.hasNext()) {
			Marker marker = markerIt.next();
			orderedGroup.removeChild(marker.getBranchGroup());
			allMarkers.remove(marker.getNumber());
		}
		
		//now switch all unsyned markers to start with one
		pointCounter = 1;
		markerIt = unsyncedMarkers.iterator();
		while (markerIt.hasNext()) {
			Marker marker = markerIt.next();
			
			orderedGroup.removeChild(marker.getBranchGroup());
			allMarkers.remove(marker.getNumber());
			
			marker.setNumber(pointCounter);
			allMarkers.put(pointCounter, marker);
			orderedGroup.addChild(marker.getBranchGroup());
			pointCounter++;
		}
		
		//finally, add new points
		if (allPOIs != null){
			for (int ctr = 0; ctr < allPOIs.length; ctr++){
				addMarker(allPOIs[ctr]);			
			}
		}
	}
	
	/**
	 * Same as updateAllROIPoints for lines: synced ones dropped, the rest renumbered from 1, then
	 * the ROIs added.
	 */
	public void updateAllROILines(LOIShape[] allLOIs) {
		Vector<MarkerLine> syncedMarkers = new Vector<MarkerLine>();
		Vector<MarkerLine> unsyncedMarkers = new Vector<MarkerLine>();
		
		//first, separate all markers into tracked and non-tracked
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();

			if (ml.getSyncObject() != null){
				syncedMarkers.add(ml);
			}
			else {
				unsyncedMarkers.add(ml);
			}
		}
		
		//delete all tracked markers
		markerIt = syncedMarkers.iterator();
		while (markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			
			orderedGroup.removeChild(ml.getBranchGroup());
			allMarkerLines.remove(ml.getNumber());
		}
		
		//now switch all unsyned markers to start with one
		lineCounter = 1;
		markerIt = unsyncedMarkers.iterator();
		while (markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			
			orderedGroup.removeChild(ml.getBranchGroup());
			allMarkerLines.remove(ml.getNumber());
			
			ml.setNumber(lineCounter);
			allMarkerLines.put(lineCounter, ml);
			orderedGroup.addChild(ml.getBranchGroup());
			lineCounter++;
		}
		
		//finally, add new lines
		if (allLOIs != null) {
			for (int ctr = 0; ctr < allLOIs.length; ctr++) {
				addMarkerLine(allLOIs[ctr]);
			}
		}
	}
	
	/**
	 * Lines that contain the old point follow it. Surface lines are only redrawn when an end
	 * moves, between the markers now at the new point and at the other end; plain lines move the
	 * vertex and, if synced, their ROI.
	 */
	public void updateLinesWithPoint(Point3d pointOld, Point3d pointNew, boolean updateViewer){
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		Vector<MarkerLine> linesToChange = new Vector<MarkerLine>();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();
			
			if (ml.containsPoint(pointOld) != -1){
				linesToChange.add(ml);
			}
		}
		
		markerIt = linesToChange.iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();
			
			// Surface lines are never edited point by point, only redrawn.
			if (ml.isSurfaceLine()){//dont mess with surface lines except for...
				if (ml.isEndPoint(pointOld)){//endpoint moved-need to redraw
					Marker start = findMarker(pointNew);
					Marker end = findMarker(ml.getOppositeEndPoint(pointOld));
					
					if (start != null && end != null){
						redrawSurfaceLine(start, end, null, ml.getNumber());
					}
				}
			}
			else{
				ml.editPoint(pointOld, pointNew);
				
				if (ml.getSyncObject() != null){
					updateROILineInSliceViewerPoint(pointOld, pointNew, ml, updateViewer);
				}		
			}			
		}
	}
	
	/**
	 * Passes false so the removal is not sent back to the slice viewer.
	 */
	public void deleteROIPoint(POI poi){
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		while (markerIt.hasNext()){
			Marker marker = markerIt.next();
			POI syncedPOI = marker.getSyncObject();
			
			if (poi.equals(syncedPOI)){//remove
				removeMarker(marker.getNumber(), false);
				break;
			}
		}
	}
	
	public void deleteROILine(LOIShape loi) {	
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		while (markerIt.hasNext()){
			MarkerLine ml = markerIt.next();
			LOIShape syncedLOI = ml.getSyncObject();

			if (loi.equals(syncedLOI)){
				removeMarkerLine(ml.getNumber(), false);
				break;
			}
		}
	}
	
	/**
	 * Each POI becomes a synced marker, without user transform and not from the surface.
	 */
	public void addAllROIPoints() {
		POI[] pois = getViewer().getPOIManager().getAllPOIs();
		Coordinate tempCoor = new Coordinate();
		if (pois != null){
			for (int ctr = 0; ctr < pois.length; ctr++){
				tempCoor.xDbl = pois[ctr].getX();
				tempCoor.yDbl = pois[ctr].getY();
				tempCoor.zDbl = pois[ctr].getZ();
				addMarker(tempCoor, pois[ctr].getColor(), pois[ctr], null, false);
			}
		}
	}
	
	/**
	 * A 2D ROI point plus its slice becomes a voxel index: axial puts the slice in z, coronal in
	 * y, sagittal in x.
	 */
	private Point3d createPointForMarkerLine(Point point, int slice, int direction) {
		if (direction == 0) {//z
			return convertCoordinateToPoint(new Coordinate(point.x, point.y, slice));
		}
		else if (direction == 1) {//y
			return convertCoordinateToPoint(new Coordinate(point.x, slice, point.y));
		}
		else {//x
			return convertCoordinateToPoint(new Coordinate(slice, point.x, point.y));
		}
	}

    private Point3d[] createPointsForMarkerLine(LOIShape shape, int slice, int direction) {
        // Expands the ROI into segment pairs for a line array: open A, B, C gives (3 - 1) * 2 = 4
        // points A, B, B, C, and closed adds C, A for 6. At least two points are needed.
        boolean isClosed = shape.isClosed();
        Vector<Point> points = shape.getPointsCopy();
        int numPoints = (points.size() - (isClosed ? 0 : 1)) * 2;
        Point3d points3d[] = new Point3d[numPoints];

        Iterator<Point> it = points.iterator();

        //set the first point
        int ctr3d = 0;
        Point point = it.next();
        Point3d startPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
        point = it.next();
        Point3d previousPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);

        //set the middle points
        while (it.hasNext()) {
            point = it.next();
            points3d[ctr3d++] = previousPoint;
            previousPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
        }

        //set the last points if closed
        if (isClosed) {
            points3d[ctr3d++] = previousPoint;
            points3d[ctr3d] = startPoint;
        }

        return points3d;
    }

    /**
     * Walks every slice of each of the three ROI managers and each shape chained on it.
     */
    public void addAllROILines() {
        if (usesDummyViewer()) {
            return;
        }

        //add axial ROIs
        LOIManager loiAxial = getViewer().getLOIManagerAxial();
        int numAxialSlices = loiAxial.getSlices();
        for (int ctr = 0; ctr < numAxialSlices; ++ctr) {
            for (LOIShape shape = loiAxial.getShape(ctr); shape != null; shape = shape.getNext()) {
                Point3d[] points3d = createPointsForMarkerLine(shape, ctr, 0);
                addMarkerLine(points3d, shape.getColor(), shape, getUserTransform());
            }
        }

        //add coronal ROIs
        LOIManager loiCoronal = getViewer().getLOIManagerCoronal();
        int numCoronalSlices = loiCoronal.getSlices();
        for (int ctr = 0; ctr < numCoronalSlices; ++ctr) {
            for (LOIShape shape = loiCoronal.getShape(ctr); shape != null; shape = shape.getNext()) {
                Point3d[] points3d = createPointsForMarkerLine(shape, ctr, 1);
                addMarkerLine(points3d, shape.getColor(), shape, getUserTransform());
            }
        }

        //add sagittal ROIs
        LOIManager loiSagittal = getViewer().getLOIManagerSagittal();
        int numSagittalSlices = loiSagittal.getSlices();
        for (int ctr = 0; ctr < numSagittalSlices; ++ctr) {
            for (LOIShape shape = loiSagittal.getShape(ctr); shape != null; shape = shape.getNext()) {
                Point3d[] points3d = createPointsForMarkerLine(shape, ctr, 2);
                addMarkerLine(points3d, shape.getColor(), shape, getUserTransform());
            }
        }
    }

    /**
     * Shows translation x and y (indices 3 and 7), zoom as both zoom z translations minus
     * initialZoom so it starts at 0, and rotation angles from decomposeRotation.
     */
    public void updateInfoPanel() {
        if (isShowingInfoPanel) {
            tgTranslate.getTransform(transformTranslate);
            transformTranslate.get(translateTempMat);
            tgZoom.getTransform(transformZoom);
            transformZoom.get(zoomTempMat);
            tgZoomScroll.getTransform(transformZoomScroll);
            transformZoomScroll.get(zoomScrollTempMat);
            tgRotate.getTransform(transformRotate);
            transformRotate.get(rotateTempMat);

            double[] angles = decomposeRotation(rotateTempMat);
            frame.updateInfo(translateTempMat[3], translateTempMat[7],
                             zoomTempMat[11] + zoomScrollTempMat[11] - initialZoom,
                             angles[0], angles[1], angles[2]);
        }
    }

    public Collection<Marker> getMarkers() {
        return allMarkers.values();
    }

    public Marker getMarker(int key) {
        return allMarkers.get(key);
    }

    /**
     * Matches within 0.000001 per coordinate; the first match in number order wins.
     */
    public Marker findMarker(Point3d point) {
        Iterator<Marker> markerIt = allMarkers.values().iterator();
        while (markerIt.hasNext()) {
            Marker marker = markerIt.next();
            if (point.epsilonEquals(marker.getPoint(), 0.000001)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Any line point may match, not only end points.
     */
    public MarkerLine findMarkerLine(Point3d point) {
        Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
        while (markerIt.hasNext()) {
            MarkerLine line = markerIt.next();
            Point3d[] points = line.getPoints();
            for (Point3d current : points) {
                if (point.epsilonEquals(current, 0.000001)) {
                    return line;
                }
            }
        }
        return null;
    }

    public Collection<MarkerLine> getMarkerLines() {
        return allMarkerLines.values();
    }

    public MarkerLine getMarkerLine(int key) {
        return allMarkerLines.get(key);
    }

    public void mouseReleased(MouseEvent me) {
        isPressed = false;
        updateCursor();
    }

    /**
     * Empty while carrying, white with shift held, open hand otherwise.
     */
    public void updateCursor() {
        if (grabbedMarker != null) {
            setCursor(ScreenSlice.CUSTOM_CURSOR_EMPTY);
        } else if (frame.isShiftDown()) {
            setCursor(ScreenSlice.CUSTOM_CURSOR_WHITE);
        } else {
            setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_OPEN);
        }
    }

    /**
     * Drag rotation, zoom and translation come from the Java 3D mouse behaviors; this only
     * refreshes the panel and clears the atlas labels.
     */
    public void mouseDragged(MouseEvent me) {
        updateInfoPanel();
        viewer.getMangoExecutive().getToolBox().updateMouseLabelOutOfBounds();

        currentLabels = null;
    }

    public void mouseWheelMoved(MouseWheelEvent mwe) {
        updateInfoPanel();
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void updateSurfaceView() {
        viewer.updateSurface();
    }

    /**
     * Restarting the renderer is used throughout as the refresh step after scene changes.
     */
    public void updateSurface() {
        stopRenderer();
        startRenderer();
    }

    /**
     * Updates current view with the given position. Null arguments keep the
     * corresponding saved transform.
     */
    public void updatePosition(float[] rotation, float[] zoom, float[] zoomScroll,
                               float[] translation) {
        // Needs the transform groups, so it works only after the first build.
        if (rotation != null) {
            rememberedRotation.set(rotation);
        }
        if (zoom != null) {
            rememberedZoom.set(zoom);
        }
        if (zoomScroll != null) {
            rememberedZoomScroll.set(zoomScroll);
        }
        if (translation != null) {
            rememberedTranslate.set(translation);
        }
        gotoSavedPosition();
    }

    /**
     * Stores the current position as a saved position.
     *
     * @see savePosition()
     */
    @Deprecated
    public void rememberAngleState() {
        savePosition();
    }

    /**
     * Stores the current position as a saved position.
     */
    public void savePosition() {
        // Reads the live transforms into the remembered ones.
        tgRotate.getTransform(rememberedRotation);
        tgZoom.getTransform(rememberedZoom);
        tgZoomScroll.getTransform(rememberedZoomScroll);
        tgTranslate.getTransform(rememberedTranslate);
    }

    /**
     * Restores the view to the last saved position.
     *
     * @see gotoSavedPosition()
     */
    @Deprecated
    public void gotoAngleState() {
        gotoSavedPosition();
    }

    /**
     * Restores the view to the last saved position.
     */
    public void gotoSavedPosition() {
        // Copies the remembered transforms onto the live groups.
        tgRotate.setTransform(rememberedRotation);
        tgZoom.setTransform(rememberedZoom);
        tgZoomScroll.setTransform(rememberedZoomScroll);
        tgTranslate.setTransform(rememberedTranslate);
        updateInfoPanel();
    }

    public void resetPosition() {
        // Identity translation and scroll zoom, the initial zoom, and a half turn about z rather
        // than INITIAL_ROTATE.
        transformTranslate.set(IDENTITY_TRANSFORM);
        tgTranslate.setTransform(transformTranslate);
        transformZoom.set(new double[]{1, 0, 0, 0,
                                       0, 1, 0, 0,
                                       0, 0, 1, initialZoom,
                                       0, 0, 0, 1});
        tgZoom.setTransform(transformZoom);
        transformZoomScroll.set(IDENTITY_TRANSFORM);
        tgZoomScroll.setTransform(transformZoomScroll);
        transformRotate.set(new double[]{-1, 0, 0, 0,
                                         0, -1, 0, 0,
                                         0, 0, 1, 0,
                                         0, 0, 0, 1});
        tgRotate.setTransform(transformRotate);

        updateInfoPanel();
    }

    /**
     * Sixteen row-major floats read from the live group.
     */
    public float[] getCurrentRotation() {
        Transform3D tempTransform = new Transform3D();
        tgRotate.getTransform(tempTransform);
        float[] values = new float[16];
        tempTransform.get(values);
        return values;
    }

    public float[] getCurrentZoom() {
        Transform3D tempTransform = new Transform3D();
        tgZoom.getTransform(tempTransform);
        float[] values = new float[16];
        tempTransform.get(values);
        return values;
    }

    public float[] getCurrentZoomScroll() {
        Transform3D tempTransform = new Transform3D();
        tgZoomScroll.getTransform(tempTransform);
        float[] values = new float[16];
        tempTransform.get(values);
        return values;
    }

    public float[] getCurrentTranslation() {
        Transform3D tempTransform = new Transform3D();
        tgTranslate.getTransform(tempTransform);
        float[] values = new float[16];
        tempTransform.get(values);
        return values;
    }

    /**
     * @see getCurrentRotation()
     */
    @Deprecated
    public float[] getAngleState() {
        return getCurrentRotation();
    }

    public float[] getSavedRotation() {
        float[] transform = new float[16];
        rememberedRotation.get(transform);
        return transform;
    }

    public float[] getSavedZoom() {
        float[] transform = new float[16];
        rememberedZoom.get(transform);
        return transform;
    }

    public float[] getSavedZoomScroll() {
        float[] transform = new float[16];
        rememberedZoomScroll.get(transform);
        return transform;
    }

    public float[] getSavedTranslation() {
        float[] transform = new float[16];
        rememberedTranslate.get(transform);
        return transform;
    }

    @Override
    public void preRender() {
        // Method is called when Java 3D starts drawing a frame.
        super.preRender();
        // frameTimeIndex keeps growing; with FPS_COUNT 10, fpsInitialized turns true on the
        // eleventh frame.
        frameTimeIndex++;
        if (frameTimeIndex > FPS_COUNT) {
            fpsInitialized = true;
        }
    }

    public MangoSurfaceViewer getViewer() {
        return viewer;
    }

    public String getDescription() {
        return "Surface";
    }

    public JFrame getWindow() {
        return frame;
    }

    public JFrame getFrame() {
        return frame;
    }

    public SurfaceViewerFrame getSurfaceViewerFrame() {
        return frame;
    }

    public boolean isShowingAllPlanes() {
        return isShowingAllPlanes;
    }

    public boolean isShowingMainPlane() {
        return isShowingMainPlane;
    }

    public boolean isShowingCutPlanes() {
        return isShowingCutPlanes;
    }

    public boolean isUsingAxialCutPlane() {
        return isUsingAxialCutPlane;
    }

    public boolean isUsingCoronalCutPlane() {
        return isUsingCoronalCutPlane;
    }

    public boolean isUsingSagittalCutPlane() {
        return isUsingSagittalCutPlane;
    }

    public void setThreshold(double val) {
        threshold = val;
    }

    public double getThreshold() {
        return threshold;
    }

    public boolean isCreating() {
        return isCreating;
    }

    public boolean isSticky() {
        return isSticky;
    }

    public void setSticky(boolean bool) {
        isSticky = bool;
    }

    public void setShowingAllPlanes(boolean bool) {
        // Turning a mode on turns the other two off in flags and preferences; turning it off
        // leaves the others. Plane visibility follows in updateActivePlaneViews.
        isShowingAllPlanes = bool;
        setViewStateAllPlanes(bool);
        if (bool) {
            setViewStateCutPlanes(false);
            setViewStateMainPlane(false);
            isShowingCutPlanes = false;
            isShowingMainPlane = false;
        }
    }

    public void setShowingMainPlane(boolean bool) {
        isShowingMainPlane = bool;
        setViewStateMainPlane(bool);
        if (bool) {
            isShowingCutPlanes = false;
            isShowingAllPlanes = false;
            setViewStateAllPlanes(false);
            setViewStateCutPlanes(false);
        }
    }

    public void setShowingCutPlanes(boolean bool) {
        isShowingCutPlanes = bool;
        setViewStateCutPlanes(bool);
        if (bool) {
            isShowingMainPlane = false;
            isShowingAllPlanes = false;
            setViewStateAllPlanes(false);
            setViewStateMainPlane(false);
        }
    }

    public void setUsingAllCutPlanes(boolean bool) {
        // Each cut-plane setter recomputes shape visibility and clips at once, so the surface must
        // be built.
        isUsingAxialCutPlane = bool;
        isUsingCoronalCutPlane = bool;
        isUsingSagittalCutPlane = bool;
        updateShapeVisibility();
    }

    public void setUsingAxialCutPlane(boolean bool) {
        isUsingAxialCutPlane = bool;
        updateShapeVisibility();
    }

    public void setUsingCoronalCutPlane(boolean bool) {
        isUsingCoronalCutPlane = bool;
        updateShapeVisibility();
    }

    public void setUsingSagittalCutPlane(boolean bool) {
        isUsingSagittalCutPlane = bool;
        updateShapeVisibility();
    }

    public void setShowingSurface(boolean bool) {
        isShowingSurface = bool;
        updateSurfaceVisibility();
    }

    // sets the flag without updating the surface visibility
    public void setShowingSurfaceInternal(boolean bool) {
        isShowingSurface = bool;
    }

    public boolean isShowingSurface() {
        // Re-derives the flag from the shapes' visibility; before the first build the lookup
        // throws and the stored flag is returned.
        try {
            isShowingSurface = axialShape.getAppearance().getRenderingAttributes().getVisible() ||
                    coronalShape.getAppearance().getRenderingAttributes().getVisible() ||
                    sagittalShape.getAppearance().getRenderingAttributes().getVisible();
        } catch (Exception ex) {
        }
        return isShowingSurface;
    }

    public void setShowingTextures(boolean bool) {
        isShowingTextures = bool;
        updateTextureVisibility();
    }

    public boolean isShowingTextures() {
        return isShowingTextures;
    }

    public void setShowingShapes(boolean bool) {
        isShowingShapes = bool;
        updateAllShapesVisibility();
    }

    public boolean isShowingShapes() {
        return isShowingShapes;
    }

    public boolean isOrientationVisible() {
        return isOrientationVisible;
    }

    public void setOrientationVisible(boolean bool) {
        isOrientationVisible = bool;
        updateOrientationVisibility();
    }

    public boolean isShowingCrosshairs() {
        return isShowingCrosshairs;
    }

    public void setCrosshairsVisible(boolean bool) {
        isShowingCrosshairs = bool;
        setViewStateCrosshairs(bool);
        updateCrosshairsVisibility();
    }

    public void setNumTriangles(int val) {
        numberOfTriangles = val;
    }

    public void setDecimationPercent(double val) {
        decimationPercent = val;
    }

    public void setNumPoints(int val) {
        numberOfPoints = val;
    }

    public int getNumTriangles() {
        return numberOfTriangles;
    }

    public int getNumPoints() {
        return numberOfPoints;
    }

    public double getDecimationPercent() {
        return decimationPercent;
    }

    public void doClickMenuItem(String name) {
        JMenuItem mi = frame.getMenuItem(name);
        if (mi != null) {
            mi.doClick();
        } else {
            System.err.println("Could not find that menu item!");
        }
    }

    public int getPolygonType() {
        return polygonType;
    }

    public void setPolygonType(int type) {
        // The build paths share one PolygonAttributes among the three appearances, so these calls
        // set the same object.
        polygonType = type;
        axialShape.getAppearance().getPolygonAttributes().setPolygonMode(polygonType);
        coronalShape.getAppearance().getPolygonAttributes().setPolygonMode(polygonType);
        sagittalShape.getAppearance().getPolygonAttributes().setPolygonMode(polygonType);
    }

    //##########################################################################
    //OVERLAY LISTENER METHODS
    public OverlayListener getOverlayListener() {
        return this;
    }

    /**
     * Refreshes overlay ranges, then lets a SurfaceColorUpdater rewrite the shape's vertex colors
     * inside Java 3D's updateData, reading colors as floats on 1.3 and as a buffer otherwise.
     */
    public void addedShapeOverlayChanged(SurfaceShape shape, Object image) {
        updateSurfaceOverlays();
        if (isJava3D_3_1()) {
            ((TriangleStripArray) shape.getShape().getGeometry()).updateData(new SurfaceColorUpdater(this,
                                 ((TriangleStripArray) shape.getShape().getGeometry()).getColorRefFloat(),
                                 shape.getSurfaceOverlays(),
                                 shape.getColor()));
        } else {
            ((TriangleStripArray) shape.getShape().getGeometry()).updateData(new SurfaceColorUpdater(this,
                                 ((TriangleStripArray) shape.getShape().getGeometry()).getColorRefBuffer(),
                                 shape.getSurfaceOverlays(),
                                 shape.getColor()));
        }
    }

    public void addedShapeOverlayRemoved(SurfaceShape shape, Object image) {
        // The overlay stays in the shape's list with its source cleared.
        SurfaceOverlay so = findSurfaceOverlay(image, shape.getSurfaceOverlays());
        if (so != null) {
            so.setOverlay(null);
        }
    }

    /**
     * The shape, not this canvas, listens to the source volume.
     */
    public void addedShapeAddSurfaceOverlay(SurfaceShape shape, SurfaceOverlay so) {
        //add the overlay to the surface shape
        Object ob = so.getOverlay();
        if (ob != null) {
            ((ScreenVolume) ob).addOverlayListener(shape);
        }
        shape.getSurfaceOverlays().add(so);
    }

    public void addedShapeRemoveSurfaceOverlay(SurfaceShape shape, SurfaceOverlay so) {
        Object ob = so.getOverlay();
        if (ob != null) {
            ((ScreenVolume) ob).removeOverlayListener(shape);
        }
        shape.getSurfaceOverlays().remove(so);
    }

    public void addedShapeRemoveAllSurfaceOverlays(SurfaceShape shape) {
        Enumeration<?> en = shape.getSurfaceOverlays().elements();
        while (en.hasMoreElements()) {
            SurfaceOverlay so = (SurfaceOverlay) en.nextElement();
            Object ob = so.getOverlay();
            if (ob != null) {
                ((ScreenVolume) ob).removeOverlayListener(shape);
            }
        }
        shape.getSurfaceOverlays().removeAllElements();
    }

    public void overlayChanged(Object image, boolean createTrueColorSlice) {
        overlayChanged(image);
    }

    /**
     * Same recoloring as for added shapes, using the main surface's overlays and color.
     */
    public void overlayChanged(Object image) {
        updateSurfaceOverlays();
        if (isJava3D_3_1()) {
            ((TriangleStripArray) getShape3D().getGeometry()).updateData(new SurfaceColorUpdater(this,
                             ((TriangleStripArray) getShape3D().getGeometry()).getColorRefFloat(),
                             overlays,
                             color));
        } else {
            ((TriangleStripArray) getShape3D().getGeometry()).updateData(new SurfaceColorUpdater(this,
                             ((TriangleStripArray) getShape3D().getGeometry()).getColorRefBuffer(),
                             overlays,
                             color));
        }
    }

    public void overlayTransformChanged(Object image) {
        searchAllSurfaceOverlays(searchDistance);
    }

    /**
     * Copies each source volume's current screen range, color table name and alpha into its
     * overlay; overlays without a source keep their values.
     */
    public void updateSurfaceOverlays() {
        Enumeration<SurfaceOverlay> en = overlays.elements();
        while (en.hasMoreElements()) {
            SurfaceOverlay so = en.nextElement();
            Object ob = so.getOverlay();
            if (ob != null) {
                ScreenVolume sv = (ScreenVolume) ob;
                float screenMin = viewer.getMangoExecutive().getToolBox().getScreenMinOf(sv);
                float screenMax = viewer.getMangoExecutive().getToolBox().getScreenMaxOf(sv);
                so.setScreenRange(screenMin, screenMax);
                so.setColorTableName(sv.getLookupTableManager().getName());
                so.setAlpha(sv.getLookupTableManager().getAlpha());
            }
        }
    }
	
	public void remakeSurfaceOverlays()
	{
		// With overlays the surface is recolored and vertex colors used; without, vertex colors
		// are ignored. setIgnoreVertexColors already calls updateAppearance, so the DirectX values
		// set after it only apply through the final updateAppearance.
		if(getSurfaceOverlays().size()>0)
		{
			if(isJava3D_3_1())
			{
				((TriangleStripArray)getShape3D().getGeometry()).updateData(
					new SurfaceColorUpdater(this, 
						((TriangleStripArray)getShape3D().getGeometry()).getColorRefFloat(),
						getSurfaceOverlays(), 
						getColor()));
			}
			else
			{
				((TriangleStripArray)getShape3D().getGeometry()).updateData(
					new SurfaceColorUpdater(this, 
						((TriangleStripArray)getShape3D().getGeometry()).getColorRefBuffer(),
						getSurfaceOverlays(), 
						getColor()));
			}
			
			// With overlays, DirectX lighting uses a negative emissive and no specular; without
			// them it returns to the DirectX defaults of the first build.
			setIgnoreVertexColors(false);
			
			if(isDirectX)
			{
				ambient = 0.f;
				diffuse = 0f;
				emissive = -.5f;
				specular = 0f;
				shininess = 0f;
			}
		}
		else
		{
			setIgnoreVertexColors(true);
			if(isDirectX)
			{
				ambient = 0.f;
				diffuse = 0f;
				emissive = 0f;
				specular = 1f;
				shininess = 0f;
			}
		}
		updateAppearance();
	}
	
	//Colors the SurfaceShape surface using it's scalar overlay data.
	public void remakeShapeSurfaceOverlays(SurfaceShape shape)
	{
		// Same as remakeSurfaceOverlays for one added shape, without lighting changes.
		if(shape.getSurfaceOverlays().size()>0)
		{
			if(isJava3D_3_1())
			{
				((TriangleStripArray)shape.getShape().getGeometry()).updateData(
					new SurfaceColorUpdater(this, 
						((TriangleStripArray)shape.getShape().getGeometry()).getColorRefFloat(),
						shape.getSurfaceOverlays(), 
						shape.getColor()));
			}
			else
			{
				((TriangleStripArray)shape.getShape().getGeometry()).updateData(
					new SurfaceColorUpdater(this, 
						((TriangleStripArray)shape.getShape().getGeometry()).getColorRefBuffer(),
						shape.getSurfaceOverlays(), 
						shape.getColor()));
			}
			
			shape.setIgnoreVertexColors(false);
		}
		else
		{
			shape.setIgnoreVertexColors(true);
		}
	}	

	//Removes the specified image displayed by SurfaceRender and remakes the surface to reflect this.
	@Override
	public void overlayRemoved(Object image)
	{
		// Clears the source, drops the overlay and recolors; with no matching overlay nothing
		// happens.
		SurfaceOverlay so = findSurfaceOverlay(image, overlays);		
		if(so!=null)
		{
			so.setOverlay(null);
			overlays.remove(so);
			
			//remake shape without removed overlay
			remakeSurfaceOverlays();
		}
	}
	
	//Puts the overlay in the proper order matching how they are ordered in the ScreenVolume
	//This is so when they are built to show on the SurfaceRender they will be ordered in such a way so
	//it matches the 2D views. Overlays not found in the overlay manager are put at the front.
	//This method does not remake the overlays.
	public void reorderSurfaceOverlays()
	{
		// Walks the manager's first eight overlay slots in order, pulling out each matching
		// overlay. Example: overlays A, B, C with the manager holding C then A give C, A, and B
		// goes in front: B, C, A.
		SurfaceOverlay[] ovlyArr = overlays.toArray(new SurfaceOverlay[overlays.size()]);
		overlays.removeAllElements();
		
		ScreenVolume[] allVols = viewer.getOverlayManager().getAllOverlays();
		for(int ctr=0; ctr<8; ctr++)
		{
			if(allVols[ctr]!=null)
			{
				for(int ctrO=0; ctrO<ovlyArr.length; ctrO++)
				{
					if(ovlyArr[ctrO]!=null && allVols[ctr]==ovlyArr[ctrO].getOverlay())
					{
						overlays.add(ovlyArr[ctrO]);
						ovlyArr[ctrO] = null;
					}
				}
			}
		}

		// Leftovers are inserted at the front from last to first, so they keep their relative
		// order.
		for(int ctrO=ovlyArr.length-1; ctrO>=0; ctrO--)
		{
			if(ovlyArr[ctrO]!=null) overlays.insertElementAt(ovlyArr[ctrO], 0);
		}
	}
	
	//Adds a overlay to be displayed on the surface.
	public void addSurfaceOverlay(SurfaceOverlay so)
	{
		//register this as a listener on the source ScreenVolume overlay, if any
		Object ob = so.getOverlay();
		// Does not recolor the surface.
		if(ob!=null) ((ScreenVolume)ob).addOverlayListener(this);
		
		//add reference to this
		overlays.add(so);
	}
	
	//Removes the overlay specified and remakes the surface. Remaking could be very inefficient if we process in this method
	//a lot of overlays repeatedly. Best to remove/add and then remake or vice versa instead of this.
	public void removeSurfaceOverlay(SurfaceOverlay so)
	{
		//if the source ScreenVolume overlay class
		//contains a reference to this then remove it.
		Object ob = so.getOverlay();
		if(ob!=null) ((ScreenVolume)ob).removeOverlayListener(this);
		
		//remove the reference to this
		overlays.remove(so);
		
		//remake shape without removed overlay
		remakeSurfaceOverlays();
	}
	
	//Removes all overlays loaded from file
	public void removeAllLoadedSurfaceOverlays()
	{
		//collect all overlays loaded from file into the remove vector which is removed after
		Enumeration<SurfaceOverlay> en = overlays.elements();
		// Collected first and removed afterwards so the enumeration is not disturbed; listeners
		// stay registered and the surface is not recolored.
		Vector<SurfaceOverlay> overlaysToRemove = new Vector<SurfaceOverlay>();
		while(en.hasMoreElements())
		{
			SurfaceOverlay so = en.nextElement();
			
			if(so.isLoadedFromFile()) overlaysToRemove.add(so);
		}

		Iterator<SurfaceOverlay> it = overlaysToRemove.iterator();
		while(it.hasNext())
		{
			SurfaceOverlay so = it.next();
			overlays.remove(so);
		}
	}
	
	//Removes all overlays regardless of how they were added. The surface shape is not remade.
	public void removeAllSurfaceOverlays()
	{
		//go through all added overlays and remove listener reference from ScreenVolumes
		Enumeration<SurfaceOverlay> en = overlays.elements();
		while(en.hasMoreElements())
		{
			SurfaceOverlay so = en.nextElement();
			
			Object ob = so.getOverlay();
			if(ob!=null)
			{
				((ScreenVolume)ob).removeOverlayListener(this);
			}
		}
		
		//remove all the reference to any SurfaceOverlays in this
		overlays.clear();
	}
	
	//finds a SurfaceOverlay with the reference to the image provided
	public static SurfaceOverlay findSurfaceOverlay(Object image, Vector<SurfaceOverlay> ovls)
	{
		// Identity comparison; a null image matches an overlay without a source.
		Enumeration<SurfaceOverlay> en = ovls.elements();
		while(en.hasMoreElements())
		{
			SurfaceOverlay so = en.nextElement();
			if(so.getOverlay() == image) return so;
		}
		
		return null;
	}
	
	//finds a SurfaceOverlay in the overlays vector with the same scalars as the overlay provided
	protected static SurfaceOverlay findSurfaceOverlayEquals(SurfaceOverlay overlay, Vector<SurfaceOverlay> ovls)
	{
		// Compares scalar objects by reference, not by content.
		Enumeration<SurfaceOverlay> en = ovls.elements();
		while(en.hasMoreElements())
		{
			SurfaceOverlay so = en.nextElement();

			if(so.getScalars()==overlay.getScalars()) return so;
		}
		
		return null;
	}
	
	//Returns all current SurfaceOverlays used by the SurfaceRender
	public Vector<SurfaceOverlay> getSurfaceOverlays()
	{
		return overlays;
	}
	
	public void setAddOverlaysWhenFinishedBuilding(boolean bool)
	{
		addOverlaysWhenFinishedBuilding = bool;
	}
	
	/**
	 * Color table lookups are passed to the viewer.
	 */
	public int lookupDefaultRed(int index)
	{
		return viewer.lookupDefaultRed(index);
	}
	
	public int lookupDefaultGreen(int index)
	{
		return viewer.lookupDefaultGreen(index);
	}
	
	public int lookupDefaultBlue(int index)
	{
		return viewer.lookupDefaultBlue(index);
	}
	
	public boolean isShowingInfoPanel()
	{
		return isShowingInfoPanel;
	}
	
	public void setShowingInfoPanel(boolean bool)
	{
		isShowingInfoPanel = bool;
		// The frame shows or hides the panel before it is filled.
		frame.updateInfoPanel(isShowingInfoPanel);
		updateInfoPanel();
	}
	
	public void setBackgroundColor(Color3f col)
	{
		// background exists only after the first build.
		background.setColor(col);
		
		if(frame!=null) frame.updateInfoPanelBackground();
	}
	
	public Color3f getBackgroundColor()
	{
		Color3f temp = new Color3f();
		background.getColor(temp);
		
		return temp;
	}
	
	public Color3f getDefaultBackgroundColor()
	{
		return DEFAULT_BACKGROUND;
	}
	
	//Slices and measures the shape data provided. Normally measures the volume but can be set to measure the surface area.
	public void sliceAndMeasureSurfaceData(final SurfaceData data, final boolean measureVolume, final boolean measureArea, final boolean measureAll, final boolean measureCutAway)
	{
		// The progress bar starts before the worker thread and is always completed in its finally
		// block, including the early return when no cut plane is on.
		final ProgressBar pb = new ProgressBar((ProgressBarListener)viewer.getMangoExecutive().getToolBox(), "Building Shape");
		pb.start(0, 0, 1);
		
		final SurfaceRender render_ = this;
		
		Thread workThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The live coordinate is copied, then x and y are negated: ((x + xHalf) /
					// xSize) · (-xSize) + xHalf = -x. This puts it in convertCoordinateToPoint's
					// sign convention, the same as the surface points.
					Point3d currentCoor = new Point3d(getCurrentCoordinate());
					currentCoor.x = ((currentCoor.x + xHalf) / xSize) * -xSize + xHalf;
					currentCoor.y = ((currentCoor.y - yHalf) / -ySize) * ySize - yHalf;
					
					// Flags and octant are read once at the start, so one state is used for the
					// whole slicing.
					boolean isUsingAxialCutPlane = isUsingAxialCutPlane();
					boolean isUsingCoronalCutPlane = isUsingCoronalCutPlane();
					boolean isUsingSagittalCutPlane = isUsingSagittalCutPlane();
					int pickedOctant = getPickedOctant();
					
					Point3f[] pointData = null;
					SurfaceData surfaceData = data;
					Transform3D transformUser = getUserTransform();
					String label = "";
					
					if(!isUsingAxialCutPlane && !isUsingCoronalCutPlane && !isUsingSagittalCutPlane)
					{
						showErrorDialog("Enable a cut plane to slice by.", "Error");
						
						return;
					}
					
					pb.setIndeterminateMode(true);
					
					// Each enabled plane slices the previous result; after the first slice
					// surfaceData and the transform are dropped, since the points already carry
					// them. The label grows at the front: axial S then sagittal L gives LS.
					if(isUsingAxialCutPlane)
					{
						boolean isPos = (pickedOctant&4)!=0;
						label = (isPos?"S":"I") + label;
						
						pointData = SurfaceTools.sliceShape(
							pointData, 
							surfaceData, 
							transformUser,
							currentCoor, 
							2, 
							isPos,
							false);
						
						surfaceData = null;
						transformUser = null;//don't apply since used already
					}
					
					if(isUsingCoronalCutPlane)
					{
						// Coronal's side test is inverted from the other two: the positive side is
						// used when bit 2 is clear.
						boolean isPos = (pickedOctant&2)==0;
						//Coronal
						label = (isPos?"P":"A") + label;
						
						pointData = SurfaceTools.sliceShape(
							pointData, 
							surfaceData, 
							transformUser,
							currentCoor, 
							1, 
							isPos,
							false);
						
						surfaceData = null;
						transformUser = null;//don't apply since used already
					}
					
					if(isUsingSagittalCutPlane)
					{
						boolean isPos = (pickedOctant&1)!=0;
						//Sagittal
						label = (isPos?"L":"R") + label;
						
						pointData = SurfaceTools.sliceShape(
							pointData, 
							surfaceData, 
							transformUser,
							currentCoor, 
							0, 
							isPos,
							false);
						
						surfaceData = null;
						transformUser = null;//don't apply since used already
					}

					SurfaceShape shape = null;
					
					if(pointData!=null && pointData.length>0)
					{
						// The sliced points become a shape with a random palette color; it is only
						// measured and never passed to addShape.
						SurfaceFactory fac =
							new SurfaceFactory(
								render_, 
								pointData, 
								ScreenSlice.roiColors[(int)(Math.random()*ScreenSlice.roiColors.length)], 
								"Surface ("+label+")");
	
						TriangleStripArray geom = fac.finishRendering();
	
						Shape3D shape3d = new Shape3D(geom, new Appearance());
						shape3d.setCapability(12);
						shape3d.setCapability(13);
	
						shape = new SurfaceShape(shape3d, render_, new Color3f(color), "");
						shape.setIgnoreVertexColors(true);
					}

					// Cut-away reports the sliced part; otherwise the full surface minus it.
					// Results go to the results manager on the event thread.
					if(measureVolume)
					{
						double vol = 0.0;
						
						if(shape!=null)
						{
							vol = SurfaceMeasurement.calculateVolume(
								shape.getSurfaceData(), 
								null,//applied to measured shape data already above
								currentCoor,
								isUsingAxialCutPlane,
								isUsingCoronalCutPlane,
								isUsingSagittalCutPlane);
						}
							
						final double volF = vol;
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								if(measureCutAway)
								{
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, volF, "Surface (Cut-away): Volume");
								}
								else
								{
									double volFull = SurfaceMeasurement.calculateVolume(
											data, 
											getUserTransform());
									
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, (volFull-volF), "Surface: Volume");
								}
							}
						});
						
						return;
					}
					else if(measureArea)
					{
						double area = 0.0;
						if(shape!=null) area = SurfaceMeasurement.calculateSurfaceArea(shape.getSurfaceData(), null);
						final double areaF = area;
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								if(measureCutAway)
								{
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, areaF, "Surface (Cut-away): Area");
								}
								else
								{
									double areaFull = SurfaceMeasurement.calculateSurfaceArea(
											data, 
											getUserTransform());
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, (areaFull-areaF), "Surface: Area");
								}
							}
						});
						
						return;
					}
					else if(measureAll)
					{
						// Nothing is reported when slicing produced no points.
						if(shape!=null)
						{
							double areaFull = SurfaceMeasurement.calculateSurfaceArea(
									data, 
									getUserTransform());
							double areaCutAway = SurfaceMeasurement.calculateSurfaceArea(shape.getSurfaceData(), null);
							double volFull = SurfaceMeasurement.calculateVolume(
									data, 
									getUserTransform());
							double volCutAway = SurfaceMeasurement.calculateVolume(
								shape.getSurfaceData(), 
								null,//applied to measured shape data already above
								currentCoor,
								isUsingAxialCutPlane,
								isUsingCoronalCutPlane,
								isUsingSagittalCutPlane);
								
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, areaCutAway, "Surface (Cut-away): Area");
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, (areaFull-areaCutAway), "Surface: Area");
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, volCutAway, "Surface (Cut-away): Volume");
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, (volFull-volCutAway), "Surface: Volume");
								}
							});
						}
						
						return;
					}
				} catch (Exception ex)
				{
					System.err.println("SurfaceRender.sliceSurfaceData() : " + ex.getMessage());
				} finally
				{
					// Runs even after an exception or an early return.
					pb.setValue(pb.getMax());
				}
			}
		});
		
		workThread.start();
	}
	
	//temporary for debugging purposes to load debug markers
	public void addDebuggingMarkerToAdd(Point3d point)
	{
		debuggingMarkers.add(point);
	}
	
	/**
	 * Drawn only; not registered in allMarkers, and pointCounter does not advance.
	 */
	public void addDebuggingMarker(Point3d point)
	{
		Color color = ScreenSlice.roiColors[0];
		
		Marker marker = new Marker(this, point, pointCounter, color);
		orderedGroup.addChild(marker.getBranchGroup());
	}
	
	public boolean hasGrabbedMarker()
	{
		return grabbedMarker != null;
	}
	
	public void measureLine(MarkerLine ml)
	{
		// Distance is measured with the current user transform.
		double distance = ml.getDistance(getUserTransform());
		viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, distance, ml.toString());
	}
	
	public void measureShapeArea(SurfaceShape addedShape)
	{
		SurfaceData data = addedShape.getSurfaceData();
		double area = SurfaceMeasurement.calculateSurfaceArea(data, getUserTransform());
		viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, area, addedShape.getName()+": Area");
	}
	
	public void measureShapeVolume(SurfaceShape addedShape)
	{
		SurfaceData data = addedShape.getSurfaceData();
		double vol = SurfaceMeasurement.calculateVolume(data, getUserTransform());
		viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, vol, addedShape.getName()+": Volume");
	}
	
	@Override
	public BufferedImage captureImage()
	{
		// Prefers a Robot screen grab of the canvas area; if Robot cannot be created, the color
		// raster is read from the 3D graphics context instead.
		Robot robot = null;
		BufferedImage img = null;
		
		try
		{
			robot = new Robot();
		} catch (Exception ex){}

		if(robot!=null)
		{
			img = robot.createScreenCapture(new Rectangle(getLocationOnScreen(), getSize()));
		}
		else
		{
			//fall back to reading the color raster from the 3D graphics context
			GraphicsContext3D ctx = getGraphicsContext3D();
			
			Raster ras = new Raster(new Point3f(-1.f, -1.f, -1.f),
				Raster.RASTER_COLOR, 0, 0, getSize().width, getSize().height,
				new ImageComponent2D(1, new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_RGB)),null); 
			ctx.readRaster(ras);
			ctx.flush(false);
			
			img = ras.getImage().getImage();
		}
		
		return img;
	}
	
	public void measureSurfaceVolumeAndArea(boolean isCutAway)
	{
		// Cut-away measuring runs on the worker thread and reports later; the full measure runs
		// here at once.
		if(isCutAway)
		{
			SurfaceData data = getSurfaceData();;
			sliceAndMeasureSurfaceData(data, false, false, true, isCutAway);
		}
		else
		{
			SurfaceData data = getSurfaceData();
			
			double vol = SurfaceMeasurement.calculateVolume(
				data, 
				getUserTransform());
			
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, vol, "Surface: Volume");
			
			double area = SurfaceMeasurement.calculateSurfaceArea(data, getUserTransform());
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, area, "Surface: Area");
		}
	}
	
	public void measureSurfaceVolume(boolean isCutAway)
	{
		// Cut-away with no cut plane reports 0; with cut planes the sliced measure runs, otherwise
		// the full volume is measured here.
		boolean isUsingCutPlanes = isUsingAxialCutPlane() || isUsingCoronalCutPlane() || isUsingSagittalCutPlane();
		
		if(isCutAway && !isUsingCutPlanes)
		{
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, 0.d, "Surface: Volume");
		}
		else if(isUsingCutPlanes)
		{
			SurfaceData data = getSurfaceData();
			sliceAndMeasureSurfaceData(data, true, false, false, isCutAway);
		}
		else
		{
			SurfaceData data = getSurfaceData();
			double vol = SurfaceMeasurement.calculateVolume(data, getUserTransform());
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, vol, "Surface: Volume");
		}
	}
	
	public void measureSurfaceArea(boolean isCutAway)
	{
		boolean isUsingCutPlanes = isUsingAxialCutPlane() || isUsingCoronalCutPlane() || isUsingSagittalCutPlane();
		
		if(isCutAway && !isUsingCutPlanes)
		{
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, 0.d, "Surface: Area");
		}
		else if(isUsingCutPlanes)
		{
			SurfaceData data = getSurfaceData();
			sliceAndMeasureSurfaceData(data, false, true, false, isCutAway);
		}
		else
		{
			SurfaceData data = getSurfaceData();
			double area = SurfaceMeasurement.calculateSurfaceArea(data, getUserTransform());
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, area, "Surface: Area");
		}
	}
	
	public double getScale()
	{
		return scale;
	}
	
	public boolean isSyncingShapes()
	{
		return isSyncingShapes;
	}
	
	public void showErrorDialog(String message, String title)
	{
		viewer.getMangoExecutive().showErrorDialog(message, title);
	}
	    
    /** Creates axial, coronal and sagittal shapes that share the given geometry, each with its own
     		rendering attributes, and hands them to letThereBeLight */
    public void addSurface(SurfaceRender render,  TriangleStripArray geom, Color color, String name)
    {
        // Same sharing as setSurfaceFromFile: one material, coloring and polygon attributes object
        // across three appearances, each with its own rendering attributes.
        Material material = new Material();
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setColorTarget(isDirectX? Material.SPECULAR : Material.DIFFUSE);

        ColoringAttributes ca = new ColoringAttributes();
        ca.setCapability(2);
        ca.setCapability(3);
        
//      Change attribute to culling none to add it to the shape's appearance
        PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE , 0.0f);
        pa.setCapability(PolygonAttributes.ALLOW_MODE_READ);
        pa.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        pa.setBackFaceNormalFlip(true);

        Appearance appAxial = new Appearance();
        appAxial.setMaterial(material);
        appAxial.setColoringAttributes(ca);
        appAxial.setPolygonAttributes(pa);
        appAxial.setCapability(10);
        appAxial.setCapability(11);

        //Set the rendering attributes
        RenderingAttributes ra = new RenderingAttributes();
        ra.setCapability(5);
        ra.setCapability(6);
        ra.setIgnoreVertexColors(true);
        ra.setCapability(9);
        ra.setCapability(10);
        appAxial.setRenderingAttributes(ra);

        Shape3D axialShape = new Shape3D(geom, appAxial);

        axialShape.setCapability(12);
        axialShape.setCapability(13);

//        	Create coronal shape
        Appearance appCoronal = new Appearance();
        appCoronal.setMaterial(material);
        appCoronal.setColoringAttributes(ca);
        appCoronal.setPolygonAttributes(pa);

        ra = new RenderingAttributes();
        ra.setCapability(5);
        ra.setCapability(6);
        ra.setIgnoreVertexColors(true);
        ra.setCapability(9);
        ra.setCapability(10);
        appCoronal.setRenderingAttributes(ra);
        
        Shape3D coronalShape = new Shape3D(geom, appCoronal);

        coronalShape.setCapability(12);
        coronalShape.setCapability(13);

        
//    	Create sagittal shape
        Appearance appSagittal = new Appearance();
        appSagittal.setMaterial(material);
        appSagittal.setColoringAttributes(ca);
        appSagittal.setPolygonAttributes(pa);

        ra = new RenderingAttributes();
        ra.setCapability(5);
        ra.setCapability(6);
        ra.setIgnoreVertexColors(true);
        ra.setCapability(9);
        ra.setCapability(10);
        appSagittal.setRenderingAttributes(ra);
        
        Shape3D  sagittalShape = new Shape3D(geom, appSagittal);

        sagittalShape.setCapability(12);
        sagittalShape.setCapability(13);

        
        // Null position arrays keep the saved view.
        letThereBeLight(null, null, null, null, axialShape, coronalShape, sagittalShape);
    }
    
    public void convertIndexToWorldCoordinate(Coordinate coor)
    {
    	viewer.convertIndexToWorldCoordinate(coor);
    }
    
    public void convertMMToWorldCoordinate(Coordinate coor)
    {
    	viewer.convertMMToWorldCoordinate(coor);
    }

    public void drawSurfaceLine(Marker start, Marker end, Marker third)
    {
        redrawSurfaceLine(start, end, third, -1);
    }

    /**
     * Draws a line from a marker to marker point on the surface, stores the line
     * and then sets it up so that it can be redrawn later.
     * @param start start marker
     * @param end end marker
     * @param third optional marker the line passes through, may be null
     * @param replacingLine number of the line to replace, or -1 to add a new line
     */
    public void redrawSurfaceLine(Marker start, Marker end, Marker third,
                                  int replacingLine)
    {
        // Both markers must be on the same surface: the main surface, traced with the user
        // transform, or one added shape, traced without it. Different surfaces give an error
        // dialog, and a trace that finds no points adds nothing. The new line's handle sits at
        // points[length/2].
        if(start == null || end == null)
        {
            return;
        }

        int color = getColorIndex(start.getColor());

        SurfaceData sd = null;
        SurfaceShape sss = start.getSurfaceShape();
        SurfaceShape sse = end.getSurfaceShape();
        Transform3D trans = userTransform;

        // Null on both sides means both markers lie on the main surface.
        if(sss == sse)
        {
            if(sss == null)
            {
                sd = getSurfaceData();
            }
            else
            {
                sd = sss.getSurfaceData();
                trans = null;
            }

            Point3d thirdPoint = null;
            if(third != null)
            {
                thirdPoint = third.getPoint();
            }

        	//Find the surface points between the picked up points
            Point3d[] surfaceLinePointsArray = SurfaceTools.findSurfaceLine(this, sd, trans, start.getPoint(), end.getPoint(), thirdPoint);

            	//If we got enough surface points draw the line
            if(surfaceLinePointsArray != null)
            {
                //Create and add the line to the line list.
                MarkerLine ml = null;

                if(replacingLine != -1)
                {
					ml = replaceMarkerLine(replacingLine, color, surfaceLinePointsArray, null);
                }
                else
                {
					ml = addMarkerLine(surfaceLinePointsArray, color, null, trans);
                }
                Point3d[] points = ml.getPoints();

                //Create and position the cut plane point
                Marker cutPlanePoint = new Marker(this, points[points.length/2], ScreenSlice.roiColors[color]);
                ml.setCutPlanePoint(cutPlanePoint);
                cutPlanePoint.setSurfaceLine(ml);

                orderedGroup.addChild(cutPlanePoint.getBranchGroup());
            }
        }
        else
        {
        	//we got 2 points on different surfaces, let the user know
            showErrorDialog("Points are not on the same surface! ", "Surface Line Error");
        }
    }

    public boolean usesDummyViewer()
	{
		// A viewer without a volume counts as dummy; texture planes, shape syncing and overlay
		// loading are skipped for it.
		return viewer.getVolume()==null;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
        // Also retitles the frame, so the frame must exist.
        frame.updateWindowTitle(name);
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setAsDead()
	{
		isDead = true;
	}

	public boolean isDead()
	{
		return isDead;
	}

    public Object getToolBoxState()
    {
        return toolBoxState;
    }

    public void setToolBoxState(Object ob)
    {
        toolBoxState = ob;
    }

    public Dimension getViewerSize()
	{
		// Reports the canvas 8 pixels larger on each side's total.
		return new Dimension(getSize().width +8, getSize().height+8);
	}

    public void doDelete()
    {
        //reset the picked up value and the marker that was picked up
        grabbedMarker = null;
        // Drops any carried marker, hides all handles and restores the cursor.
        grabPoint = null;

        setAllCutPlanePointsVisible(false);

        //reset the cursor in order to make it visible again
        updateCursor();
    }

    public MangoViewerFrame getMangoViewerFrame()
    {
        return frame;
    }

    /**
     * Sets the accelerators of ALL the fkeys, including ones associated with actions tied not related to the ones found in the tool box
     */
    public void updateAllFunctionHotKeys(String[] allActionNames)
    {
        //clear away the fkey from ALL actions
        for(int ctr=0; ctr<allActionNames.length;ctr++)
        {
            // Clears every named item's accelerator first, so keys from an earlier assignment do
            // not linger.
            JMenuItem item = getSurfaceViewerFrame().getMenuItem(allActionNames[ctr]);
            if(item!=null)
            {
                item.setAccelerator(null);
            }

        }

        //now add back the functionkeys to the contextual menu, if they exist
        String[]fActions = viewer.getMangoExecutive().getAllFunctionKeyActions();
        // The action at position i gets Constants.fKeyCodes[i]; actions without a menu item here
        // are skipped.
        if(fActions!=null)
        {
            //if there are fkeys in use, re-add them
            //udate the relevant contextual menu items with the correct accel-tors
            for(int ctr=0; ctr < fActions.length; ctr++)
            {
                JMenuItem item = getSurfaceViewerFrame().getMenuItem(fActions[ctr]);
                if(item != null)
                {
                    item.setAccelerator(KeyStroke.getKeyStroke(Constants.fKeyCodes[ctr], 0));
                }
            }
        }
    }

    /**
    * Returns true if the frame of this renderer is visible.
    * @return true if the frame is currently visible, false otherwise
    */
    public boolean isFrameVisible()
    {
        return frame.isVisible();
    }

    public ViewerAssociated[] getAllAssociatedWindows()
    {
        // No associated windows.
        return null;
    }

    public File getLoadedFile()
    {
        return viewer.getLoadedFile();
    }

    public File getCaptureDir()
    {
        // The folder of the viewer's loaded file.
        return viewer.getLoadedFile().getParentFile();
    }

    public String getCaptureName()
    {
        // Cuts at the first dot: scan.nii.gz gives scan.
        String name = viewer.getLoadedFile().getName();

        if(name.indexOf(".")!=-1)
        {
            name = name.substring(0, name.indexOf("."));
        }

        return name;
    }

    public String getFormatString()
    {
        return formatString;
    }

    public float getLastUsedSearchDistance()
    {
        return searchDistance;
    }

    public void setLastUsedSearchDistance(float val)
    {
        searchDistance = val;
    }

    public void overlayColorTableChanged(Object overlay)
    {
        //nothing to do here
    }

    public BasicController getViewerController()
    {
        // Assumes the viewer is also a BasicController.
        return (BasicController)viewer;
    }
}
