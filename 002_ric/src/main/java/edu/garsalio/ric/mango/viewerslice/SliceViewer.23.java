package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.OverlayLoadItem;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewerslice.window.ViewerWindowManager;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIOrthogonal;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.lines.manager.LOISpecialManager;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.roi.points.manager.POISpecialManager;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.net.URI;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

@SuppressWarnings("serial")
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser {
	// Private Variables ///////////////////////////////////////////////////////////////////////////
	private Crosssection crosssection;
	private HistogramPanel histogram;
	private ImageCalcExpression startOperation;
	private LOIManager loiManagerAxial;
	private LOIManager loiManagerCoronal;
	private LOIManager loiManagerSagittal;
	private LOIOrthogonal angleShape;
	private LOIOrthogonal rulerShape;
	private LOISpecialManager loiManagerAxialP;
	private LOISpecialManager loiManagerCoronalP;
	private LOISpecialManager loiManagerSagittalP;
	private Mango mango;
	private OverlayManager overlayManager;
	private POIManager poiManager;
	private POISpecialManager poiManagerSpecial;
	private ROIManager roiManager;
	private ScreenSlice axialImage;
	private ScreenSlice coronalImage;
	private ScreenSlice sagittalImage;
	private ScreenVolume baseScreenVolume;
	private ScreenVolume currentScreenVolume;
	private Timeseries timeseries;
	private Toolbox toolBox;
	private ViewerFrame frame;
	private ViewerWindowManager windowManager;
	private Volume volume;
	private VolumeData volData;
	private boolean viewerInitialized;

	protected boolean singleSliceMode;
	protected boolean orthoSliceMode;
	protected boolean orthoWide;
	protected ScreenSlice lowerImageLeft;
	protected ScreenSlice lowerImageRight;
	protected ScreenSlice mainImage;


	/* (non-Javadoc) checks for Undos */
	private boolean hasUndoLOI() {
		// Only the three regular LOI managers are checked; the special managers are not.
		if (loiManagerAxial.hasUndo()) {
			return true;
		}
		if (loiManagerCoronal.hasUndo()) {
			return true;
		}
		if (loiManagerSagittal.hasUndo()) {
			return true;
		}
		return false;
	}

	private boolean hasUndoPOI() {
		return poiManager.hasUndo();
	}

	private boolean hasUndoROI() {
		return roiManager.hasUndo();
	}

	private boolean hasVolume() {
		return volume != null;
	}

	private void importROI(final URI uri, final boolean forceWorld, final boolean isMangoROI, final boolean sameThread) {
		// With sameThread the import runs inline; otherwise it runs on a new thread and this call
		// returns at once.
		if (sameThread) {
			doImportROI(uri, forceWorld, isMangoROI, sameThread);
		} else {
			Thread workThread = new Thread(new Runnable() {

				@Override
				public void run() {
					doImportROI(uri, forceWorld, isMangoROI, sameThread);
				}
			});
			workThread.start();
		}
	}

	private void initializeAngle() {
		// vertices of triangle, in the plane of the slice
		Vector<Point> axialPoints = angleShape.getAxialPoints();
		Point point = new Point();
		// Triangle vertices at (25%,25%), (75%,50%) and (25%,75%) of the slice; the cast
		// truncates. A 256x256 slice gives (64,64), (192,128), (64,192).
		point.x = (int) (getXDim(0) * 0.25);
		point.y = (int) (getYDim(0) * 0.25);
		axialPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(0) * 0.75);
		point.y = (int) (getYDim(0) * 0.5);
		axialPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(0) * 0.25);
		point.y = (int) (getYDim(0) * 0.75);
		axialPoints.add(point);

		// vertices of triangle, in the plane of the slice
		Vector<Point> coronalPoints = angleShape.getCoronalPoints();
		point = new Point();
		point.x = (int) (getXDim(1) * 0.25);
		point.y = (int) (getYDim(1) * 0.25);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(1) * 0.75);
		point.y = (int) (getYDim(1) * 0.5);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(1) * 0.25);
		point.y = (int) (getYDim(1) * 0.75);
		coronalPoints.add(point);

		// vertices of triangle, in the plane of the slice
		Vector<Point> sagittalPoints = angleShape.getSagittalPoints();
		point = new Point();
		point.x = (int) (getXDim(2) * 0.25);
		point.y = (int) (getYDim(2) * 0.25);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(2) * 0.75);
		point.y = (int) (getYDim(2) * 0.5);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(2) * 0.25);
		point.y = (int) (getYDim(2) * 0.75);
		sagittalPoints.add(point);
	}

	private void initializeLOIManagers() {
		// Each manager is sized by the slice count along its normal: axial by Z, coronal by Y,
		// sagittal by X.
		loiManagerAxial = new LOIManager(volume.getZDim(), 0, this, this);
		loiManagerCoronal = new LOIManager(volume.getYDim(), 1, this, this);
		loiManagerSagittal = new LOIManager(volume.getXDim(), 2, this, this);
		// Each slice gets its own manager first, then the other two in cyclic order.
		axialImage.setLOIManager(loiManagerAxial, loiManagerCoronal, loiManagerSagittal);
		coronalImage.setLOIManager(loiManagerCoronal, loiManagerSagittal, loiManagerAxial);
		sagittalImage.setLOIManager(loiManagerSagittal, loiManagerAxial, loiManagerCoronal);
		loiManagerAxialP = new LOISpecialManager(volume.getZDim(), 0, this, this);
		loiManagerCoronalP = new LOISpecialManager(volume.getYDim(), 1, this, this);
		loiManagerSagittalP = new LOISpecialManager(volume.getXDim(), 2, this, this);
		axialImage.setLOISpecialManager(loiManagerAxialP);
		coronalImage.setLOISpecialManager(loiManagerCoronalP);
		sagittalImage.setLOISpecialManager(loiManagerSagittalP);
	}

	private void initializeOverlay(ScreenVolume overlay) {
		// Non-explicit, so 0 and 0 are replaced except in the no-match group case above.
		initializeOverlay(overlay, false, 0, 0);
	}

	private void initializeOverlay(ScreenVolume overlay, boolean explicit, double minVal, double maxVal) {
		double min = minVal;
		double max = maxVal;
		try {
			if (toolBox.isOverlayGroup()) {
				if (toolBox.isGlobal()) {
					SliceViewer[] viewers = Mango.getAllSliceViewers();
					boolean found = false;
					outer:
					for (int ctr = 0; ctr < viewers.length; ctr++) {
						SliceViewer aViewer = viewers[ctr];
						OverlayManager aManager = aViewer.overlayManager;
						int numOverlays = aManager.getNumInStack();
						if (numOverlays > 0) {
							ScreenVolume[] overlays = aManager.getAllOverlays();
							for (int ctrIn = 0; ctrIn < overlays.length; ctrIn++) {
								// !(a ^ b) is true only when both overlays have the same sign, so
								// a negative overlay copies its range only from another negative
								// one, and a positive one only from a positive one.
								if (overlays[ctrIn] != null && (!(overlays[ctrIn].isNegative() ^ overlay.isNegative()))) {
									min = overlays[ctrIn].getScreenMin();
									max = overlays[ctrIn].getScreenMax();
									found = true;
									// The labelled break leaves both loops at the first match,
									// searched viewer by viewer and then bottom to top in each
									// stack.
									break outer;
								}
							}
						} 
					}
					if (!found) {
						overlay.setNegativeState(overlay.getVolume().updateDisplayRangeBasedOnImageRange(overlay.isNegative()));
						min = overlay.getVolume().getDisplayMin();
						max = overlay.getVolume().getDisplayMax();
					}
				} else {
					int numOverlays = overlayManager.getNumInStack();
					// If the stack is not empty but no overlay has the same sign, min and max keep
					// the passed values, which are 0 and 0 from the one-argument overload.
					if (numOverlays > 0) {
						ScreenVolume[] overlays = overlayManager.getAllOverlays();
						for (int ctr = 0; ctr < overlays.length; ctr++) {
							if (overlays[ctr] != null && (!(overlays[ctr].isNegative() ^ overlay.isNegative()))) {
								min = overlays[ctr].getScreenMin();
								max = overlays[ctr].getScreenMax();
								break;
							}
						}
					} else {
						overlay.setNegativeState(overlay.getVolume().updateDisplayRangeBasedOnImageRange(overlay.isNegative()));
						min = overlay.getVolume().getDisplayMin();
						max = overlay.getVolume().getDisplayMax();
					}
				}
			} else {
				// When explicit is true in this branch, the minVal and maxVal passed in are used
				// unchanged.
				if (!explicit) {
					double gMin = overlay.getVolume().getImageMin();
					double gMax = overlay.getVolume().getImageMax();
					double dMin = overlay.getVolume().getDisplayMin();
					double dMax = overlay.getVolume().getDisplayMax();
					// The range is recomputed from the image range if the overlay is negative, the
					// display range is empty or inverted (dMax <= dMin), it still equals the full
					// image range, or it straddles zero.
					if (overlay.isNegative() || dMax <= dMin || (dMin == gMin && dMax == gMax)  || (dMin < 0 && dMax > 0)) {
						overlay.setNegativeState(overlay.getVolume().updateDisplayRangeBasedOnImageRange(overlay.isNegative()));
					}
					min = overlay.getVolume().getDisplayMin();
					max = overlay.getVolume().getDisplayMax();
				}
			}
			overlay.setScreenMin(min);
			overlay.setScreenMax(max);
			// Only binary overlays using one of these three named tables get the binary colour
			// table.
			if (overlay.isBinary() && (overlay.getLookupTableManager().getName().equals("Red Overlay") || overlay.getLookupTableManager().getName().equals("Green Overlay") || overlay.getLookupTableManager().getName().equals("Blue Overlay"))) {
				overlay.getLookupTableManager().swapForBinaryColorTable();
			}
			resetOverlayTimeseries();
			overlayManager.addOverlay(overlay);
			// The current volume becomes the last entry in the stack after the add.
			currentScreenVolume = overlayManager.getOverlay(overlayManager.getNumInStack() - 1);
			updateOverlays();
			overlay.updateScreenRatio();
			toolBox.updateCurrentState();
			if (isShowingCurrentOverlay()) {
				// In current-overlay-only mode, everything is hidden and only the current overlay
				// is shown again.
				overlayManager.hideAll();
				int currentOverlay = getCurrentOverlayIndex();
				if (currentOverlay >= 0) {
					overlayManager.getOverlay(currentOverlay).setHidden(false);
				}
			}
			toolBox.updateOverlayPopupMenu();
			toolBox.updateOverlayButton();
			clearOverlayData();
			updateViewer();
			// The viewer to close is closed only after the overlay has been added to this viewer,
			// and the reference is cleared so it is not closed twice.
			Object obj = overlay.getViewerToClose();
			SliceViewer closingViewer = null;
			if (obj != null) {
				closingViewer = (SliceViewer) obj;
			}
			if (closingViewer != null) {
				closingViewer.close();
				overlay.setViewerToClose(null);
			}
			updateSurface();
			if (frame != null) {
				frame.updateSeriesManager();
			}
			// A world-space-only overlay switches the whole application into world mode.
			if (currentScreenVolume.getVolume().isWorldSpaceOnly()) {
				mango.setWorldMode(true);
			}
		} finally {
			// This runs even if anything above throws, so the next queued viewer load still
			// starts.
			mango.loadNextViewer();
		}
	}

	private void initializePOIManager() {
		poiManager = new POIManager(volume.getXDim(), volume.getYDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), this, this);
		poiManagerSpecial = new POISpecialManager(volume.getXDim(), volume.getYDim(), volume.getZDim(), this, this);
		axialImage.setPOIManager(poiManager, poiManagerSpecial);
		coronalImage.setPOIManager(poiManager, poiManagerSpecial);
		sagittalImage.setPOIManager(poiManager, poiManagerSpecial);

	}

	private void initializeROIManager() {
		// With any other start operation type, roiManager stays null.
		if (startOperation == null || startOperation.getType() == 1) {
			roiManager = new ROIManager(this, this, mango.getEditClipboard(), volume.getXDim(), volume.getYDim(), volume.getZDim());
			roiManager.setLabelListener(this);
		}
	}

	private void initializeRuler() {
		// point1 and point2 of line, in the plane of the slice
		Vector<Point> axialPoints = rulerShape.getAxialPoints();
		Point point = new Point();
		// Diagonal from 25% to 75% in both axes. A 256x128 slice gives (64,32) to (192,96).
		point.x = (int) (getXDim(0) * 0.25);
		point.y = (int) (getYDim(0) * 0.25);
		axialPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(0) * 0.75);
		point.y = (int) (getYDim(0) * 0.75);
		axialPoints.add(point);

		Vector<Point> coronalPoints = rulerShape.getCoronalPoints();
		point = new Point();
		point.x = (int) (getXDim(1) * 0.25);
		point.y = (int) (getYDim(1) * 0.25);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(1) * 0.75);
		point.y = (int) (getYDim(1) * 0.75);
		coronalPoints.add(point);

		Vector<Point> sagittalPoints = rulerShape.getSagittalPoints();
		point = new Point();
		point.x = (int) (getXDim(2) * 0.25);
		point.y = (int) (getYDim(2) * 0.25);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(2) * 0.75);
		point.y = (int) (getYDim(2) * 0.75);
		sagittalPoints.add(point);
	}

	private void initializeViewer() {
		initializeViewer(false);
	}

	private void initializeViewer(boolean sameThread) {
		// The display range must be reset before it is copied into the base screen volume below.
		volume.updateDisplayRangeToImageRange();
		currentScreenVolume = baseScreenVolume;
		volData = new VolumeData(this, volume);
		baseScreenVolume.setScreenMin(volume.getDisplayMin());
		baseScreenVolume.setScreenMax(volume.getDisplayMax());
		overlayManager = new OverlayManager();
		axialImage = new ScreenSlice(this);
		coronalImage = new ScreenSlice(this);
		sagittalImage = new ScreenSlice(this);
		// This sets mainImage and the lower images, so the three slices must already exist.
		initializeViewOptions();
		if (volume.getImageDimensions().getSlices()==1) {
			singleSliceMode = true;
			orthoSliceMode = false;
			orthoWide = false;
			String orientation = volume.getOrientationString();
			// For a single-slice volume, the plane is chosen from the third orientation character.
			// If it is not X, Y or Z, the view-option layout is kept, but singleSliceMode is still
			// forced.
			if (orientation.charAt(2)=='X') {
				mainImage = sagittalImage;
				lowerImageLeft = axialImage;
				lowerImageRight = coronalImage;
			} else if (orientation.charAt(2)=='Y') {
				mainImage = coronalImage;
				lowerImageLeft = sagittalImage;
				lowerImageRight = axialImage;
			} else if (orientation.charAt(2)=='Z') {
				mainImage = axialImage;
				lowerImageLeft = coronalImage;
				lowerImageRight = sagittalImage;
			}
		}
		mainImage.setMainImageState(true, false, false);
		lowerImageLeft.setMainImageState(false, true, false);
		lowerImageRight.setMainImageState(false, false, true);
		// Arguments are in-plane width, in-plane height, longest dimension, slice count, matching
		// voxel sizes, and the direction index 0, 1 or 2.
		axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
		coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(), volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
		sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(), volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);
		// Crosshairs are taken from the other two views' current slices, so all setInitData calls
		// must come first.
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		mainImage.setShowCrosshairs(isShowingMainCrosshairs());
		lowerImageLeft.setShowCrosshairs(isShowingLowerCrosshairs());
		lowerImageRight.setShowCrosshairs(isShowingLowerCrosshairs());
		axialImage.setShowLineLength(isShowingRuler());
		coronalImage.setShowLineLength(isShowingRuler());
		sagittalImage.setShowLineLength(isShowingRuler());
		axialImage.setShowLineAngle(isShowingAngle());
		coronalImage.setShowLineAngle(isShowingAngle());
		sagittalImage.setShowLineAngle(isShowingAngle());
		axialImage.setShowOrientation(isShowingOrientation());
		coronalImage.setShowOrientation(isShowingOrientation());
		sagittalImage.setShowOrientation(isShowingOrientation());
		updateShowOverlay();
		// The managers are created after setInitData because they are handed to the slices here.
		initializeROIManager();
		initializeLOIManagers();
		initializePOIManager();
		histogram = new HistogramPanel(this);
		crosssection = new Crosssection(this);
		timeseries = new Timeseries(this);
		setVisible(true);
		setDoubleBuffered(true);
		setOpaque(true);
		setBackground(MangoStyle.COLOR_BACKGROUND);
		// OverlayLayout stacks the three slices in the same area; their placement is set elsewhere
		// by the transforms.
		setLayout(new OverlayLayout(this));
		add(lowerImageLeft);
		add(lowerImageRight);
		add(mainImage);
		validate();
		// Transforms are calculated after validate() so component sizes are known.
		// viewerInitialized is set before updateTransformMode runs.
		calculateScreenSliceTransforms();
		viewerInitialized = true;
		updateTransformMode();
		updatelutManager();
		windowManager = new ViewerWindowManager(this);
		volumeLoaded(true, sameThread);
		// With a start operation, the progress bar is left running.
		if (startOperation == null) {
			endIndeterminateProgressBar();
		}
		// Only switches if not already in world mode.
		if ((volume.isWorldSpaceOnly() || getBaseVolume().needsWorldMode()) && !mango.isWorldMode()) {
			mango.setWorldMode(true);
		}
	}

	private void initializeViewOptions() {
		if (mango.getMainSliceDirection() == 0) {
			mainImage = axialImage;
			lowerImageLeft = coronalImage;
			lowerImageRight = sagittalImage;
		} else if (mango.getMainSliceDirection() == 1) {
			mainImage = coronalImage;
			lowerImageLeft = sagittalImage;
			lowerImageRight = axialImage;
		} else {
			mainImage = sagittalImage;
			lowerImageLeft = axialImage;
			lowerImageRight = coronalImage;
		}
		setViewOptionROIMask(mango.isViewROIMask());
		setViewOptionROIEdge(mango.isViewROIEdge());
		setViewOptionROIStats(mango.isViewROIStats());
		setShowLabels(mango.isViewLabels());
		setScrollwheelslices(mango.isScrollwheelSlices());
		setScrollwheelDirectionFlip(mango.isScrollwheelDirectionFlip());
		// View mode 2 is single slice, 0 is orthogonal and 1 is wide orthogonal; any other value
		// leaves all three false.
		singleSliceMode = (mango.getViewMode()==2);
		orthoSliceMode = (mango.getViewMode()==0);
		orthoWide = (mango.getViewMode()==1);
		setShowMainCrosshairs(mango.isViewMainCrosshairs());
		setShowLowerCrosshairs(mango.isViewLowerCrosshairs());
		setViewOptionOrientation(mango.isViewOrientation());
		// The current-only and show-all options are always set to opposite values.
		setShowCurrentOverlay(mango.isViewOverlayCurrent());
		setShowAllOverlay(!mango.isViewOverlayCurrent());
	}

	private void loadMangoROI(final URI externalROIFile, final boolean sameThread) {
		if (sameThread) {
			doLoadMangoROI(externalROIFile, sameThread);
		} else {
			Thread workThread = new Thread(new Runnable() {

				@Override
				public void run() {
					doLoadMangoROI(externalROIFile, sameThread);
				}
			});
			workThread.start();
		}

	}

	/**
	 * Always false here; the result is ORed with the load item's own flag.
	 */
	protected boolean isImageParametric(String name) {
		return false;
	}

	private void loadOverlayLoadItem(OverlayLoadItem loadItem) {
		Volume overlayVolume = loadItem.getVolume();
		URI overlayURI = loadItem.getUri();
		String lutName = loadItem.getLutName();
		boolean isParametric = loadItem.isParametric();
		isParametric |= isImageParametric(FileUtilities.getName(overlayURI));
		loadOverlayScreenVolume(overlayVolume, overlayURI, lutName, null, isParametric, false);
		// Parametric overlays are loaded a second time, with only the last argument changed.
		if (isParametric) {
			loadOverlayScreenVolume(overlayVolume, overlayURI, lutName, null, isParametric, true);
		}
	}

}
