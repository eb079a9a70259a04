/*
 * Swing window for editing the viewer's current image transform by hand. Three sliders with text
 * fields drive one of four modes (translate, rotate, scale or skew), and each change is composed
 * into a 4x4 matrix that is shown either as a matrix or as decomposed parameters, then pushed back
 * to the viewer's Transform. The edited matrix lives in transform, kept in a space rescaled by the
 * voxel sizes: reconcileWithViewerTransformState loads it, updateTransformFromSliders rebuilds it
 * as lastStep times the centered slider matrix, updateTransform displays it and updateViewer
 * writes it back. Concatenate pushes the current matrix onto a step history so later slider moves
 * start from it, and Undo first drops pending slider moves and then pops steps. Slider, text field
 * and button handlers share the mode flags, the slider value fields and scratch matrices, so
 * updateTransformFromSliders must run before updateTransform and updateViewer whenever a value
 * changes.
 */
package edu.garsalio.ric.mango;

import Jama.Matrix;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Transform;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Window acting as ActionListener for its buttons, text fields and menu items, as ChangeListener
 * for the three sliders and as PopupMenuListener for the options menu; ViewerAssociated ties it to
 * one viewer through getViewer, getWindow and getDescription. The constructor also shows the
 * window, registers it with the viewer and loads the viewer's current transform.
 */
public class AddEditTransformPanel
  extends JFrame
  implements ActionListener, ChangeListener, ViewerAssociated, PopupMenuListener {
  
  private final MangoExecutive mango;
  private final MangoSliceViewer viewer;

  /**
   * Transform object of the viewer being edited, set by reconcileWithViewerTransformState; it
   * stays null until createGUI reaches that call, which is why updateCenterTransforms checks it
   * for null while the slider handlers and updateViewer use it directly.
   */
  private Transform currentTransform;
  
  // Panels
  private JPanel infoPanel;
  private JPanel middlePanel;
  private JPanel leftPanel;
  private JPanel rightPanel;

  // Labels
  private JLabel[][] parameterLabels;
  /**
   * Four-by-four label grids indexed [row][column]: transformLabels shows the matrix from
   * updateTransform, and parameterLabels shows a row label plus x, y and z values for translation,
   * rotation, scale and skew. Both grids must exist before the first updateTransform call, which
   * writes to both.
   */
  private JLabel[][] transformLabels;

  // Buttons
  private JButton undoButton;
  private JButton concatButton;
  private JButton loadTransformButton;
  private JButton saveTransformButton;
  private JButton optionsButton;
  private JToggleButton transButton;
  private JToggleButton rotButton;
  private JToggleButton scaleButton;
  private JToggleButton skewButton;
  private JToggleButton inverseButton;
  private JRadioButton paramsRadioButton;
  private JRadioButton xformRadioButton;
  private JRadioButton imageRadioButton;
  private JRadioButton worldRadioButton;

  // Right hand side
  private JSlider sliderX;
  private JSlider sliderY;
  private JSlider sliderZ;
  private JTextField textFieldX;
  private JTextField textFieldY;
  private JTextField textFieldZ;
  private JLabel xLabel;
  private JLabel yLabel;
  private JLabel zLabel;

  // Popup menu
  private JPopupMenu popup;

  // Transform Variables
  private final Matrix sizeThis;
  /**
   * History of concatenated matrices, newest last. The newest one is copied into lastStep, and the
   * slider matrix is always composed on top of it; an empty history means composing onto the
   * identity.
   */
  private final Vector<Matrix> steps = new Vector<Matrix>();
  /**
   * Time in milliseconds when the options popup was last cancelled, compared in actionPerformed so
   * the Options button does not reopen the menu it just closed.
   */
  private long popupTimeCanceled;
  /**
   * Matrix being edited, in voxel-size-scaled space (see sizeThis in the constructor).
   * updateTransformFromSliders rebuilds it as lastStep times sliderTransform, and updateTransform,
   * decompose, updateViewer, doSave and saveStep read it.
   */
  private double[][] transform;
  /**
   * Copy of the newest step, or the identity when there is none; every slider change is multiplied
   * onto it, and undoStep compares transform with it to tell whether slider changes are pending.
   */
  private final double[][] lastStep;
  /**
   * Values shown in the parameters grid. decompose overwrites them from transform on every display
   * update, and the 12-argument updateParameters sets them directly.
   */
  private double xTrans;
  private double yTrans;
  private double zTrans;
  private double xRot;
  private double yRot;
  private double zRot;
  private double xScale;
  private double yScale;
  private double zScale;
  /**
   * Voxel sizes of the viewed volume, fixed at construction; they build sizeThis and turn slice
   * positions into the center of rotation in millimetres.
   */
  private final double xSize;
  private final double ySize;
  private final double zSize;
  private double xSkew;
  private double ySkew;
  private double zSkew;
  
  // These are the transform matrixes used for frontend operations
  private final double[][] rotationX;
  private final double[][] rotationY;
  private final double[][] rotationZ;
  /**
   * Scratch 4x4 arrays reused by updateTransform, decompose, doSave and the chain of products in
   * updateTransformFromSliders; no product reads the array it is writing.
   */
  private final double[][] transformTemp;
  private final double[][] transformTemp2;
  /**
   * center moves the point of rotation to the origin and centerInverse moves it back, both in
   * millimetres (slice position times voxel size). updateCenterTransforms fills them and sets only
   * their diagonal and last column.
   */
  private final double[][] center;
  private final double[][] centerInverse;
  /**
   * Component matrices for the modes, together with rotationX to rotationZ.
   * updateTransformFromSliders rewrites only the active mode's matrix, so a matrix set in another
   * mode keeps acting until clearTransforms resets all of them to the identity in saveStep,
   * undoStep or reconcileWithViewerTransformState.
   */
  private final double[][] translation;
  private final double[][] scale;
  private final double[][] skew;
  /**
   * Slider matrix wrapped in the center shift (centerInverse times worldTypeTransform times
   * center), which updateTransformFromSliders multiplies onto lastStep.
   */
  private final double[][] sliderTransform;
  private final double[][] size;
  private final double[][] sizeInverse;
  /**
   * Product of the component matrices before the center shift, in the order rotationX, rotationY,
   * rotationZ, scale, skew, translation.
   */
  private final double[][] worldTypeTransform;
  
  /**
   * Values entered through sliders or text fields for the current step: translation in
   * millimetres, rotation in degrees, scale as a factor with 1.0 neutral and skew as a factor with
   * 0.0 neutral. resetSliderValues returns them to these neutral values after each Concatenate or
   * Undo.
   */
  private double xSliderTransValue;
  private double ySliderTransValue;
  private double zSliderTransValue;
  private double xSliderRotValue;
  private double ySliderRotValue;
  private double zSliderRotValue;
  private double xSliderScaleValue;
  private double ySliderScaleValue;
  private double zSliderScaleValue;
  private double xySliderSkewValue;
  private double yzSliderSkewValue;
  private double xzSliderSkewValue;
  /**
   * Multiplier from findSpatialUnitMultiplier applied to translation values; for example, a slider
   * value of 10 gives -0.01 in the translation column when the unit code is 1.
   */
  private final double spatialUnitMultiplier;

  // Image Parameters
  private final int xImageDim;
  /**
   * Image dimensions in voxels. When no preferred point of rotation is set, updateCenterTransforms
   * rotates about their halves, for example 128 for a 256-voxel axis.
   */
  private final int yImageDim;
  private final int zImageDim;

  // Flags
  private boolean isInverse;
  /**
   * Mode flags mirroring the four toggle buttons. The mode handlers in actionPerformed keep
   * exactly one of them true; that flag picks which slider values a slider or text field edits and
   * which component matrix updateTransformFromSliders rewrites.
   */
  private boolean isTrans;
  private boolean isRot;
  private boolean isScale;
  private boolean isSkew;
  /**
   * True while the update*Slider methods change slider ranges and values, so stateChanged ignores
   * the change events those calls raise instead of writing clamped or rounded values back into the
   * stored slider values.
   */
  private boolean frozenState;
  /**
   * When false, updateTransform, decompose and doSave conjugate the matrix by the center shift
   * before showing, decomposing or saving it.
   */
  private boolean isImageTransformType; // image space vs world space display
  
  // Constants
  public static final String TITLE = "Transform";
  /**
   * Popup menu labels. Each JMenuItem uses its label as its action command, so actionPerformed
   * matches these exact strings.
   */
  public static final String[] OPTIONS =
    {"Transform MNI to Talairach", "Transform Talairach to MNI",
    "Change Center of Rotation"};
  
  /**
   * Base used by updateLastStep when the history is empty; it is copied element by element into
   * lastStep rather than aliased.
   */
  public static final double[][] IDENTITY =
    {
    { 1.0, 0.0, 0.0, 0.0}, {0.0, 1.0, 0.0, 0.0}, {0.0, 0.0, 1.0, 0.0}, {
    0.0, 0.0, 0.0, 1.0}};
  
  /**
   * Magnitude below which validateZero reports 0.0; for example, 3e-6 becomes 0.0.
   */
  private static final double EPSILON = 0.00001;
  /**
   * Used only to center the window's starting location over the viewer.
   */
  public static final Dimension START_SIZE = new Dimension(800, 140);

  // Fonts
  private static final Font FONT_SMALL = Constants.FONT_SMALL;
  private static final Font FONT = Constants.FONT_REGULAR;
  private static final DisplayNumberFormatter FORMATTER = new DisplayNumberFormatter(3, false);

  /**
   * Typed rotations are clamped to plus or minus this many degrees, while the rotate slider itself
   * spans only -45 to 45.
   */
  public static final int ROTATE_MAX = 180;
  /**
   * Typed scale factors are clamped to SCALE_MIN..SCALE_MAX; the lower bound keeps the reciprocal
   * taken in updateTransformFromSliders finite, since 1 / 0.000001 is 1e6.
   */
  public static final double SCALE_MAX = 10000.0;
  public static final double SCALE_MIN = 0.000001;

  private static final long serialVersionUID = 1L;

  /**
   * AddEditTransformPanel
   *
   * @param parent MangoExecutive
   * @param aViewer MangoSliceViewer
   */
  public AddEditTransformPanel(MangoExecutive parent, MangoSliceViewer aViewer) {
    super();
    this.mango = parent;
    this.viewer = aViewer;

    // initialize
    this.isImageTransformType = true;

    // Voxel sizes and dimensions are read once into final fields, so they keep the values the
    // volume had at construction.
    xSize = viewer.getVolume().getXSize();
    ySize = viewer.getVolume().getYSize();
    zSize = viewer.getVolume().getZSize();

    xImageDim = viewer.getVolume().getXDim();
    yImageDim = viewer.getVolume().getYDim();
    zImageDim = viewer.getVolume().getZDim();

    // The multiplier is fixed at construction from the volume's spatial unit code.
    spatialUnitMultiplier = findSpatialUnitMultiplier(viewer.getVolume().getVoxelDimensions().getSpatialUnit());

    // sizeThis is diag(1/xSize, 1/ySize, 1/zSize, 1). The viewer's matrix M is edited as
    // sizeThis⁻¹·M·sizeThis and written back as sizeThis·T·sizeThis⁻¹, which scales the
    // translation column by the voxel size: with xSize 2, M[0][3] = 5 becomes transform[0][3] =
    // 10. A voxel size of 0 gives Infinity here.
    double[][] sizeThisArray = new double[4][4];
    sizeThisArray[0][0] = 1.0 / xSize;
    sizeThisArray[1][1] = 1.0 / ySize;
    sizeThisArray[2][2] = 1.0 / zSize;
    sizeThisArray[3][3] = 1.0;
    sizeThis = new Matrix(sizeThisArray);

    // All working matrices start as zero arrays; clearTransforms, updateCenterTransforms and
    // makeSizeTransform give them their values.
    this.rotationX = new double[4][4];
    this.rotationY = new double[4][4];
    this.rotationZ = new double[4][4];
    this.transformTemp = new double[4][4];
    this.transformTemp2 = new double[4][4];
    this.translation = new double[4][4];
    this.scale = new double[4][4];
    this.skew = new double[4][4];

    this.center = new double[4][4]; // make center of rotation
    this.centerInverse = new double[4][4];
    this.sliderTransform = new double[4][4];
    this.worldTypeTransform = new double[4][4];
    this.size = new double[4][4];
    this.sizeInverse = new double[4][4];

    // isInverse starts true, matching the initially unselected Forward button. The center matrices
    // are computed now, while currentTransform is still null, so they use the middle of the
    // volume.
    this.isInverse = true;
    updateCenterTransforms();
    makeSizeTransform();
    // lastStep is filled later by updateLastStep inside reconcileWithViewerTransformState, before
    // any code reads it.
    lastStep = new double[4][4];

    resetSliderValues();

    // createGUI runs last because it reads every field set above, and it ends by making the window
    // visible.
    createGUI();
  }

  /**
   * Factor that turns the slider's millimetres into the volume's spatial unit, from the NIfTI unit
   * code: 1 is metres (0.001), 3 is microns (1000), and millimetres or an unknown unit give 1.
   */
  private static double findSpatialUnitMultiplier(int spatialUnit) {
    if (spatialUnit == 1) {
      return 0.001;
    }
    else if (spatialUnit == 3) {
      return 1000.0;
    }
    return 1.0;
  }


  /**
   * Neutral slider values (0 for translation, rotation and skew, 1 for scale) make the active
   * component matrix the identity the next time updateTransformFromSliders runs.
   */
  private void resetSliderValues() {
    this.zSliderTransValue = 0.0;
    this.ySliderTransValue = 0.0;
    this.xSliderTransValue = 0.0;
    this.zSliderRotValue = 0.0;
    this.ySliderRotValue = 0.0;
    this.xSliderRotValue = 0.0;
    this.zSliderScaleValue = 1.0;
    this.ySliderScaleValue = 1.0;
    this.xSliderScaleValue = 1.0;
    this.xzSliderSkewValue = 0.0;
    this.yzSliderSkewValue = 0.0;
    this.xySliderSkewValue = 0.0;
  }

  /**
   * createGUI
   */
  private void createGUI() {
    // Create buttons
    loadTransformButton = new JButton("Load...");
    loadTransformButton.addActionListener(this);
    // Load and Save are disabled when mango.isApplet() is true. Their action commands default to
    // their labels, which actionPerformed matches.
    loadTransformButton.setEnabled(!mango.isApplet());

    saveTransformButton = new JButton("Save...");
    saveTransformButton.addActionListener(this);
    saveTransformButton.setEnabled(!mango.isApplet());

    optionsButton = new JButton("Options...");
    optionsButton.setActionCommand("show options");
    optionsButton.addActionListener(this);

    // The popup must exist before the Options button can fire; makePopupMenu also registers this
    // window as its PopupMenuListener.
    makePopupMenu();
    
    JPanel leftFirstRowPanel = new JPanel();
    leftFirstRowPanel.setLayout(new BoxLayout(leftFirstRowPanel, BoxLayout.X_AXIS));
    leftFirstRowPanel.add(Box.createHorizontalGlue());
    leftFirstRowPanel.add(loadTransformButton);
    leftFirstRowPanel.add(Box.createHorizontalGlue());
    leftFirstRowPanel.add(saveTransformButton);
    leftFirstRowPanel.add(Box.createHorizontalGlue());
    leftFirstRowPanel.add(optionsButton);
    leftFirstRowPanel.add(Box.createHorizontalGlue());

    concatButton = new JButton("Concatenate");
    concatButton.setActionCommand("save");
    concatButton.addActionListener(this);
    concatButton.setFont(FONT_SMALL);

    undoButton = new JButton("Undo");
    undoButton.setActionCommand("reset");
    undoButton.addActionListener(this);
    undoButton.setFont(FONT_SMALL);

    inverseButton = new JToggleButton("Forward");
    inverseButton.setActionCommand("invert");
    inverseButton.addActionListener(this);
    inverseButton.setFont(FONT_SMALL);
    
    // put inverse, concatenate and undo in second row
    JPanel leftSecondRowPanel = new JPanel();
    leftSecondRowPanel.setLayout(new BoxLayout(leftSecondRowPanel, BoxLayout.X_AXIS));
    leftSecondRowPanel.add(Box.createHorizontalGlue());
    leftSecondRowPanel.add(inverseButton);
    leftSecondRowPanel.add(Box.createHorizontalGlue());
    leftSecondRowPanel.add(concatButton);
    leftSecondRowPanel.add(Box.createHorizontalGlue());
    leftSecondRowPanel.add(undoButton);
    leftSecondRowPanel.add(Box.createHorizontalGlue());

    // Radio buttons choosing between matrix and parameter display
    paramsRadioButton = new JRadioButton("Show Parameters");
    paramsRadioButton.setFont(FONT);
    paramsRadioButton.addActionListener(this);
    xformRadioButton = new JRadioButton("Show Matrix");
    xformRadioButton.setFont(FONT);
    xformRadioButton.addActionListener(this);
    ButtonGroup bg = new ButtonGroup();
    bg.add(paramsRadioButton);
    bg.add(xformRadioButton);
    
    // put third row radio buttons in row
    xformRadioButton.setSelected(true);
    JPanel leftThirdRowPanel = new JPanel();
    leftThirdRowPanel.setLayout(new BoxLayout(leftThirdRowPanel, BoxLayout.X_AXIS));
    leftThirdRowPanel.add(Box.createHorizontalGlue());
    leftThirdRowPanel.add(xformRadioButton);
    leftThirdRowPanel.add(Box.createHorizontalGlue());
    leftThirdRowPanel.add(paramsRadioButton);
    leftThirdRowPanel.add(Box.createHorizontalGlue());

    // Radio buttons choosing between image and world space
    imageRadioButton = new JRadioButton("Image Space");
    imageRadioButton.setFont(FONT);
    imageRadioButton.addActionListener(this);
    worldRadioButton = new JRadioButton("World Space");
    worldRadioButton.setFont(FONT);
    worldRadioButton.addActionListener(this);

    ButtonGroup bg2 = new ButtonGroup();
    bg2.add(imageRadioButton);
    bg2.add(worldRadioButton);
    
    // put fourth row radio buttons in row
    imageRadioButton.setSelected(true);
    JPanel leftFourthRowPanel = new JPanel();
    leftFourthRowPanel.setLayout(new BoxLayout(leftFourthRowPanel, BoxLayout.X_AXIS));
    leftFourthRowPanel.add(Box.createHorizontalGlue());
    leftFourthRowPanel.add(imageRadioButton);
    leftFourthRowPanel.add(Box.createHorizontalGlue());
    leftFourthRowPanel.add(worldRadioButton);
    leftFourthRowPanel.add(Box.createHorizontalGlue());
    
    leftPanel = new JPanel();
    leftPanel.setLayout(new BoxLayout (leftPanel, BoxLayout.Y_AXIS));
    leftPanel.add(Box.createVerticalGlue());
    leftPanel.add(leftFirstRowPanel);
    leftPanel.add(Box.createVerticalGlue());
    leftPanel.add(leftSecondRowPanel);
    leftPanel.add(Box.createVerticalGlue());
    leftPanel.add(Box.createVerticalGlue());    
    leftPanel.add(leftThirdRowPanel);
    leftPanel.add(leftFourthRowPanel);
    leftPanel.add(Box.createVerticalGlue());
    leftPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    
    // Create a label to use as a prototype for sizing labels
    JLabel prototypeLabel = new JLabel("-0.0000E0");
    // Every matrix and parameter label is fixed to the preferred size of a sample number string,
    // so the grids keep their size as the values change.
    Dimension prototypeSize = prototypeLabel.getPreferredSize();

    // Middle Panel, traversed rows
    this.infoPanel = new JPanel();
    // CardLayout holds the matrix grid and the parameter grid; the Show Matrix and Show Parameters
    // radio buttons switch between them by card name.
    infoPanel.setLayout(new CardLayout());

    // FIRST Create a panel to hold the parameters
    JPanel parametersPanel = new JPanel();
    GridLayout parametersPanelLayout = new GridLayout(4, 4);
    parametersPanel.setLayout(parametersPanelLayout);
    parametersPanelLayout.setHgap(8);
    parametersPanelLayout.setVgap(8);

    parameterLabels = new JLabel[4][4];

    // GridLayout fills cells in insertion order and ignores the Integer constraint, so the index
    // argument decides the cell. Rows are inserted from 3 down to 0, each at positions 0 to 3,
    // which pushes earlier rows down and leaves row 0 on top.
    for (int ctrOut = 3; ctrOut >= 0; ctrOut--) {
      for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
        parameterLabels[ctrOut][ctrIn] = new JLabel();
        parameterLabels[ctrOut][ctrIn].setPreferredSize(prototypeSize);
        parameterLabels[ctrOut][ctrIn].setMinimumSize(prototypeSize);
        parameterLabels[ctrOut][ctrIn].setMaximumSize(prototypeSize);

        parametersPanel.add(parameterLabels[ctrOut][ctrIn], Integer.valueOf(ctrOut), ctrIn);
      }
    }

    // Second, make the transform panel
    JPanel transformPanel = new JPanel();
    GridLayout transformPanelLayout = new GridLayout(4, 4);
    transformPanel.setLayout(transformPanelLayout);
    transformPanelLayout.setHgap(8);
    transformPanelLayout.setVgap(8);

    // transform must exist, like both label grids, before the following updateTransform call,
    // which fills it with the identity, displays it and decomposes it;
    // reconcileWithViewerTransformState later replaces it with the viewer's matrix.
    this.transform = new double[4][4];
    this.transformLabels = new JLabel[4][4];

    for (int ctrOut = 3; ctrOut >= 0; ctrOut--) {
      for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
        transformLabels[ctrOut][ctrIn] = new JLabel();
        transformLabels[ctrOut][ctrIn].setPreferredSize(prototypeSize);
        transformLabels[ctrOut][ctrIn].setMinimumSize(prototypeSize);
        transformLabels[ctrOut][ctrIn].setMaximumSize(prototypeSize);

        transformPanel.add(transformLabels[ctrOut][ctrIn], Integer.valueOf(ctrOut), ctrIn);
      }
    }

    // Populate the text boxes and the texture transform
    this.updateTransform(1, 0, 0, 0,
                         0, 1, 0, 0,
                         0, 0, 1, 0,
                         0, 0, 0, 1);
    
    // Parameters for the identity: no translation, rotation or skew, and unit scale.
    updateParameters(0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0);

    // Add both panels to the cards
    this.infoPanel.add(transformPanel, "transformPanel");
    // The first card added is shown first, so the matrix grid appears initially, matching the
    // selected Show Matrix button.
    this.infoPanel.add(parametersPanel, "parametersPanel");
    
    // set up boxes for the info panel
    this.middlePanel = new JPanel();
    middlePanel.setLayout(new BoxLayout(middlePanel, BoxLayout.X_AXIS));
    middlePanel.add(Box.createHorizontalGlue());
    middlePanel.add(infoPanel);
    middlePanel.add(Box.createHorizontalGlue());
    middlePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 0));

    // RIGHT hand side, first row sliders
    // Create all slider interfaces
    transButton = new JToggleButton("Translate");
    transButton.setFocusable(false);
    transButton.setActionCommand("translate");
    transButton.addActionListener(this);
    transButton.setFont(FONT_SMALL);
    transButton.setBackground(Color.WHITE);
    transButton.setPreferredSize(new Dimension(65, 25));
    transButton.setMaximumSize(transButton.getPreferredSize());
    transButton.setMinimumSize(transButton.getPreferredSize());

    rotButton = new JToggleButton("Rotate");
    rotButton.setFocusable(false);
    rotButton.setActionCommand("rotate");
    rotButton.addActionListener(this);
    rotButton.setFont(FONT_SMALL);
    rotButton.setBackground(Color.WHITE);
    rotButton.setPreferredSize(new Dimension(65, 25));
    rotButton.setMaximumSize(transButton.getPreferredSize());
    rotButton.setMinimumSize(transButton.getPreferredSize());

    scaleButton = new JToggleButton("Scale");
    scaleButton.setFocusable(false);
    scaleButton.setActionCommand("scale");
    scaleButton.addActionListener(this);
    scaleButton.setFont(FONT_SMALL);
    scaleButton.setBackground(Color.WHITE);
    scaleButton.setPreferredSize(new Dimension(65, 25));
    scaleButton.setMaximumSize(transButton.getPreferredSize());
    scaleButton.setMinimumSize(transButton.getPreferredSize());

    skewButton = new JToggleButton("Skew");
    skewButton.setFocusable(false);
    skewButton.setActionCommand("skew");
    skewButton.addActionListener(this);
    skewButton.setFont(FONT_SMALL);
    skewButton.setBackground(Color.WHITE);
    skewButton.setPreferredSize(new Dimension(65, 25));
    skewButton.setMaximumSize(transButton.getPreferredSize());
    skewButton.setMinimumSize(transButton.getPreferredSize());

    // ButtonGroup keeps only one mode button selected, and actionPerformed keeps the mode flags in
    // step with it; translate is the starting mode.
    ButtonGroup group = new ButtonGroup();
    group.add(transButton);
    group.add(rotButton);
    group.add(scaleButton);
    group.add(skewButton);

    transButton.setSelected(true);
    isTrans = true;


    JPanel rightButtonPanel = new JPanel();
    rightButtonPanel.setLayout(new BoxLayout(rightButtonPanel, BoxLayout.X_AXIS));
    rightButtonPanel.add(transButton);
    rightButtonPanel.add(rotButton);
    rightButtonPanel.add(scaleButton);
    rightButtonPanel.add(skewButton);

    // X slider
    xLabel = new JLabel("X");
    xLabel.setFont(FONT);
    xLabel.setPreferredSize(new Dimension(20, 25));
    xLabel.setMaximumSize(xLabel.getPreferredSize());
    xLabel.setMinimumSize(xLabel.getPreferredSize());

    // Sliders start with the translate range of -50 to 50, and the update*Slider methods change
    // the range whenever the mode changes.
    sliderX = new JSlider(JSlider.HORIZONTAL, -50, 50, 0);
    sliderX.setFocusable(false);
    sliderX.setPreferredSize(new Dimension(150, 35));
    sliderX.setPaintTicks(true);
    sliderX.setMajorTickSpacing(10);
    // On press, if mango.isNearestNeighbor() is true, currentTransform is asked to force nearest
    // neighbour temporarily. The center of rotation is then recomputed; holding Shift uses the
    // viewer's current slice position instead of the preferred point or the middle of the volume.
    sliderX.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
        if (mango.isNearestNeighbor()) {
          currentTransform.setTemporaryForceNearestNeighbor(true);
        }
        updateCenterTransforms(me.isShiftDown());
      }

      // On release, the temporary setting is cleared, the matrix is pushed once more with
      // updateViewer(false) and the surface is refreshed; change events during the drag have
      // already pushed it through stateChanged.
      public void mouseReleased(MouseEvent me) {
        if (mango.isNearestNeighbor()) {
          currentTransform.setTemporaryForceNearestNeighbor(false);
        }
        updateViewer(false);
        viewer.updateSurface();
      }
    });

    sliderX.addChangeListener(this);

    // Pressing Enter fires the textFieldX command, which actionPerformed parses and applies to the
    // active mode.
    this.textFieldX = new AddEditTransformPanel.ListeningTextField("0", 3);
    textFieldX.setActionCommand("textFieldX");
    textFieldX.addActionListener(this);
    textFieldX.setFont(FONT_SMALL);
    textFieldX.setMaximumSize(textFieldX.getPreferredSize());

    // Leaving the field without pressing Enter puts the stored value back, so unapplied typing is
    // discarded.
    textFieldX.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent fe) {
      }

      public void focusLost(FocusEvent fe) {
        resetTextfieldX();
      }
    });

    JPanel xPanel = new JPanel();
    xPanel.setLayout(new BoxLayout(xPanel, BoxLayout.X_AXIS));
    xPanel.add(xLabel);
    xPanel.add(sliderX);
    xPanel.add(textFieldX);
    xPanel.add(Box.createHorizontalStrut(4));

    // Y slider
    yLabel = new JLabel("Y");
    yLabel.setFont(FONT);
    yLabel.setPreferredSize(new Dimension(20, 25));
    yLabel.setMaximumSize(yLabel.getPreferredSize());
    yLabel.setMinimumSize(yLabel.getPreferredSize());
    // The Y and Z rows repeat the X setup with their own commands and focus handlers.
    this.sliderY = new JSlider(JSlider.HORIZONTAL, -50, 50, 0);
    sliderY.setFocusable(false);
    sliderY.setPreferredSize(new Dimension(150, 35));
    sliderY.setPaintTicks(true);
    sliderY.setMajorTickSpacing(10);
    sliderY.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
        if (mango.isNearestNeighbor()) {
          currentTransform.setTemporaryForceNearestNeighbor(true);
        }
        updateCenterTransforms(me.isShiftDown());
      }

      public void mouseReleased(MouseEvent me) {
        if (mango.isNearestNeighbor()) {
          currentTransform.setTemporaryForceNearestNeighbor(false);
        }
        updateViewer(false);
        viewer.updateSurface();
      }
    });

    sliderY.addChangeListener(this);

    this.textFieldY = new AddEditTransformPanel.ListeningTextField("0", 3);
    textFieldY.setActionCommand("textFieldY");
    textFieldY.addActionListener(this);
    textFieldY.setFont(FONT_SMALL);
    textFieldY.setMaximumSize(textFieldY.getPreferredSize());

    textFieldY.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent fe) {
      }

      public void focusLost(FocusEvent fe) {
        resetTextfieldY();
      }
    });

    JPanel yPanel = new JPanel();
    yPanel.setLayout(new BoxLayout(yPanel, BoxLayout.X_AXIS));
    yPanel.add(yLabel);
    yPanel.add(sliderY);
    yPanel.add(textFieldY);
    yPanel.add(Box.createHorizontalStrut(4));
    
    // Z slider
    zLabel = new JLabel("Z");
    zLabel.setFont(FONT);
    zLabel.setPreferredSize(new Dimension(20, 25));
    zLabel.setMaximumSize(zLabel.getPreferredSize());
    zLabel.setMinimumSize(zLabel.getPreferredSize());
    this.sliderZ = new JSlider(JSlider.HORIZONTAL, -50, 50, 0);
    sliderZ.setFocusable(false);
    sliderZ.setPreferredSize(new Dimension(150, 35));
    sliderZ.setPaintTicks(true);
    sliderZ.setMajorTickSpacing(10);
    sliderZ.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
        if (mango.isNearestNeighbor()) {
          currentTransform.setTemporaryForceNearestNeighbor(true);
        }
        updateCenterTransforms(me.isShiftDown());
      }

      public void mouseReleased(MouseEvent me) {
        if (mango.isNearestNeighbor()) {
          currentTransform.setTemporaryForceNearestNeighbor(false);
        }
        updateViewer(false);
        viewer.updateSurface();
      }
    });

    sliderZ.addChangeListener(this);

    this.textFieldZ = new AddEditTransformPanel.ListeningTextField("0", 3);
    textFieldZ.setActionCommand("textFieldZ");
    textFieldZ.addActionListener(this);
    textFieldZ.setFont(FONT_SMALL);
    textFieldZ.setMaximumSize(textFieldZ.getPreferredSize());

    textFieldZ.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent fe) {
      }

      public void focusLost(FocusEvent fe) {
        resetTextfieldZ();
      }
    });

    JPanel zPanel = new JPanel();
    zPanel.setLayout(new BoxLayout(zPanel, BoxLayout.X_AXIS));
    zPanel.add(zLabel);
    zPanel.add(sliderZ);
    zPanel.add(textFieldZ);
    zPanel.add(Box.createHorizontalStrut(4));

    this.rightPanel = new JPanel();
    // The four rows stack top to bottom as Z, Y, X and the mode buttons; as in the label grids,
    // the index argument decides the order.
    GridLayout rightLayout = new GridLayout(4, 1);
    rightPanel.setLayout(rightLayout);
    rightPanel.add(zPanel, Integer.valueOf(0), 0);
    rightPanel.add(yPanel, Integer.valueOf(1), 0);
    rightPanel.add(xPanel, Integer.valueOf(2), 0);
    rightPanel.add(rightButtonPanel, Integer.valueOf(3), 0);
    rightPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 8));

    // Add all panels
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
    mainPanel.add(leftPanel);
    mainPanel.add(middlePanel);
    mainPanel.add(rightPanel);
    
    // Gives the Translate button its lowered border, since isTrans was set above.
    updateToggleButton();

    clearTransforms();
    // Loads the viewer's current matrix into transform, brings the sliders and fields to neutral
    // values and refreshes the display.
    reconcileWithViewerTransformState(); // get current transform from viewer

    viewer.associateWindow(this);
    KeyEventManager.addSource(this);

    this.setTitle("Transform: " + viewer.getImageTitle());
    this.setContentPane(mainPanel);
    this.pack();
    this.setResizable(false);
    // Closing hides the window rather than disposing of it, so its step history stays in memory.
    this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    // In an applet the window is centered over mango's slice viewer; otherwise it is centered over
    // the viewer's frame.
    if (this.mango.isApplet()) {
      this.setLocation(DisplayInfo.getCenterDialogLocation((Component)mango.getSliceViewer(), START_SIZE));
    }
    else {
      this.setLocation(DisplayInfo.getCenterDialogLocation(viewer.getFrame(), START_SIZE));
    }
    this.setIconImage(Constants.APP_ICON.getImage());
    this.setVisible(true);
    this.requestFocus();
    this.toFront();
  }
  
  /**
   * The active mode button gets a lowered, non-opaque look and the others a raised, opaque one;
   * call this after any change to the mode flags.
   */
  private void updateToggleButton(){
    if (this.isTrans) {
      transButton.setOpaque(false);
      transButton.setBorder(BorderFactory.createLoweredBevelBorder());
    }
    else {
      transButton.setOpaque(true);
      transButton.setBorder(BorderFactory.createRaisedBevelBorder());
    }

    if (this.isRot) {
      rotButton.setOpaque(false);
      rotButton.setBorder(BorderFactory.createLoweredBevelBorder());
    }
    else {
      rotButton.setOpaque(true);
      rotButton.setBorder(BorderFactory.createRaisedBevelBorder());
    }

    if (this.isScale) {
      scaleButton.setOpaque(false);
      scaleButton.setBorder(BorderFactory.createLoweredBevelBorder());
    }
    else {
      scaleButton.setOpaque(true);
      scaleButton.setBorder(BorderFactory.createRaisedBevelBorder());
    }

    if (this.isSkew) {
      skewButton.setOpaque(false);
      skewButton.setBorder(BorderFactory.createLoweredBevelBorder());
    }
    else {
      skewButton.setOpaque(true);
      skewButton.setBorder(BorderFactory.createRaisedBevelBorder());
    }
  }
  
  /**
   * Turns size and sizeInverse into identities by setting their diagonals, since they start as
   * zero arrays.
   */
  public void makeSizeTransform(){
    size[0][0] = 1.0;
    size[1][1] = 1.0;
    size[2][2] = 1.0;
    size[3][3] = 1.0;
    
    sizeInverse[0][0] = 1.0;
    sizeInverse[1][1] = 1.0;
    sizeInverse[2][2] = 1.0;
    sizeInverse[3][3] = 1.0;
  }
  
  /**
   * Recomputes the center of rotation without using the slice position.
   */
  public void updateCenterTransforms(){
    this.updateCenterTransforms(false);
  }
  
  /**
   * With rotateCrosshairs, the center is the viewer's current axial, coronal and sagittal slice
   * numbers; otherwise it is the transform's preferred point when one is set, or else the middle
   * of the volume. It is called on each slider press and mode reset, so a new preferred point
   * takes effect at the next such call.
   */
  public void updateCenterTransforms(boolean rotateCrosshairs){
    double axialPos = 0.0, coronalPos = 0.0, sagittalPos = 0.0;
    
    // if we are moving crosshairs of slider, keep the crosshairs in place.
    if (rotateCrosshairs) {
      // Slice numbers map by view: axial to z, coronal to y and sagittal to x.
      axialPos = viewer.getAxialSliceNumber();
      coronalPos = viewer.getCoronalSliceNumber();
      sagittalPos = viewer.getSagittalSliceNumber();
    }
    // 0 means no preferred point: rotate around the volume center
    else if (this.currentTransform != null && currentTransform.getPreferredPointOfRotation() != 0) {
      Coordinate coor = this.currentTransform.getPreferredPointOfRotationCoordinate();
      axialPos = coor.zDbl;
      coronalPos = coor.yDbl;
      sagittalPos = coor.xDbl;
    }
    else {
      // Middle of the volume in voxels, for example 128, 128 and 64 for a 256x256x128 image.
      axialPos = (double) zImageDim / 2.0;
      coronalPos = (double) yImageDim / 2.0;
      sagittalPos = (double) xImageDim / 2.0;
    }
    
    double[] centerRow0 = center[0];
    double[] centerRow1 = center[1];
    double[] centerRow2 = center[2];

    center[3][3] = 1.0;

    // move the point of rotation (in mm) to the origin
    centerRow2[2] = 1.0;
    centerRow1[1] = 1.0;
    centerRow0[0] = 1.0;
    // Slice position times voxel size gives millimetres: position 128 with xSize 0.5 gives a shift
    // of -64. Only the diagonal and last column are written; the other entries stay zero from
    // construction.
    center[0][3] = -1.0 * sagittalPos * xSize;
    center[1][3] = -1.0 * coronalPos * ySize;
    center[2][3] = -1.0 * axialPos * zSize;
    
    double[] centerInverseRow0 = centerInverse[0];
    double[] centerInverseRow1 = centerInverse[1];
    double[] centerInverseRow2 = centerInverse[2];
    
    centerInverse[3][3] = 1.0;

    // move the origin back to the point of rotation (in mm)
    centerInverseRow2[2] = 1.0;
    centerInverseRow1[1] = 1.0;
    centerInverseRow0[0] = 1.0;
    // Opposite shift, so centerInverse·center is the identity.
    centerInverse[0][3] = sagittalPos * xSize;
    centerInverse[1][3] = coronalPos * ySize;
    centerInverse[2][3] = axialPos * zSize;
  }

  /**
   * reconcileWithViewerTransformState - get the current image transform to edit
   */
  public void reconcileWithViewerTransformState() {
    currentTransform = viewer.getCurrentTransform();

    // Converts the viewer's matrix into the voxel-size-scaled space used by transform (see
    // sizeThis in the constructor).
    double[][] mat =
        sizeThis.inverse().times(new Matrix(currentTransform.getMatrixCopy())).times(sizeThis).getArrayCopy();
        
    // Component matrices, slider values, fields and sliders are reset so the loaded matrix is
    // taken as it is, with no pending slider change; the slider updates are frozen and cannot
    // write back.
    clearTransforms();
    resetSliderValues();
    resetTextfieldX();
    resetTextfieldY();
    resetTextfieldZ();
    updateTranslateSlider();
    updateRotateSlider();
    updateScaleSlider();
    updateSkewSlider();

    // lastStep comes from the step history, not from the loaded matrix; if the two differ, the
    // first slider move rebuilds transform from the history and the loaded matrix is replaced.
    updateLastStep();
    
    for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
        this.transform[ctrOut][ctrIn] = mat[ctrOut][ctrIn];
      }
    }
    // The center is recomputed after currentTransform is set, so the transform's preferred point
    // of rotation is used.
    updateCenterTransforms();
    updateTransform();
  }

  /**
   * Stores the twelve values and shows them; decompose overwrites them on the next
   * updateTransform.
   */
  public void updateParameters(double transX, double transY, double transZ,
                               double rotX, double rotY, double rotZ,
                               double scaleX, double scaleY, double scaleZ,
                               double skewX, double skewY, double skewZ) {
  xTrans = transX;
  yTrans = transY;
  zTrans = transZ;
  xRot = rotX;
  yRot = rotY;
  zRot = rotZ;
  xScale = scaleX;
  yScale = scaleY;
  zScale = scaleZ;
  xSkew = skewX;
  ySkew = skewY;
  zSkew = skewZ;

  updateParameters();
  }
  /**
   * updateParameters
   */
  public void updateParameters() {
  // Each row shows a label and the x, y and z values; rotation is in degrees, as decompose leaves
  // it.
  parameterLabels[0][0].setText("Trans:");
  parameterLabels[0][1].setText(FORMATTER.format(xTrans));
  parameterLabels[0][2].setText(FORMATTER.format(yTrans));
  parameterLabels[0][3].setText(FORMATTER.format(zTrans));
  parameterLabels[1][0].setText("Rot:");
  parameterLabels[1][1].setText(FORMATTER.format(xRot));
  parameterLabels[1][2].setText(FORMATTER.format(yRot));
  parameterLabels[1][3].setText(FORMATTER.format(zRot));
  parameterLabels[2][0].setText("Scale:");
  parameterLabels[2][1].setText(FORMATTER.format(xScale));
  parameterLabels[2][2].setText(FORMATTER.format(yScale));
  parameterLabels[2][3].setText(FORMATTER.format(zScale));
  parameterLabels[3][0].setText("Skew:");
  parameterLabels[3][1].setText(FORMATTER.format(xSkew));
  parameterLabels[3][2].setText(FORMATTER.format(ySkew));
  parameterLabels[3][3].setText(FORMATTER.format(zSkew));

  }
  
  /**
   * Sets all sixteen entries of transform row by row, then displays and decomposes it without
   * pushing it to the viewer.
   */
  public void updateTransform(double x00, double x01, double x02, double x03,
                                double x10, double x11, double x12, double x13,
                                double x20, double x21, double x22, double x23,
                                double x30, double x31, double x32, double x33) {
  transform[0][0] = x00;
  transform[0][1] = x01;
  transform[0][2] = x02;
  transform[0][3] = x03;
  transform[1][0] = x10;
  transform[1][1] = x11;
  transform[1][2] = x12;
  transform[1][3] = x13;
  transform[2][0] = x20;
  transform[2][1] = x21;
  transform[2][2] = x22;
  transform[2][3] = x23;
  transform[3][0] = x30;
  transform[3][1] = x31;
  transform[3][2] = x32;
  transform[3][3] = x33;

  updateTransform();
  }
  /**
   * updateTransform
   */
  public void updateTransform() {
    // The displayed matrix is the inverse of transform while isInverse is true and a copy
    // otherwise, so transform itself is never modified here.
    double[][] aTransform = (double[][])null;
    if(isInverse)
      aTransform = new Matrix(transform).inverse().getArray();
    else
      aTransform = new Matrix(transform).getArrayCopy();
    
    // In world space the display shows center·A·centerInverse, the matrix conjugated by the center
    // shift, with entries below EPSILON snapped to zero.
    if(!isImageTransformType){
      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
          this.transformTemp[ctrOut][ctrIn] =
              center[ctrOut][0] * aTransform[0][ctrIn] +
              center[ctrOut][1] * aTransform[1][ctrIn] +
              center[ctrOut][2] * aTransform[2][ctrIn] +
              center[ctrOut][3] * aTransform[3][ctrIn];
        }
      }
      
      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
          aTransform[ctrOut][ctrIn] =
              validateZero(transformTemp[ctrOut][0] * centerInverse[0][ctrIn] +
              transformTemp[ctrOut][1] * centerInverse[1][ctrIn] +
              transformTemp[ctrOut][2] * centerInverse[2][ctrIn] +
              transformTemp[ctrOut][3] * centerInverse[3][ctrIn]);
        }
      }
    }

    transformLabels[0][0].setText(FORMATTER.format(aTransform[0][0]));
    transformLabels[0][1].setText(FORMATTER.format(aTransform[0][1]));
    transformLabels[0][2].setText(FORMATTER.format(aTransform[0][2]));
    transformLabels[0][3].setText(FORMATTER.format(aTransform[0][3]));
    transformLabels[1][0].setText(FORMATTER.format(aTransform[1][0]));
    transformLabels[1][1].setText(FORMATTER.format(aTransform[1][1]));
    transformLabels[1][2].setText(FORMATTER.format(aTransform[1][2]));
    transformLabels[1][3].setText(FORMATTER.format(aTransform[1][3]));
    transformLabels[2][0].setText(FORMATTER.format(aTransform[2][0]));
    transformLabels[2][1].setText(FORMATTER.format(aTransform[2][1]));
    transformLabels[2][2].setText(FORMATTER.format(aTransform[2][2]));
    transformLabels[2][3].setText(FORMATTER.format(aTransform[2][3]));
    transformLabels[3][0].setText(FORMATTER.format(aTransform[3][0]));
    transformLabels[3][1].setText(FORMATTER.format(aTransform[3][1]));
    transformLabels[3][2].setText(FORMATTER.format(aTransform[3][2]));
    transformLabels[3][3].setText(FORMATTER.format(aTransform[3][3]));

    // decompose reads transform, not the displayed matrix, and refills the parameter fields that
    // updateParameters then shows.
    this.decompose();
    
    this.updateParameters();

  }

  /**
   * updateViewer
   * take backend transform and apply to viewer.
   */
  public void updateViewer(boolean forceNN) {
    // The viewer receives transform itself while isInverse is true and its inverse otherwise, the
    // opposite of what updateTransform displays, converted back out of voxel-size-scaled space.
    // Notification from currentTransform is suspended for the duration of the update.
    double[][] aTransform = (double[][])null;
    if(isInverse)
      aTransform =  this.transform;
    else
      aTransform = new Matrix(transform).inverse().getArray();
    
    this.currentTransform.setTemporaryDisableNotify(true);
    currentTransform.updateTransform(sizeThis.times(new Matrix(aTransform)).times(sizeThis.inverse()).getArrayCopy());
    this.currentTransform.setTemporaryDisableNotify(false);
    
  }

  /**
   * parseDouble
   *
   * @param string String
   * @return double
   */
  public double parseDouble(String string) {
  // Returns 0 for any text that Double.parseDouble rejects, null included, because every exception
  // is swallowed: "abc" gives 0.0 and "2.5" gives 2.5.
  double num = 0;

  try {
    num = Double.parseDouble(string);
  }
  catch (Exception ex) {}

  return num;
  }

  /**
   * validateZero
   *
   * @param num double
   * @return double
   */
  private double validateZero(double num) {
  // Also maps -0.0 to 0.0, so such values print as zero.
  if (Math.abs(num) < EPSILON) {
    return 0.0;
  }
  return num;
  }

  /**
   * clearTransforms
   */
  private void clearTransforms() {
    // Sets every component matrix and worldTypeTransform to the identity through one chained
    // assignment: 1.0 on the diagonal and 0.0 elsewhere. sliderTransform, the center matrices and
    // transform are left as they are.
    for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
        if (ctrOut == ctrIn) {
          this.worldTypeTransform[ctrOut][ctrIn] =
              this.translation[ctrOut][ctrIn] =
              this.scale[ctrOut][ctrIn] =
              this.rotationX[ctrOut][ctrIn] =
              this.rotationY[ctrOut][ctrIn] =
              this.rotationZ[ctrOut][ctrIn] =
              this.skew[ctrOut][ctrIn] = 1.0d;
        }
        else {
          this.worldTypeTransform[ctrOut][ctrIn] =
              this.translation[ctrOut][ctrIn] = this.scale[ctrOut][ctrIn] =
              this.rotationX[ctrOut][ctrIn] = this.rotationY[ctrOut][ctrIn] =
              this.rotationZ[ctrOut][ctrIn] = this.skew[ctrOut][ctrIn] = 0.0d;
        }
      }
    }
  }
  
  /**
   * Only the active mode's component matrix is refreshed; all components are then multiplied in a
   * fixed order, wrapped in the center shift and placed after lastStep. transform is fully
   * overwritten, so anything written to it beforehand does not survive.
   */
  public void updateTransformFromSliders() {
    if (this.isTrans) {
      // Translation stores the negated value times the unit multiplier: a slider value of 10 in a
      // millimetre volume gives -10 in the last column.
      this.translation[0][3] = -1.0 * this.xSliderTransValue * this.spatialUnitMultiplier;
      this.translation[1][3] = -1.0 * this.ySliderTransValue * this.spatialUnitMultiplier;
      this.translation[2][3] = -1.0 * this.zSliderTransValue * this.spatialUnitMultiplier;
    }
    if (this.isRot) {
      // Degrees are converted to radians; 30 degrees puts cos 0.866 and sin 0.5 into rows 1 and 2
      // of rotationX.
      double theta = this.xSliderRotValue * Math.PI / 180;
      double cosTheta = Math.cos(theta);
      double sinTheta = Math.sin(theta);
      this.rotationX[1][1] = cosTheta;
      this.rotationX[1][2] = sinTheta;
      this.rotationX[2][1] = -1.0 * sinTheta;
      this.rotationX[2][2] = cosTheta;

      theta = this.ySliderRotValue * Math.PI / 180;
      cosTheta = Math.cos(theta);
      sinTheta = Math.sin(theta);
      this.rotationY[0][0] = cosTheta;
      this.rotationY[0][2] = -1.0 * sinTheta;
      this.rotationY[2][0] = sinTheta;
      this.rotationY[2][2] = cosTheta;

      theta = this.zSliderRotValue * Math.PI / 180;
      cosTheta = Math.cos(theta);
      sinTheta = Math.sin(theta);
      this.rotationZ[0][0] = cosTheta;
      this.rotationZ[0][1] = sinTheta;
      this.rotationZ[1][0] = -1.0 * sinTheta;
      this.rotationZ[1][1] = cosTheta;
    }
    if (isScale) {
      // Scale stores reciprocals: a factor of 1.25 puts 0.8 on the diagonal.
      this.scale[0][0] = 1.0 / xSliderScaleValue;
      this.scale[1][1] = 1.0 / ySliderScaleValue;
      this.scale[2][2] = 1.0 / zSliderScaleValue;

    }
    if (isSkew) {
      // Skew stores negated factors at [0][1] for xy, [1][2] for yz and [2][0] for xz; a yz factor
      // of 0.2 gives -0.2 at [1][2].
      this.skew[0][1] = -1.0 * this.xySliderSkewValue;
      this.skew[1][2] = -1.0 * this.yzSliderSkewValue;
      this.skew[2][0] = -1.0 * this.xzSliderSkewValue;

    }

    // Compose rotations, scale, skew and translation, then apply them around the center of rotation
    for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
      // First product, rotationX·rotationY into transformTemp. Each product here is written out as
      // explicit sums into a scratch array that is not one of its inputs.
      for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
        transformTemp[ctrOut][ctrIn] = 
          rotationX[ctrOut][0] * rotationY[0][ctrIn] +
          rotationX[ctrOut][1] * rotationY[1][ctrIn] +
          rotationX[ctrOut][2] * rotationY[2][ctrIn] +
          rotationX[ctrOut][3] * rotationY[3][ctrIn];
      }
    }

    // Multiplied by rotationZ into transformTemp2.
    for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
        transformTemp2[ctrOut][ctrIn] = 
          transformTemp[ctrOut][0] * rotationZ[0][ctrIn] +
          transformTemp[ctrOut][1] * rotationZ[1][ctrIn] +
          transformTemp[ctrOut][2] * rotationZ[2][ctrIn] +
          transformTemp[ctrOut][3] * rotationZ[3][ctrIn];
      }
    }

    // Multiplied by scale into transformTemp.
    for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
        transformTemp[ctrOut][ctrIn] = 
          transformTemp2[ctrOut][0] * scale[0][ctrIn] +
          transformTemp2[ctrOut][1] * scale[1][ctrIn] +
          transformTemp2[ctrOut][2] * scale[2][ctrIn] +
          transformTemp2[ctrOut][3] * scale[3][ctrIn];
      }
    }

    // Multiplied by skew into transformTemp2.
    for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
        transformTemp2[ctrOut][ctrIn] = 
          transformTemp[ctrOut][0] * skew[0][ctrIn] +
          transformTemp[ctrOut][1] * skew[1][ctrIn] +
          transformTemp[ctrOut][2] * skew[2][ctrIn] +
          transformTemp[ctrOut][3] * skew[3][ctrIn];
      }
    }
    
    // Multiplying by translation completes worldTypeTransform = Rx·Ry·Rz·scale·skew·translation;
    // these matrices don't commute, so reordering them changes the result.
    for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
        worldTypeTransform[ctrOut][ctrIn] = 
          transformTemp2[ctrOut][0] * translation[0][ctrIn] +
          transformTemp2[ctrOut][1] * translation[1][ctrIn] +
          transformTemp2[ctrOut][2] * translation[2][ctrIn] +
          transformTemp2[ctrOut][3] * translation[3][ctrIn];
      }
    }

    // centerInverse·worldTypeTransform into transformTemp.
    for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
        transformTemp[ctrOut][ctrIn] = 
          centerInverse[ctrOut][0] * worldTypeTransform[0][ctrIn] +
          centerInverse[ctrOut][1] * worldTypeTransform[1][ctrIn] +
          centerInverse[ctrOut][2] * worldTypeTransform[2][ctrIn] +
          centerInverse[ctrOut][3] * worldTypeTransform[3][ctrIn];
      }
    }

    // Multiplying by center gives sliderTransform: center moves the point of rotation to the
    // origin, the slider matrix acts there, and centerInverse moves it back.
    for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
        sliderTransform[ctrOut][ctrIn] = 
          transformTemp[ctrOut][0] * center[0][ctrIn] +
          transformTemp[ctrOut][1] * center[1][ctrIn] +
          transformTemp[ctrOut][2] * center[2][ctrIn] +
          transformTemp[ctrOut][3] * center[3][ctrIn];
      }
    }

    // transform = lastStep·sliderTransform. Once clearTransforms has run and the slider values are
    // neutral, every component is the identity, so sliderTransform is the identity and transform
    // equals lastStep.
    for(int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for(int ctrIn = 0; ctrIn < 4; ctrIn++) {
        transform[ctrOut][ctrIn] = 
          lastStep[ctrOut][0] * sliderTransform[0][ctrIn] +
          lastStep[ctrOut][1] * sliderTransform[1][ctrIn] +
          lastStep[ctrOut][2] * sliderTransform[2][ctrIn] +
          lastStep[ctrOut][3] * sliderTransform[3][ctrIn];
      }
    }
  }
  
  /**
   * stateChanged
   *
   * @param e ChangeEvent
   */
  public void stateChanged(ChangeEvent e) {
    // Only the three sliders register this listener, so the cast holds.
    JSlider source = (JSlider)e.getSource();

    if (frozenState) {
      return; // Avoid feedback loops
    }

    // Translation and rotation take the raw slider value (millimetres or degrees) and echo it in
    // the field.
    if (isTrans) {
      if (source == sliderX) {
        textFieldX.setText(sliderX.getValue() + "");
      }
      else if (source == sliderY) {
        textFieldY.setText(sliderY.getValue() + "");
      }
      else if (source == sliderZ) {
        textFieldZ.setText(sliderZ.getValue() + "");
      }

      if (source == sliderX) {
        xSliderTransValue = sliderX.getValue();
      }
      else if (source == sliderY) {
        ySliderTransValue = sliderY.getValue();
      }
      else if (source == sliderZ) {
        zSliderTransValue = sliderZ.getValue();
      }
    }
    else if (isRot) {
      if (source == sliderX) {
        textFieldX.setText(sliderX.getValue() + "");
      }
      else if (source == sliderY) {
        textFieldY.setText(sliderY.getValue() + "");
      }
      else if (source == sliderZ) {
        textFieldZ.setText(sliderZ.getValue() + "");
      }

      if (source == sliderX) {
        xSliderRotValue = sliderX.getValue();
      }
      else if (source == sliderY) {
        ySliderRotValue = sliderY.getValue();
      }
      else if (source == sliderZ) {
        zSliderRotValue = sliderZ.getValue();
      }
    }
    else if (isScale) {

      // Scale slider value v maps to (100 + v) / 100: -25 gives 0.75 and 20 gives 1.2.
      if (source == sliderX) {
        xSliderScaleValue = (100 + sliderX.getValue()) / (100.0);
      }
      else if (source == sliderY) {
        ySliderScaleValue = (100 + sliderY.getValue()) / (100.0);
      }
      else if (source == sliderZ) {
        zSliderScaleValue = (100 + sliderZ.getValue()) / (100.0);
      }

      if (source == sliderX) {
        textFieldX.setText(xSliderScaleValue + "");
      }
      else if (source == sliderY) {
        textFieldY.setText(ySliderScaleValue + "");
      }
      else if (source == sliderZ) {
        textFieldZ.setText(zSliderScaleValue + "");
      }
    }
    else if (isSkew) {
      // Skew slider value v maps to v / 100, so 35 gives 0.35. The X, Y and Z sliders edit the yz,
      // xz and xy factors, matching the labels from updateSkewLabelButtons.
      if (source == sliderX) {
        yzSliderSkewValue = sliderX.getValue() / (100.0);
      }
      else if (source == sliderY) {
        xzSliderSkewValue = sliderY.getValue() / (100.0);
      }
      else if (source == sliderZ) {
        xySliderSkewValue = sliderZ.getValue() / (100.0);
      }

      if (source == sliderX) {
        textFieldX.setText(this.yzSliderSkewValue + "");
      }
      else if (source == sliderY) {
        textFieldY.setText(this.xzSliderSkewValue + "");
      }
      else if (source == sliderZ) {
        textFieldZ.setText(this.xySliderSkewValue + "");
      }
    }

    // Each change event rebuilds transform, refreshes the display and pushes to the viewer, so a
    // drag updates the viewer continuously.
    this.updateTransformFromSliders();
    this.updateTransform();
    this.updateViewer(true);
  }

  /**
   * Text field that selects its whole content when it gains focus, so typing replaces the old
   * value.
   */
  class ListeningTextField
      extends JTextField {
    private static final long serialVersionUID = 1L;

    public ListeningTextField(String string, int size) {
    super(string, size);

    super.setFocusable(true);

    this.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent fe) {
        selectAll();
      }

      public void focusLost(FocusEvent fe) {
      }

    });
    }

  }

  /**
   * updateLastStep
   * copies the last saved step into lastStep, or the identity if there are no steps.
   */
  public void updateLastStep() {
    // getStep uses Vector.lastElement, which throws on an empty history, so the size is checked
    // first.
    double[][] tempStep = (double[][])null;
    if (this.getNumSteps() > 0) {
      tempStep = this.getStep().getArray();
    } else {
    	tempStep = IDENTITY;
    }
    
    for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
        // Copies the values rather than keeping a reference, so lastStep stays independent of the
        // stored step and of IDENTITY.
        lastStep[ctrOut][ctrIn] = tempStep[ctrOut][ctrIn];
      }
    }
  }

  /**
   * After a typed value, moves only the active mode's sliders to match; the updates are frozen, so
   * no change event writes back.
   */
  private void updateSliderFromTextBox() {
    if (isTrans) {
      this.updateTranslateSlider();
    }
    else if (isRot) {
      this.updateRotateSlider();
    }
    else if (isScale) {
      this.updateScaleSlider();
    }
    else if (isSkew) {
      this.updateSkewSlider();
    }
  }

  /**
   * updateTranslateSlider
   */
  private void updateTranslateSlider() {
    // Frozen so the range and value changes do not reach stateChanged. The value is rounded to the
    // slider's integer steps, so 12.6 shows as 13 while the stored value keeps 12.6.
    this.frozenState = true;
    sliderX.setMinimum( -50);
    sliderX.setMaximum(50);
    sliderX.setValue( (int)Math.round(xSliderTransValue));

    sliderY.setMinimum( -50);
    sliderY.setMaximum(50);
    sliderY.setValue( (int)Math.round(ySliderTransValue));

    sliderZ.setMinimum( -50);
    sliderZ.setMaximum(50);
    sliderZ.setValue( (int)Math.round(zSliderTransValue));
    this.frozenState = false;
  }
  
  /**
   * updateRotateSlider
   */
  private void updateRotateSlider() {
    this.frozenState = true;
    // The rotation range is -45 to 45 degrees; a typed 90 is kept in the stored value while the
    // slider can show only its end.
    sliderX.setMinimum( -45);
    sliderX.setMaximum(45);
    sliderX.setValue( (int)Math.round(xSliderRotValue));

    sliderY.setMinimum( -45);
    sliderY.setMaximum(45);
    sliderY.setValue( (int)Math.round(ySliderRotValue));

    sliderZ.setMinimum( -45);
    sliderZ.setMaximum(45);
    sliderZ.setValue( (int)Math.round(zSliderRotValue));
    this.frozenState = false;
  }

  /**
   * updateScaleSlider
   */
  private void updateScaleSlider() {
    this.frozenState = true;
    sliderX.setMinimum( -25);
    sliderX.setMaximum(25);
    // Scale factor f shows as round(f·100 − 100), the inverse of the (100 + v) / 100 mapping in
    // stateChanged: 1.2 shows as 20.
    sliderX.setValue( (int)Math.round(xSliderScaleValue * 100.0 - 100.0));

    sliderY.setMinimum( -25);
    sliderY.setMaximum(25);
    sliderY.setValue( (int)Math.round(ySliderScaleValue * 100.0 - 100.0));

    sliderZ.setMinimum( -25);
    sliderZ.setMaximum(25);
    sliderZ.setValue( (int)Math.round(zSliderScaleValue * 100.0 - 100.0));
    this.frozenState = false;
  }

  /**
   * updateSkewSlider
   */
  private void updateSkewSlider() {
    this.frozenState = true;
    sliderX.setMinimum( -50);
    sliderX.setMaximum(50);
    // Skew factor f shows as round(f·100): 0.35 shows as 35.
    sliderX.setValue( (int)Math.round(this.yzSliderSkewValue * 100.0));

    sliderY.setMinimum( -50);
    sliderY.setMaximum(50);
    sliderY.setValue( (int)Math.round(this.xzSliderSkewValue * 100.0));

    sliderZ.setMinimum( -50);
    sliderZ.setMaximum(50);
    sliderZ.setValue( (int)Math.round(this.xySliderSkewValue * 100.0));
    this.frozenState = false;
  }

  /**
   * Slot names for the 16-element array filled by decompose. The code indexes U_SCALEX + i and
   * U_TRANSX + i, so the scale and translation entries must stay consecutive in x, y, z order.
   */
  enum PARAMS {
  U_SCALEX, U_SCALEY, U_SCALEZ, U_SHEARXY, U_SHEARXZ, U_SHEARYZ,
      U_ROTATEX, U_ROTATEY, U_ROTATEZ,
      U_TRANSX, U_TRANSY, U_TRANSZ,
      U_PERSPX, U_PERSPY, U_PERSPZ, U_PERSPW
  };

  /**
   * Plain three- and four-component vectors used only by decompose and its helpers.
   */
  class Point3 {
  double x, y, z;
  }

  class Point4 {
  double x, y, z, w;
  }

  private double V3Length(Point3 a) {
  return Math.sqrt(a.x * a.x + a.y * a.y + a.z * a.z);
  }

  /**
   * Rescales v in place to length newlen and returns it; a zero vector is returned unchanged
   * instead of being divided by zero.
   */
  private Point3 V3Scale(Point3 v, double newlen) {
  double len = this.V3Length(v);
  if (len != 0.0) {
    v.x *= newlen / len;
    v.y *= newlen / len;
    v.z *= newlen / len;
  }
  return v;
  }

  private double V3Dot(Point3 a, Point3 b) {
  return (a.x * b.x) + (a.y * b.y) + (a.z * b.z);
  }

  /**
   * Returns a new vector ascl·a + bscl·b; decompose uses it to subtract a projection, for example
   * row1 − shear·row0.
   */
  private Point3 V3Combine(Point3 a, Point3 b, double ascl,
                                 double bscl) {
  Point3 result = new Point3();
    result.x = (ascl * a.x) + (bscl * b.x);
    result.y = (ascl * a.y) + (bscl * b.y);
    result.z = (ascl * a.z) + (bscl * b.z);
    return result;
  }

  /**
   * Writes a × b into c and returns c.
   */
  private Point3 V3Cross(Point3 a, Point3 b, Point3 c) {
  c.x = a.y * b.z - a.z * b.y;
  c.y = a.z * b.x - a.x * b.z;
  c.z = a.x * b.y - a.y * b.x;
  return c;
  }

  /**
   * Returns a new transposed copy; decompose works on the transpose so that the translation ends
   * up in the last row.
   */
  private double[][] transpose4x4(double mat[][]) {
    double[][] output = new double[4][4];
    for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
        output[ctrIn][ctrOut] = mat[ctrOut][ctrIn];
      }
    }
    return output;
  }

  /**
   * Transposes a into b and returns b; a and b must be different arrays, because writing in place
   * would overwrite entries that are still to be read.
   */
  double[][] TransposeMatrix4( double[][]a, double[][]b)
  {
     int i, j;
     for (i = 0; i < 4; i++)
         for (j = 0; j < 4; j++)
           b[i][j] = a[j][i];
     return b;
  }


  /**
   * Multiplies pin as a row vector by m into pout, so each output component is the dot product of
   * pin with one column of m.
   */
  Point4 V4MulPointByMatrix( Point4 pin, double[][] m, Point4 pout)
  {
     pout.x = pin.x * m[0][0] + pin.y * m[1][0]
                + pin.z * m[2][0] + pin.w * m[3][0];
     pout.y = pin.x * m[0][1] + pin.y * m[1][1]
                + pin.z * m[2][1] + pin.w * m[3][1];
     pout.z = pin.x * m[0][2] + pin.y * m[1][2]
                + pin.z * m[2][2] + pin.w * m[3][2];
     pout.w = pin.x * m[0][3] + pin.y * m[1][3]
                + pin.z * m[2][3] + pin.w * m[3][3];
     return pout;
  }


  /**
   * Takes the inverse of transform (conjugated by the center shift in world space) and transposes
   * it so the translation sits in the last row. It then solves out perspective, reads the
   * translation, orthonormalises the rows of the upper 3x3 one by one to get scale and shear,
   * corrects a reflection and reads Euler angles. A zero corner entry or a singular upper 3x3
   * returns early and leaves the previous parameter values in place.
   */
  public void decompose() {
	    double[][] aTransform = null;
	    Matrix m = new Matrix(transform);
	    // Always the inverse, whatever isInverse is; the sign flips at the end cover the forward
	    // view.
	    aTransform = m.inverse().getArray();

	    if(!isImageTransformType){
	      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
	        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
	          this.transformTemp[ctrOut][ctrIn] =
	              center[ctrOut][0] * aTransform[0][ctrIn] +
	              center[ctrOut][1] * aTransform[1][ctrIn] +
	              center[ctrOut][2] * aTransform[2][ctrIn] +
	              center[ctrOut][3] * aTransform[3][ctrIn];
	        }
	      }
	      
	      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
	        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
	          aTransform[ctrOut][ctrIn] =
	              transformTemp[ctrOut][0] * centerInverse[0][ctrIn] +
	              transformTemp[ctrOut][1] * centerInverse[1][ctrIn] +
	              transformTemp[ctrOut][2] * centerInverse[2][ctrIn] +
	              transformTemp[ctrOut][3] * centerInverse[3][ctrIn];
	        }
	      }
	    }
	    
    double[][] locmat = new double[4][4];
    double[][] pmat = new double[4][4];
    double[][] tinvpmat = new double[4][4];
    locmat = transpose4x4(aTransform);
    double[] tran = new double[16];
    Point3[] row = {
      new Point3(), new Point3(), new Point3()
    };
    Point3 pdum3 = new Point3();
    Point4 prhs = new Point4();
    Point4 psol = new Point4();

    // A zero corner entry would make the normalisation below divide by zero.
    if (locmat[3][3] == 0.0) {
      return;
    }

    /* Normalize the matrix */
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        // [3][3] is the last entry divided, so every other entry is divided by its original value.
        locmat[i][j] /= locmat[3][3];
      }
    }

    /* pmat is used to solve for perspective, but it also provides
       an easy way to test for singularity of the upper 3x3 component.
     */

    for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
      // pmat is the normalised matrix with its perspective column cleared to 0, 0, 0, 1.
      for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
        pmat[ctrIn][ctrOut] = locmat[ctrIn][ctrOut];
      }
    }

    for (int i = 0; i < 3; i++) {
      pmat[i][3] = 0.0;
    }
    pmat[3][3] = 1.0;

    // A zero determinant means the upper 3x3 is singular, so no scale or rotation can be
    // recovered; the comparison with 0.0 is exact.
    if (new Matrix(this.transpose4x4(pmat)).det() == 0.0) {
      return;
    }

    /* First, isolate perspective.  This is the messiest. */
    if (locmat[0][3] != 0.0 ||
        locmat[1][3] != 0.0 ||
        locmat[2][3] != 0.0) {
      /* prhs is the right hand side of the equation. */
      prhs.x = locmat[0][3];
      // prhs holds the perspective column, solved against pmat to give the perspective terms.
      prhs.y = locmat[1][3];
      prhs.z = locmat[2][3];
      prhs.w = locmat[3][3];

      /* Solve the equation by inverting pmat and multiplying
         prhs by the inverse.  (This is the easiest way, not
         necessarily the best.)
       */

      Matrix pmatInv = new Matrix(this.transpose4x4(pmat)).inverse();

      // invpmat is the inverse of pmat (transpose, invert, transpose back); its transpose then
      // multiplies prhs as a row vector.
      double[][] invpmat = transpose4x4(pmatInv.getArray());
      TransposeMatrix4( invpmat, tinvpmat );
      V4MulPointByMatrix( prhs, tinvpmat, psol );
      /* Stuff the answer away. */
      tran[PARAMS.U_PERSPX.ordinal()] = psol.x;
      tran[PARAMS.U_PERSPY.ordinal()] = psol.y;
      tran[PARAMS.U_PERSPZ.ordinal()] = psol.z;
      tran[PARAMS.U_PERSPW.ordinal()] = psol.w;
      /* Clear the perspective partition */
      locmat[0][3] = locmat[1][3] = locmat[2][3] = 0.0;
      // The perspective column is reset to 0, 0, 0, 1 before the rest is read.
      locmat[3][3] = 1.0;
    }
    else {
      /* No perspective. */
      tran[PARAMS.U_PERSPX.ordinal()] = 0.0;
      tran[PARAMS.U_PERSPY.ordinal()] = 0.0;
      tran[PARAMS.U_PERSPZ.ordinal()] = 0.0;
      tran[PARAMS.U_PERSPW.ordinal()] = 0.0;
    }

    /* Next take care of translation (easy). */
    for (int i = 0; i < 3; i++) {
      // The last row of the transposed matrix is the original last column; it is read as the
      // translation and then cleared.
      tran[PARAMS.U_TRANSX.ordinal() + i] = locmat[3][i];
      locmat[3][i] = 0.0;
    }

    /* Now get scale and shear. */
    for (int i = 0; i < 3; i++) {
      // Each row of the transposed upper 3x3, an original column, becomes a vector.
      row[i].x = locmat[i][0];
      row[i].y = locmat[i][1];
      row[i].z = locmat[i][2];
    }

    /* Compute X scale factor and normalize first row. */
    tran[PARAMS.U_SCALEX.ordinal()] = this.V3Length(row[0]);
    // X scale is the length of row 0; a row (2, 0, 0) gives 2 and is normalised to (1, 0, 0).
    row[0] = V3Scale(row[0], 1.0);

    /* Compute XY shear factor and make 2nd row orthogonal to 1st. */
    tran[PARAMS.U_SHEARXY.ordinal()] = this.V3Dot(row[0], row[1]);
    // Removing row 0's component from row 1 makes the two orthogonal; the dot product is the raw
    // XY shear.
    row[1] = this.V3Combine(row[1], row[0], 1.0, - (tran[PARAMS.U_SHEARXY.ordinal()]));

    /* Now, compute Y scale and normalize 2nd row. */
    tran[PARAMS.U_SCALEY.ordinal()] = this.V3Length(row[1]);
    row[1] = V3Scale(row[1], 1.0);
    // Dividing the raw shear by the Y scale gives the shear factor.
    tran[PARAMS.U_SHEARXY.ordinal()] /= tran[PARAMS.U_SCALEY.ordinal()];

    /* Compute XZ and YZ shears, orthogonalize 3rd row. */
    tran[PARAMS.U_SHEARXZ.ordinal()] = this.V3Dot(row[0], row[2]);
    row[2] = this.V3Combine(row[2], row[0], 1.0, - (tran[PARAMS.U_SHEARXZ.ordinal()]));
    tran[PARAMS.U_SHEARYZ.ordinal()] = this.V3Dot(row[1], row[2]);
    // The XZ and YZ components are removed from row 2 in turn, leaving it orthogonal to both
    // earlier rows.
    row[2] = this.V3Combine(row[2], row[1], 1.0, - (tran[PARAMS.U_SHEARYZ.ordinal()]));

    /* Next, get Z scale and normalize 3rd row. */
    tran[PARAMS.U_SCALEZ.ordinal()] = this.V3Length(row[2]);
    row[2] = V3Scale(row[2], 1.0);
    // Both raw shears are divided by the Z scale.
    tran[PARAMS.U_SHEARXZ.ordinal()] /= tran[PARAMS.U_SCALEZ.ordinal()];
    tran[PARAMS.U_SHEARYZ.ordinal()] /= tran[PARAMS.U_SCALEZ.ordinal()];

    /* At this point, the matrix (in rows) is orthonormal.
       Check for a coordinate system flip.  If the determinant
       is -1, then negate the matrix and the scaling factors.
     */
    if (this.V3Dot(row[0], this.V3Cross(row[1], row[2], pdum3)) < 0) {
      // A negative triple product means a reflection, so all three scales and rows are negated to
      // leave a proper rotation.
      for (int i = 0; i < 3; i++) {
        tran[PARAMS.U_SCALEX.ordinal() + i] *= -1.0;
        row[i].x *= -1.0;
        row[i].y *= -1.0;
        row[i].z *= -1.0;
      }
    }
    
    /* Now, get the rotations out. */
    tran[PARAMS.U_ROTATEY.ordinal()] = Math.asin( -row[0].z);
    // The Y angle comes from asin(-row0.z), in -π/2..π/2; when its cosine is nonzero, X and Z come
    // from atan2 of the remaining entries.
    if (Math.cos(tran[PARAMS.U_ROTATEY.ordinal()]) != 0.0) {
      tran[PARAMS.U_ROTATEX.ordinal()] = Math.atan2(row[1].z, row[2].z);
      tran[PARAMS.U_ROTATEZ.ordinal()] = Math.atan2(row[0].y, row[0].x);
    }
    else {
      // With the Y angle at ±90 degrees, X and Z cannot be separated, so Z is set to 0 and X
      // carries the rotation.
      tran[PARAMS.U_ROTATEX.ordinal()] = Math.atan2( -row[2].x, row[1].y);
      tran[PARAMS.U_ROTATEZ.ordinal()] = 0;
    }
    
    // Set the transform params
    xTrans = tran[PARAMS.U_TRANSX.ordinal()];
    yTrans = tran[PARAMS.U_TRANSY.ordinal()];
    zTrans = tran[PARAMS.U_TRANSZ.ordinal()];
    xRot = tran[PARAMS.U_ROTATEX.ordinal()];
    yRot = tran[PARAMS.U_ROTATEY.ordinal()];
    zRot = tran[PARAMS.U_ROTATEZ.ordinal()];
    xScale = tran[PARAMS.U_SCALEX.ordinal()];
    yScale = tran[PARAMS.U_SCALEY.ordinal()];
    zScale = tran[PARAMS.U_SCALEZ.ordinal()];
    // Skew fields follow the slider labels: x holds the YZ shear, y the XZ shear and z the XY
    // shear.
    xSkew = tran[PARAMS.U_SHEARYZ.ordinal()];
    ySkew = tran[PARAMS.U_SHEARXZ.ordinal()];
    zSkew = tran[PARAMS.U_SHEARXY.ordinal()];
    
    // Multiplies by 180/π, so 0.5236 radians gives 30.0 degrees.
    xRot *= 57.29577951308232; // convert to degrees
    yRot *= 57.29577951308232;
    zRot *= 57.29577951308232;

    // In the forward view, translation, rotation and skew change sign and scales become
    // reciprocals; a scale of 2 shows as 0.5.
    if (!isInverse) {
      xTrans *= -1.0;
      yTrans *= -1.0;
      zTrans *= -1.0;
      xRot *= -1.0;
      yRot *= -1.0;
      zRot *= -1.0;
      xScale = 1 / xScale;
      yScale = 1 / yScale;
      zScale = 1 / zScale;
      xSkew *= -1.0;
      ySkew *= -1.0;
      zSkew *= -1.0;
    }
    
    // Fix terms if they are approximately zero
    xTrans = validateZero(xTrans);
    // Near-zero translations, rotations and skews are snapped to 0; scales are left as computed.
    yTrans = validateZero(yTrans);
    zTrans = validateZero(zTrans);
    xRot = validateZero(xRot);
    yRot = validateZero(yRot);
    zRot = validateZero(zRot);
    xSkew = validateZero(xSkew);
    ySkew = validateZero(ySkew);
    zSkew = validateZero(zSkew);
  }

  /**
   * Writes neutral text into the fields (1 for scale, 0 otherwise) without touching the stored
   * slider values, then returns focus to the window.
   */
  public void resetSliderTextFields() {
    if (isTrans || isRot || isSkew) {
      textFieldX.setText("0");
      textFieldY.setText("0");
      textFieldZ.setText("0");
    }
    else if (isScale) {
      textFieldX.setText("1");
      textFieldY.setText("1");
      textFieldZ.setText("1");
    }
    this.requestFocus();
  }

  /**
   * Card names match those used when the cards were added in createGUI.
   */
  private void showParametersPanel() {
  ( (CardLayout) infoPanel.getLayout()).show(infoPanel, "parametersPanel");
  }

  private void showMatrixPanel() {
  ( (CardLayout) infoPanel.getLayout()).show(infoPanel, "transformPanel");
  }
  
  /**
   * Each click on either space button sets the flag from the selected radio button. It then
   * reselects the radio button that matches the flag.
   */
  private void toggleTransformType() {
    isImageTransformType = imageRadioButton.isSelected();
    if(isImageTransformType) imageRadioButton.setSelected(true);
    else worldRadioButton.setSelected(true);

    // Only the display changes; switching between image and world space leaves the viewer's matrix
    // alone.
    updateTransform();
  }

  /**
   * actionPerformed
   *
   * @param ae ActionEvent
   */
  public void actionPerformed(ActionEvent ae) {
  // Dispatches by action command: explicit commands for the modes, Concatenate, Undo, invert,
  // Options and the text fields, and default label commands for the radio buttons, Load, Save and
  // the popup items. Every branch that does not return early ends with the surface refresh at the
  // bottom.
  String action = ae.getActionCommand();

  if (action.equals("translate")) {

    // pressing the active mode again clears its slider values back to the last step
    if (isTrans) {
      // Neutral translation values, so the rebuild below turns translation into the identity while
      // the other modes' matrices keep their values.
      zSliderTransValue = 0.0;
      ySliderTransValue = 0.0;
      xSliderTransValue = 0.0;

      // Copies lastStep into transform; updateTransformFromSliders then rebuilds transform from
      // lastStep in any case.
      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
          transform[ctrOut][ctrIn] = lastStep[ctrOut][ctrIn];
        }
      }
      // The center is recomputed first so the rebuilt matrix uses the current preferred point.
      this.updateCenterTransforms();
      this.updateTransformFromSliders();
      this.updateTransform();
      updateViewer(false);
    }
    else {
      // Switching modes keeps the current matrix and changes only the flags; this mode's stored
      // slider values are kept, and its next slider move starts from them.
      isTrans = true;
      isSkew = false;
      isScale = false;
      isRot = false;
    }
    
    // Shared tail: the button look, the three fields and the slider ranges and positions are set
    // for whichever mode is now active.
    this.updateToggleButton();
    this.resetTextfieldX();
    this.resetTextfieldY();
    this.resetTextfieldZ();
    this.updateTranslateSlider();
    this.updateSkewLabelButtons();

  }
  else if (action.equals("rotate")) {
    // pressing the active mode again clears its slider values back to the last step
    if (isRot) {
      // The same reset for rotation gives cosine 1 and sine 0 on every axis.
      zSliderRotValue = 0.0;
      ySliderRotValue = 0.0;
      xSliderRotValue = 0.0;
      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
          transform[ctrOut][ctrIn] = lastStep[ctrOut][ctrIn];
        }
      }
      this.updateCenterTransforms();
      this.updateTransformFromSliders();
      this.updateTransform();
      updateViewer(false);
    }
    else {
      isRot = true;
      isSkew = false;
      isScale = false;
      isTrans = false;
    }
    
    this.updateToggleButton();
    this.resetTextfieldX();
    this.resetTextfieldY();
    this.resetTextfieldZ();
    this.updateRotateSlider();
    this.updateSkewLabelButtons();

  }
  else if (action.equals("scale")) {

    // pressing the active mode again clears its slider values back to the last step
    if (isScale) {
      // Scale resets to factor 1; the rebuild below replaces transform from lastStep, so no copy
      // is made first.
      zSliderScaleValue = 1.0;
      ySliderScaleValue = 1.0;
      xSliderScaleValue = 1.0;
      this.updateCenterTransforms();
      this.updateTransformFromSliders();
      this.updateTransform();
      updateViewer(false);
    }
    else {
      isScale = true;
      isSkew = false;
      isRot = false;
      isTrans = false;
    }
    
    this.updateToggleButton();
    this.resetTextfieldX();
    this.resetTextfieldY();
    this.resetTextfieldZ();
    this.updateScaleSlider();
    this.updateSkewLabelButtons();

  }
  else if (action.equals("skew")) {
    // pressing the active mode again clears its slider values back to the last step
    if (isSkew) {
      // The same reset for the three skew factors.
      this.xzSliderSkewValue = 0.0;
      this.yzSliderSkewValue = 0.0;
      this.xySliderSkewValue = 0.0;
      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
          transform[ctrOut][ctrIn] = lastStep[ctrOut][ctrIn];
        }
      }
      this.updateCenterTransforms();
      this.updateTransformFromSliders();
      this.updateTransform();
      updateViewer(false);
    }
    else {
      isSkew = true;
      isTrans = false;
      isScale = false;
      isRot = false;
    }
    
    this.updateToggleButton();
    this.resetTextfieldX();
    this.resetTextfieldY();
    this.resetTextfieldZ();
    this.updateSkewSlider();
    this.updateSkewLabelButtons();

  }
  else if (action.equals("Show Parameters")) {
    showParametersPanel();
  }
  else if (action.equals("Show Matrix")) {
    showMatrixPanel();
  }
  else if (action.equals("save")) {
    // The Concatenate button sends this command.
    this.saveStep();
  }
  else if (action.equals("textFieldX")) {
    double tempValue = 0.0;
    try {
      // Unparsable text puts the stored value back and returns, leaving the matrix and the surface
      // untouched.
      tempValue = Double.parseDouble(textFieldX.getText());
    }
    catch (Exception ex) {
      this.resetTextfieldX();
      return;
    }
    // Translation and skew are taken unclamped; the slider then shows its nearest end when the
    // value is out of range.
    if (isTrans) {
      xSliderTransValue = tempValue;
    }
    else if (isRot) {
      // Rotation is clamped to ±180, so typing 200 stores 180.
      if (tempValue < -ROTATE_MAX) {
        tempValue = -ROTATE_MAX;
      }
      else if (tempValue > ROTATE_MAX) {
        tempValue = ROTATE_MAX;
      }
      xSliderRotValue = tempValue;
    }
    else if (isScale) {
      // Scale is clamped to SCALE_MIN..SCALE_MAX, so a zero or negative factor becomes 0.000001.
      if (tempValue < SCALE_MIN) {
        tempValue = SCALE_MIN;
      }
      else if (tempValue > SCALE_MAX) {
        tempValue = SCALE_MAX;
      }

      xSliderScaleValue = tempValue;
    }
    else if (isSkew) {
      yzSliderSkewValue = tempValue;
    }
    
    // The field shows the clamped value and the sliders follow; transform is then rebuilt, shown
    // and pushed.
    this.resetTextfieldX();
    this.updateSliderFromTextBox();
    this.updateTransformFromSliders();
    this.updateTransform();
    this.updateViewer(false);
  }
  else if (action.equals("textFieldY")) {
    // Same steps as the X field, with the XZ factor in skew mode.
    double tempValue = 0.0;
    try {
      tempValue = Double.parseDouble(textFieldY.getText());
    }
    catch (Exception ex) {
      this.resetTextfieldY();
      return;
    }
    if (isTrans) {
      ySliderTransValue = tempValue;
    }
    else if (isRot) {
      if (tempValue < -ROTATE_MAX) {
        tempValue = -ROTATE_MAX;
      }
      else if (tempValue > ROTATE_MAX) {
        tempValue = ROTATE_MAX;
      }
      ySliderRotValue = tempValue;
    }
    else if (isScale) {
      if (tempValue < SCALE_MIN) {
        tempValue = SCALE_MIN;
      }
      else if (tempValue > SCALE_MAX) {
        tempValue = SCALE_MAX;
      }
      ySliderScaleValue = tempValue;
    }
    else if (isSkew) {
      xzSliderSkewValue = tempValue;
    }

    this.resetTextfieldY();
    this.updateSliderFromTextBox();
    this.updateTransformFromSliders();
    this.updateTransform();
    this.updateViewer(false);
  }
  else if (action.equals("textFieldZ")) {
    // Same steps as the X field, with the XY factor in skew mode.
    double tempValue = 0.0;
    try {
      tempValue = Double.parseDouble(textFieldZ.getText());
    }
    catch (Exception ex) {
      this.resetTextfieldZ();
      return;
    }
    if (isTrans) {
      zSliderTransValue = tempValue;
    }
    else if (isRot) {
      if (tempValue < -ROTATE_MAX) {
        tempValue = -ROTATE_MAX;
      }
      else if (tempValue > ROTATE_MAX) {
        tempValue = ROTATE_MAX;
      }
      zSliderRotValue = tempValue;
    }
    else if (isScale) {
      if (tempValue < SCALE_MIN) {
        tempValue = SCALE_MIN;
      }
      else if (tempValue > SCALE_MAX) {
        tempValue = SCALE_MAX;
      }
      zSliderScaleValue = tempValue;
    }
    else if (isSkew) {
      xySliderSkewValue = tempValue;
    }

    this.resetTextfieldZ();
    this.updateSliderFromTextBox();
    this.updateTransformFromSliders();
    this.updateTransform();
    this.updateViewer(false);
  }
  else if (action.startsWith("reset")) {
  // The Undo button's command is "reset", matched by prefix.
  this.undoStep();
  }
  else if (action.equals("Image Space")) {
    // Both space buttons share one handler, which reads the selected button.
    this.toggleTransformType();
  }
  else if (action.equals("World Space")) {
    this.toggleTransformType();
  }
  else if (action.equals("invert")) {
    // Switches between the forward and inverse views of the matrix.
    this.updateInverse();

  }
  else if (action.equals("Load...")) {
  // Load and Save use their labels as their commands.
  this.doLoad();
  }
  else if (action.equals("Save...")) {
  this.doSave();
  }
    else if (action.equals("show options")) {
      // don't reopen the menu right after it was dismissed by clicking the button
      long timeSinceCancel = (new Date()).getTime() - popupTimeCanceled;
      // A cancel 100 ms earlier blocks the show, while one 300 ms earlier allows it.
      if (timeSinceCancel > 250L) {
        // The menu appears just below the button, offset 2 pixels right and 25 pixels down from
        // its corner.
        popup.show(optionsButton, 2, 25);
      }
    }
  else if (action.equals(OPTIONS[0])) { // MNI >> Talairach
      // After the change, saveStep stores this window's current matrix as a new step and pushes it
      // to the viewer.
      this.doChangeMNIToTalairach();
      this.saveStep();
    } else if (action.equals(OPTIONS[1])) { // Talairach >> MNI
      this.doChangeTalairachToMNI();
      this.saveStep();
    } else if (action.equals(OPTIONS[2])) {
      this.doChangeCenterOfRotation();
    }
    // Runs after every command that did not return early, including ones that only change the
    // display.
    viewer.updateSurfaceTextures(true);
    viewer.updateSurface();
  }
  
  private void updateInverse(){
    // isInverse is true while the button is unselected, so the default shows Forward with
    // isInverse true; a redisplay and push follow.
    isInverse = !inverseButton.isSelected();

    if (inverseButton.isSelected()) {
      inverseButton.setText("Inverse");
    }
    else {
      inverseButton.setText("Forward");
    }

    this.updateTransform();
    updateViewer(false);
  }

  private void updateSkewLabelButtons(){
    // In skew mode the X, Y and Z rows edit the YZ, XZ and XY factors.
    if (isSkew) {
      this.xLabel.setText("YZ");
      this.yLabel.setText("XZ");
      this.zLabel.setText("XY");
    }
    else {
      this.xLabel.setText("X");
      this.yLabel.setText("Y");
      this.zLabel.setText("Z");

      xLabel.setBorder(null);
      yLabel.setBorder(null);
      zLabel.setBorder(null);
    }
  }
  
  /**
   * resetTextfieldX
   */
  private void resetTextfieldX() {

    // Shows the stored value for the active mode, for example 1.0 for an untouched scale; used on
    // mode change, after typing and when the field loses focus.
    if (isTrans) {
      textFieldX.setText(xSliderTransValue + "");
    }
    else if (isRot) {
      textFieldX.setText(xSliderRotValue + "");
    }
    else if (isScale) {
      textFieldX.setText(xSliderScaleValue + "");
    }
    else if (isSkew) {
      textFieldX.setText(this.yzSliderSkewValue + "");
    }
  }

  /**
   * resetTextfieldY
   */
  private void resetTextfieldY() {
    // Y counterpart; in skew mode it shows the XZ factor.
    if (isTrans) {
      textFieldY.setText(ySliderTransValue + "");
    }
    else if (isRot) {
      textFieldY.setText(ySliderRotValue + "");
    }
    else if (isScale) {
      textFieldY.setText(ySliderScaleValue + "");
    }
    else if (isSkew) {
      textFieldY.setText(this.xzSliderSkewValue + "");
    }
  }
  
  /**
   * resetTextfieldZ
   */
  private void resetTextfieldZ() {
    // Z counterpart; in skew mode it shows the XY factor.
    if (isTrans) {
      textFieldZ.setText(zSliderTransValue + "");
    }
    else if (isRot) {
      textFieldZ.setText(zSliderRotValue + "");
    }
    else if (isScale) {
      textFieldZ.setText(zSliderScaleValue + "");
    }
    else if (isSkew) {
      textFieldZ.setText(this.xySliderSkewValue + "");
    }
  }

  /**
   * doLoad
   */

  private void doLoad() {
    // Asks the viewer to add a transform, then clears the history and stores the current matrix as
    // the only step, which also pushes it to the viewer.
    viewer.addTransform();
    removeAllSteps();
    this.saveStep();
  }

  /**
   * doSave
   */
  private void doSave() {
    // Builds the same matrix that updateTransform displays (the inverse in the inverse view,
    // center-conjugated in world space), so the saved matrix matches the one shown.
    double[][] aTransform = (double[][])null;
    if(isInverse)
      aTransform = new Matrix(transform).inverse().getArray();
    else
      aTransform = new Matrix(transform).getArrayCopy();
    
    if(!isImageTransformType){
      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
          this.transformTemp[ctrOut][ctrIn] =
              center[ctrOut][0] * aTransform[0][ctrIn] +
              center[ctrOut][1] * aTransform[1][ctrIn] +
              center[ctrOut][2] * aTransform[2][ctrIn] +
              center[ctrOut][3] * aTransform[3][ctrIn];
        }
      }
      
      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
          aTransform[ctrOut][ctrIn] =
              validateZero(transformTemp[ctrOut][0] * centerInverse[0][ctrIn] +
              transformTemp[ctrOut][1] * centerInverse[1][ctrIn] +
              transformTemp[ctrOut][2] * centerInverse[2][ctrIn] +
              transformTemp[ctrOut][3] * centerInverse[3][ctrIn]);
        }
      }
    }
    // pass the matrix as text to the viewer to save
    String str = "";

    // Each row becomes four numbers, each followed by a space, then a newline, for example "1.0
    // 0.0 0.0 0.0 " and a line break; values are in the same voxel-size-scaled space as the
    // display.
    for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
    for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
      str = str + aTransform[ctrOut][ctrIn] + " ";
    }
    str += "\n";
    }

    viewer.saveFile(str);
  }

  private void doChangeCenterOfRotation() {
    // The dialog starts from the transform's current preferred point code.
    AddEditTransformOptionsPanel dialog = new AddEditTransformOptionsPanel(this.currentTransform.getPreferredPointOfRotation());
    JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getManualTransformPanel(), dialog, "Change Center of Rotation", -1, null);
    int selection = jopf.show();
    
    // Only selection 0 applies the dialog; any other result leaves the point unchanged.
    if (selection == 0) {
      // preferred point of rotation: 1 = origin, 2 = current index, 0 = none
      if (dialog.useOrigin()) {
        currentTransform.setPreferredPointOfRotation(1);
        Coordinate origin = viewer.getOrigin();
        currentTransform.setPreferredPointOfRotationCoordinate(origin.xDbl, origin.yDbl, origin.zDbl);
      }
      else if (dialog.useCurrent()) {
        currentTransform.setPreferredPointOfRotation(2);
        Coordinate current = viewer.getCurrentIndex(null);
        currentTransform.setPreferredPointOfRotationCoordinate(current.xDbl, current.yDbl, current.zDbl);
      }
      else {
        currentTransform.setPreferredPointOfRotation(0);
      }
      
      // Pushes the matrix; the center matrices pick up the new point only at the next
      // updateCenterTransforms call, such as the next slider press without Shift.
      this.updateViewer(false);
    }
  }

  private void doChangeTalairachToMNI() {
    // Sets the base screen volume's transform, has the viewer add a post transform, then redraws.
    viewer.getBaseScreenVol().setTransformToTalairach();
    this.viewer.addTransformPost();
    this.viewer.updateViewer();
  }

  private void doChangeMNIToTalairach() {
    viewer.getBaseScreenVol().setTransformToMNI();
    this.viewer.addTransformPost();
    this.viewer.updateViewer();
  }

  /**
   * saveStep
   */
  public void saveStep() {
    // Copies transform into a new array for the step, because transform itself keeps being
    // rewritten.
    double[][] savingStep = new double[4][4];
    
    for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
        savingStep[ctrOut][ctrIn] = transform[ctrOut][ctrIn];
      }
    }
    
    this.addStep(new Matrix(savingStep));
    // The new step becomes lastStep, and the slider values return to neutral for the next edit.
    updateLastStep();
    this.resetSliderValues();
    
    // Reset sliders
    if (isTrans) {
      this.updateTranslateSlider();
    }
    else if (isRot) {
      this.updateRotateSlider();
    }
    else if (isScale) {
      this.updateScaleSlider();
    }
    else if (isSkew) {
      this.updateSkewSlider();
    }

    this.resetTextfieldX();
    this.resetTextfieldY();
    this.resetTextfieldZ();

    // clearTransforms must run before the rebuild; otherwise matrices from the inactive modes,
    // which the rebuild does not refresh, would be applied again on top of a step that already
    // contains them.
    this.clearTransforms();
    // With neutral values and identity components, the rebuild makes transform equal to lastStep,
    // which is then shown and pushed.
    this.updateTransformFromSliders();
    this.updateTransform();
    this.updateViewer(false);
  }

  /**
   * undoStep
   */
  public void undoStep() {
    // Undo works in two stages. If transform still equals lastStep (no pending slider change), the
    // newest step is popped; otherwise only the pending change is dropped. With steps A and B and
    // an unsaved rotation, the first Undo returns to B and the second to A.
    boolean isSame = true;
    for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
    for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
      // Exact double comparison of all sixteen entries.
      isSame &= this.transform[ctrOut][ctrIn] == this.lastStep[ctrOut][ctrIn];
    }
    }
    if (isSame) {
      this.removeStep();
    }
    
    // Slider values, fields and the active sliders then go back to neutral.
    this.resetSliderValues();
    this.resetTextfieldX();
    this.resetTextfieldY();
    this.resetTextfieldZ();
    if (isTrans) {
      this.updateTranslateSlider();
    }
    else if (isRot) {
      this.updateRotateSlider();
    }
    else if (isScale) {
      this.updateScaleSlider();
    }
    else if (isSkew) {
      this.updateSkewSlider();
    }
    
    this.clearTransforms();
    // lastStep is read again after any pop, and transform is set from it directly, so the
    // components cleared above never enter this result.
    this.updateLastStep();
    for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
    for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
      this.transform[ctrOut][ctrIn] = lastStep[ctrOut][ctrIn];
    }
    }
    this.updateTransform();
    this.updateViewer(false);
  }

  /**
   * makePopupMenu - sets up popup menu
   */
  public void makePopupMenu() {
  // One menu item per OPTIONS entry, each with its label as its action command.
  popup = new JPopupMenu();
  for (int ctr = 0; ctr < OPTIONS.length; ctr++) {
    JMenuItem mi = new JMenuItem(OPTIONS[ctr]);
    mi.addActionListener(this);
    popup.add(mi);
  }
  popup.addPopupMenuListener(this);
  }

  /**
   * Records the cancel time only for this window's popup.
   */
  public void popupMenuCanceled(PopupMenuEvent pme) {
  if(pme.getSource() == popup)
    this.popupTimeCanceled = (new Date()).getTime();
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {}

  public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {}

  /**
   * ViewerAssociated accessors: the fixed title, the viewer and this frame.
   */
  public String getDescription(){
    return TITLE;
  }
  
  public MangoSliceViewer getViewer(){
    return this.viewer;
  }
  
  public JFrame getWindow(){
    return this;
  }

  /**
   * Does nothing on an empty history.
   */
  public void removeStep() {
    if (steps.size() > 0) {
      steps.remove(steps.size() - 1);
    }
  }

  /**
   * Vector.lastElement throws NoSuchElementException on an empty history, so callers check
   * getNumSteps first, as updateLastStep does.
   */
  public Matrix getStep() {
    return steps.lastElement();
  }

  public int getNumSteps() {
    return steps.size();
  }

  /**
   * Used by doLoad before it saves the single new step.
   */
  public void removeAllSteps() {
    this.steps.removeAllElements();
  }

  /**
   * Stores the Matrix as given; saveStep passes a freshly built one.
   */
  public void addStep(Matrix tempMat) {
    this.steps.add(tempMat);
  }

}
