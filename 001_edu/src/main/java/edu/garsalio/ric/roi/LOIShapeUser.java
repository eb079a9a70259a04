/*
 * Callback and query contract for code that hosts shapes. It receives notices of changes, the end
 * of a change, selection, additions and deletions. It also answers questions about index or world
 * coordinate modes, the world origin, base and current volumes, sizes for non-world lengths, and
 * the main slice direction and number.
 */
package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

public interface LOIShapeUser {

    public void shapeChanged(LOIShape shape);
    public void shapeChangingStopped(LOIShape shape);
    public void shapeSelectionChanged();
    public void shapeAdded(LOIShape shape);
    public void shapeDeleted(LOIShape shape);
    public void updateAllLines();
    public boolean isWorldMode();
    public boolean isCurrentIndexTransformMode();
    public boolean isCurrentWorldTransformMode();
    public Coordinate getWorldOrigin();      
    public void convertIndexToWorldCoordinate(Coordinate vol);
    public Volume getBaseVolume();
    public Volume getCurrentVolume();
    public boolean isActive(boolean highlight);
    
    public double getXSize(int nonWorldXLength);
    public double getYSize(int nonWorldYLength);
    public int getMainSliceDirection();
    public int getMainSliceNumber();

    
}
