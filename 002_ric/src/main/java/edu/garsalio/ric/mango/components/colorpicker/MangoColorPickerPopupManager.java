package edu.garsalio.ric.mango.components.colorpicker;

/**
 * An interface to handle closing the color picker popup.
 */
public interface MangoColorPickerPopupManager {

	/**
	 * Called when a mouse click lands anywhere outside a color button.
	 */
	public void closeColorPickerPopup();
	
}
