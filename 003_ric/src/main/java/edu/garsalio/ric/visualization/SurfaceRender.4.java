package edu.garsalio.ric.visualization;

import com.sun.j3d.utils.image.TextureLoader;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.ViewerAssociated;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DBuffer;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.ModelClip;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleStripArray;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

public class SurfaceRender extends Canvas3D implements MouseListener, MouseMotionListener, 
	MouseWheelListener, ViewerAssociated, SurfaceController, OverlayListener, SurfaceBuilder, 
	MangoViewer, Capturable, SurfaceScalarsBuilderListener, CoordinateConverter {
	// The viewer.
	private MangoSurfaceViewer viewer;
	
    
	private Shape3D axialShape;

	// Ordered group containing the crosshair planes
	private OrderedGroup orderedGroup;

	private ModelClip axialModClip;

	private ModelClip coronalModClip;

	private ModelClip sagittalModClip;
	
	// TreeMap of added surfaces
	private TreeMap<String, SurfaceShape> addedShapes = new TreeMap<String, SurfaceShape>();

	// The crosshair planes
	private Shape3D activePlanesAxial;

	private Shape3D activePlanesCoronal;

	private Shape3D activePlanesSagittal;

	// The crosshair lines
	private Shape3D crosshairLineZ;

	private Shape3D crosshairLineY;

	private Shape3D crosshairLineX;

	private Texture2D textureAxial;

	private Texture2D textureCoronal;

	private Texture2D textureSagittal;

	private ImageComponent2D textureAxialImage;

	private ImageComponent2D textureCoronalImage;

	private ImageComponent2D textureSagittalImage;

	// Cut planes
	private Shape3D texturePlanesAxial;

	private Shape3D texturePlanesCoronal;

	private Shape3D texturePlanesSagittal;

	private ModelClip axialTextureModClip;

	private ModelClip coronalTextureModClip;

	private ModelClip sagittalTextureModClip;

	private double xSize;

	private double ySize;

	private double zSize;

	private float[] activePlaneVertsAxial;

	private float[] activePlaneVertsCoronal;

	private float[] activePlaneVertsSagittal;

	// The coordinates of the texture planes
	private float[] activePlaneVertsAxialTexture;

	private float[] activePlaneVertsCoronalTexture;

	private float[] activePlaneVertsSagittalTexture;

	// The coordinates of the crosshair lines
	private float[] crosshairLineVertsZ;

	private float[] crosshairLineVertsY;

	private float[] crosshairLineVertsX;

	private float xHalf;

	private float yHalf;

	private float zHalf;

	// Dimensions, slice locations, etc.
	private int xDim;

	private int yDim;

	private int zDim;

	private int xSlice;

	private int ySlice;

	private int zSlice;

	private int pickedOctant;

	private int textureXdim;

	private int textureYdim;

	private int textureZdim;

	private boolean isUsingAxialCutPlane;

	private boolean isUsingCoronalCutPlane;

	private boolean isUsingSagittalCutPlane;

	// Flag indicating whether the shape should ignore vertex colors
	private boolean ignoreVertexColors;

	// The crosshair color
	public static final Color3f CROSSHAIR_COLOR = new Color3f(
			Constants.CROSSHAIRS_COLOR.getRed() / 255f, Constants.CROSSHAIRS_COLOR.getGreen() / 255f, Constants.CROSSHAIRS_COLOR.getBlue() / 255f);
		
	/**
	 * Visibility changes right away on the calling thread, while the image contents are swapped
	 * later on the Swing event thread.
	 */
	public void updateTextures(BufferedImage biAxial, BufferedImage biCoronal, BufferedImage biSagittal) {
		// Update visibility of the texture planes
		updateTextureVisibility();

		// Update images associated with the texture planes
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only planes in use get a new image; the others keep their last one.
				if(isUsingAxialCutPlane)
					textureAxialImage.set(biAxial);
				if(isUsingCoronalCutPlane)
					textureCoronalImage.set(biCoronal);
				if(isUsingSagittalCutPlane)
					textureSagittalImage.set(biSagittal);
			}
		});
	}

	/**
	* For surface view
	*/
	public void updateModelClips() {
		// -1 means no octant is picked, so every clip plane keeps its last value.
		if(pickedOctant == -1)
			return;

		// Bit 2 of pickedOctant picks which side of the coronal slice is clipped; e.g. ySlice 10,
		// ySize 2, yHalf 128 puts the plane at y = 20 - 128 = -108.
		if((pickedOctant & 2) != 0)
			coronalModClip.setPlane(0, new Vector4d(0, -1, 0, (float) (ySlice * ySize) - yHalf));
		else
			coronalModClip.setPlane(0, new Vector4d(0, 1, 0, (float) (ySlice * -ySize) + yHalf));

		// Bit 4 picks the side of the axial slice in the same way, in plane slot 1.
		if((pickedOctant & 4) != 0)
			axialModClip.setPlane(1, new Vector4d(0, 0, 1, (float) (zSlice * zSize) - zHalf));
		else
			axialModClip.setPlane(1, new Vector4d(0, 0, -1, (float) (zSlice * -zSize) + zHalf));

		// Bit 1 picks the side of the sagittal slice, in plane slot 2.
		if((pickedOctant & 1) != 0)
			sagittalModClip.setPlane(2, new Vector4d(1, 0, 0, (float) (xSlice * xSize) - xHalf));
		else
			sagittalModClip.setPlane(2, new Vector4d(-1, 0, 0, (float) (xSlice * -xSize) + xHalf));

		// The texture clips use the opposite z normal from the surface clip, so a cut plane is
		// kept on the other side of the slice than the surface.
		if((pickedOctant & 4) != 0) {
			coronalTextureModClip.setPlane(1, new Vector4d(0, 0, -1, (float) (zSlice * -zSize) + zHalf));
			sagittalTextureModClip.setPlane(1, new Vector4d(0, 0, -1, (float) (zSlice * -zSize) + zHalf));
		} else {
			coronalTextureModClip.setPlane(1, new Vector4d(0, 0, 1, (float) (zSlice * zSize) - zHalf));
			sagittalTextureModClip.setPlane(1, new Vector4d(0, 0, 1, (float) (zSlice * zSize) - zHalf));
		}

		if((pickedOctant & 2) != 0) {
			axialTextureModClip.setPlane(0, new Vector4d(0, -1, 0, (float) (ySlice * -ySize) + yHalf));
			sagittalTextureModClip.setPlane(0, new Vector4d(0, 1, 0, (float) (ySlice * -ySize) + yHalf));
		} else {
			axialTextureModClip.setPlane(0, new Vector4d(0, 1, 0, (float) (ySlice * ySize) - yHalf));
			sagittalTextureModClip.setPlane(0, new Vector4d(0, -1, 0, (float) (ySlice * ySize) - yHalf));
		}

		if((pickedOctant & 1) != 0) {
			axialTextureModClip.setPlane(2, new Vector4d(1, 0, 0, (float) (xSlice * -xSize) + xHalf));
			coronalTextureModClip.setPlane(2, new Vector4d(1, 0, 0, (float) (xSlice * -xSize) + xHalf));
		} else {
			axialTextureModClip.setPlane(2, new Vector4d(-1, 0, 0, (float) (xSlice * xSize) - xHalf));
			coronalTextureModClip.setPlane(2, new Vector4d(-1, 0, 0, (float) (xSlice * xSize) - xHalf));
		}

		// Set appropriate modelclip values on the cut planes so that (partial) planes can be displayed as needed
		axialTextureModClip.setEnable(0, isUsingCoronalCutPlane);
		axialTextureModClip.setEnable(1, false);
		axialTextureModClip.setEnable(2, isUsingSagittalCutPlane);
		coronalTextureModClip.setEnable(0, false);
		coronalTextureModClip.setEnable(1, isUsingAxialCutPlane);
		coronalTextureModClip.setEnable(2, isUsingSagittalCutPlane);
		sagittalTextureModClip.setEnable(0, isUsingCoronalCutPlane);
		sagittalTextureModClip.setEnable(1, isUsingAxialCutPlane);
		sagittalTextureModClip.setEnable(2, false);
	}

	/**
	 * Only the first four points are used; fewer than four throws ArrayIndexOutOfBoundsException.
	 */
	public void addPlane(Point3d[] points) {
		QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES | QuadArray.BY_REFERENCE);
		float[] coors = new float[12];
		coors[0] = (float) points[0].x;
		coors[1] = (float) points[0].y;
		coors[2] = (float) points[0].z;
		coors[3] = (float) points[1].x;
		coors[4] = (float) points[1].y;
		coors[5] = (float) points[1].z;
		coors[6] = (float) points[2].x;
		coors[7] = (float) points[2].y;
		coors[8] = (float) points[2].z;
		coors[9] = (float) points[3].x;
		coors[10] = (float) points[3].y;
		coors[11] = (float) points[3].z;
		// The geometry holds this array by reference, so its 12 floats are x, y, z of each corner
		// in order.
		quadArray.setCoordRefFloat(coors);

		Appearance app = new Appearance();
		PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f);
		ColoringAttributes ca = new ColoringAttributes(CROSSHAIR_COLOR, ColoringAttributes.NICEST);
		TransparencyAttributes ta = new TransparencyAttributes();
		// 0.75 transparency leaves the plane mostly see-through so the surface behind it stays
		// visible.
		ta.setTransparency(0.75f);
		ta.setTransparencyMode(TransparencyAttributes.FASTEST);

		RenderingAttributes ra = new RenderingAttributes();
		ra.setCapability(5);
		ra.setCapability(6);

		app.setPolygonAttributes(pa);
		app.setTransparencyAttributes(ta);
		app.setColoringAttributes(ca);
		app.setRenderingAttributes(ra);

		Shape3D shape = new Shape3D(quadArray, app);

		shape.setCapability(14);
		shape.setCapability(15);
		shape.getAppearance().setCapability(12);
		shape.getAppearance().setCapability(13);

		BranchGroup bg = new BranchGroup();
		bg.addChild(shape);
		// The plane goes into the ordered group, so it is drawn in the order it was added relative
		// to the other children.
		orderedGroup.addChild(bg);
	}

	/**
	 * direction 0 is axial, 1 coronal and 2 sagittal; any other value builds nothing and leaves
	 * every field as it was.
	 */
	private void makeActivePlane(int direction) {
		QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES | QuadArray.BY_REFERENCE);
		float[] coors = new float[12];
		// This array is not attached here; makeTexturePlane later uses it as its geometry, so
		// makeActivePlane must run first for the same direction.
		float[] coorsTexture = new float[12];
		// The quad starts with all-zero corners; later writes to the activePlaneVerts array move
		// the plane because the geometry references it.
		quadArray.setCoordRefFloat(coors);

		quadArray.setCapability(8);
		quadArray.setCapability(17);
		quadArray.setCapability(21);

		Appearance app = new Appearance();
		PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f);
		ColoringAttributes ca = new ColoringAttributes(CROSSHAIR_COLOR, ColoringAttributes.NICEST);
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency(0.75f);
		ta.setTransparencyMode(TransparencyAttributes.FASTEST);

		RenderingAttributes ra = new RenderingAttributes();
		ra.setCapability(5);
		ra.setCapability(6);

		app.setPolygonAttributes(pa);
		app.setTransparencyAttributes(ta);
		app.setColoringAttributes(ca);
		app.setRenderingAttributes(ra);

		if(direction == 0) {
			activePlaneVertsAxial = coors;
			activePlaneVertsAxialTexture = coorsTexture;
			activePlanesAxial = new Shape3D(quadArray, app);
			activePlanesAxial.setCapability(14);
			activePlanesAxial.setCapability(15);
			activePlanesAxial.getAppearance().setCapability(12);
			activePlanesAxial.getAppearance().setCapability(13);
			activePlanesAxial.setCapability(12);
		} else if(direction == 1) {
			activePlaneVertsCoronal = coors;
			activePlaneVertsCoronalTexture = coorsTexture;
			activePlanesCoronal = new Shape3D(quadArray, app);
			activePlanesCoronal.setCapability(14);
			activePlanesCoronal.setCapability(15);
			activePlanesCoronal.getAppearance().setCapability(12);
			activePlanesCoronal.getAppearance().setCapability(13);
			activePlanesCoronal.setCapability(12);
		} else if(direction == 2) {
			activePlaneVertsSagittal = coors;
			activePlaneVertsSagittalTexture = coorsTexture;
			activePlanesSagittal = new Shape3D(quadArray, app);
			activePlanesSagittal.setCapability(14);
			activePlanesSagittal.setCapability(15);
			activePlanesSagittal.getAppearance().setCapability(12);
			activePlanesSagittal.getAppearance().setCapability(13);
			activePlanesSagittal.setCapability(12);
		}
	}

	/**
	 * direction 0 builds the Z line, 1 the Y line and 2 the X line; any other value builds
	 * nothing.
	 */
	private void makeCrosshairLine(int direction) {
		LineArray lineArray = new LineArray(2, LineArray.COORDINATES | LineArray.BY_REFERENCE);
		// Two endpoints of x, y, z; the line follows later writes to this array because the
		// geometry holds it by reference.
		float[] coors = new float[6];

		lineArray.setCoordRefFloat(coors);

		Appearance app = new Appearance();

		ColoringAttributes ca = new ColoringAttributes(CROSSHAIR_COLOR, ColoringAttributes.NICEST);
		LineAttributes la = new LineAttributes(1.6f, LineAttributes.PATTERN_SOLID, true);
		RenderingAttributes ra = new RenderingAttributes();

		ra.setCapability(5);
		ra.setCapability(6);

		app.setColoringAttributes(ca);
		app.setRenderingAttributes(ra);
		app.setLineAttributes(la);

		if(direction == 0) {
			crosshairLineVertsZ = coors;
			crosshairLineZ = new Shape3D(lineArray, app);
			crosshairLineZ.setCapability(14);
			crosshairLineZ.setCapability(15);
			crosshairLineZ.getAppearance().setCapability(12);
			crosshairLineZ.getAppearance().setCapability(13);
		} else if(direction == 1) {
			crosshairLineVertsY = coors;
			crosshairLineY = new Shape3D(lineArray, app);
			crosshairLineY.setCapability(14);
			crosshairLineY.setCapability(15);
			crosshairLineY.getAppearance().setCapability(12);
			crosshairLineY.getAppearance().setCapability(13);
		} else if(direction == 2) {
			crosshairLineVertsX = coors;
			crosshairLineX = new Shape3D(lineArray, app);
			crosshairLineX.setCapability(14);
			crosshairLineX.setCapability(15);
			crosshairLineX.getAppearance().setCapability(12);
			crosshairLineX.getAppearance().setCapability(13);
		}
	}

	/**
	 * Needs the activePlaneVerts texture arrays from makeActivePlane and the texture sizes set
	 * beforehand.
	 */
	private void makeTexturePlane(int direction) {
		// With the dummy viewer the texture planes, textures and their images stay null.
		if(usesDummyViewer()) {
			// No texture planes are built for the dummy viewer
			return;
		}
		QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2 | QuadArray.BY_REFERENCE);
		Appearance app = new Appearance();
		PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f);
		pa.setBackFaceNormalFlip(true);
		pa.setCapability(0);
		pa.setCapability(1);
		ColoringAttributes ca = new ColoringAttributes(new Color3f(), ColoringAttributes.NICEST);
		RenderingAttributes ra = new RenderingAttributes();
		ra.setAlphaTestValue(1.0f);
		ra.setAlphaTestFunction(2);
		ra.setCapability(5);
		ra.setCapability(6);
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.NICEST, 1f);
		app.setPolygonAttributes(pa);
		app.setRenderingAttributes(ra);
		app.setTransparencyAttributes(ta);
		app.setColoringAttributes(ca);

		if(direction == 0) {
			quadArray.setCoordRefFloat(activePlaneVertsAxialTexture);
			texturePlanesAxial = new Shape3D(quadArray, app);
			TextureLoader tl = new TextureLoader(viewer.getSurfaceTextureImage(direction), 6, this);
			textureAxialImage = tl.getImage();
			textureAxialImage.setCapability(2);
			textureAxialImage.setCapability(3);
			// The axial texture spans x by y.
			textureAxial = new Texture2D(1, 6, textureXdim, textureYdim);
			textureAxial.setCapability(4);
			textureAxial.setCapability(7);
			texturePlanesAxial.setCapability(14);
			texturePlanesAxial.setCapability(15);
			texturePlanesAxial.getAppearance().setCapability(12);
			texturePlanesAxial.getAppearance().setCapability(13);
			textureAxial.setMinFilter(0);
			textureAxial.setMagFilter(1);
			textureAxial.setImage(0, textureAxialImage);
			// Texture coordinates cover only the part of the texture the image fills; e.g. xDim
			// 181 with textureXdim 256 gives u = 0.707. Corners run (0,v), (0,0), (u,0), (u,v).
			float[] textureCoors = new float[8];
			textureCoors[0] = 0f;
			textureCoors[1] = (float) ((double) yDim / textureYdim);
			textureCoors[2] = 0f;
			textureCoors[3] = 0f;
			textureCoors[4] = (float) ((double) xDim / textureXdim);
			textureCoors[5] = 0f;
			textureCoors[6] = (float) ((double) xDim / textureXdim);
			textureCoors[7] = (float) ((double) yDim / textureYdim);
			quadArray.setTexCoordRefFloat(0, textureCoors);
			app.setTexture(textureAxial);
		} else if(direction == 1) {
			quadArray.setCoordRefFloat(activePlaneVertsCoronalTexture);
			texturePlanesCoronal = new Shape3D(quadArray, app);

			TextureLoader tl = new TextureLoader(viewer.getSurfaceTextureImage(direction), 6, this);
			textureCoronalImage = tl.getImage();
			textureCoronalImage.setCapability(2);
			textureCoronalImage.setCapability(3);
			texturePlanesCoronal.setCapability(14);
			texturePlanesCoronal.setCapability(15);
			texturePlanesCoronal.getAppearance().setCapability(12);
			texturePlanesCoronal.getAppearance().setCapability(13);
			// The coronal texture spans x by z.
			textureCoronal = new Texture2D(1, 6, textureXdim, textureZdim);
			textureCoronal.setCapability(4);
			textureCoronal.setCapability(7);
			textureCoronal.setMinFilter(0);
			textureCoronal.setMagFilter(1);
			textureCoronal.setImage(0, textureCoronalImage);

			float[] textureCoors = new float[8];
			textureCoors[0] = 0f;
			textureCoors[1] = (float) ((double) zDim / textureZdim);
			textureCoors[2] = 0f;
			textureCoors[3] = 0f;
			textureCoors[4] = (float) ((double) xDim / textureXdim);
			textureCoors[5] = 0f;
			textureCoors[6] = (float) ((double) xDim / textureXdim);
			textureCoors[7] = (float) ((double) zDim / textureZdim);
			quadArray.setTexCoordRefFloat(0, textureCoors);
			app.setTexture(textureCoronal);
		} else if(direction == 2) {
			quadArray.setCoordRefFloat(activePlaneVertsSagittalTexture);
			texturePlanesSagittal = new Shape3D(quadArray, app);

			TextureLoader tl = new TextureLoader(viewer.getSurfaceTextureImage(direction), 6, this);
			textureSagittalImage = tl.getImage();
			textureSagittalImage.setCapability(2);
			textureSagittalImage.setCapability(3);
			texturePlanesSagittal.setCapability(14);
			texturePlanesSagittal.setCapability(15);
			texturePlanesSagittal.getAppearance().setCapability(12);
			texturePlanesSagittal.getAppearance().setCapability(13);
			// The sagittal texture spans y by z.
			textureSagittal = new Texture2D(1, 6, textureYdim, textureZdim);
			textureSagittal.setCapability(4);
			textureSagittal.setCapability(7);
			textureSagittal.setMinFilter(0);
			textureSagittal.setMagFilter(1);
			textureSagittal.setImage(0, textureSagittalImage);

			float[] textureCoors = new float[8];
			textureCoors[0] = 0f;
			textureCoors[1] = (float) ((double) zDim / textureZdim);
			textureCoors[2] = 0f;
			textureCoors[3] = 0f;
			textureCoors[4] = (float) ((double) yDim / textureYdim);
			textureCoors[5] = 0f;
			textureCoors[6] = (float) ((double) yDim / textureYdim);
			textureCoors[7] = (float) ((double) zDim / textureZdim);
			quadArray.setTexCoordRefFloat(0, textureCoors);
			app.setTexture(textureSagittal);
		}

		// Every texture plane starts hidden; updateTextureVisibility decides when it shows.
		ra.setVisible(false);
	}
	
	

	public int getPickedOctant() {
		return pickedOctant;
	}

	/**
	 * Assumes the axial shape's geometry is a TriangleStripArray; any other geometry throws
	 * ClassCastException here and in the getters below.
	 */
	protected int[] getStripCounts() {
		int numStrips = ((TriangleStripArray) axialShape.getGeometry()).getNumStrips();
		int[] allStrips = new int[numStrips];
		((TriangleStripArray) axialShape.getGeometry()).getStripVertexCounts(allStrips);
		return allStrips;
	}

	protected J3DBuffer getPointsBuffer() {
		return ((TriangleStripArray) axialShape.getGeometry()).getCoordRefBuffer();
	}

	protected J3DBuffer getNormalsBuffer() {
		return ((TriangleStripArray) axialShape.getGeometry()).getNormalRefBuffer();
	}

	protected float[] getPointsArray() {
		return ((TriangleStripArray) axialShape.getGeometry()).getCoordRefFloat();
	}

	protected float[] getNormalsArray() {
		return ((TriangleStripArray) axialShape.getGeometry()).getNormalRefFloat();
	}

	public SurfaceShape getAddedShape(String name) {
		SurfaceShape shape = null;
		shape = addedShapes.get(name);
		return shape;
	}

	/**
	 * Returns the map's live value view in name order, so later adds and removals show through it.
	 */
	public Collection<SurfaceShape> getAddedShapes() {
		return addedShapes.values();
	}

	/**
	 * Returns null, not an empty array, when no shapes were added; otherwise the shapes are in
	 * name order.
	 */
	public SurfaceShape[] getAllAddedShapes() {
		SurfaceShape[] allShapes = null;
		if(addedShapes.size() > 0) {
			allShapes = new SurfaceShape[addedShapes.size()];
			Collection<SurfaceShape> values = addedShapes.values();
			Iterator<SurfaceShape> it = values.iterator();
			int index = 0;
			while(it.hasNext())
				allShapes[index++] = it.next();
		}
		return allShapes;
	}

	/**
	 * Builds a clip with six planes, all disabled, which only affects geometry inside a sphere of
	 * radius 200 around the origin.
	 */
	private ModelClip makeModelClip() {
		boolean[] enables = new boolean[6];
		Vector4d[] planes = { new Vector4d(), new Vector4d(), new Vector4d(), new Vector4d(), new Vector4d(), new Vector4d() };
		ModelClip m = new ModelClip(planes, enables);

		m.setInfluencingBounds(new BoundingSphere(new Point3d(), 200d));

		m.setCapability(14);
		m.setCapability(15);
		m.setCapability(16);
		m.setCapability(17);

		return m;
	}

	/**
	* @return true if this shape should ignore vertex color data, otherwise
	*         false
	*/
	public boolean isIgnoringVertexColors() {
		return ignoreVertexColors;
	}

	/**
	* Toggle whether the shape should use/ignore vertex colors.
	* 
	* @param ignore
	*            true to ignore vertex colors
	*/
	public void setIgnoreVertexColors(boolean ignore) {
		this.ignoreVertexColors = ignore;
		// The appearance is rebuilt at once so the new setting shows on the next frame.
		updateAppearance();
	}
}
