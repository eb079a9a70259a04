/*
 * A transparency slider for one ScreenVolume. Every value change repaints the slider, sets the
 * volume's alpha to the inverse percentage and asks the user object to refresh its LUT info.
 * Merely moving the pointer over the enabled slider moves the value, with no click needed.
 * Releasing the mouse pushes surface textures, notifies the volume's listeners and hides both the
 * owning menu's popup and the user's popup overlay. The current value is drawn as a one-decimal
 * fraction beside the thumb.
 */
package edu.garsalio.ric.mango;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

public class JSliderSpecial extends JSlider
{
	private static final long serialVersionUID = 1L;
	private final Rectangle thumbRect;
	/**
	 * Shows one decimal place, so a slider value of 50 is painted as "0.5".
	 */
	private final DecimalFormat decimalFormat = new DecimalFormat("0.0");
	private final ScreenVolume screenVol;
	public BufferedImage arrowSelectorImage;
	public BufferedImage arrowSelectorNotFocusedImage;
	private final JMenu menu;
	private final JSliderSpecialUser user;
	private final static Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 10);

	public JSliderSpecial(ScreenVolume aScreenVol, int orient, int min, int max, int val, JMenu aMenu, JSliderSpecialUser aUser)
	{
		super(orient, min, max, val);
		this.setUI(new BasicSliderUISpecial(this));
		user = aUser;
		menu = aMenu;
		
		try
		{
			// If either arrow image fails to load, the exception is swallowed and that field stays
			// null.
			arrowSelectorImage = ImageIO.read(MangoSliceViewer.class.getResource("images/arrow.gif"));
		}
		catch (Exception ex) {}
		
		try
		{
			arrowSelectorNotFocusedImage = ImageIO.read(MangoSliceViewer.class.getResource("images/arrow_not_focused.gif"));
		}
		catch (Exception ex) {}

		screenVol = aScreenVol;
		// Reads the thumb rectangle from the UI installed by setUI above, so setUI must run before
		// this line.
		thumbRect = ((BasicSliderUISpecial)this.getUI()).getThumbRect();

		// The slider starts disabled unless the volume has at least one of its red, green or blue
		// flags set.
		this.setEnabled(screenVol.isRed()||screenVol.isGreen()||screenVol.isBlue());

		final JSliderSpecial sliderF = this;
		
		this.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent ce)
			{
				sliderF.repaint();
				// The slider counts opacity down from 100, so a value of 30 gives alpha
				// (100-30)/100.0 = 0.7.
				screenVol.setAlpha((100-sliderF.getValue())/100.0);
				
				user.updateLUTInfo();
			}
		});

		this.addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
            public void mouseMoved(MouseEvent me)
            {
				int oldValue = getValue();
				// Maps the pointer's x coordinate to a slider value, so hovering alone drives the
				// value.
				int newValue = ((BasicSliderUI)getUI()).valueForXPosition(me.getPoint().x);
				
				// Calling setValue only when the value differs avoids firing a change event, and
				// with it a LUT refresh, on every small mouse move.
				if (isEnabled() && oldValue!=newValue)
				{
					setValue(newValue);
				}
            }
		});
		
		this.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent me)
			{
				user.updateSurfaceTextures();
				screenVol.notifyListenersOfChange(false);
				menu.setPopupMenuVisible(false);
				
				user.getPopupOverlay().setVisible(false);
			}
		});
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		Graphics2D g2d = (Graphics2D)g;
		
		g2d.setFont(MENU_FONT);
		
		if (isEnabled())
		{
			g2d.setColor(Color.BLACK);
		}
		else
		{
			g2d.setColor(Color.GRAY);			
		}

		// Scales the value to 0.0–1.0 for display, for example 75 becomes 0.75, and draws it near
		// the thumb's top-left corner.
		g2d.drawString(decimalFormat.format(getValue()/100.0), thumbRect.x-2, thumbRect.y+2);
	}
}
