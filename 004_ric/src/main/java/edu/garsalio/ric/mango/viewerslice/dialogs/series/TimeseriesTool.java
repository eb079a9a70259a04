/*
 * Drives the viewer's shared Timeseries panel from a frame: buttons step through the selected ROIs
 * and store or clear copies, and two combo boxes pick the statistic and how it is shown. Every
 * control routes through actionPerformed, which hands the command to Timeseries and then refreshes
 * each button's enabled state from what Timeseries reports. Stepping to another ROI also moves the
 * viewer's main slice so that ROI can be seen. Export recomputes the chosen statistic per ROI and
 * timepoint, as raw data, rate or cumulative, and writes a CSV with one column per ROI and one row
 * per timepoint. The constructor builds the UI, associates the frame with the viewer, loads the
 * current selection and shows the window.
 */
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

/** Frame showing statistics across time points for the ROIs selected in a {@link SliceViewer}, using the viewer's
 * {@link Timeseries} panel. */
public class TimeseriesTool extends JFrame implements ActionListener, ViewerAssociated {
	private static final long serialVersionUID = 1L;
	
	/** Dimensions of the crosssection */
	public static final Dimension CROSSSECTION_SIZE = new Dimension(400,250);
	/** Used as a name for this object in various contexts */
	public static final String DESCRIPTION = "Series";
	/** Minimum displayed height in pixels */
	public static final int MINIMUM_HEIGHT = 375;
	/** Minimum displayed width in pixels */
	public static final int MINIMUM_WIDTH = 500;
	
	/**
	 * Enabled states are never set directly by the handlers; updateButtons recomputes all four
	 * from Timeseries after each action and selection change.
	 */
	private JButton clearButton, keepButton, nextButton, previousButton;
	/**
	 * The selected indexes act as codes: showBox is 0 Data, 1 Rate, 2 Cumulative, and statsBox is
	 * 0 Mean through 5 Volume, in the same order export relies on.
	 */
	private JComboBox<String> showBox, statsBox;
	/**
	 * Obtained from the viewer rather than created here, so its stored copies and mode outlive
	 * this frame unless reset on close.
	 */
	private Timeseries timeseries;
	private final Mango mango;
	private final SliceViewer viewer;
	
	/** Create and display a TimeseriesTool. The dialog associates itself with the viewer.
	 * 
	 * @param mango {@link Mango} to be used for capturing and to obtain the color scheme from
	 * @param viewer {@link SliceViewer} to get {@link ROI}s from and update. */
	public TimeseriesTool(Mango mango, SliceViewer viewer) {
		this.mango = mango;
		this.viewer = viewer;
		// createUI also makes the frame visible, so the constructor returns with the window
		// already shown and populated.
		createUI();
	}
	
	/** Executes actions as buttons and menus are pressed */
	@Override
	public void actionPerformed(ActionEvent ae) {
		// These strings must match the action commands assigned in createUI; a command with no
		// matching branch only falls through to updateButtons.
		String command = ae.getActionCommand();
				
		if(command.equals("next")) {
			// nextPoint and prevPoint return the ROI now current, and updateViewerLocation ignores
			// a null result, leaving the slice where it is.
			updateViewerLocation(timeseries.nextPoint());
			viewer.repaint();
		} else if(command.equals("prev")) {
			updateViewerLocation(timeseries.prevPoint());
			viewer.repaint();
		} else if(command.equals("keep")) {
			timeseries.keep();
		} else if(command.equals("clear")) {
			timeseries.clear();
		} else if(command.equals("show box")) {//this has to press 0, 1, or 2
			int selectedIndex = showBox.getSelectedIndex();
			
			if(selectedIndex == 0) {
				timeseries.setAsDataMode();
			} else if(selectedIndex == 1) {
				timeseries.setAsDerivativesMode();
			} else if(selectedIndex == 2) {
				timeseries.setAsCumulativesMode();
			}
		} else if(command.equals("stats box")) {
			int selectedIndex = statsBox.getSelectedIndex();
			// The raw index is passed on, so reordering the statsBox entries changes which
			// statistic Timeseries and export use.
			timeseries.setDatatype(selectedIndex);
		} else if(ae.getActionCommand().equals("cameraButton")) {
			// Holding Shift while pressing the camera button is passed to the capture call as a
			// flag.
			boolean isShiftDown = ((ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
			mango.doCapture(isShiftDown,timeseries);
		} else if(ae.getActionCommand().equals("export")) {
			export();
		}
		
		// Runs after every command, so enabled states always follow the state Timeseries is left
		// in.
		updateButtons();
	}
	
	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
	
	@Override
	public SliceViewer getViewer() {
		return viewer;
	}
	
	@Override
	public JFrame getWindow() {
		return this;
	}
	
	public void roiChanged(ROI aROI) {
		// Forwards an edited ROI so the panel can recompute its series without a new selection.
		timeseries.updateROI(aROI);
	}
	
	public final void selectionChanged() {
		// setROIs returns an ROI that updateViewerLocation uses to bring the selection into view;
		// this is also how the frame loads its first selection.
		updateViewerLocation(timeseries.setROIs(viewer.getAllSelectedROIs()));
		updateButtons();
	}
	
	public void updateFocusState() {
		
	}

	private void createUI() {
		timeseries = viewer.getTimeseries();
		// Links the panel back to this frame; the close handlers undo this by passing null.
		timeseries.setParentFrame(this);
		
		clearButton = new JButton("Clear Copies");
		clearButton.setActionCommand("clear");
		clearButton.addActionListener(this);
		// Next and Store share Clear's preferred height and a fixed width of 120, so the three
		// buttons in the upper row match in size.
		clearButton.setPreferredSize(new Dimension(120,clearButton.getPreferredSize().height));
		
		previousButton = new JButton("Prev");
		previousButton.setActionCommand("prev");
		previousButton.addActionListener(this);
		
		nextButton = new JButton("Next ROI");
		nextButton.setActionCommand("next");
		nextButton.addActionListener(this);
		nextButton.setPreferredSize(new Dimension(120,clearButton.getPreferredSize().height));
		
		keepButton = new JButton("Store Copy");
		keepButton.setActionCommand("keep");
		keepButton.addActionListener(this);
		keepButton.setPreferredSize(new Dimension(120,clearButton.getPreferredSize().height));
		
		MangoSquareButton exportButton = new MangoSquareButton(MangoStyle.ICON_EXPORT,false,mango);
		exportButton.setActionCommand("export");
		exportButton.addActionListener(this);
		JPanel exportButtonPanel = new JPanel();
		exportButtonPanel.setLayout(new BoxLayout(exportButtonPanel, BoxLayout.X_AXIS));
		exportButtonPanel.add(exportButton);
		
		JButton variableTimeButton = new JButton("Time File...");
		variableTimeButton.setActionCommand("time");
		variableTimeButton.addActionListener(this);
		
		statsBox = new JComboBox<>(new String[]{"Mean","Max","Min","SD","Sum","Volume"});
		statsBox.setActionCommand("stats box");
		statsBox.addActionListener(this);
		statsBox.setEditable(false);
		// Both combo boxes use the same prototype, so they size to the same width, and capping the
		// maximum at the preferred size stops BoxLayout from stretching them.
		statsBox.setPrototypeDisplayValue(" Cumulative ");//for minimum most possible sized string
		statsBox.setMaximumSize(statsBox.getPreferredSize());
		
		showBox = new JComboBox<>(new String[]{"Data","Rate","Cumulative"});
		showBox.setActionCommand("show box");
		showBox.addActionListener(this);
		showBox.setEditable(false);
		showBox.setPrototypeDisplayValue(" Cumulative ");//for minimum most possible sized string
		showBox.setMaximumSize(showBox.getPreferredSize());
		
		MangoSquareButton cameraButton = new MangoSquareButton(MangoStyle.ICON_CAMERA.get(0),false,mango);
		cameraButton.setActionCommand("cameraButton");
		cameraButton.addActionListener(this);
		cameraButton.setPressedIcon(MangoStyle.ICON_CAMERA.get(1));
		
		JPanel cameraPanel = new JPanel();
		cameraPanel.setLayout(new BoxLayout(cameraPanel,BoxLayout.X_AXIS));
		cameraPanel.add(cameraButton);
		
		//ROIs
		JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new BoxLayout(upperPanel,BoxLayout.X_AXIS));
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(nextButton);
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(keepButton);
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(clearButton);
		upperPanel.add(Box.createHorizontalGlue());
		//statistic and display mode
		JPanel lowerPanel = new JPanel();
		lowerPanel.setLayout(new BoxLayout(lowerPanel,BoxLayout.X_AXIS));
		lowerPanel.add(Box.createHorizontalGlue());
		lowerPanel.add(statsBox);
		lowerPanel.add(Box.createHorizontalGlue());
		lowerPanel.add(showBox);
		lowerPanel.add(Box.createHorizontalGlue());
		
		if(!mango.isApplet()) {//can still set but can't save files or take picture
			lowerPanel.add(exportButtonPanel);
			lowerPanel.add(cameraPanel);
			lowerPanel.add(Box.createHorizontalGlue());
		}
		
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel,BoxLayout.Y_AXIS));
		optionsPanel.add(Box.createVerticalStrut(4));
		optionsPanel.add(upperPanel);
		optionsPanel.add(lowerPanel);
		optionsPanel.add(Box.createVerticalStrut(4));		
		// Capping the options height at 75 leaves any extra vertical space in the Y-axis layout to
		// the timeseries panel above it.
		optionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,75));
		SwingWidgetUtilities.colorBackgroundOfAllComponents(optionsPanel, mango.getPanelOutsideColor(),new Class[]{JTextField.class});
		// These two backgrounds are set after the bulk coloring on purpose; set before it, they
		// would be overwritten with the outside color.
		cameraPanel.setBackground(Color.WHITE);
		exportButtonPanel.setBackground(Color.WHITE);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		mainPanel.add(timeseries);
		mainPanel.add(optionsPanel);
		
		JPanel mainPanelOut = new JPanel(new BorderLayout());
		mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));//margin around the main panel
		mainPanelOut.add(mainPanel,BorderLayout.CENTER);				
		mainPanelOut.setBackground(mango.getPanelOutsideColor());
		
		setTitle("Series: "+viewer.getImageTitle());
		getContentPane().add(mainPanelOut,BorderLayout.CENTER);
		
		setBackground(mango.getPanelOutsideColor());
		
		pack();
		setResizable(true);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ce) {
				Dimension dim = TimeseriesTool.this.getSize();
				
				// Resizing below the minimum is undone by setting the size back: dragging to
				// 420x600 gives 500x600, and dragging to 600x300 gives 600x375.
				if(dim.width<MINIMUM_WIDTH && dim.height>=MINIMUM_HEIGHT) {
					TimeseriesTool.this.setSize(MINIMUM_WIDTH, dim.height);
				} else if(dim.width>=MINIMUM_WIDTH && dim.height<MINIMUM_HEIGHT) {
					TimeseriesTool.this.setSize(dim.width, MINIMUM_HEIGHT);
				} else if(dim.width<MINIMUM_WIDTH && dim.height<MINIMUM_HEIGHT) {
					TimeseriesTool.this.setSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);
				}
			}
		});
		// Placement is computed against the minimum size, not the packed size.
		setLocation(DisplayUtils.getNextWindowLocation(viewer.getViewerContainer(),new Dimension(MINIMUM_WIDTH,MINIMUM_HEIGHT),
				null,mango.isApplet()));
		
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent we) {//turn back on highlighting in viewer
				// The reset detaches the panel, drops its current series and turns viewer
				// highlighting back on; the isVisible check skips it once the frame has already
				// been hidden.
				if(TimeseriesTool.this.isVisible()) {
					timeseries.setParentFrame(null);
					timeseries.clearCurrent();
					timeseries.updateHighlighting(true);
					viewer.repaint();
				}
			}
			
			public void windowClosing(WindowEvent we) {
				if(TimeseriesTool.this.isVisible()) {
					timeseries.setParentFrame(null);
					timeseries.clearCurrent();
					timeseries.updateHighlighting(true);
					viewer.repaint();
				}
			}
			
			public void windowOpened(WindowEvent we) {/*do nothing*/}
		});
		
		addWindowFocusListener(new WindowAdapter() {
			public void windowLostFocus(WindowEvent we) {
				// Clears the panel's pressed state when focus leaves, so it is not left pressed
				// while the user works elsewhere.
				timeseries.setIsPressedState(false);
				viewer.repaint();
			}
		});
		
		viewer.associateWindow(this);
		
		// Must come after all buttons exist, since it ends in updateButtons.
		selectionChanged();
		
		setIconImage(MangoStyle.ICON_APP.getImage());
		
		setVisible(true);
		validate();
		requestFocus();//at least try to
		toFront();
		repaint();
	}
	
	private void export() {
		// Checked before any dialog opens, so nothing is prompted for when there is no series to
		// save.
		if(!timeseries.canKeep()) {//before any showing dialog
			return;
		}
		
		// The export uses the selections at the moment of export, matching what the panel
		// currently shows.
		int stat = statsBox.getSelectedIndex();
		int showType = showBox.getSelectedIndex();
		
		//suggest a file name based on the loaded file
		File oldFile = viewer.getLoadedFile();
		String fileName = oldFile.getName();
		File selectedFile = null;
		File startFile = null;
		
		// The name is cut at the first dot, so "scan.nii.gz" suggests "scan_series.csv"; a name
		// without a dot just gets the suffix appended.
		if(fileName.indexOf('.')!=-1) {
			startFile = new File(oldFile.getParent(),fileName.substring(0,fileName.indexOf('.'))+"_series.csv");
		} else {
			startFile = new File(oldFile.getParent(),fileName+"_series.csv");
		}
		// Only the suggested name is used; the dialog starts in the viewer's save directory, not
		// the loaded file's folder.
		selectedFile = SaveFileDialog.showSaveFileChooser(this,viewer.getSaveDirectory(),startFile.getName());
		
		// A null result means the dialog was cancelled, and nothing is written.
		if(selectedFile!=null) {
			PrintWriter writer = null;
			
			try {
				writer = new PrintWriter(new BufferedWriter( new FileWriter(selectedFile)));
				
				//by ROIs and then over point in time
				ROI[] rois = timeseries.getROIs(); 
				// The row count comes from the current screen volume's timepoints, and every ROI
				// gets a full row of that length.
				int timepoints = viewer.getCurrentScreenVolume().getVolume().getImageDimensions().getTimepoints();
				double[][] data = new double[rois.length][timepoints];
				
				for(int roiIndex = 0; roiIndex<data.length; ++roiIndex) {
					double previous = 0;
					
					for(int timepoint = 0; timepoint<timepoints; ++timepoint) {
						AnalysisImpl stats = (AnalysisImpl)rois[roiIndex].getStats(timepoint);
						double value = 0.0;
						
						//Mean, Max, Min, SD, Sum, or Volume
						if(stat == 0) {
							// Branch order follows the statsBox entries; "Volume" is written as
							// the count returned by the stats.
							value = stats.getMean();
						} else if(stat == 1) {
							value = stats.getMaxValue();
						} else if(stat == 2) {
							value = stats.getMinValue();
						} else if(stat == 3) {
							value = stats.getStandardDev();
						} else if(stat == 4) {
							value = stats.getSum();
						} else if(stat == 5) {
							value = stats.getCount();
						}
						
						// Example for values 5, 8, 6: Data writes 5, 8, 6; Rate writes 0, 3, -2;
						// Cumulative writes 5, 13, 19.
						if(showType == 0) {//Data
							data[roiIndex][timepoint] = value;
						} else if(showType == 1) {//Rate
							// The first timepoint has no predecessor, so its rate is written as 0;
							// later ones subtract the previous raw value, not the previous output.
							if(timepoint == 0) {
								data[roiIndex][timepoint] = 0;
							} else {
								data[roiIndex][timepoint] = value-previous;
							}
						
							previous = value;
						} else if(showType == 2) {//Cumulative
							// Each cumulative entry adds the current value to the already summed
							// entry before it.
							if(timepoint == 0) {
								data[roiIndex][timepoint] = value;
							} else {
								data[roiIndex][timepoint] = value+data[roiIndex][timepoint-1];
							}
						}
					}
				}
				
				//write out line of each value for timepoint order
				//first come the headers in a single line
				String units = timeseries.getTrUnits();
				
				// Seconds are assumed when the panel reports no units.
				if(units==null) {
					units = "s";
				}
				
				StringBuffer sbLabels = new StringBuffer("Series");
				
				for(int roiIndex = 0; roiIndex<data.length; ++roiIndex) {
					// The header lists ROIs in the same order as the data rows, so each column
					// lines up with its label.
					sbLabels.append(",\""+rois[roiIndex].getLabel(true)+"\"");
				}
				
				writer.println(sbLabels.toString());
				
				//then one line per timepoint with the values of each ROI
				for(int timepoint = 0; timepoint<timepoints; ++timepoint) {
					// A non-blank label stored in the volume is used as is; only a blank one falls
					// back to a computed label.
					String label = viewer.getCurrentVolume().getLabel(timepoint,null);
					
					if(StringUtils.isBlank(label)) {
						if(viewer.getToolBox().isWorldMode() && !viewer.getBaseScreenVolume().getVolume().isForceDisplayIndex() ||
								viewer.getBaseScreenVolume().getVolume().isForceDisplayWorld()) {
							// In world mode, unless the volume forces index display, or whenever
							// it forces world display, the row is labelled with the real time
							// offset plus units, such as "2.5 s".
							label = viewer.getCurrentScreenVolume().getVolume().getRealTimeOffset(timepoint)+" "+units;
						} else {
							// Otherwise rows are numbered from 1, so timepoint 0 is labelled "1".
							label = String.valueOf(timepoint+1);//1-based
						}
					}
					
					StringBuffer sb = new StringBuffer(label);
					
					for(double[] element:data) {
						sb.append(',');
						// Values are appended in ROI order, matching the header columns.
						sb.append(element[timepoint]);
					}
					
					writer.println(sb.toString());
				}
			} catch(IOException ex) {
				// Only opening the file can raise this exception here, since PrintWriter's print
				// methods report errors without throwing.
				AppLogger.error(ex);
				viewer.showErrorDialog("Problem writing series file!","File Write Error");
			} finally {
				if(writer != null) {
					// Closing in finally flushes the buffered output and releases the file on both
					// the success and the error path.
					writer.close();
				}
			}
		}
	}
	
	private void updateButtons() {
		// Each button's state comes from one Timeseries query, so Prev and Next turn off at the
		// ends of the ROI list.
		nextButton.setEnabled(timeseries.hasNextROI());
		previousButton.setEnabled(timeseries.hasPrevROI());
		keepButton.setEnabled(timeseries.canKeep());
		clearButton.setEnabled(timeseries.hasKeptValues());
	}
	
	private void updateViewerLocation(ROI roi) {
		if(roi!=null) {
			ImageBounds ib = roi.getROIBounds(true);
			int sliceDirection = viewer.getMainSliceDirection();
			int sliceNum = viewer.getMainSliceNumber();
			
			//slice directions: 0 axial, 1 coronal, 2 sagittal
			if(ib.getMinX()==-1 && ib.getMaxX()==-1 && ib.getMinY()==-1 && ib.getMaxY()==-1) {
                // Bounds whose X and Y are both -1 on each end leave only Z set, so the view
                // switches to axial at that Z; the next two branches do the same for coronal and
                // sagittal.
                viewer.setMainSliceDirection(0);
                viewer.setMainSliceNumber(ib.getMinZ());
			} else if(ib.getMinX()==-1 && ib.getMaxX()==-1 && ib.getMinZ()==-1 && ib.getMaxZ()==-1) {
                viewer.setMainSliceDirection(1);
                viewer.setMainSliceNumber(ib.getMinY());
			} else if(ib.getMinY()==-1 && ib.getMaxY()==-1 && ib.getMinZ()==-1 && ib.getMaxZ()==-1) {
                viewer.setMainSliceDirection(2);
                viewer.setMainSliceNumber(ib.getMinX());
			} else if(ib.getMinX()==ib.getMaxX() && ib.getMinY()==ib.getMaxY() && ib.getMinZ()==ib.getMaxZ()) {//just a point
				// A single-point ROI keeps the current direction and jumps to the point's
				// coordinate on that direction's axis.
				if(sliceDirection==0) {
	                viewer.setMainSliceNumber(ib.getMinZ());
				} else if(sliceDirection==1) {
	                viewer.setMainSliceNumber(ib.getMinY());
				} else {
	                viewer.setMainSliceNumber(ib.getMinX());
				}
			} else if(sliceDirection == 0) {
                // For a larger ROI the slice moves only when it lies outside the bounds: axial at
                // slice 10 with Z 20 to 30 jumps to 20, while slice 25 stays.
                if(sliceNum < ib.getMinZ() || sliceNum > ib.getMaxZ()) {
	                viewer.setMainSliceNumber(ib.getMinZ());
                }
			} else if(sliceDirection == 1) {
                if(sliceNum < ib.getMinY() || sliceNum > ib.getMaxY()) {
	                viewer.setMainSliceNumber(ib.getMinY());
                }
			} else if(sliceNum < ib.getMinX() || sliceNum > ib.getMaxX()) {
                viewer.setMainSliceNumber(ib.getMinX());
            }
		}
	}
}
