package edu.garsalio.ric.visualization.surface.appearance;

import java.awt.Color;

import com.jogamp.opengl.GL2;

/**
 * While a temp material is set, apply and the polygon type, mode, shade model and transparency
 * getters defer to it; the style and shading flag getters read this material's own fields.
 */
public class Material {
	//Values to be applied to the GL graphic.
	//Set properties based on the color from the material editor.
	//This is used when no overlay value is specified for a vertex.
	
	private final float materialColor[] = new float[3];
	/**
	 * Four entries (RGBA), as glMaterialfv reads.
	 */
	private final float materialAmbient[] = new float[4];		
	private final float materialDiffuse[] = new float[4];
	private final float materialEmissive[] = new float[4];
	private final float materialSpecular[] = new float[4];	
	
	private float shininess;
	private float emissivity;
	private int polygonType;
	private int polygonMode;
	private int shadeModel;
	
	private float transparency;
	
	private double distance;
	private double distanceDefault;
	
	private boolean showOverlayColors;
	
	private Material tempMaterial;

	//CONSTANTS
	//defaults
	public static final float DEFAULT_SHININESS = 0.3f; //this will scale from 0 to 128
	public static final float DEFAULT_EMISSIVE = 0.0f; 
	public static final float DEFAULT_MATERIAL_COLOR = 1.0f;
	public static final float DEFAULT_TRANSPARENCY = 0.0f;
	
	//Styles (currently available)
	public static final int POLYGON_STYLE_TRIANGLES = 0;
	public static final int POLYGON_STYLE_WIREFRAME = 1;
	public static final int POLYGON_STYLE_POINTS = 2;
		
	//shininess gets adjusted to be between 0 and 128
	public static final float SHININESS_MAX = 128.0f;
	
	public static final float MINIMUM_SPECULAR_FOR_SHININESS = 0.3f;
	
	public static final int SEARCH_DISTANCE_MAX_MULTIPLIER = 5;
		
	//CONSTRUCTORS*************************
	public Material() {
		initialize();
	}

	public Material(Material material) {
		this();
		setValues(material);	
	}
	
	//Method for setting all properties of a material from another material.
	public void setValues(Material material) {
		
		this.materialColor[0] = material.materialColor[0];
		this.materialColor[1] = material.materialColor[1];
		this.materialColor[2] = material.materialColor[2];
		
		this.shininess = material.shininess;
		this.emissivity = material.emissivity;
		this.transparency = material.transparency;
		
		distance = material.distance;
		distanceDefault = material.distanceDefault;
		
		polygonType = material.polygonType;
		polygonMode = material.polygonMode;
		shadeModel = material.shadeModel;
		
		showOverlayColors = material.showOverlayColors;
		
		// The override is cleared rather than copied. The RGBA arrays are not copied either, since
		// apply recomputes them.
		tempMaterial = null;
	}
	
	private void initialize() {
		// Stored already scaled to the GL range, so 0.3 * 128 = 38.4.
		shininess = DEFAULT_SHININESS * SHININESS_MAX;
		emissivity = DEFAULT_EMISSIVE;
		materialColor[0] = DEFAULT_MATERIAL_COLOR;
		materialColor[1] = DEFAULT_MATERIAL_COLOR;
		materialColor[2] = DEFAULT_MATERIAL_COLOR;
		shadeModel = GL2.GL_SMOOTH; // makes the shading smooth, as opposed to flat
		polygonType = GL2.GL_TRIANGLES;
		polygonMode = GL2.GL_FILL;
	}
	
	//Main method that affects the graphic
	public void apply(GL2 gl, Lighting lighting) {
		//The temporary lighting will take precedence
		if (lighting.getTempLighting() != null) {
			// The chosen lighting is also what a temp material receives.
			lighting = lighting.getTempLighting();
		}
		
		//The temporary material takes precedence
		if (tempMaterial != null) {
			// This material's own values are ignored here; the override may itself hold a temp
			// material, and the chain is followed.
			tempMaterial.apply(gl, lighting);
		}
		
		else {
			// The RGBA arrays are rebuilt on every call from the current color and lighting, so
			// they must be refreshed before the glMaterialfv calls read them.
			updateMaterial(lighting);
			//updated material (which are used for this method) of a new value
			//of material color is set
			//all other values are set through individual methods
		
			//applies ambient, diffuse, specular and emissive to the front faces
			gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_AMBIENT, materialAmbient, 0); 
			gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_DIFFUSE, materialDiffuse, 0);
			gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, materialSpecular, 0);
			gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_EMISSION, materialEmissive, 0);
			
			//Shininess is set to be between 0 and 128
			gl.glMaterialf(GL2.GL_FRONT, GL2.GL_SHININESS, shininess);
		}
	}
	
	//Scales the material color by the lighting values
	private void updateMaterial(Lighting lighting) {
		// Only RGB is scaled here; alpha (index 3) is filled below as 1 - transparency, e.g.
		// transparency 0.25 gives alpha 0.75 in all four arrays.
		for (int ctr = 0; ctr < 3; ctr++) {
			this.materialAmbient[ctr] = materialColor[ctr] * lighting.getAmbient();
			this.materialDiffuse[ctr] = materialColor[ctr] * lighting.getDiffuse();
			
			this.materialSpecular[ctr] = materialColor[ctr] * lighting.getSpecular();
			
			this.materialEmissive[ctr] = materialColor[ctr] * this.emissivity;

		}
		//Applying alpha properties
		//alpha is transparency has to be applied of the other properties
    	this.materialAmbient[3] = 1 - transparency;
    	this.materialDiffuse[3] = 1 - transparency;
    	this.materialSpecular[3] = 1 - transparency;
    	this.materialEmissive[3] = 1 - transparency;
	}

	//***GETTER AND SETTER METHODS***********************************************************
	public float getShininess() {
		return shininess;
	}

	public void setShininess(float shininess) {
		this.shininess = shininess;
	}
	
	public float getEmissivity() {
		return emissivity;
	}
	
	public void setEmissivity(float emissivity) {
		this.emissivity = emissivity;
	}
	
	public Color getColor() {
		// Color's float constructor throws if any component lies outside 0 to 1, and the setters
		// do not clamp.
		return new Color(materialColor[0], materialColor[1], materialColor[2]);
	}
	
	public float[] getColorComponents() {
		// Returns the live array, so writes to it change this material.
		return materialColor;
	}
	
	public void setColor(Color color) {
		// Only RGB is kept; the color's alpha is dropped.
		float comps[] = color.getColorComponents(null);
		
		this.materialColor[0] = comps[0];
		this.materialColor[1] = comps[1];
		this.materialColor[2] = comps[2];
		//these colors are based on normalized scaling
	}
	
	/**
	 * Needs at least three elements; extra ones are ignored.
	 */
	public void setColorComponents(float colors[]) {
		this.materialColor[0] = colors[0];
		this.materialColor[1] = colors[1];
		this.materialColor[2] = colors[2];
	}
	
	public int getPolygonType() {
		if (tempMaterial != null)
			return tempMaterial.getPolygonType();
		
		return polygonType;
	}
	
	public void setPolygonType(int polygon) {
		this.polygonType = polygon;
	}
	
	public int getPolygonMode() {
		if (tempMaterial != null)
			return tempMaterial.getPolygonMode();
		
		return polygonMode;
	}
	
	public void setPolygonMode(int polygonMode) {
		this.polygonMode = polygonMode;
	}
	
	public int getShadeModel() {
		if (tempMaterial != null)
			return tempMaterial.getShadeModel();
		
		return shadeModel;
	}
	
	public void setShadeModel(int shadeModel) {
		this.shadeModel = shadeModel;
	}
	
	/* based on polygon type and polygon mode, return a style (shape)
	that will be the style for the triangles
	 * 
	 */
	public int getPolygonStyle() {
		// Any type other than GL_TRIANGLES reports points, and any mode other than GL_FILL reports
		// wireframe.
		if (polygonType == GL2.GL_TRIANGLES) {
			if (polygonMode == GL2.GL_FILL)
				return POLYGON_STYLE_TRIANGLES;
			else
				return POLYGON_STYLE_WIREFRAME;
		}
		else
			return POLYGON_STYLE_POINTS;
	}
	
	public void setPolygonStyle(int style) {
		if (style == POLYGON_STYLE_TRIANGLES) {
			polygonType = GL2.GL_TRIANGLES;
			polygonMode = GL2.GL_FILL;
		}
		else if (style == POLYGON_STYLE_WIREFRAME) {
			polygonType = GL2.GL_TRIANGLES;
			polygonMode = GL2.GL_LINE;
		}
		else {
			polygonType = GL2.GL_POINTS;
			polygonMode = GL2.GL_FILL;
		}
	}
	
	public boolean isSmoothShading() {
		return (shadeModel == GL2.GL_SMOOTH);
	}
	
	public void setUsingSmoothShading(boolean bool) {
		if (bool)
			shadeModel = GL2.GL_SMOOTH;
		else
			shadeModel = GL2.GL_FLAT;
	}
	
	/**
	 * Zero or negative transparency counts as opaque.
	 */
	public boolean isTransparent() {
		if (tempMaterial != null)
			return tempMaterial.isTransparent();
		else
			return (transparency > 0);
	}
	
	public float getTransparency() {
		if (tempMaterial != null)
			return tempMaterial.getTransparency();
		
		return transparency;
	}
	
	public void setTransparency(float value) {
		transparency = value;
	}
	
	public boolean isOpaque() {
		return !isTransparent();
	}
	
	//true if should show overlay colors (if applied to specified vertices)
	public boolean isShowOverlayColors() {
		return showOverlayColors;
	}

	public void setShowOverlayColors(boolean showOverlayColors) {
		this.showOverlayColors = showOverlayColors;
	}
	
	//Temporary material that overrides this one while set
	public Material getTempMaterial() {
		return tempMaterial;
	}
	
	public void setTempMaterial(Material tempMaterial) {
		this.tempMaterial = tempMaterial;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public double getDistanceDefault() {
		return distanceDefault;
	}
	
	public void setDistanceDefault(double distanceDefault) {
		this.distanceDefault = distanceDefault;
	}
	
	public double getDistanceMax() {
		// Rounds first, then multiplies, and never returns below 1; e.g. distanceDefault 2.4 gives
		// 2 * 5 = 10, while 0.4 or any negative value gives 1.
		return Math.max(1, Math.round(distanceDefault) * SEARCH_DISTANCE_MAX_MULTIPLIER);
	}
}
