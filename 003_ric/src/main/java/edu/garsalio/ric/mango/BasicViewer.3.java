package edu.garsalio.ric.mango;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.net.URI;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BasicViewer  extends JPanel implements MangoSliceViewer, ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener {
	private MangoToolBox toolBox;
	private MangoExecutive mango;
	protected Volume volume;
	protected ScreenVolume screenVol;
	
	//screen slices
	protected ScreenSlice mainImage;
	protected ScreenSlice lowerImageLeft, lowerImageRight;
	protected ScreenSlice axialImage, coronalImage, sagittalImage;
	
	//managers
	protected ROIManager roiManager;
	protected LOIManager loiManagerAxial, loiManagerCoronal, loiManagerSagittal;
	protected POIManager poiManager;
	
	private double longestDimSize;
	private int orientationCertainty;
	private int longestDim;

	protected OverlayManager overlayManager;

	//progress bars
	protected ProgressBar pbIndeterminate;
	
	//name these better
	protected Histogram histogram;
	protected Crosssection crosssection;
	protected Timeseries timeseries;
	protected ROICounts roiCounts;
	protected LogicalManager logicalManager;
	
	protected FilterBuffer filterBuffer;
	
	private boolean stopPainting;
	private boolean showOrientation;
	private boolean imageLoaded;
	private boolean showLowerCrosshairs;
	private boolean showMainCrosshairs;
	private boolean viewerInitialized;

	/**
	 * The buffer is built lazily and initialised once. Both steps need a loaded volume.
	 */
	public FilterBuffer initializeFilters() {
		if (filterBuffer == null) makeFilterBuffers();

		if (!filterBuffer.isInitialized()) filterBuffer.initialize();
		
		return filterBuffer;
	}
	
	/**
	 * Any existing buffer is replaced, not reused.
	 */
	public void makeFilterBuffers() {
		ImageDimensions id = volume.getImageDimensions();
		ImageType it = volume.getImageType();
		
		int sliceSize = id.getNumVoxelsSlice();
		int numBytes = it.getNumBytesPerVoxel();	
		int numType = it.getByteType();

		filterBuffer = new FilterBuffer(volume, sliceSize, numType, numBytes, volume.getWorkBuffers(), volume.getVolumeIntercept());
	}
	
	/**
	 * In VOI mode every selected POI is removed; otherwise only those in the main slice are. The
	 * timeseries dialog is told only while it is open.
	 */
	public void doClearPOI() {
		if (isVOIMode()) poiManager.removeSelectedPOIs();
		else poiManager.removeSelectedPOIsInSlice(getMainSliceNumber(), getMainSliceDirection());
		
		repaint();

		if (timeseries.getParentFrame() != null) 
			((TimeseriesDialog) timeseries.getParentFrame()).selectionChanged();
	}
	
	/**
	 * Outside VOI mode only the main view's LOI manager is cleared, and only in its current slice.
	 */
	public void doClearLOI() {
		if (isVOIMode()) {
			loiManagerAxial.clearSelectedLOIs();
			loiManagerCoronal.clearSelectedLOIs();
			loiManagerSagittal.clearSelectedLOIs();
		} else mainImage.getLOIManager().clearSelectedLOIsInSlice(getMainSliceNumber());
		repaint();
	}
	
	public boolean hasSelectedPOIs() { return poiManager.hasSelected(); }
	public boolean hasSelectedLOIs() { return loiManagerAxial.hasSelectedShapes() ||
			loiManagerCoronal.hasSelectedShapes() ||
			loiManagerSagittal.hasSelectedShapes(); }
	
	public Crosssection getCrosssection() { return crosssection; }
	public Timeseries getTimeseries() { return timeseries; }
	public ROICounts getROICounts() { return roiCounts; }
	public LogicalManager getLogicalManager() { return logicalManager; }
	
	/**
	 * Each call replaces the previous counts window.
	 */
	public ROICounts makeROICounts() {
		roiCounts = new ROICounts(mango, this);
		associateWindow(roiCounts);
		return roiCounts;
	}
	
	public LogicalManager makeLogicalManager() {
		logicalManager = new LogicalManager(mango, this);
		associateWindow(logicalManager);
		return logicalManager;
	}
	
	/**
	 * The histogram is finished on the Swing event thread whatever thread calls this.
	 */
	public void histogramCalculationFinished() {
		Runnable runner = new Runnable() {
			public void run() {
				histogram.finishedCalculation();
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	public boolean isViewerInitialized() { return viewerInitialized; }
	public boolean isImageLoaded() { return imageLoaded; }
	public boolean isShowingOrientation() { return showOrientation; }
	
	/**
	 * The flag is kept here and pushed to all three views before they repaint.
	 */
	public void setShowOrientation(boolean bool) {
		showOrientation = bool;
		
		axialImage.setShowOrientation(bool);
		coronalImage.setShowOrientation(bool);
		sagittalImage.setShowOrientation(bool);
		paintAllSlices();
	}
	
	public boolean isShowingLowerCrosshairs() { return showLowerCrosshairs; }
	public boolean isShowingMainCrosshairs() { return showMainCrosshairs; }

	public void setImageLoaded(boolean bool) { imageLoaded = bool; }
	
	public int getOrientationCertainty() { return orientationCertainty; }

	public void setOrientationCertainty(int val) { orientationCertainty = val; }
	public void setStopPaintingState(boolean bool) { stopPainting = bool; }
	
	public abstract void loadImage(URI imageLocation, boolean fromFile);

	
	/**
	 * The bar is created on the event thread. Because start and end are both queued with
	 * invokeLater, they run in call order.
	 */
	public void startIndeterminateProgressBar() {
		Runnable runner = new Runnable() {
			public void run() {
				pbIndeterminate = new ProgressBar((ProgressBarListener) toolBox, "");
				pbIndeterminate.init(0, 0, 100);
				pbIndeterminate.setValue(1);
				pbIndeterminate.setIndeterminateMode(true);
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	public void endIndeterminateProgressBar() {
		Runnable runner = new Runnable() {
			public void run() {
				// This stays null if end is queued without an earlier start.
				if (pbIndeterminate != null)
					pbIndeterminate.setValue(100);
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	public int getNumOverlays() { return overlayManager.getNumInStack(); }
	
	public int getLongestDim() { return longestDim; }
	public double getLongestDimSize() { return longestDimSize; }
	
	/**
	 * The axis with the largest physical extent (voxel count times voxel size) wins, and a tie
	 * keeps the earlier axis. For example, X 256 × 1.0 = 256, Y 256 × 1.0 = 256 and Z 60 × 3.0 =
	 * 180 leave X as the longest.
	 */
	protected void setLongestDim() {
		longestDim = volume.getXDim();
		longestDimSize = volume.getXSize();

		if ((volume.getYDim()*volume.getYSize()) > (longestDim*longestDimSize)) {
			longestDim = volume.getYDim();
			longestDimSize = volume.getYSize();
		}
		
		if ((volume.getZDim()*volume.getZSize()) > (longestDim*longestDimSize)) {
			longestDim = volume.getZDim();
			longestDimSize = volume.getZSize();
		}
	}
	
	//for the given image, calculate a transformation to place it appropriately in the viewer panel
	protected void getTransformParameters(ScreenSlice image, AffineTransform transform, double width, boolean lower) {
		double scaleX, scaleY, transX, transY;	
		double bigScale = lower ? 2 : 1;
		if (image.getXmm() > image.getYmm()) {
			// The slice's longer physical side sets the scale, so it spans the full box. Example:
			// width 504, longest dim 252 of 1.0 mm and image X size 1.0 give scaleX 2.0 for the
			// main view and 1.0 for a lower view.
			scaleX = (width/getLongestDim()/bigScale)*(image.getXSize()/getLongestDimSize());
			scaleY = (width/getLongestDim()*image.getYXratio()/bigScale)*(image.getXSize()/getLongestDimSize());
		
		} else {
			scaleX = (width/getLongestDim()*image.getXYratio()/bigScale)*(image.getYSize()/getLongestDimSize());
			scaleY = (width/getLongestDim()/bigScale)*(image.getYSize()/getLongestDimSize());
		}
		// This centres the scaled slice in a square box of side width/bigScale. Example: (504 -
		// 2.0 × 200) / 2 = 52 pixels of left offset.
		transX = (width/bigScale - scaleX*image.getXdim())/2;
		transY = (width/bigScale - scaleY*image.getYdim())/2;
		
		transform.setTransform(scaleX, 0, 0, scaleY, transX, transY);
	}
	
	//get an appropriate transformation for each (volume) slice so that it is laid out correctly in the GUI
	public void calculateScreenSliceTransforms() {
		// The main box sits at (4,4), so 8 pixels are held back for that margin on both sides.
		int width = (int) getPreferredSize().getWidth() - 8;
		
		double scaleMainX, scaleMainY, transMainX, transMainY;
		double scaleLowerLeftX, scaleLowerLeftY, transLowerLeftX, transLowerLeftY;

		double scaleLowerRightX, scaleLowerRightY, transLowerRightX, transLowerRightY;
	
		// One transform object is reused for all three views, so each result is copied out before
		// the next call overwrites it.
		AffineTransform transform = new AffineTransform();
		
		getTransformParameters(mainImage, transform, width, false);
		scaleMainX = transform.getScaleX();
		scaleMainY = transform.getScaleY();
		transMainX = transform.getTranslateX();
		transMainY = transform.getTranslateY();
	
		getTransformParameters(lowerImageLeft, transform, width, true);
		scaleLowerLeftX = transform.getScaleX();
		scaleLowerLeftY = transform.getScaleY();
		transLowerLeftX = transform.getTranslateX();
		transLowerLeftY = transform.getTranslateY();
		
		getTransformParameters(lowerImageRight, transform, width, true);
		scaleLowerRightX = transform.getScaleX();
		scaleLowerRightY = transform.getScaleY();
		transLowerRightX = transform.getTranslateX();
		transLowerRightY = transform.getTranslateY();
	
		mainImage.setTransform(scaleMainX, 0, 0, scaleMainY, transMainX, transMainY);
		lowerImageLeft.setTransform(scaleLowerLeftX, 0, 0, scaleLowerLeftY, transLowerLeftX, transLowerLeftY);
		lowerImageRight.setTransform(scaleLowerRightX, 0, 0, scaleLowerRightY, transLowerRightX, transLowerRightY);
		
		//main image on top, the two lower images side by side at half size beneath it
		mainImage.setBoundingBox(4,4, width, width);
		// Example with width 504: the lower boxes are 252 pixels square at y 512, starting at x 2
		// and x 258.
		lowerImageLeft.setBoundingBox(2,width+8, width/2, width/2);
		lowerImageRight.setBoundingBox(width/2+6,width+8, width/2, width/2);
	}
	
	public MangoExecutive getExecutive() { return mango; }
	
	public void updateOverlays() {
		axialImage.updateOverlays();
		coronalImage.updateOverlays();
		sagittalImage.updateOverlays();
	}

	public abstract void volumeLoaded(boolean success);

	public boolean incrementSlice(int sliceType) {
		if (isNavigationDisabled()) return false;
		
		boolean didIncrement = false;
		
		// Slice types are 0 axial, 1 coronal, 2 sagittal and 3 timepoint. Any other value moves
		// nothing and returns false, but the surface is still updated.
		if (sliceType == 0) {
			if (axialImage.isDragging()) {
				axialImage.updateSetShape();
			}
	
			// didIncrement is false at a volume edge. The other two views' crosshairs are only
			// moved when the slice really changed.
			if (didIncrement = axialImage.incrementCurrentSlice()) {
				// Each crosshair takes the current slices of the other two views, so it reads this
				// view's new slice.
				coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoIncrement(sliceType);
			}
		} else if (sliceType == 1) {
			if (coronalImage.isDragging()) {
				coronalImage.updateSetShape();
			}
		
			if (didIncrement = coronalImage.incrementCurrentSlice()) {
				axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
				sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoIncrement(sliceType);
			}
		} else if (sliceType == 2) {
			if (sagittalImage.isDragging()) {
				sagittalImage.updateSetShape();
			}
			
			if (didIncrement = sagittalImage.incrementCurrentSlice()) {
				axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
				coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoIncrement(sliceType);
			}
		} else if (sliceType == 3)
			//0-based indexing, so use < instead of <=
			if (didIncrement = volume.getCurrentTimepoint() < (volume.getNumTimepoints()-1)) {
				//location of crosshair remains same, need to update underlying slices
				setCurrentTimepoint(volume.getCurrentTimepoint()+1);

				if (crosssection.getParentFrame() != null)
					crosssection.updateCrosssection();
			}
		
		// This runs whether or not anything moved.
		updateSurface();
		return didIncrement;
	}

	/**
	 * Mirrors incrementSlice but reports no result. A timepoint only steps back while it is above
	 * 0.
	 */
	public void decrementSlice(int sliceType) {
		if (isNavigationDisabled()) return;

		if (sliceType == 0) {
			if (axialImage.isDragging()) {
				axialImage.updateSetShape();
			}
			
			if (axialImage.decrementCurrentSlice()) {
				coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoDecrement(sliceType);
			}
		}
		else if (sliceType == 1) {
			if (coronalImage.isDragging()) {
				coronalImage.updateSetShape();
			}
			
			if (coronalImage.decrementCurrentSlice()) {
				axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
				sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoDecrement(sliceType);
			}
		}
		else if (sliceType == 2) {
			if (sagittalImage.isDragging()) {
				sagittalImage.updateSetShape();
			}
			
			if (sagittalImage.decrementCurrentSlice()) {
				axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
				coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoDecrement(sliceType);
			}
		}
		else if (sliceType == 3)
			if (volume.getCurrentTimepoint() > 0) {	
				//location of crosshair remains same, need to update underlying slices
				setCurrentTimepoint(volume.getCurrentTimepoint()-1);
				
				if (crosssection.getParentFrame() != null)
					crosssection.updateCrosssection();
			}

		updateSurface();
	}
	
	public abstract void setCurrentTimepoint(int timepointNum);
	
public abstract void incrementROIToolSize();
	
	public abstract void decrementROIToolSize();
	
	public boolean isIndexTransformMode() { return screenVol.isIndexTransformMode(); }
	
	public boolean isWorldTransformMode() { return screenVol.isWorldTransformMode(); }

	/**
	 * X is taken as the voxel index minus the origin, while Y and Z are taken as the origin minus
	 * the voxel index, all converted back to mm. Example: X size 2.0, origin x 64 and 200 mm give
	 * (100 - 64) × 2.0 = 72.
	 */
	public void convertMMToWorldCoordinate(Coordinate coor) {
		//need to do something different for negative orientations
		coor.setValues(
				((coor.xDbl/volume.getXSize()) - screenVol.originImage.xInt)*volume.getXSize(),
				(screenVol.originImage.yInt - (coor.yDbl/volume.getYSize()))*volume.getYSize(),
				(screenVol.originImage.zInt - (coor.zDbl/volume.getZSize()))*volume.getZSize()
			);	
	}
	
	public void setShowCrosssectionMarker(boolean bool) {
		axialImage.setShowCrosssectionMarker(bool);
		coronalImage.setShowCrosssectionMarker(bool);
		sagittalImage.setShowCrosssectionMarker(bool);
		mainImage.repaintInternal();
	}
	
	public void updateCrosssection(Point2D aPoint, boolean isMM, int direction) {
		axialImage.updateCrosssectionMarker(aPoint, isMM, direction);
		coronalImage.updateCrosssectionMarker(aPoint, isMM, direction);
		sagittalImage.updateCrosssectionMarker(aPoint, isMM, direction);
		mainImage.repaintInternal();
	}
	
	/**
	 * Direction 0 maps to X by Y, direction 1 to X by Z, and any other value to Y by Z.
	 */
	public double getXSize(int sliceDirection) {
		if (sliceDirection == 0)
			return getXSize();
		else if (sliceDirection == 1)
			return getXSize();
		else
			return getYSize();
	}
	
	public double getYSize(int sliceDirection) {
		if (sliceDirection == 0)
			return getYSize();
		else if (sliceDirection == 1)
			return getZSize();
		else
			return getZSize();
	}
	
	public int getXDim(int sliceDirection) {
		if (sliceDirection == 0)
			return getXDim();
		else if (sliceDirection == 1)
			return getXDim();
		else
			return getYDim();
	}
	
	public int getYDim(int sliceDirection) {
		if (sliceDirection == 0)
			return getYDim();
		else if (sliceDirection == 1)
			return getZDim();
		else
			return getZDim();
	}
	
	public int getXDim() { return volume.getXDim(); }
	public int getYDim() { return volume.getYDim(); }
	public int getZDim() { return volume.getZDim(); }	
	
	public double getXSize() { return volume.getXSize(); }
	public double getYSize() { return volume.getYSize(); }
	public double getZSize() { return volume.getZSize(); }
	
	public LOIManager getLOIManagerAxial() { return loiManagerAxial; }
	public LOIManager getLOIManagerCoronal() { return loiManagerCoronal; }
	public LOIManager getLOIManagerSagittal() { return loiManagerSagittal; }
	
	/**
	 * Counting starts with the ROIs, but the result is filled as POIs, then axial, coronal and
	 * sagittal LOIs, then ROIs last. A null array from a manager is skipped. The method returns
	 * null, not an empty array, when nothing is selected.
	 */
	public ROI[] getAllSelectedROIs() {
		POI[] pois = poiManager.getAllSelectedPOIs();
		
		LOIShape[] loisAxial = loiManagerAxial.getAllSelected();
		LOIShape[] loisCoronal = loiManagerCoronal.getAllSelected();
		LOIShape[] loisSagittal = loiManagerSagittal.getAllSelected();
		
		int totalCount = 0;
		
		ROI[] rois = roiManager.getAllSelectedROIs();
		if (rois != null && rois.length > 0)
			totalCount += rois.length;
	
		if (pois != null && pois.length > 0)
			totalCount += pois.length;
		if (loisAxial != null && loisAxial.length > 0)
			totalCount += loisAxial.length;
		if (loisCoronal != null && loisCoronal.length > 0)
			totalCount += loisCoronal.length;
		if (loisSagittal != null && loisSagittal.length > 0)
			totalCount += loisSagittal.length;
		
		ROI[] allSelectedROIs = null;
		
		if (totalCount > 0) {
			allSelectedROIs = new ROI[totalCount];
			int index = 0;
	
			if (pois != null && pois.length > 0) {
				for (int ctr = 0; ctr < pois.length; ctr++)
					allSelectedROIs[index++] = pois[ctr];
			}
			
			if (loisAxial != null && loisAxial.length > 0) {
				for (int ctr = 0; ctr < loisAxial.length; ctr++)
					allSelectedROIs[index++] = loisAxial[ctr];
			}
	
			if (loisCoronal != null && loisCoronal.length > 0) {
				for (int ctr = 0; ctr < loisCoronal.length; ctr++)
					allSelectedROIs[index++] = loisCoronal[ctr];
			}
			
			if (loisSagittal != null && loisSagittal.length > 0) {
				for (int ctr = 0; ctr < loisSagittal.length; ctr++)
					allSelectedROIs[index++] = loisSagittal[ctr];
			}
			
			if (rois != null && rois.length > 0) {
				for (int ctr = 0; ctr < rois.length; ctr++)
					allSelectedROIs[index++] = rois[ctr];
			}
		}
		
		return allSelectedROIs;
	}

	/**
	 * Crosshair visibility belongs to the screen position, not the view. It is read before the
	 * views are swapped and reapplied to whichever view lands in each position.
	 */
	public void setMainSliceDirection(int sliceType) {
		boolean mainShow = mainImage.getShowCrosshairs();
		boolean leftShow = lowerImageLeft.getShowCrosshairs();
		boolean rightShow = lowerImageRight.getShowCrosshairs();
		
		if (sliceType == 0) {
			mainImage = axialImage;
			lowerImageLeft = coronalImage;
			lowerImageRight = sagittalImage;
		}
		else if (sliceType == 1) {
			mainImage = coronalImage;
			lowerImageLeft = sagittalImage;
			lowerImageRight = axialImage;
		}
		else {
			mainImage = sagittalImage;
			lowerImageLeft = axialImage;
			lowerImageRight = coronalImage;
		}

		mainImage.setShowCrosshairs(mainShow);
		lowerImageLeft.setShowCrosshairs(leftShow);
		lowerImageRight.setShowCrosshairs(rightShow);
		
		mainImage.setMainImageState(true, false, false);
		lowerImageLeft.setMainImageState(false, true, false);
		lowerImageRight.setMainImageState(false, false, true);
		
		calculateScreenSliceTransforms();
		toolBox.updateMouseLabelOutOfBounds();

		calculateScreenSliceTransforms();
		updateScreenSlices();
		
		updateROISlices();
		
		paintAllSlices();
	}

	public void setOriginalSliceNumber(int sliceNum) {
		// The third character of the orientation string picks which view receives the slice
		// number. Anything other than 'X' or 'Y' goes to axial.
		char sliceDir = volume.getOrientationString().charAt(2);

		if (sliceDir == 'X') setSagittalSliceNumber(sliceNum);
		else if (sliceDir == 'Y') setCoronalSliceNumber(sliceNum);
		else setAxialSliceNumber(sliceNum);
		
		updateViewer();
	}

	/**
	 * The main view's slice is set first so the other two views read its new position for their
	 * crosshairs.
	 */
	public void setMainSliceNumber(int sliceNum) {
		mainImage.setCurrentSlice(sliceNum);
		
		if (getMainSliceType() == 0) {
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		} else if (getMainSliceType() == 1) {
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		} else if (getMainSliceType() == 2) {
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		}
	
		repaint();
	}
	
	/**
	 * Views are compared by reference, so anything that is not the axial or coronal view counts as
	 * 2.
	 */
	public int getMainSliceType() {  
		if (mainImage == axialImage) return 0;
		else if (mainImage == coronalImage) return 1;
		else return 2;
	}
	
	public void updateSelectedBoundsAndHandles() {
		axialImage.updateSelectedBoundsAndHandles();
		coronalImage.updateSelectedBoundsAndHandles();
		sagittalImage.updateSelectedBoundsAndHandles();
	}
	

}
