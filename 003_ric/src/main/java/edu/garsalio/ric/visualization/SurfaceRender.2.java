package edu.garsalio.ric.visualization;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;
import com.sun.j3d.utils.universe.SimpleUniverse;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.utilities.ProgressBar;

import java.awt.Color;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.J3DBuffer;
import javax.media.j3d.Material;
import javax.media.j3d.ModelClip;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleStripArray;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

@SuppressWarnings("serial")
public class SurfaceRender extends Canvas3D implements MouseListener,
		MouseMotionListener, MouseWheelListener, ViewerAssociated,
		SurfaceController, OverlayListener, SurfaceBuilder, MangoViewer,
		Capturable, SurfaceScalarsBuilderListener, CoordinateConverter {

	private MangoSurfaceViewer viewer;
	private SimpleUniverse universe;
	private SurfaceViewerFrame frame;
	private String name;
	private Object toolBoxState;

	private Shape3D axialShape;
	private Shape3D coronalShape;
	private Shape3D sagittalShape;
	private BranchGroup bg1;
	private BranchGroup bg2;
	private BranchGroup bg3;
	private TransformGroup coronalTransformGroup;
	private TransformGroup axialTransformGroup;
	private TransformGroup sagittalTransformGroup;
	private Transform3D userTransform;
	private Transform3D userTransformTemp;
	private Transform3D userTransformInverse;
	private BranchGroup pickingBranchGroup;

	private TransformGroup tgRotate;
	private OrderedGroup orderedGroup;
	private ModelClip axialModClip;
	private ModelClip coronalModClip;
	private ModelClip sagittalModClip;
	private Color3f color;
	private Appearance[] surfaceApps;
	private Material material;
	private ColoringAttributes ca;

	private Transform3D rememberedRotation;
	private Transform3D rememberedZoom;
	private Transform3D rememberedZoomScroll;
	private Transform3D rememberedTranslate;

	private String buildString;

	private Vector<SurfaceOverlay> overlays = new Vector<SurfaceOverlay>();

	private Background background;
	private View view;

	private SurfaceOverlayLoader rebuildLoader;
	private SurfacePicker picker;
	private TreeMap<String, SurfaceShape> addedShapes = new TreeMap<String, SurfaceShape>();
	private TreeMap<Integer, Marker> allMarkers = new TreeMap<Integer, Marker>();
	private TreeMap<Integer, MarkerLine> allMarkerLines = new TreeMap<Integer, MarkerLine>();

	private boolean initialized;
	private boolean isUsingAxialCutPlane;
	private boolean isUsingCoronalCutPlane;
	private boolean isUsingSagittalCutPlane;
	private boolean isCreating;
	private boolean isShowingSurface;
	private boolean isKilled;
	private boolean ignoreVertexColors;
	private boolean addOverlaysWhenFinishedBuilding;
	private boolean settingFromFile;

	public void addShapeFromFile(J3DBuffer allPoints, J3DBuffer allNormals,
										  int[] triangles, String readName, float[] color, boolean asIndices,
										  Vector<SurfaceOverlay> overlays) {

		TriangleStripArray triArray;
		IndexedTriangleArray indexedTriArray;
		GeometryInfo gi;

		// coordinates, 3-component colors, by-reference data with index-only access
		int bits = 2693;

		// The buffer holds three floats per point, so the point count is its limit divided by
		// three; 30 floats give 10 points.
		int numPointValues = allPoints.getBuffer().limit();
		int numPoints = numPointValues/3;
		int numTriangles = 0;
		indexedTriArray = null;
		triArray = null;
		gi = null;
		J3DBuffer allColors = null;
		boolean hasOverlays = overlays != null && overlays.size() > 0;
		SurfaceOverlay[] soRearranged = null;
		int allBits = bits;
		// The normals bit is added only when indexed input actually carries normals; otherwise
		// NormalGenerator supplies them after the GeometryInfo is built.
		if ( asIndices && (allNormals != null && allNormals.getBuffer().limit() > 0) ) {
			// normals
			allBits |= 2;
		}

		// Scalars go into the color buffer only for indexed input with overlays; strip-count input
		// keeps its overlays unchanged and gets an empty color buffer.
		if (hasOverlays && asIndices) {
			//we are ignoring vertex colors so let's give SurfaceOverlay the place where colors are normally stored
			//in case it wants to save that data later
			ByteBuffer colorsBufferByte = ByteBuffer.allocateDirect(numPointValues*4);
			// Java3D by-reference NIO buffers must be direct and in native byte order, or the data
			// is read wrongly.
			colorsBufferByte.order(ByteOrder.nativeOrder());
			FloatBuffer colorsBufferFloat = colorsBufferByte.asFloatBuffer();
			colorsBufferFloat.position(0);

			//let's put the scalar data into the vertex colors so that we can pick the shape and have those vertices report the correct values
			//we need to decide if there are 1 or more scalar arrays associated with the shape
			soRearranged = new SurfaceOverlay[3];
			int index = 0;
			Enumeration<SurfaceOverlay> en = overlays.elements();
			// At most the first three overlays are kept, one per color component; any further
			// overlays are dropped on the indexed path.
			while (en.hasMoreElements() && index < 3) {
				soRearranged[index++] = en.nextElement();
			}

			//lets put the first scalar set into the vertex colors
			for (int ctr=0; ctr < numPoints; ctr++) {
				for (int ctrS=0; ctrS < 3; ctrS++) {
					if (soRearranged[0] != null) {
						colorsBufferFloat.put(soRearranged[0].getScalars().get(ctr));
					} else {
						colorsBufferFloat.put(0f);
					}
				}

			}


			allColors = new J3DBuffer(colorsBufferFloat);

		} else {
			//we'll have to fill this in so that Java3D does not complain about not having enough colors for each point
			ByteBuffer colorsBufferByte = ByteBuffer.allocateDirect(numPointValues*4);
			colorsBufferByte.order(ByteOrder.nativeOrder());
			FloatBuffer colorsBufferFloat = colorsBufferByte.asFloatBuffer();

			allColors = new J3DBuffer(colorsBufferFloat);

		}


		if ( asIndices ) {
			// Indexed input lists three indices per triangle, so 12 indices give 4 triangles.
			numTriangles = triangles.length/3;
			if (allNormals != null && allNormals.getBuffer().limit() > 0) {

				//no need to regenerate normals
				indexedTriArray = new IndexedTriangleArray(numPointValues/3, allBits, triangles.length);
				indexedTriArray.setCoordRefBuffer(allPoints);
				indexedTriArray.setCoordinateIndices(0, triangles);
				indexedTriArray.setNormalRefBuffer(allNormals);
				indexedTriArray.setColorRefBuffer(allColors);
				gi = new GeometryInfo(indexedTriArray);


			} else {

				indexedTriArray = new IndexedTriangleArray(numPointValues/3, allBits, triangles.length);
				indexedTriArray.setCoordRefBuffer(allPoints);
				indexedTriArray.setCoordinateIndices(0, triangles);
				indexedTriArray.setColorRefBuffer(allColors);
				gi = new GeometryInfo(indexedTriArray);

				NormalGenerator ng = new NormalGenerator();
				ng.generateNormals(gi);
			}


			Stripifier st = new Stripifier();
			st.stripify(gi);
			// Asking for by-reference NIO output keeps the colors in a FloatBuffer, which the
			// overlay step below relies on when it casts getColorRefBuffer().
			triArray = (TriangleStripArray)gi.getGeometryArray(true, false, true);
		} else {
			// Here triangles holds strip lengths, and a strip of n vertices gives n-2 triangles;
			// lengths {5, 3, 2} give 3+1+0 = 4.
			numTriangles = 0;
			for (int ctr=0; ctr < triangles.length; ctr++) {
				if ( triangles[ctr] >= 3 ) {
					numTriangles += ( triangles[ctr]-2 );
				}
			}

			// drop index-only access and add normals
			triArray = new TriangleStripArray(numPointValues/3, (allBits & ~0x200) | 2, triangles);
			triArray.setCoordRefBuffer(allPoints);
			triArray.setNormalRefBuffer(allNormals);
			triArray.setColorRefBuffer(allColors);

		}
		triArray.setCapability(21);
		triArray.setCapability(19);

		Shape3D shape3d = new Shape3D(triArray, new Appearance());
		shape3d.setCapability(12);
		shape3d.setCapability(13);

		// color must hold at least three components.
		SurfaceShape surfaceShape = new SurfaceShape(shape3d, this, new Color3f(color[0], color[1], color[2]), readName );
		surfaceShape.setNumTriangles(numTriangles);
		surfaceShape.setBuildTime(-1L);

		if ( hasOverlays ) {

			if ( asIndices ) {
				for (int ctrS=0; ctrS < 3; ctrS++) {
					if (soRearranged[ctrS] != null) {
						//lets put the scalar values into their own buffer so we can chop out just the values we want
						FloatBuffer colorsBufferFloat = (FloatBuffer)triArray.getColorRefBuffer().getBuffer();
						// Scalars are read back from the stripified color buffer, so each
						// overlay's values follow the vertex order of the rebuilt strip array
						// rather than the input points.
						int scalarsNewCount = colorsBufferFloat.capacity()/3;
						ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(scalarsNewCount*4);
						scalarsBufferByte.order(ByteOrder.nativeOrder());
						FloatBuffer scalarsBufferFloat = scalarsBufferByte.asFloatBuffer();
						for (int ctr=0; ctr < scalarsNewCount; ctr++) {
							scalarsBufferFloat.put(ctr, colorsBufferFloat.get(ctr*3+ctrS));
						}
						soRearranged[ctrS].setScalars(scalarsBufferFloat);

						surfaceShape.addSurfaceOverlay(soRearranged[ctrS]);
					}
				}
			} else {
				Enumeration<SurfaceOverlay> en = overlays.elements();
				while ( en.hasMoreElements() ) {
					surfaceShape.addSurfaceOverlay(en.nextElement());
				}
			}

			//the SurfaceOverlay takes control of the vertex colors
			surfaceShape.setIgnoreVertexColors(false);

		} else {
			//we don't have any overlays to keep track of so just set the object to ignore any vertex color info it might have
			surfaceShape.setIgnoreVertexColors(true);
		}

		addShape(surfaceShape, null);

	}

	public void addShape(SurfaceShape aShape) {

		addShape(aShape, null);

	}

	/**
	 * Attaches the shape under the rotation group, gives it a name not already in use and
	 * refreshes the view and the frame menus.
	 */
	protected void addShape(SurfaceShape aShape, ProgressBar pb) {

		BranchGroup tempGroup = new BranchGroup();
		aShape.setBranch(tempGroup);

		TransformGroup tempTransformGroup = new TransformGroup();
		tempTransformGroup.setCapability(17);
		tempTransformGroup.setCapability(18);
		aShape.setTransformGroup(tempTransformGroup);

		tempGroup.addChild(tempTransformGroup);
		tempTransformGroup.addChild(aShape.getShape());

		tgRotate.addChild(tempGroup);

		String overlayName = aShape.getName();
		String name = overlayName;
		// Duplicate names get a counter starting at 2: "Surf", then "Surf (2)", then "Surf (3)".
		// The shape itself is renamed before it is stored.
		int ctr = 2;
		while (addedShapes.get(name) != null) {
			name = overlayName + " (" + ctr + ")";
			ctr++;
		}
		aShape.setName(name);
		addedShapes.put(name, aShape);

		if (pb != null) {

			pb.setValue(pb.getMax());

		}

		updateSurface();
		addedShapeOverlayChanged(aShape, null);
		repaint();
		frame.updateMenu();
		frame.updateShapesMenu();

	}

	/**
	 * An unknown name is ignored.
	 */
	public void removeShape(String overlayName) {

		SurfaceShape shape = addedShapes.remove(overlayName);
		if (shape != null) {
			shape.getShape().removeAllGeometries();
			shape.removeAllSurfaceOverlays();
			shape.clear();
		}


	}

	public void removeAllShapes() {

		// The map is cleared only after the loop, so its values are never changed while they are
		// being iterated.
		Collection<SurfaceShape> values = addedShapes.values();
		Iterator<SurfaceShape> it = values.iterator();
		SurfaceShape shape;
		while (it.hasNext()) {
			shape = it.next();
			shape.getShape().removeAllGeometries();
			shape.removeAllSurfaceOverlays();
			shape.clear();
		}
		addedShapes.clear();

	}

	protected void updateAllShapesVisibility() {

		if (addedShapes.size() > 0) {
			Iterator<SurfaceShape> it = addedShapes.values().iterator();
			while (it.hasNext()) {
				it.next().updateVisible();
			}
		}

		if (allMarkers.size() > 0) {
			Iterator<Marker> it = getMarkers().iterator();
			while (it.hasNext()) {
				it.next().updateVisible();
			}
		}

		if (allMarkerLines.size() > 0) {
			Iterator<MarkerLine> it = getMarkerLines().iterator();
			while (it.hasNext()) {
				it.next().updateVisible();
			}
		}

	}

	public TreeMap<String, SurfaceShape> getAddedShapesMap() {

		return addedShapes;

	}

	/**
	 * updateSurface runs both before and after the visibility changes.
	 */
	protected void updateSurfaceVisibility() {

		updateTextureVisibility();
		updateActivePlaneViews();
		updateModelClips();
		updateTextures();
		updateSurface();

		// When the surface is hidden, all three cut shapes are hidden together; otherwise
		// updateShapeVisibility decides for each one.
		if (!isShowingSurface) {
			axialShape.getAppearance().getRenderingAttributes().setVisible(
					isShowingSurface);
			coronalShape.getAppearance().getRenderingAttributes().setVisible(
					isShowingSurface);
			sagittalShape.getAppearance().getRenderingAttributes().setVisible(
					isShowingSurface);

		} else {

			updateShapeVisibility();

		}

		updateSurface();

	}

	public void setCreatingState(boolean bool) {
		isCreating = bool;
	}


	/**
	 * Always 0.1, whatever the build parameters are.
	 */
	public double calculateDecimationError() {
		return .1;
	}

	public boolean close() {

		frame.setTitle("Closing...");
		clear();
		return true;
	}

	public void clear() {

		clear(true);

	}

	/**
	 * Rendering and the view are stopped before any geometry is dropped. Afterwards most fields
	 * are null, so this instance cannot be used again.
	 */
	public void clear(boolean doPause) {

		try {
			stopRenderer();

			universe.getViewer().getView().stopBehaviorScheduler();
			universe.getViewer().getView().stopView();

			Collection<SurfaceShape> values = addedShapes.values();
			if (values != null) {
				Iterator<SurfaceShape> it = values.iterator();
				SurfaceShape shape;
				while (it.hasNext()) {
					shape = it.next();
					shape.clear();
				}
			}
			addedShapes.clear();
			addedShapes = null;

			if (axialShape != null)
				axialShape.removeAllGeometries();
			if (coronalShape != null)
				coronalShape.removeAllGeometries();
			if (sagittalShape != null)
				sagittalShape.removeAllGeometries();
			axialShape = null;
			coronalShape = null;
			sagittalShape = null;
			pickingBranchGroup = null;
			bg3 = null;
			bg2 = null;
			bg1 = null;
			tgRotate = null;
			orderedGroup = null;
			sagittalModClip = null;
			coronalModClip = null;
			axialModClip = null;
			surfaceApps = null;
			material = null;
			ca = null;
			universe.getViewer().getView().removeCanvas3D(this);

			frame.clear();

			if (usesDummyViewer()) {
				viewer.getMangoExecutive().removeViewer(this);
				if (viewer.getMangoExecutive().isExiting())
					viewer.getMangoExecutive().closeNextViewer();
			}
			if (universe != null) {
				universe.cleanup();
			}

			// The pause lasts 750 ms and runs only when doPause is true.
			if (doPause)
				try {
					//give the surface viewer time to close
					Thread.sleep(750);
				} catch (Exception ex) {
				}

			viewer = null;
			frame = null;
			universe = null;
			name = null;
			toolBoxState = null;

			sagittalTransformGroup = null;
			axialTransformGroup = null;
			coronalTransformGroup = null;
			userTransformInverse = null;
			userTransformTemp = null;
			userTransform = null;
			color = null;

			rememberedTranslate = null;

			rememberedZoomScroll = null;

			rememberedZoom = null;

			rememberedRotation = null;

			if (overlays != null) {
				overlays.clear();
				overlays = null;
			}

			background = null;
			view = null;
			rebuildLoader = null;
			picker = null;

			return;

		} catch (Exception ex) {
			System.err.println("SurfaceRender.clear(): " + ex.getMessage());
		} catch (Error er) {
			System.err.println("SurfaceRender.clear(): " + er.getMessage());
		}

	}

	public void rebuildSurface(SurfaceBuildParameters params) {

		//this method assumes all overlays have been removed!

		buildSurface(params);

	}

	/**
	 * The flags and the base color are reset before the factory starts, because the factory calls
	 * back into this object.
	 */
	public void buildSurface(SurfaceBuildParameters params) {

		isCreating = true;
		isKilled = false;
		addOverlaysWhenFinishedBuilding = true;
		resetColorData();

		SurfaceFactory factory = new SurfaceFactory(this, this, viewer
				.getVolume(), params);

		factory.createSurface();

	}

	/**
	 * The base color is the lookup table's minimum color when that is not gray, otherwise its
	 * maximum color when that is not gray, and otherwise white. A black-to-white table gives
	 * white, and a table starting at red gives red.
	 */
	public void resetColorData() {

		ignoreVertexColors = true;

		if ((viewer != null) && (viewer.getScreenVolume() != null)) {

			Color colorMin = viewer.getScreenVolume().getLookupTableManager()
					.getMinimumColor();
			Color colorMax = viewer.getScreenVolume().getLookupTableManager()
					.getMaximumColor();

			if ((colorMin.getRed() == colorMin.getGreen())
					&& (colorMin.getGreen() == colorMin.getBlue())) {

				if ((colorMax.getRed() == colorMax.getGreen())
						&& (colorMax.getGreen() == colorMax.getBlue())) {

					color = new Color3f(Color.WHITE);

				} else {

					color = new Color3f(colorMax);

				}

			} else {

				color = new Color3f(colorMin);

			}

		} else {

			color = new Color3f(Color.WHITE);

		}

	}

	public void setBuildString(String string) {
		buildString = string;
	}

	public String getBuildString() {
		return buildString;
	}

	private void letThereBeLightAgain(float[] rotation, float[] zoom,
			float[] zoomScroll, float[] translation, Shape3D aShapeAxial) {

		// Cut planes are turned off because a new geometry replaces the old one.
		isUsingCoronalCutPlane = false;
		isUsingAxialCutPlane = false;
		isUsingSagittalCutPlane = false;

		viewer.updateSurface();

		try {

			if (!settingFromFile) {
				removeAllSurfaceOverlays();
			}

			// All three cut shapes share the one geometry and are clipped separately.
			axialShape.setGeometry(aShapeAxial.getGeometry());
			coronalShape.setGeometry(aShapeAxial.getGeometry());
			sagittalShape.setGeometry(aShapeAxial.getGeometry());
			initialized = true;
			updateSurface();
			updateAppearance();
			frame.updateMenu();
			repaint();

			updatePosition(rotation, zoom, zoomScroll, translation);

			// isCreating is cleared only when the steps above succeed, but the vertex-color
			// setting below is applied either way.
			isCreating = false;

		} catch (Exception ex) {

			System.err.println("letThereBeLightAgain(): " + ex.getMessage());

		}

		axialShape.getAppearance().getRenderingAttributes()
				.setIgnoreVertexColors(ignoreVertexColors);
		coronalShape.getAppearance().getRenderingAttributes()
				.setIgnoreVertexColors(ignoreVertexColors);
		sagittalShape.getAppearance().getRenderingAttributes()
				.setIgnoreVertexColors(ignoreVertexColors);
		viewer.updateSurface();
		updateAppearance();

	}

	public Shape3D getShape3D() {

		return axialShape;
	}

	public SurfaceData getSurfaceData() {

		SurfaceData baseSurface = null;

		// Java3D 3.1 is given copied arrays and other versions the NIO buffers.
		if (isJava3D_3_1()) {
			baseSurface = new SurfaceData(getPointsArray(), getNormalsArray(),
					getStripCounts(), getSavedRotation(), getSavedZoom(),
					getSavedZoomScroll(), getSavedTranslation(), viewer
							.getImageTitle(), new float[] { color.x, color.y,
							color.z }, false);
		} else {
			baseSurface = new SurfaceData(getPointsBuffer(),
					getNormalsBuffer(), getStripCounts(), getSavedRotation(),
					getSavedZoom(), getSavedZoomScroll(), getSavedTranslation(),
					viewer.getImageTitle(), new float[] { color.x, color.y,
							color.z }, false);
		}

		baseSurface.setSurfaceOverlays(overlays);

		return baseSurface;

	}

	public SurfaceData[] getAllData() {

		// Slot 0 is the base surface, which also carries the markers. The added shapes follow in
		// ascending name order, since the map is a TreeMap.
		int totalSurfaces = 1 + addedShapes.size();
		SurfaceData[] allSurfaceData = new SurfaceData[totalSurfaces];
		int index = 0;
		SurfaceData baseSurface = getSurfaceData();
		baseSurface.setShapeData(getAllShapeData());
		allSurfaceData[index++] = baseSurface;

		Iterator<SurfaceShape> it;
		SurfaceShape shape;
		SurfaceData surface;

		if (addedShapes.size() > 0) {
			Collection<SurfaceShape> values = addedShapes.values();
			it = values.iterator();
			while (it.hasNext()) {

				shape = it.next();
				surface = shape.getSurfaceData();
				allSurfaceData[index++] = surface;

			}
		}

		return allSurfaceData;

	}

	/**
	 * Returns null rather than an empty array when there are no markers or lines. Markers come
	 * first, then lines, each in key order.
	 */
	public ShapeData[] getAllShapeData() {

		ShapeData[] allShapes = null;
		int numShapes = allMarkers.size() + allMarkerLines.size();
		int ctr = 0;

		if (numShapes > 0) {
			allShapes = new ShapeData[numShapes];

			Iterator<Marker> itMarkers = allMarkers.values().iterator();
			Marker marker;
			ShapeData sd;
			while (itMarkers.hasNext()) {
				marker = itMarkers.next();
				sd = new ShapeData(new Point3d[] { marker.getPoint() }, marker.getColorArray() );
				sd.setOnSurface(marker.isFromSurface());
				allShapes[ctr++] = sd;
			}

			Iterator<MarkerLine> itLines = allMarkerLines.values().iterator();
			MarkerLine line;
			while (itLines.hasNext()) {

				line = itLines.next();
				sd = new ShapeData( line.getPoints(), line.getColorArray() );
				sd.setOnSurface(line.isSurfaceLine());
				allShapes[ctr++] = sd;
			}

		}

		return allShapes;

	}

	public void setShapeData(ShapeData[] data) {

		if (data != null) {

			Color3f col;
			Marker marker;
			MarkerLine markerLine;
			for (int ctr = 0; ctr < data.length; ctr++) {

				// A single point becomes a marker, and anything else becomes a marker line.
				if (data[ctr].getPoints().length == 1) {

					col = new Color3f(data[ctr].getColor());
					marker = addMarker(data[ctr].getPoints()[0], getColorIndex(col.get()), null, getUserTransform(), data[ctr].isOnSurface() );
					addROIPointInSliceViewer(marker);

				} else {

					col = new Color3f(data[ctr].getColor());
					markerLine = addMarkerLine(data[ctr].getPoints(), getColorIndex(col.get()), null, getUserTransform() );

					if ( data[ctr].isOnSurface() ) {
					// The cut-plane point of a surface line sits at its middle point, so 5 points
					// give index 2.
					Point3d[] points = markerLine.getPoints();
					Marker cutPlanePoint = new Marker(this, points[points.length/2], ScreenSlice.roiColors[getColorIndex(col.get())] );
					markerLine.setCutPlanePoint(cutPlanePoint);
					cutPlanePoint.setSurfaceLine(markerLine);
					orderedGroup.addChild(cutPlanePoint.getBranchGroup());
					}

					if ( !markerLine.isSurfaceLine() ) {
						addROILineInSliceViewer(markerLine);
					}
				}

			}

		}

	}

	/**
	 * Returns the first ROI color equal to col, or -1 when none matches.
	 */
	public int getColorIndex(Color col) {

		for (int ctr = 0; ctr < ScreenSlice.roiColors.length; ctr++) {
			if (ScreenSlice.roiColors[ctr].equals(col)) { return ctr; }
		}
		return -1;

	}

}
