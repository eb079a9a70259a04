package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Graphics;
import java.awt.Point;
import java.nio.ByteBuffer;
import javax.swing.JPanel;

public abstract class BasicViewer extends JPanel implements MangoSliceViewer,ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener{
	
	private MangoToolBox toolBox;
	private MangoExecutive mango;
	
	protected Volume volume;
	protected ScreenVolume screenVol;
	
	protected ScreenSlice mainImage,lowerImageLeft,lowerImageRight;
	protected ScreenSlice axialImage,coronalImage,sagittalImage;
	
	protected ROIManager roiManager;
	//LOI = Line Of Interest
	//Possible Line segments may be a Polyline
	//or a Line segment from the cross section ROI.
	protected LOIManager loiManagerAxial,loiManagerCoronal,loiManagerSagittal;
	protected POIManager poiManager;
	
	protected ByteBuffer roiBuffer;
	protected ByteBuffer roiBuffer3D;

	protected OverlayManager	overlayManager;
	
	protected Histogram histogram;
	protected Crosssection crosssection;
	protected Timeseries timeseries;
	protected ROICounts roiCounts;
	
	private boolean stopPainting;
	private boolean isCleared;
	private boolean hideROI;
	private boolean showROIEdge, showROIMask, showROIStats;
	
	private boolean navigationDisabled;
	
	private boolean showCurrentOverlay,showAllOverlay;
	
	private boolean showLowerCrosshairs,showMainCrosshairs;
	
	public void doSelectedComponentValues3D(Point aPoint, boolean isSmart, double min, double max){
		// The 3D operations need the label buffer, so it is built on first use. If building fails
		// it stays null and the next call tries again.
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		
		// slice direction: 0 = axial, 1 = coronal, otherwise sagittal
		int sliceDirection = mainImage.getSliceDirection();
		// Picks which volume axis the clicked slice index fills: axial puts it in z, coronal in y
		// and sagittal in x, with the point's x and y filling the other two.
		Coordinate coor = null;
		if(sliceDirection == 0){
			coor = new Coordinate(aPoint.x,aPoint.y,mainImage.getCurrentSlice());
		}else if(sliceDirection == 1){
			coor = new Coordinate(aPoint.x,mainImage.getCurrentSlice(),aPoint.y);
		}else{
			coor = new Coordinate(mainImage.getCurrentSlice(),aPoint.x,aPoint.y);
		}
		double current = 0;
		double xSize = volume.getXSize();
		double ySize = volume.getYSize();
		double zSize = volume.getZSize();
		// In world mode the index is first turned into millimetres relative to the origin.
		// Otherwise the raw index is scaled by voxel size.
		if(toolBox.isWorldMode()){
			Coordinate coorTemp = new Coordinate();
			coorTemp.setValues(coor.xInt, coor.yInt, coor.zInt);
			convertIndexToWorldCoordinate(coorTemp);
			if(isCurrentWorldTransformMode()){
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, true);
			}else{
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, false);
			}
		}else if(isCurrentIndexTransformMode()){
			current	= getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt*xSize, coor.yInt*ySize, coor.zInt*zSize, true, true);
		}else{
			current	= getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt*xSize, coor.yInt*ySize, coor.zInt*zSize,false,true);
		}
		//Use range value entered by user
		if(!isSmart){
			isSmart = true;
			min = current - mango.getMagicWandRange();
			max = current + mango.getMagicWandRange();
		}
		roiManager.doSelectedComponentValues3D(coor, isSmart, min, max);	
	}

	public void doSelectedComponentRemove3D(Point aPoint, boolean removeThis){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;
		if(sliceDirection == 0){
			coor = new Coordinate(aPoint.x,aPoint.y,mainImage.getCurrentSlice());
		}else if(sliceDirection == 1){
			coor = new Coordinate(aPoint.x,mainImage.getCurrentSlice(),aPoint.y);
		}else{
			coor = new Coordinate(mainImage.getCurrentSlice(),aPoint.x,aPoint.y);
		}
		roiManager.doSelectedComponentRemove3D(coor, removeThis);
	}

	public void doSelectedComponentDilate3D(Point aPoint, boolean isSmart, double min, double max){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;
		if(sliceDirection == 0){
			coor = new Coordinate(aPoint.x,aPoint.y,mainImage.getCurrentSlice());
		}else if(sliceDirection == 1){
			coor = new Coordinate(aPoint.x,mainImage.getCurrentSlice(),aPoint.y);
		}else{
			coor = new Coordinate(mainImage.getCurrentSlice(),aPoint.x,aPoint.y);
		}
		roiManager.doSelectedComponentDilate3D(coor, isSmart, min, max);
	}
	
	public void doSelectedComponentErode3D(Point aPoint, boolean isSmart, double min, double max){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;
		if(sliceDirection == 0){
			coor = new Coordinate(aPoint.x,aPoint.y,mainImage.getCurrentSlice());
		}else if(sliceDirection == 1){
			coor = new Coordinate(aPoint.x,mainImage.getCurrentSlice(),aPoint.y);
		}else{
			coor = new Coordinate(mainImage.getCurrentSlice(),aPoint.x,aPoint.y);
		}
		
		roiManager.doSelectedComponentErode3D(coor, isSmart, min, max);	
	}
	
	public void doSelectedComponentCopy3D(Point aPoint){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;
		if(sliceDirection == 0){
			coor = new Coordinate(aPoint.x,aPoint.y,mainImage.getCurrentSlice());
		}else if(sliceDirection == 1){
			coor = new Coordinate(aPoint.x,mainImage.getCurrentSlice(),aPoint.y);
		}else{
			coor = new Coordinate(mainImage.getCurrentSlice(),aPoint.x,aPoint.y);
		}
		roiManager.doSelectedComponentCopy3D(coor);
	}
	
	public void doRangeROI(int sliceNum, int sliceDirection, double threshMin, double threshMax, boolean excludeZero){
		roiManager.makeRangeROI(sliceNum, sliceDirection, threshMin, threshMax, excludeZero);
	}

	public void doRangeROI(double threshMin, double threshMax, boolean excludeZero){
		roiManager.makeRangeROI(threshMin, threshMax, excludeZero);
	}
	
	public void doRangeMultipleROI(int sliceNum, int sliceDirection, double[] threshMin, double[] threshMax, int[] colors, int colorBound){
		roiManager.makeRangeMultipleROI(sliceNum, sliceDirection, threshMin, threshMax, colors, colorBound);
	}

	public void doRangeMultipleROI(double[] threshMin, double[] threshMax, int[] colors, int colorBound){
		roiManager.makeRangeMultipleROI(threshMin, threshMax, colors, colorBound);
	}	
	
	public void doThresholdROI(int sliceNum, int sliceDirection, double thresh, boolean excludeZero){
		roiManager.makeThresholdROI(sliceNum, sliceDirection, thresh, excludeZero);
	}
	
	public void doDilate2D(int sliceNum, int sliceDirection, int kernel){
		roiManager.dilate2D(sliceNum,sliceDirection,kernel,true);
	}

	public void doDilate3D(int kernel){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		roiManager.dilate3D(kernel);
	}

	public void doErode2D(int sliceNum, int sliceDirection, int kernel){
		roiManager.erode2D(sliceNum,sliceDirection,kernel,true);
	}

	public void doErode3D(int kernel){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		roiManager.erode3D(kernel);
	}
	
	public void doOpen2D(int sliceNum, int sliceDirection, int kernel){
		roiManager.open2D(sliceNum,sliceDirection,kernel);
	}

	public void doClose2D(int sliceNum, int sliceDirection, int kernel){
		roiManager.close2D(sliceNum,sliceDirection,kernel);
	}

	public void doOpen3D(int kernel){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		roiManager.open3D(kernel);
	}
	
	public void doClose3D(int kernel){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		roiManager.close3D(kernel);
	}
	
	public void doConvexHull(double min, double max, boolean excludeZero, boolean within, boolean doRange){
		boolean isVOIMode = toolBox.isVOIMode();
		// VOI mode builds the hull over the whole volume; otherwise it uses only the main view's
		// current slice.
		if(isVOIMode){
			roiManager.makeConvexHullROI(min, max, excludeZero, within, doRange);
		}else{
			roiManager.makeConvexHullROI(getMainSliceNumber(), getMainSliceDirection(), min, max, excludeZero, within, doRange);
		}
	}
	
	public void doThresholdROI(double thresh, boolean excludeZero){
		roiManager.makeThresholdROI(thresh, excludeZero);
	}
	
	public boolean isShowingROI(){
		// hideROI overrides both display flags.
		return (!hideROI) && (showROIEdge || showROIMask);
	}

	public boolean isShowingROIEdge() {
		return showROIEdge;
	}
	
	public void setShowROIEdge(boolean bool) {
		this.showROIEdge = bool;
		// Showing the edge un-hides ROIs; turning it off leaves hideROI as it is.
		if(bool){
			hideROI = false;
		}
	}
	
	public boolean isShowingROIMask() {
		return showROIMask;
	}

	public void setShowROIMask(boolean bool) {
		this.showROIMask = bool;
		if(bool){
			hideROI = false;
		}
	}
	
	public boolean isShowingROIStats(){
		return showROIStats;
	}
	
	public void setShowROIStats(boolean bool){
		showROIStats = bool;
		paintAllSlices();
	}

	public ROIManager getROIManager(){
		return roiManager;
	}
	
	public boolean isSelected(ScreenSlice image, int sliceNum, int sliceDirection, int roiNum){
		// In VOI mode a selection counts in every view. Otherwise it counts only on the main
		// image, and only for the given slice and direction.
		if(toolBox.isVOIMode() && roiManager.isSelected(roiNum)){
			return true;
		}else if((!toolBox.isVOIMode()) && 
				(image == mainImage) && 
				roiManager.isSelected(roiNum, sliceNum, sliceDirection)){
			return true;
		}
		return false;
	}
	
	public void updateROISlices(){
		updateROISlices(false);
	}
	
	public void updateROISlices(boolean preUpdateOnly){
		boolean has 		= roiManager.hasROI();
		boolean hasCurrent 	= roiManager.hasROI(roiManager.getCurrentROI());
		
		axialImage.setROIState(has,hasCurrent);
		coronalImage.setROIState(has,hasCurrent);
		sagittalImage.setROIState(has,hasCurrent);

		// With preUpdateOnly, only the has-ROI flags are pushed; shapes and the histogram are left
		// as they were.
		if(!preUpdateOnly){
			axialImage.updateROIShape();
			coronalImage.updateROIShape();
			sagittalImage.updateROIShape();
	
			updateHistogramDialog();
		}
	}
	
	public void resetAllClipboardsUndo(){
		roiManager.resetClipboards();
		loiManagerAxial.resetClipboards();
		loiManagerCoronal.resetClipboards();
		loiManagerSagittal.resetClipboards();
		poiManager.resetClipboards();
	}
	
	public int getROITool(){
		return getROIMode();
	}
	
	public int getROIMode(){
		// The edit mode is an index into ROI_TYPES and must be within its bounds.
		return ROIManager.ROI_TYPES[toolBox.getROIEditMode()];
	}
	
	// The ROI mode checks below test bit flags of the current ROI edit type
	public boolean isROIMagicWandMode() {
		// Magic-wand types all carry 0x400. The checks below require it together with one
		// operation bit: preserve 0x1000, delete 0x800, copy 0x8000, dilate 0x4000, erode 0x2000.
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x400)) != 0;
	}
	
	public boolean isROIMagicWandModePreserve() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x1400)) == (0x1400);
	}
	
	public boolean isROIMagicWandModeDelete() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0xc00)) == (0xc00);
	}

	public boolean isROIMagicWandModeCopy() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x8400)) == (0x8400);
	}
	
	public boolean isROIMagicWandModeDilate() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x4400)) == (0x4400);
	}
	
	public boolean isROIMagicWandModeErode() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x2400)) == (0x2400);
	}

	public boolean isROIRealShapeMode() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x40)) != 0;
	}
	
	public boolean hasActivePolyLine(){
		return mainImage.hasActivePolyLine();
	}
	
	public boolean isEditingLOI(){
		return mainImage.isEditingLOI();
	}
	
	public boolean isROIPolyLineMode() {
		// LOI mode (0x180) also has the 0x80 bit set, so this is true in LOI mode too.
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x80)) == (0x80);
	}
	
	public boolean isLOIMode(){
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x180)) == (0x180);
	}
	public boolean isPOIMode(){
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x200)) == (0x200);
	}
	public boolean isROIMode(){
		// Any non-zero type counts as an ROI mode, including the LOI and POI types.
		return (ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] != (0);
	}
	
	public boolean isROIEllipseMode(){
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(2)) != 0;
	}
	
	public boolean isROIToolMode(){
		int currentTool = (ROIManager.ROI_TYPES)[toolBox.getROIEditMode()];
		// True for any of the 0x10, 0x8 or 0x20 bits.
		if((currentTool & (0x10)) != 0){
			return true;
		}else if((currentTool & (8)) != 0){
			return true;
		}else if((currentTool & (0x20)) != 0){
			return true;
		}
		return false;
	}
	
	public boolean isROIDrawMode(){
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(4)) != 0;
	}
	
	public boolean isViewerHideROI(){
		return hideROI;
	}
	
	public void setViewerHideROI(boolean bool){
		hideROI = bool;
	}

	public void initializeCurrentROI(){
		if(roiBuffer == null){
			makeROIFileBuffer();
		}
		// makeROIFileBuffer can fail and leave the buffer null. In that case the current ROI is
		// not initialised.
		if(roiBuffer != null){
			roiManager.initCurrentROI();
			updateROISlices();
		}
	}
	
	public void pointSelectionChanged(){
		if(timeseries.getParentFrame() != null){
			((TimeseriesDialog)timeseries.getParentFrame()).selectionChanged();
		}		
	}
	
	public void deselectAllROIs(){
		roiManager.deselectAll();
		updateROISlices();
		paintAllSlices();
	}
	
	public abstract int getROIToolSize();
	
	/* (non-Javadoc)
	 * @see edu.garsalio.ric.roi.POIUser#pointChanged(edu.garsalio.ric.roi.POI)
	 */
	public void pointChanged(POI point){
		
	}
	
	/* (non-Javadoc)
	 * @see edu.garsalio.ric.roi.POIUser#pointChangingStopped(edu.garsalio.ric.roi.POI)
	 */
	public void pointChangingStopped(POI point){
		// The timeseries is refreshed only when point editing stops, not on every pointChanged
		// call.
		if(timeseries.getParentFrame() != null){
			((TimeseriesDialog)timeseries.getParentFrame()).roiChanged(point);
		}		
	}

	/* (non-Javadoc)
	 * @see edu.garsalio.ric.roi.POIUser#pointDeleted(edu.garsalio.ric.roi.POI)
	 */
	public void pointDeleted(POI point){
		// roiCounts may not be created yet; counts are refreshed only while it is shown.
		if(roiCounts != null && roiCounts.isVisible()){
			roiCounts.updateCounts();
		}	
	}
	
	/* (non-Javadoc)
	 * @see edu.garsalio.ric.roi.POIUser#pointAdded(edu.garsalio.ric.roi.POI)
	 */
	public void pointAdded(POI point){
		if(roiCounts != null && roiCounts.isVisible()){
			roiCounts.updateCounts();
		}	
	}

	public boolean makeROIFileBuffer(){		
		try{
			// One byte per entry, with each dimension padded by one. Example: 10x10x10 gives
			// 11*11*11 = 1331 bytes.
			roiBuffer = Image.makeBuffer((volume.getXDim() + 1) * (volume.getYDim() + 1) * (volume.getZDim() + 1));
			roiManager.setBuffer(roiBuffer);
	
			return true;
		}catch(Exception ex){
			System.err.println("Problem making ROI file buffer!");
			System.err.println("makeROIFileBuffer(): " + ex.getMessage());
			showErrorDialog("Problem creating ROI file buffer!",
					"Image Load Failed");
			
			// Rebuilds the manager, so after a failure roiBuffer is null and the manager has no
			// buffer.
			clearROI();

			return false;
		}catch (OutOfMemoryError memErr) {
			System.err.println("makeROIFileBuffer(): Out of memory!");
			mango.showOutOfMemoryMessage();
			
			clearROI();

			return false;
		}
	}
	
	public boolean makeROIFileBuffer3D(){		
		try{
			// Same padded size as the ROI buffer, but four bytes per entry. Example: 10x10x10
			// gives 1331*4 = 5324 bytes.
			roiBuffer3D = Image.makeBuffer((volume.getXDim()+1) * (volume.getYDim()+1) * (volume.getZDim()+1) * 4);
			roiManager.setLabelBuffer(roiBuffer3D);
	
			return true;
		}catch(Exception ex){
			System.err.println("Problem making ROI file buffer!");
			System.err.println("makeROIFileBuffe3Dr(): " + ex.getMessage());
			showErrorDialog("Problem creating ROI file buffer!",
					"Image Load Failed");
			return false;
		}catch (OutOfMemoryError memErr) {
			System.err.println("makeROIFileBuffer3D(): Out of memory!");
			mango.showOutOfMemoryMessage();
			return false;
		}
	}
	
	/**
	 * Only y and z are measured as origin minus index, so they grow in the opposite direction to
	 * the index. Example: origin (90,108,90), index (100,100,80) and 2 mm voxels give (20,16,20).
	 */
	public void convertIndexToWorldCoordinate(Coordinate coor){
		coor.setValues(
				(coor.xDbl - screenVol.originImage.xInt)*volume.getXSize(),
				(screenVol.originImage.yInt- coor.yDbl)*volume.getYSize(),
				(screenVol.originImage.zInt - coor.zDbl)*volume.getZSize());
	}
	
	/**
	 * Inverse of convertIndexToWorldCoordinate, rounded to the nearest index. Example: (20,16,20)
	 * mm with 2 mm voxels and origin (90,108,90) gives back (100,100,80).
	 */
	public void convertWorldToIndexCoordinate(Coordinate coor){
		coor.setValues(
				Math.round(coor.xDbl/volume.getXSize() + screenVol.originImage.xInt),
				Math.round(coor.yDbl/(-volume.getYSize()) + screenVol.originImage.yInt),
				Math.round(coor.zDbl/(-volume.getZSize()) + screenVol.originImage.zInt));
	}
	
	
	public void clearROI(){
		// Both references are dropped before the gc request so the old buffer can be reclaimed.
		// The new manager gets no buffer; initializeCurrentROI makes one when needed.
		roiManager = null;
		roiBuffer = null;
		System.gc();
		initializeROIManager();
	}
	
	protected void initializeROIManager(){
		roiManager = new ROIManager(this, mango.getEditClipboard(), volume.getXDim(), volume.getYDim(), volume.getZDim());
		roiManager.setProgressBarListener((ProgressBarListener)toolBox);
		roiManager.setCurrentROI(toolBox.getROIColor());
	}
	
	public boolean isNavigationDisabled(){
		return navigationDisabled;
	}
	
	public void setNavigationDisabled(boolean bool){
		navigationDisabled = bool;
	}
	
	public boolean isCleared(){
		return isCleared;
	}
	
	public void coordinateTypeSelectionChanged(boolean forceSurfaceUpdate){
		if(crosssection.getParentFrame() != null){
			crosssection.updateCrosssection();
		}
		if(timeseries.getParentFrame() != null){
			timeseries.updateTimeseries();
		}	
	}
	
	public void updateVOIMode(){
		// Directions 0, 1 and 2 are axial, coronal and sagittal, each taking its own view's slice.
		roiManager.setSelectedSlice(axialImage.getCurrentSlice(),0);
		roiManager.setSelectedSlice(coronalImage.getCurrentSlice(),1);
		roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(),2);
		HistogramDialog histogramFrame = (HistogramDialog)histogram.getParentFrame();
		// The VOI button text is updated only when the histogram dialog exists and is visible.
		if(histogramFrame != null && histogramFrame.isVisible()){
			histogramFrame.updateVOIButtonsText();
		}
		updateHistogramDialog();
		updateROISlices();
		paintAllSlices();
		updateFrameMenu();
	}
	
	public void setShowLowerCrosshairs(boolean bool){
		this.showLowerCrosshairs = bool;
		lowerImageLeft.setShowCrosshairs(showLowerCrosshairs);
		lowerImageRight.setShowCrosshairs(showLowerCrosshairs);
	}
	
	public void setShowMainCrosshairs(boolean bool){
		this.showMainCrosshairs = bool;
		mainImage.setShowCrosshairs(showMainCrosshairs);
	}
	
	@Override
	public void paintComponent(Graphics g){
		// While stopPainting is set, even the background is not repainted.
		if(stopPainting){
			return;
		}
		super.paintComponent(g);
	}

	public void hideROI(){
		showROIMask = false;
		showROIEdge = false;
	}
	
	public boolean isShowingAllOverlay(){
		return showAllOverlay;
	}
	
	public boolean isShowingCurrentOverlay(){
		return showCurrentOverlay;
	}
	
	public void setShowCurrentOverlay(boolean bool){
		this.showCurrentOverlay = bool;
	}
	
	public void setShowAllOverlay(boolean bool){
		this.showAllOverlay = bool;
	}
	
	public void setShowOverlay(boolean boolCurrent, boolean boolAll){
		showCurrentOverlay = boolCurrent;
		showAllOverlay = boolAll;
		// Visibility is updated before cached overlay data is cleared and the slices are redrawn.
		updateShowOverlay();
		toolBox.updateOverlayPopupMenu();
		toolBox.updateOverlayButton();
		clearOverlayData();
		updateScreenSlices();
	}

	
	public void updateShowOverlay(){
		// Everything is hidden first so that only the overlays chosen below stay visible. The
		// current overlay takes precedence over showing all.
		overlayManager.hideAll();
		if(showCurrentOverlay){
			int currentOverlay = getCurrentOverlayCode();
			// Overlay codes are 1-based and 0 means none, so code 1 is list entry 0.
			if(currentOverlay > 0){
				overlayManager.getOverlay(currentOverlay - 1).setHiddenState(false);
			}
			
		} else if(showAllOverlay){
			overlayManager.showAll();
		}
	}
	
	public LOIShape getCurrentCrosssectionShape(){
		return crosssection.getCurrentShape();
	}
	
	public boolean isShowingCrosssection(){
		return crosssection.getParentFrame() != null;
	}
	
	public void deselectAllPOIs(){
		poiManager.deselectAll();
		if(timeseries.getParentFrame() != null){
			((TimeseriesDialog)timeseries.getParentFrame()).selectionChanged();
		}
	}
	
	public void selectAllPOIs(){
		poiManager.selectAll();
		if(timeseries.getParentFrame() != null){
			((TimeseriesDialog)timeseries.getParentFrame()).selectionChanged();
		}
	}
	
	public void selectAllLOIs(){
		loiManagerAxial.selectAll();
		loiManagerCoronal.selectAll();
		loiManagerSagittal.selectAll();
		// Selection listeners are notified once, after all three direction managers have changed.
		shapeSelectionChanged();
		repaint();
	}
}
