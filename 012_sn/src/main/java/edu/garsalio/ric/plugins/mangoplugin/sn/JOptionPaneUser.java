package edu.garsalio.ric.plugins.mangoplugin.sn;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Interface class to implement with the JOptionPane to pass "focusable" methods.
 * 
 */
public interface JOptionPaneUser {
	/** "Focusable" method to change the window activation state.
	 * 
	 */
	void updateFocusState();
	
	/** Works upon the user to get the size of the component.
	 * 
	 */
	Dimension getSize();
	
	/** Works upon the user to get the location of the component.
	 *
	 */
	Point getLocationOnScreen();
	
	/** Bounds of the user, used to position the dialog when
	 * no parent is present.
	 * 
	 */
	Rectangle getBounds();
}
