package edu.garsalio.ric.utilities.multiThumbSlider;

/**
 * Classes that use the multi-thumb slider should implement this so it can sync
 * up the LUTs and the multi-thumb slider output.
 */
public interface MThumbSliderUser {
	/**
	 * Overload whose flag marks whether the change is final; implementers handle both forms.
	 */
	public void updateLUTInfo(boolean finalChange);

	public void updateLUTInfo();

	public void resetSliderValues();

	public void updateTextFieldValues();
}
