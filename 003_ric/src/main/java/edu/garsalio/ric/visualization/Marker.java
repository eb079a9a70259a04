/*
 * Marks a point in the 3D view with a sphere placed in its own scene-graph branch: a detachable
 * BranchGroup holds an outer TransformGroup, which holds an inner TransformGroup that translates
 * the sphere to the point. Both constructors store the render and the point before calling
 * createMarker, which reads them for the radius and the translation. Special markers get number
 * -1, are semi-transparent, start hidden and print as an empty string. editMarker moves the sphere
 * by rewriting the inner translation. Drawing depends on the marker's own visibility flag and on
 * whether the render is showing shapes.
 */
package edu.garsalio.ric.visualization;

import com.sun.j3d.utils.geometry.Sphere;

import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Group;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

public class Marker
{
    private SurfaceRender render;
    private SurfaceShape surfaceShape;
    private Sphere sphere;
    private Point3d point;
    private BranchGroup bg;
    private TransformGroup tg;
    private TransformGroup location;
    private MarkerLine surfaceLine;
    /**
     * toString treats -1 as the special marker.
     */
    private int number;
    private POI syncObj;
    private boolean isVisible;
    private boolean isUsingTransform;
    private boolean isFromSurface;
    private boolean isSpecial;

    public final static int RADIUS = 2;
    /**
     * This flag is static and shared by every Marker, so only the first marker created sets the
     * geometry bits, unless something resets it.
     */
    public static boolean CAPABILITY_BITS_SET = false;
    
    /**
     * Leaves sphere, render and point null. getColor, setColor and getColorArray check sphere
     * first, so they then return null or do nothing.
     */
    public Marker()
    {
    }
    
    public Marker(SurfaceRender render, Point3d point, int num, java.awt.Color color)
    {
        this.render = render;
        setNumber(num);
        setPoint(point);
        createMarker(color);
    }
    
    /**
     * isSpecial has to be set before createMarker, which reads it to choose transparency and the
     * initial visibility.
     */
    public Marker(SurfaceRender render, Point3d point, java.awt.Color color)
    {
        this.render = render;
        isSpecial = true;
        setNumber(-1);
        setPoint(point);
        createMarker(color);
    }
    
    /**
     * A null point leaves the marker unchanged. The matrix is row-major with an identity rotation
     * and the point in the last column, so pointNew (10, 20, 5) moves the sphere centre to (10,
     * 20, 5). Changing it on a live scene relies on the ALLOW_TRANSFORM_WRITE bit that
     * createMarker sets on location.
     */
    public void editMarker(javax.vecmath.Point3d pointNew) 
    {
        
        if(pointNew==null)
            return;
        
        double[] array = { 1, 0, 0, pointNew.x,
                           0, 1, 0, pointNew.y,
                           0, 0, 1, pointNew.z,
                           0, 0, 0, 1 };
        Transform3D xform = new Transform3D(array);
        location.setTransform(xform);

        setPoint(pointNew); //Update the point 
        
    }
    
    private void createMarker(java.awt.Color color)
    {
        Appearance app = new Appearance();
        // The READ/WRITE capability bits here and on the rendering attributes let getColor,
        // setColor and updateVisible read and change these attributes once the branch is live.
        ColoringAttributes ca = new ColoringAttributes(new Color3f(color), ColoringAttributes.SHADE_GOURAUD);
        ca.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
        ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        RenderingAttributes ra = new RenderingAttributes();
        ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_READ);
        ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
        app.setColoringAttributes(ca);
        app.setRenderingAttributes(ra);

        app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
        app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ); 
        
        //semi-transparent markers
        if (this.isSpecial)
        {
            TransparencyAttributes ta = new TransparencyAttributes();
            // In Java 3D a transparency of 0.0 is opaque, so 0.4 leaves special markers 60%
            // opaque.
            ta.setTransparency(0.4f);
            ta.setTransparencyMode(TransparencyAttributes.FASTEST);
            app.setTransparencyAttributes(ta);
        }
        
        // The radius scales with the render, e.g. a scale of 0.5 gives 2 * 0.5 = 1.0.
        // ENABLE_APPEARANCE_MODIFY keeps the sphere's appearance changeable afterwards.
        sphere = new Sphere(Marker.RADIUS * (float) render.getScale(), Sphere.ENABLE_APPEARANCE_MODIFY, app);
        sphere.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        sphere.getShape().setCapability(Shape3D.ALLOW_GEOMETRY_READ);
        
        if(!CAPABILITY_BITS_SET)
        {
            CAPABILITY_BITS_SET = true;
            // geometry capability bits are only set on the first marker created
            sphere.getShape().getGeometry().setCapability(8);
            sphere.getShape().getGeometry().setCapability(17);
            sphere.getShape().getGeometry().setCapability(0);
        }
        
        // This call must come after the sphere exists, because updateVisible reaches the
        // RenderingAttributes through sphere.getAppearance(). Normal markers start visible,
        // subject to render.isShowingShapes().
        setVisible(!isSpecial); //If a special marker, make it's visible disabled

        double[] array = { 1, 0, 0, point.x,
                           0, 1, 0, point.y,
                           0, 0, 1, point.z,
                           0, 0, 0, 1 };
              
        // location carries the translation to the point and is the node that editMarker rewrites.
        location = new TransformGroup();
        Transform3D xform = new Transform3D(array);
        location.setTransform(xform);
        location.addChild(sphere);   
        location.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
          
        location.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);  
                    
        // This local shadows the tg field and is stored through setTransformGroup below; its own
        // transform stays at identity.
        TransformGroup tg = new TransformGroup();        
        
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tg.addChild(location);
        
        BranchGroup tempGroup = new BranchGroup();
        // ALLOW_DETACH lets the whole marker branch be removed from a live scene graph.
        tempGroup.setCapability(BranchGroup.ALLOW_DETACH);
        tempGroup.setCapability(Group.ALLOW_CHILDREN_READ);
        tempGroup.addChild(tg);
        
        setBranchGroup(tempGroup);
        setTransformGroup(tg);      
  
    }

    public int getNumber()
    {
        return number;
    }
    
    public void setNumber(int val)
    {
        number = val;
    }
    
    public POI getSyncObject()
    {
        return syncObj;
    }
    
    public void setSyncObject(POI syncObj)
    {
        this.syncObj = syncObj;
    }
    
    public Point3d getPoint()
    {
        return point;
    }
    
    public void setPoint(Point3d pnt)
    {
        point = pnt;
    }
    
    public BranchGroup getBranchGroup()
    {
        return bg;
    }
    
    public void setBranchGroup(BranchGroup bg)
    {
        this.bg = bg;
    }
    
    public TransformGroup getTransformGroup()
    {
        return tg;
    }
    
    public void setTransformGroup(TransformGroup tg)
    {
        this.tg = tg;
    }
    
    public ColoringAttributes getColoring()
    {
        return sphere.getAppearance().getColoringAttributes();
    }
    
    public RenderingAttributes getRendering()
    {
        return sphere.getAppearance().getRenderingAttributes();
    }

    /**
     * Color3f components run from 0.0 to 1.0, and Color3f.get() turns them back into a
     * java.awt.Color.
     */
    public java.awt.Color getColor() 
    { 
        if(sphere==null)
            return null;
        ColoringAttributes color = getColoring();
        javax.vecmath.Color3f tempColor = new javax.vecmath.Color3f();
        color.getColor(tempColor);
        return tempColor.get();
    }
    
    public void setColor(java.awt.Color col) 
    { 
        if(sphere==null)
            return;
        ColoringAttributes color = getColoring();
        javax.vecmath.Color3f tempColor = new javax.vecmath.Color3f();
        tempColor.set(col);
        color.setColor(tempColor);
    }
    
    /**
     * Returns the red, green and blue components as floats, e.g. {1.0, 0.0, 0.0} for a pure red
     * marker.
     */
    public float[] getColorArray() 
    { 
        if(sphere==null)
            return null;
        ColoringAttributes color = getColoring();
        javax.vecmath.Color3f tempColor = new javax.vecmath.Color3f();
        color.getColor(tempColor);
        float[] colorArray = null;
        if(color!=null)
        {
            colorArray = new float[3];
            colorArray[0] = tempColor.x;
            colorArray[1] = tempColor.y;
            colorArray[2] = tempColor.z;
        }
        return colorArray;
    }
    
    public boolean isVisible()
    {
        return isVisible;
    }
    
    public void setVisible(boolean bool)
    {
        isVisible = bool;
        updateVisible();
    }
    
    /**
     * The sphere is drawn only when isVisible and render.isShowingShapes() are both true.
     * isVisible is kept separately, so calling this again once shapes are shown lets a visible
     * marker reappear.
     */
    public void updateVisible()
    {
        getRendering().setVisible(isVisible && render.isShowingShapes());
    }
    
    public boolean isUsingTransform()
    {
        return isUsingTransform;
    }
    
    public void setUsingTransform(boolean bool)
    {
        isUsingTransform = bool;
    }
    
    public void setSurfaceShape(SurfaceShape ss)
    {
        surfaceShape = ss;
    }
    
    public SurfaceShape getSurfaceShape()
    {
        return surfaceShape;
    }
    
    public void setFromSurface(boolean bool)
    {
        isFromSurface = bool;
    }
    
    public boolean isFromSurface()
    {
        return isFromSurface;
    }
    
    public void setSurfaceLine(MarkerLine line)
    {
        surfaceLine = line;
    }
    
    public MarkerLine getSurfaceLine()
    {
        return surfaceLine;
    }
    
    /**
     * Special markers print as an empty string. Other markers read as "Point", then the number,
     * then render.getPointString(point), then the ROIManager.roiNames entry at the index that
     * render.getColorIndex returns for the current colour.
     */
    public String toString()
    {
        if(number==-1) //Special marker
            return "";
        Coordinate coor = render.convertPointToCoordinate(point);
        if(render.getViewer().getToolBox().isWorldMode())
            render.getViewer().convertIndexToWorldCoordinate(coor);
        return "Point " + number 
                        + " " + render.getPointString(point)
                        + " " + ROIManager.roiNames[render.getColorIndex(getColor())];
    }
}
