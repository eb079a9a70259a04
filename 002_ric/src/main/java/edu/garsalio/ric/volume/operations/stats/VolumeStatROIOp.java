/*
 * Computes per-ROI statistics over a volume masked by a bitmask ROI: count, sum, min and max with
 * their locations, mean, sample standard deviation and an intensity-weighted centroid. process
 * scans one box of voxels at one time point and keeps one AnalysisImpl per selected ROI bit, keyed
 * by that bit's value. getSectionBounds splits the base volume into eight octants at a single time
 * point, and accumulate merges the per-octant maps, then fills in the derived values and labels.
 * calculateAllVolumesStatsSync instead runs process over the whole volume once per time point and
 * reports each map to a listener. The seriesPoint field picks the time point for getSectionBounds,
 * and -1 means the base volume's current one.
 */
package edu.garsalio.ric.volume.operations.stats;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeROI;
import edu.garsalio.ric.volume.operations.Operation;
import edu.garsalio.ric.volume.operations.OperationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**<p><i>class VolumeStatROIOp</i> operates over a ROI to calculate statistics
 * like the max, min, and average values for each marker index in the ROI.</p>
 * 
 */
public final class VolumeStatROIOp implements Operation<Map<Long,Analysis>>
{
    /**The volume whose statistics this class calculates.*/
    private final Volume volume;
    /**The VolumeManager that provides the volumes.*/
    private final VolumeManager volumeManager;
    
    /**
     * Supplies the label text that becomes each result's description, looked up by the result's
     * ROI.
     */
    private final LabelManager labelManager;
    /**The ROI that contains the ROIs which statistics are being calculated.*/
    private final VolumeROI roi;
    /**Selected ROIs for the operation.*/
    private final long selectedROIs;

    /**Stores the time value if only one time slice is to be performed.*/
    private int seriesPoint;
    
    /**<p>Instantiates a <i>VolumeStatROIOp</i>.</p>
     * @param volumeManager the <i>VolumeManager</i> that provides the volumes.
	 * @param volume the volume to get information on.
     * @param roi an ROI to use to mask the target volume.
     * @param selectedROIs the ROIs to operate on.*/
    public VolumeStatROIOp(VolumeManager volumeManager,
        Volume volume, VolumeROI roi, long selectedROIs, LabelManager labelManager)
    {
        this.volumeManager = volumeManager;
        this.volume = volume;
        this.roi = roi;
        this.selectedROIs=selectedROIs;
        this.labelManager = labelManager;
        // -1 tells getSectionBounds to use the base volume's current series point instead of a
        // fixed one.
        setSeriesPoint(-1);
    }
    
    /**
     * Scans every voxel in the inclusive box bounds at its minimum time point, adds each value to
     * the statistics of every selected ROI bit set at that voxel, then derives the mean, standard
     * deviation and centroid for each bit.
     */
    @Override public Map<Long,Analysis> process(ImageBounds bounds)
    {
        int xMin=bounds.getMinX();
        int xMax=bounds.getMaxX();
        int yMin=bounds.getMinY();
        int yMax=bounds.getMaxY();
        int zMin=bounds.getMinZ();
        int zMax=bounds.getMaxZ();
        // Only the minimum T of the bounds is read, so a multi-time-point range is treated as its
        // first point.
        int currentTimepoint=bounds.getMinT();
        
        // Supplies the voxel values that are measured, while roi only decides which bits a voxel
        // belongs to.
        VolumeData volData=new VolumeData(volumeManager, volume);
        //Check if the ROI is a static or dynamic volume.
        boolean dynamicROI=roi.getSeriesLength()>1;
        
        // The ROI buffer is indexed with a row length one more than the base X dimension and a
        // plane of (xDim+1)*(yDim+1); for xDim=yDim=10, voxel (2,3,4) reads ROI index
        // 2+11*3+121*4=519.
        int xDimROI = volumeManager.getBaseVolume().getXDim()+1;
        int yDimROI = volumeManager.getBaseVolume().getYDim()+1;
        
        Map<Long,Analysis> map=new HashMap<Long,Analysis>();
        
        for (int ctrZ=zMin;ctrZ<=zMax;ctrZ++)
        {
            // The plane offset is computed once per slice and the row offset once per row, so the
            // inner loop only adds ctrX.
            int offsetROIZ=xDimROI*yDimROI*ctrZ;
            for (int ctrY=yMin;ctrY<=yMax;ctrY++)
            {
                int offsetROIY=xDimROI*ctrY;
                for (int ctrX=xMin;ctrX<=xMax;ctrX++)
                {
                    long roiIndex;
                    if (dynamicROI)
                    {
                        // A multi-frame ROI is read at the same time point as the data, and a
                        // single-frame ROI is read from its current frame.
                        roiIndex=roi.get(ctrX+offsetROIY+offsetROIZ, currentTimepoint);
                    }
                    else
                    {
                        roiIndex=roi.getCurrent(ctrX+offsetROIY+offsetROIZ);
                    }
                    
                    // Voxels that carry none of the selected bits add nothing to any statistic.
                    if ((roiIndex&selectedROIs)!=0)
                    {
                        // Keeps only the selected bits; with roiIndex 0b1010 and selectedROIs
                        // 0b1110 the loop below visits bit 2 and then bit 8.
                        roiIndex&=selectedROIs;
                        double current=volData.getValue(ctrX, ctrY, ctrZ, currentTimepoint);
                        long bit=0;
                        //This puts the current point into the appropriate list for all of the selected ROI indices.
                        while ((bit=Long.lowestOneBit(roiIndex))!=0)
                        {
                            // The map key is the single-bit value, such as 8, not the bit
                            // position.
                            AnalysisImpl stat=(AnalysisImpl)map.get(bit);
                            
                            if (stat==null)
                            {
                                stat=new AnalysisImpl();
                                // The bit holds exactly one set bit, so this stores its position
                                // as the ROI number.
                                stat.roiIndex=BitUtilities.findHighestOneBitIndex(bit);
                                stat.centroidCoordinate=new Coordinate4D(0.0,0.0,0.0,0);
                                stat.maxCoordinate=new Coordinate4D(0.0,0.0,0.0,0);
                                stat.minCoordinate=new Coordinate4D(0.0,0.0,0.0,0);
                                // Min and max locations are stamped with the scanned time point
                                // because only one time point is read per call.
                                stat.maxCoordinate.seriesPoint=currentTimepoint;
                                stat.minCoordinate.seriesPoint=currentTimepoint;
                                //Adds a new entry for this ROI index.
                                map.put(bit, stat);
                                // The first voxel of an ROI sets both min and max, so the
                                // comparisons below always start from a real value.
                                stat.min=stat.max=current;
                                stat.minCoordinate.xInt=stat.maxCoordinate.xInt=ctrX;
                                stat.minCoordinate.yInt=stat.maxCoordinate.yInt=ctrY;
                                stat.minCoordinate.zInt=stat.maxCoordinate.zInt=ctrZ;
                            }
                                                
                            //Check for and update the current max and min coordinates looking as current point.
                            if (stat.max<current)
                            {
                                // The comparison is strict, so on a tie the earliest voxel in z,
                                // y, x scan order keeps the max location; a new max skips the min
                                // test, which stays correct because the first voxel already set
                                // min.
                                stat.max=current;
                                stat.maxCoordinate.xInt=ctrX;
                                stat.maxCoordinate.yInt=ctrY;
                                stat.maxCoordinate.zInt=ctrZ;
                            }
                            else if (stat.min>current)
                            {
                                stat.min=current;
                                stat.minCoordinate.xInt=ctrX;
                                stat.minCoordinate.yInt=ctrY;
                                stat.minCoordinate.zInt=ctrZ;
                            }
                            
                            // Absolute values weight the centroid, so negative intensities still
                            // pull it toward their voxels.
                            double currentABS=Math.abs(current);
                            stat.weightedSumX+=currentABS*ctrX;
                            stat.weightedSumY+=currentABS*ctrY;
                            stat.weightedSumZ+=currentABS*ctrZ;
                            stat.sum+=current;
                            stat.comSum+=currentABS;
                            // Sum, sum of squares and count together allow a one-pass variance
                            // later.
                            stat.sumSquared+=MathUtilities.pow(current,2.0);
                            stat.count++;
                            
                            //Clear the current bit so Long.lowestOneBit will
                            //  return the next highest one bit the next loop.
                            roiIndex&=~bit;
                        }
                        
                    }                
                }
            }
        }
        
        //Calculate the mean and stdev based on the other values.
        for (Analysis stat:map.values())
        {
            // Every value in this map was created here as an AnalysisImpl, so the cast holds.
            AnalysisImpl statImpl=(AnalysisImpl)stat;
            statImpl.mean=statImpl.sum/statImpl.count;
            // Gives the sample standard deviation (n*Σx²-(Σx)²)/(n(n-1)); for values 2, 4 and 6 it
            // is (3*56-144)/(3*2)=4, so stdev=2, and with a count of 1 the denominator is zero.
            statImpl.stdev=Math.sqrt((statImpl.count*statImpl.sumSquared-MathUtilities.pow(statImpl.sum,2.0))/(statImpl.count*(statImpl.count-1.0)));
            // Each axis is Σ|v|·pos/Σ|v|; values 1 at x=2 and 3 at x=6 give (2+18)/4=5.
            statImpl.centroidCoordinate.setValues(statImpl.weightedSumX/statImpl.comSum, statImpl.weightedSumY/statImpl.comSum, statImpl.weightedSumZ/statImpl.comSum,currentTimepoint);
            // Samples the data at the centroid coordinate's integer fields to report the value
            // found there.
            statImpl.centroid=volData.getValue(statImpl.centroidCoordinate.xInt,statImpl.centroidCoordinate.yInt,statImpl.centroidCoordinate.zInt,currentTimepoint);
        }
        
        return map;
    }
    
    /**
     * Merges the per-section maps by ROI bit, keeping the overall extremes and adding up the
     * additive sums, then recomputes the derived values and sets type, unit size, description and
     * name.
     */
    @Override public Map<Long,Analysis> accumulate(List<Map<Long,Analysis>> results)
    {        
        VolumeData volData=new VolumeData(volumeManager,volume);
        // A TreeMap returns the ROIs in ascending order of bit value.
        Map<Long,Analysis> map=new TreeMap<Long,Analysis>();
        
        for (Map<Long,Analysis> statList:results)
        {
            for (Map.Entry<Long,Analysis> resultStatEntry:statList.entrySet())
            {
                // The first section that contains a bit seeds the merged entry, and later sections
                // are compared against it.
                AnalysisImpl mappedStat=(AnalysisImpl)map.get(resultStatEntry.getKey());
                AnalysisImpl resultStat=(AnalysisImpl)resultStatEntry.getValue();
                
                if (mappedStat==null)
                {
                    // Coordinates are copied field by field into new objects, so the merged entry
                    // does not share coordinate objects with any section result.
                    mappedStat=new AnalysisImpl();
                    mappedStat.roiIndex=resultStat.roiIndex;
                    mappedStat.centroidCoordinate=new Coordinate4D(0.0,0.0,0.0,0);
                    mappedStat.maxCoordinate=new Coordinate4D(0.0,0.0,0.0,0);
                    mappedStat.minCoordinate=new Coordinate4D(0.0,0.0,0.0,0);
                    map.put(resultStatEntry.getKey(), mappedStat);
                    mappedStat.max=resultStat.max;
                    mappedStat.maxCoordinate.xInt=resultStat.getMaxCoordinate().xInt;
                    mappedStat.maxCoordinate.yInt=resultStat.getMaxCoordinate().yInt;
                    mappedStat.maxCoordinate.zInt=resultStat.getMaxCoordinate().zInt;
                    mappedStat.maxCoordinate.seriesPoint=resultStat.getMaxCoordinate().seriesPoint;
                    mappedStat.min=resultStat.min;
                    mappedStat.minCoordinate.xInt=resultStat.getMinCoordinate().xInt;
                    mappedStat.minCoordinate.yInt=resultStat.getMinCoordinate().yInt;
                    mappedStat.minCoordinate.zInt=resultStat.getMinCoordinate().zInt;
                    mappedStat.minCoordinate.seriesPoint=resultStat.getMinCoordinate().seriesPoint;
                }
                else
                {
                    //Check for and update the current max and min coordinates looking as current point.
                    
                    //if the max is greater or if the max is equal but the distance from zero is less.
                    if (mappedStat.max<resultStat.getMaxValue() || (mappedStat.max==resultStat.getMaxValue()?distanceFromCorner(resultStat.getMaxCoordinate())<distanceFromCorner(mappedStat.maxCoordinate):false))
                    {
                        // A larger max wins, and an equal max wins only when it lies closer to
                        // (0,0,0), so the chosen location depends on position rather than on the
                        // order of the results.
                        mappedStat.max=resultStat.getMaxValue();
                        mappedStat.maxCoordinate.xInt=resultStat.getMaxCoordinate().xInt;
                        mappedStat.maxCoordinate.yInt=resultStat.getMaxCoordinate().yInt;
                        mappedStat.maxCoordinate.zInt=resultStat.getMaxCoordinate().zInt;
                        mappedStat.maxCoordinate.seriesPoint=resultStat.getMaxCoordinate().seriesPoint;
                    }
                    if (mappedStat.min>resultStat.getMinValue() || (mappedStat.min==resultStat.getMinValue()?distanceFromCorner(resultStat.getMinCoordinate())<distanceFromCorner(mappedStat.minCoordinate):false))
                    {
                        // Uses the same rule for the min: a smaller value wins, and on a tie the
                        // location nearer the origin wins.
                        mappedStat.min=resultStat.getMinValue();
                        mappedStat.minCoordinate.xInt=resultStat.getMinCoordinate().xInt;
                        mappedStat.minCoordinate.yInt=resultStat.getMinCoordinate().yInt;
                        mappedStat.minCoordinate.zInt=resultStat.getMinCoordinate().zInt;
                        mappedStat.minCoordinate.seriesPoint=resultStat.getMinCoordinate().seriesPoint;
                    }
                }
                
                // These sums are additive over disjoint sections, so adding them gives the same
                // totals as one scan of the whole box.
                mappedStat.weightedSumX+=resultStat.getWeightedSumX();
                mappedStat.weightedSumY+=resultStat.getWeightedSumY();
                mappedStat.weightedSumZ+=resultStat.getWeightedSumZ();
                mappedStat.sum+=resultStat.getSum();
                mappedStat.comSum+=resultStat.getComSum();
                mappedStat.sumSquared+=resultStat.getSumSquared();
                mappedStat.count+=resultStat.getCount();
            }
        }
        
        //Calculate the mean and stdev based on the other values.
        for (Map.Entry<Long,Analysis> entry:map.entrySet())
        {
            AnalysisImpl stat=(AnalysisImpl)entry.getValue();
            stat.mean=stat.sum/stat.count;
            stat.stdev=Math.sqrt((stat.count*stat.sumSquared-MathUtilities.pow(stat.sum,2.0))/(stat.count*(stat.count-1.0)));
            // The centroid takes its time point from the max coordinate, because every section is
            // built at one time point.
            stat.centroidCoordinate.setValues(stat.weightedSumX/stat.comSum, stat.weightedSumY/stat.comSum, stat.weightedSumZ/stat.comSum,stat.maxCoordinate.seriesPoint);
            stat.centroid=volData.getValue(stat.centroidCoordinate.xInt,stat.centroidCoordinate.yInt,stat.centroidCoordinate.zInt,stat.centroidCoordinate.seriesPoint);
            stat.setMaxCoordinate(stat.maxCoordinate);
            stat.setMinCoordinate(stat.minCoordinate);
            stat.setCentroidCoordinate(stat.centroidCoordinate);
            stat.setType(3);
            // The unit size is the product of the base volume's X, Y and Z sizes.
            stat.setUnitSize(volumeManager.getBaseVolume().getXSize()*volumeManager.getBaseVolume().getYSize()*volumeManager.getBaseVolume().getZSize());
            stat.setDescription("Volume");
            // Replaces the description with labelManager's label for this ROI, passing "ROI
            // Volume" as the second argument.
            stat.setDescription(labelManager.getLabel(stat.getROI(),"ROI "+stat.getDescription()));
            // Each result is named after the measured volume as the volume manager reports it.
            stat.setName(volumeManager.getName(volume));
        }
        
        return map;
    }
    
    /**<p>this method shifts the origin to 0,0,0 and gets the distance from that.</p>
     * @param coor coordinate of the point to get the distance from the origin.
     * @return the absolute distance from the point coor and the origin.*/
    private double distanceFromCorner(Coordinate coor)
    {
        // Subtracting from zero only flips the sign, which squaring removes; for (3,4,0) the
        // result is 5.
        double disX=(double)0-coor.xInt;
        double disY=(double)0-coor.yInt;
        double disZ=(double)0-coor.zInt;
        
        return Math.sqrt(disX*disX+disY*disY+disZ*disZ);
    }
    
    /**
     * Maps index 0 to 7 to one octant of the base volume: bit 0 picks the upper X half, bit 1 the
     * upper Y half and bit 2 the upper Z half; any other index returns null.
     */
    @Override public ImageBounds getSectionBounds(int index)
    {
        ImageVolume volumeBase=volumeManager.getBaseVolume();
        int xDim=volumeBase.getXDim();
        int yDim=volumeBase.getYDim();
        int zDim=volumeBase.getZDim();
        
        ImageBounds bounds=null;
        if (index==0)
        {
            // With an odd dimension the lower half is the smaller one; for xDim=7 the halves cover
            // 0..2 and 3..6.
            bounds = new ImageBounds(0,xDim/2-1,0,yDim/2-1,0,zDim/2-1);
        }
        else if (index==1)
        {
            bounds = new ImageBounds(xDim/2,xDim-1,0,yDim/2-1,0,zDim/2-1);
        }
        else if (index==2)
        {
            bounds = new ImageBounds(0,xDim/2-1,yDim/2,yDim-1,0,zDim/2-1);
        }
        else if (index==3)
        {
            bounds = new ImageBounds(xDim/2,xDim-1,yDim/2,yDim-1,0,zDim/2-1);
        }
        else if (index==4)
        {
            bounds = new ImageBounds(0,xDim/2-1,0,yDim/2-1,zDim/2,zDim-1);
        }
        else if (index==5)
        {
            bounds = new ImageBounds(xDim/2,xDim-1,0,yDim/2-1,zDim/2,zDim-1);
        }
        else if (index==6)
        {
            bounds = new ImageBounds(0,xDim/2-1,yDim/2,yDim-1,zDim/2,zDim-1);
        }
        else if (index==7)
        {
            bounds = new ImageBounds(xDim/2,xDim-1,yDim/2,yDim-1,zDim/2,zDim-1);
        }
        
        if (bounds!=null)
        {
            // Each section covers exactly one time point, either the fixed seriesPoint or the base
            // volume's current one.
            if (seriesPoint!=-1)
            {
                bounds.setRangeT(seriesPoint,seriesPoint);
            }
            else
            {
                bounds.setRangeT(volumeBase.getCurrentSeriesPoint(), volumeBase.getCurrentSeriesPoint());
            }
        }
        
        return bounds;
    }
    
    @Override public boolean testProcessValidity()
    {
        return true;
    }
    
    /**
     * Returns at once and runs the sync calculation on a new thread, so results reach the caller
     * only through the listener.
     */
    public void calculateAllVolumesStatsAsync(final OperationListener listener)
    {
        Thread workThread=new Thread(new Runnable()
        {
            @Override public void run()
            {
                calculateAllVolumesStatsSync(listener);
            }
        }, "VolumeStatOp.calculateAllVolumesStatsAsync() Thread");
        
        workThread.start();
    }
    
    /**
     * Runs process once for each time point of the current volume over the whole base volume,
     * labels every result as accumulate does, and returns all results across time points in one
     * list.
     */
    public List<Analysis> calculateAllVolumesStatsSync(OperationListener listener)
    {
        List<Analysis> stats=new ArrayList<Analysis>();
        
        ProgressMeter pb=volumeManager.makeProgressMeter();
        pb.setDescription("Calculating Volume Stats");
        int xDim=volumeManager.getBaseVolume().getXDim();
        int yDim=volumeManager.getBaseVolume().getYDim();
        int zDim=volumeManager.getBaseVolume().getZDim();
        // The number of time points comes from the current volume, while the spatial size comes
        // from the base volume.
        int tDim=volumeManager.getCurrentVolume().getSeriesLength();
        pb.start(0,0,tDim);
        for (int ctr=0;ctr<tDim;ctr++)
        {
            // Builds a new bounds object for each time point and limits it to that single point,
            // which is the T that process reads.
            ImageBounds bounds=new ImageBounds(0,xDim-1,0,yDim-1,0,zDim-1);
            bounds.setRangeT(ctr,ctr);
            // Calls process directly with no octant split, so no accumulate step runs and each
            // result stays tied to its own time point.
            Map<Long,Analysis> analysisMap=process(bounds);
            
            for (Analysis stat:analysisMap.values())
            {
                AnalysisImpl analysis=(AnalysisImpl)stat;
                // Passes each coordinate back through its setter so the public values match the
                // fields that process filled.
                analysis.setMaxCoordinate(analysis.maxCoordinate);
                analysis.setMinCoordinate(analysis.minCoordinate);
                analysis.setCentroidCoordinate(analysis.centroidCoordinate);
                analysis.setType(3);
                analysis.setDescription("Volume");
                analysis.setDescription(labelManager.getLabel(analysis.getROI(),"ROI "+analysis.getDescription()));
                analysis.setName(volumeManager.getName(volume));
                analysis.setUnitSize(volumeManager.getBaseVolume().getXSize()*volumeManager.getBaseVolume().getYSize()*volumeManager.getBaseVolume().getZSize());
                stats.add(analysis);
            }
            
            if (listener!=null)
            {
                // The listener gets each time point's map as soon as it is ready, before the next
                // time point is computed.
                listener.operationFinished(analysisMap, volume);
                Thread.yield();
            }
            pb.setValue(ctr);
        }
        // Sets the meter to its maximum once the loop ends.
        pb.setValue(pb.getMax());
        return stats;
    }

    public int getSeriesPoint()
    {
        return seriesPoint;
    }

    /**
     * Set before calling getSectionBounds to fix the time point; -1 restores use of the current
     * series point.
     */
    public void setSeriesPoint(int seriesPoint)
    {
        this.seriesPoint = seriesPoint;
    }
}
