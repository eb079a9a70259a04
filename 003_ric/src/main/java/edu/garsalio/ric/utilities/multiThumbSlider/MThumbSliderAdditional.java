package edu.garsalio.ric.utilities.multiThumbSlider;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Additional geometry information needed by the multi-thumb slider.
 */
public interface MThumbSliderAdditional {
	public Rectangle getTrackRect();
	
	public Dimension getThumbSize();
	
	/**
	 * These convert a slider value to a pixel coordinate on the matching axis.
	 */
	public int yPositionForValue(int value);
	
	public int xPositionForValue(int value);
}
