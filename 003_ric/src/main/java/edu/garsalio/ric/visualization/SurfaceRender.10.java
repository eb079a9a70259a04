package edu.garsalio.ric.visualization;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Raster;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleStripArray;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Java 3D canvas that draws the surface, keeps its scalar overlays in the same order as the 2D
 * views, and measures the whole surface or the part cut by the enabled planes.
 */
public class SurfaceRender extends Canvas3D
	implements MouseListener, MouseMotionListener, MouseWheelListener, ViewerAssociated, SurfaceController, OverlayListener,
		SurfaceBuilder, MangoViewer, Capturable, SurfaceScalarsBuilderListener, CoordinateConverter
{
	private MangoSurfaceViewer viewer;
	private SurfaceViewerFrame frame;
		
	private OrderedGroup orderedGroup;
	private Color3f color;
	private Vector<SurfaceOverlay> overlays = new Vector<SurfaceOverlay>();
	private Background background;
	private Vector<Point3d> debuggingMarkers = new Vector<Point3d>();
	
	private Marker grabbedMarker; //The current Marker which is being moved by the mouse (if any)
	
	private double xSize, ySize;
	private float xHalf, yHalf;
	
	private float ambient, diffuse, emissive, specular, shininess;
	private float scale;
	
	private int pickedOctant;
	private int pointCounter = 1;
	
	private boolean isUsingAxialCutPlane;
	private boolean isUsingCoronalCutPlane;
	private boolean isUsingSagittalCutPlane;
	private boolean addOverlaysWhenFinishedBuilding;
	private boolean isShowingInfoPanel;
	private boolean isSyncingShapes = true;

	private static boolean isDirectX;


	public static final Color3f 
		DEFAULT_BACKGROUND = new Color3f(Color.GRAY);
	
	public void remakeSurfaceOverlays()
	{
		if(getSurfaceOverlays().size()>0)
		{
			// Colors are reached as a float array under this check and as a buffer otherwise. The
			// geometry's color data must be stored in the matching form.
			if(isJava3D_3_1())
			{
				((TriangleStripArray)getShape3D().getGeometry()).updateData(
					new SurfaceColorUpdater(this, 
						((TriangleStripArray)getShape3D().getGeometry()).getColorRefFloat(),
						getSurfaceOverlays(), 
						getColor()));
			}
			else
			{
				((TriangleStripArray)getShape3D().getGeometry()).updateData(
					new SurfaceColorUpdater(this, 
						((TriangleStripArray)getShape3D().getGeometry()).getColorRefBuffer(),
						getSurfaceOverlays(), 
						getColor()));
			}
			
			setIgnoreVertexColors(false);
			
			// Under DirectX the material values are reset to fixed ones, which differ depending on
			// whether overlays are shown. updateAppearance below applies them in both branches.
			if(isDirectX)
			{
				ambient = 0.f;
				diffuse = 0f;
				emissive = -.5f;
				specular = 0f;
				shininess = 0f;
			}
		}
		else
		{
			setIgnoreVertexColors(true);
			if(isDirectX)
			{
				ambient = 0.f;
				diffuse = 0f;
				emissive = 0f;
				specular = 1f;
				shininess = 0f;
			}
		}
		updateAppearance();
	}
	
	//Colors the SurfaceShape surface using it's scalar overlay data.
	public void remakeShapeSurfaceOverlays(SurfaceShape shape)
	{
		// Unlike remakeSurfaceOverlays, this only toggles vertex colors. It leaves the material
		// untouched and does not call updateAppearance.
		if(shape.getSurfaceOverlays().size()>0)
		{
			if(isJava3D_3_1())
			{
				((TriangleStripArray)shape.getShape().getGeometry()).updateData(
					new SurfaceColorUpdater(this, 
						((TriangleStripArray)shape.getShape().getGeometry()).getColorRefFloat(),
						shape.getSurfaceOverlays(), 
						shape.getColor()));
			}
			else
			{
				((TriangleStripArray)shape.getShape().getGeometry()).updateData(
					new SurfaceColorUpdater(this, 
						((TriangleStripArray)shape.getShape().getGeometry()).getColorRefBuffer(),
						shape.getSurfaceOverlays(), 
						shape.getColor()));
			}
			
			shape.setIgnoreVertexColors(false);
		}
		else
		{
			shape.setIgnoreVertexColors(true);
		}
	}	

	//Removes the specified image displayed by SurfaceRender and remakes the surface to reflect this.
	@Override
	public void overlayRemoved(Object image)
	{
		// Matching is by reference to the image. Clearing the overlay before removal drops the
		// volume reference held by the SurfaceOverlay.
		SurfaceOverlay so = findSurfaceOverlay(image, overlays);		
		if(so!=null)
		{
			so.setOverlay(null);
			overlays.remove(so);
			
			//remake shape without removed overlay
			remakeSurfaceOverlays();
		}
	}
	
	//Puts the overlay in the proper order matching how they are ordered in the ScreenVolume
	//This is so when they are built to show on the SurfaceRender they will be ordered in such a way so
	//it matches the 2D views. Overlays not found in the overlay manager are put at the front.
	//This method does not remake the overlays.
	public void reorderSurfaceOverlays()
	{
		SurfaceOverlay[] ovlyArr = overlays.toArray(new SurfaceOverlay[overlays.size()]);
		overlays.removeAllElements();
		
		ScreenVolume[] allVols = viewer.getOverlayManager().getAllOverlays();
		// Only the first 8 slots of the manager's array are read, so it must hold at least 8
		// entries. Empty slots are skipped. A matched entry is nulled so it is placed only once,
		// in manager order.
		for(int ctr=0; ctr<8; ctr++)
		{
			if(allVols[ctr]!=null)
			{
				for(int ctrO=0; ctrO<ovlyArr.length; ctrO++)
				{
					if(ovlyArr[ctrO]!=null && allVols[ctr]==ovlyArr[ctrO].getOverlay())
					{
						overlays.add(ovlyArr[ctrO]);
						ovlyArr[ctrO] = null;
					}
				}
			}
		}

		// Overlays the manager does not know go to the front. Walking backward keeps their
		// relative order: with A, B, C where only B matched, the result is A, C, B.
		for(int ctrO=ovlyArr.length-1; ctrO>=0; ctrO--)
		{
			if(ovlyArr[ctrO]!=null) overlays.insertElementAt(ovlyArr[ctrO], 0);
		}
	}
	
	//Adds a overlay to be displayed on the surface.
	public void addSurfaceOverlay(SurfaceOverlay so)
	{
		//register this as a listener on the source ScreenVolume overlay, if any
		Object ob = so.getOverlay();
		// A non-null overlay must be a ScreenVolume, or the cast fails. Nothing prevents adding
		// the same SurfaceOverlay twice.
		if(ob!=null) ((ScreenVolume)ob).addOverlayListener(this);
		
		//add reference to this
		overlays.add(so);
	}
	
	//Removes the overlay specified and remakes the surface. Remaking could be very inefficient if we process in this method
	//a lot of overlays repeatedly. Best to remove/add and then remake or vice versa instead of this.
	public void removeSurfaceOverlay(SurfaceOverlay so)
	{
		//if the source ScreenVolume overlay class
		//contains a reference to this then remove it.
		Object ob = so.getOverlay();
		if(ob!=null) ((ScreenVolume)ob).removeOverlayListener(this);
		
		//remove the reference to this
		overlays.remove(so);
		
		//remake shape without removed overlay
		remakeSurfaceOverlays();
	}
	
	//Removes all overlays loaded from file
	public void removeAllLoadedSurfaceOverlays()
	{
		//collect all overlays loaded from file into the remove vector which is removed after
		Enumeration<SurfaceOverlay> en = overlays.elements();
		// Matches are collected first and removed afterward, so the vector is not changed while it
		// is being enumerated. The surface is not remade here.
		Vector<SurfaceOverlay> overlaysToRemove = new Vector<SurfaceOverlay>();
		while(en.hasMoreElements())
		{
			SurfaceOverlay so = en.nextElement();
			
			if(so.isLoadedFromFile()) overlaysToRemove.add(so);
		}

		Iterator<SurfaceOverlay> it = overlaysToRemove.iterator();
		while(it.hasNext())
		{
			SurfaceOverlay so = it.next();
			overlays.remove(so);
		}
	}
	
	//Removes all overlays regardless of how they were added. The surface shape is not remade.
	public void removeAllSurfaceOverlays()
	{
		//go through all added overlays and remove listener reference from ScreenVolumes
		Enumeration<SurfaceOverlay> en = overlays.elements();
		while(en.hasMoreElements())
		{
			SurfaceOverlay so = en.nextElement();
			
			Object ob = so.getOverlay();
			if(ob!=null)
			{
				((ScreenVolume)ob).removeOverlayListener(this);
			}
		}
		
		//remove all the reference to any SurfaceOverlays in this
		overlays.clear();
	}
	
	//finds a SurfaceOverlay with the reference to the image provided
	public static SurfaceOverlay findSurfaceOverlay(Object image, Vector<SurfaceOverlay> ovls)
	{
		Enumeration<SurfaceOverlay> en = ovls.elements();
		while(en.hasMoreElements())
		{
			SurfaceOverlay so = en.nextElement();
			// This is an identity comparison, so a null image matches any SurfaceOverlay whose
			// overlay is null.
			if(so.getOverlay() == image) return so;
		}
		
		return null;
	}
	
	//finds a SurfaceOverlay in the overlays vector with the same scalars as the overlay provided
	protected static SurfaceOverlay findSurfaceOverlayEquals(SurfaceOverlay overlay, Vector<SurfaceOverlay> ovls)
	{
		Enumeration<SurfaceOverlay> en = ovls.elements();
		while(en.hasMoreElements())
		{
			SurfaceOverlay so = en.nextElement();

			// The scalars must be the same object; equal contents in a different array do not
			// match.
			if(so.getScalars()==overlay.getScalars()) return so;
		}
		
		return null;
	}
	
	//Returns all current SurfaceOverlays used by the SurfaceRender
	public Vector<SurfaceOverlay> getSurfaceOverlays()
	{
		// This returns the live vector, so changes made by callers change what this render shows.
		return overlays;
	}
	
	public void setAddOverlaysWhenFinishedBuilding(boolean bool)
	{
		addOverlaysWhenFinishedBuilding = bool;
	}
	
	@Override
	public int lookupDefaultRed(int index)
	{
		return viewer.lookupDefaultRed(index);
	}
	
	@Override
	public int lookupDefaultGreen(int index)
	{
		return viewer.lookupDefaultGreen(index);
	}
	
	@Override
	public int lookupDefaultBlue(int index)
	{
		return viewer.lookupDefaultBlue(index);
	}
	
	public boolean isShowingInfoPanel()
	{
		return isShowingInfoPanel;
	}
	
	public void setShowingInfoPanel(boolean bool)
	{
		isShowingInfoPanel = bool;
		// frame must be non-null here, unlike in setBackgroundColor.
		frame.updateInfoPanel(isShowingInfoPanel);
		updateInfoPanel();
	}
	
	public void setBackgroundColor(Color3f col)
	{
		background.setColor(col);
		
		if(frame!=null) frame.updateInfoPanelBackground();
	}
	
	public Color3f getBackgroundColor()
	{
		// This returns a fresh copy; changing it does not change the background.
		Color3f temp = new Color3f();
		background.getColor(temp);
		
		return temp;
	}
	
	public Color3f getDefaultBackgroundColor()
	{
		// This returns the shared constant itself, and Color3f is mutable, so callers must not
		// modify it.
		return DEFAULT_BACKGROUND;
	}
	
	//Slices and measures the shape data provided. Normally measures the volume but can be set to measure the surface area.
	public void sliceAndMeasureSurfaceData(final SurfaceData data, final boolean measureVolume, final boolean measureArea, final boolean measureAll, final boolean measureCutAway)
	{
		final ProgressBar pb = new ProgressBar((ProgressBarListener)viewer.getMangoExecutive().getToolBox(), "Building Shape");
		pb.start(0, 0, 1);
		
		final SurfaceRender render_ = this;
		
		// Slicing runs off the event thread. Every result line is posted back through invokeLater.
		Thread workThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Point3d currentCoor = new Point3d(getCurrentCoordinate());
					// Both lines reduce to negating the coordinate, provided xSize and ySize are
					// nonzero (zero gives NaN). For example, x=10, xHalf=50, xSize=100 gives
					// (60/100)*-100+50 = -10. The later slicing and volume calls rely on the
					// coordinate in this flipped form.
					currentCoor.x = ((currentCoor.x + xHalf) / xSize) * -xSize + xHalf;
					currentCoor.y = ((currentCoor.y - yHalf) / -ySize) * ySize - yHalf;
					
					// The flags and octant are read once at start, so the label, the slices and
					// the measurements all see the same settings.
					boolean isUsingAxialCutPlane = isUsingAxialCutPlane();
					boolean isUsingCoronalCutPlane = isUsingCoronalCutPlane();
					boolean isUsingSagittalCutPlane = isUsingSagittalCutPlane();
					int pickedOctant = getPickedOctant();
					
					Point3f[] pointData = null;
					SurfaceData surfaceData = data;
					Transform3D transformUser = getUserTransform();
					String label = "";
					
					if(!isUsingAxialCutPlane && !isUsingCoronalCutPlane && !isUsingSagittalCutPlane)
					{
						showErrorDialog("Enable a cut plane to slice by.", "Error");
						
						return;
					}
					
					pb.setIndeterminateMode(true);
					
					if(isUsingAxialCutPlane)
					{
						// Each cut plane reads one bit of pickedOctant: 4 for axial, 2 for coronal
						// (positive when the bit is clear) and 1 for sagittal. Letters are
						// prepended, so the label reads sagittal, coronal, axial. For example,
						// octant 5 with all three planes gives "LPS".
						boolean isPos = (pickedOctant&4)!=0;
						label = (isPos?"S":"I") + label;
						
						pointData = SurfaceTools.sliceShape(
							pointData, 
							surfaceData, 
							transformUser,
							currentCoor, 
							2, 
							isPos,
							false);
						
						// Only the first slice starts from surfaceData and the user transform.
						// Later slices cut the already transformed pointData, so both must be
						// nulled here, or the transform would be applied twice.
						surfaceData = null;
						transformUser = null;//don't apply since used already
					}
					
					if(isUsingCoronalCutPlane)
					{
						boolean isPos = (pickedOctant&2)==0;
						//Coronal
						label = (isPos?"P":"A") + label;
						
						pointData = SurfaceTools.sliceShape(
							pointData, 
							surfaceData, 
							transformUser,
							currentCoor, 
							1, 
							isPos,
							false);
						
						surfaceData = null;
						transformUser = null;//don't apply since used already
					}
					
					if(isUsingSagittalCutPlane)
					{
						boolean isPos = (pickedOctant&1)!=0;
						//Sagittal
						label = (isPos?"L":"R") + label;
						
						pointData = SurfaceTools.sliceShape(
							pointData, 
							surfaceData, 
							transformUser,
							currentCoor, 
							0, 
							isPos,
							false);
						
						surfaceData = null;
						transformUser = null;//don't apply since used already
					}

					SurfaceShape shape = null;
					
					// An empty or null slice leaves shape null. Volume and area then count the cut
					// piece as 0, and measureAll reports nothing.
					if(pointData!=null && pointData.length>0)
					{
						SurfaceFactory fac =
							new SurfaceFactory(
								render_, 
								pointData, 
								ScreenSlice.roiColors[(int)(Math.random()*ScreenSlice.roiColors.length)], 
								"Surface ("+label+")");
	
						TriangleStripArray geom = fac.finishRendering();
	
						Shape3D shape3d = new Shape3D(geom, new Appearance());
						shape3d.setCapability(12);
						shape3d.setCapability(13);
	
						// A copy of color is passed, so later changes to the field do not reach
						// this shape.
						shape = new SurfaceShape(shape3d, render_, new Color3f(color), "");
						shape.setIgnoreVertexColors(true);
					}

					// Only one measurement runs, checked in the order volume, area, all. Each
					// branch returns, so the other flags are ignored.
					if(measureVolume)
					{
						double vol = 0.0;
						
						if(shape!=null)
						{
							vol = SurfaceMeasurement.calculateVolume(
								shape.getSurfaceData(), 
								null,//applied to measured shape data already above
								currentCoor,
								isUsingAxialCutPlane,
								isUsingCoronalCutPlane,
								isUsingSagittalCutPlane);
						}
							
						final double volF = vol;
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								// With measureCutAway the sliced piece itself is reported.
								// Otherwise the full measure minus the piece is reported, computed
								// on the event thread with the user transform as it is when the
								// task runs.
								if(measureCutAway)
								{
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, volF, "Surface (Cut-away): Volume");
								}
								else
								{
									double volFull = SurfaceMeasurement.calculateVolume(
											data, 
											getUserTransform());
									
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, (volFull-volF), "Surface: Volume");
								}
							}
						});
						
						return;
					}
					else if(measureArea)
					{
						double area = 0.0;
						if(shape!=null) area = SurfaceMeasurement.calculateSurfaceArea(shape.getSurfaceData(), null);
						final double areaF = area;
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								if(measureCutAway)
								{
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, areaF, "Surface (Cut-away): Area");
								}
								else
								{
									double areaFull = SurfaceMeasurement.calculateSurfaceArea(
											data, 
											getUserTransform());
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, (areaFull-areaF), "Surface: Area");
								}
							}
						});
						
						return;
					}
					else if(measureAll)
					{
						if(shape!=null)
						{
							double areaFull = SurfaceMeasurement.calculateSurfaceArea(
									data, 
									getUserTransform());
							double areaCutAway = SurfaceMeasurement.calculateSurfaceArea(shape.getSurfaceData(), null);
							double volFull = SurfaceMeasurement.calculateVolume(
									data, 
									getUserTransform());
							double volCutAway = SurfaceMeasurement.calculateVolume(
								shape.getSurfaceData(), 
								null,//applied to measured shape data already above
								currentCoor,
								isUsingAxialCutPlane,
								isUsingCoronalCutPlane,
								isUsingSagittalCutPlane);
								
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, areaCutAway, "Surface (Cut-away): Area");
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, (areaFull-areaCutAway), "Surface: Area");
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, volCutAway, "Surface (Cut-away): Volume");
									viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, (volFull-volCutAway), "Surface: Volume");
								}
							});
						}
						
						return;
					}
				} catch (Exception ex)
				{
					System.err.println("SurfaceRender.sliceSurfaceData() : " + ex.getMessage());
				} finally
				{
					pb.setValue(pb.getMax());
				}
			}
		});
		
		workThread.start();
	}
	
	//temporary for debugging purposes to load debug markers
	public void addDebuggingMarkerToAdd(Point3d point)
	{
		debuggingMarkers.add(point);
	}
	
	public void addDebuggingMarker(Point3d point)
	{
		Color color = ScreenSlice.roiColors[0];
		
		Marker marker = new Marker(this, point, pointCounter, color);
		orderedGroup.addChild(marker.getBranchGroup());
	}
	
	public boolean hasGrabbedMarker()
	{
		return grabbedMarker != null;
	}
	
	public void measureLine(MarkerLine ml)
	{
		double distance = ml.getDistance(getUserTransform());
		viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, distance, ml.toString());
	}
	
	public void measureShapeArea(SurfaceShape addedShape)
	{
		SurfaceData data = addedShape.getSurfaceData();
		double area = SurfaceMeasurement.calculateSurfaceArea(data, getUserTransform());
		viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, area, addedShape.getName()+": Area");
	}
	
	public void measureShapeVolume(SurfaceShape addedShape)
	{
		SurfaceData data = addedShape.getSurfaceData();
		double vol = SurfaceMeasurement.calculateVolume(data, getUserTransform());
		viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, vol, addedShape.getName()+": Volume");
	}
	
	@Override
	public BufferedImage captureImage()
	{
		Robot robot = null;
		BufferedImage img = null;
		
		try
		{
			// If a Robot cannot be created, the failure is swallowed and the image is read from
			// the 3D context instead.
			robot = new Robot();
		} catch (Exception ex){}

		if(robot!=null)
		{
			// This captures the screen area the canvas covers, so anything drawn over the canvas
			// is captured too.
			img = robot.createScreenCapture(new Rectangle(getLocationOnScreen(), getSize()));
		}
		else
		{
			//fall back to reading the color raster from the 3D graphics context
			GraphicsContext3D ctx = getGraphicsContext3D();
			
			// The raster covers the full canvas size and reads colors only, into an RGB image.
			Raster ras = new Raster(new Point3f(-1.f, -1.f, -1.f),
				Raster.RASTER_COLOR, 0, 0, getSize().width, getSize().height,
				new ImageComponent2D(1, new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_RGB)),null); 
			ctx.readRaster(ras);
			ctx.flush(false);
			
			img = ras.getImage().getImage();
		}
		
		return img;
	}
	
	public void measureSurfaceVolumeAndArea(boolean isCutAway)
	{
		if(isCutAway)
		{
			// The cut-away path measures asynchronously and reports later. The other path reports
			// volume and area before returning.
			SurfaceData data = getSurfaceData();;
			sliceAndMeasureSurfaceData(data, false, false, true, isCutAway);
		}
		else
		{
			SurfaceData data = getSurfaceData();
			
			double vol = SurfaceMeasurement.calculateVolume(
				data, 
				getUserTransform());
			
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, vol, "Surface: Volume");
			
			double area = SurfaceMeasurement.calculateSurfaceArea(data, getUserTransform());
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, area, "Surface: Area");
		}
	}
	
	public void measureSurfaceVolume(boolean isCutAway)
	{
		boolean isUsingCutPlanes = isUsingAxialCutPlane() || isUsingCoronalCutPlane() || isUsingSagittalCutPlane();
		
		// A cut-away request with no enabled plane reports 0 rather than slicing.
		if(isCutAway && !isUsingCutPlanes)
		{
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, 0.d, "Surface: Volume");
		}
		else if(isUsingCutPlanes)
		{
			SurfaceData data = getSurfaceData();
			sliceAndMeasureSurfaceData(data, true, false, false, isCutAway);
		}
		else
		{
			SurfaceData data = getSurfaceData();
			double vol = SurfaceMeasurement.calculateVolume(data, getUserTransform());
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, vol, "Surface: Volume");
		}
	}
	
	public void measureSurfaceArea(boolean isCutAway)
	{
		boolean isUsingCutPlanes = isUsingAxialCutPlane() || isUsingCoronalCutPlane() || isUsingSagittalCutPlane();
		
		if(isCutAway && !isUsingCutPlanes)
		{
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, 0.d, "Surface: Area");
		}
		else if(isUsingCutPlanes)
		{
			SurfaceData data = getSurfaceData();
			sliceAndMeasureSurfaceData(data, false, true, false, isCutAway);
		}
		else
		{
			SurfaceData data = getSurfaceData();
			double area = SurfaceMeasurement.calculateSurfaceArea(data, getUserTransform());
			viewer.getMangoExecutive().getResultsManager().makeSurfaceLine("Surface: "+viewer, area, "Surface: Area");
		}
	}
	
	public double getScale()
	{
		return scale;
	}
	
	public boolean isSyncingShapes()
	{
		return isSyncingShapes;
	}
	
	public void showErrorDialog(String message, String title)
	{
		viewer.getMangoExecutive().showErrorDialog(message, title);
	}
}
