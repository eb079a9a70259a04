package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.visualization.SurfaceController;
import edu.garsalio.ric.visualization.SurfaceRender;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import javax.swing.SwingUtilities;

public class OrthogonalViewer extends SurfaceViewer 
	implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener,
	ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable{
  
  private ViewerFrame frame;
  private Mango mango;
  private ToolBox toolBox;
  protected ViewerSyncer viewerSyncer;
  private ToolBoxState toolBoxState;
  
  private int xDiffOrigin, yDiffOrigin, zDiffOrigin;
  
  private boolean backgroundLoadRangeCheck;
  
  protected boolean revertingToSaved;
  
  /**
   * Writes a header line with the number of non-null overlays, then one line per overlay from its
   * toString(). Any failure is reported on stderr and in a dialog, and is not rethrown.
   */
  public void saveOverlayFile(File overlayFile) {
		ScreenVolume allOverlays[] = overlayManager.getAllOverlays();
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(
					overlayFile)));
			int count = 0;

			for (int ctr = 0; ctr < allOverlays.length; ctr++) {
				if (allOverlays[ctr] != null)
					count++;
			}

			writer.println("NumberOfOverlays=" + count);
			for (int ctr = 0; ctr < count; ctr++)
				writer.println(allOverlays[ctr].toString());

		} catch (Exception ex) {
			System.err.println("Problem saving overlay file!");
			System.err.println("saveOverlayFile(): " + ex.getMessage());
			showErrorDialog("Problem saving overlay file!",
					"Overlay Save Failed");
		} finally {
			try {
				// The writer is closed on every path, and any exception from close is ignored.
				writer.close();
			} catch (Exception ex) {
			}
		}
	}
  
  @Override
  public void initializeOverlay (ScreenVolume overlay) {
		initializeOverlay(overlay, false, 0.0, 0.0);
	}
	
	@Override
	public void initializeOverlay(ScreenVolume overlay, boolean explicit,
			double min, double max) {
		// In overlay-group mode the explicit min and max are ignored. The range is copied from an
		// overlay already loaded, or else computed from the new overlay's volume.
		if (toolBox.isOverlayGroup()) {
			if (toolBox.isGlobal()) {
				OrthogonalViewer viewers[] = Mango.getAllSliceViewers();
				boolean found = false;

				// Scans every slice viewer in turn. The first overlay of matching polarity in any
				// viewer supplies the range, and found stops the outer loop as well.
				for (int ctr = 0; ctr < viewers.length; ctr++) {
					OrthogonalViewer aViewer = viewers[ctr];
					OverlayManager aManager = aViewer.overlayManager;
					int numOverlays = aManager.getNumInStack();

					if (numOverlays > 0) {
						ScreenVolume overlays[] = aManager.getAllOverlays();
						for (int ctrIn = 0; ctrIn < overlays.length; ctrIn++) {
							if (overlays[ctrIn] != null) {
								// The negated XOR is true only when both overlays have the same
								// isNegative() value. Negative overlays share a range with
								// negative ones, and positive with positive.
								if (!(overlays[ctrIn].isNegative() ^ overlay
										.isNegative())) {
									min = overlays[ctrIn].getScreenMin();
									max = overlays[ctrIn].getScreenMax();
									found = true;
									break;
								}
							}
						}
					}
					
					if (found)
						break;
				}

				if (!found) {
					overlay.getVolume().findDisplayRangeOverlay(
							overlay.isNegative());
					min = overlay.getVolume().getDisplayMin();
					max = overlay.getVolume().getDisplayMax();
				}
			} else {
				// If the stack is non-empty but no overlay matches in polarity, min and max keep
				// the values passed in.
				int numOverlays = overlayManager.getNumInStack();
				if (numOverlays > 0) {
					ScreenVolume overlays[] = overlayManager.getAllOverlays();
					for (int ctr = 0; ctr < overlays.length; ctr++) {
						if (overlays[ctr] != null) {
							if (!(overlays[ctr].isNegative() ^ overlay
									.isNegative())) {
								min = overlays[ctr].getScreenMin();
								max = overlays[ctr].getScreenMax();
								break;
							}
						}
					}
				} else {
					overlay.getVolume().findDisplayRangeOverlay(
							overlay.isNegative());
					min = overlay.getVolume().getDisplayMin();
					max = overlay.getVolume().getDisplayMax();
				}
			}
		} else {
			// When explicit is true, the caller's min and max are used unchanged.
			if (!explicit) {
				double gMin, gMax, dMin, dMax;
				gMin = overlay.getVolume().getImageMin();
				gMax = overlay.getVolume().getImageMax();
				dMin = overlay.getVolume().getDisplayMin();
				dMax = overlay.getVolume().getDisplayMax();

				// The overlay range is recomputed when the display range is empty or inverted,
				// equals the full image range, or spans zero (dMin < 0 < dMax).
				if (dMax <= dMin || dMin == gMin && dMax == gMax || dMin < 0
						&& dMax > 0)
					overlay.getVolume().findDisplayRangeOverlay(
							overlay.isNegative());

				min = overlay.getVolume().getDisplayMin();
				max = overlay.getVolume().getDisplayMax();
			}
		}
		
		overlayManager.addOverlay(overlay);
		
		// Overlay codes are 1-based, so code n is getOverlay(n - 1). After adding a third overlay,
		// the code is 3 and the new overlay sits at index 2, becoming the current selection.
		toolBoxState.overlay = overlayManager.getNumInStack();
		toolBoxState.screenVol = overlayManager.getOverlay(toolBoxState.overlay - 1);
		updateOverlays();
		
		// Parametric overlays always get a lower screen bound of 2.0, or -2.0 when negative,
		// overriding the computed min. Max is kept.
		if(overlay.isParametric()){
			if(overlay.isNegative()){
				min = -2.0;
			}else{
				min = 2.0;
			}
		}
		
		overlay.setScreenMin(min);
		overlay.setScreenMax(max);
		// The ratio is derived from the screen bounds, so it must follow both setters.
		overlay.updateScreenRatio();
		
		toolBox.updateCurrentState();
		
		// Everything is hidden first, then only the current overlay is unhidden. Code 0 means no
		// current overlay, so all stay hidden.
		if (isShowingCurrentOverlay()) {
			// Only show the current overlay.
			overlayManager.hideAll();
			int currentOverlay = getCurrentOverlayCode();
			if (currentOverlay > 0)
				overlayManager.getOverlay(currentOverlay - 1).setHiddenState(
						false);
		}
				
		toolBox.updateOverlayPopupMenu();
		toolBox.updateOverlayButton();
		
		clearOverlayData();
		updateScreenSlices();
		clearOverlayData();
		updateScreenSlices();
		
		// The viewer attached to the overlay is closed once the overlay is in place. It is then
		// cleared so the overlay no longer refers to it.
		Object obj = overlay.getViewerToClose();
		OrthogonalViewer closingViewer = null;
		if(obj != null){
			closingViewer = (OrthogonalViewer)obj;
		}
		
		if(closingViewer != null){
			closingViewer.close();
			overlay.setViewerToClose(null);
		}
		
		updateSurface();
		mango.loadNextViewer();
	}
  
  @Override
  public void reinitializeOverlay (ScreenVolume overlay) {
		// Resets to the full image range. In group mode every overlay in this viewer takes the
		// same range, and in global mode it is also pushed to the other viewers.
		overlay.setScreenMin(overlay.getVolume().getImageMin());
		overlay.setScreenMax(overlay.getVolume().getImageMax());

		if (toolBox.isOverlayGroup()) {
			setOverlayGroupScreenMin(overlay.getVolume().getImageMin());
			setOverlayGroupScreenMax(overlay.getVolume().getImageMax());

			if (toolBox.isGlobal()) {
				Mango.initializeGroupOverlay(this);
			}
		}

		overlay.updateScreenRatio();
		toolBox.updateCurrentState();

		clearOverlayData();
		updateScreenSlices();
	}
  
  /**
   * Slides the frame left in three phases, each relative to where the previous phase ended. The
   * steps are 1, 2, 4, 8 and 16 px, then 0 to 325 in steps of 25, then an easing of 25, 37, 43, 46
   * and 47. That is 16 + 325 + 47 = 388 px in all.
   */
  public void moveMe() {
		Point loc = frame.getLocation();

		for (int ctr = 1; ctr < 25; ctr *= 2)
			frame.setLocation(loc.x - ctr, loc.y);

		loc = frame.getLocation();

		for (int ctr = 0; ctr < 350; ctr += 25)
			frame.setLocation(loc.x - ctr, loc.y);

		loc = frame.getLocation();
		int ctr2 = 0;
		for (int ctr = 25; ctr > 0; ctr /= 2) {
			frame.setLocation(loc.x - (ctr + ctr2), loc.y);
			ctr2 += ctr;
		}
	}
  
	@Override
	public void showErrorDialog(String message, String title) {
		mango.showErrorDialog(message, title);
	}
	
	public void showWarningDialog(String message, String title) {
		mango.showWarningDialog(message, title);
	}
	
	/**
	 * The bounds start as the whole volume. Only the axis of the main view is narrowed to its
	 * current slice, so any other slice direction clears the full volume.
	 */
	public void doClearArea() {
		int sliceDirection = mainImage.getSliceDirection();
		int zMin = 0, yMin = 0, xMin = 0, xMax = volume.getXDim() - 1, 
				yMax = volume.getYDim() - 1, zMax = volume.getZDim() - 1;

		// slice direction: 0 = axial (z), 1 = coronal (y), 2 = sagittal (x)
		if (sliceDirection == 0)
			zMin = zMax = mainImage.getCurrentSlice();
		else if (sliceDirection == 1)
			yMin = yMax = mainImage.getCurrentSlice();
		else if (sliceDirection == 2)
			xMin = xMax = mainImage.getCurrentSlice();

		try {
			volume.clearArea(xMin, xMax, yMin, yMax, zMin, zMax);
			if (frame != null)
				frame.updateMenu();
		} catch (Exception ex) {
			System.err.println("Error switching to work file!");
			System.err.println("doClearArea(): " + ex.getMessage());
			showErrorDialog("Problem accessing work file!",
					"Image Operation Failed");
		}

		updateScreenSlices();
	}
	
	/**
	 * Arguments are max then min, and they are passed to updateLUT in that same order.
	 */
	public void updateOverlayGroupLUT (int max, int min) {
		ScreenVolume overlays[] = overlayManager.getAllOverlays();
		for (int ctr = 0; ctr < overlays.length; ctr++) {
			if (overlays[ctr] != null) {
				overlays[ctr].lutManager.updateLUT(max, min);
			}
		}
	}
	
	/**
	 * Prefers the current overlay's screen range and LUT bounds, falling back to the first
	 * non-null overlay. It returns false when there are none, and then the group values are left
	 * unchanged but the view is still refreshed.
	 */
	public boolean initializeGroupOverlay () {
		ScreenVolume overlays[] = overlayManager.getAllOverlays();
		ScreenVolume current = toolBoxState.screenVol;

		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		int minLUT = 0;
		int maxLUT = 0;
		
		boolean found = false;
		
		for(int ctr = 0; ctr < overlays.length; ctr++){
			if(overlays[ctr] != null){
				if(overlays[ctr] == current){
					min = overlays[ctr].getScreenMin();
					max = overlays[ctr].getScreenMax();
					minLUT = overlays[ctr].lutManager.getMinLUT();
					maxLUT = overlays[ctr].lutManager.getMaxLUT();
					found = true;
				}
			}
		}

		if (!found) {
			for (int ctr = 0; ctr < overlays.length; ctr++) {
				if (overlays[ctr] != null) {
					min = overlays[ctr].getScreenMin();
					max = overlays[ctr].getScreenMax();
					minLUT = overlays[ctr].lutManager.getMinLUT();
					maxLUT = overlays[ctr].lutManager.getMaxLUT();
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
	
	public void notifyOverlayListenersOfChange() {
		ScreenVolume overlays[] = overlayManager.getAllOverlays();
		for (int ctr = 0; ctr < overlays.length; ctr++)
			if (overlays[ctr] != null)
				overlays[ctr].notifyListenersOfChange();
	}

	public void setOverlayGroupScreenMin(double val) {
		ScreenVolume overlays[] = overlayManager.getAllOverlays();
		for (int ctr = 0; ctr < overlays.length; ctr++)
			if (overlays[ctr] != null)
				overlays[ctr].setScreenMin(val);
	}

	public void setOverlayGroupScreenMax(double val) {
		ScreenVolume overlays[] = overlayManager.getAllOverlays();
		for (int ctr = 0; ctr < overlays.length; ctr++)
			if (overlays[ctr] != null)
				overlays[ctr].setScreenMax(val);
	}
	
	 /**
	  * Returns 0 for axial, 1 for coronal, 2 for sagittal, and -1 when the mouse is over none of
	  * them.
	  */
	 public int findScreenSliceWithMouse() {
			if (getContainsMouse()) {
				if (axialImage.containsMouse())
					return 0;
				else if (coronalImage.containsMouse())
					return 1;
				else if (sagittalImage.containsMouse())
					return 2;
				else
					return -1;
			} else
				return -1;
		}
	 
	public Point getCursorPosition() {
			Point point = null;
			if (mainImage != null && mainImage.containsMouse()) {
				point = mainImage.getCurrentCursorPosition();
			}
			return point;
		}

	/**
	 * The given Point is converted in place, and that same object is returned.
	 */
	public Point getPositionRelativeToMainSlice(Point point) {
			SwingUtilities.convertPointToScreen(point, mainImage);
			return point;
		}
	
	@Override
	public Volume getVolume() {
		return volume;
	}
	
	public Volume getCurrentVolume() {
		return toolBoxState.screenVol.getVolume();
	}
	
	public Volume getBaseVolume() {
		return toolBoxState.baseVol.getVolume();
	}
	
	public boolean hasVolume() {
		return volume != null;
	}
	
	@Override
	public void toggleSliceViews(boolean ccw) {
		super.toggleSliceViews(ccw);
		Mango.mainSliceDirection = mainImage.getSliceDirection();
	}
	
	/**
	 * Each view's crosshair comes from the other two views' slices. Axial gets (sagittal,
	 * coronal), that is (x, y).
	 */
	public void updateCrosshairPositions () {
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
				coronalImage.getCurrentSlice(), true);
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
				axialImage.getCurrentSlice(), true);
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
				axialImage.getCurrentSlice(), true);
	}
	
	public Atlas getAtlas(String atlasName) {
		return toolBox.getAtlas(atlasName);
	}
	
	@Override
	public void sync (MangoSliceViewer viewer, Coordinate coor, int labelType) {
		viewerSyncer.sync((OrthogonalViewer) viewer, coor, labelType);
	}
	
	@Override
	public void setCurrentTimepoint(int val) {
		// An out-of-range timepoint is ignored, but the volume and overlays are still set to the
		// stored timepoint and the slices are redrawn.
		if (val >= 0 && val < volume.getNumTimepoints()) {
			toolBoxState.currentTimepoint = val;
		}
		volume.setCurrentTimepoint(toolBoxState.currentTimepoint);
		overlayManager.updateCurrentTimepoint(toolBoxState.currentTimepoint);
		updateScreenSlices();
		toolBox.setMouseLabelInfoIncrement(3);

		if (frame != null)
			updateWindowTitle();
	}
	
	@Override
	public boolean incrementSlice(int sliceType) {
		// Syncing happens after the slice has moved, so other viewers receive the new coordinate.
		boolean didIncrement = super.incrementSlice(sliceType);
		if (isSynced())
			viewerSyncer.sync(this, getCurrentCoordinate(),
					toolBox.getCoordinateType());
		return didIncrement;
	}
	
	@Override
	public void decrementSlice(int sliceType) {
		super.decrementSlice(sliceType);
		if (isSynced())
			viewerSyncer.sync(this, getCurrentCoordinate(),
					toolBox.getCoordinateType());
	}
	
	@Override
	public void updateCrosshairSelection (ScreenSlice aImage) {
		super.updateCrosshairSelection(aImage);
		if (isSynced())
			viewerSyncer.sync(this, getCurrentCoordinate(),
					toolBox.getCoordinateType());
	}
	
	public POI makePOI(Coordinate coor) {
		POI addedPOI = new POI(coor.xInt, coor.yInt, coor.zInt, toolBox.getROIColor());
		addedPOI.setSelectedState(true);
		// The clipboard undo is reset before the point is added.
		resetAllClipboardsUndo();
		poiManager.addPOI(addedPOI);
		updateFrameMenu();
		repaint();
		return addedPOI;
	}

	public POI makeSpecialPOI(Color specialColor) {
		POI addedPOI = null;
		int sliceDirection = mainImage.getSliceDirection();
		if (sliceDirection == 0) {
			addedPOI = axialImage.makeSpecialPOI(specialColor);
		} else if (sliceDirection == 1) {
			addedPOI = coronalImage.makeSpecialPOI(specialColor);
		} else if (sliceDirection == 2) {
			addedPOI = sagittalImage.makeSpecialPOI(specialColor);
		}
		addedPOI.setSelectedState(true);
		addedPOI.setSpecialColor(specialColor);
		addedPOI.setSpecialState(true);
		return addedPOI;
	}

	/**
	 * The color argument -1 leaves the ordinary color unset, and the special color is applied
	 * instead. The point goes into poiManagerSpecial and, unlike makePOI, leaves the clipboard
	 * undo untouched.
	 */
	public POI makeSpecialPOI(Coordinate coor, Color specialColor) {
		// x,y,z,color
		POI addedPOI = new POI(coor.xInt, coor.yInt, coor.zInt, -1);
		addedPOI.setSpecialColor(specialColor);
		addedPOI.setSelectedState(true);
		addedPOI.setSpecialState(true);
		poiManagerSpecial.addPOI(addedPOI);
		updateFrameMenu();
		repaint();
		return addedPOI;
	}
	
	public ViewerController[] getAllViewerControllers(boolean includeSelf) {
		ViewerController controllers[] = null;

		OrthogonalViewer viewers[] = Mango.getAllSliceViewers(this,
				includeSelf);
		if (viewers != null) {
			controllers = new ViewerController[viewers.length];
			for (int ctr = 0; ctr < controllers.length; ctr++)
				controllers[ctr] = viewers[ctr];
		}

		return controllers;
	}
	
	public void updateOriginDiff() {
		xDiffOrigin = 0;
		yDiffOrigin = 0;
		zDiffOrigin = 0;
	}
	
	@Override
	public int getOriginDiffX() {
		return xDiffOrigin;
	}

	@Override
	public int getOriginDiffY() {
		return yDiffOrigin;
	}

	@Override
	public int getOriginDiffZ() {
		return zDiffOrigin;
	}
	
	@Override
	public void flipAlongAxis(int flipType) {
			// flip type: 0 = left/right, 1 = anterior/posterior, otherwise superior/inferior
			if (volume != null) {
				if (flipType == 0)
					volume.flipLR();
				else if (flipType == 1)
					volume.flipAP();
				else
					volume.flipSI();
			}
			// The origin is re-read from the volume after the flip, and the offsets are reset.
			screenVol.originImage = volume.getOrigin();
			updateOriginDiff();
		if (frame != null)
			frame.updateMenu();
		updateScreenSlices();
		paintAllSlices();
	}
	
	@Override
	public void flipAlongAxis(Volume aVolume, int flipType) {
		if (aVolume != null) {
			if (flipType == 0)
				aVolume.flipLR();
			else if (flipType == 1)
				aVolume.flipAP();
			else
				aVolume.flipSI();
		}
		if (frame != null)
			frame.updateMenu();
		updateScreenSlices();
		paintAllSlices();
	}
	
	public ToolBoxState getToolBoxState() {
		return toolBoxState;
	}
	
	@Override
	public Object getToolBoxStateObj() {
		return toolBoxState;
	}
	
	@Override
	public SurfaceRender getSurfaceRender() {
		return surfaceRender;
	}
	
	public SurfaceController getSurfaceController () {
		return surfaceRender;
	}
	
	/**
	 * The base and current volumes both start as the main screen volume. The display range is
	 * recomputed only when it is empty or inverted.
	 */
	public void initializeToolBoxState () {
		screenVol.originImage = volume.getOrigin();
		updateOriginDiff();
		toolBoxState.baseVol = screenVol;
		toolBoxState.screenVol = screenVol;
		if (volume.getDisplayMax() <= volume.getDisplayMin()) {
			volume.findDisplayRange();
		}
		screenVol.setScreenMin(volume.getDisplayMin());
		screenVol.setScreenMax(volume.getDisplayMax());
		toolBoxState.viewer = this;
	}

	/**
	 * In global mode the screen range is mapped onto 0..255. For example, min 0 and max 510 give a
	 * ratio of 0.5.
	 */
	@Override
	public void updateScreenRatio() {
		if (toolBox.isGlobal())
			toolBox.setGlobalScreenRatio(255.0
					/ (toolBox.getScreenMax() - toolBox.getScreenMin()));
		else
			screenVol.updateScreenRatio();
	}
	
	@Override
	public double getScreenRatio() {
		if (toolBox.isGlobal())
			return toolBox.getGlobalScreenRatio();
		else {
			return screenVol.getScreenRatio();
		}
	}
	
	/**
	 * The local flag has no effect.
	 */
	public void updateScreenRatio(boolean local) {
		updateScreenRatio();
	}
	
	@Override
	public double getScreenSliceMax() {
		if (toolBox.isGlobal())
			return toolBox.getScreenMax();
		else {
			return screenVol.getScreenMax();
		}
	}
	
	@Override
	public double getScreenSliceMin() {
		if (toolBox.isGlobal())
			return toolBox.getScreenMin();
		else {
			return screenVol.getScreenMin();
		}
	}
	
	public void volumeTimepointChanged(Volume volume) {
		// With a fixed timeseries range, the screen range is kept across timepoints. Otherwise it
		// is rescaled to the new timepoint's image range.
		if (!toolBox.isUsingFixedTimeseriesRange()) {
			volume.findMaxMinFast();
			volume.updateMaxMin(null);
			screenVol.setScreenMin(volume.getImageMin());
			screenVol.setScreenMax(volume.getImageMax());
			screenVol.updateScreenRatio();
			toolBox.updateCurrentState();
		}
	}
	
	@Override
	public void reinitializeScreenValues() {
		updateOrigin();
		screenVol.lutManager.initLUT();
		screenVol.setScreenMin(volume.getImageMin());
		screenVol.setScreenMax(volume.getImageMax());
		screenVol.updateScreenRatio();

		toolBox.updateCurrentState();

		// The header is marked dirty only when the change comes neither from reverting nor from a
		// background-load range check. Both flags are one-shot and are cleared on every call.
		if (isViewerInitialized()) {
			volume.setDisplayValues(screenVol.getScreenMax(), screenVol
					.getScreenMin());
			if (!revertingToSaved && !backgroundLoadRangeCheck) {
				volume.setHeaderAsDirty();
			}
		}
		revertingToSaved = false;
		backgroundLoadRangeCheck = false;
		updateScreenSlices();
		paintAllSlices();
	}
	
	public boolean isReady() {
		return isViewerInitialized() && isImageLoaded();
	}

	public boolean loiManagersHaveBeenUsed() {
		return loiManagerAxial.isUsed() || loiManagerCoronal.isUsed()
				|| loiManagerSagittal.isUsed();
	}

	@Override
	public boolean loiManagersHaveShapes() {
		return loiManagerAxial.hasShapes() || loiManagerCoronal.hasShapes()
				|| loiManagerSagittal.hasShapes();
	}

	/**
	 * This check uses isUsed(), while isROIEmpty uses the actual shapes and points, so a viewer
	 * can be both writable and empty.
	 */
	public boolean canWriteROIFile() {
		return roiBuffer != null || loiManagersHaveBeenUsed()
				|| poiManager.isUsed();
	}

	public boolean isROIEmpty() {
		return ((roiBuffer == null || roiManager.isEmpty())
				&& !loiManagersHaveShapes() && !poiManager.hasPoints());
	}
  
}
