package edu.garsalio.ric.mango.window;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.ImageLoader;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoPreferences;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoSquareButton;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPicker;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPickerListener;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPickerPopupManager;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.menus.MangoCheckBoxMenuItem;
import edu.garsalio.ric.mango.components.menus.MangoMenu;
import edu.garsalio.ric.mango.components.menus.MangoMenuItem;
import edu.garsalio.ric.mango.components.menus.MangoRadioButtonMenuItem;
import edu.garsalio.ric.mango.components.menus.MangoSquareMenu;
import edu.garsalio.ric.mango.components.menus.MangoSquareMenuItem;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.mango.components.transparencyslider.MangoTransparencySlider;
import edu.garsalio.ric.mango.components.transparencyslider.MangoTransparencySliderUser;
import edu.garsalio.ric.mango.dialogs.imagebrowser.ImageBrowser;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.SliceViewerSyncer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.dialogs.imageinfo.ImageInfoDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ROISliceRangeDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ROISmartToolsDialog;
import edu.garsalio.ric.mango.viewerslice.menus.ViewerMenuAction;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The main toolbox window. It holds the Open, Options, Help, Window and Quit menus, the overlay,
 * transform, coordinate, VOI, ROI colour, ROI tool and camera buttons, the mouse (or crosshair)
 * coordinate with the value there, the atlas labels, and the contrast range fields and slider of
 * the current viewer's current volume. While no viewer is open it is the focusable main window;
 * afterwards it gives up focus so keys reach the viewers.
 */
public class Toolbox extends JFrame implements ActionListener, MenuListener, PopupMenuListener, ProgressBarListener, ToolboxWindowHeaderUser,
		MangoTransparencySliderUser, MangoColorPickerListener, MangoColorPickerPopupManager {
	private final Mango mango;
	/**
	 * In applet mode createUI is never called, so only the state (modes, ranges, atlases) is kept.
	 */
	private final boolean applet;

	private JMenuBar menu;
	private JMenu openMenu, optionsMenu, windowsMenu, helpMenu, quitMenu;
	private JMenuItem fileOpen, fileSample, fileOpenURL, fileOpenFolder, fileOpenBrowser, fileOpenRaw, fileAddNew;
	private JMenuItem windowMenuMinimizeAll, allToFront, arrangeStack, filePreviewFolder, viewResults, showConsole;
	private JCheckBoxMenuItem globalItem, groupOverlayWindow, fixedTimeseries, linkZoomItem, linkSurfacesItem;
	private JMenuItem[] linkItems;
	private JMenuItem sliceRangeItem, magicWandRange, setRangeItem, setRangeItem2, setRangeItem3, incrementToolItem, decrementToolItem;
	private MangoSquareMenu roiSubMenuPaint, roiSubMenuTrace, roiSubMenuMagic;

	private JPanel mainPanel, mainPanelSub, topPanel, labelsPanel, sliderPanel, progressBarPanel;
	private ToolboxWindowHeader header;
	private CardLayout cardLayout;

	private MangoSquareButton coordinatesButton, roiEditButton, overlayButton, voiButton, cameraButton, transformButton;
	private MangoColorButton roiButton;
	private JLabel mouseX, mouseY, mouseZ, mouseValue;
	private JLabel labelsTD1, labelsTD2, labelsTD3, labelsTD4;
	private JTextField textFieldMin, textFieldMax;
	private LUTSlider slider;
	private MangoNumberFormatter numberFormatter, valueFormatter;

	private JPopupMenu popupROIEdit, popupOverlay, popupCoordinate;
	private Popup popupColorPicker;
	private long popupROIEditTimeCanceled, popupOverlayTimeCanceled, popupCoordinateTimeCanceled;

	private SliceViewer currentViewer;
	private LookupTableManager lutManager;

	private BufferedImage lutImage, lutImageFiltered, baseImage, baseImageFiltered;
	private BufferedImage[] overlayImages, overlayImagesFiltered;
	private ImageIcon baseImageIcon;
	private ImageIcon[] overlayImageIcons;

	private final Vector<ToolboxAssociated> associatedWindows = new Vector<ToolboxAssociated>();
	private final Vector<ImageLoader> allLoaders = new Vector<ImageLoader>();
	private final Vector<Atlas> allAtlases = new Vector<Atlas>();
	private final Vector<Atlas> loadedAtlases = new Vector<Atlas>();
	private Atlas currentAtlas;

	/**
	 * Menu items keyed by their action label, the names the function key preferences use.
	 */
	private final Map<String, JMenuItem> menuActionMap = new TreeMap<String, JMenuItem>();
	/**
	 * Reused for every label update; it holds the converted position of xLoc, yLoc and zLoc.
	 */
	private final Coordinate currentCoor = new Coordinate();

	private double globalScreenMin, globalScreenMax, globalScreenRatio;
	private int roiEditMode, roiPaintMode = 1, roiTraceMode = 7, roiMagicMode = 12, selectionMode, coordinateType;
	private int xLoc, yLoc, zLoc, progressBarsShowing;
	/**
	 * The slice direction under the mouse, or -1 while the mouse is outside every slice.
	 */
	private int mousePlane = -1;
	private boolean textFieldMinTouched, textFieldMaxTouched, textFieldMinTouchedInitialized, textFieldMaxTouchedInitialized;
	private boolean makeTextFieldMinActive, makeTextFieldMaxActive;
	private boolean tdLabelPanelAdded, global, overlayGroup, coordinateCurrentSlice, scriptPaused, sliceItemsEnabled;
	private boolean voiMode = true, fixedRange = true;

	/**
	 * Gives the ROI colour button the palette of the current viewer. Without a viewer there are no
	 * colours (-1).
	 */
	private final ColorManager roiColorManager = new ColorManager() {
		@Override
		public boolean isUsed(int index) {
			return (currentViewer != null) && currentViewer.getROIManager().isUsed(index);
		}

		@Override
		public boolean isSelected(int index) {
			return (currentViewer != null) && currentViewer.getROIManager().isSelected(index);
		}

		@Override
		public int getMaximumColors() {
			return (currentViewer != null) ? currentViewer.getROIManager().getMaximumColors() : -1;
		}
	};

	public static final Color POPUP_MENU_ITEM_COLOR = new Color(235, 235, 235);
	public static final Dimension BUTTON_SIZE = new Dimension(35, 35);

	private static final Color SELECTION_COLOR = new Color(181, 214, 255);
	private static final Color MOUSE_LABEL_COLOR = MangoStyle.COLOR_MANGO_ORANGE;
	private static final Color POSITION_LABEL_COLOR = MangoStyle.COLOR_CROSSHAIRS_BLUE;
	private static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 10);
	private static final int MENU_FONT_SIZE = 11;
	private static final Dimension START_SIZE_TOOLBAR_TOP = new Dimension(250, 40);
	private static final Dimension START_SIZE_TOOLBAR_BUTTONS = new Dimension(250, 35);
	private static final Dimension START_SIZE_TOOLBAR_SLIDER = new Dimension(250, 45);
	private static final Dimension PROGRESS_BAR_DIMENSIONS = new Dimension(200, 20);
	private static final Dimension POPUP_ITEM_SIZE = new Dimension(30, 30);
	private static final int SLIDER_TRACK_LENGTH = 128;
	private static final int ICON_SIZE = 21;
	private static final String CARD_SLIDER = "slider";
	private static final String CARD_PROGRESS = "progress";
	private static final String CARD_SCRIPT = "script";
	private static final String TEXT_EXPLICIT_RANGE = "Set Explicit Value Range...";
	private static final String TEXT_RELATIVE_RANGE = "Set Relative Value Range...";
	private static final String TEXT_SLICE_RANGE = "Set Tool Slice Range...";
	private static final long serialVersionUID = 1L;

	/**
	 * Only the application and mode are stored; the window itself is built by createUI.
	 */
	public Toolbox(Mango mango, boolean applet) {
		this.mango = mango;
		this.applet = applet;
	}

	/**
	 * Builds the window: menus, buttons, labels, slider and popups. The location is left to the
	 * caller.
	 */
	public void createUI() {
		numberFormatter = new MangoNumberFormatter();
		valueFormatter = new MangoNumberFormatter(MangoNumberFormatter.LONG);

		SpringLayout spl = new SpringLayout();

		topPanel = new JPanel(new GridLayout(1, 1));
		topPanel.setPreferredSize(START_SIZE_TOOLBAR_TOP);
		topPanel.setBackground(MangoStyle.COLOR_BACKGROUND);
		topPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

		JPanel topPanelIn = new JPanel();
		topPanelIn.setBackground(Color.BLACK);
		topPanelIn.setLayout(spl);
		topPanel.add(topPanelIn);

		int topPanelWidth = (int) topPanel.getPreferredSize().getWidth();
		int topPanelHeight = (int) topPanel.getPreferredSize().getHeight();

		// Each action command comes back to actionPerformed below.
		coordinatesButton = makeButton(MangoStyle.ICON_COORDINATES.get(0), "coordinatesButtonToggle", true);
		roiEditButton = makeButton(MangoStyle.ICON_EDIT_ROI.get(0), "roiEditButtonToggle", true);
		overlayButton = makeButton(null, "overlayButtonToggle", true);
		voiButton = makeButton(MangoStyle.ICON_ROI_VOI.get(1), "voiButtonToggle", true);
		transformButton = makeButton(MangoStyle.ICON_TRANSFORM.get(0), "transformButtonToggle", true);
		cameraButton = makeButton(MangoStyle.ICON_CAMERA.get(0), "cameraButton", false);
		cameraButton.setPressedIcon(MangoStyle.ICON_CAMERA.get(1));
		cameraButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent me) {
				setSelectionMode(0);
			}
		});

		// A MangoColorButton, so a click on it does not count as a click outside the colour
		// picker, which would close the picker it is opening.
		roiButton = new MangoColorButton(-1, roiColorManager, mango);
		roiButton.setActionCommand("roiButtonToggle");
		roiButton.setBackground(MangoStyle.COLOR_BACKGROUND);
		roiButton.setFocusable(false);
		roiButton.addActionListener(this);
		roiButton.setPreferredSize(BUTTON_SIZE);
		roiButton.setMaximumSize(BUTTON_SIZE);
		roiButton.setMinimumSize(BUTTON_SIZE);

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

		mouseX = makeMouseLabel(MOUSE_LABEL_COLOR);
		mouseY = makeMouseLabel(MOUSE_LABEL_COLOR);
		mouseZ = makeMouseLabel(MOUSE_LABEL_COLOR);
		mouseValue = makeMouseLabel(Color.WHITE);
		mouseValue.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

		JPanel mousePanel = new JPanel(new GridLayout(1, 3));
		mousePanel.add(makeMouseLabelPanel("x", mouseX));
		mousePanel.add(makeMouseLabelPanel("y", mouseY));
		mousePanel.add(makeMouseLabelPanel("z", mouseZ));

		// The coordinates take the left 3/5 of the row and the value the right 2/5.
		topPanelIn.add(mousePanel);
		SpringLayout.Constraints mouseConstraints = spl.getConstraints(mousePanel);
		mouseConstraints.setX(Spring.constant(0));
		mouseConstraints.setY(Spring.constant(0));
		mouseConstraints.setWidth(Spring.constant((topPanelWidth * 3) / 5));

		topPanelIn.add(mouseValue);
		SpringLayout.Constraints mouseVConstraints = spl.getConstraints(mouseValue);
		mouseVConstraints.setX(Spring.constant((topPanelWidth / 5) * 3));
		mouseVConstraints.setY(Spring.constant((int) (topPanelHeight / 3.5)));
		mouseVConstraints.setWidth(Spring.constant((topPanelWidth * 2) / 5));

		// The images are grey ramps; the current colour tables filter them into the slider track
		// and the overlay icons.
		lutImage = new BufferedImage(SLIDER_TRACK_LENGTH, 10, BufferedImage.TYPE_INT_ARGB);
		lutImageFiltered = new BufferedImage(SLIDER_TRACK_LENGTH, 10, BufferedImage.TYPE_INT_ARGB);
		fillRamp(((DataBufferInt) lutImage.getRaster().getDataBuffer()).getData(), SLIDER_TRACK_LENGTH, 10);
		lutManager = LookupTableManager.createLookupTableManager(LookupTableManager.TYPE_GREYSCALE, true);
		lutManager.initLUT();

		makeSliderPanel();
		updateLUTImage();

		baseImage = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		baseImageFiltered = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		fillRamp(((DataBufferInt) baseImage.getRaster().getDataBuffer()).getData(), ICON_SIZE, ICON_SIZE);

		overlayImages = new BufferedImage[OverlayManager.MAX_NUM];
		overlayImagesFiltered = new BufferedImage[OverlayManager.MAX_NUM];
		overlayImageIcons = new ImageIcon[OverlayManager.MAX_NUM];

		for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
			overlayImages[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			overlayImagesFiltered[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			fillRamp(((DataBufferInt) overlayImages[ctr].getRaster().getDataBuffer()).getData(), ICON_SIZE, ICON_SIZE);
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}

		updateBaseImageIconLUTImage();
		baseImageIcon = new ImageIcon(baseImageFiltered);
		overlayButton.setIcon(baseImageIcon);

		header = new ToolboxWindowHeader(this, 15);

		makeMenu();
		makeROIEditPopupMenu();

		popupOverlay = new JPopupMenu();
		popupOverlay.addPopupMenuListener(this);

		popupCoordinate = new JPopupMenu();
		popupCoordinate.addPopupMenuListener(this);

		makeLabelsPanel();

		mainPanelSub = new JPanel();
		mainPanelSub.setLayout(new BoxLayout(mainPanelSub, BoxLayout.Y_AXIS));
		mainPanelSub.setBackground(MangoStyle.COLOR_BACKGROUND);
		mainPanelSub.add(menu);
		mainPanelSub.add(Box.createVerticalStrut(2));
		mainPanelSub.add(topPanel);
		mainPanelSub.add(buttonPanel);
		mainPanelSub.add(sliderPanel);
		mainPanelSub.setBorder(BorderFactory.createEtchedBorder());

		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBackground(MangoStyle.COLOR_BACKGROUND);
		// The header stands in for the native title bar, which setUndecorated removes.
		mainPanel.add(header);
		mainPanel.add(mainPanelSub);

		updateCoordinatePopupMenu();
		updateMouseLabelOutOfBounds(true);
		updateAfterToolRangeChange();
		setEnabledItems(false, false);

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		setIconImage(MangoStyle.ICON_APP.getImage());
		setTitle("Mango");
		// Closing goes through dispose, which ends the program.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setResizable(false);
		// Must come before pack, which makes the frame displayable.
		setUndecorated(true);
		validate();
		pack();

		updateCoordinateType(mango.isToolboxCoordinateCurrentSlice());
		updateMangoColorButton();
		updateFocusState();
		updateTextFieldState();
		repaint();
	}

	/**
	 * Exits the program if it isn't already exiting. The window itself is released by forceDispose.
	 */
	@Override
	public void dispose() {
		if (!mango.isExiting()) {
			mango.exitProgram();
		}
	}

	/**
	 * Releases the window, which dispose alone never does.
	 */
	public void forceDispose() {
		super.dispose();
	}

	/**
	 * Closes the popups on every hide or show.
	 */
	@Override
	public void setVisible(boolean bool) {
		closePopups();
		super.setVisible(bool);
	}

	public void closePopups() {
		if (hasUI()) {
			popupROIEdit.setVisible(false);
			popupOverlay.setVisible(false);
			popupCoordinate.setVisible(false);
		}

		closeColorPickerPopup();
	}

	// ToolboxWindowHeaderUser

	/**
	 * Raises the current viewer and then the toolbox above it.
	 */
	@Override
	public void headerPanelClicked() {
		if (currentViewer != null) {
			currentViewer.frameToFront();
			toFront();
		}
	}

	@Override
	public void headerPanelDoubleClicked() {
		// a double click has no action of its own; the click before it already raised the windows
	}

	@Override
	public void headerPanelShiftClicked() {
		// a shift click has no action of its own; the click before it already raised the windows
	}

	/**
	 * Resumes every script waiting for user input and shows the slider again.
	 */
	@Override
	public void wakeAllScriptThreads() {
		scriptPaused = false;

		if (hasUI()) {
			updateBottomPanel();
		}

		SliceViewer[] viewers = Mango.getAllSliceViewers();

		for (SliceViewer viewer : viewers) {
			viewer.continueScript();
		}
	}

	/**
	 * Called from a script thread that waits for user input. The toolbox then shows a button that
	 * resumes it.
	 */
	public void pauseScriptThread() {
		scriptPaused = true;

		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			@Override
			public void run() {
				if (hasUI()) {
					updateBottomPanel();
					toFront();
				}
			}
		});
	}

	// State of the current viewer

	public SliceViewer getCurrentViewer() {
		return currentViewer;
	}

	/**
	 * Makes the viewer current and shows its current volume, overlays, transform, ROI colour and
	 * range. A min or max field touched while the viewer's frame was inactive is touched again now.
	 */
	public void setCurrentViewer(SliceViewer viewer) {
		currentViewer = viewer;

		if (!hasUI()) {
			return;
		}

		if (currentViewer == null) {
			clearCurrentState(false);
			return;
		}

		closePopups();
		updateOverlayButtonIcons();
		updateOverlayButton();
		updateTransformPopupMenu();
		updateCoordinatePopupMenu();
		updateBottomPanel();
		updateSlider();
		updateMangoColorButton();
		updateFocusState();
		updateTextFieldState();

		clearTextFieldTouches();

		// Only one pending touch is replayed, the min field before the max field.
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

	/**
	 * Refreshes the buttons, popups, slider and fields from the current viewer.
	 */
	public void updateCurrentState() {
		if ((currentViewer != null) && hasUI()) {
			updateOverlayButtonIcons();
			updateOverlayButton();
			updateTransformPopupMenu();
			updateCoordinatePopupMenu();
			updateSlider();
			updateMangoColorButton();
			updateTextFieldState();
		}
	}

	/**
	 * Forgets the current viewer and resets the coordinate type, ROI tool, VOI mode and global
	 * range.
	 */
	public void clearCurrentState() {
		clearCurrentState(true);
	}

	private void clearCurrentState(boolean resetGlobalState) {
		currentViewer = null;

		if (resetGlobalState) {
			coordinateType = 0;
			roiEditMode = 0;
			selectionMode = 0;
			voiMode = true;
			globalScreenMax = 0;
			globalScreenMin = 0;
		}

		if (!hasUI()) {
			return;
		}

		if (resetGlobalState) {
			coordinatesButton.setIcon(MangoStyle.ICON_COORDINATES.get(0));
			setShowLabels(false);
			roiEditButton.setIcon(MangoStyle.ICON_EDIT_ROI.get(0));
			voiButton.setIcon(MangoStyle.ICON_ROI_VOI.get(1));
		}

		reconcileTransformButton();
		updateBaseImageIconLUTImage();
		overlayButton.setIcon(baseImageIcon);
		updateMangoColorButton();

		slider.setValueAt(0, 0);
		slider.setValueAt(127, 1);
		slider.setValueAt(255, 2);
		updateLUTImage();
		slider.repaint();
		updateMouseLabelOutOfBounds(true);

		textFieldMin.setText("");
		textFieldMax.setText("");
		closePopups();

		updateFocusState();
		updateTextFieldState();
	}

	/**
	 * Enables the controls for the current viewer. Slice-only controls are off while a surface or
	 * projection window is the active one.
	 */
	public void updateEnabledItems() {
		boolean hasViewer = currentViewer != null;
		Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		boolean isSliceViewer = hasViewer && !(active instanceof SurfaceFrame) && !(active instanceof ProjectionFrame);
		setEnabledItems(hasViewer, isSliceViewer);
	}

	public void setEnabledItems(boolean b, boolean sliceViewer) {
		sliceItemsEnabled = b && sliceViewer;

		if (!hasUI()) {
			return;
		}

		coordinatesButton.setEnabled(b);
		roiButton.setEnabled(b);
		cameraButton.setEnabled(b);
		roiEditButton.setEnabled(sliceItemsEnabled);
		overlayButton.setEnabled(sliceItemsEnabled);
		voiButton.setEnabled(sliceItemsEnabled);
		textFieldMin.setEnabled(sliceItemsEnabled);
		textFieldMax.setEnabled(sliceItemsEnabled);
		updateTransformPopupMenu();

		// A logical volume keeps its slider disabled.
		ScreenVolume sv = getCurrentScreenVolume();

		if ((sv != null) && sv.isLogical()) {
			slider.setEnabled(false);
		} else {
			slider.setEnabled(sliceItemsEnabled);
		}
	}

	/**
	 * The toolbox takes focus only while no viewer is open, so that keys reach the viewers.
	 */
	public void updateFocusState() {
		if (!hasUI()) {
			return;
		}

		// Left alone while minimized.
		if (getState() != Frame.ICONIFIED) {
			if (Mango.hasOrthogonalViewer()) {
				if (getFocusableWindowState()) {
					setFocusableWindowState(false);

					if (isFocusableWindow()) {
						setVisible(false);
						setVisible(true);
					}

					// The fields cannot be edited once the window loses focus, so a pending edit is
					// dropped.
					textFieldMaxTouched = false;
					textFieldMinTouched = false;
				}
			} else if (!getFocusableWindowState()) {
				setFocusableWindowState(true);

				if (!isFocusableWindow()) {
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

	// Modes

	public boolean isGlobal() {
		return global;
	}

	public boolean isOverlayGroup() {
		return overlayGroup;
	}

	public boolean isVOIMode() {
		return voiMode;
	}

	/**
	 * Switches between drawing in all slices (VOI) and in the current slice only (ROI).
	 */
	public void setVOIMode(boolean multislice) {
		voiMode = multislice;

		if (hasUI()) {
			voiButton.setIcon(MangoStyle.ICON_ROI_VOI.get(voiMode ? 1 : 0));
		}

		if (currentViewer != null) {
			currentViewer.updateVOIMode();
		}
	}

	public boolean isUsingFixedTimeseriesRange() {
		return fixedRange;
	}

	/**
	 * Bit 4 of the coordinate type marks world coordinates.
	 */
	public boolean isWorldMode() {
		return (coordinateType & 4) != 0;
	}

	/**
	 * Bit 2 of the coordinate type marks millimetre coordinates.
	 */
	private boolean isMMMode() {
		return (coordinateType & 2) != 0;
	}

	/**
	 * 0 is index; bits 2 (mm), 4 (world) and 8 (atlas labels) may be set.
	 */
	public int getCoordinateType() {
		return coordinateType;
	}

	public int getROIEditMode() {
		return roiEditMode;
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	/**
	 * Modes 1 to 4 (window, zoom, pan, select) show their icon on the ROI tool button; any other
	 * value shows the ROI tool again.
	 */
	public void setSelectionMode(int mode) {
		selectionMode = mode;

		if (!hasUI()) {
			return;
		}

		if ((mode >= 1) && (mode <= 4)) {
			roiEditButton.setIcon(MangoStyle.ICON_NAV_CONTROLS.get(mode));
		} else {
			setROIEditMode(getROIEditMode());
		}
	}

	/**
	 * 0 is navigation, 1 to 6 paint, 7 to 11 trace and 12 to 17 magic wand. Each group remembers its
	 * last tool. Other values change nothing but still refresh the button.
	 */
	public void setROIEditMode(int val) {
		int oldMode = roiEditMode;

		if (val == 0) {
			roiEditMode = val;
		} else if ((val >= 1) && (val <= 6)) {
			roiPaintMode = val;
			roiEditMode = val;
		} else if ((val >= 7) && (val <= 11)) {
			roiTraceMode = val;
			roiEditMode = val;
		} else if ((val >= 12) && (val <= 17)) {
			roiMagicMode = val;
			roiEditMode = val;
		}

		if (oldMode != roiEditMode) {
			mango.clearActivePolylines();
			mango.setRecentTool(roiEditMode);
		}

		if (hasUI()) {
			roiSubMenuPaint.setIcon(MangoStyle.ICON_EDIT_ROI.get(roiPaintMode));
			roiSubMenuTrace.setIcon(MangoStyle.ICON_EDIT_ROI.get(roiTraceMode));
			roiSubMenuMagic.setIcon(MangoStyle.ICON_EDIT_ROI.get(roiMagicMode));
			roiEditButton.setIcon(MangoStyle.ICON_EDIT_ROI.get(roiEditMode));
			popupROIEdit.setVisible(false);
		}
	}

	/**
	 * Shows the current viewer's ROI colour, and its label as the tool tip, on the ROI button.
	 */
	public void updateMangoColorButton() {
		if (!hasUI()) {
			return;
		}

		if (currentViewer != null) {
			int current = currentViewer.getROIManager().getCurrentROI();
			roiButton.setColor(current, currentViewer.getROIManager().getROILabel(current));
		} else {
			roiButton.setColor(-1, null);
		}
	}

	/**
	 * Shows the colour picker of the current viewer's ROI colours below the ROI button.
	 */
	public void showROIColorPicker() {
		if ((currentViewer == null) || !hasUI() || !roiButton.isShowing()) {
			return;
		}

		closeColorPickerPopup();

		MangoColorPicker picker = new MangoColorPicker(currentViewer.getROIManager(), this, this, currentViewer.getROIManager(),
				currentViewer.getROIManager().getBuffer().getMaximumColors());
		Point loc = roiButton.getLocationOnScreen();
		popupColorPicker = PopupFactory.getSharedInstance().getPopup(roiButton, picker, loc.x, loc.y + BUTTON_SIZE.height);
		popupColorPicker.show();
	}

	@Override
	public void closeColorPickerPopup() {
		if (popupColorPicker != null) {
			popupColorPicker.hide();
			popupColorPicker = null;
		}
	}

	@Override
	public void colorSelected(int color) {
		closeColorPickerPopup();

		if (currentViewer != null) {
			currentViewer.setROIColor(color);
		}
	}

	@Override
	public void editColorLabels() {
		closeColorPickerPopup();

		if (currentViewer != null) {
			currentViewer.showROIStaticLabelDialog();
		}
	}

	@Override
	public void addMoreColors() {
		closeColorPickerPopup();

		if (currentViewer != null) {
			currentViewer.doAddMoreROIColors();
		}
	}

	@Override
	public void openInspector() {
		closeColorPickerPopup();

		if (currentViewer != null) {
			currentViewer.showROIInspector();
		}
	}

	/**
	 * Takes a picture as the camera button does.
	 */
	public void takePicture() {
		if (hasUI()) {
			cameraButton.doClick();
		} else if (currentViewer != null) {
			mango.doCapture(false, currentViewer);
		}
	}

	/**
	 * Updates the explicit and relative value range items after the smart tool range changed. Only
	 * one of the two ranges is in use at a time.
	 */
	public void updateAfterToolRangeChange() {
		if (!hasUI()) {
			return;
		}

		if (mango.isUsingSmartTools()) {
			String text = TEXT_EXPLICIT_RANGE + " (" + numberFormatter.format(mango.getSmartToolsRangeMin()) + " to "
					+ numberFormatter.format(mango.getSmartToolsRangeMax()) + ")";
			setRangeItem.setText(text);
			setRangeItem2.setText(text);
			setRangeItem3.setText(text);
			magicWandRange.setText(TEXT_RELATIVE_RANGE);
			magicWandRange.setEnabled(false);
		} else {
			setRangeItem.setText(TEXT_EXPLICIT_RANGE);
			setRangeItem2.setText(TEXT_EXPLICIT_RANGE);
			setRangeItem3.setText(TEXT_EXPLICIT_RANGE);
			magicWandRange.setText(TEXT_RELATIVE_RANGE + " (" + numberFormatter.format(mango.getMagicWandRange()) + ")");
			magicWandRange.setEnabled(true);
		}
	}

	/**
	 * Updates the relative value range item after the magic wand range changed.
	 */
	public void updateAfterToolRelativeRangeChnage() {
		if (hasUI() && !mango.isUsingSmartTools()) {
			magicWandRange.setText(TEXT_RELATIVE_RANGE + " (" + numberFormatter.format(mango.getMagicWandRange()) + ")");
		}
	}

	// Coordinates and labels

	/**
	 * Sets the coordinate type (0 index, 4 world; 8 is added while an atlas is chosen) and updates
	 * the viewers and surfaces.
	 */
	public void updateCoordinate(int index) {
		boolean forceUpdate = ((0 & coordinateType) != (0 & index)) || ((4 & coordinateType) != (4 & index));

		coordinateType = index;

		if ((coordinateType != 0) && (currentAtlas != null)) {
			coordinateType |= 8;
		}

		if (hasUI()) {
			if (index == 0) {
				coordinatesButton.setIcon(MangoStyle.ICON_COORDINATES.get(0));
			} else if ((index & 2) != 0) {
				coordinatesButton.setIcon(MangoStyle.ICON_COORDINATES.get(1));
			} else if ((index & 4) != 0) {
				coordinatesButton.setIcon(MangoStyle.ICON_COORDINATES.get(2));
			}

			setShowLabels((coordinateType & 8) != 0);
			updateTransformPopupMenu();
			updateCoordinatePopupMenu();
		}

		mango.coordinateTypeSelectionChanged(forceUpdate);
		mango.updateScreenSlices();
		mango.repaintAllViewers();
		Mango.updateAllViewerFrames();
		Mango.updateAllSurfaces();

		updateMouseLabelInfo();
	}

	/**
	 * Chooses whether the labels follow the mouse (false) or show the crosshair position (true).
	 */
	public void updateCoordinateType(boolean currentSlice) {
		coordinateCurrentSlice = currentSlice;

		if (hasUI()) {
			Color color = coordinateCurrentSlice ? POSITION_LABEL_COLOR : MOUSE_LABEL_COLOR;
			mouseX.setForeground(color);
			mouseY.setForeground(color);
			mouseZ.setForeground(color);
		}
	}

	/**
	 * Shows the crosshair position of the current viewer and the value there.
	 */
	public void updateCoordinateDisplay() {
		if (!hasUI()) {
			return;
		}

		if ((currentViewer != null) && currentViewer.isReady()) {
			currentViewer.getCurrentIndex(currentCoor);
			xLoc = currentCoor.xInt;
			yLoc = currentCoor.yInt;
			zLoc = currentCoor.zInt;
			updateLabels();
		} else {
			updateMouseLabelOutOfBounds(true);
		}
	}

	/**
	 * Refreshes the labels: the crosshair position, or the mouse position while it is in a slice.
	 */
	public void updateMouseLabelInfo() {
		if (coordinateCurrentSlice) {
			updateCoordinateDisplay();
		} else if ((mousePlane != -1) && hasUI()) {
			updateLabels();
		}
	}

	/**
	 * Takes the mouse position in a slice. Slice direction 0 (axial) fixes z at the axial slice, 1
	 * (coronal) fixes y and 2 (sagittal) fixes x. Ignored while the labels show the crosshairs.
	 */
	public void updateMouseLabelInfo(ScreenSlice aScreenSlice, Point current, boolean isIn) {
		if (coordinateCurrentSlice || !hasUI() || (currentViewer == null)) {
			return;
		}

		mousePlane = aScreenSlice.getSliceDirection();

		if (isIn) {
			if (mousePlane == 0) {
				xLoc = current.x;
				yLoc = current.y;
				zLoc = currentViewer.getAxialSliceNumber();
			} else if (mousePlane == 1) {
				xLoc = current.x;
				yLoc = currentViewer.getCoronalSliceNumber();
				zLoc = current.y;
			} else {
				xLoc = currentViewer.getSagittalSliceNumber();
				yLoc = current.x;
				zLoc = current.y;
			}

			updateLabels();
		} else {
			updateMouseLabelOutOfBounds(false);
		}
	}

	/**
	 * Moves the shown position by inc along the slice type the mouse is in (0 moves z, 1 y, 2 x);
	 * type 3 (a time step) refreshes the value only.
	 */
	public void setMouseLabelInfoIncrement(int i, int inc) {
		if (!hasUI()) {
			return;
		}

		if (coordinateCurrentSlice) {
			updateCoordinateDisplay();
		} else if (i == mousePlane) {
			if (i == 0) {
				zLoc += inc;
			} else if (i == 1) {
				yLoc += inc;
			} else if (i == 2) {
				xLoc += inc;
			}

			updateLabels();
		} else if (i == 3) {
			updateLabels();
		}
	}

	/**
	 * Blanks the labels when the mouse leaves the slices; the crosshair position stays shown.
	 */
	public void updateMouseLabelOutOfBounds() {
		if (coordinateCurrentSlice) {
			updateCoordinateDisplay();
		} else if (hasUI()) {
			updateMouseLabelOutOfBounds(false);
		}
	}

	/**
	 * Shows "0" (updateCount) or nothing in the labels.
	 */
	private void updateMouseLabelOutOfBounds(boolean updateCount) {
		mousePlane = -1;

		String text = updateCount ? "0" : "";
		mouseX.setText(text);
		mouseY.setText(text);
		mouseZ.setText(text);
		mouseValue.setText(text);

		labelsTD1.setText(" ");
		labelsTD2.setText(" ");
		labelsTD3.setText(" ");
		labelsTD4.setText(" ");
	}

	/**
	 * Shows xLoc, yLoc and zLoc in the current coordinate type with the value of the current volume
	 * there, and the atlas labels for that position. Any failure shows -1.
	 */
	private void updateLabels() {
		if (currentViewer == null) {
			return;
		}

		try {
			ScreenVolume sv = currentViewer.getCurrentScreenVolume();

			if (sv == null) {
				sv = currentViewer.getBaseScreenVolume();
			}

			double value = currentViewer.isVolumeWillBeReloaded() ? 0 : findValue(sv);

			if (isWorldMode() || isMMMode()) {
				currentCoor.setValues(xLoc, yLoc, zLoc);
				currentViewer.getCurrentCoordinate(currentCoor, currentCoor);

				formatLabels(currentCoor.xDbl, currentCoor.yDbl, currentCoor.zDbl, value);

				if (((coordinateType & 8) != 0) && (currentAtlas != null)) {
					String[] labels = currentAtlas.getLabel(currentCoor.xDbl, currentCoor.yDbl, currentCoor.zDbl);

					if (labels != null) {
						int maxLabels = currentAtlas.getMaxReturnedLabels();

						for (int ctr = 0; ctr < labels.length; ctr++) {
							labels[ctr] = validateLabel(labels[ctr], ctr, maxLabels);
						}

						formatAtlasLabels(labels);
					}
				}
			} else {
				formatLabels(xLoc, yLoc, zLoc, value);
			}
		} catch (Exception ex) {
			AppLogger.warn(ex);
			formatLabels(-1.0, -1.0, -1.0, -1.0);
		}
	}

	/**
	 * The value of the volume at xLoc, yLoc, zLoc of the base volume's index space. In world mode it
	 * is sampled at the millimetre offset from the base origin (y and z run the other way); an
	 * overlay in index mode is sampled at index times the base voxel size.
	 */
	private double findValue(ScreenVolume sv) {
		Volume vol = sv.getVolume();
		Volume baseVol = currentViewer.getBaseVolume();

		if (isWorldMode()) {
			Coordinate origin = currentViewer.getOrigin();
			return vol.getVoxelValueAtCoordinate((xLoc - origin.xInt) * baseVol.getXSize(), (origin.yInt - yLoc) * baseVol.getYSize(),
					(origin.zInt - zLoc) * baseVol.getZSize(), sv.isUsingTransform());
		} else if (sv.isBaseImage()) {
			return vol.getVoxelValueAtIndex(xLoc, yLoc, zLoc, sv.isUsingTransform());
		} else {
			return vol.getVoxelValueAtMM(xLoc * baseVol.getXSize(), yLoc * baseVol.getYSize(), zLoc * baseVol.getZSize(), sv.isUsingTransform(), 0);
		}
	}

	/**
	 * Cuts a label to one row of 45 characters, or to 23 where two labels share a row. An empty
	 * label becomes a space.
	 */
	private String validateLabel(String label, int ctr, int maxLabels) {
		if (label == null || label.length() == 0) {
			return " ";
		}

		int width = Atlas.MAX_LABEL_LENGTH_ONE_COLUMN;

		if ((maxLabels >= 4) || ((maxLabels == 3) && (ctr <= 2))) {
			width = Atlas.MAX_LABEL_LENGTH_TWO_COLUMN;
		}

		if (label.length() > width) {
			return label.substring(0, width);
		}

		return label;
	}

	/**
	 * Shows a position with no value.
	 */
	public void formatLabels(double x, double y, double z) {
		if (hasUI()) {
			mouseX.setText(numberFormatter.format(x));
			mouseY.setText(numberFormatter.format(y));
			mouseZ.setText(numberFormatter.format(z));
			mouseValue.setText("");
		}
	}

	private void formatLabels(double x, double y, double z, double v) {
		mouseX.setText(numberFormatter.format(x));
		mouseY.setText(numberFormatter.format(y));
		mouseZ.setText(numberFormatter.format(z));
		mouseValue.setText(valueFormatter.format(v));
	}

	/**
	 * Labels 1 and 2 go to the left column and 3 and 4 to the right, row by row.
	 */
	public void formatAtlasLabels(String[] s) {
		if ((s != null) && hasUI()) {
			if (s.length > 0) {
				labelsTD1.setText(s[0]);
			}

			if (s.length > 1) {
				labelsTD3.setText(s[1]);
			}

			if (s.length > 2) {
				labelsTD2.setText(s[2]);
			}

			if (s.length > 3) {
				labelsTD4.setText(s[3]);
			}
		}
	}

	public boolean isShowingLabels() {
		return tdLabelPanelAdded;
	}

	/**
	 * Shows or hides the atlas labels row; the window grows or shrinks by its height.
	 */
	public void setShowLabels(final boolean bool) {
		if (!hasUI()) {
			return;
		}

		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			@Override
			public void run() {
				if (bool && !tdLabelPanelAdded) {
					int compIndex = 0;

					for (int ctr = 0; ctr < mainPanelSub.getComponentCount(); ctr++) {
						if (mainPanelSub.getComponent(ctr) == topPanel) {
							compIndex = ctr;
							break;
						}
					}

					mainPanelSub.add(labelsPanel, compIndex + 1);
					setSize(getSize().width, getSize().height + START_SIZE_TOOLBAR_TOP.height);
					tdLabelPanelAdded = true;
				} else if (!bool && tdLabelPanelAdded) {
					mainPanelSub.remove(labelsPanel);
					setSize(getSize().width, getSize().height - START_SIZE_TOOLBAR_TOP.height);
					tdLabelPanelAdded = false;
				}

				mainPanelSub.revalidate();
				mainPanelSub.repaint();
				validate();
				repaint();
			}
		});
	}

	private void makeLabelsPanel() {
		labelsPanel = new JPanel(new BorderLayout());
		labelsPanel.setPreferredSize(START_SIZE_TOOLBAR_TOP);
		labelsPanel.setBackground(MangoStyle.COLOR_BACKGROUND);
		labelsPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 4));

		labelsTD1 = makeAtlasLabel();
		labelsTD2 = makeAtlasLabel();
		labelsTD3 = makeAtlasLabel();
		labelsTD4 = makeAtlasLabel();
	}

	private JLabel makeAtlasLabel() {
		JLabel label = new JLabel(" ");
		label.setForeground(MOUSE_LABEL_COLOR);
		label.setFont(new Font("SansSerif", Font.BOLD, 11));
		return label;
	}

	/**
	 * Lays out up to four atlas labels: 1 and 2 share the top row, 3 and 4 the bottom row. The last
	 * row's left label is white, the others orange on the left and white on the right.
	 */
	private void updateLabelsPanel(int numLabelsVal) {
		int numLabels = Math.min(numLabelsVal, 4);
		labelsPanel.removeAll();

		JPanel labelTopPanel = new JPanel();
		labelTopPanel.setLayout(new BoxLayout(labelTopPanel, BoxLayout.X_AXIS));
		labelTopPanel.add(makeAtlasLabelCell(labelsTD1, true));

		if (numLabels >= 3) {
			labelTopPanel.add(makeAtlasLabelCell(labelsTD2, false));
		}

		JPanel labelBottomPanel = null;

		if (numLabels >= 2) {
			labelBottomPanel = new JPanel();
			labelBottomPanel.setLayout(new BoxLayout(labelBottomPanel, BoxLayout.X_AXIS));
			labelBottomPanel.add(makeAtlasLabelCell(labelsTD3, true));

			if (numLabels >= 4) {
				labelBottomPanel.add(makeAtlasLabelCell(labelsTD4, false));
			}
		}

		labelsTD1.setForeground((numLabels <= 1) ? Color.WHITE : MOUSE_LABEL_COLOR);
		labelsTD2.setForeground(Color.WHITE);
		labelsTD3.setForeground((numLabels == 2) ? Color.WHITE : MOUSE_LABEL_COLOR);
		labelsTD4.setForeground(Color.WHITE);

		JPanel labelsPanelIn = new JPanel();
		labelsPanelIn.setLayout(new BoxLayout(labelsPanelIn, BoxLayout.Y_AXIS));
		labelsPanelIn.add(Box.createVerticalGlue());
		labelsPanelIn.add(labelTopPanel);

		if (labelBottomPanel != null) {
			labelsPanelIn.add(Box.createVerticalGlue());
			labelsPanelIn.add(labelBottomPanel);
		}

		labelsPanelIn.add(Box.createVerticalGlue());
		SwingWidgetUtilities.colorBackgroundOfAllComponents(labelsPanelIn, Color.BLACK);
		labelsPanel.add(labelsPanelIn, BorderLayout.CENTER);
		labelsPanel.revalidate();
	}

	/**
	 * A label with a 4 pixel gap on its outer side, stretching across its half of the row.
	 */
	private JPanel makeAtlasLabelCell(JLabel label, boolean left) {
		JPanel cell = new JPanel();
		cell.setLayout(new BoxLayout(cell, BoxLayout.X_AXIS));

		if (left) {
			cell.add(Box.createHorizontalStrut(4));
			cell.add(label);
			cell.add(Box.createHorizontalGlue());
		} else {
			cell.add(Box.createHorizontalGlue());
			cell.add(label);
			cell.add(Box.createHorizontalStrut(4));
		}

		cell.setMaximumSize(new Dimension(Integer.MAX_VALUE, cell.getPreferredSize().height));
		cell.setMinimumSize(new Dimension(1, cell.getPreferredSize().height));
		return cell;
	}

	// Atlases and loaders

	/**
	 * Adds an atlas to the atlas menu, which stays sorted by name.
	 */
	public void addAtlas(Atlas atlas) {
		allAtlases.add(atlas);
		Collections.sort(allAtlases, new AtlasComparator());

		if (hasUI()) {
			updateCoordinatePopupMenu();
		}
	}

	public Atlas[] getAllAtlases() {
		return allAtlases.toArray(new Atlas[allAtlases.size()]);
	}

	public Atlas getCurrentAtlas() {
		return currentAtlas;
	}

	/**
	 * Returns the atlas of that name, loaded, or null if there is none.
	 */
	public Atlas getAtlas(String name) {
		for (Atlas atlas : allAtlases) {
			if (name.equals(PluginManagerDialog.getPluginName(atlas))) {
				loadAtlas(atlas);
				return atlas;
			}
		}

		return null;
	}

	/**
	 * Chooses the atlas of that name; null, "None" or an unknown name chooses no atlas.
	 */
	public void setAtlasByName(String name) {
		Atlas atlas = null;

		if ((name != null) && !name.equals("None")) {
			for (Atlas aAtlas : allAtlases) {
				if (name.equals(PluginManagerDialog.getPluginName(aAtlas))) {
					atlas = aAtlas;
					break;
				}
			}
		}

		setAtlas(atlas);
	}

	/**
	 * Chooses the atlas whose labels are shown, and switches to world coordinates with labels; no
	 * atlas drops the label bit.
	 */
	public void setAtlas(Atlas atlas) {
		currentAtlas = atlas;

		if (currentAtlas != null) {
			loadAtlas(currentAtlas);

			if (hasUI()) {
				updateLabelsPanel(currentAtlas.getMaxReturnedLabels());
			}

			updateCoordinate(12);
		} else {
			updateCoordinate(coordinateType & ~8);
		}
	}

	/**
	 * Each atlas is read from the temporary folder once.
	 */
	private void loadAtlas(Atlas atlas) {
		if (!loadedAtlases.contains(atlas)) {
			atlas.loadAtlas(Platform.getTempDir());
			loadedAtlases.add(atlas);
		}
	}

	public void addLoader(ImageLoader il) {
		allLoaders.add(il);
	}

	/**
	 * The list itself, not a copy.
	 */
	public Vector<ImageLoader> getLoaders() {
		return allLoaders;
	}

	// Associated windows

	/**
	 * Lists a window in the Window menu until it closes.
	 */
	public void associateWindow(final ToolboxAssociated window) {
		if (associatedWindows.contains(window)) {
			return;
		}

		associatedWindows.add(window);
		window.getWindow().addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				associatedWindows.remove(window);
				updateFocusState();
			}
		});
	}

	public void deassociateWindow(ToolboxAssociated window) {
		associatedWindows.remove(window);
	}

	/**
	 * Disposing fires no windowClosing, so the list is cleared here.
	 */
	public void disposeAssociatedWindows() {
		for (ToolboxAssociated window : new Vector<ToolboxAssociated>(associatedWindows)) {
			window.getWindow().setVisible(false);
			window.getWindow().dispose();
		}

		associatedWindows.removeAllElements();
	}

	public void minimizeAllAssociatedWindows() {
		for (ToolboxAssociated window : associatedWindows) {
			window.getWindow().setState(Frame.ICONIFIED);
		}
	}

	public void bringToFrontAllAssociatedWindows() {
		for (ToolboxAssociated window : associatedWindows) {
			window.getWindow().setState(Frame.NORMAL);
			window.getWindow().toFront();
		}
	}

	/**
	 * The only associated window goes below the toolbox. Otherwise the next window goes 12 pixels
	 * right of and below the farthest ones, or is centred on the toolbox if it would not fit.
	 */
	public Point getNextAssociatedWindowLocation(Window nextWindow) {
		int rightMost = getLocation().x;
		int southMost = getLocation().y;

		if (associatedWindows.size() <= 1) {
			return new Point(rightMost, southMost + getSize().height + 20);
		}

		for (ToolboxAssociated window : associatedWindows) {
			Point loc = window.getWindow().getLocation();

			if (loc.x > rightMost) {
				rightMost = loc.x;
			}

			if (loc.y > southMost) {
				southMost = loc.y;
			}
		}

		Point nextLoc = new Point(rightMost + 12, southMost + 12);
		Dimension nextDim = nextWindow.getSize();

		if (!DisplayUtils.isValidLocation(new Point(nextLoc.x + nextDim.width, nextLoc.y + nextDim.height))) {
			nextLoc = DisplayUtils.getCenterDialogLocation(this, nextDim);
		}

		return nextLoc;
	}

	// Global range

	public double getGlobalScreenMin() {
		return globalScreenMin;
	}

	public double getGlobalScreenMax() {
		return globalScreenMax;
	}

	public double getGlobalScreenRatio() {
		return globalScreenRatio;
	}

	public void setGlobalScreenRatio(double in) {
		globalScreenRatio = in;
	}

	/**
	 * The global range in global mode, else the current volume's range.
	 */
	public double getScreenMin() {
		ScreenVolume sv = getCurrentScreenVolume();

		if (global || (sv == null)) {
			return globalScreenMin;
		}

		return sv.getScreenMin();
	}

	public double getScreenMax() {
		ScreenVolume sv = getCurrentScreenVolume();

		if (global || (sv == null)) {
			return globalScreenMax;
		}

		return sv.getScreenMax();
	}

	/**
	 * In global mode the base image takes the global range; every other volume its own.
	 */
	public float getScreenMinOf(ScreenVolume sv) {
		if (global && sv.isBaseImage()) {
			return (float) globalScreenMin;
		}

		return (float) sv.getScreenMin();
	}

	public float getScreenMaxOf(ScreenVolume sv) {
		if (global && sv.isBaseImage()) {
			return (float) globalScreenMax;
		}

		return (float) sv.getScreenMax();
	}

	/**
	 * The value at the lowest colour table index in use: minLUT / (255 / (max - min)) + min.
	 */
	public float getDynamicScreenMinOf(ScreenVolume sv) {
		return (float) lutIndexToValue(sv, sv.getLookupTableManager().getMinLUT());
	}

	public float getDynamicScreenMaxOf(ScreenVolume sv) {
		return (float) lutIndexToValue(sv, sv.getLookupTableManager().getMaxLUT());
	}

	private double lutIndexToValue(ScreenVolume sv, int index) {
		double min = getScreenMinOf(sv);
		double max = getScreenMaxOf(sv);
		return (index / (255.0 / (max - min))) + min;
	}

	/**
	 * Sets the global range, as the window and level keys do in global mode.
	 */
	public void setGlobalRange(double min, double max) {
		globalScreenMin = min;
		globalScreenMax = max;
		mango.updateScreenRatios();
		Mango.forceImageUpdate();
		mango.updateScreenSlices();
	}

	/**
	 * Sets the global range to the range of all open images.
	 */
	public void updateGlobalRange() {
		if (currentViewer != null) {
			resetSliderValues(true);
			globalScreenMin = mango.findGlobalMin();
			globalScreenMax = mango.findGlobalMax();

			updateLUTInfo(true);
			mango.updateScreenRatios();
			mango.updateScreenSlices();
		}
	}

	/**
	 * Called when a viewer opens in global mode. A range of exactly 0 to 0 counts as unset: it is
	 * first taken from all images and otherwise from the given range.
	 */
	public void updateGlobalState(double aMin, double aMax) {
		if ((globalScreenMin == 0) && (globalScreenMax == 0)) {
			initializeGlobalState();
		}

		if ((globalScreenMin == 0) && (globalScreenMax == 0)) {
			globalScreenMin = aMin;
			globalScreenMax = aMax;
		}

		if (currentViewer != null) {
			updateLUTInfo(true);
			mango.updateScreenRatios();
			mango.updateScreenSlices();
		}
	}

	private void initializeGlobalState() {
		ScreenVolume sv = getCurrentScreenVolume();

		if (sv != null) {
			if (sv.isBaseImage()) {
				resetSliderValues(true);
			}

			mango.resetBaseImageLUT();
			mango.updateScreenRatios();
			mango.updateScreenSlices();
			updateGlobalRange();
			updateSlider();
		}
	}

	private void unsetGlobalState() {
		ScreenVolume sv = getCurrentScreenVolume();

		if (sv != null) {
			if (sv.isBaseImage()) {
				resetSliderValues(true);
			}

			mango.resetBaseImageLUT();
			mango.updateScreenRatios();
			mango.updateScreenSlices();
			updateCurrentState();
			updateSlider();
		}
	}

	/**
	 * In global mode the whole overlay group of every viewer takes one range, else only that of the
	 * current viewer.
	 */
	private void initializeGroupOverlay() {
		if (currentViewer == null) {
			return;
		}

		if (global) {
			Mango.initializeGroupOverlay(currentViewer);
		} else {
			currentViewer.initializeGroupOverlay();
		}
	}

	/**
	 * Puts the slider back to the whole colour table. With changeExtents the range is reset too: the
	 * global range to that of all images, or the current volume's to its display range.
	 */
	private void resetSliderValues(boolean changeExtents) {
		ScreenVolume sv = getCurrentScreenVolume();

		if (sv == null) {
			return;
		}

		if (global) {
			if (changeExtents) {
				globalScreenMin = mango.findGlobalMin();
				globalScreenMax = mango.findGlobalMax();
				mango.updateScreenRatios();
			}

			mango.updateScreenSlices();
		} else {
			if (changeExtents) {
				sv.setScreenMin(sv.getVolume().getDisplayMin());
				sv.setScreenMax(sv.getVolume().getDisplayMax());
				sv.getVolume().setHeaderAsDirty();
				sv.setNegativeState(false);
				sv.updateScreenRatio();
			}

			currentViewer.updateScreenSlices();
			currentViewer.updateViewer();
		}

		if (hasUI()) {
			slider.setValueAt(0, 0);
			slider.setValueAt(127, 1);
			slider.setValueAt(255, 2);
			updateLUTInfo(true);
		}
	}

	// Slider and range fields

	/**
	 * Shows the current volume's colour table range on the slider.
	 */
	public void updateSlider() {
		ScreenVolume sv = getCurrentScreenVolume();

		if ((sv == null) || !hasUI()) {
			return;
		}

		slider.setValueAt(sv.getMinLUT(), 0);
		slider.setValueAt(sv.getMaxLUT(), 2);
		slider.setValueAt(((slider.getValueAt(2) - slider.getValueAt(0)) / 2) + slider.getValueAt(0), 1);
		updateLUTImage();
		updateTextFields();

		// A logical volume locks the slider but still takes its range.
		if (sv.isLogical()) {
			slider.setEnabled(false);
			updateLUTInfo(true);
			sv.getLookupTableManager().updateLUT();
		} else {
			slider.setEnabled(sliceItemsEnabled);
		}

		slider.repaint();
	}

	/**
	 * Moves the slider's window for the window and level keys of an RGB image: the larger of the two
	 * changes wins. Contrast narrows (positive) or widens the window, brightness shifts it. Each ten
	 * units are a step, at least one.
	 */
	public void adjustSliderValues(int brightnessChange, int contrastChange) {
		if (!hasUI() || (getCurrentScreenVolume() == null)) {
			return;
		}

		int min = slider.getValueAt(0);
		int max = slider.getValueAt(2);

		if (Math.abs(contrastChange) > Math.abs(brightnessChange)) {
			int step = (int) Math.signum(contrastChange) * Math.max(1, Math.abs(contrastChange / 10));
			min += step;
			max -= step;

			if (max <= min) {
				min = slider.getValueAt(0);
				max = min;
			}
		} else {
			int step = (int) Math.signum(brightnessChange) * Math.max(1, Math.abs(brightnessChange / 10));
			min += step;
			max += step;
		}

		min = Math.max(0, Math.min(255, min));
		max = Math.max(min, Math.min(255, max));

		slider.setValueAt(min, 0);
		slider.setValueAt(max, 2);
		slider.setValueAt(((max - min) / 2) + min, 1);
		updateLUTInfo(true);
		sliderReleased();
	}

	/**
	 * Applies the slider's range to the colour table: in global mode to every base image (or every
	 * overlay in group mode), else to the current volume (or the viewer's overlay group).
	 */
	private void updateLUTInfo(boolean repaint) {
		ScreenVolume sv = getCurrentScreenVolume();

		if ((sv != null) && hasUI()) {
			int max = slider.getValueAt(2);
			int min = slider.getValueAt(0);

			if (global) {
				if (sv.isBaseImage()) {
					mango.updateLUT(max, min);
				} else if (overlayGroup) {
					Mango.updateOverlayGroupLUT(max, min);
				} else {
					sv.getLookupTableManager().updateLUT(max, min);
				}

				Mango.forceImageUpdate();
				mango.repaintAllViewers();
			} else {
				if (overlayGroup && !sv.isBaseImage()) {
					currentViewer.updateOverlayGroupLUT(max, min);
				} else {
					sv.getLookupTableManager().updateLUT(max, min);
				}

				currentViewer.forceImageUpdate();
				currentViewer.repaint();
			}

			updateLUTImage();
			updateTextFields();
		}

		if (repaint && hasUI()) {
			slider.repaint();
		}
	}

	/**
	 * After a slider drag: refreshes the icons and tells the listeners of the changed volumes.
	 */
	private void sliderReleased() {
		ScreenVolume sv = getCurrentScreenVolume();

		if (sv != null) {
			updateOverlayButtonIcons();
			updateOverlayButton();

			if (global) {
				if (sv.isBaseImage()) {
					mango.notifyBaseImageOverlayListeners();
				} else if (overlayGroup) {
					mango.notifyOverlayImageOverlayListeners();
				}
			} else {
				notifyScreenVolListenersOfChange();
			}

			updateSurfaceTextures();
		}
	}

	/**
	 * The base volume or a lone overlay tells its own listeners; an overlay group tells all of the
	 * viewer's overlays.
	 */
	private void notifyScreenVolListenersOfChange() {
		ScreenVolume sv = getCurrentScreenVolume();

		if (sv.isBaseImage()) {
			currentViewer.getBaseScreenVolume().notifyListenersOfChange(false);
		} else if (overlayGroup) {
			currentViewer.notifyOverlayListenersOfChange();
		} else {
			sv.notifyListenersOfChange(false);
		}
	}

	/**
	 * Shows the values at the slider's outer thumbs. Any edit in progress is dropped.
	 */
	public void updateTextFields() {
		ScreenVolume sv = getCurrentScreenVolume();

		if ((sv == null) || !hasUI()) {
			return;
		}

		textFieldMin.setText(numberFormatter.format(lutIndexToValue(sv, slider.getValueAt(0))));
		textFieldMin.setCaretPosition(0);
		textFieldMax.setText(numberFormatter.format(lutIndexToValue(sv, slider.getValueAt(2))));
		textFieldMax.setCaretPosition(0);
		clearTextFieldTouches();
	}

	/**
	 * Applies the typed range. In global mode the base image sets the global range and a grouped
	 * overlay the group's range; otherwise the current volume (or the viewer's overlay group) takes
	 * it. The slider goes back to the whole table. Text that is not a number restores the fields.
	 */
	public void updateTextFieldValues() {
		ScreenVolume sv = getCurrentScreenVolume();

		if ((sv == null) || !hasUI()) {
			return;
		}

		try {
			double valMin = Double.parseDouble(textFieldMin.getText());
			double valMax = Double.parseDouble(textFieldMax.getText());
			double screenMin = 0;
			double screenMax = 0;

			if (global) {
				if (sv == currentViewer.getBaseScreenVolume()) {
					globalScreenMin = valMin;
					globalScreenMax = valMax;
				} else if (overlayGroup) {
					Mango.setOverlayGroupScreenMin(valMin);
					Mango.setOverlayGroupScreenMax(valMax);
				} else {
					sv.setScreenMin(valMin);
					sv.setScreenMax(valMax);
				}

				screenMin = valMin;
				screenMax = valMax;
				mango.updateScreenRatios();
				mango.updateScreenSlices();
			} else {
				if (!overlayGroup || sv.isBaseImage()) {
					sv.setScreenMin(valMin);
					sv.setScreenMax(valMax);
				} else {
					currentViewer.setOverlayGroupScreenMin(valMin);
					currentViewer.setOverlayGroupScreenMax(valMax);
				}

				sv.updateScreenRatio();
				currentViewer.updateScreenSlices();
				sv.getVolume().setHeaderAsDirty();

				screenMin = sv.getScreenMin();
				screenMax = sv.getScreenMax();
			}

			// A minimum above the maximum marks an inverted ramp.
			sv.setNegativeState(screenMin > screenMax);

			int screenValMin = (int) Math.round((valMin - screenMin) * (255 / (screenMax - screenMin)));
			int screenValMax = (int) Math.round((valMax - screenMin) * (255 / (screenMax - screenMin)));

			if (screenValMin > screenValMax) {
				slider.setValueAt(screenValMin, 0);
				slider.setValueAt(screenValMin, 1);
				slider.setValueAt(screenValMin, 2);
			} else {
				slider.setValueAt(screenValMin, 0);
				slider.setValueAt(screenValMax, 2);
				slider.setValueAt(((screenValMax - screenValMin) / 2) + screenValMin, 1);
			}

			updateLUTInfo(true);
			updateTextFieldState();
		} catch (NumberFormatException ex) {
			textFieldMin.setText(numberFormatter.format(lutIndexToValue(sv, slider.getValueAt(0))));
			textFieldMin.setCaretPosition(0);
			textFieldMax.setText(numberFormatter.format(lutIndexToValue(sv, slider.getValueAt(2))));
			textFieldMax.setCaretPosition(0);
		}

		clearTextFieldTouches();
		notifyScreenVolListenersOfChange();
		currentViewer.clearOverlayData();
		currentViewer.updateViewer();
		updateOverlayButtonIcons();
		updateOverlayButton();
		updateSurfaceTextures();
	}

	/**
	 * The fields can be edited only while there is a current viewer.
	 */
	private void updateTextFieldState() {
		textFieldMin.setEnabled(currentViewer != null);
		textFieldMax.setEnabled(currentViewer != null);
	}

	private void clearTextFieldTouches() {
		textFieldMaxTouched = false;
		textFieldMinTouched = false;
		textFieldMaxTouchedInitialized = false;
		textFieldMinTouchedInitialized = false;
		textFieldMin.setBackground(Color.WHITE);
		textFieldMax.setBackground(Color.WHITE);
		textFieldMin.getCaret().setVisible(false);
		textFieldMax.getCaret().setVisible(false);
	}

	public boolean isTextFieldMinTouched() {
		return textFieldMinTouched;
	}

	public boolean isTextFieldMaxTouched() {
		return textFieldMaxTouched;
	}

	/**
	 * The fields never take focus; the viewer passes its keys on while one is touched. The first
	 * touch selects the whole field, a second one starts editing at its end.
	 */
	public void textFieldMinTouched() {
		if ((currentViewer == null) || !hasUI()) {
			return;
		}

		// With the viewer's frame inactive the touch is remembered and repeated once it is current.
		if (!currentViewer.getFrame().isActive() && !makeTextFieldMinActive) {
			makeTextFieldMinActive = true;
			currentViewer.getFrame().toFront();
		}

		if (textFieldMinTouchedInitialized) {
			textFieldMin.setBackground(Color.WHITE);
			textFieldMin.setCaretPosition(textFieldMin.getText().length());
			textFieldMin.getCaret().setVisible(true);
			textFieldMinTouchedInitialized = false;
		} else {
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

	public void textFieldMaxTouched() {
		if ((currentViewer == null) || !hasUI()) {
			return;
		}

		if (!currentViewer.getFrame().isActive() && !makeTextFieldMaxActive) {
			makeTextFieldMaxActive = true;
			currentViewer.getFrame().toFront();
		}

		if (textFieldMaxTouchedInitialized) {
			textFieldMax.setBackground(Color.WHITE);
			textFieldMax.setCaretPosition(textFieldMax.getText().length());
			textFieldMax.getCaret().setVisible(true);
			textFieldMaxTouchedInitialized = false;
		} else {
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

	public void addTextFieldMinText(String aChar) {
		textFieldMinTouchedInitialized = addText(textFieldMin, aChar, textFieldMinTouchedInitialized);
	}

	public void addTextFieldMaxText(String aChar) {
		textFieldMaxTouchedInitialized = addText(textFieldMax, aChar, textFieldMaxTouchedInitialized);
	}

	public void deleteTextFieldMinText() {
		textFieldMinTouchedInitialized = deleteText(textFieldMin, textFieldMinTouchedInitialized);
	}

	public void deleteTextFieldMaxText() {
		textFieldMaxTouchedInitialized = deleteText(textFieldMax, textFieldMaxTouchedInitialized);
	}

	public void moveTextFieldMinCursor(boolean left) {
		textFieldMinTouchedInitialized = moveCursor(textFieldMin, left, textFieldMinTouchedInitialized);
	}

	public void moveTextFieldMaxCursor(boolean left) {
		textFieldMaxTouchedInitialized = moveCursor(textFieldMax, left, textFieldMaxTouchedInitialized);
	}

	/**
	 * The first key after the whole field was selected replaces the text; later keys are inserted at
	 * the caret. Returns the new selected state, which is false.
	 */
	private boolean addText(JTextField field, String aChar, boolean selected) {
		if (selected) {
			field.setBackground(Color.WHITE);
			field.setText(aChar);
			field.setCaretPosition(field.getText().length());
			field.getCaret().setVisible(true);
		} else {
			String text = field.getText();
			int pos = field.getCaretPosition();

			if ((pos >= 0) && (pos <= text.length())) {
				field.setText(text.substring(0, pos) + aChar + text.substring(pos));
				field.setCaretPosition(pos + aChar.length());
			}
		}

		return false;
	}

	/**
	 * With the whole field selected the text is cleared. Otherwise it acts as backspace, except at
	 * the start, where the character after the caret goes.
	 */
	private boolean deleteText(JTextField field, boolean selected) {
		String text = field.getText();
		int len = text.length();

		if (len == 0) {
			return selected;
		}

		if (selected) {
			field.setText("");
			field.setCaretPosition(0);
			field.getCaret().setVisible(true);
			field.setBackground(Color.WHITE);
		} else {
			int pos = field.getCaretPosition();

			if (pos == 0) {
				field.setText(text.substring(1));
				field.setCaretPosition(0);
			} else if (pos <= len) {
				field.setText(text.substring(0, pos - 1) + text.substring(pos));
				field.setCaretPosition(pos - 1);
			}
		}

		return selected;
	}

	/**
	 * An arrow on a selected field ends the selection with the caret at the start (left) or end.
	 */
	private boolean moveCursor(JTextField field, boolean left, boolean selected) {
		int pos = field.getCaretPosition();
		int len = field.getText().length();

		if (selected) {
			field.getCaret().setVisible(true);
			field.setBackground(Color.WHITE);
			field.setCaretPosition(left ? 0 : len);
			return false;
		}

		if (left && (pos > 0)) {
			field.setCaretPosition(pos - 1);
		} else if (!left && (pos < len)) {
			field.setCaretPosition(pos + 1);
		}

		return false;
	}

	private void makeSliderPanel() {
		slider = new LUTSlider();
		slider.setBackground(MangoStyle.COLOR_BACKGROUND);

		textFieldMin = makeRangeField(true);
		textFieldMax = makeRangeField(false);

		JPanel textFieldMinPanel = new JPanel();
		textFieldMinPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		textFieldMinPanel.add(textFieldMin);
		textFieldMinPanel.setBackground(MangoStyle.COLOR_BACKGROUND);

		JPanel textFieldMaxPanel = new JPanel();
		textFieldMaxPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		textFieldMaxPanel.add(textFieldMax);
		textFieldMaxPanel.setBackground(MangoStyle.COLOR_BACKGROUND);

		JPanel sliderCard = new JPanel(new BorderLayout());
		sliderCard.setBackground(MangoStyle.COLOR_BACKGROUND);
		sliderCard.add(textFieldMinPanel, BorderLayout.WEST);
		sliderCard.add(slider, BorderLayout.CENTER);
		sliderCard.add(textFieldMaxPanel, BorderLayout.EAST);

		progressBarPanel = new JPanel();
		progressBarPanel.setBackground(MangoStyle.COLOR_BACKGROUND);

		JButton continueButton = new JButton("Continue Script");
		continueButton.setFont(MENU_FONT);
		continueButton.setFocusable(false);
		continueButton.setActionCommand("continueScript");
		continueButton.addActionListener(this);

		JPanel scriptCard = new JPanel();
		scriptCard.setBackground(MangoStyle.COLOR_BACKGROUND);
		scriptCard.add(continueButton);

		cardLayout = new CardLayout();
		sliderPanel = new JPanel(cardLayout);
		sliderPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		sliderPanel.setBackground(MangoStyle.COLOR_BACKGROUND);
		sliderPanel.setPreferredSize(START_SIZE_TOOLBAR_SLIDER);
		sliderPanel.add(sliderCard, CARD_SLIDER);
		sliderPanel.add(progressBarPanel, CARD_PROGRESS);
		sliderPanel.add(scriptCard, CARD_SCRIPT);
	}

	private JTextField makeRangeField(final boolean isMin) {
		JTextField field = new JTextField(4);
		field.setFont(MENU_FONT);
		// The field never takes focus; a press touches it instead.
		field.setFocusable(false);
		field.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (isMin) {
					textFieldMinTouched();
				} else {
					textFieldMaxTouched();
				}
			}
		});
		return field;
	}

	/**
	 * A paused script outranks the progress bars, and they outrank the slider.
	 */
	private void updateBottomPanel() {
		if (scriptPaused) {
			cardLayout.show(sliderPanel, CARD_SCRIPT);
		} else if (progressBarsShowing > 0) {
			cardLayout.show(sliderPanel, CARD_PROGRESS);
		} else {
			cardLayout.show(sliderPanel, CARD_SLIDER);
		}
	}

	/**
	 * Filters the slider's ramp with the current volume's colour table, or grey without a viewer.
	 */
	private void updateLUTImage() {
		ScreenVolume sv = getCurrentScreenVolume();

		if (sv != null) {
			sv.getLookupTableManager().getLookupOp().filter(lutImage, lutImageFiltered);
		} else {
			lutManager.getLookupOp().filter(lutImage, lutImageFiltered);
		}
	}

	// Progress bars

	public boolean isProgressBarShowing() {
		return progressBarsShowing > 0;
	}

	@Override
	public Color getProgressBarBackgroundColor() {
		return MangoStyle.COLOR_BACKGROUND;
	}

	@Override
	public Dimension getProgressBarDimensions() {
		return PROGRESS_BAR_DIMENSIONS;
	}

	@Override
	public void progressBarStarted(ProgressBar progressBar) {
		addProgressBar(progressBar);
	}

	@Override
	public void progressBarFinished(ProgressBar progressBar) {
		removeProgressBar(progressBar);
	}

	@Override
	public void progressBarStarted(edu.garsalio.ric.utilities.ProgressBar progressBar) {
		addProgressBar(progressBar);
	}

	@Override
	public void progressBarFinished(edu.garsalio.ric.utilities.ProgressBar progressBar) {
		removeProgressBar(progressBar);
	}

	/**
	 * Runs on the event thread and waits there, whatever thread reports the progress. Each start
	 * must pair with one finish.
	 */
	private void addProgressBar(final JComponent progressBar) {
		SwingWidgetUtilities.invokeAndWaitSafely(new Runnable() {
			@Override
			public void run() {
				progressBarsShowing++;

				if (hasUI()) {
					progressBarPanel.add(progressBar);
					progressBarPanel.validate();
					updateBottomPanel();
				}
			}
		});
	}

	private void removeProgressBar(final JComponent progressBar) {
		SwingWidgetUtilities.invokeAndWaitSafely(new Runnable() {
			@Override
			public void run() {
				progressBarsShowing--;

				if (hasUI()) {
					updateBottomPanel();
					progressBarPanel.remove(progressBar);
					progressBarPanel.validate();
				}
			}
		});
	}

	// Overlays

	/**
	 * Chooses the volume the slider and fields act on: 0 is the base volume and n the overlay n - 1,
	 * which is shown. With no overlays showing, the viewer switches to showing the current overlay.
	 */
	public void doOverlayButtonChosen(int overlayChosenIndex) {
		if (currentViewer == null) {
			return;
		}

		ScreenVolume sv = currentViewer.getBaseScreenVolume();

		if (overlayChosenIndex > 0) {
			sv = currentViewer.getOverlayManager().getOverlay(overlayChosenIndex - 1);
		}

		if (sv == null) {
			return;
		}

		currentViewer.setCurrentScreenVolume(sv);

		if (!currentViewer.isShowingCurrentOverlay() && !currentViewer.isShowingAllOverlay()) {
			currentViewer.setShowCurrentOverlay(true);
			mango.setViewOverlayCurrent(true);
		}

		// Showing only the current overlay hides the others first.
		if (currentViewer.isShowingCurrentOverlay()) {
			currentViewer.getOverlayManager().hideAll();
		}

		if (sv.isOverlay()) {
			sv.setHidden(false);
		}

		updateOverlayPopupMenu();
		updateOverlayButton();
		updateSlider();

		if (hasUI()) {
			updateTextFieldState();
		}

		currentViewer.clearOverlayData();
		currentViewer.updateScreenSlices();
		currentViewer.updateWindowTitle();
		currentViewer.updateFrameMenu();

		sv.notifyListenersOfChange(true);
		updateSurfaceTextures();
	}

	/**
	 * Shows the icon of the current volume: the base ramp, the overlay's colours, or the hidden icon.
	 */
	public void updateOverlayButton() {
		if (!hasUI()) {
			return;
		}

		ScreenVolume sv = getCurrentScreenVolume();

		if ((sv == null) || sv.isBaseImage()) {
			overlayButton.setIcon(baseImageIcon);
		} else {
			int index = currentViewer.getOverlayManager().getIndex(sv);

			if (sv.isHidden()) {
				overlayButton.setIcon(MangoStyle.ICON_OVERLAY_HIDDEN);
			} else if (index >= 0) {
				overlayButton.setIcon(overlayImageIcons[index]);
			} else {
				overlayButton.setIcon(baseImageIcon);
			}
		}
	}

	/**
	 * New icons of the current colour tables, one per overlay slot.
	 */
	public ImageIcon[] getOverlayImageIcons() {
		ImageIcon[] overlayIconsCopy = new ImageIcon[OverlayManager.MAX_NUM];

		for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
			overlayIconsCopy[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}

		return overlayIconsCopy;
	}

	public ImageIcon getBaseImageIcon() {
		return baseImageIcon;
	}

	public Color getPopupMenuItemColor() {
		return POPUP_MENU_ITEM_COLOR;
	}

	private void updateOverlayButtonIcons() {
		if (!hasUI()) {
			return;
		}

		updateBaseImageIconLUTImage();
		baseImageIcon = new ImageIcon(baseImageFiltered);

		ScreenVolume[] allOverlays = (currentViewer != null) ? currentViewer.getOverlayManager().getAllOverlays() : null;

		for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
			if ((allOverlays != null) && (allOverlays[ctr] != null)) {
				allOverlays[ctr].getLookupTableManager().getLookupOp().filter(overlayImages[ctr], overlayImagesFiltered[ctr]);
			}

			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}

		updateOverlayPopupMenu();
	}

	private void updateBaseImageIconLUTImage() {
		ScreenVolume base = (currentViewer != null) ? currentViewer.getBaseScreenVolume() : null;

		if ((base != null) && (base.getLookupTableManager() != null)) {
			base.getLookupTableManager().getLookupOp().filter(baseImage, baseImageFiltered);
		} else {
			lutManager.getLookupOp().filter(baseImage, baseImageFiltered);
		}
	}

	/**
	 * Rebuilds the overlay popup. Overlays are listed from the top one down, each with info,
	 * hide/show, remove, colour table, transparency, transform and order items; the base volume
	 * comes last. The number in each command is the overlay index plus one, 0 being the base volume.
	 */
	public void updateOverlayPopupMenu() {
		if ((currentViewer == null) || !hasUI()) {
			return;
		}

		popupOverlay.removeAll();
		int count = currentViewer.getNumOverlays() + 1;

		if (count == 1) {
			popupOverlay.add(makePopupItem("Get Info", "Get Info 0"));

			JMenu lutMenu = makePopupMenu("Color Table");
			addLUTMenuItems(lutMenu, currentViewer.getBaseScreenVolume(), 0);
			popupOverlay.add(lutMenu);
			return;
		}

		for (int ctr = count - 1; ctr > 0; ctr--) {
			final int ctrF = ctr;
			final ScreenVolume aScreenVol = currentViewer.getOverlayManager().getOverlay(ctr - 1);

			if (aScreenVol == null) {
				continue;
			}

			final MangoSquareMenu mp = new MangoSquareMenu(aScreenVol.isHidden() ? MangoStyle.ICON_OVERLAY_HIDDEN : overlayImageIcons[ctr - 1]);
			mp.setPreferredSize(POPUP_ITEM_SIZE);
			mp.setBackground(POPUP_MENU_ITEM_COLOR);
			mp.setContentAreaFilled(true);
			mp.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					doOverlayButtonChosen(ctrF);
					mp.getPopupMenu().setVisible(false);
					popupOverlay.setVisible(false);
				}

				@Override
				public void mouseEntered(MouseEvent me) {
					// A hidden overlay shows its colours while the pointer is over it.
					if (aScreenVol.isHidden()) {
						mp.setIcon(overlayImageIcons[ctrF - 1]);
						mp.repaint();
					}
				}

				@Override
				public void mouseExited(MouseEvent me) {
					if (aScreenVol.isHidden()) {
						mp.setIcon(MangoStyle.ICON_OVERLAY_HIDDEN);
						mp.repaint();
					}
				}
			});

			JMenu lutMenu = makePopupMenu("Color Table");
			addLUTMenuItems(lutMenu, aScreenVol, ctr);

			mp.add(makePopupItem("Get Info", "Get Info " + ctr));
			mp.add(new JToolBar.Separator(new Dimension(0, 4)));
			mp.add(makePopupItem(aScreenVol.isHidden() ? "Show" : "Hide", "Hide " + ctr));
			mp.add(makePopupItem("Remove", "Remove " + ctr));
			mp.add(new JToolBar.Separator(new Dimension(0, 4)));
			mp.add(lutMenu);

			// Logical overlays are always opaque.
			if (!aScreenVol.isLogical()) {
				JMenu alphaMenu = makePopupMenu("Transparency");
				alphaMenu.add(makeTransparencySlider(aScreenVol, alphaMenu));
				mp.add(alphaMenu);
			}

			mp.add(makeOverlayTransformMenu(aScreenVol, ctr));
			mp.add(new JToolBar.Separator(new Dimension(0, 4)));
			mp.add(makePopupItem("Move Up", "Move Up " + ctr));
			mp.add(makePopupItem("Move Down", "Move Down " + ctr));

			popupOverlay.add(mp);
		}

		final MangoSquareMenu mp = new MangoSquareMenu(baseImageIcon);
		mp.setPreferredSize(POPUP_ITEM_SIZE);
		mp.setBackground(POPUP_MENU_ITEM_COLOR);
		mp.setContentAreaFilled(true);
		mp.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				doOverlayButtonChosen(0);
				mp.getPopupMenu().setVisible(false);
				popupOverlay.setVisible(false);
			}
		});

		JMenu lutMenu = makePopupMenu("Color Table");
		addLUTMenuItems(lutMenu, currentViewer.getBaseScreenVolume(), 0);

		mp.add(makePopupItem("Get Info", "Get Info 0"));
		mp.add(lutMenu);
		popupOverlay.add(mp);
	}

	private JMenuItem makePopupItem(String text, String command) {
		JMenuItem item = new JMenuItem(text);
		item.setFont(MENU_FONT);
		item.setActionCommand(command);
		item.addActionListener(this);
		return item;
	}

	private JMenu makePopupMenu(String text) {
		JMenu popupMenu = new JMenu(text);
		popupMenu.setFont(MENU_FONT);
		return popupMenu;
	}

	/**
	 * One check item per colour table, the volume's own checked. Separators group the greys,
	 * overlays, colours, spectra and the user's tables. Overlays also get "Logical".
	 */
	private void addLUTMenuItems(JMenu lutMenu, ScreenVolume aScreenVol, int index) {
		String currentLUT = aScreenVol.getLookupTableManager().getName();
		String[] luts = LookupTableManager.getAllLUTNames();

		for (int ctr = 0; ctr < luts.length; ctr++) {
			if ((ctr == LookupTableManager.TYPE_OVERLAY1) || (ctr == LookupTableManager.TYPE_RED) || (ctr == LookupTableManager.TYPE_SPECTRUM_BW)
					|| (ctr == LookupTableManager.NAMES.size())) {
				lutMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			}

			JCheckBoxMenuItem item = new JCheckBoxMenuItem(luts[ctr]);
			item.setActionCommand("LUT " + index + " [" + luts[ctr] + "]");
			item.addActionListener(this);
			item.setFont(MENU_FONT);
			item.setSelected(luts[ctr].equals(currentLUT) && !aScreenVol.isLogical());
			lutMenu.add(item);
		}

		if (!aScreenVol.isBaseImage()) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem("Logical");
			item.setActionCommand("LUT " + index + " [Logical]");
			item.addActionListener(this);
			item.setFont(MENU_FONT);
			item.setSelected(aScreenVol.isLogical());

			lutMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			lutMenu.add(item);
		}
	}

	/**
	 * Transparency 0 to 100 in steps of 10; the value follows the pointer.
	 */
	private MangoTransparencySlider makeTransparencySlider(ScreenVolume aScreenVol, JMenu alphaMenu) {
		MangoTransparencySlider aSlider = new MangoTransparencySlider(0, 0, 100, aScreenVol.getTransparency(), this, true);
		aSlider.setScreenVolume(aScreenVol);
		aSlider.setMenu(alphaMenu);
		aSlider.setMajorTickSpacing(10);
		aSlider.setSnapToTicks(true);
		aSlider.setPreferredSize(new Dimension(50, 40));
		aSlider.setFocusable(false);
		aSlider.setBorder(BorderFactory.createEmptyBorder(16, 8, 8, 8));
		aSlider.setBackground(Color.WHITE);
		return aSlider;
	}

	/**
	 * None, Talairach to MNI and MNI to Talairach, the overlay's own transform checked.
	 */
	private JMenu makeOverlayTransformMenu(ScreenVolume aScreenVol, int index) {
		JMenu xformMenu = makePopupMenu("Transform");

		JCheckBoxMenuItem noneItem = new JCheckBoxMenuItem("None");
		noneItem.setFont(MENU_FONT);
		noneItem.setActionCommand("Reset Transform " + index);
		noneItem.addActionListener(this);
		noneItem.setSelected(aScreenVol.getVolume().isIdentityTransform());
		xformMenu.add(noneItem);

		JCheckBoxMenuItem talItem = new JCheckBoxMenuItem("Talairach to MNI");
		talItem.setFont(MENU_FONT);
		talItem.setActionCommand("Transform to Talairach " + index);
		talItem.addActionListener(this);
		talItem.setSelected(aScreenVol.getVolume().isTalairachToMNITransform());
		xformMenu.add(talItem);

		JCheckBoxMenuItem mniItem = new JCheckBoxMenuItem("MNI to Talairach");
		mniItem.setFont(MENU_FONT);
		mniItem.setActionCommand("Transform to MNI " + index);
		mniItem.addActionListener(this);
		mniItem.setSelected(aScreenVol.getVolume().isMNIToTalairachTransform());
		xformMenu.add(mniItem);

		return xformMenu;
	}

	/**
	 * Applies a colour table to the current volume. "Logical" opens the logical tool instead; any
	 * other table ends the volume's logical use. Unknown names change nothing.
	 */
	public void setLUT(String lutName) {
		ScreenVolume sv = getCurrentScreenVolume();

		if (sv == null) {
			return;
		}

		if (lutName.equals("Logical")) {
			currentViewer.showLogicalManager(false);
			return;
		}

		if (LookupTableManager.getLUTKnots(lutName) == null) {
			return;
		}

		boolean isOldLogical = sv.isLogical();

		sv.getLookupTableManager().replaceKnots(LookupTableManager.getLUTKnotsCopy(lutName));
		sv.getLookupTableManager().setName(lutName);
		sv.getLookupTableManager().setExpression(LookupTableManager.getLUTExpression(lutName));
		sv.getLookupTableManager().updateLUT();

		updateLUTInfo(true);
		currentViewer.updateScreenSlices();

		if (sv.isBaseImage()) {
			currentViewer.updateSurfaceColor(sv.getLookupTableManager().getMinimumColor(), sv.getLookupTableManager().getMaximumColor());
		}

		if (isOldLogical) {
			sv.setLogical(false);

			if (currentViewer.getLogicalManager() != null) {
				currentViewer.getLogicalManager().overlayRemoved(sv);
			}
		}

		if (currentViewer.getLogicalManager() != null) {
			currentViewer.getLogicalManager().updateLogicals();
		}

		updateLUTImage();
		updateSlider();

		if (hasUI()) {
			slider.repaint();
			updateTextFieldState();
		}

		updateOverlayButtonIcons();
		updateOverlayButton();
	}

	/**
	 * Sets an overlay's opacity (0 to 1) from a script.
	 */
	public void setAlpha(ScreenVolume sv, double alpha) {
		if (sv == null) {
			return;
		}

		sv.setAlpha(alpha);
		sv.notifyListenersOfChange(false);

		updateOverlayButtonIcons();
		updateOverlayButton();

		if (currentViewer != null) {
			currentViewer.clearOverlayData();
		}

		updateSurfaceTextures();
	}

	/**
	 * Refreshes the toolbox after an overlay was shown or hidden.
	 */
	public void updateHidden() {
		updateOverlayPopupMenu();
		updateOverlayButton();
		updateSlider();

		ScreenVolume sv = getCurrentScreenVolume();

		if (sv != null) {
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			sv.notifyListenersOfChange(false);
		}

		updateSurfaceTextures();
	}

	/**
	 * Refreshes the toolbox after an overlay was removed.
	 */
	public void updateAfterRemoveVolume() {
		updateOverlayPopupMenu();
		updateOverlayButtonIcons();
		updateOverlayButton();
		updateSlider();

		if (hasUI()) {
			updateTextFieldState();
		}
	}

	/**
	 * Refreshes the toolbox and viewer after the overlays were reordered.
	 */
	public void updateAfterOverlayIndexChange() {
		updateOverlayPopupMenu();
		updateOverlayButtonIcons();
		updateOverlayButton();
		updateSlider();

		if (hasUI()) {
			updateTextFieldState();
		}

		if (currentViewer != null) {
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			currentViewer.reorderSurfaceOverlays();
		}

		updateSurfaceTextures();
	}

	/**
	 * Surfaces of every viewer in global mode, else of the current viewer.
	 */
	public void updateSurfaceTextures() {
		if (global) {
			Mango.updateSurfaces(true);
		} else if (currentViewer != null) {
			currentViewer.updateSurfaceTextures(true);
			currentViewer.updateSurface();
		}
	}

	// Transparency slider

	@Override
	public boolean canEnable(MangoTransparencySlider aSlider) {
		return currentViewer != null;
	}

	/**
	 * The slider reads transparency, so 30 gives an opacity of 0.7.
	 */
	@Override
	public void sliderChanged(MangoTransparencySlider aSlider) {
		ScreenVolume sv = aSlider.getScreenVolume();

		if ((sv != null) && (currentViewer != null)) {
			sv.setAlpha((100 - aSlider.getValue()) / 100.0);
			currentViewer.clearOverlayData();
			currentViewer.forceImageUpdate();
			currentViewer.updateScreenSlices();
		}
	}

	@Override
	public void sliderControlReleased(MangoTransparencySlider aSlider) {
		ScreenVolume sv = aSlider.getScreenVolume();

		if (sv != null) {
			updateSurfaceTextures();
			sv.notifyListenersOfChange(false);
		}

		if (aSlider.getMenu() != null) {
			aSlider.getMenu().setPopupMenuVisible(false);
		}

		popupOverlay.setVisible(false);
	}

	// Transform

	/**
	 * Shows whether the base volume of the current viewer uses its transform.
	 */
	public void reconcileTransformButton() {
		if (hasUI()) {
			boolean using = (currentViewer != null) && (currentViewer.getBaseScreenVolume() != null) && currentViewer.isUsingTransform();
			transformButton.setIcon(MangoStyle.ICON_TRANSFORM.get(using ? 1 : 0));
		}
	}

	/**
	 * The transform button works while the base volume has a transform other than the identity, or
	 * is still using one.
	 */
	public void updateTransformPopupMenu() {
		if (!hasUI()) {
			return;
		}

		boolean hasTransform = false;

		if ((currentViewer != null) && (currentViewer.getBaseScreenVolume() != null)) {
			Volume base = currentViewer.getBaseVolume();
			hasTransform = currentViewer.isUsingTransform() || (base.isInitialized() && !base.isIdentityTransform());
		}

		transformButton.setEnabled(sliceItemsEnabled && hasTransform);
		reconcileTransformButton();
	}

	/**
	 * Updates the viewers after the base volume started or stopped using its transform.
	 */
	public void updateAfterTransformModeChange() {
		reconcileTransformButton();

		if (currentViewer != null) {
			currentViewer.updateTransformManualPanel();
			currentViewer.updateTransformMode();
		}

		mango.updateScreenSlices();
		Mango.updateSurfaces(true);
	}

	// Function keys

	/**
	 * Gives the function keys to the toolbox items named in actions: actions[0] gets the first key of
	 * MangoPreferences.FUNCTION_KEY_CODES, and so on. Other accelerators stay.
	 */
	public void updateAllAccelerators(String[] actions) {
		for (JMenuItem item : menuActionMap.values()) {
			KeyStroke ks = item.getAccelerator();

			if ((ks != null) && MangoPreferences.FUNCTION_KEY_CODES.contains(ks.getKeyCode())) {
				item.setAccelerator(null);
			}
		}

		for (int ctr = 0; (ctr < actions.length) && (ctr < MangoPreferences.FUNCTION_KEY_CODES.size()); ctr++) {
			if (actions[ctr] != null) {
				JMenuItem item = menuActionMap.get(actions[ctr]);

				if (item != null) {
					item.setAccelerator(KeyStroke.getKeyStroke(MangoPreferences.FUNCTION_KEY_CODES.get(ctr), 0));
				}
			}
		}
	}

	public boolean usesFunctionKey(int keyCode) {
		return findFunctionKeyItem(keyCode) != null;
	}

	public void clickFunctionKey(int keyCode) {
		JMenuItem item = findFunctionKeyItem(keyCode);

		if (item != null) {
			item.doClick();
		}
	}

	private JMenuItem findFunctionKeyItem(int keyCode) {
		if (MangoPreferences.FUNCTION_KEY_CODES.contains(keyCode)) {
			for (JMenuItem item : menuActionMap.values()) {
				KeyStroke ks = item.getAccelerator();

				if ((ks != null) && (ks.getKeyCode() == keyCode) && (ks.getModifiers() == 0) && item.isEnabled()) {
					return item;
				}
			}
		}

		return null;
	}

	// Menus

	private void makeMenu() {
		openMenu = new MangoMenu("Open", MENU_FONT_SIZE, false);
		openMenu.addMenuListener(this);

		fileOpen = makeMenuItem("Open Image...", "Open Image");
		fileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		fileSample = makeMenuItem("Open Sample Image", "Open Sample Image");
		fileOpenURL = makeMenuItem("Open Online Image...", "Open Online Image");
		fileOpenFolder = makeMenuItem("Open DICOM Folder...", "Open DICOM Folder");
		fileOpenBrowser = makeMenuItem("Open Image Browser", "Open Image Browser");
		// Shows the browser even when it is already open.
		fileOpenBrowser.setActionCommand("Force Open Image Browser");
		fileOpenRaw = makeMenuItem("Open Raw Image...", "Open Raw Image");
		fileAddNew = makeMenuItem("Add New Image...", "Add New Image");
		updateOpenMenu();

		optionsMenu = new MangoMenu("Options", MENU_FONT_SIZE, false);
		optionsMenu.addMenuListener(this);

		globalItem = makeCheckBoxItem("Use Global Range", "global");
		groupOverlayWindow = makeCheckBoxItem("Use Group Overlay Range", "group");
		fixedTimeseries = makeCheckBoxItem("Use Fixed Time-series Range", "fixedtimeseries");

		JMenu linkMenu = new MangoMenu("Link Navigation", MENU_FONT_SIZE, false);
		ButtonGroup linkGroup = new ButtonGroup();
		String[] linkNames = { "None", "Main Slice", "All Slices" };
		linkItems = new JMenuItem[linkNames.length];

		// The position is the syncer type: none, main slice, whole viewer.
		for (int ctr = 0; ctr < linkNames.length; ctr++) {
			linkItems[ctr] = new MangoRadioButtonMenuItem(linkNames[ctr], "Link Navigation " + linkNames[ctr], MENU_FONT_SIZE, false);
			linkItems[ctr].setActionCommand("link" + ctr);
			linkItems[ctr].addActionListener(this);
			linkGroup.add(linkItems[ctr]);
			linkMenu.add(linkItems[ctr]);
			addMenuItemToMap(linkItems[ctr]);
		}

		linkZoomItem = makeCheckBoxItem("Link Zoom", "linkzoom");
		linkSurfacesItem = makeCheckBoxItem("Link Surfaces", "linksurfaces");
		linkMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		linkMenu.add(linkZoomItem);
		linkMenu.add(linkSurfacesItem);

		optionsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		optionsMenu.add(globalItem);
		optionsMenu.add(groupOverlayWindow);
		optionsMenu.add(fixedTimeseries);
		optionsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		optionsMenu.add(linkMenu);
		optionsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		optionsMenu.add(makeMenuItem("Color Table Manager...", "Color Table Manager"));
		optionsMenu.add(makeMenuItem("Filter Manager...", "Filter Manager"));
		optionsMenu.add(makeMenuItem("Plugin Manager...", "Plugin Manager"));
		optionsMenu.add(makeMenuItem("Script Manager...", "Script Manager"));
		optionsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		if (!Platform.WINDOWS) {
			optionsMenu.add(makeMenuItem("Install Utilities...", "Install Utilities"));
		}

		optionsMenu.add(makeMenuItem("Preferences...", "Preferences"));
		optionsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		if (Platform.MAC) {
			optionsMenu.add(makeMenuItem("Sync to iPad...", "Sync to iPad"));
			optionsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		}

		windowsMenu = new MangoMenu("Window", MENU_FONT_SIZE, false);
		windowsMenu.addMenuListener(this);

		windowMenuMinimizeAll = makeMenuItem("Minimize All", "Minimize All");
		allToFront = makeMenuItem("Bring All to Front", "Bring All to Front");
		arrangeStack = makeMenuItem("Stack Viewers", "Stack Viewers");
		filePreviewFolder = makeMenuItem("Show Image Browser", "Image Browser");
		viewResults = makeMenuItem("Show Results", "Results");
		showConsole = makeMenuItem("Show Console", "Console");
		updateWindowMenu();

		quitMenu = new MangoMenu("Quit", MENU_FONT_SIZE, false);
		JMenuItem quit = makeMenuItem("Quit", "Quit");

		// Mac quits through the application menu.
		if (!Platform.MAC) {
			quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		quitMenu.add(makeMenuItem("Close All", "Close All"));
		quitMenu.add(quit);

		helpMenu = new MangoMenu("Help", MENU_FONT_SIZE, false);
		helpMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		helpMenu.add(makeMenuItem("About Mango", "About Mango"));
		helpMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		helpMenu.add(makeMenuItem("User Guide", "User Guide"));
		helpMenu.add(makeMenuItem("Getting Started", "Getting Started"));
		helpMenu.add(makeMenuItem("Video Tutorials", "Video Tutorials"));
		helpMenu.add(makeMenuItem("Mouse & Keyboard Reference", "Mouse & Keyboard Reference"));
		helpMenu.add(makeMenuItem("Questions, Bugs & Feedback", "Questions, Bugs & Feedback"));
		helpMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		helpMenu.add(makeMenuItem("Check for Updates", "Check for Updates"));
		helpMenu.add(makeMenuItem("License Agreement", "License Agreement"));
		helpMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		menu = new JMenuBar();
		// The glue spreads the five menus evenly across the bar.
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

	/**
	 * An item run by ViewerMenuAction, registered under its label for the function keys.
	 */
	private JMenuItem makeMenuItem(String command, String label) {
		MangoMenuItem item = new MangoMenuItem(new ViewerMenuAction(command, mango), label, MENU_FONT_SIZE, false);
		addMenuItemToMap(item);
		return item;
	}

	private JCheckBoxMenuItem makeCheckBoxItem(String text, String command) {
		MangoCheckBoxMenuItem item = new MangoCheckBoxMenuItem(text, text, MENU_FONT_SIZE, false);
		item.setActionCommand(command);
		item.addActionListener(this);
		addMenuItemToMap(item);
		return item;
	}

	private void addMenuItemToMap(JMenuItem item) {
		String name = item.getName();

		if ((name != null) && (name.trim().length() > 0)) {
			menuActionMap.put(name, item);
		}
	}

	@Override
	public void menuSelected(MenuEvent me) {
		if (me.getSource() == openMenu) {
			updateOpenMenu();
		} else if (me.getSource() == optionsMenu) {
			updateOptionsMenu();
		} else if (me.getSource() == windowsMenu) {
			updateWindowMenu();
		}
	}

	@Override
	public void menuDeselected(MenuEvent me) {
		// the menus are rebuilt when selected, so nothing is kept up to date on the way out
	}

	@Override
	public void menuCanceled(MenuEvent me) {
		// the menus are rebuilt when selected, so nothing is kept up to date on the way out
	}

	/**
	 * The fixed entries, then the recent files.
	 */
	private void updateOpenMenu() {
		openMenu.removeAll();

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

		LinkedList<URI> recentFiles = mango.getRecentFiles();

		if (!recentFiles.isEmpty()) {
			openMenu.add(new JSeparator());
			openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

			for (URI aFile : recentFiles) {
				String filename = FileUtilities.getName(aFile);

				// Without a usable name the whole URI is shown.
				if ((filename == null) || filename.equals("null") || filename.equals("")) {
					filename = aFile.toString();
				}

				JMenuItem mi = new JMenuItem(new ViewerMenuAction(filename, mango, aFile));
				mi.setFont(new Font("SansSerif", Font.PLAIN, MENU_FONT_SIZE));
				openMenu.add(mi);
			}

			openMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		}
	}

	private void updateOptionsMenu() {
		globalItem.setSelected(global);
		groupOverlayWindow.setSelected(overlayGroup);
		fixedTimeseries.setSelected(fixedRange);

		SliceViewerSyncer syncer = mango.getViewerSyncer();

		if (syncer != null) {
			int type = syncer.getType();

			for (int ctr = 0; ctr < linkItems.length; ctr++) {
				linkItems[ctr].setSelected(ctr == type);
			}

			linkZoomItem.setSelected(syncer.isZoom());
		}

		linkSurfacesItem.setSelected((mango.getSurfaceSyncer() != null) && mango.getSurfaceSyncer().isSynced());
	}

	/**
	 * Rebuilt on every opening: the arrange items, every viewer with its own windows, the windows
	 * of the toolbox, then the browser, results and console items.
	 */
	private void updateWindowMenu() {
		viewResults.setText(((mango.getResultsManager() != null) && mango.getResultsManager().isVisible()) ? "Hide Results" : "Show Results");
		showConsole.setText(mango.isShowingConsole() ? "Hide Console" : "Show Console");
		updateImageBrowserItem();

		windowsMenu.removeAll();
		windowsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		windowsMenu.add(windowMenuMinimizeAll);
		windowsMenu.add(allToFront);
		windowsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		windowsMenu.add(arrangeStack);

		Vector<SliceViewer> viewers = mango.getAllViewers();

		if (((viewers != null) && !viewers.isEmpty()) || !associatedWindows.isEmpty()) {
			windowsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		}

		if (viewers != null) {
			for (SliceViewer viewer : viewers) {
				if (!viewer.isReady() || viewer.isDead() || (viewer.getViewerFrame() == null)) {
					continue;
				}

				addWindowItem(new ViewerMenuAction("Window", mango, viewer, viewer.getViewerFrame()), viewer.getImageTitle(), viewer.getViewerFrame());

				ViewerAssociated[] otherWindows = viewer.getAllAssociatedWindows();

				if (otherWindows != null) {
					for (ViewerAssociated other : otherWindows) {
						// The indent shows the window belongs to the viewer above.
						addWindowItem(new ViewerMenuAction("Window", mango, viewer, other.getWindow()), "  " + other.getDescription(), other.getWindow());
					}
				}
			}
		}

		for (Iterator<ToolboxAssociated> it = associatedWindows.iterator(); it.hasNext();) {
			ToolboxAssociated win = it.next();
			addWindowItem(new ViewerMenuAction("Window", mango, win.getWindow()), win.getDescription(), win.getWindow());
		}

		windowsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		windowsMenu.add(filePreviewFolder);
		windowsMenu.add(viewResults);
		windowsMenu.add(showConsole);
		windowsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		windowsMenu.validate();
	}

	/**
	 * The active window is checked.
	 */
	private void addWindowItem(ViewerMenuAction action, String text, Window window) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		item.setText(text);
		item.setFont(new Font("SansSerif", Font.PLAIN, MENU_FONT_SIZE));
		item.setSelected(window.isActive());
		windowsMenu.add(item);
	}

	/**
	 * "Hide" while the browser is showing and not minimized, else "Show".
	 */
	public void updateImageBrowserItem() {
		ImageBrowser browser = mango.getImageBrowser();
		setImageBrowserItem((browser != null) && browser.isVisible() && (browser.getState() == Frame.NORMAL));
	}

	public void setImageBrowserItem(boolean on) {
		if (filePreviewFolder != null) {
			filePreviewFolder.setText(on ? "Hide Image Browser" : "Show Image Browser");
		}
	}

	// Popups

	/**
	 * Navigation, then the paint, trace and magic wand groups. A group's icon is its last tool, and
	 * pressing it chooses that tool; its items choose the others and set the ranges and tool size.
	 */
	private void makeROIEditPopupMenu() {
		popupROIEdit = new JPopupMenu();
		popupROIEdit.add(makeROIToolItem(0));

		roiSubMenuPaint = makeROIToolMenu(roiPaintMode, 1);

		for (int mode = 1; mode <= 6; mode++) {
			roiSubMenuPaint.add(makeROIToolItem(mode));
		}

		setRangeItem2 = makeToolOptionItem(TEXT_EXPLICIT_RANGE);
		incrementToolItem = makeToolOptionItem("Increase Tool Size");
		incrementToolItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0));
		decrementToolItem = makeToolOptionItem("Decrease Tool Size");
		decrementToolItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0));
		sliceRangeItem = makeToolOptionItem(TEXT_SLICE_RANGE);

		JMenu toolSizeMenu = new JMenu("Set Tool Size");
		toolSizeMenu.setFont(MENU_FONT.deriveFont(Font.ITALIC));
		toolSizeMenu.add(incrementToolItem);
		toolSizeMenu.add(decrementToolItem);
		toolSizeMenu.add(sliceRangeItem);

		roiSubMenuPaint.add(new JToolBar.Separator(new Dimension(0, 8)));
		roiSubMenuPaint.add(setRangeItem2);
		roiSubMenuPaint.add(toolSizeMenu);

		roiSubMenuTrace = makeROIToolMenu(roiTraceMode, 2);

		for (int mode = 7; mode <= 11; mode++) {
			roiSubMenuTrace.add(makeROIToolItem(mode));
		}

		setRangeItem = makeToolOptionItem(TEXT_EXPLICIT_RANGE);
		roiSubMenuTrace.add(new JToolBar.Separator(new Dimension(0, 8)));
		roiSubMenuTrace.add(setRangeItem);

		roiSubMenuMagic = makeROIToolMenu(roiMagicMode, 3);

		// Mode 16 has no tool of its own.
		for (int mode = 12; mode <= 17; mode++) {
			if (mode != 16) {
				roiSubMenuMagic.add(makeROIToolItem(mode));
			}
		}

		magicWandRange = makeToolOptionItem(TEXT_RELATIVE_RANGE);
		setRangeItem3 = makeToolOptionItem(TEXT_EXPLICIT_RANGE);
		roiSubMenuMagic.add(new JToolBar.Separator(new Dimension(0, 8)));
		roiSubMenuMagic.add(magicWandRange);
		roiSubMenuMagic.add(setRangeItem3);
		roiSubMenuMagic.getPopupMenu().setLightWeightPopupEnabled(false);

		popupROIEdit.add(roiSubMenuPaint);
		popupROIEdit.add(roiSubMenuTrace);
		popupROIEdit.add(roiSubMenuMagic);
		popupROIEdit.addPopupMenuListener(this);
	}

	private MangoSquareMenuItem makeROIToolItem(int mode) {
		MangoSquareMenuItem item = new MangoSquareMenuItem(MangoStyle.ICON_EDIT_ROI.get(mode));
		item.setPreferredSize(POPUP_ITEM_SIZE);
		item.setBackground(POPUP_MENU_ITEM_COLOR);
		item.setContentAreaFilled(true);
		item.setActionCommand("roiEditButtonChosen" + mode);
		item.addActionListener(this);
		return item;
	}

	/**
	 * Pressing the group's icon chooses its last tool and closes the popups.
	 */
	private MangoSquareMenu makeROIToolMenu(int mode, final int group) {
		final MangoSquareMenu toolMenu = new MangoSquareMenu(MangoStyle.ICON_EDIT_ROI.get(mode));
		toolMenu.setPreferredSize(POPUP_ITEM_SIZE);
		toolMenu.setBackground(POPUP_MENU_ITEM_COLOR);
		toolMenu.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (group == 1) {
					setROIEditMode(roiPaintMode);
				} else if (group == 2) {
					setROIEditMode(roiTraceMode);
				} else {
					setROIEditMode(roiMagicMode);
				}

				toolMenu.getPopupMenu().setVisible(false);
				popupROIEdit.setVisible(false);
			}
		});
		return toolMenu;
	}

	private JMenuItem makeToolOptionItem(String text) {
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(text);
		item.addActionListener(this);
		item.setFont(MENU_FONT.deriveFont(Font.ITALIC));
		return item;
	}

	/**
	 * Index and world items; the world item holds the base volume's coordinate spaces and the
	 * atlases, the current ones checked.
	 */
	private void updateCoordinatePopupMenu() {
		if (!hasUI()) {
			return;
		}

		popupCoordinate.removeAll();

		final MangoSquareMenuItem indexOption = new MangoSquareMenuItem(MangoStyle.ICON_COORDINATES.get(0));
		indexOption.setPreferredSize(POPUP_ITEM_SIZE);
		indexOption.setBackground(POPUP_MENU_ITEM_COLOR);
		indexOption.setContentAreaFilled(true);
		indexOption.setActionCommand("coordinateIndex");
		indexOption.addActionListener(this);

		final MangoSquareMenu worldOption = new MangoSquareMenu(MangoStyle.ICON_COORDINATES.get(2));
		worldOption.setPreferredSize(POPUP_ITEM_SIZE);
		worldOption.setBackground(POPUP_MENU_ITEM_COLOR);
		worldOption.setContentAreaFilled(true);
		worldOption.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				worldOption.getPopupMenu().setVisible(false);
				popupCoordinate.setVisible(false);
				updateCoordinate(4);
			}
		});

		JMenu spaceMenu = makePopupMenu("Coordinate Space");

		if ((currentViewer != null) && (currentViewer.getBaseScreenVolume() != null)) {
			String[] spaceOptions = currentViewer.getBaseVolume().getCoordinateSpaceTransforms();

			if (spaceOptions != null) {
				int selected = currentViewer.getBaseVolume().getSelectedCoordinateSpaceTransform();

				for (int ctr = 0; ctr < spaceOptions.length; ctr++) {
					JCheckBoxMenuItem item = new JCheckBoxMenuItem(spaceOptions[ctr]);
					item.setFont(MENU_FONT);
					item.setSelected(selected == ctr);
					item.setActionCommand("coordinate space " + ctr);
					item.addActionListener(this);
					spaceMenu.add(item);
				}
			}
		}

		JMenu atlasMenu = makePopupMenu("Atlas");

		JCheckBoxMenuItem noneItem = new JCheckBoxMenuItem("None");
		noneItem.setFont(MENU_FONT);
		noneItem.setActionCommand("atlasNone");
		noneItem.addActionListener(this);
		noneItem.setSelected(currentAtlas == null);
		atlasMenu.add(noneItem);

		for (Atlas atlas : allAtlases) {
			String name = PluginManagerDialog.getPluginName(atlas);

			JCheckBoxMenuItem item = new JCheckBoxMenuItem(name);
			item.setFont(MENU_FONT);
			item.setActionCommand("atlas" + name);
			item.addActionListener(this);
			item.setSelected(atlas == currentAtlas);
			atlasMenu.add(item);
		}

		worldOption.add(spaceMenu);
		worldOption.add(atlasMenu);

		popupCoordinate.add(indexOption);
		popupCoordinate.add(worldOption);
	}

	/**
	 * Records when a popup was cancelled: a button press that cancels its own popup must not open it
	 * again at once.
	 */
	@Override
	public void popupMenuCanceled(PopupMenuEvent pme) {
		if (pme.getSource() == popupROIEdit) {
			popupROIEditTimeCanceled = new Date().getTime();
		} else if (pme.getSource() == popupOverlay) {
			popupOverlayTimeCanceled = new Date().getTime();
		} else if (pme.getSource() == popupCoordinate) {
			popupCoordinateTimeCanceled = new Date().getTime();
		}
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
		// the popups are built before they are shown
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
		if (pme.getSource() == popupOverlay) {
			updateOverlayButtonIcons();
			updateOverlayButton();
		}
	}

	/**
	 * A popup opens only if it was not cancelled in the last quarter of a second.
	 */
	private boolean canShowPopup(long timeCanceled) {
		return (new Date().getTime() - timeCanceled) > 250;
	}

	// Actions

	@Override
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();

		if (command.equals("coordinatesButtonToggle")) {
			if (canShowPopup(popupCoordinateTimeCanceled)) {
				updateCoordinatePopupMenu();
				popupCoordinate.show(coordinatesButton, 2, BUTTON_SIZE.height);
			}
		} else if (command.equals("coordinateIndex")) {
			updateCoordinate(0);
		} else if (command.startsWith("coordinate space ")) {
			if (currentViewer != null) {
				int index = Integer.parseInt(command.substring("coordinate space ".length()));
				currentViewer.setSelectedCoordinateSpaceTransform(currentViewer.getBaseVolume(), index);
				updateCoordinate(4);
			}
		} else if (command.startsWith("atlas")) {
			String name = command.substring("atlas".length());

			if (name.equals("None")) {
				setAtlas(null);
			} else {
				setAtlasByName(name);
			}
		} else if (command.equals("roiButtonToggle")) {
			if (popupColorPicker != null) {
				closeColorPickerPopup();
			} else {
				showROIColorPicker();
			}
		} else if (command.equals("roiEditButtonToggle")) {
			if (canShowPopup(popupROIEditTimeCanceled)) {
				popupROIEdit.show(roiEditButton, 2, BUTTON_SIZE.height);
			}
		} else if (command.startsWith("roiEditButtonChosen")) {
			setROIEditMode(Integer.parseInt(command.substring("roiEditButtonChosen".length())));
		} else if (command.equals("voiButtonToggle")) {
			setVOIMode(!voiMode);
		} else if (command.equals("cameraButton")) {
			// Shift chooses where the picture is saved.
			if (currentViewer != null) {
				mango.doCapture((ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0, currentViewer);
			}
		} else if (command.equals("transformButtonToggle")) {
			if (currentViewer != null) {
				currentViewer.getBaseScreenVolume().setUsingTransform(!currentViewer.isUsingTransform());
				updateAfterTransformModeChange();
			}
		} else if (command.equals("overlayButtonToggle")) {
			if ((currentViewer != null) && canShowPopup(popupOverlayTimeCanceled)) {
				updateOverlayPopupMenu();
				popupOverlay.show(overlayButton, 2, BUTTON_SIZE.height);
			}
		} else if (command.equals("continueScript")) {
			wakeAllScriptThreads();
		} else if (command.equals("global")) {
			global = globalItem.isSelected();

			if (global) {
				initializeGlobalState();
			} else {
				unsetGlobalState();
			}

			if (overlayGroup) {
				initializeGroupOverlay();
			}

			updateOverlayButtonIcons();
			updateOverlayButton();
			mango.notifyBaseImageOverlayListeners();
			mango.notifyOverlayImageOverlayListeners();
			mango.updateSurfaces();
		} else if (command.equals("group")) {
			overlayGroup = groupOverlayWindow.isSelected();

			if (overlayGroup) {
				initializeGroupOverlay();
				updateOverlayButtonIcons();
				updateOverlayButton();
			}

			mango.notifyBaseImageOverlayListeners();
			mango.notifyOverlayImageOverlayListeners();
			mango.updateSurfaces();
		} else if (command.equals("fixedtimeseries")) {
			fixedRange = fixedTimeseries.isSelected();
		} else if (command.startsWith("link") && (command.length() == 5)) {
			mango.setSyncState(Integer.parseInt(command.substring(4)));
		} else if (command.equals("linkzoom")) {
			mango.setSyncZoomState(linkZoomItem.isSelected());
		} else if (command.equals("linksurfaces")) {
			mango.setSurfaceSyncState(linkSurfacesItem.isSelected());
		} else if (command.equals(TEXT_SLICE_RANGE)) {
			doToolSliceRange();
		} else if (command.equals(TEXT_RELATIVE_RANGE)) {
			doRelativeValueRange();
		} else if (command.equals(TEXT_EXPLICIT_RANGE)) {
			doExplicitValueRange();
		} else if (command.equals("Increase Tool Size")) {
			mango.increaseROIToolSize();
		} else if (command.equals("Decrease Tool Size")) {
			// The size never drops below 0.
			if (mango.getROIToolSize() > 0) {
				mango.decreaseROIToolSize();
			}
		} else {
			doOverlayAction(command);
		}
	}

	/**
	 * The overlay popup's items. The number after each command is the overlay index plus one.
	 */
	private void doOverlayAction(String command) {
		if (currentViewer == null) {
			return;
		}

		if (command.startsWith("Get Info ")) {
			ScreenVolume sv = findPopupVolume(command, "Get Info ");

			if (sv != null) {
				new ImageInfoDialog(currentViewer, sv).setVisible(true);
			}
		} else if (command.startsWith("Transform to Talairach ")) {
			ScreenVolume sv = findPopupVolume(command, "Transform to Talairach ");

			if (sv != null) {
				sv.setTransformToTalairach();
				currentViewer.addTransformPost();
				currentViewer.updateViewer();
			}
		} else if (command.startsWith("Transform to MNI ")) {
			ScreenVolume sv = findPopupVolume(command, "Transform to MNI ");

			if (sv != null) {
				sv.setTransformToMNI();
				currentViewer.addTransformPost();
				currentViewer.updateViewer();
			}
		} else if (command.startsWith("Reset Transform ")) {
			ScreenVolume sv = findPopupVolume(command, "Reset Transform ");

			if (sv != null) {
				sv.setTransformToIdentity();
				currentViewer.addTransformPost();
				currentViewer.updateViewer();
			}
		} else if (command.startsWith("Move Up ") || command.startsWith("Move Down ")) {
			boolean up = command.startsWith("Move Up ");
			ScreenVolume sv = findPopupVolume(command, up ? "Move Up " : "Move Down ");

			if ((sv != null) && sv.isOverlay()) {
				if (up) {
					currentViewer.getOverlayManager().moveOverlayUp(sv);
				} else {
					currentViewer.getOverlayManager().moveOverlayDown(sv);
				}

				currentViewer.setCurrentScreenVolume(sv);
				sv.setHidden(false);
				updateAfterOverlayIndexChange();
			}
		} else if (command.startsWith("Hide ")) {
			ScreenVolume sv = findPopupVolume(command, "Hide ");

			if ((sv != null) && sv.isOverlay()) {
				sv.toggleHiddenState();
				updateHidden();

				if (hasUI()) {
					updateTextFieldState();
				}
			}
		} else if (command.startsWith("Remove ")) {
			int index = Integer.parseInt(command.substring("Remove ".length()));
			currentViewer.removeOverlay(index - 1);
			updateAfterRemoveVolume();
			currentViewer.clearOverlayData();
			currentViewer.updateScreenSlices();
			updateSurfaceTextures();
		} else if (command.startsWith("LUT ")) {
			// "LUT <index> [<name>]"
			int start = command.indexOf(' ') + 1;
			int index = Integer.parseInt(command.substring(start, command.indexOf(' ', start)));
			String lutName = command.substring(command.indexOf('[') + 1, command.lastIndexOf(']'));

			doOverlayButtonChosen(index);
			setLUT(lutName);

			ScreenVolume sv = getCurrentScreenVolume();

			if (sv != null) {
				sv.notifyListenersOfChange(false);
			}

			updateSurfaceTextures();
		}
	}

	/**
	 * 0 after the prefix is the base volume, n the overlay n - 1.
	 */
	private ScreenVolume findPopupVolume(String command, String prefix) {
		int index = Integer.parseInt(command.substring(prefix.length()).trim());

		if (index == 0) {
			return currentViewer.getBaseScreenVolume();
		}

		return currentViewer.getOverlayManager().getOverlay(index - 1);
	}

	private void doToolSliceRange() {
		int mainSliceDirection = (currentViewer != null) ? currentViewer.getMainSliceDirection() : 0;
		ROISliceRangeDialog dialog = new ROISliceRangeDialog(mango.getToolSliceRangeBelow(), mango.getToolSliceRangeAbove(), mainSliceDirection);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(mango.getDialogParentFrame(), dialog, "Set Tool Slice Range", JOptionPane.QUESTION_MESSAGE);

		if (jopf.show(true) == JOptionPane.OK_OPTION) {
			mango.setToolSliceRange(dialog.getAbove(), dialog.getBelow());
		}
	}

	/**
	 * A relative range also chooses the magic wand's add tool. Text that is not a number keeps the
	 * range; a negative one is made positive.
	 */
	private void doRelativeValueRange() {
		InputDialogPanel dialog = new InputDialogPanel("Within", numberFormatter.format(mango.getMagicWandRange()));
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(mango.getDialogParentFrame(), dialog, "Set Range", JOptionPane.QUESTION_MESSAGE);

		if (jopf.show(true) == JOptionPane.OK_OPTION) {
			double size = mango.getMagicWandRange();

			try {
				size = Math.abs(Double.parseDouble(dialog.getResult()));
			} catch (NumberFormatException ex) {
				AppLogger.info(ex);
			}

			mango.setMagicWandRange(size);
			setROIEditMode(12);
			updateAfterToolRelativeRangeChnage();
		}
	}

	/**
	 * The explicit range is used unless the dialog asks for all values.
	 */
	private void doExplicitValueRange() {
		ROISmartToolsDialog dialog = new ROISmartToolsDialog(mango);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(mango.getDialogParentFrame(), dialog, "Set Range", JOptionPane.PLAIN_MESSAGE);

		if (jopf.show(true) == JOptionPane.OK_OPTION) {
			mango.setSmartToolsRangeMin(dialog.getMin());
			mango.setSmartToolsRangeMax(dialog.getMax());
			mango.setUseSmartROITools(!dialog.isUsingAllValues());
			mango.setUsingSmartToolsToggle(dialog.isUsingToggle());
			updateAfterToolRangeChange();
		}
	}

	// Helpers

	/**
	 * False in applet mode and before createUI, when there are no components.
	 */
	private boolean hasUI() {
		return !applet && (mainPanel != null);
	}

	private ScreenVolume getCurrentScreenVolume() {
		return (currentViewer != null) ? currentViewer.getCurrentScreenVolume() : null;
	}

	private MangoSquareButton makeButton(Icon icon, String command, boolean toFront) {
		MangoSquareButton button = new MangoSquareButton(icon, toFront, mango);
		button.setActionCommand(command);
		button.setBackground(MangoStyle.COLOR_BACKGROUND);
		// The buttons never take focus, so a click leaves it where it was.
		button.setFocusable(false);
		button.addActionListener(this);
		button.setPreferredSize(BUTTON_SIZE);
		button.setMaximumSize(BUTTON_SIZE);
		button.setMinimumSize(BUTTON_SIZE);
		return button;
	}

	private JLabel makeMouseLabel(Color color) {
		JLabel label = new JLabel();
		label.setForeground(color);
		label.setFont(new Font("SansSerif", Font.BOLD, 12));
		return label;
	}

	/**
	 * A white axis name above its value.
	 */
	private JPanel makeMouseLabelPanel(String axis, JLabel valueLabel) {
		JLabel axisLabel = new JLabel(axis);
		axisLabel.setForeground(Color.WHITE);

		JPanel panel = new JPanel(new GridLayout(2, 1));
		panel.add(axisLabel);
		panel.add(valueLabel);
		panel.setBackground(Color.BLACK);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		return panel;
	}

	/**
	 * A grey ramp from 0 at the left to just under 255 at the right, the same value in all four
	 * bytes of each pixel.
	 */
	private static void fillRamp(int[] data, int width, int height) {
		double ratio = 255.0 / width;

		for (int ctr = 0; ctr < height; ctr++) {
			for (int ctrIn = 0; ctrIn < width; ctrIn++) {
				int value = (int) ((ratio * ctrIn) + 0.5);
				data[(ctr * width) + ctrIn] = value | (value << 8) | (value << 16) | (value << 24);
			}
		}
	}

	/**
	 * Asks for the relative value range of the magic wand.
	 */
	private static class InputDialogPanel extends JPanel {
		private final JTextField result;
		private static final long serialVersionUID = 1L;

		InputDialogPanel(String labelText, String resultText) {
			result = new MangoTextField(resultText, 4);
			add(new JLabel(labelText + " "));
			add(result);
			add(new JLabel("of Voxel Value"));
			setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
		}

		String getResult() {
			return result.getText();
		}
	}

	/**
	 * Three thumbs over the colour table: the outer ones set the lowest and highest table index (0 to
	 * 255) in use, the middle one moves both. Dragging applies the range at once; releasing tells the
	 * listeners.
	 */
	private class LUTSlider extends JComponent {
		private final int[] values = { 0, 127, 255 };
		private final int[] dragStartValues = new int[3];
		private int dragThumb = -1;
		private int dragStartX;
		private static final int THUMB_HALF = 5;
		private static final int TRACK_HEIGHT = 10;
		private static final long serialVersionUID = 1L;

		LUTSlider() {
			setPreferredSize(new Dimension(135, 30));
			setFocusable(false);

			MouseAdapter ma = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (isEnabled()) {
						dragThumb = findThumb(me.getX());
						dragStartX = me.getX();
						System.arraycopy(values, 0, dragStartValues, 0, 3);
					}
				}

				@Override
				public void mouseDragged(MouseEvent me) {
					if (dragThumb != -1) {
						dragTo(me.getX());
					}
				}

				@Override
				public void mouseReleased(MouseEvent me) {
					if (dragThumb != -1) {
						dragThumb = -1;
						sliderReleased();
					}
				}
			};

			addMouseListener(ma);
			addMouseMotionListener(ma);
		}

		int getValueAt(int index) {
			return values[index];
		}

		void setValueAt(int value, int index) {
			values[index] = value;
		}

		private int trackX() {
			return THUMB_HALF + 1;
		}

		private int trackWidth() {
			return Math.max(1, getWidth() - (2 * (THUMB_HALF + 1)));
		}

		private int xForValue(int value) {
			return trackX() + (int) Math.round((value * trackWidth()) / 255.0);
		}

		/**
		 * The nearest thumb; on a tie the middle one, so collapsed thumbs move together.
		 */
		private int findThumb(int x) {
			int best = 1;
			int bestDistance = Math.abs(x - xForValue(values[1]));

			for (int ctr = 0; ctr < 3; ctr += 2) {
				int distance = Math.abs(x - xForValue(values[ctr]));

				if (distance < bestDistance) {
					best = ctr;
					bestDistance = distance;
				}
			}

			return best;
		}

		/**
		 * The lower thumb stays at or below the upper one; the middle one keeps the window's width.
		 */
		private void dragTo(int x) {
			int delta = (int) Math.round(((x - dragStartX) * 255.0) / trackWidth());

			if (dragThumb == 1) {
				delta = Math.max(delta, -dragStartValues[0]);
				delta = Math.min(delta, 255 - dragStartValues[2]);
				values[0] = dragStartValues[0] + delta;
				values[2] = dragStartValues[2] + delta;
			} else if (dragThumb == 0) {
				values[0] = Math.max(0, Math.min(values[2], dragStartValues[0] + delta));
			} else {
				values[2] = Math.min(255, Math.max(values[0], dragStartValues[2] + delta));
			}

			values[1] = ((values[2] - values[0]) / 2) + values[0];
			updateLUTInfo(false);
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setColor(getBackground());
			g2d.fillRect(0, 0, getWidth(), getHeight());

			int trackY = ((getHeight() - TRACK_HEIGHT) / 2) - 2;
			g2d.drawImage(lutImageFiltered, trackX(), trackY, trackWidth(), TRACK_HEIGHT, null);
			g2d.setColor(Color.GRAY);
			g2d.drawRect(trackX() - 1, trackY - 1, trackWidth() + 1, TRACK_HEIGHT + 1);

			g2d.setColor(isEnabled() ? Color.BLACK : Color.GRAY);

			// The outer thumbs point up from below the track, the middle one down from above it.
			for (int ctr = 0; ctr < 3; ctr += 2) {
				int x = xForValue(values[ctr]);
				int top = trackY + TRACK_HEIGHT + 1;
				g2d.fillPolygon(new Polygon(new int[] { x, x - THUMB_HALF, x + THUMB_HALF }, new int[] { top, top + 7, top + 7 }, 3));
			}

			int x = xForValue(values[1]);
			int bottom = trackY - 1;
			g2d.fillPolygon(new Polygon(new int[] { x, x - (THUMB_HALF - 1), x + (THUMB_HALF - 1) }, new int[] { bottom, bottom - 6, bottom - 6 }, 3));
		}
	}
}
