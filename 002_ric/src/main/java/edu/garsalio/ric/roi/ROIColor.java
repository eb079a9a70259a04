/*
 * Builds a fixed 64-entry palette from eight 8-shade families and serves it in three forms with
 * shared indices. The static block fills COLORS row by row, taking shade ORDER[row] from each
 * family in the sequence RED, GREEN, BLUE, YELLOW_ORANGE, SALMON_BROWN, MAGENTA, VIOLET, GRAY.
 * Entry i is therefore family i % 8 at shade ORDER[i / 8], and its brighter and translucent
 * variants use the same i. ROIColor objects pair a color with that index, either in table order
 * through getROIColors or regrouped by shade through getColorsDisplayOrder.
 */
package edu.garsalio.ric.roi;

import java.awt.Color;
import java.util.TreeSet;
import java.util.Vector;

public final class ROIColor {
	/**
	 * Can be replaced by setColor, so it may differ from COLORS[index] later.
	 */
	private Color color;
	/**
	 * Position in the 64-entry table: row (position in ORDER) times 8 plus family number.
	 */
	private final int index;
	/**
	 * Null until setLabel is called, in which case toString yields an empty string.
	 */
	private String label;
	
	private static final Color[] COLORS;
	private static final Color[] COLORS_BRIGHTER;
	private static final Color[] COLORS_TRANSPARENT;
	private static final ROIColor[] ROI_COLORS;
	
	/**
	 * Each family holds eight RGB values packed as 0xRRGGBB, which the Color(int) constructor
	 * below reads as opaque.
	 */
	private static final int[] BLUE = { 0x191970, 0xFF, 0x4169E1, 0x1E90FF, 0xBFFF, 0x87CEEB, 0xADD8E6, 0xAAFFFF };
	private static final int[] GRAY = { 0x2F4F4F, 0x494949, 0x696969, 0x708090, 0x8899AA, 0xA9A9A9, 0xD0C0C0, 0xD3DFD3 };
	private static final int[] GREEN = { 0x006000, 0x228B22, 0x00C000, 0x6B8E23, 0x8FBC8F, 0x3CB371, 0x00FF7F, 0xADFF2F };
	private static final int[] MAGENTA = { 0x9B0060, 0xD02090, 0xFF1493, 0xFF69B4, 0xFF00FF, 0xD87093, 0xFFB6C1, 0xFFE4E1 };
	/**
	 * A permutation of 0..7 choosing the shade column for each row: row 0 takes column 2, row 1
	 * takes column 1, and so on.
	 */
	private static final int[] ORDER = { 2, 1, 4, 6, 0, 3, 5, 7 };
	private static final int[] RED = { 0x800000, 0xD2691E, 0xFF0000, 0xFF4500, 0xFF6347, 0xF4A460, 0xF5DEB3, 0xFFE4E1 } ;
	private static final int[] SALMON_BROWN = { 0xB22222, 0xA52A2A, 0xCD5C5C, 0xF08080, 0xFA8072, 0xFFA07A, 0xDDD4B5, 0xFFE4C4 };
	private static final int[] VIOLET = { 0x600060, 0x9932CC, 0x8A2BE2, 0xBA55D3, 0xDA70D6, 0xDDA0DD, 0xD8BFD8, 0xE6E6FA };
	private static final int[] YELLOW_ORANGE = { 0xB8860B, 0xFF8C00, 0xFFA500, 0xFFD700, 0xFFFF00, 0xFFDEAD, 0xEEE8AA, 0xFFF8DC };
	
	/**
	 * Alpha out of 255, applied to every COLORS_TRANSPARENT entry.
	 */
	public static final int DEFAULT_ALPHA = 0x40;
	
	static {
		COLORS = new Color[64];
		COLORS_BRIGHTER = new Color[64];
		COLORS_TRANSPARENT = new Color[64];
		// Static initializers run in text order, so the family arrays are already filled here, and
		// getColorsBitPlaneOrder reads only them, not COLORS.
		ROI_COLORS = getColorsBitPlaneOrder();
		
		int colorIndex = 0;
		
		// Example: index 10 is row 1, family 2, so COLORS[10] = BLUE[ORDER[1]] = BLUE[1].
		for(int index : ORDER) {
			COLORS[colorIndex++] = new Color(RED[index]);
			COLORS[colorIndex++] = new Color(GREEN[index]);
			COLORS[colorIndex++] = new Color(BLUE[index]);
			COLORS[colorIndex++] = new Color(YELLOW_ORANGE[index]);
			COLORS[colorIndex++] = new Color(SALMON_BROWN[index]);
			COLORS[colorIndex++] = new Color(MAGENTA[index]);
			COLORS[colorIndex++] = new Color(VIOLET[index]);
			COLORS[colorIndex++] = new Color(GRAY[index]);
		}
		
		for(int ctr = 0; ctr < 64; ctr++) {
			final Color color = COLORS[ctr];
			
			COLORS_BRIGHTER[ctr] = color.brighter();
			// Keeps the brighter RGB and replaces its alpha with DEFAULT_ALPHA.
			COLORS_TRANSPARENT[ctr] = new Color(COLORS_BRIGHTER[ctr].getRed(), COLORS_BRIGHTER[ctr].getGreen(), COLORS_BRIGHTER[ctr].getBlue(), DEFAULT_ALPHA);
		}
	}
	
	/**
	 * Takes the first numBytes entries of ORDER, sorts them ascending, and emits eight colors per
	 * shade, giving 8 * numBytes entries whose indices still match the table. Example numBytes =
	 * 2: ORDER[0] = 2 and ORDER[1] = 1 sort to {1, 2}. Shade 1 is row 1, which yields indices
	 * 8..15, and shade 2 is row 0, which yields 0..7. numBytes above 8 throws
	 * ArrayIndexOutOfBoundsException, and zero or less gives an empty list.
	 */
	public static Vector<ROIColor> getColorsDisplayOrder(final int numBytes) {
		final Vector<ROIColor> colors = new Vector<>();
		final TreeSet<Integer> indices = new TreeSet<>();
		
		//put numbers in numerical display order...
		for(int ctr = 0; ctr < numBytes; ctr++) {
			indices.add(ORDER[ctr]);
		}
		
		for(int next : indices) {
			final int orderIndex = findOrderIndex(next);
			int colorIndex = 0;
			final int rowIndex = orderIndex * ORDER.length;
			
			colors.add(new ROIColor( new Color(RED[next]), rowIndex + colorIndex++ ));
			colors.add(new ROIColor( new Color(GREEN[next]), rowIndex + colorIndex++ ));
			colors.add(new ROIColor( new Color(BLUE[next]), rowIndex + colorIndex++ ));
			colors.add(new ROIColor( new Color(YELLOW_ORANGE[next]), rowIndex + colorIndex++ ));
			colors.add(new ROIColor( new Color(SALMON_BROWN[next]), rowIndex + colorIndex++ ));
			colors.add(new ROIColor( new Color(MAGENTA[next]), rowIndex + colorIndex++ ));
			colors.add(new ROIColor( new Color(VIOLET[next]), rowIndex + colorIndex++ ));
			colors.add(new ROIColor( new Color(GRAY[next]), rowIndex + colorIndex++ ));
		}
		
		return colors;
	}
	
	/**
	 * Inverse of ORDER, returning -1 if absent; its only caller passes values taken from ORDER.
	 */
	private static int findOrderIndex(final int value) {
		for(int ctr = 0; ctr < ORDER.length; ctr++) {
			if(ORDER[ctr] == value) {
				return ctr;
			}
		}
		
		return -1;
	}
	
	/**
	 * Element i gets index i and the same RGB as COLORS[i].
	 */
	private static ROIColor[] getColorsBitPlaneOrder() {
		final Vector<ROIColor> colors = new Vector<>();
		
		for(int ctr = 0; ctr < ORDER.length; ctr++) {
			int colorIndex = 0;
			
			colors.add(new ROIColor( new Color(RED[ORDER[ctr]]), (ctr * ORDER.length) + colorIndex++ ));
			colors.add(new ROIColor( new Color(GREEN[ORDER[ctr]]), (ctr * ORDER.length) + colorIndex++ ));
			colors.add(new ROIColor( new Color(BLUE[ORDER[ctr]]), (ctr * ORDER.length) + colorIndex++ ));
			colors.add(new ROIColor( new Color(YELLOW_ORANGE[ORDER[ctr]]), (ctr * ORDER.length) + colorIndex++ ));
			colors.add(new ROIColor( new Color(SALMON_BROWN[ORDER[ctr]]), (ctr * ORDER.length) + colorIndex++ ));
			colors.add(new ROIColor( new Color(MAGENTA[ORDER[ctr]]), (ctr * ORDER.length) + colorIndex++ ));
			colors.add(new ROIColor( new Color(VIOLET[ORDER[ctr]]), (ctr * ORDER.length) + colorIndex++ ));
			colors.add(new ROIColor( new Color(GRAY[ORDER[ctr]]), (ctr * ORDER.length) + colorIndex ));
		}
		
		return colors.toArray(new ROIColor[colors.size()]);
	}
	
	private ROIColor(final Color color, final int index) {
		this.color = color;
		this.index = index;
	}
	
	public Color getColor() {
		return color;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setColor(final Color color) {
		this.color = color;
	}
	
	public void setLabel(final String label) {
		this.label = label;
	}
	
	@Override
	public String toString() {
		if(label != null) {
			return label;
		}
		
		return "";
	}
	
	/**
	 * Valid indices are 0..63; anything else throws ArrayIndexOutOfBoundsException, as in the two
	 * lookups below.
	 */
	public static Color getColor(final int index) {
		return COLORS[index];
	}
	
	public static Color getBrighterColor(final int index) {
		return COLORS_BRIGHTER[index];
	}
	
	public static Color getTransparentColor(final int index) {
		return COLORS_TRANSPARENT[index];
	}
	
	/**
	 * Array clone is shallow, so callers get their own array but share the mutable ROIColor
	 * objects and see each other's setColor and setLabel changes.
	 */
	public static ROIColor[] getROIColors() {
		return ROI_COLORS.clone();
	}
}
