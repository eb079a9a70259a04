/*
 * Builds a three-tab preferences panel (General, Shortcuts, Platform) and moves settings between
 * it and the running application. The constructor lays out radio-button pairs, a port field, two
 * quick-toggle ROI tool buttons with icon popup menus, and a pair of function-key combo boxes. It
 * then calls loadPreferences, which copies the current Mango settings and static flags into the
 * widgets. updatePreferences writes the widget state back and reports whether a restart is needed,
 * while restoreDefaults changes only the widgets. The action handler and both cell renderers share
 * allActions (one action name per function key) and allActionNames (the sorted choices), and
 * freezeFunctionBox mutes the handler while code changes the action combo.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.JComboBoxSpecial;
import edu.garsalio.ric.visualization.surface.SurfaceAction;
import edu.garsalio.ric.dicom.DCMTK;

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
 * Contains the GUI for the Preferences Dialog.
 */
public class PreferencesPanel extends JPanel implements ActionListener,
		PopupMenuListener {
	private final JTabbedPane tabbedPane;
	/**
	 * Source and target of the instance-level settings that loadPreferences reads and
	 * updatePreferences writes; some settings go instead through static Mango methods or
	 * Mango.getInstance().
	 */
	private final Mango mango;

	private final JRadioButton neighborButton;
	private final JRadioButton linearButton;

	private final JRadioButton desktopButton;
	private final JRadioButton imageButton; 

	private final JRadioButton checkAutoButton;
	private final JRadioButton checkManualButton;

	private final JRadioButton listenOnButton;
	private final JRadioButton listenOffButton;

	private final JRadioButton radiologicalButton;
	private final JRadioButton neurologicalButton;

	private final JRadioButton platform32;
	private final JRadioButton platform64;

	private final JRadioButton dicomJavaButton;
	private final JRadioButton dicomNativeButton;
	
	private final JRadioButton scrollZoomButton;
	private final JRadioButton sliceButton;

	private final JRadioButton warningsDisable;
	private final JRadioButton warningsEnable;

	/**
	 * Lists every assignable action name; its selection is the action bound to whichever key
	 * functionKeyBox currently shows.
	 */
	private final JComboBoxSpecial functionBox;
	/**
	 * Lists the function keys; its selected index is used directly as the index into allActions.
	 */
	private final JComboBoxSpecial functionKeyBox;
	/**
	 * Not final because it is assigned inside makeROIEditPopupMenuFirst rather than in the
	 * constructor body; the second popup works the same way.
	 */
	private JPopupMenu popupROIEditFirst;
	private JPopupMenu popupROIEditSecond;

	private final JTextField listenPort;
	private final JLabel listenPortLabel;

	private final JButton roiEditButtonFirst;
	private final JButton roiEditButtonSecond;
	/**
	 * Sorted action names with "(Not Assigned)" at index 0, rebuilt by each storeAllMethodNames
	 * call; functionBox holds these same String instances, which is why getStringObject returns
	 * elements from this array.
	 */
	private String[] allActionNames;
	/**
	 * Action name bound to each function key, slot for slot with functionKeyBox; "(Not Assigned)"
	 * marks a free key, and updatePreferences passes this array to Mango.
	 */
	private final String[] allActions;

	/**
	 * Millisecond time of the last cancel of each ROI popup, set by popupMenuCanceled and checked
	 * in actionPerformed; it starts at zero, so the first button press always opens the popup.
	 */
	private long popupROIEditTimeCanceledFirst;
	private long popupROIEditTimeCanceledSecond;
	/**
	 * True while code fills or reselects functionBox, so the action events this produces are not
	 * taken as user assignments in the "function box" branch of actionPerformed.
	 */
	private boolean freezeFunctionBox;

	private static final int PAD = 6;

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the panel.
	 */
	public PreferencesPanel(Mango mango) {
		super();

		// Construction order matters: both popups exist before their buttons are wired,
		// allActionNames exists before functionBox is built from it, and allActions exists before
		// loadPreferences fills the widgets.
		this.mango = mango;

		tabbedPane = new JTabbedPane();

		JLabel picture = new JLabel("Screen Capture");
		picture.setFont(Mango.FONT_HEADING);

		JPanel pictureLabelPanel = new JPanel();
		pictureLabelPanel.setLayout(new BoxLayout(pictureLabelPanel,
				BoxLayout.X_AXIS));
		pictureLabelPanel.add(Box.createHorizontalGlue());
		pictureLabelPanel.add(picture);
		pictureLabelPanel.add(Box.createHorizontalGlue());

		// The starting selection of this pair, like most pairs here, comes from loadPreferences at
		// the end of the constructor.
		imageButton = new JRadioButton("To Current Folder");
		imageButton.setFont(Constants.FONT_REGULAR);

		JPanel imageButtonPanel = new JPanel();
		imageButtonPanel.setLayout(new BoxLayout(imageButtonPanel,
				BoxLayout.X_AXIS));
		imageButtonPanel.add(imageButton);
		imageButtonPanel.add(Box.createHorizontalGlue());

		desktopButton = new JRadioButton("To Desktop Folder");
		desktopButton.setFont(Constants.FONT_REGULAR);

		JPanel desktopButtonPanel = new JPanel();
		desktopButtonPanel.setLayout(new BoxLayout(desktopButtonPanel,
				BoxLayout.X_AXIS));
		desktopButtonPanel.add(desktopButton);
		desktopButtonPanel.add(Box.createHorizontalGlue());

		ButtonGroup pictureGroup = new ButtonGroup();
		pictureGroup.add(imageButton);
		pictureGroup.add(desktopButton);

		JPanel picturePanel = new JPanel();
		picturePanel.setLayout(new BoxLayout(picturePanel, BoxLayout.Y_AXIS));
		picturePanel.add(pictureLabelPanel);
		picturePanel.add(Box.createVerticalStrut(2));
		picturePanel.add(imageButtonPanel);
		picturePanel.add(Box.createVerticalStrut(2));
		picturePanel.add(desktopButtonPanel);

		picturePanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD,
				PAD));

		JLabel listenForFiles = new JLabel("Listen for Files");
		listenForFiles.setFont(Mango.FONT_HEADING);

		JPanel listenForFilesPanel = new JPanel();
		listenForFilesPanel.setLayout(new BoxLayout(listenForFilesPanel,
				BoxLayout.X_AXIS));
		listenForFilesPanel.add(Box.createHorizontalGlue());
		listenForFilesPanel.add(listenForFiles);
		listenForFilesPanel.add(Box.createHorizontalGlue());

		// Both listen buttons share the "port" command, so selecting either one re-evaluates
		// whether the port field and its label are enabled.
		listenOnButton = new JRadioButton("On");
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
		listenOptionsPanel.setLayout(new BoxLayout(listenOptionsPanel,
				BoxLayout.X_AXIS));
		listenOptionsPanel.add(listenOnButton);
		listenOptionsPanel.add(Box.createHorizontalStrut(8));
		listenOptionsPanel.add(listenOffButton);
		listenOptionsPanel.add(Box.createHorizontalGlue());

		listenPortLabel = new JLabel(" Port:");
		listenPortLabel.setFont(Constants.FONT_REGULAR);

		// The same port text serves as the reset value in restoreDefaults and as the fallback when
		// updatePreferences cannot parse the field; capping the maximum size at the preferred size
		// keeps BoxLayout from stretching the six-column field.
		listenPort = new JTextField("63086", 6);
		listenPort.setFont(Constants.FONT_SMALL);
		listenPort.setMaximumSize(listenPort.getPreferredSize());

		JPanel listenPortPanel = new JPanel();
		listenPortPanel.setLayout(new BoxLayout(listenPortPanel,
				BoxLayout.X_AXIS));
		listenPortPanel.add(listenPortLabel);
		listenPortPanel.add(Box.createHorizontalStrut(4));
		listenPortPanel.add(listenPort);
		listenPortPanel.add(Box.createHorizontalGlue());

		JPanel listenPanel = new JPanel();
		listenPanel.setLayout(new BoxLayout(listenPanel, BoxLayout.Y_AXIS));
		listenPanel.add(listenForFilesPanel);
		listenPanel.add(Box.createVerticalStrut(2));
		listenPanel.add(listenOptionsPanel);
		listenPanel.add(listenPortPanel);

		listenPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD,
				PAD));

		JLabel checkUpdate = new JLabel("Check for Updates");
		checkUpdate.setFont(Mango.FONT_HEADING);

		JPanel checkLabelPanel = new JPanel();
		checkLabelPanel.setLayout(new BoxLayout(checkLabelPanel,
				BoxLayout.X_AXIS));
		checkLabelPanel.add(Box.createHorizontalGlue());
		checkLabelPanel.add(checkUpdate);
		checkLabelPanel.add(Box.createHorizontalGlue());

		checkAutoButton = new JRadioButton("Automatically");
		checkAutoButton.setFont(Constants.FONT_REGULAR);

		JPanel checkAutoPanel = new JPanel();
		checkAutoPanel.setLayout(new BoxLayout(checkAutoPanel, BoxLayout.X_AXIS));
		checkAutoPanel.add(checkAutoButton);
		checkAutoPanel.add(Box.createHorizontalGlue());

		checkManualButton = new JRadioButton("Manually");
		checkManualButton.setFont(Constants.FONT_REGULAR);
		// This default only covers the moment before loadPreferences runs, which selects one
		// button of the pair from the stored setting; the same applies to the neurological and
		// warnings defaults below.
		checkManualButton.setSelected(true);

		JPanel checkManualPanel = new JPanel();
		checkManualPanel.setLayout(new BoxLayout(checkManualPanel,
				BoxLayout.X_AXIS));
		checkManualPanel.add(checkManualButton);
		checkManualPanel.add(Box.createHorizontalGlue());

		ButtonGroup checkGroup = new ButtonGroup();
		checkGroup.add(checkAutoButton);
		checkGroup.add(checkManualButton);

		JPanel checkPanel = new JPanel();
		checkPanel.setLayout(new BoxLayout(checkPanel, BoxLayout.Y_AXIS));
		checkPanel.add(checkLabelPanel);
		checkPanel.add(Box.createVerticalStrut(2));
		checkPanel.add(checkAutoPanel);
		checkPanel.add(Box.createVerticalStrut(2));
		checkPanel.add(checkManualPanel);

		checkPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD,
				PAD));

		JLabel displayType = new JLabel("Display");
		displayType.setFont(Mango.FONT_HEADING);

		JPanel displayLabelPanel = new JPanel();
		displayLabelPanel.setLayout(new BoxLayout(displayLabelPanel,
				BoxLayout.X_AXIS));
		displayLabelPanel.add(Box.createHorizontalGlue());
		displayLabelPanel.add(displayType);
		displayLabelPanel.add(Box.createHorizontalGlue());

		radiologicalButton = new JRadioButton("Radiological");
		radiologicalButton.setFont(Constants.FONT_REGULAR);

		JPanel radiologicalPanel = new JPanel();
		radiologicalPanel.setLayout(new BoxLayout(radiologicalPanel,
				BoxLayout.X_AXIS));
		radiologicalPanel.add(radiologicalButton);
		radiologicalPanel.add(Box.createHorizontalGlue());

		neurologicalButton = new JRadioButton("Neurological");
		neurologicalButton.setFont(Constants.FONT_REGULAR);
		neurologicalButton.setSelected(true);

		JPanel neurologicalPanel = new JPanel();
		neurologicalPanel.setLayout(new BoxLayout(neurologicalPanel,
				BoxLayout.X_AXIS));
		neurologicalPanel.add(neurologicalButton);
		neurologicalPanel.add(Box.createHorizontalGlue());

		ButtonGroup displayGroup = new ButtonGroup();
		displayGroup.add(radiologicalButton);
		displayGroup.add(neurologicalButton);

		JPanel displayPanel = new JPanel();
		displayPanel.setLayout(new BoxLayout(displayPanel, BoxLayout.Y_AXIS));
		displayPanel.add(displayLabelPanel);
		displayPanel.add(Box.createVerticalStrut(2));
		displayPanel.add(neurologicalPanel);
		displayPanel.add(Box.createVerticalStrut(2));
		displayPanel.add(radiologicalPanel);

		displayPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD,
				PAD));
		
		JLabel warningsLabel = new JLabel("Warnings");
		warningsLabel.setFont(Mango.FONT_HEADING);

		JPanel warningLabelPanel = new JPanel();
		warningLabelPanel.setLayout(new BoxLayout(warningLabelPanel,
				BoxLayout.X_AXIS));
		warningLabelPanel.add(Box.createHorizontalGlue());
		warningLabelPanel.add(warningsLabel);
		warningLabelPanel.add(Box.createHorizontalGlue());

		warningsEnable = new JRadioButton("Enable All");
		warningsEnable.setFont(Constants.FONT_REGULAR);

		JPanel warningsEnablePanel = new JPanel();
		warningsEnablePanel.setLayout(new BoxLayout(warningsEnablePanel,
				BoxLayout.X_AXIS));
		warningsEnablePanel.add(warningsEnable);
		warningsEnablePanel.add(Box.createHorizontalGlue());

		warningsDisable = new JRadioButton("Disable All");
		warningsDisable.setFont(Constants.FONT_REGULAR);
		warningsDisable.setSelected(true);

		JPanel warningsDisablePanel = new JPanel();
		warningsDisablePanel.setLayout(new BoxLayout(warningsDisablePanel,
				BoxLayout.X_AXIS));
		warningsDisablePanel.add(warningsDisable);
		warningsDisablePanel.add(Box.createHorizontalGlue());

		ButtonGroup warningsGroup = new ButtonGroup();
		warningsGroup.add(warningsEnable);
		warningsGroup.add(warningsDisable);

		JPanel warningsPanel = new JPanel();
		warningsPanel.setLayout(new BoxLayout(warningsPanel, BoxLayout.Y_AXIS));
		warningsPanel.add(warningLabelPanel);
		warningsPanel.add(Box.createVerticalStrut(2));
		warningsPanel.add(warningsEnablePanel);
		warningsPanel.add(Box.createVerticalStrut(2));
		warningsPanel.add(warningsDisablePanel);

		warningsPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD,
				PAD));

		// Six cells in a 2 by 3 grid; five section panels fill them in row order and an empty
		// panel takes the last cell so the grid stays full.
		JPanel generalTab = new JPanel(new GridLayout(2, 3));
		generalTab.add(checkPanel);
		generalTab.add(picturePanel);
		generalTab.add(listenPanel);
		generalTab.add(displayPanel);
		generalTab.add(warningsPanel);
		generalTab.add(new JPanel());

		tabbedPane.addTab("General", generalTab);

		JLabel quickKey = new JLabel("Quick Toggle");
		quickKey.setFont(Mango.FONT_HEADING);

		JPanel quickPanel = new JPanel();
		quickPanel.setLayout(new BoxLayout(quickPanel, BoxLayout.X_AXIS));
		quickPanel.add(Box.createHorizontalGlue());
		quickPanel.add(quickKey);
		quickPanel.add(Box.createHorizontalGlue());

		// The popup listeners refer to roiEditButtonFirst and roiEditButtonSecond only when a
		// mouse press fires, so building the menus before those buttons exist is fine.
		makeROIEditPopupMenuFirst();
		makeROIEditPopupMenuSecond();

		// Icon index 0 is only a placeholder; loadPreferences replaces it with the stored
		// quick-key icon, and updatePreferences later maps the shown icon back to its index.
		roiEditButtonFirst = new JButtonSquare(ToolBox.ICON_EDIT_ROI[0], false, null);
		roiEditButtonFirst.setActionCommand("roiEditButtonToggleFirst");
		roiEditButtonFirst.addActionListener(this);
		// Pinning preferred, minimum and maximum to 35 by 35 keeps the button square under
		// BoxLayout; the popup is later shown at y = 35, just below the button.
		roiEditButtonFirst.setPreferredSize(new Dimension(35, 35));
		roiEditButtonFirst.setMinimumSize(roiEditButtonFirst.getPreferredSize());
		roiEditButtonFirst.setMaximumSize(roiEditButtonFirst.getPreferredSize());

		JPanel firstPanel = new JPanel();
		firstPanel.setLayout(new BoxLayout(firstPanel, BoxLayout.X_AXIS));
		firstPanel.add(roiEditButtonFirst);
		firstPanel.setBackground(Color.WHITE);

		roiEditButtonSecond = new JButtonSquare(ToolBox.ICON_EDIT_ROI[0], false, null);
		roiEditButtonSecond.setActionCommand("roiEditButtonToggleSecond");
		roiEditButtonSecond.addActionListener(this);
		roiEditButtonSecond.setPreferredSize(new Dimension(35, 35));
		roiEditButtonSecond.setMinimumSize(roiEditButtonSecond.getPreferredSize());
		roiEditButtonSecond.setMaximumSize(roiEditButtonSecond.getPreferredSize());

		JPanel secondPanel = new JPanel();
		secondPanel.setLayout(new BoxLayout(secondPanel, BoxLayout.X_AXIS));
		secondPanel.add(roiEditButtonSecond);
		secondPanel.setBackground(Color.WHITE);

		JLabel quickKeyLabel = new JLabel("\u2194");
		quickKeyLabel.setFont(new Font("SansSerif", Font.BOLD, 24));

		JPanel quickKeyPanelIn = new JPanel();
		quickKeyPanelIn
				.setLayout(new BoxLayout(quickKeyPanelIn, BoxLayout.X_AXIS));
		quickKeyPanelIn.add(firstPanel);
		quickKeyPanelIn.add(quickKeyLabel);
		quickKeyPanelIn.add(secondPanel);

		JPanel quickKeyPanel = new JPanel();
		quickKeyPanel.setLayout(new BoxLayout(quickKeyPanel, BoxLayout.Y_AXIS));
		quickKeyPanel.add(quickPanel);
		quickKeyPanel.add(Box.createVerticalStrut(2));
		quickKeyPanel.add(quickKeyPanelIn);

		// With PAD at 6, the two shortcut sections get a 4-pixel empty border instead of 6.
		quickKeyPanel.setBorder(BorderFactory.createEmptyBorder(PAD - 2,
				PAD - 2, PAD - 2, PAD - 2));

		JLabel functionLabel = new JLabel("Function Keys");
		functionLabel.setFont(Mango.FONT_HEADING);

		JPanel functionLabelPanel = new JPanel();
		functionLabelPanel.setLayout(new BoxLayout(functionLabelPanel,
				BoxLayout.X_AXIS));
		functionLabelPanel.add(Box.createHorizontalGlue());
		functionLabelPanel.add(functionLabel);
		functionLabelPanel.add(Box.createHorizontalGlue());

		functionKeyBox = new JComboBoxSpecial(
				ViewerMenuAction.FUNCTION_KEY_NAMES);
		functionKeyBox.setFont(Constants.FONT_SMALL);
		functionKeyBox.addActionListener(this);
		functionKeyBox.setActionCommand("function key box");
		// The blank prototype string sets a fixed width for the combo box instead of measuring
		// every item.
		functionKeyBox.setPrototypeDisplayValue("                                   ");
		functionKeyBox.setRenderer(new MyCellRenderer());

		// Must run before functionBox is constructed, because that combo box is created from
		// allActionNames.
		storeAllMethodNames();

		functionBox = new JComboBoxSpecial(allActionNames);
		functionBox.setFont(Constants.FONT_SMALL);
		functionBox.addActionListener(this);
		functionBox.setActionCommand("function box");
		functionBox.setPrototypeDisplayValue("                                   ");
		functionBox.setRenderer(new MyCellRenderer2());

		JPanel boxPanel = new JPanel();
		boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
		boxPanel.add(Box.createVerticalGlue());
		boxPanel.add(functionKeyBox);
		boxPanel.add(functionBox);
		boxPanel.add(Box.createVerticalGlue());

		JPanel functionPanel = new JPanel();
		functionPanel.setLayout(new BoxLayout(functionPanel,
				BoxLayout.Y_AXIS));
		functionPanel.add(functionLabelPanel);
		functionPanel.add(Box.createVerticalStrut(2));
		functionPanel.add(boxPanel);

		functionPanel.setBorder(BorderFactory.createEmptyBorder(PAD - 2,
				PAD - 2, PAD - 2, PAD - 2));
		
		JLabel scrollwheelLabel = new JLabel("Scroll Wheel");
		scrollwheelLabel.setFont(Mango.FONT_HEADING);

		JPanel scrollwheelLabelPanel = new JPanel();
		scrollwheelLabelPanel.setLayout(new BoxLayout(scrollwheelLabelPanel,
				BoxLayout.X_AXIS));
		scrollwheelLabelPanel.add(Box.createHorizontalGlue());
		scrollwheelLabelPanel.add(scrollwheelLabel);
		scrollwheelLabelPanel.add(Box.createHorizontalGlue());

		scrollZoomButton = new JRadioButton("Zooms Slice");
		scrollZoomButton.setFont(Constants.FONT_REGULAR);

		JPanel zoomButtonPanel = new JPanel();
		zoomButtonPanel.setLayout(new BoxLayout(zoomButtonPanel, BoxLayout.X_AXIS));
		zoomButtonPanel.add(scrollZoomButton);
		zoomButtonPanel.add(Box.createHorizontalGlue());

		sliceButton = new JRadioButton("Changes Slice");
		sliceButton.setFont(Constants.FONT_REGULAR);

		JPanel sliceButonPanel = new JPanel();
		sliceButonPanel.setLayout(new BoxLayout(sliceButonPanel, BoxLayout.X_AXIS));
		sliceButonPanel.add(sliceButton);
		sliceButonPanel.add(Box.createHorizontalGlue());

		ButtonGroup scrollGroup = new ButtonGroup();
		scrollGroup.add(scrollZoomButton);
		scrollGroup.add(sliceButton);

		JPanel scrollPanel = new JPanel();
		scrollPanel.setLayout(new BoxLayout(scrollPanel, BoxLayout.Y_AXIS));
		scrollPanel.add(scrollwheelLabelPanel);
		scrollPanel.add(Box.createVerticalStrut(2));
		scrollPanel.add(zoomButtonPanel);
		scrollPanel.add(Box.createVerticalStrut(2));
		scrollPanel.add(sliceButonPanel);

		scrollPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD,
				PAD));

		// Only the first row holds sections; the three empty panels keep the second row so the
		// cells match the other two tabs.
		JPanel shortcutsTab = new JPanel(new GridLayout(2, 3));
		shortcutsTab.add(quickKeyPanel);
		shortcutsTab.add(functionPanel);
		shortcutsTab.add(scrollPanel);
		shortcutsTab.add(new JPanel());
		shortcutsTab.add(new JPanel());
		shortcutsTab.add(new JPanel());

		tabbedPane.addTab("Shortcuts", shortcutsTab);

		JLabel interp = new JLabel("Performance");
		interp.setFont(Mango.FONT_HEADING);

		JPanel interpLabelPanel = new JPanel();
		interpLabelPanel.setLayout(new BoxLayout(interpLabelPanel,
				BoxLayout.X_AXIS));
		interpLabelPanel.add(Box.createHorizontalGlue());
		interpLabelPanel.add(interp);
		interpLabelPanel.add(Box.createHorizontalGlue());

		neighborButton = new JRadioButton("Favor Speed");
		neighborButton.setFont(Constants.FONT_REGULAR);

		JPanel neighborPanel = new JPanel();
		neighborPanel.setLayout(new BoxLayout(neighborPanel, BoxLayout.X_AXIS));
		neighborPanel.add(neighborButton);
		neighborPanel.add(Box.createHorizontalGlue());

		linearButton = new JRadioButton("Favor Quality");
		linearButton.setFont(Constants.FONT_REGULAR);

		JPanel linearPanel = new JPanel();
		linearPanel.setLayout(new BoxLayout(linearPanel, BoxLayout.X_AXIS));
		linearPanel.add(linearButton);
		linearPanel.add(Box.createHorizontalGlue());

		ButtonGroup interpGroup = new ButtonGroup();
		interpGroup.add(neighborButton);
		interpGroup.add(linearButton);

		JPanel interpPanel = new JPanel();
		interpPanel.setLayout(new BoxLayout(interpPanel, BoxLayout.Y_AXIS));
		interpPanel.add(interpLabelPanel);
		interpPanel.add(Box.createVerticalStrut(2));
		interpPanel.add(neighborPanel);
		interpPanel.add(Box.createVerticalStrut(2));
		interpPanel.add(linearPanel);

		interpPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD,
				PAD));

		JLabel platform = new JLabel("Platform");
		platform.setFont(Mango.FONT_HEADING);
		// The platform label and both mode buttons are greyed out unless the platform allows
		// switching between 32-bit and 64-bit.
		platform.setEnabled(PlatformSpecific.canToggle64bit);

		JPanel platformLabelPanel = new JPanel();
		platformLabelPanel.setLayout(new BoxLayout(platformLabelPanel,
				BoxLayout.X_AXIS));
		platformLabelPanel.add(Box.createHorizontalGlue());
		platformLabelPanel.add(platform);
		platformLabelPanel.add(Box.createHorizontalGlue());

		platform32 = new JRadioButton("32-bit mode");
		platform32.setFont(Constants.FONT_REGULAR);
		platform32.setEnabled(PlatformSpecific.canToggle64bit);

		JPanel platform32Panel = new JPanel();
		platform32Panel
				.setLayout(new BoxLayout(platform32Panel, BoxLayout.X_AXIS));
		platform32Panel.add(platform32);
		platform32Panel.add(Box.createHorizontalGlue());

		platform64 = new JRadioButton("64-bit mode");
		platform64.setFont(Constants.FONT_REGULAR);
		platform64.setEnabled(PlatformSpecific.canToggle64bit);

		JPanel platform64Panel = new JPanel();
		platform64Panel
				.setLayout(new BoxLayout(platform64Panel, BoxLayout.X_AXIS));
		platform64Panel.add(platform64);
		platform64Panel.add(Box.createHorizontalGlue());

		ButtonGroup platformGroup = new ButtonGroup();
		platformGroup.add(platform32);
		platformGroup.add(platform64);

		JPanel platformPanel = new JPanel();
		platformPanel.setLayout(new BoxLayout(platformPanel, BoxLayout.Y_AXIS));
		platformPanel.add(platformLabelPanel);
		platformPanel.add(Box.createVerticalStrut(2));
		platformPanel.add(platform32Panel);
		platformPanel.add(Box.createVerticalStrut(2));
		platformPanel.add(platform64Panel);

		platformPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD,
				PAD));

		JLabel dicom = new JLabel("DICOM Support");
		dicom.setFont(Mango.FONT_HEADING);

		JPanel dicomLabelPanel = new JPanel();
		dicomLabelPanel.setLayout(new BoxLayout(dicomLabelPanel,
				BoxLayout.X_AXIS));
		dicomLabelPanel.add(Box.createHorizontalGlue());
		dicomLabelPanel.add(dicom);
		dicomLabelPanel.add(Box.createHorizontalGlue());

		dicomJavaButton = new JRadioButton("Java Library");
		dicomJavaButton.setFont(Constants.FONT_REGULAR);

		JPanel dicomJavaPanel = new JPanel();
		dicomJavaPanel.setLayout(new BoxLayout(dicomJavaPanel, BoxLayout.X_AXIS));
		dicomJavaPanel.add(dicomJavaButton);
		dicomJavaPanel.add(Box.createHorizontalGlue());

		dicomNativeButton = new JRadioButton("Native Library");
		dicomNativeButton.setFont(Constants.FONT_REGULAR);
		// Native DICOM reading can be chosen on any non-Mac system, and on a Mac only when the
		// version string does not contain "10.4" and the Leopard flag is false.
		dicomNativeButton.setEnabled(!PlatformSpecific.isMac
				|| (PlatformSpecific.VERSION.indexOf("10.4") == -1 && !PlatformSpecific.isLeopard));

		JPanel dicomNativePanel = new JPanel();
		dicomNativePanel
				.setLayout(new BoxLayout(dicomNativePanel, BoxLayout.X_AXIS));
		dicomNativePanel.add(dicomNativeButton);
		dicomNativePanel.add(Box.createHorizontalGlue());

		ButtonGroup dicomGroup = new ButtonGroup();
		dicomGroup.add(dicomJavaButton);
		dicomGroup.add(dicomNativeButton);

		JPanel dicomPanel = new JPanel();
		dicomPanel.setLayout(new BoxLayout(dicomPanel, BoxLayout.Y_AXIS));
		dicomPanel.add(dicomLabelPanel);
		dicomPanel.add(Box.createVerticalStrut(2));
		dicomPanel.add(dicomJavaPanel);
		dicomPanel.add(Box.createVerticalStrut(2));
		dicomPanel.add(dicomNativePanel);

		dicomPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD,
				PAD));

		JPanel performanceTab = new JPanel(new GridLayout(2, 3));
		performanceTab.add(interpPanel);
		performanceTab.add(platformPanel);
		performanceTab.add(dicomPanel);
		performanceTab.add(new JPanel());
		performanceTab.add(new JPanel());
		performanceTab.add(new JPanel());

		// The tab is titled "Platform" but holds the performance, platform and DICOM sections.
		tabbedPane.addTab("Platform", performanceTab);

		// One slot per function key, index for index with functionKeyBox, so
		// ViewerMenuAction.FUNCTION_KEY_NAMES must have no more entries than Mango.getFActions(). It
		// must exist before loadPreferences, which fills it through updateFunctions.
		allActions = new String[Mango.getFActions().length];

		loadPreferences();

		add(tabbedPane);
	}

	/**
	 * Create popup menu item options for the first quick toggle button
	 */
	public void makeROIEditPopupMenuFirst() {
		// The icon at index 1 becomes a submenu holding indices 2 to 6, index 7 a submenu holding
		// 8 to 11, and index 12 a submenu holding 13 onward. Pressing a submenu's own icon picks
		// that index directly by setting the button icon and hiding the menus.
		JMenuPopup subMenuEdit = new JMenuPopup(ToolBox.ICON_EDIT_ROI[1]);
		subMenuEdit.setPreferredSize(new Dimension(30, 30));
		subMenuEdit.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
		subMenuEdit.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				roiEditButtonFirst.setIcon(ToolBox.ICON_EDIT_ROI[1]);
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
		// Builds one item per ROI icon; each item calls back actionPerformed with its index
		// appended to the command.
		for (int ctr = 0; ctr < ToolBox.ICON_EDIT_ROI.length; ctr++) {
			JMenuItem mi = new JMenuItemPopup(ToolBox.ICON_EDIT_ROI[ctr]);
			mi.setPreferredSize(new Dimension(30, 30));
			mi.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
			mi.setContentAreaFilled(true);
			// The prefix is 24 characters long, so actionPerformed recovers the index with
			// substring(24); for example "roiEditButtonChosenFirst9" gives 9.
			mi.setActionCommand("roiEditButtonChosenFirst" + ctr);
			mi.addActionListener(this);
			// At the three grouping indices the submenu takes the item's place in the top-level
			// menu; every other index is added directly.
			if (ctr == 1)
				popupROIEditFirst.add(subMenuEdit);
			else if (ctr == 7)
				popupROIEditFirst.add(subMenuRectangle);
			else if (ctr == 12)
				popupROIEditFirst.add(subMenuMagicWand);
			else
				popupROIEditFirst.add(mi);
			// Routes the remaining indices into their submenu. Indices 0 and 8 to 11 are examples:
			// 0 stays at the top level only, while 8 to 11 appear only inside the rectangle
			// submenu (ctr 7 put the submenu there, not an item).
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
	
	/**
	 * Create popup menu item options for the second quick toggle button
	 */
	public void makeROIEditPopupMenuSecond() {
		// Same structure as makeROIEditPopupMenuFirst, but it drives roiEditButtonSecond and uses
		// the 25-character prefix "roiEditButtonChosenSecond", parsed with substring(25).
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
		for (int ctr = 0; ctr < ToolBox.ICON_EDIT_ROI.length; ctr++) {
			JMenuItem mi = new JMenuItemPopup(ToolBox.ICON_EDIT_ROI[ctr]);
			mi.setPreferredSize(new Dimension(30, 30));
			mi.setBackground(ToolBox.POPUP_MENU_ITEM_COLOR);
			mi.setContentAreaFilled(true);
			mi.setActionCommand("roiEditButtonChosenSecond" + ctr);
			mi.addActionListener(this);
			if (ctr == 1)
				popupROIEditSecond.add(subMenuEdit);
			else if (ctr == 7)
				popupROIEditSecond.add(subMenuRectangle);
			else if (ctr == 12)
				popupROIEditSecond.add(subMenuMagicWand);
			else
				popupROIEditSecond.add(mi);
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

	/**
	 * Get all of the method names and store them into a tree set.
	 * @return set of all method names in treeset
	 */
	public static TreeSet<String> aggregateAllMethodNames() {
		// Collects every assignable action: the five menu action lists, surface actions, plugin
		// names, surface plugin names and filter names. The TreeSet drops duplicate names and
		// sorts by natural String order, so uppercase letters sort before lowercase. It needs
		// Mango.getInstance() to have a filter manager.
		TreeSet<String> treeSet = new TreeSet<String>();

		String[] pluginNames = Mango.getPluginNames();
		String[] surfacePluginNames = Mango.getSurfacePluginNames();
		String[] filterNames = Mango.getInstance().getFilterManager().getAllFilterNames();

		for (int ctr = 0; ctr < ViewerMenuAction.FILE_MENU_ACTIONS.length; ctr++)
			treeSet.add(ViewerMenuAction.FILE_MENU_ACTIONS[ctr]);
		for (int ctr = 0; ctr < ViewerMenuAction.EDIT_MENU_ACTIONS.length; ctr++)
			treeSet.add(ViewerMenuAction.EDIT_MENU_ACTIONS[ctr]);
		for (int ctr = 0; ctr < ViewerMenuAction.VIEW_MENU_ACTIONS.length; ctr++)
			treeSet.add(ViewerMenuAction.VIEW_MENU_ACTIONS[ctr]);
		for (int ctr = 0; ctr < ViewerMenuAction.ANALYSIS_MENU_ACTIONS.length; ctr++)
			treeSet.add(ViewerMenuAction.ANALYSIS_MENU_ACTIONS[ctr]);
		for (int ctr = 0; ctr < ViewerMenuAction.OPERATIONS_MENU_ACTIONS.length; ctr++)
			treeSet.add(ViewerMenuAction.OPERATIONS_MENU_ACTIONS[ctr]);

		// The "Surface - " prefix keeps surface actions apart from menu actions with the same base
		// name and groups them together in the sorted list.
		for (int ctr = 0; ctr < SurfaceAction.ALL_ACTION_NAMES.length; ctr++)
			treeSet.add("Surface - " + SurfaceAction.ALL_ACTION_NAMES[ctr]);

		// A null plugin or filter array simply adds nothing.
		if (pluginNames != null)
			for (int ctr = 0; ctr < pluginNames.length; ctr++)
				treeSet.add(pluginNames[ctr]);
		if (surfacePluginNames != null)
			for (int ctr = 0; ctr < surfacePluginNames.length; ctr++)
				treeSet.add(surfacePluginNames[ctr]);

		if (filterNames != null)
			for (int ctr = 0; ctr < filterNames.length; ctr++)
				treeSet.add(filterNames[ctr]);

		return treeSet;
	}

	/**
	 * Storing all of the method names into an array, after a leading
	 * "(Not Assigned)" entry.
	 */
	public void storeAllMethodNames() {
		// Flattens the sorted set into allActionNames, one slot larger than the set; for example,
		// 3 distinct names give an array of 4 with "(Not Assigned)" first, so the "no action"
		// choice always sits at the top.
		int totalCtr = 0;

		TreeSet<String> treeSet = aggregateAllMethodNames();

		allActionNames = new String[treeSet.size() + 1];

		allActionNames[0] = "(Not Assigned)";

		totalCtr = 1;
		Iterator<String> it = treeSet.iterator();
		while (it.hasNext()) 
			allActionNames[totalCtr++] = it.next();
	}

	/**
	 * Records when each ROI popup was dismissed without a choice, so actionPerformed can tell that
	 * a button press came from the same click that closed the menu.
	 */
	public void popupMenuCanceled(PopupMenuEvent pme) {
		if (pme.getSource() == popupROIEditFirst)
			popupROIEditTimeCanceledFirst = new Date().getTime();
		else if (pme.getSource() == popupROIEditSecond)
			popupROIEditTimeCanceledSecond = new Date().getTime();
	}

	/**
	 * Required by PopupMenuListener; only cancellation matters here.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
	}

	/**
	 * Restores preference to their default state.
	 */
	public void restoreDefaults() {
		// Resets only the widgets and the in-panel key assignments; nothing reaches Mango until
		// updatePreferences runs. The DICOM choice is not changed.
		neighborButton.setSelected(false);
		linearButton.setSelected(true);
		desktopButton.setSelected(false);
		imageButton.setSelected(true);
		listenOnButton.setSelected(true);
		listenOffButton.setSelected(false);
		listenPort.setText("63086");
		listenPort.setEnabled(true);
		listenPortLabel.setEnabled(true);
		checkManualButton.setSelected(false);
		checkAutoButton.setSelected(true);
		radiologicalButton.setSelected(false);
		neurologicalButton.setSelected(true);
		roiEditButtonFirst.setIcon(ToolBox.ICON_EDIT_ROI[0]);
		roiEditButtonSecond.setIcon(ToolBox.ICON_EDIT_ROI[0]);
		warningsEnable.setSelected(true);
		warningsDisable.setSelected(false);
		scrollZoomButton.setSelected(true);
		sliceButton.setSelected(false);
		// When the mode can be toggled the default is 64-bit; otherwise the buttons, which are
		// disabled, just reflect the current mode.
		if (PlatformSpecific.canToggle64bit) {
			platform32.setSelected(false);
			platform64.setSelected(true);
		} else {
			platform32.setSelected(!PlatformSpecific.isMode64Bit);
			platform64.setSelected(PlatformSpecific.isMode64Bit);
		}

		// Clears every function key. Selecting the first key then shows "(Not Assigned)" in
		// functionBox, because getStringObject always finds that name at index 0 of
		// allActionNames.
		for (int ctr = 0; ctr < allActions.length; ctr++)
			allActions[ctr] = "(Not Assigned)";

		// The freeze covers the programmatic selection below, so any action event it fires cannot
		// overwrite the assignments just cleared.
		freezeFunctionBox = true;
		functionKeyBox.setSelectedIndex(0);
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

	public void actionPerformed(final ActionEvent ae) {
		final String command = ae.getActionCommand();

		// The command ends with the icon index the popup item was built with; parsing the suffix
		// gives that index, and the button icon is set from it.
		if (command.indexOf("roiEditButtonChosenFirst") != -1) {
			roiEditButtonFirst
					.setIcon(ToolBox.ICON_EDIT_ROI[Integer.parseInt(ae
							.getActionCommand().substring(24))]);
		} else if (command.equals("roiEditButtonToggleFirst")) {
			// A press within 250 ms of a cancel is taken as the same click that dismissed the
			// popup, so the menu stays closed instead of reopening at once; otherwise it opens 2
			// pixels right of and 35 pixels below the button's corner.
			long timeSinceCancel = (new Date().getTime()) - popupROIEditTimeCanceledFirst;
			if (timeSinceCancel > 250) {
				popupROIEditFirst.show(roiEditButtonFirst, 2, 35);
			}
		} else if (command.indexOf("roiEditButtonChosenSecond") != -1) {
			roiEditButtonSecond
					.setIcon(ToolBox.ICON_EDIT_ROI[Integer.parseInt(ae
							.getActionCommand().substring(25))]);
		} else if (command.equals("roiEditButtonToggleSecond")) {
			long timeSinceCancel = (new Date().getTime()) - popupROIEditTimeCanceledSecond;
			if (timeSinceCancel > 250) {
				popupROIEditSecond.show(roiEditButtonSecond, 2, 35);
			}
		} else if (ae.getActionCommand().equals("function box")) {
			// First clears any key already holding the chosen action, then gives it to the
			// selected key, so each real action sits on at most one key. Example: if F1 holds
			// "Open" and the user picks "Open" for F3, F1 becomes "(Not Assigned)" and F3 gets
			// "Open".
			if (freezeFunctionBox == false) {
				String action = (String) functionBox.getSelectedItem();
				for (int ctr = 0; ctr < allActions.length; ctr++)
					if (allActions[ctr].equals(action)) {
						allActions[ctr] = "(Not Assigned)";
					}
				allActions[functionKeyBox.getSelectedIndex()] = (String) functionBox
						.getSelectedItem();
			}
		} else if (ae.getActionCommand().equals("function key box")) {
			// Shows the current key's action in functionBox. A stored name no longer in
			// allActionNames, or a null one, is reset to "(Not Assigned)". The freeze flag is not
			// set here, so an action event fired by this selection runs the "function box" branch
			// for the same name.
			int selectedIndex = functionKeyBox.getSelectedIndex();
			String action = allActions[selectedIndex];
			String so = getStringObject(action);
			if (so == null) {
				allActions[selectedIndex] = "(Not Assigned)";
				so = getStringObject(allActions[selectedIndex]);
			}
			functionBox.setSelectedItem(so);
		} else if (ae.getActionCommand().equals("port")) {
			// The port field and label are enabled exactly when listening is on, whichever listen
			// button fired.
			listenPort.setEnabled(listenOnButton.isSelected());
			listenPortLabel.setEnabled(listenOnButton.isSelected());
		}
	}

	/**
	 * Loads preferences from memory.
	 */
	private void loadPreferences() {
		// Mirrors the stored settings into the widgets and sets both buttons of each pair
		// explicitly. It runs once from the constructor, after every widget and allActions exist.
		if (Mango.isVoxelDisplay()) {
			neighborButton.setSelected(true);
			linearButton.setSelected(false);
		} else {
			neighborButton.setSelected(false);
			linearButton.setSelected(true);
		}

		if (mango.isAutoCheck()) {
			checkAutoButton.setSelected(true);
			checkManualButton.setSelected(false);
		} else {
			checkAutoButton.setSelected(false);
			checkManualButton.setSelected(true);
		}

		if (mango.isListenForFiles()) {
			listenOnButton.setSelected(true);
			listenOffButton.setSelected(false);
			listenPort.setEnabled(true);
			listenPortLabel.setEnabled(true);
		} else {
			listenOnButton.setSelected(false);
			listenOffButton.setSelected(true);
			listenPort.setEnabled(false);
			listenPortLabel.setEnabled(false);
		}
		// Shows the stored port whether or not listening is on, so switching listening on later
		// starts from the stored port.
		listenPort.setText("" + Mango.getInstance().getPort());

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

		if (DCMTK.forceNonNativeRead) {
			dicomJavaButton.setSelected(true);
			dicomNativeButton.setSelected(false);
		} else {
			dicomJavaButton.setSelected(false);
			dicomNativeButton.setSelected(true);
		}

		if (PlatformSpecific.isMode64Bit) {
			platform64.setSelected(true);
			platform32.setSelected(false);
		} else {
			platform64.setSelected(false);
			platform32.setSelected(true);
		}
		
		if (Mango.getInstance().isScrollwheelSlices()) {
			scrollZoomButton.setSelected(false);
			sliceButton.setSelected(true);
		} else {
			scrollZoomButton.setSelected(true);
			sliceButton.setSelected(false);
		}

		// Boolean.TRUE.equals treats a missing or non-Boolean setting as "not disabled", so
		// warnings show as enabled in that case.
		if (Boolean.TRUE.equals(mango.readSetting(MangoPreferences.WARNINGS_DISABLED))) {
			warningsEnable.setSelected(false);
			warningsDisable.setSelected(true);
		} else {
			warningsEnable.setSelected(true);
			warningsDisable.setSelected(false);
		}

		// The stored quick-key values are used directly as indices into ToolBox.ICON_EDIT_ROI, so
		// they must lie within that array.
		roiEditButtonFirst.setIcon(ToolBox.ICON_EDIT_ROI[mango.getQuickKeyFirst()]);
		roiEditButtonSecond.setIcon(ToolBox.ICON_EDIT_ROI[mango.getQuickKeySecond()]);

		// Runs last because it reads allActions and rebuilds functionBox, which must already
		// exist.
		updateFunctions();
	}

	/**
	 * Reloads the function key assignments and the list of available actions.
	 */
	public void updateFunctions() {
		// Re-reads the key bindings from Mango and rebuilds the action list, so plugins or filters
		// added since the panel was built appear. The flag stays on until the end, so removing,
		// adding and reselecting items cannot reassign keys.
		freezeFunctionBox = true;

		// The returned array must hold at least Mango.getFActions().length entries; only that many are
		// copied.
		String[] strings = mango.getAllFunctionKeyActions();

		for (int ctr = 0; ctr < Mango.getFActions().length; ctr++)
			allActions[ctr] = strings[ctr];

		// Emptying and refilling the combo box with the new allActionNames keeps its items the
		// same instances that getStringObject returns.
		functionBox.removeAllItems();
		storeAllMethodNames();
		for (int ctr = 0; ctr < allActionNames.length; ctr++)
			functionBox.addItem(allActionNames[ctr]);

		// Uses the same reselect-or-reset step as the "function key box" branch: a binding whose
		// name no longer exists is cleared to "(Not Assigned)" for the key currently shown.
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

	/**
	 * Returns the matching element of allActionNames, the exact instance functionBox holds, or
	 * null when the name is null or not in the list; for example, a binding to an action no longer
	 * offered gives null.
	 */
	public String getStringObject(String string) {
		if (string == null)
			return null;
		for (int ctr = 0; ctr < allActionNames.length; ctr++)
			if (string.equals(allActionNames[ctr]))
				return allActionNames[ctr];
		return null;
	}

	/**
	 * Updates preferences in memory with the GUI state.
	 * 
	 * @return true if a restart is needed, false otherwise.
	 */
	public boolean updatePreferences() {
		// Writes every widget value back to Mango and the static flags. It returns true only when
		// a 64-bit mode change reports that a restart is needed.
		boolean needUpdate = false;

		if (linearButton.isSelected())
			Mango.setVoxelDisplayMode(false);
		else
			Mango.setVoxelDisplayMode(true);

		if (checkAutoButton.isSelected())
			mango.setAutoCheck(true);
		else
			mango.setAutoCheck(false);

		// A field that does not parse as an int, such as "abc" or " 80" with a leading space,
		// falls back to the default port, and the field is rewritten to show the number actually
		// used.
		int portNumber = 63086;
		try {
			portNumber = Integer.parseInt(listenPort.getText());
		} catch (Exception ex) {
		}
		listenPort.setText("" + portNumber);
		mango.setServer(listenOnButton.isSelected(), portNumber);

		mango.setCaptureToDesktop(desktopButton.isSelected());
		
		Mango.getInstance().setScrollwheelSlices(sliceButton.isSelected());

		// The quick keys live only as icons on the buttons; each is mapped back to an index by
		// reference comparison against ToolBox.ICON_EDIT_ROI. If no entry matches, the setter is
		// not called and the stored value stays.
		Icon first = roiEditButtonFirst.getIcon();
		Icon second = roiEditButtonSecond.getIcon();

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

		// The display orientation is set and applied only when it differs from the current mode,
		// so saving unchanged preferences does not trigger updateRadiologicalMode.
		if (radiologicalButton.isSelected()) {
			if (!mango.isRadiologicalMode()) {
				mango.setRadiologicalMode(true);
				mango.updateRadiologicalMode();
			}
		} else {
			if (mango.isRadiologicalMode()) {
				mango.setRadiologicalMode(false);
				mango.updateRadiologicalMode();
			}
		}

		// The XOR is true only when the selected mode differs from the running mode; for example,
		// running 32-bit with the 64-bit button chosen requests 64-bit, and the result of that
		// call decides the return value.
		if (PlatformSpecific.isMode64Bit ^ platform64.isSelected()) {
			if (platform64.isSelected()) {
				needUpdate |= PlatformTools.doSet64BitMode(true);
			} else {
				needUpdate |= PlatformTools.doSet64BitMode(false);
			}
		}

		// Choosing the Java library sets the static flag that loadPreferences reads back into the
		// buttons.
		DCMTK.forceNonNativeRead = dicomJavaButton.isSelected();

		// Hands over the panel's whole key table, including "(Not Assigned)" slots, then asks
		// Mango to refresh its hotkeys from it.
		mango.setFunctionKeyActions(allActions);

		mango.updateAllFunctionHotKeys();

		// Stored as a Boolean so loadPreferences' Boolean.TRUE check reads it back.
		mango.storeSetting(MangoPreferences.WARNINGS_DISABLED, warningsDisable.isSelected());

		return needUpdate;
	}

	/**
	 * A class used for changing the color & style of the JComboBoxs
	 */
	class MyCellRenderer extends JLabel implements ListCellRenderer {
		private static final long serialVersionUID = 1L;

		/**
		 * JLabel is not opaque by default; making it opaque is what lets setBackground colour each
		 * row.
		 */
		public MyCellRenderer() {
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Renders functionKeyBox rows: a key whose slot in allActions holds a real action is
			// drawn bold blue. Index -1 is the closed combo's own display cell and always renders
			// plain.
			if ((index != -1 && !allActions[index]
					.equals("(Not Assigned)"))) {
				setText((String) value);
				setFont(getFont().deriveFont(Font.BOLD));
				setForeground(Color.BLUE);
				setBackground(isSelected ? Color.WHITE : Color.LIGHT_GRAY);
			} else {
				setText((String) value);
				setFont(getFont().deriveFont(Font.PLAIN));
				setForeground(Color.BLACK);
				setBackground(isSelected ? Color.WHITE : Color.LIGHT_GRAY);
			}
			return this;
		}
	}

	/**
	 * A class used for changing the color & style of the JComboBoxs
	 */
	class MyCellRenderer2 extends JLabel implements ListCellRenderer {
		private static final long serialVersionUID = 1L;

		public MyCellRenderer2() {
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Renders functionBox rows: an action name is bold blue when any key is bound to it.
			// The check scans allActions for every row painted, and null slots and "(Not
			// Assigned)" are skipped, so that entry always renders plain.
			boolean found = false;
			for (int ctr = 0; ctr < allActions.length; ctr++)
				if (allActions[ctr] != null)
					if (!allActions[ctr].equals("(Not Assigned)"))
						if (allActions[ctr].equals(value)) {
							found = true;
						}

			if (found) {
				setText((String) value);
				setFont(getFont().deriveFont(Font.BOLD));
				setForeground(Color.BLUE);
				setBackground(isSelected ? Color.WHITE : Color.LIGHT_GRAY);
			} else {
				setText((String) value);
				setFont(getFont().deriveFont(Font.PLAIN));
				setForeground(Color.BLACK);
				setBackground(isSelected ? Color.WHITE : Color.LIGHT_GRAY);
			}
			return this;
		}
	}
}
