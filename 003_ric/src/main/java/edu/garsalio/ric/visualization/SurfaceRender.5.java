package edu.garsalio.ric.visualization;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.ViewerAssociated;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Material;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Canvas holding the axial, coronal and sagittal surface shapes, which share one user transform.
 * Most members stay null until letThereBeLight has run, so setters called before the first build
 * fail.
 */
@SuppressWarnings("serial")
public class SurfaceRender extends Canvas3D 
implements MouseListener, MouseMotionListener, MouseWheelListener, ViewerAssociated, SurfaceController, 
OverlayListener, SurfaceBuilder, MangoViewer, Capturable, SurfaceScalarsBuilderListener, CoordinateConverter {
	
	//MANGO specific
	private MangoSurfaceViewer viewer;
	
	//Transform3D
	private Transform3D userTransform;
	/**
	 * Scratch transform holding the newly computed result, compared against userTransform to
	 * detect a change.
	 */
	private Transform3D userTransformTemp;
	/**
	 * Kept equal to the inverse of userTransform by updateTransform. Code that changes
	 * userTransform elsewhere must refresh this too.
	 */
	private Transform3D userTransformInverse;	
	
	private Transform3D transformOrientation;
	
	/**
	 * Scratch matrix reused by every updateTransform call. Its contents are meaningless between
	 * calls.
	 */
	private double[][] tempTrans1;
	private double[] userTrans;
	private double[][] sizeTrans;
	private double[][] sizeInverseTrans;
	/**
	 * preTrans = flipPre × center and postTrans = centerInverse × flipPost, both built in
	 * makeTransforms. updateTransform wraps the user matrix between them.
	 */
	private double[][] preTrans;
	private double[][] postTrans;
	
	//float array for orientation labels
	private float[] scaleOrient;
	
	//Shape3D 
	private Shape3D axialShape;
	private Shape3D coronalShape;
	private Shape3D sagittalShape;
	
	//TransformGroup for orientation markers and shapes
	private TransformGroup coronalTransformGroup;
	private TransformGroup axialTransformGroup;
	private TransformGroup sagittalTransformGroup;
	private TransformGroup tgOrientationSup;
	private TransformGroup tgOrientationInf;
	private TransformGroup tgOrientationAnt;
	private TransformGroup tgOrientationPost;
	private TransformGroup tgOrientationLeft;
	private TransformGroup tgOrientationRight;
	
	//OrientedShape3D for orientation
	private OrientedShape3D orientationLeft;
	private OrientedShape3D orientationRight;
	private OrientedShape3D orientationAnt;
	private OrientedShape3D orientationPost;
	private OrientedShape3D orientationSup;
	private OrientedShape3D orientationInf;
	
	//Shape3D for crosshairs
	private Shape3D crosshairLineZ;
	private Shape3D crosshairLineY;
	private Shape3D crosshairLineX;

	//appearance and lighting
	private Color3f color;
	private Appearance[] surfaceApps;
	private Material material;
	private ColoringAttributes ca;
	private TransparencyAttributes ta;
	
	//material values
	private float ambient;  // Material ambient component
    private float diffuse;  // Material diffuse component
    private float emissive; // Material emissive component
    private float specular; // Material specular component
    private float shininess; // Material Shininess
    
    //voxel sizes
	private double xSize;
	private double ySize;
	private double zSize;	
	
	//dimensions
    private int xDim;
    private int zDim;  
    
    //boolean values for settings
    private boolean initialized;
    private boolean isOrientationVisible;
    private boolean isNiceShading;
    private boolean isShowingCrosshairs;
    private boolean ignoreVertexColors;   
    private boolean addOverlaysWhenFinishedBuilding;
    private boolean settingFromFile;
    
    /**
     * Static, so one platform choice sets the lighting defaults for every instance.
     */
    private static boolean isDirectX;
    
    //float values for offset and scale
    private float xHalf;
    private float zHalf;
    private float yHalf;
    
    private float longestSize;
    private float scale;
    private float searchDistance;
    
    //constants for transform
    public final static double[] IDENTITY_TRANSFORM = {1, 0, 0, 0, 0, 1, 0, 0,
    	0, 0, 1, 0, 0.0, 0.0, 0.0, 1};
	
	
    /**
     * Sets the ambient, diffuse, emissive, and specular material components and the shininess.
     */
	public void setLightingParameters(float valA, float valD, float valE, float valS, float valShine) {
		// Needs material, color and surfaceApps, which exist only after letThereBeLight. Before
		// that updateAppearance throws on null.
		ambient = valA;
		diffuse = valD;
		emissive = valE;
		specular = valS;
		shininess = valShine;
		updateAppearance();
	}
	
	/**
	 * Sets transparency true or false. Currently set to 0.7f.
	 */
	public void setTransparency(boolean doTransparency) {
		//see if they actually want transparency
		if(!doTransparency) {
			//they don't want transparency, so kill it
			surfaceApps[0].setTransparencyAttributes(null);
			// A null ta is the only record that transparency is off; isUsingTransparency reads it.
			ta = null;
		} else {
			//they want transparency
			
			//make sure the object isn't null
			if(ta == null) {
				//object null so create it
				ta = new TransparencyAttributes(1, 0);
				// Capabilities are set only when the attributes are first created. Later calls
				// reuse the same object and change only the value.
				ta.setCapability(2);
				ta.setCapability(3);
				// Only the axial appearance receives transparency. The coronal and sagittal
				// appearances are never given it here.
				surfaceApps[0].setTransparencyAttributes(ta);
			}
			
			//set how much transparency they get
			ta.setTransparency(0.7f);
		}
		updateShapeVisibility();
	}
	
	/**
	 * Returns true if using transparency
	 */
	public boolean isUsingTransparency() {
		// The transparency state lives solely in whether ta is non-null.
		if(ta != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
     * Updates the surface appearance.
     */
	private void updateAppearance() {
		//Take care of the vertex colors.
		surfaceApps[0].getRenderingAttributes().setIgnoreVertexColors(ignoreVertexColors);
		// The vertex-color flag goes to all three appearances, but the material below is the axial
		// shape's only.
		surfaceApps[1].getRenderingAttributes().setIgnoreVertexColors(ignoreVertexColors);
		surfaceApps[2].getRenderingAttributes().setIgnoreVertexColors(ignoreVertexColors);
		
		//Set the material components
		material.setAmbientColor(new Color3f(color.x * ambient, color.y * ambient, color.z *
				ambient));

		// Each component scales the surface color. For example, color (1, 0.5, 0) with diffuse 0.9
		// gives a diffuse color of (0.9, 0.45, 0).
		material.setDiffuseColor(new Color3f(color.x * diffuse, color.y * diffuse, color.z * 
				diffuse));

		material.setSpecularColor(new Color3f(color.x * specular, color.y * specular, color.z * 
				specular));

		material.setEmissiveColor(new Color3f(color.x * emissive, color.y * emissive, color.z * 
				emissive));

		material.setShininess(shininess);
	}
	
	/**
	 * Returns the color of the surface.
	 */
	public Color3f getColor() {
		// Returns a copy, but setColor(Color3f) stores the caller's object itself. Later edits to
		// that object change color without calling updateAppearance.
		return new Color3f(color);
	}
	
	/**
	 * Sets the surface color from the min and max colors: the first one that isn't gray is used,
	 * otherwise white.
	 */
	public void setColor(Color colorMin, Color colorMax) {
		
		//min color is gray
		if((colorMin.getRed() == colorMin.getGreen()) && (colorMin.getGreen() == 
			colorMin.getBlue())) {
			
			//max color is gray too
			if((colorMax.getRed() == colorMax.getGreen()) && (colorMax.getGreen() == 
				colorMax.getBlue())) {
				//just set it to white
				setColor(new Color3f(Color.WHITE));
			} else {
				//set it to the max color
				setColor(new Color3f(colorMax));
			}
			//min color isn't gray, just use the min color
		} else {
			//set it to the min color
			setColor(new Color3f(colorMin));
		}
	}
	
	/**
	 * Sets the color of the surface.
	 */
	public void setColor(Color3f aColor) {
		color = aColor;
		updateAppearance();
	}
	
	/**
     * Returns the ambient material component. The ambient material color is this
     * component times the surface color.
     */
	public float getAmbient() {
		return ambient;
	}
	
	/**
     * Returns the diffuse material component. The diffuse material color is this
     * component times the surface color.
     */
	public float getDiffuse() {
		return diffuse;
	}
	
	/**
     * Returns the specular material component. The specular material color is this
     * component times the surface color.
     */
	public float getSpecular() {
		return specular;
	}
	
	/**
     * Returns the emissive material component. The emissive material color is this
     * component times the surface color.
     */
	public float getEmissive() {
		return emissive;
	}
	
	/**
     * Returns the shininess for the surface. This value 
     * controls how shiny the surface appears when it is lit.
     */
	public float getShininess() {
		return shininess;
	}
	
	
	/**
	 * Returns whether or not smooth shading is turned on.
	 */
	public boolean isSmoothShading() {
		return isNiceShading;
	}
	
	/**
     * Switches between smooth (Gouraud) and flat shading of the surface.
     */
	public void setUseSmoothShading(boolean bool) {
		// Only the axial shape's coloring attributes change. The other two shapes keep their shade
		// model.
		isNiceShading = bool;
		if(isNiceShading) {
			ca.setShadeModel(3);
		} else {
			ca.setShadeModel(2);
		}
	}
	
	/**
     * Updates the visibility of the orientation.
     */
	protected void updateOrientationVisibility() {
		// All six labels share one Appearance, so toggling the left label's attributes shows or
		// hides every label.
		orientationLeft.getAppearance().getRenderingAttributes().setVisible(isOrientationVisible);
	}
	
	/**
     * Updates the visibility of the crosshairs.
     */
	protected void updateCrosshairsVisibility() {
		crosshairLineZ.getAppearance().getRenderingAttributes().setVisible(isShowingCrosshairs);
		crosshairLineY.getAppearance().getRenderingAttributes().setVisible(isShowingCrosshairs); 
		crosshairLineX.getAppearance().getRenderingAttributes().setVisible(isShowingCrosshairs);
	}
	
	/**
	 * Initializes all of the transform matrices.
	 */
	private void makeTransforms() {
		//scale
		sizeTrans = new double[][] {{xSize, 0, 0, 0}, {0, ySize, 0, 0}, {0, 0, zSize, 0}, 
				{0, 0, 0, 1.0}};
		
		//scale inverse
		sizeInverseTrans = new double[][] {{1/xSize, 0, 0, 0}, {0, 1/ySize, 0, 0}, {0, 0, 
				1/zSize, 0}, {0, 0, 0, 1.0}};
		
		//initialize for double arrays
		preTrans = new double[4][4];
		postTrans = new double[4][4];
		
		// Mirrors x and z within the volume and leaves y alone. For x: x → xSize·xDim − x, so 0
		// maps to the far edge and back again.
		double[][] flipPreTrans = {{-1, 0, 0, xSize * xDim}, {0, 1, 0, 0}, {0, 0, -1, zSize * zDim}, {0, 
				0, 0, 1}};
		double[][] flipPostTrans = {{-1, 0, 0, xSize * xDim}, {0, 1, 0, 0}, {0, 0, -1, zSize * zDim}, {0, 
				0, 0, 1}};
		// The y offset has the opposite sign to x and z.
		double[][] centerTrans = {{1, 0, 0, xHalf}, {0, 1, 0, -yHalf}, {0, 0, 1, zHalf}, {0, 0, 0, 1}};
		double[][] centerInverseTrans = {{1, 0, 0, -xHalf}, {0, 1, 0, yHalf}, {0, 0, 1, -zHalf}, {0, 0, 0, 1}};
		
		//multiply flipPreTrans by centerTrans
		for(int ctrOut=0; ctrOut<4; ctrOut++) {
			for(int ctrIn=0; ctrIn<4; ctrIn++) {
				// preTrans = flipPreTrans × centerTrans, so a point is centered first and then
				// flipped.
				preTrans[ctrOut][ctrIn] = flipPreTrans[ctrOut][0] * centerTrans[0][ctrIn]
				                                                                   + flipPreTrans[ctrOut][1] * centerTrans[1][ctrIn]
				                                                                                                              + flipPreTrans[ctrOut][2] * centerTrans[2][ctrIn]
				                                                                                                              + flipPreTrans[ctrOut][3] * centerTrans[3][ctrIn];
			}
		}
		
		//multiply centerInverseTrans by flipPostTrans
		for(int ctrOut=0; ctrOut<4; ctrOut++) {
			for(int ctrIn=0; ctrIn<4; ctrIn++) {
				// postTrans = centerInverseTrans × flipPostTrans, the mirror order of preTrans, so
				// the pair cancels when the user matrix is identity.
				postTrans[ctrOut][ctrIn] = centerInverseTrans[ctrOut][0] * flipPostTrans[0][ctrIn] 
				                                                                               + centerInverseTrans[ctrOut][1] * flipPostTrans[1][ctrIn] 
				                                                                                                                                  + centerInverseTrans[ctrOut][2] * flipPostTrans[2][ctrIn] 
				                                                                                                                                  + centerInverseTrans[ctrOut][3] * flipPostTrans[3][ctrIn];
			}
		}
		
		//initialize some more transforms and matrix
		tempTrans1 = new double[4][4];
		// Flat row-major 16-element form, the layout Transform3D.set(double[]) takes.
		userTrans = new double[16];
		
		userTransform = new Transform3D();
		userTransformTemp = new Transform3D();
		userTransformInverse = new Transform3D();
	}
	
	/**
	 * Decomposes the rotation of a row-major 4x4 transform into x, y and z angles in degrees.
	 */
	public static double[] decomposeRotation(double[] aTransform) {	
		double xRot, yRot, zRot;
		// atan limits each angle to (−90°, 90°). A zero denominator gives an infinite or NaN
		// angle, which validateNum turns into 0.
		xRot = validateNum(Math.atan(aTransform[9] / aTransform[10]));
		// When xRot is 0, element 9 is typically 0, so this branch divides by element 10 instead
		// of 9.
		if (xRot == 0) {
			yRot = validateNum(Math.atan(-1 * Math.cos(xRot) * (aTransform[8] / aTransform[10])));
		} else {
			yRot = validateNum(Math.atan(-1 * Math.sin(xRot) * (aTransform[8] / aTransform[9])));
		}
		// If temp is 0, 1/temp is infinite and atan returns π/2, so zRot comes out as 90°, not 0.
		double temp = (aTransform[5] / aTransform[4] - Math.sin(xRot) * Math.tan(yRot)) * (Math.cos(yRot) / 
				Math.cos(xRot));
		zRot = validateNum(Math.atan(1 / temp));
		
		//convert to degrees
		xRot = validateNum(xRot * 57.29577951308232);
		// 57.2957… is 180/π. For example, 0.5 rad becomes about 28.65°.
		yRot = validateNum(yRot * 57.29577951308232);
		zRot = validateNum(zRot * 57.29577951308232);
		
		return new double[] {xRot, yRot, zRot};
	}
	
	/**
	 * Returns 0 for infinite, NaN or zero values, otherwise the number itself.
	 */
	private static double validateNum(double num) {
		// Returning the literal 0 also turns −0.0 into 0.0.
		if (Double.isInfinite(num)) {
			return 0;
		} else if (Double.isNaN(num)) {
			return 0;
		} else if (num == 0) {
			return 0;
		} else {
			return num;
		}
	}
	
	/**
     * Returns a copy of the Transform3D that determines the transformations applied by the user.
     */
	public Transform3D getUserTransform() {
		return new Transform3D(userTransform);
	}
	
	/**
     * Returns a copy of the inverse of the Transform3D that determines the transformations
     * applied by the user.
     */
	public Transform3D getUserTransformInverse() {
		return new Transform3D(userTransformInverse);
	}
	
	/**
	 * Updates the transform.
	 */
	public void updateTransform(double[][] array, boolean forceUpdate) {
		
		// A null array means identity: no scaling or flipping is applied, and the result is the
		// stored identity.
		if (array != null) {
			//first scale
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					// Computes S·A·S⁻¹ with the voxel-size matrix S and writes it back into the
					// caller's array, so the argument is modified. The array must be 4×4.
					tempTrans1[ctrOut][ctrIn] = sizeTrans[ctrOut][0] * array[0][ctrIn]
					                                                              + sizeTrans[ctrOut][1] * array[1][ctrIn]
					                                                                                                + sizeTrans[ctrOut][2] * array[2][ctrIn]
					                                                                                                                                  + sizeTrans[ctrOut][3] * array[3][ctrIn];
				}
			}
			//next scale inverse
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					array[ctrOut][ctrIn] = tempTrans1[ctrOut][0] * sizeInverseTrans[0][ctrIn]
					                                                                   + tempTrans1[ctrOut][1] * sizeInverseTrans[1][ctrIn]
					                                                                                                                + tempTrans1[ctrOut][2] * sizeInverseTrans[2][ctrIn]
					                                                                                                                                                              + tempTrans1[ctrOut][3] * sizeInverseTrans[3][ctrIn];
				}
			}
			
			//multiplied pre
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					// Prepends preTrans to the size-adjusted matrix.
					tempTrans1[ctrOut][ctrIn] = preTrans[ctrOut][0] * array[0][ctrIn]
					                                                              + preTrans[ctrOut][1] * array[1][ctrIn]
					                                                                                               + preTrans[ctrOut][2] * array[2][ctrIn]
					                                                                                                                                 + preTrans[ctrOut][3] * array[3][ctrIn];
				}
			}	
			
			//multiplied post
			for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
				for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
					// Appends postTrans. Worked case: if A is identity, S·A·S⁻¹ is identity, and
					// pre·post reduces to flipPre·flipPost, which is identity (x → a − (a − x) =
					// x).
					userTrans[ctrOut*4+ctrIn] = tempTrans1[ctrOut][0] * postTrans[0][ctrIn]
					                                               + tempTrans1[ctrOut][1] * postTrans[1][ctrIn]
					                                                               + tempTrans1[ctrOut][2] * postTrans[2][ctrIn]
					                                                                               + tempTrans1[ctrOut][3] * postTrans[3][ctrIn];
				}
			}
			
			userTransformTemp.set(userTrans);
		} else {
			userTransformTemp.set(IDENTITY_TRANSFORM);
		}
		
		// Must run before userTransform is overwritten below, or every call would report no
		// change.
		boolean changed = !userTransformTemp.epsilonEquals(userTransform, 0.000001);
		
		//the transform and its inverse
		userTransform.set(userTransformTemp);
		userTransformInverse.set(userTransform);
		userTransformInverse.invert();
		
		//the axial shape transform
		axialTransformGroup.setTransform(userTransform);
		//the coronal shape transform
		coronalTransformGroup.setTransform(userTransform);
		//the sagittal shape transform
		sagittalTransformGroup.setTransform(userTransform);
		
		// The overlay search is skipped when the matrix moved by less than 1e-6 in every element,
		// unless forceUpdate is set.
		if(changed || forceUpdate) {
			// the user transform matrix has changed
			searchAllSurfaceOverlays(searchDistance);
		}
	}
	
	/**
	 * Makes the orientation labels.
	 */
	private void makeOrientation() {
		// Index into ORIENTATION_CERTAINTY_COLORS. It defaults to 2 when there is no real viewer
		// volume.
		int certainty = 2;
		
		if (!usesDummyViewer()) {
			certainty = viewer.getVolume().getOrientationCertainty();
		}
		
		Color3f orientationColor = new Color3f(Constants.ORIENTATION_CERTAINTY_COLORS[certainty]);
		
		Appearance textApp = new Appearance();
		// This single Appearance is attached to all six labels.
		Material material = new Material(orientationColor, orientationColor, orientationColor, 
				orientationColor, 64.0f);
		textApp.setMaterial(material);
		
		RenderingAttributes ra = new RenderingAttributes();
		// Capabilities are set while the appearance is not yet live, which Java 3D requires.
		ra.setCapability(5);
		ra.setCapability(6);
		textApp.setRenderingAttributes(ra);
		
		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(orientationColor);
		textApp.setColoringAttributes(ca);
		
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency(0.25f);
		ta.setTransparencyMode(0);
		textApp.setTransparencyAttributes(ta);
		
		//uniform scale matrix for the labels
		scaleOrient = new float[] {scale, 0, 0, 0, 0, scale, 0, 0, 0, 0, scale, 0, 0, 0, 0, 1};
		
		// Every label group applies this uniform scale, so label positions below are divided by
		// scale to land at the intended world distance.
		transformOrientation = new Transform3D(scaleOrient);
		
		Font3D font = new Font3D(new Font("SansSerif", Font.BOLD, 12), new FontExtrusion());	
		BoundingBox box = new BoundingBox();	
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();	
		
		Text3D textSup = new Text3D(font, "S");
		textSup.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the positive z coordinate (superior of origin)
		textSup.setPosition(new Point3f((float)(upper.x/-2), (float)(upper.y/-2), zHalf/scale + longestSize/scale * 5));
		// The rotation point is the label's own position, so it turns to face the viewer in place.
		orientationSup = new OrientedShape3D(textSup, textApp, 2,
				new Point3f(0, 0, zHalf/scale + longestSize/scale * 5));
		tgOrientationSup = new TransformGroup();
		tgOrientationSup.setTransform(transformOrientation);
		tgOrientationSup.addChild(orientationSup);
		
		Text3D textInf = new Text3D(font, "I");
		textInf.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the negative z coordinate (inferior of origin)
		textInf.setPosition(new Point3f((float)(upper.x/-2), (float)(upper.y/-2), -zHalf/scale - longestSize/scale * 5));
		orientationInf = new OrientedShape3D(textInf, textApp, 2,
				new Point3f(0, 0, -zHalf/scale - longestSize/scale * 5));
		tgOrientationInf = new TransformGroup();
		tgOrientationInf.setTransform(transformOrientation);
		tgOrientationInf.addChild(orientationInf);
		
		Text3D textRight = new Text3D(font, "R");
		textRight.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the negative x coordinate (right of origin)
		textRight.setPosition(new Point3f(-xHalf/scale - longestSize/scale * 5 + (float)(upper.x/-2), (float)(upper.y/-2), 0));
		orientationRight = new OrientedShape3D(textRight, textApp, 2,
				new Point3f(-xHalf/scale - longestSize/scale * 5, 0, 0));
		tgOrientationRight = new TransformGroup();
		tgOrientationRight.setTransform(transformOrientation);
		tgOrientationRight.addChild(orientationRight);
		
		Text3D textLeft = new Text3D(font, "L");
		textLeft.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the positive x coordinate (left of origin)
		textLeft.setPosition(new Point3f(xHalf/scale + longestSize/scale * 5 + (float)(upper.x/-2), (float)(upper.y/-2), 0));
		orientationLeft = new OrientedShape3D(textLeft, textApp, 2,
				new Point3f(xHalf/scale + longestSize/scale * 5, 0, 0));
		tgOrientationLeft = new TransformGroup();
		tgOrientationLeft.setTransform(transformOrientation);
		tgOrientationLeft.addChild(orientationLeft);
		
		// Only the left label gets these capabilities. Because the appearance is shared, this is
		// enough for updateOrientationVisibility.
		orientationLeft.setCapability(14);
		orientationLeft.setCapability(15);
		orientationLeft.getAppearance().setCapability(12);
		orientationLeft.getAppearance().setCapability(13);
		
		Text3D textPost = new Text3D(font, "P");
		textPost.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the positive y coordinate (posterior of origin)
		textPost.setPosition(new Point3f((float)(upper.x/-2), yHalf/scale + longestSize/scale * 5 + (float)(upper.y/-2), 0));
		orientationPost = new OrientedShape3D(textPost, textApp, 2, 
				new Point3f(0, yHalf/scale + longestSize/scale * 5, 0));
		tgOrientationPost = new TransformGroup();
		tgOrientationPost.setTransform(transformOrientation);
		tgOrientationPost.addChild(orientationPost);
		
		Text3D textAnt = new Text3D(font, "A");
		textAnt.getBoundingBox(box);
		box.getUpper(upper);
		box.getLower(lower);
		//translate the negative y coordinate (anterior of origin)
		textAnt.setPosition(new Point3f((float)(upper.x/-2), -yHalf/scale - longestSize/scale * 5 + (float)(upper.y/-2), 0));
		orientationAnt = new OrientedShape3D(textAnt, textApp, 2,
				new Point3f(0, -yHalf/scale - longestSize/scale * 5, 0));
		tgOrientationAnt = new TransformGroup();
		tgOrientationAnt.setTransform(transformOrientation);
		tgOrientationAnt.addChild(orientationAnt);
		
		updateOrientationVisibility();
	}
	
	/**
	 * Method that is called when surface has been built.
	 */
	protected void letThereBeLight(float[] rotation, float[] zoom, float[] zoomScroll, float[] translation, Shape3D aShapeAxial, 
			   Shape3D aShapeCoronal, Shape3D aShapeSagittal) {
		
		//check to see if the scene graph is actually built
		if(initialized) {
			//scene graph already built, so just need to switch objects now
			letThereBeLightAgain(rotation, zoom, zoomScroll, translation, aShapeAxial);
		} else {
			//scene graph not yet built, so need to do some stuff first
			
			//set them to the local objects
			axialShape = aShapeAxial;
			// First build: the shapes are kept and set up. Later builds go through
			// letThereBeLightAgain with the axial shape only.
			coronalShape = aShapeCoronal;
			sagittalShape = aShapeSagittal;
			
			// Capabilities must be set before the shapes become live in the scene graph. Java 3D
			// rejects setting them afterwards.
			axialShape.setCapability(14);
			axialShape.setCapability(15);
			axialShape.getAppearance().setCapability(12);
			axialShape.getAppearance().setCapability(13);
			axialShape.getAppearance().setCapability(14);
			axialShape.getAppearance().setCapability(15);
			
			coronalShape.setCapability(14);
			coronalShape.setCapability(15);
			coronalShape.getAppearance().setCapability(12);
			coronalShape.getAppearance().setCapability(13);
			coronalShape.getAppearance().setCapability(14);
			coronalShape.getAppearance().setCapability(15);
			
			sagittalShape.setCapability(14);
			sagittalShape.setCapability(15);
			sagittalShape.getAppearance().setCapability(12);
			sagittalShape.getAppearance().setCapability(13);
			sagittalShape.getAppearance().setCapability(14);
			sagittalShape.getAppearance().setCapability(15);
			
			//some defaults
			if(isDirectX) {
				// Platform-specific lighting defaults, overwriting any values set before the first
				// build.
				ambient = 0;
				diffuse = 0;
				emissive = 0;
				specular = 1.0f;
				shininess = 0;
			} else {
				ambient = 0.1f;
				diffuse = 0.9f;
				emissive = 0.0f;
				specular = 0.1f;
				shininess = 1.0f;
			}
	        isNiceShading = true;
	        
	        //set the array
	        surfaceApps = new Appearance[3];
	        // surfaceApps, material and ca must be filled before updateAppearance runs, or it
	        // throws on null.
	        surfaceApps[0] = axialShape.getAppearance();
	        surfaceApps[1] = coronalShape.getAppearance();
	        surfaceApps[2] = sagittalShape.getAppearance();
			material = axialShape.getAppearance().getMaterial();
			ca = axialShape.getAppearance().getColoringAttributes();
			
			//update the values
			updateAppearance();
			
			//now try the version that actually has the scene graph
			letThereBeLight(rotation, zoom, zoomScroll, translation);
		}
		
		//check to see if MANGO overlays need to be loaded
		if (addOverlaysWhenFinishedBuilding && !usesDummyViewer()) {
			//created the surface overlay loader
			SurfaceOverlayLoader sol = new SurfaceOverlayLoader(getViewer().getOverlayManager(), this); 
			// Overlays are loaded once per request. Clearing the flag keeps later rebuilds from
			// loading them again.
			sol.doNext();
			addOverlaysWhenFinishedBuilding = false;
		}
		
		// Cleared after every build, both first and repeated.
		settingFromFile = false;
	}
	
}
