/*
 * Slider look-and-feel delegate that paints the thumb as an image from the owning JSliderSpecial
 * and exposes the thumb bounds that BasicSliderUI lays out.
 */
package edu.garsalio.ric.mango;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicSliderUI;

/** Basic slider special. */
public class BasicSliderUISpecial extends BasicSliderUI
{
	/** Slider special. */
	private JSliderSpecial sliderSpecial;
	
	/** Constructor. Set the slider special. */
	BasicSliderUISpecial(JSliderSpecial aSlider)
	{
		super(aSlider);
		// The inherited slider field is typed as a plain JSlider, so this typed reference is what
		// lets paintThumb reach the image fields.
		sliderSpecial = aSlider;
	}
	
	/** Get thumb rectangle. */
	public Rectangle getThumbRect()
	{
		// Returns the inherited field itself, so changes a caller makes move the thumb the UI
		// paints.
		return thumbRect;
	}
	
	/** Paint thumb. */
	public void paintThumb(Graphics g) 
	{
		Graphics2D g2d = (Graphics2D)g;
		
		// Enabled sliders get the selector image and disabled ones the other image, drawn at the
		// thumb's left edge, 4 pixels below its top.
		if(slider.isEnabled())
			g2d.drawImage(sliderSpecial.arrowSelectorImage, null, thumbRect.x, thumbRect.y+4);
		else
			g2d.drawImage(sliderSpecial.arrowSelectorNotFocusedImage, null, thumbRect.x, thumbRect.y+4);
		
	}
}
