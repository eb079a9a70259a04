/*
 * Builds a resizable window that shows the viewer's time-series graph above controls for stepping
 * through the selected ROIs, storing and clearing copies, choosing a statistic and display mode,
 * capturing an image and exporting a CSV file. The constructor takes the Timeseries panel from the
 * viewer and makes itself its parent frame. It then registers with the viewer and the key manager
 * and calls selectionChanged, so the graph starts in step with the current selection. Button and
 * combo events go through actionPerformed, which hands the work to Timeseries and then refreshes
 * the buttons' enabled states. The ROI returned when stepping goes to updateViewerLocation, which
 * moves the viewer's main slice so that ROI can be seen. Closing by window events, Escape or
 * Cmd/Ctrl+W detaches this frame from the Timeseries, clears its current highlight and repaints
 * the viewer.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.StatsHolder;
import edu.garsalio.ric.utilities.FileChooserSave;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.ImageBounds;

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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**Functions associated with the window that displays the time series graph for the MangoSliceViewer class.
*/
public class TimeseriesDialog extends JFrame implements ActionListener, KeyListener, ViewerAssociated
{
	private static final long serialVersionUID = 1L;
	/**
	 * Asked for the platform (Mac, Windows, Unix, applet) and panel colors, and used to run
	 * captures.
	 */
	private MangoExecutive mango;
	private MangoSliceViewer viewer;
	/**
	 * Graph panel owned by the viewer; this window attaches itself as its parent frame and sends
	 * every graph change to it.
	 */
	private Timeseries timeseries;
	
	private JButton exportButton, previousButton, nextButton, cameraButton, keepButton, clearButton,
	variableTimeButton;
	/**
	 * Their selected indices map by position to the setters in actionPerformed and to the export
	 * computation, so reordering items changes both.
	 */
	private JComboBox showBox, statsBox;	
	
	private static final String DESCRIPTION = "Time-series";

	/**Default font for all components.*/
	private static final Font FONT = Constants.FONT_REGULAR;
	
	/**Set the cross-section view to 400x250 by default.*/
	public static final Dimension CROSSSECTION_SIZE = new Dimension(400,250);
	/**Minimum width setting.*/
	public static final int MINIMUM_WIDTH = 500;
	/**Minimum height setting.*/
	public static final int MINIMUM_HEIGHT = 375;
	
	/**Constructor. Adds <code>Timeseries</code> class to the window.
	*
	* @param parent The main <code>MangoExecutive</code> class with the menu.
	* @param aViewer The slice view to draw the window.
	*/
	public TimeseriesDialog(MangoExecutive parent, MangoSliceViewer aViewer)
	{
		mango = parent;
		viewer = aViewer;
		timeseries = viewer.getTimeseries();
		// Making this frame the parent ties the Timeseries to this window; each close path sets it
		// back to null.
		timeseries.setParentFrame(this);
		
		clearButton = new JButton("Clear Copies");
		// Buttons and combos are not focusable, so keyboard focus stays on the frame and its key
		// listener keeps getting Shift, the arrows and the shortcuts.
		clearButton.setFocusable(false);
		clearButton.setActionCommand("clear");
		clearButton.addActionListener(this);
		clearButton.setFont(FONT);
		clearButton.setPreferredSize(new Dimension(120,clearButton.getPreferredSize().height));
		
		previousButton = new JButton("Prev");
		previousButton.setFocusable(false);
		previousButton.setActionCommand("prev");
		previousButton.addActionListener(this);
		previousButton.setFont(FONT);
		
		nextButton = new JButton("Next ROI");
		nextButton.setFocusable(false);
		nextButton.setActionCommand("next");
		nextButton.addActionListener(this);
		nextButton.setFont(FONT);
		// Reuses clearButton's preferred height with a fixed width of 120, so the three upper
		// buttons get the same size.
		nextButton.setPreferredSize(new Dimension(120,clearButton.getPreferredSize().height));
		
		keepButton = new JButton("Store Copy");
		keepButton.setFocusable(false);
		keepButton.setActionCommand("keep");
		keepButton.addActionListener(this);
		keepButton.setFont(FONT);
		keepButton.setPreferredSize(new Dimension(120,clearButton.getPreferredSize().height));
		
		exportButton = new JButton("Export...");
		exportButton.setFocusable(false);
		exportButton.setActionCommand("export");
		exportButton.addActionListener(this);
		exportButton.setFont(FONT);
		
		variableTimeButton = new JButton("Time File...");
		variableTimeButton.setFocusable(false);
		variableTimeButton.setActionCommand("time");
		variableTimeButton.addActionListener(this);
		variableTimeButton.setFont(FONT);
		
		//all possible stat types for drop-down list
		statsBox = new JComboBox<String>(new String[]{"Mean","Max","Min","SD","Sum"});
		statsBox.setFocusable(false);
		statsBox.setActionCommand("stats box");
		statsBox.addActionListener(this);
		statsBox.setFont(FONT);
		statsBox.setEditable(false);
		// The prototype gives both combos the width of the widest label, and capping the maximum
		// at the preferred size stops BoxLayout from stretching them.
		statsBox.setPrototypeDisplayValue(" Cumulative ");
		statsBox.setMaximumSize(statsBox.getPreferredSize());
		
		//control graph output from the user (Data, Rate, or Cumulative)
		showBox = new JComboBox<String>(new String[]{"Data","Rate","Cumulative"});
		showBox.setFocusable(false);
		showBox.setActionCommand("show box");
		showBox.addActionListener(this);
		showBox.setFont(FONT);
		showBox.setEditable(false);
		showBox.setPrototypeDisplayValue(" Cumulative ");
		showBox.setMaximumSize(showBox.getPreferredSize());
		
		//camera button set to default icon and on click listener added
		cameraButton = new JButtonSquare(viewer.getToolBox().getIconCamera()[0],false,mango);
		cameraButton.setFocusable(false);
		cameraButton.setActionCommand("cameraButton");
		cameraButton.addActionListener(this);
		cameraButton.setPressedIcon(viewer.getToolBox().getIconCamera()[1]);
		
		//add camera button on click listener to panel
		JPanel cameraPanel = new JPanel();
		cameraPanel.setLayout(new BoxLayout(cameraPanel,BoxLayout.X_AXIS));		
		cameraPanel.add(cameraButton);
		
		//box layout control panel with next, keep and clear buttons
		JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new BoxLayout(upperPanel,BoxLayout.X_AXIS));		
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(nextButton);
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(keepButton);
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(clearButton);
		upperPanel.add(Box.createHorizontalGlue());
		
		//box layout control panel with stats, typeOfGraph, export, and camera
		JPanel lowerPanel = new JPanel();
		lowerPanel.setLayout(new BoxLayout(lowerPanel,BoxLayout.X_AXIS));		
		lowerPanel.add(Box.createHorizontalGlue());
		lowerPanel.add(statsBox);
		lowerPanel.add(Box.createHorizontalGlue());
		lowerPanel.add(showBox);
		lowerPanel.add(Box.createHorizontalGlue());
		// Export and capture controls are added only when not running as an applet.
		if (!mango.isApplet())	{
			lowerPanel.add(exportButton);
			lowerPanel.add(Box.createHorizontalGlue());
			lowerPanel.add(cameraPanel);
			lowerPanel.add(Box.createHorizontalGlue());
		}	
		
		//box layout panel with upper and lower panels and vertical struts for padding (and bounded maximum size)
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel,BoxLayout.Y_AXIS));
		optionsPanel.add(Box.createVerticalStrut(4));
		optionsPanel.add(upperPanel);
		optionsPanel.add(lowerPanel);
		optionsPanel.add(Box.createVerticalStrut(4));
		// Capping the options height at 75 leaves all extra vertical space to the graph when the
		// window grows.
		optionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,75));
		
		//background colors
		Utilities.colorBackgroundOfAllComponents(optionsPanel, mango.getPanelOutsideColor(), true);
		cameraPanel.setBackground(Color.WHITE);
		
		//finally, create main panel of dialog
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		
		mainPanel.add(timeseries);
		mainPanel.add(optionsPanel);
		
		JPanel mainPanelOut = new JPanel(new BorderLayout());
		mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		mainPanelOut.add(mainPanel, BorderLayout.CENTER);
		mainPanelOut.setBackground(mango.getPanelOutsideColor());
		
		setTitle("Time-series: " + viewer.getImageTitle());
		
		getContentPane().add(mainPanelOut,BorderLayout.CENTER);
		
		setBackground(mango.getPanelOutsideColor());
		
		// Packs before the resize listener is attached, so the first layout is not clamped.
		pack();
		
		setResizable(true);
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		addKeyListener(this);		
		
		// Clamps each dimension back up to its minimum independently: a 450x300 window becomes
		// 500x375, and 450x400 becomes 500x400.
		addComponentListener(new ComponentAdapter() {
		     public void componentResized(ComponentEvent ce) {
		    	 Dimension dim = TimeseriesDialog.this.getSize();
		    	 if (dim.width < MINIMUM_WIDTH && dim.height >= MINIMUM_HEIGHT) {
		    		 TimeseriesDialog.this.setSize(MINIMUM_WIDTH, dim.height);
		    	}
		    	else if (dim.width >= MINIMUM_WIDTH && dim.height < MINIMUM_HEIGHT) {
		    		 TimeseriesDialog.this.setSize(dim.width, MINIMUM_HEIGHT);
		    	}
		    	else if (dim.width < MINIMUM_WIDTH && dim.height < MINIMUM_HEIGHT) {
		    		 TimeseriesDialog.this.setSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);
		    	}
		     }
		 });
		
		// Cascades from the viewer's frame when one exists. In an applet the window is centered on
		// the executive; otherwise the default location is kept.
		Frame frame = viewer.getFrame();
		if (frame != null)
			setLocation(DisplayInfo.getNextWindowLocation(frame, new 
					Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT), null));
		else if (mango.isApplet())
			setLocation(DisplayInfo.getCenterDialogLocation((Component) mango, new 
					Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT)));
		
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent we)
			{
			}
			// Both handlers run the same detach, clear and repaint steps, guarded by isVisible, so
			// they do nothing once the window has already been hidden.
			public void windowClosing(WindowEvent we)
			{
				if (isVisible())
				{
					timeseries.setParentFrame(null);
					timeseries.clearCurrent();
					timeseries.updateHighlighting(true);
					viewer.repaint();
				}
			}
			public void windowClosed(WindowEvent we)
			{
				if (isVisible())
				{
					timeseries.setParentFrame(null);
					timeseries.clearCurrent();
					timeseries.updateHighlighting(true);
					viewer.repaint();
				}
			}
		});
		
		addWindowFocusListener(new WindowAdapter()
		{
			// While focus is elsewhere the Shift release never reaches this frame, so the pressed
			// state is reset here.
			public void windowLostFocus(WindowEvent we)
			{
				timeseries.setIsPressedState(false);
				viewer.repaint();
			}
		});
		
		// Registration comes before the first selectionChanged call and before the window is
		// shown.
		viewer.associateWindow(this);
		KeyEventManager.addSource(this);
		
		// Loads the graph with the viewer's current selection and positions the slice before the
		// window appears.
		selectionChanged();
		
		setIconImage(Constants.APP_ICON.getImage());
		
		setVisible(true);
		
		validate();
		requestFocus();
		toFront();
		repaint();
	}
	
	/**Updates viewer location and buttons after selection state changes.
	*/
	public void selectionChanged()
	{
		// setROIs takes every selected ROI and returns the one to show; a null return leaves the
		// slice where it is.
		updateViewerLocation(timeseries.setROIs(viewer.getAllSelectedROIs()));
		
		updateButtons();
	}
	
	/**Updates timeseries when the area of an ROI changes.
	*/
	public void roiChanged(ROI aROI)
	{
		// Passes the changed ROI to the Timeseries so its graph is recomputed.
		timeseries.updateROI(aROI);
	}
	
	/**Boolean settings for buttons after selection state changes.
	*/
	public void updateButtons()
	{
		// Each button reflects the current Timeseries state; this runs after selection changes and
		// after most actions.
		nextButton.setEnabled(timeseries.hasNextROI());
		previousButton.setEnabled(timeseries.hasPrevROI());
		keepButton.setEnabled(timeseries.canKeep());
		clearButton.setEnabled(timeseries.hasKeptValues());
	}
	
	/**Constrains slice location acording to ROI bounds.
	*
	*@param roi A 3D region of interest selected by the user.
	*/
	public void updateViewerLocation(ROI roi)
	{
		//nothing to do without an ROI
		if (roi != null)
		{
			// Directions 0, 1 and 2 pair with the Z, Y and X bounds. When both ends of two axes
			// are -1, the direction switches to the remaining axis; for example X and Y all -1
			// with Z 5..5 gives direction 0, slice 5.
			ImageBounds ib = roi.getROIBounds(false);
			//current slice direction and location
			int sliceDirection = viewer.getMainSliceDirection();
			int sliceNum = viewer.getMainSliceNumber();
			
			//constrains sliceDirections to ROI boundary (directions 0, 1 and 2 select the Z, Y and X bounds)
			if (ib.getMinX()==-1 && ib.getMaxX()==-1 && ib.getMinY()==-1 && ib.getMaxY()==-1)
			{
				viewer.setMainSliceDirection(0);
				viewer.setMainSliceNumber(ib.getMinZ());
			}
			else if (ib.getMinX()==-1 && ib.getMaxX()==-1 && ib.getMinZ()==-1 && ib.getMaxZ()==-1)
			{
				viewer.setMainSliceDirection(1);
				viewer.setMainSliceNumber(ib.getMinY());
			}
			else if (ib.getMinY()==-1 && ib.getMaxY()==-1 && ib.getMinZ()==-1 && ib.getMaxZ()==-1)
			{
				viewer.setMainSliceDirection(2);
				viewer.setMainSliceNumber(ib.getMinX());
			}
			
			//if the ROI is a single point, the slice location of that point is used in the current sliceDirection
			else if (ib.getMinX()==ib.getMaxX() && ib.getMinY()==ib.getMaxY() && ib.getMinZ()==ib.getMaxZ())
			{
				// Single-point ROI: the direction is kept and that coordinate is used, so point
				// (10,20,7) with direction 1 gives slice 20.
				if (sliceDirection == 0)
					viewer.setMainSliceNumber(ib.getMinZ());
				else if (sliceDirection == 1)
					viewer.setMainSliceNumber(ib.getMinY());
				else
					viewer.setMainSliceNumber(ib.getMinX());
			}
			//when the ROI spans multiple slices, sliceDirection stays the same as long as slice location fit within ROI
			else
			{
				// The slice moves only when it falls outside the ROI: with direction 0 and Z range
				// 5..9, slice 3 becomes 5 while slice 6 stays.
				if (sliceDirection == 0)
				{
					if (sliceNum < ib.getMinZ() || sliceNum > ib.getMaxZ())
						viewer.setMainSliceNumber(ib.getMinZ());
				}
				else if (sliceDirection == 1)
				{
					if (sliceNum < ib.getMinY() || sliceNum > ib.getMaxY())
						viewer.setMainSliceNumber(ib.getMinY());
				}
				else
					if (sliceNum < ib.getMinX() || sliceNum > ib.getMaxX())
						viewer.setMainSliceNumber(ib.getMinX());						
			}
		}		
	}
	
	/**Creates changes in the time series graph according to user events.
	*
	*@param ae The triggered action.
	*/
	public void actionPerformed(ActionEvent ae)
	{
		String command = ae.getActionCommand();
		
		if (command.equals("next"))
		{
			// nextPoint and prevPoint return the ROI stepped to, which drives the slice move
			// before the viewer repaints.
			updateViewerLocation(timeseries.nextPoint());
			viewer.repaint();
		}
		else if (command.equals("prev"))
		{
			updateViewerLocation(timeseries.prevPoint());
			viewer.repaint();
		}
		else if (command.equals("keep"))
		{
			timeseries.keep();
		}
		else if (command.equals("clear"))
		{
			timeseries.clear();
		}
		else if (command.equals("show box"))
		{
			int selectedIndex = showBox.getSelectedIndex();
			
			// Index order follows the items Data, Rate, Cumulative.
			if (selectedIndex == 0)
				timeseries.setAsDataMode();
			else if (selectedIndex == 1)
				timeseries.setAsDerivativesMode();
			else if (selectedIndex == 2)
				timeseries.setAsCumulativesMode();
		}
		else if (command.equals("stats box"))
		{
			int selectedIndex = statsBox.getSelectedIndex();
			
			// Index order follows the items Mean, Max, Min, SD, Sum.
			if (selectedIndex == 0)
				timeseries.setAsMean();
			else if (selectedIndex == 1)
				timeseries.setAsMax();
			else if (selectedIndex == 2)
				timeseries.setAsMin();
			else if (selectedIndex == 3)
				timeseries.setAsStdev();
			else if (selectedIndex == 4)
				timeseries.setAsSum();
		}
		else if (ae.getActionCommand().equals("cameraButton"))
		{
			// Holding Shift while clicking changes the capture mode passed to the executive.
			boolean isShiftDown = (ae.getModifiers() & InputEvent.SHIFT_MASK) != 0;						
			mango.doCapture(isShiftDown, timeseries);			
		}
		else if (ae.getActionCommand().equals("export"))
		{
			// The suggested name drops everything from the first dot: "brain.nii.gz" gives
			// "brain_timeseries.csv", and "scan" gives "scan_timeseries.csv". Only the name is
			// used; the chooser opens in the viewer's save directory.
			File oldFile = viewer.getLoadedFile();
			String fileName = oldFile.getName();
			
			File selectedFile = null;
			File startFile = null;
			
			// Export stops here when nothing can be kept; this return also skips the updateButtons
			// call at the end.
			if (!timeseries.canKeep())
			{
				return;
			}
			
			//determines which statistics to use
			int stat = statsBox.getSelectedIndex();
			int showType = showBox.getSelectedIndex();			
			
			if (fileName.indexOf(".") != -1) {
			    startFile = new File(oldFile.getParent(),
			    		fileName.substring(0, fileName.indexOf(".")) + "_timeseries.csv");
			}
			else {
				startFile = new File(oldFile.getParent(), fileName + "_timeseries.csv");
			} 
			
			// On a platform that is none of Mac, Windows or Unix, selectedFile stays null and
			// nothing is written.
			if (mango.isMac())
				selectedFile = FileChooserSave.makeMacintoshSaveFileChooser(
						this, viewer.getSaveDirectory(), startFile.getName());
			else if (mango.isWindows() || mango.isUnix()) {
				selectedFile = FileChooserSave.makeWindowsSaveFileChooser(
						viewer.getSaveDirectory(),
						startFile.getName()); 
			}
			
			if (selectedFile != null)
			{
				PrintWriter writer = null;
				
				try
				{
					writer = new PrintWriter(new BufferedWriter(new FileWriter(
							selectedFile)));
					
					ROI[] rois = timeseries.getROIs();
					
					int timepoints = viewer.getVolume().
						getImageDimensions().getTimepoints();
					
					// Time units default to seconds when the Timeseries has none.
					String units = timeseries.getTrUnits();
					
					if (units == null)
					{
						units = "s";
					}
					// One row per ROI and one column per timepoint; the CSV later writes this
					// transposed.
					double[][] data = new double[rois.length][timepoints];
					
					for (int ctrT = 0;ctrT < data.length;ctrT++)
					{
						// Reset for each ROI so rate values never carry over from the previous
						// ROI.
						double previous = 0;
						
						for (int ctr = 0;ctr < timepoints;ctr++)
						{
							// Statistics come from the ROI for each timepoint; the statsBox index
							// picks which value to use.
							Analysis sh = rois[ctrT].getStats(ctr);							
							
							//stores the statistic value of data
							double value = 0.0;
							
							if (stat == 0)
								value = sh.getMean();
							else if (stat == 1)
								value = sh.getMaxValue();
							else if (stat == 2)
								value = sh.getMinValue();
							else if (stat == 3)
								value = sh.getStandardDev();
							else if (stat == 4)
								value = sh.getSum();
							
							// Rate outputs 0 first and then differences, so values 4,7,5 give
							// 0,3,-2. Cumulative gives running totals, so 4,7,5 give 4,11,16.
							if (showType == 0)
								data[ctrT][ctr] = value;
							else if (showType == 1)
							{
								if (ctr == 0)
									data[ctrT][ctr] = 0;
								else
									data[ctrT][ctr] = value - previous;
								
								previous = value;
							}
							else if (showType == 2)
							{
								if (ctr == 0)
									data[ctrT][ctr] = value;
								else
									data[ctrT][ctr] = value +
										data[ctrT][ctr-1];
							}
						}
					}
					
					// Header row: "Time (units)" followed by each ROI label in double quotes.
					String labels = "Time (" + units + ")";
					
					for (int ctrT = 0;ctrT < data.length;ctrT++)
					{
						labels += ",\"" + rois[ctrT].getLabel(false) + "\"";
					}
					
					writer.println(labels);
					
					// Each row starts with the volume's real time offset for that timepoint,
					// followed by one value per ROI in header order.
					for (int ctr = 0;ctr < timepoints;ctr++)
					{
						String string = viewer.getVolume().getRealTimeOffset(
								ctr) + "";
						
						for (int ctrT = 0;ctrT < data.length;ctrT++)
						{
							string += "," + data[ctrT][ctr];
						} 
						
						writer.println(string);
					}
				}
				catch (Exception ex)
				{
					// Failures go to stderr and to an error dialog in the viewer.
					System.err.println("Problem writing timeseries file!");
					System.err.println("export: " + ex.getMessage());
					
					viewer.showErrorDialog("Problem writing timeseries file!",
						"File Write Error");
				}
				finally 
				{
					// Exceptions from closing are ignored.
					try {
						writer.close();
					}
					catch (Exception ex) {
					}
				}
			}
		}
		
		// Refreshes the enabled states after each command, since keep, clear and stepping change
		// what is available.
		updateButtons();
	}
	
	/**Handles shift state, point selection, capture and closing keys.
	*
	*@param ke The triggered key event.
	*/
	public void keyPressed(KeyEvent ke)
	{			
		int keyCode = ke.getKeyCode();
		
		// Shift sets the pressed state for the graph; the arrow keys move the selected timepoint.
		if (keyCode == KeyEvent.VK_SHIFT)
			timeseries.setIsPressedState(true);		
		else if (keyCode == KeyEvent.VK_RIGHT)
			timeseries.incrementSelectedPoint();
		else if (keyCode == KeyEvent.VK_LEFT)
			timeseries.decrementSelectedPoint();
		else if (keyCode == KeyEvent.VK_P)
		{
			// Cmd+P on Mac or Ctrl+P on Windows/Unix clicks the camera button, which routes
			// through actionPerformed.
			if ((mango.isMac() && ke.isMetaDown()) || ((mango.isWindows() || mango.isUnix()) && ke.isControlDown()))
				cameraButton.doClick();
		}
		else if (keyCode == KeyEvent.VK_W)
		{
			if ((mango.isMac() && ke.isMetaDown()) || ((mango.isWindows() || mango.isUnix()) && ke.isControlDown()))
			{
				// Hiding first makes the isVisible guard in windowClosed skip, so dispose does not
				// repeat the cleanup steps.
				setVisible(false);
				timeseries.setParentFrame(null);
				timeseries.clearCurrent();
				timeseries.updateHighlighting(true);
				dispose();
				viewer.repaint();
			}
		}
		else if (keyCode == KeyEvent.VK_ESCAPE)
		{
			// Escape closes with the same sequence as Cmd/Ctrl+W, with no modifier needed.
			setVisible(false);
			timeseries.setParentFrame(null);
			timeseries.clearCurrent();
			timeseries.updateHighlighting(true);
			dispose();
			viewer.repaint();
		}
	}
	
	/**Clears the pressed state when shift is released.
	*
	*@param ke The triggered key event.
	*/
	public void keyReleased(KeyEvent ke)
	{
		int keyCode = ke.getKeyCode();
		
		// Only Shift is tracked; other released keys are ignored.
		if (keyCode == KeyEvent.VK_SHIFT)
			timeseries.setIsPressedState(false);
	}
	
	/**Not used, captures key pressed event as a character.
	*
	*@param ke The triggered key event.
	*/
	public void keyTyped(KeyEvent ke)
	{}
	
	/**@return The object's JFrame.*/
	public JFrame getWindow()
	{
		// Satisfies the window-association interfaces by returning this frame.
		return this;
	}
	
	/**@return The associated slice viewer.
	*/
	public MangoSliceViewer getViewer()
	{
		return viewer;
	}
	
	/**@return The type of window.*/
	public String getDescription()
	{
		// Fixed label, "Time-series", used to identify this window type.
		return DESCRIPTION;
	}
	
	/**Not used.*/
	public void updateFocusState()
	{}
}
