/*
 * Contract between surface plugins and the component that renders surfaces on an OpenGL canvas.
 * Plugins are added to and removed from the display, and lighting, per-surface material, view
 * transform and threshold can be read back or set.
 */
package edu.garsalio.ric.visualization.surface;

import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import com.jogamp.opengl.awt.GLCanvas;
import javax.swing.JFrame;

public interface SurfaceController {
    void addToDisplay(SurfacePlugin plugin);

    GLCanvas getCanvas();

    float[] getLightingValues();

    float[] getMaterialValues(Surface surface);

    Surface[] getSurfaces();

    BasicController getViewerController();

    double[] getViewTransform();

    void removeFromDisplay(SurfacePlugin plugin);

    /**
     * Counterpart of getLightingValues; the light position is passed as its own array next to the
     * three scalar lighting terms.
     */
    void setLightingValues(float ambient, float diffuse, float specular, float[] position);

    void setMaterialValues(Surface surface, float[] color, float ambient, float diffuse, float specular);

    void setViewTransform(double[] transform);

    void updateSurface();

    JFrame getSurfaceViewerFrame();

    float getThreshold();
}
