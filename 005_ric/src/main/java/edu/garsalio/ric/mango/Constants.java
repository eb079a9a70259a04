package edu.garsalio.ric.mango;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

/**
 * Constants used throughout the MANGO application
 * 
 */
public class Constants {

    /**
     * The default font type
     */
    public static final String FONT_TYPE = "SansSerif";
    /**
     * The regular font size
     */
    public static final Font FONT_REGULAR = new Font(FONT_TYPE, Font.PLAIN, 12);
    /**
     * The small font size
     */
    public static final Font FONT_SMALL = new Font(FONT_TYPE, Font.PLAIN, 10);
    /**
     * The bold font size
     */
    public static final Font FONT_BOLD = new Font(FONT_TYPE, Font.BOLD, 12);
    /**
     * The default background color
     */
    public static final Color BACKGROUND_COLOR = new Color(200, 200, 200);
    /**
     * The crosshair color
     */
    public static final Color CROSSHAIRS_COLOR = new Color(28, 134, 238);
    /**
     * The orange mouse label color
     */
    public static final Color MOUSE_LABEL_COLOR_ORANGE = new Color(0xFF510F);
    /**
     * The default size of a small JButton
     */
    public static final Dimension BUTTON_SIZE = new Dimension(35, 35);
    /**
     * The colors which represent each certainty value
     */
    public static final Color[] ORIENTATION_CERTAINTY_COLORS = new Color[]{new Color(255, 0, 0, 200), new Color(255, 255, 0, 200), new Color(255, 255, 255, 200)};
    /**
     * The colors which represent each certainty value, using a background color
     */
    public static final Color[] ORIENTATION_CERTAINTY_COLORS_BACKGROUND = new Color[]{new Color(255, 0, 0, 128), new Color(255, 255, 0, 128), new Color(255, 255, 255, 128)};
    /**
     * The default color outside a panel
     */
    public static final Color OUTSIDE_PANEL_COLOR = new Color(225, 225, 225);
    /**
     * The default color inside a panel
     */
    public static final Color INSIDE_PANEL_COLOR = Color.LIGHT_GRAY;
    /**
     * The MANGO website URL
     */
    public static final String WEBSITE = "http://software.example/app/";
    /**
     * The user guide URL
     */
    public static final String ONLINE_USERGUIDE = WEBSITE + "userguide.html";
    /**
     * The video tutorials URL
     */
    public static final String ONLINE_TUTORIALS = WEBSITE + "videos.html";
    /**
     * The additional plugins information URL
     */
    public static final String ONLINE_PLUGINS = WEBSITE + "download.html";
    /**
     * The downloadable plugins URL
     */
    public static final String ONLINE_PLUGINS_GET = WEBSITE + "mango.html#pluginslist";
    /**
     * The atlas guide URL
     */
    public static final String ONLINE_ATLASES = WEBSITE + "imango_guide_atlas.html";
    
    /**
     * The URL for learning how to use the Mango Plugin interface
     */
    public static final String ONLINE_PLUGINS_LEARN = WEBSITE + "develop.html";
    /**
     * The download URL
     */
    public static final String ONLINE_DOWNLOAD = WEBSITE + "mango.html";
    /**
     * The forum URL
     */
    public static final String ONLINE_FORUM = WEBSITE + "forum/";
    /**
     * The URL for the troubleshooting page
     */
    public static final String ONLINE_TROUBLESHOOTING = WEBSITE + "webmango_troubleshoot.html";
    /**
     * The normal multiplier used for ROI tool sizing
     */
    public static final double ROI_TOOL_SIZE_MULTIPLIER_NORMAL = 1.0;
    /**
     * The small multiplier used for ROI tool sizing
     */
    public static final double ROI_TOOL_SIZE_MULTIPLIER_SMALL = 0.25;
    /**
     * The default height ratio
     */
    public static final double DEFAULT_HEIGHT_RATIO = 0.75;
    /**
     * The height of the menu bar in pixels
     */
    public static final int MENU_BAR_HEIGHT = 22;
    /**
     * The maximum number of recent files to keep history of
     */
    public static final int MAX_RECENT_FILES = 10;
    /**
     * The name of the test file
     */
    public static String MANGO_TEST_FILE = ".mangotestfile";
    /**
     * The default border color
     */
    public static final Color BORDER_COLOR = new Color(160, 160, 160);
    /**
     * The default application icon image
     */
    public static final ImageIcon APP_ICON = new ImageIcon(Constants.class.getResource("images/mango_icon_app.png"));
    /**
     * Key codes mapping to the F-Keys on a keyboard
     */
    public static final int[] fKeyCodes = new int[]{KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9, KeyEvent.VK_F10, KeyEvent.VK_F11, KeyEvent.VK_F12, KeyEvent.VK_F13, KeyEvent.VK_F14, KeyEvent.VK_F15, KeyEvent.VK_F16, KeyEvent.VK_F17, KeyEvent.VK_F18, KeyEvent.VK_F19, KeyEvent.VK_F20, KeyEvent.VK_F21, KeyEvent.VK_F22, KeyEvent.VK_F23, KeyEvent.VK_F24};

}
