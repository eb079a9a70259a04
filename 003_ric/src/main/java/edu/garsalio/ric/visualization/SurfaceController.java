/*
 * Declares the operations a 3D surface view offers to the rest of the program. These cover
 * rebuilding the surface and toggling what is shown (surface, shapes, orientation, main, all and
 * cut planes per axis), and saving or restoring view state as float arrays. They also cover
 * lighting, color, transparency and shading, managing extra shapes by name, and receiving overlay
 * change notifications for the main surface and for added shapes.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.OverlayListener;

import java.util.Vector;

import javax.media.j3d.J3DBuffer;
import javax.vecmath.Color3f;

/**
 * Surface controller interface.
 */
public interface SurfaceController
{
	//State
	
	float TRANSPARENCY_LEVEL = 0.7f;
	
	void rebuildSurface(SurfaceBuildParameters params);
	
	SurfaceData getSurfaceData();
	
	boolean isShowingShapes();
	
	void setShowingShapes(boolean showingShapes);
	
	boolean isShowingSurface();
	
	void setShowingSurface(boolean showingSurface);
	
	boolean isOrientationVisible();
	
	void setOrientationVisible(boolean orientationVisible);
	
	boolean isShowingAllPlanes();
	
	void setShowingAllPlanes(boolean showingAllPlanes);
	
	boolean isShowingMainPlane();
	
	void setShowingMainPlane(boolean showingMainPlane);
	
	boolean isShowingCutPlanes();
	
	void setShowingCutPlanes(boolean showingCutPlanes);
	
	boolean isUsingAxialCutPlane();
	
	void setUsingAxialCutPlane(boolean usingAxialCutPlane);
	
	boolean isUsingCoronalCutPlane();
	
	void setUsingCoronalCutPlane(boolean usingCoronalCutPlane);
	
	boolean isUsingSagittalCutPlane();
	
	void setUsingSagittalCutPlane(boolean usingSagittalCutPlane);
	
	void savePosition();
	
	void gotoSavedPosition();
	
	void rememberAngleState();
	
	void gotoAngleState();
	
	float[] getAngleState();
	
	float[] getSavedRotation();
	
	float[] getSavedZoom();
	
	float[] getSavedZoomScroll();
	
	float[] getSavedTranslation();
	
	float[] getCurrentRotation();
	
	float[] getCurrentZoom();
	
	float[] getCurrentZoomScroll();
	
	float[] getCurrentTranslation();
	
	/**
	 * The five factors set here are read back one by one through getAmbient to getEmissive.
	 */
	void setLightingParameters(float ambient, float diffuse, float specular, float shininess, float emissive);
	
	void setTransparency(boolean transparent);
	
	boolean isUsingTransparency();
	
	Color3f getColor();
	
	void setColor(Color3f color);
	
	float getAmbient();
	
	float getDiffuse();
	
	float getSpecular();
	
	float getShininess();
	
	float getEmissive();
	
	boolean isSmoothShading();
	
	void setUseSmoothShading(boolean smoothShading);
	
	int getPolygonType();
	
	void setPolygonType(int polygonType);
	
	//Added shapes
	
	SurfaceShape[] getAllAddedShapes();
	
	void addShape(SurfaceShape shape);
	
	/**
	 * Builds a shape from raw coordinate and normal buffers, a triangle index array and per-vertex
	 * colors, registered under the given name.
	 */
	void addShape(J3DBuffer coords, J3DBuffer norms, int[] tris, String name, float[] colors, boolean visible);
	
	/**
	 * Names act as the key for added shapes, shared with getAddedShape.
	 */
	void removeShape(String name);
	
	SurfaceShape getAddedShape(String name);
	
	//UI Actions
	
	void doClickMenuItem(String command);
	
	//Render
	
	void updateSurfaceView();
	
	boolean isIgnoringVertexColors();
	
	void setIgnoreVertexColors(boolean ignoreVertexColors);
	
	//Overlay notification
	
	OverlayListener getOverlayListener();
	
	/**
	 * These notifications mirror overlayChanged through removeSurfaceOverlay, but target one added
	 * shape instead of the main surface.
	 */
	void addedShapeOverlayChanged(SurfaceShape shape, Object overlay);
	
	void addedShapeOverlayRemoved(SurfaceShape shape, Object overlay);
	
	void addedShapeAddSurfaceOverlay(SurfaceShape shape, SurfaceOverlay surfaceOverlay);
	
	void addedShapeRemoveSurfaceOverlay(SurfaceShape shape, SurfaceOverlay surfaceOverlay);
	
	void addedShapeRemoveAllSurfaceOverlays(SurfaceShape shape);
	
	void overlayChanged(Object overlay);
	
	void overlayRemoved(Object overlay);
	
	void addSurfaceOverlay(SurfaceOverlay surfaceOverlay);
	
	void removeSurfaceOverlay(SurfaceOverlay surfaceOverlay);
	
	/**
	 * Returns the overlays painted on the main surface, the list a SurfaceColorUpdater walks in
	 * order.
	 */
	Vector<SurfaceOverlay> getSurfaceOverlays();
	
	//BasicController
	
	BasicController getViewerController();
}
