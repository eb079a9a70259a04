package edu.garsalio.ric.mango.viewersurface;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.core.Version;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.ShapeData;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceData;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;
import javax.vecmath.Point3d;

public class SurfaceViewer implements Capturable, DropTargetListener,
    GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener,
    OverlayListener, OverlayManagerListener, Recordable, StickyWindow, SurfaceController,
    SurfaceIOListener, SurfaceManager, SurfaceScalarsBuilderListener,
    SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager
{
    private BufferedImage textureImageAxial;
	private BufferedImage textureImageCoronal;
	private BufferedImage textureImageSagittal;
	private CompositeSurface baseSurface;
	private SliceViewer viewer;
	private SurfaceFrame frame;
	private Texture sagittalTexture;
	private Vector<CompositeSurface> surfacesToLoad;
    private Vector<Shape> loadingShapeData;
    private boolean texturesDirty;
    private double[] axialTextureCoors;
    private double[] coronalTextureCoors;
    private double[] sagittalTextureCoors;
    private int textureXdim;
    private int textureYdim;
    private int textureZdim;
    private int xDim;
    private int yDim;
    private int zDim;
    private final SurfacePreferences preferences;
    private final Vector<CompositeSurface> surfaces;
    private final double[] activePlaneVertsSagittalTexture;
    private final double[] axialTextureModClip;
    private final double[] axialTextureModClipOblique;
    private final double[] coronalTextureModClip;
    private final double[] coronalTextureModClipOblique;
	
    /**
     * Draws the sagittal slice as one textured quad. Cull-face is enabled only when clip is true
     * but is always disabled on exit; flipCullFace picks which side is culled.
     */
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
        
        // The texture is rebuilt from textureImageSagittal only while texturesDirty is set; this
        // method never clears the flag. An existing texture is updated in place so the GL texture
        // object is reused.
        if(texturesDirty) {
            final TextureData td = AWTTextureIO.newTextureData(gl.getGLProfile(), textureImageSagittal, false);
            if(sagittalTexture != null) {
                sagittalTexture.updateImage(gl, td);
            } else {
                sagittalTexture = TextureIO.newTexture(td);
            }
        }

        // Nothing below runs until the texture has been created at least once, so no clip, blend
        // or alpha state is touched before that.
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
            // Texels with alpha 0 are dropped outright, so fully transparent parts of the slice
            // write neither colour nor depth and leave what lies behind visible; blending handles
            // partial alpha.
            gl.glEnable(GL2.GL_ALPHA_TEST);
            gl.glAlphaFunc(GL.GL_GREATER, 0.0f);

            sagittalTexture.enable(gl);
            sagittalTexture.bind(gl);

            // Nearest filtering keeps voxel edges sharp; linear filtering smooths between voxels.
            if(Mango.isVoxelDisplay()) {
                sagittalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
                sagittalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            } else {
                sagittalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
                sagittalTexture.setTexParameteri(gl, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
            }
            if(preferences.isShowSlices()) {
                // REPLACE takes the texel colour as is, ignoring the current colour and lighting.
                gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);
                gl.glBegin(GL2.GL_QUADS);
                    // Vertex i of activePlaneVertsSagittalTexture pairs with texture coordinate
                    // pair i, so both arrays must keep the same corner order.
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
		
	/**
	 * Returns the first surface whose name starts with the given text, so a shorter name can match
	 * a longer one. The first entry of surfaces is always skipped, and an empty list throws
	 * NoSuchElementException.
	 */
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
		
    /**
     * Returns 1 for Alt+Shift, 2 for Alt alone and 0 when Alt is up, whatever Shift is.
     */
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
		
    /**
     * Reduces the GL string to major.minor, e.g. "4.6.0 NVIDIA" becomes "4.6" and "2.1 Mesa"
     * becomes "2.1". A null string reaches Version as null.
     */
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
                // Three or more characters keep the first three; one or two keep only the first.
                if(versionStr.length() > 2) {
                    versionStr = versionStr.substring(0, 3);
                } else if(versionStr.length() > 0) {
                    versionStr = versionStr.substring(0, 1);
                }
            }
        }

        return new Version(versionStr);
    }
    
	/**
	 * Adds one queued surface per call on the Swing thread. The list is set to null once emptied,
	 * so remove(0) never runs on an empty list and later calls do nothing.
	 */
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
	    // The pending shapes are taken and the field cleared before deferring, so the runnable
	    // works on this snapshot even if loadingShapeData is set again meanwhile.
	    final Vector<Shape> shapes = loadingShapeData;
	    loadingShapeData = null;

	    SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
	        public void run() {
    	        // Existing markers and lines are cleared even when there is nothing to load.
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

    	                // A single point becomes a marker; any other count becomes a marker line.
    	                if(shapeData.getPoints().length == 1) {
    	                    Marker marker = addMarker(shapeData.getPoints()[0], 0, null, shapeData.isOnSurface());
    	                    marker.setColorComponents(shapeData.getColor());
    	                    if(marker.isFromSurface()) {
    	                        // "BASESURFACE" names the base surface; any other name is looked
    	                        // up, and if no surface matches, the marker is no longer tied to a
    	                        // surface.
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
                                // The cut-plane point is the middle point, e.g. index 2 of 5
                                // points or index 2 of 4.
                                Marker cutPlanePoint = new Marker(SurfaceViewer.this, points[points.length/2], color);
                                markerLine.setCutPlanePoint(cutPlanePoint);
                                addROILineInSliceViewer(markerLine);
    	                    }
    	                }
    	            }

    	            updateSurface();
    	        }
    	    }
	    });
	}
	
	/**
	 * Returns null for a surface that is neither a CompositeSurface nor SurfaceData.
	 */
	private CompositeSurface makeCompositeSurface(Surface surface) {
        CompositeSurface cs = null;

        if(surface instanceof CompositeSurface) {
            cs = (CompositeSurface)surface;
        } else if(surface instanceof SurfaceData) {
            cs = new CompositeSurface((SurfaceData)surface);
        }

        return cs;
	}
	
	/**
	 * The window starts square, its side taken from the viewer height in ortho-wide layout and
	 * from the width otherwise.
	 */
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

        // Function hot keys are refreshed only when not running as an applet.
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
        // The sagittal image is textureYdim wide and textureZdim tall, matching its coordinates
        // below.
        textureImageSagittal = new BufferedImage(textureYdim, textureZdim, BufferedImage.TYPE_INT_ARGB);

        viewer.setSurfaceTextureImage(textureImageAxial, textureImageCoronal, textureImageSagittal);

        axialTextureCoors = new double[8];
        axialTextureCoors[0] = 0f;
        axialTextureCoors[1] = 0f;
        // Coordinates cover only the data part of the padded image, e.g. xDim 181 in a 256 texture
        // gives (181-1)/256 = 0.703125; the padding is never sampled.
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
        // Unlike axial and coronal, the sagittal pairs start at (0, top) and go round from there,
        // so the image is turned one corner relative to the quad vertex order. Reordering these
        // pairs rotates or mirrors the drawn slice.
        sagittalTextureCoors[2] = 0f;
        sagittalTextureCoors[3] = 0f;
        sagittalTextureCoors[4] = (double)(yDim-1)/textureYdim;
        sagittalTextureCoors[5] = 0f;
        sagittalTextureCoors[6] = (double)(yDim-1)/textureYdim;
        sagittalTextureCoors[7] = (double)(zDim-1)/textureZdim;
        sagittalTextureCoors[0] = 0f;
        sagittalTextureCoors[1] = (double)(zDim-1)/textureZdim;
	}
}
