package edu.garsalio.ric.utilities;

/**
 * This class provides an event sent when a mouse is clicked on the checkbox for
 * the CheckboxTitledBorder linked
 * 
 */
public interface CheckboxBorderListener {
	/**
	 * The ID passed is the title given to the CheckboxTitledBorder.
	 */
	public void checkboxBorderSelected(String aBorderID);

	public void checkboxBorderDeselected(String aBorderID);
}
