package edu.garsalio.ric.visualization;

import java.nio.FloatBuffer;

/**
 * Scalars are kept either in an array or in a FloatBuffer. When the array is non-null it always
 * takes precedence. A null overlay object marks a file-loaded overlay.
 */
public class SurfaceOverlay {
    private FloatBuffer scalars;
    private float scalarsArray[];
    private String lutName;
    private Object overlay;
    private String name;
    private Object tempRGBData;
    
    private int alpha;
    private float min;
    private float max;
    private float brightness;
    private float searchDistance;
    
    /** for those building an overlay in a SurfaceScalarsBuilder ... hackable */
    protected boolean isBuilding;

    /** default lookup table */
    public static final String DEFAULT_LUT = "SpectrumBW";

    /** default brightness */
    public static final float BRIGHTNESS_DEFAULT = 1.25f;

    /** default alpha */
    public static final int DEFAULT_ALPHA = 255;
    
    /**
     * Main constructor, for package access
     * @param overlay
     * @param colorTableName
     * @param name
     * @param min
     * @param max
     * @param brightness
     */
    protected SurfaceOverlay(
        Object overlay,
        String colorTableName,
        String name,
        float min,
        float max,
        float brightness) {
        
        this.overlay = overlay;
        this.lutName = colorTableName;
        this.name = name;
        this.min = min;
        this.max = max;
        this.brightness = brightness;
        // Alpha always starts at 255. This constructor leaves both scalar stores null, so the
        // scalar accessors throw until setScalars supplies a buffer.
        alpha = DEFAULT_ALPHA;
    }
    
    /**
     * Builds a surface overlay
     * @param scalars
     * @param overlay
     * @param colorTableName
     * @param name
     * @param min
     * @param max
     * @param brightness
     * @see #SurfaceOverlay(Object, String, String, float, float, float)
     */
    public SurfaceOverlay(
        FloatBuffer scalars,
        Object overlay,
        String colorTableName,
        String name,
        float min,
        float max,
        float brightness) {
        
        this(overlay, colorTableName, name, min, max, brightness);
        this.scalars = scalars;
    }

    /**
     * Builds a surface overlay
     * @param scalarsArray
     * @param overlay
     * @param colorTableName
     * @param name
     * @param min
     * @param max
     * @param brightness
     * @see #SurfaceOverlay(Object, String, String, float, float, float)
     */
    public SurfaceOverlay(
            float[] scalarsArray,
            Object overlay,
            String colorTableName,
            String name,
            float min,
            float max,
            float brightness) {
        
        this(overlay, colorTableName, name, min, max, brightness);
        this.scalarsArray = scalarsArray;
    }
    
    /**
     * Indicates which look up table is being used by this SurfaceOverlay
     * @return color table name
     */
    public String getColorTableName() {return lutName;}
    
    /**
     * Sets the table
     * @param name
     */
    public void setColorTableName(String name) {lutName = name;}
    
    /**
     * Getter for the name of this SurfaceOverlay
     * @return name
     */
    public String getName() {return name;}
    
    /**
     * Setter for the name
     * @param name
     */
    public void setName(final String name) {this.name = name;}
    
    /**
     * Getter for the overlay object, it's ScreenVolume
     * @return ScreenVolume or null
     */
    public Object getOverlay() {return overlay;}
    
    /**
     * Sets the overlay, mostly for when it's been built
     * @param ovl Object, should be ScreenVolume
     */
    public void setOverlay(Object ovl) {overlay = ovl;}
    
    /**
     * Method to determine if it's a file loaded overlay
     * @return true if loaded from file
     */
    public boolean isLoadedFromFile() {return overlay == null;}
    
    /**
     * Convenience method, the opposite of isLoadedFromFile()
     * @return if it's associated with an image
     */
    public boolean isAssociatedWithImage() {return !isLoadedFromFile();}
    
    /**
     * Gets the scalars 
     * @return scalars
     */
    public FloatBuffer getScalars() {return scalars;}

    /**
     * Gets the scalars array
     * @return scalars array
     */
    public float[] getScalarsArray() {return scalarsArray;}
    
    /**
     * Sets the scalars buffer
     * @param buf
     */
    public void setScalars(FloatBuffer buf) {scalars = buf;}
    
    /**
     * Convenience method, for loading in from file as well as internal case
     * @param offset
     * @return value at offset
     */
    public float getScalarsValue(int offset) {
    	// setScalars does not clear the array, so a buffer set on an array-backed overlay is never
    	// read here.
    	if (scalarsArray != null) {
    		return scalarsArray[offset];
    	} else {
    		// The absolute get leaves the buffer position unchanged.
    		return scalars.get(offset);
    	}
    }
    
    /**
     * Convenience method, for rewriting the values
     * @param offset
     * @param value
     */
    public void setScalarsValue(int offset, float value) {
    	if (scalarsArray != null) {
    		scalarsArray[offset] = value;
    	} else {
    		scalars.put(offset, value);
        }
    }

    /**
     * Returns the number of scalars in this overlay
     * @return number of scalars
     */
    public int getNumScalars() {
    	if (scalarsArray != null) {
    		return scalarsArray.length;
    	} else {
    		// The count is the limit, not the capacity.
    		return scalars.limit();
        }
    }
    
    /**
     * Retrieves the minimum value
     * @return minimum value
     */
    public float getMin() {return min;}
    
    /**
     * Retrieves the max value
     * @return max value
     */
    public float getMax() {return max;}
    
    /**
     * Setter for the screen range of this overlay
     * @param min
     * @param max
     */
    public void setScreenRange(float min, float max) {
        this.min = min;
        this.max = max;
    }
    
    /**
     * Alpha getter
     * @return alpha
     */
    public int getAlpha() {return alpha;}
    
    /**
     * Setter
     * @param val
     */
    public void setAlpha(int val) {alpha = val;}
    
    /**
     * Brightness getter
     * @return brightness
     */
    public float getBrightness() {return brightness;}
    
    /**
     * setter
     * @param val
     */
    public void setBrightness(float val) {brightness = val;}

    /**
     * Finds the range for the scalars given.
     * @param scalars FloatBuffer to analyze
     * @param range array of 2 to write results in -- [0] = min, [1] = max
     */
    public static void findScalarsRange(FloatBuffer scalars, float[] range) {
        int numScalars = scalars.limit();
        range[0] = Float.MAX_VALUE;
        range[1] = Float.MIN_VALUE;
        // Seeding with element 0 means an empty buffer throws here. Because of the seed, a value
        // cannot be both below the minimum and above the maximum, so else-if is enough. NaN fails
        // every comparison, so it is skipped, unless it is the seed, in which case it stays.
        range[0] = range[1] = scalars.get(0);
        float temp;
        // find min & max
        for(int ctr = 1; ctr < numScalars; ctr++) {
            // These absolute gets do not move the position. The reset below still puts it at 0,
            // wherever the caller had left it.
            temp = scalars.get(ctr);
            if(temp < range[0]) range[0] = temp;
            else if(temp > range[1]) range[1] = temp;
        }
        // reset position
        scalars.position(0);
     }
    
    /**
     * To string method, returns the name
     */
    @Override
    public String toString() {return getName();}
    
    /**
     * Setter for the temporary RGB data
     * @param ob
     */
    protected void setTempRGBData(Object ob) {tempRGBData = ob;}
    
    /**
     * Getter for the temporary RGB data
     * @return data
     */
    protected Object getTempRGBData() {return tempRGBData;}
    
    /**
     * How far away from the surface was this overlay built
     * @return search distance
     */
    protected float getSearchDistance() {return searchDistance;}
    
    /**
     * Setter
     * @param val
     */
    protected void setSearchDistance(float val) {searchDistance = val;}
}
