/*
 * Turns a surface's overlays into one integer label key per point, and fills a caller-supplied map
 * with a color label for each distinct key. mapColors gathers the visible logical overlays through
 * findLogicals, then walks the surface overlays in order. The first overlay applied blends
 * lookup-table colors over the material color, and each later one blends over the label already
 * keyed at that point. Logical overlays are handled once, as a group, by doLogicals, which writes
 * RGBA floats straight into each part's colors buffer. The logicalOverlays field is refilled at
 * the start of every mapColors call and read by doLogicals, so that order is required; dynamic min
 * and max values are also written back into the overlays along the way.
 */
package edu.garsalio.ric.mango.viewersurface.operations.io.formats.gifti;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.screen.LogicalOverlay;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceOverlay;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.visualization.surface.io.formats.gifti.Label;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class can be used for mapping a list of overlays to colors.
 * 
 */
public class GIFTIColorMapper {
    // private
    private Vector<LogicalOverlay> logicalOverlays;
    private final CompositeSurface surface;
    private final SliceViewer viewer;
    /**
     * Overlays in the order they are applied; that order decides which color each later overlay
     * blends over.
     */
    private final Vector<SurfaceOverlay> surfaceOverlays;
    
    // constants
    public static final double EPSILON = 1E-9;
    /**
     * Scales each lookup-table channel before blending; at 1.0 the table color enters the blend
     * unchanged.
     */
    public static final float MULTIPLIER = 1.0f;
    
    /**
     * Only stores the references; nothing is computed until mapColors is called.
     */
    public GIFTIColorMapper(SliceViewer viewer,
            Vector<SurfaceOverlay> surfaceOverlays, CompositeSurface surface) {
        this.viewer = viewer;
        this.surfaceOverlays = surfaceOverlays;
        this.surface = surface;
    }
    
    /**
     * Maps the overlays to label keys, adding a label to the map for each new
     * color.
     */
    public IntBuffer mapColors(Map<Integer, Label> map) {
        // find the number of logical overlays and add them
        logicalOverlays = findLogicals();
        
        // keyIndex is the next unused key, and keyMap turns a color hash into a key, so equal
        // colors share one key and keys are handed out 0, 1, 2 in first-seen order.
        int keyIndex = 0;
        Map<Integer, Integer> keyMap = new TreeMap<>();
        
        // for each overlay
        Iterator<SurfaceOverlay> it = surfaceOverlays.iterator();
        // Counts overlays already applied; 0 means no overlay has written keys yet, so colors
        // blend over the material color instead of a label read back from buf.
        int index = 0;
        boolean logicalsFinished = false;
        // Sized from part 0 only, matching the part 0 scalars read below; a new direct buffer
        // starts filled with zeros.
        IntBuffer buf = Buffers.newDirectIntBuffer(surface.getNumPoints(0));
        
        while (it.hasNext()) {
            SurfaceOverlay so = it.next();
            ScreenVolume screenVol = so.getOverlay();
            
            // An overlay skipped here does not advance index.
            if (surface.getMaterial().isShowOnlyThisOverlayColors()
                    && (screenVol != null) && (surface.getAssociatedOvelray() != screenVol.getVolume())) {
                continue;
            } else {
                float min = 0;
                float max = 0;
                
                // Screen volumes take their range from the toolbox, while plain surface overlays
                // use their own stored min and max.
                if (screenVol != null) {
                    min = viewer.getMango().getToolBox().getScreenMinOf(screenVol);
                    max = viewer.getMango().getToolBox().getScreenMaxOf(screenVol);
                } else {
                    min = so.getMin();
                    max = so.getMax();
                }
                
                float alpha;
                if (screenVol != null) {
                    // Converts the 0 to 255 alpha into a fraction, e.g. 128 becomes about 0.502.
                    alpha = (float) (screenVol.getAlphaInteger() / 255D);
                } else {
                    alpha = (float) (so.getAlpha() / 255D);
                }
                
                // see if the overlay range is inverted
                boolean isNegative = min > max;
                
                // get the lookup table manager
                LookupTableManager lut = null;
                
                if (screenVol != null) {
                    lut = screenVol.getLookupTableManager();
                } else {
                    lut = LookupTableManager.createLookupTableManager(LookupTableManager.findIndex(so.getColorTableName()), true);
                    
                    if (lut == null) {
                        // If the color table name resolves to no table, table index 3 is used
                        // instead.
                        lut = LookupTableManager.createLookupTableManager(3, true);
                    }
                    
                    // initialize the lookup table
                    lut.initLUT();
                }
                
                // set the material alpha
                float materialAlpha = 1.0f - surface.getMaterial().getTransparency();
                float minDynamic = min;
                float maxDynamic = max;
                // Maps the static range onto table entries 0 to 255, e.g. min 0 and max 10 give
                // 25.5 per unit.
                double screenRatio = 255D / (max - min);
                float oneMinusAlpha = 1F - alpha;
                
                boolean hiding = screenVol != null ? screenVol.isHidden() : false;
                
                if (screenVol != null) {
                    // The dynamic thresholds decide which values are shown, while table positions
                    // are still measured from the static min through screenRatio; both thresholds
                    // are stored back into the overlay.
                    minDynamic = viewer.getMango().getToolBox().getDynamicScreenMinOf(screenVol);
                    maxDynamic = viewer.getMango().getToolBox().getDynamicScreenMaxOf(screenVol);
                    
                    so.setMin(minDynamic);
                    so.setMax(maxDynamic);
                }
                
                // get the material color
                float[] baseColor = surface.getMaterial().getColor().getColorComponents(null);
                
                // see if the overlay is building
                if (so.isBuilding() || ((hiding) && (index != 0))) {
                    // Building overlays are skipped outright, and hidden ones are skipped unless
                    // nothing has been applied yet; a hidden first overlay therefore runs and
                    // seeds every point with the base color. This continue also skips index++.
                    continue;
                }
                
                // see if the user wants to view all logical overlays
                LogicalAnalysisTool logicalManager = viewer.getLogicalManager();
                boolean allLogicalsHidden = (logicalManager != null) && logicalManager.allLogicalHidden();
                
                // see if the overlay is a logical overlay
                boolean isLogical = (screenVol != null) && screenVol.isLogical();
                
                // When logicals are hidden, or all are hidden in the manager, a logical overlay
                // falls to the else branch and is colored like an ordinary overlay.
                if (isLogical && !hiding && !allLogicalsHidden) {
                    // it is a logical overlay, so we only add the logicals the
                    // first time around
                    if (!logicalsFinished) {
                        // Only the first visible logical overlay triggers doLogicals, for all of
                        // them at once; index then jumps by the number of logicals, and later
                        // logical overlays just continue.
                        doLogicals(index, so);
                        index += logicalOverlays.size();
                        logicalsFinished = true;
                    }
                    continue;
                } else {
                    // One scalar per point of part 0; ctr is both the scalar index and the point's
                    // slot in buf.
                    FloatBuffer scalars = so.getScalars(0);
                    int num = scalars.capacity();
                    
                    for (int ctr = 0; ctr < num; ctr++) {
                        float value = scalars.get(ctr);
                        int position = ctr;
                        
                        // the color values
                        double red = 0, green = 0, blue = 0;
                        
                        // see if the value should be displayed; needs to be
                        // within min and max while accounting for rounding
                        // errors, plus the value can't have the value
                        // Float.MIN_VALUE
                        if ((!hiding)
                                && (!MathUtilities.essentiallyEqual(value, Float.MIN_VALUE))
                                && !((!isNegative && (value <= minDynamic)) || (isNegative && (value >= minDynamic)) || (Math.abs(value - minDynamic) < EPSILON))) {
                            // we have a value in the display range, so
                            // see if we're larger than the max value
                            if (((!isNegative) && (value >= maxDynamic)) || ((isNegative) && (value <= maxDynamic)) || (Math.abs(value - maxDynamic) < EPSILON)) {
                                // the maximum value in the color table
                                if (index == 0) {
                                    // Reached when the overlay is not hidden, the value is not
                                    // Float.MIN_VALUE, it lies strictly past minDynamic in the
                                    // range's direction, and it reaches or passes maxDynamic; such
                                    // values take table entry 255. Each channel is alpha*table/255
                                    // + (1-alpha)*under, e.g. alpha 0.5, entry 255 and base 0.2
                                    // give 0.6.
                                    red = (alpha * MULTIPLIER * (lut.lookupRed(255) / 255F))
                                            + (oneMinusAlpha * baseColor[0]);
                                    green = (alpha * MULTIPLIER * (lut.lookupGreen(255) / 255F))
                                            + (oneMinusAlpha * baseColor[1]);
                                    blue = (alpha * MULTIPLIER * (lut.lookupBlue(255) / 255F))
                                            + (oneMinusAlpha * baseColor[2]);
                                } else {
                                    // For a later overlay, the color beneath this point is the
                                    // label stored under the key an earlier overlay wrote at this
                                    // position, so the map must already hold that key.
                                    Label label = map.get(buf.get(position));
                                    
                                    red = (alpha * MULTIPLIER * (lut.lookupRed(255) / 255F))
                                            + (oneMinusAlpha * label.getRed());
                                    green = (alpha * MULTIPLIER * (lut.lookupGreen(255) / 255F))
                                            + (oneMinusAlpha * label.getGreen());
                                    blue = (alpha * MULTIPLIER * (lut.lookupBlue(255) / 255F))
                                            + (oneMinusAlpha * label.getBlue());
                                }
                            } else {
                                // see what the color is for the current
                                // value
                                int valueInt = (int) (((value - min) * screenRatio) + 0.5);
                                // This label is used only by the later-overlay branch; the first
                                // overlay blends over baseColor.
                                Label label = map.get(buf.get(position));
                                
                                // valueInt rounds the position in the table, e.g. min 0, max 10
                                // and value 5 give 5*25.5+0.5 = 128.
                                if (index == 0) {
                                    red = (alpha * MULTIPLIER * (lut.lookupRed(valueInt) / 255F))
                                            + (oneMinusAlpha * baseColor[0]);
                                    green = (alpha * MULTIPLIER * (lut.lookupGreen(valueInt) / 255F))
                                            + (oneMinusAlpha * baseColor[1]);
                                    blue = (alpha * MULTIPLIER * (lut.lookupBlue(valueInt) / 255F))
                                            + (oneMinusAlpha * baseColor[2]);
                                } else {
                                    red = (alpha * MULTIPLIER * (lut.lookupRed(valueInt) / 255F))
                                            + (oneMinusAlpha * label.getRed());
                                    green = (alpha * MULTIPLIER * (lut.lookupGreen(valueInt) / 255F))
                                            + (oneMinusAlpha * label.getGreen());
                                    blue = (alpha * MULTIPLIER * (lut.lookupBlue(valueInt) / 255F))
                                            + (oneMinusAlpha * label.getBlue());
                                }
                            }
                        } else {
                            // this means the user hid the overlay or the
                            // min of the overlay appeared
                            if (index == 0) {
                                // Hidden overlays and values at or before the min threshold leave
                                // the underlying color unchanged, but the point is still re-keyed
                                // below with the current material alpha.
                                red = baseColor[0];
                                green = baseColor[1];
                                blue = baseColor[2];
                            } else {
                                Label label = map.get(buf.get(position));
                                red = label.getRed();
                                green = label.getGreen();
                                blue = label.getBlue();
                            }
                        }
                        
                        // get the key
                        int hashKey = Label.computeHash(red, green, blue, materialAlpha);
                        int key;
                        
                        // Points ending with the same color and material alpha share one key, e.g.
                        // every untouched point keeps the key of the base color.
                        if (keyMap.containsKey(hashKey)) {
                            key = keyMap.get(hashKey);
                        } else {
                            keyMap.put(hashKey, keyIndex);
                            key = keyIndex++;
                        }
                        
                        // set the label
                        if (!map.containsKey(key)) {
                            // A label is added only when the key is absent, so an entry the
                            // caller's map already holds under that key is kept as it is.
                            map.put(key, new Label(red, green, blue, materialAlpha, "?"));
                        }
                        
                        // set the label key
                        buf.put(position, key);
                    }
                }
            }
            
            // Advances only for overlays that reach this point; the continue statements above
            // leave index unchanged.
            index++;
        }
        
        // Rewinds so a reader starts at point 0; the absolute puts above did not move the
        // position.
        return buf.rewind();
    }
    
    /**
     * Colors the surface points using the combined logical overlays.
     */
    private void doLogicals(int startIndex, SurfaceOverlay so) {
        // get the logical manager
        LogicalAnalysisTool logicalManager = viewer.getLogicalManager();
        
        // The logicals are copied into an array so the inner per-point loop can iterate them
        // directly.
        Enumeration<LogicalOverlay> en = logicalOverlays.elements();
        int numLogicals = logicalOverlays.size();
        LogicalOverlay[] logicals = new LogicalOverlay[numLogicals];
        float materialAlpha = 1.0f - surface.getMaterial().getTransparency();
        float[] baseColor = surface.getMaterial().getColor().getColorComponents(null);
        int index = 0;
        
        while (en.hasMoreElements()) {
            logicals[index++] = en.nextElement();
        }
        
        // for each part
        for (int ctrPart = 0; ctrPart < surface.getNumParts(); ctrPart++) {
            // initialize the buffer and add it to the composite surface
            FloatBuffer colors = surface.getColorsBuffer(ctrPart);
            
            // A part without a colors buffer gets a new one holding 4 floats per point (RGBA),
            // registered with the surface before it is filled.
            if (colors == null) {
                colors = Buffers.newDirectFloatBuffer(surface.getNumPoints(ctrPart) * 4);
                surface.addColorsData(colors, ctrPart);
            }
            
            // The point count comes from the triggering overlay's scalars for this part, and every
            // logical's scalars are read at the same index.
            int num = so.getScalars(ctrPart).capacity();
            
            // for each point
            for (int ctr = 0; ctr < num; ctr++) {
                int position = ctr * 4;
                boolean doLogical = false;
                int overlayHash = 0;
                
                // for each logical overlay
                for (LogicalOverlay lo : logicals) {
                    ScreenVolume screenVolume = (ScreenVolume) lo.getOverlay();
                    FloatBuffer scalars = lo.getSurfaceOverlay().getScalars(ctrPart);
                    float value = scalars.get(ctr);
                    
                    // see if we can do the logical
                    if ((lo.isNegative() || !(value <= lo.getMinDynamic()))
                            && (!lo.isNegative() || !(value >= lo.getMinDynamic()))
                            && !(Math.abs(value - lo.getMinDynamic()) < EPSILON)) {
                        // overlayHash sums the volume hash codes of every logical whose value lies
                        // past its min threshold, so it identifies that combination; the logical
                        // manager maps the sum to a color.
                        doLogical = true;
                        overlayHash += screenVolume.getVolume().hashCode();
                    }
                }
                
                if (doLogical) {
                    int color = 0;
                    
                    if (logicalManager != null) {
                        color = logicalManager.getColorOfVoxel(overlayHash);
                    }
                    
                    if (color != 0) {
                        // The color is packed as 0xRRGGBB, e.g. 0xFF8000 yields 1.0, about 0.502
                        // and 0.0.
                        colors.put(position, (float) ((((color >> 16) & 0xFF) / 255D)));
                        colors.put(position + 1, (float) ((((color >> 8) & 0xFF) / 255D)));
                        colors.put(position + 2, (float) ((((color >> 0) & 0xFF) / 255D)));
                    } else if (startIndex == 0) {
                        // A zero color, or no manager, writes the base color only when logicals
                        // are applied first; otherwise the RGB already in the buffer is left in
                        // place.
                        colors.put(position, baseColor[0]);
                        colors.put(position + 1, baseColor[1]);
                        colors.put(position + 2, baseColor[2]);
                    }
                } else if (startIndex == 0) {
                    // Points where no logical passes its threshold follow the same rule: base
                    // color only at start index 0.
                    colors.put(position, baseColor[0]);
                    colors.put(position + 1, baseColor[1]);
                    colors.put(position + 2, baseColor[2]);
                }
                
                // set the alpha values for each point
                colors.put(position + 3, materialAlpha);
            }
        }
    }
    
    /**
     * Finds the visible logical overlays.
     */
    private Vector<LogicalOverlay> findLogicals() {
        LogicalAnalysisTool logicalManager = viewer.getLogicalManager();
        // When every logical is hidden, the returned vector is empty, so mapColors never calls
        // doLogicals.
        boolean allLogicalsHidden = (logicalManager != null) && logicalManager.allLogicalHidden();
        Vector<LogicalOverlay> logicalOverlays = new Vector<>();
        Enumeration<SurfaceOverlay> en = surfaceOverlays.elements();
        
        // see if we should add logical overlays
        if (!allLogicalsHidden) {
            // for each overlay
            while (en.hasMoreElements()) {
                SurfaceOverlay so = en.nextElement();
                ScreenVolume screenVol = so.getOverlay();
                float min = 0;
                float max = 0;
                
                if (screenVol != null) {
                    min = viewer.getMango().getToolBox().getScreenMinOf(screenVol);
                    max = viewer.getMango().getToolBox().getScreenMaxOf(screenVol);
                } else {
                    min = so.getMin();
                    max = so.getMax();
                }
                
                // see if the overlay range is inverted
                boolean isNegative = min > max;
                
                // get the lookup table manager
                LookupTableManager lut = null;
                
                if (screenVol != null) {
                    lut = screenVol.getLookupTableManager();
                } else {
                    lut = LookupTableManager.createLookupTableManager(LookupTableManager.findIndex(so.getColorTableName()), true);
                    
                    if (lut == null) {
                        lut = LookupTableManager.createLookupTableManager(3, true);
                    }
                    
                    // initialize the lookup table
                    lut.initLUT();
                }
                
                float minDynamic = min;
                float maxDynamic = max;
                
                if (screenVol != null) {
                    // Takes the dynamic range from the screen volume itself rather than from the
                    // toolbox, and writes it back into the overlay.
                    minDynamic = (float) screenVol.getDynamicScreenMin();
                    maxDynamic = (float) screenVol.getDynamicScreenMax();
                    
                    so.setMin(minDynamic);
                    so.setMax(maxDynamic);
                }
                
                boolean hiding = screenVol != null ? screenVol.isHidden() : false;
                boolean isLogical = (screenVol != null) && screenVol.isLogical();
                
                // see if the overlay is logical
                if (isLogical && !hiding) {
                    // it is a logical overlay
                    LogicalOverlay lo = new LogicalOverlay();
                    // Only overlays backed by a screen volume that is logical and not hidden
                    // qualify; the negative flag records an inverted range, meaning min above max.
                    lo.setOverlay(screenVol);
                    lo.setSurfaceOverlay(so);
                    lo.setNegative(isNegative);
                    logicalOverlays.add(lo);
                }
            }
        }
        
        // A new vector is built on every call, so overlays whose state has changed since the last
        // call are picked up again.
        return logicalOverlays;
    }
}
