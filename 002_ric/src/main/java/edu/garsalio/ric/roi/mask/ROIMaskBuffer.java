package edu.garsalio.ric.roi.mask;

/**
 * Read access to the ROI mask of a volume, as scripts and plugins see it (m_ROIMask). Each voxel
 * holds a bitmask in which bit n set means the voxel belongs to ROI color n, so a value of 0x5
 * marks colors 0 and 2. Offsets count voxels in the order x fastest, then y, then z.
 */
public interface ROIMaskBuffer {

   /**
    * Returns the mask of one voxel at one series point.
    *
    * @param offset the voxel offset, x + xDim * (y + yDim * z)
    * @param index the series point
    * @return the voxel's bitmask
    */
   public long get(int offset, int index);

   /**
    * Returns the mask of one voxel at the current series point.
    *
    * @param offset the voxel offset, x + xDim * (y + yDim * z)
    * @return the voxel's bitmask
    */
   public long getCurrent(int offset);

   /**
    * Returns how many ROI colors the mask can hold, which is the number of usable bits per voxel.
    *
    * @return the number of ROI colors
    */
   public int getMaximumColors();

   /**
    * Returns the number of series points the mask covers; 1 for a 3D mask.
    *
    * @return the number of series points
    */
   public int getSeriesLength();
}
