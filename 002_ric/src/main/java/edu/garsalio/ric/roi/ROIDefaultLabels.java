/*
 * Produces "Color N of M" labels, using display-order lists for 1, 2, 4 and 8 shade rows (8, 16,
 * 32 and 64 colors) built once at class load.
 */
package edu.garsalio.ric.roi;

import java.util.Vector;

public final class ROIDefaultLabels {
	public static final String TEXT_OF = " of ";
	public static final String TEXT_COLOR = "Color ";
	
	public static final Vector<ROIColor> COLORS_8BIT;
	public static final Vector<ROIColor> COLORS_16BIT;
	public static final Vector<ROIColor> COLORS_32BIT;
	public static final Vector<ROIColor> COLORS_64BIT;
	
	static {
		COLORS_8BIT = ROIColor.getColorsDisplayOrder(1);
		COLORS_16BIT = ROIColor.getColorsDisplayOrder(2);
		COLORS_32BIT = ROIColor.getColorsDisplayOrder(4);
		COLORS_64BIT = ROIColor.getColorsDisplayOrder(8);
	}
	
	private ROIDefaultLabels() {}
	
	/**
	 * Converts a table index to its 1-based position in the display-order list for maxColors.
	 * Example with maxColors 16: index 8 comes first in COLORS_16BIT, giving "Color 1 of 16",
	 * while index 0 gives "Color 9 of 16". An index not in the list yields "Color 0 of M", and any
	 * other maxColors yields "".
	 */
	public static String getDefaultLabelBitPlaneOrder(final int color, final int maxColors) {
		if(maxColors == 8) {
			return TEXT_COLOR + (findColorPosition(COLORS_8BIT, color) + 1) + TEXT_OF + maxColors;
		} else if(maxColors == 16) {
			return TEXT_COLOR + (findColorPosition(COLORS_16BIT, color) + 1) + TEXT_OF + maxColors;
		} else if(maxColors == 32) {
			return TEXT_COLOR + (findColorPosition(COLORS_32BIT, color) + 1) + TEXT_OF + maxColors;
		} else if(maxColors == 64) {
			return TEXT_COLOR + (findColorPosition(COLORS_64BIT, color) + 1) + TEXT_OF + maxColors;
		} else {
			return "";
		}
	}
	
	public static String getDefaultLabelDisplayOrder(final int index, final int maxColors) {
		return TEXT_COLOR + (index + 1) + TEXT_OF + maxColors;
	}
	
	private static int findColorPosition(final Vector<ROIColor> colors, final int color) {
		for(ROIColor roiColor : colors) {
			if(roiColor.getIndex() == color) {
				return colors.indexOf(roiColor);
			}
		}
		
		return -1;
	}
}
