/*
 * A Swing panel for entering a 4x4 transform matrix and choosing how it applies: as an Image,
 * World or FSL transform, with a center of rotation for World and a reference image orientation
 * and extent for FSL. The constructor builds the sixteen matrix fields and fills them from the
 * viewer volume's first index transform. The file button can refill them from a transform file.
 * actionPerformed swaps the center panel and the FSL panel and keeps their controls enabled to
 * match the selection. A caller reads the result through getTransform, the is* flags,
 * getReferenceOrientation and getRefX/Y/Z, which are set only when a reference image header is
 * read.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.JComboBoxSpecial;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The panel is its own listener; only the action commands matched in actionPerformed change the
 * layout or the fields.
 */
public class AddTransformPanel extends JPanel
    implements ActionListener {
  private final static long serialVersionUID = 1L;

  private MangoSliceViewer viewer;
  private JPanel centerPanel;
  private JPanel fslPanel;

  /**
   * orientation1 holds an axis order from ORIENTATION and orientation2 a sign pattern from SENSE;
   * getReferenceOrientation joins them, so "XZY" with "+-+" gives "XZY+-+".
   */
  private JComboBoxSpecial orientation1, orientation2;

  private JRadioButton image, fslButton, coordinate;
  private JRadioButton centerButton, originButton, currentButton;
  private JRadioButton sameOrientBox, diffOrientBox;

  private JButton loadFileButton;
  private JButton selectRefButton;

  /**
   * Extents of the reference image along each axis, each the voxel count times the voxel size;
   * they stay 0.0 until a reference header is read.
   */
  private double xSize, ySize, zSize;

  /**
   * All six orders of the three axes.
   */
  private static final String[] ORIENTATION = new String[] { "XYZ", "XZY", "YXZ", "YZX", "ZXY", "ZYX" };
  /**
   * All eight sign combinations for three axes.
   */
  private static final String[] SENSE = new String[] { "+++", "++-", "+-+", "-++", "+--", "-+-", "--+", "---" };

  /**
   * Field tRC holds row R, column C of the matrix; updateTransform fills them row-major from a
   * flat array and getTransform reads them back into a 4x4 array.
   */
  private JTextField t00, t01, t02, t03, t10, t11, t12, t13,
      t20, t21, t22, t23, t30, t31, t32, t33;

  public AddTransformPanel(OrthogonalViewer orthogonalViewer)
  {
    viewer = orthogonalViewer;

    JPanel tPanel0, tPanel1, tPanel2, tPanel3, transformPanel;

    // Minimum and maximum are pinned to the preferred size so BoxLayout does not stretch the
    // fields; the diagonal starts at 1 (the identity) but the constructor overwrites all sixteen
    // values later.
    t00 = new ListeningTextField("1", 6);
    t00.setMinimumSize(t00.getPreferredSize());
    t00.setMaximumSize(t00.getPreferredSize());
    t01 = new ListeningTextField("0", 6);
    t01.setMinimumSize(t01.getPreferredSize());
    t01.setMaximumSize(t01.getPreferredSize());
    t02 = new ListeningTextField("0", 6);
    t02.setMinimumSize(t02.getPreferredSize());
    t02.setMaximumSize(t02.getPreferredSize());
    t03 = new ListeningTextField("0", 6);
    t03.setMinimumSize(t03.getPreferredSize());
    t03.setMaximumSize(t03.getPreferredSize());
    tPanel0 = new JPanel();
    tPanel0.setLayout(new BoxLayout(tPanel0, BoxLayout.X_AXIS));
    tPanel0.add(t00);
    tPanel0.add(t01);
    tPanel0.add(t02);
    tPanel0.add(t03);

    t10 = new ListeningTextField("0", 6);
    t10.setMinimumSize(t10.getPreferredSize());
    t10.setMaximumSize(t10.getPreferredSize());
    t11 = new ListeningTextField("1", 6);
    t11.setMinimumSize(t11.getPreferredSize());
    t11.setMaximumSize(t11.getPreferredSize());
    t12 = new ListeningTextField("0", 6);
    t12.setMinimumSize(t12.getPreferredSize());
    t12.setMaximumSize(t12.getPreferredSize());
    t13 = new ListeningTextField("0", 6);
    t13.setMinimumSize(t13.getPreferredSize());
    t13.setMaximumSize(t13.getPreferredSize());
    tPanel1 = new JPanel();
    tPanel1.setLayout(new BoxLayout(tPanel1, BoxLayout.X_AXIS));
    tPanel1.add(t10);
    tPanel1.add(t11);
    tPanel1.add(t12);
    tPanel1.add(t13);

    t20 = new ListeningTextField("0", 6);
    t20.setMinimumSize(t20.getPreferredSize());
    t20.setMaximumSize(t20.getPreferredSize());
    t21 = new ListeningTextField("0", 6);
    t21.setMinimumSize(t21.getPreferredSize());
    t21.setMaximumSize(t21.getPreferredSize());
    t22 = new ListeningTextField("1", 6);
    t22.setMinimumSize(t22.getPreferredSize());
    t22.setMaximumSize(t22.getPreferredSize());
    t23 = new ListeningTextField("0", 6);
    t23.setMinimumSize(t23.getPreferredSize());
    t23.setMaximumSize(t23.getPreferredSize());
    tPanel2 = new JPanel();
    tPanel2.setLayout(new BoxLayout(tPanel2, BoxLayout.X_AXIS));
    tPanel2.add(t20);
    tPanel2.add(t21);
    tPanel2.add(t22);
    tPanel2.add(t23);

    t30 = new ListeningTextField("0", 6);
    t30.setMinimumSize(t30.getPreferredSize());
    t30.setMaximumSize(t30.getPreferredSize());
    t31 = new ListeningTextField("0", 6);
    t31.setMinimumSize(t31.getPreferredSize());
    t31.setMaximumSize(t31.getPreferredSize());
    t32 = new ListeningTextField("0", 6);
    t32.setMinimumSize(t32.getPreferredSize());
    t32.setMaximumSize(t32.getPreferredSize());
    t33 = new ListeningTextField("1", 6);
    t33.setMinimumSize(t33.getPreferredSize());
    t33.setMaximumSize(t33.getPreferredSize());
    tPanel3 = new JPanel();
    tPanel3.setLayout(new BoxLayout(tPanel3, BoxLayout.X_AXIS));
    tPanel3.add(t30);
    tPanel3.add(t31);
    tPanel3.add(t32);
    tPanel3.add(t33);

    transformPanel = new JPanel();
    transformPanel.setLayout(new BoxLayout(transformPanel, BoxLayout.Y_AXIS));
    transformPanel.add(tPanel0);
    transformPanel.add(tPanel1);
    transformPanel.add(tPanel2);
    transformPanel.add(tPanel3);

    // Image and World share the "update" command so one branch handles both.
    image = new JRadioButton("Image");
    image.setFocusable(false);
    image.addActionListener(this);
    image.setActionCommand("update");

    coordinate = new JRadioButton("World");
    coordinate.setFocusable(false);
    coordinate.addActionListener(this);
    coordinate.setActionCommand("update");

    // FSL has its own command because it swaps the visible panel instead of enabling the center
    // options.
    fslButton = new JRadioButton("FSL");
    fslButton.setFocusable(false);
    fslButton.addActionListener(this);
    fslButton.setActionCommand("fsl");

    ButtonGroup typeGroup = new ButtonGroup();
    typeGroup.add(image);
    typeGroup.add(coordinate);
    typeGroup.add(fslButton);

    image.setSelected(true);

    loadFileButton = new JButton("Load From File...");
    loadFileButton.setFocusable(false);
    loadFileButton.setActionCommand("file");
    loadFileButton.addActionListener(this);

    // These buttons have no listener; their state is read only through isOriginAsCenter and
    // isCurrentAsCenter, and they stay disabled until World is chosen.
    centerButton = new JRadioButton("Use Image Center");
    centerButton.setFocusable(false);
    originButton = new JRadioButton("Use Image Origin");
    originButton.setFocusable(false);
    currentButton = new JRadioButton("Use Current Coordinate");
    currentButton.setFocusable(false);

    ButtonGroup centerGroup = new ButtonGroup();
    centerGroup.add(centerButton);
    centerGroup.add(originButton);
    centerGroup.add(currentButton);

    originButton.setSelected(true);

    centerButton.setEnabled(false);
    originButton.setEnabled(false);
    currentButton.setEnabled(false);

    centerPanel = new JPanel();
    centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
    centerPanel.add(Box.createHorizontalGlue());
    centerPanel.add(originButton);
    centerPanel.add(centerButton);
    centerPanel.add(currentButton);
    centerPanel.add(Box.createHorizontalGlue());
    centerPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
        createEtchedBorder(), "Center of Rotation"));
    centerPanel.setEnabled(false);

    // No action command is set, so Swing uses the button text ("Same" or "Different"), which is
    // why actionPerformed compares against getText().
    sameOrientBox = new JRadioButton("Same");
    sameOrientBox.addActionListener(this);
    diffOrientBox = new JRadioButton("Different");
    diffOrientBox.addActionListener(this);

    ButtonGroup orientGroup = new ButtonGroup();
    orientGroup.add(sameOrientBox);
    orientGroup.add(diffOrientBox);

    sameOrientBox.setSelected(true);

    // No branch in actionPerformed matches these commands; the selection is read only through
    // getReferenceOrientation.
    orientation1 = new JComboBoxSpecial(ORIENTATION);
    orientation1.setActionCommand("orientation1");
    orientation1.addActionListener(this);
    orientation1.setMaximumSize(orientation1.getPreferredSize());
    orientation1.setPrototypeDisplayValue("        ");

    orientation2 = new JComboBoxSpecial(SENSE);
    orientation2.setActionCommand("orientation2");
    orientation2.addActionListener(this);
    orientation2.setMaximumSize(orientation2.getPreferredSize());
    orientation2.setPrototypeDisplayValue("        ");

    // Must come after both combo boxes exist, since it sets both.
    setDefaultOrientation();

    // Its action command defaults to its text, "Reference...".
    selectRefButton = new JButton("Reference...");
    selectRefButton.addActionListener(this);

    fslPanel = new JPanel();
    fslPanel.setLayout(new BoxLayout(fslPanel, BoxLayout.X_AXIS));
    fslPanel.add(Box.createHorizontalGlue());
    fslPanel.add(sameOrientBox);
    fslPanel.add(diffOrientBox);
    fslPanel.add(Box.createHorizontalGlue());
    fslPanel.add(selectRefButton);
    fslPanel.add(Box.createHorizontalGlue());
    fslPanel.add(orientation1);
    fslPanel.add(orientation2);
    fslPanel.add(Box.createHorizontalGlue());
    fslPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
        createEtchedBorder(), "Reference Image Orientation"));
    // Hidden until FSL is chosen; only one of centerPanel and fslPanel is visible after any type
    // change.
    fslPanel.setVisible(false);

    // Gives the center panel the FSL panel's size so swapping one for the other keeps the layout
    // the same size.
    centerPanel.setPreferredSize(fslPanel.getPreferredSize());

    // "Same" is selected at this point, so the reference button and both combo boxes start
    // disabled.
    updateFSLOptions();

    JLabel typeLabel = new JLabel("Type");
    typeLabel.setFont(typeLabel.getFont().deriveFont(Font.BOLD));

    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
    labelPanel.add(Box.createHorizontalGlue());
    labelPanel.add(typeLabel);
    labelPanel.add(Box.createHorizontalGlue());

    JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
    optionsPanel.add(labelPanel);
    optionsPanel.add(image);
    optionsPanel.add(coordinate);
    optionsPanel.add(Box.createVerticalStrut(8));
    optionsPanel.add(loadFileButton);

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
    mainPanel.add(optionsPanel);
    mainPanel.add(Box.createHorizontalStrut(8));
    mainPanel.add(transformPanel);
    mainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
        createEtchedBorder(), "Transform"));

    // Needs an array of at least sixteen values, filled row by row.
    updateTransform(viewer.getVolume().getIndexTransform(0).
        getMatrixCopySingleInverse());

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(mainPanel);
    add(Box.createVerticalStrut(8));
    add(centerPanel);
    add(fslPanel);
  }

  /**
   * Splits the volume's orientation string after three characters, e.g. "XYZ-++" gives "XYZ" and
   * "-++"; the string must have at least three characters. Picking "Same" calls this again,
   * restoring the current volume's orientation.
   */
  private void setDefaultOrientation()
  {
    orientation1.setSelectedItem(viewer.getVolume().getOrientationString().
        substring(0, 3));
    orientation2.setSelectedItem(viewer.getVolume().getOrientationString().
        substring(3));
  }

  public void actionPerformed(ActionEvent event)
  {
    String command = event.getActionCommand();

    // A cancelled chooser returns null and nothing happens; an unreadable file shows an error
    // dialog and leaves the fields unchanged.
    if (command.equals("file")) {
      File selectedFile = ViewerMenuAction.makeOpenFileChooser(Transform.
          COMMON_EXTENSIONS.toArray(new String[0]), Mango.getInstance().getLoadFileDirectory(),
          "All Transform Files");

      if (selectedFile != null) {
        double[] params = Volume.readTransformFile(selectedFile);

        if (params != null) {
          updateTransform(params);
        }
        else {
          viewer.showErrorDialog("Problem reading that transform!",
                                 "File Load Failed");
        }
      }
    }
    else if (command.equals("update")) {
      // World enables the center of rotation choices and Image disables them; both show the center
      // panel in place of the FSL panel.
      boolean enable = coordinate.isSelected();
      centerButton.setEnabled(enable);
      originButton.setEnabled(enable);
      currentButton.setEnabled(enable);
      centerPanel.setEnabled(enable);
      fslPanel.setVisible(false);
      centerPanel.setVisible(true);
    }
    else if (command.equals("fsl")) {
      fslPanel.setVisible(true);
      centerPanel.setVisible(false);
    }
    else if (command.equals(sameOrientBox.getText())) {
      updateFSLOptions();
      setDefaultOrientation();
    }
    else if (command.equals(diffOrientBox.getText())) {
      updateFSLOptions();
    }
    else if (command.equals(selectRefButton.getText())) {
      // The chooser gets no extension filter, so any file can be picked as a reference.
      File selectedFile = ViewerMenuAction.makeOpenFileChooser(null,
          Mango.getInstance().getLoadFileDirectory(),
          "All Files");

      if (selectedFile != null) {
        // Any failure here is printed and reported. The orientation boxes may already have
        // changed by the time a later step throws.
        try {
          Header header = new Header(selectedFile);

          String orientationStr = header.getOrientationString();
          // Loading a reference sets the combo boxes from its header, overriding any manual
          // choice.
          orientation1.setSelectedItem(orientationStr.substring(0, 3));
          orientation2.setSelectedItem(orientationStr.substring(3));

          new Orientation(header.getOrientationString(),
              header.getImageDimensions(), header.getVoxelDimensions(),
              header.getOrigin());

          // For example 256 voxels at 0.9375 per voxel gives an extent of 240.
          xSize = header.getImageDimensions().getX() *
              header.getVoxelDimensions().getXSize();
          ySize = header.getImageDimensions().getY() *
              header.getVoxelDimensions().getYSize();
          zSize = header.getImageDimensions().getZ() *
              header.getVoxelDimensions().getZSize();
        }
        catch (Exception e) {
          e.printStackTrace();
          viewer.showErrorDialog("Problem reading that reference image!",
                                 "File Load Failed");
        }
      }
    }
  }

  /**
   * The reference button and both combo boxes are enabled only while "Different" is selected.
   */
  private void updateFSLOptions()
  {
    selectRefButton.setEnabled(diffOrientBox.isSelected());
    orientation1.setEnabled(diffOrientBox.isSelected());
    orientation2.setEnabled(diffOrientBox.isSelected());
  }

  /**
   * Entry (r, c) comes from params[4*r + c], so params[7] lands in t13; an array shorter than
   * sixteen throws after the earlier fields are already set. Each value is written with
   * Double.toString, so 1 shows as "1.0".
   */
  private void updateTransform(double[] params)
  {
    t00.setText("" + params[0]);
    t01.setText("" + params[1]);
    t02.setText("" + params[2]);
    t03.setText("" + params[3]);
    t10.setText("" + params[4]);
    t11.setText("" + params[5]);
    t12.setText("" + params[6]);
    t13.setText("" + params[7]);
    t20.setText("" + params[8]);
    t21.setText("" + params[9]);
    t22.setText("" + params[10]);
    t23.setText("" + params[11]);
    t30.setText("" + params[12]);
    t31.setText("" + params[13]);
    t32.setText("" + params[14]);
    t33.setText("" + params[15]);

    // Moves each caret to the start so the leading digits of a long value show in the six-column
    // fields.
    t00.setCaretPosition(0);
    t01.setCaretPosition(0);
    t02.setCaretPosition(0);
    t03.setCaretPosition(0);
    t10.setCaretPosition(0);
    t11.setCaretPosition(0);
    t12.setCaretPosition(0);
    t13.setCaretPosition(0);
    t20.setCaretPosition(0);
    t21.setCaretPosition(0);
    t22.setCaretPosition(0);
    t23.setCaretPosition(0);
    t30.setCaretPosition(0);
    t31.setCaretPosition(0);
    t32.setCaretPosition(0);
    t33.setCaretPosition(0);
  }

  /**
   *
   * @return Transformation matrix if valid, otherwise null
   */
  public double[][] getTransform()
  {
    // A new array is built on each call; if any field fails to parse, such as an empty field or
    // "1,5", the partly filled array is dropped and null is returned.
    double[][] params = new double[4][4];

    try {
      params[0][0] = Double.parseDouble(t00.getText());
      params[0][1] = Double.parseDouble(t01.getText());
      params[0][2] = Double.parseDouble(t02.getText());
      params[0][3] = Double.parseDouble(t03.getText());
      params[1][0] = Double.parseDouble(t10.getText());
      params[1][1] = Double.parseDouble(t11.getText());
      params[1][2] = Double.parseDouble(t12.getText());
      params[1][3] = Double.parseDouble(t13.getText());
      params[2][0] = Double.parseDouble(t20.getText());
      params[2][1] = Double.parseDouble(t21.getText());
      params[2][2] = Double.parseDouble(t22.getText());
      params[2][3] = Double.parseDouble(t23.getText());
      params[3][0] = Double.parseDouble(t30.getText());
      params[3][1] = Double.parseDouble(t31.getText());
      params[3][2] = Double.parseDouble(t32.getText());
      params[3][3] = Double.parseDouble(t33.getText());
    }
    catch (Exception ex) {
      /* There was at least one field with a bad value */
      params = null;
    }

    return params;
  }

  /**
   * Indicates the appropriate type of transformation.
   * @return True if the "World" option is selected
   */
  public boolean isCoordinate()
  {
    // The three type buttons share one group and Image starts selected, so exactly one of isImage,
    // isCoordinate and isFSL is true.
    return coordinate.isSelected();
  }

  /**
   * Indicates the appropriate type of transformation.
   * @return True if the "Image" option is selected
   */
  public boolean isImage()
  {
    return image.isSelected();
  }

  public boolean isFSL()
  {
    return fslButton.isSelected();
  }

  public String getReferenceOrientation()
  {
    // Gives the six-character form that setDefaultOrientation splits, axis order first, then
    // signs.
    return orientation1.getSelectedItem().toString() +
        orientation2.getSelectedItem().toString();
  }

  public boolean isOriginAsCenter()
  {
    // Origin is selected by default, and the selection still reports while the buttons are
    // disabled under Image or FSL.
    return originButton.isSelected();
  }

  public boolean isCurrentAsCenter()
  {
    return currentButton.isSelected();
  }

  public double getRefX()
  {
    // Returns 0.0 until a reference header has been read, otherwise the value from the last read.
    return xSize;
  }

  public double getRefY()
  {
    return ySize;
  }

  public double getRefZ()
  {
    return zSize;
  }
}
