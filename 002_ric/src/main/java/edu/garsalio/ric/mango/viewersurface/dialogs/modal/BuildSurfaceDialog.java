/*
 * Swing panel that collects the settings for building a surface from the main volume, an overlay,
 * an ROI colour or a logical, and turns them into a SurfaceBuildParameters. A caller picks the
 * source by calling one of the create...Panel methods. The overlay, ROI and logical variants first
 * build a name-and-colour row with a picker button, and then createMe lays out the threshold,
 * smoothing, resolution and preset controls and fills them from the standard or the saved custom
 * preset. Button, menu, checkbox-border and colour-picker events all come back to this panel,
 * which updates the shared fields currentIndex, currentROI, currentColor and the text fields.
 * getBuildParameters reads the text fields back, treating any unparsable entry as 0, and saves
 * them as the custom preset while that preset is active.
 */
package edu.garsalio.ric.mango.viewersurface.dialogs.modal;

import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoSquareButton;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPicker;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPickerPopupManager;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.menus.MangoSquareMenuItem;
import edu.garsalio.ric.mango.components.titledcheckboxborder.MangoTitledCheckboxBorder;
import edu.garsalio.ric.mango.components.titledcheckboxborder.MangoTitledCheckboxBorderListener;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalPanel;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.utilities.AppLogger;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class BuildSurfaceDialog extends JPanel implements ActionListener, PopupMenuListener, 
	MangoTitledCheckboxBorderListener, MangoColorSelectedListener, MangoColorPickerPopupManager {
	private static final long serialVersionUID = 1L;
	
	/**
	 * FORMATTER formats the threshold text; FORMATTER2 formats the resolution fields and the
	 * feature error.
	 */
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(1, false);
	public static final MangoNumberFormatter FORMATTER2 = new MangoNumberFormatter(0, false);
	
	public static final String OPTIONS_LABEL1 = "Show Options";
	
	/**
	 * Settings key under which createMe reads the custom preset and getBuildParameters stores it.
	 */
	public static final String PRESET_STORE_NAME = "CustomSurfaceBuild";
	
	/**
	 * Threshold text that updateThreshold uses for ROI and logical sources, which have no
	 * intensity range to derive one from.
	 */
	public static final String ROI_DEFAULT_THRESHOLD = ".5";
	
	public static final int LARGE_VOLUME_THRESHOLD = 16777216;//4096*4096
	/**
	 * Values for presetMode. Standard is 0, so a new panel starts on the standard preset because
	 * the int field defaults to 0.
	 */
	public static final int PRESET_CUSTOM = 2;
	public static final int PRESET_STANDARD = 0;
	
	public static final int SMALL_VOLUME_THRESHOLD = 262144;//512*512

	/** Used to store the user's custom selections*/
	private static SurfaceBuildParameters customPreset;
	
	/**
	 * Colour shown by the swatch and returned by getSolidColor. It stays null for a plain surface
	 * panel, and it is set from the overlay icon, the logical, the ROI colour or the colour
	 * chooser.
	 */
	private Color currentColor;
	/**
	 * Overlay icons from the toolbox, indexed the same way as the overlay stack, so
	 * icons[currentIndex] matches overlay currentIndex.
	 */
	private ImageIcon[] icons;

	private JButton optionsButton;

	private JCheckBox minPercent;
	private JCheckBox negativeBox;
	private JCheckBox shrinkWrap;
	private JColorChooser colorChooser;
	private JLabel featureAngleLabel;
	private JLabel filterFWHMLabel;
	private JLabel filterSizeLabel;
	private JLabel presetLabel;
	private JLabel smoothErrorLabel;
	private JLabel smoothIterationsLabel;
	private JLabel thresholdLabel;

	private JPanel nameColorPanel;
	private JPanel optionsPanel;
	private JPanel presetsPanel;
	private JPanel resPanelOuter;
	private JPanel smoothImagePanel;
	private JPanel smoothPanelOuter;
	private JPanel solidSwatchPanel;
	
	private JPanel thresholdPanel;
	private JPanel typePanel;
	private JPopupMenu popupMenu;
	private JRadioButton betterGraphics;
	private JTextField featureAngle;
	private JTextField filterFWHM;
	private JTextField filterSize;
	private JTextField name;
	private JTextField resX;
	
	private JTextField resY;
	private JTextField resZ;
	private JTextField smoothError;
	private JTextField smoothIterations;
	private JTextField thresholdText;
	
	private MangoFocusableOptionPane dialog;
	private MangoSquareButton popupButton;
	private MangoTitledCheckboxBorder imageFilterCheckboxBorder;
	private MangoTitledCheckboxBorder surfaceFilterCheckboxBorder;
	private Popup popupROI;
	
	/**
	 * Source flags set by the create...Panel methods. All three stay false for a plain surface
	 * panel, and most layout and threshold choices branch on them.
	 */
	private boolean isLogical;
	private boolean isOverlay;
	private boolean isROI;
	
	/**
	 * Index of the chosen overlay or logical. It is set when the panel is built and reset from the
	 * numeric suffix of a popup menu command.
	 */
	private int currentIndex;
	private int currentROI;
	private int presetMode;
	/**
	 * Time of the last popup-menu cancel, used by the "overlayButtonToggle" branch to debounce
	 * reopening.
	 */
	private long popupTimeCanceled;
	private final SliceViewer viewer;

	public BuildSurfaceDialog(SliceViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Commands are compared in a fixed order. "overlayButtonToggle" must be tested before the
		// startsWith("overlay") branch, or its text would reach Integer.parseInt and fail.
		String command = ae.getActionCommand();
		if (command.equals("Range")) {
			shrinkWrap.setSelected(false);
		} else if (command.equals("min percent max")) {
			// Percent mode uses the main volume's maximum, or its minimum when the Maximum box is
			// ticked, matching getThreshold. Turning % Max on with text 100 and a max of 400 gives
			// 25, and turning it off gives 100 back.
			double  imageMax = (negativeBox.isSelected() ? viewer.getVolume().getImageMin() : viewer.getVolume().getImageMax());
			
			try {
				if (minPercent.isSelected()) {
					double  minNum = Double.parseDouble(thresholdText.getText());
					thresholdText.setText(FORMATTER.format(minNum/imageMax*100));
				} else {
					double  minNum = Double.parseDouble(thresholdText.getText());
					thresholdText.setText(FORMATTER.format((minNum/100.0)*imageMax));
				}
			} catch (NumberFormatException e) {
				AppLogger.info(e);
			}
		} else if (command.equals("overlayButtonToggle")) {
			// Clicking the button while the menu is open cancels the menu first. Reopening only
			// after 250 ms keeps that same click from showing the menu again.
			long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
			
			if (timeSinceCancel > 250) {
				popupMenu.show(popupButton, 2, 35);
			}
		} else if (command.startsWith("overlay")) {
			// "overlay" is 7 characters, so "overlay3" parses to index 3. The colour is then read
			// from the top-left pixel of that overlay's icon.
			currentIndex = Integer.parseInt(command.substring(7));
			popupButton.setIcon(icons[currentIndex]);
			name.setText(viewer.getOverlayManager().getOverlay(currentIndex).getName());
			currentColor = new Color(((BufferedImage)icons[currentIndex].getImage()).getRGB(0,0));
			// Taking the overlay's negative flag and calling negativeChanged relabels the
			// threshold and replaces its text with the new overlay's screen minimum.
			negativeBox.setSelected(isOverlay&&viewer.getOverlayManager().getOverlay(currentIndex).isNegative());
			negativeChanged();
			solidSwatchPanel.repaint();
		} else if (command.startsWith("logical")) {
			// Same 7-character prefix parse as for overlays, using the logical's index in the
			// manager's vector.
			currentIndex = Integer.parseInt(command.substring(7));
			
			popupButton.setIcon(viewer.getLogicalManager().getLogicalPanels().get(currentIndex).getLogical().getColor());
			// Index 0 is named "Logical"; index 2, for example, becomes "Logical 3".
			name.setText("Logical "+(currentIndex>0?String.valueOf(currentIndex+1):""));
			currentColor = viewer.getLogicalManager().getLogicalPanels().get(currentIndex).getLogical().getColor();
			solidSwatchPanel.repaint();
		} else if (command.equals("roiButtonToggle")) {
			// The ROI picker is a Popup rather than a menu, so a second click on the button hides
			// it and clears the reference.
			if (popupROI != null) {
				popupROI.hide();
				popupROI = null;
			} else {
				showROIColorPicker();
			}
		} else if (command.equals("Select Color...")) {
			colorChooser = new JColorChooser(currentColor);
			// Modal chooser dialog with this panel as both the OK and cancel listener. Only the OK
			// button's "OK" command has a branch below, so cancelling leaves currentColor
			// unchanged.
			JDialog dialog = JColorChooser.createDialog(this, "Colors", true, colorChooser, this, this);
			dialog.setVisible(true);
		} else if (command.equals("OK")) {
			currentColor = colorChooser.getColor();
			solidSwatchPanel.repaint();
		} else if (command.equals("Options")) {
			showOptions();
		} else if (command.equals("Default")) {
			updateToStandardPreset();
		} else if (command.equals("Custom")) {
			updateToCustomPreset();
		} else if (command.equals("Negative")) {
			negativeChanged();
		} else if (command.equals("Better Graphics") || command.equals("Default Graphics")) {
			updateToStandardPreset();
		}
	}

	@Override
	public void checkboxBorderDeselected(String title) {
		if (title.equals("Image Smoothing")) {
			updateImageSmoothingPanel();
		} else if (title.equals("Surface Filtering")) {
			updateSurfaceSmoothingPanel();
		}
	}

	@Override
	public void checkboxBorderSelected(String title) {
		if (title.equals("Image Smoothing")) {
			updateImageSmoothingPanel();
		} else if (title.equals("Surface Filtering")) {
			updateSurfaceSmoothingPanel();
		}
	}

	@Override
	public void closeColorPickerPopup() {
		closePopups();
	}

	@Override
	public void colorSelected(int colorNum) {
		closePopups();
		
		currentROI = colorNum;

		if (popupButton instanceof MangoColorButton) {
			MangoColorButton roiButton = (MangoColorButton)popupButton;
			roiButton.setColor(currentROI);
		}

		name.setText(viewer.getROIManager().getLabel(currentROI, "ROI ("+ROIDefaultLabels.getDefaultLabelBitPlaneOrder(currentROI, viewer.getROIManager().getBuffer().getMaximumColors())+')'));
		currentColor = ROIColor.getColor(currentROI);
		solidSwatchPanel.repaint();
	}

	/**
	 * Each source variant sets its flag before makeNameAndColorPanel, which reads the flag to
	 * choose the name and picker. createMe must come after, because it adds nameColorPanel and
	 * relies on currentIndex.
	 */
	public void createLogicalPanel() {
		isLogical = true;
		makeNameAndColorPanel();
		createMe();
	}

	public void createOverlayPanel() {
		isOverlay = true;
		makeNameAndColorPanel();
		createMe();
	}

	public void createROIPanel() {
		isROI = true;
		makeNameAndColorPanel();
		createMe();
	}

	/**
	 * A plain surface panel has no name-and-colour row, so name, popupButton and solidSwatchPanel
	 * stay null.
	 */
	public void createSurfacePanel() {
		createMe();
	}

	public SurfaceBuildParameters getBuildParameters() {
		// Overlay sources build from the chosen overlay's volume; every other source uses the
		// viewer's main volume.
		Volume volume = viewer.getVolume();
		
		if (isOverlay) {
			volume = viewer.getOverlayManager().getOverlay(currentIndex).getVolume();
		}
		
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		params.setUseImageSmoothing(imageFilterCheckboxBorder.isSelected());
		params.setUseSurfaceSmoothing(surfaceFilterCheckboxBorder.isSelected());
		params.setSmoothingKernel(getFilterSize());
		params.setSurfaceSmoothingIterations(getSmoothingIterations());
		params.setThreshold(getThreshold());
		params.setUseNegative(negativeBox.isSelected());
		params.setSmoothingWidth(getFilterWidth());
		params.setResX(getResX());
		params.setResY(getResY());
		params.setResZ(getResZ());
		params.setFeatureError(getFeatureError());
		params.setFeatureAngle(getFeatureAngle());
		params.setUseShrinkWrap(shrinkWrap.isSelected());
		params.setUsePercentMax(minPercent.isSelected());

		// Only the custom preset is persisted, so a build made with the standard preset leaves the
		// saved custom settings unchanged.
		if (presetMode == PRESET_CUSTOM) {
			viewer.getMango().storeSetting(PRESET_STORE_NAME, params);
		}
		
		// In applet mode, choosing Better sets the static shader flag on SurfaceViewer, which also
		// affects isUsingBetterGraphics on later panels.
		if (viewer.getMango().isApplet() && betterGraphics.isSelected()) {
			SurfaceViewer.setUseShaders(true);
		}

		return params;
	}

	public float getFeatureAngle() {
		// Each of these float getters reads one text field and returns 0 when the text does not
		// parse, after logging the exception.
		String text = featureAngle.getText();
		float val = 0;
		
		try {
			val = Float.parseFloat(text);
		} catch (NumberFormatException e) {
			AppLogger.info(e);
		}
		
		return val;
	}

	public float getFeatureError() {
		String text = smoothError.getText();
		float val = 0;
		
		try {
			val = Float.parseFloat(text);
		} catch (NumberFormatException e) {
			AppLogger.info(e);
		}
		
		return val;
	}

	public float getFilterWidth() {
		String text = filterFWHM.getText();
		float val = 0;
		
		try {
			val = Float.parseFloat(text);
		} catch (NumberFormatException e) {
			AppLogger.info(e);
		}
		
		return val;
	}

	public int getOverlayIndex() {
		return currentIndex;
	}

	public float getResX() {
		String text = resX.getText();
		float val = 0;
		
		try {
			val = Float.parseFloat(text);
		} catch (NumberFormatException e) {
			AppLogger.info(e);
		}
		
		return val;
	}

	public float getResY() {
		String text = resY.getText();
		float val = 0;
		
		try {
			val = Float.parseFloat(text);
		} catch (NumberFormatException e) {
			AppLogger.info(e);
		}
		
		return val;
	}

	public float getResZ() {
		String text = resZ.getText();
		float val = 0;
		
		try {
			val = Float.parseFloat(text);
		} catch (NumberFormatException e) {
			AppLogger.info(e);
		}
		
		return val;
	}

	public int getROINum() {
		return currentROI;
	}

	public String getShapeName() {
		return name.getText();
	}

	public int getSmoothingIterations() {
		// Parsed as a double and rounded, so "2.6" gives 3 iterations; unparsable text gives 0.
		String text = smoothIterations.getText();
		double val = 0;
		
		try {
			val = Double.parseDouble(text);
		} catch (NumberFormatException e) {
			AppLogger.info(e);
		}
		
		return (int)Math.round(val);
	}

	public Color getSolidColor() {
		return currentColor;
	}

	public float getThreshold() {
		String text = thresholdText.getText();
		float val = 0;
		
		try {
			val = Float.parseFloat(text);
		} catch (NumberFormatException e) {
			AppLogger.info(e);
		}
		// With % Max selected the text is a percentage of the main volume's maximum, or of its
		// minimum in negative mode. For example, 25 with a max of 400 gives a threshold of 100.
		if (minPercent.isSelected()) {
			double imageMax = (negativeBox.isSelected() ? viewer.getVolume().getImageMin() : viewer.getVolume().getImageMax());
			val = (float) (imageMax*((double)val/100));
		}
		return val;
	}

	/**
	 * If the threshold is 0, asks the user whether to continue.
	 * @return true if the threshold is nonzero or the user confirms
	 */
	public boolean passZeroThresholdCheck() {
		// Works on the converted threshold, so a % Max value of 0 also triggers the prompt.
		if (getThreshold() == 0f) {
			int result = JOptionPane.showConfirmDialog(this, "Threshold is 0.  Continue? ", "Threshold Warning", JOptionPane.OK_CANCEL_OPTION);
			return result == JOptionPane.OK_OPTION;
		}
		return true;
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent pme) {
		// Only cancels of the overlay or logical menu are timed; the ROI picker is not a
		// JPopupMenu.
		if (pme.getSource() == popupMenu) {
			popupTimeCanceled = new Date().getTime();
		}
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {}

	/**
	 * Optional host dialog. When set, showOptions asks it to re-show and centre itself after the
	 * panel grows.
	 */
	public void setDialog(MangoFocusableOptionPane dialog) {
		this.dialog = dialog;
	}

	/**
	 * The default feature error is 20% of the mean of the main volume's three sizes. For example,
	 * sizes 200, 200 and 100 give 500/3 × 0.2 ≈ 33.3. The custom preset's stored value is used
	 * instead unless it is 0.
	 */
	private double calculateDefaultFeatureError() {
		double errorVal = 0;

		if (presetMode == PRESET_STANDARD) {
			Volume volume = viewer.getVolume();
			errorVal = (volume.getXSize()+volume.getYSize()+volume.getZSize())/3.0*.20;
		} else {
			errorVal = customPreset.getFeatureError();
			
			if (errorVal == 0) {
				Volume volume = viewer.getVolume();
				errorVal = (volume.getXSize()+volume.getYSize()+volume.getZSize())/3.0*.20;
			}
		}

		return errorVal;
	}

	/**
	 * Hides the ROI picker if it is showing. It is called before a colour is applied, or when the
	 * picker asks to close.
	 */
	private void closePopups() {
		if (popupROI != null) {
			popupROI.hide();
			popupROI = null;
		}
	}

	private void createMe() {
		// Preset radio buttons reflect the current presetMode; their commands "Default" and
		// "Custom" switch presets in actionPerformed.
		JRadioButton standardBox = new JRadioButton("Default");
		standardBox.addActionListener(this);
		JRadioButton customBox = new JRadioButton("Custom");
		customBox.addActionListener(this);
		ButtonGroup presetsGroup = new ButtonGroup();
		presetsGroup.add(standardBox);
		presetsGroup.add(customBox);
		
		standardBox.setSelected(presetMode == PRESET_STANDARD);
		customBox.setSelected(presetMode == PRESET_CUSTOM);
		
		// Graphics-mode buttons get distinct commands so they do not collide with the preset
		// button also labelled "Default".
		JRadioButton defaultGraphics = new JRadioButton("Default");
		defaultGraphics.setActionCommand("Default Graphics");
		defaultGraphics.addActionListener(this);
		betterGraphics = new JRadioButton("Better");
		betterGraphics.setActionCommand("Better Graphics");
		betterGraphics.addActionListener(this);
		ButtonGroup graphicsModeGroup = new ButtonGroup();
		graphicsModeGroup.add(defaultGraphics);
		graphicsModeGroup.add(betterGraphics);
		defaultGraphics.setSelected(true);

		shrinkWrap = new JCheckBox("Shrink Wrap");
		shrinkWrap.setActionCommand("Shrink Wrap");
		shrinkWrap.addActionListener(this);
		shrinkWrap.setFocusable(false);

		negativeBox = new JCheckBox("Maximum");
		negativeBox.setActionCommand("Negative");
		negativeBox.addActionListener(this);
		negativeBox.setFocusable(false);
		// For overlays, the Maximum box starts from the overlay's own negative flag, using the
		// currentIndex set by makeNameAndColorPanel.
		negativeBox.setSelected(isOverlay&&viewer.getOverlayManager().getOverlay(currentIndex).isNegative());

		optionsButton = new JButton(OPTIONS_LABEL1);
		optionsButton.setActionCommand("Options");
		optionsButton.addActionListener(this);

		optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));

		presetsPanel = new JPanel();
		presetsPanel.setLayout(new BoxLayout(presetsPanel, BoxLayout.X_AXIS));

		presetsPanel.add(Box.createHorizontalGlue());
		
		// In applet mode the preset row offers the graphics mode instead of saved settings. The
		// label chosen here is only shown once showOptions inserts it.
		if (viewer.getMango().isApplet()) {
			presetLabel = new JLabel("Graphics Mode:");
			presetsPanel.add(defaultGraphics);
			presetsPanel.add(Box.createHorizontalGlue());
			presetsPanel.add(betterGraphics);
		} else {
			presetLabel = new JLabel("Saved Settings:");
			
			presetsPanel.add(standardBox);
			presetsPanel.add(Box.createHorizontalGlue());
			presetsPanel.add(customBox);
		}

		presetsPanel.add(Box.createHorizontalGlue());
		
		// ROI and logical panels put the options button in the preset row and shrink wrap next to
		// the threshold. Other panels put shrink wrap in the preset row and the options button
		// beside the threshold.
		if (isROI || isLogical) {
			presetsPanel.add(optionsButton);
			presetsPanel.add(Box.createHorizontalGlue());
		} else {
			presetsPanel.add(shrinkWrap);
			presetsPanel.add(Box.createHorizontalGlue());
			
			optionsPanel.add(Box.createHorizontalGlue());
			optionsPanel.add(optionsButton);
			optionsPanel.add(Box.createHorizontalGlue());
		}

		thresholdText = new MangoTextField("", 6);
		thresholdText.setMaximumSize(thresholdText.getPreferredSize());
		thresholdText.setMinimumSize(thresholdText.getPreferredSize());
		// Needs negativeBox and thresholdText to exist, since updateThreshold reads the first and
		// writes the second.
		updateThreshold();
		thresholdLabel = new JLabel("Threshold");
		thresholdLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));

		typePanel = new JPanel();
		typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
		typePanel.add(Box.createHorizontalGlue());
		typePanel.add(Box.createHorizontalGlue());
		
		minPercent = new JCheckBox("% Max");
		minPercent.setFocusable(false);
		minPercent.setActionCommand("min percent max");
		minPercent.addActionListener(this);
		// The percent toggle stays hidden until showOptions.
		minPercent.setVisible(false);

		JPanel minPanel = new JPanel();
		minPanel.setLayout(new BoxLayout(minPanel, BoxLayout.X_AXIS));
		
		minPanel.add(Box.createHorizontalGlue());
		minPanel.add(thresholdLabel);
		minPanel.add(thresholdText);
		minPanel.add(optionsPanel);
		minPanel.add(minPercent);
		
		if (isROI || isLogical) {
			minPanel.add(shrinkWrap);
		}
		
		minPanel.add(Box.createHorizontalGlue());

		thresholdPanel = new JPanel();
		thresholdPanel.setLayout(new BoxLayout(thresholdPanel, BoxLayout.Y_AXIS));
		thresholdPanel.add(Box.createVerticalGlue());
		thresholdPanel.add(typePanel);
		thresholdPanel.add(minPanel);
		thresholdPanel.add(Box.createVerticalGlue());
		typePanel.setVisible(false);

		VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
		
		// For an overlay, the resolution defaults to whichever of the main or overlay voxel
		// dimensions encloses the larger voxel volume, i.e. the coarser grid.
		if (isOverlay) {
			VoxelDimensions vdOvly = viewer.getOverlayManager().getOverlay(currentIndex).getVolume().getVoxelDimensions(); 
			
			if (vdOvly.getVolume() > vd.getVolume()) {
				vd = vdOvly;
			}
		}

		resX = new MangoTextField(FORMATTER2.format(vd.getXSize()), 4);
		resX.setMinimumSize(resX.getPreferredSize());
		resX.setMaximumSize(resX.getPreferredSize());
		JLabel xResLabel = new JLabel("X");
		resY = new MangoTextField(FORMATTER2.format(vd.getYSize()), 4);
		resY.setMinimumSize(resY.getPreferredSize());
		resY.setMaximumSize(resY.getPreferredSize());
		JLabel yResLabel = new JLabel("Y");
		resZ = new MangoTextField(FORMATTER2.format(vd.getZSize()), 4);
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
		// The resolution, image-smoothing and surface-filtering sections start hidden and are
		// revealed together by showOptions.
		resPanelOuter.setVisible(false);

		smoothIterations = new MangoTextField("", 4);
		smoothIterations.setMinimumSize(smoothIterations.getPreferredSize());
		smoothIterations.setMaximumSize(smoothIterations.getPreferredSize());
		smoothIterationsLabel = new JLabel("Number of Iterations");
		smoothIterationsLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		JPanel smoothIterationsPanel = new JPanel();
		smoothIterationsPanel.setLayout(new BoxLayout(smoothIterationsPanel, BoxLayout.X_AXIS));
		smoothIterationsPanel.add(Box.createHorizontalGlue());
		smoothIterationsPanel.add(smoothIterationsLabel);
		smoothIterationsPanel.add(smoothIterations);

		smoothError = new MangoTextField("", 4);
		smoothError.setMinimumSize(smoothError.getPreferredSize());
		smoothError.setMaximumSize(smoothError.getPreferredSize());
		smoothErrorLabel = new JLabel("Point Error Threshold (mm)");
		smoothErrorLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		JPanel smoothErrorPanel = new JPanel();
		smoothErrorPanel.setLayout(new BoxLayout(smoothErrorPanel, BoxLayout.X_AXIS));
		smoothErrorPanel.add(Box.createHorizontalGlue());
		smoothErrorPanel.add(smoothErrorLabel);
		smoothErrorPanel.add(smoothError);

		featureAngle = new MangoTextField("", 4);
		featureAngle.setMinimumSize(featureAngle.getPreferredSize());
		featureAngle.setMaximumSize(featureAngle.getPreferredSize());
		featureAngleLabel = new JLabel("Feature Angle Threshold (deg)");
		featureAngleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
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

		// The checkbox border reports toggles back through checkboxBorderSelected and
		// checkboxBorderDeselected, which enable or disable this section's fields.
		surfaceFilterCheckboxBorder = new MangoTitledCheckboxBorder(smoothPanelOuter, this, "Surface Filtering");
		smoothPanelOuter.setBorder(surfaceFilterCheckboxBorder);

		filterSize = new MangoTextField("", 4);
		filterSize.setMinimumSize(filterSize.getPreferredSize());
		filterSize.setMaximumSize(filterSize.getPreferredSize());
		filterSizeLabel = new JLabel("Kernel");

		filterFWHM = new MangoTextField("", 4);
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
		
		imageFilterCheckboxBorder = new MangoTitledCheckboxBorder(smoothImagePanel, this, "Image Smoothing");
		smoothImagePanel.setBorder(imageFilterCheckboxBorder);
		smoothImagePanel.setVisible(false);

		// ROI and logical sources start with no visible threshold or shrink-wrap controls;
		// showOptions reveals the threshold field and shrink wrap again.
		if (isROI || isLogical) {
			thresholdText.setVisible(false);
			thresholdLabel.setVisible(false);
			shrinkWrap.setVisible(false);
		}
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		if (isROI || isOverlay || isLogical) {
			add(nameColorPanel);
		}
		
		add(thresholdPanel);
		add(smoothImagePanel);
		add(resPanelOuter);
		add(smoothPanelOuter);
		add(Box.createVerticalStrut(4));
		add(presetsPanel);

		// The static customPreset is reloaded from settings on every build. A fresh default from
		// the source volume is used when nothing valid is stored.
		Object obj = viewer.getMango().readSetting(PRESET_STORE_NAME);
		
		if (obj != null && obj instanceof SurfaceBuildParameters) {
			customPreset = (SurfaceBuildParameters)obj;
		} else {
			customPreset = makeCustomPreset();
		}

		// The preset is applied last, because it writes into the fields and checkbox borders
		// created above.
		if (presetMode == PRESET_STANDARD) {
			updateToStandardPreset();
		} else if (presetMode == PRESET_CUSTOM) {
			updateToCustomPreset();
		}
	}

	private int getFilterSize() {
		String text = filterSize.getText();
		double val = 0.0;
		
		try {
			val = Double.parseDouble(text);
		} catch (NumberFormatException e) {
			AppLogger.info(e);
		}
		
		return (int)Math.round(val);
	}

	private boolean isUsingBetterGraphics() {
		// Better graphics counts as on if it is chosen in this panel or if the shader flag on
		// SurfaceViewer is already set.
		return betterGraphics.isSelected() || SurfaceViewer.isUseShaders();
	}

	private SurfaceBuildParameters makeCustomPreset() {
		// A new custom preset starts from the SurfaceBuildParameters defaults for the source
		// volume: the chosen overlay's volume for overlays, otherwise the main volume.
		Volume volume = viewer.getVolume();
		
		if (isOverlay) {
			volume = viewer.getOverlayManager().getOverlay(currentIndex).getVolume();
		}
		
		return new SurfaceBuildParameters(volume);
	}

	private void makeLogicalPopupMenu() {
		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(this);
		
		// Empty logicals get no menu item, but each item's command keeps the vector index, so
		// "logical"+ctr still addresses the right panel. If every logical is empty, currentIndex
		// stays 0 and currentColor stays null.
		Vector<LogicalPanel> logicals = viewer.getLogicalManager().getLogicalPanels();
		
		if (logicals != null) {
			for (int ctr=0;ctr<logicals.size();ctr++) {
				LogicalPanel lp = logicals.get(ctr);
				
				if (!lp.isEmptyLogical()) {
					// The initial colour and index come from the first non-empty logical.
					if (currentColor == null) {
						currentIndex = ctr;
						currentColor = lp.getLogical().getColor();
					}

					MangoSquareMenuItem mp = new MangoSquareMenuItem(lp.getLogical().getColor());
					mp.setPreferredSize(new Dimension(30,30));
					mp.setBackground(viewer.getToolBox().getPopupMenuItemColor());
					mp.setContentAreaFilled(true);
					mp.setActionCommand("logical"+ctr);
					mp.addActionListener(this);
					popupMenu.add(mp);
				}
			}
		}
	}

	private void makeNameAndColorPanel() {
		String nameStr="";
		
		if (isOverlay) {
			// A negative current overlay index from the viewer is treated as 0.
			currentIndex = Math.max(viewer.getCurrentOverlayIndex(), 0);
			
			ScreenVolume overlay = viewer.getOverlayManager().getOverlay(currentIndex);
			nameStr = overlay.getName();
			
			// The default name is cut at the first dot, so "brain.nii.gz" becomes "brain".
			int dotIndex = nameStr.indexOf('.');
			
			if (dotIndex != -1) {
				nameStr = nameStr.substring(0, dotIndex);
			}
			
			// For a multi-timepoint overlay the name also records the frame, e.g. timepoint index
			// 2 of 10 gives "brain (3 of 10)".
			if (overlay.getVolume().getNumTimepoints() > 1) {
				nameStr = nameStr + " ("+(overlay.getVolume().getCurrentTimepoint()+1)+" of "+overlay.getVolume().getNumTimepoints()+')';
			}
		} else if (isROI) {
			currentROI = viewer.getRoiColor();

			nameStr = viewer.getROIManager().getLabel(currentROI, "ROI ("+ROIDefaultLabels.getDefaultLabelBitPlaneOrder(
						currentROI, viewer.getROIManager().getBuffer().getMaximumColors())+')');
		} else if (isLogical) {
			nameStr = "Logical";
		}

		name = new MangoTextField(nameStr, 15);
		name.setMaximumSize(name.getPreferredSize());
		name.setMinimumSize(name.getPreferredSize());

		// Builds the popup menu and picker button for the active source, and sets currentIndex and
		// currentColor for overlays and logicals before popupButton is styled below.
		makePopupMenu();
		
		popupButton.setBackground(MangoStyle.COLOR_BACKGROUND);
		popupButton.setFocusable(false);
		popupButton.addActionListener(this);
		popupButton.setEnabled(true);
		popupButton.setPreferredSize(Toolbox.BUTTON_SIZE);
		popupButton.setMaximumSize(Toolbox.BUTTON_SIZE);
		popupButton.setMinimumSize(Toolbox.BUTTON_SIZE);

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
		namePanel.add(Box.createHorizontalStrut(8));
		namePanel.add(selectPanel);
		namePanel.add(Box.createHorizontalGlue());

		JButton colorButton = new JButton("Select Color...");
		colorButton.setFocusable(false);
		colorButton.addActionListener(this);

		solidSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Paints an opaque copy of currentColor, dropping any alpha. The 21×21 fill and
				// outline fit within the fixed 22×22 panel.
				g.setColor(new Color(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue()));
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
		solidPanel.add(Box.createHorizontalStrut(4));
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
		
		// Runs colorSelected once for the initial ROI so the button, name and swatch agree. It
		// must come after name and solidSwatchPanel are created.
		if (isROI) {
			colorSelected(currentROI);
		}
	}

	private void makeOverlayPopupMenu() {
		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(this);
		
		// One menu item per overlay in the stack, each using the icon at the same index and the
		// command "overlay"+index.
		int numOverlays = viewer.getOverlayManager().getNumInStack();

		icons = viewer.getToolBox().getOverlayImageIcons();
		
		for (int ctr=0;ctr<numOverlays;ctr++) {
			MangoSquareMenuItem mp = new MangoSquareMenuItem(icons[ctr]);
			mp.setPreferredSize(new Dimension(30,30));
			mp.setBackground(viewer.getToolBox().getPopupMenuItemColor());
			mp.setContentAreaFilled(true);
			mp.setActionCommand("overlay"+ctr);
			mp.addActionListener(this);
			popupMenu.add(mp);
		}

		// The starting colour is the top-left pixel of the current overlay's icon, the same rule
		// the "overlay" command uses.
		currentColor = new Color(((BufferedImage)icons[currentIndex].getImage()).getRGB(0,0));
	}

	private void makePopupMenu() {
		// Overlay and logical sources share the "overlayButtonToggle" command, so both open
		// popupMenu. ROI sources get a colour button that toggles the ROI picker instead.
		if (isOverlay) {
			makeOverlayPopupMenu();
			popupButton = new MangoSquareButton(icons[currentIndex], false, viewer.getMango());
			popupButton.setActionCommand("overlayButtonToggle");
		} else if (isROI) {
			popupButton = new MangoColorButton(currentROI, viewer.getROIManager(), viewer);
			popupButton.setActionCommand("roiButtonToggle");
		} else if (isLogical) {
			makeLogicalPopupMenu();
			// Uses the currentIndex chosen by makeLogicalPopupMenu, so the logical menu must be
			// built first.
			popupButton = new MangoSquareButton(viewer.getLogicalManager().getLogicalPanels().get(currentIndex).getLogical().getColor(), false, viewer.getMango());
			popupButton.setActionCommand("overlayButtonToggle");
		}
	}

	/**
	 * The label names the bound being set. The threshold text is then recomputed, overwriting
	 * whatever the user typed.
	 */
	private void negativeChanged() {
		if (negativeBox.isSelected()) {
			thresholdLabel.setText("Maximum");
		} else {
			thresholdLabel.setText("Minimum");
		}

		updateThreshold();
	}

	private void showOptions() {
		// Expands the compact layout: titles the threshold section, moves shrink wrap and the
		// Maximum box into the type row for non-ROI, non-logical sources, and inserts the preset
		// label after the leading glue. The options button is hidden, so this runs once from the
		// UI.
		thresholdPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Surface Threshold"));
		typePanel.removeAll();
		typePanel.add(Box.createHorizontalGlue());
		
		if (!isROI && !isLogical) {
			typePanel.add(shrinkWrap);
			typePanel.add(negativeBox);
		}
		typePanel.add(Box.createHorizontalGlue());
		typePanel.revalidate();
		
		presetsPanel.add(Box.createHorizontalGlue(),1);
		presetsPanel.add(presetLabel,1);
		// Resets the label to "Minimum" whatever the Maximum box state.
		thresholdLabel.setText("Minimum");
		thresholdText.setVisible(true);
		
		if (isROI || isLogical) {
			thresholdLabel.setVisible(false);
		}
		
		if (isROI || isOverlay || isLogical)
			nameColorPanel.setVisible(true);
		
		optionsButton.setVisible(false);
		optionsPanel.setVisible(false);
		minPercent.setVisible(true);
		
		typePanel.setVisible(!isROI && !isLogical);
		smoothImagePanel.setVisible(true);
		resPanelOuter.setVisible(true);
		smoothPanelOuter.setVisible(true);
		shrinkWrap.setVisible(true);
		
		if (dialog != null) {
			dialog.showAndCenter();
		}
	}

	private void showROIColorPicker() {
		// The picker is shown 35 pixels below the button's top edge in screen coordinates, and its
		// selections come back through colorSelected.
		popupROI = PopupFactory.getSharedInstance().getPopup(
				popupButton,
				new MangoColorPicker(viewer.getROIManager(), this, viewer.getROIManager(), viewer.getROIManager().getBuffer().getMaximumColors(), false),
				popupButton.getLocationOnScreen().x,
				popupButton.getLocationOnScreen().y + 35);
		popupROI.show();
	}
	private void updateImageSmoothingPanel() {
		// Fields follow the checkbox border, so disabled values are still read by
		// getBuildParameters, while the border state decides whether they are used.
		boolean useImageFiltering = imageFilterCheckboxBorder.isSelected();
		
		filterSize.setEnabled(useImageFiltering);
		filterSizeLabel.setEnabled(useImageFiltering);
		filterFWHM.setEnabled(useImageFiltering);
		filterFWHMLabel.setEnabled(useImageFiltering);
	}
	private void updateSurfaceSmoothingPanel() {
		boolean useSurfaceSmoothing = surfaceFilterCheckboxBorder.isSelected();
		
		smoothIterationsLabel.setEnabled(useSurfaceSmoothing);
		smoothErrorLabel.setEnabled(useSurfaceSmoothing);
		featureAngleLabel.setEnabled(useSurfaceSmoothing);
		smoothIterations.setEnabled(useSurfaceSmoothing);
		smoothError.setEnabled(useSurfaceSmoothing);
		featureAngle.setEnabled(useSurfaceSmoothing);
	}
	private void updateThreshold() {
		// Overlays take the overlay's screen minimum as the threshold.
		if (isOverlay) {
			thresholdText.setText(FORMATTER.format(viewer.getOverlayManager().getOverlay(currentIndex).getScreenMin()));
		} else if (!isROI && !isLogical) {
			// For the main volume the default lies one third of the way into the dynamic display
			// range, measured up from the minimum or down from the maximum in negative mode. A
			// range of 0 to 300 gives 100, or 200 when negative.
			double diff = viewer.getScreenVolume().getDynamicScreenMax() - viewer.getScreenVolume().getDynamicScreenMin();
			double threshold;
			
			if (negativeBox.isSelected()) {
				threshold = viewer.getScreenVolume().getDynamicScreenMax() - (diff/3.0);
			} else {
				threshold = viewer.getScreenVolume().getDynamicScreenMin() + (diff/3.0);
			}
			// Values beyond ±10 are rounded to whole numbers; for example, a range of 0 to 35
			// gives 11.67, written as 12.
			if (Math.abs(threshold) > 10) {
				threshold = Math.round(threshold);
			}
			thresholdText.setText(FORMATTER.format(threshold));
		} else {
			thresholdText.setText(ROI_DEFAULT_THRESHOLD);
		}
	}

	private void updateToCustomPreset() {
		presetMode = PRESET_CUSTOM;
		shrinkWrap.setSelected(customPreset.isUseShrinkWrap());
		imageFilterCheckboxBorder.setSelected(customPreset.isUseImageSmoothing());
		filterSize.setText(String.valueOf(customPreset.getSmoothingKernel()));
		filterFWHM.setText(String.valueOf(customPreset.getSmoothingWidth()));
		updateImageSmoothingPanel();
		surfaceFilterCheckboxBorder.setSelected(customPreset.isUseSurfaceSmoothing());
		// The feature error goes through calculateDefaultFeatureError, so a stored 0 is replaced
		// by the size-based default.
		smoothError.setText(FORMATTER2.format(calculateDefaultFeatureError()));
		featureAngle.setText(String.valueOf(customPreset.getFeatureAngle()));
		smoothIterations.setText(String.valueOf(customPreset.getSurfaceSmoothingIterations()));
		
		updateSurfaceSmoothingPanel();
	}

	private void updateToStandardPreset() {
		presetMode = PRESET_STANDARD;

		shrinkWrap.setSelected(true);
		
		boolean smallImage;
		
		// Image smoothing is turned off for small volumes under 262144 voxels. For example, a
		// 64×64×64 volume has exactly 262144 voxels, so it is not small and gets smoothing.
		if (!isOverlay) {
			smallImage = viewer.getVolume().getNumVoxelsInVolume() < SMALL_VOLUME_THRESHOLD;
		} else {
			// Overlay sources are measured by the overlay at currentIndex.
			smallImage = viewer.getOverlayManager().getOverlay(currentIndex).getVolume().getNumVoxelsInVolume() < SMALL_VOLUME_THRESHOLD;
		}

		imageFilterCheckboxBorder.setSelected(!smallImage);
		filterSize.setText(String.valueOf(3));
		filterFWHM.setText(String.valueOf(2.0f));
		updateImageSmoothingPanel();

		// The large-volume test always uses the main volume, even for overlays. Surface filtering
		// is on when that volume is large or when better graphics is off.
		boolean largeImage = viewer.getVolume().getNumVoxelsInVolume() > LARGE_VOLUME_THRESHOLD;

		surfaceFilterCheckboxBorder.setSelected(largeImage || !isUsingBetterGraphics());
		smoothError.setText(FORMATTER2.format(calculateDefaultFeatureError()));
		featureAngle.setText(String.valueOf(44f));
		smoothIterations.setText(String.valueOf(1));
		updateSurfaceSmoothingPanel();
	}
}
