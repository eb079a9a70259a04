package edu.garsalio.ric.mango.viewersurface;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.JoglVersion;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.TextRenderer;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.core.AngleTool;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.core.PickableSurface;
import edu.garsalio.ric.mango.viewersurface.core.RulerTool;
import edu.garsalio.ric.mango.viewersurface.menus.context.SurfaceContextMenu;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceFactory;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilder;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceArea;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceVolume;
import edu.garsalio.ric.mango.viewersurface.screen.Background;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceOverlay;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.SurfacePlugin;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import java.awt.Font;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import javax.vecmath.Point3d;

public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, OverlayListener, OverlayManagerListener, Recordable, StickyWindow, SurfaceController, SurfaceIOListener, SurfaceManager, SurfaceScalarsBuilderListener, SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager {
	//state
	private boolean inited;
	private boolean mouseDoubleClicked;
	private boolean mouseDragged;
	private boolean zoomMode, markerMode, measureMode;
	private boolean canUseShaders;
	private boolean videoAnimating;
	private int yDim;
	private int[] uniforms;
	private int shaderProgram;
	private double scaleFactor, ySize;

	//objects
	private Point mouse;
	private FPSAnimator animator;
	private GLCanvas canvas;
	private SurfaceFrame frame;
	private SliceViewer viewer;
	private SurfaceFactory factory;
	private final Background background;
	private SurfacePosition position;
	private SurfacePlugin pluginToRemove;
	private CompositeSurface clearedShape, baseSurface;
	private final Vector<CompositeSurface> surfaces;
	private RulerTool ruler;
	private AngleTool rulerAngle;
	private Object textRenderer;
	private final SurfacePreferences preferences;

	//markers
	private Marker grabbedMarker;
	private final TreeMap<Integer, Marker> allMarkers;
	private final TreeMap<Integer, MarkerLine> allMarkerLines;
	private int pointCounter = 1;
	private int lineCounter = 1;

	/**
	 * Perform initialisation here.
	 *
	 * @param drawable access to OpenGL state
	 */
	public void init(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();

		AppLogger.info("");
		AppLogger.info("Graphics: " + gl.glGetString(GL.GL_VENDOR) + ", " + gl.glGetString(GL.GL_RENDERER));
		AppLogger.info("OpenGL Version: " + gl.glGetString(GL.GL_VERSION) + " (GLSL Version " + gl.glGetString(GL2ES2.GL_SHADING_LANGUAGE_VERSION) + ")");
		AppLogger.info("JOGL Version: " + JoglVersion.getInstance().getImplementationVersion());
		AppLogger.info("Surface Options: " + (canUseShaders() ? "Better Graphics" : "Default Graphics"));
		AppLogger.info("");

		checkCompatibility(gl);

		updateDimensionContingentInfo();

		// Ruler and angle tools are created before the default zoom and the viewer updates below;
		// mousePressed queries both on every press.
		ruler = new RulerTool(this);
		rulerAngle = new AngleTool(this);

		// Default zoom is 1.5 times the physical Y extent, so updateDimensionContingentInfo must
		// run first. Example: yDim 256 and ySize 1.0 give a zoom argument of 384.
		position.setDefaultZoom(gl, (int) Math.round(1.5 * (yDim * ySize)), scaleFactor);

		makeTextureImages();

		//vsync on & define swap interval
		gl.setSwapInterval(1);

		if (canUseShaders()) {
			// Eight slots, one per uniform location filled by initShaders; callers rely on that
			// index order.
			uniforms = new int[8];
			shaderProgram = initShaders(gl, uniforms, false);
		}

		textRenderer = new TextRenderer(new Font("SansSerif", Font.PLAIN, 72));
		((TextRenderer) textRenderer).setUseVertexArrays(false);

		// Set before the viewer updates below, so anything that checks isInitialized during them
		// already sees true.
		inited = true;

		viewer.updateAllPoints();
		viewer.updateAllLines();

		// A stored view transform is applied, then saved, then restored, so the saved position
		// starts out as this view rather than the default.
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
		// Every failure after a shader is created returns 0 and clears canUseShaders, so rendering
		// falls back to the non-shader path.
		int shaderprogram = 0;
		try {
			int v = gl.glCreateShader(GL2ES2.GL_VERTEX_SHADER);
			// Loads vert.glsl, or vertoffscreen.glsl when offscreen; the fragment source below
			// follows the same naming.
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

			// Index order is fixed: 0 to 2 are the axial, coronal and sagittal clip planes, 3 to 5
			// their on/off flags, 6 transparency, and 7 the base surface flag. Offscreen programs
			// use the same names with an "Offscreen" suffix.
			shaderUniforms[0] = gl.glGetUniformLocation(shaderprogram, "axialClipPlane" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[1] = gl.glGetUniformLocation(shaderprogram, "coronalClipPlane" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[2] = gl.glGetUniformLocation(shaderprogram, "sagittalClipPlane" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[3] = gl.glGetUniformLocation(shaderprogram, "axialClipPlaneUse" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[4] = gl.glGetUniformLocation(shaderprogram, "coronalClipPlaneUse" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[5] = gl.glGetUniformLocation(shaderprogram, "sagittalClipPlaneUse" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[6] = gl.glGetUniformLocation(shaderprogram, "transparentUse" + (offscreen ? "Offscreen" : ""));
			shaderUniforms[7] = gl.glGetUniformLocation(shaderprogram, "baseSurfaceUse" + (offscreen ? "Offscreen" : ""));

			// The linked program keeps the compiled code, so the shader objects can be detached
			// and deleted here.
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
		// Refers to the spin animator only; video playback is tracked separately by
		// videoAnimating.
		return animator != null;
	}

	public boolean isApplet() {
		return (viewer.getMango()).isApplet();
	}

	public boolean isBackgroundColorDark() {
		return background.isDark();
	}

	public boolean isBaseSurfaceTransparent() {
		// A base surface counts as see-through when its material is transparent, its polygon style
		// is 2, or it is hidden. baseSurface must be non-null.
		return baseSurface.getMaterial().isTransparent() || baseSurface.getMaterial().getPolygonStyle() == 2 || baseSurface.isHidden();
	}

	public boolean isBuilding() {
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
		// Oblique direction 0 is treated as axial, 1 as coronal and 2 as sagittal.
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
		return true;
	}

	public boolean isUsingShaders() {
		// Shaders stay in use unless an oblique cut plane is active and the image transform is not
		// the identity.
		return canUseShaders() && (position != null && position.isImageTransformIdentity() || !isObliqueCutPlane());
	}

	public boolean isVisible() {
		return canvas.isVisible();
	}

	/**
	 * Besides building the result, this registers it with the results manager as a side effect.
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
		// Meta-drags are ignored here; the context menu is opened on release instead.
		if (!videoAnimating && !me.isMetaDown()) {
			mouseDragged = true;
			// While a marker is grabbed, the drag moves the marker instead of rotating the view.
			if (!measureMode) {
				position.updateDynamic(me.getPoint(), scaleFactor);
			}
			// The new mouse point is stored before the redraw, and the pick result is read only
			// after it.
			mouse = me.getPoint();
			updateSurface();
			if (measureMode && position.foundPickedSurface()) {
				PickableSurface selectedShape = position.getPickedSurface();
				// The pick is reset once it has been consumed, so a later event cannot reuse a
				// stale result.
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
		// Nothing is picked while a double-click press is held or the view is spinning.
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
		if (videoAnimating) {
			return;
		}
		mouseDragged = false;
		// Records a pause so a script being recorded waits for user input at this point.
		recordAction("pauseScriptForUserInput");
		Point point = me.getPoint();
		zoomMode = me.isAltDown();
		mouse = me.getPoint();
		// Reads grabbedMarker from before the press, so this must stay ahead of the reset on the
		// next line.
		mouseDoubleClicked = me.getClickCount() == 2 || viewer.isPOIMode() && grabbedMarker == null;
		markerMode = me.isShiftDown() || viewer.isPOIMode();
		grabbedMarker = null;
		// Any press stops a running spin.
		if (isAnimating()) {
			stopAnimation();
		}
		position.setDynamicStart(point, getDynamicMode(me));
		updateCursor();
		updateSurface();
		// A press on a ruler or angle marker, or on any marker in POI mode, grabs that marker and
		// enters measure mode for the rest of the drag.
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
		if (videoAnimating) {
			return;
		}
		// Commits the drag or scroll as the new current position.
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
				// In POI mode a drag that ends on a surface does not pick, so moving a point does
				// not also select where it landed.
				if (!mouseDragged || !viewer.isPOIMode()) {
					PickableSurface selectedShape = position.getPickedSurface();
					position.resetPick();
					pick(selectedShape);
				}
			}
		}
		// Per-gesture flags are cleared on every release so the next press starts from a clean
		// state.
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

        int wheelRotation = mwe.getWheelRotation();

        // Follows the slice viewer's scroll direction preference; each notch zooms with step size
        // 2.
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
        // Only surfaces showing overlay colors take the new overlay.
        Iterator<CompositeSurface> it=surfaces.iterator();
        while(it.hasNext()){
            CompositeSurface surface=(CompositeSurface) it.next();
            if(surface.getMaterial().isShowOverlayColors()){
                SurfaceOverlay so=surface.addOverlay(vol);
                // With a timeseries overlay, syncing is started instead of building scalars; this
                // runs once for each such surface.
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
            CompositeSurface surface=(CompositeSurface) it.next();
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
            CompositeSurface surface=(CompositeSurface) it.next();
            if(surface.getMaterial().isShowOverlayColors()){
                surface.removeOverlay(vol);
                surface.updateColors(viewer);
            }
        }
        updateSurface();
    }

	public void pickOctant(int val) {
		position.setPickedOctant(val);
		updateObliqueCutPlaneDialog();
		updateModelClips();
		viewer.updateActivePlanes(false);
	}

	public void removeAllMarkerLines() {
		Collection<MarkerLine> markers = getMarkerLines();
		// Only markers linked to a slice-viewer object are removed there; the rest are just
		// dropped from the map.
		for (MarkerLine marker : markers) {
			if (marker.getSyncObject() != null) {
				viewer.removeLineFromSurface(marker.getSyncObject());
				viewer.updateViewer();
			}
		}
		// Numbering restarts at 1 once every line is gone.
		lineCounter = 1;
		allMarkerLines.clear();
	}

	public void removeAllMarkers() {
		Collection<Marker> markers = getMarkers();
		for (Marker marker : markers) {
			if (marker.getSyncObject() != null) {
				viewer.removePointFromSurface(marker.getSyncObject());
				viewer.updateViewer();
			}
		}
		// Numbering restarts at 1 once every point is gone.
		pointCounter = 1;
		allMarkers.clear();
	}

	public void removeFromDisplay(SurfacePlugin plugin) {
		// Only records the plugin and requests a redraw; nothing is removed here.
		pluginToRemove = plugin;
		updateSurface();
	}

	public void removeMarker(int num, boolean fromSliceViewer) {
		// num must be a key in allMarkers; a missing marker fails with a NullPointerException
		// below.
		Marker marker = allMarkers.get(num);
		if (fromSliceViewer && marker.getSyncObject() != null) {
			viewer.removePointFromSurface(marker.getSyncObject());
			viewer.updateViewer();
		}
		Point3d point = marker.getPoint();
		// Matching lines are collected first because removeMarkerLine changes allMarkerLines, and
		// removing during the loop would break the iteration.
		Vector<MarkerLine> linesToRemove = new Vector<MarkerLine>();
		for (MarkerLine ml : allMarkerLines.values()) {
			if (ml.containsPoint(point) != -1) {
				linesToRemove.add(ml);
			}
		}
		for (MarkerLine ml : linesToRemove) {
			// Each line touching the removed point is dropped, along with its linked slice-viewer
			// line.
			removeMarkerLine(ml.getNumber(), true);
		}
		allMarkers.remove(Integer.valueOf(num));
	}

	public void removeMarkerLine(int num, boolean fromSliceViewer) {
		MarkerLine marker = allMarkerLines.get(num);
		if (fromSliceViewer && marker.getSyncObject() != null) {
			viewer.removeLineFromSurface(marker.getSyncObject());
			viewer.updateViewer();
		}
		allMarkerLines.remove(Integer.valueOf(num));
	}

	public void removeShape(String hash) {
		CompositeSurface shape = getShape(hash);
		// An unknown hash leaves clearedShape unchanged, but the redraw still happens.
		if (shape != null) {
			clearedShape = shape;
		}
		updateSurface();
	}

	public void renderAnimationFrame(GLAutoDrawable drawable, int[] shaderUniforms, int shaderprogram) {
		// Renders on the offscreen path using the caller's shader program and uniform locations.
		display(drawable, true, shaderUniforms, shaderprogram);
	}

	public void reorderSurfaceOverlays() {
		Iterator<CompositeSurface> it=surfaces.iterator();
		while(it.hasNext()){
			CompositeSurface surface=(CompositeSurface) it.next();
			reorderSurfaceOverlays(surface);
			surface.updateColors(viewer);
		}
		updateSurface();
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) {
	}

	public void savePosition() {
		position.save();
	}

	@Override
	public synchronized void scalarBuildFinished(final CompositeSurface surface) {
		// The color update and redraw are queued through invokeLaterSafely rather than run on the
		// thread that finished the build.
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			public void run() {
				surface.updateColors(viewer);
				updateSurface();
			}
		});
	}

	public void setAnimating(boolean animating) {
		// While true, every mouse and wheel handler returns early.
		videoAnimating = animating;
	}
}
