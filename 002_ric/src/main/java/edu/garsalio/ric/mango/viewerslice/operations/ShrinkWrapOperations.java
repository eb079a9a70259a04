/*
 * Finds the regions of a 2D image or a 3D volume that touch the edge of the grid and builds a mask
 * that leaves them out, using two-pass connected-component labelling. In the first pass, each
 * qualifying pixel or voxel takes the label of an already-scanned neighbour, or a fresh label;
 * edge positions get label 1, and an EquivalentSetManager records which labels meet.
 * ROIManager.findConnectedLabels then fills a boolean array indexed by label, starting from label
 * 1. The second pass uses that array to clear data in place (doShrinkWrap) or to write 1 into a
 * direct byte mask (the 2D per-slice and 3D paths). shrinkWrap2D labels each axial, coronal or
 * sagittal slice on its own, while shrinkWrap3D labels the whole volume at once and stores its
 * labels in a caller-supplied buffer.
 */
package edu.garsalio.ric.mango.viewerslice.operations;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public final class ShrinkWrapOperations 
{

    /**
     * Progress description that shrinkWrap3D shows while it turns the stored labels into the mask.
     */
    public static final String TEXT_SHRINK_WRAPPING = "Shrink Wrapping";
    
    /**
     * Every member is static, so the private constructor stops instances from being made.
     */
    private ShrinkWrapOperations()
    {
    }
    

    
    /**
     * Labels the pixels of data that equal threshold, then sets to 0 every pixel whose label is
     * marked in the array from findConnectedLabels. If no interior label was ever created, it sets
     * the whole numRows by numCols area to 0. data has a row stride of textureXdim, while buffer
     * is a packed numCols by numRows work array that is fully overwritten.
     */
    public static void doShrinkWrap(int[] data, int[] buffer, int numCols, int numRows, int threshold, int textureXdim)
    {
        int offset = 0;
        int offsetY = 0;
        int offsetMinusY = 0;
        int offsetYMinusY = 0;
        int offsetMinusX = 0;
        int offsetTextureY = 0;
        int offsetTexture = 0;
        // The last column and row indices; matching pixels there are forced into label 1, the same
        // label as the first row and column.
        int xDimDataMax = numCols-1;
        int yDimDataMax = numRows-1;
        float current = 0; // used to hold the current value
        // Label 1 is reserved for the edge, so the first label made inside the image is 2.
        int componentCtr = 1;

        EquivalentSetManager equivManager = new EquivalentSetManager();
        // Registers label 1 as the first set before any pixel is scanned, so edge pixels can be
        // paired with it.
        equivManager.addStartVal(1);
        for (int ctrR = 0; ctrR < numRows; ctrR++)
        {
            offsetY = numCols * ctrR;
            // On row 0 this offset is negative, but it is only read when ctrR > 0, because the
            // edge test below runs first.
            offsetYMinusY = numCols*(ctrR-1);
            offsetTextureY = textureXdim*ctrR;
            for (int ctrC = 0; ctrC < numCols; ctrC++)
            {
                offset = ctrC + offsetY;
                offsetMinusX = (ctrC-1) + offsetY;
                offsetMinusY = ctrC + offsetYMinusY;
                // The data index uses the texture stride and the buffer index does not: with
                // numCols=3 and textureXdim=4, pixel (2,1) reads data[6] and writes buffer[5].
                offsetTexture = offsetTextureY+ctrC;
                
                // Clears the label first, so a non-matching pixel reads as 0 (no label) to the
                // neighbours scanned after it.
                buffer[offset] = 0;
                current = (float) data[offsetTexture];
                // Only an exact match with threshold is labelled; data is widened to float before
                // the compare.
                if(current==threshold)
                {
                    // The first column and row are tested before anything else. This puts them in
                    // label 1 and ensures the left and upper offsets used below are only read when
                    // they are in range.
                    if(ctrC==0||ctrR==0)
                    {
                        buffer[offset] = 1;
                    }
                    else
                    {
                        if(ctrC==xDimDataMax)
                        {
                            // On the last column, label 1 is joined with the left neighbour's
                            // label. This test comes before the last-row test, so the bottom-right
                            // corner links only leftward.
                            buffer[offset] = 1;
                            if(buffer[offsetMinusX]!=buffer[offset]&&buffer[offsetMinusX]!=0)
                            {
                                equivManager.addPair(buffer[offsetMinusX], buffer[offset]);
                            }
                        }
                        else if(ctrR==yDimDataMax)
                        {
                            // On the last row (except its last column), label 1 is joined with the
                            // label of the pixel above.
                            buffer[offset] = 1;
                            if(buffer[offsetMinusY]!=buffer[offset]&&buffer[offsetMinusY]!=0)
                            {
                                equivManager.addPair(buffer[offsetMinusY], buffer[offset]);
                            }
                        }
                        else
                        {
                            // When both neighbours are labelled, the pixel takes the left label,
                            // and the two labels are recorded as the same region if they differ.
                            if(buffer[offsetMinusX]!=0&&buffer[offsetMinusY]!=0)
                            {
                                buffer[offset] = buffer[offsetMinusX];
                                if(buffer[offsetMinusX]!=buffer[offsetMinusY])
                                {
                                    equivManager.addPair(buffer[offsetMinusX], buffer[offsetMinusY]);
                                }
                            }
                            else if(buffer[offsetMinusX]!=0)
                            {
                                buffer[offset] = buffer[offsetMinusX];
                            }
                            else if(buffer[offsetMinusY]!=0)
                            {
                                buffer[offset] = buffer[offsetMinusY];
                            }
                            else
                            {
                                // Neither neighbour is labelled, so a new label starts. The
                                // manager gets one new set per increment, so after n new labels
                                // componentCtr is n+1. For example, an isolated pixel gets 2; if
                                // the pixel to its right matches, it takes 2 from the left; if
                                // that pixel is on the last column, it gets 1 and the pair (2,1)
                                // is added.
                                equivManager.incrementSetMap();
                                componentCtr++;
                                buffer[offset] = componentCtr;
                            }
                        }
                    }
                }

            }
        }
        // True when no label above 1 was created, that is, no matching pixel away from the first
        // row and column had an unlabelled left and upper neighbour.
        boolean notFound = componentCtr<=1;
        // Sized so that every label from 0 to componentCtr is a valid index.
        boolean []contains = new boolean[componentCtr+1];


        // Fills contains from the recorded pairs, starting from label 1; the loop below reads it
        // by label.
        ROIManager.findConnectedLabels(contains, equivManager, 1);

        for(int ctrR = 0; ctrR< numRows; ctrR++)
        {
            offsetY = numCols * ctrR;
            offsetTextureY = textureXdim*ctrR;
            for(int ctrC = 0; ctrC< numCols; ctrC++)
            {
                offset = ctrC + offsetY;
                offsetTexture = offsetTextureY + ctrC;
                if(notFound)
                {
                    // With no interior labels, every pixel in the numRows by numCols area is set
                    // to 0, whatever its value.
                    data[offsetTexture] = 0;
                }
                else if(contains[buffer[offset]])
                {
                    // A pixel whose label is marked in contains is set to 0 in place; all other
                    // pixels keep their value.
                    data[offsetTexture] = 0;
                }
            }
        }
    }
    
    /**
     * Picks the per-slice labeller by sliceDirection: 0 labels each z slice in x-y, 1 labels each
     * y slice in x-z, and 2 labels each x slice in y-z. Each returns an xSteps*ySteps*zSteps byte
     * mask in x-fastest order.
     */
    public static ByteBuffer shrinkWrap2D(int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, VolumeManager manager, int sliceDirection, double thresholdMin, double thresholdMax, boolean isWorldMode, boolean useMMmodeTransform, int transformNumMM, boolean isROIOrLogical, boolean isBase)
    {
        if(sliceDirection==0)
        {
            return doMakeShrinkWrapAxial(xSteps, ySteps, zSteps, xRes, yRes, zRes, renderVol, manager, thresholdMin, thresholdMax, isROIOrLogical);
        }
        else if(sliceDirection==1)
        {
            return doMakeShrinkWrapCoronal(xSteps, ySteps, zSteps, xRes, yRes, zRes, renderVol, manager, thresholdMin, thresholdMax, isROIOrLogical);
        }
        else if(sliceDirection==2)
        {
            return doMakeShrinkWrapSagittal(xSteps, ySteps, zSteps, xRes, yRes, zRes, renderVol, manager, thresholdMin, thresholdMax, isROIOrLogical);
        }
        // Any other direction returns null, so callers must check for it.
        return null;  // nothing has been created
    }
    
    
        /**
         * Labels the whole volume in 3D through findSetOfConnectedLabelsShrinkWrap3D, then reads
         * the stored labels back slice by slice. It writes 1 in the mask where the label is not
         * marked in contains, and 0 where it is. labelBuffer must have room, from its position,
         * for xSteps*ySteps*zSteps ints; otherwise the int buffer puts and gets throw.
         */
        public static ByteBuffer shrinkWrap3D(int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, ByteBuffer labelBuffer, VolumeManager manager, double thresholdMin, double thresholdMax, boolean isWorldMode, boolean useMMmodeTransform, int transformNumMM, boolean isROIOrLogical, boolean isBase)
    {
        // One byte per voxel; each voxel is written explicitly below.
        ByteBuffer mask = Buffers.newDirectByteBuffer(xSteps*ySteps*zSteps);
        
        // A fresh int view over labelBuffer, apart from the one the helper writes through, so this
        // view has its own position.
        IntBuffer storageBuffer = labelBuffer.asIntBuffer();
        int[] xyBuffer = new int[xSteps*ySteps]; // current slice
        int[] axialBuffer = new int[xSteps*ySteps]; // current slice
        // The helper also uses xyBuffer as one of its rolling slices, but it has finished by now,
        // so the array can safely be reused to read labels back.
        int[] slice = xyBuffer;

        
        ProgressMeter pb = manager.makeProgressMeter();
        pb.setDescription("Finding Region");

        // Sets the progress range to 0..zSteps and writes one label slice per z into labelBuffer
        // before returning the marked-label array.
        boolean[] contains = findSetOfConnectedLabelsShrinkWrap3D(manager, thresholdMin, thresholdMax, xSteps, ySteps, zSteps, xRes, yRes, zRes, renderVol, labelBuffer, xyBuffer, axialBuffer, pb, isROIOrLogical, isBase);
        // Moves to position 0 so the reads below begin at the first slice.
        storageBuffer.rewind();
        pb.setDescription(TEXT_SHRINK_WRAPPING);
        for(int ctrZ = 0; ctrZ<zSteps; ctrZ++)
        {
            // Mask index is x + xSteps*y + xSteps*ySteps*z; with xSteps=4 and ySteps=3, voxel
            // (1,2,1) maps to 1+8+12=21.
            int offsetZ = (ctrZ)*xSteps*ySteps;
            pb.setValue(ctrZ);

            // Reads the next xSteps*ySteps labels and advances the view, so slices come back in
            // the order they were written.
            storageBuffer.get(slice);
            for(int ctrY = 0; ctrY<ySteps; ctrY++)
            {
                int offsetROIY = (xSteps*ctrY);

                for(int ctrX = 0; ctrX<xSteps; ctrX++)
                {
                    int offsetROI = ctrX+offsetROIY;

                    // Stored labels run from 0 to componentCtr, which fits the array's length.
                    if(!contains[slice[offsetROI]])
                    {
                        mask.put(offsetROI+offsetZ, (byte) 1);
                    }
                    else
                    {
                        mask.put(offsetROI+offsetZ, (byte) 0);
                    }

                }
            }
            

        }
        // Fills the progress bar to its end once the mask is complete.
        pb.setValue(pb.getMax());
        return mask;
    }
    
    
    /**
     * Labels each z slice on its own in the x-y plane. It writes 1 into the mask for pixels whose
     * label is not marked, and leaves all other mask bytes as allocated.
     */
    private static ByteBuffer doMakeShrinkWrapAxial(int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, VolumeManager manager, double thresholdMin, double thresholdMax, boolean isROIOrLogical)
    {
        VolumeData volData = new VolumeData(manager, renderVol);
        
        ByteBuffer mask = Buffers.newDirectByteBuffer(xSteps*ySteps*zSteps);
        // One x-y label array is reused for every slice.
        int []slice = new int[xSteps*ySteps];
        
        ProgressMeter pb = manager.makeProgressMeter();
        pb.setDescription("Shrink Wrapping");
        // Progress runs over the zSteps slices.
        pb.start(0, 0, zSteps);
        for(int ctrZ = 0; ctrZ<zSteps; ctrZ++)
        {
            int offsetZ = (ctrZ)*xSteps*ySteps;
            // Labels and equivalences restart for each slice, so regions never link across z.
            int componentCtr = 1;

            EquivalentSetManager equivSetManager = new EquivalentSetManager();
            equivSetManager.addStartVal(1);
            pb.setValue(ctrZ);
            for(int ctrY = 0; ctrY<ySteps; ctrY++)
            {
                int offsetROIY = (xSteps*ctrY);
                int offsetROIYMinusY = (xSteps*(ctrY-1));

                for(int ctrX = 0; ctrX<xSteps; ctrX++)
                {
                    int offsetROI = ctrX+offsetROIY;
                    int offsetROIMinusX = (ctrX-1)+offsetROIY;
                    int offsetROIMinusY = ctrX+offsetROIYMinusY;
                    // Clears the label first, because the array still holds the previous slice's
                    // labels and later neighbours read this position.
                    slice[offsetROI] = 0;
                    
                    // The sample position is the grid index times the resolution.
                    double current = volData.getValueMMTemp(ctrX*xRes, ctrY*yRes, ctrZ*zRes);
                    // Qualifying pixels lie below thresholdMin or, unless isROIOrLogical, above
                    // thresholdMax. With isROIOrLogical, only values below thresholdMin count.
                    if(current<thresholdMin||(!isROIOrLogical&&current>thresholdMax))
                    {
                        // Pixels on the first row or column fall to the else branch and get label
                        // 1. Unlike doShrinkWrap, the last row and column are labelled like
                        // interior pixels.
                        if(ctrX>0&&ctrY>0&&ctrX<=xSteps&&ctrY<=ySteps)
                        {
                            // Both labelled neighbours: the left label wins, and a differing upper
                            // label is paired with it.
                            if(slice[offsetROIMinusX]!=0&&slice[offsetROIMinusY]!=0)
                            {
                                slice[offsetROI] = slice[offsetROIMinusX];
                                if(slice[offsetROIMinusX]!=slice[offsetROIMinusY])
                                {
                                    equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                                }
                            }
                            else if(slice[offsetROIMinusX]!=0)
                            {
                                slice[offsetROI] = slice[offsetROIMinusX];
                            }
                            else if(slice[offsetROIMinusY]!=0)
                            {
                                slice[offsetROI] = slice[offsetROIMinusY];
                            }
                            else
                            {
                                // A new label, with one new set in the manager, for a pixel with
                                // no labelled left or upper neighbour.
                                equivSetManager.incrementSetMap();
                                componentCtr++;
                                slice[offsetROI] = componentCtr;
                            }
                        }
                        else
                        {
                            // First-row and first-column pixels join the edge label 1.
                            slice[offsetROI] = 1;
                        }
                    }
                }
            }
            boolean []contains = new boolean[componentCtr+1];

            // Fills contains for this slice's labels, starting from label 1.
            ROIManager.findConnectedLabels(contains, equivSetManager, 1);

            for(int ctrY = 0; ctrY< ySteps; ctrY++)
            {
                int offsetROIY = (xSteps * ctrY);
                for(int ctrX = 0; ctrX< xSteps; ctrX++)
                {
                    int offset = ctrX + offsetROIY;
                    // Only 1s are written, so unlabelled pixels and pixels with marked labels keep
                    // the mask's initial bytes.
                    if(!contains[slice[offset]])
                    {
                        mask.put(offset+offsetZ, (byte) 1);
                    }
                    
                    
                }
            }

        }

        pb.setValue(pb.getMax());
        return mask;

    }
    
    /**
     * Labels each y slice on its own in the x-z plane; otherwise it works like the axial method,
     * with z taking the place of the row index.
     */
    private static ByteBuffer doMakeShrinkWrapCoronal(int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, VolumeManager manager, double thresholdMin, double thresholdMax, boolean isROIOrLogical)
    {
        VolumeData volData = new VolumeData(manager, renderVol);
        
        ByteBuffer mask = Buffers.newDirectByteBuffer(xSteps*ySteps*zSteps);
        // Slice layout is x fastest, then z, with a stride of xSteps.
        int []slice = new int[xSteps*zSteps];
        
        ProgressMeter pb = manager.makeProgressMeter();
        pb.setDescription("Shrink Wrapping");
        pb.start(0, 0, ySteps);
        for(int ctrY = 0; ctrY<ySteps; ctrY++)
        {
            int componentCtr = 1;

            EquivalentSetManager equivSetManager = new EquivalentSetManager();
            equivSetManager.addStartVal(1);
            // Fixed for the whole slice; it adds the y term to each mask index below.
            int offsetROIY = (xSteps*ctrY);
            pb.setValue(ctrY);
            for(int ctrZ = 0; ctrZ<zSteps; ctrZ++)
            {
                int offsetROIZ = (xSteps*ctrZ);
                int offsetROIZMinusZ = (xSteps*(ctrZ-1));

                for(int ctrX = 0; ctrX<xSteps; ctrX++)
                {
                    int offsetROI = ctrX+offsetROIZ;
                    int offsetROIMinusX = (ctrX-1)+offsetROIZ;
                    int offsetROIMinusZ = ctrX+offsetROIZMinusZ;
                    slice[offsetROI] = 0;
                    
                    // Samples the volume at this voxel's position in the current y slice.
                    double current = volData.getValueMMTemp(ctrX*xRes, ctrY*yRes, ctrZ*zRes);
                    if(current<thresholdMin||(!isROIOrLogical&&current>thresholdMax))
                    {
                        // Pixels with x=0 or z=0 get label 1; the rest take their left or lower-z
                        // neighbour's label.
                        if(ctrX>0&&ctrZ>0&&ctrX<=xSteps&&ctrZ<=zSteps)
                        {
                            if(slice[offsetROIMinusX]!=0&&slice[offsetROIMinusZ]!=0)
                            {
                                slice[offsetROI] = slice[offsetROIMinusX];
                                if(slice[offsetROIMinusX]!=slice[offsetROIMinusZ])
                                {
                                    equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
                                }
                            }
                            else if(slice[offsetROIMinusX]!=0)
                            {
                                slice[offsetROI] = slice[offsetROIMinusX];
                            }
                            else if(slice[offsetROIMinusZ]!=0)
                            {
                                slice[offsetROI] = slice[offsetROIMinusZ];
                            }
                            else
                            {
                                equivSetManager.incrementSetMap();
                                componentCtr++;
                                slice[offsetROI] = componentCtr;
                            }
                        }
                        else
                        {
                            // The first column and first z row of the slice join the edge label 1.
                            slice[offsetROI] = 1;
                        }
                    }
                }
            }
            boolean []contains = new boolean[componentCtr+1];


            ROIManager.findConnectedLabels(contains, equivSetManager, 1);

            for(int ctrZ = 0; ctrZ< zSteps; ctrZ++)
            {
                int offsetROIZ = (xSteps * ctrZ);
                int offsetROIByteArrayZ = xSteps*ySteps*ctrZ;
                for(int ctrX = 0; ctrX< xSteps; ctrX++)
                {
                    int offsetROI = ctrX + offsetROIZ;
                    // With xSteps=4, ySteps=3, ctrY=2, ctrZ=1, ctrX=1, this reads slice[5] and
                    // writes mask index 1+8+12=21.
                    int offsetROIByteArray = ctrX + offsetROIY + offsetROIByteArrayZ;
                    if(!contains[slice[offsetROI]])
                    {
                        mask.put(offsetROIByteArray, (byte) 1);
                    }
                    
                    
                }
            }

        }
        pb.setValue(pb.getMax());
        return mask;

    }
    
    /**
     * Labels each x slice on its own in the y-z plane; here y plays the role of the column and z
     * the role of the row.
     */
    private static ByteBuffer doMakeShrinkWrapSagittal(int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, VolumeManager manager, double thresholdMin, double thresholdMax, boolean isROIOrLogical)
    {
        VolumeData volData = new VolumeData(manager, renderVol);
        
        ByteBuffer mask = Buffers.newDirectByteBuffer(xSteps*ySteps*zSteps);
        // Slice layout is y fastest, then z, with a stride of ySteps.
        int []slice = new int[ySteps*zSteps];
        
        ProgressMeter pb = manager.makeProgressMeter();
        pb.setDescription("Shrink Wrapping");
        pb.start(0, 0, xSteps);
        for(int ctrX = 0; ctrX<xSteps; ctrX++)
        {
            int componentCtr = 1;

            EquivalentSetManager equivSetManager = new EquivalentSetManager();
            equivSetManager.addStartVal(1);
            pb.setValue(ctrX);
            for(int ctrZ = 0; ctrZ<zSteps; ctrZ++)
            {
                // The row offset uses ySteps because y runs fastest within this slice.
                int offsetROIZ = (ySteps*ctrZ);
                int offsetROIZMinusZ = (ySteps*(ctrZ-1));

                for(int ctrY = 0; ctrY<ySteps; ctrY++)
                {
                    int offsetROI = ctrY+offsetROIZ;
                    int offsetROIMinusY = (ctrY-1)+offsetROIZ;
                    int offsetROIMinusZ = ctrY+offsetROIZMinusZ;
                    slice[offsetROI] = 0;
                    
                    double current = volData.getValueMMTemp(ctrX*xRes, ctrY*yRes, ctrZ*zRes);
                    if(current<thresholdMin||(!isROIOrLogical&&current>thresholdMax))
                    {
                        // Pixels with y=0 or z=0 get label 1; the rest use their y-1 and z-1
                        // neighbours.
                        if(ctrY>0&&ctrZ>0&&ctrY<=ySteps&&ctrZ<=zSteps)
                        {
                            if(slice[offsetROIMinusY]!=0&&slice[offsetROIMinusZ]!=0)
                            {
                                slice[offsetROI] = slice[offsetROIMinusY];
                                if(slice[offsetROIMinusY]!=slice[offsetROIMinusZ])
                                {
                                    equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
                                }
                            }
                            else if(slice[offsetROIMinusY]!=0)
                            {
                                slice[offsetROI] = slice[offsetROIMinusY];
                            }
                            else if(slice[offsetROIMinusZ]!=0)
                            {
                                slice[offsetROI] = slice[offsetROIMinusZ];
                            }
                            else
                            {
                                equivSetManager.incrementSetMap();
                                componentCtr++;
                                slice[offsetROI] = componentCtr;
                            }
                        }
                        else
                        {
                            // The first y column and first z row of the slice join the edge label
                            // 1.
                            slice[offsetROI] = 1;
                        }
                    }
                }
            }
            boolean []contains = new boolean[componentCtr+1];


            ROIManager.findConnectedLabels(contains, equivSetManager, 1);

            for(int ctrZ = 0; ctrZ< zSteps; ctrZ++)
            {
                int offsetROIZ = (ySteps * ctrZ);
                int offsetROIByteArrayZ = xSteps*ySteps*ctrZ;
                for(int ctrY = 0; ctrY< ySteps; ctrY++)
                {
                    int offsetROI = ctrY + offsetROIZ;
                    // Maps (ctrY, ctrZ) back to the volume: with xSteps=4, ySteps=3, ctrX=1,
                    // ctrY=2, ctrZ=1, this gives 1+8+12=21.
                    int offsetROIByteArray = ctrX + xSteps*ctrY + offsetROIByteArrayZ;
                    if(!contains[slice[offsetROI]])
                    {
                        mask.put(offsetROIByteArray, (byte) 1);
                    }
                    
                    
                }
            }

        }
        pb.setValue(pb.getMax());
        return mask;

    }
    
    /**
     * First pass of the 3D path. It labels voxels outside the threshold range using their left,
     * upper and previous-slice neighbours, and appends each finished label slice to labelBuffer.
     * It returns the array filled by findConnectedLabels from label 1, sized componentCtr+1.
     */
    private static boolean[] findSetOfConnectedLabelsShrinkWrap3D(VolumeManager manager, double thresholdMin, double thresholdMax, int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, ByteBuffer labelBuffer, int[] xyBuffer, int[] axialBuffer, ProgressMeter pb, boolean isROIOrLogical, boolean isBase)
    {
        VolumeData volData = new VolumeData(manager, renderVol);
        // In ROI/logical mode, sampling turns off world mode and data scaling on this VolumeData.
        if(isROIOrLogical)
        {
            volData.setWorldMode(false);
            volData.setUseDataScaleTemp(false);
        }
        // For the base volume, sampling is done without the transform.
        if(isBase)
        {
            volData.setUsingTransform(false);
        }
        
        // Slices are appended in z order from this view's starting position; shrinkWrap3D reads
        // them back in the same order.
        IntBuffer storageBuffer = labelBuffer.asIntBuffer();
        EquivalentSetManager equivSetManager = new EquivalentSetManager();
        equivSetManager.addStartVal(1);
        int componentCtr = 1;
        
        // Two rolling arrays: slice is being filled, and sliceUpper holds the labels of z-1. They
        // are swapped after every slice.
        int[] sliceUpper = xyBuffer;
        int[] slice = axialBuffer; // current slice
        // Clears both arrays so no values left by the caller are read as labels.
        for(int ctr = 0; ctr<xyBuffer.length; ctr++)
        {
            slice[ctr] = 0;
            sliceUpper[ctr] = 0;
        }

            // The only place the shared progress range is set; shrinkWrap3D reuses it with the
            // same 0..zSteps values.
            pb.start(0, 0, zSteps);
            for(int ctrZ = 0; ctrZ<zSteps; ctrZ++)
            {
                pb.setValue(ctrZ);
                for(int ctrY = 0; ctrY<ySteps; ctrY++)
                {
                    int offsetROIY = (xSteps*ctrY);
                    int offsetROIYMinusY = (xSteps*(ctrY-1));

                    for(int ctrX = 0; ctrX<xSteps; ctrX++)
                    {
                        int offsetROI = ctrX+offsetROIY;
                        int offsetROIMinusX = (ctrX-1)+offsetROIY;
                        int offsetROIMinusY = ctrX+offsetROIYMinusY;
                        
                        double current = volData.getValueMMTemp(ctrX*xRes, ctrY*yRes, ctrZ*zRes);
                        
                        // Same qualifying test as the 2D paths: below thresholdMin, or above
                        // thresholdMax when not isROIOrLogical.
                        if(current<thresholdMin||(!isROIOrLogical&&current>thresholdMax))
                        {
                            // Voxels on any first plane (x, y or z equal to 0) go to the else
                            // branch and get label 1, so the neighbour offsets below are only read
                            // when in range.
                            if(ctrX>0&&ctrY>0&&ctrZ>0)
                            {
                                if(ctrX==xSteps-1) // last column joins the border label
                                {
                                    // The last column joins label 1 and links only its left
                                    // neighbour. This runs before the row and slice tests, so edge
                                    // voxels that share planes link left only.
                                    slice[offsetROI] = 1;
                                    if(slice[offsetROIMinusX]!=slice[offsetROI]&&slice[offsetROIMinusX]!=0)
                                    {
                                        equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROI]);
                                    }
                                }
                                else if(ctrY==ySteps-1) // last row joins the border label
                                {
                                    // The last row (except its last column) joins label 1 and
                                    // links the voxel above in y.
                                    slice[offsetROI] = 1;
                                    if(slice[offsetROIMinusY]!=slice[offsetROI]&&slice[offsetROIMinusY]!=0)
                                    {
                                        equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROI]);
                                    }
                                }
                                else if(ctrZ == zSteps-1) // last slice joins the border label
                                {
                                    // The last z slice joins label 1 and links the same position
                                    // in the previous slice.
                                    slice[offsetROI] = 1;
                                    if(sliceUpper[offsetROI]!=slice[offsetROI]&&sliceUpper[offsetROI]!=0)
                                    {
                                        equivSetManager.addPair(sliceUpper[offsetROI], slice[offsetROI]);
                                    }
                                }
                                else if(ctrX!=0&&slice[offsetROIMinusX]!=0&&ctrY!=0&&slice[offsetROIMinusY]!=0&&ctrZ!=0&&sliceUpper[offsetROI]!=0)
                                {
                                    // All three neighbours are labelled, so the left label is
                                    // taken and each differing pair is recorded. For example,
                                    // left=2, up=3, above=2 gives label 2 with the pairs (2,3) and
                                    // (3,2).
                                    slice[offsetROI] = slice[offsetROIMinusX];
                                    if(slice[offsetROIMinusX]!=slice[offsetROIMinusY])
                                    {
                                        equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                                    }
                                    if(slice[offsetROIMinusX]!=sliceUpper[offsetROI])
                                    {
                                        equivSetManager.addPair(slice[offsetROIMinusX], sliceUpper[offsetROI]);
                                    }
                                    if(slice[offsetROIMinusY]!=sliceUpper[offsetROI])
                                    {
                                        equivSetManager.addPair(slice[offsetROIMinusY], sliceUpper[offsetROI]);
                                    }
                                }
                                else if(ctrX!=0&&slice[offsetROIMinusX]!=0&&ctrY!=0&&slice[offsetROIMinusY]!=0)
                                {
                                    // Only the left and upper neighbours are labelled.
                                    slice[offsetROI] = slice[offsetROIMinusX];
                                    if(slice[offsetROIMinusX]!=slice[offsetROIMinusY])
                                    {
                                        equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                                    }
                                }
                                else if(ctrX!=0&&slice[offsetROIMinusX]!=0&&ctrZ!=0&&sliceUpper[offsetROI]!=0)
                                {
                                    // Only the left neighbour and the previous slice are labelled.
                                    slice[offsetROI] = slice[offsetROIMinusX];
                                    if(slice[offsetROIMinusX]!=sliceUpper[offsetROI])
                                    {
                                        equivSetManager.addPair(slice[offsetROIMinusX], sliceUpper[offsetROI]);
                                    }
                                }
                                else if(ctrY!=0&&slice[offsetROIMinusY]!=0&&ctrZ!=0&&sliceUpper[offsetROI]!=0)
                                {
                                    // Only the upper neighbour and the previous slice are
                                    // labelled.
                                    slice[offsetROI] = slice[offsetROIMinusY];
                                    if(slice[offsetROIMinusY]!=sliceUpper[offsetROI])
                                    {
                                        equivSetManager.addPair(slice[offsetROIMinusY], sliceUpper[offsetROI]);
                                    }
                                }
                                else if(ctrX!=0&&slice[offsetROIMinusX]!=0)
                                {
                                    // With exactly one labelled neighbour, its label is copied and
                                    // no pair is needed.
                                    slice[offsetROI] = slice[offsetROIMinusX];
                                }
                                else if(ctrY!=0&&slice[offsetROIMinusY]!=0)
                                {
                                    slice[offsetROI] = slice[offsetROIMinusY];
                                }
                                else if(ctrZ!=0&&sliceUpper[offsetROI]!=0)
                                {
                                    slice[offsetROI] = sliceUpper[offsetROI];
                                }
                                else
                                {
                                    // No labelled neighbour, so a new label starts, with one new
                                    // set in the manager.
                                    equivSetManager.incrementSetMap();
                                    componentCtr++;
                                    slice[offsetROI] = componentCtr;
                                }
                            }
                            else
                            {
                                // Voxels on the first x, y or z plane join the edge label 1.
                                slice[offsetROI] = 1;
                            }
                        }
                        else
                        {
                            // An explicit 0 is needed here, since after the swaps this array still
                            // holds labels from two slices back.
                            slice[offsetROI] = 0;
                        }
                    }
                }
                // Appends the finished slice; the int buffer's position advances by xSteps*ySteps.
                storageBuffer.put(slice, 0, slice.length);
                // The finished slice becomes the previous-slice neighbour, and the older array is
                // reused for the next z.
                int[] temp = sliceUpper;
                sliceUpper = slice;
                slice = temp;
            }


            // Sized so that every label from 0 to componentCtr indexes it.
            boolean []contains = new boolean[componentCtr+1];

            // Fills contains from every pair recorded across the whole volume, starting from label
            // 1.
            ROIManager.findConnectedLabels(contains, equivSetManager, 1);
        return contains;
    }
}
