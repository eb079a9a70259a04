/*
 * Keeps up to eight viewers on one coordinate: sync pushes a coordinate from one viewer to every
 * other registered viewer.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Coordinate;

public class ViewerSyncer {

    private OrthogonalViewer[] viewers = new OrthogonalViewer[MAX_NUM];
    public static final int MAX_NUM = 8;

    public ViewerSyncer() {}

    /**
     * Fills the first empty slot; with all eight slots taken the viewer is not added, and adding
     * one viewer twice uses two slots.
     */
    public void addViewer(OrthogonalViewer viewer) {
        for (int ctr = 0; ctr < MAX_NUM; ctr++) {
            if (viewers[ctr] == null) {
                viewers[ctr] = viewer;
                break;
            }
        }
    }

    /**
     * Clears every slot holding this exact instance.
     */
    public void removeViewer(OrthogonalViewer viewer) {
        for (int ctr = 0; ctr < MAX_NUM; ctr++) {
            if (viewers[ctr] == viewer) {
                viewers[ctr] = null;
            }
        }
    }

    public void sync(
        OrthogonalViewer viewer, Coordinate coor, int labelType) {

        for (int ctr = 0; ctr < MAX_NUM; ctr++) {
            if (viewers[ctr] != null) {
                // Skipping the source keeps it from being set to its own coordinate.
                if (viewers[ctr] != viewer) {
                    viewers[ctr].setCurrentCoordinate(coor, labelType);
                }
            }
        }
    }
}
