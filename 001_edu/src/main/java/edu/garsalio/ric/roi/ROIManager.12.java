package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Point;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * This class manages the manipulation of ROIs.
 */
public class ROIManager implements ROIMaskManager {
    ////////////////////////////////////////
    // CLASS-WIDE VARIABLE DECLARATIONS   //
    ////////////////////////////////////////
    
    // Basic ROI information
    private int xDim; // number of columns
    /**
     * Voxel index is x + xDim*y + xDim*yDim*z, so one slice spans xDim*yDim entries.
     */
    private int yDim; // number of rows
    private int zDim; // number of slices
    
    /**
     * Index into storedMask, so it must lie in 0..7.
     */
    private int currentROI; // index of current ROI
           
    /**
     * Holds one slice of labels; used with axialBuffer as a pair that swaps each slice.
     */
    private int[] xyBuffer; // stores image slice
    private int[] axialBuffer; // stores image slice
    
    /**
     * One byte per voxel. Each bit marks membership in one of up to eight ROIs.
     */
    private ByteBuffer maskBuffer; // contains ROI information
    private ByteBuffer labelBuffer; // stores labels corresponding to image slices
    
    private ROIManagerUser user; // the object that uses this object
    
    //Used to set and retrieve stored ROI Bytes (the stored ROI bytes are 8 bits):
    public final static byte[] storedMask =
    {0x01,0x02,0x04,0x08,0x10,0x20,0x40,(byte)0x80};
   

    
    /**
     * Thrown from the labeling loops when the user reports it is closing, which aborts the scan
     * mid-volume.
     */
    class KillException extends Exception {
        private static final long serialVersionUID = 1L;

        public KillException() {
            super();
        }
         
        /**
         * Wraps another KillException as the cause.
         */
        public KillException(KillException e) {
            super(e);
        }
         
        public String getMessage() {
            return "Process killed! " + super.getMessage();
        }
    }
    
    /**
     * Records that two provisional labels belong to the same component. Pairs form a singly linked
     * list.
     */
    class EquivalentPair {
        private EquivalentPair nextPair;
        public int first;
        public int second;
         
        public EquivalentPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
        
        public EquivalentPair getNext() {
            return nextPair;
        }
        
        /**
         * Returns the new node so the caller can advance its tail pointer in one statement.
         */
        public EquivalentPair setNext(EquivalentPair nextPair) {
            this.nextPair = nextPair;
            return this.nextPair;
        }
    }
    
    ////////////////////////////////////////
    // PUBLIC METHODS                     //    
    ////////////////////////////////////////    

    ////////////////////////////////////////////////////////////////////////
    /**
     * This method finds the set of labels connected to the ROI voxel at the
     * given coordinate. In this case a connectivity of 6 is used.
     * @param coordinate    the coordinate to be used
     * @param progBar       the progress bar the show progress
     */
    public boolean[] findSetOfConnectedLabels3D(Coordinate coordinate, 
            ProgressBar progBar) throws KillException {
        //Initializes all variables:
        IntBuffer n = labelBuffer.asIntBuffer(); //n is a 3D array of labels
        // Dummy head with labels (0,0). Real pairs are appended after it, and label 0 means
        // background.
        EquivalentPair masterList = new EquivalentPair(0, 0);
        EquivalentPair current = masterList;
        int count = 0, previousOffset1, previousLine1, previousLine2;
        int cxy, cward, cnorth;
        int[] swap;
        // previous holds labels of slice k-1 and next receives slice k. Both must be zeroed so
        // slice 0 sees no neighbors.
        int[] previous = xyBuffer;
        int[] next = axialBuffer;
        //Initializes the label arrays to zero:
        for (int i=0; i<xyBuffer.length; i++) {
            previous[i] = 0;
            next[i] = 0;
        }
        //The external loop now loops through the slice numbers:
        progBar.init(0, 0, zDim);
        // First pass of a two-pass labeling. Each voxel looks only at its west, north and
        // previous-slice neighbors, which were already visited.
        for (int k=0;k<zDim-1;k++) {
            previousOffset1 = xDim * yDim * k;
            progBar.setValue(k);
            //This loops through rows:
            for (int j=0;j<yDim-1;j++) {    
                previousLine2 = xDim * j; 
                // Negative when j is 0. Every read through cnorth is guarded by j!=0 first.
                previousLine1 = xDim * (j-1);
                //This loops through columns:
                for (int i=0;i<xDim-1;i++) {
                    if (user.isClosing()) throw new KillException();
                            
                    // Adjust index for connectivity
                    cxy = i + previousLine2;
                    // Is -1 plus the row offset when i is 0. Reads are guarded by i!=0, and the
                    // order of those tests matters.
                    cward = i - 1 + previousLine2;
                    cnorth = i + previousLine1;
                            
                    // Absolute get, so the buffer position is unaffected.
                    if ((maskBuffer.get(cxy + previousOffset1) & 
                            storedMask[currentROI]) != 0) { 
                        // If all three preceding neighbors are labeled
                        if (i!=0 && next[cward]!=0 && j!=0 && next[cnorth]!=0 && 
                                k!=0 && previous[cxy]!=0) {   
                            // Labels are taken from the west neighbor first, then north, then the
                            // previous slice. Any differing neighbor label is recorded as an
                            // equivalence. For example, west=2 and north=5 gives this voxel 2 and
                            // adds the pair (2,5).
                            next[cxy] = next[cward];
                            if (next[cward] != next[cnorth]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cward], next[cnorth])); 
                            } 
                            if (next[cward] != previous[cxy]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cward], previous[cxy])); 
                            } 
                            if (next[cnorth] != previous[cxy]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cnorth], previous[cxy])); 
                            }
                        } else if (i!=0 && next[cward]!=0 && j!=0 && next[cnorth]!=0)  {//If there are two positive neighbors in i and j directions:
                            next[cxy] = next[cward];
                            if (next[cward] != next[cnorth]) { 
                                current = current.setNext( 
                                    new EquivalentPair(next[cward], next[cnorth])); 
                            } 
                        } else if (i!=0 && next[cward]!=0 && k!=0 && previous[cxy]!=0)  {//If there are two positive neighbors in i and k directions:
                            next[cxy] = next[cward];    
                            if (next[cward] != previous[cxy]) { 
                                current = current.setNext 
                                    (new EquivalentPair(next[cward], previous[cxy]));
                            }
                        } else if (j!=0 && next[cnorth]!=0 && k!=0 && previous[cxy]!=0)  {//If there are two positive neighbors in j and k directions:
                            next[cxy] = next[cnorth]; 
                            if (next[cnorth] != previous[cxy]) { 
                                current = current.setNext 
                                    (new EquivalentPair(next[cnorth], previous[cxy]));
                            }   
                        //Else we need to determine if there is only one positive neighbor:
                        } else if (i!=0 && next[cward]!=0) {   
                            next[cxy] = next[cward]; 
                        } else if (j!=0 && next[cnorth]!=0) {
                            next[cxy] = next[cnorth];
                        } else if (k!=0 && previous[cxy]!=0) {
                            next[cxy] = previous[cxy];
                        } else {
                            // No labeled neighbor, so a new label starts. Labels run from 1 to
                            // count.
                            count++;
                            next[cxy] = count;
                        }
                    } else {
                        next[cxy] = 0;
                    }
                }
            }
            // Relative put. Each slice is appended at the view's current position, so slice k
            // lands at offset k*next.length.
            n.put(next, 0, next.length);
            // The finished slice becomes previous. The old previous array is reused and
            // overwritten as the next slice is scanned.
            swap = previous;
            previous = next;
            next = swap;
        }
        // Absolute get of the seed voxel's provisional label. For example, with xDim=4, yDim=3 and
        // coordinate (1,2,1), the index is 1+8+12=21.
        int seed = n.get(coordinate.xInt + xDim * 
                coordinate.yInt + xDim * yDim * coordinate.zInt);
        // Sized count+1 so labels 1..count index it directly. Slot 0 is background.
        boolean[] binary = new boolean[count+1];
        // Second pass: marks every label reachable from the seed through the recorded pairs.
        findConnectedLabels(binary, masterList, seed);   
        return binary;
    }
    
    ////////////////////////////////////////////////////////////////////////
    /**
     * This method finds the set of labels connected to the voxel at the
     * given coordinate, where voxels match either the seed value or the
     * given range. In this case a connectivity of 6 is used.
     * @param coordinate    the coordinate to be used
     * @param useRange      whether to match the range instead of the seed value
     * @param min           the lower bound of the range
     * @param max           the upper bound of the range
     * @param progBar       the progress bar the show progress
     */
    public boolean[] findSetOfConnectedValues3D(Coordinate coordinate, 
            boolean useRange, double min, double max, ProgressBar progBar) 
            throws KillException {
        //Initializes all variables:
        IntBuffer n = labelBuffer.asIntBuffer(); //n is a 3D array of labels
        double seedVal;
        // The transform mode flags are read once, so the whole scan uses the same lookup path.
        boolean currentIndex = user.isCurrentIndexTransformMode();
        boolean currentWorld = user.isCurrentWorldTransformMode();
        boolean world = user.isWorldMode();
        Coordinate worldCoord = new Coordinate();
        // Voxel sizes come from the base volume, but values are read from the current volume.
        VoxelDimensions dim = user.getBaseVolume().getVoxelDimensions();
        double xdim = dim.getXSize();
        double ydim = dim.getYSize();
        double zdim = dim.getZSize();
        Volume vol = user.getCurrentVolume();
        // The seed value is read by the same path each voxel uses below. This lets the exact ==
        // comparison match the seed voxel itself.
        if (world) {
            worldCoord.setValues(
                    coordinate.xInt, coordinate.yInt, coordinate.zInt);
            user.convertIndexToWorldCoordinate(worldCoord);
            if (currentWorld) {
                seedVal = vol.getVoxelValueAtCoordinate(worldCoord.xDbl, 
                        worldCoord.yDbl, worldCoord.zDbl, true);
            } else {
                seedVal = vol.getVoxelValueAtCoordinate(worldCoord.xDbl, 
                        worldCoord.yDbl, worldCoord.zDbl, false);
            }
        } else {
            if (currentIndex) {
                // Converts the index to millimeters by scaling with the voxel size. For example,
                // index 10 at 0.5 mm gives 5.0.
                seedVal = vol.getVoxelValueAtMM(coordinate.xInt*xdim, 
                    coordinate.yInt*ydim, coordinate.zInt*zdim, 
                    true, true);
            } else {
                seedVal = vol.getVoxelValueAtMM(coordinate.xInt*xdim, 
                    coordinate.yInt*ydim, coordinate.zInt*zdim, 
                    false, true);
            }
        }
        // From here the labeling follows findSetOfConnectedLabels3D. Only the membership test
        // differs.
        EquivalentPair masterList = new EquivalentPair(0, 0);
        EquivalentPair current = masterList;
        double val;
        int count = 0, previousLine1, previousLine2;
        int cxy, cward, cnorth;
        int[] swap;
        int[] previous = xyBuffer;
        int[] next = axialBuffer;
        //Initializes the label arrays to zero:
        for (int i=0; i<xyBuffer.length; i++) {
            previous[i] = 0;
            next[i] = 0;
        }
        //The external loop now loops through the slice numbers:
        progBar.init(0, 0, zDim);
        for (int k=0;k<zDim-1;k++) {
            progBar.setValue(k);
            //This loops through rows:
            for (int j=0;j<yDim-1;j++) {    
                previousLine2 = xDim * j; 
                previousLine1 = xDim * (j-1);
                //This loops through columns:
                for (int i=0;i<xDim-1;i++) {
                    if (user.isClosing()) throw new KillException();
                            
                    // Adjust index for connectivity
                    cxy = i + previousLine2;
                    cward = i - 1 + previousLine2;
                    cnorth = i + previousLine1;
                            
                    if (user.isClosing()) throw new KillException();
                    // worldCoord is reused for every voxel rather than allocated per voxel.
                    if (world) {
                        worldCoord.setValues(i, j, k);
                        user.convertIndexToWorldCoordinate(worldCoord);
                        if (currentWorld) {
                            val = vol.getVoxelValueAtCoordinate(worldCoord.xDbl, 
                                    worldCoord.yDbl, worldCoord.zDbl, true);
                        } else {
                            val = vol.getVoxelValueAtCoordinate(worldCoord.xDbl, 
                                    worldCoord.yDbl, worldCoord.zDbl, false);
                        }
                    } else {
                        if (currentIndex) {
                            val = vol.getVoxelValueAtMM(i*xdim, j*ydim, k*zdim,
                                    true, true);
                        } else {
                            val = vol.getVoxelValueAtMM(i*xdim, j*ydim, k*zdim,
                                    false, true);
                        }
                    }
                    // Without a range, a voxel joins only on exact equality with the seed value.
                    // With a range, both bounds are inclusive.
                    if ((!useRange && val == seedVal) || 
                            (useRange && val >= min && val <= max)) {
                        // If all three preceding neighbors are labeled
                        if (i!=0 && next[cward]!=0 && j!=0 && next[cnorth]!=0 && 
                                k!=0 && previous[cxy]!=0) {   
                            next[cxy] = next[cward];
                            if (next[cward] != next[cnorth]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cward], next[cnorth])); 
                            } 
                            if (next[cward] != previous[cxy]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cward], previous[cxy])); 
                            } 
                            if (next[cnorth] != previous[cxy]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cnorth], previous[cxy])); 
                            }
                        } else if (i!=0 && next[cward]!=0 && j!=0 && next[cnorth]!=0)  {//If there are two positive neighbors in i and j directions:
                            next[cxy] = next[cward];
                            if (next[cward] != next[cnorth]) { 
                                current = current.setNext( 
                                    new EquivalentPair(next[cward], next[cnorth])); 
                            } 
                        } else if (i!=0 && next[cward]!=0 && k!=0 && previous[cxy]!=0)  {//If there are two positive neighbors in i and k directions:
                            next[cxy] = next[cward];    
                            if (next[cward] != previous[cxy]) { 
                                current = current.setNext 
                                    (new EquivalentPair(next[cward], previous[cxy]));
                            }
                        } else if (j!=0 && next[cnorth]!=0 && k!=0 && previous[cxy]!=0)  {//If there are two positive neighbors in j and k directions:
                            next[cxy] = next[cnorth]; 
                            if (next[cnorth] != previous[cxy]) { 
                                current = current.setNext 
                                    (new EquivalentPair(next[cnorth], previous[cxy]));
                            }   
                        //Else we need to determine if there is only one positive neighbor:
                        } else if (i!=0 && next[cward]!=0) {   
                            next[cxy] = next[cward]; 
                        } else if (j!=0 && next[cnorth]!=0) {
                            next[cxy] = next[cnorth];
                        } else if (k!=0 && previous[cxy]!=0) {
                            next[cxy] = previous[cxy];
                        } else {
                            count++;
                            next[cxy] = count;
                        }
                    } else {
                        next[cxy] = 0;
                    }
                }
            }
            // Relative put. Slices are appended in order at offset k times the slice length.
            n.put(next, 0, next.length);
            swap = previous;
            previous = next;
            next = swap;
        }
        // Uses the same index layout as the mask: x + xDim*y + xDim*yDim*z.
        int seed = n.get(coordinate.xInt + xDim * 
                coordinate.yInt + xDim * yDim * coordinate.zInt);
        // Labels 1..count index directly, and slot 0 is background.
        boolean[] binary = new boolean[count+1];
        findConnectedLabels(binary, masterList, seed);   
        return binary;
    }
    
    ///////////////////////////////////////
    // EDIT SELECTIONS METHODS
    ///////////////////////////////////////
    public void doSelectedComponentValues2D(Point point, int width, int height,
            boolean currentSlice, double min, double max) {     
        doSelectedComponentAction2DValue(point, width, height, 
                currentSlice, min, max);
    }
    
    public void doSelectedComponentRemove2D(Point point, int width, int height,
            boolean currentSlice) {     
        doSelectedComponentAction2D(point, width, height, 
                currentSlice, false, false, false, false, false, -1, -1);
     }

    public void doSelectedComponenDilate2D(Point point, int width, int height,
            boolean currentSlice, double min, double max) {
        doSelectedComponentAction2D(point, width, height, 
            false, true, false, false, false, currentSlice, min, max);
    }
     
    public void doSelectedComponenErode2D(Point point, int width, int height,
            boolean currentSlice, double min, double max) {
        doSelectedComponentAction2D(point, width, height, 
                false, false, true, false, false, currentSlice, min, max);
    }

    public void doSelectedComponenCopy2D(Point point, int width, int height) {
        doSelectedComponentAction2D(point,  width, height,
            false, false, false, true, false, false, -1, -1);
    }

    /**
     * Returns the bounds computed by the shared action method. The other wrappers discard its
     * result.
     */
    public ImageBounds doSelectedComponenRange2D(Point point,  int width, int height) {
        return doSelectedComponentAction2D(point,  width, height,
            false, false, false, false, true, false, -1, -1);   
    }
}
