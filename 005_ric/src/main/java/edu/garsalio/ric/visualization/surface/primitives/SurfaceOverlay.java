/*
 * Holds scalar values split across a fixed number of FloatBuffer parts, together with a min and
 * max range, an alpha, a color table name and a building flag. One constructor ties the overlay to
 * a ScreenVolume and leaves every buffer slot empty for later setScalars calls. The other
 * constructors take ready buffers and a color table name. getColorTableName prefers the
 * ScreenVolume's lookup table name whenever one is set.
 */
package edu.garsalio.ric.visualization.surface.primitives;

import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.visualization.surface.io.FloatIterator;

import java.nio.FloatBuffer;

public class SurfaceOverlay implements Overlay{
    private ScreenVolume overlay;
    /**
     * The array is final and sized once, so setScalars can replace a slot but never change the
     * number of parts.
     */
    private final FloatBuffer[] scalars;
    private String colorTableName;
    private int alpha;
    /**
     * Equals scalars.length in every constructor, and getScalarsSize relies on that to stay in
     * bounds.
     */
    private final int numParts;
    private float min;
    private float max;
    private boolean building;
    
    public SurfaceOverlay(ScreenVolume overlay, int numParts){
        this.numParts = numParts;
        this.overlay = overlay;
        // All slots start null, and getScalarsSize throws NullPointerException while any slot is
        // still null.
        this.scalars = new FloatBuffer[numParts];
    }
    
    public SurfaceOverlay(FloatBuffer[] scalars, float min, float max, String colorTableName){
        this.numParts = scalars.length;
        this.min = min;
        this.max = max;
        // The caller's array is kept as given, so later changes to its slots show up here.
        this.scalars = scalars;
        this.colorTableName = colorTableName;
    }
    
    public SurfaceOverlay(FloatBuffer scalars, float min, float max, String colorTableName){
        this.numParts = 1;
        this.min = min;
        this.max = max;
        // A single buffer is wrapped in a one-element array so both buffer constructors share one
        // layout.
        this.scalars = new FloatBuffer[]{scalars};
        this.colorTableName = colorTableName;
    }

    public ScreenVolume getOverlay() {
        return overlay;
    }

    public void setOverlay(ScreenVolume overlay) {
        this.overlay = overlay;
    }
    
    public int getScalarsSize(){
        int count = 0;
        for(int ctr = 0; ctr < numParts; ctr++){
            // Sums capacity, not limit or remaining, so two parts of capacity 300 and 200 give 500
            // whatever their positions.
            count += scalars[ctr].capacity();
        }
        return count;
    }
    
    public FloatBuffer getScalars(int index) {
        return scalars[index];
    }

    public void setScalars(FloatBuffer buf, int index) {
        scalars[index] = buf;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public boolean isBuilding() {
        return building;
    }

    public void setBuilding(boolean building) {
        this.building = building;
    }
    
    public FloatIterator getScalarsIterator(){
        return new FloatIterator(scalars);
    }
    
    /**
     * @return the min
     */
    public float getMin() {
        return min;
    }

    /**
     * @param min the min to set
     */
    public void setMin(float min) {
        this.min = min;
    }

    /**
     * @return the max
     */
    public float getMax() {
        return max;
    }

    /**
     * @param max the max to set
     */
    public void setMax(float max) {
        this.max = max;
    }

    /**
     * @param colorTableName the colorTableName to set
     */
    public void setColorTableName(String colorTableName) {
        this.colorTableName = colorTableName;
    }

    /**
     * @return the overlay's lookup table name if there is an overlay, otherwise the colorTableName
     */
    public String getColorTableName() {
        // A set ScreenVolume overrides colorTableName, so setColorTableName has no visible effect
        // until the overlay is null.
        if(overlay != null){
            return overlay.getLookupTableManager().getName();
        }
        else{
            return colorTableName;
        }
    }
    public FloatBuffer[] getScalars(){
        return scalars;
    }
}
