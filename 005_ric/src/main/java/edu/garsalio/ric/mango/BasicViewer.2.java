package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Point;
import java.nio.ByteBuffer;
import javax.swing.JPanel;

/**
 * Abstract base panel for the slice viewers. It maps clicks on the main slice to volume
 * coordinates and forwards ROI, LOI and POI edits to their managers. The ROI buffer and the 3D
 * label buffer are created lazily and handed to the ROI manager.
 */
public abstract class BasicViewer extends JPanel
	implements
		MangoSliceViewer,
		ROIManagerUser,
		ImageStatsUser,
		POIUser,
		LOIShapeUser,
		VolumeUser,
		VolumeListener,
		CoordinateConverter{

	/** Need access to some stuff globally. */
	private MangoToolBox toolBox;

	/** The main body of the program. */
	private MangoExecutive mango;

	/** The volume. */
	protected Volume volume;

	/** The friendly wrapper around the volume. */
	protected ScreenVolume screenVol;

	/** Generic image/slice. */
	protected ScreenSlice mainImage;
	
	/** The axial image/slice. */
	protected ScreenSlice axialImage;

	/** The coronal image/slice. */
	protected ScreenSlice coronalImage;

	/** The sagittal image/slice. */
	protected ScreenSlice sagittalImage;

	/** The ROIs. */
	protected ROIManager roiManager;

	/** The LOIs for the axial view. */
	protected LOIManager loiManagerAxial;

	/** The LOIs for the coronal view. */
	protected LOIManager loiManagerCoronal;

	/** The LOIs for the sagittal view. */
	protected LOIManager loiManagerSagittal;

	/** The POIs. */
	protected POIManager poiManager;

	/** The buffer of the ROI data. */
	protected ByteBuffer roiBuffer;

	/** The buffer of the 3D ROI data for VOIs. */
	protected ByteBuffer roiBuffer3D;
	
	/**
	 * Must be non-null before POI selection or change events arrive.
	 */
	protected Timeseries timeseries;

	/** The ROI counting dialog. */
	protected ROICounts roiCounts;

	/** Whether we are hiding the ROIs or not. */
	private boolean hideROI;

	/** Whether we should be showing the outlines of the ROIs or not. */
	private boolean showROIEdge;

	/** Whether we should show the mask of thr ROIs or not. */
	private boolean showROIMask;

	/** Whether we should show the values from ROI algorithms. */
	private boolean showROIStats;

	/** Whether we should navigate by slices or not. */
	private boolean scrollwheelSlices;

	/**
	 * Uses the coordinates to determine where a click occurred in the screen
	 * slice for the current direction to make the selection.
	 * 
	 * @param aPoint
	 *            coordinates of the click
	 * @param isSmart
	 *            whether we want to use smart selection or regular (fill)
	 *            selection
	 * @param min
	 *            min value for range fill
	 * @param max
	 *            max value for range fill
	 */
	public void doSelectedComponentValues2D(Point aPoint, boolean isSmart, double min, double max) {
		double current = 0.0;
		Coordinate coor = null;
		// Direction 0 maps the click to (x, y, slice), 1 to (x, slice, y) and 2 to (slice, x, y).
		// The 3D methods below repeat the same mapping.
		if (mainImage.getSliceDirection() == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (mainImage.getSliceDirection() == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else if (mainImage.getSliceDirection() == 2) {
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}
		double xSize = volume.getXSize();
		double ySize = volume.getYSize();
		double zSize = volume.getZSize();
		if (toolBox.isWorldMode()) {
			Coordinate coorTemp = new Coordinate();
			coorTemp.setValues(coor.xInt, coor.yInt, coor.zInt);
			// convertIndexToWorldCoordinate overwrites its argument, so the copy keeps coor in
			// voxel indices. Example: with x index 70, origin x 64 and 2 mm voxels, x becomes 12
			// mm. y and z are measured from the origin the other way, so y index 70 with origin y
			// 64 gives -12 mm.
			convertIndexToWorldCoordinate(coorTemp);
			if (isCurrentWorldTransformMode()) {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, true);
			} else {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, false);
			}
		} else {
			if (isCurrentIndexTransformMode()) {
				// Index mode scales each voxel index by the voxel size, so index 10 with 0.5 mm
				// voxels reads at 5.0 mm. The two branches differ only in the transform flag.
				current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, true, true);
			} else {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, false, true);
			}
		}
		// A plain (non-smart) click is turned into a smart fill centred on the clicked voxel's
		// value, and the min and max passed in are discarded. With a value of 100 and a magic wand
		// range of 10, the fill range is 90 to 110.
		if (!isSmart) {
			isSmart = true;
			min = current - mango.getMagicWandRange();
			max = current + mango.getMagicWandRange();
		}
		// The 2D manager call takes the raw screen point, not the volume coordinate built above.
		roiManager.doSelectedComponentValues2D(aPoint, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), isSmart, min, max);

	}
	
	public boolean isCurrentIndexTransformMode(){
		return getCurrentScreenVol().isIndexTransformMode();
	}
	
	public boolean isCurrentWorldTransformMode(){
		return getCurrentScreenVol().isWorldTransformMode();
	}
	

	/**
	 * Does selected component in the 3D ROI for the current VOI.
	 * 
	 * @param aPoint
	 *            the click coordinates
	 * @param isSmart
	 *            whether we are using smart fill or regular
	 */
	public void doSelectedComponentValues3D(Point aPoint, boolean isSmart, double min, double max) {
		// first make sure we have the buffer
		if (roiBuffer3D == null) {
			// The 3D label buffer is created lazily on the first 3D operation that needs it.
			makeROIFileBuffer3D();
		}

		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;

		// Any direction other than 0 or 1 is treated as sagittal here.
		if (sliceDirection == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (sliceDirection == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else {
			// Sagittal
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}

		double current = 0.0;
		double xSize = volume.getXSize();
		double ySize = volume.getYSize();
		double zSize = volume.getZSize();

		if (toolBox.isWorldMode()) {
			Coordinate coorTemp = new Coordinate();
			// The conversion works on a copy because coor must stay in voxel indices; it is passed
			// unchanged to the ROI manager at the end of this method.
			coorTemp.setValues(coor.xInt, coor.yInt, coor.zInt);
			convertIndexToWorldCoordinate(coorTemp);
			if (isCurrentWorldTransformMode()) {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, true);
			} else {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, false);
			}
		} else {
			if (isCurrentIndexTransformMode()) {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, true, true);
			} else {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, false, true);
			}

		}

		// Same rule as the 2D case: a plain click becomes a smart fill of the clicked value plus
		// or minus the magic wand range.
		if (!isSmart) {
			isSmart = true;
			min = current - mango.getMagicWandRange();
			max = current + mango.getMagicWandRange();
		}

		roiManager.doSelectedComponentValues3D(coor, isSmart, min, max);

	}

	/**
	 * Removes a particular component from the 3D ROI based on coordinates.
	 * 
	 * @param aPoint
	 *            the coordinates
	 * @param removeThis
	 *            whether to remove the VOI (true) or everything else (false)
	 */
	public void doSelectedComponentRemove3D(Point aPoint, boolean removeThis) {
		// first make sure we have the buffer
		if (roiBuffer3D == null) {
			makeROIFileBuffer3D();
		}

		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;

		if (sliceDirection == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (sliceDirection == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else {
			// Sagittal
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}
		roiManager.doSelectedComponentRemove3D(coor, removeThis);
	}

	/**
	 * Dilates a particular component from the 3D ROI based on coordinates.
	 * 
	 * @param aPoint
	 *            the coordinates
	 * @param isSmart
	 *            whether we are using smart fill or regular
	 */
	public void doSelectedComponentDilate3D(Point aPoint, boolean isSmart, double min, double max) {
		// first make sure we have the buffer
		if (roiBuffer3D == null) {
			makeROIFileBuffer3D();
		}

		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;

		if (sliceDirection == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (sliceDirection == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else {
			// Sagittal
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}
		roiManager.doSelectedComponentDilate3D(coor, isSmart, min, max);
	}

	/**
	 * Erodes a particular component from the 3D ROI based on coordinates.
	 * 
	 * @param aPoint
	 *            the coordinates
	 * @param isSmart
	 *            whether we are using smart fill or regular
	 */
	public void doSelectedComponentErode3D(Point aPoint, boolean isSmart, double min, double max) {
		// first make sure we have the buffer
		if (roiBuffer3D == null) {
			makeROIFileBuffer3D();
		}

		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;

		if (sliceDirection == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (sliceDirection == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else {
			// Sagittal
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}
		roiManager.doSelectedComponentErode3D(coor, isSmart, min, max);
	}

	/**
	 * Copies a particular component from the 3D ROI based on coordinates.
	 * 
	 * @param aPoint
	 *            the coordinates
	 */
	public void doSelectedComponentCopy3D(Point aPoint) {
		// first make sure we have the buffer
		if (roiBuffer3D == null) {
			makeROIFileBuffer3D();
		}

		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;

		if (sliceDirection == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (sliceDirection == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else {
			// Sagittal
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}
		roiManager.doSelectedComponentCopy3D(coor);

	}

	/**
	 * Makes a range of values ROI for the 2D slice.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param threshMin
	 *            the minimum cutoff
	 * @param threshMax
	 *            the maximum cutoff
	 * @param excludeZero
	 *            whether to exclude zero values or not
	 */
	public void doRangeROI(int sliceNum, int sliceDirection, double threshMin, double threshMax, boolean excludeZero) {
		roiManager.makeRangeROI(sliceNum, sliceDirection, threshMin, threshMax, excludeZero);
	}

	/**
	 * Makes a range of values ROI. Applies to whole VOI.
	 * 
	 * @param threshMin
	 *            the minimum cutoff
	 * @param threshMax
	 *            the maximum cutoff
	 * @param excludeZero
	 *            whether to exclude zero values or not
	 */
	public void doRangeROI(double threshMin, double threshMax, boolean excludeZero) {
		roiManager.makeRangeROI(threshMin, threshMax, excludeZero);
	}

	/**
	 * Makes ROIs for each range defined. Applies to the 2D slice.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param threshMin
	 *            the array of lower limits
	 * @param threshMax
	 *            the array of upper limits
	 * @param colors
	 *            the array of colors
	 * @param colorBound
	 *            the color bound
	 */
	public void doRangeMultipleROI(int sliceNum, int sliceDirection, double[] threshMin, double[] threshMax, int[] colors, int colorBound) {
		roiManager.makeRangeMultipleROI(sliceNum, sliceDirection, threshMin, threshMax, colors, colorBound);
	}

	/**
	 * Makes ROIs for each range defined. Applies to whole VOI (uses all 3
	 * dimensions).
	 * 
	 * @param threshMin
	 *            array of lower limits
	 * @param threshMax
	 *            array of upper limits
	 * @param colors
	 *            array of colors
	 * @param colorBound
	 *            the color bound
	 */
	public void doRangeMultipleROI(double[] threshMin, double[] threshMax, int[] colors, int colorBound) {
		roiManager.makeRangeMultipleROI(threshMin, threshMax, colors, colorBound);
	}

	/**
	 * Makes a threshold ROI for the given slice number.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param thresh
	 *            the value to use
	 * @param excludeZero
	 *            whether to exclude zero values or not
	 */
	public void doThresholdROI(int sliceNum, int sliceDirection, double thresh, boolean excludeZero) {
		roiManager.makeThresholdROI(sliceNum, sliceDirection, thresh, excludeZero);
	}

	/**
	 * Performs 2D dilation.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doDilate2D(int sliceNum, int sliceDirection, int kernel) {
		roiManager.dilate2D(sliceNum, sliceDirection, kernel, true);
	}

	/**
	 * Performs dilation in 3D.
	 * 
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doDilate3D(int kernel) {
		// 3D morphology works on the label buffer, so it is created here if it does not exist yet.
		if (roiBuffer3D == null)
			makeROIFileBuffer3D();
		roiManager.dilate3D(kernel);
	}

	/**
	 * Performs 2D erosion.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doErode2D(int sliceNum, int sliceDirection, int kernel) {
		roiManager.erode2D(sliceNum, sliceDirection, kernel, true);
	}

	/**
	 * Performs erosion in 3D.
	 * 
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doErode3D(int kernel) {
		if (roiBuffer3D == null)
			makeROIFileBuffer3D();
		roiManager.erode3D(kernel);
	}

	/**
	 * Performs 2D opening.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doOpen2D(int sliceNum, int sliceDirection, int kernel) {
		roiManager.open2D(sliceNum, sliceDirection, kernel);
	}

	/**
	 * Performs 2D closing.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doClose2D(int sliceNum, int sliceDirection, int kernel) {
		roiManager.close2D(sliceNum, sliceDirection, kernel);
	}

	/**
	 * Performs opening in 3D.
	 * 
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doOpen3D(int kernel) {
		if (roiBuffer3D == null)
			makeROIFileBuffer3D();
		roiManager.open3D(kernel);
	}

	/**
	 * Performs closing in 3D.
	 * 
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doClose3D(int kernel) {
		if (roiBuffer3D == null)
			makeROIFileBuffer3D();
		roiManager.close3D(kernel);
	}
	
	/**
	 * Convex hull operation for the ROI, on the whole VOI or on the main slice.
	 * @param min the lower bound
	 * @param max the upper bound
	 * @param excludeZero whether to exclude zero values or not
	 * @param within passed on to the ROI manager
	 * @param doRange whether the range is used
	 */
	public void doConvexHull(double min, double max, boolean excludeZero, boolean within, boolean doRange){
			// VOI mode builds the hull over the whole volume; otherwise only the main slice, in
			// its direction, is used.
			boolean isVOIMode = toolBox.isVOIMode();
			if(isVOIMode){
				roiManager.makeConvexHullROI(min, max, excludeZero, within, doRange);
			}else{
				roiManager.makeConvexHullROI(getMainSliceNumber(), getMainSliceDirection(), min, max , excludeZero, within, doRange);
			}
	}

	/**
	 * Makes a threshold ROI from the current volume data.
	 * 
	 * @param thresh
	 *            the value to use
	 * @param excludeZero
	 *            whether to exclude zero values or not
	 */
	public void doThresholdROI(double thresh, boolean excludeZero) {
		roiManager.makeThresholdROI(thresh, excludeZero);
	}

	/**
	 * Gets whether we are supposed to be showing any ROI or not.
	 * 
	 * @return true if showing either mask or edges, false otherwise
	 */
	public boolean isShowingROI() {
		// hideROI overrides both display flags; otherwise either edges or mask alone is enough.
		return !hideROI && (showROIEdge || showROIMask);
	}

	// VIEW MANAGER INTERFACE

	/**
	 * Gets whether we are showing the edge of the ROI or not.
	 * 
	 * @return true if showing the ROI edges, false otherwise
	 */
	public boolean isShowingROIEdge() {
		return showROIEdge;
	}

	/**
	 * Sets whether to show the ROI border information or not.
	 * 
	 * @param bool
	 *            true to show the border around the ROI, false otherwise
	 */
	public void setShowROIEdge(boolean bool) {
		showROIEdge = bool;
		// Turning the edge display on also unhides the ROI; turning it off leaves hideROI as it
		// was.
		if (bool)
			hideROI = false;
	}

	/**
	 * Gets whether to show the ROI mask or not.
	 * 
	 * @return true if we are showing the mask of the ROI, false otherwise
	 */
	public boolean isShowingROIMask() {
		return showROIMask;
	}

	/**
	 * Sets whether to show the ROI mask or not.
	 * 
	 * @param bool
	 *            true to show the ROI mask, false to not show it
	 */
	public void setShowROIMask(boolean bool) {
		showROIMask = bool;
		// Same rule as the edge setter: only turning the mask on clears hideROI.
		if (bool)
			hideROI = false;
	}

	/**
	 * Gets whether we are showing the statistics for ROI or not.
	 * 
	 * @return true if showing ROI stats, false otherwise
	 */
	public boolean isShowingROIStats() {
		return showROIStats;
	}
	
	/**
	 * Sets whether to show the ROI statistics information or not.
	 * 
	 * @param bool
	 *            true to show text on screen, false otherwise
	 */
	public void setShowROIStats(boolean bool) {
		showROIStats = bool;
		// Only the stats setter repaints; the other display setters leave repainting to the
		// caller.
		paintAllSlices();
	}

	/**
	 * Returns whether we will interpret the scroll wheel as scrolling through
	 * slices or not.
	 * 
	 * @return true if slices, false if zoom
	 */
	public boolean isScrollwheelSlices() {
		return scrollwheelSlices;
	}

	/**
	 * Sets the scroll wheel mode. Slices if true, zoom if false.
	 * 
	 * @param bool
	 *            true if slices, false if zoom
	 */
	public void setScrollwheelslices(boolean bool) {
		scrollwheelSlices = bool;
	}
	
	/**
	 * Returns the ROI manager.
	 * 
	 * @return the ROI manager
	 */
	public ROIManager getROIManager() {
		return roiManager;
	}

	/**
	 * Returns whether the given ROI is selected or not.
	 * 
	 * @param image
	 *            the current screen slice
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param roiNum
	 *            the ROI number
	 * @return true if selected, false otherwise
	 */
	public boolean isSelected(ScreenSlice image, int sliceNum, int sliceDirection, int roiNum) {
		// In VOI mode selection is per ROI across the whole volume, so image, slice and direction
		// are ignored.
		if (toolBox.isVOIMode()) {
			// VOI mode
			if (roiManager.isSelected(roiNum)) {
				return true;
			}
		}
		// In slice mode only the main slice can show a selection; the other views always get
		// false.
		if (!toolBox.isVOIMode()) {
			// slice viewer mode - only consider current image
			if (image == mainImage) {
				if (roiManager.isSelected(roiNum, sliceNum, sliceDirection)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Updates the ROI state and shapes of the axial, coronal and sagittal slices.
	 */
	public void updateROISlices() {
		updateROISlices(false);
	}

	/**
	 * Updates the ROI state of axial, coronal and sagittal.
	 * @param preUpdateOnly
	 *            true to only update the ROI state, false to also update the
	 *            ROI shapes and the histogram dialog
	 */
	public void updateROISlices(boolean preUpdateOnly) {
		boolean has = roiManager.hasROI();
		boolean hasCurrent = roiManager.hasROI(roiManager.getCurrentROI());

		// The ROI state is set on all three views before any shape is rebuilt.
		axialImage.setROIState(has, hasCurrent);
		coronalImage.setROIState(has, hasCurrent);
		sagittalImage.setROIState(has, hasCurrent);
		
		// A pre-update stops here, without rebuilding shapes or refreshing the histogram dialog.
		if(!preUpdateOnly){
			axialImage.updateROIShape();
			coronalImage.updateROIShape();
			sagittalImage.updateROIShape();
			
			updateHistogramDialog();
		}
	}
	
	/**
	 * Resets the clipboards of the ROI manager, all three per-view LOI managers and the POI
	 * manager together.
	 */
	public void resetAllClipboardsUndo() {
		roiManager.resetClipboards();
		loiManagerAxial.resetClipboards();
		loiManagerCoronal.resetClipboards();
		loiManagerSagittal.resetClipboards();
		poiManager.resetClipboards();
	}

	// HELPER METHODS

	/**
	 * What ROI tool is set.
	 * 
	 * @return the ROI type
	 */
	public int getROITool() {
		// Same value as getROIMode.
		return getROIMode();
	}

	/**
	 * Returns the current ROI mode selected.
	 * 
	 * @return the ROI type of the current edit mode
	 */
	public int getROIMode() {
		// The toolbox edit mode is an index into ROIManager.ROI_TYPES, which every mode test below
		// reads again. An index outside the array throws.
		return ROIManager.ROI_TYPES[toolBox.getROIEditMode()];
	}

	/**
	 * Whether the current selection is intended for magic wand (needs to have
	 * powers to auto-select during drawing)
	 * 
	 * @return true if a magic wand mode, false otherwise
	 */
	public boolean isROIMagicWandMode() {
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x400) != 0;
	}

	/**
	 * Whether the current selection is intended for magic wand "preserve" with
	 * auto-select (needs to have powers to auto-select remaining during
	 * drawing)
	 * 
	 * @return true if a magic wand preserve mode, false otherwise
	 */
	public boolean isROIMagicWandModePreserve() {
		// True only when both the 0x1000 bit and the magic wand bit 0x400 are set (0x1400 = 5120).
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x1400) == 5120;
	}

	/**
	 * Whether the current selection is intended for magic wand "delete" with
	 * auto-select (needs to have powers to auto-select components based on
	 * criteria)
	 * 
	 * @return true if a magic wand delete mode, false otherwise
	 */
	public boolean isROIMagicWandModeDelete() {
		// Requires both 0x800 and the magic wand bit 0x400 (0xc00 = 3072).
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0xc00) == 3072;
	}

	/**
	 * Whether the current selection is intended for magic wand "copy" with
	 * auto-select (needs to have powers to auto-select components based on
	 * criteria)
	 * 
	 * @return true if a magic wand copy mode, false otherwise
	 */
	public boolean isROIMagicWandModeCopy() {
		// Requires both 0x8000 and the magic wand bit 0x400 (0x8400 = 33792).
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x8400) == 33792;
	}

	/**
	 * Whether the current selection is intended for magic wand "dilate" with
	 * auto-select (needs to have powers to auto-select components based on
	 * criteria)
	 * 
	 * @return true if a magic wand dilate mode, false otherwise
	 */
	public boolean isROIMagicWandModeDilate() {
		// Requires both 0x4000 and the magic wand bit 0x400 (0x4400 = 17408).
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x4400) == 17408;
	}

	/**
	 * Whether the current selection is intended for magic wand "erode" with
	 * auto-select (needs to have powers to auto-select components based on
	 * criteria)
	 * 
	 * @return true if a magic wand erode mode, false otherwise
	 */
	public boolean isROIMagicWandModeErode() {
		// Requires both 0x2000 and the magic wand bit 0x400 (0x2400 = 9216).
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x2400) == 9216;
	}

	/**
	 * Whether the shape mode is true shape or just a single curve.
	 * 
	 * @return true if shape mode and if true, false otherwise
	 */
	public boolean isROIRealShapeMode() {
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x40) != 0;
	}

	/**
	 * Returns whether there is a polyline active or not.
	 * 
	 * @return true if there is a poly-line, false if not
	 */
	public boolean hasActivePolyLine() {
		return mainImage.hasActivePolyLine();
	}

	/**
	 * Returns whether the user is actively editing a line of interest or not.
	 * 
	 * @return true if the user has just started drawing an LOI if true, if
	 *         false, then either not in LOI mode or is not in an editing state
	 */
	public boolean isEditingLOI() {
		return mainImage.isEditingLOI();
	}

	/**
	 * Checks to see if we are in ROI line mode. This is for drawing straight
	 * lines as the ROI, not for drawing Lines of Interest.
	 * 
	 * @return true if in ROI line mode, false otherwise
	 */
	public boolean isROIPolyLineMode() {
		// Equivalent to testing the 0x80 bit alone.
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x80) == 128;
	}

	/**
	 * Checks if we are in Line of Interest mode or not.
	 * 
	 * @return true if in LOI mode, false otherwise
	 */
	public boolean isLOIMode() {
		// LOI types have both the 0x100 and 0x80 bits set, so every LOI mode also passes
		// isROIPolyLineMode. Test LOI first when the two must be told apart.
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x180) == 384;
	}

	/**
	 * Checks if we are in Point of Interest mode or not.
	 * 
	 * @return true if in POI mode, false otherwise
	 */
	public boolean isPOIMode() {
		// Equivalent to testing the 0x200 bit alone.
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x200) == 512;
	}

	/**
	 * Determine whether we are in ROI mode or not, that is, whether the
	 * current edit mode has any ROI type set.
	 * 
	 * @return true if in ROI mode, false otherwise
	 */
	public boolean isROIMode() {
		// Any nonzero type counts, whatever its bits.
		return ROIManager.ROI_TYPES[toolBox.getROIEditMode()] != 0;
	}

	/**
	 * Checks if we are in ROI ellipsis mode.
	 * 
	 * @return true if in ROI ellipsis mode, false otherwise
	 */
	public boolean isROIEllipseMode() {
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 2) != 0;
	}

	/**
	 * Checks to see if we are in ROI tool mode. This is for painting (like
	 * paintbrush).
	 * 
	 * @return true if in ROI paint mode, false otherwise
	 */
	public boolean isROIToolMode() {
		// Any one of the 0x10, 0x8 or 0x20 bits counts as a paint tool.
		int currentTool = ROIManager.ROI_TYPES[toolBox.getROIEditMode()];
		if ((currentTool & 0x10) != 0)
			return true;
		if ((currentTool & 8) != 0)
			return true;
		if ((currentTool & 0x20) != 0)
			return true;
		return false;
	}

	/**
	 * Checks to see if we are in ROI draw mode. If false, we are in erase mode
	 * by default.
	 * 
	 * @return true if in ROI draw mode, false otherwise
	 */
	public boolean isROIDrawMode() {
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 4) != 0;
	}

	public boolean isViewerHideROI() {
		return hideROI;
	}

	public void setViewerHideROI(boolean bool) {
		hideROI = bool;
	}

	// ROI manager updates

	/**
	 * Makes sure the ROI buffer exists, then initializes the current ROI and
	 * updates the slices.
	 */
	public void initializeCurrentROI() {
		if(roiBuffer == null){
			makeROIFileBuffer();
		}
		
		// Checked again because a failed makeROIFileBuffer leaves roiBuffer null; in that case the
		// current ROI is not initialised and the slices are not updated.
		if (roiBuffer != null) {
			roiManager.initCurrentROI();
			updateROISlices();
		}
	}

	/**
	 * Notifies the time series dialog, if any, that the point selection has
	 * changed.
	 */
	public void pointSelectionChanged() {
		// timeseries is dereferenced without a null check, so it must be set before point events
		// arrive. A non-null parent frame is cast to TimeseriesDialog.
		if (timeseries.getParentFrame() != null) {
			((TimeseriesDialog) timeseries.getParentFrame()).selectionChanged();
		}
	}

	/**
	 * Deselects all ROIs.
	 */
	public void deselectAllROIs() {
		// The slice state and shapes are refreshed before repainting so the repaint shows no stale
		// selection.
		roiManager.deselectAll();
		updateROISlices();
		paintAllSlices();
	}
	
	public abstract int getROIToolSize();

	/**
	 * Called when the selected POI changes.
	 * 
	 * @param point
	 *            the new point
	 */
	public void pointChanged(POI point) {
	}

	/**
	 * Handles the response when the selected POI has stopped changing. Sends a
	 * signal to the time series dialog, if any.
	 * 
	 * @param point
	 *            the new point
	 */
	public void pointChangingStopped(POI point) {
		// Same requirement: timeseries must be non-null, and its parent frame is cast to
		// TimeseriesDialog.
		if (timeseries.getParentFrame() != null) {
			((TimeseriesDialog) timeseries.getParentFrame()).roiChanged(point);
		}
	}

	/**
	 * Updates the ROI counting frame if it is visible. This is when a POI is
	 * deleted.
	 * 
	 * @param point
	 *            the deleted point
	 */
	public void pointDeleted(POI point) {
		// roiCounts is null until the counting dialog exists, and counts are refreshed only while
		// it is visible.
		if (roiCounts != null && roiCounts.isVisible()) {
			roiCounts.updateCounts();
		}
	}

	/**
	 * Updates the ROI counting frame if it is visible. This is when a POI is added.
	 * 
	 * @param point
	 *            the added point
	 */
	public void pointAdded(POI point) {
		if (roiCounts != null && roiCounts.isVisible()) {
			roiCounts.updateCounts();
		}
	}

	/**
	 * Creates the ROI buffer. Essential for proper link between ROI tools and
	 * ROI data.
	 * 
	 * @return true if the buffer was created, false otherwise
	 */
	public boolean makeROIFileBuffer() {
		try {
			// One byte per voxel over an extent padded by one along each axis. A 256x256x100
			// volume needs 257*257*101 = 6,670,949 bytes. The product is computed in int
			// arithmetic.
			roiBuffer = Image.makeBuffer((volume.getXDim() + 1) * (volume.getYDim() + 1) * (volume.getZDim() + 1));
			roiManager.setBuffer(roiBuffer);
			
			return true;
		} catch (Exception ex) {
			// On failure roiBuffer keeps its previous value and the ROI is cleared.
			// OutOfMemoryError needs its own catch because it is an Error, not an Exception.
			System.err.println("Problem making ROI file buffer!");
			System.err.println("makeROIFileBuffer(): " + ex.getMessage()); // $NON-NLS-1$
			showErrorDialog("Problem creating ROI file buffer!", "Image Load Failed");
			clearROI();
			
			return false;
		} catch (OutOfMemoryError memErr) {
			System.err.println("makeROIFileBuffer(): Out of memory!"); // $NON-NLS-1$
			mango.showOutOfMemoryMessage();
			clearROI();
			return false;
		}
	}

	public ByteBuffer createROIFileBuffer3D() {
		// Stays null if either failure occurs; the error is reported here and null is returned to
		// the caller.
		ByteBuffer buffer = null;
		try {
			// Four bytes per entry over the same padded extent, so a 256x256x100 volume needs
			// 26,683,796 bytes.
			buffer = Image.makeBuffer((volume.getXDim() + 1) * (volume.getYDim() + 1) * (volume.getZDim() + 1) * 4); // 4
			// bytes
			// for
			// each
			// index
		} catch (Exception ex) {
			System.err.println("Problem making ROI file buffer!");
			System.err.println("makeROIFileBuffe3Dr(): " + ex.getMessage());
			showErrorDialog("Problem creating ROI file buffer!", "Image Load Failed");
		} catch (OutOfMemoryError memErr) {
			System.err.println("makeROIFileBuffer3D(): Out of memory!"); // $NON-NLS-1$
			mango.showOutOfMemoryMessage();
		}
		
		return buffer;
	}

	/**
	 * Creates the 3D ROI buffer and hands it to the ROI manager as the label
	 * buffer.
	 * 
	 * @return true if the buffer was created, false otherwise
	 */
	public boolean makeROIFileBuffer3D() {
		roiBuffer3D = createROIFileBuffer3D();

		// The manager receives the new buffer even when creation failed and it is null.
		roiManager.setLabelBuffer(roiBuffer3D);
		
		if(roiBuffer3D != null){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Converts the given index coordinate to the world coordinate system.
	 * 
	 * @param coor
	 *            the coordinate to convert
	 */
	public void convertIndexToWorldCoordinate(Coordinate coor) {
		// shift relative to the image origin (y and z are flipped), then
		// convert from voxels to mm
		coor.setValues((coor.xDbl - screenVol.originImage.xInt) * volume.getXSize(), (screenVol.originImage.yInt - coor.yDbl) * volume.getYSize(),
				(screenVol.originImage.zInt - coor.zDbl) * volume.getZSize());
	}
}
