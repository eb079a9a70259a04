/*
 * Shared static values used across the interface: fonts built from one family, panel, border,
 * crosshair and label colors, and button and menu sizes. It also holds web page addresses built
 * from one base, tool size multipliers, the recent-file limit and the application icon. The icon
 * is loaded from the classpath when the class initializes. A table of function-key codes completes
 * it.
 */
package edu.garsalio.ric.mango;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

/** main constants. */

public class Constants
{
	/** The normal font type. */
	public static final String FONT_TYPE = "SansSerif";
    /**
     * All three fonts take FONT_TYPE, so changing it changes them together: regular and bold at 12
     * points, small at 10.
     */
    public static final Font FONT_REGULAR = new Font(FONT_TYPE, Font.PLAIN, 12);
	public static final Font FONT_SMALL = new Font(FONT_TYPE, Font.PLAIN, 10);
    public static final Font FONT_BOLD = new Font(FONT_TYPE, Font.BOLD, 12);
    
    /** The default background color. */
    public static final Color BACKGROUND_COLOR = new Color(200, 200, 200);
	
    /** The default crosshairs color. */
	public static final Color CROSSHAIRS_COLOR = new Color(28, 134, 238);
	
	/** The default mouse labels color. */
	public static final Color MOUSE_LABEL_COLOR_ORANGE = new Color(255, 81, 15);
	/**
	 * Square 35 by 35 pixel button size.
	 */
	public static final Dimension BUTTON_SIZE = new Dimension(35, 35);
	
	//The normal colors for selected text values.
	public static final Color[] ORIENTATION_CERTAINTY_COLORS = 
	{
		new Color(255,0,0,200),
		new Color(255,255,0,200),
		new Color(255,255,255,200)
	};
	
	//The normal colors for selected background text values.
	public static final Color[] ORIENTATION_CERTAINTY_COLORS_BACKGROUND = 
	{
		new Color(255,0,0,128),
		new Color(255,255,0,128),
		new Color(255,255,255,128)
	};
	
	/** Panel colors. */
	public static final Color OUTSIDE_PANEL_COLOR = new Color(225, 225, 225);
	/**
	 * Inner panels use LIGHT_GRAY, a shade darker than the 225, 225, 225 of outer panels.
	 */
	public static final Color INSIDE_PANEL_COLOR = Color.LIGHT_GRAY;
	
	/** The website. */
	public static final String WEBSITE = "http://mango.example/mango";
	/**
	 * Every online page is WEBSITE plus a path, so changing the base moves them all.
	 * ONLINE_PLUGINS and ONLINE_DOWNLOAD end in the same page.
	 */
	public static final String ONLINE_USERGUIDE = Constants.WEBSITE+"/userguide.html";
	public static final String ONLINE_PLUGINS = Constants.WEBSITE+"/download.html";
	public static final String ONLINE_ATLASES = Constants.WEBSITE+"/imango_guide_atlas.html";
	public static final String ONLINE_PLUGINS_LEARN = Constants.WEBSITE + "/develop.html";
	public static final String ONLINE_DOWNLOAD = Constants.WEBSITE + "/download.html";
	public static final String ONLINE_FORUM = Constants.WEBSITE + "/forum/";
	public static final String ONLINE_TROUBLESHOOTING = Constants.WEBSITE + "/webmango_troubleshoot.html";
	
	/** ROI multiplier for the onscreen tools. */
	public static final double ROI_TOOL_SIZE_MULTIPLIER_NORMAL = 1.0D;
	/**
	 * The small multiplier is a quarter of the normal 1.0, so a size of 40 becomes 10.
	 */
	public static final double ROI_TOOL_SIZE_MULTIPLIER_SMALL = 0.25D;

	public static final double DEFAULT_HEIGHT_RATIO = 0.75D;
	public static final int MENU_BAR_HEIGHT = 22;
	
	/** Max recent file count. */
	public static final int MAX_RECENT_FILES = 10;
	
	/** Name of the test file. */
	public static String MANGO_TEST_FILE = ".mangotestfile";
	
	/** The border color. */
    public static final Color BORDER_COLOR = new Color(160, 160, 160);
	
    /** Mango icon. */
    public static final ImageIcon APP_ICON = new ImageIcon(Constants.class.getResource("images/mango_icon_app.png"));
	
	/**
	 * 23 key codes from F2 to F24, with F1 left out, so index i holds F(i+2); for example, index
	 * 10 is F12.
	 */
	public static final int[] fKeyCodes = 
	{
		KeyEvent.VK_F2,
		KeyEvent.VK_F3,
		KeyEvent.VK_F4,
		KeyEvent.VK_F5,
		KeyEvent.VK_F6,
		KeyEvent.VK_F7,
		KeyEvent.VK_F8,
		KeyEvent.VK_F9,
		KeyEvent.VK_F10,
		KeyEvent.VK_F11,
		KeyEvent.VK_F12,
		KeyEvent.VK_F13,
		KeyEvent.VK_F14,
		KeyEvent.VK_F15,
		KeyEvent.VK_F16,
		KeyEvent.VK_F17,
		KeyEvent.VK_F18,
		KeyEvent.VK_F19,
		KeyEvent.VK_F20,
		KeyEvent.VK_F21,
		KeyEvent.VK_F22,
		KeyEvent.VK_F23,
		KeyEvent.VK_F24
	};
}
