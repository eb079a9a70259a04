/*
 * Builds the Swing form that collects settings for building a surface from the main volume, an
 * overlay, an ROI or a logical, and turns the entered text into a SurfaceBuildParameters. A caller
 * passes the viewer to the constructor and then calls one create method. The overlay, ROI and
 * logical variants first build the name-and-color panel, which sets currentIndex or currentROI,
 * and then createMe lays out the threshold, smoothing, resolution and preset controls in a compact
 * form that showOptions later expands. actionPerformed dispatches on action-command strings from
 * every button, checkbox and popup item. getBuildParameters gathers the leniently parsed fields
 * and, in Custom mode, stores them under PRESET_STORE_NAME, which createMe reads back into the
 * static customPreset.
 */
package edu.garsalio.ric.visualization.surface.building;

import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.JButtonSquare;
import edu.garsalio.ric.mango.JMenuItemPopup;
import edu.garsalio.ric.mango.LogicalPanel;
import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.CheckboxBorderListener;
import edu.garsalio.ric.utilities.CheckboxTitledBorder;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Acts as its own listener for buttons, popup menus and the two checkbox borders, so each
 * control's action command or border title has to match a branch in actionPerformed or
 * checkboxBorderSelected.
 */
public class BuildSurfacePanel extends JPanel implements ActionListener, PopupMenuListener, CheckboxBorderListener {
	
	//Parent
	private final MangoSliceViewer viewer;
	
	//UI
	//checkboxes
	private JCheckBox range;
	/**
	 * When selected, the text in min is read as a percentage of the main volume's image max rather
	 * than as an absolute intensity.
	 */
	private JCheckBox minPercent;
	/**
	 * Same as minPercent, but for the upper threshold in max.
	 */
	private JCheckBox maxPercent;
	/**
	 * Selecting it enables the four orientation radio buttons; actionPerformed keeps it and range
	 * from being on together.
	 */
	private JCheckBox shrinkWrap;

	//checkbox borders
	private CheckboxTitledBorder imageFilterCheckboxBorder;
	/**
	 * Its title, "Surface Filtering", is the key checkboxBorderSelected and
	 * checkboxBorderDeselected compare against.
	 */
	private CheckboxTitledBorder surfaceFilterCheckboxBorder;

	//radio buttons
	private JRadioButton axialBox;
	private JRadioButton coronalBox;
	private JRadioButton sagittalBox;
	/**
	 * The four orientation buttons share one ButtonGroup; getShrinkWrapCode maps them to 0, 1, 2
	 * and 4.
	 */
	private JRadioButton threeDimBox;

	private JRadioButton standardBox;
	private JRadioButton customBox;

	//labels
	private JLabel maxLabel;
	private JLabel minLabel;

	private JLabel filterSizeLabel;
	private JLabel filterFWHMLabel;
	private JLabel smoothIterationsLabel;
	private JLabel smoothErrorLabel;
	private JLabel featureAngleLabel;
	
	//panels
	private JPanel minPanel;
	private JPanel maxPanel;
	private JPanel typePanel;
	private JPanel smoothImagePanel;
	private JPanel resPanelOuter;
	private JPanel smoothPanelOuter;
	private JPanel thresholdPanel;
	private JPanel optionsPanel;
	private JPanel solidSwatchPanel;
	private JPanel nameColorPanel;
	private JPanel shrinkTypePanel;
	private JPanel presetsPanel;

	//buttons
	private JButton optionsButton;
	
	//other
	private JLabel presetLabel;
	
	/**
	 * Optional; set through setDialog, and showOptions calls showAndCenter on it only when it is
	 * not null.
	 */
	private JOptionPaneFocusable dialog;
	/**
	 * Only built by makeNameAndColorPanel, so it stays null for a plain surface panel.
	 */
	private JButtonSquare popupButton;
	/**
	 * Rebuilt by whichever make...PopupMenu method matches the panel kind; items carry indexed
	 * action commands such as "overlay3".
	 */
	private JPopupMenu popupMenu;
	
	//text fields
	private JTextField max;
	private JTextField min;
	private JTextField smoothIterations;
	private JTextField smoothError;
	private JTextField featureAngle;
	private JTextField filterSize;
	private JTextField filterFWHM;
	private JTextField resX;
	private JTextField resY;
	private JTextField resZ;
	private JTextField name;
	
	//color
	private Color currentColor;
	/**
	 * Created fresh on each "Select Color..." click and read back when the dialog's OK command
	 * arrives.
	 */
	private JColorChooser colorChooser;
	/**
	 * Overlay icons indexed by overlay position; only filled for overlay panels, where each icon's
	 * pixel (0,0) supplies the overlay color.
	 */
	private ImageIcon icons[];
	
	/**
	 * At most one of these three flags is set, by the create method that was called; all false
	 * means a main-volume surface.
	 */
	private boolean isROI;
	private boolean isOverlay;
	private boolean isLogical;
	
	/**
	 * Overlay index for overlay panels and logical index for logical panels; left at 0 for the
	 * other kinds.
	 */
	private int currentIndex;
	/**
	 * Index into ROIManager.roiNames, roiColors and the toolbox ROI icons.
	 */
	private int currentROI;
	
	/**
	 * Starts at 0, that is PRESET_STANDARD, so every new panel opens on the Default settings.
	 */
	private int presetMode;

	/**
	 * Time in milliseconds of the last popup cancel; toggling the popup button is ignored for 250
	 * ms after it.
	 */
	private long popupTimeCanceled;
	
	/**
	 * Static, so all panels share it; each createMe replaces it with the stored setting or with
	 * fresh defaults.
	 */
	private static SurfaceBuildParameters customPreset;
	
	public static final String PRESET_STORE_NAME = "CustomSurfaceBuild";
	public static final int PRESET_STANDARD = 0;
	/**
	 * presetMode only ever holds PRESET_STANDARD or this value; getBuildParameters saves settings
	 * only in this mode.
	 */
	public static final int PRESET_CUSTOM = 2;
	
	/**
	 * Written into the width field as "2.0" by the Default preset.
	 */
	public static final int DEFAULT_FWHM = 2;
	/**
	 * Text placed in the lower threshold field for ROI and logical panels, which have no image
	 * intensity range to copy.
	 */
	public static final String ROI_DEFAULT_THRESHOLD = ".5";
	
	public final static String OPTIONS_LABEL1 = "Show Options";
	
	/**
	 * formatter is used for thresholds and percent conversions; formatter2 for resolution and the
	 * feature error.
	 */
	public final static DisplayNumberFormatter formatter = new DisplayNumberFormatter(1, false);
	public final static DisplayNumberFormatter formatter2 = new DisplayNumberFormatter(0, false);
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only keeps the viewer; no controls exist until one of the create methods runs.
	 */
	public BuildSurfacePanel(MangoSliceViewer aViewer) {
		viewer = aViewer;
	}
	
	/**
	 * Plain main-volume panel: no name-and-color panel is built, so name, popupButton and
	 * nameColorPanel stay null.
	 */
	public void createSurfacePanel() {
		createMe();
	}
	
	/**
	 * The flag must be set before makeNameAndColorPanel, which branches on it, and that must run
	 * before createMe, which adds nameColorPanel and reads currentIndex for the overlay's voxel
	 * sizes.
	 */
	public void createOverlayPanel() {
		isOverlay = true;
		makeNameAndColorPanel();
		createMe();
	}
	
	/**
	 * Same order as createOverlayPanel: flag, then name-and-color panel, which picks the viewer's
	 * current ROI, then the shared layout.
	 */
	public void createROIPanel() {
		isROI = true;
		makeNameAndColorPanel();
		createMe();
	}
	
	/**
	 * Same order again; makeLogicalPopupMenu, reached through makeNameAndColorPanel, picks the
	 * first non-empty logical as the starting choice.
	 */
	public void createLogicalPanel() {
		isLogical = true;
		makeNameAndColorPanel();
		createMe();
	}
	
	/**
	 * Builds every control in compact mode, with the range row, upper threshold, orientation row,
	 * smoothing and resolution panels hidden, then applies the starting preset.
	 */
	private void createMe() {
		
		standardBox = new JRadioButton("Default");
		standardBox.addActionListener(this);
		standardBox.setFocusable(false);
		
		customBox = new JRadioButton("Custom");
		customBox.addActionListener(this);
		customBox.setFocusable(false);
		
		ButtonGroup presetsGroup = new ButtonGroup();
		presetsGroup.add(standardBox);
		presetsGroup.add(customBox);
		// presetMode is still PRESET_STANDARD here, so Default starts selected; the matching
		// update call at the end of createMe fills in the fields.
		standardBox.setSelected(presetMode == PRESET_STANDARD);
		customBox.setSelected(presetMode == PRESET_CUSTOM);
		
		shrinkWrap = new JCheckBox("Shrink Wrap ");
		// The label carries a trailing space, so the action command is set separately to the exact
		// string actionPerformed tests.
		shrinkWrap.setActionCommand("Shrink Wrap");
		shrinkWrap.addActionListener(this);
		shrinkWrap.setFocusable(false);
		
		optionsButton = new JButton(OPTIONS_LABEL1);
		optionsButton.setActionCommand("Options");
		optionsButton.addActionListener(this);
		
		optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
		
		presetLabel = new JLabel("Saved Settings:");
		
		presetsPanel = new JPanel();
		presetsPanel.setLayout(new BoxLayout(presetsPanel, BoxLayout.X_AXIS));
		
		presetsPanel.add(Box.createHorizontalGlue());
		presetsPanel.add(standardBox);
		presetsPanel.add(Box.createHorizontalGlue());
		presetsPanel.add(customBox);
		
		presetsPanel.add(Box.createHorizontalGlue());
		
		// ROI and logical panels put the options button in the preset row; other kinds keep
		// shrinkWrap there and put the options button in optionsPanel, which later sits inside
		// minPanel.
		if(isROI || isLogical) {
			presetsPanel.add(optionsButton);
			presetsPanel.add(Box.createHorizontalGlue());
		} else {
			presetsPanel.add(shrinkWrap);
			presetsPanel.add(Box.createHorizontalGlue());
			optionsPanel.add(Box.createHorizontalGlue());
			optionsPanel.add(optionsButton);
			optionsPanel.add(Box.createHorizontalGlue());
		}

		range = new JCheckBox("Range ");
		range.setSelected(false);
		// As with shrinkWrap, the command omits the label's trailing space so it matches "Range"
		// in actionPerformed.
		range.setActionCommand("Range");
		range.addActionListener(this);
		range.setFocusable(false);
				
		max = new ListeningTextField("", 6);
		max.setMaximumSize(max.getPreferredSize());
		max.setMinimumSize(max.getPreferredSize());
		
		min = new ListeningTextField("", 6);
		min.setMaximumSize(min.getPreferredSize());
		min.setMinimumSize(min.getPreferredSize());
		
		// Needs both text fields already built; for overlays it reads the overlay at currentIndex,
		// which makeNameAndColorPanel has set.
		updateMaxMin();
		
		maxLabel = new JLabel("Upper");
		maxLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,8));
		maxLabel.setEnabled(false);
		
		minLabel = new JLabel("Threshold");
		minLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,8));
		
		typePanel = new JPanel();
		typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
		typePanel.add(Box.createHorizontalGlue());
		typePanel.add(range);
		typePanel.add(Box.createHorizontalGlue());
		
		minPercent = new JCheckBox("% Max");
		minPercent.setFocusable(false);
		minPercent.setActionCommand("min percent max");
		minPercent.addActionListener(this);
		// Hidden until showOptions, so compact mode always treats the lower threshold as an
		// absolute value unless the options are opened.
		minPercent.setVisible(false);
		
		minPanel = new JPanel();
		minPanel.setLayout(new BoxLayout(minPanel, BoxLayout.X_AXIS));
		minPanel.add(Box.createHorizontalGlue());
		minPanel.add(minLabel);
		minPanel.add(min);
		minPanel.add(optionsPanel);
		minPanel.add(minPercent);
		
		// Only ROI and logical panels hold shrinkWrap here; it is hidden below and shown again by
		// showOptions.
		if(isROI || isLogical) minPanel.add(shrinkWrap);
		minPanel.add(Box.createHorizontalGlue());
		
		maxPercent = new JCheckBox("% Max");
		maxPercent.setFocusable(false);
		maxPercent.setActionCommand("max percent max");
		maxPercent.addActionListener(this);
		
		maxPanel = new JPanel();
		maxPanel.setLayout(new BoxLayout(maxPanel, BoxLayout.X_AXIS));
		maxPanel.add(Box.createHorizontalGlue());
		maxPanel.add(maxLabel);
		maxPanel.add(max);
		maxPanel.add(maxPercent);
		maxPanel.add(Box.createHorizontalGlue());
		
		// The upper bound stays disabled until range is selected; updateRangePanel toggles all
		// three range controls together.
		max.setEnabled(false);
		maxPercent.setEnabled(false);
		
		axialBox = new JRadioButton("Axial");
		axialBox.setFocusable(false);
		coronalBox = new JRadioButton("Coronal");
		coronalBox.setFocusable(false);
		sagittalBox = new JRadioButton("Sagittal");
		sagittalBox.setFocusable(false);
		threeDimBox = new JRadioButton("3D");
		threeDimBox.setFocusable(false);
		
		ButtonGroup bg = new ButtonGroup();
		bg.add(axialBox);
		bg.add(coronalBox);
		bg.add(sagittalBox);
		bg.add(threeDimBox);
		// 3D is the default orientation, which getShrinkWrapCode reports as 4 whenever shrink wrap
		// is on.
		threeDimBox.setSelected(true);
		
		shrinkTypePanel = new JPanel();
		shrinkTypePanel.setLayout(new BoxLayout(shrinkTypePanel, BoxLayout.X_AXIS));
		shrinkTypePanel.add(Box.createHorizontalGlue());
		shrinkTypePanel.add(axialBox);
		shrinkTypePanel.add(coronalBox);
		shrinkTypePanel.add(sagittalBox);
		shrinkTypePanel.add(threeDimBox);
		shrinkTypePanel.add(Box.createHorizontalGlue());
		shrinkTypePanel.setVisible(false);
		
		thresholdPanel = new JPanel();
		thresholdPanel.setLayout(new BoxLayout(thresholdPanel, BoxLayout.Y_AXIS));
		thresholdPanel.add(Box.createVerticalGlue());
		thresholdPanel.add(typePanel);
		thresholdPanel.add(shrinkTypePanel);
		thresholdPanel.add(minPanel);
		thresholdPanel.add(maxPanel);
		thresholdPanel.add(Box.createVerticalGlue());
		
		// Compact mode shows only the lower threshold row; showOptions makes these visible again
		// for main-volume and overlay panels.
		typePanel.setVisible(false);
		maxPanel.setVisible(false);
	
		// Resolution defaults come from the main volume's voxel sizes, or from the overlay's when
		// its voxel getVolume() is larger; for example main 1x1x1 and overlay 2x2x2 fill the
		// fields with the overlay's sizes.
		VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
		if(isOverlay) {
			VoxelDimensions vdOvly = viewer.getOverlayManager().getOverlay(currentIndex).getVolume().getVoxelDimensions();
			if(vdOvly.getVolume() > vd.getVolume()) vd = vdOvly;
		}

		resX = new ListeningTextField(formatter2.format(vd.getXSize()), 4);
		resX.setMinimumSize(resX.getPreferredSize());
		resX.setMaximumSize(resX.getPreferredSize());
		JLabel xResLabel = new JLabel("X");

		resY = new ListeningTextField(formatter2.format(vd.getYSize()), 4);
		resY.setMinimumSize(resY.getPreferredSize());
		resY.setMaximumSize(resY.getPreferredSize());
		JLabel yResLabel = new JLabel("Y");

		resZ = new ListeningTextField(formatter2.format(vd.getZSize()), 4);
		resZ.setMinimumSize(resZ.getPreferredSize());
		resZ.setMaximumSize(resZ.getPreferredSize());
		JLabel zResLabel = new JLabel("Z");
		
		JPanel resPanel = new JPanel();
		resPanel.setLayout(new BoxLayout(resPanel, BoxLayout.X_AXIS));
		resPanel.add(Box.createHorizontalGlue());
		resPanel.add(xResLabel);
		resPanel.add(Box.createHorizontalStrut(2));
		resPanel.add(resX);
		resPanel.add(Box.createHorizontalStrut(8));
		resPanel.add(yResLabel);
		resPanel.add(Box.createHorizontalStrut(2));
		resPanel.add(resY);
		resPanel.add(Box.createHorizontalStrut(8));
		resPanel.add(zResLabel);
		resPanel.add(Box.createHorizontalStrut(2));
		resPanel.add(resZ);
		resPanel.add(Box.createHorizontalGlue());
		resPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Resolution"));

		resPanelOuter = new JPanel();
		resPanelOuter.setLayout(new BoxLayout(resPanelOuter, BoxLayout.Y_AXIS));
		resPanelOuter.add(Box.createVerticalStrut(4));
		resPanelOuter.add(resPanel);
		
		resPanelOuter.setVisible(false);
		
		//surface filter panel
		smoothIterations = new ListeningTextField("", 4);
		smoothIterations.setMinimumSize(smoothIterations.getPreferredSize());
		smoothIterations.setMaximumSize(smoothIterations.getPreferredSize());
		
		smoothIterationsLabel = new JLabel("Number of Iterations");
		smoothIterationsLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,8));
		
		JPanel smoothIterationsPanel = new JPanel();
		smoothIterationsPanel.setLayout(new BoxLayout(smoothIterationsPanel, BoxLayout.X_AXIS));
		smoothIterationsPanel.add(Box.createHorizontalGlue());
		smoothIterationsPanel.add(smoothIterationsLabel);
		smoothIterationsPanel.add(smoothIterations);

		smoothError = new ListeningTextField("", 4);
		smoothError.setMinimumSize(smoothError.getPreferredSize());
		smoothError.setMaximumSize(smoothError.getPreferredSize());
		
		smoothErrorLabel = new JLabel("Point Error Threshold (mm)");
		smoothErrorLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,8));
		
		JPanel smoothErrorPanel = new JPanel();
		smoothErrorPanel.setLayout(new BoxLayout(smoothErrorPanel, BoxLayout.X_AXIS));
		smoothErrorPanel.add(Box.createHorizontalGlue());
		smoothErrorPanel.add(smoothErrorLabel);
		smoothErrorPanel.add(smoothError);
		
		featureAngle = new ListeningTextField("", 4);
		featureAngle.setMinimumSize(featureAngle.getPreferredSize());
		featureAngle.setMaximumSize(featureAngle.getPreferredSize());
		
		featureAngleLabel = new JLabel("Feature Angle Threshold (deg)");
		featureAngleLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,8));
		
		JPanel featureAnglePanel = new JPanel();
		featureAnglePanel.setLayout(new BoxLayout(featureAnglePanel, BoxLayout.X_AXIS));
		featureAnglePanel.add(Box.createHorizontalGlue());
		featureAnglePanel.add(featureAngleLabel);
		featureAnglePanel.add(featureAngle);
		
		JPanel smoothPanel = new JPanel();
		smoothPanel.setLayout(new BoxLayout(smoothPanel, BoxLayout.Y_AXIS));
		
		smoothPanel.add(Box.createVerticalStrut(4));
		smoothPanel.add(smoothErrorPanel);
		smoothPanel.add(Box.createVerticalStrut(2));
		smoothPanel.add(featureAnglePanel);
		smoothPanel.add(Box.createVerticalStrut(2));
		smoothPanel.add(smoothIterationsPanel);

		smoothPanelOuter = new JPanel();
		smoothPanelOuter.setLayout(new BoxLayout(smoothPanelOuter, BoxLayout.X_AXIS));
		smoothPanelOuter.add(Box.createHorizontalGlue());
		smoothPanelOuter.add(smoothPanel);
		smoothPanelOuter.add(Box.createHorizontalGlue());

		smoothPanelOuter.setVisible(false);
		// The border receives this panel as its listener, and its title string is what the
		// callbacks below compare against.
		surfaceFilterCheckboxBorder = new CheckboxTitledBorder(smoothPanelOuter, this, "Surface Filtering");
		smoothPanelOuter.setBorder(surfaceFilterCheckboxBorder);
		
		//image smoothing
		filterSize = new ListeningTextField("", 4);
		filterSize.setMinimumSize(filterSize.getPreferredSize());
		filterSize.setMaximumSize(filterSize.getPreferredSize());
		filterSizeLabel = new JLabel("Kernel");
		
		filterFWHM = new ListeningTextField("", 4);
		filterFWHM.setMinimumSize(filterFWHM.getPreferredSize());
		filterFWHM.setMaximumSize(filterFWHM.getPreferredSize());
		filterFWHMLabel = new JLabel("Width");
		
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
		filterPanel.add(Box.createHorizontalGlue());
		filterPanel.add(filterFWHMLabel);
		filterPanel.add(Box.createHorizontalStrut(2));
		filterPanel.add(filterFWHM);
		filterPanel.add(Box.createHorizontalStrut(4));
		filterPanel.add(filterSizeLabel);
		filterPanel.add(Box.createHorizontalStrut(2));
		filterPanel.add(filterSize);
		filterPanel.add(Box.createHorizontalGlue());
		
		smoothImagePanel = new JPanel();
		smoothImagePanel.setLayout(new BoxLayout(smoothImagePanel, BoxLayout.Y_AXIS));
		smoothImagePanel.add(Box.createVerticalStrut(4));
		smoothImagePanel.add(filterPanel);
		// Title "Image Smoothing" must match the string checked in the checkbox border callbacks.
		imageFilterCheckboxBorder = new CheckboxTitledBorder(smoothImagePanel, this, "Image Smoothing");
		smoothImagePanel.setBorder(imageFilterCheckboxBorder);
		
		smoothImagePanel.setVisible(false);

		// In compact mode ROI and logical panels show no threshold at all; min still holds the
		// ".5" that updateMaxMin wrote.
		if(isROI || isLogical) {
			min.setVisible(false);
			minLabel.setVisible(false);
			shrinkWrap.setVisible(false);
		}
		
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		// nameColorPanel is only built for these three kinds, so a plain surface panel skips it.
		if (isROI || isOverlay || isLogical) this.add(nameColorPanel);
		
		this.add(thresholdPanel);
		this.add(smoothImagePanel);
		this.add(resPanelOuter);
		this.add(smoothPanelOuter);
		
		this.add(Box.createVerticalStrut(4));
		
		this.add(presetsPanel);
		
		// A stored custom preset is used only if it is a SurfaceBuildParameters; otherwise
		// defaults are built from the volume, and either way the static customPreset shared by all
		// panels is replaced.
		Object obj = viewer.getMangoExecutive().readSetting(PRESET_STORE_NAME);
		
		if(obj != null && obj instanceof SurfaceBuildParameters) {
			customPreset = (SurfaceBuildParameters) obj;
		} else {
			customPreset = makeCustomPreset();
		}
		// For a new panel presetMode is still standard, so this applies the fixed Default values
		// to the fields just built.
		if(presetMode == PRESET_STANDARD) {
			updateToStandardPreset();
		} else if (presetMode == PRESET_CUSTOM) {
			updateToCustomPreset();
		}
	}
	
	/**
	 * Standard mode uses one fifth of the mean of the main volume's X, Y and Z sizes; for sizes
	 * 256, 256 and 160 that is 672 / 3 * 0.2 = 44.8. Custom mode uses the stored featureError and
	 * falls back to the same formula when it is 0. The main volume is used even for overlay
	 * panels.
	 */
	private double calculateDefaultFeatureError() {
		double errorVal = 0;
		if(presetMode == PRESET_STANDARD) {
			Volume volume = viewer.getVolume();
			errorVal = (volume.getXSize()+volume.getYSize()+volume.getZSize())/3. * .2;
		} else {
			errorVal = customPreset.featureError;
			if(errorVal == 0) {
				Volume volume = viewer.getVolume();
				errorVal = (volume.getXSize()+volume.getYSize()+volume.getZSize())/3. * .2;
			}
		}
		return errorVal;
	}
	
	/**
	 * Switches the form from compact to full: titled threshold border, range and shrink-wrap row,
	 * preset label, percent checkbox and the smoothing, resolution and orientation panels. Reached
	 * from the Options button or by a caller directly.
	 */
	public void showOptions() {
		thresholdPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Surface Threshold"));	
		
		typePanel.removeAll();
		typePanel.add(Box.createHorizontalGlue());
		typePanel.add(range);
		// Adding shrinkWrap here moves it out of presetsPanel, since a Swing component has only
		// one parent.
		if(!isROI && !isLogical) typePanel.add(shrinkWrap);
		typePanel.add(Box.createHorizontalGlue());
		typePanel.revalidate();
		
		// Both inserts use index 1, so the row becomes glue, label, glue, then the radio buttons.
		presetsPanel.add(Box.createHorizontalGlue(), 1);
		presetsPanel.add(presetLabel, 1);
		
		minLabel.setText("Lower");
		min.setVisible(true);

		// ROI and logical panels show the threshold field without its label, and keep the range
		// row and upper panel hidden below.
		if(isROI || isLogical) minLabel.setVisible(false);

		if (isROI || isOverlay || isLogical) {
			nameColorPanel.setVisible(true);
		}
		
		optionsButton.setVisible(false);
		optionsPanel.setVisible(false);
		minPercent.setVisible(true);
		typePanel.setVisible(!isROI && !isLogical);
		maxPanel.setVisible(!isROI && !isLogical);
		smoothImagePanel.setVisible(true);
		resPanelOuter.setVisible(true);
		smoothPanelOuter.setVisible(true);
		shrinkTypePanel.setVisible(true);
		shrinkWrap.setVisible(true);

		if (dialog != null) {
			dialog.showAndCenter();
		}
	}
	
	/**
	 * The upper threshold field, label and percent box are only usable while range is selected;
	 * their values are read regardless.
	 */
	private void updateRangePanel() {
		max.setEnabled(range.isSelected());
		maxLabel.setEnabled(range.isSelected());
		maxPercent.setEnabled(range.isSelected());
	}
	
	/**
	 * Routes every control by its action command. "overlayButtonToggle" must be tested before the
	 * startsWith("overlay") branch, or parsing "ButtonToggle" as an index would throw.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		
		// Range and shrink wrap exclude each other: turning range on or off always clears shrink
		// wrap and disables the orientation buttons.
		if (command.equals("Range")) {
			updateRangePanel();
			shrinkWrap.setSelected(false);
			updateShrinkWrapPanel();
			
		} else if (command.equals("min percent max")) {
			// Converts the existing text when the percent box flips: with an image max of 2000,
			// "500" becomes 25 when checked, and 25 becomes 500 when unchecked. Unparsable text is
			// left as it is.
			double imageMax = viewer.getVolume().getImageMax();
			
			try {
				if (minPercent.isSelected()) {
					double minNum = Double.parseDouble(min.getText());
					min.setText(formatter.format(minNum / imageMax * 100));
				} else {
					double minNum = Double.parseDouble(min.getText());
					min.setText(formatter.format(minNum/ 100 * imageMax));
				}
			} catch (Exception ex) {

			}
		} else if (ae.getActionCommand().equals("max percent max")) {
			// Same conversion as the lower threshold, applied to the upper field.
			double imageMax = viewer.getVolume().getImageMax();
			
			try {
				if (maxPercent.isSelected()) {
					double maxNum = Double.parseDouble(max.getText());
					max.setText(formatter.format(maxNum / imageMax * 100));
				} else {
					double maxNum = Double.parseDouble(max.getText());
					max.setText(formatter.format(maxNum/ 100 * imageMax));
				}
			} catch (Exception ex) {

			}
		} else if(command.equals("overlayButtonToggle")) {
			// Clicking the button while its menu is open first cancels the menu; without this 250
			// ms guard the same click would open it again at once. makeNameAndColorPanel gives
			// every popup button this command, so the branch serves ROI and logical panels too.
			long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
			if(timeSinceCancel > 250) {
				popupMenu.show(popupButton, 2, 35);
			}
		} else if(command.startsWith("overlay")) {
			// Item commands end with the overlay index; the color is read from pixel (0,0) of that
			// overlay's icon, and updateMaxMin reloads the thresholds for the newly chosen
			// overlay.
			currentIndex = Integer.parseInt( command.substring("overlay".length()) );
			popupButton.setIcon(icons[currentIndex]);
			name.setText(viewer.getOverlayManager().getOverlay(currentIndex).getName());
			currentColor = new Color(((BufferedImage) icons[currentIndex].getImage()).getRGB(0, 0));
			updateMaxMin();
			solidSwatchPanel.repaint();
		} else if(command.startsWith("logical")) {
			currentIndex = Integer.parseInt( command.substring("logical".length()) );
			popupButton.setIcon(viewer.getLogicalManager().getLogicalPanels().get(currentIndex).getLogical().getColor());
			// Index 0 gives "Logical " and index 2 gives "Logical 3"; the number shown is the
			// index plus one.
			name.setText("Logical " + (currentIndex > 0 ? "" + (currentIndex + 1) : ""));
			currentColor = viewer.getLogicalManager().getLogicalPanels().get(currentIndex).getLogical().getColor();
			solidSwatchPanel.repaint();
		} else if(command.equals("roiButtonToggle")) {
			long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
			if(timeSinceCancel > 250) {
				popupMenu.show(popupButton, 2, 35);
			}
		} else if(command.startsWith("roiButtonChosen")) {
			// The suffix indexes the ROI tables in ROIManager and the toolbox icons, all read with
			// the same number.
			currentROI = Integer.parseInt( command.substring("roiButtonChosen".length()) );
			popupButton.setIcon(viewer.getToolBox().getIconROIs()[currentROI]);
			name.setText("ROI (" + ROIManager.roiNames[currentROI] + ")");
			currentColor = ROIManager.roiColors[currentROI];
			solidSwatchPanel.repaint();
		} else if(command.equals("Select Color...")) {
			colorChooser = new JColorChooser(currentColor);
			// This local dialog shadows the field of the same name; the chooser dialog is modal,
			// and its OK command is handled by the branch below.
			JDialog dialog = JColorChooser.createDialog(this, "Colors", true, colorChooser, this, this);
			dialog.setVisible(true);
		} else if(command.equals("OK")) {
			// Only the OK path copies the chooser's color, then repaints the swatch so it shows
			// the new choice.
			currentColor = colorChooser.getColor();
			solidSwatchPanel.repaint();
		} else if(command.equals("Options")) {
			showOptions();
		} else if(command.equals("Shrink Wrap")) {
			// Mirror of the Range branch: the orientation buttons follow shrinkWrap, and range is
			// cleared.
			updateShrinkWrapPanel();
			range.setSelected(false);
			updateRangePanel();
		} else if(command.equals("Default")) {
			updateToStandardPreset();
		} else if(command.equals("Custom")) {
			updateToCustomPreset();
		}
	}
	
	/**
	 * Builds the popup menu and the popup button's starting icon for the panel kind; relies on
	 * currentIndex or currentROI already being set by makeNameAndColorPanel.
	 */
	private void makePopupMenu() {
		if(isOverlay) {
			makeOverlayPopupMenu();
			popupButton = new JButtonSquare(icons[currentIndex], false, viewer.getMangoExecutive());
		} else if(isROI) {
			makeROIPopupMenu();
			popupButton = new JButtonSquare(viewer.getToolBox().getIconROIs()[currentROI], false, viewer.getMangoExecutive());
		} else if(isLogical) {
			makeLogicalPopupMenu();
			// For logical panels currentIndex was just set by makeLogicalPopupMenu to the first
			// non-empty logical.
			popupButton = new JButtonSquare( viewer.getLogicalManager().getLogicalPanels().get(currentIndex).getLogical().getColor(), false, viewer.getMangoExecutive());
		}
	}
	
	/**
	 * One 30x30 item per toolbox ROI icon, with commands "roiButtonChosen0", "roiButtonChosen1"
	 * and so on; also sets the starting color from the current ROI.
	 */
	private void makeROIPopupMenu() {
		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(this);

		for(int ctr = 0 ; ctr < viewer.getToolBox().getIconROIs().length; ctr++) {
			JMenuItem mi = new JMenuItemPopup(viewer.getToolBox().getIconROIs()[ctr]);
			mi.setPreferredSize(new Dimension(30, 30));
			mi.setBackground(viewer.getToolBox().getPopupMenuItemColor());
			mi.setContentAreaFilled(true);
			mi.setActionCommand("roiButtonChosen" + ctr);
			mi.addActionListener(this);
			popupMenu.add(mi);
		}
		currentColor = ROIManager.roiColors[currentROI];		
	}

	/**
	 * One item per overlay in the stack; the icons array is indexed by the same overlay positions,
	 * including currentIndex for the starting color.
	 */
	private void makeOverlayPopupMenu() {
		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(this);
		int numOverlays = viewer.getOverlayManager().getNumInStack();

		icons = viewer.getToolBox().getOverlayImageIcons();

		for(int ctr = 0 ; ctr < numOverlays; ctr++) {
			JMenuItemPopup mp = new JMenuItemPopup(icons[ctr]);
			mp.setPreferredSize(new Dimension(30, 30));
			mp.setBackground(viewer.getToolBox().getPopupMenuItemColor());
			mp.setContentAreaFilled(true);

			mp.setActionCommand("overlay" + ctr);
			mp.addActionListener(this);
			popupMenu.add(mp);
		}

		currentColor = new Color(((BufferedImage) icons[currentIndex].getImage()).getRGB(0, 0));
	}
	
	/**
	 * Empty logicals get no item, but the command keeps the original position, so "logical3" still
	 * points at the fourth entry of getLogicalPanels.
	 */
	private void makeLogicalPopupMenu() {
		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(this);
		Vector<LogicalPanel> logicals = viewer.getLogicalManager().getLogicalPanels();
		
		if(logicals != null) {
			for(int ctr = 0 ; ctr < logicals.size(); ctr++) {
				LogicalPanel lp = logicals.get(ctr);
		
				if(!lp.isEmptyLogical()) {
					// currentColor and currentIndex are taken from the first non-empty logical.
					if(currentColor == null) {
						currentIndex = ctr;
						currentColor = lp.getLogical().getColor();
					}
					JMenuItemPopup mp = new JMenuItemPopup(lp.getLogical().getColor());
					mp.setPreferredSize(new Dimension(30, 30));
					mp.setBackground(viewer.getToolBox().getPopupMenuItemColor());
					mp.setContentAreaFilled(true);
		
					mp.setActionCommand("logical" + ctr);
					mp.addActionListener(this);
					popupMenu.add(mp);
				}
			}
		}
	}
	
	/**
	 * Overlay panels copy that overlay's screen max and min, main-volume panels the dynamic screen
	 * range, and ROI or logical panels only set the lower field to ".5", leaving max empty.
	 */
	private void updateMaxMin() {
		if(isOverlay) {
			max.setText(formatter.format(viewer.getOverlayManager().getOverlay(currentIndex).getScreenMax()));
			min.setText(formatter.format(viewer.getOverlayManager().getOverlay(currentIndex).getScreenMin()));
		
		} else if(!isROI && !isLogical){	
			max.setText(formatter.format(viewer.getScreenVolume().getDynamicScreenMax()));
			min.setText(formatter.format(viewer.getScreenVolume().getDynamicScreenMin()));			
		} else {
			min.setText(ROI_DEFAULT_THRESHOLD);
		}
	}
	
	/**
	 * Fills the default name and builds the name field, popup button and color swatch. For an
	 * overlay a negative current index becomes 0, the name is cut at its first dot ("brain.nii.gz"
	 * becomes "brain"), and a series adds e.g. " (3 of 10)" from the zero-based timepoint plus
	 * one.
	 */
	private void makeNameAndColorPanel() {
		String nameStr = "";
		
		if(isOverlay) {
			currentIndex = Math.max(viewer.getCurrentOverlayIndex(), 0);
			ScreenVolume overlay = viewer.getOverlayManager().getOverlay(currentIndex);
			nameStr = overlay.getName();
			int dotIndex = nameStr.indexOf(".");
			
			if(dotIndex != -1) {
				nameStr = nameStr.substring(0, dotIndex);
			}
					
			if(overlay.getVolume().getNumTimepoints() > 1) {
				nameStr += " (" + (overlay.getVolume().getCurrentTimepoint() + 1) +
							" of " + overlay.getVolume().getNumTimepoints() + ")";
			}
			
		} else if(isROI) {
			// The ROI panel starts on the viewer's current ROI, and its name repeats that ROI's
			// entry in roiNames.
			currentROI = viewer.getCurrentROI();
			nameStr = "ROI (" + ROIManager.roiNames[currentROI] + ")";
		} else if(isLogical) {
			nameStr = "Logical";
		}
		
		name = new ListeningTextField(nameStr, 15);
		name.setMaximumSize(name.getPreferredSize());
		name.setMinimumSize(name.getPreferredSize());
	
		// Must run after the index fields above are set and before popupButton is configured
		// below, since it creates popupButton.
		makePopupMenu();

		// Every popup button kind gets this same command, so the overlay toggle branch opens the
		// menu for all of them.
		popupButton.setActionCommand("overlayButtonToggle");
		popupButton.setBackground(Constants.BACKGROUND_COLOR);
		
		popupButton.setFocusable(false);
		popupButton.addActionListener(this);
		popupButton.setEnabled(true);
		popupButton.setPreferredSize(Constants.BUTTON_SIZE);
		popupButton.setMaximumSize(Constants.BUTTON_SIZE);
		popupButton.setMinimumSize(Constants.BUTTON_SIZE);
		
		JPanel selectPanel = new JPanel(new BorderLayout());
		selectPanel.setBackground(Color.WHITE);
		selectPanel.add(popupButton, BorderLayout.CENTER);
		
		selectPanel.setPreferredSize(popupButton.getPreferredSize());
		selectPanel.setMaximumSize(selectPanel.getPreferredSize());
		selectPanel.setMinimumSize(selectPanel.getPreferredSize());
		
		JPanel namePanel = new JPanel();
		namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
		namePanel.add(Box.createHorizontalGlue());
		namePanel.add(name);
		namePanel.add(Box.createHorizontalStrut( 8 ));
		namePanel.add(selectPanel);
		namePanel.add(Box.createHorizontalGlue());

		JButton colorButton = new JButton("Select Color...");
		colorButton.setFocusable(false);
		colorButton.addActionListener(this);
		
		// Paints currentColor as an opaque fill, since rebuilding it from red, green and blue
		// drops any alpha, with a dark gray outline.
		solidSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;
			@Override
			public void paintComponent(Graphics g)  {
				super.paintComponent(g);
				g.setColor(new Color(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue()));
				// drawRect at width 21 covers pixels 0 to 21, matching the 22x22 size set below.
				g.fillRect(0, 0, 21, 21);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(0, 0, 21, 21);
			}
		};
		solidSwatchPanel.setPreferredSize(new Dimension(22, 22));
		solidSwatchPanel.setMaximumSize(solidSwatchPanel.getPreferredSize());
		solidSwatchPanel.setMinimumSize(solidSwatchPanel.getPreferredSize());

		JPanel solidPanel = new JPanel();
		solidPanel.setLayout(new BoxLayout(solidPanel, BoxLayout.X_AXIS));
		solidPanel.add(Box.createHorizontalGlue());
		solidPanel.add(colorButton);
		solidPanel.add(Box.createHorizontalStrut( 4 ));
		solidPanel.add(solidSwatchPanel);
		solidPanel.add(Box.createHorizontalGlue());
		
		JPanel colorPanel = new JPanel();
		colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
		colorPanel.add(Box.createHorizontalGlue());
		colorPanel.add(solidPanel);
		colorPanel.add(Box.createHorizontalGlue());
		
		nameColorPanel = new JPanel();
		nameColorPanel.setLayout(new BoxLayout(nameColorPanel, BoxLayout.Y_AXIS));
		nameColorPanel.add(namePanel);
		nameColorPanel.add(colorPanel);
		nameColorPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Name & Color"));
	}

	/**
	 * Records the cancel time so the toggle branch in actionPerformed can ignore a click that
	 * arrives within 250 ms.
	 */
	public void popupMenuCanceled(PopupMenuEvent pme) {
		if (pme.getSource() == popupMenu) {
			popupTimeCanceled = (new Date()).getTime();
		}
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
		/* do nothing */
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
		/* do nothing */
	}	
	
	// CheckboxBorderListener
	@Override
	public void checkboxBorderDeselected(String title) {
		// Both border callbacks only resync the enabled state of the fields inside the bordered
		// panel; the title strings must match those given when the borders were built.
		if(title.equals("Image Smoothing")) {
			updateImageSmoothingPanel();
		} else if (title.equals("Surface Filtering")) {
			updateSurfaceSmoothingPanel();
		}
	}

	/**
	 * Same resync as on deselect, so each field follows whatever state the border now reports.
	 */
	@Override
	public void checkboxBorderSelected(String title) {
		if(title.equals("Image Smoothing")) {
			updateImageSmoothingPanel();
		} else if (title.equals("Surface Filtering")) {
			updateSurfaceSmoothingPanel();
		}
	}
	
	/**
	 * Returns -1 when shrink wrap is off, otherwise 0 axial, 1 coronal, 2 sagittal or 4 for 3D;
	 * updateToCustomPreset maps the code back, treating any other value as 3D.
	 */
	private int getShrinkWrapCode() {
		if(shrinkWrap.isSelected()) {
			if(axialBox.isSelected()) {
				return 0;
			} else if(coronalBox.isSelected()) {
				return 1;
			} else if(sagittalBox.isSelected()) {
				return 2;
			} else {
				return 4;
			}
		}
		return -1;
	}
	
	/**
	 * Parses as a double and rounds, so "3.6" gives 4, and empty or unparsable text gives 0.
	 */
	private int getFilterSize() {
		String text = filterSize.getText();
		double val = 0;
		try {
			val = Double.parseDouble(text);
		} catch (Exception ex) {}
		return (int) Math.round(val);
	}

	/**
	 * Same lenient parse as getFilterSize: "2.5" rounds to 3, bad text gives 0.
	 */
	public int getSmoothingIterations() {
		String text = smoothIterations.getText();
		double val = 0;
		try {
			val = Double.parseDouble(text);
		} catch (Exception ex) {}
		return (int) Math.round(val);
	}
	
	/**
	 * Unparsable text gives 0. With the percent box on, the value is taken as a percentage of the
	 * main volume's image max: max 2000 and "25" give 500.
	 */
	public float getThresholdMin() {
		String text = min.getText();
		float val = 0;
		try {
			val = Float.parseFloat(text);
		} catch (Exception ex) {}
		if(minPercent.isSelected()) {
			val = (float) (viewer.getVolume().getImageMax() * (val / 100.));
		}
		return val;
	}

	/**
	 * Same rule as getThresholdMin for the upper field; read whether or not range is selected.
	 */
	public float getThresholdMax() {
		String text = max.getText();
		float val = 0;
		try {
			val = Float.parseFloat(text);
		} catch (Exception ex) {}

		if(maxPercent.isSelected()) {
			val = (float) (viewer.getVolume().getImageMax() * (val / 100.));
		}
		return val;
	}

	/**
	 * These float getters all return 0 for empty or unparsable text.
	 */
	public float getFilterWidth() {
		String text = filterFWHM.getText();
		float val = 0;
		try {
			val = Float.parseFloat(text);
		} catch (Exception ex) {}
		return val;
	}

	public float getResX() {
		String text = resX.getText();
		float val = 0;
		try {
			val = Float.parseFloat(text);
		} catch (Exception ex) {}
		return val;
	}
	
	public float getResY() {
		String text = resY.getText();
		float val = 0;
		try {
			val = Float.parseFloat(text);
		} catch (Exception ex) {}
		return val;
	}
	
	public float getResZ() {
		String text = resZ.getText();
		float val = 0;
		try {
			val = Float.parseFloat(text);
		} catch (Exception ex) {}
		return val;
	}

	public float getFeatureError() {
		String text = smoothError.getText();
		float val = 0;
		try {
			val = Float.parseFloat(text);
		} catch (Exception ex) {}
		return val;
	}
	
	public float getFeatureAngle() {
		String text = featureAngle.getText();
		float val = 0;
		try {
			val = Float.parseFloat(text);
		} catch (Exception ex) {}
		return val;
	}
	
	/**
	 * Holds the logical index too when the panel was built for a logical.
	 */
	public int getOverlayIndex() {
		return currentIndex;
	} 
	
	public Color getSolidColor() {
		return currentColor;
	}
	
	public int getROINum() {
		return currentROI;
	}

	/**
	 * name only exists for overlay, ROI and logical panels.
	 */
	public String getShapeName() {
		return name.getText();
	}
	
	/**
	 * Lets showOptions show and center the containing dialog after the form grows.
	 */
	public void setDialog(JOptionPaneFocusable dialog) {
		this.dialog = dialog;
	}

	
	/**
	 * Fixed defaults: range and shrink wrap off, both filters on, kernel 3, width 2.0, feature
	 * angle 44.0, one iteration and the computed feature error. Thresholds and resolution fields
	 * are left as they are.
	 */
	private void updateToStandardPreset() {
		presetMode = PRESET_STANDARD;
		
		range.setSelected(false);
		shrinkWrap.setSelected(false);
		updateShrinkWrapPanel();
		updateRangePanel();
		
		//image smoothing panel
		imageFilterCheckboxBorder.setSelected(true);
		filterSize.setText("3");
		filterFWHM.setText("" + DEFAULT_FWHM + ".0");
	
		updateImageSmoothingPanel();
		
		//surface smoothing panel
		surfaceFilterCheckboxBorder.setSelected(true);
		smoothError.setText(formatter2.format(calculateDefaultFeatureError()));
		featureAngle.setText("44.0");
		smoothIterations.setText("1");
		updateSurfaceSmoothingPanel();
	}
	
	private void updateToCustomPreset() {
		presetMode = PRESET_CUSTOM;
		
		range.setSelected(customPreset.doRange);
		// A stored code of -1 means shrink wrap off; any other code selects it, and the chain
		// below picks the orientation.
		shrinkWrap.setSelected(customPreset.shrinkWrapCode != -1);
		
		if(shrinkWrap.isSelected()) {
			if(customPreset.shrinkWrapCode == 0) {
				axialBox.setSelected(true);
			} else if(customPreset.shrinkWrapCode == 1) {
				coronalBox.setSelected(true);
			} else if(customPreset.shrinkWrapCode == 2) {
				sagittalBox.setSelected(true);
			} else {
				threeDimBox.setSelected(true);
			}
		}
		
		// Refreshes the enabled state after the selections change, since setSelected does not fire
		// the action events that would otherwise do it.
		updateShrinkWrapPanel();
		updateRangePanel();
		
		//image smoothing panel
		imageFilterCheckboxBorder.setSelected(customPreset.doImageSmoothing);
		filterSize.setText("" + customPreset.smoothingKernel);
		filterFWHM.setText("" + customPreset.smoothingWidth);
		updateImageSmoothingPanel();
		
		//surface smoothing panel
		surfaceFilterCheckboxBorder.setSelected(customPreset.doSurfaceSmoothing);
		// Uses the stored feature error unless it is 0, in which case calculateDefaultFeatureError
		// substitutes the volume-based default.
		smoothError.setText(formatter2.format(calculateDefaultFeatureError()));
		featureAngle.setText("" + customPreset.featureAngle);
		smoothIterations.setText("" + customPreset.surfaceSmoothingIterations);
		updateSurfaceSmoothingPanel();
	}
	
	/**
	 * Enables the kernel and width fields and labels only while the Image Smoothing border is
	 * checked.
	 */
	private void updateImageSmoothingPanel() {
		boolean useImageFiltering = imageFilterCheckboxBorder.isSelected();
		filterSize.setEnabled(useImageFiltering);
		filterSizeLabel.setEnabled(useImageFiltering);
		filterFWHM.setEnabled(useImageFiltering);
		filterFWHMLabel.setEnabled(useImageFiltering);
	}

	/**
	 * Enables the three surface filter fields and labels only while the Surface Filtering border
	 * is checked.
	 */
	private void updateSurfaceSmoothingPanel() {
		boolean useSurfaceSmoothing = surfaceFilterCheckboxBorder.isSelected();
		smoothIterationsLabel.setEnabled(useSurfaceSmoothing);
		smoothErrorLabel.setEnabled(useSurfaceSmoothing);	
		featureAngleLabel.setEnabled(useSurfaceSmoothing);
		smoothIterations.setEnabled(useSurfaceSmoothing);
		smoothError.setEnabled(useSurfaceSmoothing);
		featureAngle.setEnabled(useSurfaceSmoothing);
	}
	
	/**
	 * The orientation radio buttons are only usable while shrink wrap is selected; their selection
	 * is kept when disabled.
	 */
	private void updateShrinkWrapPanel() {
		boolean useShrinkWrap = shrinkWrap.isSelected();
		axialBox.setEnabled(useShrinkWrap);
		coronalBox.setEnabled(useShrinkWrap);
		sagittalBox.setEnabled(useShrinkWrap);
		threeDimBox.setEnabled(useShrinkWrap);
	}
	
	//get the defaults for a custom preset
	private SurfaceBuildParameters makeCustomPreset() {
		// The defaults come from the SurfaceBuildParameters constructor for the main volume, or
		// for the overlay at currentIndex, which is already set by then.
		Volume volume = viewer.getVolume();
		if(isOverlay) {
			volume = viewer.getOverlayManager().getOverlay(currentIndex).getVolume();
		}
		return new SurfaceBuildParameters(volume);
	}
	
	/**
	 * Starts from constructor defaults for the same volume choice and overwrites each field from
	 * the form; thresholds arrive already converted from percent. In Custom mode the result is
	 * stored as the new custom preset, while the static customPreset stays unchanged until the
	 * next createMe reads the setting back.
	 */
	public SurfaceBuildParameters getBuildParameters() {
		Volume volume = viewer.getVolume();
		if(isOverlay) {
			volume = viewer.getOverlayManager().getOverlay(currentIndex).getVolume();
		}
		
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		params.doRange = range.isSelected();
		params.doImageSmoothing = imageFilterCheckboxBorder.isSelected();
		params.doSurfaceSmoothing = surfaceFilterCheckboxBorder.isSelected();
		params.shrinkWrapCode = getShrinkWrapCode();
		params.smoothingKernel = getFilterSize();
		params.surfaceSmoothingIterations = getSmoothingIterations();
		params.thresholdMin = getThresholdMin();
		params.thresholdMax = getThresholdMax();
		params.smoothingWidth = getFilterWidth();
		params.resX = getResX();
		params.resY = getResY();
		params.resZ = getResZ();
		params.featureError = getFeatureError();
		params.featureAngle = getFeatureAngle();
		
		if(presetMode == PRESET_CUSTOM) {
			viewer.getMangoExecutive().storeSetting(PRESET_STORE_NAME, params);
		}
		
		return params;
	}
	
	/**
	 * Asks for confirmation when the lower threshold is 0, which includes empty or unparsable
	 * text; returns true on OK and false on Cancel or when the dialog is closed.
	 */
	public boolean passZeroThresholdCheck() {
		if(getThresholdMin() == 0) {
			int result = JOptionPane.showConfirmDialog(this,
					"Threshold is 0.  Continue? ", "Threshold Warning",
					JOptionPane.OK_CANCEL_OPTION);
			return result == JOptionPane.OK_OPTION;
		}
		return true;
	}
}
