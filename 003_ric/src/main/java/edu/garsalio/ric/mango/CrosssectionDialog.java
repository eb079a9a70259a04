/*
 * Shows the viewer's cross-section plot in its own resizable window, above a row of navigation and
 * storage buttons and a row of display options. The display options are voxel or millimeter units
 * with a multiplier, a Data/Rate/Cumulative mode box, and export and camera buttons when not
 * running as an applet. The constructor makes itself the Crosssection's parent frame, registers
 * with the viewer and KeyEventManager, then calls selectionChanged to load the viewer's selected
 * LOIs. Button and key events go through actionPerformed and keyPressed, which drive the
 * Crosssection, move the viewer to the current shape's slice, repaint the viewer and refresh
 * button enablement. Each close path (window close, Cmd/Ctrl-W, Escape) detaches the frame from
 * the Crosssection and clears its current line.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.utilities.FileChooserSave;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.utilities.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CrosssectionDialog extends JFrame implements ActionListener, KeyListener, ViewerAssociated {

  private static final long serialVersionUID = 1L;
  private MangoExecutive mango;
  private MangoSliceViewer viewer;
  private Crosssection crosssection;
  private JRadioButton useROIButton, voxelsButton, mmButton;
  private JTextField multiplier;
  private JLabel multiplierLabel;
  private JButton exportButton, previousButton, nextButton, cameraButton, keepButton, clearButton;
  private JComboBox showBox;
  /**
   * Returned by getDescription.
   */
  private static final String DESCRIPTION = "Cross-section";
  public static final Dimension CROSSSECTION_SIZE = new Dimension(425, 210);
  public static final Font FONT = Constants.FONT_REGULAR;
  /**
   * Both minimums are enforced in componentResized and also serve as the size hint when choosing
   * where to place the window.
   */
  public static final int MINIMUM_WIDTH = 500;
  public static final int MINIMUM_HEIGHT = 375;

  public CrosssectionDialog(MangoExecutive parent, MangoSliceViewer aViewer) {
    super();
    this.mango = parent;
    this.viewer = aViewer;
    // The Crosssection is taken from the viewer rather than created here, so the viewer and this
    // dialog act on the same object.
    this.crosssection = viewer.getCrosssection();
    // Every close path sets this back to null.
    crosssection.setParentFrame(this);

    useROIButton = new JRadioButton("ROI");
    useROIButton.setActionCommand("roi");
    useROIButton.addActionListener(this);
    useROIButton.setVerticalTextPosition(SwingConstants.CENTER);
    useROIButton.setHorizontalTextPosition(SwingConstants.RIGHT);
    useROIButton.setFocusable(false);
    useROIButton.setFont(FONT);
    
    // add this button to a panel to prevent it from being stretched
    JPanel useROIPanel = new JPanel();
    useROIPanel.add(useROIButton);

    clearButton = new JButton("Clear Copies");
    clearButton.setFocusable(false);
    clearButton.setActionCommand("clear");
    clearButton.addActionListener(this);
    clearButton.setFont(FONT);
    // Previous, Next and Store Copy reuse this width and the clear button's preferred height, so
    // the four buttons in the lower row come out the same size.
    clearButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));

    previousButton = new JButton("Previous");
    previousButton.setFocusable(false);
    previousButton.setActionCommand("prev");
    previousButton.addActionListener(this);
    previousButton.setFont(FONT);
    previousButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));

    nextButton = new JButton("Next Line");
    nextButton.setFocusable(false);
    nextButton.setActionCommand("next");
    nextButton.addActionListener(this);
    nextButton.setFont(FONT);
    nextButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));

    keepButton = new JButton("Store Copy");
    keepButton.setFocusable(false);
    keepButton.setActionCommand("keep");
    keepButton.addActionListener(this);
    keepButton.setFont(FONT);
    keepButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));

    exportButton = new JButton("Export...");
    exportButton.setFocusable(false);
    exportButton.setActionCommand("export");
    exportButton.addActionListener(this);
    exportButton.setFont(FONT);

    // The camera icon array holds the normal icon at index 0 and the pressed icon at index 1.
    cameraButton = new JButtonSquare(viewer.getToolBox().getIconCamera()[0], false, mango);
    cameraButton.setFocusable(false);
    cameraButton.setActionCommand("cameraButton");
    cameraButton.addActionListener(this);
    cameraButton.setPressedIcon(viewer.getToolBox().getIconCamera()[1]);

    JPanel cameraPanel = new JPanel();
    cameraPanel.setLayout(new BoxLayout(cameraPanel, BoxLayout.X_AXIS));
    cameraPanel.add(cameraButton);

    String[] items = {"Data", "Rate", "Cumulative"};
    showBox = new JComboBox(items);
    showBox.setFocusable(false);
    showBox.setActionCommand("show box");
    showBox.addActionListener(this);
    showBox.setFont(FONT);
    showBox.setEditable(false);
    // The padded prototype sizes the box to its widest item, and pinning the maximum size keeps
    // BoxLayout from stretching it.
    showBox.setPrototypeDisplayValue(" Cumulative ");
    showBox.setMaximumSize(showBox.getPreferredSize());

    voxelsButton = new JRadioButton("Voxels");
    voxelsButton.setFocusable(false);
    voxelsButton.setFont(FONT);
    voxelsButton.setActionCommand("Type");
    voxelsButton.addActionListener(this);
    
    // The radio button has no text of its own; the multiplier field and the label after it act as
    // its caption.
    mmButton = new JRadioButton("");
    mmButton.setFocusable(false);
    mmButton.setFont(FONT);
    mmButton.setActionCommand("Type");
    mmButton.addActionListener(this);
    
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(voxelsButton);
    buttonGroup.add(mmButton);
    
    // Voxels is the default, which is why the multiplier field and its label start disabled.
    voxelsButton.setSelected(true);
    
    multiplier = new ListeningTextField("1.0", 2);
    multiplier.setFont(FONT);
    multiplier.setEnabled(false);
    // Shares the "Type" command with the unit buttons, so pressing Enter in the field reapplies
    // the unit settings.
    multiplier.setActionCommand("Type");
    multiplier.addActionListener(this);
    multiplier.setMaximumSize(multiplier.getPreferredSize());
    
    multiplierLabel = new JLabel("Millimeters");
    multiplierLabel.setFont(FONT);
    multiplierLabel.setEnabled(false);
    
    JPanel optionsAPanel = new JPanel();
    optionsAPanel.setLayout(new BoxLayout(optionsAPanel, BoxLayout.X_AXIS));
    optionsAPanel.add(voxelsButton);
    optionsAPanel.add(mmButton);
    optionsAPanel.add(multiplier);
    optionsAPanel.add(multiplierLabel);
    
    JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
    optionsPanel.add(Box.createHorizontalGlue());
    optionsPanel.add(optionsAPanel);
    optionsPanel.add(Box.createHorizontalGlue());
    optionsPanel.add(showBox);
    optionsPanel.add(Box.createHorizontalGlue());
    // Applet mode leaves out export and capture, so only the unit options and mode box are shown.
    if (!mango.isApplet()) {
      optionsPanel.add(exportButton);
      optionsPanel.add(Box.createHorizontalGlue());
      optionsPanel.add(cameraPanel);
      optionsPanel.add(Box.createHorizontalGlue());
    }

    JPanel lowerPanel = new JPanel();
    lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.X_AXIS));

    lowerPanel.add(Box.createHorizontalGlue());
    lowerPanel.add(previousButton);
    lowerPanel.add(Box.createHorizontalGlue());
    lowerPanel.add(nextButton);
    lowerPanel.add(Box.createHorizontalGlue());
    lowerPanel.add(keepButton);
    lowerPanel.add(Box.createHorizontalGlue());
    lowerPanel.add(clearButton);
    lowerPanel.add(Box.createHorizontalGlue());

    JPanel allOptionsPanel = new JPanel();
    allOptionsPanel.setLayout(new BoxLayout(allOptionsPanel, BoxLayout.Y_AXIS));
    allOptionsPanel.add(Box.createVerticalStrut(4));
    allOptionsPanel.add(lowerPanel);
    allOptionsPanel.add(optionsPanel);
    allOptionsPanel.add(Box.createVerticalStrut(4));
    // Capping the control area at 75 pixels high sends any extra height from resizing to the
    // cross-section plot.
    allOptionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 75));
    
    Utilities.colorBackgroundOfAllComponents(allOptionsPanel, mango.getPanelOutsideColor(), true);
    // Must follow the recursive coloring above, which would otherwise give the camera panel the
    // outside color.
    cameraPanel.setBackground(Color.WHITE);

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    mainPanel.setBorder(BorderFactory.createLoweredBevelBorder());

    // Added first so the plot sits above the controls.
    mainPanel.add(crosssection);
    mainPanel.add(allOptionsPanel);

    JPanel mainPanelOut = new JPanel(new BorderLayout());
    mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    mainPanelOut.add(mainPanel, BorderLayout.CENTER);
    mainPanelOut.setBackground(mango.getPanelOutsideColor());

    setTitle("Cross-section: " + viewer.getImageTitle());
    getContentPane().add(mainPanelOut, BorderLayout.CENTER);
    setBackground(mango.getPanelOutsideColor());
    pack();
    setResizable(true);

    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    addKeyListener(this);

    // Placed next to the viewer's frame when it has one, centered on the viewer in applet mode,
    // otherwise left at the default location.
    Frame frame = viewer.getFrame();
    if (frame != null) {
      setLocation(DisplayInfo.getNextWindowLocation(frame, new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT), null));
    } else if (mango.isApplet()) {
      setLocation(DisplayInfo.getCenterDialogLocation((Component) viewer, new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT)));
    }

    addComponentListener(new ComponentAdapter() {

      @Override
      public void componentResized(ComponentEvent ce) {
        // Each dimension is clamped on its own; e.g. 450x400 becomes 500x400 and 450x300 becomes
        // 500x375, after which a width under 600 shortens the unit label to "MM".
        Dimension dim = getSize();
        if (dim.width < MINIMUM_WIDTH && dim.height >= MINIMUM_HEIGHT) {
          setSize(MINIMUM_WIDTH, dim.height);
        } else if (dim.width >= MINIMUM_WIDTH && dim.height < MINIMUM_HEIGHT) {
          setSize(dim.width, MINIMUM_HEIGHT);
        } else if (dim.width < MINIMUM_WIDTH && dim.height < MINIMUM_HEIGHT) {
          setSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);
        }
        if (getSize().width < 600) {
          multiplierLabel.setText("MM");
        } else {
          multiplierLabel.setText("Millimeters");
        }
      }
    });

    addWindowListener(new WindowAdapter() {

      @Override
      public void windowOpened(WindowEvent we) {
      }

      @Override
      public void windowClosing(WindowEvent we) {
        // Only runs cleanup while still visible; the key-driven close paths hide the window first,
        // so the windowClosed fired by their dispose does not repeat it.
        if (isVisible()) {
          crosssection.setParentFrame(null);
          crosssection.clearCurrent();
          viewer.repaint();
        }
      }

      @Override
      public void windowClosed(WindowEvent we) {
        if (isVisible()) {
          crosssection.setParentFrame(null);
          crosssection.clearCurrent();
          viewer.repaint();
        }
      }
    });

    addWindowFocusListener(new WindowAdapter() {

      @Override
      public void windowLostFocus(WindowEvent we) {
        // A Shift release, which keyReleased uses to clear the pressed state, is not seen here
        // once focus is gone, so the state is cleared on focus loss too.
        crosssection.setIsPressedState(false);
        viewer.repaint();
      }
    });

    viewer.associateWindow(this);
    KeyEventManager.addSource(this);
    
    // Runs before the window is shown so the plot has its shapes and the buttons their correct
    // states on first display.
    selectionChanged();

    setIconImage(Constants.APP_ICON.getImage());
    setVisible(true);
    validate();
    requestFocus();
    toFront();
    repaint();
  }

  /**
   * Reloads shapes from the viewer's selected LOIs, moves the viewer to the current shape's slice,
   * then refreshes the buttons.
   */
  public void selectionChanged() {
    crosssection.setShapes(viewer.getAllSelectedLOIs());
    navigateViewerToCurrentShape();
    updateButtons();
  }
  
  /**
   * Each button's enabled state comes straight from a Crosssection query; called at the end of
   * every actionPerformed except an export that returns early.
   */
  public void updateButtons() {
    nextButton.setEnabled(crosssection.hasNextShape());
    previousButton.setEnabled(crosssection.hasPrevShape());
    keepButton.setEnabled(crosssection.canKeep());
    clearButton.setEnabled(crosssection.hasKeptValues());
  }

  private void navigateViewerToCurrentShape() {
    LOIShape nextShape = crosssection.getCurrentShape();
    if (nextShape != null) {
      // Direction 0 is axial and 1 is coronal; any other value is treated as sagittal. Nothing
      // moves when there is no current shape.
      if (nextShape.getSliceDirection() == 0) { // axial
        viewer.setAxialSliceNumber(nextShape.getSliceNum());
      } else if (nextShape.getSliceDirection() == 1) { // coronal
        viewer.setCoronalSliceNumber(nextShape.getSliceNum());
      } else { // sagittal
        viewer.setSagittalSliceNumber(nextShape.getSliceNum());
      }
    }       
  }
  
  public void actionPerformed(ActionEvent ae) {
    String command = ae.getActionCommand();
    if (command.equals("next")) {
      crosssection.nextShape();
      navigateViewerToCurrentShape();
      viewer.repaint();
    } else if (command.equals("prev")) {
      crosssection.prevShape();
      navigateViewerToCurrentShape();
      viewer.repaint();
    } else if (command.equals("keep")) {
      crosssection.keep();
    } else if (command.equals("clear")) {
      // The y-axis is reset before clearing stored copies and before any mode change.
      crosssection.resetYAxis();
      crosssection.clear();
    } else if (command.equals("show box")) {
      int selectedIndex = showBox.getSelectedIndex();
      crosssection.resetYAxis();
      if (selectedIndex == 0) {
        crosssection.setAsDataMode();
      } else if (selectedIndex == 1) {
        crosssection.setAsDerivativesMode();
      } else if (selectedIndex == 2) {
        crosssection.setAsCumulativesMode();
      }
    } else if (ae.getActionCommand().equals("cameraButton")) {
      // Shift held on the click is passed to doCapture as a flag.
      boolean isShiftDown = (ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
      mango.doCapture(isShiftDown, crosssection);
    } else if (ae.getActionCommand().equals("export")) {
      
      File oldFile = viewer.getLoadedFile();
      String fileName = oldFile.getName();
      File selectedFile = null;
      File startFile = null;
      
      // Export stops here, before any chooser opens, when the Crosssection reports it cannot keep
      // a copy.
      if (crosssection.canKeep() == false) {
        return;
      }
       
      // Suggested name is the loaded file's name up to its first dot plus "_crosssection.csv";
      // "brain.nii.gz" gives "brain_crosssection.csv", and "scan" gives "scan_crosssection.csv".
      if (fileName.indexOf(".") != -1) {
        startFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf(".")) + "_crosssection.csv");
      } else {
        startFile = new File(oldFile.getParent(), fileName + "_crosssection.csv");
      }
   
      // On a platform that is none of Mac, Windows or Unix, selectedFile stays null and nothing is
      // written.
      if (mango.isMac()) {
        selectedFile = FileChooserSave.makeMacintoshSaveFileChooser(this, viewer.getSaveDirectory(), startFile.getName());
      } else if (mango.isWindows() || mango.isUnix()) {
        selectedFile = FileChooserSave.makeWindowsSaveFileChooser(viewer.getSaveDirectory(), startFile.getName());
      }
      
      if (selectedFile != null) {
        PrintWriter writer = null;
        try {
          writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
          
          // Writes one CSV column per data array: a header row of quoted shape labels, then rows
          // up to the longest array, with empty fields where a column is shorter. For arrays
          // [1.0,2.0] and [5.0,6.0,7.0] the rows are "1.0,5.0", "2.0,6.0" and ",7.0".
          double[][] data = crosssection.getAllData();
          LOIShape[] shapes = crosssection.getShapes();
          
          // Labels are indexed by data position, so shapes must have at least as many entries as
          // data has arrays.
          String labels = "\"" + shapes[0].getLabel() + "\"";
          for (int ctrS = 1; ctrS < data.length; ctrS++) {
            labels += ",\"" + shapes[ctrS].getLabel() + "\"";
          }
          writer.println(labels);
          //find longest array
          int longest = data[0].length;
          for (int ctrS = 1; ctrS < data.length; ctrS++) {
            if (data[ctrS].length > longest) {
              longest = data[ctrS].length;
            }
          }
          for (int ctr = 0; ctr < longest; ctr++) {
            String string = "";
            if (ctr < data[0].length) {
              string += data[0][ctr];
            }
            for (int ctrS = 1; ctrS < data.length; ctrS++) {
              if (ctr < data[ctrS].length) {
                string += "," + data[ctrS][ctr];
              } else {
                string += ",";
              }
            }
            writer.println(string);          
          }
        } catch (Exception ex) {
          System.err.println("Problem writing crosssection file!");
          System.err.println("export: " + ex.getMessage());
          viewer.showErrorDialog("Problem writing crosssection file!", "File Write Error");
        } finally {
          try {
            writer.close();
          } catch (Exception ex) {
            //ok
          }
        }   
      }  
    } else if (ae.getActionCommand().equals("Type")) {
      // Stored copies are cleared because switching units or multiplier changes the scale of the
      // plotted values.
      crosssection.clear();
      multiplier.setEnabled(mmButton.isSelected());
      multiplierLabel.setEnabled(mmButton.isSelected());
      crosssection.setMillimeterMode(mmButton.isSelected());
      
      double mul = 1.0;
      try {
        mul = Double.parseDouble(multiplier.getText());
        // Zero is rejected like unparsable text; both fall back to the Crosssection's current
        // multiplier, and the field is rewritten with it, so "abc" or "0" with a current value of
        // 2.5 leaves "2.5" in the field.
        if (mul == 0.0) {
          throw new Exception();
        }
      } catch (Exception ex) {
        mul = crosssection.getMultiplier();
      }
      crosssection.setMultiplier(mul);
      multiplier.setText(mul + "");
      crosssection.updateCrosssection();
      viewer.repaint();
      // Returns focus from the text field to the frame, whose key listener handles the shortcuts.
      requestFocus();
    }
    updateButtons();
  }

  @Override
  public void keyPressed(KeyEvent ke) {
    int keyCode = ke.getKeyCode();
    // Cmd-P on Mac or Ctrl-P on Windows/Unix triggers the camera button.
    if (keyCode == KeyEvent.VK_P) {
      if (mango.isMac() && ke.isMetaDown()) {
        cameraButton.doClick();
      } else if (mango.isWindows() || mango.isUnix()) {
        if (ke.isControlDown()) {
          cameraButton.doClick();
        }
      }
    } else if (keyCode == KeyEvent.VK_W) {
      if ((mango.isMac() && ke.isMetaDown()) || ((mango.isWindows() || mango.isUnix()) && ke.isControlDown())) {
        // Hidden before dispose so the window listener's isVisible checks skip the duplicate
        // cleanup.
        setVisible(false);
        crosssection.setParentFrame(null);
        crosssection.clearCurrent();
        dispose();
        viewer.repaint();
      }      
    } else if (keyCode == KeyEvent.VK_ESCAPE) {
      setVisible(false);
      crosssection.setParentFrame(null);
      crosssection.clearCurrent();
      dispose();
      viewer.repaint();
    }
  }

  @Override
  public void keyReleased(KeyEvent ke) {
    int keyCode = ke.getKeyCode();
    if (keyCode == KeyEvent.VK_SHIFT) {
      // Shift release is the only key that clears the pressed state.
      crosssection.setIsPressedState(false);
    }
  }

  @Override
  public void keyTyped(KeyEvent ke) {
  }

  @Override
  public JFrame getWindow() {
    return this;
  }

  @Override
  public MangoSliceViewer getViewer() {
    return viewer;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public void updateFocusState() {
  }
}
