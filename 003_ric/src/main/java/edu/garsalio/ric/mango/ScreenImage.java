/*
 * A read-only view of an image as drawn on screen: its volume, source URI, lookup table, fixed and
 * dynamic display ranges, hidden flag and transparency.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.ImageVolume;

import java.awt.image.LookupTable;
import java.net.URI;

public interface ScreenImage
{
	public LookupTable getLookupTable();
	public double getScreenMin();
	public double getScreenMax();
	public double getDynamicScreenMin();
	public double getDynamicScreenMax();
	public boolean isHidden();
	public ImageVolume getImageVolume();
	/**
	 * Transparency in percent: 0 is opaque and 100 fully transparent.
	 */
	public int getTransparency();
	public URI getURI();
}
