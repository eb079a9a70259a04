package edu.garsalio.ric.visualization;

import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseZoom;
import com.sun.j3d.utils.universe.SimpleUniverse;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.ViewerAssociated;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ModelClip;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * Java3D canvas that builds and owns the surface scene graph, and turns mouse input into rotate,
 * zoom and translate changes on it.
 */
public class SurfaceRender extends Canvas3D implements MouseListener, MouseMotionListener, MouseWheelListener, ViewerAssociated, SurfaceController, OverlayListener, SurfaceBuilder, MangoViewer, Capturable, SurfaceScalarsBuilderListener, CoordinateConverter {
	

	//Misc
	private MangoSurfaceViewer viewer;
	private SimpleUniverse universe;
	private SurfaceViewerFrame frame;

	//Shapes
	private Shape3D axialShape;

	private Shape3D coronalShape;
	private Shape3D sagittalShape;

	//Branch groups
	private BranchGroup bg1;
	private BranchGroup bg2;
	private BranchGroup bg3;
	private TransformGroup coronalTransformGroup;
	private TransformGroup axialTransformGroup;
	private TransformGroup sagittalTransformGroup;

	private Transform3D userTransform;

	private BranchGroup pickingBranchGroup;

	private TransformGroup tgRotate;
	private OrderedGroup orderedGroup;

	//Model clips (sectioning planes)
	private ModelClip axialModClip;
	private ModelClip coronalModClip;
	private ModelClip sagittalModClip;

	//Surface overlays
	private Vector<SurfaceOverlay> overlays = new Vector<SurfaceOverlay>();

	//Misc
	private Background background;
	private View view;
	
	private Vector<Point3d> debuggingMarkers = new Vector<Point3d>();
	
	//Active planes and crosshairs
	private BranchGroup planesGroupAxial;
	private BranchGroup planesGroupCoronal;
	private BranchGroup planesGroupSagittal;
	private Shape3D activePlanesAxial;
	private Shape3D activePlanesCoronal;
	private Shape3D activePlanesSagittal;
	private Shape3D crosshairLineZ;
	private Shape3D crosshairLineY;
	private Shape3D crosshairLineX;
	private Point3d currentCoordinate;
	
	private float scale;
	
	private int xDim;
	private int yDim;
	private int zDim;

	//Orientation markers (L, R, A, P, S, I)
	private TransformGroup tgOrientationSup;
	private TransformGroup tgOrientationInf;
	private TransformGroup tgOrientationAnt;
	private TransformGroup tgOrientationPost;
	private TransformGroup tgOrientationLeft;
	private TransformGroup tgOrientationRight;
	
	private boolean initialized;
	
	//Surface rendered texture
	private Shape3D texturePlanesAxial;
	private Shape3D texturePlanesCoronal;
	private Shape3D texturePlanesSagittal;
	
	private ModelClip axialTextureModClip;
	private ModelClip coronalTextureModClip;
	private ModelClip sagittalTextureModClip;
	
	private BufferedImage textureImageAxial;
	private BufferedImage textureImageCoronal;
	private BufferedImage textureImageSagittal;
	
	private TransformGroup axialTextureGroup;
	private TransformGroup coronalTextureGroup;
	private TransformGroup sagittalTextureGroup;

	//Transform matrices
	private TransformGroup tgTranslate;
	private Transform3D transformTranslate;
	private TransformGroup tgZoom;
	private Transform3D transformZoom;
	private TransformGroup tgZoomScroll;
	private Transform3D transformZoomScroll;
	private Transform3D transformRotate;

	private boolean isPressed;

	//Flags, for which cutting planes are turned on
	private boolean isUsingAxialCutPlane;
	private boolean isUsingCoronalCutPlane;
	private boolean isUsingSagittalCutPlane;
	
	private double initialZoom;
	
	private int pickedOctant;
	
	//Power-of-two texture sizes
	private int textureXdim;
	private int textureYdim;
	private int textureZdim;
	
	private boolean isCreating;

	public static final Color3f DEFAULT_BACKGROUND = new Color3f(Color.GRAY);

	//Initial rotation of the view
	public static final double[] INITIAL_ROTATE = {+0.6198046976692532, +0.7731783344908192, +0.13430338722899293, +0.0, -0.45662307201087715, +0.2161369828098733, +0.863006474349568, +0.0, +0.6382299795955513, -0.5962214921787877, +0.4870137835930525, +0.0, +0.0, +0.0, +0.0, +1.0};
	
	/**
	 * Called when an overlay finishes building. While rebuildLoader is set, the overlays are being
	 * rebuilt one after another. Otherwise a single new overlay has finished, so it is added and
	 * all overlays are remade.
	 */
	public void finishedBuildingSurfaceOverlay(SurfaceOverlay so) {
		if (rebuildLoader != null) {
			// The rebuild chain ends only when the finished overlay equals the last element of
			// overlays. Until then each completion starts the next one.
			if (overlays.lastElement().equals(so)) {
				remakeSurfaceOverlays();
				rebuildLoader = null;
			} else {
				rebuildLoader.doNext();
			}
		} else {
			//Not rebuilding all, so we need to re-make it
			addSurfaceOverlay(so);
			remakeSurfaceOverlays();
		}
	}
	
	private SurfaceOverlayLoader rebuildLoader;
	
	/**
	 * Setting rebuildLoader is what puts finishedBuildingSurfaceOverlay into rebuild mode. It
	 * stays set until the last overlay reports back.
	 */
	public void searchAllSurfaceOverlays(float distance) {
		rebuildLoader = new SurfaceOverlayLoader(overlays, this, this, distance);
		rebuildLoader.doNext();
	}

	//Builds the scene graph and the view
	public void letThereBeLight(float[] rotation, float[] zoom, float[] zoomScroll, float[] translation) {

		// Builds the whole scene graph and attaches it to this canvas. Nesting from the root is
		// tgTranslate, then tgZoomScroll if wheel zoom exists, then tgZoom, then tgRotate, then
		// all content. On an exception the graph may be partly built, and the steps after the
		// catch still run.
		try {
			bg1 = new BranchGroup();
			pickingBranchGroup = bg1;

			coronalTransformGroup = new TransformGroup();
			Transform3D coronalTransformTransform = new Transform3D(new double[] {
					1, 0, 0, 0, 
					0, 1, 0, 0, 
					0, 0, 1, 0, 
					0, 0, 0, 1 });
			coronalTransformGroup.setTransform(coronalTransformTransform);
			coronalTransformGroup.addChild(coronalShape);
			// Read/write capabilities must be set before the graph goes live. After that, later
			// transform changes on this group would throw.
			coronalTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			coronalTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			coronalModClip = makeModelClip();

			bg1.addChild(coronalTransformGroup);
			// Clip plane index per orientation: 0 for coronal, 1 for axial, 2 for sagittal.
			// updateShapeVisibility uses the same indices.
			coronalModClip.setEnable(0, true);
			// The clip's scope is the branch group holding both the clip and its shape, so each
			// plane cuts only its own copy of the surface.
			coronalModClip.addScope(bg1);
			bg1.addChild(coronalModClip);

			bg2 = new BranchGroup();

			axialTransformGroup = new TransformGroup();
			Transform3D axialTransformTransform = new Transform3D(new double[] {
					1, 0, 0, 0,
					0, 1, 0, 0,
					0, 0, 1, 0, 
					0, 0, 0, 1 });
			axialTransformGroup.setTransform(axialTransformTransform);
			axialTransformGroup.addChild(axialShape);
			axialTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			axialTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			axialModClip = makeModelClip();

			bg2.addChild(axialTransformGroup);
			axialModClip.setEnable(1, true);
			axialModClip.addScope(bg2);
			bg2.addChild(axialModClip);

			bg3 = new BranchGroup();

			sagittalTransformGroup = new TransformGroup();
			Transform3D sagittalTransformTransform = new Transform3D(new double[] {
					1, 0, 0, 0,
					0, 1, 0, 0,
					0, 0, 1, 0,
					0, 0, 0, 1 });
			sagittalTransformGroup.setTransform(sagittalTransformTransform);
			sagittalTransformGroup.addChild(sagittalShape);
			sagittalTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			sagittalTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			sagittalModClip = makeModelClip();

			bg3.addChild(sagittalTransformGroup);
			sagittalModClip.setEnable(2, true);
			sagittalModClip.addScope(bg3);
			bg3.addChild(sagittalModClip);

			//Active planes
			makeActivePlane(0);
			makeActivePlane(1);
			makeActivePlane(2);

			//Crosshair lines
			makeCrosshairLine(0);
			makeCrosshairLine(1);
			makeCrosshairLine(2);

			viewer.updateActivePlanes(true);

			updateCrosshairsVisibility();
			updateShapeVisibility();
			
			//Surface rendered texture images
			makeTextureImages();

			//Render surface texture images
			makeTexturePlane(0);
			makeTexturePlane(1);
			makeTexturePlane(2);

			//Flip the textures
			axialTextureGroup = new TransformGroup();
			// Negating x and y turns the axial texture 180 degrees about z. The negated x and y in
			// updatePickedOctant line up with this.
			Transform3D axialTextureTransform = new Transform3D(new double[] { 
					-1, 0, 0, 0, 
					0, -1, 0, 0, 
					0, 0, 1, 0, 
					0, 0, 0, 1 });
			axialTextureGroup.setTransform(axialTextureTransform);
			axialTextureGroup.addChild(texturePlanesAxial);
			
			axialTextureModClip = makeModelClip();
			axialTextureModClip.addScope(axialTextureGroup);
			axialTextureGroup.addChild(axialTextureModClip);

			coronalTextureGroup = new TransformGroup();
			// The coronal texture is mirrored in x only. The sagittal texture below keeps the
			// identity.
			Transform3D coronalTextureTransform = new Transform3D(new double[] { 
					-1, 0, 0, 0, 
					 0, 1, 0, 0, 
					 0, 0, 1, 0, 
					 0, 0, 0, 1 });
			coronalTextureGroup.setTransform(coronalTextureTransform);
			coronalTextureGroup.addChild(texturePlanesCoronal);
			
			coronalTextureModClip = makeModelClip();
			coronalTextureModClip.addScope(coronalTextureGroup);
			coronalTextureGroup.addChild(coronalTextureModClip);

			sagittalTextureGroup = new TransformGroup();
			Transform3D sagittalTextureTransform = new Transform3D(new double[] { 
					1, 0, 0, 0, 
					0, 1, 0, 0, 
					0, 0, 1, 0, 
					0, 0, 0, 1 });
			sagittalTextureGroup.setTransform(sagittalTextureTransform);
			sagittalTextureGroup.addChild(texturePlanesSagittal);
			
			sagittalTextureModClip = makeModelClip();
			sagittalTextureModClip.addScope(sagittalTextureGroup);
			sagittalTextureGroup.addChild(sagittalTextureModClip);

			//Light source in the -z direction (direct lighting)
			DirectionalLight dl = new DirectionalLight(new Color3f(0.8f, 0.8f, 0.8f), new Vector3f(0, 0, -1f));
			// Lights, background and behaviors act only inside this 10000-radius sphere around the
			// origin. Geometry or a view outside it would go unlit and ignore the mouse.
			dl.setInfluencingBounds(new BoundingSphere(new Point3d(0, 0, 0), 10000d));

			//Root of the scene graph
			BranchGroup root = new BranchGroup();
			root.addChild(dl);

			//Add the background to the scene graph
			background = new Background(DEFAULT_BACKGROUND);
			background.setApplicationBounds(new BoundingSphere(new Point3d(0, 0, 0), 10000d));
			background.setCapability(Background.ALLOW_COLOR_WRITE);
			background.setCapability(Background.ALLOW_COLOR_READ);
			root.addChild(background);

			//Orientation labels (S, I, L, R, P, A)
			makeOrientation();
			updateOrientationVisibility();

			//Setup default rotation matrix
			tgRotate = new TransformGroup();
			tgRotate.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
			tgRotate.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			tgRotate.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			// INITIAL_ROTATE is a row-major 4x4 matrix with zero translation, so only its upper
			// 3x3 part rotates.
			transformRotate = new Transform3D(INITIAL_ROTATE);
			tgRotate.setTransform(transformRotate);
			tgRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tgRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			
			//Add rotate behavior to scene graph (click + drag mouse)
			MouseRotate behaviorRotate = new MouseRotate();
			// MouseRotate turns this factor into radians per dragged pixel. 100 pixels gives 0.75
			// radians.
			behaviorRotate.setFactor(0.0075);
			behaviorRotate.setTransformGroup(tgRotate);
			root.addChild(behaviorRotate);
			behaviorRotate.setSchedulingBounds(new BoundingSphere(new Point3d(0, 0, 0), 10000d));

			//Setup default zoom matrix
			tgZoom = new TransformGroup();
			// initialZoom sits in the z translation slot, so the starting zoom is a shift along z
			// and not a scale.
			transformZoom = new Transform3D(new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, initialZoom, 0, 0, 0, 1));
			tgZoom.setTransform(transformZoom);
			tgZoom.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tgZoom.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			//Add to scene graph. NBB: object can only be added once in scene graph
			tgZoom.addChild(tgRotate);

			//Add zoom behavior to scene graph (click + drag mouse)
			MouseZoom behaviorZoom = new MouseZoom();
			behaviorZoom.setTransformGroup(tgZoom);
			root.addChild(behaviorZoom);
			behaviorZoom.setSchedulingBounds(new BoundingSphere(new Point3d(0, 0, 0), 10000d));
			behaviorZoom.setFactor(scale);

			//Enable mouse-wheel zoom where the behavior class is available
			boolean canMouseWheelZoom = false;
			// MouseWheelZoom is looked up by name and used through reflection, so the code still
			// runs when the class is absent. Without it, wheel zoom is skipped and the rest of the
			// graph is built unchanged.
			try {
				Class.forName("com.sun.j3d.utils.behaviors.mouse.MouseWheelZoom");
				canMouseWheelZoom = true;
			} catch (Exception ex) {
				System.err.println("Warning: no scrolling zoom capability");
			}

			tgZoomScroll = new TransformGroup();
			transformZoomScroll = new Transform3D();
			tgZoomScroll.setTransform(transformZoomScroll);
			tgZoomScroll.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tgZoomScroll.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			// A node can have only one parent. tgZoom goes under tgZoomScroll here, or directly
			// under tgTranslate below, never both.
			if (canMouseWheelZoom) {
				tgZoomScroll.addChild(tgZoom);
				Class<?> mwzClass = Class.forName("com.sun.j3d.utils.behaviors.mouse.MouseWheelZoom");
				Object mwz = mwzClass.newInstance();
				Method setTransformGroupMethod = mwzClass.getMethod("setTransformGroup", new Class[] { TransformGroup.class });
				setTransformGroupMethod.invoke(mwz, new Object[] { tgZoom });
				root.addChild((Node) mwz);
				BoundingSphere bs = new BoundingSphere(new Point3d(0, 0, 0), 10000d);
				Method setSchedulingBoundsMethod = mwzClass.getMethod("setSchedulingBounds", new Class[] { Bounds.class });
				setSchedulingBoundsMethod.invoke(mwz, new Object[] { bs });
				Method setFactorMethod = mwzClass.getMethod("setFactor", new Class[] { Double.TYPE });
				// Reflection needs a boxed Double for the primitive double parameter. The wheel
				// moves twice as far per step as a MouseZoom drag.
				setFactorMethod.invoke(mwz, new Object[] { new Double(scale * 2) });
			}

			//Setup default translation matrix
			tgTranslate = new TransformGroup();
			transformTranslate = new Transform3D();
			tgTranslate.setTransform(transformTranslate);
			tgTranslate.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tgTranslate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			//Add to scene graph. NBB: object can only be added once in scene graph
			if (canMouseWheelZoom) {
				// This picks whichever group ended up holding tgZoom, keeping a single path from
				// the root down to tgRotate.
				tgTranslate.addChild(tgZoomScroll);
			} else {
				tgTranslate.addChild(tgZoom);
			}

			//Add the translation group to the scene graph
			root.addChild(tgTranslate);

			//Add translate behavior to scene graph (click + drag mouse)
			MouseTranslate behaviorTranslate = new MouseTranslate();
			behaviorTranslate.setTransformGroup(tgTranslate);
			root.addChild(behaviorTranslate);
			behaviorTranslate.setSchedulingBounds(new BoundingSphere(new Point3d(0, 0, 0), 10000d));
			behaviorTranslate.setFactor(0.5 * scale);

			//This is the entrypoint for Java3D; use SimpleUniverse API since it's easiest
			universe = new SimpleUniverse(this);

			//Ordered group for the texture planes and crosshair lines
			orderedGroup = new OrderedGroup();
			// An OrderedGroup renders its children in insertion order. So the three texture planes
			// are drawn before the crosshair lines, and reordering these adds changes what is
			// drawn over what.
			orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
			orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
			orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
			orderedGroup.addChild(axialTextureGroup);
			orderedGroup.addChild(coronalTextureGroup);
			orderedGroup.addChild(sagittalTextureGroup);
			orderedGroup.addChild(crosshairLineZ);
			orderedGroup.addChild(crosshairLineY);
			orderedGroup.addChild(crosshairLineX);

			//These are the branchgroups that contain the active planes
			planesGroupAxial = new BranchGroup();
			planesGroupAxial.addChild(activePlanesAxial);

			planesGroupCoronal = new BranchGroup();
			planesGroupCoronal.addChild(activePlanesCoronal);

			planesGroupSagittal = new BranchGroup();
			planesGroupSagittal.addChild(activePlanesSagittal);

			// Add the shape group to the scene graph. NBB: anything added to the scene
			// graph is rendered
			tgRotate.addChild(planesGroupAxial);
			tgRotate.addChild(planesGroupCoronal);
			tgRotate.addChild(planesGroupSagittal);
			tgRotate.addChild(orderedGroup);
			tgRotate.addChild(tgOrientationLeft);
			tgRotate.addChild(tgOrientationRight);
			tgRotate.addChild(tgOrientationAnt);
			tgRotate.addChild(tgOrientationPost);
			tgRotate.addChild(tgOrientationSup);
			tgRotate.addChild(tgOrientationInf);
			tgRotate.addChild(bg1);
			tgRotate.addChild(bg2);
			tgRotate.addChild(bg3);

			//Compile scene graph, for performance
			root.compile();
			// Must come after every capability above is set. Once compiled and live, capabilities
			// can no longer be added.
			universe.addBranchGraph(root);

			//Set rendering defaults
			view = universe.getViewer().getView();
			// Both clip distances scale with scale, keeping a fixed 1000:1 far/near ratio and so
			// the same depth buffer precision at any scale.
			view.setBackClipDistance(1000d * scale);
			view.setFrontClipDistance(1f * scale);
			// Transparent geometry is sorted back to front and does not write depth, so
			// overlapping transparent surfaces blend instead of hiding one another.
			view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
			view.setDepthBufferFreezeTransparent(true);
			
			// Set only once the graph is attached, before the update calls that follow.
			initialized = true;

			//Recall previously cached view settings
			updatePosition(rotation, zoom, zoomScroll, translation);

			updateSurface();
			overlayChanged(null);

			updateAppearance();

			frame.updateMenu();
			repaint();

			// Markers in debuggingMarkers are added again now that the graph exists to hold them.
			Iterator<Point3d> markersIt = debuggingMarkers.iterator();
			while (markersIt.hasNext()) {
				addDebuggingMarker(markersIt.next());
			}
			
			// Reached only when no exception occurred. After a failure isCreating keeps its
			// earlier value.
			isCreating = false;
		} catch (Exception ex) {
			System.err.println("letThereBeLight(): " + ex.getMessage());
			ex.printStackTrace(System.err);
		}

		// These run even if building failed above.
		updateSurface();

		updateSurfaceVisibility();

		if (!usesDummyViewer()) {
			doSyncShapes();
		}

		viewer.updateSurfaceTransform(true);
		
		//Refresh the frame
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Runs on the Swing event thread, as frame layout and repaint must.
				frame.validate();
				frame.repaint();
			}
		});
	}
	
	/**
	 * With any cut plane on and no transparency, each enabled orientation shows its own clipped
	 * copy. With transparency, clipping is off and only the axial copy is drawn, so one unclipped
	 * surface shows. With no cut plane, the axial copy alone stands for the whole surface.
	 */
	public void updateShapeVisibility() {
		if (isUsingAxialCutPlane || isUsingCoronalCutPlane || isUsingSagittalCutPlane) {
			boolean isUsingTransparency = isUsingTransparency();

			// The axial copy also stays visible under transparency, even if its own cut plane is
			// off.
			axialShape.getAppearance().getRenderingAttributes().setVisible(isUsingAxialCutPlane || isUsingTransparency);
			axialModClip.setEnable(1, isUsingAxialCutPlane && !isUsingTransparency);

			coronalShape.getAppearance().getRenderingAttributes().setVisible(isUsingCoronalCutPlane && !isUsingTransparency);
			coronalModClip.setEnable(0, isUsingCoronalCutPlane && !isUsingTransparency);

			sagittalShape.getAppearance().getRenderingAttributes().setVisible(isUsingSagittalCutPlane && !isUsingTransparency);
			sagittalModClip.setEnable(2, isUsingSagittalCutPlane && !isUsingTransparency);
		} else {
			axialShape.getAppearance().getRenderingAttributes().setVisible(true);
			axialModClip.setEnable(1, false);
			
			coronalShape.getAppearance().getRenderingAttributes().setVisible(false);
			coronalModClip.setEnable(0, false);
			
			sagittalShape.getAppearance().getRenderingAttributes().setVisible(false);
			sagittalModClip.setEnable(2, false);
		}
	}

	//Finds the octant of the picked surface point relative to the current coordinate
	public void updatePickedOctant(MouseEvent me) {
		// Sets pickedOctant from where the mouse hits the surface. If nothing is picked, the
		// previous octant is kept, but the clips and active planes are still refreshed.
		PickData surfacePickData = getPickData(pickingBranchGroup, me.getPoint());
		
		Point3d pickedPoint = null;
		if (surfacePickData != null) {
			pickedPoint = surfacePickData.pickedPoint;
		}

		if(pickedPoint != null) {
			// Bits: 1 when x is below the current x, 2 when y is above, 4 when z is above, giving
			// a value 0 to 7.
			pickedOctant = 0;
			//Apply the user transformation
			userTransform.transform(pickedPoint);

			// x and y are negated to match the 180 degree axial flip. Transformed point (-10, 5,
			// 3) against current coordinate (0, 0, 0) gives xLoc 10, yLoc -5, zLoc 3, so only bit
			// 4 is set and the octant is 4.
			double xLoc = -1 * pickedPoint.x;
			double yLoc = -1 * pickedPoint.y;
			double zLoc = pickedPoint.z;

			if(xLoc < currentCoordinate.x) pickedOctant |= 1;
			if(yLoc > currentCoordinate.y) pickedOctant |= 2;
			if(zLoc > currentCoordinate.z) pickedOctant |= 4;
		}

		updateModelClips();

		//Make sure we update the active planes, in case of change in octant
		viewer.updateActivePlanes();
	}

	//Texture sizes are rounded up to powers of 2
	private void makeTextureImages() {
		// Each dimension is rounded up to the next power of two between 2 and 1024. For example,
		// 181 becomes 256, and 0 or 1 becomes 2. Sizes above 1024 are kept as they are, so they
		// may not be powers of two.
		if (xDim <= 2) {
			textureXdim = 2;
		} else if (xDim <= 4) {
			textureXdim = 4;
		} else if (xDim <= 8) {
			textureXdim = 8;
		} else if (xDim <= 16) {
			textureXdim = 16;
		} else if (xDim <= 32) {
			textureXdim = 32;
		} else if (xDim <= 64) {
			textureXdim = 64;
		} else if (xDim <= 128) {
			textureXdim = 128;
		} else if (xDim <= 256) {
			textureXdim = 256;
		} else if(xDim <= 512) {
			textureXdim = 512;
		} else if (xDim <= 1024) {
			textureXdim = 1024;
		} else {
			//Too big... no scaling
			textureXdim = xDim;
		}

		if (yDim <= 2) {
			textureYdim = 2;
		} else if (yDim <= 4) {
			textureYdim = 4;
		} else if (yDim <= 8) {
			textureYdim = 8;
		} else if (yDim <= 16) {
			textureYdim = 16;
		} else if (yDim <= 32) {
			textureYdim = 32;
		} else if (yDim <= 64) {
			textureYdim = 64;
		} else if (yDim <= 128) {
			textureYdim = 128;
		} else if (yDim <= 256) {
			textureYdim = 256;
		} else if(yDim  <= 512) {
			textureYdim = 512;
		} else if (yDim  <= 1024) {
			textureYdim = 1024;
		} else {
			//Too big... no scaling
			textureYdim = yDim;
		}

		if (zDim <= 2) {
			textureZdim = 2;
		} else if (zDim <= 4) {
			textureZdim = 4;
		} else if (zDim <= 8) {
			textureZdim = 8;
		} else if (zDim <= 16) {
			textureZdim = 16;
		} else if (zDim <= 32) {
			textureZdim = 32;
		} else if (zDim <= 64) {
			textureZdim = 64;
		} else if (zDim <= 128) {
			textureZdim = 128;
		} else if (zDim <= 256) {
			textureZdim = 256;
		} else if(zDim  <= 512) {
			textureZdim = 512;
		} else if (zDim <= 1024) {
			textureZdim = 1024;
		} else {
			//Too big... no scaling
			textureZdim = zDim;
		}
		
		// Axial is x by y, coronal x by z, sagittal y by z, each with an alpha channel. The same
		// three images are handed to the viewer.
		textureImageAxial = new BufferedImage(textureXdim, textureYdim, BufferedImage.TYPE_INT_ARGB);
		textureImageCoronal = new BufferedImage(textureXdim, textureZdim, BufferedImage.TYPE_INT_ARGB);
		textureImageSagittal = new BufferedImage(textureYdim, textureZdim, BufferedImage.TYPE_INT_ARGB);

		viewer.setSurfaceTextureImage(textureImageAxial, textureImageCoronal, textureImageSagittal);
	}
	
	public boolean isPressed() {
		return isPressed;
	}

}
