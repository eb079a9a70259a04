package edu.garsalio.ric.roi.points;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.roi.Point;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.points.display.POIShape;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import edu.garsalio.ric.volume.operations.stats.PointStatROIOp;

import java.awt.Color;
import java.awt.Graphics2D;

import org.apache.commons.lang3.StringUtils;

/**
 * A point of interest that can be drawn in the window.
 *
 */
public class POI implements Point, ROI {

	private Color specialColor;
	private Graphics2D g2d;
	
	private POI nextPOIAxial, nextPOICoronal, nextPOISagittal;
	private PointUser user;
	private PointListener listener;
	private String name;
	
	private boolean isHighlighted;
	private boolean isImmutable; 
	private boolean isSelected;
	private boolean isSpecial;
	

	private VolumeData volData;
	
	private final POIShape axialShape, coronalShape, sagittalShape;
	
	public int axialSlice, color, coronalSlice, sagittalSlice, xLoc, yLoc, zLoc;

	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter();

	/*
	 * Origin is upper-left, x axis increases to the right, y axis increases downward
	 * Think of a coronal slice: for the sagittal slice, the location is the x value.
	 * For the coronal slice, it is the y value. For the axial slice, it is the z
	 * value.
	 * 
	 */

	public POI(int locX, int locY, int locZ, int aColor) {
		this(locX, locY, locZ, aColor, false);
	}

	/**
	 * Creates a new {@link POI POI}.
	 * 
	 * @param immutable whether the point is immutable.
	 */
	public POI(int locX, int locY, int locZ, int aColor, boolean immutable) {
		// The slice fields start equal to the location; reconcileSlices resets them to it later.
		sagittalSlice = xLoc = locX;
		coronalSlice = yLoc = locY;
		axialSlice = zLoc = locZ;
		
		// Each shape holds the two coordinates visible in its plane: axial (x, y), coronal (x, z),
		// sagittal (y, z). updatePOI keeps them in sync.
		axialShape = new POIShape(xLoc, yLoc, this);
		coronalShape = new POIShape(xLoc, zLoc, this);
		sagittalShape = new POIShape(yLoc, zLoc, this);

		color = aColor;
		isImmutable = immutable;
	}

	public void clearNext() {
		nextPOISagittal = nextPOICoronal = nextPOIAxial = null;
	}

	/**
	 * Creates a copy of this {@code POI} positioned at the same location.
	 * The copy is neither highlighted nor selected and shares this point's user and listener.
	 *
	 * @return A new copy of this point
	 */
	public POI copy() {
		// The four-argument constructor makes the copy mutable, and name is not carried over, so
		// the copy uses the default label.
		POI poi = new POI(xLoc, yLoc, zLoc, color);
		poi.isSpecial = this.isSpecial;
		poi.isHighlighted = false;
		poi.isSelected = false;
		poi.specialColor = specialColor;
		// This also builds volData from the user, which the default label needs in world mode.
		poi.setListenerAndUser(user, listener);
		return poi;
	}

	/**
	 * Similar to {@link #copy()} only that the returned {@code POI} has a set
	 * of new coordinates.
	 */
	public POI copyAndPlace(final int locX, final int locY, final int locZ){
		POI poi = new POI(locX, locY, locZ, color);
		poi.isSpecial = this.isSpecial;
		poi.isHighlighted = false;
		poi.isSelected = false;
		poi.specialColor = specialColor;
		poi.setListenerAndUser(user, listener);
		return poi;
	}
	
	public POIShape getAxialShape() {
		return axialShape;
	}

	@Override
	public int getColor() {
		return color;
	}

	public POIShape getCoronalShape() {
		return coronalShape;
	}

	public String getDefaultLabel() {
			Coordinate coor = new Coordinate();
			// Requires setListenerAndUser to have been called; user and volData are null until
			// then.
			boolean isWorldMode = user.isWorldMode();
			coor.setValues(xLoc, yLoc, zLoc);
			// In world mode the label shows world coordinates, otherwise voxel indices.
			if (isWorldMode) {
				volData.convertIndexToWorldCoordinate(coor);
			}
			return "Point (" + FORMATTER.format(coor.xDbl) + ", "
					+ FORMATTER.format(coor.yDbl) + ", "
					+ FORMATTER.format(coor.zDbl) + ")";
	}

	public Graphics2D getGraphics() {
		return g2d;
	}

	@Override
	public String getLabel(boolean canUseDefault) {
		// A blank or whitespace-only name counts as no name.
		if(StringUtils.isNotBlank(name)){
			return name;
		}

		if(canUseDefault){
			return getDefaultLabel();
		}

		return "";
	}

	public String getName() {
		return name;
	}

	// slice directions: 0 axial, 1 coronal, 2 sagittal
	public POI getNext(final int sliceDirection) {
		// Any direction other than 0, 1 or 2 returns null.
		if (sliceDirection == 1) {
			return getNextCoronal();
		} else if (sliceDirection == 2) {
			return getNextSagittal();
		} else if (sliceDirection == 0) {
			return getNextAxial();
		} else
			return null;
	}

	/**
	 * Returns the next point linked in the axial direction.
	 */
	public POI getNextAxial() {
		return nextPOIAxial;
	}

	public POI getNextCoronal() {
		return nextPOICoronal;
	}

	public POI getNextSagittal() {
		return nextPOISagittal;
	}

	@Override
	public ImageBounds getROIBounds(boolean useSeriesBounds) {
		// A point covers a single voxel, so min equals max on each axis; useSeriesBounds has no
		// effect.
		return new ImageBounds(xLoc, xLoc, yLoc, yLoc, zLoc, zLoc);
	}

	public POIShape getSagittalShape() {
	    return sagittalShape;
	}

	public POIShape getShape(int direction) {
		if (direction == 1) {
			return getCoronalShape();
			
		} else if (direction == 2) {
			return getSagittalShape();
		
		} else if (direction == 0) {		
			return getAxialShape();
		}
		
		else return null;
	}
	
	public Color getSpecialColor() {
		return specialColor;
	}

	@Override
	public AnalysisImpl getStats() {
		return getStats(0);
	}

	@Override
	public AnalysisImpl getStats(int timepointVal) {
		// Needs the user set by setListenerAndUser; the ROI manager supplies the buffer.
		PointStatROIOp op = new PointStatROIOp(user, (Volume) user.getCurrentVolume(), user.getROIManager().getBuffer());
		return (AnalysisImpl)op.process(this, timepointVal);
	}

	public PointUser getUser() {
		return user;
	}

	public int getX() {
		return xLoc;
	}
	
	public int getY() {
		return yLoc;
	}
	
	public int getZ() {
		return zLoc;
	}

	public boolean isHighlighted() {
		return isHighlighted;
	}

	public boolean isImmutable() {
		return isImmutable;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public boolean isSpecial() {
		return isSpecial;
	}

	public void notifyUserOfDeletion() {
		if (listener != null) {
			listener.pointDeleted(this);
		}
	}

	public void reconcileSlices() {
		sagittalSlice = xLoc;
		coronalSlice = yLoc;
		axialSlice = zLoc;
	}

	/*
	 * Origin is upper-left, x axis increases to the right, y axis increases
	 * downward Think of a coronal slice: for the sagittal slice, the location
	 * is the x value. For the coronal slice, it is the y value. For the axial
	 * slice, it is the z value.
	 * 
	 * Mirrors the point across the given line in the slice plane, then updates the shapes.
	 */
	public void reflectPOI(int sliceDirection, boolean verticalLine, int line) {
		if (sliceDirection == 0) {
			if (verticalLine) {
				// Mirrors across the line: x becomes 2*line - x, e.g. line 10 and x 3 give 17.
				xLoc += (line - xLoc) * 2;
			} else {
				yLoc += (line - yLoc) * 2;
			}
		} else if (sliceDirection == 1) {
			if (verticalLine) {
				xLoc += (line - xLoc) * 2;
			} else {
				zLoc += (line - zLoc) * 2;
			}
		} else if (sliceDirection == 2) {
			if (verticalLine) {
				yLoc += (line - yLoc) * 2;
			} else {
				zLoc += (line - zLoc) * 2;
			}
		}

		// Direction 0 with (x, y) and slice z writes back the already-reflected coordinates and
		// refreshes all three shapes, whatever plane was reflected. Slice fields are not updated.
		this.updatePOI(new java.awt.Point(xLoc, yLoc), zLoc,
				0);
	}

	public void setColor(int val) {
		color = val;
	}

	public void setGraphics(Graphics2D ag2d) {
		g2d = ag2d;
	}

	@Override
	public void setHighlighted(boolean bool) {
		isHighlighted = bool;

	}

	/**
	 * Sets immutability of this POI.
	 * 
	 * @param bool
	 *            - true if the point is immutable
	 */
	public void setImmutable(final boolean bool) {
		isImmutable = bool;
	}

	public void setName(String aName) {
		this.name = aName;
		if (listener != null) {
			listener.pointLabelChanged(this);
		}
	}

	/**
	 * Links the next POI in the axial direction.
	 */
	public void setNextAxial(POI aPOI) {
		nextPOIAxial = aPOI;
	}

	public void setNextCoronal(POI aPOI) {
		nextPOICoronal = aPOI;
	}

	public void setNextSagittal(POI aPOI) {
		nextPOISagittal = aPOI;
	}

	public void setSelectedState(boolean bool) {
		setSelectedState(bool, false);
	}

	public void setSpecialColor(Color aColor) {
		this.specialColor = aColor;
	}

	/**
	 * Set the flag that the POI is "special".
	 */
	public void setSpecialState(boolean bool) {
		isSpecial = bool;
	}

	public void setListenerAndUser(PointUser aUser, PointListener aListener) {
		user = aUser;
		listener = aListener;
		volData = new VolumeData(user);
	}

	public void setX(int x) {
		// Changes only the coordinate; shapes and slice fields keep their old values until
		// updatePOI or reconcileSlices.
		xLoc = x;
	}

	public void setY(int y) {
		yLoc = y;
	}

	public void setZ(int z) {
		zLoc = z;
	}

	public void toggleSelectedState() {
		// Flips the flag even for special points, unlike setSelectedState.
		isSelected = !isSelected;
	}

	@Override
	public String toString() {
		return this.getLabel(true);
	}

	/*
	 * Origin is upper-left, x axis increases to the right, y axis increases downward
	 * Think of a coronal slice: for the sagittal slice, the location is the x value.
	 * For the coronal slice, it is the y value. For the axial slice, it is the z
	 * value.
	 * 
	 */
	public void updatePOI(java.awt.Point aPoint, int currentSlice, int sliceDirection) {
		// currentSlice is the coordinate normal to the plane: z for axial, y for coronal, x for
		// sagittal. An unknown direction changes nothing, and the slice fields are never touched
		// here.
		if (sliceDirection == 0) {

			axialShape.xLoc = coronalShape.xLoc = xLoc = (int) aPoint.getX();
			axialShape.yLoc = sagittalShape.xLoc = yLoc = (int) aPoint.getY();

			coronalShape.yLoc = sagittalShape.yLoc = zLoc = currentSlice;

		} else if (sliceDirection == 1) {

			axialShape.xLoc = coronalShape.xLoc = xLoc = (int) aPoint.getX();
			axialShape.yLoc = sagittalShape.xLoc = yLoc = currentSlice;
			coronalShape.yLoc = sagittalShape.yLoc = zLoc = (int) aPoint.getY();

		} else if (sliceDirection == 2) {

			axialShape.xLoc = coronalShape.xLoc = xLoc = currentSlice;
			axialShape.yLoc = sagittalShape.xLoc = yLoc = (int) aPoint.getX();
			coronalShape.yLoc = sagittalShape.yLoc = zLoc = (int) aPoint.getY();

		}
	}

	/**
	 * Special POIs cannot be deselected unless forced.
	 * @param bool
	 * @param forceSpecial Set to {@code true} if the POI is to be deselected regardless of whether is it {@link POI#isSpecial() special}.
	 */
	private void setSelectedState(boolean bool, boolean forceSpecial) {

		// Selecting always succeeds; deselecting a special point is ignored unless forced. The
		// public overload never forces, so special points stay selected through it.
		if (bool || !isSpecial || forceSpecial) {

			isSelected = bool;

		}

	}

}
