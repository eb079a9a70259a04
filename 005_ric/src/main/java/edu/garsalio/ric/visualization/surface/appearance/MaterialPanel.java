/*
 * Builds an editing panel for a surface Material. The constructor copies the given material into a
 * working copy and passes that copy to the original through setTempMaterial. It then lays out
 * controls for color, overlay colors, shading, polygon style, transparency, emissivity, shininess,
 * overlay search distance and an optional cut-plane threshold, each seeded from the material.
 * Slider moves arrive in stateChanged, and button, check-box and text-field actions arrive in
 * actionPerformed; both write the current control values into the working copy and then ask the
 * SurfaceUpdater to redraw. Sliders rewrite their text fields, and actionPerformed parses the text
 * back into the sliders.
 */
package edu.garsalio.ric.visualization.surface.appearance;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.visualization.surface.SurfaceUpdater;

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

public class MaterialPanel extends JPanel implements ActionListener,ChangeListener {
  /**
   * Working copy that all listeners write into and that getMaterial returns; the passed-in
   * material is only read in the constructor, apart from being handed this copy.
   */
  private final Material tempMaterial;
  private final Lighting lighting;
  private final SurfaceUpdater updater;
  /**
   * Pane repacked when a warning label is revealed; it stays null until setOptionPane is called.
   */
  private JOptionPaneFocusable jopf;
  private final JPanel colorSwatchPanel,colorPanel2;
  private JColorChooser colorChooser;
  private final JRadioButton niceShadeButton,flatShadeButton;
  private final JRadioButton fillOption,lineOption,pointOption;
  private final JCheckBox useOverlayColors;
  private final JSlider shininessSlider;
  private final JSlider emissivitySlider;
  private final JSlider transparencySlider;
  private final JSlider distanceSlider;
  private final JTextField shininessText;
  private final JTextField emissivityText;
  private final JTextField transparencyText;
  private final JTextField distanceText;
  private final JTextField thresholdText;
  private final JLabel shininessWarning;
  private final JLabel transparencyWarning;
  private final JLabel distanceWarning;
  private final JButton colorButton;
  /**
   * Color chosen so far; it changes only in the chooser's OK branch and is pushed into
   * tempMaterial on every actionPerformed.
   */
  private Color currentColor;
  /**
   * Assigned true as the constructor's last step; while it reads false, stateChanged skips
   * everything except the redraw request.
   */
  private final boolean inited;
  /**
   * True only when the caller is showing overlays and the material has overlay colors enabled; it
   * decides whether transparency and distance changes reveal their deferred-update warnings.
   */
  private final boolean showingOverlays;
  private static final DisplayNumberFormatter FORMATTER=new DisplayNumberFormatter(0);
  public static final int SWATCH_SIZE=25;
  private static final long serialVersionUID=1L;

  public MaterialPanel(final Material material,final Lighting lighting,final SurfaceUpdater updater,final boolean showingOverlays,final float threshold) {
    this.updater=updater;
    this.lighting=lighting;
    this.showingOverlays=showingOverlays && material.isShowOverlayColors();
    tempMaterial=new Material(material);
    material.setTempMaterial(tempMaterial);
    currentColor=material.getColor();

    colorButton=new JButton("Select Color...");
    colorButton.setFocusable(false);
    colorButton.addActionListener(this);

    colorSwatchPanel=new JPanel() {
      private static final long serialVersionUID=1L;

      @Override
	public void paintComponent(final Graphics g) {
        super.paintComponent(g);
        // Swatch alpha is the opposite of transparency, scaled to 0..255, so transparency 0.25
        // gives (int)(0.75*255) = 191; stateChanged repaints the swatch so it follows the slider.
        g.setColor(new Color(currentColor.getRed(),currentColor.getGreen(),currentColor.getBlue(),(int)((1.0-tempMaterial.getTransparency())*255.0)));
        g.fillRect(0,0,SWATCH_SIZE,SWATCH_SIZE);
      }
    };
    colorSwatchPanel.setPreferredSize(new Dimension(SWATCH_SIZE,SWATCH_SIZE));
    colorSwatchPanel.setMaximumSize(colorSwatchPanel.getPreferredSize());
    colorSwatchPanel.setMinimumSize(colorSwatchPanel.getPreferredSize());
    final JPanel colorPanel=new JPanel();
    colorPanel.setLayout(new BoxLayout(colorPanel,BoxLayout.X_AXIS));
    colorPanel.add(Box.createHorizontalStrut(8));
    colorPanel.add(colorButton);
    colorPanel.add(Box.createHorizontalStrut(8));
    colorPanel.add(colorSwatchPanel);
    colorPanel.add(Box.createHorizontalStrut(8));
    colorPanel2=new JPanel();
    colorPanel2.setLayout(new BoxLayout(colorPanel2,BoxLayout.Y_AXIS));
    colorPanel2.add(colorPanel);
    colorPanel2.add(Box.createVerticalStrut(4));


    useOverlayColors=new JCheckBox("Show Overlay Colors");
    useOverlayColors.setSelected(material.isShowOverlayColors());
    useOverlayColors.addActionListener(this);
    final JPanel overlayColorPanel=new JPanel();
    overlayColorPanel.setLayout(new BoxLayout(overlayColorPanel,BoxLayout.X_AXIS));
    overlayColorPanel.add(useOverlayColors);


    niceShadeButton=new JRadioButton("Smooth Shading");
    flatShadeButton=new JRadioButton("Flat Shading");
    flatShadeButton.addActionListener(this);
    niceShadeButton.addActionListener(this);
    final ButtonGroup group=new ButtonGroup();
    group.add(niceShadeButton);
    group.add(flatShadeButton);
    if (material.isSmoothShading() == true) {
      niceShadeButton.setSelected(true);
    } else {
      flatShadeButton.setSelected(true);
    }
    final JPanel shadePanel=new JPanel();
    shadePanel.setLayout(new BoxLayout(shadePanel,BoxLayout.X_AXIS));
    shadePanel.add(Box.createHorizontalGlue());
    shadePanel.add(niceShadeButton);
    shadePanel.add(Box.createHorizontalStrut(8));
    shadePanel.add(flatShadeButton);
    shadePanel.add(Box.createHorizontalGlue());


    final JLabel transparencySliderLabel=new JLabel("Transparency");
    // This slider works in hundredths: transparency 0.37 starts it at 37, and getTransparency
    // divides by 100 again.
    transparencySlider=new JSlider(0,100,Math.round(tempMaterial.getTransparency() * 100));
    transparencySlider.addChangeListener(this);
    transparencySlider.setMaximumSize(transparencySlider.getPreferredSize());
    transparencySlider.setMinimumSize(transparencySlider.getPreferredSize());
    transparencyText=new ListeningTextField(FORMATTER.format(tempMaterial.getTransparency()),4);
    transparencyText.setMaximumSize(transparencyText.getPreferredSize());
    transparencyText.setMinimumSize(transparencyText.getPreferredSize());
    transparencyText.addActionListener(this);
    final JPanel transparencySliderPanel=new JPanel();
    transparencySliderPanel.setLayout(new BoxLayout(transparencySliderPanel,BoxLayout.X_AXIS));
    transparencySliderPanel.add(Box.createHorizontalStrut(8));
    transparencySliderPanel.add(transparencySliderLabel);
    transparencySliderPanel.add(Box.createHorizontalGlue());
    transparencySliderPanel.add(transparencySlider);
    transparencySliderPanel.add(Box.createHorizontalStrut(4));
    transparencySliderPanel.add(transparencyText);
    transparencySliderPanel.add(Box.createHorizontalStrut(8));

    final JPanel transparencyWarningPanel=new JPanel();
    transparencyWarningPanel.setLayout(new BoxLayout(transparencyWarningPanel,BoxLayout.X_AXIS));
    transparencyWarning=new JLabel("Transparency will update when dialog is closed.");
    transparencyWarning.setFont(transparencyWarning.getFont().deriveFont(transparencyWarning.getFont().getSize() - 2f));
    transparencyWarning.setForeground(Color.RED);
    transparencyWarningPanel.add(Box.createHorizontalGlue());
    transparencyWarningPanel.add(transparencyWarning);
    transparencyWarningPanel.add(Box.createHorizontalGlue());
    transparencyWarning.setVisible(false);


    final JLabel shininessSliderLabel=new JLabel("Shininess");
    // Shininess slider runs 0..128 in raw units while its text field shows the value divided by
    // 128, so slider 64 is displayed as the fraction 0.5.
    shininessSlider=new JSlider(0,Math.round(128f),Math.round(tempMaterial.getShininess()));
    shininessSlider.addChangeListener(this);
    shininessSlider.setMaximumSize(shininessSlider.getPreferredSize());
    shininessSlider.setMinimumSize(shininessSlider.getPreferredSize());
    shininessText=new ListeningTextField(FORMATTER.format(tempMaterial.getShininess() / 128f),4);
    shininessText.setMaximumSize(shininessText.getPreferredSize());
    shininessText.setMinimumSize(shininessText.getPreferredSize());
    shininessText.addActionListener(this);
    final JPanel shininessSliderPanel=new JPanel();
    shininessSliderPanel.setLayout(new BoxLayout(shininessSliderPanel,BoxLayout.X_AXIS));
    shininessSliderPanel.add(Box.createHorizontalStrut(8));
    shininessSliderPanel.add(shininessSliderLabel);
    shininessSliderPanel.add(Box.createHorizontalGlue());
    shininessSliderPanel.add(shininessSlider);
    shininessSliderPanel.add(Box.createHorizontalStrut(4));
    shininessSliderPanel.add(shininessText);
    shininessSliderPanel.add(Box.createHorizontalStrut(8));

    final JPanel shininessWarningPanel=new JPanel();
    shininessWarningPanel.setLayout(new BoxLayout(shininessWarningPanel,BoxLayout.X_AXIS));
    shininessWarning=new JLabel("Shininess requires specular lighting to be at least 30%.");
    shininessWarning.setFont(shininessWarning.getFont().deriveFont(shininessWarning.getFont().getSize() - 2f));
    shininessWarning.setForeground(Color.RED);
    shininessWarningPanel.add(Box.createHorizontalGlue());
    shininessWarningPanel.add(shininessWarning);
    shininessWarningPanel.add(Box.createHorizontalGlue());
    shininessWarning.setVisible(false);


    final JLabel emissiveLabel=new JLabel("Emissivity");
    // Emissivity uses the same hundredths scale as transparency.
    emissivitySlider=new JSlider(0,100,Math.round(tempMaterial.getEmissivity() * 100));
    emissivitySlider.addChangeListener(this);
    emissivitySlider.setMaximumSize(emissivitySlider.getPreferredSize());
    emissivitySlider.setMinimumSize(emissivitySlider.getPreferredSize());
    emissivityText=new ListeningTextField(FORMATTER.format(tempMaterial.getEmissivity()),4);
    emissivityText.setMaximumSize(emissivityText.getPreferredSize());
    emissivityText.setMinimumSize(emissivityText.getPreferredSize());
    emissivityText.addActionListener(this);
    final JPanel emissivePanel=new JPanel();
    emissivePanel.setLayout(new BoxLayout(emissivePanel,BoxLayout.X_AXIS));
    emissivePanel.add(Box.createHorizontalStrut(8));
    emissivePanel.add(emissiveLabel);
    emissivePanel.add(Box.createHorizontalGlue());
    emissivePanel.add(emissivitySlider);
    emissivePanel.add(Box.createHorizontalStrut(4));
    emissivePanel.add(emissivityText);
    emissivePanel.add(Box.createHorizontalStrut(8));

    final JLabel distanceLabel=new JLabel("Overlay Search Distance");
    final JPanel distanceLabelPanel=new JPanel();
    distanceLabelPanel.setLayout(new BoxLayout(distanceLabelPanel,BoxLayout.X_AXIS));
    distanceLabelPanel.add(Box.createHorizontalGlue());
    distanceLabelPanel.add(distanceLabel);
    distanceLabelPanel.add(Box.createHorizontalGlue());
    // Distance slider spans 0 to the material's maximum distance rounded to whole units, so a
    // fractional distance is rounded when the slider is seeded and again when it is read back.
    distanceSlider=new JSlider(0,(int)Math.round(tempMaterial.getDistanceMax()),(int)Math.round(tempMaterial.getDistance()));
    distanceSlider.addChangeListener(this);
    distanceText=new ListeningTextField(FORMATTER.format(tempMaterial.getDistance()),4);
    distanceText.setMaximumSize(distanceText.getPreferredSize());
    distanceText.setMinimumSize(distanceText.getPreferredSize());
    distanceText.addActionListener(this);
    final JPanel distanceSliderPanel=new JPanel();
    distanceSliderPanel.setLayout(new BoxLayout(distanceSliderPanel,BoxLayout.X_AXIS));
    distanceSliderPanel.add(Box.createHorizontalStrut(8));
    distanceSliderPanel.add(distanceSlider);
    distanceSliderPanel.add(Box.createHorizontalStrut(4));
    distanceSliderPanel.add(distanceText);
    distanceSliderPanel.add(Box.createHorizontalStrut(8));

    final JPanel distancePanel=new JPanel();
    distancePanel.setLayout(new BoxLayout(distancePanel,BoxLayout.Y_AXIS));
    distancePanel.add(distanceLabelPanel);
    distancePanel.add(distanceSliderPanel);


    final JPanel distanceWarningPanel=new JPanel();
    distanceWarningPanel.setLayout(new BoxLayout(distanceWarningPanel,BoxLayout.X_AXIS));
    distanceWarning=new JLabel("Overlay will update when dialog is closed.");
    distanceWarning.setFont(distanceWarning.getFont().deriveFont(distanceWarning.getFont().getSize() - 2f));
    distanceWarning.setForeground(Color.RED);
    distanceWarningPanel.add(Box.createHorizontalGlue());
    distanceWarningPanel.add(distanceWarning);
    distanceWarningPanel.add(Box.createHorizontalGlue());
    distanceWarning.setVisible(false);


    fillOption=new JRadioButton("Surface");
    fillOption.addActionListener(this);
    lineOption=new JRadioButton("Wireframe");
    lineOption.addActionListener(this);
    pointOption=new JRadioButton("Points");
    pointOption.addActionListener(this);
    final ButtonGroup bg=new ButtonGroup();
    bg.add(fillOption);
    bg.add(lineOption);
    bg.add(pointOption);
    // polygon style: 0 = surface, 1 = wireframe, otherwise points
    if (material.getPolygonStyle() == 0) {
      fillOption.setSelected(true);
    } else if (material.getPolygonStyle() == 1) {
      lineOption.setSelected(true);
    } else {
      pointOption.setSelected(true);
    }
    final JPanel polygonTypePanel=new JPanel();
    polygonTypePanel.setLayout(new BoxLayout(polygonTypePanel,BoxLayout.X_AXIS));
    polygonTypePanel.add(fillOption);
    polygonTypePanel.add(Box.createHorizontalStrut(2));
    polygonTypePanel.add(lineOption);
    polygonTypePanel.add(Box.createHorizontalStrut(2));
    polygonTypePanel.add(pointOption);


    // No listener is added to the threshold field; its text is read only when getThreshold is
    // called.
    thresholdText=new ListeningTextField(FORMATTER.format(threshold),4);
    thresholdText.setMaximumSize(thresholdText.getPreferredSize());
    thresholdText.setMinimumSize(thresholdText.getPreferredSize());
    final JPanel thresholdPanel=new JPanel();
    thresholdPanel.setLayout(new BoxLayout(thresholdPanel,BoxLayout.X_AXIS));
    thresholdPanel.add(Box.createHorizontalGlue());
    thresholdPanel.add(new JLabel("Cut Plane Threshold "));
    thresholdPanel.add(thresholdText);
    thresholdPanel.add(Box.createHorizontalGlue());



    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    add(colorPanel2);
    add(Box.createVerticalStrut(12));
    add(overlayColorPanel);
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
    // Float.MIN_VALUE is the smallest positive float, so a threshold of zero or below, or
    // getThreshold's fallback value, leaves the threshold row out.
    if (threshold > Float.MIN_VALUE) {
      add(thresholdPanel);
    }
    // Assigned last so that any change event raised while controls are still being built only
    // requests a redraw in stateChanged.
    inited=true;
  }

  public Color getColor() {
    return currentColor;
  }

  public float getTransparency() {
    // Reads the slider rather than the text field, so a typed value counts only after
    // actionPerformed has copied it into the slider.
    return transparencySlider.getValue() / 100f;
  }

  public boolean isNiceShade() {
    return niceShadeButton.isSelected();
  }

  // OpenGL shade model values: 7425 = smooth, 7424 = flat
  public int getShadeModel() {
    if (isNiceShade()) {
      return 7425;
    } else {
      return 7424;
    }
  }

  /**
   * Uses the same 0/1/2 codes the constructor reads from the material, with 2 for points.
   */
  public int getPolygonStyle() {
    if (fillOption.isSelected()) {
      return 0;
    } else if (lineOption.isSelected()) {
      return 1;
    } else {
      return 2;
    }
  }

  public boolean isShowOverlayColors() {
    return useOverlayColors.isSelected();
  }

  public float getShininess() {
    // Returns the raw 0..128 slider value, not the 0..1 fraction shown in the text field.
    return shininessSlider.getValue();
  }

  public float getEmissivity() {
    return emissivitySlider.getValue() / 100f;
  }

  public double getDistance() {
    // Whole units only, since the slider holds ints.
    return distanceSlider.getValue();
  }

  /**
   * Runs on any slider change. It copies all four slider values into tempMaterial, not only the
   * one that moved, repaints the swatch, rewrites all four text fields from the sliders, and then
   * requests a redraw.
   */
  public void stateChanged(final ChangeEvent ce) {
    if (inited) {
      tempMaterial.setEmissivity(getEmissivity());
      tempMaterial.setShininess(getShininess());
      tempMaterial.setTransparency(getTransparency());
      tempMaterial.setDistance(getDistance());
      colorSwatchPanel.repaint();
      transparencyText.setText(FORMATTER.format(transparencySlider.getValue() / 100.0f));
      emissivityText.setText(FORMATTER.format(emissivitySlider.getValue() / 100.0f));
      shininessText.setText(FORMATTER.format(shininessSlider.getValue() / 128.0f));
      distanceText.setText(FORMATTER.format(distanceSlider.getValue()));
      // Transparency and distance warnings appear only while overlays are showing. Each reveal
      // calls repack on jopf, so setOptionPane must have been called first. Nothing here hides a
      // warning once it is shown.
      if (ce.getSource() == transparencySlider && showingOverlays == true) {
        transparencyWarning.setVisible(true);
        jopf.repack();
      }
      // The shininess warning depends on the lighting's specular level at the moment of the
      // change: specular 0.2 reveals it, while 0.3 does not.
      if (ce.getSource() == shininessSlider && lighting.getSpecular() < 0.3f) {
        shininessWarning.setVisible(true);
        jopf.repack();
      }
      if (ce.getSource() == distanceSlider && showingOverlays == true) {
        distanceWarning.setVisible(true);
        jopf.repack();
      }
    }
    // Runs even before inited is set, so change events raised during construction still trigger a
    // redraw.
    updater.updateSurface();
  }

  @Override
public void actionPerformed(final ActionEvent ae) {
    final String actionCommand=ae.getActionCommand();
    if (actionCommand.equals("Select Color...")) {
      colorChooser=new JColorChooser(currentColor);
      // The dialog is modal and uses this panel as both its OK and cancel listener, so the
      // chooser's OK arrives as a nested actionPerformed with command "OK" before setVisible
      // returns; cancelling skips the OK branch and keeps the old color.
      final JDialog dialog=JColorChooser.createDialog(this,"Colors",true,colorChooser,this,this);
      dialog.setVisible(true);
    } else if (actionCommand.equals("OK")) {
      currentColor=colorChooser.getColor();
      colorSwatchPanel.repaint();
    } else if (actionCommand.equals("Update")) {
      colorSwatchPanel.repaint();
    }
    tempMaterial.setColor(getColor());
    tempMaterial.setTransparency(getTransparency());
    tempMaterial.setPolygonStyle(getPolygonStyle());
    tempMaterial.setShadeModel(getShadeModel());
    tempMaterial.setShowOverlayColors(isShowOverlayColors());
    // Unparsable text falls back to 0 and the field is reset to match. A parsed "0.25" sets the
    // slider to 25, and JSlider keeps values outside 0..100 within its range; a changed slider
    // value then fires stateChanged, which rewrites the text.
    float value=0;
    try {
      value=Float.parseFloat(transparencyText.getText());
    } catch (final Exception ex) {
      transparencyText.setText(FORMATTER.format(0.0));
    }
    transparencySlider.setValue(Math.round(value * 100.f));
    value=0;
    try {
      value=Float.parseFloat(emissivityText.getText());
    } catch (final Exception ex) {
      emissivityText.setText(FORMATTER.format(0.0));
    }
    emissivitySlider.setValue(Math.round(value * 100.0f));
    // Shininess text is read as a fraction of 128 with a fallback of 0.3: "0.5" sets the slider to
    // 64, and bad input gives round(0.3*128) = 38.
    value=0.3f;
    try {
      value=Float.parseFloat(shininessText.getText());
    } catch (final Exception ex) {
      shininessText.setText(FORMATTER.format((double)0.3f));
    }
    shininessSlider.setValue(Math.round(value * 128.f));

    // Bad distance text falls back to the material's default distance; either value is rounded to
    // whole units for the slider.
    double distanceVal=tempMaterial.getDistanceDefault();
    try {
      distanceVal=(double)Float.parseFloat(distanceText.getText());
    } catch (final Exception ex) {
      distanceText.setText(FORMATTER.format(tempMaterial.getDistanceDefault()));
    }
    distanceSlider.setValue((int)Math.round(distanceVal));
    // Requested here as well as in stateChanged because setValue raises no change event when the
    // slider already holds that value, and radio, check-box and color changes move no slider.
    updater.updateSurface();
  }

  public Material getMaterial() {
    return tempMaterial;
  }

  /**
   * Must be called before the user can reveal a warning, because stateChanged repacks this pane at
   * that point.
   */
  public void setOptionPane(final JOptionPaneFocusable jopf) {
    this.jopf=jopf;
  }

  /**
   * Each slider value that differs from the current one fires stateChanged, which writes it into
   * tempMaterial; shininess 38.4 rounds to 38, about 0.3 of 128. setSelected on the radio buttons
   * raises no action event, so shading and polygon style reach tempMaterial only on the next
   * actionPerformed. Color and the overlay check box are left unchanged.
   */
  public void setToDefault() {
    shininessSlider.setValue(Math.round(38.4f));
    emissivitySlider.setValue(Math.round(0.0f));
    transparencySlider.setValue(Math.round(0.0f));
    distanceSlider.setValue((int)Math.round(tempMaterial.getDistanceDefault()));
    niceShadeButton.setSelected(true);
    fillOption.setSelected(true);
  }

  public float getThreshold() {
    // Empty or unparsable text yields Float.MIN_VALUE, the same value the constructor treats as
    // "no threshold".
    float val=Float.MIN_VALUE;
    try {
      val=Float.parseFloat(thresholdText.getText());
    } catch (final NumberFormatException nfe) {
    }
    return val;
  }
}
