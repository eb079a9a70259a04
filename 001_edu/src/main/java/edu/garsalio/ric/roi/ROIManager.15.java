package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
* A class that handles multiple ROIs.
**/
public class ROIManager implements ROIMaskManager
{
    public boolean hasUndo;
    public boolean hasRedo;
	public boolean isDirty;
    public boolean editingDisabled;
    
    private int currentROI; //index into rois and storedMask
    
    /**
     * Bit n of usedROIs and selectedROIs stands for ROI n; a byte allows at most 8 ROIs, so
     * currentROI must stay within 0..7.
     */
    private byte usedROIs; //bit mask, byte is 8 bits
    private byte selectedROIs;    //bit mask, byte is 8 bits
    /**
     * The last mask needs a cast because 128 does not fit a signed byte; it is -128, so masks with
     * that bit set are negative.
     */
    public static final byte[] storedMask = {1, 2, 4, 8, 16, 32, 64, (byte)128};
    private ProgressBarListener pbListener;
    
    private int xDim;
    private int yDim;
    private int zDim;
    
    /**
     * One byte per voxel holding one bit per ROI, indexed i + j * xDim + z * xDim * yDim.
     */
    private ByteBuffer maskBuffer;
    private ByteBuffer labelBuffer;

    // needed to support Undo
    private ROIClipboard undoClipboard;
   
    // scratch slices for the Shrink Wrap procedures
    private int[] xyBuffer;
    private int[] axialBuffer;

    private ROIManagerROI[] rois;
    
    private ROIManagerUser user;
    
    private byte[] buffer = new byte[bufSize];
    
    /**
     * Thrown from the voxel loops when the user is closing, to stop a long pass; callers catch it
     * separately so no error dialog appears.
     */
    class KillException extends Exception{

            private static final long serialVersionUID = 1L;

            public KillException(){
                super();
            }

            public KillException(KillException e){
                super(e);
            }

            /**
             * With the no-argument constructor the inner message is null, so the text ends in
             * "null"; with the wrapping one it is the cause's toString.
             */
            public String getMessage(){
                return "Process killed! " + super.getMessage();
            }
        }
    
    /**
     * Shrink wraps in 3D over the whole volume, or over the bounding box of the selected ROIs when
     * insideROI is set, then rewrites the mask from the resolved labels. Returns whether any voxel
     * fell within the threshold range; false also when no mask buffer can be made or the run stops
     * early.
     */
    public boolean doShrinkWrap3d(double thresholdMin, double thresholdMax,  Volume volume, boolean insideROI,
                                  boolean excludeZero, boolean showProgressBar)
    {
    	ProgressBar progressBar = null;
    	editingDisabled = true;
    	
    	// One-element array used as an out parameter by the labelling pass; it starts false and is
    	// only ever set true.
    	boolean[] foundInRange = new boolean[1];
    	
    	if (!user.isShowingROIEdge() && !user.isShowingROIMask())
    	{
    		user.setShowROIEdge(true);
    	}
    	
        if (user.isViewerHideROI())
        {
            user.setViewerHideROI(false);
        }
        
        try
        {
	        int startX, endX, startY, endY, startZ, endZ;
	        int i, j, q;
	        
	        IntBuffer labels = null;
	        int[] labels_backslice = null;
	        
	        // labelBuffer is used before the mask check, so it must exist even while maskBuffer is
	        // still null.
	        labels = labelBuffer.asIntBuffer();
	        labels_backslice = xyBuffer;
	        
	        if (maskBuffer == null)
	        {
	            user.makeROIFileBuffer();
	            // If maskBuffer is still null after the attempt the method gives up. This return
	            // still passes through finally, which reports the change and re-enables editing.
	            if (maskBuffer == null)
	            {
	                // no mask buffer could be made, so just exit
	                return false;
	            }
	        }
	
	        // Each ROI owns one bit of usedROIs; the first time a ROI is written it is marked used
	        // and initialised.
	        if ((usedROIs & storedMask[currentROI]) == 0)
	        {
	            // Roi is being used for the first time
	            usedROIs |= storedMask[currentROI];
	            initCurrentROI();
	        }
	        
	        // The box is that of all selected ROIs, not only the current one.
	        if (insideROI)
	        {
	            ImageBounds roiBounds = getROIBounds(selectedROIs);
	            startX = roiBounds.getMinX();
	            startY = roiBounds.getMinY();
	            startZ = roiBounds.getMinZ();
	            endX = roiBounds.getMaxX();
	            endY = roiBounds.getMaxY();
	            endZ = roiBounds.getMaxZ();
	        }
	        else
	        {
	            startX = 0;
	            startY = 0;
	            startZ = 0;
	            // End indices are inclusive and one short of the last index, matching loops that
	            // stop before xDim - 1, yDim - 1 and zDim - 1.
	            endX = xDim - 2;
	            endY = yDim - 2;
	            endZ = zDim - 2;
	        }
	        
	        user.resetAllClipboardsUndo();
	        isDirty = true;
	        hasUndo = true;
	        hasRedo = false;
	        
	        //now set undo dimensions to dimensions of whole volume
	
	        setUndoDimensions(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, 0);
	        // The undo region covers every voxel the loop below visits: (xDim - 1) * (yDim - 1) *
	        // (zDim - 1) bytes, e.g. 729 for a 10 x 10 x 10 volume, put in z, y, x order.
	        undoClipboard.initializePutting();
	        // Make sure visible
	        if (! user.isShowingROI ())
	        {
	            user.setShowROIEdge(true);
	        }
	        
	        if (showProgressBar)
	        {
	            // Without a bar, null is passed on and the labelling skips its updates.
	            progressBar = new ProgressBar(pbListener, "Finding Region");
	        }
	
	        boolean isMulti = isMultiSelected();

            boolean goodLabels[] = findSetOfConnectedLabelsShrinkWrap3D(thresholdMin, thresholdMax, volume, startX, endX,
            		                                                    startY, endY, startZ, endZ, progressBar,
            		                                                    excludeZero, foundInRange);
	
	        // rewind the stored labels
	        labels.rewind();
	        
	        if (showProgressBar)
	        {
	        	progressBar.setDescription("Shrink Wrapping");
	        }
	        
	        for (q=0; q<(zDim - 1); q++)
	        {
	            if (progressBar != null)
	            {
	            	progressBar.setValue(q);
	            }
	            // The mask index is i + j * xDim + q * xDim * yDim; with xDim = yDim = 256, voxel
	            // (3, 2, 1) is at 3 + 512 + 65536 = 66051. Each q reads the next slice of labels
	            // in the order they were written, indexed by i + j * xDim only.
	            int qPlusI = q * yDim * xDim;
	            
	            // read the labels of this slice
	            labels.get(labels_backslice);
	            
	            for (j=0; j<yDim - 1; j++)
	            {
	                int jInd = j * xDim;
	
	                for (i=0; i<xDim - 1; i++)
	                {
	                    if (user.isClosing())
	                    {
	                        throw new KillException();
	                    }
	                
	                    int maskIndex = i + jInd + qPlusI;
	                    byte isSelectedBits = maskBuffer.get(maskIndex);
	                            
	                    // The old byte is saved before any change, one per visited voxel, so undo
	                    // can restore the whole region.
	                    undoClipboard.put(isSelectedBits);
	                    
	                    // Outside an ROI every visited voxel is rewritten: a false label adds it
	                    // to the current ROI, a true one removes it. Bits of other ROIs are kept.
	                    if (!insideROI)
	                    {
	                        if ((goodLabels[labels_backslice[i + jInd]] == false))
	                        {
	                            maskBuffer.put(maskIndex, (byte) (isSelectedBits | storedMask[currentROI]));
	                        }
	                        else
	                        {
	                            maskBuffer.put(maskIndex, (byte) (isSelectedBits & (~storedMask[currentROI]) ));
	                        }
	                        
	                    }
	                    else
	                    {
	                        // With several ROIs selected, or only the current one, voxels in a
	                        // selected ROI whose label is true lose every selected bit.
	                        if (isMulti || selectedROIs == storedMask[currentROI])
	                        {
	                            if ((maskBuffer.get(i + jInd + (qPlusI)) & selectedROIs) != 0)
	                            {
	                                if (goodLabels[labels_backslice[i + jInd]] == true)
	                                {
	                                    maskBuffer.put(maskIndex, (byte) (isSelectedBits & ~(selectedROIs)));
	                                }
	                            }
	                        }
	                        else
	                        {
	                            // Otherwise voxels lying in a selected ROI whose label is false
	                            // are added to the current ROI.
	                            if ((maskBuffer.get(i + jInd +(qPlusI)) & selectedROIs) != 0)
	                            {
	                                if (goodLabels[labels_backslice[i + jInd]] == false)
	                                {
	                                    maskBuffer.put(maskIndex, (byte) (isSelectedBits | storedMask[currentROI]));
	                                }
	                            }
	                            
	                        } // end multi ROI selection region
	                    } // end selected ROI region
	                } /* end for i */
	            } /*end for j */
	        } /*end for q */
	            
	        undoClipboard.finishPutting();
	        user.roiHasChanged (rois[currentROI], "shrink wrapped 3D");
	        
	        if (showProgressBar)
	        {
	        	progressBar.setValue(progressBar.getMax());
	        }
        }
        catch(KillException e){
        	// A kill comes from the user closing; it is logged but no error dialog is shown.
        	System.err.println("Error accessing work files!");
    		System.err.println("Exception: " + e.getMessage());
    		if (Volume.PRINT_STACK_TRACES)
    		{
    			e.printStackTrace(System.err);
    		}
        }
        catch (Exception e)
        {
        	System.err.println("Error accessing work files!");
    		System.err.println("Exception: " + e.getMessage());
    		if (Volume.PRINT_STACK_TRACES)
    		{
    			e.printStackTrace(System.err);
    		}
            user.showErrorDialog ("Problem accessing work files!",
                    "Image Operation Failed");
        }
        finally
        {
            // Runs on success, failure, kill and the early return alike, so editing is always
            // re-enabled.
            user.roiHasChanged(rois[currentROI], null);
            if (progressBar != null)
            {
            	progressBar.setValue(progressBar.getMax());
            }
            
            editingDisabled = false;
        }
        editingDisabled = false;
        
	    return foundInRange[0];
    }

    /*
     * Labels the connected parts of the volume slice by slice. Voxels within the threshold
     * range get label 0 and voxels outside the bounds get label 1. Every other voxel takes the
     * label of its left, upper or previous-slice neighbour, recording an equivalent pair where
     * these differ, or gets a new label. Each labelled slice is written to the label buffer and
     * the equivalences are finally resolved by findConnectedLabels, starting from label 1.
     */
    public boolean[] findSetOfConnectedLabelsShrinkWrap3D(double thresholdMin, double thresholdMax, Volume baseVolume,
                                                          int startX, int endX, int startY, int endY, int startZ,
                                                          int endZ, ProgressBar progressBar, boolean excludeZero,
                                                          boolean[] foundInRange)
    throws KillException
    {
        // The view starts at labelBuffer's current position, and writing begins there.
        IntBuffer labels = labelBuffer.asIntBuffer();
        boolean currentIndexTransformMode = user.isCurrentIndexTransformMode();
        boolean currentWorldTransformMode = user.isCurrentWorldTransformMode();
        boolean worldMode = user.isWorldMode();
       
        Coordinate worldCoord =  new Coordinate();
        
        VoxelDimensions vd = user.getBaseVolume().getVoxelDimensions();
        double voxX = vd.getXSize();
        double voxY = vd.getYSize();
        double voxZ = vd.getZSize();

        // The (0, 0) head is a placeholder; real pairs are chained after it through
        // currentEquivPairs, which always points at the tail.
        EquivalentPair equivalentPairs = new EquivalentPair(0, 0);
        EquivalentPair currentEquivPairs = equivalentPairs;
        // Labels 0 (in range) and 1 (outside the bounds or on the border) are reserved, so the
        // first new label handed out is 2.
        int counter = 1;

        // current_backslice is the slice being labelled, next_backslice holds the previous slice
        int[] current_backslice = axialBuffer;
        int[] next_backslice = xyBuffer;

        // Zero both slices at start
        int numBytes = xyBuffer.length;
        // Both slices are zeroed using xyBuffer's length, so axialBuffer must be at least that
        // long. The last column and last row are never visited below, so they keep this zero in
        // every slice written out.
        for (int i=0; i < numBytes; i++)
        {
        	next_backslice[i] = 0;
        	current_backslice[i] = 0;
        }
        
        if (progressBar != null)
        {
        	// The bar runs from 0 to zDim; doShrinkWrap3d reuses this range for its second pass.
        	progressBar.init(0, 0, zDim);
        }
        // Only zDim - 1 slices, yDim - 1 rows and xDim - 1 columns are labelled; the last slice,
        // row and column of the volume are skipped.
        for (int z = 0; z<(zDim - 1); z++)
        {
            if (progressBar != null)
            {
            	progressBar.setValue(z);
            }

            for (int j=0; j < yDim - 1; j++)
            {
                // offsets of this row and of the row above within a slice
                int origin = xDim * j;
                // For j == 0 this offset is negative; the adjacency branches check j != 0 before
                // reading the row above. Example: xDim = 10, j = 3 gives origin 30 and row above
                // 20, so voxel i = 4 is at 34, its upper neighbour at 24 and its previous-slice
                // neighbour at 34 in next_backslice.
                int prev_prevFile = xDim * (j - 1);
                
                for (int i = 0; i < xDim - 1; i++)
                {
                    if (user.isClosing())
                    {
                        throw new KillException();
                    }
                   
                    double val;
                    
                    // In world mode each index is converted to a world coordinate and sampled
                    // there; otherwise the index is scaled by the voxel size, e.g. i = 4 with 0.5
                    // mm voxels samples x = 2.0 mm.
                    if (worldMode)
                    {
                        worldCoord.setValues(i, j, z);
                        user.convertIndexToWorldCoordinate(worldCoord);
                    	if (currentWorldTransformMode)
                    	{
                    		val = baseVolume.getVoxelValueAtCoordinate(worldCoord.xDbl,
                    				                                   worldCoord.yDbl,
                    				                                   worldCoord.zDbl,
                    				                                   true);
                    	}
                    	else
                    	{
                    		val = baseVolume.getVoxelValueAtCoordinate(worldCoord.xDbl,
                                                                       worldCoord.yDbl,
                                                                       worldCoord.zDbl,
                                                                       false);
                    	}
                    }
                    else
                    {
                    	if (currentIndexTransformMode)
                    	{
                            val = baseVolume.getVoxelValueAtMM (i * voxX, j * voxY, z * voxZ,
                                                                true, true);
                    	}
                    	else
                    	{
                            val = baseVolume.getVoxelValueAtMM (i * voxX, j * voxY, z * voxZ,
                                    							false, true);
                    	}
                    }
                    
                    // voxels within the threshold range are not labelled
                    if (!(val < thresholdMin) && !(val > thresholdMax) && (!excludeZero || val != 0))
                    {
                        // A NaN value fails both comparisons and so counts as in range; with
                        // excludeZero set, exact zeros count as out of range. In-range voxels get
                        // label 0, which never joins a neighbour, so they act as walls between
                        // regions.
                        current_backslice[i + origin] = 0; 
                        foundInRange[0] = true;
                        continue;
                    }
                    else
                    {
                        // outside the bounds
                        if ((i<=startX) || (i > endX) || (j<=startY) || (j > endY) || (z <= startZ) || (z > endZ))
                        {
                             // Start coordinates are tested with <=, so the start column, row and
                             // slice themselves are treated as outside the bounds and given label
                             // 1.
                             current_backslice[i + origin] = 1;
                        }
                        else
                        {
                            // give this part a number, matching as appropriate
                            
                            // right border
                            if (i==endX)
                            {
                                 // The end column, row and slice are forced to label 1 as well,
                                 // and the pair with the already labelled neighbour ties the
                                 // region touching them to the outside. Only one neighbour is
                                 // checked per border, taken in the order right, bottom, last
                                 // slice.
                                 current_backslice[i + origin] = 1;
                                // have we seen this before? if not, add it
                                if ((current_backslice[i - 1 + origin] != current_backslice[i + origin]) &&
                                    (current_backslice[i - 1 + origin] != 0))
                                {
                                    // The pair is appended whenever the two labels differ; the
                                    // list is not searched, so the same pair can appear many
                                    // times. setNext returns the new node, which becomes the tail.
                                    currentEquivPairs = currentEquivPairs.setNext(
                                        new EquivalentPair(current_backslice[i + origin - 1],
                                                                     current_backslice[i + origin]));
                                }
                            }
                            // bottom border
                            else if (j==endY)
                            {
                                 current_backslice[i + origin] = 1;
                                // have we seen this before? if not, add it
                                if ((current_backslice[i + prev_prevFile] != current_backslice[i + origin]) &&
                                    (current_backslice[i + prev_prevFile]   != 0))
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(
                                        new EquivalentPair(current_backslice[i + prev_prevFile],
                                                                     current_backslice[i + origin]));
                                }
                            }
                            // last slice
                            else if (z==endZ)
                            {
                                 current_backslice[i + origin] = 1;
                                // have we seen this before? if not, add it
                                if ((next_backslice[i + origin] != current_backslice[i + origin]) &&
                                    (next_backslice[i + origin] != 0))
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(new EquivalentPair(
                                    		next_backslice[i + origin],
                                            current_backslice[i + origin]));
                                }
                            }

                            // is this pixel adjacent to left, above and previous slice?
                            else if ( (i!=0) && (current_backslice[i - 1 + origin]!=0) &&
                                 (j!=0) && (current_backslice[i + prev_prevFile]!=0) &&
                                 (z!=0) && (next_backslice[i + origin] != 0))
                            {
                                // With all three neighbours labelled the voxel takes the left
                                // label, and up to three pairs tie the neighbours together.
                                current_backslice[i + origin] = current_backslice[i - 1 + origin];
                                // found equivalent pairs
                                if (current_backslice[i - 1 + origin] != current_backslice[i + prev_prevFile])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(
                                                                new EquivalentPair(current_backslice[i - 1 + origin],
                                                                                   current_backslice[i + prev_prevFile]));
                                }
                                if (current_backslice[i - 1 + origin] != next_backslice[i + origin])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(
                                                                new EquivalentPair(current_backslice[i - 1 + origin],
                                                                                   next_backslice[i + origin]));
                                }
                                if (current_backslice[i + prev_prevFile] != next_backslice[i + origin])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(
                                                                new EquivalentPair(current_backslice[i + prev_prevFile],
                                                                                   next_backslice[i + origin]));
                                }
                            }
                            
                            // is this pixel adjacent to left and above?
                            else if ((i!=0) && (current_backslice[i - 1 + origin]!=0) &&
                                     (j!=0) && (current_backslice[i + prev_prevFile]!=0))
                            {
                                current_backslice[i + origin] = current_backslice[i - 1 + origin];
                                // already part of a region. don't count as new part. add equiv pair.
                                if (current_backslice[i - 1 + origin] != current_backslice[i + prev_prevFile])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(new EquivalentPair(
                                    		current_backslice[i - 1 + origin],
                                            current_backslice[i + prev_prevFile]));
                                }
                            }
                            // is this pixel adjacent to left and previous slice?
                            else if ((i!=0) && current_backslice[i - 1 + origin]!=0 &&
                                     (z!=0) && next_backslice[i + origin]!=0)
                            {
                            	current_backslice[i + origin] = current_backslice[i - 1 + origin];
                                // already part of a region. don't count as new part. add equiv pair.
                                if (current_backslice[i - 1 + origin] != next_backslice[i + origin])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(new EquivalentPair(
                                    		current_backslice[i - 1+origin],
                                            next_backslice[i+origin]));
                                }
                            }
                            // is this pixel adjacent to above and previous slice?
                            else if ((j!=0) && current_backslice[i + prev_prevFile]!=0 &&
                                     (z!=0) && next_backslice[i + origin]!=0)
                            {
                            	current_backslice[i + origin] = current_backslice[i + prev_prevFile];
                                // already part of a region. don't count as new part. add equiv pair.
                                if (current_backslice[i+prev_prevFile] != next_backslice[i+origin])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(new EquivalentPair(
                                    		current_backslice[i+prev_prevFile],
                                            next_backslice[i+origin]));
                                }
                            }
                            
                            // pixel is only adjacent to left, tally it
                            else if ((i!=0) &&	current_backslice[i - 1 + origin] != 0)
                            {
                            	current_backslice[i + origin] = current_backslice[i - 1 + origin];
                            }
                            
                            // pixel is only adjacent to above
                            else if ((j!=0) &&	current_backslice[i + prev_prevFile] != 0)
                            {
                            	current_backslice[i + origin] = current_backslice[i + prev_prevFile];
                            }
                            
                            // pixel is only adjacent to previous slice
                            else if ((z!=0) &&	next_backslice[i + origin] != 0)
                            {
                            	current_backslice[i + origin] = next_backslice[i + origin];
                            }
                            
                            // no previous connected pixels found, get a new label
                            else
                            {
                                // No labelled neighbour, so a new region starts.
                                counter++;
                                current_backslice[i + origin] = counter;
                            }
                        }
                    } /* end matching */
                } /* end for i */
            } /* end for j */
        
            // Each slice is appended at the view's position, so labelBuffer must hold zDim - 1
            // slices of axialBuffer.length ints or put throws BufferOverflowException.
            // doShrinkWrap3d reads slices of xyBuffer.length, so both lengths must match for
            // slices to line up.
            labels.put(current_backslice,0,current_backslice.length);
	    
            //swap the slice pointers
            int[] swap = current_backslice; 
            // After the swap next_backslice holds the slice just labelled; the other array is
            // reused without clearing because every visited cell is overwritten.
            current_backslice = next_backslice; 
            next_backslice = swap; 
        }
        // One entry per label 0..counter; no stored label exceeds counter, so indexing by any
        // label read back is in range.
        boolean[] assignVals = new boolean[counter+1];
        
        // Labels are resolved starting from label 1, the label of voxels outside the bounds and on
        // the border.
        findConnectedLabels(assignVals, equivalentPairs, 1);
        return assignVals;
    }
    
    /* Shrink wraps a single slice (index != -1) or, in a background thread,
     * the whole range in the given direction.
     */
    public void shrinkWrap2D(int index, int direction, double min, double max,
                             boolean insideROI, boolean excludeZero)
    {
    	if (!user.isShowingROIEdge() && !user.isShowingROIMask())
    	{
    		user.setShowROIEdge(true);
    	}
    	
        if (user.isViewerHideROI())
        {
            user.setViewerHideROI(false);
        }
        
        int startX = 0;
        int endX = xDim - 2;
        int startY = 0;
        int endY = yDim - 2;
        int startZ = 0;
        int endZ = zDim - 2;
        
        // Direction 0 fixes z, 1 fixes y and 2 fixes x to the given index. Any other value leaves
        // the full range and no pass runs, so foundInRange stays false and the warning is shown.
        if (index != -1)
        {
            if (direction == 0) // axial
            {
                endZ = index;
                startZ = index;
            }
            else if (direction == 1) // coronal
            {
                endY = index;
                startY = index;
            }
            else if (direction == 2) // sagittal
            {
                endX = index;
                startX = index;
            }
        }
        else if (insideROI)
        {
            // Only the axis of the direction is narrowed to the ROI bounds; the other two keep the
            // full volume range.
            ImageBounds roiBounds = getROIBounds(selectedROIs);
            if (direction == 0)
            {
                startZ = roiBounds.getMinZ();
                endZ = roiBounds.getMaxZ();
            }
            else if (direction == 1)
            {
                startY = roiBounds.getMinY();
                endY = roiBounds.getMaxY();
            }
            else if (direction == 2)
            {
                startX = roiBounds.getMinX();
                endX = roiBounds.getMaxX();
            }
        }
	    
        if (maskBuffer == null)
	    {
            user.makeROIFileBuffer();
            if (maskBuffer == null)
            {
                return;
            }
        }
	    
        // Unlike the 3D pass, nothing is marked used while several ROIs are selected.
        if (!isMultiSelected() && (usedROIs & storedMask[currentROI]) == 0)
        {
        	usedROIs |= storedMask[currentROI]; // Roi is being used for the first time 
        	initCurrentROI();
	    }
	    
        user.resetAllClipboardsUndo();
	    
        isDirty = true;
        hasUndo = true;
	    hasRedo = false;
	    
	    // Make sure visible
	    if (!user.isShowingROI())
	    {
	        user.setShowROIEdge(true);
	    }
	    
	    // This samples the current volume, whereas doMakeShrinkWrap uses the base volume.
	    Volume baseVolume = user.getCurrentVolume();
	    EquivalentPair equivalentPairs = new EquivalentPair(0, 0);
	    EquivalentPair currentEquivPairs = equivalentPairs;
	    // A single slice runs on the calling thread; index -1 runs the whole range on a new
	    // thread, and this method returns before it finishes.
	    if (index != -1)
	    {
	    	// Set here only for the single-slice path; the background path sets it once its thread
	    	// starts.
	    	editingDisabled = true;
	    	try
	    	{
	    		// fill the undo
	    		setUndoDimensions(startX, endX, startY, endY, startZ, endZ, direction);
	    		undoClipboard.initializePutting();
	
	    		boolean foundInRange = false;
	    		if (direction == 0)
	    		{
	    			foundInRange = doMakeShrinkWrapAxial(min, max, baseVolume, equivalentPairs,
	                                                        currentEquivPairs, startX, endX, startY, endY,
	                                                        startZ, endZ, false, insideROI, excludeZero);
	    		}
	    		else if (direction == 1)
	    		{
					foundInRange = doMakeShrinkWrapCoronal(min, max, baseVolume, equivalentPairs,
                                                        	  currentEquivPairs, startX, endX, startY, endY,
                                                        	  startZ, endZ, false, insideROI, excludeZero);
	    		}
	    		else if (direction == 2)
	    		{
					foundInRange = doMakeShrinkWrapSagittal(min, max, baseVolume, equivalentPairs,
                                                        	   currentEquivPairs, startX, endX, startY, endY,
                                                        	   startZ, endZ, false, insideROI, excludeZero);
	    		}
	    		
	    		// On this path the warning is shown even with insideROI; the background path shows
	    		// it only outside ROIs.
	    		if (foundInRange == false && user != null)
	    		{
	    	    	System.err.println("No data was found in that range!");
	    	        user.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
	    		}
	    		
	    		undoClipboard.finishPutting();
	
	    		user.roiHasChanged(rois[currentROI], "shrink wrapped 2D");
	    	}
	    	catch (KillException e)
	    	{
	    		System.err.println("Error accessing work files!");
	    		System.err.println("Exception: " + e.getMessage());
	    		if (Volume.PRINT_STACK_TRACES)
	    		{
	    			e.printStackTrace(System.err);
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		System.err.println("Error accessing work files!");
	    		System.err.println("Exception: " + e.getMessage());
	    		if (Volume.PRINT_STACK_TRACES)
	    		{
	    			e.printStackTrace(System.err);
	    		}
	    		user.showErrorDialog ("Problem accessing work files!", "Image Operation Failed");
	    	}
	    	finally
	    	{
	    		user.roiHasChanged(rois[currentROI], null);
	    		editingDisabled = false;
	    	}
	    	
	    	editingDisabled = false;
	    }
	    else
	    {
	    	// Final copies let the anonymous Runnable capture these values.
	    	final double minF = min;
	    	final double maxF = max;
	    	final boolean insideROIF = insideROI;
	    	final boolean excludeZeroF = excludeZero;
	    	final int startXF = startX;
	    	final int endXF = endX;
	    	final int startYF = startY;
	    	final int endYF = endY;
	    	final int startZF = startZ;
	    	final int endZF = endZ;
	    	final int directionF = direction;
	    	final EquivalentPair equivalentPairsFinal = equivalentPairs;
	    	final EquivalentPair currentEquivPairsFinal = currentEquivPairs;
	    	// The passes get true as their boolean argument only on this background path.
	    	new Thread(new Runnable() {
	    		public void run()
	    		{
	    			editingDisabled = true;
	    	    	try
	    	    	{
	    	    		// fill the undo
	    	    		setUndoDimensions(startXF, endXF, startYF, endYF, startZF, endZF, directionF);
	    	    		undoClipboard.initializePutting();
	    	
	    	    		boolean foundInRange = false;
	    	    		if (directionF == 0)
	    	    		{
	    	    			foundInRange = doMakeShrinkWrapAxial(minF, maxF, baseVolume, equivalentPairsFinal,
	    	                                                        currentEquivPairsFinal, startXF, endXF, startYF, endYF,
	    	                                                        startZF, endZF, true, insideROIF, excludeZeroF);
	    	    		}
	    	    		else if (directionF == 1)
	    	    		{
	    					foundInRange = doMakeShrinkWrapCoronal(minF, maxF, baseVolume, equivalentPairsFinal,
	                                                        	      currentEquivPairsFinal, startXF, endXF, startYF, endYF,
	                                                        	      startZF, endZF, true, insideROIF, excludeZeroF);
	    	    		}
	    	    		else if (directionF == 2)
	    	    		{
	    					foundInRange = doMakeShrinkWrapSagittal(minF, maxF, baseVolume, equivalentPairsFinal,
	                                                        	       currentEquivPairsFinal, startXF, endXF, startYF, endYF,
	                                                        	       startZF, endZF, true, insideROIF, excludeZeroF);
	    	    		}
	    	    		
	    	    		if (foundInRange == false && !insideROIF && user != null)
	    	    		{
	    	    	    	System.err.println("No data was found in that range!");
	    	    	        user.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
	    	    		}
	    	    		
	    	    		undoClipboard.finishPutting();
	    	
	    	    		user.roiHasChanged(rois[currentROI], "shrink wrapped 2D");
	    	    	}
	    	    	catch (KillException e)
	    	    	{
	    	    		System.err.println("Error accessing work files!");
	    	    		System.err.println("Exception: " + e.getMessage());
	    	    		if (Volume.PRINT_STACK_TRACES)
	    	    		{
	    	    			e.printStackTrace(System.err);
	    	    		}
	    	    	}
	    	    	catch (Exception e)
	    	    	{
	    	    		System.err.println("Error accessing work files!");
	    	    		System.err.println("Exception: " + e.getMessage());
	    	    		if (Volume.PRINT_STACK_TRACES)
	    	    		{
	    	    			e.printStackTrace(System.err);
	    	    		}
	    	    		user.showErrorDialog ("Problem accessing work files!", "Image Operation Failed");
	    	    	}
	    	    	finally
	    	    	{
	    	    		user.roiHasChanged(rois[currentROI], null);
	    	    		editingDisabled = false;
	    	    	}
	    	    	
	    	    	editingDisabled = false;
	    		}
	    	}).start();
	    }
    }
    
    /**
     * Shrink wraps the whole volume in one direction on the calling thread. Kills and errors
     * propagate to the caller, any direction other than 0 or 1 is treated as sagittal, and the
     * bounds always span the full volume; insideROI is only passed on.
     */
    public void doMakeShrinkWrap(double thresholdMin, double thresholdMax, boolean excludeZero,
                                 boolean insideROI, int direction)
    throws KillException, Exception
    {
        int startX = 0;
        int endX = xDim - 2;
        int startY = 0;
        int endY = yDim - 2;
        int startZ = 0;
        int endZ = zDim - 2;
        
        if (maskBuffer == null)
        {
            user.makeROIFileBuffer();
            if (maskBuffer == null)
            {
                // no mask buffer could be made, so just exit
                return;
            }
        }

        if (!isMultiSelected() && (usedROIs & storedMask[currentROI]) == 0)
        {
        	usedROIs |= storedMask[currentROI]; // Roi is being used for the first time 
        	initCurrentROI();
        }
    
        user.resetAllClipboardsUndo();
            
        isDirty = true;
        hasUndo = true;
        hasRedo = false;
   
        EquivalentPair equivalentPairs = new EquivalentPair(0, 0);
        EquivalentPair currentEquivPairs = equivalentPairs;
        // Samples the base volume, unlike shrinkWrap2D, which uses the current volume.
        Volume baseVolume = user.getBaseVolume();
            
        setUndoDimensions(startX, endX, startY, endY, startZ, endZ, direction);
            
        undoClipboard.initializePutting();

        if (direction == 0) // axial
        {
            doMakeShrinkWrapAxial(thresholdMin, thresholdMax, baseVolume, equivalentPairs,
                                  currentEquivPairs, startX, endX, startY, endY, startZ, endZ,
                                  false, insideROI, excludeZero);
        }
        else if (direction == 1) // coronal
        {
			doMakeShrinkWrapCoronal(thresholdMin, thresholdMax, baseVolume, equivalentPairs,
                                    currentEquivPairs, startX, endX, startY, endY, startZ, endZ,
                                    false, insideROI, excludeZero);
        }
        else // sagittal
        {
			doMakeShrinkWrapSagittal(thresholdMin, thresholdMax, baseVolume, equivalentPairs,
                                     currentEquivPairs, startX, endX, startY, endY, startZ, endZ,
                                     false, insideROI, excludeZero);
        }
    }
    
    /**
     * Node of a singly linked list of label pairs found to touch; callers keep a (0, 0)
     * placeholder head and append at the tail.
     */
    class EquivalentPair
    {
        private EquivalentPair nextPair;
        public int first;
        public int second;
               
        public EquivalentPair(int f, int l)
        {
            first = f;
            second = l;
        }
            
        public EquivalentPair getNext()
        {
            return nextPair;
        }
        
        /**
         * Returns the new node so the caller can advance its tail in one step; any existing
         * successor is dropped.
         */
        public EquivalentPair setNext(EquivalentPair newNextPair)
        {
            nextPair = newNextPair;
            return nextPair;
        }
    }
}
