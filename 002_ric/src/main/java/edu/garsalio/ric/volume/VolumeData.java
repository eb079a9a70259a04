package edu.garsalio.ric.volume;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.operations.range.Range;
import edu.garsalio.ric.volume.operations.range.VolumeRangeOp;

/**
 * Wrapper for {@link Volume}, adds additional methods that obey both the coordinate system and
 * voxel scale factors.
 * 
 */
public class VolumeData implements ImageData {

    /**
     * With a manager, the origin and voxel sizes come from the base volume. Indices are then
     * interpreted in the base volume's grid, not this volume's own grid.
     */
    private Coordinate origin;
    private boolean useDataScale;
    private boolean overlay;
    private boolean usingTransform;
    private boolean worldMode;
    private double max;
    private double min;
    /**
     * Set only in initialize. Later changes to the volume's current timepoint are not seen here.
     */
    private int timepoint;
    private double xSize;
    private double ySize;
    private double zSize;
    private final VolumeManager manager;
    private final Volume volume;

    /**
     * Construct a volume data wrapper, use this if model volume is the current volume.
     * 
     * @param manager The volume model manager.
     * 
     */
    public VolumeData(VolumeManager manager) {
        this.manager = manager;
        // The manager's current volume must be a Volume, or this cast throws.
        this.volume = (Volume) manager.getCurrentVolume();
        initialize();
    }

    /**
     * Construct volume data wrapper with an arbitrary volume.
     * 
     * @param manager The volume model manager.
     * 
     * @param volume The volume to create a data wrapper for.
     */
    public VolumeData(VolumeManager manager, Volume volume) {
        this.manager = manager;
        this.volume = volume;
        initialize();
    }

    /**
     * Find the min and max values of the volume, and store the values for later retrieval.
     * 
     * @param timepoint The timepoint used.
     * 
     * @see #getMax()
     * 
     * @see #getMin()
     */
    public void findVolumeRange(int timepoint) {
        // Set the current timepoint to limit the range calculations to just that
        // timepoint.
        ImageBounds ib = volume.getImageBounds();
        // Limits the range calculation to the single given timepoint.
        ib.setRangeT(timepoint, timepoint);

        VolumeRangeOp op = new VolumeRangeOp(manager, volume);
        Range range = op.process(ib);

        // Kept until the next call. Before any call, min and max are both 0.0.
        min = range.getMin();
        max = range.getMax();
    }

    /**
     * Get the last max computed by {@link #findVolumeRange(int)}.
     * 
     */
    public double getMax() {
        return max;
    }

    /**
     * Get the last min computed by {@link #findVolumeRange(int)}.
     * 
     */
    public double getMin() {
        return min;
    }

    public int getTimepoint() {
        return timepoint;
    }

    @Override
    public double getValue(int ctrX, int ctrY, int ctrZ) {
        return getValue(ctrX, ctrY, ctrZ, timepoint);
    }

    @Override
    public double getValue(int ctrX, int ctrY, int ctrZ, int ctrT) {
        if (worldMode) {
            // Compute the world coordinates, which is relative to the origin. (0, 0, 0).

            double worldX = (ctrX - origin.xInt) * xSize;

            // Invert bottom-to-top, to match the definition of world coordinate systems.
            double worldY = (origin.yInt - ctrY) * ySize;

            // Invert back-to-front, to match the definition of world coordinate systems.
            double worldZ = (origin.zInt - ctrZ) * zSize;

            return volume.getVoxelValueAtCoordinate(worldX, worldY, worldZ, ctrT, usingTransform);
        } else {
            if (overlay) {
                // An overlay is sampled in millimetres, scaled by the base volume's voxel size, so
                // that it lines up with the base grid.
                return volume.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, ctrZ * zSize, ctrT, usingTransform, true);
            } else {
                return volume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, usingTransform);
            }
        }
    }

    public void putValue(int ctrX, int ctrY, int ctrZ, int ctrT, double value) {
        volume.putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, value);
    }
    
    public double getValueTemp(int ctrX, int ctrY, int ctrZ) {
        if (worldMode) {
            // Compute the world coordinates, which is relative to the origin. (0, 0, 0).

            double worldX = (ctrX - origin.xInt) * xSize;

            // Invert bottom-to-top, to match the definition of world coordinate systems.
            double worldY = (origin.yInt - ctrY) * ySize;

            // Invert back-to-front, to match the definition of world coordinate systems.
            double worldZ = (origin.zInt - ctrZ) * zSize;

            return volume.getVoxelValueAtCoordinateTemp(worldX, worldY, worldZ, usingTransform, useDataScale);
        } else {
            if (overlay) {
                return volume.getVoxelValueAtMMTemp(ctrX * xSize, ctrY * ySize, ctrZ * zSize, useDataScale, usingTransform);
            } else {
                return volume.getVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, useDataScale);
            }
        }
    }

    public double getValueMMTemp(double ctrX, double ctrY, double ctrZ) {
        if (worldMode) {
            // Compute the world coordinates, which is relative to the origin. (0, 0, 0).

            double worldX = (ctrX / xSize - origin.xInt) * xSize;

            // Invert bottom-to-top, to match the definition of world coordinate systems.
            double worldY = (origin.yInt - ctrY / ySize) * ySize;

            // Invert back-to-front, to match the definition of world coordinate systems.
            double worldZ = (origin.zInt - ctrZ / zSize) * zSize;

            return volume.getVoxelValueAtCoordinateTemp(worldX, worldY, worldZ, usingTransform, useDataScale);
        } else {
            return volume.getVoxelValueAtMMTemp(ctrX, ctrY, ctrZ, useDataScale, usingTransform);
        }
    }

    public double getValueMM(double ctrX, double ctrY, double ctrZ) {
        return getValueMM(ctrX, ctrY, ctrZ, timepoint);
    }

    public double getValueMM(double ctrX, double ctrY, double ctrZ, int ctrT) {
        if (worldMode) {
            // Compute the world coordinates, which is relative to the origin. (0, 0, 0).

            double worldX = (ctrX / xSize - origin.xInt) * xSize;

            // Invert bottom-to-top, to match the definition of world coordinate systems.
            double worldY = (origin.yInt - ctrY / ySize) * ySize;

            // Invert back-to-front, to match the definition of world coordinate systems.
            double worldZ = (origin.zInt - ctrZ / zSize) * zSize;

            return volume.getVoxelValueAtCoordinate(worldX, worldY, worldZ, ctrT, usingTransform);
        } else {
            return volume.getVoxelValueAtMM(ctrX, ctrY, ctrZ, ctrT, usingTransform, true);
        }
    }

    public void convertIndexToWorldCoordinate(Coordinate coor) {
        coor.setValues((coor.xDbl - origin.xInt) * xSize, (origin.yInt - coor.yDbl) * ySize, (origin.zInt - coor.zDbl)
                * zSize);
    }

    public void convertMMToWorldCoordinate(Coordinate coor) {
        // Compute the world coordinates, which is relative to the origin. (0, 0, 0).

        coor.setValues((coor.xDbl / xSize - origin.xInt) * xSize, (origin.yInt - coor.yDbl / ySize) * ySize,
                (origin.zInt - coor.zDbl / zSize) * zSize);
    }

    public void convertWorldToIndexCoordinate(Coordinate coor) {
        // Note that assumption was made that voxel size will be positive numbers. World coordinates
        // increase as it goes to the right, up, and front, while index coordinates increase as it
        // goes to the right, down, and back. Therefore, world and index coordinates need to be
        // directly inverted as well, for the coordinate to be valid. The solution below is to use
        // negative voxel size values to do the inversion.

        coor.setValues(Math.round(coor.xDbl / xSize + origin.xInt), Math.round(coor.yDbl / -ySize + origin.yInt),
                Math.round(coor.zDbl / -zSize + origin.zInt));
    }

    public long getNativeIntegerValue(int ctrX, int ctrY, int ctrZ) {
        return getNativeIntegerValue(ctrX, ctrY, ctrZ, timepoint);
    }

    public long getNativeIntegerValue(int ctrX, int ctrY, int ctrZ, int ctrT) {
        if (worldMode) {
            // Compute the world coordinates, which is relative to the origin. (0, 0, 0).

            double worldX = (ctrX - origin.xInt) * xSize;

            // Invert bottom-to-top, to match the definition of world coordinate systems.
            double worldY = (origin.yInt - ctrY) * ySize;

            // Invert back-to-front, to match the definition of world coordinate systems.
            double worldZ = (origin.zInt - ctrZ) * zSize;

            return volume.getNativeIntegerValueAtCoordinate(worldX, worldY, worldZ, ctrT);
        } else {
            if (overlay) {
                return volume.getNativeIntegerValueAtMM(ctrX * xSize, ctrY * ySize, ctrZ * zSize, ctrT);
            } else {
                return volume.getNativeIntegerValueAtIndex(ctrX, ctrY, ctrZ, ctrT);
            }
        }
    }

    public boolean isWorldMode() {
        return worldMode;
    }

    /**
     * Turns on millimetre-scaled sampling, stored as the overlay flag.
     */
    public void setMMMode(boolean isMMMode) {
        overlay = isMMMode;
    }

    public void setWorldMode(boolean isWorldMode) {
        worldMode = isWorldMode;
    }

    public void setUsingTransform(boolean usingTransform) {
        this.usingTransform = usingTransform;
    }

    public int getOffsetAt(int xLoc, int yLoc, int zLoc, int ctrT) {
        int offset = (int) volume.convertIndexToOffset(xLoc, yLoc, zLoc);
        int volSize = volume.getImageDimensions().getNumVoxelsVolume();

        // Frames are laid end to end, so timepoint t starts at t * voxels per volume. The result
        // is computed in int, and a product beyond Integer.MAX_VALUE wraps.
        return offset + (ctrT * volSize);
    }

    /**
     * Initialize settings from the manager, or from the volume if there is no manager.
     * 
     */
    private void initialize() {
        // Without a manager, the geometry comes from the volume itself, and worldMode,
        // usingTransform and overlay stay false.
        if (manager != null) {
            worldMode = manager.isWorldMode();
            origin = manager.getBaseVolume().getOrigin();

            xSize = manager.getBaseVolume().getVoxelDimensions().getXSize();
            ySize = manager.getBaseVolume().getVoxelDimensions().getYSize();
            zSize = manager.getBaseVolume().getVoxelDimensions().getZSize();

            timepoint = volume.getCurrentTimepoint();
            usingTransform = manager.isVolumeUsingTransform(volume);
            overlay = manager.isVolumeOverlay(volume);
        } else {
            origin = volume.getOrigin();

            xSize = volume.getVoxelDimensions().getXSize();
            ySize = volume.getVoxelDimensions().getYSize();
            zSize = volume.getVoxelDimensions().getZSize();

            timepoint = volume.getCurrentTimepoint();
        }
        
        // Data scaling is on by default for the Temp getters until setUseDataScaleTemp changes it.
        useDataScale = true;
    }

    public boolean isUseDataScaleTemp() {
        return useDataScale;
    }

    public void setUseDataScaleTemp(boolean useDataScale) {
        this.useDataScale = useDataScale;
    }
    
    /**
     * Requires a manager. Only the origin is refreshed; the voxel sizes keep their earlier values.
     */
    public void updateOrigin() {
        this.origin = manager.getBaseVolume().getOrigin();
    }
}
