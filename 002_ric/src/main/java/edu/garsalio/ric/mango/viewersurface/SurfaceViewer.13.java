package edu.garsalio.ric.mango.viewersurface;
import com.jogamp.opengl.GLEventListener;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.dialogs.SurfaceInfoDialog;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceFactory;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.mango.MangoFormat;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener,
        MouseListener, MouseMotionListener, MouseWheelListener, OverlayListener, OverlayManagerListener,
        Recordable, StickyWindow, SurfaceController, SurfaceIOListener, SurfaceManager,
        SurfaceScalarsBuilderListener, SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager
{
    private CompositeSurface addedShape;
    private CompositeSurface baseSurface;
    private CompositeSurface clearedShape;
    private SliceViewer viewer;
    private SurfacePosition position;
    private final Vector<CompositeSurface> surfaces;
    
    public void selectMenuOption(final String name)
    {
        try {
            // invokeAndWait runs the command on the Swing event thread and blocks until it
            // finishes, so script playback stays in step with the UI. It must not be called from
            // the event thread itself, since Swing throws an Error in that case.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    if(name.equals("Surface Info")) {
                        SurfaceViewer.this.selectFileMenuSurfaceInfo();
                    } else if(name.equals("Default")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.DEFAULT_ROTATION));
                    } else if(name.equals("View Superior")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.SUPERIOR_ROTATION));
                    } else if(name.equals("View Inferior")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.INFERIOR_ROTATION));
                    } else if(name.equals("View Anterior")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.ANTERIOR_ROTATION));
                    } else if(name.equals("View Posterior")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.POSTERIOR_ROTATION));
                    } else if(name.equals("View Left")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.LEFT_ROTATION));
                    } else if(name.equals("View Right")) {
                        SurfaceViewer.this.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.RIGHT_ROTATION));
                    } else if(name.equals("Save")) {
                        SurfaceViewer.this.savePosition();
                    } else if(name.equals("Go To Saved")) {
                        SurfaceViewer.this.goToSavedPosition();
                    } else if(name.equals("Maximize")) {
                        SurfaceViewer.this.selectWindowMenuOptionMaximize();
                    } else if(name.equals("Minimize")) {
                        SurfaceViewer.this.selectWindowMenuOptionMinimize();
                    } else if(name.equals("Zoom In")) {
                        SurfaceViewer.this.selectWindowMenuOptionZoomIn();
                    } else if(name.equals("Zoom Out")) {
                        SurfaceViewer.this.selectWindowMenuOptionZoomOut();
                    } else {
                        // Names not handled above are looked up first in this window's own menus,
                        // then handed to the slice viewer. An unknown name therefore ends in the
                        // slice viewer's lookup.
                        JMenuItem mi=SurfaceViewer.this.getFrame().getMenuItem(name);
                        if(mi!=null) {
                            mi.doClick();
                        } else {
                            SurfaceViewer.this.viewer.doClickMenuItem(name);
                        }
                    }
                }
            });
        } catch (InterruptedException ex) {
            // Interruption and exceptions thrown by the command are only logged, so the caller
            // gets no signal that the option failed.
            AppLogger.error(ex);
        } catch (InvocationTargetException ex) {
            AppLogger.error(ex);
        }
    }
    
    /**
     * File > Surface Info: Open Info dialog
     */
    public void selectFileMenuSurfaceInfo()
    {
        //Script recording
        this.recordAction("selectMenuOption",new String[]{ScriptUtils.convertString("Surface Info")});
        
        //Open Info dialog
        SurfaceInfoDialog info=this.getSurfaceInfo();
        // The dialog is created once and reused. On the first call the constructor is expected to
        // show it, so updateInfo and setVisible are only called on later calls.
        if(info!=null) {
            info.updateInfo();
            info.setVisible(true);
        } else {
            this.setSurfaceInfo(new SurfaceInfoDialog(this));
        }
    }
    
    /**
     * Saves current surface to a location
     * @param saveLocation Location to save surface too
     * @param surfaceToSave If set only saves this surface
     * @param saveShapes If set will also save shapes
     */
    public void saveAs(String saveLocation, Surface surfaceToSave, boolean saveShapes)
    {
        MangoFormat mangoFormat=new MangoFormat();
        // A new MangoFormat is made per call. When saveShapes is false, null is passed in place of
        // the shape data, so only the surfaces are written.
        mangoFormat.writeSurfaceFile(new File(saveLocation),(surfaceToSave!=null)?new Surface[]{surfaceToSave}:this.getSurfaces(),(saveShapes)?this.getShapeData():null,this.viewer);
    }
    
    /**
     * Saves current surface to a location as a particular
     * type of surface file
     * @param saveLocation Location to save surface too
     * @param surfaceType Type of surface to save as
     * @param surfaceToSave If set only saves this surface
     */
    public void exportTo(String saveLocation, String surfaceType, Surface surfaceToSave, String options)
    {
        final Collection<SurfaceFormat> values=SurfaceReader.getLoadedFormats().values();
        final Iterator<SurfaceFormat> it=values.iterator();
        
        while(it.hasNext()) {
            final SurfaceFormat aFormat=it.next();
            final String formatName=PluginManagerDialog.getPluginName(aFormat);
            if(surfaceType.equals(formatName)) {
                try {
                    // A fresh instance of the registered format's class is made for each export,
                    // so options set for this write stay off the shared instance in the
                    // loaded-formats map. The class needs an accessible no-argument constructor;
                    // otherwise the reflective error is logged and nothing is written.
                    final Class<?> aClass=Class.forName(aFormat.getClass().getName());
                    SurfaceFormat surfaceWriter=(SurfaceFormat)aClass.newInstance();
                    // The returned panel is discarded. The call is kept ahead of setOptions so the
                    // writer has seen the current surfaces and shapes before the option string is
                    // applied.
                    surfaceWriter.getOptionsPanel(this.getSurfaces(), this.getShapeData(), this);
                    surfaceWriter.setOptions(options);
                    if(surfaceWriter!=null) {
                        try {
                            // Shape data is always passed here, unlike saveAs, which can leave it
                            // out.
                            surfaceWriter.writeSurfaceFile(new File(saveLocation),(surfaceToSave!=null)?new Surface[]{surfaceToSave}:this.getSurfaces(),this.getShapeData(),this.viewer);
                        } catch (AbstractMethodError err) {
                            //Old plugin
                            AppLogger.warn("This plugin is missing required methods and should be updated. ("+err.getMessage()+")");
                            // Plugins built against the older writer signature lack the overload
                            // that takes the slice viewer. They fail at link time with one of
                            // these errors, and the write is retried with this viewer as the last
                            // argument.
                            surfaceWriter.writeSurfaceFile(new File(saveLocation),(surfaceToSave!=null)?new Surface[]{surfaceToSave}:this.getSurfaces(),this.getShapeData(),this);
                        } catch (NoSuchMethodError err) {
                            //Old plugin
                            AppLogger.warn("This plugin is missing required methods and should be updated. ("+err.getMessage()+")");
                            surfaceWriter.writeSurfaceFile(new File(saveLocation),(surfaceToSave!=null)?new Surface[]{surfaceToSave}:this.getSurfaces(),this.getShapeData(),this);
                        }
                    }
                } catch (ClassNotFoundException ex) {
                    AppLogger.error(ex);
                } catch (InstantiationException ex) {
                    AppLogger.error(ex);
                } catch (IllegalAccessException ex) {
                    AppLogger.error(ex);
                } catch (SurfaceFormatException ex) {
                    AppLogger.error(ex);
                }
                // Only the first format whose plugin name matches is used. If no name matches, the
                // loop ends without writing and without reporting anything.
                break;
            }
        }
    }
    
    /**
     * Adds another surface and/or line/points file to the displayed 3D viewer
     * @param openLocation Location of file to add
     * @return the list of surfaces contained in the added file
     */
    public List<Surface> addShapesFromFile(String openLocation)
    {
        SurfaceReader sr=new SurfaceReader();
        Vector<Shape> shapes=new Vector<Shape>();
        // The reader fills the shapes vector as an output argument while returning the surfaces,
        // so both come from one read of the file.
        Surface[] surfaces=sr.doReadFile(new File(openLocation),viewer,null,false,shapes);
        this.addSurfaceFromFile(surfaces,shapes);
        this.updateSurface();
        // The returned list is backed by the reader's array and has a fixed size.
        return Arrays.asList(surfaces);
    }
    
    /**
     * Creates surfaces from an overlay using the SurfaceFactory
     * @param overlay Volume to use
     * @param name Name of the new surface
     * @param rgb Color of the new surface
     * @param threshold Threshold
     * @param shrinkWrap Shrink wrap the surface
     * @param maximum Whether to use maximum
     * @param imageSmoothing Smooth the image
     * @param width Width of smoothing of the image
     * @param kernelSize Width of the smoothing kernel
     * @param resX Resolution of the image (x)
     * @param resY Resolution of the image (y)
     * @param resZ Resolution of the image (z)
     * @param surfaceSmoothing Smooth the surface after construction
     * @param pointError Point error (displacement)
     * @param featureAngle Feature angle (when 2 edges are considered separate)
     * @param iterations Number of smoothing iterations
     * @return the new surface
     */
    public Surface addShapeFromOverlay(
        ImageVolume overlay,
        String name,
        int rgb,
        double threshold,
        boolean shrinkWrap,
        boolean maximum,
        boolean imageSmoothing,
        double width,
        int kernelSize,
        double resX,
        double resY,
        double resZ,
        boolean surfaceSmoothing,
        double pointError,
        double featureAngle,
        int iterations
    ) {
        //Setup SurfaceFactory
        SurfaceBuildParameters params=new SurfaceBuildParameters(overlay);
        params.setUseImageSmoothing(imageSmoothing);
        params.setUseSurfaceSmoothing(surfaceSmoothing);
        params.setSmoothingKernel(kernelSize);
        params.setSurfaceSmoothingIterations(iterations);
        // The double arguments are narrowed to float, so values beyond float precision are
        // rounded.
        params.setThreshold((float)threshold);
        // The "maximum" flag is what turns on the negative mode of the builder.
        params.setUseNegative(maximum);
        params.setSmoothingWidth((float)width);
        params.setResX((float)resX);
        params.setResY((float)resY);
        params.setResZ((float)resZ);
        params.setFeatureError((float)pointError);
        params.setFeatureAngle((float)featureAngle);
        params.setUseShrinkWrap(shrinkWrap);
        
        //Create surface
        SurfaceFactory factory=new SurfaceFactory(params,this.viewer.getBaseVolume());
        // Building on the calling thread makes the surface complete before it is returned. Without
        // it, the return value could not be handed back to the caller.
        factory.setSameThread(true);
        // The colour is read as packed 0xRRGGBB with alpha forced opaque. For example, 0xFF0000
        // gives pure red and any high byte is ignored.
        return factory.createOverlaySurface(this,(Volume)overlay,name,new Color(rgb));
    }
    
    /**
     * Creates surface from an ROI using the SurfaceFactory
     * @param roiIndex ROI index (from roiManager)
     * @param name Name of the new surface
     * @param rgb Color of the new surface
     * @param threshold Threshold
     * @param shrinkWrap Shrink wrap the surface
     * @param maximum Whether to use maximum
     * @param imageSmoothing Smooth the image
     * @param width Width of smoothing of the image
     * @param kernelSize Width of the smoothing kernel
     * @param resX Resolution of the image (x)
     * @param resY Resolution of the image (y)
     * @param resZ Resolution of the image (z)
     * @param surfaceSmoothing Smooth the surface after construction
     * @param pointError Point error (displacement)
     * @param featureAngle Feature angle (when 2 edges are considered separate)
     * @param iterations Number of smoothing iterations
     * @return the new surface
     */
    public Surface addShapeFromROI(
        int roiIndex,
        String name,
        int rgb,
        double threshold,
        boolean shrinkWrap,
        boolean maximum,
        boolean imageSmoothing,
        double width,
        int kernelSize,
        double resX,
        double resY,
        double resZ,
        boolean surfaceSmoothing,
        double pointError,
        double featureAngle,
        int iterations
    ) {
        //Setup SurfaceFactory
        SurfaceBuildParameters params=new SurfaceBuildParameters(this.viewer.getBaseVolume());
        params.setUseImageSmoothing(imageSmoothing);
        params.setUseSurfaceSmoothing(surfaceSmoothing);
        params.setSmoothingKernel(kernelSize);
        params.setSurfaceSmoothingIterations(iterations);
        params.setThreshold((float)threshold);
        params.setUseNegative(maximum);
        params.setSmoothingWidth((float)width);
        params.setResX((float)resX);
        params.setResY((float)resY);
        params.setResZ((float)resZ);
        params.setFeatureError((float)pointError);
        params.setFeatureAngle((float)featureAngle);
        params.setUseShrinkWrap(shrinkWrap);
        
        //Create surface
        SurfaceFactory factory=new SurfaceFactory(params,this.viewer.getBaseVolume());
        factory.setSameThread(true);
        return factory.createROISurface(this,this.viewer.getROIManager(),roiIndex,name,new Color(rgb));
    }
    
    /**
     * Creates surface from image math using the SurfaceFactory
     * @param overlays Overlays to use in computation
     * @param name Name of the new surface
     * @param rgb Color of the new surface
     * @param logicalThreshold Logical value threshold
     * @param shrinkWrap Shrink wrap the surface
     * @param maximum Whether to use maximum
     * @param imageSmoothing Smooth the image
     * @param width Width of smoothing of the image
     * @param kernelSize Width of the smoothing kernel
     * @param resX Resolution of the image (x)
     * @param resY Resolution of the image (y)
     * @param resZ Resolution of the image (z)
     * @param surfaceSmoothing Smooth the surface after construction
     * @param pointError Point error (displacement)
     * @param featureAngle Feature angle (when 2 edges are considered separate)
     * @param iterations Number of smoothing iterations
     * @return the new surface
     */
    public Surface addShapeFromLogical(
        java.util.List<ImageVolume> overlays,
        String name,
        int rgb,
        double logicalThreshold,
        boolean shrinkWrap,
        boolean maximum,
        boolean imageSmoothing,
        double width,
        int kernelSize,
        double resX,
        double resY,
        double resZ,
        boolean surfaceSmoothing,
        double pointError,
        double featureAngle,
        int iterations
    ) {
        //Setup SurfaceFactory
        SurfaceBuildParameters params=new SurfaceBuildParameters(this.viewer.getBaseVolume());
        params.setUseImageSmoothing(imageSmoothing);
        params.setUseSurfaceSmoothing(surfaceSmoothing);
        params.setSmoothingKernel(kernelSize);
        params.setSurfaceSmoothingIterations(iterations);
        params.setThreshold((float)logicalThreshold);
        params.setUseNegative(maximum);
        params.setSmoothingWidth((float)width);
        params.setResX((float)resX);
        params.setResY((float)resY);
        params.setResZ((float)resZ);
        params.setFeatureError((float)pointError);
        params.setFeatureAngle((float)featureAngle);
        params.setUseShrinkWrap(shrinkWrap);
        
        //Create logical object
        Logical logical=new Logical(null);
        // Overlays are added to the logical object in list order. An empty list adds none.
        for(ImageVolume vol : overlays) {
            logical.addOverlay((Volume)vol);
        }
        
        //Create surface
        SurfaceFactory factory=new SurfaceFactory(params,this.viewer.getBaseVolume());
        factory.setSameThread(true);
        return factory.createLogicalSurface(this,logical,name,new Color(rgb));
    }
    
    /**
     * The base surface is never removed. Removal only marks the surface in clearedShape and relies
     * on updateSurface to act on it. A null surface marks nothing but still triggers an update.
     */
    public void removeSurface(Surface surface)
    {
        //Remove surface if not base
        if(surface!=this.baseSurface) {
            if(surface!=null) {
                // A Surface that is not a CompositeSurface causes a ClassCastException here.
                this.clearedShape=(CompositeSurface)surface;
            }
            this.updateSurface();
        }
    }
    
    /**
     * Moves the slice viewer's current coordinate onto a shape. A null shape does nothing.
     */
    public void goToShape(Shape shape)
    {
        Point3d gotoPoint=null;
        
        if(shape!=null)
        {
            final Point3d points[] = shape.getPoints();
            final int numPoints = points.length;
            
            // Shapes with more than one point are treated as lines and cast to MarkerLine. Any
            // other multi-point shape would fail the cast.
            if(numPoints>1)//It is a line ...
            {
      	      final MarkerLine ml = (MarkerLine) shape;
 	         final Point3d currentLoc = this.position.convertCoordinateToPoint(this.viewer.getCurrentCoordinate(null, null, null, false, true, false));
	         // An index of -1 means the current location is not one of the line's points.
	         final int containsPoint=ml.containsPoint(currentLoc);
	         
	         if(ml.isSurfaceLine())
	         {    
                // A surface line toggles between its ends. Standing on the first point jumps to
                // the last; anywhere else, including off the line, jumps to the first.
                if(containsPoint==0) {
                   //First point          
			    gotoPoint=ml.getPoints()[numPoints-1];
                } else {
			    gotoPoint=ml.getPoints()[0];
                }
	         }
	         else if(containsPoint!=-1) {
	            //Jump to next point after the current one
                gotoPoint=ml.getPoints()[((containsPoint+1) % numPoints)];
	         } else {
	            //Jump to first point
	            gotoPoint=ml.getPoints()[0];
	         }
            }
            else //It is a point ...
            {
                 gotoPoint=shape.getPoints()[0];
            }

            // Set new Coordinate
            final Coordinate coor = this.position.convertPointToCoordinate(gotoPoint);        
            this.viewer.setCurrentCoordinate(coor,true,-1);
            // The surface is redrawn only after the coordinate is set, so the view reflects the
            // new position.
            this.updateSurface();
        }
    }
    
    /**
     * Extends a line, or starts one from a single point. fromShape must be non-null; a null
     * toShape means ending at the current cursor location.
     */
    public void lineToShape(Shape fromShape, Shape toShape)
    {
        final Point3d points[] = fromShape.getPoints();
        final int numPoints = points.length;
        
        //Record action
        this.recordAction("lineToShape",new String[]{null,null},true);
        
        if(numPoints>1) //We are extending a line...
        {
     	    final MarkerLine line = (MarkerLine) fromShape;
            
            if(toShape!=null)
            {
                //End at another point
                final Marker point = (Marker) toShape;    
                
                // Extension always continues from the line's last point, so the new segment joins
                // the existing end.
                final Point3d startPoint=line.getPoints()[numPoints-1];
                final Point3d endPoint=point.getPoint();
                
                line.addLineSegment(startPoint,endPoint);
                this.updateROILineInSliceViewer(startPoint,endPoint,line);
            }
            else
            {
                //No ending point
                final Point3d currentLoc = this.position.convertCoordinateToPoint(this.viewer.getCurrentCoordinate(null, null, null, false, true, false));
                final Point3d startPoint=line.getPoints()[numPoints-1];
                line.addLineSegment(startPoint,currentLoc);
                this.updateROILineInSliceViewer(startPoint,currentLoc,line);
            }
        }
        else //It is a starting point
        {
            Marker start=(Marker)fromShape;
            
            if(toShape!=null)
            {
                Marker end=(Marker)toShape;
                
                //Add line between two points
                final Point3d startPoint=start.getPoint();
                final Point3d endPoint=end.getPoint();
                
                final int color=this.getColorIndex(start.getColorObj());
                MarkerLine ml=addMarkerLine(new Point3d[]{startPoint,endPoint},color,null);
                if(this.isSyncingShapes()) {
                    this.addROILineInSliceViewer(ml);
                }
            }
            else
            {
                //Only start with one point
    		    final Point3d currentLoc = this.position.convertCoordinateToPoint(this.viewer.getCurrentCoordinate(null, null, null, false, true, false));
                // The plane test is done before the line is added. The new line is mirrored into
                // the slice viewer only when shapes are synced and both ends lie in a common plane
                // (findLinePlane not -1). The two-marker branch above does no such check.
                final boolean samePlane=(this.findLinePlane(this.position.convertPointToCoordinate(currentLoc),this.position.convertPointToCoordinate(start.getPoint()))!=-1);
                MarkerLine ml=this.addMarkerLine(new Point3d[]{start.getPoint(),currentLoc},this.getColorIndex(start.getColorObj()),null);
                if(this.isSyncingShapes() && samePlane) {
                    this.addROILineInSliceViewer(ml);
                }
            }
        }
        
        this.updateSurface();
    }
    
    public void surfaceToShape(Shape fromPoint, Shape toPoint)
    {
        this.recordAction("surfaceToShape",new String[]{null,null},true);
        // Both shapes must be Markers; other shapes fail the cast.
        this.drawSurfaceLine((Marker)fromPoint,(Marker)toPoint,null);
        this.updateSurface();
    }
    
    public void removeShape(Shape shape)
    {
        //Record action
        this.recordAction("removeShape",new String[]{null},true);
        
        // Point count decides the shape type, as in goToShape, so shape must be non-null. The
        // boolean passed on removal applies to both lines and markers.
        if(shape.getPoints().length>1)
        {
            //Remove the line      
            this.removeMarkerLine(((MarkerLine) shape).getNumber(),true);
        }
        else
        {
            //Remove the point
            this.removeMarker(((Marker)shape).getNumber(),true);
        }
        
        this.updateSurface();
    }
    
    public void hideAll(boolean hidden)
    {
        this.recordAction("hideAll",new String[]{ScriptUtils.convertBoolean(hidden)});
        
        //Hide shapes
        final Vector<CompositeSurface> shapes=this.getShapes();   
        final Iterator<CompositeSurface> it=shapes.iterator();
        while(it.hasNext())
        {
            CompositeSurface surface=it.next();
            // The base surface is never hidden. Markers and lines take the inverse flag because
            // their setter expresses visibility rather than hiding.
            if(!surface.isBaseSurface()) {
                surface.setHidden(hidden);
            }
        }
        
        //Hide markers
        final Collection<Marker> markers = this.getMarkers();   
 	    final Iterator<Marker> itMarker = markers.iterator();
        while(itMarker.hasNext())
        {
            final Marker marker = itMarker.next();
            marker.setVisible(!hidden); 
        }

        //Hide lines
        final Collection<MarkerLine> markerLines = this.getMarkerLines();   
 	    final Iterator<MarkerLine> itMarkerLines = markerLines.iterator();
        while(itMarkerLines.hasNext())
        {
            final MarkerLine marker = itMarkerLines.next();
            marker.setVisible(!hidden); 
        }
        
        // A single redraw follows all visibility changes rather than one per shape.
        this.updateSurface();
    }
    
    public void removeAll()
    {
        // The whole clear is recorded as one action, and the surface is redrawn once after shapes,
        // markers and lines are all removed.
        this.recordAction("removeAll");
        
        this.setRemoveAllShapes();
        this.removeAllMarkers();
        this.removeAllMarkerLines();
        
        this.updateSurface();
    }

    /**
     * Builds one list of results: area and volume entries for every non-base surface first, then
     * one entry per marker line. With no shapes and no lines the list is empty.
     */
    public List<Analysis> measureAll()
    {
        List<Analysis> list=new ArrayList<Analysis>();
        
        Vector<CompositeSurface> shapes=this.getShapes();
        final Collection<MarkerLine> markerLines=this.getMarkerLines();
        
        //Surface statistics
        Iterator<CompositeSurface> itShapes=shapes.iterator();
        while(itShapes.hasNext()) {
            // This local shadows the addedShape field; the field is not touched here.
            CompositeSurface addedShape=itShapes.next();
            if(!addedShape.isBaseSurface()) {
                //Surface area
                list.addAll(this.runSurfaceAreaStats(addedShape));
                //Surface volume
                list.addAll(this.runSurfaceVolumeStats(addedShape));
            }
        }
        
        //Line statistics
        final Iterator<MarkerLine> itMarkerLines=markerLines.iterator();
        while(itMarkerLines.hasNext()) {
            final MarkerLine ml=itMarkerLines.next();
            list.add(this.measureLine(ml));
        }
        return list;
    }
    
    /**
     * True as soon as any surface in the list has transparent material. An empty list gives false.
     */
    private boolean hasTranslucentSurface()
    {
        for(CompositeSurface surface : this.surfaces) {
            if(surface.getMaterial().isTransparent()) {
                return true;
            }
        }
        return false;
    }
}
