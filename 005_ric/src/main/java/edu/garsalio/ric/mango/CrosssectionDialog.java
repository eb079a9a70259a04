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
import java.awt.event.InputEvent;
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

public class CrosssectionDialog extends JFrame
  implements ActionListener, KeyListener, ViewerAssociated {
  private static final long serialVersionUID = 1L;

  // non-applet vs. applet properties
  private final MangoExecutive mango;
  private final MangoSliceViewer viewer;
  private final Crosssection crosssection;
  private final JRadioButton useROIButton;
  private final JRadioButton voxelsButton;
  private final JRadioButton mmButton;
  private final JTextField multiplier;
  private final JLabel multiplierLabel;
  private final JButton exportButton;
  private final JButton previousButton;
  private final JButton nextButton;
  private final JButton cameraButton;
  private final JButton keepButton;
  private final JButton clearButton;
  private final JComboBox showBox;

  private static final String DESCRIPTION = "Cross-section";

  // dimensions, font, etc.
  public static final Dimension CROSSSECTION_SIZE =
    new Dimension(425, 210);
  public static final Font FONT = Constants.FONT_REGULAR;
  public static final int MINIMUM_WIDTH = 500;
  public static final int MINIMUM_HEIGHT = 375;

  // constructor
  public CrosssectionDialog(MangoExecutive parent, MangoSliceViewer aViewer) {
    // initialize
    this.mango = parent;
    this.viewer = aViewer;
    this.crosssection = viewer.getCrosssection();
    // Links the plot to this frame; every close path sets it back to null.
    this.crosssection.setParentFrame(this);
    
    // buttons for choosing ROI shapes
    useROIButton = new JRadioButton("ROI");
    useROIButton.setActionCommand("roi");
    useROIButton.addActionListener(this);
    useROIButton.setVerticalTextPosition(SwingConstants.CENTER);
    useROIButton.setHorizontalTextPosition(SwingConstants.RIGHT);
    // Controls are non-focusable so keyboard focus stays on the frame, whose KeyListener carries
    // the shortcuts.
    useROIButton.setFocusable(false);
    useROIButton.setFont(FONT);
    
    JPanel useROIPanel = new JPanel();
    useROIPanel.add(useROIButton);

    // clear/previous/next/keep buttons
    clearButton = new JButton("Clear Copies");
    clearButton.setFocusable(false);
    clearButton.setActionCommand("clear");
    clearButton.addActionListener(this);
    clearButton.setFont(FONT);
    clearButton.setPreferredSize(new Dimension(120, 
      clearButton.getPreferredSize().height));

    previousButton = new JButton("Previous");
    previousButton.setFocusable(false);
    previousButton.setActionCommand("prev");
    previousButton.addActionListener(this);
    previousButton.setFont(FONT);
    // All four row buttons share a width of 120 and the Clear button's height so they line up.
    previousButton.setPreferredSize(new Dimension(120, 
      clearButton.getPreferredSize().height));

    nextButton = new JButton("Next Line");
    nextButton.setFocusable(false);
    nextButton.setActionCommand("next");
    nextButton.addActionListener(this);
    nextButton.setFont(FONT);
    nextButton.setPreferredSize(new Dimension(120,
      clearButton.getPreferredSize().height));

    keepButton = new JButton("Store Copy");
    keepButton.setFocusable(false);
    keepButton.setActionCommand("keep");
    keepButton.addActionListener(this);
    keepButton.setFont(FONT);
    keepButton.setPreferredSize(new Dimension(120,
      clearButton.getPreferredSize().height));

    // export & camera buttons
    exportButton = new JButton("Export...");
    exportButton.setFocusable(false);
    exportButton.setActionCommand("export");
    exportButton.addActionListener(this);
    exportButton.setFont(FONT);

    // The camera icons come as a pair: index 0 is the normal image and index 1 the pressed image
    // set below.
    cameraButton = new JButtonSquare(viewer.getToolBox().getIconCamera()[0],
      false, mango);
    cameraButton.setFocusable(false);
    cameraButton.setActionCommand("cameraButton");
    cameraButton.addActionListener(this);
    cameraButton.setPressedIcon(viewer.getToolBox().getIconCamera()[1]);
    
    JPanel cameraPanel = new JPanel();
    cameraPanel.setLayout(new BoxLayout(cameraPanel, BoxLayout.X_AXIS));
    cameraPanel.add(cameraButton);
    
    // choice menu for how to display cross-section data
    showBox = new JComboBox(new String[] {"Data", "Rate", "Cumulative"});
    showBox.setFocusable(false);
    showBox.setActionCommand("show box");
    showBox.addActionListener(this);
    showBox.setFont(FONT);
    showBox.setEditable(false);
    // The prototype sizes the combo for its longest choice plus padding, and the maximum size
    // keeps BoxLayout from stretching it.
    showBox.setPrototypeDisplayValue(" Cumulative ");
    showBox.setMaximumSize(showBox.getPreferredSize());

    // voxels/mm switch
    voxelsButton = new JRadioButton("Voxels");
    voxelsButton.setFocusable(false);
    voxelsButton.setFont(FONT);
    voxelsButton.setActionCommand("Type");
    voxelsButton.addActionListener(this);

    // This button has no text; the multiplier field and label placed after it serve as its
    // caption.
    mmButton = new JRadioButton("");
    mmButton.setFocusable(false);
    mmButton.setFont(FONT);
    mmButton.setActionCommand("Type");
    mmButton.addActionListener(this);

    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(voxelsButton);
    buttonGroup.add(mmButton);
    voxelsButton.setSelected(true);

    // multiplier
    multiplier = new ListeningTextField("1.0", 2);
    multiplier.setFont(FONT);
    multiplier.setEnabled(false);
    multiplier.setActionCommand("Type");
    multiplier.addActionListener(this);
    // Pins the multiplier field to its preferred size in the same way.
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

    // panel that has all of the cross-section options
    JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
    optionsPanel.add(Box.createHorizontalGlue());
    optionsPanel.add(optionsAPanel);
    optionsPanel.add(Box.createHorizontalGlue());
    optionsPanel.add(showBox);
    optionsPanel.add(Box.createHorizontalGlue()); 
    // Export and the camera button are added only outside applet mode.
    if (!mango.isApplet()) {
      optionsPanel.add(exportButton);
      optionsPanel.add(Box.createHorizontalGlue());
      
      optionsPanel.add(cameraPanel);
      optionsPanel.add(Box.createHorizontalGlue());
    }
    
    // panel for all buttons at bottom of window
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
    
    // panel for everything at bottom of window
    JPanel allOptionsPanel = new JPanel();
    allOptionsPanel.setLayout(new BoxLayout(allOptionsPanel, BoxLayout.Y_AXIS));
    allOptionsPanel.add(Box.createVerticalStrut(4));
    allOptionsPanel.add(lowerPanel);
    allOptionsPanel.add(optionsPanel);
    allOptionsPanel.add(Box.createVerticalStrut(4));
    // Caps the options strip at 75 pixels high so extra window height goes to the plot above.
    allOptionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 75));
    Utilities.colorBackgroundOfAllComponents(allOptionsPanel,
      mango.getPanelOutsideColor(), true);
    // Set after the recursive colouring so the camera panel stays white.
    cameraPanel.setBackground(Color.WHITE);
    
    // cross-section plot with the options panel below it
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    mainPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    mainPanel.add(crosssection);
    mainPanel.add(allOptionsPanel);
    
    // put main panel into a parent panel that has a 'border'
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
    
    // set position
    Frame frame = viewer.getFrame();
    // With no viewer frame and no applet, the default location is kept.
    if (frame != null)
      setLocation(DisplayInfo.getNextWindowLocation(frame,
        new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT), null));
    else if (mango.isApplet())
      setLocation(DisplayInfo.getCenterDialogLocation((Component)viewer,
        new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT)));

    // minimum size
    this.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent ce) {
        // make sure the window isn't too small
        Dimension dim = getSize();
        // Clamps each dimension on its own: 450x400 becomes 500x400 and 450x300 becomes 500x375.
        // The setSize call fires another resize, which then passes unchanged. Below 600 pixels
        // wide the label shortens to "MM".
        if (dim.width<MINIMUM_WIDTH && dim.height>=MINIMUM_HEIGHT)
          setSize(MINIMUM_WIDTH, dim.height);
        else if (dim.width>=MINIMUM_WIDTH && dim.height<MINIMUM_HEIGHT)
          setSize(dim.width, MINIMUM_HEIGHT);
        else if (dim.width<MINIMUM_WIDTH && dim.height<MINIMUM_HEIGHT)
          setSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);
        
        // change labels to adapt to window size
        if (getSize().width < 600)
          multiplierLabel.setText("MM");
        else
          multiplierLabel.setText("Millimeters");
      }
    });

    // runs when the user clicks the x
    addWindowListener(new WindowAdapter() {

      // do nothing
      @Override
      public void windowOpened(WindowEvent we) { }

      // detaches the cross-section from this frame
      @Override
      public void windowClosing(WindowEvent we) {
        // Detaches only while still visible; the keyboard close paths hide the window first, so
        // this teardown does not run twice for them.
        if(isVisible()) {
          crosssection.setParentFrame(null);
          crosssection.clearCurrent();

          viewer.repaint();
        }
      }

      // detaches the cross-section from this frame
      @Override
      public void windowClosed(WindowEvent we) {
        // Uses the same visibility guard as windowClosing, so a window already hidden by a
        // shortcut is not detached again.
        if(isVisible()) {
          crosssection.setParentFrame(null);
          crosssection.clearCurrent();

          viewer.repaint();
        }
      }
    });

    // this code fixes the cursor when the crosssection window is inactive
    addWindowFocusListener(new WindowAdapter() {
      @Override
      public void windowLostFocus(WindowEvent we) {
        // Clears the pressed state on focus loss, because the Shift release that would clear it in
        // keyReleased goes to another window.
        crosssection.setIsPressedState(false);

        // repaint so that cursor is fixed
        viewer.repaint();
      }
    });
    
    viewer.associateWindow(this);
    KeyEventManager.addSource(this);

    // start with the current selection
    selectionChanged();

    this.setIconImage(Constants.APP_ICON.getImage());
    
    // Shown only after selectionChanged, so the first paint already has the current selection.
    setVisible(true);
    validate();
    requestFocus();
    toFront();
    repaint();
  }

  /**
   * Method called when the current slice/volume selection is changed. Updates everything in the
   * info dialog.
   */
  public void selectionChanged() {

    // Shapes are set first so the navigation and button states below reflect the new selection.
    crosssection.setShapes(viewer.getAllSelectedLOIs());
    navigateViewerToCurrentShape();
    updateButtons();
  }

  /**
   * Updates the buttons.
   */
  public void updateButtons() {
    // Each button is enabled only when the crosssection reports its action as available.
    // actionPerformed calls this after every command.
    nextButton.setEnabled(crosssection.hasNextShape());
    previousButton.setEnabled(crosssection.hasPrevShape());
    keepButton.setEnabled(crosssection.canKeep());
    clearButton.setEnabled(crosssection.hasKeptValues());
  }

  private void navigateViewerToCurrentShape() {
    LOIShape nextShape = crosssection.getCurrentShape();

    // Nothing moves when there is no current shape, such as after an empty selection.
    if (nextShape != null) {
      // slice direction: 0 = axial, 1 = coronal, otherwise sagittal
      if (nextShape.getSliceDirection() == 0) {
        viewer.setAxialSliceNumber(nextShape.getSliceNum());
      } else if (nextShape.getSliceDirection() == 1) {
        viewer.setCoronalSliceNumber(nextShape.getSliceNum());
      } else {
        viewer.setSagittalSliceNumber(nextShape.getSliceNum());
      }
    }
  }

  /** Handles button clicks. */
  @Override
  public void actionPerformed(ActionEvent ae) {

    // goes to next shape
    String command = ae.getActionCommand();
    if (command.equals("next")) {
      crosssection.nextShape();

      // show the slice of the current shape
      navigateViewerToCurrentShape();

      // update the window
      viewer.repaint();
    }

    // goes to previous shape
    else if (command.equals("prev")) {
      crosssection.prevShape();

      // show the slice of the current shape
      navigateViewerToCurrentShape();

      // update the window
      viewer.repaint();
    }
    // keeps current shape
    else if (command.equals("keep")) {
      crosssection.keep();
    }

    // clear button
    else if (command.equals("clear")) {

      //clear the ylocation
      crosssection.resetYAxis();

      crosssection.clear();
    }
    // show box
    else if (command.equals("show box")) {
      // Indexes must follow the choices list: 0 Data, 1 Rate, 2 Cumulative.
      int selectedIndex = showBox.getSelectedIndex();

      //clear the ylocation
      crosssection.resetYAxis();

      if (selectedIndex == 0) crosssection.setAsDataMode();
      else if (selectedIndex == 1) crosssection.setAsDerivativesMode();
      else if (selectedIndex == 2) crosssection.setAsCumulativesMode();
    }
    // camera button
    else if (ae.getActionCommand().equals("cameraButton")) {
      boolean isShiftDown = ((ae.getModifiers() & InputEvent.SHIFT_MASK) != 0);

      mango.doCapture(isShiftDown, crosssection);
    }
    // export data to a CSV file
    else if (ae.getActionCommand().equals("export")) {
      File oldFile = viewer.getLoadedFile();

      //get the name of the original file
      String fileName = oldFile.getName();

      File selectedFile = null;
      File startFile = null;

      // If there is nothing to export
      if (!crosssection.canKeep()) return;

      // suggest name based on original file name
      if (fileName.indexOf(".") != -1) {
        // Cuts at the first dot, so "brain.nii.gz" suggests "brain_crosssection.csv". A name
        // without a dot is kept whole.
        startFile = new File(oldFile.getParent(), fileName.substring(0,
          fileName.indexOf(".")) + "_crosssection.csv");
      } else {
        startFile = new File(oldFile.getParent(), fileName + "_crosssection.csv");
      }

      // Only Mac, Windows and Unix get a chooser. On any other platform selectedFile stays null
      // and nothing is written.
      if (mango.isMac()) {
        selectedFile = FileChooserSave
          .makeMacintoshSaveFileChooser(this, viewer.getSaveDirectory(), startFile.getName());
      } else if (mango.isWindows() || mango.isUnix()) {
        selectedFile = FileChooserSave
          .makeWindowsSaveFileChooser(viewer.getSaveDirectory(), startFile.getName());
      }

      // if file has been selected
      if (selectedFile != null) {
        PrintWriter writer = null;

        try {
          // get stuff ready to write
          writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));

          // write data with linebreaks
          double[][] data = crosssection.getAllData();

          //get all the shapes to use for the label
          LOIShape[] shapes = crosssection.getShapes();

          //set the first header
          String labels = "\"" + shapes[0].getLabel() + "\"";

          //put all the labels in
          for (int ctrS=1; ctrS<data.length; ctrS++) {
            // Header i labels column i, so getShapes must line up with getAllData by index and
            // hold at least as many entries.
            labels += ",\"" + shapes[ctrS].getLabel() + "\"";
          }

          //print the column labels
          writer.println(labels);

          //see which actually has the longest column
          int longest = data[0].length;

          //check all the arrays
          for (int ctrS=1; ctrS<data.length; ctrS++) {
            // The row count is the longest series, and shorter series leave empty cells. With
            // lengths {5,3}, rows 4 and 5 read "value," with an empty second cell.
            if (data[ctrS].length > longest) longest = data[ctrS].length;
          }

          //loop through all the data
          for (int ctr=0; ctr<longest; ctr++) {

            //create the line
            String string = "";

            //fill the first column
            if (ctr<data[0].length) string = string + data[0][ctr];

            //fill in all the rest
            for (int ctrS=1; ctrS<data.length; ctrS++) {

              //if it isn't past the end of the column
              if (ctr<data[ctrS].length) string += "," + data[ctrS][ctr];
              else string += ",";

            }

            //write to file
            writer.println(string);
          }

          if (writer.checkError()) {
            viewer.showErrorDialog("Problem writing crosssection file!", "File Write Error");
          }
        } catch (Exception ex) {
          // Any failure while opening or writing is reported both on stderr and in a dialog. Rows
          // already written stay in the file.
          System.err.println("Problem writing crosssection file!");
          System.err.println("export: " + ex.getMessage());

          // show error dialog
          viewer.showErrorDialog("Problem writing crosssection file!", "File Write Error");
        } finally {
          try {
            // Closing flushes the buffered writer; without it, rows may never reach the file. Any
            // exception from closing is ignored.
            writer.close();
          } catch (Exception ignored) {
          }
        }
      }
    }

    // voxels/mm type
    else if (ae.getActionCommand().equals("Type")) {

      // clear all drawings
      crosssection.clear();

      // The multiplier field and its label are editable only while the millimetre button is
      // selected.
      multiplier.setEnabled(mmButton.isSelected());
      multiplierLabel.setEnabled(mmButton.isSelected());

      crosssection.setMillimeterMode(mmButton.isSelected());

      double mul = 1;

      try {
        mul = Double.parseDouble(multiplier.getText());
        // A zero multiplier is treated like unparsable text: both fall back to the crosssection's
        // current multiplier. Typing "0" or "abc" restores the previous value, and "2.5" is taken
        // as is.
        if (mul == 0) throw new Exception();
      } catch (Exception ex) {
        mul = crosssection.getMultiplier();
      }

      crosssection.setMultiplier(mul);

      // Writes the accepted value back so the field always shows the multiplier in use, in
      // Double's string form. For example, "2" becomes "2.0".
      multiplier.setText("" + mul);

      //update the first curve
      crosssection.updateCrosssection();

      // update display
      viewer.repaint();

      // Takes focus back to the frame after the field is edited, so the key shortcuts handled by
      // keyPressed keep working.
      requestFocus();
    }

    // change buttons because something has changed
    updateButtons();
  }

  /**
   * Gives this window keyboard shortcuts that work just like those found in the overall Mango
   * application.
   */
  @Override
  public void keyPressed(KeyEvent ke) {

    int keyCode = ke.getKeyCode();

    // CTRL+P or CMD+P fires the camera button
    if (keyCode == KeyEvent.VK_P) {
      // Mac uses Command and Windows/Unix use Control; other platforms get no shortcut.
      if (mango.isMac() && ke.isMetaDown()) {
        // fire camera button
        cameraButton.doClick();
      } else if ((mango.isWindows() || mango.isUnix()) && ke.isControlDown()) {
        cameraButton.doClick();
      }
    }

    // CTRL+W or CMD+W means close window
    else if (keyCode == KeyEvent.VK_W) { // W is pressed
      // Mac only
      if ((mango.isMac() && ke.isMetaDown())
        // all systems
        || ((mango.isWindows() || mango.isUnix()) && ke.isControlDown())) {
        // Hides the window before detaching so the windowClosed handler fired by dispose sees it
        // invisible and does not repeat the detach.
        this.setVisible(false);
        crosssection.setParentFrame(null);
        crosssection.clearCurrent();

        this.dispose();
        viewer.repaint();
      }
    }
    // this lets someone close the cross-section window by pressing escape
    else if (keyCode == KeyEvent.VK_ESCAPE) {
      // Uses the same hide, detach, dispose order as the close shortcut, for the same reason.
      this.setVisible(false);
      crosssection.setParentFrame(null);
      crosssection.clearCurrent();

      this.dispose();
      viewer.repaint();
    }
  }

  /**
   * Reacts to the user releasing a key.
   */
  @Override
  public void keyReleased(KeyEvent ke) {
    int keyCode = ke.getKeyCode();

    // sets hand back to normal; note that MangoSliceViewer will still
    // always see this key code
    if (keyCode == KeyEvent.VK_SHIFT) {
      crosssection.setIsPressedState(false);
    }
  }

  /**
   * Reacts to the user typing a key.
   */
  @Override
  public void keyTyped(KeyEvent ke) {
    // no need to do anything here
  }

  /**
   * Simply returns a reference to this object.
   */
  @Override
  public JFrame getWindow() {
    return this;
  }

  /**
   * Returns the MangoSliceViewer object to which this ViewerAssociated object is linked.
   */
  @Override
  public MangoSliceViewer getViewer() {
    return viewer;
  }

  /**
   * Returns the human-readable description of this object.
   */
  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  public void updateFocusState() {
    // does nothing
  }
}
