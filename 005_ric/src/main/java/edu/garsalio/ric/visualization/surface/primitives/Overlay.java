/*
 * Scalar data set exposing its value range, its values as an iterator or float buffers with a
 * size, and a colour table name.
 */
package edu.garsalio.ric.visualization.surface.primitives;

import edu.garsalio.ric.visualization.surface.io.FloatIterator;

import java.nio.FloatBuffer;

public interface Overlay {
    public float getMin();
    
    public float getMax();
    
    public FloatIterator getScalarsIterator();
    
    public int getScalarsSize();
    
    public FloatBuffer[] getScalars();
    
    public String getColorTableName();
}
