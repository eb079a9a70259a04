package edu.garsalio.ric.mango.viewerslice.dialogs.crosssection;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoSquareButton;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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

/**
 * Window showing the cross-section of lines drawn on a {@link SliceViewer}.
 * 
 */
public class CrosssectionTool extends JFrame implements ActionListener, ViewerAssociated {
	private static final long serialVersionUID = 1L;

	/**
	 * Default size of the cross-section.
	 */
	public static final Dimension CROSSSECTION_SIZE = new Dimension(425, 210); // default size

	/**
	 * Title of the window.
	 */
	public static final String DESCRIPTION = "Cross-section";

	/**
	 * Action command for changing the measurement type.
	 */
	public static final String ACTION_TYPE = "Type";


	/**
	 * Minimum size of the window.
	 */
	public static final int MINIMUM_HEIGHT = 375;
	public static final int MINIMUM_WIDTH = 500;

	/**
	 * Main application.
	 */
	private final Mango mango;

	/**
	 * Corresponding viewer.
	 */
	private final SliceViewer viewer;

	/** Generic crosssection for storage and manipulation */
	private Crosssection crosssection;

	/** Buttons for navigating and managing the crosssection */
	private JButton previousButton, nextButton, keepButton, clearButton;
	
	/** Combo box for showing different parts of the crosssection */
	private JComboBox<String> showBox;
	
	/** Text box that allows the user to enter the value for millimeters */
	private JTextField multiplier;
	
	/** Label that indicates that the user should put the value for millimeters */
	private JLabel multiplierLabel;

	/** Radio button that allows the user to put the value for millimeters */
	private JRadioButton mmButton;
	
	/**
	 * Constructor, which builds and shows the window.
	 * 
	 * @param mango
	 *            Main application.
	 * @param viewer
	 *            Viewer whose cross-section is shown.
	 */
	public CrosssectionTool(Mango mango, SliceViewer viewer) {
		this.mango = mango;
		this.viewer = viewer;
		createUI();
	}

	/**
	 * Takes user inputs and handles an event, such as navigating lines,
	 * storing copies, exporting or changing the measurement type.
	 * 
	 * @param e
	 *            Action event to process.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		
		//User requests cycle by one forward
		if (command.equals("next")){
			crosssection.nextShape();
			crosssection.navigateViewerToCurrentShape();
			viewer.repaint();
			
		//User requests cycle by one backward
		} else if (command.equals("prev")){
			crosssection.prevShape();
			crosssection.navigateViewerToCurrentShape();
			viewer.repaint();
			
		//User requests to keep the current copy
		} else if (command.equals("keep")){
			crosssection.keep();
			
		//User requests to remove all copies
		} else if (command.equals("clear")){
			// Clearing the copies also resets the y-axis scaling.
			crosssection.resetYAxis();
			crosssection.clear();
			
		//User is changing the display type in the combo box.
		} else if (command.equals("show box")){
			int index = showBox.getSelectedIndex();
			crosssection.resetYAxis(); //Clear the axis settings
			// These indices follow the order of the items in showBox ("Data", "Rate",
			// "Cumulative"). Reordering the items means changing these checks too.
			if (index == 0) {
				crosssection.setAsDataMode();
			} else if (index == 1) {
				crosssection.setAsDerivativesMode();
			} else if (index == 2) {
				crosssection.setAsCumulativesMode();
			}
		
		//The user is clicking on the camera
		} else if (e.getActionCommand().equals("cameraButton")){
			// Holding Shift while clicking passes true to the capture.
			boolean sup = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
			mango.doCapture(sup, crosssection);
			
		//User is exporting the crosssection graph
		} else if (e.getActionCommand().equals("export")) { 
			// Nothing is exported unless the current state could also be stored as a copy.
			if(!crosssection.canKeep()) return;
			
			File oldFile = viewer.getLoadedFile();
			String fileName = oldFile.getName();
			File selectedFile = null;
			File startFile = null; 
			
			//Create a starting CSV file name
			if (fileName.indexOf('.') != -1){
				startFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf('.')) + "_crosssection.csv");
			} else {
				startFile = new File(oldFile.getParent(), fileName + "_crosssection.csv");
			}
			
			//Use the save file dialog
			selectedFile = SaveFileDialog.showSaveFileChooser(this, viewer.getSaveDirectory(), startFile.getName());
			
			//Write to the file
			if(selectedFile != null) {
				PrintWriter writer = null;
				try {
					//Write the file
					writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
					double[][] data = crosssection.getAllData();
					Line[] shapes = crosssection.getShapes();
					
					// The header holds one quoted label per data column and looks up shapes by
					// that column's index, so shapes must have at least as many entries as data
					// has columns.
					StringBuffer labels = new StringBuffer("\"" + shapes[0].getLabel(true) + "\"");
					for(int ctrS = 1; ctrS < data.length; ctrS++) {
						labels.append(",\"" + shapes[ctrS].getLabel(true) + "\"");
					}
					writer.println(labels.toString());
					
					// The file gets as many rows as the longest series. For columns of 3 and 5
					// values there are 5 rows, and the last two rows leave the first cell empty.
					int longest = data[0].length;
					for(int ctrS = 1; ctrS < data.length; ctrS++) {
						if(data[ctrS].length > longest) longest = data[ctrS].length;
					}
					
					for(int ctr = 0; ctr < longest; ctr++) {
						StringBuffer sb = new StringBuffer();
						// Only later columns get a leading comma, so every row has data.length - 1
						// commas and missing values stay in their own column instead of shifting
						// left.
						if(ctr < data[0].length) {
							sb.append(data[0][ctr]);
						}
						for(int ctrS = 1; ctrS < data.length; ctrS++) {
							if(ctr < data[ctrS].length) sb.append(',').append(data[ctrS][ctr]);
							else sb.append(',');
						}
						writer.println(sb.toString());
					}
					if(writer.checkError()) {
						viewer.showErrorDialog("Problem writing crosssection file!", "File Write Error");
					}
				} catch(IOException ex) {
					AppLogger.error(ex);
					viewer.showErrorDialog("Problem writing crosssection file!", "File Write Error");
				} finally {
					// The writer stays null if opening the file failed, so it is only closed when
					// it was created.
					if(writer != null) writer.close();
				}
			}
		} else if (e.getActionCommand().equals(ACTION_TYPE)) {
			// This command comes from the Voxels button, the millimeter button, and Enter in the
			// multiplier field. Stored copies are cleared first, then the mode and multiplier are
			// applied before the crosssection is recomputed.
			crosssection.clear();
			updateMillimeterMode();
			updateMultiplier();
			crosssection.updateCrosssection();
			viewer.repaint();

			// This gives focus back to the window after Enter was pressed in the multiplier field.
			this.requestFocus();
		}
		
		//Update the buttons (done quite often)
		updateButtons();
	}

	/**
	 * Set the current state for measurements.
	 * @param mmMode true if user should be in millimeters mode. False if user should be in voxels mode.
	 */
	public void setCurrentState(boolean mmMode){
		mmButton.setSelected(mmMode);		
		
		// setSelected fires no action event, so the mode has to be pushed to the crosssection
		// here. The button group deselects Voxels automatically.
		updateMillimeterMode();
		multiplier.setEnabled(mmMode);
		multiplierLabel.setEnabled(mmMode);
	}
	
	/**
	 * Set the current state for measurements, including the multiplier.
	 * @param mmMode True if user should be in millimeters mode. False if user should be in voxels mode.
	 * @param mul The multiplier that defines for the user how many millimeters in a single unit of voxel measurement (pixel).
	 */
	public void setCurrentState(boolean mmMode, double mul){
		mmButton.setSelected(mmMode);
		
		updateMillimeterMode();
			
		// The text is parsed back by updateMultiplier, so a zero here keeps the old multiplier.
		multiplier.setText(String.valueOf(mul));
		updateMultiplier();
	}
	
	/**
	 * Update the mode for the crosssection drawing algorithm (determines whether or not to interpret data in terms of voxels or millimeters).
	 */
	private void updateMillimeterMode(){
		crosssection.setMillimeterMode(mmButton.isSelected());
	}
	
	/**
	 * Reads the multiplier field and applies it to the crosssection, keeping the current
	 * multiplier if the entry is invalid or zero.
	 */
	private void updateMultiplier(){
		// The multiplier field and its label are only editable in millimeter mode.
		multiplier.setEnabled(mmButton.isSelected());
		multiplierLabel.setEnabled(mmButton.isSelected());

		double mul = 1.0;
		try {
			mul = Double.parseDouble(multiplier.getText());
			// A zero or unparsable entry keeps the crosssection's current multiplier. The field is
			// then rewritten with the value in use, so "2" shows as "2.0" and "abc" shows the
			// previous value.
			if (mul == 0){
				mul = crosssection.getMultiplier();
			}
		} catch (NumberFormatException ex){
			AppLogger.warn(ex);
			mul = crosssection.getMultiplier();
		}
		crosssection.setMultiplier(mul);
		multiplier.setText(String.valueOf(mul));
	}

	/**
	 * Gets the description of this window.
	 * 
	 * @return Name of the current dialog.
	 */
	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * Gets the viewer connected to this {@link CrosssectionTool}.
	 * 
	 * @return Viewer associated with this {@link CrosssectionTool}.
	 */
	@Override
	public SliceViewer getViewer() {
		return viewer;
	}

	/**
	 * Return the parent window.
	 */
	@Override
	public JFrame getWindow() {
		return this;
	}

	/**
	 * A new selection was made. This method merely updates the
	 * buttons.
	 */
	protected void selectionChanged() {
		updateButtons();
	}

	/**
	 * Creates a new UI for this {@link CrosssectionTool}.
	 */
	private void createUI() {
		// The crosssection belongs to the viewer and is linked to this window until the window
		// closes.
		crosssection = viewer.getCrosssection();
		crosssection.setParentFrame(this);
		
		JRadioButton roi = new JRadioButton("ROI");
		roi.setActionCommand("roi");
		roi.addActionListener(this);
		roi.setVerticalTextPosition(SwingConstants.CENTER);
		roi.setHorizontalTextPosition(SwingConstants.RIGHT);
		
		JPanel buttonSelection = new JPanel();
		buttonSelection.add(roi);
		
		clearButton = new JButton("Clear Copies");
		clearButton.setActionCommand("clear");
		clearButton.addActionListener(this);
		// All four buttons are 120 pixels wide and share the Clear button's preferred height, so
		// they are the same size.
		clearButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));
		
		previousButton = new JButton("Previous");
		previousButton.setActionCommand("prev");
		previousButton.addActionListener(this);
		previousButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));
		
		nextButton = new JButton("Next Line");
		nextButton.setActionCommand("next");
		nextButton.addActionListener(this);
		nextButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));

		keepButton = new JButton("Store Copy");
		keepButton.setActionCommand("keep");
		keepButton.addActionListener(this);
		keepButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));
		
		MangoSquareButton exportButton = new MangoSquareButton(MangoStyle.ICON_EXPORT,
				false, mango);
		exportButton.setActionCommand("export");
		exportButton.addActionListener(this);
		
		JPanel exportButtonPanel = new JPanel();
		exportButtonPanel.setLayout(new BoxLayout(exportButtonPanel, BoxLayout.X_AXIS));
		exportButtonPanel.add(exportButton);
		
		MangoSquareButton cameraButton = new MangoSquareButton(
				MangoStyle.ICON_CAMERA.get(0), false, mango);
		cameraButton.setActionCommand("cameraButton");
		cameraButton.addActionListener(this);
		cameraButton.setPressedIcon(MangoStyle.ICON_CAMERA.get(1));

		JPanel cameraPanel = new JPanel();
		cameraPanel.setLayout(new BoxLayout(cameraPanel, BoxLayout.X_AXIS));
		cameraPanel.add(cameraButton);

		showBox = new JComboBox<String>(new String[] { "Data", "Rate", "Cumulative" });
		showBox.setActionCommand("show box");
		showBox.addActionListener(this);
		showBox.setEditable(false);
		// The prototype sizes the box to fit its widest item.
		showBox.setPrototypeDisplayValue(" Cumulative ");
		showBox.setMaximumSize(showBox.getPreferredSize());
		
		JRadioButton voxels = new JRadioButton("Voxels");
		voxels.setActionCommand(ACTION_TYPE);
		voxels.addActionListener(this);

		mmButton = new JRadioButton("");
		mmButton.setActionCommand(ACTION_TYPE);
		mmButton.addActionListener(this);
		
		ButtonGroup group = new ButtonGroup();
		group.add(voxels);
		group.add(mmButton);
		// Voxels starts selected, which matches the multiplier field and label starting disabled.
		voxels.setSelected(true);
		
		multiplier = new MangoTextField("1.0", 2);
		multiplier.setEnabled(false);
		multiplier.setActionCommand(ACTION_TYPE);
		multiplier.addActionListener(this);
		multiplier.setMaximumSize(multiplier.getPreferredSize());
		
		multiplierLabel = new JLabel("Millimeters");
		multiplierLabel.setEnabled(false);
		
		JPanel optionsAPanel = new JPanel();
		optionsAPanel.setLayout(new BoxLayout(optionsAPanel, BoxLayout.X_AXIS));
		optionsAPanel.add(voxels);
		optionsAPanel.add(mmButton);
		optionsAPanel.add(multiplier);
		optionsAPanel.add(multiplierLabel);
		
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
		optionsPanel.add(Box.createHorizontalGlue());
		optionsPanel.add(optionsAPanel);
		optionsPanel.add(Box.createHorizontalGlue());
		optionsPanel.add(showBox);

		//Export image and data buttons
		optionsPanel.add(Box.createHorizontalGlue());
		
		// The export and camera buttons are only added when not running as an applet.
		if (!mango.isApplet()) {
			optionsPanel.add(exportButtonPanel);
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

		// Panel that will show in the window to the user.
		JPanel allOptionsPanel = new JPanel();
		allOptionsPanel.setLayout(new BoxLayout(allOptionsPanel,
				BoxLayout.Y_AXIS));
		allOptionsPanel.add(Box.createVerticalStrut(4));
		allOptionsPanel.add(lowerPanel);
		allOptionsPanel.add(optionsPanel);
		allOptionsPanel.add(Box.createVerticalStrut(4));
		// The height is capped at 75 pixels, so the crosssection takes any extra vertical space.
		allOptionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 75));

		// Set the background colors.
		SwingWidgetUtilities.colorBackgroundOfAllComponents(allOptionsPanel,
				mango.getPanelOutsideColor(), new Class[] { JTextField.class });

		cameraPanel.setBackground(Color.WHITE);
		exportButtonPanel.setBackground(Color.WHITE);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createLoweredBevelBorder());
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
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocation(DisplayUtils.getNextWindowLocation(
				viewer.getViewerContainer(), new Dimension(MINIMUM_WIDTH,
						MINIMUM_HEIGHT), null, mango.isApplet()));

		// Add component listener to enforce the minimum size and shorten the millimeter label
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension dim = CrosssectionTool.this.getSize();

				// Each dimension that falls below its minimum is raised on its own. For example,
				// 450x400 becomes 500x400. The setSize call causes another resize event, which
				// then passes without change.
				if (dim.width < MINIMUM_WIDTH && dim.height >= MINIMUM_HEIGHT)
					CrosssectionTool.this.setSize(MINIMUM_WIDTH, dim.height);
				else if (dim.width >= MINIMUM_WIDTH
						&& dim.height < MINIMUM_HEIGHT)
					CrosssectionTool.this.setSize(dim.width, MINIMUM_HEIGHT);
				else if (dim.width < MINIMUM_WIDTH
						&& dim.height < MINIMUM_HEIGHT)
					CrosssectionTool.this.setSize(MINIMUM_WIDTH,
							MINIMUM_HEIGHT);

				// Below 600 pixels of width the label is shortened to "MM" to save room.
				if (CrosssectionTool.this.getSize().width < 600) {
					multiplierLabel.setText("MM");
				} else {
					multiplierLabel.setText("Millimeters");
				}
			}
		});

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent windowEvent) {
			}

			@Override
			public void windowClosing(WindowEvent windowEvent) {
				// Closing detaches the crosssection from this window and clears its current shape
				// so the viewer stops drawing it.
				if (isVisible()) {
					CrosssectionTool.this.crosssection.setParentFrame(null);
					CrosssectionTool.this.crosssection.clearCurrent();

					viewer.repaint();
				}
			}

			@Override
			public void windowClosed(WindowEvent windowEvent) {
				if (isVisible()) {
					CrosssectionTool.this.crosssection.setParentFrame(null);
					CrosssectionTool.this.crosssection.clearCurrent();
					
					viewer.repaint();
				}
			}
		});

		this.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowLostFocus(WindowEvent windowEvent) {
				// The pressed state is cleared when focus is lost so it does not remain set while
				// the user is in another window.
				CrosssectionTool.this.crosssection.setIsPressedState(false);
				viewer.repaint();
			}
		});

		// The selection is refreshed before updateButtons so the buttons reflect the current
		// shapes.
		crosssection.shapeSelectionChanged();
		
		viewer.associateWindow(this);

		updateButtons();

		setIconImage(MangoStyle.ICON_APP.getImage());

		// The window is shown last, after everything is built and registered with the viewer.
		setVisible(true);
		validate();
		requestFocus();
		toFront();
		repaint();
	}
	
	/**
	 * Refresh the buttons that the user can interact with
	 * e.g. can't press previous when there is no previous copy
	 */
	private void updateButtons() {
		// This is called after every action so the buttons always match the crosssection's current
		// state.
		this.nextButton.setEnabled(crosssection.hasNextShape());
		this.previousButton.setEnabled(crosssection.hasPrevShape());
		this.keepButton.setEnabled(crosssection.canKeep());
		this.clearButton.setEnabled(crosssection.hasKeptValues());
	}
	

}
