/*
 * Holds the settings for one image operation, fixed at construction and read back through getters.
 * One constructor takes an operation tree node with slice, ROI, data-scale and timepoint flags.
 * The other takes a timepoint range, a grouping size and which statistics to compute, and marks
 * the instance as a time operation. Any field the chosen constructor does not set keeps its Java
 * default of false, 0 or null.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.Volume;

public class Operation {
	private ImageOperationTreeNode op;
	private ROIManager manager;
	private Volume fromVolume;

	/**
	 * startT, endT and groupBy are set only by the time constructor and stay 0 otherwise.
	 */
	private int sliceDirection, startT, endT, groupBy;
	private boolean isCurrentSliceOnly, isROI, isROIInside, isROISliceOnly, useDataScale, isAllTimepoints, isSum, 
		isMean, isMax, isMin, isStdev, isTime;

	/**
	 * isTime stays false here, so isTimeOperation reports false and every statistic flag stays
	 * false.
	 */
	public Operation(ImageOperationTreeNode aOp, boolean currentSliceOnly, boolean roi, boolean roiInside,
			boolean dataScale, boolean roiSliceOnly, boolean allTimepoints, 
			int dir, ROIManager aManager, Volume aVolume) {
		op = aOp;
		isCurrentSliceOnly = currentSliceOnly;
		isROI = roi;
		isROIInside = roiInside;
		useDataScale = dataScale;
		isROISliceOnly = roiSliceOnly;
		isAllTimepoints = allTimepoints;
		sliceDirection = dir;
		manager = aManager;
		fromVolume = aVolume;
	}

	public Operation(Volume aVolume, int aStartT,int aEndT,int aGroupBy, boolean sum, boolean mean, boolean max, boolean min, boolean stdev) {
		fromVolume = aVolume;
		isSum=sum;isMean=mean;isMax=max;isMin=min; isStdev=stdev;
		startT=aStartT;endT=aEndT;groupBy=aGroupBy;
		// Callers can use isTimeOperation to tell which constructor built this instance.
		isTime=true;
	}

	public boolean isSum(){return isSum;}
	public boolean isMean(){return isMean;}
	public boolean isMax(){return isMax;}
	public boolean isMin(){return isMin;}
	public boolean isStdev(){return isStdev;}
	public Volume getVolume(){ return fromVolume; }
	public int getStartTimepoint(){return startT;}
	public int getEndTimepoint(){return endT;}
	public boolean isTimeOperation(){return isTime;}
	public int getGroupBy(){return groupBy;}
	public boolean isCurrentSliceOnly() {
		return isCurrentSliceOnly;
	}

	public boolean isROI() {
		return isROI;
	}

	public boolean isROIInside() {
		return isROIInside;
	}

	public boolean isROISliceOnly() {
		return isROISliceOnly;
	}

	public boolean useDataScale() {
		return useDataScale;
	}

	public boolean isAllTimepoints() {
		return isAllTimepoints;
	}

	public int getSliceDirection() {
		return sliceDirection;
	}

	public ImageOperationTreeNode getOperation() {
		return op;
	}

	public ROIManager getROIManager() {
		return manager;
	}
}
