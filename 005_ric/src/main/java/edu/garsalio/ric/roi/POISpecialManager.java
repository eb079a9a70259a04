package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;
import java.awt.Point;

/*
 * This class handles Color Points in an ROI. It allows multiple points to exist on the same
 * slice. The POIs are stored in special data structures with links to other slices.
 */

public class POISpecialManager implements PointsSpecialManager
{
    private final POI[] pointsAxial;
    private final POI[] pointsCoronal;
    private final POI[] pointsSagittal;
    private final int xDim;
    private final int yDim;
    private final int zDim;
    private final POIUser user;

    /**
     * Each array holds one linked-list head per slice: axial is indexed by z, coronal by y and
     * sagittal by x. A POI inside the bounds is linked into exactly one list of each array.
     */
    public POISpecialManager(int dimX, int dimY, int dimZ, POIUser aUser)
    {
        xDim = dimX;
        yDim = dimY;
        zDim = dimZ;
        pointsAxial = new POI[zDim];
        pointsCoronal = new POI[yDim];
        pointsSagittal = new POI[xDim];
        user = aUser;
    }

    /**
     * Update a POI's position in the ROI by ensuring it is contained fully in the image dimensions, removing it, and adding it again.
     * @param updatingPOI the POI to update.
     */
    public void updatePOI(POI updatingPOI)
    {
        // Each axis is clamped into 0..dim-1. For example, with xDim 256, x 300 becomes 255 and x
        // -4 becomes 0.
        int xLoc = updatingPOI.getX();
        int yLoc = updatingPOI.getY();
        int zLoc = updatingPOI.getZ();

        if(xLoc < 0)
        {
            xLoc = 0;
        }
        else if(xLoc >= xDim)
        {
            xLoc = xDim - 1;
        }

        if(yLoc < 0)
        {
            yLoc = 0;
        }
        else if(yLoc >= yDim)
        {
            yLoc = yDim - 1;
        }

        if(zLoc < 0)
        {
            zLoc = 0;
        }
        else if(zLoc >= zDim)
        {
            zLoc = zDim - 1;
        }

        updatingPOI.updatePOI(new Point(xLoc, yLoc), zLoc, 0);
        // removePOI finds the POI through its axialSlice, coronalSlice and sagittalSlice fields,
        // so it runs before reconcileSlices changes them.
        removePOI(updatingPOI);
        // addPOI appends at the tail and keeps the POI's own next links. Any stale links would
        // chain the old neighbours onto the new list, so they are cleared first.
        updatingPOI.clearNext();
        updatingPOI.reconcileSlices();
        addPOI(updatingPOI);
    }

    /**
     * Get all the points that are of a color <code>aColor</code>.
     * @return an array of 3D coordinates including the result, if any; null if none.
     */
    public Coordinate[] getPoints(Color aColor)
    {
        // There are two passes, one to count and one to fill, so the array has the exact size. The
        // result is null rather than an empty array when nothing matches.
        int count = 0;
        int index = 0;
        Coordinate[] coorsToReturn = null;

        // Only the axial lists are scanned, because each stored POI is in exactly one of them.
        // This avoids counting a POI three times.
        for(int ctr = 0; ctr < zDim; ctr++)
        {
            if(pointsAxial[ctr] != null)
            {
                for(POI currentPOI = pointsAxial[ctr]; currentPOI != null; currentPOI = currentPOI.getNextAxial())
                {
                    // Colors are compared with ==, so only the same Color instance that was stored
                    // will match.
                    if(currentPOI.getSpecialColor() == aColor)
                        count++;
                }
            }
        }

        if(count > 0)
        {
            coorsToReturn= new Coordinate[count];
            for(int ctr = 0; ctr < zDim; ctr++)
            {
                if(pointsAxial[ctr] != null)
                {
                    for(POI currentPOI = pointsAxial[ctr]; currentPOI != null; currentPOI = currentPOI.getNextAxial())
                    {
                        if(currentPOI.getSpecialColor() == aColor)
                            coorsToReturn[index++] = new Coordinate(currentPOI.getX(), currentPOI.getY(), currentPOI.getZ());
                    }
                }
            }
        }

        return coorsToReturn;
    }

    /**
     * Get the POIs on a particular slice.
     * @param slice the current slice.
     * @param sliceDirection the current slice direction.
     * @return the POI at that slice; null if none.
     */
    public POI getPOIs(int slice, int sliceDirection)
    {
        // Direction 0 is axial, 1 is coronal and 2 is sagittal; any other value gives null. The
        // result is the head of a linked list, not a single POI. A slice outside the array throws
        // ArrayIndexOutOfBoundsException.
        if(sliceDirection == 0)
            return pointsAxial[slice];
        else if(sliceDirection == 1)
            return pointsCoronal[slice];
        else if(sliceDirection == 2)
            return pointsSagittal[slice];
        else
            return null;
    }

    /**
     * Get whether any points are in the ROI.
     * @return true if points are in the ROI; false otherwise.
     */
    public boolean hasPoints()
    {
        // Checking the axial heads is enough, because addPOI links a POI into all three arrays or
        // into none.
        for(int ctr = 0; ctr < zDim; ctr++)
        {
            if(pointsAxial[ctr] != null)
                return true;
        }

        return false;
    }

    /**
     * Get whether any points are in the ROI on a particular slice.
     * @param slice the current slice.
     * @param sliceDirection the current slice direction.
     * @return true if points are in the ROI; false otherwise.
     */
    public boolean hasPoints(int slice, int sliceDirection)
    {
        if(sliceDirection == 0)
            return pointsAxial[slice] != null;
        else if(sliceDirection == 1)
            return pointsCoronal[slice] != null;
        else if(sliceDirection == 2)
            return pointsSagittal[slice] != null;
        else
            return false;
    }

    /**
     * Add a point to the ROI.
     * @param coor the coordinates of the point to add.
     * @param aColor the color of the point to add.
     */
    public void addPoint(Coordinate coor, Color aColor)
    {
        // The immutable variant below differs only in the final constructor argument.
        POI aPOI = new POI(coor.xInt, coor.yInt, coor.zInt, -1, false);
        aPOI.setSpecialColor(aColor);
        addPOI(aPOI);
    }

    /**
     * Add an immutable point to the ROI.
     * @param coor the coordinates of the point to add.
     * @param aColor the color of the point to add.
     */
    public void addImmutablePoint(Coordinate coor, Color aColor)
    {
        POI aPOI = new POI(coor.xInt, coor.yInt, coor.zInt, -1, true);
        aPOI.setSpecialColor(aColor);
        addPOI(aPOI);
    }

    /**
     * Add a POI to the ROI.
     * @param poi the POI to add.
     */
    public void addPOI(POI poi)
    {
        poi.setSpecialState(true);
        poi.setSelectedState(true);

        // A POI outside the image is not stored, but it still gets its special, selected and user
        // state. It must not already be in the lists: appending it behind itself would make a list
        // loop back on itself.
        if(poi.getX() >= 0 && poi.getX() < xDim && poi.getY() >= 0 && poi.getY() < yDim && poi.getZ() >= 0 && poi.getZ() < zDim)
        {
            if(pointsAxial[poi.axialSlice] == null)
                pointsAxial[poi.axialSlice] = poi;
            else
            {
                POI current = pointsAxial[poi.axialSlice];

                // Appending walks to the tail, which costs time linear in the number of POIs on
                // that slice.
                for(; current.nextPOIAxial != null; current = current.nextPOIAxial);
                current.nextPOIAxial = poi;
            }

            if(pointsCoronal[poi.coronalSlice] == null)
                pointsCoronal[poi.coronalSlice]	= poi;
            else
            {
                POI current = pointsCoronal[poi.coronalSlice];

                for(; current.nextPOICoronal != null; current = current.nextPOICoronal);
                current.nextPOICoronal = poi;
            }

            if(pointsSagittal[poi.sagittalSlice] == null)
                pointsSagittal[poi.sagittalSlice] = poi;
            else
            {
                POI current = pointsSagittal[poi.sagittalSlice];

                for(; current.nextPOISagittal != null; current = current.nextPOISagittal);
                current.nextPOISagittal = poi;
            }
        }

        poi.setUser(user);
    }

    /**
     * Remove a point from the ROI.
     * @param coor the coordinates of the point to remove.
     * @param aColor the color for that point.
     */
    public void removePoint(Coordinate coor, Color aColor)
    {
        POI current;

        // coor.zInt indexes the axial array directly, so it must lie in 0..zDim-1. Every match on
        // the slice is removed. The loop can keep walking because removePOI leaves the removed
        // node's own next link in place.
        for(current = pointsAxial[coor.zInt]; current != null; current = current.nextPOIAxial)
        {
            if((current.getX() == coor.xInt) && (current.getY() == coor.yInt) && (current.getSpecialColor() == aColor))
                removePOI(current);
        }
    }

    /**
     * Remove a POI from the ROI.
     * @param poi the POI to remove.
     */
    public void removePOI(POI poi)
    {
        // The three lists are unlinked independently. A POI that is absent from a list leaves that
        // list unchanged.
        POI previous = null;
        POI current = pointsAxial[poi.axialSlice];

        for(; current != null; current = current.nextPOIAxial)
        {
            if(current == poi)
            {
                if(previous != null)
                    previous.nextPOIAxial = current.nextPOIAxial;
                else
                    pointsAxial[poi.axialSlice] = current.nextPOIAxial;
            }

            previous = current;
        }

        previous = null;
        current = pointsCoronal[poi.coronalSlice];

        for(; current != null; current = current.nextPOICoronal)
        {
            if(current == poi)
            {
                if(previous != null)
                    previous.nextPOICoronal = current.nextPOICoronal;
                else
                    pointsCoronal[poi.coronalSlice] = current.nextPOICoronal;
            }

            previous = current;
        }

        previous = null;
        current = pointsSagittal[poi.sagittalSlice];

        for(; current != null; current = current.nextPOISagittal)
        {
            if(current == poi)
            {
                if(previous != null)
                    previous.nextPOISagittal = current.nextPOISagittal;
                else
                    pointsSagittal[poi.sagittalSlice] = current.nextPOISagittal;
            }

            previous = current;
        }
    }

    /**
     * Set whether a point on the ROI is highlighted.
     * @param coor the coordinates of the POI.
     * @param aColor its color.
     * @param highlight whether it is to be highlighted.
     */
    public void setPointHighlightState(Coordinate coor, Color aColor, boolean highlight)
    {
        POI current;

        for(current = pointsAxial[coor.zInt]; current != null; current = current.nextPOIAxial)
        {
            if((current.getX() == coor.xInt) && (current.getY() == coor.yInt) && (current.getSpecialColor() == aColor))
                current.setHighlighted(highlight);
        }
    }

    /**
     * Clears the coronal and sagittal POI lists and rebuilds them so they mirror the axial POI structure.
     */
    protected void reconcileWithAxial()
    {
        int ctr, xLoc, yLoc;
        POI currentPOI, currentPOICor, currentPOISag;

        // The coronal and sagittal heads are rebuilt from scratch, with every POI taken from the
        // axial lists in slice order.
        for(ctr = 0; ctr < yDim; ctr++)
            pointsCoronal[ctr] = null;

        for(ctr = 0; ctr < xDim; ctr++)
            pointsSagittal[ctr] = null;

        for(ctr = 0; ctr < zDim; ctr++)
        {
            if(pointsAxial[ctr] != null)
            {
                for(currentPOI = pointsAxial[ctr]; currentPOI != null; currentPOI = currentPOI.getNextAxial())
                {
                    // Old links are cleared before appending, so each rebuilt list ends in null
                    // and does not run into a previous list.
                    currentPOI.setNextCoronal(null);
                    currentPOI.setNextSagittal(null);
                    yLoc = currentPOI.getY();

                    // getY and getX index the arrays directly, so every axial POI must lie inside
                    // the image.
                    if(pointsCoronal[yLoc] == null)
                        pointsCoronal[yLoc] = currentPOI;
                    else
                    {
                        currentPOICor = pointsCoronal[yLoc];

                        for(; currentPOICor.getNextCoronal() != null; currentPOICor = currentPOICor.getNextCoronal());
                        currentPOICor.setNextCoronal(currentPOI);
                    }

                    xLoc = currentPOI.getX();

                    if(pointsSagittal[xLoc] == null)
                        pointsSagittal[xLoc] = currentPOI;
                    else
                    {
                        currentPOISag = pointsSagittal[xLoc];

                        for(; currentPOISag.getNextSagittal() != null; currentPOISag = currentPOISag.getNextSagittal());
                        currentPOISag.setNextSagittal(currentPOI);
                    }
                }
            }
        }
    }
}
