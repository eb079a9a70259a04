/*
 * Holds the application's shared fonts, colors, icons, grouped icon lists, web addresses and one
 * plugin error message as static constants. Every value is built once, when the class is first
 * initialized, so a failure while loading any single icon makes every use of the class fail.
 * Callers read the fields directly; the class has no methods and no changing state.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.CollectionUtilities;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Contains application related stylistic items
 */
public class MangoStyle {
    /**
     * SansSerif is one of Java's logical font names, which the runtime maps to an installed font,
     * so no physical font has to be named for each platform.
     */
    public static final String FONT_TYPE = "SansSerif";
    /**
     * Regular and bold are both 12 point, so switching between them keeps the same size; the small
     * font is 10 point.
     */
    public static final Font FONT_REGULAR = new Font(FONT_TYPE, Font.PLAIN, 12);
    public static final Font FONT_SMALL = new Font(FONT_TYPE, Font.PLAIN, 10);
    public static final Font FONT_BOLD = new Font(FONT_TYPE, Font.BOLD, 12);
    /**
     * These colors are given as red, green and blue components, each from 0 to 255.
     */
    public static final Color COLOR_BACKGROUND = new Color(200, 200, 200);
    public static final Color COLOR_CROSSHAIRS_BLUE = new Color(28, 134, 238);
    /**
     * The single-int constructor reads a packed 0xRRGGBB value at full opacity and ignores any
     * bits above the low 24.
     */
    public static final Color COLOR_MANGO_ORANGE = new Color(0xff510f);
    /**
     * On every channel the panel colors step from the lighter outside (225) through LIGHT_GRAY
     * inside (192) to the darker border (160).
     */
    public static final Color COLOR_PANEL_OUTSIDE = new Color(225, 225, 225);
    public static final Color COLOR_PANEL_INSIDE = Color.LIGHT_GRAY;
    public static final Color COLOR_PANEL_BORDER = new Color(160, 160, 160);
    /**
     * getResource resolves a relative name against this class's package directory, so the images
     * folder must sit beside MangoStyle on the classpath. A missing file yields null, which the
     * ImageIcon URL constructor cannot accept, so class initialization fails.
     */
    public static final ImageIcon ICON_APP = new ImageIcon(MangoStyle.class
            .getResource("images/mango_icon_app.png"));
    public static final ImageIcon ICON_EXPORT = new ImageIcon(MangoStyle.class
            .getResource("images/icon_export.png"));
    public static final ImageIcon ICON_OPEN_CALC = new ImageIcon(MangoStyle.class
            .getResource("images/icon_open_calc.gif"));
    public static final ImageIcon ICON_OPEN_CALC_DISABLED = new ImageIcon(MangoStyle.class
            .getResource("images/icon_open_calc_disabled.gif"));
    public static final ImageIcon ICON_OPTIONS = new ImageIcon(MangoStyle.class
            .getResource("images/options_icon.png"));
    public static final ImageIcon ICON_OVERLAY_HIDDEN = new ImageIcon(MangoStyle.class
            .getResource("images/icon_overlay_hidden.gif"));
    public static final ImageIcon ICON_ROI_BLANK = new ImageIcon(MangoStyle.class
            .getResource("images/roi_blank.gif"));
    /**
     * A list gives access to its icons only by position, so reordering or inserting array entries
     * changes which icon each index returns.
     */
    public static final List<ImageIcon> ICON_CAMERA = CollectionUtilities
            .immutable(new ImageIcon[] {
                    new ImageIcon(MangoStyle.class.getResource("images/icon_camera.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/icon_camera_pressed.gif")) });
    public static final List<ImageIcon> ICON_COORDINATES = CollectionUtilities
            .immutable(new ImageIcon[] {
                    new ImageIcon(MangoStyle.class.getResource("images/icon_coordinate_index.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/icon_coordinate_origin.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/icon_coordinate_world.png")) });
    /**
     * Eighteen entries: position 0 is the roi_null image, which is also position 0 of
     * ICON_NAV_CONTROLS, but each list loads it as a separate ImageIcon.
     */
    public static final List<ImageIcon> ICON_EDIT_ROI = CollectionUtilities
            .immutable(new ImageIcon[] {
                    new ImageIcon(MangoStyle.class.getResource("images/roi_null.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_edit_circle.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_erase_circle.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_fill_circle.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_edit.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_erase.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_fill.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_rectangle.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_ellipse.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_polyline.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_polyline_loi.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_polyline_poi.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_magic_wand_traditional.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_magic_wand.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_magic_wand_delete.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_magic_wand_erode.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_magic_wand_dilate.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_magic_wand_copy.gif")) });
    /**
     * Five entries, with roi_null at position 0 and roi_selection at position 4.
     */
    public static final List<ImageIcon> ICON_NAV_CONTROLS = CollectionUtilities
            .immutable(new ImageIcon[] {
                    new ImageIcon(MangoStyle.class.getResource("images/roi_null.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/window_controls.png")),
                    new ImageIcon(MangoStyle.class.getResource("images/zoom_in_out.png")),
                    new ImageIcon(MangoStyle.class.getResource("images/zoom_pan.png")),
                    new ImageIcon(MangoStyle.class.getResource("images/roi_selection.gif")) });
    /**
     * Each two-entry list pairs a state with its alternative: ROI then VOI here, and no transform
     * then transform below.
     */
    public static final List<ImageIcon> ICON_ROI_VOI = CollectionUtilities
            .immutable(new ImageIcon[] {
                    new ImageIcon(MangoStyle.class.getResource("images/icon_roi.gif")),
                    new ImageIcon(MangoStyle.class.getResource("images/icon_voi.gif")) });
    public static final List<ImageIcon> ICON_TRANSFORM = CollectionUtilities
            .immutable(new ImageIcon[] {
                    new ImageIcon(MangoStyle.class.getResource("images/icon_no_transform.png")),
                    new ImageIcon(MangoStyle.class.getResource("images/icon_transform.png")) });
    /**
     * Record and open-calc each have a separate image file for their disabled state.
     */
    public static final ImageIcon ICON_RECORD = new ImageIcon(MangoStyle.class
            .getResource("images/icon_record.png"));
    public static final ImageIcon ICON_RECORD_DISABLED = new ImageIcon(MangoStyle.class
            .getResource("images/icon_record_disabled.png"));
    public static final ImageIcon ICON_PLAY = new ImageIcon(MangoStyle.class
            .getResource("images/icon_play.png"));
    public static final ImageIcon ICON_STOP = new ImageIcon(MangoStyle.class
            .getResource("images/icon_stop.png"));
    public static final ImageIcon ICON_EDIT = new ImageIcon(MangoStyle.class
            .getResource("images/icon_edit.png"));
    public static final ImageIcon ICON_HELP = new ImageIcon(MangoStyle.class
            .getResource("images/icon_help.png"));
    /**
     * Most site links below are built by appending a path to WEBSITE, so changing WEBSITE moves
     * all of them; WEBSITE_PAPAYA is a separate address and does not follow it.
     */
    public static final String WEBSITE = "http://imaging-app.example/viewer";
    public static final String WEBSITE_ATLASES = WEBSITE
            .concat("/atlas_spec.html");
    public static final String WEBSITE_DOWNLOAD = WEBSITE
            .concat("/mango.html");
    public static final String WEBSITE_FORUM = WEBSITE.concat("/forum/");
    /**
     * Built on WEBSITE_DOWNLOAD rather than WEBSITE: it appends a fragment that points to one
     * section of the download page.
     */
    public static final String WEBSITE_PLUGINS_GET = WEBSITE_DOWNLOAD
            .concat("#pluginslist");
    public static final String WEBSITE_PLUGINS_LEARN = WEBSITE
            .concat("/develop.html");
    public static final String WEBSITE_TUTORIALS = WEBSITE
            .concat("/videos.html");
    public static final String WEBSITE_USERGUIDE = WEBSITE
            .concat("/userguide.html");
    public static final String WEBSITE_PAPAYA = "http://web-viewer.example/";
    public static final String WEBSITE_SCRIPT_TUTORIAL = WEBSITE.concat("/scripttutorial.html");
    public static final String WEBSITE_SCRIPT_EXAMPLES = WEBSITE.concat("/scriptexamples.html");
    public static final String WEBSITE_SCRIPT_API = WEBSITE.concat("/scriptapi.html");
    
    /**
     * Message text for a plugin that lacks the methods it is required to have.
     */
    public static final String ERROR_PLUGIN_MISSING_REQUIRED_METHOD = "This plugin is missing required methods and should be updated.";

}
