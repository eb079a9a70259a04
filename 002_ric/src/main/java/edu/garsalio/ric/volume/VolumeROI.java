package edu.garsalio.ric.volume;

/**
 * Provides time series data of ROIs.
 * 
 */
public interface VolumeROI {

    public long getCurrent(int val);

    public long get(int index,int val);

    public int getSeriesLength();

    public int getMaximumColors();
}
