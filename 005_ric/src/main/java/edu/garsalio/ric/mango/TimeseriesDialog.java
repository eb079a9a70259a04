/*
 * Hosts a resizable window that shows a viewer's Timeseries component above a bar of controls, and
 * passes button, combo-box and key input on to that Timeseries. The constructor binds the
 * Timeseries to this frame, builds the controls, and registers the frame with the viewer and
 * KeyEventManager. It then calls selectionChanged, so the plotted ROIs match the viewer's current
 * selection before the window appears. Stepping through ROIs returns an ROI, and
 * updateViewerLocation uses its bounds to move the viewer's main slice onto it. Export computes
 * per-ROI values from the chosen statistic and display mode and writes them as CSV, one row per
 * timepoint. Closing by the window controls, Escape or Ctrl/Cmd+W detaches the Timeseries from
 * this frame and clears its current highlighting.
 */
package edu.garsalio.ric.mango;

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
import javax.swing.WindowConstants;

/**
 * Registered with the viewer and with KeyEventManager as a ViewerAssociated window at the end of
 * the constructor.
 */
public class TimeseriesDialog extends JFrame implements ActionListener,KeyListener,ViewerAssociated {

	private static final long serialVersionUID=1L;
    private final MangoExecutive mango;
	private final MangoSliceViewer viewer;
	/**
	 * Obtained from the viewer, not created here; this dialog sets itself as the Timeseries'
	 * parent frame, and each close path resets that to null.
	 */
	private final Timeseries timeseries;

    private final JButton exportButton;
    private final JButton previousButton;
    private final JButton nextButton;
    private final JButton cameraButton;
    private final JButton keepButton;
    private final JButton clearButton;
    private final JButton variableTimeButton;
    private final JComboBox showBox;
    /**
     * Both boxes are read by selected index, so the order of the item arrays given in the
     * constructor must match the index branches in actionPerformed and in export.
     */
    private final JComboBox statsBox;

	private final static String DESCRIPTION="Time-series";
	private final static Font FONT=Constants.FONT_REGULAR;

	public final static Dimension CROSSSECTION_SIZE=new Dimension(400,250);
	/**
	 * Enforced by the resize listener, and also used as the size hint when choosing the window's
	 * initial location.
	 */
	public final static int MINIMUM_WIDTH=500;
	public final static int MINIMUM_HEIGHT=375;

	public TimeseriesDialog(MangoExecutive parent,MangoSliceViewer aViewer) {
		mango=parent;
		viewer=aViewer;
		timeseries=viewer.getTimeseries();
		// Bound before the layout is built, so the Timeseries can refer to this frame from the
		// start.
		timeseries.setParentFrame(this);	
    	
		clearButton=new JButton("Clear Copies");
		clearButton.setFocusable(false);
		clearButton.setActionCommand("clear");
		clearButton.addActionListener((ActionListener)this);
		clearButton.setFont(FONT);
		// Width is fixed at 120 so the three upper buttons line up; the height is kept from the
		// button's own preferred size.
		clearButton.setPreferredSize(new Dimension(120,clearButton.getPreferredSize().height));

		previousButton=new JButton("Prev");
		previousButton.setFocusable(false);
		previousButton.setActionCommand("prev");
		previousButton.addActionListener((ActionListener)this);
		previousButton.setFont(FONT);

		nextButton=new JButton("Next ROI");
		nextButton.setFocusable(false);
		nextButton.setActionCommand("next");
		nextButton.addActionListener((ActionListener)this);
		nextButton.setFont(FONT);
		// Borrows clearButton's preferred height, so clearButton must be created before this line.
		nextButton.setPreferredSize(new Dimension(120,clearButton.getPreferredSize().height));

		keepButton=new JButton("Store Copy");
		keepButton.setFocusable(false);
		keepButton.setActionCommand("keep");
		keepButton.addActionListener((ActionListener)this);
		keepButton.setFont(FONT);
		keepButton.setPreferredSize(new Dimension(120,clearButton.getPreferredSize().height));

		exportButton=new JButton("Export...");
		exportButton.setFocusable(false);
		exportButton.setActionCommand("export");
		exportButton.addActionListener((ActionListener)this);
		exportButton.setFont(FONT);

		variableTimeButton=new JButton("Time File...");
		variableTimeButton.setFocusable(false);
		variableTimeButton.setActionCommand("time");
		variableTimeButton.addActionListener((ActionListener)this);
		variableTimeButton.setFont(FONT);

		statsBox=new JComboBox(new String[] {"Mean","Max","Min","SD","Sum"});
		statsBox.setFocusable(false);
		statsBox.setActionCommand("stats box");
		statsBox.addActionListener((ActionListener)this);
		statsBox.setFont(FONT);;
		statsBox.setEditable(false);
		// Both boxes are sized from the same prototype text, so they get equal widths;
		// setMaximumSize then stops BoxLayout from stretching them.
		statsBox.setPrototypeDisplayValue(" Cumulative ");
		statsBox.setMaximumSize(statsBox.getPreferredSize());

		showBox=new JComboBox(new String[] {"Data", "Rate", "Cumulative"});
		showBox.setFocusable(false);
		showBox.setActionCommand("show box");
		showBox.addActionListener((ActionListener)this);
		showBox.setFont(FONT);;
		showBox.setEditable(false);
		showBox.setPrototypeDisplayValue(" Cumulative ");
		showBox.setMaximumSize(showBox.getPreferredSize());

		cameraButton=new JButtonSquare(viewer.getToolBox().getIconCamera()[0],false,mango);
		cameraButton.setFocusable(false);
		cameraButton.setActionCommand("cameraButton");
		cameraButton.addActionListener((ActionListener)this);
		cameraButton.setPressedIcon(viewer.getToolBox().getIconCamera()[1]);

		JPanel cameraPanel=new JPanel();
		cameraPanel.setLayout(new BoxLayout(cameraPanel,BoxLayout.X_AXIS));
		cameraPanel.add(cameraButton);

		JPanel upperPanel=new JPanel();
		upperPanel.setLayout(new BoxLayout(upperPanel,BoxLayout.X_AXIS));
		
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(nextButton);
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(keepButton);
		upperPanel.add(Box.createHorizontalGlue());
		upperPanel.add(clearButton);
		upperPanel.add(Box.createHorizontalGlue());

		JPanel lowerPanel=new JPanel();
		lowerPanel.setLayout(new BoxLayout(lowerPanel,BoxLayout.X_AXIS));
		lowerPanel.add(Box.createHorizontalGlue());
		lowerPanel.add(statsBox);
		lowerPanel.add(Box.createHorizontalGlue());
		lowerPanel.add(showBox);
		lowerPanel.add(Box.createHorizontalGlue());
		// The export and camera controls are only placed on screen outside an applet; the buttons
		// are created and listen in either case.
		if (!mango.isApplet()) {
			lowerPanel.add(exportButton);
			lowerPanel.add(Box.createHorizontalGlue());
			lowerPanel.add(cameraPanel);
			lowerPanel.add(Box.createHorizontalGlue());
		}
		
		JPanel optionsPanel=new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel,BoxLayout.Y_AXIS));
		optionsPanel.add(Box.createVerticalStrut(4));
		optionsPanel.add(upperPanel);
		optionsPanel.add(lowerPanel);
		optionsPanel.add(Box.createVerticalStrut(4));
		// Caps the control bar's height at 75, so extra vertical space from a resize goes to the
		// timeseries plot.
		optionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,75));
		Utilities.colorBackgroundOfAllComponents(optionsPanel,mango.getPanelOutsideColor(),true);
		// Set after the recursive background colouring, so the camera panel stays white instead of
		// taking the outside colour.
		cameraPanel.setBackground(Color.WHITE);

		JPanel mainPanel=new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		mainPanel.add(timeseries);
		mainPanel.add(optionsPanel);

		JPanel mainPanelOut=new JPanel(new BorderLayout());
		mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
		mainPanelOut.add(mainPanel,BorderLayout.CENTER);
		mainPanelOut.setBackground(mango.getPanelOutsideColor());

		setTitle("Time-series: "+viewer.getImageTitle());
		getContentPane().add(mainPanelOut,BorderLayout.CENTER);
		setBackground(mango.getPanelOutsideColor());

		pack();
		setResizable(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addKeyListener((KeyListener)this);
		addComponentListener(new ComponentAdapter() {
		    public void componentResized(ComponentEvent ce) {
				Dimension dim=TimeseriesDialog.this.getSize();
				// Raises each axis that is below its minimum: a drag to 420x600 becomes 500x600,
				// and 420x300 becomes 500x375. The setSize call fires another resize, which then
				// matches no branch.
				if (dim.width<MINIMUM_WIDTH && dim.height>=MINIMUM_HEIGHT) {
					TimeseriesDialog.this.setSize(MINIMUM_WIDTH,dim.height);
				} else if (dim.width>=MINIMUM_WIDTH && dim.height<MINIMUM_HEIGHT) {
					TimeseriesDialog.this.setSize(dim.width,MINIMUM_HEIGHT);
				} else if (dim.width<MINIMUM_WIDTH && dim.height<MINIMUM_HEIGHT) {
					TimeseriesDialog.this.setSize(MINIMUM_WIDTH,MINIMUM_HEIGHT);
				}
		    }

		});
		
		// position the window relative to the viewer's frame, or centered when running as an applet
		Frame frame=viewer.getFrame();
		// When neither branch applies, the window keeps its default location.
		if (frame!=null) {
			setLocation(DisplayInfo.getNextWindowLocation(frame,new Dimension(MINIMUM_WIDTH,MINIMUM_HEIGHT),null));
		} else if (mango.isApplet()) {
			setLocation(DisplayInfo.getCenterDialogLocation((Component)mango,new Dimension(MINIMUM_WIDTH,MINIMUM_HEIGHT)));
		}

		// Both handlers run the same detach only while the window is still visible. The Escape and
		// Ctrl/Cmd+W paths hide the window before disposing it, so these handlers skip the detach
		// there and those paths do it themselves.
		addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent we) {
				if (TimeseriesDialog.this.isVisible()) {
					TimeseriesDialog.this.timeseries.setParentFrame(null);
					TimeseriesDialog.this.timeseries.clearCurrent();
					TimeseriesDialog.this.timeseries.updateHighlighting(true);
					TimeseriesDialog.this.viewer.repaint();
				}
		    }
		    public void windowClosed(WindowEvent we) {
				if (TimeseriesDialog.this.isVisible()) {
					TimeseriesDialog.this.timeseries.setParentFrame(null);
					TimeseriesDialog.this.timeseries.clearCurrent();
					TimeseriesDialog.this.timeseries.updateHighlighting(true);
					TimeseriesDialog.this.viewer.repaint();
				}
		    }
		    public void windowOpened(WindowEvent we) {}
		});

		// If Shift is held when focus is lost, keyReleased never arrives, so the pressed state is
		// reset here.
		addWindowFocusListener(new WindowAdapter() {
			public void windowLostFocus(WindowEvent we) {
				TimeseriesDialog.this.timeseries.setIsPressedState(false);
				TimeseriesDialog.this.viewer.repaint();
			}
		});

	    viewer.associateWindow((ViewerAssociated)this);
	    KeyEventManager.addSource((ViewerAssociated)this);
		
		// Loads the viewer's current selection into the plot and sets which buttons are enabled
		// before the window is shown.
		selectionChanged();
		setIconImage(Constants.APP_ICON.getImage());
		setVisible(true);
		validate();
		requestFocus();
		toFront();
		repaint();
	}

	/**
	 * Hands all selected ROIs to the Timeseries and moves the viewer to the ROI it returns; a null
	 * return leaves the viewer where it is. Button states are refreshed afterwards.
	 */
	public void selectionChanged() {
		updateViewerLocation(timeseries.setROIs(viewer.getAllSelectedROIs()));
		updateButtons();
	}
	
	/**
	 * Passes a single changed ROI through to the Timeseries; button states are not refreshed here.
	 */
	public void roiChanged(ROI aROI) {
		timeseries.updateROI(aROI);
	}
	
	/**
	 * Enables each control only when the Timeseries reports that its action is available. Called
	 * after each action and on each selection change.
	 */
	public void updateButtons() {
		nextButton.setEnabled(timeseries.hasNextROI());
		previousButton.setEnabled(timeseries.hasPrevROI());
		keepButton.setEnabled(timeseries.canKeep());
		clearButton.setEnabled(timeseries.hasKeptValues());
	}
	
	/**
	 * Moves the viewer's main slice so the given ROI is in view; a null ROI changes nothing.
	 * Direction 0 pairs with the Z bounds, 1 with Y and 2 with X throughout. An ROI whose bounds
	 * are -1 on two axes is treated as lying in a single plane: X and Y at -1 select direction 0
	 * and slice minZ, and the other two cases follow the same pattern.
	 */
	public void updateViewerLocation(ROI roi) {
		if (roi!=null) {
			ImageBounds ib=roi.getROIBounds();
			int sliceDirection=viewer.getMainSliceDirection();
			int sliceNum=viewer.getMainSliceNumber();
			if (ib.getMinX()==-1 && ib.getMaxX()==-1 && ib.getMinY()==-1 && ib.getMaxY()==-1) {
				viewer.setMainSliceDirection(0);
				viewer.setMainSliceNumber(ib.getMinZ());
			} else if (ib.getMinX()==-1 && ib.getMaxX()==-1 && ib.getMinZ()==-1 && ib.getMaxZ()==-1) {
				viewer.setMainSliceDirection(1);
				viewer.setMainSliceNumber(ib.getMinY());
			} else if (ib.getMinY()==-1 && ib.getMaxY()==-1 && ib.getMinZ()==-1 && ib.getMaxZ()==-1) {
				viewer.setMainSliceDirection(2);
				viewer.setMainSliceNumber(ib.getMinX());
			} else if (ib.getMinX()==ib.getMaxX() && ib.getMinY()==ib.getMaxY() && ib.getMinZ()==ib.getMaxZ()) {
				if (sliceDirection==0) {
					viewer.setMainSliceNumber(ib.getMinZ());
				} else if (sliceDirection==1) {
					viewer.setMainSliceNumber(ib.getMinY());
				} else {
					viewer.setMainSliceNumber(ib.getMinX());
				}
			} else {
				// An extended ROI moves the slice only when the current slice lies outside the
				// ROI's range on that axis. For example, direction 0 with slice 12 and a Z range
				// of 3..8 moves to slice 3, while slice 5 stays put.
				if (sliceDirection==0) {
					if (sliceNum<ib.getMinZ() || sliceNum>ib.getMaxZ()) {
						viewer.setMainSliceNumber(ib.getMinZ());
					}
				} else if (sliceDirection==1) {
					if (sliceNum<ib.getMinY() || sliceNum>ib.getMaxY()) {
						viewer.setMainSliceNumber(ib.getMinY());
					}
				} else if (sliceNum<ib.getMinX() || sliceNum>ib.getMaxX()) {
					viewer.setMainSliceNumber(ib.getMinX());
				}
			}
		}
	}

	/**
	 * Dispatches on the action command strings set in the constructor. Every path ends with
	 * updateButtons except an export that returns early.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command=ae.getActionCommand();
		if (command.equals("next")) {
			// nextPoint and prevPoint return the ROI that is now current; it is used to move the
			// viewer before repainting.
			updateViewerLocation(timeseries.nextPoint());
			viewer.repaint();
		} else if (command.equals("prev")) {
			updateViewerLocation(timeseries.prevPoint());
			viewer.repaint();
		} else if (command.equals("keep")) {
			timeseries.keep();

		} else if (command.equals("clear")) {
			timeseries.clear();

		} else if (command.equals("show box")) {
			// Indices follow the item order Data, Rate, Cumulative given to showBox.
			int selectedIndex=showBox.getSelectedIndex();
			if (selectedIndex==0) {
				timeseries.setAsDataMode();
			} else if (selectedIndex==1) {
				timeseries.setAsDerivativesMode();
			} else if (selectedIndex==2) {
				timeseries.setAsCumulativesMode();
			} 

		} else if (command.equals("stats box")) {
			// Indices follow the item order Mean, Max, Min, SD, Sum given to statsBox.
			int selectedIndex=statsBox.getSelectedIndex();
			if (selectedIndex==0) {
				timeseries.setAsMean();
			} else if (selectedIndex==1) {
				timeseries.setAsMax();
			} else if (selectedIndex==2) {
				timeseries.setAsMin();
			} else if (selectedIndex==3) {
				timeseries.setAsStdev();
			} else if (selectedIndex==4) {
				timeseries.setAsSum();
			}

		} else if (ae.getActionCommand().equals("cameraButton")) {
			// Whether Shift was held during the click is passed on to the capture call.
			boolean isShiftDown=(ae.getModifiers()&ActionEvent.SHIFT_MASK)!=0;
			mango.doCapture(isShiftDown,timeseries);

		} else if (ae.getActionCommand().equals("export")) {
			// The suggested file name comes from the viewer's loaded file. The statistic and
			// display mode are read once, so the file reflects the controls as they were at click
			// time.
			File oldFile=viewer.getLoadedFile();
			String fileName=oldFile.getName();
			File selectedFile=null;
			File startFile=null;
			// Returns before updateButtons when canKeep is false.
			if (!timeseries.canKeep()) return;

			int stat=statsBox.getSelectedIndex();
			int showType=showBox.getSelectedIndex();
			

			if (fileName.indexOf(".")!=-1) { // drop the extension from the suggested name
				// Cuts the name at its first dot, so scan.nii.gz becomes scan_timeseries.csv.
				startFile=new File(oldFile.getParent(),fileName.substring(0,fileName.indexOf("."))+"_timeseries.csv");
			} else {
				startFile=new File(oldFile.getParent(),fileName+"_timeseries.csv");
			}

			// On a platform that matches none of these checks, selectedFile stays null and nothing
			// is written.
			if (mango.isMac()) {
				selectedFile=FileChooserSave.makeMacintoshSaveFileChooser(this,viewer.getSaveDirectory(),startFile.getName());
			} else if (mango.isWindows() || mango.isUnix()) {
				selectedFile=FileChooserSave.makeWindowsSaveFileChooser(viewer.getSaveDirectory(),startFile.getName());
			}

			if (selectedFile!=null) {
				PrintWriter writer=null;
				try {
					writer=new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
					
					ROI[] rois=this.timeseries.getROIs();
					
					// The timepoint count comes from the current screen volume's dimensions, and
					// each ROI is asked for its stats at every one of those timepoints.
					int timepoints=viewer.getCurrentScreenVol().getVolume().getImageDimensions().getTimepoints();
					String units=timeseries.getTrUnits();
					// Falls back to seconds for the header label when the Timeseries reports no
					// units.
					if (units==null) units="s";
					
					// One row per ROI and one column per timepoint; the array is written out
					// transposed, so each CSV line is one timepoint.
					double[][] data=new double[rois.length][timepoints];
					
					for (int ctrT=0;ctrT<data.length;ctrT++) {
						double value;
						double previous=0;
						for (int ctr=0;ctr<timepoints;ctr++) {
							StatsHolder sh=rois[ctrT].getStats(ctr);
							value=0;
				
							if (stat==0) {
								value=sh.getMean();
							} else if (stat==1) {
								value=sh.getMax();
							} else if (stat==2) {
								value=sh.getMin();
							} else if (stat==3) {
								value=sh.getSD();
							} else if (stat==4) {
								value=sh.getSum();
							}

							if (showType==0) {
								data[ctrT][ctr]=value;
							} else if (showType==1) {
								// Rate mode stores 0 for the first timepoint, then the difference
								// from the previous raw value: means of 5, 7, 4 give 0, 2, -3.
								if (ctr==0) {
									data[ctrT][ctr]=0;
								} else {
									data[ctrT][ctr]=value-previous;
								}
								// previous holds the raw statistic, not the stored difference, so
								// each rate is taken between original values.
								previous=value;
							} else if (showType==2) {
								// Cumulative mode keeps a running sum: 5, 7, 4 give 5, 12, 16.
								if (ctr==0) {
									data[ctrT][ctr]=value;
								} else {
									data[ctrT][ctr]=value+data[ctrT][ctr-1];
								}
							}
						}
					}
					
					// The header is the time column with its units, then each ROI label in double
					// quotes, in the same order as the data rows.
					String labels="Time ("+units+")";
					for (int ctrT=0;ctrT<data.length;ctrT++) {
						labels+=",\""+rois[ctrT].getLabel()+"\"";
					}
					writer.println(labels);
					
					String string;
					for (int ctr=0;ctr<timepoints;ctr++) {
						// The time column holds the volume's real time offset for each timepoint
						// index, not the index itself.
						string=""+viewer.getCurrentScreenVol().getVolume().getRealTimeOffset(ctr);
						for (int ctrT=0;ctrT<data.length;ctrT++) {
							string+=","+data[ctrT][ctr];
						}
						writer.println(string);
					}
				} catch (Exception ex) {
					// Any failure while writing is logged to stderr and also shown to the user in
					// an error dialog.
					System.err.println("Problem writing timeseries file!");
					System.err.println("export: "+ex.getMessage());
					viewer.showErrorDialog("Problem writing timeseries file!","File Write Error");
				} finally {
					try {
						// Closing flushes the buffered output; any exception raised by close is
						// ignored.
						writer.close();
					} catch (Exception ex) {}
				}
			}
		} 
		updateButtons();
	}

	public String getDescription() {
		return DESCRIPTION;
	}
	
	/**
	 * Shift sets the Timeseries pressed state until keyReleased or loss of focus, and the arrow
	 * keys step the selected timepoint. P with the platform's shortcut modifier triggers a capture
	 * through the camera button; W with that modifier, or Escape, closes the window.
	 */
	public void keyPressed(KeyEvent ke) {
		int keyCode=ke.getKeyCode();
		if (keyCode==KeyEvent.VK_SHIFT) {
			timeseries.setIsPressedState(true);
		} else if (keyCode==KeyEvent.VK_RIGHT) { // move 1 time point to right
			timeseries.incrementSelectedPoint();
		} else if (keyCode==KeyEvent.VK_LEFT) { // move 1 time point to left
			timeseries.decrementSelectedPoint();
		} else if (keyCode==KeyEvent.VK_P) {
			if (mango.isMac() && ke.isMetaDown()) {
				cameraButton.doClick();
			} else if ((mango.isWindows() || mango.isUnix()) && ke.isControlDown()) {
				cameraButton.doClick();
			}
		} else if (keyCode==KeyEvent.VK_W) {
			if ((mango.isMac() && ke.isMetaDown()) || ((mango.isWindows() || mango.isUnix()) && ke.isControlDown())) {
				// Hiding the window first makes the window listener's handlers skip their detach,
				// since they check isVisible; the same detach steps are done here instead.
				setVisible(false);
				this.timeseries.setParentFrame(null);
				this.timeseries.clearCurrent();
				this.timeseries.updateHighlighting(true);
				dispose();
				viewer.repaint();
			}
		} else if (keyCode==KeyEvent.VK_ESCAPE) {
			setVisible(false);
			this.timeseries.setParentFrame(null);
			this.timeseries.clearCurrent();
			this.timeseries.updateHighlighting(true);
			dispose();
			viewer.repaint();
		}
	}

	/**
	 * Clears the pressed state that keyPressed sets for Shift.
	 */
	public void keyReleased(KeyEvent ke) {
		int keyCode=ke.getKeyCode();
		if (keyCode==KeyEvent.VK_SHIFT) {
			timeseries.setIsPressedState(false);
		}
	}

	public void keyTyped(KeyEvent ke) {}
	
	/**
	 * Returns this frame for the ViewerAssociated interface.
	 */
	public JFrame getWindow() {
		return this;
	}

	public MangoSliceViewer getViewer() {
		return viewer;
	}

	public void updateFocusState() {}
	
}
