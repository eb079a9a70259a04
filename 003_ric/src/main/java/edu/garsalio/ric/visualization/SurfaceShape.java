/*
 * Wraps one Java 3D Shape3D holding a triangle-strip surface and owns its appearance attributes,
 * built once by makeAppearance in the constructor. Changes to color, lighting factors or
 * vertex-color use all go through updateAppearance, which scales the base color by each lighting
 * factor into the material. Visibility combines this shape's own flag with the controller's
 * show-shapes state. Overlay events and surface-overlay add or remove requests are forwarded to
 * the SurfaceController. getSurfaceData packages the live geometry, color and overlay list.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.OverlayListener;

import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Color3f;

public class SurfaceShape implements OverlayListener
{
	/**
	 * Receives forwarded overlay events and supplies the global show-shapes state. clear sets it
	 * to null, so overlay and visibility calls must not follow clear.
	 */
	private SurfaceController render;
	private Shape3D shape3d;
	private Appearance app;
	private BranchGroup branch;
	private TransformGroup transformGroup;
	private Material material;
	/**
	 * Null exactly when transparency is off; isUsingTransparency reports that state.
	 */
	private TransparencyAttributes ta;
	private RenderingAttributes ra;
	private ColoringAttributes ca;
	private PolygonAttributes pa;
	
	/**
	 * Base color that the lighting factors scale. defaultColor keeps the constructor's color
	 * object, which setColor replaces here but not there.
	 */
	private Color3f color;
	private Color3f defaultColor;
	
	/**
	 * Handed out as is by getSurfaceOverlays and getSurfaceData. This class never adds or removes
	 * entries itself; those requests go to the controller.
	 */
	private Vector<SurfaceOverlay> overlays = new Vector<SurfaceOverlay>();
	
	private String shapeName;
	private String buildString;
	
	private double decimationPercent;
	
	private float ambient;
	private float diffuse;
	private float specular;
	private float emissive;
	private float shininess;
	
	private int numberOfTriangles;
	private int polygonType;
	
	/**
	 * Stored in milliseconds; getBuildTime returns seconds, so 2500 reads as 2.5.
	 */
	private long buildTime;
	
	private boolean isVisible;
	private boolean usesOverlayTransform;
	private boolean ignoreVertexColors;

	public final static float DEFAULT_AMBIENT = 0.1f;
	public final static float DEFAULT_DIFFUSE = 0.9f;
	public final static float DEFAULT_SPECULAR = 0.1f;
	public final static float DEFAULT_EMISSIVE = 0.0f;
	public final static float DEFAULT_SHININESS = 1.0f;
	
	/**
	 * With these values the ambient, diffuse and emissive colors come out black, and the specular
	 * color equals the base color.
	 */
	public final static float DEFAULT_AMBIENT_D3D = 0.0f;
	public final static float DEFAULT_DIFFUSE_D3D = 0.0f;
	public final static float DEFAULT_SPECULAR_D3D = 1.0f;
	public final static float DEFAULT_EMISSIVE_D3D = 0.0f;
	public final static float DEFAULT_SHININESS_D3D = 0.0f;

	public final static float DEFAULT_BRIGHTNESS = 1.5f;

	public final static float TRANSPARENCY_LEVEL = 0.5f;

	/**
	 * Lighting defaults depend on SurfaceRender.isUsingDirectX(). polygonType and
	 * ignoreVertexColors are set before makeAppearance because it reads them. The shape must
	 * already carry an Appearance, since makeAppearance configures the one it returns.
	 */
	public SurfaceShape(Shape3D shape, SurfaceController sc, Color3f col, String name)
	{
		this.shape3d = shape;
		this.render = sc;
		this.color = col;
		this.defaultColor = col;
		
		this.isVisible = true;
		
		if(SurfaceRender.isUsingDirectX())
		{
			ambient = DEFAULT_AMBIENT_D3D;
			diffuse = DEFAULT_DIFFUSE_D3D;
			emissive = DEFAULT_EMISSIVE_D3D;
			specular = DEFAULT_SPECULAR_D3D;
			shininess = DEFAULT_SHININESS_D3D;
		}
		else
		{
			ambient = DEFAULT_AMBIENT;
			diffuse = DEFAULT_DIFFUSE;
			emissive = DEFAULT_EMISSIVE;
			specular = DEFAULT_SPECULAR;
			shininess = DEFAULT_SHININESS;
		}
		
		this.polygonType = PolygonAttributes.POLYGON_FILL;
		this.ignoreVertexColors = true;
		
		shapeName = name;
		
		makeAppearance();
	}
	
	/**
	 * Drops geometry and references; pa, branch, transformGroup and overlays are kept. Methods
	 * that touch the shape, color, controller or attributes cannot be used afterwards.
	 */
	public void clear()
	{		
		render = null;
		
		shape3d.removeAllGeometries();
		
		shape3d = null;
		app = null;
		material = null;
		ta = null;
		ra = null;
		ca = null;
		
		defaultColor = null;
		color = null;
		
		shapeName = null;
	}
	
	public String getName()
	{
		return shapeName;
	}
	
	public void setName(String name)
	{
		shapeName = name;
	}
	
	public double getBuildTime() 
	{
		return buildTime / 1000.0;
	}

	public void setBuildTime(long val) 
	{
		buildTime = val;
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored color through it.
	 */
	public Color3f getColor()
	{
		return new Color3f(color);
	}
	
	public void setColor(Color3f col)
	{
		color = col;
		
		updateAppearance();
	}
	
	public float getAmbient()
	{
		return ambient;
	}
	
	public float getDiffuse()
	{
		return diffuse;
	}
	
	public float getSpecular()
	{
		return specular;
	}
	
	public float getShininess()
	{
		return shininess;
	}
	
	public float getEmissive()
	{
		return emissive;
	}
	
	/**
	 * Each factor multiplies the base color: color (1, 0.5, 0) with ambient 0.1 gives an ambient
	 * color of (0.1, 0.05, 0).
	 */
	public void setLightingParameters(float ambientVal, float diffuseVal, float emissiveVal, float specularVal, float shininessVal)
	{
		ambient = ambientVal;
		diffuse = diffuseVal;
		emissive = emissiveVal;
		specular = specularVal;
		shininess = shininessVal;
		
		updateAppearance();
	}
	
	public boolean isUsingTransparency()
	{
		if(ta != null)
			return true;

		return false;
	}
	
	/**
	 * Turning it off detaches and discards the attributes, so turning it on again creates a new
	 * object. That object allows value writes so the level can change on a live shape, and it is
	 * always set to TRANSPARENCY_LEVEL.
	 */
	public void setTransparency(boolean doTransparency)
	{
		if(!doTransparency)
		{
			app.setTransparencyAttributes(null);
			ta = null;
		}
		else
		{
			if(ta == null)
			{
				ta = new TransparencyAttributes(TransparencyAttributes.NICEST, 0.0f);
				ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
				ta.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
				
				app.setTransparencyAttributes(ta);
			}

			ta.setTransparency(SurfaceShape.TRANSPARENCY_LEVEL);
		}
	}
	
	/**
	 * Only Gouraud counts as smooth; any other shade model reads as flat.
	 */
	public boolean isSmoothShading()
	{
		return (ca.getShadeModel() == ColoringAttributes.SHADE_GOURAUD);
	}
	
	public void setUseSmoothShading(boolean useSmooth)
	{
		if(useSmooth)
			ca.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		else
			ca.setShadeModel(ColoringAttributes.SHADE_FLAT);
	}
	
	public boolean isVisible()
	{
		return isVisible;
	}
	
	/**
	 * The shape renders only while both its own flag and the controller's show-shapes state are
	 * true. updateVisible reapplies this when the controller's state changes.
	 */
	public void setVisible(boolean vis)
	{
		isVisible = vis;
		
		ra.setVisible(vis && render.isShowingShapes());
	}
	
	public boolean isUsingOverlayTransform()
	{
		return usesOverlayTransform;
	}
	
	public void setUsesOverlayTransform(boolean use)
	{
		usesOverlayTransform = use;
	}
	
	public BranchGroup getBranch()
	{
		return branch;
	}
	
	public void setBranch(BranchGroup group)
	{
		branch = group;
	}
	
	public TransformGroup getTransformGroup()
	{
		return transformGroup;
	}
	
	public void setTransformGroup(TransformGroup group)
	{
		transformGroup = group;
	}
	
	public Shape3D getShape()
	{
		return shape3d;
	}
	
	public Color3f getDefaultColor()
	{
		return defaultColor;
	}

	/**
	 * The geometry must be a TriangleStripArray, from which strip vertex counts and coordinate and
	 * normal references are read. The float-array or buffer variant is chosen by isJava3D_3_1(),
	 * the same test SurfaceScalarsBuilder uses for scalar storage. Color is packed as a
	 * three-float array, and the live overlay vector is attached.
	 */
	public SurfaceData getSurfaceData()
	{
		SurfaceData sd = null;
		
		int numStrips = ((TriangleStripArray)shape3d.getGeometry()).getNumStrips();
		
		int[] allStrips = new int[numStrips];
		
		((TriangleStripArray)shape3d.getGeometry()).getStripVertexCounts(allStrips);
		
		if(SurfaceRender.isJava3D_3_1())
			sd = new SurfaceData(((TriangleStripArray)shape3d.getGeometry()).getCoordRefFloat(), ((TriangleStripArray)shape3d.getGeometry()).getNormalRefFloat(), allStrips, null, null, null, null, shapeName, new float[] {color.x, color.y, color.z}, false);
		else
			sd = new SurfaceData(((TriangleStripArray)shape3d.getGeometry()).getCoordRefBuffer(), ((TriangleStripArray)shape3d.getGeometry()).getNormalRefBuffer(), allStrips, null, shapeName, new float[] {color.x, color.y, color.z}, false);
		
		sd.setSurfaceOverlays(overlays);
		
		return sd;
	}
	
	public int getNumTriangles()
	{
		return numberOfTriangles;
	}
	
	public void setNumTriangles(int num)
	{
		numberOfTriangles = num;
	}
	
	public void setDecimationPercent(double val)
	{
		decimationPercent = val;
	}
	
	public double getDecimationPercent()
	{
		return decimationPercent;
	}
	
	public void setBuildString(String string)
	{
		buildString = string;
	}
	
	public String getBuildString()
	{
		return buildString;
	}
	
	public int getPolygonType()
	{
		return polygonType;
	}
	
	/**
	 * Writes straight to the live polygon attributes, which ALLOW_MODE_WRITE permits.
	 */
	public void setPolygonType(int type)
	{
		polygonType = type;
		
		pa.setPolygonMode(polygonType);
	}
	
	public boolean isIgnoringVertexColors()
	{
		return ignoreVertexColors;
	}
	
	public void setIgnoreVertexColors(boolean bool)
	{
		ignoreVertexColors = bool;
		
		updateAppearance();
	}
	
	public void overlayChanged(Object image)
	{
		render.addedShapeOverlayChanged(this, image);
	}
	
	/**
	 * createTrueColorSlice is ignored; both variants forward to the controller.
	 */
	public void overlayChanged(Object image, boolean createTrueColorSlice)
	{
		overlayChanged(image);
	}
	
	public void overlayRemoved(Object image)
	{
		render.addedShapeOverlayRemoved(this, image);
	}
	
	/**
	 * Transform and color-table changes need no action here.
	 */
	public void overlayTransformChanged(Object image)
	{
	}
	
	public void overlayColorTableChanged(Object overlay)
	{
	}
	
	public void addSurfaceOverlay(SurfaceOverlay so)
	{
		render.addedShapeAddSurfaceOverlay(this, so);
	}
	
	public void removeSurfaceOverlay(SurfaceOverlay so)
	{
		render.addedShapeRemoveSurfaceOverlay(this, so);
	}
	
	public void removeAllSurfaceOverlays()
	{
		render.addedShapeRemoveAllSurfaceOverlays(this);
	}
	
	public Vector<SurfaceOverlay> getSurfaceOverlays()
	{
		return overlays;
	}
	
	/**
	 * This method updates the visibility of the shape.  This should be called
	 * whenever the shape visibility changes due to changes outside of this object.
	 */
	protected void updateVisible()
	{
		ra.setVisible(isVisible && render.isShowingShapes());
	}
	
	/**
	 * Every attribute gets read and write capabilities before it is attached, because Java 3D
	 * rejects changes to a live or compiled node without them; this is what lets the setters work
	 * while the shape is displayed. Back faces are culled and depth buffering is on. The final
	 * updateAppearance loads the material colors.
	 */
	private void makeAppearance()
	{
		app = shape3d.getAppearance();
		app.setCapability(10);
		app.setCapability(11);
		
		material = new Material();
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		
		app.setMaterial(material);
		
		ra = new RenderingAttributes();
		ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_READ);
		ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
		ra.setCapability(RenderingAttributes.ALLOW_IGNORE_VERTEX_COLORS_READ);
		ra.setCapability(RenderingAttributes.ALLOW_IGNORE_VERTEX_COLORS_WRITE);
		
		ra.setDepthBufferEnable(true);
		ra.setIgnoreVertexColors(ignoreVertexColors);
		
		app.setRenderingAttributes(ra);
		
		ca = new ColoringAttributes();
		ca.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_READ);
		ca.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_WRITE);
		
		app.setColoringAttributes(ca);
		
		pa = new PolygonAttributes(polygonType, PolygonAttributes.CULL_BACK, 0f);
		pa.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		pa.setCapability(PolygonAttributes.ALLOW_MODE_READ);
		
		app.setPolygonAttributes(pa);
		
		updateAppearance();
	}
	
	/**
	 * Builds new material colors as base color times factor on every call; shininess is passed
	 * unscaled.
	 */
	private void updateAppearance()
	{
		ra.setIgnoreVertexColors(ignoreVertexColors);
		
		material.setAmbientColor(new Color3f(color.x*ambient, color.y*ambient, color.z*ambient));
		material.setDiffuseColor(new Color3f(color.x*diffuse, color.y*diffuse, color.z*diffuse));
		material.setSpecularColor(new Color3f(color.x*specular, color.y*specular, color.z*specular));
		material.setEmissiveColor(new Color3f(color.x*emissive, color.y*emissive, color.z*emissive));
		
		material.setShininess(shininess);
	}
}
