/*
 * Indexes the special points of a volume three ways at once, with arrays of chain heads per axial
 * (z), coronal (y) and sagittal (x) slice. Each POI is linked into one chain of each array by its
 * own next pointer. Adding appends a point to the tail of all three chains and removing unlinks it
 * from all three, so the indexes stay consistent only if every change goes through those two
 * private methods. Public lookups by colour walk the axial index only and match Color objects by
 * reference. Moving a point clamps it to the volume, then removes, relinks and re-adds it, in that
 * order.
 */
package edu.garsalio.ric.roi.points.manager;

import edu.garsalio.ric.roi.PointsSpecialManager;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;
import java.awt.Point;

public class POISpecialManager implements PointsSpecialManager {
    private final PointUser user;
    private final PointListener listener;
    
    /**
     * Heads are indexed by the POI's slice fields; the axial chains follow getNextAxial, the
     * coronal ones getNextCoronal and the sagittal ones getNextSagittal.
     */
    private final POI[] pointsAxial; 
    private final POI[] pointsCoronal;
    private final POI[] pointsSagittal;
    
    private final int xDim,yDim,zDim;                               //used to bounds check the locations of new
                                                                    //POIs
    
    public POISpecialManager(final int dimX, final int dimY, final int dimZ, PointListener listener, PointUser user) {
        this.xDim = dimX;
        this.yDim = dimY;
        this.zDim = dimZ;
        // Sized by the dimensions so every in-bounds point has a slot; a zero dimension leaves an
        // array empty, and addPOI then files nothing.
        pointsAxial = new POI[zDim];
        pointsCoronal = new POI[yDim];
        pointsSagittal = new POI[xDim];
        
        this.listener = listener;
        this.user = user;
	
    }
	
    /**
     * Same as addPoint except the POI is built with its last constructor flag set to true.
     */
    public void addImmutablePoint(final Coordinate coor, final Color aColor) {
        final POI aPOI = new POI(coor.xInt,coor.yInt,coor.zInt,-1,true);
        aPOI.setSpecialColor(aColor);
        addPOI(aPOI);
    }
	
    /**
     * Points outside the volume still get a listener and user but are not filed, so no lookup here
     * can find them.
     */
    public void addPoint(final Coordinate coor, final Color aColor) {
    	final POI aPOI = new POI(coor.xInt,coor.yInt,coor.zInt,-1,false);
        aPOI.setSpecialColor(aColor);
        addPOI(aPOI);
    }
	
    /**
     * Makes two passes over the axial chains: the first counts matches so the array can be sized
     * exactly, and the second fills it. Returns null, not an empty array, when nothing matches.
     * Colours are compared with ==, so an equal Color made elsewhere does not match. Each point
     * sits in one axial chain, so none is listed twice.
     */
    public Coordinate[] getPoints(final Color aColor) {
    	int count = 0;
        int index = 0;
        Coordinate[] coorsToReturn = null;
        for (int ctr=0;ctr<zDim;ctr++) {
            if (pointsAxial[ctr]!=null) {
                for (POI currentPOI = pointsAxial[ctr];currentPOI!=null;currentPOI=currentPOI.getNextAxial()) {
                    if (currentPOI.getSpecialColor()==aColor) {count++;}
                }
            }
        }
        if (count>0) {
            coorsToReturn = new Coordinate[count];
            for (int ctr=0;ctr<zDim;ctr++) {
                if (pointsAxial[ctr]!=null) {
                    for (POI currentPOI = pointsAxial[ctr];currentPOI!=null;currentPOI=currentPOI.getNextAxial()) {
                        if (currentPOI.getSpecialColor()==aColor) {coorsToReturn[index++]=new Coordinate(currentPOI.getX(),currentPOI.getY(),currentPOI.getZ());}
                    }
                }
            }
        }
        return coorsToReturn;
    }
    
    // sliceDirection: 0 = axial, 1 = coronal, 2 = sagittal
    public POI getPOIs(final int slice, final int sliceDirection) {
        // Any direction other than 0, 1 or 2 yields null; a slice outside its array throws
        // ArrayIndexOutOfBoundsException.
        if (sliceDirection == 0) {return pointsAxial[slice];}
        else if (sliceDirection  == 1) {return pointsCoronal[slice];}
        else if (sliceDirection == 2) {return pointsSagittal[slice];}
        return null;
    }
    
    public boolean hasPoints(final int slice, final int sliceDirection) {
        if (sliceDirection == 0) {return (pointsAxial[slice]!=null);}
        else if (sliceDirection  == 1) {return (pointsCoronal[slice]!=null);}
        else if (sliceDirection == 2) {return (pointsSagittal[slice]!=null);}
        return false;
    }
    
    /**
     * Removes every matching point in the z chain. Walking on after removePOI works because
     * removal relinks the neighbours but leaves the removed point's own next link, which still
     * leads into the chain.
     */
    public void removePoint(final Coordinate coor, final Color aColor) {
        POI current = pointsAxial[coor.zInt];
	while (current != null) {
            if ((current.getX()==coor.xInt) && (current.getY()==coor.yInt) && (current.getSpecialColor()==aColor)) {removePOI(current);}
            current = current.getNextAxial();
        }
    }
    
    /**
     * Matches points the same way as removePoint; every match changes highlight state and stays
     * linked.
     */
    public void setPointHighlightState(final Coordinate coor, final Color aColor, final boolean highlight) {
        POI current = pointsAxial[coor.zInt];
	while (current != null) {
            if ((current.getX()==coor.xInt) && (current.getY()==coor.yInt) && (current.getSpecialColor()==aColor)) {current.setHighlighted(highlight);}
            current = current.getNextAxial();
        }
    }
    
    public void updatePOI(final POI updatingPOI) {
        int xLoc = updatingPOI.getX();
        int yLoc = updatingPOI.getY();
        int zLoc = updatingPOI.getZ();
        // Clamps each coordinate into the volume, e.g. with xDim 256 an x of 300 becomes 255 and
        // -4 becomes 0.
        if (xLoc<0) {xLoc=0;}
        else if (xLoc>=xDim) {xLoc=xDim-1;}
        if (yLoc<0) {yLoc=0;}
        else if (yLoc>=yDim) {yLoc=yDim-1;}
        if (zLoc<0) {zLoc=0;}
        else if (zLoc>=zDim) {zLoc=zDim-1;}
        updatingPOI.updatePOI(new Point(xLoc,yLoc),zLoc,0);
        // removePOI finds the point through its slice fields, so it runs before reconcileSlices.
        // Links are cleared before re-adding because addPOI appends the point as a tail and would
        // keep anything still following it.
        removePOI(updatingPOI);
        updatingPOI.clearNext();
        updatingPOI.reconcileSlices();
        addPOI(updatingPOI);
    }
    
    /**
     * Every call marks the point special and selected. Out-of-bounds points are not filed but
     * still get a listener and user. The point must not already be in these chains, since
     * appending it behind itself would link it to itself.
     */
    private void addPOI(final POI poi) {
        poi.setSpecialState(true);
        poi.setSelectedState(true);
        if ((poi.getX()>=0) && (poi.getX()<xDim) && (poi.getY()>=0) && (poi.getY()<yDim) && (poi.getZ()>=0) && (poi.getZ()<zDim)) {
            // Appends at the tail by walking the chain, so each chain keeps insertion order.
            if (pointsAxial[poi.axialSlice]==null) {pointsAxial[poi.axialSlice]=poi;}
            else {
                POI current = pointsAxial[poi.axialSlice];
                while(current.getNextAxial()!=null) {
                    current = current.getNextAxial();
                }
                current.setNextAxial(poi);
            }
            if (pointsCoronal[poi.coronalSlice]==null) {pointsCoronal[poi.coronalSlice]=poi;}
            else {
                POI current = pointsCoronal[poi.coronalSlice];
                while(current.getNextCoronal()!=null) {
                    current = current.getNextCoronal();
                }
                current.setNextCoronal(poi);
            }
            if (pointsSagittal[poi.sagittalSlice]==null) {pointsSagittal[poi.sagittalSlice]=poi;}
            else {
                POI current = pointsSagittal[poi.sagittalSlice];
                while(current.getNextSagittal()!=null) {
                    current = current.getNextSagittal();
                }
                current.setNextSagittal(poi);
            }
        }
        poi.setListenerAndUser(user, listener);
    }
    
    /**
     * Walks each of the three chains, comparing by identity, and splices the point out where
     * found; a point that is not present leaves the chains unchanged. The point's own next links
     * are left as they were.
     */
    private void removePOI(final POI poi) {
    	POI previous = null;
        POI current = pointsAxial[poi.axialSlice];
        while(current!=null) {
            if (current==poi) {
		if (previous!=null) {previous.setNextAxial(current.getNextAxial());}
		else {pointsAxial[poi.axialSlice]=current.getNextAxial();}
            }
            previous = current;
            current = current.getNextAxial();
        }
        
        previous=null;
        current = pointsCoronal[poi.coronalSlice];
        while(current!=null) {
            if (current==poi) {
		if (previous!=null) {previous.setNextCoronal(current.getNextCoronal());}
		else {pointsCoronal[poi.coronalSlice]=current.getNextCoronal();}
            }
            previous = current;
            current = current.getNextCoronal();
        }
        
        previous=null;
        current = pointsSagittal[poi.sagittalSlice];
        while(current!=null) {
            if (current==poi) {
		if (previous!=null) {previous.setNextSagittal(current.getNextSagittal());}
		else {pointsSagittal[poi.sagittalSlice]=current.getNextSagittal();}
            }
            previous = current;
            current = current.getNextSagittal();
        }

    }
}
