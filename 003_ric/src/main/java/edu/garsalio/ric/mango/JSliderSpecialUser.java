/*
 * Callbacks JSliderSpecial makes: updateLUTInfo on every value change, and the other two on mouse
 * release.
 */
package edu.garsalio.ric.mango;

import javax.swing.JPopupMenu;

public interface JSliderSpecialUser {

	public void updateLUTInfo();
	public void updateSurfaceTextures();
	public JPopupMenu getPopupOverlay();
}
