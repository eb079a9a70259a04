package edu.garsalio.ric.utilities;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

//purpose: provide a common interface for classes
//         that need to interface with JOptionPaneFocusable.
public interface JOptionPaneUser
{
	/**
	 * Called once, after a dialog built from this user closes and its temporary frame is disposed.
	 */
	public void updateFocusState();
	public Dimension getSize();
	public Point getLocationOnScreen();
	/**
	 * Used for centering only when the implementer is not a Component.
	 */
	public Rectangle getBounds();
}
