package edu.garsalio.ric.mango.components;

/**
 * Listener for a color being selected.
 *
 */
public interface MangoColorSelectedListener
{
	/**
	 * Receives notification that a color was selected.
	 * 
	 * @param color the selected color
	 */
	public void colorSelected(int color);
}
