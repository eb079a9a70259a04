package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 ** A single point of interest. The POI maintains information about its location in the three slice directions
 ** (axial, coronal, sagittal) and information about the shape used to display the point in all three directions, etc.
 **
 **
 ** The POI (point of interest) class contains information for a single POI. This consists of the position of
 ** the POI within the associated volume, the color of the POI, and the POIShapes in all three primary slice
 ** directions. POIs are maintained in a singly-linked list; thus each POI contains a pointer to the next POI
 ** in the same slice in all three slice directions.
 **/

public class POI implements edu.garsalio.ric.roi.Point
	{
	/**
	 ** Indices of this POI within the volume.
	 **/

	protected int xLoc, yLoc, zLoc;
	/**
	 ** Slice corresponding to each direction. For the axial direction,
	 ** this is defined as the Z position; in the coronal direction it
	 ** is defined as the Y position; in the sagittal direction it is
	 ** defined as the X position.
	 **/

	protected int axialSlice, coronalSlice, sagittalSlice;
	/**
	 ** Color of this point.
	 **/

	protected int color;
	/**
	 ** Shape associated with this POI in the three primary slice directions.
	 **/

	protected POIShape axialShape, coronalShape, sagittalShape;
	/**
	 ** Pointers to the next POI in the three primary slice directions.
	 **/

	protected POI nextPOIAxial, nextPOICoronal, nextPOISagittal;
	/**
	 ** Flags used to determine methods of displaying the POI.
	 **/

	protected boolean isSelected, isHighlighted, isSpecial, isImmutable;

	protected Graphics2D g2d;
	/**
	 ** Special color for this POI. If this is not null, it will be used
	 ** to render this POI.
	 **/

	protected Color specialColor;
	/**
	 ** Pointer to the POIUser using this POI.
	 **/

	protected POIUser user;

	/**
	 ** Temporary coordinate used to convert from image space to world space.
	 **/

	private Coordinate tempCoor = new Coordinate();
	private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();

	/**
	 ** Constructor for the POI class. This constructor is used to create a new POI in the
	 ** location passed in.
	 **
	 ** @param locX (int) index of the X location of the new POI within the volume.
	 ** @param locY (int) index of the Y location of the new POI within the volume.
	 ** @param locZ (int) index of the Z location of the new POI within the volume.
	 ** @param aColor (int) value identifying the color of this POI.
	 **/

	public POI(int locX, int locY, int locZ, int aColor)
		{
		this(locX, locY, locZ, aColor, false);
		}

	/**
	 * Shapes take the two in-plane coordinates of each view: axial (x, y), coronal (x, z),
	 * sagittal (y, z). Each slice index starts equal to the coordinate on that view's normal axis.
	 */
	public POI(int locX, int locY, int locZ, int aColor, boolean immutable)
		{
		sagittalSlice = xLoc = locX;
		coronalSlice = yLoc = locY;
		axialSlice = zLoc = locZ;
		
		axialShape = new POIShape(xLoc, yLoc, this);
		coronalShape = new POIShape(xLoc, zLoc, this);
		sagittalShape = new POIShape(yLoc, zLoc, this);
		
		color = aColor;

		isImmutable = immutable;
		}

	/**
	 * The copy keeps position, color, special state, special color and user. Selection and
	 * highlight are cleared, immutability is reset to false by the four-argument constructor, and
	 * next links stay null.
	 */
	public Object clone()
		{
		POI poi = new POI(xLoc, yLoc, zLoc, color);

		poi.isSpecial = isSpecial;
		poi.isHighlighted = false;
		poi.isSelected = false;
		poi.specialColor = specialColor;
		poi.user = user;

		return poi;
		}

	/**
	 * Same rules as clone, but the copy is built at the given indices instead of this POI's
	 * location.
	 */
	public POI copyAndPlace(int locX, int locY, int locZ)
		{
		POI poi = new POI(locX, locY, locZ, color);

		poi.isSpecial = isSpecial;
		poi.isHighlighted = false;
		poi.isSelected = false;
		poi.specialColor = specialColor;
		poi.user = user;

		return poi;	
		}

	public void setUser(POIUser aUser)
		{
		user = aUser;
		}

	/**
	 * The user must be set before calling. In world mode the indices are converted to world
	 * coordinates before formatting.
	 */
	public String getLabel()
		{
		Coordinate aCoor = new Coordinate();
		boolean isWorldMode = user.isWorldMode();
	
		aCoor.setValues(xLoc, yLoc, zLoc);
		
		if(isWorldMode) user.convertIndexToWorldCoordinate(aCoor);

		return "Point (" + 
		    formatter.format(aCoor.xDbl) + ", " + 
		    formatter.format(aCoor.yDbl) + ", " + 
		    formatter.format(aCoor.zDbl) + ")";
		}

	public String getLabel(boolean isVerbose)
		{
		return getLabel();
		}

	/**
	 ** Returns a new ImageBounds for this POI.
	 **
	 ** @return the ImageBounds for this POI.
	 **/

	public ImageBounds getROIBounds()
		{
		return new ImageBounds(xLoc, xLoc, yLoc, yLoc, zLoc, zLoc);
		}

	public ImageBounds getROIBounds(boolean is3D)
		{
		return getROIBounds();
		}

	public Analysis getStats()
		{
		return getStats(0);
		}

	/**
	 * Reads the single voxel value under this POI, in world or index space as the user's mode
	 * dictates.
	 */
	public Analysis getStats(int timepoint)
		{
		double mean = 0;
		boolean isWorldMode = user.isWorldMode();
		boolean isIndexTransformMode = user.isCurrentIndexTransformMode();
		boolean isWorldTransformMode = user.isCurrentWorldTransformMode();
		Volume volume = user.getCurrentVolume();
		VoxelDimensions vd = user.getBaseVolume().getVoxelDimensions();

		// Voxel sizes come from the base volume even when sampling the current volume. Index 10
		// with a size of 0.5 gives 5.0 mm.
		double xSize = vd.getXSize();
		double ySize = vd.getYSize();
		double zSize = vd.getZSize();

		int maxTimepoints = volume.getNumTimepoints();

		// Clamps out-of-range timepoints. With 3 timepoints, 5 becomes 2 and -1 becomes 0.
		if(timepoint >= maxTimepoints) timepoint = maxTimepoints-1;
		else if(timepoint < 0) timepoint = 0;

		if(isWorldMode)
			{
			// Reuses tempCoor, so each call overwrites the previous conversion.
			tempCoor.setValues(xLoc, yLoc, zLoc);
			user.convertIndexToWorldCoordinate(tempCoor);

			if(isWorldTransformMode) mean = volume.getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, timepoint, true);
			else mean = volume.getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, timepoint, false);
			}
		else
			{
			if(isIndexTransformMode)
				{
				mean = volume.getVoxelValueAtMM(xLoc*xSize, yLoc*ySize, zLoc*zSize, timepoint, true, true);
				}
			else
				{
				mean = volume.getVoxelValueAtMM(xLoc*xSize, yLoc*ySize, zLoc*zSize, timepoint, false, true);
				}
			}

		// One voxel has no spread, so the same value fills the four leading statistics.
		return new AnalysisImpl(mean, mean, mean, mean, 0, 1);
		}

	/**
	 ** Nullifies the pointers to the next POI in all three slice directions.
	 **/

	public void clearNext()
		{
		nextPOISagittal = null;
		nextPOICoronal = null;
		nextPOIAxial = null;
		}

	/**
	 ** Method used to update the POI location from the user interface.
	 **
	 ** @param aPoint (java.awt.Point) Point object representing the new location of the
	 ** POI in slice space.
	 ** @param currentSlice (int) index of the slice which is currently displayed.
	 ** @param sliceDirection (int) index of the currently displayed slice direction.
	 **/

	public void updatePOI(Point aPoint, int currentSlice, int sliceDirection)
		{
		// Direction 0 (axial) maps the point to (x, y) with slice as z. Direction 1 (coronal) maps
		// it to (x, z) with slice as y. Direction 2 (sagittal) maps it to (y, z) with slice as x.
		// Every shape sharing a changed coordinate is updated in the same statement so the three
		// views agree. Other directions change nothing. Slice fields stay untouched until
		// reconcileSlices.
		if(sliceDirection == 0)
			{
			axialShape.xLoc = coronalShape.xLoc = xLoc = aPoint.x;
			axialShape.yLoc = sagittalShape.xLoc = yLoc = aPoint.y;
			coronalShape.yLoc = sagittalShape.yLoc = zLoc = currentSlice;
			}
		else if(sliceDirection == 1)
			{
			axialShape.xLoc = coronalShape.xLoc = xLoc = aPoint.x;
			sagittalShape.xLoc = axialShape.yLoc = yLoc = currentSlice;
			coronalShape.yLoc = sagittalShape.yLoc = zLoc = aPoint.y;
			}
		else if(sliceDirection == 2)
			{
			coronalShape.xLoc = axialShape.xLoc = xLoc = currentSlice;
			sagittalShape.xLoc = axialShape.yLoc = yLoc = aPoint.x;
			sagittalShape.yLoc = coronalShape.yLoc = zLoc = aPoint.y;
			}
		}

	/**
	 * Mirrors one coordinate across the line: new = 2*line - old, so x = 3 with line 5 becomes 7.
	 * The axis chosen follows the same direction mapping as updatePOI.
	 */
	public void reflectPOI(int sliceDirection, boolean verticalLine, int line)
		{
		if(sliceDirection == 0)
			{
			if(verticalLine)
				{
				xLoc = xLoc + (line - xLoc)*2;
				}
			else
				{
				yLoc = yLoc + (line - yLoc)*2;
				}
			}
		else if(sliceDirection == 1)
			{
			if(verticalLine)
				{
				xLoc = xLoc + (line - xLoc)*2;
				}
			else
				{
				zLoc = zLoc + (line - zLoc)*2;
				}
			}
		else if(sliceDirection == 2)
			{
			if(verticalLine)
				{
				yLoc = yLoc + (line - yLoc)*2;
				}
			else
				{
				zLoc = zLoc + (line - zLoc)*2;
				}
			}

		// Direction 0 passes all three coordinates, which pushes the reflected value into every
		// shape.
		updatePOI(new Point(xLoc, yLoc), zLoc, 0);
		}

	/**
	 ** This method reconciles the slices for this POI with its current location.
	 **/

	public void reconcileSlices()
		{
		// Call after a move so slice-based lists match the new location.
		sagittalSlice = xLoc;
		coronalSlice = yLoc;
		axialSlice = zLoc;
		}

	/**
	 ** Method used to obtain the Java.awt.Color currently associated with this
	 ** POI. A POI need not have a special color! this method will return null if
	 ** no special color is used.
	 ** 
	 ** @return the Color associated with this POI.
	 **/

	public Color getSpecialColor()
		{
		return specialColor;
		}

	/**
	 ** Method used to obtain the color of this POI. The color is returned as an index.
	 ** 
	 ** @return the integer value corresponding to the color of this POI.
	 **/

	public int getColor()
		{
		return color;
		}

	public void setColor(int val)
		{
		color = val;
		}

	/**
	 ** Sets the next POI in the axial direction.
	 **/

	protected void setNextAxial(POI aPOI)
		{
		nextPOIAxial = aPOI;
		}

	/**
	 ** Sets the next POI in the coronal direction.
	 **/

	protected void setNextCoronal(POI aPOI)
		{
		nextPOICoronal = aPOI;
		}

	/**
	 ** Sets the next POI in the sagittal direction.
	 **/

	protected void setNextSagittal(POI aPOI)
		{
		nextPOISagittal = aPOI;
		}

	public void setGraphics(Graphics2D ag2d)
		{
		g2d = ag2d;
		}

	/**
	 ** Method used to obtain the axial POIShape associated with this POI.
	 **
	 ** @return (POIShape) the POIShape associated with this POI.
	 **/

	public POIShape getAxialShape()
		{
		return axialShape;
		}

	/**
	 ** Method used to obtain the coronal POIShape associated with this POI.
	 **
	 ** @return (POIShape) the POIShape associated with this POI.
	 **/

	public POIShape getCoronalShape()
		{
		return coronalShape;
		}

	/**
	 ** Method used to obtain the sagittal POIShape associated with this POI.
	 **
	 ** @return (POIShape) the POIShape associated with this POI.
	 **/

	public POIShape getSagittalShape()
		{
		return sagittalShape;
		}

	/**
	 ** Returns a pointer to the next POI in the axial direction from this POI.
	 **
	 ** @return (POI) the next POI in the axial direction.
	 **/

	public POI getNextAxial()
		{
		return nextPOIAxial;
		}

	/**
	 ** Returns a pointer to the next POI in the coronal direction from this POI.
	 **
	 ** @return (POI) the next POI in the coronal direction.
	 **/

	public POI getNextCoronal()
		{
		return nextPOICoronal;
		}

	/**
	 ** Returns a pointer to the next POI in the sagittal direction from this POI.
	 **
	 ** @return (POI) the next POI in the sagittal direction.
	 **/

	public POI getNextSagittal()
		{
		return nextPOISagittal;
		}

	/**
	 ** Returns a pointer to the next POI in the designated slice direction
	 ** from this POI.
	 **
	 ** @param sliceDirection (int) the direction for which the next POI is desired.
	 ** @return (POI) the next POI in the specified slice direction.
	 **/

	public POI getNext(int sliceDirection)
		{
		// Returns null for any direction other than 0, 1 or 2.
		if(sliceDirection == 0) return getNextAxial();
		else if(sliceDirection == 1) return getNextCoronal();
		else if(sliceDirection == 2) return getNextSagittal();

		return null;
		}

	/**
	 ** Toggles the selected state of this POI.
	 **/

	public void toggleSelectedState()
		{
		isSelected = !isSelected;
		}

	/**
	 ** Sets the selected state of this POI. 
	 **
	 ** @param bool (boolean) true if this POI is currently selected, false if it is not.
	 **/

	public void setSelectedState(boolean bool)
		{
		setSelectedState(bool, false);
		}

	/**
	 * Selecting always succeeds. A special POI can be deselected only when forceSpecial is true.
	 */
	public void setSelectedState(boolean bool, boolean forceSpecial)
		{
		if(bool || !isSpecial || forceSpecial) isSelected = bool;
		}

	/**
	 ** Returns the state of the POI. If the POI is currently selected, the return
	 ** value will be true; otherwise it will be false.
	 **
	 ** @return (boolean) true if the POI is currently selected, false otherwise.
	 **/

	public boolean isSelected()
		{
		return isSelected;
		}

	public void setSpecialColor(Color aColor)
		{
		specialColor = aColor;
		}

	/**
	 ** Sets the special state of the POI.
	 **/

	public void setSpecialState(boolean bool)
		{
		isSpecial = bool;
		}

	public boolean isSpecial()
		{
		return isSpecial;
		}

	public void setHighlighted(boolean bool)
		{
		isHighlighted = bool;
		}

	public boolean isHighlighted()
		{
		return isHighlighted;
		}

	public void setImmutable(boolean bool)
		{
		isImmutable = bool;
		}

	public boolean isImmutable()
		{
		return isImmutable;
		}

	/**
	 ** Obtains the X location of this POI.
	 **
	 ** @return (int) the index of the X location of this POI.
	 **/

	public int getX()
		{
		return xLoc;
		}

	/**
	 ** Obtains the Y location of this POI.
	 **
	 ** @return (int) the index of the Y location of this POI.
	 **/

	public int getY()
		{
		return yLoc;
		}

	/**
	 ** Obtains the Z location of this POI.
	 **
	 ** @return (int) the index of the Z location of this POI.
	 **/

	public int getZ()
		{
		return zLoc;
		}

	public String toString()
		{
		return "(" + xLoc + ", " + yLoc + ", " + zLoc + ")";
		}

	public void notifyUserOfDeletion()
		{
		// No-op when no user has been set.
		if(user != null) user.pointDeleted(this);
		}
	}
