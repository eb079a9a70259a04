package edu.garsalio.ric.visualization;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.ViewerAssociated;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.J3DBuffer;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Point3d;

/**
 * Canvas3D that draws a loaded surface as three shapes over one geometry, plus an active plane, a
 * texture plane and a crosshair line for each direction.
 */
public class SurfaceRender extends Canvas3D implements MouseListener, 
                                                       MouseMotionListener, 
                                                       MouseWheelListener, 
                                                       ViewerAssociated, 
                                                       SurfaceController, 
                                                       OverlayListener, 
                                                       SurfaceBuilder, 
                                                       MangoViewer, 
                                                       Capturable, 
                                                       SurfaceScalarsBuilderListener, 
                                                       CoordinateConverter {
	//the viewer holding this surface render
	private MangoSurfaceViewer viewer;
	
	//the actual surface pieces
	private Shape3D axialShape;
	private Shape3D coronalShape;
	private Shape3D sagittalShape;
	
	//appearance information for our shapes
	private Material material;
	private ColoringAttributes ca;
	
	//description of the build; cleared when a surface is set from file
	private String buildString;
	
	//string describing the format of the loaded surface file
	private String formatString;
	
	//overlays found in this surface
	private Vector<SurfaceOverlay> overlays = new Vector<SurfaceOverlay>();
	
	//the active planes we see, one per direction
	private Shape3D activePlanesAxial;
	private Shape3D activePlanesCoronal;
	private Shape3D activePlanesSagittal;
	
	//holds information on the current x,y,z location of the active planes, in surface coordinates.
	private Point3d currentCoordinate;
	
	//texture planes for all 3 active slices
	private Shape3D texturePlanesAxial;
	private Shape3D texturePlanesCoronal;
	private Shape3D texturePlanesSagittal;
	
	//data for the active planes
	private double xSize;
	private double ySize;
	private double zSize;
	
	//vertex caches for the active planes and the texture planes (4 XYZ points each)
	private float[] activePlaneVertsAxial;
	private float[] activePlaneVertsCoronal;
	private float[] activePlaneVertsSagittal;
	
	private float[] activePlaneVertsAxialTexture;
	private float[] activePlaneVertsCoronalTexture;
	private float[] activePlaneVertsSagittalTexture;
	
	//crosshair verts that run throughout the model, one line per axis.
	private float[] crosshairLineVertsZ;
	private float[] crosshairLineVertsY;
	private float[] crosshairLineVertsX;
	
	//hold half height, width and depth
	private float xHalf;
	private float yHalf;
	private float zHalf;
	
	//the time when the surface was created, as millis past midnight, January 1, 1970; -1 if not built
	private long buildTime;
	
	//if just one slice is being shown (not a cut map), this contains its direction.
	//0: axial
	//1: coronal
	//2: sagittal
	private int mainDirection;
	
	//x,y,z slices -- where active/cut planes should be, in terms of slices
	private int xSlice;
	private int ySlice;
	private int zSlice;
	
	//current octant
	private int pickedOctant;
	
	/**
	 * Set when loading from file: the index count over 3 for indexed input, or the sum of n - 2
	 * over the strips for strip input.
	 */
	private int numberOfTriangles;
	private int numberOfPoints;
	
	//which planes are being shown
	private boolean isShowingAllPlanes;
	private boolean isShowingMainPlane;
	private boolean isUsingAxialCutPlane;
	private boolean isUsingCoronalCutPlane;
	private boolean isUsingSagittalCutPlane;
	private boolean isShowingCutPlanes;
	private boolean isShowingSurface;
	private boolean isShowingTextures;
	
	private boolean ignoreVertexColors;
	
	//if true, when the surface finishes building, surface overlays will be added
	private boolean addOverlaysWhenFinishedBuilding;
	
	//set in setSurfaceFromFile()
	private boolean settingFromFile;
	
	//offsets applied to the active planes and crosshairs
	public float x_offset, y_offset, z_offset;
	
	//selects the material color target
	private static boolean isDirectX;           
	
	/**
	 * Puts together triangles with normals and colors to get a surface
	 * 
	 * @param rotation the model's rotation at time of creation
	 * @param zoom the model's zoom at time of creation
	 * @param zoomScroll the model's scroll amount at time of creation
	 * @param translation the model's translation at time of creation
	 * @param allPoints the verts of all the polygons. exactly like xyz xyz xyz...
	 * @param allNormals the normals. exactly like xyz xyz xyz... if asIndices is true and
	 * there are none, the normals are generated.
	 * @param triangles if asIndices is true, the vertex indices of the triangles, 3 per triangle;
	 * otherwise the vertex count of each triangle strip.
	 * @param asIndices whether the triangles parameter holds triangle indices or strip counts
	 * @param overlays the overlays on the surface. can be null.
	 * @param format the format of the surface file
	 */
	public void setSurfaceFromFile(float[] rotation, float[] zoom, float[] zoomScroll, 
			float[] translation, J3DBuffer allPoints, J3DBuffer allNormals, 
			int[] triangles, boolean asIndices, Vector<SurfaceOverlay> overlays, String format)
	{
		// Any exception is printed to stderr and not rethrown, so callers get no signal of
		// failure. Fields assigned before the failure, such as formatString and settingFromFile,
		// keep their new values.
		try
		{
			this.formatString = format;
			settingFromFile = true;
			IndexedTriangleArray indexedTriArray=null;
			GeometryInfo gi = null;
			TriangleStripArray triArray = null;
			resetColorData();
			
			//allocate buffer to hold our colors and set them up
			J3DBuffer colorsBuffer = SurfaceFactory.makeColorBuffer(((FloatBuffer)allPoints.getBuffer()).limit());	

			//compute dimensions
			numberOfPoints = ((FloatBuffer)allPoints.getBuffer()).limit()/3;
			
			//build the geometry
			if(asIndices)
			{
				// There are three indices per triangle, so 30 indices give 10 triangles. A length
				// not divisible by 3 drops the remainder from the count.
				numberOfTriangles = triangles.length/3;
				
				// Indexed triangle creation
				int numPointValues = allPoints.getBuffer().limit();

				// A null normals buffer and an empty one both lead to generated normals. Only the
				// indexed path generates them; the strip path passes allNormals through unchanged.
				if (allNormals != null && allNormals.getBuffer().limit() > 0) {
					// normals are given
					indexedTriArray = new IndexedTriangleArray(numPointValues / 3, 2695, triangles.length);

					indexedTriArray.setCoordRefBuffer(allPoints);
					indexedTriArray.setCoordinateIndices(0, triangles);

					indexedTriArray.setNormalRefBuffer(allNormals);
					indexedTriArray.setColorRefBuffer(colorsBuffer);

					gi = new GeometryInfo(indexedTriArray);
				}
				else {
					// We have to compute the surface normals
					indexedTriArray = new IndexedTriangleArray(numPointValues / 3, 2693, triangles.length);

					indexedTriArray.setCoordRefBuffer(allPoints);
					indexedTriArray.setCoordinateIndices(0, triangles);

					indexedTriArray.setColorRefBuffer(colorsBuffer);

					gi = new GeometryInfo(indexedTriArray);

					NormalGenerator ng = new NormalGenerator();
					ng.generateNormals(gi);
				}

				// Both indexed branches are stripified, so getGeometryArray returns strips and the
				// cast below holds. Its arguments ask for a by-reference, non-interleaved array
				// backed by NIO buffers.
				Stripifier stripifier = new Stripifier();
				stripifier.stripify(gi);

				//create the triangle strip geometry
				triArray = (TriangleStripArray)gi.getGeometryArray(
					true, false, true);
			}
			else
			{
				// Triangle strip creation
				// Determine how many triangles there are...
				numberOfTriangles = 0;
				for(int ctr = 0; ctr < triangles.length; ctr++)
				{
					// A strip of n vertices holds n - 2 triangles, and strips under 3 vertices add
					// none. Counts {4, 3, 2} give 2 + 1 + 0 = 3.
					if (triangles[ctr] >= 3)
						numberOfTriangles = numberOfTriangles + triangles[ctr] - 2;
				}
				// Java 3D requires every strip count to be at least 3 and the counts to sum to no
				// more than the vertex count. Otherwise this constructor throws, and the catch
				// below only logs it. numberOfPoints is the coordinate float count over 3, so 300
				// floats give 100 vertices.
				triArray = new TriangleStripArray(numberOfPoints, 2183, triangles);
				
				triArray.setCoordRefBuffer(allPoints);	
				triArray.setNormalRefBuffer(allNormals);
				triArray.setColorRefBuffer(colorsBuffer);
			}
			triArray.setCapability(21);
			triArray.setCapability(19);
			
			// create a material
			Material material = new Material();
			// This local material, and ca below, shadow the fields of the same names; those fields
			// are not assigned in this method.
			material.setCapability(0);
			material.setCapability(1);
			material.setColorTarget(isDirectX?3:2);

			// make an empty coloring attributes so surface shows in the correct colors
			ColoringAttributes ca = new ColoringAttributes();
			ca.setCapability(2);
			ca.setCapability(3);
			
			// set up drawing attributes: filled polygons, no culling
			PolygonAttributes pa = new PolygonAttributes(2, 0, 0.0f);
			pa.setCapability(2);
			pa.setCapability(3);
			pa.setBackFaceNormalFlip(true);
			
			//build appearance object
			Appearance appAxial = new Appearance();
			// material, ca and pa are shared by all three appearances, so changing any of them
			// changes every shape.
			appAxial.setMaterial(material);
			appAxial.setColoringAttributes(ca);
			appAxial.setPolygonAttributes(pa);
			appAxial.setCapability(10);
			appAxial.setCapability(11);
			
			// Each appearance gets its own RenderingAttributes, so visibility and vertex-color use
			// can be set per shape.
			RenderingAttributes ra = new RenderingAttributes();
			ra.setCapability(5);
			ra.setCapability(6);
			ra.setIgnoreVertexColors(true);
			ra.setCapability(9);
			ra.setCapability(10);
			appAxial.setRenderingAttributes(ra);
			
			//build the shape 
			Shape3D axialShape = new Shape3D(triArray, appAxial);
			axialShape.setCapability(12);
			axialShape.setCapability(13);
			axialShape.setCapability(14);
			axialShape.setCapability(15);
			axialShape.getAppearance().setCapability(12);
			axialShape.getAppearance().setCapability(13);
			axialShape.getAppearance().setCapability(14);
			axialShape.getAppearance().setCapability(15);
			
			//build the second appearance
			Appearance appCoronal = new Appearance();
			appCoronal.setMaterial(material);
			appCoronal.setColoringAttributes(ca);
			appCoronal.setPolygonAttributes(pa);
			
			ra = new RenderingAttributes();
			ra.setCapability(5);
			ra.setCapability(6);
			ra.setIgnoreVertexColors(true);
			ra.setCapability(9);
			ra.setCapability(10);
			appCoronal.setRenderingAttributes(ra);

			// All three shapes wrap the same triArray; only their appearances differ.
			Shape3D coronalShape = new Shape3D(triArray, appCoronal);
			coronalShape.setCapability(12);
			coronalShape.setCapability(13);
			coronalShape.setCapability(14);
			coronalShape.setCapability(15);
			coronalShape.getAppearance().setCapability(12);
			coronalShape.getAppearance().setCapability(13);
			coronalShape.getAppearance().setCapability(14);
			coronalShape.getAppearance().setCapability(15);

			//build the third appearance
			Appearance appSagittal = new Appearance();
			appSagittal.setMaterial(material);
			appSagittal.setColoringAttributes(ca);
			appSagittal.setPolygonAttributes(pa);

			ra = new RenderingAttributes();
			ra.setCapability(5);
			ra.setCapability(6);
			ra.setIgnoreVertexColors(true);
			ra.setCapability(9);
			ra.setCapability(10);
			appSagittal.setRenderingAttributes(ra);
			
			//build the shape 
			Shape3D sagittalShape = new Shape3D(triArray, appSagittal);
			sagittalShape.setCapability(12);
			sagittalShape.setCapability(13);
			sagittalShape.setCapability(14);
			sagittalShape.setCapability(15);
			sagittalShape.getAppearance().setCapability(12);
			sagittalShape.getAppearance().setCapability(13);
			sagittalShape.getAppearance().setCapability(14);
			sagittalShape.getAppearance().setCapability(15);

			//add the overlays, if relevant
			removeAllSurfaceOverlays();
			// The overlays added below come from the parameter, not the field of the same name. A
			// non-null but empty vector still counts as having overlays.
			boolean hasOverlays = overlays != null;
			if (hasOverlays) {
				Enumeration<SurfaceOverlay> en = overlays.elements();
				while (en.hasMoreElements()) {
					SurfaceOverlay so = (SurfaceOverlay)(en.nextElement());
					addSurfaceOverlay(so);
				}
			}
				
			// Vertex colors are used only when an overlay vector was passed. This overrides the
			// true set on each RenderingAttributes above.
			this.ignoreVertexColors = !hasOverlays;
			appAxial.getRenderingAttributes().setIgnoreVertexColors(!hasOverlays);
			appCoronal.getRenderingAttributes().setIgnoreVertexColors(!hasOverlays);
			appSagittal.getRenderingAttributes().setIgnoreVertexColors(!hasOverlays);
			
			//this isn't built yet; hence
			buildTime = -1L;
			buildString = null;
					
			//overlays are added once building finishes
			addOverlaysWhenFinishedBuilding = true;
			
			// The local shapes are handed on here; the shape fields are not assigned in this
			// method.
			letThereBeLight(rotation, zoom, zoomScroll, 
					translation, axialShape, coronalShape, sagittalShape);
		}
		catch(Exception ex) {
			System.err.println("setSurfaceFromFile(): " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the live object, which updateActivePlanes overwrites in place, so a caller holding
	 * it sees later moves.
	 */
	public Point3d getCurrentCoordinate() {
		return currentCoordinate;
	}
	
	//updates the active plane, texture plane and crosshair geometry for the given slices and main direction
	public void updateActivePlanes(int sliceX, int sliceY, int sliceZ, int aMainDirection) {
		// Each plane is a quad of 4 XYZ corners stored in the order (-,-), (-,+), (+,+), (+,-)
		// over its two in-plane axes. Only the coordinate along the plane's normal depends on the
		// slice. In-plane corners are shifted by half a voxel, so with xHalf 128 and xSize 1 the
		// axial x range is -128.5 to 127.5.
		xSlice = sliceX;
		ySlice = sliceY;
		zSlice = sliceZ;
		
		//offsets flip sign depending on the picked octant
		float axialZoffset = z_offset;
		float coronalZoffset = -y_offset;
		float sagittalZoffset = x_offset;
		// Each bit of pickedOctant flips the sign of one plane's offset: 4 axial, 2 coronal, 1
		// sagittal. Octant 6 flips axial and coronal and leaves sagittal as is. Coronal starts
		// from -y_offset, so with bit 2 set it ends up as +y_offset.
		if ((pickedOctant & 4) != 0)
			axialZoffset = axialZoffset * -1;
		if ((pickedOctant & 2) != 0)
			coronalZoffset = coronalZoffset * -1;
		if ((pickedOctant & 1) != 0)
			sagittalZoffset = sagittalZoffset * -1;
		// Offsets are not applied to this point. x grows with the slice while y and z shrink. With
		// xSize 1 and xHalf 128, xSlice 10 gives x = -118.
		currentCoordinate.set((float)(xSlice * xSize) - xHalf, 
				(float)(ySlice * -ySize) + yHalf, 
				(float)(zSlice * -zSize) + zHalf);
		
		mainDirection = aMainDirection;
		
			// Crosshair x and y run opposite in sign to currentCoordinate, so xSlice 10 above
			// gives 118 here, while z matches it. Each line spans its own axis from -half to
			// +half. Offsets are scaled by 5 and subtracted here, whereas the active planes add
			// them once.
			crosshairLineVertsZ[0] = (float)(xSlice * -xSize) + xHalf - sagittalZoffset*5;
			crosshairLineVertsZ[1] = (float)(ySlice * ySize) - yHalf - coronalZoffset*5;
			crosshairLineVertsZ[2] = -zHalf;
			crosshairLineVertsZ[3] = (float)(xSlice * -xSize) + xHalf - sagittalZoffset*5;
			crosshairLineVertsZ[4] = (float)(ySlice * ySize) - yHalf - coronalZoffset*5;
			crosshairLineVertsZ[5] = zHalf;
			crosshairLineVertsY[0] = (float)(xSlice * -xSize) + xHalf - sagittalZoffset*5;
			crosshairLineVertsY[1] = -yHalf;
			crosshairLineVertsY[2] = (float)(zSlice * -zSize) + zHalf - axialZoffset*5;
			crosshairLineVertsY[3] = (float)(xSlice * -xSize) + xHalf - sagittalZoffset*5;
			crosshairLineVertsY[4] = yHalf;
			crosshairLineVertsY[5] = (float)(zSlice * -zSize) + zHalf - axialZoffset*5;
			crosshairLineVertsX[0] = -xHalf;
			crosshairLineVertsX[1] = (float)(ySlice * ySize) - yHalf - coronalZoffset*5;
			crosshairLineVertsX[2] = (float)(zSlice * -zSize) + zHalf - axialZoffset*5;
			crosshairLineVertsX[3] = xHalf;
			crosshairLineVertsX[4] = (float)(ySlice * ySize) - yHalf - coronalZoffset*5;
			crosshairLineVertsX[5] = (float)(zSlice * -zSize) + zHalf - axialZoffset*5;
		 
		//axial
		activePlaneVertsAxial[0] = -xHalf - (float)(xSize / 2);
		activePlaneVertsAxial[1] = -yHalf + (float)(ySize / 2);
		activePlaneVertsAxial[2] = (float)(zSlice * -zSize) + zHalf + axialZoffset;
		activePlaneVertsAxial[3] = -xHalf - (float)(xSize / 2);
		activePlaneVertsAxial[4] = yHalf + (float)(ySize / 2);
		activePlaneVertsAxial[5] = (float)(zSlice * -zSize) + zHalf + axialZoffset;
		activePlaneVertsAxial[6] = xHalf - (float)(xSize / 2);
		activePlaneVertsAxial[7] = yHalf + (float)(ySize / 2);
		activePlaneVertsAxial[8] = (float)(zSlice * -zSize) + zHalf + axialZoffset;
		activePlaneVertsAxial[9] = xHalf - (float)(xSize / 2);
		activePlaneVertsAxial[10] = -yHalf + (float)(ySize / 2);
		activePlaneVertsAxial[11] = (float)(zSlice * -zSize) + zHalf + axialZoffset;

		//coronal
		activePlaneVertsCoronal[0] = -xHalf - (float)(xSize / 2);
		activePlaneVertsCoronal[1] = (float)(ySlice * ySize) - yHalf + coronalZoffset;
		activePlaneVertsCoronal[2] = -zHalf + (float)(zSize / 2);
		activePlaneVertsCoronal[3] = -xHalf - (float)(xSize / 2);
		activePlaneVertsCoronal[4] = (float)(ySlice * ySize) - yHalf + coronalZoffset;
		activePlaneVertsCoronal[5] = zHalf + (float)(zSize / 2);
		activePlaneVertsCoronal[6] = xHalf - (float)(xSize / 2);
		activePlaneVertsCoronal[7] = (float)(ySlice * ySize) - yHalf + coronalZoffset;
		activePlaneVertsCoronal[8] = zHalf + (float)(zSize / 2);
		activePlaneVertsCoronal[9] = xHalf - (float)(xSize / 2);
		activePlaneVertsCoronal[10] = (float)(ySlice * ySize) - yHalf + coronalZoffset;
		activePlaneVertsCoronal[11] = -zHalf + (float)(zSize / 2);

		//sagittal
		activePlaneVertsSagittal[0] = (float)(xSlice * -xSize) + xHalf + sagittalZoffset;
		activePlaneVertsSagittal[1] = -yHalf - (float)(ySize / 2);
		activePlaneVertsSagittal[2] = -zHalf + (float)(zSize / 2);
		activePlaneVertsSagittal[3] = (float)(xSlice * -xSize) + xHalf + sagittalZoffset;
		activePlaneVertsSagittal[4] = -yHalf - (float)(ySize / 2);
		activePlaneVertsSagittal[5] = zHalf + (float)(zSize / 2);
		activePlaneVertsSagittal[6] = (float)(xSlice * -xSize) + xHalf + sagittalZoffset;
		activePlaneVertsSagittal[7] = yHalf - (float)(ySize / 2);
		activePlaneVertsSagittal[8] = zHalf + (float)(zSize / 2);
		activePlaneVertsSagittal[9] = (float)(xSlice * -xSize) + xHalf + sagittalZoffset;
		activePlaneVertsSagittal[10] = yHalf - (float)(ySize / 2);
		activePlaneVertsSagittal[11] = -zHalf + (float)(zSize / 2);
		
		//texture planes, without offsets

		//axial
		activePlaneVertsAxialTexture[0] = -xHalf - (float)(xSize / 2);
		activePlaneVertsAxialTexture[1] = -yHalf + (float)(ySize / 2);
		// z is the bare slice position, so a texture plane stays on its slice while the matching
		// active plane may sit displaced by axialZoffset.
		activePlaneVertsAxialTexture[2] = (float)(zSlice * -zSize) + zHalf;
		activePlaneVertsAxialTexture[3] = -xHalf - (float)(xSize / 2);
		activePlaneVertsAxialTexture[4] = yHalf + (float)(ySize / 2);
		activePlaneVertsAxialTexture[5] = (float)(zSlice * -zSize) + zHalf;
		activePlaneVertsAxialTexture[6] = xHalf - (float)(xSize / 2);
		activePlaneVertsAxialTexture[7] = yHalf + (float)(ySize / 2);
		activePlaneVertsAxialTexture[8] = (float)(zSlice * -zSize) + zHalf;
		activePlaneVertsAxialTexture[9] = xHalf - (float)(xSize / 2);
		activePlaneVertsAxialTexture[10] = -yHalf + (float)(ySize / 2);
		activePlaneVertsAxialTexture[11] = (float)(zSlice * -zSize) + zHalf;
		
		//coronal
		activePlaneVertsCoronalTexture[0] = -xHalf - (float)(xSize / 2);
		activePlaneVertsCoronalTexture[1] = (float)(ySlice * ySize) - yHalf;
		activePlaneVertsCoronalTexture[2] = -zHalf + (float)(zSize / 2);
		activePlaneVertsCoronalTexture[3] = -xHalf - (float)(xSize / 2);
		activePlaneVertsCoronalTexture[4] = (float)(ySlice * ySize) - yHalf;
		activePlaneVertsCoronalTexture[5] = zHalf + (float)(zSize / 2);
		activePlaneVertsCoronalTexture[6] = xHalf - (float)(xSize / 2);
		activePlaneVertsCoronalTexture[7] = (float)(ySlice * ySize) - yHalf;
		activePlaneVertsCoronalTexture[8] = zHalf + (float)(zSize / 2);
		activePlaneVertsCoronalTexture[9] = xHalf - (float)(xSize / 2);
		activePlaneVertsCoronalTexture[10] = (float)(ySlice * ySize) - yHalf;
		activePlaneVertsCoronalTexture[11] = -zHalf + (float)(zSize / 2);

		//sagittal
		activePlaneVertsSagittalTexture[0] = (float)(xSlice * -xSize) + xHalf;
		activePlaneVertsSagittalTexture[1] = -yHalf - (float)(ySize / 2);
		activePlaneVertsSagittalTexture[2] = -zHalf + (float)(zSize / 2);
		activePlaneVertsSagittalTexture[3] = (float)(xSlice * -xSize) + xHalf;
		activePlaneVertsSagittalTexture[4] = -yHalf - (float)(ySize / 2);
		activePlaneVertsSagittalTexture[5] = zHalf + (float)(zSize / 2);
		activePlaneVertsSagittalTexture[6] = (float)(xSlice * -xSize) + xHalf;
		activePlaneVertsSagittalTexture[7] = yHalf - (float)(ySize / 2);
		activePlaneVertsSagittalTexture[8] = zHalf + (float)(zSize / 2);
		activePlaneVertsSagittalTexture[9] = (float)(xSlice * -xSize) + xHalf;
		activePlaneVertsSagittalTexture[10] = yHalf - (float)(ySize / 2);
		activePlaneVertsSagittalTexture[11] = -zHalf + (float)(zSize / 2);
		
		//and update the viewer
		updateActivePlaneViews();
	}
	
	//updates active plane views
	public void updateActivePlaneViews() {
		// The first mode whose flag is set decides visibility, in the order all planes, main
		// plane, cut planes, then none.
		if(isShowingAllPlanes)
		{
			//update active planes
			activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(true);
			activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(true);
			activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(true);
		}
		//single plane activated
		else if(isShowingMainPlane) {
			// A mainDirection outside 0 to 2 leaves every active plane's visibility as it was.
			if (mainDirection == 0) { //axial
				activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(true);
				activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(false);
				activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(false);
			} else if (mainDirection == 1) { //coronal
				activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(false);
				activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(true);
				activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(false);	
			} else if (mainDirection == 2) { //sagittal
				activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(false);
				activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(false);
				activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(true);	
			}
		}
		else if(isShowingCutPlanes)
		{
			//update cut planes
			activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(isUsingAxialCutPlane);
			activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(isUsingCoronalCutPlane);
			activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(isUsingSagittalCutPlane);
		} else {
			//turn all off
			activePlanesAxial.getAppearance().getRenderingAttributes().setVisible(false);
			activePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(false);
			activePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(false);
		}
	}
	
	//updates the surface textures
	public void updateTextures()
	{
		viewer.updateSurfaceTextures(false);
	}
	
	//updates texture visibility
	public void updateTextureVisibility()
	{
		//do nothing in dummy mode
		if(!usesDummyViewer())
		{
			// Texture planes follow only the cut plane flags and the surface and texture toggles.
			// isShowingAllPlanes and isShowingMainPlane have no effect on them.
			texturePlanesAxial.getAppearance().getRenderingAttributes().setVisible(isUsingAxialCutPlane && isShowingSurface && isShowingTextures);
			texturePlanesCoronal.getAppearance().getRenderingAttributes().setVisible(isUsingCoronalCutPlane && isShowingSurface && isShowingTextures);
			texturePlanesSagittal.getAppearance().getRenderingAttributes().setVisible(isUsingSagittalCutPlane && isShowingSurface && isShowingTextures);
		}
	}
}
