/*
 * OverlayManager calls these after it stores an overlay in a slot or removes one.
 */
package edu.garsalio.ric.mango.viewerslice.screen;

public interface OverlayManagerListener {
	public void overlayAdded(ScreenVolume overlay);

	public void overlayRemoved(ScreenVolume overlay);
}
