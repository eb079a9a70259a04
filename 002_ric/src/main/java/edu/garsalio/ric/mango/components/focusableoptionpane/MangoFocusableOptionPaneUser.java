package edu.garsalio.ric.mango.components.focusableoptionpane;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Simple interface to implement to allow for the dialog to adjust the focus
 * of the caller after the popup closes.
 *
 */
public interface MangoFocusableOptionPaneUser {

	/**
	 * <p>
	 * Returns the bounds of this component in a form compatible with the Rectangle class.
	 * </p>
	 * 
	 */
	public Rectangle getBounds();

	/**
	 * <p>
	 * Returns the location of this component in the form of a point specifying the component's top-left.
	 * </p>
	 * 
	 */
	public Point getLocationOnScreen();

	/**
	 * <p>
	 * Returns the current size of this component.
	 * </p>
	 * 
	 */
	public Dimension getSize();

	/**
	 * <p>
	 * This will be called by the popup when it is closed
	 * so that one can reset the focus to the caller if necessary.
	 * </p>
	 */
	public void updateFocusState();


}
