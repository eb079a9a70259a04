/*
 * Provides a Swing window that tilts and shifts one of the three orthogonal cut planes of a
 * rendered surface. Every slider and radio-button event funnels into updateTransform. That method
 * builds a rotation about a pivot from the rotation sliders and pushes a voxel-space copy into an
 * ImageTransform for the volume. It then moves the renderer's texture-plane corners and oblique
 * cut plane to match. After any rotation slider moves, stateChanged zeroes the other two, so at
 * most one rotation is nonzero. The selected direction (0 axial, 1 coronal, 2 sagittal) decides
 * which texture plane, flip matrices, translation axis and visible sliders are used.
 */
package edu.garsalio.ric.visualization.surface;

import Jama.Matrix;

import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.DisplayInfo;
import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageTransform;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

/**
 * Listens to all four sliders and all three radio buttons, so every user edit ends in
 * updateTransform followed by render.updateSurface.
 */
public class SurfaceObliquePlaneDialog extends javax.swing.JFrame implements ViewerAssociated,ChangeListener,ActionListener{
	
	private SurfaceRenderer render;
	private MangoSurfaceViewer viewer;
	private JSlider sliderRotX;
	private JSlider sliderRotY;
	private JSlider sliderRotZ;
	private JSlider sliderTrans;
	private JRadioButton axialButton;
	private JRadioButton coronalButton;
	private JRadioButton sagittalButton;
	private JLabel sliderRotXLabel;
	private JLabel sliderRotYLabel;
	private JLabel sliderRotZLabel;
	
	/**
	 * Scratch matrix handed to SurfaceUtils.createPlane on each update, so no new 3×3 matrix is
	 * built per call.
	 */
	private Matrix tempMatrix=new Matrix(new double[3][3]);
	/**
	 * The 1×4 row [x y z 1] that transformPoint fills; each call replaces it with the product
	 * matrix.
	 */
	private Matrix tempCoord;
	/**
	 * Diagonal of reciprocal voxel sizes with 1 in the last slot; conjugating by it turns a
	 * millimetre-space transform into voxel-index space.
	 */
	private Matrix sizeThis;
	
	private ImageTransform imageTrans;
	
	/**
	 * Working 4×4 matrices, allocated once in the constructor and overwritten on every
	 * updateTransform call.
	 */
	private double[][] rotationX;
	private double[][] rotationY;
	private double[][] rotationZ;
	private double[][] translation;
	private double[][] center;
	private double[][] centerInverse;
	private double[][] transformTemp;
	private double[][] transformTemp2;
	private double[][] finalTransform;
	private double[][] imageTransform;
	/**
	 * Copy of the translation slider, in −50..50, applied only along the selected plane's axis.
	 */
	private int translateVal;
	/**
	 * 0 axial, 1 coronal, 2 sagittal; it starts at 0 to match the preselected Axial button.
	 */
	private int direction;
	private Coordinate[] coords;
	
	/**
	 * Which rotation slider moved last; updateCenterTransforms uses it to pick the pivot. All
	 * three are false after a translation-slider change.
	 */
	private boolean rotatingX;
	private boolean rotatingY;
	private boolean rotatingZ;
	/**
	 * True while stateChanged zeroes the other rotation sliders, so the change events those
	 * setValue calls fire return at once instead of recursing.
	 */
	private boolean resettingRotation;
	
	/**
	 * Slider ranges; rotation values are in degrees.
	 */
	public static final int ROT_MIN=-90;
	public static final int ROT_MAX=90;
	public static final int TRANS_MIN=-50;
	public static final int TRANS_MAX=50;

	public static final String DESCRIPTION="Oblique";
	
	private static final long serialVersionUID=1L;
	
	public SurfaceObliquePlaneDialog(SurfaceRenderer render){
		super();
		
		this.render=render;
		// Voxel sizes are fixed into sizeThis here, while updateTransform rereads sizes and
		// dimensions from the viewer on each call.
		viewer=render.getViewer();
		coords=new Coordinate[3];
		coords[0]=new Coordinate();
		coords[1]=new Coordinate();
		coords[2]=new Coordinate();
		tempCoord=new Matrix(1,4);
		rotationX=new double[4][4];
		rotationY=new double[4][4];
		rotationZ=new double[4][4];
		translation=new double[4][4];
		center=new double[4][4];
		centerInverse=new double[4][4];
		finalTransform=new double[4][4];
		transformTemp=new double[4][4];
		transformTemp2=new double[4][4];
		imageTransform=new double[4][4];
		
		// Example: voxel sizes 2, 1, 1 give the diagonal 0.5, 1, 1, 1.
		double[][] sizeThisArray=new double[4][4];
		sizeThisArray[0][0]=1.0/viewer.getXSize();
		sizeThisArray[1][1]=1.0/viewer.getYSize();
		sizeThisArray[2][2]=1.0/viewer.getZSize();
		sizeThisArray[3][3]=1.0;
		sizeThis=new Matrix(sizeThisArray);
		
		sliderRotX=makeSlider(true);
		sliderRotXLabel=new JLabel("X");
		JPanel sliderRotXPanel=makeSliderPanel(sliderRotX,sliderRotXLabel);
		sliderRotY=makeSlider(true);
		sliderRotYLabel=new JLabel("Y");
		JPanel sliderRotYPanel=makeSliderPanel(sliderRotY,sliderRotYLabel);
		sliderRotZ=makeSlider(true);
		sliderRotZLabel=new JLabel("Z");
		JPanel sliderRotZPanel=makeSliderPanel(sliderRotZ,sliderRotZLabel);
		JLabel rotationLabel=new JLabel("Rotate");
		JPanel rotationLabelPanel=new JPanel();
		rotationLabelPanel.setLayout(new BoxLayout(rotationLabelPanel,BoxLayout.X_AXIS));
		rotationLabelPanel.add(rotationLabel);
		JPanel rotationPanel=new JPanel();
		rotationPanel.setLayout(new BoxLayout(rotationPanel,BoxLayout.Y_AXIS));
		rotationPanel.add(rotationLabelPanel);
		rotationPanel.add(sliderRotXPanel);
		rotationPanel.add(sliderRotYPanel);
		rotationPanel.add(sliderRotZPanel);
		rotationPanel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));
		
		sliderTrans=makeSlider(false);
		JPanel sliderTransXPanel=makeSliderPanel(sliderTrans,new JLabel());
		JLabel translationLabel=new JLabel("Translate");
		JPanel translationLabelPanel=new JPanel();
		translationLabelPanel.setLayout(new BoxLayout(translationLabelPanel,BoxLayout.X_AXIS));
		translationLabelPanel.add(translationLabel);
		JPanel translationPanel=new JPanel();
		translationPanel.setLayout(new BoxLayout(translationPanel,BoxLayout.Y_AXIS));
		translationPanel.add(translationLabelPanel);
		translationPanel.add(sliderTransXPanel);
		translationPanel.setBorder(BorderFactory.createEmptyBorder(0,8,0,2));
		
		JPanel sliderPanel=new JPanel();
		sliderPanel.setLayout(new BoxLayout(sliderPanel,BoxLayout.Y_AXIS));
		sliderPanel.add(rotationPanel);
		sliderPanel.add(translationPanel);
		sliderPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		
		axialButton=new JRadioButton("Axial");
		axialButton.setSelected(true);
		axialButton.addActionListener(this);
		coronalButton=new JRadioButton("Coronal");
		coronalButton.addActionListener(this);
		sagittalButton=new JRadioButton("Sagittal");
		sagittalButton.addActionListener(this);
		ButtonGroup bg=new ButtonGroup();
		bg.add(axialButton);
		bg.add(coronalButton);
		bg.add(sagittalButton);
		JPanel buttonLabelPanel=new JPanel();
		buttonLabelPanel.setLayout(new BoxLayout(buttonLabelPanel,BoxLayout.X_AXIS));
		buttonLabelPanel.add(Box.createHorizontalGlue());
		buttonLabelPanel.add(new JLabel("Oblique Cut Plane"));
		buttonLabelPanel.add(Box.createHorizontalGlue());
		JPanel buttonPanel=new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(axialButton);
		buttonPanel.add(coronalButton);
		buttonPanel.add(sagittalButton);
		buttonPanel.add(Box.createHorizontalGlue());
		
		JPanel mainPanel=new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		mainPanel.add(sliderPanel);
		mainPanel.add(Box.createVerticalStrut(12));
		mainPanel.add(buttonLabelPanel);
		mainPanel.add(buttonPanel);
		mainPanel.add(Box.createVerticalStrut(8));
		
		mainPanel.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
		// With direction still 0 this hides the Z slider, and updateTransform fits the texture and
		// cut plane to the zeroed sliders before the window is shown.
		updateSliderVisibility();
		updateTransform();
		
		setTitle("Oblique: "+viewer.getImageTitle());
		getContentPane().add(mainPanel,BorderLayout.CENTER);
		pack();
		setResizable(false);
		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		setLocation(DisplayInfo.getNextWindowLocation(render.getFrame(),getSize(),null,true,false,false));
		setIconImage(Constants.APP_ICON.getImage());
		setVisible(true);
		validate();
		requestFocus();
		toFront();
		repaint();
		
		// Registered only after the window is built and visible.
		viewer.associateWindow(this);
	}
	
	/**
	 * Rotation sliders span −90..90 and the translation slider −50..50; both start at 0 and report
	 * to stateChanged.
	 */
	private JSlider makeSlider(boolean isRotation){
		JSlider slider=null;
		if(isRotation){
			slider=new JSlider(ROT_MIN,ROT_MAX,0);
		}else{
			slider=new JSlider(TRANS_MIN,TRANS_MAX,0);
		}

		slider.addChangeListener(this);
		slider.setFocusable(false);
		slider.setPaintTicks(true);
		slider.setMajorTickSpacing(10);
		return slider;
	}
	
	private JPanel makeSliderPanel(JSlider slider,JLabel label){
		JPanel panel=new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
		panel.add(label);
		panel.add(slider);
		return panel;
	}

	/* (non-Javadoc)
	 * @see edu.garsalio.ric.mango.ViewerAssociated#getViewer()
	 */
	public MangoSliceViewer getViewer() {
		return viewer;
	}

	/* (non-Javadoc)
	 * @see edu.garsalio.ric.mango.ViewerAssociated#getWindow()
	 */
	public JFrame getWindow() {
		return this;
	}
	
	/**
	 * Get the description for this window.
	 * This should be a short and single-word.
	 * 
	 * @return Short description for this window
	 */
	public String getDescription(){
		return DESCRIPTION;
	}
	
	/**
	 * Keeps a single rotation active: the moved rotation slider sets its rotating flag and zeroes
	 * the other two, then the transform and surface are recomputed. A translation-slider event
	 * matches none of the branches, so all flags stay false and the pivot falls back to the volume
	 * midpoint.
	 */
	public void stateChanged(ChangeEvent ce){
		if(resettingRotation)
			return;
		rotatingZ = false;
		rotatingY = false;
		rotatingX = false;
		resettingRotation = true;
		if(ce.getSource()==sliderRotX){
			rotatingX = true;
			// setValue fires stateChanged again when the value actually changes; the flag set
			// above makes those nested calls return.
			sliderRotY.setValue(0);
			sliderRotZ.setValue(0);
		}else if(ce.getSource()==sliderRotY){
			rotatingY = true;
			sliderRotX.setValue(0);
			sliderRotZ.setValue(0);
		}else if(ce.getSource()==sliderRotZ){
			rotatingZ = true;
			sliderRotX.setValue(0);
			sliderRotY.setValue(0);
		}
		resettingRotation = false;
		updateTransform();
		render.updateSurface();
	}
	
	/**
	 * Rebuilds everything from the current slider values and direction: the rotation matrices,
	 * their pivoted product, the voxel-space ImageTransform, the texture-plane corners and the cut
	 * plane. Callers follow it with render.updateSurface.
	 */
	public void updateTransform(){

			translateVal=sliderTrans.getValue();

			double theta=sliderRotX.getValue()*Math.PI/180.0;
			double cosTheta=Math.cos(theta);
			double sinTheta=Math.sin(theta);

			// Must come first: only four cos/sin entries of each rotation are written below, so
			// the rest must already be identity. Example: X at 90 degrees gives cos 0 and sin 1,
			// so rotationX rows 1 and 2 become [0 0 1 0] and [0 −1 0 0].
			clearTransforms();
			updateCenterTransforms();
			
			rotationX[1][1]=cosTheta;
			rotationX[1][2]=sinTheta;
			rotationX[2][1]=-1*sinTheta;
			rotationX[2][2]=cosTheta;

			theta=sliderRotY.getValue()*Math.PI/180.0;
			cosTheta=Math.cos(theta);
			sinTheta=Math.sin(theta);
			rotationY[0][0]=cosTheta;
			rotationY[0][2]=-1*sinTheta;
			rotationY[2][0]=sinTheta;
			rotationY[2][2]=cosTheta;
		
			theta=sliderRotZ.getValue()*Math.PI/180.0;
			cosTheta=Math.cos(theta);
			sinTheta=Math.sin(theta);
			rotationZ[0][0]=cosTheta;
			rotationZ[0][1]=sinTheta;
			rotationZ[1][0]=-1*sinTheta;
			rotationZ[1][1]=cosTheta;

			// Six chained products leave transformTemp =
			// centerInverse·Rx·Ry·Rz·translation·center. The two temp arrays take turns as source
			// and target, so no product reads the array it writes. translation stays identity from
			// clearTransforms, so the slider offset enters separately below.
			for (int ctrOut = 0; ctrOut <4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					transformTemp[ctrOut][ctrIn] = 
						centerInverse[ctrOut][0]*rotationX[0][ctrIn]+
						centerInverse[ctrOut][1]*rotationX[1][ctrIn]+
						centerInverse[ctrOut][2]*rotationX[2][ctrIn]+
						centerInverse[ctrOut][3]*rotationX[3][ctrIn];
				}
			}
			for (int ctrOut = 0; ctrOut <4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					transformTemp2[ctrOut][ctrIn] = 
						transformTemp[ctrOut][0]*rotationY[0][ctrIn]+
						transformTemp[ctrOut][1]*rotationY[1][ctrIn]+
						transformTemp[ctrOut][2]*rotationY[2][ctrIn]+
						transformTemp[ctrOut][3]*rotationY[3][ctrIn];
				}
			}
			for (int ctrOut = 0; ctrOut <4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					transformTemp[ctrOut][ctrIn] = 
						transformTemp2[ctrOut][0]*rotationZ[0][ctrIn]+
						transformTemp2[ctrOut][1]*rotationZ[1][ctrIn]+
						transformTemp2[ctrOut][2]*rotationZ[2][ctrIn]+
						transformTemp2[ctrOut][3]*rotationZ[3][ctrIn];
				}
			}
			for (int ctrOut = 0; ctrOut <4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					transformTemp2[ctrOut][ctrIn] = 
						transformTemp[ctrOut][0]*translation[0][ctrIn]+
						transformTemp[ctrOut][1]*translation[1][ctrIn]+
						transformTemp[ctrOut][2]*translation[2][ctrIn]+
						transformTemp[ctrOut][3]*translation[3][ctrIn];
				}
			}
			for (int ctrOut = 0; ctrOut <4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					transformTemp[ctrOut][ctrIn] = 
						transformTemp2[ctrOut][0]*center[0][ctrIn]+
						transformTemp2[ctrOut][1]*center[1][ctrIn]+
						transformTemp2[ctrOut][2]*center[2][ctrIn]+
						transformTemp2[ctrOut][3]*center[3][ctrIn];
				}
			}
			// A copy, so the offsets added next don't reach transformTemp, which is later passed
			// without them to convertTransformOrientation.
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					imageTransform[ctrOut][ctrIn] = transformTemp[ctrOut][ctrIn];
				}
			}
			// Only the getter for the selected button returns a nonzero value, so the offset lands
			// in that axis's translation column alone. The coronal offset is subtracted: coronal
			// with slider 10 lowers imageTransform[1][3] by 10.
			imageTransform[0][3]+=getSagittalTranslate();
			imageTransform[1][3]-=getCoronalTranslate();
			imageTransform[2][3]+=getAxialTranslate();
			
			// Computes S·M⁻¹·S⁻¹ with S = sizeThis. A millimetre translation t on x becomes
			// t/xSize in voxels: 10 with xSize 2 gives 5.
			double[][] array=sizeThis.times(new Matrix(imageTransform).inverse()).times(sizeThis.inverse()).getArrayCopy();
			// Created from the volume once, on the first call; later calls update the same object
			// in place.
			if(imageTrans==null)
				imageTrans=viewer.getVolume().createTransform(new Matrix(array));
			else
				imageTrans.updateTransform(array);
			
			
			// Takes transformTemp without the slider offsets; for the texture and cut plane the
			// offsets are added to the corner coordinates instead.
			double[][] xform=render.getPosition().convertTransformOrientation(transformTemp);
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					finalTransform[ctrOut][ctrIn] = xform[ctrOut][ctrIn];
				}
			}
			Matrix finalTrans = new Matrix(finalTransform);
			
			// Twelve values, four corners of x, y, z, read at indexes 0..11 below.
			double[] points = null;
			if(direction==0)
				points= render.getAxialTexturePlane();
			else if(direction==1)
				points= render.getCoronalTexturePlane();
			else 
				points= render.getSagittalTexturePlane();
			
			double xSize=viewer.getXSize();
			int xDim=viewer.getXDim();
			double ySize=viewer.getYSize();
			int yDim=viewer.getYDim();
			
			// flipX maps x to xSize·xDim − x, mirroring across the volume's x extent; flipY does
			// the same for y. Applying either twice gives the identity, so each is its own
			// inverse.
			double[][] flipX = {{-1, 0, 0, xSize * xDim}, {0,1,0,0}, {0,0,1,0}, {0,0,0,1}};
			Matrix flipMatX = new Matrix(flipX);
			double[][] flipY = {{1,0,0,0}, {0, -1, 0, ySize * yDim}, {0,0,1,0}, {0,0,0,1}};
			Matrix flipMatY = new Matrix(flipY);
			
			// temp2 keeps the unflipped transform for the cut plane. finalTrans is conjugated by
			// the flips for the texture corners: axial by both, coronal by Y only, sagittal by X
			// only.
			Matrix temp2=null;
			
			if(direction==0){
				temp2=finalTrans;
				finalTrans=flipMatY.inverse().times(finalTrans).times(flipMatY);
				finalTrans=flipMatX.inverse().times(finalTrans).times(flipMatX);
			}else if(direction==1){
				temp2=finalTrans;
				finalTrans=flipMatY.inverse().times(finalTrans).times(flipMatY);
			}else{
				temp2=finalTrans;
				finalTrans=flipMatX.inverse().times(temp2).times(flipMatX);
			}
			
			// Each corner is shifted by the selected axis's offset and mapped through the inverse
			// of the flipped transform; the four results become the selected direction's new
			// texture-plane corners.
			Point3d point1 = transformPoint(points[0]+getSagittalTranslate(), points[1]+getCoronalTranslate(), points[2]+getAxialTranslate(), finalTrans.inverse());
			Point3d point2 = transformPoint(points[3]+getSagittalTranslate(), points[4]+getCoronalTranslate(), points[5]+getAxialTranslate(), finalTrans.inverse());
			Point3d point3 = transformPoint(points[6]+getSagittalTranslate(), points[7]+getCoronalTranslate(), points[8]+getAxialTranslate(), finalTrans.inverse());
			Point3d point4 = transformPoint(points[9]+getSagittalTranslate(), points[10]+getCoronalTranslate(), points[11]+getAxialTranslate(), finalTrans.inverse());
			
			// Three corners mapped through the unflipped transform are enough to fix the cut
			// plane, so the fourth isn't computed.
			Point3d point1a = transformPoint(points[0]+getSagittalTranslate(), points[1]+getCoronalTranslate(), points[2]+getAxialTranslate(), temp2);
			Point3d point2a = transformPoint(points[3]+getSagittalTranslate(), points[4]+getCoronalTranslate(), points[5]+getAxialTranslate(), temp2);
			Point3d point3a = transformPoint(points[6]+getSagittalTranslate(), points[7]+getCoronalTranslate(), points[8]+getAxialTranslate(), temp2);
			
			if(direction==0)
				render.setAxialTexturePlane(point1,point2,point3,point4);
			else if(direction==1)
				render.setCoronalTexturePlane(point1,point2,point3,point4);
			else 
				render.setSagittalTexturePlane(point1,point2,point3,point4);
			
			// The plane from createPlane is negated when the preference for the selected plane
			// asks for flipping, and then passed to the renderer along with the direction.
			render.updateObliqueCutPlane(checkFlipping(SurfaceUtils.createPlane(point1a, point2a, point3a, tempMatrix)),direction);
	}
	
	/**
	 * Multiplies the row [x y z 1] on the right by the given matrix and returns the first three
	 * components as a new Point3d, with no division by the fourth. tempCoord is replaced by the
	 * product.
	 */
	public Point3d transformPoint(double xLoc, double yLoc, double zLoc, Matrix finalTrans){
		tempCoord.set(0,0,xLoc);
		tempCoord.set(0,1,yLoc);
		tempCoord.set(0,2,zLoc);
		tempCoord.set(0,3,1);
		tempCoord=tempCoord.times(finalTrans);
		double xPos=tempCoord.get(0,0);
		double yPos=tempCoord.get(0,1);
		double zPos=tempCoord.get(0,2);
		return new Point3d(xPos,yPos,zPos);
	}
	
	/**
	 * Sets the three rotations, translation and finalTransform to identity. center and
	 * centerInverse are left to updateCenterTransforms.
	 */
	private void clearTransforms() {
		for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
				double[] finalRow=finalTransform[ctrOut];
				double[] rotXRow=rotationX[ctrOut];
				double[] rotYRow=rotationY[ctrOut];
				double[] rotZRow=rotationZ[ctrOut];
				double[] transRow=translation[ctrOut];
				double d=(ctrOut==ctrIn?1:0);
				
				transRow[ctrIn]=d;
				rotZRow[ctrIn]=d;
				rotYRow[ctrIn]=d;
				rotXRow[ctrIn]=d;
				finalRow[ctrIn]=d;

			}
		}
	}
	
	
	/**
	 * If flipping the cut plane is activated, flip the plane
	 * 
	 * @param plane Plane to flip
	 * @return The plane, flipped if needed
	 */
	private Vector4d checkFlipping(Vector4d plane){
		// Picks the preference by which radio button is selected, not by the direction field.
		if((axialButton.isSelected() && isAxialFlipped()) || (coronalButton.isSelected() && isCoronalFlipped()) || (sagittalButton.isSelected() && isSagittalFlipped()))
			plane=flipPlane(plane);
		return plane;
	}
	
	/**
	 * A plane counts as flipped only when its stored value is exactly 1; any other value leaves
	 * the plane unchanged.
	 */
	private boolean isAxialFlipped(){
		return render.getPreferences().getAxialCutPlane()==1;
	}
	private boolean isCoronalFlipped(){
		return render.getPreferences().getCoronalCutPlane()==1;
	}
	private boolean isSagittalFlipped(){
		return render.getPreferences().getSagittalCutPlane()==1;
	}
	
	/**
	 * Negates all four components in place and returns the same object. For plane coefficients
	 * (a,b,c,d) this keeps the same points but reverses the normal.
	 */
	public static Vector4d flipPlane(Vector4d plane){
		plane.x*=-1;
		plane.y*=-1;
		plane.z*=-1;
		plane.w*=-1;
		return plane;
	}
	
	/**
	 * Update the values of the center and centerInverse matrices
	 */
	private void updateCenterTransforms() {
		// On the axis being rotated the pivot is the current slice index times the voxel size;
		// other axes use the volume midpoint. Example: xDim 256 with xSize 0.5 gives sagittalPos
		// 64 when X isn't rotating.
		double sagittalPos;
		if(rotatingX){
		  sagittalPos=viewer.getSagittalSliceNumber()*viewer.getXSize();
		}else{
			sagittalPos=(viewer.getXDim()/2.0)*viewer.getXSize();
		}
		double coronalPos;
		if(rotatingY){
		 coronalPos=viewer.getCoronalSliceNumber()*viewer.getYSize();
		}else{
			coronalPos=(viewer.getYDim()/2.0)*viewer.getYSize();
		}
		double axialPos;
		if(rotatingZ){
		 axialPos=viewer.getAxialSliceNumber()*viewer.getZSize();
		}else{
			axialPos=(viewer.getZDim()/2.0)*viewer.getZSize();
		}
		
		// center shifts the pivot to the origin and centerInverse shifts it back. Only these
		// entries are written; the rest keep the 0 they had when allocated.
		center[0][0]=1.0;
		center[1][1]=1.0;
		center[2][2]=1.0;
		center[3][3]=1.0;
		center[0][3]=-1*sagittalPos;
		center[1][3]=-1*coronalPos;
		center[2][3]=-1*axialPos;
		
		centerInverse[0][0]=1.0;
		centerInverse[1][1]=1.0;
		centerInverse[2][2]=1.0;
		centerInverse[3][3]=1.0;
		centerInverse[0][3]=sagittalPos;
		centerInverse[1][3]=coronalPos;
		centerInverse[2][3]=axialPos;
	}
	
	/**
	 * Each slider whose value actually changes fires stateChanged, which recomputes with whatever
	 * direction is set at that moment.
	 */
	private void resetSliders() {
		sliderRotX.setValue(0);
		sliderRotY.setValue(0);
		sliderRotZ.setValue(0);
		sliderTrans.setValue(0);
	}
	
	/**
	 * Sliders are reset before direction is assigned, so any transform their events compute still
	 * uses the old direction. actionPerformed calls updateTransform afterwards to apply the new
	 * one.
	 */
	public void updateToAxial(){
		axialButton.setSelected(true);
		if(!render.getPreferences().isUsingAxialCutPlane())
			//Surface preferences indicate axial cutting plane isn't supposed to be visible, fix this
			render.getPreferences().setAxialCutPlane(-1);
		resetSliders();
		translateVal=0;
		direction=0;
		// The first nine values are read as three x, y, z points into coords.
		double[] points=render.getAxialPoints();
		coords[0].setValues(points[0],points[1],points[2]);
		coords[1].setValues(points[3],points[4],points[5]);
		coords[2].setValues(points[6],points[7],points[8]);
		updateSliderVisibility();
	}
	
	/**
	 * Same steps as updateToAxial, with the coronal preference and points and direction 1.
	 */
	public void updateToCoronal(){
		coronalButton.setSelected(true);
		if(!render.getPreferences().isUsingCoronalCutPlane())
			//Surface preferences indicate coronal cutting plane isn't supposed to be visible, fix this
			render.getPreferences().setCoronalCutPlane(-1);
		resetSliders();
		translateVal=0;
		direction=1;
		double[] points=render.getCoronalPoints();
		coords[0].setValues(points[0],points[1],points[2]);
		coords[1].setValues(points[3],points[4],points[5]);
		coords[2].setValues(points[6],points[7],points[8]);
		updateSliderVisibility();
	}
	
	/**
	 * Same steps as updateToAxial, with the sagittal preference and points and direction 2.
	 */
	public void updateToSagittal(){
		sagittalButton.setSelected(true);
		if(!render.getPreferences().isUsingSagittalCutPlane())
			//Surface preferences indicate sagittal cutting plane isn't supposed to be visible, fix this
			render.getPreferences().setSagittalCutPlane(-1);
		resetSliders();
		translateVal=0;
		direction=2;
		double[] points=render.getSagittalPoints();
		coords[0].setValues(points[0],points[1],points[2]);
		coords[1].setValues(points[3],points[4],points[5]);
		coords[2].setValues(points[6],points[7],points[8]);
		updateSliderVisibility();
	}
	
	/**
	 * With no action command set, the radio buttons report their label text, which the branches
	 * match. Clicking the already selected button still fires, so it resets that plane's sliders.
	 */
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		
		if(actionCommand.equals("Axial")){
			if(axialButton.isSelected() ){
				updateToAxial();
				updateTransform();
				render.updateSurface();
			}
		}else if (actionCommand.equals("Coronal")){
			if(coronalButton.isSelected() ) {
        		updateToCoronal();
        		updateTransform();
        		render.updateSurface();
			}
		} else if (actionCommand.equals("Sagittal")){
			if(sagittalButton.isSelected() ){
				updateToSagittal();
				updateTransform();
				render.updateSurface();
			}
		}
	}
	
	/**
	 * Hides the rotation about the plane's own normal, which would only turn the plane within
	 * itself: axial hides Z, coronal hides Y and sagittal hides X. The enclosing panels stay
	 * visible.
	 */
	private void updateSliderVisibility(){
		sliderRotX.setVisible(direction!=2);
		sliderRotY.setVisible(direction!=1);
		sliderRotZ.setVisible(direction!=0);
		
		sliderRotXLabel.setVisible(direction!=2);
		sliderRotYLabel.setVisible(direction!=1);
		sliderRotZLabel.setVisible(direction!=0);
	}
	
	/**
	 * The ButtonGroup allows at most one selected button, so at most one of these three getters
	 * returns a nonzero value.
	 */
	private int getAxialTranslate(){
		if(axialButton.isSelected()){
			return translateVal;	
		}else{
			return 0;
		}
	}
	
	private int getCoronalTranslate(){
		if(coronalButton.isSelected()){
			return translateVal;	
		}else{
			return 0;
		}
	}
	
	private int getSagittalTranslate(){

		if(sagittalButton.isSelected()){
			return translateVal;	
		}else{
			return 0;
		}

	}
	
	public int getDirection(){
		return this.direction;
	}
	
	/**
	 * Set by the updateTransform call in the constructor; later updates change this same object.
	 */
	public ImageTransform getImageTransform(){
		return imageTrans;
	}
	
	/**
	 * Update the options for cut plane direction.
	 * 
	 * This should be called when the user changes which planes are drawn.
	 * 
	 * @return If the oblique cut plane direction needs to be changed. 
	 */
	public boolean updateCutPlaneDirectionOptions() {
		// Disabling a button leaves the selection as it was. The result tells the caller whether
		// the renderer's current direction now points at a disabled plane; it checks
		// render.getObliqueCutPlaneDirection(), not this dialog's direction field.
		axialButton.setEnabled(render.getPreferences().isUsingAxialCutPlane());
		coronalButton.setEnabled(render.getPreferences().isUsingCoronalCutPlane());
		sagittalButton.setEnabled(render.getPreferences().isUsingSagittalCutPlane());

		boolean needsChange=false;
		if(render.getObliqueCutPlaneDirection()==0 && !axialButton.isEnabled()){
			needsChange=true;
		}else if(render.getObliqueCutPlaneDirection()==1 && !coronalButton.isEnabled()){
			needsChange=true;
		}else if(render.getObliqueCutPlaneDirection()==2 && !sagittalButton.isEnabled()){
			needsChange=true;
		}
		return needsChange;
	}
}
