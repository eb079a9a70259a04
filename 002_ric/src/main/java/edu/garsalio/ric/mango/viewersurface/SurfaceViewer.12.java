package edu.garsalio.ric.mango.viewersurface;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLEventListener;

import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.StickyWindow;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.dialogs.snapshot.Snapshot;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManagerListener;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.dialogs.cine.CineSurface;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceScalarsBuilderListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceArea;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceStatisticListener;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceVolume;
import edu.garsalio.ric.mango.viewersurface.screen.Material;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;

import java.awt.Color;
import java.awt.Frame;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Surface rendering window paired with one SliceViewer. Every scriptable option setter first
 * records itself through the slice viewer and then applies the change, so a replayed script goes
 * through the same path as a menu click.
 */
public class SurfaceViewer implements Capturable, DropTargetListener, GLEventListener, MouseListener, 
	MouseMotionListener, MouseWheelListener, OverlayListener, OverlayManagerListener, Recordable, StickyWindow, SurfaceController, 
    SurfaceIOListener, SurfaceManager, SurfaceScalarsBuilderListener, SurfaceStatisticListener, SurfaceUpdater, VideoCaptureManager
{
    //INSTANCE MEMBERS
    private final Map<String, ScriptablePlugin> scriptablePlugins = new HashMap<>();

    private CineSurface cine;
    private CompositeSurface baseSurface;
    private SliceViewer viewer;
    private SurfaceFrame frame;
    private SurfacePosition position;
    private boolean findRulerLocation;
    private boolean findRulerLocationAngle;
    private final SurfacePreferences preferences;
    
    //Scripting stuff
    public void setMenuOption(final String name, final boolean menuItemSelected)
    {
        //Menu option may have already been recorded as part of a different method call
        Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            // Dispatches by exact menu label. Each setter records its own action, so nothing is
            // recorded here. Labels not listed fall through to the generic lookup below.
            if(name.equals("Superior"))
                setSurfaceOptionAxialSuperiorCutPlane(menuItemSelected);
            else if(name.equals("Inferior"))
                setSurfaceOptionAxialInferiorCutPlane(menuItemSelected);
            else if(name.equals("Anterior"))
                setSurfaceOptionCoronalAnteriorCutPlane(menuItemSelected);
            else if(name.equals("Posterior"))
                setSurfaceOptionCoronalPosteriorCutPlane(menuItemSelected);
            else if(name.equals("Left"))
                setSurfaceOptionSagittalLeftCutPlane(menuItemSelected);
            else if(name.equals("Right"))
                setSurfaceOptionSagittalRightCutPlane(menuItemSelected);
            else if(name.equals("All Cut Planes"))
                setSurfaceOptionAllCutPlanes(menuItemSelected);
            else if(name.equals("Oblique Cut Plane"))
                showObliquePlaneDialog(menuItemSelected);
            else if(name.equals("Animate"))
            {
                if(menuItemSelected)
                    startAnimation();
                else
                    stopAnimation();
            }
            else if(name.equals("Orientation"))
                setViewOptionOrientation(menuItemSelected);
            else if(name.equals("Ruler"))
                setViewOptionRuler(menuItemSelected);
            else if(name.equals("Position"))
                setViewOptionPosition(menuItemSelected);
            else if(name.equals("Crosshairs"))
                setViewOptionCrosshairs(menuItemSelected);
            else if(name.equals("All Slice Planes"))
                setViewOptionShowAllSlicePlanes(menuItemSelected);
            else if(name.equals("Main Slice Plane"))
                setViewOptionShowMainSlicePlanes(menuItemSelected);
            else if(name.equals("Shapes"))
                setViewOptionShapes(menuItemSelected);
            else if(name.equals("Surface"))
                setViewOptionSurface(menuItemSelected);
            else if(name.equals("Slices"))
                setViewOptionSlices(menuItemSelected);
            else if(name.equals("ROIs"))
                setViewOptionROIs(menuItemSelected);
            else if(name.equals("Stick to Slice Viewer"))
                setWindowMenuOptionStick(menuItemSelected);
            else
            {
                //Treat it like a generic menu option
                JMenuItem mi = getFrame().getMenuItem(name);
                // A label missing from this frame's menus is passed on to the slice viewer's
                // menus, so one script command can reach either window.
                if(mi != null)
                    mi.doClick();
                else
                    viewer.doClickMenuItem(name);
            }
        }
        };
        
        // Runs the dispatch on the Swing thread and waits for it, so a script thread sees the
        // option applied before it continues.
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setSurfaceOptionAxialSuperiorCutPlane(boolean superiorCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Superior"), ScriptUtils.convertBoolean(superiorCut)});

        // Superior (-1) and inferior (1) share one axial setting, so they are mutually exclusive.
        // Unchecking either one sets it to 0, which also clears the other side.
        if(superiorCut)
            preferences.setAxialCutPlane(-1);
        else
            preferences.setAxialCutPlane(0);

        // Re-applies the stored octant after the cut plane changes. Textures are then rebuilt
        // before the surface is redrawn.
        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionAxialInferiorCutPlane(boolean inferiorCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Inferior"), ScriptUtils.convertBoolean(inferiorCut)});

        if(inferiorCut)
            preferences.setAxialCutPlane(1);
        else
            preferences.setAxialCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionCoronalAnteriorCutPlane(boolean anteriorCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Anterior"), ScriptUtils.convertBoolean(anteriorCut)});

        // Coronal sides: anterior is 1 and posterior is -1. Both share one setting, and 0 means no
        // coronal cut.
        if(anteriorCut)
            preferences.setCoronalCutPlane(1);
        else
            preferences.setCoronalCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionCoronalPosteriorCutPlane(boolean posteriorCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Posterior"), ScriptUtils.convertBoolean(posteriorCut)});

        if(posteriorCut)
            preferences.setCoronalCutPlane(-1);
        else
            preferences.setCoronalCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionSagittalLeftCutPlane(boolean leftCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Left"), ScriptUtils.convertBoolean(leftCut)});

        // Sagittal sides: left is -1 and right is 1. Both share one setting, and 0 means no
        // sagittal cut.
        if(leftCut)
            preferences.setSagittalCutPlane(-1);
        else
            preferences.setSagittalCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionSagittalRightCutPlane(boolean rightCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Right"), ScriptUtils.convertBoolean(rightCut)});

        if(rightCut)
            preferences.setSagittalCutPlane(1);
        else
            preferences.setSagittalCutPlane(0);

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }

    public void setSurfaceOptionAllCutPlanes(boolean allCut)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("All Cut Planes"), ScriptUtils.convertBoolean(allCut)});

        if(allCut)
        {
            // Bit 4 picks the axial side, bit 2 the coronal side and bit 1 the sagittal side.
            // Octant 5 (binary 101) gives axial 1, coronal 1 (bit 2 clear, inverted) and sagittal
            // 1.
            int pickedOctant = position.getLastPickedOctant();

            // Each bit of the picked octant selects the side of one cut plane
            if(!preferences.isUsingAxialCutPlane())
            {
                // A plane that is already in use keeps its current side. Only unused planes are
                // set from the octant.
                if((pickedOctant & 4) != 0)
                    preferences.setAxialCutPlane(1);
                else
                    preferences.setAxialCutPlane(-1);
            }

            if(!preferences.isUsingCoronalCutPlane())
            {
                if((pickedOctant & 2) != 0)
                    preferences.setCoronalCutPlane(-1);
                else
                    preferences.setCoronalCutPlane(1);
            }

            if(!preferences.isUsingSagittalCutPlane())
            {
                if((pickedOctant & 1) != 0)
                    preferences.setSagittalCutPlane(1);
                else
                    preferences.setSagittalCutPlane(-1);
            }
        }
        else
        {
            // Turning all cut planes off also clears any single plane set from the other menu
            // items, and closes the oblique plane.
            preferences.setAxialCutPlane(0);
            preferences.setCoronalCutPlane(0);
            preferences.setSagittalCutPlane(0);
            
            showObliquePlaneDialog(false);
        }

        pickOctant(preferences.getPickedOctant());

        viewer.updateSurfaceTextures(true);
        viewer.updateSurface();
    }
    
    @Override
    public Method findRecordableMethod(String name, int numArgs)
    {
        try 
        {
            // Only the public methods of SurfaceManager can be replayed. The first method matching
            // both name and argument count wins, so overloads with the same argument count cannot
            // be told apart.
            Method[] methods = SurfaceManager.class.getMethods();
            for(Method method: methods)
            {
                if(method.getName().equals(name) && numArgs == method.getParameterTypes().length)
                    return method;
            }
            
            // Null means no match, including when reflection is refused by a SecurityException.
            return null;
        } 
        catch (SecurityException ex) 
        {
            AppLogger.error(ex);
            return null;
        }
    }
    
    public void setViewOptionOrientation(boolean showOrientation)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Orientation"), ScriptUtils.convertBoolean(showOrientation)});
        
        preferences.setShowOrientation(showOrientation);

        updateSurface();
    }

    public void setViewOptionRuler(boolean showRuler)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Ruler"), ScriptUtils.convertBoolean(showRuler)});
        
        preferences.setShowRuler(showRuler);

        // Only switching the ruler on asks for its location to be found again. Switching it off
        // leaves the flag as it is.
        if(showRuler)
            findRulerLocation = true;

        // The ruler area of the info panel stays visible while either the ruler or the angle is
        // shown.
        frame.updateInfoPanel(preferences.isShowPosition(), preferences.isShowRuler() || preferences.isShowAngle());
        updateSurface();
    }

    public void setViewOptionAngle(boolean showAngle)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Angle"), ScriptUtils.convertBoolean(showAngle)});
        
        preferences.setShowAngle(showAngle);

        if(showAngle)
            findRulerLocationAngle = true;

        frame.updateInfoPanel(preferences.isShowPosition(), preferences.isShowRuler() || preferences.isShowAngle());
        updateSurface();
    }

    public void setViewOptionPosition(boolean showPosition)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Position"), ScriptUtils.convertBoolean(showPosition)});
        
        preferences.setShowPosition(showPosition);

        // Position only changes the info panel, so the surface is not redrawn.
        frame.updateInfoPanel(preferences.isShowPosition(), preferences.isShowRuler() || preferences.isShowAngle());
    }

    public void setViewOptionCrosshairs(boolean showCrosshairs)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Crosshairs"), ScriptUtils.convertBoolean(showCrosshairs)});
        
        preferences.setShowCrosshairs(showCrosshairs);

        updateSurface();
    }

    public void setViewOptionShowAllSlicePlanes(boolean showAllSlicePlanes)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("All Slice Planes"), ScriptUtils.convertBoolean(showAllSlicePlanes)});
        
        // Active planes: 2 shows all slice planes, 1 shows the main one and 0 shows none.
        // Unchecking either item sets it to 0, which also hides the other mode.
        if(showAllSlicePlanes)
            preferences.setShowActivePlanes(2);
        else
            preferences.setShowActivePlanes(0);

        updateSurface();
    }

    public void setViewOptionShowMainSlicePlanes(boolean showMainSlicePlane)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Main Slice Plane"), ScriptUtils.convertBoolean(showMainSlicePlane)});
        
        if(showMainSlicePlane)
            preferences.setShowActivePlanes(1);
        else
            preferences.setShowActivePlanes(0);

        updateSurface();
    }

    public void setViewOptionShapes(boolean showShape)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Shapes"), ScriptUtils.convertBoolean(showShape)});
        
        preferences.setShowShapes(showShape);

        updateSurface();
    }

    public void setViewOptionSurface(boolean showSurface)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Surface"), ScriptUtils.convertBoolean(showSurface)});
        
        baseSurface.setHidden(showSurface);

        updateSurfaceTextures();
        updateSurface();
    }

    public void setViewOptionSlices(boolean showSlices)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Slices"), ScriptUtils.convertBoolean(showSlices)});
        
        preferences.setShowSlices(showSlices);

        updateSurface();
    }

    public void setViewOptionROIs(boolean showROIs)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("ROIs"), ScriptUtils.convertBoolean(showROIs)});
        
        preferences.setShowDynamicROI(showROIs);
        
        updateSurface();
    }
    
    @Override
    public String getScriptObjectName()
    {
        // Script name is the slice viewer's name plus this suffix, so recorded calls address this
        // manager through its viewer.
        return viewer.getScriptObjectName() + ".surfaceManager";
    }
    
    @Override
    public void recordAction(String name)
    {
        recordAction(name, null);
    }
    
    @Override
    public void recordAction(String name, String[] argValues)
    {
        recordAction(name, argValues, false, this);
    }

    @Override
    public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput)
    {
        recordAction(name, argValues, forceNeedsUserInput, this);
    }
    
    @Override
    public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput, Recordable recordable)
    {      
        // All recording overloads end here. They default to this object as the recordable and to
        // no forced user input.
        viewer.recordAction(name, argValues, forceNeedsUserInput, recordable);
    }

    public void setBackground(final int rgb)
    {
        Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            setBackgroundColor(new Color(rgb));
            
            updateSurface();
            
            getFrame().updateInfoPanelColors();
        }};
        
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setLighting(final double ambient, final double diffuse, final double specular, 
        final double horizontal, final double vertical)
    {
        Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            baseSurface.getLighting().setLightingParameters((float)ambient, (float)diffuse, (float)specular);
            // Only horizontal and vertical come from the caller. The z part of the light direction
            // is always 1.
            baseSurface.getLighting().setLightingDirection(new float[] {(float)horizontal, (float)vertical, 1});

            updateSurface();
        }};
        
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setMaterial(final Surface surface, final int rgb, final boolean showOverlayColors, 
        final boolean showOnlyThisOverlayColors, final boolean flatShading, final int renderType, 
        final double transparency, final double emmisivity, final double shininess, final double searchDistance)
    {
        Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            // The surface must be a CompositeSurface, or the cast throws ClassCastException.
            CompositeSurface cs = (CompositeSurface) surface;
            Material material = cs.getMaterial();

            material.setColor(new Color(rgb));
            material.setShowOverlayColors(true); //Always show the color of overlays
            material.setShowOnlyThisOverlayColors(showOnlyThisOverlayColors);

            if(flatShading)
                material.setShadeModel(GL2.GL_FLAT);
            else
                material.setShadeModel(GL2.GL_SMOOTH);

            material.setPolygonStyle(renderType);
            material.setTransparency((float)transparency);
            material.setEmissivity((float)emmisivity);
            material.setShininess((float)shininess);
            material.setDistance(searchDistance);

            // Overlays are synced after the material is changed, so they pick up the new settings.
            syncOverlays((CompositeSurface)surface);

            // Slice textures depend only on the base surface, so other surfaces skip the texture
            // rebuild.
            if(surface.isBaseSurface())
                viewer.updateSurfaceTextures(true);
        }};
        
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void captureSnapshot(String saveLocation)
    {
		Snapshot.takeSnapshot(saveLocation, this);
    }

    public void captureVideoStart(String saveLocation, int videoFormat, int videoQuality, int fps, boolean animate)
    {
        // Each start creates a new CineSurface and replaces the reference held here.
        cine = new CineSurface(this.viewer, this, true);
        
        cine.startSilentFreeRecording(fps, videoQuality, videoFormat, new File(saveLocation), animate);
    }

    public void captureVideoStop()
    {
        // Stop does nothing if no recording is active. The reference is cleared so a second stop
        // is a no-op.
        if(cine != null)
        {
            cine.stopSilentRecording();
            cine = null;
        }
    }
    
    public List<Analysis> runSurfaceAreaStats(Surface surface)
    {
        //Actually perform calculation
        SurfaceArea sa = new SurfaceArea(viewer, (CompositeSurface)surface, position, preferences);
        // The calculation runs synchronously, so the stats are ready when it returns.
        sa.calculateSurfaceAreaSync(this);
        
        List<Analysis> list = new ArrayList<>();

        // The list always starts with the visible-surface stat. A cut-away stat follows only for
        // the base surface while a cut plane is in use, so the list has one or two entries.
        list.add(sa.getVisibleSurfaceStat());

        if(preferences.isUsingCutPlane() && sa.getSurface().isBaseSurface())
            list.add(sa.getCutAwaySurfaceStat());
        
        // Reports completion as if the calculation had run interactively, using the same
        // calculator.
        calculationFinished(sa, true);
        
        return list;
    }
    
    public List<Analysis> runSurfaceVolumeStats(Surface surface)
    {
        //Actually perform calculation
        SurfaceVolume sa = new SurfaceVolume(viewer, (CompositeSurface)surface, position, preferences);
        // Same flow as the area stats: synchronous calculation, then the visible stat, then an
        // optional cut-away stat.
        sa.calculateSurfaceVolumeSync(this);
        
        List<Analysis> list = new ArrayList<>();

        list.add(sa.getVisibleSurfaceStat());

        if(preferences.isUsingCutPlane() && sa.getSurface().isBaseSurface())
            list.add(sa.getCutAwaySurfaceStat());
        
        calculationFinished(sa, true);
        
        return list;
    }
    
    public void selectWindowMenuOptionMaximize()
    {
        // Window actions are recorded as selectMenuOption with only the label, unlike the toggles,
        // which use setMenuOption with a boolean.
        recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Maximize")});
        
        frame.maximize();
    }

    public void selectWindowMenuOptionMinimize()
    {
        recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Minimize")});
        
        frame.setState(Frame.ICONIFIED);
    }

    public void selectWindowMenuOptionZoomIn()
    {
        recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Zoom In")});
        
        frame.incrementSize();
    }

    public void selectWindowMenuOptionZoomOut()
    {
        recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Zoom Out")});
        
        frame.decrementSize();
    }
    
    public void setWindowMenuOptionStick(boolean sticky)
    {
        recordAction("setMenuOption", new String[] {ScriptUtils.convertString("Stick to Slice Viewer"), ScriptUtils.convertBoolean(sticky)});
        
        frame.setSticky(sticky);
        
        // The slice viewer is told to stick only if the frame actually reports sticky after the
        // change.
        if(frame.isSticky())
            viewer.doSticky();
    }

    public Object runPlugin(final String name, final String[] args)
    {
        // A one-element array lets the Runnable pass the plugin result back out.
        final Object[] result = new Object[1];
        
        //If script is running from another thread, make sure runPlugin is executed on the Swing thread
        try 
        {
            // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch
            // thread, so this must be called from another thread.
            SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run()
            {
                if(Mango.isScriptablePlugin(name))
                {
                    ScriptablePlugin sp = (ScriptablePlugin) Mango.findPlugin(name);
                    result[0] = sp.doOperation(Mango.getInstance(), viewer, false, args);
                    // Each run keeps the latest instance of a scriptable plugin under its name,
                    // replacing any earlier one.
                    scriptablePlugins.put(name, sp);
                }
                else
                    Mango.usePlugin(viewer, name);
            }});
        }
        catch (InterruptedException ex) 
        {
            AppLogger.error(ex);
        } 
        catch (InvocationTargetException ex) 
        {
            AppLogger.error(ex);        
        }
        
        // Null for non-scriptable plugins, and also when the wait was interrupted or the plugin
        // threw.
        return result[0];
    }
}
