/*
 * Evaluates an ImageCalcExpression voxel by voxel and writes the results into the base volume, as
 * an Operation that OperationBuilder drives. testProcessValidity must run first, because it parses
 * the expression and stores the prepared text, the manager and value lists, and the ROI statistics
 * holder that every process call reads. The builder then calls process once per octant from
 * getSectionBounds, possibly on several threads at once. Each call builds its own expression tree
 * and writes only voxels inside its bounds, while a lock-guarded counter keeps the volume flagged
 * as busy until the last call ends.
 */
package edu.garsalio.ric.volume.operations.calculation;

import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.roi.ROIData;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CalcOp implements Operation<Void>
{
    private List<Double> valueList;
    /**
     * Holds the originating manager at index 0, followed by the other managers from the context.
     */
    private List<VolumeManager> managerList;
    /**
     * Expression text after makeReplacements has rewritten it; it stays null until
     * testProcessValidity succeeds in preparing it.
     */
    private String preparedInput;
    private final ImageCalcExpression expression;
    private final MangoContext context;
    private final VolumeManager volumeManager;
    private Map<Integer, Analysis> roiStatsHolder;
    private final Object progressLock = new Object();
    /**
     * Number of process calls running now, guarded by progressLock.
     */
    private int activeSections;
    
    public CalcOp(MangoContext context, VolumeManager volumeManager, ImageCalcExpression expression)
    {
        this.context = context;
        this.volumeManager = volumeManager;
        this.expression = expression;
    }
    
    /**
     * Results are written straight into the volume, so there is nothing to combine.
     */
    @Override
    public Void accumulate(List<Void> results)
    {
        return null;
    }
    
    /**
     * Splits the base volume into octants: bit 0 of the index picks the upper x half, bit 1 the
     * upper y half and bit 2 the upper z half. Integer division gives the extra voxel of an odd
     * dimension to the upper half, so xDim 5 splits into 0..1 and 2..4. Indices outside 0..7
     * return null. Time is fixed to the current series point.
     */
    @Override
    public ImageBounds getSectionBounds(int index)
    {
        ImageVolume volumeBase = volumeManager.getBaseVolume();
        int xDim = volumeBase.getXDim();
        int yDim = volumeBase.getYDim();
        int zDim = volumeBase.getZDim();
        ImageBounds bounds = null;
        if(index == 0)
        {
            bounds = new ImageBounds(0, (xDim/2) - 1, 0, (yDim/2) - 1,
                    0, (zDim/2) - 1);
        }
        else if(index == 1)
        {
            bounds = new ImageBounds(xDim/2, xDim-1, 0, (yDim/2) - 1,
                    0, (zDim/2) - 1);
        }
        else if(index == 2)
        {
            bounds = new ImageBounds(0, (xDim/2) - 1, yDim/2, yDim-1,
                    0, (zDim/2) - 1);
        }
        else if(index == 3)
        {
            bounds = new ImageBounds(xDim/2, xDim-1, yDim/2, yDim-1,
                    0, (zDim/2) - 1);
        }
        else if(index == 4)
        {
            bounds = new ImageBounds(0, (xDim/2) - 1, 0, (yDim/2) - 1,
                    zDim/2, zDim-1);
        }
        else if(index == 5)
        {
            bounds = new ImageBounds(xDim/2, xDim-1, 0, (yDim/2) - 1,
                    zDim/2, zDim-1);
        }
        else if(index == 6)
        {
            bounds = new ImageBounds(0, (xDim/2) - 1, yDim/2, yDim-1,
                    zDim/2, zDim-1);
        }
        else if(index == 7)
        {
            bounds = new ImageBounds(xDim/2, xDim-1, yDim/2, yDim-1,
                    zDim/2, zDim-1);
        }

        if(bounds != null)
        {
            bounds.setRangeT(volumeBase.getCurrentSeriesPoint(), volumeBase.getCurrentSeriesPoint());
        }

        return bounds;
    }
    
    @Override
    public Void process(ImageBounds bounds)
    {
        // A fresh tree is built on every call from the shared prepared input and values, with the
        // ROI statistics holder from testProcessValidity attached.
        ImageOperationTreeNode node = makeImageOperationTreeNode(preparedInput, managerList, volumeManager, valueList);
        node.setROIStatsHolder(roiStatsHolder);
        
        Volume volume = (Volume)volumeManager.getBaseVolume();
        VolumeData volData = new VolumeData(volumeManager);
        VolumeData volDataOriginating = new VolumeData(expression.getOriginatingManager());
        
        // The volume is marked dirty and in progress before any voxel is written; the finally
        // block lowers the counter even if evaluation throws.
        volume.setImageDirty(true);
        synchronized(progressLock)
        {
            activeSections++;
            volume.setOperationInProgress(true);
        }
        try
        {
        
        int imageDimX = volume.getXDim();
        int imageDimY = volume.getYDim();
        int imageDimZ = volume.getZDim();
        
        // ROI masks are indexed as if each dimension were one larger: for a 4x3 image, voxel
        // (1,2,3) sits at offset 1 + 2*5 + 3*20 = 71.
        int roiDimX = imageDimX + 1;
        int roiDimY = imageDimY + 1;

        int sliceDirection = expression.getSliceDirection();
        
        boolean isOnlyROISlice = expression.isOnlyROISlices();
        boolean isAllTimepoints = expression.isAllSeriesPoints();
        // Area selection 2 applies the result inside the ROI and 3 applies it outside; any other
        // value ignores the ROI.
        boolean isInside = (expression.getAreaSelection() == 2);
        boolean hasROI = (expression.getAreaSelection() == 2 || expression.getAreaSelection() == 3); //3 = outside roi
        boolean[] sliceContainsROI = null;
        boolean currentSliceContainsROI = false;
        
        ROIData roi = expression.getOriginatingManager().getRoiData();
        
        // Flags which slices along the chosen direction contain a selected mask voxel (0 steps
        // through z, 1 through y, otherwise x); every section call repeats this whole-volume scan.
        if(isOnlyROISlice)
        {
            if(sliceDirection == 0)
            {
                sliceContainsROI = new boolean[imageDimZ];
                for(int ctr = 0; ctr < imageDimZ; ctr++)
                {
                    sliceContainsROI[ctr] = roi.hasSelectedMaskInRange(0, imageDimX, 0, imageDimY, ctr, ctr);
                }
            }
            else if(sliceDirection == 1)
            {
                sliceContainsROI = new boolean[imageDimY];
                for(int ctr = 0; ctr < imageDimY; ctr++)
                {
                    sliceContainsROI[ctr] = roi.hasSelectedMaskInRange(0, imageDimX, ctr, ctr, 0, imageDimZ);
                }
            }
            else //sagittal
            {
                sliceContainsROI = new boolean[imageDimX];
                for(int ctr = 0; ctr < imageDimX; ctr++)
                {
                    sliceContainsROI[ctr] = roi.hasSelectedMaskInRange(ctr, ctr, 0, imageDimY, 0, imageDimZ);
                }
            }
        }
        
        int xMin = bounds.getMinX();
        int xMax = bounds.getMaxX();
        int yMin = bounds.getMinY();
        int yMax = bounds.getMaxY();
        int zMin = bounds.getMinZ();
        int zMax = bounds.getMaxZ();
        int tMin = bounds.getMinT();
        int tMax = bounds.getMaxT();
        
        // The section's own time range is replaced by either every timepoint or only the current
        // one.
        if(isAllTimepoints)
        {
            tMin = 0;
            tMax = volume.getNumTimepoints() - 1;
        }
        else
        {
            tMin = tMax = volume.getCurrentTimepoint();
        }
        
        for(int ctrT = tMin; ctrT <= tMax; ctrT++)
        {   
            for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++)
            {
                int roiOffsetZ = (roiDimX*roiDimY)*ctrZ;
                for(int ctrY = yMin; ctrY <= yMax; ctrY++)
                {
                    int roiOffsetY = (ctrY*roiDimX);
                    for(int ctrX = xMin; ctrX <= xMax; ctrX++)
                    {
                        int roiOffset = ctrX + roiOffsetY + roiOffsetZ;

                        if(isOnlyROISlice)
                        {
                            if(sliceDirection == 0)
                            {
                                currentSliceContainsROI = sliceContainsROI[ctrZ];
                            }
                            else if(sliceDirection == 1)
                            {
                                currentSliceContainsROI = sliceContainsROI[ctrY];
                            }
                            else if(sliceDirection == 2)
                            {
                                currentSliceContainsROI = sliceContainsROI[ctrX];
                            }
                        }
                        
                        if(!isOnlyROISlice || currentSliceContainsROI)
                        {
                            // The result is computed before the ROI test. Infinite and
                            // Double.MIN_VALUE results are written as zero, a Double.MAX_VALUE
                            // result copies the originating voxel, and any other result is stored
                            // as it is.
                            double result = node.getResultAtIndex(ctrX, ctrY, ctrZ, ctrT);

                            // Voxels outside the chosen area keep the originating value: with area
                            // 2 this test is true when the voxel is outside the ROI, and with area
                            // 3 when it is inside.
                            if(hasROI && !(roi.isInsideSelectedMaskAtOffset(roiOffset) ^ !isInside))
                            {
                                volData.putValue(ctrX, ctrY, ctrZ, ctrT, volDataOriginating.getValue(ctrX, ctrY, ctrZ, ctrT));
                            }
                            else if(Double.isInfinite(result))
                            {
                                volData.putValue(ctrX, ctrY, ctrZ, ctrT, 0.0);
                            }
                            else if(MathUtilities.essentiallyEqual(result, Double.MAX_VALUE))
                            {
                                volData.putValue(ctrX, ctrY, ctrZ, ctrT, volDataOriginating.getValue(ctrX, ctrY, ctrZ, ctrT));
                            }
                            else if(MathUtilities.essentiallyEqual(result, Double.MIN_VALUE))
                            {
                                volData.putValue(ctrX, ctrY, ctrZ, ctrT, 0.0);
                            }
                            else
                            {
                                volData.putValue(ctrX, ctrY, ctrZ, ctrT, result);
                            }
                        }
                    }
                }
            }
        }
        
        }
        finally
        {
            synchronized(progressLock)
            {
                // Only the last section to finish clears the flag, so an octant that ends early
                // cannot unmark a volume that others are still writing.
                if(--activeSections == 0)
                {
                    volume.setOperationInProgress(false);
                }
            }
        }
        
        return null;
    }
    
    @Override
    public boolean testProcessValidity()
    {
        String input = expression.getExpression();
        
        if(validateImageOperationExpression(input))
        {
            managerList = new ArrayList<VolumeManager>();
            valueList = new ArrayList<Double>();
            
            preparedInput = prepareImageOperationTreeNode(expression.getExpression(), managerList, expression.getOriginatingManager(), valueList);
            ImageOperationTreeNode testNode = makeImageOperationTreeNode(preparedInput, managerList, expression.getOriginatingManager(), valueList);
            
            if(validateImageOperationTreeNode(testNode))
            {
                roiStatsHolder = testNode.makeROIStatsHolder();
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * The arrays keep the order that prepareImageOperationTreeNode gave the lists.
     */
    private ImageOperationTreeNode makeImageOperationTreeNode(String preparedInput, List<VolumeManager> managerList,
            VolumeManager originatingManager, List<Double> valueList)
    {
        return ImageOperationTreeNode.makeOperationTree(preparedInput,
                CollectionUtilities.arrayDoubles(valueList),
                managerList.toArray(new VolumeManager[managerList.size()]),
                originatingManager);
    }
    
    /**
     * Puts the originating manager at index 0, followed by every other manager in context order.
     * makeReplacements then rewrites the expression text in place and returns the numbers it
     * parsed, which are appended to valueList in order.
     */
    private String prepareImageOperationTreeNode(String input, List<VolumeManager> managerList,
            VolumeManager originatingManager, List<Double> valueList)
    {
        List<VolumeManager> currentManagers = context.getAllVolumeManagers();
        for(VolumeManager manager : currentManagers)
        {
            if(manager != originatingManager)
            {
                managerList.add(manager);
            }
        }
        managerList.add(0, originatingManager);
        
        StringBuffer sb = new StringBuffer(input);
        double[] parsedValues = ImageOperationTreeNode.makeReplacements(sb, originatingManager);
        
        for(double value : parsedValues)
        {
            valueList.add((Double)value);
        }
        
        return sb.toString();
    }
    
    private boolean validateImageOperationExpression(String input)
    {
        return ImageOperationTreeNode.hasValidParentheses(input);
    }
    
    private boolean validateImageOperationTreeNode(ImageOperationTreeNode node)
    {
        // A null tree from the factory counts as invalid.
        if(node == null)
        {
            return false;
        }
        return ImageOperationTreeNode.isValidStartNode(node);
    }
}
