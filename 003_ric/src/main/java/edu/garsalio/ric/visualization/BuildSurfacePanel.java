/*
 * Builds the Swing form that gathers the settings for turning the main volume, an overlay, an ROI
 * or a logical into a surface, and packs them into a SurfaceBuildParameters object. After
 * construction, exactly one of the four create methods must be called. It sets the mode flag,
 * builds the name-and-colour row for the three non-surface modes, and then createMe lays out the
 * threshold, smoothing, resolution and preset controls and applies a preset. All user input
 * arrives through actionPerformed, keyed by action command strings, and through the
 * checkbox-border callbacks; these update the shared state in currentIndex, currentROI,
 * currentColor and presetMode. getBuildParameters reads every field through tolerant parsers that
 * fall back to zero, and it saves the result as the custom preset when Custom is the active
 * preset.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.JButtonSquare;
import edu.garsalio.ric.mango.JMenuItemPopup;
import edu.garsalio.ric.mango.LogicalPanel;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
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
 * One instance acts as its own listener for button and menu actions, for popup cancellation (used
 * to time the menu toggle) and for the two checkbox-titled borders, so every callback works on the
 * same fields.
 */
public class BuildSurfacePanel extends JPanel implements ActionListener,
                                                         PopupMenuListener,
                                                         CheckboxBorderListener {
  private static final long serialVersionUID = 1L;

  private MangoSurfaceViewer viewer;

  private JCheckBox range;
  private JCheckBox minPercent;
  private JCheckBox maxPercent;
  private JCheckBox shrinkWrap;

  private CheckboxTitledBorder imageFilterCheckboxBorder;
  private CheckboxTitledBorder surfaceFilterCheckboxBorder;

  private JRadioButton axialBox;
  private JRadioButton coronalBox;
  private JRadioButton sagittalBox;
  private JRadioButton threeDimBox;
  private JRadioButton standardBox;
  private JRadioButton brainBox;
  private JRadioButton customBox;

  private JLabel maxLabel;
  private JLabel minLabel;

  private JLabel filterSizeLabel;
  private JLabel filterFWHMLabel;

  private JLabel smoothIterationsLabel;
  private JLabel smoothErrorLabel;
  private JLabel featureAngleLabel;
  private JLabel creaseAngleLabel;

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

  private JButton optionsButton;

  private JOptionPaneFocusable dialog;

  private JButtonSquare popupButton;
  private JPopupMenu popupMenu;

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
  private JTextField creaseAngle;

  private Color currentColor;
  private JColorChooser colorChooser;

  private ImageIcon icons[];

  /**
   * At most one of these flags is set, by whichever create method runs; all three false means a
   * plain surface built from the main volume.
   */
  private boolean isROI = false;
  private boolean isOverlay = false;
  private boolean isLogical = false;

  /**
   * Index of the chosen overlay in overlay mode, or the position in getLogicalPanels in logical
   * mode; it is read back through getOverlayIndex in both cases.
   */
  private int currentIndex = 0;
  /**
   * Index into ROIManager.roiNames, ROIManager.roiColors and the toolbox ROI icon array, so all
   * three must have matching lengths.
   */
  private int currentROI = 0;
  /**
   * Instance field with the int default 0, which equals PRESET_DEFAULT, so every new panel opens
   * on the Default preset even when a custom preset is stored.
   */
  private int presetMode;
  /**
   * Wall-clock milliseconds of the last popup cancellation, compared in actionPerformed to decide
   * whether a click should reopen the menu.
   */
  private long popupTimeCanceled;

  /**
   * Static, so it is shared by every panel and replaced each time any panel runs createMe.
   */
  private static SurfaceBuildParameters customPreset;

  public static final String PRESET_STORE_NAME = "CustomSurfaceBuild";

  public static final int PRESET_DEFAULT = 0;
  public static final int PRESET_BRAIN = 1;
  public static final int PRESET_CUSTOM = 2;

  public static final int DEFAULT_FWHM = 2;

  public static final String ROI_DEFAULT_THRESHOLD = ".5";

  public static final String OPTIONS_LABEL1 = "Show Options";

  /**
   * formatter formats threshold values and percent conversions; formatter2 formats resolution
   * sizes and the feature error.
   */
  public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(
      1, false);

  public static final DisplayNumberFormatter formatter2 = new DisplayNumberFormatter(
      0, false);

  /**
   * Only stores the viewer; no component exists until a create method runs, so nothing else may be
   * called before that.
   */
  public BuildSurfacePanel(MangoSurfaceViewer aViewer) {
    viewer = aViewer;
  }

  public void createSurfacePanel() {
    createMe();
  }

  /**
   * The flag must be set before makeNameAndColorPanel, which branches on it. The name panel must
   * exist before createMe, which adds it to the layout.
   */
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

  public void createLogicalPanel() {
    isLogical = true;
    makeNameAndColorPanel();
    createMe();
  }

  /**
   * Builds every sub-panel in a compact state where only the threshold row and the Show Options
   * button are visible. It then loads or creates the custom preset and applies the preset chosen
   * by presetMode. The preset step goes last because it writes into fields and borders created
   * earlier in this method.
   */
  private void createMe() {
    // creates the preset buttons
    standardBox = new JRadioButton("Default");
    standardBox.addActionListener(this);
    standardBox.setFocusable(false);
    brainBox = new JRadioButton("Brain");
    brainBox.addActionListener(this);
    brainBox.setFocusable(false);
    customBox = new JRadioButton("Custom");
    customBox.addActionListener(this);
    customBox.setFocusable(false);
    ButtonGroup presetsGroup = new ButtonGroup();
    presetsGroup.add(standardBox);
    presetsGroup.add(brainBox);
    presetsGroup.add(customBox);
    // Reflects presetMode; on a fresh panel it is 0, so Default starts selected.
    brainBox.setSelected(presetMode == PRESET_BRAIN);
    standardBox.setSelected(presetMode == PRESET_DEFAULT);
    customBox.setSelected(presetMode == PRESET_CUSTOM);

    JPanel presetsPanel = new JPanel();
    presetsPanel.setLayout(new BoxLayout(presetsPanel, BoxLayout.X_AXIS));
    presetsPanel.add(Box.createHorizontalGlue());
    presetsPanel.add(new JLabel("Presets:"));
    presetsPanel.add(Box.createHorizontalGlue());
    presetsPanel.add(standardBox);
    presetsPanel.add(Box.createHorizontalGlue());
    presetsPanel.add(brainBox);
    presetsPanel.add(Box.createHorizontalGlue());
    presetsPanel.add(customBox);
    presetsPanel.add(Box.createHorizontalGlue());
    
    // creates thresholding related panel components
    shrinkWrap = new JCheckBox("Shrink Wrap ");
    // The explicit command keeps the trailing space of the label out of the string that
    // actionPerformed compares.
    shrinkWrap.setActionCommand("Shrink Wrap");
    shrinkWrap.addActionListener(this);
    shrinkWrap.setFocusable(false);

    range = new JCheckBox("Range ");
    range.setSelected(false);
    range.setActionCommand("Range");
    range.addActionListener(this);
    range.setFocusable(false);

    max = new ListeningTextField("", 6);
    max.setMaximumSize(max.getPreferredSize());
    max.setMinimumSize(max.getPreferredSize());

    min = new ListeningTextField("", 6);
    min.setMaximumSize(min.getPreferredSize());
    min.setMinimumSize(min.getPreferredSize());
    
    // Fills min and max before the labels exist. In overlay mode this relies on currentIndex
    // having been set already by makeNameAndColorPanel.
    updateMaxMin();

    maxLabel = new JLabel("Upper");
    maxLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
    // The upper-bound controls stay disabled until Range is ticked; updateRangePanel ties their
    // enabled state to the Range box.
    maxLabel.setEnabled(false);

    minLabel = new JLabel("Threshold");
    minLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));

    // creates the threshold type panel
    typePanel = new JPanel();
    typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
    typePanel.add(Box.createHorizontalGlue());
    typePanel.add(range);
    // Surface and overlay modes put Shrink Wrap in the type row. ROI and logical modes put it in
    // the min row, because showOptions keeps the type row hidden for them. A Swing component has
    // only one parent, so it is added in just one place.
    if (!isROI && !isLogical) {
      typePanel.add(shrinkWrap);
    }
    typePanel.add(Box.createHorizontalGlue());

    minPercent = new JCheckBox("% Max");
    minPercent.setFocusable(false);
    minPercent.setActionCommand("min percent max");
    minPercent.addActionListener(this);
    // The percent box is revealed only by showOptions.
    minPercent.setVisible(false);

    optionsButton = new JButton(OPTIONS_LABEL1);
    optionsButton.setActionCommand("Options");
    optionsButton.addActionListener(this);

    // adds components to the options panel for the min textfield
    optionsPanel = new JPanel();
    optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
    optionsPanel.add(Box.createHorizontalGlue());
    optionsPanel.add(optionsButton);
    optionsPanel.add(Box.createHorizontalGlue());

    minPanel = new JPanel();
    minPanel.setLayout(new BoxLayout(minPanel, BoxLayout.X_AXIS));
    minPanel.add(Box.createHorizontalGlue());
    minPanel.add(minLabel);
    minPanel.add(min);
    minPanel.add(optionsPanel);
    minPanel.add(minPercent);

    if (isROI || isLogical) {
      minPanel.add(shrinkWrap);
    }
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
    // 3D is the starting orientation. These radios are enabled only while Shrink Wrap is ticked
    // (see updateShrinkWrapPanel).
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

    // creates the actual threshold(min) panel and max panel
    thresholdPanel = new JPanel();
    thresholdPanel.setLayout(new BoxLayout(thresholdPanel, BoxLayout.Y_AXIS));
    thresholdPanel.add(Box.createVerticalGlue());
    thresholdPanel.add(typePanel);
    thresholdPanel.add(shrinkTypePanel);
    thresholdPanel.add(minPanel);
    thresholdPanel.add(maxPanel);
    thresholdPanel.add(Box.createVerticalGlue());

    // Hidden in the compact view; showOptions shows them again only for surface and overlay modes.
    typePanel.setVisible(false);
    maxPanel.setVisible(false);

    // creates the resolution panel
    VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
    // The default resolution is the main volume's voxel size. In overlay mode, the overlay's sizes
    // are used instead when its VoxelDimensions reports a larger getVolume value.
    if (isOverlay) {
      VoxelDimensions vdOvly = viewer.getOverlayManager().getOverlay(
          currentIndex).getVolume().getVoxelDimensions();
      if (vdOvly.getVolume() > vd.getVolume()) {
        vd = vdOvly;
      }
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
    resPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
        .createEtchedBorder(), "Resolution"));

    resPanelOuter = new JPanel();
    resPanelOuter.setLayout(new BoxLayout(resPanelOuter, BoxLayout.Y_AXIS));
    resPanelOuter.add(Box.createVerticalStrut(4));
    resPanelOuter.add(resPanel);

    resPanelOuter.setVisible(false);

    // creates the surface smoothing panel
    smoothIterations = new ListeningTextField("", 4);
    smoothIterations.setMinimumSize(smoothIterations.getPreferredSize());
    smoothIterations.setMaximumSize(smoothIterations.getPreferredSize());

    smoothIterationsLabel = new JLabel("Number of Iterations");
    smoothIterationsLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));

    JPanel smoothIterationsPanel = new JPanel();
    smoothIterationsPanel.setLayout(new BoxLayout(smoothIterationsPanel,
        BoxLayout.X_AXIS));
    smoothIterationsPanel.add(Box.createHorizontalGlue());
    smoothIterationsPanel.add(smoothIterationsLabel);
    smoothIterationsPanel.add(smoothIterations);

    smoothError = new ListeningTextField("", 4);
    smoothError.setMinimumSize(smoothError.getPreferredSize());
    smoothError.setMaximumSize(smoothError.getPreferredSize());

    smoothErrorLabel = new JLabel("Point Error Threshold (mm)");
    smoothErrorLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));

    JPanel smoothErrorPanel = new JPanel();
    smoothErrorPanel
        .setLayout(new BoxLayout(smoothErrorPanel, BoxLayout.X_AXIS));
    smoothErrorPanel.add(Box.createHorizontalGlue());
    smoothErrorPanel.add(smoothErrorLabel);
    smoothErrorPanel.add(smoothError);

    featureAngle = new ListeningTextField("", 4);
    featureAngle.setMinimumSize(featureAngle.getPreferredSize());
    featureAngle.setMaximumSize(featureAngle.getPreferredSize());

    featureAngleLabel = new JLabel("Feature Angle Threshold (deg)");
    featureAngleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));

    JPanel featureAnglePanel = new JPanel();
    featureAnglePanel.setLayout(new BoxLayout(featureAnglePanel,
        BoxLayout.X_AXIS));
    featureAnglePanel.add(Box.createHorizontalGlue());
    featureAnglePanel.add(featureAngleLabel);
    featureAnglePanel.add(featureAngle);

    creaseAngle = new ListeningTextField("", 4);
    creaseAngle.setMinimumSize(creaseAngle.getPreferredSize());
    creaseAngle.setMaximumSize(creaseAngle.getPreferredSize());

    creaseAngleLabel = new JLabel("Crease Angle (deg)");
    creaseAngleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));

    JPanel creaseAnglePanel = new JPanel();
    creaseAnglePanel.setLayout(new BoxLayout(creaseAnglePanel, BoxLayout.X_AXIS));
    creaseAnglePanel.add(Box.createHorizontalGlue());
    creaseAnglePanel.add(creaseAngleLabel);
    creaseAnglePanel.add(creaseAngle);

    // adds components to the smooth panel
    JPanel smoothPanel = new JPanel();
    smoothPanel.setLayout(new BoxLayout(smoothPanel, BoxLayout.Y_AXIS));
    smoothPanel.add(Box.createVerticalStrut(4));
    smoothPanel.add(smoothErrorPanel);
    smoothPanel.add(Box.createVerticalStrut(2));
    smoothPanel.add(featureAnglePanel);
    smoothPanel.add(Box.createVerticalStrut(2));
    smoothPanel.add(creaseAnglePanel);
    smoothPanel.add(Box.createVerticalStrut(2));
    smoothPanel.add(smoothIterationsPanel);

    smoothPanelOuter = new JPanel();
    smoothPanelOuter.setLayout(new BoxLayout(smoothPanelOuter, BoxLayout.X_AXIS));
    smoothPanelOuter.add(Box.createHorizontalGlue());
    smoothPanelOuter.add(smoothPanel);
    smoothPanelOuter.add(Box.createHorizontalGlue());

    smoothPanelOuter.setVisible(false);

    // Passes this panel as the border's listener. The title string is what checkboxBorderSelected
    // and checkboxBorderDeselected compare against, so a rename must change both.
    surfaceFilterCheckboxBorder = new CheckboxTitledBorder(smoothPanelOuter,
        this, "Surface Filtering");
    smoothPanelOuter.setBorder(surfaceFilterCheckboxBorder);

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

    imageFilterCheckboxBorder = new CheckboxTitledBorder(smoothImagePanel, this, "Image Smoothing");
    smoothImagePanel.setBorder(imageFilterCheckboxBorder);
    smoothImagePanel.setVisible(false);

    // In ROI and logical modes the compact view hides the threshold entry and Shrink Wrap.
    // showOptions later shows the min field and Shrink Wrap again but keeps the min label hidden.
    if (isROI || isLogical) {
      min.setVisible(false);
      minLabel.setVisible(false);
      shrinkWrap.setVisible(false);
    }

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    // nameColorPanel is built only by makeNameAndColorPanel, which runs only in these three modes.
    if (isROI || isOverlay || isLogical)
      add(nameColorPanel);
    add(thresholdPanel);
    add(smoothImagePanel);
    add(resPanelOuter);
    add(smoothPanelOuter);
    add(Box.createVerticalStrut(4));
    add(presetsPanel);

    // A stored custom preset is reused only if it is a SurfaceBuildParameters. Anything else,
    // including no setting, is replaced with a fresh preset built from the relevant volume.
    Object obj = viewer.getMangoExecutive().readSetting(PRESET_STORE_NAME);
    if (obj != null && obj instanceof SurfaceBuildParameters) {
      customPreset = (SurfaceBuildParameters) obj;
    } else {
      // sets up current working parameters to be the custom preset as well
      customPreset = makeCustomPreset();
    }
    // Exactly one branch matches for the three defined modes. The chosen update method fills every
    // option field and sets enabled states to match.
    if (presetMode == PRESET_BRAIN) {
      updateToBrainPreset();
    } else if (presetMode == PRESET_DEFAULT) {
      updateToStandardPreset();
    } else if (presetMode == PRESET_CUSTOM) {
      updateToCustomPreset();
    }
  }

  /**
   * Computes the starting point-error value. Brain uses 10% of the smallest of the X, Y and Z
   * sizes (0.9, 1.0, 1.2 gives 0.09). Default uses 20% of their mean (1, 1, 1 gives 0.2). Custom
   * uses the stored featureError, falling back to the Default formula when it is exactly 0. The
   * callers set presetMode before calling this, since it branches on that field.
   */
  private double calculateDefaultFeatureError() {
    double errorVal = 0.0;
    if (presetMode == PRESET_BRAIN) {
      Volume volume = viewer.getVolume();
      double smallestSpacing = volume.getXSize();
      if (volume.getYSize() < smallestSpacing)
        smallestSpacing = volume.getYSize();
      if (volume.getZSize() < smallestSpacing)
        smallestSpacing = volume.getZSize();
      errorVal = smallestSpacing * .1;
    } else if (presetMode == PRESET_DEFAULT) {
      Volume volume = viewer.getVolume();
      errorVal = ((volume.getXSize() + volume.getYSize() + volume.getZSize())/3.0) * .2;
    } else {
      // The stored preset is read here, so customPreset must already be set, which createMe does
      // before applying any preset.
      errorVal = customPreset.featureError;
      if (errorVal == 0.0) {
        Volume volume = viewer.getVolume();
        errorVal = ((volume.getXSize() + volume.getYSize() + volume.getZSize())/3.0) * .2;
      }
    }
    return errorVal;
  }
  
  /**
   * Expands the compact panel into the full option set: it titles the threshold area, renames the
   * threshold label to Lower, hides the Show Options button and reveals the smoothing, resolution
   * and shrink-wrap sections.
   */
  public void showOptions() {
    thresholdPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
        .createEtchedBorder(), "Surface Threshold"));
    minLabel.setText("Lower");
    min.setVisible(true);

    if (isROI || isLogical) {
      minLabel.setVisible(false);
    }
    if (isROI || isOverlay || isLogical) {
      nameColorPanel.setVisible(true);
    }

    optionsPanel.setVisible(false);
    minPercent.setVisible(true);
    // For ROI and logical modes the Range row and upper bound stay hidden, so those modes never
    // offer a range through this panel.
    typePanel.setVisible(!isROI && !isLogical);
    maxPanel.setVisible(!isROI && !isLogical);

    smoothImagePanel.setVisible(true);
    resPanelOuter.setVisible(true);
    smoothPanelOuter.setVisible(true);
    shrinkTypePanel.setVisible(true);
    shrinkWrap.setVisible(true);
    // Only if setDialog was called; otherwise the panel grows without asking its dialog to show
    // and center again.
    if (dialog != null) {
      dialog.showAndCenter();
    }
  }

  /**
   * The upper bound, its label and its percent box follow the Range box, so all three are enabled
   * or disabled together.
   */
  private void updateRangePanel() {
    max.setEnabled(range.isSelected());
    maxLabel.setEnabled(range.isSelected());
    maxPercent.setEnabled(range.isSelected());
  }

  /**
   * Dispatches by command string. The exact match for overlayButtonToggle must stay ahead of the
   * startsWith("overlay") test, or the toggle would be parsed as an overlay index and throw
   * NumberFormatException.
   */
  public void actionPerformed(ActionEvent ae) {
    String command = ae.getActionCommand();
    // Range and Shrink Wrap exclude each other. Clicking Range always clears Shrink Wrap, whether
    // Range was turned on or off.
    if (command.equals("Range")) {
      updateRangePanel();
      shrinkWrap.setSelected(false);
      updateShrinkWrapPanel();
    } else if (command.equals("min percent max")) {
      // Rewrites the min text between an absolute value and a percent of the image maximum. With
      // an image max of 200, ticking turns 50 into 25 and unticking turns 25 back into 50. Text
      // that does not parse is left unchanged.
      double imageMax = viewer.getVolume().getImageMax();
      try {
        if (minPercent.isSelected()) {
          double minNum = Double.parseDouble(min.getText());
          min.setText(formatter.format((minNum / imageMax) * 100));
        } else {
          double minNum = Double.parseDouble(min.getText());
          min.setText(formatter.format((minNum / 100) * imageMax));
        }
      } catch (Exception ex) {
      }
    } else if (ae.getActionCommand().equals("max percent max")) {
      // The same conversion as above, applied to the upper bound and its percent box.
      double imageMax = viewer.getVolume().getImageMax();
      try {
        if (maxPercent.isSelected()) {
          double maxNum = Double.parseDouble(max.getText());
          max.setText(formatter.format((maxNum / imageMax) * 100));
        } else {
          double maxNum = Double.parseDouble(max.getText());
          max.setText(formatter.format((maxNum / 100) * imageMax));
        }
      } catch (Exception ex) {
      }
    }

    else if (command.equals("overlayButtonToggle")) {

      // Clicking the button while the menu is open first cancels the menu, which records the time
      // in popupMenuCanceled, and then fires this action. Skipping reopening within 250 ms makes
      // that click close the menu instead of showing it again.
      long timeSinceCancel = (new Date()).getTime() - popupTimeCanceled;
      if (timeSinceCancel > 250) {
        popupMenu.show(popupButton, 2, 35);
      }
    } else if (command.startsWith("overlay")) {
      // The prefix "overlay" is seven characters, so substring(7) yields the index. The colour
      // comes from the top-left pixel of that overlay's icon image, and updateMaxMin reloads
      // thresholds for the new overlay.
      currentIndex = Integer.parseInt(command.substring(7));
      popupButton.setIcon(icons[currentIndex]);
      name.setText(
        viewer.getOverlayManager().getOverlay(currentIndex).getName()
      );
      currentColor = new Color(
        ((BufferedImage) icons[currentIndex].getImage()).getRGB(0, 0)
      );
      updateMaxMin();
      solidSwatchPanel.repaint();
    } else if (command.startsWith("logical")) {
      // The prefix "logical" is also seven characters. Index 0 is named plain "Logical" and other
      // indexes are numbered from one; index 2 gives "Logical 3".
      currentIndex = Integer.parseInt(command.substring(7));
      popupButton.setIcon(viewer.getLogicalManager().getLogicalPanels().get(currentIndex).getLogical().getColor());
      name.setText("Logical " + (currentIndex > 0 ? ("" + (currentIndex + 1)) : ""));
      currentColor = viewer.getLogicalManager().getLogicalPanels().get(currentIndex).getLogical().getColor();
      solidSwatchPanel.repaint();
    } else if (command.equals("roiButtonToggle")) {
      long timeSinceCancel = (new Date()).getTime() - popupTimeCanceled;
      if (timeSinceCancel > 250) {
        popupMenu.show(popupButton, 2, 35);
      }
    } else if (command.startsWith("roiButtonChosen")) {
      // substring(15) strips the 15-character "roiButtonChosen" prefix, leaving the ROI index used
      // for the icon, the name and the colour.
      currentROI = Integer.parseInt(command.substring(15));
      popupButton.setIcon(viewer.getToolBox().getIconROIs()[currentROI]);
      name.setText( "ROI (" + ROIManager.roiNames[currentROI] + ")");
      currentColor = ROIManager.roiColors[currentROI];
      solidSwatchPanel.repaint();
    } else if (command.equals("Select Color...")) {
      // Creates a modal chooser with this panel as its OK and cancel listener. setVisible blocks
      // until the dialog closes, and the OK press arrives as the OK command below.
      colorChooser = new JColorChooser(currentColor);
      JDialog dialog = JColorChooser.createDialog(this, "Colors", true,
          colorChooser, this, this);
      dialog.setVisible(true);
    } else if (command.equals("OK")) {
      // Uses the chooser built in the branch above; the colour changes only when OK is pressed.
      currentColor = colorChooser.getColor();
      solidSwatchPanel.repaint();
    } else if (command.equals("Options")) {
      showOptions();
    } else if (command.equals("Shrink Wrap")) {
      // Mirrors the Range branch: enabling shrink wrap clears Range and disables the upper-bound
      // controls.
      updateShrinkWrapPanel();
      range.setSelected(false);
      updateRangePanel();
    } else if (command.equals("Brain")) {
      // The preset radio buttons and the Select Color button have no explicit action command, so
      // Swing uses their label text as the command.
      updateToBrainPreset();
    } else if (command.equals("Default")) {
      updateToStandardPreset();
    } else if (command.equals("Custom")) {
      updateToCustomPreset();
    }
  }

  /**
   * Builds the selection menu and the square button whose icon shows the current choice. It relies
   * on the mode flag and on currentIndex or currentROI being set already, which
   * makeNameAndColorPanel does first. In plain surface mode neither is built.
   */
  private void makePopupMenu() {
    if (isOverlay) {
      makeOverlayPopupMenu();
      popupButton = new JButtonSquare(icons[currentIndex], false, viewer.getMangoExecutive());
    } else if (isROI) {
      makeROIPopupMenu();
      popupButton = new JButtonSquare(
        viewer.getToolBox().getIconROIs()[currentROI], false, viewer.getMangoExecutive());
    } else if (isLogical) {
      makeLogicalPopupMenu();
      popupButton = new JButtonSquare(
        viewer.getLogicalManager().getLogicalPanels().get(currentIndex).getLogical().getColor(), false, viewer.getMangoExecutive());
    }
  }

  /**
   * Adds one item per ROI icon with the command roiButtonChosen plus its index, and presets
   * currentColor so the swatch has a colour before the first selection.
   */
  private void makeROIPopupMenu() {
    JMenuItem mi;
    popupMenu = new JPopupMenu();
    popupMenu.addPopupMenuListener(this);
    for (int ctr = 0; ctr < viewer.getToolBox().getIconROIs().length; ctr++) {
      mi = new JMenuItemPopup(viewer.getToolBox().getIconROIs()[ctr]);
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
   * Adds one item per overlay in the stack. The icon array is kept in icons because later
   * selections read their icon and colour from it.
   */
  private void makeOverlayPopupMenu() {
    JMenuItemPopup mp;
    popupMenu = new JPopupMenu();
    popupMenu.addPopupMenuListener(this);
    int numOverlays = viewer.getOverlayManager().getNumInStack();
    icons = viewer.getToolBox().getOverlayImageIcons();
    for (int ctr = 0; ctr < numOverlays; ctr++) {
      mp = new JMenuItemPopup(icons[ctr]);
      mp.setPreferredSize(new Dimension(30, 30));
      mp.setBackground(viewer.getToolBox().getPopupMenuItemColor());
      mp.setContentAreaFilled(true);
      mp.setActionCommand("overlay" + ctr);
      mp.addActionListener(this);
      popupMenu.add(mp);
    }
    // The overlay's colour is taken from the top-left pixel of its icon, so the icon must be a
    // BufferedImage.
    currentColor = new Color(((BufferedImage) icons[currentIndex].getImage())
        .getRGB(0, 0));
  }
  
  private void makeLogicalPopupMenu() {
    JMenuItemPopup mp;
    popupMenu = new JPopupMenu();
    popupMenu.addPopupMenuListener(this);
    Vector<LogicalPanel> logicals = viewer.getLogicalManager().getLogicalPanels();
    // With no logical list the menu stays empty and currentColor is left as it was.
    if (logicals!=null) {
      for (int ctr = 0; ctr < logicals.size(); ctr++) {
        LogicalPanel lp = logicals.get(ctr);
        // Empty logicals get no menu item, but ctr still counts them. The command index therefore
        // always matches the position in getLogicalPanels. The colour and index are preset from
        // the first non-empty logical.
        if (!lp.isEmptyLogical()) {
          if (currentColor == null) {
            currentIndex = ctr;
            currentColor = lp.getLogical().getColor();
          }
          mp = new JMenuItemPopup(lp.getLogical().getColor());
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
   * Fills the threshold fields for the current mode. An overlay gets its screen max as the upper
   * bound, and its lower bound is pushed at least one unit away from zero: a positive overlay with
   * screen min 0.2 shows 1.0, and a negative one with -0.3 shows -1.0. A plain surface uses the
   * volume's display range. ROI and logical modes set only min to the ROI default.
   */
  private void updateMaxMin() {
    if (isOverlay) {
      boolean isNeg = viewer.getOverlayManager().getOverlay(currentIndex).isNegative();
      max.setText(formatter.format(viewer.getOverlayManager().getOverlay(currentIndex).getScreenMax()));
      if (isNeg) {
        min.setText(formatter.format(Math.min(-1.0, viewer.getOverlayManager().getOverlay(currentIndex).getScreenMin())));
      } else {
        min.setText(formatter.format(Math.max(1.0, viewer.getOverlayManager().getOverlay(currentIndex).getScreenMin())));
      }
    } else if (!isROI && !isLogical) {
      max.setText(formatter.format(viewer.getVolume().getDisplayMax()));
      min.setText(formatter.format(viewer.getVolume().getDisplayMin()));
    } else {
      min.setText(ROI_DEFAULT_THRESHOLD);
    }
  }

  /**
   * Builds the name field, the selection button and the colour swatch. The chosen index, ROI and
   * colour are fixed here before createMe runs.
   */
  private void makeNameAndColorPanel() {
    JButton colorButton;
    JPanel solidPanel;
    String nameStr = "";
    if (isOverlay) {
      // A negative current-overlay index is clamped to 0, so the first overlay is used.
      currentIndex = Math.max(viewer.getCurrentOverlayIndex(), 0);
      nameStr = viewer.getOverlayManager().getOverlay(currentIndex).getName();
      // The name is cut at the first dot, so "brain.nii.gz" becomes "brain"; a name without a dot
      // is kept whole.
      int dotIndex = nameStr.indexOf(".");
      if (dotIndex != -1) {
        nameStr = nameStr.substring(0, dotIndex);
      }

    } else if (isROI) {
      currentROI = viewer.getCurrentROI();
      nameStr = "ROI (" + ROIManager.roiNames[currentROI] + ")";
    }else if (isLogical) {
      nameStr = "Logical";
    }

    name = new ListeningTextField(nameStr, 15);
    name.setMaximumSize(name.getPreferredSize());
    name.setMinimumSize(name.getPreferredSize());
    makePopupMenu();
    // Every mode uses this one toggle command, so the overlayButtonToggle branch opens the menu
    // for ROIs and logicals too.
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
    namePanel.add(Box.createHorizontalStrut(8));
    namePanel.add(selectPanel);
    namePanel.add(Box.createHorizontalGlue());

    colorButton = new JButton("Select Color...");
    colorButton.setFocusable(false);
    colorButton.addActionListener(this);
    // Paints the chosen colour from its red, green and blue values only, so alpha is dropped. The
    // fill covers 21 pixels, and drawRect outlines pixels 0 to 21 inclusive, which fits the
    // 22-pixel panel. currentColor must be non-null whenever this paints.
    solidSwatchPanel = new JPanel() {
      private static final long serialVersionUID = 1L;

      public void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(new Color(currentColor.getRed(), currentColor.getGreen(),
            currentColor.getBlue()));
        g.fillRect(0, 0, 21, 21);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 21, 21);
      }
    };
    solidSwatchPanel.setPreferredSize(new Dimension(22, 22));
    solidSwatchPanel.setMaximumSize(solidSwatchPanel.getPreferredSize());
    solidSwatchPanel.setMinimumSize(solidSwatchPanel.getPreferredSize());
    solidPanel = new JPanel();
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
    nameColorPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
        .createEtchedBorder(), "Name & Color"));
  }
  
  /**
   * Only this panel's own menu updates the timestamp used to debounce the toggle button.
   */
  public void popupMenuCanceled(PopupMenuEvent pme) {
    if (pme.getSource() == popupMenu) {
      popupTimeCanceled = (new Date()).getTime();
    }
  }

  public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
  }

  /**
   * Selecting and deselecting lead to the same refresh, since each update method reads the
   * border's current state itself.
   */
  public void checkboxBorderDeselected(String title) {
    if (title.equals("Image Smoothing")) {
      updateImageSmoothingPanel();
    } else if (title.equals("Surface Filtering")) {
      updateSurfaceSmoothingPanel();
    }
  }

  public void checkboxBorderSelected(String title) {
    if (title.equals("Image Smoothing")) {
      updateImageSmoothingPanel();
    } else if (title.equals("Surface Filtering")) {
      updateSurfaceSmoothingPanel();
    }
  }
  
  /**
   * Encodes the shrink-wrap choice as -1 when unticked, 0 for axial, 1 for coronal, 2 for
   * sagittal, and 4 for any other case, which is 3D. updateToCustomPreset decodes any value other
   * than -1, 0, 1 and 2 as 3D.
   */
  private int getShrinkWrapCode() {
    if (shrinkWrap.isSelected()) {
      if (axialBox.isSelected()) {
        return 0;
      }else if (coronalBox.isSelected()) {
        return 1;
      }else if (sagittalBox.isSelected()) {
        return 2;
      }else {
        return 4;
      }
    }
    return -1;
  }

  /**
   * Parses as a double and rounds, so "3.6" gives 4; empty or unparsable text gives 0.
   */
  private int getFilterSize() {
    String text = filterSize.getText();
    double val = 0.0f;
    try {
      val = Double.parseDouble(text);
    } catch (Exception ex) {
    }
    return (int) Math.round(val);
  }

  /**
   * Same rounding rule as getFilterSize, applied to the iteration count.
   */
  public int getSmoothingIterations() {
    String text = smoothIterations.getText();
    double val = 0.0f;
    try {
      val = Double.parseDouble(text);
    } catch (Exception ex) {
    }
    return (int) Math.round(val);
  }
  
  /**
   * Unparsable text counts as 0. With % Max ticked the value becomes a fraction of the image
   * maximum: 25 with a max of 200 gives 50.
   */
  public float getThresholdMin() {
    String text = min.getText();
    float val = 0.0f;
    try {
      val = Float.parseFloat(text);
    } catch (Exception ex) {
    }
    if (minPercent.isSelected()) {
      val = (float) (viewer.getVolume().getImageMax() * (val / 100.0));
    }
    return val;
  }
  
  /**
   * Same rules as getThresholdMin, applied to the upper bound and its percent box.
   */
  public float getThresholdMax() {
    String text = max.getText();
    float val = 0.0f;
    try {
      val = Float.parseFloat(text);
    } catch (Exception ex) {
    }
    if (maxPercent.isSelected()) {
      val = (float) (viewer.getVolume().getImageMax() * (val / 100.0));
    }
    return val;
  }
  
  /**
   * This and the following float getters return 0 for empty or unparsable text instead of
   * throwing.
   */
  public float getFilterWidth() {
    String text = filterFWHM.getText();
    float val = 0.0f;
    try {
      val = Float.parseFloat(text);
    } catch (Exception ex) {
    }
    return val;
  }
  
  public float getResX() {
    String text = resX.getText();
    float val = 0.0f;
    try {
      val = Float.parseFloat(text);
    } catch (Exception ex) {
    }
    return val;
  }
  
  public float getResY() {
    String text = resY.getText();
    float val = 0.0f;
    try {
      val = Float.parseFloat(text);
    } catch (Exception ex) {
    }
    return val;
  }
  
  public float getResZ() {
    String text = resZ.getText();
    float val = 0.0f;
    try {
      val = Float.parseFloat(text);
    } catch (Exception ex) {
    }
    return val;
  }
  
  public float getFeatureError() {
    String text = smoothError.getText();
    float val = 0.0f;
    try {
      val = Float.parseFloat(text);
    } catch (Exception ex) {
    }
    return val;
  }
  
  public float getFeatureAngle() {
    String text = featureAngle.getText();
    float val = 0.0f;
    try {
      val = Float.parseFloat(text);
    } catch (Exception ex) {
    }
    return val;
  }
  
  public float getCreaseAngle() {
    String text = creaseAngle.getText();
    float val = 0.0f;
    try {
      val = Float.parseFloat(text);
    } catch (Exception ex) {
    }
    return val;
  }
  
  /**
   * In logical mode this returns the logical's position, since both modes share currentIndex.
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
  
  public String getShapeName() {
    return name.getText();
  }
  
  /**
   * Needed for showOptions to re-show the dialog after the panel grows.
   */
  public void setDialog(JOptionPaneFocusable dialog) {
    this.dialog = dialog;
  }
  
  /**
   * Sets presetMode first because calculateDefaultFeatureError branches on it. Programmatic
   * setSelected on a check box fires no ActionEvent, so each update method is called by hand to
   * keep the enabled states in line.
   */
  private void updateToBrainPreset() {
    presetMode = PRESET_BRAIN;
    range.setSelected(false);
    shrinkWrap.setSelected(true);
    threeDimBox.setSelected(true);
    updateShrinkWrapPanel();
    updateRangePanel();
    imageFilterCheckboxBorder.setSelected(true);
    filterSize.setText("3");
    filterFWHM.setText("2.0");
    updateImageSmoothingPanel();
    surfaceFilterCheckboxBorder.setSelected(true);
    // Brain mode's error is 10% of the smallest voxel size, formatted with formatter2.
    smoothError.setText(formatter2.format(calculateDefaultFeatureError()));
    featureAngle.setText("120.0");
    creaseAngle.setText("90.0");
    smoothIterations.setText("3");
    updateSurfaceSmoothingPanel();
  }
  
  private void updateToStandardPreset() {
    presetMode = PRESET_DEFAULT;
    range.setSelected(false);
    shrinkWrap.setSelected(false);
    updateShrinkWrapPanel();
    updateRangePanel();
    imageFilterCheckboxBorder.setSelected(true);
    filterSize.setText("3");
    // Evaluates to "2.5", since DEFAULT_FWHM is 2.
    filterFWHM.setText("" + (DEFAULT_FWHM + .5));
    updateImageSmoothingPanel();
    surfaceFilterCheckboxBorder.setSelected(true);
    smoothError.setText(formatter2.format(calculateDefaultFeatureError()));
    featureAngle.setText("44.0");
    creaseAngle.setText("44.0");
    smoothIterations.setText("3");
    updateSurfaceSmoothingPanel();
  }
  
  /**
   * Restores the controls from customPreset. The shrink-wrap code picks an orientation only when
   * it is not -1, and the point error uses the stored value unless it is exactly 0.
   */
  private void updateToCustomPreset() {
    presetMode = PRESET_CUSTOM;
    range.setSelected(customPreset.doRange);
    shrinkWrap.setSelected(customPreset.shrinkWrapCode != -1);
    if (shrinkWrap.isSelected()) {
      if (customPreset.shrinkWrapCode == 0) {
        axialBox.setSelected(true);
      } else if (customPreset.shrinkWrapCode == 1) {
        coronalBox.setSelected(true);
      } else if (customPreset.shrinkWrapCode == 2) {
        sagittalBox.setSelected(true);
      } else {
        threeDimBox.setSelected(true);
      }
    }
    updateShrinkWrapPanel();
    updateRangePanel();
    imageFilterCheckboxBorder.setSelected(customPreset.doImageSmoothing);
    filterSize.setText("" + customPreset.smoothingKernel);
    filterFWHM.setText("" + customPreset.smoothingWidth);
    updateImageSmoothingPanel();
    surfaceFilterCheckboxBorder.setSelected(customPreset.doSurfaceSmoothing);
    smoothError.setText(formatter2.format(calculateDefaultFeatureError()));
    featureAngle.setText("" + customPreset.featureAngle);
    creaseAngle.setText("" + customPreset.creaseAngle);
    smoothIterations.setText("" + customPreset.surfaceSmoothingIterations);
    updateSurfaceSmoothingPanel();
  }
  
  /**
   * Enables the kernel and width fields and their labels only while the Image Smoothing border is
   * ticked.
   */
  private void updateImageSmoothingPanel() {
    boolean useImageFiltering = imageFilterCheckboxBorder.isSelected();
    filterSize.setEnabled(useImageFiltering);
    filterSizeLabel.setEnabled(useImageFiltering);
    filterFWHM.setEnabled(useImageFiltering);
    filterFWHMLabel.setEnabled(useImageFiltering);
  }
  
  /**
   * Enables all four surface-filter fields and their labels only while the Surface Filtering
   * border is ticked.
   */
  private void updateSurfaceSmoothingPanel() {
    boolean useSurfaceSmoothing = surfaceFilterCheckboxBorder.isSelected();
    smoothIterationsLabel.setEnabled(useSurfaceSmoothing);
    smoothErrorLabel.setEnabled(useSurfaceSmoothing);
    featureAngleLabel.setEnabled(useSurfaceSmoothing);
    smoothIterations.setEnabled(useSurfaceSmoothing);
    smoothError.setEnabled(useSurfaceSmoothing);
    featureAngle.setEnabled(useSurfaceSmoothing);
    creaseAngle.setEnabled(useSurfaceSmoothing);
    creaseAngleLabel.setEnabled(useSurfaceSmoothing);
  }
  
  /**
   * The orientation radios keep their selection when disabled, and getShrinkWrapCode ignores them
   * while Shrink Wrap is unticked.
   */
  private void updateShrinkWrapPanel() {
    boolean useShrinkWrap = shrinkWrap.isSelected();
    axialBox.setEnabled(useShrinkWrap);
    coronalBox.setEnabled(useShrinkWrap);
    sagittalBox.setEnabled(useShrinkWrap);
    threeDimBox.setEnabled(useShrinkWrap);
  }
   
  /**
   * Starts from the constructor's defaults for the relevant volume, the chosen overlay's volume in
   * overlay mode. calculateDefaultFeatureError treats a featureError of 0 as not set.
   */
  private SurfaceBuildParameters makeCustomPreset() {
    Volume volume = viewer.getVolume();
    if (isOverlay) {
      volume = viewer.getOverlayManager().getOverlay(currentIndex)
      .getVolume();
    }
    return new SurfaceBuildParameters(volume);
  }

  /**
   * Collects every control into a new parameter object built from the same volume choice as
   * makeCustomPreset. In Custom mode it also stores the object as the setting that the next
   * createMe loads, so the next custom preset reflects this build.
   */
  public SurfaceBuildParameters getBuildParameters() {
    Volume volume = viewer.getVolume();
    if (isOverlay) {
      volume = viewer.getOverlayManager().getOverlay(currentIndex)
          .getVolume();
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
    params.creaseAngle = getCreaseAngle();
    // Only Custom mode saves; builds run under Brain or Default leave the stored preset untouched.
    if (presetMode == PRESET_CUSTOM) {
      viewer.getMangoExecutive().storeSetting(PRESET_STORE_NAME, params);
    }
    return params;
  }
  
  /**
   * Asks for confirmation when the effective lower threshold is exactly 0, which includes empty or
   * unparsable text. Cancelling or closing the dialog returns false.
   */
  public boolean passZeroThresholdCheck() {
    if (getThresholdMin() == 0) {
      int result = JOptionPane.showConfirmDialog(this, "Threshold is 0.  Continue? ", "Threshold Warning",  JOptionPane.OK_CANCEL_OPTION);
      return result == JOptionPane.OK_OPTION;
    }
    return true;
  }
}
