/*
 * A transparency JSlider with arrow-image thumbs drawn by MangoTransparencySliderUI, and its own
 * label. The label is the word Transparency over the track, or the value as a fraction of the
 * range beside the thumb while the mouse is over it or in hover mode. A
 * MangoTransparencySliderUser decides once, at construction, whether it is enabled, and is told of
 * every value change and mouse release. In hover mode, moving the pointer sets the value. The menu
 * and screen volume are only held for callers.
 */
package edu.garsalio.ric.mango.components.transparencyslider;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

public class MangoTransparencySlider extends JSlider
{
	private JMenu menu;

	private ScreenVolume screenVolume;
	
	// Used to decide if to show current value when the mouse is within the slider
	private boolean mouseIn;
	
	private final DecimalFormat decimalFormat = new DecimalFormat("0.0");
	
	// Decides whether the slider is enabled and is notified when the slider changes
	private final MangoTransparencySliderUser user;
	
	private final Rectangle thumbRect;
	private final Rectangle trackRect;
	
	private final boolean hoverMode;
	
	private static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 10);
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Protected so the UI class in this package can draw them; each stays null if its load fails.
	 */
	protected BufferedImage arrowSelectorImage;
	
	protected BufferedImage arrowSelectorNotFocusedImage;

	public MangoTransparencySlider(int orient, int min, int max, int val, MangoTransparencySliderUser user, boolean hoverMode)
	{
		super(orient, min, max, val);
		
		setUI(new MangoTransparencySliderUI(this));
		
		this.user = user;
		this.hoverMode = hoverMode;
		
		try
		{
			arrowSelectorImage = ImageIO.read(Mango.class.getResource("images/arrow.gif"));
		}
		catch (IOException ex)
		{		
			AppLogger.warn(ex);
		}
		
		try
		{
			arrowSelectorNotFocusedImage = ImageIO.read(Mango.class.getResource("images/arrow_not_focused.gif"));
		}
		catch (IOException ex)
		{		
			AppLogger.warn(ex);
		}
		
		// Taken after setUI so they are the installed UI's rectangles; paintComponent places its
		// text by them.
		thumbRect = ((MangoTransparencySliderUI) getUI()).getThumbRect();
		
		trackRect = ((MangoTransparencySliderUI) getUI()).getTrackRect();
		
		// The user is asked about the enabled state only here; later changes need an explicit
		// setEnabled.
		setEnabled(user.canEnable(this));
		
		// Add slider specific listeners
		
		addChangeListener(new ChangeListener()
		{
			// The label depends on the value, so each change repaints before the user is told.
			public void stateChanged(ChangeEvent ce)
			{
				repaint();
				
				MangoTransparencySlider.this.user.sliderChanged(MangoTransparencySlider.this);
			}
		});
		
		if(hoverMode)
		{
			// In hover mode, the value follows the mouse position
			addMouseMotionListener(new MouseMotionAdapter()
			{
				public void mouseMoved(MouseEvent me)
				{
					int oldValue = getValue();
					// Maps the pointer's x coordinate to a slider value; a disabled slider ignores
					// movement.
					int newValue = ((BasicSliderUI) getUI()).valueForXPosition(me.getPoint().x);
					
					if(isEnabled() && oldValue != newValue)
						setValue(newValue);
				}
			});
		}
		
		addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent me)
			{
				// mouseIn picks which label paintComponent draws.
				mouseIn = true;
				repaint();
			}
			
			public void mouseExited(MouseEvent me)
			{
				mouseIn = false;
				repaint();
			}
		});
		
		addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent me)
			{
				// Reported even when the slider is disabled.
				MangoTransparencySlider.this.user.sliderControlReleased(MangoTransparencySlider.this);
			}
		});
	}
	
	public JMenu getMenu()
	{
		return menu;
	}
	
	public ScreenVolume getScreenVolume()
	{
		return screenVolume;
	}
	
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D) g;
		
		g2d.setFont(MENU_FONT);
		
		if(isEnabled())
			g2d.setColor(Color.BLACK);
		else
			g2d.setColor(Color.GRAY);
		
		// Label text: with min 0, max 100 and value 40 the fraction is 40 / 100, painted as 0.4
		// near the thumb.
		if(mouseIn == false && hoverMode == false)
			g2d.drawString("Transparency", trackRect.x, trackRect.y + 2);
		else
			g2d.drawString(decimalFormat.format((double) (getValue() - getMinimum()) / (getMaximum() - getMinimum())), thumbRect.x - 2, thumbRect.y + 2);
	}
	
	public void setMenu(JMenu menu)
	{
		this.menu = menu;
	}
	
	public void setScreenVolume(ScreenVolume screenVolume)
	{
		this.screenVolume = screenVolume;
	}
}
