/*
 * Renders a 3-D scene with JOGL: a base surface built from the image volume, any added surfaces,
 * point and line markers, crosshairs, translucent slice planes, textured cut planes and
 * orientation letters. It also keeps the markers in step with the ROI points and lines shown in
 * the slice viewer. Swing-side calls never issue OpenGL commands themselves; they stage work in
 * fields such as addedShape, clearedShape, resetBaseSurface, rebindPoints, clearAllShapes,
 * pluginToAdd and texturesDirty and then request a repaint, and display() applies that work while
 * the GL context is current, before it draws. Mouse handlers store the pointer so that the next
 * display() can pick against it, then read the pick result back from SurfacePosition and act on it
 * in pick(). Overlay colours are refreshed through a debounced timer, and files are loaded by
 * feeding queued surfaces and then queued shapes to the scene, one step per frame.
 */
package edu.garsalio.ric.visualization.surface;

import com.jogamp.common.GlueGenVersion;
import com.jogamp.opengl.JoglVersion;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.gl2.GLUT;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.DisplayInfo;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.OverlayManagerListener;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.mango.StickyWindow;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.mango.viewersurface.screen.Background;
import edu.garsalio.ric.visualization.surface.appearance.Lighting;
import edu.garsalio.ric.visualization.surface.appearance.Material;
import edu.garsalio.ric.visualization.surface.building.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.surface.building.SurfaceFactory;
import edu.garsalio.ric.visualization.surface.building.SurfaceScalarsBuilder;
import edu.garsalio.ric.visualization.surface.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.visualization.surface.io.ShapeData;
import edu.garsalio.ric.visualization.surface.io.SurfaceData;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.visualization.surface.measurement.SurfaceArea;
import edu.garsalio.ric.visualization.surface.measurement.SurfaceStatistic;
import edu.garsalio.ric.visualization.surface.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.visualization.surface.measurement.SurfaceVolume;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.Marker;
import edu.garsalio.ric.visualization.surface.primitives.MarkerLine;
import edu.garsalio.ric.visualization.surface.primitives.PickableSurface;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.visualization.surface.primitives.SurfaceOverlay;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageTransform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * The renderer for the surface viewer.
 *
 */
public class SurfaceRenderer implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, OverlayManagerListener, OverlayListener,
    SurfaceScalarsBuilderListener, SurfaceUpdater, SurfaceStatisticListener, StickyWindow, SurfaceController, SurfaceIOListener
{
  /**
   * Shared with SurfacePosition, which receives it in the constructor, and used for the
   * perspective and camera in display(); clear() drops it together with the canvas and the
   * profile.
   */
  private GLU glu;
  private GLCanvas canvas;
  private GLProfile glp;
  
  private final GLUT glut;

  private GLCapabilities caps;

  /**
   * Supplies the clear colour for every frame and the orientation-letter colour, which is the
   * opposite of each background channel.
   */
  private final Background background;
  
  /**
   * Surface that cut planes clip and whose Lighting lights the whole scene. display() reads its
   * lighting on every frame without a null check, so a frame must not be drawn before
   * finishedBuild has set this field.
   */
  private CompositeSurface baseSurface;
  
  /**
   * Single-slot hand-offs to display(): addedShape is appended to surfaces once its data binds,
   * and clearedShape is removed and its GL data released. A second request before the next frame
   * replaces the pending one.
   */
  private CompositeSurface addedShape, clearedShape;
  
  /**
   * Replacement base surface from a rebuild after init(); display() releases the old base, binds
   * this one, puts it at index 0 and then sets the field back to null.
   */
  private CompositeSurface resetBaseSurface;
  
  /**
   * Draw list. The opaque pass walks it forward and the transparent pass walks it backward. After
   * a base reset, index 0 holds the base surface, and findSurface skips the first entry on that
   * basis.
   */
  private final Vector<CompositeSurface> surfaces;
  
  private MangoSurfaceViewer viewer;
  
  private SurfaceFrame frame;
  
  private SurfacePosition position;
  
  private final SurfacePreferences preferences;
  
  private SurfaceInfoDialog surfaceInfo;
  
  /**
   * Pointer location to pick against in the next frame. display() sets it back to null at its end,
   * so each mouse event is picked in exactly one frame.
   */
  private Point mouse;
  
  /**
   * CPU-side images for the three slice textures, padded to texture sizes by makeTextureImages and
   * filled by updateTextures. The Texture objects beside them are created lazily from these images
   * in the slice methods.
   */
  private BufferedImage textureImageAxial, textureImageCoronal, textureImageSagittal;
  
  /**
   * Stay null until a slice method runs in a frame where texturesDirty is set; until then that cut
   * plane neither shows an image nor clips the base surface.
   */
  private Texture    axialTexture,         coronalTexture,      sagittalTexture;
  
  private FPSAnimator animator;
  
  private BufferedImage screenCapture;
  
  private SurfaceObliquePlaneDialog obliquePlaneDialog;
  
  /**
   * Markers and lines keyed by their number. The TreeMap iterates in ascending number order for
   * drawing and export, and pointCounter and lineCounter supply the next free key.
   */
  private final TreeMap<Integer, Marker> allMarkers;
  private final TreeMap<Integer, MarkerLine> allMarkerLines;
  
  /**
   * Held as Object and cast to TextRenderer at each use. It stays null when text is suppressed,
   * and the only drawing path that uses it is guarded by suppressTextRendering.
   */
  private Object          textRenderer;
  
  /**
   * Marker being dragged across a surface. It is set by a double-click on a marker in marker mode
   * and cleared on every mouse press. While it is set, picks move it to the picked point, and
   * display() draws it after all other markers.
   */
  private Marker grabbedMarker;
  
  /**
   * Pending debounce timer; each startSyncOverlays call cancels the previous one before scheduling
   * anew.
   */
  private Timer syncOverlaysTimer;
  
  private SurfaceFactory factory;
  
  /**
   * Surfaces still to be added after a file load. Each frame passes one of them to addShape
   * through loadNext, and the field becomes null once the last one is taken.
   */
  private Vector<CompositeSurface> surfacesToLoad;
  
  /**
   * Plugins drawn at the end of each frame; the list is only changed inside display() from the
   * single pending slots below.
   */
  private final Vector<SurfacePlugin> plugins;
  
  private SurfacePlugin pluginToAdd;
  
  private SurfacePlugin pluginToRemove;
  
  /**
   * Shapes read from a file that are waiting to become markers and lines. They load only once
   * surfacesToLoad is empty, because display() checks this field in an else branch.
   */
  private Vector<Shape> loadingShapeData;
  
  /**
   * Each crosshair line holds two endpoints as x,y,z,x,y,z. The Z line runs along z through the
   * current x and y, the Y line along y, and the X line along x.
   */
  private final double[] crosshairLineVertsZ, crosshairLineVertsY, crosshairLineVertsX;
  
  /**
   * Each active plane is a quad of four corners stored as x,y,z in drawing order, twelve values in
   * all. display() draws it as a translucent fill with an outline, and pick() takes the plane
   * normal from its first three corners.
   */
  private final double[] activePlaneVertsAxial, activePlaneVertsCoronal, activePlaneVertsSagittal;
  
  /**
   * Plane equations a,b,c,d for glClipPlane; OpenGL keeps points where a*x + b*y + c*z + d >= 0.
   * The three axis planes cut the base surface, and obliqueModClip is used in place of whichever
   * plane is oblique.
   */
  private final double[] coronalModClip, axialModClip, sagittalModClip, obliqueModClip;
  
  /**
   * Quads the slice textures are drawn on. updateActivePlanes places them on the slices, and the
   * set...TexturePlane methods can overwrite them.
   */
  private final double[] activePlaneVertsAxialTexture, activePlaneVertsCoronalTexture, activePlaneVertsSagittalTexture;
  
  /**
   * Texture coordinates for the four quad corners as (s,t) pairs. makeTextureImages replaces these
   * arrays so that their non-zero values are (dim - 1) / textureDim, which maps only the part of
   * the padded image that holds slice data.
   */
  private double[] axialTextureCoors, coronalTextureCoors, sagittalTextureCoors;
  
  /**
   * Planes that cut each slice texture where another cut plane is enabled. Each faces the opposite
   * way from the matching surface clip, so a slice image shows only on the side of the surface
   * that is kept.
   */
  private final double[] axialTextureModClip, coronalTextureModClip, sagittalTextureModClip;
  /**
   * Variants used when the matching cut plane is oblique; updateObliqueCutPlane fills them from
   * the dialog's plane.
   */
  private final double[] axialTextureModClipOblique, coronalTextureModClipOblique, sagittalTextureModClipOblique;
  
  /**
   * Current slice indices, volume size in voxels, and mainDirection, which selects the single
   * active plane drawn when not all three are shown (0 axial, 1 coronal, 2 sagittal).
   */
  private int xSlice, ySlice, zSlice, xDim, yDim, zDim, mainDirection;
  
  /**
   * Texture image sizes: each volume dimension rounded up to a power of two, up to 1024.
   */
  private int textureXdim, textureYdim, textureZdim;
  
  /**
   * Next marker number. updateAllROIPoints compacts existing numbers and removeAllMarkers sets it
   * back to 1.
   */
  private int pointCounter = 1;
  
  private int lineCounter = 1;
  
  /**
   * Derived in updateDimensionContingentInfo: the half extents in world units, the voxel sizes,
   * their mean (used as the pick tolerance), and scaleFactor, the longest extent divided by 256,
   * which scales text, drags and scrolling.
   */
  private double xHalf, yHalf, zHalf, xSize, ySize, zSize, averageSize, scaleFactor;
  
  /**
   * Float.MIN_VALUE marks the threshold as unset, in which case getThreshold falls back to the
   * screen volume's dynamic minimum.
   */
  private float cutPlaneThreshold = Float.MIN_VALUE;
  
  /**
   * zoomMode records Alt at press time; mouseDoubleClicked lasts from a double press until a pick
   * consumes it or the button is released; clearAllShapes, captureImage, texturesDirty,
   * needsSyncColors and rebindPoints are requests that display() consumes; syncingOverlays blocks
   * re-entry into doSyncOverlays.
   */
  private boolean zoomMode, mouseDoubleClicked, inited, clearAllShapes, captureImage, texturesDirty, suppressTextRendering,
                  needsSyncColors, syncingOverlays, rebindPoints;
  
  /** the progress bar listener */
  public static ProgressBarListener progressBarListener;
  
  /**
   * Alpha of the active-plane fills.
   */
  public static final float DEFAULT_TRANSPARENCY      = 0.25f;
  
  public static final float DEFAULT_LINE_THICKNESS    = 2.0f;
  
  public static final int WINDOW_PAD      = 4;

  public static final float ORIENTATION_SCALE_FACTOR = 0.2f;
  
  /**
   * Frame rate for the spin animation, during which each frame also rotates the view.
   */
  public static final int DEFAULT_ANIMATION_FPS = 60;
  
  /**
   * Converts the 0-255 crosshair colour to 0-1 floats; for example, a channel value of 255 becomes
   * 1.0.
   */
  public static final Color3f CROSSHAIR_COLOR = new Color3f(Constants.CROSSHAIRS_COLOR.getRed() / 255f,
      Constants.CROSSHAIRS_COLOR.getGreen() / 255f, Constants.CROSSHAIRS_COLOR.getBlue() / 255f);
  
  /**
   * Grey level of the active-plane outlines.
   */
  public static final float ACTIVE_PLANE_COLOR = .85f;
  
  private static final DisplayNumberFormatter FORMATTER = new DisplayNumberFormatter(0);
  
  /**
   * Places the orientation letters 10% beyond the volume's half extent, outside the rendered data.
   */
  public static final double ORIENTATION_OFFSET = 1.10;
  
  /**
   * Pushes filled polygons slightly back in depth so that lines and planes drawn at the same depth
   * are not hidden by them.
   */
  public static final float POLYGON_OFFSET_FACTOR = 0.1f;
  public static final float POLYGON_OFFSET_UNITS = 1.0f;
  
  /**
   * Debounce delay in milliseconds between the last overlay-sync request and the sync itself.
   */
  public static final long SYNC_OVERLAYS_TIMER_DELAY = 750L;
  
  /**
   * Construct a new SurfaceRenderer.
   * 
   * @param viewer The parent viewer
   */
  public SurfaceRenderer(MangoSurfaceViewer viewer)
  {
    this.viewer     = viewer;

    // The default profile's capabilities configure the canvas created below.
    glp = GLProfile.getDefault();
    
    caps = new GLCapabilities(glp);
    
    canvas          = new GLCanvas(caps);
    
    glu            = new GLU();
    
    glut           = new GLUT();

    // SurfacePosition owns the view transform, zoom, picking and the conversions between image
    // coordinates and scene points that the rest of this class relies on.
    position       = new SurfacePosition(viewer, glu);
    
    preferences    = new SurfacePreferences(viewer.getMangoExecutive());
    
    // Array sizes: 6 for two endpoints, 12 for four corners, 8 for four texture pairs, 4 for a
    // plane equation. These final arrays are updated in place, so references handed out by the
    // getters stay current.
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
    
    surfaces       = new Vector<CompositeSurface>();
    
    background     = new Background();
    
    allMarkers     = new TreeMap<Integer, Marker>();

    allMarkerLines = new TreeMap<Integer, MarkerLine>();
    
    plugins        = new Vector<SurfacePlugin>();
    
    // Add listeners
    canvas.addGLEventListener(this);
    // Mouse events drive rotation, zoom and picking; the overlay manager reports overlays as they
    // are added, changed or removed.
    canvas.addMouseMotionListener(this);
    canvas.addMouseListener(this);
    canvas.addMouseWheelListener(this);
    viewer.getOverlayManager().addListener(this);
    
    // Text starts suppressed in an applet; init() creates the TextRenderer only when this flag is
    // false.
    suppressTextRendering     = viewer.getMangoExecutive().isApplet();
    
    try {
      TextRenderer test = (TextRenderer) textRenderer;
      suppressTextRendering = false;
    } catch (Exception ex) {
      System.err.println("TextRenderer still not working in applet!");
    } catch (Error err) {
      System.err.println("TextRenderer still not working in applet!");
    }

    // The listener is static, so it is taken from the first renderer's tool box and shared by
    // every later renderer.
    if (progressBarListener == null)
      progressBarListener = (ProgressBarListener) viewer.getMangoExecutive().getToolBox();
  }
  
  /**
   * Build a surface.
   * 
   * @param params the build parameters
   */
  public void buildSurface(SurfaceBuildParameters params)
  {
    // Each build gets a new factory, so isBuilding reports only on the most recent build. This
    // renderer is passed to the factory to receive the result.
    factory = new SurfaceFactory(params, viewer.getBaseVolume());
    
    factory.createSurface(this);
  }
  
  public boolean isBuilding()
  {
    // Reports false before any build has started.
    if (factory != null)
      return factory.isBuilding();
    
    return false;
  }
  
  /**
   * Return the image captured from the current view of the surface viewer.
   * 
   * @return the image of the current view
   */
  public BufferedImage captureImage()
  {
    // display() reads the frame buffer when this flag is set and then clears it. The returned
    // image is whatever display() last stored, which is the previous capture or null if no frame
    // was drawn, for example once clear() has nulled the canvas.
    captureImage = true;
    
    updateSurface();

    return screenCapture;
  }
  
  /**
   * Clear out the data.
   */
  public void clear()
  {
    // GL resources are released with a null context here. The references dropped below mean
    // updateSurface does nothing afterwards.
    clearData(null);
    
    glp                    = null;
    caps                  = null;
    viewer                = null;
    frame                 = null;
    position              = null;
    textureImageAxial     = null;
    textureImageCoronal   = null;
    textureImageSagittal  = null;
    axialTexture          = null;
    coronalTexture        = null;
    sagittalTexture       = null;
    glu                   = null;
    canvas                = null;
  }
  
  /**
   * Clear out the data.
   * 
   * @param gl the graphics context
   */
  private void clearData(GL2 gl)
  {
    // Calls clear(gl) on every non-null surface in the draw list; the list itself keeps its
    // entries.
    Iterator<CompositeSurface> it = surfaces.iterator();
    
    while (it.hasNext())
    {
      CompositeSurface surface = it.next();
      
      if (surface != null)
      {
        surface.clear(gl);
        
        surface = null;
      }
    }
  }
  
  /**
   * Delete the POI.
   * 
   * @param poi
   *          the POI to delete.
   */
  public void deleteROIPoint(POI poi)
  {
    // Only the first marker synced to this POI is removed. Passing false keeps removeMarker from
    // deleting the POI in the slice viewer again, but lines through the marker's point are still
    // removed.
    Iterator<Marker> markerIt = allMarkers.values().iterator();
    while (markerIt.hasNext())
    {
      Marker marker = markerIt.next();
      POI syncedPOI = marker.getSyncObject();
      if (poi.equals(syncedPOI))
      {
        removeMarker(marker.getNumber(), false);
        break;
      }
    }

    updateSurface();
  }
  
  /**
   * Delete a LOIShape.
   * 
   * @param loi the LOIShape.
   */
  public void deleteROILine(LOIShape loi)
  {
    // Only the first line synced to this LOI is removed, and passing false leaves the slice
    // viewer's LOI as it is.
    Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
    
    while (markerIt.hasNext())
    {
      MarkerLine ml = markerIt.next();
      LOIShape syncedLOI = ml.getSyncObject();
      
      if (loi.equals(syncedLOI))
      {
        removeMarkerLine(ml.getNumber(), false);
        break;
      }
    }

    updateSurface();
  }
  
  /**
   * Display frame.
   * 
   * @param drawable GLAutoDrawable
   */
  public void display(GLAutoDrawable drawable)
  {
    // Drawing order: staged changes, then opaque surfaces, markers and crosshairs, transparent
    // surfaces, active planes, orientation text, capture, load steps and finally plugins. Changes
    // that need the GL context are made at the top of this method so that no other method touches
    // OpenGL directly.
    GL2 gl = drawable.getGL().getGL2();
    
    // While the animator runs, each frame turns the view about the x axis, which produces a
    // continuous spin at DEFAULT_ANIMATION_FPS.
    if (isAnimating())
      position.rotateX();
    
    // If bindData returns false, the shape stays pending and binding is tried again on the next
    // frame.
    if (addedShape != null && addedShape.bindData(gl))
    {
      surfaces.add(addedShape);

      addedShape = null;
    }
    
    // The shape is removed before its GL buffers are released, so the passes below never draw a
    // released surface.
    if (clearedShape != null)
    {
      surfaces.remove(clearedShape);

      clearedShape.clear(gl);

      clearedShape = null;
    }
    
    // transformPoints edits the base surface's point buffers on the CPU side; the new points reach
    // the GPU here.
    if (rebindPoints)
    {
      rebindPoints = false;
      
      baseSurface.rebindPoints(gl);
    }
    
    // Every non-base surface is released first and collected, then all are removed together, so
    // the list is not changed while the loop indexes through it.
    if (clearAllShapes)
    {
      Vector<CompositeSurface> surfacesToRemove = new Vector<CompositeSurface>();

      for (int ctr = 0; ctr < surfaces.size(); ctr++)
      {
        CompositeSurface surface = surfaces.get(ctr);

        if (!surface.isBaseSurface())
        {
          surface.clear(gl);

          surfacesToRemove.add(surface);
        }
      }

      surfaces.removeAll(surfacesToRemove);

      clearAllShapes = false;
    }
    
    // A rebuild swaps the base: the old one is released and removed, the new one is bound and
    // inserted at index 0, and needsSyncColors makes the end of this frame start an overlay
    // resync.
    if (resetBaseSurface != null)
    {
      baseSurface.clear(gl);
      
      surfaces.remove(baseSurface);
      
      baseSurface = resetBaseSurface;
      
      baseSurface.bindData(gl);
      
      surfaces.insertElementAt(baseSurface, 0);
      
      resetBaseSurface = null;
      
      needsSyncColors = true;
    }
    
    gl.glEnable(GL2.GL_DEPTH_TEST);
    gl.glLineWidth(DEFAULT_LINE_THICKNESS);
        
    // Alpha is fixed at 1 so the cleared frame is opaque.
    gl.glClearColor(background.getRed(), background.getGreen(), background.getBlue(), 1);

    gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
    
    gl.glPolygonOffset(POLYGON_OFFSET_FACTOR, POLYGON_OFFSET_UNITS);
    gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);

    gl.glMatrixMode(GL2.GL_PROJECTION);
    gl.glLoadIdentity();
   
    // 45-degree field of view with aspect fixed at 1.0 (reshape does nothing, so the canvas shape
    // is not used), near plane 10 and far plane 100000. The camera sits on +z at the zoom
    // distance, looks at the origin and has y as up.
    glu.gluPerspective(45f, 1.0f, 10f, 100000f);
    glu.gluLookAt(0, 0, position.getZoom(), 0, 0, 0, 0, 1, 0);
    
    gl.glMatrixMode(GL2.GL_MODELVIEW);
    gl.glLoadIdentity();
    
    gl.glEnable(GL2.GL_LIGHTING);
     
    // The base surface's lighting is applied to the whole scene, which is why baseSurface must be
    // set before a frame is drawn.
    baseSurface.getLighting().apply(gl);

    // Loads the view transform into the modelview. OpenGL stores each clip plane in eye space
    // using the modelview that is current when glClipPlane is called, so the slice methods below
    // must run after this line.
    position.apply(gl);   
    
    // Shows the decomposed view transform (six values) in the frame when position display is
    // enabled.
    if (preferences.isShowPosition())
    {
      double[] decomp = position.decomposeModelTransform();
      frame.updateInfo(decomp[0], decomp[1], decomp[2], decomp[3], decomp[4], decomp[5]);
    }
    
    // Opaque pass. For the base surface with cut planes, each enabled plane draws its slice
    // texture, sets its own clip plane and renders the whole surface clipped by that plane alone.
    // With axial and coronal planes enabled, for example, the surface is drawn twice: once with
    // the axial half removed and once with the coronal half removed.
    Iterator<CompositeSurface> it = surfaces.iterator();

    while (it.hasNext())
    {
      CompositeSurface surface = it.next();
      
      if (surface.getMaterial().isOpaque())
      {
        if (surface.isBaseSurface())
        {
          if (preferences.isUsingCutPlane())
          {
            if (preferences.isUsingAxialCutPlane())
            {
              sliceAxially(gl, false, isObliqueAxial());
              
              renderSurface(surface, gl);
            }
  
            if (preferences.isUsingCoronalCutPlane())
            {
              sliceCoronally(gl, false, isObliqueCoronal());
              
              renderSurface(surface, gl);
            }
  
            if (preferences.isUsingSagittalCutPlane())
            {
              sliceSagittally(gl, false, isObliqueSagittal());
              
              renderSurface(surface, gl);
            }
          }
          else
          {
            renderSurface(surface, gl);
          }
        }
        else
        {
          // Added shapes are never clipped, so the planes left on by the base-surface passes are
          // turned off before they are drawn.
          gl.glDisable(GL2.GL_CLIP_PLANE0);
          gl.glDisable(GL2.GL_CLIP_PLANE1);
          gl.glDisable(GL2.GL_CLIP_PLANE2);

          if (preferences.isShowShapes())
            renderSurface(surface, gl);
        }
      }
    }

    gl.glDisable(GL2.GL_CLIP_PLANE0);
    gl.glDisable(GL2.GL_CLIP_PLANE1);
    gl.glDisable(GL2.GL_CLIP_PLANE2);
    
    // Markers and lines are drawn unlit and blended so that their alpha takes effect.
    gl.glEnable(GL.GL_BLEND);
    gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
    gl.glDisable(GL2.GL_LIGHTING);

    Iterator<Marker> itMarkers = allMarkers.values().iterator();
    while (itMarkers.hasNext())
    {
      Marker marker = itMarkers.next();
      if (marker.isVisible())
      {
        renderMarker(marker, gl);
                
        // Every visible marker except the one being dragged takes part in picking, so a dragged
        // marker can never pick itself.
        if (marker != grabbedMarker && mouse != null)
        {
          position.pickPoint(gl, mouse, marker);
        }
      }
    }
    
    // The dragged marker is drawn last, after the other markers.
    if (grabbedMarker != null)
      renderMarker(grabbedMarker, gl);

    Iterator<MarkerLine> itMarkerLines = allMarkerLines.values().iterator();
    while (itMarkerLines.hasNext())
    {
      MarkerLine markerLine = itMarkerLines.next();
      if (markerLine.isVisible())
      {
        renderMarkerLine(markerLine, gl);
      }
    }

    // Uses the endpoints that updateActivePlanes precomputed for the current slice position.
    if (preferences.isShowCrosshairs())
    {
      gl.glColor3f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z);
      gl.glLineWidth(2);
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
    gl.glEnable(GL2.GL_LIGHTING);

    // Transparent pass, walking backward so later surfaces are drawn first. For a transparent base
    // with cut planes, the slice methods draw only their textures (transparent=true sets no clip
    // plane), all clip planes are then turned off, and the surface is drawn once, whole, over the
    // slices.
    for (int ctr = surfaces.size() - 1; ctr >= 0; ctr--)
    {
      CompositeSurface surface = surfaces.get(ctr);

      if (surface.getMaterial().isTransparent())
      {
        if (surface.isBaseSurface())
        {
          if (preferences.isUsingCutPlane())
          {
            if (preferences.isUsingAxialCutPlane())
            {
              sliceAxially(gl, true, isObliqueAxial());
            }
            
            if (preferences.isUsingCoronalCutPlane())
            {
              sliceCoronally(gl, true, isObliqueCoronal());
            }
            
            if (preferences.isUsingSagittalCutPlane())
            {
              sliceSagittally(gl, true, isObliqueSagittal());
            }

            gl.glDisable(GL2.GL_CLIP_PLANE0);
            gl.glDisable(GL2.GL_CLIP_PLANE1);
            gl.glDisable(GL2.GL_CLIP_PLANE2);
            
            renderSurface(surface, gl);
          }
          else
          {
            renderSurface(surface, gl);
          }
        }
        else
        {
          if (preferences.isShowShapes())
            renderSurface(surface, gl);
        }
      }
    }

    gl.glDisable(GL2.GL_LIGHTING);
    gl.glDisable(GL.GL_BLEND);

    // Texture clip planes 3 to 5 belong to the slice methods; all six are turned off before the
    // flat geometry below.
    gl.glDisable(GL2.GL_CLIP_PLANE0);
    gl.glDisable(GL2.GL_CLIP_PLANE1);
    gl.glDisable(GL2.GL_CLIP_PLANE2);
    gl.glDisable(GL2.GL_CLIP_PLANE3);
    gl.glDisable(GL2.GL_CLIP_PLANE4);
    gl.glDisable(GL2.GL_CLIP_PLANE5);

    // 0 hides the active planes, 2 shows all three, and any other non-zero value shows only the
    // plane for mainDirection.
    int showActivePlanes = preferences.getShowActivePlanes();
    if (showActivePlanes != 0)
    {
      // Depth writes are off so the translucent planes do not hide anything drawn after them,
      // while the depth test still compares them against earlier geometry.
      gl.glDepthMask(false);
      gl.glEnable(GL.GL_BLEND);
      gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
      if (showActivePlanes == 2 || mainDirection == 0)
      {
        gl.glColor4f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z, DEFAULT_TRANSPARENCY);
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex3d(activePlaneVertsAxial[0], activePlaneVertsAxial[1], activePlaneVertsAxial[2]);
        gl.glVertex3d(activePlaneVertsAxial[3], activePlaneVertsAxial[4], activePlaneVertsAxial[5]);
        gl.glVertex3d(activePlaneVertsAxial[6], activePlaneVertsAxial[7], activePlaneVertsAxial[8]);
        gl.glVertex3d(activePlaneVertsAxial[9], activePlaneVertsAxial[10], activePlaneVertsAxial[11]);
        gl.glEnd();
        gl.glColor3f(ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR);
        gl.glLineWidth(DEFAULT_LINE_THICKNESS);
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3d(activePlaneVertsAxial[0], activePlaneVertsAxial[1], activePlaneVertsAxial[2]);
        gl.glVertex3d(activePlaneVertsAxial[3], activePlaneVertsAxial[4], activePlaneVertsAxial[5]);

        gl.glVertex3d(activePlaneVertsAxial[3], activePlaneVertsAxial[4], activePlaneVertsAxial[5]);
        gl.glVertex3d(activePlaneVertsAxial[6], activePlaneVertsAxial[7], activePlaneVertsAxial[8]);

        gl.glVertex3d(activePlaneVertsAxial[6], activePlaneVertsAxial[7], activePlaneVertsAxial[8]);
        gl.glVertex3d(activePlaneVertsAxial[9], activePlaneVertsAxial[10], activePlaneVertsAxial[11]);

        gl.glVertex3d(activePlaneVertsAxial[9], activePlaneVertsAxial[10], activePlaneVertsAxial[11]);
        gl.glVertex3d(activePlaneVertsAxial[0], activePlaneVertsAxial[1], activePlaneVertsAxial[2]);
        gl.glEnd();
      }
      if (showActivePlanes == 2 || mainDirection == 1)
      {
        gl.glColor4f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z, DEFAULT_TRANSPARENCY);
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex3d(activePlaneVertsCoronal[0], activePlaneVertsCoronal[1], activePlaneVertsCoronal[2]);
        gl.glVertex3d(activePlaneVertsCoronal[3], activePlaneVertsCoronal[4], activePlaneVertsCoronal[5]);
        gl.glVertex3d(activePlaneVertsCoronal[6], activePlaneVertsCoronal[7], activePlaneVertsCoronal[8]);
        gl.glVertex3d(activePlaneVertsCoronal[9], activePlaneVertsCoronal[10], activePlaneVertsCoronal[11]);
        gl.glEnd();
        gl.glColor3f(ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR);
        gl.glLineWidth(DEFAULT_LINE_THICKNESS);
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3d(activePlaneVertsCoronal[0], activePlaneVertsCoronal[1], activePlaneVertsCoronal[2]);
        gl.glVertex3d(activePlaneVertsCoronal[3], activePlaneVertsCoronal[4], activePlaneVertsCoronal[5]);

        gl.glVertex3d(activePlaneVertsCoronal[3], activePlaneVertsCoronal[4], activePlaneVertsCoronal[5]);
        gl.glVertex3d(activePlaneVertsCoronal[6], activePlaneVertsCoronal[7], activePlaneVertsCoronal[8]);

        gl.glVertex3d(activePlaneVertsCoronal[6], activePlaneVertsCoronal[7], activePlaneVertsCoronal[8]);
        gl.glVertex3d(activePlaneVertsCoronal[9], activePlaneVertsCoronal[10], activePlaneVertsCoronal[11]);

        gl.glVertex3d(activePlaneVertsCoronal[9], activePlaneVertsCoronal[10], activePlaneVertsCoronal[11]);
        gl.glVertex3d(activePlaneVertsCoronal[0], activePlaneVertsCoronal[1], activePlaneVertsCoronal[2]);
        gl.glEnd();
      }
      if (showActivePlanes == 2 || mainDirection == 2)
      {
        gl.glColor4f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z, DEFAULT_TRANSPARENCY);
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex3d(activePlaneVertsSagittal[0], activePlaneVertsSagittal[1], activePlaneVertsSagittal[2]);
        gl.glVertex3d(activePlaneVertsSagittal[3], activePlaneVertsSagittal[4], activePlaneVertsSagittal[5]);
        gl.glVertex3d(activePlaneVertsSagittal[6], activePlaneVertsSagittal[7], activePlaneVertsSagittal[8]);
        gl.glVertex3d(activePlaneVertsSagittal[9], activePlaneVertsSagittal[10], activePlaneVertsSagittal[11]);
        gl.glEnd();
        gl.glColor3f(ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR, ACTIVE_PLANE_COLOR);
        gl.glLineWidth(DEFAULT_LINE_THICKNESS);
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3d(activePlaneVertsSagittal[0], activePlaneVertsSagittal[1], activePlaneVertsSagittal[2]);
        gl.glVertex3d(activePlaneVertsSagittal[3], activePlaneVertsSagittal[4], activePlaneVertsSagittal[5]);

        gl.glVertex3d(activePlaneVertsSagittal[3], activePlaneVertsSagittal[4], activePlaneVertsSagittal[5]);
        gl.glVertex3d(activePlaneVertsSagittal[6], activePlaneVertsSagittal[7], activePlaneVertsSagittal[8]);

        gl.glVertex3d(activePlaneVertsSagittal[6], activePlaneVertsSagittal[7], activePlaneVertsSagittal[8]);
        gl.glVertex3d(activePlaneVertsSagittal[9], activePlaneVertsSagittal[10], activePlaneVertsSagittal[11]);

        gl.glVertex3d(activePlaneVertsSagittal[9], activePlaneVertsSagittal[10], activePlaneVertsSagittal[11]);
        gl.glVertex3d(activePlaneVertsSagittal[0], activePlaneVertsSagittal[1], activePlaneVertsSagittal[2]);
        gl.glEnd();
      }
      gl.glDisable(GL.GL_BLEND);
      gl.glDepthMask(true);
    }

    if (preferences.isShowOrientation() && !suppressTextRendering)
    {
      ((TextRenderer) textRenderer).begin3DRendering();
      
      renderText(gl, "S", xSlice * -xSize + xHalf, ySlice * ySize - yHalf, ORIENTATION_OFFSET * zHalf);
      renderText(gl, "I", xSlice * -xSize + xHalf, ySlice * ySize - yHalf, ORIENTATION_OFFSET * -zHalf);
      renderText(gl, "R", ORIENTATION_OFFSET * -xHalf, ySlice * ySize - yHalf, zSlice * -zSize + zHalf);
      renderText(gl, "L", ORIENTATION_OFFSET * xHalf, ySlice * ySize - yHalf, zSlice * -zSize + zHalf);
      renderText(gl, "P", xSlice * -xSize + xHalf, ORIENTATION_OFFSET * yHalf, zSlice * -zSize + zHalf);
      renderText(gl, "A", xSlice * -xSize + xHalf, ORIENTATION_OFFSET * -yHalf, zSlice * -zSize + zHalf);
      
      ((TextRenderer) textRenderer).end3DRendering();
    }

    // Depth test and polygon offset are off again before capture and plugins; plugins turn depth
    // testing back on for their own drawing.
    gl.glDisable(GL2.GL_DEPTH_TEST);
    gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
    
    // Pixels are read after the scene but before plugins draw, so plugin output is not in the
    // captured image.
    if (captureImage)
    {
      screenCapture = new AWTGLReadBufferUtil(drawable.getGLProfile(), false).readPixelsToBufferedImage(gl, true);
      
      captureImage = false;
    }
    
    // File loading advances one step per frame: queued surfaces first, then shapes once the
    // surface queue is empty. Both steps post their work to the Swing event thread, so it runs
    // after this frame finishes.
    if (surfacesToLoad != null)
    {
      loadNext();
    }
    else if (loadingShapeData != null)
    {
      loadShapeData();
    }
    
    // The flag is cleared on every frame, so a texture upload happens only for slice methods that
    // ran in the frame after updateTextures.
    texturesDirty = false;
    
    mouse = null;
    
    // Set by a base-surface reset above; the overlay resync is debounced and runs later on the
    // Swing event thread.
    if (needsSyncColors)
    {
      needsSyncColors = false;
      
      startSyncOverlays();
    }
    
    // The plugin list changes only here, so the loop below never meets a change made elsewhere
    // during iteration.
    if (pluginToAdd != null)
    {
      plugins.add(pluginToAdd);
      
      pluginToAdd = null;
    }
    
    if (pluginToRemove != null)
    {
      plugins.remove(pluginToRemove);
      
      pluginToRemove = null;
    }
    
    // Plugins draw with depth testing against the scene's depth buffer, then testing is turned off
    // again.
    if (plugins.size() > 0)
    {
      gl.glEnable(GL.GL_DEPTH_TEST);
      
      Iterator<SurfacePlugin> itPlugins = plugins.iterator();
      
      while (itPlugins.hasNext())
      {
        SurfacePlugin plugin = itPlugins.next();
        
        plugin.display(drawable);
      }
      
      gl.glDisable(GL.GL_DEPTH_TEST);
    }
  }
  
  /**
   * Render the marker in the context.
   * 
   * @param marker the marker
   * @param gl the context
   */
  private void renderMarker(Marker marker, GL2 gl)
  {
    // Draws a sphere of the marker's radius with 20 slices and 20 stacks at the marker's point;
    // push and pop keep the translation out of later drawing.
    float[] color = marker.getColorArray();
    Point3d point = marker.getPoint();
    
    gl.glPushMatrix();
    gl.glTranslated(point.x, point.y, point.z);
    gl.glColor4d(color[0], color[1], color[2], marker.getAlpha());
    glut.glutSolidSphere(marker.getRadius(), 20, 20);
    gl.glPopMatrix();
  }
  
  /**
   * Render the marker line in the context.
   * 
   * @param markerLine the marker line
   * @param gl the context
   */
  private void renderMarkerLine(MarkerLine markerLine, GL2 gl)
  {
    // GL_LINES joins entries in pairs, so the points array stores each segment as a start and end
    // pair, which createPointsForMarkerLine builds. OpenGL ignores an unpaired last point.
    float[] color = markerLine.getColorArray();
    Point3d[] points = markerLine.getPoints();
    
    gl.glLineWidth(DEFAULT_LINE_THICKNESS);
    gl.glColor4d(color[0], color[1], color[2], markerLine.getAlpha());
    gl.glBegin(GL2.GL_LINES);
    for (int ctr = 0; ctr < points.length; ctr++)
    {
      Point3d point = points[ctr];
      gl.glVertex3d(point.x, point.y, point.z);
    }
    gl.glEnd();
  }
  
  /**
   * Render the surface.
   *
   * @param surface the surface shape
   * @param gl GL2 graphics context
   */
  private void renderSurface(CompositeSurface surface, GL2 gl)
  {
    // Surfaces other than the base multiply in their own world transform, passed row-major and
    // transposed by the call. The base surface and surfaces flagged to use the transform also get
    // the user transform. position.apply at the end removes both.
    if (!surface.isBaseSurface() && surface.getWorldTransform() != null)
    {
      gl.glMultTransposeMatrixd(surface.getWorldTransform(), 0);
    }

    if (surface.isBaseSurface() || surface.isUseTransform())
    {
      position.applyUserTransform(gl);
    }
    
    if (surface.isVisible())
    {
      // VBO layout: each part uses numVboElements consecutive ids, with +0 vertices, +1 normals,
      // +2 colours and +3 indices. With 4 elements, for example, part 2 reads vertices from VBO[8]
      // and indices from VBO[11].
      int numVboElements = surface.getNumVboElements();
      
      // material properties
      surface.getMaterial().apply(gl, surface.getLighting());

      gl.glPolygonMode(GL.GL_FRONT, surface.getMaterial().getPolygonMode());
      gl.glShadeModel(surface.getMaterial().getShadeModel());
      gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
      gl.glEnable(GL.GL_CULL_FACE);
      
      // Transparent surfaces get an extra first pass that culls front faces, so the back faces
      // (lit by LIGHT1) are drawn before the front faces in the pass below and the near side
      // blends over the far side.
      if (surface.getMaterial().isTransparent())
      {
        gl.glFrontFace(GL.GL_CCW);
        gl.glCullFace(GL.GL_FRONT);
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL2.GL_LIGHT1);
        
        for (int ctr = 0; ctr < surface.getNumParts(); ctr++)
        {
          gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
          gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
          
          // Overlay colours are uploaded lazily when dirty, and the colour array is used only once
          // it is bound; otherwise the material colour shows.
          if (surface.hasColors() && surface.getMaterial().isShowOverlayColors())
          {
            if (surface.colorsAreDirty())
            {
              surface.bindColorData(gl);
            }

            if (surface.colorsBound())
            {
              gl.glEnable(GL2.GL_COLOR_MATERIAL);
              gl.glEnableClientState(GL2.GL_COLOR_ARRAY);

              gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.VBO[(ctr * numVboElements) + 2]);
              gl.glColorPointer(4, GL.GL_FLOAT, 0, 0);
            }
          }

          gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.VBO[(ctr * numVboElements) + 0]);
          gl.glVertexPointer(3, GL.GL_FLOAT, 0, 0);

          gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.VBO[(ctr * numVboElements) + 1]);
          gl.glNormalPointer(GL.GL_FLOAT, 0, 0);

          // Indexed drawing uses three indices per triangle, so 1000 triangles draw 3000 indices.
          // Point mode, or a surface without indices, draws getNumPoints vertices with the
          // material's primitive instead.
          if (surface.isUsingIndices() && surface.getMaterial().getPolygonType() != GL.GL_POINTS)
          {
            gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, surface.VBO[(ctr * numVboElements) + 3]);
            gl.glDrawElements(GL.GL_TRIANGLES, surface.getNumTriangles(ctr) * 3, GL.GL_UNSIGNED_INT, 0);
          }
          else
          {
            gl.glDrawArrays(surface.getMaterial().getPolygonType(), 0, surface.getNumPoints(ctr));
          }

          // Client states are turned off after each part so the next part or other geometry does
          // not read stale arrays.
          gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
          gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
          gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
        }
        
        gl.glDisable(GL2.GL_LIGHT1);
      }

      // Back-face pass, and the only pass for opaque surfaces.
      gl.glFrontFace(GL.GL_CCW);
      gl.glCullFace(GL.GL_BACK);
      gl.glEnable(GL.GL_BLEND);
      gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
      gl.glEnable(GL2.GL_LIGHT0);
      
      for (int ctr = 0; ctr < surface.getNumParts(); ctr++)
      {
        gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);

        if (surface.hasColors() && surface.getMaterial().isShowOverlayColors())
        {
          if (surface.colorsAreDirty())
          {
            surface.bindColorData(gl);
          }

          if (surface.colorsBound())
          {
            gl.glEnable(GL2.GL_COLOR_MATERIAL);
            gl.glEnableClientState(GL2.GL_COLOR_ARRAY);

            gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.VBO[(ctr * numVboElements) + 2]);
            gl.glColorPointer(4, GL.GL_FLOAT, 0, 0);           
          }
        }

        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.VBO[(ctr * numVboElements) + 0]);
        gl.glVertexPointer(3, GL.GL_FLOAT, 0, 0);

        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, surface.VBO[(ctr * numVboElements) + 1]);
        gl.glNormalPointer(GL.GL_FLOAT, 0, 0);

        if (surface.isUsingIndices() && surface.getMaterial().getPolygonType() != GL.GL_POINTS)
        {
          gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, surface.VBO[(ctr * numVboElements) + 3]);
          gl.glDrawElements(GL.GL_TRIANGLES, surface.getNumTriangles(ctr) * 3, GL.GL_UNSIGNED_INT, 0);          
        }
        else
        {
          gl.glDrawArrays(surface.getMaterial().getPolygonType(), 0, surface.getNumPoints(ctr));          
        }

        gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
        // Colour material is turned off after each part so that the material colours of the next
        // surface apply.
        gl.glDisable(GL2.GL_COLOR_MATERIAL);
      }
      
      gl.glDisable(GL2.GL_LIGHT0);
      gl.glDisable(GL.GL_CULL_FACE);
      
      gl.glDisable(GL.GL_BLEND);
    }
    
    // reset Model View Matrix
    position.apply(gl);
    
    if (mouse != null) // only perform picking, when not animating
    {
      position.pickPoint(gl, mouse, surface);
    }
  }
  
  /**
   * Apply clipping plane for the axial plane.
   * 
   * @param gl                GL2 context
   * @param transparent       is the surface transparent
   * @param oblique           is the cut plane oblique
   */
  private void sliceAxially(GL2 gl, boolean transparent, boolean oblique)
  {
    // Only one base-surface clip plane (0 to 2) may be active during each rendering, so any plane
    // left on by the previous cut plane is turned off first.
    gl.glDisable(GL2.GL_CLIP_PLANE0);
    gl.glDisable(GL2.GL_CLIP_PLANE1);
    gl.glDisable(GL2.GL_CLIP_PLANE2);
    
    // The texture is created on the first frame where the images are dirty and updated in place
    // after that; its data comes from textureImageAxial.
    if (texturesDirty)
    {
      TextureData td = AWTTextureIO.newTextureData(glp, textureImageAxial, false);
      
      if (axialTexture != null)
      {
        axialTexture.updateImage(gl, td);
      }
      else
      {
        axialTexture = TextureIO.newTexture(td);  
      }
    }
      
    // While the texture is still null, this cut plane sets no clip, so the surface rendered next
    // is drawn whole.
    if (axialTexture != null)
    {
      // The slice image is cut by the other enabled cut planes, so it shows only where those
      // planes keep the surface. Here plane 4 carries the coronal cut and plane 5 the sagittal
      // cut.
      if (preferences.isUsingCoronalCutPlane())
      {
        if (isObliqueCoronal())
          gl.glClipPlane(GL2.GL_CLIP_PLANE4, coronalTextureModClipOblique, 0);
        else
          gl.glClipPlane(GL2.GL_CLIP_PLANE4, coronalTextureModClip, 0);
        
        gl.glEnable(GL2.GL_CLIP_PLANE4);
      }
      
      if (preferences.isUsingSagittalCutPlane())
      {
        if (isObliqueSagittal())
          gl.glClipPlane(GL2.GL_CLIP_PLANE5, sagittalTextureModClipOblique, 0);
        else
          gl.glClipPlane(GL2.GL_CLIP_PLANE5, sagittalTextureModClip, 0);
        
        gl.glEnable(GL2.GL_CLIP_PLANE5);
      }
      
      gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
      
      gl.glEnable(GL.GL_BLEND);
      gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
      // The alpha test discards texels with alpha 0, so the padding and the empty parts of the
      // slice do not cover the surface.
      gl.glEnable(GL2.GL_ALPHA_TEST);
      gl.glAlphaFunc(GL.GL_GREATER, 0);
      axialTexture.enable(gl);
      axialTexture.bind(gl);
      axialTexture.setTexParameteri(gl, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
      axialTexture.setTexParameteri(gl, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
   
      if (preferences.isShowSlices())
      {
        // REPLACE shows the texture colours unchanged, ignoring lighting and the current colour.
        gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE); 
        
        gl.glBegin(GL2.GL_QUADS);
  
        // Each corner is paired with texture coordinates chosen to orient the image. The first
        // corner, for example, uses s = (xDim - 1) / textureXdim and t = 0.
        gl.glTexCoord2d(axialTextureCoors[4], axialTextureCoors[3]);
        gl.glVertex3d(activePlaneVertsAxialTexture[0], activePlaneVertsAxialTexture[1], activePlaneVertsAxialTexture[2]);
  
        gl.glTexCoord2d(axialTextureCoors[6], axialTextureCoors[1]);
        gl.glVertex3d(activePlaneVertsAxialTexture[3], activePlaneVertsAxialTexture[4], activePlaneVertsAxialTexture[5]);
  
        gl.glTexCoord2d(axialTextureCoors[0], axialTextureCoors[7]);
        gl.glVertex3d(activePlaneVertsAxialTexture[6], activePlaneVertsAxialTexture[7], activePlaneVertsAxialTexture[8]);
  
        gl.glTexCoord2d(axialTextureCoors[2], axialTextureCoors[5]);
        gl.glVertex3d(activePlaneVertsAxialTexture[9], activePlaneVertsAxialTexture[10], activePlaneVertsAxialTexture[11]);
  
        gl.glEnd();
      }
      axialTexture.disable(gl);
      gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
      gl.glDisable(GL.GL_BLEND);
      gl.glDisable(GL2.GL_ALPHA_TEST);
      
      // Texture clip planes apply only to the slice quad, so they are turned off before the
      // surface is rendered.
      gl.glDisable(GL2.GL_CLIP_PLANE3);
      gl.glDisable(GL2.GL_CLIP_PLANE4);
      gl.glDisable(GL2.GL_CLIP_PLANE5);
      
      // Only the opaque pass clips the surface; the transparent pass only draws the slice image.
      if (!transparent)
      {
        if (oblique)
          gl.glClipPlane(GL2.GL_CLIP_PLANE0, obliqueModClip, 0);
        else
          gl.glClipPlane(GL2.GL_CLIP_PLANE0, axialModClip, 0);
        
        gl.glEnable(GL2.GL_CLIP_PLANE0);
      }
    }
  }
  
  /**
   * Apply clipping plane for the coronal plane.
   * 
   * @param gl                GL2 context
   * @param transparent       is the surface transparent
   * @param oblique           is the cut plane oblique
   */
  private void sliceCoronally(GL2 gl, boolean transparent, boolean oblique)
  {
    // Same steps as the axial method, using the coronal texture and clip plane 1.
    gl.glDisable(GL2.GL_CLIP_PLANE0);
    gl.glDisable(GL2.GL_CLIP_PLANE1);
    gl.glDisable(GL2.GL_CLIP_PLANE2);

    if (texturesDirty)
    {
      TextureData td = AWTTextureIO.newTextureData(glp, textureImageCoronal, false);
      
      if (coronalTexture != null)
      {
        coronalTexture.updateImage(gl, td);
      }
      else
      {
        coronalTexture = TextureIO.newTexture(td);
      }
    }
    
    if (coronalTexture != null)
    {
      // The coronal slice is cut by the axial plane on clip plane 3 and by the sagittal plane on
      // clip plane 5.
      if (preferences.isUsingAxialCutPlane())
      {
        if (isObliqueAxial())
          gl.glClipPlane(GL2.GL_CLIP_PLANE3, axialTextureModClipOblique, 0);        
        else
          gl.glClipPlane(GL2.GL_CLIP_PLANE3, axialTextureModClip, 0);        
        
        gl.glEnable(GL2.GL_CLIP_PLANE3);
      }
      
      if (preferences.isUsingSagittalCutPlane())
      {
        if (isObliqueSagittal())
          gl.glClipPlane(GL2.GL_CLIP_PLANE5, sagittalTextureModClipOblique, 0);
        else
          gl.glClipPlane(GL2.GL_CLIP_PLANE5, sagittalTextureModClip, 0);
        
        gl.glEnable(GL2.GL_CLIP_PLANE5);
      }
      
      gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
      gl.glEnable(GL.GL_BLEND);
      gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
      gl.glEnable(GL2.GL_ALPHA_TEST);
      gl.glAlphaFunc(GL.GL_GREATER, 0);
      coronalTexture.enable(gl);
      coronalTexture.bind(gl);
      coronalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
      coronalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
      
      if (preferences.isShowSlices())
      {
        gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);
        
        gl.glBegin(GL2.GL_QUADS);

        // The coronal quad pairs its corners with texture coordinates in a different order from
        // the axial quad.
        gl.glTexCoord2d(coronalTextureCoors[4], coronalTextureCoors[1]);
        gl.glVertex3d(activePlaneVertsCoronalTexture[0], activePlaneVertsCoronalTexture[1], activePlaneVertsCoronalTexture[2]);

        gl.glTexCoord2d(coronalTextureCoors[6], coronalTextureCoors[3]);
        gl.glVertex3d(activePlaneVertsCoronalTexture[3], activePlaneVertsCoronalTexture[4], activePlaneVertsCoronalTexture[5]);

        gl.glTexCoord2d(coronalTextureCoors[0], coronalTextureCoors[5]);
        gl.glVertex3d(activePlaneVertsCoronalTexture[6], activePlaneVertsCoronalTexture[7], activePlaneVertsCoronalTexture[8]);

        gl.glTexCoord2d(coronalTextureCoors[2], coronalTextureCoors[7]);
        gl.glVertex3d(activePlaneVertsCoronalTexture[9], activePlaneVertsCoronalTexture[10], activePlaneVertsCoronalTexture[11]);

        gl.glEnd();
      }
      coronalTexture.disable(gl);
      gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
      gl.glDisable(GL.GL_BLEND);
      gl.glDisable(GL2.GL_ALPHA_TEST);
      
      gl.glDisable(GL2.GL_CLIP_PLANE3);
      gl.glDisable(GL2.GL_CLIP_PLANE4);
      gl.glDisable(GL2.GL_CLIP_PLANE5);
      
      // In the opaque pass, clip plane 1 cuts the surface at the coronal slice, or at the oblique
      // plane when that is the coronal one.
      if (!transparent)
      {
        if (oblique)
          gl.glClipPlane(GL2.GL_CLIP_PLANE1, obliqueModClip, 0);
        else
          gl.glClipPlane(GL2.GL_CLIP_PLANE1, coronalModClip, 0);
        
        gl.glEnable(GL2.GL_CLIP_PLANE1);  
      }
    }
  }
  
  /**
   * Apply clipping plane for the sagittal plane.
   * 
   * @param gl                GL2 context
   * @param transparent       is the surface transparent
   * @param oblique           is the cut plane oblique
   */
  private void sliceSagittally(GL2 gl, boolean transparent, boolean oblique)
  {
    // Same steps as the axial method, using the sagittal texture and clip plane 2.
    gl.glDisable(GL2.GL_CLIP_PLANE0);
    gl.glDisable(GL2.GL_CLIP_PLANE1);
    gl.glDisable(GL2.GL_CLIP_PLANE2);
    
    if (texturesDirty)
    {
      TextureData td = AWTTextureIO.newTextureData(glp, textureImageSagittal, false);
      
      if (sagittalTexture != null)
      {
        sagittalTexture.updateImage(gl, td);
      }
      else
      {
        sagittalTexture = TextureIO.newTexture(td);
      }
    }
    
    if (sagittalTexture != null)
    {
      // The sagittal slice is cut by the axial plane on clip plane 3 and by the coronal plane on
      // clip plane 4.
      if (preferences.isUsingAxialCutPlane())
      {
        if (isObliqueAxial())
          gl.glClipPlane(GL2.GL_CLIP_PLANE3, axialTextureModClipOblique, 0);
        else
          gl.glClipPlane(GL2.GL_CLIP_PLANE3, axialTextureModClip, 0);
        
        gl.glEnable(GL2.GL_CLIP_PLANE3);
      }
      
      if (preferences.isUsingCoronalCutPlane())
      {
        if (isObliqueCoronal())
          gl.glClipPlane(GL2.GL_CLIP_PLANE4, coronalTextureModClipOblique, 0);
        else
          gl.glClipPlane(GL2.GL_CLIP_PLANE4, coronalTextureModClip, 0);
        
        gl.glEnable(GL2.GL_CLIP_PLANE4);
      }
      
      gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
      gl.glEnable(GL.GL_BLEND);
      gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
      gl.glEnable(GL2.GL_ALPHA_TEST);
      gl.glAlphaFunc(GL.GL_GREATER, 0);
      sagittalTexture.enable(gl);
      sagittalTexture.bind(gl);
      sagittalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
      sagittalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
      
      if (preferences.isShowSlices())
      {
        gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE); 
        
        gl.glBegin(GL2.GL_QUADS);
  
        // The sagittal quad uses its texture coordinates in stored order, one pair per corner.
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
      
      // In the opaque pass, clip plane 2 cuts the surface at the sagittal slice, or at the oblique
      // plane when that is the sagittal one.
      if (!transparent)
      {
        if (oblique)
          gl.glClipPlane(GL2.GL_CLIP_PLANE2, obliqueModClip, 0);
        else
          gl.glClipPlane(GL2.GL_CLIP_PLANE2, sagittalModClip, 0);
        
        gl.glEnable(GL2.GL_CLIP_PLANE2);
      }
    }
  }
  
  /**
   * Render the text in the context.
   * 
   * @param gl the context
   * @param text the text
   * @param xLoc x location
   * @param yLoc y location
   * @param zLoc z location
   */
  private void renderText(GL2 gl, String text, double xLoc, double yLoc, double zLoc)
  {
    // The modelview is reset to identity and the letter's position is transformed by hand through
    // applyModelTransform, so the letter's location follows the rotation while the letter itself
    // stays upright and faces the viewer.
    gl.glPushMatrix();
    gl.glLoadIdentity();

    // Low orientation certainty (below 2) uses a fixed warning colour; otherwise each channel is
    // the opposite of the background's.
    if (viewer.getOrientationCertainty() < 2)
    {
      gl.glColor4d(Background.LOW_ORIENTATION_CERTAINTY_BACKGROUND.get(0),
                   Background.LOW_ORIENTATION_CERTAINTY_BACKGROUND.get(1),
                   Background.LOW_ORIENTATION_CERTAINTY_BACKGROUND.get(2), 1);
    }
    else
    {
      gl.glColor4d(background.getOpposite(background.getRed()),
                   background.getOpposite(background.getGreen()),
                   background.getOpposite(background.getBlue()), 1);
    }

    // Gives the letter's position after the current model transform; coord[0..2] are used below as
    // x, y and z.
    double[] coord = position.applyModelTransform(xLoc, yLoc, zLoc);
    Rectangle2D bounds = ((TextRenderer) textRenderer).getBounds(text);

    // Centres the letter on its point by shifting half its scaled width and height. With
    // scaleFactor 1 and a width of 40, for example, the shift is -0.2 * 1 * 40 / 2 = -4.
    double alignOffset = -ORIENTATION_SCALE_FACTOR * scaleFactor * bounds.getWidth() / 2f;
    double heightOffset = -ORIENTATION_SCALE_FACTOR * scaleFactor * bounds.getHeight() / 2f;

    ((TextRenderer) textRenderer).draw3D(text, (float) (alignOffset + coord[0]),
      (float) (heightOffset + coord[1]), (float) coord[2], (float) (ORIENTATION_SCALE_FACTOR * scaleFactor));
    ((TextRenderer) textRenderer).flush();

    gl.glPopMatrix();
  }
  
  /**
   * Dispose.
   * 
   * @param drawable GLAutoDrawable
   */
  public void dispose(GLAutoDrawable drawable)
  {
    // Closing the drawable releases everything through clear(), after which updateSurface does
    // nothing.
    clear();
  }
  
  /**
   * Finished with surface build.
   */
  public void finishedBuild(CompositeSurface surface)
  {
    // The sampling distance and its default come from SurfaceScalarsBuilder before any overlay
    // colours are built for the surface.
    surface.getMaterial().setDistance(SurfaceScalarsBuilder.getDistanceDefault(this));
    surface.getMaterial().setDistanceDefault(SurfaceScalarsBuilder.getDistanceDefault(this));
    
    // After init(), a build replaces the base through resetBaseSurface in the next frame. A build
    // before init() becomes both the base and the pending added shape, creates the frame and
    // starts an overlay sync.
    if (inited)
    {
      frame.setVisible(true);
      
      resetBaseSurface = surface;
    }
    else
    {
      addedShape = surface;
      baseSurface = surface;

      // The cut-plane threshold follows the build's minimum threshold when build parameters are
      // present.
      if (baseSurface.getParams() != null)
        cutPlaneThreshold = baseSurface.getParams().thresholdMin;

      // add key listener to canvas
      makeFrame();
      
      startSyncOverlays();
    }

    // Colours already known for the surface are applied before the repaint below.
    if (surface.hasColors())
    {
      surface.updateColors(viewer);
    }
    
    viewer.updateSurface();
  }
  
  /**
   * Add a shape.
   */
  public void addShape(CompositeSurface surface)
  {
    // Staged for display(), which appends the surface once its data binds.
    addedShape = surface;
    
    surface.getMaterial().setDistance(SurfaceScalarsBuilder.getDistanceDefault(this));
    surface.getMaterial().setDistanceDefault(SurfaceScalarsBuilder.getDistanceDefault(this));

    if (surface.hasColors())
    {
      surface.updateColors(viewer);
    }
    
    viewer.updateSurface();
  }
  
  /**
   * Get the canvas.
   * 
   * @return the canvas
   */
  public GLCanvas getCanvas() { return canvas; }
  
  /**
   * Get the dynamic mode for the mouse drag.
   * 
   * @param me MouseEvent
   * 
   * @return the dynamic mode
   */
  private int getDynamicMode(MouseEvent me)
  {
    // Alt with Shift gives mode 1, Alt alone mode 2, and anything else mode 0; SurfacePosition
    // uses this to choose how a drag changes the view.
    if (me.isAltDown())
    {
      if (me.isShiftDown())
        return 1;
      
      return 2;
    }

    return 0;
  }
  
  /**
   * Get the frame.
   * 
   * @return frame the frame
   */
  public SurfaceFrame getFrame() { return frame; }

  /**
   * Get the oblique cut plane direction
   * @return the oblique cut plane direction
   */
  public int getObliqueCutPlaneDirection() { return position.getObliqueDirection(); }
  
  /**
   * Get the oblique cut plane transform.
   * 
   * @return the transform
   */
  public ImageTransform getObliqueCutPlaneTransform()
  {
    // Returns null until the oblique plane dialog has been opened once.
    if (obliquePlaneDialog != null)
      return obliquePlaneDialog.getImageTransform();
    
    return null;
  }

  /**
   * Get the threshold.
   * 
   * @return the threshold
   */
  public float getThreshold()
  {
    // The unset marker falls back to the current screen minimum, so the value tracks the display
    // range until a threshold is set.
    if (cutPlaneThreshold == Float.MIN_VALUE)
    {
      return (float) viewer.getScreenVolume().getDynamicScreenMin();
    }

    return cutPlaneThreshold;
  }
  
  /**
   * Set the threshold.
   * 
   * @param val the new threshold
   */
  public void setThreshold(float val) { this.cutPlaneThreshold = val; }

  /**
   * Get the viewer.
   * 
   * @return the viewer
   */
  public MangoSurfaceViewer getViewer() { return viewer; }

  /**
   * Get the SurfacePreferences.
   * 
   * @return surface preferences
   */
  public SurfacePreferences getPreferences() { return preferences; }

  /**
   * Apply the transform.
   * 
   * @param mat the matrix
   */
  public void goToPosition(double[] mat)
  {
    // Applies the matrix with the canvas's GL object and then repaints so the new position is
    // shown.
    position.apply(canvas.getGL().getGL2(), mat);

    updateSurface();
  }
  
  /**
   * Save the current position.
   */
  public void savePosition()
  {
    position.save();
  }
  
  /**
   * Reset to the saved position.
   */
  public void goToSavedPosition()
  {
    // The saved position comes from savePosition, which init() also calls when the base surface
    // has an initial view.
    position.goToSaved();
    
    updateSurface();
  }
  
  /**
   * Initialize.
   */
  public void init(GLAutoDrawable drawable)
  {
    // Called once the GL context exists; the version lines go to standard error.
    GL2 gl = drawable.getGL().getGL2();
    
    System.err.println("JOGL Version: " + JoglVersion.getInstance().getImplementationVersion());
    System.err.println("GlueGen Version: " + GlueGenVersion.getInstance().getImplementationVersion());
    System.err.println("GL Version: " + gl.glGetString(GL.GL_VERSION));
    System.err.println("GLCapabilities: " + drawable.getChosenGLCapabilities());
    System.err.println("GL: " + gl.getClass());

    caps.setDepthBits(32);

    // Dimensions are read first because the zoom, textures and text scale depend on them. The
    // default zoom is 1.5 times the y extent, so 256 voxels of 1.0 give a zoom of 384.
    updateDimensionContingentInfo();
    position.setDefaultZoom(gl, (int)Math.round((1.5d * (yDim * ySize))));
    
    makeTextureImages();
    
    // A swap interval of 1 ties buffer swaps to the display refresh.
    gl.setSwapInterval(1);

    if (!suppressTextRendering)
    {
      textRenderer = new TextRenderer(new Font("SansSerif", Font.PLAIN, 72));
    }
    
    // Once inited is true, later builds go through resetBaseSurface instead of becoming the first
    // base.
    inited = true;
    
    viewer.updateAllPoints();
    viewer.updateAllLines();

    // A stored initial view becomes the saved home position and is applied immediately.
    if (baseSurface != null && baseSurface.getInitialViewTransform() != null)
    {
      position.setViewTransform(baseSurface.getInitialViewTransform());

      savePosition();

      goToSavedPosition();
    }
    
    viewer.updateSurface();
  }
  
  /**
   * Find Surface for the name.
   * 
   * @param name the name
   * @return the Surface, else null
   */
  private CompositeSurface findSurface(String name)
  {
    // Returns the first non-base surface whose name starts with the given text, so "lesion" also
    // matches "lesion_2". The first entry is skipped as the base, so the list must not be empty.
    Iterator<CompositeSurface> it = surfaces.iterator();
    
    it.next(); // skip base surface
    
    while (it.hasNext())
    {
      CompositeSurface surface = it.next();
      
      if (surface.getName().startsWith(name))
        return surface;
    }
    
    return null;
  }
  
  /**
   * Return if the surface frame is visible.
   * @return is the surface frame visible
   */
  public boolean isFrameVisible()
  {
    return (frame != null && frame.isVisible());
  }
  
  /**
   * Return if this surface has been initialized.
   * 
   * @return is the surface initialized
   */
  public boolean isInitialized()
  {
    return inited;
  }
  
  public boolean isSyncingShapes() { return true; }

  /**
   * Return if the canvas is visible.
   * 
   * @return is the canvas visible
   */
  public boolean isVisible()
  {
    return canvas.isVisible();
  }
  
  /**
   * Load image.
   * 
   * @param img the image
   * @return a Texture for the image
   */
  public Texture load(BufferedImage img)
  {
    // Mipmaps are requested for the texture.
    if (img == null)
      return null;
    
    return AWTTextureIO.newTexture(glp, img, true);
  }
  
  /**
   * Make the SurfaceViewerFrame.
   */
  private void makeFrame()
  {
    Dimension startDim;
    Point loc = null;
    int size;

    // The window is square: its side is the viewer's height when the layout is ortho-wide and its
    // width otherwise.
    if (viewer.isOrthoWide())
      size = viewer.getViewerSize().height;
    else
      size = viewer.getViewerSize().width;
    
    startDim = new Dimension(size, size);
    
    // An applet centres the window; otherwise it takes the next free location within the viewer
    // and tool-box area.
    if (viewer.getMangoExecutive().isApplet())
    {
      loc = DisplayInfo.getCenterDialogLocation((Component) viewer, startDim);
    }
    else
    {
      loc = DisplayInfo.getNextWindowLocation(viewer.getFrame(), 
          startDim, viewer.getMangoExecutive().getAllViewerAndToolboxArea());
    }
    
    frame = new SurfaceFrame(this, loc, startDim, viewer.getNiceImageTitle());
    
    if (!viewer.getMangoExecutive().isApplet())
    {
      Mango.getInstance().updateAllFunctionHotKeys();
    }
    
    // Keys typed in the canvas go to the frame.
    canvas.addKeyListener(frame);
    
    viewer.associateWindow(frame);
  }
  
  /**
   * Make the texture images.
   */
  private void makeTextureImages()
  {
    // Each dimension is rounded up to a power of two up to 1024 and kept as it is above that. For
    // example, 181 becomes 256, 64 stays 64 and 1100 stays 1100.
    if (xDim <= 2)
      textureXdim = 2;
    else if (xDim <= 4)
      textureXdim = 4;
    else if (xDim <= 8)
      textureXdim = 8;
    else if (xDim <= 16)
      textureXdim = 16;
    else if (xDim <= 32)
      textureXdim = 32;
    else if (xDim <= 64)
      textureXdim = 64;
    else if (xDim <= 128)
      textureXdim = 128;
    else if (xDim <= 256)
      textureXdim = 256;
    else if (xDim <= 512)
      textureXdim = 512;
    else if (xDim <= 1024)
      textureXdim = 1024;
    else
      textureXdim = xDim;

    if (yDim <= 2)
      textureYdim = 2;
    else if (yDim <= 4)
      textureYdim = 4;
    else if (yDim <= 8)
      textureYdim = 8;
    else if (yDim <= 16)
      textureYdim = 16;
    else if (yDim <= 32)
      textureYdim = 32;
    else if (yDim <= 64)
      textureYdim = 64;
    else if (yDim <= 128)
      textureYdim = 128;
    else if (yDim <= 256)
      textureYdim = 256;
    else if (yDim <= 512)
      textureYdim = 512;
    else if (yDim <= 1024)
      textureYdim = 1024;
    else
      textureYdim = yDim;

    if (zDim <= 2)
      textureZdim = 2;
    else if (zDim <= 4)
      textureZdim = 4;
    else if (zDim <= 8)
      textureZdim = 8;
    else if (zDim <= 16)
      textureZdim = 16;
    else if (zDim <= 32)
      textureZdim = 32;
    else if (zDim <= 64)
      textureZdim = 64;
    else if (zDim <= 128)
      textureZdim = 128;
    else if (zDim <= 256)
      textureZdim = 256;
    else if (zDim <= 512)
      textureZdim = 512;
    else if (zDim <= 1024)
      textureZdim = 1024;
    else
      textureZdim = zDim;

    // Axial images are x by y, coronal x by z and sagittal y by z. ARGB lets the alpha test drop
    // empty texels and gives the int-backed rasters that copySrcIntoDstAt requires.
    textureImageAxial = new BufferedImage(textureXdim, textureYdim, BufferedImage.TYPE_INT_ARGB);
    textureImageCoronal = new BufferedImage(textureXdim, textureZdim, BufferedImage.TYPE_INT_ARGB);
    textureImageSagittal = new BufferedImage(textureYdim, textureZdim, BufferedImage.TYPE_INT_ARGB);
   
    viewer.setSurfaceTextureImage(textureImageAxial, textureImageCoronal, textureImageSagittal);
    
    // Textures cover (dim - 1) / textureDim of each padded axis. For xDim 181 padded to 256, for
    // example, s runs from 0 to 180 / 256 = 0.703125.
    axialTextureCoors = new double[8];
    axialTextureCoors[0] = 0;
    axialTextureCoors[1] = (double) (yDim - 1) / (double) textureYdim;
    axialTextureCoors[2] = 0;
    axialTextureCoors[3] = 0;
    axialTextureCoors[4] = (double) (xDim - 1) / (double) textureXdim;
    axialTextureCoors[5] = 0;
    axialTextureCoors[6] = (double) (xDim - 1) / (double) textureXdim;
    axialTextureCoors[7] = (double) (yDim - 1) / (double) textureYdim;
    
    coronalTextureCoors = new double[8];
    coronalTextureCoors[0] = 0;
    coronalTextureCoors[1] = (double) (zDim - 1) / (double) textureZdim;
    coronalTextureCoors[2] = 0;
    coronalTextureCoors[3] = 0;
    coronalTextureCoors[4] = (double) (xDim - 1) / (double) textureXdim;
    coronalTextureCoors[5] = 0;
    coronalTextureCoors[6] = (double) (xDim - 1) / (double) textureXdim;
    coronalTextureCoors[7] = (double) (zDim - 1) / (double) textureZdim;

    sagittalTextureCoors = new double[8];
    sagittalTextureCoors[0] = 0;
    sagittalTextureCoors[1] = (double) (zDim - 1) / (double) textureZdim;
    sagittalTextureCoors[2] = 0;
    sagittalTextureCoors[3] = 0;
    sagittalTextureCoors[4] = (double) (yDim - 1) / (double) textureYdim;
    sagittalTextureCoors[5] = 0;
    sagittalTextureCoors[6] = (double) (yDim - 1) / (double) textureYdim;
    sagittalTextureCoors[7] = (double) (zDim - 1) / (double) textureZdim;
  }
  
  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
   */
  public void mouseClicked(MouseEvent me) { }
  
  /* (non-Javadoc)
   * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
   */
  public void mouseDragged(MouseEvent me)
  {
    // The drag updates rotation, panning or zoom according to the mode chosen at press time,
    // scaled by scaleFactor.
    position.updateDynamic(me.getPoint(), scaleFactor);
    
    updateSurface();
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
   */
  public void mouseEntered(MouseEvent me)
  {
    updateCursor();
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
   */
  public void mouseExited(MouseEvent me) { }

  /* (non-Javadoc)
   * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
   */
  public void mouseMoved(MouseEvent me)
  {
    // Hover picking runs only when no double-click is pending and the view is not spinning. The
    // repaint draws a frame that picks against the stored pointer, and the pick result is read
    // from position afterwards.
    if (!mouseDoubleClicked)
    {
      if (!isAnimating())
      {
        mouse = me.getPoint();
        
        updateSurface();
        
        if (position.foundPickedSurface())
        {
          PickableSurface pickedSurface = position.getPickedSurface();
          
          position.resetPick();
          
          pick(pickedSurface);
        }
        else
        {
          // Nothing was picked, so the tool box shows the pointer as outside the data.
          viewer.getMangoExecutive().getToolBox().updateMouseLabelOutOfBounds();
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
   */
  public void mousePressed(MouseEvent me)
  {
    Point point = me.getPoint();
    
    // zoomMode and the double-click flag are captured at press time and used later by pick().
    zoomMode = me.isAltDown();
    mouse = me.getPoint();
    
    mouseDoubleClicked = (me.getClickCount() == 2);

    // Every press releases a dragged marker; a double-click on a marker in marker mode grabs one
    // again through pick().
    grabbedMarker = null;
    
    // Any press stops the spin so the drag starts from a still view.
    if (isAnimating())
      stopAnimation();
    
    position.setDynamicStart(point, getDynamicMode(me));
    
    updateCursor();
    
    updateSurface();
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
   */
  public void mouseReleased(MouseEvent me)
  {
    // The drag result becomes the new base position before the pick made on release is handled.
    position.updateCurrent();

    if (position.foundPickedSurface())
    {
      PickableSurface pickedSurface = position.getPickedSurface();
      
      position.resetPick();
      
      pick(pickedSurface);
    }
    
    mouseDoubleClicked = false;

    updateCursor();
    
    viewer.updateSurface();
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent)
   */
  public void mouseWheelMoved(MouseWheelEvent mwe)
  {
    // Each wheel notch is scaled by 2 and by scaleFactor, and the result becomes the current
    // position after the repaint.
    position.updateScroll(mwe.getWheelRotation(), 2, scaleFactor);
    
    updateSurface();

    position.updateCurrent();
  }
  
  /**
   * Pick the octant.
   * 
   * @param val the value
   */
  public void pickOctant(int val)
  {
    // Octant bits are used throughout: 4 means up, 2 anterior and 1 right. Octant 6, for example,
    // sets up and anterior. The clips and active planes are then recomputed for the new octant.
    position.setPickedOctant(val);
    
    updateObliqueCutPlaneDialog();
    
    updateModelClips();

    viewer.updateActivePlanes(true);
  }
  
  /**
   * Reorder the surface overlays so that they are the same as order in
   * the base overlay manager.
   *
   */
  public void reorderSurfaceOverlays()
  {
    // Each surface is reordered and its colours rebuilt before a single repaint.
    Iterator<CompositeSurface> it = surfaces.iterator();

    while (it.hasNext())
    {
      CompositeSurface surface = it.next();

      reorderSurfaceOverlays(surface);
      
      surface.updateColors(viewer);
    }
    
    updateSurface();
  }
  
  /**
   * Reorder the surface overlays so that they are the same as order in
   * the base overlay manager.
   * 
   * @param surface the surface
   */
  public void reorderSurfaceOverlays(CompositeSurface surface)
  {
    Vector<SurfaceOverlay> overlays = surface.getSurfaceOverlays();
    
    // The list is rebuilt in the manager's order: it is copied and emptied, then each of the
    // manager's first 8 slots adds its matching overlay. A surface holding [B, A] with the manager
    // holding [A, empty, B] ends as [A, B], and overlays the manager no longer holds are dropped.
    // getAllOverlays must return at least 8 entries.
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
            if (ovlyArr[ctrO] != null)
            {
              if (allVols[ctr] == ovlyArr[ctrO].getOverlay())
              {
                overlays.add(ovlyArr[ctrO]);
                
                // A matched entry is set to null so that no overlay is added twice.
                ovlyArr[ctrO] = null;
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Reshape.
   * 
   * @param drawable GLAutoDrawable
   * @param x coordinate
   * @param y coordinate
   * @param w width
   * @param h height
   */
  public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) { }
  
  /**
   * Set the color.
   * 
   * @param colorMin the min color
   * @param colorMax the max color
   */
  public void setColor(Color colorMin, Color colorMax)
  {
    // A grey minimum with a grey maximum gives white, a grey minimum with a coloured maximum gives
    // the maximum, and a coloured minimum always wins. For example, black to red gives red.
    if (colorMin.getRed() == colorMin.getGreen() &&
        colorMin.getGreen() == colorMin.getBlue())
    {
      if (colorMax.getRed() == colorMax.getGreen() &&
          colorMax.getGreen() == colorMax.getBlue())
      {
        baseSurface.getMaterial().setColor(Color.white);
      }
      else
      {
        baseSurface.getMaterial().setColor(colorMax);
      }
    }
    else
    {
      baseSurface.getMaterial().setColor(colorMin);
    }
  }

  /**
   * Recomputes the crosshairs, active planes and texture quads for the given slices in world
   * coordinates. Slice x maps to xSlice * -xSize + xHalf, so with xDim 100, xSize 2 (xHalf 100)
   * and xSlice 25, x is 50; y maps to ySlice * ySize - yHalf, and z to zSlice * -zSize + zHalf.
   */
  public void updateActivePlanes(int sliceX, int sliceY, int sliceZ, int mainSliceDir, boolean updateSurface)
  {
    xSlice = sliceX;
    ySlice = sliceY;
    zSlice = sliceZ;

    // Each offset is at most 0.1 world units and at most a tenth of a voxel: zSize 2 gives -0.1,
    // while zSize 0.5 gives -0.05.
    final double PLANE_OFFSET = 0.1;
    
    // z-axis, x horiz, y vert
    double axialZoffset = Math.max(-PLANE_OFFSET, -PLANE_OFFSET * zSize);
    
    // y-axis, x horiz, z vert
    double coronalZoffset = Math.min(PLANE_OFFSET, PLANE_OFFSET * ySize);
    
    // x-axis, y horiz, z vert
    double sagittalZoffset = Math.max(-PLANE_OFFSET, -PLANE_OFFSET * xSize);

    // The picked octant flips the offsets so the crosshairs move toward the side the view looks
    // from.
    if ((position.getLastPickedOctant() & 4) != 0) // UP TRUE - negative
    {
      axialZoffset *= -1.0;
    }

    if ((position.getLastPickedOctant() & 2) != 0) // ANT TRUE - negative
    {
      coronalZoffset *= -1.0;
    }

    if ((position.getLastPickedOctant() & 1) != 0) // RIGHT TRUE - negative
    {
      sagittalZoffset *= -1.0;
    }
    
    // Passes the current point to position using the opposite signs for x and y from those used
    // for the geometry below.
    position.setCurrentCoordinate(xSlice * xSize - xHalf, ySlice * -ySize + yHalf, zSlice * -zSize + zHalf);
    
    mainDirection = mainSliceDir; // will either be 0,1, or 2

    // Crosshairs add the offset and the active planes below subtract it, so the two are drawn
    // twice the offset apart instead of at the same depth.
    crosshairLineVertsZ[0] = xSlice * -xSize + xHalf + sagittalZoffset;
    crosshairLineVertsZ[1] = ySlice * ySize - yHalf + coronalZoffset;
    crosshairLineVertsZ[2] = -zHalf;
    crosshairLineVertsZ[3] = xSlice * -xSize + xHalf + sagittalZoffset;
    crosshairLineVertsZ[4] = ySlice * ySize - yHalf + coronalZoffset;
    crosshairLineVertsZ[5] = zHalf;

    crosshairLineVertsY[0] = xSlice * -xSize + xHalf + sagittalZoffset;
    crosshairLineVertsY[1] = -yHalf;
    crosshairLineVertsY[2] = zSlice * -zSize + zHalf + axialZoffset;
    crosshairLineVertsY[3] = xSlice * -xSize + xHalf + sagittalZoffset;
    crosshairLineVertsY[4] = yHalf;
    crosshairLineVertsY[5] = zSlice * -zSize + zHalf + axialZoffset;

    crosshairLineVertsX[0] = -xHalf;
    crosshairLineVertsX[1] = ySlice * ySize - yHalf + coronalZoffset;
    crosshairLineVertsX[2] = zSlice * -zSize + zHalf + axialZoffset;
    crosshairLineVertsX[3] = xHalf;
    crosshairLineVertsX[4] = ySlice * ySize - yHalf + coronalZoffset;
    crosshairLineVertsX[5] = zSlice * -zSize + zHalf + axialZoffset;

    // Active planes span the whole volume, shifted half a voxel along their in-plane axes, at the
    // slice position minus the offset.
    activePlaneVertsAxial[0] = -xHalf - xSize / 2d;
    activePlaneVertsAxial[1] = -yHalf + ySize / 2d;
    activePlaneVertsAxial[2] = zSlice * -zSize + zHalf - axialZoffset;
    activePlaneVertsAxial[3] = -xHalf - xSize / 2d;
    activePlaneVertsAxial[4] = yHalf + ySize / 2d;
    activePlaneVertsAxial[5] = zSlice * -zSize + zHalf - axialZoffset;
    activePlaneVertsAxial[6] = xHalf - xSize / 2d;
    activePlaneVertsAxial[7] = yHalf + ySize / 2d;
    activePlaneVertsAxial[8] = zSlice * -zSize + zHalf - axialZoffset;
    activePlaneVertsAxial[9] = xHalf - xSize / 2d;
    activePlaneVertsAxial[10] = -yHalf + ySize / 2d;
    activePlaneVertsAxial[11] = zSlice * -zSize + zHalf - axialZoffset;

    activePlaneVertsCoronal[0] = -xHalf - xSize / 2d;
    activePlaneVertsCoronal[1] = ySlice * ySize - yHalf - coronalZoffset;
    activePlaneVertsCoronal[2] = -zHalf + zSize / 2d;
    activePlaneVertsCoronal[3] = -xHalf - xSize / 2d;
    activePlaneVertsCoronal[4] = ySlice * ySize - yHalf - coronalZoffset;
    activePlaneVertsCoronal[5] = zHalf + zSize / 2d;
    activePlaneVertsCoronal[6] = xHalf - xSize / 2d;
    activePlaneVertsCoronal[7] = ySlice * ySize - yHalf - coronalZoffset;
    activePlaneVertsCoronal[8] = zHalf + zSize / 2d;
    activePlaneVertsCoronal[9] = xHalf - xSize / 2d;
    activePlaneVertsCoronal[10] = ySlice * ySize - yHalf - coronalZoffset;
    activePlaneVertsCoronal[11] = -zHalf + zSize / 2d;

    activePlaneVertsSagittal[0] = xSlice * -xSize + xHalf - sagittalZoffset;
    activePlaneVertsSagittal[1] = -yHalf - ySize / 2d;
    activePlaneVertsSagittal[2] = -zHalf + zSize / 2d;
    activePlaneVertsSagittal[3] = xSlice * -xSize + xHalf - sagittalZoffset;
    activePlaneVertsSagittal[4] = -yHalf - ySize / 2d;
    activePlaneVertsSagittal[5] = zHalf + zSize / 2d;
    activePlaneVertsSagittal[6] = xSlice * -xSize + xHalf - sagittalZoffset;
    activePlaneVertsSagittal[7] = yHalf - ySize / 2d;
    activePlaneVertsSagittal[8] = zHalf + zSize / 2d;
    activePlaneVertsSagittal[9] = xSlice * -xSize + xHalf - sagittalZoffset;
    activePlaneVertsSagittal[10] = yHalf - ySize / 2d;
    activePlaneVertsSagittal[11] = -zHalf + zSize / 2d;

    // Texture quads lie exactly on the slice with no offset, and are shifted one voxel from the
    // active planes in x (and, for the axial quad, in y).
    activePlaneVertsAxialTexture[0] = -xHalf - xSize / 2d + xSize;
    activePlaneVertsAxialTexture[1] = -yHalf + ySize / 2d - ySize;
    activePlaneVertsAxialTexture[2] = zSlice * -zSize + zHalf;
    activePlaneVertsAxialTexture[3] = -xHalf - xSize / 2d + xSize;
    activePlaneVertsAxialTexture[4] = yHalf + ySize / 2d - ySize;
    activePlaneVertsAxialTexture[5] = zSlice * -zSize + zHalf;
    activePlaneVertsAxialTexture[6] = xHalf - xSize / 2d + xSize;
    activePlaneVertsAxialTexture[7] = yHalf + ySize / 2d - ySize;
    activePlaneVertsAxialTexture[8] = zSlice * -zSize + zHalf;
    activePlaneVertsAxialTexture[9] = xHalf - xSize / 2d + xSize;
    activePlaneVertsAxialTexture[10] = -yHalf + ySize / 2d - ySize;
    activePlaneVertsAxialTexture[11] = zSlice * -zSize + zHalf;

    activePlaneVertsCoronalTexture[0] = -xHalf - xSize / 2d + xSize;
    activePlaneVertsCoronalTexture[1] = ySlice * ySize - yHalf;
    activePlaneVertsCoronalTexture[2] = -zHalf + zSize / 2d;
    activePlaneVertsCoronalTexture[3] = -xHalf - xSize / 2d + xSize;
    activePlaneVertsCoronalTexture[4] = ySlice * ySize - yHalf;
    activePlaneVertsCoronalTexture[5] = zHalf + zSize / 2d;
    activePlaneVertsCoronalTexture[6] = xHalf - xSize / 2d + xSize;
    activePlaneVertsCoronalTexture[7] = ySlice * ySize - yHalf;
    activePlaneVertsCoronalTexture[8] = zHalf + zSize / 2d;
    activePlaneVertsCoronalTexture[9] = xHalf - xSize / 2d + xSize;
    activePlaneVertsCoronalTexture[10] = ySlice * ySize - yHalf;
    activePlaneVertsCoronalTexture[11] = -zHalf + zSize / 2d;

    activePlaneVertsSagittalTexture[0] = xSlice * -xSize + xHalf;
    activePlaneVertsSagittalTexture[1] = -yHalf - ySize / 2d;
    activePlaneVertsSagittalTexture[2] = -zHalf + zSize / 2d;
    activePlaneVertsSagittalTexture[3] = xSlice * -xSize + xHalf;
    activePlaneVertsSagittalTexture[4] = -yHalf - ySize / 2d;
    activePlaneVertsSagittalTexture[5] = zHalf + zSize / 2d;
    activePlaneVertsSagittalTexture[6] = xSlice * -xSize + xHalf;
    activePlaneVertsSagittalTexture[7] = yHalf - ySize / 2d;
    activePlaneVertsSagittalTexture[8] = zHalf + zSize / 2d;
    activePlaneVertsSagittalTexture[9] = xSlice * -xSize + xHalf;
    activePlaneVertsSagittalTexture[10] = yHalf - ySize / 2d;
    activePlaneVertsSagittalTexture[11] = -zHalf + zSize / 2d;
    
    if (updateSurface)
      updateSurface();
  }
  
  /**
   * Get the coordinates of the axial texture plane.
   * 
   * @return the plane coordinates
   */
  public double[] getAxialTexturePlane()
  {
    // The viewer is asked to refresh the planes without a repaint, and the live array is returned,
    // not a copy.
    viewer.updateActivePlanes(false);
    
    return activePlaneVertsAxialTexture;
  }
  
  /**
   * Get the coordinates of the coronal texture plane.
   * 
   * @return the plane coordinates
   */
  public double[] getCoronalTexturePlane()
  {
    viewer.updateActivePlanes(false);
    
    return activePlaneVertsCoronalTexture;
  }
  
  /**
   * Get the coordinates of the sagittal texture plane.
   * 
   * @return the plane coordinates
   */
  public double[] getSagittalTexturePlane()
  {
    viewer.updateActivePlanes(false);
    
    return activePlaneVertsSagittalTexture;
  }

  /**
   * Set the axial texture plane.
   * 
   * @param point1 first point
   * @param point2 second point
   * @param point3 third point
   * @param point4 fourth point
   */
  public void setAxialTexturePlane(Point3d point1, Point3d point2, Point3d point3, Point3d point4)
  {
    // Each coordinate is rounded to float precision before it is stored; the next
    // updateActivePlanes call overwrites these values.
    activePlaneVertsAxialTexture[0] = (float) point1.x;
    activePlaneVertsAxialTexture[1] = (float) point1.y;
    activePlaneVertsAxialTexture[2] = (float) point1.z;

    activePlaneVertsAxialTexture[3] = (float) point2.x;
    activePlaneVertsAxialTexture[4] = (float) point2.y;
    activePlaneVertsAxialTexture[5] = (float) point2.z;

    activePlaneVertsAxialTexture[6] = (float) point3.x;
    activePlaneVertsAxialTexture[7] = (float) point3.y;
    activePlaneVertsAxialTexture[8] = (float) point3.z;

    activePlaneVertsAxialTexture[9] = (float) point4.x;
    activePlaneVertsAxialTexture[10] = (float) point4.y;
    activePlaneVertsAxialTexture[11] = (float) point4.z;
  }
  
  /**
   * Set the coronal texture plane.
   * 
   * @param point1 first point
   * @param point2 second point
   * @param point3 third point
   * @param point4 fourth point
   */
  public void setCoronalTexturePlane(Point3d point1, Point3d point2, Point3d point3, Point3d point4)
  {
    activePlaneVertsCoronalTexture[0] = (float) point1.x;
    activePlaneVertsCoronalTexture[1] = (float) point1.y;
    activePlaneVertsCoronalTexture[2] = (float) point1.z;

    activePlaneVertsCoronalTexture[3] = (float) point2.x;
    activePlaneVertsCoronalTexture[4] = (float) point2.y;
    activePlaneVertsCoronalTexture[5] = (float) point2.z;

    activePlaneVertsCoronalTexture[6] = (float) point3.x;
    activePlaneVertsCoronalTexture[7] = (float) point3.y;
    activePlaneVertsCoronalTexture[8] = (float) point3.z;

    activePlaneVertsCoronalTexture[9] = (float) point4.x;
    activePlaneVertsCoronalTexture[10] = (float) point4.y;
    activePlaneVertsCoronalTexture[11] = (float) point4.z;
  }
  
  /**
   * Set the sagittal texture plane.
   * 
   * @param point1 first point
   * @param point2 second point
   * @param point3 third point
   * @param point4 fourth point
   */
  public void setSagittalTexturePlane(Point3d point1, Point3d point2, Point3d point3, Point3d point4)
  {
    activePlaneVertsSagittalTexture[0] = (float) point1.x;
    activePlaneVertsSagittalTexture[1] = (float) point1.y;
    activePlaneVertsSagittalTexture[2] = (float) point1.z;

    activePlaneVertsSagittalTexture[3] = (float) point2.x;
    activePlaneVertsSagittalTexture[4] = (float) point2.y;
    activePlaneVertsSagittalTexture[5] = (float) point2.z;

    activePlaneVertsSagittalTexture[6] = (float) point3.x;
    activePlaneVertsSagittalTexture[7] = (float) point3.y;
    activePlaneVertsSagittalTexture[8] = (float) point3.z;

    activePlaneVertsSagittalTexture[9] = (float) point4.x;
    activePlaneVertsSagittalTexture[10] = (float) point4.y;
    activePlaneVertsSagittalTexture[11] = (float) point4.z;
  }

  /**
   * Update all the POIs.
   * 
   * @param allPOIs
   *          all the POIs.
   */
  public void updateAllROIPoints(POI[] allPOIs)
  {
    // Markers synced to slice-viewer POIs are dropped and rebuilt from allPOIs, while the others
    // are kept and renumbered from 1.
    Vector<Marker> syncedMarkers = new Vector<Marker>();
    Vector<Marker> unsyncedMarkers = new Vector<Marker>();
    
    Iterator<Marker> markerIt = allMarkers.values().iterator();
    while (markerIt.hasNext())
    {
      Marker marker = markerIt.next();
      if (marker.getSyncObject() != null)
      {
        syncedMarkers.add(marker);
      }
      else
      {
        unsyncedMarkers.add(marker);
      }
    }
    
    // Synced markers are removed in a second loop so the map is not changed while it is being
    // iterated.
    markerIt = syncedMarkers.iterator();
    while (markerIt.hasNext())
    {
      Marker marker = markerIt.next();
      allMarkers.remove(marker.getNumber());
    }
    
    // Unsynced markers are renumbered in key order: markers numbered 2 and 5 become 1 and 2, and
    // the counter ends at 3, so the POI markers added below continue from there.
    pointCounter = 1;
    markerIt = unsyncedMarkers.iterator();
    while (markerIt.hasNext())
    {
      Marker marker = markerIt.next();
      allMarkers.remove(marker.getNumber());
      marker.setNumber(pointCounter);
      allMarkers.put(pointCounter, marker);
      pointCounter++;
    }

    // A null array leaves only the unsynced markers.
    if (allPOIs != null)
    {
      for (int ctr = 0; ctr < allPOIs.length; ctr++)
      {
        addMarker(allPOIs[ctr]);
      }
    }
  }
  
  /**
   * Update all the LOIShapes.
   * 
   * @param allLOIs
   *          all the LOIShapes.
   */
  public void updateAllROILines(LOIShape[] allLOIs)
  {
    // Same steps as updateAllROIPoints, applied to lines and lineCounter.
    Vector<MarkerLine> syncedMarkers = new Vector<MarkerLine>();
    Vector<MarkerLine> unsyncedMarkers = new Vector<MarkerLine>();
    
    Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
    while (markerIt.hasNext())
    {
      MarkerLine ml = markerIt.next();
      if (ml.getSyncObject() != null)
      {
        syncedMarkers.add(ml);
      }
      else
      {
        unsyncedMarkers.add(ml);
      }
    }
    
    markerIt = syncedMarkers.iterator();
    while (markerIt.hasNext())
    {
      MarkerLine ml = markerIt.next();
      allMarkerLines.remove(ml.getNumber());
    }
  
    // Unsynced lines numbered 3 and 7, for example, become 1 and 2, and lineCounter ends at 3.
    lineCounter = 1;
    markerIt = unsyncedMarkers.iterator();
    while (markerIt.hasNext())
    {
      MarkerLine ml = markerIt.next();
      allMarkerLines.remove(ml.getNumber());
      ml.setNumber(lineCounter);
      allMarkerLines.put(lineCounter, ml);
      lineCounter++;
    }
    
    if (allLOIs != null)
    {
      for (int ctr = 0; ctr < allLOIs.length; ctr++)
      {
        addMarkerLine(allLOIs[ctr]);
      }
    }
  }

  public void updateDimensionContingentInfo()
  {
    xDim = viewer.getXDim();
    yDim = viewer.getYDim();
    zDim = viewer.getZDim();
    
    xSize = viewer.getXSize();
    ySize = viewer.getYSize();
    zSize = viewer.getZSize();
    
    // The mean voxel size is the tolerance pick() uses against cut planes.
    averageSize = (xSize + ySize + zSize) / 3d;
    
    // Half extents centre the volume on the origin; for example, 181 voxels of 1.0 give 90.5.
    xHalf = (xDim * xSize) / 2d;
    yHalf = (yDim * ySize) / 2d;
    zHalf = (zDim * zSize) / 2d;
    
    double xRange = xSize * xDim;
    double yRange = ySize * yDim;
    double zRange = zSize * zDim;
    double longestRange = xRange;

    if (yRange > longestRange)
      longestRange = yRange;
    if (zRange > longestRange)
      longestRange = zRange;

    // Longest extent divided by 256. For extents of 181, 217 and 181, the longest is 217, so
    // scaleFactor is 217 / 256, about 0.848.
    scaleFactor = longestRange / (double) 256;
  }
  
  /**
   * Get the scale factor;
   */
  public double getScaleFactor() { return scaleFactor; }

  /**
   * Update the clips when picking the octant.
   */
  public void updateModelClips()
  {
    // An octant of -1 means none has been picked yet, and the clips keep their previous values.
    if (position.getLastPickedOctant() == -1)
      return;

    if (preferences.isUsingObliqueCutPlane())
    {
      obliquePlaneDialog.updateTransform();
    }

    // Each plane keeps the side away from the picked octant. Without the up bit, the axial clip
    // (0, 0, 1, zSlice * zSize - zHalf) keeps z >= zHalf - zSlice * zSize, the slice's z. With the
    // up bit set, it keeps z <= that value.
    if ((position.getLastPickedOctant() & 2) != 0) // ANT TRUE - negative
    {
      coronalModClip[0] = 0;
      coronalModClip[1] = 1;
      coronalModClip[2] = 0;
      coronalModClip[3] = ((double) ySlice * -ySize + yHalf);
    }
    else // ANT FALSE - positive
    {
      coronalModClip[0] = 0;
      coronalModClip[1] = -1;
      coronalModClip[2] = 0;
      coronalModClip[3] = ((double) ySlice * ySize - yHalf);
    }

    if ((position.getLastPickedOctant() & 4) != 0) // UP TRUE - negative
    {
      axialModClip[0] = 0;
      axialModClip[1] = 0;
      axialModClip[2] = -1;
      axialModClip[3] = ((double) zSlice * -zSize + zHalf);
    }
    else // UP FALSE - positive
    {
      axialModClip[0] = 0;
      axialModClip[1] = 0;
      axialModClip[2] = 1;
      axialModClip[3] = ((double) zSlice * zSize - zHalf);
    }

    if ((position.getLastPickedOctant() & 1) != 0) // RIGHT TRUE - negative
    {
      sagittalModClip[0] = -1;
      sagittalModClip[1] = 0;
      sagittalModClip[2] = 0;
      sagittalModClip[3] = ((double) xSlice * -xSize + xHalf);
    }
    else // RIGHT FALSE - positive
    {
      sagittalModClip[0] = 1;
      sagittalModClip[1] = 0;
      sagittalModClip[2] = 0;
      sagittalModClip[3] = ((double) xSlice * xSize - xHalf);
    }

    // Texture clips face opposite to the matching surface clip, so a slice image is kept on the
    // side where the surface stays.
    if ((position.getLastPickedOctant() & 2) != 0) // ANT TRUE - negative
    {
      coronalTextureModClip[0] = 0;
      coronalTextureModClip[1] = -1;
      coronalTextureModClip[2] = 0;
      coronalTextureModClip[3] = ((double) ySlice * ySize - yHalf);
    }
    else // ANT FALSE - positive
    {
      coronalTextureModClip[0] = 0;
      coronalTextureModClip[1] = 1;
      coronalTextureModClip[2] = 0;
      coronalTextureModClip[3] = ((double) ySlice * -ySize + yHalf);
    }

    if ((position.getLastPickedOctant() & 4) != 0) // UP TRUE - negative
    {
      axialTextureModClip[0] = 0;
      axialTextureModClip[1] = 0;
      axialTextureModClip[2] = 1;
      axialTextureModClip[3] = ((double) zSlice * zSize - zHalf);
    }
    else // UP FALSE - positive
    {
      axialTextureModClip[0] = 0;
      axialTextureModClip[1] = 0;
      axialTextureModClip[2] = -1;
      axialTextureModClip[3] = ((double) zSlice * -zSize + zHalf);
    }

    if ((position.getLastPickedOctant() & 1) != 0) // RIGHT TRUE - negative
    {
      sagittalTextureModClip[0] = 1;
      sagittalTextureModClip[1] = 0;
      sagittalTextureModClip[2] = 0;
      sagittalTextureModClip[3] = ((double) xSlice * xSize - xHalf);
    }
    else // RIGHT FALSE - positive
    {
      sagittalTextureModClip[0] = -1;
      sagittalTextureModClip[1] = 0;
      sagittalTextureModClip[2] = 0;
      sagittalTextureModClip[3] = ((double) xSlice * -xSize + xHalf);
    }
  }

  /**
   * Update the specified ROILine.
   * 
   * @param loi
   *          the line.
   */
  public void updateROILine(LOIShape loi)
  {
    Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
    while (markerIt.hasNext())
    {
      MarkerLine ml = markerIt.next();
      LOIShape syncedLOI = ml.getSyncObject();
      // The line is rebuilt only for an LOI with at least two points, which is the minimum
      // createPointsForMarkerLine needs, and only the first matching line is changed.
      if (loi.equals(syncedLOI) && loi.getNumPoints() > 1)
      {
        Point3d[] points = createPointsForMarkerLine(syncedLOI, syncedLOI.getSliceNum(), syncedLOI.getSliceDirection());
        ml.editLine(points);
        break;
      }
    }
  }

  /**
   * Update the specified POI.
   * 
   * @param poi the POI
   */
  public void updateROIPoint(POI poi)
  {
    Iterator<Marker> markerIt = allMarkers.values().iterator();
    // The POI's image coordinate is converted to a scene point, and lines that share the marker's
    // old point move with it.
    Coordinate coor = new Coordinate();
    while (markerIt.hasNext())
    {
      Marker marker = markerIt.next();
      POI syncedPOI = marker.getSyncObject();
      if (poi.equals(syncedPOI))
      {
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
   * Update the marker.
   * 
   * @param marker
   *          the marker to update.
   * @param grabPoint
   *          the grab point.
   * @param point
   *          the new location.
   * @param updateViewer update viewer
   * @param updateLines update lines
   */
  public void updateMarker(Marker marker, Point3d grabPoint, Point3d point, boolean updateViewer, boolean updateLines)
  {
    // The old point is needed to find the lines that share this marker, so it is passed on
    // separately.
    marker.editMarker(point);
    if (updateLines)
      updateLinesWithPoint(grabPoint, point, updateViewer);
  }

  /**
   * Update the lines that have this point.
   * 
   * @param pointOld the old point
   * @param pointNew the new point
   */
  public void updateLinesWithPoint(Point3d pointOld, Point3d pointNew, boolean updateViewer)
  {
    // Matching lines are collected first because redrawSurfaceLine removes and re-adds entries in
    // allMarkerLines, which would break an iterator over the map.
    Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
    Vector<MarkerLine> linesToChange = new Vector<MarkerLine>();
    while (markerIt.hasNext())
    {
      MarkerLine ml = markerIt.next();
      if (ml.containsPoint(pointOld) != -1)
      {
        linesToChange.add(ml);
      }
    }

    markerIt = linesToChange.iterator();
    while (markerIt.hasNext())
    {
      MarkerLine ml = markerIt.next();
      // A surface line is recomputed across the surface when one of its endpoints moves, and only
      // when markers exist at both ends. A straight line has the point edited in place, and the
      // synced LOI is updated as well.
      if (ml.isSurfaceLine())
      {
        if (ml.isEndPoint(pointOld))
        {
          Marker start = findMarker(pointNew);
          Marker end = findMarker(ml.getOppositeEndPoint(pointOld));

          if (start != null && end != null)
            redrawSurfaceLine(start, end, null, ml.getNumber());
        }
      }
      else
      {
        ml.editPoint(pointOld, pointNew);

        if (ml.getSyncObject() != null)
        {
          updateROILineInSliceViewerPoint(pointOld, pointNew, ml, updateViewer);
        }
      }
    }
  }
  
  /**
   * Update surface.
   */
  public void updateSurface()
  {
    // Does nothing once clear() has nulled the canvas.
    if (canvas != null)
      canvas.display();
  }
  
  public void updateSurfaceColorAtTimepoint()
  {
    startSyncOverlays();
  }
  
  public void syncOverlays(CompositeSurface surface)
  {
    doSyncOverlays(surface);
  }
  
  /**
   * Debounce: every call cancels the pending timer and schedules a new one, so calls at 0, 300 and
   * 600 ms lead to a single sync at about 1350 ms.
   */
  private void startSyncOverlays()
  {
    if (syncOverlaysTimer != null)
    {
      syncOverlaysTimer.cancel();
      
      syncOverlaysTimer = null;
    }
    
    final Timer timer = new Timer();
    
    syncOverlaysTimer = timer;
    
    TimerTask task = new TimerTask() {
      public void run()
      {
        // The sync runs on the Swing event thread and covers only surfaces that show overlay
        // colours.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
          public void run()
          {
            Iterator<CompositeSurface> it = surfaces.iterator();

            while (it.hasNext())
            {
              CompositeSurface surface = it.next();

              if (surface.getMaterial().isShowOverlayColors())
                doSyncOverlays(surface);
            }
          }
        });
        
        // The timer runs this single task, so its thread is ended once the task has run.
        timer.cancel();
      }
    };
    
    syncOverlaysTimer.schedule(task, SYNC_OVERLAYS_TIMER_DELAY);
  }
  
  /**
   * Update the images for the texture.
   * 
   * @param axialTextureImg
   *          axial texture
   * @param coronalTextureImg
   *          coronal texture
   * @param sagittalTextureImg
   *          sagittal texture
   */
  public void updateTextures(BufferedImage axialTextureImg, BufferedImage coronalTextureImg,
      BufferedImage sagittalTextureImg)
  {
    // Only the CPU images are changed here; the slice methods upload them in the next frame that
    // uses them.
    texturesDirty = true;
    
    copySrcIntoDstAt(axialTextureImg, textureImageAxial);
    copySrcIntoDstAt(coronalTextureImg, textureImageCoronal);
    copySrcIntoDstAt(sagittalTextureImg, textureImageSagittal);
  }
  
  /**
   * Copy the source image into the destination image.
   * 
   * @param src the source
   * @param dst the destination
   */
  private static void copySrcIntoDstAt(BufferedImage src, BufferedImage dst) {
    // Both images must be int-backed, and the destination must be at least as large as the source
    // in each direction. Rows are copied to the top-left corner, leaving the padding as it was.
    int[] srcbuf = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
    int[] dstbuf = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
    int width = src.getWidth();
    int height = src.getHeight();
    int dstoffs = 0;
    int srcoffs = 0;
    // Each source row goes to the destination's row stride. A 181 x 217 image copied into 256 x
    // 256, for example, puts row y at offset y * 256 and copies 181 ints.
    for (int y = 0; y < height; y++, dstoffs += dst.getWidth(), srcoffs += width) {
        System.arraycopy(srcbuf, srcoffs, dstbuf, dstoffs, width);
    }
  }
  
  /**
   * Update the transform
   * 
   * @param xform the transform
   */
  public void updateTransform(double[][] xform, boolean forceUpdate)
  {
    // Overlay colours depend on the image transform, so they are resynced when it changes or when
    // forced.
    boolean changed = position.updateImageTransform(xform);

    if (changed || forceUpdate) // must resync colors
    {
      Iterator<CompositeSurface> it = surfaces.iterator();

      while (it.hasNext())
      {
        CompositeSurface surface = it.next();

        // A call per matching surface collapses into one sync through the debounce.
        if (surface.getMaterial().isShowOverlayColors())
          startSyncOverlays();
      }
    }
  }
  
  public Color getDefaultBackgroundColor() { return new Color(0.5f, 0.5f, 0.5f); }
  
  public Color getBackgroundColor()
  {
    return new Color(background.getRed(), background.getGreen(), background.getBlue());
  }
  
  public Color getBackgroundColorOpposite()
  {
    // Each channel is inverted through the background, which keeps text readable against it.
    return new Color(background.getOpposite(background.getRed()),
                     background.getOpposite(background.getGreen()),
                     background.getOpposite(background.getBlue()));
  }

  public boolean isBackgroundColorDark() { return background.isDark(); }
  
  public void setBackgroundColor(Color color)
  {
    // Only the first three components are used, so any alpha is ignored.
    float[] comps = color.getColorComponents(null);
    
    background.setRed(comps[0]);
    background.setGreen(comps[1]);
    background.setBlue(comps[2]);
  }
  
  public CompositeSurface getBaseSurface() { return baseSurface; }
  
  public SurfacePosition getPosition() { return position; }
  
  public Vector<CompositeSurface> getShapes()
  {
    return surfaces;
  }

  public CompositeSurface getShape(String thatHash)
  {
    Iterator<CompositeSurface> it = surfaces.iterator();

    while (it.hasNext())
    {
      CompositeSurface shape = it.next();
      // Shapes are identified by the decimal string of their hashCode, the same form
      // String.valueOf produces for a caller.
      String thisHash = String.valueOf(shape.hashCode());

      if (thisHash.equals(thatHash))
        return shape;
    }

    return null;
  }
  
  public void removeShape(String hash)
  {
    CompositeSurface shape = getShape(hash);
    
    // An unknown hash stages nothing, but a repaint is still requested.
    if (shape != null)
      clearedShape = shape;

    updateSurface();
  }
  
  public void setRemoveAllShapes()
  {
    // Takes effect in the next frame; no repaint is requested here.
    clearAllShapes = true;
  }
  
  /**
   * Return true if there are visible shapes.
   * 
   * @return visible shapes
   */
  public boolean hasVisibleShapes()
  {
    // The base surface does not count; any visible added surface, marker or line returns true.
    Iterator<CompositeSurface> it = surfaces.iterator();
    
    while (it.hasNext())
    {
      CompositeSurface shape = it.next();
      
      if (!shape.isBaseSurface() && shape.isVisible())
      {
        return true;
      }
    }
    
    Iterator<Marker> itMarkers = allMarkers.values().iterator();
    while (itMarkers.hasNext())
    {
      Marker marker = itMarkers.next();
      
      if (marker.isVisible())
      {
        return true;
      }
    }
    
    Iterator<MarkerLine> itMarkerLines = allMarkerLines.values().iterator();
    while (itMarkerLines.hasNext())
    {
      MarkerLine marker = itMarkerLines.next();
      
      if (marker.isVisible())
      {
        return true;
      }
    }
    
    return false;
  }

  private void doSyncOverlays(CompositeSurface surface)
  {
    // protect against quick re-entry into this code
    if (syncingOverlays)
      return;

    // The flag is set before the work starts, and syncOverlaysTimer is cleared when it ends.
    syncingOverlays = true;

    if (viewer != null && !viewer.isClosing())
    {
      ScreenVolume[] overlays = viewer.getOverlayManager().getAllOverlays();

      for (int ctr = 0; ctr < overlays.length; ctr++)
      {
        if (overlays[ctr] != null)
        {
          ScreenVolume sv = overlays[ctr];
          
          // The renderer listens to each overlay so that overlayChanged can refresh colours.
          sv.addOverlayListener(this);

          SurfaceOverlay overlay = surface.getOverlay(sv);

          // An overlay seen for the first time is added to the surface before its scalars are
          // built.
          if (overlay == null)
            overlay = surface.addOverlay(overlays[ctr]);

          SurfaceScalarsBuilder scalarsBuilder = new SurfaceScalarsBuilder(viewer, position, surface,
              viewer.getBaseVolume(), overlay);
          
          // Builds per-vertex overlay values at the material's sampling distance and the default
          // step; scalarBuildFinished then applies them.
          scalarsBuilder.buildScalars(this, surface.getMaterial().getDistance(), SurfaceScalarsBuilder.getStepSizeDefault(this));
        }
      }
    }

    syncingOverlays = false;
    
    syncOverlaysTimer = null;
  }

  /**
   * An overlay has just been removed.
   * 
   * @param vol the overlay removed
   */
  public void overlayRemoved(ScreenVolume vol)
  {
    // Only surfaces that show overlay colours drop the overlay and rebuild their colours.
    Iterator<CompositeSurface> it = surfaces.iterator();
    
    while (it.hasNext())
    {
      CompositeSurface surface = it.next();

      if (surface.getMaterial().isShowOverlayColors())
      {
        surface.removeOverlay(vol);
        
        surface.updateColors(viewer);
      }
    }
    
    updateSurface();
  }

  public void overlayChanged(Object overlay, boolean overlaySelected)
  {
    // Every surface that shows overlay colours rebuilds them from current overlay settings,
    // followed by one repaint.
    Iterator<CompositeSurface> it = surfaces.iterator();
    while (it.hasNext())
    {
      CompositeSurface surface = it.next();
      if (surface.getMaterial().isShowOverlayColors())
      {
        surface.updateColors(viewer);
      }
    }

    updateSurface();
  }
  
  /**
   * An overlay has just been removed.
   * 
   * @param overlay the overlay removed
   */
  public void overlayRemoved(Object overlay)
  {
    // Other overlay types are ignored.
    if (overlay instanceof ScreenVolume)
    {
      overlayRemoved((ScreenVolume) overlay);
    }
  }

  /**
   * An overlay has just been added.
   * 
   * @param vol the overlay added
   */
  public void overlayAdded(ScreenVolume vol)
  {
    // The renderer listens to the new overlay and adds it to every surface that shows overlay
    // colours.
    vol.addOverlayListener(this);

    Iterator<CompositeSurface> it = surfaces.iterator();

    while (it.hasNext())
    {
      CompositeSurface surface = it.next();

      if (surface.getMaterial().isShowOverlayColors())
      {
        SurfaceOverlay so = surface.addOverlay(vol);

        // With timeseries overlays, the debounced full resync is used; otherwise scalars are built
        // for this overlay directly.
        if (viewer.hasOverlayTimeseries())
        {
          startSyncOverlays();
        }
        else
        {
          SurfaceScalarsBuilder scalarsBuilder = new SurfaceScalarsBuilder(viewer, position, surface,
              viewer.getBaseVolume(), so);
          
          scalarsBuilder.buildScalars(this, surface.getMaterial().getDistance(), SurfaceScalarsBuilder.getStepSizeDefault(this));
        }
      }
    }
  }
  
  public synchronized void scalarBuildFinished(final CompositeSurface surface)
  {
    // Colour updates and the repaint are moved to the Swing event thread, whichever thread
    // finished the build.
    SwingUtilities.invokeLater(new Runnable(){
      @Override
      public void run()
      {
        surface.updateColors(viewer);
        updateSurface();
      }
    });
  }
  
  public void measureSurfaceArea(CompositeSurface surface)
  {
    // The area is computed and reported through calculationFinished.
    SurfaceArea sa = new SurfaceArea(viewer, surface, position, preferences);
    sa.calculateSurfaceArea(this);
  }
  
  public void measureSurfaceVolume(CompositeSurface surface)
  {
    // The volume is computed and reported through calculationFinished.
    SurfaceVolume sv = new SurfaceVolume(viewer, surface, position, preferences);
    sv.calculateSurfaceVolume(this);
  }
  
  public void measureLine(MarkerLine ml)
  {
    // Line lengths are reported immediately, with no background calculation.
    double distance = ml.getDistance();
    
    viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: " + viewer, distance, ml.toString());
  }
  
  public void calculationFinished(final SurfaceStatistic ss)
  {
    // Results go to the results manager on the Swing event thread.
    SwingUtilities.invokeLater(new Runnable(){
      @Override
      public void run()
      {
        viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: " + viewer, ss.getResult(), ss.getLabel());
      }
    });
  }
  
  public void startAnimation()
  {
    if (!isAnimating())
    {    
      // Starting again while running is ignored; the spin itself comes from display() rotating the
      // view on each animated frame.
      animator = new FPSAnimator(canvas, DEFAULT_ANIMATION_FPS);
      animator.start();
    }
  }
  
  public boolean isAnimating() { return (animator != null); }
  
  public void stopAnimation()
  {
    if (animator != null)
    {
      // The animator is detached from the canvas before it stops, and the null field is what
      // isAnimating checks.
      animator.remove(canvas);
      animator.stop();
      animator = null;
    }
  }

  /**
   * Returns the live array, which updateActivePlanes updates in place.
   */
  protected double[] getAxialPoints() { return activePlaneVertsAxial; }

  protected double[] getCoronalPoints() { return activePlaneVertsCoronal; }

  protected double[] getSagittalPoints() { return activePlaneVertsSagittal; }
  
  public void updateObliqueCutPlane(Vector4d cutPlane, int direction)
  {
    // The surface clip uses the dialog's plane unchanged; the texture clips take either a flipped
    // copy or the plane with sign changes, according to direction.
    position.setObliqueDirection(direction);
    
    obliqueModClip[0] = cutPlane.x;
    obliqueModClip[1] = cutPlane.y;
    obliqueModClip[2] = cutPlane.z;
    obliqueModClip[3] = cutPlane.w;
    
    // axial direction
    if (direction == 0)
    {
      // Axial oblique: the sagittal slice takes the flipped plane, while the coronal and axial
      // slices take the plane as given.
      Vector4d plane = SurfaceObliquePlaneDialog.flipPlane(cutPlane);
      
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
    }
    // coronal direction
    else if (direction == 1)
    {
      // Coronal oblique: the axial slice's plane has y negated. The caller's vector is changed in
      // place.
      Vector4d plane = SurfaceObliquePlaneDialog.flipPlane(cutPlane);
      
      sagittalTextureModClipOblique[0] = plane.x;
      sagittalTextureModClipOblique[1] = plane.y;
      sagittalTextureModClipOblique[2] = plane.z;
      sagittalTextureModClipOblique[3] = plane.w;
      
      coronalTextureModClipOblique[0] = cutPlane.x;
      coronalTextureModClipOblique[1] = cutPlane.y;
      coronalTextureModClipOblique[2] = cutPlane.z;
      coronalTextureModClipOblique[3] = cutPlane.w;
      
      // invert y
      cutPlane.y *= -1.0;
      
      axialTextureModClipOblique[0] = cutPlane.x;
      axialTextureModClipOblique[1] = cutPlane.y;
      axialTextureModClipOblique[2] = cutPlane.z;
      axialTextureModClipOblique[3] = cutPlane.w;
    }
    // sagittal direction
    else if (direction == 2)
    {
      // Sagittal oblique: the axial slice takes the plane with x and y negated, and the coronal
      // slice the plane with only x negated, both made in the caller's vector.
      Vector4d plane = SurfaceObliquePlaneDialog.flipPlane(cutPlane);
      
      sagittalTextureModClipOblique[0] = plane.x;
      sagittalTextureModClipOblique[1] = plane.y;
      sagittalTextureModClipOblique[2] = plane.z;
      sagittalTextureModClipOblique[3] = plane.w;
      
      // invert x and y
      cutPlane.x *= -1.0;
      cutPlane.y *= -1.0;
      
      axialTextureModClipOblique[0] = cutPlane.x;
      axialTextureModClipOblique[1] = cutPlane.y;
      axialTextureModClipOblique[2] = cutPlane.z;
      axialTextureModClipOblique[3] = cutPlane.w;
      
      // invert y again
      cutPlane.y *= -1.0;
      
      coronalTextureModClipOblique[0] = cutPlane.x;
      coronalTextureModClipOblique[1] = cutPlane.y;
      coronalTextureModClipOblique[2] = cutPlane.z;
      coronalTextureModClipOblique[3] = cutPlane.w;
    }
    
    // The slice textures are refreshed without forcing, through the viewer.
    viewer.updateSurfaceTextures(false);
  }
  
  public boolean isObliqueAxial()
  {
    // True only when the oblique cut plane is in use and its direction is 0; the coronal and
    // sagittal checks use 1 and 2.
    return preferences.isUsingObliqueCutPlane() &&
        position.getObliqueDirection() == 0;
  }
  
  public boolean isObliqueCoronal()
  {
    return preferences.isUsingObliqueCutPlane() &&
        position.getObliqueDirection() == 1;
  }
  
  public boolean isObliqueSagittal()
  {
    return preferences.isUsingObliqueCutPlane() &&
        position.getObliqueDirection() == 2;
  }
  
  public void showObliquePlaneDialog(boolean show)
  {
    // Showing the dialog picks its direction from the first enabled cut plane, in the order axial,
    // coronal, sagittal. With no cut plane enabled, the axial cut is switched on and used.
    if (show)
    {
      if (obliquePlaneDialog == null)
      {
        obliquePlaneDialog = new SurfaceObliquePlaneDialog(this);
      }
      
      obliquePlaneDialog.setVisible(true);
      
      if (preferences.isUsingCutPlane())
      {
        if (preferences.isUsingAxialCutPlane())
        {
          position.setObliqueDirection(0);
          
          obliquePlaneDialog.updateToAxial();
        }
        else if (preferences.isUsingCoronalCutPlane())
        {
          position.setObliqueDirection(1);
          
          obliquePlaneDialog.updateToCoronal();
        }
        else if (preferences.isUsingSagittalCutPlane())
        {
          position.setObliqueDirection(2);
          
          obliquePlaneDialog.updateToSagittal();
        }
      }
      else
      {
        preferences.setAxialCutPlane(1);
        
        position.setObliqueDirection(0);
        
        obliquePlaneDialog.updateToAxial();
      }
      
      obliquePlaneDialog.updateTransform();
    }
    else
    {
      if (obliquePlaneDialog != null)
        obliquePlaneDialog.setVisible(false);
      
      // -1 means no oblique direction.
      position.setObliqueDirection(-1);
    }
    
    // The preference is set after the dialog so that the update below sees the new state.
    preferences.setUsingObliqueCutPlane(show);
    
    updateObliqueCutPlaneDialog();
    
    viewer.updateActivePlanes(true);
    viewer.updateSurfaceTextures(true);
    viewer.updateSurface();
  }
  
  public void updateObliqueCutPlaneDialog()
  {
    if (obliquePlaneDialog != null)
    {
      // When the dialog reports that its direction options changed, the direction is chosen again
      // from the enabled cut planes; with none enabled, the dialog is hidden.
      boolean needsChange = obliquePlaneDialog.updateCutPlaneDirectionOptions();
      
      if (needsChange)
      {
        if (preferences.isUsingCutPlane())
        {
          if (preferences.isUsingAxialCutPlane())
          {
            position.setObliqueDirection(0);
            
            obliquePlaneDialog.updateToAxial();
          }
          else if (preferences.isUsingCoronalCutPlane())
          {
            position.setObliqueDirection(1);
            
            obliquePlaneDialog.updateToCoronal();
          }
          else if (preferences.isUsingSagittalCutPlane())
          {
            position.setObliqueDirection(2);
            
            obliquePlaneDialog.updateToSagittal();
          }
        }
        else
        {
          showObliquePlaneDialog(false);
        }
      }
    }
  }
  
  /**
   * Pick a shape.
   * 
   * @param selectedShape the shape
   */
  public void pick(PickableSurface selectedShape)
  {
    // Runs only when position reports a new pick and clears that flag at the end, so a repeated
    // call for the same pick does nothing.
    if (position.isPickDirty())
    {
      boolean validSurface = false;
      Vector3d p3p1Vec = new Vector3d();
      Vector3d p3p2Vec = new Vector3d();
      Vector3d crossVec = new Vector3d();

      // validSurface is true without cut planes. With cut planes, it is true as soon as one
      // enabled plane, checked in the order axial, coronal, sagittal, does not clip the picked
      // point.
      if (!validSurface)
      {
        if (preferences.isUsingCutPlane())
        {
          if (preferences.isUsingAxialCutPlane())
          {
            boolean isClipped = false;
            
            Point3d axialP1 = new Point3d();
            Point3d axialP2 = new Point3d();
            Point3d axialP3 = new Point3d();

            axialP1.set(activePlaneVertsAxial[0], activePlaneVertsAxial[1], activePlaneVertsAxial[2]);
            axialP2.set(activePlaneVertsAxial[3], activePlaneVertsAxial[4], activePlaneVertsAxial[5]);
            axialP3.set(activePlaneVertsAxial[6], activePlaneVertsAxial[7], activePlaneVertsAxial[8]);

            // The plane normal is the normalized cross product of P3 - P1 and P3 - P2, using the
            // quad's first three corners.
            p3p1Vec.set(axialP3.x - axialP1.x, axialP3.y - axialP1.y, axialP3.z - axialP1.z);
            p3p2Vec.set(axialP3.x - axialP2.x, axialP3.y - axialP2.y, axialP3.z - axialP2.z);
            crossVec.cross(p3p1Vec, p3p2Vec);
            crossVec.normalize();

            if (selectedShape == baseSurface)
            {
              // The vector object is reused for the offset from the plane to the picked point.
              Vector3d pointToPlane = p3p1Vec;
              Point3d surfacePoint = selectedShape.getPickedSurfaceCoordinate();

              pointToPlane.set(surfacePoint.x - axialP1.x, surfacePoint.y - axialP1.y, surfacePoint.z - axialP1.z);

              // The point counts as clipped on the removed side within a tolerance of the mean
              // voxel size. With averageSize 1 and the up bit set, a signed distance of 0.5 is
              // clipped and 3 is not. Only the base surface can be clipped.
              if ((position.getLastPickedOctant() & 4) != 0) // UP TRUE - negative
              {
                isClipped = (pointToPlane.dot(crossVec) < averageSize);
              }
              else // UP FALSE - positive
              {
                isClipped = (pointToPlane.dot(crossVec) > -averageSize);
              }
            }

            if (!isClipped)
            {
              validSurface  = true;
            }
          }
          
          if (!validSurface && preferences.isUsingCoronalCutPlane())
          {
            boolean isClipped = false;

            Point3d coronalP1 = new Point3d();
            Point3d coronalP2 = new Point3d();
            Point3d coronalP3 = new Point3d();

            coronalP1.set(activePlaneVertsCoronal[0], activePlaneVertsCoronal[1], activePlaneVertsCoronal[2]);
            coronalP2.set(activePlaneVertsCoronal[3], activePlaneVertsCoronal[4], activePlaneVertsCoronal[5]);
            coronalP3.set(activePlaneVertsCoronal[6], activePlaneVertsCoronal[7], activePlaneVertsCoronal[8]);

            p3p1Vec.set(coronalP3.x - coronalP1.x, coronalP3.y - coronalP1.y, coronalP3.z - coronalP1.z);
            p3p2Vec.set(coronalP3.x - coronalP2.x, coronalP3.y - coronalP2.y, coronalP3.z - coronalP2.z);
            crossVec.cross(p3p1Vec, p3p2Vec);
            crossVec.normalize();

            if (selectedShape == baseSurface)
            {
              Vector3d pointToPlane = p3p1Vec;
              Point3d surfacePoint = selectedShape.getPickedSurfaceCoordinate();

              pointToPlane.set(surfacePoint.x - coronalP1.x, surfacePoint.y - coronalP1.y, surfacePoint.z - coronalP1.z);

              if ((position.getLastPickedOctant() & 2) != 0) // ANT TRUE - negative
              {
                isClipped = (pointToPlane.dot(crossVec) < averageSize);
              }
              else // ANT FALSE - positive
              {
                isClipped = (pointToPlane.dot(crossVec) > -averageSize);
              }
            }

            if (!isClipped)
            {
              validSurface  = true;
            }
          }
          
          if (!validSurface && preferences.isUsingSagittalCutPlane())
          {
            boolean isClipped = false;

            Point3d sagittalP1 = new Point3d();
            Point3d sagittalP2 = new Point3d();
            Point3d sagittalP3 = new Point3d();

            sagittalP1.set(activePlaneVertsSagittal[0], activePlaneVertsSagittal[1], activePlaneVertsSagittal[2]);
            sagittalP2.set(activePlaneVertsSagittal[3], activePlaneVertsSagittal[4], activePlaneVertsSagittal[5]);
            sagittalP3.set(activePlaneVertsSagittal[6], activePlaneVertsSagittal[7], activePlaneVertsSagittal[8]);

            p3p1Vec.set(sagittalP3.x - sagittalP1.x, sagittalP3.y - sagittalP1.y, sagittalP3.z - sagittalP1.z);
            p3p2Vec.set(sagittalP3.x - sagittalP2.x, sagittalP3.y - sagittalP2.y, sagittalP3.z - sagittalP2.z);
            crossVec.cross(p3p1Vec, p3p2Vec);
            crossVec.normalize();
            
            if (selectedShape == baseSurface)
            {
              Vector3d pointToPlane = p3p1Vec;
              Point3d surfacePoint = selectedShape.getPickedSurfaceCoordinate();

              pointToPlane.set(surfacePoint.x - sagittalP1.x, surfacePoint.y - sagittalP1.y, surfacePoint.z - sagittalP1.z);

              if ((position.getLastPickedOctant() & 1) != 0) // RIGHT TRUE - negative
              {
                isClipped = (pointToPlane.dot(crossVec) < averageSize);
              }
              else // RIGHT FALSE - positive
              {
                isClipped = (pointToPlane.dot(crossVec) > -averageSize);
              }
            }

            if (!isClipped)
            {
              validSurface  = true;
            }
          }
        }
        else
        {
          validSurface  = true;
        }
      }
      
      // Three cases: move a grabbed marker, act in marker mode, or navigate.
      if (grabbedMarker != null)
      {
        if (selectedShape instanceof CompositeSurface)
        {
          grabbedMarker.setSurfaceShape(selectedShape);
          updateMarker(grabbedMarker, grabbedMarker.getPoint(),
          position.convertCoordinateToPoint(selectedShape.getPickedImageCoordinate()), true, true);
        }
      }
      else if (frame.isMarkerMode())
      {
        // A double-click in marker mode grabs a picked marker or places a new one, synced to the
        // slice viewer, on the picked shape.
        if (mouseDoubleClicked)
        {
          if (selectedShape instanceof Marker)
          {
            grabbedMarker = (Marker) selectedShape;
          }
          else
          {
            Marker marker = addMarker(selectedShape.getPickedImageCoordinate(), viewer.getMangoExecutive().getToolBox().getROIColor(), null, validSurface);
            marker.setFromSurface(validSurface);
            marker.setSurfaceShape(selectedShape);
            addROIPointInSliceViewer(marker);
          }

          mouseDoubleClicked = false;
        }
      }
      else
      {
        boolean pickedOctantChanged = false;

        // A double-click outside marker mode (and without Alt) moves the viewer's current position
        // to the picked voxel.
        if (mouseDoubleClicked)
        {
          if (!zoomMode && !pickedOctantChanged)
          {
            Coordinate current = selectedShape.getPickedImageCoordinate();

            viewer.setCurrentIndex(current);
          }

          mouseDoubleClicked = false;
        }
        else
        {
          // Hovering shows the picked coordinate and any atlas labels in the tool box.
          Coordinate imageOrigin = viewer.getOrigin();
          Coordinate current = selectedShape.getPickedImageCoordinate();
          
          // When the tool box is not showing coordinate type 0 and an origin exists, index
          // coordinates become distances from the origin, with y and z flipped. Origin (90, 126,
          // 72) and voxel (100, 100, 80) with unit sizes give (10, 26, -8).
          if (imageOrigin != null && viewer.getMangoExecutive().getToolBox().getCoordinateType() != 0)
          {
            current.setValues((current.xInt - imageOrigin.xInt) * xSize,
                (imageOrigin.yInt - current.yInt) * ySize,
                (imageOrigin.zInt - current.zInt) * zSize);
          }
          
          String[] currentLabels = null;
          
          if (viewer.getMangoExecutive().getToolBox().getCurrentAtlas() != null)
          {
            currentLabels = viewer.getMangoExecutive().getToolBox().getCurrentAtlas().getLabel(current.xDbl, current.yDbl, current.zDbl);
          }
          else
          {
            currentLabels = null;
          }
          
          viewer.getMangoExecutive().getToolBox().formatAtlasLabels(currentLabels);
          viewer.getMangoExecutive().getToolBox().formatLabels(current.xDbl, current.yDbl, current.zDbl);
        }
      }      

      position.setPickDirty(false);
      
      updateSurface();
    }
  }
  
  /**
   * Update the cursor.
   */
  public void updateCursor()
  {
    // The empty cursor hides the pointer while a marker is dragged.
    if (grabbedMarker != null)
      canvas.setCursor(ScreenSlice.CUSTOM_CURSOR_EMPTY);
    else
      canvas.setCursor(ScreenSlice.CUSTOM_CURSOR);
  }
  
  /**
   * Add a marker at the specified POI.
   * 
   * @param poi
   *          the POI.
   * @return the marker
   */
  public Marker addMarker(POI poi)
  {
    // Markers for POIs take the POI's colour and are synced to it, and are never marked as coming
    // from the surface.
    return addMarker(new Coordinate(poi.getX(), poi.getY(), poi.getZ()),
        poi.getColor(), poi, false);
  }

  public Marker addMarker(Coordinate coor, int color, POI syncObj, boolean setFromSurface)
  {
    return addMarker(position.convertCoordinateToPoint(coor), color, syncObj, setFromSurface);
  }
  
  public Marker addMarker(Point3d point, int colorIndex, POI syncObj, boolean setFromSurface)
  {
    // colorIndex must be a valid index into roiColors.
    Color color = ScreenSlice.roiColors[colorIndex];
    
    Coordinate coor = position.convertPointToCoordinate(point);
    
    boolean isWorld = viewer.getMangoExecutive().getToolBox().isWorldMode();
    if (isWorld)
      viewer.convertIndexToWorldCoordinate(coor);
    
    // The new marker takes the current counter as its number.
    Marker marker = new Marker(this, point, pointCounter, color);
    marker.setFromSurface(setFromSurface);
    marker.setSyncObject(syncObj);

    // The marker is stored and the counter moves on only when that number is free; the marker is
    // returned either way.
    if (!allMarkers.containsKey(pointCounter))
    {
      allMarkers.put(pointCounter, marker);
      pointCounter++;
    }

    return marker;
  }
  
  public void addROIPointInSliceViewer(Marker marker)
  {
    // Only points inside the volume get a slice-viewer POI, which is then linked to the marker.
    Coordinate current = position.convertPointToCoordinate(marker.getPoint(), true);
    if (viewer.containsIndex(current))
    {
      POI poi = viewer.addPointFromSurface(current, getColorIndex(marker.getColor()));
      marker.setSyncObject(poi);
      viewer.updateViewer();
    }
  }
  
  public int getColorIndex(Color col)
  {
    // Returns -1 when the colour is not in roiColors.
    for (int ctr = 0; ctr < ScreenSlice.roiColors.length; ctr++)
    {
      if (ScreenSlice.roiColors[ctr].equals(col))
        return ctr;
    }

    return -1;
  }
  
  /**
   * Get all the markers.
   * 
   * @return all the markers
   */
  public Collection<Marker> getMarkers()
  {
    // Returns the map's live view, in number order.
    return allMarkers.values();
  }
  
  /**
   * Get all the marker lines.
   * 
   * @return all the marker lines.
   */
  public Collection<MarkerLine> getMarkerLines()
  {
    return allMarkerLines.values();
  }
  
  public String getPointString(Point3d point)
  {
    // World coordinates are shown when the tool box is in world mode.
    Coordinate coor = position.convertPointToCoordinate(point);
    
    if (viewer.getToolBox().isWorldMode())
      viewer.convertIndexToWorldCoordinate(coor);
    
    return "(" + FORMATTER.format(coor.xDbl) + ", " + FORMATTER.format(coor.yDbl) + ", " + FORMATTER.format(coor.zDbl) + ")";
  }
  
  /**
   * Get the Marker with the delegate key.
   * 
   * @param key  the key
   * @return the marker for the key
   */
  public Marker getMarker(int key)
  {
    return allMarkers.get(key);
  }

  /**
   * Get the MarkerLine with the delegate key.
   * 
   * @param key
   *           the key
   * @return the marker line for the key
   */
  public MarkerLine getMarkerLine(int key)
  {
    return allMarkerLines.get(key);
  }
  
  /**
   * Remove the marker with the specified number.
   * 
   * @param num the marker number
   * @param fromSliceViewer  Whether this is happening from the slice viewer.
   */
  public void removeMarker(int num, boolean fromSliceViewer)
  {
    // A marker number that is not in the map fails at the first use below.
    Marker marker = allMarkers.get(num);
    
    if (fromSliceViewer && marker.getSyncObject() != null)
    {
      viewer.removePointFromSurface(marker.getSyncObject());
      viewer.updateViewer();
    }
    
    // Lines through the marker's point are removed with fromSliceViewer set to true, so their
    // synced LOIs leave the slice viewer whatever the argument was.
    Point3d point = marker.getPoint();
    Vector<MarkerLine> linesToRemove = new Vector<MarkerLine>();
    Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
    
    while (markerIt.hasNext()) 
    {
      MarkerLine ml = markerIt.next();
      if (ml.containsPoint(point) != -1)
      {
        linesToRemove.add(ml);
      }
    }

    markerIt = linesToRemove.iterator();
    while (markerIt.hasNext())
    {
      MarkerLine ml = markerIt.next();
      removeMarkerLine(ml.getNumber(), true);
    }

    allMarkers.remove(num);
  }
  
  /**
   * Remove all the markers.
   */
  public void removeAllMarkers()
  {
    // Each synced POI is deleted from the slice viewer before the map is cleared and numbering
    // starts again at 1.
    Collection<Marker> markers = getMarkers();
    Iterator<Marker> it = markers.iterator();
    
    while (it.hasNext())
    {
      Marker marker = it.next();
      
      if (marker.getSyncObject() != null)
      {
        viewer.removePointFromSurface(marker.getSyncObject());
        viewer.updateViewer();
      }
    }
    
    pointCounter = 1;
    allMarkers.clear();
  }

  /**
   * Remove all the MarkerLines.
   */
  public void removeAllMarkerLines()
  {
    // Same steps as removeAllMarkers, for lines and their LOIs.
    Collection<MarkerLine> markers = getMarkerLines();
    Iterator<MarkerLine> it = markers.iterator();
    
    while (it.hasNext())
    {
      MarkerLine marker = it.next();
      
      if (marker.getSyncObject() != null)
      {
        viewer.removeLineFromSurface(marker.getSyncObject());
        viewer.updateViewer();
      }
    }
    
    lineCounter = 1;
    allMarkerLines.clear();
  }

  /**
   * Find the marker at the point.
   * 
   * @param point
   *          the 3D point to find.
   * @return null or the marker at the point.
   */
  public Marker findMarker(Point3d point)
  {
    Iterator<Marker> markerIt = allMarkers.values().iterator();
    while (markerIt.hasNext()) 
    {
      Marker marker = markerIt.next();
      // Point matching allows a difference of up to 1e-6 in each coordinate.
      if (point.epsilonEquals(marker.getPoint(), 1E-6))
      {
        return marker;
      }
    }
    
    return null;
  }
  
  /**
   * Returns true if any line, of any kind, contains the segment between the two points.
   */
  public boolean hasLine(Point3d start, Point3d end)
  {
    Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
    while (markerIt.hasNext()) 
    {
      MarkerLine line = markerIt.next();
      if (line.containsLine(start, end))
      {
        return true;
      }
    }
    
    return false;
  }
  
  public boolean hasSurfaceLine(Point3d start, Point3d end)
  {
    Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
    while (markerIt.hasNext()) 
    {
      MarkerLine line = markerIt.next();
      // Matches surface lines in either direction.
      if (line.isSurfaceLine() && (
            (line.getStartPoint().equals(start) && line.getEndPoint().equals(end)) ||
            (line.getStartPoint().equals(end) && line.getEndPoint().equals(start)) ))
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Add a MarkerLine for the LOIShape.
   * 
   * @param loi
   *          the LOIShape
   */
  public void addMarkerLine(LOIShape loi)
  {
    // The LOI's 2-D points are placed on its slice in the scene, and the line is synced to the
    // LOI.
    addMarkerLine(createPointsForMarkerLine(loi, loi.getSliceNum(), loi.getSliceDirection()), loi.getColor(), loi);
    updateSurface();
  }

  public MarkerLine addMarkerLine(Point3d[] points, int colorIndex, LOIShape syncObj)
  {
    Color color = ScreenSlice.roiColors[colorIndex];
    MarkerLine ml = new MarkerLine(this, points, lineCounter, color);
    ml.setSyncObject(syncObj);
    
    // The line is stored and the counter moves on only when no equal line is already in the map;
    // the line is returned either way.
    if (!allMarkerLines.containsValue(ml))
    {
      allMarkerLines.put(lineCounter, ml);
      lineCounter++;
    }
    
    return ml;
  }
  
  /**
   * Create points for the marker line.
   * 
   * @param shape the LOIShape
   * @param slice the slice number
   * @param direction the direction
   * @return an array of Point3d describing the marker line
   */
  private Point3d[] createPointsForMarkerLine(LOIShape shape, int slice, int direction)
  {
    // Builds segment pairs for GL_LINES. An open shape of 3 points gives (3 - 1) * 2 = 4 entries:
    // p0, p1, p1, p2. A closed one gives 6 entries: p0, p1, p1, p2, p2, p0. The shape needs at
    // least two points.
    boolean isClosed = shape.isClosed();
    
    Vector<Point> points = shape.getPointsCopy();
    
    int numPoints = (points.size() - (isClosed ? 0 : 1)) * 2;
    
    Point3d[] points3d = new Point3d[numPoints];
    
    Iterator<Point> it = points.iterator();
    
    int ctr3d = 0;
    Point point = it.next();
    Point3d startPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
    
    point = it.next();
    Point3d previousPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
    
    while (it.hasNext())
    {
      point = it.next();
      
      // The previous point is repeated to start the next segment.
      points3d[ctr3d++] = previousPoint;
      
      previousPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
    }
    
    // A closed shape adds a final segment back to the start point.
    if (isClosed)
    {
      points3d[ctr3d++] = previousPoint;
      points3d[ctr3d] = startPoint;
    }
    
    return points3d;
  }
  
  /** Note: the loi point passed in is swapped.
   * 
   * @param point 
   * 
   * @param slice
   * 
   * @param direction
   * 
   * @return the correct 3D point
   */
  private Point3d createPointForMarkerLine(Point point, int slice, int direction)
  {
    // Direction 0 puts the slice on z, 1 on y, and 2 or any other value on x; the 2-D point fills
    // the other two axes in order.
    if (direction == 0)
      return position.convertCoordinateToPoint(new Coordinate(point.x, point.y, slice));
    else if (direction == 1)
      return position.convertCoordinateToPoint(new Coordinate(point.x, slice, point.y));
    else
      return position.convertCoordinateToPoint(new Coordinate(slice, point.x, point.y));
  }
  
  /**
   * Add a marker line in the slice viewer view.
   * 
   * @param ml the MarkerLine
   */
  public void addROILineInSliceViewer(MarkerLine ml)
  {
    Point3d[] points = ml.getPoints();
    boolean contains = true;
    int ctr = 0;
    
    // Stops at the first point outside the volume; only lines lying entirely inside are synced.
    while (contains && ctr < points.length)
    {
      Coordinate current = position.convertPointToCoordinate(points[ctr]);
      contains &= viewer.containsIndex(current);
      ctr++;
    }
    
    if (contains)
    {
      // The plane is taken from the first two points only.
      Coordinate start = position.convertPointToCoordinate(points[0]);
      Coordinate end = position.convertPointToCoordinate(points[1]);

      int slicePlane = findLinePlane(start, end);
      if (slicePlane != -1)
      {
        ml.setSyncObject(viewer.addLineFromSurface(start, end, getColorIndex(ml.getColor()), slicePlane));
        viewer.updateViewer();
      }

      viewer.updateViewer();
    }
  }
  
  /**
   * Find the plane that the line resides in.
   * 
   * @param start the start of the line
   * @param end the end of the line
   * @return the line plane
   */
  public int findLinePlane(Coordinate start, Coordinate end)
  {
    // Same x gives plane 2, same y plane 1 and same z plane 0, matching the slice-direction
    // numbers used by createPointForMarkerLine. Equal x wins when several coordinates match.
    if (start.xInt == end.xInt)
    {
      return 2;
    }
    else if (start.yInt == end.yInt)
    {
      return 1;
    }
    else if (start.zInt == end.zInt)
    {
      return 0;
    }
    else
    {
      return -1; // the line is not in one of the three planes
    }
  }

  /**
   * Draw the surface line.
   * 
   * @param start the start marker
   * @param end the end marker
   * @param third the third marker
   */
  public void drawSurfaceLine(Marker start, Marker end, Marker third)
  {
    // -1 means add a new line instead of replacing one.
    redrawSurfaceLine(start, end, third, -1);
  }
  
  /**
   * Redraw the surface line.
   * 
   * @param start the start marker
   * @param end the end marker
   * @param third the third marker
   * @param replacingLine the line to replace
   */
  public void redrawSurfaceLine(Marker start, Marker end, Marker third, int replacingLine)
  {
    if (start != null && end != null)
    {
      int color = getColorIndex(start.getColor());
      CompositeSurface surface = null;
      
      PickableSurface sss = start.getSurfaceShape();
      PickableSurface sse = end.getSurfaceShape();
      
      // Both markers must lie on the same shape; markers with no shape count as lying on the base
      // surface.
      if (sss == sse)
      {
        if (sss == null)
        {
          surface = getBaseSurface();
        }
        else
        {
          surface = (CompositeSurface) sss;
        }
        
        Point3d thirdPoint = null;
        
        if (third != null)
          thirdPoint = third.getPoint();

        // An optional third point is passed to SurfaceUtils.findSurfaceLine; when no path is
        // found, nothing changes.
        Point3d[] surfaceLinePointsArray = SurfaceUtils.findSurfaceLine(this, surface, start.getPoint(), end.getPoint(), thirdPoint);
        if (surfaceLinePointsArray != null)
        {
          MarkerLine ml = null;

          if (replacingLine != -1)
          {
            ml = replaceMarkerLine(replacingLine, color, surfaceLinePointsArray, null);
          }
          else
          {
            ml = addMarkerLine(surfaceLinePointsArray, color, null);
          }

          // find the middle marker point
          Point3d[] points = ml.getPoints();
          // The middle point of the new line becomes its cut-plane marker. With 9 points, for
          // example, that is index 4.
          Marker cutPlanePoint = new Marker(this, points[points.length / 2],
              ScreenSlice.roiColors[color]);
          
          ml.setCutPlanePoint(cutPlanePoint);
          cutPlanePoint.setSurfaceLine(ml);
        }
      }
      else
      {
        showErrorDialog("Points are not on the same surface! ", "Surface Line Error");
      }
    }
  }
  
  /**
   * Replace the marker line.
   * 
   * @param oldNum the old line number
   * @param colorIndex the color index
   * @param points
   *          the points
   * @param syncObj the LOIShape synched to this marker line
   * @return the new marker line
   */
  public MarkerLine replaceMarkerLine(int oldNum, int colorIndex, Point3d[] points, LOIShape syncObj)
  {
    // The new line keeps the old number, so the draw order and the keys stay the same.
    removeMarkerLine(oldNum, false);
    Color color = ScreenSlice.roiColors[colorIndex];

    MarkerLine ml = new MarkerLine(this, points, oldNum, color);
    ml.setSyncObject(syncObj);

    if (!allMarkerLines.containsValue(ml))
      allMarkerLines.put(oldNum, ml);

    return ml;
  }
  
  /**
   * Remove the MarkerLine with the delegate key..
   * 
   * @param num the MarkerLine number
   * @param fromSliceViewer  Whether this is happening from the slice viewer.
   */
  public void removeMarkerLine(int num, boolean fromSliceViewer)
  {
    // A line number that is not in the map fails at the first use below.
    MarkerLine marker = allMarkerLines.get(num);
    
    if (fromSliceViewer && marker.getSyncObject() != null)
    {
      viewer.removeLineFromSurface(marker.getSyncObject());
      viewer.updateViewer();
    }
    
    allMarkerLines.remove(num);
  }
  
  public void showErrorDialog(String message, String title)
  {
    viewer.getMangoExecutive().showErrorDialog(message, title);
  }
  
  /**
   * Update the specified ROILine in the 2D view.
   * 
   * @param pointOld the old point
   * @param pointNew the new point
   * @param line
   *          the MarkerLine.
   * @param updateViewer update viewer
   */
  public void updateROILineInSliceViewerPoint(Point3d pointOld, Point3d pointNew, MarkerLine line, boolean updateViewer)
  {
    // isSyncingShapes is always true here, so the synced LOI is always edited.
    if (isSyncingShapes())
    {
      Coordinate coorOld = position.convertPointToCoordinate(pointOld);
      Coordinate coorNew = position.convertPointToCoordinate(pointNew);
      
      LOIShape syncShape = line.getSyncObject();
      
      if (syncShape != null)
      {
        // Each slice direction maps the 3-D point to the LOI's 2-D axes: (x, y) for 0, (x, z) for
        // 1, (y, z) otherwise. The point found at the old position is moved to the new one.
        if (syncShape.getSliceDirection() == 0)
        {
          Point editingPoint = syncShape.editLineAt(new Point(coorOld.xInt, coorOld.yInt));
          if (editingPoint != null)
          {
            editingPoint.x = coorNew.xInt;
            editingPoint.y = coorNew.yInt;
          }
        }
        else if (syncShape.getSliceDirection() == 1)
        {
          Point editingPoint = syncShape.editLineAt(new Point(coorOld.xInt, coorOld.zInt));
          if (editingPoint != null)
          {
            editingPoint.x = coorNew.xInt;
            editingPoint.y = coorNew.zInt;
          }
        }
        else
        {
          Point editingPoint = syncShape.editLineAt(new Point(coorOld.yInt, coorOld.zInt));
          if (editingPoint != null)
          {
            editingPoint.x = coorNew.yInt;
            editingPoint.y = coorNew.zInt;
          }
        }
      }
      
      // A line that no longer lies in its LOI's slice loses the link, and the LOI is removed from
      // the slice viewer.
      if (!allPointsInSlicePlane(line))
      {
        line.setSyncObject(null);
        
        viewer.removeLineFromSurface(syncShape);
      }
    }
    
    if (updateViewer)
      getViewer().updateViewer();
  }
  
  /**
   * Update the specified ROILine in the 2D view.
   * 
   * @param startPoint the first point
   * @param currentLoc the current location
   * @param line
   *          the MarkerLine.
   */
  public void updateROILineInSliceViewer(Point3d startPoint, Point3d currentLoc, MarkerLine line)
  {
    if (isSyncingShapes())
    {
      // The segment is added to the synced LOI only while the whole line stays in the LOI's slice;
      // otherwise the link is dropped and the LOI removed.
      if (allPointsInSlicePlane(line))
      {
        
        GeneralPath path = new GeneralPath();
        Coordinate start = position.convertPointToCoordinate(startPoint);
        Coordinate end = position.convertPointToCoordinate(currentLoc);
        
        LOIShape syncShape = line.getSyncObject();

        // The new segment is built in the LOI's 2-D axes and connected at the start point, with
        // the slice number taken from the start coordinate's off-plane axis.
        if (syncShape.getSliceDirection() == 0)
        {
          path.moveTo(start.xInt, start.yInt);
          path.lineTo(end.xInt, end.yInt);
  
          syncShape.connect(new LOIShape(path.getPathIterator(null), start.zInt,
              syncShape.getColor(), null), new Point(start.xInt, start.yInt));
        }
        else if (syncShape.getSliceDirection() == 1)
        {
          path.moveTo(start.xInt, start.zInt);
          path.lineTo(end.xInt, end.zInt);
  
          syncShape.connect(new LOIShape(path.getPathIterator(null), start.yInt,
              syncShape.getColor(), null), new Point(start.xInt, start.zInt));
        }
        else
        {
          path.moveTo(start.yInt, start.zInt);
          path.lineTo(end.yInt, end.zInt);
          
          syncShape.connect(new LOIShape(path.getPathIterator(null), start.xInt,
              syncShape.getColor(), null), new Point(start.yInt, start.zInt));
        }
      }
      else
      {
        LOIShape syncShape = line.getSyncObject();
        line.setSyncObject(null);
        
        viewer.removeLineFromSurface(syncShape);
      }
    }

    getViewer().updateViewer();
  }
  
  /**
   * Indicates if all the points are in the plane specified in the linked object
   * 
   * @param ml
   *          the MarkerLine
   * @return true if all the points are in the specified plane
   */
  public boolean allPointsInSlicePlane(MarkerLine ml)
  {
    LOIShape syncObj = ml.getSyncObject();
    
    // A line without a synced LOI returns false.
    if (syncObj != null)
    {
      int dir = syncObj.getSliceDirection();
      int slice = syncObj.getSliceNum();

      Point3d[] points = ml.getPoints();
      for (int ctr = 0; ctr < points.length; ctr++)
      {
        Coordinate coor = position.convertPointToCoordinate(points[ctr]);
        if (dir == 0)
        {
          if (coor.zInt != slice)
            return false;
        }
        else if (dir == 1)
        {
          if (coor.yInt != slice)
            return false;
        }
        else
        {
          if (coor.xInt != slice)
            return false;
        }
      }
      
      return true;
    }
    
    return false;
  }
  
  public SurfaceInfoDialog getSurfaceInfo()
  {
    return surfaceInfo;
  }
  
  public void setSurfaceInfo(SurfaceInfoDialog surfaceInfo) 
  {
    this.surfaceInfo = surfaceInfo;
  }

  public boolean isSticky()
  {
    // Delegates to the frame, so it needs makeFrame to have run.
    return frame.isSticky();
  }

  /**
   * Return the ShapeData.
   * 
   * @return the ShapeData
   */
  public Shape[] getShapeData()
  {
    Vector<ShapeData> shapeDataVec = new Vector<ShapeData>();
    
    Iterator<Marker> itMarkers = allMarkers.values().iterator();
    while (itMarkers.hasNext())
    {
      Marker marker = itMarkers.next();
      // Markers are exported first, then lines. A marker placed on the base surface is named
      // "BASESURFACE" so that loadShapeData can find the base again.
      ShapeData sd = new ShapeData(new Point3d[] { marker.getPoint() }, marker.getColorArray());
      if (marker.isFromSurface())
      {
        PickableSurface ps = marker.getSurfaceShape();
        
        if (ps != null)
        {
          sd.setOnSurface(true);
          if (ps.isBaseSurface())
            sd.setSurfaceName("BASESURFACE");
          else
            sd.setSurfaceName(ps.getName());
        }
      }
      shapeDataVec.add(sd);
    }
    
    Iterator<MarkerLine> itMarkerLines = allMarkerLines.values().iterator();
    while (itMarkerLines.hasNext())
    {
      MarkerLine marker = itMarkerLines.next();
      ShapeData sd = new ShapeData(marker.getPoints(), marker.getColorArray());
      sd.setOnSurface(marker.isSurfaceLine());
      shapeDataVec.add(sd);
    }

    // Returns null, not an empty array, when there are no markers or lines.
    ShapeData[] shapeData = null;
    if (shapeDataVec.size() > 0)
      shapeData = shapeDataVec.toArray(new ShapeData[shapeDataVec.size()]);
    
    return shapeData;
  }
  
  /** 
   * Set the surface from the file.
   * 
   * @param surfaces the surface list
   * @param shapes  the shape data
   */
  public void setSurfaceFromFile(Surface[] surfaces, Vector<Shape> shapes)
  {
    if (surfaces != null)
    {
      // Loading replaces the scene: added shapes are cleared in the next frame, and the first
      // surface becomes the base with overlay colours on and its own threshold.
      setRemoveAllShapes();
      
      CompositeSurface cs = makeCompositeSurface(surfaces[0]);
      
      if (cs != null)
      {
        cs.setBaseSurface(true);
        cs.getMaterial().setShowOverlayColors(true);
        cutPlaneThreshold = cs.getThreshold();
        
        // Shapes are set before finishedBuild so that the frames it triggers load them once the
        // extra surfaces are in.
        loadingShapeData = shapes;
        
        finishedBuild(cs);
        
        // Extra surfaces are queued for display(), which adds one per frame through loadNext.
        if (surfaces.length > 1)
        {
          surfacesToLoad = new Vector<CompositeSurface>();
          
          for (int ctr = 1; ctr < surfaces.length; ctr++)
            surfacesToLoad.add(makeCompositeSurface(surfaces[ctr]));
        }
      }
    }
  }
  
  /** 
   * Add the surface from the file.
   * 
   * @param surfaces the surface list
   * @param shapes  the shape data
   */
  public void addSurfaceFromFile(Surface[] surfaces, Vector<Shape> shapes)
  {
    if (surfaces != null)
    {
      // Every surface is queued as an added shape; the current base stays as it is.
      loadingShapeData = shapes;
      surfacesToLoad = new Vector<CompositeSurface>();
      
      for (int ctr = 0; ctr < surfaces.length; ctr++)
        surfacesToLoad.add(makeCompositeSurface(surfaces[ctr]));
    }
  }
  
  /**
   * Convert the Surface into a CompositeSurface.
   * 
   * @param surface the surface
   * @return the CompositeSurface
   */
  private CompositeSurface makeCompositeSurface(Surface surface)
  {
    CompositeSurface cs = null;
    
    // Types other than CompositeSurface and SurfaceData give null.
    if (surface instanceof CompositeSurface)
    {
      cs = (CompositeSurface) surface;
    }
    else if (surface instanceof SurfaceData)
    {
      cs = new CompositeSurface((SurfaceData) surface);
    }
    
    return cs;
  }
  
  /**
   * Load the next surface and shape(s) from the list.
   * 
   */
  private void loadNext()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // Checked again on the Swing event thread, because several frames can post this step
        // before it runs. Taking the last surface sets the queue to null, which lets the shape
        // data load next.
        if (surfacesToLoad != null)
        {
          CompositeSurface surface = surfacesToLoad.remove(0);

          if (surfacesToLoad.size() == 0)
            surfacesToLoad = null;

          addShape(surface);
        }
      }
    });
  }
  
  private void loadShapeData()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // The field is taken and cleared first so that later frames do not load the same shapes
        // again.
        Vector<Shape> shapes = loadingShapeData;
        
        loadingShapeData = null;
          
        // Loaded shapes replace all existing markers and lines.
        removeAllMarkers();
        removeAllMarkerLines();
        
        if (shapes != null)
        {
          for (Shape shape : shapes)
          {
            ShapeData shapeData = null;

            if (shape instanceof ShapeData)
              shapeData = (ShapeData) shape;
            else
              shapeData = new ShapeData(shape.getPoints(), shape.getColor());

            // A single point becomes a marker and more points become a line; colour index 0 is
            // overwritten at once by the stored colour.
            if (shapeData.getPoints().length == 1)
            {
              Marker marker = addMarker(shapeData.getPoints()[0], 0, null, shapeData.isOnSurface());
              marker.setColorComponents(shapeData.getColor());

              if (marker.isFromSurface())
              {
                // A marker is bound to the base surface by the special name or to an added surface
                // by name prefix; if no surface is found, it is treated as not on a surface.
                if ("BASESURFACE".equals(shapeData.getSurfaceName()))
                {
                  marker.setSurfaceShape(baseSurface);
                }
                else
                {
                  CompositeSurface surface = findSurface(shapeData.getSurfaceName());
                  
                  if (surface != null)
                  {
                    marker.setSurfaceShape(surface);
                  }
                  else
                  {
                    marker.setFromSurface(false);
                  }
                }
              }

              addROIPointInSliceViewer(marker);
            }
            else
            {
              MarkerLine line = addMarkerLine(shapeData.getPoints(), 0, null);
              line.setColorComponents(shapeData.getColor());
              
              // Surface lines get their middle point as the cut-plane marker and are offered to
              // the slice viewer.
              if (shapeData.isOnSurface())
              {
                Point3d[] points = line.getPoints();
                float[] comps = shapeData.getColor();
                Color color = new Color(comps[0], comps[1], comps[2]);
                
                Marker cutPlanePoint = new Marker(SurfaceRenderer.this, points[points.length / 2],
                    color);
                
                line.setCutPlanePoint(cutPlanePoint);
                cutPlanePoint.setSurfaceLine(line);
                
                addROILineInSliceViewer(line);
              }
            }
          }
        }
      }
    });
  }
  
  public void addToDisplay(SurfacePlugin plugin)
  {
    // Held in one slot until the next frame, so a second call before then replaces the first.
    pluginToAdd = plugin;

    updateSurface();
  }
  
  /**
   * Remove the plugin.
   * 
   * @param plugin the plugin
   */
  public void removeFromDisplay(SurfacePlugin plugin)
  {
    pluginToRemove = plugin;

    updateSurface();
  }
  
  /**
   * Returns the layout ambient, diffuse, specular, then the light direction x, y, z.
   */
  public float[] getLightingValues()
  {
    Lighting lighting = baseSurface.getLighting();
    
    float[] values = new float[6];
    
    values[0] = lighting.getAmbient();
    values[1] = lighting.getDiffuse();
    values[2] = lighting.getSpecular();
    values[3] = lighting.getDirection()[0];
    values[4] = lighting.getDirection()[1];
    values[5] = lighting.getDirection()[2];
    
    return values;
  }

  public void setLightingValues(float ambient, float diffuse, float specular,
  float[] direction)
  {
    // Changes the base surface's lighting, which lights the whole scene.
    Lighting lighting = baseSurface.getLighting();
    
    lighting.setLightingParameters(ambient, diffuse, specular);
    lighting.setLightingDirection(direction);
    
    updateSurface();
  }
  
  /**
   * Set the material values.
   * 
   * @param surface the surface
   * @param color   the color
   * @param shininess the shininess
   * @param emissivity the emissivity
   * @param transparency the transparency
   */
  public void setMaterialValues(Surface surface, float[] color, float shininess, float emissivity, float transparency)
  {
    Iterator<CompositeSurface> it = surfaces.iterator();
    
    while (it.hasNext())
    {
      CompositeSurface cs = it.next();
      
      // Matches by identity; a surface not in the draw list is left unchanged, and no repaint is
      // requested.
      if (cs != surface)
        continue;
      
      Material material = cs.getMaterial();
      
      material.setColorComponents(color);
      material.setShininess(shininess);
      material.setEmissivity(emissivity);
      material.setTransparency(transparency);
      
      break;
    }
  }
  
  /**
   * Get the material values.
   * 
   * @param surface the surface
   * @return the material values - color shininess emissivity transparency
   */
  public float[] getMaterialValues(Surface surface)
  {
    // Returns colour r, g, b, shininess, emissivity and transparency, or all zeros when the
    // surface is not in the draw list.
    float[] values = new float[6];
    
    Iterator<CompositeSurface> it = surfaces.iterator();
    
    while (it.hasNext())
    {
      CompositeSurface cs = it.next();
      
      if (cs != surface)
        continue;
      
      Material material = cs.getMaterial();
      
      values[0] = material.getColorComponents()[0];
      values[1] = material.getColorComponents()[1];
      values[2] = material.getColorComponents()[2];
      values[3] = material.getShininess();
      values[4] = material.getEmissivity();
      values[5] = material.getTransparency();
      
      break;
    }
    
    return values;
  }
  
  /**
   * Get the surfaces.
   * 
   * @return the surfaces
   */
  public Surface[] getSurfaces()
  {
    // The array is a snapshot; later changes to the draw list do not affect it.
    return surfaces.toArray(new Surface[surfaces.size()]);
  }
  
  public double[] getViewTransform()
  {
    return position.getViewTransform();
  }
  
  public void setViewTransform(double[] xform)
  {
    position.setViewTransform(xform);
  }
  
  public BasicController getViewerController()
  {
    return (BasicController) viewer;
  }
  
  public boolean isSuppressingTextRendering()
  {
    return suppressTextRendering;
  }
  
  public boolean isApplet()
  {
    return viewer.getMangoExecutive().isApplet();
  }
  
  public JFrame getSurfaceViewerFrame()
  {
    return frame;
  }
  
  /**
   * Transform the points
   * 
   * @param xform the transform
   */
  public void transformPoints(float[][] xform)
  {
    // Applies the 3x4 affine rows in place to every x, y, z triple of each part of the base
    // surface.
    int numParts = baseSurface.getNumParts();
    
    for (int ctr = 0; ctr < numParts; ctr++)
    {
      FloatBuffer points = baseSurface.getPointsBuffer(ctr);
      int numPointValues = points.capacity();
      
      for (int ctrP = 0; ctrP < numPointValues; ctrP+=3)
      {
        float xLoc = points.get(ctrP);
        float yLoc = points.get(ctrP + 1);
        float zLoc = points.get(ctrP + 2);
        
        // The identity rows with a last column of (5, 0, 0), for example, move (1, 2, 3) to (6, 2,
        // 3).
        float xTrans = xLoc * xform[0][0] + yLoc * xform[0][1] + zLoc * xform[0][2] + xform[0][3];
        float yTrans = xLoc * xform[1][0] + yLoc * xform[1][1] + zLoc * xform[1][2] + xform[1][3];
        float zTrans = xLoc * xform[2][0] + yLoc * xform[2][1] + zLoc * xform[2][2] + xform[2][3];
        
        points.put(ctrP, xTrans);
        points.put(ctrP + 1, yTrans);
        points.put(ctrP + 2, zTrans);
      }
    }
    
    // The changed points are uploaded in the next frame; no repaint is requested here.
    rebindPoints = true;
  }
  
  public void surfaceFileRead(final boolean success, final Surface[] surfaces, final Vector<Shape> shapes, final String message)
  {
    // On success the read surfaces are queued as added shapes and a repaint starts the loading; on
    // failure an error dialog is shown.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (success)
        {
          addSurfaceFromFile(surfaces, shapes);
          
          updateSurface();
        }
        else
        {
          showErrorDialog(message, "Surface Import Error");
        }
      }
    });
  }
  
  public void surfaceFileWritten(final boolean success, final String message)
  {
    // Only failures are reported, on the Swing event thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (!success)
        {
          showErrorDialog(message, "Surface Export Error");
        }
      }
    });
  }
}
