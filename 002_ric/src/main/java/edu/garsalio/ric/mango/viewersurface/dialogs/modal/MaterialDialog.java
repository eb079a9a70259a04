/*
 * Edits a working copy of a Material through a panel of controls, and pushes each change to the
 * displayed surface as it happens. The constructor copies the given material and links the copy to
 * the original with setTempMaterial. It then builds every control from the copy's values. Button,
 * checkbox, radio button and Enter-in-text-field events go to actionPerformed. That method writes
 * the toggle settings into the copy and parses the text fields back into the sliders. Slider moves
 * go to stateChanged, which writes the numeric settings into the copy and mirrors them into the
 * text fields. Both handlers end by asking the SurfaceUpdater to redraw.
 */
package edu.garsalio.ric.mango.viewersurface.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.viewersurface.screen.Lighting;
import edu.garsalio.ric.mango.viewersurface.screen.Material;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MaterialDialog extends JPanel implements ActionListener, ChangeListener {
  // Object Variables
  private Color currentColor;
  /**
   * A new chooser is created on each Select Color click and read again when the chooser's OK
   * button reports back, so this holds whichever chooser was opened last.
   */
  private JColorChooser colorChooser;

  /**
   * The pane hosting this panel; it is repacked so it resizes when a warning label appears.
   */
  private MangoFocusableOptionPane jopf;

  // surface textures are updated only once, on the first transparency change made with the slider.
  private boolean alreadyUpdatedSurfaceTextures;

  // Display Items
  private final JCheckBox useOverlayColors;
  /**
   * Enabled only while Show Overlay Colors is ticked; actionPerformed clears it whenever overlays
   * are turned off.
   */
  private final JCheckBox useThisOverlayColors;
  /**
   * The three warning labels start hidden, and stateChanged only ever shows them, so once shown
   * they stay visible for the life of the panel.
   */
  private final JLabel distanceWarning;
  private final JLabel shininessWarning;
  private final JLabel transparencyWarning;
  private final JPanel colorSwatchPanel;

  private final JRadioButton fillOption;
  private final JRadioButton lineOption;
  private final JRadioButton niceShadeButton;

  /**
   * The sliders hold the numeric settings as integers: transparency and emissivity in hundredths
   * (0 to 100), shininess from 0 to 128, and distance in whole units from 0 to the material's
   * rounded maximum.
   */
  private final JSlider distanceSlider;
  private final JSlider emissivitySlider;
  private final JSlider shininessSlider;
  private final JSlider transparencySlider;

  /**
   * Each text field mirrors one slider in the units the material uses, with shininess as a
   * fraction of 128; Enter in a field fires actionPerformed, which parses it back into the slider.
   * thresholdText has no listener and is read only through getThreshold.
   */
  private final JTextField distanceText;
  private final JTextField emissivityText;
  private final JTextField shininessText;
  private final JTextField thresholdText;
  private final JTextField transparencyText;

  private final Lighting lighting;
  /**
   * The working copy that every control writes into; callers read it back through getMaterial.
   */
  private final Material tempMaterial;
  private final SurfaceUpdater updater;

  /**
   * False until the constructor's last statement, so stateChanged skips its field updates for any
   * change event fired while controls it touches may not exist yet.
   */
  private final boolean inited;
  /**
   * Fixed at construction: true only when overlays are shown and the material itself shows overlay
   * colours. It decides whether transparency and distance changes bring up their deferred-update
   * warnings.
   */
  private final boolean showingOverlays;
  /**
   * Shared by every text field, so all values are shown in one number format.
   */
  private static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
  private static final long serialVersionUID = 1L;
  /**
   * Side length in pixels of the square colour swatch, used both for its painted rectangle and for
   * its fixed size.
   */
  public static final int SWATCH_SIZE = 25;

  // Constructor
  public MaterialDialog(final Material material, final Lighting lighting, final SurfaceUpdater updater, final boolean showingOverlays, final boolean isUsingShader, final float threshold, final boolean buildFromOverlay) {
    this.updater = updater;
    this.lighting = lighting;
    this.showingOverlays = showingOverlays && material.isShowOverlayColors();
    tempMaterial = new Material(material);

    // Apart from this link, the panel only reads the original material; all edits go to
    // tempMaterial.
    material.setTempMaterial(tempMaterial);
    currentColor = material.getColor();

    // Color Selection
    JButton colorButton = new JButton("Select Color...");
    colorButton.setFocusable(false);
    colorButton.addActionListener(this);

    colorSwatchPanel = new JPanel() {
      private static final long serialVersionUID = 1L;

      @Override
      public void paintComponent(final Graphics g) {
        super.paintComponent(g);

        // apply transparency
        g.setColor(new Color(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue(), (int) ((1.0 - tempMaterial.getTransparency()) * 255.0)));
        g.fillRect(0, 0, SWATCH_SIZE, SWATCH_SIZE);
      }
    };

    // Fixing the preferred, minimum and maximum size keeps BoxLayout from stretching or shrinking
    // the swatch away from its painted square.
    colorSwatchPanel.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
    colorSwatchPanel.setMaximumSize(colorSwatchPanel.getPreferredSize());
    colorSwatchPanel.setMinimumSize(colorSwatchPanel.getPreferredSize());
    
    JPanel colorPanel = new JPanel();
    colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
    colorPanel.add(Box.createHorizontalStrut(8));
    colorPanel.add(colorButton);
    colorPanel.add(Box.createHorizontalStrut(8));
    colorPanel.add(colorSwatchPanel);
    colorPanel.add(Box.createHorizontalStrut(8));

    JPanel colorPanel2 = new JPanel();
    colorPanel2.setLayout(new BoxLayout(colorPanel2, BoxLayout.Y_AXIS));
    colorPanel2.add(colorPanel);
    colorPanel2.add(Box.createVerticalStrut(4));

    useOverlayColors = new JCheckBox("Show Overlay Colors");
    useOverlayColors.setSelected(material.isShowOverlayColors());
    useOverlayColors.addActionListener(this);

    JPanel overlayColorPanel = new JPanel();
    overlayColorPanel.setLayout(new BoxLayout(overlayColorPanel, BoxLayout.X_AXIS));
    overlayColorPanel.add(useOverlayColors);
    
    useThisOverlayColors = new JCheckBox("Show Only This Overlay");
    useThisOverlayColors.setSelected(material.isShowOnlyThisOverlayColors());
    useThisOverlayColors.addActionListener(this);
    // Starts disabled when overlay colours are off, which is the same rule actionPerformed applies
    // later.
    useThisOverlayColors.setEnabled(useOverlayColors.isSelected());

    JPanel overlayThisColorPanel = new JPanel();
    overlayThisColorPanel.setLayout(new BoxLayout(overlayThisColorPanel, BoxLayout.X_AXIS));
    overlayThisColorPanel.add(useThisOverlayColors);

    // Shading Options
    // SmoothShading
    niceShadeButton = new JRadioButton("Smooth Shading");

    // FlatShading
    JRadioButton flatShadeButton = new JRadioButton("Flat Shading");
    flatShadeButton.addActionListener(this);
    niceShadeButton.addActionListener(this);

    ButtonGroup group = new ButtonGroup();
    group.add(niceShadeButton);
    group.add(flatShadeButton);

    if (material.isSmoothShading()) {
      niceShadeButton.setSelected(true);
    } else {
      flatShadeButton.setSelected(true);
    }

    JPanel shadePanel = new JPanel();
    shadePanel.setLayout(new BoxLayout(shadePanel, BoxLayout.X_AXIS));
    shadePanel.add(Box.createHorizontalGlue());
    shadePanel.add(niceShadeButton);
    shadePanel.add(Box.createHorizontalStrut(8));
    shadePanel.add(flatShadeButton);
    shadePanel.add(Box.createHorizontalGlue());
    // The shading choice is hidden when a shader is in use, but the radio buttons still exist and
    // still feed getShadeModel.
    shadePanel.setVisible(!isUsingShader);

    // Transparency Slider
    JLabel transparencySliderLabel = new JLabel("Transparency");
    // Material transparency in 0..1 maps to slider steps 0..100, so 0.37 becomes 37, while the
    // text field shows the material value itself.
    transparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, Math.round(tempMaterial.getTransparency() * 100));
    transparencySlider.addChangeListener(this);
    // Pinning the slider to its preferred size stops BoxLayout from stretching it, so the glue
    // before it takes the spare width.
    transparencySlider.setMaximumSize(transparencySlider.getPreferredSize());
    transparencySlider.setMinimumSize(transparencySlider.getPreferredSize());

    transparencyText = new MangoTextField(FORMATTER.format(tempMaterial.getTransparency()), 4);
    transparencyText.setMaximumSize(transparencyText.getPreferredSize());
    transparencyText.setMinimumSize(transparencyText.getPreferredSize());
    transparencyText.addActionListener(this);

    JPanel transparencySliderPanel = new JPanel();
    transparencySliderPanel.setLayout(new BoxLayout(transparencySliderPanel, BoxLayout.X_AXIS));
    transparencySliderPanel.add(Box.createHorizontalStrut(8));
    transparencySliderPanel.add(transparencySliderLabel);
    transparencySliderPanel.add(Box.createHorizontalGlue());
    transparencySliderPanel.add(transparencySlider);
    transparencySliderPanel.add(Box.createHorizontalStrut(4));
    transparencySliderPanel.add(transparencyText);
    transparencySliderPanel.add(Box.createHorizontalStrut(8));

    JPanel transparencyWarningPanel = new JPanel();
    transparencyWarningPanel.setLayout(new BoxLayout(transparencyWarningPanel, BoxLayout.X_AXIS));
    transparencyWarning = new JLabel("Transparency will update when dialog is closed.");
    transparencyWarning.setFont(transparencyWarning.getFont().deriveFont(transparencyWarning.getFont().getSize() - 2f));
    transparencyWarning.setForeground(Color.RED);
    transparencyWarningPanel.add(Box.createHorizontalGlue());
    transparencyWarningPanel.add(transparencyWarning);
    transparencyWarningPanel.add(Box.createHorizontalGlue());
    transparencyWarning.setVisible(false);

    // Shininess Slider
    JLabel shininessSliderLabel = new JLabel("Shininess");
    // The shininess slider works directly in material units 0..128, but its text field shows the
    // fraction, so a shininess of 64 reads as 0.5.
    shininessSlider = new JSlider(JSlider.HORIZONTAL, 0, Math.round(128f), Math.round(tempMaterial.getShininess()));
    shininessSlider.addChangeListener(this);
    shininessSlider.setMaximumSize(shininessSlider.getPreferredSize());
    shininessSlider.setMinimumSize(shininessSlider.getPreferredSize());

    shininessText = new MangoTextField(FORMATTER.format(tempMaterial.getShininess() / 128f), 4);
    shininessText.setMaximumSize(shininessText.getPreferredSize());
    shininessText.setMinimumSize(shininessText.getPreferredSize());
    shininessText.addActionListener(this);

    JPanel shininessSliderPanel = new JPanel();
    shininessSliderPanel.setLayout(new BoxLayout(shininessSliderPanel, BoxLayout.X_AXIS));
    shininessSliderPanel.add(Box.createHorizontalStrut(8));
    shininessSliderPanel.add(shininessSliderLabel);
    shininessSliderPanel.add(Box.createHorizontalGlue());
    shininessSliderPanel.add(shininessSlider);
    shininessSliderPanel.add(Box.createHorizontalStrut(4));
    shininessSliderPanel.add(shininessText);
    shininessSliderPanel.add(Box.createHorizontalStrut(8));

    JPanel shininessWarningPanel = new JPanel();
    shininessWarningPanel.setLayout(new BoxLayout(shininessWarningPanel, BoxLayout.X_AXIS));
    shininessWarning = new JLabel("Shininess requires specular lighting to be at least 30%.");
    shininessWarning.setFont(shininessWarning.getFont().deriveFont(shininessWarning.getFont().getSize() - 2f));
    shininessWarning.setForeground(Color.RED);
    shininessWarningPanel.add(Box.createHorizontalGlue());
    shininessWarningPanel.add(shininessWarning);
    shininessWarningPanel.add(Box.createHorizontalGlue());
    shininessWarning.setVisible(false);

    // Emissivity Slider
    JLabel emissiveLabel = new JLabel("Emissivity");
    emissivitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, Math.round(tempMaterial.getEmissivity() * 100));
    emissivitySlider.addChangeListener(this);
    emissivitySlider.setMaximumSize(emissivitySlider.getPreferredSize());
    emissivitySlider.setMinimumSize(emissivitySlider.getPreferredSize());

    emissivityText = new MangoTextField(FORMATTER.format(tempMaterial.getEmissivity()), 4);
    emissivityText.setMaximumSize(emissivityText.getPreferredSize());
    emissivityText.setMinimumSize(emissivityText.getPreferredSize());
    emissivityText.addActionListener(this);

    JPanel emissivePanel = new JPanel();
    emissivePanel.setLayout(new BoxLayout(emissivePanel, BoxLayout.X_AXIS));
    emissivePanel.add(Box.createHorizontalStrut(8));
    emissivePanel.add(emissiveLabel);
    emissivePanel.add(Box.createHorizontalGlue());
    emissivePanel.add(emissivitySlider);
    emissivePanel.add(Box.createHorizontalStrut(4));
    emissivePanel.add(emissivityText);
    emissivePanel.add(Box.createHorizontalStrut(8));

    // Distance Slider
    JLabel distanceLabel = new JLabel("Overlay Search Distance");

    JPanel distanceLabelPanel = new JPanel();
    distanceLabelPanel.setLayout(new BoxLayout(distanceLabelPanel, BoxLayout.X_AXIS));
    distanceLabelPanel.add(Box.createHorizontalGlue());
    distanceLabelPanel.add(distanceLabel);
    distanceLabelPanel.add(Box.createHorizontalGlue());

    // The range follows this material's own maximum, rounded to an int, so a maximum of 12.6 gives
    // a slider from 0 to 13. Any later slider change writes this rounded whole value back as the
    // material's distance.
    distanceSlider = new JSlider(JSlider.HORIZONTAL, 0, (int) Math.round(tempMaterial.getDistanceMax()), (int) Math.round(tempMaterial.getDistance()));
    distanceSlider.addChangeListener(this);

    distanceText = new MangoTextField(FORMATTER.format(tempMaterial.getDistance()), 4);
    distanceText.setMaximumSize(distanceText.getPreferredSize());
    distanceText.setMinimumSize(distanceText.getPreferredSize());
    distanceText.addActionListener(this);

    JPanel distanceSliderPanel = new JPanel();
    distanceSliderPanel.setLayout(new BoxLayout(distanceSliderPanel, BoxLayout.X_AXIS));
    distanceSliderPanel.add(Box.createHorizontalStrut(8));
    distanceSliderPanel.add(distanceSlider);
    distanceSliderPanel.add(Box.createHorizontalStrut(4));
    distanceSliderPanel.add(distanceText);
    distanceSliderPanel.add(Box.createHorizontalStrut(8));

    JPanel distancePanel = new JPanel();
    distancePanel.setLayout(new BoxLayout(distancePanel, BoxLayout.Y_AXIS));
    distancePanel.add(distanceLabelPanel);
    distancePanel.add(distanceSliderPanel);

    JPanel distanceWarningPanel = new JPanel();
    distanceWarningPanel.setLayout(new BoxLayout(distanceWarningPanel, BoxLayout.X_AXIS));
    distanceWarning = new JLabel("Overlay will update when dialog is closed.");
    distanceWarning.setFont(distanceWarning.getFont().deriveFont(distanceWarning.getFont().getSize() - 2f));
    distanceWarning.setForeground(Color.RED);
    distanceWarningPanel.add(Box.createHorizontalGlue());
    distanceWarningPanel.add(distanceWarning);
    distanceWarningPanel.add(Box.createHorizontalGlue());
    distanceWarning.setVisible(false);

    // Geometry Type Radio Buttons
    // Fill Polygons
    fillOption = new JRadioButton("Surface");
    fillOption.addActionListener(this);

    // Line Polygons
    lineOption = new JRadioButton("Wireframe");
    lineOption.addActionListener(this);

    // Point Polygons
    JRadioButton pointOption = new JRadioButton("Points");
    pointOption.addActionListener(this);

    ButtonGroup bg = new ButtonGroup();
    bg.add(fillOption);
    bg.add(lineOption);
    bg.add(pointOption);

    // polygon style: 0 = fill, 1 = line, 2 = points
    if (material.getPolygonStyle() == 0) {
      fillOption.setSelected(true);
    } else if (material.getPolygonStyle() == 1) {
      lineOption.setSelected(true);
    } else {
      // Any polygon style other than 0 or 1 selects Points.
      pointOption.setSelected(true);
    }

    JPanel polygonTypePanel = new JPanel();
    polygonTypePanel.setLayout(new BoxLayout(polygonTypePanel, BoxLayout.X_AXIS));
    polygonTypePanel.add(fillOption);
    polygonTypePanel.add(Box.createHorizontalStrut(2));
    polygonTypePanel.add(lineOption);
    polygonTypePanel.add(Box.createHorizontalStrut(2));
    polygonTypePanel.add(pointOption);

    // The threshold is not stored in the material; it stays in this field until a caller reads
    // getThreshold.
    thresholdText = new MangoTextField(FORMATTER.format(threshold), 4);
    thresholdText.setMaximumSize(thresholdText.getPreferredSize());
    thresholdText.setMinimumSize(thresholdText.getPreferredSize());

    JPanel thresholdPanel = new JPanel();
    thresholdPanel.setLayout(new BoxLayout(thresholdPanel, BoxLayout.X_AXIS));
    thresholdPanel.add(Box.createHorizontalGlue());
    thresholdPanel.add(new JLabel("Cut Plane Threshold "));
    thresholdPanel.add(thresholdText);
    thresholdPanel.add(Box.createHorizontalGlue());

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(colorPanel2);
    add(Box.createVerticalStrut(12));
    add(overlayColorPanel);

    // The only-this-overlay checkbox is added only when the panel is built from an overlay, though
    // actionPerformed updates it either way.
    if (buildFromOverlay) {
      add(overlayThisColorPanel);
    }

    add(Box.createVerticalStrut(6));
    add(shadePanel);
    add(Box.createVerticalStrut(6));
    add(polygonTypePanel);
    add(Box.createVerticalStrut(12));
    add(transparencySliderPanel);
    add(transparencyWarningPanel);
    add(emissivePanel);
    add(shininessSliderPanel);
    add(shininessWarningPanel);
    add(Box.createVerticalStrut(12));
    add(distancePanel);
    add(distanceWarningPanel);
    add(Box.createVerticalStrut(6));

    // The threshold row appears only without a shader and only for a threshold above
    // -Float.MIN_VALUE, the negative of the smallest positive float; so -1 hides the row and 0
    // shows it.
    if (!isUsingShader && threshold > -Float.MIN_VALUE) {
      add(thresholdPanel);
    }

    inited = true;
  }

  // Methods
  @Override
  public void actionPerformed(final ActionEvent ae) {
    // Each action event, whether from a button, checkbox, radio button, Enter in a text field or
    // the colour chooser, runs the shared sync below after its own branch.
    String actionCommand = ae.getActionCommand();

    if (actionCommand.equals("Select Color...")) { // get a copy of the current Color and show dialog
      colorChooser = new JColorChooser(currentColor);

      // The dialog is modal, so setVisible blocks until it closes. This panel is both the OK and
      // the cancel listener: OK arrives as the "OK" command below and cancel falls through to the
      // shared sync. Either nested call runs the whole sync, which then runs again when this call
      // resumes.
      JDialog dialog = JColorChooser.createDialog(this, "Colors", true, colorChooser, this, this);
      dialog.setVisible(true);
    } else if (actionCommand.equals("OK")) { // set color to new color
      // Only OK replaces currentColor, so the chooser's live selection is ignored until then.
      currentColor = colorChooser.getColor();
      colorSwatchPanel.repaint();
    } else if (actionCommand.equals("Update")) {
      colorSwatchPanel.repaint();
    }

    // Writes the non-slider settings into the copy. Transparency here still comes from the slider,
    // and stateChanged sets it again if parsing the text moves the slider.
    tempMaterial.setColor(getColor());
    tempMaterial.setTransparency(getTransparency());
    tempMaterial.setPolygonStyle(getPolygonStyle());
    tempMaterial.setShadeModel(getShadeModel());

    useThisOverlayColors.setEnabled(isShowOverlayColors());
    
    // Turning overlays off also clears the only-this-overlay choice, so the copy never stores it
    // as on while overlays are off.
    if (!isShowOverlayColors()) {
    	useThisOverlayColors.setSelected(false);

    }
    
    tempMaterial.setShowOverlayColors(isShowOverlayColors());
    tempMaterial.setShowOnlyThisOverlayColors(isShowThisOverlayColors());

    // copy the text field values into the sliders, resetting unparsable fields to their defaults.
    float value = 0;
    try {
      // The slider model clamps values outside its range, so a typed 2.5 sets the slider to 100.
      value = Float.parseFloat(transparencyText.getText());
    } catch (Exception ex) {
      AppLogger.info(ex);
      transparencyText.setText(FORMATTER.format(0.0));
    }

    // setValue fires stateChanged only when the value actually changes; the material's numeric
    // fields and the text fields are refreshed there, not here.
    transparencySlider.setValue(Math.round(value * 100));

    value = 0;
    try {
      value = Float.parseFloat(emissivityText.getText());
    } catch (Exception ex) {
      AppLogger.info(ex);
      emissivityText.setText(FORMATTER.format(0.0));
    }
    emissivitySlider.setValue(Math.round(value * 100));

    // The shininess fallback is 0.5 of the 0..128 range, i.e. slider step 64, which matches
    // setToDefault.
    value = 0.5f;
    try {
      value = Float.parseFloat(shininessText.getText());
    } catch (Exception ex) {
      AppLogger.info(ex);
      shininessText.setText(FORMATTER.format(0.5));
    }
    shininessSlider.setValue(Math.round(value * 128));

    // Distance falls back to the material's default, and the parsed value is rounded to a whole
    // slider step, so 3.6 becomes 4.
    double distanceVal = tempMaterial.getDistanceDefault();

    try {
      distanceVal = Float.parseFloat(distanceText.getText());
    } catch (Exception ex) {
      AppLogger.info(ex);
      distanceText.setText(FORMATTER.format(tempMaterial.getDistanceDefault()));
    }

    distanceSlider.setValue((int) Math.round(distanceVal));

    // Redraw even if no slider moved, since colour and toggles change only in this method.
    updater.updateSurface();
  }

  /**
   * The last colour confirmed with OK, or the material's own colour if none has been confirmed
   * yet.
   */
  public Color getColor() {
    return currentColor;
  }

  /**
   * A whole-number distance taken straight from the slider.
   */
  public double getDistance() {
    return distanceSlider.getValue();
  }

  public float getEmissivity() {
    // Converts slider hundredths back to 0..1, so 37 gives 0.37.
    return emissivitySlider.getValue() / 100f;
  }

  /**
   * Returns the working copy, not the material passed to the constructor, with all edits made so
   * far.
   */
  public Material getMaterial() {
    return tempMaterial;
  }

  /**
   * The style codes follow the constructor's mapping; when neither Surface nor Wireframe is
   * selected, the answer is 2 (Points).
   */
  public int getPolygonStyle() {
    if (fillOption.isSelected()) {
      return 0;
    }
    if (lineOption.isSelected()) {
      return 1;
    }

    return 2;
  }

  public int getShadeModel() {
    // OpenGL shade model values: 7425 = smooth, 7424 = flat
    if (isNiceShade()) {
      return 7425;
    } 
      return 7424;
    
  }

  /**
   * Returns the raw slider value in 0..128, the unit the material stores, unlike the text field,
   * which shows a fraction.
   */
  public float getShininess() {
    return shininessSlider.getValue();
  }

  public float getThreshold() {
    // Falls back to Float.MIN_VALUE, the smallest positive float, when the text is not a number;
    // the field itself is left as typed.
    float val = Float.MIN_VALUE;
    try {
      val = Float.parseFloat(thresholdText.getText());
    } catch (NumberFormatException ex) {
      AppLogger.info(ex);
    }
    return val;
  }

  /**
   * Same hundredths conversion as getEmissivity, so slider 25 gives 0.25.
   */
  public float getTransparency() {
    return transparencySlider.getValue() / 100f;
  }

  public boolean isNiceShade() {
    return niceShadeButton.isSelected();
  }

  public boolean isShowOverlayColors() {
    return useOverlayColors.isSelected();
  }
  
  public boolean isShowThisOverlayColors() {
	  return useThisOverlayColors.isSelected();
  }

  /**
   * Must be called before any change that can show a warning, because stateChanged repacks this
   * pane when it does.
   */
  public void setOptionPane(MangoFocusableOptionPane jopf) {
    this.jopf = jopf;
  }

  /**
   * Each slider that changes fires stateChanged, which writes the value into the copy and
   * refreshes the text fields. setSelected on the radio buttons fires no action event, so the
   * copy's shade model and polygon style update only on the next actionPerformed. Colour and
   * overlay choices are left as they are.
   */
  public void setToDefault() {
    shininessSlider.setValue(Math.round(64f));
    emissivitySlider.setValue(Math.round(0f));
    transparencySlider.setValue(Math.round(0f));
    distanceSlider.setValue((int) Math.round(tempMaterial.getDistanceDefault()));
    niceShadeButton.setSelected(true);
    fillOption.setSelected(true);
  }

  @Override
  public void stateChanged(final ChangeEvent ce) {
    // Any slider move refreshes all four numeric settings and all four text fields, not only the
    // moved one, so text typed but not yet confirmed with Enter is overwritten.
    boolean updatedTransparency = false;

    if (inited) { // the text fields and sliders are only all set up once construction is done.
      tempMaterial.setEmissivity(getEmissivity());
      tempMaterial.setShininess(getShininess());
      tempMaterial.setTransparency(getTransparency());
      tempMaterial.setDistance(getDistance());
      colorSwatchPanel.repaint();
      transparencyText.setText(FORMATTER.format(transparencySlider.getValue() / 100f));
      emissivityText.setText(FORMATTER.format(emissivitySlider.getValue() / 100f));
      shininessText.setText(FORMATTER.format(shininessSlider.getValue() / 128f));
      distanceText.setText(FORMATTER.format(distanceSlider.getValue()));

      // Only a move of the transparency slider to a value above zero asks for the texture rebuild;
      // moving it back to 0 does not.
      if (ce.getSource() == transparencySlider) {
        if (tempMaterial.getTransparency() > 0) {
          updatedTransparency = true;
        }

        // With overlays shown, the new transparency takes effect when the dialog closes, so the
        // warning is shown and the pane repacked to fit it.
        if (showingOverlays) {
          transparencyWarning.setVisible(true);
          jopf.repack();
        }
      }

      // The warning appears only for moves of the shininess slider while the lighting's specular
      // level is below 0.30, e.g. 0.2.
      if (ce.getSource() == shininessSlider && lighting.getSpecular() < 0.30f) {
        shininessWarning.setVisible(true);
        jopf.repack();
      }

      if (ce.getSource() == distanceSlider && showingOverlays) {
        distanceWarning.setVisible(true);
        jopf.repack();
      }
    }

    // updatedTransparency can only become true inside the inited block, so an event before
    // construction finishes just redraws.
    if (updatedTransparency && !alreadyUpdatedSurfaceTextures) {
      alreadyUpdatedSurfaceTextures = true;
      updater.updateSurfaceTextures();
    }

    updater.updateSurface();
  }
}
