package edu.garsalio.ric.mango;

/**
 * Listener to the MangoSliceViewer classes (not any of the basic slice viewers
 * only MangoSliceViewers), informing these listeners of changes to the overlays
 * currently loaded.
 * 
 */
public interface OverlayListener {
    /**
     * Called when the loaded overlays change; removals use overlayRemoved instead.
     */
    void overlayChanged(Object source, boolean createTrueColorSlice);

    void overlayRemoved(Object sender);
}
