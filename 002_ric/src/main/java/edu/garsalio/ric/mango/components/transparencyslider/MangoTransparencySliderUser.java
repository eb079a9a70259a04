package edu.garsalio.ric.mango.components.transparencyslider;

/**
 * Implemented by the owner of a slider. It is called from the slider's constructor and listeners.
 */
public interface MangoTransparencySliderUser
{
	// Determines if the slider should be enabled at the time of creation
	public boolean canEnable(MangoTransparencySlider slider);
	
	// Called when the slider's value changes
	public void sliderChanged(MangoTransparencySlider slider);
	
	// Called when the mouse is released over the slider
	public void sliderControlReleased(MangoTransparencySlider slider);
}
