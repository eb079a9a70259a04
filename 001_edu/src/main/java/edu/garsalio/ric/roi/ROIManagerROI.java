/*
 * Presents one color of an ROIManager as its own ROI. The label, stats, bounds and highlighting
 * all go to the manager with this object's color index. Each stats request is given the held
 * ImageBounds, which is replaced whenever the bounds change.
 */
package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.ImageBounds;

public class ROIManagerROI implements ROI
{
private ROIManager roiManager;
private int color;
private ImageBounds ib;
protected static final String[] roiColorLabels = new String[]
{"Red","Green","Blue","Magenta","Cyan","Yellow","Orange","Slate"};

public ROIManagerROI(ROIManager roiManager, int color)
{
	this.roiManager = roiManager;
	this.color = color;
	ib = new ImageBounds();
}

public String getLabel()
{
	return "Volume ("+roiColorLabels[color]+")";
}

public StatsHolder getStats()
{
	return roiManager.getStats(color,ib,0);
}

public int getColor()
{
	return color;
}

public StatsHolder getStats(int decimalCounter)
{
	return roiManager.getStats(color,ib,decimalCounter);
}

public ImageBounds getROIBounds()
{
	// The color index becomes a one-bit mask, so color 3 gives 0x08.
	return roiManager.getROIBounds((byte) (1<<color));
}

public void setHighlighted(boolean isHighlighted)
{
	roiManager.setHighlighted(isHighlighted, color);
}

public void roiBoundsHaveChanged()
{
	ib = new ImageBounds();
}
}
