/*
 * Blends per-vertex overlay scalars into the RGBA color buffers of a composite surface, four
 * floats per vertex. updateColors first calls findLogicals to refill the shared logicalOverlays
 * field. It then walks surfaceOverlays in order. The first overlay applied writes over the
 * material's base color, and each later one alpha-blends onto what is already in the buffer.
 * Visible logical overlays are all painted in one pass by doLogicals, which reads that field, so
 * findLogicals must run first. Overlays still marked as building are skipped.
 */
package edu.garsalio.ric.mango.viewersurface.operations.building;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.screen.LogicalOverlay;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceOverlay;
import edu.garsalio.ric.utilities.MathUtilities;

import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class SurfaceColorUpdater {
	
	private final CompositeSurface surface;
	private final SliceViewer viewer;
	private final Vector<SurfaceOverlay> surfaceOverlays;
	/**
	 * Refilled at the start of every updateColors call and read by doLogicals.
	 */
	private Vector<LogicalOverlay> logicalOverlays;
	
	/**
	 * Tolerance for treating a scalar as equal to a threshold.
	 */
	public static final double EPSILON = 1.0E-9;
	/**
	 * Scale applied to lookup-table colors; at 1.0 it leaves them unchanged.
	 */
	public static final float MULTIPLIER = 1.0f;
	
	public SurfaceColorUpdater(SliceViewer viewer, Vector<SurfaceOverlay> surfaceOverlays, CompositeSurface surface) {
		this.viewer = viewer;
		this.surfaceOverlays = surfaceOverlays;
		this.surface = surface;
	}
	
	//blends the colors of all overlays into the surface color buffers
	//returns true if at least one overlay was applied
	public boolean updateColors() {
		// Rebuilt before the loop because doLogicals uses this list and index later jumps by its
		// size.
		logicalOverlays = findLogicals();
		
		Iterator<SurfaceOverlay> it = surfaceOverlays.iterator();
		
		// Counts overlays applied so far. While it is zero, the next overlay writes over the base
		// color instead of blending.
		int index = 0;
		boolean success = false;
		boolean logicalsFinished = false;
		while (it.hasNext()) {
			SurfaceOverlay so = it.next();
			ScreenVolume screenVol = so.getOverlay();
			
			// When the material shows only its associated overlay, other volumes are skipped.
			// Overlays with no screen volume still pass.
			if (surface.getMaterial().isShowOnlyThisOverlayColors() && screenVol != null && surface.getAssociatedOvelray() != screenVol.getVolume()) {
				continue;
			}
			
			float min, max;
			
			if (screenVol != null) {
				min = viewer.getMango().getToolBox().getScreenMinOf(screenVol);
				max = viewer.getMango().getToolBox().getScreenMaxOf(screenVol);
			} else {
				min = so.getMin();
				max = so.getMax();
			}
			
			float alpha;
			if (screenVol != null) {
				// Converts the 0-255 alpha to a fraction, e.g. 128 gives about 0.502.
				alpha = (float) (screenVol.getAlphaInteger() / 255.0);
			} else {
				alpha = (float) (so.getAlpha() / 255.0);
			}
			
			// A reversed range marks a negative overlay, which flips every threshold comparison
			// below.
			boolean isNegative = min > max;
			
			LookupTableManager lut = null;
			if (screenVol != null) {
				lut = screenVol.getLookupTableManager();
			} else {
				// Falls back to table index 3 when the named table yields no manager.
				lut = LookupTableManager.createLookupTableManager(LookupTableManager.findIndex(so.getColorTableName()), true);
				if (lut == null) {
					lut = LookupTableManager.createLookupTableManager(3, true);
				}
				lut.initLUT();
			}
			float materialAlpha = 1.0f - surface.getMaterial().getTransparency();
			
			float minDynamic = min, maxDynamic = max;
			
			// Maps min..max onto 0..255. With min 0 and max 100 this is 2.55, so value 40 becomes
			// (int)(102 + 0.5) = 102.
			double screenRatio = 255.0 / (max - min);
			float oneMinusAlpha = 1.0f - alpha;
			
			boolean hiding = screenVol != null ? screenVol.isHidden() : false;
			
			if (screenVol != null) {
				minDynamic = viewer.getMango().getToolBox().getDynamicScreenMinOf(screenVol);
				maxDynamic = viewer.getMango().getToolBox().getDynamicScreenMaxOf(screenVol);
				
				// Stores the dynamic bounds on the overlay so the overlay keeps the thresholds
				// used here.
				so.setMin(minDynamic);
				so.setMax(maxDynamic);
			}
			
			float [] baseColor = surface.getMaterial().getColor().getColorComponents(null);
			if (!so.isBuilding()) {
    			// A hidden overlay still runs when it is first, so the hiding branch below resets
    			// every vertex to the base color.
    			if (!hiding || index == 0) {
    				LogicalAnalysisTool logicalManager = viewer.getLogicalManager();
    				boolean allLogicalsHidden = logicalManager != null && logicalManager.allLogicalHidden();
    				boolean isLogical = screenVol != null && screenVol.isLogical();
    				if (isLogical && !hiding && !allLogicalsHidden) {
    					// All visible logicals are painted once, at the first one reached. Later
    					// logical overlays fall into this branch and do nothing.
    					if (!logicalsFinished) {
    						doLogicals(index, so);
    						success = true;
    						// Advancing by the logical count makes later overlays blend over the
    						// logical colors.
    						index += logicalOverlays.size();
    						logicalsFinished = true;
    					}
    				}
    				else {
    					success = true;
    					for (int ctrPart = 0; ctrPart < surface.getNumParts(); ctrPart++) {
    						FloatBuffer colors = surface.getColorsBuffer(ctrPart);
    						if (colors == null) {
    							// Created on first use with four floats per point and registered
    							// on the surface, so later calls reuse it.
    							colors = Buffers.newDirectFloatBuffer(surface.getNumPoints(ctrPart) * 4);
    							surface.addColorsData(colors, ctrPart);
    						}
    	
    						FloatBuffer scalars = so.getScalars(ctrPart);
    	
    						int num = scalars.capacity();
    						for (int ctr = 0; ctr < num; ctr++) {
    							float value = scalars.get(ctr);
    	
    							// In the test below, a normal overlay with min 10 sends values at
    							// or below 10 to the base color. A negative overlay with min -10
    							// and max -50 does so for values at or above -10.
    							int position = ctr * 4;
    							//fix to not color based on values of Float.MIN_VALUE which indicates unfound point
    							if (hiding || MathUtilities.essentiallyEqual(value, Float.MIN_VALUE)
    		                            || (!isNegative && value <= minDynamic)
    		                            || (isNegative && value >= minDynamic)
    		                            || Math.abs(value - minDynamic) < EPSILON) {
    								//only the first overlay resets to the base color; later ones keep what is there
    								if (index == 0) {
    									colors.put(position, baseColor[0]);
    									colors.put(position + 1, baseColor[1]);
    									colors.put(position + 2, baseColor[2]);
    								}
    							} else if (
                                    (!isNegative && value >= maxDynamic)
                                    ||(isNegative && value <= maxDynamic)
                                    || Math.abs(value - maxDynamic) < EPSILON) {
    								if (index == 0) {
    									// At or past the upper threshold, the color saturates to
    									// LUT entry 255. Example: alpha 0.5, LUT red 255 and base
    									// red 0.2 give 0.5 + 0.1 = 0.6.
    									colors.put(position, alpha * (lut.lookupRed(255) / 255.0f * MULTIPLIER) + oneMinusAlpha * baseColor[0]);
    									colors.put(position + 1, alpha * (lut.lookupGreen(255) / 255.0f * MULTIPLIER) + oneMinusAlpha * baseColor[1]);
    									colors.put(position + 2, alpha * (lut.lookupBlue(255) / 255.0f * MULTIPLIER) + oneMinusAlpha * baseColor[2]);
    								} else {
    									//blend on top of the colors from the previous overlays
    									colors.put(position, alpha * (lut.lookupRed(255) / 255.0f * MULTIPLIER) + oneMinusAlpha * colors.get(position));
    									colors.put(position + 1, alpha * (lut.lookupGreen(255) / 255.0f * MULTIPLIER) + oneMinusAlpha * colors.get(position + 1));
    									colors.put(position + 2, alpha * (lut.lookupBlue(255) / 255.0f * MULTIPLIER) + oneMinusAlpha * colors.get(position + 2));
    								}
    							} else {
    							    int valueInt;
    							    // Adding 0.5 before truncating rounds non-negative values to
    							    // the nearest LUT index.
    							    valueInt = (int) (((value - min) * screenRatio) + 0.5);
    								if (index == 0) {
    									colors.put(position, alpha * (lut.lookupRed(valueInt) / 255.0f * MULTIPLIER) + oneMinusAlpha * baseColor[0]);
    									colors.put(position + 1, alpha * (lut.lookupGreen(valueInt) / 255.0f * MULTIPLIER) + oneMinusAlpha * baseColor[1]);
    									colors.put(position + 2, alpha * (lut.lookupBlue(valueInt) / 255.0f * MULTIPLIER) + oneMinusAlpha * baseColor[2]);
    								} else {
    									colors.put(position, alpha * (lut.lookupRed(valueInt) / 255.0f * MULTIPLIER) + oneMinusAlpha * colors.get(position));
    									colors.put(position + 1, alpha * (lut.lookupGreen(valueInt) / 255.0f * MULTIPLIER) + oneMinusAlpha * colors.get(position + 1));
    									colors.put(position + 2, alpha * (lut.lookupBlue(valueInt) / 255.0f * MULTIPLIER) + oneMinusAlpha * colors.get(position + 2));
    								}
    							}
    	
    							// The alpha channel always comes from material transparency,
    							// whatever the overlay alpha.
    							colors.put(position + 3, materialAlpha);
    						}
    					}
    					// Only non-logical overlays advance the count by one.
    					index++;
    				}
    			}
			}
		}
		// True once any overlay has written to the buffers, including the logical pass.
		return success;
	}
	
	/**
	 * For each vertex, gathers the logical overlays whose scalar passes its lower threshold and
	 * sums their volumes' hash codes. The logical manager turns that sum into a packed RGB color.
	 * Vertices matching no overlay, or getting color 0, are reset to the base color only when
	 * startIndex is 0; otherwise their existing color is kept.
	 */
	private void doLogicals(int startIndex, SurfaceOverlay so) {
		LogicalAnalysisTool logicalManager = viewer.getLogicalManager();
		Enumeration<LogicalOverlay> en = logicalOverlays.elements();
		int numLogicals = logicalOverlays.size();
		// Copied into an array so the per-vertex inner loop avoids re-enumerating the vector.
		LogicalOverlay [] logicals = new LogicalOverlay[numLogicals];
		float materialAlpha = 1.0f - surface.getMaterial().getTransparency();
		float [] baseColor = surface.getMaterial().getColor().getColorComponents(null);
		
		int index = 0;
		while (en.hasMoreElements()) {
			logicals[index++] = en.nextElement();
		}
		
		for (int ctrPart = 0; ctrPart < surface.getNumParts(); ctrPart++) {
			FloatBuffer  colors = surface.getColorsBuffer(ctrPart);
			if (colors == null) {
				colors = Buffers.newDirectFloatBuffer(surface.getNumPoints(ctrPart) * 4);
				surface.addColorsData(colors, ctrPart);
			}
	
			// Vertex count comes from the triggering overlay's scalars. Each logical overlay's
			// scalars for this part are read at the same indices.
			int num = so.getScalars(ctrPart).capacity();
			
	        for (int ctr = 0; ctr < num; ctr++) {
	        	int position = ctr * 4;
	            
	            boolean doLogical = false;
	            int overlayHash = 0;
	            for (LogicalOverlay lo : logicals) {
	                ScreenVolume screenVolume = (ScreenVolume) lo.getOverlay();
	                
	                FloatBuffer scalars = lo.getSurfaceOverlay().getScalars(ctrPart);
	                
	                float value = scalars.get(ctr);
	                // Same test as updateColors, inverted: not the Float.MIN_VALUE marker, above
	                // minDynamic for normal overlays or below it for negative ones, and not within
	                // EPSILON of it.
	                if (!MathUtilities.essentiallyEqual(value, Float.MIN_VALUE) && (lo.isNegative() || !(value <= lo.getMinDynamic())) && (!lo.isNegative() || !(value >= lo.getMinDynamic())) && !(Math.abs(value - lo.getMinDynamic()) < EPSILON)) {
	                	doLogical = true;
	                	// Summing makes the key independent of overlay order, so one set of
	                	// volumes always gives the same key.
	                	overlayHash += screenVolume.getVolume().hashCode();
	    			}
	            }
	            
	            if (doLogical) {
	            	int color = 0;
					if (logicalManager != null) {
	                	color = logicalManager.getColorOfVoxel(overlayHash);
	                }
	            	
	        		// Zero means no color was found or there is no manager.
	        		if (color != 0) {
	        			// Unpacks 0xRRGGBB. For example, 0xFF8000 gives red 1.0, green 128/255 ≈
	        			// 0.502 and blue 0.
	        			colors.put(position, (float)(((color >> 16) & 0xff) / 255.0));
				        colors.put(position + 1, (float)(((color >> 8) & 0xff) / 255.0));
				        colors.put(position + 2, (float)(((color >> 0) & 0xff) / 255.0));
	        		} else if (startIndex == 0) {
	                	colors.put(position, baseColor[0]);
	    				colors.put(position + 1, baseColor[1]);
	    				colors.put(position + 2, baseColor[2]);
	                }
	            } else if (startIndex == 0) {
	                colors.put(position, baseColor[0]);
    				colors.put(position + 1, baseColor[1]);
    				colors.put(position + 2, baseColor[2]);
	            }
	            colors.put(position + 3, materialAlpha);
                }
            }
    }
	
	/**
	 * Creates one LogicalOverlay per logical, visible, non-building overlay, recording whether its
	 * range is reversed. Returns an empty vector when every logical is hidden. Dynamic bounds are
	 * also written back to every overlay with a screen volume.
	 */
	private Vector<LogicalOverlay> findLogicals() {
		LogicalAnalysisTool logicalManager = viewer.getLogicalManager();
		boolean allLogicalsHidden = logicalManager != null && logicalManager.allLogicalHidden();
		
		Vector<LogicalOverlay> logicalOverlays = new Vector<LogicalOverlay>();
		
		Enumeration<SurfaceOverlay> en = surfaceOverlays.elements();
		
		if (!allLogicalsHidden) {
            while (en.hasMoreElements()) {
        		SurfaceOverlay so = en.nextElement();
        		
        		ScreenVolume screenVol = so.getOverlay();
        		
        		float min, max;
        		
        		if (screenVol != null) {
        			min = viewer.getMango().getToolBox().getScreenMinOf(screenVol);
        			max = viewer.getMango().getToolBox().getScreenMaxOf(screenVol);
        		}
        		else {
        			min = so.getMin();
        			max = so.getMax();
        		}
        		
        		boolean isNegative = min > max;
        		
        		LookupTableManager lut = null;
        		
        		if (screenVol != null) {
        			lut = screenVol.getLookupTableManager();
        		}
        		else {
        			lut = LookupTableManager.createLookupTableManager(LookupTableManager.findIndex(so.getColorTableName()), true);
        			if (lut == null) {
        				lut = LookupTableManager.createLookupTableManager(3, true);
        			}
        			lut.initLUT();
        		}
        		
        	    float minDynamic = min, maxDynamic = max;
        	    
    			if (screenVol != null) {
        			// Reads the dynamic range from the screen volume directly, where updateColors
        			// asks the toolbox.
        			minDynamic = (float) screenVol.getDynamicScreenMin();
        			maxDynamic = (float) screenVol.getDynamicScreenMax();
        			
        			so.setMin(minDynamic);
    				so.setMax(maxDynamic);
        		}
        		
        		boolean hiding = screenVol != null ? screenVol.isHidden() : false;
        		
        		boolean isLogical = screenVol != null && screenVol.isLogical();
        		
        	    if (isLogical && !hiding && !so.isBuilding()) {
        	    	LogicalOverlay lo = new LogicalOverlay();
        	    	
        			lo.setOverlay(screenVol);
        			lo.setSurfaceOverlay(so);
        			lo.setNegative(isNegative);
        			
        			logicalOverlays.add(lo);
                }
            }
		}
		
		return logicalOverlays;
	}

}
