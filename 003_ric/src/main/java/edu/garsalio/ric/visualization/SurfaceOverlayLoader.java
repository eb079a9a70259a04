/*
 * Builds surface overlays one at a time for a surface render. Each overlay samples one screen
 * volume around the surface, starting from either a list of volumes or a list of existing
 * overlays. The private constructor captures the render's surface data, base volume, search
 * distance and step size. The public constructor used decides which list is set, and doNext walks
 * that list using index as a cursor. When this loader is the builder's listener,
 * finishedBuildingSurfaceOverlay adds each result and calls doNext again, which drives the chain.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.OverlayManager;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.volume.Volume;

import java.util.Vector;

public class SurfaceOverlayLoader implements SurfaceScalarsBuilderListener {
    private ScreenVolume[] searchVolumes;
    private Vector<SurfaceOverlay> loadedOverlays;
    private SurfaceScalarsBuilderListener listener;
    private SurfaceRender render;
    private SurfaceData data;
    private Volume baseVolume;
    private float distance;
    private float stepSize;
    /**
     * Position in whichever list is set; starts at 0 and only doNext advances it.
     */
    private int index;

    /** Master constructor, for internal use only */
    private SurfaceOverlayLoader(SurfaceRender aRender) {
        render = aRender;
        data = render.getSurfaceData();
        // Default taken from the render; the constructor for existing overlays replaces it with
        // its own distance.
        distance = render.getLastUsedSearchDistance();
        stepSize = (float)OverlayPanel.getStepSizeDefault(render);
        baseVolume = render.getViewer().getVolume();
    }

    public SurfaceOverlayLoader(OverlayManager aManager, SurfaceRender aRender) {
        this(aRender);
        
        searchVolumes = aManager.getAllOverlays();
    }

    public SurfaceOverlayLoader(ScreenVolume[] vols, SurfaceRender aRender) {
        this(aRender);

        searchVolumes = vols;
    }

    public SurfaceOverlayLoader(
        Vector<SurfaceOverlay> overlays,
        SurfaceRender aRender,
        SurfaceScalarsBuilderListener listener,
        float distance) {

        this(aRender);
        
        loadedOverlays = overlays;
        this.distance = distance;
        this.listener = listener;
    }
    
    /**
     * Builds next overlay -- gets next vol
     */
    public void doNext() {
        if(searchVolumes != null) {
            ScreenVolume searchVolume = null;
            
            // Stays null once the array is used up; a null entry in the array also leads to the
            // finishing branch.
            if(index < searchVolumes.length) searchVolume = searchVolumes[index++];
            
            if(searchVolume != null) {
                SurfaceScalarsBuilder scb =
                    new SurfaceScalarsBuilder(
                        render,
                        data,
                        baseVolume,
                        searchVolume,
                        null, // so
                        render.getUserTransform());
                
                // Passing this makes the builder's result come back through
                // finishedBuildingSurfaceOverlay, which starts the next volume.
                scb.buildScalars(
                    this, // listener
                    distance, // search distance
                    stepSize, // step size
                    SurfaceOverlay.BRIGHTNESS_DEFAULT);
            } else { // done, reset things
                // Reached once after the last volume, so the render and menu refresh a single time
                // for the whole batch.
                render.remakeSurfaceOverlays();
                render.updateSurface();
                render.getSurfaceViewerFrame().updateMenu();
            }
        } else {
            if(loadedOverlays != null) {
                if(index < loadedOverlays.size()) {
                    SurfaceOverlay so = loadedOverlays.get(index++);
                            
                    // Overlays with no image have no volume to sample, so the else branch recurses
                    // to move on to the next entry.
                    if(so.isAssociatedWithImage()) { // file-loaded overlays are skipped
                        SurfaceScalarsBuilder scb =
                            new SurfaceScalarsBuilder(
                                render,
                                data,
                                baseVolume,
                                (ScreenVolume)so.getOverlay(),
                                so,
                                render.getUserTransform());
                        
                        // The caller's listener gets the result here, not this loader, so moving
                        // on to the next overlay depends on that listener.
                        scb.buildScalars(
                            listener,
                            distance,
                            stepSize,
                            so.getBrightness());
                    } else doNext();
                }
            }
        }
    }
    
    /**
     * Adds overlay to be rendered for the surface
     */
    public void finishedBuildingSurfaceOverlay(SurfaceOverlay so) {
        render.addSurfaceOverlay(so);
        doNext();
    }
}
