/*
 * Describes a triangle mesh to its users: counts of triangles and points, iterators over point,
 * normal and color floats and triangle indices, attached overlays, and name, description, color,
 * threshold and visibility.
 */
package edu.garsalio.ric.visualization.surface.primitives;

import edu.garsalio.ric.visualization.surface.io.FloatIterator;
import edu.garsalio.ric.visualization.surface.io.IndexIterator;

public interface Surface {

    /**
     * Three components, each 1.
     */
    public final static float[] DEFAULT_COLOR = {1,1,1};
    
    public int getNumTriangles();
    public int getNumPoints();

    public FloatIterator getPointsIterator();
    public FloatIterator getNormalsIterator();
    public FloatIterator getColorsIterator();
    public IndexIterator getIndiciesIterator();
    public Overlay[] getOverlays();
    
    public boolean isBaseSurface();

    public String getName();
    public String getDescription();
    public float[] getColor();
    public float getThreshold();

    public void setDescription(String description);
    public void setThreshold(float threshold);
    /**
     * A hidden surface is not drawn.
     */
    public void setHidden(boolean hidden);
}
