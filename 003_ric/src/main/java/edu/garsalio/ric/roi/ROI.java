package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.ImageBounds;

/** The interface used to describe an individual ROI derived from an ROIData. */
public interface ROI
{
	/**
	 * Statistics for this ROI; the int overload picks a specific frame of a series.
	 */
	public Analysis getStats();
	public Analysis getStats(int frame);
	
	public ImageBounds getROIBounds(boolean is3D);
	
	public int getColor();
	@Override
	public String toString();

	public void setHighlighted(boolean isHighlighted);
	
	public String getLabel(boolean isVerbose);
}
