/*
 * ScreenVolume calls these, passing itself as the overlay, on change and on clear.
 */
package edu.garsalio.ric.mango.viewerslice.screen;

public interface OverlayListener {
	public void overlayChanged(Object overlay, boolean isSelected);

	public void overlayRemoved(Object overlay);
}
