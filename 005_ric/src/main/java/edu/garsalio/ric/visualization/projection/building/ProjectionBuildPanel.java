/*
 * A Swing panel that gathers settings for building a projection of the viewer's volume: rank type,
 * projection plane, output resolution, rotation axis and a five-step detail slider.
 * actionPerformed keeps the plane and rotation groups in step. Choosing a rotation axis picks a
 * plane from the volume's physical extents, and choosing a plane moves the rotation off an axis
 * that conflicts with it. getParameters reads all controls at call time into a new
 * BuildProjectionParameters, turning selections into integer codes and resolution text into
 * floats.
 */
package edu.garsalio.ric.visualization.projection.building;

import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class ProjectionBuildPanel extends JPanel implements ActionListener{
	private final JTextField resX;
	private final JTextField resY;
	private final JTextField resZ;	
	private final JSlider smoothnessSlider;
	private final JRadioButton rotX;
	private final JRadioButton rotY;
	private final JRadioButton rotZ;
	private final JRadioButton planeAxial;
	private final JRadioButton planeCoronal;
	private final JRadioButton planeSagittal;
	private final JRadioButton typeMax = new JRadioButton("Maximum");
	private final JRadioButton typeMedian = new JRadioButton("Median");
	private final JRadioButton typeMin = new JRadioButton("Minimum");
	/**
	 * Physical length along each axis, computed once at construction as voxel count times voxel
	 * size. updatePlane uses these lengths to choose a plane.
	 */
	private final double xLength;
	private final double yLength;
	private final double zLength;
	
	/**
	 * Labels for slider positions 0 to 4. The empty strings leave positions 1 and 3 unlabeled, and
	 * the array length must match the slider's range.
	 */
	public static String[] LABELS = {"Low", "", "Default", "", "High"};
	public static final DisplayNumberFormatter formatter2 = new DisplayNumberFormatter(0, false);
	
	private static final long serialVersionUID = 1L;

	public ProjectionBuildPanel(MangoSliceViewer viewer){
		//rank panel		
		final ButtonGroup bgType = new ButtonGroup();
		bgType.add(typeMax);
		bgType.add(typeMedian);
		bgType.add(typeMin);		
		typeMax.setSelected(true);
		final JPanel typePanel = new JPanel();
		typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
		typePanel.add(Box.createHorizontalGlue());
		typePanel.add(typeMax);
		typePanel.add(typeMedian);
		typePanel.add(typeMin);
		typePanel.add(Box.createHorizontalGlue());
		typePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Rank"));

		//planes (affects rotation)		
		planeAxial = new JRadioButton("Axial");		
		planeAxial.addActionListener(this);
		planeAxial.setActionCommand("Plane");
		planeCoronal = new JRadioButton("Coronal");
		planeCoronal.addActionListener(this);
		planeCoronal.setActionCommand("Plane");
		planeSagittal = new JRadioButton("Sagittal");
		planeSagittal.addActionListener(this);
		planeSagittal.setActionCommand("Plane");
		
		//physical extent of the volume along each axis
		xLength = viewer.getVolume().getXDim() * viewer.getVolume().getXSize();
		yLength = viewer.getVolume().getYDim() * viewer.getVolume().getYSize();
		zLength = viewer.getVolume().getZDim() * viewer.getVolume().getZSize();
		
		//default plane follows the viewer's main slice direction
		final ButtonGroup bgPlane = new ButtonGroup();
		bgPlane.add(planeAxial);
		bgPlane.add(planeCoronal);
		bgPlane.add(planeSagittal);
				
		// A slice direction other than 0, 1 or 2 leaves no plane selected here. updatePlane later
		// in the constructor selects one in every branch.
		int sliceDir = viewer.getMainSliceDirection();
		if(sliceDir == 0){
			planeAxial.setSelected(true);
		}else if(sliceDir == 1){
			planeCoronal.setSelected(true);
		}else if(sliceDir == 2){
			planeSagittal.setSelected(true);
		}
		
		final JPanel planePanel = new JPanel();
		planePanel.setLayout(new BoxLayout(planePanel, BoxLayout.X_AXIS));
		planePanel.add(Box.createHorizontalGlue());
		planePanel.add(planeAxial);
		planePanel.add(planeCoronal);
		planePanel.add(planeSagittal);
		planePanel.add(Box.createHorizontalGlue());
		planePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Projection"));
		
		//resolution panel
		final VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
		// The resolution fields start at the volume's voxel sizes, formatted for display.
		resX = new ListeningTextField(formatter2.format(vd.getXSize()), 4);
		resX.setMinimumSize(resX.getPreferredSize());
		resX.setMaximumSize(resX.getPreferredSize());
		final JLabel xResLabel = new JLabel("X");
		resY = new ListeningTextField(formatter2.format(vd.getYSize()), 4);
		resY.setMinimumSize(resY.getPreferredSize());
		resY.setMaximumSize(resY.getPreferredSize());
		final JLabel yResLabel = new JLabel("Y");
		resZ = new ListeningTextField(formatter2.format(vd.getZSize()), 4);
		resZ.setMinimumSize(resZ.getPreferredSize());
		resZ.setMaximumSize(resZ.getPreferredSize());
		final JLabel zResLabel = new JLabel("Z");
		
		final JPanel resPanel = new JPanel();
		resPanel.setLayout(new BoxLayout(resPanel, BoxLayout.X_AXIS));
		resPanel.add(Box.createHorizontalGlue());
		resPanel.add(xResLabel);
		resPanel.add(Box.createHorizontalStrut(2));
		resPanel.add(resX);
		resPanel.add(Box.createHorizontalStrut(8));
		resPanel.add(yResLabel);
		resPanel.add(Box.createHorizontalStrut(2));
		resPanel.add(resY);
		resPanel.add(Box.createHorizontalStrut(8));
		resPanel.add(zResLabel);
		resPanel.add(Box.createHorizontalStrut(2));
		resPanel.add(resZ);
		resPanel.add(Box.createHorizontalGlue());
		resPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Resolution"));
		
		//animation/smoothness panel
		smoothnessSlider = new JSlider(0, 4, 2);
		Dictionary<Integer, JLabel> labelMap = new Hashtable<Integer, JLabel>();
		for(int ctr = 0; ctr < LABELS.length; ctr++){
			labelMap.put(ctr, new JLabel(LABELS[ctr]));
		}
		smoothnessSlider.setLabelTable(labelMap);
		smoothnessSlider.setMajorTickSpacing(1);
		smoothnessSlider.setPaintLabels(true);
		smoothnessSlider.setPaintTicks(true);
		smoothnessSlider.setSnapToTicks(true);		
		JPanel aniPanel = new JPanel();
		aniPanel.setLayout(new BoxLayout(aniPanel, BoxLayout.X_AXIS));
		aniPanel.add(Box.createHorizontalGlue());
		aniPanel.add(smoothnessSlider);
		aniPanel.add(Box.createHorizontalGlue());
		aniPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Detail"));

		//rotational axis panel (affects plane)		
		rotX = new JRadioButton("About X");
		rotX.addActionListener(this);
		rotX.setActionCommand("Rot");
		rotY = new JRadioButton("About Y");
		rotY.addActionListener(this);
		rotY.setActionCommand("Rot");
		rotZ = new JRadioButton("About Z");
		rotZ.addActionListener(this);
		rotZ.setActionCommand("Rot");		
		
		final ButtonGroup rotBg = new ButtonGroup();
		rotBg.add(rotX);
		rotBg.add(rotY);
		rotBg.add(rotZ);
		// The plane left selected after construction is whatever updatePlane picks from the
		// extents for rotation about Z. This call runs after every plane button exists and is
		// grouped.
		rotZ.setSelected(true);
		updatePlane();
		
		final JPanel rotPanel = new JPanel();
		rotPanel.setLayout(new BoxLayout(rotPanel, BoxLayout.X_AXIS));
		rotPanel.add(Box.createHorizontalGlue());
		rotPanel.add(rotX);
		rotPanel.add(rotY);
		rotPanel.add(rotZ);
		rotPanel.add(Box.createHorizontalGlue());
		rotPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Rotation"));

		//root
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(typePanel);
		add(Box.createVerticalStrut(8));
		add(planePanel);
		add(Box.createVerticalStrut(8));
		add(resPanel);
		add(Box.createVerticalStrut(8));
		add(rotPanel);
		add(Box.createVerticalStrut(8));
		add(aniPanel);
	}
	
	/**
	 * Picks a plane from the current axis. About X compares the Y and Z lengths, about Y compares
	 * Z with X, and about Z, which is also the fallback when nothing is selected, compares X with
	 * Y. Example: about Z with xLength 200 and yLength 150 gives coronal, while equal lengths take
	 * the else branch and give sagittal. setSelected fires no action event, so this does not
	 * re-enter actionPerformed.
	 */
	private void updatePlane(){
		if(rotX.isSelected()){
			if(yLength > zLength){
				planeAxial.setSelected(true);
			}else{
				planeCoronal.setSelected(true);
			}
		}else if(rotY.isSelected()){
			if(zLength > xLength){
				planeSagittal.setSelected(true);
			}else{
				planeAxial.setSelected(true);
			}
		}else{
			if(xLength > yLength){
				planeCoronal.setSelected(true);
			}else{
				planeSagittal.setSelected(true);
			}
		}
	}
	
	/**
	 * Changes the rotation only on a conflict: axial excludes Z, coronal excludes Y and sagittal
	 * excludes X. Example: choosing sagittal while rotating about X switches to about Y, and any
	 * non-conflicting rotation is kept.
	 */
	private void updateRotationAxis(){
		if(planeAxial.isSelected()){			
			if(rotZ.isSelected()){
				rotX.setSelected(true);
			}
		}else if(planeCoronal.isSelected()){
			if(rotY.isSelected()){
				rotX.setSelected(true);
			}
		}else if(planeSagittal.isSelected()){
			if(rotX.isSelected()){
				rotY.setSelected(true);
			}			
		}
	}
	
	/**
	 * Radio buttons carry the "Plane" or "Rot" command, and any other command falls through with
	 * no effect.
	 */
	public void actionPerformed(ActionEvent ae){
		String actionCommand = ae.getActionCommand();
		if(actionCommand.equals("Plane")){
			updateRotationAxis();
		}else if(actionCommand.equals("Rot")){
			updatePlane();
		}
	}
		
	/**
	 * Returns -1 when no rank button is selected.
	 */
	private int getRankType(){
		if(typeMax.isSelected()){
			return BuildProjectionParameters.TYPE_MAX;
		}else if(typeMedian.isSelected()){
			return BuildProjectionParameters.TYPE_MEDIAN;
		}else if(typeMin.isSelected()){
			return BuildProjectionParameters.TYPE_MIN;
		}else{
			return -1;
		}
	}
	
	/**
	 * Returns -1 when no rotation button is selected.
	 */
	private int getAxisOfRotation(){
		if(rotX.isSelected()){
			return BuildProjectionParameters.AXIS_OF_ROTATION_X;
		}else if(rotY.isSelected()){
			return BuildProjectionParameters.AXIS_OF_ROTATION_Y;
		}else if(rotZ.isSelected()){
			return BuildProjectionParameters.AXIS_OF_ROTATION_Z;
		}else{
			return -1;
		}
	}
	
	/**
	 * Codes 0, 1 and 2 stand for axial, coronal and sagittal, the same mapping the constructor
	 * applies to the viewer's slice direction. Returns -1 when none is selected.
	 */
	private int getPlaneOfProjection(){
		if(planeAxial.isSelected()){
			return 0;
		}else if(planeCoronal.isSelected()){
			return 1;
		}else if(planeSagittal.isSelected()){
			return 2;
		}else{
			return -1;
		}
	}
	
	/**
	 * Any failure to parse, including empty text, is caught and gives 0, while "0.5" gives 0.5f.
	 * getResY and getResZ follow the same rule.
	 */
	public float getResX(){
		String text = resX.getText();
		float val = 0;
		try{
			val = Float.parseFloat(text);
		}catch(Exception ex){
			//keep zero
		}
		return val;
	}
	
	public float getResY(){
		String text = resY.getText();
		float val = 0;
		try{
			val = Float.parseFloat(text);
		}catch(Exception ex){
			//keep zero
		}
		return val;
	}
	
	public float getResZ(){
		String text = resZ.getText();
		float val = 0;
		try{
			val = Float.parseFloat(text);
		}catch(Exception ex){
			//keep zero
		}
		return val;
	}
	
	/**
	 * Each call reads the controls' current state into a new object. Values are copied as read, so
	 * -1 codes and 0 resolutions reach the caller unchanged.
	 */
	public BuildProjectionParameters getParameters(){
		BuildProjectionParameters bpp = new BuildProjectionParameters();		
		bpp.axisOfRotation = getAxisOfRotation();
		bpp.planeOfProjection = getPlaneOfProjection();
		bpp.smoothness = smoothnessSlider.getValue();
		bpp.resX = getResX();
		bpp.resY = getResY();
		bpp.resZ = getResZ();
		bpp.rankType = getRankType();
		return bpp;
	}
}
