package edu.garsalio.ric.mango;

import java.awt.image.LookupTable;

/**
 * What an image exposes for drawing: its lookup table, screen range and hidden state.
 */
public interface ScreenImage
{
	public LookupTable getLookupTable();
	public double getScreenMin();
	public double getScreenMax();
	public double getDynamicScreenMin();
	public double getDynamicScreenMax();
	public boolean isHidden();
}
