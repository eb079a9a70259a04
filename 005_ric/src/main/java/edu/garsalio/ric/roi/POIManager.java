/*
 * Stores points of interest for a volume of xDim by yDim by zDim voxels and links each point into
 * three sets of per-slice singly linked lists: axial lists indexed by z, coronal lists by y and
 * sagittal lists by x. Each POI carries its own next link for each set. The axial lists are the
 * primary record: counts, queries, undo snapshots and serialization walk them, and
 * reconcileWithAxial rebuilds the other two sets from them. Edits go through addPOI, removePOI and
 * updatePOI, which keep all three sets in step, and many editing methods first call storeUndoCopy,
 * which keeps a single level of undo. getData and putData convert the points to and from a flat
 * array of 16-bit records, and the POIUser passed in is told of additions, deletions and moves.
 */
package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.Volume;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class POIManager implements PointsManager
{
	// fields
	private POI[] pointsAxial;
	/**
	 * Heads of the coronal chains, one per y index, just as pointsAxial holds one head per z
	 * index; the same POI object is reachable from its chain in each of the three arrays.
	 */
	private POI[] pointsCoronal;
	/**
	 * Heads of the sagittal chains, one per x index.
	 */
	private POI[] pointsSagittal;
	/**
	 * Both clipboards hold only axial chain heads, one per z index; the coronal and sagittal
	 * chains are rebuilt from them after each swap.
	 */
	private POI[] pointsUndo; // for undo-redo clipboards
	private POI[] pointsRedo;
	private final int xDim, yDim, zDim;
	private final double xSize, ySize, zSize;
	/**
	 * isUsed is set by every addPOI call, even one that rejects the point for lying outside the
	 * volume; isDirty is set by edits and is cleared only through setDirtyState or reset.
	 */
	private boolean isDirty, isUsed, hasUndo, hasRedo;
	private final POIUser user;
	/**
	 * Written before each point record by getData; putData skips shorts until it meets this value,
	 * and -9998 fits in a short, so the cast keeps it intact.
	 */
	public final static int POI_HEADER = -9998;
	public final static int POI_HEADER_SIZE = 4;

	/**
	 * Each list array is sized by the dimension it indexes: z for the axial lists and both
	 * clipboards, y for coronal and x for sagittal.
	 */
	public POIManager(int dimX, int dimY, int dimZ, double sizeX, double sizeY, double sizeZ, POIUser aUser)
	{
		xDim = dimX;
		yDim = dimY;
		zDim = dimZ;
		xSize = sizeX;
		ySize = sizeY;
		zSize = sizeZ;
		pointsAxial = new POI[zDim];
		pointsCoronal = new POI[yDim];
		pointsSagittal = new POI[xDim];
		pointsUndo = new POI[zDim];
		pointsRedo = new POI[zDim];
		user = aUser;
	}

	/**
	 * Takes a snapshot array from getAllPOIs first, because updatePOI unlinks and relinks each
	 * point and would disturb a walk of the live lists. Transformed coordinates are rounded with
	 * Math.round, so 4.5 becomes 5 and -2.5 becomes -2, and are then clamped into the volume by
	 * updatePOI. No undo copy is stored.
	 */
	public void transformPOIs(ImageTransform xform)
	{
		POI[] pois = getAllPOIs();
		Coordinate tempCoor = new Coordinate();
		if (pois != null)
		{
			for (int ctr=0; ctr<pois.length; ctr++)
			{
				tempCoor.setValues(pois[ctr].xLoc, pois[ctr].yLoc, pois[ctr].zLoc);
				xform.transform(tempCoor);
				pois[ctr].xLoc = (int) Math.round(tempCoor.xDbl);
				pois[ctr].yLoc = (int) Math.round(tempCoor.yDbl);
				pois[ctr].zLoc = (int) Math.round(tempCoor.zDbl);
				updatePOI(pois[ctr]);
			}
		}
	}

	/**
	 * Clamps the point into the volume, so an x of -3 becomes 0 and an x of xDim+2 becomes xDim-1,
	 * then moves it between chains. The removal has to come before reconcileSlices, because
	 * removePOI finds the point through the slice fields it still holds for its old position.
	 * Neither step stores an undo copy or notifies the user.
	 */
	public void updatePOI(POI updatingPOI)
	{
		int xLoc = updatingPOI.getX();
		int yLoc = updatingPOI.getY();
		int zLoc = updatingPOI.getZ();
		if (xLoc < 0) xLoc = 0;
		else if (xLoc >= xDim) xLoc = xDim-1;
		if (yLoc < 0) yLoc = 0;
		else if (yLoc >= yDim) yLoc = yDim-1;
		if (zLoc < 0) zLoc = 0;
		else if (zLoc >= zDim) zLoc = zDim-1;
		updatingPOI.updatePOI(new Point(xLoc, yLoc), zLoc, 0);
		isDirty = true;
		removePOI(updatingPOI, false); // remove old entry into linked lists
		updatingPOI.clearNext();
		updatingPOI.reconcileSlices(); // reset linked list slices
		addPOI(updatingPOI, false); // re-add POI to linked lists at updated position
	}

	/**
	 * The axial chains reach every stored point, so walking them alone is enough; the walk stops
	 * at the first selected point.
	 */
	public boolean hasSelected()
	{
		for (int ctr=0; ctr<pointsAxial.length; ctr++)
			for (POI current=pointsAxial[ctr]; current!=null; current=current.nextPOIAxial)
				if (current.isSelected()) return true;
		return false;
	}

	public void selectAll() { setSelectedStateAll(true); }

	/**
	 * One undo copy covers the whole removal. The walk can continue past a removed point because
	 * removePOI unlinks it from its neighbours but leaves its own next link in place. Each removal
	 * notifies the user.
	 */
	public void removeSelectedPOIs()
	{
		storeUndoCopy();
		for (int ctr=0; ctr<pointsAxial.length; ctr++)
			for (POI current=pointsAxial[ctr]; current!=null; current=current.nextPOIAxial)
				if (current.isSelected)
					removePOI(current, false, true);
	}
	
	/**
	 * sliceDirection 0, 1 and 2 select the axial, coronal or sagittal chain at index slice. With
	 * any other value nothing is removed, but an undo copy has already been stored.
	 */
	public void removeSelectedPOIsInSlice(int slice, int sliceDirection)
	{
		storeUndoCopy();
		if (sliceDirection == 0)
		{
			for (POI current=pointsAxial[slice]; current!=null; current=current.nextPOIAxial)
				if (current.isSelected)
					removePOI(current, false, true);
		}
		else if (sliceDirection == 1)
		{
			for (POI current=pointsCoronal[slice]; current!=null; current=current.nextPOICoronal)
				if (current.isSelected)
					removePOI(current, false, true);
		}
		else if (sliceDirection == 2)
		{
			for (POI current=pointsSagittal[slice]; current!=null; current=current.nextPOISagittal)
				if (current.isSelected)
					removePOI(current, false, true);
		}
	}
	
	public void deselectAll() { setSelectedStateAll(false); }
	
	/**
	 * Walking the axial chains visits each point exactly once.
	 */
	private void setSelectedStateAll(boolean bool)
	{
		for (int ctr=0; ctr<pointsAxial.length; ctr++)
			for (POI current=pointsAxial[ctr]; current!=null; current=current.nextPOIAxial)
				current.setSelectedState(bool);
	}

	/**
	 * Returns an array indexed by axial slice whose chains hold clones of the selected points, in
	 * chain order. Slices with no selected point stay null, and the array itself is never null.
	 * Each clone is appended by walking to the tail of its slice's chain.
	 */
	public POI[] getAllSelectedPOIsClone()
	{
		POI[] returnPOIs = new POI[zDim];
		POI currentPOI, nextEmpty;
		for (int ctr=0; ctr<zDim; ctr++) // run through all slices
		{
			if (pointsAxial[ctr] != null) // if slice has points
			{
				currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.isSelected()) // only copy selected points
					{
						if (returnPOIs[ctr] == null)
							returnPOIs[ctr] = (POI) currentPOI.clone();
						else
						{
							nextEmpty = returnPOIs[ctr];
							while (nextEmpty.getNextAxial() != null)
								nextEmpty = nextEmpty.getNextAxial();
							nextEmpty.setNextAxial((POI) currentPOI.clone());
						}
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
		return returnPOIs;
	}
	
	/**
	 * Moves the selected points of one colour in one slice by an in-plane offset: xTrans and
	 * yTrans change x and y for axial (0), x and z for coronal (1), and y and z for sagittal (2).
	 * The undo copy is stored at the first match only, so a call that moves nothing leaves the
	 * clipboards untouched. For example, a coronal offset of (3, -2) on point (10, 5, 1) gives
	 * (13, 5, -1), which updatePOI clamps to z 0.
	 */
	public void translate(int slice, int sliceDirection, int xTrans, int yTrans, int aColor)
	{
		POI somePOIs = getPOIs(slice, sliceDirection);
		boolean storedCopy = false;
		if (somePOIs != null)
		{
			if (sliceDirection == 0)
			{
				for (POI currentPOI : listPOIs(somePOIs, sliceDirection))
				{
					if (currentPOI.isSelected() && currentPOI.getColor() == aColor)
					{
						if (!storedCopy)
						{
							storeUndoCopy();
							storedCopy = true;
						}
						currentPOI.xLoc += xTrans;
						currentPOI.yLoc += yTrans;
						updatePOI(currentPOI);
						user.pointChangingStopped(currentPOI);
					}
				}
			}
			else if (sliceDirection == 1)
			{
				for (POI currentPOI : listPOIs(somePOIs, sliceDirection))
				{
					if (currentPOI.isSelected() && currentPOI.getColor() == aColor)
					{
						if (!storedCopy)
						{
							storeUndoCopy();
							storedCopy = true;
						}
						currentPOI.xLoc += xTrans;
						currentPOI.zLoc += yTrans;
						updatePOI(currentPOI);
						user.pointChangingStopped(currentPOI);
					}
				}
			}
			else if (sliceDirection == 2)
			{
				for (POI currentPOI : listPOIs(somePOIs, sliceDirection))
				{
					if (currentPOI.isSelected() && currentPOI.getColor() == aColor)
					{
						if (!storedCopy)
						{
							storeUndoCopy();
							storedCopy = true;
						}
						currentPOI.yLoc += xTrans;
						currentPOI.zLoc += yTrans;
						updatePOI(currentPOI);
						user.pointChangingStopped(currentPOI);
					}
				}
			}
		}
	}
		
	// Listed before any point moves, as updatePOI clears a moved point's next links.
	private List<POI> listPOIs(POI firstPOI, int sliceDirection)
	{
		List<POI> pois = new ArrayList<POI>();
		for (POI currentPOI = firstPOI; currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection))
			pois.add(currentPOI);
		return pois;
	}

	/**
	 * Counts across the axial chains, which reach every point once.
	 */
	public int getPointCount(int aColor)
	{
		int count = 0;
		POI currentPOI;
		for (int ctr=0; ctr<zDim; ctr++)
			if (pointsAxial[ctr] != null)
			{
				currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.getColor() == aColor)
						count++;
					currentPOI = currentPOI.getNextAxial();
				}
			}
		return count;
	}

	/**
	 * Works in two passes: the first counts the matches to size the array exactly, and the second
	 * fills it in axial order, from z 0 upward. Returns null, not an empty array, when no point
	 * has the colour.
	 */
	public Coordinate[] getPoints(int aColor)
	{
		int count = getPointCount(aColor);
		int index = 0;
		Coordinate[] coorsToReturn = null;
		POI currentPOI;
		if (count > 0)
		{
			coorsToReturn = new Coordinate[count];
			for (int ctr=0; ctr<zDim; ctr++)
				if (pointsAxial[ctr] != null)
				{
					currentPOI = pointsAxial[ctr];
					while (currentPOI != null)
					{
						if (currentPOI.getColor() == aColor)
							coorsToReturn[index++] = new Coordinate(currentPOI.getX(), currentPOI.getY(), currentPOI.getZ());
						currentPOI = currentPOI.getNextAxial();
					}
				}
		}
		return(coorsToReturn);
	}
	
	/**
	 * Uses the same count-then-fill passes as getPoints, but selects by selection state; returns
	 * null when nothing is selected.
	 */
	public Coordinate[] getAllSelectedPoints()
	{
		int count = 0;
		int index = 0;
		Coordinate[] coorsToReturn = null;
		POI currentPOI;
		for (int ctr=0; ctr<zDim; ctr++)
			if (pointsAxial[ctr] != null)
			{
				currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.isSelected())
						count++;
					currentPOI = currentPOI.getNextAxial();
				}
			}
		if (count > 0)
		{
			coorsToReturn = new Coordinate[count];
			for (int ctr=0; ctr<zDim; ctr++)
				if (pointsAxial[ctr] != null)
				{
					currentPOI = pointsAxial[ctr];
					while (currentPOI != null)
					{
						if (currentPOI.isSelected())
							coorsToReturn[index++] = new Coordinate(currentPOI.getX(), currentPOI.getY(), currentPOI.getZ());
						currentPOI = currentPOI.getNextAxial();
					}
				}
		}
		return(coorsToReturn);
	}

	/**
	 * The array holds the live POI objects, not copies, so changes made through it change the
	 * stored points. Order is ascending z, then chain order within a slice. Returns null when no
	 * points are stored.
	 */
	public POI[] getAllPOIs()
	{
		int count = 0;
		int index = 0;
		POI[] poisToReturn = null;
		POI currentPOI;
		for (int ctr=0; ctr<zDim; ctr++)
			if (pointsAxial[ctr] != null)
			{
				currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					count++;
					currentPOI = currentPOI.getNextAxial();
				}
			}
		if (count > 0) // if there is at least one POI
		{
			poisToReturn = new POI[count];
			for (int ctr=0; ctr<zDim; ctr++)
				if (pointsAxial[ctr] != null)
				{
					currentPOI = pointsAxial[ctr];
					while (currentPOI != null)
					{
						poisToReturn[index++] = currentPOI;
						currentPOI = currentPOI.getNextAxial();
					}
				}
		}
		return poisToReturn;
	}
	
	/**
	 * Holds live references to the selected points only, in axial order; returns null when none is
	 * selected.
	 */
	public POI[] getAllSelectedPOIs()
	{
		int count = 0;
		int index = 0;
		POI[] poisToReturn = null;
		POI currentPOI;
		for (int ctr=0; ctr<zDim; ctr++)
			if (pointsAxial[ctr] != null)
			{
				currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					if (currentPOI.isSelected())
						count++;
					currentPOI = currentPOI.getNextAxial();
				}
			}
		if (count > 0)
		{
			poisToReturn = new POI[count];
			for (int ctr=0; ctr<zDim; ctr++)
				if (pointsAxial[ctr] != null)
				{
					currentPOI = pointsAxial[ctr];
					while (currentPOI != null)
					{
						if (currentPOI.isSelected())
							poisToReturn[index++] = currentPOI;
						currentPOI = currentPOI.getNextAxial();
					}
				}
		}
		return poisToReturn;
	}
	
	/**
	 * Scans slices from index 0 upward in the chosen direction and returns the first point of the
	 * colour, so the result depends on direction: axial finds the lowest z, coronal the lowest y.
	 * Returns null when nothing matches or the direction is unknown.
	 */
	public POI getFirstPOI(int startDirection, int color)
	{
		POI currentPOI;
		if (startDirection == 0)
		{
			for (int ctr=0; ctr<zDim; ctr++)
			{
				currentPOI = pointsAxial[ctr];
				while(currentPOI != null)
				{
					if (currentPOI.getColor() == color)
						return currentPOI;
					else
						currentPOI = currentPOI.nextPOIAxial;
				}
			}
		}
		else if (startDirection == 1)
		{
			for (int ctr=0; ctr<yDim; ctr++)
			{
				currentPOI = pointsCoronal[ctr];
				while(currentPOI != null)
				{
					if (currentPOI.getColor() == color)
						return currentPOI;
					else
						currentPOI = currentPOI.nextPOICoronal;
				}
			}
		}
		else if (startDirection == 2)
		{
			for (int ctr=0; ctr<xDim; ctr++)
			{
				currentPOI = pointsSagittal[ctr];
				while(currentPOI != null)
				{
					if (currentPOI.getColor() == color)
						return currentPOI;
					else
						currentPOI = currentPOI.nextPOISagittal;
				}
			}
		}
		return null;
	}

	/**
	 * Searches cyclically for the next point that shares poi's colour. The first pass returns the
	 * first such point found after poi. If there is none, the second pass wraps around from slice
	 * 0 up to poi's slice and skips poi itself. For example, with same-colour point A in slice 1
	 * and poi in slice 4 and nothing after it, the second pass returns A. Returns null when poi is
	 * not in the chains or is the only point of its colour.
	 */
	public POI getNextPOI(int startSlice, int startDirection, POI poi)
	{
		POI currentPOI;
		int foundSlice = -1;
		int color = poi.getColor();
		if (startDirection == 0)
		{
			for (int ctr=0; ctr<zDim; ctr++)
			{
				currentPOI = pointsAxial[ctr];
				while(currentPOI != null)
				{
					if (foundSlice != -1 && currentPOI.getColor() == color)
						return currentPOI;
					if (currentPOI == poi) foundSlice = ctr;
					currentPOI = currentPOI.nextPOIAxial;
				}
			}
			// If poi was never found, foundSlice stays -1 and this pass does not run.
			for (int ctr=0; ctr<=foundSlice; ctr++)
			{
				currentPOI = pointsAxial[ctr];
				while(currentPOI != null)
				{
					if (currentPOI != poi && foundSlice != -1 && currentPOI.getColor() == color)
						return currentPOI;
					if (currentPOI == poi) foundSlice = ctr;
					currentPOI = currentPOI.nextPOIAxial;
				}
			}
		}
		else if (startDirection == 1)
		{
			for (int ctr=0; ctr<yDim; ctr++)
			{
				currentPOI = pointsCoronal[ctr];
				while(currentPOI != null)
				{
					if (foundSlice != -1 && currentPOI.getColor() == color)
						return currentPOI;
					if (currentPOI == poi) foundSlice = ctr;
					currentPOI = currentPOI.nextPOICoronal;
				}
			}
			for (int ctr=0; ctr<=foundSlice; ctr++)
			{
				currentPOI = pointsCoronal[ctr];
				while(currentPOI != null)
				{
					if (currentPOI != poi && foundSlice != -1 && currentPOI.getColor() == color)
						return currentPOI;
					if (currentPOI == poi) foundSlice = ctr;
					currentPOI = currentPOI.nextPOICoronal;
				}
			}
		}
		else if (startDirection == 2)
		{
			for (int ctr=0; ctr<xDim; ctr++)
			{
				currentPOI = pointsSagittal[ctr];
				while(currentPOI != null)
				{
					if (foundSlice != -1 && currentPOI.getColor() == color)
						return currentPOI;
					if (currentPOI == poi) foundSlice = ctr;
					currentPOI = currentPOI.nextPOISagittal;
				}
			}
			for (int ctr=0; ctr<=foundSlice; ctr++)
			{
				currentPOI = pointsSagittal[ctr];
				while(currentPOI != null)
				{
					if (currentPOI != poi && foundSlice != -1 && currentPOI.getColor() == color)
						return currentPOI;
					if (currentPOI == poi) foundSlice = ctr;
					currentPOI = currentPOI.nextPOISagittal;
				}
			}
		}
		return null;
	}

	/**
	 * Returns only the head of the chain, which is walked with that direction's own next link.
	 * Returns null for an empty slice or an unknown direction; a slice outside the array throws.
	 */
	public POI getPOIs(int slice, int sliceDirection)
	{
		if (sliceDirection == 0) return pointsAxial[slice];
		else if (sliceDirection == 1) return pointsCoronal[slice];
		else if (sliceDirection == 2) return pointsSagittal[slice];
		return null;
	}
		
	/**
	 * Checking the axial heads is enough, since addPOI links every stored point into an axial
	 * chain.
	 */
	public boolean hasPoints()
	{
		for (int ctr=0; ctr<zDim; ctr++) if (pointsAxial[ctr] != null) return true;
		return false;
	}
	
	public boolean hasPoints(int slice, int sliceDirection)
	{
		if (sliceDirection == 0) return (pointsAxial[slice] != null);
		else if (sliceDirection == 1) return (pointsCoronal[slice] != null);
		else if (sliceDirection == 2) return (pointsSagittal[slice] != null);
		return false;
	}
	
	/**
	 * Goes through addPOI(poi), so an undo copy is stored and the user is not notified.
	 */
	public void addPoint(Coordinate coor, int aColor) { addPOI(new POI(coor.xInt, coor.yInt, coor.zInt, aColor)); }
	
	public void addPOI(POI poi) { addPOI(poi, true, false); }
	
	public void addPOI(POI poi, boolean doStoreUndoCopy) { addPOI(poi, doStoreUndoCopy, false); }
	
	/**
	 * Points outside the volume are linked into no chain, yet isUsed is still set, the user is
	 * still attached, and the user is still notified if notify is true. The POI's axialSlice,
	 * coronalSlice and sagittalSlice fields choose the chains, and removePOI later relies on the
	 * same fields. Each chain appends at its tail, so points in a slice keep insertion order.
	 */
	public void addPOI(POI poi, boolean doStoreUndoCopy, boolean notify)
	{
		isUsed = true;
		if (poi.getX() >= 0 && poi.getX() < xDim &&
			poi.getY() >= 0 && poi.getY() < yDim &&
			poi.getZ() >= 0 && poi.getZ() < zDim)
		{
			// The undo copy is taken only after the bounds check passes, so a rejected point
			// leaves the clipboards unchanged.
			if (doStoreUndoCopy) storeUndoCopy();
			
			POI current;
			if (pointsAxial[poi.axialSlice] == null) pointsAxial[poi.axialSlice] = poi;
			else
			{
				current = pointsAxial[poi.axialSlice];
				while (current.nextPOIAxial != null) current = current.nextPOIAxial;
				current.nextPOIAxial = poi;
			}
			if (pointsCoronal[poi.coronalSlice] == null) pointsCoronal[poi.coronalSlice] = poi;
			else
			{
				current = pointsCoronal[poi.coronalSlice];
				while (current.nextPOICoronal != null) current = current.nextPOICoronal;
				current.nextPOICoronal = poi;
			}
			if (pointsSagittal[poi.sagittalSlice] == null) pointsSagittal[poi.sagittalSlice] = poi;
			else
			{
				current = pointsSagittal[poi.sagittalSlice];
				while (current.nextPOISagittal != null) current = current.nextPOISagittal;
				current.nextPOISagittal = poi;
			}
		}
		poi.setUser(user);
		if (notify) user.pointAdded(poi);
	}
	
	/**
	 * Adds reflected copies of the selected points in the given direction and leaves the originals
	 * in place. The copies are collected into newPOIs before any is added, so the walk sees only
	 * the original points. Copies are deselected and take the given colour. One undo copy comes
	 * first. The bounds check before addPOI matters because addPOI with notify true would notify
	 * the user even for a copy it refuses to store.
	 */
	public void reflectPOIs(int sliceDirection, boolean vertical, int line, int color)
	{
		storeUndoCopy();
		POI current, clonedCopy;
		int ctrNew = 0, count = 0;
		if (sliceDirection == 0)
		{
			for (int ctr=0; ctr<zDim; ctr++)
				for (current=pointsAxial[ctr]; current!=null; current=current.nextPOIAxial)
					if (current.isSelected()) count++;
			POI[] newPOIs = new POI[count];

			for (int ctr=0; ctr<zDim; ctr++) // make copies of selected points
				for (current=pointsAxial[ctr]; current!=null; current=current.nextPOIAxial)
					if (current.isSelected())
					{
						clonedCopy = (POI) current.clone();
						clonedCopy.reflectPOI(sliceDirection, vertical, line);
						clonedCopy.setSelectedState(false);
						clonedCopy.setColor(color);
						newPOIs[ctrNew++] = clonedCopy;
					}
			for (int ctr=0; ctr<ctrNew; ctr++) // add new points
				if (newPOIs[ctr].getX() >= 0 && newPOIs[ctr].getX() < xDim &&
					newPOIs[ctr].getY() >= 0 && newPOIs[ctr].getY() < yDim &&
					newPOIs[ctr].getZ() >= 0 && newPOIs[ctr].getZ() < zDim)
					addPOI(newPOIs[ctr], false, true);
		}
		else if (sliceDirection == 1)
		{
			for (int ctr=0; ctr<yDim; ctr++)
				for (current=pointsCoronal[ctr]; current!=null; current=current.nextPOICoronal)
					if (current.isSelected()) count++;
			POI[] newPOIs = new POI[count];

			for (int ctr=0; ctr<yDim; ctr++) // make copies of selected points
				for (current=pointsCoronal[ctr]; current!=null; current=current.nextPOICoronal)
					if (current.isSelected())
					{
						clonedCopy = (POI) current.clone();
						clonedCopy.reflectPOI(sliceDirection, vertical, line);
						clonedCopy.setSelectedState(false);
						clonedCopy.setColor(color);
						newPOIs[ctrNew++] = clonedCopy;
					}
			for (int ctr=0; ctr<ctrNew; ctr++) // add new points
				if (newPOIs[ctr].getX() >= 0 && newPOIs[ctr].getX() < xDim &&
					newPOIs[ctr].getY() >= 0 && newPOIs[ctr].getY() < yDim &&
					newPOIs[ctr].getZ() >= 0 && newPOIs[ctr].getZ() < zDim)
					addPOI(newPOIs[ctr], false, true);
		}
		else if (sliceDirection == 2)
		{
			for (int ctr=0; ctr<xDim; ctr++)
				for (current=pointsSagittal[ctr]; current!=null; current=current.nextPOISagittal)
					if (current.isSelected()) count++;
			POI[] newPOIs = new POI[count];

			for (int ctr=0; ctr<xDim; ctr++) // make copies of selected points
				for (current=pointsSagittal[ctr]; current!=null; current=current.nextPOISagittal)
					if (current.isSelected())
					{
						clonedCopy = (POI) current.clone();
						clonedCopy.reflectPOI(sliceDirection, vertical, line);
						clonedCopy.setSelectedState(false);
						clonedCopy.setColor(color);
						newPOIs[ctrNew++] = clonedCopy;
					}
			for (int ctr=0; ctr<ctrNew; ctr++) // add new points
				if (newPOIs[ctr].getX() >= 0 && newPOIs[ctr].getX() < xDim &&
					newPOIs[ctr].getY() >= 0 && newPOIs[ctr].getY() < yDim &&
					newPOIs[ctr].getZ() >= 0 && newPOIs[ctr].getZ() < zDim)
					addPOI(newPOIs[ctr], false, true);
		}
	}
		
	/**
	 * Searches only the axial chain at coor's z. Each match is removed through removePOI(current),
	 * which stores its own undo copy. The walk goes on from a removed point because that point
	 * keeps its next link.
	 */
	public void removePoint(Coordinate coor, int aColor)
	{
		POI current = pointsAxial[coor.zInt]; // get first POI in slice's linked list
		while (current != null)
		{
			if (current.getX() == coor.xInt && current.getY() == coor.yInt && current.getColor() == aColor)
				removePOI(current);
			current = current.nextPOIAxial;
		}
	}
	
	public void removePOI(POI poi)
	{
		removePOI(poi, true);
	}
	
	private void removePOI(POI poi, boolean storeCopy)
	{
		removePOI(poi, storeCopy, false);
	}
	
	/**
	 * Unlinks poi from one chain in each direction, chosen by its slice fields; a chain that does
	 * not contain poi is left as it is. The undo copy is taken before unlinking, so it still
	 * includes poi. The removed POI's own next links are not cleared, which lets callers keep
	 * walking from it.
	 */
	public void removePOI(POI poi, boolean storeCopy, boolean notifyUser)
	{
		if (storeCopy) storeUndoCopy();  // preserves current version first
		POI current = null, previous = null;
	
		current = pointsAxial[poi.axialSlice];
		while (current != null)
		{
			if (current == poi) // found POI to remove
			{
				if (previous != null)
					previous.nextPOIAxial = current.nextPOIAxial;
				else
					pointsAxial[poi.axialSlice] = current.nextPOIAxial;
			}
			previous = current;
			current = current.nextPOIAxial;
		}
		previous = null;
		current = pointsCoronal[poi.coronalSlice];
		while (current != null)
		{
			if (current == poi)
			{
				if (previous != null)
					previous.nextPOICoronal = current.nextPOICoronal;
				else
					pointsCoronal[poi.coronalSlice] = current.nextPOICoronal;
			}
			previous = current;
			current = current.nextPOICoronal;
		}
		previous = null;
		current = pointsSagittal[poi.sagittalSlice];
		while (current != null)
		{
			if (current == poi)
			{
				if (previous != null)
					previous.nextPOISagittal = current.nextPOISagittal;
				else
					pointsSagittal[poi.sagittalSlice] = current.nextPOISagittal;
			}
			previous = current;
			current = current.nextPOISagittal;
		}
		if (notifyUser) poi.notifyUserOfDeletion();
	}

	public boolean isDirty() { return isDirty; }
	
	public void setDirtyState(boolean bool) { isDirty = bool; }
	
	/**
	 * Clears every coronal and sagittal head and resets each point's coronal and sagittal links
	 * before appending it, so stale links on clones or moved points cannot join chains. Points go
	 * to coronal chain y and sagittal chain x in axial order, so those chains list points by
	 * ascending z. Undo and redo need this because they swap only the axial heads.
	 */
	protected void reconcileWithAxial() // rebuilds coronal and sagittal lists from the axial lists
	{
		POI currentPOI, currentPOICor, currentPOISag;
		for (int ctr=0; ctr<yDim; ctr++) pointsCoronal[ctr] = null;
		for (int ctr=0; ctr<xDim; ctr++) pointsSagittal[ctr] = null;
		for (int ctr=0; ctr<zDim; ctr++) // through all axial slices
		{
			if (pointsAxial[ctr] != null)
			{
				currentPOI = pointsAxial[ctr];
				while (currentPOI != null)
				{
					currentPOI.setNextCoronal(null);
					currentPOI.setNextSagittal(null);
					int yLoc = currentPOI.getY();
					if (pointsCoronal[yLoc] == null) pointsCoronal[yLoc] = currentPOI;
					else
					{
						currentPOICor = pointsCoronal[yLoc];
						while (currentPOICor.getNextCoronal() != null) currentPOICor = currentPOICor.getNextCoronal();
						currentPOICor.setNextCoronal(currentPOI);
					}
					int xLoc = currentPOI.getX();
					if (pointsSagittal[xLoc] == null) pointsSagittal[xLoc] = currentPOI;
					else
					{
						currentPOISag = pointsSagittal[xLoc];
						while (currentPOISag.getNextSagittal() != null) currentPOISag = currentPOISag.getNextSagittal();
						currentPOISag.setNextSagittal(currentPOI);
					}
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
	}
	
	//
	// undo-redo clipboards
	//
	
	public void resetClipboards()
	{
		// Drops both snapshots, so neither undo nor redo is offered until the next storeUndoCopy.
		hasRedo = hasUndo = false;
		for (int ctr=0; ctr<zDim; ctr++)
			pointsRedo[ctr] = pointsUndo[ctr] = null;
	}
	
	public boolean hasUndo() { return hasUndo; }
	
	public boolean hasRedo() { return hasRedo; }
	
	/**
	 * Swaps in the single redo snapshot and saves the current axial chains as the undo snapshot.
	 * The other chains are then rebuilt, the selection is cleared and the user is told to refresh.
	 */
	public void redo()
	{
		// move redo -> current (shuffle current -> undo)
		hasRedo = false;
		hasUndo = true;
		isDirty = true;
		for (int ctr=0; ctr<zDim; ctr++)
		{
			pointsUndo[ctr] = pointsAxial[ctr];
			pointsAxial[ctr] = pointsRedo[ctr];
			pointsRedo[ctr] = null;
		}
		reconcileWithAxial();
		deselectAll();
		if (user != null) user.updateAllPoints();
	}
	
	/**
	 * The mirror of redo: the current chains become the redo snapshot and the undo snapshot
	 * becomes current. A second undo with no edit in between finds pointsUndo emptied, because
	 * each slot is set to null here.
	 */
	public void undo()
	{	
		// move undo -> current (shuffle  current -> redo)
		hasRedo = true;
		hasUndo = false;
		isDirty = true;
		for (int ctr=0; ctr<zDim; ctr++)
		{
			pointsRedo[ctr] = pointsAxial[ctr];
			pointsAxial[ctr] = pointsUndo[ctr];
			pointsUndo[ctr] = null;
		}
		reconcileWithAxial();
		deselectAll();
		if (user != null) user.updateAllPoints();
	}
	
	/**
	 * Deep-copies each axial chain: every point is cloned, deselected and linked with setNextAxial
	 * in the same order. Only one level is kept, so this overwrites the previous undo snapshot.
	 * Clearing hasRedo hides redo after a new edit, although pointsRedo keeps its chains until the
	 * next undo or redo overwrites them.
	 */
	public void storeUndoCopy() // first copies current -> undo (for undo-redo)
	{
		isDirty = hasUndo = true;
		hasRedo = false;
		POI currentUndoPOI;
		POI currentPOI;
		POI nextPOI;
		for (int ctr=0; ctr<zDim; ctr++)
		{
			pointsUndo[ctr] = null;
			if (pointsAxial[ctr] != null) // if slice has points
			{
				pointsUndo[ctr] = (POI) pointsAxial[ctr].clone();
				pointsUndo[ctr].setSelectedState(false);
				currentUndoPOI = pointsUndo[ctr];
				currentPOI = pointsAxial[ctr].getNextAxial();
				while (currentPOI != null)
				{
					nextPOI = (POI) currentPOI.clone();
					nextPOI.setSelectedState(false);
					currentUndoPOI.setNextAxial(nextPOI);
					currentUndoPOI = nextPOI;
					currentPOI = currentPOI.getNextAxial();
				}
			}
		}
	}
	
	public boolean isUsed() { return isUsed; }
	
	/**
	 * Replaces every chain and clipboard with fresh arrays of the same sizes; the user stays
	 * attached.
	 */
	public void reset()
	{
		pointsAxial = new POI[zDim];
		pointsCoronal = new POI[yDim];
		pointsSagittal = new POI[xDim];
		pointsUndo = new POI[zDim];
		pointsRedo = new POI[zDim];
		hasUndo = hasRedo = isUsed = isDirty = false;
	}
	
	/**
	 * Writes each point as five shorts (header, colour, x, y, z), so 10 bytes per point in
	 * ByteBuffer's default big-endian order; for example, 3 points give a count of 15 and a
	 * 30-byte array. Each value is cast to short, keeping only its low 16 bits. Selection and undo
	 * state are not saved. Returns null when no points are stored.
	 */
	public byte[] getData()
	{
		if (!hasPoints()) return null; // nothing to save
		ByteBuffer buffer = null;
		try
		{
			int count = 0;
			POI currentPOI;
			for (int ctr=0; ctr<zDim; ctr++)
				for (currentPOI=pointsAxial[ctr]; currentPOI!=null; currentPOI=currentPOI.getNextAxial())
					count+=5;
			buffer = ByteBuffer.allocate(count*2); // short is 2 bytes...
			for (int ctr=0; ctr<zDim; ctr++)
				for (currentPOI=pointsAxial[ctr]; currentPOI!=null; currentPOI=currentPOI.getNextAxial())
				{
					buffer.putShort((short)POI_HEADER);
					buffer.putShort((short)currentPOI.getColor());
					buffer.putShort((short)currentPOI.getX());
					buffer.putShort((short)currentPOI.getY());
					buffer.putShort((short)currentPOI.getZ());
				}
		}
		catch (Exception ex)
		{
			System.err.println("Problem getting POI data!");
			System.err.println(ex.getMessage());
			if (AppLogger.isDebugEnabled()) ex.printStackTrace(System.err);
		}
		return buffer.array();
	}
	
	/**
	 * Reads shorts in turn. A short equal to POI_HEADER starts a record of colour, x, y and z, and
	 * any other short is skipped on its own. Points are added to those already stored, with no
	 * undo copy and no notification. Records with coordinates outside the volume are dropped by
	 * addPOI's bounds check. A truncated final record throws BufferUnderflowException, which is
	 * caught and reported, and the points read before it are kept.
	 */
	public void putData(byte[] someData)
	{
		short current = 0;
		ByteBuffer buffer = ByteBuffer.wrap(someData);
		int aX, aY, aZ, aColor;
		try
		{
			while (buffer.hasRemaining())
			{
				current = buffer.getShort();
				if (current == POI_HEADER)
				{
					aColor = (int) buffer.getShort();
					aX = (int) buffer.getShort();
					aY = (int) buffer.getShort();
					aZ = (int) buffer.getShort();
					addPOI(new POI(aX, aY, aZ, aColor), false); // add POI but don't store undo copy
				}
			}
		}
		catch (Exception ex)
		{
			System.err.println("Problem putting POI data!");
			System.err.println(ex.getMessage());
			if (AppLogger.isDebugEnabled()) ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Collects the points of one slice whose in-plane coordinates fall in bounds, using the same
	 * axis pairs as translate: (x, y) for axial, (x, z) for coronal and (y, z) for sagittal.
	 * Rectangle.contains includes the left and top edges and excludes the right and bottom ones,
	 * so bounds at (10, 10) sized 5 by 5 accept x from 10 to 14. Returns null for an unknown
	 * direction and an empty Vector for an empty slice.
	 */
	public Vector<POI> findAllPOIsWithinBounds(Rectangle bounds, int slice, int sliceDirection)
	{
		Vector<POI> poisWithinBounds = new Vector<POI>();
		POI[] pointsSlice = null;
		POI currentPOI = null;
		
		if (sliceDirection == 0) // axial
		{
			pointsSlice = pointsAxial;
		}
		else if (sliceDirection == 1) // coronal
		{
			pointsSlice = pointsCoronal;
		}
		else if (sliceDirection == 2) // sagittal
		{
			pointsSlice = pointsSagittal;
		}
		else return null; // error!
		if (pointsSlice[slice] != null)
		{
			currentPOI = pointsSlice[slice];
			while (currentPOI != null)
			{
				if (sliceDirection == 0)
				{
					if (bounds.contains(currentPOI.xLoc, currentPOI.yLoc))
						poisWithinBounds.add(currentPOI);
				}
				else if (sliceDirection == 1)
				{
					if (bounds.contains(currentPOI.xLoc, currentPOI.zLoc))
						poisWithinBounds.add(currentPOI);
				}
				
				else if (sliceDirection == 2)
				{
					if (bounds.contains(currentPOI.yLoc, currentPOI.zLoc))
						poisWithinBounds.add(currentPOI);
				}
				currentPOI = currentPOI.getNext(sliceDirection);
			}
		}
		return poisWithinBounds;
	}

	public double getXSize() { return xSize; }
	
	public double getYSize() { return ySize; }
	
	public double getZSize() { return zSize; }
	
	public int getMainSliceDirection() { return user.getMainSliceDirection(); }
	
	public int getMainSliceNumber() { return user.getMainSliceNumber(); }
	
	public int getAxialSliceNumber() { return user.getAxialSliceNumber(); }
	
	public int getCoronalSliceNumber() { return user.getCoronalSliceNumber(); }
	
	public int getSagittalSliceNumber() { return user.getSagittalSliceNumber(); }

	/**
	 * Holds the live POIs as the roi Point type; returns an empty list, not null, when no points
	 * are stored.
	 */
	public List<edu.garsalio.ric.roi.Point> getUsedPoints()
	{
		List<edu.garsalio.ric.roi.Point> points = new ArrayList<edu.garsalio.ric.roi.Point>();
		POI[] pois = getAllPOIs();
		if (pois != null)
			for (POI poi : pois)
				points.add(poi);
		return points;
	}

	/**
	 * Selected points only, as live objects; returns an empty list when none is selected.
	 */
	public List<edu.garsalio.ric.roi.Point> getSelectedPoints()
	{
		List<edu.garsalio.ric.roi.Point> points = new ArrayList<edu.garsalio.ric.roi.Point>();
		POI[] pois = getAllSelectedPOIs();
		if (pois != null)
			for (POI poi : pois)
				points.add(poi);
		return points;
	}

}
