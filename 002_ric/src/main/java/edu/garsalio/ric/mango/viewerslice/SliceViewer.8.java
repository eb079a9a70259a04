package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;
import edu.garsalio.ric.volume.operations.OperationListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.net.URI;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class SliceViewer extends JPanel 
implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, 
	LineUser, MetadataUser, OperationListener, PointListener, PointUser,
	ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable,
	SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener,
	ViewerController, VolumeListener, VolumeManager, VolumeUser {
	
	protected boolean singleSliceMode;
	protected boolean orthoSliceMode;
	protected boolean orthoWide;

	protected ScreenSlice mainImage;
	
	private ClusterAnalysisTool clusterAnalysis;
	private Crosssection crosssection;
	
	private HistogramPanel histogram;
	
	private Mango mango;
	
	private OverlayManager overlayManager;
	private POIManager poiManager;
	private ROIManager roiManager;
	
	private ScreenSlice axialImage;
	private ScreenSlice coronalImage;
	private ScreenSlice sagittalImage;
	private ScreenVolume baseScreenVolume;
	private ScreenVolume currentScreenVolume;
	
	private SurfaceViewer surfaceRender;
	
	private Timeseries timeseries;

	private Toolbox toolBox;
	private ViewerFrame frame;
	
	private Volume volume;
	
	private boolean hideROI;
	private boolean imageLoaded;
	private boolean isCleared;
	private boolean isClosing;
	private boolean isDead;
	private boolean isEditingDisabled;
	private boolean isTempImage;
	private boolean navigationDisabled;
	private boolean scrollwheelDirectionFlip;
	private boolean scrollwheelSlices;
	private boolean showAllOverlay;
	private boolean showCurrentOverlay;
	private boolean showDicomOverlay;
	private boolean showLabels;
	private boolean showLineAngle;
	private boolean showLineLength;
	private boolean showLowerCrosshairs;
	private boolean showMainCrosshairs;
	private boolean showOrientation;
	private boolean showROIEdge;
	private boolean showROIMask;
	private boolean showROISliceStats;
	private boolean specialNavFunctionPrimed;
	private boolean stopPainting;
	private boolean viewerInitialized;
	private boolean volumeWillBeReloaded;
	private boolean voxelDisplayMode;
	
	public void importROI(URI externalROIFile, boolean forceWorld) {
		try {
			Header roiHeader = new Header(externalROIFile);
			ImageType it = roiHeader.getImageType();
			ImageDimensions id = roiHeader.getImageDimensions();
			new Orientation(roiHeader.getOrientationString(), id, roiHeader.getVoxelDimensions(), roiHeader.getOrigin());
			// A Mango ROI is recognized by either the old or the current header extension.
			boolean isMangoROIByFile = roiHeader.hasExtension(NIFTI.getHeaderExtensionMagicNumberOld()[0]) || 
				roiHeader.hasExtension(NIFTI.getHeaderExtensionMagicNumber1()[0]);
			if (!isMangoROIByFile) {
				//without the header extension, a Mango ROI is recognized by its image description
				String description = roiHeader.getImageDescription().getDescription();
				if (description != null) {
					isMangoROIByFile = description.startsWith("Mango ROI");
				}
			}
			// Whatever the detection above found, a Mango ROI must have exactly one byte per
			// voxel.
			isMangoROIByFile &= it.getNumBytesPerVoxel() == 1;
			importROI(externalROIFile, forceWorld, isMangoROIByFile, false);
		} catch (InvalidHeaderException ex) {
			AppLogger.error(ex);
		}
	}
	
	public void importROI(URI uri, boolean forceWorld, boolean isMangoROI) {
		importROI(uri, forceWorld, isMangoROI, false);
	}
	
	@Override
	public void importROICompleted(Volume importVolume, final Coordinate firstCoordFound) {
		//importVolume may be null
		
		if (importVolume != null) {
			// The imported volume's image data is released here, before the display update is
			// queued.
			importVolume.clearImage();
		}
		
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			public void run() {
				// An all-zero coordinate is treated the same as none found, so the view does not
				// jump to the origin.
				if (firstCoordFound != null && !firstCoordFound.isAllZeros()) {
					setCurrentCoordinate(firstCoordFound, true, 0);
					// A 4D coordinate also carries the series point, so the timepoint follows the
					// first ROI voxel.
					if (firstCoordFound instanceof Coordinate4D) {
						int timepoint = ((Coordinate4D) firstCoordFound).seriesPoint;
						setCurrentTimepoint(timepoint);
					}
				}
		
				updateViewer();
			}
		});
	}
	
	/**
	 * Runs incrementSlice on the event thread and blocks the caller until it finishes. The
	 * one-element array carries the result out of the anonymous Runnable, which can only capture
	 * final locals.
	 */
	public boolean increment(final int direction) {
		final boolean[] value = new boolean[1];
		
		Runnable runnable = new Runnable() {
			public void run() {
				value[0] = incrementSlice(direction);
			}
		};
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
		
		return value[0];
	}

	public void incrementROIToolSize() {
		// The structure element is rebuilt from the new size. A press in progress is refilled so
		// the ongoing stroke uses the new size.
		mango.increaseROIToolSize();
		mainImage.updateStructureElement();
		
		if (mainImage.isPressed()) {
			mainImage.doROIFill();
		}
		
		mainImage.repaint();
	}
	
	/**
	 * Advances one step along a direction: 0 axial, 1 coronal, 2 sagittal, 3 series (time), or -1
	 * for the main slice direction. Returns false when already at the last slice or timepoint, or
	 * when time navigation is disabled.
	 */
	public boolean incrementSlice(int sliceTypeVal) {
		int sliceType = sliceTypeVal;
		
		// For -1, the script records a reference to the viewer's slice direction rather than the
		// resolved number, so a replay follows whatever direction is main at that time.
		if (sliceTypeVal == -1) {
			sliceType = getMainSliceDirection();
			recordAction("increment", new String[] {getScriptObjectName() + ".sliceDirection"});
		} else {
			recordAction("increment", new String[] {String.valueOf(sliceType)});
		}
		
		boolean didIncrement = false;
		boolean hasBaseImageTimeseries = getScreenVolume().getVolume().getNumTimepoints() > 1;
		boolean hasOverlayTimeseries = hasOverlayTimeseries();
		boolean baseImageIsCurrent = getScreenVolume() == getCurrentScreenVolume();
		
		//direction 3 is the series (time) direction
		if (sliceType == 3) {
			// Navigation-disabled only blocks time stepping; spatial stepping below does not check
			// it.
			if (isNavigationDisabled()) {
				return false;
			}
			
			// The base image's series advances only while the base image is current. Otherwise the
			// topmost overlay series drives time, and the other overlays are reconciled to it.
			if (baseImageIsCurrent && hasBaseImageTimeseries) {
				// Stops at the last timepoint: with 10 timepoints and current 9, 9 < 9 is false
				// and nothing moves.
				didIncrement = getCurrentScreenVolume().getVolume().getCurrentTimepoint() <
					                 getCurrentScreenVolume().getVolume().getNumTimepoints() - 1;
				if (didIncrement) {
					getScreenVolume().getVolume().setCurrentTimepoint(getScreenVolume().getVolume().getCurrentTimepoint() + 1);
					updateSyncSeries();
				}
			} else if (hasOverlayTimeseries) {
				ScreenVolume refTimeseries = findTopOverlayTimeseries();
				if (refTimeseries != null) {
					didIncrement = refTimeseries.getVolume().getCurrentTimepoint() <
												 refTimeseries.getVolume().getNumTimepoints() - 1;
					if (didIncrement) {
						refTimeseries.getVolume().setCurrentTimepoint(refTimeseries.getVolume().getCurrentTimepoint() + 1);
						reconcileOverlayTimeseries(refTimeseries);
					}
				}
			}

			if (didIncrement) {
				toolBox.setMouseLabelInfoIncrement(3, 0);
				if (frame != null) {
					updateWindowTitle();
				}
				if (crosssection.getParentFrame() != null) {
					crosssection.updateCrosssection();
				}
				if (timeseries.getParentFrame() != null) {
					timeseries.setCurrentIndex(getCurrentScreenVolume().getVolume().getCurrentTimepoint());
				}
				if (clusterAnalysis != null) {
					clusterAnalysis.overlayTimepointChanged();
				}
				
				forceImageUpdate();
				
				updateScreenSlices();
				updateSurface();
				updateSurfaceColorAtTimepoint();
				
				if (roiManager.isUsing4dROI()) {
					updateROISlices();
				}
			}
		} else {
			if (sliceType == 0) {
				// A shape being dragged is updated before the slice changes.
				if (axialImage.isDragging()) {
					axialImage.updateSetShape();
				}
				
				didIncrement = axialImage.incrementCurrentSlice();
				if (didIncrement) {
					// Moving the axial slice shifts the other two views' crosshairs. Each view
					// takes the current slices of the remaining views, and the same pattern
					// repeats for coronal and sagittal.
					coronalImage.setCrosshairPosition (sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
					sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),  axialImage.getCurrentSlice(), true, false, true);
					toolBox.setMouseLabelInfoIncrement(sliceType, 1);
				}
			} else if (sliceType == 1) {
				if (coronalImage.isDragging()) {
					coronalImage.updateSetShape();
				}
				
				didIncrement = coronalImage.incrementCurrentSlice();
				if (didIncrement) {
					axialImage.setCrosshairPosition   (sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
					sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),  axialImage.getCurrentSlice(),   true, false, true);
					toolBox.setMouseLabelInfoIncrement(sliceType, 1);
				}
			} else if (sliceType == 2) {
				if (sagittalImage.isDragging()) {
					sagittalImage.updateSetShape();
				}
				
				didIncrement = sagittalImage.incrementCurrentSlice();
				if (didIncrement) {
					axialImage.setCrosshairPosition  (sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
					coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(),   true, false, true);
					toolBox.setMouseLabelInfoIncrement(sliceType, 1);
				}
			} else if (sliceType == 3) {
					didIncrement = volume.getCurrentTimepoint() < volume.getNumTimepoints() - 1;
					if (didIncrement) {
						setCurrentTimepoint(volume.getCurrentTimepoint() + 1, volume);
						
						if (crosssection.getParentFrame() != null) {
							crosssection.updateCrosssection();
						}
					}
				}
			
			updateSurface();
			updateSync();
		}
		
		toolBox.updateMouseLabelInfo();
		
		return didIncrement;
	}
	
	public void initializeCurrentROI() {
		roiManager.initCurrentROI();
		updateROISlices();
	}
	
	/**
	 * Copies the display range and lookup table of one overlay to the whole overlay group. The
	 * current volume is used if it is an overlay; otherwise the first non-null overlay is used.
	 * With no overlays, the group settings stay as they were, but overlay data is still cleared
	 * and the viewer redrawn. Returns whether an overlay was used.
	 */
	public boolean initializeGroupOverlay() {
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		ScreenVolume current = currentScreenVolume;
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		int minLUT = 0;
		int maxLUT = 0;
		boolean found = false;
		
		for (ScreenVolume overlay : overlays) {
			if (overlay == null) {
				continue;
			}
			
			if (overlay == current) {
				min = overlay.getScreenMin();
				max = overlay.getScreenMax();
				minLUT = overlay.getLookupTableManager().getMinLUT();
				maxLUT = overlay.getLookupTableManager().getMaxLUT();
				found = true;
			}
		}
		
		// Falls back to the first non-null overlay when the current volume is not among the
		// overlays.
		if (!found) {
			for (ScreenVolume overlay : overlays) {
				if (overlay != null) {
					min = overlay.getScreenMin();
					max = overlay.getScreenMax();
					minLUT = overlay.getLookupTableManager().getMinLUT();
					maxLUT = overlay.getLookupTableManager().getMaxLUT();
					found = true;
					break;
				}
			}
		}
		
		if (found) {
			setOverlayGroupScreenMin(min);
			setOverlayGroupScreenMax(max);
			updateOverlayGroupLUT(maxLUT, minLUT);
		}
		
		clearOverlayData();
		updateViewer();
		
		return found;
	}
	
	//assumes view has been built
	@Override
	public boolean isActive() {
		// An applet is always considered active. Otherwise the frame must already exist.
		if (Platform.isApplet()) {
			return true;
		}
		
		return frame.isActive();
	}
	
	public boolean isARGB() {
		return volume.isARGB();
	}
	
	public boolean isCleared() {
		return isCleared;
	}
	
	public boolean isClosing() {
		return isClosing;
	}
	
	public boolean isCoordinateMode() {
		return toolBox.getCoordinateType() == 2;
	}
	
	public boolean isCurrentVolumeOverlay() {
		return getCurrentScreenVolume().isOverlay();
	}
	
	public boolean isCurrentVolumeSeries() {
		return getCurrentVolume().getNumTimepoints() > 1;	
	}
	
	public boolean isCurrentVolumeUsingTransform() {
		return getCurrentScreenVolume().isUsingTransform();
	}
	
	public boolean isDead() {
		return isDead;
	}
	
	public boolean isEditingDisabled() {
		return isEditingDisabled;
	}
	
	public boolean isEditingLOI() {
		return mainImage.isEditingLOI();
	}
	
	public boolean isFrameActive() {
		return frame.isActive();
	}
	
	public boolean isHistogramUsingROI() {
		final HistogramTool histogramFrame = (HistogramTool) histogram.getParentFrame();
		
		// Only a histogram window that exists and is visible can report ROI use; otherwise false.
		if (histogramFrame != null && histogramFrame.isVisible()) {
			return histogramFrame.isUsingROI();
		} else {
			return false;
		}
	}
	
	public boolean isImageLoaded() {
		return imageLoaded;
	}
	
	public boolean isInWorkingState() {
		// Any one of these conditions counts as busy, including a surface that is still building.
		return isNavigationDisabled() || isVolumeWillBeReloaded() ||
			roiManager.isEditingDisabled() || volume.isOperationInProgress() ||
			(surfaceRender != null && surfaceRender.isBuilding());
	}

	public boolean isLOIMode() {
		// Both bits of 0x180 must be set. Since 0x80 alone gives polyline mode, LOI mode always
		// implies polyline mode.
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x180) == 0x180;
	}
	
	@Override
	public boolean isMultiSliceMode() {
		return toolBox.isVOIMode();
	}
	
	public boolean isNavigationDisabled() {
		return navigationDisabled;
	}
	
	public boolean isOrthoSliceMode() {
		return orthoSliceMode;
	}
	
	public boolean isOrthoWide() {
		return orthoWide;
	}
	
	public boolean isPOIMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x200) == 0x200;
	}
	
	public boolean isRadiologicalMode() {
		return mango.isRadiologicalMode();
	}			
	
	public boolean isReady() {
		// Short-circuiting means volume.isInitialized() is reached only after hasVolume() returns
		// true.
		return isViewerInitialized() && isImageLoaded() && hasVolume() && volume.isInitialized();
	}
	
	public boolean isRetinaDisplay() {
		// Requires both the display preference and platform support.
		return Mango.isRetinaDisplayMode() && Platform.isRetinaCapable();
	}
	
	public boolean isRGB() {
		return volume.isRGB();
	}

	public boolean isROIDrawMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x4) != 0;
	}
	
	public boolean isROIEllipseMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x2) != 0;
	}
			
	public boolean isROIEmpty() {
		// Empty only when there is no mask buffer or it is empty, and there are also no line
		// shapes and no points.
		return (!roiManager.getBuffer().hasBuffer() || roiManager.getBuffer().isEmpty()) && !loiManagersHaveShapes() &&
			!poiManager.hasPoints();
	}		
	
	public boolean isROIMagicWandMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x400) != 0;
	}
	
	public boolean isROIMagicWandModeCopy() {
		// Each magic-wand variant needs the wand bit 0x400 plus its own bit. The delete mask 0xc00
		// likewise requires both 0x800 and 0x400.
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x8400) == 0x8400;
	}

	public boolean isROIMagicWandModeDelete() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0xc00) == 0xc00;
	}

	public boolean isROIMagicWandModeDilate() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x4400) == 0x4400;
	}

	public boolean isROIMagicWandModeErode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x2400) == 0x2400;
	}

	public boolean isROIMagicWandModePreserve() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x1400) == 0x1400;
	}

	public boolean isROIMode() {
		return ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) != 0;
	}
	
	public boolean isROIPolyLineMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x80) == 0x80;
	}
	
	public boolean isROIRealShapeMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x40) != 0;
	}
	
	/**
	 * True when any of the bits 0x8, 0x10 or 0x20 is set.
	 */
	public boolean isROIToolMode() {
		int currentTool = ROIManager.ROI_TYPES.get(toolBox.getROIEditMode());
		
		if ((currentTool & 0x10) != 0) {
			return true;
		}
		
		if ((currentTool & 0x8) != 0) {
			return true;
		}
		
		if ((currentTool & 0x20) != 0) {
			return true;
		}
		
		return false;
	}
	
	public boolean isScrollwheelDirectionFlip() {
		return scrollwheelDirectionFlip;
	}
	
	public boolean isScrollwheelSlices() {
		return scrollwheelSlices;
	}

	public boolean isSelected(ScreenSlice image, int sliceNum, int sliceDirection, int roiNum) {
		// In VOI mode an ROI counts as selected on every image and slice. Otherwise only the main
		// image counts, and only for the given slice and direction.
		if (toolBox.isVOIMode() && roiManager.isSelected(roiNum)) {
			return true;
		}
		
		if (!toolBox.isVOIMode() && image == mainImage && roiManager.isSelected(roiNum, sliceNum, sliceDirection)) {
			return true;
		}
		
		return false;
	}
			
	public boolean isShowingAllOverlay() {
		return showAllOverlay;
	}
		
	public boolean isShowingAngle() {
		return showLineAngle;
	}
	
	public boolean isShowingCrosssection() {
		return crosssection.getParentFrame() != null;
	}
	
	public boolean isShowingCurrentOverlay() {
		return showCurrentOverlay;
	}
	
	public boolean isShowingDicomOverlay() {
		return showDicomOverlay;
	}
	
	public boolean isShowingLabels() {
		return showLabels;
	}
	
	public boolean isShowingLowerCrosshairs() {
		return showLowerCrosshairs;
	}
	
	public boolean isShowingMainCrosshairs() {
		return showMainCrosshairs;
	}
	
	public boolean isShowingOrientation() {
		return showOrientation;
	}
	
	@Override
	public boolean isShowingROI() {
		// Hiding ROIs overrides both the edge and the mask display settings.
		return !hideROI && (showROIEdge || showROIMask);
	}

	public boolean isShowingROIEdge() {
		return showROIEdge;
	}

	public boolean isShowingROIMask() {
		return showROIMask;
	}

	public boolean isShowingROIStats() {
		return showROISliceStats;
	}

	public boolean isShowingRuler() {
		return showLineLength;
	}
	
	public boolean isSingleSliceMode() {
		return singleSliceMode;
	}
	
	public boolean isSpecialNavFunctionPrimed() {
		return specialNavFunctionPrimed;
	}
	
	public boolean isStopPainting() {
		return stopPainting;
	}

	public boolean isTempImage() {
		return isTempImage;
	}
	
	public boolean isUpdatingPolyline() {
		return mainImage.isUpdatingPolyline();
	}
	
	public boolean isUsingTransform() {
		return baseScreenVolume.isUsingTransform();
	}
	
	public boolean isViewerHideROI() {
		return hideROI;
	}
	
	public boolean isViewerInitialized() {
		return viewerInitialized;
	}
	
	public boolean isVolumeDisplayHidden(ImageVolume volume) {
		return findVolume(volume).isHidden();
	}

	@Override
	public boolean isVolumeDisplayNegative(ImageVolume volume) {
		return findVolume(volume).isNegative();
	}
	
	@Override
	public boolean isVolumeOverlay(ImageVolume volume) {
		// Any volume other than the base counts as an overlay, even one this viewer does not hold.
		return baseScreenVolume.getVolume() != volume;
	}
	
	@Override
	public boolean isVolumeUsingTransform(ImageVolume volume) {
		if (baseScreenVolume.getVolume() == volume) {
			return baseScreenVolume.isUsingTransform();
		}
		
		// A volume that is neither the base nor a known overlay reports no transform.
		if (overlayManager.getIndex((Volume) volume) != -1) {
			return overlayManager.getOverlay((Volume) volume).isUsingTransform();
		}
		
		return false;
	}
	
	public boolean isVolumeWillBeReloaded() {
		return volumeWillBeReloaded;
	}
	
	public boolean isVoxelDisplayMode() {
		return voxelDisplayMode;
	}
}
