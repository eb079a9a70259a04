package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Point;
import java.nio.ByteBuffer;

/**
 * Keeps ROI membership per voxel as bits in maskBuffer, one byte per voxel, and edits it through
 * slice operations.
 */
public class ROIManager implements ROIMaskManager
{
    public boolean isDirty;
    public boolean editingDisabled; //blocks certain operations

    /**
     * Bit sets over the same bits as storedMask: which ROIs hold data and which are selected.
     */
    private byte usedROIs;
    private byte selectedROIs;

    private int xDim;
    private int yDim;
    private int zDim;
    private int currentROI;

    private int xyBuffer[];
    private int xzBuffer[];
    private int yzBuffer[];

    private ByteBuffer maskBuffer;
    private ROIManagerROI[] rois;
    private ROIManagerUser user;

    /**
     * One bit per ROI, so a voxel's mask byte holds up to eight ROIs and currentROI must be 0 to 7
     * to index this table.
     */
    public static final byte[] storedMask = new byte[]{
            0x01,
            0x02,
            0x04,
            0x08,
            0x10,
            0x20,
            0x40,
            (byte) 0x80};

    /**
     * Exception class used for when it is necessary to
     * stop the processing of an image operation because
     * the user is closing.
     */
    class KillException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public KillException()
        {
            super();
        }

        public KillException(KillException kE)
        {
            super(kE);
        }

        @Override
        public String getMessage()
        {
            return "Process killed! " + super.getMessage();
        }
    }

    /**
     * A node in a linked list of pairs of equivalent
     * connected-component labels found while scanning an image.
     */
    class EquivalentPair
    {
        /** the first label in the pair **/
        public int first;
        /** the second label in the pair**/
        public int second;
        /** pointer to the next pair in a linked list **/
        private EquivalentPair nextPair;

        /**
         * Creates a new instance of EquivalentPair with the specified
         * values.
         *
         * @param first the first label
         * @param second the second label
         */
        public EquivalentPair(int first, int second)
        {
            this.first = first;
            this.second = second;
        }

        /**
         * Gets the next pair of equivalences.
         *
         * @return next pair
         */
        public EquivalentPair getNext()
        {
            return nextPair;
        }

        /**
         * Sets the next pair of equivalences.
         *
         * @param nextPair the next pair
         * @return the pair set
         */
        public EquivalentPair setNext(EquivalentPair nextPair)
        {
            // Returns the pair just linked, so a caller can append and advance its tail in one
            // expression.
            this.nextPair = nextPair;
            return this.nextPair;
        }
    }

    /**
     * Adds to the current ROI the 4-connected region on one slice that contains the clicked point
     * and whose values lie within [min, max], both bounds inclusive. Orientation 0 is axial, 1
     * coronal and 2 sagittal.
     */
    public void doSelectedComponentAction2DValue(Point current, int orientation,
            int sliceNumber, boolean worldModeFlag, double min, double max)
    {
        // The mask buffer is created on demand. If it is still null after the request, the action
        // ends with nothing changed.
        if(maskBuffer == null)
        {
            user.makeROIFileBuffer();
            if(maskBuffer == null)
            {
                return;
            }
        }

        // The first write to an ROI sets its bit in usedROIs and initialises it; later calls only
        // add to it.
        if((usedROIs & storedMask[currentROI]) == 0)
        {
            usedROIs |= storedMask[currentROI];
            initCurrentROI();
        }

        boolean indexMode = user.isCurrentIndexTransformMode();
        boolean worldIndexMode = user.isCurrentWorldTransformMode();
        boolean worldMode = user.isWorldMode();
        Coordinate coord = new Coordinate();
        // Voxel sizes come from the base volume, while values are read from the current volume.
        VoxelDimensions dims = user.getBaseVolume().getVoxelDimensions();
        Volume vol = user.getCurrentVolume();

        double dimX = dims.getXSize();
        double dimY = dims.getYSize();
        double dimZ = dims.getZSize();

        //number of component labels
        int compLabel;
        //iterator for the pairs of connected-component labels
        EquivalentPair pIt;
        //start of the linked list
        EquivalentPair pItStart;
        //labels keep track of what has and has not been selected
        boolean selectedComps[];
        //index of a voxel in the image
        int indexInner;
        //index of a mask voxel in the image.
        int indexOuter;
        //offset of the current slice in the mask
        int maxPixOnSlice;
        //the strides for the image rows and columns
        int yStride;
        int zStride;
        //indices of the previous x and y neighbors of the current voxel
        int xsn;
        int ysn;
        //value at a mask voxel in the image.
        byte maskForVoxelValue;

        //value at a voxel in the image
        double value;

        //dimensions of the current 2D view
        int xDim2D, yDim2D, zDim2D;

        // Set before the try so that the finally block clears it on success, on a kill and on any
        // other exception.
        editingDisabled = true;
        try
        {
            //axial
            if(orientation == 0)
            {
                // In world mode the index is converted to a world coordinate before the lookup.
                // Otherwise the index is scaled by the voxel size to millimetres: x index 10 with
                // a 0.9 mm voxel reads at 9 mm.
                if(worldMode)
                {
                    coord.setValues(current.x, current.y, sliceNumber);
                    user.convertIndexToWorldCoordinate(coord);
                    if(worldIndexMode)
                    {
                        value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                coord.yDbl, coord.zDbl, true);
                    }
                    else
                    {
                        value = vol.getVoxelValueAtCoordinate(
                                coord.xDbl, coord.yDbl, coord.zDbl, false);
                    }
                }
                else if(indexMode)
                {
                    value = vol.getVoxelValueAtMM(
                            current.x * dimX, current.y * dimY, sliceNumber * dimZ,
                            true, true);
                }
                else
                {
                    value = vol.getVoxelValueAtMM(
                            current.x * dimX, current.y * dimY, sliceNumber * dimZ,
                            false, true);
                }

                //only proceed if the value is within the specified range
                if((value >= min) && (value <= max))
                {
                    // Labelling runs only when the clicked voxel itself is within the range;
                    // otherwise the slice is left as it was.
                    compLabel = 0;
                    // The list starts with a placeholder pair (0, 0). pItStart keeps the head
                    // while pIt moves to each appended pair, so appending never walks the list.
                    pIt = new EquivalentPair(0, 0);
                    pItStart = pIt;

                    //compute the current label for each voxel. This set
                    //of labels needs to be connected in the next pass.

                    //clear all the image labels
                    for(int i = 0; i < xyBuffer.length; i++)
                    {
                        xyBuffer[i] = 0;
                    }

                    // The mask runs x fastest, then y, then z, so an axial slice starts at xDim *
                    // yDim * sliceNumber. For 256 x 256 at slice 10 that is 655360.
                    maxPixOnSlice = xDim * yDim;
                    maxPixOnSlice *= sliceNumber;
                    for(int i = 0; i < yDim - 1; i++)
                    {
                        yStride = xDim * i;
                        for(int j = 0; j < xDim - 1; j++)
                        {
                            // Checked once per voxel so that a closing user stops the scan
                            // mid-slice.
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            indexInner = j + yStride;
                            xsn = j - 1 + yStride;
                            ysn = j + yStride - xDim;

                            xyBuffer[indexInner] = 0;
                            if(worldMode)
                            {
                                coord.setValues(j, i, sliceNumber);
                                user.convertIndexToWorldCoordinate(coord);
                                if(worldIndexMode)
                                {
                                    value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                            coord.yDbl, coord.zDbl, true);
                                }
                                else
                                {
                                    value = vol.getVoxelValueAtCoordinate(
                                            coord.xDbl, coord.yDbl, coord.zDbl, false);
                                }
                            }
                            else if(indexMode)
                            {
                                value = vol.getVoxelValueAtMM(
                                        j * dimX, i * dimY, sliceNumber * dimZ,
                                        true, true);
                            }
                            else
                            {
                                value = vol.getVoxelValueAtMM(
                                        j * dimX, i * dimY, sliceNumber * dimZ,
                                        false, true);
                            }

                            //ignore value if not within specified range
                            if(!((value >= min) && (value <= max)))
                            {
                                continue;
                            }

                            // The j != 0 and i != 0 tests come before each buffer read. On the
                            // first column xsn points at the end of the previous row, and on the
                            // first row ysn is negative. Short-circuit evaluation keeps those
                            // entries from being read.
                            if(((j != 0) && (xyBuffer[xsn] != 0)) && ((i != 0) && (xyBuffer[ysn] != 0)))
                            {
                                // Taking the left label and recording a pair when the upper label
                                // differs lets the second pass join runs that meet later. For
                                // example, the two arms of a U shape get separate labels that meet
                                // on its bottom row.
                                xyBuffer[indexInner] = xyBuffer[xsn];
                                if(xyBuffer[xsn] != xyBuffer[ysn])
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xyBuffer[xsn],
                                            xyBuffer[ysn]));
                                }
                            }
                            else if((j != 0) && (xyBuffer[xsn] != 0))
                            {
                                xyBuffer[indexInner] = xyBuffer[xsn];
                                if(((i != 0) && (xyBuffer[ysn] != 0))
                                        && (xyBuffer[xsn] != xyBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xyBuffer[xsn],
                                            xyBuffer[ysn]));
                                }
                            }
                            else if((i != 0) && (xyBuffer[ysn] != 0))
                            {
                                xyBuffer[indexInner] = xyBuffer[ysn];
                                if(((j != 0) && (xyBuffer[xsn] != 0))
                                        && (xyBuffer[xsn] != xyBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xyBuffer[xsn],
                                            xyBuffer[ysn]));
                                }
                            }
                            else
                            {
                                // A voxel in range with no labelled left or upper neighbour opens
                                // a new component. Labels run from 1 to compLabel, and 0 stays on
                                // voxels outside the range.
                                compLabel++;
                                xyBuffer[indexInner] = compLabel;
                            }
                        }        // x
                    }        // y

                    //get the label of the starting pixel
                    indexInner = current.x + (xDim * current.y);
                    // The clicked point is indexed with the label buffer's own row width, which is
                    // xDim here.
                    int startLabel = xyBuffer[indexInner];

                    //set up the array of positive labels
                    selectedComps = new boolean[compLabel + 1];
                    // selectedComps has compLabel + 1 entries so every value in the label buffer,
                    // 0 included, indexes it directly.
                    findConnectedLabels(selectedComps, pItStart, startLabel);

                    //iterate through the 2d slice
                    xDim2D = xDim - 1;
                    yDim2D = yDim - 1;

                    for(int i = 0; i < yDim2D; i++)
                    {
                        yStride = xDim * i;
                        for(int j = 0; j < xDim2D; j++)
                        {
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            indexInner = j + yStride;
                            indexOuter = indexInner + maxPixOnSlice;
                            maskForVoxelValue = maskBuffer.get(indexOuter);

                            if(selectedComps[xyBuffer[indexInner]])
                            {
                                // The OR sets only the current ROI's bit, so bits of other ROIs at
                                // the same voxel are kept.
                                maskBuffer.put(indexOuter,
                                        (byte) (maskForVoxelValue | storedMask[currentROI]));
                            }
                            else
                            {
                                maskBuffer.put(indexOuter, maskForVoxelValue);
                            }
                        }
                    }

                    user.roiHasChanged(rois[currentROI], "added component 2D");
                }
            }

            //coronal
            else if(orientation == 1)
            {
                if(worldMode)
                {
                    // Coronal view: horizontal is x, vertical is z, and the slice fixes y.
                    coord.setValues(current.x, sliceNumber, current.y);
                    user.convertIndexToWorldCoordinate(coord);
                    if(worldIndexMode)
                    {
                        value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                coord.yDbl, coord.zDbl, true);
                    }
                    else
                    {
                        value = vol.getVoxelValueAtCoordinate(
                                coord.xDbl, coord.yDbl, coord.zDbl, false);
                    }
                }
                else if(indexMode)
                {
                    value = vol.getVoxelValueAtMM(
                            current.x * dimX, sliceNumber * dimY, current.y * dimZ,
                            true, true);
                }
                else
                {
                    value = vol.getVoxelValueAtMM(
                            current.x * dimX, sliceNumber * dimY, current.y * dimZ,
                            false, true);
                }

                //only proceed if the value is within the specified range
                if((value >= min) && (value <= max))
                {
                    compLabel = 0;
                    pIt = new EquivalentPair(0, 0);
                    pItStart = pIt;

                    //compute the current label for each voxel. This set
                    //of labels needs to be connected in the next pass.

                    //clear all the image labels
                    for(int i = 0; i < xzBuffer.length; i++)
                    {
                        xzBuffer[i] = 0;
                    }

                    // Row offset for y = sliceNumber; the z stride is added per row when writing
                    // the mask.
                    maxPixOnSlice = xDim * sliceNumber;
                    for(int i = 0; i < zDim - 1; i++)
                    {
                        yStride = xDim * i;
                        for(int j = 0; j < xDim - 1; j++)
                        {
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            indexInner = j + yStride;
                            xsn = j - 1 + yStride;
                            ysn = j + yStride - xDim;

                            xzBuffer[indexInner] = 0;
                            if(worldMode)
                            {
                                coord.setValues(j, sliceNumber, i);
                                user.convertIndexToWorldCoordinate(coord);
                                if(worldIndexMode)
                                {
                                    value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                            coord.yDbl, coord.zDbl, true);
                                }
                                else
                                {
                                    value = vol.getVoxelValueAtCoordinate(
                                            coord.xDbl, coord.yDbl, coord.zDbl, false);
                                }
                            }
                            else if(indexMode)
                            {
                                value = vol.getVoxelValueAtMM(
                                        j * dimX, sliceNumber * dimY, i * dimZ,
                                        true, true);
                            }
                            else
                            {
                                value = vol.getVoxelValueAtMM(
                                        j * dimX, sliceNumber * dimY, i * dimZ,
                                        false, true);
                            }

                            //ignore value if not within specified range
                            if(!((value >= min) && (value <= max)))
                            {
                                continue;
                            }

                            if(((j != 0) && (xzBuffer[xsn] != 0)) && ((i != 0) && (xzBuffer[ysn] != 0)))
                            {
                                xzBuffer[indexInner] = xzBuffer[xsn];
                                if(xzBuffer[xsn] != xzBuffer[ysn])
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xzBuffer[xsn],
                                            xzBuffer[ysn]));
                                }
                            }
                            else if((j != 0) && (xzBuffer[xsn] != 0))
                            {
                                xzBuffer[indexInner] = xzBuffer[xsn];
                                if(((i != 0) && (xzBuffer[ysn] != 0))
                                        && (xzBuffer[xsn] != xzBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xzBuffer[xsn],
                                            xzBuffer[ysn]));
                                }
                            }
                            else if((i != 0) && (xzBuffer[ysn] != 0))
                            {
                                xzBuffer[indexInner] = xzBuffer[ysn];
                                if(((j != 0) && (xzBuffer[xsn] != 0))
                                        && (xzBuffer[xsn] != xzBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xzBuffer[xsn],
                                            xzBuffer[ysn]));
                                }
                            }
                            else
                            {
                                compLabel++;
                                xzBuffer[indexInner] = compLabel;
                            }
                        }        // x
                    }        // z

                    //get the label of the starting pixel
                    indexInner = current.x + (xDim * current.y);
                    int startLabel = xzBuffer[indexInner];

                    //set up the array of positive labels
                    selectedComps = new boolean[compLabel + 1];
                    findConnectedLabels(selectedComps, pItStart, startLabel);

                    //iterate through the 2d slice
                    xDim2D = xDim - 1;
                    zDim2D = zDim - 1;
                    for(int i = 0; i < zDim2D; i++)
                    {
                        yStride = xDim * i;
                        zStride = xDim * yDim * i;
                        for(int j = 0; j < xDim2D; j++)
                        {
                            indexInner = j + yStride;
                            // Coronal mask offset: the slice is the y index (stride xDim) and view
                            // row i is z (stride xDim * yDim). With xDim = yDim = 256, slice 40, j
                            // = 3 and i = 2 this gives 3 + 10240 + 131072 = 141315.
                            indexOuter = j + maxPixOnSlice + zStride;
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            maskForVoxelValue = maskBuffer.get(indexOuter);
                            if(selectedComps[xzBuffer[indexInner]])
                            {
                                maskBuffer.put(indexOuter,
                                        (byte) (maskForVoxelValue | storedMask[currentROI]));
                            }
                            else
                            {
                                maskBuffer.put(indexOuter, maskForVoxelValue);
                            }
                        }
                    }
                    user.roiHasChanged(rois[currentROI], "added component 2D");
                }
            }
            // sagittal
            else if(orientation == 2)
            {
                if(worldMode)
                {
                    // Sagittal view: horizontal is y, vertical is z, and the slice fixes x.
                    coord.setValues(sliceNumber, current.x, current.y);
                    user.convertIndexToWorldCoordinate(coord);
                    if(worldIndexMode)
                    {
                        value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                coord.yDbl, coord.zDbl, true);
                    }
                    else
                    {
                        value = vol.getVoxelValueAtCoordinate(
                                coord.xDbl, coord.yDbl, coord.zDbl, false);
                    }
                }
                else if(indexMode)
                {
                    value = vol.getVoxelValueAtMM(
                            sliceNumber * dimX, current.x * dimY, current.y * dimZ,
                            true, true);
                }
                else
                {
                    value = vol.getVoxelValueAtMM(
                            sliceNumber * dimX, current.x * dimY, current.y * dimZ,
                            false, true);
                }

                //only proceed if the value is within the specified range
                if((value >= min) && (value <= max))
                {
                    compLabel = 0;
                    pIt = new EquivalentPair(0, 0);
                    pItStart = pIt;

                    //compute the current label for each voxel. This set
                    //of labels needs to be connected in the next pass.

                    //clear all the image labels
                    for(int i = 0; i < yzBuffer.length; i++)
                    {
                        yzBuffer[i] = 0;
                    }

                    for(int i = 0; i < zDim - 1; i++)
                    {
                        // Sagittal view rows run along y, so the row stride and the upper
                        // neighbour use yDim.
                        yStride = yDim * i;
                        for(int j = 0; j < yDim - 1; j++)
                        {
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            indexInner = j + yStride;
                            xsn = j - 1 + yStride;
                            ysn = j + yStride - yDim;

                            yzBuffer[indexInner] = 0;
                            if(worldMode)
                            {
                                coord.setValues(sliceNumber, j, i);
                                user.convertIndexToWorldCoordinate(coord);
                                if(worldIndexMode)
                                {
                                    value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                            coord.yDbl, coord.zDbl, true);
                                }
                                else
                                {
                                    value = vol.getVoxelValueAtCoordinate(
                                            coord.xDbl, coord.yDbl, coord.zDbl, false);
                                }
                            }
                            else if(indexMode)
                            {
                                value = vol.getVoxelValueAtMM(
                                        sliceNumber * dimX, j * dimY, i * dimZ,
                                        true, true);
                            }
                            else
                            {
                                value = vol.getVoxelValueAtMM(
                                        sliceNumber * dimX, j * dimY, i * dimZ,
                                        false, true);
                            }

                            //ignore value if not within specified range
                            if(!((value >= min) && (value <= max)))
                            {
                                continue;
                            }

                            if(((j != 0) && (yzBuffer[xsn] != 0)) && ((i != 0) && (yzBuffer[ysn] != 0)))
                            {
                                yzBuffer[indexInner] = yzBuffer[xsn];
                                if(yzBuffer[xsn] != yzBuffer[ysn])
                                {
                                    pIt = pIt.setNext(new EquivalentPair(yzBuffer[xsn],
                                            yzBuffer[ysn]));
                                }
                            }
                            else if((j != 0) && (yzBuffer[xsn] != 0))
                            {
                                yzBuffer[indexInner] = yzBuffer[xsn];
                                if(((i != 0) && (yzBuffer[ysn] != 0))
                                        && (yzBuffer[xsn] != yzBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(yzBuffer[xsn],
                                            yzBuffer[ysn]));
                                }
                            }
                            else if((i != 0) && (yzBuffer[ysn] != 0))
                            {
                                yzBuffer[indexInner] = yzBuffer[ysn];
                                if(((j != 0) && (yzBuffer[xsn] != 0))
                                        && (yzBuffer[xsn] != yzBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(yzBuffer[xsn],
                                            yzBuffer[ysn]));
                                }
                            }
                            else
                            {
                                compLabel++;
                                yzBuffer[indexInner] = compLabel;
                            }
                        }        // y
                    }        // z

                    //get the label of the starting pixel
                    indexInner = current.x + (yDim * current.y);
                    // Sagittal label rows are yDim wide, so the clicked point is indexed with
                    // yDim.
                    int startLabel = yzBuffer[indexInner];

                    //set up the array of positive labels
                    selectedComps = new boolean[compLabel + 1];
                    findConnectedLabels(selectedComps, pItStart, startLabel);

                    //iterate through the 2d slice
                    xDim2D = yDim - 1;
                    zDim2D = zDim - 1;
                    for(int i = 0; i < zDim2D; i++)
                    {
                        yStride = yDim * i;
                        zStride = xDim * yDim * i;
                        for(int j = 0; j < xDim2D; j++)
                        {
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            indexInner = j + yStride;
                            // Sagittal mask offset: the slice is the x index, view column j is y
                            // (stride xDim) and view row i is z (stride xDim * yDim). With xDim =
                            // yDim = 256, slice 40, j = 3 and i = 2 this gives 40 + 768 + 131072 =
                            // 131880.
                            indexOuter = sliceNumber + (j * xDim) + zStride;
                            maskForVoxelValue = maskBuffer.get(indexOuter);

                            if(selectedComps[yzBuffer[indexInner]])
                            {
                                maskBuffer.put(indexOuter,
                                        (byte) (maskForVoxelValue | storedMask[currentROI]));
                            }
                            else
                            {
                                maskBuffer.put(indexOuter, maskForVoxelValue);
                            }
                        }
                    }

                    user.roiHasChanged(rois[currentROI], "added component 2D");
                }
            }

            // If the action left the ROI with no voxels, its used bit is cleared. selectedROIs is
            // then masked with usedROIs so no unused ROI stays selected.
            if(isEmptyOf(currentROI))
            {
                isDirty = true;
                usedROIs &= ~storedMask[currentROI];
                selectedROIs &= usedROIs;
            }
        }
        catch(KillException e)
        {
            // A kill is reported on stderr only; any other exception also shows an error dialog.
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if(Volume.PRINT_STACK_TRACES)
            {
                e.printStackTrace(System.err);
            }
        }
        catch(Exception e)
        {
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if(Volume.PRINT_STACK_TRACES)
            {
                e.printStackTrace(System.err);
            }
            user.showErrorDialog("Problem accessing work files!",
                    "Image Operation Failed");
        }
        finally
        {
            // Runs on every path, including when the clicked value was out of range and nothing
            // was written.
            user.roiHasChanged(rois[currentROI], null);
            editingDisabled = false;
        }
        editingDisabled = false;
    }

    /**
     * Starts the 3D shrink-wrap on its own thread and returns at once.
     */
    public void shrinkWrap3D(final double thresholdMin, final double thresholdMax,
            final Volume volume, final boolean within, final boolean excludeZero)
    {
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!doShrinkWrap3d(thresholdMin, thresholdMax, volume,
                        within, excludeZero, true))
                {
                    // A warning is shown only when nothing was found, within is false and a user
                    // is set.
                    if(!within && (user != null))
                    {
                        System.err.println("No data was found in that range!");
                        user.showWarningDialog("No data was found in that range!",
                                "ROI Operation Warning");
                    }
                }
            }
        })).start();
    }
}
