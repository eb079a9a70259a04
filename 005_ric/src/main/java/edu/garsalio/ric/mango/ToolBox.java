package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FrameHeaderPanel;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.utilities.ProgressBarListener;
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

/**
 * The frame itself implements the listener and slider-user interfaces, so one instance can be
 * handed to its own menus, popups, keys and sliders as the handler.
 */
public class ToolBox extends JFrame implements MangoToolBox, ActionListener, ProgressBarListener, FrameHeaderPanelUser, PopupMenuListener, KeyListener, MenuListener, MThumbSliderUser, JSliderSpecialUser {
	// access to mango frame objects
	private final Mango mango;

	private JMenuBar menu;
	private JPanel mainPanel;
	private JPanel mainPanelSub;
	private JPanel labelsPanel;
	private JPanel progressBarPanel;
	private JPanel topPanel;
	private JMenu openMenu;
	private JMenu helpMenu;
	private JMenu optionsMenu;
	private JMenu windowsMenu;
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
	private JButton coordinatesButton;
	private JButton roiButton;
	private JButton roiEditButton;
	private JButton overlayButton;
	private JButton voiButton;
	private JButton cameraButton;
	private JButton transformButton;
	private JLabel mouseX;
	private JLabel mouseY;
	private JLabel mouseZ;
	private JLabel mouseValue;

	// Time-dimension labels
	private JLabel labelsTD1;
	private JLabel labelsTD2;
	private JLabel labelsTD3;
	private JLabel labelsTD4;
	private JPanel sliderPanel;
	private JTextField textFieldMin;
	private JTextField textFieldMax;
	private MThumbSlider slider;
	private DisplayNumberFormatter numberFormatter;
	private DisplayNumberFormatter valueFormatter;
	
	protected OrthogonalViewer currentViewer;
	private ToolBoxState currentState;
	private FrameHeaderPanel header;
	private JPopupMenu popupROIEdit;
	private JPopupMenu popupROI;
	private JPopupMenu popupOverlay;
	private JPopupMenu popupCoordinate;
	/**
	 * Final and created once, so the same Coordinate object is kept for the frame's lifetime and
	 * is never replaced.
	 */
	private final Coordinate currentCoor = new Coordinate();
	private LookupTableManager lutManager;
	private CardLayout cardLayout;
	/**
	 * Vector synchronises each call but not iteration. Walking it while another thread adds or
	 * removes still needs an outer lock on the vector.
	 */
	private final Vector<ToolBoxAssociated> associatedWindows = new Vector<>();
	private BufferedImage baseImage;
	private BufferedImage baseImageFiltered;
	private int[] baseImageData;
	private BufferedImage[] overlayImages;
	private BufferedImage[] overlayImagesFiltered;
	private int[][] overlayData;
	private ImageIcon baseImageIcon;
	private ImageIcon[] overlayImageIcons;
	private double globalScreenMin;
	private double globalScreenMax;
	private double globalScreenRatio;
	private long popupROIEditTimeCanceled;
	private long popupROITimeCanceled;
	private long popupOverlayTimeCanceled;
	private long popupCoordinateTimeCanceled;
	private int roiEditMode;
	private int roiPaintMode;
	private int roiTraceMode;
	private int roiMagicMode;
	private int roiColor;
	private int xLoc;
	private int yLoc;
	private int zLoc;
	private int mousePlane;
	private int coordinateType;
	private int progressBarsShowing;
	private int sliderTrackLength;
	private int[] lutData;
	protected boolean textFieldMinTouched;
	protected boolean textFieldMaxTouched;
	protected boolean textFieldMinTouchedInitialized;
	protected boolean textFieldMaxTouchedInitialized;
	protected boolean makeTextFieldMinActive;
	protected boolean makeTextFieldMaxActive;
	protected boolean popupROIIsShowing;
	protected boolean showPopupMenuOpen;
	protected boolean TDLabelPanelAdded;
	protected boolean updatingLUTComboBox;
	protected boolean relative;
	protected boolean global;
	protected boolean syncMode;
	protected boolean lutPanelIsShowing;
	protected boolean overlayGroup;
	/**
	 * Defaults to true; the other flags start false.
	 */
	protected boolean voiMode = true;
	protected boolean fixedRange = true;
	private final Vector<ImageLoader> allLoaders = new Vector<>();
	protected BufferedImage lutImage;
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
	private static final Dimension START_SIZE_TOOLBAR_TOP = new Dimension(250, 40);
	private static final Dimension START_SIZE_TOOLBAR_BUTTONS = new Dimension(250, 35);
	private static final Dimension START_SIZE_TOOLBAR_SLIDER = new Dimension(250, 45);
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
	public static final ImageIcon ICON_OVERLAY_HIDDEN = new ImageIcon(ToolBox.class.getResource("images/icon_overlay_hidden.gif"));
	public static final ImageIcon[] ICON_ROI_VOI = {new ImageIcon(ToolBox.class.getResource("images/icon_roi.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_voi.gif"))};
	public static final ImageIcon[] ICON_CAMERA = {new ImageIcon(ToolBox.class.getResource("images/icon_camera.gif")), new ImageIcon(ToolBox.class.getResource("images/icon_camera_pressed.gif"))};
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
	public static final Color SELECTION_COLOR = new Color(181, 214, 255);
	/**
	 * JFrame is Serializable. A fixed UID keeps serialized forms readable as long as the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only the parent is stored. Every other non-final field starts at null, zero or false, except
	 * voiMode and fixedRange, so nothing here may rely on components existing yet.
	 */
	public ToolBox(Mango parent) {
		mango = parent;
	}
}
