/*
 * Callback contract for code that runs image statistics. Each finished method hands back the
 * caller and a result string for one scope: volume, timeseries, slice, region, line or point. The
 * other methods let the calculation read the volumes, coordinate modes and voxel dimensions from
 * the receiver.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;

/** The interface that has to be implemented by a class that receives the
 *  results of image statistics calculations.
 */
public interface ImageStatsUser
{
        public void volumeCalculationFinished(Object caller,String resp);
        public void timeseriesCalculationFinished(Object caller,String resp);
        public void sliceCalculationFinished(Object caller,int sliceNum,int timepoint,String resp);
        public void roiVolumeCalculationFinished(Object caller,byte roi,String resp);
        /**
         * This method and roiTimeSeriesCalculationFinished differ only in letter case, so they are
         * two separate methods and an implementer must supply both.
         */
        public void roiTimeseriesCalculationFinished(Object caller,byte roi,String resp);
        public void roiSliceCalculationFinished(Object caller,byte roi,int sliceNum,int timepoint,String resp);
        public void roiTimeSeriesCalculationFinished(Object caller,byte roi,String resp); 
        public void loiCalculationFinished(Object caller,LOIShape loi,int timepoint,String resp);
        public void loiTimeseriesCalculationFinished(Object caller,LOIShape loi,int timepoint,String resp);
         public void poiTimeseriesCalculationFinished(Object caller,POI poi, String resp);
        /**
         * Unlike the other finished callbacks, this one takes no arguments, so it carries no
         * caller or result.
         */
        public void histogramCalculationFinished();
        public edu.garsalio.ric.volume.Volume getBaseVolume();
        public edu.garsalio.ric.volume.Volume getCurrentVolume();
        public boolean isWorldMode();
        public boolean isCurrentScreenVolumeIndexTransformMode();
        public boolean isCurrentScreenVolumeWorldTransformMode();
        public boolean isCurrentScreenVolumeMMmode();
        public edu.garsalio.ric.volume.Coordinate getWorldOrigin();
        /**
         * This method returns nothing, so any converted result can only come back through the
         * coordinate passed in.
         */
        public void convertIndexToWorldCoordinate(edu.garsalio.ric.volume.Coordinate coord);
        public int getMMmodeTransformIndex();
        public int getXDim();
        public int getYDim();
        public int getZDim();
        public double getXSize();
        public double getYSize();
        public double getZSize();
        public boolean isClosing(); 
}
