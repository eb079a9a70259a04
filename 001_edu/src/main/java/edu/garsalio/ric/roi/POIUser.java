package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

/**
 * Owner of points. POI reports deletions to it and reads display mode, volumes and coordinate
 * conversion from it.
 */
public interface POIUser {
    void pointChanged(POI poi);

    void pointChangingStopped(POI myPOI);

    void pointSelectionChanged();

    void pointDeleted(POI poi);

    void pointAdded(POI poi);

    void updateAllPoints();

    boolean isWorldMode();

    boolean isCurrentIndexTransformMode();

    boolean isCurrentWorldTransformMode();

    Coordinate getWorldOrigin();

    /**
     * POI reads the argument afterwards, so the conversion must be written into it in place.
     */
    void convertIndexToWorldCoordinate(Coordinate tempCoor);

    Volume getBaseVolume();

    Volume getCurrentVolume();

    boolean isActive(boolean b);

    /**
     * Return the axis along which the main slice was taken for the displayable
     * volume
     * 
     * @return axis along which the main slice was taken
     */
    int getMainSliceDirection();

    /**
     * Return the main slice number for display
     * 
     * @return slice number for display
     */
    int getMainSliceNumber();
    int getAxialSliceNumber();
    int getCoronalSliceNumber();
    int getSagittalSliceNumber();
}
