package edu.garsalio.ric.mango.viewersurface;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.gl2.GLUT;
import com.jogamp.opengl.util.texture.Texture;

import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.core.Version;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewersurface.core.AngleTool;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.core.ROI;
import edu.garsalio.ric.mango.viewersurface.core.RulerTool;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceInfoDialog;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceObliquePlaneDialog;
import edu.garsalio.ric.mango.viewersurface.dialogs.cine.CineSurface;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceFactory;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilder;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatistic;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.Background;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.SurfacePlugin;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.Color;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TreeMap;
import java.util.Vector;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

/**
 * Renders surfaces for one SliceViewer on a JOGL canvas. The constructor registers this viewer
 * with the surface syncer and with the slice viewer's overlay manager, and wires it up as the
 * canvas's GL, mouse and drop listener.
 */
public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, OverlayListener, OverlayManagerListener, Recordable, StickyWindow, SurfaceController, SurfaceIOListener, SurfaceManager, SurfaceScalarsBuilderListener, SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager {
	private static boolean alreadyWarnedAboutUsingBetterGraphics;

	private static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
	private static ProgressBarListener progressBarListener;
	private static boolean useShadersStatic;
	
	/**
	 * Converts the 0–255 style color to the 0–1 floats Color3f expects, so a channel of 255
	 * becomes 1.0 and 51 becomes 0.2.
	 */
	public static final Color3f CROSSHAIR_COLOR = new Color3f(MangoStyle.COLOR_CROSSHAIRS_BLUE.getRed()/255F, MangoStyle.COLOR_CROSSHAIRS_BLUE.getGreen()/255F, MangoStyle.COLOR_CROSSHAIRS_BLUE.getBlue()/255F);
	public static final String TEXT_OFFSCREEN = "Offscreen";
	public static final Version BETTER_GRAPHICS_SHADER_VERSION_MIN = new Version("1.0");
	public static final Version BETTER_GRAPHICS_VERSION_MIN = new Version("2.1");
	public static final Version VBO_VERSION_MIN = new Version("1.4");

	public static final double ORIENTATION_OFFSET = 1.100;
	public static final float ACTIVE_PLANE_COLOR = 0.85f;
	public static final float DEFAULT_LINE_THICKNESS = 2;
	public static final float DEFAULT_TRANSPARENCY = 0.25f;
	public static final float ORIENTATION_SCALE_FACTOR = 0.200f;
	
	public static final int DEFAULT_ANIMATION_FPS = 60;
	public static final int DEFAULT_ANIMATION_FPS_UPDATE = 5;
	public static final int FPS_OUTPUT_CHANGE_DEFAULT = 5;
	public static final int UNIFORMS_NUM = 8;

	/**
	 * Indexes into the uniforms array, which has UNIFORMS_NUM (8) slots. The values 0 to 7 must
	 * stay distinct and below UNIFORMS_NUM.
	 */
	public static final int UNIFORM_AXIAL_CLIP_PLANE_INDEX = 0;
	public static final int UNIFORM_AXIAL_CLIP_PLANE_USE_INDEX = 3;
	public static final int UNIFORM_BASE_SURFACE_USE_INDEX = 7;
	public static final int UNIFORM_CORONAL_CLIP_PLANE_INDEX = 1;
	public static final int UNIFORM_CORONAL_CLIP_PLANE_USE_INDEX = 4;
	public static final int UNIFORM_SAGITTAL_CLIP_PLANE_INDEX = 2;
	public static final int UNIFORM_SAGITTAL_CLIP_PLANE_USE_INDEX = 5;
	public static final int UNIFORM_TRANSPARENT_USE_INDEX = 6;
	
	public static final long SYNC_OVERLAYS_TIMER_DELAY = 750;

	public static ProgressBarListener getProgressBarListener() {
		return progressBarListener;
	}

	public static boolean isAlreadyWarnedAboutUsingBetterGraphics() {
		return alreadyWarnedAboutUsingBetterGraphics;
	}

	public static boolean isUseShaders() {
		return useShadersStatic;
	}

	public static void setAlreadyWarnedAboutUsingBetterGraphics(boolean alreadyWarnedAboutUsingBetterGraphics) {
		SurfaceViewer.alreadyWarnedAboutUsingBetterGraphics = alreadyWarnedAboutUsingBetterGraphics;
	}

	/**
	 * This is only read in the constructor, so a change affects viewers created afterwards, not
	 * existing ones.
	 */
	public static void setUseShaders(boolean useShaders) {
		SurfaceViewer.useShadersStatic = useShaders;
	}

	/**
	 * The status argument is a shader query such as a compile status. A result of 0 means the
	 * operation failed; the driver's info log is then read at its reported length and logged under
	 * the label. Any non-zero status returns true without reading the log.
	 */
	private static boolean checkShaderOperation(GL2 gl, int shaderObj, int status, String label) {
		int statusShader[] = new int[1];
		gl.glGetShaderiv(shaderObj, status, IntBuffer.wrap(statusShader));

		if (statusShader[0] == 0) { //operation failed
			int[] infoLogLenght = new int[1];
			gl.glGetShaderiv(shaderObj, GL2.GL_INFO_LOG_LENGTH, IntBuffer.wrap(infoLogLenght));

			ByteBuffer infoLog = Buffers.newDirectByteBuffer(infoLogLenght[0]);
			gl.glGetShaderInfoLog(shaderObj, infoLog.limit(), IntBuffer.wrap(infoLogLenght), infoLog);

			byte[] infoBytes = new byte[infoLogLenght[0]];
			infoLog.get(infoBytes);
			String out = new String(infoBytes);

			AppLogger.warn(label + ": " + out);

			return false;
		}
		else
			return true;
	}

	/**
	 * This is the program-level counterpart of checkShaderOperation, for link or validate status.
	 * It logs the info log and returns false only when the queried status is 0.
	 */
	private static boolean checkShaderProgramOperation(GL2 gl, int programObj, int status, String label) {
		int statusProgram[] = new int[1];
		gl.glGetProgramiv(programObj, status, IntBuffer.wrap(statusProgram));

		if (statusProgram[0] == 0) { //operation failed
			int[] infoLogLenght = new int[1];
			gl.glGetProgramiv(programObj, GL2.GL_INFO_LOG_LENGTH, IntBuffer.wrap(infoLogLenght));

			ByteBuffer infoLog = Buffers.newDirectByteBuffer(infoLogLenght[0]);
			gl.glGetProgramInfoLog(programObj, infoLog.limit(), IntBuffer.wrap(infoLogLenght), infoLog);

			byte[] infoBytes = new byte[infoLogLenght[0]];
			infoLog.get(infoBytes);
			String out = new String(infoBytes);

			AppLogger.warn(label + ": " + out);

			return false;
		}
		else
			return true;
	}

	/**
	 * Copies src row by row into the top-left corner of dst, stepping dst by its own width. Both
	 * images must be backed by int arrays, or the casts throw. dst must be at least as wide and
	 * tall as src, or arraycopy throws. For example, with src 300x200 and dst 512x256, row 5 is
	 * read at offset 1500 and written at offset 2560.
	 */
	private static void copySrcIntoDstAt(BufferedImage src, BufferedImage dst) {
		int[] srcbuf = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
		int[] dstbuf = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();

		int width = src.getWidth();
		int height = src.getHeight();

		int dstoffs = 0;
		int srcoffs = 0;

		for(int y = 0; y < height; y++) {
			System.arraycopy(srcbuf, srcoffs, dstbuf, dstoffs, width);
			dstoffs += dst.getWidth();
			srcoffs += width;
		}
	}

	/**
	 * A null stream is reported as an IOException rather than a NullPointerException. Line endings
	 * are normalized to '\n', and a trailing '\n' is added even if the last line had none. An
	 * empty stream yields an empty string. Closing the Scanner also closes the stream.
	 */
	private static String readFromStream(InputStream ins) throws IOException {
		if (ins == null) {
			throw new IOException("Could not read from stream.");
		}

		StringBuffer buffer = new StringBuffer();

		Scanner scanner = new Scanner(ins);

		try {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				buffer.append(line);
				buffer.append('\n');
			}
		}
		finally {
			scanner.close();
		}

		return buffer.toString();
	}

	//INSTANCE MEMBERS
	private final Background background;
	private final double[] activePlaneVertsAxial;
	private final double[] activePlaneVertsAxialTexture;
	private final double[] activePlaneVertsCoronal;
	private final double[] activePlaneVertsCoronalTexture;
	private final double[] activePlaneVertsSagittal;
	private final double[] activePlaneVertsSagittalTexture;
	private final double[] axialModClip;
	private final double[] axialTextureModClip;
	private final double[] axialTextureModClipOblique;
	private final double[] coronalModClip;
	private final double[] coronalTextureModClip;
	private final double[] coronalTextureModClipOblique;
	private final double[] crosshairLineVertsX;
	private final double[] crosshairLineVertsY;
	private final double[] crosshairLineVertsZ;
	private final double[] obliqueModClip;
	private final double[] sagittalModClip;
	private final double[] sagittalTextureModClip;
	private final double[] sagittalTextureModClipOblique;
	private final GLUT glut;
	private final ROI[] roiShapes;
	private final SurfacePreferences preferences;

	private final TreeMap<Integer, Marker> allMarkers;
	private final TreeMap<Integer, MarkerLine> allMarkerLines;

	private final Vector<CompositeSurface> surfaces;
	private final Vector<SurfacePlugin> plugins;
	private final VolumeData volData;
	private final Map<String, ScriptablePlugin> scriptablePlugins = new HashMap<String, ScriptablePlugin>();
	
	private BufferedImage currentVideoFrame;
	private BufferedImage screenCapture;
	private BufferedImage textureImageAxial;
	private BufferedImage textureImageCoronal;
	private BufferedImage textureImageSagittal;
	private CineSurface cine;
	private CompositeSurface addedShape;
	private CompositeSurface baseSurface;
	private CompositeSurface clearedShape;
	private CompositeSurface resetBaseSurface;
	private FPSAnimator animator;
	private GLCanvas canvas;
	private GLCapabilities caps;
	private GLU glu;
	private Marker grabbedMarker;
	private Object textRenderer;
	private Point mouse;
	private SliceViewer viewer;
	private Surface captureImageSurface;
	private SurfaceFactory factory;
	private SurfaceFrame frame;
	private SurfaceInfoDialog surfaceInfo;
	private SurfaceObliquePlaneDialog obliquePlaneDialog;
	private SurfacePlugin pluginToAdd;
	private SurfacePlugin pluginToRemove;
	private SurfacePosition position;
	private Texture axialTexture;
	private Texture coronalTexture;
	private Texture sagittalTexture;
	private Timer syncOverlaysTimer;
	private Timer upateROIShapeTimer;
	private Timer videoCaptureTimer;
	private Timer warningTimer;
	private Vector4d axialModClipTransformed;
	private Vector4d coronalModClipTransformed;
	private Vector4d sagittalModClipTransformed;
	private Vector<BufferedImage> videoFrames;
	private Vector<CompositeSurface> surfacesToLoad;
	private Vector<Shape> loadingShapeData;
	private VideoCaptureListener videoCaptureListener;

	private boolean findRulerLocation;
	private boolean findRulerLocationAngle;
	private boolean canUseShaders;
	private boolean canUseVBO;
	private boolean cannotRenderText;
	private boolean captureImage;
	private boolean captureImageShowLinesAndPoints;
	private boolean clearAllShapes;
	private boolean inited;
	private boolean markerMode;
	private boolean measureMode;
	private boolean mouseDoubleClicked;
	private boolean needsShowCapableWarning;
	private boolean needsShowError;
	private boolean needsShowIncapableWarning;
	private boolean needsSyncColors;
	private boolean needsVideoCapture;
	private boolean rebindPoints;
	private boolean syncingOverlays;
	private boolean texturesDirty;
	private boolean triedRenderText;
	private boolean updatingROIShape;
	private boolean videoAnimating;
	private boolean zoomMode;
	private boolean mouseDragged;

	private double averageSize;
	private double scaleFactor;
	private double xHalf;
	private double xSize;
	private double yHalf;
	private double ySize;
	private double zHalf;
	private double zSize;
	private double[] axialTextureCoors;
	private double[] coronalTextureCoors;
	private double[] sagittalTextureCoors;
	private float cutPlaneThreshold = Float.MIN_VALUE; //show all
	private int lastFps;
	private int lineCounter = 1;
	private int mainDirection;
	private int pointCounter = 1;
	private int shaderProgram;
	private int textureXdim;
	private int textureYdim;
	private int textureZdim;
	private int videoCaptureFps;
	private int xDim;
	private int xSlice;
	private int yDim;
	private int ySlice;
	private int zDim;
	private int zSlice;
	private int[] uniforms;
	private long needROIUpdateMask;
	private RulerTool ruler;

	private AngleTool rulerAngle;
	
	public SurfaceViewer(SliceViewer viewer) {
		this.viewer = viewer;
		this.volData = new VolumeData(viewer);
		
		Mango.getInstance().getSurfaceSyncer().addViewer(this);

		// Snapshot of the static setting, so the per-instance flag can differ from later changes
		// to the static one.
		this.canUseShaders = isUseShaders();

		GLProfile glp = null;
		try {
			glp = GLProfile.getDefault();
		} catch(Exception ex) {
			AppLogger.warn(ex);
		}

		// Falls back to the highest fixed-function profile when no default profile could be
		// obtained.
		if (glp == null) {
			try {
				glp = GLProfile.getMaxFixedFunc(true);
			} catch(Exception ex) {
				AppLogger.warn(ex);
			}
		}

		// The rendering code uses GL2, so any non-GL2 result is replaced by an explicit GL2
		// request.
		if (glp == null || !glp.isGL2()) {
			glp = GLProfile.get(GLProfile.GL2);
		}

		caps = new GLCapabilities(glp);
		setCapabilities(caps);

		canvas = new GLCanvas(caps);

		// A scale of 1.0 asks for no pixel scaling, so drawable pixel sizes match the canvas size.
		canvas.setSurfaceScale(new float[] {1.0f, 1.0f});

		glu = new GLU();
		glut = new GLUT();

		position = new SurfacePosition(viewer, glu);
		preferences = new SurfacePreferences(viewer.getMango());

		// Each crosshair line holds two endpoints of x, y, z.
		crosshairLineVertsZ = new double[6];
		crosshairLineVertsY = new double[6];
		crosshairLineVertsX = new double[6];
		// Each plane holds four corners of x, y, z. The texture coordinate arrays hold four
		// corners of two values each.
		activePlaneVertsAxial = new double[12];
		activePlaneVertsCoronal = new double[12];
		activePlaneVertsSagittal = new double[12];
		axialTextureCoors = new double[8];
		coronalTextureCoors = new double[8];
		sagittalTextureCoors = new double[8];
		activePlaneVertsAxialTexture = new double[12];
		activePlaneVertsCoronalTexture = new double[12];
		activePlaneVertsSagittalTexture = new double[12];
		// Each holds four coefficients, the size of a GL clip-plane equation.
		axialModClip = new double[4];
		coronalModClip = new double[4];
		sagittalModClip = new double[4];
		obliqueModClip = new double[4];
		axialTextureModClip = new double[4];
		coronalTextureModClip = new double[4];
		sagittalTextureModClip = new double[4];
		axialTextureModClipOblique = new double[4];
		coronalTextureModClipOblique = new double[4];
		sagittalTextureModClipOblique = new double[4];

		surfaces = new Vector<CompositeSurface>();
		background = new Background();

		allMarkers = new TreeMap<Integer, Marker>();
		allMarkerLines = new TreeMap<Integer, MarkerLine>();

		plugins = new Vector<SurfacePlugin>();

		canvas.addGLEventListener(this);
		canvas.addMouseMotionListener(this);
		canvas.addMouseListener(this);
		canvas.addMouseWheelListener(this);
		new DropTarget(canvas, DnDConstants.ACTION_COPY, this, true);

		viewer.getOverlayManager().addListener(this); //listen for overlay changes in the slice viewer

		// Fixed at 64 slots, so any index outside 0–63 throws.
		roiShapes = new ROI[64];

		createProgressListener();
	}
	
	public Marker addMarker(POI poi) {
		return addMarker(new Coordinate(poi.getX(), poi.getY(), poi.getZ()), poi.getColor(), poi, false);
	}

	public void addMarkerLine(LOIShape loi) {
		addMarkerLine(createPointsForMarkerLine(loi, loi.getSliceNum(), loi.getSliceDirection()), loi.getColor(), loi);
		updateSurface();
	}

	/**
	 * A line equal to an existing one is returned but not stored, and the counter only advances
	 * when a line is actually added. This keeps the map keys consecutive.
	 */
	public MarkerLine addMarkerLine(Point3d[] points, int colorIndex, LOIShape syncObj) {
		Color color = ROIColor.getColor(colorIndex);
		MarkerLine ml = new MarkerLine(this, points, lineCounter, color);
		ml.setSyncObject(syncObj);

		if (!allMarkerLines.containsValue(ml)) {
			allMarkerLines.put(lineCounter, ml);
			lineCounter++;
		}

		return ml;
	}

	/**
	 * Expects at least two points, and uses the first two as the line's ends. Every point must map
	 * inside the slice viewer's volume, or nothing is added. A result of -1 from findLinePlane
	 * means no slice plane fits, so the line gets no sync object; the viewer is still updated.
	 */
	public void addROILineInSliceViewer(MarkerLine ml) {
		Point3d[] points = ml.getPoints();

		//only supports points within the surface area
		boolean contains = true;
		int ctr = 0;

		while (contains && ctr < points.length) {
			Coordinate current = position.convertPointToCoordinate(points[ctr]);
			contains &= viewer.containsIndex(current);

			ctr++;
		}

		if (contains) {
			Coordinate start = position.convertPointToCoordinate(points[0]);
			Coordinate end = position.convertPointToCoordinate(points[1]);

			int slicePlane = findLinePlane(start, end);

			if (slicePlane != -1) {
				ml.setSyncObject(viewer.addLineFromSurface(start, end, getColorIndex(ml.getColorObj()), slicePlane));
				viewer.updateViewer();
			}

			viewer.updateViewer();
		}
	}

	/**
	 * The factory is cleared before the shape is taken over. The shape is stored for the next
	 * render rather than added to the list here. Its current and default distance both start at
	 * the same computed default.
	 */
	public void addShape(CompositeSurface surface) {
		clearFactory();

		addedShape = surface;

		surface.getMaterial().setDistance(SurfaceScalarsBuilder.getDistanceDefault(this));
		surface.getMaterial().setDistanceDefault(SurfaceScalarsBuilder.getDistanceDefault(this));

		if (surface.hasColors()) {
			surface.updateColors(viewer);
		}

		if (surface.getMaterial().isShowOverlayColors()) {
			syncOverlays(surface);
		}

		// This updates the slice viewer, not this surface view.
		viewer.updateSurface();
	}

	/**
	 * Only one plugin can be pending. A second call before the next redraw replaces the first.
	 */
	public void addToDisplay(SurfacePlugin plugin) {
		pluginToAdd = plugin;
		updateSurface();
	}

	/**
	 * Each call replaces the previous factory.
	 */
	public Surface buildSurface(SurfaceBuildParameters params, boolean sameThread) {
		factory = new SurfaceFactory(params, viewer.getBaseVolume());
		factory.setSameThread(sameThread);

		return factory.createSurface(this);
	}

	@Override
	public void calculationFinished(final SurfaceStatistic ss, boolean sync) {
		// Results are added on the Swing event thread. When sync is true, the caller blocks until
		// they are added. The cut-away statistic is added only for the base surface while the cut
		// plane is in use.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				viewer.getMango().getResultsManager().addStatistic(viewer, null, (AnalysisImpl) ss.getVisibleSurfaceStat());

				if (preferences.isUsingCutPlane() && ss.getSurface().isBaseSurface()) {
					viewer.getMango().getResultsManager().addStatistic(viewer, null, (AnalysisImpl) ss.getCutAwaySurfaceStat());
				}
			}
		};

		if (sync) {
			SwingWidgetUtilities.invokeAndWaitSafely(runnable);
		}
		else {
			SwingWidgetUtilities.invokeLaterSafely(runnable);
		}
	}

	public final boolean canUseShaders() {
		return canUseShaders;
	}

	@Override
	public BufferedImage captureImage() {
		return captureImage(null, true);
	}

	/**
	 * A null surface and showing lines and points is what the no-argument captureImage passes.
	 */
	public BufferedImage captureImage(Surface surface, boolean showLinesAndPoints) {
		captureImageSurface = surface;
		captureImageShowLinesAndPoints = showLinesAndPoints;

		//call update surface to ensure update
		captureImage = true;

		updateSurface();

		//wait for capture to complete
		while(captureImage) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException ex) {
				AppLogger.error(ex);
			}

			updateSurface();
		}

		return screenCapture;
	}

	/**
	 * The GL context of the drawable must be current, so this belongs inside a GL callback. The
	 * arguments request no alpha channel and rows in AWT top-down order.
	 */
	public BufferedImage captureVideoFrame(GLAutoDrawable drawable) {
		//copies the OpenGL framebuffer content into an AWT BufferedImage
		return new AWTGLReadBufferUtil(drawable.getGLProfile(), false).readPixelsToBufferedImage(drawable.getGL(), true);
	}

}
