package edu.garsalio.ric.mango;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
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
import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.net.URI;
import java.nio.ByteBuffer;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BasicViewer extends JPanel
		implements MangoSliceViewer, ROIManagerUser, ImageStatsUser, POIUser,
		LOIShapeUser, VolumeUser, VolumeListener, CoordinateConverter {

	//Instance objects

	protected Volume volume;
	protected ScreenVolume screenVol;

	//Child components
	
	private MangoToolBox toolBox;
	
	private MangoExecutive mango;
	protected ScreenSlice mainImage;
	protected ScreenSlice lowerImageLeft;
	protected ScreenSlice lowerImageRight;
	protected ScreenSlice axialImage;
	protected ScreenSlice coronalImage;
	protected ScreenSlice sagittalImage;
	protected ROIManager roiManager;
	protected LOIManager loiManagerAxial;
	protected LOIManager loiManagerCoronal;
	protected LOIManager loiManagerSagittal;
	protected POIManager poiManager;
	
	protected ProgressBar pbIndeterminate;

	//Non-primitive fields
	
	protected ByteBuffer roiBuffer;

	protected OverlayManager overlayManager;

	//Windows
	
	protected Histogram histogram;
	
	protected Crosssection crosssection;
	protected Timeseries timeseries;

	protected ROICounts roiCounts;
	protected ClusterAnalysis clusterAnalysis;
	protected LogicalManager logicalManager;

	protected FilterBuffer filterBuffer;

	protected AddEditTransformPanel transformManualPanel;
	
	private double longestDimSize;
	private int orientationCertainty;
	private int longestDim;

	//Flags

	private boolean stopPainting;
	private boolean isCleared;
	private boolean hideROI;
	private boolean showROIEdge;
	private boolean showROIMask;
	private boolean navigationDisabled;
	private boolean showOrientation;
	private boolean showCurrentOverlay;
	private boolean showAllOverlay;
	
	private boolean imageLoaded;
	private boolean showLowerCrosshairs;
	private boolean showMainCrosshairs;
	private boolean viewerInitialized;

	// Y and Z world axes run opposite to the index axes
	public void convertWorldToIndexCoordinate(Coordinate c) {
		// World millimetres become voxel indices by dividing by the voxel size and adding the
		// origin index, then rounding. For example, x = 10 mm, xSize = 2 and origin x = 45 give
		// 50, while y = 10 mm, ySize = 2 and origin y = 54 give 49.
		c.setValues(Math.round((double) (c.xDbl / volume.getXSize()
				+ screenVol.originImage.xInt)), Math
				.round((double) (c.yDbl / -volume.getYSize()
						+ screenVol.originImage.yInt)), Math
				.round((double) (c.zDbl / -volume.getZSize()
						+ screenVol.originImage.zInt)));
	}

	/**
	 * The old manager and buffer are released before the collection is requested, so their memory
	 * can be reclaimed before the new manager allocates.
	 */
	public void clearROI() {
		roiManager = null;
		roiBuffer = null;
		System.gc();

		initializeROIManager();
	}

	/**
	 * The volume must be loaded before this runs, because its dimensions size the manager.
	 */
	protected void initializeROIManager() {
		roiManager = new ROIManager(
				this,
				mango.getEditClipboard(),
				volume.getXDim(),
				volume.getYDim(),
				volume.getZDim());
		// The tool box must implement ProgressBarListener, or this cast throws.
		roiManager.setProgressBarListener(
				(ProgressBarListener) (toolBox));
		roiManager.setCurrentROI(toolBox.getROIColor());
	}

	public boolean isNavigationDisabled() {
		return navigationDisabled;
	}

	public void setNavigationDisabled(boolean bool) {
		navigationDisabled = bool;
	}

	public boolean isCleared() {
		return isCleared;
	}

	public void coordinateTypeSelectionChanged(boolean forceSurfaceUpdate) {
		reconcileOverlayTimeseries();
		if (crosssection.getParentFrame() != null) {
			crosssection.updateCrosssection();
		}
		if (timeseries.getParentFrame() != null) {
			timeseries.updateTimeseries();
		}
		if (transformManualPanel != null) {
			transformManualPanel.updateViewer(false);
		}
	}

	/**
	 * Slot indices 0, 1 and 2 are the axial, coronal and sagittal slices.
	 */
	public void updateVOIMode() {
		roiManager.setSelectedSlice(axialImage.getCurrentSlice(), 0);
		roiManager.setSelectedSlice(coronalImage.getCurrentSlice(), 1);
		roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(), 2);

		HistogramDialog histogramFrame = (HistogramDialog) histogram
				.getParentFrame();

		if (histogramFrame != null && histogramFrame.isVisible()) {
			histogramFrame.updateVOIButtonsText();
		}
		updateHistogramDialog();

		updateROISlices();
		paintAllSlices();
		updateFrameMenu();
	}

	public void setShowLowerCrosshairs(boolean bool) {
		showLowerCrosshairs = bool;
		lowerImageLeft.setShowCrosshairs(showLowerCrosshairs);
		lowerImageRight.setShowCrosshairs(showLowerCrosshairs);
	}

	public void setShowMainCrosshairs(boolean bool) {
		showMainCrosshairs = bool;
		mainImage.setShowCrosshairs(showMainCrosshairs);
	}

	@Override
	public void paintComponent(Graphics g) {
		// While stopped, even the background clear of the superclass is skipped.
		if (stopPainting)
			return;
		super.paintComponent(g);
	}

	/**
	 * Only the flags change here; nothing is repainted.
	 */
	public void hideROI() {
		showROIMask = false;
		showROIEdge = false;
	}
	
	public boolean isShowingAllOverlay() {
		return showAllOverlay;
	}

	public boolean isShowingCurrentOverlay() {
		return showCurrentOverlay;
	}
	
	public void setShowCurrentOverlay(boolean bool) {
		showCurrentOverlay = bool;
	}
	
	public void setShowAllOverlay(boolean bool) {
		showAllOverlay = bool;
	}
	
	
	/**
	 * Flags are stored before updateShowOverlay, which reads them. Cached overlay data is cleared
	 * before the slices are redrawn.
	 */
	public void setShowOverlay(boolean boolCurrent, boolean boolAll) {
		showCurrentOverlay = boolCurrent;
		showAllOverlay = boolAll;

		updateShowOverlay();
		toolBox.updateOverlayPopupMenu();
		toolBox.updateOverlayButton();

		clearOverlayData();

		updateScreenSlices();
	}
	

	/**
	 * Current-overlay mode takes precedence over show-all. The overlay code is 1-based, and a code
	 * of 0 or less leaves every overlay hidden.
	 */
	public void updateShowOverlay() {
		overlayManager.hideAll();

		if (showCurrentOverlay) {
			int currentOverlay = getCurrentOverlayCode();

			if (currentOverlay > 0)
				overlayManager.getOverlay(currentOverlay - 1).setHiddenState(
						false);
		}
		else if (showAllOverlay) {
			overlayManager.showAll();
		}
	}

	
	public LOIShape getCurrentCrosssectionShape() {
		return crosssection.getCurrentShape();
	}

	public boolean isShowingCrosssection() {
		return crosssection.getParentFrame() != null;
	}

	public void deselectAllPOIs() {
		poiManager.deselectAll();
		
		if (timeseries.getParentFrame() != null) {
			((TimeseriesDialog) timeseries.getParentFrame()).selectionChanged();
		}
	}

	public void selectAllPOIs() {
		poiManager.selectAll();
		
		if (timeseries.getParentFrame() != null) {
			((TimeseriesDialog) timeseries.getParentFrame()).selectionChanged();
		}
	}

	public void selectAllLOIs() {
		loiManagerAxial.selectAll();
		loiManagerCoronal.selectAll();
		loiManagerSagittal.selectAll();
		shapeSelectionChanged();
		repaint();
	}

	/**
	 * Builds the buffer lazily and initializes it at most once. Later calls return the same
	 * instance.
	 */
	public FilterBuffer initializeFilters() {
		if (filterBuffer == null) {
			makeFilterBuffers();
		}

		if (!filterBuffer.isInitialized()) {
			filterBuffer.initialize();
		}

		return filterBuffer;
	}
	
	public void makeFilterBuffers() {
		ImageDimensions id = volume.getImageDimensions();
		ImageType it = volume.getImageType();

		int sliceSize = id.getNumVoxelsSlice();
		int numBytes = it.getNumBytesPerVoxel();
		int numType = it.getByteType();

		filterBuffer = new FilterBuffer(volume, sliceSize,
				numType, numBytes, volume.getWorkBuffers(), volume.getVolumeIntercept());
	}

	/**
	 * In VOI mode every selected point is removed. Otherwise only selected points on the current
	 * main slice are removed.
	 */
	public void doClearPOI() {
		if (isVOIMode()) {
			poiManager.removeSelectedPOIs();
		}
		else {
			poiManager.removeSelectedPOIsInSlice(getMainSliceNumber(), getMainSliceDirection());
		}
		repaint();

		if (timeseries.getParentFrame() != null) {
			((TimeseriesDialog) timeseries.getParentFrame()).selectionChanged();
		}
	}

	/**
	 * In VOI mode the selection is cleared in all three orientations. Otherwise it is cleared only
	 * on the main slice.
	 */
	public void doClearLOI() {
		if (isVOIMode()) {
			loiManagerAxial.clearSelectedLOIs();
			loiManagerCoronal.clearSelectedLOIs();
			loiManagerSagittal.clearSelectedLOIs();
		}
		else {
			mainImage.getLOIManager().clearSelectedLOIsInSlice(
					getMainSliceNumber());
		}
		repaint();
	}

	public boolean hasSelectedPOIs() {
		return poiManager.hasSelected();
	}

	public boolean hasSelectedLOIs() {
		return loiManagerAxial.hasSelectedShapes() || loiManagerCoronal.hasSelectedShapes() || loiManagerSagittal.hasSelectedShapes();
	}

	public Crosssection getCrosssection() {
		return crosssection;
	}

	public Timeseries getTimeseries() {
		return timeseries;
	}
	
	public ROICounts getROICounts() {
		return roiCounts;
	}
	
	public ClusterAnalysis getClusterAnalysis() {
		return clusterAnalysis;
	}
	
	public LogicalManager getLogicalManager() {
		return logicalManager;
	}

	public ROICounts makeROICounts() {
		roiCounts = new ROICounts(mango, this);
		associateWindow(roiCounts);
		return roiCounts;
	}

	public ClusterAnalysis makeClusterAnalysis() {
		clusterAnalysis = new ClusterAnalysis(mango, this);
		associateWindow(clusterAnalysis);
		return clusterAnalysis;
	}
	
	public LogicalManager makeLogicalManager() {
		logicalManager = new LogicalManager(mango, this);
		associateWindow(logicalManager);
		return logicalManager;
	}

	/**
	 * Posted with invokeLater so the histogram is updated on the event dispatch thread whatever
	 * thread calls this.
	 */
	public void histogramCalculationFinished() {
		Runnable runner = new Runnable() {
			public void run() {
				histogram.finishedCalculation();
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	public boolean isViewerInitialized() {
		return viewerInitialized;
	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public boolean isShowingOrientation() {
		return showOrientation;
	}
	
	public void setShowOrientation(boolean bool) {
		showOrientation = bool;
		axialImage.setShowOrientation(bool);
		coronalImage.setShowOrientation(bool);
		sagittalImage.setShowOrientation(bool);
		paintAllSlices();
	}

	public boolean isShowingLowerCrosshairs() {
		return showLowerCrosshairs;
	}

	public boolean isShowingMainCrosshairs() {
		return showMainCrosshairs;
	}

	public void setImageLoaded(boolean bool) {
		imageLoaded = bool;
	}

	public int getOrientationCertainty() {
		return orientationCertainty;
	}

	public void setOrientationCertainty(int val) {
		orientationCertainty = val;
	}
	

	public void setStopPaintingState(boolean bool) {
		stopPainting = bool;
	}

	public abstract void loadImage(URI imagePath, boolean backImage);

	/**
	 * Any bar still running is driven to 100 before a new one replaces it, so only one
	 * indeterminate bar stays open.
	 */
	public void startIndeterminateProgressBar() {
		Runnable runner = new Runnable() {
			public void run() {
				if (pbIndeterminate != null) {
					pbIndeterminate.setValue(100);
				}

				pbIndeterminate = new ProgressBar(
						(ProgressBarListener) (toolBox), "");
				pbIndeterminate.init(0, 0, 100);
				pbIndeterminate.setValue(1);
				pbIndeterminate.setIndeterminateMode(true);
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	/**
	 * Does nothing if no bar was started. The reference is kept, so a later start finishes it
	 * again first.
	 */
	public void endIndeterminateProgressBar() {
		Runnable runner = new Runnable() {
			public void run() {
				if (pbIndeterminate != null) {
					pbIndeterminate.setValue(100);
				}
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	public int getNumOverlays() {
		return overlayManager.getNumInStack();
	}
	
	public int getLongestDim() {
		return longestDim;
	}
	
	public double getLongestDimSize() {
		return longestDimSize;
	}

	/**
	 * Picks the axis with the largest physical extent (dimension times voxel size). On a tie the
	 * earlier axis is kept, so X wins over Y and Y over Z. For example, 256 x 1.0, 256 x 1.0 and
	 * 60 x 3.0 keep X with 256 mm.
	 */
	protected void setLongestDim() {
		longestDim = volume.getXDim();
		longestDimSize = volume.getXSize();
		
		if (volume.getYDim() * volume.getYSize() > longestDim
				* longestDimSize) {
			longestDim = volume.getYDim();
			longestDimSize = volume.getYSize();
		}

		if (volume.getZDim() * volume.getZSize() > longestDim
				* longestDimSize) {
			longestDim = volume.getZDim();
			longestDimSize = volume.getZSize();
		}
	}
	
	/**
	 * Scales so the longest physical extent fills the square of side width (half of it for the
	 * lower views), then centres the slice. For example, width 400, longest dim 256 at 1.0 mm and
	 * xSize 1.0 give scaleX 1.5625 and transX (400 - 256 * 1.5625) / 2 = 0.
	 */
	protected void getTransformParameters(ScreenSlice image,
			AffineTransform transform, double width, boolean lower) {
		// Lower views are drawn at half size, so both the scale and the centring area are halved.
		double bigScale = (lower) ? 2 : 1;
		double scaleX;
		double scaleY;
	
		// The wider physical side sets the base scale, and the other axis is derived from it
		// through the aspect ratio.
		if (image.getXmm() > image.getYmm()) {
			scaleX = width / getLongestDim() / bigScale
					* (image.getXSize() / getLongestDimSize());
		
			scaleY = width / getLongestDim() * image.getYXratio()
					/ bigScale * (image.getXSize() / getLongestDimSize());
		}
		else {
			scaleX = width / getLongestDim() * image.getXYratio()
					/ bigScale * (image.getYSize() / getLongestDimSize());
			
			scaleY = width / getLongestDim() / bigScale
					* (image.getYSize() / getLongestDimSize());
		}
	
		double transX = (width / bigScale - image.getXdim() * scaleX) / 2;
		double transY = (width / bigScale - image.getYdim() * scaleY) / 2;
		transform.setTransform(scaleX, 0, 0, scaleY, transX, transY);
	}

	public void calculateScreenSliceTransforms() {
		// Leaves a 4-pixel margin on each side of the main view.
		int width = (int) this.getPreferredSize().getWidth() - 8;
		// One transform is reused for all three calls, so each result is read out before the next
		// call overwrites it.
		AffineTransform transform = new AffineTransform();
		getTransformParameters(mainImage, transform, width, false);
		double scaleMainX = transform.getScaleX();
		double scaleMainY = transform.getScaleY();
		double transMainX = transform.getTranslateX();
		double transMainY = transform.getTranslateY();
		
		getTransformParameters(lowerImageLeft, transform, width, true);
		double scaleLowerLeftX = transform.getScaleX();
		double scaleLowerLeftY = transform.getScaleY();
		double transLowerLeftX = transform.getTranslateX();
		double transLowerLeftY = transform.getTranslateY();

		getTransformParameters(lowerImageRight, transform, width, true);
		double scaleLowerRightX = transform.getScaleX();
		double scaleLowerRightY = transform.getScaleY();
		double transLowerRightX = transform.getTranslateX();
		double transLowerRightY = transform.getTranslateY();


		mainImage.setTransform(scaleMainX, 0, 0, scaleMainY, transMainX,
				transMainY);
		
		lowerImageLeft.setTransform(scaleLowerLeftX, 0, 0, scaleLowerLeftY,
				transLowerLeftX, transLowerLeftY);
		
		lowerImageRight.setTransform(scaleLowerRightX, 0, 0, scaleLowerRightY,
				transLowerRightX, transLowerRightY);

		// The main view is a width-square at (4, 4). The two lower views sit below it at y = width
		// + 8, each width/2 square, side by side. For example, width 392 puts them at x = 2 and x
		// = 202.
		mainImage.setBoundingBox(4, 4, width, width);
		lowerImageLeft.setBoundingBox(2, width+8, width / 2, width / 2);
		lowerImageRight.setBoundingBox(width / 2 + 6, width+8, width / 2, width / 2);
	}
	
	
	public MangoExecutive getExecutive() {
		return mango;
	}
	
	
	public void updateOverlays() {
		axialImage.updateOverlays();
		coronalImage.updateOverlays();
		sagittalImage.updateOverlays();
	}
	

	public abstract void volumeLoaded(boolean newDims);

	public boolean incrementSlice(int sliceType) {
		return incrementSlice(sliceType, false);
	}

	/**
	 * Slice types are 0 axial, 1 coronal, 2 sagittal and 3 timepoint. Any other value returns
	 * false but still updates the surface. When navigation is disabled, it returns before the
	 * surface update.
	 */
	public boolean incrementSlice(int sliceType, boolean isOverlay) {
		if (isNavigationDisabled())
			return false;

		boolean didIncrement = false;

		if (sliceType == 0) {
			// A shape being dragged is updated before the slice moves.
			if (axialImage.isDragging()) {
				axialImage.updateSetShape();
			}

			// Only when the slice actually moved are the other two views' crosshairs moved to the
			// new position and the tool box label advanced.
			if ((didIncrement = axialImage.incrementCurrentSlice())) {
				coronalImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				sagittalImage.setCrosshairPosition(
						coronalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, 1);
			}
		}
		else if (sliceType == 1) {
			if (coronalImage.isDragging()) {
				coronalImage.updateSetShape();
			}

			if ((didIncrement = coronalImage.incrementCurrentSlice())) {
				axialImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						coronalImage.getCurrentSlice(), true, false, true);

				sagittalImage.setCrosshairPosition(
						coronalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, 1);
			}
		}
		else if (sliceType == 2) {
			if (sagittalImage.isDragging()) {
				sagittalImage.updateSetShape();
			}

			if ((didIncrement = sagittalImage.incrementCurrentSlice())) {
				axialImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						coronalImage.getCurrentSlice(), true, false, true);

				coronalImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, 1);
			}
		}
		//Time series
		else if (sliceType == 3) {
			// Stops at the last timepoint, numTimepoints - 1. A single-timepoint volume never
			// advances.
			didIncrement = volume.getCurrentTimepoint() < volume
					.getNumTimepoints() - 1;
			if (didIncrement) {
				setCurrentTimepoint(volume.getCurrentTimepoint() + 1, volume);
				if (crosssection.getParentFrame() != null) {
					crosssection.updateCrosssection();
				}
			}
		}

		updateSurface();

		return didIncrement;
	}
	
	public void updateToolBoxSlice(int sliceType, int difference) {
		toolBox.setMouseLabelInfoIncrement(sliceType, difference);
	}

	/**
	 * Mirrors incrementSlice, but reports -1 to the tool box.
	 */
	public boolean decrementSlice(int sliceType) {
		if (isNavigationDisabled())
			return false;

		boolean didIncrement = false;

		if (sliceType == 0) {
			if (axialImage.isDragging()) {
				axialImage.updateSetShape();
			}

			if ((didIncrement = axialImage.decrementCurrentSlice())) {
				coronalImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				sagittalImage.setCrosshairPosition(
						coronalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, -1);
			}
		}
		else if (sliceType == 1) {
			if (coronalImage.isDragging()) {
				coronalImage.updateSetShape();
			}

			if ((didIncrement = coronalImage.decrementCurrentSlice())) {
				axialImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						coronalImage.getCurrentSlice(), true, false, true);

				sagittalImage.setCrosshairPosition(
						coronalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, -1);
			}
		}
		else if (sliceType == 2) {
			if (sagittalImage.isDragging()) {
				sagittalImage.updateSetShape();
			}

			if ((didIncrement = sagittalImage.decrementCurrentSlice())) {
				axialImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						coronalImage.getCurrentSlice(), true, false, true);

				coronalImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, -1);
			}
		}

		//Time series
		else if (sliceType == 3) {
			// Stops at timepoint 0.
			didIncrement = volume.getCurrentTimepoint() > 0;
			if (didIncrement) {
				setCurrentTimepoint(volume.getCurrentTimepoint() - 1, volume);
				if (crosssection.getParentFrame() != null) {
					crosssection.updateCrosssection();
				}
			}
		}

		updateSurface();
		return didIncrement;
	}
	
	public abstract void incrementROIToolSize();
	public abstract void decrementROIToolSize();
}
