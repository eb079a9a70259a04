/*
 * Callbacks for a changed or removed overlay, each passed as an untyped Object.
 */
package edu.garsalio.ric.mango;

public interface OverlayListener {
	public void overlayChanged(Object copyOfOverlay);
	public void overlayRemoved(Object copyOfOverlay);
}
