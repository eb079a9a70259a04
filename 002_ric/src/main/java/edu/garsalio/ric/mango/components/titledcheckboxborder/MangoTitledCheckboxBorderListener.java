package edu.garsalio.ric.mango.components.titledcheckboxborder;

/**
 * Told when a titled checkbox border is toggled, by menu name.
 */
public interface MangoTitledCheckboxBorderListener
{
	public void checkboxBorderDeselected(String menuName);
	
	public void checkboxBorderSelected(String menuName);
}
