/*
 * Shows and edits a viewer's histogram in its own window. The constructor takes the histogram from
 * the viewer, builds controls for bin count, range, ROI use, zero exclusion, auto binning and
 * transparency, and computes the first bins when the histogram is new or its overlay code differs
 * from the viewer's. `actionPerformed` routes every button, box and popup command by its action
 * string. `getCalculatedBinCount` rewrites the caller's range array and the shared
 * `distinctValueRange` field, which each later `updateStats` call then reads. Generate ROI, export
 * and import all use the histogram's eight-slot selection arrays (`getSelectedFirsts` and
 * `getSelectedSeconds`).
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.ImageStats;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * <p>Title: HistogramDialog.java</p>
 * <p>Description: Provides a window for viewing/editing a Histogram.</p>
 */

public class HistogramDialog extends JFrame implements ActionListener, KeyListener, PopupMenuListener, ViewerAssociated {

  //  Generated serial ID.
  private static final long serialVersionUID = 1L;
  
  //  References
  private MangoExecutive mango;
  /**
   * Source of the histogram, the current screen volume, the ROI state and the icons; the window
   * also registers itself with this viewer at the end of the constructor.
   */
  private MangoSliceViewer viewer;

  //  The histogram.
  private Histogram histogram;

  //  Popup menu for ROI button.
  private JPopupMenu popupROI;

  //  Components.
  private JTextField binCount, userMin, userMax;
  /**
   * The "Use ROI" box only counts when it is both selected and enabled; `updateROIEnabled` clears
   * and disables it whenever the viewer has no selected ROIs.
   */
  private JCheckBox useROIButton, excludeZero, integerBox;
  private JComboBox showBox;
  private JButton goButton, roiButton, cameraButton, generateROIButton, importButton, exportButton;
  private JSlider sliderTransparency;

  //  Images.
  BufferedImage arrowSelectorImage, arrowSelectorNotFocusedImage;

  //  Properties.
  private int roiColor;
  /**
   * Spacing between distinct data values. Only the integer-mode branch of `getCalculatedBinCount`
   * sets it, and every `updateStats` call passes it. It stays 0 until the first integer-mode
   * calculation, and later keeps its last value.
   */
  private double distinctValueRange;
  /**
   * Time in milliseconds when the ROI color popup was last canceled; the toggle button uses it to
   * avoid reopening the popup right after a click closed it.
   */
  private long popupROITimeCanceled;

  //  Histogram specifications.

  //  The preferred size of the histogram
  public static final Dimension HISTOGRAM_SIZE = new Dimension(350, 210);
  private final static Font FONT = new Font("SansSerif", Font.PLAIN, 12);
  private static final String DESCRIPTION = "Histogram";
  /**
   * One shared formatter for the min and max text fields, so constructor, Calculate and import all
   * show bounds the same way.
   */
  private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(1);

  //  Dimension specifications.
  public static final int MINIMUM_WIDTH = 550;
  /**
   * The component listener added in the constructor enforces these two minimums, and the window
   * placement code sizes with them.
   */
  public static final int MINIMUM_HEIGHT = 375;

//  Constructor.
  /**
   * HistogramDialog constructor.
   * @param parent MangoExecutive
   * @param aViewer MangoSliceViewer
   */
  public HistogramDialog(MangoExecutive parent, MangoSliceViewer aViewer) {

    mango = parent;
    viewer = aViewer;

    //  Get histogram and set parent frame.
    histogram = viewer.getHistogram();
    // The histogram keeps this frame as its parent until the window closes, when the close
    // handlers reset it to null.
    histogram.setParentFrame(this);
    
    // Set the color of the histogram.
    histogram.setColor(0);
    
    // Create GUI components.
    binCount = new TextFieldSpecial("" + histogram.getNumBins(), 4);
    binCount.setFont(FONT);
    binCount.setMaximumSize(binCount.getPreferredSize());
    userMin = new TextFieldSpecial("" + histogram.getBinsMin(), 5);
    userMin.setFont(FONT);
    userMin.setMaximumSize(userMin.getPreferredSize());
    userMax = new TextFieldSpecial("" + histogram.getBinsMax(), 5);
    userMax.setFont(FONT);
    userMax.setMaximumSize(userMax.getPreferredSize());
    final JLabel binCountLabel = new JLabel("Bins");
    binCountLabel.setFont(FONT);
    final JLabel userMinLabel = new JLabel("Min");
    userMinLabel.setFont(FONT);
    final JLabel userMaxLabel = new JLabel("Max");
    userMaxLabel.setFont(FONT);
    useROIButton = new JCheckBox("Use ROI");
    useROIButton.setVerticalTextPosition(JCheckBox.TOP);
    useROIButton.setHorizontalTextPosition(JCheckBox.CENTER);
    useROIButton.setFocusable(false);
    useROIButton.setFont(FONT);
    useROIButton.setActionCommand("use roi");
    useROIButton.addActionListener(this);
    updateUseVOIButton();
    excludeZero = new JCheckBox("Exclude Zero");
    excludeZero.setVerticalTextPosition(JCheckBox.TOP);
    excludeZero.setHorizontalTextPosition(JCheckBox.CENTER);
    excludeZero.setFocusable(false);
    excludeZero.setFont(FONT);
    integerBox = new JCheckBox("Auto Binning");
    integerBox.setVerticalTextPosition(JCheckBox.TOP);
    integerBox.setHorizontalTextPosition(JCheckBox.CENTER);
    integerBox.setFocusable(false);
    integerBox.setFont(FONT);
    integerBox.setActionCommand("Integer Mode");
    integerBox.addActionListener(this);

    // Integer mode is engaged by default for a scaled volume that is not dirty.
    boolean isInteger = viewer.getCurrentScreenVol().getVolume().getImageType().getByteType() != 4 &&
                        viewer.getCurrentScreenVol().getVolume().getImageRange().hasGlobalDataScaleSlope() &&
                        !viewer.getCurrentScreenVol().getVolume().isDirty();
    // The checkbox state chooses between the two branches of `getCalculatedBinCount` for the first
    // calculation below. Integer mode needs a byte type other than code 4, a global data scale
    // slope and a volume that is not dirty.
    integerBox.setSelected(isInteger);

    // Bin count text field is disabled if integer mode is in effect.
    binCount.setEnabled(!isInteger);

    // Exclude zero is selected by default if the selected range crosses zero.
    if (histogram.getBinsMin() <= 0 && histogram.getBinsMax() >= 0) excludeZero.setSelected(true);
    
    // The "Calculate" command runs the validate-and-recompute path in `actionPerformed`. It does
    // nothing while the histogram reports it is still calculating.
    goButton = new JButton("Calculate");
    goButton.setActionCommand("Calculate");
    goButton.addActionListener(this);
    goButton.setFocusable(false);
    goButton.setFont(FONT);
    final JPanel binCountLabelPanel = new JPanel();
    binCountLabelPanel.setLayout(new BoxLayout(binCountLabelPanel, BoxLayout.X_AXIS));
    binCountLabelPanel.add(Box.createHorizontalGlue());
    binCountLabelPanel.add(binCountLabel);
    binCountLabelPanel.add(Box.createHorizontalGlue());
    final JPanel binCountTextFieldPanel = new JPanel();
    binCountTextFieldPanel.setLayout(new BoxLayout(binCountTextFieldPanel, BoxLayout.X_AXIS));
    binCountTextFieldPanel.add(Box.createHorizontalGlue());
    binCountTextFieldPanel.add(binCount);
    binCountTextFieldPanel.add(Box.createHorizontalGlue());
    final JPanel binCountPanel = new JPanel();
    binCountPanel.setLayout(new BoxLayout(binCountPanel, BoxLayout.Y_AXIS));
    binCountPanel.add(binCountLabelPanel);
    binCountPanel.add(binCountTextFieldPanel);
    final JPanel userMinLabelPanel = new JPanel();
    userMinLabelPanel.setLayout(new BoxLayout(userMinLabelPanel, BoxLayout.X_AXIS));
    userMinLabelPanel.add(Box.createHorizontalGlue());
    userMinLabelPanel.add(userMinLabel);
    userMinLabelPanel.add(Box.createHorizontalGlue());
    final JPanel userMinTextFieldPanel = new JPanel();
    userMinTextFieldPanel.setLayout(new BoxLayout(userMinTextFieldPanel, BoxLayout.X_AXIS));
    userMinTextFieldPanel.add(Box.createHorizontalGlue());
    userMinTextFieldPanel.add(userMin);
    userMinTextFieldPanel.add(Box.createHorizontalGlue());
    final JPanel userMinPanel = new JPanel();
    userMinPanel.setLayout(new BoxLayout(userMinPanel, BoxLayout.Y_AXIS));
    userMinPanel.add(userMinLabelPanel);
    userMinPanel.add(userMinTextFieldPanel);
    final JPanel userMaxLabelPanel = new JPanel();
    userMaxLabelPanel.setLayout(new BoxLayout(userMaxLabelPanel, BoxLayout.X_AXIS));
    userMaxLabelPanel.add(Box.createHorizontalGlue());
    userMaxLabelPanel.add(userMaxLabel);
    userMaxLabelPanel.add(Box.createHorizontalGlue());
    final JPanel userMaxTextFieldPanel = new JPanel();
    userMaxTextFieldPanel.setLayout(new BoxLayout(userMaxTextFieldPanel, BoxLayout.X_AXIS));
    userMaxTextFieldPanel.add(Box.createHorizontalGlue());
    userMaxTextFieldPanel.add(userMax);
    userMaxTextFieldPanel.add(Box.createHorizontalGlue());
    final JPanel userMaxPanel = new JPanel();
    userMaxPanel.setLayout(new BoxLayout(userMaxPanel, BoxLayout.Y_AXIS));
    userMaxPanel.add(userMaxLabelPanel);
    userMaxPanel.add(userMaxTextFieldPanel);
    final JPanel useROIPanel = new JPanel();
    useROIPanel.setLayout(new BoxLayout(useROIPanel, BoxLayout.X_AXIS));
    useROIPanel.add(useROIButton);
    final JPanel excludeZeroPanel = new JPanel();
    excludeZeroPanel.setLayout(new BoxLayout(excludeZeroPanel, BoxLayout.X_AXIS));
    excludeZeroPanel.add(excludeZero);
    final JPanel integerBoxPanel = new JPanel();
    integerBoxPanel.setLayout(new BoxLayout(integerBoxPanel, BoxLayout.X_AXIS));
    integerBoxPanel.add(integerBox);
    final JPanel goButtonPanel = new JPanel();
    goButtonPanel.add(goButton);
    final JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
    buttonsPanel.add(Box.createHorizontalStrut(8));
    buttonsPanel.add(binCountPanel);
    buttonsPanel.add(Box.createHorizontalGlue());
    buttonsPanel.add(userMinPanel);
    buttonsPanel.add(Box.createHorizontalGlue());
    buttonsPanel.add(userMaxPanel);
    buttonsPanel.add(Box.createHorizontalGlue());
    buttonsPanel.add(useROIPanel);
    buttonsPanel.add(Box.createHorizontalGlue());
    buttonsPanel.add(excludeZeroPanel);
    buttonsPanel.add(Box.createHorizontalGlue());
    buttonsPanel.add(integerBoxPanel);
    buttonsPanel.add(Box.createHorizontalGlue());
    buttonsPanel.add(goButton);
    buttonsPanel.add(Box.createHorizontalStrut(8));
    // Shows the icon of the current ROI color. Clicking it opens `popupROI`, whose items send
    // "roiButtonChosen" plus an index.
    roiButton = new JButtonSquare(viewer.getToolBox().getIconROIs()[0], false, mango);
    roiButton.setFocusable(false);
    roiButton.setActionCommand("roiButtonToggle");
    roiButton.addActionListener(this);
    cameraButton = new JButtonSquare(viewer.getToolBox().getIconCamera()[0], false, mango);
    cameraButton.setFocusable(false);
    cameraButton.setActionCommand("cameraButton");
    cameraButton.addActionListener(this);
    cameraButton.setPressedIcon(viewer.getToolBox().getIconCamera()[1]);
    // The item order fixes the indices 0, 1 and 2 that the "show box" branch maps to data,
    // derivative and cumulative modes.
    showBox = new JComboBox(new String[] {"Data", "Rate", "Cumulative"});
    showBox.setFocusable(false);
    showBox.setActionCommand("show box");
    showBox.addActionListener(this);
    showBox.setEditable(false);
    showBox.setFont(FONT);
    showBox.setPrototypeDisplayValue(" Cumulative ");
    showBox.setMaximumSize(showBox.getPreferredSize());

    //  A missing image file is ignored.
    try {
      // If the resource is missing, `getResource` returns null and `ImageIO.read` throws. The
      // catch leaves the image field null.
      arrowSelectorImage = ImageIO.read(HistogramDialog.class.getResource("images/arrow.gif"));
    } catch (Exception ex) {}
    try {
      arrowSelectorNotFocusedImage = ImageIO.read(HistogramDialog.class.getResource("images/arrow_not_focused.gif"));
    } catch (Exception ex) {}

    //  Reset the transparency of a histogram that has not been initialized.
    if (!histogram.initialized) histogram.setTransparency(0);

    // Slider UI that exposes the thumb and track bounds.
    class BasicSliderUISpecial extends BasicSliderUI {
      BasicSliderUISpecial(JSlider slider) {
        super(slider);
      }
      /**
       * Expose the UI's protected thumb and track rectangles so the slider can place its text next
       * to them.
       */
      Rectangle getThumbRect() {return thumbRect;}
      Rectangle getTrackRect() {return trackRect;}
    }

    // Make special class for the transparency slider.
    class JSliderSpecial extends JSlider implements ChangeListener {
      private static final long serialVersionUID = 1L;
      /**
       * Taken from the UI once in the constructor and read on every paint to place the hover value
       * or the label.
       */
      private final Rectangle thumbRect, trackRect;
      private final DecimalFormat decimalFormat = new DecimalFormat("0.0");
      private boolean mouseIn;
      /**
       * Installs the exposing UI before reading its rectangles. The slider listens to itself for
       * value changes and tracks mouse entry so paint can switch text.
       */
      JSliderSpecial(int orient, int min, int max, int val) {
        super(orient, min, max, val);
        setUI(new BasicSliderUISpecial(this));
        thumbRect = ((BasicSliderUISpecial)getUI()).getThumbRect();
        trackRect = ((BasicSliderUISpecial)getUI()).getTrackRect();
        addChangeListener(this);
        addMouseListener(new MouseAdapter() {
          public void mouseEntered(MouseEvent me) {
            mouseIn = true;
            repaint();
          }
          public void mouseExited(MouseEvent me) {
            mouseIn = false;
            repaint();
          }
        });
      }
      public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D)g;
        g2d.setFont(new Font(mango.getFontType(), Font.PLAIN, 10));
        if (isEnabled() == true) g2d.setColor(Color.BLACK);
        else g2d.setColor(Color.GRAY);
        // While hovered, the slider shows its value as a fraction of 100; a value of 40 is drawn
        // as "0.4" just left of the thumb. Otherwise it shows the word Transparency over the
        // track.
        if (mouseIn == true) g2d.drawString(decimalFormat.format(getValue()/100.0), thumbRect.x - 2, thumbRect.y + 2);
        else g2d.drawString("Transparency", trackRect.x, trackRect.y + 2);
      }
      /**
       * Sends the value to the histogram only when it differs from the histogram's current
       * transparency. This avoids redundant updates when the slider fires for a value that is
       * already applied.
       */
      public void stateChanged(ChangeEvent ce) {
        int oldVal = histogram.getTransparency();
        int newVal = getValue();
        if (newVal != oldVal) {
          histogram.updateTransparency(newVal);
          repaint();
        }
      }
    }

    
    // Create transparency slider.
    sliderTransparency = new JSliderSpecial(JSlider.HORIZONTAL, 0, 100, histogram.getTransparency());
    sliderTransparency.setMajorTickSpacing(10);
    sliderTransparency.setSnapToTicks(true);
    sliderTransparency.setPreferredSize(new Dimension(80, 30));
    sliderTransparency.setMaximumSize(new Dimension(80, 30));
    sliderTransparency.setFocusable(false);
    sliderTransparency.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
    final JPanel sliderPanel = new JPanel();
    sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.Y_AXIS));
    sliderPanel.add(sliderTransparency);
    generateROIButton = new JButton("Generate ROI");
    generateROIButton.setFocusable(false);
    generateROIButton.setActionCommand("generate");
    generateROIButton.addActionListener(this);
    generateROIButton.setPressedIcon(viewer.getToolBox().getIconCamera()[1]);
    generateROIButton.setFont(FONT);
    importButton = new JButton("Import...");
    importButton.setFocusable(false);
    importButton.setActionCommand("import");
    importButton.addActionListener(this);
    importButton.setFont(FONT);
    exportButton = new JButton("Export...");
    exportButton.setFocusable(false);
    exportButton.setActionCommand("export");
    exportButton.addActionListener(this);
    exportButton.setFont(FONT);
    // The popup must exist before the ROI toggle command can show it.
    makeROIPopupMenu();
    final JPanel squareButtonsPanel = new JPanel();
    squareButtonsPanel.setLayout(new BoxLayout(squareButtonsPanel, BoxLayout.X_AXIS));
    squareButtonsPanel.add(roiButton);
    // The camera button is added only outside applet mode; the Ctrl/Cmd+P shortcut clicks it
    // either way.
    if (!mango.isApplet()) squareButtonsPanel.add(cameraButton);
    final JPanel buttonsPanelLower = new JPanel();
    buttonsPanelLower.setLayout(new BoxLayout(buttonsPanelLower, BoxLayout.X_AXIS));
    buttonsPanelLower.add(Box.createHorizontalGlue());
    buttonsPanelLower.add(sliderPanel);
    buttonsPanelLower.add(Box.createHorizontalGlue());
    buttonsPanelLower.add(showBox);
    buttonsPanelLower.add(Box.createHorizontalGlue());
    buttonsPanelLower.add(generateROIButton);
    if (!mango.isApplet()) {
      buttonsPanelLower.add(Box.createHorizontalGlue());
      buttonsPanelLower.add(exportButton);
    }
    buttonsPanelLower.add(Box.createHorizontalGlue());
    buttonsPanelLower.add(squareButtonsPanel);
    buttonsPanelLower.add(Box.createHorizontalGlue());
    final JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
    optionsPanel.add(Box.createVerticalStrut(4));
    optionsPanel.add(buttonsPanel);
    optionsPanel.add(buttonsPanelLower);
    optionsPanel.add(Box.createVerticalStrut(4));
    // Caps the options strip at 75 pixels tall, so the vertical box layout gives extra height to
    // the histogram above it.
    optionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 75));
    Utilities.colorBackgroundOfAllComponents(optionsPanel, mango.getPanelOutsideColor(), true);
    squareButtonsPanel.setBackground(Color.WHITE);

    final JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    mainPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    // The histogram is itself a component and is placed directly above the controls.
    mainPanel.add(histogram);
    mainPanel.add(optionsPanel);
    final JPanel mainPanelOut = new JPanel(new BorderLayout());
    mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    mainPanelOut.add(mainPanel, BorderLayout.CENTER);
    mainPanelOut.setBackground(mango.getPanelOutsideColor());
    
    // Generate ROI starts disabled; only `updateROIGenerate` turns it on.
    updateROIGenerate(false);
    
    // Set window properties.

    //  Set the title.
    setTitle("Histogram: " + viewer.getImageTitle());

    //  Add components to frame.
    getContentPane().add(mainPanelOut, BorderLayout.CENTER);
    
    // Set the background of this window.
    setBackground(mango.getPanelOutsideColor());

    //  Size the frame.
    pack();

    // Allow the window to be resized.
    setResizable(true);

    //  Tell the AWT that when the user closes the frame, the window
    //  should be disposed.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // Add listeners.
    addKeyListener(this);

    //  Set the location of the dialog.
    final Frame frame = viewer.getFrame();
    // Frame can be null.
    if (frame != null) {
      // Placed next to the viewer's frame when there is one, centered on the applet otherwise;
      // with neither, the default location stays.
      setLocation(DisplayInfo.getNextWindowLocation(frame, new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT), null));
    } else if (mango.isApplet()) {
      setLocation(DisplayInfo.getCenterDialogLocation((Component)mango, new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT)));
    }

    // Set the application icon.
    setIconImage(Constants.APP_ICON.getImage());

    //  Make the histogram visible.
    setVisible(true);

    //  Give the frame focus.
    validate();
    // Focus goes to the frame because this window's own key listener handles the arrow, space and
    // shortcut keys.
    requestFocus();
    toFront();
    repaint();

    //  Component listener to guarantee minimum size for the frame.
    addComponentListener(new ComponentAdapter() {
      // Pushes back only the dimension that is too small. A drag to 400 by 500 becomes 550 by 500,
      // and 400 by 300 becomes 550 by 375.
      public void componentResized(ComponentEvent ce) {
        final Dimension dim = getSize();
        if (dim.width < MINIMUM_WIDTH && dim.height >= MINIMUM_HEIGHT) setSize(MINIMUM_WIDTH, dim.height);
        else if (dim.width >= MINIMUM_WIDTH && dim.height < MINIMUM_HEIGHT) setSize(dim.width, MINIMUM_HEIGHT);
        else if (dim.width < MINIMUM_WIDTH && dim.height < MINIMUM_HEIGHT) setSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);
      }
    });

    //  Add window listener.
    addWindowListener(new WindowAdapter() {
      // Turns on the viewer's histogram overlay and syncs the Use ROI box with the viewer's ROI
      // selection once the window first shows.
      public void windowOpened(WindowEvent we) {
        viewer.setHistogramOverlayState(true);
        updateROIEnabled();
      }
      public void windowClosing(WindowEvent we) {
        // Cleanup runs only while the window is still showing. Once dispose has hidden the frame,
        // a later close event does not repeat the overlay reset and repaint.
        if (isVisible() == true) {
          viewer.setHistogramOverlayState(false);
          histogram.setParentFrame(null);
          viewer.updateViewer();
        }
      }
      public void windowClosed(WindowEvent we) {
        if (isVisible() == true) {
          viewer.setHistogramOverlayState(false);
          histogram.setParentFrame(null);
          viewer.updateViewer();
        }
      }
    });

    //  Calculate the initial bounds and bar count for the Histogram,
    //  if necessary.
    if (histogram.initialized == false || histogram.getCurrentOverlayCode() != viewer.getCurrentOverlayCode()) {

      //  Set the minimum and maximum values.
      setUserMin(viewer.getCurrentScreenVol().getScreenMin());
      setUserMax(viewer.getCurrentScreenVol().getScreenMax());

      // The same array is passed to `getCalculatedBinCount`, which may clamp and realign both ends
      // in place. The bounds set afterward therefore come from this array, not from the screen
      // values.
      final double[] range = new double[] {viewer.getCurrentScreenVol().getScreenMin(), viewer.getCurrentScreenVol().getScreenMax()};

      //  Set the number of bins in the histogram, and update both
      //  the histogram and the histogram num bins text field.
      histogram.setNumBins(getCalculatedBinCount(range));
      // Writes back the computed count so the field matches the histogram, which matters in
      // integer mode where the count is derived.
      binCount.setText("" + histogram.getNumBins());

      //  Set the minimum and maximum to be displayed on the text
      //  boxes to be what will be used in the calculation, and
      //  update the min and max text fields.
      setUserMin(range[0]);
      // Shows the adjusted range, replacing the screen min and max written just above.
      setUserMax(range[1]);

      //  Set the minimum histogram bound.
      histogram.setBinsMin(range[0]);

      //  Set the maximum histogram bound.
      histogram.setBinsMax(range[1]);

      //  Set the histogram object so that it is initialized with the
      //  current volume stats.
      histogram.setStats(ImageStats.getImageStats(viewer.getCurrentScreenVol().getVolume()));

      //  Explicitly set to the current overlay code so the initialized
      //  check works next time this window opens.
      histogram.setSelectedOverlayCode(viewer.getCurrentOverlayCode());

      //  Calculate the histogram bin values without using an ROI.
      histogram.updateStats(false,
                            true,
                            excludeZero.isSelected(),
                            integerBox.isSelected(),
                            distinctValueRange);

    }

    //  Cause this Frame to be associated to the viewer object.
    viewer.associateWindow(this);

  }

  /**
   * Determines the number of bins to be used in histogram and adjusts the min and max bounds as needed for
   * integer mode.
   * @param range double[] range (where the first element contains the minimum data value and the second contains
   * the maximum.
   * @return int - the number of bins to be used in the histogram. */
  public int getCalculatedBinCount(double[] range) {
    /*  Determine the number of bins to be used, and the min and
        max over which to calculate the histogram. */
    if (integerBox.isSelected()) {
      // Clamps the range to the volume's actual data min and max before aligning it to distinct
      // values.
      checkMinMax(range);
      //  Use the data scales slopes array ONLY for calculating the number of bins.
      distinctValueRange = viewer.getCurrentScreenVol().getVolume().getImageRange().getDataScaleSlopes()[0];
      // Example with slope 2 and range [1, 10]: the difference is 9, numBinsVal is 9/2+1 = 5.5,
      // and its ceiling is 6.
      double screenDiff = Math.abs(range[1]-range[0]);
      double numBinsVal = screenDiff/distinctValueRange + 1;
      double numBinsValCeil = Math.ceil(numBinsVal);
      /*  The new min is set first, assuming that the maximum
          should be retained and the number of bins should be
          increased. */
      range[0] = range[0] - (numBinsValCeil-numBinsVal)*distinctValueRange;
      // Continuing the example: the low end moves down by (6-5.5)*2 = 1 to 0, and the high end
      // becomes 0 + 5*2 = 10. There is one bin per distinct value from 0 to 10.
      range[1] = range[0] + (numBinsValCeil-1)*distinctValueRange;
      //  If either the minimum or maximum is not aligned exactly with
      //  a distinct value, then this needs to ensure that they are
      //  aligned (e.g., this could occur with screen min and screen
      //  max being set independently for float or rescaled range, and
      //  then using integer mode).
      range[0] = Math.round(range[0]/distinctValueRange)*distinctValueRange;
      // Rounding each end to the nearest multiple of the slope leaves already aligned ends
      // unchanged; 0 and 10 stay put in the example.
      range[1] = Math.round(range[1]/distinctValueRange)*distinctValueRange;
      numBinsVal = numBinsValCeil;
      /*  For multi-byte data, halve the number of bins until it is
          no more than twice 128. */
      double factor;
      // For multi-byte voxels the count is halved while it is more than 256. For example, 1000
      // becomes 500, then 250, and stops; single-byte data keeps the full count.
      if (viewer.getCurrentScreenVol().getVolume().getImageType().getNumBytesPerVoxel() > 1) {
        factor = numBinsVal/128;
        while (factor > 2) {
          numBinsVal = numBinsVal/2;
          factor = numBinsVal/128;
        }
      }
      // This branch does not check the 1 to 1024 limit; only the Calculate path rejects counts
      // outside it.
      return(int)Math.round(numBinsVal);
    } else {
      //  Number of bins MUST range between 1 and 1,024.
      int numBins = 128;
      // Text that does not parse as an integer falls back to 128. Range checking is left to the
      // caller.
      try {numBins = Integer.parseInt(binCount.getText());} catch (Exception ex) {}
      return numBins;
    }
  }

  /**
   * Checks to be sure that image min and max are within range before using these values as Histogram min and max
   * values.
   * @param range double[] */
  public void checkMinMax(double[] range) {
    final double imageMin = viewer.getCurrentScreenVol().getVolume().getImageMin();
    final double imageMax = viewer.getCurrentScreenVol().getVolume().getImageMax();
    // Only the ends outside the data range move. With data from 0 to 255, a range of [-10, 300]
    // becomes [0, 255].
    if (range[0] < imageMin) range[0] = imageMin;
    if (range[1] > imageMax) range[1] = imageMax;
  }

  /**
   *  Returns whether the Use ROI box is selected.
   * @return boolean
   */
  public boolean isUsingROI() {return(useROIButton.isSelected());}

  /**
   *  Currently has no effect.
   */
  public void updateVOIButtonsText() {
  }

  /**
   *  Currently has no effect.
   */
  public void updateUseVOIButton() {
  }

  /**
   *  Called on various events.
   *
   * @param ae ActionEvent
   */
  public void actionPerformed(ActionEvent ae) {

    // Auto binning derives the count, so the manual bin field is locked while it is checked.
    if (ae.getActionCommand().equals("Integer Mode")) {
      binCount.setEnabled(!integerBox.isSelected());
    } else if (ae.getActionCommand().equals("Calculate")) {
      // Skips the request while a previous calculation is still running. Otherwise it clears the
      // current bin selection and its overlay before parsing the new settings.
      if (!histogram.isCalculating) {

        //  Clear ROI.
        clearData();

        boolean everythingOk = true;
        int numBinsText = 0;
        double binsMinText = 0, binsMaxText = 0;
        try {
          binsMinText = Double.parseDouble(userMin.getText().trim());
          binsMaxText = Double.parseDouble(userMax.getText().trim());
          final double[] range = {binsMinText, binsMaxText};
          // `getCalculatedBinCount` may rewrite both ends of the range, so the adjusted values are
          // read back from the array. They are written to the fields before validation, so the
          // fields show them even if the check fails.
          numBinsText = getCalculatedBinCount(range);
          binsMinText = range[0];
          binsMaxText = range[1];
          binCount.setText("" + numBinsText);
          setUserMin(range[0]);
          setUserMax(range[1]);
          // A valid request needs 1 to 1024 bins and a min strictly below the max. Anything else,
          // including unparsable text, ends in `histogram.paintError`.
          if (numBinsText < 1 || numBinsText > 1024) everythingOk = false;
          if (binsMinText >= binsMaxText) everythingOk = false;
        } catch (Exception ex) {
          everythingOk = false;
        }
        if (everythingOk) {
          histogram.setNumBins(numBinsText);
          histogram.setBinsMin(binsMinText);
          histogram.setBinsMax(binsMaxText);
          boolean useROI = useROIButton.isSelected() && useROIButton.isEnabled();
          histogram.updateStats(useROI,
                                true,
                                excludeZero.isSelected(),
                                integerBox.isSelected(),
                                distinctValueRange);
          requestFocus();
        }
        else histogram.paintError();
      }
    } else if (ae.getActionCommand().equals("show box")) {
      // Index 0 maps to data mode, 1 to derivatives (shown as "Rate") and 2 to cumulatives,
      // matching the order of the combo box items.
      final int selectedIndex = showBox.getSelectedIndex();
      if (selectedIndex == 0) histogram.setAsDataMode();
      else if (selectedIndex == 1) histogram.setAsDerivativesMode();
      else if (selectedIndex == 2) histogram.setAsCumulativesMode();

    } else if (ae.getActionCommand().equals("use roi")) {

      //  Set slices to painted.
      viewer.updateViewer();

    } else if (ae.getActionCommand().indexOf("roiButtonChosen") != -1) {

      // "roiButtonChosen" has 15 characters, so the rest of the command is the color index;
      // "roiButtonChosen3" yields 3. The histogram is redrawn in that color.
      roiColor = Integer.parseInt(ae.getActionCommand().substring(15));
      roiButton.setIcon(viewer.getToolBox().getIconROIs()[roiColor]);
      histogram.setColor(roiColor);
      histogram.repaint();

    } else if (ae.getActionCommand().equals("roiButtonToggle")) {

      // Don't reopen the popup if it was canceled just before this click.
      long timeSinceCancel = new Date().getTime() - popupROITimeCanceled;
      // A click on the button while the popup is open first cancels the popup. The 250 ms window
      // stops the same click from reopening it, so the button acts as a toggle.
      if (timeSinceCancel>250) popupROI.show(roiButton, 2, 35);

    } else if (ae.getActionCommand().equals("cameraButton")) {
      // Whether Shift was held is passed to the capture call.
      boolean isShiftDown = (ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
      mango.doCapture(isShiftDown, histogram);

    } else if (ae.getActionCommand().equals("clear")) {
      //  Clear ROI.
      clearData();
      repaint();

    } else if (ae.getActionCommand().equals("generate")) {
      // Each of the eight color slots holds a first and a second selected bin index, with -1 for
      // none. `mins` and `maxs` give each bin's value bounds.
      final int[] firstBins = histogram.getSelectedFirsts();
      final int[] secondBins = histogram.getSelectedSeconds();
      final double[] mins = histogram.getBinMins();
      final double[] maxs = histogram.getBinMaxs();
      int count = 0;
      // Get the number of ROIs to be created.
      for (int ctr=0; ctr<8; ctr++) {
        // The first pass only counts used slots, so the threshold arrays are sized exactly.
        if (firstBins[ctr]!=-1) count++;
      }
      double[] threshMins = new double[count];
      double[] threshMaxs = new double[count];
      int[] colors = new int[count];
      int threshCtr = 0;
      for (int ctr=0; ctr<8; ctr++) {
        if (firstBins[ctr]!=-1) {
          // A range was specified.
          if (secondBins[ctr]!=-1) {
            // Lower # was selected first.
            if (firstBins[ctr]<secondBins[ctr]) {
              // Either click order gives the same span. Firsts 7 and seconds 3 give the range from
              // `mins[3]` to `maxs[7]`, as does the reverse.
              threshMins[threshCtr] = mins[firstBins[ctr]];
              threshMaxs[threshCtr] = maxs[secondBins[ctr]];
            }
            // Higher # was selected first.
            else {
              threshMins[threshCtr] = mins[secondBins[ctr]];
              threshMaxs[threshCtr] = maxs[firstBins[ctr]];
            }
          }
          // Only a single bin was selected.
          else {
            threshMins[threshCtr] = mins[firstBins[ctr]];
            threshMaxs[threshCtr] = maxs[firstBins[ctr]];
          }
          colors[threshCtr] = ctr;
          threshCtr++;
        }
      }
      int colorBound;
      // With Use ROI checked, generation is bounded by the viewer's current ROI; -1 means
      // unbounded.
      if (useROIButton.isSelected()) colorBound = viewer.getCurrentROI();
      else colorBound = -1;
      // In VOI mode the ROIs cover the whole volume. Otherwise they are made on the main slice in
      // its current direction.
      if (viewer.isVOIMode()) viewer.doRangeMultipleROI(threshMins, threshMaxs, colors, colorBound);
      else viewer.doRangeMultipleROI(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), threshMins, threshMaxs, colors, colorBound);
      //  Clear ROI.
      clearData();
      repaint();

    } else if (ae.getActionCommand().equals("export")) {
      // The suggested name cuts at the first dot. A loaded "brain.nii.gz" suggests
      // "brain_histogram.csv" in the same folder.
      final File oldFile = viewer.getLoadedFile();
      final String fileName = oldFile.getName();
      File selectedFile = null;
      File startFile = null;
      if (fileName.indexOf(".")!=-1) startFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf(".")) + "_histogram.csv");
      else startFile = new File(oldFile.getParent(), fileName + "_histogram.csv");
      selectedFile = mango.makeSaveFileChooser(viewer.getSaveDirectory(), startFile.getName());
      if (selectedFile!=null) {
        PrintWriter writer = null;
        try {
          // Comma-separated output with a header row and one row per bin.
          writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
          String labels, string;
          final int numBins = histogram.getNumBins();
          final int[] bins = histogram.getBins();
          final double[] mins = histogram.getBinMins();
          final int[] firstBins = histogram.getSelectedFirsts();
          final int[] secondBins = histogram.getSelectedSeconds();
          labels = "Bin Minimum,Bin Count";
          // Find the maximum color.
          int highestColor = -1;
          // Header columns for ROI names run only up to the highest color slot that has a
          // selection.
          for (int ctr=0; ctr<8; ctr++) if (firstBins[ctr]!=-1) highestColor = ctr;
          // Write the labels for columnar data.
          for (int ctr=0; ctr<=highestColor; ctr++) labels += "," + ROIManager.roiNames[ctr];
          writer.println(labels);
          for (int ctr=0; ctr<numBins; ctr++) {
            // Each row starts with the bin's lower bound and its count. One cell per color slot
            // follows, all eight of them.
            string = "" + mins[ctr] + "," + bins[ctr];
            for (int ctrColor=0; ctrColor<8; ctrColor++) {
              if (firstBins[ctrColor]!=-1) {
                if (secondBins[ctrColor]!=-1) {
                  // A cell gets "x" when the bin lies within the slot's selected span, inclusive
                  // at both ends in either click order, or equals its single selected bin.
                  if (ctr>=Math.min(firstBins[ctrColor], secondBins[ctrColor]) && ctr<=Math.max(firstBins[ctrColor], secondBins[ctrColor])) string += ",x";
                  else string+= ",";
                } else {
                  if (ctr==firstBins[ctrColor]) string += ",x";
                  else string+= ",";
                }
              } else string += ",";
            }
            writer.println(string);
          }
        } catch (Exception ex) {
          System.err.println("Problem writing histogram file!");
          System.err.println("export: " + ex.getMessage());
          viewer.showErrorDialog("Problem writing histogram file!", "File Write Error");
          return;
        } finally {
          // Closes in every case. The catch above returns early after reporting, and a writer left
          // null by a failed open throws inside this try, which is swallowed.
          try {writer.close();} catch (Exception ex) {}
        }
      }
    } else if (ae.getActionCommand().equals("import")) {
      // Import reads tab-separated text, one line per bin. Each line starts with the bin's lower
      // bound, and tokens containing "s" mark color selections.
      final File selectedFile = mango.makeOpenFileChooser(new String[] {".txt"}, mango.getLoadFileDirectory(), "Text Files");
      if (selectedFile!=null) {
        BufferedReader reader = null;
        boolean useROI = false;
        try {
          reader = new BufferedReader(new FileReader(selectedFile));
          // The arrays are fetched before `clearSelectedState`, and the marker parsing below
          // writes into them.
          final int[] selectedFirsts = histogram.getSelectedFirsts();
          final int[] selectedSeconds = histogram.getSelectedSeconds();
          histogram.clearSelectedState();
          viewer.clearHistogram();
          viewer.setShowHistogram(true);
          String line = null;
          String[] strings = null;
          double min = 0;
          double size = 0;
          int count = 0;
          line = reader.readLine();
          strings = line.split("\t");
          // The first line's leading value becomes the histogram minimum; its markers belong to
          // bin 0.
          min = Double.parseDouble(strings[0]);
          readSelectionMarkers(line.trim().split("\t"), 0, selectedFirsts, selectedSeconds);
          line = reader.readLine();
          strings = line.split("\t");
          // The bin width is the second line's leading value minus the first's; later lines'
          // values are not read, only their markers.
          size = Double.parseDouble(strings[0])-min;
          readSelectionMarkers(line.trim().split("\t"), 1, selectedFirsts, selectedSeconds);
          // Two lines are consumed; the third is bin index 2.
          count = 2;
          line = reader.readLine();
          line = line.trim();
          // A blank line counts as the end of the data, just like end of file.
          if (line.length()<1) line = null;
          if (line!=null) readSelectionMarkers(line.split("\t"), 2, selectedFirsts, selectedSeconds);
          // Each loop pass first counts the line just handled, then reads the next. `count` ends
          // equal to the number of data lines, since the pass that reads end of file or a blank
          // line still adds the last handled line.
          while (line!=null) {
            count++;
            line = reader.readLine();
            if (line!=null) {
              line = line.trim();
              if (line.length()<1) line = null;
              if (line!=null) {
                strings = line.split("\t");
                for (int ctr=0; ctr<strings.length; ctr++) {
                  if (strings[ctr].indexOf("s")!=-1) {
                      // Same rule as `readSelectionMarkers`: "s3" refers to color slot 2, and its
                      // first sighting sets the start bin while later ones move the end bin.
                      int val = Integer.parseInt(strings[ctr].substring(1))-1;
                    // First time, store starting index.
                    if (selectedFirsts[val]==selectedSeconds[val]) selectedFirsts[val] = count;
                    // Otherwise, update ending index.
                      else selectedSeconds[val] = count;
                  }
                }
              }
            }
          }
          // The maximum is extended to cover every line at the first two lines' spacing. Values
          // 10, 12, 14, 16 give 4 bins from 10 to 18.
          histogram.setNumBins(count);
          histogram.setBinsMin(min);
          histogram.setBinsMax(min+size*count);
          binCount.setText("" + count);
          userMin.setText(formatter.format(min));
          userMax.setText(formatter.format(min+size*count));
          useROI = useROIButton.isSelected() && useROIButton.isEnabled();
          // Passes false for the second flag, where the Calculate, constructor and failure paths
          // pass true.
          histogram.updateStats(useROI,
                                false,
                                excludeZero.isSelected(),
                                integerBox.isSelected(),
                                distinctValueRange);
        } catch (Exception ex) {
          // On any read or parse failure, the partial selection is dropped and the stats are
          // recomputed with the usual flags before the error is reported.
          histogram.clearSelectedState();
          useROI = useROIButton.isSelected() && useROIButton.isEnabled();
          histogram.updateStats(useROI,
                                true,
                                excludeZero.isSelected(),
                                integerBox.isSelected(),
                                distinctValueRange);
          System.err.println("Problem reading histogram file!");
          System.err.println("import: " + ex.getMessage());
          viewer.showErrorDialog("Problem reading histogram file!", "File Read Error");
          return;
        } finally {
          try {reader.close();} catch (Exception ex) {}
        }
      }
    }
  }

  /**
   * Clears the histogram's bin selection, then the viewer's histogram overlay, hides it and
   * repaints every slice.
   */
  public void clearData() {
    histogram.clearSelectedState();
    viewer.clearHistogram();
    viewer.setShowHistogram(false);
    viewer.paintAllSlices();
  }

  /**
   * Records the selection markers of one imported line against the given bin index.
   */
  private void readSelectionMarkers(String[] strings, int index, int[] selectedFirsts, int[] selectedSeconds) {
    // A token containing "s" is parsed from its second character as a 1-based color number. While
    // a slot's first and second entries are equal, the first is set to this index; after that, the
    // second is.
    for (int ctr=0; ctr<strings.length; ctr++) {
      if (strings[ctr].indexOf("s")!=-1) {
        int val = Integer.parseInt(strings[ctr].substring(1))-1;
        if (selectedFirsts[val]==selectedSeconds[val]) selectedFirsts[val] = index;
        else selectedSeconds[val] = index;
      }
    }
  }

  public void popupMenuCanceled(PopupMenuEvent pme) {
    // Records the cancel time only for the ROI popup, for the 250 ms toggle check.
    if (pme.getSource() == popupROI) popupROITimeCanceled = new Date().getTime();
  }
  public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {}
  public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {}

  public void keyPressed(KeyEvent ke) {
    final int keyCode = ke.getKeyCode();
    // Left and right move the histogram's current bin and space updates the selected bin; each
    // passes whether Shift is held.
    if (keyCode == KeyEvent.VK_LEFT) histogram.decrementCurrentBin(ke.isShiftDown());
    else if (keyCode == KeyEvent.VK_RIGHT) histogram.incrementCurrentBin(ke.isShiftDown());
    else if (keyCode == KeyEvent.VK_SPACE) histogram.updateSelectedBin(ke.isShiftDown(), null);
    else if (keyCode == KeyEvent.VK_W) {
      // Cmd+W on Mac, Ctrl+W on Windows or Unix, and Escape hide the window rather than dispose
      // it.
      if (mango.isMac() && ke.isMetaDown()) setVisible(false);
      else if ((mango.isWindows() || mango.isUnix()) && ke.isControlDown()) setVisible(false);
    } else if (keyCode == KeyEvent.VK_ESCAPE) setVisible(false);
    else if (keyCode == KeyEvent.VK_P) {
      // The same platform modifier with P clicks the camera button, even when the button was not
      // added in applet mode.
      if (mango.isMac() && ke.isMetaDown()) cameraButton.doClick();
      else if ((mango.isWindows() || mango.isUnix()) && ke.isControlDown()) cameraButton.doClick();
    }
  }

  public void keyReleased(KeyEvent ke) {}
  public void keyTyped(KeyEvent ke) {}

  /**
   * Builds one item per ROI icon, so the color index in each command matches the icon array
   * position used when it is chosen.
   */
  public void makeROIPopupMenu() {
    popupROI = new JPopupMenu();
    JMenuItem mi;
    for (int ctr=0; ctr<viewer.getToolBox().getIconROIs().length; ctr++) {
      mi = new JMenuItemPopup(viewer.getToolBox().getIconROIs()[ctr]);
      mi.setPreferredSize(new Dimension(30, 30));
      mi.setBackground(viewer.getToolBox().getPopupMenuItemColor());
      mi.setContentAreaFilled(true);
      mi.setActionCommand("roiButtonChosen"+ctr);
      mi.addActionListener(this);
      popupROI.add(mi);
    }
    popupROI.addPopupMenuListener(this);
  }

  /**
   * A text field that selects all its text on focus and fires an action event when focus leaves,
   * so registered listeners see edits without Enter.
   */
  class TextFieldSpecial extends JTextField {
    private static final long serialVersionUID = 1L;

    public TextFieldSpecial(String string) {
      super(string);
      addSpecialStuff();
    }
    public TextFieldSpecial(int num) {
      super(num);
      addSpecialStuff();
    }
    public TextFieldSpecial(String string, int num) {
      super(string, num);
      addSpecialStuff();
    }
    private void addSpecialStuff() {
      super.setFocusable(true);
      addFocusListener(new FocusListener() {
        // Selecting everything on focus lets typing replace the old value directly.
        public void focusGained(FocusEvent fe) {
          ((JTextField)fe.getComponent()).selectAll();
        }
        public void focusLost(FocusEvent fe) {
          fireActionPerformed();
        }
      });
    }
  }

  /**
   * Get the window of the object.
   * @return JFrame
   */
  public JFrame getWindow() {return(this);}

  /**
   * Get the MangoSliceViewer object.
   * @return MangoSliceViewer
   */
  public MangoSliceViewer getViewer() {return(viewer);}

  /**
   * Return a description of the window.
   * @return String
   */
  public String getDescription() {return(DESCRIPTION);}

  //  Set user min.
  public void setUserMin(double val) {userMin.setText(formatter.format(val));}
  /**
   * Formats through the shared formatter, as `setUserMin` does.
   */
  public void setUserMax(double val) {userMax.setText(formatter.format(val));}

  /**
   * Called from outside this class when the viewer's ROI selection changes, to keep the Use ROI
   * box in step.
   */
  public void selectionChanged() {
    updateROIEnabled();
  }
  
  private void updateROIEnabled() {
    // Without a selected ROI, the box is both disabled and unchecked, so a stale selection cannot
    // carry into the next calculation.
    if (viewer.hasSelectedROIs()) {
      useROIButton.setEnabled(true);
    } else {
      useROIButton.setEnabled(false);
      useROIButton.setSelected(false);
    }
  }
  
  /**
   * Enables/disables the ROI generation button.
   */
  protected void updateROIGenerate(boolean hasSelected) {
    // Callers pass whether any histogram bins are selected, which Generate ROI needs to build
    // thresholds.
    generateROIButton.setEnabled(hasSelected);
  }
  
}
