/*
 * Slider UI that exposes BasicSliderUI's thumb and track rectangles and paints the thumb as one of
 * the slider's arrow images.
 */
package edu.garsalio.ric.mango.components.transparencyslider;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicSliderUI;

class MangoTransparencySliderUI extends BasicSliderUI
{
	// The slider, for access to its thumb images
	private final MangoTransparencySlider sliderSpecial;

	MangoTransparencySliderUI(MangoTransparencySlider aSlider)
	{
		super(aSlider);
		
		sliderSpecial = aSlider;
	}

	/**
	 * Returns the field itself, not a copy.
	 */
	public Rectangle getThumbRect()
	{
		return thumbRect;
	}

	public Rectangle getTrackRect()
	{
		return trackRect;
	}
	
	public void paintThumb(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;
		
		// An enabled slider gets the normal arrow and a disabled one the not-focused arrow, drawn
		// 4 pixels below the thumb's top.
		if(slider.isEnabled())
			g2d.drawImage(sliderSpecial.arrowSelectorImage, null, thumbRect.x, thumbRect.y + 4);
		else
			g2d.drawImage(sliderSpecial.arrowSelectorNotFocusedImage, null, thumbRect.x, thumbRect.y + 4);
	}
}
