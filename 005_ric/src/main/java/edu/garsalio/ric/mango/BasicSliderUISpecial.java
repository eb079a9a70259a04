/*
 * A slider UI for JSliderSpecial that draws the thumb as one of that slider's two arrow images,
 * chosen by enabled state.
 */
package edu.garsalio.ric.mango;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Class containing special methods for the JSliderSpecial UI.
 */
public class BasicSliderUISpecial extends BasicSliderUI
{
    private final JSliderSpecial sliderSpecial;

    BasicSliderUISpecial(JSliderSpecial aSlider)
    {
        super(aSlider);
        sliderSpecial = aSlider;
    }

    /**
     * Returns the UI's own thumbRect field rather than a copy, so changes a caller makes alter it.
     */
    public Rectangle getThumbRect()
    {
        return thumbRect;
    }

    public void paintThumb(Graphics g)
    {
        Graphics2D g2d = (Graphics2D)g;

        // The image is drawn 4 pixels below the top of the thumb rectangle.
        if (slider.isEnabled())
            g2d.drawImage(sliderSpecial.arrowSelectorImage, null, thumbRect.x, thumbRect.y + 4);
        else
            g2d.drawImage(sliderSpecial.arrowSelectorNotFocusedImage, null, thumbRect.x, thumbRect.y + 4);
    }
}
