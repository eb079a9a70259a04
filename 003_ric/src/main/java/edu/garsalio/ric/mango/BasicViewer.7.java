package edu.garsalio.ric.mango;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.geom.AffineTransform;
import java.net.URI;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Slice viewer base that turns volume, ROI, LOI and POI calculation events into results lines and
 * runs image, filter and ROI operations on the main volume.
 */
public abstract class BasicViewer extends JPanel implements MangoSliceViewer,ROIManagerUser,ImageStatsUser,POIUser,LOIShapeUser,VolumeUser,VolumeListener {

    private MangoToolBox toolBox;//tool box
    private MangoExecutive mango;//reference to the executive

    //data members
    protected Volume volume;
    protected ScreenVolume screenVol;//screen volume
    protected ScreenSlice mainImage;//main image screen conversion
    protected ROIManager roiManager;//roi manager
    protected LOIManager loiManagerAxial;//loi manager
    protected LOIManager loiManagerCoronal;//loi manager
    protected LOIManager loiManagerSagittal;//loi manager
    protected POIManager poiManager;//poi manager
    protected OverlayManager overlayManager;//overlay manager
    protected FilterBuffer filterBuffer;//filter buffer
    protected AddEditTransformPanel transformManualPanel;//floating panel for manual editing of transform matrix
    
    /**
     * Cleared after a reload, whether it succeeded or failed.
     */
    private boolean volumeWillBeReloaded;

    //helper for formatting text output
    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();

    /**
     * event triggered when timecourse calulations are finished by the
     * volume in the current slice.
     */
    public void loiTimeseriesCalculationFinished(Object source, LOIShape shape, int sliceDirection, String currentTransform){
        int color = shape.getColor();
        int slice = shape.getSliceNum();
        String timepointText = "";
                String transformText = currentTransform!=null ? " (Transform="+currentTransform+")" : "";
                // Identity comparison: any source other than the main volume is treated as an
                // overlay and named through the overlay manager.
                boolean isOverlay = source!=volume;
                String overlayText = isOverlay ? " (Overlay="+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String sliceText = "";

        //value calculated for each timepoint
                String[] descriptions = new String[1];
                // One bit per color, so only colors 0 to 7 fit. Color 3 gives 8, while color 7
                // gives 0x80, which is -128 as a byte.
                byte calculatedROIs = (byte)(1<<color);
                // Directions 0, 1 and 2 label the slice by z, y and x. The slice index is turned
                // into a displayed coordinate through getCurrentCoordinate. Any other direction
                // leaves the label empty.
                if(sliceDirection==0)
                    
                    sliceText = " (z="+formatter.format(getCurrentCoordinate(new Coordinate(0.0,0.0,slice),null).zDbl)+")";
                    
                else if(sliceDirection==1)
                    
                    sliceText = " (y="+formatter.format(getCurrentCoordinate(new Coordinate(0.0,slice,0.0),null).yDbl)+")";
                    
                else if(sliceDirection==2)
                    
                    sliceText = " (x="+formatter.format(getCurrentCoordinate(new Coordinate(slice,0.0,0.0),null).xDbl)+")";
                    
                // Point shapes are labeled as points, other shapes as line time-series.
                if(shape.isPOI())
                    
                    descriptions[0] = "ROI ("+ScreenSlice.roiColorChars[color]+") "+"Point"+sliceText+timepointText+overlayText+transformText;
                    
                else
                    
                    descriptions[0] = "ROI ("+ScreenSlice.roiColorChars[color]+") "+"Line"+sliceText+" Time-series"+timepointText+overlayText+transformText;
                    
		// A single description pairs with the single bit set above.
		mango.getResultsManager().makeLine(this,(Volume)source,descriptions,calculatedROIs);
		
    }
    
    /**
     * event triggered when point timecourse calulations are finished by the
     * volume.
     */
    public void poiTimeseriesCalculationFinished(Object source, POI aPOI, String currentTransform){
        int color = aPOI.getColor();
        String timepointText = "";
                String transformText = currentTransform!=null ? " (Transform="+currentTransform+")" : "";
                boolean isOverlay = source!=volume;
                String overlayText = isOverlay ? " (Overlay="+overlayManager.getOverlay((Volume)source).getName()+")" : "";

        //value calculated for each timepoint
                String[] descriptions = new String[1];
                // Same one-bit-per-color encoding as for lines: color 2 gives 4.
                byte calculatedROIs = (byte)(1<<color);
                descriptions[0] = "ROI ("+ScreenSlice.roiColorChars[color]+") "+"Point"+" Time-series"+timepointText+overlayText+transformText;
                    
		mango.getResultsManager().makeLinePOITimeseries(this,(Volume)source,descriptions,calculatedROIs);
		
    }
    
    /**
     * event triggered when timecourse calulations are finished by the
     * volume in the current slice. Does nothing.
     * @param calculatedROIs (byte) ROIs in the current slice
     */
    public void roiTimeSeriesCalculationFinished(Object source, final byte calculatedROIs, final String currentTransform){
    }

    /**
     * event triggered when volume calulations are finished by the
     * volume in the current slice.
     */
    public void roiVolumeCalculationFinished(final Object source, final byte calculatedROIs, final String currentTransform){

		// invokeAndWait cannot be called from the event dispatch thread, so that case runs
		// directly. Otherwise the calling thread blocks until the results line is made.
		if(SwingUtilities.isEventDispatchThread())
			doROIVolumeCalculationFinished(source,calculatedROIs,currentTransform);
	    else{
			Runnable runner = new Runnable(){
					public void run() {
						doROIVolumeCalculationFinished(source,calculatedROIs,currentTransform);
					}
			};
			try {
				SwingUtilities.invokeAndWait(runner);
			} catch(Exception ex) {
			}
	    }
		
    }
    /**
     * event triggered to hand off to results manager the results
     * of a volume calculation
     */
	public void doROIVolumeCalculationFinished(Object source, byte calculatedROIs, String currentTransform) {
		int roiCtr = 0;
		String timepointText = "";
                String transformText = currentTransform!=null ? " (Transform="+currentTransform+")" : "";
                boolean isOverlay = source!=volume;
                String overlayText = isOverlay ? " (Overlay="+overlayManager.getOverlay((Volume)source).getName()+")" : "";
		//value calculated for each ROI color
        for(int ctr=0; ctr<8; ctr++)
            if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                roiCtr++;
        
                String[] descriptions = new String[roiCtr];
        roiCtr = 0;
        // Second pass fills descriptions in ascending color order, the same order as the bits in
        // calculatedROIs that is passed alongside.
        for(int ctr=0; ctr<8; ctr++)
            if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                descriptions[roiCtr++] = "ROI ("+ScreenSlice.roiColorChars[ctr]+") "+"Volume"+timepointText+overlayText+transformText;
		mango.getResultsManager().makeLine(this,(Volume)source,descriptions,calculatedROIs);
	}
	
    /**
     * event triggered when timeseries calulations are finished by the
     * volume in the current slice.
     */
    public void roiTimeseriesCalculationFinished(Object source, final byte calculatedROIs, final String currentTransform){
    	
      // Inside the anonymous Runnable, this would refer to the Runnable, so the viewer is captured
      // here.
      final MangoSliceViewer sliceViewer = this;
    	Runnable runner = new Runnable() {
            public void run() {
              int roiCtr = 0;
              String timepointText = "";
                String transformText = currentTransform!=null ? " (Transform="+currentTransform+")" : "";
                boolean isOverlay = source!=volume;
                String overlayText = isOverlay ? " (Overlay="+overlayManager.getOverlay((Volume)source).getName()+")" : "";
              //value calculated for each ROI color
              for(int ctr=0; ctr<8; ctr++)
                  if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                      roiCtr++;       
              String[] descriptions = new String[roiCtr];
              roiCtr = 0;
              for(int ctr=0; ctr<8; ctr++)
                  if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                      descriptions[roiCtr++] = "ROI ("+ScreenSlice.roiColorChars[ctr]+") "+"Time-series"+timepointText+overlayText+transformText;
              mango.getResultsManager().
              makeLine(sliceViewer,(Volume)source,descriptions,calculatedROIs);
            }
        };
    	// Unlike the volume and slice handlers, this does not wait: the caller returns before the
    	// results line exists.
    	SwingUtilities.invokeLater(runner);
    }
    /**
     * event triggered to hand off to results manager the results
     * of a slice calculation
     */
	public void doROISliceCalculationFinished(Object source, byte calculatedROIs, int slice, int sliceDirection, String currentTransform) {
		String sliceText = "";
                String timepointText = "";
                String transformText = currentTransform!=null ? " (Transform="+currentTransform+")" : "";
                boolean isOverlay = source!=volume;
                String overlayText = isOverlay ? " (Overlay="+overlayManager.getOverlay((Volume)source).getName()+")" : "";

        if(sliceDirection==0)
            sliceText = " (z="+formatter.format(getCurrentCoordinate(new Coordinate(0.0,0.0,slice),null).zDbl)+")";
        else if(sliceDirection==1)
            sliceText = " (y="+formatter.format(getCurrentCoordinate(new Coordinate(0.0,slice,0.0),null).yDbl)+")";
        else if(sliceDirection==2)
            sliceText = " (x="+formatter.format(getCurrentCoordinate(new Coordinate(slice,0.0,0.0),null).xDbl)+")";

        int roiCtr = 0;
        //value calculated for each ROI color
        for(int ctr=0; ctr<8; ctr++)
            if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                roiCtr++;
        
        String[] descriptions = new String[roiCtr];
        roiCtr = 0;
        for(int ctr=0; ctr<8; ctr++)
            if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                descriptions[roiCtr++] = "ROI ("+ScreenSlice.roiColorChars[ctr]+") "+"Slice"+sliceText+timepointText+overlayText+transformText;
        mango.getResultsManager().makeLine(this,(Volume)source,descriptions,calculatedROIs);
	}

    /**
     * event triggered when slice calulations are finished by the
     * volume in the current slice.
     * @param calculatedROIs byte holding which ROIs in the current slice
     * are calculated. The bit number is the index of the calculated ROI color.
     */
    public void  roiSliceCalculationFinished(final Object source, final byte calculatedROIs, final int slice, final int sliceDirection, final String currentTransform){

        if(SwingUtilities.isEventDispatchThread())
            doROISliceCalculationFinished(source,calculatedROIs,slice,sliceDirection,currentTransform);
            else{
                Runnable runner = new Runnable(){
                        public void run() {
                                doROISliceCalculationFinished(source,calculatedROIs,slice,sliceDirection,currentTransform);
                        }
                };
                try {
                    SwingUtilities.invokeAndWait(runner);
                } catch(Exception ex) {
                }
            }

    }

    /**
     * drops a shape at current coordinate position in 3D or 2D as appropriate. 
     */
	public void doAddShapeROI(double size, final boolean isCube, final boolean isSphere) {
		// Zero or negative sizes add nothing.
		if(size<=0)//no adding of zero volume shapes
        	return;
        // The size is converted to a voxel count per axis. Size 10 with 2.5 voxel spacing gives 4.
        // A size under half a voxel on an axis rounds to 0 there.
        final int sizeX = (int)Math.round(size/volume.getXSize());
        final int sizeY = (int)Math.round(size/volume.getYSize());
        final int sizeZ = (int)Math.round(size/volume.getZSize());

		// VOI mode drops a 3D shape; otherwise a 2D shape is drawn in the current slice only.
		if(isVOIMode())
			roiManager.addShape(getCurrentCoordinate(screenVol,null,null,false,true),mainImage.getSliceDirection(),sizeX,sizeY,sizeZ,size,isCube,isSphere);
		else
			roiManager.addShape2D(getCurrentCoordinate(screenVol,null,null,false,true),mainImage.getSliceDirection(),sizeX,sizeY,sizeZ,size,isCube,isSphere);
		
	}

    /**
     *
     * @param op operation tree view node to use in the roi manager
     * @see ROIManager.operationROI()
     */
    public void doOperationROI(ROIOperationTreeNode op, int color){

        // Current ROI color and toolbox color are set before the operation, so it acts on that
        // color and the toolbox shows the same one.
        roiManager.setCurrentROI(color);
        getToolBox().setROIColor(color);
        roiManager.operationROI(op);
    }

    /**
     *
     * @param op operation tree view node to use in the roi manager
     * @see ROIManager.operationROI()
     */
    public void doOperationROI(ROIOperationTreeNode op, int color, int sliceNum, int sliceDirection){
        
        roiManager.setCurrentROI(color);
        getToolBox().setROIColor(color);

        roiManager.operationROI(op,sliceNum,sliceDirection);
    }

    /**
     *
     * propogate an roi
     */
    public void doPropogateROI(int startSlice, int endSlice){
        roiManager.propogate(mainImage.getSliceDirection(),startSlice,endSlice);
    }

    /**
     * reflect user's selection through current x or y position.
     *
     */
    public void doReflection(int sliceNum, boolean isVertical){
        //clear clipboard contents before reflecting
        resetAllClipboardsContents();

        // POIs, LOIs and ROIs are reflected independently; each runs only if something of its kind
        // is selected.
        if(hasSelectedPOIs()) {
        	reflectPOI(isVertical);
        }
        
        if(hasSelectedLOIs()) {
        	reflectLOI(isVertical);
        }

        if(hasSelectedROIs()) {
            // Vertical reflection uses the current x as its axis, horizontal uses the current y.
            roiManager.reflect(mainImage.getCurrentSlice(),mainImage.getSliceDirection(),(isVertical? mainImage.getCurrentX(): mainImage.getCurrentY()),isVertical);
        }
    }

    /**
     * reflect user's selection through current x or y position.
     *
     */
    public void doReflection(boolean isVertical){
        //clear clipboard contents before reflecting
        resetAllClipboardsContents();

        if(hasSelectedPOIs()) {
        	reflectPOI(isVertical);
        }
        
        if(hasSelectedLOIs()) {
        	reflectLOI(isVertical);
        }

        if(hasSelectedROIs()) {
            roiManager.reflect(mainImage.getSliceDirection(),(isVertical? mainImage.getCurrentX(): mainImage.getCurrentY()),isVertical);
        }
    }
    
    /**
     * reflects user's POI selection about the current x or y position
     */
    public void reflectPOI(boolean isVertical) {
    	
    	poiManager.reflectPOIs(mainImage.getSliceDirection(),isVertical,(isVertical? mainImage.getCurrentX(): mainImage.getCurrentY()),roiManager.getCurrentROI());
    	repaint();
    }
    
    /**
     * reflects user's LOI selection about the current x or y position
     */
    public void reflectLOI(boolean isVertical) {
    	// The matrix maps x to -x + 2c, reflecting about the vertical line x = c (or y likewise
    	// for a horizontal flip). With c = 50, x = 30 becomes 70 and x = 50 stays put.
    	int xScale = isVertical? -1: 1;
    	int yScale = isVertical? 1: -1;
    	int xTrans = isVertical? mainImage.getCurrentX()*2: 0;
    	int yTrans = isVertical? 0: mainImage.getCurrentY()*2;
    	AffineTransform reflection = new AffineTransform(xScale,0,0,yScale,xTrans,yTrans);

    	int sliceDirection = mainImage.getSliceDirection();
    	int mainSlice = mainImage.getCurrentSlice();
    	int currentColor = roiManager.getCurrentROI();
    	// Direction 0 is axial, 1 coronal, 2 sagittal, matching the z, y and x slice labels in the
    	// result handlers.
    	LOIManager currentManager = null;
    	if(sliceDirection==0) {
			currentManager = loiManagerAxial;
		} else if(sliceDirection==1) {
			currentManager = loiManagerCoronal;
		} else if(sliceDirection==2) {
			currentManager = loiManagerSagittal;
		}
    	
        // New shapes are collected first and added only after the walk. Adding while walking the
        // linked list could visit them and reflect them again.
        Vector<LOIShape> shapesNew = new Vector<LOIShape>();
    	if(currentManager.hasShapes(mainSlice)) {
		    LOIShape shapeNew = null;
			LOIShape shape = currentManager.getShape(mainSlice);
			while(shape!=null) {
			    if(shape.isSelected()) {
			        shapeNew = new LOIShape(reflection.createTransformedShape(shape).getPathIterator(null),
                            mainSlice,currentColor,this);
			        // The original stays selected and the copy is added unselected, so a repeated
			        // reflection acts on the same originals.
			        shape.setSelectedState(true);
                    shapeNew.setSelectedState(false);
                    shapesNew.add(shapeNew);
                }
                shape = shape.getNext();
			}
		}

		//add reflected shapes after the old selected shapes have been processed
        currentManager.storeUndoCopy();
        currentManager.updateStateLOIChanged();
    	int size = shapesNew.size();
    	for(int ctr=0; ctr<size; ctr++) {
    	    currentManager.addLOI(shapesNew.elementAt(ctr),false);
        }
    	repaint();

    }

    public void resetAllClipboardsContents(){
        
    }

    /**
     * applies a filter to the volume
     * @param filter filter to apply
     */
	public void doOperationFilterImage(Filter filter){

        try{

            // A second operation is silently ignored while one is running.
            if(volume.operationIsInProgress())
                return;       
            // The filter buffer is created on first use and initialized before each filter if
            // needed.
            if(filterBuffer==null)
                makeFilterBuffers();
            if(!filterBuffer.isInitialized())
                filterBuffer.initialize();

            volume.doOperationFilter(filter,filterBuffer);

        }catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!","Image Operation Failed");
        }
    }

    /**
     * applies a rank filter to the volume
     * @param filter rank filter to apply
     */
	public void doOperationRankFilterImage(FilterRank filter){

        try{

            if(volume.operationIsInProgress())
                return;
            if(filterBuffer==null)
                makeFilterBuffers();
            if(!filterBuffer.isInitialized())
                filterBuffer.initialize();

            volume.doOperationRankFilter(filter,filterBuffer);

        }catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!","Image Operation Failed");
        }
    }

    /**
     * returns bit representation of ROIs used.
     */
    public byte getUsedROIs(){

        return roiManager.getUsedROIs();
    }

    /**
     *
     * @param op image operation tree view node to apply to the volume
     */
	public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly, boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints){
    	// -1 stands for the main image slice direction; no source volume is given.
    	doOperationImage(op,isCurrentSliceOnly,isROI,isROIInside,useDataScale,isROISliceOnly,isAllTimepoints,-1,null);
    }
    /**
     *
     * @param op image operation tree view node to apply to the volume
     */
	public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly, boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints, int sliceDirection, Volume fromVolume){
        try{
        	
        	// -1 is replaced by the slice direction of the main image.
        	if(sliceDirection==-1)
        		sliceDirection = mainImage.getSliceDirection();

            // Bounds are inclusive and default to the whole volume, e.g. a dimension of 256 gives
            // 0 to 255.
            int zMin = 0;
            int yMin = 0;
            int xMin = 0;
            int xMax = volume.getXDim() - 1;
            int yMax = volume.getYDim() - 1;
            int zMax = volume.getZDim() - 1;

            // Collapses the range on the slice axis to the current slice, either on request or
            // when an ROI is used outside VOI mode.
            if(isCurrentSliceOnly || (isROI && !isVOIMode())){
            	//only use parameters for the current slice
            	
                if(sliceDirection==0)
                    zMin = zMax = mainImage.getCurrentSlice();
                else if(sliceDirection==1)
                    yMin = yMax = mainImage.getCurrentSlice();
                else if(sliceDirection==2)
                    xMin = xMax = mainImage.getCurrentSlice();                
            }

            volume.doOperation(op,
                               xMin,  xMax,
                               yMin,  yMax,
                               zMin,  zMax,
                               isROI? roiManager : null,
                               isROIInside,
                               isROISliceOnly,
                               useDataScale,
                               isAllTimepoints,
                               sliceDirection,
                               fromVolume);

        }catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!","Image Operation Failed");
        }
    }
    
    public void setTransformManualPanel(AddEditTransformPanel panel) {
    	this.transformManualPanel = panel;
    }
    
    public void updateTransformManualPanel() {
    	if(transformManualPanel!=null)
			transformManualPanel.reconcileWithViewerTransformState();
    }
    
    public void showTransformManualPanel() {
    	
    	screenVol.indexTransform = 1;
    	
    	// Created once and reused; later calls only reconcile and show it.
    	if(transformManualPanel==null)
			transformManualPanel = new AddEditTransformPanel(mango,this);
    	transformManualPanel.reconcileWithViewerTransformState();
    	transformManualPanel.updateViewer(false);
    	
        transformManualPanel.setVisible(true);
        transformManualPanel.toFront();
    }

    /**
     *  image file has reloaded
     */
    public void volumeReloaded(final boolean success) {  	  
    	// The viewer is updated on the event dispatch thread. On failure, only the progress bar is
    	// ended and the pending reload flag cleared.
    	Runnable runner = new Runnable() {
            public void run() {
              if(success){
                reinitializeViewer();
				// The stored display range is used only if it is non-empty. Otherwise, e.g. with
				// display min and max both 0, the full image range applies.
				if(volume.getDisplayMax()>volume.getDisplayMin()) {
					screenVol.setScreenMin(volume.getDisplayMin());
					screenVol.setScreenMax(volume.getDisplayMax());
				} else {
					screenVol.setScreenMin(volume.getImageMin());
					screenVol.setScreenMax(volume.getImageMax());
				}
                
              
                updateTransformMode();
                updateOrigin();
                
                toolBox.updateCurrentState();
                updateViewer();
              }

           	  endIndeterminateProgressBar();
           	  volumeWillBeReloaded = false;
            }
        };
    	SwingUtilities.invokeLater(runner);
        
    }
    
    /**
     * reloads the main image from the currently loaded URI on a worker thread
     */
    public void reloadImage() {
    	// Reloading runs off the event dispatch thread and reuses the currently loaded URI.
    	Thread workThread = new Thread(new Runnable(){
    		public void run() {
            	startIndeterminateProgressBar();
        		reloadImage(getLoadedURI(),null);
            	endIndeterminateProgressBar();
    		}
    	});
    	workThread.start();
    	
    }
    
    /**
     * reloads the main image given a URI
     */
    public void reloadImage(URI file, ProgressBar pb) {

        try{
        	if(pb!=null) {
				pb.setIndeterminateMode(true);
			}
        	//release resources and reload
    		setLoadedURI(file);
            volume.preload();
            volume.reload(getLoadedURI());

			// Viewer, stats and progress listeners are registered again on the reloaded volume.
			volume.setUser(this);
			volume.setImageStatsUser(this);

			volume.setProgressBarListener((ProgressBarListener)getToolBox());

        	// Progress bar ends at its maximum on success and on every failure path.
        	if(pb!=null) {
        	    pb.setIndeterminateMode(false);
        	    pb.setValue(pb.getMax());
            }

            volumeWillBeReloaded = false;
			
			screenVol.setURI(file);
		}catch(Exception ex){
			System.err.println("Problem loading image!");
			System.err.println("reloadImage(): "+ex.getMessage());
        	if(pb!=null) {
				pb.setIndeterminateMode(false);
				pb.setValue(pb.getMax());
			}
        	// A null message is checked first so toLowerCase cannot throw. Messages mentioning
        	// memory or storage are reported as out of memory.
        	if(ex.getMessage()==null) {
        		showErrorDialog("Problem loading image file!","Image Load Failed");
        	} else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 || ex.getMessage().toLowerCase().indexOf("storage")!=-1) {
    			mango.showOutOfMemoryMessage();
        	} else {
        		showErrorDialog("Problem loading image file!","Image Load Failed");
        	}
			// Failure is routed through volumeReloaded so the progress bar and reload flag are
			// reset on the event dispatch thread.
			volumeReloaded(false);
		}catch(OutOfMemoryError memErr){
			System.err.println("reloadImage(): Out of memory!");
        	if(pb!=null) {
				pb.setIndeterminateMode(false);
				pb.setValue(pb.getMax());
			}
			mango.showOutOfMemoryMessage();
			volumeReloaded(false);
		}
    }
}
