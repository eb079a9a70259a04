package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base Swing panel for a viewer showing one main volume and its overlays in axial, coronal and
 * sagittal slices. It also holds the point, line and region managers that the undo, redo and
 * statistics actions below work on.
 */
public abstract class BasicViewer extends JPanel implements MangoSliceViewer, ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener, CoordinateConverter {
	private MangoToolBox toolBox;
    private MangoExecutive mango;
    
    protected Volume volume;
    protected ScreenVolume screenVol;
    
    protected ScreenSlice mainImage;
    protected ScreenSlice axialImage;
    protected ScreenSlice coronalImage;
    protected ScreenSlice sagittalImage;
    
    protected ROIManager roiManager;
    protected LOIManager loiManagerAxial;
    protected LOIManager loiManagerCoronal;
    protected LOIManager loiManagerSagittal;
    protected POIManager poiManager;
    protected OverlayManager overlayManager;
    
    /**
     * Only schedules work, so the caller may be on any thread. The viewer and overlays are rebuilt
     * later on the Swing event thread.
     */
    public void volumeRangeChanged(Volume aVolume, Object source) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // Compares by reference: only the viewer's own volume counts as the main image,
                // and any other volume is handled as an overlay.
                if(aVolume==volume) {
                    if(isImageLoaded()==false) {
                        initializeViewer();
                    } else {
                        reinitializeScreenValues();
                        updateSurface();
                    }
                } else {
                    // For an overlay, source must be the ScreenVolume that sent the change, or the
                    // cast throws. It is only used when the overlay must be built from scratch.
                    ScreenVolume sourceScreenVol = (ScreenVolume)source;
                    ScreenVolume aScreenVol = overlayManager.getOverlay(aVolume);
                    // A missing or not-yet-loaded overlay needs a full initialisation. A loaded
                    // one only has its range and slices refreshed.
                    if(aScreenVol==null||aScreenVol.isLoaded()==false) {
                        initializeOverlay(sourceScreenVol);
                    } else {
                        reinitializeOverlay(aScreenVol);
                    }
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }
    
    public abstract void initializeOverlay(ScreenVolume aScreenVol, boolean paintSliders, double progressMin, double progressMax);
    
    public abstract void initializeOverlay(ScreenVolume aScreenVol);
    
    /**
     * The origin is refreshed first so the slices rebuilt at the end use the volume's current
     * origin.
     */
    public void reinitializeScreenValues() {
        updateOrigin();
        // Screen min/max and the LUT go back to the image range only while the sliders are still
        // at their defaults, so a range the user set survives a data change.
        if(toolBox.defaultSliderValuesUsed()) {
            screenVol.lutManager.initLUT();
            screenVol.setScreenMin(volume.getImageMin());
            screenVol.setScreenMax(volume.getImageMax());
            // The ratio is recomputed after both min and max are set, since it is derived from
            // them.
            screenVol.updateScreenRatio();
            toolBox.updateCurrentState();
        }
        // The display range is pushed back to the volume only once the viewer is initialised. Note
        // the order is max, then min.
        if(isViewerInitialized()) {
            volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
        }
        updateScreenSlices();
        paintAllSlices();
    }
    
    public void updateOrigin() {
        screenVol.originImage = volume.getOrigin();
    }
    
    /**
     * Unlike the main volume, an overlay's screen range is always reset to its image range. Its
     * cached data is cleared before the slices are rebuilt, so stale pixels are not reused.
     */
    public void reinitializeOverlay(ScreenVolume overlay) {
        overlay.setScreenMin(overlay.getVolume().getImageMin());
        overlay.setScreenMax(overlay.getVolume().getImageMax());
        overlay.updateScreenRatio();
        toolBox.updateCurrentState();
        clearOverlayData();
        updateScreenSlices();
    }
    
    /**
     * Each manager that has something to undo is undone in the same call, so one undo can revert
     * points, lines in all three orientations and regions together. The selection is cleared
     * afterwards.
     */
    public void doUndo() {
        if(hasUndoPOI())
            poiManager.undo();
        if(hasUndoLOI()) {
            if(loiManagerAxial.hasUndo())
                loiManagerAxial.undoLOI();
            if(loiManagerCoronal.hasUndo())
                loiManagerCoronal.undoLOI();
            if(loiManagerSagittal.hasUndo())
                loiManagerSagittal.undoLOI();
        }
        if(roiManager.hasUndo())
            doUndoROI();
        doDeselectAll();
        repaint();
    }
	public void doRedo() {
        if(hasRedoPOI())
            poiManager.redo();
        if(hasRedoLOI()) {
            if(loiManagerAxial.hasRedo())
                loiManagerAxial.redoLOI();
            if(loiManagerCoronal.hasRedo())
                loiManagerCoronal.redoLOI();
            if(loiManagerSagittal.hasRedo())
                loiManagerSagittal.redoLOI();
        }
        if(roiManager.hasRedo())
            doUndoROI();
		doDeselectAll();
		repaint();
	}
     
    public void doUndoROI() {
        roiManager.undoROI();
    }
    
    public void doVolumeStats() {
        getCurrentScreenVol().getVolume().calculateVolumeStats(this);
    }
     
     public void updateScreenSliceTransforms() {
        axialImage.updateTransforms();
        coronalImage.updateTransforms();
        sagittalImage.updateTransforms();
        repaint();
     }
     
    public void doTimeseriesStats() {
        getCurrentScreenVol().getVolume().calculateTimeseriesStats(this);
    }

    /**
     * Time-series statistics for every selected point, for every line of a selected line's color,
     * and for the selected regions. A slice direction other than 0, 1 or 2 skips the point and
     * color steps.
     */
    public void doROITimeseriesStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        POI poi;
        LOIShape shape;
        byte colorMask = 0;
        
        // Direction 0 is axial and walks Z, 1 is coronal and walks Y, 2 is sagittal and walks X.
        // Selected points are taken from every slice in that orientation, not just the current
        // one.
        if(sliceStatsDirection==0) {
            for(int ctr=0; ctr<volume.getZDim(); ctr++) {
                for(poi = poiManager.getPOIs(ctr,0); poi!=null; poi=poi.getNextAxial()) {
                    if(poi.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsInPOI(this, poi);
                    }
                }
            }
        } else if(sliceStatsDirection==1) {
            for(int ctr=0; ctr<volume.getYDim(); ctr++) {
                for(poi = poiManager.getPOIs(ctr,1); poi!=null; poi=poi.getNextCoronal()) {
                    if(poi.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsInPOI(this, poi);
                    }
                }
            }
        } else if(sliceStatsDirection==2) {
            for(int ctr=0; ctr<volume.getXDim(); ctr++) {
                for(poi = poiManager.getPOIs(ctr,2); poi!=null; poi=poi.getNextSagittal()) {
                    if(poi.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsInPOI(this, poi);
                    }
                }
            }
        }
        
        // collect the colors of the lines selected on the current slice, then process every line of those colors
        if(sliceStatsDirection==0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1<<shape.getColor());
                    }
                }
            }
        } else if(sliceStatsDirection==1) {
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1<<shape.getColor());
                    }
                }
            }
        } else if(sliceStatsDirection==2) {
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1<<shape.getColor());
                    }
                }
            }
        }
        // This pass and the two below scan all three orientations whatever the current direction.
        // Any line whose color bit is set is included, even if it is not selected.
        for(int ctr=0; ctr<volume.getZDim(); ctr++) {
            if(loiManagerAxial.hasShapes(ctr)) {
                shape = loiManagerAxial.getShape(ctr);
                for(; shape!=null; shape=shape.getNext()) {
                    if((colorMask&(1<<shape.getColor()))!=0)
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsAlongLOI(this, shape, "axial");
                }
            }
        }
        for(int ctr=0; ctr<volume.getYDim(); ctr++) {
            if(loiManagerCoronal.hasShapes(ctr)) {
                shape = loiManagerCoronal.getShape(ctr);
                for(; shape!=null; shape=shape.getNext()) {
                    if((colorMask&(1<<shape.getColor()))!=0)
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsAlongLOI(this, shape, "coronal");
                }
            }
        }
        for(int ctr=0; ctr<volume.getXDim(); ctr++) {
            if(loiManagerSagittal.hasShapes(ctr)) {
                shape = loiManagerSagittal.getShape(ctr);
                for(; shape!=null; shape=shape.getNext()) {
                    if((colorMask&(1<<shape.getColor()))!=0)
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsAlongLOI(this, shape, "sagittal");
                }
            }
        }

        if(hasSelectedROIs()) {
            getCurrentScreenVol().getVolume().calculateStatsWithinROITimeseries(this, roiManager.getBuffer(), roiManager.getSelectedROIs());
        }
    }
     
    /**
     * With includePointsAndLines false, only the selected regions are measured. Points and lines
     * are read at the main volume's current timepoint.
     */
    public void doROIVolumeStats(boolean includePointsAndLines) {
		if(includePointsAndLines) {
	        int sliceStatsDirection = mainImage.getSliceDirection();
	        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
	        POI poi;
	        LOIShape shape;
	        byte colorMask = 0;
	        
	        if(sliceStatsDirection==0) {
	            for(int ctr=0; ctr<volume.getZDim(); ctr++) {
	                for(poi = poiManager.getPOIs(ctr,0); poi!=null; poi=poi.getNextAxial()) {
	                    if(poi.isSelected()) {
	                        // The timepoint comes from the main volume even when the current
	                        // screen volume is an overlay.
	                        doPOICalculation(poi, volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        } else if(sliceStatsDirection==1) {
	            for(int ctr=0; ctr<volume.getYDim(); ctr++) {
	                for(poi = poiManager.getPOIs(ctr,1); poi!=null; poi=poi.getNextCoronal()) {
	                    if(poi.isSelected()) {
	                        doPOICalculation(poi, volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        } else if(sliceStatsDirection==2) {
	            for(int ctr=0; ctr<volume.getXDim(); ctr++) {
	                for(poi = poiManager.getPOIs(ctr,2); poi!=null; poi=poi.getNextSagittal()) {
	                    if(poi.isSelected()) {
	                       doPOICalculation(poi, volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        }
	        
	        // collect the colors of the lines selected on the current slice, then process every line of those colors
	        if(sliceStatsDirection==0) {
	            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
	                shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if(shape.isSelected()) {
	                        colorMask |= (1<<shape.getColor());
	                    }
	                }
	            }
	        } else if(sliceStatsDirection==1) {
	            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
	                shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if(shape.isSelected()) {
	                        colorMask |= (1<<shape.getColor());
	                    }
	                }
	            }
	        } else if(sliceStatsDirection==2) {
	            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
	                shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if(shape.isSelected()) {
	                        colorMask |= (1<<shape.getColor());
	                    }
	                }
	            }
	        }
	        for(int ctr=0; ctr<volume.getZDim(); ctr++) {
	            if(loiManagerAxial.hasShapes(ctr)) {
	                shape = loiManagerAxial.getShape(ctr);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if((colorMask&(1<<shape.getColor()))!=0) {
	                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "axial", volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        }
	        for(int ctr=0; ctr<volume.getYDim(); ctr++) {
	            if(loiManagerCoronal.hasShapes(ctr)) {
	                shape = loiManagerCoronal.getShape(ctr);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if((colorMask&(1<<shape.getColor()))!=0) {
	                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "coronal", volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        }
	        for(int ctr=0; ctr<volume.getXDim(); ctr++) {
	            if(loiManagerSagittal.hasShapes(ctr)) {
	                shape = loiManagerSagittal.getShape(ctr);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if((colorMask&(1<<shape.getColor()))!=0) {
	                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "sagittal", volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        }
	    }

        if(hasSelectedROIs()) {
            getCurrentScreenVol().getVolume().calculateStatsWithinROIVolume(this, roiManager.getBuffer(), roiManager.getSelectedROIs());
        }
    }

    /**
     * Bounds are inclusive, and the slice axis is fixed to the current slice. Example: in a
     * 256x256x128 volume at axial slice 40, x runs 0..255, y 0..255 and z 40..40. Any direction
     * other than 0 or 1 is treated as sagittal.
     */
    public void doSliceStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        if(sliceStatsDirection==0) {
            getCurrentScreenVol().getVolume().calculateSliceStats(this, 0, volume.getXDim()-1, 0, volume.getYDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, sliceStatsCurrentSlice, sliceStatsDirection);
        } else if(sliceStatsDirection==1) {
            getCurrentScreenVol().getVolume().calculateSliceStats(this, 0, volume.getXDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim()-1, sliceStatsCurrentSlice, sliceStatsDirection);
        } else {
            getCurrentScreenVol().getVolume().calculateSliceStats(this, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim()-1, 0, volume.getZDim()-1, sliceStatsCurrentSlice, sliceStatsDirection);
        }
    }


	/**
	 * Records the value at one point as a result line. The point's voxel position goes through
	 * getCurrentCoordinate before being stored with the timepoint.
	 */
	public void doPOICalculation(POI poi, int currentTimepoint) {
		int color = poi.getColor();
		Coordinate4D coor = new Coordinate4D(getCurrentCoordinate(new Coordinate(poi.getX(),poi.getY(),poi.getZ())), currentTimepoint);
		Volume vol = getCurrentScreenVol().getVolume();

		boolean isWorldMode = toolBox.isWorldMode();
		boolean isWorldTransformMode = getCurrentScreenVol().isWorldTransformMode();
		boolean isIndexTransformMode = getCurrentScreenVol().isIndexTransformMode();
		boolean isMMmode = isCurrentScreenVolumeMMmode();
		int transformNumMM = getMMmodeTransformIndex();
		// A transform index of -1 means no MM-mode transform is applied.
		boolean useMMmodeTransform = transformNumMM!=-1;
		// The value is read from the current screen volume but with the main volume's voxel sizes.
		double value = getCurrentScreenVol().getVolume().getPOIValue(poi, isWorldMode, isWorldTransformMode, isIndexTransformMode, isMMmode, useMMmodeTransform, transformNumMM, volume.getXSize(), volume.getYSize(), volume.getZSize(), this, currentTimepoint);

        // The overlay name is added only when the current screen volume is not the main volume.
        // That overlay must then be registered with the overlay manager.
        boolean isOverlay = vol != volume;
        String overlayText = isOverlay ? " (" + overlayManager.getOverlay(vol).getName() + ")" : "";
        String transformText = vol.isIdentityTransform() ? "" : " (Transformed)";
            
        // The point's color must be a valid index into ScreenSlice.roiColorChars.
        String description="ROI ("+ScreenSlice.roiColorChars[color]+") "+"Point"+overlayText+transformText;
		
		mango.getResultsManager().makeLinePOI(this, vol, description, coor, value);
    }
        

	/**
	 * Unlike the volume variants, this measures only selected points and lines on the current
	 * slice of the current direction. Regions are limited to that slice with the same inclusive
	 * bounds as doSliceStats.
	 */
	public void doROISliceStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        POI poi;
        LOIShape shape;
        
        if(sliceStatsDirection==0) {
            for(poi = poiManager.getPOIs(sliceStatsCurrentSlice,0); poi!=null; poi=poi.getNextAxial()) {
                if(poi.isSelected()) {
                    doPOICalculation(poi, volume.getCurrentTimepoint());
                }
            }
        } else if(sliceStatsDirection==1) {
            for(poi = poiManager.getPOIs(sliceStatsCurrentSlice,1); poi!=null; poi=poi.getNextCoronal()) {
                if(poi.isSelected()) {
                   doPOICalculation(poi, volume.getCurrentTimepoint());
                }
            }
        } else if(sliceStatsDirection==2) {
            for(poi = poiManager.getPOIs(sliceStatsCurrentSlice,2); poi!=null; poi=poi.getNextSagittal()) {
                if(poi.isSelected()) {
                    doPOICalculation(poi, volume.getCurrentTimepoint());
                }
            }
        }
        
        if(sliceStatsDirection==0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "axial", volume.getCurrentTimepoint());
                    }
                }
            }
        } else if(sliceStatsDirection==1) {
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "coronal", volume.getCurrentTimepoint());
                    }
                }
            }
        } else if(sliceStatsDirection==2) {
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "sagittal", volume.getCurrentTimepoint());
                    }
                }
            }
        }
        
        if(hasSelectedROIs()) {
            if(sliceStatsDirection==0) {
                getCurrentScreenVol().getVolume().calculateStatsWithinROISlice(this, roiManager.getBuffer(), roiManager.getSelectedROIs(), 0, volume.getXDim()-1, 0, volume.getYDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, sliceStatsCurrentSlice, sliceStatsDirection);
            } else if(sliceStatsDirection==1) {
                getCurrentScreenVol().getVolume().calculateStatsWithinROISlice(this, roiManager.getBuffer(), roiManager.getSelectedROIs(), 0, volume.getXDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim()-1, sliceStatsCurrentSlice, sliceStatsDirection);
            } else {
                getCurrentScreenVol().getVolume().calculateStatsWithinROISlice(this, roiManager.getBuffer(), roiManager.getSelectedROIs(), sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim()-1, 0, volume.getZDim()-1, sliceStatsCurrentSlice, sliceStatsDirection);
            }
        }
    }
    
    public void doAllSliceStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        getCurrentScreenVol().getVolume().calculateAllSliceStats(this, sliceStatsDirection);
    }
    
    public void doAllVolumeStats() {
        getCurrentScreenVol().getVolume().calculateAllVolumeStats(this);
    }
}
