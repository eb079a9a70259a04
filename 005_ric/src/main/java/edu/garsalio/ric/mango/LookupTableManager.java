/*
 * Builds and maintains a 256-entry, four-band byte lookup table (alpha, red, green, blue) that
 * turns grayscale values 0–255 into RGBA colors for use with LookupOp. Colors come from an ordered
 * array of knots. Each knot holds a position from 0 to 1, a color and a flag that picks flat color
 * or a blend toward the next knot. Knots are spread across the window minLUT..maxLUT, and entries
 * outside the window take the end colors. With at most two knots, an optional expression can
 * replace the linear blend position. Callers create an instance, call initLUT once to allocate the
 * arrays, and then call the updateLUT variants after changing the window, knots, expression or
 * alpha; static readers and a writer move knots to and from Properties files.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.ImageOperationTreeNode;

import java.awt.Color;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteOrder;
import java.util.Properties;
import java.util.StringTokenizer;

//represents an RGB color map for a 256 grayscale image
public class LookupTableManager {
	/**
	 * Wraps LUT; both are created only in initLUT, so this is null until initLUT has run.
	 */
	protected LookupOp lutOp;
	
	//LUT stuff
	private byte[][] LUTarray;
	/**
	 * Per-channel views of the rows of LUTarray; the update methods write into these 256-entry
	 * arrays and never rebuild LUT or lutOp.
	 */
	private byte[] LUTarrayA;
	private byte[] LUTarrayR;
	private byte[] LUTarrayG;
	private byte[] LUTarrayB;
	/**
	 * Built in initLUT from LUTarray with offset 0, so input values 0 to 255 index the arrays
	 * directly.
	 */
	private ByteLookupTable LUT;
	/**
	 * Window of input values over which the knot positions are spread; entries at or below minLUT
	 * take the first knot's color and entries above maxLUT take the last knot's color.
	 */
	private int minLUT;
	private int maxLUT;

	private String name;
	
	/**
	 * Expected in ascending val order starting at 0, because each pass finds a value's segment by
	 * comparing it with consecutive thresholds.
	 */
	private LookupTableKnot[] knots;
	private LookupTableKnot knotMin;
	private LookupTableKnot knotMax;
	/**
	 * Knot positions mapped to input values as val * (maxLUT - minLUT) + minLUT; for example, with
	 * a window of 50..150, a knot at 0.5 sits at 100.
	 */
	private double[] knotThresholds;
	/**
	 * 255 divided by each segment's width, so (value - segment start) * ratio runs from 0 to 255
	 * across that segment; a 50..100 segment gets 5.1.
	 */
	private double[] knotRangeRatios;
	
	/**
	 * 256 expression results clamped to 0..1, or null when no expression is active; when present
	 * they drive the blend between knots[0] and knots[1].
	 */
	private double[] expressionValues;
	
	private boolean isBaseImage;
	
	/**
	 * Alpha written for entries above minLUT; a base image always gets 255.
	 */
	private int alpha;
	/**
	 * Alpha written for entries at or below minLUT: 255 for a base image, so it stays opaque, and
	 * 0 for any other image.
	 */
	private int alphaMin;
	public static final int LUT_MIN = 0;
	public static final int LUT_MAX = 255;
	/**
	 * Static, so it is shared by every instance: the last alpha set on any non-base manager
	 * becomes the starting alpha of the next non-base manager.
	 */
	private static int lastSetAlpha = 255;
	
	//predefined types
	public static final int TYPE_GREYSCALE = 0;
	public static final int TYPE_INVERTED = 1;
	public static final int TYPE_COMPRESSOR = 2;
	public static final int TYPE_RED2WHITE = 3;
	public static final int TYPE_GREEN2WHITE = 4;
	public static final int TYPE_BLUE2WHITE = 5;
	public static final int TYPE_ORANGE2WHITE = 6;
	public static final int TYPE_PURPLE2WHITE = 7;
	public static final int TYPE_RED = 8;
	public static final int TYPE_GREEN = 9;
	public static final int TYPE_BLUE = 10;
	public static final int TYPE_SPECTRUM_BW = 11;
	public static final int TYPE_RED2YELLOW = 12;
	public static final int TYPE_BLUE2GREEN = 13;
	public static final int TYPE_HOT2COLD = 14;
	public static final int TYPE_GOLD = 15;
	
	/**
	 * Property keys used by readLUT and writeLUT; knots are stored as Knot0, Knot1 and so on, one
	 * key per knot index.
	 */
	public static final String EXPORT_NAME = "Name";
	public static final String EXPORT_NUMBER_OF_KNOTS = "NumberOfKnots";
	public static final String EXPORT_EXPRESSION = "Expression";
	public static final String EXPORT_KNOT = "Knot";
	
	public static final String EXPORT_COMMENT = "Mango Color LUT";
	
	public static final int WEB_MAX_LOADED = 8;
	
	/**
	 * Indexed by the TYPE_ constants, so the order here must match their values; for example,
	 * typeNames[TYPE_RED] is the name that isRed compares against.
	 */
	public static final String[] typeNames = new String[] {
	      "Grayscale",
	      "Grayscale (Inverted)",
	      "Grayscale (Compressed)",
	      "Red-to-White",
	      "Green-to-White",
	      "Blue-to-White",
	      "Orange-to-White",
	      "Purple-to-White",
	      "Red (Logical)",
	      "Green (Logical)",
	      "Blue (Logical)",
	      "Spectrum",
	      "Red-to-Yellow",
	      "Blue-to-Green",
	      "Hot-and-Cold",
	      "Gold"
	};
	
	//must follow typeNames, which the factory method reads
	public static final LookupTableManager defaultLUT = createLookupTableManager(TYPE_SPECTRUM_BW, false);
	static {
		// The factory does not allocate the lookup arrays, so the shared default gets them here
		// before any caller can use its table.
		defaultLUT.initLUT();
	}
	
	/**
	 * Does not allocate or fill the lookup table; initLUT must run before the table, the op or the
	 * lookup methods are usable.
	 */
	public LookupTableManager(String aName, boolean baseImage, LookupTableKnot[] someKnots) {
		name = aName;
		initializeManager(baseImage, someKnots);
	}
	
	//given name, will find corresponding LUT index
	public static int findIndex(String name) {
    // Exact, case-sensitive comparison; a name that matches no entry gives -1.
    for(int ctr=0;ctr<typeNames.length;ctr++) {
      if(typeNames[ctr].equals(name))
        return ctr;
    }
    return -1;
	}
	
	public void setExpression(String newExpression) {
	  // An expression blends only between knots[0] and knots[1], so it is refused and cleared when
	  // there are more than two knots.
	  if(knots.length > 2) {
	    expression = null;
	    expressionValues = null;
	    return;
	  }
	  
	  expression = newExpression;
	  
	  // Neither branch refreshes the lookup table; a forced updateLUT() is needed to show the
	  // change.
	  if(expression != null)
	    updateExpressionValues();
	  else
	    expressionValues = null;
	}
	
	public String getExpression() {
	  return expression;
	}
	
	private void updateExpressionValues() {
	  // The array is allocated once and then reused whenever the expression changes.
	  if(expressionValues == null)
      expressionValues = new double[256];
	  
	  StringBuffer operationString = new StringBuffer(expression);
	  
    // The buffer is passed to makeReplacements first, and its contents as left by that call are
    // then parsed into the tree, so these two calls must stay in this order.
    double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
    
    ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null);
    
    float temp;
    // Evaluates the expression once for each of the 256 table entries so that the table passes
    // only need an array lookup.
    for(int ctr=0;ctr<256;ctr++) {
      temp = (float)startNode.getResult(ctr, 0, 0, 0, true);
      // Clamping keeps each blend weight within 0..1, so the blended color never goes past either
      // end knot.
      if(temp > 1f)
        temp = 1f;
      else if(temp < 0f)
        temp = 0f;
      expressionValues[ctr] = temp;
    }
	}
	private String expression;
	
	public boolean isLogical() {
	  // True only for the three logical built-ins, detected by name, so renaming with setName
	  // changes the result.
	  return isRed() || isGreen() || isBlue();
	}
	
  public boolean isRed() {
    return name.equals(typeNames[TYPE_RED]);
  }
  
  public boolean isGreen() {
    return name.equals(typeNames[TYPE_GREEN]);
  }
  
  public boolean isBlue() {
    return name.equals(typeNames[TYPE_BLUE]);
  }
	
	/**
	 * Returns null for a type it does not recognise. Built-ins with useGradation false on a knot
	 * fill that knot's segment with one flat color. In Hot-and-Cold, this gives a black band from
	 * 0.45 to 0.55 between the blended blue-green and yellow-red halves.
	 */
	public static LookupTableManager createLookupTableManager(int type, boolean baseImage) {
		if(type == TYPE_GREYSCALE)
			return new LookupTableManager(typeNames[TYPE_GREYSCALE], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,0,0,0,true),new LookupTableKnot(1,1,1,1,false)});
		else if(type == TYPE_INVERTED)
			return new LookupTableManager(typeNames[TYPE_INVERTED], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,1,1,1,true),new LookupTableKnot(1,0,0,0,false)});
		else if(type == TYPE_COMPRESSOR) {
			// Two knots from black to white, with the expression bending the blend position
			// instead of moving linearly.
			LookupTableManager ltm = new LookupTableManager(typeNames[TYPE_COMPRESSOR], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,0,0,0,true),new LookupTableKnot(1,1,1,1,false)});
			ltm.setExpression("(1 - pow(2.71828, -5 * value)) / (1 - pow(2.71828, -5))");
			return ltm;
		} else if(type == TYPE_GOLD) {
			// Nine knots, so setExpression would refuse an expression on this map.
			return new LookupTableManager(typeNames[TYPE_GOLD], baseImage, new LookupTableKnot[] {
					new LookupTableKnot(0.00, 0.00, 0.00, 0.00, true),
					new LookupTableKnot(0.13, 0.19, 0.03, 0.00, true),
					new LookupTableKnot(0.25, 0.39, 0.12, 0.00, true),
					new LookupTableKnot(0.38, 0.59, 0.26, 0.00, true),
					new LookupTableKnot(0.50, 0.80, 0.46, 0.08, true),
					new LookupTableKnot(0.63, 0.99, 0.71, 0.21, true),
					new LookupTableKnot(0.75, 0.99, 0.88, 0.34, true),
					new LookupTableKnot(0.88, 0.99, 0.99, 0.48, true),
					new LookupTableKnot(1.00, 0.90, 0.95, 0.61, false)});
		}
		else if(type == TYPE_RED2WHITE)
			return new LookupTableManager(typeNames[TYPE_RED2WHITE], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,1,0,0,true),new LookupTableKnot(1,1,1,1,false)});
		else if(type == TYPE_ORANGE2WHITE)
			return new LookupTableManager(typeNames[TYPE_ORANGE2WHITE], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,1,.5f,0,true),new LookupTableKnot(1,1,1,1,false)});
		else if(type == TYPE_PURPLE2WHITE)
			return new LookupTableManager(typeNames[TYPE_PURPLE2WHITE], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,.5f,0,1,true),new LookupTableKnot(1,1,1,1,false)});
		else if(type == TYPE_GREEN2WHITE)
			return new LookupTableManager(typeNames[TYPE_GREEN2WHITE], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,0,1,0,true),new LookupTableKnot(1,1,1,1,false)});
		else if(type == TYPE_BLUE2WHITE)
			return new LookupTableManager(typeNames[TYPE_BLUE2WHITE], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,0,0,1,true),new LookupTableKnot(1,1,1,1,false)});
		else if(type == TYPE_RED)
			return new LookupTableManager(typeNames[TYPE_RED], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,1,0,0,false),new LookupTableKnot(1,1,0,0,false)});
		else if(type == TYPE_GREEN)
			return new LookupTableManager(typeNames[TYPE_GREEN], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,0,1,0,false),new LookupTableKnot(1,0,1,0,false)});
		else if(type == TYPE_BLUE)
			return new LookupTableManager(typeNames[TYPE_BLUE], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,0,0,1,false),new LookupTableKnot(1,0,0,1,false)});
		else if(type == TYPE_RED2YELLOW)
			return new LookupTableManager(typeNames[TYPE_RED2YELLOW], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,1,0,0,true),new LookupTableKnot(1,1,1,0,false)});
		else if(type == TYPE_BLUE2GREEN)
			return new LookupTableManager(typeNames[TYPE_BLUE2GREEN], baseImage, new LookupTableKnot[] {new LookupTableKnot(0,0,0,1,true),new LookupTableKnot(1,0,1,0,false)});
		else if(type == TYPE_SPECTRUM_BW)
			return new LookupTableManager(typeNames[TYPE_SPECTRUM_BW], baseImage, new LookupTableKnot[] {
							new LookupTableKnot(0,0,0,0,true),
							new LookupTableKnot(.1,0,0,1,true),
							new LookupTableKnot(.33,0,1,1,true),
							new LookupTableKnot(.5,0,1,0,true),
							new LookupTableKnot(.66,1,1,0,true),
							new LookupTableKnot(.9,1,0,0,true),
							new LookupTableKnot(1,1,1,1,false)});
		else if(type == TYPE_HOT2COLD)
			return new LookupTableManager(typeNames[TYPE_HOT2COLD], baseImage, new LookupTableKnot[] {
					new LookupTableKnot(0,0,0,1,true),
					new LookupTableKnot(.15,0,1,1,true),
					new LookupTableKnot(.3,0,1,0,true),
					new LookupTableKnot(.45, 0, 0, 0, false),
					new LookupTableKnot(.5, 0, 0, 0, false),
					new LookupTableKnot(.55, 0, 0, 0, true),
					new LookupTableKnot(.70,1,1,0,true),
					new LookupTableKnot(.85,1,0,0,true),
					new LookupTableKnot(1,1,1,1,false)});
		// Unknown type values fall through to here.
		return null;
	}
	
	public LookupTable getLookupTable() {
		return LUT;
	}
	
	public LookupOp getOp() {
		return lutOp;
	}
	
	public void initializeManager(boolean baseImage, LookupTableKnot[] someKnots) {
		isBaseImage = baseImage;
		// A stored alpha of 0 is replaced by 255, so a new overlay does not start out invisible.
		if(isBaseImage || lastSetAlpha == 0 )
			alpha = 255;
		else
			alpha = lastSetAlpha;
		alphaMin = isBaseImage ? 255 : 0;
		// Only stores the knots and sizes the work arrays; the table itself is not touched here.
		replaceKnots(someKnots);
	}
	
	public void replaceKnots(LookupTableKnot[] someKnots) {
		// The array is kept by reference, not copied. An empty array makes the sizing below throw.
		// A one-knot array gives no segments, so only the out-of-window branches color entries.
		knots = someKnots;
		knotThresholds = new double[knots.length];
		// One ratio per gap between neighbouring knots, hence one fewer than the number of knots.
		knotRangeRatios = new double[knots.length - 1];
		knotMin = knots[0];
		knotMax = knots[knots.length - 1];
	}
	
	public LookupTableKnot[] getKnots() {
		return knots;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String aName) {
		name = aName;
	}
	
	/**
	 * For a base image the value is ignored and lastSetAlpha is left unchanged.
	 */
	public void setAlpha(int val) {
		if(isBaseImage)
			alpha = 255;
		else {
			alpha = val;
			lastSetAlpha = val;
		}
		// A forced full rebuild, because the alpha of every entry may change; initLUT must already
		// have run.
		updateLUT();
	}
	
	public int getAlpha() { return alpha; }
	
	public int getMinLUT() { return minLUT; }
	public int getMaxLUT() { return maxLUT; }
	
	//creates the LUT arrays and fills them for the full range
	public void initLUT() {

		// Starts from the full 0..255 window.
		minLUT = LUT_MIN;
		maxLUT = LUT_MAX;
			
		// The band order of the table depends on byte order: G, R, A, B when big-endian, and R, G,
		// B, A otherwise. The channel arrays are assigned to whichever band carries that channel.
		LUTarray = new byte[4][];
		// The order is flipped on Unix and on Macs only when running Java 1.7.
		boolean useBigEndian = ByteOrder.nativeOrder().toString().equals("BIG_ENDIAN");
		String javaVersion = System.getProperty("java.version", "");
		if( PlatformSpecificSafe.isUnix && javaVersion.indexOf("1.7") != -1 )
			useBigEndian = !useBigEndian;

		if( PlatformSpecificSafe.isMac ) {
			if(javaVersion.toLowerCase().indexOf("1.7") != -1)
				useBigEndian = !useBigEndian;
		}
		
		// useBigEndian is the native order, inverted once when running on Unix or on a Mac with a
		// java.version containing "1.7".
		if(useBigEndian) {
			LUTarray[0] = LUTarrayG = new byte[256];
			LUTarray[1] = LUTarrayR = new byte[256];
			LUTarray[2] = LUTarrayA = new byte[256];
			LUTarray[3] = LUTarrayB = new byte[256];
		}
		else {
			LUTarray[1] = LUTarrayG = new byte[256];
			LUTarray[0] = LUTarrayR = new byte[256];
			LUTarray[3] = LUTarrayA = new byte[256];
			LUTarray[2] = LUTarrayB = new byte[256];
		}
        
        // Each band has 256 entries, so the op can index input values 0 to 255.
        LUT = new ByteLookupTable(0, LUTarray);
        lutOp = new LookupOp(LUT, null);
        
        // The window is the same as before but the arrays are empty, so the fill must be forced.
        updateLUT(maxLUT, minLUT, true);
	}
	
	//note: this method doesn't call updateImagePane()
	public void updateLUT() {
		// Forced rebuild over the current window; use it after changing the knots, expression or
		// alpha, because the two-argument form returns early when the window is unchanged.
		updateLUT(maxLUT, minLUT, true);
	}
	
	public void updateMinLUT(int minLUTnew) {
		// Entries above maxLUT are not rewritten here; they keep the values from the previous
		// fill, which still hold because maxLUT is unchanged.
		minLUT = minLUTnew;
		double range = maxLUT - minLUT, valueR = 0, valueG = 0, valueB = 0;
		//calculate real pixels values for knots
		for(int ctr=0;ctr<knots.length;ctr++)
			knotThresholds[ctr] = knots[ctr].val * range + minLUT;
		//calculate min-max ratios to expedite min-max gradation color calculations
		for(int ctr=0;ctr<knots.length-1;ctr++)
			knotRangeRatios[ctr] = 255.0 / (knotThresholds[ctr+1] - knotThresholds[ctr]);

		// Entries inside the window fall into exactly one segment, since each test is start <
		// value <= end; entries that fall into no segment are left as they were.
		for(int ctr=0;ctr<256;ctr++) {
			//all pixel values less than the lut min should be that of the min knot color
			if(ctr <= minLUT) {
				if(expressionValues != null) {
			    // With an expression, the lower region takes the blend at the expression's first
			    // entry rather than the first knot's color.
			    valueR = expressionValues[0];
			    valueB = expressionValues[0];
			    valueG = expressionValues[0];

			    LUTarrayA[ctr] = (byte)alphaMin;
			    LUTarrayR[ctr] = (byte)((1.0-valueR)*knots[0].rVal+valueR*knots[1].rVal);
					LUTarrayG[ctr] = (byte)((1.0-valueG)*knots[0].gVal+valueG*knots[1].gVal);
					LUTarrayB[ctr] = (byte)((1.0-valueB)*knots[0].bVal+valueB*knots[1].bVal);
			    
			  } else {
			    LUTarrayA[ctr] = (byte)alphaMin;
			    LUTarrayR[ctr] = (byte)knotMin.rVal;
			    LUTarrayG[ctr] = (byte)knotMin.gVal;
			    LUTarrayB[ctr] = (byte)knotMin.bVal;
			  }
			} else {
				// A zero-width segment can never match, so its infinite ratio is never used.
				for(int ctrKnot=0;ctrKnot<knots.length-1;ctrKnot++) {
					//find which knots enclose this value
					if(ctr > knotThresholds[ctrKnot] && ctr <= knotThresholds[ctrKnot+1]) {
						//assign min or max color if not using gradiation
						if(!knots[ctrKnot].useGradation && expressionValues == null) {
							LUTarrayA[ctr] = (byte)alpha;
							LUTarrayR[ctr] = (byte)knots[ctrKnot].rVal;
							LUTarrayG[ctr] = (byte)knots[ctrKnot].gVal;
							LUTarrayB[ctr] = (byte)knots[ctrKnot].bVal;
						}
						//otherwise, perform gradation
						else {
						  if(expressionValues != null) {
						    // With an expression there are only two knots, so knotRangeRatios[0]
						    // spans the whole window. For example, with window 0..255, value 128
						    // gives (128 * 1.0 + 0.5), truncated to index 128.
						    valueB = expressionValues[((int)((ctr - minLUT)*knotRangeRatios[0] + 0.5))];
						    valueG = valueB;
						    valueR = valueB;
						  } else {
						    //position within the knot range, offset by 0.5 and normalized to 0-1
						    valueR = ((ctr - knotThresholds[ctrKnot])*knotRangeRatios[ctrKnot] + 0.5)/255f;
						    valueG = ((ctr - knotThresholds[ctrKnot])*knotRangeRatios[ctrKnot] + 0.5)/255f;
						    valueB = ((ctr - knotThresholds[ctrKnot])*knotRangeRatios[ctrKnot] + 0.5)/255f;
						  }
							LUTarrayA[ctr] = (byte)alpha;
							// Linear mix of the segment's two knot colors. For a 0..255 window and
							// knots 0 and 1, value 1 gives weight (1 * 1.0 + 0.5) / 255, about
							// 0.006 toward knots[1].
							LUTarrayR[ctr] = (byte)((1.0-valueR)*knots[ctrKnot].rVal+valueR*knots[ctrKnot+1].rVal);
							LUTarrayG[ctr] = (byte)((1.0-valueG)*knots[ctrKnot].gVal+valueG*knots[ctrKnot+1].gVal);
							LUTarrayB[ctr] = (byte)((1.0-valueB)*knots[ctrKnot].bVal+valueB*knots[ctrKnot+1].bVal);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Not forced, so calling it with the current window does nothing.
	 */
	public void updateLUT(int maxLUTnew, int minLUTnew) {
		updateLUT(maxLUTnew, minLUTnew, false);
	}
	
	//note: these methods don't call updateImagePane()
	public void updateLUT(int maxLUTnew, int minLUTnew, boolean forceDoBoth) {
		// Chooses the cheapest refill: nothing when neither bound moved, a lower-side refill when
		// only min moved, an upper-side refill when only max moved, and a full pass when both
		// moved or when forced.
		if(maxLUTnew == maxLUT && minLUTnew == minLUT && !forceDoBoth)
			return;
		else if(maxLUTnew == maxLUT && minLUTnew != minLUT && !forceDoBoth)
			updateMinLUT(minLUTnew);
		else if(maxLUTnew != maxLUT && minLUTnew == minLUT && !forceDoBoth)
			updateMaxLUT(maxLUTnew);
		else {
				
			// Both bounds are stored before the thresholds are computed, since every threshold
			// depends on both.
			maxLUT = maxLUTnew;
			minLUT = minLUTnew;
			
			// When max equals min, every threshold equals minLUT, so every segment is empty and
			// only the two out-of-window branches fill entries.
			double range = maxLUT - minLUT, valueR = 0, valueG = 0, valueB = 0;
			//calculate real pixels values for knots
			for(int ctr=0;ctr<knots.length;ctr++)
				knotThresholds[ctr] = knots[ctr].val * range + minLUT;
			//calculate min-max ratios to expedite min-max gradation color calculations
			for(int ctr=0;ctr<knots.length-1;ctr++)
				knotRangeRatios[ctr] = 255.0 / (knotThresholds[ctr+1] - knotThresholds[ctr]);
			
			// Unlike the partial refills, this pass writes all three regions, so every entry is
			// set when the knot values are ascending and start at 0.
			for(int ctr=0;ctr<256;ctr++) {
				//all pixel values less than the lut min should be that of the min knot color
				if(ctr <= minLUT) {
					if(expressionValues != null) {
				    valueR = expressionValues[0];
				    valueB = expressionValues[0];
				    valueG = expressionValues[0];

				    LUTarrayA[ctr] = (byte)alphaMin;
				    LUTarrayR[ctr] = (byte)((1.0-valueR)*knots[0].rVal+valueR*knots[1].rVal);
						LUTarrayG[ctr] = (byte)((1.0-valueG)*knots[0].gVal+valueG*knots[1].gVal);
						LUTarrayB[ctr] = (byte)((1.0-valueB)*knots[0].bVal+valueB*knots[1].bVal);
				    
				  } else {
				    LUTarrayA[ctr] = (byte)alphaMin;
				    LUTarrayR[ctr] = (byte)knotMin.rVal;
				    LUTarrayG[ctr] = (byte)knotMin.gVal;
				    LUTarrayB[ctr] = (byte)knotMin.bVal;
				  }
				}
				//all pixel values greater than the lut max should be that of the max knot color
				else if(ctr > maxLUT) {
				  if(expressionValues != null) {
            // The upper region takes the expression's last entry as the blend weight between the
            // two knots.
            valueR = expressionValues[LUT_MAX];
            valueB = expressionValues[LUT_MAX];
            valueG = expressionValues[LUT_MAX];

            LUTarrayA[ctr] = (byte)alpha;
            // The opaque alpha is used here; only the lower region uses alphaMin.
            LUTarrayR[ctr] = (byte)((1.0-valueR)*knots[0].rVal+valueR*knots[1].rVal);
            LUTarrayG[ctr] = (byte)((1.0-valueG)*knots[0].gVal+valueG*knots[1].gVal);
            LUTarrayB[ctr] = (byte)((1.0-valueB)*knots[0].bVal+valueB*knots[1].bVal);
          } else {
						LUTarrayA[ctr] = (byte)alpha;
						LUTarrayR[ctr] = (byte)knotMax.rVal;
						LUTarrayG[ctr] = (byte)knotMax.gVal;
						LUTarrayB[ctr] = (byte)knotMax.bVal;
					}
				}
				else {
					// Same segment search as in updateMinLUT, applied to the values strictly
					// between minLUT and maxLUT.
					for(int ctrKnot=0;ctrKnot<knots.length-1;ctrKnot++) {
						//find which knots enclose this value
						if(ctr > knotThresholds[ctrKnot] && ctr <= knotThresholds[ctrKnot+1]) {
							//assign min or max color if not using gradiation
							if(!knots[ctrKnot].useGradation && expressionValues == null) {
								LUTarrayA[ctr] = (byte)alpha;
								LUTarrayR[ctr] = (byte)knots[ctrKnot].rVal;
								LUTarrayG[ctr] = (byte)knots[ctrKnot].gVal;
								LUTarrayB[ctr] = (byte)knots[ctrKnot].bVal;
							}
							//otherwise, perform gradation
							else {
								if(expressionValues != null) {
                  // The index stays within 0..255 because the value lies inside the window and
                  // knotRangeRatios[0] is 255 divided by the window width.
                  valueB = expressionValues[((int)((ctr - minLUT)*knotRangeRatios[0] + 0.5))];
                  valueG = valueB;
                  valueR = valueB;
                } else {
                  //position within the knot range, offset by 0.5 and normalized to 0-1
                  valueR = ((ctr - knotThresholds[ctrKnot])*knotRangeRatios[ctrKnot] + 0.5)/255f;
                  valueG = ((ctr - knotThresholds[ctrKnot])*knotRangeRatios[ctrKnot] + 0.5)/255f;
                  valueB = ((ctr - knotThresholds[ctrKnot])*knotRangeRatios[ctrKnot] + 0.5)/255f;
                }
								LUTarrayA[ctr] = (byte)alpha;
								// A segment whose start knot has useGradation false keeps the
								// start knot's flat color unless an expression is active.
								LUTarrayR[ctr] = (byte)((1.0-valueR)*knots[ctrKnot].rVal+valueR*knots[ctrKnot+1].rVal);
								LUTarrayG[ctr] = (byte)((1.0-valueG)*knots[ctrKnot].gVal+valueG*knots[ctrKnot+1].gVal);
								LUTarrayB[ctr] = (byte)((1.0-valueB)*knots[ctrKnot].bVal+valueB*knots[ctrKnot+1].bVal);
							}
						}
					}
				}
			}
		}
	}
	
	public void updateMaxLUT(int maxLUTnew) {
		// Entries at or below minLUT are not rewritten here: with ascending knot values starting
		// at 0, no segment can claim them, so they keep the values from the previous fill.
		maxLUT = maxLUTnew;
		
		double range = maxLUT - minLUT, valueR = 0, valueG = 0, valueB = 0;
		//calculate real pixels values for knots
		for(int ctr=0;ctr<knots.length;ctr++)
			knotThresholds[ctr] = knots[ctr].val * range + minLUT;
		//calculate min-max ratios to expedite min-max gradation color calculations
		for(int ctr=0;ctr<knots.length-1;ctr++)
			knotRangeRatios[ctr] = 255.0 / (knotThresholds[ctr+1] - knotThresholds[ctr]);

		// Only the upper region and the in-window segments are refilled.
		for(int ctr=0;ctr<256;ctr++) {
			//all pixel values greater than the lut max should be that of the max knot color
			if(ctr > maxLUT) {
			  if(expressionValues != null) {
          valueR = expressionValues[LUT_MAX];
          valueB = expressionValues[LUT_MAX];
          valueG = expressionValues[LUT_MAX];

          LUTarrayA[ctr] = (byte)alpha;
          LUTarrayR[ctr] = (byte)((1.0-valueR)*knots[0].rVal+valueR*knots[1].rVal);
          LUTarrayG[ctr] = (byte)((1.0-valueG)*knots[0].gVal+valueG*knots[1].gVal);
          LUTarrayB[ctr] = (byte)((1.0-valueB)*knots[0].bVal+valueB*knots[1].bVal);
			  } else {
					LUTarrayA[ctr] = (byte)alpha;
					LUTarrayR[ctr] = (byte)knotMax.rVal;
					LUTarrayG[ctr] = (byte)knotMax.gVal;
					LUTarrayB[ctr] = (byte)knotMax.bVal;
				}
			}
			else {
				for(int ctrKnot=0;ctrKnot<knots.length-1;ctrKnot++) {
					//find which knots enclose this value
					if(ctr > knotThresholds[ctrKnot] && ctr <= knotThresholds[ctrKnot+1]) {
						//assign min or max color if not using gradiation
						if(!knots[ctrKnot].useGradation && expressionValues == null) {
							LUTarrayA[ctr] = (byte)alpha;
							LUTarrayR[ctr] = (byte)knots[ctrKnot].rVal;
							LUTarrayG[ctr] = (byte)knots[ctrKnot].gVal;
							LUTarrayB[ctr] = (byte)knots[ctrKnot].bVal;
						}
						//otherwise, perform gradation
						else {
							if(expressionValues != null) {
                valueB = expressionValues[((int)((ctr - minLUT)*knotRangeRatios[0] + 0.5))];
                valueG = valueB;
                valueR = valueB;
              } else {
                //position within the knot range, offset by 0.5 and normalized to 0-1
                valueR = ((ctr - knotThresholds[ctrKnot])*knotRangeRatios[ctrKnot] + 0.5)/255f;
                valueG = ((ctr - knotThresholds[ctrKnot])*knotRangeRatios[ctrKnot] + 0.5)/255f;
                valueB = ((ctr - knotThresholds[ctrKnot])*knotRangeRatios[ctrKnot] + 0.5)/255f;
              }
							LUTarrayA[ctr] = (byte)alpha;
							LUTarrayR[ctr] = (byte)((1.0-valueR)*knots[ctrKnot].rVal+valueR*knots[ctrKnot+1].rVal);
							LUTarrayG[ctr] = (byte)((1.0-valueG)*knots[ctrKnot].gVal+valueG*knots[ctrKnot+1].gVal);
							LUTarrayB[ctr] = (byte)((1.0-valueB)*knots[ctrKnot].bVal+valueB*knots[ctrKnot+1].bVal);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Indexes outside 0..255 give 0 instead of throwing.
	 */
	public int lookupRed(int index) {
		if(index >= 0 && index < 256)
			//to undo "signedness" of Red color array
			return LUTarrayR[index] & 0x000000ff;
		else //index out of range
			return 0;
	}
	
	public int lookupGreen(int index) {
		if(index >= 0 && index < 256)
			//to undo "signedness" of Green color array
			return LUTarrayG[index] & 0x000000ff;
		else //index out of range
			return 0;
	}
	
	public int lookupBlue(int index) {
		if(index >= 0 && index < 256)
			//to undo "signedness" of Blue color array
			return LUTarrayB[index] & 0x000000ff;
		else //index out of range
			return 0;
	}
	
	public LookupOp getLookupOp() {
		return lutOp;
	}
	
	//returns the color for the max of range grayscale value
	public Color getMaximumColor() {
		// Reads the last table entry. It is the last knot's color whenever maxLUT is below 255 and
		// no expression is active. Channels are divided by 255 to give float components from 0 to
		// 1.
		return new Color(lookupRed(LUT_MAX)/255f, lookupGreen(LUT_MAX)/255f, lookupBlue(LUT_MAX)/255f);
	}
	
	//returns the color for the min of range grayscale value
	public Color getMinimumColor() {
		return new Color(lookupRed(0)/255f, lookupGreen(0)/255f, lookupBlue(0)/255f);
	}
	
	/**
	 * Only the first line is read. It must hold Name="...", optionally Expression="...", then
	 * NumberOfKnots=N followed by a space, then N Knot[...] groups. Each group's fields appear in
	 * the order V, R, G, B, GRAD as key=value, with one separating character before the next key.
	 * The result is null if parsing fails.
	 */
	public static LookupTableManager readLUTOldFormat(File file) {
		// Every step throws on a format mismatch, for example indexOf returning -1 followed by
		// substring; the catch turns any such failure into a null result.
		BufferedReader reader = null;
		String line = null;
		LookupTableKnot[] knots = null;
		String lutName = null;
		String expression = null;
		LookupTableManager lut = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			line = reader.readLine();
			// firstQuoteIndex lands on the opening quote just after Name=, and the name is the
			// text up to the next quote. For example, Name="Gold" gives Gold.
			int nameIndex = line.indexOf("Name=");
			int firstQuoteIndex = nameIndex + 5;
			int lastQuoteIndex = line.indexOf("\"", firstQuoteIndex + 1);
			lutName = line.substring(firstQuoteIndex + 1, lastQuoteIndex);
			int expressionIndex = line.indexOf("Expression");
			if(expressionIndex != -1) {
				firstQuoteIndex = line.indexOf("\"", expressionIndex);
				lastQuoteIndex = line.indexOf("\"", firstQuoteIndex + 1);
				expression = line.substring(firstQuoteIndex + 1, lastQuoteIndex);
			}
			// The 14 characters of NumberOfKnots= are skipped, and the count ends at the next
			// space; a missing space makes the substring call throw.
			int numKnotsStartIndex = line.indexOf("NumberOfKnots=") + 14;
			int numKnotsEndIndex = line.indexOf(" ", numKnotsStartIndex);
			int numKnots = Integer.parseInt(line.substring(numKnotsStartIndex, numKnotsEndIndex));
			knots = new LookupTableKnot[numKnots];
			double val = 0; int blue = 0; int green = 0; int red = 0; boolean gradient = false;
			
			int knotIndex, valIndex, redIndex, greenIndex, blueIndex, gradientIndex, endIndex;
			int lastKnotIndex = 0;
			for(int ctrKnots=0;ctrKnots<numKnots;ctrKnots++) {
				// The search starts one character past the previous group's start, so each pass
				// moves on to the next Knot[ group.
				knotIndex = line.indexOf("Knot[", lastKnotIndex + 1);
				valIndex = line.indexOf("V", knotIndex);
				redIndex = line.indexOf("R", knotIndex);
				greenIndex = line.indexOf("G", knotIndex);
				blueIndex = line.indexOf("B", knotIndex);
				gradientIndex = line.indexOf("GRAD", knotIndex);
				endIndex = line.indexOf("]", knotIndex);
				// Each field skips its key and the = sign, then stops one character before the
				// next key. With V=0.5 R=255 G=0 B=0 GRAD=true, this yields 0.5, 255, 0, 0 and
				// true.
				val = Double.parseDouble(line.substring(valIndex + 2, redIndex - 1));
				red = Integer.parseInt(line.substring(redIndex + 2, greenIndex - 1));
				green = Integer.parseInt(line.substring(greenIndex + 2, blueIndex - 1));
				blue = Integer.parseInt(line.substring(blueIndex + 2, gradientIndex - 1));
				gradient = Boolean.parseBoolean(line.substring(gradientIndex + 5, endIndex));
				knots[ctrKnots] = new LookupTableKnot();
				knots[ctrKnots].setVal(val);
				knots[ctrKnots].setRed(red);
				knots[ctrKnots].setGreen(green);
				knots[ctrKnots].setBlue(blue);
				knots[ctrKnots].setGradient(gradient);
				lastKnotIndex = knotIndex;
				// The manager is rebuilt on every pass over the same knots array, so the last pass
				// leaves one built from all the knots. With a count of zero, the loop never runs
				// and the method returns null without printing anything.
				lut = new LookupTableManager(lutName, false, knots);
				lut.setExpression(expression);
			}
		}
		catch(Exception ex) {
			// Any partially built manager is discarded, so callers see only null on failure.
			lut = null;
			System.err.println("Problem reading LUT file!");
			System.err.println("readLUTOldFormat(): " + ex.getMessage());
		}
		finally {
			try {
				// Close failures are ignored, including the case where the file never opened and
				// the reader is still null.
				reader.close();
			}
			catch(Exception ex) {
			}
		}
		return lut;
	}
	
	/**
	 * Reads the Properties layout written by writeLUT. If that fails and the URI is a file, it
	 * retries the file with readLUTOldFormat.
	 */
	public static LookupTableManager readLUT(URI uri) {
		LookupTableManager lut = null;
		InputStream input = null;
		try {
			LookupTableKnot[] knots = null;
			input = Utilities.getInputStream(uri, false);
			Properties props = new Properties();
			props.load(input);
			String name = props.getProperty(EXPORT_NAME).trim();
			String expression = props.getProperty(EXPORT_EXPRESSION);
			// A missing Name or NumberOfKnots key makes trim throw, which sends control to the
			// fallback.
			int numKnots = Integer.parseInt(props.getProperty(EXPORT_NUMBER_OF_KNOTS).trim());
			knots = new LookupTableKnot[numKnots];
			for(int ctr=0;ctr<numKnots;ctr++) {
				// Each knot is whitespace-separated: position, red, green, blue, then an optional
				// gradient flag.
				String knot = props.getProperty(EXPORT_KNOT + ctr);
				StringTokenizer st = new StringTokenizer(knot);
				double value = Double.parseDouble(st.nextToken());
				int red = Integer.parseInt(st.nextToken());
				int green = Integer.parseInt(st.nextToken());
				int blue = Integer.parseInt(st.nextToken());
				boolean isGradient = false;
				// Only the integer 1 turns gradation on; a missing fifth token leaves it off.
				if(st.hasMoreTokens())
					isGradient = Integer.parseInt(st.nextToken()) == 1;
				knots[ctr] = new LookupTableKnot();
				knots[ctr].setVal(value);
				knots[ctr].setRed(red);
				knots[ctr].setGreen(green);
				knots[ctr].setBlue(blue);
				knots[ctr].setGradient(isGradient);
			}
			lut = new LookupTableManager(name, false, knots);
			lut.setExpression(expression);
		} catch(Exception ex) {
			// The error is reported only when the URI is not a file or the old format also fails
			// to parse.
			if(Utilities.URIisFile(uri))
				lut = readLUTOldFormat(new File(uri));
			if(lut == null) {
				System.err.println("Problem reading LUT file!");
				System.err.println("readLUT(): " + ex.getMessage());
			}
		} finally {
			try {
				input.close();
			} catch(Exception ex) {}
		}
		return lut;
	}
	
	/**
	 * Writes the Properties layout that readLUT reads. The name is taken from the argument, not
	 * from lut. Any failure is printed and leaves the file as far as it was written.
	 */
	public static void writeLUT(String lutName, LUT lut, File lutFile) {
		LookupTableKnot[] someKnots = lut.getKnots();
		String expression = lut.getExpression();
		BufferedOutputStream output = null;
		try {
			Properties props = new Properties();
			props.setProperty(LookupTableManager.EXPORT_NAME, lutName);
			props.setProperty(LookupTableManager.EXPORT_NUMBER_OF_KNOTS, "" + someKnots.length);
			// Omitting the key lets readLUT read a null expression, which clears it on load.
			if(expression != null)
				props.setProperty(LookupTableManager.EXPORT_EXPRESSION, expression);
			for(int ctr=0;ctr<someKnots.length;ctr++)
				props.setProperty(LookupTableManager.EXPORT_KNOT + ctr, someKnots[ctr].toString());
			output = new BufferedOutputStream(new FileOutputStream(lutFile));
			props.store(output, LookupTableManager.EXPORT_COMMENT);
		} catch(Exception ex) {
			System.err.println("Problem writing LUT file!");
			System.err.println("writeLUT(): " + ex.getMessage());
		} finally {
			try {
				// Close failures are ignored, including the case where the output stream was never
				// opened and output is still null.
				output.close();
			}
			catch(Exception ex) {
			}
		}
	}
	
	@Override
	public String toString() {
		// For the built-in types this is the typeNames entry.
		return name;
	}
}
