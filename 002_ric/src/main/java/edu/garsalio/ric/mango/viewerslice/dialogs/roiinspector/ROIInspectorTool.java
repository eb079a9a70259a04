package edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.components.MangoPlaceholderTextField;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The ROI Inspector tool allows users to see masks, points, and lines in the 
 * current image.  Clicking on an icon will attempt to find the location in the 
 * image associated.
 * 
 *
 */
public final class ROIInspectorTool extends JFrame implements ActionListener, KeyListener, ViewerAssociated, WindowListener {
	private JCheckBox selectBox, deselectBox;
	private JPanel labelPanel, mainPanel;
	private MangoPlaceholderTextField labelText;
	private boolean hasBeenDisplayed;
	/**
	 * One entry per color index 0 to 63, matching the 64 bits of the masks below.
	 */
	private final ROIInspectorPanel[] lineCountsLabels=new ROIInspectorPanel[64]; //Counts
	private final ROIInspectorPanel[] maskIconLabels=new ROIInspectorPanel[64]; //Icons
	private final ROIInspectorPanel[] pointCountsLabels=new ROIInspectorPanel[64]; //Counts
	private final SliceViewer viewer;
	private final transient Mango mango;
	private int numLineColors, numPointColors, numRegionColors;
	/**
	 * Bit n is set when color index n has at least one object. updateMasks refreshes these.
	 */
	private long lineMask, pointMask, regionMask; //Bit masks of colors being used
	private static final long serialVersionUID = 1L;
	private transient Coordinate lastFoundCoordinate; //Tracks the last found coordinate for clicking repeatedly
	private transient LOIShape currentLOI; //Tracks the current LOI for clicking repeatedly
	private transient Object lastSelected; //The last selected ROI, point, or LOI
	private transient POI currentPOI; //Tracks the current point for clicking repeatedly
	public static final String NAME="ROI Inspector";
	public static final String PLACEHOLDER_TEXT="Enter a label";
	public static final int PADDING=6; //The padding of each icon
	
	/**
	 * Class constructor.  Takes a main class and viewer to associate to this tool. 
	 * 
	 * @param mango  The main class launching all GUIs
	 * @param viewer  The viewer this GUI is associated to
	 */
	public ROIInspectorTool(Mango mango, SliceViewer viewer) {
		this.mango=mango;
		this.viewer = viewer;
		// createLabels must run first because it fills the three entry arrays that the next two
		// calls index. The masks are still 0 here, so the first grids hold only fillers.
		createLabels();
		updateCountLabels();
		createUI();
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Fired by Enter in the label field and by either checkbox. Each one writes the field text
		// to the last found object while the field is enabled, and turns label display on.
		if(labelText.isEnabled()) {
			updateLabel();
		}
		viewer.setShowLabels(true);
		viewer.updateViewer();
		updateEnabledItems();
	}
	
	/**
	 * Updates the UI to enable or disable any items that could change usage
	 */
	private void updateEnabledItems() {
		// Deselect others is only offered while Select is checked, and unchecking Select clears
		// it.
		deselectBox.setEnabled(selectBox.isSelected());
		
		if(!selectBox.isSelected()) {
			deselectBox.setSelected(false);
		}
	}
	
	@Override
	public String getDescription() {
		return NAME;
	}
	
	@Override
	public SliceViewer getViewer() {
		return viewer;
	}
	
	@Override
	public JFrame getWindow() {
		return this;
	}
	
	@Override
	public void keyPressed(KeyEvent ke) {
		//Do nothing
	}
	
	@Override
	public void keyReleased(KeyEvent ke) {
		// Every key release pushes the text, so renaming is live as the user types.
		updateLabel();
	}
	
	@Override
	public void keyTyped(KeyEvent ke) {
		//Do nothing
	}
	
	@Override
	public void setVisible(boolean bool) {
		if(bool) {
			if(!hasBeenDisplayed) {
				// The window is positioned only on its first show, so later shows keep the user's
				// placement.
				setLocation(DisplayUtils.getNextWindowLocation(viewer.getViewerContainer(), getSize(), null, mango.isApplet()));
				hasBeenDisplayed=true;
			}
			
		  // Counts and grids are rebuilt before the window becomes visible, so it opens with
		  // current data.
		  updateCounts();
		}
		
		super.setVisible(bool);
		// This runs after the rebuild because updateUI replaces the checkboxes.
		updateEnabledItems();
	}
	
	/**
	 * Updates the labels with respect to which colors are used. 
	 */
	public void updateCounts() {
		updateMasks();
		updateUI();
		updateCountLabels();
	}
	
	/**
	 * Refreshes the ROI inspector labels to reflect the most recent label.
	 */
	public void updateLabels() {
	  POIManager poiManager = viewer.getPOIManager();
	        
	  // Only colors present in the masks from the last updateCounts are relabeled.
	  for(int ctr=0;ctr<64;ctr++) {
		  if((pointMask&(1L<<ctr))!=0) {
			  pointCountsLabels[ctr].setLabel(poiManager.getAllLabelsForColor(ctr));
		  }
	  }
	  
	  for(int ctr=0;ctr<64;ctr++) {
		  if((lineMask&(1L<<ctr))!=0) {
			  lineCountsLabels[ctr].setLabel(viewer.getAllShapeLabelsForColor(ctr));
		  }
	  }
	  
	  ROIManager roiManager = viewer.getROIManager();
	  int maxColors = roiManager.getMaximumColors();
	  
	  for(int ctr=0;ctr<64;ctr++) {
		  if((regionMask&(1L<<ctr))!=0) {
			  maskIconLabels[ctr].setLabel(viewer.getROIManager().getLabel(ctr, ROIDefaultLabels.getDefaultLabelBitPlaneOrder(ctr, maxColors)));
		  }
	  }
	}
	
	@Override
	public void windowActivated(WindowEvent event) {
		//Do nothing
	}
	
	@Override
	public void windowClosed(WindowEvent event) {
		//Do nothing
	}
	
	@Override
	public void windowClosing(WindowEvent event) {
		//Do nothing
	}
	
	@Override
	public void windowDeactivated(WindowEvent we) {
		// Losing focus disables and empties the field. setText fires no key or action event, so
		// the object's name is left unchanged. The next find re-enables the field.
		updateLabelEnabled(false);
	}
	
	@Override
	public void windowDeiconified(WindowEvent event) {
		//Do nothing
	}
	
	@Override
	public void windowIconified(WindowEvent event) {
		//Do nothing
	}
	
	@Override
	public void windowOpened(WindowEvent event) {
		//Do nothing
	}
	
	/**
	 * Creates the map of images and labels to colors
	 */
	private void createLabels() {
		MangoColorSelectedListener pointSelector = new MangoColorSelectedListener() {
			@Override
			public void colorSelected(int colorNum) {
				findNextPoint(colorNum);
			}
		};
		
		MangoColorSelectedListener lineSelector = new MangoColorSelectedListener() {
			@Override
			public void colorSelected(int colorNum) {
				findNextLine(colorNum);
			}
		};
		
		MangoColorSelectedListener regionSelector = new MangoColorSelectedListener() {
			@Override
			public void colorSelected(int colorNum) {
				findMask(colorNum);
			}
		};
		
		ROIColor[] colorSet = ROIColor.getROIColors();
		
		// Expects at least 64 colors from getROIColors. Each slot's initial label uses the default
		// for its bit-plane order.
		for(int ctr=0;ctr<64;ctr++) {
			ROIColor color = colorSet[ctr];
			
			pointCountsLabels[ctr]=new ROIInspectorPanel(viewer.getROIManager(), pointSelector, color, viewer.getROIManager().getLabel(color.getIndex(), ROIDefaultLabels.getDefaultLabelBitPlaneOrder(ctr, viewer.getROIManager().getBuffer().getMaximumColors())));
			lineCountsLabels[ctr]=new ROIInspectorPanel(viewer.getROIManager(), lineSelector, color, viewer.getROIManager().getLabel(color.getIndex(), ROIDefaultLabels.getDefaultLabelBitPlaneOrder(ctr, viewer.getROIManager().getBuffer().getMaximumColors())));
			maskIconLabels[ctr]=new ROIInspectorPanel(viewer.getROIManager(), regionSelector, color, viewer.getROIManager().getLabel(color.getIndex(), ROIDefaultLabels.getDefaultLabelBitPlaneOrder(ctr, viewer.getROIManager().getBuffer().getMaximumColors())));
		}
	}
	
	/**
	 * Creates the majority of the UI 
	 */
	private void createUI() {
		labelText=new MangoPlaceholderTextField(PLACEHOLDER_TEXT); //Main text field to potentially set a label
		labelText.setMinimumSize(labelText.getPreferredSize());
		labelText.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelText.getPreferredSize().height));
		labelText.addActionListener(this);
		labelText.addKeyListener(this);
		
		labelPanel=new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
		labelPanel.add(Box.createHorizontalGlue());
		labelPanel.add(labelText);
		labelPanel.add(Box.createHorizontalGlue());
		
		updateUI();
		addWindowListener(this);
		setTitle("ROI Inspector: "+viewer.getImageTitle());
		setBackground(mango.getPanelOutsideColor());
		pack();
		setResizable(false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setIconImage(MangoStyle.ICON_APP.getImage());
		updateEnabledItems();
		setVisible(false);
	}
	
	/**
	 * Finds and selects (if necessary) the next ROI matching the color number
	 * 
	 * @param color  The index of the color which should be matched
	 */
	private void findMask(int color) {
		Coordinate4D coord=null;
		
		boolean useLastFoundCoord=false;
		
		// The last argument is false only when the previous click found this same region color and
		// a coordinate is stored. lastFoundCoordinate is overwritten even with null, so after a
		// failed search the next click passes true.
		if(lastSelected instanceof Integer) {
			int lastColor=(Integer)lastSelected;
			
			if(lastColor==color) {
				useLastFoundCoord=(lastFoundCoordinate!=null);
			}
		}
		
		if(useLastFoundCoord) {
			lastFoundCoordinate=coord=viewer.getROIManager().findROI(color, viewer.getCurrentIndex(), viewer.getMainSliceDirection(), false);
		} else {
			lastFoundCoordinate=coord=viewer.getROIManager().findROI(color, viewer.getCurrentIndex(), viewer.getMainSliceDirection(), true);
		}
			
		if(coord!=null) {
			viewer.setCurrentCoordinate(coord, true, -1);
			// Also moves to the timepoint of the found coordinate.
			viewer.setCurrentTimepoint(coord.getSeriesPoint(), null);
			labelText.setText(viewer.getROIManager().getLabel(color, null));
			
			// Deselecting runs before selecting so the newly found object stays selected.
			if(deselectBox.isSelected()) {
				viewer.deselectAll();
			}
			
			if(selectBox.isSelected()) {
				viewer.getROIManager().select(color);
			}
			
			// Stored as an Integer so that updateLabel treats the selection as a region color.
			lastSelected=color;
		}
		
		updateLabelEnabled(true);
		// Focus goes to the content pane, not to the label field.
		getContentPane().requestFocus();
		viewer.updateViewer();
	}
	
	/**
	 * Finds and selects (if necessary) the next line matching the color number
	 * 
	 * @param color  The index of the color which should be matched
	 */
	private void findNextLine(int color) {
		int direction=viewer.getMainSliceDirection();
		int sliceNum=viewer.getMainSliceNumber();
		
		// Repeat clicks on the same color search from the current line's own slice and direction.
		// A different color restarts from the viewer's slice with no current line.
		if(currentLOI!=null) {
			if(currentLOI.getColor()==color) {
				direction=currentLOI.getSliceDirection();
				sliceNum=currentLOI.getSliceNum();
			} else {
				currentLOI=null;
			}
		}
		
		LOIShape shape=viewer.getNextShape(sliceNum, direction, currentLOI, color);
		
		if(shape!=null) {
			Point pt=shape.getPoints().get(0);
			direction=shape.getSliceDirection();
			Coordinate coor=null;
			
			// Maps the line's first 2D point into volume coordinates. For example, direction 1
			// with point (10,20) on slice 5 gives (10,5,20). Any other direction leaves coor null.
			if(direction==0) { //Slice number is the z coordinate
				coor=new Coordinate(pt.x, pt.y, shape.getSliceNum());
			} else if(direction==1) { //Slice number is the y coordinate
				coor=new Coordinate(pt.x, shape.getSliceNum(), pt.y);
			} else if(direction==2) { //Slice number is the x coordinate
				coor=new Coordinate(shape.getSliceNum(), pt.x, pt.y);
			}
			
			viewer.setMainSliceDirection(direction);
			viewer.setCurrentCoordinate(coor, true, -1);
			currentLOI=shape;
			labelText.setText(shape.getName());
			
			if(deselectBox.isSelected()) {
				viewer.deselectAll();
			}
			
			if(selectBox.isSelected()) {
				currentLOI.setSelectedState(true);
			}
			
			lastSelected=shape;
		}
		
		updateLabelEnabled(true);
		getContentPane().requestFocus();
		viewer.updateViewer();
	}
	
	/**
	 * Finds and selects (if necessary) the next point matching the color number
	 * 
	 * @param color  The index of the color which should be matched
	 */
	private void findNextPoint(int color) {
		POI poi=null;
		
		// The same color steps to the next point after the current one. A color change, or no next
		// point, falls back to the first point of this color.
		if(currentPOI!=null) {
			if(currentPOI.getColor()!=color) {
				currentPOI=null;
			} else {
				poi=viewer.getPOIManager().getNextPOI(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), currentPOI);
			}
		}
		
		if(poi==null) {
			poi=viewer.getPOIManager().getFirstPOI(viewer.getMainSliceDirection(), color);
		}
		
		if(poi!=null) {
			Coordinate coor=new Coordinate(poi.getX(), poi.getY(), poi.getZ());
			viewer.setCurrentCoordinate(coor, true, -1);
			currentPOI=poi;
			labelText.setText(poi.getName());
			
			if(deselectBox.isSelected()) {
				viewer.deselectAll();
			}
			
			if(selectBox.isSelected()) {
				currentPOI.setSelectedState(true);
			}
			
			lastSelected=poi;
		}
		
		updateLabelEnabled(true);
		getContentPane().requestFocus();
		viewer.updateViewer();
	}
	
	/**
	 * Updates the point and line counts in the GUI for each color
	 */
	private void updateCountLabels() {
		for(int ctr=0;ctr<64;ctr++) {
			int pointCount=viewer.getPOIManager().getPointCount(ctr);
			pointCountsLabels[ctr].setCount(pointCount);
			
			int lineCount=viewer.getShapeCount(ctr);
			lineCountsLabels[ctr].setCount(lineCount);
		}
	}
	
	/**
	 * Updates the label displayed to provide the current value of the text field
	 */
	private void updateLabel() {
		// The runtime type of lastSelected picks what is renamed: a POI or LOIShape directly, and
		// an Integer as a region color. With nothing selected, only the viewer is refreshed.
		if(lastSelected!=null) {
			if(lastSelected instanceof POI) {
				POI point=(POI)lastSelected;
				point.setName(labelText.getText());
			} else if(lastSelected instanceof LOIShape) {
				LOIShape line=(LOIShape)lastSelected;
				line.setName(labelText.getText());
			} else if(lastSelected instanceof Integer) {
				int color=(Integer)lastSelected;
				viewer.setLabel(viewer.getROIManager().getROI(color),labelText.getText());
			}
		}
		
		viewer.updateViewer();
	}
	
	/**
	 * Sets the enabled state of the label
	 * 
	 * @param enabled  Whether the label should be enabled
	 */
	private void updateLabelEnabled(boolean enabled) {
		labelText.setEnabled(enabled);
		
		if(!enabled) {
			labelText.setText("");
		}
	}
	
	/**
	 * Update all counts of points, regions, and lines.
	 */
	private void updateMasks() {
		// New masks are built in locals and stored at the end. numPointColors and numLineColors
		// end up equal to the number of bits set in their masks.
		long pointMaskNew=0;
		long lineMaskNew=0;
		long regionMaskNew=0;
		numPointColors=0;
		numLineColors=0;
		numRegionColors=viewer.getROIManager().getNumUsed();
		
		for(int ctr=0;ctr<64;ctr++) {
			if(viewer.getPOIManager().getPointCount(ctr)>0) {
				pointMaskNew|=(1L<<ctr);
				
				numPointColors++;
			}
			
			if(viewer.getShapeCount(ctr)>0) {
				lineMaskNew|=(1L<<ctr);
				
				numLineColors++;
			}
			
			// Same value on every pass. The buffer's used-color bit mask replaces the previous
			// value rather than being OR-ed in.
			regionMaskNew=viewer.getROIManager().getBuffer().getUsed();
		}
		
		pointMask=pointMaskNew;
		lineMask=lineMaskNew;
		regionMask=regionMaskNew;
	}
	
	/**
	 * Updates the UI to include icons for each ROI color in use in the images.
	 */
	private void updateUI() {
		// Removing the previous content first makes repeated refreshes replace the panel instead
		// of stacking. The field holds the outer wrapper assigned at the end.
		if(mainPanel!=null) {
			getContentPane().remove(mainPanel);
		}
		
		JPanel mainPointsPanel=new JPanel();
		// Eight entries per row, and at least one row even when no color is used.
		int rows=(int) Math.ceil(numPointColors/8f);
		mainPointsPanel.setLayout(new GridLayout(rows>0 ? rows : 1, 8, 0, PADDING));
		mainPointsPanel.setBorder(BorderFactory.createTitledBorder("Points"));
		POIManager poiManager = viewer.getPOIManager();
		
		for(int ctr=0;ctr<64;ctr++) {
			if((pointMask&(1L<<ctr))!=0) {
				mainPointsPanel.add(pointCountsLabels[ctr]);
				pointCountsLabels[ctr].setLabel(poiManager.getAllLabelsForColor(ctr));
			}
		}
		
		int pointDiff=numPointColors%8;
		
		// Pads the last row to 8 cells with 50 by 25 fillers the size of an entry. With 11 colors
		// there are 2 rows and 11%8=3, so 5 fillers are added. With 0 colors, rows is 0, so one
		// row of 8 fillers keeps the empty section's height. With 8 colors nothing is added.
		if(pointDiff>0 || rows==0) {
			pointDiff=8-pointDiff;
			
			for(int ctr=0;ctr<pointDiff;ctr++) {
			  mainPointsPanel.add(Box.createRigidArea(new Dimension(50, 25)));
			}
		}
		
		JPanel mainLinesPanel=new JPanel();
		rows=(int) Math.ceil(numLineColors/8f);
		mainLinesPanel.setLayout(new GridLayout(rows>0 ? rows : 1, 8, 0, PADDING));
		mainLinesPanel.setBorder(BorderFactory.createTitledBorder("Lines"));
		
		for(int ctr=0;ctr<64;ctr++) {
			if((lineMask&(1L<<ctr))!=0) {
				mainLinesPanel.add(lineCountsLabels[ctr]);
				lineCountsLabels[ctr].setLabel(viewer.getAllShapeLabelsForColor(ctr));
			}
		}
		
		int lineDiff=numLineColors%8;
		
		// Same padding rule as the points grid.
		if(lineDiff>0 || rows==0) {
			lineDiff=8-lineDiff;
			
			for(int ctr=0;ctr<lineDiff;ctr++) {
			  mainLinesPanel.add(Box.createRigidArea(new Dimension(50, 25)));
			}
		}
	
		JPanel mainMaskPanel=new JPanel();
		// Rows come from getNumUsed, while the entries added below come from the bits in
		// regionMask. The grid and padding assume both agree.
		rows=(int) Math.ceil(numRegionColors/8f);
		mainMaskPanel.setLayout(new GridLayout(rows>0 ? rows : 1, 8, 0, PADDING));
		mainMaskPanel.setBorder(BorderFactory.createTitledBorder("Regions"));
		ROIManager roiManager = viewer.getROIManager();
		int maxColors = roiManager.getMaximumColors();
		
		for(int ctr=0;ctr<64;ctr++) {
			if((regionMask&(1L<<ctr))!=0) {
				mainMaskPanel.add(maskIconLabels[ctr]);
				maskIconLabels[ctr].setLabel(viewer.getROIManager().getLabel(ctr, ROIDefaultLabels.getDefaultLabelBitPlaneOrder(ctr, maxColors)));
			}
		}
		
		int regionDiff=numRegionColors%8;
		
		// Same padding rule as the points grid.
		if(regionDiff>0 || rows==0) {
			regionDiff=8-regionDiff;
			
			for(int ctr=0;ctr<regionDiff;ctr++) {
			  mainMaskPanel.add(Box.createRigidArea(new Dimension(50, 25)));
			}
		}
		
		// New checkboxes are created on every rebuild, so the click options start unchecked after
		// each updateCounts.
		selectBox=new JCheckBox("Select"); //Automatically selects
		selectBox.addActionListener(this);
		deselectBox=new JCheckBox("Deselect others"); //Deselects other objects
		deselectBox.addActionListener(this);
		JPanel optionBoxPanel=new JPanel();
		optionBoxPanel.setLayout(new BoxLayout(optionBoxPanel, BoxLayout.X_AXIS));
		optionBoxPanel.add(Box.createHorizontalGlue());
		optionBoxPanel.add(new JLabel("Options when clicked:"));
		optionBoxPanel.add(selectBox);
		optionBoxPanel.add(deselectBox);
		optionBoxPanel.add(Box.createHorizontalGlue());
		
		JLabel instructions=new JLabel("Click buttons to find the ROI point, line, or region.");
		JLabel instructions2=new JLabel("Repeated clicks find the next point or slice of the ROI.");
		instructions.setForeground(Color.GRAY);
		instructions2.setForeground(Color.GRAY);
		
		JPanel instructionsPanel=new JPanel();
		instructionsPanel.setLayout(new BoxLayout(instructionsPanel, BoxLayout.X_AXIS));
		instructionsPanel.add(Box.createHorizontalGlue());
		instructionsPanel.add(instructions);
		instructionsPanel.add(Box.createHorizontalGlue());
		
		JPanel instructionsPanel2=new JPanel();
		instructionsPanel2.setLayout(new BoxLayout(instructionsPanel2, BoxLayout.X_AXIS));
		instructionsPanel2.add(Box.createHorizontalGlue());
		instructionsPanel2.add(instructions2);
		instructionsPanel2.add(Box.createHorizontalGlue());
		
		// This local shadows the field. The field is set to mainPanelOut below, and that is what
		// the next refresh removes.
		JPanel mainPanel=new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		mainPanel.add(mainPointsPanel);
		mainPanel.add(mainLinesPanel);
		mainPanel.add(mainMaskPanel);
		mainPanel.add(labelPanel);
		mainPanel.add(optionBoxPanel);
		mainPanel.add(instructionsPanel);
		mainPanel.add(instructionsPanel2);
		mainPanel.add(Box.createVerticalStrut(PADDING));
		
		JPanel mainPanelOut=new JPanel(new BorderLayout());
		mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		mainPanelOut.add(mainPanel, BorderLayout.CENTER);
	
		//Start with no label enabled
		updateLabelEnabled(false);
		this.mainPanel=mainPanelOut;
		getContentPane().add(mainPanelOut, BorderLayout.CENTER);
		// The window is not resizable, so packing after each rebuild is what sizes it to the new
		// grids.
		pack();
		validate();
		getContentPane().requestFocus();
	}
}
