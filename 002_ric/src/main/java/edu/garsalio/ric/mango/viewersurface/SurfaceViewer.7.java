package edu.garsalio.ric.mango.viewersurface;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.core.Version;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceFactory;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilder;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.Background;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceOverlay;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.volume.Coordinate;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.vecmath.Point3d;

/**
 * Display surface
 *
 */
public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener,
	MouseListener, MouseMotionListener, MouseWheelListener, OverlayListener, OverlayManagerListener,
	Recordable, StickyWindow, SurfaceController, SurfaceIOListener, SurfaceManager,
	SurfaceScalarsBuilderListener, SurfaceStatisticListener,
	SurfaceUpdater, VideoCaptureManager
{
	private BufferedImage textureImageAxial, textureImageCoronal, textureImageSagittal;
	private GLCanvas canvas;
	private GLCapabilities caps;
	private GLU glu;
	/**
	 * This is held as Object and cast to TextRenderer wherever it is used.
	 */
	private Object textRenderer;
	private SliceViewer viewer;
	private SurfaceFactory factory;
	private SurfaceFrame frame;
	private SurfacePosition position;
	private Texture axialTexture, coronalTexture, sagittalTexture;
	private Timer syncOverlaysTimer, warningTimer;
	private boolean canUseShaders, canUseVBO,
		needsShowCapableWarning, needsShowError, needsShowIncapableWarning,
		syncingOverlays, texturesDirty;
	private double scaleFactor;
	private double[] axialTextureCoors, coronalTextureCoors;
	private final Background background;
	private int shaderProgram;
	private final SurfacePreferences preferences;
	private final Vector<CompositeSurface> surfaces;
	
	/**
	 * Four corners of the slice quad, stored as x, y, z triples.
	 */
	private final double[] activePlaneVertsAxialTexture;
	private final double[] activePlaneVertsCoronalTexture;
	/**
	 * Each clip array is a plane equation of four values a, b, c, d, as passed to glClipPlane.
	 */
	private final double[] axialTextureModClip;
	private final double[] axialTextureModClipOblique;
	private final double[] coronalTextureModClip;
	private final double[] coronalTextureModClipOblique;
	private final double[] sagittalTextureModClip;
	private final double[] sagittalTextureModClipOblique;
	
	private static ProgressBarListener progressBarListener;
	private static boolean alreadyWarnedAboutUsingBetterGraphics;
	
	public static final Version BETTER_GRAPHICS_SHADER_VERSION_MIN = new Version("1.0");
	public static final Version BETTER_GRAPHICS_VERSION_MIN = new Version("2.1");
	public static final Version VBO_VERSION_MIN = new Version("1.4");
	
	private void checkCompatibility(GL2 gl){
		// The static flag is shared by every viewer, so a warning is offered at most once per
		// process and never inside an applet.
		final boolean shouldPrompt = !alreadyWarnedAboutUsingBetterGraphics && !viewer.getMango().isApplet();
		final Version glVersion = getVersion(gl, GL2.GL_VERSION);
		final Version glslVersion = getVersion(gl, GL2.GL_SHADING_LANGUAGE_VERSION);
		final boolean capableGL2 = gl.isGL2();
		final boolean capableGLSL = gl.hasGLSL();
		final boolean capableBetterGraphics = glVersion.isGreaterThanOrEqualTo(BETTER_GRAPHICS_VERSION_MIN) && glslVersion.isGreaterThanOrEqualTo(BETTER_GRAPHICS_SHADER_VERSION_MIN);
		// Buffer objects are enabled only from GL version 1.4 onwards.
		canUseVBO = glVersion.isGreaterThanOrEqualTo(VBO_VERSION_MIN);
		
		needsShowError = !capableGL2;
		// The capable warning fires when the hardware meets every requirement but shaders are off.
		// The incapable warning fires when shaders are on but any requirement fails. The error is
		// not gated by shouldPrompt, so it is raised even in an applet or after an earlier
		// warning.
		needsShowCapableWarning = capableGL2 && capableGLSL && capableBetterGraphics && !canUseShaders() && shouldPrompt;
		needsShowIncapableWarning = (!capableGL2 || !capableGLSL || !capableBetterGraphics) && canUseShaders() && shouldPrompt;
		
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
	
	private void clear(GL2 gl){
		if (canUseShaders()){
			// Shaders and surface buffers are released first, while the GL objects they need are
			// still present. After that, frame and viewer are used before being nulled, so this
			// can run only once per instance.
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
		// This must come before viewer is set to null because it goes through viewer.
		viewer.getViewerFrame().removeStickyWindow(this);
		viewer = null;
	}
	
	private void clearFactory(){
		if (factory != null){
			factory.clear();
			factory = null;
		}
	}
	
	//Utility function for creating a point to draw LOIShapes on 3D surfaces.
	//The slice index fills the coordinate axis that belongs to the given direction.
	private Point3d createPointForMarkerLine(Point point, int slice, int direction){
		// Direction 0 puts the slice index in the third coordinate, 1 puts it in the second, and
		// any other value puts it in the first.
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
		final boolean isClosed = shape.isClosed();
		final Vector<Point> points = shape.getPointsCopy();
		// Each segment stores both its end points, so an open shape of n points gives (n - 1) * 2
		// entries and a closed one n * 2. For example, 4 open points give 3 segments and 6
		// entries, and 4 closed points give 8. At least two points are required: with fewer, the
		// two unconditional next() calls or the first array write throw.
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
			// The previous end point is repeated as the start of the next segment, so every pair
			// of entries stands alone as a segment.
			points3d[ctr3d++] = previousPoint;
			previousPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
		}
		
		//If shape is closed, close the loop
		if (isClosed){
			points3d[ctr3d++] = previousPoint;
			// This is the last slot, so the counter is not advanced. The closing segment runs from
			// the last point back to the first.
			points3d[ctr3d] = startPoint;
		}
		
		return points3d;
	}
	
	//Create progress listener in Mango toolbar
	private synchronized void createProgressListener(){
		// The listener is static, so the first viewer to get here sets it for all viewers.
		if (progressBarListener == null){
			progressBarListener = viewer.getMango().getToolBox();
		}
	}
	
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
		// Text is scaled by 0.2 * scaleFactor, and half the scaled width and height are subtracted
		// to centre it on the point. For example, a 50 pixel wide string at scaleFactor 1 is
		// shifted by -5 units.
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
		// This guard makes a nested call during a sync return at once instead of rebuilding
		// scalars again.
		if (syncingOverlays){ return; }
		
		syncingOverlays = true;
		
		if (viewer != null && !viewer.isClosing()){
			final ScreenVolume[] overlays = viewer.getOverlayManager().getAllOverlays();
			for (ScreenVolume sv : overlays){
				// When the surface shows only its own overlay colours, every overlay except its
				// associated volume is skipped. An existing SurfaceOverlay is reused instead of
				// being added twice.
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
		// The pending timer reference is dropped so a later request can schedule a new sync.
		syncOverlaysTimer = null;
	}
	
	//Draws the axial slice as a textured quad, clipped by the coronal and sagittal cut planes
	private void drawAxialTexture(GL2 gl, boolean flipCullFace, boolean clip){
		if (clip){
			gl.glEnable(GL2.GL_CULL_FACE);
		}
		
		// flipCullFace selects which face is culled, but culling is active only when clip is true.
		// Culling is always disabled on exit.
		if (flipCullFace){
			gl.glCullFace(GL2.GL_BACK);
		} else {
			gl.glCullFace(GL2.GL_FRONT);
		}
		gl.glPolygonMode(GL2.GL_FRONT, GL2.GL_FILL);
		
		// The flag is not reset here, so the coronal pass in the same frame also sees it set and
		// uploads its image. updateImage reuses the existing texture object, and a new one is
		// created only on the first upload.
		if (texturesDirty){
			final TextureData td = AWTTextureIO.newTextureData(gl.getGLProfile(), textureImageAxial, false);
			if (axialTexture != null){
				axialTexture.updateImage(gl, td);
			} else {
				axialTexture = TextureIO.newTexture(td);
			}
		}
		
		if (axialTexture != null){
			// The axial slice is clipped by the coronal plane on plane 4 and by the sagittal plane
			// on plane 5. The oblique equation is used when that view is oblique.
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
			// Only fully transparent texels are dropped here, while the coronal slice uses a 0.5
			// threshold.
			gl.glAlphaFunc(GL2.GL_GREATER, 0f);
			
			axialTexture.enable(gl);
			axialTexture.bind(gl);
		    
			// Nearest filtering shows each voxel as a solid block, while linear filtering blends
			// neighbouring texels.
			if (Mango.isVoxelDisplay()){
				axialTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
				axialTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
				
			} else {
				axialTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
				axialTexture.setTexParameteri(gl, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
				
			}
			if (preferences.isShowSlices()){
				// With GL_REPLACE the texel colour replaces the current colour, so the quad shows
				// the slice image unchanged.
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_REPLACE);
				
				gl.glBegin(GL2.GL_QUADS);
					// Texture coordinates come in (s, t) pairs from 8 values, and vertices come in
					// (x, y, z) triples from 12 values, one of each per corner.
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
			// All three planes are disabled, including the one this method never enables, so no
			// clip plane stays on for later drawing.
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
			// The coronal slice is clipped by the axial plane on plane 3 and by the sagittal plane
			// on plane 5.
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
	
}
