package edu.garsalio.ric.mango.viewersurface;

import Jama.Matrix;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.core.ROI;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceOverlay;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.visualization.surface.SurfaceController;

import java.awt.Color;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, OverlayListener, OverlayManagerListener, Recordable, StickyWindow, SurfaceController, SurfaceIOListener, SurfaceManager, SurfaceScalarsBuilderListener, SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager
{
  private final SurfacePreferences preferences;
  
  private CompositeSurface baseSurface;
  
  private Point mouse;
  private SliceViewer viewer;
  private SurfacePosition position;
  
  private boolean canUseShaders;
  private boolean canUseVBO;
  private boolean cannotRenderText;
  private boolean measureMode;
  private boolean triedRenderText;
  
  private double scaleFactor;
  /**
   * Indexed by ROI colour index.
   */
  private final ROI[] roiShapes;
  
  /**
   * Keyed by marker line number.
   */
  private final TreeMap<Integer, MarkerLine> allMarkerLines;
  /**
   * Four corners, x, y and z each, 12 values.
   */
  private final double[] activePlaneVertsAxialTexture;
  
  private void renderMarkerLineTicks(MarkerLine markerLine, GL2 gl)
  {
    float[] color = markerLine.getColor();
    Point3d[] points = markerLine.getPoints();
    
    gl.glLineWidth(2);
    gl.glColor4d(color[0], color[1], color[2], markerLine.getAlpha());
    
    Point3d p1 = points[0];
    Point3d p2 = points[1];
    
    //get a vector perpendicular to viewer eye direction
    Vector3d vec = new Vector3d(points[0].x - points[1].x, points[0].y - points[1].y, points[0].z - points[1].z);
    double mat[] = position.getViewTransform();
    // Jama packs the array column by column. Transposing and multiplying the row vector (0,0,1,1)
    // yields the transformed view z axis.
    Matrix mat2 = new Matrix(mat, 4);
    mat2 = mat2.transpose();
    double[] vecmat = {0,0,1,1};
    Matrix vecmat2 = new Matrix(vecmat, 1);
    Matrix result = vecmat2.times(mat2);
    Vector3d vec2a = new Vector3d(result.get(0,0), result.get(0,1), result.get(0,2));
    Vector3d vec2 = new Vector3d();
    vec2.cross(vec,vec2a);
    vec2.normalize();
    
    // Ticks go at the midpoint and at the quarter and three-quarter points. Each is 5 *
    // scaleFactor long; with scaleFactor 2, a tick spans 10 units.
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
        // depthDisable keeps each translucent ROI from writing depth and hiding the ones drawn
        // after it. It is restored after every ROI.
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
      // roiShapes is indexed by ROI colour index. A null entry draws nothing.
      ROI roiShape = roiShapes[colorIndex];

      if (roiShape != null)
      {
        // A pending buffer switch is done before reading quads, so the latest buffer is the one
        // drawn.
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
    
    // Only without shaders: the user transform may scale, so fixed-function normals are
    // renormalized.
    if ((surface.isBaseSurface() || surface.isUseTransform()) && !isUsingShaders())
      gl.glEnable(GL2.GL_NORMALIZE);
    
    //world transformation matrices
    if (surface.isBaseSurface() || surface.isUseTransform())
      position.applyUserTransform(gl);
    
    // A hidden surface is still rendered during stencil passes, because the capping mask depends
    // on its geometry.
    if (surface.isVisible() || stencilTest)
    {
      int numVboElements = surface.getNumVboElements();
      
      //set the material
      surface.getMaterial().apply(gl, surface.getLighting());
      
      // The stencil pass always fills polygons, whatever the material's wireframe or point mode,
      // so its coverage has no gaps.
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
        // A transparent material is drawn in two passes. This first one culls front faces so the
        // far side is drawn before the near side blends over it.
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
                // VBO slots per part are numVboElements apart: +0 points, +1 normals, +2 colours,
                // +3 indices.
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

          // Point materials skip the index buffer and draw raw points, except in stencil passes,
          // which need filled triangles.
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
    // transparentTest swaps which pass increments and which decrements, which reverses the set of
    // pixels that end at 1.
    int stencilOpFirst = transparentTest ? GL.GL_DECR : GL.GL_INCR;
    int stencilOpSecond = !transparentTest ? GL.GL_DECR : GL.GL_INCR;
    
    int numCutPlanes = 0;
    if (axialSlice)
      numCutPlanes++;
    if (coronalSlice)
      numCutPlanes++;
    if (sagittalSlice)
      numCutPlanes++;
    
    // Cut-plane capping through the stencil buffer, used only for an opaque surface with at least
    // one slice shown. Slice textures drawn below are masked by GL_EQUAL 1, so they show only
    // where the stencil count ended at 1, which is where the inside of the surface is exposed.
    if (numCutPlanes > 0 && isOpaque && !transparentTest)
    {
      gl.glEnable(GL2.GL_STENCIL_TEST);
      gl.glDisable(GL2.GL_LIGHTING);

      gl.glClearStencil(0);
      gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);

      gl.glDepthMask(false);
      gl.glColorMask(false, false, false, false);
      gl.glStencilFunc(GL.GL_ALWAYS, 1, 1);
      // The op is applied on depth fail and depth pass alike, so every fragment counts whatever is
      // already in the depth buffer.
      gl.glStencilOp(GL.GL_KEEP, stencilOpFirst, stencilOpFirst);

      // First pass: flipCullFace culls front faces, so only back faces touch the stencil. Colour
      // and depth writes are off, so nothing is visible yet.
      renderSurface(baseSurface, gl, true, true, shaderUniforms, shaderprogram);

      // Colour, depth and lighting come back before the second pass only when the surface itself
      // is to be seen. Otherwise that pass also writes only to the stencil.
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
      // Bit 4 of the picked octant decides the axial slice, bit 2 the coronal and bit 1 the
      // sagittal. The transparent pass takes the opposite half.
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
      // Only the plane matching the oblique cut direction (0 axial, 1 coronal, 2 sagittal) is
      // updated as oblique.
      updateSliceAxial(gl, usingOblique && obliqueDir == 0);
      if (!transparent)
      {
        if (baseSurface.isVisible())
          drawAxialTexture(gl, ok, true);
        else
          drawAxialTexture(gl, ok, false);
        // When not transparent, the surface is drawn once per slice, clipped by that slice's plane
        // between set and unset.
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
    
    // When transparent, the surface is drawn last, after every slice texture, so it blends over
    // them.
    if (transparent)
    {
      renderSurface(baseSurface, gl, false, false, shaderUniforms, shaderprogram);
    }
  }
  
  private void renderText(GL2 gl, String text, double xLoc, double yLoc, double zLoc)
  {
    if (!triedRenderText)
    {
      // The first call both probes and draws. A failure is logged and turns text off for good.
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
      
      // Set even after a failure, so the probe runs only once. Later calls are not wrapped, and
      // their exceptions propagate.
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
      // Entries are rebuilt in the overlay manager's order over its first 8 slots. An entry whose
      // overlay is not in those slots is dropped from the list.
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
              // Clearing the slot keeps one entry from being added twice if a volume repeats.
              ovlyArr[ctrO] = null;
            }
          }
        }
      }
    }
  }
  
  private MarkerLine replaceMarkerLine(int oldNum, int colorIndex, Point3d[] points, LOIShape syncObj)
  {
    // The old line is removed before the new one is built, so the key is free.
    removeMarkerLine(oldNum, false);
    Color color = ROIColor.getColor(colorIndex);
    MarkerLine ml = new MarkerLine(this, points, oldNum, color);
    ml.setSyncObject(syncObj);
    
    // If an equal line is already stored, nothing is put under oldNum. The new line is still
    // returned.
    if (allMarkerLines.containsValue(ml) == false)
      allMarkerLines.put(oldNum, ml);
    
    return ml;
  }
  
  private void setAxialTexturePlane(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
  {
    // Four corners times three coordinates fill indices 0 to 11. Values are narrowed to float
    // before being stored as double.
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

      // The stencil bits are what renderSurfaceAndSlices counts into. Counts already above 8 are
      // left as they are.
      if (caps.getStencilBits() < 8)
        caps.setStencilBits(8);
    }
  }
}
