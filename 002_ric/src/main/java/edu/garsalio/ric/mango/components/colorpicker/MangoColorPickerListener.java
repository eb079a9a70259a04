/*
 * Adds the actions behind the picker's three text links to the swatch-selection callbacks.
 */
package edu.garsalio.ric.mango.components.colorpicker;

import edu.garsalio.ric.mango.components.MangoColorSelectedListener;

public interface MangoColorPickerListener extends MangoColorSelectedListener {

	public void editColorLabels();
	
	public void addMoreColors();
	
	public void openInspector();
	
}
