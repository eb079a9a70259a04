/*
 * Groups screen volumes into a set ordered by URI, and keeps an array snapshot and a summed hash
 * code in step with that set. It also tracks a display color and mutually exclusive color flags.
 * Each add or remove rebuilds the array, marks every current member as logical, and recomputes the
 * hash, so the array and hash are current only after those calls. A new instance takes the next
 * color from a palette cycle that all instances share. deriveBestColor reads the ends of each
 * member's lookup table to build a brightened average color.
 */
package edu.garsalio.ric.mango;

import java.awt.Color;
import java.net.URI;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Logical {

	/**
	 * Ordered by the inner comparator, so volumes with equal URIs count as one member and a second
	 * add of the same URI is ignored.
	 */
	private Set<ScreenVolume> overlaySet;
	/**
	 * Snapshot of overlaySet in URI order; it stays null until the first add or remove, and each
	 * change replaces it rather than editing it.
	 */
	private ScreenVolume[] overlayArray;
	private Color color;
	/**
	 * At most one flag is true after any setAs call, because each of those calls clears the rest
	 * first.
	 */
	private boolean green, blue, red, yellow, magenta, cyan, white;
	private boolean hidden;
	/**
	 * Shared by all instances, so the order of construction decides each instance's starting
	 * palette color.
	 */
	private static int colorIndex = 0;
	/**
	 * Cached sum of member hash codes; it is 0 until the first add or remove.
	 */
	private int hashCode;
	
	public Logical() {
		overlaySet = new TreeSet<ScreenVolume>(new ScreenVolumeComparator());
		pickNewColor();
	}
	
	public void setColor(Color color) {
		this.color = color;
	}
	
	public Color getColor() {
		return color;
	}
	
	public void addOverlay(ScreenVolume sv) {
		overlaySet.add(sv);
		updateOverlayArray();
		updateHashCode();
	}
	
	private void updateOverlayArray() {
		overlayArray = new ScreenVolume[overlaySet.size()];
		Iterator<ScreenVolume> it = overlaySet.iterator();
		int index = 0;
		while (it.hasNext()) {
			overlayArray[index] = it.next();
			// Runs on every rebuild, so members added earlier are flagged again each time.
			overlayArray[index].setLogical(true);
			index++;
		}
	}
	
	private void pickNewColor() {
		// Wraps to the range 0..5 before the lookup, so the seventh instance created reuses the
		// first one's palette entry.
		colorIndex = colorIndex % 6;
		color = ScreenSlice.roiColors[colorIndex];
		colorIndex++;
	}
	
	public boolean contains(ScreenVolume sv) {
		return overlaySet.contains(sv);
	}
	
	public void setLogicalFlags() {
		Iterator<ScreenVolume> it = overlaySet.iterator();
		while (it.hasNext()) {
			it.next().setLogical(true);
		}
	}
	
	public int hashCode() {
		return hashCode;
	}
	
	private void updateHashCode() {
		hashCode = 0;
		// The sum does not depend on order, so the same members give the same value; int overflow
		// wraps around.
		for (int ctr = 0; ctr < overlayArray.length; ctr++) {
			hashCode += overlayArray[ctr].hashCode();
		}
	}
	
	class ScreenVolumeComparator implements Comparator<ScreenVolume> {
		public int compare(ScreenVolume obA, ScreenVolume obB) {
			URI uriA = obA.getURI();
			URI uriB = obB.getURI();
			return uriA.compareTo(uriB);
		}
		public boolean equals(Object ob) {
			return ob instanceof ScreenVolumeComparator;
		}
	}
	
	public int getNumOverlays() {
		return overlaySet.size();
	}
	
	public boolean removeOverlay(ScreenVolume ovly) {
		boolean success;
		success = overlaySet.remove(ovly);
		updateOverlayArray();
		updateHashCode();
		return success;
	}
	
	public Iterator<ScreenVolume> getIterator() {
		return overlaySet.iterator();
	}
	
	public void clearRGBFlags() {
		red = blue = green = yellow = magenta = cyan = white = false;
	}
	
	public boolean isGreen() {
		return green;
	}
	public void setAsGreen() {
		clearRGBFlags();
		green = true;
		color = new Color(0x00ff00);
	}
	public boolean isBlue() {
		return blue;
	}
	public void setAsBlue() {
		clearRGBFlags();
		blue = true;
		color = new Color(0x0000ff);
	}
	public boolean isRed() {
		return red;
	}
	public void setAsRed() {
		clearRGBFlags();
		red = true;
		color = new Color(0xff0000);
	}
	public boolean isYellow() {
		return yellow;
	}
	public void setAsYellow() {
		clearRGBFlags();
		yellow = true;
		color = new Color(0xffff00);
	}
	public boolean isCyan() {
		return cyan;
	}
	public void setAsCyan() {
		clearRGBFlags();
		cyan = true;
		color = new Color(0x00ffff);
	}
	public boolean isMagenta() {
		return magenta;
	}
	public void setAsMagenta() {
		clearRGBFlags();
		magenta = true;
		color = new Color(0xff00ff);
	}
	public boolean isWhite() {
		return white;
	}
	public void setAsWhite() {
		clearRGBFlags();
		white = true;
		color = new Color(0xffffff);
	}
	
	public boolean isRGB() {
		return red || green || blue || yellow || magenta || cyan || white;
	}
	public boolean isCYMW() { return yellow || magenta || cyan || white; }
	/**
	 * Indices 0, 1 and 2 map to red, green and blue; any other index returns false, even when a
	 * CYMW flag is set.
	 */
	public boolean isRGB(int rgbIndex) {
		if (rgbIndex == 0)
			return isRed();
		else if (rgbIndex == 1)
			return isGreen();
		else if (rgbIndex == 2)
			return isBlue();
		return false;
	}
	
	/**
	 * Indices outside 0..2 leave both the flags and the color unchanged.
	 */
	public void setRGB(int rgbIndex) {
		if (rgbIndex == 0)
			setAsRed();
		else if (rgbIndex == 1)
			setAsGreen();
		else if (rgbIndex == 2)
			setAsBlue();
	}
	
	public ScreenVolume[] getOverlaySetArray() {
		return overlayArray;
	}
	
	public void setHidden(boolean hidden) {
		// Hiding is refused while the set is empty, so the flag is false whenever no overlays
		// exist at the time of the call.
		this.hidden = hidden && overlaySet.size() > 0;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public Color deriveBestColor() {
		int red = 0;
		int green = 0;
		int blue = 0;
		for (int ctr = 0; ctr < overlayArray.length; ctr++) {
			int lowRed = overlayArray[ctr].getLookupTableManager().lookupRed(0);
			int lowGreen = overlayArray[ctr].getLookupTableManager().lookupGreen(0);
			int lowBlue = overlayArray[ctr].getLookupTableManager().lookupBlue(0);
			int lowSum = lowRed + lowGreen + lowBlue;
			
			int highRed = overlayArray[ctr].getLookupTableManager().lookupRed(255);
			int highGreen = overlayArray[ctr].getLookupTableManager().lookupGreen(255);
			int highBlue = overlayArray[ctr].getLookupTableManager().lookupBlue(255);
			int highSum = highRed + highGreen + highBlue;
			
			// Keeps the darker end of each lookup table, and the high end on a tie. Example: low
			// (100,50,0) against high (255,255,255) adds (100,50,0); a second member adding
			// (0,0,60) gives averages (50,25,30).
			if (lowSum < highSum) {
				red += lowRed;
				green += lowGreen;
				blue += lowBlue;
			}
			else {
				red += highRed;
				green += highGreen;
				blue += highBlue;
			}
		}
		
		double avgRed = (float)red / (float)overlayArray.length;
		double avgGreen = (float)green / (float)overlayArray.length;
		double avgBlue = (float)blue / (float)overlayArray.length;
		
		//Let's see how dark these averages are, and scale to maximize
		//the brightness of the color
		
		if (avgRed == 0 && avgGreen == 0 && avgBlue == 0) {
			return Color.BLACK;
		}
		// Scales so the largest channel becomes 255 while the others keep their ratio; on ties red
		// wins, then green. Example: averages (50,25,30) give factor 5.1 and color (255,127,153).
		if (avgRed >= avgGreen && avgRed >= avgBlue) {
			double factor = (double)255 / avgRed;
			avgRed = 255.0;
			avgGreen = Math.min(255.0, avgGreen * factor);
			avgBlue = Math.min(255.0, avgBlue * factor);
		}
		else if (avgGreen >= avgRed && avgGreen >= avgBlue) {
			double factor = (double)255 / avgGreen;
			avgRed = Math.min(255.0, avgRed * factor);
			avgGreen = 255.0;
			avgBlue = Math.min(255.0, avgBlue * factor);
		}
		else {
			double factor = (double)255 / avgBlue;
			avgRed = Math.min(255.0, avgRed * factor);
			avgGreen = Math.min(255.0, avgGreen * factor);
			avgBlue = 255.0;
		}
		
		return new Color((int)avgRed, (int)avgGreen, (int)avgBlue);

	}
}
