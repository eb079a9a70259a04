package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.MangoViewerFrame;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.File;

import javax.media.j3d.Appearance;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleStripArray;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Canvas that renders surfaces in 3D for a MangoSurfaceViewer and also acts as that viewer's
 * surface controller, builder and coordinate converter; coordinate conversions are passed on to
 * the viewer.
 */
public class SurfaceRender extends Canvas3D implements MouseListener, MouseMotionListener, MouseWheelListener, ViewerAssociated, SurfaceController, OverlayListener, SurfaceBuilder, MangoViewer, Capturable,  SurfaceScalarsBuilderListener, CoordinateConverter{
	
	private MangoSurfaceViewer viewer;
	private SurfaceViewerFrame frame;
    private String name;

    private Object toolBoxState;

    private Transform3D userTransform;

    //the order group
    private OrderedGroup orderedGroup;

    
    //Color of the surface in its native form
	private Color3f color;
	
	
	//the formatter for all the doubles - ALL OF THEM
	//decides how many decimals to return for floating point values
	//in the status line and the capture
	private String formatString;
	
	
	private Marker grabbedMarker;
	private Point3d grabPoint;
	private float searchDistance;
	
	private boolean isDead;
	
	private static boolean isDirectX;
	    
    /** Creates axial, coronal and sagittal shapes that share the given geometry, each with its own
     		rendering attributes, and hands them to letThereBeLight */
    public void addSurface(SurfaceRender render,  TriangleStripArray geom, Color color, String name)
    {
        // The material, coloring attributes and polygon attributes are shared by all three shapes,
        // so a change to any of them shows on the axial, coronal and sagittal shapes at once.
        Material material = new Material();
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        // On DirectX the per-vertex color drives the specular component, otherwise the diffuse
        // one.
        material.setColorTarget(isDirectX? Material.SPECULAR : Material.DIFFUSE);

        ColoringAttributes ca = new ColoringAttributes();
        ca.setCapability(2);
        ca.setCapability(3);
        
//      Change attribute to culling none to add it to the shape's appearance
        PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE , 0.0f);
        pa.setCapability(PolygonAttributes.ALLOW_MODE_READ);
        pa.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        pa.setBackFaceNormalFlip(true);

        Appearance appAxial = new Appearance();
        appAxial.setMaterial(material);
        appAxial.setColoringAttributes(ca);
        appAxial.setPolygonAttributes(pa);
        appAxial.setCapability(10);
        appAxial.setCapability(11);

        //Set the rendering attributes
        RenderingAttributes ra = new RenderingAttributes();
        ra.setCapability(5);
        ra.setCapability(6);
        // Vertex colors in the geometry are ignored, so lighting takes its color from the
        // material.
        ra.setIgnoreVertexColors(true);
        ra.setCapability(9);
        ra.setCapability(10);
        appAxial.setRenderingAttributes(ra);

        Shape3D axialShape = new Shape3D(geom, appAxial);

        axialShape.setCapability(12);
        axialShape.setCapability(13);

//        	Create coronal shape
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
        
        Shape3D coronalShape = new Shape3D(geom, appCoronal);

        coronalShape.setCapability(12);
        coronalShape.setCapability(13);

        
//    	Create sagittal shape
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
        
        Shape3D  sagittalShape = new Shape3D(geom, appSagittal);

        sagittalShape.setCapability(12);
        sagittalShape.setCapability(13);

        
        // Only the three shapes are handed on; the first four arguments are always null here.
        letThereBeLight(null, null, null, null, axialShape, coronalShape, sagittalShape);
    }
    
    public void convertIndexToWorldCoordinate(Coordinate coor)
    {
    	viewer.convertIndexToWorldCoordinate(coor);
    }
    
    public void convertMMToWorldCoordinate(Coordinate coor)
    {
    	viewer.convertMMToWorldCoordinate(coor);
    }

    public void drawSurfaceLine(Marker start, Marker end, Marker third)
    {
        redrawSurfaceLine(start, end, third, -1);
    }

    /**
     * Draws a line from a marker to marker point on the surface, stores the line
     * and then sets it up so that it can be redrawn later.
     * @param start start marker
     * @param end end marker
     * @param third optional marker the line passes through, may be null
     * @param replacingLine number of the line to replace, or -1 to add a new line
     */
    public void redrawSurfaceLine(Marker start, Marker end, Marker third,
                                  int replacingLine)
    {
        // A line needs both end markers; with either missing nothing is drawn and no message is
        // shown.
        if(start == null || end == null)
        {
            return;
        }

        int color = getColorIndex(start.getColor());

        SurfaceData sd = null;
        SurfaceShape sss = start.getSurfaceShape();
        SurfaceShape sse = end.getSurfaceShape();
        Transform3D trans = userTransform;

        // Markers with no surface shape use this render's own surface data and the user transform.
        // Markers on a shared shape use that shape's data with no transform.
        if(sss == sse)
        {
            if(sss == null)
            {
                sd = getSurfaceData();
            }
            else
            {
                sd = sss.getSurfaceData();
                trans = null;
            }

            Point3d thirdPoint = null;
            if(third != null)
            {
                thirdPoint = third.getPoint();
            }

        	//Find the surface points between the picked up points
            Point3d[] surfaceLinePointsArray = SurfaceTools.findSurfaceLine(this, sd, trans, start.getPoint(), end.getPoint(), thirdPoint);

            	//If we got enough surface points draw the line
            if(surfaceLinePointsArray != null)
            {
                //Create and add the line to the line list.
                MarkerLine ml = null;

                // -1 means append a new line; any other value is the number of the line to
                // replace.
                if(replacingLine != -1)
                {
					ml = replaceMarkerLine(replacingLine, color, surfaceLinePointsArray, null);
                }
                else
                {
					ml = addMarkerLine(surfaceLinePointsArray, color, null, trans);
                }
                Point3d[] points = ml.getPoints();

                //Create and position the cut plane point
                Marker cutPlanePoint = new Marker(this, points[points.length/2], ScreenSlice.roiColors[color]);
                ml.setCutPlanePoint(cutPlanePoint);
                cutPlanePoint.setSurfaceLine(ml);

                orderedGroup.addChild(cutPlanePoint.getBranchGroup());
            }
        }
        else
        {
        	//we got 2 points on different surfaces, let the user know
            showErrorDialog("Points are not on the same surface! ", "Surface Line Error");
        }
    }

    /**
     * True when the viewer has no volume loaded.
     */
    public boolean usesDummyViewer()
	{
		return viewer.getVolume()==null;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
        // Renaming also retitles the frame, so the frame must already exist.
        frame.updateWindowTitle(name);
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setAsDead()
	{
		isDead = true;
	}

	public boolean isDead()
	{
		return isDead;
	}

    public Object getToolBoxState()
    {
        return toolBoxState;
    }

    public void setToolBoxState(Object ob)
    {
        toolBoxState = ob;
    }

    public Dimension getViewerSize()
	{
		// Reported size is 8 pixels larger in each direction than the canvas, e.g. 400x300 gives
		// 408x308.
		Dimension dims = new Dimension(getSize().width +8, getSize().height+8);
		return dims;
	}

    public void doDelete()
    {
        //reset the picked up value and the marker that was picked up
        grabbedMarker = null;
        grabPoint = null;

        setAllCutPlanePointsVisible(false);

        //reset the cursor in order to make it visible again
        updateCursor();
    }

    public MangoViewerFrame getMangoViewerFrame()
    {
        return frame;
    }

    /**
     * Sets the accelerators of ALL the fkeys, including ones associated with actions tied not related to the ones found in the tool box
     */
    public void updateAllFunctionHotKeys(String[] allActionNames)
    {
        //clear away the fkey from ALL actions
        for(int ctr=0; ctr<allActionNames.length;ctr++)
        {
            JMenuItem item = getSurfaceViewerFrame().getMenuItem(allActionNames[ctr]);
            if(item!=null)
            {
                item.setAccelerator(null);
            }

        }

        //now add back the functionkeys to the contextual menu, if they exist
        String[]fActions = viewer.getMangoExecutive().getAllFunctionKeyActions();
        if(fActions!=null)
        {
            //if there are fkeys in use, re-add them
            //udate the relevant contextual menu items with the correct accel-tors
            for(int ctr=0; ctr < fActions.length; ctr++)
            {
                JMenuItem item = getSurfaceViewerFrame().getMenuItem(fActions[ctr]);
                if(item != null)
                {
                    item.setAccelerator(KeyStroke.getKeyStroke(Constants.fKeyCodes[ctr], 0));
                }
            }
        }
    }

    /**
    * Returns true if the frame of this renderer is visible.
    * @return true if the frame is currently visible, false otherwise
    */
    public boolean isFrameVisible()
    {
        return frame.isVisible();
    }

    public ViewerAssociated[] getAllAssociatedWindows()
    {
        // Returns null, not an empty array.
        return null;
    }

    public File getLoadedFile()
    {
        return viewer.getLoadedFile();
    }

    public File getCaptureDir()
    {
        // Null when the loaded file has no parent directory.
        return viewer.getLoadedFile().getParentFile();
    }

    public String getCaptureName()
    {
        String name = viewer.getLoadedFile().getName();

        // Cuts at the first dot, so "brain.nii.gz" becomes "brain"; a name with no dot is returned
        // unchanged.
        if(name.indexOf(".")!=-1)
        {
            name = name.substring(0, name.indexOf("."));
        }

        return name;
    }

    public String getFormatString()
    {
        return formatString;
    }

    public float getLastUsedSearchDistance()
    {
        return searchDistance;
    }

    public void setLastUsedSearchDistance(float val)
    {
        searchDistance = val;
    }

    public void overlayColorTableChanged(Object overlay)
    {
        //nothing to do here
    }

    public BasicController getViewerController()
    {
        // Throws ClassCastException if the viewer is not a BasicController.
        return (BasicController)viewer;
    }
}
