package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Abstract Swing panel that runs POI, line and ROI statistics on the displayed volume and turns
 * finished calculations into lines in the results manager. Calculation callbacks can arrive on any
 * thread, so each one either writes directly on the event dispatch thread or hands the work to it.
 */
@SuppressWarnings("serial")
public abstract class BasicViewer extends JPanel implements MangoSliceViewer,
ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener, CoordinateConverter{
    private MangoExecutive mango;

    protected Volume volume;
    protected ScreenSlice mainImage;
    protected ROIManager roiManager;
    /**
     * One line manager per orientation. Throughout this class, direction 0 pairs with axial and Z,
     * direction 1 with coronal and Y, and direction 2 with sagittal and X.
     */
    protected LOIManager loiManagerAxial, loiManagerCoronal, loiManagerSagittal;
    protected POIManager poiManager;
    protected OverlayManager overlayManager;

    /**
     * Shared by all viewers, since the field is static.
     */
    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();

    @Override
    public void doAllROISliceStats() {
        POI aPOI;
        LOIShape aLOI;
        byte colorMask = 0;
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();

        // The same direction values pick which axis length bounds the slice loop and which
        // next-link walks the point list of that slice.
        if(sliceStatsDirection == 0) {
            for(int ctr = 0; ctr< volume.getZDim(); ctr++) {
                aPOI = poiManager.getPOIs(ctr, 0);
                while(aPOI != null) {
                    if(aPOI.isSelected()) doPOICalculation(aPOI,volume.getCurrentTimepoint());
                    aPOI = aPOI.getNextAxial();
                }
            }
        } else if(sliceStatsDirection == 1) {
            for(int ctr = 0; ctr< volume.getYDim(); ctr++) {
                aPOI = poiManager.getPOIs(ctr, 1);
                while(aPOI != null) {
                    if(aPOI.isSelected()) doPOICalculation(aPOI,volume.getCurrentTimepoint());
                    aPOI = aPOI.getNextCoronal();
                }
            }
        } else if(sliceStatsDirection == 2) {
            for(int ctr = 0; ctr< volume.getXDim(); ctr++) {
                aPOI = poiManager.getPOIs(ctr, 2);
                while(aPOI != null) {
                    if(aPOI.isSelected()) doPOICalculation(aPOI,volume.getCurrentTimepoint());
                    aPOI = aPOI.getNextSagittal();
                }
            }
        }

        if(sliceStatsDirection == 0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerAxial.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    // The mask gets one bit per color. It is filled only from lines on the current
                    // slice, so selecting color 2 gives mask 0b100 = 4. The byte holds colors 0 to
                    // 7.
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }

            for(int ctr = 0; ctr< volume.getZDim(); ctr++) {
                if(loiManagerAxial.hasShapes(ctr) == true) {
                    aLOI = loiManagerAxial.getShape(ctr);
                    while(aLOI != null) {
                        // This includes every line of a selected color in every slice of this
                        // orientation, not just the selected lines. Selecting one line on the
                        // current slice computes stats for all lines of that color.
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, aLOI, "axial", volume.getCurrentTimepoint());
                        }
                        aLOI = aLOI.getNext();
                    }
                }
            }
        } else if(sliceStatsDirection == 1) {
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }

            for(int ctr = 0; ctr< volume.getYDim(); ctr++) {
                if(loiManagerCoronal.hasShapes(ctr) == true) {
                    aLOI = loiManagerCoronal.getShape(ctr);
                    while(aLOI != null) {
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, aLOI, "coronal", volume.getCurrentTimepoint());
                        }
                        aLOI = aLOI.getNext();
                    }
                }
            }
        } else if(sliceStatsDirection == 2) {
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }

            for(int ctr = 0; ctr< volume.getXDim(); ctr++) {
                if(loiManagerSagittal.hasShapes(ctr) == true) {
                    aLOI = loiManagerSagittal.getShape(ctr);
                    while(aLOI != null) {
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, aLOI, "sagittal", volume.getCurrentTimepoint());
                        }
                        aLOI = aLOI.getNext();
                    }
                }
            }
        }

        // ROI stats run only when some ROI is selected, and only for the current slice direction.
        if(hasSelectedROIs()) getCurrentScreenVol().getVolume().calculateStatsWithinAllROISlices(this, roiManager.getBuffer(), roiManager.getSelectedROIs(), sliceStatsDirection);
    }

    @Override
    public void doAllROIVolumeStats() {
        int numTimepoints = volume.getNumTimepoints();
        POI aPOI;
        LOIShape aLOI;
        byte colorMask = 0;
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();


        // Every selected point is computed once per timepoint, so the number of results lines
        // grows with numTimepoints.
        for(int ctrT = 0; ctrT < numTimepoints; ctrT++) {
            if(sliceStatsDirection == 0) {
                for(int ctr = 0; ctr< volume.getZDim(); ctr++) {
                    aPOI = poiManager.getPOIs(ctr, 0);
                    while(aPOI != null) {
                        if(aPOI.isSelected()) doPOICalculation(aPOI,ctrT);
                        aPOI = aPOI.getNextAxial();
                    }
                }
            } else if(sliceStatsDirection == 1) {
                for(int ctr = 0; ctr< volume.getYDim(); ctr++) {
                    aPOI = poiManager.getPOIs(ctr, 1);
                    while(aPOI != null) {
                        if(aPOI.isSelected()) doPOICalculation(aPOI,ctrT);
                        aPOI = aPOI.getNextCoronal();
                    }
                }
            } else if(sliceStatsDirection == 2) {
                for(int ctr = 0; ctr< volume.getXDim(); ctr++) {
                    aPOI = poiManager.getPOIs(ctr, 2);
                    while(aPOI != null) {
                        if(aPOI.isSelected()) doPOICalculation(aPOI,ctrT);
                        aPOI = aPOI.getNextSagittal();
                    }
                }
            }
        }


        if(sliceStatsDirection == 0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerAxial.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }
        } else if(sliceStatsDirection == 1) {
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }
        } else if(sliceStatsDirection == 2) {
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }
        }


        // The mask comes from the current view's orientation only, but it is applied to lines in
        // all three orientations at every timepoint. A color selected here therefore pulls in
        // same-colored lines from the other views as well.
        for(int ctrT = 0; ctrT<numTimepoints; ctrT++) {
            for(int ctr = 0; ctr< volume.getZDim(); ctr++) {
                if(loiManagerAxial.hasShapes(ctr) == true) {
                    aLOI = loiManagerAxial.getShape(ctr);
                    while(aLOI != null) {
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, aLOI, "axial", ctrT);
                        }

                        aLOI = aLOI.getNext();
                    }
                }
            }

            for(int ctr = 0; ctr< volume.getYDim(); ctr++) {
                if(loiManagerCoronal.hasShapes(ctr) == true) {
                    aLOI = loiManagerCoronal.getShape(ctr);
                    while(aLOI != null) {
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, aLOI, "coronal", ctrT);
                        }

                        aLOI = aLOI.getNext();
                    }
                }
            }

            for(int ctr = 0; ctr< volume.getXDim(); ctr++) {
                if(loiManagerSagittal.hasShapes(ctr) == true) {
                    aLOI = loiManagerSagittal.getShape(ctr);
                    while(aLOI != null) {
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, aLOI, "sagittal", ctrT);
                        }

                        aLOI = aLOI.getNext();
                    }
                }
            }
        }

        // Unlike the slice version, this takes no direction, so it covers the whole ROI volume.
        if(hasSelectedROIs()) getCurrentScreenVol().getVolume().calculateStatsWithinAllROIVolumes(this, roiManager.getBuffer(), roiManager.getSelectedROIs());
    }

    @Override
    public void volumeCalculationFinished(final Object source, final String currentTransform) {
        if(SwingUtilities.isEventDispatchThread()){
            doVolumeCalculationFinished(source, currentTransform);
        }
        else{
            Runnable runner = new Runnable(){
                @Override
                public void run(){
                    doVolumeCalculationFinished(source, currentTransform);
                }
            };
            try {
                // Blocks the calculating thread until the results line is written, so results stay
                // in calculation order. Interruption or a failure inside the runner is ignored,
                // and the calculation thread continues.
                SwingUtilities.invokeAndWait(runner);
            } catch(Exception ex) {

            }
        }
    }

    public void doVolumeCalculationFinished(Object source, String currentTransform) {
        // This compares references, not contents. Any source other than the main volume is treated
        // as an overlay and must be registered with overlayManager, and every source must be a
        // Volume because of the casts below.
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }

        mango.getResultsManager().makeLine(this, (Volume)source, "Volume"+overlayText+transformText);
    }

    @Override
    public void timeseriesCalculationFinished(final Object source, final String currentTransform) {
        // Inside the anonymous Runnable, this would refer to the Runnable, so the viewer is
        // captured here.
        final MangoSliceViewer viewer = this;
        Runnable runner = new Runnable(){
            public void run(){
                boolean isOverlay = (source != volume);
                String transformText;
                if( ((Volume)source).isIdentityTransform()) {
                    transformText = "";
                }else {
                    transformText = " (Transformed)";
                }
                String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
                mango.getResultsManager().makeLine(viewer, (Volume)source, "Time-series"+overlayText+transformText);
            }
        };

        // Does not wait, unlike the volume and slice callbacks. The caller returns at once and the
        // line is written later on the event dispatch thread.
        SwingUtilities.invokeLater(runner);
    }

    public void doSliceCalculationFinished(Object source, int sliceID, int sliceDirection, String currentTransform) {
        String sliceText = "";
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }

        if(sliceDirection == 0) {
            // The slice index goes into the axis matching the direction, and only that axis is
            // shown after conversion. For example, direction 0 with sliceID 12 converts
            // Coordinate(0, 0, 12) and prints its zDbl. Any other direction leaves sliceText
            // empty.
            sliceText = "Slice (z="+formatter.format( getCurrentCoordinate( new Coordinate(0.0,0.0,sliceID), null ).zDbl ) + ")" + overlayText + transformText;
        } else if(sliceDirection == 1) {
            sliceText = "Slice (y="+formatter.format( getCurrentCoordinate( new Coordinate(0.0,sliceID,0.0), null ).yDbl ) + ")" + overlayText + transformText;
        } else if(sliceDirection == 2) {
            sliceText = "Slice (x="+formatter.format( getCurrentCoordinate( new Coordinate(sliceID,0.0,0.0), null ).xDbl )+ ")" + overlayText+ transformText;
        }

        mango.getResultsManager().makeLine(this, (Volume)source, sliceText);
    }

    public void sliceCalculationFinished(final Object source, final int sliceID, final int sliceDirection, final String currentTransform){
        // Writes directly when already on the event dispatch thread. Calling invokeAndWait from
        // that thread would throw an Error.
        if(SwingUtilities.isEventDispatchThread()){
            doSliceCalculationFinished(source, sliceID, sliceDirection, currentTransform);
        }
        else{
            Runnable runner = new Runnable(){
                @Override
                public void run(){
                    doSliceCalculationFinished(source, sliceID, sliceDirection, currentTransform);
                }
            };
            try {
                SwingUtilities.invokeAndWait(runner);
            } catch(Exception ex) {

            }
        }
    }

    @Override
    public void loiCalculationFinished(Object source, LOIShape shape, int sliceDirection, String currentTransform) {
        int color = shape.getColor();
        int slice = shape.getSliceNum();
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }
        String sliceText = "";
        String[] descriptions = new String[1];
        // There is a single result, so the mask has only the shape's color bit set. For color 3
        // that is 0b1000 = 8. The color must be 0 to 7 to fit the byte and to index roiColorChars.
        byte calculatedROIs = (byte)(1 << color);

        if(sliceDirection == 0) {
            sliceText = " (z="+formatter.format( getCurrentCoordinate(new Coordinate(0.0, 0.0, slice), null).zDbl ) + ")";
        } else if(sliceDirection == 1) {
            sliceText = " (y="+formatter.format( getCurrentCoordinate(new Coordinate(0.0, slice, 0.0), null).yDbl ) + ")";
        } else if(sliceDirection == 2) {
            sliceText = " (x="+formatter.format( getCurrentCoordinate(new Coordinate(slice, 0.0, 0.0), null).xDbl ) + ")";
        }

        // Points and lines share this callback and differ only in the label.
        if(shape.isPOI()) {
            descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") "+"Point"+sliceText + overlayText + transformText;
        } else {
            descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") "+"Line"+sliceText + overlayText + transformText;
        }

        mango.getResultsManager().makeLine(this, (Volume)source, descriptions, calculatedROIs);
    }

    @Override
    public void loiTimeseriesCalculationFinished(Object source, LOIShape shape, int sliceDirection, String currentTransform) {
        int color = shape.getColor();
        int slice = shape.getSliceNum();
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }

        String sliceText = "";
        String[] descriptions = new String[1];
        byte calculatedROIs = (byte)(1 << color);

        if(sliceDirection == 0) {
            sliceText = " (z=" +formatter.format( getCurrentCoordinate(new Coordinate(0.0, 0.0, slice), null).zDbl ) + ")";
        } else if(sliceDirection == 1) {
            sliceText = " (y="+formatter.format( getCurrentCoordinate(new Coordinate(0.0, slice, 0.0), null).yDbl ) + ")";
        } else if(sliceDirection == 2) {
            sliceText = " (x="+formatter.format( getCurrentCoordinate(new Coordinate(slice, 0.0, 0.0), null).xDbl ) + ")";
        }

        if(shape.isPOI()) {
            descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") "+"Point"+sliceText + overlayText + transformText;
        } else {
            descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") "+"Line"+sliceText + " Time-series" + overlayText + transformText;
        }

        mango.getResultsManager().makeLine(this, (Volume)source, descriptions, calculatedROIs);
    }

    @Override
    public void poiTimeseriesCalculationFinished(Object source, POI aPOI, String currentTransform) {
        int color = aPOI.getColor();
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }

        String[] descriptions = new String[1];
        // One bit for the point's color, as in the line callbacks. Results go to the time-series
        // entry point, not makeLine.
        byte calculatedROIs = (byte)(1 << color);

        descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") "+"Point"+" Time-series" + overlayText + transformText;


        mango.getResultsManager().makeLinePOITimeseries(this, (Volume)source, descriptions, calculatedROIs);
    }

    @Override
    public void roiTimeSeriesCalculationFinished(final Object source, final byte calculatedROIs, String currentTransform) {

    }

    /**
     * Blocks like the volume callback, and ignores failures while waiting in the same way.
     */
    @Override
    public void roiVolumeCalculationFinished(final Object source, final byte calculatedROIs, final String currentTransform){
        if(SwingUtilities.isEventDispatchThread()){
            doROIVolumeCalculationFinished(source, calculatedROIs, currentTransform);
        }
        else{
            Runnable runner = new Runnable(){
                @Override
                public void run(){
                    doROIVolumeCalculationFinished(source, calculatedROIs, currentTransform);
                }
            };
            try {
                SwingUtilities.invokeAndWait(runner);
            } catch(Exception ex) {

            }
        }
    }

    public void doROIVolumeCalculationFinished(Object source, byte calculatedROIs, String currentTransform) {
        int roiCtr = 0;
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }
        // First pass: counting set bits sizes the array. For 0b00000101, this gives 2. Shifting a
        // negative byte sign-extends it, but & 1 still reads exactly bit ctr, so color 7 is
        // counted.
        for(int ctr = 0; ctr< 8; ctr++) {
            if(((calculatedROIs >> ctr) & 1) == 1) roiCtr++;
        }
        String[] descriptions = new String[roiCtr];

        roiCtr = 0;

        // Second pass: descriptions are filled in ascending color order. For 0b00000101, that
        // means color 0 then color 2, which is the order the results manager receives with the
        // mask.
        for(int ctr = 0; ctr< 8; ctr++) {
            if(((calculatedROIs >> ctr) & 1) == 1) descriptions[roiCtr++] = "ROI (" + ScreenSlice.roiColorChars[ctr] + ") "+"Volume" + overlayText + transformText;
        }

        mango.getResultsManager().makeLine(this, (Volume)source, descriptions, calculatedROIs);
    }

    @Override
    public void roiTimeseriesCalculationFinished(final Object source, final byte calculatedROIs, final String currentTransform) {
        final MangoSliceViewer viewer = this;

        Runnable runner = new Runnable(){
            public void run(){
                int roiCtr = 0;
                boolean isOverlay = (source != volume);
                String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
                String transformText;
                if( ((Volume)source).isIdentityTransform()) {
                    transformText = "";
                }else {
                    transformText = " (Transformed)";
                }

                // Same two-pass count and fill as the volume case, labelled as time-series.
                for(int ctr = 0; ctr< 8; ctr++) {
                    if(((calculatedROIs >> ctr) & 1) == 1) roiCtr++;
                }
                String[] descriptions = new String[roiCtr];

                roiCtr = 0;

                for(int ctr = 0; ctr< 8; ctr++) {
                    if(((calculatedROIs >> ctr) & 1) == 1) descriptions[roiCtr++] = "ROI (" + ScreenSlice.roiColorChars[ctr] + ") "+"Time-series" + overlayText + transformText;
                }

                mango.getResultsManager().makeLine(viewer, (Volume)source, descriptions, calculatedROIs);
            }
        };

        SwingUtilities.invokeLater(runner);
        }
    }
