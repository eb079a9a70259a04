package edu.garsalio.ric.mango;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FrameHeaderPanel;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSlider;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;
import edu.garsalio.ric.volume.Coordinate;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuListener;
import edu.garsalio.ric.utilities.ProgressBar;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.DataBufferInt;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.utilities.multiThumbSlider.BasicMThumbSliderUI;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ListeningTextField;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Date;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import java.net.URI;
import java.util.LinkedList;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.util.Iterator;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The frame itself implements the listener and slider-user interfaces, so one instance can be
 * handed to its own menus, popups, keys and sliders as the handler.
 *
 * The toolbox frame registers itself as the listener for its own buttons, menus, popups, sliders
 * and progress bars.
 *
 * Floating tool window holding the three-thumb window/level slider, its min and max text fields
 * and the corner labels. In global mode the base image uses the shared extents
 * globalScreenMin/globalScreenMax. Otherwise every volume uses its own screen range.
 *
 * Floating tool window that drives the current viewer's coordinate type, overlay choice and
 * transform, and keeps the other viewers in step.
 *
 * Tool window that turns button and menu action commands into viewer and overlay changes.
 *
 * Main tool frame: owns the menu bar, the ROI, selection and overlay buttons, and the toolbox
 * state shared by all viewers.
 */
public abstract class ToolBox extends JFrame implements MangoToolBox, ActionListener, ProgressBarListener, FrameHeaderPanelUser, PopupMenuListener, KeyListener, MenuListener, MThumbSliderUser, JSliderSpecialUser {
	/**Main viewer application object.*/
	// access to mango frame objects
	private final Mango mango;

	/**The menu bar.*/
	/* Menu items*/
	private JMenuBar menu;
	/**Main panel for the mango frame.*/
	private JPanel mainPanel;
	/**Main panel for the mango frame, contains menu and panels.*/
	private JPanel mainPanelSub;
	private JPanel labelsPanel;
	/**Panel for progress bars in the bottom panel.*/
	private JPanel progressBarPanel;
	/**Top panel, contains labels and image.*/
	private JPanel topPanel;
	/**File menu*/
	private JMenu openMenu;
	/**Help menu*/
	private JMenu helpMenu;
	/**Options menu*/
	private JMenu optionsMenu;
	/**Window name menu*/
	private JMenu windowsMenu;
	/**Quit menu*/
	private JMenu quitMenu;
	private JMenuItem fileOpen;
	private JMenuItem addLUT;
	private JMenuItem fileOpenRaw;
	private JMenuItem fileAddNew;
	private JMenuItem userGuide;
	private JMenuItem about;
	private JMenuItem preferences;
	private JMenuItem windowMenuMinimizeAll;
	private JMenuItem viewResults;
	private JMenuItem allToFront;
	private JMenuItem pluginAdd;
	private JMenuItem showConsole;
	private JMenuItem checkForUpdate;
	private JMenuItem videoDems;
	private JMenuItem licenseAgreement;
	private JMenuItem addFilter;
	private JMenuItem arrangeStack;
	private JMenuItem arrangeFit;
	private JMenuItem fileOpenFolder;
	private JMenuItem groupOverlayWindow;
	private JMenuItem filePreviewFolder;
	private JMenuItem addScript;
	private JMenuItem quit;
	private JMenuItem closeAllViewers;
	private JMenuItem installUtilities;
	private JMenuItem sliceRangeItem;
	private JMenuItem magicWandRange;
	private JMenuItem setRangeItem;
	private JMenuItem setRangeItem2;
	private JMenuItem setRangeItem3;
	private JMenuItem incrementToolItem;
	private JMenuItem decrementToolItem;
	private JMenuItem fileAssociations;
	private JMenuItem fileOpenBrowser;
	private JMenuItem fileOpenURL;
	private JMenuItem forumItem;
	private JMenuItem syncToIpad;
	private JMenuItem navReference;
	private JMenuItem fixedTimeseries;
	private JMenuItem fileSample;
	private JCheckBoxMenuItem globalItem;
	private JCheckBoxMenuItem linkedItem;
	private JCheckBoxMenuItem editItem;
	private JCheckBoxMenuItem paintItem;
	private JCheckBoxMenuItem eraseItem;
	private JCheckBoxMenuItem rectangleItem;
	private JCheckBoxMenuItem ellipseItem;
	private JCheckBoxMenuItem rectangleDrawItem;
	private JCheckBoxMenuItem ellipseDrawItem;
	private JCheckBoxMenuItem drawItem;
	private JCheckBoxMenuItem lineItem;
	private JCheckBoxMenuItem pointItem;
	private JCheckBoxMenuItem addItem;
	private JCheckBoxMenuItem preserveItem;
	private JCheckBoxMenuItem removeItem;
	private JCheckBoxMenuItem dilateItem;
	private JCheckBoxMenuItem copyItem;
	private JMenuPopup roiSubMenuPaint;
	private JMenuPopup roiSubMenuTrace;
	private JMenuPopup roiSubMenuMagic;
	private JMenuPopup worldOption;
	private JMenuPopup indexOption;
	/**Coordinate button.*/
	//toolbox
	private JButton coordinatesButton;
	/**Button for displaying the roi tool bar.*/
	/* Buttons */
	private JButton roiButton;
	/**Button for displaying the edit roi tool bar.*/
	private JButton roiEditButton;
	/**Button for displaying the overlay toolbar*/
	private JButton overlayButton;
	/**Button for displaying voi tool bar.*/
	private JButton voiButton;
	/**Button for camera options.*/
	private JButton cameraButton;
	/**Transform button.*/
	private JButton transformButton;
	/**Label for displaying mouse X location.*/
	private JLabel mouseX;
	/**Label for displaying mouse Y location.*/
	private JLabel mouseY;
	/**Label for displaying mouse Z location.*/
	private JLabel mouseZ;
	/**Label for displaying the intensity value of the image under the mouse.*/
	private JLabel mouseValue;

	// Time-dimension labels
	private JLabel labelsTD1;
	private JLabel labelsTD2;
	private JLabel labelsTD3;
	private JLabel labelsTD4;
	/**Slider panel holds various GUI elements.*/
	private JPanel sliderPanel;
	/**Text box for editing the minimum value.*/
	//text fields
	private JTextField textFieldMin;
	/**Text box for editing the max value.*/
	private JTextField textFieldMax;
	private MThumbSlider slider;
	/**Number formatter that the text fields use to format numbers.*/
	private DisplayNumberFormatter numberFormatter;
	/**DisplayNumberFormatter for formatting the mouse value (allows more characters).*/
	private DisplayNumberFormatter valueFormatter;
	
	/**The current viewer.*/
	protected OrthogonalViewer currentViewer;
	/**The current ToolBoxState.*/
	//Keep the current state of the toolbox even when no viewers are visible
	private ToolBoxState currentState;
	/**Panel for displaying windows buttons: closed, maximize, minimize, etc.*/
	private FrameHeaderPanel header;
	/**Pop up menu for draw, erase, move, trace, etc.*/
	private JPopupMenu popupROIEdit;
	/**Pop up menu for statistics, remove, remove all, etc.*/
	private JPopupMenu popupROI;
	/**Pop up menu for displaying options for colors, filtering.*/
	/* popup menus */
	private JPopupMenu popupOverlay;
	/**Pop up menu for coordinate selection.*/
	private JPopupMenu popupCoordinate;
	/**
	 * Final and created once, so the same Coordinate object is kept for the frame's lifetime and
	 * is never replaced.
	 */
	private final Coordinate currentCoor = new Coordinate();
	/**The lookup table manager.*/
	private LookupTableManager lutManager;
	/**Layout for switching between the three bottom panels.*/
	private CardLayout cardLayout;
	/**The windows associated with this ToolBox.*/
	/* Other Viewers (plugins or external windows that need to be synced with toolbox) */
	/**
	 * Vector synchronises each call but not iteration. Walking it while another thread adds or
	 * removes still needs an outer lock on the vector.
	 */
	private final Vector<ToolBoxAssociated> associatedWindows = new Vector<>();
	/**Image for the baseIcon.*/
	private BufferedImage baseImage;
	/**Filtered version of baseImage, image shown in toolbox.*/
	private BufferedImage baseImageFiltered;
	/**Image data for baseImage.*/
	private int[] baseImageData;
	/**Images for the colored overlay icons.*/
	private BufferedImage[] overlayImages;
	/**Filtered version of overlayImages.*/
	private BufferedImage[] overlayImagesFiltered;
	/**Data for the overlay images.*/
	private int[][] overlayData;
	/**Icon for the display of the currently selected overlay channel.*/
	/* Overlays */
	private ImageIcon baseImageIcon;
	/**Icon for the display of the overlay options in the pop menu.*/
	private ImageIcon[] overlayImageIcons;
	/**
	 * Global display range; 0 and 0 together mean unset.
	 */
	private double globalScreenMin;
	private double globalScreenMax;
	private double globalScreenRatio;
	/**
	 * Times in milliseconds when each popup was last canceled; a new show needs more than 250 ms
	 * since then.
	 */
	private long popupROIEditTimeCanceled;
	private long popupROITimeCanceled;
	private long popupOverlayTimeCanceled;
	private long popupCoordinateTimeCanceled;
	/* State variables */
	private int roiEditMode;
	/**Paint mode used for the current viewer.*/
	private int roiPaintMode;
	/**Trace mode used for the current viewer.*/
	private int roiTraceMode;
	/**The default magic mode.*/
	private int roiMagicMode;
	private int roiColor;
	private int xLoc;
	private int yLoc;
	private int zLoc;
	private int mousePlane;
	/** The type of coordinate selected. */
	private int coordinateType;
	/**Number of progress bars showing, when greater than 0 this is shown instead of the slider.*/
	private int progressBarsShowing;
	/**Length of the track of the slider, also the width of the lutImage.*/
	/**
	 * Width of the slider track in pixels. lutData must hold at least 10 rows of this many ints.
	 */
	private int sliderTrackLength;
	/**Lookup table data*/
	private int[] lutData;
	/**True if the textFieldMin has a new value typed into it that is still pending.*/
	//text field states
	/**
	 * Cleared by updateTextFields each time the fields are rewritten from the slider.
	 */
	protected boolean textFieldMinTouched;
	/**textField max counterpart of textFieldMinTouched.*/
	protected boolean textFieldMaxTouched;
	/**
	 * True while a field is selected as a whole, before caret editing starts.
	 */
	protected boolean textFieldMinTouchedInitialized;
	protected boolean textFieldMaxTouchedInitialized;
	/**
	 * Pending activation requests replayed by setCurrentState once the viewer frame is active.
	 */
	protected boolean makeTextFieldMinActive;
	protected boolean makeTextFieldMaxActive;
	protected boolean popupROIIsShowing;
	protected boolean showPopupMenuOpen;
	/** Whether the labels panel is added. */
	protected boolean TDLabelPanelAdded;
	protected boolean updatingLUTComboBox;
	protected boolean relative;
	/**
	 * voiMode and fixedRange start true, and the other flags start false.
	 */
	/**
	 * whether to use global min and max for all overlays, or use separate ranges
	 * for each overlay we are viewing
	 */
	protected boolean global;
	protected boolean syncMode;
	/**True if the slider panel is showing the lookup table images that is in the slider panel.*/
	protected boolean lutPanelIsShowing;
	protected boolean overlayGroup;
	/**
	 * VOI mode and the fixed time-series range start on; the other flags start false.
	 */
	/**
	 * Defaults to true; the other flags start false.
	 */
	protected boolean voiMode = true;
	protected boolean fixedRange = true;
	private final Vector<ImageLoader> allLoaders = new Vector<>();
	/**The lookup table, 10 pixels high and sliderTrackLength pixels wide.*/
	protected BufferedImage lutImage;
	/**Filtered version of lutImage*/
	protected BufferedImage lutImageFiltered;

	private final Vector<Atlas> allAtlases = new Vector<>();
	private final Vector<Atlas> loadedAtlases = new Vector<>();
	private Atlas currentAtlas;
	
	private static final String NO_ATLAS_NAME = "None";
	private static final int SLIDER_TRACK_LENGTH = 128;
	/**
	 * Font is immutable, so one static instance can be shared by every menu.
	 */
	private static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 10);
	private static final int ICON_SIZE = 21;
	/**
	 * The three sub-panel heights below sum to 120 (40 + 35 + 45), leaving 15 of the 135 pixels.
	 * All four share the 250-pixel width.
	 */
	public static final Point START_LOCATION_TOOLBAR = new Point(35, 35);
	public static final Dimension START_SIZE_TOOLBAR = new Dimension(250, 135);
	/**Dimension for the top tool bar.*/
	/** The starting size of the top toolbar. */
	private static final Dimension START_SIZE_TOOLBAR_TOP = new Dimension(250, 40);
	/**Dimension for the button panel toolbar.*/
	private static final Dimension START_SIZE_TOOLBAR_BUTTONS = new Dimension(250, 35);
	private static final Dimension START_SIZE_TOOLBAR_SLIDER = new Dimension(250, 45);
	/**Size for progress bars.*/
	private static final Dimension PROGRESS_BAR_DIMENSIONS = new Dimension(200, 20);

	/**
	 * Values are small contiguous indices starting at 0. They overlap with the NAV_MODE values, so
	 * an int alone does not tell which family it belongs to.
	 */
	public static final int EDIT_MODE_NAV = 0;
	public static final int EDIT_MODE_PAINT = 1;
	public static final int EDIT_MODE_TRACE = 2;
	public static final int EDIT_MODE_MAGIC = 3;

	public static final int NAV_MODE_DEFAULT = 0;
	public static final int NAV_MODE_WINDOW = 1;
	public static final int NAV_MODE_ZOOM = 2;
	public static final int NAV_MODE_ZOOM_PAN = 3;
	public static final int NAV_MODE_SELECTION = 4;

	/**Icons for the coordinates button.*/
	/**
	 * Indexed by coordinateType, 0 to 2.
	 */
	/** The coordinate button icons: index, origin, world. */
	/**
	 * getResource resolves these paths against this class's package. A missing file yields a null
	 * URL, and ImageIcon(URL) throws on null during static initialisation, so the whole class
	 * fails to load, not just one icon.
	 */
	public static final ImageIcon[] ICON_COORDINATES = {new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_index.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_origin.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_world.png"))};
	public static final ImageIcon[] ICON_ROIS = {new ImageIcon(ToolBox.class.getResource("images/roi_red.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_green.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_blue.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_magenta.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_cyan.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_yellow.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_orange.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_slate.gif"))};
	public static final ImageIcon ICON_ROI_BLANK = new ImageIcon(ToolBox.class.getResource("images/roi_blank.gif"));
	/**
	 * The five entries line up in order with NAV_MODE_DEFAULT through NAV_MODE_SELECTION (0 to 4).
	 * Adding or reordering a mode means keeping both in step.
	 */
	public static final ImageIcon[] ICON_NAV_CONTROLS = {new ImageIcon(ToolBox.class.getResource("images/roi_null.gif")), new ImageIcon(ToolBox.class.getResource("images/window_controls.png")), new ImageIcon(ToolBox.class.getResource("images/zoom_in_out.png")), new ImageIcon(ToolBox.class.getResource("images/zoom_pan.png")), new ImageIcon(ToolBox.class.getResource("images/roi_selection.gif"))};
	/**
	 * Entry 0 reuses roi_null.gif, the same blank image as the first nav-control icon. Positions
	 * are significant, so insert new icons only at the end.
	 */
	public static final ImageIcon[] ICON_EDIT_ROI = {new ImageIcon(ToolBox.class.getResource("images/roi_null.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_edit_circle.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_erase_circle.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_fill_circle.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_edit.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_erase.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_fill.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_rectangle.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_ellipse.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_polyline.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_polyline_loi.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_polyline_poi.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_magic_wand_traditional.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_magic_wand.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_magic_wand_delete.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_magic_wand_erode.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_magic_wand_dilate.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_magic_wand_copy.gif"))};
	public static final ImageIcon[] ICON_SIZE_ROI = {new ImageIcon(ToolBox.class.getResource("images/roi_size_small.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_size_medium.gif")), new ImageIcon(ToolBox.class.getResource("images/roi_size_large.gif"))};
	/** Overlay icons */
	public static final ImageIcon ICON_OVERLAY_HIDDEN = new ImageIcon(ToolBox.class.getResource("images/icon_overlay_hidden.gif"));
	/**Icons for the ROI vs VOI button.*/
	/**
	 * Index 0 is the ROI icon and index 1 the VOI icon, matching voiMode false and true.
	 */
	public static final ImageIcon[] ICON_ROI_VOI = {new ImageIcon(ToolBox.class.getResource("images/icon_roi.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_voi.gif"))};
	/**Icons for camera button*/
	/**
	 * Index 0 holds the normal icon and index 1 the pressed icon.
	 */
	public static final ImageIcon[] ICON_CAMERA = {new ImageIcon(ToolBox.class.getResource("images/icon_camera.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_camera_pressed.gif"))};
	/**
	 * Both entries are the same image, so either index shows the same icon.
	 */
	/**
	 * Both entries hold the same image, so either index shows the no-transform icon.
	 */
	/**
	 * Both states use the same image.
	 */
	public static final ImageIcon[] ICON_TRANSFORM_NONE = {new ImageIcon(ToolBox.class.getResource("images/icon_no_transform.png")), new ImageIcon(ToolBox.class.getResource("images/icon_no_transform.png"))};
	/**
	 * Entry 0 is the same image as both entries of ICON_TRANSFORM_NONE, so the untransformed state
	 * looks the same in either array.
	 */
	public static final ImageIcon[] ICON_TRANSFORM = {new ImageIcon(ToolBox.class.getResource("images/icon_no_transform.png")), new ImageIcon(ToolBox.class.getResource("images/icon_transform.png")), new ImageIcon(ToolBox.class.getResource("images/icon_transform_2.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_transform_3.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_transform_4.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_transform_5.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_transform_6.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_transform_7.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_transform_8.gif"))};
	/**
	 * Color(int) takes only the low 24 bits as RGB and forces alpha to 255. The leading 00 byte
	 * therefore does not make these colours transparent.
	 */
	public static final Color POSITION_LABEL_COLOR = new Color(0x001C86EE);
	public static final Color MOUSE_LABEL_COLOR_YELLOW = new Color(0x00FFFF38);
	public static final Color POPUP_MENU_ITEM_COLOR = new Color(235, 235, 235);
	public static final Color OVERLAY_PANEL_BACKGROUND_COLOR = new Color(180, 180, 180);
	/**
	 * Background of a text field whose whole contents are selected.
	 */
	public static final Color SELECTION_COLOR = new Color(181, 214, 255);
	/**
	 * JFrame is Serializable. A fixed UID keeps serialized forms readable as long as the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;


    public void updateTransformButton() {
       reconcileTransformButton();
    }

    public double getScreenMin() {
        // In global mode every overlay shares one display range; otherwise the current screen
        // volume's own range is used.
        if (global)
            return globalScreenMin;
        else
            return currentState.screenVol.getScreenMin();
    }

    public double getScreenMax() {
        if (global)
            return globalScreenMax;
        else
            return currentState.screenVol.getScreenMax();
    }

    public void setEnabledItems(boolean b, boolean sliceViewer) {
        // Coordinates, ROI and camera depend only on b; the remaining controls also need a slice
        // viewer.
        coordinatesButton.setEnabled(b);
        roiButton.setEnabled(b);
        cameraButton.setEnabled(b);
        roiEditButton.setEnabled(b&&sliceViewer);
        overlayButton.setEnabled(b&&sliceViewer);
        voiButton.setEnabled(b&&sliceViewer);
        transformButton.setEnabled(b&&sliceViewer);
        textFieldMin.setEnabled(b&&sliceViewer);
        textFieldMax.setEnabled(b&&sliceViewer);
        // A logical volume always gets a disabled slider, whatever b is.
        if (currentState !=null && currentState.screenVol!=null && currentState.screenVol.isLogical())
        	slider.setEnabled(false, false);
        else
        	slider.setEnabled(b&&sliceViewer, true);
    }

    public void setMouseLabelInfoIncrement(int i, int inc) {
        // The step applies only to the plane currently under the mouse. Plane 0 moves z, 1 moves y
        // and 2 moves x. While the mouse is out of bounds, mousePlane is -1 and only i==3
        // refreshes the labels, without moving.
        if (i==mousePlane) {
            if (i==0)
                zLoc+=inc;
            else if (i==1)
                yLoc+=inc;
            else if (i==2)
                xLoc+=inc;
            updateLabels();
        } else if (i==3) {
            updateLabels();
        }
    }

    public void updateLabels() {
        try {
        	boolean worldMode=isWorldMode();
        	boolean MMmode=isMMMode();
        	boolean MMoverlayMode=currentState.screenVol.isMMmode();
        	boolean indexTransformMode=currentState.screenVol.isIndexTransformMode();
        	boolean worldTransformMode=currentState.screenVol.isWorldTransformMode();

			// if world or MM mode, then must translate 'current voxel' to world coordinate first
			if (worldMode || MMmode) {
			    // xLoc, yLoc and zLoc stay voxel indices; only currentCoor holds the converted
			    // position shown in the labels.
			    currentCoor.setValues(xLoc, yLoc, zLoc);
			    // The same Coordinate is passed as both source and target, so the voxel indices
			    // set above are converted in place.
			    currentViewer.getCurrentCoordinate(currentCoor, currentCoor);

			    double xPos=currentCoor.xDbl;
			    double yPos=currentCoor.yDbl;
			    double zPos=currentCoor.zDbl;

			    // World mode samples the voxel value from offsets to the image origin, scaled by
			    // the base volume's voxel size. The x offset is xLoc minus the origin, but y and z
			    // are the origin minus the location, so those two axes run opposite to x. For
			    // example, with an x origin of 90, xLoc 100 and x size 2, the x argument is 20;
			    // with a y origin of 100, yLoc 110 and y size 2, the y argument is -20.
			    if (worldMode) // world space: mm
			        formatLabels(xPos, yPos, zPos, currentViewer.volumeWillBeReloaded?0:
			            currentState.screenVol.getVolume().
			                getVoxelValueAtCoordinate((
			                        xLoc-currentViewer.screenVol.originImage.xInt)*
			                        currentState.baseVol.getVolume().getXSize(),
			                        (currentViewer.screenVol.originImage.yInt-yLoc)*
			                        currentState.baseVol.getVolume().getYSize(),
			                        (currentViewer.screenVol.originImage.zInt-zLoc)*
			                        currentState.baseVol.getVolume().getZSize(), worldTransformMode)
			        );
			    else if (MMoverlayMode)
			        formatLabels(xPos, yPos, zPos, currentViewer.volumeWillBeReloaded?0:
			            currentState.screenVol.getVolume().getVoxelValueAtMM(xLoc*currentState.baseVol.getVolume().getXSize(),
			                yLoc*currentState.baseVol.getVolume().getYSize(),
			                zLoc*currentState.baseVol.getVolume().getZSize(),
			                currentState.screenVol.getMMmodeTransformIndex()!=-1,
			                currentState.screenVol.getMMmodeTransformIndex())
			        );
			    else
			        formatLabels(xPos, yPos, zPos, currentViewer.volumeWillBeReloaded?0:
			            currentState.screenVol.
			                getVolume().getVoxelValueAtIndex(xLoc, yLoc, zLoc, indexTransformMode));

			    // update atlas labels (flag 8 selects the atlas coordinate display)
			    if (((coordinateType & 8)!=0) && currentAtlas!=null) {
			        String[] s = currentAtlas.getLabel(xPos, yPos, zPos);
			        if(s!=null){
			        	// Atlas entries 1 and 2 go to labelsTD3 and labelsTD2 in that crossed
			        	// order, the same order formatAtlasLabels uses. Entries past the fourth
			        	// are ignored, and a null result leaves the previous labels in place.
			        	if (s.length>0) labelsTD1.setText(validateLabel(s[0], 0, currentAtlas.getMaxReturnedLabels()));
			            if (s.length>1) labelsTD3.setText(validateLabel(s[1], 1, currentAtlas.getMaxReturnedLabels()));
			            if (s.length>2) labelsTD2.setText(validateLabel(s[2], 2, currentAtlas.getMaxReturnedLabels()));
			            if (s.length>3) labelsTD4.setText(validateLabel(s[3], 3, currentAtlas.getMaxReturnedLabels()));
			        }
			    }
			} else {
                // Outside world and MM mode the labels show the raw voxel indices.
                if (MMoverlayMode)
                    formatLabels(xLoc, yLoc, zLoc, currentViewer.volumeWillBeReloaded?0:
                        currentState.screenVol.getVolume().getVoxelValueAtMM(xLoc*currentState.baseVol.getVolume().getXSize(),
                            yLoc*currentState.baseVol.getVolume().getYSize(),
                            zLoc*currentState.baseVol.getVolume().getZSize(),
                            currentState.screenVol.getMMmodeTransformIndex()!=-1,
                            currentState.screenVol.getMMmodeTransformIndex())
                    );
                else
                    formatLabels(xLoc, yLoc, zLoc, currentViewer.volumeWillBeReloaded?0:
                        currentState.screenVol.
                            getVolume().getVoxelValueAtIndex(xLoc, yLoc, zLoc, indexTransformMode));
            }
        } catch(Exception e){
            // Any failure while reading coordinates or values prints the error and shows -1 for
            // all three positions and the value. The atlas labels are left unchanged.
            System.out.println(e.getMessage());e.printStackTrace();formatLabels(-1.0,-1.0,-1.0, -1.0);
        }
    }

	// returns one line of up to 45 characters, or a line of 23 or fewer chars
    private String validateLabel(String label, int ctr, int maxLabels) {
        // An empty label becomes a single space rather than "". For one or two labels, each is cut
        // to 45 characters. For three, entries 0 to 2 are cut to 23 and any later entry to 45. For
        // four or more, every entry is cut to 23. For example, a 30-character label with maxLabels
        // 4 keeps its first 23 characters.
        int row0width=23;
    	int oneRowWidth=45;
        int length=label.length();
        if (length==0)
        	return " ";
        	
        if (maxLabels<=2) {
        	if (length>oneRowWidth)
        		label=label.substring(0, oneRowWidth);
        
        } else if (maxLabels==3) {
        	if (ctr<=2) {
	        	if (length>row0width)
	        		label=label.substring(0, row0width);
        	} else
        		if (length>oneRowWidth)
        			label=label.substring(0, oneRowWidth);
        	
        } else {
 			if (length>row0width)
        		label=label.substring(0, row0width);
 		}
    	
    	return label;
    }

    /**
     * Format text labels with the given position and no value.
     */
    public void formatLabels(double x, double y, double z) {
        mouseX.setText(numberFormatter.format(x));
        mouseY.setText(numberFormatter.format(y));
        mouseZ.setText(numberFormatter.format(z));
        mouseValue.setText("");
    }
    public void formatLabels(double x, double y, double z, double v) {
        mouseX.setText(numberFormatter.format(x));
        mouseY.setText(numberFormatter.format(y));
        mouseZ.setText(numberFormatter.format(z));
        mouseValue.setText(valueFormatter.format(v));
    }

    public void formatAtlasLabels(String s[]) {
        if (s!=null){
            if (s.length>0)
            	labelsTD1.setText(s[0]);
            if (s.length>1)
            	labelsTD3.setText(s[1]);
            if (s.length>2)
            	labelsTD2.setText(s[2]);
            if (s.length>3)
            	labelsTD4.setText(s[3]);
        }
    }

    public void setMouseLabelInfo(ScreenSlice aScreenSlice, Point current, boolean isIn) {
        // Maps the 2D screen point onto voxel indices for each plane. The axis the plane cuts
        // through takes the viewer's current slice number.
        mousePlane=aScreenSlice.getSliceDirection();
        if (isIn) {
            if (mousePlane==0) {
                xLoc=current.x;
                yLoc=current.y;
                zLoc=currentViewer.getAxialSliceNumber();
            } else if (mousePlane==1) {
                xLoc=current.x;
                yLoc=currentViewer.getCoronalSliceNumber();
                zLoc=current.y;
            } else {
                xLoc=currentViewer.getSagittalSliceNumber();
                yLoc=current.x;
                zLoc=current.y;
            }
            updateLabels();
        } else
            updateMouseLabelOutOfBounds();
    }

    public void updateMouseLabelOutOfBounds() {
        updateMouseLabelOutOfBounds(false);
    }

    public void updateMouseLabelOutOfBounds(boolean updateCount) {
        // Resetting mousePlane to -1 makes later increments ignored until the mouse re-enters a
        // slice. updateCount selects "0" over blank text.
        mousePlane=-1;
        if (updateCount) {
            mouseX.setText("0");
            mouseY.setText("0");
            mouseZ.setText("0");
            mouseValue.setText("0");
        } else {
            mouseX.setText("");
            mouseY.setText("");
            mouseZ.setText("");
            mouseValue.setText("");
        }

        labelsTD1.setText(" ");
        labelsTD2.setText(" ");
        labelsTD3.setText(" ");
        labelsTD4.setText(" ");
    }

    public void associateWindow(final ToolBoxAssociated window) {
        associatedWindows.add(window);
        window.getWindow().addWindowListener(new WindowAdapter(){
            // A window the user closes is dropped from the list before the focus state is
            // recomputed.
            public void windowClosing(final WindowEvent we) {
                associatedWindows.remove(window);
                updateFocusState();
            }
        });
    }

    public void disposeAssociatedWindows() {
        Enumeration<ToolBoxAssociated> en = associatedWindows.elements();
        while (en.hasMoreElements()) {
            Window tempWindow = en.nextElement().getWindow();
            tempWindow.setVisible(false);
            tempWindow.dispose();
        }
        // The list is cleared explicitly because disposing a window does not fire windowClosing,
        // so the listener added in associateWindow does not remove it.
        associatedWindows.removeAllElements();
    }

    public Point getNextAssociatedWindowLocation(Window nextWindow) {
        Enumeration<ToolBoxAssociated> en = associatedWindows.elements();
        int rightMost  = this.getLocation().x;
        int southMost  = this.getLocation().y;

        // the only associated window is placed below the toolbox
        if (associatedWindows.size() -1  == 0) {
            return new Point(rightMost, (southMost + this.getSize().height +20));
        }

        // The largest x and the largest y are taken independently and may come from different
        // windows. For example, a toolbox at (100,50) with windows at (300,400) and (500,200)
        // gives (512,412).
        while (en.hasMoreElements()) {
            Window tempWindow = en.nextElement().getWindow();
            Point loc = tempWindow.getLocation();
            if (loc.x > rightMost)
                rightMost = loc.x;
            if (loc.y > southMost)
                southMost = loc.y;
        }
        Point nextLoc = new Point(rightMost+12, southMost+12);
        Dimension nextDim = nextWindow.getSize();

        // If the new window's bottom-right corner would not be a valid screen location, it is
        // centred on the toolbox instead.
        if (!DisplayInfo.isValidLocation(new Point(nextLoc.x+nextDim.width, nextLoc.y+nextDim.height)))
            nextLoc = DisplayInfo.getCenterDialogLocation(this, nextDim);

        return nextLoc;
    }

    public void minimizeAllAssociatedWindows() {
        Enumeration<ToolBoxAssociated> en = associatedWindows.elements();
        while (en.hasMoreElements()) {
            Window tempWindow = en.nextElement().getWindow();
            if (tempWindow instanceof Frame){
                ((Frame)tempWindow).setState(Frame.ICONIFIED);
            }
        }
    }

    public void bringToFrontAllAssociatedWindows() {
        Enumeration<ToolBoxAssociated> en = associatedWindows.elements();
        while (en.hasMoreElements()) {
            Window tempWindow = en.nextElement().getWindow();
            if (tempWindow instanceof Frame){
                ((Frame)tempWindow).setState(Frame.NORMAL);
            }
            tempWindow.toFront();
        }
    }

    public void keyTyped(KeyEvent ke) {}
    public void keyPressed(KeyEvent ke) {
        if (ke.getKeyCode()==KeyEvent.VK_Q) {
            // Ctrl+Q quits only on Windows and Unix. Ctrl+O there, or Cmd+O on Mac, opens a file,
            // and Alt+O opens the image browser. Holding Shift blocks both O actions, and F1 opens
            // the user guide.
            if (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))
                (new ViewerMenuAction(mango)).actionPerformed("Quit");
        } else if (ke.getKeyCode()==KeyEvent.VK_O) {
            if (!ke.isShiftDown() && ((ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) ||
                    (ke.isMetaDown() && PlatformSpecificSafe.isMac))) {

                (new ViewerMenuAction(mango)).openFile();
            } else if (!ke.isShiftDown() && ((ke.isAltDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) ||
                    (ke.isAltDown() && PlatformSpecificSafe.isMac))) {
                (new ViewerMenuAction(mango)).openImageBrowser();
            }
        } else if (ke.getKeyCode()==KeyEvent.VK_F1){
            (new ViewerMenuAction(mango)).openUserGuide();
        }
    }

    public void keyReleased(KeyEvent ke) {}

    protected void setImageBrowserItem(boolean on){
        if(on)
            filePreviewFolder.setText("Hide Image Browser");
        else
            filePreviewFolder.setText("Show Image Browser");
    }

    public void updateImageBrowserItem(){
        // "Hide" is offered only when the browser is visible and not iconified.
        if(Mango.getInstance().getImageBrowser().isVisible() && Mango.getInstance().getImageBrowser().getState()==JFrame.NORMAL)
            filePreviewFolder.setText("Hide Image Browser");
        else
            filePreviewFolder.setText("Show Image Browser");
    }

    private JSliderSpecial makeTransparencySlider(ScreenVolume aScreenVol, JMenu alphaMenu) {
        // Transparency runs from 0 to 100 and snaps to multiples of 10.
        final JSliderSpecial aSlider = new JSliderSpecial(aScreenVol, 0, 0, 100, aScreenVol.getTransparency(), alphaMenu, this);
        aSlider.setMajorTickSpacing(10);
        aSlider.setSnapToTicks(true);
        aSlider.setBackground(Constants.BACKGROUND_COLOR);
        aSlider.setPreferredSize(new Dimension(50, 40));
        aSlider.setFocusable(false);
        aSlider.setBorder(BorderFactory.createEmptyBorder(16,8,8,8));
        aSlider.setEnabled(true);
        aSlider.setBackground(Color.WHITE);
        return aSlider;
    }

    private void addLUTMenuItems (JMenu lutMenu, ScreenVolume aScreenVol, int index) {
        String currentLUT = aScreenVol.lutManager.getName();
        boolean isBase=aScreenVol.isBaseImage();
        JCheckBoxMenuItem checkBoxMenuItem;
        String[] luts=edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager.getAllLUTNames();

        for (int ctr=0; ctr < luts.length; ctr++) {
        	String lutName=luts[ctr];
            boolean isLogical = (lutName.indexOf("Logical")!=-1);

            checkBoxMenuItem = new JCheckBoxMenuItem(lutName);
            // The action command has the form "LUT <index> [<name>]", for example "LUT 2 [name]",
            // so the handler can recover both the volume index and the table name.
            checkBoxMenuItem.setActionCommand("LUT "+index+" [" + lutName + "]");
            checkBoxMenuItem.addActionListener(this);
            checkBoxMenuItem.setFont(MENU_FONT);
            // A named table is checked only when the volume is not in logical mode, so at most one
            // of it and the "Logical" item is checked.
            checkBoxMenuItem.setSelected(lutName.equals(currentLUT) && !aScreenVol.isLogical());
            // Tables whose names contain "Logical" are left out for the base image. Separators go
            // before table positions 3, 8, 11 and 16, and before the last entry when there are
            // more names than built-in types.
            if (!isBase || !isLogical) {
                if (ctr==3 || ctr==8 || ctr==11 || ctr==16) {
                    lutMenu.add(new JToolBar.Separator(new Dimension(0,8)));
                } else if (luts.length>LookupTableManager.typeNames.length && ctr==luts.length-1) {
                    lutMenu.add(new JToolBar.Separator(new Dimension(0,8)));
                }
                lutMenu.add(checkBoxMenuItem);
            }
        }
        if (!isBase) {
            checkBoxMenuItem = new JCheckBoxMenuItem("Logical");
            checkBoxMenuItem.setActionCommand("LUT "+index+" [" + "Logical" + "]");
            checkBoxMenuItem.addActionListener(this);
            checkBoxMenuItem.setFont(MENU_FONT);
            checkBoxMenuItem.setSelected(aScreenVol.isLogical());

            lutMenu.add(new JToolBar.Separator(new Dimension(0,8)));
            lutMenu.add(checkBoxMenuItem);
        }
    }

    private  JMenu getOverlayTransformMenu(int index){
        JMenu xformMenu = new JMenu("Transform");
        xformMenu.setFont(MENU_FONT);
        JCheckBoxMenuItem item;

        item = new JCheckBoxMenuItem("None");
        item.setFont(MENU_FONT);
        item.addActionListener(this);
        // The action command text differs from the item labels; handlers match on these command
        // strings.
        item.setActionCommand("Reset Transform "+index);
        xformMenu.add(item);
        JCheckBoxMenuItem talItem = new JCheckBoxMenuItem("Talairach to MNI");
        talItem.setFont(MENU_FONT);
        talItem.addActionListener(this);
        talItem.setActionCommand("Transform to Talairach "+index);
        xformMenu.add(talItem);
        JCheckBoxMenuItem mniItem = new JCheckBoxMenuItem("MNI to Talairach");
        mniItem.setFont(MENU_FONT);
        mniItem.addActionListener(this);
        mniItem.setActionCommand("Transform to MNI "+index);
        xformMenu.add(mniItem);

        // Index 0 means the viewer's own screen volume and 1 or more means overlay index-1. If no
        // volume is found, all three items stay unchecked.
        index--;
        ScreenVolume aScreenVol=null;
        if (index==-1)aScreenVol = currentViewer.screenVol;
        else aScreenVol = currentViewer.getOverlayManager().getOverlay(index);

        if(aScreenVol!=null){
        	talItem.setSelected(aScreenVol.getVolume().isTalairachToMNITransform());
        	mniItem.setSelected(aScreenVol.getVolume().isMNIToTalairachTransform());
        	item.setSelected(aScreenVol.getVolume().isIdentityTransform());
        } else {
        	talItem.setSelected(false);
        	mniItem.setSelected(false);
        	item.setSelected(false);
        }
        return xformMenu;
    }

    public Color getPopupMenuItemColor() {
        return POPUP_MENU_ITEM_COLOR;
    }

	public ImageIcon[] getIconCamera()    { return ICON_CAMERA;    }
	public ImageIcon[] getIconROIs()      { return ICON_ROIS;      }
	public ImageIcon[] getIconTransform() { return ICON_TRANSFORM; }
	public ImageIcon[] getIconNoTransform() { return ICON_TRANSFORM_NONE; }

	/**
	 * @param in the globalScreenRatio
	 */
	public void setGlobalScreenRatio(double in) {
		this.globalScreenRatio = in;
	}

	/**
	 * @return the globalScreenRatio
	 */
	public double getGlobalScreenRatio() {
		return this.globalScreenRatio;
	}

	public boolean isUsingFixedTimeseriesRange(){
		return fixedRange;
	}

	public javax.swing.JPopupMenu getPopupOverlay(){ return popupOverlay;}

	public void updateTransformPopupMenu(){
    }
	
	/**
	 * Builds the menus and the menu bar. updateWindowMenu at the end reads showConsole,
	 * viewResults, filePreviewFolder and the arrange items, so all of them must be created before
	 * that call.
	 */
	public void makeMenu() {
		
		/* Define open menu */
		openMenu = new JMenu("Open");
		openMenu.addMenuListener(this);
		openMenu.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		fileOpen = new JMenuItem(new ViewerMenuAction("Open Image...", mango));
		// The platform menu shortcut key gives Cmd+O on macOS and Ctrl+O elsewhere.
		fileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		fileOpen.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		fileOpenURL = new JMenuItem(new ViewerMenuAction("Open Online Image...", mango));
		fileOpenURL.setFont(new Font("SansSerif", Font.PLAIN, 11));

		fileSample = new JMenuItem(new ViewerMenuAction("Open Sample Image", mango));
		fileSample.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		fileOpenBrowser = new JMenuItem(new ViewerMenuAction("Open Image Browser", mango));
		// Alt+O, so it does not clash with the Open Image shortcut.
		fileOpenBrowser.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_MASK));
		fileOpenBrowser.setFont(new Font("SansSerif", Font.PLAIN, 11));
		// The item shows "Open Image Browser" but sends "Force Open Image Browser" as its action
		// command.
		fileOpenBrowser.setActionCommand("Force Open Image Browser");
		
		fileOpenFolder = new JMenuItem(new ViewerMenuAction("Open DICOM Folder...", mango));
		fileOpenFolder.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		fileOpenRaw = new JMenuItem(new ViewerMenuAction("Open Raw Image...", mango));
		fileOpenRaw.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		fileAddNew = new JMenuItem (new ViewerMenuAction ("Add New Image...", mango));
		fileAddNew.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		updateOpenMenu();

		/* Define Options Menu */
		optionsMenu = new JMenu("Options");
		optionsMenu.addMenuListener(this);
		optionsMenu.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		pluginAdd = new JMenuItem(new ViewerMenuAction("Plugin Manager...", mango));
		pluginAdd.setFont(new Font("SansSerif", Font.PLAIN, 11));
				
		addFilter = new JMenuItem (new ViewerMenuAction ("Add/Edit Filter...", mango));
		addFilter.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		showConsole = new JMenuItem (new ViewerMenuAction ("Show Console", mango));
		showConsole.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		installUtilities = new JMenuItem (new ViewerMenuAction ("Install Utilities...", mango));
		installUtilities.setFont(new Font("SansSerif", Font.PLAIN, 11));
		installUtilities.setEnabled(true);
		
		fileAssociations = new JMenuItem (new ViewerMenuAction ("Associate File Types...", mango));
		fileAssociations.setFont(new Font("SansSerif", Font.PLAIN, 11));
		fileAssociations.setEnabled(true);

		globalItem = new JCheckBoxMenuItem ("Use Global Range");
		globalItem.setActionCommand("global");
		globalItem.addActionListener(this);
		globalItem.setFont(new Font("SansSerif", Font.PLAIN, 11));
		globalItem.setSelected(false);

		linkedItem = new JCheckBoxMenuItem ("Link Navigation");
		linkedItem.setActionCommand("linked");
		linkedItem.addActionListener(this);
		linkedItem.setFont(new Font("SansSerif", Font.PLAIN, 11));
		linkedItem.setSelected(false);
		
		groupOverlayWindow = new JCheckBoxMenuItem ("Use Group Overlay Range");
		groupOverlayWindow.setActionCommand("group");
		groupOverlayWindow.addActionListener(this);
		groupOverlayWindow.setFont(new Font("SansSerif", Font.PLAIN, 11));
		groupOverlayWindow.setSelected(false);
		
		fixedTimeseries = new JCheckBoxMenuItem ("Use Fixed Time-series Range");
		fixedTimeseries.setActionCommand("fixedtimeseries");
		fixedTimeseries.addActionListener(this);
		fixedTimeseries.setFont(new Font("SansSerif", Font.PLAIN, 11));
		// Unlike the other check items, this one takes its initial state from fixedRange, which
		// starts true.
		fixedTimeseries.setSelected(fixedRange);
		
		preferences = new JMenuItem (new ViewerMenuAction ("Preferences...", mango));
		preferences.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		addLUT = new JMenuItem (new ViewerMenuAction ("Add/Edit Color Table...", mango));
		addLUT.setFont(new Font("SansSerif", Font.PLAIN, 11));

		addScript = new JMenuItem (new ViewerMenuAction ("Add/Edit Script", mango));
		addScript.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		syncToIpad = new JMenuItem (new ViewerMenuAction ("Sync to iPad...", mango));
		syncToIpad.setFont(new Font("SansSerif", Font.PLAIN, 11));

		optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		optionsMenu.add(globalItem);
		optionsMenu.add(groupOverlayWindow);
		optionsMenu.add(fixedTimeseries);
		optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		optionsMenu.add(linkedItem);
		optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		optionsMenu.add(addLUT);
		optionsMenu.add(addFilter);
		optionsMenu.add(pluginAdd);
		optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		// Install Utilities is offered on every platform except Windows.
		if (!PlatformSpecificSafe.isWindows) optionsMenu.add(installUtilities);
		optionsMenu.add(preferences);
		optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		// Sync to iPad and its separator appear only on macOS.
		if (PlatformSpecificSafe.isMac) {
			optionsMenu.add(syncToIpad);
			optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		}

		/* Define Windows Menu */
		windowsMenu = new JMenu ("Window");
		windowsMenu.addMenuListener(this);
		windowsMenu.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		// Rebuilds the window list each time the menu opens, so it always matches the windows open
		// at that moment.
		windowsMenu.addMenuListener(new MenuListener() {			
			@Override public void menuCanceled(MenuEvent me) {}
			@Override public void menuDeselected(MenuEvent me) {}	
			@Override public void menuSelected(MenuEvent me) {
				updateWindowMenu();
			}
		});
		
		windowMenuMinimizeAll = new JMenuItem (new ViewerMenuAction("Minimize All", mango));
		windowMenuMinimizeAll.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		filePreviewFolder = new JMenuItem (new ViewerMenuAction("Show Image Browser", mango));
		filePreviewFolder.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		allToFront = new JMenuItem (new ViewerMenuAction("Bring All to Front", mango));
		allToFront.setFont(new Font("SansSerif", Font.PLAIN, 11));
				
		arrangeStack = new JMenuItem (new ViewerMenuAction("Stack Viewers", mango));
		arrangeStack.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		arrangeFit = new JMenuItem (new ViewerMenuAction("Arrange to Fit", mango));
		arrangeFit.setFont(new Font("SansSerif", Font.PLAIN, 11));
				
		viewResults = new JMenuItem ("Hide Statistics");
		// The item is passed to its own action. updateWindowMenu later replaces the label the
		// action sets here with Show or Hide.
		viewResults.setAction(new ViewerMenuAction("Hide Statistics", mango, null, viewResults));
		viewResults.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		// Builds the first window list here, so the menu is not empty before it is first opened.
		updateWindowMenu();

		/* Define Quit and Help Menus */
		quitMenu = new JMenu("Quit");
		quitMenu.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		quit = new JMenuItem (new ViewerMenuAction("Quit", mango));
		quit.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		closeAllViewers = new JMenuItem (new ViewerMenuAction("Close All", mango));
		closeAllViewers.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		quitMenu.add(closeAllViewers);
		quitMenu.add(quit);
		
		helpMenu = new JMenu( "Help");
		helpMenu.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		forumItem = new JMenuItem (new ViewerMenuAction("Visit Forum", mango));
		forumItem.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		userGuide = new JMenuItem (new ViewerMenuAction("User Guide", mango));
		userGuide.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		about = new JMenuItem (new ViewerMenuAction("About Mango", mango));
		about.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		checkForUpdate = new JMenuItem (new ViewerMenuAction("Check for Updates", mango));
		checkForUpdate.setFont(new Font("SansSerif", Font.PLAIN, 11));
		checkForUpdate.setEnabled(true);	

		videoDems = new JMenuItem (new ViewerMenuAction("Video Tutorials", mango));
		videoDems.setFont(new Font("SansSerif", Font.PLAIN, 11));
		videoDems.setEnabled(true);	

		licenseAgreement = new JMenuItem (new ViewerMenuAction("License Agreement", mango));
		licenseAgreement.setFont(new Font("SansSerif", Font.PLAIN, 11));
		licenseAgreement.setEnabled(true);	
		
		navReference = new JMenuItem (new ViewerMenuAction("Mouse & Keyboard Reference", mango));
		navReference.setFont(new Font("SansSerif", Font.PLAIN, 11));
		navReference.setEnabled(true);	
		
		helpMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		helpMenu.add(about);
		helpMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		helpMenu.add(userGuide);
		helpMenu.add(videoDems);
		helpMenu.add(navReference);
		helpMenu.add(forumItem);
		helpMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		helpMenu.add(checkForUpdate);
		helpMenu.add(licenseAgreement);
		helpMenu.add(new JToolBar.Separator(new Dimension(0,8)));

		openMenu.setForeground(java.awt.Color.BLACK);
		helpMenu.setForeground(java.awt.Color.BLACK);
		optionsMenu.setForeground(java.awt.Color.BLACK);
		windowsMenu.setForeground(java.awt.Color.BLACK);
		quitMenu.setForeground(java.awt.Color.BLACK);

		menu = new JMenuBar();
		// The glue between the five menus spreads them evenly across the bar instead of packing
		// them to the left.
		menu.setLayout(new BoxLayout(menu, BoxLayout.X_AXIS));
		menu.setPreferredSize(new Dimension(250, 15));
		menu.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		menu.add(openMenu);
		menu.add(Box.createHorizontalGlue());
		menu.add(optionsMenu);
		menu.add(Box.createHorizontalGlue());
		menu.add(helpMenu);
		menu.add(Box.createHorizontalGlue());
		menu.add(windowsMenu);
		menu.add(Box.createHorizontalGlue());
		menu.add(quitMenu);
	}
	
	/** Updates the window menu to add/remove windows */
	public void updateWindowMenu () {
		
		// The slice-viewer list starts from the start viewer; no start viewer means no viewer
		// entries.
		OrthogonalViewer current = currentViewer;
		
		boolean
			resultsInitialized = Mango.getInstance().getResultsManager() != null,
			resultsShowing = resultsInitialized && Mango.getInstance().getResultsManager().isVisible(),
			hasSliceViewers = current != null,
			hasToolboxAssociatedWindows = associatedWindows.size() > 0;
		
		viewResults.setEnabled( resultsInitialized );
		// Reads "Show" if statistics are hidden or not yet set up. The item is disabled until they
		// are set up.
		viewResults.setText( (!resultsShowing || !resultsInitialized) ? "Show Statistics" : "Hide Statistics");
		showConsole.setText(mango.isShowingConsole() ? "Hide Console" : "Show Console");
		
		// Clears the menu and rebuilds it from scratch, because the set of windows changes between
		// openings.
		windowsMenu.removeAll();
		
		//Add menus
		windowsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		windowsMenu.add(windowMenuMinimizeAll);
		windowsMenu.add(allToFront);
		windowsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		windowsMenu.add(arrangeStack);
		
		// Adds a separator only when at least one window entry will follow.
		if (hasSliceViewers || hasToolboxAssociatedWindows) {
			windowsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		}
		
		if (hasSliceViewers) {
			//Get all slice viewer windows
			JCheckBoxMenuItem
				item;
			// Follows getLinkedViewer from the start viewer. It stops at null or at the first
			// viewer that is not ready, so viewers after that one are not listed.
			while (current != null && current.isReady()) {
				item = new JCheckBoxMenuItem (new ViewerMenuAction("Window", mango, current, current.getFrame()));
				item.setText(current.getImageTitle());
				item.setFont(new Font("SansSerif", Font.PLAIN, 11));
				
				windowsMenu.add(item);
				// The check mark marks the window that currently has focus.
				item.setSelected(current.getFrame().isActive());
				
				//Get any other windows associated with this slice viewer
				ViewerAssociated[] otherWindows = current.getAllAssociatedWindows();
				
				if (otherWindows != null) {
					for (int ctr=0; ctr < otherWindows.length; ctr++) {
						item = new JCheckBoxMenuItem (new ViewerMenuAction("Window", mango, current, otherWindows[ctr].getWindow()));
						// The two-space indent shows these windows under the viewer they belong
						// to.
						item.setText("  "+otherWindows[ctr].getDescription());
						item.setFont(new Font("SansSerif", Font.PLAIN, 11));
						
						windowsMenu.add(item);
						item.setSelected(otherWindows[ctr].getWindow().isActive());
					}
				}
				
				//Move on to the next slice viewer
				current = current.getLinkedViewer();
			}
		}
		
		//Get all of the associated windows with the toolbox
		if (hasToolboxAssociatedWindows) {
			Iterator<ToolBoxAssociated> associatedIt = associatedWindows.iterator();
			JCheckBoxMenuItem
				item;
			ToolBoxAssociated
				win;
			while (associatedIt.hasNext()) {
				win = associatedIt.next();
				// Toolbox windows get no viewer in their action, unlike the slice-viewer entries
				// above.
				item = new JCheckBoxMenuItem (new ViewerMenuAction("Window", mango, win.getWindow()));
				item.setText(win.getDescription());
				item.setFont(new Font("SansSerif", Font.PLAIN, 11));
				
				windowsMenu.add(item);
				item.setSelected(win.getWindow().isActive());
			}
		}
		
		//Add remaining menu items
		updateImageBrowserItem();
		windowsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		windowsMenu.add(filePreviewFolder);
		windowsMenu.add(viewResults);
		windowsMenu.add(showConsole);
		windowsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		// Needed after removeAll and the re-adds, so the menu lays out its new contents.
		windowsMenu.validate();
	}

	/** Returns whether the current FrameHeaderPanel is relative coordinates */
	public boolean isRelative() { return relative; }

	/** Returns whether the frames are synchronized */
	public boolean isSynced() { return syncMode; }

	/** Returns whether the current FrameHeaderPanel is global intensity mode  */
	public boolean isGlobal() { return global; }

	/** Returns whether the current FrameHeaderPanel is overlay group intensity mode */
	public boolean isOverlayGroup() { return overlayGroup; }

	/** Returns whether VOI mode is on */
	public boolean isVOIMode() { return voiMode; }

	/** Returns whether the mouse selections are in world coordinates or not. */
	public boolean isWorldMode() { return (coordinateType & 4) != 0; }

	/** Returns whether the mouse selections are in MM space coordinates or not. */
	public boolean isMMMode() { return (coordinateType & 2) != 0; }

	/** Returns the current mouse selection coordinate type flags. */
	public int getCoordinateType() { return coordinateType; }

	/** Returns the current edit mode of region of interest. */
	public int getROIEditMode() { return roiEditMode; }

	/** Sets the current selection mode, showing its icon on the ROI edit button. */
	public void setSelectionMode(int mode) { 

		// Modes 1 to 4 show the matching navigation icon. Any other value, 0 included, restores
		// the ROI edit icon by passing the unchanged mode to setROIEditMode. That only refreshes
		// icons and hides the popup, because the mode did not change.
		if (mode == 4) { 
			roiEditButton.setIcon(ICON_NAV_CONTROLS[4]);
		} else if (mode == 1) {
			roiEditButton.setIcon(ICON_NAV_CONTROLS[1]);
		} else if (mode == 2) {
			roiEditButton.setIcon(ICON_NAV_CONTROLS[2]);
		} else if (mode == 3) { 
			roiEditButton.setIcon(ICON_NAV_CONTROLS[3]);
		} else { // Return to the current ROI edit mode
			setROIEditMode(getROIEditMode());
		}
	}


	/* Sets the current edit mode of region of interest.  Values between 0 and 17 are valid inputs */
	public void setROIEditMode(int val) {
		
		// Modes fall into groups: 0 is no ROI tool, 1 to 6 paint, 7 to 11 trace and 12 to 17
		// magic. A value outside 0 to 17 leaves every mode unchanged but still resets the button
		// icon and hides the popup.
		int oldMode = roiEditMode;
		
		if (val == 0) { roiEditMode = val; }
		else if (val >= 1 && val <= 6) {
			// Each group keeps its last mode, so its submenu icon shows the last tool used in that
			// group.
			roiPaintMode = val;
			roiEditMode = val;

			// Paint modes combine a shape and an action: 1 to 3 are ellipse and 4 to 6 rectangle,
			// and within each shape the order is edit, erase, paint. For example, 5 is rectangle
			// erase.
			ellipseItem.setSelected(val >= 1 && val <= 3);
			rectangleItem.setSelected(val >= 4 && val <= 6);
			editItem.setSelected(val == 1 || val == 4);
			eraseItem.setSelected(val == 2 || val == 5);
			paintItem.setSelected(val == 3 || val == 6);
			roiSubMenuPaint.setIcon(ICON_EDIT_ROI[roiPaintMode]);
		} else if (val >= 7 && val <= 11) {
			roiTraceMode = val;
			roiEditMode = val;

			rectangleDrawItem.setSelected(val == 7);
			ellipseDrawItem.setSelected(val == 8);
			drawItem.setSelected(val == 9);
			lineItem.setSelected(val == 10);
			pointItem.setSelected(val == 11);
			roiSubMenuTrace.setIcon(ICON_EDIT_ROI[roiTraceMode]);
		} else if (val >= 12 && val <= 17) {
			roiMagicMode = val;
			roiEditMode = val;

			addItem.setSelected(val == 12);
			preserveItem.setSelected(val == 13);
			removeItem.setSelected(val == 14);
			dilateItem.setSelected(val == 15);
			copyItem.setSelected(val == 17);
			roiSubMenuMagic.setIcon(ICON_EDIT_ROI[roiMagicMode]);
		}
		// ICON_EDIT_ROI is indexed by mode, so it needs an entry for every mode from 0 to 17.
		roiEditButton.setIcon(ICON_EDIT_ROI[roiEditMode]);
		
		//If mode updated (recent tool, clear the active polylines)
		if (oldMode != roiEditMode) {
			mango.clearActivePolylines();
			mango.setRecentTool(roiEditMode);
		}
		
		// Runs for every call, so choosing any tool closes the edit popup.
		popupROIEdit.setVisible(false);
	}

	/** Returns the current ROI color. */
	public int getROIColor() { return roiColor; }

	/** Sets the current ROI color. */
	public void setROIColor(int val) { 
		// val must be a valid index into ICON_ROIS. roiColor is stored before the icon lookup, and
		// mango is updated after it.
		roiColor = val;
		roiButton.setIcon(ICON_ROIS[roiColor]);
		for (OrthogonalViewer current = currentViewer; current != null; current = current.getLinkedViewer()) current.setCurrentROI(roiColor);
	}

	/**
	 * Overlay 0 means the base image. Any n of 1 or more means overlay n-1, so overlay 2 reads
	 * getOverlay(1) and overlayImageIcons[1].
	 */
	public void updateOverlayButton() {

		if (currentState.overlay==0) { overlayButton.setIcon(baseImageIcon); }
		else {
			// Needs currentViewer to be set whenever a nonzero overlay is selected.
			ScreenVolume tempVol = currentViewer.getOverlayManager().getOverlay(currentState.overlay-1);
			// A null volume is not treated as hidden and shows the overlay's own icon.
			if (tempVol != null && tempVol.isHidden()) {
				overlayButton.setIcon(ICON_OVERLAY_HIDDEN);
			} else {
				overlayButton.setIcon(overlayImageIcons[currentState.overlay-1]);
			}
		}
	}

	/**
	 * Rebuilds the overlay popup from the current viewer on each call; it does nothing while no
	 * viewer is set.
	 */
	public void updateOverlayPopupMenu() {
		if (currentViewer == null)
			return;
		popupOverlay.removeAll();
		final int numOverlays = currentViewer.getNumOverlays();
		int count = numOverlays + 1;
		// With no overlays, the base volume's items go directly into the popup instead of into an
		// icon submenu.
		if (count == 1) {
			JMenuItem infoItem = new JMenuItem("Get Info");
			infoItem.setFont(MENU_FONT);
			infoItem.addActionListener(this);
			infoItem.setActionCommand("Get Info " + 0);

			JMenu lutMenu = new JMenu("Color Table");
			lutMenu.setFont(MENU_FONT);
			addLUTMenuItems(lutMenu, currentViewer.screenVol, 0);

			popupOverlay.add(infoItem);
			popupOverlay.add(lutMenu);
		} else {
			// Overlays are listed from the last one down to the first, and the base volume is
			// added at the end. The action-command number is the overlay index plus one, so 0
			// always means the base volume. For example, with 2 overlays, count is 3, ctr runs 2
			// and 1 for overlays 1 and 0, and the base gets 0.
			for (int ctr = count - 1; ctr > 0; ctr--) {
				final int ctrF = ctr;

				final ScreenVolume aScreenVol = currentViewer
						.getOverlayManager().getOverlay(ctr - 1);
				final boolean isHidden = aScreenVol.isHidden();
				final boolean isLogical = aScreenVol.isLogical();

				final JMenuPopup mp;
				if (isHidden)
					mp = new JMenuPopup(ICON_OVERLAY_HIDDEN);
				else
					mp = new JMenuPopup(overlayImageIcons[ctr - 1]);
				mp.setPreferredSize(new Dimension(30, 30));
				mp.setBackground(POPUP_MENU_ITEM_COLOR);
				mp.setContentAreaFilled(true);
				mp.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent me) {
						// ctrF is the same shifted number as ctr, so 0 is never sent from here and
						// stays reserved for the base volume.
						doOverlayButtonChosen("overlayButtonChosen" + ctrF);
						updateSurfaceTextures();
						// Both the submenu and the parent popup are closed, so one click picks the
						// overlay and dismisses everything.
						mp.getPopupMenu().setVisible(false);
						popupOverlay.setVisible(false);
					}

					@Override
					public void mouseEntered(MouseEvent me) {
						// A hidden overlay shows its real icon only while the pointer is over it,
						// and switches back on exit.
						if (aScreenVol.isHidden())
							mp.setIcon(overlayImageIcons[ctrF - 1]);
					}

					@Override
					public void mouseExited(MouseEvent me) {
						if (aScreenVol.isHidden())
							mp.setIcon(ICON_OVERLAY_HIDDEN);
					}
				});

				JMenuItem infoItem = new JMenuItem("Get Info");
				infoItem.setFont(MENU_FONT);
				infoItem.addActionListener(this);
				infoItem.setActionCommand("Get Info " + ctr);

				JMenuItem hideItem = new JMenuItem(isHidden ? "Show" : "Hide");
				hideItem.addActionListener(this);
				hideItem.setActionCommand("Hide " + ctr);
				hideItem.setFont(MENU_FONT);

				JMenuItem removeItem = new JMenuItem("Remove");
				removeItem.addActionListener(this);
				removeItem.setActionCommand("Remove " + ctr);
				removeItem.setFont(MENU_FONT);

				JMenuItem moveUp = new JMenuItem("Move Up");
				moveUp.addActionListener(this);
				moveUp.setActionCommand("Move Up " + ctr);
				moveUp.setFont(MENU_FONT);

				JMenuItem moveDown = new JMenuItem("Move Down");
				moveDown.addActionListener(this);
				moveDown.setActionCommand("Move Down " + ctr);
				moveDown.setFont(MENU_FONT);

				JMenu lutMenu = new JMenu("Color Table");
				lutMenu.setFont(MENU_FONT);
				addLUTMenuItems(lutMenu, aScreenVol, ctr);

				JMenu alphaMenu = new JMenu("Transparency");
				alphaMenu.setFont(MENU_FONT);

				JSliderSpecial alphaSlider = makeTransparencySlider(aScreenVol,
						alphaMenu);
				alphaMenu.add(alphaSlider);

				// An exception while adding the info item is ignored so that the rest of the
				// submenu is still built.
				try {
					mp.add(infoItem);
				} catch (Exception ex) {
					;
				}

				mp.add(new JToolBar.Separator(new Dimension(0, 4)));
				mp.add(hideItem);
				mp.add(removeItem);
				mp.add(new JToolBar.Separator(new Dimension(0, 4)));
				mp.add(lutMenu);
				// Logical overlays get no transparency submenu.
				if (!isLogical)
					mp.add(alphaMenu);
				mp.add(getOverlayTransformMenu(ctr));
				mp.add(new JToolBar.Separator(new Dimension(0, 4)));
				mp.add(moveUp);
				mp.add(moveDown);

				popupOverlay.add(mp);
			}

			// add the base volume to the list
			final JMenuPopup mp = new JMenuPopup(baseImageIcon);
			mp.setPreferredSize(new Dimension(30, 30));
			mp.setBackground(POPUP_MENU_ITEM_COLOR);
			mp.setContentAreaFilled(true);
			mp.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					doOverlayButtonChosen("overlayButtonChosen0");
					updateSurfaceTextures();
					mp.getPopupMenu().setVisible(false);
					popupOverlay.setVisible(false);
				}
			});

			JMenuItem infoItem = new JMenuItem("Get Info");
			infoItem.setFont(MENU_FONT);
			infoItem.addActionListener(this);
			infoItem.setActionCommand("Get Info " + 0);

			JMenu lutMenu = new JMenu("Color Table");
			lutMenu.setFont(MENU_FONT);
			addLUTMenuItems(lutMenu, currentViewer.screenVol, 0);

			try {
				mp.add(infoItem);
			} catch (Exception ex) {
				;
			}

			mp.add(lutMenu);
			popupOverlay.add(mp);
		}
	}

	private void makeCoordinatePopupMenu() {
		popupCoordinate = new JPopupMenu();
		popupCoordinate.addPopupMenuListener(this);
	}

	/**
	 * Rebuilds the index and world entries on each call, so indexOption and worldOption are
	 * replaced each time.
	 */
	public void updateCoordinatePopupMenu() {
		// remove the coordinate menus and rebuild these menus
		popupCoordinate.removeAll();

		// add options to go to index or world
		indexOption = new JMenuPopup(ICON_COORDINATES[0]);
		indexOption.setPreferredSize(new Dimension(30, 30));
		indexOption.setBackground(POPUP_MENU_ITEM_COLOR);
		indexOption.setContentAreaFilled(true);
		indexOption.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				popupCoordinate.setVisible(false);
				updateCoordinate(0);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
			}

			@Override
			public void mouseExited(MouseEvent me) {
			}
		});

		worldOption = new JMenuPopup(ICON_COORDINATES[2]);
		worldOption.setPreferredSize(new Dimension(30, 30));
		worldOption.setBackground(POPUP_MENU_ITEM_COLOR);
		worldOption.setContentAreaFilled(true);
		worldOption.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				worldOption.getPopupMenu().setVisible(false);
				popupCoordinate.setVisible(false);
				updateCoordinate(4);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
			}

			@Override
			public void mouseExited(MouseEvent me) {
			}
		});

		JMenu spaceMenu = new JMenu("Coordinate Space");
		spaceMenu.setFont(MENU_FONT);

		if (currentViewer != null) {
			final String[] spaceOptions = currentViewer.getBaseVolume()
					.getCoordinateSpaceTransforms();

			// If the base volume reports no transform names, the coordinate space submenu stays
			// empty.
			if (spaceOptions != null) {
				JCheckBoxMenuItem item;
				int ctr2;
				for (ctr2 = 0; ctr2 < spaceOptions.length; ctr2++) {
					item = new JCheckBoxMenuItem(spaceOptions[ctr2]);
					item.setFont(MENU_FONT);
					// Only the item whose position matches the volume's selected transform is
					// checked; the action command carries that position.
					item.setSelected(currentViewer.getBaseVolume()
							.getSelectedCoordinateSpaceTransform() == ctr2);
					item.setActionCommand("coordinate space " + ctr2);
					item.addActionListener(this);
					spaceMenu.add(item);
				}
			}
		}

		JMenu atlasMenu = new JMenu("Atlas");
		atlasMenu.setFont(MENU_FONT);

		JCheckBoxMenuItem item = new JCheckBoxMenuItem("None");
		item.setFont(MENU_FONT);
		item.setActionCommand("atlasNone");
		item.addActionListener(this);
		item.setSelected(currentAtlas == null);
		atlasMenu.add(item);

		for (int ctr = 0; ctr < allAtlases.size(); ctr++) {
			final Atlas atlas = allAtlases.get(ctr);
			final String name = PluginManager.getPluginName(atlas);

			item = new JCheckBoxMenuItem(name);
			item.setFont(MENU_FONT);
			// Atlases are identified by plugin name in both the action command and the check
			// state, not by their position in allAtlases.
			item.setActionCommand("atlas" + name);
			item.addActionListener(this);
			item.setSelected(currentAtlas != null
					&& PluginManager.getPluginName(currentAtlas).equals(name));
			atlasMenu.add(item);
		}

		worldOption.add(spaceMenu);
		worldOption.add(atlasMenu);

		popupCoordinate.add(indexOption);
		popupCoordinate.add(worldOption);
		popupCoordinate.removePopupMenuListener(this);
		popupCoordinate.addPopupMenuListener(this);
	}

	public void makeROIPopupMenu() {
		popupROI = new JPopupMenu();

		// Each ROI item's action command carries its position in ICON_ROIS.
		for (int ctr = 0; ctr < ICON_ROIS.length; ctr++) {
			JMenuItem mi = new JMenuItemPopup(ICON_ROIS[ctr]);
			mi.setPreferredSize(new Dimension(30, 30));
			mi.setBackground(POPUP_MENU_ITEM_COLOR);
			mi.setContentAreaFilled(true);
			mi.setActionCommand("roiButtonChosen" + ctr);
			mi.addActionListener(this);
			popupROI.add(mi);
		}

		popupROI.addPopupMenuListener(this);
	}

	public void menuCanceled(MenuEvent me) {
	}

	public void menuDeselected(MenuEvent me) {
	}

	/**
	 * The menu is rebuilt every time it is opened, so it reflects the current state.
	 */
	public void menuSelected(MenuEvent me) {
		updateMenu();
	}

	/**
	 * Fixed open entries come first and recent files follow; the menu is cleared before each
	 * rebuild so entries do not accumulate.
	 */
	public void updateOpenMenu() {
		openMenu.removeAll();

		final LinkedList<URI> recentFiles = mango.getRecentFiles();

		// This is true only when at least one recent file exists.
		showPopupMenuOpen = (recentFiles.size() > 0);

		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		openMenu.add(fileOpen);
		openMenu.add(fileSample);
		openMenu.add(fileOpenURL);
		openMenu.add(fileOpenFolder);
		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		openMenu.add(fileOpenBrowser);
		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		openMenu.add(fileOpenRaw);
		openMenu.add(fileAddNew);
		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		openMenu.add(new JSeparator());
		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		for (int ctr = 0; ctr < recentFiles.size(); ctr++) {
			final URI aFile = recentFiles.get(ctr);

			String filename = Utilities.getName(aFile);

			// If no usable name can be taken from the URI (null, the text "null", or empty), the
			// full URI string is shown instead.
			if (filename == null || filename.equals("null")
					|| filename.equals(""))
				filename = aFile.toString();

			final JMenuItem mi = new JMenuItem(new ViewerMenuAction(filename,
					mango, recentFiles.get(ctr)));
			// Recent-file entries use an 11-point font instead of MENU_FONT.
			mi.setFont(new Font("SansSerif", Font.PLAIN, 11));
			openMenu.add(mi);
		}

		openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
	}

  protected void updateROIEditState(int modeChanged)
  {
    //paint mode
    if(ellipseItem.isSelected())
    {
      // Shape and action combine into one index: ellipse gives 1 to 3 and rectangle gives 4 to 6.
      // For example, ellipse with erase gives 2 and rectangle with paint gives 6. If no shape or
      // action is selected, the previous paint mode is kept.
      if(editItem.isSelected())
        roiPaintMode = 1;
      else if(eraseItem.isSelected())
        roiPaintMode = 2;
      else if(paintItem.isSelected())
        roiPaintMode = 3;
    }
    else if(rectangleItem.isSelected())
    {
       if(editItem.isSelected())
        roiPaintMode = 4;
      else if(eraseItem.isSelected())
        roiPaintMode = 5;
      else if(paintItem.isSelected())
        roiPaintMode = 6;
    }
    // ICON_EDIT_ROI is indexed by mode number, so it needs entries up to 17. Index 16 is never
    // chosen here.
    roiSubMenuPaint.setIcon(ICON_EDIT_ROI[roiPaintMode]);
    
    //trace mode
    if(rectangleDrawItem.isSelected())
      roiTraceMode = 7;
    else if(ellipseDrawItem.isSelected())
      roiTraceMode = 8;
    else if(drawItem.isSelected())
      roiTraceMode = 9;
    else if(lineItem.isSelected())
      roiTraceMode = 10;
    else if(pointItem.isSelected())
      roiTraceMode = 11;
    roiSubMenuTrace.setIcon(ICON_EDIT_ROI[roiTraceMode]);
    
    //magic mode
    if(addItem.isSelected())
      roiMagicMode = 12;
    else if(preserveItem.isSelected())
      roiMagicMode = 13;
    else if(removeItem.isSelected())
      roiMagicMode = 14;
    else if(dilateItem.isSelected())
      roiMagicMode = 15;
    else if(copyItem.isSelected())
      roiMagicMode = 17;
    roiSubMenuMagic.setIcon(ICON_EDIT_ROI[roiMagicMode]);
    
    // Mode 0 selects navigation and 1, 2 and 3 select the paint, trace or magic submenu's current
    // mode. Any other value leaves roiEditMode as it was, though the submenu icons are still
    // refreshed.
    int oldMode = roiEditMode;
    
    if(modeChanged == 0)
      roiEditMode = 0;
    else if(modeChanged == 1)
      roiEditMode = roiPaintMode;
    else if(modeChanged == 2)
      roiEditMode = roiTraceMode;
    else if(modeChanged == 3)
      roiEditMode = roiMagicMode;
    roiEditButton.setIcon(ICON_EDIT_ROI[roiEditMode]);
    
    // Active polylines are cleared and the recent tool recorded only when the mode really changes.
    // Clicking the current mode again does neither.
    if(oldMode != roiEditMode)
    {
      mango.clearActivePolylines();
      mango.setRecentTool(roiEditMode);
    }

    // The main popup is hidden after every state update, including those triggered by item
    // selections.
    popupROIEdit.setVisible(false);
  }

  protected void setLUT(String lutName)
  {
    // "Logical" only opens the logical manager and returns. The volume's LUT, logical state and
    // slider are left untouched.
    if(lutName.equals("Logical"))
    {
      currentViewer.showLogicalManager();
      return;
    }

    boolean isOldLogical = currentState.screenVol.isLogical();
    
    boolean isRGB =
        lutName.equals("Red (Logical)")
        ||
        lutName.equals("Green (Logical)")
        ||
        lutName.equals("Blue (Logical)");
    
    String selectedLUT = lutName;
    // The red, green and blue logical entries keep the current knots, name and expression. Only
    // their logical colour role is assigned below.
    if(!isRGB)
    {
      currentState.screenVol.lutManager.replaceKnots(LookupTableManager.createLookupTableManager(LookupTableManager.findIndex(selectedLUT), false).getKnots());
      currentState.screenVol.lutManager.setName(selectedLUT);
      currentState.screenVol.lutManager.setExpression(LookupTableManager.createLookupTableManager(LookupTableManager.findIndex(selectedLUT), false).getExpression());
    }

    updateOverlayPopupMenu();
    updateLUTInfo();
    currentState.screenVol.lutManager.updateLUT();
    currentViewer.updateScreenSlices();
    if(currentState.screenVol.isBaseImage())
      currentViewer.updateSurfaceColor(currentState.screenVol.lutManager.getMinimumColor(),currentState.screenVol.lutManager.getMaximumColor());
    
    // isOldLogical was read before any change. The volume leaves logical mode only when the new
    // name has no "Logical" in it, so switching between the red, green and blue logical entries
    // keeps it logical.
    if(isOldLogical && (lutName.indexOf("Logical") == -1))
    {
      currentState.screenVol.setLogical(false);
      currentViewer.getLogicalManager().overlayRemoved(currentState.screenVol);
    }
    
    if(lutName.equals("Red (Logical)"))
    {
      currentViewer.showLogicalManager();
      currentViewer.getLogicalManager().setAsRed(currentState.screenVol);
    }
    else if(lutName.equals("Green (Logical)"))
    {
      currentViewer.showLogicalManager();
      currentViewer.getLogicalManager().setAsGreen(currentState.screenVol);
    }
    else if(lutName.equals("Blue (Logical)"))
    {
      currentViewer.showLogicalManager();
      currentViewer.getLogicalManager().setAsBlue(currentState.screenVol);
    }
    
    //There was no logical, but now there is a logical (color LUT was just selected)
    if(!isOldLogical && currentState.screenVol.isLogical())
    {
      currentState.screenVol.setAlpha(1.0);
      resetSliderValues(false);
      slider.setEnabled(false,false);
    }
    else if(isOldLogical && !currentState.screenVol.isLogical())
    {
      //A logical was set but now isn't (non-color LUT was selected), so the slider is enabled again
      slider.setEnabled(true,true);
      
      
    }
    
    // The logical manager may be null when no logical view has been set up.
    if(currentViewer.getLogicalManager() != null)
      currentViewer.getLogicalManager().updateLogicals();
    
    
    updateLUTImage();    
    slider.repaint();
    updateSlider();
    updateTextFieldState();
    updateOverlayButtonIcons();
    updateOverlayButton();
  }
  
  public void takePicture()
  {
    // doClick runs the camera button's action listeners as if the user had pressed it.
    cameraButton.doClick();
  }

  /**
   * Records the cancel time in milliseconds since the epoch for whichever of the four popups was
   * cancelled. Other sources are ignored.
   */
  public void popupMenuCanceled(PopupMenuEvent pme)
  {
    //Remember when each popup menu was canceled.
    if(pme.getSource() == popupROIEdit)
      popupROIEditTimeCanceled = (new Date()).getTime();
    else if(pme.getSource() == popupROI)
      popupROITimeCanceled = (new Date()).getTime();
    else if(pme.getSource() == popupOverlay)
      popupOverlayTimeCanceled = (new Date()).getTime();
    else if(pme.getSource() == popupCoordinate)
      popupCoordinateTimeCanceled = (new Date()).getTime();
  }

  public void popupMenuWillBecomeVisible(PopupMenuEvent pme)
  {
    //do nothing
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent pme)
  {
     // The overlay button is refreshed whenever the overlay popup closes, whether it was cancelled
     // or an item was chosen.
     if(pme.getSource() == popupOverlay)
    {
      updateOverlayButtonIcons();
      updateOverlayButton();
    }
  }
  
  /**
  * Sets up the pop up menu for the ROI edit button.
  */
  public void makeROIEditPopupMenu()
  {
    // The default selections below are edit with ellipse, rectangle drawing and add region. They
    // give paint mode 1, trace mode 7 and magic mode 12, which match the initial submenu icons.
    // This method must run before updateROIEditState, which reads these items.
    JMenuItem navItem = new JMenuItemPopup(ICON_EDIT_ROI[0]);
    navItem.setPreferredSize(new Dimension(30,30));
    navItem.setBackground(POPUP_MENU_ITEM_COLOR);
    navItem.setActionCommand("Navigate Mode");
    navItem.addActionListener(this);
    
    roiSubMenuPaint = new JMenuPopup(ICON_EDIT_ROI[1]);
    roiSubMenuPaint.setPreferredSize(new Dimension(30,30));
    roiSubMenuPaint.setBackground(POPUP_MENU_ITEM_COLOR);
    // Pressing a submenu header activates that submenu's current mode without opening its items,
    // then hides both the submenu and the main popup.
    roiSubMenuPaint.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent me)
      {
        updateROIEditState(1);
        roiSubMenuPaint.getPopupMenu().setVisible(false);
        popupROIEdit.setVisible(false);
      }
    });
    
    //Paint
    editItem = new JCheckBoxMenuItem("Edit Mode");
    editItem.addActionListener(this);
    editItem.setFont(MENU_FONT);
    editItem.setSelected(true);
    paintItem = new JCheckBoxMenuItem("Paint Mode");
    paintItem.addActionListener(this);
    paintItem.setFont(MENU_FONT);
    eraseItem = new JCheckBoxMenuItem("Erase Mode");
    eraseItem.addActionListener(this);
    eraseItem.setFont(MENU_FONT);
    ellipseItem = new JCheckBoxMenuItem("Ellipse Tool");
    ellipseItem.addActionListener(this);
    ellipseItem.setFont(MENU_FONT);
    ellipseItem.setSelected(true);
    rectangleItem = new JCheckBoxMenuItem("Rectangle Tool");
    rectangleItem.addActionListener(this);
    rectangleItem.setFont(MENU_FONT);
    
    sliceRangeItem = new JMenuItem("Set Tool Slice Range...");
    sliceRangeItem.addActionListener(this);
    sliceRangeItem.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    incrementToolItem = new JMenuItem("Increase Tool Size");
    incrementToolItem.addActionListener(this);
    incrementToolItem.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    incrementToolItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,0));
    decrementToolItem = new JMenuItem("Decrease Tool Size");
    decrementToolItem.addActionListener(this);
    decrementToolItem.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    decrementToolItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,0));
    
    JMenu toolSizeMenu = new JMenu("Set Tool Size");
    toolSizeMenu.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    toolSizeMenu.add(incrementToolItem);
    toolSizeMenu.add(decrementToolItem);
    toolSizeMenu.add(sliceRangeItem);

    setRangeItem2 = new JMenuItem("Set Explicit Value Range...");
    setRangeItem2.addActionListener(this);
    setRangeItem2.setFont(MENU_FONT.deriveFont(Font.ITALIC));

    roiSubMenuPaint.add(editItem);
    roiSubMenuPaint.add(paintItem);
    roiSubMenuPaint.add(eraseItem);
    roiSubMenuPaint.add(setRangeItem2);
    roiSubMenuPaint.add(new JToolBar.Separator(new Dimension(0,8)));
    roiSubMenuPaint.add(ellipseItem);
    roiSubMenuPaint.add(rectangleItem);
    roiSubMenuPaint.add(toolSizeMenu);
    
    roiSubMenuTrace = new JMenuPopup(ICON_EDIT_ROI[7]);
    roiSubMenuTrace.setPreferredSize(new Dimension(30,30));
    roiSubMenuTrace.setBackground(POPUP_MENU_ITEM_COLOR);
    roiSubMenuTrace.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent me)
      {
        updateROIEditState(2);
        roiSubMenuTrace.getPopupMenu().setVisible(false);
        popupROIEdit.setVisible(false);
      }
    });
    
    rectangleDrawItem = new JCheckBoxMenuItem("Draw Region as Rectangle");
    rectangleDrawItem.addActionListener(this);
    rectangleDrawItem.setFont(MENU_FONT);
    rectangleDrawItem.setSelected(true);
    ellipseDrawItem = new JCheckBoxMenuItem("Draw Region as Ellipse");
    ellipseDrawItem.addActionListener(this);
    ellipseDrawItem.setFont(MENU_FONT);
    drawItem = new JCheckBoxMenuItem("Trace Region");
    drawItem.addActionListener(this);
    drawItem.setFont(MENU_FONT);
    lineItem = new JCheckBoxMenuItem("Trace Line");
    lineItem.addActionListener(this);
    lineItem.setFont(MENU_FONT);
    pointItem = new JCheckBoxMenuItem("Add Points");
    pointItem.addActionListener(this);
    pointItem.setFont(MENU_FONT);
    setRangeItem = new JMenuItem("Set Explicit Value Range...");
    setRangeItem.addActionListener(this);
    setRangeItem.setFont(MENU_FONT.deriveFont(Font.ITALIC));

    roiSubMenuTrace.add(rectangleDrawItem);
    roiSubMenuTrace.add(ellipseDrawItem);
    roiSubMenuTrace.add(drawItem);
    roiSubMenuTrace.add(setRangeItem);
    roiSubMenuTrace.add(new JToolBar.Separator(new Dimension(0,8)));
    roiSubMenuTrace.add(lineItem);
    roiSubMenuTrace.add(pointItem);
    
    roiSubMenuMagic = new JMenuPopup(ICON_EDIT_ROI[12]);
    roiSubMenuMagic.setPreferredSize(new Dimension(30,30));
    roiSubMenuMagic.setBackground(POPUP_MENU_ITEM_COLOR);
    roiSubMenuMagic.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent me)
      {
        updateROIEditState(3);
        roiSubMenuMagic.getPopupMenu().setVisible(false);
        popupROIEdit.setVisible(false);
      }
    });
    
    addItem = new JCheckBoxMenuItem("Add Region in Value Range");
    addItem.addActionListener(this);
    addItem.setFont(MENU_FONT);
    addItem.setSelected(true);
    preserveItem = new JCheckBoxMenuItem("Preserve Region");
    preserveItem.addActionListener(this);
    preserveItem.setFont(MENU_FONT);
    removeItem = new JCheckBoxMenuItem("Remove Region");
    removeItem.addActionListener(this);
    removeItem.setFont(MENU_FONT);
    dilateItem = new JCheckBoxMenuItem("Dilate/Erode Region");
    dilateItem.addActionListener(this);
    dilateItem.setFont(MENU_FONT);
    copyItem = new JCheckBoxMenuItem("Copy Region");
    copyItem.addActionListener(this);
    copyItem.setFont(MENU_FONT);
    magicWandRange = new JMenuItem("Set Relative Value Range...");
    magicWandRange.addActionListener(this);
    magicWandRange.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    setRangeItem3 = new JMenuItem("Set Explicit Value Range...");
    setRangeItem3.addActionListener(this);
    setRangeItem3.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    
    roiSubMenuMagic.add(addItem);
    roiSubMenuMagic.add(magicWandRange);
    roiSubMenuMagic.add(setRangeItem3);
    roiSubMenuMagic.add(new JToolBar.Separator(new Dimension(0,8)));
    roiSubMenuMagic.add(preserveItem);
    roiSubMenuMagic.add(removeItem);
    roiSubMenuMagic.add(dilateItem);
    roiSubMenuMagic.add(copyItem);
    
    // This submenu uses a heavyweight popup window instead of a lightweight one.
    roiSubMenuMagic.getPopupMenu().setLightWeightPopupEnabled(false);

    popupROIEdit = new JPopupMenu();
    popupROIEdit.add(navItem);
    popupROIEdit.add(roiSubMenuPaint);
    popupROIEdit.add(roiSubMenuTrace);
    popupROIEdit.add(roiSubMenuMagic);
    popupROIEdit.addPopupMenuListener(this);
  }
  
  public Atlas getAtlas()
  {
    return currentAtlas;
  }
  
  /**
   * Returns the atlas with the given name, loading it first if needed, or null if none matches.
   */
  public Atlas getAtlas(String name)
  {
    Enumeration<Atlas> en = allAtlases.elements();
    while(en.hasMoreElements())
    {
      Atlas atlas = en.nextElement();
      if(name.equals(PluginManager.getPluginName(atlas)))
      {
        if(!loadedAtlases.contains(atlas))
        {
          atlas.loadAtlas(Platform.getTempDir());
          loadedAtlases.add(atlas);
        }
        return atlas;
      }
    }
    return null;
  }

  public String getAtlasName()
  {
      if (currentAtlas == null)
          return "None";
      return PluginManager.getPluginName(currentAtlas);
  }
  
  /**
   * A null name, "None" or a name with no matching atlas all clear the current atlas through
   * setAtlas(null).
   */
  private void setAtlasByName(String name)
  {
      Atlas atlas = null;
      if (name != null && !name.equals("None"))
      {
          Enumeration<Atlas> en = allAtlases.elements();
          while(en.hasMoreElements())
          {
              Atlas aAtlas = en.nextElement();
              if(name.equals(PluginManager.getPluginName(aAtlas)))
              {
                  atlas = aAtlas;
                  break;
              }
          }
      }
      setAtlas(atlas);
  }

  public Atlas getCurrentAtlas()
  {
    return currentAtlas;
  }
  
  public void setAtlas(Atlas atlas)
  {
    currentAtlas = atlas;
    String currentAtlasName = null;
    if(currentAtlas != null)
    {
      // Each atlas is loaded from the temp directory at most once. loadedAtlases records which
      // ones have been loaded.
      if(!loadedAtlases.contains(atlas))
      {
        atlas.loadAtlas(Platform.getTempDir());
        loadedAtlases.add(atlas);
      }
      updateLabelsPanel(currentAtlas.getMaxReturnedLabels());
      updateCoordinate(12);
      
      currentAtlasName = PluginManager.getPluginName(atlas);
    }
    else
    {
      // Clears the 8 bit of the coordinate type and keeps the other bits. For example, 12 becomes
      // 4.
      updateCoordinate(coordinateType & ~8);
      currentAtlasName = "None";
    }

    JMenu atlasMenu = worldOption;

    int itemCount = atlasMenu.getItemCount();
    for(int ctr = 0;ctr < itemCount;ctr++)
    {
      JMenuItem mi = atlasMenu.getItem(ctr);
      // Matching is by prefix, not equality. With no atlas, only items starting with "None" are
      // selected.
      mi.setSelected(mi.getText().startsWith(currentAtlasName));
    }
  }

  public void addLoader(ImageLoader il)
  {
    allLoaders.add(il);
  }

  /**
   * Returns the internal list itself, so changes made by callers alter this toolbox's loaders.
   */
  public Vector<ImageLoader> getLoaders()
  {
    return allLoaders;
  }

  public void addAtlas(Atlas atlas)
  {
    // The list is re-sorted after every add so it stays in plugin-name order, and the coordinate
    // menu is rebuilt from it.
    allAtlases.add(atlas);
    Collections.sort(allAtlases,new AtlasComparator());
    updateCoordinatePopupMenu();
  }
  
  /**
   * Orders atlases by String.compareTo on their plugin names. This is case-sensitive, so uppercase
   * names sort before lowercase ones.
   */
  class AtlasComparator implements Comparator<Atlas> 
  {

    public int compare(Atlas o1,Atlas o2)
    {
      return PluginManager.getPluginName(o1).compareTo(PluginManager.getPluginName(o2));
    }
  }

  /**
   * Creates the overlay popup menu.
   */
  private void makeOverlayPopupMenu()
  {
    // The toolbox listens to this popup so that its close and cancel events reach the handlers
    // above.
    popupOverlay = new JPopupMenu();
    popupOverlay.addPopupMenuListener(this);
    

  }

	//input dialog for the relative value range
	class InputDialogPanel extends JPanel{
		private final JTextField result;
		private final JLabel label;

		private static final long serialVersionUID = 1L;

		public InputDialogPanel(String labelStart, String resultStart){

			// The field is four columns wide; the panel reads as "<labelStart> <field> of Voxel
			// Value".
			result = new ListeningTextField(resultStart, 4);

			label = new javax.swing.JLabel(labelStart +" ");
			add(label);
			add(result);

			add(new javax.swing.JLabel("of Voxel Value"));
			setBorder(BorderFactory.createEmptyBorder(12,0,0,0));
		}

		public String getResult(){
			return result.getText();
		}
	}

	/**
	 * Commands are matched by prefix or substring in this order, so a command containing an
	 * earlier pattern is taken by that branch first. Numbers are read from fixed offsets after the
	 * prefix.
	 */
	public void actionPerformed(final ActionEvent ae) {
		if (ae.getActionCommand().startsWith("coordinate space")) {
			// Only the last character is read, so coordinate space indexes stay within 0 to 9.
			// "coordinate space 3" gives 3.
			int index = Integer.parseInt(ae.getActionCommand().substring(
					ae.getActionCommand().length() - 1));
			currentViewer.setSelectedCoordinateSpaceTransform(index);
			updateCoordinate(4);
		} else if (ae.getActionCommand().equals("coordinatesButtonToggle")) {
			// only allow popup if it was not canceled based on a button press in the last quarter of a second
			final long timeSinceCancel = (new Date()).getTime() - popupCoordinateTimeCanceled;
			// A button press that cancels the open popup would otherwise reopen it at once.
			if (timeSinceCancel > 250) {
				updateCoordinatePopupMenu();
				popupCoordinate.show(coordinatesButton, 2, 35);
			}
		} else if (ae.getActionCommand().indexOf("roiButtonChosen") != -1) {
			// "roiButtonChosen" is 15 characters, so the rest is the color index.
			// "roiButtonChosen2" gives 2.
			roiColor = Integer.parseInt(ae.getActionCommand().substring(15));
			roiButton.setIcon(ICON_ROIS[roiColor]);
			for (OrthogonalViewer current = currentViewer; current != null; current = current.getLinkedViewer()) current.setCurrentROI(roiColor);
		} else if (ae.getActionCommand().equals("roiButtonToggle")) {
			// only allow popup if it was not canceled based on a button press in the last quarter of a second
			final long timeSinceCancel = (new Date()).getTime() - popupROITimeCanceled;
			if (timeSinceCancel > 250) {
				popupROI.show(roiButton, 2, 35);
			}
		} else if (ae.getActionCommand().equals("roiEditButtonToggle")) {
			// only allow popup if it was not canceled based on a button press in the last quarter of a second
			final long timeSinceCancel = (new Date()).getTime()
					- popupROIEditTimeCanceled;
			if (timeSinceCancel > 250) {
				popupROIEdit.show(roiEditButton, 2, 35);
			}
		} else if (ae.getActionCommand().equals("voiButtonToggle")) {
			voiMode = !voiMode;
			// Index 1 is the VOI icon and index 0 the ROI icon.
			voiButton.setIcon(ICON_ROI_VOI[voiMode ? 1 : 0]);
			
			currentViewer.updateVOIMode();
		} else if (ae.getActionCommand().equals("cameraButton")) {
			// Holding Shift changes the capture mode passed to doCapture.
			boolean isShiftDown = ((ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
			Mango.getInstance().doCapture(isShiftDown, (edu.garsalio.ric.mango.core.Capturable)Mango.getInstance().getCurrentViewer());
		} else if (ae.getActionCommand().indexOf("Get Info ") != -1) {
			// "Get Info " is 9 characters and the number after it is 1-based. "Get Info 0" gives
			// -1, the base volume; "Get Info 3" gives overlay 2.
			int index = Integer.parseInt(ae.getActionCommand().substring(9)) - 1;
			ScreenVolume aScreenVol = null;
			if (index == -1) {
				aScreenVol = currentViewer.screenVol;
			} else {
				aScreenVol = currentViewer.getOverlayManager().getOverlay(index);
			}
			new ImageInfoDialog(currentViewer, aScreenVol);
		} else if (ae.getActionCommand().indexOf("Transform to Talairach") != -1) {
			// "Transform to Talairach" is 22 characters, so offset 23 also skips the separator.
			// "Transform to Talairach 1" gives overlay 0.
			int index = Integer.parseInt(ae.getActionCommand().substring(23)) - 1;
			ScreenVolume aScreenVol = null;
			if (index == -1) {
				// The manual transform panel is shown only for the base volume.
				currentViewer.showTransformManualPanel();
				aScreenVol = currentViewer.screenVol;
			} else {
				aScreenVol = currentViewer.getOverlayManager().getOverlay(index);
			}
			aScreenVol.setTransformToTalairach();	
			currentViewer.addTransformPost();
			currentViewer.updateViewer();
		} else if (ae.getActionCommand().indexOf("Transform to MNI") != -1) {
			// "Transform to MNI" is 16 characters, so offset 17 also skips the separator.
			int index = Integer.parseInt(ae.getActionCommand().substring(17)) - 1;
			ScreenVolume aScreenVol = null;
			if (index == -1) {
				currentViewer.showTransformManualPanel();
				aScreenVol = currentViewer.screenVol;
			} else {
				aScreenVol = currentViewer.getOverlayManager().getOverlay(index);
			}
			aScreenVol.setTransformToMNI();	
			currentViewer.addTransformPost();
			currentViewer.updateViewer();
		} else if (ae.getActionCommand().indexOf("Reset Transform") != -1) {
			// "Reset Transform" is 15 characters, so offset 16 also skips the separator.
			int index = Integer.parseInt(ae.getActionCommand().substring(16)) - 1;
			ScreenVolume aScreenVol = null;
			if (index == -1) {
				currentViewer.showTransformManualPanel();
				aScreenVol = currentViewer.screenVol;
			} else {
				aScreenVol = currentViewer.getOverlayManager().getOverlay(index);
			}
			aScreenVol.setTransformToIdentity();	
			currentViewer.addTransformPost();
			currentViewer.updateViewer();
		} else if (ae.getActionCommand().equals("transformButtonToggle")) {
			doTransformButtonChosen(ae.getActionCommand());
		} else if (ae.getActionCommand().indexOf("Move Up ") != -1) {
			// "Move Up " is 8 characters and the number is 1-based.
			int index = Integer.parseInt(ae.getActionCommand().substring(8));			
			ScreenVolume anOverlay = currentViewer.getOverlayManager().getOverlay(index - 1);	
			currentViewer.getOverlayManager().moveOverlayUp(anOverlay);
			int indexNew = currentViewer.getOverlayManager().getIndex(anOverlay);
			// The overlay state is 1-based, so the index is read again after the move.
			currentState.overlay = indexNew + 1;
			currentState.screenVol = anOverlay;
			anOverlay.setHiddenState(false);
			updateOverlayPopupMenu();
			updateOverlayButtonIcons();
			updateOverlayButton();
			updateSlider();
			updateTextFieldState();
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			currentViewer.reorderSurfaceOverlays();
			updateSurfaceTextures();
		} else if (ae.getActionCommand().indexOf("Move Down ") != -1) {
			// "Move Down " is 10 characters and the number is 1-based.
			int index = Integer.parseInt(ae.getActionCommand().substring(10));	
			ScreenVolume anOverlay = currentViewer.getOverlayManager().getOverlay(index - 1);	
			currentViewer.getOverlayManager().moveOverlayDown(anOverlay);	
			int indexNew = currentViewer.getOverlayManager().getIndex(anOverlay);
			currentState.overlay = indexNew + 1;
			currentState.screenVol = anOverlay;
			anOverlay.setHiddenState(false);
			updateOverlayPopupMenu();
			updateOverlayButtonIcons();
			updateOverlayButton();
			updateSlider();
			updateTextFieldState();
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			currentViewer.reorderSurfaceOverlays();
			updateSurfaceTextures();
		} else if (ae.getActionCommand().indexOf("Hide ") != -1) {
			// "Hide " is 5 characters and the number is 1-based.
			int index = Integer.parseInt(ae.getActionCommand().substring(5));
			currentViewer.getOverlayManager().getOverlay(index - 1).toggleHiddenState();
			updateOverlayPopupMenu();
			updateOverlayButton();
			updateSlider();
			updateTextFieldState();
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			currentState.screenVol.notifyListenersOfChange(false);
			updateSurfaceTextures();
		} else if (ae.getActionCommand().indexOf("Region") == -1 && ae.getActionCommand().indexOf("Remove ") != -1) {
			// "Remove " is 7 characters and the number is 1-based.
			int index = Integer.parseInt(ae.getActionCommand().substring(7));
			currentViewer.removeOverlay(index - 1);
			updateOverlayPopupMenu();
			updateOverlayButtonIcons();
			updateOverlayButton();
			updateSlider();
			updateTextFieldState();
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			updateSurfaceTextures();
		} else if (ae.getActionCommand().indexOf("overlayButtonChosen") != -1) {
			doOverlayButtonChosen(ae.getActionCommand());
			updateSurfaceTextures();
		} else if (ae.getActionCommand().equals("overlayButtonToggle")) {
			// The overlay popup needs a current viewer; it is skipped when there is none.
			if (currentViewer != null) {
				// only allow popup if it was not canceled based on a button press in the last quarter of a second
				final long timeSinceCancel = (new Date()).getTime() - popupOverlayTimeCanceled;
				if (timeSinceCancel > 250) {
					popupOverlay.show(overlayButton, 2, 35);
				}
			}
		} else if (ae.getActionCommand().equals("linked")) {
			syncMode = linkedItem.isSelected();
			mango.setSyncState(syncMode ? 1 : 0);
		} else if (ae.getActionCommand().equals("global")) {
			global = globalItem.isSelected();
			if (global) {
				initializeGlobalState();
			} else {
				unsetGlobalState();
			}
			// A global change redoes the overlay grouping if grouping is on.
			if (overlayGroup)
				initializeGroupOverlay();
			updateOverlayButtonIcons();
			updateOverlayPopupMenu();
			updateOverlayButton();
			mango.notifyBaseImageOverlayListeners();
			mango.notifyOverlayImageOverlayListeners();
			mango.updateSurfaces();
		} else if (ae.getActionCommand().equals("fixedtimeseries")) {
			fixedRange = fixedTimeseries.isSelected();
		} else if (ae.getActionCommand().equals("group")) {
			overlayGroup = groupOverlayWindow.isSelected();
			if (overlayGroup) {
				initializeGroupOverlay();
				updateOverlayButtonIcons();
				updateOverlayPopupMenu();
				updateOverlayButton();
			}
			mango.notifyBaseImageOverlayListeners();
			mango.notifyOverlayImageOverlayListeners();
			mango.updateSurfaces();
		} else if (ae.getActionCommand().startsWith("LUT")) {
			String lutName;
			String action = ae.getActionCommand();
			int startParse, endParse, index;
			// The command needs the form "LUT <index> ... [<name>]", with a space after the index.
			// "LUT 2 [Gray]" gives index 2 and name "Gray".
			startParse = action.indexOf(" ") + 1;
			endParse = action.indexOf(" ", startParse);
			index = Integer.parseInt(action.substring(startParse, endParse));
			// This runs before setLUT and before currentState.screenVol is notified.
			doOverlayButtonChosen(index);
			startParse = action.indexOf("[") + 1;
			endParse = action.indexOf("]");
			lutName = action.substring(startParse, endParse);
			setLUT(lutName);
			currentState.screenVol.notifyListenersOfChange(false);
			updateSurfaceTextures();
		} else if (ae.getActionCommand().startsWith("atlas")) {
			// "atlas" is 5 characters. The rest is an atlas name, and "None" clears the atlas.
			String command = ae.getActionCommand().substring(5);
			if (command.equals("None")) {
				setAtlas(null);
			} else {
				setAtlasByName(command);
			}
		} else if (ae.getActionCommand().equals("Navigate Mode")) {
			// The argument names the tool group: 0 navigate, 1 edit/paint/erase and shapes, 2
			// drawing, 3 value-range tools.
			updateROIEditState(0);
		} else if (ae.getActionCommand().equals("Edit Mode")) {
			// Items in a group are made exclusive by hand, so each branch sets every item of its
			// group.
			editItem.setSelected(true);
			eraseItem.setSelected(false);
			paintItem.setSelected(false);
			updateROIEditState(1);
		} else if (ae.getActionCommand().equals("Paint Mode")) {
			editItem.setSelected(false);
			eraseItem.setSelected(false);
			paintItem.setSelected(true);
			updateROIEditState(1);
		} else if (ae.getActionCommand().equals("Erase Mode")) {
			editItem.setSelected(false);
			eraseItem.setSelected(true);
			paintItem.setSelected(false);
			updateROIEditState(1);
		} else if (ae.getActionCommand().equals("Rectangle Tool")) {
			rectangleItem.setSelected(true);
			ellipseItem.setSelected(false);
			updateROIEditState(1);
		} else if (ae.getActionCommand().equals("Ellipse Tool")) {
			rectangleItem.setSelected(false);
			ellipseItem.setSelected(true);
			updateROIEditState(1);
		} else if (ae.getActionCommand().equals("Draw Region as Rectangle")) {
			rectangleDrawItem.setSelected(true);
			ellipseDrawItem.setSelected(false);
			drawItem.setSelected(false);
			lineItem.setSelected(false);
			pointItem.setSelected(false);
			updateROIEditState(2);
		} else if (ae.getActionCommand().equals("Draw Region as Ellipse")) {
			rectangleDrawItem.setSelected(false);
			ellipseDrawItem.setSelected(true);
			drawItem.setSelected(false);
			lineItem.setSelected(false);
			pointItem.setSelected(false);
			updateROIEditState(2);
		} else if (ae.getActionCommand().equals("Trace Region")) {
			rectangleDrawItem.setSelected(false);
			ellipseDrawItem.setSelected(false);
			drawItem.setSelected(true);
			lineItem.setSelected(false);
			pointItem.setSelected(false);
			updateROIEditState(2);
		} else if (ae.getActionCommand().equals("Trace Line")) {
			rectangleDrawItem.setSelected(false);
			ellipseDrawItem.setSelected(false);
			drawItem.setSelected(false);
			lineItem.setSelected(true);
			pointItem.setSelected(false);
			updateROIEditState(2);
		} else if (ae.getActionCommand().equals("Add Points")) {
			rectangleDrawItem.setSelected(false);
			ellipseDrawItem.setSelected(false);
			drawItem.setSelected(false);
			lineItem.setSelected(false);
			pointItem.setSelected(true);
			updateROIEditState(2);
		} else if (ae.getActionCommand().equals("Add Region in Value Range")) {
			addItem.setSelected(true);
			preserveItem.setSelected(false);
			removeItem.setSelected(false);
			dilateItem.setSelected(false);
			copyItem.setSelected(false);
			updateROIEditState(3);
		} else if (ae.getActionCommand().equals("Preserve Region")) {
			addItem.setSelected(false);
			preserveItem.setSelected(true);
			removeItem.setSelected(false);
			dilateItem.setSelected(false);
			copyItem.setSelected(false);
			updateROIEditState(3);
		} else if (ae.getActionCommand().equals("Remove Region")) {
			addItem.setSelected(false);
			preserveItem.setSelected(false);
			removeItem.setSelected(true);
			dilateItem.setSelected(false);
			copyItem.setSelected(false);
			updateROIEditState(3);
		} else if (ae.getActionCommand().equals("Dilate/Erode Region")) {
			addItem.setSelected(false);
			preserveItem.setSelected(false);
			removeItem.setSelected(false);
			dilateItem.setSelected(true);
			copyItem.setSelected(false);
			updateROIEditState(3);
		} else if (ae.getActionCommand().equals("Copy Region")) {
			addItem.setSelected(false);
			preserveItem.setSelected(false);
			removeItem.setSelected(false);
			dilateItem.setSelected(false);
			copyItem.setSelected(true);
			updateROIEditState(3);
		} else if (ae.getActionCommand().equals("Set Tool Slice Range...")) {
			int mainSliceDirection = currentViewer.getMainSliceDirection();
			SliceRangePanel dialog = new SliceRangePanel(mango.getToolSliceRangeBelow(),mango.getToolSliceRangeAbove(),mainSliceDirection);
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame,dialog,"Set Tool Slice Range",3,null);
			int selection = jopf.show(true);
			// Only a selection of 0 applies the values; any other result leaves the range as it
			// was.
			if (selection == 0) {
				// The setter takes above then below, while the panel was built with below then
				// above.
				mango.setToolSliceRange(dialog.getAbove(), dialog.getBelow());
			}
		} else if (ae.getActionCommand().startsWith("Set Relative Value Range...")) {
			InputDialogPanel dialog = new InputDialogPanel("Within",
			"" + mango.getMagicWandRange());
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame,dialog,"Set Range",3,null);
			int selection = jopf.show(true);
			if (selection == 0) {
				// The current range stays if the text does not parse, and a negative entry is made
				// positive, so "-5" becomes 5.
				double size = mango.getMagicWandRange();
				try {
					size = Math.abs(Double.parseDouble(dialog.getResult()));
				} catch (Exception ex) {
				    //if not a number just keep the current range
				}
				mango.setMagicWandRange(size);
				// Setting a relative range also switches to the "Add Region in Value Range" tool.
				addItem.setSelected(true);
				preserveItem.setSelected(false);
				removeItem.setSelected(false);
				dilateItem.setSelected(false);
				copyItem.setSelected(false);
				updateROIEditState(3); //update the tools

				magicWandRange.setText("Set Relative Value Range... (" + numberFormatter.format(size) + ")");
			}
		} else if (ae.getActionCommand().startsWith("Set Explicit Value Range...")) {
			SmartToolsPanel dialog = new SmartToolsPanel((MangoExecutive) mango);
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame,dialog,"Set Range",-1,null);
			int selection = jopf.show(true);
			if (selection == 0) {
				double minResult = dialog.getMin();
				double maxResult = dialog.getMax();
				// The dialog reports "all values", so smart tools are on when it is unchecked.
				boolean isUsingSmartTools = !dialog.isUsingAllValues();
				boolean isUsingSmartToolsToggle = dialog.isUsingToggle();
				mango.setSmartToolsRangeMin(minResult);
				mango.setSmartToolsRangeMax(maxResult);
				mango.setUseSmartROITools(isUsingSmartTools);
				mango.setUsingSmartToolsToggle(isUsingSmartToolsToggle);
				// The explicit and relative ranges are exclusive. Only one of them shows its
				// value, and the relative item is disabled while explicit ranges are in use.
				if (!isUsingSmartTools) {
					setRangeItem.setText("Set Explicit Value Range...");
					setRangeItem2.setText("Set Explicit Value Range...");
					setRangeItem3.setText("Set Explicit Value Range...");
					magicWandRange.setText("Set Relative Value Range... ("
							+ numberFormatter.format(mango.getMagicWandRange())
							+ ")");
					magicWandRange.setEnabled(true);
				} else {
					setRangeItem.setText("Set Explicit Value Range... ("
							+ numberFormatter.format(minResult) + " to "
							+ numberFormatter.format(maxResult) + ")");
					setRangeItem2.setText("Set Explicit Value Range... ("
							+ numberFormatter.format(minResult) + " to "
							+ numberFormatter.format(maxResult) + ")");
					setRangeItem3.setText("Set Explicit Value Range... ("
							+ numberFormatter.format(minResult) + " to "
							+ numberFormatter.format(maxResult) + ")");
					magicWandRange.setText("Set Relative Value Range...");
					magicWandRange.setEnabled(false);
				}
			} 
		} else if (ae.getActionCommand().equals("Increase Tool Size")) {
			Mango.getInstance().increaseROIToolSize();
		} else if (ae.getActionCommand().equals("Decrease Tool Size")) {
			// The size never drops below 0 here, while increases have no limit.
			if (Mango.getInstance().getROIToolSize() > 0)
				Mango.getInstance().decreaseROIToolSize();
		}
	}
	
	/**
	 * Toggles the labels panel on each call, reading the flag only when the queued task runs, so
	 * two quick calls add and then remove it.
	 */
	private void updateTDPanel()
	{
		// Toggle the labels panel on the Swing thread
		Runnable updateTDPanelRunnable = new Runnable()
		{
			public void run()
			{
				if (!TDLabelPanelAdded)
				{
					// Stays 0 if topPanel is absent, so the labels then go in at position 1.
					int compIndex = 0;
					int compCount = mainPanelSub.getComponentCount();
					for (int ctr = 0; ctr < compCount; ctr++)
					{
						if (mainPanelSub.getComponent(ctr) == topPanel)
						{
							compIndex = ctr;
							break;
						}
					}
					
					mainPanelSub.add(labelsPanel,compIndex + 1);
					// The frame grows by the toolbar height (40 pixels) so the other rows keep
					// their size.
					setSize((int)getSize().getWidth(),(int)(getSize().getHeight() + START_SIZE_TOOLBAR_TOP.height));
					TDLabelPanelAdded = true;
					mainPanelSub.revalidate();
					mainPanelSub.repaint();
					validate();
					repaint();
				}
				else
				{
					int compIndex = 0;
					int compCount = mainPanelSub.getComponentCount();
					for (int ctr = 0; ctr < compCount; ctr++)
					{
						if (mainPanelSub.getComponent(ctr) == labelsPanel)
						{
							compIndex = ctr;
							break;
						}
					}
					
					mainPanelSub.remove(compIndex);
					// Shrinks by the same 40 pixels added when the panel was shown.
					setSize((int)getSize().getWidth(),(int)(getSize().getHeight() - START_SIZE_TOOLBAR_TOP.height));
					TDLabelPanelAdded = false;
					mainPanel.revalidate();
					mainPanel.repaint();
					validate();
					repaint();
				}
			}
		};
		SwingUtilities.invokeLater(updateTDPanelRunnable);
	}
	
	/**
	 * Updates the currently selected coordinate type such that the
	 * coordinate button updates its icon to reflect the current type.
	 * Current types include voxel, origin, and world coordinates.
	 */
	public void updateCoordinate(int index)
	{
		boolean forceUpdate = (0 & coordinateType) != (0 & index) ||
			(4 & coordinateType) != (4 & index);
		
		// Bit 2 is tested before bit 4, so a type with both bits shows the origin icon; a type
		// with neither keeps the old icon.
		if (index == 0)
		{
			coordinatesButton.setIcon(ICON_COORDINATES[0]);
		}
		else if ((index & 2) != 0)
		{
			coordinatesButton.setIcon(ICON_COORDINATES[1]);
		}
		else if ((index & 4) != 0)
		{
			coordinatesButton.setIcon(ICON_COORDINATES[2]);
		}
		
		coordinateType = index;
		if (coordinateType != 0 && currentAtlas != null)
		{
			// Bit 8 marks that atlas labels apply, so the stored type can differ from the index
			// passed in.
			coordinateType |= 8;
		}
		
		setShowLabels((coordinateType & 8) != 0);
		
		/*
		 * Transform button must be updated every time coordinate type
		 * changes
		 */
		updateTransformButton();
		updateTransformPopupMenu();
		
		/*
		 * If the type of coordinate for the crosshair has changed,
		 * then all the text fields need to be updated etc.
		 */
		mango.coordinateTypeSelectionChanged(forceUpdate);
		mango.updateScreenSlices();
			
		mango.repaintAllViewers();	
		Mango.updateAllViewerFrames();
		Mango.updateAllSurfaces();
	}
	
	private void doOverlayButtonChosen(String command)
	{
		// The command holds a 19-character prefix followed by the overlay number.
		doOverlayButtonChosen(Integer.parseInt(command.substring(19)));
	}
	
	protected void doOverlayButtonChosen(int overlayChosenIndex)
	{
		// 0 selects the base volume; n above 0 selects overlay n - 1.
		currentState.overlay = overlayChosenIndex;
		 
		/**
		 * Important part here - if currently not showing overlay, set it to
		 * always.
		 */
		if (!currentViewer.isShowingCurrentOverlay()
			&& !currentViewer.isShowingAllOverlay())
		{
			currentViewer.setShowOverlay(true,false);
		}	
			
		/**
		 * When showing only the current overlay, set all overlays
		 * to hidden first.
		 */
		if (currentViewer.isShowingCurrentOverlay())
		{
			// Hiding runs before the unhide below so that only the chosen overlay stays visible.
			currentViewer.getOverlayManager().hideAll();
		}
			
		/**
		 * Unhide the specified overlay
		 */
		if (currentState.overlay > 0)
		{	
			currentViewer.getOverlayManager().getOverlay(overlayChosenIndex - 1).setHiddenState(false);
		}
		
		if (currentState.overlay > 0)
		{
			// screenVol must be set before the menu, slider and text fields are refreshed, since
			// they read it.
			currentState.screenVol = currentViewer.getOverlayManager().getOverlay(currentState.overlay - 1);
		}
		else
		{
			currentState.screenVol = currentState.baseVol;
		}
		
		updateOverlayPopupMenu();
		updateOverlayButton();
		updateSlider();
		updateTextFieldState();
			
		/**
		 * Clear stored overlay data.
		 */
		currentViewer.clearOverlayData();
		currentViewer.updateScreenSlices();
			
		currentViewer.updateWindowTitle();
			
		/**
		 * Notify listeners of the change.
		 */
		currentState.screenVol.notifyListenersOfChange(true);
		
		updateSurfaceTextures();
	}
	
	private void doTransformButtonChosen(String command)
	{	
		boolean usingTransform = currentState.baseVol.getIndex() != 0;
		
		// Index 0 means no transform, so each call flips between 0 and 1.
		int transformNum = usingTransform ? 0 : 1;
		
		currentState.baseVol.setIndex(transformNum);	
		
		if (transformNum == 0)
		{
			transformButton.setIcon(ICON_TRANSFORM[0]);
		}
		else
		{
			transformButton.setIcon(ICON_TRANSFORM[currentState.baseVol.getIndex()]);
		}
		
		currentViewer.updateTransformManualPanel();
		currentViewer.updateTransformMode();
		mango.updateScreenSlices();
		Mango.updateSurfaces(true);
	}
    

    /**
     * In global mode the base image reports the shared maximum, not its own.
     */
    public float getScreenMaxOf(ScreenVolume sv) {
        if (global && sv.isBaseImage()) {
            return (float)globalScreenMax;
        } else {
            return (float)sv.getScreenMax();
        }
    }
    
    public float getDynamicScreenMinOf(ScreenVolume sv) {
        if (global && sv.isBaseImage()) {
            // Maps a LUT index 0..255 back into the screen range as lut / (255 / (max - min)) +
            // min. For example, range 0..1000 with minLUT 51 gives 51 / 0.255 = 200. If max equals
            // min, the divisor is Infinity, so the result is min.
            return (float)((double)sv.getLookupTableManager().getMinLUT()/((double)255/(globalScreenMax - globalScreenMin)) + globalScreenMin);
        } else {
            return (float)((double)sv.getLookupTableManager().getMinLUT()/((double)255/(sv.getScreenMax() - sv.getScreenMin())) + sv.getScreenMin());
        }
    }
    
    public float getDynamicScreenMaxOf(ScreenVolume sv) {
        if (global && sv.isBaseImage()) {
            return (float)((double)sv.getLookupTableManager().getMaxLUT()/((double)255/(globalScreenMax - globalScreenMin)) + globalScreenMin);
        } else {
            return (float)((double)sv.getLookupTableManager().getMaxLUT()/((double)255/(sv.getScreenMax() - sv.getScreenMin())) + sv.getScreenMin());
        }
    }
    
    /**
     * Global mode refreshes the surfaces of every viewer. Otherwise only the current viewer's
     * textures are refreshed, and then its surface.
     */
    public void updateSurfaceTextures() {
        if (global) {
            Mango.updateSurfaces(true);
        } else {
            currentViewer.updateSurfaceTextures(true);
            currentViewer.updateSurface();
        }
    }
        
    public void makeDefaultSlider() {
        // Three thumbs, each limited to 0..255. Thumb 0 is the lower bound, thumb 1 the middle and
        // thumb 2 the upper bound; they start at 0, 127 and 255.
        slider = new MThumbSlider(3, new int[] {0, 0, 0}, new int[] {255, 255, 255}, new int[] {0, 127, 255}, this);
        slider.setFocusable(false);
        slider.setUI(new BasicMThumbSliderUI(lutImageFiltered));
        slider.setBackground(Constants.BACKGROUND_COLOR);
        slider.addMouseListener(new MouseAdapter() {
            // Listeners are only notified here, when the mouse is released, and not from the
            // slider's other callbacks in this file.
            public void mouseReleased(MouseEvent me) {
                if (currentViewer != null) {
                    updateOverlayButtonIcons();
                    updateOverlayButton();
                    if (currentState != null) {
                        // In global mode, a single overlay outside an overlay group notifies no
                        // one. Only the base volume or an overlay group triggers notification.
                        if (global) {
                            if (currentState.screenVol == currentState.baseVol) {
                                mango.notifyBaseImageOverlayListeners();
                            } else {
                                if (overlayGroup) {
                                    mango.notifyOverlayImageOverlayListeners();
                                }
                            }
                        } else {
                            // The base volume tells its own listeners. An overlay group notifies
                            // through the viewer. A lone overlay notifies only itself.
                            if (currentState.screenVol.isBaseImage()) {
                                currentState.baseVol.notifyListenersOfChange(false);
                            } else if (overlayGroup) {
                                currentViewer.notifyOverlayListenersOfChange();
                            } else {
                                currentState.screenVol.notifyListenersOfChange(false);
                            }
                        }
                    }
                    updateSurfaceTextures();
                }
            }
        });
        
        textFieldMin = new JTextField(4);
        textFieldMin.setFont(MENU_FONT);
        // The fields never take focus. A mouse press calls textFieldMinTouched instead.
        textFieldMin.setFocusable(false);
        textFieldMin.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                textFieldMinTouched();
            }
        });
        textFieldMax = new JTextField(4);
        textFieldMax.setFont(MENU_FONT);
        textFieldMax.setFocusable(false);
        textFieldMax.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                textFieldMaxTouched();
            }
        });
        
        JPanel textFieldMinPanel = new JPanel();
        textFieldMinPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        textFieldMinPanel.add(textFieldMin, BorderLayout.CENTER);
        textFieldMinPanel.setBackground(Constants.BACKGROUND_COLOR);
        JPanel textFieldMaxPanel = new JPanel();
        textFieldMaxPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        textFieldMaxPanel.add(textFieldMax, BorderLayout.CENTER);
        textFieldMaxPanel.setBackground(Constants.BACKGROUND_COLOR);
        slider.setPreferredSize(new Dimension(135, 30));
        slider.setBackground(Constants.BACKGROUND_COLOR);
        
        JPanel firstCard = new JPanel(new BorderLayout());
        firstCard.add(textFieldMinPanel, BorderLayout.WEST);
        firstCard.add(slider, BorderLayout.CENTER);
        firstCard.add(textFieldMaxPanel, BorderLayout.EAST);
        
        JPanel secondCard = new JPanel();
        secondCard.setBackground(Constants.BACKGROUND_COLOR);

        progressBarPanel = new JPanel();
        progressBarPanel.setBackground(Constants.BACKGROUND_COLOR);
        
        sliderPanel = new JPanel();
        cardLayout = new CardLayout();
        sliderPanel.setLayout(cardLayout);
        sliderPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        sliderPanel.setBackground(Constants.BACKGROUND_COLOR);
        sliderPanel.setPreferredSize(START_SIZE_TOOLBAR_SLIDER);
        // "first" holds the slider with its fields, "second" is an empty card and "third" holds
        // the progress bar.
        cardLayout.addLayoutComponent(firstCard, "first");
        cardLayout.addLayoutComponent(secondCard, "second");
        cardLayout.addLayoutComponent(progressBarPanel, "third");
        sliderPanel.add(firstCard, "first");
        sliderPanel.add(secondCard, "second");
        sliderPanel.add(progressBarPanel, "third");
    }
    
    public void updateLUT(int min, int max) {
        mango.updateLUT(min, max);
    }
    
    public void initializeLUTImage() {
        // Spreads 0..255 across the track width, rounding half up. With a 128-pixel track, column
        // 64 gets 128 and the last column gets 253. The right edge therefore stays just under 255.
        double ratio = ((double)255/(sliderTrackLength));
        int value = 0;
        for (int ctr = 0; ctr < 10; ctr++) {
            for (int ctrIn = 0; ctrIn < sliderTrackLength; ctrIn++) {
                value = (int)((ratio*ctrIn)+0.5);
                // The same 8-bit value is packed into all four bytes of the int.
                lutData[(ctr*sliderTrackLength)+ctrIn] = value | value<<8 | value<<16 | value<<24;
            }
        }
    }
    
    public void initializeBaseImageLUTImage() {
        // Icon images are 21 by 21, so baseImageData needs at least 441 ints. The last column gets
        // 243, not 255.
        double ratio = ((double)255/(ICON_SIZE));
        int value = 0;
        for (int ctr = 0; ctr < ICON_SIZE; ctr++) {
            for (int ctrIn = 0; ctrIn < ICON_SIZE; ctrIn++) {
                value = (int)((ratio*ctrIn)+0.5);
                baseImageData[(ctr*ICON_SIZE)+ctrIn] = value | value<<8 | value<<16 | value<<24;
            }
        }
    }

    public void initializeOverlayImageLUTImages() {
        double ratio = ((double)255/(ICON_SIZE));
        int value = 0;
        // One 21 by 21 ramp for each of 8 overlay slots. overlayData needs 8 rows of at least 441
        // ints.
        for (int ctrOvly = 0; ctrOvly < 8; ctrOvly++) {
            for (int ctr = 0; ctr < ICON_SIZE; ctr++) {
                for (int ctrIn = 0; ctrIn < ICON_SIZE; ctrIn++) {
                    value = (int)((ratio*ctrIn)+0.5);
                    overlayData[ctrOvly][(ctr*ICON_SIZE)+ctrIn] = value | value<<8 | value<<16 | value<<24;
                }
            }
        }
    }
      
    public void updateLUTImage() {
        if (currentViewer != null) {
            // Without a viewer, the toolbox's own lutManager is used. With a viewer, currentState
            // must be non-null.
            currentState.screenVol.lutManager.lutOp.filter(lutImage, lutImageFiltered);
        } else {
            lutManager.lutOp.filter(lutImage, lutImageFiltered);
        }
    }
    
    public void updateBaseImageIconLUTImage() {
        if (currentViewer != null) {
            currentState.baseVol.lutManager.lutOp.filter(baseImage, baseImageFiltered);
        } else {
            lutManager.lutOp.filter(baseImage, baseImageFiltered);
        }
    }
    
    public void updateOverlayImageIconLUTImages() {
        if (currentViewer != null) {
            ScreenVolume[] allOverlays = currentViewer.getOverlayManager().getAllOverlays();
            // Expects getAllOverlays to return at least 8 slots. Empty slots are skipped and keep
            // their previous filtered image.
            for (int ctr = 0; ctr < 8; ctr++) {
                if (allOverlays[ctr] != null) {
                    allOverlays[ctr].lutManager.lutOp.filter(overlayImages[ctr], overlayImagesFiltered[ctr]);
                }
            }
        }
    }

    public void updateMenu() {
        globalItem.setSelected(global);
        linkedItem.setSelected(syncMode);
        updateOpenMenu();
    }
        
    public void updateSlider() {
        updateSlider(currentState.screenVol);
    }
    
    public void updateSlider(ScreenVolume aScreenVol) {
        if (currentState != null) {
            // The outer thumbs are set first because the middle thumb is computed by reading them
            // back.
            slider.setValueAt(aScreenVol.getMinLUT(), 0);
            slider.setValueAt(aScreenVol.getMaxLUT(), 2);
            // The middle thumb sits at the integer midpoint. For example, 10 and 101 give 91 / 2 =
            // 45, plus 10, which is 55.
            slider.setValueAt(((slider.getValueAt(2)-slider.getValueAt(0))/2)+slider.getValueAt(0), 1);
            slider.updateThumbLocations();
            updateLUTImage();
            updateTextFields();
            // Logical volumes lock the slider but still push its current range into their LUT.
            if (aScreenVol.isLogical()) {
                slider.setEnabled(false, false);
                updateLUTInfo();
                aScreenVol.lutManager.updateLUT();
            } else {
                slider.setEnabled(true, true);
            }
            slider.repaint();
        }
    }
    
    public void updateLUTInfo() {
        updateLUTInfo(true);
    }
    
    public void updateLUTInfo(boolean repaint) {
        if (currentViewer != null) {
            // Global mode updates the LUT and repaints all viewers. Otherwise only the current
            // viewer's slices are repainted.
            if (global) {
                if (currentState.overlay == 0) {
                    mango.updateLUT(slider.getValueAt(2), slider.getValueAt(0));
                } else {
                    if (overlayGroup) {
                        Mango.updateOverlayGroupLUT(slider.getValueAt(2), slider.getValueAt(0));
                    } else {
                        currentState.screenVol.lutManager.updateLUT(slider.getValueAt(2), slider.getValueAt(0));
                    }
                }
                mango.repaintAllViewers();
            } else {
                // Outside global mode, the base image always uses its own LUT, even when
                // overlayGroup is set.
                if (overlayGroup && !currentState.screenVol.isBaseImage()) {
                    currentViewer.updateOverlayGroupLUT(slider.getValueAt(2), slider.getValueAt(0));
                } else {
                    currentState.screenVol.lutManager.updateLUT(slider.getValueAt(2), slider.getValueAt(0));
                }
                currentViewer.paintAllSlices();
            }
            updateLUTImage();
            updateTextFields();
        }
        // Callers pass false to skip the slider repaint, for example when the slider repaints
        // itself anyway.
        if (repaint) {
            slider.repaint();
        }
    }
    
    public void updateTextFields() {
        if (currentState != null && currentState.screenVol != null) {
            int sliderMin = slider.getValueAt(0);
            int sliderMax = slider.getValueAt(2);
            double screenMin, screenMax;
            if (global && currentState.screenVol.isBaseImage()) {
                screenMin = globalScreenMin;
                screenMax = globalScreenMax;
            } else {
                screenMin = currentState.screenVol.getScreenMin();
                screenMax = currentState.screenVol.getScreenMax();
            }
            // Same mapping as getDynamicScreenMinOf. It uses thumb 0 for the min field and thumb 2
            // for the max field.
            textFieldMin.setText(numberFormatter.format((sliderMin/((double)255/(screenMax - screenMin))) + screenMin));
            textFieldMin.setCaretPosition(0);
            textFieldMax.setText(numberFormatter.format((sliderMax/((double)255/(screenMax - screenMin))) + screenMin));
            textFieldMax.setCaretPosition(0);
            // Rewriting the fields also clears any edit in progress. The touched flags reset, the
            // background goes back to white and the caret is hidden.
            textFieldMaxTouched = false;
            textFieldMinTouched = false;
            textFieldMaxTouchedInitialized = false;
            textFieldMinTouchedInitialized = false;
            textFieldMin.setBackground(Color.WHITE);
            textFieldMax.setBackground(Color.WHITE);
            textFieldMin.getCaret().setVisible(false);
            textFieldMax.getCaret().setVisible(false);
        }
    }

    public double getGlobalScreenMin() {
        return globalScreenMin;
    }

    public double getGlobalScreenMax() {
        return globalScreenMax;
    }

    public void resetSliderValues() {
        resetSliderValues(null, true);
    }

    public void resetSliderValues(ScreenVolume aScreenVol) {
        resetSliderValues(aScreenVol, true);
    }

    public void resetSliderValues(boolean changeExtents) {
        resetSliderValues(null, changeExtents);
    }

    public void resetSliderValues(ScreenVolume aScreenVol, boolean changeExtents) {
        // A null volume means the one currently on the slider, so currentState must be set.
        if (aScreenVol == null) {
            aScreenVol = currentState.screenVol;
        }
        if (global) {
            // When changeExtents is false, the screen ranges are kept and only the slices are
            // redrawn.
            if (changeExtents) {
                globalScreenMin = mango.findGlobalMin();
                globalScreenMax = mango.findGlobalMax();
                for (OrthogonalViewer current = currentViewer; current != null; current = current.getLinkedViewer()) current.updateScreenRatio(false);
            }
            mango.updateScreenSlices();
        } else {
            if (changeExtents) {
                // Resets the screen range to the volume's display range and clears the negative
                // state. The header is marked dirty because of this reset.
                aScreenVol.setScreenMin(aScreenVol.getVolume().getDisplayMin());
                aScreenVol.setScreenMax(aScreenVol.getVolume().getDisplayMax());
                aScreenVol.getVolume().setHeaderAsDirty();
                aScreenVol.setNegativeState(false);
                aScreenVol.updateScreenRatio();
            }
            currentViewer.updateScreenSlices();
            currentViewer.updateViewer();
        }
        // Identity check. The slider is reset to 0/127/255 only for the volume it is showing, so
        // resetting another volume leaves the current window alone.
        if (aScreenVol == currentState.screenVol) {
            slider.setValueAt(0, 0);
            slider.setValueAt(127, 1);
            slider.setValueAt(255, 2);
            updateLUTInfo();
            slider.updateThumbLocations();
            slider.repaint();
        }
    }
    
    private void makeLabelsPanel() {
        labelsPanel = new JPanel(new BorderLayout());
        labelsPanel.setPreferredSize(START_SIZE_TOOLBAR_TOP);
        labelsPanel.setBackground(Constants.BACKGROUND_COLOR);
        labelsPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 4));

        labelsTD1 = new JLabel("0");
        labelsTD1.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
        labelsTD1.setFont(new Font("SansSerif", Font.BOLD, 11));
        labelsTD2 = new JLabel("0");
        labelsTD2.setForeground(Color.WHITE);
        labelsTD2.setFont(new Font("SansSerif", Font.BOLD, 11));
        labelsTD3 = new JLabel("0");
        labelsTD3.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
        labelsTD3.setFont(new Font("SansSerif", Font.BOLD, 11));
        labelsTD4 = new JLabel("0");
        labelsTD4.setForeground(Color.WHITE);
        labelsTD4.setFont(new Font("SansSerif", Font.BOLD, 11));
    }
    
    private void updateLabelsPanel(int numLabels) {
        // At most 4 labels are laid out. A count of 1 or less still shows labelsTD1 alone in the
        // top row.
        numLabels = Math.min(numLabels, 4);
        labelsPanel.removeAll();
        
        JPanel topPanel = null, bottomPanel = null;
        topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.setBackground(Color.BLACK);
        JPanel labelPanel1 = new JPanel();
        labelPanel1.setLayout(new BoxLayout(labelPanel1, BoxLayout.X_AXIS));
        labelPanel1.add(Box.createHorizontalStrut(4));
        labelPanel1.add(labelsTD1);
        labelPanel1.add(Box.createHorizontalGlue());
        // Height is pinned to the preferred height and width is unbounded, so BoxLayout stretches
        // the label horizontally only. A minimum width of 1 lets it shrink fully.
        labelPanel1.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelPanel1.getPreferredSize().height));
        labelPanel1.setMinimumSize(new Dimension(1, labelPanel1.getPreferredSize().height));
        topPanel.add(labelPanel1);
        // Labels 1 and 2 share the top row, and labels 3 and 4 share the bottom row. A count of 2
        // puts label 3 under label 1 instead of next to it.
        if (numLabels >= 3) {
            JPanel labelPanel2 = new JPanel();
            labelPanel2.setLayout(new BoxLayout(labelPanel2, BoxLayout.X_AXIS));
            labelPanel2.add(Box.createHorizontalGlue());
            labelPanel2.add(labelsTD2);
            labelPanel2.add(Box.createHorizontalStrut(4));
            labelPanel2.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelPanel2.getPreferredSize().height));
            labelPanel2.setMinimumSize(new Dimension(1, labelPanel2.getPreferredSize().height));
            topPanel.add(labelPanel2);
        }
        if (numLabels >= 2) {
            bottomPanel = new JPanel();
            bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
            bottomPanel.setBackground(Color.BLACK);
            JPanel labelPanel3 = new JPanel();
            labelPanel3.setLayout(new BoxLayout(labelPanel3, BoxLayout.X_AXIS));
            labelPanel3.add(Box.createHorizontalStrut(4));
            labelPanel3.add(labelsTD3);
            labelPanel3.add(Box.createHorizontalGlue());
            labelPanel3.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelPanel3.getPreferredSize().height));
            labelPanel3.setMinimumSize(new Dimension(1, labelPanel3.getPreferredSize().height));
            bottomPanel.add(labelPanel3);
            if (numLabels >= 4) {
                JPanel labelPanel4 = new JPanel();
                labelPanel4.setLayout(new BoxLayout(labelPanel4, BoxLayout.X_AXIS));
                labelPanel4.add(Box.createHorizontalGlue());
                labelPanel4.add(labelsTD4);
                labelPanel4.add(Box.createHorizontalStrut(4));
                labelPanel4.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelPanel4.getPreferredSize().height));
                labelPanel4.setMinimumSize(new Dimension(1, labelPanel4.getPreferredSize().height));
                bottomPanel.add(labelPanel4);
            }
        }
        // The last row's left label is white. With more than one label, left labels are orange and
        // right labels are white.
        if (numLabels == 1) {
            labelsTD1.setForeground(Color.WHITE);
        } else if (numLabels == 2) {
            labelsTD1.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
            labelsTD3.setForeground(Color.WHITE);
        } else if (numLabels == 3) {
            labelsTD1.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
            labelsTD3.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
            labelsTD2.setForeground(Color.WHITE);
        } else if (numLabels == 4) {
            labelsTD1.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
            labelsTD3.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
            labelsTD2.setForeground(Color.WHITE);
            labelsTD4.setForeground(Color.WHITE);
        }
        JPanel labelsPanelIn = new JPanel();
        labelsPanelIn.setLayout(new BoxLayout(labelsPanelIn, BoxLayout.Y_AXIS));
        labelsPanelIn.add(Box.createVerticalGlue());
        labelsPanelIn.add(topPanel);
        if (bottomPanel != null) {
            labelsPanelIn.add(Box.createVerticalGlue());
            labelsPanelIn.add(bottomPanel);
        }
        labelsPanelIn.add(Box.createVerticalGlue());
        // Applied after assembly so that every nested panel, including the strut holders, ends up
        // black.
        Utilities.colorBackgroundOfAllComponents(labelsPanelIn, Color.BLACK);
        labelsPanel.add(labelsPanelIn, BorderLayout.CENTER);
    }

    public boolean isShowingLabels() {
        return TDLabelPanelAdded;
    }

    public void setShowLabels(boolean bool) {
        // Acts only when the requested state differs from the current one, so repeated calls with
        // the same value do nothing.
        if (TDLabelPanelAdded != bool) {
            updateTDPanel();
        }
    }
    
    public boolean defaultSliderValuesUsed() {
        // Only the outer thumbs count. The middle thumb is ignored.
        return((slider.getValueAt(0) == 0) && (slider.getValueAt(2) == 255));
    }

    private void clearCurrentState(boolean resetGlobalState) {       
        currentState = null;
        currentViewer = null;         

        // Global settings (coordinate type, ROI options, VOI mode, global range) are only reset on
        // request; per-viewer state is always cleared.
        if (resetGlobalState) {
            coordinateType = 0;
            coordinatesButton.setIcon(ICON_COORDINATES[0]);
            setShowLabels(false);

            roiColor = 0;
            roiEditMode = 0;
            voiMode=true;            
            roiButton.setIcon(ICON_ROIS[0]);
            roiEditButton.setIcon(ICON_EDIT_ROI[0]);
            roiEditButton.setBackground(Constants.BACKGROUND_COLOR);
            
            // The last ROI/VOI icon matches voiMode being true.
            voiButton.setIcon(ICON_ROI_VOI[ICON_ROI_VOI.length-1]);
            
            // Zeroing both bounds marks the global range unset for updateGlobalState.
            globalScreenMax = 0;
            globalScreenMin = 0;
        }

        transformButton.setIcon(ICON_TRANSFORM_NONE[0]);

        updateBaseImageIconLUTImage();
        overlayButton.setIcon(baseImageIcon);

        // Default thumbs: minimum 0, middle 127, maximum 255.
        slider.setValueAt(0,0);        
        slider.setValueAt(127,1);
        slider.setValueAt(255,2);        
        updateLUTImage();
        slider.updateThumbLocations();
        slider.repaint();        
        updateMouseLabelOutOfBounds(true);  
        
        textFieldMin.setText("");
        textFieldMax.setText("");
        closePopups();

        updateFocusState();
        updateTextFieldState();
    }

    public void unsetGlobalState() {
        if (currentState != null) {
            // Slider values are reset only when the base image is displayed; overlays keep theirs.
            if (currentState.screenVol.isBaseImage()) {
                resetSliderValues();
            }
            mango.resetBaseImageLUT();
            for (OrthogonalViewer current = currentViewer; current != null; current = current.getLinkedViewer()) current.updateScreenRatio(true);
            mango.updateScreenSlices();

            updateCurrentState();
            updateSlider();
        }        
    }

    public void updateGlobalRange() {
        if (currentState != null) {
            // Slider values are reset before the global range is recomputed from all volumes.
            resetSliderValues();
            globalScreenMin = mango.findGlobalMin();
            globalScreenMax = mango.findGlobalMax();

            updateLUTInfo();
            for (OrthogonalViewer current = currentViewer; current != null; current = current.getLinkedViewer()) current.updateScreenRatio(false);
            mango.updateScreenSlices();
        }
    }

    public void updateGlobalState(double aMin, double aMax) {
        // Both bounds at zero is the "global range not set" marker, so a range of exactly 0..0 is
        // treated as unset.
        if( (globalScreenMin == 0) && (globalScreenMax == 0) ) {
            initializeGlobalState();
        }

        // still unset after initializing: fall back to the given range
        if( (globalScreenMin == 0) && (globalScreenMax == 0) ) {
            globalScreenMin = aMin;
            globalScreenMax = aMax;
        }

        if (currentState != null) {
            updateLUTInfo();
            for (OrthogonalViewer current = currentViewer; current != null; current = current.getLinkedViewer()) current.updateScreenRatio(false);
            mango.updateScreenSlices();
        }
    }

    public void initializeGroupOverlay() {
        // Global mode initializes the overlay group through Mango; otherwise only the current
        // viewer is initialized.
        if (global) {
            Mango.initializeGroupOverlay((SliceViewer) (Object) currentViewer);
        }
        else {
            currentViewer.initializeGroupOverlay();
        }
    }

    public void initializeGlobalState() {
        if (currentState != null) {
            if (currentState.screenVol.isBaseImage()) {
                resetSliderValues();
            }

            mango.resetBaseImageLUT();
            for (OrthogonalViewer current = currentViewer; current != null; current = current.getLinkedViewer()) current.updateScreenRatio(true);
            mango.updateScreenSlices();            
            // Runs after the screen ratios are reset so the recomputed global range starts from
            // the reset state.
            updateGlobalRange();
            updateSlider();
        }
    }

    public void updateOverlayButtonIcons() {
        updateBaseImageIconLUTImage();
        // Rebuilt after the LUT image update so the icon shows the current filtered image.
        baseImageIcon = new ImageIcon(baseImageFiltered);
        updateOverlayImageIconLUTImages();         
        // Always rebuilds exactly eight overlay icons, so both arrays must hold at least eight
        // entries.
        for(int ctr = 0; ctr < 8; ctr++) {
            overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
        }        
        updateOverlayPopupMenu();
    }

    public ImageIcon[] getOverlayImageIcons() {
        ScreenVolume[] allOverlays = currentViewer.getOverlayManager().getAllOverlays();
        ImageIcon[] overlayIconsCopy = new ImageIcon[allOverlays.length];
        // Copies one icon per overlay currently loaded in the viewer, not the full fixed-size
        // array.
        for(int ctr = 0; ctr < allOverlays.length; ctr++) {
            overlayIconsCopy[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
        }
        return overlayIconsCopy;
    }
    
    public void setCurrentState(ToolBoxState aState) {         
        currentState = aState;
        if (currentState != null) {
            if (currentState.isSurfaceOnly) {
                setSurfaceOnlyState();
                // Reassigned after setSurfaceOnlyState so the passed state is current afterwards,
                // whatever that call did to the field.
                currentState = aState;
            }
            else {
                closePopups();            
                currentViewer = (OrthogonalViewer) currentState.viewer;
                
                if (currentState.baseVol != null) {
                    // Transform 0 uses ICON_TRANSFORM here, while reconcileTransformButton shows
                    // ICON_TRANSFORM_NONE for index 0.
                    if (currentState.baseVol.getCurrentTransform(isWorldMode()) == 0) {
                        transformButton.setIcon(ICON_TRANSFORM[0]);
                    }
                    else {
                        transformButton.setIcon(ICON_TRANSFORM[currentState.baseVol.getIndex()]);                    
                    }                                                  
                }
                
                updateOverlayButtonIcons();
                updateOverlayButton();
                updateTransformPopupMenu();                        
                lutPanelIsShowing = false;

                updateBottomPanel();
                updateSlider();
                updateFocusState();
                updateTextFieldState();

                // Touch flags are reset only after the panels are refreshed, so any pending
                // activation below starts from an unselected field.
                textFieldMaxTouched = false;
                textFieldMinTouched = false;
                textFieldMaxTouchedInitialized = false;
                textFieldMinTouchedInitialized = false;
                textFieldMin.setBackground(Color.WHITE);
                textFieldMax.setBackground(Color.WHITE);
                textFieldMin.getCaret().setVisible(false);
                textFieldMax.getCaret().setVisible(false);

                // Replays a touch that arrived while the viewer frame was inactive. Both flags are
                // cleared first so at most one pending touch, min before max, is replayed.
                if (makeTextFieldMinActive) {
                    makeTextFieldMaxActive = false;
                    makeTextFieldMinActive = false;
                    textFieldMinTouched();
                }
                if (makeTextFieldMaxActive) {
                    makeTextFieldMaxActive = false;
                    makeTextFieldMinActive = false;
                    textFieldMaxTouched();
                }            
            }
        }        
    }
    
    public void reconcileTransformButton() {
        if (currentState != null && currentState.baseVol != null) {
            int transformNum = currentState.baseVol.getIndex();
            // Index 0 shows the no-transform icon; any other index selects the matching
            // ICON_TRANSFORM entry.
            if (transformNum == 0) {
                transformButton.setIcon(ICON_TRANSFORM_NONE[0]);
            }
            else {
                transformButton.setIcon(ICON_TRANSFORM[currentState.baseVol.getIndex()]);                    
            }                
        }
    }
    
    public void updateCurrentState() {        
        if (currentState != null) {            
            updateTransformButton();
            updateOverlayButtonIcons();
            updateOverlayButton();
            updateTransformPopupMenu();                                    
            updateOverlayPopupMenu();
            updateCoordinatePopupMenu();
            updateSlider();
            updateTextFieldState(); 
        }
    }

    public ToolBoxState getCurrentState() {
        return currentState;
    }

    public void addTextFieldMinText(String aChar) {                
        // The first key after a whole-field selection replaces the text instead of inserting.
        if (textFieldMinTouchedInitialized) {
            textFieldMin.setBackground(Color.WHITE);
            textFieldMin.setText(aChar);
            textFieldMin.setCaretPosition(textFieldMin.getText().length());
            textFieldMin.getCaret().setVisible(true);
            textFieldMinTouchedInitialized = false;
        }
        else {
            String minText = textFieldMin.getText();
            int pos = textFieldMin.getCaretPosition();
            int len = minText.length();

            // Inserts the character at the caret and advances the caret past it; a caret outside
            // 0..len changes nothing.
            if (pos == 0) {
                textFieldMin.setText(aChar + minText);
                textFieldMin.setCaretPosition(1);
            }
            else if (pos > 0 && pos < len) {
                textFieldMin.setText(minText.substring(0, pos) + aChar + minText.substring(pos));
                textFieldMin.setCaretPosition(pos + 1);
            }
            else if (pos == len) {
                textFieldMin.setText(minText + aChar);
                textFieldMin.setCaretPosition(textFieldMin.getText().length());
            }
        }
    }

    public void deleteTextFieldMinText() {
        if (textFieldMin.getText().length() > 0) {
            // With the field selected, delete clears all text rather than one character.
            if (textFieldMinTouchedInitialized) {
                textFieldMin.setText("");                
                textFieldMin.setCaretPosition(0);
                textFieldMin.getCaret().setVisible(true);
                textFieldMin.setBackground(Color.WHITE);                
            }
            else {
                String minText = textFieldMin.getText();
                int pos = textFieldMin.getCaretPosition();
                int len = minText.length();

                // Behaves as backspace, except at caret 0, where the character after the caret is
                // removed instead.
                if (pos == 0 && len > 0) {
                    textFieldMin.setText(minText.substring(1, minText.length()));
                    textFieldMin.setCaretPosition(0);
                }
                else if (pos > 0 && pos < len) {
                    textFieldMin.setText(minText.substring(0, pos - 1) + minText.substring(pos));
                    textFieldMin.setCaretPosition(pos - 1);
                }
                else if (pos == len && len > 0) {
                    textFieldMin.setText(minText.substring(0, minText.length() - 1));
                    textFieldMin.setCaretPosition(textFieldMin.getText().length());
                }
            }
        }
    }

    public void moveTextFieldMinCursor(boolean left) {
        int pos = textFieldMin.getCaretPosition();
        int len = textFieldMin.getText().length();

        // An arrow key on a selected field drops the selection and puts the caret at the start
        // (left) or end (right).
        if (textFieldMinTouchedInitialized) {
            textFieldMin.getCaret().setVisible(true);
            textFieldMin.setBackground(Color.WHITE);
            if (left) {
                textFieldMin.setCaretPosition(0);
            }
            else {
                textFieldMin.setCaretPosition(textFieldMin.getText().length());
            }
            textFieldMinTouchedInitialized = false;
        }
        else if (left && pos > 0) {
            textFieldMin.setCaretPosition(pos-1);
        }
        else if (!left && pos < len) {
            textFieldMin.setCaretPosition(pos + 1);
        }
    }

    public void moveTextFieldMaxCursor(boolean left) {
        int pos = textFieldMax.getCaretPosition();
        int len = textFieldMax.getText().length();

        // Same selection and caret rules as the minimum field.
        if (textFieldMaxTouchedInitialized) {
            textFieldMax.getCaret().setVisible(true);
            textFieldMax.setBackground(Color.WHITE);
            if (left) {
                textFieldMax.setCaretPosition(0);
            }
            else {
                textFieldMax.setCaretPosition(textFieldMax.getText().length());
            }
            textFieldMaxTouchedInitialized = false;
        }
        else if (left && pos > 0) {
            textFieldMax.setCaretPosition(pos-1);
        }
        else if (!left && pos < len) {
            textFieldMax.setCaretPosition(pos+1);
        }
    }

    public void addTextFieldMaxText(String aChar) {
        // Same replace-then-insert rules as addTextFieldMinText.
        if (textFieldMaxTouchedInitialized) {
            textFieldMax.setBackground(Color.WHITE);
            textFieldMax.setText(aChar);
            textFieldMax.setCaretPosition(textFieldMax.getText().length());
            textFieldMax.getCaret().setVisible(true);
            textFieldMaxTouchedInitialized = false;
        }
        else {
            String maxText = textFieldMax.getText();
            int pos = textFieldMax.getCaretPosition();
            int len = maxText.length();

            if (pos == 0) {
                textFieldMax.setText(aChar+maxText);
                textFieldMax.setCaretPosition(1);
            }
            else if (pos > 0 && pos < len) {
                textFieldMax.setText(maxText.substring(0, pos) + aChar + maxText.substring(pos));
                textFieldMax.setCaretPosition(pos+1);
            }
            else if (pos == len) {
                textFieldMax.setText(maxText + aChar);
                textFieldMax.setCaretPosition(textFieldMax.getText().length());
            }
        }
    }

    public void deleteTextFieldMaxText() {
        // Same delete rules as deleteTextFieldMinText, including forward delete at caret 0.
        if (textFieldMax.getText().length() > 0) {
            if (textFieldMaxTouchedInitialized) {
                textFieldMax.setText("");
                textFieldMax.setCaretPosition(0);
                textFieldMax.getCaret().setVisible(true);
                textFieldMax.setBackground(Color.WHITE);
            }
            else {
                String maxText = textFieldMax.getText();
                int pos = textFieldMax.getCaretPosition();
                int len = maxText.length();

                if (pos == 0 && len > 0) {
                    textFieldMax.setText(maxText.substring(1, maxText.length()));
                    textFieldMax.setCaretPosition(0);
                }
                else if (pos > 0 && pos < len) {
                    textFieldMax.setText(maxText.substring(0, pos - 1) + maxText.substring(pos));
                    textFieldMax.setCaretPosition(pos - 1);
                }
                else if (pos == len && len > 0) {
                    textFieldMax.setText(maxText.substring(0, maxText.length() - 1));
                    textFieldMax.setCaretPosition(textFieldMax.getText().length());
                }
            }
        }
    }    

    public void updateTextFieldValues() {
        try {
            double valMin = Double.parseDouble(textFieldMin.getText());
            double valMax = Double.parseDouble(textFieldMax.getText());
            double screenMin = 0;
            double screenMax = 0;

            if (global) {
                // Reference comparison: global values go to the toolbox only when the displayed
                // volume is the base volume itself.
                if (currentState.screenVol == currentState.baseVol) {
                    globalScreenMin = valMin;
                    globalScreenMax = valMax;
                    screenMin = globalScreenMin;
                    screenMax = globalScreenMax;
                }
                else {
                   // In overlay-group mode the range is stored for the whole group rather than on
                   // this overlay.
                   if (overlayGroup) {
                       Mango.setOverlayGroupScreenMin(valMin);
                       Mango.setOverlayGroupScreenMax(valMax);
                       screenMin = valMin;
                       screenMax = valMax;
                   }
                   else {
                        screenMin = valMin;
                        screenMax = valMax;
                        currentState.screenVol.setScreenMin(valMin);
                        currentState.screenVol.setScreenMax(valMax);
                    }
                }
                for (OrthogonalViewer current = currentViewer; current != null; current = current.getLinkedViewer()) current.updateScreenRatio(false);
                mango.updateScreenSlices();                
            }
            else {
                // The base image always takes its own range; only overlays in group mode use the
                // viewer's group range.
                if( !overlayGroup || currentState.screenVol.isBaseImage()) {
                    currentState.screenVol.setScreenMin(valMin);
                    currentState.screenVol.setScreenMax(valMax);
                }
                else {
                    currentViewer.setOverlayGroupScreenMin(valMin);
                    currentViewer.setOverlayGroupScreenMax(valMax);
                }
                
                currentState.screenVol.updateScreenRatio();
                currentViewer.updateScreenSlices();                

                currentState.screenVol.getVolume().setHeaderAsDirty();
                
                // Reads the range back from the volume so the slider mapping uses the stored
                // values, not just the typed ones.
                screenMin = currentState.screenVol.getScreenMin();
                screenMax = currentState.screenVol.getScreenMax();                
            }

            // A minimum above the maximum marks the volume as displaying an inverted ramp.
            currentState.screenVol.setNegativeState(screenMin > screenMax);

            // Maps typed values onto the 0..255 slider scale relative to the screen range, e.g.
            // screen 0..100 with valMin 20 gives 20 * 2.55 = 51. The division is in double because
            // both bounds are doubles.
            int screenValMin = (int) Math.round((valMin - screenMin) * (255/(screenMax - screenMin)));
            int screenValMax = (int) Math.round((valMax - screenMin) * (255/(screenMax - screenMin)));            
            // An inverted pair (min above max) collapses all three thumbs onto the min position.
            if (screenValMin > screenValMax) {                
                slider.setValueAt(screenValMin, 0);
                slider.setValueAt(screenValMin, 1);
                slider.setValueAt(screenValMin, 2);
            }
            else {
                slider.setValueAt(screenValMin, 0);
                slider.setValueAt(screenValMax, 2);
                // The middle thumb sits halfway between the outer thumbs using integer division,
                // e.g. 51 and 204 give 153 / 2 + 51 = 127.
                slider.setValueAt( ((slider.getValueAt(2) - slider.getValueAt(0)) / 2) + slider.getValueAt(0), 1);
            }
            updateLUTInfo();
            slider.updateThumbLocations();
            slider.repaint();            
            updateTextFieldState();
        }
        catch (NumberFormatException ex) {
            // restore the text fields from the current slider positions
            int sliderMin = slider.getValueAt(0);
            int sliderMax = slider.getValueAt(2);

            double screenMin;
            double screenMax;

            if( global && currentState.screenVol.isBaseImage() ) {
                screenMin = globalScreenMin;
                screenMax = globalScreenMax;
            }
            else{
                screenMin = currentState.screenVol.getScreenMin();
                screenMax = currentState.screenVol.getScreenMax();
            }
            
            // Inverse of the slider mapping, e.g. thumb 51 with screen range 0..100 gives 51 /
            // 2.55 + 0 = 20.
            textFieldMin.setText(numberFormatter.format((sliderMin) / (255.0 / (screenMax - screenMin)) + screenMin));
            textFieldMin.setCaretPosition(0);
            textFieldMax.setText(numberFormatter.format((sliderMax) / (255.0 / (screenMax - screenMin)) + screenMin));
            textFieldMax.setCaretPosition(0);
        }

        // Runs after both the accepted and the restored path, so every edit ends with neither
        // field selected.
        textFieldMaxTouched = false;
        textFieldMinTouched = false;
        textFieldMaxTouchedInitialized = false;
        textFieldMinTouchedInitialized = false;
        textFieldMin.setBackground(Color.WHITE);
        textFieldMax.setBackground(Color.WHITE);
        textFieldMin.getCaret().setVisible(false);
        textFieldMax.getCaret().setVisible(false);
        notifyScreenVolListenersOfChange();
        currentViewer.clearOverlayData();
        currentViewer.updateViewer();
        updateOverlayButtonIcons();
        updateOverlayButton();
        updateSurfaceTextures();
    }

    public void notifyScreenVolListenersOfChange() {
        // The global flag does not change which listeners are notified; only base versus overlay
        // and group mode matter.
        if (global) {
            if (currentState.screenVol.isBaseImage()) {
                currentState.baseVol.notifyListenersOfChange(false);
            }
            else {
                if (overlayGroup) {
                    currentViewer.notifyOverlayListenersOfChange();
                }
                else {
                    currentState.screenVol.notifyListenersOfChange(false);
                }
            }
        }
        else {
            if (currentState.screenVol.isBaseImage()) {
                currentState.baseVol.notifyListenersOfChange(false);
            }
            else {
                if (overlayGroup) {
                    currentViewer.notifyOverlayListenersOfChange();
                }
                else {
                    currentState.screenVol.notifyListenersOfChange(false);
                }
            }
        }
    }

    /**
     * Returns 0 for empty or unparseable text, so 0 cannot be told apart from invalid input.
     */
    public float getTextFieldMinValue() {
        String text = textFieldMin.getText();
        float min = 0;

        try {
            min = Float.parseFloat(text);
        } catch (Exception ex) {
            // unparseable text yields 0
        }
        return min;
    }

    public float getTextFieldMaxValue() {
        String text = textFieldMax.getText();
        float max = 0;

        try {
            max = Float.parseFloat(text);
        } catch (Exception ex) {
            // unparseable text yields 0
        }

        return max;
    }

    public void textFieldMinTouched() {
        if (currentState != null && currentViewer != null) {
            // With the viewer frame inactive, the touch is remembered and the frame brought
            // forward; the highlight below still applies now.
            if (!currentViewer.getFrame().isActive() && !makeTextFieldMinActive) {
                makeTextFieldMinActive = true;
                currentViewer.getFrame().toFront();
            }
            
            // The first touch selects the whole field (highlighted, caret hidden, other field
            // deselected); a second touch switches to caret editing at the end.
            if (textFieldMinTouchedInitialized) {                
                textFieldMin.setBackground(Color.WHITE);
                textFieldMin.setCaretPosition(textFieldMin.getText().length());
                textFieldMin.getCaret().setVisible(true);
                textFieldMinTouchedInitialized = false;
            }
            else {
                textFieldMin.setBackground(SELECTION_COLOR);
                textFieldMinTouchedInitialized = true;
                textFieldMinTouched = true;
                textFieldMin.getCaret().setVisible(false);
                textFieldMax.setBackground(Color.WHITE);
                textFieldMaxTouchedInitialized = false;
                textFieldMaxTouched = false;
                textFieldMax.getCaret().setVisible(false);
            }
        }
    }

    public boolean isCurrentState(Object obj) {
        // Throws ClassCastException for non-ToolBoxState arguments; null matches when there is no
        // current state.
        ToolBoxState state = (ToolBoxState)obj;
        return (state == getCurrentState());
    }

    public boolean getTextFieldMaxTouched() {
        return textFieldMaxTouched;
    }

    public boolean getTextFieldMinTouched() {
        return textFieldMinTouched;
    }

    public void textFieldMaxTouched() {
        if (currentState != null && currentViewer != null) {
            if (!currentViewer.getFrame().isActive() && !makeTextFieldMaxActive) {
                makeTextFieldMaxActive = true;
                currentViewer.getFrame().toFront();
            }

            if (textFieldMaxTouchedInitialized) {
                textFieldMax.setBackground(Color.WHITE);
                textFieldMax.setCaretPosition(textFieldMax.getText().length());
                textFieldMax.getCaret().setVisible(true);
                textFieldMaxTouchedInitialized = false;
            }
            else {
                textFieldMax.setBackground(SELECTION_COLOR);
                textFieldMaxTouchedInitialized = true;
                textFieldMaxTouched = true;
                textFieldMax.getCaret().setVisible(false);
                textFieldMin.setBackground(Color.WHITE);
                textFieldMinTouchedInitialized = false;
                textFieldMinTouched = false;
                textFieldMin.getCaret().setVisible(false);
            }
        }
    }
    
    public float getScreenMinOf(ScreenVolume sv) {                      
        // The global range applies only to the base image; overlays always report their own
        // minimum.
        if (global && sv.isBaseImage()) {
            return (float)globalScreenMin;
        }
        return (float)sv.getScreenMin();
    }

    /**
     * Sets up all of the components.
     */
    public void makeComponents() {
        roiPaintMode = 1;
        roiTraceMode = 7;
        roiMagicMode = 12;

        numberFormatter = new DisplayNumberFormatter();
        valueFormatter = new DisplayNumberFormatter(1);

        // Components in topPanelIn are placed by explicit X, Y and width springs rather than by
        // flow.
        SpringLayout spl = new SpringLayout();	//topPanelIn has a spring layout

        topPanel = new JPanel(new GridLayout(1,1));
        topPanel.setPreferredSize(START_SIZE_TOOLBAR_TOP);
        topPanel.setBackground(Constants.BACKGROUND_COLOR);
        topPanel.setBorder(BorderFactory.createEmptyBorder(2,4,2,4));

        JPanel topPanelIn = new JPanel();	//holds the spl
        topPanelIn.setBackground(Color.BLACK);
        topPanelIn.setLayout(spl);		//can anchor components in this panel

        topPanel.add(topPanelIn);	//labels will be children of this panel

        // These read back the size set above, 250x40, before any layout has run. The spring
        // constants below are fixed pixel values taken from them.
        int topPanelWidth = (int) topPanel.getPreferredSize().getWidth();
        int topPanelHeight = (int) topPanel.getPreferredSize().getHeight();

        //create the buttons

        coordinatesButton = new JButtonSquare(ICON_COORDINATES[0],(MangoExecutive) this.mango);
        // Each action command is the string this ToolBox receives in its ActionListener callback,
        // so renaming one here means changing it there too.
        coordinatesButton.setActionCommand("coordinatesButtonToggle");
        coordinatesButton.setBackground(Constants.BACKGROUND_COLOR);
        // None of the buttons take keyboard focus, so clicking them leaves focus where it was.
        coordinatesButton.setFocusable(false);
        coordinatesButton.addActionListener(this);
        coordinatesButton.setEnabled(true);
        coordinatesButton.setPreferredSize(Constants.BUTTON_SIZE);
        coordinatesButton.setMaximumSize(Constants.BUTTON_SIZE);
        coordinatesButton.setMinimumSize(Constants.BUTTON_SIZE);

        roiButton = new JButtonSquare(ICON_ROIS[0],(MangoExecutive) this.mango);
        roiButton.setActionCommand("roiButtonToggle");
        roiButton.setBackground(Constants.BACKGROUND_COLOR);
        roiButton.setFocusable(false);
        roiButton.addActionListener(this);
        roiButton.setEnabled(true);
        roiButton.setPreferredSize(Constants.BUTTON_SIZE);
        roiButton.setMaximumSize(Constants.BUTTON_SIZE);
        roiButton.setMinimumSize(Constants.BUTTON_SIZE);

        roiEditButton = new JButtonSquare(ICON_EDIT_ROI[0],(MangoExecutive) this.mango);
        roiEditButton.setActionCommand("roiEditButtonToggle");
        roiEditButton.setBackground(Constants.BACKGROUND_COLOR);
        roiEditButton.setFocusable(false);
        roiEditButton.addActionListener(this);
        roiEditButton.setEnabled(true);
        roiEditButton.setPreferredSize(Constants.BUTTON_SIZE);
        roiEditButton.setMaximumSize(Constants.BUTTON_SIZE);
        roiEditButton.setMinimumSize(Constants.BUTTON_SIZE);

        overlayButton = new JButtonSquare(null,(MangoExecutive) this.mango);
        overlayButton.setActionCommand("overlayButtonToggle");
        overlayButton.setBackground(Constants.BACKGROUND_COLOR);
        overlayButton.setFocusable(false);
        overlayButton.addActionListener(this);
        overlayButton.setEnabled(true);
        overlayButton.setPreferredSize(Constants.BUTTON_SIZE);
        overlayButton.setMaximumSize(Constants.BUTTON_SIZE);
        overlayButton.setMinimumSize(Constants.BUTTON_SIZE);

        voiButton = new JButtonSquare(ICON_ROI_VOI[1],(MangoExecutive) this.mango);	//start in VOI mode
        voiButton.setActionCommand("voiButtonToggle");
        voiButton.setBackground(Constants.BACKGROUND_COLOR);
        voiButton.setFocusable(false);
        voiButton.addActionListener(this);
        voiButton.setEnabled(true);
        voiButton.setPreferredSize(Constants.BUTTON_SIZE);
        voiButton.setMaximumSize(Constants.BUTTON_SIZE);
        voiButton.setMinimumSize(Constants.BUTTON_SIZE);

        transformButton = new JButtonSquare(ICON_TRANSFORM_NONE[0],(MangoExecutive) this.mango);
        transformButton.setActionCommand("transformButtonToggle");
        transformButton.setBackground(Constants.BACKGROUND_COLOR);
        transformButton.setFocusable(false);
        transformButton.addActionListener(this);
        transformButton.setEnabled(true);
        transformButton.setPreferredSize(Constants.BUTTON_SIZE);
        transformButton.setMaximumSize(Constants.BUTTON_SIZE);
        transformButton.setMinimumSize(Constants.BUTTON_SIZE);

        cameraButton = new JButtonSquare(ICON_CAMERA[0],false,(MangoExecutive) this.mango);
        // The pressed icon shows only while the mouse button is held down.
        cameraButton.setPressedIcon(ICON_CAMERA[1]);
        cameraButton.setActionCommand("cameraButton");
        cameraButton.setBackground(Constants.BACKGROUND_COLOR);
        cameraButton.setFocusable(false);
        cameraButton.addActionListener(this);
        cameraButton.setEnabled(true);
        cameraButton.setPreferredSize(Constants.BUTTON_SIZE);
        cameraButton.setMaximumSize(Constants.BUTTON_SIZE);
        cameraButton.setMinimumSize(Constants.BUTTON_SIZE);

        //clear the selection mode when the mouse enters the button
        cameraButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseEntered(MouseEvent me){
                setSelectionMode(0);
            }

        });


        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setPreferredSize(START_SIZE_TOOLBAR_BUTTONS);
        buttonPanel.add(overlayButton);
        buttonPanel.add(transformButton);
        buttonPanel.add(coordinatesButton);
        buttonPanel.add(voiButton);
        buttonPanel.add(roiButton);
        buttonPanel.add(roiEditButton);
        buttonPanel.add(cameraButton);
        buttonPanel.setBackground(Color.WHITE);



        //create XYZ labels	positions
        mouseX = new JLabel();
        mouseX.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
        mouseX.setFont(new Font("SansSerif", Font.BOLD, 12));

        mouseY = new JLabel();
        mouseY.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
        mouseY.setFont(new Font("SansSerif", Font.BOLD, 12));

        mouseZ = new JLabel();
        mouseZ.setForeground(Constants.MOUSE_LABEL_COLOR_ORANGE);
        mouseZ.setFont(new Font("SansSerif", Font.BOLD, 12));

        //the mouse value, bold and 12 point
        mouseValue = new JLabel();
        mouseValue.setForeground(Color.WHITE);
        mouseValue.setFont(new Font("SansSerif", Font.BOLD, 12));
        mouseValue.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));

        JLabel xLabelLeft = new JLabel("x");
        JLabel yLabelLeft = new JLabel("y");
        JLabel zLabelLeft = new JLabel("z");
        JLabel  vLabelLeft = new JLabel("   ");	//blank

        JLabel xLabelRight = new JLabel("x");
        JLabel yLabelRight = new JLabel("y");
        JLabel zLabelRight = new JLabel("z");
        JLabel vLabelRight = new JLabel("   ");	//blank

        xLabelLeft.setForeground(Color.WHITE);
        yLabelLeft.setForeground(Color.WHITE);
        zLabelLeft.setForeground(Color.WHITE);
        vLabelLeft.setForeground(Color.WHITE);
        xLabelRight.setForeground(Color.WHITE);
        yLabelRight.setForeground(Color.WHITE);
        zLabelRight.setForeground(Color.WHITE);
        vLabelRight.setForeground(Color.WHITE);

        //create small panels (2 rows each) for the x,y,z components
        JPanel mousePanelX = new JPanel(new GridLayout(2,1));
        mousePanelX.add(xLabelRight);
        mousePanelX.add(mouseX);		//mouseX is the actual value under mouse label
        mousePanelX.setBackground(Color.BLACK);
        mousePanelX.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));

        JPanel mousePanelY = new JPanel(new GridLayout(2,1));
        mousePanelY.add(yLabelRight);
        mousePanelY.add(mouseY);		//mouseY is the actual value under mouse label
        mousePanelY.setBackground(Color.BLACK);
        mousePanelY.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));

        JPanel mousePanelZ = new JPanel(new GridLayout(2,1));
        mousePanelZ.add(zLabelRight);
        mousePanelZ.add(mouseZ);		//mouseZ is the actual value under mouse label
        mousePanelZ.setBackground(Color.BLACK);
        mousePanelZ.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));

        //mousePanel will contain the 3 small component panels for x,y,z

        JPanel mousePanel = new JPanel(new GridLayout(1,3));
        mousePanel.add(mousePanelX);
        mousePanel.add(mousePanelY);
        mousePanel.add(mousePanelZ);

        //add the mouse panel to the inner top panel (which itself has a springLayout)
        topPanelIn.add(mousePanel);
        SpringLayout.Constraints mouseConstraints = spl.getConstraints(mousePanel);
        mouseConstraints.setX(Spring.constant(0));
        mouseConstraints.setY(Spring.constant(0));
        // With a width of 250, the coordinates get 250*3/5 = 150 pixels.
        mouseConstraints.setWidth(Spring.constant((topPanelWidth*3)/5));	//put in 3/5 of the space

        topPanelIn.add(mouseValue);	//draw the mouse value next to the coordinates
        SpringLayout.Constraints mouseVConstraints = spl.getConstraints(mouseValue);
        // This divides before multiplying, unlike the width above. At 250 both give 150, but at
        // 252 this gives 150 while the width gives 151, leaving a one-pixel overlap.
        mouseVConstraints.setX(Spring.constant((topPanelWidth/5)*3));
        // For a height of 40, (int)(40/3.5) = 11, so the value label sits about a quarter of the
        // way down.
        mouseVConstraints.setY(Spring.constant((int)(topPanelHeight/3.5)));	//put y at slightly less than 1/2way down
        // For a width of 250, the value label gets 100 pixels, filling the row after the 150-pixel
        // coordinate panel.
        mouseVConstraints.setWidth(Spring.constant((topPanelWidth*2)/5));	//put in 2/5 of the space

        // This is also the width of both lookup table images, so it must be set before they are
        // allocated.
        sliderTrackLength = SLIDER_TRACK_LENGTH;
        lutImage = new BufferedImage(sliderTrackLength,10,BufferedImage.TYPE_INT_ARGB);
        lutImageFiltered = new BufferedImage(sliderTrackLength,10,BufferedImage.TYPE_INT_ARGB);
        // getData returns the image's backing array, so writing into lutData changes lutImage
        // directly, with no copy.
        lutData = ((DataBufferInt)lutImage.getRaster().getDataBuffer()).getData();
        lutManager = LookupTableManager.createLookupTableManager(0,true);
        lutManager.initLUT();



        // Both the lookup table manager and lutData exist before the image is initialised. The
        // slider is made before the table is updated and redrawn.
        initializeLUTImage();

        //create the base slider
        makeDefaultSlider();

        lutManager.updateLUT();
        updateLUTImage();


        //21x21 image for the baseIcon
        baseImage = new BufferedImage(ICON_SIZE,ICON_SIZE,BufferedImage.TYPE_INT_ARGB);
        baseImageFiltered = new BufferedImage(ICON_SIZE,ICON_SIZE,BufferedImage.TYPE_INT_ARGB);
        // This is a live pixel array of baseImage, in the same way as lutData.
        baseImageData = ((DataBufferInt)baseImage.getRaster().getDataBuffer()).getData();

        initializeBaseImageLUTImage();


        //21x21 images, 1 for each of the eight overlay colors
        overlayImages = new BufferedImage[8];
        overlayImagesFiltered = new BufferedImage[8];
        overlayData = new int[8][];
        overlayImageIcons = new ImageIcon[8];

        for(int ctr=0;ctr<8;ctr++){
            overlayImages[ctr] = new BufferedImage(ICON_SIZE,ICON_SIZE,BufferedImage.TYPE_INT_ARGB);
            overlayImagesFiltered[ctr] = new BufferedImage(ICON_SIZE,ICON_SIZE,BufferedImage.TYPE_INT_ARGB);
            overlayData[ctr] = ((DataBufferInt)overlayImages[ctr].getRaster().getDataBuffer()).getData();
            // Each icon wraps the filtered image rather than the raw one. Redrawing into the
            // filtered image changes what the icon shows without building a new icon.
            overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
        }

        initializeOverlayImageLUTImages();
        updateBaseImageIconLUTImage();

        // Built after updateBaseImageIconLUTImage so that the icon wraps the filtered image it
        // fills.
        baseImageIcon = new ImageIcon(baseImageFiltered);


        overlayButton.setIcon(baseImageIcon);	//addIcon to the button, not lutImage

        header = new FrameHeaderPanel(this,15);

        //make the popups and menu
        makeMenu();
        makeROIEditPopupMenu();
        makeROIPopupMenu();
        makeOverlayPopupMenu();
        makeCoordinatePopupMenu();
        makeLabelsPanel();


        updateMouseLabelOutOfBounds(true);

        mainPanelSub = new JPanel();
        mainPanelSub.setLayout(new BoxLayout(mainPanelSub,BoxLayout.Y_AXIS));
        mainPanelSub.setBackground(Constants.BACKGROUND_COLOR);

        // BoxLayout stacks children in the order added, so this order is the top-to-bottom order
        // on screen. The menu bar is a plain child here rather than set with setJMenuBar, so it
        // sits inside the etched border below the custom header.
        mainPanelSub.add(menu);
        mainPanelSub.add(Box.createVerticalStrut(2));
        mainPanelSub.add(topPanel);
        mainPanelSub.add(buttonPanel);
        mainPanelSub.add(sliderPanel);
        mainPanelSub.setBorder(BorderFactory.createEtchedBorder());



        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBackground(Constants.BACKGROUND_COLOR);

        // The header stands in for the native title bar, which is removed by setUndecorated below.
        mainPanel.add(header);
        mainPanel.add(mainPanelSub);


        // Key events arrive only while the frame is focusable, which updateFocusState allows only
        // when no viewer is open.
        addKeyListener(this);

        // Everything starts disabled until a state is set.
        setEnabledItems(false,false);		//no elements enabled, at the start

        setLocation(DisplayInfo.getDefaultLocation());
        getContentPane().add(mainPanel, BorderLayout.CENTER);



        setIconImage(Constants.APP_ICON.getImage());
        setTitle("Mango");
        // Closing the frame calls the overridden dispose, which ends the whole program.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setResizable(false);
        // setUndecorated must come before pack(). Once pack() makes the frame displayable, AWT
        // throws IllegalComponentStateException.
        setUndecorated(true);
        validate();
        pack();

        //call updateFocusState, now that things are set up
        updateFocusState();
        updateTextFieldState();
        repaint();

    }


    /**Exits the program if it isn't already exiting.*/
    @Override
    public void dispose(){
        // An exit starts only if one is not already in progress. super.dispose is not called, so
        // closing this frame always goes through mango.exitProgram.
        if (!mango.isExiting()){	//mango isn't exiting, this window was closed from the frame header or something
            mango.exitProgram();
        }
    }





    //FrameHeaderPanelUser methods

    /**Implement the FrameHeaderPanelUser's methods.*/
    public void headerPanelClicked(){
        // The viewer frame is raised first and the toolbox second, so the toolbox ends up above
        // its viewer. With no current viewer a click does nothing.
        if (currentViewer!=null){
            currentViewer.getFrame().toFront();
            toFront();
        }
    }

    public void headerPanelDoubleClicked(){	//not used
    }

    public void headerPanelShiftClicked(){
    }

    /**Enables items according to whether there is a current state and whether it shows slices.*/
    public void updateEnabledItems(){
        boolean hasState = currentState!=null;
        // This is false when there is no state, so slice-only items are disabled along with
        // everything else.
        boolean isSliceViewer = hasState && !currentState.isSurfaceOnly;
        setEnabledItems(hasState, isSliceViewer);
    }

    /**The toolbox only takes focus while there is no viewer open.*/
    public void updateFocusState(){
        // Frame.getState() returns 1 (ICONIFIED) while minimized, so focusability is left alone
        // until the window is restored. The menu colours below are reset in either case.
        if (getState()!=1){
            if (Mango.hasOrthogonalViewer()){
                // Once a viewer exists, the toolbox stops taking window focus so that keystrokes
                // reach the viewer. When no viewer is left, the branch below makes it focusable
                // again and pulls it to the front.
                if (getFocusableWindowState()){
                    setFocusableWindowState(false);
                    if (isFocusableWindow()){
                        setVisible(false);
                        setVisible(true);
                    }
                    // The text fields cannot be edited after the window loses focusability, so any
                    // value typed but not yet applied is dropped here.
                    textFieldMaxTouched = false;
                    textFieldMinTouched = false;
                }
            }else if (!getFocusableWindowState()){
                setFocusableWindowState(true);
                if (!isFocusableWindow()){
                    setVisible(false);
                    setVisible(true);
                }
                requestFocus();
                toFront();
            }
        }
        openMenu.setForeground(Color.BLACK);
        helpMenu.setForeground(Color.BLACK);
        optionsMenu.setForeground(Color.BLACK);
        windowsMenu.setForeground(Color.BLACK);
        quitMenu.setForeground(Color.BLACK);
    }

    protected Vector<ToolBoxAssociated> getAssociatedWindows(){
        return associatedWindows;
    }

    public void updateTextFieldState(){
        // The min and max fields are editable only while a state is selected.
        if (currentState!=null){
            textFieldMin.setEnabled(true);
            textFieldMax.setEnabled(true);
        }else{
            textFieldMin.setEnabled(false);
            textFieldMax.setEnabled(false);
        }
    }


    //ProgressBarListener

    /**
     * ToolBox acts as a listener for any progress bars created.
     * While progress bars are showing, the bottom panel displays them
     * instead of the slider or lookup table panel.
     */


    public boolean isProgressBarShowing(){
        // This is true only while at least one started bar has not yet finished.
        return progressBarsShowing>0;
    }

    public void updateBottomPanel(){
        // Progress bars outrank the lookup table panel, and that panel outranks the slider. The
        // card names must match the names the cards were added to sliderPanel under.
        if (progressBarsShowing>0){
            cardLayout.show(sliderPanel, "third");
        }else if (lutPanelIsShowing){
            cardLayout.show(sliderPanel, "second");
        }else{
            cardLayout.show(sliderPanel, "first");
        }
    }

    public Color getProgressBarBackgroundColor(){
        return Constants.BACKGROUND_COLOR;
    }

    public Dimension getProgressBarDimensions(){
        return PROGRESS_BAR_DIMENSIONS;
    }

    public void progressBarStarted(final ProgressBar progressBar){
        // Whichever thread reports progress, the panel and the counter are changed only on the
        // event dispatch thread. invokeAndWait blocks the caller until the bar is in place. If the
        // call fails, the counter is left unchanged.
        if (SwingUtilities.isEventDispatchThread()){
            progressBarPanel.add(progressBar);
            progressBarPanel.validate();
            progressBarsShowing++;
            updateBottomPanel();

        }else{	//run in the eventDispatchThread
            Runnable progressBarStartedRunnable =new Runnable(){
                public void run(){
                    progressBarPanel.add(progressBar);
                    progressBarPanel.validate();
                    progressBarsShowing++;
                    updateBottomPanel();
                }
            };
            try
            {
                SwingUtilities.invokeAndWait(progressBarStartedRunnable);
            }catch (Exception ex){
                ex.printStackTrace();
            };
        }


    }

    /**
     * Each call must pair with an earlier progressBarStarted for the same bar. An unmatched call
     * pushes the counter below zero, and a later start would then not bring up the progress card.
     */
    public void progressBarFinished(final ProgressBar progressBar){
        if (SwingUtilities.isEventDispatchThread()){
            // The counter drops before the card is chosen, so when the last bar finishes the
            // slider or lookup table card comes back. Failures of invokeAndWait below are ignored.
            progressBarsShowing--;
            updateBottomPanel();
            progressBarPanel.remove(progressBar);
            progressBarPanel.validate();
        }else{	//run in the eventDispatchThread
            Runnable progressBarFinishedRunnable =new Runnable(){
                public void run(){
                    progressBarsShowing--;
                    updateBottomPanel();
                    progressBarPanel.remove(progressBar);
                    progressBarPanel.validate();
                }
            };
            try
            {
                SwingUtilities.invokeAndWait(progressBarFinishedRunnable);
            }catch (Exception e){
            };
        }
    }



    /**Make sure all popups are closed.*/
    public void closePopups(){
        popupROIEdit.setVisible(false);
        popupROI.setVisible(false);
        popupOverlay.setVisible(false);
        popupCoordinate.setVisible(false);
    }

    /**Override set visible from Component to close all popups*/
    @Override
    public void setVisible(boolean bool){
        // closePopups uses all four popup menus, so this override must not run before
        // makeComponents has built them. It also closes them on every hide/show toggle made by
        // updateFocusState.
        closePopups();
        super.setVisible(bool);
    }


    /**
     * Clears the current state.
     */
    public void clearCurrentState(){
        clearCurrentState(true);
    }

    public void setSurfaceOnlyState(){
        clearCurrentState(false);
    }
	
	/**
	 * Only the parent is stored. Every other non-final field starts at null, zero or false, except
	 * voiMode and fixedRange, so nothing here may rely on components existing yet.
	 */
	public ToolBox(Mango parent) {
		mango = parent;
	}
}
