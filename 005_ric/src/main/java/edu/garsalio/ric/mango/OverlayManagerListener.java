package edu.garsalio.ric.mango;

/**
 * Notified when overlays are added to or removed from an OverlayManager.
 * 
 */
public interface OverlayManagerListener {
    /**
     * Called after the overlay is stored in a slot and marked loaded.
     */
    void overlayAdded(ScreenVolume sender);

    void overlayRemoved(ScreenVolume sender);
}
