package edu.garsalio.ric.mango.viewerslice.dialogs.series;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoSquareButton;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class TimeseriesTool extends JFrame implements ActionListener, ViewerAssociated
{
	private JButton clearButton;
	private JButton keepButton;
	private JButton nextButton;
	private JButton previousButton;

	private JComboBox<String> showBox;
	private JComboBox<String> statsBox;
	
	/**
	 * Taken from the viewer in createUI and drawn inside this frame; most actions here only
	 * forward to it.
	 */
	private Timeseries timeseries;
	private final Mango mango;
	private final SliceViewer viewer;

	private static final long serialVersionUID = 1L;
	
	public static final Dimension CROSSSECTION_SIZE = new Dimension(400,250);
	public static final String DESCRIPTION = "Series";
	/**
	 * Enforced by the resize listener in createUI and also used as the size when picking the
	 * window's initial location.
	 */
	public static final int MINIMUM_HEIGHT = 375;
	public static final int MINIMUM_WIDTH = 500;
	
	public TimeseriesTool(Mango mango, SliceViewer viewer)
	{
		this.mango = mango;
		this.viewer = viewer;
		
		createUI();
	}

	public void actionPerformed(ActionEvent ae)
	{
		String command = ae.getActionCommand();
		
		if (command.equals("next"))
		{
			// Stepping to an ROI also moves the viewer's main slice so that ROI is visible, then
			// repaints the viewer.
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
			
			// Indices follow the showBox items: 0 Data, 1 Rate, 2 Cumulative.
			if (selectedIndex == 0)
			{
				timeseries.setAsDataMode();
			}
			else if (selectedIndex == 1)
			{
				timeseries.setAsDerivativesMode();
			}
			else if (selectedIndex == 2)
			{
				timeseries.setAsCumulativesMode();
			}
		}
		else if (command.equals("stats box"))
		{
			int selectedIndex = statsBox.getSelectedIndex();
			// The index is passed as is, so the statsBox order (Mean, Max, Min, SD, Sum, Volume)
			// must match the codes the Timeseries and export use.
			timeseries.setDatatype(selectedIndex);
		}
		else if(ae.getActionCommand().equals("cameraButton"))
		{
			// Whether Shift was held during the click is passed on to the capture call.
			boolean isShiftDown = (ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
			mango.doCapture(isShiftDown, timeseries);
		}
		else if (ae.getActionCommand().equals("export"))
		{
			export();
		}
		else if (command.equals("Indices"))
		{
			timeseries.setShowAsTime(false);
			timeseries.repaint();
		}
		else if (command.equals("Time"))
		{
			timeseries.setShowAsTime(true);
			timeseries.repaint();
		}
		
		// Runs after every command, including unrecognised ones, so button states always follow
		// the latest Timeseries state.
		updateButtons();
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}
	
	public SliceViewer getViewer()
	{
		return viewer;
	}
	
	public JFrame getWindow()
	{
		return this;
	}
	
	public void roiChanged(ROI aROI)
	{
		timeseries.updateROI(aROI);
	}
	
	/**
	 * Called at the end of createUI as well, which is why it must run only after the buttons
	 * exist.
	 */
	public final void selectionChanged()
	{
		updateViewerLocation(timeseries.setROIs(viewer.getAllSelectedROIs()));
		updateButtons();
	}
	
	public void updateFocusState()
	{
	}

	private void createUI()
	{
		//create dialog
		timeseries = viewer.getTimeseries();
		timeseries.setParentFrame(this);
		
		clearButton = new JButton("Clear Copies");
		clearButton.setActionCommand("clear");
		clearButton.addActionListener(this);
		// Next, Store and Clear all get a width of 120 and the Clear button's natural height so
		// they match in the row.
		clearButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));
		
		previousButton = new JButton("Prev");
		previousButton.setActionCommand("prev");
		previousButton.addActionListener(this);
		
		nextButton = new JButton("Next ROI");
		nextButton.setActionCommand("next");
		nextButton.addActionListener(this);
		nextButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));
		
		keepButton = new JButton("Store Copy");
		keepButton.setActionCommand("keep");
		keepButton.addActionListener(this);
		keepButton.setPreferredSize(new Dimension(120, clearButton.getPreferredSize().height));
		
		MangoSquareButton exportButton = new MangoSquareButton(MangoStyle.ICON_EXPORT, false, mango);
		exportButton.setActionCommand("export");
		exportButton.addActionListener(this);
		
		JPanel exportButtonPanel = new JPanel();
		exportButtonPanel.setLayout(new BoxLayout(exportButtonPanel, BoxLayout.X_AXIS));
		exportButtonPanel.add(exportButton);
		
		JButton variableTimeButton = new JButton("Time File...");
		variableTimeButton.setActionCommand("time");
		variableTimeButton.addActionListener(this);
		
		JRadioButton indexButton = new JRadioButton("Indices");
		indexButton.addActionListener(this);
		indexButton.setActionCommand("Indices");
		
		JRadioButton timeButton = new JRadioButton("Time");
		timeButton.addActionListener(this);
		timeButton.setActionCommand("Time");

		ButtonGroup bg = new ButtonGroup();
		bg.add(indexButton);
		bg.add(timeButton);
		
		// Time is chosen when the viewer is in world mode and the volume does not force index
		// display, or when the volume forces world display; otherwise indices.
		if ((viewer.getToolBox().isWorldMode()
			&& !viewer.getBaseScreenVolume().getVolume().isForceDisplayIndex())
			|| viewer.getBaseScreenVolume().getVolume().isForceDisplayWorld())
		{
			timeButton.setSelected(true);
		}
		else
		{
			indexButton.setSelected(true);
		}
		// setSelected does not fire an action event, so the initial choice is pushed into the
		// Timeseries here.
		timeseries.setShowAsTime(timeButton.isSelected());
		
		statsBox = new JComboBox<String>(new String[]{"Mean","Max", "Min", "SD", "Sum", "Volume"});
		statsBox.setActionCommand("stats box");
		statsBox.addActionListener(this);
		statsBox.setEditable(false);
		// The longest entry sizes the box, and pinning the maximum size stops BoxLayout from
		// stretching it across the row.
		statsBox.setPrototypeDisplayValue("Volume");
		statsBox.setMaximumSize(statsBox.getPreferredSize());
		
		showBox = new JComboBox<String>(new String[]{"Data","Rate","Cumulative"});
		showBox.setActionCommand("show box");
		showBox.addActionListener(this);
		showBox.setEditable(false);
		showBox.setPrototypeDisplayValue("Cumulative");
		showBox.setMaximumSize(showBox.getPreferredSize());

		MangoSquareButton cameraButton = new MangoSquareButton(MangoStyle.ICON_CAMERA.get(0), false, mango);
		cameraButton.setActionCommand("cameraButton");
		cameraButton.addActionListener(this);
		cameraButton.setPressedIcon(MangoStyle.ICON_CAMERA.get(1));
		
		JPanel cameraPanel = new JPanel();
		cameraPanel.setLayout(new BoxLayout(cameraPanel, BoxLayout.X_AXIS));
		cameraPanel.add(cameraButton);
		
		JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new BoxLayout(upperPanel, BoxLayout.X_AXIS));
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(nextButton);
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(keepButton);
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(clearButton);
		upperPanel.add(Box.createHorizontalGlue());
		
		JPanel lowerPanel = new JPanel();
		lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.X_AXIS));
		lowerPanel.add(Box.createHorizontalGlue());
		lowerPanel.add(indexButton);
		lowerPanel.add(timeButton);
		lowerPanel.add(Box.createHorizontalGlue());
		lowerPanel.add(statsBox);
		lowerPanel.add(Box.createHorizontalGlue());
		lowerPanel.add(showBox);
		lowerPanel.add(Box.createHorizontalGlue());
		
		// Export and capture controls are added only when not running as an applet.
		if (!mango.isApplet())
		{
			lowerPanel.add(exportButtonPanel);
			lowerPanel.add(cameraPanel);
			lowerPanel.add(Box.createHorizontalGlue());
		}
		
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
		optionsPanel.add(Box.createVerticalStrut(4));
		optionsPanel.add(upperPanel);
		optionsPanel.add(lowerPanel);
		optionsPanel.add(Box.createVerticalStrut(4));
		// Capping the height at 75 keeps extra vertical space for the plot when the window grows.
		optionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 75));
		
		// Text fields are excluded from the recoloring; the camera and export panels are then set
		// back to white afterwards.
		SwingWidgetUtilities.colorBackgroundOfAllComponents(optionsPanel, 
				mango.getPanelOutsideColor(), new Class[]{JTextField.class});
		cameraPanel.setBackground(Color.WHITE);
		exportButtonPanel.setBackground(Color.WHITE);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		mainPanel.add(timeseries);
		mainPanel.add(optionsPanel);
		
		JPanel mainPanelOut = new JPanel(new BorderLayout());
		mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		mainPanelOut.add(mainPanel, BorderLayout.CENTER);
		mainPanelOut.setBackground(mango.getPanelOutsideColor());
		
		setTitle("Series: " + viewer.getImageTitle());
		getContentPane().add(mainPanelOut, BorderLayout.CENTER);
		setBackground(mango.getPanelOutsideColor());
		pack();
		setResizable(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		//keep the window at least at its minimum size
		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent ce)
			{
				Dimension dim = getSize();
				
				// Each axis below its minimum is raised on its own; a 450 by 400 window becomes
				// 500 by 400.
				if (dim.width < MINIMUM_WIDTH && dim.height >= MINIMUM_HEIGHT)
				{
					setSize(MINIMUM_WIDTH, dim.height);
				}
				else if (dim.width >= MINIMUM_WIDTH && dim.height < MINIMUM_HEIGHT)
				{
					setSize(dim.width, MINIMUM_HEIGHT);
				}
				else if (dim.width < MINIMUM_WIDTH && dim.height < MINIMUM_HEIGHT)
				{
					setSize(MINIMUM_WIDTH,MINIMUM_HEIGHT);
				}
			}
		});
		
		setLocation(DisplayUtils.getNextWindowLocation(viewer.getViewerContainer(),
				new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT), null, mango.isApplet()));

		addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent we)
			{
				// Both closing and closed detach the frame, clear the current plot, refresh
				// highlighting and repaint, but only while the frame still reports visible.
				if (isVisible())
				{
					timeseries.setParentFrame(null);
					timeseries.clearCurrent();
					timeseries.updateHighlighting(true);
					viewer.repaint();
				}
			}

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

			public void windowOpened(WindowEvent we)
			{
			}
	   });  

	   addWindowFocusListener(new WindowAdapter() 
	   {
			public void windowLostFocus(WindowEvent we) 
			{
				// Losing focus clears the pressed state so the viewer is not left showing it.
				timeseries.setIsPressedState(false);
				viewer.repaint();
			}
		});

		// Registers with the viewer, then loads the current selection so the plot and buttons are
		// filled before the window is shown.
		viewer.associateWindow(this);
		selectionChanged();
		
		setIconImage(MangoStyle.ICON_APP.getImage());
		setVisible(true);
		validate();
		requestFocus();
		toFront();
		repaint();
	}

	/**
	 * Does nothing when canKeep is false. The suggested name cuts the loaded file name at its
	 * first dot, so "scan.nii.gz" suggests "scan_series.csv", and a name without a dot gets the
	 * suffix appended; only the name is suggested, while the folder comes from the viewer's save
	 * directory.
	 */
	private void export()
	{
		if(!timeseries.canKeep())
		{
			return;
		}
		
		//get the user choice for mean, max, min, SD, sum, etc
		int stat = statsBox.getSelectedIndex();
		//get point,rate,cumulative stats
		int showType = showBox.getSelectedIndex();
		
		File oldFile = viewer.getLoadedFile();
		String fileName = oldFile.getName();
		File selectedFile = null;
		File startFile = null;
		if(fileName.indexOf('.') != -1)
		{
			startFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf('.')) + "_series.csv");
		}
		else
			startFile = new File(oldFile.getParent(), fileName + "_series.csv");
		
		selectedFile = SaveFileDialog.showSaveFileChooser(this, viewer.getSaveDirectory(), startFile.getName());
		
		if (selectedFile != null)
		{
			PrintWriter writer = null;
			
			try
			{
				writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
				ROI[] rois = timeseries.getROIs();
				
				//get number of frames
				int timepoints = viewer.getCurrentScreenVolume().getVolume().getImageDimensions().getTimepoints();
			
				// One row per ROI and one column per timepoint, filled using the same statistic
				// and mode chosen in the combo boxes.
				double[][] data = new double[rois.length][timepoints];
				
				for (int ctrT=0; ctrT<data.length; ctrT++)
				{
					double previous = 0;
					
					for (int ctr=0; ctr<timepoints; ctr++)
					{
						AnalysisImpl sh = (AnalysisImpl)rois[ctrT].getStats(ctr);
						double value = 0;
						
						if (stat == 0)
						{
							value = sh.getMean();
						}
						else if (stat == 1)
						{
							value = sh.getMaxValue();
						}
						else if (stat == 2)
						{
							value = sh.getMinValue();
						}
						else if (stat == 3)
						{
							value = sh.getStandardDev();
						}
						else if (stat == 4)
						{
							value = sh.getSum();
						}
						else if (stat == 5)
						{
							// The "Volume" choice is written as the region's count.
							value = sh.getCount();
						}
						
						if (showType == 0)
						{
							data[ctrT][ctr] = value;
						}
						else if (showType == 1)
						{
							// Rate mode writes 0 for the first timepoint and then differences, so
							// values 10, 13, 11 become 0, 3, -2.
							if (ctr == 0)
							{
								data[ctrT][ctr] = 0.0;
							}
							else
							{
								data[ctrT][ctr] = value - previous;
							}
							
							previous = value;
						}
						else if (showType == 2)
						{
							// Cumulative mode keeps a running sum, so 10, 13, 11 become 10, 23,
							// 34.
							if (ctr == 0)
							{
								data[ctrT][ctr] = value;
							}
							else
							{
								data[ctrT][ctr] = value + data[ctrT][ctr - 1];
							}
						}
					}
				}

				String units = timeseries.getTrUnits();

				if (units == null)
				{
					units = "s";
				}
				
				// The header holds "Series" followed by each ROI label in double quotes, in the
				// same order as the data rows.
				StringBuffer sbLabels = new StringBuffer("Series");
				
				for (int ctrT=0; ctrT<data.length; ctrT++)
				{
					sbLabels.append(",\"" + rois[ctrT].getLabel(true) + "\"");
				}
				
				writer.println(sbLabels.toString());
				
				// Each output line is one timepoint across all ROIs, the transpose of how the data
				// array is stored.
				for (int ctr=0; ctr<timepoints; ctr++)
				{
					// get label, unless null or blank
					String label = viewer.getCurrentVolume().getLabel(ctr, null);
					
					// otherwise format as time offset with units, or as 1-based index
					if (StringUtils.isBlank(label))
					{
						if (timeseries.isShowAsTime())
						{
							label = (viewer.getCurrentScreenVolume().getVolume().getRealTimeOffset(ctr)) + " " + units;
						}
						else
						{
							label = Integer.toString(ctr + 1);
						}
					}
					
					// string buffer for output
					StringBuffer sb = new StringBuffer(label);
					
					// print the data points at this timepoint
					for (double[] element : data)
					{
						sb.append(',');
						sb.append(element[ctr]);
					}
					
					writer.println(sb.toString());
				}
			}
			catch (IOException ex)
			{
				AppLogger.error(ex);
				viewer.showErrorDialog("Problem writing series file!", "File Write Error");
			}
			finally
			{
				// The writer is closed whether or not writing failed, and only if it was opened.
				if (writer != null)
				{
					writer.close();
				}
			}
		}
	}
	
	/**
	 * Each button is enabled only while the Timeseries reports that its action is possible.
	 */
	private void updateButtons()
	{
		nextButton.setEnabled(timeseries.hasNextROI());
		previousButton.setEnabled(timeseries.hasPrevROI());
		keepButton.setEnabled(timeseries.canKeep());
		clearButton.setEnabled(timeseries.hasKeptValues());
	}
	
	/**
	 * When the ROI's bounds are -1 on two axes, the view switches to the remaining axis's
	 * direction at its minimum. For a single point the direction stays and the slice jumps to the
	 * point. Otherwise the slice moves to the ROI's minimum only when the current slice lies
	 * outside the ROI's range: with direction 0, slice 40 and Z range 10 to 30 it moves to 10,
	 * while slice 20 stays. A null ROI changes nothing.
	 */
	private void updateViewerLocation(ROI roi)
	{
		// shift viewer to roi's slice
		// slice direction 0 slices along Z, 1 along Y, 2 along X
		if (roi != null)
		{
			ImageBounds ib = roi.getROIBounds(true);
			int sliceDirection = viewer.getMainSliceDirection();
			int sliceNum = viewer.getMainSliceNumber();
			
			if(ib.getMinX() == -1 && ib.getMaxX() == -1 && ib.getMinY() == -1 && ib.getMaxY() == -1)
			{
				viewer.setMainSliceDirection(0);
				viewer.setMainSliceNumber(ib.getMinZ());
			}
			else if(ib.getMinX() == -1 && ib.getMaxX() == -1 && ib.getMinZ() == -1 && ib.getMaxZ() == -1)
			{
				viewer.setMainSliceDirection(1);
				viewer.setMainSliceNumber(ib.getMinY());
			}
			else if(ib.getMinY() == -1 && ib.getMaxY() == -1 && ib.getMinZ() == -1 && ib.getMaxZ() == -1)
			{
				viewer.setMainSliceDirection(2);
				viewer.setMainSliceNumber(ib.getMinX());
			}
			else if(ib.getMinX() == ib.getMaxX() && ib.getMinY() == ib.getMaxY() && ib.getMinZ() == ib.getMaxZ()) // Single point
			{
				if(sliceDirection == 0)
				{
					viewer.setMainSliceNumber(ib.getMinZ());
				}
				else if(sliceDirection == 1)
				{
					viewer.setMainSliceNumber(ib.getMinY());
				}
				else
				{
					viewer.setMainSliceNumber(ib.getMinX());
				}
			}
			else
			{
				if(sliceDirection == 0)
				{
					if(sliceNum < ib.getMinZ() || sliceNum > ib.getMaxZ())
					{
						viewer.setMainSliceNumber(ib.getMinZ());
					}
				}
				else if(sliceDirection == 1)
				{
					if(sliceNum < ib.getMinY() || sliceNum > ib.getMaxY())
					{
						viewer.setMainSliceNumber(ib.getMinY());
					}
				}
				else
				{
					if(sliceNum < ib.getMinX() || sliceNum > ib.getMaxX())
					{
						viewer.setMainSliceNumber(ib.getMinX());
					}
				}
			}
		}
	}
}
