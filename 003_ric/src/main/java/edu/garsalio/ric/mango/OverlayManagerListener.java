/*
 * Callbacks fired by OverlayManager after an overlay is added or removed.
 */
package edu.garsalio.ric.mango;

public interface OverlayManagerListener {
	public void overlayAdded();
	public void overlayRemoved();
}
