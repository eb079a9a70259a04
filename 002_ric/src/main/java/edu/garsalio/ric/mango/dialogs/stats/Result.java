/*
 * Gives what the point renderer needs from a result: viewer origin, dimensions, voxel sizes,
 * volume and display flags.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

public interface Result {
    Coordinate getViewerOrigin();
    int getXDim();
    int getYDim();
    int getZDim();
    double getSizeX();
    double getSizeY();
    double getSizeZ();
    Volume getVolume();
    boolean isDisplayGotoButton();
    boolean isAddBorder();
}
