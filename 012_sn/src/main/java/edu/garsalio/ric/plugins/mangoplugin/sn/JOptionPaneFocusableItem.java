package edu.garsalio.ric.plugins.mangoplugin.sn;

/**
 * Central interface to allow for use of a focusable item in the JOptionPane.
 * 
 */
public interface JOptionPaneFocusableItem {
	/** Gives focus to the item.
	 * 
	 */
	public void doFocus();
}
