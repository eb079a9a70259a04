/*
 * Holds one logical grouping of overlay volumes, with its display colour, its hidden state and a
 * set of mutually exclusive primary and secondary colour flags. Volumes go into a TreeSet ordered
 * by ScreenVolumeComparator. Each addOverlay rebuilds a parallel array in that order and
 * recomputes a hash from it, and equality compares only that hash. deriveBestColor reads each
 * overlay's lookup table through the SliceViewer to suggest a colour. A static counter gives each
 * new instance the next of six ROIColor colours.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.logical;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Logical
{
	// Fields
	private Color color;
	/**
	 * Snapshot of overlaySet in sorted order. It is null until the first addOverlay, so
	 * getOverlaySetArray and deriveBestColor depend on at least one add.
	 */
	private Volume[] overlayArray;
	private boolean blue;
	private boolean cyan;
	private boolean green;
	private boolean hidden;
	private boolean magenta;
	private boolean red;
	private boolean white;
	private boolean yellow;
	/**
	 * Sum of the overlays' hash codes, recomputed on each add; equals compares only this value, so
	 * two instances holding the same volumes compare equal.
	 */
	private int hashCode;
	private final SliceViewer viewer;
	/**
	 * Ordering and duplicate detection use the comparator's string key (image file, timepoints,
	 * series offset and range), so a volume whose key matches one already present is not added
	 * again.
	 */
	private final Set<Volume> overlaySet =
			new TreeSet<Volume>(new ScreenVolumeComparator());
	/**
	 * Shared by all instances; pickNewColor advances it, so successive instances cycle through
	 * indices 0 to 5.
	 */
	private static int colorIndex;
	// Constructors
	public Logical(SliceViewer viewer) {
		this.viewer = viewer;
		pickNewColor();
	}
	
	// Getters
	public boolean contains(Volume sv) {
		return overlaySet.contains(sv);
	}
	
	public Color getColor() {
		return color;
	}
	
	public Iterator<Volume> getIterator() {
		return overlaySet.iterator();
	}
	
	public int getNumOverlays() {
		return overlaySet.size();
	}
	
	public Volume[] getOverlaySetArray() {
		return overlayArray;
	}
	
	public int hashCode() {
		return hashCode;
	}
	
	public boolean isBlue() {
		return blue;
	}
	
	public boolean isCyan() {
		return cyan;
	}
	
	public boolean isCYMW() {
		return (yellow || magenta || cyan || white) ? true : false;
	}
	
	public boolean isGreen() {
		return green;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public boolean isMagenta() {
		return magenta;
	}
	
	public boolean isRed() {
		return red;
	}
	
	public boolean isRGB() {
		return (red || green || blue || yellow || magenta || cyan || white) ?
				true : false;
	}
	
	public boolean isWhite() {
		return white;
	}
	
	public boolean isYellow() {
		return yellow;
	}
	// Setters
	public void setAsGreen() {
		clearRGBFlags();
		green = true;
		color = new Color(0x00ff00);
	}
	
	public void setColor(Color color) {
		this.color = color;
	}
	
	public void setHidden(boolean hidden) {
		// A hide request on a logical with no overlays is stored as false, so callers should read
		// isHidden back rather than assume the value they passed.
		this.hidden = hidden && overlaySet.size() > 0;
	}
	
	public void setRGB(int rgbIndex) {
		// Index 0, 1 and 2 select red, green and blue; any other value leaves the flags and the
		// colour unchanged.
		if(rgbIndex == 0)
			setAsRed();
		else if(rgbIndex == 1)
			setAsGreen();
		else if(rgbIndex == 2)
			setAsBlue();
	}
	
	// Other Methods
	public void addOverlay(Volume sv) {
		overlaySet.add(sv);
		// The array must be rebuilt before the hash, because updateHashCode iterates overlayArray.
		// A duplicate key still triggers both rebuilds, with no change in the result.
		updateOverlayArray();
		updateHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		Logical other = (Logical)obj;
		return (hashCode == other.hashCode);
	}
	
	/**
	 * Only the flags are cleared; the current colour stays until a colour setter or setColor
	 * replaces it.
	 */
	protected void clearRGBFlags() {
		white = false;
		cyan = false;
		magenta = false;
		yellow = false;
		red = false;
		blue = false;
		green = false;
	}
	
	/**
	 * For each overlay, picks whichever end of its lookup table (entry 0 or 255) has the smaller
	 * R+G+B sum, with ties going to entry 255. It averages those picks, then scales so the largest
	 * channel becomes 255. For example, averages (100, 50, 25) give a factor of 2.55 and the
	 * colour (255, 127, 63).
	 */
	protected Color deriveBestColor() {
		// gets the average color of the overlays
		int red = 0;
		int green = 0;
		int blue = 0;
		for(Volume element : overlayArray) {
			ScreenVolume overlay = viewer.findOverlay(element);
			int lowRed = overlay.getLookupTableManager().lookupRed(0);
			int lowGreen = overlay.getLookupTableManager().lookupGreen(0);
			int lowBlue = overlay.getLookupTableManager().lookupBlue(0);
			int lowSum = lowRed + lowGreen + lowBlue;
			int highRed = overlay.getLookupTableManager().lookupRed(255);
			int highGreen = overlay.getLookupTableManager().lookupGreen(255);
			int highBlue = overlay.getLookupTableManager().lookupBlue(255);
			int highSum = highRed + highGreen + highBlue;
			// if the color in low is the dimmer one
			if(lowSum < highSum) {
				red += lowRed;
				green += lowGreen;
				blue += lowBlue;
			}
			// else it is the color in high
			else {
				red += highRed;
				green += highGreen;
				blue += highBlue;
			}
		}
		// The float cast avoids integer division. If all sums are zero, the result is black.
		double avgRed = (float)red / overlayArray.length;
		double avgGreen = (float)green / overlayArray.length;
		double avgBlue = (float)blue / overlayArray.length;
		// All-zero averages would make the scaling factor a division by zero, so black is returned
		// directly.
		if(avgRed == 0 && avgGreen == 0 && avgBlue == 0) {
			return Color.BLACK;
		}
		// normalize to 255 by taking the average and setting that
		// component to 255
		if(avgRed >= avgGreen && avgRed >= avgBlue) {
			// red is the highest, then take all the ratios with this
			// being the highest
			double factor = 255 / avgRed;
			avgRed = 255;
			avgGreen = Math.min(255, avgGreen * factor);
			avgBlue = Math.min(255, avgBlue * factor);
		} else if(avgGreen >= avgRed && avgGreen >= avgBlue) {
			// green is the highest
			double factor = 255 / avgGreen;
			avgRed = Math.min(255, avgRed * factor);
			avgGreen = 255;
			avgBlue = Math.min(255, avgBlue * factor);
		} else {
			// blue is the highest
			double factor = 255 / avgBlue;
			avgRed = Math.min(255, avgRed * factor);
			avgGreen = Math.min(255, avgGreen * factor);
			avgBlue = 255;
		} // end if/else
		return new Color((int)avgRed, (int)avgGreen, (int)avgBlue);
	}
	
	/**
	 * Mirror of setRGB: reports the flag for index 0, 1 or 2, and false for any other index.
	 */
	protected boolean isRGB(int rgbIndex) {
		if(rgbIndex == 0)
			return isRed();
		else if(rgbIndex == 1)
			return isGreen();
		else if(rgbIndex == 2)
			return isBlue();
		else
			return false;
	}
	
	protected void setAsCyan() {
		clearRGBFlags();
		cyan = true;
		color = new Color(0x00ffff);
	}
	
	protected void setAsMagenta() {
		clearRGBFlags();
		magenta = true;
		color = new Color(0xff00ff);
	}
	
	protected void setAsWhite() {
		clearRGBFlags();
		white = true;
		color = new Color(0xffffff);
	}
	
	protected void setAsYellow() {
		clearRGBFlags();
		yellow = true;
		color = new Color(0xffff00);
	}
	
	/**
	 * Marks every volume in the set as logical on its viewer overlay, doing nothing when no viewer
	 * was given.
	 */
	protected void setLogicalFlags() {
		for(Iterator<Volume> it = overlaySet.iterator(); it.hasNext();) {
			Volume volume = it.next();
			if(viewer != null)
				viewer.findOverlay(volume).setLogical(true);
		}
	}
	
	private void pickNewColor() {
		// Reducing before the lookup keeps the index passed to ROIColor within 0 to 5, even though
		// the counter is incremented afterwards.
		colorIndex %= 6; // wraps around to 0 at 6
		color = ROIColor.getColor(colorIndex);
		colorIndex++;
	}
	
	private void setAsBlue() {
		clearRGBFlags();
		blue = true;
		color = new Color(0x0000ff);
	}
	
	private void setAsRed() {
		clearRGBFlags();
		red = true;
		color = new Color(0xff0000);
	}
	
	/**
	 * Uses the array, not the set, so the result reflects the state left by updateOverlayArray.
	 */
	private void updateHashCode() {
		hashCode = 0;
		for(Volume element : overlayArray)
			hashCode += element.hashCode();
	}
	
	private void updateOverlayArray() {
		// Rebuilt at full size on each call and filled in iterator order. Each volume's screen
		// overlay is also flagged as logical here when a viewer exists.
		overlayArray = new Volume[overlaySet.size()];
		Iterator<Volume> it = overlaySet.iterator();
		for(int index = 0; it.hasNext(); index++) {
			overlayArray[index] = it.next();
			if(viewer != null)
				viewer.findOverlay(overlayArray[index]).setLogical(true);
		}
	}
}
