package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * The Point Of Interest class that stores the location and other information
 * regarding each individual point.
 * 
 */
public class POI implements ROI {
    /**
     * Location in voxel indices: x is the sagittal slice, y the coronal slice and z the axial
     * slice. The three shapes below hold copies of these values and must be kept in step with
     * them.
     */
    protected int xLoc;
    protected int yLoc;
    protected int zLoc;
    /**
     * Slice numbers start equal to the location but only reconcileSlices refreshes them, so they
     * can lag behind after a move or reflection.
     */
    protected int axialSlice;
    protected int coronalSlice;
    protected int sagittalSlice;
    protected int color;

    protected POIShape axialShape;
    protected POIShape coronalShape;
    protected POIShape sagittalShape;

    /**
     * Links for a separate chain of points per orientation, read through getNext.
     */
    protected POI nextPOIAxial;
    protected POI nextPOICoronal;
    protected POI nextPOISagittal;

    protected boolean isSelected;
    protected boolean isHighlighted;
    protected boolean isSpecial; // this is a special point
	protected boolean isImmutable; // this point is not movable by user
    protected Graphics2D g2d;

    protected Color specialColor; // null if this is normal point

    protected POIUser user;

    /**
     * Every getStats call on this point reuses this scratch coordinate, so concurrent calls would
     * overwrite each other's values.
     */
    private Coordinate tempCoor = new Coordinate();
    private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();

    public POI(int sagittalSlice, int coronalSlice, int axialSlice, int color) {
        this(sagittalSlice, coronalSlice, axialSlice, color, false);
    }

    /**
     * Constructs a new point
     * 
     * @param sagittalSlice
     *            the slice number in sagittal orientation
     * @param coronalSlice
     *            the slice number in coronal orientation
     * @param axialSlice
     *            the slice number in axial orientation
     * @param color
     *            the color of this point
     * @param isImmutable
     *            this point is not movable by user
     */
    public POI(int sagittalSlice, int coronalSlice, int axialSlice, int color,
            boolean isImmutable) {
        this.sagittalSlice = sagittalSlice;
        xLoc = sagittalSlice;

        this.coronalSlice = coronalSlice;
        yLoc = coronalSlice;

        this.axialSlice = axialSlice;
        zLoc = axialSlice;

        // Each shape holds the two in-plane coordinates of its view: axial (x, y), coronal (x, z),
        // sagittal (y, z).
        axialShape = new POIShape(xLoc, yLoc, this);
        coronalShape = new POIShape(xLoc, zLoc, this);
        sagittalShape = new POIShape(yLoc, zLoc, this);

        this.color = color;
        this.isImmutable = isImmutable;
    }

    public Object clone() {
        // Built with the four-argument constructor, so the copy starts mutable and its slice
        // numbers equal the current location. Next links and graphics are left unset.
        POI poi = new POI(xLoc, yLoc, zLoc, color);
        poi.isSpecial = isSpecial;
        poi.isHighlighted = false;
        poi.isSelected = false;
        poi.specialColor = specialColor;
        poi.user = user;
        return poi;
    }

    /**
     * Return a copy of this point with new location values. This copy keeps
     * the special state, special color and user; it is neither selected nor
     * highlighted. The graphics and next POI information is not copied.
     * 
     * @param x
     * @param y
     * @param z
     */
    public POI copyAndPlace(int x, int y, int z) {
        // As in clone, the four-argument constructor is used, so the copy starts mutable.
        POI poi = new POI(x, y, z, color);
        poi.isSpecial = isSpecial;
        poi.isHighlighted = false;
        poi.isSelected = false;
        poi.specialColor = specialColor;
        poi.user = user;
        return poi;
    }

    public void setUser(POIUser user) {
        this.user = user;
    }

    /**
     * Constructs a label of this point according to whether the world mode is on
     * 
     * @see edu.garsalio.ric.roi.ROI#getLabel()
     */
    public String getLabel() {
        // Requires a user. In world mode the indices are converted in place before formatting;
        // otherwise the raw indices are shown.
        Coordinate coordinate = new Coordinate();

        boolean worldMode = user.isWorldMode();

        coordinate.setValues(xLoc, yLoc, zLoc);

        if (worldMode) {
            user.convertIndexToWorldCoordinate(coordinate);
        }

        return "Point ("
                + formatter.format(coordinate.xDbl) + ", "
                + formatter.format(coordinate.yDbl) + ", "
                + formatter.format(coordinate.zDbl) + ")";
    }

    /**
	 * @see edu.garsalio.ric.roi.ROI#getROIBounds()
     */
    public ImageBounds getROIBounds() {
        // A point bounds itself, so each minimum equals its maximum.
        return new ImageBounds(xLoc, xLoc, yLoc, yLoc, zLoc, zLoc);
    }

    /**
     * @see edu.garsalio.ric.roi.ROI#getStats()
     */
    public StatsHolder getStats() {
        return getStats(0);
    }

    /**
	 * @see edu.garsalio.ric.roi.ROI#getStats(int)
     */
    public StatsHolder getStats(int frame) {
        double voxelValueAtCoordinate = 0;

        // according to mode
        boolean worldMode = user.isWorldMode();
        boolean currentIndexTransformMode = user.isCurrentIndexTransformMode();
        boolean currentWorldTransformMode = user.isCurrentWorldTransformMode();

        // Requires a user. Values are sampled from the current volume, but voxel sizes come from
        // the base volume.
        Volume currentVolume = user.getCurrentVolume();

        // grab size
        VoxelDimensions voxelDimensions = user.getBaseVolume()
                .getVoxelDimensions();
        double xSize = voxelDimensions.getXSize();
        double ySize = voxelDimensions.getYSize();
        double zSize = voxelDimensions.getZSize();

        // get voxel value at this point
        if (worldMode) {
            // World mode converts the indices in place in tempCoor and samples at that world
            // position. The boolean passed along follows the current world transform mode.
            tempCoor.setValues(xLoc, yLoc, zLoc);

            user.convertIndexToWorldCoordinate(tempCoor);

            if (currentWorldTransformMode) {
                voxelValueAtCoordinate = currentVolume
                        .getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl,
                                tempCoor.zDbl, frame, true);
            }
            else {
                voxelValueAtCoordinate = currentVolume
                        .getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl,
                                tempCoor.zDbl, frame, false);
            }
        }
        else {
            if (currentIndexTransformMode) {
                // Index mode scales indices to millimetres by the base voxel size. For example,
                // index 10 with 0.5 mm voxels becomes 5.0 mm.
                voxelValueAtCoordinate = currentVolume.getVoxelValueAtMM(xLoc
                        * xSize, yLoc * ySize, zLoc * zSize, frame, true, true);
            }
            else {
                voxelValueAtCoordinate = currentVolume.getVoxelValueAtMM(xLoc
                        * xSize, yLoc * ySize, zLoc * zSize, frame, false, true);
            }
        }

        // A single voxel, so the same value fills each of the first four positions.
        return new StatsHolder(voxelValueAtCoordinate, voxelValueAtCoordinate,
                voxelValueAtCoordinate, voxelValueAtCoordinate, 0, 1);
    }

    public void clearNext() {
        nextPOISagittal = null;
        nextPOICoronal = null;
        nextPOIAxial = null;
    }

    /**
     * Update the location of each shape of this point
     * 
     * @param point
     * @param fixed
     * @param currentOrientation
     */
    public void updatePOI(Point point, int fixed, int currentOrientation) {
        // Orientation 0 is axial, 1 coronal and 2 sagittal. The dragged point supplies the two
        // in-plane axes and fixed supplies the third; any other value changes nothing. Chained
        // assignment keeps each shape equal to the location it shows.
        if (currentOrientation == 0) {
            axialShape.xLoc = coronalShape.xLoc = xLoc = point.x;
            axialShape.yLoc = sagittalShape.xLoc = yLoc = point.y;
            coronalShape.yLoc = sagittalShape.yLoc = zLoc = fixed;
        }
        else if (currentOrientation == 1) {
            axialShape.xLoc = coronalShape.xLoc = xLoc = point.x;
            axialShape.yLoc = sagittalShape.xLoc = yLoc = fixed;
            coronalShape.yLoc = sagittalShape.yLoc = zLoc = point.y;
        }
        else if (currentOrientation == 2) {
            axialShape.xLoc = coronalShape.xLoc = xLoc = fixed;
            axialShape.yLoc = sagittalShape.xLoc = yLoc = point.x;
            coronalShape.yLoc = sagittalShape.yLoc = zLoc = point.y;
        }
    }

    /**
     * Reflect the point horizontally or vertically within the given orientation
     * 
     * @param oldOrientation
     * @param reflectSagittally
     *            true->horizontally left/right
     * @param dimension
     *            the coordinate the point is reflected about
     */
    public void reflectPOI(int oldOrientation, boolean reflectSagittally,
            int dimension) {
        // Reflection about dimension maps loc to 2 * dimension - loc. For example, 3 about 10
        // becomes 17. No range check is made.
        if (oldOrientation == 0) {
            if (reflectSagittally) {
                xLoc = xLoc + (((dimension - xLoc)) * 2);
            }
            else {
                yLoc = yLoc + (((dimension - yLoc)) * 2);
            }
        }
        else if (oldOrientation == 1) {
            if (reflectSagittally) {
                xLoc = xLoc + (((dimension - xLoc)) * 2);
            }
            else {
                zLoc = zLoc + (((dimension - zLoc)) * 2);
            }
        }
        else if (oldOrientation == 2) {
            if (reflectSagittally) {
                yLoc = yLoc + (((dimension - yLoc)) * 2);
            }
            else {
                zLoc = zLoc + (((dimension - zLoc)) * 2);
            }
        }

        // Orientation 0 writes every axis, so this pushes all three locations into the shapes. It
        // runs even when oldOrientation matches no branch.
        updatePOI(new Point(xLoc, yLoc), zLoc, 0);
    }

    /**
     * Update the slice location values in sagittal/coronal/axial orientation
     * with the current point location values of sagittal/coronal/axial slices.
     */
    public void reconcileSlices() {
        sagittalSlice = xLoc;
        coronalSlice = yLoc;
        axialSlice = zLoc;
    }

    public Color getSpecialColor() {
        return specialColor;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    protected void setNextAxial(POI nextAxial) {
        nextPOIAxial = nextAxial;
    }

    protected void setNextCoronal(POI nextCoronal) {
        nextPOICoronal = nextCoronal;
    }

    protected void setNextSagittal(POI nextSagittal) {
        nextPOISagittal = nextSagittal;
    }

    public void setGraphics(Graphics2D g2d) {
        this.g2d = g2d;
    }

    public POIShape getAxialShape() {
        return axialShape;
    }

    public POIShape getCoronalShape() {
        return coronalShape;
    }

    public POIShape getSagittalShape() {
        return sagittalShape;
    }

    public POI getNextAxial() {
        return nextPOIAxial;
    }

    public POI getNextCoronal() {
        return nextPOICoronal;
    }

    public POI getNextSagittal() {
        return nextPOISagittal;
    }

    /**
     * Get the next POI based on specified orientation
     * 
     * @param orientation
     */
    public POI getNext(int orientation) {
        // Returns null for any orientation other than 0, 1 or 2, as well as when no link is set.
        if (orientation == 0) {
            return getNextAxial();
        }
        else if (orientation == 1) {
            return getNextCoronal();
        }
        else if (orientation == 2) {
            return getNextSagittal();
        }
        else {
            return null;
        }
    }

    /**
     * Toggle the selected state of this point
     */
    public void toggleSelectedState() {
        // Flips the state directly, so unlike setSelectedState it can deselect a special point.
        isSelected = !isSelected;
    }

    /**
     * Set the selected state of this point<br>
     * (special points cannot be deselected. please use
     * {@link #setSelectedState(boolean, boolean)} if this point has to be
     * deselected)
     * 
     * @param state
     */
    public void setSelectedState(boolean state) {
        setSelectedState(state, false);
    }

    /**
     * Set the selected state of this point
     * 
     * @param state
     * @param allowSpecialDeselect
     *            If it is true, the special point can be deselected. Otherwise
     *            the special point cannot be deselected.
     */
    public void setSelectedState(boolean state, boolean allowSpecialDeselect) {
        // Selecting always applies. Deselecting a special point is ignored unless
        // allowSpecialDeselect is true.
        if (state || !isSpecial || allowSpecialDeselect) {
            isSelected = state;
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Set the color of special point
     * 
     * @param specialColor
     */
    public void setSpecialColor(Color specialColor) {
        this.specialColor = specialColor;
    }

    /**
     * Set the special state of this point
     * 
     * @param state
     */
    public void setSpecialState(boolean state) {
        isSpecial = state;
    }

    /**
     * Is this point a special point
     */
    public boolean isSpecial() {
        return isSpecial;
    }

    /**
     * Set the highlighted state of this point
     * 
     * @param state
     */
    public void setHighlighted(boolean state) {
        isHighlighted = state;
    }

    /**
     * Is this point highlighted
     */
    public boolean isHighlighted() {
        return isHighlighted;
    }

    /**
     * Set the immutable state of this point
     * 
     * @param state
     */
    public void setImmutable(boolean state) {
        isImmutable = state;
    }

    /**
     * Is this point immutable
     */
    public boolean isImmutable() {
        return isImmutable;
    }

    /**
     * Get the x location of this point
     */
    public int getX() {
        return xLoc;
    }

    /**
     * Get the y location of this point
     */
    public int getY() {
        return yLoc;
    }

    /**
     * Get the z location of this point
     */
    public int getZ() {
        return zLoc;
    }

    public String toString() {
        return "(" + xLoc + ", " + yLoc + ", " + zLoc + ")";
    }

    public void notifyUserOfDeletion() {
        // Does nothing when no user is set, whereas getLabel, getStats and the shapes' path
        // iterators require one.
        if (user != null) {
            user.pointDeleted(this);
        }
    }
}
