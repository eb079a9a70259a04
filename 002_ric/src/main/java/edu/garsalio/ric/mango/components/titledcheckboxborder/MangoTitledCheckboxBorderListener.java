/*
 * Adds selected and deselected callbacks, each given a menu name, to the utilities checkbox-border
 * listener.
 */
package edu.garsalio.ric.mango.components.titledcheckboxborder;

public interface MangoTitledCheckboxBorderListener extends edu.garsalio.ric.utilities.CheckboxBorderListener
{
	public void checkboxBorderDeselected(String menuName);
	
	public void checkboxBorderSelected(String menuName);
}
