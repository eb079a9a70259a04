/*
 * Keeps a volume's points of interest in three families of per-slice singly linked lists: axial
 * lists indexed 0..zDim-1, coronal 0..yDim-1 and sagittal 0..xDim-1. Each POI carries its own next
 * link for each family, so one object sits in one list of every family at once. addPOI and
 * removePOI keep the three families in step, and updatePOI moves a point by unlinking, clamping
 * and relinking it. Undo and redo keep only copies of the axial chains and rebuild the other two
 * families with reconcileWithAxial. getData and putData turn the points into a flat run of shorts
 * and back. The PointUser gives slice numbers and is asked to redraw, and the PointListener hears
 * of added and finished points.
 */
package edu.garsalio.ric.roi.points.manager;

import edu.garsalio.ric.roi.Point;
import edu.garsalio.ric.roi.PointsManager;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class POIManager implements PointsManager
{
	/**
	 * hasUndo and hasRedo tell whether pointsUndo and pointsRedo hold a snapshot. isDirty is set
	 * by every snapshot, move, undo and redo. isUsed turns true on the first addPOI call, even for
	 * a point that lands outside the volume.
	 */
	private boolean                           hasRedo, hasUndo, isDirty, isUsed;
	private final PointListener             listener;
	private final PointUser                   user;
	/**
	 * The three view arrays hold list heads, and a null slot means an empty slice. pointsUndo and
	 * pointsRedo hold heads of axial chains only, one snapshot each, so there is a single level of
	 * undo and redo.
	 */
	private final POI[]                      pointsAxial, pointsCoronal, pointsRedo, pointsSagittal, pointsUndo;
	private final double                     xSize, ySize, zSize;
	private final int                        xDim, yDim, zDim;
	
	/**
	 * Each serialized record starts with this marker. -9998 fits in a short, so the (short) cast
	 * in getData keeps it, and the short read back in putData compares equal after widening to
	 * int.
	 */
	public static final int POI_HEADER    = -9998, POI_HEADER_SIZE = 4;
	
	/**
	 * Every view array gets one slot per slice along its axis. The undo and redo arrays have zDim
	 * slots because they keep axial heads only. Sizes are kept as given and are only returned by
	 * the getters.
	 */
	public POIManager(final int dimX, final int dimY, final int dimZ, final double sizeX, final double sizeY, final double sizeZ, final PointListener listener, final PointUser user)
	{
		this.xDim = dimX;
		this.yDim = dimY;
		this.zDim = dimZ;
		this.xSize = sizeX;
		this.ySize = sizeY;
		this.zSize = sizeZ;
		pointsAxial = new POI[this.zDim];
		pointsCoronal = new POI[this.yDim];
		pointsSagittal = new POI[this.xDim];
		pointsUndo = new POI[this.zDim];
		pointsRedo = new POI[this.zDim];
		this.listener = listener;
		this.user = user;
	}
	
	/**
	 * Adds without notifying the listener. Whether an undo snapshot is taken first is up to the
	 * caller.
	 */
	public void addPOI(final POI poi, final boolean doStoreUndoCopy)
	{
		addPOI(poi, doStoreUndoCopy, false);
	}
	
	/**
	 * Links poi at the tail of its axial, coronal and sagittal lists, found through its slice
	 * fields, so those fields must match its coordinates. A point with any coordinate outside the
	 * volume is not linked but still gets the user and listener, and is still announced. Example:
	 * dims 10x10x5 and point (3,4,7): z=7 is not below 5, so it is skipped yet notified. A poi
	 * arriving with stale next links would join other chains, which is why updatePOI clears them
	 * before re-adding.
	 */
	public void addPOI(final POI poi, final boolean doStoreUndoCopy, final boolean notify)
	{
		this.isUsed = true;
		if ((poi.getX() >= 0 && poi.getX() < this.xDim) && (poi.getY() >= 0 && poi.getY() < this.yDim) && (poi.getZ() >= 0 && poi.getZ() < this.zDim))
		{
			// The snapshot is taken before linking, so an undo removes the new point.
			if (doStoreUndoCopy)
			{
				storeUndoCopy();
			}
			// Appending at the tail walks the whole slice list, which keeps points in insertion
			// order within a slice.
			if (pointsAxial[poi.axialSlice] == null)
			{
				pointsAxial[poi.axialSlice] = poi;
			}
			else
			{
				POI current = pointsAxial[poi.axialSlice];
				while (current.getNextAxial() != null)
				{
					current = current.getNextAxial();
				}
				current.setNextAxial(poi);
			}
			if (pointsCoronal[poi.coronalSlice] == null)
			{
				pointsCoronal[poi.coronalSlice] = poi;
			}
			else
			{
				POI current = pointsCoronal[poi.coronalSlice];
				while (current.getNextCoronal() != null)
				{
					current = current.getNextCoronal();
				}
				current.setNextCoronal(poi);
			}
			if (pointsSagittal[poi.sagittalSlice] == null)
			{
				pointsSagittal[poi.sagittalSlice] = poi;
			}
			else
			{
				POI current = pointsSagittal[poi.sagittalSlice];
				while (current.getNextSagittal() != null)
				{
					current = current.getNextSagittal();
				}
				current.setNextSagittal(poi);
			}
		}
		// This runs whether or not the point was linked.
		poi.setListenerAndUser(this.user, this.listener);
		if ((notify == true) && (this.listener != null))
		{
			this.listener.pointAdded(poi);
		}
	}
	
	/**
	 * Goes through the private addPOI, which takes an undo snapshot and does not notify.
	 */
	public void addPoint(final Coordinate coor, final int aColor)
	{
		addPOI(new POI(coor.xInt, coor.yInt, coor.zInt, aColor));
	}
	
	public void deselectAll()
	{
		setSelectedStateAll(false);
	}
	
	/**
	 * Direction 0 is axial and tests (x, y), 1 is coronal and tests (x, z), 2 is sagittal and
	 * tests (y, z). An unknown direction gives null and an empty slice gives an empty vector.
	 * Rectangle.contains takes the left and top edges but not the right and bottom ones: for
	 * bounds (0,0,4,4), x=3 is inside and x=4 is not.
	 */
	public Vector<POI> findAllPOIsWithinBounds(final Rectangle bounds, final int slice, final int sliceDirection)
	{
		POI pointsSlice[] = null;
		if (sliceDirection == 0)
		{
			pointsSlice = this.pointsAxial;
		}
		else if (sliceDirection == 1)
		{
			pointsSlice = this.pointsCoronal;
		}
		else if (sliceDirection == 2)
		{
			pointsSlice = this.pointsSagittal;
		}
		else
		{
			return null;
		}
		final Vector<POI> poisWithinBounds = new Vector<POI>();
		if (pointsSlice[slice] != null)
		{
			POI currentPOI = pointsSlice[slice];
			while (currentPOI != null)
			{
				if (sliceDirection == 0)
				{
					if (bounds.contains(currentPOI.xLoc, currentPOI.yLoc))
					{
						poisWithinBounds.add(currentPOI);
					}
				}
				else if (sliceDirection == 1)
				{
					if (bounds.contains(currentPOI.xLoc, currentPOI.zLoc))
					{
						poisWithinBounds.add(currentPOI);
					}
				}
				else if (sliceDirection == 2)
				{
					if (bounds.contains(currentPOI.yLoc, currentPOI.zLoc))
					{
						poisWithinBounds.add(currentPOI);
					}
				}
				// getNext is given the same direction index that chose the array.
				currentPOI = currentPOI.getNext(sliceDirection);
			}
		}
		return poisWithinBounds;
	}
	
	/**
	 * Makes two passes, first counting and then filling, so the array is exactly full. The result
	 * is null rather than empty when there are no points. Walking the axial family alone reaches
	 * each linked point once.
	 */
	public POI[] getAllPOIs()
	{
		int count = 0;
		int index = 0;
		POI poisToReturn[] = null;
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			if (pointsAxial[ctr] != null)
			{
				POI currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					count++;
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
		if (count > 0)
		{
			poisToReturn = new POI[count];
			for (int ctr = 0; ctr < this.zDim; ctr++)
			{
				if (pointsAxial[ctr] != null)
				{
					POI currentPOI = pointsAxial[ctr];
					while (currentPOI != null)
					{
						poisToReturn[index++] = currentPOI;
						currentPOI = currentPOI.getNextAxial();
					}
				}
			}
		}
		return poisToReturn;
	}
	
	/**
	 * Counts and fills the same way as getAllPOIs, but only for selected points. It returns new
	 * Coordinate objects, so changing them does not move any point. The result is null when
	 * nothing is selected.
	 */
	public Coordinate[] getAllSelectedPoints()
	{
		int count = 0;
		int index = 0;
		Coordinate coorsToReturn[] = null;
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			if (pointsAxial[ctr] != null)
			{
				POI currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.isSelected())
					{
						count++;
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
		if (count > 0)
		{
			coorsToReturn = new Coordinate[count];
			for (int ctr = 0; ctr < this.zDim; ctr++)
			{
				if (pointsAxial[ctr] != null)
				{
					POI currentPOI = pointsAxial[ctr];
					while (currentPOI != null)
					{
						if (currentPOI.isSelected())
						{
							coorsToReturn[index++] = new Coordinate(currentPOI.getX(), currentPOI.getY(), currentPOI.getZ());
						}
						currentPOI = currentPOI.getNextAxial();
					}
				}
			}
		}
		return coorsToReturn;
	}
	
	/**
	 * Returns the live selected POI objects, in axial scan order, or null when none is selected.
	 */
	public POI[] getAllSelectedPOIs()
	{
		int count = 0;
		int index = 0;
		POI poisToReturn[] = null;
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			if (pointsAxial[ctr] != null)
			{
				POI currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.isSelected())
					{
						count++;
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
		if (count > 0)
		{
			poisToReturn = new POI[count];
			for (int ctr = 0; ctr < this.zDim; ctr++)
			{
				if (pointsAxial[ctr] != null)
				{
					POI currentPOI = pointsAxial[ctr];
					while (currentPOI != null)
					{
						if (currentPOI.isSelected())
						{
							poisToReturn[index++] = currentPOI;
						}
						currentPOI = currentPOI.getNextAxial();
					}
				}
			}
		}
		return poisToReturn;
	}
	
	/**
	 * Unlike the array variants, this gives an empty list, not null, when nothing is selected.
	 */
	public List<Point> getSelectedPoints()
	{
	    List<Point> points = new ArrayList<Point>();
	    
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			if (pointsAxial[ctr] != null)
			{
				POI currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.isSelected())
					{
						points.add(currentPOI);
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
		
		return points;
	}
	
	/**
	 * Collects every linked point in axial scan order. The POI objects in the list are the live
	 * ones.
	 */
	public List<Point> getUsedPoints()
    {
        List<Point> points = new ArrayList<Point>();
        
        for (int ctr = 0; ctr < this.zDim; ctr++)
        {
            if (pointsAxial[ctr] != null)
            {
                POI currentPOI = pointsAxial[ctr];
                while (currentPOI != null)
                {
                    points.add(currentPOI);
                    
                    currentPOI = currentPOI.getNextAxial();
                }
            }
        }
        
        return points;
    }
	
	/**
	 * Returns an array of length zDim laid out like pointsAxial. Each slot holds an axial chain of
	 * copies of that slice's selected points, and a slice with none selected stays null. The
	 * copies are chained through their axial links only.
	 */
	public POI[] getAllSelectedPOIsClone()
	{
		POI returnPOIs[] = new POI[this.zDim];
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			if (pointsAxial[ctr] != null)
			{
				POI currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.isSelected())
					{
						if (returnPOIs[ctr] == null)
						{
							returnPOIs[ctr] = currentPOI.copy();
						}
						else
						{
							POI nextEmpty = returnPOIs[ctr];
							while (nextEmpty.getNextAxial() != null)
							{
								nextEmpty = nextEmpty.getNextAxial();
							}
							nextEmpty.setNextAxial(currentPOI.copy());
						}
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
		return returnPOIs;
	}
	
	public int getAxialSliceNumber()
	{
		return this.user.getAxialSliceNumber();
	}
	
	public int getCoronalSliceNumber()
	{
		return this.user.getCoronalSliceNumber();
	}
	
	/**
	 * Writes each point as five big-endian shorts: marker, colour, x, y, z, which is 10 bytes.
	 * count adds five shorts per point and the buffer takes twice that many bytes. Example: 3
	 * points give count 15 and a 30-byte array. The result is null when hasPoints finds no axial
	 * head.
	 */
	public byte[] getData()
	{
		if (hasPoints() == false)
		{
			return null;
		}
		ByteBuffer buffer = null;
		try
		{
			int count = 0;
			for (int ctr = 0; ctr < this.zDim; ctr++)
			{
				POI currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					count += 5;
					currentPOI = currentPOI.getNextAxial();
				}
			}
			buffer = ByteBuffer.allocate(count * 2);
			for (int ctr = 0; ctr < this.zDim; ctr++)
			{
				POI currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					buffer.putShort((short) POI_HEADER);
					// The (short) casts keep the low 16 bits, so a colour or coordinate outside
					// -32768..32767 wraps.
					buffer.putShort((short) currentPOI.getColor());
					buffer.putShort((short) currentPOI.getX());
					buffer.putShort((short) currentPOI.getY());
					buffer.putShort((short) currentPOI.getZ());
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
		catch (final Exception ex)
		{
		    AppLogger.error(ex);
		}
		return buffer.array();
	}
	
	/**
	 * Scans the chosen family slice by slice, from slice 0 upward, and returns the first point of
	 * the given colour. The result is null when there is no such point or the direction is
	 * unknown.
	 */
	public POI getFirstPOI(final int startDirection, final int color)
	{
		POI currentPOI = null;
		if (startDirection == 0)
		{
			// Axial
			for (int ctr = 0; ctr < this.zDim; ctr++)
			{
				currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.getColor() == color)
					{
						return currentPOI;
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
		else if (startDirection == 1)
		{
			// Coronal
			for (int ctr = 0; ctr < this.yDim; ctr++)
			{
				currentPOI = pointsCoronal[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.getColor() == color)
					{
						return currentPOI;
					}
					currentPOI = currentPOI.getNextCoronal();
				}
			}
		}
		else if (startDirection == 2)
		{
			// Sagittal
			for (int ctr = 0; ctr < this.xDim; ctr++)
			{
				currentPOI = pointsSagittal[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.getColor() == color)
					{
						return currentPOI;
					}
					currentPOI = currentPOI.getNextSagittal();
				}
			}
		}
		return null;
	}
	
	public int getMainSliceDirection()
	{
		return this.user.getSliceDirection();
	}
	
	public int getMainSliceNumber()
	{
		return this.user.getSliceNumber();
	}
	
	/**
	 * Finds the next point after poi of poi's colour in the chosen family's scan order, wrapping
	 * to the start. Example: axial slice 0 holds [A red] and slice 2 holds [B red, P red], with
	 * poi P. The first loop marks P at slice 2 but finds nothing after it. The wrap loop then
	 * returns A. If P is the only red point, the result is null.
	 */
	public POI getNextPOI(final int startSlice, final int startDirection, final POI poi)
	{
		POI currentPOI = null;
		int foundSlice = -1;
		final int color = poi.getColor();
		if (startDirection == 0)
		{
			// Axial
			for (int ctr = 0; ctr < this.zDim; ctr++)
			{
				currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					// The colour test comes before the identity test, so poi itself is never
					// returned by the forward pass.
					if (foundSlice != -1)
					{
						if (currentPOI.getColor() == color)
						{
							return currentPOI;
						}
					}
					if (currentPOI == poi)
					{
						foundSlice = ctr;
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
			// Wraps around to the slices up to the one holding poi, poi itself skipped. Here
			// foundSlice is already set, so the first same-colour point wins. If poi is not in any
			// list, foundSlice stays -1, this loop does not run, and the result is null.
			for (int ctr = 0; ctr <= foundSlice; ctr++)
			{
				currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (foundSlice != -1 && currentPOI != poi)
					{
						if (currentPOI.getColor() == color)
						{
							return currentPOI;
						}
					}
					if (currentPOI == poi)
					{
						foundSlice = ctr;
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
		else if (startDirection == 1)
		{
			// Coronal
			for (int ctr = 0; ctr < this.yDim; ctr++)
			{
				currentPOI = pointsCoronal[ctr];
				while (currentPOI != null)
				{
					if (foundSlice != -1)
					{
						if (currentPOI.getColor() == color)
						{
							return currentPOI;
						}
					}
					if (currentPOI == poi)
					{
						foundSlice = ctr;
					}
					currentPOI = currentPOI.getNextCoronal();
				}
			}
			// Same wrap-around as the axial branch, over the coronal lists.
			for (int ctr = 0; ctr <= foundSlice; ctr++)
			{
				currentPOI = pointsCoronal[ctr];
				while (currentPOI != null)
				{
					if (foundSlice != -1 && currentPOI != poi)
					{
						if (currentPOI.getColor() == color)
						{
							return currentPOI;
						}
					}
					if (currentPOI == poi)
					{
						foundSlice = ctr;
					}
					currentPOI = currentPOI.getNextCoronal();
				}
			}
		}
		else if (startDirection == 2)
		{
			// Sagittal
			for (int ctr = 0; ctr < this.xDim; ctr++)
			{
				currentPOI = pointsSagittal[ctr];
				while (currentPOI != null)
				{
					if (foundSlice != -1)
					{
						if (currentPOI.getColor() == color)
						{
							return currentPOI;
						}
					}
					if (currentPOI == poi)
					{
						foundSlice = ctr;
					}
					currentPOI = currentPOI.getNextSagittal();
				}
			}
			// Same wrap-around as the axial branch, over the sagittal lists.
			for (int ctr = 0; ctr <= foundSlice; ctr++)
			{
				currentPOI = pointsSagittal[ctr];
				while (currentPOI != null)
				{
					if (foundSlice != -1 && currentPOI != poi)
					{
						if (currentPOI.getColor() == color)
						{
							return currentPOI;
						}
					}
					if (currentPOI == poi)
					{
						foundSlice = ctr;
					}
					currentPOI = currentPOI.getNextSagittal();
				}
			}
		}
		return null;
	}
	
	/**
	 * Counts linked points whose colour equals aColor, across all axial lists.
	 */
	public int getPointCount(final int aColor)
	{
		int count = 0;
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			if (pointsAxial[ctr] != null)
			{
				POI currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.getColor() == aColor)
					{
						count++;
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
		return count;
	}
	
	/**
	 * getPointCount sizes the array up front, and this loop fills it in the same scan order. The
	 * result is null when no point has the colour.
	 */
	public Coordinate[] getPoints(final int aColor)
	{
		final int count = getPointCount(aColor);
		int index = 0;
		Coordinate coorsToReturn[] = null;
		if (count > 0)
		{
			coorsToReturn = new Coordinate[count];
			for (int ctr = 0; ctr < this.zDim; ctr++)
			{
				if (pointsAxial[ctr] != null)
				{
					POI currentPOI = pointsAxial[ctr];
					while (currentPOI != null)
					{
						if (currentPOI.getColor() == aColor)
						{
							coorsToReturn[index++] = new Coordinate(currentPOI.getX(), currentPOI.getY(), currentPOI.getZ());
						}
						currentPOI = currentPOI.getNextAxial();
					}
				}
			}
		}
		return coorsToReturn;
	}
	
	/**
	 * Returns only the head of one slice list, and callers walk on through the next links. The
	 * result is null for an empty slice or an unknown direction. A slice index outside the array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public POI getPOIs(final int slice, final int sliceDirection)
	{
		if (sliceDirection == 0)
		{
			return pointsAxial[slice];
		}
		else if (sliceDirection == 1)
		{
			return pointsCoronal[slice];
		}
		else if (sliceDirection == 2)
		{
			return pointsSagittal[slice];
		}
		else
		{
			return null;
		}
	}
	
	public int getSagittalSliceNumber()
	{
		return this.user.getSagittalSliceNumber();
	}
	
	public double getXSize()
	{
		return this.xSize;
	}
	
	public double getYSize()
	{
		return this.ySize;
	}
	
	public double getZSize()
	{
		return this.zSize;
	}
	
	/**
	 * StringUtils.isNotBlank is false for null, empty and whitespace-only names, so only a name
	 * with visible text counts.
	 */
	public boolean hasLabels()
	{
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			POI currentPOI = pointsAxial[ctr];
			while (currentPOI != null)
			{
			    if (StringUtils.isNotBlank(currentPOI.getName()))
			    {
			        return true;
			    }
				currentPOI = currentPOI.getNextAxial();
			}
		}
		return false;
	}
	
	/**
	 * Checks only the axial heads, so points left unlinked because they fell outside the volume do
	 * not count.
	 */
	public boolean hasPoints()
	{
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			if (pointsAxial[ctr] != null)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Answers for one slice in one direction. An unknown direction gives false.
	 */
	public boolean hasPoints(final int slice, final int sliceDirection)
	{
		if (sliceDirection == 0)
		{
			return pointsAxial[slice] != null;
		}
		else if (sliceDirection == 1)
		{
			return pointsCoronal[slice] != null;
		}
		else if (sliceDirection == 2)
		{
			return pointsSagittal[slice] != null;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasRedo()
	{
		return this.hasRedo;
	}
	
	/**
	 * Stops at the first selected point found in axial scan order.
	 */
	public boolean hasSelected()
	{
		for (POI pointsAxial1 : pointsAxial)
		{
			POI current = pointsAxial1;
			while (current != null)
			{
				if (current.isSelected())
				{
					return true;
				}
				current = current.getNextAxial();
			}
		}
		return false;
	}
	
	public boolean hasUndo()
	{
		return this.hasUndo;
	}
	
	public boolean isDirty()
	{
		return this.isDirty;
	}
	
	public boolean isUsed()
	{
		return this.isUsed;
	}
	
	/**
	 * Reads shorts until the buffer runs out and skips any short that is not the marker. After a
	 * marker it reads colour, x, y and z and adds the point with no snapshot and no notification.
	 * Points are added to any already present; nothing is replaced. If the data ends partway
	 * through a record, getShort throws BufferUnderflowException, which is logged, and the points
	 * read before it stay.
	 */
	public void putData(final byte[] someData)
	{
		short current = 0;
		final ByteBuffer buffer = ByteBuffer.wrap(someData);
		try
		{
			while (buffer.hasRemaining())
			{
				current = buffer.getShort();
				if (current == POI_HEADER)
				{
					final int aColor = buffer.getShort();
					final int aX = buffer.getShort();
					final int aY = buffer.getShort();
					final int aZ = buffer.getShort();
					addPOI(new POI(aX, aY, aZ, aColor), false);
				}
			}
		}
		catch (final Exception ex)
		{
		    AppLogger.error(ex);
		}
	}
	
	/**
	 * Counts every short equal to POI_HEADER without stepping over record fields. So a colour or
	 * coordinate field holding -9998 is counted too.
	 */
	public static int countPoints(final byte[] someData)
	{
		short current = 0;
		int count = 0;
		final ByteBuffer buffer = ByteBuffer.wrap(someData);
		try
		{
			while (buffer.hasRemaining())
			{
				current = buffer.getShort();
				if (current == POI_HEADER)
				{
					count++;
				}
			}
		}
		catch (final Exception ex)
		{
		    AppLogger.error(ex);
		}
		return count;
	}
	
	/**
	 * Swaps the redo snapshot into place and keeps the current axial chains as the new undo state.
	 */
	public void redo()
	{
		this.hasUndo = true;
		this.hasRedo = false;
		this.isDirty = true;
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			this.pointsUndo[ctr] = this.pointsAxial[ctr];
			this.pointsAxial[ctr] = this.pointsRedo[ctr];
			this.pointsRedo[ctr] = null;
		}
		// The snapshot carries only axial links, so the coronal and sagittal lists must be rebuilt
		// before anything walks them.
		reconcileWithAxial();
		deselectAll();
		if (this.user != null)
		{
			this.user.updateAllPoints();
		}
	}
	
	/**
	 * Adds mirrored copies of the points in the chosen direction, or only the selected ones. The
	 * copies are deselected, recoloured to color and announced to the listener. The originals
	 * stay. A snapshot is taken first, so undo drops the copies.
	 */
	public void reflectPOIs(final int sliceDirection, final boolean vertical, final int line, final int color, final boolean onlySelected)
	{
		storeUndoCopy();
		if (sliceDirection == 0)
		{
			int count = 0;
			int ctrNew = 0;
			for (int ctr = 0; ctr < this.zDim; ctr++)
			{
				POI current = this.pointsAxial[ctr];
				while (current != null)
				{
					if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
					{
						count++;
					}
					current = current.getNextAxial();
				}
			}
			// Copies are gathered into an array before any is added. addPOI appends to the lists
			// still being walked, and adding during the walk would reach and mirror the new copies
			// too.
			final POI newPOIs[] = new POI[count];
			for (int ctr = 0; ctr < this.zDim; ctr++)
			{
				POI current = this.pointsAxial[ctr];
				while (current != null)
				{
					if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
					{
						POI clonedCopy = null;
						clonedCopy = current.copy();
						clonedCopy.reflectPOI(sliceDirection, vertical, line);
						clonedCopy.setSelectedState(false);
						clonedCopy.setColor(color);
						newPOIs[ctrNew++] = clonedCopy;
					}
					current = current.getNextAxial();
				}
			}
			for (int ctr = 0; ctr < ctrNew; ctr++)
			{
				// Filtering here keeps out-of-volume copies from being announced; addPOI alone
				// would skip linking them but still notify.
				if ((newPOIs[ctr].getX() >= 0 && newPOIs[ctr].getX() < this.xDim) && (newPOIs[ctr].getY() >= 0 && newPOIs[ctr].getY() < this.yDim) && (newPOIs[ctr].getZ() >= 0 && newPOIs[ctr].getZ() < this.zDim))
				{
					addPOI(newPOIs[ctr], false, true);
				}
			}
		}
		else if (sliceDirection == 1)
		{
			// Same count, copy and add passes as the axial branch, over the coronal lists.
			int count = 0;
			int ctrNew = 0;
			for (int ctr = 0; ctr < this.yDim; ctr++)
			{
				POI current = this.pointsCoronal[ctr];
				while (current != null)
				{
					if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
					{
						count++;
					}
					current = current.getNextCoronal();
				}
			}
			final POI newPOIs[] = new POI[count];
			for (int ctr = 0; ctr < this.yDim; ctr++)
			{
				POI current = this.pointsCoronal[ctr];
				while (current != null)
				{
					if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
					{
						POI clonedCopy = null;
						clonedCopy = current.copy();
						clonedCopy.reflectPOI(sliceDirection, vertical, line);
						clonedCopy.setSelectedState(false);
						clonedCopy.setColor(color);
						newPOIs[ctrNew++] = clonedCopy;
					}
					current = current.getNextCoronal();
				}
			}
			for (int ctr = 0; ctr < ctrNew; ctr++)
			{
				if ((newPOIs[ctr].getX() >= 0 && newPOIs[ctr].getX() < this.xDim) && (newPOIs[ctr].getY() >= 0 && newPOIs[ctr].getY() < this.yDim) && (newPOIs[ctr].getZ() >= 0 && newPOIs[ctr].getZ() < this.zDim))
				{
					addPOI(newPOIs[ctr], false, true);
				}
			}
		}
		else if (sliceDirection == 2)
		{
			// Same passes over the sagittal lists.
			int count = 0;
			int ctrNew = 0;
			for (int ctr = 0; ctr < this.xDim; ctr++)
			{
				POI current = this.pointsSagittal[ctr];
				while (current != null)
				{
					if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
					{
						count++;
					}
					current = current.getNextSagittal();
				}
			}
			final POI newPOIs[] = new POI[count];
			for (int ctr = 0; ctr < this.xDim; ctr++)
			{
				POI current = this.pointsSagittal[ctr];
				while (current != null)
				{
					if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
					{
						POI clonedCopy = null;
						clonedCopy = current.copy();
						clonedCopy.reflectPOI(sliceDirection, vertical, line);
						clonedCopy.setSelectedState(false);
						clonedCopy.setColor(color);
						newPOIs[ctrNew++] = clonedCopy;
					}
					current = current.getNextSagittal();
				}
			}
			for (int ctr = 0; ctr < ctrNew; ctr++)
			{
				if ((newPOIs[ctr].getX() >= 0 && newPOIs[ctr].getX() < this.xDim) && (newPOIs[ctr].getY() >= 0 && newPOIs[ctr].getY() < this.yDim) && (newPOIs[ctr].getZ() >= 0 && newPOIs[ctr].getZ() < this.zDim))
				{
					addPOI(newPOIs[ctr], false, true);
				}
			}
		}
	}
	
	/**
	 * Works like reflectPOIs but limited to the single list at sliceNum in the chosen direction.
	 */
	public void reflectSlicePOIs(final int sliceDirection, final int sliceNum, final boolean vertical, final int line, final int color, final boolean onlySelected)
	{
		storeUndoCopy();
		if (sliceDirection == 0)
		{
			int count = 0;
			int ctrNew = 0;
			POI current = this.pointsAxial[sliceNum];
			while (current != null)
			{
				if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
				{
					count++;
				}
				current = current.getNextAxial();
			}
			final POI newPOIs[] = new POI[count];
			current = this.pointsAxial[sliceNum];
			while (current != null)
			{
				if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
				{
					POI clonedCopy = null;
					clonedCopy = current.copy();
					clonedCopy.reflectPOI(sliceDirection, vertical, line);
					clonedCopy.setSelectedState(false);
					clonedCopy.setColor(color);
					newPOIs[ctrNew++] = clonedCopy;
				}
				current = current.getNextAxial();
			}
			for (int ctr = 0; ctr < ctrNew; ctr++)
			{
				if ((newPOIs[ctr].getX() >= 0 && newPOIs[ctr].getX() < this.xDim) && (newPOIs[ctr].getY() >= 0 && newPOIs[ctr].getY() < this.yDim) && (newPOIs[ctr].getZ() >= 0 && newPOIs[ctr].getZ() < this.zDim))
				{
					addPOI(newPOIs[ctr], false, true);
				}
			}
		}
		else if (sliceDirection == 1)
		{
			int count = 0;
			int ctrNew = 0;
			POI current = this.pointsCoronal[sliceNum];
			while (current != null)
			{
				if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
				{
					count++;
				}
				current = current.getNextCoronal();
			}
			final POI newPOIs[] = new POI[count];
			current = this.pointsCoronal[sliceNum];
			while (current != null)
			{
				if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
				{
					POI clonedCopy = null;
					clonedCopy = current.copy();
					clonedCopy.reflectPOI(sliceDirection, vertical, line);
					clonedCopy.setSelectedState(false);
					clonedCopy.setColor(color);
					newPOIs[ctrNew++] = clonedCopy;
				}
				current = current.getNextCoronal();
			}
			for (int ctr = 0; ctr < ctrNew; ctr++)
			{
				if ((newPOIs[ctr].getX() >= 0 && newPOIs[ctr].getX() < this.xDim) && (newPOIs[ctr].getY() >= 0 && newPOIs[ctr].getY() < this.yDim) && (newPOIs[ctr].getZ() >= 0 && newPOIs[ctr].getZ() < this.zDim))
				{
					addPOI(newPOIs[ctr], false, true);
				}
			}
		}
		else if (sliceDirection == 2)
		{
			int count = 0;
			int ctrNew = 0;
			POI current = this.pointsSagittal[sliceNum];
			while (current != null)
			{
				if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
				{
					count++;
				}
				current = current.getNextSagittal();
			}
			final POI newPOIs[] = new POI[count];
			current = this.pointsSagittal[sliceNum];
			while (current != null)
			{
				if ((onlySelected == false) || (onlySelected == true && current.isSelected()))
				{
					POI clonedCopy = null;
					clonedCopy = current.copy();
					clonedCopy.reflectPOI(sliceDirection, vertical, line);
					clonedCopy.setSelectedState(false);
					clonedCopy.setColor(color);
					newPOIs[ctrNew++] = clonedCopy;
				}
				current = current.getNextSagittal();
			}
			for (int ctr = 0; ctr < ctrNew; ctr++)
			{
				if ((newPOIs[ctr].getX() >= 0 && newPOIs[ctr].getX() < this.xDim) && (newPOIs[ctr].getY() >= 0 && newPOIs[ctr].getY() < this.yDim) && (newPOIs[ctr].getZ() >= 0 && newPOIs[ctr].getZ() < this.zDim))
				{
					addPOI(newPOIs[ctr], false, true);
				}
			}
		}
	}
	
	/**
	 * Unlinks poi from each family by object identity. It finds each list through poi's slice
	 * fields, so those fields must still name the lists that hold it. A point not found leaves the
	 * lists unchanged. Only the node before poi is relinked, so poi's own next links still point
	 * onward.
	 */
	public void removePOI(final POI poi, final boolean storeCopy, final boolean notifyUser)
	{
		if (storeCopy)
		{
			storeUndoCopy();
		}
		POI previous = null;
		POI current = this.pointsAxial[poi.axialSlice];
		while (current != null)
		{
			if (current == poi)
			{
				if (previous != null)
				{
					previous.setNextAxial(current.getNextAxial());
				}
				else
				{
					this.pointsAxial[poi.axialSlice] = current.getNextAxial();
				}
			}
			previous = current;
			current = current.getNextAxial();
		}
		previous = null;
		current = this.pointsCoronal[poi.coronalSlice];
		while (current != null)
		{
			if (current == poi)
			{
				if (previous != null)
				{
					previous.setNextCoronal(current.getNextCoronal());
				}
				else
				{
					this.pointsCoronal[poi.coronalSlice] = current.getNextCoronal();
				}
			}
			previous = current;
			current = current.getNextCoronal();
		}
		previous = null;
		current = this.pointsSagittal[poi.sagittalSlice];
		while (current != null)
		{
			if (current == poi)
			{
				if (previous != null)
				{
					previous.setNextSagittal(current.getNextSagittal());
				}
				else
				{
					this.pointsSagittal[poi.sagittalSlice] = current.getNextSagittal();
				}
			}
			previous = current;
			current = current.getNextSagittal();
		}
		if (notifyUser)
		{
			poi.notifyUserOfDeletion();
		}
	}
	
	/**
	 * Looks in the axial list at coor.zInt for points whose x, y and colour match. Each match goes
	 * through the private removePOI, which takes a snapshot and does not notify.
	 */
	public void removePoint(final Coordinate coor, final int aColor)
	{
		POI current = this.pointsAxial[coor.zInt];
		while (current != null)
		{
			if (current.getX() == coor.xInt && current.getY() == coor.yInt && current.getColor() == aColor)
			{
				removePOI(current);
			}
			current = current.getNextAxial();
		}
	}
	
	/**
	 * One snapshot covers the whole batch, and each removal then skips its own snapshot and
	 * notifies the user. The walk can go on from a removed node because removePOI leaves that
	 * node's next link in place.
	 */
	public void removeSelectedPOIs()
	{
		storeUndoCopy();
		for (POI pointsAxial1 : this.pointsAxial)
		{
			POI current = pointsAxial1;
			while (current != null)
			{
				if (current.isSelected())
				{
					removePOI(current, false, true);
				}
				current = current.getNextAxial();
			}
		}
	}
	
	/**
	 * Same batch removal as removeSelectedPOIs, limited to one slice list in the given direction.
	 */
	public void removeSelectedPOIsInSlice(final int slice, final int sliceDirection)
	{
		storeUndoCopy();
		if (sliceDirection == 0)
		{
			POI current = this.pointsAxial[slice];
			while (current != null)
			{
				if (current.isSelected())
				{
					removePOI(current, false, true);
				}
				current = current.getNextAxial();
			}
		}
		else if (sliceDirection == 1)
		{
			POI current = this.pointsCoronal[slice];
			while (current != null)
			{
				if (current.isSelected())
				{
					removePOI(current, false, true);
				}
				current = current.getNextCoronal();
			}
		}
		else if (sliceDirection == 2)
		{
			POI current = this.pointsSagittal[slice];
			while (current != null)
			{
				if (current.isSelected())
				{
					removePOI(current, false, true);
				}
				current = current.getNextSagittal();
			}
		}
	}
	
	/**
	 * Drops both snapshots and flags, and leaves isDirty as it is.
	 */
	public void resetClipboards()
	{
		this.hasRedo = false;
		this.hasUndo = false;
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			this.pointsUndo[ctr] = this.pointsRedo[ctr] = null;
		}
	}
	
	public void selectAll()
	{
		setSelectedStateAll(true);
	}
	
	public void setDirty(final boolean bool)
	{
		this.isDirty = bool;
	}
	
	/**
	 * Adds to whatever is already present, with no snapshot and no notification.
	 */
	public void setPOIs(final List<POI> pois)
	{
		for (POI poi : pois)
        {
            addPOI(poi, false, false);
        }
	}
	
	/**
	 * Deep-copies each axial chain node by node. The copies are deselected and linked only through
	 * their axial links, and they replace the previous snapshot. Only the hasRedo flag is cleared
	 * here; the redo arrays keep their contents until redo or resetClipboards.
	 */
	public void storeUndoCopy()
	{
		this.isDirty = true;
		this.hasUndo = true;
		this.hasRedo = false;
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			POI currentPOI = null;
			POI currentUndoPOI = null;
			POI nextPOI = null;
			this.pointsUndo[ctr] = null;
			if (this.pointsAxial[ctr] != null)
			{
				this.pointsUndo[ctr] = this.pointsAxial[ctr].copy();
				this.pointsUndo[ctr].setSelectedState(false);
				currentUndoPOI = this.pointsUndo[ctr];
				currentPOI = this.pointsAxial[ctr].getNextAxial();
				// currentUndoPOI always trails at the tail of the copied chain, so each copy is
				// appended in order.
				while (currentPOI != null)
				{
					nextPOI = currentPOI.copy();
					nextPOI.setSelectedState(false);
					currentUndoPOI.setNextAxial(nextPOI);
					currentUndoPOI = nextPOI;
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
	}
	
	/**
	 * Shifts the selected points of colour aColor in one slice by in-plane offsets: axial moves
	 * (x, y), coronal moves (x, z) and sagittal moves (y, z). Example: axial with xTrans=2 and
	 * yTrans=-1 moves xLoc 5 to 7 and yLoc 5 to 4. updatePOI then clamps and relinks each point.
	 */
	public void translate(final int slice, final int sliceDirection, final int xTrans, final int yTrans, final int aColor)
	{
		final POI somePOIs = getPOIs(slice, sliceDirection);
		boolean storedCopy = false;
		if (somePOIs != null)
		{
			if (sliceDirection == 0)
			{
				// listPOIs takes a fixed list first, because updatePOI unlinks each moved point
				// and re-appends it at the tail. Walking the live chain could reach a moved point
				// again.
				for (final POI currentPOI : listPOIs(somePOIs, sliceDirection))
				{
					if (currentPOI.isSelected() && currentPOI.getColor() == aColor)
					{
						// The snapshot is taken once, just before the first change, so a call that
						// moves nothing leaves the undo state alone.
						if (storedCopy == false)
						{
							storeUndoCopy();
							storedCopy = true;
						}
						currentPOI.xLoc += xTrans;
						currentPOI.yLoc += yTrans;
						updatePOI(currentPOI);
						this.listener.pointChangingStopped(currentPOI);
					}
				}
			}
			else if (sliceDirection == 1)
			{
				for (final POI currentPOI : listPOIs(somePOIs, sliceDirection))
				{
					if (currentPOI.isSelected() && currentPOI.getColor() == aColor)
					{
						if (storedCopy == false)
						{
							storeUndoCopy();
							storedCopy = true;
						}
						currentPOI.xLoc += xTrans;
						currentPOI.zLoc += yTrans;
						updatePOI(currentPOI);
						this.listener.pointChangingStopped(currentPOI);
					}
				}
			}
			else if (sliceDirection == 2)
			{
				for (final POI currentPOI : listPOIs(somePOIs, sliceDirection))
				{
					if (currentPOI.isSelected() && currentPOI.getColor() == aColor)
					{
						if (storedCopy == false)
						{
							storeUndoCopy();
							storedCopy = true;
						}
						currentPOI.yLoc += xTrans;
						currentPOI.zLoc += yTrans;
						updatePOI(currentPOI);
						this.listener.pointChangingStopped(currentPOI);
					}
				}
			}
		}
	}
	
	/**
	 * Mirror of redo: the current axial chains become the redo state and the snapshot is restored.
	 */
	public void undo()
	{
		this.hasUndo = false;
		this.hasRedo = true;
		this.isDirty = true;
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			this.pointsRedo[ctr] = this.pointsAxial[ctr];
			this.pointsAxial[ctr] = this.pointsUndo[ctr];
			this.pointsUndo[ctr] = null;
		}
		reconcileWithAxial();
		deselectAll();
		if (this.user != null)
		{
			this.user.updateAllPoints();
		}
	}
	
	/**
	 * Clamps each coordinate into 0..dim-1 and then moves the point to the lists matching its new
	 * place. Example: with xDim 10, x=12 becomes 9 and x=-3 becomes 0.
	 */
	public void updatePOI(final POI updatingPOI)
	{
		int xLoc = updatingPOI.getX();
		int yLoc = updatingPOI.getY();
		int zLoc = updatingPOI.getZ();
		// Make sure new boundaries don't exceed the data.
		if (xLoc < 0)
		{
			xLoc = 0;
		}
		else if (xLoc >= this.xDim)
		{
			xLoc = this.xDim - 1;
		}
		if (yLoc < 0)
		{
			yLoc = 0;
		}
		else if (yLoc >= this.yDim)
		{
			yLoc = this.yDim - 1;
		}
		if (zLoc < 0)
		{
			zLoc = 0;
		}
		else if (zLoc >= this.zDim)
		{
			zLoc = this.zDim - 1;
		}
		updatingPOI.updatePOI(new java.awt.Point(xLoc, yLoc), zLoc, 0);
		this.isDirty = true;
		// Unlinking comes before clearNext and reconcileSlices, since removePOI finds the lists
		// through the point's slice fields and walks its links. Clearing then stops old links from
		// carrying other points into the new lists.
		removePOI(updatingPOI, false);
		updatingPOI.clearNext();
		updatingPOI.reconcileSlices();
		addPOI(updatingPOI, false);
	}
	
	/**
	 * Used by addPoint, so every single point added that way can be undone.
	 */
	private void addPOI(final POI poi)
	{
		addPOI(poi, true, false);
	}
	
	/**
	 * Rebuilds the coronal and sagittal families from scratch out of the axial chains, placing
	 * each point by getY and getX. Each point's coronal and sagittal links are cleared as it is
	 * visited, so links left over from before a snapshot do not join lists. This relies on every
	 * axial point having x and y inside the volume.
	 */
	private void reconcileWithAxial()
	{
		for (int ctr = 0; ctr < this.yDim; ctr++)
		{
			this.pointsCoronal[ctr] = null;
		}
		for (int ctr = 0; ctr < this.xDim; ctr++)
		{
			this.pointsSagittal[ctr] = null;
		}
		for (int ctr = 0; ctr < this.zDim; ctr++)
		{
			if (this.pointsAxial[ctr] != null)
			{
				POI currentPOI = this.pointsAxial[ctr];
				while (currentPOI != null)
				{
					currentPOI.setNextCoronal(null);
					currentPOI.setNextSagittal(null);
					final int yLoc = currentPOI.getY();
					if (this.pointsCoronal[yLoc] == null)
					{
						this.pointsCoronal[yLoc] = currentPOI;
					}
					else
					{
						POI currentPOICor = this.pointsCoronal[yLoc];
						while (currentPOICor.getNextCoronal() != null)
						{
							currentPOICor = currentPOICor.getNextCoronal();
						}
						currentPOICor.setNextCoronal(currentPOI);
					}
					final int xLoc = currentPOI.getX();
					if (this.pointsSagittal[xLoc] == null)
					{
						this.pointsSagittal[xLoc] = currentPOI;
					}
					else
					{
						POI currentPOISag = this.pointsSagittal[xLoc];
						while (currentPOISag.getNextSagittal() != null)
						{
							currentPOISag = currentPOISag.getNextSagittal();
						}
						currentPOISag.setNextSagittal(currentPOI);
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
	}
	
	/**
	 * Takes a snapshot and does not notify.
	 */
	private void removePOI(final POI poi)
	{
		removePOI(poi, true);
	}
	
	/**
	 * Never notifies the user.
	 */
	private void removePOI(final POI poi, final boolean storeCopy)
	{
		removePOI(poi, storeCopy, false);
	}
	
	/**
	 * Copies one chain into a list, following getNext with the given direction, so later relinking
	 * does not disturb the iteration.
	 */
	private List<POI> listPOIs(final POI firstPOI, final int sliceDirection)
	{
		final List<POI> pois = new ArrayList<POI>();
		POI currentPOI = firstPOI;
		while (currentPOI != null)
		{
			pois.add(currentPOI);
			currentPOI = currentPOI.getNext(sliceDirection);
		}
		return pois;
	}
	
	/**
	 * Reaches every linked point once through the axial family.
	 */
	private void setSelectedStateAll(final boolean bool)
	{
		for (POI pointsAxial1 : this.pointsAxial)
		{
			POI current = pointsAxial1;
			while (current != null)
			{
				current.setSelectedState(bool);
				current = current.getNextAxial();
			}
		}
	}

    /**
     * Builds one HTML string with getLabel(true) and a line break for each point of the colour, in
     * axial scan order. When no point matches, the result is just the opening and closing html
     * tags.
     */
    public String getAllLabelsForColor(int colorIndex)
    {
        StringBuffer sb = new StringBuffer("<html>");
        
        for (int ctr = 0; ctr < this.zDim; ctr++)
        {
            if (pointsAxial[ctr] != null)
            {
                POI currentPOI = pointsAxial[ctr];
                while (currentPOI != null)
                {
                    if (currentPOI.getColor() == colorIndex)
                    {
                        sb.append(currentPOI.getLabel(true));
                        sb.append("<br>");
                    }
                    
                    currentPOI = currentPOI.getNextAxial();
                }
            }
        }
        
        sb.append("</html>");
        
        return sb.toString();
    }
}
