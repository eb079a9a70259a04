package edu.garsalio.ric.web;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.ImageInfoDialog;
import edu.garsalio.ric.mango.JButtonSquare;
import edu.garsalio.ric.mango.JMenuItemPopup;
import edu.garsalio.ric.mango.JMenuPopup;
import edu.garsalio.ric.mango.JSliderSpecial;
import edu.garsalio.ric.mango.JSliderSpecialUser;
import edu.garsalio.ric.mango.LookupTableManager;
import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.MangoToolBox;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.mango.SliceRangePanel;
import edu.garsalio.ric.mango.SmartToolsPanel;
import edu.garsalio.ric.mango.ToolBoxAssociated;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.utilities.multiThumbSlider.BasicMThumbSliderUI;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSlider;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;
import edu.garsalio.ric.volume.Coordinate;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import netscape.javascript.JSObject;

/**
 * Implements the action, popup, slider-thumb, special-slider and progress-bar listener interfaces,
 * so one instance can serve as the listener for every component it builds and for the progress
 * bars reported to it.
 */
public class MangoAppletToolBox extends JPanel implements MangoToolBox, ProgressBarListener, MThumbSliderUser,
    ActionListener, PopupMenuListener, JSliderSpecialUser {
  private static final long serialVersionUID = 1L;

  /**
   * Owning applet. It supplies the viewer, color table names and knots, tool ranges and the atlas,
   * and clear sets it to null.
   */
  private MangoApplet mango;
  /**
   * Scratch coordinate allocated once and reused on every label update. It is filled with the
   * voxel location, and the viewer's conversion then overwrites it in place.
   */
  private Coordinate   currentCoor;

  /**
   * Image origin in voxel indices. updateCurrentState copies it from the viewer, and updateLabels
   * uses it to turn indices into offsets for voxel lookup in world mode.
   */
  private Coordinate origin;
	
  /**
   * Coordinate and value labels, rewritten on every mouse move. mouseValue ends up directly in the
   * coordinate panel, to the right of the three axis columns.
   */
  private JLabel              mouseX, mouseY, mouseZ, mouseValue;
  /**
   * Atlas label slots. updateLabelsPanel decides how many are shown and which are orange or white,
   * and the same label objects are reused each time the panel is rebuilt.
   */
  private JLabel              labelsTD1, labelsTD2, labelsTD3, labelsTD4;
  private JButton             coordinatesButton, roiButton, roiEditButton, overlayButton, voiButton, transformButton,
                                cameraButton;
  /**
   * Holds one progress bar per running task. It is shown as the third card while
   * progressBarsShowing is positive.
   */
  private JPanel              progressBarPanel;
  /**
   * Card panel holding the slider card, an empty card and the progress card, switched through
   * cardLayout by updateMiddlePanel.
   */
  private JPanel              sliderPanel;
  private JPanel              buttonPanel;
  private JPanel              atlasPanel;
  private CardLayout          cardLayout;
	
  /**
   * numberFormatter formats coordinates and range texts. valueFormatter, built with the argument
   * 1, formats voxel values.
   */
  private DisplayNumberFormatter  numberFormatter, valueFormatter;
	
  /**
   * Three-thumb LUT slider on a 0 to 255 scale. Thumb 0 is the lower limit, thumb 2 the upper
   * limit and thumb 1 the midpoint between them.
   */
  private MThumbSlider        slider;
    
  /* Current Atlas */
  private Atlas               currentAtlas;
	
  /**
   * Image buffer for graphical representation of current LUT.
   */
  private BufferedImage       lutImage, lutImageFiltered;
    
  /**
   * Internal lookup table manager.
   */
  private LookupTableManager  lutManager;
    
  /**
   * Text field objects to control the screen range of the current volume.
   */
  private JTextField  textFieldMin, textFieldMax;
	
  /**
   * Popups opened under their buttons. Each one reports its cancellation to popupMenuCanceled, so
   * the button click that closed a popup does not reopen it at once.
   */
  private JPopupMenu  popupROI, popupOverlay, popupROIEdit, popupTransform;
  /**
   * Menu items kept as fields because their text or enabled state changes after a range dialog is
   * accepted in actionPerformed.
   */
  private JMenuItem setRangeItem, sliceRangeItem, incrementToolItem, decrementToolItem,
                      setRangeItem2, setRangeItem3, magicWandRange;
	
  /* Current ROI sub-menus */
  private JMenuPopup  roiSubMenuPaint;
  private JMenuPopup  roiSubMenuTrace;
  private JMenuPopup  roiSubMenuMagic;
	
  /* Buffered images for LUT representation in overlay button icons. */
  private BufferedImage baseImage, baseImageFiltered;
  /**
   * Eight overlay icon source images and their color-filtered copies. Slot i stands for overlay
   * i+1 in the viewer's overlay list.
   */
  private BufferedImage[] overlayImages, overlayImagesFiltered;
	
  /**
   * Viewer cached from the applet by updateCurrentState. It stays null until then, and several
   * methods test it to tell whether an image is loaded yet.
   */
  private MangoSliceViewer  viewer;
  /**
   * Backing pixel arrays of overlayImages, written directly by initializeOverlayImageLUTImages.
   */
  private int[][]           overlayData;
  private ImageIcon         baseImageIcon;
  /**
   * Icons wrapping overlayImagesFiltered. updateOverlayButtonIcons recreates them so that buttons
   * and menus pick up new colors.
   */
  private ImageIcon[]       overlayImageIcons;
  /**
   * Backing pixel arrays of lutImage and baseImage. Writing to them changes those images directly,
   * with no copy step.
   */
  private int[]             lutData, baseImageData;
  
    
  /* Icon and image constants */
  public final ImageIcon[] ICON_COORDINATES = {
	new ImageIcon(MangoToolBox.class.getResource("images/icon_coordinate_index.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_coordinate_world.png")) };

  /**
   * ROI color icons. The array index is the color number passed to updateROIColor and on to the
   * viewer, so valid colors are 0 to 7.
   */
  public final ImageIcon[] ICON_ROIS = {
	new ImageIcon(MangoToolBox.class.getResource("images/roi_red.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/roi_green.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/roi_blue.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/roi_magenta.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/roi_cyan.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/roi_yellow.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/roi_orange.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/roi_slate.gif")) };
  
  public final ImageIcon ICON_ROI_BLANK = new ImageIcon(MangoToolBox.class.getResource("images/roi_blank.gif"));
  
  /**
   * Edit tool icons indexed by the ROI edit mode codes 0 to 17 used in updateROIEditState and
   * setROIEditMode: 0 is navigate, 1 to 6 paint, 7 to 11 trace and 12 to 17 magic wand.
   */
  public final ImageIcon[] ICON_EDIT_ROI = {
	new ImageIcon(MangoToolBox.class.getResource("images/roi_null.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_edit_circle.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_erase_circle.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_fill_circle.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_edit.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_erase.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_fill.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_rectangle.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_ellipse.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_polyline.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_polyline_loi.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_polyline_poi.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_magic_wand_traditional.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_magic_wand.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_magic_wand_delete.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_magic_wand_erode.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_magic_wand_dilate.gif")),
    new ImageIcon(MangoToolBox.class.getResource("images/roi_magic_wand_copy.gif")) };

  public final ImageIcon ICON_OVERLAY_HIDDEN = new ImageIcon(MangoToolBox.class.getResource("images/icon_overlay_hidden.gif"));
				
  /**
   * Index 0 is shown when VOI mode is off and index 1 when it is on, matching the toggle in
   * actionPerformed.
   */
  public final ImageIcon[] ICON_ROI_VOI = {
	new ImageIcon(MangoToolBox.class.getResource("images/icon_roi.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_voi.gif")) };
  
  public final ImageIcon[] ICON_CAMERA = {
	new ImageIcon(MangoToolBox.class.getResource("images/icon_camera.gif")),	// Unpressed.
	new ImageIcon(MangoToolBox.class.getResource("images/icon_camera_pressed.gif")) };	// Pressed.

  /**
   * Index 1 is used when the volume has at least one transform and index 0 when it has none.
   */
  public final ImageIcon[] ICON_TRANSFORM_NONE = {
	new ImageIcon(MangoToolBox.class.getResource("images/icon_no_transform.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_no_transform2.gif")) };
  
  /**
   * Indexed by transform number. Entries 1 to 8 cover up to eight transforms, and entry 0 repeats
   * the first no-transform icon.
   */
  public final ImageIcon[] ICON_TRANSFORM = {
	new ImageIcon(MangoToolBox.class.getResource("images/icon_no_transform.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_transform_1.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_transform_2.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_transform_3.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_transform_4.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_transform_5.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_transform_6.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_transform_7.gif")),
	new ImageIcon(MangoToolBox.class.getResource("images/icon_transform_8.gif")) };
    
  /**
   * Shown on the edit button by setSelectionMode for any nonzero selection mode.
   */
  public final ImageIcon ICON_SELECTION = new ImageIcon(MangoToolBox.class.getResource("images/roi_selection.gif"));
	
  /**
   * Width in pixels of the LUT ramp image, and side length of the square overlay icon images.
   */
  private static final int SLIDER_TRACK_LENGTH = 128, ICON_SIZE = 21;
  /**
   * Check items of the paint, trace and magic wand submenus. The handlers in actionPerformed
   * select one item per group and clear the rest, and updateROIEditState reads them to derive the
   * mode codes.
   */
  private JCheckBoxMenuItem  editItem, paintItem, eraseItem, rectangleItem, ellipseItem, 
                                rectangleDrawItem, ellipseDrawItem, drawItem, lineItem, pointItem,
                                addItem, preserveItem, removeItem, dilateItem, copyItem;
  /**
   * Starting size of the card panel. makeDefaultSlider later replaces it with a fixed size.
   */
  private static final Dimension START_SIZE_TOOLBAR_SLIDER = new Dimension(250, 45);
  
  /* Private static constants */
  private static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 10);
	
  /**
   * mousePlane is the slice direction under the mouse, or -1 when the mouse is outside. xLoc, yLoc
   * and zLoc are the voxel indices last reported, and progressBarsShowing counts running progress
   * bars.
   */
  private int mousePlane, xLoc, yLoc, zLoc, progressBarsShowing;

  /* ROI state and ROI editing state. */
  private int roiEditMode, coordinateType,  roiColor, roiPaintMode, roiTraceMode, roiMagicMode;

  /* Voxel sizes */
  private double xSize, ySize, zSize;
  /**
   * Times in milliseconds at which each popup was last canceled. actionPerformed refuses to reopen
   * a popup within 250 ms of its cancel.
   */
  private long popupROITimeCanceled, popupOverlayTimeCanceled, popupROIEditTimeCanceled,
               popupTransformTimeCanceled;

  /* VOI state */
  private boolean isVOIMode;
    
    
  /* Public static final constants */
  public static final int WIDTH = 500, HEIGHT = 35, 
                        HEIGHT_ATLAS = 25, GAP = 2;

  public static final Color MOUSE_LABEL_COLOR_ORANGE = new Color(0xFF510F);
  public static final Color SELECTION_COLOR = new Color(181, 214, 255);

  /**
   * Buttons are squares with the toolbar height of 35 pixels as their side.
   */
  public static final Dimension BUTTON_SIZE 		 = new Dimension(HEIGHT, HEIGHT),
          BUTTON_SIZE_SWITCH  = new Dimension(HEIGHT * 2, HEIGHT),
          PROGRESS_BAR_DIMENSIONS = new Dimension(200,20);
  
  public static final Color POPUP_MENU_ITEM_COLOR   = new Color(235, 235, 235);
  
  /* ROI edit mode states. */
  public static final int EDIT_MODE_NAV	  = 0,
  						  EDIT_MODE_PAINT = 1,
  						  EDIT_MODE_TRACE  = 2,
  						  EDIT_MODE_MAGIC = 3;
  public static final String  NO_ATLAS_NAME = "None";


  /* Whether a fixed timeseries range is used. */
  private boolean fixedRange = true;

  /**
   * Constructor for the ToolBox object.
   * @param ma MangoApplet
   */
  public MangoAppletToolBox(MangoApplet ma) {
	super();

	/* Initialize fields and objects. */
    this.mango = ma;
	// VOI mode starts on, which matches the voiButton icon chosen in createButtonPanel.
	this.isVOIMode = true;
	this.numberFormatter  = new DisplayNumberFormatter();
	this.valueFormatter   = new DisplayNumberFormatter(1);

	// Allocated once here and reused by updateLabels on every call.
	this.currentCoor = new Coordinate();

	// CREATE THE SLIDER
	createSlider();

	// CREATE THE LABELS PANEL
	JPanel labelsPanel = new JPanel();
	labelsPanel.setLayout(new BoxLayout(labelsPanel, BoxLayout.X_AXIS));
	// createButtonPanel also builds every popup menu, the edit check items and the icon images.
	// Because of that, they exist before setEnabledItems or any mode handler touches them.
	labelsPanel.add(createButtonPanel());
	labelsPanel.add(Box.createHorizontalStrut(2));
	labelsPanel.add(createCoordinatePanel());
	labelsPanel.add(Box.createHorizontalStrut(2));
	// sliderPanel is built by makeDefaultSlider inside createSlider, which must run before this
	// line or a null component would be added.
	labelsPanel.add(sliderPanel);
    labelsPanel.setBackground(MangoAppletViewer.BACKGROUND_COLOR);

	//Create atlas panel and load atlas
	createAtlasPanel();
	// loadAtlas rebuilds atlasPanel through updateLabelsPanel, so createAtlasPanel must run first.
	// The atlas panel is not added to this toolbar, and callers place it through getBottomPanel or
	// getAtlasPanel.
	loadAtlas();
	
    /* Lay out toolbar. */
	setLayout(new BorderLayout());
	add(labelsPanel, BorderLayout.CENTER);
	// All controls start disabled until a later setEnabledItems(true, ...) call. The camera button
	// stays disabled whatever value is passed.
	setEnabledItems(false, true);

	/* Resize and set borders as needed. */
	setPreferredSize(new Dimension(WIDTH - 6, HEIGHT));
	setMinimumSize(getPreferredSize());
	setMaximumSize(getPreferredSize());
	setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 2));
	setBackground(MangoAppletViewer.BACKGROUND_COLOR);
  }
  
  /**
   * Clears toolbox for garbage collection to free up memory.
   */
  public void clear() {
	/* Flush ToolBox's icons. */
	for(int ctr = 0; ctr < ICON_COORDINATES.length; ctr++) {
      // Releases the decoded pixel resources of every icon constant. The icon fields are final, so
      // they stay referenced, but their image data is flushed.
      ICON_COORDINATES[ctr].getImage().flush();
    }
	for(int ctr = 0; ctr < ICON_ROIS.length; ctr++) {
      ICON_ROIS[ctr].getImage().flush();
    }
	ICON_ROI_BLANK.getImage().flush();
	for(int ctr = 0; ctr < ICON_EDIT_ROI.length; ctr++) {
      ICON_EDIT_ROI[ctr].getImage().flush();
    }
	ICON_OVERLAY_HIDDEN.getImage().flush();
	for(int ctr = 0; ctr < ICON_ROI_VOI.length; ctr++) {
      ICON_ROI_VOI[ctr].getImage().flush();
    }
	for(int ctr = 0; ctr < ICON_CAMERA.length; ctr++) {
      ICON_CAMERA[ctr].getImage().flush();
    }
	for(int ctr = 0; ctr < ICON_TRANSFORM_NONE.length; ctr++) {
      ICON_TRANSFORM_NONE[ctr].getImage().flush();
    }
	for(int ctr = 0; ctr < ICON_TRANSFORM.length; ctr++) {
      ICON_TRANSFORM[ctr].getImage().flush();
    }
	ICON_SELECTION.getImage().flush();

    /* Clear fields and objects for garbage collection. */
	mango = null;
	// After these assignments nearly every other method would fail on a null field, so clear must
	// be the last call made on the toolbox.
	origin = null;
	currentCoor = null;
	labelsTD4 = null;
	labelsTD3 = null;
	labelsTD2 = null;
	labelsTD1 = null;
	mouseValue = null;
	mouseZ = null;
	mouseY = null;
	mouseX = null;
	cameraButton = null;
	transformButton = null;
	voiButton = null;
	overlayButton = null;
	roiEditButton = null;
	roiButton = null;
	coordinatesButton = null;
	buttonPanel = null;
	sliderPanel = null;
	progressBarPanel = null;
	cardLayout = null;
	valueFormatter = null;
	numberFormatter = null;
    // The slider and images are cleared or flushed before being dropped. The null checks let clear
    // run a second time without failing.
    if(slider != null) {
      slider.clear();
      slider = null;
    }
    if(lutImage != null) {
      lutImage.flush();
      lutImage = null;
    }
    if(lutImageFiltered != null) {
      lutImageFiltered.flush();
      lutImageFiltered = null;
    }
    lutManager = null;
    textFieldMax = null;
    textFieldMin = null;
    popupTransform = null;
    popupROIEdit = null;
    popupOverlay = null;
    popupROI = null;
    setRangeItem3 = null;
    magicWandRange = null;
    setRangeItem = null;
    setRangeItem2 = null;
    decrementToolItem = null;
    incrementToolItem = null;
    sliceRangeItem = null;
    roiSubMenuMagic = null;
    roiSubMenuTrace = null;
    roiSubMenuPaint = null;
    if(baseImage != null) {
      baseImage.flush();
      baseImage = null;
    }
    if(baseImageFiltered != null) {
      baseImageFiltered.flush();
      baseImageFiltered = null;
    }
    // Each overlay slot is flushed and emptied before the array itself is dropped.
    if(overlayImages != null) {
      for(int ctr = 0; ctr < overlayImages.length; ctr++) {
        if(overlayImages[ctr] != null) {
          overlayImages[ctr].flush();
          overlayImages[ctr] = null;
        }
      }
    }
    overlayImages = null;
    if(overlayImagesFiltered != null) {
      for(int ctr = 0; ctr < overlayImagesFiltered.length; ctr++) {
        if(overlayImagesFiltered[ctr] != null) {
          overlayImagesFiltered[ctr].flush();
          overlayImagesFiltered[ctr] = null;
        }
      }
    }
    overlayImagesFiltered = null;
    viewer = null;
    overlayData = null;
    if(baseImageIcon != null) {
      baseImageIcon.getImage().flush();
      baseImageIcon = null;
    }
    if(overlayImageIcons != null) {
      for(int ctr = 0; ctr < overlayImageIcons.length; ctr++) {
        if(overlayImageIcons[ctr] != null) {
          overlayImageIcons[ctr].getImage().flush();
          overlayImageIcons[ctr] = null;
        }
      }
    }
    overlayImageIcons = null;
    lutData = null;
    baseImageData = null;
    copyItem = null;
    dilateItem = null;
    removeItem = null;
    preserveItem = null;
    addItem = null;
    pointItem = null;
    lineItem = null;
    drawItem = null;
    ellipseDrawItem = null;
    rectangleDrawItem = null;
    ellipseItem = null;
    rectangleItem = null;
    eraseItem = null;
    paintItem = null;
    editItem = null;
  }
  
  /**
   * Creates the LUT slider and its image.
   */
  protected void createSlider() {
	/* Initialize the LUT image. */
	lutImage         = new BufferedImage(SLIDER_TRACK_LENGTH, 10, BufferedImage.TYPE_INT_ARGB);
	// Two 128 x 10 ARGB images. lutImage holds a fixed grayscale ramp, and lutImageFiltered
	// receives that ramp passed through a LUT filter; the slider track paints the filtered one.
	lutImageFiltered = new BufferedImage(SLIDER_TRACK_LENGTH, 10, BufferedImage.TYPE_INT_ARGB);
	// The raster's backing int array, so writes in initializeLUTImage change lutImage directly.
	lutData          = ((DataBufferInt)(lutImage.getRaster().getDataBuffer())).getData();
	// Private LUT manager used only while no viewer is set. Once a viewer exists, updateLUTImage
	// filters through the current volume's manager instead.
	lutManager       = LookupTableManager.createLookupTableManager(0, true);
	lutManager.initLUT();
	initializeLUTImage();

	/* Create default slider. */
	makeDefaultSlider();
	// The slider must exist before this update and filter, because its BasicMThumbSliderUI was
	// handed lutImageFiltered to paint as its track.
	lutManager.updateLUT();
	updateLUTImage();
  }
  
  /**
   * Fills in the slider image with a grayscale ramp.
   */
  public void initializeLUTImage() {
	// Maps each of the 128 columns to a gray level by rounding 255/128 times the column index.
	// Column 0 gives 0, column 64 gives 128, and column 127 gives (int)(252.99 + 0.5) = 253; every
	// row is the same.
	double ratio = 255.0/SLIDER_TRACK_LENGTH;
	int value = 0;
	for(int ctr = 0; ctr < 10; ctr++) {
	  for(int ctrIn = 0; ctrIn < SLIDER_TRACK_LENGTH; ctrIn++) {
		value = (int)(ratio * ctrIn + 0.5);
		// The level goes into all four bytes, so alpha equals the gray level as well. The left end
		// of the ramp is fully transparent and the right end nearly opaque.
		lutData[ctr * SLIDER_TRACK_LENGTH + ctrIn] = value | (value << 8) | (value << 16) | (value << 24);
	  }
	}
  }
  
  /**
   * Updates the LUT image using the image's LUT manager.
   */
  public void updateLUTImage() {
	// With a viewer set, the ramp is filtered by the current screen volume's LUT op, so the slider
	// track shows that volume's colors. Without a viewer, the private lutManager's op is used.
	if(viewer != null) mango.getViewer().getCurrentScreenVol().getLookupTableManager().getOp().filter(lutImage, lutImageFiltered);
	else lutManager.getOp().filter(lutImage, lutImageFiltered);
  }
  
  /**
   * Formats the label for the current coordinates.
   * @param xLoc
   * @param yLoc
   * @param zLoc
   */
  public void formatLabels(double xLoc, double yLoc, double zLoc) {
	mouseX.setText(numberFormatter.format(xLoc));
	mouseY.setText(numberFormatter.format(yLoc));
	mouseZ.setText(numberFormatter.format(zLoc));
	mouseValue.setText("");
  }

  /**
   * Formats the label for the current coordinates and voxel intensity value.
   * @param xLoc
   * @param yLoc
   * @param zLoc
   * @param value
   */
  public void formatLabels(double xLoc, double yLoc, double zLoc, double value) {
	mouseX.setText(numberFormatter.format(xLoc));
	mouseY.setText(numberFormatter.format(yLoc));
	mouseZ.setText(numberFormatter.format(zLoc));
	mouseValue.setText(valueFormatter.format(value));
  }
  /**
   * Creates and returns a panel containing the atlas and information components.
   * @return JPanel
   */
  protected JPanel getBottomPanel() {
	//Create bottom panel
	JPanel bottomPanel = new JPanel();
	// Places the atlas labels and the info text side by side. atlasPanel must already exist from
	// createAtlasPanel.
	bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
	bottomPanel.add(atlasPanel);
	bottomPanel.add(createInfoPanel());
    bottomPanel.setBackground(MangoAppletViewer.BACKGROUND_COLOR);

    return bottomPanel;
  }
  /**
   * Creates the atlas panel and its labels.
   */
  protected void createAtlasPanel() {
    //Create labels
    labelsTD1 = new JLabel(" ");
    // Each slot starts as a single space so the labels keep their height while empty.
    labelsTD1.setForeground(MOUSE_LABEL_COLOR_ORANGE);
    labelsTD1.setFont(new Font("SansSerif", Font.BOLD, 11));
    labelsTD2 = new JLabel(" ");
    labelsTD2.setForeground(MOUSE_LABEL_COLOR_ORANGE);
    labelsTD2.setFont(new Font("SansSerif", Font.BOLD, 11));
    labelsTD3 = new JLabel(" ");
    labelsTD3.setForeground(Color.WHITE);
    labelsTD3.setFont(new Font("SansSerif", Font.BOLD, 11));
    labelsTD4 = new JLabel(" ");
    labelsTD4.setForeground(Color.WHITE);
    labelsTD4.setFont(new Font("SansSerif", Font.BOLD, 11));
    atlasPanel = new JPanel(new BorderLayout());
    atlasPanel.setBackground(Color.BLACK);
    JPanel atlasPanelIn = new JPanel();
    atlasPanelIn.setLayout(new BoxLayout(atlasPanelIn, BoxLayout.X_AXIS));
    // Kiosk mode uses a width one pixel smaller and a narrower border. updateLabelsPanel repeats
    // the same sizing, so the two must stay in step.
    if(mango.isKioskMode()) {
      atlasPanelIn.setPreferredSize(new Dimension(WIDTH - 7, HEIGHT_ATLAS));
      atlasPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    } else {
      atlasPanelIn.setPreferredSize(new Dimension(WIDTH - 6, HEIGHT_ATLAS));
      atlasPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 4));
    }
    atlasPanel.add(atlasPanelIn, BorderLayout.CENTER);
    // The width is fixed at the preferred width, while the height may grow.
    atlasPanel.setMaximumSize(new Dimension(atlasPanel.getPreferredSize().width, Integer.MAX_VALUE));
    atlasPanel.setMinimumSize(atlasPanel.getPreferredSize());
    // Paints the inner panel and everything in it black. The outer panel then gets the toolbar
    // background, so the border strip matches the toolbar.
    Utilities.colorBackgroundOfAllComponents(atlasPanelIn, Color.BLACK);
    atlasPanel.setBackground(MangoAppletViewer.BACKGROUND_COLOR);
  }

  /**
   * Call this when the atlas options change to update the labelsPanel accordingly
   * @param numLabels
   */
  private void updateLabelsPanel(int numLabels){
    //At most four labels are shown
    numLabels = Math.min(numLabels, 4);
    // Rebuilds the inner panel from scratch because the number of slots can change with the atlas.
    // The same label objects are reused, so texts set elsewhere keep working.
    atlasPanel.removeAll();
    JPanel atlasPanelIn = new JPanel();
    atlasPanelIn.setLayout(new BoxLayout(atlasPanelIn, BoxLayout.X_AXIS));
    if(mango.isKioskMode()) {
      atlasPanelIn.setPreferredSize(new Dimension(WIDTH - 7, HEIGHT_ATLAS));
      atlasPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    } else {
      atlasPanelIn.setPreferredSize(new Dimension(WIDTH - 6, HEIGHT_ATLAS));
      atlasPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 4));
    }
    // Splits the inner width evenly among the shown slots after the cap of 4, so numLabels must be
    // at least 1 here. For example, 3 labels in non-kiosk mode give 494 / 3 = 164 pixels each.
    int printableLength = atlasPanelIn.getPreferredSize().width / numLabels;
    JPanel labelPanel1 = new JPanel();
    labelPanel1.setLayout(new BoxLayout(labelPanel1, BoxLayout.X_AXIS));
    labelPanel1.add(Box.createHorizontalStrut(4));
    labelPanel1.add(labelsTD1);
    labelPanel1.add(Box.createHorizontalGlue());
    // Each slot is fixed at exactly printableLength wide, so a long atlas name cannot push the
    // other slots aside. validateLabel also truncates the text.
    labelPanel1.setPreferredSize(new Dimension(printableLength, labelPanel1.getPreferredSize().height));
    labelPanel1.setMaximumSize(labelPanel1.getPreferredSize());
    labelPanel1.setMinimumSize(labelPanel1.getPreferredSize());
    atlasPanelIn.add(labelPanel1);
    if(numLabels >= 2) {
      JPanel labelPanel2 = new JPanel();
      labelPanel2.setLayout(new BoxLayout(labelPanel2, BoxLayout.X_AXIS));
      labelPanel2.add(Box.createHorizontalStrut(4));
      labelPanel2.add(labelsTD2);
      labelPanel2.add(Box.createHorizontalGlue());
      labelPanel2.setPreferredSize(new Dimension(printableLength, labelPanel2.getPreferredSize().height));
      labelPanel2.setMaximumSize(labelPanel2.getPreferredSize());
      labelPanel2.setMinimumSize(labelPanel2.getPreferredSize());
      atlasPanelIn.add(labelPanel2);
    }
    if(numLabels >= 3) {
      JPanel labelPanel3 = new JPanel();
      labelPanel3.setLayout(new BoxLayout(labelPanel3, BoxLayout.X_AXIS));
      labelPanel3.add(Box.createHorizontalStrut(4));
      labelPanel3.add(labelsTD3);
      labelPanel3.add(Box.createHorizontalGlue());
      labelPanel3.setPreferredSize(new Dimension(printableLength, labelPanel3.getPreferredSize().height));
      labelPanel3.setMaximumSize(labelPanel3.getPreferredSize());
      labelPanel3.setMinimumSize(labelPanel3.getPreferredSize());
      atlasPanelIn.add(labelPanel3);
    }
    if(numLabels >= 4) {
      JPanel labelPanel4 = new JPanel();
      labelPanel4.setLayout(new BoxLayout(labelPanel4, BoxLayout.X_AXIS));
      labelPanel4.add(Box.createHorizontalStrut(4));
      labelPanel4.add(labelsTD4);
      labelPanel4.add(Box.createHorizontalGlue());
      labelPanel4.setPreferredSize(new Dimension(printableLength, labelPanel4.getPreferredSize().height));
      labelPanel4.setMaximumSize(labelPanel4.getPreferredSize());
      labelPanel4.setMinimumSize(labelPanel4.getPreferredSize());
      atlasPanelIn.add(labelPanel4);
    }
    // The last shown slot is white and the slots before it are orange. The one exception is four
    // slots, where the third and fourth are both white.
    if(numLabels == 1)
      labelsTD1.setForeground(Color.WHITE);
    else if(numLabels == 2) {
      labelsTD1.setForeground(MOUSE_LABEL_COLOR_ORANGE);
      labelsTD2.setForeground(Color.WHITE);
    } else if(numLabels == 3 ) {
      labelsTD1.setForeground(MOUSE_LABEL_COLOR_ORANGE);
      labelsTD2.setForeground(MOUSE_LABEL_COLOR_ORANGE);
      labelsTD3.setForeground(Color.WHITE);
    } else if(numLabels == 4) {
      labelsTD1.setForeground(MOUSE_LABEL_COLOR_ORANGE);
      labelsTD2.setForeground(MOUSE_LABEL_COLOR_ORANGE);
      labelsTD3.setForeground(Color.WHITE);
      labelsTD4.setForeground(Color.WHITE);
    }
    atlasPanel.add(atlasPanelIn, BorderLayout.CENTER);
    atlasPanel.setMaximumSize(new Dimension(atlasPanel.getPreferredSize().width, Integer.MAX_VALUE));
    atlasPanel.setMinimumSize(atlasPanel.getPreferredSize());
    Utilities.colorBackgroundOfAllComponents(atlasPanelIn, Color.BLACK);
    atlasPanel.setBackground(MangoAppletViewer.BACKGROUND_COLOR);
  }

  /**
   * Opens a new web page.
   * @param urlString
   */
  protected void openURL(String urlString) {
    try {
      // Looks up and calls the static JSObject.getWindow(Applet) by reflection. Any failure of the
      // lookup or the call lands in the catch below.
      JSObject win = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, mango);
      String[] args = {urlString};
      if(win == null) {
        // When this applet has no window object, tries the other applets on the page in turn until
        // one returns a window or the list runs out. If none does, win stays null and the call
        // below throws into the catch.
        Enumeration<Applet> en = mango.getAppletContext().getApplets();
        do {
          if(en.hasMoreElements() == false) break;
          win = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, en.nextElement());
        } while(win == null );
      }
      // Asks the page to run its JavaScript function named openWindow, with the URL as the single
      // argument.
      win.call("openWindow", args);
    }
    catch(Throwable ex) {
      // Errors are only printed; the click that triggered the call has no other effect.
      System.err.println("openURL(): " + ex.getMessage());
    }
  }

  /**
   * Creates the info panel.
   * @return JPanel
   */
  private JPanel createInfoPanel() {
    JLabel infoLabel = new JLabel("<html>Mango Web 2.6 <a href=\"http://lab.example/\">Sample Lab</a>, Example University</html>");
    infoLabel.setFont(new Font("SansSerif", Font.PLAIN, 9));
    infoLabel.setForeground(Color.BLACK);
    // Clicking anywhere on the label opens its link through openURL, because HTML anchors in a
    // JLabel are not clickable by themselves.
    infoLabel.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
        openURL("http://lab.example");
      }
    });
    JLabel infoLabel2 = new JLabel("<html>More information at: " +
      "<a href=\"http://lab.example/viewer\">http://lab.example/viewer</a></html>");
    infoLabel2.setFont(new Font("SansSerif", Font.PLAIN, 9));
    infoLabel2.setForeground(Color.BLACK);
    infoLabel2.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
        openURL("http://lab.example/viewer");
      }
    });

	JPanel infoPanel = new JPanel();
	infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
	infoPanel.add(Box.createVerticalStrut(1));
	infoPanel.add(infoLabel);
	infoPanel.add(infoLabel2);
	// Fixed at 244 by 25 pixels.
	infoPanel.setPreferredSize(new Dimension(WIDTH - 256, HEIGHT_ATLAS));
	infoPanel.setMaximumSize(infoPanel.getPreferredSize());
	infoPanel.setMinimumSize(infoPanel.getPreferredSize());
    infoPanel.setBackground(MangoAppletViewer.BACKGROUND_COLOR);

	return infoPanel;
  }

  /**
   * Creates the coordinates panel.
   * @return JPanel
   */
  protected JPanel createCoordinatePanel() {
	// The labels start at 0 and are later rewritten by formatLabels and
	// updateMouseLabelOutOfBounds.
	mouseX = new JLabel("0");
	mouseX.setForeground(MOUSE_LABEL_COLOR_ORANGE);
	mouseX.setFont(new Font("SansSerif", Font.BOLD, 12));
	mouseX.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
	mouseY = new JLabel("0");
	mouseY.setForeground(MOUSE_LABEL_COLOR_ORANGE);
	mouseY.setFont(new Font("SansSerif", Font.BOLD, 12));
	mouseY.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
	mouseZ = new JLabel("0");
	mouseZ.setForeground(MOUSE_LABEL_COLOR_ORANGE);
	mouseZ.setFont(new Font("SansSerif", Font.BOLD, 12));
	mouseZ.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
	mouseValue = new JLabel("0");
	mouseValue.setForeground(Color.WHITE);
	mouseValue.setFont(new Font("SansSerif", Font.BOLD, 12));
	mouseValue.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

    JLabel xLabelRight = new JLabel("x");
    xLabelRight.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
    xLabelRight.setForeground(Color.WHITE);

    JLabel yLabelRight = new JLabel("y");
    yLabelRight.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
    yLabelRight.setForeground(Color.WHITE);

    JLabel zLabelRight = new JLabel("z");
    zLabelRight.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
    zLabelRight.setForeground(Color.WHITE);

    JLabel vLabelRight = new JLabel("   ");
    vLabelRight.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
    vLabelRight.setForeground(Color.WHITE);

    // Each axis is a two-row grid cell, with the axis letter above and the value below.
    JPanel mousePanelX = new JPanel(new GridLayout(2, 1));
    mousePanelX.add(xLabelRight);
    mousePanelX.add(mouseX);
    mousePanelX.setBackground(Color.BLACK);
    JPanel mousePanelY = new JPanel(new GridLayout(2, 1));
    mousePanelY.add(yLabelRight);
    mousePanelY.add(mouseY);
    mousePanelY.setBackground(Color.BLACK);
    JPanel mousePanelZ = new JPanel(new GridLayout(2, 1));
    mousePanelZ.add(zLabelRight);
    mousePanelZ.add(mouseZ);
    mousePanelZ.setBackground(Color.BLACK);

    JPanel mousePanelV = new JPanel(new BorderLayout());
    mousePanelV.add(mouseValue, BorderLayout.CENTER);
    mousePanelV.setBackground(Color.BLACK);
    mousePanelV.setPreferredSize(new Dimension(WIDTH - 400, HEIGHT));
    mousePanelV.setMinimumSize(mousePanelV.getPreferredSize());
    mousePanelV.setMaximumSize(mousePanelV.getPreferredSize());

    // Three equal columns in 150 pixels, giving 50 pixels per axis.
    JPanel mousePanel = new JPanel(new GridLayout(1, 3));
    mousePanel.add(mousePanelX);
    mousePanel.add(mousePanelY);
    mousePanel.add(mousePanelZ);
    mousePanel.setPreferredSize(new Dimension((150), HEIGHT));
    mousePanel.setMinimumSize(mousePanel.getPreferredSize());
    mousePanel.setMaximumSize(mousePanel.getPreferredSize());
	
	JPanel coordPanel = new JPanel();
	coordPanel.setBackground(Color.BLACK);
	coordPanel.setLayout(new BoxLayout(coordPanel, BoxLayout.X_AXIS));
    coordPanel.add(mousePanel);
    // The voxel value label sits to the right of the three coordinate columns.
    coordPanel.add(mouseValue);
	// Fixed at 247 by 35 pixels.
	coordPanel.setPreferredSize(new Dimension(WIDTH - 253, HEIGHT));
	coordPanel.setMaximumSize(coordPanel.getPreferredSize());
	coordPanel.setMinimumSize(coordPanel.getPreferredSize());

	return coordPanel;
  }

  /**
   * Creates the button panel in the ToolBox.
   * @return JPanel
   */
  private JPanel createButtonPanel() {
	// Each button is square and unfocusable, so clicking it does not take keyboard focus. Its
	// action command goes to actionPerformed.
	coordinatesButton = new JButtonSquare(ICON_COORDINATES[0], null);
    coordinatesButton.setActionCommand("coordinatesButtonToggle");
    coordinatesButton.setFocusable(false);
    coordinatesButton.addActionListener(this);
    coordinatesButton.setEnabled(true);
    coordinatesButton.setBackground(Color.WHITE);
    coordinatesButton.setPreferredSize(BUTTON_SIZE);
    coordinatesButton.setMaximumSize(BUTTON_SIZE);
    coordinatesButton.setMinimumSize(BUTTON_SIZE);

    roiButton = new JButtonSquare(ICON_ROIS[0], null);
    roiButton.setActionCommand("roiButtonToggle");
    roiButton.setFocusable(false);
    roiButton.addActionListener(this);
    roiButton.setEnabled(true);
    roiButton.setBackground(Color.WHITE);
    roiButton.setPreferredSize(BUTTON_SIZE);
    roiButton.setMaximumSize(BUTTON_SIZE);
    roiButton.setMinimumSize(BUTTON_SIZE);

    roiEditButton = new JButtonSquare(ICON_EDIT_ROI[0], null);
    roiEditButton.setActionCommand("roiEditButtonToggle");
    roiEditButton.setFocusable(false);
    roiEditButton.addActionListener(this);
    roiEditButton.setEnabled(true);
    roiEditButton.setBackground(Color.WHITE);
    roiEditButton.setPreferredSize(BUTTON_SIZE);
    roiEditButton.setMaximumSize(BUTTON_SIZE);
    roiEditButton.setMinimumSize(BUTTON_SIZE);

    // Starts without an icon. The grayscale base image icon is set near the end of this method.
    overlayButton = new JButtonSquare((Icon)null, null);
    overlayButton.setActionCommand("overlayButtonToggle");
    overlayButton.setFocusable(false);
    overlayButton.addActionListener(this);
    overlayButton.setEnabled(true);
    overlayButton.setBackground(Color.WHITE);
    overlayButton.setPreferredSize(BUTTON_SIZE);
    overlayButton.setMaximumSize(BUTTON_SIZE);
    overlayButton.setMinimumSize(BUTTON_SIZE);

    voiButton = new JButtonSquare(ICON_ROI_VOI[1], null);
    voiButton.setActionCommand("voiButtonToggle");
    voiButton.setFocusable(false);
    voiButton.addActionListener(this);
    voiButton.setBackground(Color.WHITE);
    voiButton.setEnabled(true);
    voiButton.setPreferredSize(BUTTON_SIZE);
    voiButton.setMaximumSize(BUTTON_SIZE);
    voiButton.setMinimumSize(BUTTON_SIZE);

    transformButton = new JButtonSquare(ICON_TRANSFORM_NONE[0], null);
    transformButton.setActionCommand("transformButtonToggle");
    transformButton.setBackground(Color.WHITE);
    transformButton.setFocusable(false);
    transformButton.addActionListener(this);
    transformButton.setEnabled(true);
    transformButton.setPreferredSize(BUTTON_SIZE);
    transformButton.setMaximumSize(BUTTON_SIZE);
    transformButton.setMinimumSize(BUTTON_SIZE);

    cameraButton = new JButtonSquare(ICON_CAMERA[0], null);
    // The pressed icon shows while the button is held down. setEnabledItems keeps this button
    // disabled.
    cameraButton.setPressedIcon(ICON_CAMERA[1]);
    cameraButton.setActionCommand("cameraButtonPressed");
    cameraButton.setFocusable(false);
    cameraButton.addActionListener(this);
    cameraButton.setBackground(Color.WHITE);
    cameraButton.setEnabled(true);
    cameraButton.setPreferredSize(BUTTON_SIZE);
    cameraButton.setMaximumSize(BUTTON_SIZE);
    cameraButton.setMinimumSize(BUTTON_SIZE);

    buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    // The buttons appear left to right in this order, which differs from the order in which they
    // were created.
    buttonPanel.add(overlayButton);
    buttonPanel.add(transformButton);
    buttonPanel.add(coordinatesButton);
    buttonPanel.add(voiButton);
    buttonPanel.add(roiButton);
    buttonPanel.add(roiEditButton);
    buttonPanel.add(cameraButton);
    buttonPanel.setBackground(Color.WHITE);

    // The popups are built here, before any image is loaded. The overlay and transform popups stay
    // empty until updateOverlayPopupMenu and updateTransformPopupMenu fill them.
    makeROIPopupMenu();
    makeROIEditPopupMenu();
    makeTransformPopupMenu();
    makeOverlayPopupMenu();

	/* Initialize image and related variables. */
    baseImage         = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
    // Creates 21 x 21 icon images: the raw ramp goes in baseImage, and its LUT-filtered copy,
    // which the overlay button and menus display, goes in baseImageFiltered.
    baseImageFiltered = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
    baseImageData     = ((DataBufferInt)(baseImage.getRaster().getDataBuffer())).getData();
    initializeBaseImageLUTImage();
    // viewer is still null during construction, so this first filter uses the private lutManager.
    updateBaseImageIconLUTImage();
    baseImageIcon = new ImageIcon(baseImageFiltered);
    overlayButton.setIcon(baseImageIcon);
    // Eight slots, one per overlay position. overlayImageIcons[i] wraps overlayImagesFiltered[i],
    // so refiltering that image changes the picture the icon draws.
    overlayImages = new BufferedImage[8];
    overlayImagesFiltered = new BufferedImage[8];
    overlayData = new int[8][];
	overlayImageIcons = new ImageIcon[8];
    for(int ctr = 0; ctr < 8; ctr++) {
      overlayImages[ctr]         = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
      overlayImagesFiltered[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
      overlayData[ctr]           = ((DataBufferInt)(overlayImages[ctr].getRaster().getDataBuffer())).getData();
      overlayImageIcons[ctr]     = new ImageIcon(overlayImagesFiltered[ctr]);
	}
    initializeOverlayImageLUTImages();
    return buttonPanel;
  }

  /**
   * Method called that loads the LUT image on the base image button.
   */
  public void updateBaseImageIconLUTImage() {
	// Colors the base icon with the base volume's LUT once a viewer exists, or with the private
	// manager otherwise. The result does not depend on which volume is current.
	if(viewer != null) mango.getViewer().getBaseScreenVol().getLookupTableManager().getOp().filter(baseImage, baseImageFiltered);
	else lutManager.getOp().filter(baseImage, baseImageFiltered);
  }
  
  /**
   * Method called that loads the LUT on the overlay image buttons.
   */
  public void updateOverlayImageIconLUTImages() {
	// Relies on the overlay array having at least eight entries. Empty slots are skipped and keep
	// their previous colors.
	ScreenVolume[] allOverlays = mango.getViewer().getOverlayManager().getAllOverlays();
	for(int ctr = 0; ctr < 8; ctr++) {
	  if(allOverlays[ctr] != null) allOverlays[ctr].getLookupTableManager().getOp().filter(overlayImages[ctr], overlayImagesFiltered[ctr]);
	}
  }

  /**
   * Updates the base and overlay button icons
   */
  public void updateOverlayButtonIcons() {
    // Refilters every icon image, wraps each one in a new ImageIcon, then rebuilds the overlay
    // popup so its entries use the new icons. updateOverlayButton must follow to refresh the
    // button itself, as the callers do.
    updateBaseImageIconLUTImage();
    baseImageIcon = new ImageIcon(baseImageFiltered);
    updateOverlayImageIconLUTImages();
    for(int ctr = 0; ctr < 8; ctr++) {
      overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
    }
    updateOverlayPopupMenu();
  }
  /**
   * Fills in the base button image with a grayscale ramp.
   */
  public void initializeBaseImageLUTImage() {
	// Same ramp as the slider image but over 21 columns. The ratio 255/21 is about 12.14, so
	// column 20 gives (int)(242.86 + 0.5) = 243, and every row is identical, alpha included.
	double ratio = 255.0/ICON_SIZE;
	int value = 0;
	for(int ctr = 0; ctr < ICON_SIZE; ctr++) {
	  for(int ctrIn = 0; ctrIn < ICON_SIZE; ctrIn++) {
		value = (int)(ratio * ctrIn + 0.5);
		baseImageData[ctr * ICON_SIZE + ctrIn] = value | (value << 8) | (value << 16) | (value << 24);
	  }
	}
  }

  /**
   * Fills in the overlay button images with a grayscale ramp.
   */
  public void initializeOverlayImageLUTImages() {
	// Writes the same 21-column ramp into each of the eight overlay images. Each overlay's colors
	// come only from the later filtering.
	double ratio = 255.0/ICON_SIZE;
	int value = 0;
	for(int ctrOvly = 0; ctrOvly < 8; ctrOvly++) {
	  for(int ctr = 0; ctr < ICON_SIZE; ctr++) {
		for(int ctrIn = 0; ctrIn < ICON_SIZE; ctrIn++) {
		  value = (int)(ratio * ctrIn + 0.5);
		  overlayData[ctrOvly][ctr * ICON_SIZE + ctrIn] = value | (value << 8) | (value << 16) | (value << 24);
		}
	  }
	}
  }

  /**
   * Sets the mouse label to default when the mouse is out of bounds.
   */
  public void updateMouseLabelOutOfBounds() {
	// -1 marks that no slice is under the mouse. Until the mouse returns, the increment and
	// decrement methods ignore steps for directions 0 to 2.
	mousePlane = -1;
	mouseX.setText("");
	mouseY.setText("");
	mouseZ.setText("");
	mouseValue.setText("");
	// The atlas labels get a space rather than empty text, so they keep their height.
	labelsTD1.setText(" ");
	labelsTD2.setText(" ");
	labelsTD3.setText(" ");
	labelsTD4.setText(" ");
  }

  /**
   * Updates the coordinates and intensity values based on where the the mouse is currently active.
   * @param aScreenSlice ScreenSlice
   * @param current Point
   * @param withinBounds boolean
   */
  public void setMouseLabelInfo(ScreenSlice aScreenSlice, Point current, boolean withinBounds) {
	// Direction 0 takes x and y from the point and z from the axial slice number. Direction 1
	// takes x and z from the point and y from the coronal slice, and any other direction takes y
	// and z from the point and x from the sagittal slice. For example, point (40, 60) on direction
	// 1 with coronal slice 75 gives voxel (40, 75, 60).
	mousePlane = aScreenSlice.getSliceDirection();
	if(withinBounds) {
      if (mousePlane == 0) {
		xLoc = current.x;
		yLoc = current.y;
		zLoc = mango.getViewer().getAxialSliceNumber();
	  } else if (mousePlane == 1) {
		xLoc = current.x;
		yLoc = mango.getViewer().getCoronalSliceNumber();
		zLoc = current.y;
	  } else {
		xLoc = mango.getViewer().getSagittalSliceNumber();
		yLoc = current.x;
		zLoc = current.y;
	  }
      updateLabels();
	} else {
	  updateMouseLabelOutOfBounds();
	}
  }

  /**
   * Updates the coordinate, value and atlas labels for the current location.
   */
  public void updateLabels() {
    try {
      // Nothing is shown until updateCurrentState has set viewer.
      if(viewer != null) {
        boolean isWorldMode = isWorldMode();
        // isMMMode is fixed at false, so the first branch below runs only in world mode.
        boolean isMMMode = false;
        boolean isMMOverlayMode = viewer.getCurrentScreenVol().isMMmode();
        boolean isIndexTransformMode = viewer.getCurrentScreenVol().isIndexTransformMode();
        boolean isWorldTransformMode = viewer.getCurrentScreenVol().isWorldTransformMode();
        if(isWorldMode || isMMMode) {
          // Passes the voxel indices in and receives the converted coordinate back in the same
          // object. xDbl, yDbl and zDbl then hold the position that is shown on the labels and
          // used for the atlas lookup.
          currentCoor.setValues(xLoc, yLoc, zLoc);
          viewer.getCurrentCoordinate(currentCoor, currentCoor);
          double xPos = currentCoor.xDbl;
          double yPos = currentCoor.yDbl;
          double zPos = currentCoor.zDbl;
          // The voxel value is sampled at an offset from the origin scaled by voxel size, with y
          // and z measured in the opposite sense to x. For example, origin (90, 126, 72), voxel
          // (100, 100, 50) and voxel sizes of 2 give (20, 52, 44).
          if(isWorldMode) {
            formatLabels(xPos, yPos, zPos, viewer.getCurrentScreenVol().getVolume().
              getVoxelValueAtCoordinate((xLoc - origin.xInt) * xSize,
                                        (origin.yInt - yLoc) * ySize,
                                        (origin.zInt - zLoc) * zSize, isWorldTransformMode));
          }
          else if(isMMOverlayMode)
            formatLabels(xPos, yPos, zPos, viewer.getCurrentScreenVol().getVolume().
              getVoxelValueAtMM(xLoc * xSize, yLoc * ySize, zLoc * zSize,
              viewer.getCurrentScreenVol().getMMmodeTransformIndex() != -1, viewer.getCurrentScreenVol().getMMmodeTransformIndex()));
          else
            formatLabels(xPos, yPos, zPos, viewer.getCurrentScreenVol().getVolume().
              getVoxelValueAtIndex(xLoc, yLoc, zLoc, isIndexTransformMode));
          // Atlas labels are looked up only in world mode, using the converted position. Slots
          // beyond the length of the returned array keep their previous text.
          if(currentAtlas != null) {
          	//Get labels
          	String[] labels = currentAtlas.getLabel(xPos, yPos, zPos);
                if(labels != null) {
                  if(labels.length > 0) {
                    labelsTD1.setText(validateLabel(labels[0], 0, currentAtlas.getMaxReturnedLabels()));
                  }
                  if(labels.length > 1) {
                    labelsTD2.setText(validateLabel(labels[1], 1, currentAtlas.getMaxReturnedLabels()));
                  }
                  if(labels.length > 2) {
                    labelsTD3.setText(validateLabel(labels[2], 2, currentAtlas.getMaxReturnedLabels()));
                  }
                  if(labels.length > 3) {
                    labelsTD4.setText(validateLabel(labels[3], 3, currentAtlas.getMaxReturnedLabels()));
                  }
                }
          }
        } else {
          // Outside world mode the raw voxel indices are shown. The value is read either at the
          // indices scaled by voxel size, with a transform when the volume's transform index is
          // not -1, or directly at the indices.
          if(isMMOverlayMode)
            formatLabels(xLoc, yLoc, zLoc, viewer.getCurrentScreenVol().getVolume().
              getVoxelValueAtMM(xLoc * xSize, yLoc * ySize, zLoc * zSize,
              viewer.getCurrentScreenVol().getMMmodeTransformIndex() != -1, viewer.getCurrentScreenVol().getMMmodeTransformIndex()));
          else
            formatLabels(xLoc, yLoc, zLoc, viewer.getCurrentScreenVol().getVolume().
              getVoxelValueAtIndex(xLoc, yLoc, zLoc, isIndexTransformMode));
        }
      }
    } catch(Exception ex) {
      // Any exception from the conversions or lookups shows -1 in all four labels instead of
      // reaching the caller.
      formatLabels(-1.0, -1.0, -1.0, -1.0);
    }
  }
 
  /**
   * Cuts off the atlas label after 23 or 45 characters, depending on the number of labels.
   * @param label String
   * @param labelIndex Int
   * @param maxLabels Int
   * @return String
   */
  private String validateLabel(String label, int labelIndex, int maxLabels) {
    // Assumes label is not null. Up to two atlas labels allow 45 characters each. Exactly three
    // allow 23 characters for indices 0 to 2 and 45 for index 3, and four or more allow 23. For
    // example, a 30-character name with maxLabels 4 is cut to its first 23 characters.
    int length = label.length();
    // An empty label becomes a single space, so its slot keeps its height.
    if(length == 0) {
      label = " ";
    } else if(maxLabels <= 2) {
      if(length > 45) {
        label = label.substring(0, 45);
      }
    } else if(maxLabels == 3) {
      if(labelIndex <= 2) {
        if(length > 23) {
          label = label.substring(0, 23);
        }
      } else {
        if(length > 45) {
          label = label.substring(0, 45);
        }
      }
    } else {
      if(length > 23) {
        label = label.substring(0, 23);
      }
    }
    return label;
  }

  /**
   * Creates the default slider and the card panel that holds it.
   */
  public void makeDefaultSlider() {
	/* Initialize the slider. */
	slider = new MThumbSlider(3, new int[] {0, 0, 0},
							  new int[] {255, 255, 255},
							  new int[] {0, 127, 255}, this);
	// The slider was created with three thumbs, each ranging from 0 to 255 and starting at 0, 127
	// and 255, with this toolbox as its user.
	slider.setFocusable(false);
	// The UI paints lutImageFiltered as the track, so refiltering that image recolors the slider
	// without replacing the UI.
	slider.setUI(new BasicMThumbSliderUI(lutImageFiltered));
    slider.setBackground(MangoAppletViewer.BACKGROUND_COLOR);
    // Icons, the overlay button, volume listeners and surface textures are refreshed only when the
    // mouse is released over the slider, not on each move.
    slider.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent me) {
        if(viewer != null) {
          updateOverlayButtonIcons();
          updateOverlayButton();
          // When the base volume is current, its listeners are told; otherwise the current
          // overlay's listeners are.
          if(mango.getViewer().getCurrentScreenVol().isBaseImage())
            mango.getViewer().getBaseScreenVol().notifyListenersOfChange(false);
          else
            mango.getViewer().getCurrentScreenVol().notifyListenersOfChange(false);
          updateSurfaceTextures();
        }
      }
    });
    // Both fields send the same Update Window command on their action event. updateTextFieldValues
    // then applies both fields at once.
    textFieldMin = new ListeningTextField("", 4);
    textFieldMin.setFont(MENU_FONT);
    textFieldMin.addActionListener(this);
    textFieldMin.setActionCommand("Update Window");
    textFieldMax = new ListeningTextField("", 4);
    textFieldMax.setFont(MENU_FONT);
    textFieldMax.addActionListener(this);
    textFieldMax.setActionCommand("Update Window");
    JPanel textFieldMinPanel = new JPanel(new BorderLayout());
    textFieldMinPanel.add(textFieldMin, BorderLayout.NORTH);
    textFieldMinPanel.setBackground(MangoAppletViewer.BACKGROUND_COLOR);
    textFieldMinPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
    JPanel textFieldMaxPanel = new JPanel(new BorderLayout());
    textFieldMaxPanel.add(textFieldMax, BorderLayout.NORTH);
    textFieldMaxPanel.setBackground(MangoAppletViewer.BACKGROUND_COLOR);
    textFieldMaxPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
	
	/* Create the card layout panel. */
	JPanel firstCard = new JPanel(new BorderLayout());
	firstCard.add(textFieldMinPanel, BorderLayout.WEST);
	firstCard.add(slider, BorderLayout.CENTER);
	firstCard.add(textFieldMaxPanel, BorderLayout.EAST);
	JPanel secondCard = new JPanel();
	secondCard.setBackground(MangoAppletViewer.BACKGROUND_COLOR);
	progressBarPanel = new JPanel();
	progressBarPanel.setBackground(MangoAppletViewer.BACKGROUND_COLOR);
	progressBarPanel.setLayout(new BoxLayout(progressBarPanel, BoxLayout.Y_AXIS));
	sliderPanel = new JPanel();
	cardLayout = new CardLayout();
	sliderPanel.setLayout(cardLayout);
	sliderPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
	sliderPanel.setBackground(MangoAppletViewer.BACKGROUND_COLOR);
	sliderPanel.setPreferredSize(START_SIZE_TOOLBAR_SLIDER);
	// Components are registered with the CardLayout under the same names that are passed to add,
	// so cardLayout.show can find them.
	cardLayout.addLayoutComponent(firstCard, "first");
	cardLayout.addLayoutComponent(secondCard, "second");
	cardLayout.addLayoutComponent(progressBarPanel, "third");
	sliderPanel.add(firstCard, "first");
	sliderPanel.add(secondCard, "second");
	sliderPanel.add(progressBarPanel, "third");
	// Replaces the starting size with a fixed 248 by 35 pixels.
	sliderPanel.setPreferredSize(new Dimension((WIDTH - 252), HEIGHT));
	sliderPanel.setMinimumSize(sliderPanel.getPreferredSize());
	sliderPanel.setMaximumSize(sliderPanel.getPreferredSize());
  }
  /**
   * True when the lower and upper thumbs sit at the ends of the 0 to 255 scale, whatever the
   * middle thumb's position.
   */
  public boolean defaultSliderValuesUsed() {
    return (slider.getValueAt(0) == 0) && (slider.getValueAt(2) == 255);
  }
  public void updateTextFields() {
	// Maps slider positions back to data values as position / (255 / (screenMax - screenMin)) +
	// screenMin. For example, with a screen range of 10 to 110, positions 0 and 255 show 10 and
	// 110, and position 127 would show about 59.8.
	int sliderMin = slider.getValueAt(0), sliderMax = slider.getValueAt(2);
    double screenMin = mango.getViewer().getCurrentScreenVol().getScreenMin(),
	  screenMax = mango.getViewer().getCurrentScreenVol().getScreenMax();
	textFieldMin.setText(numberFormatter.format(sliderMin/(255.0/
      (screenMax - screenMin)) + screenMin));
	// The caret is put at 0 so the start of a long number stays visible in the four-column field.
	textFieldMin.setCaretPosition(0);
	textFieldMax.setText(numberFormatter.format(sliderMax/(255.0/
      (screenMax - screenMin)) + screenMin));
	textFieldMax.setCaretPosition(0);
  }

  /**
   * Updates the LUT information.
   */
  public void updateLUTInfo() {
	updateLUTInfo(true);
  }

  public void updateLUTInfo(boolean repaint) {
	// Pushes the thumbs into the current volume's LUT, upper value first and lower second. It then
	// repaints the viewer, refilters the track image and rewrites the text fields to match.
	mango.getViewer().getCurrentScreenVol().getLookupTableManager().updateLUT(slider.getValueAt(2), slider.getValueAt(0));
    mango.getViewer().repaint();
	updateLUTImage();
	updateTextFields();
    // Callers that repaint the slider themselves pass false.
    if(repaint) slider.repaint();
  }

  /**
   * Applies the values typed in the text fields to the current volume.
   */
  public void updateTextFieldValues() {
	ScreenVolume aScreenVol = mango.getViewer().getCurrentScreenVol();
    try {
      // Both fields must parse. If either fails, the catch below restores both texts from the
      // slider and leaves the volume unchanged.
      double valMin = Double.parseDouble(textFieldMin.getText());
      double valMax = Double.parseDouble(textFieldMax.getText());
      double screenMin = 0.0, screenMax = 0.0;
      // The typed values become the current volume's new screen range before the slider positions
      // are worked out.
      aScreenVol.setScreenMin(valMin);
      aScreenVol.setScreenMax(valMax);
      aScreenVol.updateScreenRatio();
      mango.getViewer().updateScreenSlices();
      aScreenVol.getVolume().setHeaderAsDirty();
      screenMin = aScreenVol.getScreenMin();
      screenMax = aScreenVol.getScreenMax();
      // A minimum above the maximum marks the volume as inverted.
      aScreenVol.setNegativeState(screenMin > screenMax);
      // Positions are computed against the range read back from the volume, so if the volume kept
      // the typed values, the lower thumb lands at 0 and the upper at 255. For example, values 100
      // and 300 with that range give round(0 * 255 / 200) = 0 and round(200 * 255 / 200) = 255.
      int screenValMin = (int)Math.round((valMin - screenMin)*(255.0/(screenMax - screenMin)));
      int screenValMax = (int)Math.round((valMax - screenMin)*(255.0/(screenMax - screenMin)));
      // If the lower position comes out above the upper one, all three thumbs go to the lower
      // position. Otherwise the middle thumb goes halfway between the other two, using integer
      // division.
      if(screenValMin > screenValMax) {
        slider.setValueAt(screenValMin, 0);
        slider.setValueAt(screenValMin, 1);
        slider.setValueAt(screenValMin, 2);
      } else {
        slider.setValueAt(screenValMin, 0);
        slider.setValueAt(screenValMax, 2);
        slider.setValueAt((slider.getValueAt(2) - slider.getValueAt(0))/2 + slider.getValueAt(0), 1);
      }
        updateLUTInfo();
        slider.updateThumbLocations();
        slider.repaint();
    } catch(NumberFormatException ex) {
      int sliderMin = slider.getValueAt(0), sliderMax = slider.getValueAt(2);
      double screenMin = aScreenVol.getScreenMin(),
        screenMax = aScreenVol.getScreenMax();
      textFieldMin.setText(numberFormatter.format(sliderMin/(255.0/
      (screenMax - screenMin)) + screenMin));
      textFieldMin.setCaretPosition(0);
      textFieldMax.setText(numberFormatter.format(sliderMax/(255.0/
        (screenMax - screenMin)) + screenMin));
      textFieldMax.setCaretPosition(0);
    }
    // These refreshes run whether or not the values parsed.
    mango.getViewer().clearOverlayData();
	mango.getViewer().updateViewer();
	updateOverlayButtonIcons();
	updateOverlayButton();
    updateSurfaceTextures();
  }
  
  /**
   * Updates the ROI button for the current color and sets the viewer's current ROI.
   * @param val int
   */
  public void updateROIColor(int val) {
    // val must be a valid index into ICON_ROIS, 0 to 7, and viewer must already be set.
    roiColor = val;
    roiButton.setIcon(ICON_ROIS[roiColor]);
    viewer.setCurrentROI(roiColor);
  }

  /**
   * Updates the Coordinate button icon.
   * And sets the viewer coordinate type. 
   * @param index int
   */
  public void updateCoordinate(int index) {
	// Index 0 shows the index icon, and any value with bit 2 or bit 4 set shows the world icon.
	// Other nonzero values leave the icon unchanged.
	if(index == 0) {
	  coordinatesButton.setIcon(ICON_COORDINATES[0]);
	}
	else if((index & 2) != 0) {
	  coordinatesButton.setIcon(ICON_COORDINATES[1]);
	}
	else if((index & 4) != 0) {
	  coordinatesButton.setIcon(ICON_COORDINATES[1]);
	}
	// With an atlas loaded, any nonzero type also gets bit 8. For example, toggling to world mode
	// with an atlas stores 4 | 8 = 12, and isWorldMode still sees bit 4.
	coordinateType = index;

    /* Set the coordinate type and update the viewer. */
    if(currentAtlas != null && coordinateType != 0)
      coordinateType |= 8;
    // The viewer, applet, surface, and transform button and menu are refreshed afterwards, since
    // the transforms listed depend on world or index mode.
    viewer.updateViewer();
	mango.coordinateTypeSelectionChanged(true);
    updateSurfaceTextures();
    updateTransformButton();
    updateTransformPopupMenu();
  }

  /**
   * Performs actions based on which button is pressed.
   * @param ae ActionEvent
   */
  public void actionPerformed(ActionEvent ae) {
	// Every button and menu item built here sends its action command to the string dispatcher
	// below.
	String command = ae.getActionCommand();
	actionPerformed(command);
  }

  /**
   * Handles text commands whose argument follows the last colon. For example, Go To Coordinate:
   * 10, 20, 30 is split on commas into 10, 20 and 30, and the viewer moves there; any other count
   * of parts is ignored.
   */
  public void clickMenuItem(String str) {
    if(str.indexOf("Go To Coordinate") != -1) {
      java.util.StringTokenizer tok = new java.util.StringTokenizer(str.substring(str.lastIndexOf(":") + 
        1).trim(), ",");
      int numTokens = tok.countTokens();
      if(numTokens == 3) {
        try {
          double[] coordVals = new double[3];
          int coordIndex = 0;
          while(tok.hasMoreTokens()) {
            coordVals[coordIndex++] = Double.parseDouble(tok.nextToken().trim());
          }
          // The three numbers go to the viewer unchanged. A bad number is printed and the move is
          // skipped.
          viewer.setCurrentCoordinate(new Coordinate(coordVals[0], coordVals[1], coordVals[2]));
          mango.getViewer().updateViewer();
        } catch(Exception ex) {
          System.err.println("Go To Coordinate: " + ex.getMessage());
        }
      }
    } else if(str.equals("Toggle World Mode")) {
      // The world and VOI toggles run the same commands as their buttons.
      actionPerformed("coordinatesButtonToggle");
    } else if(str.equals("Toggle VOI Mode")) {
      actionPerformed("voiButtonToggle");
    } else if(str.indexOf("Set ROI Color:") != -1) {
      // Parse errors in this branch and the following numeric branches are not caught here and
      // reach the caller.
      int colorIndex = Integer.parseInt(str.substring(str.lastIndexOf(":") + 1).trim());
      actionPerformed("roiButtonChosen" + colorIndex);
    } else if(str.indexOf("Set ROI Edit Mode:") != -1) {
    	int mode = Integer.parseInt(str.substring(str.lastIndexOf(":") + 1).trim());
    	// Only stores the code. Unlike setROIEditMode, it does not update the check items or
    	// icons, and it does not clear polylines.
    	roiEditMode = mode;
    } else if(str.indexOf("Update Atlas State:") != -1) {
      // Atlas state updates are ignored here.
    } else if(str.indexOf("Set Transform:") != -1) {
      int index = Integer.parseInt(str.substring(str.lastIndexOf(":") + 1).trim());
      // Choosing a transform or an image by number follows the same paths as the popup items.
      doTransformButtonChosen(index);
    } else if(str.indexOf("Set Current Image:") != -1) {
      int index = Integer.parseInt(str.substring(str.lastIndexOf(":") + 1).trim());
      doOverlayButtonChosen(index);
    } else if(str.indexOf("Set Image Min:") != -1) {
      double value = Double.parseDouble(str.substring(str.lastIndexOf(":") + 1).trim());
      // Setting only the min text still runs the full update, which also re-reads the max field.
      textFieldMin.setText("" + value);
      updateTextFieldValues();
    } else if(str.indexOf("Set Image Max:") != -1) {
      double value = Double.parseDouble(str.substring(str.lastIndexOf(":") + 1).trim());
      textFieldMax.setText("" + value);
      updateTextFieldValues();
    } else if(str.indexOf("Set Image Alpha:") != -1) {
      double value = Double.parseDouble(str.substring(str.lastIndexOf(":") + 1).trim());
      // Alpha is clamped to the range 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
      value = Math.max(0.0, Math.min(1.0, value));
      mango.getViewer().getCurrentScreenVol().setAlpha(value);
      mango.getViewer().updateViewer();
    }
  }
  
  /**
   * Performs actions based on which button is pressed.
   * @param command String
   */
  public void actionPerformed(String command) {
	// Dispatches on the command text. Several branches use indexOf, so their order matters: Remove
	// Transform is tested before Remove, the overlay Remove skips commands containing Region, and
	// the transform Edit skips commands containing Mode.
	if(command.equals("Update Window")) {
      updateTextFieldValues();
      // Focus goes back to the viewer after a range field fires.
      mango.getViewer().requestFocus();
	}
	else if(command.equals("coordinatesButtonToggle") ) {
	  // Toggles between index type 0 and world type 4. Nothing happens before a viewer is set.
	  if(viewer != null) {
		if(isWorldMode()) {
		  updateCoordinate(0);
		}
		else {
		  updateCoordinate(4);
		}
	  }
	}
    else if(command.indexOf("roiButtonChosen") != -1) {
	  // The color number follows the 15-character prefix roiButtonChosen, so roiButtonChosen3
	  // selects color 3.
	  updateROIColor(Integer.parseInt(command.substring(15)));
	}
	else if(command.equals("roiButtonToggle")) {
      // A click within 250 ms of this popup being canceled is taken as the same click that closed
      // it, so the popup is not reopened.
      long timeSinceCancel = (new Date()).getTime() - popupROITimeCanceled;
      if(timeSinceCancel > 250L) {
    	popupROI.show(roiButton, 2, HEIGHT);
      }
	} else if(command.indexOf("overlayButtonChosen") != -1) {
      doOverlayButtonChosen(command);
      updateSurfaceTextures();
	} else if(command.equals("overlayButtonToggle")) {
      long timeSinceCancel = (new Date()).getTime() - popupOverlayTimeCanceled;
      if(timeSinceCancel > 250L) {
  	    popupOverlay.show(overlayButton, 2, HEIGHT);
      }
	}
    else if(command.equals("roiEditButtonToggle")) {
      long timeSinceCancel = (new Date()).getTime() - popupROIEditTimeCanceled;
      if(timeSinceCancel > 250L)
        popupROIEdit.show(roiEditButton, 2, HEIGHT);
    }
    else if(command.indexOf("Get Info ") != -1) {
      // Get Info numbers are 1-based overlay positions, with 0 for the base image. Get Info 0
      // gives index -1 and the viewer's screen volume, and Get Info 2 gives overlay index 1.
      int index = Integer.parseInt(command.substring(9)) - 1;
      ScreenVolume aScreenVol = null;
      if(index == -1) aScreenVol = viewer.getScreenVolume();
      else aScreenVol = viewer.getOverlayManager().getOverlay(index);
      new ImageInfoDialog(viewer, aScreenVol);
    }
    else if(command.indexOf("Move Up ") != -1) {
      // Move Up n and Move Down n carry 1-based overlay positions after prefixes of 8 and 10
      // characters. The moved overlay is made visible, then menus, icons, slider, overlay data,
      // slices and surface order are refreshed.
      int index = Integer.parseInt(command.substring(8));
      ScreenVolume anOverlay = viewer.getOverlayManager().getOverlay(index - 1);
      viewer.getOverlayManager().moveOverlayUp(anOverlay);
      anOverlay.setHiddenState(false);
      updateOverlayPopupMenu();
      updateOverlayButtonIcons();
      updateOverlayButton();
      updateSlider();
      viewer.clearOverlayData();
      viewer.updateScreenSlices();
      viewer.reorderSurfaceOverlays();
      updateSurfaceTextures();
      
    } else if(command.indexOf("Move Down ") != -1) {
      int index = Integer.parseInt(command.substring(10));
      ScreenVolume anOverlay = viewer.getOverlayManager().getOverlay(index - 1);
      viewer.getOverlayManager().moveOverlayDown(anOverlay);
      anOverlay.setHiddenState(false);
      updateOverlayPopupMenu();
      updateOverlayButtonIcons();
      updateOverlayButton();
      updateSlider();
      viewer.clearOverlayData();
      viewer.updateScreenSlices();
      viewer.reorderSurfaceOverlays();
      updateSurfaceTextures();
      
    } else if(command.indexOf("Hide ") != -1) {
      // Hide n toggles overlay n, so the same command both hides and shows it.
      int index = Integer.parseInt(command.substring(5));
      viewer.getOverlayManager().getOverlay(index - 1).toggleHiddenState();
      updateOverlayPopupMenu();
      updateOverlayButton();
      updateSlider();
      viewer.clearOverlayData();
      viewer.updateScreenSlices();
      viewer.getCurrentScreenVol().notifyListenersOfChange(false);
      updateSurfaceTextures();
    } else if(command.indexOf("Remove Transform ") != -1) {
      // Remove Transform n carries a 1-based transform number after the 17-character prefix.
      int transformNum = Integer.parseInt(command.substring(17));
      viewer.removeTransform(transformNum - 1);
      viewer.updateTransformManualPanel();
      viewer.updateTransformMode();
    } else if(command.indexOf("Region") == -1 && command.indexOf("Remove ") != -1) {
      // Remove n removes overlay n. The Region check above keeps Remove Region from landing here.
      int index = Integer.parseInt(command.substring(7));
      viewer.removeOverlay(index - 1);
      updateOverlayPopupMenu();
      updateOverlayButtonIcons();
      updateOverlayButton();
      updateSlider();
      viewer.clearOverlayData();
      viewer.updateScreenSlices();
      updateSurfaceTextures();

    } else if(command.indexOf("Mode") == -1 && command.indexOf("Edit ") != -1) {
      // Edit n selects transform n and opens the transform tools dialog, or brings the existing
      // panel forward. The Mode check keeps Edit Mode out of this branch.
      int index = Integer.parseInt(command.substring(5));
      if(viewer.getManualTransformPanel() == null)
        new TransformToolsDialog(mango, viewer);
      else viewer.getManualTransformPanel().toFront();

      viewer.getScreenVolume().setCurrentIndexTransform(index);
      transformButton.setIcon(ICON_TRANSFORM[viewer.getScreenVolume().getCurrentTransform(false)]);

      viewer.updateTransformManualPanel();
      viewer.updateTransformMode();
    } else if(command.startsWith("LUT")) {
      // Parses LUT index [name], where the index lies between the first and second spaces and the
      // name between the brackets. For example, LUT 2 [Gray] selects volume 2 and then applies
      // Gray to it.
      String action = command;
      int startParse = action.indexOf(" ") + 1;
      int endParse = action.indexOf(" ", startParse);
      int index = Integer.parseInt(action.substring(startParse, endParse));
      // The volume is made current first, because setLUT works on the current volume.
      doOverlayButtonChosen(index);

      startParse = action.indexOf("[") + 1;
      endParse = action.indexOf("]");
      String lutName = action.substring(startParse, endParse);

      setLUT(lutName);
      viewer.getCurrentScreenVol().notifyListenersOfChange(false);
      updateSurfaceTextures();
    }
    else if(command.equals("Navigate Mode")) {
      // Navigate tells the viewer the group code of the mode being left before the state becomes
      // 0.
      mango.getViewer().setROIEditToggle(getROIEditCode());
      updateROIEditState(EDIT_MODE_NAV);
    }
    else if(command.equals("Edit Mode")) {
      // Each tool choice selects one item of its group, clears the rest and re-derives the edit
      // mode for that group.
      editItem.setSelected(true);
      eraseItem.setSelected(false);
      paintItem.setSelected(false);
      updateROIEditState(EDIT_MODE_PAINT);
    }
    else if(command.equals("Paint Mode")) {
      editItem.setSelected(false);
      eraseItem.setSelected(false);
      paintItem.setSelected(true);
      updateROIEditState(EDIT_MODE_PAINT);
    }
    else if(command.equals("Erase Mode")) {
      editItem.setSelected(false);
      eraseItem.setSelected(true);
      paintItem.setSelected(false);
      updateROIEditState(EDIT_MODE_PAINT);
    }
    else if(command.equals("Rectangle Tool")) {
      rectangleItem.setSelected(true);
      ellipseItem.setSelected(false);
      updateROIEditState(EDIT_MODE_PAINT);
    }
    else if(command.equals("Ellipse Tool")) {
      rectangleItem.setSelected(false);
      ellipseItem.setSelected(true);
      updateROIEditState(EDIT_MODE_PAINT);
    }
    else if(command.equals("Draw Region as Rectangle")) {
      rectangleDrawItem.setSelected(true);
      ellipseDrawItem.setSelected(false);
      drawItem.setSelected(false);
      lineItem.setSelected(false);
      pointItem.setSelected(false);
      updateROIEditState(EDIT_MODE_TRACE);
    }
    else if(command.equals("Draw Region as Ellipse")) {
      rectangleDrawItem.setSelected(false);
      ellipseDrawItem.setSelected(true);
      drawItem.setSelected(false);
      lineItem.setSelected(false);
      pointItem.setSelected(false);
      updateROIEditState(EDIT_MODE_TRACE);
    }
    else if(command.equals("Trace Region")) {
      rectangleDrawItem.setSelected(false);
      ellipseDrawItem.setSelected(false);
      drawItem.setSelected(true);
      lineItem.setSelected(false);
      pointItem.setSelected(false);
      updateROIEditState(EDIT_MODE_TRACE);
    }
    else if(command.equals("Trace Line")) {
      rectangleDrawItem.setSelected(false);
      ellipseDrawItem.setSelected(false);
      drawItem.setSelected(false);
      lineItem.setSelected(true);
      pointItem.setSelected(false);
      updateROIEditState(EDIT_MODE_TRACE);
    }
    else if(command.equals("Add Points")) {
      rectangleDrawItem.setSelected(false);
      ellipseDrawItem.setSelected(false);
      drawItem.setSelected(false);
      lineItem.setSelected(false);
      pointItem.setSelected(true);
      updateROIEditState(EDIT_MODE_TRACE);
    }
    else if(command.equals("Add Region in Value Range")) {
      addItem.setSelected(true);
      preserveItem.setSelected(false);
      removeItem.setSelected(false);
      dilateItem.setSelected(false);
      copyItem.setSelected(false);
      updateROIEditState(EDIT_MODE_MAGIC);
    }
    else if(command.equals("Preserve Region")) {
      addItem.setSelected(false);
      preserveItem.setSelected(true);
      removeItem.setSelected(false);
      dilateItem.setSelected(false);
      copyItem.setSelected(false);
      updateROIEditState(EDIT_MODE_MAGIC);
    }
    else if(command.equals("Remove Region")) {
      addItem.setSelected(false);
      preserveItem.setSelected(false);
      removeItem.setSelected(true);
      dilateItem.setSelected(false);
      copyItem.setSelected(false);
      updateROIEditState(EDIT_MODE_MAGIC);
    }
    else if(command.equals("Dilate/Erode Region")) {
      addItem.setSelected(false);
      preserveItem.setSelected(false);
      removeItem.setSelected(false);
      dilateItem.setSelected(true);
      copyItem.setSelected(false);
      updateROIEditState(EDIT_MODE_MAGIC);
    }
    else if(command.equals("Copy Region")) {
      addItem.setSelected(false);
      preserveItem.setSelected(false);
      removeItem.setSelected(false);
      dilateItem.setSelected(false);
      copyItem.setSelected(true);
      updateROIEditState(EDIT_MODE_MAGIC);
    }
    else if(command.equals("Set Tool Slice Range...")) {
      int mainSliceDirection = viewer.getMainSliceDirection();
      // Opens the slice range dialog for the current main slice direction. Choice 0 applies the
      // dialog's above and below values to the applet.
      SliceRangePanel dialog = new SliceRangePanel(mango.getToolSliceRangeBelow(),
        mango.getToolSliceRangeAbove(), mainSliceDirection);
      JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog, "Set Tool Slice Range",
        3);
      int selection = jopf.show(true);
      if(selection == 0)
        mango.setToolSliceRange(dialog.getAbove(), dialog.getBelow());
    }
    else if(command.startsWith("Set Relative Value Range...")) {
      // Prompts for the relative range. The absolute value of the entry is used, and an entry that
      // does not parse keeps the previous range.
      InputDialogPanel dialog = new InputDialogPanel("Within", "" + mango.getMagicWandRange());
      JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog, "Set Range",
        3);
      int selection = jopf.show(true);
      if(selection == 0) {
        double size = mango.getMagicWandRange();
        try {
          size = Math.abs(Double.parseDouble(dialog.getResult()));
        }
        catch(Exception ex) { }
        mango.setMagicWandRange(size);
        // Accepting also switches to the add-in-range magic wand tool and shows the range in the
        // item's text.
        addItem.setSelected(true);
        preserveItem.setSelected(false);
        removeItem.setSelected(false);
        dilateItem.setSelected(false);
        copyItem.setSelected(false);
        updateROIEditState(EDIT_MODE_MAGIC);
        magicWandRange.setText("Set Relative Value Range... (" + numberFormatter.format(size) + ")");
      }
    }
    else if(command.startsWith("Set Explicit Value Range...")) {
      SmartToolsPanel dialog = new SmartToolsPanel(mango);
      JOptionPaneFocusable jopf =  new JOptionPaneFocusable(mango, dialog, "Set Range",
        -1);
      int selection = jopf.show(true);
      if(selection == 0) {
        double minResult = dialog.getMin();
        double maxResult = dialog.getMax();
        boolean isUsingSmartTools = !dialog.isUsingAllValues();
        boolean isUsingSmartToolsToggle = dialog.isUsingToggle();
        mango.setSmartToolsRangeMin(minResult);
        mango.setSmartToolsRangeMax(maxResult);
        mango.setUseSmartROITools(isUsingSmartTools);
        mango.setUsingSmartToolsToggle(isUsingSmartToolsToggle);
        // When the dialog uses all values, the three explicit items lose their range text and the
        // relative item is re-enabled. Otherwise all three items show min to max and the relative
        // item is disabled.
        if(!isUsingSmartTools) {
          setRangeItem.setText("Set Explicit Value Range...");
          setRangeItem2.setText("Set Explicit Value Range...");
          setRangeItem3.setText("Set Explicit Value Range...");
          magicWandRange.setText("Set Relative Value Range... (" +
            numberFormatter.format(mango.getMagicWandRange()) + ")");
          magicWandRange.setEnabled(true);
        } else {
          setRangeItem.setText("Set Explicit Value Range... (" +
            numberFormatter.format(minResult) + " to " + numberFormatter.format(maxResult) + ")");
          setRangeItem2.setText("Set Explicit Value Range... (" +
            numberFormatter.format(minResult) + " to " + numberFormatter.format(maxResult) + ")");
          setRangeItem3.setText("Set Explicit Value Range... (" +
            numberFormatter.format(minResult) + " to " + numberFormatter.format(maxResult) + ")");
          magicWandRange.setText("Set Relative Value Range...");
          magicWandRange.setEnabled(false);
        }
      }
    }
    else if(command.equals("Increase Tool Size")) {
      viewer.incrementROIToolSize();
    }
    else if(command.equals("Decrease Tool Size")) {
      viewer.decrementROIToolSize();
    }
	else if(command.equals("voiButtonToggle")) {
      // Flips VOI mode, showing icon 1 when it is on and icon 0 when it is off.
      isVOIMode = !isVOIMode;
      voiButton.setIcon(ICON_ROI_VOI[isVOIMode ? 1 : 0]);
      viewer.updateVOIMode();
	}
    else if(command.indexOf("transformButtonChosen") != -1) {
      doTransformButtonChosen(command);
	} else if(command.equals("transformButtonToggle") && viewer != null) {
      // Determine whether there are transforms
      int count = viewer.getScreenVolume().getNumTransforms(isWorldMode());
      // The transform popup opens only if the current volume has at least one transform in the
      // current coordinate mode and the 250 ms cancel guard has passed.
      long timeSinceCancel = (new Date()).getTime() - popupTransformTimeCanceled;
      if(count > 0 && timeSinceCancel > 250L)
        popupTransform.show(transformButton, 2, HEIGHT);
    }
  }
  
  /**
   * Updates the colortable and the LUT expression.
   * @param lutName String
   */
  protected void setLUT(String lutName) {
	// Records whether the volume used a red, green or blue logical table before the change, so the
	// slider is locked or unlocked only when that kind of table changes.
	boolean isOldRGB = viewer.getCurrentScreenVol().isRed() || viewer.getCurrentScreenVol().isGreen() ||
				   	   viewer.getCurrentScreenVol().isBlue();
	String selectedLUT = lutName;
    // Replaces the table's knots, name and expression with those the applet holds for lutName.
    viewer.getCurrentScreenVol().getLookupTableManager().
	  replaceKnots(mango.getLUTKnots(selectedLUT));
    viewer.getCurrentScreenVol().getLookupTableManager().setName(selectedLUT);
    viewer.getCurrentScreenVol().getLookupTableManager().setExpression(mango.getLUTExpression(selectedLUT));
    updateOverlayPopupMenu();
    updateLUTInfo();
    viewer.getCurrentScreenVol().getLookupTableManager().updateLUT();
	viewer.updateScreenSlices();

    /* Update the surface color for the base image. */
	if(viewer.getCurrentScreenVol().isBaseImage()) {
      // The base image's surface takes the new table's end colors.
      viewer.updateSurfaceColor(viewer.getCurrentScreenVol().getLookupTableManager().getMinimumColor(),
          viewer.getCurrentScreenVol().getLookupTableManager().getMaximumColor());
	}
	
	/* If the lut becomes one of the logical colorizers, change alpha to 1.*/
	if(!isOldRGB && (viewer.getCurrentScreenVol().isRed() ||
	   viewer.getCurrentScreenVol().isGreen() ||
	   viewer.getCurrentScreenVol().isBlue())) {
	  // Switching to a logical table forces full opacity, resets the thumbs without changing the
	  // screen range and locks the slider.
	  viewer.getCurrentScreenVol().setAlpha(1f);
	  resetSliderValues(false);
	  slider.setEnabled(false, false);
	}
	/* If the lut becomes a color lut, enable slider. */
	else if(isOldRGB &&
	   !viewer.getCurrentScreenVol().isRed() &&
	   !viewer.getCurrentScreenVol().isGreen() &&
	   !viewer.getCurrentScreenVol().isBlue()) {
	  // Switching from a logical table to any other table unlocks the slider.
	  slider.setEnabled(true, true);
	}
	updateLUTImage();
	
	/* Update sliders and paint the image. */
	slider.repaint();
	updateSlider();
	
	updateOverlayButtonIcons();
	updateOverlayButton();
  }
  public void resetSliderValues() {
    // Null means the current volume, and the extents are reset.
    resetSliderValues(null, true);
  }
  public void resetSliderValues(ScreenVolume aScreenVol) {
    resetSliderValues(aScreenVol, true);
  }
  public void resetSliderValues(boolean changeExtents) {
    resetSliderValues(null, changeExtents);
  }
  /**
   * Reset the LUT values to the minimum and maximum of the data.
   */
  public void resetSliderValues(ScreenVolume aScreenVol, boolean changeExtents) {
    // Null is replaced by the current screen volume.
    if(aScreenVol == null) aScreenVol = viewer.getCurrentScreenVol();
    if(changeExtents) {
      // With changeExtents, the screen range returns to the volume's display min and max and the
      // inverted state is cleared.
      aScreenVol.setScreenMin(aScreenVol.getVolume().getDisplayMin());
      aScreenVol.setScreenMax(aScreenVol.getVolume().getDisplayMax());
      aScreenVol.getVolume().setHeaderAsDirty();
      aScreenVol.setNegativeState(false);
      aScreenVol.updateScreenRatio();
    }
    /* Refresh volume on viewer. */
    viewer.updateScreenSlices();
    viewer.updateViewer();
    
    /* Reset slider parameters to min, max and middle values. */
    if(aScreenVol == viewer.getCurrentScreenVol()) {
      // The thumbs go back to 0, 127 and 255 only when the volume is current, because the slider
      // always shows the current volume.
      slider.setValueAt(0, 0);
      slider.setValueAt(127, 1);
      slider.setValueAt(255, 2);
      updateLUTInfo();
      slider.updateThumbLocations();
      slider.repaint();
    }
  }
  
  /**
   * Creates the popup menu for ROI selection.
   */
  public void makeROIPopupMenu() {
	// Builds one square item per ROI color. The item's command, roiButtonChosen followed by its
	// index, comes back to actionPerformed.
	popupROI = new JPopupMenu();
	for(int ctr = 0; ctr < ICON_ROIS.length; ctr++) {
	  JMenuItem mi = new JMenuItemPopup(ICON_ROIS[ctr]);
	  mi.setPreferredSize(new Dimension(HEIGHT - 5, HEIGHT - 5));
	  mi.setBackground(Color.WHITE);
	  mi.setContentAreaFilled(true);
	  mi.setActionCommand("roiButtonChosen" + ctr);
	  mi.addActionListener(this);
	  popupROI.add(mi);
	}
    popupROI.addPopupMenuListener(this);
  }

  /**
   * Popup menu canceled.
   * @param pme PopupMenuEvent
   */
  public void popupMenuCanceled(PopupMenuEvent pme) {
    // Stamps the cancel time of whichever popup closed, for the 250 ms check in actionPerformed.
    if(pme.getSource() == popupROI)
      popupROITimeCanceled = (new Date()).getTime();
    else if(pme.getSource() == popupOverlay)
      popupOverlayTimeCanceled = (new Date()).getTime();
    else if(pme.getSource() == popupROIEdit)
      popupROIEditTimeCanceled = (new Date()).getTime();
    else if(pme.getSource() == popupTransform)
      popupTransformTimeCanceled = (new Date()).getTime();
  }

  /**
   * Popup menu displayed.
   * @param pme PopupMenuEvent
   */
  public void popupMenuWillBecomeVisible(PopupMenuEvent pme) { }

  /**
   * Popup menu hidden.
   * @param pme PopupMenuEvent
   */
  public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) { }
  
  /**
   * Return whether the world coordinate mode is active.
   * @return boolean
   */
  public boolean isWorldMode() {
	// Only bit 4 counts, so types 4 and 12 are world mode and types 0 and 2 are not.
	return (coordinateType & 4) != 0;
  }

  /**
   * Method called when a progressBar is added.
   * @param progressBar ProgressBar
   */
  public void progressBarStarted(final ProgressBar progressBar) {
	// Runs on the Swing event thread through invokeLater, so progress bars reported from worker
	// threads are added and counted there.
	Runnable progressBarStartedRunnable =
	  new Runnable() {
		public void run() {
		  progressBarPanel.add(progressBar);
		  progressBarPanel.revalidate();
		  // The count goes up before the card switch, so the progress card shows from the first
		  // bar onward.
		  progressBarsShowing++;
		  updateMiddlePanel();
		}
	  };
	SwingUtilities.invokeLater(progressBarStartedRunnable);
  }

  /**
   * Method called when a progressBar finishes and is removed.
   * @param progressBar ProgressBar
   */
  public void progressBarFinished(final ProgressBar progressBar) {
	Runnable progressBarFinishedRunnable =
	  new Runnable() {
		public void run() {
		  // The count drops first, so the slider card returns when the last bar finishes; the bar
		  // is removed afterwards.
		  progressBarsShowing--;
		  updateMiddlePanel();
		  progressBarPanel.remove(progressBar);
		  progressBarPanel.revalidate();
		}
	  };
	SwingUtilities.invokeLater(progressBarFinishedRunnable);
  }

  /**
   * Method called when a progress meter bar is added.
   * @param progressBar edu.garsalio.ric.mango.components.progressbar.ProgressBar
   */
  public void progressBarStarted(final edu.garsalio.ric.mango.components.progressbar.ProgressBar progressBar) {
	// Same handling for the other progress bar type. Both types share progressBarsShowing.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		  progressBarPanel.add(progressBar);
		  progressBarPanel.revalidate();
		  progressBarsShowing++;
		  updateMiddlePanel();
		}
	  });
  }

  /**
   * Method called when a progress meter bar finishes and is removed.
   * @param progressBar edu.garsalio.ric.mango.components.progressbar.ProgressBar
   */
  public void progressBarFinished(final edu.garsalio.ric.mango.components.progressbar.ProgressBar progressBar) {
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		  progressBarsShowing--;
		  updateMiddlePanel();
		  progressBarPanel.remove(progressBar);
		  progressBarPanel.revalidate();
		}
	  });
  }

  /**
   * Method called to switch the card panel layout.
   */
  public void updateMiddlePanel() {
	// Only the slider card, first, and the progress card, third, are chosen here.
	if(progressBarsShowing > 0) cardLayout.show(sliderPanel, "third");
	else cardLayout.show(sliderPanel, "first");
  }

  /**
   * Returns the progress bar background color.
   * @return Color
   */
  public Color getProgressBarBackgroundColor() {
	return MangoAppletViewer.BACKGROUND_COLOR;
  }

  /**
   * Returns the progress bar dimensions.
   * @return Dimension
   */
  public Dimension getProgressBarDimensions() {
	return PROGRESS_BAR_DIMENSIONS;
  }
  
  public void makeOverlayPopupMenu() {
    // Starts empty. updateOverlayPopupMenu fills it once a viewer exists.
    popupOverlay = new JPopupMenu();
    popupOverlay.addPopupMenuListener(this);
  }
  private JCheckBoxMenuItem[] makeLUTMenuItemList(String currentLUT, final int index) {
    // Builds one check item per color table the applet knows, with the one named currentLUT
    // ticked. The commands read LUT index [name], for example LUT 0 [Gray] for the base image.
    String[] luts = mango.getAllLUTNames();
    JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[luts.length];
    for(int ctr = 0; ctr < luts.length; ctr++) {
      JCheckBoxMenuItem tempItem = new JCheckBoxMenuItem(luts[ctr]);
      tempItem.setActionCommand("LUT " + index + " [" + luts[ctr] + "]");
      tempItem.addActionListener(this);
      tempItem.setFont(MENU_FONT);
      tempItem.setSelected(luts[ctr].equals(currentLUT));
      items[ctr] = tempItem;
    }
    return items;
  }
  public void updateOverlayPopupMenu() {
    // Rebuilt from scratch on each call, so the items match the current overlays, names and hidden
    // states.
    popupOverlay.removeAll();
    int numOverlays = mango.getViewer().getNumOverlays();
    int count = (numOverlays) + 1;
    
    // With no overlays, the base image's info and color table menus sit directly in the popup,
    // with no icon submenu.
    if(count == 1) {
      String text = mango.getViewer().getBaseScreenVol().getAllText();
      JMenu imageItem = new JMenu("Get Info");
      imageItem.setFont(MENU_FONT);
      JMenuItem infoItem = new JMenuItem(text);
      infoItem.setFont(MENU_FONT);
      infoItem.addActionListener(this);
      infoItem.setActionCommand("Get Info 0");
      imageItem.add(infoItem);
      JMenu lutMenu = new JMenu("Color Table");
      lutMenu.setFont(MENU_FONT);
      JMenuItem[] lutItems = makeLUTMenuItemList(
        mango.getViewer().getBaseScreenVol().
          getLookupTableManager().getName(), 0);
      for(int ctrL = 0; ctrL < lutItems.length; ctrL++)
        lutMenu.add(lutItems[ctrL]);
      popupOverlay.add(imageItem);
      popupOverlay.add(lutMenu);
    } else {
      // Otherwise the overlays are listed from the highest position down, one icon submenu each,
      // and the base image comes last.
      for(int ctr = count - 1; ctr > 0; ctr--) {
        final int ctrF = ctr;
        final ScreenVolume aScreenVol = mango.getViewer().getOverlayManager().getOverlay(ctr - 1);
        String text = aScreenVol.getAllText();
        boolean isHidden = aScreenVol.isHidden();
        boolean isLogical = aScreenVol.isRed() || aScreenVol.isGreen() || aScreenVol.isBlue();
        final JMenuPopup mp;
        // Hidden overlays show the hidden icon. Hovering swaps in the real colors until the mouse
        // leaves.
        if(isHidden) mp = new JMenuPopup(ICON_OVERLAY_HIDDEN);
        else mp = new JMenuPopup(overlayImageIcons[ctr - 1]);
        mp.setPreferredSize(new Dimension(HEIGHT - 5, HEIGHT - 5));
        mp.setBackground(POPUP_MENU_ITEM_COLOR);
        mp.setContentAreaFilled(true);
        mp.addMouseListener(new MouseAdapter() {
          public void mousePressed(MouseEvent me) {
            // Pressing the icon itself selects that volume and closes both the submenu and the
            // popup.
            doOverlayButtonChosen("overlayButtonChosen" + ctrF);
            updateSurfaceTextures();
            mp.getPopupMenu().setVisible(false);
            popupOverlay.setVisible(false);
          }
          public void mouseEntered(MouseEvent me) {
            if(aScreenVol.isHidden()) mp.setIcon(overlayImageIcons[ctrF - 1]);
          }
          public void mouseExited(MouseEvent me) {
            if(aScreenVol.isHidden()) mp.setIcon(ICON_OVERLAY_HIDDEN);
          }
        });
        JMenu imageItem = new JMenu("Get Info");
        imageItem.setFont(MENU_FONT);
        JMenuItem infoItem = new JMenuItem(text);
        infoItem.setFont(MENU_FONT);
        infoItem.addActionListener(this);
        // All item commands carry the 1-based overlay position ctr, which actionPerformed turns
        // back into an index.
        infoItem.setActionCommand("Get Info " + ctr);
        try {
          imageItem.add(infoItem);
        } catch(Exception ex) {

        }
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
        JMenuItem[] lutItems = makeLUTMenuItemList(aScreenVol.getLookupTableManager().getName(), ctr);
        for(int ctrL = 0; ctrL < lutItems.length; ctrL++)
          lutMenu.add(lutItems[ctrL]);
        JMenu alphaMenu = new JMenu("Transparency");
        alphaMenu.setFont(MENU_FONT);
        alphaMenu.add(makeTransparencySlider(aScreenVol, alphaMenu));
        alphaMenu.setDelay(750);
        try {
          mp.add(imageItem);
        }
        catch(Exception ex) {
        }
        mp.add(new JToolBar.Separator(new Dimension(0, 4)));
        mp.add(hideItem);
        mp.add(removeItem);
        mp.add(new JToolBar.Separator(new Dimension(0, 4)));
        mp.add(lutMenu);
        // Logical color tables get no transparency menu, in line with setLUT forcing their alpha
        // to 1.
        if(!isLogical) mp.add(alphaMenu);
        mp.add(new JToolBar.Separator(new Dimension(0, 4)));
        mp.add(moveUp);
        mp.add(moveDown);
        popupOverlay.add(mp);
      }
      // The base image entry uses the command overlayButtonChosen0 and offers only the info and
      // color table menus.
      final JMenuPopup mp = new JMenuPopup(baseImageIcon);
      String text = mango.getViewer().getBaseScreenVol().getAllText();
      mp.setPreferredSize(new Dimension(HEIGHT - 5, HEIGHT - 5));
      mp.setBackground(POPUP_MENU_ITEM_COLOR);
      mp.setContentAreaFilled(true);
      mp.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent me) {
          doOverlayButtonChosen("overlayButtonChosen0");
          updateSurfaceTextures();
          mp.getPopupMenu().setVisible(false);
          popupOverlay.setVisible(false);
        }
      });
      JMenu imageItem = new JMenu("Get Info");
      imageItem.setFont(MENU_FONT);
      JMenuItem infoItem = new JMenuItem(text);
      infoItem.setFont(MENU_FONT);
      infoItem.addActionListener(this);
      infoItem.setActionCommand("Get Info 0");
      try {
        imageItem.add(infoItem);
      } catch(Exception ex) {

      }
      JMenu lutMenu = new JMenu("Color Table");
      lutMenu.setFont(MENU_FONT);
      JMenuItem[] lutItems = makeLUTMenuItemList(
        mango.getViewer().getBaseScreenVol().
          getLookupTableManager().getName(), 0);
      for(int ctrL = 0; ctrL < lutItems.length; ctrL++)
        lutMenu.add(lutItems[ctrL]);
      try {
        mp.add(imageItem);
      } catch(Exception ex) {

      }
      mp.add(lutMenu);
      popupOverlay.add(mp);

    }
  }
  private void doOverlayButtonChosen(String command) {
    // The index follows the 19-character prefix overlayButtonChosen, so overlayButtonChosen2
    // selects overlay 2.
    doOverlayButtonChosen(Integer.parseInt(command.substring(19)));
  }
  private JSliderSpecial makeTransparencySlider(ScreenVolume aScreenVol, JMenu alphaMenu) {
    // Builds a slider from 0 to 100 that starts at the volume's transparency and snaps to steps of
    // 10. The volume, its menu and this toolbox are handed to JSliderSpecial.
    JSliderSpecial aSlider =
      new JSliderSpecial(aScreenVol,
        0, 0, 100, aScreenVol.getTransparency(), alphaMenu, this);
    aSlider.setMajorTickSpacing(10);
    aSlider.setSnapToTicks(true);
    aSlider.setBackground(MangoAppletViewer.BACKGROUND_COLOR);
    aSlider.setPreferredSize(new Dimension(50, 40));
    aSlider.setFocusable(false);
    aSlider.setBorder(BorderFactory.createEmptyBorder(16, 8, 8, 8));
    aSlider.setEnabled(true);
    aSlider.setBackground(Color.WHITE);
    return aSlider;
  }
  private void doOverlayButtonChosen(int overlayChosenIndex) {
    // Index 0 is the base image, and index n is overlay n.
    mango.getViewer().setCurrentVolumeIndex(overlayChosenIndex);
    // If overlays are not shown at all, showing is switched on first.
    if(!mango.getViewer().isShowingCurrentOverlay() && !mango.getViewer().isShowingAllOverlay())
      mango.getViewer().setShowOverlay(true, false);
    // In show-current-only mode, every overlay is hidden first and the chosen one is unhidden
    // below, so only it stays visible.
    if(mango.getViewer().isShowingCurrentOverlay()) {
        mango.getViewer().getOverlayManager().hideAll();
    }
    if(overlayChosenIndex > 0) {
      mango.getViewer().getOverlayManager().getOverlay(overlayChosenIndex - 1).setHiddenState(false);
    }
    updateOverlayPopupMenu();
    updateOverlayButton();
    updateSlider();

    mango.getViewer().clearOverlayData();
    mango.getViewer().updateScreenSlices();
    // Listeners are notified with true here, while the other refreshes in this class pass false.
    mango.getViewer().getCurrentScreenVol().notifyListenersOfChange(true);
    updateSurfaceTextures();
  }
  public void updateOverlayButton() {
    // Position 0 shows the base icon. Overlay n shows its colored icon, or the hidden icon if it
    // is hidden.
    int overlayIndex = mango.getViewer().getCurrentVolumeIndex();
    if(overlayIndex == 0) overlayButton.setIcon(baseImageIcon);
    else {
      ScreenVolume tempVol = mango.getViewer().getOverlayManager().getOverlay(overlayIndex - 1);
      if(tempVol != null && tempVol.isHidden()) overlayButton.setIcon(ICON_OVERLAY_HIDDEN);
      else overlayButton.setIcon(overlayImageIcons[overlayIndex - 1]);
    }
  }
  public void updateSlider() {
    updateSlider(mango.getViewer().getCurrentScreenVol());
  }
  public void updateSlider(ScreenVolume aScreenVol) {
    // Loads the volume's stored LUT limits into thumbs 0 and 2, then centers thumb 1 with integer
    // division. For example, limits 20 and 200 put it at (200 - 20) / 2 + 20 = 110.
    slider.setValueAt(aScreenVol.getMinLUT(), 0);
    slider.setValueAt(aScreenVol.getMaxLUT(), 2);
    slider.setValueAt((slider.getValueAt(2) - slider.getValueAt(0))/2 + slider.getValueAt(0), 1);
    slider.updateThumbLocations();
    updateLUTImage();
    updateTextFields();
    // For a red, green or blue logical table, the LUT is also reapplied from the thumbs. The
    // slider is locked for those tables and unlocked for all others.
    if(aScreenVol.isRed() || aScreenVol.isGreen() ||
       aScreenVol.isBlue()) {
      slider.setEnabled(false, false);
      updateLUTInfo();
      aScreenVol.getLookupTableManager().updateLUT();
    }
    /* When the lut is one of the logical, disable the slider, else enable it. */
    if(!aScreenVol.isRed() && !aScreenVol.isGreen() &&
      !aScreenVol.isBlue()) {
      slider.setEnabled(true, true);
    } else
      slider.setEnabled(false, false);
    slider.repaint();
  }
  public boolean getTextFieldMaxTouched() {
    return false;
  }
  public boolean getTextFieldMinTouched() {
    return false;
  }
  public boolean isCurrentState() {
    return true;
  }
  public void updateCurrentState() {
    // Picks up the applet's current viewer. When one exists, copies its origin and voxel sizes for
    // updateLabels and rebuilds the icons, overlay and transform menus, and slider, so it must run
    // before any of those depend on a loaded image.
    viewer = mango.getViewer();
    if(viewer != null) {
      origin = viewer.getOrigin();
      xSize = viewer.getVolume().getXSize();
      ySize = viewer.getVolume().getYSize();
      zSize = viewer.getVolume().getZSize();
      updateOverlayButtonIcons();
      updateOverlayButton();
      updateOverlayPopupMenu();
      updateTransformPopupMenu();
      updateSlider();
    }
  }
  public ImageIcon[] getIconROIs() {
    return ICON_ROIS;
  }
  public ImageIcon[] getIconCamera() {
    return ICON_CAMERA;
  }
  public Color getPopupMenuItemColor() {
    return POPUP_MENU_ITEM_COLOR;
  }
  public JPopupMenu getPopupOverlay() {
    return popupOverlay;
  }
  /**
   * Refreshes the viewer's surface textures and then its surface. It is called after changes to
   * colors, overlays, visibility or coordinate mode.
   */
  public void updateSurfaceTextures() {
	/* Refresh the surface textures and the surface. */
	mango.getViewer().updateSurfaceTextures(true);
	mango.getViewer().updateSurface();
  }
  public int getROIEditMode() {
    return roiEditMode;
  }
  public boolean isVOIMode() {
    return isVOIMode;
  }
  public int getCoordinateType() {
    return coordinateType;
  }
  public boolean isCurrentState(Object obj) {
    return true;
  }
  public void setMouseLabelInfoIncrement(int sliceType, int inc) {
    // Steps the stored location by inc only when the slice being moved is the one under the
    // mouse: direction 0 moves z, 1 moves y and 2 moves x. Slice type 3 only refreshes the labels.
    if (sliceType == mousePlane) {
      if (sliceType == 0) {
		zLoc += inc;
	  } else if (sliceType == 1) {
		yLoc += inc;
	  } else if (sliceType == 2) {
		xLoc += inc;
      }
      // The labels are recomputed from the stepped location without a new mouse event.
      updateLabels();
    }
    // Slice type 3 only refreshes the labels
    else if(sliceType == 3) updateLabels();
  }

  /**
   * Behaves like setMouseLabelInfoIncrement with an inc of -1.
   */
  public void setMouseLabelInfoDecrement(int sliceType) {
    if (sliceType == mousePlane) {
      if (sliceType == 0) {
		zLoc--;
	  } else if (sliceType == 1) {
		yLoc--;
	  } else if (sliceType == 2) {
		xLoc--;
	  }
      updateLabels();
    }
    // Slice type 3 only refreshes the labels
    else if(sliceType == 3) updateLabels();
  }
  public int getROIColor() {
    return roiColor;
  }
  public void makeROIEditPopupMenu() {
    // The edit popup has four entries: navigate, then paint, trace and magic wand submenus whose
    // icons show each group's current tool.
    JMenuItem navItem = new JMenuItemPopup(ICON_EDIT_ROI[0]);
    navItem.setPreferredSize(new Dimension(HEIGHT - 5, HEIGHT - 5));
    navItem.setBackground(POPUP_MENU_ITEM_COLOR);
    navItem.setActionCommand("Navigate Mode");
    navItem.addActionListener(this);

    roiSubMenuPaint = new JMenuPopup(ICON_EDIT_ROI[1]);
    roiSubMenuPaint.setPreferredSize(new Dimension(HEIGHT - 5, HEIGHT - 5));
    roiSubMenuPaint.setBackground(POPUP_MENU_ITEM_COLOR);
    // Pressing a group's icon switches straight to that group's current tool, tells the viewer the
    // group code being left and closes both menus.
    roiSubMenuPaint.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
        mango.getViewer().setROIEditToggle(getROIEditCode());
        updateROIEditState(EDIT_MODE_PAINT);
        roiSubMenuPaint.getPopupMenu().setVisible(false);
        popupROIEdit.setVisible(false);
      }
    });
    editItem = new JCheckBoxMenuItem("Edit Mode");
    editItem.addActionListener(this);
    editItem.setFont(MENU_FONT);
    // The defaults are edit with the ellipse tool, rectangle drawing, and adding in value range.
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
    // Plus and minus are attached as key shortcuts for stepping the tool size.
    incrementToolItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0));
    decrementToolItem = new JMenuItem("Decrease Tool Size");
    decrementToolItem.addActionListener(this);
    decrementToolItem.setFont(MENU_FONT.deriveFont(Font.ITALIC));
    decrementToolItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0));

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
    roiSubMenuPaint.add(new JToolBar.Separator(new Dimension(0, 8)));
    roiSubMenuPaint.add(ellipseItem);
    roiSubMenuPaint.add(rectangleItem);
    roiSubMenuPaint.add(toolSizeMenu);

    roiSubMenuTrace = new JMenuPopup(ICON_EDIT_ROI[7]);
    roiSubMenuTrace.setPreferredSize(new Dimension(HEIGHT - 5, HEIGHT - 5));
    roiSubMenuTrace.setBackground(POPUP_MENU_ITEM_COLOR);
    roiSubMenuTrace.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
        mango.getViewer().setROIEditToggle(getROIEditCode());
        updateROIEditState(EDIT_MODE_TRACE);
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
    roiSubMenuTrace.add(new JToolBar.Separator(new Dimension(0, 8)));
    roiSubMenuTrace.add(lineItem);
    roiSubMenuTrace.add(pointItem);

    roiSubMenuMagic = new JMenuPopup(ICON_EDIT_ROI[12]);
    roiSubMenuMagic.setPreferredSize(new Dimension(HEIGHT - 5, HEIGHT - 5));
    roiSubMenuMagic.setBackground(POPUP_MENU_ITEM_COLOR);
    roiSubMenuMagic.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
        mango.getViewer().setROIEditToggle(getROIEditCode());
        updateROIEditState(EDIT_MODE_MAGIC);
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
    roiSubMenuMagic.add(new JToolBar.Separator(new Dimension(0, 8)));
    roiSubMenuMagic.add(preserveItem);
    roiSubMenuMagic.add(removeItem);
    roiSubMenuMagic.add(dilateItem);
    roiSubMenuMagic.add(copyItem);
    roiSubMenuMagic.getPopupMenu().setLightWeightPopupEnabled(false);

    popupROIEdit = new JPopupMenu();
    popupROIEdit.add(navItem);
    popupROIEdit.add(roiSubMenuPaint);
    popupROIEdit.add(roiSubMenuTrace);
    popupROIEdit.add(roiSubMenuMagic);
    popupROIEdit.addPopupMenuListener(this);
  }
  public int getROIEditCode() {
    // Maps an edit mode code to its group. Codes 1 to 6 give 1, 7 to 11 give 2, 12 to 17 give 3,
    // and anything else gives 0. For example, mode 9 gives 2.
    if(roiEditMode >= 1 && roiEditMode <= 6) return 1;
    else if(roiEditMode >= 7 && roiEditMode <= 11) return 2;
    else if(roiEditMode >= 12 && roiEditMode <= 17) return 3;
    else return 0;
  }
  /**
   * Called by this class when its menuItems are selected.
   */
  protected void updateROIEditState(int modeChanged) {
    // Derives each group's code from its check items. Paint codes are 1 to 3 for the ellipse tool
    // and 4 to 6 for the rectangle, in the order edit, erase, paint, so rectangle with erase gives
    // 5.
    if(ellipseItem.isSelected()) {
      if(editItem.isSelected()) roiPaintMode = 1;
      else if(eraseItem.isSelected()) roiPaintMode = 2;
      else if(paintItem.isSelected()) roiPaintMode = 3;
    }
    else if(rectangleItem.isSelected()) {
      if(editItem.isSelected()) roiPaintMode = 4;
      else if(eraseItem.isSelected()) roiPaintMode = 5;
      else if(paintItem.isSelected()) roiPaintMode = 6;
    }
    roiSubMenuPaint.setIcon(ICON_EDIT_ROI[roiPaintMode]);
    // Trace codes 7 to 11 follow rectangle, ellipse, trace region, line and points. Magic codes
    // are 12 to 15 for add, preserve, remove and dilate, and 17 for copy. A group with no item
    // selected keeps its previous code.
    if(rectangleDrawItem.isSelected()) roiTraceMode = 7;
    else if(ellipseDrawItem.isSelected()) roiTraceMode = 8;
    else if(drawItem.isSelected()) roiTraceMode = 9;
    else if(lineItem.isSelected()) roiTraceMode = 10;
    else if(pointItem.isSelected()) roiTraceMode = 11;
    roiSubMenuTrace.setIcon(ICON_EDIT_ROI[roiTraceMode]);
    if(addItem.isSelected()) roiMagicMode = 12;
    else if(preserveItem.isSelected()) roiMagicMode = 13;
    else if(removeItem.isSelected()) roiMagicMode = 14;
    else if(dilateItem.isSelected()) roiMagicMode = 15;
    else if(copyItem.isSelected()) roiMagicMode = 17;
    roiSubMenuMagic.setIcon(ICON_EDIT_ROI[roiMagicMode]);
    
    // The button then shows the code of the group named by modeChanged. Moving from one code to
    // another clears the applet's active polylines.
    int oldMode = roiEditMode;
    if(modeChanged == EDIT_MODE_NAV) roiEditMode = 0;
    else if(modeChanged == EDIT_MODE_PAINT) roiEditMode = roiPaintMode;
    else if(modeChanged == EDIT_MODE_TRACE) roiEditMode = roiTraceMode;
    else if(modeChanged == EDIT_MODE_MAGIC) roiEditMode = roiMagicMode;
    roiEditButton.setIcon(ICON_EDIT_ROI[roiEditMode]);
    if(oldMode != roiEditMode) {
      mango.clearActivePolylines();
    }

    popupROIEdit.setVisible(false);
  }
  public void setROIEditMode(int val) {
    // Sets a code from outside and brings its group's check items and icon in line, the reverse of
    // updateROIEditState. For example, 5 selects the rectangle tool with erase. A value outside 0
    // to 17 leaves the mode as it was.
    int oldMode = roiEditMode;
    if(val == 0) roiEditMode = val;
    else if(val >= 1 && val <= 6) {
      roiPaintMode = val;
      roiEditMode = val;
      ellipseItem.setSelected(val >=1 && val <=3);
      rectangleItem.setSelected(val>=4 && val <= 6);
      editItem.setSelected(val == 1 || val == 4);
      eraseItem.setSelected(val == 2 || val == 5);
      paintItem.setSelected(val == 3 || val == 6);
      roiSubMenuPaint.setIcon(ICON_EDIT_ROI[roiPaintMode]);
    }
    else if(val >= 7 && val <= 11) {
      roiTraceMode = val;
      roiEditMode = val;
      rectangleDrawItem.setSelected(val == 7);
      ellipseDrawItem.setSelected(val == 8);
      drawItem.setSelected(val == 9);
      lineItem.setSelected(val == 10);
      pointItem.setSelected(val == 11);
      roiSubMenuTrace.setIcon(ICON_EDIT_ROI[roiTraceMode]);
    }
    else if(val >= 12 && val <= 17) {
      roiMagicMode = val;
      roiEditMode = val;
      addItem.setSelected(val == 12);
      preserveItem.setSelected(val == 13);
      removeItem.setSelected(val == 14);
      dilateItem.setSelected(val == 15);
      copyItem.setSelected(val == 17);
      roiSubMenuMagic.setIcon(ICON_EDIT_ROI[roiMagicMode]);
    }
    roiEditButton.setIcon(ICON_EDIT_ROI[roiEditMode]);
    if(oldMode != roiEditMode) {
      mango.clearActivePolylines();
    }
    popupROIEdit.setVisible(false);
  }
  public void setROIColor(int val) {
    updateROIColor(val);
  }
  public void updateFocusState() {
     
  }
  /**
   * Dialog body for the relative range: the label text, a four-column field prefilled with the
   * current range, and a trailing unit phrase.
   */
  class InputDialogPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private JTextField result;
    private JLabel label;
    public InputDialogPanel(String labelText, String resultText) {
      result = new ListeningTextField(resultText, 4);
      label = new JLabel(labelText + " ");
      add(label);
      add(result);
      add(new JLabel("of Voxel Value"));
      setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
    }
    public String getResult() {
      return result.getText();
    }
  }

  public void setEnabledItems(boolean bool, boolean isSliceViewer) {
    // Enables or disables the toolbar controls together. The camera button is disabled whatever
    // bool is.
    coordinatesButton.setEnabled(bool);
    roiButton.setEnabled(bool);
    roiEditButton.setEnabled(bool);
    overlayButton.setEnabled(bool);
    voiButton.setEnabled(bool);
    transformButton.setEnabled(bool);
    cameraButton.setEnabled(false);
    textFieldMin.setEnabled(bool);
    textFieldMax.setEnabled(bool);
    slider.setEnabled(bool, true);
  }
  /**
   * Called when the options in the atlas change; not handled here.
   * @param atlas
   */
  @Deprecated
  public void atlasOptionsChanged(Atlas atlas) {
  }

  /**
   * Starts empty. updateTransformPopupMenu fills it.
   */
  public void makeTransformPopupMenu() {
    popupTransform = new JPopupMenu();
    popupTransform.addPopupMenuListener(this);
  }
  public void updateTransformPopupMenu() {
    // Rebuilds the popup. Entry 0 selects no transform, and each entry n, up to the number of
    // transforms in the current coordinate mode, gets icon n, an info submenu with its title, and
    // Edit and Remove items.
    popupTransform.removeAll();
    int count = viewer.getScreenVolume().getNumTransforms(isWorldMode()) + 1;
    for(int ctr = 0; ctr < count; ctr++) {
      if(ctr == 0) {
        // The no-transform icon uses its second form when any transform exists.
        JMenuItemPopup mi = new JMenuItemPopup(ICON_TRANSFORM_NONE[count > 1 ? 1 : 0]);
        mi.setPreferredSize(new Dimension(HEIGHT - 5, HEIGHT - 5));
        mi.setBackground(POPUP_MENU_ITEM_COLOR);
        mi.setContentAreaFilled(true);
        mi.addActionListener(this);
        mi.setActionCommand("transformButtonChosen" + ctr);
        popupTransform.add(mi);
      }
      else {
        final JMenuPopup mp = new JMenuPopup(ICON_TRANSFORM[ctr]);
        final int ctrF = ctr;
        final String text;
        // Titles come from world transforms in world mode and from index transforms otherwise,
        // with n-1 as the list index.
        if(isWorldMode()) text = viewer.getVolume().getWorldTransform(ctr - 1).getTitle();
        else text = viewer.getVolume().getIndexTransform(ctr - 1).getTitle();
        mp.setPreferredSize(new Dimension(HEIGHT - 5, HEIGHT - 5));
        mp.setBackground(POPUP_MENU_ITEM_COLOR);
        mp.setContentAreaFilled(true);
        mp.addMouseListener(new MouseAdapter() {
          public void mousePressed(MouseEvent me) {
            doTransformButtonChosen("transformButtonChosen" + ctrF);
            mp.getPopupMenu().setVisible(false);
            popupTransform.setVisible(false);
          }
        });
        JMenu infoMenu = new JMenu("Get Info");
        infoMenu.setFont(MENU_FONT);
        JMenuItem mi = new JMenuItem(text);
        mi.setFont(MENU_FONT);
        mi.setEnabled(false);
        infoMenu.add(mi);
        JMenuItem removeItem = new JMenuItem("Remove");
        removeItem.addActionListener(this);
        removeItem.setActionCommand("Remove Transform " + ctr);
        removeItem.setFont(MENU_FONT);
        JMenuItem editItem = new JMenuItem("Edit");
        editItem.addActionListener(this);
        editItem.setActionCommand("Edit " + ctr);
        editItem.setFont(MENU_FONT);
        mp.add(infoMenu);
        mp.add(new JToolBar.Separator(new Dimension(0, 4)));
        mp.add(editItem);
        mp.add(removeItem);
        popupTransform.add(mp);
      }
    }
    updateTransformButton();
  }

  /**
   * Parses the transform index from the command and selects that transform.
   *
   * @param command String
   */
  private void doTransformButtonChosen(String command) {
    // The number follows the 21-character prefix transformButtonChosen.
    int transformNum = Integer.parseInt(command.substring(21));
    doTransformButtonChosen(transformNum);
  }
  private void doTransformButtonChosen(int transformNum) {
    // Makes transform transformNum current and shows its icon, or the no-transform icon for 0. It
    // then refreshes the viewer's manual panel and transform mode.
    int count = viewer.getScreenVolume().getNumTransforms(isWorldMode()) + 1;
    viewer.getScreenVolume().setCurrentIndexTransform(transformNum);
    if(transformNum == 0)
      transformButton.setIcon(ICON_TRANSFORM_NONE[count > 1 ? 1 : 0]);
    else transformButton.setIcon(ICON_TRANSFORM[viewer.getScreenVolume().getCurrentTransform(false)]);
    viewer.updateTransformManualPanel();
    viewer.updateTransformMode();
  }
  
   /**
    * Modifies the transform button icon to reflect the current transform state.
    */
  public void updateTransformButton() {
    reconcileTransformButton();
  }
  public void reconcileTransformButton() {
    // Reads the current transform number back from the volume and picks the icon from it, so the
    // icon follows removals or mode changes made elsewhere.
    int count = viewer.getScreenVolume().getNumTransforms(isWorldMode()) + 1;
    int transformNum = viewer.getScreenVolume().getCurrentTransform(false);
    if(transformNum == 0) {
      transformButton.setIcon(ICON_TRANSFORM_NONE[count > 1 ? 1 : 0]);
    }
    else transformButton.setIcon(ICON_TRANSFORM[viewer.getScreenVolume().getCurrentTransform(false)]);
  }
  public ImageIcon[] getIconTransform() {
    return ICON_TRANSFORM;
  }
  public ImageIcon[] getIconNoTransform() {
    return ICON_TRANSFORM_NONE;
  }
  public ImageIcon[] getOverlayImageIcons() {
    // Returns fresh icons over the filtered images, one per overlay array slot. The overlay array
    // must have no more than eight entries, since only eight images exist.
    ScreenVolume[] allOverlays = viewer.getOverlayManager().getAllOverlays();
    ImageIcon[] overlayIconsCopy = new ImageIcon[allOverlays.length];
    for(int ctr = 0; ctr < allOverlays.length; ctr++) {
      overlayIconsCopy[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
    }
    return overlayIconsCopy;
  }
  public float getScreenMinOf(ScreenVolume sv) {
    return (float)sv.getScreenMin();
  }
  public float getScreenMaxOf(ScreenVolume sv) {
    return (float)sv.getScreenMax();
  }
  public float getDynamicScreenMinOf(ScreenVolume sv) {
    // Converts the volume's lower LUT position back to a data value with the same formula as
    // updateTextFields. For example, position 51 with a screen range of 0 to 1000 gives 51 / 0.255
    // = 200.
    return (float)(sv.getLookupTableManager().getMinLUT()/
                (255.0/(sv.getScreenMax() - sv.getScreenMin())) + sv.getScreenMin());
  }
  public float getDynamicScreenMaxOf(ScreenVolume sv) {
    return (float)(sv.getLookupTableManager().getMaxLUT()/
                (255.0/(sv.getScreenMax() - sv.getScreenMin())) + sv.getScreenMin());
  }
  public Atlas getCurrentAtlas() {
    return currentAtlas;
  }
  public Atlas getAtlas() {
    return this.getCurrentAtlas();
  }

  public void setSelectionMode(int mode) {
    // Modes 1 to 4 are the navigation modes, all shown with the selection icon. Mode 0 restores
    // the ROI edit icon.
    if(mode != 0) roiEditButton.setIcon(ICON_SELECTION);
    else setROIEditMode(getROIEditMode());
  }
  /**
   * Writes labels straight into the slots without truncation, putting the second label in slot 3
   * and the third label in slot 2.
   */
  public void formatAtlasLabels(String[] labels) {
    if(labels != null) {
      if(labels.length > 0) {
        labelsTD1.setText(labels[0]);
      }
      if(labels.length > 1) {
        labelsTD3.setText(labels[1]);
      }
      if(labels.length > 2) {
        labelsTD2.setText(labels[2]);
      }
      if(labels.length > 3) {
        labelsTD4.setText(labels[3]);
      }
    }
  }
  
  public void associateWindow(ToolBoxAssociated dialog) {
  }
    
  /**
   * Loads the applet's atlas, if one can be used, and sizes the labels panel for it.
   */
  protected void loadAtlas() {
    // Runs only if the applet allows an atlas. It loads the atlas with a null argument and sizes
    // the label slots to its maximum label count.
    if(mango.canUseAtlas()) {
      currentAtlas = mango.getLoadedAtlas();
      currentAtlas.loadAtlas(null);
      updateLabelsPanel(currentAtlas.getMaxReturnedLabels());
    }
  }

  public JPanel getAtlasPanel() {
    return atlasPanel;
  }

  //Implementation for MangoToolBox Interface
  public boolean isUsingFixedTimeseriesRange() {
    return fixedRange;
  }

  public void setUsingFixedTimeseriesRange(boolean bool){
    fixedRange = bool;
  }
}
