/*
 * Builds a three-tab preferences editor (General, Shortcuts, Platform) for the Mango instance
 * passed to the constructor. The constructor lays out every control, then loadPreferences copies
 * the current settings into them. Later edits stay in the panel until updatePreferences writes
 * them back and reports whether a platform or renderer change needs a follow-up update. Function
 * key bindings are staged in allActions, one slot per entry of functionKeyBox, while functionBox
 * offers the sorted names in allActionNames; freezeFunctionBox stops programmatic refills from
 * rewriting those slots. Each quick-toggle button opens an icon popup, and the chosen icon is
 * mapped back to its index in ToolBox.ICON_EDIT_ROI when saved.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.JComboBoxSpecial;
import edu.garsalio.ric.visualization.SurfaceRenderAction;
import edu.garsalio.ric.volume.Header;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Acts as the single ActionListener for the buttons, menu items and combo boxes it creates,
 * telling them apart by action command. It is also the PopupMenuListener of both quick-toggle
 * popups, so it can record when either one is cancelled.
 */
public class PreferencesPanel extends JPanel implements ActionListener, PopupMenuListener {

	/**
	 * Holds the three tabs and is the only component added to this panel itself.
	 */
	private JTabbedPane tabbedPane;

	/**
	 * Source of the settings read in loadPreferences and updateFunctions, and target of every
	 * setter called in updatePreferences.
	 */
	private Mango mango;

	//Interpolation
	private JRadioButton neighborButton;
	/**
	 * When this button is selected, nearest-neighbour is off: updatePreferences passes false to
	 * setNearestNeighborState in that case and true otherwise.
	 */
	private JRadioButton linearButton;

	//Screen Capture
	private JRadioButton desktopButton;
	private JRadioButton imageButton;

	//Check for updates
	private JRadioButton checkAutoButton;
	private JRadioButton checkManualButton;

    //Listen for files
	private JRadioButton listenOnButton;
	private JRadioButton listenOffButton;

    //Display
	private JRadioButton radiologicalButton;
	private JRadioButton neurologicalButton;

    //32-bit or 64-bit platform
	private JRadioButton platform32;
	private JRadioButton platform64;

	//3D renderer option (Windows only)
	private JRadioButton rendererOGL;
	private JRadioButton rendererD3D;

	//DICOM Parsing
	private JRadioButton dicomJavaButton;	//Use the Java DICOM library
	private JRadioButton dicomNativeButton;	//Use the native library

	//Function Key Assignment
	private JComboBoxSpecial functionBox;
	/**
	 * The selected index of functionKeyBox is the slot in allActions being edited; the selected
	 * item of functionBox is the action name shown for that slot.
	 */
	private JComboBoxSpecial functionKeyBox;

	//Mark Regions Pop-Up Menus
	private JPopupMenu popupROIEditFirst;
	/**
	 * popupMenuCanceled compares the event source against these two fields by reference to decide
	 * which cancel time to record.
	 */
	private JPopupMenu popupROIEditSecond;

	//Listen for files port
	private JTextField listenPort;
	/**
	 * Enabled together with listenPort only while listenOnButton is selected.
	 */
	private JLabel listenPortLabel;

	//Mark Regions Quick Keys
	private JButton roiEditButtonFirst;
	/**
	 * These buttons carry no index of their own; updatePreferences compares the icon object they
	 * show against ToolBox.ICON_EDIT_ROI to recover the quick-key index.
	 */
	private JButton roiEditButtonSecond;

	//Function action name
	private String[] allActionNames;
	/**
	 * One action name per function key, indexed like the entries of functionKeyBox and sized from
	 * Mango.fActions in the constructor. "(Not Assigned)" marks an unbound key, and the "function
	 * box" handler keeps any other name in at most one slot.
	 */
	private String[] allActions;
	/**
	 * Millisecond time of the last cancel of popupROIEditFirst, set by popupMenuCanceled. The
	 * value 0 means it was never cancelled, so the first button press always passes the 250 ms
	 * check.
	 */
	private long popupROIEditTimeCanceledFirst = 0;
	private long popupROIEditTimeCanceledSecond = 0;
	/**
	 * True while this class fills or selects functionBox itself. Such changes can fire the
	 * "function box" action event, and the handler then returns early instead of storing the
	 * programmatic selection in allActions.
	 */
	private boolean freezeFunctionBox;


	/**
	 * Empty-border inset in pixels around each settings group; the Shortcuts groups use PAD-2,
	 * which is 4.
	 */
	private final static int PAD=6;
	private static final long serialVersionUID=1L;

	/**
	 * The order of steps matters: storeAllMethodNames must fill allActionNames before functionBox
	 * is built from it, and allActions must be allocated before loadPreferences, whose
	 * updateFunctions call writes into it. Each group follows one pattern: a heading centred
	 * between two horizontal glues, radio buttons pushed left by trailing glue, a ButtonGroup
	 * making each pair mutually exclusive, and a vertical box with an empty border.
	 */
	public PreferencesPanel (Mango mango) {
		this.mango = mango;

		tabbedPane = new JTabbedPane();


		//***********************************************************************************************************
		//General Tab

		//**************************************************************************
		//Screen Captures
		JLabel picture = new JLabel("Screen Capture");
		picture.setFont(Mango.FONT_HEADING);
		JPanel pictureLabelPanel = new JPanel();
		pictureLabelPanel.setLayout(new BoxLayout(pictureLabelPanel, BoxLayout.LINE_AXIS));
		pictureLabelPanel.add(Box.createHorizontalGlue());
		pictureLabelPanel.add(picture);
		pictureLabelPanel.add(Box.createHorizontalGlue());

		imageButton = new JRadioButton("To Current Folder");
		imageButton.setFont(Constants.FONT_REGULAR);
		JPanel imageButtonPanel = new JPanel();
		imageButtonPanel.setLayout(new BoxLayout(imageButtonPanel, BoxLayout.LINE_AXIS));
		imageButtonPanel.add(imageButton);
		imageButtonPanel.add(Box.createHorizontalGlue());

		desktopButton = new JRadioButton("To Desktop Folder");
		desktopButton.setFont(Constants.FONT_REGULAR);
		JPanel desktopButtonPanel = new JPanel();
		desktopButtonPanel.setLayout(new BoxLayout(desktopButtonPanel, BoxLayout.LINE_AXIS));
		desktopButtonPanel.add(desktopButton);
		desktopButtonPanel.add(Box.createHorizontalGlue());

		//ButtonGroup
		ButtonGroup pictureGroup = new ButtonGroup();
		// Neither button is selected at this point; loadPreferences picks one from Mango's capture
		// setting.
		pictureGroup.add(imageButton);
		pictureGroup.add(desktopButton);

		JPanel picturePanel = new JPanel();
		picturePanel.setLayout(new BoxLayout(picturePanel, BoxLayout.PAGE_AXIS));
		picturePanel.add(pictureLabelPanel);
		picturePanel.add(Box.createVerticalStrut(2));
		picturePanel.add(imageButtonPanel);
		picturePanel.add(Box.createVerticalStrut(2));
		picturePanel.add(desktopButtonPanel);
		picturePanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD, PAD));


		//**************************************************************************
		//Listen for Files
		JLabel listenForFiles = new JLabel("Listen for Files");
		listenForFiles.setFont(Mango.FONT_HEADING);
		JPanel listenForFilesPanel = new JPanel();
		listenForFilesPanel.setLayout(new BoxLayout(listenForFilesPanel, BoxLayout.LINE_AXIS));
		listenForFilesPanel.add(Box.createHorizontalGlue());
		listenForFilesPanel.add(listenForFiles);
		listenForFilesPanel.add(Box.createHorizontalGlue());

		listenOnButton = new JRadioButton("On");
		// Both listen buttons share the "port" command, so one branch of actionPerformed can
		// enable or disable the port field from listenOnButton's state, whichever button was
		// clicked.
		listenOnButton.setActionCommand("port");
		listenOnButton.addActionListener(this);
		listenOnButton.setFont(Constants.FONT_REGULAR);
		listenOffButton = new JRadioButton("Off");
		listenOffButton.setActionCommand("port");
		listenOffButton.addActionListener(this);
		listenOffButton.setFont(Constants.FONT_REGULAR);

		ButtonGroup listenGroup = new ButtonGroup();
		listenGroup.add(listenOnButton);
		listenGroup.add(listenOffButton);

		JPanel listenOptionsPanel = new JPanel();
		listenOptionsPanel.setLayout(new BoxLayout(listenOptionsPanel, BoxLayout.LINE_AXIS));
		listenOptionsPanel.add(listenOnButton);
		listenOptionsPanel.add(Box.createHorizontalStrut(8));
		listenOptionsPanel.add(listenOffButton);
		listenOptionsPanel.add(Box.createHorizontalGlue());

		listenPortLabel = new JLabel(" Port:");
		listenPortLabel.setFont(Constants.FONT_REGULAR);
		// The string concatenation yields "63086", the same value restoreDefaults types in and
		// updatePreferences falls back to. loadPreferences replaces it with the port Mango
		// reports.
		listenPort = new JTextField("6308"+(int)6,6);
		listenPort.setFont(Constants.FONT_SMALL);
		// Capping the maximum size at the preferred six-column width stops BoxLayout from
		// stretching the field across the row.
		listenPort.setMaximumSize(listenPort.getPreferredSize());
		JPanel listenPortPanel = new JPanel();
		listenPortPanel.setLayout(new BoxLayout(listenPortPanel, BoxLayout.LINE_AXIS));
		listenPortPanel.add(listenPortLabel);
		listenPortPanel.add(Box.createHorizontalStrut(4));
		listenPortPanel.add(listenPort);
		listenPortPanel.add(Box.createHorizontalGlue());

		JPanel listenPanel = new JPanel();
		listenPanel.setLayout(new BoxLayout(listenPanel, BoxLayout.PAGE_AXIS));
		listenPanel.add(listenForFilesPanel);
		listenPanel.add(Box.createVerticalStrut(2));
		listenPanel.add(listenOptionsPanel);
		listenPanel.add(listenPortPanel);
		listenPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD, PAD));


		//**************************************************************************
		//Check for Updates
		JLabel checkUpdate = new JLabel("Check for Updates");
		checkUpdate.setFont(Mango.FONT_HEADING);
		JPanel checkLabelPanel = new JPanel();
		checkLabelPanel.setLayout(new BoxLayout(checkLabelPanel, BoxLayout.LINE_AXIS));
		checkLabelPanel.add(Box.createHorizontalGlue());
		checkLabelPanel.add(checkUpdate);
		checkLabelPanel.add(Box.createHorizontalGlue());

		checkAutoButton = new JRadioButton("Automatically");
		checkAutoButton.setFont(Constants.FONT_REGULAR);
		JPanel checkAutoPanel = new JPanel();
		checkAutoPanel.setLayout(new BoxLayout(checkAutoPanel, BoxLayout.LINE_AXIS));
		checkAutoPanel.add(checkAutoButton);
		checkAutoPanel.add(Box.createHorizontalGlue());

		checkManualButton = new JRadioButton("Manually");
		checkManualButton.setFont(Constants.FONT_REGULAR);
		// This is only the initial selection; loadPreferences overrides it from
		// mango.isAutoCheck().
		checkManualButton.setSelected(true);
		JPanel checkManualPanel = new JPanel();
		checkManualPanel.setLayout(new BoxLayout(checkManualPanel, BoxLayout.LINE_AXIS));
		checkManualPanel.add(checkManualButton);
		checkManualPanel.add(Box.createHorizontalGlue());

		ButtonGroup checkGroup = new ButtonGroup();
		checkGroup.add(checkAutoButton);
		checkGroup.add(checkManualButton);

		JPanel checkPanel = new JPanel();
		checkPanel.setLayout(new BoxLayout(checkPanel, BoxLayout.PAGE_AXIS));
		checkPanel.add(checkLabelPanel);
		checkPanel.add(Box.createVerticalStrut(2));
		checkPanel.add(checkAutoPanel);
		checkPanel.add(Box.createVerticalStrut(2));
		checkPanel.add(checkManualPanel);
		checkPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD, PAD));


		//**************************************************************************
		//Display
		JLabel displayType = new JLabel("Display");
		displayType.setFont(Mango.FONT_HEADING);
		JPanel displayLabelPanel = new JPanel();
		displayLabelPanel.setLayout(new BoxLayout(displayLabelPanel, BoxLayout.LINE_AXIS));
		displayLabelPanel.add(Box.createHorizontalGlue());
		displayLabelPanel.add(displayType);
		displayLabelPanel.add(Box.createHorizontalGlue());

		radiologicalButton = new JRadioButton("Radiological");
		radiologicalButton.setFont(Constants.FONT_REGULAR);
		JPanel radiologicalPanel = new JPanel();
		radiologicalPanel.setLayout(new BoxLayout(radiologicalPanel, BoxLayout.LINE_AXIS));
		radiologicalPanel.add(radiologicalButton);
		radiologicalPanel.add(Box.createHorizontalGlue());

		neurologicalButton = new JRadioButton("Neurological");
		neurologicalButton.setFont(Constants.FONT_REGULAR);
		// This is only the initial selection; loadPreferences overrides it from
		// mango.isRadiologicalMode().
		neurologicalButton.setSelected(true);
		JPanel neurologicalPanel = new JPanel();
		neurologicalPanel.setLayout(new BoxLayout(neurologicalPanel, BoxLayout.LINE_AXIS));
		neurologicalPanel.add(neurologicalButton);
		neurologicalPanel.add(Box.createHorizontalGlue());

		ButtonGroup displayGroup = new ButtonGroup();
		displayGroup.add(radiologicalButton);
		displayGroup.add(neurologicalButton);

		JPanel displayPanel = new JPanel();
		displayPanel.setLayout(new BoxLayout(displayPanel, BoxLayout.PAGE_AXIS));
		displayPanel.add(displayLabelPanel);
		displayPanel.add(Box.createVerticalStrut(2));
		displayPanel.add(neurologicalPanel);
		displayPanel.add(Box.createVerticalStrut(2));
		displayPanel.add(radiologicalPanel);
		displayPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD, PAD));


		// GridLayout fills row by row, so Check for Updates and Screen Capture form the top row
		// and Listen for Files and Display form the bottom row.
		JPanel generalTab = new JPanel(new GridLayout(2,2));
		generalTab.add(checkPanel);
		generalTab.add(picturePanel);
		generalTab.add(listenPanel);
		generalTab.add(displayPanel);
		tabbedPane.addTab("General",generalTab);


		//***********************************************************************************************************
		//Shortcuts Tab

		//**************************************************************************
		//Quick Key Options
		JLabel quickKey = new JLabel("Quick Toggle");
		quickKey.setFont(Mango.FONT_HEADING);
		JPanel quickPanel = new JPanel();
		quickPanel.setLayout(new BoxLayout(quickPanel, BoxLayout.LINE_AXIS));
		quickPanel.add(Box.createHorizontalGlue());
		quickPanel.add(quickKey);
		quickPanel.add(Box.createHorizontalGlue());

		//Mark Regions menu
		makeROIEditPopupMenuFirst();
		makeROIEditPopupMenuSecond();

		//Region editing toggle button
		roiEditButtonFirst = new JButtonSquare(ToolBox.ICON_EDIT_ROI[0], false, mango);
		roiEditButtonFirst.setActionCommand("roiEditButtonToggleFirst");
		roiEditButtonFirst.addActionListener(this);
		// The fixed 35 by 35 size lets actionPerformed show the popup at y = 35, directly under
		// the button's bottom edge.
		roiEditButtonFirst.setPreferredSize(new Dimension(35, 35));
		roiEditButtonFirst.setMinimumSize(roiEditButtonFirst.getPreferredSize());
		roiEditButtonFirst.setMaximumSize(roiEditButtonFirst.getPreferredSize());

		//Put button in a panel
		JPanel firstPanel = new JPanel();
		firstPanel.setLayout(new BoxLayout(firstPanel, BoxLayout.LINE_AXIS));
		firstPanel.add(roiEditButtonFirst);
		firstPanel.setBackground(Color.WHITE);

		//Region editing toggle button
		roiEditButtonSecond = new JButtonSquare(ToolBox.ICON_EDIT_ROI[0], false, mango);
		roiEditButtonSecond.setActionCommand("roiEditButtonToggleSecond");
		roiEditButtonSecond.addActionListener(this);
		roiEditButtonSecond.setPreferredSize(new Dimension(35, 35));
		roiEditButtonSecond.setMinimumSize(roiEditButtonSecond.getPreferredSize());
		roiEditButtonSecond.setMaximumSize(roiEditButtonSecond.getPreferredSize());

		//Put button in a panel
		JPanel secondPanel = new JPanel();
		secondPanel.setLayout(new BoxLayout(secondPanel, BoxLayout.LINE_AXIS));
		secondPanel.add(roiEditButtonSecond);
		secondPanel.setBackground(Color.WHITE);

		//Two-way arrow between the quick toggle buttons
		JLabel quickKeyLabel = new JLabel("\u2194");
		quickKeyLabel.setFont(new Font("SansSerif", Font.BOLD, 24));

		//Quick Key Panel containing all Mark Regions buttons
		JPanel quickKeyPanelIn = new JPanel();
		quickKeyPanelIn.setLayout(new BoxLayout(quickKeyPanelIn, BoxLayout.LINE_AXIS));
		quickKeyPanelIn.add(firstPanel);
		quickKeyPanelIn.add(quickKeyLabel);
		quickKeyPanelIn.add(secondPanel);

		JPanel quickKeyPanel = new JPanel();
		quickKeyPanel.setLayout(new BoxLayout(quickKeyPanel, BoxLayout.PAGE_AXIS));
		quickKeyPanel.add(quickPanel);
		quickKeyPanel.add(Box.createVerticalStrut(2));
		quickKeyPanel.add(quickKeyPanelIn);
		// PAD-2 gives a 4-pixel border, slightly tighter than the other groups.
		quickKeyPanel.setBorder(BorderFactory.createEmptyBorder(PAD-2,PAD-2,PAD-2,PAD-2));


		//**************************************************************************
		//Function Key options
		JLabel functionLabel = new JLabel("Function Keys");
		functionLabel.setFont(Mango.FONT_HEADING);
		JPanel functionLabelPanel = new JPanel();
		functionLabelPanel.setLayout(new BoxLayout(functionLabelPanel, BoxLayout.LINE_AXIS));
		functionLabelPanel.add(Box.createHorizontalGlue());
		functionLabelPanel.add(functionLabel);
		functionLabelPanel.add(Box.createHorizontalGlue());

		//Initialize picklist
		functionKeyBox = new JComboBoxSpecial(ViewerMenuAction.FUNCTION_KEY_NAMES);
		functionKeyBox.setFont(Constants.FONT_SMALL);
		functionKeyBox.addActionListener(this);
		functionKeyBox.setActionCommand("function key box");
		// The 35-space prototype sets the box width from that string rather than from the longest
		// entry, so long plugin or filter names do not widen the layout.
		functionKeyBox.setPrototypeDisplayValue("                                   ");
		functionKeyBox.setRenderer(new MyCellRenderer());

		//**********************************************************************************************************
		//Functions come from the viewer and surface menus, plugins and filters
		storeAllMethodNames();
		functionBox = new JComboBoxSpecial(allActionNames);
		functionBox.setFont(Constants.FONT_SMALL);
		functionBox.addActionListener(this);
		functionBox.setActionCommand("function box");
		functionBox.setPrototypeDisplayValue("                                   ");
		// MyCellRenderer2 reads allActions each time a cell is painted, so the bold entries follow
		// assignments as they are made.
		functionBox.setRenderer(new MyCellRenderer2());

		JPanel boxPanel = new JPanel();
		boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.PAGE_AXIS));
		boxPanel.add(Box.createVerticalGlue());
		boxPanel.add(functionKeyBox);
		boxPanel.add(functionBox);
		boxPanel.add(Box.createVerticalGlue());

		JPanel functionPanel = new JPanel();
		functionPanel.setLayout(new BoxLayout(functionPanel, BoxLayout.PAGE_AXIS));
		functionPanel.add(functionLabelPanel);
		functionPanel.add(Box.createVerticalStrut(2));
		functionPanel.add(boxPanel);
		functionPanel.setBorder(BorderFactory.createEmptyBorder(PAD-2,PAD-2,PAD-2,PAD-2));

		// Two empty panels fill the lower row, so the two groups take the top half of the 2 by 2
		// grid at the same cell size as on the other tabs.
		JPanel shortcutsTab = new JPanel(new GridLayout(2,2));
		shortcutsTab.add(quickKeyPanel);
		shortcutsTab.add(functionPanel);
		shortcutsTab.add(new JPanel());
		shortcutsTab.add(new JPanel());
		tabbedPane.addTab("Shortcuts",shortcutsTab);


		//***********************************************************************************************************
		//Platform Tab

		//**************************************************************************
		//Quality option
		JLabel interp = new JLabel("Performance");
		interp.setFont(Mango.FONT_HEADING);
		JPanel interpLabelPanel = new JPanel();
		interpLabelPanel.setLayout(new BoxLayout(interpLabelPanel, BoxLayout.LINE_AXIS));
		interpLabelPanel.add(Box.createHorizontalGlue());
		interpLabelPanel.add(interp);
		interpLabelPanel.add(Box.createHorizontalGlue());

		// "Favor Speed" stands for the nearest-neighbour setting: loadPreferences selects it when
		// mango.isNearestNeighbor() is true.
		neighborButton = new JRadioButton("Favor Speed");
		neighborButton.setFont(Constants.FONT_REGULAR);
		JPanel neighborPanel = new JPanel();
		neighborPanel.setLayout(new BoxLayout(neighborPanel, BoxLayout.LINE_AXIS));
		neighborPanel.add(neighborButton);
		neighborPanel.add(Box.createHorizontalGlue());

		linearButton = new JRadioButton("Favor Quality");
		linearButton.setFont(Constants.FONT_REGULAR);
		JPanel linearPanel = new JPanel();
		linearPanel.setLayout(new BoxLayout(linearPanel, BoxLayout.LINE_AXIS));
		linearPanel.add(linearButton);
		linearPanel.add(Box.createHorizontalGlue());

		ButtonGroup interpGroup = new ButtonGroup();
		interpGroup.add(neighborButton);
		interpGroup.add(linearButton);

		JPanel interpPanel = new JPanel();
		interpPanel.setLayout(new BoxLayout(interpPanel, BoxLayout.PAGE_AXIS));
		interpPanel.add(interpLabelPanel);
		interpPanel.add(Box.createVerticalStrut(2));
		interpPanel.add(neighborPanel);
		interpPanel.add(Box.createVerticalStrut(2));
		interpPanel.add(linearPanel);
		interpPanel.setBorder(BorderFactory.createEmptyBorder(PAD,PAD,PAD,PAD));


		//**************************************************************************
		//32-bit or 64-bit platform
		JLabel platform = new JLabel("Platform");
		platform.setFont(Mango.FONT_HEADING);
		// When PlatformSpecific.canToggle64bit is false, the heading and both buttons are disabled
		// but still show the current mode, which loadPreferences selects.
		platform.setEnabled(PlatformSpecific.canToggle64bit);
		JPanel platformLabelPanel = new JPanel();
		platformLabelPanel.setLayout(new BoxLayout(platformLabelPanel, BoxLayout.LINE_AXIS));
		platformLabelPanel.add(Box.createHorizontalGlue());
		platformLabelPanel.add(platform);
		platformLabelPanel.add(Box.createHorizontalGlue());

		platform32 = new JRadioButton("32-bit mode");
		platform32.setFont(Constants.FONT_REGULAR);
		platform32.setEnabled(PlatformSpecific.canToggle64bit);
		JPanel platform32Panel = new JPanel();
		platform32Panel.setLayout(new BoxLayout(platform32Panel, BoxLayout.LINE_AXIS));
		platform32Panel.add(platform32);
		platform32Panel.add(Box.createHorizontalGlue());

		platform64 = new JRadioButton("64-bit mode");
		platform64.setFont(Constants.FONT_REGULAR);
		platform64.setEnabled(PlatformSpecific.canToggle64bit);
		JPanel platform64Panel = new JPanel();
		platform64Panel.setLayout(new BoxLayout(platform64Panel, BoxLayout.LINE_AXIS));
		platform64Panel.add(platform64);
		platform64Panel.add(Box.createHorizontalGlue());

		ButtonGroup platformGroup = new ButtonGroup();
		platformGroup.add(platform32);
		platformGroup.add(platform64);

		JPanel platformPanel = new JPanel();
		platformPanel.setLayout(new BoxLayout(platformPanel, BoxLayout.PAGE_AXIS));
		platformPanel.add(platformLabelPanel);
		platformPanel.add(Box.createVerticalStrut(2));
		platformPanel.add(platform32Panel);
		platformPanel.add(Box.createVerticalStrut(2));
		platformPanel.add(platform64Panel);
		platformPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD, PAD));


		//**************************************************************************
		//3D Surface renderer (Windows only)
		JLabel renderer = new JLabel("Surface Renderer");
		renderer.setFont(Mango.FONT_HEADING);
		// The renderer choice is disabled when Java runs 64-bit, and loadPreferences then always
		// shows OpenGL.
		renderer.setEnabled(!PlatformSpecific.isJava64Bit);
		JPanel rendererLabelPanel = new JPanel();
		rendererLabelPanel.setLayout(new BoxLayout(rendererLabelPanel, BoxLayout.LINE_AXIS));
		rendererLabelPanel.add(Box.createHorizontalGlue());
		rendererLabelPanel.add(renderer);
		rendererLabelPanel.add(Box.createHorizontalGlue());

		rendererOGL = new JRadioButton("OpenGL");
		rendererOGL.setFont(Constants.FONT_REGULAR);
		rendererOGL.setEnabled(!PlatformSpecific.isJava64Bit);
		JPanel rendererOGLPanel = new JPanel();
		rendererOGLPanel.setLayout(new BoxLayout(rendererOGLPanel, BoxLayout.LINE_AXIS));
		rendererOGLPanel.add(rendererOGL);
		rendererOGLPanel.add(Box.createHorizontalGlue());

		rendererD3D = new JRadioButton("DirectX");
		rendererD3D.setFont(Constants.FONT_REGULAR);
		rendererD3D.setEnabled(!PlatformSpecific.isJava64Bit);
		JPanel rendererD3DPanel = new JPanel();
		rendererD3DPanel.setLayout(new BoxLayout(rendererD3DPanel, BoxLayout.LINE_AXIS));
		rendererD3DPanel.add(rendererD3D);
		rendererD3DPanel.add(Box.createHorizontalGlue());

		ButtonGroup rendererGroup = new ButtonGroup();
		rendererGroup.add(rendererOGL);
		rendererGroup.add(rendererD3D);

		JPanel rendererPanel = new JPanel();
		rendererPanel.setLayout(new BoxLayout(rendererPanel, BoxLayout.PAGE_AXIS));
		rendererPanel.add(rendererLabelPanel);
		rendererPanel.add(Box.createVerticalStrut(2));
		rendererPanel.add(rendererOGLPanel);
		rendererPanel.add(Box.createVerticalStrut(2));
		rendererPanel.add(rendererD3DPanel);
		rendererPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD, PAD));
		//**************************************************************************


		//**************************************************************************
		//DICOM library
		JLabel dicom = new JLabel("DICOM Support");
		dicom.setFont(Mango.FONT_HEADING);
		JPanel dicomLabelPanel = new JPanel();
		dicomLabelPanel.setLayout(new BoxLayout(dicomLabelPanel, BoxLayout.LINE_AXIS));
		dicomLabelPanel.add(Box.createHorizontalGlue());
		dicomLabelPanel.add(dicom);
		dicomLabelPanel.add(Box.createHorizontalGlue());

		// updatePreferences writes this button's state straight into Header.forceNonNativeRead.
		dicomJavaButton = new JRadioButton("Java Library");
		dicomJavaButton.setFont(Constants.FONT_REGULAR);
		JPanel dicomJavaPanel = new JPanel();
		dicomJavaPanel.setLayout(new BoxLayout(dicomJavaPanel, BoxLayout.LINE_AXIS));
		dicomJavaPanel.add(dicomJavaButton);
		dicomJavaPanel.add(Box.createHorizontalGlue());

		dicomNativeButton = new JRadioButton("Native Library");
		dicomNativeButton.setFont(Constants.FONT_REGULAR);
		JPanel dicomNativePanel = new JPanel();
		dicomNativePanel.setLayout(new BoxLayout(dicomNativePanel, BoxLayout.LINE_AXIS));
		dicomNativePanel.add(dicomNativeButton);
		dicomNativePanel.add(Box.createHorizontalGlue());

		ButtonGroup dicomGroup = new ButtonGroup();
		dicomGroup.add(dicomJavaButton);
		dicomGroup.add(dicomNativeButton);

		JPanel dicomPanel = new JPanel();
		dicomPanel.setLayout(new BoxLayout(dicomPanel, BoxLayout.PAGE_AXIS));
		dicomPanel.add(dicomLabelPanel);
		dicomPanel.add(Box.createVerticalStrut(2));
		dicomPanel.add(dicomJavaPanel);
		dicomPanel.add(Box.createVerticalStrut(2));
		dicomPanel.add(dicomNativePanel);
		dicomPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD, PAD));
		//**************************************************************************


		//**************************************************************************
		//Add tab
		JPanel performanceTab = new JPanel(new GridLayout(2,2));
		// The grid puts Performance and Platform on the top row and DICOM plus the renderer (or a
		// blank) on the bottom row.
		performanceTab.add(interpPanel);
		performanceTab.add(platformPanel);
		performanceTab.add(dicomPanel);
		// Off Windows the renderer group is built but not shown, and an empty panel fills the
		// fourth grid cell. updatePreferences still reads its buttons.
		if (PlatformSpecific.isWindows) {
			performanceTab.add(rendererPanel);
		} else {
			performanceTab.add(new JPanel());
		}
		tabbedPane.addTab("Platform",performanceTab);


		//***********************************************************************************************************
		allActions = new String[Mango.fActions.length];
		loadPreferences();
		add(tabbedPane);

	}


	//*****************************************************************************************************************************************
	public void makeROIEditPopupMenuFirst() {

		// Builds the first quick-toggle popup. Icons 1, 7 and 12 head submenus, and pressing a
		// head selects that icon itself. Icons 2 to 6, 8 to 11 and 13 up to the last sit inside
		// those submenus, and every other icon is a plain entry. Each item reports
		// "roiEditButtonChosenFirst" plus its index, which actionPerformed parses.
		JMenuPopup subMenuEdit = new JMenuPopup(ToolBox.ICON_EDIT_ROI[1]);
		subMenuEdit.setPreferredSize(new Dimension(30, 30));
		subMenuEdit.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
		subMenuEdit.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				roiEditButtonFirst.setIcon(ToolBox.ICON_EDIT_ROI[1]);
				// The submenu's own popup and the top popup are both hidden, so one press closes
				// the whole menu after the icon changes.
				subMenuEdit.getPopupMenu().setVisible(false);
				popupROIEditFirst.setVisible(false);
			}
		});

		JMenuPopup subMenuRectangle = new JMenuPopup(ToolBox.ICON_EDIT_ROI[7]);
		subMenuRectangle.setPreferredSize(new Dimension(30, 30));
		subMenuRectangle.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
		subMenuRectangle.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				roiEditButtonFirst.setIcon(ToolBox.ICON_EDIT_ROI[7]);
				subMenuRectangle.getPopupMenu().setVisible(false);
				popupROIEditFirst.setVisible(false);
			}
		});
		
		JMenuPopup subMenuMagicWand = new JMenuPopup(ToolBox.ICON_EDIT_ROI[12]);
		subMenuMagicWand.setPreferredSize(new Dimension(30, 30));
		subMenuMagicWand.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
		subMenuMagicWand.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				roiEditButtonFirst.setIcon(ToolBox.ICON_EDIT_ROI[12]);
				subMenuMagicWand.getPopupMenu().setVisible(false);
				popupROIEditFirst.setVisible(false);
			}
		});


		popupROIEditFirst = new JPopupMenu();



		//One menu item per icon; some go into sub menus
		for (int ctr = 0; ctr < ToolBox.ICON_EDIT_ROI.length; ctr++) {

				JMenuItem mi;
				mi = new JMenuItemPopup(ToolBox.ICON_EDIT_ROI[ctr]);

				mi.setPreferredSize(new Dimension(30, 30));
				mi.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
				mi.setContentAreaFilled(true);
				// Example: icon 9 gives "roiEditButtonChosenFirst9"; actionPerformed strips the
				// 24-character prefix and parses 9.
				mi.setActionCommand("roiEditButtonChosenFirst" + ctr);
				mi.addActionListener(this);
				
				if (ctr == 1) {
					popupROIEditFirst.add(subMenuEdit);
				} else if (ctr == 7) {
					popupROIEditFirst.add(subMenuRectangle);
				} else if (ctr == 12) {
					popupROIEditFirst.add(subMenuMagicWand);
				} else {
					popupROIEditFirst.add(mi);
				}

				// An item that belongs in a submenu is first added to the top popup by the else
				// branch above. A Swing component has only one parent, so adding it to the submenu
				// here moves it out of the top popup.
				if (ctr >= 2 && ctr <= 6) {
					subMenuEdit.add(mi);
				} else if (ctr >= 8 && ctr <= 11) {
					subMenuRectangle.add(mi);
				} else if (ctr >= 13) {
					subMenuMagicWand.add(mi);
				}

				popupROIEditFirst.addPopupMenuListener(this);
		}


	}


	//*****************************************************************************************************************************************
	public void makeROIEditPopupMenuSecond() {

		// Mirrors makeROIEditPopupMenuFirst for the second button and popup. It uses the
		// 25-character prefix "roiEditButtonChosenSecond" so actionPerformed can tell the two
		// apart. Any change to the icon grouping must be made in both methods.
		JMenuPopup subMenuEdit = new JMenuPopup(ToolBox.ICON_EDIT_ROI[1]);
		subMenuEdit.setPreferredSize(new Dimension(30, 30));
		subMenuEdit.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
		subMenuEdit.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				roiEditButtonSecond.setIcon(ToolBox.ICON_EDIT_ROI[1]);
				subMenuEdit.getPopupMenu().setVisible(false);
				popupROIEditSecond.setVisible(false);
			}
		});

		JMenuPopup subMenuRectangle = new JMenuPopup(ToolBox.ICON_EDIT_ROI[7]);
		subMenuRectangle.setPreferredSize(new Dimension(30, 30));
		subMenuRectangle.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
		subMenuRectangle.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				roiEditButtonSecond.setIcon(ToolBox.ICON_EDIT_ROI[7]);
				subMenuRectangle.getPopupMenu().setVisible(false);
				popupROIEditSecond.setVisible(false);
			}
		});
		
		JMenuPopup subMenuMagicWand = new JMenuPopup(ToolBox.ICON_EDIT_ROI[12]);
		subMenuMagicWand.setPreferredSize(new Dimension(30, 30));
		subMenuMagicWand.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
		subMenuMagicWand.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				roiEditButtonSecond.setIcon(ToolBox.ICON_EDIT_ROI[12]);
				subMenuMagicWand.getPopupMenu().setVisible(false);
				popupROIEditSecond.setVisible(false);
			}
		});


		popupROIEditSecond = new JPopupMenu();



		//One menu item per icon; some go into sub menus
		for (int ctr = 0; ctr < ToolBox.ICON_EDIT_ROI.length; ctr++) {

				JMenuItem mi;
				mi = new JMenuItemPopup(ToolBox.ICON_EDIT_ROI[ctr]);

				mi.setPreferredSize(new Dimension(30, 30));
				mi.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
				mi.setContentAreaFilled(true);
				// Example: icon 9 gives "roiEditButtonChosenSecond9", and substring(25) in
				// actionPerformed yields "9".
				mi.setActionCommand("roiEditButtonChosenSecond" + ctr);
				mi.addActionListener(this);
				
				if (ctr == 1) {
					popupROIEditSecond.add(subMenuEdit);
				} else if (ctr == 7) {
					popupROIEditSecond.add(subMenuRectangle);
				} else if (ctr == 12) {
					popupROIEditSecond.add(subMenuMagicWand);
				} else {
					popupROIEditSecond.add(mi);
				}

				if (ctr >= 2 && ctr <= 6) {
					subMenuEdit.add(mi);
				} else if (ctr >= 8 && ctr <= 11) {
					subMenuRectangle.add(mi);
				} else if (ctr >= 13) {
					subMenuMagicWand.add(mi);
				}

				popupROIEditSecond.addPopupMenuListener(this);
		}


	}


	//*****************************************************************************************************************************************
	class MyCellRenderer extends JLabel implements ListCellRenderer {

		private static final long serialVersionUID = 1L;

		public MyCellRenderer() {
			// A JLabel is transparent by default, so setOpaque(true) is needed for the per-cell
			// background colours to be painted.
			setOpaque(true);
		}


		//Function keys with an assigned action are shown in bold blue
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {

			// Index -1 is the cell JComboBox paints for the closed box, which is always plain.
			// Otherwise the key's own slot in allActions decides the style, so list order and
			// allActions must stay aligned. The selected row gets a white background and the other
			// rows light gray.
			if (index != -1 && !allActions[index].equals("(Not Assigned)")) {
				setText((String) value);
				setFont(getFont().deriveFont(Font.BOLD));
				setForeground(Color.BLUE);
				setBackground(isSelected? Color.WHITE : Color.LIGHT_GRAY);
			} else {
				setText((String) value);
				setFont(getFont().deriveFont(Font.PLAIN));
				setForeground(Color.BLACK);
				setBackground(isSelected? Color.WHITE : Color.LIGHT_GRAY);
			}

			return this;

		}

	}


	//*****************************************************************************************************************************************
	class MyCellRenderer2 extends JLabel implements ListCellRenderer {

		private static final long serialVersionUID = 1L;

		public MyCellRenderer2() {
			setOpaque(true);
		}


		//Actions already assigned to a function key are shown in bold blue
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {

			// Marks the value bold when any function key slot holds it, skipping null and "(Not
			// Assigned)" slots, so the "(Not Assigned)" entry is never bold. The whole of
			// allActions is scanned for each painted cell. Example: if slot 3 holds "Open", the
			// "Open" entry renders bold blue wherever it sits in the list.
			boolean found = false;

			for (int ctr = 0; ctr < allActions.length; ctr++) {
				if (allActions[ctr] != null) {
					if (!allActions[ctr].equals("(Not Assigned)")) {
						if (allActions[ctr].equals(value)) {
							found = true;
						}
					}
				}
			}

			if (found) {
				setText((String) value);
				setFont(getFont().deriveFont(Font.BOLD));
				setForeground(Color.BLUE);
				setBackground(isSelected? Color.WHITE : Color.LIGHT_GRAY);
			} else {
				setText((String) value);
				setFont(getFont().deriveFont(Font.PLAIN));
				setForeground(Color.BLACK);
				setBackground(isSelected? Color.WHITE : Color.LIGHT_GRAY);
			}

			return this;

		}

	}


	//*****************************************************************************************************************************************
	public static TreeSet<String> aggregateAllMethodNames() {

		// Gathers every action name a function key may run: the viewer menu arrays, the
		// surface-render menu arrays, then plugin, surface plugin and filter names from Mango. The
		// TreeSet drops repeated names and keeps the rest in natural String order, which is
		// case-sensitive, so capitalised names sort before lowercase ones. Plugin and filter
		// arrays that come back null are skipped.
		TreeSet<String> treeSet = new TreeSet<String>();

		String[] pluginNames = Mango.getPluginNames();
		String[] surfacePluginNames = Mango.getSurfacePluginNames();
		String[] filterNames = Mango.getInstance().getFilterManager().getAllFilterNames();

		for (int ctr = 0; ctr < ViewerMenuAction.FILE_MENU_ACTIONS.length; ctr++) {
			treeSet.add(ViewerMenuAction.FILE_MENU_ACTIONS[ctr]);
		}

		for (int ctr = 0; ctr < ViewerMenuAction.EDIT_MENU_ACTIONS.length; ctr++) {
			treeSet.add(ViewerMenuAction.EDIT_MENU_ACTIONS[ctr]);
		}

		for (int ctr = 0; ctr < ViewerMenuAction.VIEW_MENU_ACTIONS.length; ctr++) {
			treeSet.add(ViewerMenuAction.VIEW_MENU_ACTIONS[ctr]);
		}

		for (int ctr = 0; ctr < ViewerMenuAction.ANALYSIS_MENU_ACTIONS.length; ctr++) {
			treeSet.add(ViewerMenuAction.ANALYSIS_MENU_ACTIONS[ctr]);
		}

		for (int ctr = 0; ctr < ViewerMenuAction.OPERATIONS_MENU_ACTIONS.length; ctr++) {
			treeSet.add(ViewerMenuAction.OPERATIONS_MENU_ACTIONS[ctr]);
		}

		for (int ctr = 0; ctr < SurfaceRenderAction.FILE_MENU_ACTIONS.length; ctr++) {
			treeSet.add(SurfaceRenderAction.FILE_MENU_ACTIONS[ctr]);
		}

		for (int ctr = 0; ctr < SurfaceRenderAction.VIEW_MENU_ACTIONS.length; ctr++) {
			treeSet.add(SurfaceRenderAction.VIEW_MENU_ACTIONS[ctr]);
		}

		for (int ctr = 0; ctr < SurfaceRenderAction.SURFACE_MENU_ACTIONS.length; ctr++) {
			treeSet.add(SurfaceRenderAction.SURFACE_MENU_ACTIONS[ctr]);
		}

		for (int ctr = 0; ctr < SurfaceRenderAction.SHAPES_MENU_ACTIONS.length; ctr++) {
			treeSet.add(SurfaceRenderAction.SHAPES_MENU_ACTIONS[ctr]);
		}

		if (pluginNames != null) {
			for (int ctr = 0; ctr < pluginNames.length; ctr++) {
				treeSet.add(pluginNames[ctr]);
			}
		}

		if (surfacePluginNames != null) {
			for (int ctr = 0; ctr < surfacePluginNames.length; ctr++) {
				treeSet.add(surfacePluginNames[ctr]);
			}
		}

		if (filterNames != null) {
			for (int ctr = 0; ctr < filterNames.length; ctr++) {
				treeSet.add(filterNames[ctr]);
			}
		}

		return treeSet;

	}


	//*****************************************************************************************************************************************
	public void storeAllMethodNames() {

		// Rebuilds allActionNames from aggregateAllMethodNames, with "(Not Assigned)" fixed at
		// index 0 ahead of the sorted names. Example: names {"Open", "Close"} give ["(Not
		// Assigned)", "Close", "Open"]. Only the array is replaced; updateFunctions re-adds the
		// items to functionBox after calling this.
		int totalCtr = 0;

		TreeSet<String> treeSet = aggregateAllMethodNames();

		allActionNames = new String[treeSet.size() + 1];

		allActionNames[0] = "(Not Assigned)";

		totalCtr = 1;
		for (Iterator<String> it = treeSet.iterator(); it.hasNext();) {
			allActionNames[totalCtr++] = it.next();
		}

	}


	//*****************************************************************************************************************************************
	public void popupMenuCanceled(PopupMenuEvent pme) {

		// Records when each quick-toggle popup was cancelled, for example by a click outside it.
		// actionPerformed compares this time with the next button press, so the click that closed
		// the popup does not immediately reopen it.
		if (pme.getSource() == popupROIEditFirst) {
			popupROIEditTimeCanceledFirst = new Date().getTime();
		} else if (pme.getSource() == popupROIEditSecond) {
			popupROIEditTimeCanceledSecond = new Date().getTime();
		}

	}


	//*****************************************************************************************************************************************
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {

	}


	//*****************************************************************************************************************************************
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {

	}


	//*****************************************************************************************************************************************
	public void restoreDefaults() {
		// Resets the controls to their default choices only; nothing reaches Mango until
		// updatePreferences runs.
		neighborButton.setSelected(false);	//Favor quality by default
		linearButton.setSelected(true);
		desktopButton.setSelected(false);	//Screen captures to current folder by default
		imageButton.setSelected(true);
		listenOnButton.setSelected(false);	//No file listening by default
		listenOffButton.setSelected(true);
		listenPort.setEnabled(false);
		listenPortLabel.setEnabled(false);
		listenPort.setText("63086");	//Type in default port
		checkManualButton.setSelected(false);	//Automatic check for updates by default
		checkAutoButton.setSelected(true);
		radiologicalButton.setSelected(false);	//Neurological by default
		neurologicalButton.setSelected(true);
		roiEditButtonFirst.setIcon(ToolBox.ICON_EDIT_ROI[0]);	//Default icon for quick toggle keys
		roiEditButtonSecond.setIcon(ToolBox.ICON_EDIT_ROI[0]);

		// When the mode can be toggled, 64-bit is the default. Otherwise the buttons are disabled
		// and keep showing the mode actually in use.
		if (PlatformSpecific.canToggle64bit) {
			platform32.setSelected(false);
			platform64.setSelected(true);
		} else {
			platform32.setSelected(!PlatformSpecific.isMode64Bit);
			platform64.setSelected(PlatformSpecific.isMode64Bit);
		}

		rendererOGL.setSelected(true);
		rendererD3D.setSelected(false);

		//Clear function key box
		for (int ctr = 0; ctr < allActions.length; ctr++) {
			allActions[ctr] = "(Not Assigned)";
		}

		// The freeze keeps the programmatic setSelectedItem below from running the "function box"
		// branch, which would store that selection back into allActions.
		freezeFunctionBox = true;

		functionKeyBox.setSelectedIndex(0);
		int selectedIndex = functionKeyBox.getSelectedIndex();
		// Every slot now holds "(Not Assigned)", so getStringObject finds it at index 0 of
		// allActionNames and the null branch is not taken here.
		String action = allActions[selectedIndex];
		String so = getStringObject(action);
		if (so == null) {
			allActions[selectedIndex] = "(Not Assigned)";
			so = getStringObject(allActions[selectedIndex]);
		}
		functionBox.setSelectedItem(so);

		freezeFunctionBox = false;
	}


	//*****************************************************************************************************************************************
	public void actionPerformed(ActionEvent ae) {

		// Dispatches on the action command. The indexOf tests match the chosen-icon commands,
		// which end in an icon index. The exact-match tests cover the two toggle buttons, the two
		// combo boxes and the "port" command shared by the listen buttons.
		String command = ae.getActionCommand();

		if (command.indexOf("roiEditButtonChosenFirst") != -1) {

			// Example: "roiEditButtonChosenFirst12" gives substring(24) = "12", so the button
			// shows ICON_EDIT_ROI[12].
			roiEditButtonFirst.setIcon(ToolBox.ICON_EDIT_ROI[Integer.parseInt(ae.getActionCommand().substring(24))]);

		} else if (command.equals("roiEditButtonToggleFirst")) {

			// Example: if the popup was cancelled at 1000 ms and this press arrives at 1100 ms,
			// the gap of 100 ms is not over 250, so the menu stays closed; a press at 1300 ms
			// reopens it. The offset (2, 35) places the menu just under the 35-pixel-high button.
			long timeSinceCancel = (new Date()).getTime() - popupROIEditTimeCanceledFirst;

			//Avoid popup reshowing menu if it was just canceled
			if (timeSinceCancel > 250) {
				popupROIEditFirst.show(roiEditButtonFirst, 2, 35);
			}

		}else if (command.indexOf("roiEditButtonChosenSecond") != -1) {

			roiEditButtonSecond.setIcon(ToolBox.ICON_EDIT_ROI[Integer.parseInt(ae.getActionCommand().substring(25))]);

		} else if (command.equals("roiEditButtonToggleSecond")) {

			// Same timing check as the first button, using the second popup's own cancel time so
			// the two buttons do not affect each other.
			long timeSinceCancel = (new Date()).getTime() - popupROIEditTimeCanceledSecond;

			//Avoid popup reshowing menu if it was just canceled
			if (timeSinceCancel > 250) {
				popupROIEditSecond.show(roiEditButtonSecond, 2, 35);
			}


		} else if (ae.getActionCommand().equals("function box")) {

			//If we're re-filling the Function Key box
			if (freezeFunctionBox) {
				return;
			}

			String action = (String) functionBox.getSelectedItem();

			//First erase any duplicates ("(Not Assigned)" is ok)
			for (int ctr = 0; ctr < allActions.length; ctr++) {
				if (allActions[ctr].equals(action)) {
					allActions[ctr] = "(Not Assigned)";
				}
			}

			// Example: with "Open" in slot 0, choosing "Open" while slot 2 is selected first
			// clears slot 0 to "(Not Assigned)" and then stores "Open" in slot 2, so an action is
			// bound to at most one key.
			allActions[functionKeyBox.getSelectedIndex()] = (String) functionBox.getSelectedItem();

		} else if (ae.getActionCommand().equals("function key box")) {

			// Shows the action bound to the newly chosen key in functionBox. If that name is no
			// longer among allActionNames, for example because its plugin is gone, the slot is
			// reset to "(Not Assigned)" and that entry is shown. Any "function box" event this
			// selection triggers writes the same name back into the same slot, so no freeze is
			// needed here.
			int selectedIndex = functionKeyBox.getSelectedIndex();
			String action = allActions[selectedIndex];
			String so = getStringObject(action);

			if (so == null) {
				allActions[selectedIndex] = "(Not Assigned)";
				so = getStringObject(allActions[selectedIndex]);
			}

			functionBox.setSelectedItem(so);

		} else if (ae.getActionCommand().equals("port")) {

			// Reading listenOnButton rather than the event source gives the right state whichever
			// of the two listen buttons was clicked.
			listenPort.setEnabled(listenOnButton.isSelected());
			listenPortLabel.setEnabled(listenOnButton.isSelected());

		}

	}


	//*****************************************************************************************************************************************
	//Load current preferences
	private void loadPreferences() {

		// Copies Mango's current settings into the controls one mutually exclusive pair at a time,
		// then refreshes the function key lists. It runs once from the constructor, after every
		// control exists.
		if (mango.isNearestNeighbor() ) {
			neighborButton.setSelected(true);
			linearButton.setSelected(false);
		}
		else {
			neighborButton.setSelected(false);
			linearButton.setSelected(true);
		}


		if (mango.isAutoCheck() ) {
			checkAutoButton.setSelected(true);
			checkManualButton.setSelected(false);
		}
		else {
			checkAutoButton.setSelected(false);
			checkManualButton.setSelected(true);
		}

		if (mango.isListenForFiles()) {
			listenOnButton.setSelected(true);
			listenOffButton.setSelected(false);
			listenPort.setEnabled(true);
			listenPortLabel.setEnabled(true);
		}
		else {
			listenOnButton.setSelected(false);
			listenOffButton.setSelected(true);
			listenPort.setEnabled(false);
			listenPortLabel.setEnabled(false);
		}
		// The port field shows Mango's current port even while listening is off, so turning
		// listening on starts from that value.
		listenPort.setText("" + Mango.getInstance().getPort() );

		if (mango.isCaptureToDesktop()) {
			desktopButton.setSelected(true);
			imageButton.setSelected(false);
		} else {
			desktopButton.setSelected(false);
			imageButton.setSelected(true);
		}

		if (mango.isRadiologicalMode()) {
			neurologicalButton.setSelected(false);
			radiologicalButton.setSelected(true);
		} else {
			neurologicalButton.setSelected(true);
			radiologicalButton.setSelected(false);
		}

		// Header.forceNonNativeRead is a static flag, so this choice is global rather than tied to
		// the Mango instance; updatePreferences writes the Java button's state straight back to
		// it.
		if (Header.forceNonNativeRead) {
			dicomJavaButton.setSelected(true);
			dicomNativeButton.setSelected(false);
		} else {
			dicomJavaButton.setSelected(false);
			dicomNativeButton.setSelected(true);
		}

		//32-bit or 64-bit platform mode
		if ( PlatformSpecific.isMode64Bit ) {
			platform64.setSelected(true);
			platform32.setSelected(false);
		} else {
			platform64.setSelected(false);
			platform32.setSelected(true);
		}

		//OpenGL (default) or DirectX
		if ( Mango.isUsingDirectX && !PlatformSpecific.isJava64Bit ) {
			rendererOGL.setSelected(false);
			rendererD3D.setSelected(true);
		} else {
			rendererOGL.setSelected(true);
			rendererD3D.setSelected(false);
		}

		// getQuickKeyFirst and getQuickKeySecond must return valid indexes into
		// ToolBox.ICON_EDIT_ROI. The icon object set here is what updatePreferences later matches
		// back to an index.
		roiEditButtonFirst.setIcon(ToolBox.ICON_EDIT_ROI[mango.getQuickKeyFirst()]);
		roiEditButtonSecond.setIcon(ToolBox.ICON_EDIT_ROI[mango.getQuickKeySecond()]);

		updateFunctions();

	}


	//*****************************************************************************************************************************************
	//Make sure that function list is up-to-date
	public void updateFunctions() {

		// Reloads the bindings from Mango, rebuilds functionBox from the current plugin and filter
		// names, then shows the action of the selected function key. The freeze covers
		// removeAllItems, the addItem calls and the final selection, any of which can fire the
		// "function box" event and would otherwise overwrite a slot in allActions.
		freezeFunctionBox = true;

		String[] strings = mango.getAllFunctionKeyActions();

		// Copies Mango.fActions.length entries, so getAllFunctionKeyActions must return at least
		// that many.
		for (int ctr = 0; ctr < Mango.fActions.length; ctr++) {
			allActions[ctr] = strings[ctr];
		}

		functionBox.removeAllItems();

		storeAllMethodNames();
		for (int ctr = 0; ctr < allActionNames.length; ctr++) {
			functionBox.addItem(allActionNames[ctr]);
		}

		// Same check as the "function key box" branch: a binding whose name is missing from the
		// rebuilt list is reset to "(Not Assigned)".
		int selectedIndex = functionKeyBox.getSelectedIndex();
		String action = allActions[selectedIndex];
		String so = getStringObject(action);

		if (so == null) {
			allActions[selectedIndex] = "(Not Assigned)";
			so = getStringObject(allActions[selectedIndex]);
		}
		functionBox.setSelectedItem(so);

		freezeFunctionBox = false;

	}


	//*****************************************************************************************************************************************
	//Return the corresponding StringObject (if available) by matching the Strings value
	public String getStringObject(String string) {

		// Returns the element of allActionNames equal to string, or null when string is null or
		// absent; callers treat null as a stale binding. Example: with ["(Not Assigned)", "Close",
		// "Open"], "Open" returns the element at index 2 and "Zoom" returns null.
		if (string == null) {
			return null;
		}

		for (int ctr = 0; ctr < allActionNames.length; ctr++) {
			if (string.equals(allActionNames[ctr])) {
				return allActionNames[ctr];
			}
		}

		return null;

	}


	//*****************************************************************************************************************************************
	//Update preferences and return true if a platform or renderer change needs an update
	public boolean updatePreferences() {

		// Writes each control's state into Mango. It returns true only when doSet64BitMode reports
		// a need or the DirectX choice changed. Radiological mode, platform mode and renderer are
		// touched only when the selection differs from the current state.
		boolean needUpdate = false;

		if (linearButton.isSelected()) {
			mango.setNearestNeighborState(false);
		}
		else {
			mango.setNearestNeighborState(true);
		}

		if (checkAutoButton.isSelected()) {
			mango.setAutoCheck(true);
		}
		else {
			mango.setAutoCheck(false);
		}

		// A blank or non-numeric field falls back to 63086; for example "abc" leaves portNumber at
		// 63086. The field is then rewritten so it shows the number passed to setServer.
		int portNumber = 63086;
		try {
			portNumber = Integer.parseInt(listenPort.getText());
		} catch (Exception ex) {}
		listenPort.setText(""+portNumber);	//Show the port actually used
		mango.setServer(listenOnButton.isSelected(), portNumber);

		mango.setCaptureToDesktop(desktopButton.isSelected());

		//Quick action editing
		Icon first = roiEditButtonFirst.getIcon();
		Icon second = roiEditButtonSecond.getIcon();

		// Icons are matched by reference, not by image. If a button shows no icon from
		// ICON_EDIT_ROI, its setter is never called and Mango keeps its old quick key.
		for (int ctr = 0; ctr < ToolBox.ICON_EDIT_ROI.length; ctr++) {
			if (first == ToolBox.ICON_EDIT_ROI[ctr]) {
				mango.setQuickKeyFirst(ctr);
			}
		}

		for (int ctr = 0; ctr < ToolBox.ICON_EDIT_ROI.length; ctr++) {
			if (second == ToolBox.ICON_EDIT_ROI[ctr]) {
				mango.setQuickKeySecond(ctr);
			}
		}


		//Neurological or radiological
		if ( radiologicalButton.isSelected() ) {
			if (!mango.isRadiologicalMode() ) {
				mango.setRadiologicalMode(true);
				mango.updateRadiologicalMode();
			}
		}
		else {
			if (mango.isRadiologicalMode()) {
				mango.setRadiologicalMode(false);
				mango.updateRadiologicalMode();
			}
		}

		//32-bit or 64-bit platform
		if ( PlatformSpecific.isMode64Bit ^ platform64.isSelected() ) {
			if ( platform64.isSelected() ) {
				needUpdate |= PlatformTools.doSet64BitMode(true);
			}
			else {
				needUpdate |= PlatformTools.doSet64BitMode(false);
			}
		}

		//OpenGL (default) or DirectX
		if ( Mango.isUsingDirectX ^ rendererD3D.isSelected() ) {
			// Any change of renderer sets needUpdate to true, whatever the static setter does.
			Mango.setUsingDirectXStatic(rendererD3D.isSelected());
			needUpdate=true;
		}

		//Java or Native DICOM Parsing library
		Header.forceNonNativeRead = dicomJavaButton.isSelected();

		//Finally, assign all function keys
		mango.setFunctionKeyActions(allActions);

		//*********************************************************************************
		//Apply the function key bindings
		mango.updateAllFunctionHotKeys();

		return needUpdate;
	}


}
