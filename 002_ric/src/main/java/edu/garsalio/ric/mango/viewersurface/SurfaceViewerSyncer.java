/*
 * Keeps a list of surface viewers and copies the view transform of one viewer onto the others,
 * redrawing each with updateSurface; syncDynamic also copies the mouse rotation, translation and
 * dynamic mode. syncThis works the other way, pulling the transform from the first other viewer in
 * the list into the given one. The synced flag is only stored and returned; no method here reads
 * it.
 */
package edu.garsalio.ric.mango.viewersurface;

import java.util.ArrayList;
import java.util.List;

public class SurfaceViewerSyncer {
    private final List<SurfaceViewer> viewers = new ArrayList<SurfaceViewer>();
    private boolean synced;

    public void addViewer(SurfaceViewer viewer) {
        // Duplicates are not rejected: a viewer added twice is updated twice per sync and takes
        // two removals to drop.
        viewers.add(viewer);
    }

    public void removeViewer(SurfaceViewer viewer) {
        if (viewer != null) {
            viewers.remove(viewer);
        }
    }

    public void syncDynamic(SurfaceViewer viewerThatChanged) {
        double[] rax = viewerThatChanged.getPosition().getMouseRotateX();
        double[] ray = viewerThatChanged.getPosition().getMouseRotateY();
        double[] rtr = viewerThatChanged.getPosition().getMouseTranslate();
        double[] mat = viewerThatChanged.getPosition().getViewTransform();
        int rmo = viewerThatChanged.getPosition().getDymamicMode();

        for (SurfaceViewer viewer : viewers) {
            // Reference comparison skips the source viewer itself.
            if (viewer != viewerThatChanged) {
                viewer.getPosition().copyTransform(rax, ray, rtr, rmo);
                viewer.getPosition().copyViewTransform(mat);
                viewer.updateSurface();
            }
        }
    }

    public void sync(SurfaceViewer viewerThatChanged) {
        double[] mat = viewerThatChanged.getPosition().getViewTransform();
        for (SurfaceViewer viewer : viewers) {
            if (viewer != viewerThatChanged) {
                viewer.getPosition().apply(null, mat);
                viewer.updateSurface();
            }
        }
    }

    public void syncThis(SurfaceViewer viewerToUpdate) {
        for (SurfaceViewer viewer : viewers) {
            if (viewer != viewerToUpdate) {
                double[] mat = viewer.getPosition().getViewTransform();
                viewerToUpdate.getPosition().apply(null, mat);
                viewerToUpdate.updateSurface();
                // Stops after the first viewer that is not the target; if the list holds no other
                // viewer, nothing changes.
                break;
            }
        }
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
