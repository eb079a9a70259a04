/*
 * Keeps the 3D scene of one slice viewer: a base surface and added shapes, point markers and
 * marker lines kept in step with the slice viewer's points and lines, per-colour ROI quad shapes,
 * three textured slice planes, crosshairs, and ruler and angle tools. init must run first, because
 * it reads the volume dimensions that set the scene scale, plane positions and texture sizes, and
 * it creates the tools, the shader program and the text renderer. Cut planes come from the
 * preferences and from an octant whose bits 4, 2 and 1 choose the axial, coronal and sagittal
 * side. They are applied through shader uniforms or fixed-function clip planes, and a stencil pass
 * fills the cut with slice images. Slow work stays off the drawing path: ROI shapes are built on
 * worker threads, overlay colours after a short timer, file loads one surface per frame, and video
 * frames on a fixed-rate timer.
 */
package edu.garsalio.ric.mango.viewersurface;

import Jama.Matrix;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.DefaultGLCapabilitiesChooser;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.JoglVersion;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.fixedfunc.GLPointerFunc;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.gl2.GLUT;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;
import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.core.Version;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.imagebrowser.FileNode;
import edu.garsalio.ric.mango.dialogs.imagebrowser.NodesTransferable;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.dialogs.snapshot.Snapshot;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.core.AngleTool;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.core.PickableSurface;
import edu.garsalio.ric.mango.viewersurface.core.ROI;
import edu.garsalio.ric.mango.viewersurface.core.RulerTool;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceInfoDialog;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceObliquePlaneDialog;
import edu.garsalio.ric.mango.viewersurface.dialogs.cine.CineSurface;
import edu.garsalio.ric.mango.viewersurface.menus.context.SurfaceContextMenu;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceFactory;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilder;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.ShapeData;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceData;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.mango.MangoFormat;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceArea;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatistic;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceVolume;
import edu.garsalio.ric.mango.viewersurface.screen.Background;
import edu.garsalio.ric.mango.viewersurface.screen.Lighting;
import edu.garsalio.ric.mango.viewersurface.screen.Material;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceOverlay;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.utilities.SurfaceUtils;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.SurfacePlugin;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;


/**
 * Renders surfaces for one SliceViewer on a JOGL canvas. The constructor registers this viewer
 * with the surface syncer and with the slice viewer's overlay manager, and wires it up as the
 * canvas's GL, mouse and drop listener.
 *
 * All GL work happens in display; the pending fields (added, cleared and reset surfaces,
 * clear-all, rebinding, plugins to add or remove, captures) are consumed there on the next frame.
 *
 * Viewer that renders surfaces, markers and lines of a volume in an OpenGL canvas.
 *
 * Surface viewer window.
 *
 * Display surface
 *
 * Renders surfaces, ROI shapes and marker lines with OpenGL, clipping them by axial, coronal,
 * sagittal or oblique planes, and keeps them in step with the slice viewer.
 *
 * Surface rendering window paired with one SliceViewer. Every scriptable option setter first
 * records itself through the slice viewer and then applies the change, so a replayed script goes
 * through the same path as a menu click.
 */
public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, OverlayListener, OverlayManagerListener, Recordable, StickyWindow, SurfaceController, SurfaceIOListener, SurfaceManager, SurfaceScalarsBuilderListener, SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager {
	// whether or not the OpenGL warning has been shown
	private static boolean alreadyWarnedAboutUsingBetterGraphics;

	/**
	 * Formatter for the three values that getPointString joins into "(x, y, z)". It is static, so
	 * every viewer shares it.
	 */
	private static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
	// progressbar listener
	private static ProgressBarListener progressBarListener;
	/**
	 * Application-wide shader preference. The constructor copies it into canUseShaders once, so
	 * setUseShaders affects only viewers created afterwards. initShaders can still turn shaders
	 * off for a viewer whose shader program fails to build.
	 */
	private static boolean useShadersStatic;
	
	/**
	 * Converts the 0–255 style color to the 0–1 floats Color3f expects, so a channel of 255
	 * becomes 1.0 and 51 becomes 0.2.
	 *
	 * Converts the 0 to 255 crosshair color to OpenGL's 0 to 1 range, for example 255 becomes 1.0
	 * and 128 about 0.502.
	 *
	 * Channels scaled from 0–255 to 0–1; 255 gives 1.0 and 128 gives about 0.502.
	 */
	public static final Color3f CROSSHAIR_COLOR = new Color3f(MangoStyle.COLOR_CROSSHAIRS_BLUE.getRed()/255F, MangoStyle.COLOR_CROSSHAIRS_BLUE.getGreen()/255F, MangoStyle.COLOR_CROSSHAIRS_BLUE.getBlue()/255F);
	public static final String TEXT_OFFSCREEN = "Offscreen";
	/**
	 * checkCompatibility treats a system as able to run shaders only when GL_VERSION parses to at
	 * least BETTER_GRAPHICS_VERSION_MIN and the shading language version to at least this value.
	 * Both are compared with isGreaterThanOrEqualTo after getVersion has trimmed the strings.
	 */
	public static final Version BETTER_GRAPHICS_SHADER_VERSION_MIN = new Version("1.0");
	public static final Version BETTER_GRAPHICS_VERSION_MIN = new Version("2.1");
	/**
	 * Minimum GL version for vertex buffer objects. checkCompatibility sets canUseVBO from it, and
	 * renderSurface then binds buffer ids instead of passing client-side FloatBuffers.
	 */
	public static final Version VBO_VERSION_MIN = new Version("1.4");

	public static final double ORIENTATION_OFFSET = 1.100;
	/**
	 * Grey level of the frame lines that renderActivePlanes draws around each translucent plane
	 * quad. The same value is used for red, green and blue.
	 */
	public static final float ACTIVE_PLANE_COLOR = 0.85f;
	/**
	 * Width in pixels for ordinary lines: crosshairs, plane frames, marker lines and ruler ticks.
	 * renderMarkerLine widens measuring lines to 4.
	 */
	public static final float DEFAULT_LINE_THICKNESS = 2;
	public static final float DEFAULT_TRANSPARENCY = 0.25f;
	public static final float ORIENTATION_SCALE_FACTOR = 0.200f;
	
	/**
	 * startAnimation asks the FPSAnimator for 60 frames a second and has its frame-rate figure
	 * refreshed every 5 frames. display reads that figure through getLastFPS when it logs.
	 */
	public static final int DEFAULT_ANIMATION_FPS = 60;
	public static final int DEFAULT_ANIMATION_FPS_UPDATE = 5;
	public static final int FPS_OUTPUT_CHANGE_DEFAULT = 5;
	/**
	 * Number of uniform slots. init allocates the uniforms array with the literal 8, and
	 * initShaders fills slots 0 to 7 in the order of the index constants below.
	 */
	public static final int UNIFORMS_NUM = 8;

	/**
	 * Indices into the uniform location array. Slots 0 to 2 hold the axial, coronal and sagittal
	 * plane vectors, and 3 to 5 the matching on or off integers. Slot 6 is the transparency flag
	 * and slot 7 the base surface flag, in the same order initShaders looks them up and
	 * updateShaders sets them.
	 */
	public static final int UNIFORM_AXIAL_CLIP_PLANE_INDEX = 0;
	public static final int UNIFORM_AXIAL_CLIP_PLANE_USE_INDEX = 3;
	public static final int UNIFORM_BASE_SURFACE_USE_INDEX = 7;
	public static final int UNIFORM_CORONAL_CLIP_PLANE_INDEX = 1;
	public static final int UNIFORM_CORONAL_CLIP_PLANE_USE_INDEX = 4;
	public static final int UNIFORM_SAGITTAL_CLIP_PLANE_INDEX = 2;
	public static final int UNIFORM_SAGITTAL_CLIP_PLANE_USE_INDEX = 5;
	public static final int UNIFORM_TRANSPARENT_USE_INDEX = 6;
	
	/**
	 * Delay in milliseconds before startSyncOverlays runs its task. Each new request cancels the
	 * pending timer, so a burst of requests within 750 ms leads to a single sync.
	 */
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
	 * Only viewers constructed after this call pick up the new value, because each constructor
	 * copies it once.
	 */
	public static void setUseShaders(boolean useShaders) {
		SurfaceViewer.useShadersStatic = useShaders;
	}

	/**
	 * Returns true when the queried status of a shader object is non-zero. On failure it reads the
	 * info log length first, receives the log into a direct buffer of exactly that size, and logs
	 * the text after the label before returning false. initShaders calls it with GL_COMPILE_STATUS
	 * for each shader.
	 */
	private static boolean checkShaderOperation(GL2 gl, int shaderObj, int status, String label) {
		int statusShader[] = new int[1];
		gl.glGetShaderiv(shaderObj, status, IntBuffer.wrap(statusShader));

		if (statusShader[0] == 0) { //operation failed
			int[] infoLogLenght = new int[1];
			gl.glGetShaderiv(shaderObj, GL2.GL_INFO_LOG_LENGTH, IntBuffer.wrap(infoLogLenght));

			// A log length of 0 gives an empty buffer and an empty message. The same int array is
			// reused to receive the number of characters written.
			ByteBuffer infoLog = Buffers.newDirectByteBuffer(infoLogLenght[0]);
			gl.glGetShaderInfoLog(shaderObj, infoLog.limit(), IntBuffer.wrap(infoLogLenght), infoLog);

			byte[] infoBytes = new byte[infoLogLenght[0]];
			infoLog.get(infoBytes);
			// The bytes are decoded with the platform default charset. The terminating null
			// character that GL counts in GL_INFO_LOG_LENGTH stays at the end of the string.
			String out = new String(infoBytes);

			AppLogger.warn(label + ": " + out);

			return false;
		}
		else
			return true;
	}

	/**
	 * Same check as checkShaderOperation, but for a program object. initShaders uses it for
	 * GL_LINK_STATUS and GL_VALIDATE_STATUS.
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
	 * Copies src into the top-left corner of dst one row at a time. Both images must be backed by
	 * int arrays, and dst must be at least as wide and as tall as src. For a 181-wide src and a
	 * 256-wide dst, row y is read from index y*181 and written from index y*256; the rest of dst
	 * keeps its old pixels.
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
	 * Reads the whole stream as text one line at a time and ends every line with '\n', the last
	 * one included. A null stream, which getResourceAsStream returns for a missing resource,
	 * becomes an IOException that initShaders catches. Closing the Scanner also closes the stream.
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
	// store a copy so not re-calculated every time
	private final double[] activePlaneVertsAxial;
	/**
	 * Four corners of the slice quad, stored as x, y, z triples.
	 *
	 * Four corners, x, y and z each, 12 values.
	 */
	private final double[] activePlaneVertsAxialTexture;
	/**
	 * The coronal and sagittal arrays use the axial layout. The plain arrays are the translucent
	 * plane quads that renderActivePlanes draws and pick tests against; the Texture arrays are the
	 * quads that carry the slice images. updateActivePlanes rewrites all six, and the
	 * setTexturePlane methods can overwrite the Texture ones.
	 */
	private final double[] activePlaneVertsCoronal;
	private final double[] activePlaneVertsCoronalTexture;
	private final double[] activePlaneVertsSagittal;
	private final double[] activePlaneVertsSagittalTexture;
	/**
	 * Plane equations (a, b, c, d) for the surface cut planes, rebuilt by updateModelClips from
	 * the current slice and the picked octant. The fixed-function path passes them to glClipPlane.
	 * The shader path sends them after updateModelClipTransforms has applied the inverse image
	 * transform.
	 */
	private final double[] axialModClip;
	/**
	 * Plane equations that clip each slice texture against the other two in drawAxialTexture and
	 * its siblings. They keep double precision and choose their sign per octant bit independently
	 * of the surface planes.
	 */
	private final double[] axialTextureModClip;
	/**
	 * Oblique replacements for the texture clip planes, written by updateObliqueCutPlane. The
	 * draw*Texture methods choose them when the matching isOblique* test is true.
	 */
	private final double[] axialTextureModClipOblique;
	private final double[] coronalModClip;
	private final double[] coronalTextureModClip;
	private final double[] coronalTextureModClipOblique;
	/**
	 * Two end points, x, y and z each, of the crosshair line that runs along z; the Y and X arrays
	 * below run along y and x. updateActivePlanes fills all three.
	 */
	private final double[] crosshairLineVertsX;
	private final double[] crosshairLineVertsY;
	private final double[] crosshairLineVertsZ;
	/**
	 * The oblique plane equation as given to updateObliqueCutPlane. While the oblique cut plane is
	 * on, it takes the place of the axial, coronal or sagittal plane of the same direction.
	 */
	private final double[] obliqueModClip;
	private final double[] sagittalModClip;
	private final double[] sagittalTextureModClip;
	private final double[] sagittalTextureModClipOblique;
	/**
	 * Used by renderMarker, which draws each marker as a GLUT solid sphere.
	 */
	private final GLUT glut;
	// contains set of ROIShapes to represent the current saved shape.
	/**
	 * Indexed by ROI colour index.
	 *
	 * Indexed by ROI color. A null entry means that color has no built shape.
	 */
	private final ROI[] roiShapes;
	// contains options used globally by the viewer
	private final SurfacePreferences preferences;

	/**
	 * Markers and marker lines keyed by their number. TreeMap iterates in ascending key order, so
	 * drawing, saving and renumbering follow the numbers handed out by pointCounter and
	 * lineCounter.
	 */
	private final TreeMap<Integer, Marker> allMarkers;
	private final TreeMap<Integer, MarkerLine> allMarkerLines;

	// shapes added by user such as surfaces or segmentations
	private final Vector<CompositeSurface> surfaces;
	/**
	 * Plugins drawn at the end of display. addToDisplay and removeFromDisplay only set pluginToAdd
	 * or pluginToRemove, and display applies the change before it iterates this list.
	 */
	private final Vector<SurfacePlugin> plugins;
	// volume data, source of everything
	private final VolumeData volData;
	//INSTANCE MEMBERS
	private final Map<String, ScriptablePlugin> scriptablePlugins = new HashMap<String, ScriptablePlugin>();
	
	/**
	 * Last frame read back by display for video capture. display writes it and captureVideo reads
	 * it, both while holding this viewer's lock.
	 */
	private BufferedImage currentVideoFrame;
	/**
	 * Result of the last captureImage request, written by display while the capture flag is set.
	 */
	private BufferedImage screenCapture;
	/**
	 * Power-of-two images that hold the slice views. makeTextureImages sizes them and hands them
	 * to the slice viewer, and updateTextures copies fresh slice images into them.
	 */
	private BufferedImage textureImageAxial;
	private BufferedImage textureImageCoronal;
	private BufferedImage textureImageSagittal;
	private CineSurface cine;
	// most recently added shape
	private CompositeSurface addedShape;
	// the original surface that was built or loaded
	private CompositeSurface baseSurface;
	/**
	 * Surface waiting to be removed. display takes it out of surfaces, frees its GL data while the
	 * context is current, and resets this field to null.
	 */
	private CompositeSurface clearedShape;
	// the initial surface saved for the reset call
	private CompositeSurface resetBaseSurface;
	/**
	 * Non-null exactly while an animation runs; isAnimating tests this field.
	 */
	private FPSAnimator animator;
	// canvas the surface is drawn on
	private GLCanvas canvas;
	private GLCapabilities caps;
	private GLU glu;
	//markers
	private Marker grabbedMarker;
	/**
	 * Holds a TextRenderer created in init. Every use casts it back to TextRenderer.
	 */
	private Object textRenderer;
	//objects
	private Point mouse;
	// slice viewer this surface viewer belongs to
	private SliceViewer viewer;
	/**
	 * When a capture is requested for one surface, only this surface passes the draw filter in
	 * display. Null means every surface is drawn.
	 */
	private Surface captureImageSurface;
	/**
	 * Builder of the surface under construction. isBuilding asks it for its state, and
	 * clearFactory releases it once a build finishes or a shape is added.
	 */
	private SurfaceFactory factory;
	// frame
	private SurfaceFrame frame;
	// dialogs
	private SurfaceInfoDialog surfaceInfo;
	// reference to oblique plane dialog if it exists
	private SurfaceObliquePlaneDialog obliquePlaneDialog;
	/**
	 * Plugin changes requested between frames. display applies them and clears both fields.
	 */
	private SurfacePlugin pluginToAdd;
	private SurfacePlugin pluginToRemove;
	// small class to record current position
	private SurfacePosition position;
	/**
	 * GL textures for the three slices. Each is created on the first draw after its image becomes
	 * dirty and updated in place after that.
	 */
	private Texture axialTexture;
	private Texture coronalTexture;
	private Texture sagittalTexture;
	// timers
	private Timer syncOverlaysTimer;
	/**
	 * This timer retries ROI updates that found a build already running, videoCaptureTimer ticks
	 * frame captures, and warningTimer shows the OpenGL notice. The timer declared above delays
	 * overlay colour syncs.
	 */
	private Timer upateROIShapeTimer;
	private Timer videoCaptureTimer;
	private Timer warningTimer;
	// clip planes
	private Vector4d axialModClipTransformed;
	/**
	 * These transformed planes, together with the axial one above, are the cut planes after the
	 * inverse image transform. updateModelClipTransforms builds them and updateShaders sends them
	 * as uniforms; they stay null until the first call.
	 */
	private Vector4d coronalModClipTransformed;
	private Vector4d sagittalModClipTransformed;
	/**
	 * Frames gathered since startVideoCapture. endVideoCapture hands back this same vector.
	 */
	private Vector<BufferedImage> videoFrames;
	/**
	 * Queue of surfaces read from a file. While it is non-null, display posts loadNext once per
	 * frame, and each loadNext moves one surface into addShape.
	 */
	private Vector<CompositeSurface> surfacesToLoad;
	/**
	 * Points and lines read along with a surface file. display loads them only after
	 * surfacesToLoad is empty.
	 */
	private Vector<Shape> loadingShapeData;
	private VideoCaptureListener videoCaptureListener;

	/**
	 * Set when the ruler or angle tool is switched on. display keeps trying to place the tool's
	 * end points on a drawn surface, and clears the flag once they are placed or after the
	 * fallback attempt late in the frame.
	 */
	private boolean findRulerLocation;
	private boolean findRulerLocationAngle;
	/**
	 * Per-viewer copy of the shader preference. initShaders clears it when any compile, link or
	 * validate step fails.
	 */
	private boolean canUseShaders;
	private boolean canUseVBO;
	/**
	 * Set when the first text draw throws. renderText then skips text for the rest of this
	 * viewer's life.
	 */
	private boolean cannotRenderText;
	/**
	 * Capture handshake: captureImage sets it and waits, and display reads the pixels and clears
	 * it.
	 */
	private boolean captureImage;
	private boolean captureImageShowLinesAndPoints;
	/**
	 * Request to drop every shape except the base surface on the next frame.
	 */
	private boolean clearAllShapes;
	//state
	// set once initialization has finished
	private boolean inited;
	/**
	 * markerMode means the last press had Shift held or the slice viewer was in point mode, so a
	 * double click adds a marker. measureMode means a ruler, angle or point marker was grabbed, so
	 * drags move that marker instead of rotating the view.
	 */
	private boolean markerMode;
	private boolean measureMode;
	/**
	 * Set on a double click, or on a press in point mode with nothing grabbed. pick acts on it
	 * once and clears it, and mouseReleased clears it as well.
	 */
	private boolean mouseDoubleClicked;
	/**
	 * Which OpenGL notice showWarning should show. checkCompatibility sets these flags and
	 * showWarning clears them.
	 */
	private boolean needsShowCapableWarning;
	private boolean needsShowError;
	// pending OpenGL warnings
	private boolean needsShowIncapableWarning;
	/**
	 * Asks display to schedule an overlay colour sync after the base surface has been replaced.
	 */
	private boolean needsSyncColors;
	/**
	 * Asks display to read the next frame back into currentVideoFrame.
	 */
	private boolean needsVideoCapture;
	/**
	 * Set by transformPoints after it edits the base surface's point buffers, so that display
	 * uploads them again.
	 */
	private boolean rebindPoints;
	/**
	 * Guard that makes doSyncOverlays return at once if it is entered again while it is running.
	 */
	private boolean syncingOverlays;
	/**
	 * Set by updateTextures. The draw*Texture methods upload their images while it is set, and
	 * display clears it at the end of the frame.
	 */
	private boolean texturesDirty;
	private boolean triedRenderText;
	// set while an ROI shape update is running, so two jobs don't run at the same time
	private boolean updatingROIShape;
	/**
	 * Set through setAnimating while a video animation plays. The mouse handlers return early so
	 * user input does not move the view.
	 */
	private boolean videoAnimating;
	private boolean zoomMode;
	/**
	 * Set by mouseDragged and cleared on each press, so mouseReleased can tell a click from a
	 * drag.
	 */
	private boolean mouseDragged;

	/**
	 * Mean of the three voxel sizes. pick uses it as the tolerance when it decides which side of a
	 * cut plane a picked point lies on.
	 */
	private double averageSize;
	/**
	 * The amount of zoom for the window.
	 */
	private double scaleFactor;
	/**
	 * Half the volume extent along each axis in physical units, and the voxel sizes, both from
	 * updateDimensionContingentInfo. The scene is centred on the origin, so index i along x sits
	 * at i * xSize - xHalf.
	 */
	private double xHalf;
	private double xSize;
	private double yHalf;
	private double ySize;
	private double zHalf;
	private double zSize;
	/**
	 * Texture coordinates (u, v) for the four corners of each slice quad, eight values in all, set
	 * by makeTextureImages.
	 */
	private double[] axialTextureCoors;
	private double[] coronalTextureCoors;
	private double[] sagittalTextureCoors;
	/**
	 * Float.MIN_VALUE marks "not set", so getThreshold falls back to the screen minimum. It is the
	 * smallest positive float, not the most negative, so a real threshold of exactly that value
	 * would also read as unset.
	 *
	 * Float.MIN_VALUE is the smallest positive float, so the starting threshold is just above
	 * zero, not negative.
	 */
	private float cutPlaneThreshold = Float.MIN_VALUE; //show all
	/**
	 * Frame rate seen on the previous animated frame, used to decide when to log a change.
	 */
	private int lastFps;
	/**
	 * Next number to give a marker line; pointCounter does the same for markers. Both start at 1
	 * and are reset by the remove-all and update-all methods.
	 */
	private int lineCounter = 1;
	/**
	 * Main slice direction of the slice viewer: 0 axial, 1 coronal or 2 sagittal.
	 * renderActivePlanes uses it when only the main plane is shown.
	 */
	private int mainDirection;
	private int pointCounter = 1;
	/**
	 * Shader program id from initShaders. It is 0 when shaders are off or setup failed, and clear
	 * resets it to 0.
	 */
	private int shaderProgram;
	/**
	 * Power-of-two texture sizes chosen by makeTextureImages.
	 */
	private int textureXdim;
	private int textureYdim;
	private int textureZdim;
	// video capture
	private int videoCaptureFps;
	/**
	 * Volume dimensions in voxels and the current slice index along each axis.
	 */
	private int xDim;
	private int xSlice;
	private int yDim;
	private int ySlice;
	private int zDim;
	private int zSlice;
	/**
	 * Uniform locations found by initShaders, in the slot order of the UNIFORM_* constants.
	 */
	private int[] uniforms;
	/**
	 * Bit set of ROI colours with pending changes; bit n stands for colour index n.
	 */
	private long needROIUpdateMask;
	/**
	 * Ruler and angle tools, created in init. The mouse handlers read them, so init must have run
	 * before mouse input arrives.
	 */
	private RulerTool ruler;

	private AngleTool rulerAngle;
	
	/**
	 * Sets up the GL capabilities and the canvas but draws nothing yet. JOGL calls init once the
	 * canvas gets a context, and finishedBuild creates the window once the first surface arrives.
	 */
	public SurfaceViewer(SliceViewer viewer) {
		this.viewer = viewer;
		this.volData = new VolumeData(viewer);
		
		// The viewer joins the application's surface syncer here; init later calls syncThis when
		// syncing is on.
		Mango.getInstance().getSurfaceSyncer().addViewer(this);

		this.canUseShaders = isUseShaders();

		// The profile falls back in three steps: the default profile, then the highest
		// fixed-function profile, then GL2 itself. Failures are only logged, so whichever step
		// succeeds last decides the profile.
		GLProfile glp = null;
		try {
			glp = GLProfile.getDefault();
		} catch(Exception ex) {
			AppLogger.warn(ex);
		}

		if (glp == null) {
			try {
				glp = GLProfile.getMaxFixedFunc(true);
			} catch(Exception ex) {
				AppLogger.warn(ex);
			}
		}

		// init and display call getGL2, so any profile that is not GL2 is replaced by GL2.
		if (glp == null || !glp.isGL2()) {
			glp = GLProfile.get(GLProfile.GL2);
		}

		caps = new GLCapabilities(glp);
		// Depth and stencil bits have to be requested before the canvas is created from these
		// capabilities.
		setCapabilities(caps);

		canvas = new GLCanvas(caps);

		// Requests a pixel scale of 1.0 on both axes, so the drawable is not enlarged on
		// high-density screens and read-back images match the canvas size.
		canvas.setSurfaceScale(new float[] {1.0f, 1.0f});

		glu = new GLU();
		glut = new GLUT();

		// SurfacePosition holds the view rotation, zoom and pick state, and converts between scene
		// points and volume coordinates for the rest of the class.
		position = new SurfacePosition(viewer, glu);
		preferences = new SurfacePreferences(viewer.getMango());

		// Fixed-size arrays that updateActivePlanes and updateModelClips overwrite in place.
		// makeTextureImages later replaces the three texture coordinate arrays with new ones.
		crosshairLineVertsZ = new double[6];
		crosshairLineVertsY = new double[6];
		crosshairLineVertsX = new double[6];
		activePlaneVertsAxial = new double[12];
		activePlaneVertsCoronal = new double[12];
		activePlaneVertsSagittal = new double[12];
		axialTextureCoors = new double[8];
		coronalTextureCoors = new double[8];
		sagittalTextureCoors = new double[8];
		activePlaneVertsAxialTexture = new double[12];
		activePlaneVertsCoronalTexture = new double[12];
		activePlaneVertsSagittalTexture = new double[12];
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

		// The viewer is the canvas's GL, mouse, wheel and drop listener. The DropTarget attaches
		// itself to the canvas, so no reference to it is kept.
		canvas.addGLEventListener(this);
		canvas.addMouseMotionListener(this);
		canvas.addMouseListener(this);
		canvas.addMouseWheelListener(this);
		new DropTarget(canvas, DnDConstants.ACTION_COPY, this, true);

		viewer.getOverlayManager().addListener(this); //listen for overlay changes in the slice viewer

		// One slot per ROI colour, 64 in all, the same range that getColorIndex searches.
		roiShapes = new ROI[64];

		// The first viewer's toolbox becomes the progress listener that all viewers share.
		createProgressListener();
	}
	
	/**
	 * Adds a marker at the POI's voxel position, linked back to the POI and not flagged as lying
	 * on a surface. Numbering works as in addMarker(Point3d, ...).
	 */
	public Marker addMarker(POI poi) {
		return addMarker(new Coordinate(poi.getX(), poi.getY(), poi.getZ()), poi.getColor(), poi, false);
	}

	/**
	 * Turns the LOI's 2D points on its slice into segment pairs, stores them as a synced marker
	 * line, and repaints.
	 */
	public void addMarkerLine(LOIShape loi) {
		addMarkerLine(createPointsForMarkerLine(loi, loi.getSliceNum(), loi.getSliceDirection()), loi.getColor(), loi);
		updateSurface();
	}

	/**
	 * Numbers the line with lineCounter. If allMarkerLines already holds a line equal to it by
	 * MarkerLine.equals, the new line is not stored and the counter does not move, but the line is
	 * still returned with its sync object set.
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
	 * Mirrors a surface line as a slice viewer line. Every point must lie inside the volume, and
	 * only the first two points define the slice line.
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

		// findLinePlane picks the plane from the indices the two ends share. If they share none,
		// no slice viewer line is made and the marker line stays unsynced.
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
	 * Queues a surface for display: the next frame binds it to GL and adds it to surfaces. The
	 * search distance is reset to this viewer's default, vertex colours are refreshed, and overlay
	 * scalars are rebuilt when the material shows overlay colours.
	 */
	public void addShape(CompositeSurface surface) {
		clearFactory();

		// If bindData fails on that frame, the surface stays pending and display tries again on
		// the next one. A second addShape before then replaces it.
		addedShape = surface;

		surface.getMaterial().setDistance(SurfaceScalarsBuilder.getDistanceDefault(this));
		surface.getMaterial().setDistanceDefault(SurfaceScalarsBuilder.getDistanceDefault(this));

		if (surface.hasColors()) {
			surface.updateColors(viewer);
		}

		if (surface.getMaterial().isShowOverlayColors()) {
			syncOverlays(surface);
		}

		viewer.updateSurface();
	}

	/**
	 * The plugin joins the list at the next frame, inside display.
	 */
	public void addToDisplay(SurfacePlugin plugin) {
		pluginToAdd = plugin;
		updateSurface();
	}

	/**
	 * The factory is kept so that isBuilding and clearFactory can reach it.
	 */
	public Surface buildSurface(SurfaceBuildParameters params, boolean sameThread) {
		factory = new SurfaceFactory(params, viewer.getBaseVolume());
		factory.setSameThread(sameThread);

		return factory.createSurface(this);
	}

	@Override
	public void calculationFinished(final SurfaceStatistic ss, boolean sync) {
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
	 * Requests a capture, then polls every 100 ms and repaints each time until display has read
	 * the pixels and cleared captureImage. Interrupts are logged and the wait continues. With
	 * surface non-null only that surface is drawn into the image, and showLinesAndPoints false
	 * leaves markers and lines out.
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
	 * Reads the drawable's current framebuffer without alpha; true asks for AWT's top-to-bottom
	 * row order.
	 */
	public BufferedImage captureVideoFrame(GLAutoDrawable drawable) {
		//copies the OpenGL framebuffer content into an AWT BufferedImage
		return new AWTGLReadBufferUtil(drawable.getGLProfile(), false).readPixelsToBufferedImage(drawable.getGL(), true);
	}

    
    /**
     * With isWorld set, volData first converts the coordinate from world to index form, and the
     * result is then mapped to a scene point.
     */
    public Point3d convertViewerCoordinateToSurfacePoint(Coordinate coor, boolean isWorld)
    {
        if(isWorld)
            volData.convertWorldToIndexCoordinate(coor);
        
        return position.convertCoordinateToPoint(coor);
    }
    
    /**
     * Builds an offscreen drawable the size of the canvas under the same capability rules. It is
     * drawn once and its context made current, so the caller can issue GL calls on the returning
     * thread; the caller owns the drawable.
     */
    public GLAutoDrawable createOffscreenDrawable()
    {
        GLProfile glp = GLProfile.getDefault();
        
        if(!glp.isGL2())
            glp = GLProfile.get(GLProfile.GL2);
        
        GLCapabilities caps = new GLCapabilities(glp);

        setCapabilities(caps);

        GLDrawableFactory drawableFactory = GLDrawableFactory.getFactory(glp);       
        GLAutoDrawable offscreenDrawable = drawableFactory.createOffscreenAutoDrawable(drawableFactory.getDefaultDevice(), caps, new DefaultGLCapabilitiesChooser(), canvas.getWidth(), canvas.getHeight());
          
        offscreenDrawable.display();
        offscreenDrawable.getContext().makeCurrent();
        
        return offscreenDrawable;
    }

    /**
     * Removes the first marker line synced to this LOI. Passing false tells removeMarkerLine not
     * to remove the LOI from the slice viewer again.
     */
    public void deleteROILine(LOIShape loi)
    {
        for(Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator(); markerIt.hasNext();)
        {
            MarkerLine ml = markerIt.next();
            LOIShape syncedLOI = ml.getSyncObject();
            
            if(loi.equals(syncedLOI))
            {
                removeMarkerLine(ml.getNumber(), false);
                break;
            }
        }
        
        updateSurface();
    }
    
    /**
     * Removes the first marker synced to this POI without touching the slice viewer's point.
     * removeMarker also drops every line that passes through the marker's point.
     */
    public void deleteROIPoint(POI poi)
    {
        for(Iterator<Marker> markerIt = allMarkers.values().iterator(); markerIt.hasNext();)
        {
            Marker marker = markerIt.next();
            POI syncedPOI = marker.getSyncObject();
            
            if(poi.equals(syncedPOI))
            {
                removeMarker(marker.getNumber(), false);
                break;
            }
        }
        
        updateSurface();
    }
    
    public void deleteShaders(GL2 gl, int shaderprogram)
    {
        gl.glDeleteProgram(shaderprogram);
    }

    @Override
    public void display(GLAutoDrawable drawable)
    {
        display(drawable, false, uniforms, shaderProgram);
    }

    /**
     * Draws one frame on the GL thread. Pending changes are applied first, then the scene is drawn
     * in passes: opaque surfaces, markers and lines, measurement tools, crosshairs, the dynamic
     * ROI, translucent surfaces from last to first, the ROI outline, active planes and orientation
     * letters. Captures read the frame before plugins draw on top of it.
     */
    public void display(GLAutoDrawable drawable, boolean animation, int[] shaderUniforms, int shaderprogram)
    {
        GL2 gl = drawable.getGL().getGL2();
        
        // Each animated frame turns the view one step about the x axis.
        if(isAnimating())
            position.rotateX();
        
        //Load the stored shapes
        if(addedShape != null)
            if(addedShape.bindData(gl, canUseVBO))
            {
                // Reached only when bindData succeeded; otherwise addedShape stays pending for the
                // next frame.
                surfaces.add(addedShape);
                addedShape = null;
            }
        
        // The removal happens here because GL resources can be released only while the context is
        // current.
        if(clearedShape != null)
        {
            surfaces.remove(clearedShape);           
            clearedShape.clear(gl, this, canUseVBO);
            clearedShape = null;
        }
        
        // transformPoints changed the base surface's point data on the CPU; this uploads it again.
        if(rebindPoints)
        {
            rebindPoints = false;
            baseSurface.rebindPoints(gl);
        }
        
        if(clearAllShapes)
        {
            // Surfaces are collected first and removed afterwards, since the vector is being
            // walked. The base surface is kept.
            Vector<CompositeSurface> surfacesToRemove = new Vector<CompositeSurface>();
            
            for(int ctr = 0; ctr < surfaces.size(); ctr++)
            {
                CompositeSurface surface = surfaces.get(ctr);
                
                if(!surface.isBaseSurface())
                {
                    surface.clear(gl, this, canUseVBO);                
                    surfacesToRemove.add(surface);
                }
            }
            
            surfaces.removeAll(surfacesToRemove);
            clearAllShapes = false;
        }
        
        // Swaps in the surface from a later build. The old base is freed and the new one bound and
        // put at index 0, so it is first in the opaque pass and last in the back-to-front
        // translucent pass.
        if(resetBaseSurface != null)
        {
            baseSurface.clear(gl, this, canUseVBO);                
            surfaces.remove(baseSurface);
            
            baseSurface = resetBaseSurface;
            baseSurface.bindData(gl, canUseVBO);
            surfaces.insertElementAt(baseSurface, 0);
            
            resetBaseSurface = null;         
            // Overlay colours for the new base are scheduled at the end of this frame.
            needsSyncColors = true;
        }
        
        // Per-frame state: depth test on, default line width, background colour, and all three
        // buffers cleared, including the stencil buffer that renderSurfaceAndSlices uses.
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glLineWidth(DEFAULT_LINE_THICKNESS); //default line width 
        gl.glClearColor(background.getRed(), background.getGreen(), background.getBlue(), 1.0f);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
        // Perspective with a 45 degree field of view and a fixed aspect of 1.0; the aspect does
        // not follow the canvas shape, and reshape does nothing. The near plane scales with the
        // volume: a longest side of 256 gives scaleFactor 1 and a near plane at 10. The eye sits
        // on the z axis at the current zoom distance.
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        glu.gluPerspective(45.0, 1.0, 10 * scaleFactor, 100000.0);
        glu.gluLookAt(0.0f, 0.0f, position.getZoom(), 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glEnable(GL2.GL_LIGHTING);
        // Lighting comes from the base surface, so baseSurface must be set before the first frame
        // is drawn.
        baseSurface.getLighting().apply(gl);
        
        // Applies the view rotation and zoom at scaleFactor. renderSurface applies it again after
        // each surface to undo that surface's own transforms.
        position.apply(gl, scaleFactor);
        
        //Update the position info
        if(preferences.isShowPosition())
        {
            // The six values are passed in order to the window's position panel.
            double decomp[] = position.decomposeModelTransform();
            frame.updatePositionInfo(decomp[0], decomp[1], decomp[2], decomp[3], decomp[4], decomp[5]);
        }
        
        
        //Draw each surface
        for(Iterator<CompositeSurface> it = surfaces.iterator(); it.hasNext();)
        {
            CompositeSurface surface = it.next();
            
            // Draw filter. With no capture, or a capture of the whole scene, every surface passes;
            // a capture of one surface lets only that one through. For example, captureImage(S,
            // false) draws S alone.
            if((!captureImage || captureImageSurface == surface) || (captureImageSurface == null))
                if(surface.getMaterial().isOpaque())
                {
                    // With a cut plane on, the opaque base surface is drawn together with the
                    // slice textures. The shader path is used when shaders apply and the surface
                    // is visible, and the clip-plane path otherwise.
                    if(surface.isBaseSurface())
                    {
                        if(preferences.isUsingCutPlane())
                        {
                            // Polygon style 0 lets renderSurfaceAndSlices draw the surface inside
                            // its stencil pass. Other styles draw the slices first with the
                            // surface left out, add a second pass for style 2, and then draw the
                            // surface on its own.
                            if(surface.getMaterial().getPolygonStyle() != 0)
                            {
                                if(isUsingShaders() && baseSurface.isVisible())
                                {
                                    renderSurfaceAndSlices(gl, false, false, preferences.isUsingAxialCutPlane(), preferences.isUsingCoronalCutPlane(), preferences.isUsingSagittalCutPlane(), shaderUniforms, shaderprogram);
                                
                                    if(surface.getMaterial().getPolygonStyle() == 2)
                                        renderSurfaceAndSlices(gl, false, true, preferences.isUsingAxialCutPlane(), preferences.isUsingCoronalCutPlane(), preferences.isUsingSagittalCutPlane(), shaderUniforms, shaderprogram);
                                    
                                    renderSurface(surface, gl, false, false, shaderUniforms, shaderprogram);
                                }
                                else
                                    renderSurfaceAndSlicesOld(gl, false, preferences.isUsingAxialCutPlane(), preferences.isUsingCoronalCutPlane(), preferences.isUsingSagittalCutPlane(), shaderUniforms, shaderprogram);
                            }
                            else
                            {
                                if(isUsingShaders() && baseSurface.isVisible())
                                    renderSurfaceAndSlices(gl, true, false, preferences.isUsingAxialCutPlane(), preferences.isUsingCoronalCutPlane(), preferences.isUsingSagittalCutPlane(), shaderUniforms, shaderprogram);                    
                                else
                                    renderSurfaceAndSlicesOld(gl, false, preferences.isUsingAxialCutPlane(), preferences.isUsingCoronalCutPlane(), preferences.isUsingSagittalCutPlane(), shaderUniforms, shaderprogram);
                            }
                                                
                            // Picks against the base surface after the cut-plane drawing, in
                            // addition to any pick made inside renderSurface.
                            if(mouse != null)
                                position.pickPoint(gl, mouse, surface, measureMode);
                        }
                        else
                            renderSurface(surface, gl, false, false, shaderUniforms, shaderprogram);
                    }
                    else if(preferences.isShowShapes()) 
                        renderSurface(surface, gl, false, false, shaderUniforms, shaderprogram);
                }
        }
        
        //Draw the markers and marker lines
        gl.glEnable(GL.GL_BLEND);
        // Markers and lines are blended by their alpha and drawn unlit.
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDisable(GL2.GL_LIGHTING);
        
        // Skipped only during a capture that asked to leave lines and points out.
        if(!captureImage || captureImageShowLinesAndPoints)
        {
            for(Iterator<Marker> itMarkers = allMarkers.values().iterator(); itMarkers.hasNext();)
            {
                Marker marker = itMarkers.next();
                
                if(marker.isVisible())
                {
                    renderMarker(marker, gl, false, false);
                    
                    // The marker being dragged is not picked, so the pick under the cursor finds
                    // the surface it is being moved onto.
                    if(marker != grabbedMarker && mouse != null)
                        position.pickPoint(gl, mouse, marker, measureMode);
                }
            }
            
            for(Iterator<MarkerLine> itMarkerLines = allMarkerLines.values().iterator(); itMarkerLines.hasNext();)
            {
                MarkerLine markerLine = itMarkerLines.next();

                if(markerLine.isVisible())
                    renderMarkerLine(markerLine, gl, false);
            }
        }
        
        //Show ruler
        boolean hasTranslucentSurface = hasTranslucentSurface();

        // While a translucent surface is in the scene, ruler and angle ends stay pickable even
        // while a marker is grabbed.
        if(preferences.isShowRuler())
        {
            // findRulerStartLocation returns true once it has placed the ruler on what has been
            // drawn so far. Until then the flag stays set for the fallback after the translucent
            // pass.
            if(findRulerLocation)
                findRulerLocation = !position.findRulerStartLocation(gl, ruler);

            // The ruler line is drawn thick with ticks, and its ends as enlarged half-transparent
            // spheres.
            renderMarkerLine(ruler.getLine(), gl, true);

            renderMarker(ruler.getFirst(), gl, false, true);

            if(grabbedMarker == null || hasTranslucentSurface)
                if(mouse != null)
                    position.pickPoint(gl, mouse, ruler.getFirst(), measureMode);

            renderMarker(ruler.getSecond(), gl, false, true);

            if(grabbedMarker == null || hasTranslucentSurface)
                if(mouse != null)
                    position.pickPoint(gl, mouse, ruler.getSecond(), measureMode);
        }

        // The angle tool is drawn as two lines and three end markers, the third in the curve
        // colour. Its edited call refreshes the tool once its points are placed.
        if(preferences.isShowAngle())
        {
            if(findRulerLocationAngle)
            {
                findRulerLocationAngle = !position.findAngleStartLocation(gl, rulerAngle);

                rulerAngle.edited();
            }

            renderMarkerLine(rulerAngle.getFirstLine(), gl, true);

            renderMarkerLine(rulerAngle.getSecondLine(), gl, true);

            renderMarker(rulerAngle.getFirst(), gl, false, true);

            if(grabbedMarker == null || hasTranslucentSurface)
                if(mouse != null)
                    position.pickPoint(gl, mouse, rulerAngle.getFirst(), measureMode);

            renderMarker(rulerAngle.getSecond(), gl, false, true);

            if(grabbedMarker == null || hasTranslucentSurface)
                if(mouse != null)
                    position.pickPoint(gl, mouse, rulerAngle.getSecond(), measureMode);

            renderMarker(rulerAngle.getThird(), gl, true, true);

            if(grabbedMarker == null || hasTranslucentSurface)
                if(mouse != null)
                    position.pickPoint(gl, mouse, rulerAngle.getThird(), measureMode);
        }

        if(preferences.isShowRuler() || preferences.isShowAngle())
        {
            // A tool that is hidden reports 0 to the info panel.
            double rulerLength = preferences.isShowRuler() ? ruler.getLine().getDistance() : 0;
            double angle = preferences.isShowAngle() ? rulerAngle.getAngle() : 0;

            frame.updateMeasurementIInfo(rulerLength, angle);
        }

        // The grabbed marker is drawn once more on top, in the curve colour and 1.5 times larger.
        // The measuring size applies as well when it belongs to the ruler or the angle tool.
        if(grabbedMarker != null)
            renderMarker(grabbedMarker, gl, true, ruler.containsMarker(grabbedMarker) || rulerAngle.containsMarker(grabbedMarker));
                
        //Draw crosshairs
        if(preferences.isShowCrosshairs())
        {      
            // Three lines through the current voxel, one per axis, shifted by the small offsets
            // that updateActivePlanes sets.
            gl.glColor3f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z);
            gl.glLineWidth(DEFAULT_LINE_THICKNESS); //default line width 
            
            gl.glBegin(GL.GL_LINES);            
                gl.glVertex3d(crosshairLineVertsZ[0], crosshairLineVertsZ[1], crosshairLineVertsZ[2]);
                gl.glVertex3d(crosshairLineVertsZ[3], crosshairLineVertsZ[4], crosshairLineVertsZ[5]);
            gl.glEnd();
            
            gl.glBegin(GL.GL_LINES);
                gl.glVertex3d(crosshairLineVertsY[0], crosshairLineVertsY[1], crosshairLineVertsY[2]);
                gl.glVertex3d(crosshairLineVertsY[3], crosshairLineVertsY[4], crosshairLineVertsY[5]);
            gl.glEnd();
           
            gl.glBegin(GL.GL_LINES);            
                gl.glVertex3d(crosshairLineVertsX[0], crosshairLineVertsX[1], crosshairLineVertsX[2]);
                gl.glVertex3d(crosshairLineVertsX[3], crosshairLineVertsX[4], crosshairLineVertsX[5]);
            gl.glEnd();
        }
            
        gl.glDisable(GL.GL_BLEND);
        // Whether the slice viewer draws ROI edges. It decides whether the ROI is drawn
        // translucent here and whether the outline is drawn again after the translucent surfaces.
        boolean showEdge = viewer.isShowingROIEdge();
        
        //Draw the dynamic ROI      
        if(viewer.isShowingROI() && preferences.isShowDynamicROI())
            renderROIShape(gl, showEdge && !baseSurface.getMaterial().isTransparent(), true);
        
        // Lighting goes back on for the translucent surfaces after the unlit markers, lines,
        // crosshairs and ROI.
        gl.glEnable(GL2.GL_LIGHTING);
              
        //Draw each translucent surface after everything else has been drawn
        boolean renderedTranslucent = false;
        
        // Translucent pass, from the last surface to the first.
        for(int ctr = surfaces.size() - 1; ctr >=0; ctr--)
        {
            CompositeSurface surface = surfaces.get(ctr);
            
            // Same capture filter as the opaque pass.
            if((!captureImage || captureImageSurface == surface) || (captureImageSurface == null))
                if(surface.getMaterial().isTransparent())
                {
                    renderedTranslucent = true;
                    
                    if(surface.isBaseSurface())
                    {
                        if(preferences.isUsingCutPlane())
                        {
                            if(isUsingShaders())
                            {
                                // Shader path for a translucent base: the slices are clipped
                                // normally, then clipped again with the transparent test setting,
                                // then the surface itself is drawn.
                                renderSurfaceAndSlices(gl, false, false, preferences.isUsingAxialCutPlane(), preferences.isUsingCoronalCutPlane(), preferences.isUsingSagittalCutPlane(), shaderUniforms, shaderprogram);                    
                                
                                renderSurfaceAndSlices(gl, false, true, preferences.isUsingAxialCutPlane(), preferences.isUsingCoronalCutPlane(), preferences.isUsingSagittalCutPlane(), shaderUniforms, shaderprogram);                    
                                renderSurface(surface, gl, false, false, shaderUniforms, shaderprogram);
                            }
                            else
                                renderSurfaceAndSlicesOld(gl, true, preferences.isUsingAxialCutPlane(), preferences.isUsingCoronalCutPlane(), preferences.isUsingSagittalCutPlane(), shaderUniforms, shaderprogram);
                        }
                        else
                            renderSurface(surface, gl, false, false, shaderUniforms, shaderprogram);
                    }
                    else if(preferences.isShowShapes())
                        renderSurface(surface, gl, false, false, shaderUniforms, shaderprogram);
                }
        }
        
        //Find the ruler start locations if they were not found above
        if(findRulerLocation)
        {
            // Fallback for a tool whose ends were not placed during the opaque pass. It gets one
            // more try after the translucent surfaces, and the flag is cleared whatever the
            // result.
            findRulerLocation = false;
            position.findRulerStartLocation(gl, ruler);
        }
        
        if(findRulerLocationAngle)
        {
            findRulerLocationAngle = false;
            position.findAngleStartLocation(gl, rulerAngle);
            rulerAngle.edited();
        }

        //Draw the ROI shape outline
        gl.glDisable(GL2.GL_LIGHTING);
        // Clip planes 3 to 5 clip the slice textures. They are turned off so the ROI outline and
        // the planes drawn next are not clipped.
        gl.glDisable(GL.GL_BLEND);
        gl.glDisable(GL2.GL_CLIP_PLANE3);
        gl.glDisable(GL2.GL_CLIP_PLANE4);
        gl.glDisable(GL2.GL_CLIP_PLANE5);   
             
        // Drawn again after the translucent surfaces so the ROI edge stays visible through them;
        // the translucent flag follows the base surface's material.
        if(showEdge && renderedTranslucent && preferences.isShowDynamicROI())
            renderROIShape(gl, !baseSurface.getMaterial().isTransparent(), true);
       
        //Draw the active planes
        int showActivePlanes = preferences.getShowActivePlanes();
        
        // 0 shows no planes, 1 the main slice plane and 2 all three, as set by
        // setViewOptionShowMainSlicePlanes and setViewOptionShowAllSlicePlanes.
        if(showActivePlanes != 0)
            renderActivePlanes(gl, showActivePlanes);
            
        //Draw orientation text
        if(preferences.isShowOrientation())
        {
            gl.glDisableClientState(GLPointerFunc.GL_VERTEX_ARRAY);
            ((TextRenderer)textRenderer).begin3DRendering();

            renderText(gl, "S", xSlice * xSize - xHalf, ySlice * ySize - yHalf, 1.1 * -zHalf);
            renderText(gl, "I", xSlice * xSize - xHalf, ySlice * ySize - yHalf, 1.1 * zHalf);

            renderText(gl, "A", xSlice * xSize - xHalf, 1.1 * -yHalf, zSlice * zSize - zHalf);   
            renderText(gl, "P", xSlice * xSize - xHalf, 1.1 * yHalf, zSlice * zSize - zHalf);
            
            renderText(gl, "L", 1.1 * -xHalf, ySlice * ySize - yHalf, zSlice * zSize - zHalf);
            renderText(gl, "R", 1.1 * xHalf, ySlice * ySize - yHalf, zSlice * zSize - zHalf);

            ((TextRenderer)textRenderer).end3DRendering();     
        }
        
        //Log the fps when it changed by more than 5 since its last recording
        if(isAnimating())
        {
            // lastFps is updated on every animated frame, so a change is measured against the
            // previous frame, not against the last logged value. Frames that report 0 are not
            // logged.
            int fps = Math.round(drawable.getAnimator().getLastFPS());
            
            if(fps > 0)
            {
                int diff = Math.abs(fps - lastFps);

                if(diff > 5)
                    AppLogger.info("FPS = " + fps);
            }

            lastFps = fps;
        }
        
        // Depth test and polygon offset are turned off before read-back; the plugin block below
        // turns depth testing back on for itself.
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDisable(GL.GL_POLYGON_OFFSET_FILL); 

        //Capture the image if required, should be at, or near the end
        if(captureImage)
        {
            // Plugins are drawn after this point, so they do not appear in captured images.
            captureImage = false;
            screenCapture = new AWTGLReadBufferUtil(drawable.getGLProfile(), false).readPixelsToBufferedImage(gl, true);
            captureImageSurface = null;
        }
        
        //Capture the image for video if required, should be at, or near the end
        if(needsVideoCapture)
        {
            needsVideoCapture = false;
            
            synchronized(this)
            {
                // Guarded by this viewer's lock, which captureVideo also holds while it reads the
                // frame.
                currentVideoFrame = new AWTGLReadBufferUtil(drawable.getGLProfile(), false).readPixelsToBufferedImage(gl, true);
            }
        }
        
        //Load the next pending surface, otherwise the pending shape data
        if(surfacesToLoad != null)
            loadNext();
        else if(loadingShapeData != null)
            loadShapeData(); 
 
        //Reset singles
        texturesDirty = false;
        // The loading step above posts loadNext or loadShapeData at most once per frame, and shape
        // data waits until every queued surface has been handed on. mouse is cleared so that a
        // pick runs only in the frame a mouse event asked for.
        mouse = null;
        
        if(needsSyncColors)
        {
            needsSyncColors = false;
            // Starts the delayed overlay sync that was requested when the base surface was swapped
            // in.
            startSyncOverlays();
        }
        
        if(pluginToAdd != null)
        {
            // Plugin changes are applied between frames, before the list is iterated below.
            plugins.add(pluginToAdd);
            pluginToAdd = null;
        }
        
        if(pluginToRemove != null)
        {
            plugins.remove(pluginToRemove);
            pluginToRemove = null;
        }

        if(plugins.size() > 0)
        {
            // Plugins draw with depth testing on, against the depth buffer left by this frame.
            gl.glEnable(GL.GL_DEPTH_TEST);
            
            for(Iterator<SurfacePlugin> itPlugins = plugins.iterator(); itPlugins.hasNext();)
            {
                SurfacePlugin plugin = itPlugins.next();
                
                plugin.display(drawable);
            }
            
            gl.glDisable(GL.GL_DEPTH_TEST);
        }
    }

	@Override
	public void dispose(GLAutoDrawable drawable) {
		// Frees shaders and surfaces and drops references. Afterwards canvas is null, so
		// updateSurface does nothing.
		final GL2 gl = drawable.getGL().getGL2();

		clear(gl);
	}

	public void doUpdateROIShape(final boolean all, final int color, final int slice, final int direction) {
		// if an update is already running, retry later
		if(updatingROIShape) {
			// An update is already running, so the request is retried after 5 seconds. A newer
			// retry replaces an older one, so only the last request survives.
			startUpdateROIShapeTimer(all, color, slice, direction);
		} else {
			// Set on the calling thread before the worker starts, and cleared by the worker when
			// its work ends.
			updatingROIShape=true;
			// work thread
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// all rebuilds every used colour; a slice of 0 or more patches one colour
					// around that slice; a negative slice rebuilds one colour over the whole
					// volume.
					if(all) {
						updateAllROIShapeVolumes(direction);
					} else if(slice>=0) {
						doUpdateROIShapeSlice(color, slice, direction);
					} else {
						updateROIShapeVolume(color, direction);
					}
					updatingROIShape=false;
				}
			});
			workThread.start();
		}
	}

	/**
	 * Updates the current set of ROIShapes from the current slice.
	 *
	 * @param slice slice to update
	 */
	public void doUpdateROIShapeSlice(int color, int slice, int direction) {
		// if doesn't have roi shape, make a new one, update it with current
		// volume slice and then return; no need to continue since this was the
		// first run
		if(roiShapes[color]==null) {
			// For the first use of a colour, or after a direction change below, the whole volume
			// is built for that colour instead of one slice being patched.
			roiShapes[color] = new ROI(viewer.getXDim(), viewer.getYDim(), viewer.getZDim(), direction);
			updateROIShapeVolume(color, direction);
			return;
		}
		// if shape is in a different orientation, start fresh
		else if(roiShapes[color].getDirection() != direction) {
			roiShapes[color].reset(direction);
			updateROIShapeVolume(color, direction);
			return;
		}

		// Quads link neighbouring slices, so patching slice s rebuilds the link from s-1 to s and
		// the link from s to s+1. For slice 10 of 20 both links are redone; slice 0 has no link
		// before it and the last slice none after it.
		ScreenSlice screenSlice = viewer.getScreenSlice(direction);
		final int numSlices = screenSlice.getNumSlices();

		// check to see if user has selected this segmentation for display
		if(viewer.getROIManager().hasROI(color)) {
			ROIShape[] roi = null;
			byte[] maskData = null;

			// if prior slice exists
			if(slice>0) {
				// update the masks for the prior slice
				ROIShape[] above = viewer.getROIManager().getShape(slice-1, direction, screenSlice.getFinalTransform(), color, true);

				// copy mask data from the prior slice
				maskData = new byte[above[color].getMaskData().length];
				// The prior slice's mask is copied because replaceQuads pairs it with the current
				// slice's shape.
				System.arraycopy(above[color].getMaskData(), 0, maskData, 0, above[color].getMaskData().length);

				// update mask for current slice
				roi = viewer.getROIManager().getShape(slice, direction, screenSlice.getFinalTransform(), color, true);
				roiShapes[color].replaceQuads(maskData, roi[color], this, slice);
			}
			// otherwise, update the current slice only
			else {
				roi = viewer.getROIManager().getShape(slice, direction, screenSlice.getFinalTransform(), color, true);
				// At slice 0 there is no earlier mask, so null is passed.
				roiShapes[color].replaceQuads(null, roi[color], this, slice);
			}

			// if next slice exists
			if(slice<numSlices-1) {
				// copy current slice data to mask
				if(maskData==null) {
					// Reuses the array from the prior slice when there was one; the current mask
					// must fit into it for the copy below.
					maskData = new byte[roi[color].getMaskData().length];
				}
				System.arraycopy(roi[color].getMaskData(), 0, maskData, 0, roi[color].getMaskData().length);

				// update the masks for the next slice
				ROIShape[] below = viewer.getROIManager().getShape(slice+1, direction, screenSlice.getFinalTransform(), color, true);

				// update quads between current and next slice
				roiShapes[color].replaceQuads(maskData, below[color], this, slice+1);
			}

			// The drawable buffer is rebuilt once, after both edits.
			roiShapes[color].createQuadBuffer();
		} else {
			// The colour is no longer in use, so its shape is dropped and nothing is drawn for it.
			roiShapes[color] = null;
		}

		updateSurface();
	}

	/**
	 * Accepts a drag that carries at least one node with image header info or surface info. A
	 * transfer that cannot be read is logged, and the drag is then neither accepted nor rejected
	 * here.
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		FileNode[] nodes = null;

		try {
			// Get the object which fits our data flavor
			nodes = (FileNode[])dtde.getTransferable().getTransferData(NodesTransferable.getDataFlavor());

			if(nodes==null) {
				dtde.rejectDrag();
			}
			// require at least one image volume node
			else {
				boolean foundImage = false;
				for(FileNode node : nodes) {
					// if image
					if(node.getHeaderInfo()!=null) {
						foundImage = true;
						break;
					}
					// if surface
					else if(node.getSurfaceInfo()!=null) {
						foundImage = true;
						break;
					}
				}

				if(!foundImage) {
					dtde.rejectDrag();
				}
			}
		} catch (UnsupportedFlavorException ex) {
			AppLogger.error(ex);
		} catch (IOException ex) {
			AppLogger.error(ex);
		}
	}

	@Override
	public void dragExit(DropTargetEvent dte){}

	@Override
	public void dragOver(DropTargetDragEvent dtde){}

	/**
	 * Draws a new line on the surface between the markers.
	 *
	 * @param start first end point of line
	 * @param end second end point of line
	 * @param third third point used to define the line
	 */
	public void drawSurfaceLine(Marker start, Marker end, Marker third) {
		redrawSurfaceLine(start, end, third, -1);
	}

	/**
	 * Only the first dropped node is read, with this viewer as the IO listener, so the result
	 * arrives through surfaceFileRead. The drop is reported complete even when the transfer could
	 * not be read.
	 */
	@Override
	public void drop(DropTargetDropEvent dtde) {
		FileNode[] nodes = null;

		try {
			// Get the object which fits our data flavor
			nodes = (FileNode[])dtde.getTransferable().getTransferData(NodesTransferable.getDataFlavor());

			// accept the drag
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

			SurfaceReader sr = new SurfaceReader();
			sr.readFile(nodes[0].getFile(), viewer, this, false);
		} catch (UnsupportedFlavorException ex) {
			AppLogger.error(ex);
		} catch (IOException ex) {
			AppLogger.error(ex);
		} finally {
			dtde.dropComplete(true);
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde){}

	/**
	 * Stops the frame timer and returns the vector that collected the frames. The next
	 * startVideoCapture makes a new vector.
	 */
	@Override
	public synchronized Vector<BufferedImage> endVideoCapture() {
		stopVideoCaptureTimer();
		return videoFrames;
	}

	/**
	 * Determines the plane that both coordinates lie on.
	 *
	 * @param start coordinate to compare
	 * @param end coordinate to compare
	 * @return plane is on, or -1 if none.
	 */
	public int findLinePlane(Coordinate start, Coordinate end) {
		// Axes are checked x, then y, then z, so a line that shares more than one index gets the
		// first match: start (5, 3, 7) and end (5, 3, 9) share x and y and give 2. The values
		// match the direction numbering used elsewhere: 2 sagittal, 1 coronal, 0 axial.
		if(start.xInt==end.xInt) {
			return 2;
		} else if(start.yInt==end.yInt) {
			return 1;
		} else if(start.zInt==end.zInt) {
			return 0;
		}
		return -1;
	}

	/**
	 * Finds the marker at that point.
	 *
	 * @param point point to compare
	 * @return marker associated with this point
	 */
	public Marker findMarker(Point3d point) {
		// A match needs every component within 1e-6. The first match in number order wins.
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		while(markerIt.hasNext()) {
			Marker marker = markerIt.next();
			if(point.epsilonEquals(marker.getPoint(), 1E-6)) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * Called when a base surface build completes. The first build makes the surface the base,
	 * opens the window and schedules overlay colours; later builds go through resetBaseSurface, so
	 * display swaps the surface in on the next frame. The cut-plane threshold follows the build
	 * parameters when there are any.
	 */
	public void finishedBuild(CompositeSurface surface) {
		clearFactory();

		surface.getMaterial().setDistance(SurfaceScalarsBuilder.getDistanceDefault(this));
		surface.getMaterial().setDistanceDefault(SurfaceScalarsBuilder.getDistanceDefault(this));

		if(inited) {
			frame.setVisible(true);
			resetBaseSurface = surface;
			
			if(resetBaseSurface.getParams()!=null) {
				cutPlaneThreshold = resetBaseSurface.getParams().getThreshold();
			}
		} else {
			addedShape = surface;
			baseSurface = surface;

			if(baseSurface.getParams()!=null) {
				cutPlaneThreshold = baseSurface.getParams().getThreshold();
			}

			makeFrame();
			startSyncOverlays();
		}

		// update surface colors from the volume if it has them
		if(surface.hasColors()) {
			surface.updateColors(viewer);
		}

		// Clip planes, slice textures and every ROI shape are then refreshed. The ROI rebuild runs
		// on the calling thread before this method returns.
		updateModelClipTransforms();
		viewer.updateSurface();
		viewer.updateSurfaceTextures(true);
		updateAllROIShapeVolumes(viewer.getMainSliceDirection());
	}

	/**
	 * @return all the shapes except the base surface
	 */
	public List<Surface> getAddedShapes() {
		// A new list; the base surface is removed by equals from this copy of surfaces.
		List<Surface> list = new ArrayList<Surface>();
		list.addAll(surfaces);
		// don't return the base surface
		list.remove(baseSurface);
		return list;
	}

	// get the points of the axial active plane
	public double[] getAxialPoints() {
		return activePlaneVertsAxial;
	}
	
	public double[] getAxialTexturePlane() {
		// The slice viewer is asked to refresh the active planes first. The array returned is the
		// live field, not a copy.
		viewer.updateActivePlanes(false);
		return activePlaneVertsAxialTexture;
	}

	/**
	 * @return the background
	 */
	public Color getBackgroundColor() {
		return new Color(background.getRed(), background.getGreen(), background.getBlue());
	}

	/**
	 * @return the opposite of the background color
	 */
	public Color getBackgroundColorOpposite() {
		// Each channel goes through Background.getOpposite.
		return new Color(background.getOpposite(background.getRed()),background.getOpposite(background.getGreen()),
		background.getOpposite(background.getBlue()));
	}

	/**
	 * @return the base surface being used
	 */
	@Override
	public CompositeSurface getBaseSurface() {
		return baseSurface;
	}

	public GLCanvas getCanvas() {
		return canvas;
	}

	@Override
	public File getCaptureDir() {
		return null;
	}

	@Override
	public String getCaptureName() {
		return null;
	}

	@Override
	public String getCaptureType() {
		return "surface";
	}

	/**
	 * Converts the passed in color into an integer color index.
	 *
	 * @param col color to convert
	 * @return index associated with this color
	 */
	public int getColorIndex(Color col) {
		// Returns the first of the 64 ROI colour indices whose colour equals col by Color.equals,
		// or -1 if none does.
		for(int ctr=0; ctr<64; ctr++) {
			if(ROIColor.getColor(ctr).equals(col)) {
				return ctr;
			}
		}

		return -1;
	}

	// get the points of the coronal active plane
	public double[] getCoronalPoints() {
		return activePlaneVertsCoronal;
	}
	
	public double[] getCoronalTexturePlane() {
		viewer.updateActivePlanes(false);
		return activePlaneVertsCoronalTexture;
	}

	/**
	 * @return the default background color
	 */
	public Color getDefaultBackgroundColor() {
		// A mid-dark grey, 0.35 on each channel.
		return new Color(0.35F, 0.35F, 0.35F);
	}

	@Override
	public SurfaceFrame getFrame() {
		return frame;
	}

	public float[] getLightingValues() {
		Lighting lighting = baseSurface.getLighting();

		// Layout: ambient, diffuse and specular, then the three light direction components.
		float[] values = new float[6];
		values[0] = lighting.getAmbient();
		values[1] = lighting.getDiffuse();
		values[2] = lighting.getSpecular();

		values[3] = lighting.getDirection()[0];
		values[4] = lighting.getDirection()[1];
		values[5] = lighting.getDirection()[2];

		return values;
	}

	/**
	 * @return all the lines drawn on the surface
	 */
	@Override
	public List<Shape> getLines() {
		List<Shape> list = new ArrayList<Shape>();
		list.addAll(getMarkerLines());
		return list;
	}

	/**
	 * Gets the point marker associated with the passed in key.
	 *
	 * @param key key used to store the marker
	 * @return marker associated with this key
	 */
	public Marker getMarker(int key) {
		return allMarkers.get(key);
	}

	/**
	 * Gets the line marker associated with the passed in key.
	 *
	 * @param key key used to store the marker
	 * @return marker associated with this key
	 */
	public MarkerLine getMarkerLine(int key) {
		return allMarkerLines.get(key);
	}

	/**
	 * @return list of all the marker lines drawn in this viewer
	 */
	public Collection<MarkerLine> getMarkerLines() {
		return allMarkerLines.values();
	}

	/**
	 * @return list of all the marker points drawn in this viewer
	 */
	public Collection<Marker> getMarkers() {
		return allMarkers.values();
	}

	public float[] getMaterialValues(Surface surface) {
		// Layout: red, green, blue, shininess, emissivity and transparency. The surface is matched
		// by identity, and a surface that is not in the list gives six zeros.
		float[] values = new float[6];

		Iterator<CompositeSurface> it = surfaces.iterator();
		while(it.hasNext()) {
			CompositeSurface cs = it.next();
			if(cs==surface) {
				Material material = cs.getMaterial();
				values[0] = material.getColorComponents()[0];
				values[1] = material.getColorComponents()[1];
				values[2] = material.getColorComponents()[2];
				values[3] = material.getShininess();
				values[4] = material.getEmissivity();
				values[5] = material.getTransparency();
				break;
			}
		}

		return values;
	}

	/**
	 * @return direction cut plane is in
	 */
	public int getObliqueCutPlaneDirection() {
		return position.getObliqueDirection();
	}

	/**
	 * @return image transform of the cut plane. Null if hasn't been set yet.
	 */
	public ImageTransform getObliqueCutPlaneTransform() {
		if(obliquePlaneDialog!=null) return obliquePlaneDialog.getImageTransform();
		return null;
	}

	/**
	 * @return all the points drawn on the surface
	 */
	@Override
	public List<Shape> getPoints() {
		List<Shape> list = new ArrayList<Shape>();
		list.addAll(getMarkers());
		return list;
	}

	/**
	 * @return points and lines drawn on the surface
	 */
	public List<Shape> getAllPointsAndLines() {
		List<Shape> list = new ArrayList<Shape>();
		list.addAll(getMarkers());
		list.addAll(getMarkerLines());
		return list;
	}

	/**
	 * Converts point to a coordinate and then prints its xyz value.
	 *
	 * @param point point to translate
	 * @return string of xyz value. "(0, 0, 0)"
	 */
	public String getPointString(Point3d point) {
		// In world mode the index coordinate is converted and printed as doubles. Otherwise the
		// integer indices are shifted by the slice viewer's origin conversion on each axis.
		Coordinate coor = position.convertPointToCoordinate(point);

		// if using world coordinates
		if(viewer.getToolBox().isWorldMode()) {
			volData.convertIndexToWorldCoordinate(coor);

			return "(" + FORMATTER.format(coor.xDbl) + ", " + FORMATTER.format(coor.yDbl) + ", " + FORMATTER.format(coor.zDbl) + ")";
		}

		// otherwise
		return "(" + FORMATTER.format(viewer.convertCoordinateOriginX(coor.xInt)) + ", "
			+ FORMATTER.format(viewer.convertCoordinateOriginY(coor.yInt))
			+ ", " + FORMATTER.format(viewer.convertCoordinateOriginZ(coor.zInt)) + ")";
	}

	public SurfacePosition getPosition() {
		return position;
	}

	/**
	 * @return the preferences
	 */
	public SurfacePreferences getPreferences() {
		return preferences;
	}
	
	// get the points of the sagittal active plane
	public double[] getSagittalPoints() {
		return activePlaneVertsSagittal;
	}
	
	public double[] getSagittalTexturePlane() {
		viewer.updateActivePlanes(false);
		return activePlaneVertsSagittalTexture;
	}

	/**
	 * Zoom for the object.
	 *
	 * @return scalefactor.
	 */
	public double getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * Returns a shape that has the matching hashcode.
	 *
	 * @param thatHash hashcode used to match
	 * @return shape with that hashcode
	 */
	public CompositeSurface getShape(String thatHash) {
		// Compares the decimal string of each surface's hashCode, such as "12345", with thatHash.
		// The first match in list order is returned.
		Iterator<CompositeSurface> it = surfaces.iterator();
		while(it.hasNext()) {
			CompositeSurface shape = it.next();
			String thisHash = String.valueOf(shape.hashCode());
			if(thisHash.equals(thatHash)) return shape;
		}
		return null;
	}

	/**
	 * @return shape data for all the markers and marker lines, or null if there are none
	 */
	public Shape[] getShapeData() {
		// Markers become one-point entries and lines multi-point entries. A marker on the base
		// surface is saved under the name "BASESURFACE", which loadShapeData reads back to
		// reattach it.
		Vector<ShapeData> shapeDataVec = new Vector<ShapeData>();

		// save points
		Iterator<Marker> itMarkers = allMarkers.values().iterator();
		while(itMarkers.hasNext()) {
			Marker marker = itMarkers.next();
			ShapeData sd = new ShapeData(new Point3d[]{marker.getPoint()}, marker.getColor());

			if(marker.isFromSurface()) {
				PickableSurface ps = marker.getSurfaceShape();
				if(ps!=null) {
					sd.setOnSurface(true);
					if(ps.isBaseSurface()) {
						sd.setSurfaceName("BASESURFACE");
					} else {
						sd.setSurfaceName(ps.getName());
					}
				}
			}

			shapeDataVec.add(sd);
		}

		// save lines
		Iterator<MarkerLine> itMarkerLines = allMarkerLines.values().iterator();
		while(itMarkerLines.hasNext()) {
			MarkerLine marker = itMarkerLines.next();
			ShapeData sd = new ShapeData(marker.getPoints(), marker.getColor());
			sd.setOnSurface(marker.isSurfaceLine());
			shapeDataVec.add(sd);
		}

		// Returns null rather than an empty array when there are no markers or lines.
		ShapeData[] shapeData = null;
		if(shapeDataVec.size()>0) {
			shapeData = shapeDataVec.toArray(new ShapeData[shapeDataVec.size()]);
		}

		return shapeData;
	}

	/**
	 * @return all the shapes added to the viewer.
	 */
	public Vector<CompositeSurface> getShapes() {
		// The live vector, not a copy; display walks it on the GL thread.
		return surfaces;
	}

	/**
	 * @return the surface info dialog
	 */
	public SurfaceInfoDialog getSurfaceInfo() {
		return surfaceInfo;
	}

	@Override
	public Surface[] getSurfaces() {
		return surfaces.toArray(new Surface[surfaces.size()]);
	}

	/**
	 * @return the window this viewer is located on
	 */
	public JFrame getSurfaceViewerFrame() {
		return frame;
	}

	/**
	 * Returns the texture plane in the requested direction.
	 *
	 * @param direction direction of the texture plane
	 * @return array of texture plane points
	 */
	public double[] getTexturePlanePoints(int direction) {
		// get right texture plane and store it in plane
		double[] points = null;
		// Direction 0 is axial, 1 coronal, and any other value sagittal.
		if(direction==0) {
			points = getAxialTexturePlane();
		} else if(direction==1) {
			points = getCoronalTexturePlane();
		} else {
			points = getSagittalTexturePlane();
		}
		return points;
	}

	/**
	 * @return the cut plane threshold, or the screen minimum if it hasn't been set
	 */
	@Override
	public float getThreshold() {
		// essentiallyEqual is used rather than ==, so a threshold close to Float.MIN_VALUE also
		// reads as unset.
		if(MathUtilities.essentiallyEqual(cutPlaneThreshold, Float.MIN_VALUE)) {
			return (float)viewer.getScreenVolume().getDynamicScreenMin();
		}
		return cutPlaneThreshold;
	}

	@Override
	public Dimension getVideoFrameDimensions() {
		return getCanvas().getSize();
	}

	public SliceViewer getViewer() {
		return viewer;
	}

	@Override
	public BasicController getViewerController() {
		return viewer;
	}

	/**
	 * @return rotation/translation matrix for camera position
	 */
	@Override
	public double[] getViewTransform() {
		return position.getViewTransform();
	}

	/**
	 * Matrix used to rotate and translate the canvas.
	 *
	 * @param mat view matrix to apply
	 */
	public void goToPosition(double[] mat) {
		// Applies the matrix through the canvas's GL object, then repaints.
		position.apply(canvas.getGL().getGL2(), mat);
		updateSurface();
	}

	/**
	 * Sets the viewer to the position that the viewer has memory of.
	 */
	public void goToSavedPosition() {
		position.goToSaved();
		updateSurface();
	}

	/**
	 * Determines if the two points are currently used to draw an intensity line.
	 *
	 * @param start first point
	 * @param end second point
	 * @return if the end points have a line drawn
	 */
	public boolean hasLine(Point3d start, Point3d end) {
		// loop through lines and determine if one contains these two endpoints
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		// Delegates to MarkerLine.containsLine for every line, whether it is a surface line or
		// not.
		while(markerIt.hasNext()) {
			MarkerLine line = markerIt.next();
			if(line.containsLine(start, end)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Determines if there is an line already on the surface between the two end points.
	 *
	 * @param start first end point of line
	 * @param end second end point of line
	 * @return if there is a line
	 */
	public boolean hasSurfaceLine(Point3d start, Point3d end) {
		// loop through lines and determine if one contains these two endpoints
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		// Only surface lines count, and both end points must match exactly by Point3d.equals, in
		// either order.
		while(markerIt.hasNext()) {
			MarkerLine line = markerIt.next();
			if(!line.isSurfaceLine()) continue;

			if((line.getStartPoint().equals(start) && line.getEndPoint().equals(end)) ||
			(line.getStartPoint().equals(end) && line.getEndPoint().equals(start))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return if a visible shape has been added
	 */
	public boolean hasVisibleShapes() {
		// The base surface does not count; any visible shape, marker or line does.
		Iterator<CompositeSurface> it = surfaces.iterator();
		while(it.hasNext()) {
			CompositeSurface shape = it.next();
			if(!shape.isBaseSurface() && shape.isVisible()) return true;
		}

		// check markers
		Iterator<Marker> itMarkers = allMarkers.values().iterator();
		while(itMarkers.hasNext()) {
			Marker marker = itMarkers.next();
			if(marker.isVisible()) return true;
		}

		// check marker lines
		Iterator<MarkerLine> itMarkerLines = allMarkerLines.values().iterator();
		while(itMarkerLines.hasNext()) {
			MarkerLine marker = itMarkerLines.next();
			if(marker.isVisible()) return true;
		}

		return false;
	}

	/**
	 * Perform initialisation here.
	 *
	 * @param drawable access to OpenGL state
	 */
	public void init(GLAutoDrawable drawable) {
		// Runs once the GL context exists. It logs the platform and checks capabilities, then
		// reads the volume dimensions that the ruler, zoom and textures below depend on. After
		// that it builds the slice textures and shaders, and restores a view stored with the base
		// surface.
		GL2 gl = drawable.getGL().getGL2();

		AppLogger.info("");
		AppLogger.info("Graphics: " + gl.glGetString(GL.GL_VENDOR) + ", " + gl.glGetString(GL.GL_RENDERER));
		AppLogger.info("OpenGL Version: " + gl.glGetString(GL.GL_VERSION) + " (GLSL Version " + gl.glGetString(GL2ES2.GL_SHADING_LANGUAGE_VERSION) + ")");
		AppLogger.info("JOGL Version: " + JoglVersion.getInstance().getImplementationVersion());
		AppLogger.info("Surface Options: " + (canUseShaders() ? "Better Graphics" : "Default Graphics"));
		AppLogger.info("");

		checkCompatibility(gl);

		updateDimensionContingentInfo();

		ruler = new RulerTool(this);
		rulerAngle = new AngleTool(this);

		// The default zoom is 1.5 times the y extent, rounded, so 256 voxels of size 1 give 384.
		position.setDefaultZoom(gl, (int) Math.round(1.5 * (yDim * ySize)), scaleFactor);

		makeTextureImages();

		//vsync on & define swap interval
		gl.setSwapInterval(1);

		if (canUseShaders()) {
			// initShaders can set canUseShaders to false and return 0, after which isUsingShaders
			// is false.
			uniforms = new int[8];
			shaderProgram = initShaders(gl, uniforms, false);
		}

		// Text is rendered from a 72-point font and scaled down in doRenderText by 0.2 times
		// scaleFactor.
		textRenderer = new TextRenderer(new Font("SansSerif", Font.PLAIN, 72));
		((TextRenderer) textRenderer).setUseVertexArrays(false);

		// Set before the slice viewer is asked to resend its points and lines. finishedBuild
		// checks this flag to tell a first build from later ones.
		inited = true;

		viewer.updateAllPoints();
		viewer.updateAllLines();

		// When the base surface carries a view transform, it is stored as the saved position and
		// applied.
		if (baseSurface != null && baseSurface.getInitialViewTransform() != null) {
			position.setViewTransform(baseSurface.getInitialViewTransform());
			savePosition();
			goToSavedPosition();
		}

		viewer.updateSurface();
		if ((Mango.getInstance()).getSurfaceSyncer().isSynced()) {
			(Mango.getInstance()).getSurfaceSyncer().syncThis(this);
		}
	}

	/**
	 * Initialize JOGL Shader Programs.
	 *
	 * @param gl JOGL Graphics object
	 * @return  Program ID to be assigned to shaderProgram member of SurfaceViewer
	 */
	public int initShaders(GL2 gl, int[] shaderUniforms, boolean offscreen) {
		// Compiles a vertex and a fragment shader from class-path resources (vert.glsl and
		// frag.glsl, or their offscreen variants), links and validates the program, and looks up
		// the eight uniforms into shaderUniforms. Each failed step logs, sets canUseShaders to
		// false and returns 0. An IOException, as for a missing resource, is logged and the id
		// reached so far is returned.
		int shaderprogram = 0;
		try {
			int v = gl.glCreateShader(GL2ES2.GL_VERTEX_SHADER);
			String vsrc = readFromStream(getClass().getResourceAsStream("vert" + (offscreen ? "offscreen" : "") + ".glsl"));
			gl.glShaderSource(v, 1, new String[]{vsrc}, (int[]) null, 0);
			gl.glCompileShader(v);
			if (!checkShaderOperation(gl, v, GL2ES2.GL_COMPILE_STATUS, "Vertex shader compile error")) {
				canUseShaders = false;
				return 0;
			}

			int f = gl.glCreateShader(GL2ES2.GL_FRAGMENT_SHADER);
			String fsrc = readFromStream(getClass().getResourceAsStream("frag" + (offscreen ? "offscreen" : "") + ".glsl"));
			gl.glShaderSource(f, 1, new String[]{fsrc}, (int[]) null, 0);
			gl.glCompileShader(f);
			if (!checkShaderOperation(gl, f, GL2ES2.GL_COMPILE_STATUS, "Fragment shader compile error")) {
				canUseShaders = false;
				return 0;
			}

			shaderprogram = gl.glCreateProgram();
			if (shaderprogram == 0) {
				AppLogger.info("Shader program could not be created (returned 0).");
				canUseShaders = false;
				return 0;
			}

			gl.glAttachShader(shaderprogram, v);
			gl.glAttachShader(shaderprogram, f);

			gl.glLinkProgram(shaderprogram);
			if (!checkShaderProgramOperation(gl, shaderprogram, GL2ES2.GL_LINK_STATUS, "Link shaders error")) {
				canUseShaders = false;
				return 0;
			}

			gl.glValidateProgram(shaderprogram);
			if (!checkShaderProgramOperation(gl, shaderprogram, GL2ES2.GL_VALIDATE_STATUS, "Validate shaders error")) {
				canUseShaders = false;
				return 0;
			}

			// Offscreen programs use the same uniform names with "Offscreen" appended. A name the
			// program does not use gives location -1, and glUniform calls ignore that location.
			shaderUniforms[0] = gl.glGetUniformLocation(shaderprogram, "axialClipPlane" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[1] = gl.glGetUniformLocation(shaderprogram, "coronalClipPlane" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[2] = gl.glGetUniformLocation(shaderprogram, "sagittalClipPlane" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[3] = gl.glGetUniformLocation(shaderprogram, "axialClipPlaneUse" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[4] = gl.glGetUniformLocation(shaderprogram, "coronalClipPlaneUse" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[5] = gl.glGetUniformLocation(shaderprogram, "sagittalClipPlaneUse" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[6] = gl.glGetUniformLocation(shaderprogram, "transparentUse" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[7] = gl.glGetUniformLocation(shaderprogram, "baseSurfaceUse" + (offscreen ? "Offscreen" : ""));

			// The linked program keeps its code, so the shader objects can be detached and
			// deleted.
			gl.glDetachShader(shaderprogram, v);
			gl.glDetachShader(shaderprogram, f);
			gl.glDeleteShader(v);
			gl.glDeleteShader(f);
		} catch(IOException ex) {
			AppLogger.error(ex);
		}

		return shaderprogram;
	}

	public boolean isAnimating() {
		return animator != null;
	}

	public boolean isApplet() {
		return (viewer.getMango()).isApplet();
	}

	public boolean isBackgroundColorDark() {
		return background.isDark();
	}

	public boolean isBaseSurfaceTransparent() {
		// Treated as transparent when its material is transparent, when its polygon style is 2, or
		// when it is hidden.
		return baseSurface.getMaterial().isTransparent() || baseSurface.getMaterial().getPolygonStyle() == 2 || baseSurface.isHidden();
	}

	public boolean isBuilding() {
		// false when no build is in progress or the factory has been cleared.
		if(factory != null) {
			return factory.isBuilding();
		} else {
			return false;
		}
	}

	public boolean isFrameVisible() {
		return frame != null && frame.isVisible();
	}

	public boolean isInitialized() {
		return inited;
	}

	public boolean isObliqueAxial() {
		// Oblique direction 0 means axial, 1 coronal and 2 sagittal; the position holds -1 while
		// the oblique plane is hidden.
		return preferences.isUsingObliqueCutPlane() && position.getObliqueDirection() == 0;
	}

	public boolean isObliqueCoronal() {
		return preferences.isUsingObliqueCutPlane() && position.getObliqueDirection() == 1;
	}

	public boolean isObliqueCutPlane() {
		return isObliqueAxial() || isObliqueCoronal() || isObliqueSagittal();
	}

	public boolean isObliqueSagittal() {
		return preferences.isUsingObliqueCutPlane() && position.getObliqueDirection() == 2;
	}

	@Override
	public boolean isSticky() {
		return frame.isSticky();
	}

	public boolean isSyncingShapes() {
		// Returns true in every case; callers still check it before syncing.
		return true;
	}

	public boolean isUsingShaders() {
		// Shaders are used when they are available and either no oblique cut plane is active or
		// the image transform is the identity. With an oblique plane and a transformed image,
		// drawing falls back to fixed-function clip planes.
		return canUseShaders() && (position != null && position.isImageTransformIdentity() || !isObliqueCutPlane());
	}

	public boolean isVisible() {
		return canvas.isVisible();
	}

	/**
	 * Builds a length measurement for the line, adds it to the results manager and returns it. The
	 * numeric type 7 is passed to AnalysisImpl as it is.
	 */
	public Analysis measureLine(MarkerLine ml) {
		AnalysisImpl analysis = new AnalysisImpl();
		analysis.setRegionSize(ml.getDistance());
		analysis.setType(7);
		analysis.setDescription(ml.toString());
		analysis.setName("Surface");
		analysis.setColor(ml.getColorObj());
		(viewer.getMango()).getResultsManager().addStatistic(viewer, viewer.getVolume(), analysis);
		return analysis;
	}

	public void measureSurfaceArea(CompositeSurface surface) {
		// The calculation reports back through calculationFinished, which posts the results.
		SurfaceArea sa = new SurfaceArea(viewer, surface, position, preferences);
		sa.calculateSurfaceArea(this);
	}

	public void measureSurfaceVolume(CompositeSurface surface) {
		SurfaceVolume sv = new SurfaceVolume(viewer, surface, position, preferences);
		sv.calculateSurfaceVolume(this);
	}

	@Override
	public void mouseClicked(MouseEvent me) {
	}

	/**
	 * Capture drag event to perform rotation etc.
	 * But when videoAnimating, dragging should do NOTHING.
	 *
	 * @param me mouse event
	 */
	public void mouseDragged(MouseEvent me) {
		// Right-button drags, which AWT reports through isMetaDown, are ignored. Outside measure
		// mode a drag rotates, pans or zooms the view. In measure mode the grabbed marker follows
		// the surface point picked in the frame that updateSurface draws.
		if (!videoAnimating && !me.isMetaDown()) {
			mouseDragged = true;
			if (!measureMode) {
				position.updateDynamic(me.getPoint(), scaleFactor);
			}
			mouse = me.getPoint();
			updateSurface();
			// The grabbed marker moves only onto composite surfaces; picks on other shapes leave
			// it where it is.
			if (measureMode && position.foundPickedSurface()) {
				PickableSurface selectedShape = position.getPickedSurface();
				position.resetPick();
				if (selectedShape instanceof CompositeSurface) {
					grabbedMarker.setSurfaceShape(selectedShape);
					grabbedMarker.editMarker2(selectedShape.getPickedSurfaceCoordinate());
				}
			}
			if ((Mango.getInstance()).getSurfaceSyncer().isSynced()) {
				(Mango.getInstance()).getSurfaceSyncer().syncDynamic(this);
			}
		}
	}

	/**
	 * Update the cursor when the mouse enters, unless a video is animating.
	 *
	 * @param me mouse event
	 */
	public void mouseEntered(MouseEvent me) {
		if (videoAnimating) {
			return;
		}
		updateCursor();
	}

	public void mouseExited(MouseEvent me) {
	}

	/**
	 * Respond to mouse movement (ignored while videoAnimating).
	 *
	 * @param me mouse event
	 */
	public void mouseMoved(MouseEvent me) {
		if (videoAnimating) {
			return;
		}
		// Hovering picks the point under the cursor and shows its labels. While a double click is
		// pending or the view animates, hovering does nothing.
		if (!mouseDoubleClicked && !isAnimating()) {
			mouse = me.getPoint();
			updateSurface();
			if (position.foundPickedSurface()) {
				PickableSurface selectedShape = position.getPickedSurface();
				position.resetPick();
				pick(selectedShape);
			} else {
				(viewer.getMango()).getToolBox().updateMouseLabelOutOfBounds();
			}
		}
	}

	public void pauseScriptForUserInput() {
		viewer.pauseScriptForUserInput();
	}

	/**
	 * Respond to mouse button press.
	 * @param me mouse event
	 */
	public void mousePressed(MouseEvent me) {
		// A press stops any animation, records a script pause, and notes the modifiers: Alt
		// selects zoom mode, and Shift or the slice viewer's point mode selects marker mode.
		if (videoAnimating) {
			return;
		}
		mouseDragged = false;
		recordAction("pauseScriptForUserInput");
		Point point = me.getPoint();
		zoomMode = me.isAltDown();
		mouse = me.getPoint();
		// grabbedMarker still holds its value from before this press, since it is reset on the
		// next line. In point mode, a press counts as a double click when nothing was grabbed.
		mouseDoubleClicked = me.getClickCount() == 2 || viewer.isPOIMode() && grabbedMarker == null;
		markerMode = me.isShiftDown() || viewer.isPOIMode();
		grabbedMarker = null;
		if (isAnimating()) {
			stopAnimation();
		}
		// Dynamic mode from the modifiers: Alt with Shift gives 1, Alt alone 2, neither 0.
		position.setDynamicStart(point, getDynamicMode(me));
		updateCursor();
		updateSurface();
		// The repaint above picked under the cursor. A ruler or angle end, or any marker in point
		// mode, becomes the grabbed marker and turns measure mode on.
		if (ruler.containsMarker(position.getPickedSurface())) {
			grabbedMarker = (Marker) position.getPickedSurface();
			measureMode = true;
		} else if (rulerAngle.containsMarker(position.getPickedSurface())) {
			grabbedMarker = (Marker) position.getPickedSurface();
			measureMode = true;
		} else if (viewer.isPOIMode() && position.getPickedSurface() instanceof Marker) {
			grabbedMarker = (Marker) position.getPickedSurface();
			measureMode = true;
		}
		if (measureMode) {
			updateSurface();
		}
	}

	/**
	 * Respond to mouse button release.
	 *
	 */
	public void mouseReleased(MouseEvent me) {
		// Releasing ends the drag or rotation. With the right button, the picked composite surface
		// gets a context menu; otherwise the pick is applied. All press state is then cleared and
		// synced viewers are updated.
		if (videoAnimating) {
			return;
		}
		position.updateCurrent();
		if (measureMode) {
			grabbedMarker = null;
		}
		if (me.isMetaDown()) {
			mouse = me.getPoint();
			updateSurface();
			if (position.foundPickedSurface()) {
				PickableSurface selectedShape = position.getPickedSurface();
				position.resetPick();
				if (selectedShape instanceof CompositeSurface) {
					SurfaceContextMenu.doPop(this, (CompositeSurface) selectedShape, canvas, me.getPoint());
				}
			}
		} else {
			if (position.foundPickedSurface()) {
				// In point mode a release after a drag is not treated as a pick; outside point
				// mode every release with a pick is.
				if (!mouseDragged || !viewer.isPOIMode()) {
					PickableSurface selectedShape = position.getPickedSurface();
					position.resetPick();
					pick(selectedShape);
				}
			}
		}
		mouseDoubleClicked = false;
		measureMode = false;
		updateCursor();
		if ((Mango.getInstance()).getSurfaceSyncer().isSynced()) {
			(Mango.getInstance()).getSurfaceSyncer().sync(this);
		}
		viewer.updateSurface();
	}

    public void mouseWheelMoved(MouseWheelEvent mwe) {
        if(videoAnimating) {
            return;
        }

        // The slice viewer's flip setting reverses the wheel direction, and the step is passed to
        // updateScroll as 2.
        int wheelRotation = mwe.getWheelRotation();

        if(viewer.isScrollwheelDirectionFlip()) {
            wheelRotation *= -1;
        }

        position.updateScroll(wheelRotation, 2, scaleFactor);
        updateSurface();
        position.updateCurrent();
    }

    @Override
    public void overlayAdded(ScreenVolume vol){
        vol.addOverlayListener(this);
        Iterator<CompositeSurface> it=surfaces.iterator();
        while(it.hasNext()){
            CompositeSurface surface=it.next();
            if(surface.getMaterial().isShowOverlayColors()){
                SurfaceOverlay so=surface.addOverlay(vol);
                if(viewer.hasOverlayTimeseries()) {
                    startSyncOverlays();
                } else {
                    SurfaceScalarsBuilder scalarsBuilder=new SurfaceScalarsBuilder(viewer,position,surface,viewer.getBaseVolume(),so);
                    scalarsBuilder.buildScalars(this,surface.getMaterial().getDistance(),SurfaceScalarsBuilder.getStepSizeDefault(this));
                }
            }
        }
    }

    @Override
    public void overlayChanged(Object overlay, boolean overlaySelected){
        Iterator<CompositeSurface> it=surfaces.iterator();
        while(it.hasNext()){
            CompositeSurface surface=it.next();
            if(surface.getMaterial().isShowOverlayColors()){
                surface.updateColors(viewer);
            }
        }
        updateSurface();
    }

    @Override
    public void overlayRemoved(Object overlay){
        if(overlay instanceof ScreenVolume){
            overlayRemoved((ScreenVolume)overlay);
        }
    }

    @Override
    public void overlayRemoved(ScreenVolume vol){
        Iterator<CompositeSurface> it=surfaces.iterator();
        while(it.hasNext()){
            CompositeSurface surface=it.next();
            if(surface.getMaterial().isShowOverlayColors()){
                surface.removeOverlay(vol);
                surface.updateColors(viewer);
            }
        }
        updateSurface();
    }

	/**
	 * Stores the octant whose bits choose the side of each cut plane: 4 for axial, 2 for coronal
	 * and 1 for sagittal. The oblique dialog, clip planes and active planes are then refreshed.
	 */
	public void pickOctant(int val) {
		position.setPickedOctant(val);
		updateObliqueCutPlaneDialog();
		updateModelClips();
		viewer.updateActivePlanes(false);
	}

	/**
	 * Synced lines are first removed from the slice viewer, and numbering restarts at 1.
	 */
	public void removeAllMarkerLines() {
		Collection<MarkerLine> markers = getMarkerLines();
		for (MarkerLine marker : markers) {
			if (marker.getSyncObject() != null) {
				viewer.removeLineFromSurface(marker.getSyncObject());
				viewer.updateViewer();
			}
		}
		lineCounter = 1;
		allMarkerLines.clear();
	}

	/**
	 * Synced points are first removed from the slice viewer, and numbering restarts at 1.
	 */
	public void removeAllMarkers() {
		Collection<Marker> markers = getMarkers();
		for (Marker marker : markers) {
			if (marker.getSyncObject() != null) {
				viewer.removePointFromSurface(marker.getSyncObject());
				viewer.updateViewer();
			}
		}
		pointCounter = 1;
		allMarkers.clear();
	}

	public void removeFromDisplay(SurfacePlugin plugin) {
		pluginToRemove = plugin;
		updateSurface();
	}

	/**
	 * num must be a stored marker number. Lines through the marker's point are removed as well,
	 * together with their slice viewer lines.
	 */
	public void removeMarker(int num, boolean fromSliceViewer) {
		Marker marker = allMarkers.get(num);
		if (fromSliceViewer && marker.getSyncObject() != null) {
			viewer.removePointFromSurface(marker.getSyncObject());
			viewer.updateViewer();
		}
		Point3d point = marker.getPoint();
		Vector<MarkerLine> linesToRemove = new Vector<MarkerLine>();
		for (MarkerLine ml : allMarkerLines.values()) {
			if (ml.containsPoint(point) != -1) {
				linesToRemove.add(ml);
			}
		}
		for (MarkerLine ml : linesToRemove) {
			removeMarkerLine(ml.getNumber(), true);
		}
		allMarkers.remove(Integer.valueOf(num));
	}

	/**
	 * With fromSliceViewer true, the synced LOI is removed from the slice viewer too.
	 */
	public void removeMarkerLine(int num, boolean fromSliceViewer) {
		MarkerLine marker = allMarkerLines.get(num);
		if (fromSliceViewer && marker.getSyncObject() != null) {
			viewer.removeLineFromSurface(marker.getSyncObject());
			viewer.updateViewer();
		}
		allMarkerLines.remove(Integer.valueOf(num));
	}

	/**
	 * An unknown hash leaves nothing pending, but the repaint still happens.
	 */
	public void removeShape(String hash) {
		CompositeSurface shape = getShape(hash);
		if (shape != null) {
			clearedShape = shape;
		}
		updateSurface();
	}

	public void renderAnimationFrame(GLAutoDrawable drawable, int[] shaderUniforms, int shaderprogram) {
		// Draws a frame with the given program and uniforms instead of the viewer's own.
		display(drawable, true, shaderUniforms, shaderprogram);
	}

	/**
	 * Puts each surface's overlay layers into the overlay manager's order, recolours the surface,
	 * then repaints.
	 */
	public void reorderSurfaceOverlays() {
		Iterator<CompositeSurface> it=surfaces.iterator();
		while(it.hasNext()){
			CompositeSurface surface=it.next();
			reorderSurfaceOverlays(surface);
			surface.updateColors(viewer);
		}
		updateSurface();
	}

	/**
	 * Nothing to do here; the projection in display ignores the canvas shape.
	 */
	public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) {
	}

	public void savePosition() {
		position.save();
	}

	@Override
	public synchronized void scalarBuildFinished(final CompositeSurface surface) {
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			public void run() {
				surface.updateColors(viewer);
				updateSurface();
			}
		});
	}

	public void setAnimating(boolean animating) {
		videoAnimating = animating;
	}

	
	/**
	 * Records the colour as its int RGB value, then stores the channels as floats from 0 to 1. It
	 * does not repaint; setBackground does.
	 */
	public void setBackgroundColor(Color color){
		recordAction("setBackground", new String[]{String.valueOf(color.getRGB())});
		
		float[] comps = color.getColorComponents(null);
		
		background.setRed(comps[0]);
		background.setGreen(comps[1]);
		background.setBlue(comps[2]);
	}
	
	/**
	 * Picks the base surface colour from a colour range. A min colour with unequal channels wins;
	 * when min is grey, max is used unless it is grey too, in which case white. Grey (100, 100,
	 * 100) to red (255, 0, 0) gives red.
	 */
	public void setColor(Color colorMin, Color colorMax){
		// check if R,G,B are all the same
		if(colorMin.getRed() == colorMin.getGreen() &&
				colorMin.getGreen() == colorMin.getBlue()){
			if(colorMax.getRed() == colorMax.getGreen() &&
					colorMax.getGreen() == colorMax.getBlue()){
				baseSurface.getMaterial().setColor(Color.WHITE);
			}else{
				baseSurface.getMaterial().setColor(colorMax);
			}
		}else{
			baseSurface.getMaterial().setColor(colorMin);
		}
	}
	
	/**
	 * Changes the base surface's lighting, which display applies to the whole scene on each frame.
	 */
	public void setLightingValues(float ambient, float diffuse, float specular, float[] direction){
		Lighting lighting = baseSurface.getLighting();
		
		lighting.setLightingParameters(ambient, diffuse, specular);
		lighting.setLightingDirection(direction);
		updateSurface();
	}
	
	/**
	 * The surface is matched by identity, and nothing is repainted.
	 */
	public void setMaterialValues(Surface surface, float[] color, float shininess, float emissivity, float transparency){
		for(CompositeSurface cs : surfaces){
			if(cs == surface){
				Material material = cs.getMaterial();
				
				material.setColorComponents(color);
				material.setShininess(shininess);
				material.setEmissivity(emissivity);
				material.setTransparency(transparency);
				
				break;
			}
		}
	}
	
	/**
	 * display removes every non-base shape on the next frame.
	 */
	public void setRemoveAllShapes(){
		clearAllShapes = true;
	}
	
	/**
	 * Loads a file's surfaces. The first becomes the base surface through finishedBuild, and the
	 * rest are queued; queued surfaces with vertex colours are set to show only their own overlay
	 * colours. The file's points and lines load after the queue empties.
	 */
	public void setSurfaceFromFile(Surface surfaces[], Vector<Shape> shapes){
		if(surfaces != null){
			setRemoveAllShapes();
			
			CompositeSurface cs;
			
			if((cs = makeCompositeSurface(surfaces[0])) != null){
				cs.setBaseSurface(true);
				
				cs.getMaterial().setShowOverlayColors(true);
				
				// finishedBuild replaces this threshold with the build parameters' threshold when
				// the surface has parameters.
				cutPlaneThreshold = cs.getThreshold();
				
				loadingShapeData = shapes;
				
				finishedBuild(cs);
				
				if(surfaces.length > 1){
					surfacesToLoad = new Vector<>();
					
					for(int ctr = 1; ctr < surfaces.length; ++ctr){
						cs = makeCompositeSurface(surfaces[ctr]);
						
						if(cs.hasColors()){
							cs.getMaterial().setShowOverlayColors(true);
							cs.getMaterial().setShowOnlyThisOverlayColors(true);
						}
						
						surfacesToLoad.add(cs);
					}
				}
			}
		}
	}
	
	public void setSurfaceInfo(SurfaceInfoDialog surfaceInfo){
		this.surfaceInfo = surfaceInfo;
	}
	
	/**
	 * Directions other than 0, 1 and 2 are ignored.
	 */
	public void setTexturePlane(Point3d p1, Point3d p2, Point3d p3, Point3d p4, int direction){
		if(direction == 0){
			setAxialTexturePlane(p1, p2, p3, p4);
		}else if(direction == 1){
			setCoronalTexturePlane(p1, p2, p3, p4);
		}else if(direction == 2){
			setSagittalTexturePlane(p1, p2, p3, p4);
		}
	}
	
	public void setThreshold(float val){
		cutPlaneThreshold = val;
	}
	
	/**
	 * Nothing is repainted; callers repaint when they are ready.
	 */
	public void setViewTransform(double[] xform){
		position.setViewTransform(xform);
	}
	
	public void showErrorDialog(String message, String title){
		viewer.getMango().showErrorDialog(message, title);
	}
	
	/**
	 * Shows or hides the Oblique Cut Plane Dialog.
	 * 
	 * @param show
	 *            true for show, false for hide
	 */
	public void showObliquePlaneDialog(boolean show){
		// Showing takes the oblique direction from the first cut plane in use, checking axial,
		// then coronal, then sagittal. With no cut plane in use, the axial cut is turned on with
		// side 1 and used. Hiding sets the direction to -1.
		recordAction("setMenuOption", new String[]{ScriptUtils.convertString("Oblique Cut Plane"),
				ScriptUtils.convertBoolean(show)});
		
		if(show){
			if(obliquePlaneDialog == null){
				obliquePlaneDialog = new SurfaceObliquePlaneDialog(this);
			}
			
			obliquePlaneDialog.setVisible(true);
			
			if(preferences.isUsingCutPlane()){
				if(preferences.isUsingAxialCutPlane()){
					position.setObliqueDirection(0);
					obliquePlaneDialog.updateToAxial();
				}else if(preferences.isUsingCoronalCutPlane()){
					position.setObliqueDirection(1);
					obliquePlaneDialog.updateToCoronal();
				}else if(preferences.isUsingSagittalCutPlane()){
					position.setObliqueDirection(2);
					obliquePlaneDialog.updateToSagittal();
				}
			}else{
				preferences.setAxialCutPlane(1);
				
				position.setObliqueDirection(0);
				
				obliquePlaneDialog.updateToAxial();
			}
			
			obliquePlaneDialog.updateTransform();
		}else{
			if(obliquePlaneDialog != null)
				obliquePlaneDialog.setVisible(false);
			
			position.setObliqueDirection(-1);
		}
		
		preferences.setUsingObliqueCutPlane(show);
		updateObliqueCutPlaneDialog();
		viewer.updateActivePlanes(true);
		viewer.updateSurfaceTextures(true);
		viewer.updateSurface();
	}
	
	/**
	 * Recording happens only when no animation runs, so repeated calls are recorded once.
	 */
	public void startAnimation(){
		if(!isAnimating()){
			recordAction("setMenuOption", new String[]{ScriptUtils.convertString("Animate"),
					ScriptUtils.convertBoolean(true)});
			lastFps = 0;
			
			animator = new FPSAnimator(canvas, DEFAULT_ANIMATION_FPS);
			animator.setUpdateFPSFrames(DEFAULT_ANIMATION_FPS_UPDATE, null);
			animator.start();
		}
	}
	
	/**
	 * Runs doUpdateROIShape on the Swing thread after 5 seconds and cancels any earlier pending
	 * retry. If an update is still running then, it is rescheduled again.
	 */
	public void startUpdateROIShapeTimer(final boolean all, final int color, final int slice, final int direction){
		if(upateROIShapeTimer != null){
			upateROIShapeTimer.cancel();
			upateROIShapeTimer = null;
		}
		
		upateROIShapeTimer = new Timer();
		
		TimerTask task = new TimerTask(){
			@Override
			public void run(){
				SwingWidgetUtilities.invokeLaterSafely(new Runnable(){
					@Override
					public void run(){
						doUpdateROIShape(all, color, slice, direction);
					}
				});
			}
		};
		
		upateROIShapeTimer.schedule(task, 5000);
	}
	
	@Override
	public synchronized void startVideoCapture(int fps, VideoCaptureListener videoCaptureListener){
		this.videoCaptureListener = videoCaptureListener;
		videoCaptureFps = fps;
		
		// reset
		videoFrames = new Vector<>();
		
		// start timing task
		captureVideo();
		startVideoCaptureTimer();
	}
	
	/**
	 * Records and stops only while an animation runs. The animator is detached from the canvas
	 * before it is stopped.
	 */
	public void stopAnimation(){
		if(animator != null){
			recordAction("setMenuOption", new String[]{ScriptUtils.convertString("Animate"),
					ScriptUtils.convertBoolean(false)});
			animator.remove(canvas);
			animator.stop();
			animator = null;
		}
	}
	
	@Override
	public void surfaceFileRead(boolean success, final Surface[] surfaces, final Vector<Shape> shapes, final String message){
		SwingWidgetUtilities.invokeLaterSafely(new Runnable(){
			@Override
			public void run(){
				if(success){
					addSurfaceFromFile(surfaces, shapes);
					updateSurface();
				}else{
					showErrorDialog(message, "Surface Import Error");
				}
			}
		});
	}
	
	@Override
	public void surfaceFileWritten(final boolean success, final File file, final String message){
		SwingWidgetUtilities.invokeLaterSafely(new Runnable(){
			@Override
			public void run(){
				if(!success){
					showErrorDialog(message, "Surface Export Error");
				}
				
				Mango.getInstance().updateImageBrowser(file);
			}
		});
	}
	
	public void syncOverlays(CompositeSurface surface){
		doSyncOverlays(surface);
	}
	
	/**
	 * Applies the first three rows of xform, a 3 by 3 part plus a translation column, to every
	 * point of every part of the base surface, writing into the point buffers in place. A
	 * translation of 10 in xform[0][3] moves every x by 10. Normals are not changed, and the GL
	 * copy is refreshed on the next frame.
	 */
	public void transformPoints(float[][] xform){
		int numParts = baseSurface.getNumParts();
		float xTrans;
		float yTrans;
		float zTrans;
		int numPointValues;
		
		for(int ctr = 0; ctr < numParts; ++ctr){
			FloatBuffer points = baseSurface.getPointsBuffer(ctr);
			
			numPointValues = points.capacity();
			
			for(int ctrP = 0; ctrP < numPointValues; ctrP += 3){
				float xLoc = points.get(ctrP);
				float yLoc = points.get(ctrP + 1);
				float zLoc = points.get(ctrP + 2);
				
				xTrans = xLoc * xform[0][0] + yLoc * xform[0][1] + zLoc * xform[0][2] + xform[0][3];
				yTrans = xLoc * xform[1][0] + yLoc * xform[1][1] + zLoc * xform[1][2] + xform[1][3];
				zTrans = xLoc * xform[2][0] + yLoc * xform[2][1] + zLoc * xform[2][2] + xform[2][3];
				
				points.put(ctrP, xTrans);
				points.put(ctrP + 1, yTrans);
				points.put(ctrP + 2, zTrans);
			}
		}
		
		rebindPoints = true;
	}
	
	/**
	 * Moves the crosshairs, plane quads and texture quads to the slice (sliceX, sliceY, sliceZ).
	 * Each plane is nudged by a tenth of a voxel, at least 0.1, with the sign taken from the
	 * octant bits, so crosshairs and planes sit on opposite sides of the slice. With zSize 0.5 the
	 * axial nudge is 0.1; with zSize 3 it is 0.3.
	 */
	public void updateActivePlanes(int sliceX, int sliceY, int sliceZ, int mainSliceDir, boolean updateSurface){
		xSlice = sliceX;
		ySlice = sliceY;
		zSlice = sliceZ;
		
		double axialZoffset = Math.max(0.1, 0.1 * zSize);
		double coronalZoffset = Math.max(0.1, 0.1 * ySize);
		double sagittalZoffset = Math.max(0.1, 0.1 * xSize);
		
		if((position.getLastPickedOctant() & 4) != 0)
			axialZoffset *= -1;
		
		if((position.getLastPickedOctant() & 2) == 0)
			coronalZoffset *= -1;
		
		if((position.getLastPickedOctant() & 1) != 0)
			sagittalZoffset *= -1;
		
		// Index i maps to i * size - half, so slice 128 of 256 voxels of size 1 gives 0.
		position.setCurrentCoordinate(xSlice * xSize - xHalf, ySlice * ySize - yHalf, zSlice * zSize - zHalf);
		
		mainDirection = mainSliceDir;
		
		// Z
		crosshairLineVertsZ[0] = xSlice * xSize - xHalf + sagittalZoffset;
		crosshairLineVertsZ[1] = ySlice * ySize - yHalf + coronalZoffset;
		crosshairLineVertsZ[2] = -zHalf;
		crosshairLineVertsZ[3] = xSlice * xSize - xHalf + sagittalZoffset;
		crosshairLineVertsZ[4] = ySlice * ySize - yHalf + coronalZoffset;
		crosshairLineVertsZ[5] = zHalf;
		
		// Y
		crosshairLineVertsY[0] = xSlice * xSize - xHalf + sagittalZoffset;
		crosshairLineVertsY[1] = -yHalf;
		crosshairLineVertsY[2] = zSlice * zSize - zHalf + axialZoffset;
		crosshairLineVertsY[3] = xSlice * xSize - xHalf + sagittalZoffset;
		crosshairLineVertsY[4] = yHalf;
		crosshairLineVertsY[5] = zSlice * zSize - zHalf + axialZoffset;
		
		// X
		crosshairLineVertsX[0] = -xHalf;
		crosshairLineVertsX[1] = ySlice * ySize - yHalf + coronalZoffset;
		crosshairLineVertsX[2] = zSlice * zSize - zHalf + axialZoffset;
		crosshairLineVertsX[3] = xHalf;
		crosshairLineVertsX[4] = ySlice * ySize - yHalf + coronalZoffset;
		crosshairLineVertsX[5] = zSlice * zSize - zHalf + axialZoffset;
		
		// Axial
		activePlaneVertsAxial[0] = -xHalf - xSize / 2.0;
		// The translucent quads are shifted by half a voxel within their plane and sit behind the
		// slice by the nudge, on the side opposite the crosshairs.
		activePlaneVertsAxial[1] = -yHalf + ySize / 2.0;
		activePlaneVertsAxial[2] = zSlice * zSize - zHalf - axialZoffset;
		activePlaneVertsAxial[3] = -xHalf - xSize / 2.0;
		activePlaneVertsAxial[4] = yHalf + ySize / 2.0;
		activePlaneVertsAxial[5] = zSlice * zSize - zHalf - axialZoffset;
		activePlaneVertsAxial[6] = xHalf - xSize / 2.0;
		activePlaneVertsAxial[7] = yHalf + ySize / 2.0;
		activePlaneVertsAxial[8] = zSlice * zSize - zHalf - axialZoffset;
		activePlaneVertsAxial[9] = xHalf - xSize / 2.0;
		activePlaneVertsAxial[10] = -yHalf + ySize / 2.0;
		activePlaneVertsAxial[11] = zSlice * zSize - zHalf - axialZoffset;
		
		// Coronal
		activePlaneVertsCoronal[0] = -xHalf - xSize / 2.0;
		activePlaneVertsCoronal[1] = ySlice * ySize - yHalf - coronalZoffset;
		activePlaneVertsCoronal[2] = -zHalf + zSize / 2.0;
		activePlaneVertsCoronal[3] = -xHalf - xSize / 2.0;
		activePlaneVertsCoronal[4] = ySlice * ySize - yHalf - coronalZoffset;
		activePlaneVertsCoronal[5] = zHalf + zSize / 2.0;
		activePlaneVertsCoronal[6] = xHalf - xSize / 2.0;
		activePlaneVertsCoronal[7] = ySlice * ySize - yHalf - coronalZoffset;
		activePlaneVertsCoronal[8] = zHalf + zSize / 2.0;
		activePlaneVertsCoronal[9] = xHalf - xSize / 2.0;
		activePlaneVertsCoronal[10] = ySlice * ySize - yHalf - coronalZoffset;
		activePlaneVertsCoronal[11] = -zHalf + zSize / 2.0;
		
		// Sagittal
		activePlaneVertsSagittal[0] = xSlice * xSize - xHalf - sagittalZoffset;
		activePlaneVertsSagittal[1] = -yHalf - ySize / 2.0;
		activePlaneVertsSagittal[2] = -zHalf + zSize / 2.0;
		activePlaneVertsSagittal[3] = xSlice * xSize - xHalf - sagittalZoffset;
		activePlaneVertsSagittal[4] = -yHalf - ySize / 2.0;
		activePlaneVertsSagittal[5] = zHalf + zSize / 2.0;
		activePlaneVertsSagittal[6] = xSlice * xSize - xHalf - sagittalZoffset;
		activePlaneVertsSagittal[7] = yHalf - ySize / 2.0;
		activePlaneVertsSagittal[8] = zHalf + zSize / 2.0;
		activePlaneVertsSagittal[9] = xSlice * xSize - xHalf - sagittalZoffset;
		activePlaneVertsSagittal[10] = yHalf - ySize / 2.0;
		activePlaneVertsSagittal[11] = -zHalf + zSize / 2.0;
		
		// Axial Texture
		activePlaneVertsAxialTexture[0] = -xHalf - xSize;
		// The texture quads span the full extent shifted by one voxel and lie on the slice without
		// a nudge; setTexturePlane may overwrite them.
		activePlaneVertsAxialTexture[1] = -yHalf - ySize;
		activePlaneVertsAxialTexture[2] = zSlice * zSize - zHalf;
		activePlaneVertsAxialTexture[3] = xHalf - xSize;
		activePlaneVertsAxialTexture[4] = -yHalf - ySize;
		activePlaneVertsAxialTexture[5] = zSlice * zSize - zHalf;
		activePlaneVertsAxialTexture[6] = xHalf - xSize;
		activePlaneVertsAxialTexture[7] = yHalf - ySize;
		activePlaneVertsAxialTexture[8] = zSlice * zSize - zHalf;
		activePlaneVertsAxialTexture[9] = -xHalf - xSize;
		activePlaneVertsAxialTexture[10] = yHalf - ySize;
		activePlaneVertsAxialTexture[11] = zSlice * zSize - zHalf;
		
		// Coronal Texture
		activePlaneVertsCoronalTexture[0] = -xHalf - xSize;
		activePlaneVertsCoronalTexture[1] = ySlice * ySize - yHalf;
		activePlaneVertsCoronalTexture[2] = -zHalf - zSize;
		activePlaneVertsCoronalTexture[3] = xHalf - xSize;
		activePlaneVertsCoronalTexture[4] = ySlice * ySize - yHalf;
		activePlaneVertsCoronalTexture[5] = -zHalf - zSize;
		activePlaneVertsCoronalTexture[6] = xHalf - xSize;
		activePlaneVertsCoronalTexture[7] = ySlice * ySize - yHalf;
		activePlaneVertsCoronalTexture[8] = zHalf - zSize;
		activePlaneVertsCoronalTexture[9] = -xHalf - xSize;
		activePlaneVertsCoronalTexture[10] = ySlice * ySize - yHalf;
		activePlaneVertsCoronalTexture[11] = zHalf - zSize;
		
		// Sagittal Texture
		activePlaneVertsSagittalTexture[0] = xSlice * xSize - xHalf;
		activePlaneVertsSagittalTexture[1] = -yHalf - ySize;
		activePlaneVertsSagittalTexture[2] = zHalf - zSize;
		activePlaneVertsSagittalTexture[3] = xSlice * xSize - xHalf;
		activePlaneVertsSagittalTexture[4] = -yHalf - ySize;
		activePlaneVertsSagittalTexture[5] = -zHalf - zSize;
		activePlaneVertsSagittalTexture[6] = xSlice * xSize - xHalf;
		activePlaneVertsSagittalTexture[7] = yHalf - ySize;
		activePlaneVertsSagittalTexture[8] = -zHalf - zSize;
		activePlaneVertsSagittalTexture[9] = xSlice * xSize - xHalf;
		activePlaneVertsSagittalTexture[10] = yHalf - ySize;
		activePlaneVertsSagittalTexture[11] = zHalf - zSize;
		
		if(updateSurface)
			updateSurface();
	}

	public void updateAllROILines(LOIShape[] allLOIs) {
		Vector<MarkerLine> syncedMarkers = new Vector<MarkerLine>();
		Vector<MarkerLine> unsyncedMarkers = new Vector<MarkerLine>();
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
		
		while(markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			
			if(ml.getSyncObject() != null) {
				syncedMarkers.add(ml);
			} else {
				unsyncedMarkers.add(ml);
			}
		}
		
		markerIt = syncedMarkers.iterator();
		
		while(markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			allMarkerLines.remove(ml.getNumber());
		}
		
		lineCounter = 1;
		markerIt = unsyncedMarkers.iterator();

		while(markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			allMarkerLines.remove(ml.getNumber());
			ml.setNumber(lineCounter);
			allMarkerLines.put(lineCounter, ml);
			lineCounter++;
		}

		if(allLOIs != null) {
			for (LOIShape allLOI : allLOIs) {
				addMarkerLine(allLOI);
			}
		}
	}

	/**
	 * Same renumbering for points: synced markers are dropped, unsynced ones renumbered from 1 in
	 * order, and every POI is added after them.
	 */
	public void updateAllROIPoints(POI[] allPOIs) {
		Vector<Marker> syncedMarkers = new Vector<Marker>();
		Vector<Marker> unsyncedMarkers = new Vector<Marker>();
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		
		while(markerIt.hasNext()) {
			Marker marker = markerIt.next();
			
			if(marker.getSyncObject() != null) {
				syncedMarkers.add(marker);
			} else {
				unsyncedMarkers.add(marker);
			}
		}
		
		markerIt = syncedMarkers.iterator();
		
		while(markerIt.hasNext()) {
			Marker marker = markerIt.next();
			allMarkers.remove(marker.getNumber());
		}
		
		pointCounter = 1;
		markerIt = unsyncedMarkers.iterator();

		while(markerIt.hasNext()) {
			Marker marker = markerIt.next();
			allMarkers.remove(marker.getNumber());
			marker.setNumber(pointCounter);
			allMarkers.put(pointCounter, marker);
			pointCounter++;
		}

		if(allPOIs != null) {
			for (POI poi : allPOIs) {
				addMarker(poi);
			}
		}
	}
	
	/**
	 * The cursor is blank while a marker is grabbed.
	 */
	public void updateCursor() {
		if(grabbedMarker != null) {
			canvas.setCursor(ScreenSlice.CUSTOM_CURSOR_EMPTY);
		} else {
			canvas.setCursor(ScreenSlice.CUSTOM_CURSOR);
		}
	}
	
	/**
	 * Rebuilds the surface and texture clip planes from the current slices and the picked octant;
	 * with no octant picked (-1), nothing changes. The shader and fixed-function branches use
	 * opposite signs for the same octant bit. With zSlice 40, zSize 1 and zHalf 64, the fourth
	 * value is -24 in one sign case and 24 in the other.
	 */
	public void updateModelClips() {
		//DO nothing
		if(position.getLastPickedOctant() == -1) {
			return;
		}
		
		if(preferences.isUsingObliqueCutPlane()) {
			// The oblique dialog must exist while the oblique cut plane is in use.
			obliquePlaneDialog.updateTransform();
		}
		
		if(isUsingShaders()) {
			if((position.getLastPickedOctant() & 4) != 0) {
				axialModClip[0] = 0; 
				axialModClip[1] = 0; 
				axialModClip[2] = 1; 
				axialModClip[3] = (float)((zSlice * zSize) - zHalf);
			} else {
				axialModClip[0] = 0; 
				axialModClip[1] = 0; 
				axialModClip[2] = -1; 
				axialModClip[3] = (float)((zSlice * -zSize) + zHalf);
			}

			if((position.getLastPickedOctant() & 2) != 0) {
				coronalModClip[0] = 0; 
				coronalModClip[1] = -1; 
				coronalModClip[2] = 0; 
				coronalModClip[3] = (float)((ySlice * -ySize) + yHalf);
			} else {
				coronalModClip[0] = 0; 
				coronalModClip[1] = 1; 
				coronalModClip[2] = 0; 
				coronalModClip[3] = (float)((ySlice * ySize) - yHalf);		
			}
				
			if((position.getLastPickedOctant() & 1) != 0) {
				sagittalModClip[0] = 1; 
				sagittalModClip[1] = 0; 
				sagittalModClip[2] = 0; 
				sagittalModClip[3] = (float)((xSlice * xSize) - xHalf);
			} else {
				sagittalModClip[0] = -1; 
				sagittalModClip[1] = 0; 
				sagittalModClip[2] = 0; 
				sagittalModClip[3] = (float)((xSlice * -xSize) + xHalf);	
			}
		} else {
			if((position.getLastPickedOctant() & 4) == 0) {
				axialModClip[0] = 0; 
				axialModClip[1] = 0; 
				axialModClip[2] = -1; 
				axialModClip[3] = (float)((zSlice * zSize) - zHalf);
			} else {
				axialModClip[0] = 0; 
				axialModClip[1] = 0; 
				axialModClip[2] = 1; 
				axialModClip[3] = (float)((zSlice * -zSize) + zHalf);
			}

			if((position.getLastPickedOctant() & 2) == 0) {
				coronalModClip[0] = 0; 
				coronalModClip[1] = 1; 
				coronalModClip[2] = 0; 
				coronalModClip[3] = (float)((ySlice * -ySize) + yHalf);
			} else {
				coronalModClip[0] = 0; 
				coronalModClip[1] = -1; 
				coronalModClip[2] = 0; 
				coronalModClip[3] = (float)((ySlice * ySize) - yHalf);		
			}
				
			if((position.getLastPickedOctant() & 1) == 0) {
				sagittalModClip[0] = -1; 
				sagittalModClip[1] = 0; 
				sagittalModClip[2] = 0; 
				sagittalModClip[3] = (float)((xSlice * xSize) - xHalf);
			} else {
				sagittalModClip[0] = 1; 
				sagittalModClip[1] = 0; 
				sagittalModClip[2] = 0; 
				sagittalModClip[3] = (float)((xSlice * -xSize) + xHalf);	
			}
		}
				
		// The texture clip planes keep double precision and take their sign per bit independently
		// of shader use.
		if((position.getLastPickedOctant() & 4) == 0) {
			axialTextureModClip[0] = 0; 
			axialTextureModClip[1] = 0; 
			axialTextureModClip[2] = 1; 
			axialTextureModClip[3] = (zSlice * -zSize) + zHalf;
		} else {
			axialTextureModClip[0] = 0; 
			axialTextureModClip[1] = 0; 
			axialTextureModClip[2] = -1; 
			axialTextureModClip[3] = (zSlice * zSize) - zHalf;
		}

		if((position.getLastPickedOctant() & 2) != 0) {
			coronalTextureModClip[0] = 0; 
			coronalTextureModClip[1] = 1; 
			coronalTextureModClip[2] = 0; 
			coronalTextureModClip[3] = (ySlice * -ySize) + yHalf;
		} else {
			coronalTextureModClip[0] = 0; 
			coronalTextureModClip[1] = -1; 
			coronalTextureModClip[2] = 0; 
			coronalTextureModClip[3] = (ySlice * ySize) - yHalf;		
		}
			
		if((position.getLastPickedOctant() & 1) != 0) {
			sagittalTextureModClip[0] = -1; 
			sagittalTextureModClip[1] = 0; 
			sagittalTextureModClip[2] = 0; 
			sagittalTextureModClip[3] = (xSlice * xSize) - xHalf;
		} else {
			sagittalTextureModClip[0] = 1; 
			sagittalTextureModClip[1] = 0; 
			sagittalTextureModClip[2] = 0; 
			sagittalTextureModClip[3] = (xSlice * -xSize) + xHalf;	
		}

		// The shader copies are derived from the planes just written.
		updateModelClipTransforms();
	}

	/**
	 * Stores the oblique plane and derives texture clip planes for the slices. For directions 1
	 * and 2 the components of the caller's cutPlane are negated in place. With direction 1 axial
	 * gets (x, -y, z, w); with direction 2 axial gets (-x, -y, z, w) and coronal (-x, y, z, w).
	 * Sagittal gets the flipped plane for all three directions.
	 */
	public void updateObliqueCutPlane(Vector4d cutPlane, int direction) {
		position.setObliqueDirection(direction);
		
		obliqueModClip[0] = (float)cutPlane.x;
		obliqueModClip[1] = (float)cutPlane.y;
		obliqueModClip[2] = (float)cutPlane.z;
		obliqueModClip[3] = (float)cutPlane.w;
				
		if ( direction == 0 ) {
			Vector4d plane = SurfaceUtils.flipPlane(cutPlane);
			sagittalTextureModClipOblique[0] = plane.x;
			sagittalTextureModClipOblique[1] = plane.y;
			sagittalTextureModClipOblique[2] = plane.z;
			sagittalTextureModClipOblique[3] = plane.w;
				
			coronalTextureModClipOblique[0] = cutPlane.x;
			coronalTextureModClipOblique[1] = cutPlane.y;
			coronalTextureModClipOblique[2] = cutPlane.z;
			coronalTextureModClipOblique[3] = cutPlane.w;
				
			axialTextureModClipOblique[0] = cutPlane.x;
			axialTextureModClipOblique[1] = cutPlane.y;
			axialTextureModClipOblique[2] = cutPlane.z;
			axialTextureModClipOblique[3] = cutPlane.w;
		} else if ( direction == 1 ) {
			Vector4d plane = SurfaceUtils.flipPlane(cutPlane);
			sagittalTextureModClipOblique[0] = plane.x;
			sagittalTextureModClipOblique[1] = plane.y;
			sagittalTextureModClipOblique[2] = plane.z;
			sagittalTextureModClipOblique[3] = plane.w;
				
			coronalTextureModClipOblique[0] = cutPlane.x;
			coronalTextureModClipOblique[1] = cutPlane.y;
			coronalTextureModClipOblique[2] = cutPlane.z;
			coronalTextureModClipOblique[3] = cutPlane.w;
				
			cutPlane.y = cutPlane.y * -1;
				
			axialTextureModClipOblique[0] = cutPlane.x;
			axialTextureModClipOblique[1] = cutPlane.y;
			axialTextureModClipOblique[2] = cutPlane.z;
			axialTextureModClipOblique[3] = cutPlane.w;
		} else if ( direction == 2 ) {
			Vector4d plane = SurfaceUtils.flipPlane(cutPlane);
			sagittalTextureModClipOblique[0] = plane.x;
			sagittalTextureModClipOblique[1] = plane.y;
			sagittalTextureModClipOblique[2] = plane.z;
			sagittalTextureModClipOblique[3] = plane.w;
				
			cutPlane.x = cutPlane.x * -1;
			cutPlane.y = cutPlane.y * -1;
			axialTextureModClipOblique[0] = cutPlane.x;
			axialTextureModClipOblique[1] = cutPlane.y;
			axialTextureModClipOblique[2] = cutPlane.z;
			axialTextureModClipOblique[3] = cutPlane.w;
				
			cutPlane.y = cutPlane.y * -1;
			coronalTextureModClipOblique[0] = cutPlane.x;
			coronalTextureModClipOblique[1] = cutPlane.y;
			coronalTextureModClipOblique[2] = cutPlane.z;
			coronalTextureModClipOblique[3] = cutPlane.w;
		}
		
		viewer.updateSurfaceTextures(false);
	}
	
	/**
	 * Reshapes the marker line synced to this LOI from the LOI's current points; LOIs with fewer
	 * than two points are skipped.
	 */
	public void updateROILine(LOIShape loi) {
		Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();

		while(markerIt.hasNext()) {
			MarkerLine ml = markerIt.next();
			LOIShape syncedLOI = ml.getSyncObject();
			
			if(((Object) loi).equals(syncedLOI) && loi.getNumPoints() > 1) {
				Point3d[] points = createPointsForMarkerLine(syncedLOI, syncedLOI.getSliceNum(), syncedLOI.getSliceDirection());
				ml.editLine(points);
				break;
			}
		}
	}
	
	/**
	 * Extends the synced slice viewer line with a segment from startPoint to currentLoc, both
	 * converted from scene points to voxel indices. The 2D path uses the in-plane axes of the
	 * LOI's slice: x and y for axial, x and z for coronal, y and z for sagittal.
	 */
	public void updateROILineInSliceViewer(Point3d startPoint, Point3d currentLoc, MarkerLine line) { 
		if(isSyncingShapes()) {
			if(allPointsInSlicePlane(line)) {
				GeneralPath path = new GeneralPath();
				Coordinate start = position.convertPointToCoordinate(startPoint);
				Coordinate end = position.convertPointToCoordinate(currentLoc);
				LOIShape syncShape = line.getSyncObject(); 
			
				if (syncShape.getSliceDirection() == 0) { 	
					path.moveTo(start.xInt, start.yInt);
					path.lineTo(end.xInt, end.yInt);
					syncShape.connect(new LOIShape(path.getPathIterator(null), start.zInt, syncShape.getColor(), viewer, viewer), new Point(start.xInt, start.yInt));
				} else if (syncShape.getSliceDirection() == 1) {
					path.moveTo(start.xInt, start.zInt);
					path.lineTo(end.xInt, end.zInt);
					syncShape.connect(new LOIShape(path.getPathIterator(null), start.yInt, syncShape.getColor(), viewer, viewer), new Point(start.xInt, start.zInt));
				} else { 
					path.moveTo(start.yInt, start.zInt);
					path.lineTo(end.yInt, end.zInt);
					syncShape.connect(new LOIShape(path.getPathIterator(null), start.xInt, syncShape.getColor(), viewer, viewer), new Point(start.yInt, start.zInt));
				}
			} else {
				// The line no longer lies in one slice, so its LOI is detached and removed from
				// the slice viewer.
				LOIShape syncShape = line.getSyncObject(); 
				line.setSyncObject(null);
				viewer.removeLineFromSurface(syncShape);
			}
		}
		
		getViewer().updateViewer();
	}
	
	/**
	 * Moves the marker synced to this POI to the POI's position, and reshapes the lines through
	 * it.
	 */
	public void updateROIPoint(POI poi) {
		Iterator<Marker> markerIt = allMarkers.values().iterator();
		Coordinate coor = new Coordinate();
		
		while(markerIt.hasNext()) {
			Marker marker = markerIt.next();
			POI syncedPOI = marker.getSyncObject();
			
			if(((Object) poi).equals(syncedPOI)) {
				coor.xDbl = poi.getX();
				coor.yDbl = poi.getY();
				coor.zDbl = poi.getZ();
				
				Point3d point = position.convertCoordinateToPoint(coor);
				updateMarker(marker, marker.getPoint(), point, true, true);
				break;
			}
		}
	}
	
	/**
	 * Colour bits are added to needROIUpdateMask and cleared again in the same call. More than one
	 * bit rebuilds every colour; a single bit rebuilds that colour. A mask of 0b100 selects colour
	 * 2, while 0b101 rebuilds all.
	 */
	public void updateROIShape(long changedMask, int slice, int direction) { 
		needROIUpdateMask = needROIUpdateMask | changedMask;
		boolean all = (Long.bitCount(needROIUpdateMask) > 1); 
		int color = all ? -1 : BitUtilities.findHighestOneBitIndex(needROIUpdateMask);
		needROIUpdateMask = 0;

		doUpdateROIShape(all, color, slice, direction);
	}

	@Override
	public void updateSurface() {
		// canvas is null after dispose, which makes this a no-op from then on.
		if (canvas != null) {
			canvas.display();
		}
	}

	public void updateSurfaceColorAtTimepoint() {
		startSyncOverlays();
	}

	@Override
	public void updateSurfaceTextures() {
		viewer.updateSurfaceTextures(true);
	}

	/**
	 * The slice images are copied into the larger power-of-two images and uploaded at the next
	 * draw of each texture.
	 */
	public void updateTextures(BufferedImage axialTextureImg, BufferedImage coronalTextureImg, BufferedImage sagittalTextureImg) {
		texturesDirty = true;
		copySrcIntoDstAt(axialTextureImg, textureImageAxial);
		copySrcIntoDstAt(coronalTextureImg, textureImageCoronal);
		copySrcIntoDstAt(sagittalTextureImg, textureImageSagittal);
	}

	/**
	 * If the image transform changed, or forceUpdate is set, overlay colours are rescheduled and
	 * the shader clip planes recomputed. The timer collapses the repeated schedule calls into one
	 * sync.
	 */
	public void updateTransform(double[][] xform, boolean forceUpdate) {
		boolean changed = position.updateImageTransform(xform);

		if(changed || forceUpdate) { 
			Iterator<CompositeSurface> it = surfaces.iterator(); 
			CompositeSurface surface;

			while(it.hasNext()) { 
				surface = it.next();

				if(surface.getMaterial().isShowOverlayColors()) {
					startSyncOverlays();
				}
			}
			
			updateModelClipTransforms();
		}
	}

	/**
	 * Add a marker to the surface scene.
	 *
	 * @param coor Position where the marker is added
	 * @param color Marker post color index
	 * @param syncObj Marker POI
	 * @param setFromSurface If this is from the surface or not
	 * @return Marker added
	 */
	private Marker addMarker(Coordinate coor, int color, POI syncObj, boolean setFromSurface) {
		// Converts the voxel coordinate to a scene point first.
		return addMarker(position.convertCoordinateToPoint(coor), color, syncObj, setFromSurface);
	}

	/**
	 * Add a marker to the surface scene.
	 *
	 * @param point position where the marker is added
	 * @param colorIndex Marker post color index
	 * @param syncObj Marker POI
	 * @param setFromSurface If this is from the surface or not
	 * @return Added Marker
	 */
	private Marker addMarker(Point3d point, int colorIndex, POI syncObj, boolean setFromSurface) {
		// Numbers the marker with pointCounter. If that key is already taken, the marker is
		// returned but not stored, and the counter does not move.
		Color color = ROIColor.getColor(colorIndex);
		Marker marker;
		Coordinate coor = null;
		
		coor = position.convertPointToCoordinate(point);
		boolean isWorld = viewer.getMango().getToolBox().isWorldMode();

		if(isWorld) {
			volData.convertIndexToWorldCoordinate(coor);
		}

		marker = new Marker(this, point, pointCounter, color);
		marker.setFromSurface(setFromSurface);

		marker.setSyncObject(syncObj);

		if(!allMarkers.containsKey(pointCounter)) {
			allMarkers.put(pointCounter, marker);
			pointCounter++;
		}

		return marker;
	}

	/**
	 * Each timer tick stores the latest read-back frame and asks display for a new one; if no
	 * frame was drawn since the previous tick, the same image is stored again. From 1200 frames
	 * on, 40 seconds at 30 fps, the listener's videoCaptureEnded is called on every tick while the
	 * timer runs.
	 */
	private synchronized void captureVideo() {
		needsVideoCapture = true;

		if(currentVideoFrame != null) {
			videoFrames.add(currentVideoFrame);
			
			if (videoFrames.size() >= 1200) {
				videoCaptureListener.videoCaptureEnded();
			}
		}
	}

	private void addROIPointInSliceViewer(Marker marker) {
		// Only markers inside the volume get a slice viewer point.
		Coordinate current = position.convertPointToCoordinate(marker.getPoint(), true);

		if(viewer.containsIndex(current)) {
			POI poi = viewer.addPointFromSurface(current, getColorIndex(marker.getColorObj()));
			marker.setSyncObject(poi);
			viewer.updateViewer();
		}
	}

	/**
	 * Add a list of surfaces and loi strings.
	 *
	 * @param surfaces surfaces
	 * @param shapes loi strings
	 */
	private void addSurfaceFromFile(Surface[] surfaces, Vector<Shape> shapes) {
		// Queues every surface; display then loads them one per frame, followed by the shapes.
		if(surfaces != null) {
			loadingShapeData = shapes;
			surfacesToLoad = new Vector<CompositeSurface>();
			CompositeSurface compositeSurface;
	
			for(Surface surface: surfaces) {
				compositeSurface = makeCompositeSurface(surface);
				surfacesToLoad.add(compositeSurface);
			}
		}
	}

	private boolean allPointsInSlicePlane(MarkerLine ml) {
		// True only when the line is synced and every point's voxel index lies on the LOI's slice;
		// for an axial LOI on slice 30, every point needs zInt 30.
		LOIShape syncObj = ml.getSyncObject();

		if(syncObj != null) {
			int dir = syncObj.getSliceDirection();
			int slice = syncObj.getSliceNum();
			Coordinate coor;
			Point3d[] points = ml.getPoints();
	
			for (Point3d point : points) {
				coor = position.convertPointToCoordinate(point);
				
				if(dir == 0) {
					if (coor.zInt != slice) { 
						return false;
					}
				} else if(dir == 1) {
					if (coor.yInt != slice) { 
						return false;
					}
				} else {
					if (coor.xInt != slice) { 
						return false;
					}	
				} 
			}
	
			return true;		
		} else {
			return false;
		}
	}

	
	private void checkCompatibility(GL2 gl){
		// Prompts appear at most once per application run and never in an applet. The error for
		// missing GL2 does not depend on the prompt flag. The capable warning appears when the
		// system could use shaders but they are off, and the incapable warning when shaders are on
		// but cannot be used.
		final boolean shouldPrompt = !alreadyWarnedAboutUsingBetterGraphics && !viewer.getMango().isApplet();
		final Version glVersion = getVersion(gl, GL2.GL_VERSION);
		final Version glslVersion = getVersion(gl, GL2.GL_SHADING_LANGUAGE_VERSION);
		final boolean capableGL2 = gl.isGL2();
		final boolean capableGLSL = gl.hasGLSL();
		final boolean capableBetterGraphics = glVersion.isGreaterThanOrEqualTo(BETTER_GRAPHICS_VERSION_MIN) && glslVersion.isGreaterThanOrEqualTo(BETTER_GRAPHICS_SHADER_VERSION_MIN);
		canUseVBO = glVersion.isGreaterThanOrEqualTo(VBO_VERSION_MIN);
		
		needsShowError = !capableGL2;
		needsShowCapableWarning = capableGL2 && capableGLSL && capableBetterGraphics && !canUseShaders() && shouldPrompt;
		needsShowIncapableWarning = (!capableGL2 || !capableGLSL || !capableBetterGraphics) && canUseShaders() && shouldPrompt;
		
		// The notice appears on the Swing thread 10 seconds after init.
		if (needsShowError || needsShowCapableWarning || needsShowIncapableWarning){
			//The warning is shown on the Swing thread after a 10 second delay
			warningTimer = new Timer();
			final TimerTask task = new TimerTask() {
				@Override
			     public void run(){
					SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
						@Override
						public void run() {
							showWarning();
						}
					});
			     }
			};
			warningTimer.schedule(task, 10000);
		}
	}
	
	/**
	 * Frees the shader program and each surface's GL data while the context is current, cancels
	 * the warning timer, clears the window and detaches it from the slice viewer's window. viewer
	 * is cleared last because the lines above still use it.
	 */
	private void clear(GL2 gl){
		if (canUseShaders()){
			deleteShaders(gl, shaderProgram);
			shaderProgram = 0;
		}
		for (CompositeSurface surface : surfaces){
			if (surface != null){
				surface.clear(gl, this, canUseVBO);
				surface = null;
			}
		}
		
		if (warningTimer != null){
			warningTimer.cancel();
			warningTimer = null;
		}
		
		caps = null;
		factory = null;
		position = null;
		textureImageAxial = null;
		textureImageCoronal = null;
		textureImageSagittal = null;
		axialTexture = null;
		coronalTexture = null;
		sagittalTexture = null;
		glu = null;
		canvas = null;
		frame.clear();
		frame = null;
		viewer.getViewerFrame().removeStickyWindow(this);
		viewer = null;
	}
	
	/**
	 * Releases the builder after a build completes or a shape is added.
	 */
	private void clearFactory(){
		if (factory != null){
			factory.clear();
			factory = null;
		}
	}
	
	//Utility function for creating a point to draw LOIShapes on 3D surfaces.
	//The slice index fills the coordinate axis that belongs to the given direction.
	private Point3d createPointForMarkerLine(Point point, int slice, int direction){
		// With direction 1, point (12, 40) on slice 30 gives voxel (12, 30, 40); with direction 2
		// it gives (30, 12, 40).
		if (direction == 0){
			return position.convertCoordinateToPoint(new Coordinate(point.x, point.y, slice));
		} else if (direction == 1){
			return position.convertCoordinateToPoint(new Coordinate(point.x, slice, point.y));
		} else {
			return position.convertCoordinateToPoint(new Coordinate(slice, point.x, point.y));
		}
	}
	
	//Creates the 3D line segment end points for a LOIShape drawn on the given slice
	//Depending on input, the number of points in the LOIShape may not match the number of points in the output.
	private Point3d[] createPointsForMarkerLine(LOIShape shape, int slice, int direction){
		// An open shape gives two entries per segment, and a closed shape one more segment back to
		// the start. An open shape of 4 points gives 6 entries, p0 p1 p1 p2 p2 p3; closed, it
		// gives 8 ending with p3 p0. The shape needs at least two points, and neighbouring
		// segments share Point3d objects.
		final boolean isClosed = shape.isClosed();
		final Vector<Point> points = shape.getPointsCopy();
		final int numPoints = ((points.size() - (isClosed ? 0 : 1)) * 2);
		final Point3d[] points3d = new Point3d[numPoints];
		
		int ctr3d = 0;
		
		final Iterator<Point> it = points.iterator();
		
		//Get first point
		Point point = it.next();
		final Point3d startPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
		
		//Get second point
		point = it.next();
		Point3d previousPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
		
		//Draw 'tween points and any final point
		while (it.hasNext()){
			point = it.next();
			points3d[ctr3d++] = previousPoint;
			previousPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
		}
		
		//If shape is closed, close the loop
		if (isClosed){
			points3d[ctr3d++] = previousPoint;
			points3d[ctr3d] = startPoint;
		}
		
		return points3d;
	}
	
	//Create progress listener in Mango toolbar
	private synchronized void createProgressListener(){
		if (progressBarListener == null){
			progressBarListener = viewer.getMango().getToolBox();
		}
	}
	
	/**
	 * Draws one label. Without an explicit colour, the colour follows orientation certainty: the
	 * background's opposite at 2, a fixed low-certainty colour at 1, and an unknown-orientation
	 * colour otherwise. The position is transformed by the model transform on the CPU and drawn
	 * with an identity modelview.
	 */
	private void doRenderText(GL2 gl, String text, double xLoc, double yLoc, double zLoc, float[] color, boolean drawShadow){
		
		//Logic to get location in openGL space of what is at location 
		gl.glPushMatrix();
		gl.glLoadIdentity();
		
		if (color != null){
			gl.glColor4d(color[0], color[1], color[2], 1);
			
		} else if (viewer.getOrientationCertainty() == 2){
			gl.glColor4d(background.getOpposite(background.getRed()), background.getOpposite(background.getGreen()), background.getOpposite(background.getBlue()), 1);
			
		} else if (viewer.getOrientationCertainty() == 1){
			gl.glColor4d(
					Background.LOW_ORIENTATION_CERTAINTY_BACKGROUND.get(0).floatValue(),
					Background.LOW_ORIENTATION_CERTAINTY_BACKGROUND.get(1).floatValue(),
					Background.LOW_ORIENTATION_CERTAINTY_BACKGROUND.get(2).floatValue(),
					1);
			
		} else {//unknown orientation
			gl.glColor4d(
					Background.UNKNOWN_ORIENTATION_CERTAINTY_BACKGROUND.get(0).floatValue(),
					Background.UNKNOWN_ORIENTATION_CERTAINTY_BACKGROUND.get(1).floatValue(),
					Background.UNKNOWN_ORIENTATION_CERTAINTY_BACKGROUND.get(2).floatValue(),
					1);
			
		}
		
		final double[] coord = position.applyModelTransform(xLoc, yLoc, zLoc);
		
		//draw3D baseline is y=0 (draws up from there)
		//draw3D first coordinate is the left of the drawn area
		
		final Rectangle2D bounds = ((TextRenderer) textRenderer).getBounds(text);
		// Centres the text on the point. The text is scaled by 0.2 times scaleFactor, so a
		// 100-wide bound at scaleFactor 1 shifts left by 10. A shadow copy is offset by -0.75,
		// -0.75 and -1.
		final double alignOffset = -0.2f * scaleFactor * bounds.getWidth()/2;
		final double heightOffset = -0.2f * scaleFactor * bounds.getHeight()/2;
		((TextRenderer) textRenderer).draw3D(text, (float) (alignOffset+coord[0]) - (drawShadow ? 0.75f : 0), 
				(float) (heightOffset+coord[1]) - (drawShadow ? 0.75f : 0), 
				(float) (coord[2]) - (drawShadow ? 1 : 0), 
				(float) (0.2f * scaleFactor));
		
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		
		((TextRenderer) textRenderer).flush();
		gl.glPopMatrix();
		
	}
	
	private void doSyncOverlays(CompositeSurface surface){
		if (syncingOverlays){ return; }
		
		syncingOverlays = true;
		
		if (viewer != null && !viewer.isClosing()){
			final ScreenVolume[] overlays = viewer.getOverlayManager().getAllOverlays();
			for (ScreenVolume sv : overlays){
				if (sv != null && (!surface.getMaterial().isShowOnlyThisOverlayColors() || surface.getAssociatedOvelray() == sv.getVolume())){
					sv.addOverlayListener(this);
					SurfaceOverlay overlay = surface.getOverlay(sv);
					if (overlay == null){
						overlay = surface.addOverlay(sv);
					}
					final SurfaceScalarsBuilder scalarsBuilder = new SurfaceScalarsBuilder(viewer, position, surface, viewer.getBaseVolume(), overlay);
					scalarsBuilder.buildScalars(this, surface.getMaterial().getDistance(), SurfaceScalarsBuilder.getStepSizeDefault(this));
				}
			}
		}
		
		syncingOverlays = false;
		syncOverlaysTimer = null;
	}
	
	//Draws the axial slice as a textured quad, clipped by the coronal and sagittal cut planes
	private void drawAxialTexture(GL2 gl, boolean flipCullFace, boolean clip){
		if (clip){
			gl.glEnable(GL2.GL_CULL_FACE);
		}
		
		if (flipCullFace){
			gl.glCullFace(GL2.GL_BACK);
		} else {
			gl.glCullFace(GL2.GL_FRONT);
		}
		gl.glPolygonMode(GL2.GL_FRONT, GL2.GL_FILL);
		
		if (texturesDirty){
			final TextureData td = AWTTextureIO.newTextureData(gl.getGLProfile(), textureImageAxial, false);
			if (axialTexture != null){
				axialTexture.updateImage(gl, td);
			} else {
				axialTexture = TextureIO.newTexture(td);
			}
		}
		
		if (axialTexture != null){
			if (preferences.isUsingCoronalCutPlane()){
				if (isObliqueCoronal()){
					gl.glClipPlane(GL2.GL_CLIP_PLANE4, coronalTextureModClipOblique, 0);
				} else {
					gl.glClipPlane(GL2.GL_CLIP_PLANE4, coronalTextureModClip, 0);
				}
				gl.glEnable(GL2.GL_CLIP_PLANE4);
			}
			if (preferences.isUsingSagittalCutPlane()){
				if (isObliqueSagittal()){
					gl.glClipPlane(GL2.GL_CLIP_PLANE5, sagittalTextureModClipOblique, 0);
				} else {
					gl.glClipPlane(GL2.GL_CLIP_PLANE5, sagittalTextureModClip, 0);
				}
				gl.glEnable(GL2.GL_CLIP_PLANE5);
			}

			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL2.GL_BLEND);
			gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GREATER, 0f);
			
			axialTexture.enable(gl);
			axialTexture.bind(gl);
		    
			if (Mango.isVoxelDisplay()){
				axialTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
				axialTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
				
			} else {
				axialTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
				axialTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
				
			}
			if (preferences.isShowSlices()){
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_REPLACE);
				
				gl.glBegin(GL2.GL_QUADS);
					gl.glTexCoord2d(axialTextureCoors[0], axialTextureCoors[1]);
					gl.glVertex3d(activePlaneVertsAxialTexture[0], activePlaneVertsAxialTexture[1], activePlaneVertsAxialTexture[2]);
					
					gl.glTexCoord2d(axialTextureCoors[2], axialTextureCoors[3]);
					gl.glVertex3d(activePlaneVertsAxialTexture[3], activePlaneVertsAxialTexture[4], activePlaneVertsAxialTexture[5]);
					
					gl.glTexCoord2d(axialTextureCoors[4], axialTextureCoors[5]);
					gl.glVertex3d(activePlaneVertsAxialTexture[6], activePlaneVertsAxialTexture[7], activePlaneVertsAxialTexture[8]);
					
					gl.glTexCoord2d(axialTextureCoors[6], axialTextureCoors[7]);
					gl.glVertex3d(activePlaneVertsAxialTexture[9], activePlaneVertsAxialTexture[10], activePlaneVertsAxialTexture[11]);
				gl.glEnd();
			}
			
			axialTexture.disable(gl);
									
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL2.GL_BLEND);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_CLIP_PLANE3);
			gl.glDisable(GL2.GL_CLIP_PLANE4);
			gl.glDisable(GL2.GL_CLIP_PLANE5);
		}
		
		gl.glDisable(GL2.GL_CULL_FACE);
	}
	
	private void drawCoronalTexture(GL2 gl, boolean flipCullFace, boolean clip){
		if (clip){
			gl.glEnable(GL2.GL_CULL_FACE);
		}
		
		if (flipCullFace){
			gl.glCullFace(GL2.GL_BACK);
		} else {
			gl.glCullFace(GL2.GL_FRONT);
		}
		gl.glPolygonMode(GL2.GL_FRONT, GL2.GL_FILL);
		
		if (texturesDirty){
			final TextureData td = AWTTextureIO.newTextureData(gl.getGLProfile(), textureImageCoronal, false);
			if (coronalTexture != null){
				coronalTexture.updateImage(gl, td);
			} else {
				coronalTexture = TextureIO.newTexture(td);
			}
		}
		
		if (coronalTexture != null){
			if (preferences.isUsingAxialCutPlane()){
				if (isObliqueAxial()){
					gl.glClipPlane(GL2.GL_CLIP_PLANE3, axialTextureModClipOblique, 0);
				} else {
					gl.glClipPlane(GL2.GL_CLIP_PLANE3, axialTextureModClip, 0);
				}
				gl.glEnable(GL2.GL_CLIP_PLANE3);
			}
			if (preferences.isUsingSagittalCutPlane()){
				if (isObliqueSagittal()){
					gl.glClipPlane(GL2.GL_CLIP_PLANE5, sagittalTextureModClipOblique, 0);
				} else {
					gl.glClipPlane(GL2.GL_CLIP_PLANE5, sagittalTextureModClip, 0);
				}
				gl.glEnable(GL2.GL_CLIP_PLANE5);
			}
			
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL2.GL_BLEND);
			gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GREATER, 0.5f);
			
			coronalTexture.enable(gl);
			coronalTexture.bind(gl);
		    
			if (Mango.isVoxelDisplay()){
				coronalTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
				coronalTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
				
			} else {
				coronalTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
				coronalTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
				
			}
			if (preferences.isShowSlices()){
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_REPLACE);
				
				gl.glBegin(GL2.GL_QUADS);
					gl.glTexCoord2d(coronalTextureCoors[0], coronalTextureCoors[1]);
					gl.glVertex3d(activePlaneVertsCoronalTexture[0], activePlaneVertsCoronalTexture[1], activePlaneVertsCoronalTexture[2]);
					
					gl.glTexCoord2d(coronalTextureCoors[2], coronalTextureCoors[3]);
					gl.glVertex3d(activePlaneVertsCoronalTexture[3], activePlaneVertsCoronalTexture[4], activePlaneVertsCoronalTexture[5]);
					
					gl.glTexCoord2d(coronalTextureCoors[4], coronalTextureCoors[5]);
					gl.glVertex3d(activePlaneVertsCoronalTexture[6], activePlaneVertsCoronalTexture[7], activePlaneVertsCoronalTexture[8]);
					
					gl.glTexCoord2d(coronalTextureCoors[6], coronalTextureCoors[7]);
					gl.glVertex3d(activePlaneVertsCoronalTexture[9], activePlaneVertsCoronalTexture[10], activePlaneVertsCoronalTexture[11]);
				gl.glEnd();
			}
			
			
			coronalTexture.disable(gl);
									
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL2.GL_BLEND);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_CLIP_PLANE3);
			gl.glDisable(GL2.GL_CLIP_PLANE4);
			gl.glDisable(GL2.GL_CLIP_PLANE5);
		}
		gl.glDisable(GL2.GL_CULL_FACE);
	}

	
    private void drawSagittalTexture(GL2 gl, boolean flipCullFace, boolean clip) {
        if(clip) {
            gl.glEnable(GL.GL_CULL_FACE);
        }

        if(flipCullFace) {
            gl.glCullFace(GL.GL_BACK);
        } else {
            gl.glCullFace(GL.GL_FRONT);
        }
        
        gl.glPolygonMode(GL.GL_FRONT, GL2.GL_FILL);
        
        if(texturesDirty) {
            final TextureData td = AWTTextureIO.newTextureData(gl.getGLProfile(), textureImageSagittal, false);
            if(sagittalTexture != null) {
                sagittalTexture.updateImage(gl, td);
            } else {
                sagittalTexture = TextureIO.newTexture(td);
            }
        }

        if(sagittalTexture != null) {
            if(preferences.isUsingAxialCutPlane()) {
                if(isObliqueAxial()) {
                    gl.glClipPlane(GL2.GL_CLIP_PLANE3, axialTextureModClipOblique, 0);
                } else {
                    gl.glClipPlane(GL2.GL_CLIP_PLANE3, axialTextureModClip, 0);
                }
                gl.glEnable(GL2.GL_CLIP_PLANE3);
            }

            if(preferences.isUsingCoronalCutPlane()) {
                if(isObliqueCoronal()) {
                    gl.glClipPlane(GL2.GL_CLIP_PLANE4, coronalTextureModClipOblique, 0);
                } else {
                    gl.glClipPlane(GL2.GL_CLIP_PLANE4, coronalTextureModClip, 0);
                }
                gl.glEnable(GL2.GL_CLIP_PLANE4);
            }

            gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL.GL_BLEND);
            gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnable(GL2.GL_ALPHA_TEST);
            gl.glAlphaFunc(GL.GL_GREATER, 0.0f);

            sagittalTexture.enable(gl);
            sagittalTexture.bind(gl);

            if(Mango.isVoxelDisplay()) {
                sagittalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
                sagittalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            } else {
                sagittalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
                sagittalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
            }
            if(preferences.isShowSlices()) {
                gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);
                gl.glBegin(GL2.GL_QUADS);
                    gl.glTexCoord2d(sagittalTextureCoors[0], sagittalTextureCoors[1]);
                    gl.glVertex3d(activePlaneVertsSagittalTexture[0], activePlaneVertsSagittalTexture[1], activePlaneVertsSagittalTexture[2]);
                    gl.glTexCoord2d(sagittalTextureCoors[2], sagittalTextureCoors[3]);
                    gl.glVertex3d(activePlaneVertsSagittalTexture[3], activePlaneVertsSagittalTexture[4], activePlaneVertsSagittalTexture[5]);
                    gl.glTexCoord2d(sagittalTextureCoors[4], sagittalTextureCoors[5]);
                    gl.glVertex3d(activePlaneVertsSagittalTexture[6], activePlaneVertsSagittalTexture[7], activePlaneVertsSagittalTexture[8]);
                    gl.glTexCoord2d(sagittalTextureCoors[6], sagittalTextureCoors[7]);
                    gl.glVertex3d(activePlaneVertsSagittalTexture[9], activePlaneVertsSagittalTexture[10], activePlaneVertsSagittalTexture[11]);
                gl.glEnd();
            }
            sagittalTexture.disable(gl);

            gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL.GL_BLEND);
            gl.glDisable(GL2.GL_ALPHA_TEST);
            gl.glDisable(GL2.GL_CLIP_PLANE3);
            gl.glDisable(GL2.GL_CLIP_PLANE4);
            gl.glDisable(GL2.GL_CLIP_PLANE5);
        }

        gl.glDisable(GL.GL_CULL_FACE);
	}
		
	private CompositeSurface findSurface(String name) {
        Iterator<CompositeSurface> it = surfaces.iterator();
        it.next();
        while(it.hasNext()) {
            CompositeSurface surface = it.next();
            if(surface.getName().startsWith(name)) {
                return surface;
            }
        }

        return null;
	}
		
    private int getDynamicMode(MouseEvent me) {
        if(me.isAltDown()) {
            if(me.isShiftDown()) {
               return 1;
            } else {
               return 2;
            }
        } else {
            return 0;
        }
    }
		
    private Version getVersion(GL2 gl, int code) {
        String versionStr = gl.glGetString(code);

        if(versionStr != null) {
            versionStr = versionStr.trim();

            // cut the string at the second '.' or the first ' ' after the first '.'
            int firstDotIndex = versionStr.indexOf('.');
            if(firstDotIndex != -1) {
                int secondDotIndex = versionStr.indexOf(".", firstDotIndex + 1);
                int firstSpaceIndex = versionStr.indexOf(" ", firstDotIndex + 1);

                int secondIndex = -1;

                if(secondDotIndex != -1 && firstSpaceIndex != -1) {
                    secondIndex = Math.min(secondDotIndex, firstSpaceIndex);
                } else if(secondDotIndex != -1) {
                    secondIndex = secondDotIndex;
                } else if(firstSpaceIndex != -1) {
                    secondIndex = firstSpaceIndex;
                }
        
                if(secondIndex != -1) {
                    versionStr = versionStr.substring(0, secondIndex);
                }
            }

            // if still not purely numeric, keep only the leading characters
            if(!versionStr.matches("[0-9.]+")) {
                if(versionStr.length() > 2) {
                    versionStr = versionStr.substring(0, 3);
                } else if(versionStr.length() > 0) {
                    versionStr = versionStr.substring(0, 1);
                }
            }
        }

        return new Version(versionStr);
    }
    
	private void loadNext() {
	    SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                if(surfacesToLoad != null) {
                    CompositeSurface surface = surfacesToLoad.remove(0);
                    if(surfacesToLoad.size() == 0) {
                        surfacesToLoad = null;
                    }
                    
                    addShape(surface);
                }
            }
	    });
	}

	private void loadShapeData() {
	    final Vector<Shape> shapes = loadingShapeData;
	    loadingShapeData = null;

	    SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
	        public void run() {
    	        removeAllMarkers();
    	        removeAllMarkerLines();

    	        if(shapes != null) {
    	            for(Shape shape : shapes) {
    	                ShapeData shapeData = null;
    	                if(shape instanceof ShapeData) {
    	                    shapeData = (ShapeData)shape;
    	                } else {
    	                    shapeData = new ShapeData(shape.getPoints(), shape.getColor());
    	                }

    	                if(shapeData.getPoints().length == 1) {
    	                    Marker marker = addMarker(shapeData.getPoints()[0], 0, null, shapeData.isOnSurface());
    	                    marker.setColorComponents(shapeData.getColor());
    	                    if(marker.isFromSurface()) {
    	                        if("BASESURFACE".equals(shapeData.getSurfaceName())) {
    	                            marker.setSurfaceShape(baseSurface);
    	                        } else {
    	                            CompositeSurface surface = findSurface(shapeData.getSurfaceName());
        	                        if(surface != null) {
        	                            marker.setSurfaceShape(surface);
        	                        } else {
        	                            marker.setFromSurface(false);
        	                        }
    	                        }
                            }
    	                    
    	                    addROIPointInSliceViewer(marker);
    	                } else {
    	                    MarkerLine markerLine = addMarkerLine(shapeData.getPoints(), 0, null);
    	                    markerLine.setColorComponents(shapeData.getColor());
    	                    if(shapeData.isOnSurface()) {
    	                        Point3d[] points = markerLine.getPoints();
                                float[] comps = shapeData.getColor();
                                Color color = new Color(comps[0], comps[1], comps[2]);
                                Marker cutPlanePoint = new Marker(SurfaceViewer.this, points[points.length/2], color);
                                markerLine.setCutPlanePoint(cutPlanePoint);
                                cutPlanePoint.setSurfaceLine(markerLine);
                                addROILineInSliceViewer(markerLine);
    	                    }
    	                }
    	            }

    	            updateSurface();
    	        }
    	    }
	    });
	}
	
	private CompositeSurface makeCompositeSurface(Surface surface) {
        CompositeSurface cs = null;

        if(surface instanceof CompositeSurface) {
            cs = (CompositeSurface)surface;
        } else if(surface instanceof SurfaceData) {
            cs = new CompositeSurface((SurfaceData)surface);
        }

        return cs;
	}
	
	private void makeFrame() {
	    int size;
        if(viewer.isOrthoWide()) {
            size = viewer.getViewerSize().height;
        } else {
            size = viewer.getViewerSize().width;
        }

        Dimension startDim = new Dimension(size, size);
        Point loc = DisplayUtils.getNextWindowLocation(
                viewer.getViewerContainer(), startDim,
                viewer.getMango().getAllViewerAndToolboxArea(),
                viewer.getMango().isApplet());

        frame = new SurfaceFrame(SurfaceViewer.this, loc, startDim, viewer.getNiceImageTitle());

        if(!viewer.getMango().isApplet()) {
            Mango.getInstance().updateAllFunctionHotKeys();
        }

        viewer.associateWindow(frame);
	}
	
	private void makeTextureImages() {
        // round each dimension up to a power of two, up to 1024
        if(xDim <= 2) textureXdim = 2;
        else if(xDim <= 4) textureXdim = 4;
        else if(xDim <= 8) textureXdim = 8;
        else if(xDim <= 16) textureXdim = 16;
        else if(xDim <= 32) textureXdim = 32;
        else if(xDim <= 64) textureXdim = 64;
        else if(xDim <= 128) textureXdim = 128;
        else if(xDim <= 256) textureXdim = 256;
        else if(xDim <= 512) textureXdim = 512;
        else if(xDim <= 1024) textureXdim = 1024;
        else textureXdim = xDim;

        if(yDim <= 2) textureYdim = 2;
        else if(yDim <= 4) textureYdim = 4;
        else if(yDim <= 8) textureYdim = 8;
        else if(yDim <= 16) textureYdim = 16;
        else if(yDim <= 32) textureYdim = 32;
        else if(yDim <= 64) textureYdim = 64;
        else if(yDim <= 128) textureYdim = 128;
        else if(yDim <= 256) textureYdim = 256;
        else if(yDim <= 512) textureYdim = 512;
        else if(yDim <= 1024) textureYdim = 1024;
        else textureYdim = yDim;

        if(zDim <= 2) textureZdim = 2;
        else if(zDim <= 4) textureZdim = 4;
        else if(zDim <= 8) textureZdim = 8;
        else if(zDim <= 16) textureZdim = 16;
        else if(zDim <= 32) textureZdim = 32;
        else if(zDim <= 64) textureZdim = 64;
        else if(zDim <= 128) textureZdim = 128;
        else if(zDim <= 256) textureZdim = 256;
        else if(zDim <= 512) textureZdim = 512;
        else if(zDim <= 1024) textureZdim = 1024;
        else textureZdim = zDim;

        textureImageAxial = new BufferedImage(textureXdim, textureYdim, BufferedImage.TYPE_INT_ARGB);
        textureImageCoronal = new BufferedImage(textureXdim, textureZdim, BufferedImage.TYPE_INT_ARGB);
        textureImageSagittal = new BufferedImage(textureYdim, textureZdim, BufferedImage.TYPE_INT_ARGB);

        viewer.setSurfaceTextureImage(textureImageAxial, textureImageCoronal, textureImageSagittal);

        axialTextureCoors = new double[8];
        axialTextureCoors[0] = 0f;
        axialTextureCoors[1] = 0f;
        axialTextureCoors[2] = (double)(xDim-1)/textureXdim;
        axialTextureCoors[3] = 0f;
        axialTextureCoors[4] = (double)(xDim-1)/textureXdim;
        axialTextureCoors[5] = (double)(yDim-1)/textureYdim;
        axialTextureCoors[6] = 0f;
        axialTextureCoors[7] = (double)(yDim-1)/textureYdim;

        coronalTextureCoors = new double[8];
        coronalTextureCoors[0] = 0f;
        coronalTextureCoors[1] = 0f;
        coronalTextureCoors[2] = (double)(xDim-1)/textureXdim;
        coronalTextureCoors[3] = 0f;
        coronalTextureCoors[4] = (double)(xDim-1)/textureXdim;
        coronalTextureCoors[5] = (double)(zDim-1)/textureZdim;
        coronalTextureCoors[6] = 0f;
        coronalTextureCoors[7] = (double)(zDim-1)/textureZdim;

        sagittalTextureCoors = new double[8];
        sagittalTextureCoors[2] = 0f;
        sagittalTextureCoors[3] = 0f;
        sagittalTextureCoors[4] = (double)(yDim-1)/textureYdim;
        sagittalTextureCoors[5] = 0f;
        sagittalTextureCoors[6] = (double)(yDim-1)/textureYdim;
        sagittalTextureCoors[7] = (double)(zDim-1)/textureZdim;
        sagittalTextureCoors[0] = 0f;
        sagittalTextureCoors[1] = (double)(zDim-1)/textureZdim;
	}

	private void pick(PickableSurface ps) {
		if (position.isPickDirty()) {
			boolean valid = false;
			Vector3d p3p1Vec = new Vector3d();
			Vector3d p3p2Vec = new Vector3d();
			Vector3d crossVec = new Vector3d();

			// With cut planes on, a pick only counts if the picked point is not clipped out
			if (!valid && preferences.isUsingCutPlane() && baseSurface.getMaterial().isOpaque()) {
				// Determine visibility for AXIAL
				if (preferences.isUsingAxialCutPlane()) {
					boolean planeMode = false;
					Point3d p1a = new Point3d();
					Point3d p2a = new Point3d();
					Point3d p3a = new Point3d();
					p1a.set(activePlaneVertsAxial[0], activePlaneVertsAxial[1], activePlaneVertsAxial[2]);
					p2a.set(activePlaneVertsAxial[3], activePlaneVertsAxial[4], activePlaneVertsAxial[5]);
					p3a.set(activePlaneVertsAxial[6], activePlaneVertsAxial[7], activePlaneVertsAxial[8]);

					p3p1Vec.set(p3a.x - p1a.x, p3a.y - p1a.y, p3a.z - p1a.z);
					p3p2Vec.set(p3a.x - p2a.x, p3a.y - p2a.y, p3a.z - p2a.z);

					crossVec.cross(p3p1Vec, p3p2Vec);
					crossVec.normalize();

					if (ps == baseSurface) {
						Vector3d gsPlaneConnector = p3p1Vec;
						Point3d tempVert = ps.getPickedSurfaceCoordinate();
						gsPlaneConnector.set(tempVert.x - p1a.x, tempVert.y - p1a.y, tempVert.z - p1a.z);

						// Get octant picked
						if ((position.getLastPickedOctant() & 4) != 0) {
							planeMode = gsPlaneConnector.dot(crossVec) < averageSize;
						} else {
							planeMode = gsPlaneConnector.dot(crossVec) > -averageSize;
						}
					}

					if (!planeMode) {
						valid = true;
					}
				}

				// Determine visibility for CORONAL
				if (!valid && preferences.isUsingCoronalCutPlane()) {
					boolean planeMode = false;
					Point3d p1c = new Point3d();
					Point3d p2c = new Point3d();
					Point3d p3c = new Point3d();
					p1c.set(activePlaneVertsCoronal[0], activePlaneVertsCoronal[1], activePlaneVertsCoronal[2]);
					p2c.set(activePlaneVertsCoronal[3], activePlaneVertsCoronal[4], activePlaneVertsCoronal[5]);
					p3c.set(activePlaneVertsCoronal[6], activePlaneVertsCoronal[7], activePlaneVertsCoronal[8]);

					p3p1Vec.set(p3c.x - p1c.x, p3c.y - p1c.y, p3c.z - p1c.z);
					p3p2Vec.set(p3c.x - p2c.x, p3c.y - p2c.y, p3c.z - p2c.z);

					crossVec.cross(p3p1Vec, p3p2Vec);
					crossVec.normalize();

					if (ps == baseSurface) {
						Vector3d gsPlaneConnector = p3p1Vec;
						Point3d tempVert = ps.getPickedSurfaceCoordinate();
						gsPlaneConnector.set(tempVert.x - p1c.x, tempVert.y - p1c.y, tempVert.z - p1c.z);

						// Get octant picked
						if ((position.getLastPickedOctant() & 2) != 0) {
							planeMode = gsPlaneConnector.dot(crossVec) < averageSize;
						} else {
							planeMode = gsPlaneConnector.dot(crossVec) > -averageSize;
						}
					}

					if (!planeMode) {
						valid = true;
					}
				}

				// Determine visibility for SAGITTAL
				if (!valid && preferences.isUsingSagittalCutPlane()) {
					boolean planeMode = false;
					Point3d p1s = new Point3d();
					Point3d p2s = new Point3d();
					Point3d p3s = new Point3d();
					p1s.set(activePlaneVertsSagittal[0], activePlaneVertsSagittal[1], activePlaneVertsSagittal[2]);
					p2s.set(activePlaneVertsSagittal[3], activePlaneVertsSagittal[4], activePlaneVertsSagittal[5]);
					p3s.set(activePlaneVertsSagittal[6], activePlaneVertsSagittal[7], activePlaneVertsSagittal[8]);

					p3p1Vec.set(p3s.x - p1s.x, p3s.y - p1s.y, p3s.z - p1s.z);
					p3p2Vec.set(p3s.x - p2s.x, p3s.y - p2s.y, p3s.z - p2s.z);

					crossVec.cross(p3p1Vec, p3p2Vec);
					crossVec.normalize();

					if (ps == baseSurface) {
						Vector3d gsPlaneConnector = p3p1Vec;
						Point3d tempVert = ps.getPickedSurfaceCoordinate();
						gsPlaneConnector.set(tempVert.x - p1s.x, tempVert.y - p1s.y, tempVert.z - p1s.z);

						// Get octant picked
						if ((position.getLastPickedOctant() & 1) != 0) {
							planeMode = gsPlaneConnector.dot(crossVec) < averageSize;
						} else {
							planeMode = gsPlaneConnector.dot(crossVec) > -averageSize;
						}
					}

					if (!planeMode) {
						valid = true;
					}
				}
			} else {
				valid = true;
			}

			if (grabbedMarker != null) {
				if (ps instanceof CompositeSurface) {
					grabbedMarker.setSurfaceShape(ps);
					updateMarker(grabbedMarker, grabbedMarker.getPoint(),
							position.convertCoordinateToPoint(ps.getPickedImageCoordinate()), true, true);
				}
			} else if (markerMode) {
				if (mouseDoubleClicked) {
					if (ps instanceof Marker) {
						grabbedMarker = (Marker) ps;
					} else {
						Marker marker = addMarker(ps.getPickedImageCoordinate(), viewer.getRoiColor(), null, valid);
						marker.setFromSurface(valid);
						marker.setSurfaceShape(ps);
						addROIPointInSliceViewer(marker);
					}
					mouseDoubleClicked = false;
				}
			} else {
				if (mouseDoubleClicked) {
					if (!zoomMode) {
						Coordinate current = ps.getPickedImageCoordinate();
						viewer.setCurrentIndex(current);
						viewer.updateSync();
					}
					mouseDoubleClicked = false;
				} else {
					Coordinate origin = viewer.getOrigin();
					Coordinate current = ps.getPickedImageCoordinate();
					if (origin != null && viewer.getMango().getToolBox().getCoordinateType() != 0) {
						current.setValues( //
								(current.xInt - origin.xInt) * xSize, //
								(origin.yInt - current.yInt) * ySize, //
								(origin.zInt - current.zInt) * zSize);
					}
					String[] labels;
					if (viewer.getMango().getToolBox().getCurrentAtlas() != null) {
						labels = viewer.getMango().getToolBox().getCurrentAtlas() //
								.getLabel(current.xDbl, current.yDbl, current.zDbl);
					} else {
						labels = null;
					}
					viewer.getMango().getToolBox().formatAtlasLabels(labels);
					viewer.getMango().getToolBox().formatLabels(current.xDbl, current.yDbl, current.zDbl);
				}
			}

			position.setPickDirty(false);

			// Update surface object
			updateSurface();
		}
	}

	private void redrawSurfaceLine(Marker startMarker, Marker interMarker, Marker endMarker, int replaceMarkerLineNum) {
		if (startMarker == null || interMarker == null) {
			return;
		}
		int labelIndex = getColorIndex(startMarker.getColorObj());

		CompositeSurface cs = null;

		PickableSurface smSurface = startMarker.getSurfaceShape();
		PickableSurface emSurface = interMarker.getSurfaceShape();

		if (smSurface == emSurface) {
			// If from same surface, create surface line
			if (smSurface == null) {
				cs = getBaseSurface();
			} else {
				cs = (CompositeSurface) smSurface;
			}
			Point3d endPoint = null;
			if (endMarker != null) {
				endPoint = endMarker.getPoint();
			}
			Point3d[] surfaceLinePointsArray = SurfaceUtils.findSurfaceLine(this, cs, //
					startMarker.getPoint(), interMarker.getPoint(), endPoint);

			// No line is drawn if no surface line was found
			if (surfaceLinePointsArray != null) {

				MarkerLine ml = null;
				if (replaceMarkerLineNum != -1) {
					ml = replaceMarkerLine(replaceMarkerLineNum, labelIndex, surfaceLinePointsArray, null);
				} else {
					ml = addMarkerLine(surfaceLinePointsArray, labelIndex, null);
				}
				Point3d[] points = ml.getPoints();
				Marker cutPlanePoint = new Marker( //
						this, points[points.length / 2], ROIColor.getColor(labelIndex));

				ml.setCutPlanePoint(cutPlanePoint);
				cutPlanePoint.setSurfaceLine(ml);
			}
		} else {
			showErrorDialog("Points are not on the same surface! ", "Surface Line Error");
		}
	}

	private void renderActivePlanes(GL2 gl, int cutPlaneType) {
		// Disable depth writes, enable blending
		gl.glDepthMask(false);
		gl.glEnable(GL.GL_BLEND);

		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

		if (cutPlaneType == 2 || mainDirection == 0) {
			// Draw axial plane
			gl.glColor4f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z, 0.25f);
			gl.glBegin(GL2.GL_QUADS);
			gl.glVertex3d( //
					activePlaneVertsAxial[0], // x1
					activePlaneVertsAxial[1], // y1
					activePlaneVertsAxial[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsAxial[3], // x2
					activePlaneVertsAxial[4], // y2
					activePlaneVertsAxial[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsAxial[6], // x3
					activePlaneVertsAxial[7], // y3
					activePlaneVertsAxial[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsAxial[9], // x4
					activePlaneVertsAxial[10], // y4
					activePlaneVertsAxial[11]); // z4
			gl.glEnd();

			// Draw frame of axial plane
			gl.glColor3f(ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR);
			gl.glLineWidth(DEFAULT_LINE_THICKNESS);
			gl.glBegin(GL.GL_LINES);
			gl.glVertex3d( //
					activePlaneVertsAxial[0], // x1
					activePlaneVertsAxial[1], // y1
					activePlaneVertsAxial[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsAxial[3], // x2
					activePlaneVertsAxial[4], // y2
					activePlaneVertsAxial[5]); // z2

			gl.glVertex3d( //
					activePlaneVertsAxial[3], // x2
					activePlaneVertsAxial[4], // y2
					activePlaneVertsAxial[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsAxial[6], // x3
					activePlaneVertsAxial[7], // y3
					activePlaneVertsAxial[8]); // z3

			gl.glVertex3d( //
					activePlaneVertsAxial[6], // x3
					activePlaneVertsAxial[7], // y3
					activePlaneVertsAxial[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsAxial[9], // x4
					activePlaneVertsAxial[10], // y4
					activePlaneVertsAxial[11]); // z4

			gl.glVertex3d( //
					activePlaneVertsAxial[9], // x4
					activePlaneVertsAxial[10], // y4
					activePlaneVertsAxial[11]); // z4
			gl.glVertex3d( //
					activePlaneVertsAxial[0], // x1
					activePlaneVertsAxial[1], // y1
					activePlaneVertsAxial[2]); // z1
			gl.glEnd();
		}

		if (cutPlaneType == 2 || mainDirection == 1) {
			// Draw coronal plane
			gl.glColor4f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z, 0.25f);
			gl.glBegin(GL2.GL_QUADS);
			gl.glVertex3d( //
					activePlaneVertsCoronal[0], // x1
					activePlaneVertsCoronal[1], // y1
					activePlaneVertsCoronal[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsCoronal[3], // x2
					activePlaneVertsCoronal[4], // y2
					activePlaneVertsCoronal[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsCoronal[6], // x3
					activePlaneVertsCoronal[7], // y3
					activePlaneVertsCoronal[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsCoronal[9], // x4
					activePlaneVertsCoronal[10], // y4
					activePlaneVertsCoronal[11]); // z4
			gl.glEnd();

			// Draw frame of coronal plane
			gl.glColor3f(ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR);
			gl.glLineWidth(DEFAULT_LINE_THICKNESS);
			gl.glBegin(GL.GL_LINES);
			gl.glVertex3d( //
					activePlaneVertsCoronal[0], // x1
					activePlaneVertsCoronal[1], // y1
					activePlaneVertsCoronal[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsCoronal[3], // x2
					activePlaneVertsCoronal[4], // y2
					activePlaneVertsCoronal[5]); // z2

			gl.glVertex3d( //
					activePlaneVertsCoronal[3], // x2
					activePlaneVertsCoronal[4], // y2
					activePlaneVertsCoronal[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsCoronal[6], // x3
					activePlaneVertsCoronal[7], // y3
					activePlaneVertsCoronal[8]); // z3

			gl.glVertex3d( //
					activePlaneVertsCoronal[6], // x3
					activePlaneVertsCoronal[7], // y3
					activePlaneVertsCoronal[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsCoronal[9], // x4
					activePlaneVertsCoronal[10], // y4
					activePlaneVertsCoronal[11]); // z4

			gl.glVertex3d( //
					activePlaneVertsCoronal[9], // x4
					activePlaneVertsCoronal[10], // y4
					activePlaneVertsCoronal[11]); // z4
			gl.glVertex3d( //
					activePlaneVertsCoronal[0], // x1
					activePlaneVertsCoronal[1], // y1
					activePlaneVertsCoronal[2]); // z1
			gl.glEnd();
		}

		if (cutPlaneType == 2 || mainDirection == 2) {
			// Draw sagittal plane
			gl.glColor4f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z, 0.25f);
			gl.glBegin(GL2.GL_QUADS);
			gl.glVertex3d( //
					activePlaneVertsSagittal[0], // x1
					activePlaneVertsSagittal[1], // y1
					activePlaneVertsSagittal[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsSagittal[3], // x2
					activePlaneVertsSagittal[4], // y2
					activePlaneVertsSagittal[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsSagittal[6], // x3
					activePlaneVertsSagittal[7], // y3
					activePlaneVertsSagittal[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsSagittal[9], // x4
					activePlaneVertsSagittal[10], // y4
					activePlaneVertsSagittal[11]); // z4
			gl.glEnd();

			// Draw frame of sagittal plane
			gl.glColor3f(ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR);
			gl.glLineWidth(DEFAULT_LINE_THICKNESS);
			gl.glBegin(GL.GL_LINES);
			gl.glVertex3d( //
					activePlaneVertsSagittal[0], // x1
					activePlaneVertsSagittal[1], // y1
					activePlaneVertsSagittal[2]); // z1
			gl.glVertex3d( //
					activePlaneVertsSagittal[3], // x2
					activePlaneVertsSagittal[4], // y2
					activePlaneVertsSagittal[5]); // z2

			gl.glVertex3d( //
					activePlaneVertsSagittal[3], // x2
					activePlaneVertsSagittal[4], // y2
					activePlaneVertsSagittal[5]); // z2
			gl.glVertex3d( //
					activePlaneVertsSagittal[6], // x3
					activePlaneVertsSagittal[7], // y3
					activePlaneVertsSagittal[8]); // z3

			gl.glVertex3d( //
					activePlaneVertsSagittal[6], // x3
					activePlaneVertsSagittal[7], // y3
					activePlaneVertsSagittal[8]); // z3
			gl.glVertex3d( //
					activePlaneVertsSagittal[9], // x4
					activePlaneVertsSagittal[10], // y4
					activePlaneVertsSagittal[11]); // z4

			gl.glVertex3d( //
					activePlaneVertsSagittal[9], // x4
					activePlaneVertsSagittal[10], // y4
					activePlaneVertsSagittal[11]); // z4
			gl.glVertex3d( //
					activePlaneVertsSagittal[0], // x1
					activePlaneVertsSagittal[1], // y1
					activePlaneVertsSagittal[2]); // z1
			gl.glEnd();
		}

		// Cleanup DepthMask
		gl.glDisable(GL.GL_BLEND);
		gl.glDepthMask(true);
	}

	private void renderMarker(Marker marker, GL2 gl, boolean curve, boolean measuring) {
		boolean heighlight = marker == grabbedMarker;
		float[] color = marker.getColor();
		Point3d point = marker.getPoint();

		gl.glPushMatrix();
		gl.glTranslated(point.x, point.y, point.z);
		if (curve) {
			gl.glColor4d(0.9f, 0.25, 0.9f, heighlight || (measuring) ? 0.5 : marker.getAlpha());
		} else {
			gl.glColor4d(color[0], color[1], color[2], heighlight || (measuring) ? 0.5 : marker.getAlpha());
		}
		glut.glutSolidSphere(marker.getRadius() * (heighlight ? 1.5 : 1.0) * (measuring ? 1.25 : 1.0), 20, 20);
		gl.glPopMatrix();

	}

	private void renderMarkerLine(MarkerLine markerLine, GL2 gl, boolean measuring) {
		float[] color = markerLine.getColor();
		Point3d[] points = markerLine.getPoints();
		if (measuring) {
			gl.glLineWidth(4f);
		} else {
			gl.glLineWidth(DEFAULT_LINE_THICKNESS);
		}
		gl.glColor4d(color[0], color[1], color[2], markerLine.getAlpha());
		gl.glBegin(GL2.GL_LINES);
		for (Point3d p : points) {
			gl.glVertex3d(p.x, p.y, p.z);
		}
		gl.glEnd();
		if (measuring && (points.length == 2)) {
			renderMarkerLineTicks(markerLine, gl);
		}
	}

  
  private void renderMarkerLineTicks(MarkerLine markerLine, GL2 gl)
  {
    float[] color = markerLine.getColor();
    Point3d[] points = markerLine.getPoints();
    
    gl.glLineWidth(DEFAULT_LINE_THICKNESS);
    gl.glColor4d(color[0], color[1], color[2], markerLine.getAlpha());
    
    Point3d p1 = points[0];
    Point3d p2 = points[1];
    
    //get a vector perpendicular to viewer eye direction
    Vector3d vec = new Vector3d(points[0].x - points[1].x, points[0].y - points[1].y, points[0].z - points[1].z);
    double mat[] = position.getViewTransform();
    Matrix mat2 = new Matrix(mat, 4);
    mat2 = mat2.transpose();
    double[] vecmat = {0,0,1,1};
    Matrix vecmat2 = new Matrix(vecmat, 1);
    Matrix result = vecmat2.times(mat2);
    Vector3d vec2a = new Vector3d(result.get(0,0), result.get(0,1), result.get(0,2));
    Vector3d vec2 = new Vector3d();
    vec2.cross(vec,vec2a);
    vec2.normalize();
    
    Point3d p1_2 = new Point3d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5, (p1.z + p2.z) * 0.5);
    Point3d p1_2_q1 = new Point3d((p1.x + p1_2.x) * 0.5, (p1.y + p1_2.y) * 0.5, (p1.z + p1_2.z) * 0.5);
    Point3d p1_2_q3 = new Point3d((p2.x + p1_2.x) * 0.5, (p2.y + p1_2.y) * 0.5, (p2.z + p1_2.z) * 0.5);
    
    gl.glBegin(GL2.GL_LINES);
      gl.glVertex3d(p1_2.x + 2.5 * scaleFactor * vec2.x, p1_2.y + 2.5 * scaleFactor * vec2.y, p1_2.z + 2.5 * scaleFactor * vec2.z);
      gl.glVertex3d(p1_2.x - 2.5 * scaleFactor * vec2.x, p1_2.y - 2.5 * scaleFactor * vec2.y, p1_2.z - 2.5 * scaleFactor * vec2.z);
    gl.glEnd();
    
    gl.glBegin(GL2.GL_LINES);
      gl.glVertex3d(p1_2_q1.x + 2.5 * scaleFactor * vec2.x, p1_2_q1.y + 2.5 * scaleFactor * vec2.y, p1_2_q1.z + 2.5 * scaleFactor * vec2.z);
      gl.glVertex3d(p1_2_q1.x - 2.5 * scaleFactor * vec2.x, p1_2_q1.y - 2.5 * scaleFactor * vec2.y, p1_2_q1.z - 2.5 * scaleFactor * vec2.z);
    gl.glEnd();
    
    gl.glBegin(GL2.GL_LINES);
      gl.glVertex3d(p1_2_q3.x + 2.5 * scaleFactor * vec2.x, p1_2_q3.y + 2.5 * scaleFactor * vec2.y, p1_2_q3.z + 2.5 * scaleFactor * vec2.z);
      gl.glVertex3d(p1_2_q3.x - 2.5 * scaleFactor * vec2.x, p1_2_q3.y - 2.5 * scaleFactor * vec2.y, p1_2_q3.z - 2.5 * scaleFactor * vec2.z);
    gl.glEnd();
  }
  
  private void renderROIShape(GL2 gl, boolean translucent, boolean depthDisable)
  {
    Vector<Integer> usedROIs = viewer.getROIManager().getUsedIndicesCurrentLast();
    
    //the current ROI is drawn last; reverse the order when drawing translucent
    if (translucent)
      Collections.reverse(usedROIs);
    
    for (Iterator<Integer> it = usedROIs.iterator(); it.hasNext();)
    {
      int colorIndex = it.next();
      
      ////////////////
      //render the ROI
      ////////////////
      //set the draw color
      Color color = ROIColor.getColor(colorIndex);

      float[] colorComps = new float[3];
      color.getColorComponents(colorComps);

      if (translucent)
      {
        if (depthDisable)
          gl.glDepthMask(false);
        
        //turn quad blending on
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

        gl.glColor4f(colorComps[0], colorComps[1], colorComps[2], 0.25f);
      }
      else
      {
        gl.glColor4f(colorComps[0], colorComps[1], colorComps[2], 1);
      }
      
      gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);

      FloatBuffer quadBuffer = null;
      ROI roiShape = roiShapes[colorIndex];

      if (roiShape != null)
      {
        if (roiShape.needsBufferSwitch())
          roiShape.switchBuffered();

        quadBuffer = roiShape.getQuads();

        if (quadBuffer != null)
        {
          gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
          gl.glVertexPointer(3, GL.GL_FLOAT, 0, quadBuffer.rewind());
          gl.glDrawArrays(GL2.GL_QUADS, 0, roiShape.getNumQuads());
          gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
        }
      }
      
      if (translucent)
      {
        //turn translucent blending off
        gl.glDisable(GL.GL_BLEND);
        
        if (depthDisable)
          gl.glDepthMask(true);
      }
    }
  }
  
  private void renderSurface(CompositeSurface surface, GL2 gl, boolean flipCullFace, boolean stencilTest, int[] shaderUniforms, int shaderprogram)
  {
    if (isUsingShaders())
    {
      startShaders(gl, shaderprogram);
      updateShaders(gl, stencilTest, surface.isBaseSurface(), shaderUniforms);
    }
    
    gl.glColor3f(1, 1, 1);
    
    if (!surface.isBaseSurface() && surface.getWorldTransform() != null)
    {
      gl.glMultTransposeMatrixd(surface.getWorldTransform(), 0);
    }
    
    if ((surface.isBaseSurface() || surface.isUseTransform()) && !isUsingShaders())
      gl.glEnable(GL2.GL_NORMALIZE);
    
    //world transformation matrices
    if (surface.isBaseSurface() || surface.isUseTransform())
      position.applyUserTransform(gl);
    
    if (surface.isVisible() || stencilTest)
    {
      int numVboElements = surface.getNumVboElements();
      
      //set the material
      surface.getMaterial().apply(gl, surface.getLighting());
      
      if (stencilTest)
        gl.glPolygonMode(GL.GL_FRONT, GL2.GL_FILL);
      else
        gl.glPolygonMode(GL.GL_FRONT, surface.getMaterial().getPolygonMode());
      
      gl.glShadeModel(surface.getMaterial().getShadeModel());
      gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
      
      if (preferences.isShowSlices() || surface.getMaterial().isTransparent() || !surface.isBaseSurface())
      {
        gl.glEnable(GL.GL_CULL_FACE);
      }
      else
      {
        if (!preferences.isShowSlices())
          gl.glEnable(GL2.GL_LIGHT1);
      }
      
      if (surface.getMaterial().isTransparent())
      {
        gl.glFrontFace(GL.GL_CCW);
        gl.glCullFace(GL.GL_FRONT);
        
        //turn quad blending on
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        
        gl.glEnable(GL2.GL_LIGHT1);
        for (int ctr = 0; ctr < surface.getNumParts(); ctr++)
        {
          gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
          gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);

          if (surface.hasColors() && surface.getMaterial().isShowOverlayColors())
          {
            if (surface.colorsAreDirty())
              surface.bindColorData(gl, canUseVBO);
            
            if (surface.colorsBound())
            {
              gl.glEnable(GL2.GL_COLOR_MATERIAL);
              gl.glEnableClientState(GL2.GL_COLOR_ARRAY);

              if (canUseVBO)
              {
                gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.vbo[ctr * numVboElements + 2]);
                gl.glColorPointer(4, GL.GL_FLOAT, 0, 0);
              }
              else
              {
                gl.glColorPointer(4, GL.GL_FLOAT, 0, surface.getColorsBuffer(0).rewind());
              }
            }
          }

          if (canUseVBO)
          {
            gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.vbo[ctr * numVboElements + 0]);
            gl.glVertexPointer(3, GL.GL_FLOAT, 0, 0);
            gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.vbo[ctr * numVboElements + 1]);
            gl.glNormalPointer(GL.GL_FLOAT, 0, 0);
          }
          else
          {
            gl.glVertexPointer(3, GL.GL_FLOAT, 0, surface.getPointsBuffer(0).rewind());
            gl.glNormalPointer(GL.GL_FLOAT, 0, surface.getNormalsBuffer(0).rewind());
          }

          if (surface.isUsingIndices() && (surface.getMaterial().getPolygonType() != GL2.GL_POINTS || stencilTest))
          {
            if (canUseVBO)
            {
              gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, surface.vbo[ctr * numVboElements + 3]);
              gl.glDrawElements(GL2.GL_TRIANGLES, surface.getNumTriangles(ctr) * 3, GL2.GL_UNSIGNED_INT, 0);
            }
            else
            {
              gl.glDrawElements(GL2.GL_TRIANGLES, surface.getNumTriangles(ctr) * 3, GL2.GL_UNSIGNED_INT, surface.getIndicesBuffer(0).rewind());
            }
          }
          else
          {
            gl.glDrawArrays(surface.getMaterial().getPolygonType(), 0, surface.getNumPoints(ctr));
          }

          gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
          gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
          gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
        }
        gl.glDisable(GL2.GL_LIGHT1);
      }
      
      if (flipCullFace)
      {
        gl.glFrontFace(GL.GL_CCW);
        gl.glCullFace(GL.GL_FRONT);
        
        gl.glEnable(GL2.GL_LIGHT1);
      }
      else
      {
        gl.glFrontFace(GL.GL_CCW);
        gl.glCullFace(GL.GL_BACK);
        
        gl.glEnable(GL2.GL_LIGHT0);
      }
      
      //turn quad blending on
      gl.glEnable(GL.GL_BLEND);
      gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
      
      for (int ctr = 0; ctr < surface.getNumParts(); ctr++)
      {
        gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);

        if (surface.hasColors()&& surface.getMaterial().isShowOverlayColors())
        {
          if (surface.colorsAreDirty())
              surface.bindColorData(gl, canUseVBO);

          if (surface.colorsBound())
          {
            gl.glEnable(GL2.GL_COLOR_MATERIAL);
            gl.glEnableClientState(GL2.GL_COLOR_ARRAY);

            if (canUseVBO)
            {
              gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.vbo[ctr * numVboElements + 2]);
              gl.glColorPointer(4, GL.GL_FLOAT, 0, 0);
            }
            else
            {
              gl.glColorPointer(4, GL.GL_FLOAT, 0, surface.getColorsBuffer(0).rewind());
            }
          }
        }

        if (canUseVBO)
        {
          gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.vbo[ctr * numVboElements + 0]);
          gl.glVertexPointer(3, GL.GL_FLOAT, 0, 0);
          gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.vbo[ctr * numVboElements + 1]);
          gl.glNormalPointer(GL.GL_FLOAT, 0, 0);
        }
        else
        {
          gl.glVertexPointer(3, GL.GL_FLOAT, 0, surface.getPointsBuffer(0).rewind());
          gl.glNormalPointer(GL.GL_FLOAT, 0, surface.getNormalsBuffer(0).rewind());
        }

        if (surface.isUsingIndices() && (surface.getMaterial().getPolygonType() != GL2.GL_POINTS || stencilTest))
        {
          if (canUseVBO)
          {
            gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, surface.vbo[ctr * numVboElements + 3]);
            gl.glDrawElements(GL2.GL_TRIANGLES, surface.getNumTriangles(ctr) * 3, GL2.GL_UNSIGNED_INT, 0);
          }
          else
          {
            gl.glDrawElements(GL2.GL_TRIANGLES, surface.getNumTriangles(ctr) * 3, GL2.GL_UNSIGNED_INT, surface.getIndicesBuffer(0).rewind());
          }
        }
        else
        {
          gl.glDrawArrays(surface.getMaterial().getPolygonType(), 0, surface.getNumPoints(ctr));
        }

        gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
        
        gl.glDisable(GL2.GL_COLOR_MATERIAL);
      }
      
      //restore the render state
      gl.glDisable(GL2.GL_LIGHT0);
      gl.glDisable(GL.GL_CULL_FACE);
      gl.glDisable(GL.GL_BLEND);
      
      if (canUseVBO)
        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
    }
    
    if (isUsingShaders())
      stopShaders(gl);
    
    if ((surface.isBaseSurface() || surface.isUseTransform()) && !isUsingShaders())
      gl.glDisable(GL2.GL_NORMALIZE);
    
    position.apply(gl, scaleFactor);
    
    //picking
    if (mouse != null && !flipCullFace)
    {
      position.pickPoint(gl, mouse, surface, measureMode);
    }
  }
  
  private void renderSurfaceAndSlices(GL2 gl, boolean drawSurfaceVal, boolean transparentTest, boolean axialSlice, boolean coronalSlice, boolean sagittalSlice, int[] shaderUniforms, int shaderprogram)
  {
    boolean drawSurface = drawSurfaceVal;
    drawSurface &= baseSurface.isVisible();
    
    boolean isOpaque = baseSurface.getMaterial().isOpaque();
    int stencilOpFirst = transparentTest ? GL.GL_DECR : GL.GL_INCR;
    int stencilOpSecond = !transparentTest ? GL.GL_DECR : GL.GL_INCR;
    
    int numCutPlanes = 0;
    if (axialSlice)
      numCutPlanes++;
    if (coronalSlice)
      numCutPlanes++;
    if (sagittalSlice)
      numCutPlanes++;
    
    if (numCutPlanes > 0 && isOpaque && !transparentTest)
    {
      gl.glEnable(GL2.GL_STENCIL_TEST);
      gl.glDisable(GL2.GL_LIGHTING);

      gl.glClearStencil(0);
      gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);

      gl.glDepthMask(false);
      gl.glColorMask(false, false, false, false);
      gl.glStencilFunc(GL.GL_ALWAYS, 1, 1);
      gl.glStencilOp(GL.GL_KEEP, stencilOpFirst, stencilOpFirst);

      renderSurface(baseSurface, gl, true, true, shaderUniforms, shaderprogram);

      if (drawSurface)
      {
        gl.glDepthMask(true);
        gl.glColorMask(true, true, true, true);
        gl.glEnable(GL2.GL_LIGHTING);
      }

      gl.glStencilFunc(GL.GL_ALWAYS, 1, 1);
      gl.glStencilOp(GL.GL_KEEP, stencilOpSecond, stencilOpSecond);

      renderSurface(baseSurface, gl, false, true, shaderUniforms, shaderprogram);

      gl.glStencilFunc(GL.GL_EQUAL, 1, 1);

      gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);

      if (!drawSurface)
      {
        gl.glDepthMask(true);
        gl.glColorMask(true, true, true, true);
        gl.glEnable(GL2.GL_LIGHTING);
      }
    }
    else
    {
      if (drawSurface)
      {
        renderSurface(baseSurface, gl, false, false, shaderUniforms, shaderprogram);
      }
    }

    if (axialSlice)
    {
      boolean ok = (position.getLastPickedOctant() & 4) == 0;
      if (transparentTest)
        ok = !ok;
      drawAxialTexture(gl, ok, true);
    }

    if (coronalSlice)
    {
      boolean ok = (position.getLastPickedOctant() & 2) == 0;
      if (transparentTest)
        ok = !ok;
      drawCoronalTexture(gl, ok, true);
    }

    if (sagittalSlice)
    {
      boolean ok = (position.getLastPickedOctant() & 1) == 0;
      if (transparentTest)
        ok = !ok;
      drawSagittalTexture(gl, ok, true);
    }

    gl.glDisable(GL2.GL_STENCIL_TEST);
  }
  
  private void renderSurfaceAndSlicesOld(GL2 gl, boolean transparent, boolean axialSlice, boolean coronalSlice, boolean sagittalSlice, int[] shaderUniforms, int shaderprogram)
  {
    boolean usingOblique = preferences.isUsingObliqueCutPlane();
    int obliqueDir = getObliqueCutPlaneDirection();
    
    if (axialSlice)
    {
      boolean ok = (position.getLastPickedOctant() & 4) == 0;
      updateSliceAxial(gl, usingOblique && obliqueDir == 0);
      if (!transparent)
      {
        if (baseSurface.isVisible())
          drawAxialTexture(gl, ok, true);
        else
          drawAxialTexture(gl, ok, false);
        setSliceAxial(gl);
        renderSurface(baseSurface, gl, false, false, shaderUniforms, shaderprogram);
        unsetSliceAxial(gl);
      }
      else
      {
        drawAxialTexture(gl, ok, false);
      }
    }
    
    if (coronalSlice)
    {
      boolean ok = (position.getLastPickedOctant() & 2) == 0;
      updateSliceCoronal(gl, usingOblique && obliqueDir == 1);
      if (!transparent)
      {
        if (baseSurface.isVisible())
          drawCoronalTexture(gl, ok, true);
        else
          drawCoronalTexture(gl, ok, false);
        setSliceCoronal(gl);
        renderSurface(baseSurface, gl, false, false, shaderUniforms, shaderprogram);
        unsetSliceCoronal(gl);
      }
      else
      {
        drawCoronalTexture(gl, ok, false);
      }
    }
    
    if (sagittalSlice)
    {
      boolean ok = (position.getLastPickedOctant() & 1) == 0;
      updateSliceSagittal(gl, usingOblique && obliqueDir == 2);
      if (!transparent)
      {
        if (baseSurface.isVisible())
          drawSagittalTexture(gl, ok, true);
        else
          drawSagittalTexture(gl, ok, false);
        setSliceSagittal(gl);
        renderSurface(baseSurface, gl, false, false, shaderUniforms, shaderprogram);
        unsetSliceSagittal(gl);
      }
      else
      {
        drawSagittalTexture(gl, ok, false);
      }
    }
    
    if (transparent)
    {
      renderSurface(baseSurface, gl, false, false, shaderUniforms, shaderprogram);
    }
  }
  
  private void renderText(GL2 gl, String text, double xLoc, double yLoc, double zLoc)
  {
    if (!triedRenderText)
    {
      try
      {
        //test to make sure the user can render text
        doRenderText(gl, text, xLoc, yLoc, zLoc, null, false);
      }
      catch(Exception ex)
      {
        AppLogger.error(ex);
        cannotRenderText = true;
      }
      
      triedRenderText = true;
    }
    else
    {
      if (!cannotRenderText)
        doRenderText(gl, text, xLoc, yLoc, zLoc, null, false);
    }
  }
  
  private void reorderSurfaceOverlays(CompositeSurface surface)
  {
    Vector<SurfaceOverlay> overlays = surface.getSurfaceOverlays();

    if (overlays != null && overlays.size() > 1)
    {
      SurfaceOverlay[] ovlyArr = overlays.toArray(new SurfaceOverlay[overlays.size()]);
      overlays.removeAllElements();

      ScreenVolume[] allVols = viewer.getOverlayManager().getAllOverlays();

      for (int ctr = 0; ctr < 8; ctr++)
      {
        if (allVols[ctr] != null)
        {
          for (int ctrO = 0; ctrO < ovlyArr.length; ctrO++)
          {
            if (ovlyArr[ctrO] != null && allVols[ctr] == ovlyArr[ctrO].getOverlay())
            {
              overlays.add(ovlyArr[ctrO]);
              ovlyArr[ctrO] = null;
            }
          }
        }
      }
    }
  }
  
  private MarkerLine replaceMarkerLine(int oldNum, int colorIndex, Point3d[] points, LOIShape syncObj)
  {
    removeMarkerLine(oldNum, false);
    Color color = ROIColor.getColor(colorIndex);
    MarkerLine ml = new MarkerLine(this, points, oldNum, color);
    ml.setSyncObject(syncObj);
    
    if (allMarkerLines.containsValue(ml) == false)
      allMarkerLines.put(oldNum, ml);
    
    return ml;
  }
  
  private void setAxialTexturePlane(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
  {
    activePlaneVertsAxialTexture[0] = (float)p1.x;
    activePlaneVertsAxialTexture[1] = (float)p1.y;
    activePlaneVertsAxialTexture[2] = (float)p1.z;
    
    activePlaneVertsAxialTexture[3] = (float)p2.x;
    activePlaneVertsAxialTexture[4] = (float)p2.y;
    activePlaneVertsAxialTexture[5] = (float)p2.z;
    
    activePlaneVertsAxialTexture[6] = (float)p3.x;
    activePlaneVertsAxialTexture[7] = (float)p3.y;
    activePlaneVertsAxialTexture[8] = (float)p3.z;
    
    activePlaneVertsAxialTexture[9] = (float)p4.x;
    activePlaneVertsAxialTexture[10] = (float)p4.y;
    activePlaneVertsAxialTexture[11] = (float)p4.z;
  }
  
  //request at least 8 depth and stencil bits when shaders can be used
  private final void setCapabilities(GLCapabilities caps)
  {
    if (canUseShaders())
    {
      if (caps.getDepthBits() < 8)
        caps.setDepthBits(8);

      if (caps.getStencilBits() < 8)
        caps.setStencilBits(8);
    }
  }

    //--------------------------------------------------------------------------
    //
    // private methods - opengl
    //
    //--------------------------------------------------------------------------
    /**
     * Stores the four corners of the coronal texture plane.
     */
    private void setCoronalTexturePlane(Point3d c1, Point3d c2, Point3d c3, Point3d c4) {
        activePlaneVertsCoronalTexture[0] = (float) c1.x;
        activePlaneVertsCoronalTexture[1] = (float) c1.y;
        activePlaneVertsCoronalTexture[2] = (float) c1.z;

        activePlaneVertsCoronalTexture[3] = (float) c2.x;
        activePlaneVertsCoronalTexture[4] = (float) c2.y;
        activePlaneVertsCoronalTexture[5] = (float) c2.z;

        activePlaneVertsCoronalTexture[6] = (float) c3.x;
        activePlaneVertsCoronalTexture[7] = (float) c3.y;
        activePlaneVertsCoronalTexture[8] = (float) c3.z;

        activePlaneVertsCoronalTexture[9] = (float) c4.x;
        activePlaneVertsCoronalTexture[10] = (float) c4.y;
        activePlaneVertsCoronalTexture[11] = (float) c4.z;
    }

    /**
     * Stores the four corners of the sagittal texture plane.
     */
    private void setSagittalTexturePlane(Point3d c1, Point3d c2, Point3d c3, Point3d c4) {
        activePlaneVertsSagittalTexture[0] = (float) c1.x;
        activePlaneVertsSagittalTexture[1] = (float) c1.y;
        activePlaneVertsSagittalTexture[2] = (float) c1.z;

        activePlaneVertsSagittalTexture[3] = (float) c2.x;
        activePlaneVertsSagittalTexture[4] = (float) c2.y;
        activePlaneVertsSagittalTexture[5] = (float) c2.z;

        activePlaneVertsSagittalTexture[6] = (float) c3.x;
        activePlaneVertsSagittalTexture[7] = (float) c3.y;
        activePlaneVertsSagittalTexture[8] = (float) c3.z;

        activePlaneVertsSagittalTexture[9] = (float) c4.x;
        activePlaneVertsSagittalTexture[10] = (float) c4.y;
        activePlaneVertsSagittalTexture[11] = (float) c4.z;
    }

    /**
     * Turns on clipping plane for axial.
     *
     * @param gl GL2 object
     */
    private void setSliceAxial(GL2 gl) {
        gl.glEnable(GL2.GL_CLIP_PLANE0);
    }

    /**
     * Turns on clipping plane for coronal.
     *
     * @param gl GL2 object
     */
    private void setSliceCoronal(GL2 gl) {
        gl.glEnable(GL2.GL_CLIP_PLANE1);
    }

    /**
     * Turns on clipping plane for sagittal.
     *
     * @param gl GL2 object
     */
    private void setSliceSagittal(GL2 gl) {
        gl.glEnable(GL2.GL_CLIP_PLANE2);
    }

    private void showWarning() {
        if (needsShowError) {
            showErrorDialog("This system does not appear to support OpenGL 2.",
                    "OpenGL Error");
        } else if (needsShowCapableWarning) {
            String msg = "This system appears capable of running in Better Graphics mode.";
            msg += "\nYou can change this setting from the Toolbox > Preferences > Platform > OpenGL";
            showWarningDialog(msg, "OpenGL Settings");
        } else if (needsShowIncapableWarning) {
            String msg = "This system does not appear capable of running in Better Graphics mode.";
            msg += "\nYou can change this setting in Preferences > Platform > OpenGL.";
            showWarningDialog(msg, "OpenGL Settings");
        }
        needsShowIncapableWarning = false;
        needsShowCapableWarning = false;
        needsShowError = false;

        // remember that the warning has been shown
        alreadyWarnedAboutUsingBetterGraphics = true;
    }

    private void showWarningDialog(String info, String title) {
        viewer.getMango().showWarningDialog(info, title);
    }

    //--------------------------------------------------------------------------
    //
    // private methods - shaders and timers
    //
    //--------------------------------------------------------------------------
    /**
     * Starts the shader.
     *
     * @param gl GL2 object
     * @param shaderprogram value of OpenGL id for the shader
     */
    private void startShaders(GL2 gl, int shaderprogram) {
        gl.glUseProgram(shaderprogram);
    }

    /**
     * Schedules syncing of overlay colors on the surfaces that show them.
     */
    private void startSyncOverlays() {
        // cancel prior timer
        if (syncOverlaysTimer != null) {
            syncOverlaysTimer.cancel();
            syncOverlaysTimer = null;
        }

        // create new timer
        final Timer timer = new Timer();
        syncOverlaysTimer = timer;
        TimerTask loadTask = new TimerTask() {
            @Override
            public void run() {
                SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<CompositeSurface> it = surfaces.iterator();
                        while (it.hasNext()) {
                            CompositeSurface surface = it.next();
                            if (surface.getMaterial().isShowOverlayColors()) {
                                doSyncOverlays(surface);
                            }
                        }
                    }
                });
                // The timer runs this single task, so its thread is ended once the task has run.
                timer.cancel();
            }
        };

        // 750 msec delay
        syncOverlaysTimer.schedule(loadTask, SYNC_OVERLAYS_TIMER_DELAY);
    }

    private synchronized void startVideoCaptureTimer() {
        stopVideoCaptureTimer();
        videoCaptureTimer = new Timer();
        final TimerTask videoCaptureTask = new TimerTask() {
            @Override
            public void run() {
                captureVideo();
            }
        };
        // start immediately and repeat every 1000 / fps msec
        videoCaptureTimer.scheduleAtFixedRate(videoCaptureTask, 0, 1000 / videoCaptureFps);
    }

    /**
     * Stops the shader.
     *
     * @param gl GL2 object
     */
    private void stopShaders(GL2 gl) {
        gl.glUseProgram(0);
    }

    private synchronized void stopVideoCaptureTimer() {
        if (videoCaptureTimer != null) {
            videoCaptureTimer.cancel();
            videoCaptureTimer = null;
        }
    }

    /**
     * Turns off clipping plane for axial.
     *
     * @param gl GL2 object
     */
    private void unsetSliceAxial(GL2 gl) {
        gl.glDisable(GL2.GL_CLIP_PLANE0);
    }

    /**
     * Turns off clipping plane for coronal.
     *
     * @param gl GL2 object
     */
    private void unsetSliceCoronal(GL2 gl) {
        gl.glDisable(GL2.GL_CLIP_PLANE1);
    }

    /**
     * Turns off clipping plane for sagittal.
     *
     * @param gl GL2 object
     */
    private void unsetSliceSagittal(GL2 gl) {
        gl.glDisable(GL2.GL_CLIP_PLANE2);
    }

    //--------------------------------------------------------------------------
    //
    // private methods - environment
    //
    //--------------------------------------------------------------------------
    private void updateAllROIShapeVolumes(int direction) {
        // create or reset a shape for every used ROI color
        Vector<Integer> usedROIs = viewer.getROIManager().getUsedIndicesCurrentLast();
        Integer[] usedIndices = usedROIs.toArray(new Integer[usedROIs.size()]);
        for (int ctrColor = 0; ctrColor < usedIndices.length; ctrColor++) {
            if (roiShapes[usedIndices[ctrColor]] == null) {
                roiShapes[usedIndices[ctrColor]] = new ROI(viewer.getXDim(),
                        viewer.getYDim(), viewer.getZDim(), direction);
            } else {
                roiShapes[usedIndices[ctrColor]].reset(direction);
            }
        }

        ScreenSlice screenSlice = viewer.getScreenSlice(direction);
        final int numSlices = screenSlice.getNumSlices();

        ProgressBar progressBar = new ProgressBar(progressBarListener, "Building ROI");
        progressBar.init(0, 0, numSlices * usedIndices.length + 1);
        // loop across all the slices and build the smooth volume
        for (int ctr = 0; ctr < numSlices; ctr++) {
            ROIShape[] roi = viewer.getROIManager().getShape(ctr, direction,
                    screenSlice.getFinalTransform(), -1, true);
            // only the used ROI colors are built
            for (Integer usedIndice : usedIndices) {
                // call roi to make the quads for the slice of interest
                roiShapes[usedIndice].makeQuads(roi[usedIndice], this, ctr);
                progressBar.setValue(progressBar.getCurrent() + 1);
            }
        }
        // create the bytebuffer for physically drawing the surface(s)
        for (Integer usedIndice : usedIndices) {
            roiShapes[usedIndice].createQuadBuffer();
        }
        progressBar.setValue(progressBar.getMax());
        // inform the class that it's time to update the shape on the next drawing pass
        updateSurface();
    }

    private void updateDimensionContingentInfo() {
        // updates contingent dimensional info
        xDim = viewer.getXDim();
        yDim = viewer.getYDim();
        zDim = viewer.getZDim();

        xSize = viewer.getXSize();
        ySize = viewer.getYSize();
        zSize = viewer.getZSize();
        averageSize = (xSize + ySize + zSize) / 3.0;

        xHalf = (xDim * xSize) / 2.0f;
        yHalf = (yDim * ySize) / 2.0f;
        zHalf = (zDim * zSize) / 2.0f;
        double xRange = xSize * xDim;
        double yRange = ySize * yDim;
        double zRange = zSize * zDim;
        double longestRange = xRange;
        if (yRange > longestRange) {
            longestRange = yRange;
        }
        if (zRange > longestRange) {
            longestRange = zRange;
        }
        this.scaleFactor = longestRange / 256.0;
    }

    /**
     * Updates the Marker Lines that contain a moved point.
     *
     * @param pointOld the old point
     * @param pointNew the new point
     * @param updateViewer whether or not to redraw the viewer
     */
    private void updateLinesWithPoint(Point3d pointOld, Point3d pointNew, boolean updateViewer) {
        Iterator<MarkerLine> i = allMarkerLines.values().iterator();
        Vector<MarkerLine> linesToChange = new Vector<>();
        while (i.hasNext()) {
            MarkerLine ml = i.next();
            if (ml.containsPoint(pointOld) != -1) {
                linesToChange.add(ml);
            }
        }
        i = linesToChange.iterator();
        while (i.hasNext()) {
            // surface lines are redrawn, other lines have the point edited
            MarkerLine ml = i.next();
            if (ml.isSurfaceLine()) {
                if (ml.isEndPoint(pointOld)) {
                    Marker start = findMarker(pointNew);
                    Marker end = findMarker(ml.getOppositeEndPoint(pointOld));
                    if (start != null && end != null) {
                        redrawSurfaceLine(start, end, null, ml.getNumber());
                    }
                }
            } else {
                ml.editPoint(pointOld, pointNew);
                if (ml.getSyncObject() != null) {
                    updateROILineInSliceViewerPoint(pointOld, pointNew, ml, updateViewer);
                }
            }
        }
    }

    /**
     * Moves a marker to a new point and optionally updates the lines that use it.
     *
     * @param marker the marker to move
     * @param grabPoint the point the marker was moved from
     * @param point the new point
     * @param updateViewer whether or not to redraw the viewer
     * @param updateLines whether or not to update the lines containing the point
     */
    private void updateMarker(Marker marker, Point3d grabPoint, Point3d point, boolean updateViewer, boolean updateLines) {
        marker.editMarker(point);
        if (updateLines) {
            updateLinesWithPoint(grabPoint, point, updateViewer);
        }
    }

    /**
     * Transforms the axial, coronal and sagittal clip planes by the inverse image transform.
     */
    private void updateModelClipTransforms() {
        double[][] imageTransform = position.getImageTransformInverse();
        axialModClipTransformed = SurfaceUtils.transformPlane(axialModClip, imageTransform);
        coronalModClipTransformed = SurfaceUtils.transformPlane(coronalModClip, imageTransform);
        sagittalModClipTransformed = SurfaceUtils.transformPlane(sagittalModClip, imageTransform);
    }

    /**
     * Updates the oblique cut plane dialog if options changed.
     */
    private void updateObliqueCutPlaneDialog() {
        if (obliquePlaneDialog != null) {
            boolean needsChange = obliquePlaneDialog.updateCutPlaneDirectionOptions();
            if (needsChange) {
                // in these cases we need to make the oblique cut plane useable
                if (preferences.isUsingCutPlane()) {
                    if (preferences.isUsingAxialCutPlane()) {
                        position.setObliqueDirection(0);
                        obliquePlaneDialog.updateToAxial();
                    } else if (preferences.isUsingCoronalCutPlane()) {
                        position.setObliqueDirection(1);
                        obliquePlaneDialog.updateToCoronal();
                    } else if (preferences.isUsingSagittalCutPlane()) {
                        position.setObliqueDirection(2);
                        obliquePlaneDialog.updateToSagittal();
                    }
                } // no cut plane in use, so the dialog is hidden
                else {
                    showObliquePlaneDialog(false);
                }
            }
        }
    }

    private void updateROILineInSliceViewerPoint(Point3d pointOld, Point3d pointNew, MarkerLine line, boolean updateViewer) {
        if (isSyncingShapes()) {
            Coordinate coorOld = position.convertPointToCoordinate(pointOld);
            Coordinate coorNew = position.convertPointToCoordinate(pointNew);
            LOIShape syncShape = line.getSyncObject();
            if (syncShape != null) {
                if (syncShape.getSliceDirection() == 0) {
                    //xy surface == slice viewer xy
                    Point editingPoint = syncShape.editLineAt(new Point(coorOld.xInt, coorOld.yInt), 3);
                    if (editingPoint != null) {
                        editingPoint.x = coorNew.xInt;
                        editingPoint.y = coorNew.yInt;
                    }
                } else if (syncShape.getSliceDirection() == 1) {
                    //xz surface == slice viewer xy
                    Point editingPoint = syncShape.editLineAt(new Point(coorOld.xInt, coorOld.zInt), 3);
                    if (editingPoint != null) {
                        editingPoint.x = coorNew.xInt;
                        editingPoint.y = coorNew.zInt;
                    }
                } else { // sagittal
                    //yz surface == slice viewer xy
                    Point editingPoint = syncShape.editLineAt(new Point(coorOld.yInt, coorOld.zInt), 3);
                    if (editingPoint != null) {
                        editingPoint.x = coorNew.yInt;
                        editingPoint.y = coorNew.zInt;
                    }
                }
            }
            // now we check if all points in the ML are on THE SAME SLICE in the viewer
            // if not, we delete the slice viewer reference to this.
            if (!allPointsInSlicePlane(line)) {
                line.setSyncObject(null);
                viewer.removeLineFromSurface(syncShape);
            }
        }
        if (updateViewer) {
            getViewer().updateViewer();
        }
    }

    private void updateROIShapeVolume(int color, int direction) {
        if (roiShapes[color] == null) {
            roiShapes[color] = new ROI(viewer.getXDim(), viewer.getYDim(), viewer.getZDim(), direction);
        } else if (roiShapes[color].getDirection() != direction) {
            roiShapes[color].reset(direction);
        }

        ScreenSlice screenSlice = viewer.getScreenSlice(direction);
        final int numSlices = screenSlice.getNumSlices();

        ProgressBar progressBar = new ProgressBar(progressBarListener, "Building ROI");
        progressBar.init(0, 0, numSlices + 1);

        if (viewer.getROIManager().hasROI(color)) {
            // loop across all the slices and build the smooth volume
            for (int ctr = 0; ctr < numSlices; ctr++) {
                ROIShape[] roi = viewer.getROIManager().getShape(ctr, direction, screenSlice.getFinalTransform(), color, true);
                roiShapes[color].makeQuads(roi[color], this, ctr);
                progressBar.setValue(ctr);
            }
            roiShapes[color].createQuadBuffer();
        } else {
            roiShapes[color] = null;
        }

        progressBar.setValue(progressBar.getMax());
        updateSurface();
    }

    /**
     * Updates shaders with cut plane and transparent state using the 8 element
     * 'int' vector shaderUniforms, which is arranged as follows:
     *
     * 0 = axial plane 1 = coronal plane 2 = sagittal plane 3 = using axial 4 =
     * using coronal 5 = using sagittal 6 = transparent 7 = is base surface
     *
     * @param gl = the GL2 implementation
     * @param stencilTest = whether or not we are currently testing for stencils
     * @param baseSurface = whether or not we are rendering the base surface
     * @param shaderUniforms = map between user variables and openGL int
     * declarations
     */
    private void updateShaders(GL2 gl, boolean stencilTest,
            boolean baseSurface, int[] shaderUniforms) {
        if (preferences.isUsingObliqueCutPlane()) {
            int sliceDirection = getObliqueCutPlaneDirection();
            if (sliceDirection == 0) {
                gl.glUniform4f(shaderUniforms[0], (float) obliqueModClip[0],
                        (float) obliqueModClip[1], (float) obliqueModClip[2], (float) obliqueModClip[3]);
                gl.glUniform4f(shaderUniforms[1], (float) coronalModClipTransformed.x,
                        (float) coronalModClipTransformed.y, (float) coronalModClipTransformed.z,
                        (float) coronalModClipTransformed.w);
                gl.glUniform4f(shaderUniforms[2], (float) sagittalModClipTransformed.x,
                        (float) sagittalModClipTransformed.y, (float) sagittalModClipTransformed.z,
                        (float) sagittalModClipTransformed.w);
            } else if (sliceDirection == 1) {
                gl.glUniform4f(shaderUniforms[0], (float) axialModClipTransformed.x,
                        (float) axialModClipTransformed.y, (float) axialModClipTransformed.z,
                        (float) axialModClipTransformed.w);
                gl.glUniform4f(shaderUniforms[1], (float) obliqueModClip[0],
                        (float) obliqueModClip[1], (float) obliqueModClip[2],
                        (float) obliqueModClip[3]);
                gl.glUniform4f(shaderUniforms[2], (float) sagittalModClipTransformed.x,
                        (float) sagittalModClipTransformed.y, (float) sagittalModClipTransformed.z,
                        (float) sagittalModClipTransformed.w);
            } // sagittal
            else if (sliceDirection == 2) {
                gl.glUniform4f(shaderUniforms[0], (float) axialModClipTransformed.x,
                        (float) axialModClipTransformed.y, (float) axialModClipTransformed.z,
                        (float) axialModClipTransformed.w);
                gl.glUniform4f(shaderUniforms[1], (float) coronalModClipTransformed.x,
                        (float) coronalModClipTransformed.y, (float) coronalModClipTransformed.z,
                        (float) coronalModClipTransformed.w);
                gl.glUniform4f(shaderUniforms[2], (float) obliqueModClip[0],
                        (float) obliqueModClip[1], (float) obliqueModClip[2],
                        (float) obliqueModClip[3]);
            }
        } // else, if not using oblique cut plane
        else {
            gl.glUniform4f(shaderUniforms[0], (float) axialModClipTransformed.x,
                    (float) axialModClipTransformed.y, (float) axialModClipTransformed.z,
                    (float) axialModClipTransformed.w);
            gl.glUniform4f(shaderUniforms[1], (float) coronalModClipTransformed.x,
                    (float) coronalModClipTransformed.y, (float) coronalModClipTransformed.z,
                    (float) coronalModClipTransformed.w);
            gl.glUniform4f(shaderUniforms[2], (float) sagittalModClipTransformed.x,
                    (float) sagittalModClipTransformed.y, (float) sagittalModClipTransformed.z,
                    (float) sagittalModClipTransformed.w);
        }
        gl.glUniform1i(shaderUniforms[3], (preferences.isUsingAxialCutPlane() ? 1 : 0));
        gl.glUniform1i(shaderUniforms[4], (preferences.isUsingCoronalCutPlane() ? 1 : 0));
        gl.glUniform1i(shaderUniforms[5], (preferences.isUsingSagittalCutPlane() ? 1 : 0));
        // transparency only applies to the base surface outside the stencil test
        if (baseSurface) {
            gl.glUniform1i(shaderUniforms[6], (this.baseSurface.getMaterial().isTransparent() && !stencilTest) ? 1 : 0);
        } else {
            gl.glUniform1i(shaderUniforms[6], 0);
        }
        gl.glUniform1i(shaderUniforms[7], baseSurface ? 1 : 0);
    }

    /**
     * Sets the plane equation for clipping axial.
     *
     * @param gl GL2 object
     * @param oblique true if oblique
     */
    private void updateSliceAxial(GL2 gl, boolean oblique) {
        if (oblique) {
            gl.glClipPlane(GL2.GL_CLIP_PLANE0, obliqueModClip, 0);
        } else {
            gl.glClipPlane(GL2.GL_CLIP_PLANE0, axialModClip, 0);
        }
    }

    /**
     * Sets the plane equation for clipping coronal.
     *
     * @param gl GL2 object
     * @param oblique true if oblique
     */
    private void updateSliceCoronal(GL2 gl, boolean oblique) {
        if (oblique) {
            gl.glClipPlane(GL2.GL_CLIP_PLANE1, obliqueModClip, 0);
        } else {
            gl.glClipPlane(GL2.GL_CLIP_PLANE1, coronalModClip, 0);
        }
    }

    /**
     * Sets the plane equation for clipping sagittal.
     *
     * @param gl GL2 object
     * @param oblique true if oblique
     */
    private void updateSliceSagittal(GL2 gl, boolean oblique) {
        if (oblique) {
            gl.glClipPlane(GL2.GL_CLIP_PLANE2, obliqueModClip, 0);
        } else {
            gl.glClipPlane(GL2.GL_CLIP_PLANE2, sagittalModClip, 0);
        }
    }

    
    //Scripting stuff
    public void setMenuOption(final String name, final boolean menuItemSelected)
    {
        //Menu option may have already been recorded as part of a different method call
        Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            if(name.equals("Superior"))
                setSurfaceOptionAxialSuperiorCutPlane(menuItemSelected);
            else if(name.equals("Inferior"))
                setSurfaceOptionAxialInferiorCutPlane(menuItemSelected);
            else if(name.equals("Anterior"))
                setSurfaceOptionCoronalAnteriorCutPlane(menuItemSelected);
            else if(name.equals("Posterior"))
                setSurfaceOptionCoronalPosteriorCutPlane(menuItemSelected);
            else if(name.equals("Left"))
                setSurfaceOptionSagittalLeftCutPlane(menuItemSelected);
            else if(name.equals("Right"))
                setSurfaceOptionSagittalRightCutPlane(menuItemSelected);
            else if(name.equals("All Cut Planes"))
                setSurfaceOptionAllCutPlanes(menuItemSelected);
            else if(name.equals("Oblique Cut Plane"))
                showObliquePlaneDialog(menuItemSelected);
            else if(name.equals("Animate"))
            {
                if(menuItemSelected)
                    startAnimation();
                else
                    stopAnimation();
            }
            else if(name.equals("Orientation"))
                setViewOptionOrientation(menuItemSelected);
            else if(name.equals("Ruler"))
                setViewOptionRuler(menuItemSelected);
            else if(name.equals("Position"))
                setViewOptionPosition(menuItemSelected);
            else if(name.equals("Crosshairs"))
                setViewOptionCrosshairs(menuItemSelected);
            else if(name.equals("All Slice Planes"))
                setViewOptionShowAllSlicePlanes(menuItemSelected);
            else if(name.equals("Main Slice Plane"))
                setViewOptionShowMainSlicePlanes(menuItemSelected);
            else if(name.equals("Shapes"))
                setViewOptionShapes(menuItemSelected);
            else if(name.equals("Surface"))
                setViewOptionSurface(menuItemSelected);
            else if(name.equals("Slices"))
                setViewOptionSlices(menuItemSelected);
            else if(name.equals("ROIs"))
                setViewOptionROIs(menuItemSelected);
            else if(name.equals("Stick to Slice Viewer"))
                setWindowMenuOptionStick(menuItemSelected);
            else
            {
                //Treat it like a generic menu option
                JMenuItem mi = getFrame().getMenuItem(name);
                if(mi != null)
                    mi.doClick();
                else
                    viewer.doClickMenuItem(name);
            }
        }
        };
        
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setSurfaceOptionAxialSuperiorCutPlane(boolean superiorCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Superior"), ScriptUtils.convertBoolean(superiorCut)});

        if(superiorCut)
            preferences.setAxialCutPlane(-1);
        else
            preferences.setAxialCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionAxialInferiorCutPlane(boolean inferiorCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Inferior"), ScriptUtils.convertBoolean(inferiorCut)});

        if(inferiorCut)
            preferences.setAxialCutPlane(1);
        else
            preferences.setAxialCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionCoronalAnteriorCutPlane(boolean anteriorCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Anterior"), ScriptUtils.convertBoolean(anteriorCut)});

        if(anteriorCut)
            preferences.setCoronalCutPlane(1);
        else
            preferences.setCoronalCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionCoronalPosteriorCutPlane(boolean posteriorCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Posterior"), ScriptUtils.convertBoolean(posteriorCut)});

        if(posteriorCut)
            preferences.setCoronalCutPlane(-1);
        else
            preferences.setCoronalCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionSagittalLeftCutPlane(boolean leftCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Left"), ScriptUtils.convertBoolean(leftCut)});

        if(leftCut)
            preferences.setSagittalCutPlane(-1);
        else
            preferences.setSagittalCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionSagittalRightCutPlane(boolean rightCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Right"), ScriptUtils.convertBoolean(rightCut)});

        if(rightCut)
            preferences.setSagittalCutPlane(1);
        else
            preferences.setSagittalCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionAllCutPlanes(boolean allCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("All Cut Planes"), ScriptUtils.convertBoolean(allCut)});

        if(allCut)
        {
            int pickedOctant = position.getLastPickedOctant();

            // Each bit of the picked octant selects the side of one cut plane
            if(!preferences.isUsingAxialCutPlane())
            {
                if((pickedOctant & 4) != 0)
                    preferences.setAxialCutPlane(1);
                else
                    preferences.setAxialCutPlane(-1);
            }

            if(!preferences.isUsingCoronalCutPlane())
            {
                if((pickedOctant & 2) != 0)
                    preferences.setCoronalCutPlane(-1);
                else
                    preferences.setCoronalCutPlane(1);
            }

            if(!preferences.isUsingSagittalCutPlane())
            {
                if((pickedOctant & 1) != 0)
                    preferences.setSagittalCutPlane(1);
                else
                    preferences.setSagittalCutPlane(-1);
            }
        }
        else
        {
            preferences.setAxialCutPlane(0);
            preferences.setCoronalCutPlane(0);
            preferences.setSagittalCutPlane(0);
            
            showObliquePlaneDialog(false);
        }

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }
    
    @Override
    public Method findRecordableMethod(String name, int numArgs)
    {
        try 
        {
            Method[] methods = SurfaceManager.class.getMethods();
            for(Method method: methods)
            {
                if(method.getName().equals(name) && numArgs == method.getParameterTypes().length)
                    return method;
            }
            
            return null;
        } 
        catch (SecurityException ex) 
        {
            AppLogger.error(ex);
            return null;
        }
    }
    
    public void setViewOptionOrientation(boolean showOrientation)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Orientation"), ScriptUtils.convertBoolean(showOrientation)});
        
        preferences.setShowOrientation(showOrientation);

        updateSurface();
    }

    public void setViewOptionRuler(boolean showRuler)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Ruler"), ScriptUtils.convertBoolean(showRuler)});
        
        preferences.setShowRuler(showRuler);

        if(showRuler)
            findRulerLocation = true;

        frame.updateInfoPanel(preferences.isShowPosition(), preferences.isShowRuler() || preferences.isShowAngle());
        updateSurface();
    }

    public void setViewOptionAngle(boolean showAngle)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Angle"), ScriptUtils.convertBoolean(showAngle)});
        
        preferences.setShowAngle(showAngle);

        if(showAngle)
            findRulerLocationAngle = true;

        frame.updateInfoPanel(preferences.isShowPosition(), preferences.isShowRuler() || preferences.isShowAngle());
        updateSurface();
    }

    public void setViewOptionPosition(boolean showPosition)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Position"), ScriptUtils.convertBoolean(showPosition)});
        
        preferences.setShowPosition(showPosition);

        frame.updateInfoPanel(preferences.isShowPosition(), preferences.isShowRuler() || preferences.isShowAngle());
    }

    public void setViewOptionCrosshairs(boolean showCrosshairs)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Crosshairs"), ScriptUtils.convertBoolean(showCrosshairs)});
        
        preferences.setShowCrosshairs(showCrosshairs);

        updateSurface();
    }

    public void setViewOptionShowAllSlicePlanes(boolean showAllSlicePlanes)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("All Slice Planes"), ScriptUtils.convertBoolean(showAllSlicePlanes)});
        
        if(showAllSlicePlanes)
            preferences.setShowActivePlanes(2);
        else
            preferences.setShowActivePlanes(0);

        updateSurface();
    }

    public void setViewOptionShowMainSlicePlanes(boolean showMainSlicePlane)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Main Slice Plane"), ScriptUtils.convertBoolean(showMainSlicePlane)});
        
        if(showMainSlicePlane)
            preferences.setShowActivePlanes(1);
        else
            preferences.setShowActivePlanes(0);

        updateSurface();
    }

    public void setViewOptionShapes(boolean showShape)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Shapes"), ScriptUtils.convertBoolean(showShape)});
        
        preferences.setShowShapes(showShape);

        updateSurface();
    }

    public void setViewOptionSurface(boolean showSurface)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Surface"), ScriptUtils.convertBoolean(showSurface)});
        
        baseSurface.setHidden(!showSurface);

        updateSurfaceTextures();
        updateSurface();
    }

    public void setViewOptionSlices(boolean showSlices)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Slices"), ScriptUtils.convertBoolean(showSlices)});
        
        preferences.setShowSlices(showSlices);

        updateSurface();
    }

    public void setViewOptionROIs(boolean showROIs)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("ROIs"), ScriptUtils.convertBoolean(showROIs)});
        
        preferences.setShowDynamicROI(showROIs);
        
        updateSurface();
    }
    
    @Override
    public String getScriptObjectName()
    {
        return viewer.getScriptObjectName() + ".surfaceManager";
    }
    
    @Override
    public void recordAction(String name)
    {
        recordAction(name, null);
    }
    
    @Override
    public void recordAction(String name, String[] argValues)
    {
        recordAction(name, argValues, false, this);
    }

    @Override
    public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput)
    {
        recordAction(name, argValues, forceNeedsUserInput, this);
    }
    
    @Override
    public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput, Recordable recordable)
    {      
        viewer.recordAction(name, argValues, forceNeedsUserInput, recordable);
    }

    public void setBackground(final int rgb)
    {
        Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            setBackgroundColor(new Color(rgb));
            
            updateSurface();
            
            getFrame().updateInfoPanelColors();
        }};
        
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setLighting(final double ambient, final double diffuse, final double specular, 
        final double horizontal, final double vertical)
    {
        Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            baseSurface.getLighting().setLightingParameters((float)ambient, (float)diffuse, (float)specular);
            baseSurface.getLighting().setLightingDirection(new float[] {(float)horizontal, (float)vertical, 1});

            updateSurface();
        }};
        
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setMaterial(final Surface surface, final int rgb, final boolean showOverlayColors, 
        final boolean showOnlyThisOverlayColors, final boolean flatShading, final int renderType, 
        final double transparency, final double emmisivity, final double shininess, final double searchDistance)
    {
        Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            CompositeSurface cs = (CompositeSurface) surface;
            Material material = cs.getMaterial();

            material.setColor(new Color(rgb));
            material.setShowOverlayColors(true); //Always show the color of overlays
            material.setShowOnlyThisOverlayColors(showOnlyThisOverlayColors);

            if(flatShading)
                material.setShadeModel(GL2.GL_FLAT);
            else
                material.setShadeModel(GL2.GL_SMOOTH);

            material.setPolygonStyle(renderType);
            material.setTransparency((float)transparency);
            material.setEmissivity((float)emmisivity);
            material.setShininess((float)shininess);
            material.setDistance(searchDistance);

            syncOverlays((CompositeSurface)surface);

            if(surface.isBaseSurface())
                viewer.updateSurfaceTextures(true);
        }};
        
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void captureSnapshot(String saveLocation)
    {
		Snapshot.takeSnapshot(saveLocation, this);
    }

    public void captureVideoStart(String saveLocation, int videoFormat, int videoQuality, int fps, boolean animate)
    {
        cine = new CineSurface(this.viewer, this, true);
        
        cine.startSilentFreeRecording(fps, videoQuality, videoFormat, new File(saveLocation), animate);
    }

    public void captureVideoStop()
    {
        if(cine != null)
        {
            cine.stopSilentRecording();
            cine = null;
        }
    }
    
    public List<Analysis> runSurfaceAreaStats(Surface surface)
    {
        //Actually perform calculation
        SurfaceArea sa = new SurfaceArea(viewer, (CompositeSurface)surface, position, preferences);
        sa.calculateSurfaceAreaSync(this);
        
        List<Analysis> list = new ArrayList<>();

        list.add(sa.getVisibleSurfaceStat());

        if(preferences.isUsingCutPlane() && sa.getSurface().isBaseSurface())
            list.add(sa.getCutAwaySurfaceStat());
        
        calculationFinished(sa, true);
        
        return list;
    }
    
    public List<Analysis> runSurfaceVolumeStats(Surface surface)
    {
        //Actually perform calculation
        SurfaceVolume sa = new SurfaceVolume(viewer, (CompositeSurface)surface, position, preferences);
        sa.calculateSurfaceVolumeSync(this);
        
        List<Analysis> list = new ArrayList<>();

        list.add(sa.getVisibleSurfaceStat());

        if(preferences.isUsingCutPlane() && sa.getSurface().isBaseSurface())
            list.add(sa.getCutAwaySurfaceStat());
        
        calculationFinished(sa, true);
        
        return list;
    }
    
    public void selectWindowMenuOptionMaximize()
    {
        recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Maximize")});
        
        frame.maximize();
    }

    public void selectWindowMenuOptionMinimize()
    {
        recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Minimize")});
        
        frame.setState(Frame.ICONIFIED);
    }

    public void selectWindowMenuOptionZoomIn()
    {
        recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Zoom In")});
        
        frame.incrementSize();
    }

    public void selectWindowMenuOptionZoomOut()
    {
        recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Zoom Out")});
        
        frame.decrementSize();
    }
    
    public void setWindowMenuOptionStick(boolean sticky)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Stick to Slice Viewer"), ScriptUtils.convertBoolean(sticky)});
        
        frame.setSticky(sticky);
        
        if(frame.isSticky())
            viewer.doSticky();
    }

    public Object runPlugin(final String name, final String[] args)
    {
        final Object[] result = new Object[1];
        
        //If script is running from another thread, make sure runPlugin is executed on the Swing thread
        try 
        {
            SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run()
            {
                if(Mango.isScriptablePlugin(name))
                {
                    ScriptablePlugin sp = (ScriptablePlugin) Mango.findPlugin(name);
                    result[0] = sp.doOperation(Mango.getInstance(), viewer, false, args);
                    scriptablePlugins.put(name, sp);
                }
                else
                    Mango.usePlugin(viewer, name);
            }});
        }
        catch (InterruptedException ex) 
        {
            AppLogger.error(ex);
        } 
        catch (InvocationTargetException ex) 
        {
            AppLogger.error(ex);        
        }
        
        return result[0];
    }

    
    public void selectMenuOption(final String name)
    {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    if(name.equals("Surface Info")) {
                        SurfaceViewer.this.selectFileMenuSurfaceInfo();
                    } else if(name.equals("Default")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.DEFAULT_ROTATION));
                    } else if(name.equals("View Superior")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.SUPERIOR_ROTATION));
                    } else if(name.equals("View Inferior")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.INFERIOR_ROTATION));
                    } else if(name.equals("View Anterior")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.ANTERIOR_ROTATION));
                    } else if(name.equals("View Posterior")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.POSTERIOR_ROTATION));
                    } else if(name.equals("View Left")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.LEFT_ROTATION));
                    } else if(name.equals("View Right")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.RIGHT_ROTATION));
                    } else if(name.equals("Save")) {
                        SurfaceViewer.this.savePosition();
                    } else if(name.equals("Go To Saved")) {
                        SurfaceViewer.this.goToSavedPosition();
                    } else if(name.equals("Maximize")) {
                        SurfaceViewer.this.selectWindowMenuOptionMaximize();
                    } else if(name.equals("Minimize")) {
                        SurfaceViewer.this.selectWindowMenuOptionMinimize();
                    } else if(name.equals("Zoom In")) {
                        SurfaceViewer.this.selectWindowMenuOptionZoomIn();
                    } else if(name.equals("Zoom Out")) {
                        SurfaceViewer.this.selectWindowMenuOptionZoomOut();
                    } else {
                        JMenuItem mi=SurfaceViewer.this.getFrame().getMenuItem(name);
                        if(mi!=null) {
                            mi.doClick();
                        } else {
                            SurfaceViewer.this.viewer.doClickMenuItem(name);
                        }
                    }
                }
            });
        } catch (InterruptedException ex) {
            AppLogger.error(ex);
        } catch (InvocationTargetException ex) {
            AppLogger.error(ex);
        }
    }
    
    /**
     * File > Surface Info: Open Info dialog
     */
    public void selectFileMenuSurfaceInfo()
    {
        //Script recording
        this.recordAction("selectMenuOption",new String[]{ScriptUtils.convertString("Surface Info")});
        
        //Open Info dialog
        SurfaceInfoDialog info=this.getSurfaceInfo();
        if(info!=null) {
            info.updateInfo();
            info.setVisible(true);
        } else {
            this.setSurfaceInfo(new SurfaceInfoDialog(this));
        }
    }
    
    /**
     * Saves current surface to a location
     * @param saveLocation Location to save surface too
     * @param surfaceToSave If set only saves this surface
     * @param saveShapes If set will also save shapes
     */
    public void saveAs(String saveLocation, Surface surfaceToSave, boolean saveShapes)
    {
        MangoFormat mangoFormat=new MangoFormat();
        mangoFormat.writeSurfaceFile(new File(saveLocation),(surfaceToSave!=null)?new Surface[]{surfaceToSave}:this.getSurfaces(),(saveShapes)?this.getShapeData():null,this.viewer);
    }
    
    /**
     * Saves current surface to a location as a particular
     * type of surface file
     * @param saveLocation Location to save surface too
     * @param surfaceType Type of surface to save as
     * @param surfaceToSave If set only saves this surface
     */
    public void exportTo(String saveLocation, String surfaceType, Surface surfaceToSave, String options)
    {
        final Collection<SurfaceFormat> values=SurfaceReader.getLoadedFormats().values();
        final Iterator<SurfaceFormat> it=values.iterator();
        
        while(it.hasNext()) {
            final SurfaceFormat aFormat=it.next();
            final String formatName=PluginManagerDialog.getPluginName(aFormat);
            if(surfaceType.equals(formatName)) {
                try {
                    final Class<?> aClass=Class.forName(aFormat.getClass().getName());
                    SurfaceFormat surfaceWriter=(SurfaceFormat)aClass.newInstance();
                    surfaceWriter.getOptionsPanel(this.getSurfaces(), this.getShapeData(), this);
                    surfaceWriter.setOptions(options);
                    if(surfaceWriter!=null) {
                        try {
                            surfaceWriter.writeSurfaceFile(new File(saveLocation),(surfaceToSave!=null)?new Surface[]{surfaceToSave}:this.getSurfaces(),this.getShapeData(),this.viewer);
                        } catch (AbstractMethodError err) {
                            //Old plugin
                            AppLogger.warn("This plugin is missing required methods and should be updated. ("+err.getMessage()+")");
                            surfaceWriter.writeSurfaceFile(new File(saveLocation),(surfaceToSave!=null)?new Surface[]{surfaceToSave}:this.getSurfaces(),this.getShapeData(),this);
                        } catch (NoSuchMethodError err) {
                            //Old plugin
                            AppLogger.warn("This plugin is missing required methods and should be updated. ("+err.getMessage()+")");
                            surfaceWriter.writeSurfaceFile(new File(saveLocation),(surfaceToSave!=null)?new Surface[]{surfaceToSave}:this.getSurfaces(),this.getShapeData(),this);
                        }
                    }
                } catch (ClassNotFoundException ex) {
                    AppLogger.error(ex);
                } catch (InstantiationException ex) {
                    AppLogger.error(ex);
                } catch (IllegalAccessException ex) {
                    AppLogger.error(ex);
                } catch (SurfaceFormatException ex) {
                    AppLogger.error(ex);
                }
                break;
            }
        }
    }
    
    /**
     * Adds another surface and/or line/points file to the displayed 3D viewer
     * @param openLocation Location of file to add
     * @return the list of surfaces contained in the added file
     */
    public List<Surface> addShapesFromFile(String openLocation)
    {
        SurfaceReader sr=new SurfaceReader();
        Vector<Shape> shapes=new Vector<Shape>();
        Surface[] surfaces=sr.doReadFile(new File(openLocation),viewer,null,false,shapes);
        this.addSurfaceFromFile(surfaces,shapes);
        this.updateSurface();
        return Arrays.asList(surfaces);
    }
    
    /**
     * Creates surfaces from an overlay using the SurfaceFactory
     * @param overlay Volume to use
     * @param name Name of the new surface
     * @param rgb Color of the new surface
     * @param threshold Threshold
     * @param shrinkWrap Shrink wrap the surface
     * @param maximum Whether to use maximum
     * @param imageSmoothing Smooth the image
     * @param width Width of smoothing of the image
     * @param kernelSize Width of the smoothing kernel
     * @param resX Resolution of the image (x)
     * @param resY Resolution of the image (y)
     * @param resZ Resolution of the image (z)
     * @param surfaceSmoothing Smooth the surface after construction
     * @param pointError Point error (displacement)
     * @param featureAngle Feature angle (when 2 edges are considered separate)
     * @param iterations Number of smoothing iterations
     * @return the new surface
     */
    public Surface addShapeFromOverlay(
        ImageVolume overlay,
        String name,
        int rgb,
        double threshold,
        boolean shrinkWrap,
        boolean maximum,
        boolean imageSmoothing,
        double width,
        int kernelSize,
        double resX,
        double resY,
        double resZ,
        boolean surfaceSmoothing,
        double pointError,
        double featureAngle,
        int iterations
    ) {
        //Setup SurfaceFactory
        SurfaceBuildParameters params=new SurfaceBuildParameters(overlay);
        params.setUseImageSmoothing(imageSmoothing);
        params.setUseSurfaceSmoothing(surfaceSmoothing);
        params.setSmoothingKernel(kernelSize);
        params.setSurfaceSmoothingIterations(iterations);
        params.setThreshold((float)threshold);
        params.setUseNegative(maximum);
        params.setSmoothingWidth((float)width);
        params.setResX((float)resX);
        params.setResY((float)resY);
        params.setResZ((float)resZ);
        params.setFeatureError((float)pointError);
        params.setFeatureAngle((float)featureAngle);
        params.setUseShrinkWrap(shrinkWrap);
        
        //Create surface
        SurfaceFactory factory=new SurfaceFactory(params,this.viewer.getBaseVolume());
        factory.setSameThread(true);
        return factory.createOverlaySurface(this,(Volume)overlay,name,new Color(rgb));
    }
    
    /**
     * Creates surface from an ROI using the SurfaceFactory
     * @param roiIndex ROI index (from roiManager)
     * @param name Name of the new surface
     * @param rgb Color of the new surface
     * @param threshold Threshold
     * @param shrinkWrap Shrink wrap the surface
     * @param maximum Whether to use maximum
     * @param imageSmoothing Smooth the image
     * @param width Width of smoothing of the image
     * @param kernelSize Width of the smoothing kernel
     * @param resX Resolution of the image (x)
     * @param resY Resolution of the image (y)
     * @param resZ Resolution of the image (z)
     * @param surfaceSmoothing Smooth the surface after construction
     * @param pointError Point error (displacement)
     * @param featureAngle Feature angle (when 2 edges are considered separate)
     * @param iterations Number of smoothing iterations
     * @return the new surface
     */
    public Surface addShapeFromROI(
        int roiIndex,
        String name,
        int rgb,
        double threshold,
        boolean shrinkWrap,
        boolean maximum,
        boolean imageSmoothing,
        double width,
        int kernelSize,
        double resX,
        double resY,
        double resZ,
        boolean surfaceSmoothing,
        double pointError,
        double featureAngle,
        int iterations
    ) {
        //Setup SurfaceFactory
        SurfaceBuildParameters params=new SurfaceBuildParameters(this.viewer.getBaseVolume());
        params.setUseImageSmoothing(imageSmoothing);
        params.setUseSurfaceSmoothing(surfaceSmoothing);
        params.setSmoothingKernel(kernelSize);
        params.setSurfaceSmoothingIterations(iterations);
        params.setThreshold((float)threshold);
        params.setUseNegative(maximum);
        params.setSmoothingWidth((float)width);
        params.setResX((float)resX);
        params.setResY((float)resY);
        params.setResZ((float)resZ);
        params.setFeatureError((float)pointError);
        params.setFeatureAngle((float)featureAngle);
        params.setUseShrinkWrap(shrinkWrap);
        
        //Create surface
        SurfaceFactory factory=new SurfaceFactory(params,this.viewer.getBaseVolume());
        factory.setSameThread(true);
        return factory.createROISurface(this,this.viewer.getROIManager(),roiIndex,name,new Color(rgb));
    }
    
    /**
     * Creates surface from image math using the SurfaceFactory
     * @param overlays Overlays to use in computation
     * @param name Name of the new surface
     * @param rgb Color of the new surface
     * @param logicalThreshold Logical value threshold
     * @param shrinkWrap Shrink wrap the surface
     * @param maximum Whether to use maximum
     * @param imageSmoothing Smooth the image
     * @param width Width of smoothing of the image
     * @param kernelSize Width of the smoothing kernel
     * @param resX Resolution of the image (x)
     * @param resY Resolution of the image (y)
     * @param resZ Resolution of the image (z)
     * @param surfaceSmoothing Smooth the surface after construction
     * @param pointError Point error (displacement)
     * @param featureAngle Feature angle (when 2 edges are considered separate)
     * @param iterations Number of smoothing iterations
     * @return the new surface
     */
    public Surface addShapeFromLogical(
        java.util.List<ImageVolume> overlays,
        String name,
        int rgb,
        double logicalThreshold,
        boolean shrinkWrap,
        boolean maximum,
        boolean imageSmoothing,
        double width,
        int kernelSize,
        double resX,
        double resY,
        double resZ,
        boolean surfaceSmoothing,
        double pointError,
        double featureAngle,
        int iterations
    ) {
        //Setup SurfaceFactory
        SurfaceBuildParameters params=new SurfaceBuildParameters(this.viewer.getBaseVolume());
        params.setUseImageSmoothing(imageSmoothing);
        params.setUseSurfaceSmoothing(surfaceSmoothing);
        params.setSmoothingKernel(kernelSize);
        params.setSurfaceSmoothingIterations(iterations);
        params.setThreshold((float)logicalThreshold);
        params.setUseNegative(maximum);
        params.setSmoothingWidth((float)width);
        params.setResX((float)resX);
        params.setResY((float)resY);
        params.setResZ((float)resZ);
        params.setFeatureError((float)pointError);
        params.setFeatureAngle((float)featureAngle);
        params.setUseShrinkWrap(shrinkWrap);
        
        //Create logical object
        Logical logical=new Logical(null);
        for(ImageVolume vol : overlays) {
            logical.addOverlay((Volume)vol);
        }
        
        //Create surface
        SurfaceFactory factory=new SurfaceFactory(params,this.viewer.getBaseVolume());
        factory.setSameThread(true);
        return factory.createLogicalSurface(this,logical,name,new Color(rgb));
    }
    
    public void removeSurface(Surface surface)
    {
        //Remove surface if not base
        if(surface!=this.baseSurface) {
            if(surface!=null) {
                this.clearedShape=(CompositeSurface)surface;
            }
            this.updateSurface();
        }
    }
    
    public void goToShape(Shape shape)
    {
        Point3d gotoPoint=null;
        
        if(shape!=null)
        {
            final Point3d points[] = shape.getPoints();
            final int numPoints = points.length;
            
            if(numPoints>1)//It is a line ...
            {
      	      final MarkerLine ml = (MarkerLine) shape;
 	         final Point3d currentLoc = this.position.convertCoordinateToPoint(this.viewer.getCurrentCoordinate(null, null, null, false, true, false));
	         final int containsPoint=ml.containsPoint(currentLoc);
	         
	         if(ml.isSurfaceLine())
	         {    
                if(containsPoint==0) {
                   //First point          
			    gotoPoint=ml.getPoints()[numPoints-1];
                } else {
			    gotoPoint=ml.getPoints()[0];
                }
	         }
	         else if(containsPoint!=-1) {
	            //Jump to next point after the current one
                gotoPoint=ml.getPoints()[((containsPoint+1) % numPoints)];
	         } else {
	            //Jump to first point
	            gotoPoint=ml.getPoints()[0];
	         }
            }
            else //It is a point ...
            {
                 gotoPoint=shape.getPoints()[0];
            }

            // Set new Coordinate
            final Coordinate coor = this.position.convertPointToCoordinate(gotoPoint);        
            this.viewer.setCurrentCoordinate(coor,true,-1);
            this.updateSurface();
        }
    }
    
    public void lineToShape(Shape fromShape, Shape toShape)
    {
        final Point3d points[] = fromShape.getPoints();
        final int numPoints = points.length;
        
        //Record action
        this.recordAction("lineToShape",new String[]{null,null},true);
        
        if(numPoints>1) //We are extending a line...
        {
     	    final MarkerLine line = (MarkerLine) fromShape;
            
            if(toShape!=null)
            {
                //End at another point
                final Marker point = (Marker) toShape;    
                
                final Point3d startPoint=line.getPoints()[numPoints-1];
                final Point3d endPoint=point.getPoint();
                
                line.addLineSegment(startPoint,endPoint);
                this.updateROILineInSliceViewer(startPoint,endPoint,line);
            }
            else
            {
                //No ending point
                final Point3d currentLoc = this.position.convertCoordinateToPoint(this.viewer.getCurrentCoordinate(null, null, null, false, true, false));
                final Point3d startPoint=line.getPoints()[numPoints-1];
                line.addLineSegment(startPoint,currentLoc);
                this.updateROILineInSliceViewer(startPoint,currentLoc,line);
            }
        }
        else //It is a starting point
        {
            Marker start=(Marker)fromShape;
            
            if(toShape!=null)
            {
                Marker end=(Marker)toShape;
                
                //Add line between two points
                final Point3d startPoint=start.getPoint();
                final Point3d endPoint=end.getPoint();
                
                final int color=this.getColorIndex(start.getColorObj());
                MarkerLine ml=addMarkerLine(new Point3d[]{startPoint,endPoint},color,null);
                if(this.isSyncingShapes()) {
                    this.addROILineInSliceViewer(ml);
                }
            }
            else
            {
                //Only start with one point
    		    final Point3d currentLoc = this.position.convertCoordinateToPoint(this.viewer.getCurrentCoordinate(null, null, null, false, true, false));
                final boolean samePlane=(this.findLinePlane(this.position.convertPointToCoordinate(currentLoc),this.position.convertPointToCoordinate(start.getPoint()))!=-1);
                MarkerLine ml=this.addMarkerLine(new Point3d[]{start.getPoint(),currentLoc},this.getColorIndex(start.getColorObj()),null);
                if(this.isSyncingShapes() && samePlane) {
                    this.addROILineInSliceViewer(ml);
                }
            }
        }
        
        this.updateSurface();
    }
    
    public void surfaceToShape(Shape fromPoint, Shape toPoint)
    {
        this.recordAction("surfaceToShape",new String[]{null,null},true);
        this.drawSurfaceLine((Marker)fromPoint,(Marker)toPoint,null);
        this.updateSurface();
    }
    
    public void removeShape(Shape shape)
    {
        //Record action
        this.recordAction("removeShape",new String[]{null},true);
        
        if(shape.getPoints().length>1)
        {
            //Remove the line      
            this.removeMarkerLine(((MarkerLine) shape).getNumber(),true);
        }
        else
        {
            //Remove the point
            this.removeMarker(((Marker)shape).getNumber(),true);
        }
        
        this.updateSurface();
    }
    
    public void hideAll(boolean hidden)
    {
        this.recordAction("hideAll",new String[]{ScriptUtils.convertBoolean(hidden)});
        
        //Hide shapes
        final Vector<CompositeSurface> shapes=this.getShapes();   
        final Iterator<CompositeSurface> it=shapes.iterator();
        while(it.hasNext())
        {
            CompositeSurface surface=it.next();
            if(!surface.isBaseSurface()) {
                surface.setHidden(hidden);
            }
        }
        
        //Hide markers
        final Collection<Marker> markers = this.getMarkers();   
 	    final Iterator<Marker> itMarker = markers.iterator();
        while(itMarker.hasNext())
        {
            final Marker marker = itMarker.next();
            marker.setVisible(!hidden); 
        }

        //Hide lines
        final Collection<MarkerLine> markerLines = this.getMarkerLines();   
 	    final Iterator<MarkerLine> itMarkerLines = markerLines.iterator();
        while(itMarkerLines.hasNext())
        {
            final MarkerLine marker = itMarkerLines.next();
            marker.setVisible(!hidden); 
        }
        
        this.updateSurface();
    }
    
    public void removeAll()
    {
        this.recordAction("removeAll");
        
        this.setRemoveAllShapes();
        this.removeAllMarkers();
        this.removeAllMarkerLines();
        
        this.updateSurface();
    }

    public List<Analysis> measureAll()
    {
        List<Analysis> list=new ArrayList<Analysis>();
        
        Vector<CompositeSurface> shapes=this.getShapes();
        final Collection<MarkerLine> markerLines=this.getMarkerLines();
        
        //Surface statistics
        Iterator<CompositeSurface> itShapes=shapes.iterator();
        while(itShapes.hasNext()) {
            CompositeSurface addedShape=itShapes.next();
            if(!addedShape.isBaseSurface()) {
                //Surface area
                list.addAll(this.runSurfaceAreaStats(addedShape));
                //Surface volume
                list.addAll(this.runSurfaceVolumeStats(addedShape));
            }
        }
        
        //Line statistics
        final Iterator<MarkerLine> itMarkerLines=markerLines.iterator();
        while(itMarkerLines.hasNext()) {
            final MarkerLine ml=itMarkerLines.next();
            list.add(this.measureLine(ml));
        }
        return list;
    }
    
    private boolean hasTranslucentSurface()
    {
        for(CompositeSurface surface : this.surfaces) {
            if(surface.getMaterial().isTransparent()) {
                return true;
            }
        }
        return false;
    }

}
