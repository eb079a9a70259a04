package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.nio.ByteBuffer;

/**
 * The <code>ROIManager</code> class stores the mask buffer representing one or more ROIs, one bit per ROI, and implements
 * the functions defined in ROIMaskManager. This includes making shrink wrapped ROIs, managing the current ROI - the ROI that
 * users edit - and the selected ROIs that a shrink wrap can be restricted to.
 */
public class ROIManager implements ROIMaskManager{

    public boolean noAllowClear;
    /**
     * Bitmask of the selected ROIs, built from the bits in storedMask. More than one bit set means
     * several ROIs are selected.
     */
    private byte selectedROIs;
    private int xDim;
    private int yDim;
    private int zDim;
    private int currentROI;
    /**
     * Per-plane label buffers. xyBuffer is indexed x + y*xDim, xzBuffer x + z*xDim and yzBuffer y
     * + z*yDim, so they must hold at least xDim*yDim, xDim*zDim and yDim*zDim entries.
     */
    private int[] xyBuffer;
    private int[] xzBuffer;
    private int[] yzBuffer;
    /**
     * One byte per voxel, indexed x + y*xDim + z*xDim*yDim, with one bit per ROI.
     */
    private ByteBuffer maskBuffer;
    private ROIManagerUser user;
    private ProgressBarListener pbListener;
    /**
     * Receives the previous mask byte of every voxel the shrink wrap visits, in visiting order,
     * before that voxel can change.
     */
    private ROIClipboard undoClipboard;

    /**
     * Bit i of a mask byte marks membership in ROI i, so at most eight ROIs share one byte per
     * voxel. 128 needs a cast because it exceeds the signed byte range, and it is held as -128.
     * currentROI indexes this table and must stay in 0..7.
     */
    public static final byte[] storedMask = {1, 2, 4, 8, 16, 32, 64, (byte)128};    
    
    /**
     * Shrink wraps slice by slice along z, labelling each slice in one raster pass. Voxels inside
     * [targetVal, targetVal2] keep label 0. Out-of-range voxels take a label spread from the left
     * and upper neighbours, and label 1 is the region joined to the search bounds. Out-of-range
     * labels that never join label 1 are enclosed holes. Returns true if any slice holds an
     * in-range voxel; zeros count only when ignoreZeros is false. eq1 is not read.
     */
    private boolean doMakeShrinkWrapAxial(double targetVal, double targetVal2, Volume m, EquivalentPair equivs, EquivalentPair eq1, int minSliceX, int maxSliceX, int minSliceY, int maxSliceY, int minSliceAxis, int maxSliceAxis, boolean showProgress, boolean restrictSearchToROI, boolean ignoreZeros) throws KillException, Exception{

    	byte value;
    	ProgressBar bar = null;
    	int sliceOffset, voxOffset, prevOffset;
        int label, label2, index;        
		int currentLabel;
		boolean allFull = false;
        boolean[] equiv;
        EquivalentPair equivCurrent;
    	boolean ref;
    	double voxelValue;
    	boolean isMulti;
             
        int roiXMin;
        int roiYMin;
        int roiXMax;
        int roiYMax;
             
        // With restrictSearchToROI the labelling bounds are the box around the selected ROIs.
        // Otherwise they span the slice, and each maximum is the dimension itself.
        if(restrictSearchToROI){
        	ImageBounds roiBounds = getROIBounds(selectedROIs);
         	roiXMin = roiBounds.getMinX();
         	roiYMin = roiBounds.getMinY();
         	roiXMax = roiBounds.getMaxX();
            roiYMax = roiBounds.getMaxY();
        	}
        else{
            roiXMin = 0;
            roiXMax = xDim;
            roiYMin = 0;
            roiYMax = yDim;
            }
    
    	// Sampling modes are read once per call, so a change while the wrap runs takes effect only
    	// on the next call.
    	boolean indexTransformMode = user.isCurrentIndexTransformMode();
        boolean worldTransformMode = user.isCurrentWorldTransformMode();
        boolean worldMode = user.isWorldMode();
        Coordinate c = new Coordinate();
        VoxelDimensions dims = user.getBaseVolume().getVoxelDimensions();
        double xSize = dims.getXSize();
        double ySize = dims.getYSize();
        double zSize = dims.getZSize();
        
        //For each slice in the XY plane crossing the z axis:
                int[] buffer = xyBuffer;
                // Cleared once, not per slice. Each slice overwrites only the positions inside the
                // min/max range.
                for(int i = 0; i < xyBuffer.length; i++)
                    buffer[i] = 0;
                
                try{

                    if(showProgress){
                        bar = new ProgressBar(pbListener, "Shrink Wrapping");
                        bar.init(minSliceAxis, minSliceAxis, maxSliceAxis);
                        }

                    for(int z = minSliceAxis; z <= maxSliceAxis; z++){

                        // Label 1 is reserved for the border region, so new labels start at 2.
                        currentLabel = 1;
                        equivCurrent = equivs;
                        // equivs is a reused list head, and cutting it here drops the previous
                        // slice's pairs. findConnectedLabels also reads the head's own first and
                        // second, so they must be valid indices for every slice's equiv array.
                        equivCurrent.setNext(null);

                        voxOffset = xDim * yDim * z;

                        if(showProgress){
                            bar.setValue(z);
                            }

                        // Label the regions outside the value range; label 1 is connected to the border
                        for(int y = minSliceY; y <= maxSliceY; y++){
                            sliceOffset = xDim * y;
                            prevOffset = xDim * (y - 1);
                            for(int x = minSliceX; x <= maxSliceX; x++){
                                // Checked per voxel so that closing stops the wrap promptly; the
                                // catch below closes out the progress bar.
                                if(user.isClosing())
                                    throw new KillException();
                                label = x + sliceOffset; //The current x,y
                                label2 = x - 1 + sliceOffset; //The previous x,y
                                // label2 and index are read only when x > roiXMin and y > roiYMin.
                                // This keeps them on the left neighbour and the row above, never
                                // before the buffer start when the minima are 0.
                                index = x + prevOffset; //The same x in the previous row
                                buffer[label] = 0;

                                if(worldMode){
                                    c.setValues(x,y,z);	   
                                    user.convertIndexToWorldCoordinate(c);
                                    if(worldTransformMode)
                                        voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, true);
                                    else
                                        voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, false);
                                    }
                                else{
                                    if(indexTransformMode)
                                        voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, true);
                                    else
                                        voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, true);
                                    }
                                // True for values outside the inclusive range. With a range of
                                // 10..20, a value of 20 gives false and 20.5 gives true.
                                ref = voxelValue < targetVal || voxelValue > targetVal2;
                                
                                //Exclude zeros if ignoreZeros
                                if(!ref && (!ignoreZeros || voxelValue != 0.0)){
                                    // In-range voxel, so its entry stays 0. Pairs recorded here
                                    // never contain 0, so it is never joined to label 1.
                                    allFull = true;
                                    } 
                                else if(x > roiXMin && y > roiYMin && x <= roiXMax && y <= roiYMax){
                                    // Voxels on the maximum edge are forced to label 1, and a
                                    // different nonzero label to their left is recorded as joined
                                    // to it.
                                    if(x == roiXMax){
                                        buffer[label] = 1;
                                        if(buffer[label2] != buffer[label] && buffer[label2] != 0)
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[label]));
                                        }
                                    else if(y == roiYMax){
                                        buffer[label] = 1;
                                        if(buffer[index] != buffer[label] && buffer[index] != 0)
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[index], buffer[label]));
                                        }
                                    else if(buffer[label2] != 0 && buffer[index] != 0){
                                        // Both neighbours are labelled, so take the left one and
                                        // record the two labels as one region if they differ. A
                                        // left of 3 and an above of 5 give the pair (3,5).
                                        buffer[label] = buffer[label2];
                                        if(buffer[label2] != buffer[index])
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[index]));
                                        }
                                    else if(buffer[label2] != 0){
                                        buffer[label] = buffer[label2];
                                        }
                                    else if(buffer[index] != 0){
                                        buffer[label] = buffer[index];
                                        }
                                    else{
                                        // Neither neighbour carries a label, so this voxel starts
                                        // a new region.
                                        currentLabel++;
                                        buffer[label] = currentLabel;
                                        }
                                   } 
                                else{
                                    // Out-of-range voxels on or before the minimum edges, or past
                                    // the maxima, belong to the border region.
                                    buffer[label] = 1;
                                    }
                                }
                            }

                        // Labels run 1..currentLabel, so currentLabel + 1 entries cover every
                        // index, with entry 0 for in-range voxels.
                        equiv = new boolean[currentLabel + 1];
                        // Marks every label joined to label 1 through the recorded pairs; labels
                        // left unmarked are holes.
                        findConnectedLabels(equiv, equivs, 1);
                        isMulti = isMultiSelected();
                    	    	 
                      // Writes the labels into the mask for rows 0..yDim-2 and columns 0..xDim-2
                      // of this slice.
                      for(int y = 0; y < yDim - 1; y++){
                          sliceOffset = xDim * y;
                          for(int x = 0; x < xDim - 1; x++){
                                if(user.isClosing())
                                    throw new KillException();
                                label = x + sliceOffset;
                                int indexA = label + voxOffset;
                                value = maskBuffer.get(indexA);
                                // The old byte is stored before any write and for every visited
                                // voxel, changed or not, so the clipboard follows this loop's
                                // order.
                                undoClipboard.put(value);
                                if(!restrictSearchToROI){
                                	// Unrestricted, every voxel not joined to the border is added
                                	// to the current ROI, whether in range or enclosed. With
                                	// currentROI 2, a value of 0x01 becomes 0x05.
                                	if(!equiv[buffer[label]])
                                        maskBuffer.put(indexA, (byte)(value | storedMask[currentROI])); //Add the voxel to the current ROI
                                	} 
                                else if(!isMulti && selectedROIs != storedMask[currentROI]){
                                	if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && !equiv[buffer[label]])
                                		maskBuffer.put(indexA, (byte)(value | storedMask[currentROI]));
	                                } 
                                else if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && equiv[buffer[label]]){
                                	// Otherwise several ROIs are selected, or the selection is the
                                	// current ROI. Border-joined voxels then leave every selected
                                	// ROI, shrinking it. A value of 0x05 with a selection of 0x04
                                	// becomes 0x01.
                                	maskBuffer.put(indexA, (byte)(value & ~selectedROIs));
                                	} 
                              }
                          }
                      }
                      if(showProgress)
                            bar.setValue(bar.getMax()); 

                    // Reached only after every slice in the range has been written to the mask.
                    return allFull;

                    } catch (KillException e) {
                        // The bar is driven to its maximum before rethrowing so it does not stay
                        // open after an abort or failure.
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        // Rewrapping adds a second "Process killed! " prefix to the message; see
                        // KillException.
                        throw new KillException(e);
                    } catch (Exception e2) {
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        throw new Exception(e2);
                        }

        	}

    /**
     * Same shrink wrap as the axial version, but slicing along y. Labels are laid out x + z*xDim
     * in xzBuffer, the bounds use x and z, and progress runs over minSliceY..maxSliceY.
     */
    private boolean doMakeShrinkWrapCoronal(double targetVal, double targetVal2, Volume m, EquivalentPair equivs, EquivalentPair eq1, int minSliceX, int maxSliceX, int minSliceY, int maxSliceY, int minSliceAxis, int maxSliceAxis, boolean showProgress, boolean restrictSearchToROI, boolean ignoreZeros) throws KillException, Exception{

    	byte value;
    	ProgressBar bar = null;
    	int sliceOffset, voxOffset, prevOffset;
        int label, label2, index; 
		int currentLabel;
		boolean allFull = false;
        boolean[] equiv;
        EquivalentPair equivCurrent;
    	boolean ref;
    	double voxelValue;
    	boolean isMulti;
             
        int roiXMin;
        int roiAxisMin;
        int roiXMax;
        int roiAxisMax;
             
        if(restrictSearchToROI){
        	ImageBounds roiBounds = getROIBounds(selectedROIs);
         	roiXMin = roiBounds.getMinX();
         	roiAxisMin = roiBounds.getMinZ();
         	roiXMax = roiBounds.getMaxX();
         	roiAxisMax = roiBounds.getMaxZ();
        	}
        else{
            roiXMin = 0;
            roiXMax = xDim;
            roiAxisMin = 0;
            roiAxisMax = zDim;
            }
        
        boolean indexTransformMode = user.isCurrentIndexTransformMode();
        boolean worldTransformMode = user.isCurrentWorldTransformMode();
        boolean worldMode = user.isWorldMode();
        Coordinate c = new Coordinate();
        VoxelDimensions dims = user.getBaseVolume().getVoxelDimensions();
        double xSize = dims.getXSize();
        double ySize = dims.getYSize();
        double zSize = dims.getZSize();
        
        //For each slice in the XZ plane crossing the y axis:
                int[] buffer = xzBuffer;
                for(int i = 0; i < xzBuffer.length; i++)
                    buffer[i] = 0;
                
                try{

                    if(showProgress){
                        bar = new ProgressBar(pbListener, "Shrink Wrapping");
                        bar.init(minSliceY, minSliceY, maxSliceY);
                        }

                    for(int y = minSliceY; y <= maxSliceY; y++){

                        currentLabel = 1;
                        equivCurrent = equivs;
                        equivCurrent.setNext(null);

                        sliceOffset = y * xDim;

                        if(showProgress){
                            bar.setValue(y);
                            }

                        // Label the regions outside the value range; label 1 is connected to the border
                        for(int z = minSliceAxis; z <= maxSliceAxis; z++){
                            // voxOffset here is the row offset inside the xz buffer, not a volume
                            // offset.
                            voxOffset = z * xDim;
                            prevOffset = (z - 1) * xDim;
                            for(int x = minSliceX; x <= maxSliceX; x++){
                                if(user.isClosing())
                                    throw new KillException();
                                label = x + voxOffset; //The current x,z
                                label2 = x - 1 + voxOffset; //The previous x,z
                                index = x + prevOffset; //The same x in the previous row
                                buffer[label] = 0;
                                
                                if(worldMode){
                                    c.setValues(x,y,z);	   
                                    user.convertIndexToWorldCoordinate(c);
                                    if(worldTransformMode)
                                        voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, true);
                                    else
                                        voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, false);
                                    }
                                else{
                                    if(indexTransformMode)
                                        voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, true);
                                    else
                                        voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, true);
                                    }
                                ref = voxelValue < targetVal || voxelValue > targetVal2;

                                //Exclude zeros if ignoreZeros
                                if(!ref && (!ignoreZeros || voxelValue != 0.0)){
                                    allFull = true;
                                    } 
                                else if(x > roiXMin && z > roiAxisMin && x <= roiXMax && z <= roiAxisMax){
                                    // The x and z maxima take the roles that x and y have in the
                                    // axial version.
                                    if(x == roiXMax){
                                        buffer[label] = 1;
                                        if(buffer[label2] != buffer[label] && buffer[label2] != 0)
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[label]));
                                        }
                                    else if(z == roiAxisMax){
                                        buffer[label] = 1;
                                        if(buffer[index] != buffer[label] && buffer[index] != 0)
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[index], buffer[label]));
                                        }
                                    else if(buffer[label2] != 0 && buffer[index] != 0){
                                        buffer[label] = buffer[label2];
                                        if(buffer[label2] != buffer[index])
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[index]));
                                        }
                                    else if(buffer[label2] != 0){
                                        buffer[label] = buffer[label2];
                                        }
                                    else if(buffer[index] != 0){
                                        buffer[label] = buffer[index];
                                        }
                                    else{
                                        currentLabel++;
                                        buffer[label] = currentLabel;
                                        }
                                   } 
                                else{
                                    buffer[label] = 1;
                                    }
                                }
                            }

                        equiv = new boolean[currentLabel + 1];
                        findConnectedLabels(equiv, equivs, 1);
                        isMulti = isMultiSelected();

                        for(int z = 0; z < zDim - 1; z++){
                            voxOffset = xDim * z;
                            int volOffset = xDim * yDim * z;
                            for(int x = 0; x < xDim - 1; x++){
                                if(user.isClosing())
                                    throw new KillException();
                                label = x + voxOffset;
                                // Maps buffer position (x,z) back to volume index x + y*xDim +
                                // z*xDim*yDim for the current y.
                                int indexA = x + sliceOffset + volOffset;
                                value = maskBuffer.get(indexA);
                                undoClipboard.put(value);
                                if(!restrictSearchToROI){
                                	if(!equiv[buffer[label]])
                                        maskBuffer.put(indexA, (byte)(value | storedMask[currentROI]));
                                	}
                                else if(!isMulti && selectedROIs != storedMask[currentROI]){
                                	if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && !equiv[buffer[label]])
                                    	maskBuffer.put(indexA, (byte)(value | storedMask[currentROI]));
	                                }
                                else if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && equiv[buffer[label]]){
    	                        	maskBuffer.put(indexA, (byte)(value & ~selectedROIs));
                                	}
                                 }
                             }

                          }

                      if(showProgress)
                            bar.setValue(bar.getMax());
                    
                    return allFull;

                    } catch (KillException e) {
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        throw new KillException(e);
                    } catch (Exception e2) {
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        throw new Exception(e2);
                        }

        	}
        
        /**
         * Same shrink wrap slicing along x. Labels are laid out y + z*yDim in yzBuffer, the bounds
         * use y and z, and progress runs over minSliceX..maxSliceX.
         */
        private boolean doMakeShrinkWrapSagittal(double targetVal, double targetVal2, Volume m, EquivalentPair equivs, EquivalentPair eq1, int minSliceX, int maxSliceX, int minSliceY, int maxSliceY, int minSliceAxis, int maxSliceAxis, boolean showProgress, boolean restrictSearchToROI, boolean ignoreZeros) throws KillException, Exception{

        	byte value;
        	ProgressBar bar = null;
        	int sliceOffset, prevOffset;
            int label, label2, index; 
            
    		int currentLabel;
    		boolean allFull = false;
            boolean[] equiv;
            EquivalentPair equivCurrent;
        	boolean ref;
        	double voxelValue;
        	boolean isMulti;
                 
            int roiYMin;
            int roiAxisMin;
            int roiYMax;
            int roiAxisMax;
                 
            if(restrictSearchToROI){
            	ImageBounds roiBounds = getROIBounds(selectedROIs);
             	roiYMin = roiBounds.getMinY();
             	roiAxisMin = roiBounds.getMinZ();
             	roiYMax = roiBounds.getMaxY();
             	roiAxisMax = roiBounds.getMaxZ();
            	}
            else{
                roiYMin = 0;
                roiYMax = yDim;
                roiAxisMin = 0;
                roiAxisMax = zDim;
                }
                	    	
    	boolean indexTransformMode = user.isCurrentIndexTransformMode();
        boolean worldTransformMode = user.isCurrentWorldTransformMode();
        boolean worldMode = user.isWorldMode();
        Coordinate c = new Coordinate();
        VoxelDimensions dims = user.getBaseVolume().getVoxelDimensions();
        double xSize = dims.getXSize();
        double ySize = dims.getYSize();
        double zSize = dims.getZSize();

            //For each slice in the YZ plane crossing the x axis:
                    int[] buffer = yzBuffer;
                    for(int i = 0; i < yzBuffer.length; i++)
                        buffer[i] = 0;

                    try{

                        if(showProgress){
                            bar = new ProgressBar(pbListener, "Shrink Wrapping");
                            bar.init(minSliceX, minSliceX, maxSliceX);    	
                            }

                        for(int x = minSliceX; x <= maxSliceX; x++){

                            currentLabel = 1;
                            equivCurrent = equivs;
                            equivCurrent.setNext(null);

                            if(showProgress){
                                bar.setValue(x);
                                }

                            // Label the regions outside the value range; label 1 is connected to the border
                            for(int z = minSliceAxis; z <= maxSliceAxis; z++){
                                // sliceOffset is the row offset inside the yz buffer; the volume
                                // index is built separately below.
                                sliceOffset = yDim * z;
                                prevOffset = yDim * (z - 1);
                                for(int y = minSliceY; y <= maxSliceY; y++){
                                    if(user.isClosing())
                                        throw new KillException();
                                    label = y + sliceOffset; //The current y,z
                                    label2 = y - 1 + sliceOffset; //The previous y,z
                                    index = y + prevOffset; //The same y in the previous row
                                    buffer[label] = 0;                                
                                    
                                    if(worldMode){
                                        c.setValues(x,y,z);	   
                                        user.convertIndexToWorldCoordinate(c);
                                        if(worldTransformMode)
                                            voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, true);
                                        else
                                            voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, false);
                                        }
                                    else{
                                        if(indexTransformMode)
                                            voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, true);
                                        else
                                            voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, true);
                                        }
                                    ref = voxelValue < targetVal || voxelValue > targetVal2;
                                    
                                    //Exclude zeros if ignoreZeros
                                    if(!ref && (!ignoreZeros || voxelValue != 0.0)){
                                        allFull = true;
                                        } 
                                    else if(y > roiYMin && z > roiAxisMin && y <= roiYMax && z <= roiAxisMax){
                                        if(y == roiYMax){
                                            buffer[label] = 1;
                                            if(buffer[label2] != buffer[label] && buffer[label2] != 0)
                                                equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[label]));
                                            }
                                        else if(z == roiAxisMax){
                                            buffer[label] = 1;
                                            if(buffer[index] != buffer[label] && buffer[index] != 0)
                                                equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[index], buffer[label]));
                                            }
                                        else if(buffer[label2] != 0 && buffer[index] != 0){
                                            buffer[label] = buffer[label2];
                                            if(buffer[label2] != buffer[index])
                                                equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[index]));
                                            }
                                        else if(buffer[label2] != 0){
                                            buffer[label] = buffer[label2];
                                            }
                                        else if(buffer[index] != 0){
                                            buffer[label] = buffer[index];
                                            }
                                        else{
                                            currentLabel++;
                                            buffer[label] = currentLabel;
                                            }
                                       } 
                                    else{
                                        buffer[label] = 1;
                                        }
                                    }
                                }

                            equiv = new boolean[currentLabel + 1];
                            findConnectedLabels(equiv, equivs, 1);
                            isMulti = isMultiSelected();
                                      
                      for(int z = 0; z < zDim - 1; z++){
                          sliceOffset = yDim * z;
                          int volOffset = xDim * yDim * z;
                          for(int y = 0; y < yDim - 1; y++){
                                if(user.isClosing())
                                    throw new KillException();
                                label = y + sliceOffset;
                                // Maps buffer position (y,z) back to the volume index at the
                                // current x.
                                int indexA = x + xDim * y + volOffset;
                                value = maskBuffer.get(indexA);
                                undoClipboard.put(value);
                                if(!restrictSearchToROI){
                                    	if(!equiv[buffer[label]])
                                            maskBuffer.put(indexA, (byte)(value | storedMask[currentROI]));
                                    	}
                                else if(!isMulti && selectedROIs != storedMask[currentROI]){
                                	if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && !equiv[buffer[label]])
	                                	maskBuffer.put(indexA, (byte)(value | storedMask[currentROI]));
	                                }
                                else if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && equiv[buffer[label]]){
    	                        	maskBuffer.put(indexA, (byte)(value & ~selectedROIs));
                                	}
                             }
                          }

                      }

                  if(showProgress)
                        bar.setValue(bar.getMax());
                     return allFull;

                    } catch (KillException e) {
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        throw new KillException(e);
                    } catch (Exception e2) {
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        throw new Exception(e2);
                    }

            }
    
    /**
     * Marks in equiv every label reachable from startLabel through the pairs listed from equivs,
     * including the head itself. Full passes repeat until one changes nothing, because a pair may
     * be seen before its partner is marked. For the pairs (4,3),(3,1), the first pass marks 3, the
     * second marks 4 and the third ends the loop. Every label in the list must be a valid index of
     * equiv.
     */
    private void findConnectedLabels(boolean[] equiv, EquivalentPair equivs, int startLabel){
    	
        boolean changed = true;
        EquivalentPair equivCurrent;
    	
    	// Set the start label as connected
        equiv[startLabel] = true;

        while(changed){
            changed = false;
            equivCurrent = equivs;
            while(equivCurrent != null){
                // A pair spreads the marking only when one side is already marked; if neither is,
                // a later pass may pick it up.
                if(equiv[equivCurrent.first] || equiv[equivCurrent.second]) {
                	if(!equiv[equivCurrent.first]){
                		equiv[equivCurrent.first] = true;
                		changed = true;
                		}
                	else if(!equiv[equivCurrent.second]){
                		equiv[equivCurrent.second] = true;
                		changed = true;
                		}
                   }
                equivCurrent = equivCurrent.getNext();
            }
        }
    }

    /**
    *  Returns the largest unsigned byte value found in the mask buffer.
    *  @return the max value found in the mask buffer, or 0 if there is no mask buffer
    */
    public int findMaxBitValue(){
    	int max = 0;
    	if(maskBuffer != null){
    		// Scans from 0 to the limit, whatever the buffer's position.
    		int l = maskBuffer.limit();
    		for(int i=0; i< l; i++){
    			// Masking with 0xff reads the byte as unsigned. Otherwise a voxel in ROI 7 would
    			// read negative: 0x81 would give -127 instead of 129.
    			int v = maskBuffer.get(i) & 0xff;
    			if(v > max){
    				max = v;
    			}
    		}

    	}

    	return max;
    }

	/**
	 * Thrown when the user is closing, to unwind a running shrink wrap. getMessage prefixes
	 * "Process killed! " to the inherited message. The no-argument form has a null message, so it
	 * returns "Process killed! null".
	 */
	class KillException extends Exception{

		private static final long serialVersionUID = 1L;
		
		public KillException(){}

        public KillException(KillException ex){
            // With a cause, the inherited message is the cause's toString, which already carries
            // its own prefix.
            super(ex);
            }

        @Override
        public String getMessage(){
            return "Process killed! " + super.getMessage();
            }
        }

    /**
     * Node of a singly linked list of label pairs that belong to the same region.
     */
    class EquivalentPair{

        public int first;
        public int second;

        private EquivalentPair nextPair;

        public EquivalentPair(int first, int second){
            this.first = first;
            this.second = second;
            }

        public EquivalentPair getNext(){
            return nextPair;
            }

        /**
         * Returns the new next node so callers can append with current = current.setNext(pair).
         * Passing null cuts off the rest of the list.
         */
        public EquivalentPair setNext(EquivalentPair next){
            this.nextPair = next;
            return this.nextPair;
            }

        }

	/**
	*  Returns true if user has set flag to disable the clearing of ROIs
	*/
	public boolean isNoAllowClear() {
		return noAllowClear;
	}

	/**
    *  Set flag to disable clearing of ROIs by users
    */
	public void setNoAllowClear(boolean noAllowClear) {
		this.noAllowClear = noAllowClear;
	}

  }
