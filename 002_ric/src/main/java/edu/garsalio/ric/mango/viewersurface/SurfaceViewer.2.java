package edu.garsalio.ric.mango.viewersurface;
import com.jogamp.opengl.DefaultGLCapabilitiesChooser;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.fixedfunc.GLPointerFunc;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.awt.TextRenderer;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewersurface.core.AngleTool;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.core.RulerTool;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.Background;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.SurfacePlugin;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.VolumeData;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * All GL work happens in display; the pending fields (added, cleared and reset surfaces,
 * clear-all, rebinding, plugins to add or remove, captures) are consumed there on the next frame.
 */
public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener, MouseListener, MouseMotionListener,
                                      MouseWheelListener, OverlayListener, OverlayManagerListener, Recordable, StickyWindow,
                                      SurfaceController, SurfaceIOListener, SurfaceManager, SurfaceScalarsBuilderListener, 
                                      SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager
{
    private BufferedImage currentVideoFrame;
    private BufferedImage screenCapture;
    private CompositeSurface addedShape;
    private CompositeSurface baseSurface;
    private CompositeSurface clearedShape;
    private CompositeSurface resetBaseSurface;
    private GLCanvas canvas;
    private GLU glu;
    private Marker grabbedMarker;
    private Object textRenderer;
    private Point mouse;
    private SliceViewer viewer;
    private Surface captureImageSurface;
    private SurfaceFrame frame;
    private SurfacePlugin pluginToAdd;
    private SurfacePlugin pluginToRemove;
    private SurfacePosition position;
    private Vector<CompositeSurface> surfacesToLoad;
    private Vector<Shape> loadingShapeData;
    private boolean findRulerLocation;
    private boolean findRulerLocationAngle;
    private boolean canUseVBO;
    private boolean captureImage;
    private boolean captureImageShowLinesAndPoints;
    private boolean clearAllShapes;
    private boolean measureMode;
    private boolean needsSyncColors;
    private boolean needsVideoCapture;
    private boolean rebindPoints;
    private boolean texturesDirty;
    private double scaleFactor;
    private double xHalf;
    private double xSize;
    private double yHalf;
    private double ySize;
    private double zHalf;
    private double zSize;
    private final Background background;
    private int lastFps;
    private int shaderProgram;
    private int xSlice;
    private int ySlice;
    private int zSlice;
    private int[] uniforms;
    private RulerTool ruler;
    private AngleTool rulerAngle;
    private final SurfacePreferences preferences;
    private final TreeMap<Integer, Marker> allMarkers;
    private final TreeMap<Integer, MarkerLine> allMarkerLines;
    private final Vector<CompositeSurface> surfaces;
    private final Vector<SurfacePlugin> plugins;
    private final VolumeData volData;
    private final double[] crosshairLineVertsX;
    private final double[] crosshairLineVertsY;
    private final double[] crosshairLineVertsZ;
    /**
     * Converts the 0 to 255 crosshair color to OpenGL's 0 to 1 range, for example 255 becomes 1.0
     * and 128 about 0.502.
     */
    public static final Color3f CROSSHAIR_COLOR = new Color3f(MangoStyle.COLOR_CROSSHAIRS_BLUE.getRed() / 255.0F,
            MangoStyle.COLOR_CROSSHAIRS_BLUE.getGreen() / 255.0F, MangoStyle.COLOR_CROSSHAIRS_BLUE.getBlue() / 255.0F);
    
    public Point3d convertViewerCoordinateToSurfacePoint(Coordinate coor, boolean isWorld)
    {
        // Any change the world-to-index conversion makes to coor is also seen by the caller.
        if(isWorld)
            volData.convertWorldToIndexCoordinate(coor);
        
        return position.convertCoordinateToPoint(coor);
    }
    
    public GLAutoDrawable createOffscreenDrawable()
    {
        // Falls back to the GL2 profile when the default is not GL2, since drawing here goes
        // through GL2.
        GLProfile glp = GLProfile.getDefault();
        
        if(!glp.isGL2())
            glp = GLProfile.get(GLProfile.GL2);
        
        GLCapabilities caps = new GLCapabilities(glp);

        setCapabilities(caps);

        GLDrawableFactory drawableFactory = GLDrawableFactory.getFactory(glp);       
        // The offscreen drawable has the canvas's current size, so a capture from it matches the
        // on-screen view.
        GLAutoDrawable offscreenDrawable = drawableFactory.createOffscreenAutoDrawable(drawableFactory.getDefaultDevice(), caps, new DefaultGLCapabilitiesChooser(), canvas.getWidth(), canvas.getHeight());
          
        // One display pass initializes the drawable; its context is then left current on the
        // calling thread, and nothing here releases or destroys it.
        offscreenDrawable.display();
        offscreenDrawable.getContext().makeCurrent();
        
        return offscreenDrawable;
    }

    public void deleteROILine(LOIShape loi)
    {
        // Only the first line synced to the given LOI is removed; the surface is redrawn even when
        // none matches.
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
    
    public void deleteROIPoint(POI poi)
    {
        // Only the first marker synced to the given POI is removed; the surface is redrawn even
        // when none matches.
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

    public void display(GLAutoDrawable drawable, boolean animation, int[] shaderUniforms, int shaderprogram)
    {
        GL2 gl = drawable.getGL().getGL2();
        
        // Each animated frame turns the model one step before anything is drawn.
        if(isAnimating())
            position.rotateX();
        
        //Load the stored shapes
        if(addedShape != null)
            if(addedShape.bindData(gl, canUseVBO))
            {
                surfaces.add(addedShape);
                addedShape = null;
            }
        
        if(clearedShape != null)
        {
            // Removing before clearing keeps the surface out of this frame's drawing after its GL
            // data is released.
            surfaces.remove(clearedShape);           
            clearedShape.clear(gl, this, canUseVBO);
            clearedShape = null;
        }
        
        if(rebindPoints)
        {
            rebindPoints = false;
            baseSurface.rebindPoints(gl);
        }
        
        if(clearAllShapes)
        {
            Vector<CompositeSurface> surfacesToRemove = new Vector<CompositeSurface>();
            
            // Non-base surfaces are collected and removed afterwards so the list is not changed
            // during the loop; the base surface always survives.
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
        
        // Swapping the base surface frees the old one's GL data first, then binds the new one, and
        // requests an overlay color sync at the end of this frame.
        if(resetBaseSurface != null)
        {
            baseSurface.clear(gl, this, canUseVBO);                
            surfaces.remove(baseSurface);
            
            baseSurface = resetBaseSurface;
            baseSurface.bindData(gl, canUseVBO);
            // The base surface must sit at index 0: the opaque pass then draws it first and the
            // reverse translucent pass draws it last.
            surfaces.insertElementAt(baseSurface, 0);
            
            resetBaseSurface = null;         
            needsSyncColors = true;
        }
        
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glLineWidth(2.0f); //default line width 
        gl.glClearColor(background.getRed(), background.getGreen(), background.getBlue(), 1.0f);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // Aspect is fixed at 1.0 and the near plane scales with scaleFactor; for example a
        // scaleFactor of 0.5 puts the near plane at 5.
        glu.gluPerspective(45.0, 1.0, 10 * scaleFactor, 100000.0);
        glu.gluLookAt(0.0f, 0.0f, position.getZoom(), 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glEnable(GL2.GL_LIGHTING);
        // Lighting is applied while the modelview is still identity, before the object transform,
        // so any light positions set here stay fixed to the camera rather than turning with the
        // surface.
        baseSurface.getLighting().apply(gl);
        
        position.apply(gl, scaleFactor);
        
        //Update the position info
        if(preferences.isShowPosition())
        {
            double decomp[] = position.decomposeModelTransform();
            frame.updatePositionInfo(decomp[0], decomp[1], decomp[2], decomp[3], decomp[4], decomp[5]);
        }
        
        
        //Draw each surface
        for(Iterator<CompositeSurface> it = surfaces.iterator(); it.hasNext();)
        {
            CompositeSurface surface = it.next();
            
            // While capturing a single surface, only that surface is drawn; with no surface
            // chosen, or no capture pending, every surface is drawn.
            if((!captureImage || captureImageSurface == surface) || (captureImageSurface == null))
                if(surface.getMaterial().isOpaque())
                {
                    if(surface.isBaseSurface())
                    {
                        if(preferences.isUsingCutPlane())
                        {
                            if(surface.getMaterial().getPolygonStyle() != 0)
                            {
                                if(isUsingShaders() && baseSurface.isVisible())
                                {
                                    renderSurfaceAndSlices(gl, false, false, preferences.isUsingAxialCutPlane(), preferences.isUsingCoronalCutPlane(), preferences.isUsingSagittalCutPlane(), shaderUniforms, shaderprogram);
                                
                                    // Polygon style 2 gets an extra pass with the third flag set,
                                    // on top of the pass made for every non-zero style.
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
                                                
                            // Surface picking happens only for the base surface and only with a
                            // cut plane in use.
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
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDisable(GL2.GL_LIGHTING);
        
        if(!captureImage || captureImageShowLinesAndPoints)
        {
            for(Iterator<Marker> itMarkers = allMarkers.values().iterator(); itMarkers.hasNext();)
            {
                Marker marker = itMarkers.next();
                
                if(marker.isVisible())
                {
                    renderMarker(marker, gl, false, false);
                    
                    // A grabbed marker is not picked, so it cannot catch the mouse it is being
                    // dragged by.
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

        if(preferences.isShowRuler())
        {
            if(findRulerLocation)
                findRulerLocation = !position.findRulerStartLocation(gl, ruler);

            renderMarkerLine(ruler.getLine(), gl, true);

            renderMarker(ruler.getFirst(), gl, false, true);

            // Ruler and angle endpoints are picked only when nothing is grabbed, or when a
            // translucent surface is present.
            if(grabbedMarker == null || hasTranslucentSurface)
                if(mouse != null)
                    position.pickPoint(gl, mouse, ruler.getFirst(), measureMode);

            renderMarker(ruler.getSecond(), gl, false, true);

            if(grabbedMarker == null || hasTranslucentSurface)
                if(mouse != null)
                    position.pickPoint(gl, mouse, ruler.getSecond(), measureMode);
        }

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
            // A hidden tool reports 0 so the frame shows only the visible measurement.
            double rulerLength = preferences.isShowRuler() ? ruler.getLine().getDistance() : 0;
            double angle = preferences.isShowAngle() ? rulerAngle.getAngle() : 0;

            frame.updateMeasurementIInfo(rulerLength, angle);
        }

        // The grabbed marker is drawn again after everything else so it stays on top while being
        // dragged.
        if(grabbedMarker != null)
            renderMarker(grabbedMarker, gl, true, ruler.containsMarker(grabbedMarker) || rulerAngle.containsMarker(grabbedMarker));
                
        //Draw crosshairs
        if(preferences.isShowCrosshairs())
        {      
            gl.glColor3f(CROSSHAIR_COLOR.x, CROSSHAIR_COLOR.y, CROSSHAIR_COLOR.z);
            gl.glLineWidth(2.0f); //default line width 
            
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
        boolean showEdge = viewer.isShowingROIEdge();
        
        //Draw the dynamic ROI      
        if(viewer.isShowingROI() && preferences.isShowDynamicROI())
            renderROIShape(gl, showEdge && !baseSurface.getMaterial().isTransparent(), true);
        
        // Lighting was off for markers, lines and crosshairs and is turned back on for the
        // translucent surfaces.
        gl.glEnable(GL2.GL_LIGHTING);
              
        //Draw each translucent surface after everything else has been drawn
        boolean renderedTranslucent = false;
        
        // Translucent surfaces are drawn after all opaque geometry, markers and crosshairs,
        // walking the list backwards so the base surface at index 0 is blended last.
        for(int ctr = surfaces.size() - 1; ctr >=0; ctr--)
        {
            CompositeSurface surface = surfaces.get(ctr);
            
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
        gl.glDisable(GL.GL_BLEND);
        // Clip planes 3 to 5 are turned off so nothing drawn after this point is cut by them.
        gl.glDisable(GL2.GL_CLIP_PLANE3);
        gl.glDisable(GL2.GL_CLIP_PLANE4);
        gl.glDisable(GL2.GL_CLIP_PLANE5);   
             
        // The outline is drawn again on top only when something translucent was drawn, since it
        // may hide the first outline.
        if(showEdge && renderedTranslucent && preferences.isShowDynamicROI())
            renderROIShape(gl, !baseSurface.getMaterial().isTransparent(), true);
       
        //Draw the active planes
        int showActivePlanes = preferences.getShowActivePlanes();
        
        if(showActivePlanes != 0)
            renderActivePlanes(gl, showActivePlanes);
            
        //Draw orientation text
        if(preferences.isShowOrientation())
        {
            gl.glDisableClientState(GLPointerFunc.GL_VERTEX_ARRAY);
            ((TextRenderer)textRenderer).begin3DRendering();

            // Each label sits 10% past the volume's half extent on its own axis and on the current
            // slice on the other two; for example xHalf 128 puts "L" at -140.8, and xSlice 64 with
            // xSize 2 gives 64 * 2 - 128 = 0.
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
            // lastFps is overwritten every frame, including with zero, so the comparison is only
            // against the previous frame: 60 then 54 is logged, while a slow slide of 5 per frame
            // is never logged.
            int fps = Math.round(drawable.getAnimator().getLastFPS());
            
            if(fps > 0)
            {
                int diff = Math.abs(fps - lastFps);

                if(diff > 5)
                    AppLogger.info("FPS = " + fps);
            }

            lastFps = fps;
        }
        
        gl.glDisable(GL.GL_DEPTH_TEST);
        // Depth test and polygon offset are left off so plugins and later passes start from a
        // known state.
        gl.glDisable(GL.GL_POLYGON_OFFSET_FILL); 

        //Capture the image if required, should be at, or near the end
        if(captureImage)
        {
            captureImage = false;
            // Capture happens after the scene and text are complete. The flag and chosen surface
            // are reset so the next frame draws normally; readPixelsToBufferedImage with true
            // flips the rows into AWT top-down order.
            screenCapture = new AWTGLReadBufferUtil(drawable.getGLProfile(), false).readPixelsToBufferedImage(gl, true);
            captureImageSurface = null;
        }
        
        //Capture the image for video if required, should be at, or near the end
        if(needsVideoCapture)
        {
            needsVideoCapture = false;
            
            // The video frame is published under this object's lock, so any reader holding the
            // same lock never sees a half-assigned image.
            synchronized(this)
            {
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
        // The mouse position is consumed once; picking only runs on the frame right after a mouse
        // event.
        mouse = null;
        
        if(needsSyncColors)
        {
            needsSyncColors = false;
            startSyncOverlays();
        }
        
        // Plugin additions and removals take effect only here, so the plugin list never changes
        // while plugins are being drawn.
        if(pluginToAdd != null)
        {
            plugins.add(pluginToAdd);
            pluginToAdd = null;
        }
        
        if(pluginToRemove != null)
        {
            plugins.remove(pluginToRemove);
            pluginToRemove = null;
        }

        // Plugins run after the image and video captures above, so their drawing never appears in
        // a captured image or video frame; depth testing is on only for their calls.
        if(plugins.size() > 0)
        {
            gl.glEnable(GL.GL_DEPTH_TEST);
            
            for(Iterator<SurfacePlugin> itPlugins = plugins.iterator(); itPlugins.hasNext();)
            {
                SurfacePlugin plugin = itPlugins.next();
                
                plugin.display(drawable);
            }
            
            gl.glDisable(GL.GL_DEPTH_TEST);
        }
    }
}
